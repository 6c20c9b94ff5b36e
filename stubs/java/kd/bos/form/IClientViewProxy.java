// Stand-in for the host platform: sends actions to the client (e.g. data for a custom control).
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);

    void setFieldProperty(String key, String property, Object value);

    void setEntryProperty(String key, String property, Object value);
}
