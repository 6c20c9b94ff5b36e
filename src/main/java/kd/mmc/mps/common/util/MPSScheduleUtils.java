/*
 * Utilities of the master production scheduling runs.
 */
package kd.mmc.mps.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MPSScheduleUtils {

    /**
     * 等待运算结束，返回运算日志的状态：A 成功，B 失败；没有日志时为空串，两分钟内没有结束时为当时的状态。
     */
    public static String pollingStatus(Long logId) {
        long end = System.currentTimeMillis() + 120000L;
        while (true) {
            DynamicObject log = QueryServiceHelper.queryOne("mrp_caculate_log", "id,calculatestatus", new QFilter[]{new QFilter("id", "=", logId)});
            if (log == null) {
                return "";
            }
            String status = log.getString("calculatestatus");
            if ("A".equals(status) || "B".equals(status) || System.currentTimeMillis() > end) {
                return status;
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new KDBizException(e.getMessage());
            }
        }
    }
}
