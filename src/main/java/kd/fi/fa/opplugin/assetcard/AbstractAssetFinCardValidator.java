/*
 * Validates a batch of asset cards by collecting the financial cards under each card's "finentry",
 * pairing each asset card with each of its financial cards as one FinCardValidatorParam, and
 * running a caller-supplied check over a FinCardValidator built from those pairs. The check is
 * given to the constructor, and a null check makes validate() do nothing. The check returns
 * messages keyed by index into the parameter list. realCardIndexMap turns each of those indexes
 * back into the position of the owning data entity, so each message is attached to the right asset
 * card.
 */
package kd.fi.fa.opplugin.assetcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.business.validator.po.FinCardValidatorParam;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaAssetCardUtils;

public class AbstractAssetFinCardValidator extends AbstractValidator {
    /**
     * Takes the built FinCardValidator and returns error messages keyed by the index of the
     * FinCardValidatorParam they belong to; a null or empty result means no errors.
     */
    private final Function<FinCardValidator, Map<Integer, List<String>>> validateFunction;

    public AbstractAssetFinCardValidator(Function<FinCardValidator, Map<Integer, List<String>>> validateFunction) {
        this.validateFunction = validateFunction;
    }

    @Override
    public void validate() {
        if (validateFunction == null) {
            return;
        }

        // Primary keys of the asset cards in data-entity order, passed to getFinCardsForOperate
        // together with the collected financial cards.
        Object[] realCardIds = Arrays.stream(getDataEntities()).map(v -> v.getDataEntity().getPkValue()).toArray();
        // Set when any card in the batch has sourceflag SPLIT; the depreciation methods of every
        // collected financial card are then reloaded, not only those of split cards.
        boolean isSplitCard = false;
        List<DynamicObject> assetCardFinList = new ArrayList<>(dataEntities.length);
        Set<Long> depreMethodIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject assetCard = dataEntity.getDataEntity();
            String sourceFlag = assetCard.getString("sourceflag");
            if (SourceFlagEnum.SPLIT.name().equals(sourceFlag)) {
                isSplitCard = true;
            }
            DynamicObjectCollection assetCardFins = assetCard.getDynamicObjectCollection("finentry");
            for (DynamicObject entry : assetCardFins) {
                DynamicObject finCard = entry.getDynamicObject("fincard");
                if (null == finCard) {
                    continue;
                }
                // Ids are gathered into a set so that duplicates collapse and one cache load below
                // covers every financial card.
                depreMethodIds.add(finCard.getLong(Fa.id("depremethod")));
                assetCardFinList.add(finCard);
            }
        }
        // 拆分来源的卡片重新加载完整的折旧方法
        if (!depreMethodIds.isEmpty() && isSplitCard) {
            Map<Object, DynamicObject> depreMethodCache = BusinessDataServiceHelper.loadFromCache(depreMethodIds.toArray(), "fa_depremethod");
            for (DynamicObject fincard : assetCardFinList) {
                // Replaces the depremethod reference with the fully loaded object; an id missing
                // from the cache makes get return null, and depremethod is set to null.
                fincard.set("depremethod", depreMethodCache.get(fincard.getLong(Fa.id("depremethod"))));
            }
        }
        DynamicObject[] finCards = FaAssetCardUtils.getFinCardsForOperate(getOption(), realCardIds, assetCardFinList);

        List<FinCardValidatorParam> validatorParams = new ArrayList<>();
        // 实物卡片id -> 数据包下标
        Map<Long, Integer> realCardIndexMap = new HashMap<>(dataEntities.length);
        // 实物卡片id -> 财务卡片
        Map<Long, List<DynamicObject>> realFinMap = new HashMap<>(dataEntities.length);
        // Groups financial cards by realcard id, e.g. two financial cards with realcard 100 give
        // one list of two, which later yields two params for that asset card.
        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getLong(Fa.id("realcard"));
            List<DynamicObject> finCardList = realFinMap.computeIfAbsent(realCardId, v -> new ArrayList<>());
            finCardList.add(finCard);
        }
        // Params are appended in data-entity order; an asset card with no financial card gets an
        // error and no realCardIndexMap entry, so its cards are never validated.
        for (int i = 0; i < getDataEntities().length; i++) {
            ExtendedDataEntity dataEntity = getDataEntities()[i];
            DynamicObject realCard = dataEntity.getDataEntity();
            long realCardId = realCard.getLong("id");
            List<DynamicObject> finCardList = realFinMap.get(realCardId);
            if (finCardList == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("实物卡片未找到对应的财务卡片。", "AbstractAssetFinCardValidator_0", "fi-fa-opplugin", new Object[0]));
            } else {
                finCardList.stream().forEach(finCard -> {
                    FinCardValidatorParam param = new FinCardValidatorParam(realCard, finCard);
                    validatorParams.add(param);
                });
                realCardIndexMap.put(realCardId, i);
            }
        }
        FinCardValidator validator = FinCardValidator.getInstanceForAssetCard(validatorParams);
        // When the operation variable split_from_init_card parses as true, the validator skips its
        // capitalization date check.
        if (getOption().containsVariable("split_from_init_card") && Boolean.parseBoolean(getOption().getVariableValue("split_from_init_card"))) {
            validator.setSkipCapitDateValidate(true);
        }
        Map<Integer, List<String>> errInfo = validateFunction.apply(validator);
        if (errInfo == null || errInfo.isEmpty()) {
            return;
        }

        // 错误信息按校验参数下标回写到对应的实物卡片数据包
        for (Map.Entry<Integer, List<String>> entry : errInfo.entrySet()) {
            Integer paramIndex = entry.getKey();
            List<String> errMsgList = entry.getValue();
            // Example: if position 0 has two financial cards and position 1 has one, param indexes
            // 0 and 1 resolve to position 0 and index 2 to position 1.
            FinCardValidatorParam param = validatorParams.get(paramIndex);
            DynamicObject realCard = param.getRealCard();
            long realCardId = realCard.getLong("id");
            Integer realCardIndex = realCardIndexMap.get(realCardId);
            // Every param was created in the else branch that also filled realCardIndexMap, so a
            // lookup by the param's real card id finds a position.
            ExtendedDataEntity dataEntity = getDataEntities()[realCardIndex];
            errMsgList.forEach(v -> addErrorMessage(dataEntity, v));
        }
    }
}
