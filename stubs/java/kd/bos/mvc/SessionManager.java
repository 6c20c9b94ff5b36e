// Stand-in for the host platform: reaches the open forms of the session by page id.
package kd.bos.mvc;

import host.Session;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return Session.view(pageId);
    }

    public IPageCache getPageCache(String pageId) {
        return Session.pageCache(pageId);
    }
}
