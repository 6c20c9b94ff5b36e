// Stand-in for the host platform: what the host calls on a form plug-in.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    void setView(IFormView view);
}
