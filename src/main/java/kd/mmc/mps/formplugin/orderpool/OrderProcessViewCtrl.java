/*
 * Narrows the order-processing list rows and the order-status F7 choices to the status ids that
 * the enabled status configuration gives for the list's bill form. It also closes a workbench
 * parent when tblclose is clicked. Both filters reload the configuration through
 * MpsOrderStatusCfgViewHelper on each event and add nothing when no configuration is enabled.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.mmc.mps.common.helper.MpsOrderStatusCfgViewHelper;

/**
 * 订单处理列表视图控制器
 *
 * <p>控制订单处理列表的显示逻辑：</p>
 * <ul>
 *   <li>按已启用的订单状态配置过滤列表数据及订单状态 F7 选择范围；</li>
 *   <li>点击关闭按钮时，若父表单为工作台（mps_orderpoolboard）则关闭工作台。</li>
 * </ul>
 */
public class OrderProcessViewCtrl extends AbstractListPlugin {

    // ---------------- 生命周期事件 ----------------
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Both lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("tblclose".equals(evt.getItemKey())) {
            String formId = this.getView().getParentView().getFormShowParameter().getFormId();
            // Only a parent whose form id is the workbench board is closed; under any other parent
            // the click has no effect beyond the superclass handling.
            if ("mps_orderpoolboard".equals(formId)) {
                this.getView().getParentView().close();
                // The parent is a different view, so its close is sent to the client explicitly.
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    // ---------------- 事件处理部分 ---------------

    // 过滤事件
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The bill form id chooses which status ids of the configuration apply to this list.
        String formId = ((IListView) getView()).getBillFormId();
        DynamicObject statusConfig = MpsOrderStatusCfgViewHelper.loadEnabledStatusConfig();
        // With no enabled configuration, the list keeps its rows unfiltered.
        if (statusConfig == null) {
            return;
        }
        Set<Long> lstStatusIds = MpsOrderStatusCfgViewHelper.parseStatusIds(statusConfig, formId);
        QFilter customQFilters = new QFilter("orderstatus.id", "in", lstStatusIds);
        e.addCustomQFilter(customQFilters);
    }

    // 数据选择器事件
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Only selectors that reference assistant data detail are narrowed; other F7 fields keep
        // their default filters.
        if ("bos_assistantdata_detail".equals(args.getRefEntityId())) {
            String formId = ((IListView) getView()).getBillFormId();
            DynamicObject statusConfig = MpsOrderStatusCfgViewHelper.loadEnabledStatusConfig();
            if (statusConfig == null) {
                return;
            }
            Set<Long> lstStatusIds = MpsOrderStatusCfgViewHelper.parseStatusIds(statusConfig, formId);
            // The group number "OrderStatus" limits the choices to order-status entries, and the
            // second filter narrows them to the configured ids.
            QFilter statusType = new QFilter("bos_assistantdata_detail.group.number", "=", "OrderStatus");
            QFilter customQFilters = new QFilter("bos_assistantdata_detail.id", "in", lstStatusIds);
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(statusType);
            qFilters.add(customQFilters);
            // The list replaces the selector's filters rather than adding to them.
            args.setQfilters(qFilters);
        }
    }

}
