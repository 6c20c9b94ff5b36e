// Stand-in for the host platform: an operation defined on an entity.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.LocaleString;

public class Operation {
    private final String id;
    private final String key;
    private final String operationType;
    private final LocaleString name;

    public Operation(String id, String key, String operationType, LocaleString name) {
        this.id = id;
        this.key = key;
        this.operationType = operationType;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getOperationType() {
        return operationType;
    }

    public LocaleString getName() {
        return name;
    }
}
