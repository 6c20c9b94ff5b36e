// Stand-in for the host platform: application ids by number; the stand-in uses the number itself.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String number) {
        return number;
    }
}
