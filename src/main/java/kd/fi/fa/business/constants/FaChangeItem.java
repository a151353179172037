package kd.fi.fa.business.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the change items (fa_change_item); a field entry's field is "topic.number".
 */
public class FaChangeItem {
    /**
     * The preset change items that affect depreciation: the financial card's depreciation fields
     * and the real card's use status.
     */
    public static final List<String> SYS_INIT_DEPRE_ITEM = Collections.unmodifiableList(Arrays.asList(
            "fa_card_fin.originalval", "fa_card_fin.accumdepre", "fa_card_fin.preresidualval",
            "fa_card_fin.preusingamount", "fa_card_fin.depredamount", "fa_card_fin.depremethod",
            "fa_card_fin.isdepre", "fa_card_fin.capitdate", "fa_card_fin.adddeprerule",
            "fa_card_real.usestatus"));
}
