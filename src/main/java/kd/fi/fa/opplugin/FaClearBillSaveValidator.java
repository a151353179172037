/*
 * Validates clear bills before they are saved. It adds errors per bill, but throws a
 * KDBizException for conditions that stop the whole batch. For each bill it checks that entries
 * exist and loads the org's asset books, kept in a map for the batch. It requires the books to be
 * enabled and the cleardate to lie in their current period. It then walks the entries, checking
 * the real card, partial clears in the card's add period, and the business date against the
 * capitalization date, the card's booking date and the current period end date. Finally it checks
 * adjusting clear cards or, failing that, whether the clear operation may run. Nothing is checked
 * when the tax depreciation switch is on.
 */
package kd.fi.fa.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.clear.ClearBillGeneratorHelper;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/**
 * @description：暂存单据校验类
 *
 */
public class FaClearBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre)
            return;
        // Asset books are fetched once per org and reused for later bills of the same org; the
        // capacity of 4 only sizes the map initially.
        Map<Long, List<DynamicObject>> orgId2AssetBooks = new HashMap<>(4);
        bills:
        for (ExtendedDataEntity dataEntity : dataEntities) {
            int entrySize = dataEntity.getDataEntity().getDynamicObjectCollection("detail_entry").size();
            // An empty bill is flagged but still goes through the checks below; with no entries
            // the entry loops simply do nothing.
            if (entrySize == 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("清理单的分录为空。", "FaClearBillSaveValidator_0", "fi-fa-opplugin",
                    new Object[0]));
            }
            DynamicObject bill = dataEntity.getDataEntity();
            long orgId = bill.getLong("org_id");
            Date clearDate = bill.getDate("cleardate");
            List<DynamicObject> assetBooks;
            if (orgId2AssetBooks.containsKey(orgId)) {
                assetBooks = orgId2AssetBooks.get(orgId);
            } else {
                assetBooks = FaBizUtils.getAsstBooksByOrg(orgId);
                orgId2AssetBooks.put(orgId, assetBooks);
            }
            if (assetBooks.isEmpty()) {
                // Throwing, rather than adding an error, aborts validation for the whole batch,
                // not just this bill.
                throw new KDBizException(
                    ResManager.loadKDString("没有对应账簿，不能操作。", "FaClearBillSaveValidator_1", "fi-fa-opplugin", new Object[0]));
            }
            for (DynamicObject assetBook : assetBooks) {
                String status = assetBook.getString("status");
                if (status.equals("B")) {
                    String errorMsg = String
                        .format(ResManager.loadKDString("资产账簿：%s未启用，请启用后再试", "FaOpUtils_1", "fi-fa-opplugin", new Object[0]),
                            assetBook.getString("name"));
                    addMessage(dataEntity, errorMsg, ErrorLevel.Error);
                    continue bills;
                }
            }

            // A null cleardate skips this check; otherwise a date outside the books' current
            // periods throws for the whole batch.
            if (clearDate != null) {
                boolean iscurr = FaBizUtils.isCurrentDate(clearDate, assetBooks);
                if (!iscurr) {
                    throw new KDBizException(ResManager.loadKDString("记账日期不在多个账簿当前期间的日期范围内。",
                        "FaClearBillSaveValidator_2", "fi-fa-opplugin", new Object[0]));
                }
            }
            DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");
            // Every entry's financial card is gathered first; a null card means the card data
            // changed after the bill was made.
            List<DynamicObject> finCards = clearEntries.stream().map(v -> v.getDynamicObject("fincard"))
                .collect(Collectors.toList());
            boolean finCardIsNull = false;
            for (DynamicObject finCard : finCards) {
                if (finCard == null) {
                    addMessage(dataEntity, ResManager.loadKDString("财务卡片数据已发生变化，请重新制单。",
                        "FaClearBillSaveValidator_9", "fi-fa-opplugin",
                        new Object[0]));
                    finCardIsNull = true;
                }
            }
            // Each null card has already added a message, so the entry checks are skipped for this
            // bill, since they read fields from the financial card.
            if (finCardIsNull) {
                continue;
            }
            // 清理期间
            long clearPeriod = assetBooks.get(0).getLong("curperiod");
            // rowIndex is incremented before any continue, so rows are numbered from 1 in the
            // order the user sees them, and skipped rows still count.
            int rowIndex = 0;
            // End dates are keyed by depreciation use, so each entry is later matched to the book
            // with the same depreuse.
            Map<Long, Date> endDates = getEndDateAssbookByOrg(assetBooks);

            for (DynamicObject everyRow : bill.getDynamicObjectCollection("detail_entry")) {
                rowIndex++;
                DynamicObject realCardObj = everyRow.getDynamicObject("realcard");
                if (realCardObj == null) {
                    // A missing real card throws and aborts the batch, naming the 1-based row; for
                    // example, the third entry reports row 3.
                    throw new KDBizException(String.format(ResManager
                        .loadKDString("第%s行，卡片不存在，请先检查数据。", "FaClearBillSaveValidator_3", "fi-fa-opplugin", new Object[0]), rowIndex));
                }
                String number = realCardObj.getString("number");
                realCardObj.getDate("realaccountdate");

                Date bizDate = everyRow.getDate("bizdate");
                long depreuseId = everyRow.getLong(Fa.id("depreuse"));
                // When the id field reads 0, the id is taken from the loaded depreuse object
                // instead.
                if (depreuseId == 0) {
                    depreuseId = everyRow.getDynamicObject("depreuse").getLong("id");
                }
                DynamicObject finCard = everyRow.getDynamicObject("fincard");
                String depreuseName = finCard.getString(Fa.dot("depreuse", "name"));
                long addPeriod = finCard.getLong("period_id");
                long cardBizPeriod = finCard.getLong("bizperiod_id");
                boolean clearAll = "1".equals(everyRow.getString("isclearall"));
                Date finaccountdate = finCard.getDate("finaccountdate");

                // Depends only on orgId; when it returns true, partial clears in the add period
                // are allowed.
                boolean enableCurPeriodBiz = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);

                // Example: a card whose period and bizperiod are both P, cleared while the first
                // book's current period is P, with isclearall not "1" and the split disabled, is
                // rejected. If isclearall is "1" or any of the periods differ, the row goes on to
                // the date checks.
                if (addPeriod == cardBizPeriod && clearPeriod == addPeriod && !clearAll && !enableCurPeriodBiz) {// 当期新增部分清理
                    addMessage(dataEntity,
                        String.format(
                            ResManager
                                .loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，卡片新增当期不能做部分清理。",
                                    "FaClearBillSaveValidator_4", "fi-fa-opplugin", new Object[0]),
                            rowIndex, number, depreuseName));
                    // A rejected row skips its date checks, but later rows are still checked.
                    continue;
                }

                // With no business date there is nothing to compare, so the date checks below are
                // skipped for this row.
                if (bizDate == null) {
                    addErrorMessage(dataEntity,
                        String.format(ResManager
                            .loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，业务日期不能为空。",
                                "FaClearBillSaveValidator_5", "fi-fa-opplugin", new Object[0]),
                            rowIndex, number, depreuseName));
                    continue;
                }

                Date capitDate = finCard.getDate("capitdate");
                // The three date rules exclude each other: only the first failing one is reported
                // per row, and the end-date rule runs only when the first two pass.
                if (capitDate != null && DateUtil.compareShortDate(bizDate, capitDate) < 0) {// 业务日期早于资本化日期
                    addErrorMessage(dataEntity,
                        String.format(ResManager
                            .loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，业务日期不能早于资本化日期。", "FaClearBillSaveValidator_6", "fi-fa-opplugin",
                                new Object[0]),
                            rowIndex, number, depreuseName));
                }else if(!FaClearSourceEnum.LEASE_TERMINATION.toString().equalsIgnoreCase(bill.getString("clearsource")) 
                        && DateUtil.compareShortDate(bizDate, finaccountdate) < 0){
                    // Lease termination bills skip this booking-date rule, so their business date
                    // may be earlier than the card's booking date.
                    addErrorMessage(dataEntity,
                            String.format(ResManager
                                .loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，业务日期不能早于财务卡片记账日期。", "FaClearBillSaveValidator_7", "fi-fa-opplugin",
                                    new Object[0]),
                                rowIndex, number, depreuseName));
                }else{
                    // Only a comparison result above 0 fails, so a business date equal to the end
                    // date passes.
                    Date endDate = endDates.get(depreuseId);
                    // 业务日期<=当前期间的结束日期
                    if (DateUtil.compareShortDate(bizDate, endDate) > 0) {
                        addErrorMessage(dataEntity,
                            String.format(ResManager
                                .loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，业务日期不能晚于当前期间结束日期。", "FaClearBillSaveValidator_8", "fi-fa-opplugin",
                                    new Object[0]),
                                rowIndex, number, depreuseName));
                    }
                }
            }

            // Non-empty text from getAdjustClearCard is reported as a message, and the operability
            // check is then skipped for this bill.
            String result = ClearBillGeneratorHelper.getAdjustClearCard(bill);
            if (!result.isEmpty()) {
                addMessage(dataEntity, result);
            } else {
                try {
                    // Any exception from the operability check becomes an error on this bill
                    // instead of aborting the batch.
                    FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "detail_entry", "realcard.masterid", "fa_clearbill");
                } catch (Exception e) {
                    addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
                }
            }
        }
    }

    private Map<Long, Date> getEndDateAssbookByOrg(List<DynamicObject> assetBooks) {
        // Maps each book's depreuse id to its end date; when two books share a depreuse, the book
        // later in the list wins.
        Map<Long, Date> result = new HashMap<>(assetBooks.size());
        for (DynamicObject assetbook : assetBooks) {
            Date endDate = assetbook.getDate("enddate");
            result.put(assetbook.getLong("depreuse"), endDate);
        }
        return result;
    }
}
