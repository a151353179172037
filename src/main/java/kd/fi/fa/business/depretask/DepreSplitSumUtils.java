/*
 * Helpers of the depreciation split summary. The intelligent whitelist (fa_intelli_whitelist)
 * lists the bills whose depreciation is summed again by the intelligent check.
 */
package kd.fi.fa.business.depretask;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class DepreSplitSumUtils {

    /**
     * 删除单据的智能白名单数据
     *
     * @param billIds    单据id
     * @param entityName 单据实体
     */
    public static void deleteIntelliWhitelist(Long[] billIds, String entityName) {
        if (billIds == null || billIds.length == 0) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from t_fa_intelli_whitelist where fentityname = ? and ", entityName);
        sql.appendIn(" fbillid ", billIds);
        DB.execute(DBRoute.of("fa"), sql);
    }
}
