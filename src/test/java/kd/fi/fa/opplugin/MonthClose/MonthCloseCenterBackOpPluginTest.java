/*
 * Runs the monthcloseback operation on fa_monthclose_back, which moves an asset book's current
 * period back to the chosen one. Periods 120001 to 120006 are loaded once as months 1 to 6 of one
 * year, and each test loads its own books. book builds main books whose max closed period is the
 * one before the current period. A passing entity sets the book's current period to the target and
 * its max closed period to the period before, pulls the org's lease init back too, and writes a
 * reopen log.
 */
package kd.fi.fa.opplugin.MonthClose;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.FaTestData;

class MonthCloseCenterBackOpPluginTest {
    @BeforeAll
    static void periods() {
        // Depreciation use 120012 is the tax one, and books under it are the ones the tax-book
        // start check compares with.
        StringBuilder s = new StringBuilder("{'fa_depreuse': [{'id': 120011}, {'id': 120012, 'taxdepre': true}], 'bd_period': [");
        // Builds period ids 120001 to 120006 by appending m to 12000, which works only while m has
        // one digit. Each period ends on the 28th of month m.
        for (int m = 1; m <= 6; m++) {
            s.append(m == 1 ? "" : ",").append("{'id': 12000").append(m).append(", 'periodtype': 120000, 'periodyear': 2026, 'periodnumber': ")
                    .append(m).append(", 'enddate': '2026-0").append(m).append("-28'}");
        }
        FaTestData.load(s.append("]}").toString());
    }

    private static String book(long id, long org, long start, long cur) {
        // mxcloseperiod is computed as cur - 1 on the id, which is the period before only because
        // the ids run consecutively; for cur 120005 it is 120004.
        return "{'id': " + id + ", 'org': " + org + ", 'depreuse': 120011, 'ismainbook': true, 'status': 'C', 'autoopen': true,"
                + " 'startperiod': " + start + ", 'curperiod': " + cur + ", 'mxcloseperiod': " + (cur - 1) + "}";
    }

    @Test
    void movesBookBackLogsReopenAndPullsLeaseInitBack() {
        // Book 120201 and the lease init of the same org are both at period 120005, and the entity
        // asks for 120003.
        FaTestData.load("{'fa_assetbook': [" + book(120201, 120101, 120001, 120005) + "],"
                + "'fa_lease_init': [{'id': 120301, 'org': 120101, 'startperiod': 120001, 'curperiod': 120005}],"
                + "'fa_monthclose_back': [{'id': 120401, 'org': 120101, 'depreuse': 120011, 'curperiod': 120003}]}");
        OperationResult result = FaTestData.run("monthcloseback", "fa_monthclose_back", 120401L);
        // Appending the messages to the flag makes any message show in a failing assertion.
        assertEquals("true", result.isSuccess() + FaTestData.messages(result));
        // The current period becomes 120003, and max closed becomes the period before, 120002.
        assertEquals("120003,120002", FaTestData.value("select fcurperiodid || ',' || fmxcloseperiodid from t_fa_assetbook where fid = 120201"));
        // The org's lease init follows the book back to 120003.
        assertEquals(120003L, FaTestData.value("select fcurperiodid from t_fa_lease_init where fid = 120301"));
        // There is one reopen log row, on the target period.
        assertEquals("reopen,120003", FaTestData.value("select fopttype || ',' || fperiodid from t_fa_closebook_log where fassetbookid = 120201"));
    }

