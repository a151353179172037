/*
 * Rejects merge, split, restarted-card and dispatch bills when any real card they touch has a
 * finance card using a day-depreciation method. A static map gives, per entity key, the names of
 * the entry collection and the real-card field. The fa_mergebill_out key is read only as the
 * nested lookup for merge entries. validate gathers orgs and real-card master ids and records
 * which bill each id came from. It then queries fa_card_fin once and groups the matching card
 * numbers per bill into one error each.
 */
package kd.fi.fa.opplugin.validator;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depreciation.DepreMethod;
import kd.fi.fa.common.util.Fa;

/**
 * 不进行按日折旧方法处理的单据校验
 * 按日折旧暂不支持拆分、合并、已折旧停用再使用、调拨
 *
 */
public class FaDayDepreValidator extends AbstractValidator {

	/**
	 * The inner maps are keyed by the short constants below, and their values are field names on
	 * the bill.
	 */
	private static final Map<String, Map<String, String>> entity2Propertys = new HashMap<>(5,1);
	private static final String entryName = "enNm";
	private static final String realcardName = "reNm";

	static {
		//合并变动单
		Map<String, String> mergeInPropertys = new HashMap<>(2,1);
		mergeInPropertys.put(entryName, "inentryentity");
		mergeInPropertys.put(realcardName, "inrealcard");
		entity2Propertys.put("fa_mergebill",mergeInPropertys);
		//被合并变动单
		Map<String, String> mergeoutPropertys = new HashMap<>(2,1);
		mergeoutPropertys.put(entryName, "outentryentity");
		mergeoutPropertys.put(realcardName, "outrealcard");
		entity2Propertys.put("fa_mergebill_out",mergeoutPropertys);
		//资产拆分单
		Map<String, String> splitPropertys = new HashMap<>(2,1);
		splitPropertys.put(entryName, "assetsplitentry");
		splitPropertys.put(realcardName, "realcard");
		entity2Propertys.put("fa_assetsplitbill",splitPropertys);
		//已折旧停用卡片再使用
		Map<String, String> reStartPropertys = new HashMap<>(2,1);
		reStartPropertys.put(entryName, "restartentity");
		reStartPropertys.put(realcardName, "realcard");
		entity2Propertys.put("fa_restartrealbill",reStartPropertys);
		//资产调拨单
		Map<String, String> dispatchPropertys = new HashMap<>(2,1);
		dispatchPropertys.put(entryName, "dispatchentry");
		dispatchPropertys.put(realcardName, "realcard");
		entity2Propertys.put("fa_dispatch",dispatchPropertys);

	}

	public void validate() {
		Set<Long> orgIdSet = new HashSet<>(10);
		Set<Long> realMasterIdSet = new HashSet<>(1000);
		Map<Long,Set<ExtendedDataEntity>> realMasterId2DataEntityMap = new HashMap<>(1000);
		String entityKey = this.entityKey;
		Map<String, String> propertysMap = entity2Propertys.get(entityKey);

		// Entity keys not in the map pass with no check.
		if(propertysMap == null){
			return;
		}
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject dyn = entity.getDataEntity();
			Long orgId = dyn.getLong("org_id");
			orgIdSet.add(orgId);
			DynamicObjectCollection entryList = dyn.getDynamicObjectCollection(propertysMap.get(entryName));
			for(DynamicObject entryDyn : entryList) {
				if (entityKey.equals("fa_mergebill")) {
					Long inMasterId = entryDyn.getLong(propertysMap.get(realcardName)+".masterid");
					realMasterIdSet.add(inMasterId);
					// If the same master id occurs in several bills, a matching card is reported
					// against every bill that contains it.
					realMasterId2DataEntityMap.computeIfAbsent(inMasterId, k -> new HashSet<>(4)).add(entity);
					//被合并分录
					Map<String, String> outpropertysMap = entity2Propertys.get("fa_mergebill_out");
					// The out entries sit inside each in entry, so both the cards going in and the
					// cards being merged out are collected.
					DynamicObjectCollection outEntryList = entryDyn.getDynamicObjectCollection(outpropertysMap.get(entryName));
					for(DynamicObject outentryDyn : outEntryList) {
						Long outRealMasterId = outentryDyn.getLong(outpropertysMap.get(realcardName) + ".masterid");
						realMasterIdSet.add(outRealMasterId);
						realMasterId2DataEntityMap.computeIfAbsent(outRealMasterId, k -> new HashSet<>(4)).add(entity);
					}
				} else {
					Long realMasterId = entryDyn.getLong(propertysMap.get(realcardName)+".masterid");
					realMasterIdSet.add(realMasterId);
					realMasterId2DataEntityMap.computeIfAbsent(realMasterId, k -> new HashSet<>(4)).add(entity);
				}
			}
		}

		String selectFields = Fa.comma("org", "realcardmasterid", "number");
		// All three filters must hold. The org and master-id sets are each pooled across the whole
		// batch.
		QFilter[] filters = new QFilter[] {
				new QFilter("org", "in", orgIdSet.toArray()),
				new QFilter("realcardmasterid", "in", realMasterIdSet.toArray()),
				new QFilter("depremethod.type", "in", DepreMethod.DAYDEPRE_SET)
		};
		DynamicObjectCollection finBills = QueryServiceHelper.query("fa_card_fin", selectFields, filters);
		if (finBills.size() == 0) {
			return;
		}
		Map<ExtendedDataEntity,Set<String>> dataEntity2NumberMap = new HashMap<>(finBills.size());

		for (DynamicObject finBill : finBills) {
			Long realCardMasterId = finBill.getLong("realcardmasterid");
			String number = finBill.getString("number");
			// A card whose master id maps to no bill is skipped.
			for (ExtendedDataEntity dataEntity : realMasterId2DataEntityMap.getOrDefault(realCardMasterId, Collections.emptySet())) {
				Set<String> numbers = dataEntity2NumberMap.get(dataEntity);
				if(numbers == null){
					numbers = new HashSet<>(200);
					dataEntity2NumberMap.put(dataEntity, numbers);
				}
				numbers.add(number);
			}

		}
		for (Map.Entry<ExtendedDataEntity, Set<String>> entity : dataEntity2NumberMap.entrySet()) {
			// The number set is printed with Set.toString, so several numbers appear bracketed and
			// comma-separated in no fixed order, for example "[A001, A002]".
			String msg = String.format(ResManager.loadKDString("暂不支持按日折旧方法卡片处理该业务，按日折旧卡片资产编码为%s。", 
					"FaDayDepreValidator_1", "fi-fa-opplugin", new Object[0]),entity.getValue().toString());
			this.addErrorMessage(entity.getKey(), msg);
		}
	}

}
