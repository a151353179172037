/*
 * Delete operation for lease initialization records. It loads the org field, and its validator
 * rejects deleting any record whose org already has at least one lease contract.
 */
package kd.fi.fa.opplugin.lease;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁-租赁期初合同-删除
 *
 */
public class FaLeaseInitDeleteOp extends AbstractOperationServicePlugIn {

	/**
	 * Adds org to the fields loaded into the operation's data package so the validator can read
	 * the org id.
	 */
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
    }

	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 删除数据校验
		e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject leaseInit = dataEntity.getDataEntity();
                    long orgId = leaseInit.getLong(Fa.id("org"));

                    // Filters on org only, so any lease contract of that org blocks deletion
                    // whatever its status. Each selected record issues its own existence query.
                    boolean existsLeaseContract = QueryServiceHelper.exists("fa_lease_contract", new QFilter[] {new QFilter("org", "=", orgId)});
                    if (existsLeaseContract) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("存在租赁合同/初始化租赁合同不可删除。", "FaLeaseInitDeleteOp_0", "fi-fa-opplugin"));
                    }
                }
            }
        });
    }
}
