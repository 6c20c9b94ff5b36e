/*
 * Builds the order-fulfilment analysis bill: when a new bill is created from an order-pool record,
 * it copies the order's header fields, then fills three entries and renders statistic cards on a
 * custom control. afterCreateNewData copies the header and raises needLoadEntryData. afterBindData
 * then loads the entries, because the header values are ready by then. It fills materialspentry
 * with a supply-tracing tree built in memory, and fills samemaentry and othermaentry with
 * committed orders for the same or other products. The cards count purchased and collaborative
 * materials with a shortage in periods 1–52, using the materialspentry materials, so the entries
 * must be filled before the cards are sent. The material-supply report is embedded in a tab and
 * reopened by the day, week and month buttons with the user's period columns.
 */
package kd.mmc.mps.formplugin.orderpool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 订单履约业务场景分析单据表单插件
 * <p>
 * 功能：实现分录数据加载、统计卡片渲染、物料供需分析报表切换、周期设置弹窗等功能。
 * </p>
 */
public class PromiseAnalysisBillPlugin extends AbstractBillPlugIn implements TabSelectListener {

    /** 日志 */
    private static final Log logger = LogFactory.getLog(PromiseAnalysisBillPlugin.class);

    /** 当前项目标识，用于ResManager国际化加载 */
    private static final String CUR_PROJECT = "mmc-mps-formplugin";

    /** 标志位：新建场景下是否需要加载分录数据，在afterCreateNewData中设置，在afterBindData中消费 */
    private boolean needLoadEntryData = false;

    /** 统计卡片：外购件总数 */
    private int purTotal = 0;

    /** 统计卡片：外购件短缺数 */
    private int purShortage = 0;

    /** 统计卡片：内协件总数 */
    private int collTotal = 0;

    /** 统计卡片：内协件短缺数 */
    private int collShortage = 0;

    /** 产能瓶颈卡片：是否有数据 */
    private boolean capacityHasData = false;

    /** 产能瓶颈卡片：是否有预警 */
    private boolean capacityHasWarning = false;

    /**
     * Report form opened inside the material-supply tab page; its filter keys (f_runlog,
     * f_material, f_periodtype and others) are filled in showMaterialSupplyAnalysisReport.
     */
    private static final String FORM_MATERIAL_SUPPLY_RPT = "mrp_matsupanalysisrpt";

    // ==================== 页签与控件标识 ====================
    private static final String TAB_AP = "tabap";
    /**
     * One key with three roles: the tab page compared in tabSelected, the page-cache key that
     * marks the report as already shown, and the target container of the embedded report.
     */
    private static final String TAB_PAGE_MATERIAL_SUPPLY = "tabpageap1";

    // ==================== 数据源常量 ====================
    /** 物料供应分析表实体编码 */
    private static final String MRP_MAT_SUP_ANALYSIS = "mrp_matsupanalysis";

    // ==================== 物料属性常量 ====================
    private static final String MATERIAL_ATTR_PURCHASED = "10040";
    /**
     * Material attribute codes compared as strings against materialattr; rows with any other
     * attribute are counted in neither card.
     */
    private static final String MATERIAL_ATTR_COLLABORATIVE = "10060";

    // ==================== 卡片控件标识 ====================
    private static final String MATATTR_STATISTIC_CONTROL = "purstatistic";
    /**
     * Same string as MATATTR_STATISTIC_CONTROL; here it is only the id of the first card inside
     * the payload sent to that control.
     */
    private static final String CARD_ID_PUR = "purstatistic";
    private static final String CARD_ID_COLL = "collstatistic";
    /**
     * Custom control that receives the payload built in sendCapacityBottleneckCardData.
     */
    private static final String CAPACITY_BOTTLENECK_CONTROL = "capacitybottleneck";

    // ==================== 时间段相关常量 ====================
    private static final int PERIOD_START_SEQ = 1;
    /**
     * Inclusive period range checked by checkShortageInRange; a period entry outside 1..52 never
     * counts as a shortage.
     */
    private static final int PERIOD_END_SEQ = 52;
    /**
     * Period type codes are also the prefix of the report's period column names, so "W" plus
     * PERIOD_START_SEQ gives "W1".
     */
    private static final String PERIOD_DAY = "D";
    private static final String PERIOD_WEEK = "W";
    private static final String PERIOD_MONTH = "M";
    /**
     * With the prefix, the default day range ends at "D182"; see queryUserPeriodCols.
     */
    private static final int DEFAULT_DAY_END = 182;

    private static final int DEFAULT_WEEK_END = 52;


    private static final int DEFAULT_MONTH_END = 12;

    /**
     * These values must match the operate keys received in afterDoOperation.
     */
    private static final String BTN_DAY = "day";
    private static final String BTN_WEEK = "week";
    private static final String BTN_MONTH = "month";
    private static final String BTN_SETSCOPE = "setscope";


    /**
     * Source fields copied from mps_orderpoolmodel onto the bill header with the same keys; the
     * list also forms the select string, with "customer" appended to it.
     */
    private static final String[] CARRY_FIELDS = {
            "reqorg", "orderno", "orderseq", "lot", "material",
            "orderqty", "reqsbmtdate", "supplyorg", "reqshipdate",
            "expectsbmtdate", "materialreadydate", "planstartdate", "planfinishdate",
            "tracknumber", "configuredcode", "auxiliaryattribute",
            "planworkcenter"};

    /**
     * Header fields whose source value is a DynamicObject; for these the primary key is written,
     * not the object.
     */
    private static final Set<String> BASE_DATA_FIELDS = new HashSet<>(Arrays.asList(
            "reqorg", "supplyorg", "material", "tracknumber", "configuredcode", "planworkcenter"));

    // ==================== 订单承诺查询相关常量 ====================

    private static final String COMMITTED_STATUS = "COMMITTED";

    /**
     * Base-data source fields for the promise entries; customer is here but not in
     * BASE_DATA_FIELDS, because only the promise entries copy it.
     */
    private static final Set<String> PROMISE_BD_FIELDS = new HashSet<>(Arrays.asList(
            "reqorg", "material", "supplyorg", "planworkcenter", "customer", "configuredcode", "tracknumber"));

    // ---- 同产品分录（samemaentry）与其它产品分录（othermaentry）字段映射 ----
    // Key=源字段名（DynamicObject上的字段名），Value=分录字段Key
    // 前缀规则：同产品分录字段用 s，其它产品分录字段用 ot
    private static final Map<String, String> SAME_PROD_FIELD_MAP = new LinkedHashMap<>();
    /**
     * Both maps hold the same source keys in the same order. buildPromiseQuerySelect reads only
     * SAME_PROD_FIELD_MAP's keys, so a source field added to OTHER_PROD_FIELD_MAP alone would not
     * be selected.
     */
    private static final Map<String, String> OTHER_PROD_FIELD_MAP = new LinkedHashMap<>();

    static {
        // ---- 同产品字段映射（前缀 s） ----
        SAME_PROD_FIELD_MAP.put("reqorg", "sreqorg");
        SAME_PROD_FIELD_MAP.put("orderno", "sorderno");
        SAME_PROD_FIELD_MAP.put("orderseq", "sorderseq");
        SAME_PROD_FIELD_MAP.put("lot", "slot");
        SAME_PROD_FIELD_MAP.put("material", "smaterial");
        SAME_PROD_FIELD_MAP.put("configuredcode", "sconfiguredcode");
        SAME_PROD_FIELD_MAP.put("auxiliaryattribute", "sauxiliaryattribute");
        SAME_PROD_FIELD_MAP.put("tracknumber", "stracknumber");
        // The quantity goes into sqty, not a field named after orderqty.
        SAME_PROD_FIELD_MAP.put("orderqty", "sqty");
        SAME_PROD_FIELD_MAP.put("reqsbmtdate", "sreqsbmtdate");
        SAME_PROD_FIELD_MAP.put("expectsbmtdate", "sexpectsbmtdate");
        SAME_PROD_FIELD_MAP.put("reqshipdate", "sreqshipdate");
        SAME_PROD_FIELD_MAP.put("materialreadydate", "smaterialreadydate");
        SAME_PROD_FIELD_MAP.put("planstartdate", "splanstartdate");
        SAME_PROD_FIELD_MAP.put("planfinishdate", "splanfinishdate");
        // The plan work centre is written to sworkcenter.
        SAME_PROD_FIELD_MAP.put("planworkcenter", "sworkcenter");
        SAME_PROD_FIELD_MAP.put("customer", "scustomer");

        // ---- 其它产品字段映射（前缀 ot） ----
        // otsupplyorg 在 populatePromiseEntry 中取自 order.reqorg
        OTHER_PROD_FIELD_MAP.put("reqorg", "otreqorg");
        OTHER_PROD_FIELD_MAP.put("orderno", "otorderno");
        OTHER_PROD_FIELD_MAP.put("orderseq", "otorderseq");
        OTHER_PROD_FIELD_MAP.put("lot", "otlot");
        OTHER_PROD_FIELD_MAP.put("material", "otmaterial");
        OTHER_PROD_FIELD_MAP.put("configuredcode", "otconfiguredcode");
        OTHER_PROD_FIELD_MAP.put("auxiliaryattribute", "otauxiliaryattribute");
        OTHER_PROD_FIELD_MAP.put("tracknumber", "ottracknumber");
        OTHER_PROD_FIELD_MAP.put("orderqty", "otqty");
        OTHER_PROD_FIELD_MAP.put("reqsbmtdate", "otreqsbmtdate");
        OTHER_PROD_FIELD_MAP.put("expectsbmtdate", "otexpectsbmtdate");
        OTHER_PROD_FIELD_MAP.put("reqshipdate", "otreqshipdate");
        OTHER_PROD_FIELD_MAP.put("materialreadydate", "otmaterialreadydate");
        OTHER_PROD_FIELD_MAP.put("planstartdate", "otplanstartdate");
        OTHER_PROD_FIELD_MAP.put("planfinishdate", "otplanfinishdate");
        OTHER_PROD_FIELD_MAP.put("planworkcenter", "otworkcenter");
        OTHER_PROD_FIELD_MAP.put("customer", "otcustomer");

    }


