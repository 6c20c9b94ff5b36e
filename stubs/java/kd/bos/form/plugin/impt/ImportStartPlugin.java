// Stand-in for the host platform: the plug-in of the host's import dialog (bos_importstart). It
// asks the import plug-in named by the "ImportPlugin" parameter which options to lock, and locks them;
// the runner's "import bos_importstart FILE" then imports from the open dialog.
package kd.bos.form.plugin.impt;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ImportStartPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        getModel().setValue("importtype", "new");
        String cls = getView().getFormShowParameter().getCustomParam("ImportPlugin");
        if (cls == null) {
            return;
        }
        try {
            BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
            plugin.setContext(new ImportContext(getView().getFormShowParameter().getCustomParam("BillFormId"), new java.util.HashMap<>(),
                    getView().getFormShowParameter().getCustomParam("ListName")));
            getView().setEnable(Boolean.FALSE, plugin.getDefaultLockUIs().toArray(new String[0]));
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
