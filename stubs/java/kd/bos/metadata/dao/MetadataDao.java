// Stand-in for the host platform: reads metadata by id; an id is the number of its metadata file.
package kd.bos.metadata.dao;

import host.Meta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.of(number) == null ? null : number;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        Meta m = Meta.of(id);
        if (m == null) {
            return null;
        }
        return category == MetaCategory.Form ? new FormMetadata(m) : new EntityMetadata(m);
    }
}
