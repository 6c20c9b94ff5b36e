/*
 * Runs a capability assessment calculation. On a new form it picks a default planning organization
 * from the user's permissions and the plan view. It then overrides the organization and assessment
 * program with the values the user last used, which are held in QuickCache. When the startcalc
 * operation finishes, it remembers the chosen organization and program and creates and saves a
 * calculation log record. It then hands the log id to the remote calculation runtime service and
 * opens that log in a new tab.
 */
package kd.mmc.mps.formplugin.capability;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mps.common.util.PlanViewOrgHelper;

public class MPSCapabilityAssessExecuteFormPlugin extends AbstractFormPlugin{

	private static final String ORG = "planorg";
	private static final String PLANPROGRAM = "capassess";

	@Override
	public void afterCreateNewData(EventObject e) {
		// Order matters: the permission-based default is set first, so that a non-blank cached
		// organization from the user's last run can overwrite it.
		setOrgByPermission();
		String orgId = QuickCache.getCache(ORG);
		String plan_gramId = QuickCache.getCache(PLANPROGRAM);
		setOrgAndPlanGramByCache(orgId, plan_gramId);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		FormOperate op = (FormOperate) e.getSource();
		String key = op != null ? op.getOperateKey() : "";
		if (key.equals("startcalc")) {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject(ORG);
			// Values are cached before the null checks. A missing organization or program
			// therefore stores an empty string, which setOrgAndPlanGramByCache later skips as
			// blank.
			QuickCache.putCache(ORG, org == null ? "" : org.getString("id"));
			// Both organization and program are required; without either, the calculation is not
			// started and no log is created.
			if (org == null) { return; }
			DynamicObject plangram = this.getModel().getDataEntity().getDynamicObject(PLANPROGRAM);
			QuickCache.putCache(PLANPROGRAM, plangram == null ? "" : plangram.getString("id"));
			if (plangram == null) { return; }
			startCalc(org, plangram);
		}
	}
	
	private void setOrgByPermission() {
		// 按用户权限和计划视图设置默认计划组织
		long userId = RequestContext.get().getCurrUserId();
		String appId = this.getView().getFormShowParameter().getAppId();
		// Collects the organizations where the user holds the given permission item for this form
		// within the current app.
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, BizAppServiceHelp.getAppIdByAppNumber(appId), 
				this.getView().getFormShowParameter().getFormId(), "47150e89000000ac");
		List<Long> orgIds = result.getHasPermOrgs();
		Set<Long> planViewOrgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
		long orgid = RequestContext.get().getOrgId();
		// A non-empty permitted list wins. Otherwise the current organization is used only when
		// the user has all-organization permission and that organization belongs to the plan view;
		// if neither holds, no default is set.
		if (!orgIds.isEmpty()) {
			setOrgByPermission(orgid, orgIds, planViewOrgIds);
		} else if (result.hasAllOrgPerm() && planViewOrgIds.contains(orgid)) {
			this.getModel().setValue(ORG, RequestContext.get().getOrgId());
		}
	}

	private void setOrgByPermission(long orgid, List<Long> orgIds, Set<Long> planViewOrgIds) {
		// Prefers the current organization when it is both permitted and in the plan view.
		// Otherwise it takes the first permitted id: for example, current 100 not permitted with
		// list [200, 300] gives 200. The plan-view set is not checked for that fallback.
		if (orgIds.contains(orgid) && planViewOrgIds.contains(orgid)) {
			this.getModel().setValue(ORG, RequestContext.get().getOrgId());
		} else {
			this.getModel().setValue(ORG, orgIds.get(0));
		}
	}
	
	private void setOrgAndPlanGramByCache(String orgId, String plan_gramId) {
		// Cached ids are strings. Blank means nothing was remembered or the last run lacked the
		// value, so the field keeps its current value.
		if (!StringUtils.isBlank(orgId)) {
			this.getModel().setValue(ORG,Long.valueOf(orgId));
		}
		if (!StringUtils.isBlank(plan_gramId)) {
			this.getModel().setValue(PLANPROGRAM, Long.valueOf(plan_gramId));
		}
	}
	
	private void startCalc(DynamicObject org, DynamicObject plan) {
		String formId = "mps_cap_assesscalc_log";
		// The log must be saved before the service call, because the service receives only its id.
		long logid = createNewLog(org, plan).getLong("id");
		String orgname = org == null ? " " : org.getString("name");
		// Arguments are passed positionally to the startCalc service: log id, a null slot,
		// organization id and name, the runner key, this form's name, the log form id and true.
		DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "startCalc",
				new Object[] { logid, null, org == null ? 0L : org.getLong("id"), orgname,
						"mps_cap_assess_runner", this.getView().getFormShowParameter().getFormName(), formId, true });
		// Opens the log in edit mode in a new main tab, keyed by its id.
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId(formId);
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setPkId(logid);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCustomParam("id", logid);
		getView().showForm(formShowParameter);
	}

	private DynamicObject createNewLog(DynamicObject org, DynamicObject plan) {
		// The program is read again from the model rather than from the plan argument; both come
		// from the same field when called from afterDoOperation.
		DynamicObject plangram = (DynamicObject) getModel().getValue(PLANPROGRAM);
		ORM orm = ORM.create();
		DynamicObject calculateLog = orm.newDynamicObject("mps_cap_assesscalc_log");
		// Without a program, the log is returned unsaved and with no id set.
		if (plangram == null) { return calculateLog; }
		calculateLog.set("id", orm.genLongId("mps_cap_assesscalc_log"));
		calculateLog.set("createorg", org);
		calculateLog.set("useorg", org);
		calculateLog.set("runtype", "CAPASSESS");
		calculateLog.set("plantype", "CAPASSESS");
		calculateLog.set("clearstatus", 'A');
		calculateLog.set("status", 'C');
		calculateLog.set("enable", '1');
		calculateLog.set("plangram", Long.valueOf(plangram.getLong("id")));
		calculateLog.set("programnumber", plangram.getString("number"));
		calculateLog.set("programname", plangram.getString("name"));
		calculateLog.set("plandate", getModel().getValue("plandate"));
		calculateLog.set("creator", Long.valueOf(RequestContext.get().getCurrUserId()));
		calculateLog.set("operatmode", getView().getFormShowParameter().getFormName());
		calculateLog.set("operatmodekey", getView().getFormShowParameter().getFormId());
		calculateLog.set("calculatestatus", "D");
		calculateLog.set("startdate", new Date());
		calculateLog.set("ctrlstrategy", "7");
		calculateLog.set("plangramentity", "mps_capability_assess");
		calculateLog.set("assesstype", plangram.getString("assesstype"));
		// The code rule is scoped by the organization's key. When it yields no number, the
		// generated id is used instead, so id 123 becomes number "123".
		String number = CodeRuleServiceHelper.getNumber("mps_cap_assesscalc_log", calculateLog, org == null ? "0" : org.getPkValue().toString());
	    calculateLog.set("number", StringUtils.isBlank(number) ? String.valueOf(calculateLog.get("id")) : number);
		ORM.create().save(calculateLog);
		BaseDataServiceHelper.clearCache(calculateLog);
		return calculateLog;
	}
	

	
	

}
