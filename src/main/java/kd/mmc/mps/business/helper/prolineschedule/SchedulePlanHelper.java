/*
 * Helpers of the production-line scheduling workspace and its child forms: the workspace's compute
 * parameter, the permission check of its operations and the calendar data kept per parameter.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.mps.common.enums.ManualDetailStatusEnum;
import kd.mmc.mps.common.model.FillDimensionModel;
import kd.mmc.mps.common.model.ManualDateModel;
import kd.mmc.mps.common.model.ManualSchedulPlanCalResultModel;
import kd.mmc.mps.common.model.ManualScheduleDetailModel;
import kd.mmc.mps.common.model.ManualShiftModel;
import kd.mmc.mps.common.model.ManualWorkCalendarModel;

/**
 * Stateless static helpers; besides the entity names, the only shared data is UNSAVE_FLAGS, filled
 * once in the static block.
 */
public class SchedulePlanHelper {
    /**
     * Pending production order entity, read by checkUnOrderExsit and loaded and saved by
     * clearLine.
     */
    private static final String ORDER = "mps_unscheduledorders";

    /** 各页签子页面判断未保存数据的分录及标识 */
    private static final Map<String, String[]> UNSAVE_FLAGS = new HashMap<>(8);

    static {
        // Each value is the entry key and the row flag that checkUnSaveData reads. page4 uses
        // orderentry, and the flag is ismodif on page2 and page3, so these must match the child
        // forms' fields as they stand.
        UNSAVE_FLAGS.put("page2", new String[]{"entryentity", "ismodif"});
        UNSAVE_FLAGS.put("page3", new String[]{"entryentity", "ismodif"});
        UNSAVE_FLAGS.put("page4", new String[]{"orderentry", "ismodify"});
        UNSAVE_FLAGS.put("page5", new String[]{"entryentity", "ismodify"});
    }
    /**
     * Temporary plan document whose entries feed the load rates and the line calendar.
     */
    private static final String TEMP_ENTITY = "mps_scheduleplan_manual";
    /** Calendar and capacity of the lines per day, kept per compute parameter. */
    private static final String CALENDAR_ENTITY = "mps_prodctcalandcapacity";
    /** 排产运算参数实体 */
    private static final String COMPUTE_PARAM = "mps_proplanparamset";

    /**
     * 排产工作台当前的运算参数ID：工作台（本页面或其上层页面）缓存的computparamid，没有时为0。
     */
    public static long getWordSpaceParamId(IFormView view) {
        // The first non-blank computparamid wins, so a value cached by the child form hides the
        // workspace's.
        for (IFormView v = view; v != null; v = v.getParentView()) {
            String paramId = v.getPageCache().get("computparamid");
            if (StringUtils.isNotBlank(paramId)) {
                // A non-numeric cached value throws NumberFormatException.
                return Long.parseLong(paramId);
            }
        }
        return 0L;
    }

    /**
     * 查询排产运算参数，基础资料字段取ID；没有时为null。
     */
    public static DynamicObject queryComputeParam(long paramId, String fields) {
        // queryOne returns null when no parameter has the id, for example id 0 when no workspace
        // parameter was found.
        return QueryServiceHelper.queryOne(COMPUTE_PARAM, fields, new QFilter[]{new QFilter("id", "=", paramId)});
    }

    /**
     * 当前用户在当前组织下对实体操作的权限，有权限时返回空串。
     */
    public static String checkPremission(String opKey, String entityId, String appId) {
        long userId = UserServiceHelper.getCurrentUserId();
        long orgId = RequestContext.get().getOrgId();
        // Only a result of 1 counts as permitted.
        if (PermissionServiceHelper.checkPermission(userId, orgId, appId, entityId, opKey) == 1) {
            return "";
        }
        // The loaded template is passed through String.format, so its %s is replaced by opKey as
        // passed.
        return String.format(ResManager.loadKDString("当前用户没有“%s”的操作权限。", "SchedulePlanHelper_0", "mmc-mps-business", new Object[0]), opKey);
    }

