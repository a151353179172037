/*
 * Helpers shared by the fixed-asset bill operations: new objects with fresh ids, the master id of
 * the real cards on bill rows, the asset book period check of a bill date, the later-business
 * check before a change bill is unaudited, whether a real card has initial financial cards, whether
 * the cards on a bill are free for it, and the audit step that carries a bill's values to the cards.
 */
package kd.fi.fa.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;

/**
 * Holds no state: every helper is static and goes to the database through the platform service
 * helpers, so each call reads or saves live data.
 */
public class FaOpUtils {

    /**
     * 新建单据（count 个id中取第一个作为主键）
     */
    public static DynamicObject getDyn(ORM orm, String entityName, int count) {
        // The new object gets its entity's fields from the ORM, but its id is set separately on
        // the next line.
        DynamicObject obj = orm.newDynamicObject(entityName);
        // Reserves count ids and keeps only the first, so count must be at least 1, or index 0
        // does not exist.
        obj.set("id", orm.genLongIds(entityName, count)[0]);
        return obj;
    }

    /**
     * 新建分录行（count 个id中取第一个作为主键）
     */
    public static DynamicObject getDyn(ORM orm, DynamicObjectType type, int count) {
        // Entry rows are made from their own row type, and their ids are drawn under that type's
        // name.
        DynamicObject obj = type.createInstance();
        obj.set("id", orm.genLongIds(type.getName(), count)[0]);
        return obj;
    }

