// Stand-in for the host platform: before a form opens; a handler may cancel with a message.
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends CancelEvent {
    private static final long serialVersionUID = 1L;

    public PreOpenFormEventArgs(FormShowParameter source) {
        super(source);
    }

    public FormShowParameter getFormShowParameter() {
        return (FormShowParameter) getSource();
    }
}
