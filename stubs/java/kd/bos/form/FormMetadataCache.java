// Stand-in for the host platform: form configuration read from the project's metadata.
package kd.bos.form;

import host.Meta;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        Meta m = Meta.of(formId);
        return new FormConfig(formId, m == null ? formId : m.name);
    }
}
