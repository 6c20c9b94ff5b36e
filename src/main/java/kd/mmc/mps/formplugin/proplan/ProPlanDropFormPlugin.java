/*
 * Releases selected production schedule plans into a target order entity through a background
 * task, then applies the task's results back to those orders, the plans and the related orders.
 * drop loads the plan rows, and doDrop validates them. doDrop sends plans sourced from an
 * mrp_planorder through checkOrderForm and setOrderDropData, passes the other plans by bill
 * number, and starts ProPlanDropTask through triggerFetchSampleTask. The page cache carries the
 * state from the start of the task to its callback: target entity, selected row count, error text
 * and rule-to-configuration ids. When closedCallBack receives "fetchsamplecallback", showDropMes
 * parses the task result, then refreshOrderData and afterDrop update the created orders and plans,
 * and upDateDropOrder writes the dropped quantities back before a summary is shown.
 */
package kd.mmc.mps.formplugin.proplan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.mps.business.helper.prolineschedule.PlanWriteBackOrderContext;
import kd.mmc.mps.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.mps.common.model.PlanWriteBackOrderDetailModel;
import kd.mmc.mps.common.model.PlanWriteBackOrderModel;
import kd.mmc.mps.common.schedule.TaskTrigger;
import kd.mmc.mps.common.schedule.task.ProPlanDropTask;
import kd.mpscmm.msplan.mrp.business.helper.BOTPHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;

/**
 * The plugin has no fields, so everything the callback needs must be put in the page cache by drop
 * and doDrop first; showDropMes parses the cached "rows" value with Integer.parseInt.
 */
public class ProPlanDropFormPlugin extends AbstractFormPlugin {

	/**
	 * 处理投放数据
	 * @param targetEntity
	 */
	public void drop(String targetEntity, List<Long> planIdList, String pluginName){
		// A null or empty selection only shows a tip and returns, leaving the page cache
		// untouched.
		if(planIdList == null || planIdList.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("\u65e0\u6709\u6548\u7684\u6392\u4ea7\u8ba1\u5212\u6570\u636e",
					"ProPlanDropFormPlugin_0", "mmc-mps-formplugin", new Object[0]));
			return;
		}
		// "entity" is read back by setOrderDropData, showDropMes and refreshOrderData. "rows" is
		// the count of ids passed in, including ids that later turn out missing or invalid, and it
		// is the total in the final summary.
		this.getPageCache().put("entity", targetEntity);
		this.getPageCache().put("rows", String.valueOf(planIdList.size()));

        QFilter idQF = new QFilter("id", "in", planIdList);

        // Ids with no matching plan are simply absent from the result; they get no error message
        // but still count in "rows".
        DynamicObjectCollection planCols = QueryServiceHelper.query(
                "mps_schedulplan_s",
                "id,biztype,billno,sourcebillid,schedulebaseqty,sourcebilltype.number",
                new QFilter[]{idQF});