    /**
     * 删除运算参数的生产线日历数据：all为true时删除全部（参数已调整），否则只删除当前用户保存的。
     */
    public static void deleteCaldenrData(boolean all, long paramId) {
        QFilter filter = new QFilter("paramid", "=", paramId);
        if (!all) {
            // Without all, the creator condition narrows the delete to rows the current user
            // created.
            filter.and(new QFilter("creator", "=", UserServiceHelper.getCurrentUserId()));
        }
        DeleteServiceHelper.delete("mps_prodctcalandcapacity", filter.toArray());
    }

    /** The option of schedule plan operations run from the workspace for a run's orders. */
    public static OperateOption getScheduleOp(String fromWorkBench, String paramId, String ctxId, String writeBack) {
        // Delegates to createWriteBackOption; all four values are text.
        return PlanWriteBackOrderHelper.createWriteBackOption(fromWorkBench, paramId, ctxId, writeBack);
    }

    /** The audited, enabled production lines (work centres) the org may use, with id and name. */
    public static List<DynamicObject> getAllWorkCenterByOrgId(long orgId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", orgId);
        filter.and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", Boolean.TRUE));
        // Ordered by number, and returned in a new ArrayList built from the query result.
        return new ArrayList<>(QueryServiceHelper.query("mpdm_workcentre", "id,name", new QFilter[]{filter}, "number"));
    }

    /** The lines' calendar days of the compute parameter, with their shifts. */
    public static List<ManualWorkCalendarModel> getWorkCalendatModelByOrgId(Long paramId) {
        List<ManualWorkCalendarModel> calendars = new ArrayList<>();
        // Sorted by line, then by date, so each line's days come in date order.
        for (DynamicObject day : BusinessDataServiceHelper.load(CALENDAR_ENTITY, "prolinenum,date,isworkday,entryentity",
                new QFilter[]{new QFilter("paramid", "=", paramId)}, "prolinenum,date")) {
            ManualWorkCalendarModel calendar = new ManualWorkCalendarModel();
            calendar.setProLineId(day.getLong("prolinenum.id"));
            // The date is kept as epoch milliseconds, which getFillDimensionList compares exactly
            // to the planning date's time.
            calendar.setDate(day.getDate("date").getTime());
            calendar.setWorkDay(day.getBoolean("isworkday"));
            for (DynamicObject slot : day.getDynamicObjectCollection("entryentity")) {
                ManualShiftModel shift = new ManualShiftModel();
                shift.setShiftId(slot.getLong("shitfwork.id"));
                shift.setShiftName(slot.getString("shitfwork.name"));
                // Begin and end are kept as raw longs; getCapacityLoadRate treats the same fields
                // as seconds of the day.
                shift.setBeginTime(slot.getLong("workstarttime"));
                shift.setEndTime(slot.getLong("workendtime"));
                calendar.getShiftModels().add(shift);
            }
            calendars.add(calendar);
        }
        return calendars;
    }

