// Replacement for the outside MRP module's conversion (BOTP) helper. The store's botp_convertrule
// rows stand for the rule metadata: sourceentity, targetentity, ordertype (blank: every type),
// entry (the target entry that gets one row per source), qtyfield (the target field of the pushed
// quantity) and fieldmap rows (target field <- source field).
package kd.mpscmm.msplan.mrp.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BOTPHelper {
    private static final String RULE = "botp_convertrule";

    public static List<ConvertRuleElement> getRules(String sourceEntity, String targetEntity) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        QFilter filter = new QFilter("sourceentity", "=", sourceEntity).and("targetentity", "=", targetEntity);
        for (DynamicObject row : QueryServiceHelper.query(RULE, "id,name,sourceentity,targetentity", new QFilter[]{filter})) {
            ConvertRuleElement rule = new ConvertRuleElement();
            rule.setId(row.getString("id"));
            rule.setName(new LocaleString(row.getString("name")));
            rule.setSourceEntityNumber(sourceEntity);
            rule.setTargetEntityNumber(targetEntity);
            rules.add(rule);
        }
        return rules;
    }

    /** The rules that serve plan orders of this order type. */
    public static List<ConvertRuleElement> excludeConvertRuleByOrdertype(List<ConvertRuleElement> rules, String ordertype) {
        List<ConvertRuleElement> kept = new ArrayList<>();
        for (ConvertRuleElement rule : rules) {
            DynamicObject row = QueryServiceHelper.queryOne(RULE, "ordertype", new QFilter[]{new QFilter("id", "=", rule.getId())});
            String ruleType = row == null ? null : row.getString("ordertype");
            if (StringUtils.isBlank(ruleType) || ruleType.equals(ordertype)) {
                kept.add(rule);
            }
        }
        return kept;
    }

    /**
     * Pushes each source bill with its quantity through the rule into a new target bill, links it
     * (the entry row's sourcebillid/sourcebillnumber and a botp_billtracker row) and gives source
     * id to target id.
     */
    public static Map<Long, Long> push(String ruleId, Map<Long, BigDecimal> sourceQty) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, RULE);
        String source = rule.getString("sourceentity");
        String target = rule.getString("targetentity");
        String entry = rule.getString("entry");
        Map<Long, Long> targetIds = new LinkedHashMap<>();
        for (Map.Entry<Long, BigDecimal> e : sourceQty.entrySet()) {
            DynamicObject src = BusinessDataServiceHelper.loadSingle(e.getKey(), source);
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(target);
            bill.set("billno", CodeRuleServiceHelper.getNumber(target, bill, null));
            bill.set("billstatus", "A");
            DynamicObject row = entryRows(bill, entry).addNew();
            row.set("sourcebillid", src.getPkValue());
            row.set("sourcebillnumber", src.getString("billno"));
            for (DynamicObject map : rule.getDynamicObjectCollection("fieldmap")) {
                put(bill, row, entry, map.getString("target"), src.get(map.getString("source")));
            }
            put(bill, row, entry, rule.getString("qtyfield"), e.getValue());
            SaveServiceHelper.save(new DynamicObject[]{bill});

            DynamicObject link = BusinessDataServiceHelper.newDynamicObject("botp_billtracker");
            link.set("sourceentity", source);
            link.set("sourceid", src.getPkValue());
            link.set("targetentity", target);
            link.set("targetid", bill.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{link});
            targetIds.put(e.getKey(), (Long) bill.getPkValue());
        }
        return targetIds;
    }

    private static DynamicObjectCollection entryRows(DynamicObject bill, String entry) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
        if (rows == null) {
            rows = new DynamicObjectCollection(new DynamicObjectType(entry), bill);
            bill.set(entry, rows);
        }
        return rows;
    }

    private static void put(DynamicObject bill, DynamicObject row, String entry, String field, Object value) {
        if (field.startsWith(entry + ".")) {
            row.set(field.substring(entry.length() + 1), value);
        } else {
            bill.set(field, value);
        }
    }
}
