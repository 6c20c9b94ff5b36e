package kd.mmc.mps.formplugin.schedule;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @description 生产订单的排产结果
 */
public class MpsScheduleDistrListPlugin extends AbstractListPlugin {
}
