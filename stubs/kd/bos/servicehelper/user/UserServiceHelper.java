/* Stand-in for the platform: UserServiceHelper. */
package kd.bos.servicehelper.user;

public class UserServiceHelper {
}
