// Stand-in for the host platform: an entry shown as cards.
package kd.bos.form.cardentry;

import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        client("row" + row + " " + String.join(",", keys) + " visible", visible);
    }

    public void setCustomProperties(String key, int row, Map<String, Object> props) {
        client("row" + row + " properties", props);
    }
}
