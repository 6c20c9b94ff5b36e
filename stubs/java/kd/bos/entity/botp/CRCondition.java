// Stand-in for the host platform: a condition as the condition designer returns it.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    private FilterCondition filterCondition;
    private String expression;
    private String exprTran;
    private String exprDesc;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public String getExprDesc() {
        return exprDesc != null ? exprDesc : exprTran;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
