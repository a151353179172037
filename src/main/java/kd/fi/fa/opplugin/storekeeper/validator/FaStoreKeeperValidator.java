/*
 * Blocks the operation for any storekeeper-role account whose storekeeper is still the signer of a
 * fa_asset_drawback bill in the account's org. It adds one error naming the storekeeper to each
 * such record. Records with another role, or with no storekeeper set, are never checked, and each
 * checked record costs one load.
 */
package kd.fi.fa.opplugin.storekeeper.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FaStoreKeeperValidator extends AbstractValidator {
	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			//角色为库管员
			if("1".equals(dataEntity.getDataEntity().get("role"))) {
				DynamicObject account = dataEntity.getDataEntity();
				DynamicObject storekeeper = account.getDynamicObject("storekeeper");
				if(storekeeper != null) {
					Long storekeeperId = (Long)storekeeper.getPkValue();
					long orgId = account.getLong("org.id");
					QFilter qStoreKeeper = new QFilter("signer", "=", storekeeperId);
					QFilter qOrg = new QFilter("assetorg", "=", orgId);
					// Both filters must hold. Only the signer field is loaded because only whether
					// any bill exists matters, not its contents.
					DynamicObject[] drawbackBills = BusinessDataServiceHelper.load("fa_asset_drawback", "signer", new QFilter[] { qStoreKeeper ,qOrg});
					if(drawbackBills.length >0) {

						String error = String.format(ResManager.loadKDString("库管员“%s”正在被退库单引用。", "FaStoreKeeperValidator_0", "fi-fa-opplugin", new Object[0]), storekeeper.getString("name"));
						addErrorMessage(dataEntity, error);
					}
				}
			}
		}
	}

}
