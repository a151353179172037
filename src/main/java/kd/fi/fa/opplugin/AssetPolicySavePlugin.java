/*
 * Operation plugin for the depreciation-system bill with its assetpolicy_entry rows. It loads
 * every field of that entry, registers AssetPolicyValidator, rewrites rows that use a day-based
 * depreciation method before the operation transaction, and records the bills inside the
 * transaction only for the save operation.
 */
package kd.fi.fa.opplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.DepreEffectEnum;
import kd.fi.fa.business.depreciation.DepreMethod;
import kd.fi.fa.business.utils.FaDepreSystemRecordUtil;
import kd.fi.fa.opplugin.validator.AssetPolicyValidator;

public class AssetPolicySavePlugin extends AbstractOperationServicePlugIn {
  
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    // Adds every field key of the entry, so both the validator and the hooks below can read any
    // entry field without it being missed from the loaded data.
    final Map<String, IDataEntityProperty> fields = this.billEntityType.getAllEntities().get("assetpolicy_entry").getFields();
    e.getFieldKeys().addAll(fields.keySet());
  }
  
  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    e.addValidator(new AssetPolicyValidator());
  }
  
  /**
   * 当折旧方法属于日折旧类时，固定设置新增、清理折旧规则，并将折旧影响设为新增及清理。
   */
  @Override
  public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
    final DynamicObject[] bills = e.getDataEntities();
    for (final DynamicObject bill : bills) {
      final DynamicObjectCollection assetPolicyEntry = bill.getDynamicObjectCollection("assetpolicy_entry");
      for (final DynamicObject entryRow : assetPolicyEntry) {
        final DynamicObject depreMethod = entryRow.getDynamicObject("depremethod");
        // A row with no method is left alone. A method counts as day-based when its "type" value
        // is in DAYDEPRE_SET.
        if (depreMethod != null && DepreMethod.DAYDEPRE_SET.contains(depreMethod.getString("type"))) {
          // These fixed rule ids overwrite whatever add and clear rules the row held.
          entryRow.set("adddeprerule_id", 2395831382766254080L);
          entryRow.set("cleardeprerule_id", 2395831696676477952L);
          entryRow.set("depreeffect", DepreEffectEnum.NEW_AND_CLEAR.getName());
        }
      }
    }
  }
  
  /**
   * 只在保存操作时记录单据。
   */
  @Override
  public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);
    // The plugin can be bound to several operations, so the record is written only when the
    // operation key is exactly "save".
    if ("save".equals(e.getOperationKey())) {
      FaDepreSystemRecordUtil.recordBills(e.getDataEntities());
    }
  }
  
}
