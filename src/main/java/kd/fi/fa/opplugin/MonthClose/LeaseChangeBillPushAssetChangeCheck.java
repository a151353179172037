/*
 * Period-close check that fails while an organisation still has lease change bills with push
 * status A at or before the closing period. execute first finds the organisation's main asset book
 * through FaBizUtils. If there is no main book, the check fails. If the context's sub-application
 * id differs from that book's depreuse value, the check passes without querying. Only for the main
 * book does it run one existence query on fa_lease_change_bill. The four private builders return
 * the localized messages for each outcome.
 */
package kd.fi.fa.opplugin.MonthClose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 结账检查：校验租赁变更单是否已全部下推资产变更单
 * @Description 仅主账簿需校验
 */
public class LeaseChangeBillPushAssetChangeCheck implements IClosePeriodCheckPlugin {

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        Long orgId = context.getOrgId();
        String subBizAppId = context.getSubBizAppId();
        // 主账簿判断
        DynamicObject mainBookDynObj = FaBizUtils.getAsstBookByOrg(orgId, Fa.comma("depreuse"));
        if (Objects.isNull(mainBookDynObj)) {
            CheckResult checkResult = new CheckResult();
            checkResult.setIsSuccess(false);
            checkResult.setMessages(Collections.singletonList(buildNoMainBookMsg()));
            return checkResult;
        }
        CheckResult checkResult;
        // The depreuse value, read as text, is compared with the context's sub-application id, and
        // any mismatch is reported as a non-main-book close that needs no check.
        if (!mainBookDynObj.getString("depreuse").equals(subBizAppId)) {
            checkResult = new CheckResult();
            checkResult.setIsSuccess(true);
            checkResult.setMessages(Collections.singletonList(buildNotMainBookMsg()));
            return checkResult;
        }

        // The result starts as success and is switched to failure only when the query below finds
        // a row.
        checkResult = new CheckResult(); checkResult.setMessages(Collections.singletonList(buildSuccessMsg()));
        checkResult.setIsSuccess(Boolean.TRUE);

        Long periodId = context.getPeriodId();
        List<QFilter> qFilterList = new ArrayList(3);
        qFilterList.add(new QFilter("org", "=", orgId));
        // Because the filter is <= on period ids, bills from earlier periods that still have push
        // status A also block the close, not only those of the closing period.
        qFilterList.add(new QFilter("amortizationperiod", "<=", periodId));
        qFilterList.add(new QFilter("pushstatus", "=", "A"));
        // exists only asks whether one matching row is present, so a single pending bill fails the
        // check and no count is reported.
        boolean exists = QueryServiceHelper.exists("fa_lease_change_bill", qFilterList.toArray(new QFilter[0]));
        if (exists) {
            checkResult.setMessages(Collections.singletonList(buildFailMsg()));
            checkResult.setIsSuccess(Boolean.FALSE);
        }
        return checkResult;
    }

    private static String buildNotMainBookMsg() {
        return ResManager.loadKDString("非主账簿结账，无需校验。", "LeaseChangeBillPushAssetChangeCheck_3", "fi-fa-opplugin", new Object[0]);
    }

    private static String buildNoMainBookMsg() {
        return ResManager.loadKDString("查询不到主账簿。", "LeaseChangeBillPushAssetChangeCheck_2", "fi-fa-opplugin", new Object[0]);
    }

    private static String buildSuccessMsg() {
        return ResManager.loadKDString("租赁变更单全部下推完成。", "LeaseChangeBillPushAssetChangeCheck_0", "fi-fa-opplugin", new Object[0]);
    }

    private static String buildFailMsg() {
        return ResManager.loadKDString("存在未下推资产变更单的租赁变更单。", "LeaseChangeBillPushAssetChangeCheck_1", "fi-fa-opplugin", new Object[0]);
    }
}
