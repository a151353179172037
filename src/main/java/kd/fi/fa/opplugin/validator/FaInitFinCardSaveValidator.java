/*
 * Checks the save of initialization financial cards for fixed assets and fills a few of their
 * fields from the matching real cards. Work done once per batch comes first: it loads the real
 * cards, the card numbers already stored per depreciation use, and one parameter. Each card then
 * gets missing values copied from its real card. When both mandatory dates are present, it runs
 * the asset book, precision, duplicate number and business rule checks. Period start dates are
 * cached in a field, so they are shared across cards. Cards already stored are then checked again
 * by FinCardValidator.
 */
package kd.fi.fa.opplugin.validator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaFinCardUtil;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.FaFinValidatorUtils;

/**
 * 【初始化财务卡片保存】校验器
 */
public class FaInitFinCardSaveValidator extends AbstractValidator {

    /**
     * 启用期间缓存
     */
    private final Map<Object, Date> enablePeriodMapCache = new HashMap<>();

    /**
     * Does nothing for an empty batch, when the tax depreciation switch is on, or when the
     * operation key is not "save". All per-card errors are added as messages. Only a batch that
     * matches no real card at all, or has no depreciation use ids, aborts with an exception.
     */
    @Override
    public void validate() {
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        // 校验新税务折旧功能开关是否打开
        boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Fin(super.dataEntities);
        if(isTaxDepre==true)
            return;
        if (!"save".equals(getOperateKey())) {
            return;
        }

        // 提前把需要用到的内容，批量加载到Map中
        // 1.1 批量查询实物卡片
        RealCardQueryParam queryParam = collectRealCardQueryParam(dataEntities);
        Map<String, DynamicObject> realCardsMap = queryRealCards(queryParam);
        // A card with no match is reported per row below. Only a wholly empty result stops the
        // whole batch here.
        if (realCardsMap.isEmpty() || queryParam.depreuseIdSet.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("财务卡片对应的实物卡片、折旧用途等基础资料未找到。", "FaInitFinCardSaveOp_1", "fi-fa-opplugin"));
        }

        // 1.2 重复编码校验准备：批量查询库中已存在的编码
        Map<Long, Set<String>> depreuseNumbersMap = queryExistingNumbers(dataEntities);
        // 1.3 参数：是否允许已折旧期间与累计折旧不同时为0
        boolean m0AndAccumdepreE0 = FaBizUtils.getCacheParam("allowDepredAmountM0AndAccumdepreE0");

        String operationName = this.getValidateContext().getOperateName();
        // Caches each org's main book across loop iterations, so FaBizUtils.getAsstBookByOrg runs
        // at most once per org.
        Map<Long, DynamicObject> orgMainBookMap = new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finCard = dataEntity.getDataEntity();

