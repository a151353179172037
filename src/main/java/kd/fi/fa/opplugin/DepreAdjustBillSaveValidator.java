/*
 * Validates depreciation adjustment bills on save and submit by attaching messages to each bill
 * entity, and on submit adds net-value messages. validate checks bill numbers across the whole
 * batch first. Then, for each bill, it checks for duplicate cards and a present depreciation use,
 * drops entry rows without a real card, and checks the cards' financial state, other adjustments
 * in the period and future real-card business. Card values come from fa_card_fin rows of the
 * bill's period. When a card has no such row, the row whose end period matches the fixed value
 * used in these queries is used instead. The helpers return message lists, a message or null, and
 * validate attaches them.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaDepreAdjustUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 折旧调整单保存校验
 */
public class DepreAdjustBillSaveValidator extends AbstractValidator {


    /**
     * Failing checks are recorded with addErrorMessage, except the three net-value checks under
     * submit, which use addMessage.
     */
    @Override
    public void validate() {
        // 单据编号重复校验
        checkBillNo(dataEntities);

        // Read once for the whole batch; when true, the submit-time check on net amount after
        // residual value is skipped, while the accumulated-depreciation and net-value checks still
        // run.
        boolean lessNetResidualval = FaBizUtils.getCacheParam("allowNetAmountLessNetResidualval");

        // There is no early exit: every check below runs even after an earlier one has failed, so
        // one bill can collect several messages.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 实物卡片不能重复
            List<String> errorInfo = checkDuplicateCard(bill);
            if (!errorInfo.isEmpty()) {
                errorInfo.forEach(v -> addErrorMessage(dataEntity, v));
            }

            // 折旧用途为空
            DynamicObject depreUse = bill.getDynamicObject("depreuse");
            // Without a depreciation use every later check is skipped, since the helpers below
            // read depreuse from the bill without a null check.
            if (depreUse == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("折旧用途为空",
                        "DepreAdjustBillSaveValidator_0", "fi-fa-opplugin", new Object[0]));
            } else {

                // 校验分录是否为空
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
                // When no row with a card remains, all card checks below are skipped and the bill
                // keeps only the messages added so far.
                entry.removeIf(v -> v.getDynamicObject("realcard") == null);
                if (!entry.isEmpty()) {
                    // 卡片信息校验
                    errorInfo = checkCardInfo(bill);
                    if (!errorInfo.isEmpty()) {
                        errorInfo.forEach(v -> addErrorMessage(dataEntity, v));
                    }
                    // 当前期间不能有其它的折旧调整单
                    String msg = checkCardCurPeriodhasDepAdjust(bill);
                    if (msg != null) {
                        addErrorMessage(dataEntity, msg);
                    }

                    Long orgId = bill.getDynamicObject("org").getLong("id");
                    // The cutoff for the two future-business checks is the end date of the current
                    // period of the org's main asset book, not the end date of the bill's own
                    // period used in checkCardInfo.
                    DynamicObject assetBook = FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(orgId);
                    DynamicObject curPeriodDy = assetBook.getDynamicObject("curperiod");
                    Date endDate = curPeriodDy.getDate("enddate");
                    // 卡片在未来实物业务变更单已生成凭证
                    Map<Long, String> realId2numberMap = new HashMap<>(entry.size(), 1);
                    for (DynamicObject entryDy : entry) {
                        realId2numberMap.put(entryDy.getLong(Fa.id("realcard")), entryDy.getString("realcard.number"));
                    }
                    // Any numbers found are joined into one message through Set.toString, for
                    // example [B001, B002].
                    Set<String> billNos = FaChangeBillUtil.getGenVoucherChangeBillNo(orgId, endDate, realId2numberMap.keySet());
                    if (billNos != null && billNos.size() > 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片在未来实物业务变更单%s已生成凭证。",
                                "DepreAdjustBillSaveValidator_1", "fi-fa-opplugin", new Object[0]), billNos.toString()));
                    }
                    // 卡片存在未来实物业务
                    Set<String> billNumbers = FaChangeBillUtil.checkhaveFutureRealChangeBill(orgId, endDate, realId2numberMap);
                    if (billNumbers != null && billNumbers.size() > 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片编码%s存在未来实物业务，开启\"未来实物业务\"相应参数或删除未来实物业务。",
                                "DepreAdjustBillSaveValidator_2", "fi-fa-opplugin", new Object[0]), billNumbers.toString()));
                    }

                    // 资产净值起码要为0
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
                    // A card repeated on several rows yields one id here, but each row is still
                    // checked in the loop below.
                    Set<Object> realIdSet = entries.stream().map(v -> v.get(Fa.id("realcard"))).collect(Collectors.toSet());

                    //查询所有当前期间的卡片
                    QFilter[] filters = new QFilter[]{new QFilter("realcardmasterid", "in", realIdSet),
                            new QFilter("depreuse.id", "=", bill.get(Fa.id("depreuse"))),
                            new QFilter("bizperiod.id", "=", bill.get(Fa.id("period"))),
                            new QFilter("originaldata", "=", false)};
                    // Both fa_card_fin queries select the same columns, so a fallback row supplies
                    // the same values as a current-period row.
                    String field = Fa.join(",", new String[]{"realcard", "realcardmasterid", "originalval",
                            "preresidualval", "decval", "accumdepre", "monthdepre"});
                    // Collectors.toMap below expects one row per realcardmasterid and throws
                    // IllegalStateException if two rows share one.
                    DynamicObjectCollection fincards = QueryServiceHelper.query("fa_card_fin", field, filters);
                    //用realcardmasterid 找到对应的fincard
                    Map<Object, DynamicObject> fincardCache = fincards.stream().collect(Collectors.toMap(v -> v.get("realcardmasterid"), v -> v));


                    // Only submit runs the value checks; on save, rows are checked solely by
                    // checkCardInfo.
                    if (getOperateKey().equals("submit")) {
                        //查出非当前期间最后一期的卡片
                        Set<Object> realIdSet4NoCur = new HashSet<>(100);
                        for (Object realId : realIdSet) {
                            // Cards without a current-period row are the only ones sent to the
                            // second query.
                            if (!fincardCache.containsKey(realId)) {
                                realIdSet4NoCur.add(realId);
                            }
                        }
                        // The fallback takes rows from periods before the bill's period whose end
                        // period equals the same constant used in checkCardInfo.
                        filters = new QFilter[]{new QFilter("realcardmasterid", "in", realIdSet4NoCur),
                                new QFilter("depreuse.id", "=", bill.get(Fa.id("depreuse"))),
                                new QFilter("bizperiod.id", "<", bill.get(Fa.id("period"))),
                                new QFilter("endperiod.id", "=", 99999999999L)};
                        DynamicObjectCollection fincards4NoCur = QueryServiceHelper.query("fa_card_fin", field, filters);
                        //用realcardmasterid 找到对应的fincard
                        Map<Object, DynamicObject> fincard4NoCurCache = fincards4NoCur.stream().collect(Collectors.toMap(v -> v.get("realcardmasterid"), v -> v));


                        for (DynamicObject entryRow : entries) {
                            DynamicObject realcard = entryRow.getDynamicObject("realcard");
                            // The current-period row wins; the fallback row is consulted only when
                            // it is absent.
                            DynamicObject fincard = fincardCache.get(realcard.get("id"));
                            if(fincard == null){
                                fincard = fincard4NoCurCache.get(realcard.get("id"));
                            }
                            // 未找到财务卡片时已在卡片信息校验中报错
                            if (fincard == null) {
                                continue;
                            }
                            BigDecimal originVal = fincard.getBigDecimal("originalval");//原值
                            BigDecimal preResidualVal = fincard.getBigDecimal("preresidualval");//预留残值
                            BigDecimal decVal = fincard.getBigDecimal("decval");//减值准备
                            BigDecimal accumDepre = fincard.getBigDecimal("accumdepre");//累计折旧
                            // The before and after amounts come from the entry row, so the checks
                            // use what was entered on the bill rather than the card's month
                            // depreciation.
                            BigDecimal beforeMonthDepre = entryRow.getBigDecimal("bfrdepreamount");//折旧调整前
                            BigDecimal afterMonthDepre = entryRow.getBigDecimal("aftdepreamount");//折旧调整后

                            //净额 = 原值 - 预留残值 - 减值准备 - 累计折旧 - 折旧调整后 + 折旧调整前
                            //1.折旧调整后 < 折旧调整前   净额变大  可以调整
                            //2.折旧调整后 > 折旧调整前   净额变小  去这次的净额
                            if (!lessNetResidualval && originVal.subtract(preResidualVal).subtract(decVal).subtract(accumDepre).subtract(afterMonthDepre).add(beforeMonthDepre).compareTo(BigDecimal.ZERO) < 0) {
                                // Example: original 1000, residual 50, impairment 0, accumulated
                                // 900, before 10, after 70 gives 1000-50-0-900-70+10 = -10, so
                                // this message is added unless the parameter allows it.
                                addMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”的折旧额调整后，净额小于净残值。",
                                        "DepreAdjustBillAuditPlugin_5", "fi-fa-opplugin", new Object[0]), realcard.getString("number")));
                            }
                            // The adjustment replaces this period's amount: the old amount is
                            // taken out of accumulated depreciation and the new one put in.
                            // Example: accumulated 5, before 10, after 0 gives -5.
                            BigDecimal newAccumDepre = accumDepre.subtract(beforeMonthDepre).add(afterMonthDepre);
                            if (newAccumDepre.compareTo(BigDecimal.ZERO) < 0) {
                                addMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”的折旧额调整后，累计折旧变为负数。",
                                        "DepreAdjustBillAuditPlugin_6", "fi-fa-opplugin", new Object[0]), realcard.getString("number")));
                            }

                            // Unlike the first check, this net value ignores residual value.
                            // Example: original 100, new accumulated 95, impairment 10 gives -5.
                            if (originVal.subtract(newAccumDepre).subtract(decVal).compareTo(BigDecimal.ZERO) < 0) {
                                addMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”的折旧额调整后，净额变为负数。",
                                        "DepreAdjustBillAuditPlugin_9", "fi-fa-opplugin", new Object[0]), realcard.getString("number")));
                            }

                        }
                    }


                }
            }

        }
    }


    /**
     * Uses one query for all bill numbers in the batch. A number already stored is reported only
     * for bills not loaded from the database, so a saved bill being saved again is not flagged for
     * its own number.
     */
    private void checkBillNo(ExtendedDataEntity[] dataEntities){
        List<String> billNoList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            billNoList.add(bill.getString("billno"));
        }
        DynamicObjectCollection query = QueryServiceHelper.query("fa_depreadjustbill",
                "billno",
                new QFilter[]{
                        new QFilter("billno","in",billNoList)
                });
        // Set lookup keeps the per-bill check constant-time.
        Set<String> existsBillNo = query.stream().map(v -> v.getString("billno")).collect(Collectors.toSet());

        if(!existsBillNo.isEmpty()){
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();

                boolean fromDatabase = bill.getDataEntityState().getFromDatabase();
                String billNo = bill.getString("billno");
                if(!fromDatabase && existsBillNo.contains(billNo)){
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("折旧调整单号：%s 存在重复值。",
                            "DepreAdjustBillSaveValidator_3", "fi-fa-opplugin", new Object[0]),billNo));
                }
            }

        }


    }


    /**
     * 当前期间是否已经存在其它的折旧调整单
     *
     * @param bill 折旧调整单
     */
    private String checkCardCurPeriodhasDepAdjust(DynamicObject bill) {
        // Rows with no card are skipped. A null result means either no card was present or the
        // helper found nothing.
        DynamicObjectCollection entity = bill.getDynamicObjectCollection("entryentity");
        Set<Object> cardIdSet = new HashSet<>(entity.size());
        for (DynamicObject row : entity) {
            DynamicObject realCard = row.getDynamicObject("realcard");
            if (realCard == null) {
                continue;
            }
            long realCardId = realCard.getLong("id");
            cardIdSet.add(realCardId);
        }
        if (!cardIdSet.isEmpty()) {
            Object orgPk = bill.getDynamicObject("org").getPkValue();
            Object depreUsePk = bill.getDynamicObject("depreuse").getPkValue();
            Object periodPK = bill.getDynamicObject("period").getPkValue();
            // Passes the bill's own primary key along with org, use, period and card ids.
            return FaDepreAdjustUtils.getAlreadyDepAdjustCardMsg(orgPk, depreUsePk, periodPK, cardIdSet, bill.getPkValue());
        }
        return null;
    }

    /**
     * 实物卡片不能重复
     *
     * @param bill 折旧调整单
     * @return 检查错误信息
     */
    private List<String> checkDuplicateCard(DynamicObject bill) {
        DynamicObjectCollection entity = bill.getDynamicObjectCollection("entryentity");
        Set<Long> cardIdSet = new HashSet<>(entity.size());
        List<String> errorInfo = new ArrayList<>(entity.size());
        for (DynamicObject row : entity) {
            DynamicObject realCard = row.getDynamicObject("realcard");
            if (realCard == null) {
                continue;
            }
            long realCardId = realCard.getLong("id");
            // isNew is false for a repeated id; each repeat adds one message, so a card on three
            // rows gives two messages.
            boolean isNew = cardIdSet.add(realCardId);
            if (!isNew) {
                String number = realCard.getString("number");
                errorInfo.add(String.format(ResManager.loadKDString("资产编码：%s 存在重复值。",
                        "DepreAdjustBillSaveValidator_4", "fi-fa-opplugin", new Object[0]), number));
            }
        }
        return errorInfo;
    }

    /**
     * 卡片检查
     *
     * @param bill 单据
     */
    private List<String> checkCardInfo(DynamicObject bill) {
        // Reads org, depreuse and period without null checks; validate calls this only after
        // confirming depreuse and at least one card.
        DynamicObject org = bill.getDynamicObject("org");
        long orgId = org.getLong("id");
        DynamicObject depreUse = bill.getDynamicObject("depreuse");
        long depreUseId = depreUse.getLong("id");
        DynamicObject period = bill.getDynamicObject("period");
        long periodId = period.getLong("id");
        DynamicObjectCollection entity = bill.getDynamicObjectCollection("entryentity");
        // Ids come from each row's realcard, after validate has dropped empty rows.
        Set<Long> realCardIds = entity.stream().map(v -> v.getLong(Fa.id("realcard"))).collect(Collectors.toSet());
        List<String> errorInfo = new ArrayList<>(entity.size());


        Date endDate = period.getDate("enddate");
        //设置 23:59:59
        endDate = DateUtil.getDateFormat(endDate, true);
        // Future business is checked by master id against the end of the bill's period, for
        // financial changes of this depreciation use. At most one message is added, holding the
        // checker's whole text.
        Set<Object> masterIds = entity.stream().map(v -> v.get("realcard.masterid")).collect(Collectors.toSet());
        Optional<String> check = new FutureBizChecker(null, orgId, masterIds, endDate, BusyTypeDetailEnum.FIN_CHG, depreUseId).check();
        check.ifPresent(s -> errorInfo.add(String.format(ResManager.loadKDString("实物卡片存在后续业务，请删除以下后续业务再做折旧调整。%s",
                "DepreAdjustBillSaveValidator_5", "fi-fa-opplugin", new Object[0]), s)));



        //查询所有当前期间的卡片
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", depreUseId), new QFilter("bizperiod", "=", periodId),
                new QFilter("realcardmasterid", "in", realCardIds),
                new QFilter("originaldata", "=", false)
        };
        // Besides the card id, selects the fields read in the row loop: business status,
        // need-depreciation flag, method type and month depreciation.
        String selectFields = Fa.comma(
                Fa.dot("realcard", "id"), Fa.dot("realcard", "bizstatus"),
                "isneeddepre", Fa.dot("depremethod", "type"), "monthdepre", "realcardmasterid");
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", selectFields, filters);
        //用realcardmasterid 找到对应的fincard
        Map<Long, DynamicObject> cardMap = finCards.stream().collect(Collectors.toMap(v -> v.getLong("realcardmasterid"), v -> v));

        //把所有当前期间不存在的 realCardId保存起来
        Set<Long> rMasterCardIds4NoCurFin = new HashSet<>(100);
        for (DynamicObject row : entity) {
            long realCardId = row.getLong(Fa.id("realcard"));
            DynamicObject finCard = cardMap.get(realCardId);
            if (finCard == null) {
                rMasterCardIds4NoCurFin.add(realCardId);
            }
        }

        //非当前期间的要找出最后的期间的
        QFilter[] filters4NoCurFin = new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", depreUseId),
                new QFilter("endperiod", "=", 99999999999L),
                new QFilter("realcardmasterid", "in", realCardIds)
        };
        // Not limited to cards lacking a current row, and not filtered by period or originaldata,
        // so it can return a row for every card.
        DynamicObjectCollection finCards4Existed99 = QueryServiceHelper.query("fa_card_fin", selectFields, filters4NoCurFin);
        Map<Long, DynamicObject> cardMap4Existed99 = finCards4Existed99.stream().collect(Collectors.toMap(v -> v.getLong("realcardmasterid"), v -> v));


        // For each row: a current-period row is used first, then the fallback row. If neither
        // exists, the row gets one message and its other checks are skipped.
        for (DynamicObject row : entity) {
            int seq = row.getInt("seq");
            long realCardId = row.getLong(Fa.id("realcard"));
            DynamicObject finCard = cardMap.get(realCardId);
            // Stays true only when the values come from the bill's own period; it gates the
            // recalculation check and the month amount below.
            boolean vd4CurFin = true;
            if (finCard == null) {
                //没有找到，再找期末
                if (!cardMap4Existed99.containsKey(realCardId)) {
                    errorInfo.add(String.format(ResManager.loadKDString("分录第%s行：根据账簿、期间未找到对应的财务卡片。",
                            "DepreAdjustBillSaveValidator_6", "fi-fa-opplugin", new Object[0]), seq));
                    continue;
                } else {
                    //找到了最后期间
                    finCard = cardMap4Existed99.get(realCardId);
                    //如果非本期间的 就提交时校验
                    vd4CurFin = false;
                }
            }
            String bizStatus = finCard.getString(Fa.dot("realcard", "bizstatus"));
            // Only cards whose status is READY or DEPREADJUST pass; any other value, including
            // null, is reported.
            if (!"READY".equals(bizStatus) &&
                    !"DEPREADJUST".equals(bizStatus)) {
                errorInfo.add(String.format(ResManager.loadKDString("分录第%s行：卡片存在未完成业务，请完成对应业务后再做折旧调整。",
                        "DepreAdjustBillSaveValidator_7", "fi-fa-opplugin", new Object[0]), seq));
            }

            // Checked only for current-period rows, since a fallback row's flag does not describe
            // the bill's period.
            boolean isNeedDepre = finCard.getBoolean("isneeddepre");
            //如果是本期间的需要重提折旧的不让过，因为要用本期间的值
            if (vd4CurFin && isNeedDepre) {
                errorInfo.add(String.format(ResManager.loadKDString("分录第%s行：卡片需要重提折旧，请先计提折旧再做折旧调整。",
                        "DepreAdjustBillSaveValidator_8", "fi-fa-opplugin", new Object[0]), seq));
            }

            String depreMethodType = finCard.getString(Fa.dot("depremethod", "type"));
            // Cards whose method type is "5" are rejected with the workload-method message.
            if ("5".equals(depreMethodType)) {
                errorInfo.add(String.format(ResManager.loadKDString("分录第%s行：工作量法折旧的卡片不允许做折旧调整，请直接调整当期工作量。",
                        "DepreAdjustBillSaveValidator_9", "fi-fa-opplugin", new Object[0]), seq));
            }

            // For a fallback row the expected month amount is zero, so the row's before amount
            // must also be zero; entering 12 there produces the mismatch message.
            BigDecimal monthDepre = BigDecimal.ZERO;
            //这里判断一下 ，如果是当前期间的取卡片上的当前期间值，如果不是，就取0
            if (vd4CurFin) {
                monthDepre = finCard.getBigDecimal("monthdepre");
            }
            BigDecimal befDepreAmount = row.getBigDecimal("bfrdepreamount");
            // 当期计提折旧额 不等于 调整前计提折旧额
            if (monthDepre.compareTo(befDepreAmount) != 0) {
                errorInfo.add(String.format(ResManager.loadKDString("分录第%s行：卡片当期折旧额与调整前折旧额不相等，请重新选择卡片。",
                        "DepreAdjustBillSaveValidator_10", "fi-fa-opplugin", new Object[0]), seq));
            }

        }

        // Empty when every row passed; validate adds each entry as a separate error.
        return errorInfo;
    }

}
