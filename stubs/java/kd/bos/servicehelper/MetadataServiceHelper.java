// Stand-in for the host platform: entity types by id.
package kd.bos.servicehelper;

import host.Store;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityId) {
        return Store.get().typeOf(entityId);
    }
}
