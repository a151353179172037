/*
 * Runs invalidate on depreciation split setups and checks which are allowed and what changes. A
 * setup becomes invalid only if the book's current period 103012 is later than its begin period
 * and the same card has no setup starting later. The valid one gets end period 103012, and its
 * card's rows in the period-103012 summary are rebuilt. The summary starts as two 50% rows of 25
 * for card 103101.
 */
package kd.fi.fa.opplugin.depresetup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class DepreSplitSetupInvalidOpTest {
    @Test
    void invalidEndsSetupAtCurrentPeriodAndRebuildsSummaryOfItsCard() {
        // %d placeholders take the setup id, the card and the begin period. All setups are status
        // C for org 103001 and use 103002.
        String setup = "{'id': %d, 'status': 'C', 'org': 103001, 'depreuse': 103002, 'realcard': %d, 'beginperiod': %d, 'endperiod': 99999999999}";
        FaTestData.load("{"
                + "'fa_assetbook': [{'id': 103021, 'org': 103001, 'depreuse': 103002, 'curperiod': 103012}],"
                + "'fa_billparam': [{'id': 103031, 'org': 103001, 'param': 'closeMQdepre2syn', 'value': 'true', 'enable': true}],"
                + "'fa_card_fin': [{'id': 103111, 'realcardmasterid': 103101, 'org': 103001, 'depreuse': 103002, 'bizperiod': 103012, 'endperiod': 99999999999, 'monthdepre': 50}],"
                + "'fa_depre_sum': [{'id': 103801, 'org': 103001, 'depreuse': 103002, 'period': 103012, 'totaldepreamount': 50,"
                + "'detailentry': [{'realcard': 103101, 'percent': 50, 'amount': 25}, {'realcard': 103101, 'percent': 50, 'amount': 25}]}],"
                + "'fa_depresplitsetup': [" + String.format(setup, 103701, 103101, 103011) + "," + String.format(setup, 103702, 103103, 103012) + ","
                + String.format(setup, 103703, 103102, 103011) + "," + String.format(setup, 103704, 103102, 103013) + "]}");
        // 103702 begins at 103012, the current period itself. 103703 is on card 103102, which also
        // has 103704 starting at 103013.
        OperationResult result = FaTestData.run("invalid", "fa_depresplitsetup", 103701L, 103702L, 103703L);
        assertEquals(Arrays.asList(103701L), result.getSuccessPkIds());
        assertEquals("账簿当前期间晚于折旧分摊设置生效期间，才允许失效。\n存在后续期间的折旧分摊设置，无法失效。\n", FaTestData.messages(result));
        assertEquals(103012L, FaTestData.value("select fendperiodid from t_fa_depresplitsetup where fid = 103701"));
        // After the rebuild, card 103101 has one row at 100% carrying the card's full monthly 50,
        // replacing the two 25 rows.
        assertEquals("100.00:50.00", FaTestData.value("select group_concat(cast(fpercent as decimal(10,2)) || ':' || cast(famount as decimal(10,2))) from t_fa_depre_sumentry where fid = 103801"));
    }
}
