// Replacement for the outside MRP module's planning-org-view helper: the organizations of the
// planning organization view, as the project's own helper finds them.
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.Set;

public class PlanViewOrgHelper {
    public static Set<Long> getOrgIdsByPlanView() {
        return kd.mmc.mps.common.util.PlanViewOrgHelper.getOrgIdsByPlanView();
    }
}
