/*
 * Operation-plugin base for financial asset cards. It asks for extra fields, registers a common
 * validator, and writes card change records after an unaudit. It also gives subclasses helpers for
 * the estimated net residual value. getAssetBookNetResidualValRateMap builds a book → asset
 * category → residual rate map. queryRealCards and collectRealCardInfo fetch real cards and index
 * them by org and number. calcPreResidualVal reads both of these, so a subclass must build them
 * before calling it.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchByIsTaxBook;
import kd.fi.fa.business.busyrecord.utils.CardChgRecordUtils;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.business.utils.FaOpUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 财务卡片操作插件基类
 */
public class FaAbstractFinCardOp extends FinSwitchByIsTaxBook {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The superclass call runs first so the fields it requests stay in the list; the keys
        // added below are loaded in addition to them.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(Fa.dot("realcard", "mergedcard"));
        fieldKeys.add("realcardmasterid");
        fieldKeys.add("sourcetype");
        fieldKeys.add(Fa.dot("assetbook", "mxcloseperiod"));
        fieldKeys.add("billstatus");
        fieldKeys.add("createtime");
        fieldKeys.add("modifytime");
        fieldKeys.add("auditdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is added for every operation this plugin is bound to, on top of any the
        // superclass registers.
        e.addValidator(new FaFinCardCommonValidator());
    }

