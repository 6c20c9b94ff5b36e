/*
 * Error codes of the scheduling runs started from the scheduling workspace.
 */
package kd.mmc.mps.common.consts;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Each call builds a new ErrorCode that pairs a fixed code string with a message localized by
 * ResManager under its resource key in mmc-mps-common; the Chinese text is the default wording for
 * that key.
 */
public class MpsPlanErrors {

    /**
     * 工作台没有排产运算参数（排产计划方案）。
     */
    public static ErrorCode noPlanScheme() {
        return new ErrorCode("mps.schedule.noPlanScheme", ResManager.loadKDString("没有找到排产运算参数，请先设置排产计划方案。",
                "MpsPlanErrors_0", "mmc-mps-common", new Object[0]));
    }

    /**
     * 运算参数的生产组织不存在。
     */
    public static ErrorCode noOrg() {
        return new ErrorCode("mps.schedule.noOrg", ResManager.loadKDString("没有找到排产运算的生产组织。",
                "MpsPlanErrors_1", "mmc-mps-common", new Object[0]));
    }
}
