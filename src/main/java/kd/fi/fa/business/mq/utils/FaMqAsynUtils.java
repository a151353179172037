/*
 * Rebuilds the depreciation split details of one org, depreciation use and period by delegating to
 * DepreSplitSum, passing the same period as both start and end.
 */
package kd.fi.fa.business.mq.utils;

import kd.fi.fa.business.depretask.DepreSplitSum;

/**
 * 折旧数据的异步同步：消息队列消费或手工刷新时重建折旧分摊
 */
public class FaMqAsynUtils {

    /**
     * 手工刷新：重建组织、折旧用途在该期间的折旧汇总的全部分摊明细
     */
    public static void manualRefreshData(Long orgId, Long depreUseId, Long periodId) {
        new DepreSplitSum().updateDepreSplit4SetUp(orgId, depreUseId, periodId, periodId, false, null);
    }
}
