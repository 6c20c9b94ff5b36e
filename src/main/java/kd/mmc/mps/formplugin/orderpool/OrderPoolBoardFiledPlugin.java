/*
 * Customizes a bill form for order pool entries. It narrows F7 base-data pickers using other
 * fields on the form, keeps the lot value unique per order number and order sequence, toggles the
 * confirm and unconfirm toolbar buttons by bill status, and opens detail views from hyperlink
 * fields. Listeners are registered once in registerListener; beforeF7Select then routes each
 * picker to a handler that builds QFilters and passes them to setListFilter. Lot uniqueness runs
 * through handleLotCheck on copy, on lot edits and before save or submit, and calls
 * getNextLotSequence to build a replacement lot. Button state is recomputed after data binding and
 * after successful status-changing operations.
 */
package kd.mmc.mps.formplugin.orderpool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrderPoolBoardFiledPlugin extends AbstractBillPlugIn implements
    BeforeF7SelectListener, HyperLinkClickListener {

  /**
   * Shared logger that records picker filter errors, query errors and reserve-tag parse problems
   * instead of showing them to the user.
   */
  private static final Log logger = LogFactory.getLog(OrderPoolBoardFiledPlugin.class);

  /**
   * Bill form id of the reserve record list that handleReserveDetailClick opens through the
   * generic list form.
   */
  private static final String MSMOD_RESERVE_RECORD = "msmod_reserve_record";

  /**
   * 监听事件注册
   *
   * @param e the event object
   */
  @Override
  public void registerListener(EventObject e) {
    // Only the F7 listeners go through the BasedataEdit check. The three hyperlink controls are
    // cast to TextEdit directly and are assumed to be present on the form.
    super.registerListener(e);
    //注册F7事件
    addBeforeF7SelectListener("ordertype", "customer", "rcvaddr", "salesman", "material", "materialversion",
        "bomcode", "tracknumber", "unit", "projectcode", "wbscode", "configuredcode", "orderstatus");

    // 添加超链接点击监听器（在视图初始化阶段注册）
    TextEdit orderCheckDetailEdit = this.getView().getControl("ordercheckdetail");
    TextEdit productCheckDetailEdit = this.getView().getControl("productcheckdetail");
    TextEdit reserveDetailEdit = this.getView().getControl("reservedetail");
    orderCheckDetailEdit.addHyperClickListener(this);
    productCheckDetailEdit.addHyperClickListener(this);
    reserveDetailEdit.addHyperClickListener(this);
  }

  /**
   * 注册F7监听器
   */
  private void addBeforeF7SelectListener(String... ctrls) {
    // A key whose control is absent or is not a BasedataEdit is skipped without notice, so a key
    // takes effect only when the form really shows it as a base-data field.
    for (String ctrlkey : ctrls) {
      final Control control = getView().getControl(ctrlkey);
      if (control instanceof BasedataEdit) {
        final BasedataEdit bcCtrl = (BasedataEdit) control;
        bcCtrl.addBeforeF7SelectListener(this);
      }
    }
  }

  /**
   * 数据绑定后更新按钮状态
   *
   * @param e the event object
   */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    updateConfirmButtonState();
  }

  /**
   * 根据单据状态更新确认/反确认按钮的可见性和可用性
   */
  private void updateConfirmButtonState() {
    // A null status becomes an empty string, which falls into the last branch and hides both
    // buttons. Status C enables only confirm and D enables only unconfirm. Every branch sets both
    // visibility and enablement, so no state from an earlier status survives.
    Object billStatusObj = this.getModel().getValue("billstatus");
    String billStatus = billStatusObj != null ? billStatusObj.toString() : "";
    // 状态C：确认按钮可用，反确认按钮不可用
    if ("C".equals(billStatus)) {
      this.getView().setVisible(true, "bar_confirm");
      this.getView().setEnable(true, "bar_confirm");
      this.getView().setVisible(true, "bar_unconfirm");
      this.getView().setEnable(false, "bar_unconfirm");
    }
    // 状态D：确认按钮不可用，反确认按钮可用
    else if ("D".equals(billStatus)) {
      this.getView().setVisible(true, "bar_confirm");
      this.getView().setEnable(false, "bar_confirm");
      this.getView().setVisible(true, "bar_unconfirm");
      this.getView().setEnable(true, "bar_unconfirm");
    }
    // 其他状态：都隐藏
    else {
      this.getView().setVisible(false, "bar_confirm");
      this.getView().setEnable(false, "bar_confirm");
      this.getView().setVisible(false, "bar_unconfirm");
      this.getView().setEnable(false, "bar_unconfirm");
    }
    // 刷新按钮状态
    this.getView().updateView("bar_confirm");
    this.getView().updateView("bar_unconfirm");
  }

  /**
   * 新增数据后禁用相关字段
   *
   * @param e the event object
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    // New entries start with the auxiliary attribute and material version locked; nothing in this
    // class unlocks them again.
    super.afterCreateNewData(e);
    // 禁用辅助属性
    this.getView().setEnable(false, "auxiliaryattribute");
    // 禁用物料版本
    this.getView().setEnable(false, "materialversion");
  }

  /**
   * 复制数据后重新校验履约批次
   *
   * @param e the event object
   */
  @Override
  public void afterCopyData(EventObject e) {
    // A copy keeps the source's order number, sequence and lot, so this check usually finds the
    // source record and replaces the lot with the next free sequence. A source without a lot gives
    // no check, as a cleared lot does.
    super.afterCopyData(e);
    Optional.ofNullable(this.getModel().getValue("lot"))
        .ifPresent(o -> handleLotCheck(o.toString()));
  }

  /**
   * 属性变更事件处理
   *
   * @param e the event object
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    // Only the lot field is handled here; changes to other properties reach only the base class.
    String propertyName = e.getProperty().getName();
    switch (propertyName) {
      // 履约批次变更时校验是否重复
      case "lot":
        // Asking for Object accepts any non-null new value. If the lot is cleared, the new value
        // is null, isInstance returns false, the Optional is empty and no check runs.
        Optional<Object> lotObj = getNewValueAs(e, Object.class);
        lotObj.ifPresent(o -> handleLotCheck(o.toString()));
        break;
      default:
        break;
    }
  }

  /**
   * 获取变更后的新值并转换为指定类型
   *
   * @param e    property changed 事件参数
   * @param type 目标类型
   * @param <T>  目标类型泛型
   * @return 包含转换后值的 Optional，如果转换失败则为空
   */
  private <T> Optional<T> getNewValueAs(PropertyChangedArgs e, Class<T> type) {
    // Only the first change-set entry is read, so in a batch change the values of other rows are
    // ignored. A missing or empty change set, or a value of another type, gives an empty Optional
    // rather than an exception.
    if ((e.getChangeSet() == null) || (e.getChangeSet().length == 0)) {
      return Optional.empty();
    }

    Object newValue = e.getChangeSet()[0].getNewValue();

    if (type.isInstance(newValue)) {
      return Optional.of(type.cast(newValue));
    }
    return Optional.empty();
  }

  /**
   * 处理履约批次校验，检查是否存在重复的履约批次
   *
   * @param lot 履约批次值
   * @return true: 校验通过，无重复; false: 存在重复，已重新生成
   */
  private boolean handleLotCheck(String lot) {
    // The current record's id is excluded so a record never counts as a duplicate of itself. A
    // duplicate is therefore another record with the same order number, order sequence and lot.
    // An order number or sequence not yet filled counts as empty text.
    String orderNo = Objects.toString(this.getModel().getValue("orderno"), "");
    String orderSeq = Objects.toString(this.getModel().getValue("orderseq"), "");
    String queryId = this.getModel().getValue("id").toString();

    // 设置过滤条件
    QFilter ordernoFilter = new QFilter("orderno", "=", orderNo);
    QFilter orderseqFilter = new QFilter("orderseq", "=", orderSeq);
    QFilter lotFilter = new QFilter("lot", "=", lot);
    QFilter idFilter = new QFilter("id", "!=", queryId);

    // queryIds returns an empty set when its query throws, so a failed lookup is treated like "no
    // duplicate" and the check passes.
    Set<Long> duplicateIds = queryIds("QueryServiceHelper.mps_orderpoolmodel",
        "mps_orderpoolmodel", "id",
        new QFilter[]{ordernoFilter, orderseqFilter, lotFilter, idFilter});

    if (!duplicateIds.isEmpty()) {
      // 存在重复，重新生成
      int nextLotSequence = getNextLotSequence(orderNo, orderSeq);
      lot = String.format("FB-%s-%02d", orderSeq, nextLotSequence);
      // Writing the new lot back to the model updates the form before save or submit continues.
      this.getModel().setValue("lot", lot);
      return false;
    }

    return true;
  }

  /**
   * 操作执行前事件处理
   *
   * @param args the event arguments
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    // The operation key selects the branch; only save and submit run the lot check.
    FormOperate operate = (FormOperate) args.getSource();
    String opKey = operate.getOperateKey();

    // 保存/提交时校验履约批次
    switch (opKey) {
      case "save":
      case "submit":
        // A true result means no duplicate was found. On false the lot has already been replaced
        // and the user is only told so. The operation is not cancelled, so save or submit goes
        // ahead with the new lot. A cleared lot is not checked, as in propertyChanged.
        Object lot = this.getModel().getValue("lot");
        boolean isLotUnique = lot == null || handleLotCheck(lot.toString());
        if (!isLotUnique) {
          this.getView().showTipNotification(
              ResManager.loadKDString("履约批次重复，已更新。", "OrderPoolBoardFiledPlugin_4",
                  "mmc-mps-formplugin"));
        }
        break;
      default:
        break;
    }
  }

  /**
   * 操作执行后事件处理
   *
   * @param args the event arguments
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    String operateKey = args.getOperateKey();

    // 确认/反确认/提交/反提交操作成功后的处理
    switch (operateKey) {
      case "confirm":
      case "unconfirm":
      case "submit":
      case "unsubmit":
        // The refresh and the button recomputation run only for a successful operation. The button
        // state is recomputed right after the refresh so it follows the new bill status.
        if (args.getOperationResult().isSuccess()) {
          this.getView().invokeOperation("refresh");
          updateConfirmButtonState();
        }
        break;
      default:
        break;
    }
  }

  /**
   * 获取同一订单同一履约号的下一个批次序号
   *
   * @param orderNo  订单号
   * @param orderSeq 履约号
   * @return 下一个可用的批次序号
   */
  private int getNextLotSequence(String orderNo, String orderSeq) {
    // Candidates share the order number and order sequence and start with FB-, the sequence and a
    // hyphen. In the format string, %% produces the literal % wildcard used by like.
    QFilter[] filters = new QFilter[]{new QFilter("orderno", "=", orderNo),
        new QFilter("orderseq", "=", orderSeq),
        new QFilter("lot", "like", String.format("FB-%s-%%", orderSeq))};
    // The text sort puts FB-6-9 before FB-6-10, so every row is read and the largest number after
    // the last hyphen is taken; a lot that does not end in a number is passed over.
    DynamicObjectCollection existingLots = QueryServiceHelper.query("mps_orderpoolmodel", "lot",
        filters, "lot DESC");

    // When no lot matches, the first generated sequence is 1, giving FB-<seq>-01.
    if (existingLots.isEmpty()) {
      return 1;
    }

    // 获取最大的序号
    int maxSequence = 0;
    try {
      for (DynamicObject existingLot : existingLots) {
        //获取-组后的批次号
        String lot = existingLot.getString("lot");
        String sequenceStr = lot.substring(lot.lastIndexOf("-") + 1);
        if (sequenceStr.matches("\\d{1,9}")) {
          maxSequence = Math.max(maxSequence, Integer.parseInt(sequenceStr));
        }
      }
      return maxSequence + 1;
    } catch (NumberFormatException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * F7字段添加条件
   */
  @Override
  public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
    // Any exception from a handler, including one caused by an unset field, is logged and
    // swallowed. The picker then opens without that handler's filters.
    String propertyName = beforeF7SelectEvent.getProperty().getName();
    try {
      // 根据字段名称分发处理
      switch (propertyName) {
        case "ordertype":
          handleOrderTypeFilter(beforeF7SelectEvent);
          break;
        case "rcvaddr":
          handleRcvAddrFilter(beforeF7SelectEvent);
          break;
        case "salesman":
          handleSalesmanFilter(beforeF7SelectEvent);
          break;
        case "material":
          handleMaterialFilter(beforeF7SelectEvent);
          break;
        case "materialversion":
          handleMaterialVersionFilter(beforeF7SelectEvent);
          break;
        case "bomcode":
          handleBomCodeFilter(beforeF7SelectEvent);
          break;
        case "wbscode":
          handleWBSCodeFilter(beforeF7SelectEvent);
          break;
        case "configuredcode":
          handleConfiguredCodeFilter(beforeF7SelectEvent);
          break;
        case "orderstatus":
          handleOrderStatusFilter(beforeF7SelectEvent);
          break;
        default:
          break;
      }
    } catch (Exception e) {
      logger.error("F7选择过滤异常", e);
    }
  }

  /**
   * 处理订单类型字段的过滤条件
   *
   * @param event F7选择事件
   */
  private void handleOrderTypeFilter(final BeforeF7SelectEvent event) {
    //订单类型过滤审核状态=已审核的
    Set<Long> orderTypeIds = queryIds("QueryServiceHelper.sm_salorder", "sm_salorder",
        "billtype.id",
        new QFilter[]{new QFilter("billstatus", "=", "C")});
    // The ids are bill type ids taken from approved sales orders (status C), so only order types
    // already used on an approved sales order are offered. An empty set from queryIds gives an
    // in-filter over no ids.
    QFilter idFilter = new QFilter("id", "in", orderTypeIds);
    setListFilter(event, idFilter);
  }

  /**
   * 处理收货地址字段的过滤条件
   *
   * @param event F7选择事件
   */
  private void handleRcvAddrFilter(final BeforeF7SelectEvent event) {
    // 按客户过滤收货地址
    DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
    // Without a customer, only addresses not marked invalid are listed; with a customer, the list
    // is also limited to that customer's addresses.
    if (customer == null) {
      QFilter invalidFilter = new QFilter("invalid", "=", false);
      setListFilter(event, invalidFilter);
    } else {
      QFilter idFilter = new QFilter("customer.id", "in", customer.getLong("id"));
      QFilter invalidFilter = new QFilter("invalid", "=", false);
      setListFilter(event, idFilter, invalidFilter);
    }
  }

  /**
   * 处理业务员字段的过滤条件
   *
   * @param event F7选择事件
   */
  private void handleSalesmanFilter(final BeforeF7SelectEvent event) {
    // 获取需求组织
    DynamicObject org = (DynamicObject) this.getModel().getValue("reqorg");
    String msg = ResManager.loadKDString("请选择需求组织。", "OrderPoolBoardFiledPlugin_0", "mmc-mps-formplugin");
    //提示信息并中断返回
    if (this.validateRequiredField(org, msg, event)) {
      return;
    }
    // The department ids come from the admin-org relation of the demand org and restrict the list
    // through entryentity.dpt below.
    List<Long> deptIds =
        OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList((Long) org.getPkValue()),
            true);
    ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
    parameter.setCustomParam("isIncludeAllSub", true);
    QFilter deptFilter = new QFilter("entryentity.dpt", "in", deptIds);
    // Loads every operator group of the given type and collects operator ids from entries not
    // marked invalid. Operators that appear in several groups merge into one entry in the set.
    DynamicObject[] objects = BusinessDataServiceHelper.load("bd_operatorgroup",
        "entryentity,entryentity.invalid,entryentity.operator",
        new QFilter[]{new QFilter("operatorgrouptype", "=", "XSZ")});// 销售团队
    Set<Long> operatorIds = new HashSet<>();
    for (DynamicObject object : objects) {
      //操作员分栏实体
      DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
      // 过滤失效，同时操作员必录
      operatorIds.addAll(entryentity.stream().filter(e -> !e.getBoolean("invalid"))
          .map(e -> e.getLong("operator.id")).collect(Collectors.toSet()));
    }
    QFilter idFilter = new QFilter("id", "in", operatorIds);
    // The list is limited to the collected operator ids and, together with that, to
    // entryentity.dpt values among the related departments.
    this.setListFilter(event, idFilter, deptFilter);
  }

  /**
   * 处理物料字段的过滤条件
   *
   * @param event F7选择事件
   */
  private void handleMaterialFilter(final BeforeF7SelectEvent event) {
    String producttype =
        getModel().getValue("producttype") == null ? "" : getModel().getValue("producttype")
            .toString();
    // The default filter always holds (1 = 1), so the suite flag is unrestricted for product types
    // other than A, B and C. Type A offers non-suite materials for the org field; B and C offer
    // suite materials for the demand org.
    QFilter suiteFilter = new QFilter("1", "=", 1);
    DynamicObject org = new DynamicObject();
    if ("A".equals(producttype)) {
      // 过滤套件=否
      suiteFilter = new QFilter("suite", "=", false);
      org = (DynamicObject) this.getModel().getValue("org");
    } else if ("B".equals(producttype) || "C".equals(producttype)) {
      // 过滤套件=是
      suiteFilter = new QFilter("suite", "=", true);
      org = (DynamicObject) this.getModel().getValue("reqorg");
    }
    // org.getLong reads the id of whichever org field the product type selected, and the base-data
    // filter for bd_material is built for that org.
    QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material",
        Long.valueOf(org.getLong("id")));
    this.setListFilter(event, suiteFilter, orgFilter);
  }

  /**
   * 处理物料版本字段的过滤条件
   *
   * @param event F7选择事件
   */
  private void handleMaterialVersionFilter(final BeforeF7SelectEvent event) {
    // 通过物料获取物料版本
    DynamicObject material = (DynamicObject) this.getModel().getValue("material");
    if (this.validateRequiredField(material,
        ResManager.loadKDString("请选物料。", "OrderPoolBoardFiledPlugin_2", "mmc-mps-formplugin"), event)) {
      return;
    }
    //物料版本里与选中的物料一致的
    QFilter idFilter = new QFilter("material.id", "=", material.get("id"));
    // Only versions that belong to the current material are offered; without a material the tip
    // is shown and the picker is cancelled.
    this.setListFilter(event, idFilter);
  }

  /**
   * 处理BOM字段的过滤条件
   *
   * @param event F7选择事件
   */
  private void handleBomCodeFilter(final BeforeF7SelectEvent event) {
    // 获取供应组织
    DynamicObject org = (DynamicObject) this.getModel().getValue("supplyorg");
    String msg = ResManager.loadKDString("请选择供应组织。", "OrderPoolBoardFiledPlugin_1", "mmc-mps-formplugin");
    //提示信息并中断返回
    if (this.validateRequiredField(org, msg, event)) {
      return;
    }
    // 查询物料版本
    DynamicObject materialVersion = (DynamicObject) this.getModel().getValue("materialversion");
    if (materialVersion != null) {
      //过滤物料的bom,物料版本可能为空，不为空时进行筛选
      DynamicObject material = (DynamicObject) this.getModel().getValue("material");
      // The material filter applies in both branches. A chosen material version further restricts
      // the BOMs to those listed in its entry rows.
      QFilter materialFilter = new QFilter("materialid.id", "=", material.getLong("id"));
      //根据物料版本的bomcode里的bom过滤
      DynamicObject materialversion = (DynamicObject) this.getModel().getValue("materialversion");
      DynamicObjectCollection objectCollection =
          materialversion.getDynamicObjectCollection("entryentity");
      // Example: a version whose entry rows point at BOM ids 11 and 12 yields id in {11, 12},
      // which is combined with the material filter.
      Set<Long> bomCodeIds = objectCollection.stream().map(e -> e.getLong("bom.id"))
          .collect(Collectors.toSet());
      QFilter matVersionFilter = new QFilter("id", "in", bomCodeIds);
      this.setListFilter(event, materialFilter, matVersionFilter);
    } else {
      // 过滤物料
      DynamicObject material = (DynamicObject) this.getModel().getValue("material");
      if (this.validateRequiredField(material,
          ResManager.loadKDString("请选物料。", "OrderPoolBoardFiledPlugin_2", "mmc-mps-formplugin"), event)) {
        return;
      }
      QFilter materialFilter = new QFilter("materialid.id", "=", material.getLong("id"));
      this.setListFilter(event, materialFilter);
    }
  }

  /**
   * 处理WBS编码字段的过滤条件
   *
   * @param event F7选择事件
   */
  private void handleWBSCodeFilter(final BeforeF7SelectEvent event) {
    // 按项目号过滤WBS
    DynamicObject projectCode = (DynamicObject) this.getModel().getValue("projectcode");
    // With no project, no filter is set and the WBS list opens unrestricted.
    if (projectCode == null) {
      return;
    }
    QFilter projectCodeFilter = new QFilter("project.id", "=", projectCode.getLong("id"));
    this.setListFilter(event, projectCodeFilter);
  }

  /**
   * 处理配置码字段的过滤条件
   *
   * @param event F7选择事件
   */
  private void handleConfiguredCodeFilter(final BeforeF7SelectEvent event) {
    DynamicObject material = (DynamicObject) this.getModel().getValue("material");
    String msg = ResManager.loadKDString("请选物料。", "OrderPoolBoardFiledPlugin_2", "mmc-mps-formplugin");
    // Without a material the tip is shown and the picker is cancelled; otherwise only configured
    // codes of that material are offered.
    if (this.validateRequiredField(material, msg, event)) {
      return;
    }
    // 控制配置码的物料选择
    QFilter materialFilter = new QFilter("material.id", "=", material.getLong("id"));
    this.setListFilter(event, materialFilter);
  }

  /**
   * 处理订单状态字段的过滤条件
   *
   * @param event F7选择事件
   */
  private void handleOrderStatusFilter(final BeforeF7SelectEvent event) {
    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
    // Reads the status configuration for the current org. The statuses listed in its entry rows
    // become the only selectable values.
    DynamicObject statusCfg = BusinessDataServiceHelper.loadSingle("mps_orderstatuscfg",
        "entryentity,entryentity.orderstatus",
        new QFilter[]{new QFilter("org.id", "=", org.getLong("id"))});
    // 订单状态配置分开实体
    DynamicObjectCollection entryentity = statusCfg.getDynamicObjectCollection("entryentity");
    Set<Long> statusIds = entryentity.stream().map(e -> e.getLong("orderstatus.id"))
        .collect(Collectors.toSet());
    QFilter statusFilter = new QFilter("id", "in", statusIds);
    this.setListFilter(event, statusFilter);
  }

  /**
   * 通用F7过滤，通过ListFilter进行添加过滤条件.
   *
   * @param event    F7选择事件
   * @param qfilters 过滤条件
   */
  private void setListFilter(final BeforeF7SelectEvent event, final QFilter... qfilters) {
    // An empty argument list leaves the picker's list filters untouched.
    if (qfilters == null || qfilters.length == 0) {
      return;
    }
    ListShowParameter showParam = (ListShowParameter) event.getFormShowParameter();
    List<QFilter> filters;
    if (qfilters.length == 1) {
      filters = Collections.singletonList(qfilters[0]);
    } else {
      filters = Arrays.asList(qfilters);
    }
    // Each handler passes its complete filter set in a single call, so all of its conditions are
    // handed over as one list.
    showParam.getListFilterParameter().setQFilters(filters);
  }

  /**
   * 通用查询方法
   *
   * @param schemaName   数据集schema名
   * @param entity       数据集entity
   * @param selectFields 数据集查询字段
   * @param qFilters     查询条件
   * @return 查询结果
   */
  private Set<Long> queryIds(String schemaName, String entity, String selectFields,
      QFilter[] qFilters) {
    // The one selected field name is also the column key on each row, so selectFields must name
    // exactly one field. Duplicate ids collapse in the set, any query failure is logged and yields
    // an empty set, and try-with-resources closes the DataSet.
    try (DataSet dataSet = QueryServiceHelper.queryDataSet(schemaName, entity, selectFields,
        qFilters, null)) {
      Set<Long> result = new HashSet<>();
      for (Row r : dataSet) {
        result.add(r.getLong(selectFields));
      }
      return result;
    } catch (Exception e) {
      logger.error("查询数据异常: ", e);
      return new HashSet<>();
    }
  }

  /**
   * 通用字段必填提示.
   */
  private boolean validateRequiredField(Object obj, Object checkValue, String message,
      BeforeF7SelectEvent event) {
    // Returns true when the value is null or equals checkValue, after showing the message and
    // cancelling the event if one was given. Callers return at once on true.
    if (Objects.equals(obj, checkValue) || Objects.equals(obj, null)) {
      this.getView().showTipNotification(message);
      if (event != null) {
        event.setCancel(true);
      }
      return true;
    }
    return false;
  }

  /**
   * 通用字段必填提示.
   */
  private boolean validateRequiredField(Object obj, String message, BeforeF7SelectEvent event) {
    // With a null check value, only a null field counts as missing.
    return this.validateRequiredField(obj, null, message, event);
  }

  /**
   * 超链接点击事件
   *
   * @param e the event object
   */
  @Override
  public void hyperLinkClick(HyperLinkClickEvent e) {
    String fieldName = e.getFieldName();
    // The reserve detail link has its own handler; the other two links map to reference fields
    // that hold a check detail record.
    if ("reservedetail".equals(fieldName)) {
      handleReserveDetailClick();
      return;
    }

    // 根据字段名确定对应的ID字段
    String detailIdField = null;
    if ("ordercheckdetail".equals(fieldName)) {
      detailIdField = "ordercheckdetailid";
    } else if ("productcheckdetail".equals(fieldName)) {
      detailIdField = "productcheckdetailid";
    }

    if (detailIdField == null) {
      return;
    }

    // 获取检查详情ID
    DynamicObject checkDetailRef = (DynamicObject) this.getModel().getValue(detailIdField);
    // A null reference gives 0, so it shares the not-found tip with a zero primary key.
    long checkDetailId = checkDetailRef != null ? (Long) checkDetailRef.getPkValue() : 0L;

    // 检查是否存在检查详情数据
    if (checkDetailId == 0L) {
      this.getView().showTipNotification(ResManager.loadKDString(
          "未找到检查详情数据，请重新检查后刷新处理。", "OrderPoolBoardFiledPlugin_5", "mmc-mps-formplugin"));
      return;
    }

    // 打开检查详情页面
    BillShowParameter showParameter = new BillShowParameter();
    showParameter.setFormId("mps_checkdetail");
    showParameter.setPkId(checkDetailId);
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    showParameter.setStatus(OperationStatus.VIEW);

    StyleCss style = new StyleCss();
    style.setWidth("1050");
    style.setHeight("300");
    showParameter.getOpenStyle().setInlineStyleCss(style);

    this.getView().showForm(showParameter);
  }

  /**
   * 处理预留明细超链接点击 从reserveinfo_tag获取多个预留记录ID，然后用in查询进行展示
   */
  private void handleReserveDetailClick() {
    // 获取reserveinfo_tag的值
    Object reserveInfoTagValue = this.getModel().getValue("reserveinfo_tag");
    // A null or blank tag stops early with the not-found tip.
    if (reserveInfoTagValue == null || reserveInfoTagValue.toString().trim().isEmpty()) {
      this.getView().showTipNotification(
          ResManager.loadKDString("未找到预留记录数据。", "OrderPoolBoardFiledPlugin_6",
              "mmc-mps-formplugin"));
      return;
    }

    // JSON字符串解析：{"1999307653682167808":null,"1999307653682167809":null}
    // 提取key作为预留记录ID列表
    List<Long> reserveRecordIds = new ArrayList<>(4);
    try {
      // Only the keys matter and the values are ignored. Non-numeric keys are logged and skipped,
      // and zero ids are dropped. A tag that is not valid JSON is logged and leaves the list
      // empty, so the tip below is shown.
      JSONObject reserveMap = JSON.parseObject(reserveInfoTagValue.toString().trim());
      for (String key : reserveMap.keySet()) {
        try {
          long id = Long.parseLong(key);
          if (id != 0L) {
            reserveRecordIds.add(id);
          }
        } catch (NumberFormatException ex) {
          // logger 记录解析失败的key，继续处理下一个
          logger.warn("预留记录ID解析失败，跳过key: " + key);
        }
      }
    } catch (Exception ex) {
      logger.error("reserveinfo_tag JSON解析失败: " + reserveInfoTagValue, ex);
    }

    if (reserveRecordIds.isEmpty()) {
      this.getView().showTipNotification(
          ResManager.loadKDString("未找到预留记录数据。", "OrderPoolBoardFiledPlugin_6",
              "mmc-mps-formplugin"));
      return;
    }

    // 打开列表界面
    ListShowParameter showParameter = new ListShowParameter();
    // The generic list form opens in a new main tab and shows reserve records limited to the
    // collected ids.
    showParameter.setFormId("bos_list");
    showParameter.setBillFormId(MSMOD_RESERVE_RECORD);
    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

    // 设置in过滤条件
    QFilter idFilter = new QFilter("id", "in", reserveRecordIds);
    showParameter.getListFilterParameter().setFilter(idFilter);

    this.getView().showForm(showParameter);
  }
}
