/*
 * Shared rules for financial cards (fa_card_fin), used by the financial card and the asset card
 * operations. Each validate method returns the error messages keyed by the index of the card in
 * the list the validator was built from; a card without errors has no key.
 * An initial card is one of no business period (bizperiod 0).
 */
package kd.fi.fa.business.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.validator.po.FinCardValidatorParam;

/**
 * A validator is built once over a list of params through one of the two factories; setters must
 * be called before validation, and each validate method walks the same list so its error keys line
 * up with the list positions.
 */
public class FinCardValidator {

    /**
     * The position of each param in this list is the key its errors are reported under.
     */
    private final List<FinCardValidatorParam> params;

    /**
     * 是否校验重复生成财务卡片
     */
    private Boolean validateSave = Boolean.TRUE;

    /**
     * 是否跳过资本化日期校验
     */
    private boolean skipCapitDateValidate = false;

    private FinCardValidator(List<FinCardValidatorParam> params) {
        this.params = params;
    }

    /**
     * 单独的财务卡片，实物卡片取财务卡片上的实物卡片
     */
    public static FinCardValidator getInstanceForSeparateCard(List<DynamicObject> finCards) {
        List<FinCardValidatorParam> params = new ArrayList<>(finCards.size());
        for (DynamicObject finCard : finCards) {
            // The real card comes from the fin card's own realcard field and may be null, which
            // skips the capitalization date check for that card.
            params.add(new FinCardValidatorParam(finCard.getDynamicObject("realcard"), finCard));
        }
        return new FinCardValidator(params);
    }

    /**
     * The caller pairs each fin card with its real card; the duplicate check still keys on the fin
     * card's realcard_id, while the date check uses the paired real card.
     */
    public static FinCardValidator getInstanceForAssetCard(List<FinCardValidatorParam> params) {
        return new FinCardValidator(params);
    }

    /**
     * A null value turns the duplicate check off, because validateFinCardForSave tests
     * Boolean.TRUE.equals.
     */
    public void setValidateSave(Boolean validateSave) {
        this.validateSave = validateSave;
    }

    /**
     * Must be set before validateFinCardForSave or validateFinCardForSubmit to take effect.
     */
    public void setSkipCapitDateValidate(boolean skipCapitDateValidate) {
        this.skipCapitDateValidate = skipCapitDateValidate;
    }

    /**
     * 保存：同一实物卡片在同一折旧用途下只能有一张财务卡片；资本化日期不能早于实物卡片入账日期
     */
    public Map<Integer, List<String>> validateFinCardForSave() {
        Map<Integer, List<String>> errInfo = new HashMap<>(params.size());
        // With the duplicate check off, the set is empty, so no card is reported as a duplicate.
        Set<String> existCards = Boolean.TRUE.equals(validateSave) ? queryExistCards() : new HashSet<>(0);
        for (int i = 0; i < params.size(); i++) {
            DynamicObject finCard = params.get(i).getFinCard();
            DynamicObject realCard = params.get(i).getRealCard();
            // Built in the same form queryExistCards returns, with the card's own id appended.
            // Example: real card 11, use 2, card 300 gives "11-2-300".
            String key = finCard.getLong("realcard_id") + "-" + finCard.getLong("depreuse_id") + "-";
            if (existCards.contains(key + finCard.getLong("id"))) {
                addError(errInfo, i, String.format(ResManager.loadKDString("卡片“%s”在该折旧用途下已存在财务卡片，不能重复生成。", "FinCardValidator_0", "fi-fa-business"),
                        finCard.getString("number")));
            }
            if (!skipCapitDateValidate && realCard != null) {
                Date capitDate = finCard.getDate("capitdate");
                Date realAccountDate = realCard.getDate("realaccountdate");
                // Date.before is strict, so a capitalization date equal to the entry date passes.
                if (capitDate != null && realAccountDate != null && capitDate.before(realAccountDate)) {
                    addError(errInfo, i, ResManager.loadKDString("资本化日期不能早于实物卡片的入账日期。", "FinCardValidator_1", "fi-fa-business"));
                }
            }
        }
        return errInfo;
    }

    /**
     * 提交：保存的校验，另加原值、累计折旧和折旧方法的校验
     */
    public Map<Integer, List<String>> validateFinCardForSubmit() {
        // Builds on the save result, so a card's list holds its save errors first and then its
        // submit errors.
        Map<Integer, List<String>> errInfo = validateFinCardForSave();
        for (int i = 0; i < params.size(); i++) {
            DynamicObject finCard = params.get(i).getFinCard();
            // A null original value is checked as 0 here and in the comparison below.
            BigDecimal originalVal = zeroIfNull(finCard.getBigDecimal("originalval"));
            if (originalVal.signum() < 0) {
                addError(errInfo, i, ResManager.loadKDString("原值不能小于0。", "FinCardValidator_2", "fi-fa-business"));
            }
            // Example: original value 1000 with accumulated depreciation 1000.01 fails; equal
            // values pass, and a null accumulated value passes as 0.
            if (zeroIfNull(finCard.getBigDecimal("accumdepre")).compareTo(originalVal) > 0) {
                addError(errInfo, i, ResManager.loadKDString("累计折旧不能大于原值。", "FinCardValidator_3", "fi-fa-business"));
            }
            if (finCard.getBoolean("isdepre") && finCard.getDynamicObject("depremethod") == null) {
                addError(errInfo, i, ResManager.loadKDString("请输入折旧方法。", "FinCardValidator_4", "fi-fa-business"));
            }
        }
        return errInfo;
    }

