/*
 * Checks a merge bill before save. Every referenced real card must not be lease-generated,
 * expensed or a data card, and must have no later business after the merge date. Each current
 * financial card must be booked before its book's current period and, unless it belongs to the
 * target card, must have a non-zero original value. No inbound entry's residual value may exceed
 * its original value. All checks are skipped when the tax depreciation switch is on, and each
 * failure adds an error to the bill instead of stopping the loop.
 */
package kd.fi.fa.opplugin.merge;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 保存校验器。
 */
public class FaMergeBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        // Card checks run first for each bill, then the per-entry value check, so one bill can
        // collect errors from both.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkCardValidator(dataEntity);
            DynamicObject mergeBill = dataEntity.getDataEntity();
            DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
            for (DynamicObject inEntry : inEntryEntity) {
                BigDecimal inOriginalVal = inEntry.getBigDecimal("inoriginalval");
                BigDecimal inPreResidualVal = inEntry.getBigDecimal("inpreresidualval");
                // Example: an original value of 1000 with a residual value of 1200 compares below
                // zero and fails; equal values pass.
                if (inOriginalVal.compareTo(inPreResidualVal) < 0) {
                    addErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString(
                                            "折旧用途为“%1$s”的转入分录，转入净残值大于转入原值。",
                                            "FaMergeBillSaveValidator_0",
                                            "fi-fa-opplugin", new Object[0]),
                                    inEntry.getString(Fa.dot("indepreuse", "name"))));
                }
            }
        }
    }

    /**
     * Reads the bill's real card IDs once and uses them for three lookups: the real card table,
     * the future-business checker and the financial card query.
     */
    private void checkCardValidator(ExtendedDataEntity dataEntity) {
        DynamicObject mergeBill = dataEntity.getDataEntity();

        Set<Long> realCardIds = FaMergeBillUtils.getMergeBillRealCardIds(mergeBill);

        String queryField = Fa.comma(
                "id",
                "number",
                "bizstatus",
                "sourceflag",
                "justrealcard");
        DynamicObjectCollection realCards =
                QueryServiceHelper.query("fa_card_real", queryField,
                        new QFilter[]{new QFilter("id", "in", realCardIds)});

        // Source flags for cards generated from lease contracts. These cards, and any card with
        // justrealcard set, get the same expensed-asset error.
        List<String> leaseContractSourceFlag = Arrays.asList("LEASECONTRACT", "INITLEASECONTRACT");
        for (DynamicObject realCard : realCards) {
            //是否为租赁生成资产
            String sourceFlag = realCard.getString("sourceflag");
            if (leaseContractSourceFlag.contains(sourceFlag)) {
                addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString(
                                        "资产编码[%s]是费用化资产不允许做该业务。",
                                        "FaMergeBillSaveValidator_1",
                                        "fi-fa-opplugin", new Object[0]),
                                realCard.getString("number")));
            }
            // Checked independently of the source flag, so a lease card that also has this flag
            // set receives the message twice.
            boolean isJustRealCard = realCard.getBoolean("justrealcard");
            if (isJustRealCard) {
                addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString(
                                        "资产编码[%s]是费用化资产不允许做该业务。",
                                        "FaMergeBillSaveValidator_1",
                                        "fi-fa-opplugin", new Object[0]),
                                realCard.getString("number")));
            }
            if (SourceFlagEnum.DATAASSET.name().equals(sourceFlag)) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("资产编码“%s”建卡方式为“数据卡片”，不支持做该业务。",
                                "FaMergeBillSaveValidator_2", "fi-fa-opplugin", new Object[0]),
                        realCard.getString("number")));
            }
        }
        long orgId = mergeBill.getLong(Fa.id("org"));
        // The checker receives the bill's own primary key, the org, a new set copied from the card
        // IDs, the merge date and the REAL_FIN_CHG type. If it returns a value, that text is
        // inserted into the error.
        Optional<String> optional = new FutureBizChecker(mergeBill.getPkValue(), orgId, new HashSet<>(realCardIds),
                                                         mergeBill.getDate("mergedate"), BusyTypeDetailEnum.REAL_FIN_CHG).check();
        if (optional.isPresent()) {
            addErrorMessage(dataEntity, String
                    .format(ResManager.loadKDString("选择的卡片存在后续业务，无法操作：%s。", "FaMergeBillSaveValidator_3",
                                    "fi-fa-opplugin", new Object[0]),
                            optional.get()));
        }
        // 校验财务卡片入账日期在账簿当前期间之前，且非合并目标卡片的原值不为0
        long realCardId = mergeBill.getLong(Fa.id("realcard"));
        DynamicObjectCollection books = FaBizUtils.getAllBookByOrg(orgId);
        // Maps each book's depreciation use to its current period begin date. Collectors.toMap
        // throws IllegalStateException if two books of the org share a depreciation use.
        Map<Long, Date> depreUse2CurPeriodBeginDate =
                books.stream().collect(Collectors.toMap(v -> v.getLong("depreuse"), v -> v.getDate("begindate")));
        // Fetches financial cards of the merged real cards, limited to the org's depreciation uses
        // and to rows whose endperiod equals the given constant.
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",
                Fa.comma("depreuse", "number", "realcard", "originalval", "finaccountdate", Fa.dot("depreuse", "name")),
                new QFilter[]{
                        new QFilter("realcardmasterid", "in", realCardIds),
                        new QFilter("depreuse", "in", depreUse2CurPeriodBeginDate.keySet()),
                        new QFilter("endperiod", "=", 99999999999L)});
        for (DynamicObject finCard : finCards) {
            Long depreUseId = finCard.getLong("depreuse");
            Date finAccountDate = finCard.getDate("finaccountdate");
            Date curPeriodBeginDate = depreUse2CurPeriodBeginDate.get(depreUseId);
            // Read for every card even though it depends only on orgId. When it returns true, the
            // entry-date check below never fails.
            boolean enableCurPeriodBiz = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);
            // Example: a card booked on the first day of the book's current period is not before
            // the begin date, so it fails unless the split flag is on. A card booked the day
            // before passes.
            if (!finAccountDate.before(curPeriodBeginDate) && !enableCurPeriodBiz) {
                addErrorMessage(dataEntity, String
                        .format(ResManager.loadKDString("资产编码“%1$s”入账日期不在账簿“%2$s”当前期间之前。",
                                        "FaMergeBillSaveValidator_4",
                                        "fi-fa-opplugin", new Object[0]),
                                finCard.getString("number"),
                                finCard.getString(Fa.dot("depreuse", "name"))));
            }
            long finRealCardId = finCard.getLong("realcard");
            // Cards of the merge target (the bill's realcard) are exempt. Every other card must
            // keep a non-zero original value for each depreciation use.
            if (finRealCardId != realCardId) {
                BigDecimal original = finCard.getBigDecimal("originalval");
                if (original.compareTo(BigDecimal.ZERO) == 0) {
                    addErrorMessage(dataEntity, String
                            .format(ResManager.loadKDString("资产编码“%1$s”对应的折旧用途“%2$s”原值为0。",
                                            "FaMergeBillSaveValidator_5",
                                            "fi-fa-opplugin", new Object[0]),
                                    finCard.getString("number"),
                                    finCard.getString(Fa.dot("depreuse", "name"))));
                }
            }
        }
    }
}
