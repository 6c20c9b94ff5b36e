// Stand-in for the host platform: a field property, named after its field type.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    /** A text holds "" until it is given a value, as in the host. */
    public TextProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
