// Stand-in for the host platform: the button a user pressed.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel, None
}
