// Stand-in for the host platform: builds the parameter of a list form.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        return createShowListForm(entity, multiSelect, 0);
    }

    /** A list of the entity opened as a picker (lookUp) whose rows the opener gets back. */
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect, int selectType) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entity);
        p.setMultiSelect(multiSelect);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
