// Stand-in for the host platform: a text field editor; clickable when it has click listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickListener;

public class TextEdit extends FieldEdit {
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener l) {
        hyperClickListeners.add(l);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }
}
