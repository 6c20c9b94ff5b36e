/*
 * Backs a dialog that picks an org and a kitting analysis scheme and returns both primary keys to
 * the opening form. The fields are prefilled from the caller's custom params. The OK button
 * returns the chosen pair. The default button first deletes the org's mps_proplankitset records and
 * then returns the org's newest default scheme; a successful save deletes the org's other records.
 */
package kd.mmc.mps.formplugin.proplan;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @Description 齐套分析动态表单插件
 */
public class ProPlanKittingAnalysis extends AbstractFormPlugin {
    /**
     * Keys shared by the model fields and by the maps exchanged with the parent form.
     */
    private static final String ORG = "org";
    private static final String KITTINGANALYSISCON = "kittinganalysiscon";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons need click listeners registered here, otherwise click never fires for them.
        Button btnok = this.getControl("btnok");
        btnok.addClickListener(this);
        Button btndefault = this.getControl("btndefault");
        btndefault.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 父页面传过来的值
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // 设置组织
        Object org = customParams.get(ORG);
        if(org != null){
            this.getModel().setValue(ORG, org);
        }
        // 设置齐套方案
        Object num = customParams.get(KITTINGANALYSISCON);
        // The cast to CharSequence expects the caller to pass the scheme as a string; an empty
        // value leaves the field unchanged.
        if(num != null && StringUtils.isNotEmpty((CharSequence) num)){
            this.getModel().setValue(KITTINGANALYSISCON, num);
        }
        this.getView().updateView(ORG);
        this.getView().updateView(KITTINGANALYSISCON);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // 单击确定按钮时
        if (StringUtils.equals("btnok", key)) {
            Map<String, Object> map = new HashMap<String, Object>(2);
            Object org = this.getModel().getValue(ORG);
            Object kittinganalysiscon = this.getModel().getValue(KITTINGANALYSISCON);
            // The dialog stays open when either field is empty; both values are returned as
            // primary keys, not as objects.
            if (org != null && kittinganalysiscon != null) {
                map.put(ORG, ((DynamicObject) org).getPkValue());
                map.put(KITTINGANALYSISCON, ((DynamicObject) kittinganalysiscon).getPkValue());
                this.getView().returnDataToParent(map);
                this.getView().close();
            }
        }else if (StringUtils.equals("btndefault", key)){
            Map<String, Object> map = new HashMap<String, Object>(2);
            // Reads the org's primary key through the org_id property instead of the org object
            // itself.
            Long org_id = (Long)this.getModel().getValue("org_id");
            // 先删除
            DeleteServiceHelper.delete("mps_proplankitset", new QFilter[]{new QFilter("org_id", "=", org_id)});
            // 再查询带出的基础数据设置逻辑是：当前组织下，默认、已审核、可用的基础数据，且按照审核时间排序，取最新的一条
            QFilter qFilter = new QFilter("org_id", "=", org_id);
            qFilter.and("isdefault","=","1");
            qFilter.and("status","=","C");
            qFilter.and("enable","=","1");
            // Sorting by audittime descending makes item 0 the most recently audited default,
            // audited and enabled scheme; when none exists the dialog closes without returning
            // data, after the delete has already run.
            DynamicObjectCollection kitDym = QueryServiceHelper.query("mpdm_kittinganalysiscon", "id",new QFilter[] {qFilter}, "audittime desc");
            if(kitDym != null && kitDym.size() > 0){
                map.put(ORG,org_id);
                map.put(KITTINGANALYSISCON, kitDym.get(0).get("id"));
                this.getView().returnDataToParent(map);
            }
            this.getView().close();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        //获取操作控件的key
        FormOperate op = (FormOperate) args.getSource();
        String opKey = (op != null) ? op.getOperateKey() : "";
        if ("save".equals(opKey) && args.getOperationResult().isSuccess()) {
            // Once the save has written the record, the org's other mps_proplankitset records are
            // cleared.
            Long org_id = (Long)this.getModel().getValue("org_id");
            DeleteServiceHelper.delete("mps_proplankitset", new QFilter[]{new QFilter("org_id", "=", org_id),
                    new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue())});
        }
    }


}
