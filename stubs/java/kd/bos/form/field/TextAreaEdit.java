// Stand-in for the host platform: a multi-line text editor.
package kd.bos.form.field;

public class TextAreaEdit extends TextEdit {
}
