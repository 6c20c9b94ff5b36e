/*
 * Drives the order fulfillment panel held by the parent view. Clicking a row of the order pool
 * list loads that record's orderno and orderseq, has OrderFulfillViewHelper build the panel data,
 * and pushes it into the parent's custom control "front". The close button closes the parent;
 * refresh runs the parent's cardrefresh operation and then clears the panel. Every change made to
 * the parent is followed by sendFormAction on this view, since this view is the one answering the
 * current request.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.mps.common.helper.OrderFulfillViewHelper;

public class OrderFulfillViewPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("tblclose");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("tblclose".equals(evt.getItemKey())){
            getView().getParentView().close();
            // 关闭表单后将父页面的指令发送到前端
            getView().sendFormAction(getView().getParentView());
        }else if("tblrefresh".equals(evt.getItemKey())){
            IFormView formView = this.getView().getParentView();
            formView.invokeOperation("cardrefresh");
            // 将父页面的指令发送到前端
            getView().sendFormAction(getView().getParentView());
            Map<String, Object> emptyViewData = OrderFulfillViewHelper.buildEmptyViewData();
            sendViewDataToFront(emptyViewData);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        ListSelectedRow currentRow = evt.getCurrentListSelectedRow();
        DynamicObject order = null;
        if (currentRow != null) {
            // 加载订单的 orderno、orderseq
            String selectFields = "orderno" + "," + "orderseq";
            order = BusinessDataServiceHelper.loadSingle(currentRow.getPrimaryKeyValue(), "mps_orderpoolmodel", selectFields);
        }
        // An empty panel is sent when no row is current, the record cannot be loaded, or it has no
        // orderno, so the previous order's data is not left on screen.
        if(order != null && order.get("orderno") != null){
            String orderNo = order.getString("orderno");
            String orderSeq = order.getString("orderseq");
            long userId = UserServiceHelper.getCurrentUserId();
            // The org passed to the helper is the user's main org, not the org of the current
            // request.
            long orgId = UserServiceHelper.getUserMainOrgId(userId);
            Map<String, Object> viewData = OrderFulfillViewHelper.buildFullViewData(orderNo, orderSeq, orgId);
            sendViewDataToFront(viewData);
        }else{
            Map<String, Object> emptyViewData = OrderFulfillViewHelper.buildEmptyViewData();
            sendViewDataToFront(emptyViewData);
        }
    }

    /**
     * 发送数据到前端页面
     */
    private void sendViewDataToFront(Map<String, Object> viewData) {
        // Assumes the parent view holds a custom control keyed front.
        CustomControl customcontrol = getView().getParentView().getControl("front");
        customcontrol.setData(viewData);
        getView().sendFormAction(getView().getParentView());
    }
}
