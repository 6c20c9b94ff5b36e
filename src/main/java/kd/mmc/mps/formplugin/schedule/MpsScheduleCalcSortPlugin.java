/*
 * Runs the scheduling sort and time calculations for a list of ids handed in by the opening form,
 * using a scheduling plan chosen on this form. On create it preselects the default plan
 * (isdefaultsche) created by the first org in the serialized orgIds set. The plan picker is
 * limited to base data of that same first org. Clicking calc reads the Base64-serialized idList,
 * optionally runs the sort calculation, always runs the time calculation, then returns the
 * original serialized idList to the parent and closes.
 */
package kd.mmc.mps.formplugin.schedule;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.mps.formplugin.schedule.v1.MPSUtil;

/**
 * 排产计算排序
 */
public class MpsScheduleCalcSortPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
		this.addClickListeners(new String[]{"calc"});
		BasedataEdit plangram = this.getControl("plangram");
		plangram.addBeforeF7SelectListener(this);
    }
	
	@Override
	public void afterCreateNewData(EventObject e) {
		HashSet<Long> orgIds = SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("orgIds"));
		// orgIds is a HashSet, so the first element is whatever its iteration yields first; with
		// several orgs the chosen default plan depends on that order, and an empty set leaves
		// plangram unset.
		if (orgIds.size() > 0) {
			// 默认排产方案
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("mps_proplanschdef", "id",
					new QFilter[] { new QFilter("createorg", "=", orgIds.toArray()[0])
							.and("isdefaultsche", "=", true) });
			if (dynamicObject != null) {
				this.getModel().setValue("plangram", dynamicObject.get("id"));
			}
		}
	}
	
	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
       
    }
	
	@Override
    public void click(EventObject evt) {
        super.click(evt);
        Control con = (Control)evt.getSource();
        String key = con.getKey();
        if ("calc".equals(key)) {
        	List<Long> idList = SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("idList"));
			// An absent or empty id list stops the click with a business exception before any
			// calculation runs.
			if (idList == null || idList.size() == 0) {
				throw new KDBizException(
						ResManager.loadKDString("没有可计算的数据。", "MpsScheduleSummaryPlugin_0", "mmc-mps-formplugin", new Object[0]));
			}
        	// 先判断是排产计算前界面请求界面还是排产计算后界面请求顺序计算界面
        	String radiogroupfield = this.getModel().getValue("radiogroupfield").toString();
			// Value "1" runs the sort calculation first and then the time calculation below; any
			// other value skips the sort and runs only the time calculation, both with the same
			// plan.
			if ("1".equals(radiogroupfield)) {
				// 排产计算前顺排/顺排重算
				Boolean isCalcLock = (Boolean)this.getView().getFormShowParameter().getCustomParam("isCalcLock");
				DynamicObject plangram = (DynamicObject) this.getModel().getValue("plangram");
				MPSUtil.startSortCalc(this.getView(), idList, isCalcLock, plangram);
			}
			// The plan is read again here because the earlier variable exists only inside the if
			// block.
			DynamicObject plangram = (DynamicObject) this.getModel().getValue("plangram");
			MPSUtil.startTimeCalc(getView(), idList, plangram);
			// The raw Base64 string is returned, not the deserialized list, so the parent receives
			// exactly the value it passed in.
			this.getView().returnDataToParent(this.getView().getFormShowParameter().getCustomParam("idList"));
			this.getView().close();
        }
    }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent args) {
		String fieldKey = args.getProperty().getName();
		if (StringUtils.equals(fieldKey, "plangram")) {
			Object orgIdsParam = this.getView().getFormShowParameter().getCustomParam("orgIds");
			Set<Long> orgIds = SerializationUtils.deSerializeFromBase64(orgIdsParam.toString());
			// As in afterCreateNewData, only the first element of the set is used; an empty set
			// would make longs[0] throw.
			Long[] longs = orgIds.toArray(new Long[0]);
			QFilter mps_proplanschdef = BaseDataServiceHelper.getBaseDataFilter("mps_proplanschdef", longs[0]);
			ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(mps_proplanschdef);
		}
	}
}
