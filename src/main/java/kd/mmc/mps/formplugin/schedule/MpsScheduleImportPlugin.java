/*
 * Customizes batch import of scheduling plans (mps_scheduleplan) for new and override imports. In
 * a new import, and for override rows without a bill number, beforeSave checks the source bill
 * type and number columns and drops failing rows. In an override import, rows with a bill number
 * get missing non-updatable fields filled in beforeSave. save then strips those fields again,
 * un-audits matching plans through the unaudit operation, and drops rows whose un-audit failed
 * before the standard save. The override key choices are narrowed to billno, so updates match by
 * bill number.
 */
package kd.mmc.mps.formplugin.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class MpsScheduleImportPlugin extends BatchImportPlugin {

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
		// The column mapping is taken from the first bill, so all bills in a batch share one
		// mapping; an empty batch returns before that lookup.
		if (billdatas.isEmpty()) {
			return;
		}
		// get ColInfo from importEntityMapping
		ImportEntityMapping mapping = billdatas.get(0).getEntityMapping();
		Map<String, ImportEntityMapping.ColInfo> colInfoMap = mapping.getCols();
		ImportEntityMapping.ColInfo sourType = colInfoMap.get("sourcebilltypeid");
		ImportEntityMapping.ColInfo sourNo = colInfoMap.get("sourcebillno");
		// An explicit iterator is used so validateSourceData can remove a failing row through it
		// during the loop; removing from the list directly would break the iteration.
		Iterator<ImportBillData> it = billdatas.iterator();
		while (it.hasNext()) {
			ImportBillData billdata = it.next();
			JSONObject data = billdata.getData();
			String billNo = data.getString("billno");

			// 更新且单据编号有值时填充非更新字段，否则校验来源单据信息
			if (isUpdate() && StringUtils.isNotEmpty(billNo)) {
				addUnUpdateField(data);
			} else {
				validateSourceData(sourType, sourNo, data, logger, it);
			}
		}
	}

	/**
	 * 校验来源单据信息
	 */
	private void validateSourceData(ImportEntityMapping.ColInfo sourType, ImportEntityMapping.ColInfo sourNo,
			JSONObject data, ImportLogger logger, Iterator<ImportBillData> it) {
		Integer rowNum = data.getInteger("rowNum");
		boolean error = false;
		// Fails when the source type column is unmapped, is not matched by number, or is optional
		// and left blank in this row; a mandatory column is not checked for a value here.
		if (sourType == null || !"number".equals(sourType.getBasedataProp())
				|| (!sourType.isMustInput() && data.get("sourcebilltypeid") == null)) {
			logger.log(rowNum,
					ResManager.loadKDString("数据行或者分录行未录入必录字段“来源单据类型.编码”。", "MpsScheduleImportPlugin_0",
							"mmc-mps-formplugin", new Object[0]));
			error = true;
		}
		if (sourNo == null || (!sourNo.isMustInput() && data.get("sourcebillno") == null)) {
			logger.log(rowNum,
					ResManager.loadKDString("数据行或者分录行未录入必录字段“来源单据编号”。", "MpsScheduleImportPlugin_1",
							"mmc-mps-formplugin", new Object[0]));
			error = true;
		}
		// Both checks run before failing, so a row missing both fields logs two messages but is
		// failed and removed only once.
		if (error) {
			logger.fail();
			it.remove();
		}
	}

	/**
	 * 更新时 填充非更新字段
	 */
	private void addUnUpdateField(JSONObject data) {
		// Every field that is absent or null in the row is set to the string "test" while present
		// values are kept; save removes all these fields again for rows with a bill number.
		Set<String> fields = getUnUpdateField();
		for (String field : fields) {
			Object obj = data.get(field);
			if (obj != null) {
				continue;
			}
			data.put(field, "test");
		}
	}

	/**
	 * 保存前去除非更新字段
	 */
	private void removeUnUpdateField(JSONObject data) {
		Set<String> fields = getUnUpdateField();
		for (String field : fields) {
			data.remove(field);
		}
	}

	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		// Rows without a bill number go to the standard save unchanged; only rows with one have
		// their non-updatable fields removed and take part in un-auditing.
		if (isUpdate()) {
			List<String> updateBillNos = new ArrayList<>(rowdatas.size());
			for (ImportBillData billdata : rowdatas) {
				JSONObject data = billdata.getData();
				String billNo = data.getString("billno");
				if (StringUtils.isEmpty(billNo)) {
					continue;
				}
				updateBillNos.add(billNo);
				removeUnUpdateField(data);
			}
			dealAuditPls(updateBillNos, rowdatas, logger);
		}
		return super.save(rowdatas, logger);
	}

	/**
	 * 处理已审核的排产计划
	 */
	private void dealAuditPls(List<String> updateBillNos, List<ImportBillData> rowdatas, ImportLogger logger) {
		if (CollectionUtils.isEmpty(updateBillNos)) {
			return;
		}
		Map<Long, String> pls = queryPlsPks(updateBillNos);
		if (pls.isEmpty()) {
			return;
		}
		// Only plans found by queryPlsPks are un-audited; when the operation succeeds, every row
		// proceeds to save.
		OperationResult result = OperationServiceHelper.executeOperate("unaudit", "mps_scheduleplan",
				pls.keySet().toArray(new Object[0]), OperateOption.create());
		if (result.isSuccess()) {
			return;
		}
		// For each failed validation only its first error is kept, mapped from primary key back to
		// bill number; errors whose key is not among the queried plans are ignored.
		Map<String, String> errorNo = new HashMap<>(result.getValidateResult().errorSize());
		for (ValidateResult validateError : result.getValidateResult().getValidateErrors()) {
			List<OperateErrorInfo> errorInfos = validateError.getAllErrorInfo();
			if (CollectionUtils.isEmpty(errorInfos)) {
				continue;
			}
			OperateErrorInfo errorInfo = errorInfos.get(0);
			Long pk = (Long) errorInfo.getPkValue();
			String no = pls.get(pk);
			if (no != null) {
				errorNo.put(no, errorInfo.getMessage());
			}
		}

		Iterator<ImportBillData> it = rowdatas.iterator();
		while (it.hasNext()) {
			ImportBillData rowdata = it.next();
			JSONObject data = rowdata.getData();
			String billNo = data.getString("billno");
			if (StringUtils.isEmpty(billNo)) {
				continue;
			}
			// A row is dropped and logged as failed when its bill number had an un-audit error;
			// e.g. if bill P-1 failed with "locked", every row with billno P-1 is removed and
			// logged with the localized 撤销失败 template filled with "locked".
			String errMsg = errorNo.get(billNo);
			if (errMsg != null) {
				it.remove();
				logger.log(data.getInteger("rowNum"), String
						.format(ResManager.loadKDString("撤销失败:%1$s", "MpsScheduleImportPlugin_17", "mmc-mps-formplugin",
								new Object[0]), errMsg))
						.fail();
			}
		}
	}

	private Map<Long, String> queryPlsPks(List<String> updateBillNos) {
		// Only plans with billstatus C and with lock and cancel both 0 are collected; plans in
		// other states are not un-audited here.
		QFilter qFilter = new QFilter("billstatus", "=", "C");
		qFilter.and("lock", "=", "0");
		qFilter.and("cancel", "=", "0");
		qFilter.and("billno", "in", updateBillNos);

		Map<Long, String> plsPks = new HashMap<>(updateBillNos.size());
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryPlsPks", "mps_scheduleplan", "id,billno",
				qFilter.toArray(), null)) {
			for (Row row : ds) {
				// Columns are read by position: 0 is id and 1 is billno, matching the selected
				// field order "id,billno".
				plsPks.put(row.getLong(0), row.getString(1));
			}
		}
		return plsPks;
	}

	@Override
	public List<ComboItem> getOverrideFieldsConfig() {
		List<ComboItem> items = super.getOverrideFieldsConfig();
		// Only the billno item is kept, so an override import can match existing plans by bill
		// number alone.
		return items.stream().filter(i -> StringUtils.equals("billno", i.getValue()))
				.collect(Collectors.toList());
	}

	private boolean isUpdate() {
		String type = (String) ctx.getOption().get("importtype");
		// Any import type containing "override" counts as an update; the option must be present,
		// since contains is called on it directly.
		return type.contains("override");
	}

	/**
	 * 更新排产计划时不可更新的字段
	 */
	private Set<String> getUnUpdateField() {
		Set<String> fields = new HashSet<>();
		fields.add("org");
		fields.add("materiel");
		fields.add("configuredcode");
		fields.add("tracknumber");
		fields.add("orderqty");
		fields.add("sourcebilltypeid");
		fields.add("sourcebillno");
		fields.add("sourceentryseq");
		return fields;
	}
}
