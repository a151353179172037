/*
 * Checks of financial card data. For a card depreciated by the workload method, the workload unit
 * and a positive expected total workload are required, and the workload already depreciated may
 * not exceed the expected total. Cards of other methods pass. The messages name the card number
 * when one is given.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class CheckFaFinCardDataUtil {

    private CheckFaFinCardDataUtil() {
    }

    /**
     * @param depreMethodObj 折旧方法（DynamicObject 或 id）
     * @param workLoadUnitObj 工作总量单位
     * @param preUsingAmountObj 预计总工作量
     * @param depredAmountObj 已折旧工作量
     * @param numberObj 资产编码，可为空
     * @return 校验不通过的提示，通过时为空
     */
    public static Set<String> checkPreUsingAmountAndDepredAmount(Object depreMethodObj, Object workLoadUnitObj, Object preUsingAmountObj,
            Object depredAmountObj, Object numberObj) {
        Set<String> msgs = new LinkedHashSet<>(2);
        Object depreMethodId = depreMethodObj instanceof DynamicObject ? ((DynamicObject) depreMethodObj).getPkValue() : depreMethodObj;
        if (depreMethodId == null || !FaChangeBillUtil.getAllTypeIsWorkLoad().contains(depreMethodId)) {
            return msgs;
        }
        String number = numberObj == null ? "" : numberObj.toString();
        if (workLoadUnitObj == null) {
            msgs.add(String.format(ResManager.loadKDString("卡片%s采用工作量法，工作总量单位不能为空。", "CheckFaFinCardDataUtil_0",
                    "fi-fa-business", new Object[0]), number));
        }
        BigDecimal preUsingAmount = toDecimal(preUsingAmountObj);
        BigDecimal depredAmount = toDecimal(depredAmountObj);
        if (preUsingAmount.signum() <= 0) {
            msgs.add(String.format(ResManager.loadKDString("卡片%s采用工作量法，预计总工作量必须大于0。", "CheckFaFinCardDataUtil_1",
                    "fi-fa-business", new Object[0]), number));
        } else if (depredAmount.compareTo(preUsingAmount) > 0) {
            msgs.add(String.format(ResManager.loadKDString("卡片%s的已折旧工作量不能大于预计总工作量。", "CheckFaFinCardDataUtil_2",
                    "fi-fa-business", new Object[0]), number));
        }
        return msgs;
    }

    private static BigDecimal toDecimal(Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
