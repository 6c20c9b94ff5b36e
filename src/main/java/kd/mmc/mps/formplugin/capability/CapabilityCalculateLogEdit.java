/*
 * Shows capability assessment calculation logs by pointing the inherited log form at
 * mps_cap_assesscalc_log.
 */
package kd.mmc.mps.formplugin.capability;

import kd.mpscmm.msplan.mrp.formplugin.CaculateLogEdit;

public class CapabilityCalculateLogEdit extends CaculateLogEdit {
	
	@Override
	protected String getLogEntity() {
		return "mps_cap_assesscalc_log";
	}

}
