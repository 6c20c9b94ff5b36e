package kd.mmc.mps.formplugin.prolineschedule;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 手工排程
 */
public class ManualScheduleAdjustFormPlugin extends AbstractFormPlugin {

}
