/*
 * Recomputes merge keys when OK is clicked. The fix object and a comma-separated list of merge
 * fields are read from the form and passed to ManualScheduleHelper.updateMergeKeyByFilter with a
 * filter on non-null id, and then the dialog closes.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.mmc.mps.business.helper.prolineschedule.ManualScheduleHelper;

/**
 * 合并键更新
 */
public class MergeKeyGenFormPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control btn = (Control) evt.getSource();
		if (StringUtils.equals(btn.getKey(),"btnok")) {
			String fixObject=(String) this.getModel().getValue("fixobject");
			String mergeField=(String) this.getModel().getValue("mergefield");
			// For example "a,b" becomes ["a","b"]. Spaces are kept, and an empty value yields one
			// empty element.
			String [] split= mergeField.split(",");
			List<String> mergeDimensionList = Arrays.stream(split).collect(Collectors.toList());
			// The id-not-null filter matches every record that has an id.
			ManualScheduleHelper.updateMergeKeyByFilter(new QFilter("id","is not null",null),fixObject,mergeDimensionList);
			this.getView().close();
		}
	}

}
