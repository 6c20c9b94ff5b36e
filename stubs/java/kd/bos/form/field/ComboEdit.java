// Stand-in for the host platform: a drop-down editor.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> items = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.items = items;
        StringBuilder sb = new StringBuilder();
        for (ComboItem i : items) {
            sb.append(sb.length() > 0 ? "," : "").append(i.getValue());
        }
        String text = sb.toString();
        client("items", items.size() > 8 ? items.get(0).getValue() + ".." + items.get(items.size() - 1).getValue() + " (" + items.size() + ")" : text);
    }

    public List<ComboItem> getComboItems() {
        return items;
    }
}