    /**
     * 财务卡片反审核后，记录卡片变动记录
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        String entityName = super.billEntityType.getName();
        // Change records are written only when both conditions hold: the entity is fa_card_fin and
        // the operation is unaudit, compared case-insensitively. A subclass bound to another
        // entity inherits this method but never triggers it.
        if (entityName.equals("fa_card_fin") && operationKey.equalsIgnoreCase("unaudit")) {
            CardChgRecordUtils.cardChgRecord4Undit4Card(entityName, e.getDataEntities());
        }
    }

    /**
     * 获取账簿-资产类别-净残值率的映射
     */
    protected Map<Long, Map<Long, BigDecimal>> getAssetBookNetResidualValRateMap(DynamicObject[] dataEntities) {
        // An empty batch returns an empty map without running any query.
        if (dataEntities.length == 0) {
            return new HashMap<>(0);
        }
        // 非导入和非API不直接映射预计净残值
        final Boolean apiOrImport = FaOpUtil.isApiOrImport(getOption());
        // Outside API or import calls the map stays empty. calcPreResidualVal then finds no rates
        // for any book and leaves preresidualval untouched.
        if (!apiOrImport) {
            return new HashMap<>(0);
        }
        // 账簿id集合
        Set<Long> assetBookIdSet = new HashSet<>(dataEntities.length);
        // 资产类别id集合
        Set<Long> assetCatIdSet = new HashSet<>(dataEntities.length);
        // The sets remove duplicate ids, so many cards in the same book or category cost one
        // lookup each.
        for (DynamicObject dataEntity : dataEntities) {
            assetBookIdSet.add(dataEntity.getLong("assetbook_id"));
            assetCatIdSet.add(dataEntity.getLong("assetcat_id"));
        }
        QFilter[] filters = new QFilter("id", "in", assetBookIdSet).toArray();
        // 获取账簿-资产类别-净残值比率
        // 账簿使用的折旧策略id集合
        Set<Long> depreSystemIdSet = new HashSet<>(dataEntities.length);
        // depreSysId:assetbookIds
        Map<Long, Set<Long>> depreSysAssetBookMap = new HashMap<>(dataEntities.length);
        // One query reads the depreciation system of every book; the first argument only names the
        // query. Each depresystem id is stored with the ids of all books it was read from.
        try (DataSet ds = QueryServiceHelper.queryDataSet(FinCardCalc.class.getName() + ".getNetResidualValRate", "fa_assetbook", Fa.comma("id", "depresystem"), filters, null)) {
            for (Row row : ds) {
                depreSystemIdSet.add(row.getLong("depresystem"));
                depreSysAssetBookMap.computeIfAbsent(row.getLong("depresystem"), k -> new HashSet<>(4)).add(row.getLong("id"));
            }
        }
        // The category long numbers are loaded because policy entries are matched by long number,
        // not by id.
        Map<Object, DynamicObject> assetCateMap = BusinessDataServiceHelper.loadFromCache("fa_assetcategory",
                Fa.comma("id", "longnumber"),
                new QFilter[]{new QFilter("id", "in", assetCatIdSet)});
        Map<Long, String> assetCateNumberMap = assetCateMap.values().stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getString("longnumber")));
        // 账簿id : 资产类别id : 净残值率
        Map<Long, Map<Long, BigDecimal>> assetBookNetResidualValRateMap = new HashMap<>(dataEntities.length);
        // Policy entries are loaded once per depreciation system, and every category is then
        // matched against them. A category with no matching entry gets no rate. For example, book
        // 10 uses system 5 and category 7 matches an entry with rate 0.05, giving {10: {7: 0.05}}.
        for (Long depreSysId : depreSystemIdSet) {
            Map<String, AssetPolicyEntryModel> policyEntryModelMap = AssetPolicyHelper.loadAssetPolicyEntryMap(depreSysId);
            for (Map.Entry<Long, String> assetCateEntry : assetCateNumberMap.entrySet()) {
                AssetPolicyEntryModel policyEntryModel = AssetPolicyHelper.matchEntryModelByLongNumber(assetCateEntry.getValue(), policyEntryModelMap);
                if (policyEntryModel != null) {
                    // The outer keys are the book ids found through depreSysAssetBookMap, and each
                    // inner map is created on first use.
                    for (Long assetBookId : depreSysAssetBookMap.get(depreSysId)) {
                        Map<Long, BigDecimal> rateMap = assetBookNetResidualValRateMap.computeIfAbsent(assetBookId,
                                k -> new HashMap<>(assetCatIdSet.size()));
                        rateMap.put(assetCateEntry.getKey(), policyEntryModel.getResidualValueRate());
                    }
                }
            }
        }
        return assetBookNetResidualValRateMap;
    }

    /**
     * 根据条件查询实物卡片信息
     */
    protected DynamicObjectCollection queryRealCards(QFilter[] filters) {
        // This returns plain query rows holding only the listed fields; the filters come entirely
        // from the caller.
        return QueryServiceHelper.query("fa_card_real",
                String.join(",", "id", "org", "headusedept", "assetcat", "billno", "number", "sourceflag", "realaccountdate", "billstatus", "masterid"),
                filters);
    }

    /**
     * 收集实物卡片信息
     *
     * @param realCardsMap 实物卡片信息
     * @return 是否存在不为导入的实物卡片
     */
    protected Boolean collectRealCardInfo(Set<String> numbersSet, Map<String, DynamicObject> realCardsMap, DynamicObjectCollection realCards) {
        // The flag ends up true if any card's sourceflag is not IMPORT, including a missing
        // sourceflag. Once set, it never goes back to false.
        boolean notImport = false;
        for (DynamicObject realCard : realCards) {
            // The key is the org value joined to the number with "-". calcPreResidualVal builds
            // the same shape from org_id and number, so the two must stay in step. A later card
            // with the same key replaces an earlier one.
            realCardsMap.put(realCard.getString("org") + "-" + realCard.getString("number"), realCard);
            numbersSet.add(realCard.getString("number"));
            if (!notImport && !"IMPORT".equals(realCard.getString("sourceflag"))) {
                notImport = true;
            }
        }
        return notImport;
    }

    /**
     * 计算预计净残值
     *
     * @param assetBookNetResidualValRateMap 账簿-资产类别-净残值率
     */
    protected void calcPreResidualVal(DynamicObject[] dataEntities, Map<String, DynamicObject> realCardsMap, Map<Long, Map<Long, BigDecimal>> assetBookNetResidualValRateMap) {
        for (DynamicObject fincard : dataEntities) {
            // 预计净残值
            if (fincard.getBoolean("calpreresidualval")) {
                DynamicObject assetBook = fincard.getDynamicObject("assetbook");
                if (assetBook != null) {
                    // A card with no real card under the same org-number key is skipped.
                    DynamicObject realCard = realCardsMap.get(fincard.getString("org_id") + "-" + fincard.getString("number"));
                    if (realCard != null) {
                        // 映射预计净残值
                        Map<Long, BigDecimal> netResidualValRateMap = assetBookNetResidualValRateMap.get(assetBook.getLong("id"));
                        // A book with no rates is skipped, which covers every book when the map
                        // was built outside API or import.
                        if (!CollectionUtils.isEmpty(netResidualValRateMap)) {
                            long assetCatId = fincard.getLong(Fa.id("assetcat"));
                            BigDecimal netResidualValRate = netResidualValRateMap.get(assetCatId);
                            BigDecimal originalVal = fincard.getBigDecimal("originalval");
                            final DynamicObject currency = fincard.getDynamicObject("basecurrency");
                            // The value comes from the original value, the category's rate and the
                            // base currency, and it overwrites preresidualval on the card.
                            BigDecimal preResidualVal = FinCardCalc.calcPreResidualVal(originalVal, netResidualValRate, currency);
                            fincard.set("preresidualval", preResidualVal);
                        }
                    }
                }
            }
        }
    }
}
