// Stand-in for the host platform: the metadata of an entity.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {
    public EntityMetadata(host.Meta meta) {
        super(meta);
    }

    public Entity getRootEntity() {
        return new Entity(meta);
    }
}
