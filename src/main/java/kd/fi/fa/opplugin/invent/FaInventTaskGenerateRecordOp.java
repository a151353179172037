/*
 * Generates inventory records for inventory tasks. For each selected task it builds a filter on
 * fa_card_real from the scope's account date, the asset unit, audited, non-deleted and non-backup
 * status, and the task's split rules. It skips cards that already have a record for this task and
 * creates records in batches, each batch saved in its own new transaction. Tasks that end up with
 * at least one record, new or old, get status C; the others are kept in a set that
 * onReturnOperation uses to drop them from the success list and report an error. Finally, records
 * of these tasks whose detail id is still 0 get the task id as their detail id.
 */
package kd.fi.fa.opplugin.invent;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.fs.util.StringUtils;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaInventGenerateRecordUtil;
import kd.fi.fa.common.batch.PartitionSplits;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.invent.validator.FaInventTaskGenerateRecordValidator;

public class FaInventTaskGenerateRecordOp extends FaInventTaskOp {
    /**
     * ORM batch size; once this many new card ids are pending, they are turned into records and
     * saved before more cards are read.
     */
    private static final int DATA_SIZE = DataManagerUtils.getBatchSize();
    /**
     * Used as the algo key for the card and record queries in beginOperationTransaction.
     */
    private static final String ALGO_KEY = FaInventTaskGenerateRecordOp.class.getName();
    /**
     * Ids of tasks where no card matched and no record already existed; it is filled in
     * beginOperationTransaction and read in onReturnOperation, so it is state held on this plugin
     * instance between the two calls.
     */
    private Set<Object> generateFailedTaskIds;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Read by beginOperationTransaction: the scope supplies finaccountdate, assetunit_id
        // filters the cards, splitfieldvalue holds the split rules and inventschemeid becomes each
        // record's scheme entry.
        e.getFieldKeys().add("inventsscopeid");
        e.getFieldKeys().add("assetunit");
        e.getFieldKeys().add("splitfieldvalue");
        e.getFieldKeys().add("inventschemeid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaInventTaskGenerateRecordValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 生成盘点记录 找到该 任务所属的范围对应的任务  盘点失败的任务不记录状态
        super.beginOperationTransaction(e);
        final List<Object> taskIds = new ArrayList<>(e.getDataEntities().length);
        // Recreated on every run, so failures from a previous call on the same instance are not
        // carried over.
        generateFailedTaskIds = new HashSet<>(e.getDataEntities().length);
        for (DynamicObject inventoryTask : e.getDataEntities()) {
            taskIds.add(inventoryTask.getLong("id"));
            final DynamicObject inventorySope = inventoryTask.getDynamicObject("inventsscopeid");

            final Long assetUnitId = inventoryTask.getLong("assetunit_id");
            final MainEntityType inventoryRecordType =
                    EntityMetadataCache.getDataEntityType("fa_inventory_record");

            // Only cards whose realaccountdate is on or before this scope date are included,
            // together with audited status C, the task's asset unit, a non-deleted business status
            // and isbak false.
            final Date finaccountdate = inventorySope.getDate("finaccountdate");

            // 卡片的查询条件
            final QFilter timeLimitCond = new QFilter("realaccountdate", "<=", finaccountdate);
            final QFilter billstatusCond = new QFilter("billstatus", "=", BillStatus.C.toString());
            final QFilter assetunitCond = new QFilter("assetunit_id", "=", assetUnitId);
            final QFilter bizstatusDeleteCond = new QFilter("bizstatus", "!=", BizStatusEnum.DELETE);
            // notIsBackAndOther also collects every split-rule filter below, so it ends up as
            // isbak=false combined with all split conditions.
            final QFilter notIsBackAndOther = new QFilter("isbak","=",false);

            final String splitfieldvalue = inventoryTask.getString("splitfieldvalue");

            if (!StringUtils.isBlank(splitfieldvalue)){
                // splitfieldvalue is a JSON object that maps a card field key to a comma-separated
                // id string, for example {"assetcat":"12,13"}.
                final Map<String,Object> maps = JSON.parseObject(splitfieldvalue);
                for (final Map.Entry<String,Object> entry : maps.entrySet()){
                    final String key = entry.getKey();
                    final Object value = entry.getValue();
                    // A key with a null value adds no condition.
                    if (value == null){
                        continue;
                    }

                    List<Long> idList = null;

                    String basedataIds = (String)value;
                    if(!StringUtils.isBlank(basedataIds)){
                        // Blank pieces become 0 and duplicates are dropped: "5, ,5" gives [5, 0].
                        // A string that yields only [0], such as " , ", is treated as no
                        // restriction for that key.
                        idList = Arrays.stream(basedataIds.split(",")).map(s -> Long.parseLong(StringUtils.isBlank(s)?"0":s.trim())).distinct().collect(Collectors.toList());
                        if(idList.size() ==1 && idList.get(0).equals(0L)){
                            idList =null;
                        }
                    }

                    QFilter basedataIdFilter = null;
                    if(idList!=null){
                        // For asset category, the listed ids are widened to all their
                        // subcategories through getAllSubAssetTypes; any other key k filters k_id
                        // directly against the listed ids.
                        if("assetcat".equals(key)){
                            basedataIdFilter = new QFilter("assetcat_id","in", FaInventGenerateRecordUtil.getAllSubAssetTypes(idList));
                        }else {
                            basedataIdFilter = new QFilter(key+"_id","in", idList);
                        }
                    }
                    if(basedataIdFilter!=null){
                        notIsBackAndOther.and(basedataIdFilter);
                    }
                }
            }

            // The scan reads only card ids; the full fields in fields are read later, per batch,
            // in createInventoryRecords.
            final String idField = Fa.join(",", new String[]{"id"});
            final String fields = Fa.join(",", new String[]{"id,number,barcode,assetname,model,assetamount,unit,headuseperson"});
            // The DataSet is closed by try-with-resources even when record creation throws partway
            // through.
            try (final DataSet realCards =
                         QueryServiceHelper.queryDataSet(
                                 ALGO_KEY, "fa_card_real", idField, new QFilter[]{assetunitCond, timeLimitCond, billstatusCond,bizstatusDeleteCond,notIsBackAndOther}, "", -1)) {

                // 先把已经生成了记录的卡片排除掉
                final Set<Long> needExcludeCards = new HashSet<>(200);

                final QFilter taskIdFilter =
                        new QFilter("inventorytask", "=", inventoryTask.getPkValue());

                // Cards that already have a record for this task are skipped, so running the
                // operation again adds records only for cards that newly qualify.
                try (final DataSet hasInventoryRecordCards =
                             QueryServiceHelper.queryDataSet(
                                     ALGO_KEY, "fa_inventory_record", "realcard", taskIdFilter.toArray(), "", -1)) {
                    for (final Row record : hasInventoryRecordCards) {
                        needExcludeCards.add(record.getLong("realcard"));
                    }
                }
                Set<Long> cardIds = new HashSet<>(5000);
                // This becomes true only if at least one card not yet recorded for the task is
                // found in this run.
                boolean generated = false;
                for (final Row realCard : realCards) {
                    final Long cardId = realCard.getLong("id");
                    if (needExcludeCards.contains(cardId)) {
                        continue;
                    }
                    generated = true;
                    cardIds.add(cardId);
                    // After a batch is flushed, the set is replaced. For example, with a batch
                    // size of 1000 and 2500 new cards, two batches of 1000 are saved inside the
                    // loop and 500 after it.
                    if (cardIds.size() >= DATA_SIZE) {
                        createInventoryRecords(inventoryRecordType, inventoryTask, fields, cardIds);
                        cardIds = new HashSet<>(1000);
                    }
                }

                if (!cardIds.isEmpty()) {
                    createInventoryRecords(inventoryRecordType, inventoryTask, fields, cardIds);
                }
                // A task counts as done if this run added records or older ones already existed;
                // only a task with neither goes into the failed set, and its status is left
                // unchanged.
                if (generated || !needExcludeCards.isEmpty()) {
                    inventoryTask.set("status", "C");
                } else {
                    generateFailedTaskIds.add(inventoryTask.getLong("id"));
                }
            }
        }

        // Persists the C statuses set above; failed tasks are saved with no change to their
        // status.
        SaveServiceHelper.save(e.getDataEntities());

        final SqlBuilder sql = new SqlBuilder();
        // Records whose FDETAILID is still 0, including those just created, which never set a
        // detail id, receive their task id as detail id; the IN list covers every selected task.
        sql.append("UPDATE T_FA_INVENTORY_RECORD SET FDETAILID = FINVENTORYTASKID where FDETAILID = 0 and ", new Object[0]);
        sql.appendIn("FINVENTORYTASKID",taskIds);
        DB.execute(DBRoute.of("fa"), sql);
    }

