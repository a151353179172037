package kd.fi.fa.business.utils;

import java.math.BigDecimal;

/**
 * Opening-value (back) fields of the cards: an amount field holds INIT_DECIMAL_VAL and a basedata
 * field -1 until the first change in the period writes the value before that change.
 */
public class FaCardInitFieldUtil {
    public static final BigDecimal INIT_DECIMAL_VAL = new BigDecimal("-1");
}
