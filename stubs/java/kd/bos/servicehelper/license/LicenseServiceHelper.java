// Stand-in for the host platform: the licence service. This installation has no licence, so every
// check is refused.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE, "没有购买“" + groupNumber + "”特性的许可。");
    }
}
