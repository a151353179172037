/*
 * Audit of workload bills. The workload of a card in a period drives the card's workload-method
 * depreciation of that period, so after the transaction the audited (or, through the unaudit
 * subclass, unaudited) bills go out on the card message queue with the operation key, and the
 * depreciation of their cards is worked out again from it.
 */
package kd.fi.fa.opplugin.workload;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.fa.business.mq.FaMqBusyEnum;
import kd.fi.fa.business.mq.utils.FaSendMqUtils;

/**
 * 工作量审核
 */
public class FaWorkLoadAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        FaSendMqUtils.sendCardMq(e.getDataEntities(), FaMqBusyEnum.CARD, e.getOperationKey());
    }
}
