/*
 * Validates lease initialization saves in two passes. Records already stored cannot be changed
 * once their org has a lease contract. The record's depreciation system, base currency, exchange
 * table and period type must match those of the org's main asset book, and its start period may
 * not be earlier than the book's. Orgs with no main book get no policy check, since no book row is
 * returned for them.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁-租赁期初合同-保存校验
 *
 */
public class FaLeaseInitSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		// 校验单据是否可修改
		checkUpdateLeaseInit();
		// 校验单据与主账簿政策是否一致，启用期间是否合法
        checkLeaseInitData4AssetBook();
	}

	/**
	 * 校验单据是否可修改
	 */
	private void checkUpdateLeaseInit() {
		ExtendedDataEntity[] dataEntities = this.dataEntities;
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject leaseInit = dataEntity.getDataEntity();
			// New records skip this check; only records loaded from the database are tested.
			boolean fromDatabase = leaseInit.getDataEntityState().getFromDatabase();
			if (fromDatabase) {
				// 存在合同，不允许保存。
				long id = leaseInit.getLong("id");
				// An id of 0 means the record has no stored key, so no contract lookup is made.
				if (id != 0) {
					long orgId = leaseInit.getLong(Fa.id("org"));

					boolean existsLeaseContract = QueryServiceHelper.exists("fa_lease_contract", new QFilter[]{new QFilter("org", "=", orgId)});
					if (existsLeaseContract) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("存在租赁合同/初始化租赁合同不可修改。", "FaLeaseInitSaveValidator_0", "fi-fa-opplugin"));
					}
				}
			}
		}
	}

	/**
	 * 校验单据与主账簿政策是否一致，启用期间是否合法
	 */
	private void checkLeaseInitData4AssetBook() {
		ExtendedDataEntity[] dataEntities = this.dataEntities;
		// Keyed by org so all main books can be fetched in one query and each book row can find
		// its records.
		Map<Long, List<ExtendedDataEntity>> org2LeaseInit = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			Long orgId = (Long) dataEntity.getValue(Fa.id("org"));
			org2LeaseInit.computeIfAbsent(orgId, k -> new ArrayList<>()).add(dataEntity);
		}
		String field = Fa.comma("org", "depresystem", "basecurrency", "exchangetable", "periodtype", "startperiod");
		QFilter[] filters = new QFilter[]{new QFilter("org", "in", org2LeaseInit.keySet()), new QFilter("ismainbook", "=", true)};
		// Only the listed fields are queried. Each returned book is matched to its records by org.
		DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", field, filters);
		if (!assetBooks.isEmpty()) {
			for (DynamicObject assetBook : assetBooks) {
				long orgId = assetBook.getLong("org");
				for (ExtendedDataEntity dataEntity : org2LeaseInit.get(orgId)) {

					long depreSystemId = assetBook.getLong("depresystem");
					// Compares ids; any mismatch adds its own message, so one record can collect
					// several policy errors.
					if (depreSystemId != (long) dataEntity.getValue(Fa.id("depresystem"))) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("租赁初始化资产政策与主账簿政策不一致，保存失败。", "FaLeaseInitSaveValidator_1", "fi-fa-opplugin"));
					}

					long baseCurrencyId = assetBook.getLong("basecurrency");
					if (baseCurrencyId != (long) dataEntity.getValue(Fa.id("basecurrency"))) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("租赁初始化主业务币种与主账簿政策不一致，保存失败。", "FaLeaseInitSaveValidator_2", "fi-fa-opplugin"));
					}

					long exchangeTableId = assetBook.getLong("exchangetable");
					if (exchangeTableId != (long) dataEntity.getValue(Fa.id("exchangetable"))) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("租赁初始化汇率表与主账簿政策不一致，保存失败。", "FaLeaseInitSaveValidator_3", "fi-fa-opplugin"));
					}

					long periodTypeId = assetBook.getLong("periodtype");
					if (periodTypeId != (long) dataEntity.getValue(Fa.id("periodtype"))) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("租赁初始化期间类型与主账簿政策不一致，保存失败。", "FaLeaseInitSaveValidator_4", "fi-fa-opplugin"));
					}

					long startPeriodId = assetBook.getLong("startperiod");
					Long periodId = (Long) dataEntity.getValue(Fa.id("startperiod"));
					// Compares the two period ids numerically. Example: book start 5 and record start
					// 3 gives an error, while equal ids pass.
					if (startPeriodId > periodId) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("租赁初始化启用期间早于主账簿启用期间，保存失败。", "FaLeaseInitSaveValidator_5", "fi-fa-opplugin"));
					}
				}
			}
		}
	}
}
