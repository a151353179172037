/*
 * Fills in the net residual value rate on merge bill entries when it is empty or zero. The value
 * is copied from each entry's linked financial card. Inbound entries are processed first, then the
 * outbound entries nested under every inbound entry.
 */
package kd.fi.fa.opplugin.merge;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @Description: 合并单字段填充工具类。
 */
public class FaMergeBillFieldFillUtils {

    private FaMergeBillFieldFillUtils() {
    }

    /**
     * 合并单残值率（转入/转出分录）为空或为0时，从对应财务卡片带出净残值率。
     */
    public static void processResidualRate(DynamicObject dataEntity) {
        DynamicObjectCollection inEntries = dataEntity.getDynamicObjectCollection("inentryentity");

        fillResidualRate(inEntries, "innetresidualvalrate", "infincard");

        for (DynamicObject inEntry : inEntries) {
            DynamicObjectCollection outEntries = inEntry.getDynamicObjectCollection("outentryentity");
            fillResidualRate(outEntries, "outnetresidualvalrate", "outfincard");
        }
    }

    /**
     * An entry whose rate is already non-zero is kept. Otherwise the card's netresidualvalrate is
     * copied in, and an entry with no linked card is left unchanged.
     */
    private static void fillResidualRate(DynamicObjectCollection entries, String rateField, String finCardField) {
        for (DynamicObject entry : entries) {
            BigDecimal rate = entry.getBigDecimal(rateField);
            if (rate != null && rate.compareTo(BigDecimal.ZERO) != 0) {
                continue;
            }
            DynamicObject finCard = entry.getDynamicObject(finCardField);
            if (finCard != null) {
                entry.set(rateField, finCard.getBigDecimal("netresidualvalrate"));
            }
        }
    }
}
