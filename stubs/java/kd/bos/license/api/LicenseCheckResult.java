// Stand-in for the host platform: the answer of a licence check.
package kd.bos.license.api;

public class LicenseCheckResult {
    private Boolean hasLicense;
    private String msg;

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
