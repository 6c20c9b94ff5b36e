// Stand-in for the host platform: a multi-select drop-down editor.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
