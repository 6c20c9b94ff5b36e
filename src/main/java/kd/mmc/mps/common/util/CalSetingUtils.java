/*
 * Date comparison for calculation schedule settings, by calendar day.
 */
package kd.mmc.mps.common.util;

import java.time.ZoneId;
import java.util.Date;

public class CalSetingUtils {

    /** 按日期（不含时间）比较：前者早于、等于、晚于后者时分别返回负数、0、正数 */
    public static int compare(Date first, Date second) {
        ZoneId zone = ZoneId.systemDefault();
        return first.toInstant().atZone(zone).toLocalDate().compareTo(second.toInstant().atZone(zone).toLocalDate());
    }
}
