package kd.fi.fa.business.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the change bill (fa_change_dept).
 */
public class FaChangeBill {
    /**
     * Source types of change bills that another bill generates in the same operation from the
     * cards' stored values: "4" lease change, "8" lease partial termination. Their before values
     * are not checked again against the cards.
     */
    public static final List<String> IGNORE_SOURCE_TYPE = Collections.unmodifiableList(Arrays.asList("4", "8"));
}
