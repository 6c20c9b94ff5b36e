// Stand-in machinery: the host's import: rows from a JSON file, through the import plug-ins, into the store.
// File: [ {row}, ... ] or {"mapping": {"field": {"basedataprop": "number", "mustinput": true}}, "rows": [...]}.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.orm.query.QFilter;

public final class Importer {
    private Importer() {
    }

    /** Runs an import through the plug-ins of an import metadata file; prints what the user sees. */
    static void run(Meta meta, String fileText, Map<String, Object> option, String listName) {
        run(meta.entity, meta.plugins(), fileText, option, listName);
    }

    /** Runs an import from the host's open import dialog: entity, import plug-in and list come from its parameters; then it closes. */
    static void run(View dialog, String fileText, Map<String, Object> option) {
        kd.bos.form.FormShowParameter p = dialog.getFormShowParameter();
        Object type = dialog.getModel().getValue("importtype");
        if (!Values.isEmpty(type)) {
            option.putIfAbsent("importtype", type);
        }
        String plugin = p.getCustomParam("ImportPlugin");
        run((String) p.getCustomParam("BillFormId"), plugin == null ? List.of() : List.of(plugin), fileText, option, p.getCustomParam("ListName"));
        dialog.close();
    }

    private static void run(String entity, List<String> classes, String fileText, Map<String, Object> option, String listName) {
        Object parsed = JSON.parse(fileText, com.alibaba.fastjson.parser.Feature.OrderedField);
        JSONArray rows = parsed instanceof JSONArray ? (JSONArray) parsed : ((JSONObject) parsed).getJSONArray("rows");
        JSONObject mappingJson = parsed instanceof JSONObject ? ((JSONObject) parsed).getJSONObject("mapping") : null;
        ImportEntityMapping mapping = new ImportEntityMapping();
        if (mappingJson != null) {
            for (String k : mappingJson.keySet()) {
                JSONObject c = mappingJson.getJSONObject(k);
                mapping.getCols().put(k, new ImportEntityMapping.ColInfo(c.getString("basedataprop"), c.getBooleanValue("mustinput")));
            }
        } else if (!rows.isEmpty()) {
            JSONObject first = rows.getJSONObject(0);
            for (String k : first.keySet()) {
                Object v = first.get(k);
                mapping.getCols().put(k, new ImportEntityMapping.ColInfo(v instanceof JSONObject && ((JSONObject) v).containsKey("number") ? "number" : null, false));
            }
        }
        option.putIfAbsent("importtype", "new");
        ImportContext ctx = new ImportContext(entity, option, listName);
        List<ImportBillData> datas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject data = rows.getJSONObject(i);
            data.putIfAbsent("rowNum", i + 1);
            datas.add(new ImportBillData(data, mapping));
        }
        ImportLogger logger = new ImportLogger();
        ApiResult result = null;
        List<BatchImportPlugin> plugins = new ArrayList<>();
        for (String cls : classes) {
            try {
                BatchImportPlugin p = (BatchImportPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.setContext(ctx);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (String.valueOf(option.get("importtype")).contains("override") && !overrideKeys(plugins, ctx, option)) {
            return;
        }
        if (plugins.isEmpty()) {
            checkMustInput(datas, logger);
            result = save(ctx, datas, logger);
        }
        for (BatchImportPlugin p : plugins) {
            result = p.importRows(datas, logger);
        }
        for (String m : logger.getMessages()) {
            Session.out("import log " + m);
        }
        Session.out("import " + entity + ": " + (result != null && result.getSuccess() ? result.getData() + " saved" : "failed " + (result == null ? "" : result.getMessage())) + ", " + logger.getFailed() + " rows failed");
    }

    /** The import dialog offers the override keys the (first) plug-in allows; the chosen ones must be among them. */
    private static boolean overrideKeys(List<BatchImportPlugin> plugins, ImportContext ctx, Map<String, Object> option) {
        BatchImportPlugin p = plugins.isEmpty() ? new BatchImportPlugin() : plugins.get(0);
        p.setContext(ctx);
        List<String> keys = new ArrayList<>();
        for (ComboItem item : p.getOverrideFieldsConfig()) {
            keys.add(item.getValue());
        }
        Session.out("import override keys " + keys);
        Object chosen = option.get("keyfields") != null ? option.get("keyfields") : (keys.isEmpty() ? "billno" : keys.get(0));
        for (String k : String.valueOf(chosen).split(",")) {
            if (!keys.contains(k.trim())) {
                Session.out("import " + ctx.getBillFormId() + ": failed, cannot override by " + k.trim());
                return false;
            }
        }
        option.put("keyfields", chosen);
        return true;
    }

    /** The host's check between beforeSave and save: a row lacking a must-input column fails. */
    public static void checkMustInput(List<ImportBillData> rows, ImportLogger logger) {
        for (java.util.Iterator<ImportBillData> it = rows.iterator(); it.hasNext(); ) {
            ImportBillData row = it.next();
            for (Map.Entry<String, ImportEntityMapping.ColInfo> col : row.getEntityMapping().getCols().entrySet()) {
                if (col.getValue().isMustInput() && (row.getData().get(col.getKey()) == null || "".equals(row.getData().get(col.getKey())))) {
                    logger.log(row.getData().getInteger("rowNum"), "数据行或者分录行未录入必录字段“" + col.getKey() + "”。").fail();
                    it.remove();
                    break;
                }
            }
        }
    }

    /** The host's own save of imported rows: new rows, or rows found by the key fields when overriding. */
    public static ApiResult save(ImportContext ctx, List<ImportBillData> rows, ImportLogger logger) {
        String entity = ctx.getBillFormId();
        String type = String.valueOf(ctx.getOption().get("importtype"));
        String keyFields = ctx.getOption().get("keyfields") == null ? "billno" : String.valueOf(ctx.getOption().get("keyfields"));
        List<DynamicObject> objs = new ArrayList<>();
        for (ImportBillData row : rows) {
            JSONObject data = row.getData();
            DynamicObject obj = null;
            if (type.contains("override")) {
                List<QFilter> filters = new ArrayList<>();
                for (String k : keyFields.split(",")) {
                    filters.add(new QFilter(k.trim(), "=", data.get(k.trim())));
                }
                List<Map<String, Object>> found = Query.find(entity, filters.toArray(new QFilter[0]));
                if (!found.isEmpty()) {
                    obj = Store.get().load(entity, found.get(0).get("id"));
                }
            }
            if (obj == null) {
                if ("override".equals(type)) {
                    logger.log(data.getInteger("rowNum"), "没有找到要更新的数据。").fail();
                    continue;
                }
                obj = new DynamicObject(Store.get().typeOf(entity));
            }
            fill(obj, data);
            objs.add(obj);
        }
        OperationResult r = Operations.execute("save", entity, objs, null);
        return r.isSuccess() ? ApiResult.success(r.getSuccessPkIds().size()) : ApiResult.fail(r.getMessage());
    }

    private static void fill(DynamicObject obj, JSONObject data) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (String k : data.keySet()) {
            IDataEntityProperty p = type.getProperty(k);
            Object v = data.get(k);
            if (p == null || "id".equals(k)) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty && v instanceof JSONArray) {
                for (Object o : (JSONArray) v) {
                    DynamicObject r = obj.getDynamicObjectCollection(k).addNew();
                    fill(r, (JSONObject) o);
                }
            } else if (p instanceof DynamicComplexProperty && v instanceof JSONObject && ((JSONObject) v).containsKey("number")) {
                String ref = ((DynamicComplexProperty) p).getBaseEntityId();
                List<Map<String, Object>> found = Query.find(ref, new QFilter[]{new QFilter("number", "=", ((JSONObject) v).get("number"))});
                obj.set(k, found.isEmpty() ? null : found.get(0).get("id"));
            } else {
                obj.set(k, v instanceof JSONObject ? ((JSONObject) v).get("id") : v);
            }
        }
    }
}
