/*
 * Fills a selection grid with the operations defined on an entity's runtime metadata and hands the
 * rows the user picks back to the caller. When a new data model is created, the entity number is
 * read from the "context" custom parameter at nodeProperties.formKey, and one entry row is written
 * per operation. Clicking btnok reads the grid's selected row indexes and returns a list of
 * name/number maps to the parent view, then closes the form. The fill step and the return step
 * share the entry named by ENTRY_KEY, used both as the model entry and as the grid control key.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;

/**
 * 操作选择列表插件
 */
public class OperationListSelectPlugin extends AbstractFormPlugin {

    /**
     * Used both for creating model rows and for fetching the EntryGrid control, so the entry key
     * and the grid control key must match.
     */
    private static final String ENTRY_KEY = "entryentity";
    private static final Log log = LogFactory.getLog(OperationListSelectPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click never receives btnok and nothing is returned to the
        // parent.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadOperations();
    }

    private void loadOperations() {
        // 从 customParam 中获取上下文，里面包含 nodeProperties
        Map<String, Object> context = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("context");
        // Each missing level of the context returns silently and leaves the grid empty.
        if (context == null) {
            return;
        }
        Map<String, Object> nodeProperties = (Map<String, Object>) context.get("nodeProperties");
        if (nodeProperties == null) {
            return;
        }
        String entityNumber = (String) nodeProperties.get("formKey");

        if (StringUtils.isBlank(entityNumber)) {
            return;
        }

        // Any failure while loading or writing rows is logged and swallowed, so the form still
        // opens, possibly with only some rows filled.
        try {
            List<Operation> operations = loadAllOperations(entityNumber);
            if (operations.isEmpty()) {
                return;
            }

            IDataModel model = this.getModel();
            // The returned row indexes pair with operations by position: with three operations,
            // rows[0..2] receive operations 0..2 in metadata order.
            int[] rows = model.batchCreateNewEntryRow(ENTRY_KEY, operations.size());
            for (int i = 0; i < operations.size(); i++) {
                final Operation op = operations.get(i);
                model.setValue("ftype", op.getOperationType(), rows[i]);
                // A null name is shown as an empty string; otherwise the name object's toString is
                // stored.
                model.setValue("fname", op.getName() != null ? op.getName().toString() : "", rows[i]);
                model.setValue("fcode", op.getKey(), rows[i]);
                model.setValue("fid", op.getId(), rows[i]);
            }
        } catch (Exception ex) {
            log.error("Failed to load operations for entity: " + entityNumber, ex);
        }
    }

    /**
     * Resolves the entity id from its number, reads the runtime metadata and keeps the root
     * entity's operations in their metadata order, skipping null keys and repeated keys. A blank
     * id or any exception yields an empty or partly filled list, never null.
     */
    @SuppressWarnings("unchecked")
    private List<Operation> loadAllOperations(String entityNumber) {
        List<Operation> result = new ArrayList<>();
        Set<String> addedKeys = new HashSet<>();
        MetadataReader reader = new MetadataReader();

        // 从实体自身获取操作
        try {
            String entityId = reader.loadIdByNumber(entityNumber, MetaCategory.Entity);
            if (StringUtils.isNotBlank(entityId)) {
                EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
                if (entityMetadata != null && entityMetadata.getRootEntity() != null
                        && entityMetadata.getRootEntity().getOperations() != null) {
                    for (Operation op : entityMetadata.getRootEntity().getOperations()) {
                        // Set.add returns false for a key already seen, so for keys save, submit,
                        // save the second save is dropped.
                        if (op.getKey() != null && addedKeys.add(op.getKey())) {
                            result.add(op);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Failed to load entity-level operations for: " + entityNumber, e);
        }

        return result;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            Control control = (Control) evt.getSource();
            if ("btnok".equals(control.getKey())) {
                // Data is handed to the parent before the view closes.
                returnSelectedOperations();
                this.getView().close();
            }
        }
    }

    /**
     * The parent always receives a list: it is empty when the grid is missing or nothing is
     * selected.
     */
    private void returnSelectedOperations() {
        EntryGrid grid = (EntryGrid) this.getControl(ENTRY_KEY);
        if (grid == null) {
            this.getView().returnDataToParent(Collections.emptyList());
            return;
        }
        int[] selectedRows = grid.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().returnDataToParent(Collections.emptyList());
            return;
        }
        List<Map<String, Object>> result = new ArrayList<>(selectedRows.length);
        // Only the name and code columns are copied back; ftype and fid stay in the grid.
        for (int row : selectedRows) {
            Map<String, Object> opData = new HashMap<>();
            opData.put("name", this.getModel().getValue("fname", row));
            opData.put("number", this.getModel().getValue("fcode", row));
            result.add(opData);
        }
        this.getView().returnDataToParent(result);
    }
}
