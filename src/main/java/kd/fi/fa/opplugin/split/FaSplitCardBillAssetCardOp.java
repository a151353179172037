/*
 * Turns an asset split bill into new asset cards and runs submit on fa_asset_card, followed by
 * audit when the operation is audit. splitConvertCardProcess is the only entry point. It records
 * whether the split card is an initial card and reserves real and financial card ids on the
 * after-split rows. It then converts the bill through the helper, links each card back to the bill
 * when committing, and runs the operations. A non-committing run always rolls back what it wrote,
 * and code recycling and bill tracker rows are undone separately because they sit outside the
 * transaction.
 */
package kd.fi.fa.opplugin.split;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.assetsplit.FaSplitBillAndCardHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.realcard.FaRealCardCodeOpUtils;

/**
 * 拆分单生成入库的资产和实物卡片
 */
public class FaSplitCardBillAssetCardOp {
    /**
     * The operation run on the split bill; only "audit" adds the audit step after submit, and the
     * key is quoted in the thrown error text.
     */
    private String operationKey;
    /**
     * True when the new cards are really stored; false skips the link to the split bill and makes
     * assetCardProcess roll back everything it wrote.
     */
    private boolean isCommit;
    FaSplitBillAndCardHelper convertHelper;
    /**
     * Set at the start of every splitConvertCardProcess call and read later by assetAndRealCardOp,
     * so the instance carries state from one call into the next step.
     */
    private boolean splitFromInitCard;

    private static final String PREFIX_TABLE = "t_";

    private static final String AUDIT = "audit";

    private static final Log log = LogFactory.getLog(FaSplitCardBillAssetCardOp.class);

    public FaSplitCardBillAssetCardOp(String operationKey, boolean isCommit, FaSplitBillAndCardHelper convertHelper) {
        this.operationKey = operationKey;
        this.isCommit = isCommit;
        this.convertHelper = convertHelper;
    }

    private FaSplitCardBillAssetCardOp() { }

    /**
     * Returns null when the cards went through without errors, otherwise the collected error text.
     * The init-card flag must be known before the operations run, and ids must be on the bill rows
     * before conversion so the converted cards carry them.
     */
    public String splitConvertCardProcess(DynamicObject splitBill) {
        splitFromInitCard = isSplitFromInitCard(splitBill);
        genCardIds(splitBill);
        Map<Integer, DynamicObject> assetCardMap = convertHelper.splitBillConvert2AssetCardMap(splitBill);
        if (isCommit) {
            // 拆分单与新资产的关联
            Long splitBillTableId = EntityMetadataCache
                    .loadTableDefine("fa_assetsplitbill", "fa_assetsplitbill").getTableId();
            DynamicObjectType splitBillHeadType = ((EntryProp)EntityMetadataCache.getDataEntityType("fa_assetsplitbill")
                    .getProperty("billhead_lk")).getDynamicCollectionItemPropertyType();
            for (DynamicObject card : assetCardMap.values()) {
                addSplitBill2CardLink(card, splitBill, splitBillTableId, splitBillHeadType);
            }
        }
        String msg = assetCardProcess(assetCardMap, splitBill);
        // A non-null message means the operations reported errors; an exception instead leaves
        // assetCardProcess as KDBizException and never reaches this call.
        if (msg != null) {
            // 处理失败时回退事务外的数据
            rollBackOtherTxData(assetCardMap, splitBill);
        }
        return msg;
    }

    /**
     * 事务外的数据无法回退需要单独做回退处理
     * @param assetCardMap  新资产
     * @param splitBill     拆分单
     */
    private void rollBackOtherTxData(Map<Integer, DynamicObject> assetCardMap, DynamicObject splitBill) {
        // Real cards are loaded by the primary keys of the generated asset cards.
        Set<Object> pks = assetCardMap.values().stream()
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());
        DynamicObject[] realDynamics = BusinessDataServiceHelper.load(pks.toArray(),
                EntityMetadataCache.getDataEntityType("fa_card_real"));
        if (realDynamics != null && realDynamics.length > 0) {
            // The asset unit of the first loaded card is used when recycling codes for the whole
            // batch.
            DynamicObject realCard = realDynamics[0];
            long assetUnitId = realCard.getLong(Fa.id("assetunit"));
            // 回收编码&删除协作信息
            FaRealCardCodeOpUtils.batchRecycleCodeAndDelShare(assetUnitId, realDynamics);
        }

