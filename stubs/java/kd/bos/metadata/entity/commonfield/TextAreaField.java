// Stand-in for the host platform: the metadata of a multi-line text field.
package kd.bos.metadata.entity.commonfield;

public class TextAreaField extends TextField {
}
