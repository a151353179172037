/*
 * IObjWrapper over a card held as a DynamicObject. A missing amount reads as zero.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectWrapper implements IObjWrapper {

    private final DynamicObject obj;

    public DynamicObjectWrapper(DynamicObject obj) {
        this.obj = obj;
    }

    @Override
    public BigDecimal getBigDecimal(String key) {
        BigDecimal value = obj.getBigDecimal(key);
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public void set(String key, Object value) {
        obj.set(key, value);
    }
}
