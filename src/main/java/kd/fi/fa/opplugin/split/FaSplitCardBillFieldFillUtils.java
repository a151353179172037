/*
 * Fills the depreciation-related fields of each split-after row from either an asset policy or the
 * split-before card. processAftEntryFields makes two passes over the split-before rows. The first
 * pass defaults an empty financial category to the management category and collects each distinct
 * book and category pair that differs from the source card's category; each pair is then looked up
 * once. The second pass fills each row: rows whose category is empty or equal to the source card's
 * go to fillFromSourceCard, and the rest go to fillFromPolicyWithFallback with the cached policy,
 * which may be null.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;

/**
 * helper=财产类别政策表中根据资产类别带出的一系列字段
 *
 */
public class FaSplitCardBillFieldFillUtils {

	/**
	 * Divisor that turns a policy's residual value rate, held as a percentage, into a fraction
	 * before it is written to the row.
	 */
	private static final BigDecimal HUNDRED = new BigDecimal("100");

	private FaSplitCardBillFieldFillUtils() {
	}

	/**
	 * 根据拆分后分录中的资产类别，填充拆分后分录中的固定资产卡片信息
	 */
	public static void processAftEntryFields(DynamicObject dataEntity) {
		// 收集会计类别，再根据账簿查询策略
		DynamicObjectCollection befEntry = dataEntity.getDynamicObjectCollection("assetsplitentry");
		// 收集需要带策略的 key=bookId_finCatId，value=[bookId, finCatId]
		Map<String, long[]> policyKeys = new HashMap<>();

		for (DynamicObject bef : befEntry) {
			DynamicObject befFinCard = bef.getDynamicObject("bef_fincard");
			// A row without a source card adds no lookup key. The second pass then builds a key
			// with book 0 and finds no policy, and with no card to fall back on it leaves the
			// policy-path fields as they are.
			if (befFinCard == null) {
				continue;
			}
			long assetBookId = befFinCard.getLong("assetbook_id");
			DynamicObject srcFinAssetCat = befFinCard.getDynamicObject("assetcat");
			long srcFinCatId = srcFinAssetCat != null ? srcFinAssetCat.getLong("id") : 0L;

			DynamicObjectCollection aftEntry = bef.getDynamicObjectCollection("subassetsplitentry");
			for (DynamicObject aft : aftEntry) {
				DynamicObject finAssetCat = aft.getDynamicObject("aft_finassetcat");
				// 当会计类别为空时，使用管会类别
				if (finAssetCat == null || finAssetCat.getLong("id") == 0L) {
					DynamicObject assetCat = aft.getDynamicObject("aft_assetcat");
					if (assetCat != null && assetCat.getLong("id") != 0L) {
						// Writing the management category back into the row matters because the
						// second pass rereads aft_finassetcat; without this write the row would be
						// treated as having no category.
						aft.set("aft_finassetcat", assetCat);
						finAssetCat = assetCat;
					}
				}
				long finCatId = finAssetCat != null ? finAssetCat.getLong("id") : 0L;
				// 未选资产类别，或资产类别与拆分前分录的一致，跳过查询策略，直接从拆分前分录取值
				if (finCatId == 0L || finCatId == srcFinCatId) {
					continue;
				}
				String key =  assetBookId + "_" + finCatId;
				// The key joins book and category, e.g. book 100 and category 7 give 100_7;
				// putIfAbsent keeps one entry however many rows share the pair, so each pair is
				// queried once.
				policyKeys.putIfAbsent(key, new long[]{assetBookId, finCatId});
			}
		}

		// 按账簿和会计类别查询策略模型
		Map<String, AssetPolicyEntryModel> policyCache = new HashMap<>(policyKeys.size());
		for (Map.Entry<String, long[]> entry : policyKeys.entrySet()) {
			long[] ids = entry.getValue();
			AssetPolicyEntryModel policy = AssetPolicyHelper.getAssetPolicyEntryModelByBook(ids[0], ids[1]);
			// A pair with no policy is left out of the cache, so its rows later get a null policy
			// and take every value from the source card.
			if (policy != null) {
				policyCache.put(entry.getKey(), policy);
			}
		}

		// 遍历拆分后分录，填充字段
		for (DynamicObject bef : befEntry) {
			DynamicObject befFinCard = bef.getDynamicObject("bef_fincard");
			DynamicObjectCollection aftEntry = bef.getDynamicObjectCollection("subassetsplitentry");
			// Both ids default to 0 when the row has no source card, matching the first pass,
			// which collected no key for such rows.
			long srcFinCatId = 0L;
			long assetBookId = 0L;
			if (befFinCard != null) {
				DynamicObject srcFinAssetCat = befFinCard.getDynamicObject("assetcat");
				srcFinCatId = srcFinAssetCat != null ? srcFinAssetCat.getLong("id") : 0L;
				assetBookId = befFinCard.getLong("assetbook_id");
			}

			for (DynamicObject aft : aftEntry) {
				DynamicObject finAssetCat = aft.getDynamicObject("aft_finassetcat");
				long finCatId = finAssetCat != null ? finAssetCat.getLong("id") : 0L;
				// 未选资产类别，或资产类别与拆分前分录的一致，直接从拆分前分录取值
				if (finCatId == 0L || finCatId == srcFinCatId) {
					fillFromSourceCard(aft, befFinCard);
					continue;
				}
				// 资产类别不同，从策略表查值，映射到分录对应列，未查到则容错使用拆分前取值
				String key = assetBookId + "_" + finCatId;
				// The key is built exactly as in the first pass, so every pair for which the
				// lookup returned a policy is found here.
				AssetPolicyEntryModel policy = policyCache.get(key);
				fillFromPolicyWithFallback(aft, befFinCard, policy);
			}
		}
	}

