/*
 * Checks that each split-after row with a financial category has an asset policy for that category
 * under the depreciation system of the source card's book. For every such row it loads the book
 * from cache, takes the book's depreciation system and calls the policy lookup only to see whether
 * it fails. Any exception's message becomes an error that names both row positions.
 */
package kd.fi.fa.opplugin.split;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.AssetPolicyUtil;

/**
 * 拆分单校验，会计类别+折旧体系，是否存在财产类别政策表
 */
public class FaSplitCardBillPolicyValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject splitBill = dataEntity.getDataEntity();
            DynamicObjectCollection befSplitEntries = splitBill.getDynamicObjectCollection("assetsplitentry");
            int befIndex = 0;
            for (DynamicObject befSplit : befSplitEntries) {
                befIndex++;
                DynamicObjectCollection aftSplitEntries = befSplit.getDynamicObjectCollection("subassetsplitentry");
                // Row positions count from 1, and the split-after count restarts for each
                // split-before row, so a message can name the row at each level.
                int aftIndex = 0;
                for (DynamicObject aftSplit : aftSplitEntries) {
                    aftIndex++;
                    DynamicObject finAssetCat = aftSplit.getDynamicObject("aft_finassetcat");
                    // 资产类别为空不判断
                    if (finAssetCat != null && finAssetCat.getLong("id") != 0L) {
                        // 取拆分前卡片所在账簿的折旧体系
                        DynamicObject befFinCard = befSplit.getDynamicObject("bef_fincard");
                        // Without a source card there is no book to take a depreciation system
                        // from, so the row is skipped.
                        if (befFinCard == null) {
                            continue;
                        }
                        Object assetBookPk = befFinCard.getDynamicObject("assetbook").getPkValue();
                        // The book is loaded by its key from the cache to read its depreciation
                        // system field.
                        DynamicObject assetBook4DB = BusinessDataServiceHelper.loadSingleFromCache(assetBookPk, "fa_assetbook");
                        Object depSystemId = assetBook4DB.getDynamicObject("depresystem").getPkValue();
                        // The lookup's result is discarded; only whether it throws matters. For
                        // example, a failure at split-before row 2, split-after row 1 is reported
                        // with positions 2 and 1, followed by the exception's message.
                        try{
                            // 用于校验，如果查不到，则getByDepreSystemAndCat方法会触发校验异常
                            AssetPolicyUtil.getByDepreSystemAndCat(depSystemId, finAssetCat.getPkValue());
                        } catch (Exception e) {
                            // 拆分前分录第【】行-拆分后分录第【】行：xxx
                            addErrorMessage(dataEntity,
                                            String.format(
                                                    ResManager.loadKDString("拆分前分录第%1$s行-拆分后分录第%2$s行：%3$s",
                                                                            "FaSplitCardBillPolicyValidator_0",
                                                                            "fi-fa-opplugin", new Object[0]),
                                                    befIndex, aftIndex, e.getMessage()));
                        }

                    }

                }
            }
        }
    }
}
