/*
 * Launches two server-side schedule calculations over a chosen set of schedule plan rows and waits
 * for them to finish. reloadDatas reduces the rows to an org, a set of work centres and a date
 * range. The sort and online-time launchers then create a calculation log and store their
 * arguments as JSON in Redis under a key derived from the log id. They invoke the msplan
 * calculation runtime with that log id and poll the log's status once a second for up to two
 * minutes. checkResult maps the final status to a notification, and the loading mask is always
 * hidden afterwards.
 */
package kd.mmc.mps.formplugin.schedule.v1;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.formplugin.schedule.MpsSchedulePlanListPlugin;
import kd.mpscmm.msplan.mservice.service.batchtask.util.JedisManager;

/**
 * 排产计算工具类
 */
public class MPSUtil {

    /**
     * 排产顺序表计算
     */
    public static void startSortCalc(IFormView view, List<Long> idList, boolean lockIsCalc, DynamicObject planprogram) {
        // The rows are queried before the plan program is checked, so the query runs even when the
        // method only ends up showing the no-scheme tip. Positions follow reloadDatas' fixed
        // order. With no matching rows, orgId is null and from/to stay at Long.MAX_VALUE and
        // Long.MIN_VALUE.
        Object[] datas = reloadDatas(idList);
        Long orgId = (Long) datas[0];
        Set<?> workCenters = (Set<?>) datas[1];
        Long from = (Long) datas[2];
        Long to = (Long) datas[3];
        if (planprogram != null) {
            // try-with-resources closes the Redis connection on every exit, while the finally
            // block hides the loading mask even if polling throws.
            try (JedisManager jedisManager = new JedisManager(MPSScheduleUtils.getUrl())) {
                view.showLoading(new LocaleString(ResManager.loadKDString("排产顺序表计算进行中，请稍等。", "MpsScheduleSummaryPlugin__1", "mmc-mps-formplugin")));
                DynamicObject calculateLog = MPSScheduleUtils.createNewLog(planprogram, orgId, view.getFormShowParameter().getFormName(), "mps_scheduleplan_pre");
                // The argument array is serialized as [workCenters, from, to, lockIsCalc] under
                // mpscalc-<logid>mps_scheduleplan_pre_args. It is written before startCalc is
                // invoked with the same log id.
                jedisManager.get().set("mpscalc-" + calculateLog.getLong("id") + "mps_scheduleplan_pre_args", JSON.toJSONString(new Object[]{workCenters, from, to, lockIsCalc}));

                long logid = calculateLog.getLong("id");
                // Positional arguments are the log id, a null slot, the org id, an empty string,
                // the run mode, the form name and the log entity name.
                DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "startCalc",
                        new Object[]{logid, null, orgId, "", "mps_scheduleplan_pre", view.getFormShowParameter().getFormName(), "mrp_caculate_log"});
                String status = pollingStatus(logid);
                checkResult(view, status, ResManager.loadKDString("排产顺序表计算完成。", "MpsScheduleSummaryPlugin__3", "mmc-mps-formplugin"), ResManager.loadKDString("排产顺序表计算失败，请查看计算日志进行分析。", "MpsScheduleSummaryPlugin__2", "mmc-mps-formplugin"), ResManager.loadKDString("错误的计算结束状态“%s”。", "MPSUtil_4", "mmc-mps-formplugin"));
            } finally {
                view.hideLoading();
            }
        } else {
            view.showTipNotification(ResManager.loadKDString("当前生产组织没有已审核且可用的默认排产计划方案。", "MpsScheduleSummaryPlugin__5", "mmc-mps-formplugin"));
        }
    }

    /**
     * 轮询运算状态，最长等待两分钟
     *
     * @param calculateLogId 运算日志id
     */
    public static String pollingStatus(long calculateLogId) {
        // Both timestamps start equal, so the first check sees zero elapsed time; endTime only
        // advances after each one-second sleep.
        Date beginTime = TimeServiceHelper.now();
        Date endTime = TimeServiceHelper.now();
        try {
            while (true) {
                // A and B end the loop; any other value keeps polling.
                String status = queryStatus(calculateLogId);
                if ("B".equals(status)) {
                    return status;
                } else if ("A".equals(status)) {
                    return status;
                } else {
                    // Elapsed milliseconds are compared with 120000. Once two minutes have passed,
                    // the current status is returned as is, so a caller can receive neither A nor
                    // B. With one-second sleeps this allows about 121 queries.
                    if (BigDecimal.valueOf(endTime.getTime()).subtract(BigDecimal.valueOf(beginTime.getTime())).compareTo(new BigDecimal(120000)) >= 0) {
                        return status;
                    }
                    Thread.sleep(1000L);
                    endTime = TimeServiceHelper.now();
                }
            }
        } catch (Exception e) {
            // Any failure, including an interrupted sleep or an error reading the log, is rethrown
            // as a KDBizException carrying only the original message.
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * 查询运算日志的计算状态
     */
    private static String queryStatus(long calculateLogId) {
        // The log is looked up by primary key, and only its calculatestatus is read.
        DynamicObject calculateLog = ORM.create().queryOne("mrp_caculate_log", "id, calculatestatus", new QFilter[]{new QFilter("id", "=", calculateLogId)});
        return calculateLog.getString("calculatestatus");
    }

    /**
     * 上线时间计算
     */
    public static void startTimeCalc(IFormView view, List<Long> idList, DynamicObject planprogram) {
        Object[] datas = reloadDatas(idList);
        Long orgId = (Long) datas[0];
        Set<?> workCenters = (Set<?>) datas[1];
        Long from = (Long) datas[2];
        Long to = (Long) datas[3];
        if (planprogram != null) {
            try (JedisManager jedisManager = new JedisManager(MPSScheduleUtils.getUrl())) {
                view.showLoading(new LocaleString(ResManager.loadKDString("上线时间计算进行中，请稍等。", "MpsScheduleSummaryPlugin__6", "mmc-mps-formplugin")));
                // Unlike the sort run, the log is named with a localized caption rather than the
                // form name, and the run mode is mps_genworktime.
                DynamicObject calculateLog = MPSScheduleUtils.createNewLog(planprogram, orgId, ResManager.loadKDString("计算上线时间", "MpsScheduleSummaryPlugin__9", "mmc-mps-formplugin"), "mps_genworktime");
                // The key keeps the mps_scheduleplan_pre_args suffix even for this run mode, and
                // the array holds only [workCenters, from, to], with no lock flag.
                jedisManager.get().set("mpscalc-" + calculateLog.getLong("id") + "mps_scheduleplan_pre_args", JSON.toJSONString(new Object[]{workCenters, from, to}));

                long logid = calculateLog.getLong("id");
                DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "startCalc",
                        new Object[]{logid, null, orgId, "", "mps_genworktime", ResManager.loadKDString("计算上线时间", "MpsScheduleSummaryPlugin__9", "mmc-mps-formplugin"), "mrp_caculate_log"});
                String status = pollingStatus(calculateLog.getLong("id"));
                checkResult(view, status, ResManager.loadKDString("上线时间计算完成。", "MpsScheduleSummaryPlugin__7", "mmc-mps-formplugin"), ResManager.loadKDString("上线时间计算失败，请查看计算日志进行分析。", "MpsScheduleSummaryPlugin__8", "mmc-mps-formplugin"), ResManager.loadKDString("错误的计算结束状态“%s”。", "MPSUtil_4", "mmc-mps-formplugin"));
            } finally {
                view.hideLoading();
            }
        } else {
            view.showTipNotification(ResManager.loadKDString("当前生产组织没有已审核且可用的默认排产计划方案。", "MpsScheduleSummaryPlugin__5", "mmc-mps-formplugin"));
        }
    }

    /**
     * 检查 展示结果
     */
    private static void checkResult(IFormView view, String status, String successStr, String failedStr, String otherStr) {
        // B shows the failure text and A the success text. Any other status is substituted into
        // otherStr, so a null status prints as "null". All three use the tip notification.
        if ("B".equals(status)) {
            view.showTipNotification(failedStr);
        } else if ("A".equals(status)) {
            view.showTipNotification(successStr);
        } else {
            view.showTipNotification(String.format(otherStr, status));
        }
    }

    /**
     * 获取排产组织 工作中心 开始时间 结束时间
     */
    public static Object[] reloadDatas(Collection<?> idList) {
        Long orgId = null;
        Set<Long> workCenters = new HashSet<>(8);
        // Starting from the extreme long values lets the first row set both bounds.
        Long from = Long.MAX_VALUE;
        Long to = Long.MIN_VALUE;
        try (DataSet ds = QueryServiceHelper.queryDataSet(MpsSchedulePlanListPlugin.class.getName(), "mps_scheduleplan", "workcentre, sheduledate, org,totalworkcenter"
                , new QFilter[]{new QFilter("id", "in", idList)}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // The org comes from the first row only; later rows never change it.
                if (orgId == null) {
                    orgId = row.getLong("org");
                }
                // A row without a schedule date counts as the current time. For dates of 5000 and
                // 2000 ms, from ends at 2000 and to at 5000.
                Long date = row.getDate("sheduledate") == null ? new Date().getTime() : row.getDate("sheduledate").getTime();
                if (from > date) {
                    from = date;
                }
                if (to < date) {
                    to = date;
                }
                // Duplicate work centres collapse into one entry in the set.
                workCenters.add(row.getLong("workcentre"));

            }
        }

        // Callers read this array by index and cast each element, so its order and types must stay
        // [Long, Set, Long, Long].
        return new Object[]{orgId, workCenters, from, to};
    }
}
