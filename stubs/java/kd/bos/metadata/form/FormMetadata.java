// Stand-in for the host platform: the metadata of a form.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
    public FormMetadata(host.Meta meta) {
        super(meta);
    }
}
