// Stand-in machinery, the start: does the host's part for a scenario of user actions and prints
// what the user would see. Usage: host.Runner scenario.txt (paths in the scenario are relative to it).
package host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class Runner {
    private static Runner active;

    private View current;
    private View confirming;
    /** Forms opened, in order, each as {opener view, real view or parameter or F7 picker}. */
    private final List<Object[]> opened = new ArrayList<>();
    private File base = new File(".");
    private final List<String> output = new ArrayList<>();

    public Runner() {
        Store.reset();
        Session.reset();
        kd.bos.mutex.DataMutex.reset();
        kd.bos.servicehelper.coderule.CodeRuleServiceHelper.reset();
        kd.bos.cache.CacheFactory.getCommonCacheFactory().clear();
        active = this;
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: host.Runner scenario.txt");
            System.exit(2);
        }
        Runner r = new Runner();
        File f = new File(args[0]);
        r.base = f.getAbsoluteFile().getParentFile();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            String cmd = line.trim();
            if (cmd.isEmpty() || cmd.startsWith("#")) {
                continue;
            }
            System.out.println("> " + cmd);
            for (String out : r.run(cmd)) {
                System.out.println("  " + out);
            }
        }
    }

    // ---------------------------------------------------------------- hooks the stand-in calls

    static void pendingConfirm(View v) {
        if (active != null) {
            active.confirming = v;
        }
    }

    static void focus(View v) {
        if (active != null) {
            active.opened.add(new Object[]{v.parent, v});
            active.current = v;
        }
    }

    static void recorded(View opener, Object what) {
        if (active != null) {
            active.opened.add(new Object[]{opener, what});
        }
    }

    static void closed(View v) {
        if (active != null && active.current == v) {
            active.current = v.parent != null && !v.parent.closed ? v.parent : active.lastOpenView();
        }
    }

    private View lastOpenView() {
        List<View> views = Session.views();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    // ---------------------------------------------------------------- running commands

    public View view() {
        return current;
    }

    public Store store() {
        return Store.get();
    }

    /** Runs one scenario command and returns what the user would see. */
    public List<String> run(String command) {
        Map<View, Map<String, String>> before = snapshots();
        List<String> out = new ArrayList<>();
        try {
            exec(command.trim());
        } catch (Throwable t) {
            Throwable cause = t;
            while (cause.getCause() != null && (cause.getMessage() == null || cause instanceof java.lang.reflect.InvocationTargetException)) {
                cause = cause.getCause();
            }
            Session.out("exception: " + (cause.getMessage() == null ? cause.toString() : cause.getMessage()));
            if (System.getenv("HOST_TRACE") != null) {
                t.printStackTrace();
            }
        }
        out.addAll(Session.take());
        Map<View, Map<String, String>> after = snapshots();
        for (Map.Entry<View, Map<String, String>> e : after.entrySet()) {
            Map<String, String> old = before.getOrDefault(e.getKey(), Map.of());
            String prefix = e.getKey() == current ? "" : e.getKey().param.getFormId() + ".";
            for (Map.Entry<String, String> v : e.getValue().entrySet()) {
                if (!v.getValue().equals(old.get(v.getKey()))) {
                    out.add(prefix + v.getKey() + " = " + v.getValue());
                }
            }
            for (String k : old.keySet()) {
                if (!e.getValue().containsKey(k) && !k.endsWith(".rows") && !k.contains("#")) {
                    out.add(prefix + k + " cleared");
                }
            }
        }
        out.addAll(Store.get().takeChanges());
        output.addAll(out);
        return out;
    }

    /** Everything printed so far, for tests. */
    public List<String> output() {
        return output;
    }

    private Map<View, Map<String, String>> snapshots() {
        Map<View, Map<String, String>> map = new LinkedHashMap<>();
        for (View v : Session.views()) {
            if (v.model() != null && !v.isList()) {
                map.put(v, v.model().snapshot());
            }
        }
        return map;
    }

    private void exec(String command) throws IOException {
        String[] w = command.split("\\s+", 2);
        String verb = w[0];
        String rest = w.length > 1 ? w[1].trim() : "";
        switch (verb) {
            case "data":
                Store.get().load(new String(Files.readAllBytes(resolve(rest).toPath()), StandardCharsets.UTF_8));
                Session.out("loaded " + rest);
                break;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(rest));
                break;
            case "org":
                RequestContext.get().setOrgId(Long.parseLong(rest));
                break;
            case "open":
                open(rest, false);
                break;
            case "list":
                open(rest, true);
                break;
            case "cache": {
                String[] a = rest.split("\\s+", 2);
                need().getPageCache().put(a[0], a.length > 1 ? a[1] : null);
                break;
            }
            case "view":
                for (View v : Session.views()) {
                    if (v.getPageId().equals(rest) || v.param.getFormId().equals(rest)) {
                        current = v;
                    }
                }
                Session.out("current form " + current);
                break;
            case "set": {
                String[] a = rest.split("\\s+", 2);
                String[] fr = fieldRow(a[0]);
                if (Integer.parseInt(fr[1]) >= 0) {
                    need().getModel().setEntryCurrentRowIndex(entryOf(need(), fr[0]), Integer.parseInt(fr[1]));
                }
                need().getModel().setValue(fr[0], json(a.length > 1 ? a[1] : "null"), Integer.parseInt(fr[1]));
                break;
            }
            case "addrow":
                need().getModel().createNewEntryRow(rest);
                break;
            case "select":
                select(rest.split("\\s+"));
                break;
            case "row":
                rowClick(rest.split("\\s+"), false);
                break;
            case "dblrow":
                rowClick(rest.split("\\s+"), true);
                break;
            case "cell":
            case "dblcell":
                cell(rest.split("\\s+"), "dblcell".equals(verb));
                break;
            case "f7":
                f7(rest);
                break;
            case "click":
                click(rest);
                break;
            case "op": {
                String[] a = rest.split("\\s+");
                kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
                for (int i = 1; i < a.length; i++) {
                    Object value = json(a[i].substring(a[i].indexOf('=') + 1));
                    option.setVariableValue(a[i].substring(0, a[i].indexOf('=')), value == null ? null : String.valueOf(value));
                }
                need().invokeOperation(a[0], option);
                break;
            }
            case "tab": {
                String[] a = rest.split("\\s+");
                Tab tab = need().getControl(a[0]);
                tab.select(a[1]);
                break;
            }
            case "node": {
                String[] a = rest.split("\\s+", 2);
                TreeView tree = need().getControl(a[0]);
                tree.treeNodeClick(null, a[1]);
                break;
            }
            case "search":
                search(rest);
                break;
            case "import": {
                String[] a = rest.split("\\s+");
                Map<String, Object> option = new LinkedHashMap<>();
                for (int i = 2; i < a.length; i++) {
                    option.put(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
                }
                String text = new String(Files.readAllBytes(resolve(a[1]).toPath()), StandardCharsets.UTF_8);
                if (current != null && !current.closed && current.param.getFormId().equals(a[0])) {
                    Importer.run(current, text, option);
                } else {
                    Importer.run(Meta.of(a[0]), text, option, current == null ? null : current.getPageId());
                }
                break;
            }
            case "custom": {
                String[] a = rest.split("\\s+", 3);
                View v = need();
                if (v.getControl(a[0]) instanceof kd.bos.form.control.FilterGrid && "filter".equals(a[1])) {
                    ((kd.bos.form.control.FilterGrid) v.getControl(a[0])).SetValue(JSON.parseObject(a[2], kd.bos.entity.filter.FilterCondition.class));
                    break;
                }
                CustomEventArgs e = new CustomEventArgs(v.getControl(a[0]), a[0], a[1], a.length > 2 ? a[2] : "");
                v.fire(p -> p.customEvent(e));
                break;
            }
            case "answer":
                answer(rest);
                break;
            case "return":
                giveBack(json(rest.isEmpty() ? "null" : rest));
                break;
            case "callback": {
                View v = need();
                v.fire(p -> p.clientCallBack(new ClientCallBackEvent(v, rest)));
                break;
            }
            case "close":
                need().close();
                break;
            case "show":
                for (Map.Entry<String, String> e : need().model().snapshot().entrySet()) {
                    Session.out(e.getKey() + " = " + e.getValue());
                }
                for (Map.Entry<String, Object> e : new TreeMap<>(need().model().contextVariables()).entrySet()) {
                    Session.out("context " + e.getKey() + " = " + Values.show(e.getValue()));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown command " + verb);
        }
    }

    private File resolve(String path) {
        File f = new File(path);
        return f.isAbsolute() || f.exists() ? f : new File(base, path);
    }

    private View need() {
        if (current == null || current.closed) {
            throw new IllegalStateException("no form is open");
        }
        return current;
    }

    /** "field#2" gives field and row 2; a header field gets row -1. */
    private static String[] fieldRow(String spec) {
        int hash = spec.indexOf('#');
        return hash < 0 ? new String[]{spec, "-1"} : new String[]{spec.substring(0, hash), spec.substring(hash + 1)};
    }

    static Object json(String text) {
        return JSON.parse(text, com.alibaba.fastjson.parser.Feature.OrderedField);
    }

    private void open(String rest, boolean list) {
        String[] w = rest.split("\\s+");
        String formId = w[0];
        Meta m = Meta.of(formId);
        FormShowParameter p;
        if (list) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(formId);
            p = lp;
        } else if (m != null && ("bill".equals(m.kind) || "base".equals(m.kind))) {
            p = "base".equals(m.kind) ? new BaseShowParameter() : new BillShowParameter();
            p.setFormId(formId);
        } else {
            p = new FormShowParameter();
            p.setFormId(formId);
        }
        View parent = null;
        for (int i = 1; i < w.length; i++) {
            int eq = w[i].indexOf('=');
            String key = w[i].substring(0, eq);
            String raw = w[i].substring(eq + 1);
            if ("parent".equals(key) || "in".equals(key)) {
                // opened by an open form (form id or page id), "in" it as a workspace opens its pages
                String target = raw.startsWith("\"") ? String.valueOf(json(raw)) : raw;
                for (View o : Session.views()) {
                    if (o.getPageId().equals(target) || o.param.getFormId().equals(target)) {
                        parent = o;
                    }
                }
                if ("in".equals(key)) {
                    p.getOpenStyle().setShowType(kd.bos.form.ShowType.InContainer);
                }
                continue;
            }
            Object value = json(raw);
            if ("filter".equals(key) && p instanceof ListShowParameter) {
                // a filter the list is opened with: [field, compare, value]
                JSONArray f = (JSONArray) value;
                ((ListShowParameter) p).getListFilterParameter().getQFilters().add(new QFilter(f.getString(0), f.getString(1), f.get(2)));
            } else if ("pk".equals(key) && p instanceof BillShowParameter) {
                ((BillShowParameter) p).setPkId(value instanceof Integer ? ((Integer) value).longValue() : value);
                p.setStatus(kd.bos.bill.OperationStatus.EDIT);
            } else {
                p.setCustomParam(key, value);
            }
        }
        View v = View.open(p, parent, list);
        if (v != null) {
            current = v;
        }
    }

    /** Opens a form inside the current one, as the current form's code would (the workspace a form lives in). */
    private void select(String[] a) {
        View v = need();
        int[] rows = new int[a.length - 1];
        for (int i = 1; i < a.length; i++) {
            rows[i - 1] = Integer.parseInt(a[i]);
        }
        if (v.isList()) {
            v.selected.clear();
            for (int r : rows) {
                v.selected.add(r);
            }
            if (rows.length > 0) {
                v.focusRow = rows[0];
            }
            return;
        }
        AbstractGrid grid = v.getControl(a[0]);
        grid.selectRows(rows);
        if (rows.length > 0) {
            v.getModel().setEntryCurrentRowIndex(a[0], rows[0]);
        }
    }

    private void rowClick(String[] a, boolean dbl) {
        View v = need();
        int row = Integer.parseInt(a[a.length - 1]);
        if (v.isList()) {
            v.focusRow = row;
            v.selected.clear();
            v.selected.add(row);
            ListRowClickEvent e = new ListRowClickEvent(v.getControl("billlistap"), row, v.selectedRow(row));
            v.fire(p -> ((AbstractListPlugin) p).listRowClick(e));
            return;
        }
        AbstractGrid grid = v.getControl(a[0]);
        grid.selectRows(row);
        v.getModel().setEntryCurrentRowIndex(a[0], row);
        for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
            if (dbl) {
                l.entryRowDoubleClick(new RowClickEvent(grid, row));
            } else {
                l.entryRowClick(new RowClickEvent(grid, row));
            }
        }
    }

    private void cell(String[] a, boolean dbl) {
        View v = need();
        AbstractGrid grid = v.getControl(a[0]);
        int row = Integer.parseInt(a[1]);
        grid.selectRows(row);
        v.getModel().setEntryCurrentRowIndex(a[0], row);
        for (CellClickListener l : new ArrayList<>(grid.getCellClickListeners())) {
            if (dbl) {
                l.cellDoubleClick(new CellClickEvent(grid, row, a[2]));
            } else {
                l.cellClick(new CellClickEvent(grid, row, a[2]));
            }
        }
    }

    /** The picker of a base-data field: before-F7 listeners shape it; the runner prints what it offers. */
    private void f7(String spec) {
        View v = need();
        String[] fr = fieldRow(spec);
        int row = Integer.parseInt(fr[1]);
        if (v.isList()) {
            BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(v, fr[0], refEntity(v, fr[0]));
            v.fire(p -> ((AbstractListPlugin) p).filterContainerBeforeF7Select(e));
            List<QFilter> filters = new ArrayList<>(e.getQfilters());
            filters.addAll(e.getCustomQFilters());
            offer(fr[0], e.getRefEntityId(), filters, e.isCancel());
            return;
        }
        if (row >= 0) {
            v.getModel().setEntryCurrentRowIndex(entryOf(v, fr[0]), row);
        }
        Control c = v.getControl(fr[0]);
        IDataEntityProperty prop = v.getModel().getProperty(fr[0]);
        String entity = prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId()
                : (prop instanceof DynamicComplexProperty ? ((DynamicComplexProperty) prop).getBaseEntityId() : null);
        if (prop instanceof kd.bos.entity.property.ItemClassProp) {
            entity = (String) v.getModel().getValue(((kd.bos.entity.property.ItemClassProp) prop).getTypePropName(), row);
        }
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        lp.setBillFormId(entity);
        lp.setLookUp(true);
        lp.setMultiSelect(prop instanceof MulBasedataProp);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, prop, row < 0 ? v.getModel().getEntryCurrentRowIndex(entryOf(v, fr[0])) : row, lp);
        if (c instanceof BasedataEdit) {
            for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) c).getBeforeF7SelectListeners())) {
                l.beforeF7Select(e);
            }
        }
        List<QFilter> filters = new ArrayList<>(lp.getListFilterParameter().all());
        filters.addAll(e.getCustomQFilters());
        if (prop instanceof BasedataProp && ((BasedataProp) prop).getFilter() != null) {
            filters.add(((BasedataProp) prop).getFilter());
        }
        if (c instanceof BasedataEdit && ((BasedataEdit) c).getQFilter() != null) {
            filters.add(((BasedataEdit) c).getQFilter());
        }
        offer(fr[0] + (prop instanceof MulBasedataProp ? (lp.isMultiSelect() ? " (multi)" : " (single)") : ""), entity, filters, e.isCancel());
        if (!e.isCancel()) {
            opened.add(new Object[]{v, new Picker(fr[0], row, c, lp)});
        }
    }

    private static String entryOf(View v, String field) {
        for (Map.Entry<String, kd.bos.entity.EntityType> e : v.model().getDataEntityType().getAllEntities().entrySet()) {
            if (e.getValue().getProperty(field) != null) {
                return e.getKey();
            }
        }
        return field;
    }

    private static String refEntity(View v, String field) {
        String f = field.endsWith(".id") ? field.substring(0, field.length() - 3) : field;
        IDataEntityProperty p = Store.get().typeOf(v.getEntityId()).findProperty(f);
        return p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getBaseEntityId() : null;
    }

    private static void offer(String field, String entity, List<QFilter> filters, boolean cancelled) {
        if (cancelled) {
            Session.out("f7 " + field + " cancelled");
            return;
        }
        StringBuilder sb = new StringBuilder("f7 " + field + " -> " + entity);
        if (!filters.isEmpty()) {
            sb.append(" where ").append(filters);
        }
        if (entity != null) {
            sb.append(": ");
            List<Map<String, Object>> rows = Query.find(entity, filters.toArray(new QFilter[0]));
            for (int i = 0; i < rows.size(); i++) {
                String label = Store.label(rows.get(i), "");
                sb.append(i == 0 ? "" : ", ").append(label.isEmpty() ? "#" + rows.get(i).get("id") : label + "(#" + rows.get(i).get("id") + ")");
            }
            if (rows.isEmpty()) {
                sb.append("(no rows)");
            }
        }
        Session.out(sb.toString());
    }

    private void click(String spec) {
        View v = need();
        String[] fr = fieldRow(spec);
        int row = Integer.parseInt(fr[1]);
        if (row >= 0) {
            if (v.isList()) {
                v.focusRow = row;
                BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(v.getControl("billlistap"), fr[0], row, v.selectedRow(row));
                HyperLinkClickArgs args = new HyperLinkClickArgs(e);
                v.fire(p -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
                return;
            }
            String entry = entryOf(v, fr[0]);
            v.getModel().setEntryCurrentRowIndex(entry, row);
            List<HyperLinkClickListener> ls = new ArrayList<>();
            Control grid = v.getControl(entry);
            if (grid instanceof AbstractGrid) {
                ((AbstractGrid) grid).selectRows(row);
                ls.addAll(((AbstractGrid) grid).getHyperClickListeners());
            }
            Control field = v.getControl(fr[0]);
            if (field instanceof TextEdit) {
                ls.addAll(((TextEdit) field).getHyperClickListeners());
            }
            for (HyperLinkClickListener l : ls) {
                l.hyperLinkClick(new HyperLinkClickEvent(grid, fr[0], row));
            }
            if (!ls.isEmpty() || !(field instanceof Control) || field.getClickListeners().isEmpty()) {
                return;
            }
        }
        Control c = v.getControl(fr[0]);
        if (c instanceof TextEdit && !((TextEdit) c).getHyperClickListeners().isEmpty()) {
            for (HyperLinkClickListener l : new ArrayList<>(((TextEdit) c).getHyperClickListeners())) {
                l.hyperLinkClick(new HyperLinkClickEvent(c, fr[0], -1));
            }
            return;
        }
        String kind = v.meta == null ? null : v.meta.controls().get(fr[0]);
        if (c != null && !c.getClickListeners().isEmpty() && (kind == null || !kind.startsWith("baritem"))) {
            BeforeClickEvent before = new BeforeClickEvent(c);
            for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                l.beforeClick(before);
            }
            if (!before.isCancel()) {
                for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                    l.click(new EventObject(c));
                }
            }
            return;
        }
        if (kind != null && kind.startsWith("baritem")) {
            String[] k = kind.split(":");
            Toolbar bar = v.getControl(k.length > 1 ? k[1] : "tbmain");
            String opKey = k.length > 2 ? k[2] : "";
            BeforeItemClickEvent before = new BeforeItemClickEvent(bar, fr[0], opKey);
            List<ItemClickListener> listeners = new ArrayList<>(bar.getItemClickListeners());
            for (AbstractFormPlugin p : v.isList() ? v.plugins : List.<AbstractFormPlugin>of()) {
                if (!listeners.contains(p)) {
                    listeners.add(p);
                }
            }
            for (ItemClickListener l : listeners) {
                l.beforeItemClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            for (ItemClickListener l : listeners) {
                l.itemClick(new ItemClickEvent(bar, fr[0], opKey));
            }
            if (!opKey.isEmpty()) {
                v.invokeOperation(opKey);
            }
            return;
        }
        Session.out("nothing listens to a click on " + fr[0]);
    }

    /** Enter in a search box ("search KEY TEXT"), or a filter panel's search ("search KEY FIELD OP JSON"). */
    @SuppressWarnings("unchecked")
    private void search(String rest) {
        String[] a = rest.split("\\s+", 4);
        Control c = need().getControl(a[0]);
        if (c instanceof kd.bos.filter.FilterContainer) {
            List<QFilter> filters = new ArrayList<>();
            if (a.length >= 4) {
                filters.add(new QFilter(a[1], a[2], json(a[3])));
            }
            for (kd.bos.form.control.events.AfterSearchClickListener l : new ArrayList<>(((kd.bos.filter.FilterContainer) c).getAfterSearchClickListeners())) {
                l.click(new kd.bos.form.control.events.SearchClickEvent(c, filters, new ArrayList<>()));
            }
            if (need().isList() && a.length >= 4) {
                Object value = json(a[3]);
                need().getControlFilters().getFiltersListMap().put(a[1], List.of(new kd.bos.entity.filter.ControlFilter(a[1],
                        value instanceof List ? (List<Object>) value : List.of(value))));
                need().refresh();
            }
            return;
        }
        Search s = (Search) c;
        String text = rest.length() > a[0].length() ? rest.substring(a[0].length()).trim() : "";
        for (SearchEnterListener l : new ArrayList<>(s.getEnterListeners())) {
            l.search(new SearchEnterEvent(s, text));
        }
    }

    /** A form the stand-in only records (a progress form, say) closes with this data. */
    public static void finish(kd.bos.form.IFormView opener, FormShowParameter p, Object data) {
        if (active != null) {
            active.opened.removeIf(o -> o[1] == p);
        }
        Session.out("closed " + p.getFormId());
        ((View) opener).childClosed(p, data);
    }

    private void answer(String word) {
        View v = confirming;
        if (v == null || v.pendingConfirm == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        // OK on an OK/Cancel box comes back as Yes, as the host reports it
        MessageBoxResult result = "yes".equalsIgnoreCase(word) || "ok".equalsIgnoreCase(word) && v.pendingOptions == kd.bos.form.MessageBoxOptions.OKCancel ? MessageBoxResult.Yes
                : "ok".equalsIgnoreCase(word) ? MessageBoxResult.OK
                : "cancel".equalsIgnoreCase(word) ? MessageBoxResult.Cancel : MessageBoxResult.No;
        kd.bos.form.ConfirmCallBackListener l = v.pendingConfirm;
        v.pendingConfirm = null;
        confirming = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(v, l.getCallBackId(), result);
        for (AbstractFormPlugin p : new ArrayList<>(v.plugins)) {
            if (l.getPlugin() == null || l.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        }
    }

    /** The last form opened that is still open closes with this data. */
    private void giveBack(Object data) {
        for (int i = opened.size() - 1; i >= 0; i--) {
            Object[] o = opened.get(i);
            View opener = (View) o[0];
            Object what = o[1];
            if (what instanceof View) {
                View child = (View) what;
                if (child.closed) {
                    continue;
                }
                opened.remove(i);
                child.returnDataToParent(child.isList() ? rowsOf(child.getEntityId(), data) : data);
                child.close();
                return;
            }
            opened.remove(i);
            if (opener == null || opener.closed) {
                continue;
            }
            if (what instanceof Picker) {
                ((Picker) what).pick(opener, data);
            } else {
                FormShowParameter p = (FormShowParameter) what;
                Session.out("closed " + p.getFormId());
                opener.childClosed(p, p instanceof ListShowParameter ? rowsOf(((ListShowParameter) p).getBillFormId(), data) : data);
            }
            return;
        }
        throw new IllegalStateException("no opened form to return from");
    }

    /** A list picker returns the rows chosen: ids, or {"id":..,"entryid":..} objects. */
    static Object rowsOf(String entity, Object data) {
        if (!(data instanceof JSONArray)) {
            return data;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object o : (JSONArray) data) {
            Object id = o instanceof Map ? ((Map<?, ?>) o).get("id") : o;
            ListSelectedRow r = new ListSelectedRow(id instanceof Integer ? ((Integer) id).longValue() : id);
            if (o instanceof Map && ((Map<?, ?>) o).get("entryid") != null) {
                Object eid = ((Map<?, ?>) o).get("entryid");
                r.setEntryPrimaryKeyValue(eid instanceof Integer ? ((Integer) eid).longValue() : eid);
            }
            Map<String, Object> stored = entity == null ? null : Store.get().row(entity, id);
            if (stored != null) {
                r.setNumber(stored.get("number") == null ? null : String.valueOf(stored.get("number")));
                r.setBillNo(stored.get("billno") == null ? null : String.valueOf(stored.get("billno")));
                r.setName(stored.get("name") == null ? null : String.valueOf(stored.get("name")));
            }
            r.setFormID(entity);
            rows.add(r);
        }
        return rows;
    }

    /** An open base-data picker: the rows chosen go into the field, then after-F7 listeners run. */
    private static final class Picker {
        final String field;
        final int row;
        final Control control;
        final ListShowParameter param;

        Picker(String field, int row, Control control, ListShowParameter param) {
            this.field = field;
            this.row = row;
            this.control = control;
            this.param = param;
        }

        void pick(View v, Object data) {
            Session.out("closed f7 " + field);
            ListSelectedRowCollection rows = (ListSelectedRowCollection) rowsOf(param.getBillFormId(), data instanceof JSONArray ? data : new JSONArray(data == null ? List.of() : List.of(data)));
            Object value = param.isMultiSelect() ? List.of(rows.getPrimaryKeyValues()) : (rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue());
            v.getModel().setValue(field, value, row);
            if (control instanceof BasedataEdit) {
                for (AfterF7SelectListener l : new ArrayList<>(((BasedataEdit) control).getAfterF7SelectListeners())) {
                    l.afterF7Select(new AfterF7SelectEvent(control, rows));
                }
            }
        }
    }
}
