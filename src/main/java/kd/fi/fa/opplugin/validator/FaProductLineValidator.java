/*
 * Rejects save, submit and assetcardinitsave on the listed asset bills when a product line they
 * reference is not enabled within the scope of the bill's main business org. validate looks up the
 * bill's field layout in BILL_MAP. For each bill, getProductLine collects the non-zero product
 * line ids and intersects them with the lines enabled for that org. checkProductLine then flags
 * every header or entry value outside that set, quoting its number. The org-level filter and query
 * results are held in ThreadCache per org id, so bills of the same org share one query within a
 * thread.
 */
package kd.fi.fa.opplugin.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 校验单据中的产品线是否在可用范围内
 */
public class FaProductLineValidator extends AbstractValidator {


    /**
     * Operation keys that trigger the check; any other operation returns before a bill is read.
     */
    private static final List<String> OP_KEY = Arrays.asList("save", "submit", "assetcardinitsave");
    /**
     * 单据实体标识，主业务组织字段名，单据体标识，行体字段
     */
    private static final Map<String, ThreeTuple<String, String, String>> BILL_MAP =  new HashMap<>(5);

    static {
        BILL_MAP.put("fa_engineeringbill"	, new ThreeTuple<>("assetunit","assetsentryadd","productline"));
        BILL_MAP.put("fa_card_real"	, new ThreeTuple<>("assetunit","","productline"));
        BILL_MAP.put("fa_asset_card"	, new ThreeTuple<>("assetunit","","productline"));
        BILL_MAP.put("fa_initcard_real"	, new ThreeTuple<>("assetunit","","productline"));
        BILL_MAP.put("fa_asset_initcard"	, new ThreeTuple<>("assetunit","","productline"));
    }


    @Override
    public void validate() {
        String operateKey = getOperateKey();
        String entity = this.getEntityKey();
        ThreeTuple<String, String, String> threeTuple = BILL_MAP.get(entity);

        // Bill types without a BILL_MAP entry are skipped as well.
        if (!OP_KEY.contains(operateKey) || threeTuple == null) {
            return;
        }
        String mainOrgField = threeTuple.item1;//主业务组织字段名
        String entryField = threeTuple.item2;//单据体标识
        String productLineField = threeTuple.item3;//产品线字段名

        // The id and number paths built from productLineField are resolved against the header or
        // against each entry row, whichever checkProductLine receives.
        String productLineIdField = Fa.dot(productLineField, "id");
        String productLineNumberField = Fa.dot(productLineField, "number");

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject mainOrg = bill.getDynamicObject(mainOrgField);
            // Computed once per bill, this set holds only ids that are both used on the bill and
            // enabled, so membership in it is the whole test later.
            Set<Long> validProductLines = getProductLine(bill, entryField, productLineIdField, mainOrg.getLong("id"));
            // 判断是否存在单据体。有单据体的，需要循环拿明细，如果是头，就直接拿头数据
            if (StringUtils.isNotEmpty(entryField)) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryField);
                for (DynamicObject dynamicObject : entries) {
                    String message = checkProductLine(dynamicObject, productLineNumberField, productLineIdField, validProductLines);
                    if (message != null) {
                        addErrorMessage(dataEntity, message);
                    }
                }
            } else {
                String message = checkProductLine(bill, productLineNumberField, productLineIdField, validProductLines);
                if (message != null) {
                    addErrorMessage(dataEntity, message);
                }
            }
        }
    }


    /**
     * 获取单据中的产品线，其中包含单据体的，需要循环拿明细
     * @param bill 单据
     * @param entryField 单据体标识
     * @param productLineIdField 产品线id字段名
     * @param mainOrgId 组织id
     * @return Set<Long>可用的产品线id集合
     */
    private Set<Long> getProductLine(DynamicObject bill, String entryField, String productLineIdField, long mainOrgId) {
        // 获取单据中所有的产品线ID
        Set<Long> productLineIds = new HashSet<>(16);
        if (StringUtils.isNotEmpty(entryField)) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryField);
            for (DynamicObject entry : entries) {
                long productLineId = entry.getLong(productLineIdField);
                if (productLineId != 0) {
                    productLineIds.add(productLineId);
                }
            }
        } else {
            long productLineId = bill.getLong(productLineIdField);
            if (productLineId != 0) {
                productLineIds.add(productLineId);
            }
        }

        // When the bill has no product line, no query runs; checkProductLine then sees only zero
        // ids and reports nothing.
        if (productLineIds.size() == 0) {
            return new HashSet<>(0);
        }

        // 查询产品线id。用于判断是否全部为可用的产品线。
        QFilter acctFilter = ThreadCache.get("acctFilter-" + mainOrgId, () -> BaseDataServiceHelper.getBaseDataFilter("bd_productline", mainOrgId));
        QFilter enableFilter = new QFilter("enable", "=", "1");

        //查询可用的产品线id
        DynamicObjectCollection collection = ThreadCache.get("productLines-" + mainOrgId, () -> QueryServiceHelper.query("bd_productline", "id", new QFilter[]{acctFilter, enableFilter}));
        Set<Long> validProductLines = new HashSet<>(collection.size());
        for (DynamicObject productLine : collection) {
            long id = productLine.getLong("id");
            // Example: the bill uses 101 and 102 and the org enables 101 and 300, so the result is
            // {101} and 102 is reported.
            if (productLineIds.contains(id)) {
                validProductLines.add(id);
            }
        }
        return validProductLines;
    }

    /**
     * 校验
     * @param dynamicObject 分录行或单据头
     * @param productLineNumberField 产品线编码字段名
     * @param productLineIdField 产品线ID字段名
     * @param validProductLines 校验通过的产品线ID
     * @return 错误提示信息
     */
    private String checkProductLine(DynamicObject dynamicObject, String productLineNumberField, String productLineIdField, Set<Long> validProductLines) {
        long productLineId = dynamicObject.getLong(productLineIdField);
        // Zero means the field is empty, and an empty field always passes.
        if (productLineId != 0 && !validProductLines.contains(productLineId)) {
            String productLineNumber = dynamicObject.getString(productLineNumberField);
            return String.format(ResManager.loadKDString("产品线“%s”不在可用范围内，操作失败。", "FaProductLineValidator_0", "fi-fa-opplugin", new Object[0]), productLineNumber);
        }
        return null;
    }


}
