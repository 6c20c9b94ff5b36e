/*
 * Schedule plans (mps_scheduleplan) and their calculations: the calculation log and its status, the
 * per-level running sequence of the plans' units (a level is a work centre on a day) and the hand-over
 * of changed plans to the order pool. It also carries the stand-in sort and online-time calculations
 * that the calculation runtime runs for the run modes mps_scheduleplan_pre and mps_genworktime.
 */
package kd.mmc.mps.common.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.formplugin.schedule.v1.MPSUtil;

/**
 * Methods in three groups share one level key, the work centre id and the plan's day. Logs are
 * made by createNewLog and polled by pollingStatus. Sequence numbers are built in two steps,
 * getMaxLevelSequence and then setMaxSeqNoByExitEntry, and the caller saves the result. sortCalc
 * and workTimeCalc read their arguments by the log id and write the plans themselves.
 */
public class MPSScheduleUtils {
    private static final String PLAN = "mps_scheduleplan";
    private static final String LOG = "mrp_caculate_log";
    /**
     * Milliseconds in one day, 86,400,000. workTimeCalc spreads a level's units over this span.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * 排产运算参数缓存（Redis）地址。
     */
    public static String getUrl() {
        // Reads the system property redis.serversForCache and falls back to the literal when the
        // property is not set.
        return System.getProperty("redis.serversForCache", "mps-schedule");
    }

    /**
     * 新建一条运算中（D）的运算日志。
     */
    public static DynamicObject createNewLog(DynamicObject planProgram, Long orgId, String name, String runMode) {
        DynamicObject log = ORM.create().newDynamicObject(LOG);
        // The id is set before the number, because the code rule service is handed the log object
        // itself.
        log.set("id", ORM.create().genLongId(LOG));
        // The number comes from the log's code rule, with the org id as the rule's org.
        log.set("number", CodeRuleServiceHelper.getNumber(LOG, log, String.valueOf(orgId)));
        log.set("createorg", orgId);
        log.set("plangram", planProgram.getPkValue());
        log.set("programnumber", planProgram.getString("number"));
        log.set("programname", planProgram.getString("name"));
        log.set("plangramentity", planProgram.getDataEntityType().getName());
        log.set("operatmode", name);
        log.set("operatmodekey", runMode);
        // Both the status and the start time are saved here, so a poller can see the run from this
        // point on.
        log.set("calculatestatus", "D");
        log.set("startdate", new Date());
        log.set("creator", RequestContext.get().getCurrUserId());
        ORM.create().save(log);
        return log;
    }

    /**
     * 轮询运算日志状态，A成功、B失败，最长等待两分钟；没有运算（日志ID为空或0）时为null。
     */
    public static String pollingStatus(Long logId) {
        // A missing log id or 0 returns null at once, without polling.
        return logId == null || logId == 0L ? null : MPSUtil.pollingStatus(logId);
    }

    /**
     * 计划所在层级（工作中心+日期）已有的最大顺序号，不计这些计划本身和excludeIds；from/to不限定日期（调用方都传空）。
     */
    public static Map<String, Integer> getMaxLevelSequence(DynamicObject[] plans, List<Long> excludeIds, Date from, Date to) {
        // Every level of the given plans is seeded with 0. A level with no other plans therefore
        // reports 0, and the next unit gets 1.
        Map<String, Integer> maxSeq = new HashMap<>(16);
        // The plans' own ids join the excluded ids, so their current sequence numbers never raise
        // the maximum of their own level.
        Set<Object> skip = new HashSet<>(excludeIds);
        Set<Long> centres = new HashSet<>(16);
        for (DynamicObject plan : plans) {
            skip.add(plan.getLong("id"));
            centres.add(plan.getLong("workcentre_id"));
            maxSeq.put(levelKey(plan.getLong("workcentre_id"), plan.getDate("sheduledate")), 0);
        }
        // The filter is on work centre only, over every date. Each row is one unit, because the
        // query selects entryentity.sequence.
        for (DynamicObject row : QueryServiceHelper.query(PLAN, "id,workcentre,sheduledate,entryentity.sequence sequence",
                new QFilter[]{new QFilter("workcentre", "in", centres)})) {
            String key = levelKey(row.getLong("workcentre"), row.getDate("sheduledate"));
            // Only levels seeded above are updated. Rows on other days of the same centre are read
            // but dropped.
            if (!skip.contains(row.getLong("id")) && maxSeq.containsKey(key)) {
                maxSeq.merge(key, row.getInt("sequence"), Math::max);
            }
        }
        return maxSeq;
    }