        // A new transaction keeps this deletion from being undone when the surrounding transaction
        // is marked for rollback.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 删除单据流
            DeleteServiceHelper.delete("botp_billtracker", new QFilter[]{new QFilter("sbillid", "=", splitBill.getLong("id"))});
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * 设置拆分来源单
     * @param card              新资产
     * @param bill              拆分单
     * @param splitBillTableId  表id(链接类型)
     * @param splitBillHeadType billhead_lk分录类型
     */
    private void addSplitBill2CardLink(DynamicObject card, DynamicObject bill, Long splitBillTableId,
                                      DynamicObjectType splitBillHeadType) {
        // 拆分单与新资产的关联
        DynamicObjectCollection billHeads = card.getDynamicObjectCollection("billhead_lk");
        // Link rows already present on the card are dropped, so each card ends with exactly one
        // source link, numbered seq 1.
        billHeads.clear();
        DynamicObject billHead = new DynamicObject(splitBillHeadType);
        billHead.set("billhead_lk_stableid", splitBillTableId);
        // The split bill's primary key fills both the source bill id and the source id.
        billHead.set("billhead_lk_sbillid", bill.getPkValue());
        billHead.set("billhead_lk_sid", bill.getPkValue());
        billHead.set("seq", 1);
        billHeads.add(billHead);
    }

    /**
     * 拆分后卡片生成ID
     * @param splitBill 拆分单
     */
    private void genCardIds(DynamicObject splitBill) {
        String bizType = splitBill.getString("biztype");
        int newCardQty;
        // Biz type "B" creates splitqty new cards; any other type keeps the source card as one
        // piece, so splitqty 3 gives 2 new real cards.
        if ("B".equals(bizType)) {
            newCardQty = splitBill.getInt("splitqty");
        } else {
            newCardQty = splitBill.getInt("splitqty") - 1;
        }

        DynamicObjectCollection befSplitEntry = splitBill.getDynamicObjectCollection("assetsplitentry");
        long [] genRealIds = DB.genLongIds(PREFIX_TABLE + "fa_card_real", newCardQty);
        // One financial id per new card per before-split row: 2 new cards over 3 before-split rows
        // reserve 6 financial ids.
        long [] genFinIds = DB.genLongIds(PREFIX_TABLE + "fa_card_fin", newCardQty * befSplitEntry.size());
        int j = 0;
        for (DynamicObject befSplit : befSplitEntry) {
            // i restarts for every before-split row, so the k-th new after-split row under each of
            // them gets the same real id genRealIds[k]. j runs across all rows and gives each one
            // its own financial id. No before-split row may hold more than newCardQty non-source
            // rows, or the arrays are overrun.
            int i = 0;
            DynamicObjectCollection aftSplitEntry = befSplit.getDynamicObjectCollection("subassetsplitentry");
            for(DynamicObject aftSplit : aftSplitEntry) {
                if (!aftSplit.getBoolean("issourcecard")) {
                    // 已有ID的不再重新生成
                    if (aftSplit.getLong(Fa.id("aft_realcard")) == 0) {
                        aftSplit.set(Fa.id("aft_realcard"), genRealIds[i]);
                    }
                    if (aftSplit.getLong(Fa.id("aft_fincard")) == 0) {
                        aftSplit.set(Fa.id("aft_fincard"), genFinIds[j]);
                    }
                    // Both counters advance even when an existing id is kept, so positions stay
                    // aligned and the reserved id is left unused.
                    i++;
                    j++;
                }
            }
        }
    }

    /**
     * 资产和实物卡片引入并提交&审核
     * @param assetCardMap 待生成的卡片
     * @param splitBill     拆分单
     */
    private String assetCardProcess(Map<Integer, DynamicObject> assetCardMap, DynamicObject splitBill) {
        String errMsg = null;
        // The handle is closed by try-with-resources after any rollback mark set below, so a
        // marked rollback takes effect on close.
        try (TXHandle txHandle = TX.required()) {
            try {
                errMsg = assetAndRealCardOp(assetCardMap);
            } catch (Exception e) {
                log.error("FaSplitCardBillAssetCardOp.assetAndRealCardOp exception:", e);
                // 拆分插入或者提交审核都是有异常需要回滚
                txHandle.markRollback();
                // The thrown message carries the operation key, the request trace id and the
                // original error text.
                String traceId = RequestContext.get().getTraceId();
                throw new KDBizException(String.format(ResManager.loadKDString("拆分单调用资产卡片操作异常，请联系开发人员查看，操作为[%1$s]，traceId为[%2$s], 报错异常信息为：%3$s",
                        "FaSplitCardBillAssetCardOp_0", "fi-fa-opplugin", new Object[]{}), operationKey, traceId, e.getMessage()));
            } finally {
                // Runs on success, on reported errors and on exceptions alike, so a non-committing
                // run always discards its data, including what lives outside the transaction.
                if (!isCommit) {
                    // 非入库时回滚本次生成的数据
                    txHandle.markRollback();
                    rollBackOtherTxData(assetCardMap, splitBill);
                }
            }
        }
        return errMsg;
    }

