/*
 * Close-book log of asset books (fa_closebook_log): one row per close or reopen of a book's
 * period, with the book, org, depreciation use, period, operation type, operator and time.
 */
package kd.fi.fa.business.closebook;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CloseBookHelper {

    /**
     * 生成一条未保存的关账日志
     *
     * @param optType 操作类型，取 FaOptStatusEnum 的 type
     */
    public static DynamicObject buildLogInfo(Object assetBookId, Long periodId, Object orgId, Object depreUseId, String optType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fa_closebook_log");
        log.set("assetbook_id", assetBookId);
        log.set("org_id", orgId);
        log.set("depreuse_id", depreUseId);
        log.set("period_id", periodId);
        log.set("opttype", optType);
        log.set("operator_id", RequestContext.get().getCurrUserId());
        log.set("opttime", new Date());
        return log;
    }
}
