/*
 * Reads the order status configuration (mps_orderstatuscfg) that the order views show: the enabled,
 * audited configuration usable by the current org, and the order statuses it gives for a bill form.
 */
package kd.mmc.mps.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MpsOrderStatusCfgViewHelper {

    private static final String ORDER_STATUS_CFG = "mps_orderstatuscfg";

    /**
     * 当前组织可用的、已审核且启用的订单状态配置，没有时返回null。
     */
    public static DynamicObject loadEnabledStatusConfig() {
        // The org comes from the request context, so the result follows the org the user is
        // working in. The base-data filter keeps only configs that this org may use, and
        // loadSingle fetches just the target entity and the entry's status and source-entity
        // fields.
        long orgId = RequestContext.get().getOrgId();
        QFilter[] filters = new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(ORDER_STATUS_CFG, orgId),
                new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")};
        return BusinessDataServiceHelper.loadSingle(ORDER_STATUS_CFG,
                "desentity,entryentity,entryentity.orderstatus,entryentity.srcentity", filters);
    }

    /**
     * 配置中适用于该单据的订单状态ID：单据是配置的目标实体时取全部分录，否则取源实体为该单据的分录。
     */
    public static Set<Long> parseStatusIds(DynamicObject statusCfg, String billFormId) {
        DynamicObject desEntity = statusCfg.getDynamicObject("desentity");
        // When billFormId equals desentity's number, every entry counts; otherwise only entries
        // whose srcentity number equals it count. A null billFormId yields an empty set.
        boolean allRows = desEntity != null && billFormId != null && billFormId.equals(desEntity.getString("number"));
        // LinkedHashSet keeps the entries' order and drops duplicate status ids.
        Set<Long> statusIds = new LinkedHashSet<>();
        for (DynamicObject entry : statusCfg.getDynamicObjectCollection("entryentity")) {
            DynamicObject srcEntity = entry.getDynamicObject("srcentity");
            boolean applies = allRows || srcEntity != null && billFormId != null && billFormId.equals(srcEntity.getString("number"));
            // Entries with no order status are skipped, so orderstatus.id is read only where a
            // status is set.
            if (applies && entry.getDynamicObject("orderstatus") != null) {
                statusIds.add(entry.getLong("orderstatus.id"));
            }
        }
        return statusIds;
    }
}
