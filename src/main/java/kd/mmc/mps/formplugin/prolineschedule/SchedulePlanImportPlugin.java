/*
 * A batch import plugin for schedule plans. It locks the keyfields and importtype options, and
 * before saving it stamps every imported row with datasource "B" and the import context's list
 * name as exportid.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 排产计划导入插件
 *
 */
public class SchedulePlanImportPlugin extends BatchImportPlugin {
	public List<String> getDefaultLockUIs() {
		return Arrays.asList("keyfields", "importtype");
	}

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		// The base processing runs first, so the stamped values are set on the rows afterwards.
		super.beforeSave(billdatas, logger);
		// The list name is read once, and every row in the batch gets the same exportid.
		String pageid = ctx.getListName();
		for (ImportBillData billdata : billdatas) {
			JSONObject data = billdata.getData();
			data.put("datasource", "B");
			data.put("exportid",pageid);
		}
	}
}
