/*
 * Runs after asset books are saved. It writes an upgrade-log row for each book's org and depreuse
 * pair. For every org that has no split.currentperiod.enable parameter yet, it inserts one by
 * direct SQL, with its value set by customer status and org split state. Validation is left to
 * FaAssetBookSaveValidator.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

public class FaAssetBookSaveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(FaAssetBookSaveOp.class);

    /**
     * The four placeholders take the id, org, creation date and value. All other columns are fixed
     * in the statement.
     */
    private static String SQL_INSERT = "INSERT INTO t_fa_billparam (fid, forgid, fcreatedate, fparam, fvalue, fenable, fsyspre, fbizcloudid, fbizappid, fparamtypeid, fcanmodify) " +
            "VALUES(?, ?, ?, 'split.currentperiod.enable', ?, '1', '1', '83bfebc8000002ac', '83bfebc800001aac', 1819718086002160640, '0');";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("depreuse");
        fieldKeys.add("startperiod");
        fieldKeys.add("ismainbook");
        fieldKeys.add("depreuse.taxdepre");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FaAssetBookSaveValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        //为尚无开关的组织初始化按期分割开关
        DynamicObject[] dataEntities = e.getDataEntities();
        // The set keeps each org once, while the pair list keeps one entry per saved book.
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        List<Object[]> orgDepreUsePairs = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            Long orgId = data.getLong(Fa.id("org"));
            Long depreUseId = data.getLong(Fa.id("depreuse"));
            orgIds.add(orgId);
            orgDepreUsePairs.add(new Object[]{orgId, depreUseId});
        }

        //日志
        FaAssetBookDataUpgradeLogUtils.batchInsertLogByDB(orgDepreUsePairs, "upgrad_fa_card_fin_capitdate");

        //新增开关
        DynamicObjectCollection billParams = QueryServiceHelper.query("fa_billparam", Fa.comma("org"), new QFilter[]{
                new QFilter("org", "in", orgIds),
                new QFilter("param", "=", "split.currentperiod.enable"),
        });
        // Orgs that already have the parameter are removed, so only orgs without one get a new
        // row.
        Set<Long> existOrgIds = new HashSet<>(billParams.size());
        billParams.stream().forEach(t -> existOrgIds.add(t.getLong("org")));
        orgIds.removeAll(existOrgIds);
        if (CollectionUtils.isNotEmpty(orgIds)) {
            insertBillParams(orgIds);
        }
    }

    private void insertBillParams(Set<Long> orgIds) {
        // 非新客户且全部组织已启用按期分割时，开关默认开启
        final boolean isNewCustomer = FaBizUtils.isNewCustomer();
        final boolean allSuccess = FaAssetBookDataUpgradeLogUtils.allOrgEnableCurPeriodSplit();
        List<Object[]> paramsList = new ArrayList<>(orgIds.size());
        // Exactly one id is made per org up front, and i walks the same iteration order to pair
        // each id with its org.
        long[] ids = DB.genLongIds("t_fa_billparam", orgIds.size());
        int i = 0;
        for (Long orgId : orgIds) {
            paramsList.add(new Object[]{ids[i], orgId, new Date(), String.valueOf(!isNewCustomer && allSuccess)});
            i++;
        }
        DB.executeBatch(DBRoute.of("fa"), SQL_INSERT, paramsList);
    }
}
