/*
 * Keeps the rows of t_fa_asset_finentry, which link a real asset card (fid) to its financial cards
 * (ffincardid and foriginalfincardid), in step with financial card operations.
 * getFinCardsForOperate supplies the cards an operation works on: either cards deserialized from
 * an option variable, or the passed list once no stale cached copies are found in it. The other
 * three methods write the link table. One appends rows for given cards, one rebuilds every row of
 * the affected real cards after a save, and one deletes rows after a delete. Each write runs
 * inside a required transaction and is marked for rollback on any exception, so its delete and its
 * insert are never persisted apart.
 */
package kd.fi.fa.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * Stateless holder of static helpers; the logger is its only field and is used only when a save
 * finds no financial cards.
 */
public class FaAssetCardUtils {
    private static final Log logger = LogFactory.getLog(FaAssetCardUtils.class);

    /**
     * Returns the cards from the variable if one is present; otherwise returns assetCardFinList as
     * an array in list order after checking it against the database.
     */
    public static DynamicObject[] getFinCardsForOperate(OperateOption option, Object[] realCardIds, List<DynamicObject> assetCardFinList) {
        // 通过变量的方式传过来的assetCardFinInfo，要通过id来更新，就不用重新查询，也不用异常了。
        boolean containsFinInfo = option.containsVariable("assetCardFinInfo");
        if (containsFinInfo) {
            // 反序列化后台传入的财务卡片
            String depreUseFinCardStr = option.getVariableValue("assetCardFinInfo");
            // The variable holds a Base64-serialized map keyed by Long. Only its values are
            // returned, in the map's iteration order, and they are not checked against the
            // database.
            Map<Long, DynamicObject> depreUseFinCardMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(depreUseFinCardStr);
            return depreUseFinCardMap.values().toArray(new DynamicObject[0]);
        }

        // 防止从缓存拿出来更新财务卡片（删除、保存、确认变动、作废变动等操作），缓存中财务卡片已更新后
        // 其他操作从缓存中取得的财务卡片明细在Entity中找不到，导致更新丢失而出错
        List<Long> finCardIds = assetCardFinList.stream()
                .map(card -> card.getLong("id")).collect(Collectors.toList());
        // Only ids are selected, because the query is used just to learn which of the listed cards
        // already exist in fa_card_fin.
        DynamicObjectCollection dbFinCards = QueryServiceHelper.query("fa_card_fin",
                "id", new QFilter[]{new QFilter("id", "in", finCardIds)});
        Set<Long> dbFinCardIds = dbFinCards.stream()
                .map(row -> row.getLong("id")).collect(Collectors.toSet());

        for (DynamicObject finCard : assetCardFinList) {
            // 从缓存中取时，状态FromDatabase为false
            boolean fromDatabase = finCard.getDataEntityState().getFromDatabase();
            long finCardId = finCard.getLong("id");
            // A card that was not loaded from the database but whose id already exists there is
            // treated as a stale cached copy and stops the operation. A card whose id is absent
            // from the table, such as a new one, passes.
            if (!fromDatabase && dbFinCardIds.contains(finCardId)) {
                String number = finCard.getString("number");
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "财务数据来自缓存，不是最新数据，请清除缓存后再试。id[%1$s]，资产编码[%2$s]"
                        , "FaAssetCardUtils_0", "fi-fa-opplugin", new Object[0]), finCardId, number));
            }
        }
        return assetCardFinList.toArray(new DynamicObject[0]);
    }


    public static void insertAssetCardFinEntry(DynamicObject[] finCards) {
        // 查询所有相关的资产卡片上已经存在的财务卡片明细所使用的序号最大值
        Set<Long> realcardIdSet = new HashSet<>(finCards.length);
        for (DynamicObject finCard : finCards){
            long realCardId = finCard.getLong(Fa.id("realcard"));
            realcardIdSet.add(realCardId);
        }

        Map<Long, Integer> realEntrySeqMap = new HashMap<>(realcardIdSet.size(), 1.0F);
        // 查询实物资产卡片的资产财务卡片明细序号
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("fi.fa.insertAssetCardFinEntry", "fa_asset_card",
                "id realcard, finentry.seq seq", new QFilter[]{new QFilter("id", "in", realcardIdSet)}, "");
             // 获得每个实物资产卡片的资产财务卡片明细中使用过的最大序号
             DataSet realEntrySeqDataSet = dataSet.groupBy(new String[]{"realcard"}).max("seq").finish()) {
            for (Row row : realEntrySeqDataSet) {
                Long realcard = row.getLong("realcard");
                Integer seq = row.getInteger("seq");
                // A real card with no link rows yet has no maximum, so its first row gets seq 1.
                realEntrySeqMap.put(realcard, seq == null ? 0 : seq);
            }
        }

        // 给每个卡片下的财务卡片找到最新序号大1
        long[] entryIdArr = DBServiceHelper.genLongIds("t_fa_asset_finentry", finCards.length);
        int index = 0;
        List<Object[]> insertParams = new ArrayList<>(finCards.length);
        Set<Long> deleteOldEntryFinCards = new HashSet<>(finCards.length);
        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getLong(Fa.id("realcard"));
            long finCardId = finCard.getLong("id");

            // Falls back to 99 when the real card has no row in the grouped result.
            int seq = 99;
            if(realEntrySeqMap.containsKey(realCardId)){
               // Example: a real card whose highest existing seq is 3 gets seq 4 for its new row.
               seq = realEntrySeqMap.get(realCardId) + 1;
            }
            // The next card of the same real card in this call counts on from this seq.
            realEntrySeqMap.put(realCardId, seq);
            // Any existing row for the same financial card is deleted before the insert, so each
            // card ends up with exactly one row. In that row the card is also recorded as its own
            // original card.
            deleteOldEntryFinCards.add(finCardId);
            insertParams.add(new Object[]{realCardId, entryIdArr[index++], seq, finCardId, finCardId});
        }
        // With no cards there is nothing to insert, so the delete is skipped as well.
        if (insertParams.size() > 0) {
            String insertNewDataSql = "insert into t_fa_asset_finentry(fid, fentryid, fseq, ffincardid, foriginalfincardid) values (?, ?, ?, ?, ?);";
            SqlBuilder deleteHisDataSql = new SqlBuilder();
            deleteHisDataSql.append("delete from t_fa_asset_finentry where ");
            deleteHisDataSql.appendIn("ffincardid", deleteOldEntryFinCards.toArray());

            // Delete then insert in one transaction; on failure markRollback undoes both and the
            // exception is rethrown to the caller.
            try (TXHandle h = TX.required()) {
                try {
                    DBRoute dbRoute = DBRoute.of("fa");
                    DB.execute(dbRoute, deleteHisDataSql);
                    DB.executeBatch(dbRoute, insertNewDataSql, insertParams);
                } catch (Exception e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * @description  财务卡片保存后，重建实物资产卡片的财务卡片明细
     *
     * @param finCards  财务卡片
     */
    public static void updateAssetCardFinEntry4FinSave(DynamicObject[] finCards) {

        // 财务卡片关联的实物卡片
        Set<Long> realCardIds = Arrays.stream(finCards)
                .map(v -> v.getLong("realcardmasterid"))
                .collect(Collectors.toSet());

        // 更新实物卡片关联变更后的财务卡片清单
        QFilter[] filters = {new QFilter("realcardmasterid", "in", realCardIds),
                new QFilter("endperiod", "=", Long.valueOf(99999999999L))};
        // realcardmasterid and depreuse are selected alongside id because the loop below uses them
        // to build the seq groups and the original-card keys.
        String selectFields = Fa.comma(new String[]{"id", "realcardmasterid", "depreuse"});
        // Sorting by real card keeps each card's rows together for the seq numbering below, and
        // within a card the main book's row comes first and so gets seq 1.
        String orderBy = "realcard, assetbook.ismainbook desc";
        DynamicObjectCollection finCardList = QueryServiceHelper.query("fa_card_fin",
                Fa.comma(new String[]{selectFields, "period"}), filters, orderBy);

        // Every call expects at least one financial card for the given real cards, so an empty
        // result is logged and raised as a business exception.
        if (finCardList.isEmpty()) {
            logger.error("通过财务卡片的realcardmasterids：{}找不到财务卡片", realCardIds);
            throw new KDBizException(ResManager.loadKDString("系统异常，请联系系统管理员。"
                    , "FaRealCardSaveOp_0", "fi-fa-opplugin", new Object[0]));
        }

        // 获取一个变动之前的财务卡片清单，还原当前修改到原始财务卡片上。realcardid_depreuse -> 原来的原始卡片
        Map<String, Long> cardIdDepUseId2FinCardId = new HashMap<>(finCardList.size(), 1.0F);
        // Only the first row's period is checked; original cards are looked up only when it is 0.
        if (finCardList.get(0).getLong("period") == 0) {

            // 如果该值大于1，说明发生过变动，此时可取原始卡片，给新生成的卡片找到原始財務卡片id
            Set<Long> depUseIds = finCardList.stream()
                    .map(v -> v.getLong("depreuse"))
                    .collect(Collectors.toSet());

            // One distinct depreuse means there is nothing to remap, so the query is skipped and
            // every card is its own original.
            if (depUseIds.size() > 1) {
                // 原始财务信息清单
                DynamicObjectCollection originalFinCardColl = QueryServiceHelper.query("fa_card_fin", selectFields,
                        new QFilter[]{new QFilter("realcardmasterid", "in", realCardIds),
                                new QFilter("period", "=", "bizperiod", true),
                                new QFilter("period", "=", Long.valueOf(0L))});
                for (DynamicObject originalFinCard : originalFinCardColl) {
                    long originalFinCardId = originalFinCard.getLong("id");
                    long originalRealCardId = originalFinCard.getLong("realcardmasterid");
                    long originalDepUseId = originalFinCard.getLong("depreuse");
                    // The key joins real card and depreciation use, for example real card 1001
                    // with depreuse 5 gives "1001_5".
                    cardIdDepUseId2FinCardId.put(originalRealCardId + "_" + originalDepUseId, originalFinCardId);
                }
            }
        }

        // 按实物卡片从1开始为财务卡片明细重新编号
        long[] entryIdArr = DBServiceHelper.genLongIds("t_fa_asset_finentry", finCardList.size());
        List<Object[]> insertParams = new ArrayList<>(finCardList.size());

        long lastRealCardId = 0L;
        int seq = 1;
        for (int i = 0; i < finCardList.size(); i++) {
            DynamicObject finCard = finCardList.get(i);
            long realCardId = finCard.getLong("realcardmasterid");
            long finCardId = finCard.getLong("id");

            // Example: rows for real cards A, A, B get seq 1, 2, 1. This relies on the query order
            // keeping each card's rows adjacent.
            if (realCardId != lastRealCardId) {
                seq = 1;
            } else {
                seq = seq + 1;
            }

            // 找出原始财务卡片，找不到时原始卡片即为自身
            String mapKey = realCardId + "_" + finCard.getLong("depreuse");
            // When no original is mapped for this real card and depreuse, the card itself is
            // recorded as the original.
            long originalFinCardId = finCardId;
            if (cardIdDepUseId2FinCardId.containsKey(mapKey)) {
                originalFinCardId = cardIdDepUseId2FinCardId.get(mapKey);
            }

            insertParams.add(new Object[]{realCardId, entryIdArr[i], seq, finCardId, originalFinCardId});
            lastRealCardId = realCardId;
        }

        SqlBuilder deleteHisDataSql = new SqlBuilder();
        deleteHisDataSql.append("delete from t_fa_asset_finentry where ");
        // Deleting by fid removes every existing row of the affected real cards, so the batch
        // below fully replaces them rather than appending.
        deleteHisDataSql.appendIn(" fid ", realCardIds.toArray());

        String insertNewDataSql = "insert into t_fa_asset_finentry(fid, fentryid, fseq, ffincardid, foriginalfincardid) values (?, ?, ?, ?, ?);";
        // Same delete-then-insert transaction as in insertAssetCardFinEntry, rolled back on any
        // exception.
        try (TXHandle h = TX.required()) {
            try {
                DBRoute dbRoute = DBRoute.of("fa");
                DB.execute(dbRoute, deleteHisDataSql);
                DB.executeBatch(dbRoute, insertNewDataSql, insertParams);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * @description  更新当前财务卡片关联的实物资产卡片的关联关系
     *
     * @param finCards  被删除的财务卡片
     */
    public static void deleteAssetCardFinEntry4FinDelete(DynamicObject[] finCards) {
        // Null or empty input returns without querying or touching the database.
        if (finCards == null || finCards.length == 0) {
            return;
        }
        // 非期末的财务卡片，需要找到对应的最新财务卡片
        List<Long> bakRealCardIds = new ArrayList<>(finCards.length);
        for (DynamicObject finCard : finCards) {
            long endPeriodId = finCard.getLong(Fa.id("endperiod"));
            // Only cards whose endperiod differs from the value the queries below filter on need a
            // replacement card looked up.
            if (99999999999L != endPeriodId) {
                long realCardId = finCard.getLong(Fa.id("realcard"));
                bakRealCardIds.add(realCardId);
            }
        }

        QFilter[] finFilters = {new QFilter("realcard", "in", bakRealCardIds),
                new QFilter("endperiod", "=", Long.valueOf(99999999999L))};
        String selectFields = Fa.comma(new String[]{"id", "depreuse", "realcard"});
        DynamicObjectCollection newFinCards = QueryServiceHelper.query("fa_card_fin", selectFields, finFilters);

        // 删除当前财务明细，需要根据跟当前财务明细的折旧用途相同的期末财务卡片才是真正应该替换的财务卡片明细
        Map<String, Long> newFinCardMap = new HashMap<>(finCards.length);
        for (DynamicObject finCard : newFinCards) {
            long finCardId = finCard.getLong("id");
            long depreUseId = finCard.getLong("depreuse");
            long realCardId = finCard.getLong("realcard");
            // Maps realcard_depreuse to the id of the card matching that endperiod filter, so a
            // deleted card can be matched to the one sharing its depreciation use.
            newFinCardMap.put(realCardId + "_" + depreUseId, finCardId);
        }

        List<Object[]> deleteParams = new ArrayList<>(finCards.length);
        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getLong(Fa.id("realcard"));
            long finCardId = finCard.getLong("id");

            // 非期末卡片替换为同一折旧用途的期末财务卡片
            long endPeriodId = finCard.getLong(Fa.id("endperiod"));
            if (99999999999L != endPeriodId) {
                long depreUseId = finCard.getLong(Fa.id("depreuse"));
                // If no card matches, the row is deleted by the deleted card's own id.
                Long newFinCardId = newFinCardMap.get(realCardId + "_" + depreUseId);
                if (newFinCardId != null) {
                    finCardId = newFinCardId;
                }
            }
            // Each pair becomes one delete of the row for that real card and financial card;
            // nothing is inserted afterwards.
            deleteParams.add(new Object[]{realCardId, finCardId});
        }

        String deleteSql = "delete from t_fa_asset_finentry where fid = ? and ffincardid = ?;";
        try (TXHandle h = TX.required()) {
            try {
                // All pair deletes run as one batch in one transaction and are rolled back
                // together if any of them fails.
                DB.executeBatch(DBRoute.of("fa"), deleteSql, deleteParams);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }
}