    /**
     * 分录中的实物卡片主数据id（realcardmasterid）取自实物卡片的masterid
     */
    public static void updateMasterIdByRealCard4Entries(DynamicObject[] bills, String entryKey, String realCardKey) {
        for (DynamicObject bill : bills) {
            // Rows with no real card keep whatever realcardmasterid they had; the card object must
            // have masterid loaded, or the row gets its default value.
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                DynamicObject realCard = row.getDynamicObject(realCardKey);
                if (realCard != null) {
                    row.set("realcardmasterid", realCard.getLong("masterid"));
                }
            }
        }
    }

    /**
     * 校验单据日期是否在组织各账簿的当前期间内
     *
     * @return 当前期间不含该日期的账簿名称，以逗号分隔；都在时为空串
     */
    public static String checkAssetBookDate(DynamicObject bill, String orgKey, String dateKey) {
        // A null bill date fails every book, so the result then names all books of the org.
        Date date = bill.getDate(dateKey);
        List<String> bookNames = new ArrayList<>(2);
        // The org id is read from orgKey plus "_id", so orgKey is the name of the org field, not
        // of its id.
        for (DynamicObject book : QueryServiceHelper.query("fa_assetbook", "name,curperiod.begindate,curperiod.enddate",
                new QFilter("org", "=", bill.getLong(orgKey + "_id")).toArray())) {
            Date beginDate = book.getDate("curperiod.begindate");
            Date endDate = book.getDate("curperiod.enddate");
            // Both ends are inclusive: for a period from 1 to 31 March, a bill dated 1 or 31 March
            // passes, while 1 April puts the book's name in the result. A book whose current
            // period has no begin or end date is always listed.
            if (date == null || beginDate == null || endDate == null || date.before(beginDate) || date.after(endDate)) {
                bookNames.add(book.getString("name"));
            }
        }
        // Gives an empty string when every book passes or when the org has no book.
        return String.join(",", bookNames);
    }

    /**
     * 变更单反审核前校验卡片（所有版本）在变更日期后是否有后续业务，有则抛出业务异常
     */
    public static void checkFutureBizWhenUnaudit4Change(DynamicObject bill, String entityKey, String entryKey, BusyTypeDetailEnum changeTypeDetail) {
        Set<Long> masterIds = new HashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            // Only the after-change real card of each row counts; the set drops a card that
            // appears on several rows.
            DynamicObject realCard = row.getDynamicObject("aftrealcard");
            if (realCard != null) {
                masterIds.add(realCard.getLong("masterid"));
            }
        }
        // Returning early keeps an empty set out of the "in" filter below.
        if (masterIds.isEmpty()) {
            return;
        }
        Set<Object> realCardIds = new HashSet<>();
        // Expands each master id to all versions of the card, so later business on any version
        // blocks the unaudit.
        for (DynamicObject realCard : QueryServiceHelper.query("fa_card_real", "id", new QFilter("masterid", "in", masterIds).toArray())) {
            realCardIds.add(realCard.getLong("id"));
        }
        // The check starts from the bill's change date and uses the bill's own org.
        FutureBizChecker checker = new FutureBizChecker(null, bill.getLong("org_id"), realCardIds, bill.getDate("changedate"), changeTypeDetail);
        Optional<String> result = checker.check();
        if (result.isPresent()) {
            // Throwing stops the unaudit and names the business the checker reports.
            throw new KDBizException(String.format(ResManager.loadKDString("选择的卡片存在后续业务“%s”，无法反审核。", "FaOpUtils_0", "fi-fa-business"), result.get()));
        }
    }

    /**
     * 实物卡片是否已有下游初始化财务卡片
     */
    public static boolean checkFinCard(DynamicObject realCard) {
        // Only financial cards whose bizperiod is 0 are counted; cards created in a business
        // period do not make this true.
        return QueryServiceHelper.exists("fa_card_fin",
                new QFilter[]{new QFilter("realcard", "=", realCard.getPkValue()), new QFilter("bizperiod", "=", 0L)});
    }

    /**
     * 校验分录中的卡片是否可操作，不可操作时抛出业务异常：卡片不能在同类的其它未审核单据上，
     * 且按主数据id找到的实物卡片须为就绪状态，或正被本单（已保存的本单分录中有该卡片）占用
     *
     * @param entryKey    分录标识
     * @param masterIdKey 分录行上实物卡片主数据id的路径，如 realcard.masterid
     * @param bizName     做业务的单据（分录）标识，写入提示
     */
    public static void checkDoOperable(DynamicObject bill, String entryKey, String masterIdKey, String bizName) {
        Set<Object> masterIds = new HashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            // Reads a path such as realcard.masterid from each row; rows without a card are
            // skipped, and the set queries a card found on several rows only once.
            Object masterId = row.get(masterIdKey);
            if (masterId != null) {
                masterIds.add(masterId);
            }
        }
        if (masterIds.isEmpty()) {
            return;
        }
        // Uses the bill's own entity, so only bills of the same type are searched.
        String entityName = bill.getDataEntityType().getName();
        // For example, entry key realentry with realcard.masterid gives the path
        // realentry.realcard.masterid.
        String masterIdPath = entryKey + "." + masterIdKey;
        // 同类的其它未审核单据
        Set<String> billNos = new LinkedHashSet<>();
        // Leaves out this bill by id and every audited bill, status C, so only other unaudited
        // bills of this type block the cards.
        for (DynamicObject row : QueryServiceHelper.query(entityName, "billno", new QFilter[]{new QFilter(masterIdPath, "in", masterIds),
                new QFilter("id", "!=", bill.getPkValue()), new QFilter("billstatus", "!=", "C")})) {
            billNos.add(row.getString("billno"));
        }
        if (!billNos.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("卡片已在未审核的单据“%1$s”上，不可操作（%2$s）。", "FaOpUtils_2", "fi-fa-business"),
                    String.join(",", billNos), bizName));
        }
        // 已保存的本单占用的卡片
        Set<Object> ownMasterIds = new HashSet<>();
        // Reads the saved copy of this bill, so a card that is only on rows not yet saved does not
        // count as held by it.
        for (DynamicObject row : QueryServiceHelper.query(entityName, masterIdPath + " masterid",
                new QFilter("id", "=", bill.getPkValue()).toArray())) {
            ownMasterIds.add(row.get("masterid"));
        }
        List<String> numbers = new ArrayList<>();
        // Looks for versions of the cards that are not READY; one the saved bill already holds is
        // allowed, since this bill itself set that status.
        for (DynamicObject realCard : QueryServiceHelper.query("fa_card_real", "number,masterid",
                new QFilter[]{new QFilter("masterid", "in", masterIds), new QFilter("bizstatus", "!=", BizStatusEnum.READY.name())})) {
            if (!ownMasterIds.contains(realCard.get("masterid"))) {
                numbers.add(realCard.getString("number"));
            }
        }
        // This check runs after the one against other bills, so a card on another unaudited bill
        // is reported as such first.
        if (!numbers.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("卡片“%1$s”正在其他业务中，不可操作（%2$s）。", "FaOpUtils_1", "fi-fa-business"),
                    String.join(",", numbers), bizName));
        }
    }

    /**
     * 单据审核的通用处理：变更单把变更后的值写到卡片上，清理单从卡片上减去清理的数量和金额；
     * 之后释放单据占用的实物卡片（变更中改回就绪，部分清理改回就绪，全部清理改为已清理）
     */
    public static void doOp(BeginOperationTransactionArgs e, String entityName) {
        DynamicObject[] bills = e.getDataEntities();
        // Any other entity name does nothing. The values are written to the cards before the card
        // statuses are reset.
        if ("fa_change_dept".equals(entityName)) {
            doChange(bills);
            FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e, "realentry", "realcard", BizStatusEnum.READY, Arrays.asList(BizStatusEnum.CHG));
        } else if ("fa_clearbill".equals(entityName)) {
            doClear(bills);
            // Partial clears release the card back to READY, while the next call moves fully
            // cleared cards to DELETE.
            FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e, "detail_entry", "realcard", BizStatusEnum.READY, Arrays.asList(BizStatusEnum.CLEAR_PART));
            FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e, "detail_entry", "realcard", BizStatusEnum.DELETE, Arrays.asList(BizStatusEnum.CLEAR_ALL));
        }
    }

    /**
     * 变更单：字段分录 field（卡片实体.属性）的变更后值 aftervalue 写到实物卡片 realcard1 或财务卡片 fincard1
     */
    private static void doChange(DynamicObject[] bills) {
        Map<Object, DynamicObject> realCards = new HashMap<>();
        Map<Object, DynamicObject> finCards = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("fieldentry")) {
                // The field holds entity and property, such as fa_card_real.x; a value with no dot
                // has no split[1] and fails.
                String[] split = row.getString("field").split("\\.");
                // Any entity other than fa_card_real is treated as a financial card, and the row's
                // fincard1 is used.
                boolean real = "fa_card_real".equals(split[0]);
                DynamicObject rowCard = row.getDynamicObject(real ? "realcard1" : "fincard1");
                if (rowCard == null) {
                    continue;
                }
                Map<Object, DynamicObject> cards = real ? realCards : finCards;
                // Each card is loaded once per pk, so several rows on one card change the same
                // object, and a later row on the same property wins.
                DynamicObject card = cards.computeIfAbsent(rowCard.getPkValue(), id -> BusinessDataServiceHelper.loadSingle(id, split[0]));
                // The after value is stored as text and converted to the property's type before it
                // is set.
                card.set(split[1], FaChangeBillUtil.parseValue(card.getDynamicObjectType(), split[1], row.getString("aftervalue")));
            }
        }
        // Each changed card is saved once, whatever the number of rows that touched it.
        if (!realCards.isEmpty()) {
            SaveServiceHelper.save(realCards.values().toArray(new DynamicObject[0]));
        }
        if (!finCards.isEmpty()) {
            SaveServiceHelper.save(finCards.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 清理单：财务卡片减去清理原值、累计折旧、减值准备、预计净残值和净额；部分清理（清理数量小于资产数量）的实物卡片减去清理数量
     */
    private static void doClear(DynamicObject[] bills) {
        Map<Object, DynamicObject> realCards = new HashMap<>();
        Map<Object, DynamicObject> finCards = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("detail_entry")) {
                DynamicObject rowFinCard = row.getDynamicObject("fincard");
                if (rowFinCard != null) {
                    // Rows on the same financial card subtract from one loaded copy, so their
                    // amounts add up before the single save.
                    DynamicObject finCard = finCards.computeIfAbsent(rowFinCard.getPkValue(), id -> BusinessDataServiceHelper.loadSingle(id, "fa_card_fin"));
                    subtract(finCard, "originalval", row.getBigDecimal("assetvalue"));
                    subtract(finCard, "accumdepre", row.getBigDecimal("addupdepre"));
                    subtract(finCard, "decval", row.getBigDecimal("decval"));
                    subtract(finCard, "preresidualval", row.getBigDecimal("preresidualval"));
                    subtract(finCard, "netamount", row.getBigDecimal("netamount"));
                }
                DynamicObject rowRealCard = row.getDynamicObject("realcard");
                BigDecimal clearQty = row.getBigDecimal("clearqty");
                BigDecimal assetQty = row.getBigDecimal("assetqty");
                // 同一实物卡片的各折旧用途行数量相同，只减一次
                if (rowRealCard != null && clearQty != null && assetQty != null && clearQty.compareTo(assetQty) < 0
                        && !realCards.containsKey(rowRealCard.getPkValue())) {
                    DynamicObject realCard = BusinessDataServiceHelper.loadSingle(rowRealCard.getPkValue(), "fa_card_real");
                    subtract(realCard, "assetamount", clearQty);
                    // Storing the card here is what makes later rows for the same real card skip
                    // it.
                    realCards.put(realCard.getPkValue(), realCard);
                }
            }
        }
        if (!finCards.isEmpty()) {
            SaveServiceHelper.save(finCards.values().toArray(new DynamicObject[0]));
        }
        if (!realCards.isEmpty()) {
            SaveServiceHelper.save(realCards.values().toArray(new DynamicObject[0]));
        }
    }

    private static void subtract(DynamicObject card, String key, BigDecimal value) {
        // A null amount changes nothing; a null field counts as zero, so subtracting 5 from it
        // stores -5.
        if (value != null) {
            BigDecimal old = card.getBigDecimal(key);
            card.set(key, (old == null ? BigDecimal.ZERO : old).subtract(value));
        }
    }
}