	/**
	 * 根据策略填充拆分后分录字段，策略中没查到的，从拆分前卡片取值
	 */
	private static  void fillFromPolicyWithFallback(DynamicObject aft, DynamicObject befFinCard, AssetPolicyEntryModel policy) {
		// 资本化日期 = 原卡片中资本化日期
		if (aft.getDate("aft_capitdate") == null && befFinCard != null) {
			// Every field below is written only when the row's current value is null, zero or a
			// zero id, so values already entered on the row are kept. The capitalisation date
			// comes from the source card on this path, never from the policy.
			aft.set("aft_capitdate", befFinCard.getDate("capitdate"));
		}

		// 折旧计提：为空时才填
		if (aft.get("aft_isdepre") == null) {
			if (policy != null) {
				// The policy stores a no-depreciation flag, so it is negated: a policy with
				// noDepre true makes the row not depreciate.
				aft.set("aft_isdepre", !policy.getNoDepre());
			} else if (befFinCard != null) {
				aft.set("aft_isdepre", befFinCard.getBoolean("isdepre"));
			}
		}

		// 附加折旧规则
		if (aft.get("aft_adddeprerule") == null || aft.getLong("aft_adddeprerule_id") == 0L) {
			if (policy != null && policy.getAddDepreRuleId() != 0L) {
				aft.set("aft_adddeprerule", policy.getAddDepreRule());
			} else if (befFinCard != null) {
				aft.set("aft_adddeprerule", befFinCard.getDynamicObject("adddeprerule"));
			}
		}

		// 预计净残值率
		BigDecimal currentRate = aft.getBigDecimal("aft_netresidualvalrate");
		if (currentRate == null || currentRate.compareTo(BigDecimal.ZERO) == 0) {
			if (policy != null && policy.getResidualValueRate() != null) {
				// The policy rate is a percentage; dividing by 100 to six places with half-up
				// rounding turns 5 into 0.050000 and 3.3333333 into 0.033333.
				BigDecimal rate = policy.getResidualValueRate().divide(HUNDRED, 6, RoundingMode.HALF_UP);
				aft.set("aft_netresidualvalrate", rate);
			} else if (befFinCard != null) {
				// The source card's rate is copied without the division applied to the policy
				// rate.
				aft.set("aft_netresidualvalrate", befFinCard.getBigDecimal("netresidualvalrate"));
			}
		}

		// 折旧方法
		if (aft.get("aft_depremethod") == null || aft.getLong("aft_depremethod_id") == 0L) {
			if (policy != null && policy.getDepreMethodId() != null && policy.getDepreMethodId() != 0L) {
				aft.set("aft_depremethod", policy.getDepreMethod());
			} else if (befFinCard != null) {
				aft.set("aft_depremethod", befFinCard.getDynamicObject("depremethod"));
			}
		}

		// 预计使用量
		BigDecimal currentPreUsing = aft.getBigDecimal("aft_preusingamount");
		if (currentPreUsing == null || currentPreUsing.compareTo(BigDecimal.ZERO) == 0) {
			// A zero usage amount in the policy counts as unset and falls through to the source
			// card, the same as a missing one.
			if (policy != null && policy.getPreUsingAmount() != null && policy.getPreUsingAmount().compareTo(BigDecimal.ZERO) != 0) {
				aft.set("aft_preusingamount", policy.getPreUsingAmount());
			} else if (befFinCard != null) {
				aft.set("aft_preusingamount", befFinCard.getBigDecimal("preusingamount"));
			}
		}

		// 工作总量单位
		if (aft.get("aft_workloadunit") == null || aft.getLong("aft_workloadunit_id") == 0L) {
			if (policy != null && policy.getWorkloadUnitId() != null && policy.getWorkloadUnitId() != 0L) {
				aft.set("aft_workloadunit", policy.getWorkloadUnit());
			} else if (befFinCard != null) {
				aft.set("aft_workloadunit", befFinCard.getDynamicObject("workloadunit"));
			}
		}
	}

