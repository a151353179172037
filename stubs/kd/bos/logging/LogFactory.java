/* Stand-in for the platform: hands out loggers writing to standard error. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log(cls.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
