/*
 * Dialog holding one user's end-column settings for three fixed period rows, day, week and month,
 * stored as one record per creator. On new data it rebuilds the three rows from defaults, taking
 * each end column from the user's saved record when present; after binding it hides unused panels
 * and locks type and start column. Clicking a row fills the shared end-column dropdown with that
 * period's range. OK saves and closes, while reset asks first, then restores defaults and saves at
 * once. Rows are matched by position only: index 0 is day, 1 week, 2 month, and every method
 * relies on that.
 */
package kd.mmc.mps.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 周期设置 开窗
 * 包含三个预设周期行：天(D)、周(W)、月(M)，点击保存时按 user 写入关联实体表。
 */
public class PeriodSettingDlgPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Callback id that ties the reset confirmation to confirmCallBack.
     */
    private static final String CONFIRM_RESTORE = "confirm_restore";

    private static final String PERIOD_DAY = "1";
    private static final String PERIOD_WEEK = "2";
    private static final String PERIOD_MONTH = "3";

    private static final String ENTRY_KEY = "mps_periodsettingentry";
    private static final String FIELD_PERIOD_TYPE = "periodtype";
    private static final String FIELD_START_COL = "startcol";
    private static final String FIELD_END_COL = "endcol";

    private static final String BASEDATA_ENTITY = "mps_periodsettingdlg";

    /**
     * Parallel to PERIOD_PREFIXES and to the grid rows: index i gives both the period type and its
     * dropdown prefix.
     */
    private static final String[] PERIOD_TYPES = {PERIOD_DAY, PERIOD_WEEK, PERIOD_MONTH};
    private static final String[] PERIOD_PREFIXES = {"D", "W", "M"};
    private static final Map<String, String> DEFAULT_START = new HashMap<String, String>();
    private static final Map<String, String> DEFAULT_END = new HashMap<String, String>();
    /**
     * Largest end column offered per type; the dropdown runs from prefix 2 up to this value.
     */
    private static final Map<String, Integer> END_COL_MAX = new HashMap<String, Integer>();

    static {
        DEFAULT_START.put(PERIOD_DAY, "D1");
        DEFAULT_START.put(PERIOD_WEEK, "W1");
        DEFAULT_START.put(PERIOD_MONTH, "M1");

        // Default end columns, used for new rows, for types with no saved value, and by reset.
        DEFAULT_END.put(PERIOD_DAY, "D182");
        DEFAULT_END.put(PERIOD_WEEK, "W52");
        DEFAULT_END.put(PERIOD_MONTH, "M12");

        END_COL_MAX.put(PERIOD_DAY, 365);
        END_COL_MAX.put(PERIOD_WEEK, 105);
        END_COL_MAX.put(PERIOD_MONTH, 24);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"btnok", "btncancel"});
        EntryGrid entryGrid = this.getView().getControl(ENTRY_KEY);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject args) {
        super.afterCreateNewData(args);
        loadPeriodSettings();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        configureUI();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The reset operation only asks; nothing changes until the user answers Yes.
        if ("reset".equals(args.getOperateKey())) {
            this.getView().showConfirm(ResManager.loadKDString("是否将起始列、截止列进行重置？", "PeriodSettingDlgPlugin_1", "mmc-mps-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_RESTORE, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (CONFIRM_RESTORE.equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // Defaults are set in the model first because savePeriodSettings reads end columns
            // from the model, so the reset is stored without pressing OK.
            restoreFactoryDefaults();
            savePeriodSettings();
            this.getView().showSuccessNotification(ResManager.loadKDString("已恢复出厂设置", "PeriodSettingDlgPlugin_2", "mmc-mps-formplugin", new Object[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        if ("btnok".equals(key)) {
            savePeriodSettings();
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "PeriodSettingDlgPlugin_0", "mmc-mps-formplugin", new Object[0]));
            // Values were saved directly rather than through the form's own save, so the model is
            // marked unchanged before closing.
            getModel().setDataChanged(false);
            this.getView().close();
        } else if ("btncancel".equals(key)) {
            // Cancel closes without saving and discards any end-column edits.
            getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        int row = evt.getRow();
        if (ENTRY_KEY.equals(entryGrid.getKey())) {
            // Each row has its own prefix and range while the end-column dropdown is one control,
            // so its items are rebuilt for the clicked row.
            updateEndColComboItems(row);
        }
    }

    private void configureUI() {
        this.getView().setVisible(false, new String[]{"fs_baseinfo"});
        this.getView().setVisible(false, new String[]{"tb_new", "tb_del"});
        this.getView().setVisible(false, new String[]{"bar_new", "bar_delete", "bar_saveandnew", "bar_modify", "bar_submit", "bar_audit", "bar_disable", "bar_more"});
        this.getView().setVisible(false, new String[]{"pagepanel"});
        // Type and start column are fixed; only the end column is editable.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{FIELD_PERIOD_TYPE, FIELD_START_COL});
    }

    private void loadPeriodSettings() {
        long currentUserId = RequestContext.get().getCurrUserId();
        int rowCount = this.getModel().getEntryRowCount(ENTRY_KEY);
        // Deleting from the last row down keeps the remaining indexes valid during removal.
        for (int i = rowCount - 1; i >= 0; i--) {
            this.getModel().deleteEntryRow(ENTRY_KEY, i);
        }
        Map<String, String> endColMap = queryUserEndCols(currentUserId);
        for (int i = 0; i < PERIOD_TYPES.length; i++) {
            int rowIndex = this.getModel().createNewEntryRow(ENTRY_KEY);
            String periodType = PERIOD_TYPES[i];
            this.getModel().setValue(FIELD_PERIOD_TYPE, periodType, rowIndex);
            this.getModel().setValue(FIELD_START_COL, DEFAULT_START.get(periodType), rowIndex);
            // A saved value wins; a type with no saved value falls back to its default, so with no
            // saved week row the week end is W52.
            String endCol = endColMap.getOrDefault(periodType, DEFAULT_END.get(periodType));
            this.getModel().setValue(FIELD_END_COL, endCol, rowIndex);
        }
    }

    /**
     * 查询指定用户在关联实体中保存的各周期类型对应的截止列。
     *
     * @param userId 当前用户ID
     * @return 周期类型 -> 截止列 的映射，未命中时返回空映射
     */
    private Map<String, String> queryUserEndCols(long userId) {
        Map<String, String> endColMap = new HashMap<String, String>();
        // The user's settings are found by creator alone, which is what makes the record per user.
        QFilter creatorFilter = new QFilter("creator.id", "=", userId);
        String selectFields = "id," + ENTRY_KEY + "." + FIELD_PERIOD_TYPE + "," + ENTRY_KEY + "." + FIELD_END_COL;
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(BASEDATA_ENTITY, selectFields, new QFilter[]{creatorFilter});
        if (setting != null) {
            DynamicObjectCollection entries = setting.getDynamicObjectCollection(ENTRY_KEY);
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    String pType = entry.getString(FIELD_PERIOD_TYPE);
                    String endCol = entry.getString(FIELD_END_COL);
                    // Entries missing type or end column are skipped, so that type keeps its
                    // default.
                    if (pType != null && endCol != null) {
                        endColMap.put(pType, endCol);
                    }
                }
            }
        }
        return endColMap;
    }

    /**
     * 按行更新截止列下拉：以 D2/W2/M2 起，到 END_COL_MAX 对应的最大值为止。
     *
     * @param row 当前选中的行索引
     */
    private void updateEndColComboItems(int row) {
        // Only indexes 0 to 2 have a period range; any other row leaves the dropdown as it is.
        if (row < 0 || row >= PERIOD_TYPES.length) {
            return;
        }
        String periodType = PERIOD_TYPES[row];
        String prefix = PERIOD_PREFIXES[row];
        int max = END_COL_MAX.get(periodType);
        List<ComboItem> items = new ArrayList<ComboItem>(2);
        // Starting at 2 keeps the end after the fixed start column; the week row, for example,
        // gets W2 to W105, 104 items.
        for (int i = 2; i <= max; i++) {
            String val = prefix + i;
            items.add(new ComboItem(new LocaleString(val), val));
        }
        ComboEdit endColEdit = this.getView().getControl("endcol");
        endColEdit.setComboItems(items);
    }

    private void restoreFactoryDefaults() {
        for (int i = 0; i < PERIOD_TYPES.length; i++) {
            // Only end columns are reset, by row position i; types and start columns stay.
            this.getModel().setValue(FIELD_END_COL, DEFAULT_END.get(PERIOD_TYPES[i]), i);
        }
        // Refreshes the grid so the restored values show.
        this.getView().updateView(ENTRY_KEY);
    }

    /**
     * Finds the user's record by creator, reloading it in full if it exists or creating one with
     * number PS_ plus the user id (user 1001 gives PS_1001). It then rewrites all entries from the
     * model and saves.
     */
    private void savePeriodSettings() {
        long currentUserId = RequestContext.get().getCurrUserId();
        QFilter creatorFilter = new QFilter("creator.id", "=", currentUserId);
        DynamicObject existing = BusinessDataServiceHelper.loadSingle(BASEDATA_ENTITY, "id", new QFilter[]{creatorFilter});
        DynamicObject settingObj;
        if (existing != null) {
            // The lookup fetched only id, so the record is loaded again by primary key to get its
            // entries.
            settingObj = BusinessDataServiceHelper.loadSingle(existing.getPkValue(), BASEDATA_ENTITY);
        } else {
            settingObj = BusinessDataServiceHelper.newDynamicObject(BASEDATA_ENTITY);
            settingObj.set("number", "PS_" + currentUserId);
            settingObj.set("name", ResManager.loadKDString("周期设置", "PeriodSettingDlgPlugin_4", "mmc-mps-formplugin", new Object[0]));
            settingObj.set("status", "A");
            settingObj.set("enable", "1");
            settingObj.set("creator", currentUserId);
        }
        DynamicObjectCollection entries = settingObj.getDynamicObjectCollection(ENTRY_KEY);
        // Entries are cleared and rebuilt so the record always holds exactly three rows in
        // PERIOD_TYPES order, whatever was stored before.
        entries.clear();
        for (int i = 0; i < PERIOD_TYPES.length; i++) {
            DynamicObject entry = entries.addNew();
            entry.set(FIELD_PERIOD_TYPE, PERIOD_TYPES[i]);
            entry.set(FIELD_START_COL, DEFAULT_START.get(PERIOD_TYPES[i]));
            // Reads the end column from model row i, which matches type i only because
            // loadPeriodSettings created rows in PERIOD_TYPES order.
            entry.set(FIELD_END_COL, this.getModel().getValue(FIELD_END_COL, i));
        }
        SaveServiceHelper.save(new DynamicObject[]{settingObj});
    }
}
