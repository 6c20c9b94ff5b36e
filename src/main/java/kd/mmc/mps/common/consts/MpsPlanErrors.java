/*
 * Errors of the master production scheduling runs.
 */
package kd.mmc.mps.common.consts;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class MpsPlanErrors {

    public static ErrorCode noPlanScheme() {
        return new ErrorCode("mps.noPlanScheme", ResManager.loadKDString("未找到排产计划方案，请先保存运算参数。", "MpsPlanErrors_0", "mmc-mps-common", new Object[0]));
    }

    public static ErrorCode noOrg() {
        return new ErrorCode("mps.noOrg", ResManager.loadKDString("未找到运算参数的生产组织。", "MpsPlanErrors_1", "mmc-mps-common", new Object[0]));
    }
}
