/*
 * Upgrade logs of asset-book data (one log table per upgrade, e.g. upgrad_fa_card_fin_capitdate):
 * one row per org and depreciation use, telling whether that book's data upgrade succeeded. A
 * book saved after the upgrade has nothing to upgrade, so its row is written as succeeded. Also
 * reads the per-org switch split.currentperiod.enable (current-period maintenance of business).
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * logTable is placed into the SQL text as given. It must name a log table with the columns fid,
 * forgid, fdepreuseid, fsuccess and fcreatetime.
 */
public class FaAssetBookDataUpgradeLogUtils {

    /**
     * The capitalization-date upgrade log read by checkCapitDateUpgradeStatus.
     */
    private static final String CAPITDATE_LOG = "upgrad_fa_card_fin_capitdate";

    /**
     * The fa_billparam parameter name for per-org current-period maintenance.
     */
    private static final String SPLIT_PARAM = "split.currentperiod.enable";

    /**
     * 为尚无日志的组织、折旧用途写入升级成功日志
     *
     * @param orgDepreUsePairs 每项为 {组织id, 折旧用途id}
     */
    public static void batchInsertLogByDB(List<Object[]> orgDepreUsePairs, String logTable) {
        Set<String> exists = new HashSet<>(orgDepreUsePairs.size());
        // Reads every existing row of the table, so duplicates are filtered in memory by an
        // "org_use" key.
        for (Map<String, Object> row : DB.query("SELECT forgid, fdepreuseid FROM " + logTable, new Object[0])) {
            exists.add(row.get("forgid") + "_" + row.get("fdepreuseid"));
        }
        List<Object[]> paramsList = new ArrayList<>(orgDepreUsePairs.size());
        for (Object[] pair : orgDepreUsePairs) {
            // add returns false for a key already in the table or earlier in the input, so each
            // pair is inserted at most once. For example, input [1,2],[1,2],[1,3] against a table
            // holding 1_3 inserts only 1,2.
            if (exists.add(pair[0] + "_" + pair[1])) {
                paramsList.add(new Object[]{pair[0], pair[1], Boolean.TRUE, new Date()});
            }
        }
        if (paramsList.isEmpty()) {
            return;
        }
        // Ids are generated after filtering, so their count matches the rows. Each parameter array
        // is then prefixed with its id, in the insert's column order.
        long[] ids = DB.genLongIds(logTable, paramsList.size());
        for (int i = 0; i < ids.length; i++) {
            Object[] params = paramsList.get(i);
            paramsList.set(i, new Object[]{ids[i], params[0], params[1], params[2], params[3]});
        }
        DB.executeBatch(DBRoute.of("fa"), "INSERT INTO " + logTable
                + " (fid, forgid, fdepreuseid, fsuccess, fcreatetime) VALUES (?, ?, ?, ?, ?)", paramsList);
    }

    /**
     * 删除组织、折旧用途的日志
     *
     * @param orgDepreUsePairs 每项为 {组织id, 折旧用途id}
     */
    public static void batchDeleteLogByDB(List<Object[]> orgDepreUsePairs, String logTable) {
        if (orgDepreUsePairs.isEmpty()) {
            return;
        }
        // Each pair becomes the parameters of one delete, so it must be exactly {org id,
        // depreciation use id} in that order.
        DB.executeBatch(DBRoute.of("fa"), "DELETE FROM " + logTable + " WHERE forgid = ? AND fdepreuseid = ?", orgDepreUsePairs);
    }

    /**
     * 组织的资本化日期升级未全部成功时不允许继续
     */
    public static void checkCapitDateUpgradeStatus(Collection<Long> orgIds) {
        if (orgIds.isEmpty()) {
            return;
        }
        // Only rows marked unsuccessful block the call; an org with no log row passes.
        StringBuilder sql = new StringBuilder("SELECT forgid FROM " + CAPITDATE_LOG + " WHERE fsuccess = ? AND forgid IN (");
        List<Object> params = new ArrayList<>(orgIds.size() + 1);
        params.add(Boolean.FALSE);
        for (Long orgId : orgIds) {
            // Adds one placeholder per org. For example, orgs [10,20] give "IN (?, ?)" with
            // parameters [false, 10, 20].
            sql.append(params.size() == 1 ? "?" : ", ?");
            params.add(orgId);
        }
        if (!DB.query(sql.append(')').toString(), params.toArray()).isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("资产账簿数据升级未完成，请稍后再试。",
                    "FaAssetBookDataUpgradeLogUtils_0", "fi-fa-business"));
        }
    }

    /**
     * 组织是否启用当期维护业务（按期分割开关）
     */
    public static boolean enableCurPeriodSplit(Long orgId) {
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgId);
        // The unboxing here relies on the map holding a value for every requested org.
        return enableCurPeriodSplit(orgIds).get(orgId);
    }

    /**
     * 各组织是否启用当期维护业务，每个组织都有值，无开关时为false
     */
    public static Map<Long, Boolean> enableCurPeriodSplit(Collection<Long> orgIds) {
        return FaBillParamUtils.getBooleanValueByOrgs(SPLIT_PARAM, orgIds);
    }

    /**
     * 是否全部已有开关的组织都启用了当期维护业务
     */
    public static boolean allOrgEnableCurPeriodSplit() {
        // True when no fa_billparam row for this parameter has a value other than "true". Orgs
        // without a row are not counted, and with no rows at all the result is true.
        return !QueryServiceHelper.exists("fa_billparam", new QFilter[]{
                new QFilter("param", "=", SPLIT_PARAM),
                new QFilter("value", "!=", String.valueOf(true))});
    }
}
