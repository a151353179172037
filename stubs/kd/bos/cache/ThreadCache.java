/* Stand-in for the platform: ThreadCache. */
package kd.bos.cache;

public class ThreadCache {
}
