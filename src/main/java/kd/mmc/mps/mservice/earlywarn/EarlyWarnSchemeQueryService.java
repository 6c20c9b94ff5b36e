/*
 * Queries the early-warning schemes (mps_earlywarnscheme) of a business app: the "today's focus"
 * cards with the number of documents each enabled scheme matches, and the documents one scheme
 * matches. A scheme names its data source entity and keeps its condition as designer JSON.
 */
package kd.mmc.mps.mservice.earlywarn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Both public queries read only enabled schemes of the given app and count or list through
 * queryMatchedIds, so a card's value and the ids later returned for that card come from the same
 * condition.
 */
public class EarlyWarnSchemeQueryService {

    private static final String SCHEME_ENTITY = "mps_earlywarnscheme";
    /**
     * queryMatchedIds needs datasource and condition_tag, so any scheme passed to it must be
     * queried with at least these fields.
     */
    private static final String SCHEME_FIELDS = "id,name,group,label,datasource,condition_tag";

    /**
     * 今日关注：应用下每个启用的预警方案一张卡片（标题、分组、标签、命中单据数、数据源）。
     */
    public Map<String, Object> queryTodayFocusData(String bizAppNumber) {
        List<Map<String, Object>> cards = new ArrayList<>();
        // Cards come in scheme number order; each card runs its own query on its data source, so
        // the cost grows with the number of enabled schemes.
        for (DynamicObject scheme : QueryServiceHelper.query(SCHEME_ENTITY, SCHEME_FIELDS,
                new QFilter[]{new QFilter("bizapp", "=", bizAppNumber), new QFilter("enable", "=", "1")}, "number")) {
            Map<String, Object> card = new LinkedHashMap<>();
            card.put("groupTitle", scheme.getString("group"));
            card.put("title", scheme.getString("name"));
            card.put("label", scheme.getString("label"));
            // The value is only the count of matched ids, e.g. three matching documents give 3.
            card.put("value", queryMatchedIds(scheme).size());
            card.put("dataSourceId", scheme.getString("datasource"));
            cards.add(card);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("cards", cards);
        return result;
    }

    /**
     * 按卡片的标题、分组和标签找到预警方案，返回其命中的单据ID（ids）和数据源实体（dataSourceId）。
     */
    public Map<String, Object> queryMatchedDocIdsByScheme(String bizAppNumber, String title, String groupTitle, String label) {
        // Name must match; group and label narrow the search only when they are not null.
        QFilter filter = new QFilter("bizapp", "=", bizAppNumber).and(new QFilter("enable", "=", "1"))
                .and(new QFilter("name", "=", title));
        if (groupTitle != null) {
            filter.and(new QFilter("group", "=", groupTitle));
        }
        if (label != null) {
            filter.and(new QFilter("label", "=", label));
        }
        DynamicObject scheme = QueryServiceHelper.queryOne(SCHEME_ENTITY, SCHEME_FIELDS, new QFilter[]{filter});
        Map<String, Object> result = new HashMap<>();
        // With no matching scheme the caller gets an empty ids list and a null dataSourceId
        // instead of an exception.
        result.put("ids", scheme == null ? new ArrayList<>() : queryMatchedIds(scheme));
        result.put("dataSourceId", scheme == null ? null : scheme.getString("datasource"));
        return result;
    }

    private List<Object> queryMatchedIds(DynamicObject scheme) {
        String dataSource = scheme.getString("datasource");
        String conditionJson = scheme.getString("condition_tag");
        QFilter filter = null;
        // A blank condition leaves the filter null, so every row of the data source counts as
        // matched.
        if (StringUtils.isNotBlank(conditionJson)) {
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            // The designer condition is resolved against the data source entity's metadata;
            // buildFilter has to run before getQFilter can return the filter.
            FilterBuilder builder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(dataSource),
                    condition.getFilterCondition());
            builder.buildFilter();
            filter = builder.getQFilter();
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject doc : QueryServiceHelper.query(dataSource, "id", filter == null ? null : new QFilter[]{filter})) {
            ids.add(doc.get("id"));
        }
        return ids;
    }
}
