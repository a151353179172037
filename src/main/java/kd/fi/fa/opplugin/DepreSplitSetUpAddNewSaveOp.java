/*
 * Turns each saved entry form into one split setup per asset card, inside the operation
 * transaction. Every asset row is grouped by card id into a new setup. The row fills that setup's
 * percentage rows, dimension sub-rows, import text and description. The code then rejects cards
 * that already have a setup for the same depreciation use and begin period. It applies
 * per-organization rules on empty dimension values and checks that each card's rows have unique
 * dimension combinations and percentages totalling 100. All setups are then saved in one save
 * call. The per-organization empty-value flag is read once up front and reused by every later
 * check.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/**
 * All work happens in beginOperationTransaction, and every validation throws a KDBizException
 * before the save call, so a failing card stops the whole batch from being saved.
 */
public class DepreSplitSetUpAddNewSaveOp extends AbstractOperationServicePlugIn {
	
	private final static Log log = LogFactory.getLog(DepreSplitSetUpAddNewSaveOp.class);
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Runtime metadata of the entry form is read to find extension fields on its entryentity.
		// A key is kept only if the bill's own entryentity also has that property, so it can later
		// be copied onto assentry rows.
		String entityId = MetadataDao.getIdByNumber("fa_depresplitaddnew", MetaCategory.Entity);
		EntityMetadata metadataEntity = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
		DataEntityPropertyCollection entryProps = billEntityType.getAllEntities().get("entryentity").getProperties();
		Set<String> extPropKeys = new HashSet<>();
		metadataEntity.getItems().forEach(item -> {
			if (!"entryentity".equals(item.getKey())) {
				return;
			}

			EntryEntity entryEntity = (EntryEntity) item;
			entryEntity.getItems().forEach(entityItem -> {
				String extPropKey = entityItem.getKey();
				if (entityItem.isExt() && entryProps.get(extPropKey) != null) {
					extPropKeys.add(extPropKey);
				}
			});
		});

		// Keyed by asset card id, so several rows for the same card, even across different data
		// entities, build up one setup.
		Map<Long, DynamicObject> depreSplitSetUps = new HashMap<>();
		DynamicObject[] datas = e.getDataEntities();
		ORM orm = ORM.create();

		// Every later read of this map unboxes the result of get, so each data entity's org must
		// be filled here first; this loop does that once per distinct org.
		Map<Long, Boolean> orgEnableDepreSetupNullMap = new HashMap<>(16);
		for (DynamicObject data : datas) {
			Long orgId = data.getLong(Fa.id("org"));
			if (orgEnableDepreSetupNullMap.containsKey(orgId)) {
				continue;
			}

			// 获取检查弹性维度值非空参数
			boolean enableDepreSetupNull = SystemParamHelper.getBooleanParam("enable_depresetup_null", orgId, false);
			orgEnableDepreSetupNullMap.put(orgId, enableDepreSetupNull);
		}

