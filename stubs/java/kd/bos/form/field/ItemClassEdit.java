// Stand-in for the host platform: a field whose base-data type is chosen by another field.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
