// Stand-in for the host platform: what an import runs with: the entity, the options chosen in the
// import dialog, and the list it was started from.
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportContext {
    private final String billFormId;
    private final Map<String, Object> option;
    private final String listName;

    public ImportContext(String billFormId, Map<String, Object> option, String listName) {
        this.billFormId = billFormId;
        this.option = option;
        this.listName = listName;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public String getListName() {
        return listName;
    }
}
