/*
 * List plug-in of the schedule plans (mps_scheduleplan). The schedule calculations name their plan
 * queries after it.
 */
package kd.mmc.mps.formplugin.schedule;

import kd.bos.list.plugin.AbstractListPlugin;

public class MpsSchedulePlanListPlugin extends AbstractListPlugin {
}
