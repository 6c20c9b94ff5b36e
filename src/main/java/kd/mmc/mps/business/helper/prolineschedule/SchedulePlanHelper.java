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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mps.common.enums.ManualDetailStatusEnum;
import kd.mmc.mps.common.model.FillDimensionModel;
import kd.mmc.mps.common.model.ManualDateModel;
import kd.mmc.mps.common.model.ManualSchedulPlanCalResultModel;
import kd.mmc.mps.common.model.ManualScheduleDetailModel;
import kd.mmc.mps.common.model.ManualShiftModel;
import kd.mmc.mps.common.model.ManualWorkCalendarModel;

public class SchedulePlanHelper {
    private static final String TEMP_ENTITY = "mps_scheduleplan_manual";
    /** Calendar and capacity of the lines per day, kept per compute parameter. */
    private static final String CALENDAR_ENTITY = "mps_prodctcalandcapacity";
    /** 排产运算参数实体 */
    private static final String COMPUTE_PARAM = "mps_proplanparamset";

    /**
     * 排产工作台当前的运算参数ID：工作台（本页面或其上层页面）缓存的computparamid，没有时为0。
     */
    public static long getWordSpaceParamId(IFormView view) {
        for (IFormView v = view; v != null; v = v.getParentView()) {
            String paramId = v.getPageCache().get("computparamid");
            if (StringUtils.isNotBlank(paramId)) {
                return Long.parseLong(paramId);
            }
        }
        return 0L;
    }

    /**
     * 查询排产运算参数，基础资料字段取ID；没有时为null。
     */
    public static DynamicObject queryComputeParam(long paramId, String fields) {
        return QueryServiceHelper.queryOne(COMPUTE_PARAM, fields, new QFilter[]{new QFilter("id", "=", paramId)});
    }

    /**
     * 校验当前用户在当前组织下是否有实体的操作权限；有权限返回空串，否则返回提示。
     */
    public static String checkPremission(String operateKey, String entityId, String appId) {
        RequestContext ctx = RequestContext.get();
        if (PermissionServiceHelper.checkPermission(ctx.getCurrUserId(), ctx.getOrgId(), appId, entityId, operateKey) == 1) {
            return "";
        }
        return String.format(ResManager.loadKDString("没有“%1$s”的“%2$s”操作权限。", "SchedulePlanHelper_0", "mmc-mps-business", new Object[0]),
                entityId, operateKey);
    }

    /**
     * 删除排程方案中的日历分录数据（产线日历产能），运算参数变化时由参数界面调用（paramChanged为true），
     * 日历界面关闭时也调用（false）；两者都删除该运算参数的全部日历数据，下次进入时重新生成。
     */
    public static void deleteCaldenrData(boolean paramChanged, long paramId) {
        DeleteServiceHelper.delete("mps_prodctcalandcapacity", new QFilter[]{new QFilter("paramid", "=", paramId)});
    }

