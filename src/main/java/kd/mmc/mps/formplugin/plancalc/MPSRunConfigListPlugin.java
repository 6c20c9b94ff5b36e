/*
 * Seeds and refreshes the mps_runconfig parameter records from the EnvCfgItem enum. The init
 * operation first asks for confirmation, and only a Yes answer in confirmCallBack does the work.
 * If there are no numbered records, every enum item is inserted in one batch; otherwise each item
 * either updates the record matched by its number or is inserted on its own. The list is then
 * refreshed and a success message shown.
 */
package kd.mmc.mps.formplugin.plancalc;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.enums.EnvCfgItem;

/**
 * MPS配置参数，默认数据初始化插件。
 *
 */
public class MPSRunConfigListPlugin extends AbstractFormPlugin {

	private static final String ENTITY = "mps_runconfig";
	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String PARAMTYPE = "paramtype";
	private static final String PARAM = "param";
	private static final String STATUS = "status";
	private static final String ENABLE = "enable";
	private static final String CREATOR = "creator";
	private static final String CREATETIME = "createtime";

	private static final String REFRESH = "refresh";

	private static final String INIT = "init";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		// The confirm box is shown alongside the operation; the data change waits for the callback
		// tied to the INIT id.
		if (INIT.equals(operateKey)) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(INIT);
			getView().showConfirm(ResManager.loadKDString("是否初始化MPS计算参数？", "MPSRunConfigListPlugin_0",
					"mmc-mps-formplugin", new Object[] {}), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
		}
	}

	/**
	 * 二次确认插件
	 * 
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		if (INIT.equals(messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				EnvCfgItem[] env = EnvCfgItem.values();

				if (env.length == 0) {
					return;
				}

				// 系统已初始化，防止重复初始化
				if (QueryServiceHelper.exists(ENTITY, new QFilter[] { new QFilter(NUMBER, "is not null", "") })) {
					DynamicObject[] arr = BusinessDataServiceHelper.load(ENTITY, "id,name,number,param,paramtype",
							new QFilter[] { new QFilter(NUMBER, "is not null", "") });
					for (EnvCfgItem em : env) {
						// 判断参数编码是否已存在
						boolean flag = false;
						// Records are matched by number against the enum constant name. The name
						// is always refreshed from the alias, but the stored param is kept unless
						// the stored type differs from the name of the enum's value type, in which
						// case param and type are both reset. Each match is saved on its own.
						for (DynamicObject dynamicObject : arr) {
							if (em.name().equals(dynamicObject.getString(NUMBER))) {
								dynamicObject.set(NAME, em.getAlias()); // 更新名称
								if (!em.getValueType().name().equals(dynamicObject.getString(PARAMTYPE))) {
									dynamicObject.set(PARAM, em.getDefaultValue()); // 如果数据类型不一样则将参数更新为默认值
									dynamicObject.set(PARAMTYPE, em.getValueType());
								}

								SaveServiceHelper.update(dynamicObject);
								flag = true;
								break;
							}
						}
						// Enum items that have no record yet in an initialised table get a new one
						// here.
						if (!flag) {
							saveRunConfig(em);
						}
					}
				} else {
					saveRunConfigs(env);
				}

				getView().invokeOperation(REFRESH);
				getView().showSuccessNotification(
						ResManager.loadKDString("初始化成功。", "MPSRunConfigListPlugin_1", "mmc-mps-formplugin", new Object[] {}));
			}
		}
	}

	/**
	 * 批量保存计算参数
	 */
	public void saveRunConfigs(EnvCfgItem[] env) {
		// Builds one new record per enum item in enum order, with status C, enable 1 and the
		// current user and time as creator, then saves them all in one call; these defaults must
		// stay in step with saveRunConfig.
		DynamicObject[] objArr = new DynamicObject[env.length];
		for (int i = 0; i < env.length; i++) {
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);

			EnvCfgItem em = env[i];
			obj.set(NAME, em.getAlias());
			obj.set(NUMBER, em.name());
			obj.set(PARAMTYPE, em.getValueType());
			obj.set(PARAM, em.getDefaultValue());
			obj.set(STATUS, "C");
			obj.set(ENABLE, "1");
			obj.set(CREATOR, RequestContext.get().getCurrUserId());
			obj.set(CREATETIME, new Date());
			objArr[i] = obj;
		}
		SaveServiceHelper.save(objArr);
	}

	/**
	 * 保存计算参数
	 */
	public void saveRunConfig(EnvCfgItem em) {
		// Uses the same defaults as saveRunConfigs but saves a single record, for items missing
		// from a table that already holds records.
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		obj.set(NAME, em.getAlias());
		obj.set(NUMBER, em.name());
		obj.set(PARAMTYPE, em.getValueType());
		obj.set(PARAM, em.getDefaultValue());
		obj.set(STATUS, "C");
		obj.set(ENABLE, "1");
		obj.set(CREATOR, RequestContext.get().getCurrUserId());
		obj.set(CREATETIME, new Date());
		SaveServiceHelper.save(new DynamicObject[] { obj });
	}

}
