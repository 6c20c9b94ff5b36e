// Stand-in for the host platform: the metadata of a field, as a layout item carries it.
package kd.bos.metadata.entity.commonfield;

public class Field {
    private String id;
    private String key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key == null ? id : key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
