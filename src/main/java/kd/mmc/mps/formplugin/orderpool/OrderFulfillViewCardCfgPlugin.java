/*
 * Seeds a scene configuration (mps_scenecustomcfg) for the order fulfillment view the first time
 * the form opens in an organization. preOpenForm looks for an enabled configuration usable by the
 * current org. Only when none exists does createSceneCfg build one from the org's order status
 * configuration: one navigation entry pointing at the mps_orderfulfillview form, and one data card
 * per status row flagged fulfillviewctrl. Each card gets a filter on orderstatus.number built by
 * buildConditionJson, plus a background colour and icon picked by cycling through THEMES. If no
 * status configuration exists, the opening is cancelled with a message and nothing is saved.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 订单池初始化语义场景配置
 */
public class OrderFulfillViewCardCfgPlugin extends AbstractFormPlugin {

    /**
     * Pairs a card background colour code with the icon codes that may be shown on it;
     * createSceneCfg copies both into each data card entry.
     */
    private static class ColorTheme {
        final String bgColor;
        final List<String> icons;

        ColorTheme(String bgColor, List<String> icons) {
            this.bgColor = bgColor;
            this.icons = icons;
        }
    }

    // 数据卡片的背景色与对应的图标组
    private static final List<ColorTheme> THEMES = Arrays.asList(
            new ColorTheme("1", Arrays.asList("1", "2", "3", "4")),
            new ColorTheme("4", Arrays.asList("1", "2", "3", "4")),
            new ColorTheme("2", Arrays.asList("11", "12", "13", "14")),
            new ColorTheme("3", Arrays.asList("21", "22", "23")),
            new ColorTheme("5", Arrays.asList("31", "32", "33", "34", "35"))
    );
    /**
     * Runs before the form is shown, so a missing configuration is created, or the opening
     * cancelled, before the form loads its data. Any existing enabled configuration, even one
     * holding no cards, suppresses creation entirely.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        long userId = UserServiceHelper.getCurrentUserId(); // 用户id
        long orgId = RequestContext.get().getOrgId(); // 当前组织id
        // The base-data filter limits the lookup to configurations the current org may use, not
        // only those it created.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("mps_scenecustomcfg", orgId);
        QFilter enableFilter = new QFilter("enable", "=",  "1");
        // 检查是否已存在
        DynamicObject existingCfg = BusinessDataServiceHelper.loadSingle(
                "mps_scenecustomcfg",
                new QFilter[] {orgFilter,enableFilter});
        if(existingCfg == null){
            createSceneCfg(userId,orgId,e);
        }
    }
    /**
     * 创建语义场景配置
     *
     * 从订单状态配置中获取数据来创建
     */
    private void createSceneCfg(long userId, long orgId,PreOpenFormEventArgs e){
        // 创建配置
        DynamicObject scenecustomcfg=  BusinessDataServiceHelper.newDynamicObject("mps_scenecustomcfg");

        /** 获取mps应用编码信息 */
        DynamicObject mpsApp  = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id",
                new QFilter[] {new QFilter("number", "=","mps")});
        /** 获取订单履约视图表单 */
        DynamicObject orderfulfillFormMeta  = BusinessDataServiceHelper.loadSingle("bos_formmeta", "id",
                new QFilter[] {new QFilter("number", "=","mps_orderfulfillview")});
        /** 获取订单状态配置 */
        QFilter orgFilter  = BaseDataServiceHelper.getBaseDataFilter("mps_orderstatuscfg", orgId);
        // Only one status configuration usable by the org is read. The listed fields limit what is
        // loaded, so any further field read from these rows must be added to this list.
        DynamicObject statusCfg  = BusinessDataServiceHelper.loadSingle("mps_orderstatuscfg","entryentity,entryentity.statusseq,orderstatus,fulfillviewctrl,fulfillviewdesc",
                new QFilter[] {orgFilter});
        // The check comes before any field is set, so a cancelled opening leaves nothing
        // half-built and the new object is discarded unsaved.
        if(statusCfg==null){
            e.setCancelMessage(ResManager.loadKDString("当前组织下没有可用的订单状态配置","OrderFulfillViewCardCfgPlugin_0", "mmc-mps-formplugin"));
            e.setCancel(true);
            return;
        }

        // 设置基本信息
        scenecustomcfg.set("createorg", orgId);
        scenecustomcfg.set("creator", userId);
        scenecustomcfg.set("name", ResManager.loadKDString("订单池场景配置","OrderFulfillViewCardCfgPlugin_1", "mmc-mps-formplugin")); // 默认名称
        scenecustomcfg.set("number", "mps_orderpool_1");
        scenecustomcfg.set("belongapp", mpsApp.getPkValue());
        scenecustomcfg.set("isdefault", false);
        scenecustomcfg.set("enable", "1");
        // 先生成主键，主数据id指向自身
        scenecustomcfg.set("id", DB.genGlobalLongId());
        scenecustomcfg.set("masterid", scenecustomcfg.get("id"));
        // 数据状态
        scenecustomcfg.set("status", "A");
        // 控制策略
        scenecustomcfg.set("ctrlstrategy", "5");

