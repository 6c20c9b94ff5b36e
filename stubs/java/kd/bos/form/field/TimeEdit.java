// Stand-in for the host platform: a time editor.
package kd.bos.form.field;

public class TimeEdit extends FieldEdit {
}
