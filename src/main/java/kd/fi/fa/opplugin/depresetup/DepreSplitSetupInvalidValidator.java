/*
 * Checks whether depreciation split setups may be invalidated. It gathers the distinct org, use
 * and card ids and loads the matching asset books in one query, mapped by org_depreuse. It then
 * groups the entities by org, use and begin period. Three checks follow: the book's current period
 * must be after the begin period, the cards must have no later setups, and no voucher may exist
 * for current or later summaries. All three checks run, so one entity can collect several errors.
 */
package kd.fi.fa.opplugin.depresetup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;

public class DepreSplitSetupInvalidValidator extends AbstractDepreSplitSetupValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		// Sets remove duplicate ids before they are used in the IN filters of the book query.
		Set<Long> orgPks = new HashSet<>(4);
		Set<Long> depreUseIds = new HashSet<>(2);
		Set<Long> cardIds = new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dataModel = dataEntity.getDataEntity();
			long orgId = dataModel.getLong(Fa.id("org"));
			long depreUseId = dataModel.getLong(Fa.id("depreuse"));
			long cardId = dataModel.getLong(Fa.id("realcard"));
			orgPks.add(orgId);
			depreUseIds.add(depreUseId);
			cardIds.add(cardId);
		}

		// 查询资产账簿上的当前期间
		DynamicObject[] orgBooks = BusinessDataServiceHelper.load("fa_assetbook", 
				Fa.comma("org", "depreuse", "curperiod"), 
				new QFilter[] {
								new QFilter("org", "in", orgPks),
								new QFilter("depreuse", "in", depreUseIds)
							});
		// Collectors.toMap throws IllegalStateException if two loaded books share the same org and
		// depreuse, because no merge function is given.
		Map<String, DynamicObject> orgBookMap = Arrays.stream(orgBooks).collect(
				Collectors
						.toMap(book -> book.getLong(Fa.id("org")) + "_" + book.getLong(Fa.id("depreuse")), book -> book));
		
		
		Map<String, List<ExtendedDataEntity>> orgGroupMap = new HashMap<>(4);
		// 根据组织、折旧用途和生效期间分组
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dataModel = dataEntity.getDataEntity();
			long orgId = dataModel.getLong(Fa.id("org"));
			long depreUseId = dataModel.getLong(Fa.id("depreuse"));
			long periodId = dataModel.getLong(Fa.id("beginperiod"));
			// The begin period is part of the key so that setups with different start periods stay
			// in separate groups. validateDepreSum reads back only the first two parts.
			List<ExtendedDataEntity> orgDatas = orgGroupMap.computeIfAbsent(orgId + "_" + depreUseId + "_" + periodId, k -> new ArrayList<>(100));
			orgDatas.add(dataEntity);
		}

		validatePeriod(dataEntities, orgBookMap);

		validateFutureSetup(orgGroupMap, cardIds, ResManager.loadKDString("存在后续期间的折旧分摊设置，无法失效。", "DepreSplitSetupInvalidValidator_0", "fi-fa-opplugin"));

		validateDepreSum(orgGroupMap, orgBookMap);
	}

	// 账簿当前期间晚于生效期间才可失效
	private void validatePeriod(ExtendedDataEntity[] dataEntities, Map<String, DynamicObject> orgBookMap) {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dataModel = dataEntity.getDataEntity();
			long orgId = dataModel.getLong(Fa.id("org"));
			long depreUseId = dataModel.getLong(Fa.id("depreuse"));
			long beginPeriod = dataModel.getLong(Fa.id("beginperiod"));

			DynamicObject bookInfo = orgBookMap.get(orgId + "_" + depreUseId);
			// Period ids are compared numerically, so this check relies on ids rising with period
			// order. For example, begin 5 and current 5 fails, while begin 5 and current 6 passes.
			long currentPeriod = bookInfo.getLong(Fa.id("curperiod"));

			// 当前期间未晚于生效期间时不允许失效
			if (beginPeriod >= currentPeriod) {
				addErrorMessage(dataEntity, 
						ResManager.loadKDString("账簿当前期间晚于折旧分摊设置生效期间，才允许失效。", "DepreSplitSetupInvalidValidator_1", "fi-fa-opplugin"));
			}
		}
	}

	// 当前期间或后续期间的折旧汇总已生成凭证时不允许失效
	private void validateDepreSum(Map<String, List<ExtendedDataEntity>> orgGroupMap, Map<String, DynamicObject> orgBookMap) {
		for (Map.Entry<String, List<ExtendedDataEntity>> orgEntry : orgGroupMap.entrySet()) {
			String key = orgEntry.getKey();
			// The key is split back into numbers. This works because each part is a numeric id
			// that contains no underscore.
			long orgId = Long.parseLong(key.split("_")[0]);
			long depreUseId = Long.parseLong(key.split("_")[1]);
			String bookKey = orgId + "_" + depreUseId;
			// 获取当前期间
			DynamicObject bookInfo = orgBookMap.get(bookKey);
			long currentPeriod = bookInfo.getLong(Fa.id("curperiod"));
			// One voucher lookup is made per group. When it finds a voucher, every entity in the
			// group gets the error.
			boolean hasVoucher = FaDepreUtil.hasVoucher(orgId, depreUseId, currentPeriod, true);
			if (!hasVoucher) {
				continue;
			}
			for (ExtendedDataEntity dataEntity : orgEntry.getValue()) {
				addErrorMessage(dataEntity, 
						ResManager.loadKDString("当前期间或后续期间的折旧汇总已经生成凭证，无法失效。", "DepreSplitSetupInvalidValidator_2", "fi-fa-opplugin"));
			}
		}
	}

}