            // The key must match the one built in queryRealCards: org id, a dash, then the number.
            // For example, org 100 and number "FA001" give "100-FA001".
            DynamicObject realCard = realCardsMap.get(finCard.getString("org_id") + "-" + finCard.getString("number"));
            if (realCard == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("财务卡片对应的实物卡片未找到。", "FaInitFinCardSaveOp_2", "fi-fa-opplugin"));
                continue;
            }
            // 资产类别为空时取实物卡片的资产类别
            DynamicObject assetCat = finCard.getDynamicObject("assetcat");
            if (assetCat == null) {
                // Both the object and its id field are set, so either one reads the copied
                // category.
                dataEntity.setValue("assetcat", realCard.getDynamicObject("assetcat"));
                dataEntity.setValue("assetcat_id", realCard.getLong(Fa.id("assetcat")));
            }

            Date capitDate = finCard.getDate("capitdate");
            // Only a new card gets the real card's account date. A stored card with an empty
            // capitalization date stays empty and fails checkMustInput.
            if (capitDate == null && !(finCard.getDataEntityState().getFromDatabase())){
                dataEntity.setValue("capitdate", realCard.getDate("realaccountdate"));
            }
            dataEntity.setValue("realcard", realCard);

            // The remaining checks run only when both mandatory dates are present, because the
            // date comparisons later need them.
            if (checkMustInput(dataEntity)) {
                // 校验财务卡片启用的资产账簿是否结束初始化
                checkAssetBookEnable(dataEntity, orgMainBookMap);
                // 是否超精度校验
                validateAmountPrecision(dataEntity);
                // 覆盖导入时财务卡片编码重复校验
                validateNumberDuplicate(dataEntity, depreuseNumbersMap);
                // 具体业务校验
                validateBusinessRules(dataEntity, realCard, m0AndAccumdepreE0, operationName);
            }
        }

        // 对已保存过的卡片调用FinCardValidator校验
        delegateToFinCardValidator();
    }

    /**
     * Returns false if either date is missing. Each missing date adds its own message, so a card
     * missing both gets two.
     */
    private boolean checkMustInput(ExtendedDataEntity dataEntity){
        boolean checkPass = true;
        DynamicObject initFinCard = dataEntity.getDataEntity();
        Date finAcctDate = initFinCard.getDate("finaccountdate");
        if (finAcctDate == null){
            checkPass = false;
            addErrorMessage(dataEntity, ResManager.loadKDString("“记账日期”不能为空。", "FaInitFinCardSaveValidator_1", "fi-fa-opplugin"));
        }

        Date capitDate = initFinCard.getDate("capitdate");
        if (capitDate == null){
            checkPass = false;
            addErrorMessage(dataEntity, ResManager.loadKDString("“资本化日期”不能为空。", "FaInitFinCardSaveValidator_2", "fi-fa-opplugin"));
        }
        return checkPass;
    }

    /**
     * 查询库中已存在的初始化财务卡片编码
     *
     * @return 折旧用途-编码Map
     */
    private Map<Long, Set<String>> queryExistingNumbers(ExtendedDataEntity[] dataEntities) {
        // Numbers from the whole batch go into a set, so repeated numbers in the batch are queried
        // once.
        Set<String> numbers = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getString("number")).collect(Collectors.toSet());
        QFilter[] filters = new QFilter[]{new QFilter("bizperiod", "=", 0L), new QFilter("number", "in", numbers)};
        // The query filters only by number and bizperiod 0, across every depreciation use. The
        // grouping by depreciation use is done in the loop below.
        DynamicObjectCollection fincards = QueryServiceHelper.query("fa_card_fin", "depreuse,number", filters);
        Map<Long, Set<String>> depreuseNumbersMap = new HashMap<>(fincards.size());
        for (DynamicObject fincard : fincards) {
            Long key = fincard.getLong("depreuse");
            // A number stored under two depreciation uses appears in both sets.
            depreuseNumbersMap.computeIfAbsent(key, k -> new HashSet<>(4)).add(fincard.getString("number"));
        }
        return depreuseNumbersMap;
    }

    /**
     * 单据字段精度校验
     *
     * @param dataEntity 数据包
     */
    private void validateAmountPrecision(ExtendedDataEntity dataEntity) {
        String chResult = FaFinValidatorUtils.checkFinAmountPrecision(dataEntity);
        // A null or empty result means no field went past its precision.
        if (chResult != null && chResult.length() > 0) {
            addMessage(dataEntity, chResult, ErrorLevel.Error);
        }
    }

    /**
     * 重复编码校验
     *
     * @param dataEntity          数据包
     * @param depreuseNumbersMap  折旧用途-编码Map
     */
    private void validateNumberDuplicate(ExtendedDataEntity dataEntity, Map<Long, Set<String>> depreuseNumbersMap) {
        DynamicObject fincard = dataEntity.getDataEntity();
        long depreuseId = fincard.getLong("depreuse_id");
        String number = fincard.getString("number");
        // 单据为新增状态
        boolean fromDatabase = fincard.getDataEntityState().getFromDatabase();
        // Only new cards are checked. A stored card would otherwise clash with its own stored
        // number.
        if (!fromDatabase) {
            Set<String> numberSet = depreuseNumbersMap.get(depreuseId);
            // The containsKey test comes before numberSet is used, so numberSet is never
            // dereferenced when it is null.
            if (depreuseNumbersMap.containsKey(depreuseId) && numberSet.contains(number)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("同一折旧用途下，财务卡片编码已存在，不允许重复导入。", "FaInitFinCardSaveOp_0", "fi-fa-opplugin"));
            }
        }
        // The number is added even after a clash, and also for stored cards. For example, take two
        // new rows "FA001" under depreciation use 7 that are not yet stored. The first passes and
        // adds the number, and the second then fails.
        depreuseNumbersMap.computeIfAbsent(depreuseId, k -> new HashSet<>(4)).add(number);
    }

    /**
     * 具体业务校验
     *
     * @param dataEntity          数据包
     * @param realCard            实物卡片
     * @param m0AndAccumdepreE0   是否允许已折旧期间与累计折旧不同时为0
     * @param operationName       操作名称
     */
    private void validateBusinessRules(ExtendedDataEntity dataEntity, DynamicObject realCard, boolean m0AndAccumdepreE0, String operationName) {
        DynamicObject finCard = dataEntity.getDataEntity();

        // SYNC cards check future business from the book's start period date. Other cards check
        // with no date and the fin flag set.
        String sourcetype = finCard.getString("sourcetype");
        // 账簿启用期间的开始日期，已缓存
        Date enableStartPeriod = getTypePeriodStartDate(finCard, "startperiod");

        // 校验卡片是否存在后续业务
        Optional<String> checkResult;
        if ("SYNC".equals(sourcetype)) {
            checkResult = checkFutureBiz(realCard, enableStartPeriod, true);
        } else {
            checkResult = checkFutureBiz(realCard, enableStartPeriod, false);
        }
        if (checkResult.isPresent()) {
            // 选择的卡片存在后续业务“%s”，无法删除或更新。
            String msg = String.format(ResManager.loadKDString("选择的卡片存在后续业务“%s”，无法删除或更新。", "FaInitFinCardSaveOp_3", "fi-fa-opplugin"), checkResult.get());
            addMessage(dataEntity, operationName, msg, ErrorLevel.Error);
        }

        // The depreciation department is copied from the real card's head using department. This
        // happens before the status check, so it is set even when that check fails.
        finCard.set("depredept_id", realCard.getLong(Fa.id("headusedept")));

        // 校验实物卡片单据状态
        String realCardStatus = realCard.getString("billstatus");
        // Only real cards in status C pass; the message names this as audited. Returning here
        // skips every later rule for this card.
        if (!realCardStatus.equals(BillStatus.C.name())) {
            // 实物卡片单据状态为已审核才能导入财务卡片
            addErrorMessage(dataEntity, ResManager.loadKDString("实物卡片单据状态为已审核才能导入财务卡片", "FaInitFinCardSaveOp_4", "fi-fa-opplugin"));
            return;
        }

        boolean isDepre = finCard.getBoolean("isdepre");
        DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
        // A depreciating card reports a missing add rule and a missing method separately. It stops
        // only on a missing method, because the method branch below needs it.
        if(isDepre){
            if(finCard.getDynamicObject("adddeprerule")==null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("新增时折旧规则不能为空。", "FaInitFinCardSaveOp_20", "fi-fa-opplugin"));
            }
            if(null == depreMethod) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请输入折旧方法", "FaInitFinCardSaveOp_6", "fi-fa-opplugin"));
                return;
            }
        }

        // The year-to-date depreciation check runs only when that field has a value and the card
        // has an asset book, whose start period it reads.
        if (finCard.get("addupyeardepre") != null && finCard.getDynamicObject("assetbook") != null) {
            checkAddUpYearDepre(dataEntity, finCard);
        }

        checkRealFinDate(dataEntity, finCard);

        // A card with no method, which means a card that does not depreciate, still gets the
        // lifetime comparison.
        if(depreMethod==null){
            validateLifetimeWithoutDepreMethod(dataEntity ,finCard ,operationName);
        }
        else{
            boolean depreMethodValid = validateDepreMethod(dataEntity, finCard, depreMethod, m0AndAccumdepreE0, operationName);
            if (!depreMethodValid) {
                return;
            }
        }
    }

    private RealCardQueryParam collectRealCardQueryParam(ExtendedDataEntity[] dataEntities) {
        RealCardQueryParam param = new RealCardQueryParam();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject fincard = dataEntity.getDataEntity();
            String sourceType = fincard.getString("sourcetype");
            String number = fincard.getString("number");
            param.orgIdSet.add(fincard.getLong("org_id"));
            // SYNC numbers and other numbers are kept apart because queryRealCards loads each
            // group with different filters.
            if ("SYNC".equals(sourceType)) {
                param.numbersSyncFinSet.add(number);
            } else {
                param.numbersFinSet.add(number);
            }
            param.depreuseIdSet.add(fincard.getLong("depreuse_id"));
        }
        return param;
    }

    private Map<String, DynamicObject> queryRealCards(RealCardQueryParam param) {
        String selectFields = String.join(",", "id", "org", "headusedept", "assetcat", "billno", "number", "masterid", "sourceflag", "realaccountdate", "billstatus");

        List<DynamicObject> realCards = new ArrayList<>(param.orgIdSet.size());

        if (!param.numbersSyncFinSet.isEmpty()) {
            // Org and number are filtered independently. A card from another org in the batch with
            // the same number can therefore come back, and the org-based map key keeps such cards
            // apart. SYNC loads exclude rows with isbak set.
            DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_real", selectFields, new QFilter[]{new QFilter("org", "in", param.orgIdSet), new QFilter("number", "in", param.numbersSyncFinSet), new QFilter("isbak", "=", false)});
            realCards.addAll(Arrays.asList(cards));
        }
        if (!param.numbersFinSet.isEmpty()) {
            // Non-SYNC numbers match only real cards whose source flag is INITIAL or
            // INITLEASECONTRACT.
            DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_real", selectFields, new QFilter[]{new QFilter("org", "in", param.orgIdSet), new QFilter("number", "in", param.numbersFinSet), new QFilter("sourceflag", "in", new String[]{"INITIAL", "INITLEASECONTRACT"})});
            realCards.addAll(Arrays.asList(cards));
        }
        // Null entries are dropped from the loaded arrays before the map is built.
        realCards.removeIf(Objects::isNull);

        Map<String, DynamicObject> realCardsMap = new HashMap<>(realCards.size());
        for (DynamicObject realCard : realCards) {
            // If both queries return the same org and number, the later put wins.
            realCardsMap.put(realCard.getString(Fa.id("org")) + "-" + realCard.getString("number"), realCard);
        }
        return realCardsMap;
    }

    /**
     * Returns false at the first failing rule, so at most one of these messages is added. Type "5"
     * takes the work-load branch. The lifetime comparison at the end adds a message but still
     * returns true.
     */
    private boolean validateDepreMethod(ExtendedDataEntity dataEntity, DynamicObject finCard, DynamicObject depreMethod, boolean m0AndAccumdepreE0, String operationName) {
        long depredamount = finCard.getLong("depredamount");
        BigDecimal accumdepre = finCard.getBigDecimal("accumdepre");
        BigDecimal accumWorkLoad = finCard.getBigDecimal("depredamount");
        String depreMethodType = depreMethod.getString("type");
        if (!"5".equals(depreMethodType)) {
            // 已折旧寿命和累计折旧必须同时为0，或者同时大于0
            boolean checkNotWorkLoad = (depredamount == 0 && BigDecimal.ZERO.compareTo(accumdepre) < 0) || (depredamount != 0 && BigDecimal.ZERO.compareTo(accumdepre) == 0);
            if (!m0AndAccumdepreE0 && checkNotWorkLoad) {
                addMessage(dataEntity, operationName, ResManager.loadKDString("已折旧寿命和累计折旧必须同时为0，或者同时大于0。", "FaInitFinCardSaveOp_7", "fi-fa-opplugin"), ErrorLevel.Error);
                return false;
            }
        } else {
            // 已折旧工作量和累计工作量必须同时为0，或者同时大于0
            boolean checkWorkLoad = (BigDecimal.ZERO.compareTo(accumWorkLoad) == 0 && BigDecimal.ZERO.compareTo(accumdepre) < 0) || (BigDecimal.ZERO.compareTo(accumWorkLoad) != 0 && BigDecimal.ZERO.compareTo(accumdepre) == 0);
            if (!m0AndAccumdepreE0 && checkWorkLoad) {
                addMessage(dataEntity, operationName, ResManager.loadKDString("已折旧工作量和累计工作量必须同时为0，或者同时大于0。", "FaInitFinCardSaveOp_8", "fi-fa-opplugin"), ErrorLevel.Error);
                return false;
            }
            // 工作量单位必录时校验是否为空
            boolean mustInputWorkLoadUnit = FaFinCardUtil.isMustInputWorkLoadUnit();
            Object workLoadUnitObj = finCard.get("workloadunit");
            if (mustInputWorkLoadUnit && Objects.isNull(workLoadUnitObj)) {
                addMessage(dataEntity, operationName, ResManager.loadKDString("工作量单位不能为空。", "FaInitFinCardSaveOp_9", "fi-fa-opplugin"), ErrorLevel.Error);
                return false;
            }
        }
        // A null expected life counts as zero. With depredamount 12, this gives 0 < 12 and the
        // lifetime message for non-type-5 methods.
        BigDecimal preUsingAmount = finCard.getBigDecimal("preusingamount");
        if (preUsingAmount == null) {
            preUsingAmount = BigDecimal.ZERO;
        }
        BigDecimal depredamountBig = finCard.getBigDecimal("depredamount");
        if (preUsingAmount.compareTo(depredamountBig) < 0) {
            // For type "5" the comparison is still computed, but no message is added.
            if (!"5".equals(depreMethodType)) {
                addMessage(dataEntity, operationName, ResManager.loadKDString("预计寿命不能小于已折旧寿命。", "FaInitFinCardSaveOp_11", "fi-fa-opplugin"), ErrorLevel.Error);
            }
        }
        return true;
    }

    /**
     * 折旧方法为空时的业务校验
     *
     * @param dataEntity    数据包
     * @param finCard       财务卡片数据包
     * @param operationName 操作名称
     */
    private void validateLifetimeWithoutDepreMethod(ExtendedDataEntity dataEntity, DynamicObject finCard, String operationName){
        // The same rule as in validateDepreMethod, with no method type to exempt: an empty
        // expected life counts as zero and must not be below the depreciated amount.
        BigDecimal preUsingAmount = finCard.getBigDecimal("preusingamount");
        if (preUsingAmount == null) {
            preUsingAmount = BigDecimal.ZERO;
        }
        BigDecimal depredamount = finCard.getBigDecimal("depredamount");
        if (preUsingAmount.compareTo(depredamount) < 0) {
            addMessage(dataEntity, operationName, ResManager.loadKDString("预计寿命不能小于已折旧寿命。", "FaInitFinCardSaveOp_11", "fi-fa-opplugin"), ErrorLevel.Error);
        }
    }

    private void delegateToFinCardValidator() {
        // 筛选出已保存过的单据
        List<ExtendedDataEntity> savedDataEntities = Arrays.stream(getDataEntities()).filter(v -> v.getDataEntity().getDataEntityState().getFromDatabase()).collect(Collectors.toList());
        List<DynamicObject> finCards = savedDataEntities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        if (finCards.isEmpty()) {
            return;
        }
        FinCardValidator validator = FinCardValidator.getInstanceForSeparateCard(finCards);

        // The three result maps are merged by index. For an index found in more than one map, the
        // list from the later map is the one kept.
        Map<Integer, List<String>> errInfo = validator.validateInitFinCardForDelete();
        Map<Integer, List<String>> saveErrInfo = validator.validateInitFinCardForSave();
        errInfo.putAll(saveErrInfo);
        Map<Integer, List<String>> depreMethodErrInfo = validator.validateFinCardCheckDepreMethod();
        errInfo.putAll(depreMethodErrInfo);

        // The error lists are keyed by the index in finCards and matched here against the same
        // positions in the saved cards' data entities.
        for (int i = 0; i < savedDataEntities.size(); i++) {
            List<String> errMsg = errInfo.get(i);
            if (errMsg != null && !errMsg.isEmpty()) {
                ExtendedDataEntity dataEntity = savedDataEntities.get(i);
                errMsg.forEach(v -> addErrorMessage(dataEntity, v));
            }
        }

    }

    /**
     * 校验财务卡片启用的资产账簿是否启用
     *
     * @param dataEntity       数据包
     * @param orgMainBookMap   组织主账簿MAP
     */
    private void checkAssetBookEnable(ExtendedDataEntity dataEntity, Map<Long, DynamicObject> orgMainBookMap) {
        // A card with no asset book gets one error and skips the remaining book checks.
        DynamicObject finCard = dataEntity.getDataEntity();
        DynamicObject assetBook = finCard.getDynamicObject("assetbook");
        if (assetBook == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("卡片数据异常，未关联资产账簿。", "FaInitFinCardSaveOp_12", "fi-fa-opplugin"));
            return;
        }
        String sourceType = finCard.getString("sourcetype");
        boolean enable = assetBook.getBoolean("enable");
        String status = assetBook.getString("status");
        // An enabled book in status C has, per the message, finished initialization. No
        // initialization card may then be saved into it.
        if (enable && (BillStatus.C.name().equals(status))) {
            addErrorMessage(dataEntity, ResManager.loadKDString("资产账簿已结束初始化，不能保存初始化财务卡片。", "FaInitFinCardSaveOp_13", "fi-fa-opplugin"));
        } else {
            // 新增的非主账簿卡片：账簿启用期间必须和主账簿一致
            long orgId = finCard.getLong(Fa.id("org"));
            // The main book comparison applies only to new, non-SYNC cards whose book is not the
            // main book.
            if (!"SYNC".equals(sourceType)) {
                if (!assetBook.getBoolean("ismainbook")) {
                    if (!(finCard.getDataEntityState().getFromDatabase())) {
                        // 获取组织主账簿信息
                        DynamicObject mainBook;
                        // A null main book is cached too, because containsKey is then true. An org
                        // with no main book is looked up only once, and its cards skip the
                        // comparison.
                        if (!orgMainBookMap.containsKey(orgId)) {
                            mainBook = FaBizUtils.getAsstBookByOrg(orgId);
                            orgMainBookMap.put(orgId, mainBook);
                        } else {
                            mainBook = orgMainBookMap.get(orgId);
                        }

                        if (mainBook != null) {
                            // The two start period ids must be equal. Any difference rejects the
                            // new card.
                            long mainBookEnablePeriod = mainBook.getLong("startperiod");
                            long curBookEnablePeriod = assetBook.getLong(Fa.id("startperiod"));
                            if (mainBookEnablePeriod != curBookEnablePeriod) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("账簿启用期间不等于主账簿启用期间，不允许新增。", "FaInitFinCardSaveOp_18", "fi-fa-opplugin"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验记账日期、资本化日期、账簿启用期间
     *
     * @param dataEntity       数据包
     * @param initCard         数据包
     */
    private void checkRealFinDate(ExtendedDataEntity dataEntity, DynamicObject initCard){
        Date finAccountDate = initCard.getDate("finaccountdate");
        Date capitDate = initCard.getDate("capitdate");
        // A missing date was already reported by checkMustInput, so the comparison is skipped.
        if(finAccountDate==null || capitDate==null)
            return;

        // 账簿启用期间的开始日期，已缓存
        Date enableStartPeriod = getTypePeriodStartDate(initCard, "startperiod");
        SimpleDateFormat dateFormat = DateUtil.getShortDate();
        // The recording date must fall strictly before the start of the book's enable period. A
        // date on the same day as the period start is rejected. Without a book or its start period
        // there is nothing to compare against.
        if (enableStartPeriod != null && DateUtil.compareShortDate(enableStartPeriod, finAccountDate) <= 0) {
            // 记账日期(%1)应早于资产账簿启用期间的开始时间(%2)。
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("记账日期(%1$s)应早于资产账簿启用期间的开始时间(%2$s)。", "FaInitFinCardSaveOp_15", "fi-fa-opplugin"), dateFormat.format(finAccountDate), dateFormat.format(enableStartPeriod)));
        }
        // A recording date earlier than the capitalization date fails. An equal date passes.
        if (DateUtil.compareShortDate(finAccountDate, capitDate) < 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("记账日期不能早于资本化日期。", "FaInitFinCardSaveOp_19", "fi-fa-opplugin"));
        }
    }

    /**
     * 校验【本年累计折旧】
     *
     * @param dataEntity       数据包
     * @param finCard          数据包
     */
    private void checkAddUpYearDepre(ExtendedDataEntity dataEntity, DynamicObject finCard){
        BigDecimal addUpYearDepre = finCard.getBigDecimal("addupyeardepre");
        // Takes the enable period from the card's asset book and resolves its period number
        // through PeriodUtil.
        DynamicObject enablePeriod = finCard.getDynamicObject("assetbook").getDynamicObject("startperiod");
        Long periodId = (Long) enablePeriod.getPkValue();
        int periodNumber = PeriodUtil.getPeriodNumberById(periodId);
        // In period 1, any year-to-date depreciation other than zero, positive or negative, is
        // rejected.
        if (periodNumber == 1 && addUpYearDepre.compareTo(BigDecimal.ZERO) != 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("账簿启用期间为1期时，不允许录入本年累计折旧。", "FaInitFinCardSaveOp_16", "fi-fa-opplugin"));
        }
    }

    /**
     * 校验实物卡片是否存在后续业务
     *
     * @param realCard         实物卡片数据包
     * @param checkDate        验证日期
     * @param fromSync         是否来源于同步
     */
    private Optional<String> checkFutureBiz(DynamicObject realCard, Date checkDate, boolean fromSync){
        // 按masterid获取同一资产的所有实物卡片ids
        DynamicObject[] realCards = FaRealCardDaoFactory.getInstance().query("id", new QFilter("masterid", "=", realCard.getLong("masterid")));
        Set<Object> realCardPkSet = Arrays.stream(realCards).map(v -> v.get("id")).collect(Collectors.toSet());

        Object orgId = realCard.get("org.id");

        FutureBizChecker futureBizChecker;
        // SYNC cards pass the period start date and setFromFin(false). Other cards pass no date
        // and setFromFin(true). Both use the REAL_FIN_CHG business type.
        if (fromSync) {
            futureBizChecker = new FutureBizChecker(null, orgId, realCardPkSet, checkDate, BusyTypeDetailEnum.REAL_FIN_CHG);
            futureBizChecker.setFromFin(false);
        } else {
            futureBizChecker = new FutureBizChecker(null, orgId, realCardPkSet, null, BusyTypeDetailEnum.REAL_FIN_CHG);
            futureBizChecker.setFromFin(true);
        }
        return futureBizChecker.check();
    }

    /**
     * 获取账簿指定期间的开始日期，按期间缓存
     * @param finCard 财务卡片
     * @param periodType 期间类型
     * @return 期间开始日期，未找到时为null
     */
    private Date getTypePeriodStartDate(DynamicObject finCard, String periodType) {
        // Returns null for a null card, a missing book or period, or an unknown period. A lookup
        // that returns null is not cached, so it is queried again on the next call.
        if (finCard == null || finCard.getDynamicObject("assetbook") == null) {
            return null;
        }
        DynamicObject enablePeriod = finCard.getDynamicObject("assetbook").getDynamicObject(periodType);
        if (enablePeriod == null) {
            return null;
        }
        Object enablePeriodPk = enablePeriod.getPkValue();
        // The cache is keyed by the period's primary key. Cards sharing a period read its start
        // date once per validator instance.
        Date enableDate = enablePeriodMapCache.get(enablePeriodPk);
        if (enableDate != null) {
            return enableDate;
        }
        DynamicObject period = FaBaseDaoFactory.getInstance("bd_period").queryOne(String.format("%s,%s", "id", "begindate"), enablePeriodPk);
        if (period == null) {
            return null;
        }
        enableDate =  period.getDate("begindate");
        enablePeriodMapCache.put(enablePeriodPk ,enableDate);
        return enableDate;
    }

    /**
     * Holds the sets gathered in one pass by collectRealCardQueryParam. Being sets, they drop
     * repeated orgs, numbers and depreciation uses before the queries run.
     */
    private static class RealCardQueryParam {
        final Set<Long> orgIdSet = new HashSet<>();

        final Set<String> numbersFinSet = new HashSet<>();
        final Set<String> numbersSyncFinSet = new HashSet<>();

        final Set<Long> depreuseIdSet = new HashSet<>();
    }
}
