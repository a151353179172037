/* Stand-in for the platform: ThreadPools. */
package kd.bos.threads;

public class ThreadPools {
}
