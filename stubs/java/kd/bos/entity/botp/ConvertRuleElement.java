// Stand-in for the host platform: a conversion rule from one entity to another.
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.LocaleString;

public class ConvertRuleElement {
    private String id;
    private LocaleString name;
    private String sourceEntityNumber;
    private String targetEntityNumber;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String s) {
        this.sourceEntityNumber = s;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String t) {
        this.targetEntityNumber = t;
    }
}
