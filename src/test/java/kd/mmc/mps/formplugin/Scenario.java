package kd.mmc.mps.formplugin;

import java.util.ArrayList;
import java.util.List;

import host.Runner;

/** A runner with a test data file loaded; run() plays commands and returns what they printed. */
public class Scenario {
    public final Runner runner = new Runner();

    public Scenario(String data) {
        runner.run("data src/test/resources/" + data);
    }

    public List<String> run(String... commands) {
        List<String> out = new ArrayList<>();
        for (String c : commands) {
            out.addAll(runner.run(c));
        }
        return out;
    }

    /** Plays the commands and gives what they printed, one line each. */
    public String text(String... commands) {
        return String.join("\n", run(commands));
    }

    public Object value(String field, int row) {
        return runner.view().getModel().getValue(field, row);
    }
}
