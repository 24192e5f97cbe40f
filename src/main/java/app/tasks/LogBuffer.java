/*
 * Keeps the most recent log entries in memory, at most 5000 of them.
 */
package app.tasks;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

public class LogBuffer {

    public List<String> lines = new LinkedList();

    public LogBuffer() {
    }

    /**
     * Synchronized so that concurrent adds keep the cap. When a 5001st line arrives, the oldest
     * line is dropped.
     */
    public final synchronized void addLine(String str) {
        this.lines.add(str);
        if (this.lines.size() > 5000) {
            this.lines.remove(0);
        }
    }

    /**
     * Swaps in a new empty list rather than emptying the old one.
     */
    public void clear() {
        this.lines = new LinkedList();
    }

    public void log(String str) {
        addLine(str);
    }

    /**
     * The whole stack trace becomes a single multi-line entry after the message line.
     */
    public void error(String str, Throwable th) {
        addLine(str);
        if (th != null) {
            StringWriter sw = new StringWriter();
            th.printStackTrace(new PrintWriter(sw));
            addLine(sw.toString());
        }
    }
}
