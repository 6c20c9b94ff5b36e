// Stand-in for the host platform: one imported row, as JSON, with the column mapping.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final ImportEntityMapping entityMapping;

    public ImportBillData(JSONObject data, ImportEntityMapping entityMapping) {
        this.data = data;
        this.entityMapping = entityMapping;
    }

    public JSONObject getData() {
        return data;
    }

    public ImportEntityMapping getEntityMapping() {
        return entityMapping;
    }
}
