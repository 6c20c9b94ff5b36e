// Stand-in for the host platform: a progress bar.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class ProgressBar extends Control {
    private final List<Object> listeners = new ArrayList<>();

    public void addProgressListener(Object listener) {
        listeners.add(listener);
    }

    public void start() {
        client("progress", "start");
    }
}
