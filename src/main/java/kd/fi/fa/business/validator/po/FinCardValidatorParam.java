/*
 * One financial card to check, with the real card it belongs to.
 */
package kd.fi.fa.business.validator.po;

import kd.bos.dataentity.entity.DynamicObject;

public class FinCardValidatorParam {

    private final DynamicObject realCard;

    private final DynamicObject finCard;

    public FinCardValidatorParam(DynamicObject realCard, DynamicObject finCard) {
        this.realCard = realCard;
        this.finCard = finCard;
    }

    public DynamicObject getRealCard() {
        return realCard;
    }

    public DynamicObject getFinCard() {
        return finCard;
    }
}
