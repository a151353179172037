/*
 * Checks that a part-termination bill has a pushed clear bill before that clear bill is deleted,
 * and that the bill has not already produced a change bill; each failing condition adds its own
 * error, so one bill can report both.
 */
package kd.fi.fa.opplugin.lease.parttermination.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * <p>
 * 部分终止单删除清理单校验器
 *
 */
public class FaPartTerminationDelClearValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObject contract = bill.getDynamicObject("leasecontract");
            // A missing contract throws rather than adding a row error, which stops the whole
            // batch.
            if (contract == null) {
                String msg = ResManager.loadKDString("合同数据错误。", "FaPartTermFutureValidator_1",
                    "fi-fa-opplugin", new Object[0]);
                throw new KDBizException(msg);
            }

            // 校验当前操作的单据是否正常下推生成清理单
            if ("A".equals(bill.getString("clrpushstatus"))) {
                String msg = String.format(ResManager.loadKDString("单据还未下推清理单，无法删除清理单。", "FaPartTerminationDelClearValidator_1",
                    "fi-fa-opplugin", new Object[0]));
                this.addErrorMessage(entity, msg);
            }

            // 校验：当前操作的单据是否已经生成变更单，若已生成，则需要先删除变更单
            if ("C".equals(bill.getString("pushstatus"))) {
                String msg = ResManager.loadKDString("单据已经生成变更单，请先删除变更单。", "FaPartTerminationDelClearValidator_2",
                    "fi-fa-opplugin", new Object[0]);
                this.addErrorMessage(entity, msg);
            }
        }

    }
}
