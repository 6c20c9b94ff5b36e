/*
 * Restricts pickers and fills defaults on the work center capacity form. The factory picker takes
 * its filters from a property chosen by the form's type value, and the work center picker is
 * limited to the form's creating organization. Each new capacity row gets a start date and a key.
 */
package kd.mmc.mps.formplugin.capability;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.RowDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class WorkCenterCapabilityFromPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
	
	@Override
	public void registerListener(EventObject e) {
		
		ItemClassEdit edit = (ItemClassEdit) this.getControl("factory");
		edit.addBeforeF7SelectListener(this);
		
		BasedataEdit workcenter = (BasedataEdit) this.getControl("workcenter");
		workcenter.addBeforeF7SelectListener(this);
		
		super.registerListener(e);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		if (evt.getProperty().getName().equals("factory")) {
			String type = this.getModel().getDataEntity().getString("type");
			// The property name is built from the current type value: for example, type "a" looks
			// up "a_filter". That property's configured filter is evaluated against the model, and
			// every resulting filter is added to the picker.
			BasedataProp prop = (BasedataProp) this.getModel().getDataEntityType().getProperty(type+"_filter");
			List<QFilter> filters =	prop.buildCoreFilterByString(this.getModel());
			filters.forEach(f -> evt.addCustomQFilter(f));
		} else if (evt.getProperty().getName().equals("workcenter")) {
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
	        // Uses the create organization id of the current record, so only work centers whose
	        // createorg matches it are listed.
	        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("createorg","in",this.getModel().getDataEntity().get("createorg.id") ));
		}
	}
	
	@Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (e.getEntryProp().getName().equals("entryentity")) {
        	// Every added row gets the defaults, also when several rows are inserted at once.
        	for (RowDataEntity rowData : e.getRowDataEntities()) {
        	    int insertRow = rowData.getRowIndex();
        	    this.getModel().setValue("begin", new Date(), insertRow);
        	    // keycol takes the row's index: for example, a row inserted at index 2 gets keycol 2.
        	    this.getModel().setValue("keycol", insertRow , insertRow);
        	}
        }
        // Refreshes the grid after every added row, including rows added to other entries.
        this.getView().updateView("entryentity");
    }

}
