/*
 * The amount fields of a card, read and written by FinCardCalc without knowing how the card holds
 * them.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;

public interface IObjWrapper {

    BigDecimal getBigDecimal(String key);

    void set(String key, Object value);
}
