/*
 * A page-cache flag with which a plug-in ignores the field changes it makes itself.
 */
package kd.mmc.mps.common.helper;

import kd.bos.form.IPageCache;

public class PropertyChangeHelper {
    private static final String STOP_KEY = "stopPropertyChange";

    public static boolean isStopPropertyChange(IPageCache pageCache) {
        return "1".equals(pageCache.get(STOP_KEY));
    }

    public static void stopPropertyChange(IPageCache pageCache) {
        pageCache.put(STOP_KEY, "1");
    }

    public static void releasePropertyChange(IPageCache pageCache) {
        pageCache.remove(STOP_KEY);
    }
}
