// Stand-in for the host platform: a grid where the user builds a filter on an entity.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private String entityNumber;
    private FilterCondition condition = new FilterCondition();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** Shows a condition in the grid. */
    public void SetValue(FilterCondition condition) {
        this.condition = condition;
        client("condition", com.alibaba.fastjson.JSON.toJSONString(condition));
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(condition);
    }

    /** What the user has entered in the grid. */
    public static class FilterGridState {
        private final FilterCondition filterCondition;

        public FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