        // 表单入口
        DynamicObjectCollection navEntry =  scenecustomcfg.getDynamicObjectCollection("naventry");
        DynamicObject newNavEntry = navEntry.addNew();
        newNavEntry.set("navname", ResManager.loadKDString("订单履约视图","OrderFulfillViewCardCfgPlugin_2", "mmc-mps-formplugin"));
        newNavEntry.set("navicon", "6");
        newNavEntry.set("navtargetform", orderfulfillFormMeta.getPkValue());
        newNavEntry.set("navisdefault", true);


        // 获取订单状态配置分录，并根据新订单视图创建语义场景
        DynamicObjectCollection statusCfgEntry =  statusCfg.getDynamicObjectCollection("entryentity");
        statusCfgEntry.sort((o1, o2) -> {
            Long seq1 = o1.getLong("statusseq");
            Long seq2 = o2.getLong("statusseq");
            return seq1.compareTo(seq2);
        });
        statusCfgEntry.sort(Comparator.comparing(o -> o.getLong("statusseq")));
        // Rows sharing a statusseq are reduced to the first one in sorted order. For sequences 10,
        // 10, 20 the cards come from the first 10 row and the 20 row.
        List<DynamicObject> statusCfgList = statusCfgEntry.stream().filter(distinctByKey(o -> o.getLong("statusseq"))).collect(Collectors.toList());
        for (int i = 0; i < statusCfgList.size(); i++) {
            // Rows without fulfillviewctrl produce no card but still use up an index. The colour
            // and icon of later cards therefore depend on their position among all distinct rows,
            // not among the cards.
            if(statusCfgList.get(i).getBoolean("fulfillviewctrl")) {
                DynamicObject orderStatus = statusCfgList.get(i).getDynamicObject("orderstatus");
                DynamicObjectCollection datacardEntry =  scenecustomcfg.getDynamicObjectCollection("datacardentry");
                DynamicObject newDatacardEntry = datacardEntry.addNew();
                String name = statusCfgList.get(i).getString("fulfillviewdesc");
                newDatacardEntry.set("datacardname", name);
                newDatacardEntry.set("datacardbelongform", orderfulfillFormMeta.getPkValue());
                newDatacardEntry.set("datacardtype", "1");
                newDatacardEntry.set("datacardsrc", "mps_orderpoolmodel");
                String statusNumber = orderStatus.getString("number");
                // 构建默认条件过滤
                String desc = ResManager.loadKDString("订单状态.编码 等于 %s","OrderFulfillViewCardCfgPlugin_3", "mmc-mps-formplugin",statusNumber);
                // The stored filter JSON and its readable description are kept side by side in the
                // card entry.
                String conditionJson = buildConditionJson("orderstatus.number","67",statusNumber,desc);
                newDatacardEntry.set("datacardfilterdesc", desc);
                newDatacardEntry.set("datacardfilter_tag", conditionJson);
                newDatacardEntry.set("datacardnumcolor", "1");
                // 循环使用色系，同一色系内循环图标
                ColorTheme currentTheme = THEMES.get(i % THEMES.size());
                String icon = currentTheme.icons.get(i % currentTheme.icons.size());

                newDatacardEntry.set("datacardbgcolor", currentTheme.bgColor);
                newDatacardEntry.set("datacardicon", icon);
            }
        }
        // 保存数据
        SaveServiceHelper.save(new DynamicObject[] {scenecustomcfg});
    }
    /**
     * 构建过滤条件
     */
    private String buildConditionJson(String fieldName,String compareType,Object value,String desc) {
        // Wraps one field/compare/value row in a FilterCondition and a CRCondition, then
        // serializes it to JSON. The expression text is always fieldName = value whatever
        // compareType is passed, while desc becomes the translated expression; status A01 gives
        // orderstatus.number = A01.
        SimpleFilterRow simpleRow = new SimpleFilterRow();
        simpleRow.setFieldName(fieldName);
        simpleRow.setCompareType(compareType);
        FilterValue filterValue = new FilterValue();
        filterValue.setValue(value);
        simpleRow.setValue(java.util.Collections.singletonList(filterValue));
        FilterCondition filterCondition = new FilterCondition();
        filterCondition.addFilterRow(simpleRow);
        CRCondition crCondition = new CRCondition();
        String expression = fieldName + " = "+value;
        crCondition.setFilterCondition(filterCondition);
        crCondition.setExprTran(desc);
        crCondition.setExpression(expression);
        return SerializationUtils.toJsonString(crCondition);
    }

    /**
     * Returns a stateful predicate that passes an element only the first time its key is seen.
     * Each call creates a fresh set, so one predicate must not be reused across streams.
     */
    public static <T> Predicate<T> distinctByKey(
            Function<? super T, ?> keyExtractor) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }
}
