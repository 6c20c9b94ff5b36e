/*
 * Dialog for a feed-release setting: one org and one target entity. afterBindData fills both from
 * the caller's custom parameters "org" and "entity". The target entity F7 lists only two fixed
 * entity numbers. The OK button returns both primary keys to the parent and closes the dialog. A
 * successful save then deletes every other mps_dropsetting row for the org.
 */
package kd.mmc.mps.formplugin.proplan;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @desc: 排产计划-投料下达设置-编辑
 */
public class ProPlanDropSetEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener, clicks on btnok would never reach click().
        Button control = (Button) this.getControl("btnok");
        control.addClickListener(this);
        BasedataEdit targetentity = (BasedataEdit) this.getControl("targetentity");
        targetentity.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        if(StringUtils.equalsIgnoreCase(key,"targetentity")) {
        	// 目标实体：限定为制造订单
        	QFilter qFilter  = new QFilter("number","in",Arrays.asList("pom_mftorder","prop_mftorder"));
        	ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
    		showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
        	
            Map<String, Object> map = new HashMap<>(2);
            Object org = this.getModel().getValue("org");
            Object num = this.getModel().getValue("targetentity");
            // Data is returned only when both fields are filled; otherwise the click does nothing
            // and the dialog stays open.
            if (org != null && num != null) {
                // The map holds primary keys under "org" and "entity", the same keys afterBindData
                // reads back.
                map.put("org",((DynamicObject) org).getPkValue());
                map.put("entity",((DynamicObject) num).getPkValue());
                this.getView().returnDataToParent(map);
                this.getView().close();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // A null source is treated as an empty key, so no deletion happens.
        String opKey = op != null ? op.getOperateKey() : "";
        if ("save".equals(opKey) && args.getOperationResult().isSuccess()) {
            Long org_id = (Long) this.getModel().getValue("org_id");
            // The org's other settings are removed once the new one is written, so each save
            // replaces what the org had rather than adding to it.
            DeleteServiceHelper.delete("mps_dropsetting", new QFilter[]{new QFilter("org_id", "=", org_id),
                    new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue())});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Either parameter may be missing, and a missing one leaves its field unchanged.
        Object org = customParams.get("org");
        //自定义赋值
        if (org != null) {
            this.getModel().setValue("org", org);
        }
        Object num = customParams.get("entity");
        if(num!=null) {
        	this.getModel().setValue("targetentity", num);
        }
        // Both fields are refreshed after the values are set, so the values passed in are shown.
        this.getView().updateView("org");
        this.getView().updateView("targetentity");
    }
}
