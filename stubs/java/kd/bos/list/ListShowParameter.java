// Stand-in for the host platform: opens a list (or an F7 picker) of an entity's rows.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect = true;
    private boolean lookUp;
    private Long useOrgId;
    private LinkQueryPkIdCollection linkQueryPkIdCollection;
    private String linkQueryDescription;
    private String selectedEntity;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter p) {
        this.listFilterParameter = p;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public Long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(Long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection c) {
        this.linkQueryPkIdCollection = c;
    }

    public String getLinkQueryDescription() {
        return linkQueryDescription;
    }

    public void setLinkQueryDescription(String d) {
        this.linkQueryDescription = d;
    }

    public String getSelectedEntity() {
        return selectedEntity;
    }

    public void setSelectedEntity(String selectedEntity) {
        this.selectedEntity = selectedEntity;
    }
}
