// Stand-in for the host platform: the metadata of a quantity field: its entity, unit field and range.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;

public class QtyField extends Field {
    private EntityMetadata entityMetadata;
    private String unitFieldId;
    private String dataScope;

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public String getUnitFieldId() {
        return unitFieldId;
    }

    public void setUnitFieldId(String unitFieldId) {
        this.unitFieldId = unitFieldId;
    }

    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }
}
