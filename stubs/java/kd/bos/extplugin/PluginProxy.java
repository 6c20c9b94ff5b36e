// Stand-in for the host platform: runs a service through the extension plug-ins registered for an
// extension point, or the default implementation when none is; the stand-in registers none.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultImpl;

    private PluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPoint, Object filter) {
        return new PluginProxy<>(defaultImpl);
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(defaultImpl));
        return results;
    }

    /** Runs the call on the extensions, or on the default implementation when there is none. */
    public <R> List<R> callReplace(Function<T, R> call) {
        return callReplaceIfPresent(call);
    }
}
