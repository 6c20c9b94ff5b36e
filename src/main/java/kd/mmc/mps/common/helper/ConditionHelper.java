/*
 * Readable text of a condition set in the condition designer (a CRCondition as JSON): each filter
 * row as "field compare values", joined by 并且/或者, then the designer's expression text.
 */
package kd.mmc.mps.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * All methods are static and hold no state: parseConditionDesc is the entry point, and the private
 * helpers turn a field key, a row's logic code and a compare type into display text.
 */
public class ConditionHelper {
    private static final String PROJECT = "mmc-mps-common";

    /** 条件JSON转为描述文字，条件为空时返回空串 */
    public static String parseConditionDesc(MainEntityType entityType, String conditionJson) {
        // Blank or null JSON returns an empty string before any parsing is done.
        if (StringUtils.isBlank(conditionJson)) {
            return "";
        }
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        StringBuilder desc = new StringBuilder();
        String logic = null;
        // A condition with no filter part still goes through the loop with no rows, so only the
        // expression text can appear.
        List<SimpleFilterRow> rows = condition.getFilterCondition() == null ? new ArrayList<>() : condition.getFilterCondition().getFilterRow();
        for (SimpleFilterRow row : rows) {
            // logic holds the previous row's connector, so the word between two rows comes from
            // the earlier row and the last row's logic is never used; rows A with logic "1" then B
            // give "A 或者 B".
            if (logic != null) {
                desc.append(' ').append(logicName(logic)).append(' ');
            }
            desc.append(fieldName(entityType, row.getFieldName())).append(' ').append(compareName(row.getCompareType()));
            List<String> values = new ArrayList<>();
            // Each value is turned to text with String.valueOf and joined by commas, so a row with
            // values 1 and 2 reads "field 属于 1,2"; a row with no values, such as an is-null test,
            // shows only the field and the compare word.
            for (FilterValue value : row.getValue()) {
                values.add(String.valueOf(value.getValue()));
            }
            if (!values.isEmpty()) {
                desc.append(' ').append(String.join(",", values));
            }
            logic = row.getLogic();
        }
        String exprDesc = condition.getExprDesc();
        if (StringUtils.isNotBlank(exprDesc)) {
            // The expression text is joined to any row text with 并且, because logicName treats
            // every code except "1" as "and".
            if (desc.length() > 0) {
                desc.append(' ').append(logicName("0")).append(' ');
            }
            desc.append(exprDesc);
        }
        return desc.toString();
    }

    private static String fieldName(MainEntityType entityType, String fieldKey) {
        // The full key is looked up first. For a dotted key that is not found whole, such as
        // "material.number", only the part before the first dot is looked up and the rest is kept,
        // giving that field's display name plus ".number". With no entity type or no match, the
        // raw key is returned.
        IDataEntityProperty property = entityType == null ? null : entityType.findProperty(fieldKey);
        int dot = fieldKey.indexOf('.');
        if (property == null && dot > 0 && entityType != null) {
            property = entityType.findProperty(fieldKey.substring(0, dot));
            return property == null ? fieldKey : property.getDisplayName().getLocaleValue() + fieldKey.substring(dot);
        }
        return property == null ? fieldKey : property.getDisplayName().getLocaleValue();
    }

    private static String logicName(String logic) {
        return "1".equals(logic) ? ResManager.loadKDString("或者", "ConditionHelper_0", PROJECT, new Object[0])
                : ResManager.loadKDString("并且", "ConditionHelper_1", PROJECT, new Object[0]);
    }

    private static String compareName(String compareType) {
        // Matching ignores case because the type is lower-cased first; a null type is matched as
        // the empty string and falls to default.
        switch (compareType == null ? "" : compareType.toLowerCase()) {
            case "=":
            case "67":
                return ResManager.loadKDString("等于", "ConditionHelper_2", PROJECT, new Object[0]);
            case "!=":
            case "<>":
                return ResManager.loadKDString("不等于", "ConditionHelper_3", PROJECT, new Object[0]);
            case ">":
                return ResManager.loadKDString("大于", "ConditionHelper_4", PROJECT, new Object[0]);
            case ">=":
                return ResManager.loadKDString("大于等于", "ConditionHelper_5", PROJECT, new Object[0]);
            case "<":
                return ResManager.loadKDString("小于", "ConditionHelper_6", PROJECT, new Object[0]);
            case "<=":
                return ResManager.loadKDString("小于等于", "ConditionHelper_7", PROJECT, new Object[0]);
            case "like":
                return ResManager.loadKDString("包含", "ConditionHelper_8", PROJECT, new Object[0]);
            case "in":
                return ResManager.loadKDString("属于", "ConditionHelper_9", PROJECT, new Object[0]);
            case "not in":
                return ResManager.loadKDString("不属于", "ConditionHelper_10", PROJECT, new Object[0]);
            case "is null":
                return ResManager.loadKDString("为空", "ConditionHelper_11", PROJECT, new Object[0]);
            case "is not null":
                return ResManager.loadKDString("不为空", "ConditionHelper_12", PROJECT, new Object[0]);
            default:
                // Compare types not listed here are shown as given.
                return compareType;
        }
    }
}
