// Stand-in for the Introscope agent's BaseHttpBackendTracer, written for this project: reports a backend call.
package com.wily.introscope.agent.trace.backend.http.tracer;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

public abstract class BaseHttpBackendTracer extends BlamePointTracer {
    public BaseHttpBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public abstract HttpDataResolver getDataResolver();

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        HttpDataResolver resolver = getDataResolver();
        IAgent.report("backend call " + resolver.getHttpMethod(getAgent(), data) + " "
                + resolver.getUri(getAgent(), data));
    }
}
