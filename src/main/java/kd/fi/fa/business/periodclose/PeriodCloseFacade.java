/*
 * Period close of asset books. periodUnClose reverses the last close of an enabled book: its
 * current period goes back to the period before it. A book at its start period has nothing to
 * reverse.
 */
package kd.fi.fa.business.periodclose;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.PeriodUtil;

public class PeriodCloseFacade {

    /**
     * 反结账一期：账簿当前期间退回上一期间
     */
    public void periodUnClose(long assetBookId) {
        DynamicObject book = BusinessDataServiceHelper.loadSingle(assetBookId, "fa_assetbook", "status,startperiod,curperiod");
        if (!"C".equals(book.getString("status"))) {
            throw new KDBizException(ResManager.loadKDString("资产账簿未启用，不能反结账。", "PeriodCloseFacade_0", "fi-fa-business"));
        }
        long curPeriodId = book.getLong("curperiod_id");
        if (curPeriodId == book.getLong("startperiod_id")) {
            throw new KDBizException(ResManager.loadKDString("当前期间为启用期间，不能反结账。", "PeriodCloseFacade_1", "fi-fa-business"));
        }
        DynamicObject prePeriod = PeriodUtil.getPreviousPeriod(curPeriodId, false);
        if (prePeriod == null) {
            throw new KDBizException(ResManager.loadKDString("找不到上一期间，不能反结账。", "PeriodCloseFacade_2", "fi-fa-business"));
        }
        book.set("curperiod_id", prePeriod.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{book});
    }
}
