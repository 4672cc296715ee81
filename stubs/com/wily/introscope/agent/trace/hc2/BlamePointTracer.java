// Stand-in for the Introscope agent's BlamePointTracer, written for this project. Start calls doOnStartTrace;
// finish builds the transaction element named "<probe class>|<probe method>" and hands it to updateCustomMetricsIfAny.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.spec.metric.AgentMetric;
import com.wily.util.properties.AttributeListing;

public class BlamePointTracer {
    private final IAgent agent;

    public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        this.agent = agent;
    }

    public IAgent getAgent() {
        return agent;
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        doStartBlamePointTrace(tracerIndex, data);
    }

    public void doStartBlamePointTrace(int tracerIndex, InvocationData data) {
        doOnStartTrace(tracerIndex, data, null);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
        WilyTransactionElement element = constructTransactionElement(data,
                probe.getProbeClassName() + "|" + probe.getProbeMethodName(), 0, false, null, null, null,
                data.getProbeInformation());
        data.put(WilyTransactionElement.class.getName(), element);
        updateCustomMetricsIfAny(element, data);
    }

    public AgentMetric[] createErrorsMetric(String name) {
        return new AgentMetric[] {new AgentMetric(name)};
    }

    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
    }

    protected WilyTransactionElement constructTransactionElement(Object key, String metricName, int blameStatus,
            boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous,
            IBlameTransactionElement start, ProbeInformation probeInformation) {
        return new WilyTransactionElement(metricName, new AgentMetric[0]);
    }

    protected void updateCustomMetricsIfAny(WilyTransactionElement element, InvocationData data) {
    }
}
