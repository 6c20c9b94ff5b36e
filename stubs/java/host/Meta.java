// Stand-in machinery: reads the form and entity metadata in src/main/resources/metadata/<id>.json
// and builds the entity types from it.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.*;

public final class Meta {
    private static final Map<String, Meta> FILES = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public final String id;
    public final String kind;
    public final String entity;
    public final String table;
    public final String name;
    public final JSONObject json;

    private Meta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        this.kind = json.getString("kind") == null ? "dynamic" : json.getString("kind");
        this.entity = json.getString("entity") == null ? id : json.getString("entity");
        this.table = json.getString("table");
        this.name = json.getString("name") == null ? id : json.getString("name");
    }

    /** The metadata of a form or entity, or null when the project has no file for it. */
    public static synchronized Meta of(String id) {
        if (id == null) {
            return null;
        }
        if (!FILES.containsKey(id)) {
            Meta m = null;
            try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + id + ".json")) {
                if (in != null) {
                    m = new Meta(id, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), com.alibaba.fastjson.parser.Feature.OrderedField));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            FILES.put(id, m);
        }
        return FILES.get(id);
    }

    /** The ids of every metadata file on the class path. */
    public static List<String> all() {
        List<String> ids = new ArrayList<>();
        try {
            java.net.URL dir = Meta.class.getResource("/metadata");
            String[] names = dir == null ? null : new java.io.File(dir.toURI()).list();
            if (names != null) {
                for (String n : names) {
                    if (n.endsWith(".json")) {
                        ids.add(n.substring(0, n.length() - 5));
                    }
                }
            }
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }

    public List<String> plugins() {
        List<String> list = new ArrayList<>();
        if (json.getJSONArray("plugins") != null) {
            for (Object o : json.getJSONArray("plugins")) {
                list.add(String.valueOf(o));
            }
        }
        return list;
    }

    /** Control key to control kind (button, entrygrid, tab, toolbar, ...). */
    public Map<String, String> controls() {
        Map<String, String> map = new LinkedHashMap<>();
        JSONObject c = json.getJSONObject("controls");
        if (c != null) {
            for (String k : c.keySet()) {
                map.put(k, c.getString(k));
            }
        }
        return map;
    }

    /** The operation plug-ins bound to an operation key ("operations": {"key": {"type": ..., "plugins": [...]}}). */
    public List<String> operationPlugins(String key) {
        JSONObject ops = json.getJSONObject("operations");
        Object op = ops == null ? null : ops.get(key);
        List<String> list = new ArrayList<>();
        if (op instanceof JSONObject && ((JSONObject) op).getJSONArray("plugins") != null) {
            list.addAll(((JSONObject) op).getJSONArray("plugins").toJavaList(String.class));
        }
        return list;
    }

    /** Operation key to operation type (save, delete, refresh, donothing, ...). */
    public String operationType(String key) {
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null && ops.get(key) instanceof JSONObject) {
            return ops.getJSONObject(key).getString("type");
        }
        if (ops != null && ops.getString(key) != null) {
            return ops.getString(key);
        }
        return key;
    }

    /** Whether an operation checks the form's must-input fields first ("checkmustinput": [keys]). */
    public boolean checksMustInput(String operationKey) {
        return json.getJSONArray("checkmustinput") != null && json.getJSONArray("checkmustinput").contains(operationKey);
    }

    /** The type of this file's data: its own fields, or else those of the entity it names. */
    public MainEntityType dataType() {
        if (json.containsKey("fields") || json.containsKey("entries") || entity.equals(id)) {
            return typeOf(this);
        }
        MainEntityType t = entityType(entity);
        return t != null ? t : typeOf(this);
    }

    /** The type of an entity from its metadata file, or null when it has none. */
    public static MainEntityType entityType(String entityId) {
        Meta m = of(entityId);
        return m == null ? null : m.dataType();
    }

    private static synchronized MainEntityType typeOf(Meta m) {
        MainEntityType t = TYPES.get(m.id);
        if (t == null) {
            t = "base".equals(m.kind) ? new BasedataEntityType(m.entity) : new MainEntityType(m.entity);
            t.setDisplayName(new LocaleString(m.name));
            TYPES.put(m.id, t);
            fill(t, m.json);
        }
        return t;
    }

    private static void fill(DynamicObjectType t, JSONObject node) {
        t.setStrict(true);
        PKFieldProp pk = new PKFieldProp();
        pk.setName("id");
        pk.setPropertyType(Long.class);
        pk.setDefaultValue(0L);
        t.addProperty(pk);
        if (t instanceof EntryType) {
            t.addProperty(prop("seq", "integer"));
        }
        JSONObject fields = node.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                Object spec = fields.get(key);
                if (spec instanceof JSONObject) {
                    // {"type": "basedata:x", "filter": [field, compare, value]}: a picker filter set in the metadata.
                    DynamicProperty p = prop(key, ((JSONObject) spec).getString("type"));
                    com.alibaba.fastjson.JSONArray f = ((JSONObject) spec).getJSONArray("filter");
                    if (f != null && p instanceof BasedataProp) {
                        ((BasedataProp) p).setFilter(new kd.bos.orm.query.QFilter(f.getString(0), f.getString(1), f.get(2)));
                    }
                    t.addProperty(p);
                } else {
                    t.addProperty(prop(key, String.valueOf(spec)));
                }
            }
        }
        JSONObject captions = node.getJSONObject("captions");
        if (captions != null) {
            for (String key : captions.keySet()) {
                ((DynamicProperty) t.getProperty(key)).setDisplayName(new LocaleString(captions.getString(key)));
            }
        }
        JSONObject entries = node.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntryType et = new EntryType(key);
                et.setParent(t);
                fill(et, entries.getJSONObject(key));
                EntryProp ep = new EntryProp();
                ep.setName(key);
                ep.setItemType(et);
                t.addProperty(ep);
            }
        }
    }

    /** A property from its spec in a metadata file, e.g. "decimal" or "basedata:bos_org". */
    public static DynamicProperty prop(String key, String spec) {
        String kind = spec;
        String ref = null;
        int colon = spec.indexOf(':');
        if (colon > 0) {
            kind = spec.substring(0, colon);
            ref = spec.substring(colon + 1);
        }
        DynamicProperty p;
        switch (kind) {
            case "basedata":
                BasedataProp bp = new BasedataProp();
                bp.setBaseEntityId(ref);
                p = bp;
                break;
            case "itemclass":
                ItemClassProp ip = new ItemClassProp();
                ip.setTypePropName(ref);
                p = ip;
                break;
            case "mulbasedata":
                MulBasedataProp mp = new MulBasedataProp();
                mp.setBaseEntityId(ref);
                kd.bos.entity.EntityType item = new kd.bos.entity.EntityType(key);
                item.setStrict(true);
                DynamicProperty pkid = prop("pkid", "long");
                item.addProperty(pkid);
                item.addProperty(prop("fbasedataid", "basedata:" + ref));
                mp.setItemType(item);
                p = mp;
                break;
            case "decimal":
            case "amount":
            case "price":
                p = typed(new DecimalProp(), BigDecimal.class, BigDecimal.ZERO);
                break;
            case "qty":
                p = typed(new QtyProp(), BigDecimal.class, BigDecimal.ZERO);
                break;
            case "integer":
                p = typed(new IntegerProp(), Integer.class, 0);
                break;
            case "long":
                p = typed(new LongProp(), Long.class, 0L);
                break;
            case "boolean":
                p = typed(new BooleanProp(), Boolean.class, Boolean.FALSE);
                break;
            case "date":
                p = typed(new DateProp(), Date.class, null);
                break;
            case "datetime":
                p = typed(new DateTimeProp(), Date.class, null);
                break;
            case "time":
                p = typed(new TimeProp(), Integer.class, 0);
                break;
            case "combo":
                p = typed(new ComboProp(), String.class, "");
                break;
            case "mulcombo":
                p = typed(new MulComboProp(), String.class, "");
                break;
            case "textarea":
                p = typed(new TextAreaProp(), String.class, "");
                break;
            case "multilang":
                p = typed(new MuliLangTextProp(), LocaleString.class, null);
                break;
            case "picture":
                p = typed(new PictureProp(), String.class, "");
                break;
            case "attachment":
                p = typed(new AttachmentProp(), Object.class, null);
                break;
            case "object":
                p = typed(new FieldProp(), Object.class, null);
                break;
            default:
                p = typed(new TextProp(), String.class, "");
        }
        p.setName(key);
        p.setFieldType(kind);
        return p;
    }

    private static DynamicProperty typed(DynamicProperty p, Class<?> type, Object dflt) {
        p.setPropertyType(type);
        p.setDefaultValue(dflt);
        return p;
    }
}