    /**
     * 反审核：只能在卡片所在期间（账簿当前期间）反审核
     */
    public Map<Integer, List<String>> validateFinCardForUnAudit() {
        Map<Integer, List<String>> errInfo = new HashMap<>(params.size());
        for (int i = 0; i < params.size(); i++) {
            DynamicObject finCard = params.get(i).getFinCard();
            DynamicObject assetBook = finCard.getDynamicObject("assetbook");
            long bizPeriodId = finCard.getLong("bizperiod_id");
            // Initial cards (bizperiod 0) and cards without a book pass. Example: book current
            // period 202 with card bizperiod 201 gives an error.
            if (assetBook != null && bizPeriodId != 0L && bizPeriodId != assetBook.getLong("curperiod_id")) {
                addError(errInfo, i, ResManager.loadKDString("财务卡片不在账簿当前期间，不能反审核。", "FinCardValidator_5", "fi-fa-business"));
            }
        }
        return errInfo;
    }

    /**
     * 初始化卡片修改或删除：账簿结束初始化（状态C）后不允许
     */
    public Map<Integer, List<String>> validateInitFinCardForDelete() {
        Map<Integer, List<String>> errInfo = new HashMap<>(params.size());
        for (int i = 0; i < params.size(); i++) {
            DynamicObject finCard = params.get(i).getFinCard();
            DynamicObject assetBook = finCard.getDynamicObject("assetbook");
            // Only initial cards are checked; any other card passes whatever the book status.
            if (finCard.getLong("bizperiod_id") == 0L && assetBook != null && "C".equals(assetBook.getString("status"))) {
                addError(errInfo, i, ResManager.loadKDString("资产账簿已结束初始化，不能修改或删除初始化卡片。", "FinCardValidator_6", "fi-fa-business"));
            }
        }
        return errInfo;
    }

    /**
     * 初始化卡片保存：财务入账日期必须早于账簿启用期间
     */
    public Map<Integer, List<String>> validateInitFinCardForSave() {
        Map<Integer, List<String>> errInfo = new HashMap<>(params.size());
        for (int i = 0; i < params.size(); i++) {
            DynamicObject finCard = params.get(i).getFinCard();
            DynamicObject assetBook = finCard.getDynamicObject("assetbook");
            DynamicObject startPeriod = assetBook == null ? null : assetBook.getDynamicObject("startperiod");
            Date finAccountDate = finCard.getDate("finaccountdate");
            // The card passes when the book, its start period, that period's begin date or the
            // entry date is missing; an entry date on the begin day itself fails, since it must be
            // strictly earlier.
            if (startPeriod != null && finAccountDate != null && startPeriod.getDate("begindate") != null
                    && !finAccountDate.before(startPeriod.getDate("begindate"))) {
                addError(errInfo, i, ResManager.loadKDString("初始化卡片的财务入账日期必须早于账簿启用期间。", "FinCardValidator_7", "fi-fa-business"));
            }
        }
        return errInfo;
    }

    /**
     * 折旧方法：计提折旧的卡片预计使用期间（工作总量）必须大于0
     */
    public Map<Integer, List<String>> validateFinCardCheckDepreMethod() {
        Map<Integer, List<String>> errInfo = new HashMap<>(params.size());
        for (int i = 0; i < params.size(); i++) {
            DynamicObject finCard = params.get(i).getFinCard();
            // Cards that don't depreciate or have no method pass; a null preusingamount counts as
            // 0 and fails.
            if (finCard.getBoolean("isdepre") && finCard.getDynamicObject("depremethod") != null
                    && zeroIfNull(finCard.getBigDecimal("preusingamount")).signum() <= 0) {
                addError(errInfo, i, ResManager.loadKDString("计提折旧的卡片，预计使用期间必须大于0。", "FinCardValidator_8", "fi-fa-business"));
            }
        }
        return errInfo;
    }

    /**
     * 已存在的财务卡片（只算未结束的版本，结束期间为99999999999），键：实物卡片id-折旧用途id-财务卡片id
     */
    private Set<String> queryExistCards() {
        Set<Long> realCardIds = new HashSet<>(params.size());
        for (FinCardValidatorParam param : params) {
            realCardIds.add(param.getFinCard().getLong("realcard_id"));
        }
        Map<String, Set<Long>> realUseFinIds = new HashMap<>(params.size());
        // Only stored fin cards still open (end period 99999999999) are read, and their ids are
        // grouped by real card and depreciation use.
        for (DynamicObject row : QueryServiceHelper.query("fa_card_fin", "id,realcard,depreuse", new QFilter[]{new QFilter("realcard", "in", realCardIds), new QFilter("endperiod", "=", 99999999999L)})) {
            realUseFinIds.computeIfAbsent(row.getLong("realcard") + "-" + row.getLong("depreuse"), k -> new HashSet<>(2)).add(row.getLong("id"));
        }
        // A card clashes when another stored card has its real card and depreciation use.
        Set<String> clashes = new HashSet<>(params.size());
        for (FinCardValidatorParam param : params) {
            DynamicObject finCard = param.getFinCard();
            String key = finCard.getLong("realcard_id") + "-" + finCard.getLong("depreuse_id");
            Set<Long> ids = realUseFinIds.get(key);
            // The card's own stored id is excluded, so re-saving a card does not clash with
            // itself; two cards of one batch sharing a pair don't clash with each other, since
            // only stored rows are compared.
            if (ids != null && ids.stream().anyMatch(id -> id != finCard.getLong("id"))) {
                clashes.add(key + "-" + finCard.getLong("id"));
            }
        }
        return clashes;
    }

    private static void addError(Map<Integer, List<String>> errInfo, int index, String msg) {
        // Each index gets its list on first error, and messages stay in the order they were added.
        errInfo.computeIfAbsent(index, k -> new ArrayList<>()).add(msg);
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        // Lets sign and comparison checks treat a missing amount as 0.
        return value == null ? BigDecimal.ZERO : value;
    }
}
