// Stand-in for the host platform: a tab control; activating a page raises tabSelected.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener l) {
        if (!tabSelectListeners.contains(l)) {
            tabSelectListeners.add(l);
        }
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return tabSelectListeners;
    }

    /** Shows a page (a client action: it raises no tabSelected). */
    public void activeTab(String pageKey) {
        selectTab(pageKey);
    }

    public void selectTab(String pageKey) {
        client("active", pageKey);
        currentTab = pageKey;
    }

    /** The user picks a page: tabSelected goes to the listeners. */
    public void select(String pageKey) {
        currentTab = pageKey;
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(new TabSelectEvent(this, pageKey));
        }
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
