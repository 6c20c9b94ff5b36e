// Stand-in machinery: one open form (or list) of the host stand-in: its plug-ins, model, controls,
// page cache, the forms it opened and the events the host raises on it.
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class View implements IListView {
    private static final Map<String, String> DONE = Map.of("save", "保存成功", "submit", "提交成功", "audit", "审核成功", "unaudit", "反审核成功", "delete", "删除成功");
    private static final List<String> HOST_OPERATIONS = List.of("save", "submit", "audit", "unaudit", "delete", "refresh", "close", "new", "copy");

    final FormShowParameter param;
    final Meta meta;
    final boolean list;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    final View parent;
    private final PageCache pageCache;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final Map<String, Boolean> mustInput = new LinkedHashMap<>();
    private Model model;
    private Object returnData;
    boolean closed;
    ConfirmCallBackListener pendingConfirm;
    MessageBoxOptions pendingOptions;
    AbstractFormPlugin confirmOwner;
    /** Forms this one opened, in order: real views or the parameters of forms the stand-in only records. */
    final List<Object> opened = new ArrayList<>();
    /** The rows a list shows and which of them are selected. */
    List<Map<String, Object>> rows = new ArrayList<>();
    List<Integer> selected = new ArrayList<>();
    int focusRow = -1;
    private List<QFilter> lastFilters = new ArrayList<>();
    final ControlFilters controlFilters = new ControlFilters();

    View(FormShowParameter param, View parent, boolean list) {
        this.param = param;
        this.parent = parent;
        this.list = list;
        String metaId = list && param instanceof ListShowParameter && ((ListShowParameter) param).getBillFormId() != null
                ? ((ListShowParameter) param).getBillFormId() : param.getFormId();
        this.meta = Meta.of(metaId);
        this.pageCache = Session.pageCache(param.getPageId());
        if (meta != null && meta.json.getJSONArray("mustinput") != null) {
            // fields the form's metadata makes must-input
            meta.json.getJSONArray("mustinput").forEach(k -> mustInput.put(String.valueOf(k), true));
        }
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
        }
    }

    /** Opens a form: creates the plug-ins and raises the host's lifecycle; null when preOpenForm cancelled. */
    static View open(FormShowParameter param, View parent, boolean list) {
        View v = new View(param, parent, list);
        List<String> classes = new ArrayList<>(v.meta == null ? List.of() : v.meta.plugins());
        classes.addAll(param.getCustPlugins());
        for (String cls : classes) {
            try {
                Object p = Class.forName(cls).getDeclaredConstructor().newInstance();
                boolean isList = p instanceof AbstractListPlugin;
                if (p instanceof AbstractFormPlugin && isList == list) {
                    v.plugins.add((AbstractFormPlugin) p);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + cls, e);
            }
        }
        Session.register(v);
        Session.out("opened " + v.describe());
        v.fire(p -> p.setView(v));
        v.fire(AbstractFormPlugin::initialize);
        v.fire(p -> p.registerListener(new EventObject(v)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        v.fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            if (pre.getCancelMessage() != null) {
                Session.out("message: " + pre.getCancelMessage());
            }
            Session.out("cancelled " + param.getFormId());
            Session.unregister(v);
            v.closed = true;
            return null;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(param);
        v.fire(p -> p.loadCustomControlMetas(metas));
        for (Map<String, Object> item : metas.getItems()) {
            if (item.containsKey("columns")) {
                Session.out("client " + item.get("id") + " columns " + columns(item.get("columns")));
            }
        }
        MainEntityType type = v.meta != null ? v.meta.dataType() : new MainEntityType(param.getFormId());
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(v, type);
        v.fire(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            type = typeArgs.getNewEntityType();
        }
        v.model = new Model(v, type);
        if (list) {
            v.fire(p -> ((AbstractListPlugin) p).filterContainerInit(new FilterContainerInitArgs(v)));
            v.refresh();
        } else {
            Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
            if (pk != null && Store.get().row(type.getName(), pk) != null) {
                v.model.loadData(pk);
                v.fire(p -> p.afterLoadData(new EventObject(v)));
            } else {
                BizDataEventArgs biz = new BizDataEventArgs(v);
                v.fire(p -> p.createNewData(biz));
                v.model.newData(biz.getDataEntity() instanceof DynamicObject ? (DynamicObject) biz.getDataEntity() : null);
                v.model.beginInit();
                v.fire(p -> p.afterCreateNewData(new EventObject(v.model)));
                v.model.endInit();
            }
        }
        v.fire(p -> p.beforeBindData(new EventObject(v)));
        v.fire(p -> p.afterBindData(new EventObject(v)));
        if (!list && v.meta != null && v.meta.json.getJSONObject("lists") != null) {
            // lists the form's metadata embeds: {"control key": "list metadata id"}
            for (String key : v.meta.json.getJSONObject("lists").keySet()) {
                ListShowParameter lp = new ListShowParameter();
                lp.setBillFormId(v.meta.json.getJSONObject("lists").getString(key));
                lp.getOpenStyle().setShowType(ShowType.InContainer);
                lp.getOpenStyle().setTargetKey(key);
                v.showForm(lp);
            }
        }
        v.model.setDataChanged(false);
        if (v.meta != null && "report".equals(v.meta.kind)) {
            v.query();
        }
        return v;
    }

    /** Column metadata as the client shows it: "key" or "key:header" per column, a group's columns in brackets. */
    @SuppressWarnings("unchecked")
    static String columns(Object columns) {
        StringBuilder sb = new StringBuilder();
        for (Object o : columns instanceof List ? (List<Object>) columns : List.of()) {
            Map<String, Object> c = (Map<String, Object>) o;
            Object header = c.get("header");
            sb.append(sb.length() > 0 ? ", " : "");
            if (c.containsKey("items")) {
                sb.append(header).append('[').append(columns(c.get("items"))).append(']');
            } else {
                sb.append(c.get("key")).append(header == null || header.equals(c.get("key")) ? "" : ":" + header);
            }
        }
        return sb.toString();
    }

    String describe() {
        StringBuilder sb = new StringBuilder(param.getFormId());
        if (param instanceof ListShowParameter && ((ListShowParameter) param).getBillFormId() != null) {
            sb.append(" of ").append(((ListShowParameter) param).getBillFormId());
        }
        if (param instanceof BillShowParameter && ((BillShowParameter) param).getPkId() != null) {
            sb.append(" pk=").append(((BillShowParameter) param).getPkId());
        }
        sb.append(" (").append(param.getOpenStyle().getShowType());
        if (param.getOpenStyle().getTargetKey() != null) {
            sb.append(" in ").append(param.getOpenStyle().getTargetKey());
        }
        sb.append(')');
        if (!param.getCustomParams().isEmpty()) {
            sb.append(" params ").append(Values.show(param.getCustomParams()));
        }
        if (param instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) param;
            if (!lp.getListFilterParameter().all().isEmpty()) {
                sb.append(" filters ").append(lp.getListFilterParameter().all());
            }
            if (lp.getLinkQueryPkIdCollection() != null) {
                sb.append(" pks ").append(lp.getLinkQueryPkIdCollection());
            }
            if (lp.getLinkQueryDescription() != null) {
                sb.append(" \"").append(lp.getLinkQueryDescription()).append('"');
            }
        }
        if (param instanceof kd.bos.report.ReportShowParameter && ((kd.bos.report.ReportShowParameter) param).getQueryParam() != null) {
            sb.append(" query ").append(((kd.bos.report.ReportShowParameter) param).getQueryParam().getFilter());
        }
        if (param.getCloseCallBack() != null) {
            sb.append(" callback ").append(param.getCloseCallBack().getActionId());
        }
        return sb.toString();
    }

    /** Raises an event on every plug-in of the form, in order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public boolean isList() {
        return list;
    }

    public boolean isClosed() {
        return closed;
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public IDataModel getModel() {
        return model;
    }

    public Model model() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control c = controls.get(key);
        if (c == null) {
            c = Controls.create(this, key);
            OnGetControlArgs args = new OnGetControlArgs(this, key, c);
            fire(p -> p.onGetControl(args));
            c = args.getControl();
            if (c != null) {
                c.setKey(key);
                c.setView(this);
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    @Override
    public FormRoot getRootControl() {
        return getControl(param.getFormId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) param;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        if (meta == null && list && param instanceof ListShowParameter && ((ListShowParameter) param).getBillFormId() != null) {
            return ((ListShowParameter) param).getBillFormId();
        }
        return meta != null ? meta.entity : param.getFormId();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Session.view(pageId);
    }

    @Override
    public IFormView getMainView() {
        View v = this;
        while (v.parent != null) {
            v = v.parent;
        }
        return v;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                public void addAction(String action, Object p) {
                    Session.out("client " + action + " " + com.alibaba.fastjson.JSON.toJSONString(p));
                }

                public void invokeControlMethod(String key, String method, Object... args) {
                    Session.out("client " + key + "." + method + " " + com.alibaba.fastjson.JSON.toJSONString(args));
                }

                public void setFieldProperty(String key, String property, Object value) {
                    Session.out("client " + key + "." + property + " = " + com.alibaba.fastjson.JSON.toJSONString(value));
                }

                public void setEntryProperty(String key, String property, Object value) {
                    setFieldProperty(key, property, value);
                }
            };
        }
        return null;
    }

    @Override
    public void showMessage(String msg) {
        Session.out("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        Session.out("message: " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showTipNotification(String msg) {
        Session.out("tip: " + msg);
    }

    @Override
    public void showTipNotification(String msg, int ms) {
        showTipNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        Session.out("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        Session.out("success: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg, int ms) {
        showSuccessNotification(msg);
    }

    @Override
    public void showErrMessage(String msg, String title) {
        Session.out("error: " + title + " " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        Session.out("confirm [" + options + "]: " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Session.out("confirm [" + options + "]: " + msg);
        pendingConfirm = listener;
        pendingOptions = options;
        Runner.pendingConfirm(this);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg + (detail == null ? "" : " | " + detail), options, listener);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        if (result.isSuccess()) {
            Session.out("success: " + (result.getMessage() == null || result.getMessage().isEmpty() ? "操作成功" : result.getMessage()));
        } else {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                Session.out("error: " + info.getMessage());
            }
            if (result.getAllErrorOrValidateInfo().isEmpty()) {
                Session.out("error: " + result.getMessage());
            }
        }
    }

    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showForm(FormShowParameter p) {
        p.setParentPageId(getPageId());
        boolean asList = p instanceof ListShowParameter;
        String metaId = asList ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        Meta m = Meta.of(metaId);
        // Unlike the platform, which opens whatever form it is shown, a form whose opener added no
        // plug-ins and that has no metadata, or a list whose metadata names no list plug-in, is
        // only described, kept in opened and handed to Runner; none of its plug-ins are created or
        // raised.
        boolean real = !p.getCustPlugins().isEmpty() || (m != null && (!asList || hasListPlugins(m)));
        if (!real) {
            Session.out("opened " + new View(p, this, asList).describe());
            opened.add(p);
            Runner.recorded(this, p);
            return;
        }
        View child = open(p, this, asList);
        if (child != null) {
            opened.add(child);
            if (p.getOpenStyle().getShowType() != ShowType.InContainer) {
                Runner.focus(child);
            }
        }
    }

    private static boolean hasListPlugins(Meta m) {
        for (String cls : m.plugins()) {
            try {
                if (AbstractListPlugin.class.isAssignableFrom(Class.forName(cls))) {
                    return true;
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        if (e.isCheckDataChange() && model != null && model.isDataChanged() && !list && meta != null && ("bill".equals(meta.kind) || "base".equals(meta.kind))) {
            Session.out("confirm [YesNo]: 数据已修改，是否保存？ (the host asks before closing; answered No)");
        }
        closed = true;
        Session.unregister(this);
        if (parent == null && returnData != null) {
            Session.out("returned " + Values.show(returnData));
        }
        Session.out("closed " + param.getFormId());
        if (parent != null) {
            parent.childClosed(param, returnData);
        }
        Runner.closed(this);
    }

    /** A form this one opened has closed: its close callback fires with the data it returned. */
    void childClosed(FormShowParameter child, Object data) {
        if (child.getCloseCallBack() == null || closed) {
            return;
        }
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, child.getCloseCallBack().getActionId(), data);
        Object target = child.getCloseCallBack().getPlugin();
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (target == null || child.getCloseCallBack().targets(p)) {
                p.closedCallBack(evt);
            }
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        state(visible, "hide", "show", true, value, keys);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        state(enable, "disable", "enable", true, value, keys);
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        String[] rowKeys = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            rowKeys[i] = keys[i] + "#" + row;
        }
        state(enable, "disable", "enable", true, value, rowKeys);
    }

    /** An entry's rows are replaced: the state set on them goes with them. */
    void dropRowStates(DynamicObjectType entry) {
        enable.keySet().removeIf(k -> k.contains("#") && entry.getProperty(k.substring(0, k.lastIndexOf('#'))) != null);
    }

    public void mustInput(String key, boolean value) {
        state(mustInput, "optional", "must-input", false, value, key);
    }

    private void state(Map<String, Boolean> states, String offWord, String onWord, boolean dflt, Boolean value, String... keys) {
        List<String> changed = new ArrayList<>();
        for (String k : keys) {
            boolean old = states.getOrDefault(k, dflt);
            states.put(k, value);
            if (old != value) {
                changed.add(k);
            }
        }
        if (!changed.isEmpty()) {
            Session.out((value ? onWord : offWord) + ": " + String.join(", ", changed));
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnable(String key) {
        return enable.getOrDefault(key, true);
    }

    public boolean isMustInput(String key) {
        return mustInput.getOrDefault(key, false);
    }

    @Override
    public void setStatus(OperationStatus status) {
        param.setStatus(status);
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        Session.out("client " + key + " metadata " + com.alibaba.fastjson.JSON.toJSONString(meta));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** The host's part of an operation: before, the host's own work for its type, after. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = meta != null ? meta.operationType(operateKey) : operateKey;
        if (!HOST_OPERATIONS.contains(type)) {
            type = "donothing";
        }
        FormOperate op = "donothing".equals(type) ? new Donothing(operateKey, option, this) : new FormOperate(operateKey, type, option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, list ? getSelectedRows() : new ListSelectedRowCollection());
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            if (before.getCancelMessage() != null && !before.getCancelMessage().isEmpty()) {
                Session.out("message: " + before.getCancelMessage());
            }
            result.setSuccess(false);
            return result;
        }
        if (meta != null && !list && meta.checksMustInput(operateKey)) {
            List<String> empty = new ArrayList<>();
            mustInput.forEach((key, must) -> {
                if (must && Values.isEmpty(model.getValue(key))) {
                    empty.add(key);
                }
            });
            if (!empty.isEmpty()) {
                Session.out("error: 请填写必录项：" + String.join(", ", empty));
                result.setSuccess(false);
                return result;
            }
        }
        result = hostOperation(operateKey, type, op.getOption());
        OperationResult done = result;
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, done)));
        return result;
    }

    private OperationResult hostOperation(String operateKey, String type, OperateOption option) {
        OperationResult result = new OperationResult();
        switch (type) {
            case "donothing":
                return result;
            case "close":
                close();
                return result;
            case "new":
                model.createNewData();
                return result;
            case "copy":
                model.copyData();
                fire(p -> p.afterCopyData(new EventObject(this)));
                return result;
            case "refresh":
                if (meta != null && "report".equals(meta.kind)) {
                    query();
                } else if (list) {
                    refresh();
                } else if (!Values.isEmpty(model.getDataEntity().getPkValue()) && Store.get().row(getEntityId(), model.getDataEntity().getPkValue()) != null) {
                    model.loadData(model.getDataEntity().getPkValue());
                }
                return result;
            default:
                List<DynamicObject> objs = new ArrayList<>();
                if (list) {
                    for (ListSelectedRow r : getSelectedRows()) {
                        DynamicObject o = Store.get().load(getEntityId(), r.getPrimaryKeyValue());
                        if (o != null) {
                            objs.add(o);
                        }
                    }
                } else {
                    objs.add(model.getDataEntity(true));
                }
                result = Operations.execute(operateKey, type, getEntityId(), objs, option);
                if (result.isSuccess() && (result.getMessage() == null || result.getMessage().isEmpty())) {
                    result.setMessage(DONE.getOrDefault(type, "操作成功"));
                }
                if (!list) {
                    if (result.isSuccess()) {
                        model.setDataChanged(false);
                    }
                    showOperationResult(result);
                } else {
                    showOperationResult(result);
                    refresh();
                }
                return result;
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void activate() {
    }

    @Override
    public void cacheFormShowParameter() {
    }

    /** The client calls back at once: the plug-ins' clientCallBack gets the name. */
    @Override
    public void addClientCallBack(String name, int delay) {
        fire(p -> p.clientCallBack(new kd.bos.form.events.ClientCallBackEvent(this, name)));
    }

    // ---------------------------------------------------------------- lists

    /** Builds the list's filters through setFilter and reads its rows from the store; selected rows still shown stay selected. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        SetFilterEvent e = new SetFilterEvent(getControl("billlistap"));
        if (param instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) param;
            // the opener's filters reach setFilter, where plug-ins may drop them
            e.getQFilters().addAll(lp.getListFilterParameter().getQFilters());
            if (lp.getListFilterParameter().getFilter() != null) {
                filters.add(lp.getListFilterParameter().getFilter());
            }
            if (lp.getLinkQueryPkIdCollection() != null) {
                List<Object> pks = new ArrayList<>();
                lp.getLinkQueryPkIdCollection().forEach(pk -> pks.add(pk.getId()));
                filters.add(new QFilter("id", "in", pks));
            }
        }
        fire(p -> ((AbstractListPlugin) p).setFilter(e));
        filters.addAll(e.getMergeQFilters());
        for (List<kd.bos.entity.filter.ControlFilter> chosen : controlFilters.getFiltersListMap().values()) {
            for (kd.bos.entity.filter.ControlFilter f : chosen) {
                filters.add(new QFilter(f.getFieldName(), "in", f.getValue()));
            }
        }
        lastFilters = filters;
        List<Object> kept = new ArrayList<>();
        for (int i : selected) {
            kept.add(String.valueOf(rows.get(i).get("id")));
        }
        rows = Query.find(getEntityId(), filters.toArray(new QFilter[0]));
        Query.sort(rows, e.getOrderBy());
        selected.clear();
        for (int i = 0; i < rows.size(); i++) {
            if (kept.contains(String.valueOf(rows.get(i).get("id")))) {
                selected.add(i);
            }
        }
        StringBuilder sb = new StringBuilder("list " + getEntityId() + (filters.isEmpty() ? "" : " where " + filters) + ": ");
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> r = rows.get(i);
            String label = Store.label(r, "");
            sb.append(i == 0 ? "" : ", ").append(label.isEmpty() ? "#" + r.get("id") : label + "(#" + r.get("id") + ")");
        }
        Session.out(rows.isEmpty() ? sb + "(no rows)" : sb.toString());
    }

    /** The filters of the last list query. */
    public List<QFilter> listFilters() {
        return lastFilters;
    }

    public void select(int[] rowIndexes) {
        selected.clear();
        for (int r : rowIndexes) {
            if (r >= 0 && r < rows.size()) {
                selected.add(r);
            }
        }
        if (!selected.isEmpty()) {
            focusRow = selected.get(0);
        }
    }

    public void unselect(Object pk) {
        selected.removeIf(i -> String.valueOf(rows.get(i).get("id")).equals(String.valueOf(pk)));
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i : selected) {
            c.add(selectedRow(i));
        }
        return c;
    }

    ListSelectedRow selectedRow(int i) {
        Map<String, Object> r = rows.get(i);
        ListSelectedRow row = new ListSelectedRow(r.get("id"));
        row.setBillNo(r.get("billno") == null ? null : String.valueOf(r.get("billno")));
        row.setNumber(r.get("number") == null ? null : String.valueOf(r.get("number")));
        row.setName(r.get("name") == null ? null : String.valueOf(r.get("name")));
        row.setRowKey(i);
        row.setFormID(getEntityId());
        return row;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow < 0 || focusRow >= rows.size() ? null : selectedRow(focusRow);
    }

    @Override
    public String getBillFormId() {
        return getEntityId();
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    // ---------------------------------------------------------------- reports

    /** A report's query: the plug-ins' beforeQuery sees the filter built from the form's fields. */
    public void query() {
        ReportQueryParam q = new ReportQueryParam();
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (!"id".equals(p.getName())) {
                q.getFilter().addFilterItem(p.getName(), model.getValue(p.getName()));
            }
        }
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(q);
            }
        });
        Session.out("report query " + q.getFilter());
    }

    @Override
    public String toString() {
        return param.getFormId() + "/" + getPageId();
    }
}
