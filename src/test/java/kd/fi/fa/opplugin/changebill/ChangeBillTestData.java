/*
 * Builds the shared fixture for the change-bill tests. load inserts one org-771 setup through
 * FaTestData.load and then loads the caller's bill JSON in a second call, so bills can refer to
 * the cards, book, periods and change items by id and can add rows of their own. fin builds each
 * financial-card row inside that fixture, with the values the tests compare before-values against.
 */
package kd.fi.fa.opplugin.changebill;

import kd.fi.fa.FaTestData;

/** Org 771 with its main book, two cards (real 77001/77002, financial 77011/77012) and change items. */
public final class ChangeBillTestData {
    private ChangeBillTestData() {
    }

    public static void load(String bills) {
        // Period 77602 is named P2 and is the book's current period, so bills dated outside
        // February 2026 fall outside it. The relation row from 772 to 771 is what lets a change of
        // asset org to 772 pass save while 773 fails. Profit center 7791 is the only one set up
        // for org 771, and change type 7701 has no items.
        FaTestData.load("{'bos_org_biz_relation': [{'id': 771, 'fromorg': 772, 'toorg': 771}], 'bos_org_structure': [{'id': 771, 'view': 9, 'org': 772, 'isleaf': true}],"
                + "'bd_profitcenter': [{'id': 7791, 'org': 771, 'enable': true}],"
                + "'fa_billparam': [{'id': 7701, 'org': 771, 'param': 'enable_profit_center', 'value': 'true', 'enable': true}, {'id': 7702, 'org': 771, 'param': 'change_empty', 'value': 'true', 'enable': true}],"
                + "'bd_period': [{'id': 77601, 'periodtype': 77, 'begindate': '2026-01-01', 'enddate': '2026-01-31'}, {'id': 77602, 'name': 'P2', 'periodtype': 77, 'begindate': '2026-02-01', 'enddate': '2026-02-28'},"
                + "{'id': 77603, 'periodtype': 77, 'begindate': '2026-03-01', 'enddate': '2026-03-31'}],"
                + "'fa_depreuse': [{'id': 771, 'number': 'U1', 'name': 'D1'}], 'fa_depremethod': [{'id': 7761, 'type': '1'}, {'id': 7762, 'type': '5'}],"
                + "'fa_assetcategory': [{'id': 7751, 'longnumber': '77a'}, {'id': 7752, 'longnumber': '77b'}],"
                + "'fa_assetbook': [{'id': 771, 'org': 771, 'depreuse': 771, 'ismainbook': true, 'status': 'C', 'periodtype': 77, 'startperiod': 77601, 'curperiod': 77602}],"
                + "'fa_change_item': [{'id': 7711, 'number': 'originalval', 'topic': 'fa_card_fin', 'enable': true, 'isgenvoucher': true, 'ischange': true, 'backfield': 'initoriginalval'},"
                + "{'id': 7713, 'number': 'assetname', 'name': '资产名称', 'topic': 'fa_card_real', 'enable': true}],"
                + "'fa_change_type': [{'id': 7701, 'number': '09'}],"
                + "'fa_card_real': [{'id': 77001, 'number': 'R1', 'masterid': 77001, 'org': 771, 'bizstatus': 'READY', 'assetcat': 7751, 'assetamount': 1},"
                + "{'id': 77002, 'number': 'R2', 'masterid': 77002, 'org': 771, 'bizstatus': 'READY', 'assetcat': 7751, 'assetamount': 1}],"
                + "'fa_card_fin': [" + fin(77011, 77001) + ", " + fin(77012, 77002) + "]}");
        // The bills go in after the fixture, so their card, book and change-type ids already exist
        // when they load.
        FaTestData.load(bills);
    }

    /**
     * The number is 'R' plus the real id minus 77000, so real card 77002 gives "R2", the same
     * number as its real card. The audit tests show how initoriginalval -1 behaves: the audit
     * replaces it with the pre-change original value 1000, but a value already set, such as 900,
     * is kept.
     */
    public static String fin(int id, int real) {
        return "{'id': " + id + ", 'number': 'R" + (real - 77000) + "', 'org': 771, 'realcard': " + real + ", 'realcardmasterid': " + real
                + ", 'depreuse': 771, 'assetbook': 771, 'assetcat': 7751, 'period': 77602, 'bizperiod': 77602, 'endperiod': 99999999999,"
                + " 'finaccountdate': '2026-01-10', 'capitdate': '2026-01-10', 'depremethod': 7761, 'isdepre': true, 'originalval': 1000,"
                + " 'accumdepre': 100, 'monthdepre': 10, 'preusingamount': 60, 'initoriginalval': -1}";
    }
}