    /**
     * 按层级最大顺序号给计划的每个件（分录行，没有时按排产数量生成）续排顺序号和序列号；
     * resetSeqNo为true时已有顺序号也重排；from/to不限定日期（调用方都传空）。只改对象，由调用方保存。
     */
    public static void setMaxSeqNoByExitEntry(Map<String, Integer> maxSeq, DynamicObject[] plans, boolean resetSeqNo, Date from, Date to) {
        for (DynamicObject plan : plans) {
            String key = levelKey(plan.getLong("workcentre_id"), plan.getDate("sheduledate"));
            DynamicObjectCollection units = plan.getDynamicObjectCollection("entryentity");
            if (units.isEmpty()) {
                BigDecimal qty = plan.getBigDecimal("scheduleqty");
                // A plan with no units gets as many blank units as the integer part of
                // scheduleqty, and at least one. A quantity of 2.7 gives 2 units, while 0 or null
                // gives 1.
                for (int i = Math.max(1, qty == null ? 0 : qty.intValue()); i > 0; i--) {
                    units.addNew();
                }
            }
            for (int i = 0; i < units.size(); i++) {
                DynamicObject unit = units.get(i);
                // seq is renumbered 1..n on every unit, even one whose sequence is kept.
                unit.set("seq", i + 1);
                if (resetSeqNo || unit.getInt("sequence") == 0) {
                    // merge adds 1 to the level maximum and returns the new value. With a maximum
                    // of 5, the units get 6, 7 and so on. A level missing from the map starts at
                    // 1.
                    unit.set("sequence", maxSeq.merge(key, 1, Integer::sum));
                    // The serial number is billno plus the unit's position, padded to three
                    // digits, such as -001. It changes only together with the sequence.
                    unit.set("serialno", String.format("%s-%03d", plan.getString("billno"), i + 1));
                }
            }
        }
    }

    /**
     * 计划提交（submit）到订单池：来源订单（订单号、行号）的订单池记录带上排产日期和工作中心。
     */
    public static void writeOrderPool(DynamicObject[] plans, String action, OperateOption option) {
        // Every action other than submit leaves the order pool untouched.
        if (!"submit".equals(action)) {
            return;
        }
        List<DynamicObject> pools = new ArrayList<>(plans.length);
        for (DynamicObject plan : plans) {
            // Only plans that carry a source bill number are handed over.
            if (StringUtils.isBlank(plan.getString("sourcebillno"))) {
                continue;
            }
            QFilter filter = new QFilter("orderno", "=", plan.getString("sourcebillno"));
            // With a positive source entry number, only that order line's pool records match.
            // Otherwise every pool record of the order gets the plan's day and work centre.
            if (plan.getInt("sourceentryseq") > 0) {
                filter.and("orderseq", "=", plan.getInt("sourceentryseq"));
            }
            for (DynamicObject pool : BusinessDataServiceHelper.load("mps_orderpoolmodel", "id,scheduledate,workcentre", filter.toArray())) {
                pool.set("scheduledate", plan.getDate("sheduledate"));
                pool.set("workcentre", plan.getLong("workcentre_id"));
                pools.add(pool);
            }
        }
        if (!pools.isEmpty()) {
            // Nothing is saved when no pool record matched. Without a caller option, a fresh
            // default option is used.
            SaveServiceHelper.saveOperate("mps_orderpoolmodel", pools.toArray(new DynamicObject[0]), option == null ? OperateOption.create() : option);
        }
    }

