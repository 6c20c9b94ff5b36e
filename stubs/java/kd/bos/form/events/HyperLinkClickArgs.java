// Stand-in for the host platform: a list's hyperlink click, cancellable.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEvent {
    private static final long serialVersionUID = 1L;
    private final HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(HyperLinkClickEvent e) {
        super(e.getSource());
        this.hyperLinkClickEvent = e;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public String getFieldName() {
        return hyperLinkClickEvent.getFieldName();
    }

    public int getRowIndex() {
        return hyperLinkClickEvent.getRowIndex();
    }
}
