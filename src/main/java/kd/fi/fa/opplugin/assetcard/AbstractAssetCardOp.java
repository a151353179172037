/*
 * Keeps financial cards in step with the asset (real) cards being saved, submitted or deleted.
 * onPreparePropertys loads the fields the later steps read. onAddValidators runs
 * AssetCardToFinCardHandler over the cards before it adds the asset-card and fin-card validators.
 * beginOperationTransaction loads the linked fin cards and hands them, one group at a time, to the
 * subclass. Then, on save or submit, it rebuilds each card's finentry rows and writes the
 * source-to-target link rows; on delete, it removes those rows. onReturnOperation drops the cached
 * fin cards, and the protected helpers give subclasses the residual-value and profit-center logic.
 */
package kd.fi.fa.opplugin.assetcard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.dao.impl.AssetCardToFinCardHandler;
import kd.fi.fa.business.utils.FaOpUtil;
import kd.fi.fa.business.utils.FaProfitCenterUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.FaFinCardOperationPlugin;
import kd.fi.fa.utils.FaAssetCardUtils;

/**
 * 资产卡片基类
 * 财务卡片生成或更新
 * 校验
 */
public abstract class AbstractAssetCardOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(AbstractAssetCardOp.class);

    /**
     * The three operation codes are compared with the "type" entry of operateMeta in
     * beginOperationTransaction; any other type gets only the per-group subclass handling.
     */
    private static final String OPERATE_SAVE = "save";

    private static final String OPERATE_SUBMIT = "submit";

    private static final String OPERATE_DELETE = "delete";

    /**
     * Used by the delete path; createBotpRelation builds its own route to the same "fa" database.
     */
    private static final DBRoute DB_ROUTE_FA = DBRoute.of("fa");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys added here are loaded on the entities handed to the later events, so the finentry
        // fields read by updateFinEntry and collectFinCalcInfo are present.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("assetunit");
        fieldKeys.add("mergedcard");
        fieldKeys.add(Fa.dot("finentry", "fincard"));
        fieldKeys.add(Fa.dot("finentry", "seq"));
        fieldKeys.add(Fa.dot("finentry", "originalfincard"));
        fieldKeys.add("productline");
        /*用于后续判断财务卡片预计残值由接口或命令导入*/
        fieldKeys.add(Fa.dot("finentry", "fin_calpreresidualval"));
        fieldKeys.add(Fa.dot("finentry", "fincard", "assetcat"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        OperateOption option = this.getOption();
        // The flag is set on the option before the handler is built, so the handler gets an option
        // that carries it, as does the later call to FaAssetCardUtils.getFinCardsForOperate.
        option.setVariableValue("assetCardOperate", "1");
        AssetCardToFinCardHandler handler = new AssetCardToFinCardHandler(option);
        // The handler processes the entities while validators are still being registered, before
        // any validator runs.
        handler.handle(e.getDataEntities());
        AbstractAssetCardValidator assetCardValidator = new AbstractAssetCardValidator();
        e.addValidator(assetCardValidator);

        // The subclass supplies the function that picks the fin card validation rules as a map
        // from Integer keys to lists of strings.
        AbstractAssetFinCardValidator finCardValidator = new AbstractAssetFinCardValidator(getFinValidateFunc());
        e.addValidator(finCardValidator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] realCards = e.getDataEntities();
        // Fin cards are loaded inside the transaction, and handleFinCards runs before the
        // operation-type branch, so subclass handling also runs on delete.
        DynamicObject[] finCards = this.getFinCards(e);
        handleFinCards(realCards, finCards);
        String operationType = (String) this.operateMeta.get("type");
        // 新增或修改
        if (OPERATE_SAVE.equals(operationType) || OPERATE_SUBMIT.equals(operationType)) {
            // updateFinEntry throws when an asset card has no fin card, and it runs before
            // createBotpRelation, so no link rows are written in that case.
            updateFinEntry(realCards, finCards);
            createBotpRelation(finCards);
        } else if (OPERATE_DELETE.equals(operationType)) {
            this.deleteBotpRelation(finCards);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }


    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        /*使财务卡片缓存失效*/
        DataEntityCacheManager entityCache = new DataEntityCacheManager("t_fa_card_fin");
        // removeByDt clears the cached t_fa_card_fin entries, so the next read reloads the fin
        // cards this operation changed.
        entityCache.removeByDt();
    }

    /**
     * 获取财务校验匹配的FinCardValidator的方法
     */
    protected abstract Function<FinCardValidator, Map<Integer, List<String>>> getFinValidateFunc();

    /**
     * Called once for each group built by handleFinCards; it gets the full asset card array but
     * only that group's fin cards.
     */
    protected abstract void handleFinCardsByBook(DynamicObject[] assetCards, DynamicObject[] bookFinCards);


    private void handleFinCards(DynamicObject[] assetCards, DynamicObject[] finCards) {
        // The fin cards are grouped into lists keyed by a Long; each group becomes its own array
        // for handleFinCardsByBook.
        Map<Long, List<DynamicObject>> finCardsGroupByBook = FaFinCardOperationPlugin.classify(finCards);
        for (Map.Entry<Long, List<DynamicObject>> entry : finCardsGroupByBook.entrySet()) {
            List<DynamicObject> bookFinCard = entry.getValue();
            this.handleFinCardsByBook(assetCards, bookFinCard.toArray(new DynamicObject[]{}));
        }
    }


    private DynamicObject[] getFinCards(BeginOperationTransactionArgs e) {
        // 通过实物卡片id获取财务卡片id
        Object[] realCardIds = Arrays.stream(e.getDataEntities()).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> assetCardFinList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dy : dataEntities) {
            DynamicObjectCollection assetCardFins = dy.getDynamicObjectCollection("finentry");
            for (DynamicObject entry : assetCardFins) {
                DynamicObject finCard = entry.getDynamicObject("fincard");
                assetCardFinList.add(finCard);
            }
        }
        return FaAssetCardUtils.getFinCardsForOperate(this.getOption(), realCardIds, assetCardFinList);
    }


    private void updateFinEntry(DynamicObject[] assetCards, DynamicObject[] finCards) {
        // Indexes the fin cards by the id of their realcard, so each asset card can find its own
        // fin cards by its id.
        Map<Long, List<DynamicObject>> realFinCardMap = new HashMap<>(finCards.length);
        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getLong(Fa.id("realcard"));
            List<DynamicObject> finCardList = realFinCardMap.computeIfAbsent(realCardId, v -> new ArrayList<>());
            finCardList.add(finCard);
        }
        for (DynamicObject assetCard : assetCards) {
            long assetCardId = assetCard.getLong("id");
            List<DynamicObject> finCardList = realFinCardMap.get(assetCardId);
            if (finCardList == null || finCardList.isEmpty()) {
                // An asset card without any fin card aborts the whole operation with a business
                // exception.
                throw new KDBizException(String.format(ResManager.loadKDString("未找到实物卡片对应的财务卡片，实物卡片id“%s”。", "AbstractAssetCardOp_0", "fi-fa-opplugin"), assetCardId));
            }
            // A card loaded from the database keeps its rows and only records the current fincard
            // as originalfincard. A new card has its rows rebuilt from the fin cards found for it.
            boolean fromDatabase = assetCard.getDataEntityState().getFromDatabase();
            if (fromDatabase) {
                DynamicObjectCollection finEntry = assetCard.getDynamicObjectCollection("finentry");
                for (DynamicObject entry : finEntry) {
                    DynamicObject finCard = entry.getDynamicObject("fincard");
                    entry.set("originalfincard", finCard);
                    entry.set("originalfincard_id", finCard.getPkValue());
                }
            } else {
                DynamicObjectCollection finEntry = assetCard.getDynamicObjectCollection("finentry");
                // Row ids are read before clear() so the rebuilt rows can reuse them; on an empty
                // entry the list is empty and new rows keep their default id.
                List<Long> finEntryIds = getFinEntryIds(finEntry);
                finEntry.clear();
                int seq = 1;
                for (DynamicObject finCard : finCardList) {
                    DynamicObject row = finEntry.addNew();
                    if (!finEntryIds.isEmpty()) {
                        // Ids are reused by position: with fin cards [A, B] and old row ids [11,
                        // 12], A's row gets 11 and B's row gets 12.
                        row.set("id", finEntryIds.get(finCardList.indexOf(finCard)));
                    }
                    // seq restarts at 1 for each asset card and follows the order of finCardList.
                    row.set("seq", seq++);
                    row.set("fincard", finCard);
                    row.set("fincard_id", finCard.getPkValue());
                    row.set("originalfincard", finCard);
                    row.set("originalfincard_id", finCard.getPkValue());
                }
            }
        }
    }

    private void createBotpRelation(DynamicObject[] finCards) {
        DBRoute dbRouteFa = DBRoute.of("fa");
        // Fin cards that already have any t_fa_card_fin_lk row are skipped, so saving the same
        // cards again writes no duplicate relation rows.
        List<Long> finCardPks = Arrays.stream(finCards).map(v -> v.getLong("id")).collect(Collectors.toList());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select distinct fid from t_fa_card_fin_lk where ");
        sqlBuilder.appendIn(" fid ", finCardPks.toArray());
        Set<Long> existBotpCardSet = new HashSet<>(32);
        try (DataSet existBotpCard = DB.queryDataSet("fi/fa/assetCard/createBotp", dbRouteFa, sqlBuilder)) {
            for (Row row : existBotpCard) {
                Long finCardId = row.getLong("fid");
                existBotpCardSet.add(finCardId);
            }
        }
        logger.info("已经存在botp关系的卡片不再重复生成：{}", existBotpCardSet);
        List<Long> genBotpCardIds = finCardPks.stream().filter(v -> !existBotpCardSet.contains(v)).collect(Collectors.toList());
        // When every card already has a relation, nothing is checked or written.
        if (genBotpCardIds.isEmpty()) {
            return;
        }
        Map<Long, Long> cardIdMap = new HashMap<>(32);
        // The id checks cover all the given fin cards, not only those that still need relations.
        for (DynamicObject finCard : finCards) {
            long finCardId = finCard.getLong("id");
            if (finCardId == 0) {
                throw new KDBizException(ResManager.loadKDString("发现异常数据，财务卡片id为0。", "AbstractAssetCardOp_1", "fi-fa-opplugin"));
            }
            long realCardId = finCard.getLong(Fa.id("realcard"));
            if (realCardId == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("未找到财务卡片“%s”对应的实物卡片。", "AbstractAssetCardOp_2", "fi-fa-opplugin"), finCardId));
            }
            cardIdMap.put(finCardId, realCardId);
        }
        // The table ids come from entity metadata and mark the real card as the source table and
        // the fin card as the target table.
        Long realCardTableId = EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId();
        Long finCardTableId = EntityMetadataCache.loadTableDefine("fa_card_fin", "fa_card_fin").getTableId();
        // Three ids are reserved per card: the lk fpkid, the tc fid and the billtracker fid. With
        // two cards, six ids are fetched; the first card takes ids[0..2] and the second ids[3..5].
        long[] ids = DB.genGlobalLongIds(genBotpCardIds.size() * 3);
        int idIndex = 0;
        List<Object[]> paramsOfLk = new ArrayList<>(finCards.length);
        List<Object[]> paramsOfTc = new ArrayList<>(finCards.length);
        List<Object[]> paramsOfBillTracker = new ArrayList<>(finCards.length);
        Date createTime = new Date();
        for (Long finCardId : genBotpCardIds) {
            Long realCardId = cardIdMap.get(finCardId);
            // lk row: fid is the fin card, fseq is fixed at 1, and the source bill and source
            // entry are both the real card id.
            paramsOfLk.add(new Object[]{finCardId, ids[idIndex++], 1, realCardTableId, realCardId, realCardId});
            // tc row: the fin card id fills both target bill and target entry, and the real card
            // id fills source bill and source entry.
            paramsOfTc.add(new Object[]{ids[idIndex++], finCardId, finCardTableId, finCardId, realCardId, realCardTableId, realCardId});
            // Billtracker row on the basedata route: it links the real card bill to the fin card
            // bill and stamps one creation time for the whole batch.
            paramsOfBillTracker.add(new Object[]{ids[idIndex++], realCardTableId, realCardId, finCardTableId, finCardId, createTime});
        }
        String insertLk = "INSERT INTO t_fa_card_fin_lk (fid, fpkid, fseq, fstableid, fsbillid, fsid) VALUES(?, ?, ?, ?, ?, ?);";
        String insertTc = "INSERT INTO t_fa_card_fin_tc (fid, ftbillid, fttableid, ftid, fsbillid, fstableid, fsid) VALUES(?, ?, ?, ?, ?, ?, ?);";
        String insertBillTracker = "INSERT INTO t_botp_billtracker (fid, fstableid, fsbillid, fttableid, ftbillid, fcreatetime) VALUES(?, ?, ?, ?, ?, ?);";
        // The fa inserts join the current transaction through TX.required. The basedata insert
        // runs in its own TX.requiresNew transaction. An error there marks that transaction for
        // rollback and is rethrown into the outer catch, which marks the outer one as well.
        try (TXHandle h1 = TX.required()) {
            try {
                logger.info("开始插入资产卡片botp关系：财务库");
                DB.executeBatch(dbRouteFa, insertLk, paramsOfLk);
                DB.executeBatch(dbRouteFa, insertTc, paramsOfTc);
                logger.info("插入资产卡片botp关系完成：财务库");
                // 系统库的关系在独立事务中写入
                try (TXHandle h2 = TX.requiresNew()) {
                    try {
                        logger.info("开始插入资产卡片botp关系：系统库");
                        DB.executeBatch(DBRoute.basedata, insertBillTracker, paramsOfBillTracker);
                        logger.info("插入资产卡片botp关系完成：系统库");
                    } catch (Exception e) {
                        logger.error("资产卡片创建botp关系出错（系统库）", e);
                        h2.markRollback();
                        throw e;
                    }
                }
            } catch (Exception e) {
                logger.error("资产卡片创建botp关系出错（财务库）", e);
                h1.markRollback();
                throw e;
            }
        }
    }

    private void deleteBotpRelation(DynamicObject[] finCards) {
        // An empty array means there is nothing to delete, so no SQL is built or run.
        if (finCards.length == 0) {
            return;
        }
        Object[] finCardIds = Arrays.stream(finCards).map(v -> v.getLong("id")).toArray();
        // 物理删除t_fa_card_fin_lk
        SqlBuilder deleteLkSql = new SqlBuilder();
        deleteLkSql.append("delete from t_fa_card_fin_lk where ");
        // The lk rows are matched on fid, while the tc and billtracker rows are matched on
        // ftbillid. These are the columns in which createBotpRelation stores the fin card id.
        deleteLkSql.appendIn(" fid ", finCardIds);
        // 物理删除t_fa_card_fin_tc
        SqlBuilder deleteTcSql = new SqlBuilder();
        deleteTcSql.append("delete from t_fa_card_fin_tc where ");
        deleteTcSql.appendIn(" ftbillid ", finCardIds);
        // 物理删除t_botp_billtracker
        SqlBuilder deleteBillTrackerSql = new SqlBuilder();
        deleteBillTrackerSql.append("delete from t_botp_billtracker where ");
        deleteBillTrackerSql.appendIn(" ftbillid ", finCardIds);
        // Same transaction layout as createBotpRelation: the fa deletes run in the current
        // transaction and the basedata delete runs in a new one. A failure in either marks
        // rollback and rethrows.
        try (TXHandle h1 = TX.required()) {
            try {
                logger.info("开始删除资产卡片botp关系：财务库");
                DB.execute(DB_ROUTE_FA, deleteLkSql);
                DB.execute(DB_ROUTE_FA, deleteTcSql);
                logger.info("删除资产卡片botp关系完成：财务库");
                // 系统库的关系在独立事务中删除
                try (TXHandle h2 = TX.requiresNew()) {
                    try {
                        logger.info("开始删除资产卡片botp关系：系统库");
                        DB.execute(DBRoute.basedata, deleteBillTrackerSql);
                        logger.info("删除资产卡片botp关系完成：系统库");
                    } catch (Exception e) {
                        logger.error("资产卡片删除botp关系出错（系统库）", e);
                        h2.markRollback();
                        throw e;
                    }
                }
            } catch (Exception e) {
                logger.error("资产卡片删除botp关系出错（财务库）", e);
                h1.markRollback();
                throw e;
            }
        }
    }

    /**
     * Returns the row ids in entry order, and an empty list for a null or empty entry. The initial
     * capacity of 1 is only a starting size.
     */
    private List<Long> getFinEntryIds(DynamicObjectCollection finentry) {
        List<Long> ids = new ArrayList<>(1);
        if (finentry == null || finentry.isEmpty()) {
            return ids;
        }
        finentry.stream().forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /*获取预计残值率Map*/
    protected Map<Long, BigDecimal> getNetResidualValRate(DynamicObject[] finCards) {
        // The result is null unless the operation comes from the API or an import;
        // calcPreResidualVal treats a null or empty map as nothing to do.
        Map<Long, BigDecimal> netResidualValRateMap = null;
        Boolean apiOrImport = FaOpUtil.isApiOrImport(getOption());
        if (apiOrImport) {
            netResidualValRateMap = FinCardCalc.getNetResidualValRate(finCards);
        }
        return netResidualValRateMap;
    }

    /*收集实物卡片财务分录是否计算预计残值*/
    protected Map<Long, Boolean> collectFinCalcInfo(DynamicObject[] assetCards) {
        // Outside API or import operations an empty map is returned, and calcPreResidualVal
        // returns early anyway.
        Boolean apiOrImport = FaOpUtil.isApiOrImport(getOption());
        if (!apiOrImport) {
            return new HashMap<>(0);
        }
        Map<Long, Boolean> finEntryCalcMap = new HashMap<>(assetCards.length);
        for (DynamicObject assetCard : assetCards) {
            long realCardId = assetCard.getLong("id");
            DynamicObjectCollection finEntry = assetCard.getDynamicObjectCollection("finentry");
            // The map is keyed by real card id, so each row overwrites the last. For a card whose
            // rows are flagged true then false, the value stored is false.
            for (DynamicObject row : finEntry) {
                boolean calc = row.getBoolean("fin_calpreresidualval");
                finEntryCalcMap.put(realCardId, calc);
            }
        }
        return finEntryCalcMap;
    }

    /*预计残值计算*/
    protected void calcPreResidualVal(DynamicObject finCard, Map<Long, Boolean> finEntryCalcMap, Long realCardId, Map<Long, BigDecimal> netResidualValRateMap, Long assetCatId) {
        // Each guard returns without touching the card: the operation is not from the API or an
        // import, the rate map is null or empty, there is no rate for assetCatId, or the card's
        // flag is missing or false.
        Boolean apiOrImport = FaOpUtil.isApiOrImport(getOption());
        if (!apiOrImport) {
            return;
        }
        if (netResidualValRateMap == null || netResidualValRateMap.size() == 0) {
            return;
        }
        BigDecimal netResidualValRate = netResidualValRateMap.get(assetCatId);
        if (netResidualValRate == null) {
            return;
        }
        // A real card that is missing from the flag map counts as false, so its residual value is
        // left as it was.
        Boolean calc = finEntryCalcMap.get(realCardId) == null ? false : finEntryCalcMap.get(realCardId);
        // 不需要计算时直接返回
        if (!calc) {
            return;
        }
        BigDecimal originalVal = finCard.getBigDecimal("originalval");
        DynamicObject currency = finCard.getDynamicObject("basecurrency");
        // The computed value replaces preresidualval on the fin card in memory; persisting it is
        // left to the operation's save.
        BigDecimal preResidualVal = FinCardCalc.calcPreResidualVal(originalVal, netResidualValRate, currency);
        finCard.set("preresidualval", preResidualVal);
    }

    /*多利益中心应用，自动维护利益中心*/
    protected Map<Long, DynamicObject> getProfitCenters(Map<Long, Boolean> orgId2IsOpenResult, Map<Long, DynamicObject> realCardId2AssetCard, DynamicObject[] finCards) {
        // Only orgs whose flag is true take part; if there are none, an immutable empty map is
        // returned and no fin card is examined.
        List<Long> openProfitCenterOrgId = new ArrayList<>(orgId2IsOpenResult.size());
        for (Map.Entry<Long, Boolean> entry : orgId2IsOpenResult.entrySet()) {
            if (entry.getValue()) {
                openProfitCenterOrgId.add(entry.getKey());
            }
        }
        if (openProfitCenterOrgId.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> costCenter2ProfitCenterIdMap = new HashMap<>(FaUtils.getInitialCapacity43(realCardId2AssetCard.size()));
        // A fin card is used only if its org is open and its profitcenter is empty. Its asset
        // card's cost center then adds a cost-center-id to profitcenter entry.
        for (DynamicObject finCard : finCards) {
            long orgId = finCard.getLong(Fa.id("org"));
            if (!openProfitCenterOrgId.contains(orgId)) {
                continue;
            }
            DynamicObject profitCenter = finCard.getDynamicObject("profitcenter");
            if (profitCenter != null) {
                continue;
            }
            //利益中心为空，且开启了多利益中心的情况下，取卡片的成本中心，获取利益中心进行保存
            long realCardId = finCard.getLong(Fa.id("realcard"));
            DynamicObject assetCard = realCardId2AssetCard.get(realCardId);
            if (assetCard == null) {
                // A fin card whose real card is missing from realCardId2AssetCard stops the
                // operation.
                throw new KDBizException(ResManager.loadKDString("系统异常，请联系系统管理员。", "FaRealCardSaveOp_0", "fi-fa-opplugin"));
            }
            DynamicObject costCenter = assetCard.getDynamicObject("costcentrer");
            // The first fin card seen for a cost center sets its entry. The stored value may be
            // null when that cost center has no profitcenter.
            if (costCenter != null && !costCenter2ProfitCenterIdMap.containsKey(costCenter.getLong("id"))) {
                costCenter2ProfitCenterIdMap.put(costCenter.getLong("id"), costCenter.getDynamicObject("profitcenter"));
            }
        }
        return costCenter2ProfitCenterIdMap;
    }


    /**
     * Sets profitcenter on one fin card. It returns the org-to-profit-center mapping, which is
     * loaded at most once, so the caller should pass the returned map back on the next call;
     * passing null triggers the load.
     */
    protected Map<Long, DynamicObject> setFinCardProfitCenter(Set<Long> orgIds, Map<Long, DynamicObject> realCardId2AssetCard, Map<Long, Boolean> orgId2IsOpenResult, Map<Long, DynamicObject> costCenterId2ProfitCenter, Map<Long, DynamicObject> orgIdMappingProfitCenterMap, DynamicObject finCard, long realCardId) {
        long orgId = finCard.getLong(Fa.id("org"));
        // The flag map must hold an entry for the card's org, because the Boolean is unboxed here.
        // Closed orgs and cards that already have a profit center are left unchanged.
        if (!orgId2IsOpenResult.get(orgId)) {
            return orgIdMappingProfitCenterMap;
        }
        DynamicObject profitCenter = finCard.getDynamicObject("profitcenter");
        if (profitCenter != null) {
            return orgIdMappingProfitCenterMap;
        }
        // realCardId must be present in realCardId2AssetCard, since the asset card is read without
        // a null check.
        DynamicObject assetCard = realCardId2AssetCard.get(realCardId);
        DynamicObject costCenter = assetCard.getDynamicObject("costcentrer");
        if (costCenter != null) {
            profitCenter = costCenterId2ProfitCenter.get(costCenter.getLong("id"));
            /*判断当前利益中心是否为启用的利益中心*/
            if (profitCenter != null) {
                // Enabled profit centers are fetched for all orgIds each time a cost center yields
                // one. A profit center not enabled for this org is discarded, which leads to the
                // mapping fallback.
                Map<Long, List<Long>> orgIdEnableProfitCenterIdsMap = FaProfitCenterUtils.batchGetEnableProfitCenter4OrgIds(orgIds);
                List<Long> enableProfitCenterIds = orgIdEnableProfitCenterIdsMap.get(orgId);
                if (!enableProfitCenterIds.contains(profitCenter.getLong("id"))) {
                    profitCenter = null;
                }
            }
        }
        //通过成本中心获取不到利益中心时，取组织映射的利益中心
        if (profitCenter == null) {
            // The mapping for all orgIds is loaded only on the first fallback and is reused
            // through the returned map.
            if (orgIdMappingProfitCenterMap == null) {
                orgIdMappingProfitCenterMap = FaProfitCenterUtils.batchGetProfitCenterMapping4OrgIds(orgIds);
            }
            profitCenter = orgIdMappingProfitCenterMap.get(orgId);
        }
        if (profitCenter != null) {
            // Both the reference and its _id value are set, so the object and the stored id agree;
            // when neither source gives a profit center, the card stays unchanged.
            finCard.set("profitcenter", profitCenter);
            finCard.set(Fa.id("profitcenter"), profitCenter.getLong("id"));
        }
        return orgIdMappingProfitCenterMap;
    }
}
