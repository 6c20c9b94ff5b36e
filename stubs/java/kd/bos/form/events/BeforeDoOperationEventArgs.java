// Stand-in for the host platform: before an operation runs; the source is the operation.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.AbstractOperate;

public class BeforeDoOperationEventArgs extends CancelEvent {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection selected) {
        super(source);
        this.listSelectedData = selected;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public String getOperateKey() {
        return ((AbstractOperate) getSource()).getOperateKey();
    }
}
