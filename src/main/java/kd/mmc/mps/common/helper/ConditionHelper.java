/*
 * Readable descriptions of the conditions the condition designer (botp_condition) returns as JSON:
 * each filter row as "field caption, comparison, values", joined by and/or.
 */
package kd.mmc.mps.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

public class ConditionHelper {

    /**
     * 条件JSON的文字描述；JSON为空时返回空串，没有过滤行时取条件自带的表达式描述。
     */
    public static String parseConditionDesc(MainEntityType entityType, String conditionJson) {
        if (StringUtils.isBlank(conditionJson)) {
            return "";
        }
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        List<SimpleFilterRow> rows = condition.getFilterCondition() == null ? new ArrayList<>()
                : condition.getFilterCondition().getFilterRow();
        if (rows.isEmpty()) {
            return condition.getExprDesc() == null ? "" : condition.getExprDesc();
        }
        StringBuilder desc = new StringBuilder();
        String logic = null;
        for (SimpleFilterRow row : rows) {
            if (logic != null) {
                desc.append("1".equals(logic)
                        ? ResManager.loadKDString(" 或者 ", "ConditionHelper_0", "mmc-mps-common", new Object[0])
                        : ResManager.loadKDString(" 并且 ", "ConditionHelper_1", "mmc-mps-common", new Object[0]));
            }
            List<String> values = new ArrayList<>();
            for (FilterValue value : row.getValue()) {
                values.add(String.valueOf(value.getValue()));
            }
            desc.append(entityType == null ? row.getFieldName()
                    : BillFieldEntityHelper.buildPropFullCaption(entityType, row.getFieldName()));
            desc.append(' ').append(compareDesc(row.getCompareType()));
            if (!values.isEmpty()) {
                desc.append(' ').append(String.join(",", values));
            }
            logic = row.getLogic();
        }
        return desc.toString();
    }

    private static String compareDesc(String compareType) {
        switch (compareType == null ? "" : compareType) {
            case "=":
            case "67":
                return ResManager.loadKDString("等于", "ConditionHelper_2", "mmc-mps-common", new Object[0]);
            case "!=":
                return ResManager.loadKDString("不等于", "ConditionHelper_3", "mmc-mps-common", new Object[0]);
            case ">":
                return ResManager.loadKDString("大于", "ConditionHelper_4", "mmc-mps-common", new Object[0]);
            case ">=":
                return ResManager.loadKDString("大于等于", "ConditionHelper_5", "mmc-mps-common", new Object[0]);
            case "<":
                return ResManager.loadKDString("小于", "ConditionHelper_6", "mmc-mps-common", new Object[0]);
            case "<=":
                return ResManager.loadKDString("小于等于", "ConditionHelper_7", "mmc-mps-common", new Object[0]);
            case "in":
                return ResManager.loadKDString("在列表中", "ConditionHelper_8", "mmc-mps-common", new Object[0]);
            case "not in":
                return ResManager.loadKDString("不在列表中", "ConditionHelper_9", "mmc-mps-common", new Object[0]);
            case "like":
                return ResManager.loadKDString("包含", "ConditionHelper_10", "mmc-mps-common", new Object[0]);
            case "is null":
                return ResManager.loadKDString("为空", "ConditionHelper_11", "mmc-mps-common", new Object[0]);
            case "is not null":
                return ResManager.loadKDString("不为空", "ConditionHelper_12", "mmc-mps-common", new Object[0]);
            default:
                return compareType;
        }
    }
}
