// Stand-in for the host platform: the base of import plug-ins. The host calls beforeSave, then save,
// whose default writes the rows (new, or matched by the key fields when overriding).
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.TextProp;
import kd.bos.form.field.ComboItem;

public class BatchImportPlugin {
    protected ImportContext ctx;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    /** What the host runs for a batch of rows. */
    public final ApiResult importRows(List<ImportBillData> rows, ImportLogger logger) {
        beforeSave(rows, logger);
        host.Importer.checkMustInput(rows, logger);
        return save(rows, logger);
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        return host.Importer.save(ctx, rowdatas, logger);
    }

    /** The fields an override import may match existing rows by: the entity's text fields. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty p : host.Store.get().typeOf(ctx.getBillFormId()).getProperties()) {
            if (p instanceof TextProp) {
                items.add(new ComboItem(p.getDisplayName() == null ? new LocaleString(p.getName()) : p.getDisplayName(), p.getName()));
            }
        }
        return items;
    }

    /** The import dialog options the user may not change. */
    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }
}
