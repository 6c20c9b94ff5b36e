// Stand-in for the host platform: entity types by id.
package kd.bos.entity;

import host.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityId) {
        return Store.get().typeOf(entityId);
    }
}