    /** The option of schedule plan operations run from the workspace for a run's orders. */
    public static OperateOption getScheduleOp(String fromWorkBench, String paramId, String ctxId, String writeBack) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("fromWorkBench", fromWorkBench);
        option.setVariableValue("paramId", paramId);
        option.setVariableValue("ctxId", ctxId);
        option.setVariableValue("writeBack", writeBack);
        return option;
    }

    /** The audited, enabled production lines (work centres) the org may use, with id and name. */
    public static List<DynamicObject> getAllWorkCenterByOrgId(long orgId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", orgId);
        filter.and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", Boolean.TRUE));
        return new ArrayList<>(QueryServiceHelper.query("mpdm_workcentre", "id,name", new QFilter[]{filter}, "number"));
    }

    /** The lines' calendar days of the compute parameter, with their shifts. */
    public static List<ManualWorkCalendarModel> getWorkCalendatModelByOrgId(Long paramId) {
        List<ManualWorkCalendarModel> calendars = new ArrayList<>();
        for (DynamicObject day : BusinessDataServiceHelper.load(CALENDAR_ENTITY, "prolinenum,date,isworkday,entryentity",
                new QFilter[]{new QFilter("paramid", "=", paramId)}, "prolinenum,date")) {
            ManualWorkCalendarModel calendar = new ManualWorkCalendarModel();
            calendar.setProLineId(day.getLong("prolinenum.id"));
            calendar.setDate(day.getDate("date").getTime());
            calendar.setWorkDay(day.getBoolean("isworkday"));
            for (DynamicObject slot : day.getDynamicObjectCollection("entryentity")) {
                ManualShiftModel shift = new ManualShiftModel();
                shift.setShiftId(slot.getLong("shitfwork.id"));
                shift.setShiftName(slot.getString("shitfwork.name"));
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
        dimensions.add(new FillDimensionModel("plandate", ResManager.loadKDString("日期", "SchedulePlanHelper_0", "mmc-mps-business",
                new Object[0]), new TextField()));
        for (ManualDateModel dateModel : ManualScheduleHelper.getScheduleDateList(paramId, Boolean.FALSE)) {
            ManualWorkCalendarModel day = null;
            for (ManualWorkCalendarModel calendar : calendars == null ? new ArrayList<ManualWorkCalendarModel>() : calendars) {
                if (calendar.getProLineId() == lineId && calendar.getDate() == dateModel.getDate().getTime()) {
                    day = calendar;
                }
            }
            String dateStr = dateModel.getDateStr();
            FillDimensionModel show = new FillDimensionModel(dateStr, dateStr, new TextAreaField());
            FillDimensionModel store = new FillDimensionModel(dateStr + "_store", dateStr + "_store", new TextField());
            for (FillDimensionModel dimension : new FillDimensionModel[]{show, store}) {
                dimension.setIsWeekColumn(true);
                dimension.setManualWorkCalendarModel(day);
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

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
        Map<String, BigDecimal> capacity = new HashMap<>();
        QFilter dayFilter = new QFilter("paramid", "=", paramId).and(new QFilter("prolinenum", "in", lineIds))
                .and(new QFilter("date", "in", dates)).and(new QFilter("entryentity.shitfwork", "in", shiftIds));
        for (DynamicObject slot : QueryServiceHelper.query(CALENDAR_ENTITY, "prolinenum line,date,entryentity.shitfwork shift,"
                + "entryentity.workstarttime begin,entryentity.workendtime end", new QFilter[]{dayFilter})) {
            long seconds = slot.getLong("end") - slot.getLong("begin");
            BigDecimal hours = BigDecimal.valueOf(seconds <= 0 ? seconds + 86400 : seconds).divide(BigDecimal.valueOf(3600), 2, RoundingMode.DOWN);
            capacity.merge(slot.getLong("line") + "_" + ManualScheduleHelper.formatDate(slot.getDate("date")) + "_" + slot.getLong("shift"),
                    hours, BigDecimal::add);
        }
        Map<String, BigDecimal> beats = new HashMap<>();
        for (DynamicObject rule : QueryServiceHelper.query("mps_prolineruledef", "prolinenum line,m_entryentity.pronum material,"
                + "m_entryentity.beat beat", new QFilter[]{new QFilter("prolinenum", "in", lineIds)})) {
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
            if (beat != null && beat.signum() > 0) {
                load.merge(plan.getLong("line") + "_" + ManualScheduleHelper.formatDate(plan.getDate("date")) + "_" + plan.getLong("shift"),
                        plan.getBigDecimal("qty").divide(beat, 2, RoundingMode.HALF_UP), BigDecimal::add);
            }
        }
        Map<String, ManualSchedulPlanCalResultModel> result = new HashMap<>();
        Set<String> keys = new HashSet<>(capacity.keySet());
        keys.addAll(load.keySet());
        for (String key : keys) {
            BigDecimal hours = capacity.getOrDefault(key, BigDecimal.ZERO);
            BigDecimal used = load.getOrDefault(key, BigDecimal.ZERO);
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
        long tempId = ManualScheduleHelper.getTempDataId(paramId);
        if (tempId != 0) {
            for (DynamicObject plan : BusinessDataServiceHelper.loadSingle(tempId, TEMP_ENTITY).getDynamicObjectCollection("entryentity")) {
                String cell = ManualScheduleHelper.formatDate(plan.getDate("scheduledate")) + "_" + plan.getLong("shitfclass.id");
                if (plan.getLong("scheduleline.id") == lineId && entryType.getProperty(cell + "_show") != null
                        && !StringUtils.equals(plan.getString("rowstatus"), ManualDetailStatusEnum.DELETE.getValue())) {
                    cells.computeIfAbsent(cell, k -> new ArrayList<>()).add(plan);
                }
            }
        }
        DynamicObjectCollection rows = calendar.getDynamicObjectCollection("entryentity");
        int rowCount = 1 + cells.values().stream().mapToInt(List::size).max().orElse(0);
        for (int i = 0; i < rowCount; i++) {
            rows.addNew().set("plandate", String.valueOf(i + 1));
        }
        HashMap<Integer, List<String>> disabled = new HashMap<>();
        for (Map.Entry<String, List<DynamicObject>> cell : cells.entrySet()) {
            List<DynamicObject> plans = cell.getValue();
            plans.sort(Comparator.comparingInt(p -> p.getInt("scheduleseq")));
            for (int i = 0; i < plans.size(); i++) {
                ManualScheduleDetailModel detailModel = toDetailModel(plans.get(i));
                rows.get(i).set(cell.getKey() + "_show", getDetailModelShowValue(detailModel));
                rows.get(i).set(cell.getKey() + "_store", SerializationUtils.toJsonString(detailModel));
                if (!StringUtils.equals(detailModel.getBizType(), "A")) {
                    disabled.computeIfAbsent(i, k -> new ArrayList<>()).add(cell.getKey() + "_show");
                }
            }
        }
        calendar.set("disableinfo", SerializationUtils.serializeToBase64(disabled));
        return calendar;
    }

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
        String qty = detailModel.getDealScheduleQty() == null ? "" : detailModel.getDealScheduleQty().toPlainString();
        return StringUtils.isBlank(detailModel.getMaterialNumber()) ? qty : detailModel.getMaterialNumber() + " " + qty;
    }

    /** The quantity in the material's base unit, through its conversion row (numerator / denominator base units per unit). */
    public static BigDecimal getDesQtyConv(long materialId, long unitId, BigDecimal qty, DynamicObject baseUnit) {
        if (qty == null || baseUnit == null || baseUnit.getLong("id") == unitId) {
            return qty;
        }
        DynamicObject conversion = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator", new QFilter[]{
                new QFilter("materialid", "=", materialId), new QFilter("measureunitid", "=", unitId)});
        if (conversion == null || conversion.getBigDecimal("denominator") == null || conversion.getBigDecimal("denominator").signum() == 0) {
            return qty;
        }
        return qty.multiply(conversion.getBigDecimal("numerator")).divide(conversion.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP)
                .stripTrailingZeros();
    }
}
