/*
 * Marks the inventory records behind the selected rows as not found. The validator stops the
 * operation when an entity has no rows or when any row lacks a reason, naming the affected assets.
 * In the transaction each row's reason is mapped to its inventory record id. The records are then
 * loaded with a fixed field list, given state, time, way, difference, a zero quantity, the user
 * and the reason, and updated in one call.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.inventory.InventoryBackLogEnum;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;

/**
 * @description :设置未找到插件
 */
public class FaInventoryNoFoundOp extends AbstractOperationServicePlugIn {

    /**
     * The records are loaded with only these fields, and every field written below is among them.
     */
    private final static String SELECT_FIELDS =  "id,inventoryquantity,inventorystate,inventorytime,inventoryuser,reason,difference,inventoryway,bookquantity";

    /**
     * 添加校验器
     * @param e the event args of this event
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Iterates the outer event's entities, not the validator's own batch. A throw ends
                // the whole validation at the first failing entity.
                for (DynamicObject entity : e.getDataEntities()) {
                    int size = entity.getDynamicObjectCollection("entryentity").size();
                    if (size == 0) {
                        throw new KDBizException(ResManager.loadKDString("没有符合条件的盘点资产。","FaInventoryNoFoundOp_0", "fi-fa-opplugin",new Object[0]));
                    }
                    List<String> result = new ArrayList<>(size);
                    entity.getDynamicObjectCollection("entryentity").forEach(entry -> {
                        // Collects the asset name of every row with an empty reason, so that all
                        // of them are reported together.
                        if (entry.getString("reason").isEmpty()) {
                            result.add(entry.getString("inventoryrecord.name"));
                        }
                    });
                    if (!result.isEmpty()) {
                        // Strips the list brackets, so ["A", "B"] is shown as "A, B".
                        String selectedAsset = result.toString().replace("[", "").replace("]", "");
                        throw new KDBizException(String.format(ResManager.loadKDString("“%s”未找到，请填写原因。","FaInventoryNoFoundOp_1", "fi-fa-opplugin",new Object[0]), selectedAsset));
                    }
                }
            }
        });
    }

    /**
     * 操作事务开始后调用
     * @param e transaction events
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Map<Long, String> recordId2Reason = new HashMap<>(32);

        for (DynamicObject entity : e.getDataEntities()) {
            DynamicObjectCollection entries = entity.getDynamicObjectCollection("entryentity");
            entries.forEach(entry -> {
                Long id = entry.getLong(Fa.id("inventoryrecord"));
                // If two rows point at the same record, the later row's reason wins.
                recordId2Reason.put(id,entry.getString("reason"));
            });
        }
        DynamicObject[] inventoryRecords = BusinessDataServiceHelper.load("fa_inventory_record", SELECT_FIELDS,
                new QFilter[]{new QFilter("id", "in", recordId2Reason.keySet())});


        for (DynamicObject inventoryRecord : inventoryRecords ) {
            // 字段赋值
            inventoryRecord.set("inventorystate", InventoryBackLogEnum.A);//盘点状态
            inventoryRecord.set("inventorytime",new Date());//盘点时间
            inventoryRecord.set("inventoryway",InventoryBackLogEnum.D);//盘点方式
            BigDecimal inventoryQuantity = BigDecimal.ZERO;//盘点数量：未找到为0
            BigDecimal bookquantity = inventoryRecord.getBigDecimal("bookquantity") != null ? inventoryRecord.getBigDecimal("bookquantity"): BigDecimal.ZERO;//账面数量
            // The difference is that of the zero quantity saved below, whatever was counted
            // before: book quantity 5 gives -5. A missing book quantity counts as zero.
            inventoryRecord.set("difference",inventoryQuantity.subtract(bookquantity));//盈亏数量
            inventoryRecord.set("inventoryquantity",0);//盘点数量
            inventoryRecord.set("inventoryuser", ContextUtil.getUserId());//盘点人
            inventoryRecord.set("reason", recordId2Reason.get(inventoryRecord.getLong("id")));//原因
        }
        // The update is skipped when no record was found for the collected ids.
        if (inventoryRecords.length > 0){
            // 按需更新字段
            SaveServiceHelper.update(inventoryRecords);
        }
    }
}
