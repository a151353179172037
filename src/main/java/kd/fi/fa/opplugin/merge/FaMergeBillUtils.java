/*
 * Helpers of the merge bill (fa_mergebill) operations: the real cards a bill touches (the target
 * card on the head, the inbound cards and the outbound cards merged into them), the merge period
 * (the period of the merge date in the org's main book) and the snapshot of each entry's financial
 * card (compfieldsv), which the later steps compare with the card as it is then.
 */
package kd.fi.fa.opplugin.merge;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;

public class FaMergeBillUtils {

    /** 计算项：合并时取自财务卡片的金额字段 */
    private static final String[] COMP_FIELDS = {"originalval", "accumdepre", "decval", "preresidualval"};

    private FaMergeBillUtils() {
    }

    /**
     * 合并单涉及的实物卡片：表头合并目标卡片、转入分录卡片、转出分录卡片
     */
    public static Set<Long> getMergeBillRealCardIds(DynamicObject mergeBill) {
        // The linked set keeps the order: head card first, then each inbound card followed by its
        // outbound cards. Duplicates are dropped, so a card that appears on several rows is
        // counted once.
        Set<Long> ids = new LinkedHashSet<>();
        // addId skips null references, so a bill without a head target card adds nothing for the
        // head.
        addId(ids, mergeBill.getDynamicObject("realcard"));
        for (DynamicObject inEntry : mergeBill.getDynamicObjectCollection("inentryentity")) {
            addId(ids, inEntry.getDynamicObject("inrealcard"));
            for (DynamicObject outEntry : inEntry.getDynamicObjectCollection("outentryentity")) {
                addId(ids, outEntry.getDynamicObject("outrealcard"));
            }
        }
        return ids;
    }

    /**
     * 合并期间：合并日期在组织主账簿期间类型下所在的期间
     */
    public static void updateMergePeriod(DynamicObject[] bills) {
        // Caches the main book per org so bills of the same org share one lookup; computeIfAbsent
        // does not store a null, so an org without a main book is looked up again for each of its
        // bills.
        Map<Long, DynamicObject> orgId2MainBook = new HashMap<>(4);
        for (DynamicObject bill : bills) {
            long orgId = bill.getLong(Fa.id("org"));
            DynamicObject mainBook = orgId2MainBook.computeIfAbsent(orgId, k -> FaBizUtils.getAsstBookByOrg(k, "id,periodtype"));
            Date mergeDate = bill.getDate("mergedate");
            // A bill whose org has no main book or that has no merge date keeps its current
            // mergeperiod; the field is not cleared.
            if (mainBook == null || mergeDate == null) {
                continue;
            }
            // The period is found under the main book's period type; FaMergeBillDevalueValidator
            // reads the result and treats id 0 as unset.
            DynamicObject period = PeriodUtil.getPeriodFullObjByDate(mergeDate, mainBook.getLong("periodtype"));
            bill.set("mergeperiod", period);
        }
    }

    /**
     * 计算项字段：转入、转出分录记下所选财务卡片此刻的金额（JSON：字段->值）
     */
    public static void processMergeBillCompField(DynamicObject bill) {
        // Collects the inbound and outbound financial card ids so that one query covers the whole
        // bill.
        Set<Long> finCardIds = new LinkedHashSet<>();
        DynamicObjectCollection inEntries = bill.getDynamicObjectCollection("inentryentity");
        for (DynamicObject inEntry : inEntries) {
            addId(finCardIds, inEntry.getDynamicObject("infincard"));
            for (DynamicObject outEntry : inEntry.getDynamicObjectCollection("outentryentity")) {
                addId(finCardIds, outEntry.getDynamicObject("outfincard"));
            }
        }
        // If no financial card is chosen, no snapshot is written and existing snapshot values stay
        // as they were.
        if (finCardIds.isEmpty()) {
            return;
        }
        Map<Long, String> finCardId2Snapshot = new HashMap<>(finCardIds.size());
        for (DynamicObject finCard : QueryServiceHelper.query("fa_card_fin", "id," + String.join(",", COMP_FIELDS),
                new QFilter("id", "in", finCardIds).toArray())) {
            // The linked map keeps the COMP_FIELDS order in the JSON, so a card with originalval
            // 1000 and accumdepre 200 yields those keys first, in that order, followed by decval
            // and preresidualval.
            Map<String, Object> snapshot = new LinkedHashMap<>(COMP_FIELDS.length);
            for (String field : COMP_FIELDS) {
                snapshot.put(field, finCard.getBigDecimal(field));
            }
            finCardId2Snapshot.put(finCard.getLong("id"), JSON.toJSONString(snapshot));
        }
        for (DynamicObject inEntry : inEntries) {
            // An entry whose card was not returned by the query gets null, which replaces any
            // earlier snapshot on that entry.
            inEntry.set("incompfieldsv", finCardId2Snapshot.get(inEntry.getLong(Fa.id("infincard"))));
            for (DynamicObject outEntry : inEntry.getDynamicObjectCollection("outentryentity")) {
                outEntry.set("outcompfieldsv", finCardId2Snapshot.get(outEntry.getLong(Fa.id("outfincard"))));
            }
        }
    }

    /**
     * Refuses each merge bill whose cards stand on a bill of the entity that meets the condition,
     * naming those bills in the message; skipped for tax-depreciation business.
     */
    static void rejectCardsOnBills(AbstractValidator validator, String entity, String cardPath,
            Function<DynamicObject, QFilter> condition, String message) {
        ExtendedDataEntity[] dataEntities = validator.getDataEntities();
        // The tax-depreciation skip sits here, so every validator built on this helper skips in
        // the same way.
        if (FinSwitchUtils.isTaxDepre4Busy(dataEntities)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            // The condition is built per merge bill, so it can use that bill's own fields, such as
            // the merge date.
            Set<String> billNos = findBillNos(entity, cardPath, getMergeBillRealCardIds(mergeBill), condition.apply(mergeBill));
            if (!billNos.isEmpty()) {
                // The message must contain one %s, which receives the bill numbers joined by
                // commas without spaces.
                validator.addErrorMessage(dataEntity, String.format(message, String.join(",", billNos)));
            }
        }
    }

    /**
     * 卡片所在的其它单据中，满足条件的单据编号（如未审核、或业务日期在合并日期之后）
     *
     * @param cardPath 单据上实物卡片的路径，如 detail_entry.realcard
     */
    private static Set<String> findBillNos(String entity, String cardPath, Set<Long> realCardIds, QFilter condition) {
        Set<String> billNos = new LinkedHashSet<>();
        // An empty card set returns at once, so no query with an empty in-list is sent.
        if (realCardIds.isEmpty()) {
            return billNos;
        }
        // Both filters must hold. A bill matched by several entry rows gives its number once,
        // because the set drops duplicates.
        for (DynamicObject row : QueryServiceHelper.query(entity, "billno",
                new QFilter[]{new QFilter(cardPath, "in", realCardIds), condition})) {
            billNos.add(row.getString("billno"));
        }
        return billNos;
    }

    private static void addId(Set<Long> ids, DynamicObject obj) {
        if (obj != null) {
            ids.add(obj.getLong("id"));
        }
    }
}
