// Stand-in for the host platform: a filter panel; its search raises click(SearchClickEvent).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.AfterSearchClickListener;

public class FilterContainer extends Container {
    private final List<AfterSearchClickListener> searchListeners = new ArrayList<>();
    private String billFormId;

    public void addAfterSearchClickListener(AfterSearchClickListener l) {
        if (!searchListeners.contains(l)) {
            searchListeners.add(l);
        }
    }

    public List<AfterSearchClickListener> getAfterSearchClickListeners() {
        return searchListeners;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    /**
     * Ignored in this stub, while the host's filter panel keeps this flag for sharing filter
     * schemes.
     */
    public void setNeedShareScheme(boolean share) {
    }
}
