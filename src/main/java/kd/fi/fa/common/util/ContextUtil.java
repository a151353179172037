/*
 * Gives static access to the user id of the current request through the platform RequestContext.
 * The class cannot be instantiated.
 */
package kd.fi.fa.common.util;

import kd.bos.context.RequestContext;

/**
 * 当前请求上下文
 */
public class ContextUtil {

    private ContextUtil() {
    }

    /**
     * 当前用户 id
     */
    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
