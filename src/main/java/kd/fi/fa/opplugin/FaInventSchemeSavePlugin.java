/*
 * Saves inventory schemes and keeps their task records in step. The validator rejects closed
 * schemes (billstate C), and rows whose task rule and charge person are both empty. At transaction
 * start each scheme is set to status C and billstate A, and entry taskstatus Z is reset to A. A
 * default rule row is then built from the charge person, and each rule row's entrystatus is copied
 * from the fa_inventory_task record that has the same id. Tasks of the scheme that no longer
 * appear as rule rows are deleted. At transaction end the entry rows are reloaded as
 * fa_inventory_sope and the rule rows as fa_inventory_task, then saved again. Each task gets its
 * asset unit, a split-rule row parsed from JSON, a creator and a code-rule number. Rule row ids
 * therefore double as task ids throughout.
 */
package kd.fi.fa.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 保存盘点方案
 **/
public class FaInventSchemeSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                // dataEntities is the validator's inherited batch.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // A closed scheme gets one Error-level message, and its rows are not checked
                    // further.
                    if ("C".equals(bill.getString("billstate"))) {
                        addMessage(dataEntity, ResManager.loadKDString("方案已关闭，不能修改。",
                                "FaInventSchemeSavePlugin_0", "fi-fa-opplugin",new Object[0]), ErrorLevel.Error);

                    } else {
                        Map<Object, Set<Object>> orgCat = new HashMap<Object, Set<Object>>();
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entry : entries) {
                            Object orgid = entry.get("assetunit_id");
                            if (!orgCat.containsKey(orgid)) {
                                orgCat.put(orgid, new HashSet<Object>());
                            }
                            Set<Object> catSet = orgCat.get(orgid);
                            // A null task rule is treated as an empty string, so it counts as
                            // blank.
                            String taskrule = entry.get("taskrule") == null ? "" : entry.get("taskrule").toString();
                            Long chargeperson = entry.getLong("chargeperson_id");
                            // chargeperson_id 0 means no person is set. Each row with both fields
                            // missing adds its own message, so two such rows give two messages.
                            if (StringUtils.isBlank(taskrule) && chargeperson == 0) {// 任务拆分规则和组织负责人不能同时为空
                                addMessage(dataEntity, ResManager.loadKDString("任务拆分规则和组织负责人不能同时为空。",
                                        "FaInventSchemeSavePlugin_1", "fi-fa-opplugin",new Object[0]));
                            }
                        }
                    }
                }

            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 处理完分录，刷新下数据
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Each scheme is refreshed on its own, with separate loads and saves per scheme.
            refreshBaseData(dataEntity);
        }
    }

    /**
     * Collects the scheme's entry primary keys and, per asset unit, the primary keys of its rule
     * rows. It then reloads and re-saves those keys as fa_inventory_sope and fa_inventory_task
     * records.
     */
    void refreshBaseData(DynamicObject dataEntity) {

        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
        List<Object> entryPKList = new ArrayList<>();
        Map<String, List<Object>> org2RulePKsMap = new HashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            // Every entry's key is collected, including entries without an asset unit.
            entryPKList.add(entry.getPkValue());

            // 刷新任务拆分规则id和组织id对应单据id
            DynamicObjectCollection ruleEntries = entry.getDynamicObjectCollection("splitdetailentity");
            List<Object> rulePKList = new ArrayList<>(ruleEntries.size());
            for (DynamicObject ruleEntry : ruleEntries) {
                rulePKList.add(ruleEntry.getPkValue());
            }
            // Entries with no asset unit give no task refresh. Entries with the same asset unit
            // add their rule rows to one list in the map.
            if (entry.get("assetunit") != null) {
                org2RulePKsMap.computeIfAbsent(entry.getString("assetunit_id"), k -> new ArrayList<>()).addAll(rulePKList);
            }
        }

        // 刷新盘点方案盘点明细分录id和单据id
        if (!entryPKList.isEmpty()) {
            Object[] entryPKArray = entryPKList.toArray(new Object[0]);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_inventory_sope");
            // Loads the entry keys as whole fa_inventory_sope entities and saves them back, but
            // only if at least one was found.
            DynamicObject[] entrys = BusinessDataServiceHelper.load(entryPKArray, dataEntityType);
            if (entrys.length > 0) {
                SaveServiceHelper.save(entrys);
            }

        }

        // 刷新任务拆分规则分录id和组织id
        for (Map.Entry<String, List<Object>> entry : org2RulePKsMap.entrySet()) {
            List<Object> rulePKList = entry.getValue();
            Object[] rulePKArray = rulePKList.toArray(new Object[0]);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_inventory_task");
            // Rule row keys with no matching fa_inventory_task record are simply absent from
            // tasks.
            DynamicObject[] tasks = BusinessDataServiceHelper.load(rulePKArray, dataEntityType);

            // 获取任务单编码
            int unAssignedCount = 0;
            long currentUserId = UserServiceHelper.getCurrentUserId();
            for (DynamicObject task : tasks) {
                // The asset unit is written from the map key, which is the string form of
                // assetunit_id.
                task.set("assetunit", entry.getKey());
                // 生成拆分明细
                task.set("splitruleentry", generateSplitRuleEntry(task));

                // Only tasks without a creator get the current user and time. Existing tasks keep
                // their original values.
                if (task.get("creator") == null) {
                    task.set("creator", currentUserId);
                    task.set("createtime", new Date());
                }

                // Counts tasks still lacking a number, so that a single batch call can fetch
                // exactly that many.
                if (StringUtils.isEmpty(task.getString("number"))) {
                    unAssignedCount++;
                }
            }

            // 批量获取单据编号
            if (unAssignedCount > 0) {
                // tasks[0] always exists here, because a positive count needs at least one task.
                // It serves as the code-rule template, with the asset unit id as the org argument.
                String[] numbers = CodeRuleServiceHelper.getBatchNumber("fa_inventory_task", tasks[0],
                        entry.getKey(), unAssignedCount);
                if (numbers != null && numbers.length > 0) {
                    // Numbers are handed out in task order to unnumbered tasks only. With tasks A
                    // (numbered), B and C, B gets numbers[0] and C gets numbers[1].
                    int count = 0;
                    for (DynamicObject task : tasks) {
                        if (StringUtils.isEmpty(task.getString("number"))) {
                            task.set("number", numbers[count++]);
                        }
                    }
                }
            }

            // Tasks are saved even when no numbers were needed, so the asset unit, split rule and
            // creator changes persist.
            SaveServiceHelper.save(tasks);
        }

    }

    /**
     * 生成任务拆分明细
     *
     * @param task 任务任务单
     * @return 任务拆分明细分录
     */
    private DynamicObjectCollection generateSplitRuleEntry(DynamicObject task) {
        // Empties the task's existing split rows. It then builds at most one new row from the JSON
        // keys that match properties of the row type. Multi-basedata values become one item per
        // comma-separated id. Basedata values become a Long. Keys of any other property type are
        // ignored.
        DynamicObjectCollection splitEntry = task.getDynamicObjectCollection("splitruleentry");
        if (splitEntry != null) {
            splitEntry.clear();
            DataEntityPropertyCollection properties = splitEntry.getDynamicObjectType().getProperties();
            String jsonString = task.getString("splitfieldvalue");
            if (StringUtils.isEmpty(jsonString)) {
                // An empty JSON string leaves the collection cleared with no row at all.
                return splitEntry;
            }
            JSONObject jsonObject = JSONObject.parseObject(jsonString);
            DynamicObject entryRow = new DynamicObject(splitEntry.getDynamicObjectType());
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                String field = entry.getKey();
                if (properties.containsKey(field)) {
                    // The multi-basedata type is tested before the plain basedata type.
                    if (properties.get(field) instanceof MulBasedataProp) {
                        String value = entry.getValue().toString();
                        // A value of "7,9" yields two items whose fbasedataid_id values are "7"
                        // and "9".
                        String[] valueArr = value.split(",");
                        if (valueArr.length > 0) {
                            DynamicObjectCollection mulbaseCollection = entryRow.getDynamicObjectCollection(field);
                            if (mulbaseCollection != null) {
                                for (String baseId : valueArr) {
                                    DynamicObject mulbaseItem = new DynamicObject(mulbaseCollection.getDynamicObjectType());
                                    mulbaseItem.set("fbasedataid_id", baseId);
                                    mulbaseCollection.add(mulbaseItem);
                                }
                                entryRow.set(field, mulbaseCollection);
                            }
                        }
                    } else if (properties.get(field) instanceof BasedataProp) {
                        Object value = entry.getValue();
                        // Null and empty-string values are skipped. Any other value must parse as
                        // a long.
                        if (value != null && !"".equals(value)) {
                            entryRow.set(field, Long.valueOf(value.toString()));
                        }
                    }
                }
            }
            // The row is added once the JSON is non-empty, even if no key matched a property.
            splitEntry.add(entryRow);
        }

        return splitEntry;

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Gathers the ids of all rule rows across all schemes, for one status query.
        List<Long> taskIds = new ArrayList<>(100);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                for (DynamicObject rule : entry.getDynamicObjectCollection("splitdetailentity")) {
                    if (rule.get("id") != null) {
                        taskIds.add(rule.getLong("id"));
                    }
                }
            }
        }

        QFilter taskIdFilter = new QFilter("id", "in", taskIds);
        // Reads the current status of each existing task. Ids with no task are missing from the
        // map.
        DynamicObjectCollection tasks = QueryServiceHelper.query("fa_inventory_task", "id,status", taskIdFilter.toArray());
        Map<Long, String> id2StatusMap = new HashMap<>(tasks.size());
        for (DynamicObject task : tasks) {
            id2StatusMap.put(task.getLong("id"), task.getString("status"));
        }
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("status", "C");// 方案单据状态修改为审核，后续根据审核的方案执行任务拆分。
            dataEntity.set("billstate", "A");// 处理盘点工作流使用 状态

            // 盘点分录盘点状态为Z的重置为A
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                // Only Z is reset. Every other task status is kept.
                if ("Z".equals(entry.getString("taskstatus"))) {
                    entry.set("taskstatus", "A");
                }
            }
            // Runs before the id pass below, so that the scheme id and the charge-person row are
            // already set.
            setRuleRow(dataEntity);
            List<Long> entryIds = new ArrayList<>(100);
            for (DynamicObject entry : entries) {
                for (DynamicObject rule : entry.getDynamicObjectCollection("splitdetailentity")) {
                    if (rule.get("id") != null) {
                        entryIds.add(rule.getLong("id"));
                        // Rows whose task is found take the task's status. All other rows keep
                        // their own entrystatus.
                        if (id2StatusMap.containsKey(rule.getLong("id"))) {
                            rule.set("entrystatus", id2StatusMap.get(rule.getLong("id")));
                        }

                    }
                }

            }
            // 获取当前方案下，任务拆分id不在任务拆分明细分录中的数据
            QFilter qFilter = new QFilter("inventschemeid", "=", dataEntity.getLong("id"));

            // Adding 0 keeps the "not in" list non-empty. When there are no rule rows, every task
            // of the scheme whose id is not 0 is then selected.
            if (entryIds.isEmpty())
                entryIds.add(0L);
            qFilter.and("id", "not in", entryIds);

            // Finds tasks stored for this scheme whose ids no longer appear among its rule rows,
            // and removes them through the delete operation.
            DynamicObjectCollection dbTask = QueryServiceHelper.query("fa_inventory_task", "id", qFilter.toArray());
            if (!dbTask.isEmpty()) {
                Object[] ids = new Object[dbTask.size()];
                for (int i = 0; i < dbTask.size(); i++) {
                    ids[i] = dbTask.get(i).getLong("id");
                }
                // 删除数据库中多余的
                OperationServiceHelper.executeOperate("delete", "fa_inventory_task", ids,
                        OperateOption.create());
            }
        }
    }

    /**
     * 根据任务字段空的情况设置表格一行
     *
     * @param dataEntity 盘点方案
     */
    private void setRuleRow(DynamicObject dataEntity) {
        // For an entry with no task rule but with a charge person, adds a first rule row if none
        // exists (that person, status A). Otherwise it replaces only the first row's inventperson.
        // It then stamps the scheme id on every rule row of every entry.
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            DynamicObjectCollection ruleEntries = entry.getDynamicObjectCollection("splitdetailentity");

            // 根据组织负责人添加一行记录
            String taskRule = entry.getString("taskrule");
            if (StringUtils.isEmpty(taskRule)) {
                DynamicObject person = entry.getDynamicObject("chargeperson");
                if (person != null) {
                    if (ruleEntries.size() == 0) {
                        DynamicObject ruleEntry = ruleEntries.addNew();
                        ruleEntry.set("inventperson", person);
                        ruleEntry.set("entrystatus", "A");
                    } else {
                        ruleEntries.get(0).set("inventperson", person);
                    }

                }
            }

            //设置盘点方案主表id
            for (DynamicObject ruleEntry : ruleEntries) {
                // inventschemeid is what the stale-task query in beginOperationTransaction filters
                // on.
                ruleEntry.set("inventschemeid", dataEntity.getLong("id"));
            }

        }
    }

}
