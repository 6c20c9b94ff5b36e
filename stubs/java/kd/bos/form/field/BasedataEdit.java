// Stand-in for the host platform: a base-data field editor; its picker raises the F7 events.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private QFilter qFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        if (!beforeF7SelectListeners.contains(l)) {
            beforeF7SelectListeners.add(l);
        }
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public void addAfterF7SelectListener(AfterF7SelectListener l) {
        if (!afterF7SelectListeners.contains(l)) {
            afterF7SelectListeners.add(l);
        }
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7SelectListeners;
    }

    public void setQFilter(QFilter f) {
        this.qFilter = f;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
