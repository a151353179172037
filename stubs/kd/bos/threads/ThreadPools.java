/*
 * Stand-in for the platform: runs a task once with the caller's request context. The stand-in runs
 * it at once on the calling thread, so it sees the same database connection and request context.
 */
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
