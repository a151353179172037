/*
 * Checks a batch of workload entries before saving. For each bill it requires organisation,
 * depreciation use and period, finds the asset book for the organisation and depreciation use, and
 * flags a closed current period. It collects the physical cards on the entry rows and finds which
 * of them already have workload in that period. It then loads their financial cards, and
 * queryCardWorkLoadRange fills three shared structures from them: the allowed workload range, the
 * depreciation method type and the not-depreciated set. Each row is checked against these, and the
 * cards are then checked for future physical change bills up to the main book's current period
 * end.
 */
package kd.fi.fa.opplugin.workload;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * 工作量保存校验
 */
public class FaWorkLoadBatchSaveValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(FaWorkLoadBatchSaveValidator.class);

    @Override
    public void validate() {
        // 组织-核算组织-org 基础数据
        // 折旧用途-折旧用途-depreuse 基础数据
        // 期间-期间-period 基础数据

        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dyn = entity.getDataEntity();
            // 基本信息栏非空校验
            DynamicObject org = dyn.getDynamicObject("org");
            if (org == null) {
                addErrorMessage(entity, ResManager.loadKDString("请填写“核算组织”。", "FaWorkLoadBatchSaveValidator_0", "fi-fa-opplugin", new Object[0]));
                // Each missing header field adds one error and stops checking this bill only. The
                // loop goes on with the next bill, since every lookup below needs all three ids.
                continue;
            }
            long orgId = org.getLong("id");
            DynamicObject depreUse = dyn.getDynamicObject("depreuse");
            if (depreUse == null) {
                addErrorMessage(entity, ResManager.loadKDString("请填写“折旧用途”。", "FaWorkLoadBatchSaveValidator_1", "fi-fa-opplugin", new Object[0]));
                continue;
            }
            long depreUseId = depreUse.getLong("id");
            DynamicObject period = dyn.getDynamicObject("period");
            if (period == null) {
                addErrorMessage(entity, ResManager.loadKDString("请填写“期间”。", "FaWorkLoadBatchSaveValidator_2", "fi-fa-opplugin", new Object[0]));
                continue;
            }
            long periodId = period.getLong("id");

            // Only id, start period, current period and highest closed period are loaded for the
            // book, so any other book field read later would have to be added to this list.
            DynamicObject book = FaBizUtils.getAsstBookByOrgAndDepreuse(orgId, depreUseId, Fa.comma("id", "startperiod", "curperiod"
                    , "mxcloseperiod"));
            if (book == null) {
                addErrorMessage(entity,
                        ResManager.loadKDString("根据核算组织、折旧用途未找到对应的资产账簿。", "FaWorkLoadBatchSaveValidator_3", "fi-fa-opplugin", new Object[0]));
                continue;
            }

            // 查询账簿当前期间是否已关账
            long curPeriodId = book.getLong("curperiod");
            long mxClosePeriodId = book.getLong("mxcloseperiod");
            // The current period counts as closed when the highest closed period id is not below
            // the current period id. The error does not skip the bill, so the row checks below
            // still run and may add more messages.
            if (mxClosePeriodId >= curPeriodId) {
                addErrorMessage(entity, ResManager.loadKDString("账簿当前期间已关账，不允许新增已关账期间的业务。", "FaOpCommomTis_1", "fi-fa-opplugin", new Object[0]));
            }

            // 分录-实物卡片-realcard
            DynamicObjectCollection entry = dyn.getDynamicObjectCollection("workloadentry");
            // 获取所有分录选择的卡片
            Set<Long> selectedCardIds = new HashSet<>(entry.size());
            // A card chosen on several rows is held once in the id set, so the queries below see
            // each id once, while the row loop further down still reports every row.
            Set<DynamicObject> selectedCards = new HashSet<>(entry.size());
            for (DynamicObject row : entry) {
                DynamicObject realCard = row.getDynamicObject("realcard");
                if (realCard != null) {
                    selectedCards.add(realCard);
                    long realCardId = realCard.getLong("id");
                    selectedCardIds.add(realCardId);
                }
            }

            // 2. 查询已在本期间维护工作量的卡片
            Set<Long> existRealCardIds = queryExistWorkLoadCard(orgId, depreUseId, periodId, selectedCardIds);

            // 3. 查询财务卡片的预计总工作量、累计折旧工作量、本期计提折旧量、折旧方法及是否折旧(isdepre)
            DataSet finCardDs = queryRealFinCardMap(orgId, depreUseId, periodId, selectedCardIds);

            // 查询实物卡片折旧方法Map
            Map<Long, String> realCardDepreMethodTypeMap = new HashMap<>(10000);

            // 查询实物卡片对应的不参与折旧的财务卡片
            Set<Long> finCardNotDepreIds = new HashSet<>(16);
            // The data set is read once, inside this call. The map and set passed in are filled as
            // a side effect and drive the row checks, so they must be created empty before the
            // call.
            Map<Long, Tuple<BigDecimal, BigDecimal>> workLoadMap =
                    queryCardWorkLoadRange(periodId, finCardDs, realCardDepreMethodTypeMap, finCardNotDepreIds);
            finCardDs.close();

            // 4. 逐行校验：卡片是否参与折旧、是否已维护、折旧方法及本期工作量范围
            for (int seq = 0; seq < entry.size(); seq++) {
                DynamicObject row = entry.get(seq);
                DynamicObject realCard = row.getDynamicObject("realcard");
                if (realCard != null) {
                    long realCardId = realCard.getLong("id");
                    if (finCardNotDepreIds.contains(realCardId)) {
                        addErrorMessage(entity, String.format(
                                ResManager.loadKDString("分录第%s行：卡片不参与计提折旧，不能维护本期工作量。", "FaWorkLoadBatchSaveValidator_5"
                                        , "fi-fa-opplugin", new Object[0]), seq + 1));
                    } else if (existRealCardIds.contains(realCardId)) {
                        addErrorMessage(entity,
                                String.format(ResManager.loadKDString("分录第%s行：卡片在本资产账簿所在期间内已维护工作量。",
                                        "FaWorkLoadBatchSaveValidator_6", "fi-fa-opplugin", new Object[0]), seq + 1));
                    } else {
                        String depreMethodType = realCardDepreMethodTypeMap.get(realCardId);
                        // A null type means no financial card matched the filters of
                        // queryRealFinCardMap for this card in the period.
                        if (depreMethodType == null) {
                            addErrorMessage(entity, String
                                    .format(ResManager.loadKDString("分录第%s行：未找到实物卡片对应的财务卡片。",
                                            "FaWorkLoadBatchSaveValidator_14", "fi-fa-opplugin", new Object[0]), seq + 1));
                        } else if (!"5".equals(depreMethodType)) {
                            // 5.卡片是否是工作量法
                            addErrorMessage(entity,
                                    String.format(ResManager.loadKDString("分录第%s行：卡片的折旧方法不是工作量法。",
                                            "FaWorkLoadBatchSaveValidator_7", "fi-fa-opplugin", new Object[0]), seq + 1));
                        } else {
                            // A range is always present here, because queryCardWorkLoadRange
                            // stores the range and the method type for a card together, so a
                            // non-null type implies a range.
                            Tuple<BigDecimal, BigDecimal> range = workLoadMap.get(realCardId);
                            BigDecimal minWorkLoad = range.item1;
                            BigDecimal maxWorkLoad = range.item2;
                            BigDecimal workLoad = row.getBigDecimal("workload");
                            // 6. 如果未启用工作量单位且工作量录入小数时，报错
                            Object workLoadUnit = row.get("workloadunitid");
                            // Without a workload unit the value must be whole. Rounding up to
                            // scale 0 leaves 12.00 equal under compareTo, which ignores scale, but
                            // turns 12.5 into 13, which differs and raises the error.
                            if (Objects.isNull(workLoadUnit) && workLoad.setScale(0, RoundingMode.UP).compareTo(workLoad) != 0) {
                                // 本期工作量必为整数
                                addErrorMessage(entity,
                                        String.format(ResManager.loadKDString("分录第%s行：卡片的本期工作量必须是整数。", "FaWorkLoadBatchSaveValidator_8", "fi-fa-opplugin", new Object[0]),
                                                seq + 1));
                            }

                            // 7.本期工作量+期初累计工作量不能超过预计总量
                            if (workLoad.compareTo(maxWorkLoad) > 0) {
                                // The bounds already net off the prior accumulated workload, so
                                // comparing the entered value alone keeps accumulated plus current
                                // workload between zero and the expected total. For example, with
                                // a range of -250 to 750, entering 800 fails here.
                                addErrorMessage(entity,
                                        String.format(ResManager.loadKDString("分录第%s行，本期工作量 + 期初累计工作量，不能超过预计总工作量。",
                                                "FaWorkLoadBatchSaveValidator_9", "fi-fa-opplugin", new Object[0]), seq + 1));
                            }
                            // 8.本期工作量+期初累计工作量不能小于0
                            if (workLoad.compareTo(minWorkLoad) < 0) {
                                addErrorMessage(entity,
                                        String.format(ResManager.loadKDString("分录第%s行：本期工作量+期初累计工作量，不能小于0。",
                                                "FaWorkLoadBatchSaveValidator_10", "fi-fa-opplugin", new Object[0]), seq + 1));

                            }
                        }
                    }
                }
            }

            // 按主账簿当前期间结束日期校验未来实物业务
            DynamicObject assetBook = FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(orgId);
            // The future-business checks use the organisation's main book rather than the book
            // found above, and take its current period end date as the cutoff.
            DynamicObject curPeriodDy = assetBook.getDynamicObject("curperiod");
            Date endDate = curPeriodDy.getDate("enddate");

            DynamicObjectCollection realEntry = dyn.getDynamicObjectCollection("workloadentry");
            // Keys are card ids, so a card on several rows appears once. The number is read
            // through the realcard reference on the row.
            Map<Long, String> realId2numberMap = new HashMap<>(entry.size(), 1);
            for (DynamicObject entryDy : realEntry) {
                realId2numberMap.put(entryDy.getLong(Fa.id("realcard")), entryDy.getString("realcard.number"));
            }

            // Both lookups take the same cutoff date. The first reports change bills that already
            // have vouchers, and the second reports card numbers with future physical business.
            // Each adds one error listing every name found.
            Set<String> billNos = FaChangeBillUtil.getGenVoucherChangeBillNo(orgId, endDate, realId2numberMap.keySet());
            if (billNos != null && billNos.size() > 0) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("卡片在未来实物业务变更单%s已生成凭证。", "FaWorkLoadBatchSaveValidator_11", "fi-fa-opplugin", new Object[0]), billNos.toString()));
            }
            Set<String> billNumbers = FaChangeBillUtil.checkhaveFutureRealChangeBill(orgId, endDate, realId2numberMap);
            if (billNumbers != null && billNumbers.size() > 0) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("卡片编码%s存在未来实物业务，开启\"未来实物业务\"相应参数或删除未来实物业务。",
                        "FaWorkLoadBatchSaveValidator_12", "fi-fa-opplugin", new Object[0]), billNumbers.toString()));
            }
        }

    }

    // 查询使用状态为不折旧的实物卡片id
    private Set<Long> queryStatusNotDepreCard(Set<Long> realCardIds) {
        // Keeps only the given cards whose usage status has isdepre equal to 0, and returns their
        // ids as a set.
        QFilter[] filters = {new QFilter("id", "in", realCardIds), new QFilter("usestatus.isdepre", "=", "0")};

        DynamicObjectCollection notDepreCards = QueryServiceHelper.query("fa_card_real", "id", filters);

        return notDepreCards.stream().map((v) -> v.getLong("id")).collect(Collectors.toSet());
    }

    // 按资产类别长编码匹配账簿的折旧政策分录
    // 返回真实卡片中 对应的为不折旧 的卡片
    private Set<Long> queryPolicyNotDepreCards(DynamicObject book, Set<DynamicObject> realCards) {
        long bookId = book.getLong("id");
        List<Tuple<String, DynamicObject>> policyEntry = AssetPolicyUtil.getAssetPolicyInfoByBookId(bookId);

        // 如果卡片的类别与折旧政策的分录的类别 是父子关系 则取该行
        Set<Long> noDepreCardIds = new HashSet<>(realCards.size());

        for (DynamicObject card : realCards) {
            DynamicObject assetCat = card.getDynamicObject("assetcat");
            // The category is reloaded from cache by its primary key with only longnumber
            // selected, which is the one field the policy match needs.
            assetCat = BusinessDataServiceHelper.loadSingleFromCache(assetCat.getPkValue(), "fa_assetcategory"
                    , "longnumber");
            String catLongNumber = assetCat.getString("longnumber");
            DynamicObject policyRow = null;
            for (Tuple<String, DynamicObject> row : policyEntry) {
                // A policy row matches when its code is a prefix of the category long number, so
                // category 01.02.03 matches a row for 01.02. The first matching row in list order
                // wins, which means the order returned by AssetPolicyUtil decides between parent
                // and child rows.
                if (catLongNumber.indexOf(row.item1) == 0) {
                    policyRow = row.item2;
                    break;
                }
            }
            if (policyRow == null) {
                // An unmatched category throws instead of adding an error, which ends the whole
                // validation rather than just one bill.
                throw new KDBizException(
                        String.format(ResManager.loadKDString("未找到资产类别“%s”对应的折旧政策。", "FaWorkLoadBatchSaveValidator_13", "fi-fa-opplugin", new Object[0])
                                , catLongNumber));
            }
            boolean noDepre = policyRow.getBoolean("nodepre");
            if (noDepre) {
                noDepreCardIds.add(card.getLong("id"));
            }
        }

        return noDepreCardIds;
    }

    /**
     * Returns the cards in realCardIds that already have a workload record for the same
     * organisation, depreciation use and period. Duplicate records collapse in the returned set.
     */
    private Set<Long> queryExistWorkLoadCard(long orgId, long depreUseId, long periodId, Set<Long> realCardIds) {
        // 参数一：组织 org
        // 参数二：折旧用途 depreuse
        // 参数三：期间 period
        // 参数四：工作量分录的实物卡片 id
        // 结果：在该期间已录入工作量的实物卡片id
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("period", "=", periodId), new QFilter("realcard", "in", realCardIds)};

        DynamicObjectCollection existWorkLoad = QueryServiceHelper.query("fa_workload", "realcard", filters);

        return existWorkLoad.stream().map((v) -> v.getLong("realcard")).collect(Collectors.toSet());
    }


    /**
     * 查询实物卡片在该期间对应的财务卡片数据集
     */
    private DataSet queryRealFinCardMap(long orgId, long depreUseId, long periodId, Set<Long> realCardIds) {
        // Selects financial cards valid in the period: the business period is at or before it and
        // the end period is after it, so a card whose end period equals this period is excluded.
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("realcardmasterid", "in", realCardIds), new QFilter("bizperiod", "<=", periodId),
                new QFilter("endperiod", ">", periodId)};

        String selectFields = Fa.comma("preusingamount","depredamount","addidepreamount","realcard","realcardmasterid","bizperiod","depremethod.type","isdepre");
        return QueryServiceHelper.queryDataSet(
                "FaWorkLoadBatchSaveValidator.queryRealFinCardMap", "fa_card_fin",
                selectFields, filters, null);
    }


    /**
     * 查询卡片工作量范围
     *
     * @param periodId 期间ID
     * @param finCardDs finCard数据集
     * @param realCardDepreMethodTypeMap 实物卡片折旧方法Map
     * @param finCardNotDepreIds 查询实物卡片对应的不参与折旧的财务卡片
     */
    private Map<Long, Tuple<BigDecimal, BigDecimal>> queryCardWorkLoadRange(long periodId,DataSet finCardDs,Map<Long, String> realCardDepreMethodTypeMap,Set<Long> finCardNotDepreIds){
        Map<Long, Tuple<BigDecimal, BigDecimal>> workLoadMap = new HashMap<>(10000);
        for (Row finCard : finCardDs) {
            long realCardId = finCard.getLong("realcardmasterid");
            BigDecimal preTotalWorkLoad = finCard.getBigDecimal("preusingamount");// 预计总量
            BigDecimal accumWorkLoad = finCard.getBigDecimal("depredamount");// 累计工作量
            BigDecimal monthWorkLoad = finCard.getBigDecimal("addidepreamount");// 本期计提折旧量
            long bizPeriodId = finCard.getLong("bizperiod");
            // 业务期间有值且是本期：最小工作量=-(累计折旧量-本期计提折旧量)，最大=预计总量-累计折旧量+本期计提量
            BigDecimal minWorkLoad;
            BigDecimal maxWorkLoad;
            // When the financial card's business period is this period, its addidepreamount is
            // treated as already counted in depredamount and is added back. For example, a total
            // of 1000, 300 depreciated and 50 this period gives min -250 and max 750. Otherwise
            // the range is -300 to 700.
            if (bizPeriodId != 0 && bizPeriodId == (periodId)) {
                minWorkLoad = accumWorkLoad.subtract(monthWorkLoad).negate();
                maxWorkLoad = preTotalWorkLoad.subtract(accumWorkLoad).add(monthWorkLoad);
            } else {
                minWorkLoad = accumWorkLoad.negate();
                maxWorkLoad = preTotalWorkLoad.subtract(accumWorkLoad);
            }
            Tuple<BigDecimal, BigDecimal> range = new Tuple<>(minWorkLoad, maxWorkLoad);
            workLoadMap.put(realCardId, range);
            // The method type and the not-depreciated flag are keyed by physical card id, matching
            // how validate looks them up.
            realCardDepreMethodTypeMap.put(realCardId, finCard.getString("depremethod.type"));
            boolean isDepre = finCard.getBoolean("isdepre");
            if (!isDepre) {
                finCardNotDepreIds.add(realCardId);
            }
        }
        logger.info("工作量保存校验——卡片可录入工作量范围Map：" + workLoadMap.toString());
        return workLoadMap;
    }
}