		String orgdutyDisplayName = ResManager.loadKDString("部门属性", "DepreSplitSetUpAddNewSaveOp_8", "fi-fa-opplugin", new Object[0]);
		for (DynamicObject data : datas) {
			Long orgId = data.getLong(Fa.id("org"));
			boolean enableDepreSetupNull = orgEnableDepreSetupNullMap.get(orgId);
			// 核算维度
			Map<String, String> assTypeNameMap = new HashMap<>();
			Map<String, String> assTypeNumberMap = new HashMap<>();
			DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
			DynamicObjectCollection asstypes = data.getDynamicObjectCollection("asstype");
			// Builds two lookups keyed by the dimension code used in fieldmapentry: the value
			// source number for value type 1, the assistant type id for type 2. The number map
			// stores type-2 keys with a [2] prefix, which is why the import text below falls back
			// to the prefixed key when the plain key is missing.
			for (DynamicObject asstype : asstypes) {
				DynamicObject realAssType = asstype.getDynamicObject("fbasedataid");
				String fbdtype = realAssType.getString("valuetype");
				if ("1".equals(fbdtype)) {
					assTypeNameMap.put(realAssType.getString("valuesource.number"),
							realAssType.getString("valuesource.name"));
					assTypeNumberMap.put(realAssType.getString("valuesource.number"),
							realAssType.getString("number"));
				} else if ("2".equals(fbdtype)) {
					assTypeNameMap.put(realAssType.getString("assistanttype.id"),
							realAssType.getString("assistanttype.name"));
					assTypeNumberMap.put("[2]" + realAssType.getString("assistanttype.id"),
							realAssType.getString("number"));
				}
			}

			// 维度对照关系
			DynamicObjectCollection fieldMapEntries = data.getDynamicObjectCollection("fieldmapentry");
			// TreeMap sorts dimensions by entity id, so the sub-row order, assinfo and description
			// do not depend on the order of fieldmapentry rows. assinfo also feeds the
			// duplicate-combination key checked later.
			Map<String, String> fieldMap = new TreeMap<>();
			for (DynamicObject fieldMapEntry : fieldMapEntries) {
				fieldMap.put(fieldMapEntry.getString("entityid"), fieldMapEntry.getString("fieldkey"));
			}

			for (DynamicObject entry : entries) {
				// 多分摊录入时过滤掉资产为空的行
				DynamicObject realcard = entry.getDynamicObject("realcard");
				if (realcard == null) {
					continue;
				}

				Long realcardid = realcard.getLong("id");
				DynamicObject depreSplitSetUp;
				// A card seen before reuses its setup and only gains another assentry row; the
				// header fields and dimension list are set once, from the first data entity that
				// names the card.
				if (depreSplitSetUps.containsKey(realcardid)) {
					depreSplitSetUp = depreSplitSetUps.get(realcardid);
				} else {
					depreSplitSetUp = FaOpUtils.getDyn(orm, "fa_depresplitsetup", 1);
					depreSplitSetUp.set("createorg", data.get("org"));
					depreSplitSetUp.set("realcard", realcard);

					depreSplitSetUp.set("org", data.get("org"));
					depreSplitSetUp.set("depreuse", data.get("depreuse"));
					depreSplitSetUp.set("beginperiod", data.getDynamicObject("beginperiod"));
					depreSplitSetUp.set("status", "A");
					depreSplitSetUp.set("ctrlstrategy", "7");

					depreSplitSetUp.set("number", realcard.getString("number"));
					depreSplitSetUp.set("name", realcard.getString("assetname"));
					depreSplitSetUp.set("enable", "1");
					depreSplitSetUp.set("creator", ContextUtil.getUserId());
					// 特殊处理，使结束期间无效
					depreSplitSetUp.set("endperiod", 99999999999L);

					// asstype
					DynamicObjectCollection asstypesEntries = depreSplitSetUp.getDynamicObjectCollection("asstypes");
					for (DynamicObject asstype : asstypes) {
						DynamicObject realAssType = asstype.getDynamicObject("fbasedataid");
						DynamicObject assTypeEntry = FaOpUtils.getDyn(orm, asstypesEntries.getDynamicObjectType(), 2);
						assTypeEntry.set("fbasedataid_id", realAssType.getPkValue());
						assTypeEntry.set("fbasedataid", realAssType);
						asstypesEntries.add(assTypeEntry);
					}

					depreSplitSetUps.put(realcardid, depreSplitSetUp);
				}

				// 描述
				String msg = "";
				// Descriptions of several rows for the same card are joined with "; ". For
				// example, a first row gives "60% ..." and a second appends "; 40% ...".
				if (depreSplitSetUp.getString("msg") != null) {
					msg = depreSplitSetUp.getString("msg");
					if (msg.length() > 0) {
						msg = msg + "; ";
					}
				}

				// assentry
				DynamicObjectCollection assEntries = depreSplitSetUp.getDynamicObjectCollection("assentry");
				DynamicObject assEntry = FaOpUtils.getDyn(orm, assEntries.getDynamicObjectType(), 2);
				assEntry.set("percent", entry.get("percent"));
				// seq is 1-based and follows insertion order, because the row is added after this
				// line.
				assEntry.set("seq", assEntries.size() + 1);
				// 描述
				msg += entry.get("percent") + "% ";

				DynamicObject orgDuty = entry.getDynamicObject("orgduty");
				// 兼容业务核算维度
				msg += orgdutyDisplayName + "-" + entry.getString("orgduty.name") + "/";
				if (orgDuty != null) {
					assEntry.set("orgduty", orgDuty);
				}
				assEntries.add(assEntry);

				// asssubentry
				DynamicObjectCollection asssubentries = assEntry.getDynamicObjectCollection("asssubentry");
				int subIndex = 0;
				String assInfo = "";
				String assTypeNumber = "";
				StringBuilder sbAssInfoImport = new StringBuilder(5);
				for (Map.Entry<String, String> dimEntry : fieldMap.entrySet()) {
					// Each mapped field key is read from the asset row. An empty value is skipped
					// unless the org allows empty dimensions; in that case a sub-row with assid 0
					// and an empty number is still written.
					DynamicObject basedata = (DynamicObject) entry.get(dimEntry.getValue());
					if (basedata == null && !enableDepreSetupNull){
						continue;
					}

					DynamicObjectType dynamicObjectType = (basedata == null) ? null : basedata.getDynamicObjectType();
					String nameProp = "name";
					String numberProp = "number";
					// Base data types may name their number and name fields differently, so the
					// property names come from the entity type when it is a BasedataEntityType;
					// otherwise the defaults "name" and "number" stay.
					if(dynamicObjectType instanceof BasedataEntityType){
						BasedataEntityType entityType = (BasedataEntityType) dynamicObjectType;
						nameProp = entityType.getNameProperty();
						numberProp = entityType.getNumberProperty();
					}
					Long baseDataId = (basedata == null) ? 0 : basedata.getLong("id");
					String baseDataNumber = (basedata == null) ? "" : basedata.getString(numberProp);
					String baseDataName = basedata == null ? "" : basedata.getString(nameProp);

					DynamicObject asssubEntry = FaOpUtils.getDyn(orm, asssubentries.getDynamicObjectType(), 2);
					asssubEntry.set("asstype", dimEntry.getKey());
					asssubEntry.set("assid", baseDataId);
					asssubEntry.set("seq", asssubentries.size() + 1);

					// assinfo joins dimensions with ";" and uses "code|id" within each, while the
					// import text uses "," and "typeNumber:dataNumber". Example: a type-1
					// dimension A with number n1 and data id 10 (number x), plus a type-2
					// dimension B with number n2 and no value, give assinfo "A|10;B|0" and import
					// text "n1:x,[2]n2:".
					if (assInfo.length() > 0) {
						assInfo += ";";
						// 运用在资产录入时引入明细
						sbAssInfoImport.append(",");
					}
					assInfo += dimEntry.getKey() + "|" + baseDataId;
					assTypeNumber = assTypeNumberMap.get(dimEntry.getKey());
					if (StringUtils.isEmpty(assTypeNumber)) {
						// 运用在资产录入时引入明细
						sbAssInfoImport.append("[2]");
						sbAssInfoImport.append(assTypeNumberMap.get("[2]" + dimEntry.getKey()));
						sbAssInfoImport.append(":");
						sbAssInfoImport.append(baseDataNumber);
					} else {
						// 运用在资产录入时引入明细
						sbAssInfoImport.append(assTypeNumber);
						sbAssInfoImport.append(":");
						sbAssInfoImport.append(baseDataNumber);
					}

					if (subIndex != 0) {
						msg += "/";
					}
					msg += assTypeNameMap.get(dimEntry.getKey()) + "-";
					// An empty base data name is shown as the text "null" in the description.
					msg += (StringUtils.isEmpty(baseDataName)) ? "null" : baseDataName;

					asssubentries.add(asssubEntry);
					subIndex++;
				}
				assEntry.set("assinfo", assInfo);
				// 运用在资产录入时引入明细
				assEntry.set("assinfoimport", sbAssInfoImport.toString());

				//把描述截取至500长度内
				if (msg.length() > 500) {
					// Cuts to 496 characters plus "...", 499 in total, so the stored description
					// stays within 500.
					msg = msg.substring(0, 496) + "...";
				}
				depreSplitSetUp.set("msg", msg);

				// 扩展属性
				if (!extPropKeys.isEmpty()) {
					// Skipped entirely when the entry form has no extension fields matching the
					// bill.
					fillEntryExtValue(extPropKeys, entry, assEntry);
				}
			}
		}

