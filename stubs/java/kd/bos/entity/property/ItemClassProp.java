// Stand-in for the host platform: a reference whose entity is named by the value of another field.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