    /** 分录字段列表（mrp_materialdetail_before实体 -> materialspentry分录） */
    private static final String[] SUB_ENTRY_FIELDS = {
            "crequireorg", "cmaterial", "cmaterialattr",
            "crequirebilltype", "crequirebillno",
            "crequiredate", "crequireqty",
            "csupplyorg", "csupplyqty", "csupplybillno",
            "ccpsdate", "crequirecpsqty"
    };

    /** 新增字段：mrp_materialdetail_before实体 -> materialspentry分录的字段映射（分录中不存在的字段会被跳过） */
    private static final Map<String, String> SUB_ENTRY_NEW_FIELD_MAP = new LinkedHashMap<>();
    static {
        // Identity mapping whose keys are also the aliases selected in step 2 of
        // populateMaterialSpEntry. setEntryFieldValue skips a target key that the entry lacks, so
        // entries may be added here without changing the form.
        SUB_ENTRY_NEW_FIELD_MAP.put("crequireseq", "crequireseq");
        SUB_ENTRY_NEW_FIELD_MAP.put("cconfiguredcode", "cconfiguredcode");
        SUB_ENTRY_NEW_FIELD_MAP.put("csupplydate", "csupplydate");
        SUB_ENTRY_NEW_FIELD_MAP.put("csupplybillseq", "csupplybillseq");
        SUB_ENTRY_NEW_FIELD_MAP.put("cdemandproject", "cdemandproject");
        SUB_ENTRY_NEW_FIELD_MAP.put("csupplyproject", "csupplyproject");
        SUB_ENTRY_NEW_FIELD_MAP.put("ctracknumber", "ctracknumber");
        SUB_ENTRY_NEW_FIELD_MAP.put("csuptracknumber", "csuptracknumber");
        SUB_ENTRY_NEW_FIELD_MAP.put("cdemandauxptyplan", "cdemandauxptyplan");
        SUB_ENTRY_NEW_FIELD_MAP.put("creqsourcebillno", "creqsourcebillno");
        SUB_ENTRY_NEW_FIELD_MAP.put("cdemandauxpty", "cdemandauxpty");
    }

    // ==================== 生命周期方法 ====================

    @Override
    public void registerListener(EventObject e) {
        // The tab listener must be registered here so that tabSelected fires for the tabap
        // container.
        super.registerListener(e);
        Tab tab = this.getView().getControl(TAB_AP);
        tab.addTabSelectListener(this);

    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // Only the material-supply page triggers work; selecting any other tab does nothing.
        String tabKey = event.getTabKey();
        if (TAB_PAGE_MATERIAL_SUPPLY.equals(tabKey)) {
            // The cache flag makes the day report open only on the first selection of this page.
            // The day, week and month buttons open the report without checking or setting the
            // flag.
            if ("1".equals(this.getPageCache().get(TAB_PAGE_MATERIAL_SUPPLY))) {
                return;
            }
            this.getPageCache().put(TAB_PAGE_MATERIAL_SUPPLY, "1");
            showMaterialSupplyAnalysisReport(PERIOD_DAY);
        }
    }

    /**
     * 表单数据加载完成后，统一发送统计卡片数据
     * <p>
     * afterBindData 在 afterCreateNewData / afterLoadData 之后触发，此时页面数据（reqorg 等字段）已经就绪。
     * 同时作为新建场景的分录数据加载点：当 needLoadEntryData 标志位为 true 时，在此处填充新建场景分录数据。
     * </p>
     *
     * @param e 绑定完成事件
     */
    @Override
    public void afterBindData(EventObject e) {
        // Order matters: the entries are filled first because sendStatisticCardData reads
        // materialspentry materials, and setDataChanged(false) runs last so the programmatic fills
        // do not mark the page as edited.
        super.afterBindData(e);
        // 新建场景：在 afterBindData 统一加载新建场景分录数据
        if (needLoadEntryData) {
            // Runs only after a successful afterCreateNewData; resetting the flag stops a later
            // rebind from loading and replacing the entries again.
            loadEntryDataForNewBill();
            needLoadEntryData = false;
        }
        // 发送统计卡片数据
        sendStatisticCardData();
        // 发送产能瓶颈卡片数据
        sendCapacityBottleneckCardData();
        // 清除页面的数据变更标记
        this.getModel().setDataChanged(false);
    }

    /**
     * 新建单据后填充表头字段值并标记需要加载分录数据
     * <p>
     * 从源单订单池数据中读取所有 {@link #CARRY_FIELDS} 定义的字段，对于基础资料类型字段（通过 {@link #BASE_DATA_FIELDS}
     * 判断），使用 setValue 设置其 pkValue（ID）；对于文本和日期等其他字段，直接 setValue。
     * 同时设置 {@link #needLoadEntryData} 标志位，供 {@link #afterBindData} 统一消费加载分录数据。
     * </p>
     *
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Sets no header values and leaves needLoadEntryData false when the page was opened
        // without a usable orderpoolId custom parameter; in that case afterBindData only sends
        // cards.
        super.afterCreateNewData(e);

        // The parameter is cast to String, so it is expected to be passed as text.
        String orderpoolIdStr = (String) this.getView().getFormShowParameter().getCustomParam("orderpoolId");
        if (orderpoolIdStr == null || orderpoolIdStr.isEmpty()) {
            return;
        }

        long orderId;
        try {
            // A non-numeric value such as "abc" is logged and the method returns, leaving the
            // header empty and the entries unloaded.
            orderId = Long.parseLong(orderpoolIdStr);
        } catch (NumberFormatException ex) {
            logger.error("解析源订单ID失败: " + orderpoolIdStr, ex);
            return;
        }

        // 从源单查询需要回填的字段（包含 customer 字段）
        StringBuilder selectFields = new StringBuilder("id");
        // Builds "id,reqorg,orderno,...,planworkcenter" and then appends ",customer". The customer
        // value is not used by the header loop; it loads with the rest of the order.
        for (String field : CARRY_FIELDS) {
            selectFields.append(",").append(field);
        }
        selectFields.append(",").append("customer");

        // At most one order-pool record is loaded by id; if no record matches, null comes back and
        // nothing is copied.
        DynamicObject orderData = BusinessDataServiceHelper.loadSingle(
                "mps_orderpoolmodel",
                selectFields.toString(),
                new QFilter[]{new QFilter("id", "=", orderId)}
        );

        if (orderData == null) {
            logger.warn("未找到源订单数据, orderId=" + orderId);
            return;
        }

        // 遍历字段列表，按类型设置值，基础资料字段设置 pkValue
        for (String field : CARRY_FIELDS) {
            // Null source values are skipped, so those header fields keep the value the new bill
            // was created with.
            Object value = orderData.get(field);
            if (value == null) {
                continue;
            }
            // A base-data field holding a DynamicObject gets its primary key. Text, numbers and
            // dates, and a base-data field holding a non-object value, are written as they are.
            if (BASE_DATA_FIELDS.contains(field) && value instanceof DynamicObject) {
                getModel().setValue(field, ((DynamicObject) value).getPkValue());
            } else {
                getModel().setValue(field, value);
            }
        }

        // 标记需要加载分录数据，在 afterBindData 中消费
        needLoadEntryData = true;
    }

    // ==================== 事件处理方法 ====================

    /**
     * 按钮点击事件处理：根据按钮 Key 打开不同时间维度的物料供应分析报表，
     * 或打开周期设置对话框
     *
     * @param afterDoOperationEventArgs 操作执行后事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Dispatches on the operate key. Each report button returns at once, and keys other than
        // these four are ignored.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // Re-renders the embedded report for the chosen period type, even if the tab's cache flag
        // is already set.
        if (BTN_DAY.equals(operateKey)) {
            showMaterialSupplyAnalysisReport(PERIOD_DAY);
            return;
        }
        if (BTN_WEEK.equals(operateKey)) {
            showMaterialSupplyAnalysisReport(PERIOD_WEEK);
            return;
        }
        if (BTN_MONTH.equals(operateKey)) {
            showMaterialSupplyAnalysisReport(PERIOD_MONTH);
            return;
        }
        if (BTN_SETSCOPE.equals(operateKey)) {
            // Opens only the modal dialog; the report is not reopened here after the dialog.
            openPeriodSettingDialog();

        }
    }

    // ==================== 分录数据加载方法 ====================

    /**
     * 新建场景下的分录数据加载
     * <p>
     * 根据自定义参数 orderpoolId 读取源订单数据，依次加载：
     * <ul>
     *   <li>物料供需追溯分录 materialspentry</li>
     *   <li>同产品订单承诺分录 samemaentry</li>
     *   <li>其它产品订单承诺分录 othermaentry</li>
     * </ul>
     * </p>
     */
    private void loadEntryDataForNewBill() {
        // Everything is wrapped so that a failure in any load is logged and swallowed;
        // afterBindData then still sends the cards, based on whatever rows were filled.
        try {
            // The order id and the order record are read again because afterCreateNewData keeps
            // only the header values; the record is needed here for its supplyorg, material,
            // planworkcenter and orderno.
            String orderpoolIdStr = (String) this.getView().getFormShowParameter().getCustomParam("orderpoolId");
            if (orderpoolIdStr == null || orderpoolIdStr.isEmpty()) {
                return;
            }
            long orderId;
            try {
                orderId = Long.parseLong(orderpoolIdStr);
            } catch (NumberFormatException ex) {
                logger.error("PromiseAnalysisBillPlugin: loadEntryDataForNewBill 解析源订单ID失败: " + orderpoolIdStr, ex);
                return;
            }

            // 从源单查询需要回填的字段（包含 customer 字段）
            StringBuilder selectFields = new StringBuilder("id");
            for (String field : CARRY_FIELDS) {
                selectFields.append(",").append(field);
            }
            selectFields.append(",").append("customer");

            DynamicObject orderData = BusinessDataServiceHelper.loadSingle(
                    "mps_orderpoolmodel",
                    selectFields.toString(),
                    new QFilter[]{new QFilter("id", "=", orderId)}
            );

            if (orderData == null) {
                logger.warn("PromiseAnalysisBillPlugin: loadEntryDataForNewBill 未找到源订单数据, orderId=" + orderId);
                return;
            }

            // 加载物料供需追溯分录及同产品、其它产品订单承诺分录
            loadMaterialSupplyData(orderId);
            // Material tracing is keyed by the order id alone. The two promise loads use the
            // reloaded record and each clears and refills its own entry.
            loadSameProductPromiseData(orderData);
            loadOtherProductPromiseData(orderData);

            logger.info("PromiseAnalysisBillPlugin: loadEntryDataForNewBill 新建场景分录数据加载完成, orderId=" + orderId);
        } catch (Exception ex) {
            logger.error("PromiseAnalysisBillPlugin: loadEntryDataForNewBill 新建场景加载分录数据异常", ex);
        }
    }

