/* Stand-in for the platform: CodeRuleServiceHelper. */
package kd.bos.servicehelper.coderule;

public class CodeRuleServiceHelper {
}