		//验证重复
		// Cards are grouped by their own setup's depreuse and beginperiod ids, one query per group.
		Map<List<Long>, Set<Long>> usePeriodCardIds = new HashMap<>();
		for (Map.Entry<Long, DynamicObject> setupEntry : depreSplitSetUps.entrySet()) {
			long depreUseid = setupEntry.getValue().getDynamicObject("depreuse").getLong("id");
			long periodid = setupEntry.getValue().getDynamicObject("beginperiod").getLong("id");
			usePeriodCardIds.computeIfAbsent(Arrays.asList(depreUseid, periodid), k -> new HashSet<>()).add(setupEntry.getKey());
		}
		for (Map.Entry<List<Long>, Set<Long>> usePeriod : usePeriodCardIds.entrySet()) {
			DynamicObject[] dupData = BusinessDataServiceHelper.load("fa_depresplitsetup",
					"id,realcard.id,realcard.billno", new QFilter[] {
							new QFilter("depreuse", "=", usePeriod.getKey().get(0)),
							new QFilter("beginperiod", "=", usePeriod.getKey().get(1)),
							new QFilter("realcard", "in", usePeriod.getValue()) });
			// Any match fails the save and names the first match's card.
			if(dupData != null && dupData.length > 0) {
				throw new KDBizException(String.format(ResManager.loadKDString("卡片“%s”已存在当期分摊配置。", "DepreSplitSetUpAddNewSaveOp_1", "fi-fa-opplugin",  new Object[0]),
						dupData[0].getDynamicObject("realcard").getString("billno")));
			}
		}

