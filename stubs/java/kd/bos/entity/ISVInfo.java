// Stand-in for the host platform: the developer (ISV) this installation belongs to.
package kd.bos.entity;

public class ISVInfo {
    private final String id;
    private final String sign;
    private final String name;

    public ISVInfo(String id, String sign, String name) {
        this.id = id;
        this.sign = sign;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getIsvId() {
        return id;
    }

    public String getSign() {
        return sign;
    }

    public String getName() {
        return name;
    }
}
