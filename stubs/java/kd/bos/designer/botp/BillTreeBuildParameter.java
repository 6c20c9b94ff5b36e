// Stand-in for the host platform: which fields of an entity a field tree offers.
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
    private final MainEntityType entityType;
    private final List<Class<?>> forbidClassTypes = new ArrayList<>();
    private final List<Class<?>> forbidRefPropFieldTypes = new ArrayList<>();

    public BillTreeBuildParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public List<Class<?>> getForbidClassTypes() {
        return forbidClassTypes;
    }

    public List<Class<?>> getForbidRefPropFieldTypes() {
        return forbidRefPropFieldTypes;
    }
}
