/*
 * Runs the licence check for one fixed performance group and returns its result, with the group
 * code inside any message replaced by a localized label so users see readable text.
 */
package kd.mmc.mps.formplugin.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class LicenseAdvancedReplaceHelper {

    public static LicenseCheckResult getReplaceLicenseCheckResult(){
        String groupNumber = "PRO_MMC_AS";
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(groupNumber);
        String msg = checkResult.getMsg();
        // Null or empty messages are returned untouched.
        if (StringUtils.isNotEmpty(msg)){
            String resMsg = msg.replace(groupNumber,ResManager.loadKDString("高级替代", "LicenseAdvancedReplaceHelper_0", "mmc-mps-formplugin",new Object[0]));
            checkResult.setMsg(resMsg);
        }
        return  checkResult;
    }
}
