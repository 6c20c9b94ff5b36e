// Stand-in for the host platform: a quantity editor.
package kd.bos.form.field;

public class QtyEdit extends FieldEdit {
}
