// Stand-in for the host platform: the root entity of an entity's metadata, with its operations
// (the "operations" of the metadata file: key to type, or key to {"type", "name"}).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.operation.Operation;

public class Entity {
    private final host.Meta meta;

    public Entity(host.Meta meta) {
        this.meta = meta;
    }

    public String getKey() {
        return meta.entity;
    }

    public List<Operation> getOperations() {
        List<Operation> ops = new ArrayList<>();
        JSONObject json = meta.json.getJSONObject("operations");
        if (json != null) {
            for (String key : json.keySet()) {
                Object v = json.get(key);
                String type = v instanceof JSONObject ? ((JSONObject) v).getString("type") : String.valueOf(v);
                String name = v instanceof JSONObject ? ((JSONObject) v).getString("name") : key;
                ops.add(new Operation(meta.entity + "_" + key, key, type, new LocaleString(name)));
            }
        }
        return ops;
    }
}
