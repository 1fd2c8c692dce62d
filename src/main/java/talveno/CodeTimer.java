package talveno;

import java.util.ArrayList;
import java.util.List;

/**
 * Records how long each labelled step of a task took, for console reports.
 */
public class CodeTimer {

    private final String name;
    private final long startTime;
    private long lastTime;
    private final List<String> entries = new ArrayList<>();

    public CodeTimer(String name) {
        this.name = name;
        startTime = System.nanoTime();
        lastTime = startTime;
    }

    /**
     * Records the time since the previous mark (or since construction) under the label.
     */
    public void addTime(String label) {
        long now = System.nanoTime();
        entries.add(label + " = " + (now - lastTime) / 1_000_000 + " ms");
        lastTime = now;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(name).append(":\n");
        for (String entry : entries) {
            result.append("  ").append(entry).append('\n');
        }
        return result.append("  Total = ").append((lastTime - startTime) / 1_000_000).append(" ms").toString();
    }
}
