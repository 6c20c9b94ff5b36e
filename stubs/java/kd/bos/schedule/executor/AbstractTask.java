// Stand-in for the host platform: the base of background tasks; feedbackCustomdata hands data back
// to the form that started the task.
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    private final Map<String, Object> customData = new LinkedHashMap<>();

    public abstract void execute(RequestContext ctx, Map<String, Object> params);

    public void feedbackCustomdata(Map<String, Object> data) {
        customData.putAll(data);
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
