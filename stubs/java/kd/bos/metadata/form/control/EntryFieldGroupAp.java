// Stand-in for the host platform: a column group of an entry grid; its items nest under its header.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldGroupAp extends ControlAp<Container> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    public Container buildRuntimeControl() {
        Container c = named(new Container());
        for (ControlAp<?> ap : items) {
            c.getItems().add(ap.buildRuntimeControl());
        }
        return c;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("items", EntryAp.columns(items));
        return map;
    }
}