    /**
     * Reads the full card fields for the given ids and turns each card into a new inventory record
     * linked to the task and its scheme entry; if no card comes back, nothing is saved.
     */
    private void createInventoryRecords(
            MainEntityType inventoryRecordType,
            DynamicObject inventoryTask,
            String fields,
            Set<Long> cardIds) {
        // The ids are split into partitions so each OrmInput carries a bounded IN list; the algo
        // then merges all inputs into one DataSet.
        final List<List<Long>> partitions = PartitionSplits.partition(new ArrayList<>(cardIds));

        final List<OrmInput> inputs = new ArrayList<>(partitions.size());
        partitions.forEach(
                inputIds -> {
                    final QFilter[] filters = new QFilter[]{new QFilter("id", "in", inputIds)};
                    final OrmInput ormInput = new OrmInput("fi.fa.createInventoryRedords", "fa_card_real", fields, filters);
                    inputs.add(ormInput);
                });
        final Algo algo = Algo.create("createInventoryRedords");
        final List<DynamicObject> inventoryRecordList;
        try (final DataSet realCards = algo.createDataSet(inputs.toArray(new Input[0]))) {
            // One empty instance is created and cloned once per card, so every record starts from
            // the type's default values instead of sharing one object.
            final DynamicObject inventoryRecordEntity = (DynamicObject) inventoryRecordType.createInstance();
            inventoryRecordList = new ArrayList<>(cardIds.size());
            for(final Row realCard:realCards){
                // 基于空实例克隆出新的盘点记录
                final DynamicObject inventoryRecordInstance =
                        (DynamicObject) new CloneUtils(false, true).clone(inventoryRecordType, inventoryRecordEntity);
                inventoryRecordInstance.set("realCard_id",realCard.getLong("id"));
                inventoryRecordInstance.set("number",realCard.getString("number"));
                inventoryRecordInstance.set("barcode",realCard.getString("barcode"));
                inventoryRecordInstance.set("name",realCard.getString("assetname"));
                inventoryRecordInstance.set("model",realCard.getString("model"));
                inventoryRecordInstance.set("bookquantity",realCard.getBigDecimal("assetamount"));
                // The unit and headuseperson columns hold ids, so they are written to the _id
                // properties.
                inventoryRecordInstance.set("unit_id",realCard.get("unit"));
                inventoryRecordInstance.set("headuseperson_id",realCard.get("headuseperson"));
                // Counted quantity and difference start at zero, inventorystate is B and reason is
                // a single space; billstatus is C and billstate is A.
                inventoryRecordInstance.set("inventoryquantity", BigDecimal.ZERO);
                inventoryRecordInstance.set("difference", BigDecimal.ZERO);
                inventoryRecordInstance.set("inventorystate", BillStatus.B.toString());
                inventoryRecordInstance.set("reason", " ");
                inventoryRecordInstance.set("inventorytask_id",inventoryTask.getPkValue());
                // Relies on inventschemeid, which onPreparePropertys adds, to supply the scheme
                // entry reference.
                inventoryRecordInstance.set("inventschemeentry_id",inventoryTask.getDynamicObject("inventschemeid").getPkValue());
                inventoryRecordInstance.set("billstatus", "C");
                inventoryRecordInstance.set("billstate", "A");

                inventoryRecordList.add(inventoryRecordInstance);
            }
        }
        // Each batch commits in its own requiresNew transaction, separate from the operation
        // transaction. A failure marks only this batch for rollback and is rethrown, while batches
        // saved earlier keep their own commits.
        if (!inventoryRecordList.isEmpty()) {
            // 使用新事务保存盘点记录，异常时回滚
            try (final TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(
                            inventoryRecordType,
                            inventoryRecordList.toArray(new DynamicObject[0]));
                } catch (final Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        final OperationResult operationResult = e.getOperationResult();
        // The field is null if beginOperationTransaction never ran, and empty when every task
        // produced records.
        if (generateFailedTaskIds != null && !generateFailedTaskIds.isEmpty()) {
            operationResult.getSuccessPkIds().removeIf(id -> generateFailedTaskIds.contains(id));
            // 生成失败的任务也要展示错误信息
            for (final Object id : generateFailedTaskIds) {
                final ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
                validationErrorInfo.setPkValue(id);
                validationErrorInfo.setLevel(ErrorLevel.Error);
                // The bill number is looked up by pk in the result's bill-number map; if it is
                // absent, the message shows null in its place.
                final String taskNumber = operationResult.getBillNos().get(id);
                final String msg = String.format(
                                ResManager.loadKDString(
                                        "%1$s：盘点任务生成盘点记录失败，依据任务拆分规则未找到符合条件的资产，不能生成盘点记录。",
                                        "FaInventTaskGenerateRecordOp_1",
                                        "fi-fa-opplugin",
                                        new Object[0]),
                                taskNumber);
                validationErrorInfo.setMessage(msg);
                operationResult.addErrorInfo(validationErrorInfo);
            }
        }
    }
}