		doDrop(planCols, targetEntity, pluginName);
	}


	/**
	 * 投放选中了的排产计划数据
	 * @param planCols 需要被投放的排产计划数据
	 * @param targetEntity 目标单据的标识
	 * @param pluginName 	插件名称，主要用于开启后台任务的投放处理
	 */
	private void doDrop(DynamicObjectCollection planCols, String targetEntity, String pluginName) {
		StringBuilder errStr = new StringBuilder();
		// Keyed by the source plan order id as a string, because several schedule plans can come
		// from one plan order.
		Map<String, List<DynamicObject>> orderIdToPlanObj = new HashMap<>(planCols.size());
		List<String> scheduleNums = new ArrayList<>(planCols.size());
		List<String> billNos = new ArrayList<>(planCols.size());
		// 判断选择的排程计划数据是否能投放
		for (DynamicObject planCol : planCols) {
			if (planCol == null) {
				continue;
			}
			String bizType = planCol.getString("biztype");
			String planBillNo = planCol.getString("billno");
			String billno = planCol.getString("billno");
			billNos.add(billno);
			// Only business type "B" may proceed; any other value adds a localized message with
			// the bill number and skips the plan.
			if (!StringUtils.equals(bizType, "B")) {
				String msg = ResManager.loadKDString("\u6392\u4ea7\u8ba1\u5212\uff08\u7f16\u53f7\uff1a{0}\uff09\uff1a\u4e1a\u52a1\u72b6\u6001\u7b49\u4e8e\u5df2\u9501\u5b9a\u65f6\uff0c\u624d\u5141\u8bb8\u6295\u653e\u3002",
						"ProPlanDropSetFormShowPlugin_6", "mmc-mps-formplugin", new Object[]{planBillNo});
				errStr.append(msg).append("\r\n");
				continue;
			}
			BigDecimal schedulebaseqty = planCol.getBigDecimal("schedulebaseqty");
			// A schedule base quantity of zero or less is rejected in the same way.
			if (schedulebaseqty.compareTo(BigDecimal.ZERO) <= 0) {
				String msg = ResManager.loadKDString("\u6392\u4ea7\u8ba1\u5212\uff08\u7f16\u53f7\uff1a{0}\uff09\uff1a\u6392\u4ea7\u57fa\u672c\u6570\u91cf\u5927\u4e8e0\u65f6\uff0c\u624d\u5141\u8bb8\u6295\u653e\u3002",
						"ProPlanDropSetFormShowPlugin_7", "mmc-mps-formplugin", new Object[]{planBillNo});
				errStr.append(msg).append("\r\n");
				continue;
			}

			String billTypeNum = planCol.getString("sourcebilltype.number");
			long sourceBillId = planCol.getLong("sourcebillid");
			// Only plans whose source type is mrp_planorder and whose source id is positive take
			// the plan-order path. A plan-order-sourced row with source id 0 falls to the
			// bill-number path.
			if (StringUtils.equals("mrp_planorder", billTypeNum) && sourceBillId > 0) {
				List<DynamicObject> planObjList = orderIdToPlanObj.computeIfAbsent(String.valueOf(sourceBillId), k -> new ArrayList<>());
				planObjList.add(planCol);
			} else {
				scheduleNums.add(billno);
			}
		}

		// The map keys are turned back into longs for the "id in" filter on the plan orders.
		Set<String> orderIds = orderIdToPlanObj.keySet();
		Set<Long> orderLongIds = new HashSet<>(orderIds.size());
		for (String orderId : orderIds) {
			orderLongIds.add(Long.parseLong(orderId));
		}

		QFilter qFilter = new QFilter("id", "in", orderLongIds);
		// Plan orders that no longer exist drop out here, and their plans get no message of their
		// own.
		DynamicObjectCollection planOrderCol = QueryServiceHelper.query("mrp_planorder",
				"id,billno,ordertype,proorpurorg,billstatus,surplusdropqty,orderqty", new QFilter[]{qFilter});

		List<Long> orderValIds = new ArrayList<>(planOrderCol.size());
		Map<String, Object> stringObjectMap = new HashMap<>(16);
		// checkOrderForm runs only when at least one order was found. Otherwise the map stays
		// empty, so ordertype and proorpurorg below are null.
		if (planOrderCol.size() > 0) {
			stringObjectMap = checkOrderForm(planOrderCol, orderIdToPlanObj, errStr, orderValIds);
		}

		String ordertype = (String) stringObjectMap.get("ordertype");
		Long proorpurorg = (Long) stringObjectMap.get("proorpurorg");
		// If neither plan orders nor bill-number plans survived, the collected errors are shown.
		// When splitting the text on the separator character gives more than two pieces, it goes
		// in a message dialog; otherwise it is a single error notification.
		if (orderValIds.size() == 0 && scheduleNums.size() == 0) {
			String[] split = errStr.toString().split("\u3002");
			if (split.length > 2) {
				this.getView().showMessage(ResManager.loadKDString("\u6295\u653e\u5931\u8d25\u3002", "ProPlanDropSetFormShowPlugin_8",
								"mmc-mps-formplugin", new Object[]{}), errStr.toString(),
						MessageTypes.Default);
			} else {
				this.getView().showErrorNotification(errStr.toString());
			}
			return;
		}

		// Bill numbers are joined with a trailing ';', e.g. P1 and P2 become "P1;P2;".
		StringBuilder proplannums = new StringBuilder();
		for (Object o : scheduleNums) {
			proplannums.append(o).append(";");
		}

		// 编辑任务所需要的数据
		Map<String, Object> params = new HashMap<>(16);
		params.put("proplannums", proplannums.toString());
		params.put("entity", targetEntity);
		StringBuilder planorderIds = new StringBuilder();
		for (Long orderObj : orderValIds) {
			planorderIds.append(orderObj).append(";");
		}
		// Order ids are joined the same way, e.g. "11;12;". They go into the map as a
		// StringBuilder, not a String. An order with two accepted plans appears twice.
		params.put("planorderIds", planorderIds);
		params.put("entityNumber", "mrp_planorder");
		// 先获取转换规则
		// 根据计划订单类型、目标单据标识和供应或采购组织，获取数据
		List<Map<String, Object>> dropParamstMapList = setOrderDropParams(orderValIds, ordertype, proorpurorg, orderIdToPlanObj, errStr);

		// 添加选择的(订单投放数据)转换规则id参数
		if (dropParamstMapList != null && dropParamstMapList.size() > 0) {
			// billtoconfig and dropconf are read from the first group only. setOrderDropData puts
			// the same rule id and configuration id on every group.
			Map<String, Object> objectMap = dropParamstMapList.get(0);
			Object billtoconfig = objectMap.get("billtoconfig");
			Object dropconf = objectMap.get("dropconf");
			params.put("billtoconfig", billtoconfig);
			params.put("dropconf", dropconf);

			// 转换格式:"id,qty,billno;id1,qty1,billno1;%id,qty,billno;%"
			StringBuilder planOrderIdToQtyToBillNo = new StringBuilder();
			// Example: group 0 holds order 11 qty 5 plan P1 and order 12 qty 3 plan P2, and group
			// 1 holds order 11 qty 2 plan P3. The result is "11,5,P1;12,3,P2;%11,2,P3;%".
			for(Map<String, Object> dropParamstMap : dropParamstMapList){
				Object alldropstatusselect = dropParamstMap.get("alldropstatusselect");
				if(alldropstatusselect instanceof List){
					List<Map<String, Object>> dropIdAndQtyMaps = (List<Map<String, Object>>) alldropstatusselect;
					for(Map<String, Object> dropIdAndQtyMap : dropIdAndQtyMaps){
						Long id = Long.valueOf(dropIdAndQtyMap.get("id").toString());
						Object qty = dropIdAndQtyMap.get("qty");
						Object billno = dropIdAndQtyMap.get("planbillno");

						planOrderIdToQtyToBillNo.append(id).append(",").append(qty).append(",").append(billno).append(";");
					}
				}
				// '%' closes each group, so the task can tell groups apart even when one adds no
				// rows.
				planOrderIdToQtyToBillNo.append("%");
			}

			params.put("alldropstatusselect", planOrderIdToQtyToBillNo);
		}

		// proplannums is never null here, so this branch means no bill-number plans and no order
		// groups. That happens, for example, when orders passed validation but no conversion rule
		// matched the target entity.
		if ((proplannums == null || proplannums.length() <= 0) && (dropParamstMapList == null  || dropParamstMapList.size() <= 0)) {
			// 没有执行任务的数据
			this.getView().showErrorNotification(errStr.toString());

		} else {
			// The errors gathered so far are cached because showDropMes puts them ahead of the
			// task's own errors.
			String scheduleNumJson = SerializationUtils.toJsonString(scheduleNums);
			this.getPageCache().put("scheduleNumJson", scheduleNumJson);

			String billNosJson = SerializationUtils.toJsonString(billNos);
			this.getPageCache().put("billNosJson", billNosJson);
			this.getPageCache().put("errStr", errStr.toString());

			//排产计划投放
			triggerFetchSampleTask(params, pluginName);
		}
	}

	/**
	 * 投放计划订单前的数据校验
	 * @param planOrderCol ：计划订单数据
	 * @param orderIdToPlanObj ：计划订单id与对应排产计划的对应关系
	 * @param errStr : 存储投放失败的提示
	 * @param orderValIds ：返回值，用于返回可投放数据的id，主要用于构造投放任务的参数
	 * @return 订单类型和供应或采购组织
	 */
	private  Map<String, Object> checkOrderForm(DynamicObjectCollection planOrderCol, Map<String, List<DynamicObject>> orderIdToPlanObj, StringBuilder errStr, List<Long> orderValIds) {
		// 订单类型和供应或采购组织为控制依据，只能相同才能进行投放
		String ordertype = "";
		// 0 means no organization has been fixed yet; the first accepted plan order sets it.
		Long proorpurorg = 0L;
		Map<String, Object> res = new HashMap<>(16);
		// Every linked schedule plan is checked against its plan order. A non-audited order ("C"
		// is required) therefore adds one message per linked plan.
		orders: for (DynamicObject planOrder : planOrderCol) {
			long id = planOrder.getLong("id");
			String status = planOrder.getString("billstatus");
			// Never null: every queried id came from the keys of this map.
			List<DynamicObject> planObjList = orderIdToPlanObj.get(String.valueOf(id));
			for (DynamicObject planObj : new ArrayList<>(planObjList)) {
				String sourceBillNo = planOrder.getString("billno");
				if (!StringUtils.equals("C", status)) {
					String msg = ResManager.loadKDString("\u8ba1\u5212\u8ba2\u5355\uff08\u7f16\u53f7\uff1a{0}\uff09\u5355\u636e\u72b6\u6001\u4e0d\u4e3a\u5df2\u5ba1\u6838\u3002",
							"ProPlanDropSetFormShowPlugin_11", "mmc-mps-formplugin", new Object[]{sourceBillNo});
					errStr.append(msg).append("\r\n");
					continue;
				}
				BigDecimal schedulebaseqty = planObj.getBigDecimal("schedulebaseqty");
				BigDecimal surplusdropqty = planOrder.getBigDecimal("surplusdropqty");
				BigDecimal orderqty = planOrder.getBigDecimal("orderqty");
				String type = planOrder.getString("ordertype");
				long orgId = planOrder.getLong("proorpurorg");
				// Rejected when the remaining and order quantities are both zero, when the
				// remaining quantity is non-zero and below the plan quantity, or when the
				// remaining quantity is zero and the order quantity is below the plan quantity.
				// Example: remaining 0, order 100, plan 80 passes; remaining 30, plan 40 fails.
				// Each plan is compared alone, so two plans of 20 against remaining 30 both pass.
				if ((surplusdropqty.compareTo(BigDecimal.ZERO) == 0 && orderqty.compareTo(BigDecimal.ZERO) == 0) ||
						(surplusdropqty.compareTo(BigDecimal.ZERO) != 0 && schedulebaseqty.compareTo(surplusdropqty) > 0) ||
						(surplusdropqty.compareTo(BigDecimal.ZERO) == 0 && schedulebaseqty.compareTo(orderqty) > 0)) {
					String msg = ResManager.loadKDString("\u6392\u4ea7\u57fa\u672c\u6570\u91cf\u8d85\u8fc7\u8ba1\u5212\u8ba2\u5355\uff08\u7f16\u53f7\uff1a{0}\uff09\u7684\u5269\u4f59\u5f85\u6295\u653e\u6570\u91cf\u3002",
							"ProPlanDropSetFormShowPlugin_12", "mmc-mps-formplugin", new Object[]{sourceBillNo});
					errStr.append(msg).append("\r\n");
					planObjList.remove(planObj);
				} else if (!StringUtils.equals("", ordertype) && !StringUtils.equals(ordertype, type)) {
					String msg = ResManager.loadKDString("\u53ea\u80fd\u540c\u65f6\u6295\u653e\u8ba2\u5355\u7c7b\u578b\u76f8\u540c\u7684\u8ba1\u5212\u8ba2\u5355\u3002",
							"ProPlanDropSetFormShowPlugin_13", "mmc-mps-formplugin", new Object[]{});
					errStr.append(msg).append("\r\n");
					orderValIds.clear();
					break orders;
				} else {
					ordertype = type;
					// The organization is fixed only once, by the first accepted plan.
					if (proorpurorg.longValue() == 0L) {
						proorpurorg = orgId;
					}
					// The id is added once per accepted plan, not once per order.
					orderValIds.add(id);
					// The organization is compared after the id has been added, and a mismatch
					// clears the whole list.
					if (proorpurorg.longValue() != 0L && proorpurorg.longValue() != orgId) {
						String msg = ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f9b\u5e94\u7ec4\u7ec7\u76f8\u540c\u7684\u6570\u636e\u3002",
								"ProPlanDropSetFormShowPlugin_14", "mmc-mps-formplugin", new Object[]{});
						errStr.append(msg).append("\r\n");
						orderValIds.clear();
						break orders;
					}
				}
			}
		}
		// An empty result adds a general message on top of any specific ones.
		if (orderValIds.size() == 0) {
			String msg = ResManager.loadKDString("\u65e0\u6709\u6548\u7684\u8ba1\u5212\u8ba2\u5355\u6570\u636e\u3002",
					"ProPlanDropSetFormShowPlugin_23", "mmc-mps-formplugin", new Object[]{});
			errStr.append(msg).append("\r\n");
		}

		// Returns the type of the last accepted plan, or "" if none was accepted, and the first
		// accepted organization, or 0.
		res.put("ordertype", ordertype);
		res.put("proorpurorg", proorpurorg);

		return res;
	}

	/**
	 * 获取转换规则和规则下订单的数据
	 * @param orderIds : 选中的订单的ID
	 * @param ordertype : 订单类型
	 * @param purorg : 供应或采购组织
	 * @param orderIdToPlanObj : 计划订单id与排产计划对应关系
	 * @param errStr 存储投放失败的提示
	 */
	private  List<Map<String, Object>> setOrderDropParams(List<Long> orderIds, String ordertype, Long purorg, Map<String, List<DynamicObject>> orderIdToPlanObj, StringBuilder errStr){
		// Both conditions are needed: an empty type would match no configuration entry.
		// getOrderDropRule is called only for the page cache entries it writes.
		if (orderIds.size() > 0 && StringUtils.isNotEmpty(ordertype)) {
			// 缓存转换规则与订单投放配置的对应关系
			getOrderDropRule(ordertype, purorg);
			// 设置订单的数据
			List<Map<String, Object>> dropParamsList = setOrderDropData(ordertype, orderIds, orderIdToPlanObj, errStr);
			if (dropParamsList != null) {
				return dropParamsList;
			}
		}
		return null;
	}

	/**
	 * 添加转换规则
	 * @param orderType 订单类型
	 * @param purorg 供应或采购组织
	 * @return
	 */
	private List<Map<String, Object>> getOrderDropRule(String orderType, Long purorg) {
        List<Map<String, Object>> list = new ArrayList<>();

        // Loads the drop configurations for the given supply or purchase organization.
        Map<Object, DynamicObject> dropConfigures = PlanOrderHelper.getDropConfigures(purorg);

        String entityNumber = "mrp_planorder";
        Map<String, String> ruleByDropConfigureMap = new HashMap<>(dropConfigures.size());
        // For each configuration entry whose order type equals the requested one, loads the
        // conversion rules from mrp_planorder to that entry's target bill, filtered again by order
        // type.
        for (DynamicObject dropConfigure : dropConfigures.values()) {
            DynamicObjectCollection entrys = dropConfigure.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                String dataorderType = entry.getString("ordertype");
                if (dataorderType.equals(orderType)) {
                    String targetEntity = entry.getDynamicObject("targetbill").getPkValue().toString();
                    List<ConvertRuleElement> loadRules = BOTPHelper.getRules(entityNumber, targetEntity);
                    loadRules = BOTPHelper.excludeConvertRuleByOrdertype(loadRules, orderType);
                    if (loadRules == null || loadRules.isEmpty()) {
                        continue;
                    }

                    for (ConvertRuleElement rule : loadRules) {
                        Map<String, Object> map = new HashMap<>();
                        String id = rule.getId();
                        // Each rule id is mapped to its configuration id. A rule found under
                        // several configurations keeps the last one.
                        ruleByDropConfigureMap.put(id, dropConfigure.getPkValue().toString());
                        String name = rule.getName().getLocaleValue();
                        map.put("id", id);
                        map.put("name", name);
                        list.add(map);
                    }
                }
            }
        }
		// The whole map is put into the page cache, so each rule id becomes a cache key that
		// setOrderDropData later reads its configuration id from.
		this.getPageCache().put(ruleByDropConfigureMap);
		return list;
	}

	/**
	 * 设置订单的数据
	 * @param ordertype 订单类型
	 * @param orderIds 选中的计划订单id
	 * @param orderIdToPlanObj 计划订单id与排产计划对应关系
	 */
	private List<Map<String, Object>> setOrderDropData(String ordertype, List<Long> orderIds, Map<String, List<DynamicObject>> orderIdToPlanObj, StringBuilder errStr){
		// The orders are queried again; duplicate ids in orderIds collapse here because "in"
		// returns each order once.
		DynamicObjectCollection orderObjs = QueryServiceHelper.query(
				"mrp_planorder",
				"id,billno,ordertype,proorpurorg,billstatus,surplusdropqty,orderqty",
				new QFilter[]{new QFilter("id", "in", orderIds)});

		if(orderObjs.size() == 0){
			return null;
		}
		// 一个计划订单可能对应多个排产计划，按最大数量分组，避免下标越界
		int maxSize = orderIdToPlanObj.values().stream()
				.mapToInt(List::size)
				.max()
				.getAsInt();

		// 用于存放计划订单的单据编号，订单的数量，排产计划单据编号
		List<List<Map<String, Object>>> planordersGroup = new ArrayList<>(maxSize);
		// 初始化分组
		for (int i = 0; i < maxSize; i++) {
			// One group per possible plan index. The order with the most plans decides the count,
			// so the get(i) below stays in range.
			planordersGroup.add(new ArrayList<>(10));
		}
		// Plans are spread so that no group holds the same order twice. Example: order A with
		// plans P1 and P2, and order B with P3, gives group 0 = [A/P1, B/P3] and group 1 = [A/P2].
		for (DynamicObject orderObj : orderObjs) {
			Object id = orderObj.get("id");
			Object billno = orderObj.get("billno");
			List<DynamicObject> planObjList = orderIdToPlanObj.get(String.valueOf(id));
			// The index restarts at 0 for each order, so every order's first plan lands in group
			// 0.
			int i = 0;
			for (DynamicObject planObj : planObjList) {
				List<Map<String, Object>> planorders = planordersGroup.get(i);
				Map<String, Object> planorder = new HashMap<>(2);
				planorder.put("id", id);
				planorder.put("billno", billno);
				planorder.put("planbillno", planObj.get("billno"));
				Object schedulebaseqty = planObj.get("schedulebaseqty");
				planorder.put("qty", schedulebaseqty);
				planorders.add(planorder);
				i++;
			}
		}
		// The target entity cached by drop.
		String entity = this.getPageCache().get("entity");


		// Rules are checked against the chosen target entity here, apart from the
		// configuration-based rules cached by getOrderDropRule.
		List<ConvertRuleElement> loadRules = BOTPHelper.getRules("mrp_planorder", entity);
		// 根据订单类型对转换规则进行进一步过滤
		loadRules = BOTPHelper.excludeConvertRuleByOrdertype(loadRules, ordertype);
		if (loadRules == null || loadRules.size() <= 0) {
			errStr.append(ResManager.loadKDString("\u4e0d\u5b58\u5728\u8ba1\u5212\u8ba2\u5355\u4e0e\u6240\u9009\u76ee\u6807\u5355\u76f8\u5e94\u7684\u8f6c\u6362\u89c4\u5219\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u8f6c\u6362\u89c4\u5219\u3002",
					"ProPlanDropSetFormShowPlugin_15", "mmc-mps-formplugin", new Object[]{})).append("\r\n");
		} else {
			// 转换规则 id 用于存放每一组投放数据的参数，注需要保持转换规则id与参数中的 billtoconfig 是同一个
			String ruleId = "";
			// 拼接投放参数
			if (StringUtils.equals(entity, "pom_mftorder")) {
				// The rule id is fixed per target entity. Any other entity returns null with no
				// error message, so the caller sends no order groups.
				ruleId = "934042180635546624";
			} else if (StringUtils.equals(entity, "prop_mftorder")) {
				ruleId = "2169112075798902784";
			} else {
				return null;
			}
			// A configuration id is found only if getOrderDropRule cached this exact rule id for
			// the current organization and order type.
			String dropConfId = this.getPageCache().get(ruleId);
			// 订单的投放状态
			String status = "B";

			List<Map<String, Object>> resultList = new ArrayList<>(10);
			for (List<Map<String, Object>> planorders : planordersGroup){
				// Skips empty groups, such as one whose only order vanished between the two
				// queries.
				if(planorders != null && planorders.size() > 0){
					Map<String, Object> customParams = new HashMap<>();
					// 选择执行数据
					customParams.put("alldropstatusselect", planorders);
					// 设置订单投放状态的值（选择）
					customParams.put("dropstatus", status);
					// Every group carries the same rule and configuration ids.
					customParams.put("billtoconfig", ruleId);
					customParams.put("dropconf", dropConfId);
					customParams.put("entitynumber", "mrp_planorder");

					resultList.add(customParams);
				}
			}

			return resultList;
		}
		return null;
	}



	/**
	 * 启动任务，处理数据
	 * @param params
	 * @param pluginName 用于返回该插件，使返回参数接受返回值
	 */
	private void triggerFetchSampleTask(Map<String, Object> params, String pluginName) {
		// 建立任务触发器
		TaskTrigger trigger = new TaskTrigger(ProPlanDropTask.class, this.getView(), ResManager.loadKDString(
				"\u6392\u4ea7\u8ba1\u5212\u6295\u653e", "ProPlanDropSetFormShowPlugin_24", "mmc-mps-formplugin", new Object[0]));
		// 建立返回回调
		CloseCallBack closeCallBack = new CloseCallBack(pluginName, "fetchsamplecallback");
		// The callback goes to the form named by pluginName with action "fetchsamplecallback";
		// closedCallBack matches that action, so pluginName must name the form whose
		// closedCallBack should handle it.
		trigger.setCloseCallBack(closeCallBack);
		// 启动任务
		trigger.run(params);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Any other action id is ignored.
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		if (StringUtils.equals(actionId, "fetchsamplecallback")) {
			// 处理任务返回回来的数据
			showDropMes(returnData);
		}
	}

	/**
	 * 处理任务返回回来的数据
	 * @param returnData 任务返回回来的数据
	 */
	@SuppressWarnings("unchecked")
	private void showDropMes(Object returnData){
		// The error text cached by doDrop, shown ahead of the task's errors.
		String errStr = this.getPageCache().get("errStr");
		String entity = this.getPageCache().get("entity");

		//投放成功的目标单据的ID
		Set<Object> succesId = new HashSet<>(16);
		//投放成功的计划订单的ID
		List<Long> planOrderIds = new ArrayList<>(10);
		//排产计划单据编号与生产订单ID的对应关系
		Map<String, Long> planToMftOrderMap = new HashMap<>(16);

		Object proPlanTargetIds;
		// The error parts default to "" so the summary still builds when the task returned no
		// data.
		Object proPlanTargetErrors = "";
		Object planOrderSuccessIds;
		Object planOrderTargetErrors = "";
		Object planToMftOrderMapStr = "";

		// The return data is expected to be a map whose "taskinfo" value is a TaskInfo JSON. Its
		// data is a second JSON map holding the result strings.
		Map<String, Object> result = (Map<String, Object>) returnData;
		if (result != null && result.containsKey("taskinfo")) {
			String taskInfoStr = (String) result.get("taskinfo");
			TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
			if (taskInfo != null) {
				String data = taskInfo.getData();
				if (data != null) {
					Map<String, Object> dataMap = SerializationUtils.fromJsonString(data, Map.class);
					proPlanTargetIds = dataMap.get("proPlanTargetIds");
					proPlanTargetErrors = dataMap.get("proPlanTargetErrors");
					planOrderSuccessIds = dataMap.get("planOrderSuccessIds");
					planOrderTargetErrors = dataMap.get("planOrderTargetErrors");
					planToMftOrderMapStr = dataMap.get("planToMftOrderMap");

					// Ids are ';'-separated and blank pieces are skipped, e.g. "101;102;" gives
					// {101, 102}.
					if (proPlanTargetIds instanceof String) {
						String[] split = ((String) proPlanTargetIds).split(";");
						for (String s : split) {
							if (StringUtils.isNotEmpty(s)) {
								succesId.add(Long.parseLong(s));
							}
						}
					}
					if (planOrderSuccessIds instanceof String) {
						String[] split = ((String) planOrderSuccessIds).split(";");
						for (String s : split) {
							if (StringUtils.isNotEmpty(s)) {
								planOrderIds.add(Long.parseLong(s));
							}
						}
					}
					// Each row is "planBillNo,orderId", e.g. "P1,900;P2,901;" maps P1 to 900 and
					// P2 to 901.
					if(planToMftOrderMapStr instanceof String){
						String[] rows = ((String) planToMftOrderMapStr).split(";");
						for(String row : rows){
							if (StringUtils.isNotEmpty(row)) {
								String[] rowMes = row.split(",");
								String planBillNo = rowMes[0];
								String mftOrderId = rowMes[1];
								planToMftOrderMap.put(planBillNo, Long.valueOf(mftOrderId));
							}
						}
					}
				}
			}
		}

		// 对数据进行更新
		refreshOrderData(planToMftOrderMap);


		afterDrop(succesId, entity);

		String errorMes = errStr + proPlanTargetErrors + planOrderTargetErrors;

		// Example: 5 selected rows, 2 target ids and 1 plan order id give 3 successes and 2
		// failures. Target ids are counted as distinct ids, not as plans.
		int selectRows = Integer.parseInt(this.getPageCache().get("rows"));
		int succesRows = succesId.size() + planOrderIds.size();
		int failRows = selectRows - succesRows;
		this.getView().showMessage(ResManager.loadKDString("\u5171\u6295\u653e{0}\u6761\u6570\u636e\uff0c\u6210\u529f{1}\u6761\uff0c\u5931\u8d25{2}\u6761\u3002",
				"ProPlanDropSetFormShowPlugin_22", "mmc-mps-formplugin", new Object[]{selectRows, succesRows, failRows}),
				errorMes, MessageTypes.Default);
	}

	private void refreshOrderData(Map<String, Long> planToMftOrderMap){
		List<Object> orgs = new ArrayList<>(planToMftOrderMap.size());
		List<Object> materiels = new ArrayList<>(planToMftOrderMap.size());

		// With no plan-to-order pairs from the task there is nothing to update.
		if (planToMftOrderMap.size() == 0) {
			return;
		}
		String entity = this.getPageCache().get("entity");

		// Plans are loaded by bill number and the created orders by id from the target entity, so
		// the mapping can join the two.
		Map<Object, DynamicObject> planDymMap = BusinessDataServiceHelper.loadFromCache("mps_schedulplan_s",
				new QFilter[]{new QFilter("billno", "in", planToMftOrderMap.keySet())});
		Map<Object, DynamicObject> mftDymMap = BusinessDataServiceHelper.loadFromCache(entity,
				new QFilter[]{new QFilter("id", "in", planToMftOrderMap.values())});
		List<Long> planDymWorkCenterIds = new ArrayList<>(planToMftOrderMap.size());
		// Organization, material and line ids are gathered only from plans sourced from plan
		// orders.
		for (Map.Entry<Object, DynamicObject> planDymEntry : planDymMap.entrySet()) {
			DynamicObject planObj = planDymEntry.getValue();
			String billTypeNum = planObj.getString("sourcebilltype.number");
			if (StringUtils.equals("mrp_planorder", billTypeNum)) {
				Long productorg = planObj.getLong("productorg_id");
				Long materiel = planObj.getLong("materiel_id");
				Long scheduleline = planObj.getLong("scheduleline_id");
				orgs.add(productorg);
				materiels.add(materiel);
				planDymWorkCenterIds.add(scheduleline);
			}
		}

		// Work centres are loaded so they can be set on the order rows by schedule line id.
		Map<Object, DynamicObject> workCenterMap = BusinessDataServiceHelper.loadFromCache("mpdm_workcentre_f7_list",
				new QFilter[]{new QFilter("id", "in", planDymWorkCenterIds)});

		// Two material plan lookups: one passing the creating-organization field and one passing
		// none. getMatDym uses the second when the first has no match for the organization and
		// material.
		Map<Object, DynamicObject> materialPlan = queryHelper("material.createorg", "masterid", "mpdm_materialplan", orgs, materiels);
		Map<Object, DynamicObject> materialPlanAnyOrg = queryHelper("", "masterid", "mpdm_materialplan", orgs, materiels);
		for (Map.Entry<Object, DynamicObject> planDymEntry : planDymMap.entrySet()) {
			DynamicObject planDym = planDymEntry.getValue();
			String planBillNo = planDym.getString("billno");
			Long mftId = planToMftOrderMap.get(planBillNo);
			DynamicObject mftDym = mftDymMap.get(mftId);
			if (mftDym != null) {
				DynamicObjectCollection treeentryentity = mftDym.getDynamicObjectCollection("treeentryentity");
				Long productorg = planDym.getLong("productorg_id");
				Long materiel = planDym.getLong("materiel_id");
				Long scheduleline = planDym.getLong("scheduleline_id");
				Date starttime = planDym.getDate("starttime");
				Date endtime = planDym.getDate("endtime");
				// The production calendar comes from the plan's schedule line.
				Long calendarId = CalendarHelper.getProductCalendarIdByWorkCenterId(scheduleline);
				Date recentlyWorkDate = starttime;
				DynamicObject matPlanDym = getMatDym(materialPlan, materialPlanAnyOrg, materiel, productorg, "material.createorg_id", "masterid.id", "createtime");
				// The preparation date defaults to the start time. With a material plan and a
				// calendar, it moves preDays working days back from the start through the calendar
				// helper.
				if (matPlanDym != null && calendarId != null && calendarId > 0) {
					Object preprocessingtime = matPlanDym.get("preprocessingtime");
					// The preprocessing time is cast to Integer, so the material plan must hold it
					// as an integer.
					int preDays = (Integer) preprocessingtime;
					recentlyWorkDate = CalendarHelper.getRecentlyWorkDate(scheduleline,
							"C", "A",
							calendarId, starttime, -preDays);
				}
				// Every tree entry row gets the line field for prop_mftorder or the work centre
				// field for pom_mftorder, plus begin, end and preparation times.
				for(DynamicObject dynamicObject : treeentryentity){
					if(StringUtils.equals("prop_mftorder", entity)){
						dynamicObject.set("productline", workCenterMap.get(scheduleline));
					}else if(StringUtils.equals("pom_mftorder", entity)){
						dynamicObject.set("workcenter", workCenterMap.get(scheduleline));
					}
					dynamicObject.set("planbegintime", starttime);
					dynamicObject.set("planendtime", endtime);
					dynamicObject.set("planpreparetime", recentlyWorkDate);
				}
			}
		}

		// All loaded orders are saved, including any that no plan matched.
		SaveServiceHelper.save(mftDymMap.values().toArray(new DynamicObject[0]));

		reWriteDataToProPlan(planDymMap, mftDymMap, entity, planToMftOrderMap);
	}

	private void reWriteDataToProPlan(Map<Object, DynamicObject> planDymMap, Map<Object, DynamicObject> mftDymMap, String entity, Map<String, Long> planToMftOrderMap) {
		// Each plan gets the created order's bill number, a pushed quantity equal to its schedule
		// base quantity, and business type 'C'.
		for (Map.Entry<Object, DynamicObject> prodSchPlanDef : planDymMap.entrySet()) {
			DynamicObject prodSchPlanDym = prodSchPlanDef.getValue();

			String billNo = prodSchPlanDym.getString("billno");
			Long targetId = planToMftOrderMap.get(billNo);
			DynamicObject mftDym = mftDymMap.get(targetId);

			prodSchPlanDym.set("targetbillno", mftDym.get("billno"));
			prodSchPlanDym.set("pushqty", prodSchPlanDym.get("schedulebaseqty"));
			prodSchPlanDym.set("biztype", 'C');
		}
		DynamicObject[] schPlanArrays = planDymMap.values().toArray(new DynamicObject[0]);
		SaveServiceHelper.save(schPlanArrays);

		// The context id comes from the parent view's cache. Blank becomes "0" because
		// upDateDropOrder parses it with Long.parseLong.
		IPageCache pageCache = this.getView().getParentView().getPageCache();
		String ctxid = pageCache.get("ctxid");
		if (StringUtils.isBlank(ctxid)) {
			ctxid = "0";
		}
		long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
		this.upDateDropOrder(schPlanArrays, String.valueOf(paramId), ctxid);
	}

	/**
	 * @description: 通过物料id和生产组织id获取物料生产信息
	 * @param : materialMftInfos 物料生产信息,materiel , productorg: 物料id 生产组织id,org：生产组织字段名称 ，masterid:物料字段名称, createtime:创建时间字段名称
	 * @return kd.bos.dataentity.entity.DynamicObject
	 */
	private DynamicObject getMatDym(Map<Object, DynamicObject> materialMftInfos, Map<Object, DynamicObject> materialMftInfosAnyOrg, Long materiel, Long productorg, String org, String masterid, String createtime) {
		// 获取物料的生产参数信息
		Collection<DynamicObject> values = materialMftInfos.values();
		// Material plans matching both organization and material are sorted by ascending creation
		// time, so the earliest wins.
		List<DynamicObject> collect = values.stream().filter(obj -> obj.getLong(org) == productorg && obj.getLong(masterid) == materiel).sorted(Comparator.comparing(d -> d.getDate(createtime))).collect(Collectors.toList());
		DynamicObject matMftInfosDym = null;
		//如果没有的话只按物料取出生产参数
		if (collect.size() > 0) {
			matMftInfosDym = collect.get(0);
		} else {
			Collection<DynamicObject> anyOrgValues = materialMftInfosAnyOrg.values();
			// The fallback matches on material alone, again taking the earliest. The method
			// returns null when neither lookup matches.
			collect = anyOrgValues.stream().filter(obj -> obj.getLong(masterid) == materiel).sorted(Comparator.comparing(d -> d.getDate(createtime))).collect(Collectors.toList());
			if (collect.size() > 0) {
				return collect.get(0);
			}
		}
		return matMftInfosDym;
	}

	private Map<Object, DynamicObject> queryHelper(String org, String materiel, String formId, List<Object> orgs, List<Object> materiels) {
		// An always-true base filter, so the optional conditions can be chained onto it.
		QFilter qFilter = new QFilter("1", "=", 1);
		if (kd.bos.util.StringUtils.isNotEmpty(org)) {
			// The organization condition is added only when a field name is given; the second call
			// in refreshOrderData passes "" to skip it.
			qFilter.and(org, "in", orgs);
		}
		if (kd.bos.util.StringUtils.isNotEmpty(materiel)) {
			qFilter.and(materiel, "in", materiels);
		}
		// Only material plans with status "C" and enable "1" are loaded.
		qFilter.and("status", "=", "C");
		qFilter.and("enable", "=", "1");
		return BusinessDataServiceHelper.loadFromCache(formId, new QFilter[]{qFilter});
	}

	/**
	 * 根据排产计划投放成功的目标单据，
	 * 回写排产计划并更新相应的挤兑单
	 *
	 * @param succesId
	 * @param entity
	 */
	@SuppressWarnings("unchecked")
	private void afterDrop(Set<Object> succesId, String entity) {

		// Runs when the cached entity exists. An empty id set yields an empty query result and
		// nothing is changed.
		if (succesId != null && this.getPageCache().get("entity") != null) {

			// 查询单据数据
			DynamicObjectCollection targetOrders = QueryServiceHelper.query(
					entity,
					"id,billno,treeentryentity.sourcebillnumber,treeentryentity.qty",
					new QFilter[]{new QFilter("id", "in", succesId)});
			if (targetOrders.size() > 0) {
				// 源单编号与目标单编号的对应关系
				Map<String, String> result = targetOrders.stream().
						collect(Collectors.toMap(o -> (String) o.get("treeentryentity.sourcebillnumber"), o -> (String) o.get("billno"), (existingValue, newValue) -> existingValue));

				Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("mps_schedulplan_s",
						new QFilter[]{new QFilter("billno", "in", result.keySet())});
				// Same marking as reWriteDataToProPlan: target bill number, pushed quantity equal
				// to the schedule base quantity, and business type 'C'.
				for (DynamicObject value : objectDynamicObjectMap.values()) {
					String billno = value.getString("billno");
					String targetNum = result.get(billno);
					value.set("targetbillno", targetNum);
					value.set("pushqty",value.get("schedulebaseqty"));
					value.set("biztype", 'C');
				}

				DynamicObject[] dysarr = objectDynamicObjectMap.values().toArray(new DynamicObject[0]);
				// 保存排产计划
				SaveServiceHelper.save(dysarr);

				// 找到父页面中相应的参数
				IPageCache pageCache = this.getView().getParentView().getPageCache();
				String ctxid = pageCache.get("ctxid");
				if (StringUtils.isBlank(ctxid)) {
					ctxid = "0";
				}
				long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
				this.upDateDropOrder(dysarr, String.valueOf(paramId), ctxid);
			}
		}
	}

	/**
	 * 按照投放数量回写挤兑单排产数量
	 *
	 * @param schedulePlanDy 排产计划数据
	 * @param paramIdStr     排产参数ID
	 * @param ctxIdStr       ctxid
	 */
	private void upDateDropOrder(DynamicObject[] schedulePlanDy, String paramIdStr, String ctxIdStr) {
		// Both ids arrive as strings and are parsed here, so they must be numeric.
		PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(Long.parseLong(paramIdStr), Long.parseLong(ctxIdStr));
		DynamicObject[] filteredPlans = ManualScheduleHelper.filterSchedulePlanByDataSource(schedulePlanDy);
		context.setPlanInfo(filteredPlans);
		// The order info is loaded after the plan info is set, so the plan info must come first.
		context.setOrderInfo();
		//自动挤兑回写模型
		PlanWriteBackOrderHelper.addAutoPlanWriteBackModel(context);
		//手动挤兑回写模型
		PlanWriteBackOrderHelper.addManualPlanWriteBackModel(context);
		//转换为plan的Map
		HashMap<String, DynamicObject> planMap = Arrays.stream(schedulePlanDy)
				.collect(Collectors.toMap(
						planDyn -> planDyn.getString("billno"),
						planDyn -> planDyn,
						(existing, replacement) -> existing,
						() -> new HashMap<>(16)));

		// Each write-back model spends its own quantity across its orders.
		for (PlanWriteBackOrderModel writeBackModel : context.getWriteBackModelList()) {
			dropDataWriteBack(context, writeBackModel, planMap);
		}
		// Every changed order is saved once, after all models are processed.
		context.saveChangeOrder();
	}


	private static void dropDataWriteBack(PlanWriteBackOrderContext context, PlanWriteBackOrderModel writeBackModel, Map<String, DynamicObject> planDyMap) {
		// Orders are processed in the order the helper returns, and needWriteQty is used up along
		// that order.
		List<Long> orderIds = PlanWriteBackOrderHelper.getSortOrderIdByModel(context, writeBackModel);
		BigDecimal needWriteQty = writeBackModel.getScheduleQty();
		List<String> planNoList = writeBackModel.getPlanNoList();
		for (Long orderId : orderIds) {
			DynamicObject orderDyn = context.getOrderMap().get(orderId);
			if (orderDyn == null) {
				continue;
			}
			// Once the model's quantity is used up, the remaining orders are left untouched and
			// not recorded.
			if (needWriteQty.compareTo(BigDecimal.ZERO) <= 0) {
				break;
			}
			DynamicObjectCollection entryColl = orderDyn.getDynamicObjectCollection("entryentity");
			// The sum of the order's pushed numbers before any change, kept for the detail record.
			BigDecimal beforePushNum = BigDecimal.ZERO;
			for (DynamicObject entryDyn : entryColl) {
				beforePushNum = beforePushNum.add(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entryDyn, "pushnum"));
			}

			BigDecimal afterPushedNum = BigDecimal.ZERO;
			for (DynamicObject entryDyn : entryColl) {
				long appointLineId = entryDyn.getLong("appointline.id");
				long calcLineId = entryDyn.getLong("calcline.id");
				// Only entry rows whose appointed line or calculated line equals the model's
				// schedule line receive quantity.
				if (appointLineId != writeBackModel.getScheduleLineId() && calcLineId != writeBackModel.getScheduleLineId()) {
					continue;
				}
				// Each plan number in the model that was dropped takes up to the row's locked
				// number. Example: need 50, lock 30 writes 30 and leaves 20; on the next pass,
				// need 20, lock 30 writes 20 and leaves 0.
				for (String planNo : planNoList) {
					if (!planDyMap.containsKey(planNo)) {
						continue;
					}
					BigDecimal lockNum = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entryDyn, "locknum");
					BigDecimal writeBackQty = needWriteQty;
					if (writeBackQty.compareTo(lockNum) > 0) {
						needWriteQty = needWriteQty.subtract(lockNum);
						writeBackQty = lockNum;
					} else {
						needWriteQty = BigDecimal.ZERO;
					}
					afterPushedNum = afterPushedNum.add(handlerOrderData(entryDyn, writeBackQty, orderDyn));
				}
			}
			// A detail record is added and the order queued for saving even when no row matched.
			writeBackModel.getOrderDetailList().add(new PlanWriteBackOrderDetailModel(orderDyn.getString("billno"), beforePushNum, afterPushedNum));
			context.getSaveOrderList().add(orderDyn);
		}
	}

	private static BigDecimal handlerOrderData(DynamicObject entryDyn, BigDecimal writeBackQty, DynamicObject orderDy) {
		BigDecimal pushedNum = BigDecimal.ZERO;
		if (entryDyn != null) {
			// The written quantity moves from the row's locked number to its pushed number.
			BigDecimal pushnum = entryDyn.getBigDecimal("pushnum");
			BigDecimal newPushnum = pushnum.add(writeBackQty);
			entryDyn.set("pushnum", newPushnum);
			BigDecimal lockNum = entryDyn.getBigDecimal("locknum");
			entryDyn.set("locknum", lockNum.subtract(writeBackQty));
			DynamicObjectCollection entryentity = orderDy.getDynamicObjectCollection("entryentity");
			// The pushed numbers are totalled over every entry row of the order, not just this
			// one.
			for (DynamicObject object : entryentity) {
				pushedNum = pushedNum.add(object.getBigDecimal("pushnum"));
			}
			BigDecimal orderqty = orderDy.getBigDecimal("orderqty");
			// Once the total reaches the order quantity, the order's schedule status becomes "D".
			// Example: order 100, rows pushed 60 and 30, writing 10 to the first gives 100, so the
			// status changes.
			if (pushedNum.compareTo(orderqty) >= 0) {
				orderDy.set("schedustatus", "D");
			}
		}
		return pushedNum;
	}


}
