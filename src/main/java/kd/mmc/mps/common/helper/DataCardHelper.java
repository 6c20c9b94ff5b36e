/*
 * Data cards of a scene page: their styles, their filters (a condition from the condition
 * designer on the card's source entity), the data-permission filters they count within, and the
 * counts themselves.
 */
package kd.mmc.mps.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The style maps are plain nested maps keyed by short property names ("bc", "border", "fc", "w").
 * The count methods combine a card's own condition with a permission filter obtained from the two
 * permission methods.
 */
public class DataCardHelper {
    /** 数据卡类型：过滤数据卡 */
    private static final String FILTER_CARD = "1";
    private static final String DEFAULT_BG_COLOR = "#FFFFFF";
    private static final String DEFAULT_NUM_COLOR = "#212121";
    /**
     * Selection is shown only by this border; unselected cards get an empty border string, which
     * clears it.
     */
    private static final String SELECTED_BORDER = "2px solid #165DFF";

    /** 数据卡行样式：各卡平分一行，选中的卡加边框 */
    public static Map<String, Object> getDataCardRowCustomeStyle(List<String> bgColors, Integer selectedIndex) {
        // One style entry is built per color, in list order, so index i of bgColors is the i-th
        // card. A blank color falls back to white, and only the card at selectedIndex gets the
        // border, none at all when selectedIndex is null.
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i < bgColors.size(); i++) {
            Map<String, Object> item = new HashMap<>();
            item.put("bc", StringUtils.isBlank(bgColors.get(i)) ? DEFAULT_BG_COLOR : bgColors.get(i));
            item.put("border", selectedIndex != null && selectedIndex == i ? SELECTED_BORDER : "");
            items.add(item);
        }
        Map<String, Object> style = new HashMap<>();
        // The width uses integer division: three cards give 100 / 3 = 33, so each is "33%" and the
        // widths add up to 99%.
        style.put("w", 100 / bgColors.size() + "%");
        style.put("items", items);
        return style;
    }

    /** 单张数据卡各子控件的个性化属性 */
    public static Map<String, Object> getDataCardCustomProperties(boolean selected, String numColor, String bgColor, String icon, String tips) {
        Map<String, Object> card = new HashMap<>();
        card.put("bc", StringUtils.isBlank(bgColor) ? DEFAULT_BG_COLOR : bgColor);
        card.put("border", selected ? SELECTED_BORDER : "");
        Map<String, Object> num = new HashMap<>();
        num.put("fc", StringUtils.isBlank(numColor) ? DEFAULT_NUM_COLOR : numColor);
        Map<String, Object> iconProps = new HashMap<>();
        iconProps.put("fontClass", icon);
        Map<String, Object> name = new HashMap<>();
        name.put("tips", tips);
        // Each key names the sub-control that its property map applies to: the card panel gets
        // background and border, the number gets its font color, the icon its font class, and the
        // name its tips.
        Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("flexdatacardinfo", card);
        fieldMap.put("datacardnum", num);
        fieldMap.put("icondatacard", iconProps);
        fieldMap.put("datacardname", name);
        return fieldMap;
    }

    public static boolean isFilterCard(String type) {
        return FILTER_CARD.equals(type);
    }

    /** 过滤数据卡的数量：来源实体中满足卡片条件及基础过滤条件的数据条数 */
    public static int calFilterDataCard(String conditionJson, String entityNumber, QFilter baseFilter) {
        if (StringUtils.isBlank(entityNumber)) {
            return 0;
        }
        // The filter starts from one that is always true, so the card condition and the base
        // filter are chained onto it with and().
        QFilter filter = new QFilter("1", "=", 1);
        filter.and(getDataCardFilter(conditionJson, entityNumber));
        filter.and(baseFilter);
        // The count is the size of the list of primary keys returned, so every matching key is
        // fetched in order to count it.
        return QueryServiceHelper.queryPrimaryKeys(entityNumber, new QFilter[]{filter}, null, -1).size();
    }

    /** 条件设计器的条件（CRCondition JSON）转为来源实体上的过滤条件，无条件时返回null */
    public static QFilter getDataCardFilter(String conditionJson, String entityNumber) {
        if (StringUtils.isBlank(conditionJson) || StringUtils.isBlank(entityNumber)) {
            return null;
        }
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        // The condition's filter rows are built against entityNumber's metadata, so the field keys
        // in the JSON are resolved as properties of that entity; getQFilter is read only after
        // buildFilter has run.
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition.getFilterCondition());
        builder.buildFilter();
        return builder.getQFilter();
    }

    /** 基础资料的数据权限：有权组织可用的数据 */
    public static QFilter getListDataPermFilterForBaseData(String entityNumber, List<Long> permOrgs) {
        // The base data service turns the given org ids into a filter on entityNumber.
        return BaseDataServiceHelper.getBaseDataFilter(entityNumber, permOrgs, false);
    }

    /** 单据列表的数据权限（数据规则），没有规则时返回null */
    public static QFilter getBillListDataPermFilter(String entityNumber) {
        // The rules are looked up for the current request's user under the app number "mps" and
        // entityNumber.
        return PermissionServiceHelper.getDataPermission(RequestContext.get().getCurrUserId(), "mps", entityNumber);
    }
}
