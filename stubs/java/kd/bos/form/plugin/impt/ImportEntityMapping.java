// Stand-in for the host platform: how the import file's columns map to the entity's fields.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportEntityMapping {
    private final Map<String, ColInfo> cols = new LinkedHashMap<>();

    public Map<String, ColInfo> getCols() {
        return cols;
    }

    /** One mapped column: for a base-data field, the property its values are matched by. */
    public static class ColInfo {
        private final String basedataProp;
        private final boolean mustInput;

        public ColInfo(String basedataProp, boolean mustInput) {
            this.basedataProp = basedataProp;
            this.mustInput = mustInput;
        }

        public String getBasedataProp() {
            return basedataProp;
        }

        public boolean isMustInput() {
            return mustInput;
        }
    }
}
