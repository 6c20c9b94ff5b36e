/*
 * The common configuration of a scene page (mps_scenecommoncfg), keyed by the page's form: the
 * bill list it embeds, its org and date field keys, its custom filter controls and its toolbar
 * items mapped to list operations.
 */
package kd.mmc.mps.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SceneCommonCfgHelper {
    private static final String ENTITY = "mps_scenecommoncfg";
    private static final String FIELDS = "id,billlistform,bizorgkey,bizdatekey,invokemenukey,filterentry.filterctrlkey,filterentry.filterbizfieldkey,"
            + "toolbarentry.baritemkey,toolbarentry.baritemcheckisselect,toolbarentry.toolbaropentry.baritemopkey,"
            + "toolbarentry.toolbaropentry.baritemopignore";

    /** 场景页面的通用配置，没有配置时返回null */
    public static DynamicObject loadCfg(String bizFormId) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, new QFilter[]{new QFilter("bizform.number", "=", bizFormId)});
    }
}
