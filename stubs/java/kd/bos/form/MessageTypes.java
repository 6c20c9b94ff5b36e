// Stand-in for the host platform: kinds of message box.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Save, Delete
}
