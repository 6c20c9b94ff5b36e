/*
 * Fills the requirement entry grid from the chosen requirement resource. After an F7 pick on
 * requireres, it clears the grid and adds one enabled row for each data configuration linked to
 * that resource, carrying the configuration's id and source bill.
 */
package kd.mmc.mps.formplugin.capability;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MPSCapabilityAssessFormPlugin extends AbstractFormPlugin
	implements BeforeF7SelectListener, AfterF7SelectListener{
	
	@Override
	public void registerListener(EventObject e) {
		BasedataEdit bde = (BasedataEdit) this.getControl("requireres");
		bde.addBeforeF7SelectListener(this);
		bde.addAfterF7SelectListener(this);
	}
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		
	}
	
	@Override
	public void afterF7Select(AfterF7SelectEvent evt) {
		
		//从需求资源配置单将数据传递到明细分录
		
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Init mode wraps the rebuild so the row deletions and inserts are applied together; the
		// view is refreshed explicitly at the end.
		model.beginInit();
		DynamicObject requireRes = model.getDataEntity().getDynamicObject("requireres");
		
		// Rows are cleared even when the selection was emptied, which leaves the grid blank.
		this.getModel().deleteEntryData("requireentry");
		
		if (requireRes != null) { 
			// Finds data configuration records whose cgnumber matches the resource's key, and
			// reads each record's source bill through billfieldtransfer.
			DynamicObjectCollection entrys = QueryServiceHelper.query("msplan_resource_dataconf", 
					"id,billfieldtransfer.srcbill srcbill", 
					new QFilter[]{new QFilter("cgnumber", "=", requireRes.getPkValue())});
			if (entrys != null && !entrys.isEmpty()) {
				TableValueSetter vs = new TableValueSetter(new String[0]);
				vs.addField("seq", new Object[] {});
				vs.addField("assessenabled", new Object[] {});
				vs.addField("datsource", new Object[] {});
				vs.addField("requiresrctype", new Object[] {});
				
				// Sequence numbers start at 1, so three configurations give rows 1, 2 and 3. Each
				// row is enabled and points at its configuration id and source bill.
				int seq = 1;
				for (DynamicObject entry : entrys) {
					vs.addRow(new Object[] { seq++, true, entry.get("id"), entry.get("srcbill") });
				}
				model.batchCreateNewEntryRow("requireentry", vs);
			}
		}
		
		model.endInit();
		// Pushes the rebuilt grid to the client after init mode ends.
		this.getView().updateView("requireentry");
	}

}
