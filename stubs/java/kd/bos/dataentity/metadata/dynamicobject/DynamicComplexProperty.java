// Stand-in for the host platform: a property holding a reference to another object.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    /** Entity id of the referenced object. */
    private String baseEntityId;
    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
        setPropertyType(DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
