/*
 * An empty form plugin, so forms using it get only the AbstractFormPlugin behaviour.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ScheduleDatailFormPlugin extends AbstractFormPlugin {
}
