/*
 * Turns a failed operation result into a business exception carrying its message and every
 * validation error.
 */
package kd.fi.fa.business.utils;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * 调用其它操作后的通用处理
 */
public class FaCommonUtils {

    /**
     * 操作未成功时，以操作的消息和各条校验信息抛出业务异常
     */
    public static void handleOperationResult(OperationResult result) {
        if (result.isSuccess()) {
            return;
        }
        StringBuilder msg = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        // With a null or empty message, the first error starts the text without a leading newline.
        result.getAllErrorInfo().forEach(info -> msg.append(msg.length() > 0 ? "\n" : "").append(info.getMessage()));
        throw new KDBizException(msg.toString());
    }
}
