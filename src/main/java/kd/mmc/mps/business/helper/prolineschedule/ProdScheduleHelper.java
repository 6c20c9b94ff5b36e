/*
 * Helpers of the production-line scheduling forms.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class ProdScheduleHelper {

    /**
     * 物料可用的计量单位：基本单位及其辅助单位。
     */
    public static QFilter getUnitQFilter(Long materialId) {
        DynamicObject material = QueryServiceHelper.queryOne("bd_material", "id,baseunit", new QFilter[]{new QFilter("id", "=", materialId)});
        // When the material is not found, base unit 0 is passed to the unit lookup.
        Long baseUnitId = material == null ? 0L : material.getLong("baseunit");
        List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(materialId, baseUnitId, "1", Boolean.FALSE);
        // The filter matches exactly the unit ids the lookup returned for the material and its
        // base unit.
        return new QFilter("id", "in", unitIds);
    }
}
