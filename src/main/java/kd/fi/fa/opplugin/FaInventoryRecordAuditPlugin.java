/*
 * Adds a validator to the confirm operation that rejects any record whose billstate or
 * inventorystate is not "A". The message is tagged with the record's number.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 盘点记录确认
 */
public class FaInventoryRecordAuditPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // Requests every field of the bill entity, so billstate, inventorystate and number are
        // loaded when validate reads them.
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // Both codes must equal "A"; a record with either one different, or null, gets
                    // a message.
                    if (!"A".equals(bill.getString("billstate")) || !"A".equals(bill.getString("inventorystate"))) {
                        dataEntity.setBillNo(bill.getString("number"));
                        this.addMessage(dataEntity, ResManager.loadKDString("已盘点并且待确认的任务才可以确认。", "FaInventoryRecordAuditPlugin_0", "fi-fa-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

}
