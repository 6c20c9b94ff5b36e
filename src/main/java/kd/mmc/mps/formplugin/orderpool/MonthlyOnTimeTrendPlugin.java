/*
 * Computes on-time delivery rates for the last twelve month windows and pushes them as chart
 * panels to the custom control customcontrolap after the bill's data is bound. afterBindData calls
 * buildTrendData, which finds the login org's default, non-simulated run plan and takes its org.
 * It then loads that org's enabled time standard and calls computeRates once per mps_ontimeset
 * entry that names both an actual and a baseline field. computeRates queries the org's orders with
 * ORDER_STATUS_SHIPPED and buckets them by actual-node date, counting an order as on time when it
 * is within allowdevdays of the baseline. Each panel holds a rate series and a flat target series;
 * any exception is only logged.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 主动运营分析-月度准时交付趋势 -- 后端计算并推送数据到前端自定义控件
 *
 * 参数来源（直接读取数据库）：
 * - 运行方案表 (mps_orderpoolrunplan) → 非模拟方案 + 默认方案 → 取计划组织
 * - 时效标准定义表 (mps_orderfulfilltime) → 已审核启用 → 取用时效设置分录
 *
 * 每个时效设置分录（客户视角/内部视角）生成一个独立图表面板，
 * 每个面板包含准时率序列（solid）与目标线序列（dashed）。
 *
 * 计算逻辑：取近12个月，按配置的统计周期生成标签，计算每期准时率。
 *
 * 控件key: customcontrolap
 **/
public class MonthlyOnTimeTrendPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(MonthlyOnTimeTrendPlugin.class);

    private static final String MODULE_NAME = "mmc-mps-formplugin";
    private static final String CUSTOM_CONTROL_KEY = "customcontrolap";
    /**
     * Compared against orderstatus in the order query, so only orders carrying exactly this status
     * id ever enter a rate.
     */
    private static final long ORDER_STATUS_SHIPPED = 2356010399603717120L;
    /** 默认统计期数（月/季度/年模式通用） */
    private static final int DEFAULT_LOOKBACK_MONTHS = 12;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Lookup, calculation and push all sit in this try, so a failure is logged and never stops
        // the form from binding data.
        try {
            List<Map<String, Object>> chartCards = buildTrendData();
            // Nothing is pushed when no panel was built; the log can read the first and last x
            // labels safely because computeRates never returns a panel with an empty period list.
            if (!chartCards.isEmpty()) {
                Map<String, Object> first = chartCards.get(0);
                logger.info("[MonthlyOnTimeTrend] 当前服务器时间={}, X轴起止: {} ~ {}, 共{}个面板",
                        new java.util.Date(),
                        ((List<?>) first.get("xAxisData")).get(0),
                        ((List<?>) first.get("xAxisData")).get(((List<?>) first.get("xAxisData")).size() - 1),
                        chartCards.size());
                pushToCustomControl(chartCards);
                logger.info("[MonthlyOnTimeTrend] 已推送 {} 个图表面板到自定义控件", chartCards.size());
            }
        } catch (Exception ex) {
            logger.error("[MonthlyOnTimeTrend] 趋势数据计算失败", ex);
        }
    }

    /**
     * 构建趋势数据 — 每个时效设置分录生成一个面板。
     *
     * @return 图表面板列表
     */
    private List<Map<String, Object>> buildTrendData() {
        // Returned early and still empty whenever the run plan, the standard or its entries are
        // missing.
        List<Map<String, Object>> chartCards = new ArrayList<>(2);

        // The run plan is matched on useorg against the login org, but the time standard and the
        // orders use the plan's own org field.
        long loginOrgId = RequestContext.get().getOrgId();
        DynamicObject runPlan = findDefaultRunPlan(loginOrgId);
        if (runPlan == null) {
            logger.warn("[MonthlyOnTimeTrend] 未找到登录组织[{}]的默认非模拟运行方案",
                    loginOrgId);
            return chartCards;
        }

        // getLong yields 0 when org is neither a number nor a string, which then matches no
        // standard and ends with an empty list.
        long planOrgId = getLong(runPlan, "org");
        DynamicObject timeStd = findTimeStandard(planOrgId);
        if (timeStd == null) {
            logger.warn("[MonthlyOnTimeTrend] 未找到计划组织[{}]的已审核可用时效标准定义",
                    planOrgId);
            return chartCards;
        }

        DynamicObjectCollection ontimeEntries =
                timeStd.getDynamicObjectCollection("mps_ontimeset");
        if (ontimeEntries == null || ontimeEntries.isEmpty()) {
            logger.warn("[MonthlyOnTimeTrend] 时效标准定义无准时交付设置分录");
            return chartCards;
        }

        for (DynamicObject ontimeEntry : ontimeEntries) {
            String actualNodeField = getString(ontimeEntry, "actualnodefield");
            String baselineNodeField = getString(ontimeEntry, "onetimebasefield");
            String statPeriod = getString(ontimeEntry, "statperiod");
            // Missing values become 0 through getInt; a blank allowdevdays therefore counts only
            // dates less than 24 hours apart as on time.
            int allowDevDays = getInt(ontimeEntry, "allowdevdays");
            int targetRateVal = getInt(ontimeEntry, "ontimetargetrate");
            String statType = getString(ontimeEntry, "stattype");

            // Both field ids are required because they become column names in the order query;
            // entries lacking either produce no panel.
            if (isEmpty(actualNodeField) || isEmpty(baselineNodeField)) {
                continue;
            }

            logger.info("[MonthlyOnTimeTrend] 统计类型={}, 实际节点字段={}, 基准字段={}, 周期={}, 允许偏差={}天, 目标值={}%",
                    statType, actualNodeField, baselineNodeField, statPeriod, allowDevDays, targetRateVal);

            // Null results, from no periods or no orders, are dropped, so there can be fewer
            // panels than entries.
            Map<String, Object> chartCard = computeRates(
                    planOrgId, actualNodeField, baselineNodeField,
                    statPeriod, allowDevDays, targetRateVal, statType);
            if (chartCard != null) {
                chartCards.add(chartCard);
            }
        }
        return chartCards;
    }

    /**
     * 计算准时率并构建图表面板数据。
     *
     * <p>按统计周期将订单按实际节点时间分组，
     * 与基准字段比较计算准时率。</p>
     *
     * @param planOrgId 计划组织ID
     * @param actualNodeField 实际交付节点字段标识
     * @param baselineNodeField 基准字段标识
     * @param statPeriod 统计周期
     * @param allowDevDays 允许偏差天数（等于时准时）
     * @param targetRateVal 目标情况值(%)
     * @param statType 统计类型（INTERNAL 为内部视角，其余为客户视角）
     * @return 图表面板数据 Map，无数据时为 null
     */
    private Map<String, Object> computeRates(long planOrgId, String actualNodeField,
                                             String baselineNodeField, String statPeriod,
                                             int allowDevDays, int targetRateVal,
                                             String statType) {
        // Twelve consecutive one-month windows, oldest first, ending with the current month.
        List<Period> periods = buildPeriods(statPeriod, DEFAULT_LOOKBACK_MONTHS);
        if (periods.isEmpty()) {
            return null;
        }

        // The entry's field ids are concatenated straight into the select list, so they are read
        // as column names of mps_orderpoolmodel.
        DynamicObjectCollection shippedOrders = QueryServiceHelper.query(
                "mps_orderpoolmodel",
                "org,orderstatus," + actualNodeField + "," + baselineNodeField,
                new QFilter[]{
                        new QFilter("org", "=", planOrgId),
                        new QFilter("orderstatus", "=", ORDER_STATUS_SHIPPED)
                });
        // An org with no matching orders at all gets no panel, rather than a panel of zeros.
        if (shippedOrders == null || shippedOrders.isEmpty()) {
            return null;
        }

        // 按期分组
        Map<String, List<DynamicObject>> periodOrders = new LinkedHashMap<>(periods.size());
        // Pre-filling every label keeps all periods in order even when some get no orders; months
        // with one label share one list. Each list is sized for the worst case of all orders.
        for (Period p : periods) {
            periodOrders.put(p.label, new ArrayList<DynamicObject>(shippedOrders.size()));
        }
        for (DynamicObject order : shippedOrders) {
            java.util.Date actualDate = order.getDate(actualNodeField);
            if (actualDate == null) {
                continue;
            }
            for (Period p : periods) {
                // Windows are half-open, start inclusive and end exclusive, so an order stamped
                // 00:00 on the 1st belongs to the month that begins then. The first match wins,
                // and orders outside all twelve windows are dropped.
                if (!actualDate.before(p.start) && actualDate.before(p.end)) {
                    periodOrders.get(p.label).add(order);
                    break;
                }
            }
        }

        // 计算每期准时率
        List<String> xAxisData = new ArrayList<>(periods.size());
        List<Double> rateData = new ArrayList<>(periods.size());
        List<Double> targetData = new ArrayList<>(periods.size());

        for (Period p : periods) {
            // Months sharing a quarter or year label were bucketed together and give one point.
            if (xAxisData.contains(p.label)) {
                continue;
            }
            xAxisData.add(p.label);
            List<DynamicObject> orders = periodOrders.get(p.label);
            // An empty period plots 0.0 instead of a gap, while the target point is still added so
            // both series keep one value per label.
            if (orders.isEmpty()) {
                rateData.add(0.0);
                targetData.add((double) targetRateVal);
                continue;
            }

            int onTimeCount = 0;
            int sampled = 0;
            for (DynamicObject order : orders) {
                java.util.Date actualDate = order.getDate(actualNodeField);
                java.util.Date baselineDate = order.getDate(baselineNodeField);
                if (actualDate == null || baselineDate == null) {
                    continue;
                }
                // Absolute gap in whole days, truncated: an actual date 3.9 days before or after
                // the baseline gives 3, which is on time when allowdevdays is 3. Early and late
                // deliveries are treated alike.
                long diffDays = Math.abs(actualDate.getTime() - baselineDate.getTime()) / 86400000L;
                if (diffDays <= allowDevDays) {
                    onTimeCount++;
                }
                // 抽样前3条记录的详细判断
                if (sampled < 3) {
                    logger.info("[MonthlyOnTimeTrend] 月份={} 采样#{}: actual={}, baseline={}, diff={}天, 判定={}",
                            p.label, sampled + 1, actualDate, baselineDate, diffDays,
                            diffDays <= allowDevDays ? ResManager.loadKDString("准时", "MonthlyOnTimeTrendPlugin_0", MODULE_NAME) : ResManager.loadKDString("不准时", "MonthlyOnTimeTrendPlugin_1", MODULE_NAME));
                    sampled++;
                }
            }

            logger.info("[MonthlyOnTimeTrend] 月份={}: 总数={}, 准时={}, 不准时={}, 准时率计算中...",
                    p.label, orders.size(), onTimeCount, orders.size() - onTimeCount);

            // Percentage with one decimal, rounded half up: 7 on time out of 9 gives 700/9 =
            // 77.77… → 77.8. The divisor is every order bucketed into the period.
            double rate = BigDecimal.valueOf(onTimeCount)
                    .multiply(BigDecimal.valueOf(100))
                    .divide(BigDecimal.valueOf(orders.size()), 1, RoundingMode.HALF_UP)
                    .doubleValue();
            rateData.add(rate);
            targetData.add((double) targetRateVal);
        }

        // 构造图表面板配置
        Map<String, Object> card = new HashMap<>(8);
        // Only a stattype of exactly "INTERNAL" gives the internal caption; any other value, null
        // included, gives the customer caption.
        card.put("title", "INTERNAL".equals(statType)
                ? ResManager.loadKDString("内部视角", "MonthlyOnTimeTrendPlugin_2", MODULE_NAME)
                : ResManager.loadKDString("客户视角", "MonthlyOnTimeTrendPlugin_3", MODULE_NAME));
        // xAxisType is "month" only when statperiod equals "MONTH"; every other value gives "day".
        card.put("xAxisType", "MONTH".equals(statPeriod) ? "month" : "day");
        card.put("xAxisData", xAxisData);

        // Both series hold one value per x label, aligned by index with xAxisData.
        List<Map<String, Object>> series = new ArrayList<>(2);

        // 准时率序列
        Map<String, Object> rateSeries = new HashMap<>(4);
        rateSeries.put("name", ResManager.loadKDString("准时交付率", "MonthlyOnTimeTrendPlugin_4", MODULE_NAME));
        rateSeries.put("data", rateData);
        rateSeries.put("color", "#4a9eff");
        rateSeries.put("lineStyle", "solid");
        series.add(rateSeries);

        // 目标情况序列 (dashed)
        Map<String, Object> targetSeries = new HashMap<>(4);
        // The target rate is formatted into the caption, so 95 gives a name ending in "95%"; the
        // doubled percent sign prints a literal one.
        targetSeries.put("name", ResManager.loadKDString("目标线 %s%%", "MonthlyOnTimeTrendPlugin_5", MODULE_NAME, targetRateVal));
        targetSeries.put("data", targetData);
        targetSeries.put("color", "#f54a45");
        targetSeries.put("lineStyle", "dashed");
        targetSeries.put("showSymbol", false);
        series.add(targetSeries);

        card.put("series", series);
        return card;
    }

    // ================================================================
    // 数据查询方法
    // ================================================================

    private DynamicObject findDefaultRunPlan(long loginOrgId) {
        DynamicObjectCollection plans = QueryServiceHelper.query(
                "mps_orderpoolrunplan",
                "org,isdefaultscheme,issimulatedcheme",
                new QFilter[]{
                        new QFilter("useorg", "=", loginOrgId),
                        new QFilter("isdefaultscheme", "=", true),
                        new QFilter("issimulatedcheme", "=", false),
                        new QFilter("status", "=", "C")
                });
        // When several plans qualify, only the first row returned is used.
        return (plans != null && !plans.isEmpty()) ? plans.get(0) : null;
    }

    /**
     * 查询已审核可用的时效标准定义（含用时效设置分录）。
     *
     * @param planOrgId 计划组织ID
     * @return 时效标准定义 DynamicObject, 不存在则 null
     */
    private DynamicObject findTimeStandard(long planOrgId) {
        String entryKey = "mps_ontimeset";
        // Loads just the mps_ontimeset entry columns of standards created by the plan org with
        // status C and enable 1. When several match, the first one wins.
        DynamicObject[] stubs = BusinessDataServiceHelper.load(
                "mps_orderfulfilltime",
                entryKey + ".stattype," + entryKey + ".allowdevdays," +
                        entryKey + ".statperiod," + entryKey + ".exclhangorder," +
                        entryKey + ".ontimetargetrate," + entryKey + ".ontimedesc," +
                        entryKey + ".actualnode," + entryKey + ".actualnodefield," +
                        entryKey + ".onetimebase," + entryKey + ".onetimebasefield",
                new QFilter[]{
                        new QFilter("createorg", "=", planOrgId),
                        new QFilter("status", "=", "C"),
                        new QFilter("enable", "=", "1")
                });
        return (stubs != null && stubs.length > 0) ? stubs[0] : null;
    }

    /**
     * 推送数据到自定义控件
     */
    private void pushToCustomControl(List<Map<String, Object>> chartCards) {
        // Calls the front-end method pushChartData on the custom control, passing the whole panel
        // list as its single argument.
        IClientViewProxy proxy =
                getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(CUSTOM_CONTROL_KEY, "pushChartData", new Object[]{chartCards});
    }

    // ================================================================
    // 周期划分
    // ================================================================

    private static class Period {
        /**
         * Label used both as the x-axis value and as the key grouping orders into this window.
         */
        final String label; // x坐标标签
        final java.util.Date start;
        final java.util.Date end;
        Period(String label, java.util.Date start, java.util.Date end) {
            this.label = label; this.start = start; this.end = end;
        }
    }

    /**
     * Starts at the first instant of the current month and steps back, with i running from
     * months-1 down to 0. With 12, the first window starts eleven months before the current
     * month's first day, and the last window is the current month.
     */
    private static List<Period> buildPeriods(String statPeriod, int months) {
        List<Period> list = new ArrayList<>(months);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        for (int i = months - 1; i >= 0; i--) {
            Calendar start = (Calendar) cal.clone();
            start.add(Calendar.MONTH, -i);
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.MONTH, 1);

            String label;
            // Only the label depends on statPeriod, while every window stays one month long; the
            // months of one quarter or year share their label and so one chart point.
            // "year" gives the year, and "quarter" gives year, "Q" and month/3+1, so May (Calendar
            // month 4) gives Q2. Any other value gives a two-digit year and a 1-based month.
            if ("year".equals(statPeriod)) {
                label = String.valueOf(start.get(Calendar.YEAR));
            } else if ("quarter".equals(statPeriod)) {
                int q = start.get(Calendar.MONTH) / 3 + 1;
                label = start.get(Calendar.YEAR) + "Q" + q;
            } else {
                label = ResManager.loadKDString("%1$s年%2$s月", "MonthlyOnTimeTrendPlugin_6", MODULE_NAME, start.get(Calendar.YEAR) % 100, start.get(Calendar.MONTH) + 1);
            }
            list.add(new Period(label, start.getTime(), end.getTime()));
        }
        return list;
    }

    // ================================================================
    // 工具方法
    // ================================================================

    private static long getLong(DynamicObject obj, String key) {
        Object val = obj.get(key);
        if (val instanceof Number) return ((Number) val).longValue();
        // A non-numeric string throws NumberFormatException, which propagates up to the catch in
        // afterBindData.
        if (val instanceof String) return Long.parseLong((String) val);
        return 0L;
    }

    private static int getInt(DynamicObject obj, String key) {
        Object val = obj.get(key);
        if (val instanceof Number) return ((Number) val).intValue();
        // Same conversion rules as getLong: numbers are truncated to int, numeric strings are
        // parsed and anything else gives 0.
        if (val instanceof String) return Integer.parseInt((String) val);
        return 0;
    }

    private static String getString(DynamicObject obj, String key) {
        Object val = obj.get(key);
        return val != null ? val.toString() : null;
    }

    private static boolean isEmpty(String s) {
        // Whitespace-only strings count as empty, so such a field id is skipped like a missing
        // one.
        return s == null || s.trim().isEmpty();
    }
}
