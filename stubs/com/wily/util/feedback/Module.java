// Stand-in for the Introscope agent's Module, written for this project: a name for log lines.
package com.wily.util.feedback;

public class Module {
    private final String name;

    public Module(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
