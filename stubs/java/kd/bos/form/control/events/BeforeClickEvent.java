// Stand-in for the host platform: before a click is handled; cancellable.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEvent;

public class BeforeClickEvent extends CancelEvent {
    private static final long serialVersionUID = 1L;

    public BeforeClickEvent(Object source) {
        super(source);
    }
}
