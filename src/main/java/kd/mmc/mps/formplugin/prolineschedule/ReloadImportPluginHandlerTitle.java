/*
 * Sets the title label of a newly created form to the localized schedule-plan caption loaded
 * through ResManager, and does nothing when the form has no such label.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ReloadImportPluginHandlerTitle extends AbstractFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Label title = (Label) this.getControl("title");
		if(title != null) {
			title.setText(ResManager.loadKDString("排产计划","ReloadImportPluginHandlerTitle_0", "mmc-mps-formplugin", new Object[0]));
		}
		
	}
}
