/* Stand-in for the period-close check host: a check it runs before a period is closed. */
package kd.bos.ext.fi.fcm;

public interface IClosePeriodCheckPlugin {
    CheckResult execute(CheckContext context) throws Throwable;
}
