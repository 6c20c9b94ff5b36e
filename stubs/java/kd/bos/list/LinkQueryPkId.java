// Stand-in for the host platform: one bill (and entry) a linked query shows.
package kd.bos.list;

public class LinkQueryPkId {
    private final Object id;
    private final Object entryId;

    public LinkQueryPkId(Object id) {
        this(id, null);
    }

    public LinkQueryPkId(Object id, Object entryId) {
        this.id = id;
        this.entryId = entryId;
    }

    public Object getId() {
        return id;
    }

    public Object getEntryId() {
        return entryId;
    }

    @Override
    public String toString() {
        return entryId == null ? String.valueOf(id) : id + "/" + entryId;
    }
}
