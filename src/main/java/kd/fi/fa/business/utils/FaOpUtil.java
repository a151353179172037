/*
 * Helpers on the operation option of a fixed-asset operation.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.OperateOption;

public class FaOpUtil {

    /**
     * The import marks its operations with the option variable "importtype", an API call with
     * "isFromApi" set to true.
     */
    private static final String IMPORT_TYPE = "importtype";

    private static final String FROM_API = "isFromApi";

    /**
     * 操作是否来自引入或API
     */
    public static Boolean isApiOrImport(OperateOption option) {
        if (option == null) {
            return false;
        }
        return option.containsVariable(IMPORT_TYPE) || Boolean.parseBoolean(option.getVariableValue(FROM_API, "false"));
    }
}