    /**
     * 资产卡片和实物卡片引入并提交&审核
     * @param assetCardMap 待生成的卡片
     * @return 返回异常信息
     */
    private String assetAndRealCardOp(Map<Integer, DynamicObject> assetCardMap) {
        // The operations take an array, so indexMap keeps array position to original map key; keys
        // 3 and 5 in iteration order give {0→3, 1→5}, so an error on entity 1 is reported as row
        // 5.
        DynamicObject[] dataEntities = new DynamicObject[assetCardMap.size()];
        int i = 0;
        Map<Integer, Integer> indexMap = new HashMap<>(dataEntities.length);
        for (Map.Entry<Integer, DynamicObject> entry : assetCardMap.entrySet()) {
            dataEntities[i] = entry.getValue();
            indexMap.put(i, entry.getKey());
            i++;
        }
        // Submit and audit share these options: the right, bill-number-validator-skip,
        // ignore-interaction and batch code rule flags are set to true, and WF is set to false.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("skipbillnovalidator", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("WF", String.valueOf(false));
        option.setVariableValue("batch_coderule_generate", String.valueOf(true));
        // Only added for splits of an initial card; otherwise the variable is absent rather than
        // false.
        if (splitFromInitCard) {
            option.setVariableValue("split_from_init_card", String.valueOf(true));
        }
        OperationResult submitOperationResult = OperationServiceHelper.executeOperate("submit", "fa_asset_card", dataEntities, option);
        log.info("fa_asset_card提交操作结束，本次操作入库标识：" + isCommit +", 操作结果：" + submitOperationResult.isSuccess());
        String submitMsg = processOperationResult4Index(indexMap, submitOperationResult);
        // Audit is never attempted once submit reports an error.
        if (submitMsg != null) {
            return submitMsg;
        }
        List<Object> ids;
        // Audit works on primary keys, read from the same entities that were just submitted.
        ids = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        if (AUDIT.equals(operationKey)) {
            OperationResult auditOperationResult = OperationServiceHelper.executeOperate("audit", "fa_asset_card", ids.toArray(), option);
            log.info("fa_asset_card审核操作结束，本次操作入库标识：" + isCommit +", 操作结果：" + auditOperationResult.isSuccess());
            return processOperationResult4Index(indexMap, auditOperationResult);
        }
        return null;
    }

    /**
     * False when the bill has no split real card or that card is not found; otherwise the card's
     * initialcard flag, loaded through the cache.
     */
    private boolean isSplitFromInitCard(DynamicObject splitBill) {
        DynamicObject splitRealCard = splitBill.getDynamicObject("split_realcard");
        if (splitRealCard == null) {
            return false;
        }
        DynamicObject befRealCard = BusinessDataServiceHelper.loadSingleFromCache("fa_card_real", "initialcard",
                new QFilter[]{new QFilter("id", "=", splitRealCard.getPkValue())});
        return befRealCard != null && befRealCard.getBoolean("initialcard");
    }

    /**
     * Returns null on success; otherwise one line per error, joined with CRLF and prefixed with
     * the failing card's map key through indexMap. Each info is cast to OperateErrorInfo to read
     * its entity index. With no infos, the result's own message is returned.
     */
    private static String processOperationResult4Index(Map<Integer, Integer> indexMap, OperationResult operationResult) {
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            StringBuilder sb = new StringBuilder();
            String headMsg = ResManager.loadKDString("拆分后卡片分录行号“%1$s”：%2$s", "FaSplitCardBillAssetCardOp_1", "fi-fa-opplugin", new Object[]{});
            for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                OperateErrorInfo errorInfo = (OperateErrorInfo) operateInfo;
                int dataEntityIndex = errorInfo.getDataEntityIndex();
                String message = errorInfo.getMessage();
                if (sb.length() != 0) {
                    sb.append("\r\n");
                }
                sb.append(String.format(headMsg, indexMap.get(dataEntityIndex), message));
            }
            if (StringUtils.isEmpty(sb.toString())) {
                return operationResult.getMessage();
            }
            return sb.toString();
        }
        return null;
    }
}
