// Stand-in for the Introscope agent's ASingleInstanceTracerFactoryHC, written for this project: one instance serves all its probes.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactoryHC {
    private final IAgent agent;

    public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        this.agent = agent;
    }

    public IAgent getAgent() {
        return agent;
    }

    public abstract void ITracer_startTrace(int tracerIndex, InvocationData data);

    public abstract void ITracer_finishTrace(int tracerIndex, InvocationData data);

    protected abstract void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement);

    public abstract ReentrancyLevel ITracerFactory_getReentrancyLevel();

    public abstract boolean ITracerFactory_isShutoff();

    public abstract void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement);

    public abstract void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement);
}
