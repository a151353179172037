/* Stand-in for the platform: a logger writing to standard error. */
package kd.bos.logging;

public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    private void log(String level, String message, Object... args) {
        StringBuilder s = new StringBuilder(message == null ? "null" : message);
        Throwable thrown = null;
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                thrown = (Throwable) arg;
                continue;
            }
            int at = s.indexOf("{}");
            if (at >= 0) {
                s.replace(at, at + 2, String.valueOf(arg));
            } else {
                s.append(' ').append(arg);
            }
        }
        System.err.println(level + " " + name + " - " + s);
        if (thrown != null) {
            thrown.printStackTrace();
        }
    }

    public void info(String message, Object... args) {
        log("INFO", message, args);
    }

    public void error(String message, Object... args) {
        log("ERROR", message, args);
    }

    public void error(Throwable e) {
        log("ERROR", String.valueOf(e.getMessage()), e);
    }

}