    // ==================== 私有辅助方法 ====================


    /**
     * 打开周期设置对话框
     * <p>使用模态窗口弹出周期设置表单 mps_periodsettingui</p>
     */
    private void openPeriodSettingDialog() {
        // Opens the period-setting form as a modal dialog; the settings it saves are read by
        // queryUserPeriodCols on the next report display.
        BillShowParameter showParam = new BillShowParameter();
        showParam.setFormId("mps_periodsettingui");
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParam);
    }


    /**
     * 从数据库实时查询物料供需分析统计数据
     * <p>分析范围：周期1~52</p>
     * <p>查询条件：runlogId（计划运算号） + reqOrg（组织） + material集合（取自 materialspentry 分录）</p>
     *
     * @return 统计结果数组 [purTotal, purShortage, collTotal, collShortage, capacityHasData, capacityHasWarning]
     */
    private int[] queryStatisticFromDb() {
        // Layout: [0] purchased total, [1] purchased shortages, [2] collaborative total, [3]
        // collaborative shortages, [4] capacity-has-data flag, [5] capacity-warning flag (1 or 0).
        // Every early return gives all zeros.
        int[] result = {0, 0, 0, 0, 0, 0};
        try {
            // The run log is resolved from the context organisation, not from the bill's reqorg;
            // reqorg only narrows the rows below.
            long orgId = RequestContext.get().getOrgId();
            // 查找最新计划运算号
            DynamicObject runLog = findLatestRunLog(orgId);
            if (runLog == null) {
                return result;
            }

            // 构建查询条件：runlogId + reqOrg + material集合
            List<QFilter> filterList = new ArrayList<>(4);
            filterList.add(new QFilter("runlog", "=", runLog.getPkValue()));

            // Without a reqorg, rows from every requiring organisation in the run log are counted.
            DynamicObject reqorg = (DynamicObject) this.getModel().getValue("reqorg");
            if (reqorg != null) {
                filterList.add(new QFilter("entryentity.reqorg", "=", reqorg.getPkValue()));
            }

            // 从当前表单 materialspentry 分录收集物料ID作为过滤条件
            Set<Object> materialIds = new LinkedHashSet<>(2);
            // Collects distinct material ids from materialspentry, so the counts depend on that
            // entry having been filled first.
            int rowCount = this.getModel().getEntryRowCount("materialspentry");
            for (int i = 0; i < rowCount; i++) {
                DynamicObject mat = (DynamicObject) this.getModel().getValue("cmaterial", i);
                if (mat != null) {
                    materialIds.add(mat.getPkValue());
                }
            }
            // With no materials the query is skipped, because an empty "in" set would match
            // nothing useful.
            if (materialIds.isEmpty()) {
                return result;
            }
            filterList.add(new QFilter("entryentity.material", "in", materialIds));

            // Each returned analysis row adds to a count, so the totals count rows, not distinct
            // materials.
            String selectFields = "entryentity.materialattr materialattr, entryentity.weeklydata_tag datatag";

            // 查询 mrp_matsupanalysis，按物料属性统计总数与短缺数
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "PromiseAnalysisBillPlugin.queryStatisticFromDb",
                    MRP_MAT_SUP_ANALYSIS,
                    selectFields,
                    filterList.toArray(new QFilter[0]),
                    null
            )) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    String attr = row.getString("materialattr");
                    String dataTag = row.getString("datatag");
                    // Shortage means a negative value in period 1..52 of the decoded weekly data;
                    // see checkShortageInRange.
                    boolean isShort = checkShortageInRange(dataTag);
                    if (MATERIAL_ATTR_PURCHASED.equals(attr)) {
                        result[0]++;
                        if (isShort) {
                            result[1]++;
                        }
                    } else if (MATERIAL_ATTR_COLLABORATIVE.equals(attr)) {
                        result[2]++;
                        if (isShort) {
                            result[3]++;
                        }
                    }
                }
            }
            // 产能瓶颈状态取自产能瓶颈卡片数据
            result[4] = capacityHasData ? 1 : 0;
            result[5] = capacityHasWarning ? 1 : 0;
        } catch (Exception ex) {
            logger.error("PromiseAnalysisBillPlugin: 实时查询统计数据异常", ex);
        }
        return result;
    }



    /**
     * 打开物料供应分析报表，通过 InContainer 嵌入到页签容器中
     * <p>收集当前表单 materialspentry 中所有不重复的物料ID，传递给报表进行筛选</p>
     * <p>报表根据物料ID列表 + 当前用户周期设置 + 指定的时间维度类型（日/周/月）查询数据</p>
     *
     * @param periodType 时间维度类型（D=日, W=周, M=月）
     */
    private void showMaterialSupplyAnalysisReport(String periodType) {
        // 收集 materialspentry 中所有不重复的物料ID作为报表过滤条件
        Set<Object> materialIds = new LinkedHashSet<>(2);
        // Uses the same material collection rule as the statistic cards, so the report and the
        // cards filter on the same material set.
        int rowCount = this.getModel().getEntryRowCount("materialspentry");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject mat = (DynamicObject) this.getModel().getValue("cmaterial", i);
            if (mat != null) {
                materialIds.add(mat.getPkValue());
            }
        }
        // 物料ID为空时不打开报表
        if (materialIds.isEmpty()) {
            // The report is not shown while materialspentry is empty, for example when the entry
            // failed to load.
            logger.info("PromiseAnalysisBillPlugin: materialspentry分录无数据, 不打开物料供应分析报表");
            return;
        }

        // Each call builds a fresh parameter, so switching period type replaces the embedded
        // report in the same container.
        ReportShowParameter showParam = new ReportShowParameter();
        showParam.setFormId(FORM_MATERIAL_SUPPLY_RPT);
        // InContainer：嵌入到指定页签容器中，而非弹窗
        showParam.getOpenStyle().setShowType(ShowType.InContainer);
        // The target key is the tab page itself, so the report renders inside
        // TAB_PAGE_MATERIAL_SUPPLY.
        showParam.getOpenStyle().setTargetKey(TAB_PAGE_MATERIAL_SUPPLY);

        // Same run-log lookup as the cards, from the context organisation.
        long orgId = RequestContext.get().getOrgId();
        // 查询最新的计划运算号
        DynamicObject runLog = findLatestRunLog(orgId);

        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filter = queryParam.getFilter();
        // The run log is passed as the whole DynamicObject, while reqorg below is passed as its
        // primary key; when no run log is found the report gets no run-log filter.
        if (runLog != null) {
            filter.addFilterItem("f_runlog", runLog);
        }
        DynamicObject reqorg = (DynamicObject) this.getModel().getValue("reqorg");
        if (reqorg != null) {
            filter.addFilterItem("f_requireorg", reqorg.getPkValue());
        }
        // 传递所有物料ID列表
        filter.addFilterItem("f_material", new ArrayList<>(materialIds));
        // Passed as a fixed value on every call.
        filter.addFilterItem("f_showdata", "A");

        // 时间段参数 = 查询用户周期设置，按时间维度类型设置默认值
        String[] periodCols = queryUserPeriodCols(periodType);
        // The period type goes in unchanged (D, W or M); the start and end come from the user's
        // setting or the defaults.
        filter.addFilterItem("f_periodtype", periodType);
        filter.addFilterItem("f_periodstart", periodCols[0]);
        filter.addFilterItem("f_periodend", periodCols[1]);

        showParam.setQueryParam(queryParam);
        this.getView().showForm(showParam);
    }

    /**
     * 查询用户指定时间维度类型的周期设置，返回[startCol, endCol]
     * <p>根据 periodType 过滤 mps_periodsettingentry 中对应类型的周期设置</p>
     * <p>未设置或未找到对应类型时，按维度类型返回默认值：</p>
     * <ul>
     *   <li>日（D）：D1~D182</li>
     *   <li>周（W）：W1~W52</li>
     *   <li>月（M）：M1~M12</li>
     * </ul>
     *
     * @param periodType 时间维度类型（D=日, W=周, M=月）
     * @return 长度为2的数组 [startCol, endCol]，如默认值 ["D1","D182"]
     */
    private String[] queryUserPeriodCols(String periodType) {
        // 默认值：按时间维度类型返回对应范围的第一个和最后一个
        String defaultStart = periodType + PERIOD_START_SEQ;
        // For "D" this gives "D1" and "D182"; for "W", "W1" and "W52"; for "M", "M1" and "M12".
        String defaultEnd = periodType + getDefaultEndSeq(periodType);

        // The setting record is looked up by creator, so each user gets their own period columns.
        long userId = RequestContext.get().getCurrUserId();
        QFilter userFilter = new QFilter("creator.id", "=", userId);
        String selectFields = "id,mps_periodsettingentry.periodtype,mps_periodsettingentry.startcol,mps_periodsettingentry.endcol";
        // Loads one setting record with its period entries; null means the user has never saved a
        // setting, and the defaults are returned.
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(
                "mps_periodsettingdlg", selectFields, new QFilter[]{userFilter});
        if (setting == null) {
            return new String[]{defaultStart, defaultEnd};
        }
        // 将 periodType(D/W/M) 转换为下拉框值(1/2/3)
        String settingPeriodType;
        // Maps the report code to the setting's combo value: D→"1", W→"2", and anything else,
        // including M, →"3".
        if (PERIOD_DAY.equals(periodType)) {
            settingPeriodType = "1";
        } else if (PERIOD_WEEK.equals(periodType)) {
            settingPeriodType = "2";
        } else {
            settingPeriodType = "3";
        }
        // 遍历分录，找到与指定时间维度类型匹配的行
        DynamicObjectCollection entries = setting.getDynamicObjectCollection("mps_periodsettingentry");
        // The first row of the matching type with both columns set wins; a row with a null start
        // or end is skipped and the search continues, and the defaults are used if none qualifies.
        if (entries != null) {
            for (DynamicObject entry : entries) {
                String pType = entry.getString("periodtype");
                if (settingPeriodType.equals(pType)) {
                    String startCol = entry.getString("startcol");
                    String endCol = entry.getString("endcol");
                    if (startCol != null && endCol != null) {
                        return new String[]{startCol, endCol};
                    }
                }
            }
        }
        return new String[]{defaultStart, defaultEnd};
    }

    /**
     * 获取指定时间维度类型的默认结束周期序号
     *
     * @param periodType 时间维度类型（D/W/M）
     * @return 结束周期序号（日=182，周=52，月=12）
     */
    private int getDefaultEndSeq(String periodType) {
        // An unrecognised type falls through to the week end, so a type "X" would yield
        // "X1".."X52".
        if (PERIOD_DAY.equals(periodType)) {
            return DEFAULT_DAY_END;
        } else if (PERIOD_MONTH.equals(periodType)) {
            return DEFAULT_MONTH_END;
        }
        // 周及默认
        return DEFAULT_WEEK_END;
    }

    // ==================== 新建场景数据加载逻辑 ====================

    /**
     * 加载物料供需追溯分录数据
     */
    private void loadMaterialSupplyData(long orderpoolId) {
        // Organisation ids of zero or below skip loading, so materialspentry keeps whatever rows
        // it already had.
        try {
            long orgId = RequestContext.get().getOrgId();
            if (orgId <= 0) {
                logger.info("PromiseAnalysisBillPlugin: 当前组织ID无效, 跳过物料供需追溯数据加载");
                return;
            }
            DynamicObject runLog = findLatestRunLog(orgId);
            if (runLog == null) {
                logger.info("PromiseAnalysisBillPlugin: 未找到计划运算号, orgId=" + orgId);
                return;
            }
            // The run log's id is passed on as a long; the rest of the record is not used here.
            long runLogId = runLog.getLong("id");
            populateMaterialSpEntry(runLogId, orderpoolId);
        } catch (Exception ex) {
            logger.error("PromiseAnalysisBillPlugin: 加载物料供需追溯数据异常", ex);
        }
    }

    /**
     * 查找默认订单履约运行方案的物料供应评估方案，再根据方案查找最新的物料供需日志。
     * 1. mps_orderpoolrunplan 实体中, 根据条件 createorg=orgId, status='C', enable='1', isdefaultscheme='1' 取一条，得到 promisepentry 首行的 materialassplan (物料供应评估方案 ID)
     * 2. mrp_assmaterial_log 实体中, 根据条件 plangram=已取得的 ID, calculatestatus='A', 取 createtime 最新的一条 (计划运算号)
     *
     * @param orgId 组织ID
     * @return 计划运算号 DynamicObject，未找到时返回 null
     */
    private DynamicObject findLatestRunLog(long orgId) {
        // 创建组织
        QFilter orgFilter = new QFilter("createorg.id", "=", orgId);
        // 状态
        QFilter statusFilter = new QFilter("status", "=", "C");
        // 启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // 是否默认方案
        QFilter defaultFilter = new QFilter("isdefaultscheme", "=", "1");
        // Only the plan id and the entry's material-assessment plan are selected, as the lookup
        // needs nothing else.
        String selectProperties = "id,promisepentry.materialassplan";

        // All four filters must hold. If several plans qualify, loadSingle returns one of them,
        // and only its first promisepentry row is used.
        DynamicObject runPlan = BusinessDataServiceHelper.loadSingle("mps_orderpoolrunplan", selectProperties, new QFilter[]{orgFilter, statusFilter, enableFilter, defaultFilter});
        if (runPlan == null) {
            logger.info("PromiseAnalysisBillPlugin: 未找到默认订单履约运行方案, orgId=" + orgId);
            return null;
        }
        DynamicObjectCollection promiseEntry = runPlan.getDynamicObjectCollection("promisepentry");
        // Starts at 0 so that an empty entry, and a plan with no assessment plan, both reach the
        // "not set" branch below.
        Long matsupplySchemeId = 0L;
        if (promiseEntry != null && !promiseEntry.isEmpty()) {
            matsupplySchemeId = promiseEntry.get(0).getLong("materialassplan.id");
        }
        // Treats null and 0 alike: no assessment plan, so there is no run log, and every caller
        // falls back to its empty path.
        if (matsupplySchemeId == null || matsupplySchemeId == 0) {
            logger.info("PromiseAnalysisBillPlugin: 订单履约运行方案未设置物料供应评估方案, runPlanId=" + runPlan.getLong("id"));
            return null;
        }
        // 使用物料供应评估方案 ID (plangram) 查询最新的物料供需日志
        QFilter plangramFilter = new QFilter("plangram", "=", matsupplySchemeId);
        // Only logs with calculation status "A" are considered.
        QFilter calcStatusFilter = new QFilter("calculatestatus", "=", "A");
        // Sorting by createtime descending with a limit of 1 returns just the newest matching log.
        DynamicObject[] logs = BusinessDataServiceHelper.load(
                "mrp_assmaterial_log",
                "id,number",
                new QFilter[]{plangramFilter, calcStatusFilter},
                "createtime desc", 1
        );

        // Returns the loaded log holding only id and number; callers use its primary key or id.
        if (logs != null && logs.length > 0) {
            logger.info("PromiseAnalysisBillPlugin: 查找到计划运算号=" + logs[0].getString("number"));
            return logs[0];
        }
        logger.info("PromiseAnalysisBillPlugin: 未找到符合条件的计划运算号");
        return null;
    }

    /**
     * 查询物料供应追溯明细数据并填充到 materialspentry 分录
     * <p>
     * <b>步骤1</b> 从 mrp_materialdetail_before 查询 reqsourcebillno（过滤 billid=orderpoolId, runlog=runLogId）
     * <b>步骤2</b> 用步骤1的 reqsourcebillno 集合从 mrp_materialdetail_before 查询明细（过滤 runlog=runLogId + creqsourcebillno IN），
     * 同时提取 ptodependsourceno / dependsourceno / csupadjustsourcebillno / cadjustsourcebillno 用于构建父子关系
     * <b>步骤3</b> 在内存中按 ptodependsourceno→dependsourceno 和 csupadjustsourcebillno→cadjustsourcebillno 关联构建树形结构，
     * 同级按物料ID数值升序排序
     * <b>步骤4</b> 按 level 路径排序，填充 materialspentry
     * </p>
     *
     * @param runLogId      计划运算号
     * @param orderpoolId   订单池ID（用于步骤1过滤 billid）
     */
    private void populateMaterialSpEntry(long runLogId, long orderpoolId) {
        // ===== 步骤1：从 mrp_materialdetail_before 查询 reqsourcebillno（过滤 billid=orderpoolId, runlog=runLogId） =====
        String step1Select = "entryentity.reqsourcebillno reqsourcebillno";
        // billid is compared as a string, so the order id is converted with String.valueOf first.
        QFilter billIdFilter = new QFilter("entryentity.billid", "=", String.valueOf(orderpoolId));
        QFilter runlogFilter = new QFilter("runlog", "=", runLogId);
        // The LinkedHashSet drops duplicate source numbers and keeps their first-seen order for
        // the "in" filter.
        Set<String> reqSourceBillNos = new LinkedHashSet<>(2);


        // 从 mrp_materialdetail_before 查询
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "PromiseAnalysisBillPlugin.populateMaterialSpEntry_step1",
                "mrp_materialdetail_before",
                step1Select,
                new QFilter[]{billIdFilter, runlogFilter},
                null
        )) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String reqsourcebillno = row.getString("reqsourcebillno");
                // Null and empty source numbers are ignored and never used to match rows in step
                // 2.
                if (reqsourcebillno != null && !reqsourcebillno.isEmpty()) {
                    reqSourceBillNos.add(reqsourcebillno);
                }
            }
        }

        // With no source numbers the entry is cleared, so a bill never keeps tracing rows from an
        // earlier load.
        if (reqSourceBillNos.isEmpty()) {
            logger.info("PromiseAnalysisBillPlugin: " + String.format(ResManager.loadKDString("未找到需求来源号, orderpoolId=%1$s, 请确认mrp_materialdetail_before中是否存在billid=%1$s的分录数据", "PromiseAnalysisBillPlugin_14", CUR_PROJECT, new Object[0]), orderpoolId));
            this.getModel().deleteEntryData("materialspentry");
            return;
        }
        logger.info("PromiseAnalysisBillPlugin: 查找到需求来源号" + reqSourceBillNos.size() + "个, orderpoolId=" + orderpoolId);

        // ===== 步骤2：用步骤1的 reqsourcebillno 集合从 mrp_materialdetail_before 查询明细（过滤 runlog + reqsourcebillno IN）=====
        String selectProps = "entryentity.subentryentity.clevel clevel,"
                + "entryentity.subentryentity.crequireorg crequireorg,"
                + "entryentity.subentryentity.cmaterial cmaterial,"
                + "entryentity.subentryentity.cmaterialattr cmaterialattr,"
                + "entryentity.subentryentity.crequirebilltype crequirebilltype,"
                + "entryentity.subentryentity.crequirebillno crequirebillno,"
                + "entryentity.subentryentity.crequiredate crequiredate,"
                + "entryentity.subentryentity.crequireqty crequireqty,"
                + "entryentity.subentryentity.csupplyorg csupplyorg,"
                + "entryentity.subentryentity.csupplyqty csupplyqty,"
                + "entryentity.subentryentity.csupplybillno csupplybillno,"
                + "entryentity.subentryentity.ccpsdate ccpsdate,"
                + "entryentity.subentryentity.crequirecpsqty crequirecpsqty,"
                + "entryentity.subentryentity.ptodependsourceno ptodependsourceno,"
                + "entryentity.subentryentity.dependsourceno dependsourceno,"
                + "entryentity.subentryentity.csupadjustsourcebillno csupadjustsourcebillno,"
                + "entryentity.subentryentity.cadjustsourcebillno cadjustsourcebillno,"
                + "entryentity.subentryentity.crequireseq crequireseq,"
                + "entryentity.subentryentity.cconfiguredcode cconfiguredcode,"
                + "entryentity.subentryentity.csupplydate csupplydate,"
                + "entryentity.subentryentity.csupplybillseq csupplybillseq,"
                + "entryentity.subentryentity.cdemandproject cdemandproject,"
                + "entryentity.subentryentity.csupplyproject csupplyproject,"
                + "entryentity.subentryentity.ctracknumber ctracknumber,"
                + "entryentity.subentryentity.csuptracknumber csuptracknumber,"
                + "entryentity.subentryentity.cdemandauxptyplan cdemandauxptyplan,"
                + "entryentity.subentryentity.creqsourcebillno creqsourcebillno,"
                + "entryentity.subentryentity.cdemandauxpty cdemandauxpty";

        // Step 2 matches on the sub-entry's creqsourcebillno, so it pulls in every tracing row for
        // those requirements, not only rows whose billid equals the order.
        QFilter reqSourceFilter = new QFilter("entryentity.subentryentity.creqsourcebillno", "in", reqSourceBillNos);
        // Rows are copied into plain maps because the DataSet is closed when the try block ends,
        // and the tree building adds a "newLevel" key to them.
        List<Map<String, Object>> allRows = new ArrayList<>(2);

        // 从 mrp_materialdetail_before 查询（过滤 runlog + reqsourcebillno IN），同时提取父子关系字段
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "PromiseAnalysisBillPlugin.populateMaterialSpEntry_step2",
                "mrp_materialdetail_before",
                selectProps,
                new QFilter[]{runlogFilter, reqSourceFilter},
                null
        )) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Each map holds the linking fields, the SUB_ENTRY_FIELDS values and the
                // SUB_ENTRY_NEW_FIELD_MAP source values, all keyed by alias.
                Map<String, Object> rowData = new HashMap<>(20);
                // 父子关系字段（无前缀）—— 用于树形结构构建
                rowData.put("clevel", row.getString("clevel"));
                // These four fields exist only to link parents and children; they are never
                // written to the entry.
                rowData.put("ptodependsourceno", row.getString("ptodependsourceno"));
                rowData.put("dependsourceno", row.getString("dependsourceno"));
                rowData.put("csupadjustsourcebillno", row.getString("csupadjustsourcebillno"));
                rowData.put("cadjustsourcebillno", row.getString("cadjustsourcebillno"));
                // 填充分录全部字段
                for (String field : SUB_ENTRY_FIELDS) {
                    // row.get keeps the raw value, so base-data columns hold ids rather than
                    // loaded objects, and setEntryFieldValue later writes those ids.
                    rowData.put(field, row.get(field));
                }
                // Only the source keys are stored; the target keys are applied when the row is
                // written.
                for (String srcField : SUB_ENTRY_NEW_FIELD_MAP.keySet()) {
                    rowData.put(srcField, row.get(srcField));
                }
                allRows.add(rowData);
            }
        }

        // ===== 区分父节点和子节点 =====

        // 收集所有根节点（clevel=0）
        List<Integer> rootIndices = new ArrayList<>(2);
        // Only rows whose clevel is exactly the string "0" are roots; other rows appear only if
        // some chain of links reaches them from a root.
        for (int i = 0; i < allRows.size(); i++) {
            Map<String, Object> row = allRows.get(i);
            if ("0".equals(row.get("clevel"))) {
                rootIndices.add(i);
            }
        }
        // 根节点按物料ID数值升序排序
        rootIndices.sort((a, b) -> compareMaterialId(allRows.get(a), allRows.get(b)));

        // ===== 在内存中按树形结构构建 orderedList =====
        Set<Integer> visited = new HashSet<>(2);
        // Collects rows in visit order; the tree paths stored in "newLevel" decide the final order
        // after sorting.
        List<Map<String, Object>> orderedList = new ArrayList<>(2);
        // First-level children are numbered across all roots. For example, if root A has two
        // children and root B has one, they get "1.1", "1.2" and "1.3"; every root itself is "0".
        int globalChildSeq = 0;  // 全局子节点序号，保证跨父节点连续不重复

        // Roots are visited in ascending material order and marked visited first, so no root can
        // become another root's child.
        for (int seq = 0; seq < rootIndices.size(); seq++) {
            int rootIdx = rootIndices.get(seq);
            visited.add(rootIdx);
            Map<String, Object> root = allRows.get(rootIdx);
            root.put("newLevel", "0");
            orderedList.add(root);

            // 查找子节点（ptodependsourceno→dependsourceno 或 csupadjustsourcebillno→cadjustsourcebillno）
            List<Integer> childIndices = findChildIndices(root, allRows, visited);
            // Siblings are sorted by material id before numbering, so the numbers follow material
            // order.
            childIndices.sort((a, b) -> compareMaterialId(allRows.get(a), allRows.get(b)));
            // All siblings are marked visited before any of them is expanded, so a deeper node
            // cannot claim a sibling as its own child.
            visited.addAll(childIndices);

            for (int ci = 0; ci < childIndices.size(); ci++) {
                globalChildSeq++;
                int idx = childIndices.get(ci);
                Map<String, Object> child = allRows.get(idx);
                // Path string for a first-level child, using the shared counter, for example
                // "1.3".
                String childLevel = "1." + globalChildSeq;
                child.put("newLevel", childLevel);
                orderedList.add(child);
                // Depth-first expansion; its descendants get paths extending childLevel, such as
                // "1.3.1".
                buildLevelTree(child, childLevel, allRows, visited, orderedList);
            }
        }

        // 所有节点连同子节点按 newLevel 升序排列（"0" < "1.x" < "1.x.y"）
        orderedList.sort((a, b) -> compareLevelPath((String) a.get("newLevel"), (String) b.get("newLevel")));

        // The list has just been sorted by path. Because List.sort is stable, all "0" roots stay
        // first in material order, followed by the children. For example: 0, 0, 1.1, 1.1.1, 1.2,
        // 1.3.
        logger.info("PromiseAnalysisBillPlugin: 开始填充分录, orderedList.size=" + orderedList.size());
        // Clears existing rows so that the row indices returned below start from an empty entry.
        this.getModel().deleteEntryData("materialspentry");

        for (int i = 0; i < orderedList.size(); i++) {
            Map<String, Object> rowData = orderedList.get(i);
            logger.info("PromiseAnalysisBillPlugin: 准备创建第" + i + "行数据, newLevel=" + rowData.get("newLevel"));
            // Each row is written through the index returned here, not through the loop counter.
            int rowIndex = this.getModel().createNewEntryRow("materialspentry");
            logger.info("PromiseAnalysisBillPlugin: 成功创建第" + i + "行, rowIndex=" + rowIndex);
            // The computed path replaces the source clevel value in the entry.
            setEntryFieldValue("clevel", rowData.get("newLevel"), rowIndex);
            // 从 clevel 树形路径计算实际层级：1.2.1 -> clevelno=2
            String levelPath = (String) rowData.get("newLevel");
            // Depth equals the number of dots, so "0" gives 0, "1.3" gives 1 and "1.2.1" gives 2.
            int levelValue = calculateLevelFromPath(levelPath);
            setEntryFieldValue("clevelno", levelValue, rowIndex);
            // Null values are skipped inside setEntryFieldValue, so those cells keep their
            // defaults.
            for (String field : SUB_ENTRY_FIELDS) {
                setEntryFieldValue(field, rowData.get(field), rowIndex);
            }
            // 填充新增字段
            for (Map.Entry<String, String> entry : SUB_ENTRY_NEW_FIELD_MAP.entrySet()) {
                // Reads by source key and writes to the mapped entry key.
                setEntryFieldValue(entry.getValue(), rowData.get(entry.getKey()), rowIndex);
            }
            logger.info("PromiseAnalysisBillPlugin: 第" + i + "行数据设置完成");
        }

        // The entry's actual row count is logged next to the list size for comparison.
        int actualRowCount = this.getModel().getEntryRowCount("materialspentry");
        logger.info("PromiseAnalysisBillPlugin: 填充分录完成, orderedList.size=" + orderedList.size() + ", 实际分录行数=" + actualRowCount);

        // The list can be empty even when source numbers were found, if step 2 matched no rows or
        // no row has clevel "0".
        if (orderedList.isEmpty()) {
            logger.info("PromiseAnalysisBillPlugin: " + String.format(ResManager.loadKDString("未查询到物料供需追溯数据, runLogId=%1$s, reqSourceBillNos=%2$s", "PromiseAnalysisBillPlugin_1", CUR_PROJECT, new Object[0]), runLogId, reqSourceBillNos));
        } else {
            logger.info("PromiseAnalysisBillPlugin: 成功填充物料供需追溯分录, 共" + orderedList.size() + "行");
        }
    }

    /**
     * 递归构建树形结构（在内存中操作列表）
     * 通过 {@link #findChildIndices} 找到父节点的子节点，按 cmaterial 数值升序排序后加入 result
     *
     * @param parent      父节点数据
     * @param parentLevel 父节点的 level 路径
     * @param allRows     所有行数据
     * @param visited     已访问过的行索引集合
     * @param result      结果列表
     */
    private void buildLevelTree(Map<String, Object> parent, String parentLevel,
                                List<Map<String, Object>> allRows, Set<Integer> visited,
                                List<Map<String, Object>> result) {
        // Stops the recursion when a node has no unvisited children; visited marks prevent endless
        // loops on cyclic links.
        List<Integer> childIndices = findChildIndices(parent, allRows, visited);
        if (childIndices.isEmpty()) {
            return;
        }
        // 子节点按物料ID数值升序排序
        childIndices.sort((a, b) -> compareMaterialId(allRows.get(a), allRows.get(b)));
        // Marks the whole sibling group before descending, as in the root loop.
        visited.addAll(childIndices);
        for (int seq = 0; seq < childIndices.size(); seq++) {
            int idx = childIndices.get(seq);
            Map<String, Object> child = allRows.get(idx);
            // Below the first level, numbering restarts at 1 for each parent; for example, the
            // children of "1.3" become "1.3.1" and "1.3.2".
            String childLevel = parentLevel + "." + (seq + 1);
            child.put("newLevel", childLevel);
            result.add(child);
            // 递归构建子节点的树形结构
            buildLevelTree(child, childLevel, allRows, visited, result);
        }
    }

    /**
     * 查找子节点的索引，有两种方式(满足其一即可)：
     * 方法1：父节点 ptodependsourceno 等于子节点 dependsourceno
     * 方法2：父节点 csupadjustsourcebillno 等于子节点 cadjustsourcebillno
     * 已访问过的行不再作为子节点，无子节点时返回空列表
     *
     * @param parent    父节点数据
     * @param allRows   所有行数据
     * @param visited   已访问过的行索引集合
     * @return 子节点索引列表
     */
    private List<Integer> findChildIndices(Map<String, Object> parent,
                                           List<Map<String, Object>> allRows,
                                           Set<Integer> visited) {
        // Both values are cast from the row map, where they were stored with row.getString.
        String ptoDepend = (String) parent.get("ptodependsourceno");
        String supAdjust = (String) parent.get("csupadjustsourcebillno");
        List<Integer> childIndices = new ArrayList<>(2);
        
        // 1. ptodependsourceno → dependsourceno 关联
        if (ptoDepend != null && !ptoDepend.isEmpty()) {
            for (int i = 0; i < allRows.size(); i++) {
                // Visited rows are never returned, which also prevents a row from becoming its own
                // child.
                if (visited.contains(i)) continue;
                String depend = (String) allRows.get(i).get("dependsourceno");
                if (ptoDepend.equals(depend)) {
                    childIndices.add(i);
                }
            }
        }
        // 2. csupadjustsourcebillno → cadjustsourcebillno 关联（排除已由方法1找到的行）
        if (supAdjust != null && !supAdjust.isEmpty()) {
            for (int i = 0; i < allRows.size(); i++) {
                // A row matching both rules is added only once, because rows found by the first
                // rule are skipped here.
                if (visited.contains(i) || childIndices.contains(i)) continue;
                String adjBillNo = (String) allRows.get(i).get("cadjustsourcebillno");
                if (supAdjust.equals(adjBillNo)) {
                    childIndices.add(i);
                }
            }
        }
        // Returned unsorted, in row order; callers sort by material before numbering.
        return childIndices;
    }

    /**
     * 按 cmaterial 数值升序比较两行数据
     * 统一用数值解析排序，解析失败时退回字符串比较兜底；空值排在前面
     *
     * @param a 第一行数据
     * @param b 第二行数据
     * @return 负数表示a排在b前面，0表示相等，正数表示a排在b后面
     */
    private int compareMaterialId(Map<String, Object> a, Map<String, Object> b) {
        // Works on the raw cmaterial value stored from the query row.
        Object matA = a.get("cmaterial");
        Object matB = b.get("cmaterial");
        if (matA == null && matB == null) {
            return 0;
        }
        // Nulls sort first, so rows without a material come first among their siblings.
        if (matA == null) return -1;
        if (matB == null) return 1;
        // 统一用数值解析比较，解析失败退回字符串比较兜底
        try {
            // Numeric comparison keeps 9 before 10, which text order would reverse.
            long idA = Long.parseLong(String.valueOf(matA));
            long idB = Long.parseLong(String.valueOf(matB));
            return Long.compare(idA, idB);
        } catch (NumberFormatException e) {
            // Text fallback is used if either value is not a long, so such a pair is compared as
            // text.
            return String.valueOf(matA).compareTo(String.valueOf(matB));
        }
    }

    /**
     * 比较两个 clevel 树形路径字符串的大小（按段比较，段内数值比较）
     * 路径格式如 "0", "1.1", "1.2.1", 按每段数值递增比较，段无法解析为数值时按字符串比较
     * <p>示例：0 < 1.1 < 1.1.1 < 1.2 < 1.2.1</p>
     *
     * @param a 第一个路径
     * @param b 第二个路径
     * @return 负数表示a在前，0表示相等，正数表示a在后
     */
    private static int compareLevelPath(String a, String b) {
        // Null paths sort first; all rows in orderedList have a non-null path.
        if (a == null && b == null) {
            return 0;
        }
        if (a == null) return -1;
        if (b == null) return 1;
        // Splits on literal dots; "1.2.1" becomes ["1","2","1"].
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        int minLen = Math.min(partsA.length, partsB.length);
        for (int i = 0; i < minLen; i++) {
            try {
                // Segments compare as numbers, so "1.10" sorts after "1.9".
                long numA = Long.parseLong(partsA[i]);
                long numB = Long.parseLong(partsB[i]);
                int cmp = Long.compare(numA, numB);
                if (cmp != 0) return cmp;
            } catch (NumberFormatException e) {
                // Text fallback for segments that are not numbers.
                int cmp = partsA[i].compareTo(partsB[i]);
                if (cmp != 0) return cmp;
            }
        }
        // 公共部分都相等，层级深的排在后面（如 1.1 < 1.1.1）
        return Integer.compare(partsA.length, partsB.length);
    }

    /**
     * 从 clevel 树形路径计算实际层级（路径节点数 - 1）
     * 如 "0" -> 0, "1.2" -> 1, "1.2.3" -> 2
     *
     * @param levelPath 树形路径字符串
     * @return 层级值（路径节点数 - 1）
     */
    private int calculateLevelFromPath(String levelPath) {
        // An empty path is treated as level 0, like a root.
        if (levelPath == null || levelPath.isEmpty()) {
            return 0;
        }
        // Counting dots gives depth without splitting, for example "1.2.3" gives 2.
        int dotCount = 0;
        for (int i = 0; i < levelPath.length(); i++) {
            if (levelPath.charAt(i) == '.') {
                dotCount++;
            }
        }
        return dotCount; // 路径节点数 - 1 = 分隔符数量
    }

    /**
     * 安全设置分录字段值
     * 分录中不存在该字段时 setValue 会抛异常，捕获后记录并跳过
     *
     * @param fieldKey 字段Key
     * @param value    字段值
     * @param rowIndex 行索引
     */
    private void setEntryFieldValue(String fieldKey, Object value, int rowIndex) {
        // Null values are not written, so the field keeps its default rather than being cleared.
        if (value == null) {
            return;
        }
        try {
            // Writes at the given row of whichever entry owns the field key; the field keys used
            // here all belong to materialspentry.
            this.getModel().setValue(fieldKey, value, rowIndex);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught; any other error reaches the caller's catch
            // in loadMaterialSupplyData.
            logger.warn("PromiseAnalysisBillPlugin: materialspentry分录不存在字段[" + fieldKey + "], 已跳过");
        }
    }


    /**
     * 加载同产品订单承诺数据到 samemaentry
     * 使用预编译的 {@link #SAME_PROD_FIELD_MAP} 映射表复制字段
     *
     * @param orderData 源订单数据
     */
    private void loadSameProductPromiseData(DynamicObject orderData) {
        // Organisation and material are read as objects because their primary keys drive the
        // filters; order number and sequence are read as strings for the exclusion.
        DynamicObject supplyOrg = orderData.getDynamicObject("supplyorg");
        DynamicObject material = orderData.getDynamicObject("material");
        String currentOrderNo = orderData.getString("orderno");
        String currentOrderSeq = orderData.getString("orderseq");
        // Without both supplyorg and material, samemaentry is left as it was, not cleared.
        if (supplyOrg == null || material == null) {
            logger.info("PromiseAnalysisBillPlugin: 供应组织或产品编码为空, 跳过同产品订单承诺数据加载");
            return;
        }
        // 批量查询同产品的其它订单（过滤条件：供应组织相同, 产品编码相同, 订单状态=COMMITTED, 排除当前订单行）
        List<QFilter> filters = new ArrayList<>(2);
        // The filters match by id and by orderstatus.number, so the order status is matched by its
        // number "COMMITTED".
        filters.add(new QFilter("supplyorg.id", "=", supplyOrg.getPkValue()));
        filters.add(new QFilter("material.id", "=", material.getPkValue()));
        filters.add(new QFilter("orderstatus.number", "=", COMMITTED_STATUS));
        // 排除订单编号与订单行号都与当前订单相同的记录
        if (currentOrderNo != null && !currentOrderNo.isEmpty() && currentOrderSeq != null && !currentOrderSeq.isEmpty()) {
            // The or/and calls attach the nested conditions to orderNoNotEquals, giving: orderno ≠
            // X, or (orderno = X and orderseq ≠ Y). For the current order SO1/2, SO1/1 and SO2/2
            // are kept and only SO1/2 is dropped.
            QFilter orderNoNotEquals = new QFilter("orderno", "!=", currentOrderNo);
            QFilter orderNoEquals = new QFilter("orderno", "=", currentOrderNo);
            QFilter orderSeqNotEquals = new QFilter("orderseq", "!=", currentOrderSeq);
            orderNoEquals.and(orderSeqNotEquals);
            orderNoNotEquals.or(orderNoEquals);
            filters.add(orderNoNotEquals);
        }
        // The select comes from the map keys and results are ordered by orderno, which sets the
        // row order in samemaentry.
        DynamicObject[] orders = BusinessDataServiceHelper.load(
                "mps_orderpoolmodel",
                buildPromiseQuerySelect(),
                filters.toArray(new QFilter[0]),
                "orderno"
        );

        populatePromiseEntry("samemaentry", SAME_PROD_FIELD_MAP, orders);

    }

    /**
     * 加载其它产品订单承诺数据到 othermaentry
     * 使用预编译的 {@link #OTHER_PROD_FIELD_MAP} 映射表复制字段
     *
     * @param orderData 当前订单数据
     */
    private void loadOtherProductPromiseData(DynamicObject orderData) {
        // Material is optional here; without it there is no material exclusion, so orders for the
        // same product can also appear.
        DynamicObject supplyOrg = orderData.getDynamicObject("supplyorg");
        DynamicObject planWorkcenter = orderData.getDynamicObject("planworkcenter");
        DynamicObject material = orderData.getDynamicObject("material");
        // Without supplyorg or planworkcenter the entry is left as it was, not cleared.
        if (supplyOrg == null || planWorkcenter == null) {
            logger.info("PromiseAnalysisBillPlugin: 供应组织或计划工作中心为空, 跳过其它产品订单承诺数据加载");
            return;
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("supplyorg.id", "=", supplyOrg.getPkValue()));
        filters.add(new QFilter("planworkcenter.id", "=", planWorkcenter.getPkValue()));
        filters.add(new QFilter("orderstatus.number", "=", COMMITTED_STATUS));
        if (material != null) {
            // Excludes every order for the current product, the current order included, because
            // the current order has this material.
            filters.add(new QFilter("material.id", "!=", material.getPkValue()));
        }

        DynamicObject[] orders = BusinessDataServiceHelper.load(
                "mps_orderpoolmodel",
                buildPromiseQuerySelect(),
                filters.toArray(new QFilter[0]),
                "orderno"
        );

        populatePromiseEntry("othermaentry", OTHER_PROD_FIELD_MAP, orders);

    }

    /**
     * 构建订单承诺查询 select 字段
     * 从映射表键集合自动构建，无需手动维护字段列表
     *
     * @return 逗号分隔的 select 字段串
     */
    private static String buildPromiseQuerySelect() {
        // Produces "id,reqorg,orderno,orderseq,...,customer" in the map's insertion order; the
        // other-product load reuses it because both maps share these keys.
        StringBuilder sb = new StringBuilder("id");
        for (String srcField : SAME_PROD_FIELD_MAP.keySet()) {
            sb.append(",").append(srcField);
        }
        return sb.toString();
    }

    /**
     * 将订单承诺数据通过映射表填充到指定分录
     * <p>根据 {@link #PROMISE_BD_FIELDS} 区分基础资料字段（设置 pkValue）和基本数据字段（直接 setValue）</p>
     * <p><b>其它产品(othermaentry)特殊处理</b>：otsupplyorg 从 order.reqorg 获取</p>
     *
     * @param entryKey  分录Key（samemaentry / othermaentry）
     * @param fieldMap  字段映射表（源字段 → 分录字段Key）
     * @param orders    查询结果
     */
    private void populatePromiseEntry(String entryKey, Map<String, String> fieldMap, DynamicObject[] orders) {
        // The entry is cleared before the empty check, so no matches leaves it empty rather than
        // stale.
        this.getModel().deleteEntryData(entryKey);
        if (orders == null || orders.length == 0) {
            logger.info("PromiseAnalysisBillPlugin: " + entryKey + " 未查询到订单承诺数据");
            return;
        }
        for (int i = 0; i < orders.length; i++) {
            DynamicObject order = orders[i];
            // The returned index is ignored; the loop counter i is used as the row index, which
            // matches because the entry was just cleared and rows are appended in order.
            this.getModel().createNewEntryRow(entryKey);
            // 遍历映射表复制所有字段
            for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                String srcField = entry.getKey();
                String entryFieldKey = entry.getValue();
                Object value = order.get(srcField);
                if (value == null) {
                    continue;
                }
                // 基础资料字段设置 pkValue
                if (PROMISE_BD_FIELDS.contains(srcField) && value instanceof DynamicObject) {
                    // Base-data sources, customer included, are written as primary keys.
                    this.getModel().setValue(entryFieldKey, ((DynamicObject) value).getPkValue(), i);
                } else {
                    // Any other value, such as a date, quantity or number, is written as loaded.
                    this.getModel().setValue(entryFieldKey, value, i);
                }
            }
            // otsupplyorg 特殊处理：从 order(mps_orderpoolmodel).reqorg 获取
            if ("othermaentry".equals(entryKey)) {
                // Each other-product row's otsupplyorg receives that order's requiring
                // organisation.
                DynamicObject reqOrg = order.getDynamicObject("reqorg");
                if (reqOrg != null) {
                    this.getModel().setValue("otsupplyorg", reqOrg.getPkValue(), i);
                }
            }
        }
        logger.info("PromiseAnalysisBillPlugin: " + entryKey + " 成功填充" + orders.length + "行订单承诺数据");
    }

    /**
     * 发送统计卡片数据
     * <p>以 materialspentry 分录中的物料为过滤条件查询 mrp_matsupanalysis，按物料属性（外购/内协）分组统计，
     * 并通过自定义控件发送到前端以渲染统计卡片</p>
     */
    private void sendStatisticCardData() {
        // All failures are logged and swallowed, and the card then keeps whatever it showed
        // before.
        try {
            long orgId = RequestContext.get().getOrgId();
            // 查找最新的计划运算号
            DynamicObject runLog = findLatestRunLog(orgId);
            if (runLog == null) {
                logger.info("PromiseAnalysisBillPlugin: 未找到计划运算号, 跳过统计卡片");
                return;
            }
            // 构建 QFilter 查询条件
            List<QFilter> filterList = new ArrayList<>(4);
            filterList.add(new QFilter("runlog", "=", runLog.getPkValue()));
            // 需求组织过滤
            DynamicObject reqorg = (DynamicObject) this.getModel().getValue("reqorg");
            if (reqorg != null) {
                filterList.add(new QFilter("entryentity.reqorg", "=", reqorg.getPkValue()));
            }

            // 从当前表单 materialspentry 分录收集物料ID作为过滤条件
            Set<Object> materialIds = new LinkedHashSet<>(2);
            // Material ids come from the entry that loadEntryDataForNewBill has just filled, or
            // that was loaded with the bill.
            int rowCount = this.getModel().getEntryRowCount("materialspentry");
            for (int i = 0; i < rowCount; i++) {
                DynamicObject mat = (DynamicObject) this.getModel().getValue("cmaterial", i);
                if (mat != null) {
                    materialIds.add(mat.getPkValue());
                }
            }
            // 物料ID为空时统计卡片显示为空
            if (materialIds.isEmpty()) {
                logger.info("PromiseAnalysisBillPlugin: materialspentry分录无数据, 统计卡片显示为空");
                // Resets the fields and sends an all-zero pair of cards so the control does not
                // keep earlier numbers.
                this.purTotal = 0;
                this.purShortage = 0;
                this.collTotal = 0;
                this.collShortage = 0;
                // The early return above, taken when no run log exists, sends nothing and leaves
                // the fields unchanged.
                sendMaterialAttrCardGroupData(0, 0, 0, 0);
                return;
            }
            filterList.add(new QFilter("entryentity.material", "in", materialIds));
            // 查询 materialattr 与周期数据字段，P1~P52 周期的短缺在程序里判断
            String selectFields = "entryentity.materialattr materialattr, entryentity.weeklydata_tag datatag";

            // These locals have the same names as the fields; they are counted here and copied to
            // the fields only after the query completes.
            int purTotal = 0;
            int purShortage = 0;
            int collTotal = 0;
            int collShortage = 0;

            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "PromiseAnalysisBillPlugin.sendStatisticCardData",
                    MRP_MAT_SUP_ANALYSIS,
                    selectFields,
                    filterList.toArray(new QFilter[0]),
                    null
            )) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    String attr = row.getString("materialattr");
                    String dataTag = row.getString("datatag");
                    // Each row decodes its own compressed period data; a row that fails to decode
                    // counts as not short.
                    boolean isShort = checkShortageInRange(dataTag);
                    if (MATERIAL_ATTR_PURCHASED.equals(attr)) {
                        purTotal++;
                        if (isShort) {
                            purShortage++;
                        }
                    } else if (MATERIAL_ATTR_COLLABORATIVE.equals(attr)) {
                        collTotal++;
                        if (isShort) {
                            collShortage++;
                        }
                    }
                }
            }

            // The fields are written after a successful query only, so an exception keeps their
            // previous values.
            this.purTotal = purTotal;
            this.purShortage = purShortage;
            this.collTotal = collTotal;
            this.collShortage = collShortage;
            // 发送统计卡片组数据到前端
            sendMaterialAttrCardGroupData(purTotal, purShortage, collTotal, collShortage);
            // The localised pattern takes four values in order: purchased total, purchased
            // shortages, collaborative total, collaborative shortages.
            logger.info("PromiseAnalysisBillPlugin: " + String.format(ResManager.loadKDString("统计卡片数据发送完成, 外购件=%1$s(短缺%2$s), 内协件=%3$s(短缺%4$s)", "PromiseAnalysisBillPlugin_4", CUR_PROJECT, new Object[0]), purTotal, purShortage, collTotal, collShortage));
        } catch (Exception ex) {
            logger.error("PromiseAnalysisBillPlugin: 统计卡片数据发送异常", ex);
        }
    }

    /**
     * 判断周期数据字符串中 P1~P52 范围是否存在短缺（索引5处的值小于0）
     * <p>数据格式：JSON二维数组 [[periodSeq, ?, ?, ?, ?, shortageQty, ...], ...]</p>
     * <p>周期序号在索引0处，短缺判断值在索引5处</p>
     *
     * @param dataTag weeklydata_tag 字段的压缩字符串（Base64 + GZIP）
     * @return 存在短缺返回true，否则false
     */
    private boolean checkShortageInRange(String dataTag) {
        // Missing data counts as no shortage.
        if (dataTag == null || dataTag.isEmpty()) {
            return false;
        }
        try {
            // Base64 解码后 GZIP 解压得到 JSON 字符串
            byte[] compressed = Base64.getDecoder().decode(dataTag);
            String jsonStr = gzipDecompress(compressed);
            // The decoded text must be a JSON array of arrays; item access assumes each element is
            // itself an array.
            JSONArray jsonArray = JSON.parseArray(jsonStr);
            if (jsonArray == null || jsonArray.isEmpty()) {
                return false;
            }
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONArray item = jsonArray.getJSONArray(i);
                // Index 0 holds the period sequence; entries outside
                // PERIOD_START_SEQ..PERIOD_END_SEQ are skipped.
                int seq = item.getIntValue(0);
                if (seq < PERIOD_START_SEQ || seq > PERIOD_END_SEQ) {
                    continue;
                }
                // Index 5 is the value tested; any negative amount is a shortage. For example
                // [3,…,-5] returns true, while [60,…,-5] is skipped as out of range.
                BigDecimal shortage = item.getBigDecimal(5);
                if (shortage != null && shortage.compareTo(BigDecimal.ZERO) < 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.warn("PromiseAnalysisBillPlugin: 解压统计数据异常", e);
        }
        return false;
    }

    /**
     * GZIP 解压字节数组为 UTF-8 字符串，输入为空时返回空串
     *
     * @param compressed GZIP 压缩数据
     * @return 解压后的字符串
     */
    private static String gzipDecompress(byte[] compressed) {
        // An empty input gives "", which parses to no array, so the data counts as not short.
        if (compressed == null || compressed.length == 0) {
            return "";
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
        // Reads in 1024-byte chunks until end of stream and decodes the collected bytes as UTF-8.
        try (GZIPInputStream gzip = new GZIPInputStream(bis)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = gzip.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            // IOException is rethrown unchecked; checkShortageInRange catches it and returns
            // false.
            throw new RuntimeException("GZIP decompress failed", e);
        }
    }

    /**
     * 发送产能瓶颈卡片数据
     */
    private void sendCapacityBottleneckCardData() {
        try {
            // The payload is built from fixed entries: a warning status, localised texts and two
            // work centres with ids "1" and "2".
            JSONObject capacityBottleneck = new JSONObject();
            capacityBottleneck.put("status", "warning");
            capacityBottleneck.put("statusText", ResManager.loadKDString("产能不满足", "PromiseAnalysisBillPlugin_5", CUR_PROJECT, new Object[0]));
            capacityBottleneck.put("summaryText", ResManager.loadKDString("2个工作中心超负荷", "PromiseAnalysisBillPlugin_6", CUR_PROJECT, new Object[0]));
            JSONArray workCenters = new JSONArray();
            JSONObject wc1 = new JSONObject();
            wc1.put("id", "1");
            wc1.put("name", ResManager.loadKDString("装配线A", "PromiseAnalysisBillPlugin_7", CUR_PROJECT, new Object[0]));
            workCenters.add(wc1);
            JSONObject wc2 = new JSONObject();
            wc2.put("id", "2");
            wc2.put("name", ResManager.loadKDString("机加工车间", "PromiseAnalysisBillPlugin_8", CUR_PROJECT, new Object[0]));
            workCenters.add(wc2);
            capacityBottleneck.put("workCenters", workCenters);
            // 保存产能瓶颈数据状态供统计使用
            this.capacityHasData = workCenters.size() > 0;
            this.capacityHasWarning = "warning".equals(capacityBottleneck.getString("status"));
            JSONObject data = new JSONObject();
            data.put("capacityBottleneck", capacityBottleneck);
            // The payload is sent under the key "capacityBottleneck" to the capacitybottleneck
            // control.
            CustomControl control = this.getControl(CAPACITY_BOTTLENECK_CONTROL);
            control.setData(data);
            logger.info("PromiseAnalysisBillPlugin: 产能瓶颈卡片数据发送完成");
        } catch (Exception ex) {
            logger.error("PromiseAnalysisBillPlugin: 产能瓶颈卡片数据发送异常", ex);
        }
    }

    /**
     * 发送物料属性统计卡片组数据到前端（外购件和内协件两张卡片放在同一控件中）
     *
     * @param purTotal      外购件总数
     * @param purShortage   外购件短缺数
     * @param collTotal     内协件总数
     * @param collShortage  内协件短缺数
     */
    private void sendMaterialAttrCardGroupData(int purTotal, int purShortage, int collTotal, int collShortage) {
        // Labels and patterns are loaded once and shared by both cards.
        String satisfyLabel = ResManager.loadKDString("满足", "PromiseAnalysisBillPlugin_10", CUR_PROJECT, new Object[0]);
        String notSatisfyLabel = ResManager.loadKDString("不满足", "PromiseAnalysisBillPlugin_11", CUR_PROJECT, new Object[0]);
        String purTitle = ResManager.loadKDString("外购件", "PromiseAnalysisBillPlugin_2", CUR_PROJECT, new Object[0]);
        String collTitle = ResManager.loadKDString("内协件", "PromiseAnalysisBillPlugin_3", CUR_PROJECT, new Object[0]);
        // totalTextPattern takes one value, the total; alertPattern takes the shortage count, the
        // card title and the "not satisfied" label, in that order.
        String totalTextPattern = ResManager.loadKDString("共%s种物料", "PromiseAnalysisBillPlugin_9", CUR_PROJECT, new Object[0]);
        String alertPattern = ResManager.loadKDString("%1$s种%2$s%3$s", "PromiseAnalysisBillPlugin_12", CUR_PROJECT, new Object[0]);

        // 构建前端卡片组 JSON 数据
        JSONObject data = new JSONObject();
        data.put("clickable", false);
        data.put("multiple", false);
        data.put("direction", "horizontal");
        // The timestamp changes on every send, so each payload differs from the last one even when
        // the counts are equal.
        data.put("randomId", String.valueOf(System.currentTimeMillis()));

        JSONArray cards = new JSONArray();

        // 外购件卡片（绿色=满足，红色=不满足）
        cards.add(buildSingleCardJson(CARD_ID_PUR, purTitle, purTotal, purShortage, satisfyLabel, notSatisfyLabel, totalTextPattern, alertPattern));

        // 内协件卡片（绿色=满足，红色=不满足）
        cards.add(buildSingleCardJson(CARD_ID_COLL, collTitle, collTotal, collShortage, satisfyLabel, notSatisfyLabel, totalTextPattern, alertPattern));

        data.put("cards", cards);

        // 发送到统计卡片控件
        CustomControl control = this.getControl(MATATTR_STATISTIC_CONTROL);
        // Both cards go to the one purstatistic control in a single payload.
        control.setData(data);
    }

    /**
     * 构建单个统计卡片的 JSON 数据
     */
    private JSONObject buildSingleCardJson(String cardId, String title, int total, int shortage,
                                            String satisfyLabel, String notSatisfyLabel,
                                            String totalTextPattern, String alertPattern) {
        // The card's width and selected state are fixed; only the title, counts and alert vary.
        JSONObject card = new JSONObject();
        card.put("id", cardId);
        card.put("title", title);
        // For example, a total of 10 gives the pattern filled with 10.
        card.put("totalText", String.format(totalTextPattern, total));

        JSONArray segments = new JSONArray();
        // 绿色：满足的物料数 = total - shortage
        JSONObject seg1 = new JSONObject();
        // The satisfied segment is total minus shortage; with 10 rows and 3 short, the segments
        // are 7 and 3.
        seg1.put("value", total - shortage);
        seg1.put("color", "#52c41a");
        seg1.put("label", satisfyLabel);
        segments.add(seg1);

        // 红色：不满足的物料数 = shortage
        JSONObject seg2 = new JSONObject();
        seg2.put("value", shortage);
        seg2.put("color", "#ff4d4f");
        seg2.put("label", notSatisfyLabel);
        segments.add(seg2);

        card.put("segments", segments);
        card.put("width", 450);
        card.put("selected", false);
        // The alert is added only when at least one row is short; otherwise the card has no alert
        // key.
        if (shortage > 0) {
            JSONObject alert = new JSONObject();
            alert.put("message", String.format(alertPattern, shortage, title, notSatisfyLabel));
            card.put("alert", alert);
        }
        return card;
    }
}