    /**
     * The columns of a line's calendar: the label column plandate, then per planning date a shown
     * column (a text area per shift) and its store column (a text per shift holding the plan), both
     * with the line's calendar of that day.
     */
    public static List<FillDimensionModel> getFillDimensionList(Long lineId, Long paramId, List<ManualWorkCalendarModel> calendars) {
        List<FillDimensionModel> dimensions = new ArrayList<>();
        dimensions.add(new FillDimensionModel("plandate", ResManager.loadKDString("日期", "SchedulePlanHelper_3", "mmc-mps-business",
                new Object[0]), new TextField()));
        // One pair of columns per planning date, plandays days from proplandate; a missing
        // parameter or start date gives only the plandate column.
        for (ManualDateModel dateModel : ManualScheduleHelper.getScheduleDateList(paramId, Boolean.FALSE)) {
            ManualWorkCalendarModel day = null;
            // A null calendars list leaves every day without a calendar; if several entries match,
            // the last one wins.
            for (ManualWorkCalendarModel calendar : calendars == null ? new ArrayList<ManualWorkCalendarModel>() : calendars) {
                // A match needs the same line and a calendar time equal to the planning date's
                // time.
                if (calendar.getProLineId() == lineId && calendar.getDate() == dateModel.getDate().getTime()) {
                    day = calendar;
                }
            }
            String dateStr = dateModel.getDateStr();
            FillDimensionModel show = new FillDimensionModel(dateStr, dateStr, new TextAreaField());
            // The store column uses the show column's date key with _store appended.
            FillDimensionModel store = new FillDimensionModel(dateStr + "_store", dateStr + "_store", new TextField());
            for (FillDimensionModel dimension : new FillDimensionModel[]{show, store}) {
                dimension.setIsWeekColumn(true);
                // Both columns get the same day, or null when the line has no calendar that day.
                dimension.setManualWorkCalendarModel(day);
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

    /**
     * Collects the distinct shift ids of every column that has a calendar; plandate and days
     * without a calendar add nothing.
     */
    public static Set<Long> getShiftIdList(List<FillDimensionModel> dimensions) {
        Set<Long> shiftIds = new HashSet<>();
        for (FillDimensionModel dimension : dimensions) {
            if (dimension.getManualWorkCalendarModel() != null) {
                for (ManualShiftModel shift : dimension.getManualWorkCalendarModel().getShiftModels()) {
                    shiftIds.add(shift.getShiftId());
                }
            }
        }
        return shiftIds;
    }

    /**
     * Load of the lines' shifts, keyed line_date_shift (date as "yy/M/d"): the hours the plans of
     * the temporary document (those passing planFilter, when given) take, at the line rule's beat
     * (pieces per hour) for their material, against the shift's hours in the line's calendar. The
     * load rate is in percent, the remaining capacity in hours.
     */
    public static Map<String, ManualSchedulPlanCalResultModel> getCapacityLoadRate(Set<Long> lineIds, Set<Long> shiftIds,
            List<Date> dates, QFilter planFilter, Long paramId) {
        // Hours per key line_date_shift, from the line calendars.
        Map<String, BigDecimal> capacity = new HashMap<>();
        // Calendar rows of the parameter for the given lines and dates that have one of the given
        // shifts.
        QFilter dayFilter = new QFilter("paramid", "=", paramId).and(new QFilter("prolinenum", "in", lineIds))
                .and(new QFilter("date", "in", dates)).and(new QFilter("entryentity.shitfwork", "in", shiftIds));
        for (DynamicObject slot : QueryServiceHelper.query(CALENDAR_ENTITY, "prolinenum line,date,entryentity.shitfwork shift,"
                + "entryentity.workstarttime begin,entryentity.workendtime end", new QFilter[]{dayFilter})) {
            // A shift whose end is at or before its begin crosses midnight and gains a day: begin
            // 79200 and end 21600 give -57600 + 86400 = 28800 seconds. Equal begin and end give 24
            // hours.
            long seconds = slot.getLong("end") - slot.getLong("begin");
            // Hours are cut to two places, not rounded: 5000 seconds gives 1.38.
            BigDecimal hours = BigDecimal.valueOf(seconds <= 0 ? seconds + 86400 : seconds).divide(BigDecimal.valueOf(3600), 2, RoundingMode.DOWN);
            // Entries with the same line, date and shift add up.
            capacity.merge(slot.getLong("line") + "_" + ManualScheduleHelper.formatDate(slot.getDate("date")) + "_" + slot.getLong("shift"),
                    hours, BigDecimal::add);
        }
        Map<String, BigDecimal> beats = new HashMap<>();
        for (DynamicObject rule : QueryServiceHelper.query("mps_prolineruledef", "prolinenum line,m_entryentity.pronum material,"
                + "m_entryentity.beat beat", new QFilter[]{new QFilter("prolinenum", "in", lineIds)})) {
            // Key line_material; a later rule row for the same pair replaces the earlier beat.
            beats.put(rule.getLong("line") + "_" + rule.getLong("material"), rule.getBigDecimal("beat"));
        }
        Map<String, BigDecimal> load = new HashMap<>();
        QFilter tempFilter = new QFilter("paramid", "=", paramId)
                .and(new QFilter("entryentity.rowstatus", "!=", ManualDetailStatusEnum.DELETE.getValue()))
                .and(new QFilter("entryentity.scheduleline", "in", lineIds)).and(new QFilter("entryentity.shitfclass", "in", shiftIds))
                .and(new QFilter("entryentity.scheduledate", "in", dates));
        for (DynamicObject plan : QueryServiceHelper.query(TEMP_ENTITY, "entryentity.scheduleline line,entryentity.scheduledate date,"
                + "entryentity.shitfclass shift,entryentity.materiel material,entryentity.scheduleqty qty", new QFilter[]{tempFilter, planFilter})) {
            BigDecimal beat = beats.get(plan.getLong("line") + "_" + plan.getLong("material"));
            // Plans with no beat, or a beat of zero or less, add no load.
            if (beat != null && beat.signum() > 0) {
                load.merge(plan.getLong("line") + "_" + ManualScheduleHelper.formatDate(plan.getDate("date")) + "_" + plan.getLong("shift"),
                        plan.getBigDecimal("qty").divide(beat, 2, RoundingMode.HALF_UP), BigDecimal::add);
            }
        }
        Map<String, ManualSchedulPlanCalResultModel> result = new HashMap<>();
        // Keys come from both maps. A shift with load but no calendar hours gets rate 0 and
        // negative remaining hours; a shift with hours but no plans gets rate 0 and its full
        // hours.
        Set<String> keys = new HashSet<>(capacity.keySet());
        keys.addAll(load.keySet());
        for (String key : keys) {
            BigDecimal hours = capacity.getOrDefault(key, BigDecimal.ZERO);
            BigDecimal used = load.getOrDefault(key, BigDecimal.ZERO);
            // Example: 2.50 hours used of 8.00 gives 31.25 percent and 5.50 remaining.
            BigDecimal rate = hours.signum() == 0 ? BigDecimal.ZERO : used.multiply(BigDecimal.valueOf(100)).divide(hours, 2, RoundingMode.HALF_UP);
            result.put(key, new ManualSchedulPlanCalResultModel(rate, hours.subtract(used)));
        }
        return result;
    }

    /**
     * The calendar of a line: one row per plan sequence of a cell and one free row; a cell
     * "date_shift" shows its plan (_show) and keeps it as JSON (_store). disableinfo lists, per
     * row, the cells of locked plans.
     */
    public static DynamicObject initManualWorkCalendarDy(MainEntityType type, Long lineId, Long paramId,
            List<ManualWorkCalendarModel> calendars) {
        DynamicObject calendar = new DynamicObject(type);
        EntityType entryType = type.getAllEntities().get("entryentity");
        Map<String, List<DynamicObject>> cells = new HashMap<>();
        // With no temporary document for the parameter, the calendar gets only the single free
        // row.
        long tempId = ManualScheduleHelper.getTempDataId(paramId);
        if (tempId != 0) {
            for (DynamicObject plan : BusinessDataServiceHelper.loadSingle(tempId, TEMP_ENTITY).getDynamicObjectCollection("entryentity")) {
                String cell = ManualScheduleHelper.formatDate(plan.getDate("scheduledate")) + "_" + plan.getLong("shitfclass.id");
                // Only entries of this line that are not marked deleted and whose cell has a _show
                // column on the form are kept; plans of other dates or shifts are dropped.
                if (plan.getLong("scheduleline.id") == lineId && entryType.getProperty(cell + "_show") != null
                        && !StringUtils.equals(plan.getString("rowstatus"), ManualDetailStatusEnum.DELETE.getValue())) {
                    cells.computeIfAbsent(cell, k -> new ArrayList<>()).add(plan);
                }
            }
        }
        DynamicObjectCollection rows = calendar.getDynamicObjectCollection("entryentity");
        // Rows are one more than the most plans in any cell: cells holding 3 and 1 plans give 4
        // rows, the last left free.
        int rowCount = 1 + cells.values().stream().mapToInt(List::size).max().orElse(0);
        for (int i = 0; i < rowCount; i++) {
            // plandate holds the row number as text, counting from 1.
            rows.addNew().set("plandate", String.valueOf(i + 1));
        }
        // Row index, counted from 0, to the _show columns locked in that row.
        HashMap<Integer, List<String>> disabled = new HashMap<>();
        for (Map.Entry<String, List<DynamicObject>> cell : cells.entrySet()) {
            List<DynamicObject> plans = cell.getValue();
            // Sequence order puts the plan with the lowest scheduleseq in the first row of its
            // cell.
            plans.sort(Comparator.comparingInt(p -> p.getInt("scheduleseq")));
            for (int i = 0; i < plans.size(); i++) {
                ManualScheduleDetailModel detailModel = toDetailModel(plans.get(i));
                // The i-th plan of a cell goes to row i; rows past a cell's plans stay empty
                // there.
                rows.get(i).set(cell.getKey() + "_show", getDetailModelShowValue(detailModel));
                rows.get(i).set(cell.getKey() + "_store", SerializationUtils.toJsonString(detailModel));
                // Every plan whose biztype is not A locks its cell's _show column in its row.
                if (!StringUtils.equals(detailModel.getBizType(), "A")) {
                    disabled.computeIfAbsent(i, k -> new ArrayList<>()).add(cell.getKey() + "_show");
                }
            }
        }
        // The lock map is stored in disableinfo as a Base64 serialization.
        calendar.set("disableinfo", SerializationUtils.serializeToBase64(disabled));
        return calendar;
    }

    /**
     * Copies the entry fields that a cell shows and stores into a detail model; reference fields
     * are read by id, and the material by number as well.
     */
    private static ManualScheduleDetailModel toDetailModel(DynamicObject plan) {
        ManualScheduleDetailModel detailModel = new ManualScheduleDetailModel();
        detailModel.setMergeKey(plan.getString("mergekey"));
        detailModel.setPlanId(plan.getLong("planid.id"));
        detailModel.setBizType(plan.getString("biztype"));
        detailModel.setScheduleSeq(plan.getInt("scheduleseq"));
        detailModel.setScheduleQty(plan.getBigDecimal("scheduleqty"));
        detailModel.setStatus(plan.getString("rowstatus"));
        detailModel.setRemark(plan.getString("remark"));
        detailModel.setCustomValue(plan.getString("customvalue"));
        detailModel.setBeginDate(plan.getDate("starttime"));
        detailModel.setEndDate(plan.getDate("endtime"));
        detailModel.setMaterialId(plan.getLong("materiel.id"));
        detailModel.setMaterialNumber(plan.getString("materiel.number"));
        detailModel.setUnitId(plan.getLong("unit.id"));
        return detailModel;
    }

    /** What a calendar cell shows of its plan: the material number and the quantity. */
    public static String getDetailModelShowValue(ManualScheduleDetailModel detailModel) {
        // Shows getDealScheduleQty, not getScheduleQty. A null quantity shows as empty, and a
        // blank material number shows the quantity alone: M-01 with 12.5 gives "M-01 12.5".
        String qty = detailModel.getDealScheduleQty() == null ? "" : detailModel.getDealScheduleQty().toPlainString();
        return StringUtils.isBlank(detailModel.getMaterialNumber()) ? qty : detailModel.getMaterialNumber() + " " + qty;
    }

    /** The quantity in the material's base unit, through its conversion row (numerator / denominator base units per unit). */
    public static BigDecimal getDesQtyConv(long materialId, long unitId, BigDecimal qty, DynamicObject baseUnit) {
        // A null quantity or base unit, or a unit equal to the base unit, returns the quantity
        // unchanged.
        if (qty == null || baseUnit == null || baseUnit.getLong("id") == unitId) {
            return qty;
        }
        DynamicObject conversion = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator", new QFilter[]{
                new QFilter("materialid", "=", materialId), new QFilter("measureunitid", "=", unitId)});
        // No conversion row, or a null or zero denominator, also returns the quantity unconverted.
        if (conversion == null || conversion.getBigDecimal("denominator") == null || conversion.getBigDecimal("denominator").signum() == 0) {
            return qty;
        }
        // The result is kept to 10 places, half up, then stripped of trailing zeros: 3 at 12/1
        // gives 36, and 2 at 1/3 gives 0.6666666667.
        return qty.multiply(conversion.getBigDecimal("numerator")).divide(conversion.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP)
                .stripTrailingZeros();
    }

    /**
     * 运算参数：生产组织、排产开始日期、排产天数；没有保存的参数时返回null。
     */
    public static DynamicObject queryComputeParam(long paramId) {
        // The org is read as produceorg.id, so the result holds it under that key and not under
        // produceorg.
        return queryComputeParam(paramId, "id,produceorg.id,proplandate,plandays");
    }

    /**
     * 分录中是否有行带有修改标识。
     */
    public static boolean checkEntryUnSaveData(IDataModel model, String entryKey, String flag) {
        // Stops at the first flagged row; an empty entry gives false.
        for (DynamicObject row : model.getEntryEntity(entryKey)) {
            if (row.getBoolean(flag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 排产空间的子页面是否有未保存的修改：表格页签看行的修改标识，其余页面看数据是否改过。
     */
    public static boolean checkUnSaveData(IFormView child, String pageKey) {
        if (child == null) {
            return false;
        }
        String[] flag = UNSAVE_FLAGS.get(pageKey);
        // Pages missing from UNSAVE_FLAGS fall back to whether the child model's data changed.
        return flag == null ? child.getModel().isDataChanged() : checkEntryUnSaveData(child.getModel(), flag[0], flag[1]);
    }

    /**
     * 选中行中是否有未保存的修改。
     */
    public static boolean checkCollectionModify(DynamicObjectCollection entry, int[] rows) {
        for (int row : rows) {
            // Stops at the first selected row flagged ismodify; every index must be a valid row of
            // the entry.
            if (entry.get(row).getBoolean("ismodify")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 选中的待排产订单中已不存在或已没有未排产数量的单据编号；missingLine不为空时再收集没有生产线的单据编号。
     */
    public static String checkUnOrderExsit(DynamicObjectCollection entry, int[] rows, StringJoiner missingLine) {
        Set<Long> entryIds = new HashSet<>(16);
        for (int row : rows) {
            // The entry ids of all selected rows are looked up in one query.
            entryIds.add(entry.get(row).getLong("entryid"));
        }
        Map<Long, BigDecimal> stored = new HashMap<>(16);
        for (DynamicObject obj : QueryServiceHelper.query(ORDER, "entryentity.id entryid,entryentity.unscheduledqty unscheduledqty",
                new QFilter[]{new QFilter("entryentity.id", "in", entryIds)})) {
            // Order entry id to its stored unscheduled quantity.
            stored.put(obj.getLong("entryid"), obj.getBigDecimal("unscheduledqty"));
        }
        StringJoiner failed = new StringJoiner(",");
        for (int row : rows) {
            DynamicObject obj = entry.get(row);
            BigDecimal unscheduled = stored.get(obj.getLong("entryid"));
            // A row fails when its entry no longer exists or its stored quantity is null, zero or
            // negative; a failed row is not also checked for a line.
            if (unscheduled == null || unscheduled.signum() <= 0) {
                failed.add(obj.getString("billno"));
            } else if (missingLine != null && obj.get("appointline") == null && obj.get("calcline") == null) {
                missingLine.add(obj.getString("billno"));
            }
        }
        // Failed bill numbers joined by commas; empty when every row passes, and a bill selected
        // twice appears twice.
        return failed.toString();
    }

    /**
     * 校验行的分配数量：不小于已排未锁、锁定、投放数量之和，同一订单各行之和不超过订单基本数量；
     * 通过时按分配数量重算行的未排产数量并返回空串，否则返回提示。
     */
    public static String judgeUnScheduledqty(DynamicObjectCollection entry, int row) {
        DynamicObject obj = entry.get(row);
        // Null quantities count as 0 throughout.
        BigDecimal assigned = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(obj, "assaginedqty");
        BigDecimal used = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(obj, "scheduledunlockqty")
                .add(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(obj, "locknum"))
                .add(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(obj, "pushnum"));
        // Example: assigned 40 against unlocked 10, locked 20 and pushed 5 (35) passes; assigned
        // 30 fails.
        if (assigned.compareTo(used) < 0) {
            return String.format(ResManager.loadKDString("单据编号：%s，分配数量不可小于已排未锁数量、锁定数量、投放数量之和。", "SchedulePlanHelper_1", "mmc-mps-business", new Object[0]),
                    obj.getString("billno"));
        }
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject other : entry) {
            // Rows of the same order share dataid, and the sum includes this row itself.
            if (other.getLong("dataid") == obj.getLong("dataid")) {
                total = total.add(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(other, "assaginedqty"));
            }
        }
        // The cap is this row's orderbaseqty.
        if (total.compareTo(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(obj, "orderbaseqty")) > 0) {
            return String.format(ResManager.loadKDString("单据编号：%s，分配数量之和不可大于订单数量。", "SchedulePlanHelper_2", "mmc-mps-business", new Object[0]),
                    obj.getString("billno"));
        }
        // For the example above, unscheduled becomes 40 - 35 = 5; only this row changes, and only
        // in memory.
        obj.set("unscheduledqty", assigned.subtract(used));
        return "";
    }

    /**
     * 清空待排产订单分录的指定生产线与计算生产线，返回保存成功的订单id。
     */
    public static Set<Long> clearLine(Map<Long, List<Long>> idMap) {
        // Loads the orders whose ids are the map's keys, with the order entity type.
        DynamicObject[] orders = BusinessDataServiceHelper.load(idMap.keySet().toArray(new Object[0]), MetadataServiceHelper.getDataEntityType(ORDER));
        for (DynamicObject order : orders) {
            List<Long> entryIds = idMap.get(order.getLong("id"));
            for (DynamicObject row : order.getDynamicObjectCollection("entryentity")) {
                // Only the listed entry ids are cleared; other rows keep their lines.
                if (entryIds.contains(row.getLong("id"))) {
                    row.set("appointline", null);
                    row.set("calcline", null);
                    // Besides both lines, peopleappointline is set to false.
                    row.set("peopleappointline", Boolean.FALSE);
                }
            }
        }
        Set<Long> cleared = new HashSet<>(16);
        // Each primary key that save returns is turned into a Long through its text form.
        for (Object pk : SaveServiceHelper.save(orders)) {
            cleared.add(Long.valueOf(String.valueOf(pk)));
        }
        return cleared;
    }

    /**
     * 删除当前用户在排产空间保存的生产线排产规则副本。
     */
    public static void deleteRuleData() {
        // Deletes every rule set the current user created, with no other condition.
        DeleteServiceHelper.delete("mps_prolineruleset", new QFilter[]{new QFilter("creator", "=", UserServiceHelper.getCurrentUserId())});
    }

    /**
     * 操作结果的全部错误信息，每条一行。
     */
    public static String getErrDetail(OperationResult result) {
        StringJoiner sj = new StringJoiner("\r\n");
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sj.add(info.getMessage());
        }
        // Messages are joined with CRLF; with no error or validation info, the result's own
        // message is returned instead.
        return sj.length() > 0 ? sj.toString() : result.getMessage();
    }

    /**
     * 排产计划的扩展字段（开发商标识开头、排产计划处理表格也有的字段），计划字段对应表格字段。
     */
    public static Map<String, String> getExtFieldsForSchedulePlan() {
        Map<String, String> fields = new HashMap<>(8);
        // Developer sign of the current ISV; a blank sign gives an empty map.
        String sign = ISVServiceHelper.getISVInfo().getSign();
        if (StringUtils.isBlank(sign)) {
            return fields;
        }
        EntityType grid = MetadataServiceHelper.getDataEntityType("mps_scheduleplanhandler").getAllEntities().get("entryentity");
        List<IDataEntityProperty> props = new ArrayList<>(MetadataServiceHelper.getDataEntityType("mps_schedulplan_s").getProperties());
        for (IDataEntityProperty p : props) {
            // A field qualifies when its name starts with the sign and an underscore and the
            // handler grid's entryentity has a property of that name; key and value are that same
            // name.
            if (p.getName().startsWith(sign + "_") && grid != null && grid.getProperty(p.getName()) != null) {
                fields.put(p.getName(), p.getName());
            }
        }
        return fields;
    }
}
