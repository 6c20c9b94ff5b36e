// Stand-in for the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    LocaleString getDisplayName();

    DynamicObjectType getParent();

    Object getDefaultValue();
}
