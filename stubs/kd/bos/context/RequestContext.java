/*
 * Stand-in for the platform: the current request: user, organisation and trace id. The user and
 * organisation come from the system properties fa.user and fa.org (or the start's data file).
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("fa.user", "1"));
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getOrgId() {
        return Long.parseLong(System.getProperty("fa.org", "1"));
    }

    public String getTraceId() {
        return traceId;
    }
}
