// Stand-in for the Introscope agent's feedback channel, written for this project: logs to standard error,
// debug and trace only when the JVM runs with -Dagent.debug=true.
package com.wily.util.feedback;

public class IModuleFeedbackChannel {
    private final boolean debug = Boolean.getBoolean("agent.debug");

    public boolean isDebugEnabled() {
        return debug;
    }

    public void debug(Module module, String message) {
        if (debug) {
            log("DEBUG", module, message, null);
        }
    }

    public void debug(String message) {
        debug(null, message);
    }

    public void debug(String message, Throwable t) {
        if (debug) {
            log("DEBUG", null, message, t);
        }
    }

    public void trace(Module module, String message) {
        if (debug) {
            log("TRACE", module, message, null);
        }
    }

    public void warn(Module module, String message) {
        log("WARN", module, message, null);
    }

    public void error(Module module, String message) {
        log("ERROR", module, message, null);
    }

    public void error(Module module, String message, Throwable t) {
        log("ERROR", module, message, t);
    }

    public void error(String message) {
        log("ERROR", null, message, null);
    }

    public void error(String message, Throwable t) {
        log("ERROR", null, message, t);
    }

    public void verbose(Throwable t) {
        log("VERBOSE", null, "", t);
    }

    private void log(String level, Module module, String message, Throwable t) {
        System.err.println("[" + level + "] " + (module == null ? "" : "[" + module + "] ") + message
                + (t == null ? "" : " " + t));
    }
}
