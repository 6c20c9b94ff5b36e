// Stand-in machinery: the open forms by page id, and what the user would see since the runner last looked.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Session {
    private static final Map<String, View> VIEWS = new LinkedHashMap<>();
    private static final List<String> OUT = new ArrayList<>();
    private static final Map<String, PageCache> CACHES = new LinkedHashMap<>();
    private static int pageSeq;

    private Session() {
    }

    public static void reset() {
        VIEWS.clear();
        OUT.clear();
        CACHES.clear();
        pageSeq = 0;
    }

    public static String newPageId() {
        return "page" + (++pageSeq);
    }

    public static void register(View view) {
        VIEWS.put(view.getPageId(), view);
    }

    public static void unregister(View view) {
        VIEWS.remove(view.getPageId());
    }

    /** The page cache of a page id, also before the page opens (the host keeps it by page id). */
    public static PageCache pageCache(String pageId) {
        return CACHES.computeIfAbsent(pageId, k -> new PageCache());
    }

    public static View view(String pageId) {
        return VIEWS.get(pageId);
    }

    public static List<View> views() {
        return new ArrayList<>(VIEWS.values());
    }

    public static void out(String line) {
        OUT.add(line);
    }

    public static List<String> take() {
        List<String> lines = new ArrayList<>(OUT);
        OUT.clear();
        return lines;
    }
}
