package kd.fi.fa.business.merge;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合并单服务
 */
public interface IFaMergeBillService {

    /**
     * 卡片最近一次合并（已审核合并单，卡片为转入卡片）的记账期间
     *
     * @param realCardMasterIds 实物卡片主id
     * @return “折旧用途id_实物卡片主id” -> 最近一次合并期间（bd_period）；未做过合并的卡片不在其中
     */
    Map<String, DynamicObject> findCardLatestMergedPeriod(Set<Long> realCardMasterIds);
}
