/*
 * Helpers of the manual scheduling workbench: the date keys of its columns, its temporary plan
 * document (mps_scheduleplan_manual) and how that document's entries map to schedule plans, and
 * the merge keys of unscheduled orders.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.enums.ManualDetailStatusEnum;
import kd.mmc.mps.common.enums.SchedulePlanDataSourceEnum;
import kd.mmc.mps.common.model.ManualDateModel;

public class ManualScheduleHelper {
    /** Key text of a planning date, as the date columns are named. */
    private static final String DATE_PATTERN = "yy/M/d";
    private static final String TEMP_ENTITY = "mps_scheduleplan_manual";
    /** Merge dimensions of unscheduled orders: orders equal in these are scheduled as one row. */
    private static final List<String> MERGE_DIMENSION = Arrays.asList("materiel", "sourceunit", "productorg");
    /**
     * Fields a temporary entry shares by name with its schedule plan; planid is the entry's link to the plan,
     * sourceorderid/sourceorderentryid the order entry a plan with orders writes back to.
     */
    private static final List<String> PLAN_FIELDS = Arrays.asList("baseunit", "biztype", "datasource", "endtime", "materiel",
            "mergekey", "planid", "productorg", "remark", "schedulebaseqty", "scheduledate", "scheduleline", "scheduleqty",
            "scheduleseq", "shitfclass", "sourceorderentryid", "sourceorderid", "starttime", "unit");

    public static Date parseDate(String dateStr) {
        return parseDate(dateStr, DATE_PATTERN);
    }

    /** The day the text names, at local midnight. */
    public static Date parseDate(String dateStr, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(dateStr);
        } catch (ParseException e) {
            throw new KDBizException(ResManager.loadKDString("日期格式不正确：%s", "ManualScheduleHelper_0", "mmc-mps-business",
                    new Object[]{dateStr}));
        }
    }

    public static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    /** The production org of the workspace's compute parameter, as text. */
    public static String getOrgId(IFormView view) {
        DynamicObject param = SchedulePlanHelper.queryComputeParam(SchedulePlanHelper.getWordSpaceParamId(view), "produceorg");
        return String.valueOf(param == null ? 0L : param.getLong("produceorg"));
    }

    /** The temporary plan document of a compute parameter, or 0 when it has none yet. */
    public static long getTempDataId(long paramId) {
        DynamicObject temp = QueryServiceHelper.queryOne(TEMP_ENTITY, "id", new QFilter[]{new QFilter("paramid", "=", paramId)});
        return temp == null ? 0L : temp.getLong("id");
    }

    /** The entries of the workspace's temporary document that still have to go to the schedule plans. */
    public static QFilter getTempDataFilter(IFormView view) {
        QFilter filter = new QFilter("paramid", "=", SchedulePlanHelper.getWordSpaceParamId(view));
        return filter.and(new QFilter("entryentity.rowstatus", "in", Arrays.asList(ManualDetailStatusEnum.INSERT.getValue(),
                ManualDetailStatusEnum.UPDATE.getValue(), ManualDetailStatusEnum.DELETE.getValue())));
    }

    /**
     * Shared field to table column: "haveentry" gives the keys as entry paths of the temporary
     * document ("entryentity.x"), "noentry" as plain field names.
     */
    public static Map<String, String> getFieldToTableMap(String mode) {
        String prefix = "haveentry".equals(mode) ? "entryentity." : "";
        Map<String, String> map = new LinkedHashMap<>();
        for (String field : PLAN_FIELDS) {
            map.put(prefix + field, "f" + field);
        }
        return map;
    }

    /** Plan fields in the sorted order of the shared fields (planid left out), then the id and the bill number. */
    public static List<String> getSchedulePlanField() {
        List<String> fields = PLAN_FIELDS.stream().filter(f -> !"planid".equals(f)).sorted().collect(Collectors.toList());
        fields.add("id");
        fields.add("billno");
        return fields;
    }

    public static <T> List<List<T>> partitionList(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return parts;
    }

    /** New schedule plan numbers from the code rule. */
    public static String[] getBillNos(String orgId, int count) {
        String[] billNos = new String[count];
        for (int i = 0; i < count; i++) {
            billNos[i] = CodeRuleServiceHelper.getNumber("mps_schedulplan_s", null, orgId);
        }
        return billNos;
    }

    public static List<String> getMergeDimension() {
        return new ArrayList<>(MERGE_DIMENSION);
    }

    /** Merge dimension to its property on the unscheduled orders. */
    public static Map<String, IDataEntityProperty> getMergeDimensionMap() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (String key : MERGE_DIMENSION) {
            map.put(key, EntityMetadataCache.getDataEntityType("mps_unscheduledorders").findProperty(key));
        }
        return map;
    }

    public static List<String> getEntryFieldKeyList(String entity, String entryKey) {
        List<String> keys = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getAllEntities().get(entryKey).getProperties()) {
            keys.add(p.getName());
        }
        return keys;
    }

    /**
     * The planning dates of a compute parameter: plandays days from proplandate. The callers always
     * pass FALSE for the flag, which selects nothing else here.
     */
    public static List<ManualDateModel> getScheduleDateList(Long paramId, Boolean flag) {
        List<ManualDateModel> dates = new ArrayList<>();
        DynamicObject param = SchedulePlanHelper.queryComputeParam(paramId, "proplandate,plandays");
        if (param == null || param.getDate("proplandate") == null) {
            return dates;
        }
        Date start = DateUtils.getShortDate(param.getDate("proplandate"));
        for (int i = 0; i < param.getInt("plandays"); i++) {
            dates.add(new ManualDateModel(DateUtils.addDay(start, i)));
        }
        return dates;
    }

    /** Recomputes the merge key of the entity's records that pass the filter: their values of the fields, joined by "_". */
    public static void updateMergeKeyByFilter(QFilter filter, String entity, List<String> fields) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, "id,mergekey," + String.join(",", fields), new QFilter[]{filter});
        for (DynamicObject obj : objs) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                Object value = obj.get(field);
                values.add(value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue())
                        : (value == null ? "" : String.valueOf(value)));
            }
            obj.set("mergekey", String.join("_", values));
        }
        SaveServiceHelper.save(objs);
    }

    /**
     * 只保留起源于订单的排产计划（数据来源为排产运算或有订单的手工调整），它们的数量需回写订单。
     */
    public static DynamicObject[] filterSchedulePlanByDataSource(DynamicObject[] plans) {
        return Arrays.stream(plans)
                .filter(plan -> StringUtils.equals(plan.getString("datasource"), SchedulePlanDataSourceEnum.CAL.getValue())
                        || StringUtils.equals(plan.getString("datasource"), SchedulePlanDataSourceEnum.ADJUST_HAVE_ORDER.getValue()))
                .toArray(DynamicObject[]::new);
    }

    /**
     * 重算并保存符合条件的数据的合并键：物料_计量单位。
     */
    public static void updateMergeKeyByFilter(QFilter filter, String entity) {
        updateMergeKeyByFilter(filter, entity, Arrays.asList("materiel", "unit"));
    }
}
