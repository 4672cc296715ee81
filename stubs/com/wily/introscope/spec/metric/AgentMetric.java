// Stand-in for the Introscope agent's AgentMetric, written for this project: a metric name.
package com.wily.introscope.spec.metric;

public class AgentMetric {
    private final String name;

    public AgentMetric(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
