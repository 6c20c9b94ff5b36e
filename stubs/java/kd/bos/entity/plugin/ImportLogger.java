// Stand-in for the host platform: collects an import's messages per row and counts failed rows.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> messages = new ArrayList<>();
    private int failed;

    public ImportLogger log(Integer rowNum, String message) {
        messages.add("row " + rowNum + ": " + message);
        return this;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public List<String> getMessages() {
        return messages;
    }

    public int getFailed() {
        return failed;
    }
}
