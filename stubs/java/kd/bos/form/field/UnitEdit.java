// Stand-in for the host platform: a unit editor.
package kd.bos.form.field;

public class UnitEdit extends BasedataEdit {
}
