/*
 * Once the operation's transaction has committed, hands each bill's org, depreuse and period to
 * FaMqAsynUtils.manualRefreshData as a task on a thread pool that carries the request context. It
 * does nothing when there are no bills.
 */
package kd.fi.fa.opplugin.depresum;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.threads.ThreadPools;
import kd.fi.fa.business.mq.utils.FaMqAsynUtils;

public class FaDepreSplitRefresh extends AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKey = e.getFieldKeys();
        fieldKey.add("org");
        fieldKey.add("depreuse");
        fieldKey.add("period");
        fieldKey.add("assetbook");
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        if (bills == null || bills.length == 0) {
            return;
        }
        for (DynamicObject bill : bills) {
            // These ids are captured by the lambda below, so they are read here and not inside the
            // task.
            Long orgId = bill.getLong("org.id");
            Long depreUseId = bill.getLong("depreuse.id");
            Long periodId = bill.getLong("period.id");
            // Each bill gets its own task, even when several bills share the same org, use and
            // period.
            ThreadPools.executeOnceIncludeRequestContext("FA_RESPLIT_THREAD", () -> {
                FaMqAsynUtils.manualRefreshData(orgId, depreUseId, periodId);
            });
        }
    }
}
