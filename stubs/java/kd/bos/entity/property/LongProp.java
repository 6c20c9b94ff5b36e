// Stand-in for the host platform: a field property, named after its field type.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
}
