// Stand-in for the Introscope agent's FaultFeature, written for this project.
package com.wily.introscope.agent.feature;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.introscope.spec.metric.AgentMetric;

import java.util.Map;

public class FaultFeature {
    public static WilyTransactionElement createFaultedBlameTransactionElement(Object key, String metricName,
            int blameStatus, boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous,
            IBlameTransactionElement start, Map metrics, Object o1, Object o2, Object o3, Object o4, Object o5,
            ProbeInformation probeInformation, AgentMetric[] faultMetrics, boolean b1, boolean b2, boolean b3) {
        return new WilyTransactionElement(metricName, faultMetrics);
    }

    public static void constructAndSendFaultSnapshotToServer(InvocationData data, String message, IAgent agent) {
        IAgent.report("fault snapshot: " + message);
    }

    public static void decorateTransactionsWithFault(InvocationData data, String message) {
        data.put("fault", message);
    }

    /** Adds one to the fault metrics of the element that the invocation's tracer built. */
    public static void incrementFaultMetric(InvocationData data) {
        WilyTransactionElement element = (WilyTransactionElement) data.get(WilyTransactionElement.class.getName());
        for (AgentMetric metric : element.faultMetrics) {
            IAgent.report("metric " + metric + " +1");
        }
    }
}
