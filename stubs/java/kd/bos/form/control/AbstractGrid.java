// Stand-in for the host platform: a grid over an entry, with its selection and row/cell listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends kd.bos.form.container.Container {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public GridState getEntryState() {
        return new GridState(selectRows, getModel().getEntryCurrentRowIndex(key));
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryRowCount(key));
    }

    /** The selection and focus of the grid. */
    public static class GridState {
        private final int[] selectedRows;
        private final int focusRow;

        public GridState(int[] selectedRows, int focusRow) {
            this.selectedRows = selectedRows.clone();
            this.focusRow = focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public int getFocusRow() {
            return focusRow;
        }
    }

    /** The rows the grid shows. */
    public static class EntryData {
        private final int endIndex;

        public EntryData(int endIndex) {
            this.endIndex = endIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows.clone();
    }

    public void selectRows(int row) {
        this.selectRows = new int[]{row};
    }

    /**
     * Unlike the platform, where this call also moves the grid's focus row, this stub ignores the
     * focus argument; getEntryState still reads the focus from the model's current row index.
     */
    public void selectRows(int[] rows, int focus) {
        this.selectRows = rows.clone();
    }

    public void addRowClickListener(RowClickEventListener l) {
        if (!rowClickListeners.contains(l)) {
            rowClickListeners.add(l);
        }
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public void addCellClickListener(CellClickListener l) {
        if (!cellClickListeners.contains(l)) {
            cellClickListeners.add(l);
        }
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        if (!hyperClickListeners.contains(l)) {
            hyperClickListeners.add(l);
        }
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle s : styles) {
            client("cellstyle", s.getFieldKey() + "#" + s.getRow() + " " + (s.getForeColor() == null ? "" : "fore " + s.getForeColor()) + (s.getBackColor() == null ? "" : " back " + s.getBackColor()));
        }
    }

    public void setColumnProperty(String field, String property, Object value) {
        client(field + "." + property, value);
    }

    /**
     * Empty in this stub, so no page changes and nothing is printed; the platform grid switches to
     * the given page.
     */
    public void setPageIndex(int index) {
    }
}
