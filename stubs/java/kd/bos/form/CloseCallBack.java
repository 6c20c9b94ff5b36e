// Stand-in for the host platform: whom to tell, under which action id, when a shown form closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private Object plugin;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = className;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }

    public boolean targets(IFormPlugin p) {
        return plugin == p || (plugin instanceof String && p.getClass().getName().equals(plugin));
    }
}
