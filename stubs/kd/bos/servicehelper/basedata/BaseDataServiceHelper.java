/* Stand-in for the platform: BaseDataServiceHelper. */
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {
}