    private static String levelKey(long workcentreId, Date date) {
        // A new formatter is built on each call, and it uses the JVM default time zone. A null
        // date gives a key ending in an underscore, which is its own level.
        return workcentreId + "_" + (date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date));
    }

    // ---------------------------------------------------------------- stand-in calculations

    /** The calculation's arguments: [workCentres, from ms, to ms(, lockIsCalc)], kept under the sort run's key for both runs. */
    private static JSONArray args(DynamicObject log) {
        // Both calculations read the arguments kept under the mps_scheduleplan_pre run mode for
        // this log id, whatever run mode the log itself has.
        return JSON.parseArray(MPSCalculateServiceUtils.args(log, "mps_scheduleplan_pre"));
    }

    /** The plans of the argument work centres scheduled from the first to the last argument date. */
    private static DynamicObject[] argPlans(JSONArray args) {
        // Index 0 holds the work centre ids, and indexes 1 and 2 hold epoch milliseconds. The date
        // range includes both ends.
        QFilter filter = new QFilter("workcentre", "in", args.getJSONArray(0));
        filter.and("sheduledate", ">=", new Date(args.getLongValue(1)));
        filter.and("sheduledate", "<=", new Date(args.getLongValue(2)));
        filter.and("cancel", "=", "0");
        // Only plans with cancel "0" are loaded, ordered by schedule date and then bill number.
        return BusinessDataServiceHelper.load(PLAN, "id", filter.toArray(), "sheduledate,billno");
    }

    /** 排产顺序表：每个层级的件按原顺序重新连续编号；不算锁定计划时，锁定计划保留顺序号，其余排在其后。 */
    public static void sortCalc(DynamicObject log) {
        JSONArray args = args(log);
        // With only three arguments the flag is false, so locked plans keep their numbers.
        boolean lockIsCalc = args.size() > 3 && args.getBooleanValue(3);
        List<DynamicObject> sorted = new ArrayList<>();
        Map<String, Integer> maxSeq = new HashMap<>(16);
        for (DynamicObject plan : argPlans(args)) {
            if (!lockIsCalc && plan.getBoolean("lock")) {
                for (DynamicObject unit : plan.getDynamicObjectCollection("entryentity")) {
                    // A locked plan only raises its level's starting point. It is not in sorted,
                    // so it is neither renumbered nor saved.
                    maxSeq.merge(levelKey(plan.getLong("workcentre_id"), plan.getDate("sheduledate")), unit.getInt("sequence"), Math::max);
                }
            } else {
                sorted.add(plan);
            }
        }
        // Plans are ordered by level key and then by the current sequence of their first unit.
        // Plans without units go last in their level. Level keys compare as strings, so work
        // centre ids sort as text.
        sorted.sort(Comparator.comparing((DynamicObject p) -> levelKey(p.getLong("workcentre_id"), p.getDate("sheduledate")))
                .thenComparingInt(p -> p.getDynamicObjectCollection("entryentity").isEmpty() ? Integer.MAX_VALUE
                        : p.getDynamicObjectCollection("entryentity").get(0).getInt("sequence")));
        DynamicObject[] plans = sorted.toArray(new DynamicObject[0]);
        // Every unit is renumbered after its level's locked maximum. With a locked maximum of 3
        // and two plans of two units each, the units get 4, 5, 6 and 7. A level with no locked
        // plan starts at 1.
        setMaxSeqNoByExitEntry(maxSeq, plans, true, null, null);
        SaveServiceHelper.save(plans);
    }

    /** 上线时间：每个层级的件按顺序号在当天均匀上线。 */
    public static void workTimeCalc(DynamicObject log) {
        // A LinkedHashMap keeps levels in the order the plans were loaded. days holds the last
        // plan's date for each level, and that date is cut to midnight below.
        Map<String, List<DynamicObject>> levels = new LinkedHashMap<>(16);
        Map<String, Date> days = new HashMap<>(16);
        DynamicObject[] plans = argPlans(args(log));
        for (DynamicObject plan : plans) {
            String key = levelKey(plan.getLong("workcentre_id"), plan.getDate("sheduledate"));
            days.put(key, plan.getDate("sheduledate"));
            // The lists hold the plans' own entry objects, so the ontime values set below reach
            // the plans saved at the end.
            levels.computeIfAbsent(key, k -> new ArrayList<>()).addAll(plan.getDynamicObjectCollection("entryentity"));
        }
        for (Map.Entry<String, List<DynamicObject>> level : levels.entrySet()) {
            List<DynamicObject> units = level.getValue();
            // Units of one level are ordered by sequence, and List.sort keeps load order for equal
            // sequences.
            units.sort(Comparator.comparingInt(u -> u.getInt("sequence")));
            Calendar day = Calendar.getInstance();
            day.setTime(days.get(level.getKey()));
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            for (int i = 0; i < units.size(); i++) {
                // The step is DAY divided by the unit count, in whole milliseconds. Four units
                // start at 00:00, 06:00, 12:00 and 18:00. An empty level never enters the loop, so
                // it never divides by zero.
                units.get(i).set("ontime", new Date(day.getTimeInMillis() + i * (DAY / units.size())));
            }
        }
        SaveServiceHelper.save(plans);
    }
}
