/*
 * The parameters of the MPS calculation kept in mps_runconfig: one constant per parameter, whose
 * name is the record number, with its display name, value type and default value.
 */
package kd.mmc.mps.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum EnvCfgItem {
    MPS_CALC_THREADS("计算并发线程数", "EnvCfgItem_0", ValueType.INTEGER, "4"),
    MPS_CALC_BATCHSIZE("每批计算物料数", "EnvCfgItem_1", ValueType.INTEGER, "500"),
    MPS_CALC_TIMEOUT("计算超时时间（分钟）", "EnvCfgItem_2", ValueType.INTEGER, "120"),
    MPS_CALC_DETAILLOG("记录计算明细日志", "EnvCfgItem_3", ValueType.BOOLEAN, "false");

    /** 参数值类型 */
    public enum ValueType {
        INTEGER, BOOLEAN
    }

    private final String alias;
    private final String aliasKey;
    private final ValueType valueType;
    private final String defaultValue;

    EnvCfgItem(String alias, String aliasKey, ValueType valueType, String defaultValue) {
        this.alias = alias;
        this.aliasKey = aliasKey;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
    }

    public String getAlias() {
        return ResManager.loadKDString(alias, aliasKey, "mmc-mps-common", new Object[0]);
    }

    public ValueType getValueType() {
        return valueType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
