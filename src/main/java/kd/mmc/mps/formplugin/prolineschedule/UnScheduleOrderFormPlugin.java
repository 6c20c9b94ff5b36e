/*
 * Backs a child grid of unscheduled orders inside a parent scheduling page. It loads rows from
 * mps_unscheduledorders into the orderentry grid, lets users edit assignment fields, and saves,
 * deletes, refreshes or clears those rows. The path-to-field pairs in filedRelation drive every
 * load, and the same grid names decide which edits set the row's ismodify flag, which toSave and
 * the selection checks read. The getorder, splitline and producted operations start a remote run
 * through MPSCalculateServiceUtils, poll its log status, then reload the grid or tell the parent
 * view to show results. The page shares ctxid, page4 and productCalcno with the parent through
 * page caches.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.mps.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.mps.common.consts.MpsPlanErrors;
import kd.mmc.mps.common.enums.ManualOriginStatusEnum;
import kd.mmc.mps.common.util.MPSCalculateServiceUtils;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.MpsPlanCalculationRequest;

/**
 * 待排产*
 *
 */
public class UnScheduleOrderFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final Log log = LogFactory.getLog(UnScheduleOrderFormPlugin.class);

	/**
	 * Key of the grid entry that every method reads and writes; each grid row holds one
	 * unscheduled-order entry, identified by the pair dataid and entryid.
	 */
	private static final String upEntryKey = "orderentry";

	/**
	 * Maps a query path on mps_unscheduledorders to the grid field it fills. doFresh,
	 * updateDataBranch and getOrders turn each pair into a "path alias" select item, and the
	 * values serve both as TableValueSetter columns and as the aliases read back, so both sides
	 * must stay equal. The values are also the fields whose change sets ismodify.
	 */
	private static final Map<String, String> filedRelation = new HashMap<>(16);
	static {

		filedRelation.put("productorg", "productorg");
		filedRelation.put("demandorg", "demandorg");
		filedRelation.put("billno", "billno");
		filedRelation.put("sourcebilltype", "sourcebilltype");
		filedRelation.put("sourcebillno", "sourcebillno");
		filedRelation.put("sourcebillid", "sourcebillid");
		filedRelation.put("sourceseq", "sourceseq");
		filedRelation.put("sourcebillentryid", "sourcebillentryid");
		filedRelation.put("materiel", "materiel");
		filedRelation.put("auxiliary", "auxiliary");
		filedRelation.put("configure", "configure");
		filedRelation.put("tracknumber", "tracknumber");
		filedRelation.put("orderqty", "orderqty");
		filedRelation.put("sourceunit", "sourceunit");
		filedRelation.put("orderbaseqty", "orderbaseqty");
		filedRelation.put("schedustatus", "schedustatus");
		filedRelation.put("demanddate", "demanddate");
		filedRelation.put("datasource", "datasource");
		// Entry paths are aliased to flat grid names; entryentity.id becomes entryid, which
		// together with dataid identifies a row in every lookup below.
		filedRelation.put("entryentity.unscheduledqty", "unscheduledqty");
		filedRelation.put("entryentity.id", "entryid");
		filedRelation.put("entryentity.locknum", "locknum");
		filedRelation.put("entryentity.pushnum", "pushnum");
		filedRelation.put("entryentity.appointschedudate", "appointschedudate");
		filedRelation.put("entryentity.appointline", "appointline");
		filedRelation.put("entryentity.calcline", "calcline");
		filedRelation.put("entryentity.peopleappointline", "peopleappointline");
		filedRelation.put("entryentity.appointsceduseq", "appointsceduseq");
		filedRelation.put("entryentity.describe", "describe");
		filedRelation.put("entryentity.calcno", "calcno");
		filedRelation.put("entryentity.assaginedqty", "assaginedqty");
		filedRelation.put("entryentity.scheduledunlockqty", "scheduledunlockqty");
		// The header id is read into dataid; addEntryRow copies it to inserted rows so they save
		// under the same order.
		filedRelation.put("id", "dataid");
		filedRelation.put("entryentity.exception", "exception");
		// This path contains a dot without the entryentity prefix, so the loaders put it in the
		// entry half of the select list while addEntryRow still copies it from the head row.
		filedRelation.put("materiel.baseunit", "baseunit");
	}

	/** 查询字段字符串 */
	private static final String searchFileds = "id,billno,productorg,demandorg,sourcebilltype,sourcebillno,sourcebillid,sourceseq,sourcebillentryid,materiel,auxiliary,configure,tracknumber,orderqty,sourceunit,orderbaseqty,schedustatus,demanddate,datasource,entryentity.unscheduledqty,entryentity.id,entryentity.locknum,entryentity.pushnum,entryentity.appointschedudate,entryentity.appointline,entryentity.calcline,entryentity.peopleappointline,entryentity.appointsceduseq,entryentity.describe,entryentity.calcno,entryentity.assaginedqty,entryentity.exception,materiel.baseunit,entryentity.scheduledunlockqty";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The control may be absent from the layout, hence the null check; only appointline gets
		// the F7 hook.
		BasedataEdit bde = (BasedataEdit) getControl("appointline");
		if (bde != null) {
			bde.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
		// 启用分录服务端过滤排序
		getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", Boolean.TRUE);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 将当前页面id记录到父页面缓存
		IFormView parentView = this.getView().getParentView();
		if (parentView != null) {
			parentView.getPageCache().put("page4", this.getView().getPageId());
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change in the set is read; its row index decides which row is flagged or
		// reverted.
		ChangeData changeSet = e.getChangeSet()[0];
		String name = e.getProperty().getName();
		// Any edit to a mapped grid field marks the row dirty; ismodify is not among the values,
		// so setting it here is not itself caught by this check.
		if (filedRelation.values().contains(name)) {
			this.getModel().setValue("ismodify", true, changeSet.getRowIndex());
		}
		// An assigned quantity that the helper rejects is put back to its old value; the helper
		// returns an empty string when the row's new value is acceptable and a message otherwise.
		if ("assaginedqty".equals(name)) {
			String s = SchedulePlanHelper.judgeUnScheduledqty(this.getModel().getEntryEntity(upEntryKey), changeSet.getRowIndex());
			if (s.length() > 0) {
				this.getModel().setValue("assaginedqty", changeSet.getOldValue(), changeSet.getRowIndex());
				this.getView().showTipNotification(s);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		String appId = getView().getFormShowParameter().getAppId();
		// Every operation on this page first passes a permission check against
		// mps_productlineschedule for the page's app; a non-empty message cancels it.
		String msg = SchedulePlanHelper.checkPremission(operateKey, "mps_productlineschedule", appId);
		if (msg.length() > 0) {
			args.setCancel(true);
			this.getView().showErrorNotification(msg);
			return;
		}
		// Saving is validated here, before the operation runs, so a save that isNeedCancle rejects
		// is cancelled and never reaches toSave.
		if ("tosave".equals(operateKey)) {
			StringBuilder sb = isNeedCancle();
			if (sb.length() > 0) {
				args.setCancel(true);
				String title = ResManager.loadKDString("保存失败：", "UnScheduleOrderFormPlugin_8", "mmc-mps-formplugin");
				getView().showErrorNotification(title + sb);
			}
		} else if ("updatanumber".equals(operateKey)) {
			updataNumber(source.getOption());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		OperationResult operationResult = evt.getOperationResult();
		// A failed result stops every follow-up; a null result is treated as success.
		if (operationResult != null && !operationResult.isSuccess()) {
			return;
		}
		FormOperate source = (FormOperate) evt.getSource();
		switch (operateKey) {
		// Starts the fetch run and fills the grid, then asks the parent to run showadjust;
		// sendFormAction pushes that parent call to the client.
		case "getorder":
			long s = System.currentTimeMillis();
			getOrders();
			long e = System.currentTimeMillis();
			log.info("获取待排产订单耗时：" + (e - s));
			this.getView().getParentView().invokeOperation("showadjust");
			this.getView().sendFormAction(this.getView().getParentView());
			break;
		// checkSplitLine passes at once when the option carries isSure "1", as it does when
		// confirmCallBack re-invokes the operation.
		case "splitline":
			if (checkSplitLine((FormOperate) evt.getSource())) {
				Long branch = branch();
				updateDataBranch(branch);
			}
			break;
		// The plan run only starts when every selected row is saved and qualifies; the log id from
		// calPlan is then polled in toShowPlanData.
		case "producted":
			if (checkProducted()) {
				Long calno = calPlan();
				toShowPlanData(calno);
			}
			break;
		case "tosave":
			toSave();
			break;
		case "closepage":
			// closepage asks the parent to run close; with no parent it does nothing.
			IFormView parentView = this.getView().getParentView();
			if (parentView != null) {
				parentView.invokeOperation("close");
				this.getView().sendFormAction(parentView);
			}
			break;
		case "addentryrow":
			addEntryRow();
			break;
		case "deleterow":
			deleteEntryRow();
			break;
		case "clearline":
			clearLine();
			break;
		case "tofresh":
			toFresh(source);
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		if ("appointline".equals(name)) {
			// Choices are only narrowed when a compute parameter exists for the workspace;
			// otherwise the F7 list is not filtered here.
			long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
			DynamicObject dynamicObject = SchedulePlanHelper.queryComputeParam(paramid);
			if (dynamicObject != null) {
				// 指定生产线-生产规则联动
				Object materiel_id = this.getModel().getValue("materiel_id", evt.getRow());
				Set<Long> set = new HashSet<>(2);
				set.add((Long) materiel_id);
				// getLineIds is called for this one material; when it has no rule, an empty set is
				// put in the id filter.
				Map<Long, Set<Long>> ids = getLineIds(set, dynamicObject);
				// 生产线
				evt.getCustomQFilters().add(new QFilter("id", "in", ids.getOrDefault(materiel_id, new HashSet<>(2))));
			}
		}

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Turns off the platform's unsaved-change check on close, so edits held only in ismodify
		// rows are dropped without a prompt.
		e.setCheckDataChange(false);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		MessageBoxResult result = evt.getResult();
		String callBackId = evt.getCallBackId();
		// Yes on the splitLine confirm re-runs splitline with isSure set, so its checks are
		// skipped the second time.
		if ("splitLine".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("isSure", "1");
			this.getView().invokeOperation("splitline", operateOption);
		} else if ("fresh".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
			doFresh();
		}
	}

	/**
	 * 获取物料下所有生产线规则
	 * 
	 * @param materiel_ids  物料id集合
	 * @param dynamicObject 运算参数
	 * @return 指定生产线生产规则物料对应的生产线id
	 */
	private Map<Long, Set<Long>> getLineIds(Set<Long> materiel_ids, DynamicObject dynamicObject) {
		// First collect the enabled work centres of the parameter's production org that have
		// status "C"; only those can appear as rule lines.
		QFilter filter = new QFilter("status", "=", "C");
		filter.and(new QFilter("enable", "=", "1"));
		DynamicObjectCollection collection = BaseDataServiceHelper.queryBaseData("mpdm_workcentre", dynamicObject.getLong("produceorg.id"), filter, "id");
		Set<Long> lineid = collection.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());

		// Then read rule definitions on those lines whose material rows point at one of the given
		// materials with protype bd_material, limited to the org's base-data scope.
		filter = new QFilter("prolinenum.id", "in", lineid);
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("enable", "=", "1"));
		filter.and(new QFilter("m_entryentity.pronum.id", "in", materiel_ids));
		filter.and(new QFilter("m_entryentity.protype", "=", "bd_material"));
		filter.and(new QFilter("m_entryentity.pronum.id", ">", 0L));
		filter.and(BaseDataServiceHelper.getBaseDataFilter("mps_prolineruledef", dynamicObject.getLong("produceorg.id")));
		DynamicObjectCollection mps_prolineruledef = QueryServiceHelper.query("mps_prolineruledef", "prolinenum.id,m_entryentity.pronum.id", filter.toArray());
		return mps_prolineruledef.stream().collect(
				Collectors.groupingBy(t -> t.getLong("m_entryentity.pronum.id"), Collectors.mapping(t -> t.getLong("prolinenum.id"), Collectors.toSet())));
	}

	/**
	 * 刷新待排产订单列表
	 * 
	 * @param source
	 */
	private void toFresh(FormOperate source) {
		OperateOption option = source.getOption();
		String fromParam = option.getVariableValue("fromParam", "");
		// fromParam "1" reloads without asking, even when rows hold unsaved edits.
		if ("1".equals(fromParam)) {
			doFresh();
		} else {
			// When rows are dirty the user must confirm first; the answer comes back through
			// confirmCallBack under the id fresh.
			if (SchedulePlanHelper.checkEntryUnSaveData(getModel(), upEntryKey, "ismodify")) {
				this.getView().showConfirm(ResManager.loadKDString("存在修改没有保存，刷新会丢失这次修改内容，是否继续？", "UnScheduleOrderFormPlugin_24", "mmc-mps-formplugin"),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("fresh", this));
			} else {
				doFresh();
			}
		}
	}

	private void doFresh() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
		// Remembers which dataid_entryid pairs are shown now, such as "12_34", so the reload
		// returns only those rows; rows added in the grid but not saved have entryid 0 and drop
		// out.
		Set<String> unique = entryEntity.stream().map(t -> t.getLong("dataid") + "_" + t.getLong("entryid")).collect(Collectors.toSet());
		// Only the headers of the rows shown now are re-queried.
		Set<Long> dataid = entryEntity.stream().map(t -> t.getLong("dataid")).collect(Collectors.toSet());
		QFilter filter = new QFilter("id", "in", dataid);
		StringJoiner headFiledSJ = new StringJoiner(",");
		// Builds "path alias" items, such as "billno billno" for header paths and "entryentity.id
		// entryid" for dotted ones, so the result columns are named like grid fields.
		filedRelation.entrySet().stream().filter(entry -> !entry.getKey().contains(".")).forEach(t -> headFiledSJ.add(t.getKey() + " " + t.getValue()));
		StringJoiner entryFiledSJ = new StringJoiner(",");
		filedRelation.entrySet().stream().filter(entry -> entry.getKey().contains(".")).forEach(t -> entryFiledSJ.add(t.getKey() + " " + t.getValue()));
		String sf = headFiledSJ + "," + entryFiledSJ;
		// Ordered by source bill type, source sequence and demand date, the same order getOrders
		// uses.
		DynamicObjectCollection query = QueryServiceHelper.query("mps_unscheduledorders", sf, new QFilter[] { filter }, "sourcebilltype,sourceseq,demanddate");
		// The grid is emptied before the empty-result check, so a query that returns nothing
		// leaves an empty grid.
		this.getModel().deleteEntryData(upEntryKey);
		if (query.size() == 0) {
			return;
		}
		// The array follows the map's value order; the same array gives the setter columns and the
		// keys read from each result row, which keeps them aligned.
		String[] strings = filedRelation.values().toArray(new String[0]);
		TableValueSetter tvs = new TableValueSetter(strings);
		for (DynamicObject obj : query) {
			String unqstr = obj.getLong("dataid") + "_" + obj.getLong("entryid");
			if (unique.contains(unqstr)) {
				Object[] arr = new Object[strings.length];
				int i = 0;
				for (String k : strings) {
					arr[i++] = obj.get(k);
				}
				tvs.addRow(arr);
			}
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Rows are created between beginInit and endInit as initial data rather than as edits that
		// propertyChanged would flag.
		model.beginInit();
		model.batchCreateNewEntryRow(upEntryKey, tvs);
		model.endInit();
		this.getView().updateView(upEntryKey);
		EntryGrid eg = this.getControl(upEntryKey);
		if (eg != null) {
			// Returns the grid to its first page after a reload.
			eg.setPageIndex(0);
		}
	}

	/**
	 * 校验是否能进行排产*
	 * 
	 * @return
	 */
	private boolean checkProducted() {
		EntryGrid eg = this.getControl(upEntryKey);
		// Unlike the id builders used by the run starters, which fall back to all rows, this check
		// requires a selection.
		int[] selectRows = eg.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据行。", "UnScheduleOrderFormPlugin_18", "mmc-mps-formplugin"));
			return false;
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
		// Selected rows that carry unsaved edits block the run, because the run is started from
		// ids only and edits held in the grid would not reach it.
		if (SchedulePlanHelper.checkCollectionModify(entryEntity, selectRows)) {
			this.getView().showErrorNotification(ResManager.loadKDString("选中数据存在未保存的修改，请先保存。", "UnScheduleOrderFormPlugin_20", "mmc-mps-formplugin"));
			return false;
		}
		StringJoiner sj = new StringJoiner(",");
		// The helper returns the bill numbers that fail the scheduling check and collects, through
		// sj, the orders whose production line is missing; either list stops the run.
		String str = SchedulePlanHelper.checkUnOrderExsit(entryEntity, selectRows, sj);
		if (str.length() > 0) {
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("执行失败，单据编号%s不满足排产条件。", "UnScheduleOrderFormPlugin_21", "mmc-mps-formplugin"), "[" + str + "]"));
			return false;
		}
		if (sj.length() > 0) {
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("排产失败，待排产订单%s生产线不存在。", "UnScheduleOrderFormPlugin_23", "mmc-mps-formplugin"), "[" + sj + "]"));
			return false;
		}
		return true;
	}

	/**
	 * 检查进行分线的数据是否能分线*
	 * 
	 * @param source
	 * @return
	 */
	private boolean checkSplitLine(FormOperate source) {
		OperateOption option = source.getOption();
		// isSure "1" comes from the confirm path and skips all checks below.
		if ("1".equals(option.getVariableValue("isSure", ""))) {
			return true;
		}
		EntryGrid eg = this.getControl(upEntryKey);
		int[] selectRows = eg.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据行。", "UnScheduleOrderFormPlugin_18", "mmc-mps-formplugin"));
			return false;
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
		if (SchedulePlanHelper.checkCollectionModify(entryEntity, selectRows)) {
			this.getView().showErrorNotification(ResManager.loadKDString("选中数据存在未保存的修改，请先保存。", "UnScheduleOrderFormPlugin_20", "mmc-mps-formplugin"));
			return false;
		}
		// No joiner is passed here, so only the returned bill numbers are checked.
		String str = SchedulePlanHelper.checkUnOrderExsit(entryEntity, selectRows, null);
		if (str.length() > 0) {
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("执行失败，单据编号%s不满足分线条件。", "UnScheduleOrderFormPlugin_22", "mmc-mps-formplugin"), "[" + str + "]"));
			return false;
		}
		return true;
	}


	/**
	 * 更新分配数相关数量*
	 * 
	 * @param option
	 */
	private void updataNumber(OperateOption option) {
		// A missing or empty scheduleids option leaves the grid untouched; each comma-separated
		// part must parse as a long.
		String scheduleids = option.getVariableValue("scheduleids");
		if (scheduleids != null && scheduleids.length() > 0) {
			String[] split = scheduleids.split(",");
			List<Long> ids = new ArrayList<>(10);
			for (String s : split) {
				ids.add(Long.parseLong(s));
			}
			QFilter filter = new QFilter("id", "in", ids);
			DynamicObjectCollection objs = QueryServiceHelper.query("mps_unscheduledorders", "id,schedustatus,entryentity.id,entryentity.unscheduledqty,entryentity.locknum",
					new QFilter[] { filter });
			// Results are keyed as header id_entry id to match the grid's dataid_entryid pairs.
			Map<String, DynamicObject> objMap = objs.stream().collect(Collectors.toMap(t -> t.getLong("id") + "_" + t.getLong("entryentity.id"), t -> t));
			// Schedule status is a header field, so one value is kept per header id, and the last
			// row read wins.
			Map<Long, String> statusMap = new HashMap<>(8);
			objs.stream().forEach(t -> {
				statusMap.put(t.getLong("id"), t.getString("schedustatus"));
			});
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
			this.getModel().beginInit();
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject row = entryEntity.get(i);
				String unique = row.getLong("dataid") + "_" + row.getLong("entryid");
				DynamicObject dynamicObject = objMap.get(unique);
				// Quantities are only copied to rows whose entry came back from the query; the
				// status below is set for any row whose header came back.
				if (dynamicObject != null) {
					getModel().setValue("locknum", dynamicObject.get("entryentity.locknum"), i);
					getModel().setValue("unscheduledqty", dynamicObject.get("entryentity.unscheduledqty"), i);
				}
				String status = statusMap.get(row.getLong("dataid"));
				if (status != null && status.length() > 0) {
					getModel().setValue("schedustatus", status, i);
				}
			}
			this.getModel().endInit();
			this.getView().updateView(upEntryKey);
		}
	}

	/**
	 * 查询数据后展示数据*
	 * 
	 * @param calno
	 */
	private void toShowPlanData(Long calno) {
		IFormView parentView = this.getView().getParentView();
		// Without a parent view nothing is shown, not even the run result.
		if (parentView != null) {
			// pollingStatus yields the run's status; only "A" counts as success here, as in the
			// other run handlers.
			String statuc = MPSScheduleUtils.pollingStatus(calno);
			if (!"A".equals(statuc)) {
				this.getView().showTipNotification(ResManager.loadKDString("排产失败，详情请查看运算日志。", "UnScheduleOrderFormPlugin_16", "mmc-mps-formplugin"));
				return;
			}
			this.getView().showSuccessNotification(ResManager.loadKDString("排产成功。", "UnScheduleOrderFormPlugin_17", "mmc-mps-formplugin"));
			// productCalcno accumulates every successful run number as a comma-terminated list,
			// for example "" then "101," then "101,102,".
			String productCalcno = parentView.getPageCache().get("productCalcno");
			productCalcno = productCalcno == null ? "" : productCalcno;
			parentView.getPageCache().put("productCalcno", productCalcno + calno + ",");
			QFilter filter = new QFilter("calcno", "=", calno.toString());
			// All mps_schedulplan_s keys for this run are joined with commas and go to the
			// parent's showplan as searchid.
			List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("mps_schedulplan_s", new QFilter[] { filter }, null, -1);
			StringJoiner sj = new StringJoiner(",");
			primaryKeys.forEach(t -> sj.add(t.toString()));
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("searchid", sj.toString());
			parentView.invokeOperation("showplan", operateOption);
			this.getView().sendFormAction(parentView);
		}
	}

	/**
	 * 更新数据单元*
	 * 
	 * @param modelData
	 */
	private void updateDataBranch(Long modelData) {
		// The run's log id is only used for polling. Rows are reloaded by the ctxid that getOrders
		// stored in this page's cache, so a fetch must have run on this page first.
		String statuc = MPSScheduleUtils.pollingStatus(modelData);
		if (!"A".equals(statuc)) {
			this.getView().showTipNotification(ResManager.loadKDString("分线失败，详情请查看运算日志。", "UnScheduleOrderFormPlugin_10", "mmc-mps-formplugin"));
			return;
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("分线成功。", "UnScheduleOrderFormPlugin_11", "mmc-mps-formplugin"));
		String ctxid = this.getView().getPageCache().get("ctxid");
		modelData = Long.parseLong(ctxid);
		StringJoiner headFiledSJ = new StringJoiner(",");
		filedRelation.entrySet().stream().filter(entry -> !entry.getKey().contains(".")).forEach(t -> headFiledSJ.add(t.getKey() + " " + t.getValue()));
		StringJoiner entryFiledSJ = new StringJoiner(",");
		filedRelation.entrySet().stream().filter(entry -> entry.getKey().contains(".")).forEach(t -> entryFiledSJ.add(t.getKey() + " " + t.getValue()));
		String sf = headFiledSJ + "," + entryFiledSJ;
		// All rows of that fetch context are loaded, with no ordering and without the pair filter
		// that doFresh applies.
		QFilter filter = new QFilter("ctxid", "=", modelData);
		DynamicObjectCollection query = QueryServiceHelper.query("mps_unscheduledorders", sf, new QFilter[] { filter });
		// Cleared before the result check, so an empty result leaves an empty grid.
		this.getModel().deleteEntryData(upEntryKey);
		if (query.size() == 0) {
			return;
		}
		String[] strings = filedRelation.values().toArray(new String[0]);
		TableValueSetter tvs = new TableValueSetter(strings);
		for (DynamicObject obj : query) {
			Object[] arr = new Object[strings.length];
			int i = 0;
			for (String k : strings) {
				arr[i++] = obj.get(k);
			}
			tvs.addRow(arr);
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		model.batchCreateNewEntryRow(upEntryKey, tvs);
		model.endInit();
		this.getView().updateView(upEntryKey);
		EntryGrid eg = this.getControl(upEntryKey);
		if (eg != null) {
			eg.setPageIndex(0);
		}
	}

	private void toSave() {
		// 获取分录所有数据
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
		// 收集修改的数据根据源头数据id
		Map<Long, List<DynamicObject>> modify = new HashMap<>(16);
		for (DynamicObject row : entryEntity) {
			// Only rows flagged by propertyChanged or addEntryRow are saved, grouped by header id.
			if (row.getBoolean("ismodify")) {
				List<DynamicObject> list = modify.computeIfAbsent(row.getLong("dataid"), f -> new ArrayList<>(10));
				list.add(row);
			}
		}
		// When nothing is flagged, success is shown without calling the save.
		if (modify.size() == 0) {
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "UnScheduleOrderFormPlugin_7", "mmc-mps-formplugin"));
			return;
		}
		// 查询需要保存的数据
		Map<Long, DynamicObject> saveObject = getSaveObject(modify.keySet());
		// 覆盖数据
		this.getModel().beginInit();
		for (Map.Entry<Long, List<DynamicObject>> m : modify.entrySet()) {
			// 获取源头数据id
			Long dataid = m.getKey();
			DynamicObject dynamicObject = saveObject.get(dataid);
			// A header that no longer loads is skipped.
			if (dynamicObject == null) {
				continue;
			}
			// 获取子单据体分录
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			// 找到最大序号
			int max = 0;
			// New entries are numbered after the highest stored seq; for example, seqs 1, 2, 3 and
			// two new rows give 4 and 5.
			for (DynamicObject row : entryentity) {
				if (max < row.getInt("seq")) {
					max = row.getInt("seq");
				}
			}
			// 主键映射
			Map<Long, DynamicObject> saveRows = entryentity.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
			List<DynamicObject> value = m.getValue();
			for (DynamicObject mo : value) {
				long entryid = mo.getLong("entryid");
				// entryid 0 marks a row inserted by addEntryRow that has no stored entry yet.
				if (entryid == 0) {
					// 新增分录
					DynamicObject newRow = entryentity.addNew();
					setEntryValue(newRow, mo);
					max++;
					newRow.set("seq", max);
					// The new entry gets its id here rather than from the save. The id is written
					// back to the grid row, taking its index as the grid seq minus one, so the
					// next save updates that entry instead of adding another.
					long newEntryId = DB.genGlobalLongId();
					newRow.set("id", newEntryId);
					getModel().setValue("entryid", newEntryId, mo.getInt("seq") - 1);
				} else {
					// 修改分录
					DynamicObject saveRow = saveRows.get(entryid);
					// An entryid not found among the loaded entries is ignored.
					if (saveRow != null) {
						setEntryValue(saveRow, mo);
					}
				}
			}
		}
		this.getModel().endInit();
		this.getView().updateView(upEntryKey);
		// 执行保存
		OperateOption operateOption = OperateOption.create();
		// ishasright "true" is passed as an operation variable to the save of the loaded headers.
		operateOption.setVariableValue("ishasright", "true");
		OperationResult operationResult = OperationServiceHelper.executeOperate("save", "mps_unscheduledorders", saveObject.values().toArray(new DynamicObject[0]),
				operateOption);
		if (operationResult.isSuccess()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "UnScheduleOrderFormPlugin_7", "mmc-mps-formplugin"));
			// 重置
			int rowCount = this.getModel().getEntryRowCount(upEntryKey);
			this.getModel().beginInit();
			for (int i = 0; i < rowCount; i++) {
				this.getModel().setValue("ismodify", false, i);
			}
			this.getModel().endInit();
			this.getView().updateView(upEntryKey);
		} else {
			String msg = ResManager.loadKDString("保存失败：", "UnScheduleOrderFormPlugin_8", "mmc-mps-formplugin");
			List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
			StringBuilder sb = new StringBuilder();
			// On failure all error and validation messages are listed, one per line.
			allErrorOrValidateInfo.forEach(t -> sb.append(t.getMessage()).append("\r\n"));
			this.getView().showErrorNotification(msg + "\r\n" + sb);
		}
	}

	/**
	 * 保存数据用*
	 * 
	 * @param row
	 * @param value
	 */
	private void setEntryValue(DynamicObject row, DynamicObject value) {
		// Only these user-editable fields are copied; quantities such as locknum and pushnum in
		// the stored entry are left as loaded.
		row.set("appointschedudate", value.get("appointschedudate"));
		row.set("appointline", value.get("appointline"));
		row.set("peopleappointline", value.get("peopleappointline"));
		row.set("appointsceduseq", value.get("appointsceduseq"));
		row.set("describe", value.get("describe"));
		row.set("assaginedqty", value.get("assaginedqty"));
		row.set("unscheduledqty", value.get("unscheduledqty"));
	}

	/**
	 * 获取保存用的待排产数据*
	 * 
	 * @param dataid 数据成id
	 * @return
	 */
	private Map<Long, DynamicObject> getSaveObject(Set<Long> dataid) {
		// Loads the headers with only the fields toSave writes plus entry id and seq; a header id
		// with no stored order is absent from the map.
		QFilter filter = new QFilter("id", "in", dataid);
		String modifyFiled = "id,billno,productorg,demandorg,materiel,configure,tracknumber,orderqty,sourceunit,demanddate,appointschedudate,appointline,peopleappointline,"
				+ "appointsceduseq,describe,assaginedqty,unscheduledqty,entryentity.id,entryentity.seq";
		DynamicObject[] mps_unscheduledorders = BusinessDataServiceHelper.load("mps_unscheduledorders", modifyFiled, new QFilter[] { filter });
		Map<Long, DynamicObject> map = new HashMap<>(8);
		for (DynamicObject mps_unscheduledorder : mps_unscheduledorders) {
			map.put(mps_unscheduledorder.getLong("id"), mps_unscheduledorder);
		}
		return map;
	}

	/**
	 * 拼装运算请求对象信息
	 * 
	 * @param formConfig    表单配置信息
	 * @param productionOrg 运算组织
	 * @param planSchemeId  方案id
	 * @return
	 */
	private MpsPlanCalculationRequest buildCalculationRequest(FormConfig formConfig, DynamicObject productionOrg, long planSchemeId) {
		// Org id and name come from the loaded bos_org, and the run mode and its name from the
		// form config's entity type and caption; the latest log number is left empty.
		return new MpsPlanCalculationRequest.CalculationRequestBuilder().orgId((Long) productionOrg.getPkValue()).orgName(productionOrg.getString("name"))
				.planSchemeId(planSchemeId).runMode(formConfig.getEntityTypeId()).runModeName(formConfig.getCaption().toString()).latestCalculateLogNumber("")
				.build();
	}


	private Long getModelData() {
		// Needs the workspace compute parameter; without one the fetch fails with the
		// no-plan-scheme error.
		long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
		DynamicObject mps_proplanschdef = SchedulePlanHelper.queryComputeParam(paramId, "id,number,produceorg,proplansch,proplandate");
		if (mps_proplanschdef == null) {
			throw new KDBizException(MpsPlanErrors.noPlanScheme());
		}
		long proplansch = mps_proplanschdef.getLong("proplansch");
		try {
			// 获取待排产订单配置信息
			FormConfig formConfig = FormMetadataCache.getFormConfig("mps_getunschedudata");
			// Without the mps_getunschedudata config no run starts and 0 is returned; getOrders
			// still polls that value and stores it.
			if (formConfig == null) {
				return 0L;
			}
			// 运算组织信息
			long produceorg = mps_proplanschdef.getLong("produceorg");
			DynamicObject productionOrg = BusinessDataServiceHelper.loadSingle(produceorg, "bos_org");
			if (productionOrg == null) {
				throw new KDBizException(MpsPlanErrors.noOrg());
			}
			MpsPlanCalculationRequest calculationRequest = buildCalculationRequest(formConfig, productionOrg, proplansch);
			// 开始运算
			Long logId = MPSCalculateServiceUtils.start(calculationRequest, "", Long.toString(paramId), "");
			return logId;
		} finally {
			releaseMutex(String.valueOf(proplansch));
		}
	}

	/**
	 * 释放互斥锁
	 * 
	 * @param planSchemeId 方案id
	 */
	private void releaseMutex(String planSchemeId) {
		// Releases the edit lock on mps_prodschedulplandef data keyed by the plan scheme id; all
		// three run starters call it from finally.
		MutexFactory.createDataMutex().release(planSchemeId, "mps_prodschedulplandef", "edit");
	}

	/**
	 * 待排产订单分线运算*
	 * 
	 * @return
	 */
	private Long branch() {
		long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
		DynamicObject mps_proplanschdef = SchedulePlanHelper.queryComputeParam(paramId, "id,produceorg,proplansch,proplandate");
		if (mps_proplanschdef == null) {
			throw new KDBizException(MpsPlanErrors.noPlanScheme());
		}
		long proplansch = mps_proplanschdef.getLong("proplansch");
		try {
			// 获取待排产订单分线配置信息
			FormConfig formConfig = FormMetadataCache.getFormConfig("mps_unschedubranch");
			if (formConfig == null) {
				return 0L;
			}
			// 运算组织信息
			long produceorg = mps_proplanschdef.getLong("produceorg");
			DynamicObject productionOrg = BusinessDataServiceHelper.loadSingle(produceorg, "bos_org");
			if (productionOrg == null) {
				throw new KDBizException(MpsPlanErrors.noOrg());
			}
			// The header ids of the selected rows, or of all rows when none is selected, limit the
			// split run.
			String ids = getselectedDataids();
			MpsPlanCalculationRequest calculationRequest = buildCalculationRequest(formConfig, productionOrg, proplansch);
			// 开始运算
			Long logId = MPSCalculateServiceUtils.start(calculationRequest, ids, Long.toString(paramId), "");
			return logId;
		} finally {
			releaseMutex(String.valueOf(proplansch));
		}
	}

	/**
	 * 排产运算
	 * 
	 * @return
	 */
	private Long calPlan() {
		long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
		DynamicObject mps_proplanschdef = SchedulePlanHelper.queryComputeParam(paramId, "id,produceorg,proplansch,proplandate");
		long proplansch = mps_proplanschdef.getLong("proplansch");
		try {
			// 获取排产订单配置信息
			FormConfig formConfig = FormMetadataCache.getFormConfig("mps_scheduleplan_product");
			if (formConfig == null) {
				return 0L;
			}
			// 运算组织信息
			long produceorg = mps_proplanschdef.getLong("produceorg");
			DynamicObject productionOrg = BusinessDataServiceHelper.loadSingle(produceorg, "bos_org");
			if (productionOrg == null) {
				return 0L;
			}
			// Both header and entry ids are sent, so the plan run is limited per entry. Unlike the
			// other starters, a missing org returns 0 here instead of throwing.
			String ids = getselectedDataids();
			String entryIds = getselectedDataEntryids();
			MpsPlanCalculationRequest calculationRequest = buildCalculationRequest(formConfig, productionOrg, proplansch);
			// 开始运算
			Long logId = MPSCalculateServiceUtils.start(calculationRequest, ids, Long.toString(paramId), entryIds);
			return logId;
		} finally {
			releaseMutex(String.valueOf(proplansch));
		}

	}

	/**
	 * 获得选择数据的id*
	 * 
	 * @return
	 */
	private String getselectedDataids() {
		StringBuilder stringBuilder = new StringBuilder();
		EntryGrid entryGrid = this.getControl(upEntryKey);
		int[] selectRows = entryGrid.getSelectRows();
		// With no selection every grid row counts.
		if (selectRows.length == 0) {
			DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(upEntryKey);
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				stringBuilder.append(dynamicObject.get("dataid")).append(",");
			}
		} else {
			for (int i : selectRows) {
				DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(upEntryKey, i);
				// One id is added per selected row, so rows that share a header repeat it; rows
				// with dataid 5, 5, 9 give "5,5,9".
				stringBuilder.append(entryRowEntity.get("dataid")).append(",");
			}
		}
		// Drops the trailing comma.
		return stringBuilder.substring(0, stringBuilder.length() - 1);
	}

	/**
	 * 获得选择数据的分录id*
	 * 
	 * @return
	 */
	private String getselectedDataEntryids() {
		StringBuilder stringBuilder = new StringBuilder();
		EntryGrid entryGrid = this.getControl(upEntryKey);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length == 0) {
			DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(upEntryKey);
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				// Entry ids are listed in the same row order as getselectedDataids, so position n
				// in both strings refers to the same row.
				stringBuilder.append(dynamicObject.get("entryid")).append(",");
			}
		} else {
			for (int i : selectRows) {
				DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(upEntryKey, i);
				stringBuilder.append(entryRowEntity.get("entryid")).append(",");
			}
		}
		return stringBuilder.substring(0, stringBuilder.length() - 1);
	}

	/**
	 * 获取数据单元*
	 */
	private void getOrders() {
		long ms = System.currentTimeMillis();
		// The fetch run's log id doubles as the context id of the rows it writes.
		Long modelData = getModelData();
		String statuc = MPSScheduleUtils.pollingStatus(modelData);
		// The grid is reloaded even when the run did not end in "A"; only the message differs.
		if (!"A".equals(statuc)) {
			this.getView().showTipNotification(ResManager.loadKDString("获取失败，详情请查看运算日志。", "UnScheduleOrderFormPlugin_12", "mmc-mps-formplugin"));
		} else {
			this.getView().showSuccessNotification(ResManager.loadKDString("获取成功。", "UnScheduleOrderFormPlugin_13", "mmc-mps-formplugin"));
		}
		long me = System.currentTimeMillis();
		// ctxid is stored in both this page and the parent; updateDataBranch reads it back from
		// this page.
		this.getView().getPageCache().put("ctxid", modelData.toString());
		this.getView().getParentView().getPageCache().put("ctxid", modelData.toString());
		QFilter qCtxId = new QFilter("ctxid", "=", modelData);
		// 生产组织
		long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
		DynamicObject mps_proplanschdef = SchedulePlanHelper.queryComputeParam(paramId, "id,number,produceorg,proplansch,proplandate");
		Long produceorg = mps_proplanschdef.getLong("produceorg");
		QFilter qOrg = new QFilter("productorg", "=", produceorg);
		// Rows whose datasource is NONSOURCE are picked up alongside the run's rows, and the
		// filter also carries the production org of the workspace parameter.
		QFilter qNonSource = new QFilter("datasource", "=", ManualOriginStatusEnum.NONSOURCE.getValue());
		QFilter qFilter = qCtxId.or(qNonSource);
		if (null != qOrg) {
			qFilter.and(qOrg);
		}
		StringJoiner headFiledSJ = new StringJoiner(",");
		filedRelation.entrySet().stream().filter(entry -> !entry.getKey().contains(".")).forEach(t -> headFiledSJ.add(t.getKey() + " " + t.getValue()));
		StringJoiner entryFiledSJ = new StringJoiner(",");
		filedRelation.entrySet().stream().filter(entry -> entry.getKey().contains(".")).forEach(t -> entryFiledSJ.add(t.getKey() + " " + t.getValue()));
		String sf = headFiledSJ + "," + entryFiledSJ;
		// Same ordering as doFresh, so a refresh keeps the row order.
		DynamicObjectCollection query = QueryServiceHelper.query("mps_unscheduledorders", sf, new QFilter[] { qFilter }, "sourcebilltype,sourceseq,demanddate");
		long qe = System.currentTimeMillis();
		this.getModel().deleteEntryData(upEntryKey);
		long de = System.currentTimeMillis();
		if (query.size() == 0) {
			return;
		}
		String[] strings = filedRelation.values().toArray(new String[0]);
		TableValueSetter tvs = new TableValueSetter(strings);
		for (DynamicObject obj : query) {
			Object[] arr = new Object[strings.length];
			int i = 0;
			for (String k : strings) {
				arr[i++] = obj.get(k);
			}
			tvs.addRow(arr);
		}
		long ce = System.currentTimeMillis();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		model.batchCreateNewEntryRow(upEntryKey, tvs);
		model.endInit();
		this.getView().updateView(upEntryKey);
		EntryGrid eg = this.getControl(upEntryKey);
		if (eg != null) {
			eg.setPageIndex(0);
		}
		long pe = System.currentTimeMillis();
		// The timings split the call into the run, the query, clearing the grid, building the
		// setter and filling the page, and each is logged separately.
		long mt = me - ms;
		long qt = qe - me;
		long dt = de - qe;
		long ct = ce - de;
		long pt = pe - ce;
		log.info("算法耗时:" + mt);
		log.info("数据查询耗时:" + qt);
		log.info("清空单据体耗时:" + dt);
		log.info("创建表格设置器耗时:" + ct);
		log.info("页面填充耗时:" + pt);
	}

	private StringBuilder isNeedCancle() {
		StringBuilder stringBuilder = new StringBuilder();
		long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
		DynamicObject param = SchedulePlanHelper.queryComputeParam(paramid);
		// Without a saved compute parameter the save is refused with a single message.
		if (param == null) {
			stringBuilder.append(ResManager.loadKDString("请先将配置的运算参数进行保存。", "UnScheduleOrderFormPlugin_0", "mmc-mps-formplugin"));
			return stringBuilder;
		}
		Date start = param.getDate("proplandate");
		int plandays = param.getInt("plandays");
		Date end = start;
		// The plan window runs from start to start plus plandays minus one days; for example,
		// plandays 7 ends six days after start. With plandays of 1 or less, it is the start day.
		if (plandays > 1) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(start);
			calendar.add(Calendar.DAY_OF_MONTH, plandays - 1);
			end = calendar.getTime();
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
		// Only dirty rows are validated.
		List<DynamicObject> modify = entryEntity.stream().filter(t -> t.getBoolean("ismodify")).collect(Collectors.toList());
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		List<String> billnos = new ArrayList<>(10);
		Set<Long> materids = new HashSet<>(32);
		for (DynamicObject obj : modify) {
			DynamicObject appointline = obj.getDynamicObject("appointline");
			Date appointschedudate = obj.getDate("appointschedudate");
			if (appointschedudate != null && appointline != null) {
				// Line-day keys take the form "<line id>_<yyyy-MM-dd>" and are compared with the
				// billno of mps_prodctcalandcapacity working-day records.
				billnos.add(appointline.getLong("id") + "_" + simpleDateFormat.format(appointschedudate));
			}
			materids.add(obj.getLong("materiel_id"));
		}
		// 查询指定生产线在指定日期下为工作日的记录
		QFilter filter = new QFilter("billno", "in", billnos);
		filter.and(new QFilter("isworkday", "=", true));
		filter.and(new QFilter("paramid", "=", paramid));
		DynamicObjectCollection query = QueryServiceHelper.query("mps_prodctcalandcapacity", "billno", filter.toArray());
		Set<String> workdayBillnos = query.stream().map(t -> t.getString("billno")).collect(Collectors.toSet());
		// Whether the parameter has any capacity records decides, below, where working days are
		// looked up.
		boolean exists = QueryServiceHelper.exists("mps_prodctcalandcapacity", new QFilter[] { new QFilter("paramid", "=", paramid) });
		// 获取物料下所有生产线规则
		Map<Long, Set<Long>> lineIds = getLineIds(materids, param);
		for (DynamicObject obj : modify) {
			String billno = obj.getString("billno");
			DynamicObject appointline = obj.getDynamicObject("appointline");
			Date appointschedudate = obj.getDate("appointschedudate");
			long materiel_id = obj.getLong("materiel_id");
			Set<Long> lineRuleids = lineIds.get(materiel_id);
			BigDecimal assaginedqty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(obj, "assaginedqty");
			BigDecimal scheduledunlockqty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(obj, "scheduledunlockqty");
			BigDecimal locknum = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(obj, "locknum");
			BigDecimal pushnum = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(obj, "pushnum");
			// A date outside the window is reported, and the line checks are skipped for that row.
			if (appointschedudate != null && (appointschedudate.before(start) || appointschedudate.after(end))) {
				String msg = String.format(ResManager.loadKDString("单据编号:%s，指定排产日期未在排产周期内。", "UnScheduleOrderFormPlugin_1", "mmc-mps-formplugin"), billno);
				stringBuilder.append(msg).append("\r\n");
			} else if (appointline != null) {
				// The chosen line must be one the material's rules allow, the same set that
				// beforeF7Select offers.
				if (null == lineRuleids || !lineRuleids.contains(appointline.getLong("id"))) {
					String msg = String.format(ResManager.loadKDString("单据编号:%s，指定生产线匹配排产规则失败；", "UnScheduleOrderFormPlugin_26", "mmc-mps-formplugin"), billno);
					stringBuilder.append(msg).append("\r\n");
				}
				if (appointschedudate != null) {
					String bno = appointline.getLong("id") + "_" + simpleDateFormat.format(appointschedudate);
					boolean bool;
					// When capacity records exist they decide alone, and the key must be among the
					// working-day keys. Otherwise the work calendar service decides, and only a
					// date it does not treat as working is reported.
					if (exists) {
						bool = true;
					} else {
						bool = !getWorkCalend(appointline.getLong("id"), appointschedudate);
					}
					if (bool && !workdayBillnos.contains(bno)) {
						String msg = String.format(ResManager.loadKDString("单据编号：%s，指定生产线对应的指定排产日期不是工作日。", "UnScheduleOrderFormPlugin_2", "mmc-mps-formplugin"), billno);
						stringBuilder.append(msg).append("\r\n");
					}
				}
			}
			// The assigned quantity must cover what is already scheduled, locked and pushed; for
			// example, 5 against 2 + 2 + 3 = 7 is reported.
			if (assaginedqty.compareTo(scheduledunlockqty.add(locknum).add(pushnum)) < 0) {
				String msg = String.format(
						ResManager.loadKDString("单据编号：%s，分配数量不可小于已排未锁数量、锁定数量、投放数量之和。", "UnScheduleOrderFormPlugin_27", "mmc-mps-formplugin"),
						billno);
				stringBuilder.append(msg).append("\r\n");
			}
		}
		// An empty builder lets the save proceed; the messages are separated by CRLF.
		return stringBuilder;
	}

	private boolean getWorkCalend(long id, Date appointschedudate) {
		// Asks the mpdm ICalendarService for the line's date type on that date; a reply of "1" or
		// "2" counts as a working day, and anything else, null included, does not.
		String str = (String) DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService", "getWorkDateType",
				new Object[] { id, "C", "A", null, appointschedudate });
		if ("1".equals(str) || "2".equals(str)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 待排产订单增加行*
	 */
	private void addEntryRow() {
		EntryGrid eg = this.getControl(upEntryKey);
		int[] selectRows = eg.getSelectRows();
		// Exactly one selected row is needed; it serves as the head whose order-level fields the
		// new row copies.
		if (selectRows == null || selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据作为单头。", "UnScheduleOrderFormPlugin_3", "mmc-mps-formplugin"));
			return;
		}
		// 只能选择一行作为单头
		if (selectRows.length > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("只能选择一行数据作为单头。", "UnScheduleOrderFormPlugin_4", "mmc-mps-formplugin"));
			return;
		}
		// The new row goes directly below the selected one.
		int index = this.getModel().insertEntryRow(upEntryKey, selectRows[0] + 1);
		DynamicObject headRow = getModel().getEntryRowEntity(upEntryKey, selectRows[0]);
		this.getModel().beginInit();
		for (Map.Entry<String, String> m : filedRelation.entrySet()) {
			// Only paths without the entryentity. prefix are copied. The new row gets the same
			// dataid and order fields but an entryid of 0, which toSave treats as a new entry.
			if (!m.getKey().startsWith("entryentity.")) {
				getModel().setValue(m.getValue(), headRow.get(m.getValue()), index);
			}
		}
		// Flagged explicitly so that toSave picks the row up.
		this.getModel().setValue("ismodify", true, index);
		this.getModel().endInit();
		this.getView().updateView(upEntryKey);
	}

	/**
	 * 待排产订单删除行*
	 */
	private void deleteEntryRow() {
		EntryGrid eg = this.getControl(upEntryKey);
		int[] selectRows = eg.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据行。", "UnScheduleOrderFormPlugin_9", "mmc-mps-formplugin"));
			return;
		}
		Set<Long> dataid = new HashSet<>(8);
		List<Long> entryid = new ArrayList<>(10);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
		for (int selectRow : selectRows) {
			DynamicObject row = entryEntity.get(selectRow);
			dataid.add(row.getLong("dataid"));
			entryid.add(row.getLong("entryid"));
		}
		QFilter filter = new QFilter("id", "in", dataid);
		filter.and(new QFilter("entryentity.id", "in", entryid));
		// Stored lock quantities are read, keyed by header id_entry id, so the check also sees
		// locks stored after the grid was loaded.
		DynamicObjectCollection data = QueryServiceHelper.query("mps_unscheduledorders", "id,entryentity.id,entryentity.locknum", new QFilter[] { filter });
		Map<String, BigDecimal> check = data.stream()
				.collect(Collectors.toMap(t -> t.getLong("id") + "_" + t.getLong("entryentity.id"), t -> t.getBigDecimal("entryentity.locknum")));
		StringJoiner sj = new StringJoiner(",");
		for (int selectRow : selectRows) {
			DynamicObject row = entryEntity.get(selectRow);
			long did = row.getLong("dataid");
			long eid = row.getLong("entryid");
			BigDecimal scheduledunlockqty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "scheduledunlockqty");
			BigDecimal locknum = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "locknum");
			BigDecimal pushnum = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "pushnum");
			// Any grid row with a scheduled-unlocked, locked or pushed quantity above zero stops
			// the whole delete at the first such row, which is reported by its 1-based number.
			if (scheduledunlockqty.compareTo(BigDecimal.ZERO) > 0 || locknum.compareTo(BigDecimal.ZERO) > 0
					|| pushnum.compareTo(BigDecimal.ZERO) > 0) {
				String msg = String.format(ResManager.loadKDString("待排产订单第[%s]行,已排未锁数量、锁定数量、投放数量任一大于0时，不允许删除。", "UnScheduleOrderFormPlugin_28", "mmc-mps-formplugin"),
						selectRow + 1);
				this.getView().showErrorNotification(msg);
				return;
			}
			BigDecimal bigDecimal = check.get(did + "_" + eid);
			// Rows whose stored locknum is positive are collected and reported together.
			if (bigDecimal != null && BigDecimal.ZERO.compareTo(bigDecimal) < 0) {
				sj.add((selectRow + 1) + "");
			}
		}
		if (sj.length() > 0) {
			String msg = String.format(ResManager.loadKDString("待排产订单第[%s]行,存在锁定数量,不允许删除。", "UnScheduleOrderFormPlugin_5", "mmc-mps-formplugin"), sj);
			this.getView().showErrorNotification(msg);
			return;
		}

		// Full headers are loaded so the save writes each order back without the deleted entries.
		DynamicObject[] objs = BusinessDataServiceHelper.load(dataid.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("mps_unscheduledorders"));
		for (DynamicObject obj : objs) {
			long id = obj.getLong("id");
			DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
			Iterator<DynamicObject> iterator = entryentity.iterator();
			while (iterator.hasNext()) {
				long eid = iterator.next().getLong("id");
				// Only entries found by the query are removed; a grid row with entryid 0 has no
				// stored entry, so it is only dropped from the grid.
				if (check.containsKey(id + "_" + eid)) {
					iterator.remove();
				}
			}
		}
		// 执行保存
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("ishasright", "true");
		OperationResult operationResult = OperationServiceHelper.executeOperate("save", "mps_unscheduledorders", objs, operateOption);
		if (operationResult.isSuccess()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "UnScheduleOrderFormPlugin_6", "mmc-mps-formplugin"));
			// Grid rows are removed only after the save succeeds; on failure no message is shown
			// and the grid is left as it is.
			this.getModel().deleteEntryRows(upEntryKey, selectRows);
		}
	}

	/**
	 * 待排产订单清空*
	 */
	private void clearLine() {
		EntryGrid entryGrid = getControl(upEntryKey);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要清空的数据行。", "UnScheduleOrderFormPlugin_14", "mmc-mps-formplugin"));
			return;
		}
		Map<Long, List<Long>> idMap = new HashMap<>(8);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
		for (int selectRow : selectRows) {
			DynamicObject row = entryEntity.get(selectRow);
			// Selected entry ids are grouped per header id for the helper, which returns the
			// header ids it cleared.
			List<Long> entryids = idMap.computeIfAbsent(row.getLong("dataid"), f -> new ArrayList<>(5));
			entryids.add(row.getLong("entryid"));
		}
		Set<Long> successids = SchedulePlanHelper.clearLine(idMap);
		int successCount = 0;
		this.getModel().beginInit();
		for (int selectRow : selectRows) {
			DynamicObject row = entryEntity.get(selectRow);
			// Success is judged per header, so every selected row of a cleared header is reset.
			if (successids.contains(row.getLong("dataid"))) {
				successCount++;
				getModel().setValue("appointline", null, selectRow);
				getModel().setValue("calcline", null, selectRow);
				this.getModel().setValue("peopleappointline", false, selectRow);
			}
		}
		this.getModel().endInit();
		this.getView().updateView(upEntryKey);
		// When all rows are cleared a success note is shown; otherwise a dialog gives the cleared
		// and failed counts, so 3 selected rows with 2 cleared give 2 and 1.
		if (selectRows.length - successCount == 0) {
			String successMsg = ResManager.loadKDString("清空生产线成功。", "UnScheduleOrderFormPlugin_25", "mmc-mps-formplugin");
			this.getView().showSuccessNotification(successMsg);
		} else {
			String msg = String.format(ResManager.loadKDString("成功清空生产线%1$s行数据，失败%2$s行。", "UnScheduleOrderFormPlugin_15", "mmc-mps-formplugin"),
					successCount + "", (selectRows.length - successCount) + "");
			this.getView().showConfirm(msg, MessageBoxOptions.OK);
		}
	}
}
