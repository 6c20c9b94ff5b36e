// Stand-in for the host platform: an event a handler may cancel.
package kd.bos.form.events;

import java.util.EventObject;

public class CancelEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private String cancelMessage;

    public CancelEvent(Object source) {
        // EventObject throws on a null source; this stub substitutes a new Object instead.
        super(source == null ? new Object() : source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
