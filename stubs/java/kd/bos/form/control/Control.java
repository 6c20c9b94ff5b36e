// Stand-in for the host platform: a control of a form, with the listeners registered on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected String entryKey;
    protected boolean fireEvtUp;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setFireEvtUp(boolean fireEvtUp) {
        this.fireEvtUp = fireEvtUp;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public void setVisible(boolean visible) {
        view.setVisible(visible, key);
    }

    public void setEnable(boolean enable) {
        view.setEnable(enable, key);
    }

    /** A property the client would get for this control; the runner prints it. */
    protected void client(String property, Object value) {
        host.Session.out(key + "." + property + " = " + host.Values.show(value));
    }
}
