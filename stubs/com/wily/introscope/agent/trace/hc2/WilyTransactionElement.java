// Stand-in for the Introscope agent's WilyTransactionElement, written for this project: a metric name and its fault metrics.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.spec.metric.AgentMetric;

public class WilyTransactionElement {
    public final String metricName;
    public final AgentMetric[] faultMetrics;

    public WilyTransactionElement(String metricName, AgentMetric[] faultMetrics) {
        this.metricName = metricName;
        this.faultMetrics = faultMetrics;
    }
}