	/**
	 * 从拆分前卡片填充拆分后分录字段
	 */
	private static void fillFromSourceCard(DynamicObject aft, DynamicObject befFinCard) {
		// With no source card there is nothing to copy, so the row keeps all its current values.
		if (befFinCard == null) {
			return;
		}
		// 会计类别
		DynamicObject finCat = aft.getDynamicObject("aft_finassetcat");
		if (finCat == null || finCat.getLong("id") == 0L) {
			// Only this path fills the category, copying the source card's category into a row
			// that had none; rows sent down the policy path already have a category.
			aft.set("aft_finassetcat", befFinCard.getDynamicObject("assetcat"));
		}

		// 折旧计提
		if (aft.get("aft_isdepre") == null) {
			aft.set("aft_isdepre", befFinCard.getBoolean("isdepre"));
		}

		// 附加折旧规则
		if (aft.get("aft_adddeprerule") == null || aft.getLong("aft_adddeprerule_id") == 0L) {
			aft.set("aft_adddeprerule", befFinCard.getDynamicObject("adddeprerule"));
		}

		// 资本化日期
		if (aft.getDate("aft_capitdate") == null) {
			aft.set("aft_capitdate", befFinCard.getDate("capitdate"));
		}

		// 预计净残值率
		BigDecimal rate = aft.getBigDecimal("aft_netresidualvalrate");
		if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
			aft.set("aft_netresidualvalrate", befFinCard.getBigDecimal("netresidualvalrate"));
		}

		// 折旧方法
		if (aft.get("aft_depremethod") == null || aft.getLong("aft_depremethod_id") == 0L) {
			aft.set("aft_depremethod", befFinCard.getDynamicObject("depremethod"));
		}

		// 预计使用量
		BigDecimal preUsing = aft.getBigDecimal("aft_preusingamount");
		if (preUsing == null || preUsing.compareTo(BigDecimal.ZERO) == 0) {
			aft.set("aft_preusingamount", befFinCard.getBigDecimal("preusingamount"));
		}

		// 工作总量单位
		if (aft.get("aft_workloadunit") == null || aft.getLong("aft_workloadunit_id") == 0L) {
			aft.set("aft_workloadunit", befFinCard.getDynamicObject("workloadunit"));
		}
	}
}
