// Stand-in for the host platform: metadata of a form or entity read from the project's metadata files.
package kd.bos.metadata;

public class AbstractMetadata {
    protected final host.Meta meta;

    public AbstractMetadata(host.Meta meta) {
        this.meta = meta;
    }

    public String getId() {
        return meta.id;
    }

    public String getKey() {
        return meta.entity;
    }
}