		// Raised when every row lacked an asset card, so there is nothing to save.
		if (depreSplitSetUps.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("请录入折旧分摊详情卡片信息。", "DepreSplitSetUpAddNewSaveOp_2", "fi-fa-opplugin", new Object[0]));
		}

		BigDecimal hundred = new BigDecimal("100");
		// 根据组织对分摊配置进行分组，组织启用参数分摊维度非空【enable_depresetup_null】校验所有维度都为空的行
		Map<Long, List<DynamicObject>> orgDepreSetupsMap4EnableNull = new HashMap<>();
		// Only setups of orgs that allow empty values are grouped here, because those orgs get the
		// all-empty checks in checkAllDimIsEmpty instead of the per-value checks below.
		for (DynamicObject setup : depreSplitSetUps.values()) {
			Long orgId = setup.getDynamicObject("org").getLong("id");
			boolean enableDepreSetupNull = orgEnableDepreSetupNullMap.get(orgId);
			if (!enableDepreSetupNull) {
				continue;
			}

			List<DynamicObject> enableNullDepreSetups = orgDepreSetupsMap4EnableNull.get(orgId);
			if (enableNullDepreSetups == null){
				enableNullDepreSetups = new ArrayList<>();
				orgDepreSetupsMap4EnableNull.put(orgId, enableNullDepreSetups);
			}
			// 组织下的所有分摊
			enableNullDepreSetups.add(setup);
		}

		// 根据组织的分摊维度是否都为空
		checkAllDimIsEmpty(orgDepreSetupsMap4EnableNull);

		// Percentages must total exactly 100 by compareTo, so 100.00 passes. The org duty plus
		// assinfo must be unique across a card's rows.
		for (DynamicObject setup : depreSplitSetUps.values()) {
			DynamicObjectCollection asstypesEntries = setup.getDynamicObjectCollection("asstypes");
			DynamicObjectCollection assEntries = setup.getDynamicObjectCollection("assentry");
			BigDecimal total = BigDecimal.ZERO;
			Set<String> assTotalKeySet = new HashSet<>();
			Long orgId = setup.getDynamicObject("org").getLong("id");
			boolean enableDepreSetupNull = orgEnableDepreSetupNullMap.get(orgId);
			for (DynamicObject assentry : assEntries) {
				total = total.add(assentry.getBigDecimal("percent"));
				DynamicObjectCollection assSubEntries = assentry.getDynamicObjectCollection("asssubentry");
				//为了保证分摊项的唯一性，即每个分摊项的分摊维度组合不能重复
				String totalKey = "orgduty|" + assentry.get("orgduty") + ";" + assentry.getString("assinfo");

				//未允许维度值为空时，缺少维度行即视为维度值为空
				if(assSubEntries.size() < asstypesEntries.size() && !enableDepreSetupNull ) {
					// With empty values disallowed, a row with fewer sub-rows than the setup has
					// dimensions means a value was skipped as empty.
					throw new KDBizException(ResManager.loadKDString("卡片分摊维度值不允许为空。", "DepreSplitSetUpAddNewSaveOp_3", "fi-fa-opplugin", new Object[0]));
				}

				for(DynamicObject subEntry : assSubEntries) {
					// Org duty sub-rows are exempt from the zero-id check, and the check does not
					// apply at all when the org allows empty values.
					if(!"bos_org_duty".equalsIgnoreCase(subEntry.getString("asstype")) && subEntry.getLong("assid") == 0 && !enableDepreSetupNull){
						throw new KDBizException(ResManager.loadKDString("卡片分摊维度值不允许为空。", "DepreSplitSetUpAddNewSaveOp_3", "fi-fa-opplugin", new Object[0]));
					}
				}

				// For example, two rows with the same org duty and assinfo "A|10" fail here even
				// if their percentages differ.
				if (assTotalKeySet.contains(totalKey)) {
					throw new KDBizException(String.format(ResManager.loadKDString("卡片%s的多个分摊比例的“分摊维度组合”重复。", "DepreSplitSetUpAddNewSaveOp_4", "fi-fa-opplugin", new Object[0]), setup.getDynamicObject("realcard").getString("number")));
				}
				assTotalKeySet.add(totalKey);
			}
			if (total.compareTo(hundred) != 0) {
				throw new KDBizException(String.format(ResManager.loadKDString("卡片“%s”分摊比例之和不等于1。", "DepreSplitSetUpAddNewSaveOp_5", "fi-fa-opplugin", new Object[0]), setup.getDynamicObject("realcard").getString("number")));
			}
		}

		// All setups go through a single save operation, and its result is handed to
		// FaCommonUtils.handleOperationResult before the message is logged.
		OperationResult result = SaveServiceHelper.saveOperate("fa_depresplitsetup",
				depreSplitSetUps.values().toArray(new DynamicObject[0]), OperateOption.create());
		FaCommonUtils.handleOperationResult(result);
		log.info(result.getMessage());
	}

	/**
	 * 校验各组织下分摊配置中的维度是否都为空
	 */
	private void checkAllDimIsEmpty(Map<Long, List<DynamicObject>> orgDepreSetupsMap4EnableNull) {
		// Holds only orgs that allow empty values, so nothing is checked when no org does.
		if (orgDepreSetupsMap4EnableNull == null || orgDepreSetupsMap4EnableNull.isEmpty()) {
			return;
		}

		for (Map.Entry<Long, List<DynamicObject>> iteEntry : orgDepreSetupsMap4EnableNull.entrySet()) {
			List<DynamicObject> depreSetups = iteEntry.getValue();

			//保存该分摊配置中维度是否都为空的标志(key维度字典，value是否都为空标志，true表示都为空，false表示部分或者全部不为空)
			Map<String, Boolean> allDimNullTagMap = new HashMap<>(16);
			// Both maps are rebuilt per organization, so a dimension counts as entirely empty only
			// across that org's own setups.
			Map<String, String> dimCode2NameMap  = new HashMap<>(16);
			if (CollectionUtils.isEmpty(depreSetups)) {
				continue;
			}

			for (DynamicObject depreSetup : depreSetups) {
				// 获取分摊配置组织下维度列表
				DynamicObjectCollection asstypesEntries = depreSetup.getDynamicObjectCollection("asstypes");
				//构建维度code与名称的映射关系
				asstypesEntries.stream().forEach(t -> {
					DynamicObject realAssType = t.getDynamicObject("fbasedataid");
					if (realAssType != null){
						String fbdtype = realAssType.getString("valuetype");
						DynamicObject sourceObj = null;
						String codeKey = "number";
						// Codes match the asstype keys written on sub-rows (value source number
						// for type 1, assistant type id for type 2), so the error message can show
						// display names.
						if ("1".equals(fbdtype)) {
							sourceObj = realAssType.getDynamicObject("valuesource");
						} else if ("2".equals(fbdtype)) {
							codeKey = "id";
							sourceObj = realAssType.getDynamicObject("assistanttype");
						}

						if (sourceObj != null) {
							String code = sourceObj.getString(codeKey);
							String displayName = sourceObj.getLocaleString("name").getLocaleValue();
							dimCode2NameMap.put(code, displayName);
						}
					}
				});

				DynamicObjectCollection assEntries = depreSetup.getDynamicObjectCollection("assentry");
				if (CollectionUtils.isEmpty(assEntries)) {
					continue;
				}

				for (DynamicObject assentry : assEntries) {
					DynamicObjectCollection assSubEntries = assentry.getDynamicObjectCollection("asssubentry");
					// A row with no sub-rows is skipped, so it never triggers the
					// at-least-one-value error.
					if (CollectionUtils.isEmpty(assSubEntries)) {
						continue;
					}

					//该行所有维度是否都为空
					boolean oneSubRowAllIsEmpty = true;
					// A dimension starts as all-empty when first seen and flips to false at its
					// first nonzero assid. A row whose sub-rows all have a zero or null id fails
					// at once.
					for (DynamicObject subEntry : assSubEntries) {
						String assType = subEntry.getString("asstype");
						if (!allDimNullTagMap.containsKey(assType)){
							allDimNullTagMap.put(assType, true);
						}

						Long assId = subEntry.getLong("assid");
						if (assId == null || assId == 0) {
							continue;
						}

						oneSubRowAllIsEmpty = false;
						// 该维度有数据，则修改该维度非空动态结果
						allDimNullTagMap.put(assType, false);
					}

					//每一行分摊维度都为空抛出异常
					if (oneSubRowAllIsEmpty) {
						throw new KDBizException(ResManager.loadKDString("每行至少应填一个维度值。",
								"DepreSplitSetUpAddNewSaveOp_6", "fi-fa-opplugin", new Object[0]));
					}
				}
			}

			//获取该组织下所有分摊行都为空的维度
			Set<String> allIsNullDimNames = new HashSet<>();
			// For example, if dimension B has id 0 in every row of the org's setups, its quoted
			// display name is listed in the error.
			for (Map.Entry<String, Boolean> entry : allDimNullTagMap.entrySet()) {
				if (entry.getValue()) {
					allIsNullDimNames.add("\"" + dimCode2NameMap.get(entry.getKey()) + "\"");
				}
			}

			//抛出异常
			if (CollectionUtils.isNotEmpty(allIsNullDimNames)) {
				throw new KDBizException(String.format(ResManager.loadKDString("核算维度%s不允许所有分摊行都为空。",
					"DepreSplitSetUpAddNewSaveOp_7", "fi-fa-opplugin", new Object[0]), allIsNullDimNames.stream().collect(Collectors.joining(","))));
			}
		}
	}

	/**
	 * Copies each extension value from the form row onto the assentry row, but only when the
	 * destination type has the same property and the value is not null; otherwise the destination
	 * keeps what it had.
	 */
	private void fillEntryExtValue(Set<String> extPropKeys, DynamicObject srcEntryRow, DynamicObject destEntryRow) {
		DataEntityPropertyCollection destRowProps = destEntryRow.getDataEntityType().getProperties();
		for (String extPropKey : extPropKeys) {
			Object extValue = srcEntryRow.get(extPropKey);
			if (destRowProps.get(extPropKey) == null || extValue == null) {
				continue;
			}

			destEntryRow.set(extPropKey, extValue);
		}
	}
}
