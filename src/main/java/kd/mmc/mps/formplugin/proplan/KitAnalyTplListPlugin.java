/*
 * Removes any productiondomain filter from the list query after the base filters are set, so rows
 * are listed whatever their production domain.
 */
package kd.mmc.mps.formplugin.proplan;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class KitAnalyTplListPlugin extends AbstractListPlugin {
	
	@Override
    public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		e.getQFilters().removeIf(obj -> StringUtils.equals("productiondomain", obj.getProperty()));
	}
}
