/*
 * Checks inventory tasks before inventory records are generated for them. A task must have
 * billstatus "A" and status "B" (assigned), must not belong to a closed scheme and must reference
 * a scope through inventsscopeid. Each failing condition adds its own error.
 */
package kd.fi.fa.opplugin.invent.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 盘点任务生成盘点记录
 */
public class FaInventTaskGenerateRecordValidator extends AbstractValidator{
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject task = dataEntity.getDataEntity();
            DynamicObject scheme = task.getDynamicObject("inventschemeid");
            // A missing scheme skips only this check, while the other three still apply.
            if (scheme != null) {
                String schemeStatus = scheme.getString("billstate");
                if ("C".equals(schemeStatus)) {
                    String msg = String.format(
                            ResManager.loadKDString("盘点任务生成盘点记录失败，盘点方案已关闭，不能生成盘点记录。","FaInventTaskGenerateRecordValidator_1", "fi-fa-opplugin"),
                            dataEntity.getRowIndex()
                    );
                    addErrorMessage(dataEntity, msg);
                }
            }
            String billStatus = task.getString("billstatus");
            if (!"A".equals(billStatus)) {
                String msg = ResManager.loadKDString("盘点任务生成盘点记录失败，单据状态不是“暂存”。","FaInventTaskGenerateRecordValidator_2", "fi-fa-opplugin");
                addErrorMessage(dataEntity, msg);
            }
            String status = task.getString("status");
            // Generation requires status "B". Tasks that are not yet assigned ("A") and tasks that
            // already have records ("C") are both rejected, so records are not generated twice.
            if (!"B".equals(status)) {
                String msg = ResManager.loadKDString("盘点任务生成盘点记录失败，业务状态不是“已下达”。","FaInventTaskGenerateRecordValidator_3", "fi-fa-opplugin");
                addErrorMessage(dataEntity, msg);
            }
            // The scope reference is what records are generated from. If it is null, the message
            // points to bad scheme entry data rather than to the user's selection.
            if (task.get("inventsscopeid") == null) {
                String msg = ResManager.loadKDString("盘点方案分录数据错误，请联系管理员。","FaInventTaskGenerateRecordValidator_4", "fi-fa-opplugin");
                addErrorMessage(dataEntity, msg);
            }
        }
    }
}