    @Test
    void eachEntityTakesTheBookOfItsOwnDepreciationUse() {
        // Orgs 120121 and 120123 have main books at 120005. Org 120122 has only tax book 120222,
        // at 120004, and org 120123 also has tax book 120224, which starts at 120003.
        FaTestData.load("{'fa_assetbook': [" + book(120221, 120121, 120001, 120005) + "," + book(120223, 120123, 120001, 120005) + ","
                + "{'id': 120222, 'org': 120122, 'depreuse': 120012, 'status': 'C', 'startperiod': 120001, 'curperiod': 120004},"
                + "{'id': 120224, 'org': 120123, 'depreuse': 120012, 'status': 'C', 'startperiod': 120003, 'curperiod': 120005}],"
                + "'fa_monthclose_back': [{'id': 120421, 'org': 120121, 'depreuse': 120011, 'curperiod': 120003},"
                + "{'id': 120423, 'org': 120123, 'depreuse': 120011, 'curperiod': 120002}, {'id': 120422, 'org': 120122, 'depreuse': 120012, 'curperiod': 120002}]}");
        // Entity 120421 goes back to 120003. 120423 asks for 120002, which is before its org's tax
        // book start of 120003. 120422 uses the tax depreciation use, so it works on tax book
        // 120222.
        OperationResult result = FaTestData.run("monthcloseback", "fa_monthclose_back", 120421L, 120423L, 120422L);
        assertEquals("选择期间不能小于税务账簿启用期间，请重新选择。\n", FaTestData.messages(result));
        // By book id: 120221 went to 120003 and tax book 120222 to 120002, while 120223 and 120224
        // stay at 120005 because 120423 was refused.
        assertEquals("120003,120002,120005,120005", FaTestData.value("select listagg(fcurperiodid, ',') within group (order by fid)"
                + " from t_fa_assetbook where fid between 120221 and 120224"));
    }

    @Test
    void refusesPeriodsOutsideBookTaxBookAndMigrationRange() {
        // Five main books: 120211 starts at 120002, and 120212 is at 120004. Org 120113 has tax
        // book 120216, which starts at 120003, and org 120114 has a migration record at 120002.
        // 120215 starts at 120001 and is still there.
        FaTestData.load("{'fa_assetbook': [" + book(120211, 120111, 120002, 120004) + "," + book(120212, 120112, 120001, 120004) + ","
                + book(120213, 120113, 120001, 120005) + "," + book(120214, 120114, 120001, 120004) + "," + book(120215, 120115, 120001, 120001) + ","
                + "{'id': 120216, 'org': 120113, 'depreuse': 120012, 'status': 'C', 'startperiod': 120003}],"
                + "'fa_migrate_record': [{'id': 120311, 'org': 120114, 'period': 120002}], 'fa_monthclose_back': ["
                + "{'id': 120411, 'org': 120111, 'depreuse': 120011, 'curperiod': 120001}, {'id': 120412, 'org': 120112, 'depreuse': 120011, 'curperiod': 120006},"
                + "{'id': 120413, 'org': 120113, 'depreuse': 120011, 'curperiod': 120003}, {'id': 120414, 'org': 120114, 'depreuse': 120011, 'curperiod': 120002},"
                + "{'id': 120415, 'org': 120115, 'depreuse': 120011, 'curperiod': 120001}]}");
        OperationResult result = FaTestData.run("monthcloseback", "fa_monthclose_back", 120411L, 120412L, 120413L, 120414L, 120415L);
        // There is one message per entity, in order. Period 120001 is before the start 120002, and
        // 120006 is after the current 120004. 120003 is refused even though it equals the tax
        // book's start of 120003. 120002 is the migration period, named in the message by its end
        // date. The last book is still in its start period.
        assertEquals("选择期间小于启用期间，请重新选择\n选择期间大于当前期间，请重新选择\n选择期间不能小于税务账簿启用期间，请重新选择。\n"
                + "不能反结账到异构迁移日期2026-02-28对应期间以及之前的期间。\n当前期间为启用期间\n", FaTestData.messages(result));
        // refused books keep their periods, get no reopen log and are no success
        assertEquals(Collections.emptyList(), result.getSuccessPkIds());
        // group_concat runs over the single book 120212, and a sub-count of close-book logs for
        // books 120211 to 120215 is appended to its two periods.
        assertEquals("120004,120003,0", FaTestData.value("select group_concat(fcurperiodid || ',' || fmxcloseperiodid) || ','"
                + " || (select count(*) from t_fa_closebook_log where fassetbookid between 120211 and 120215) from t_fa_assetbook where fid = 120212"));
    }
}
