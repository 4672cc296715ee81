/*
 * Refreshes a property on every start of the traced method by having PropertyHelper update it and
 * its file under the extension bundle path. It uses the agent captured at construction. Every
 * other tracer hook is empty, and failures are logged rather than rethrown, so the traced call is
 * never interrupted.
 */
package com.ca.apm.extensions.forgerock.http;

import com.ca.apm.extensions.forgerock.helper.FRExtensionMain;
import com.ca.apm.extensions.forgerock.helper.PropertyHelper;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

public class NioEnableTracer extends ASingleInstanceTracerFactoryHC {

    private IAgent nioAgent;



    private final static String CLASS_NAME = NioEnableTracer.class.getSimpleName();

    private final static Module module = new Module(CLASS_NAME);

    public NioEnableTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
                             Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        // Kept so the start callback can reach both the feedback channel and the agent that
        // PropertyHelper updates.
        nioAgent = agent;
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {

    	nioAgent.IAgent_getModuleFeedback().debug(module,"NioEnableTracer startTrace start");
    	// Runs on each invocation start, not just once, so every traced call repeats the property
    	// and file update.
    	updateNioEnableProperty();
    	nioAgent.IAgent_getModuleFeedback().debug(module,"NioEnableTracer startTrace end");
        }


    /**
     * Nothing is done at finish; all work happens at start.
     */
    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    }


    @Override
    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    @Override
    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
    }

    @Override
    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
    }

    private void updateNioEnableProperty() {
        try {
            PropertyHelper ph = new PropertyHelper();
            // The file written is located through the bundle path reported by FRExtensionMain.
            ph.updatePropertyAndUpdateFile(nioAgent,FRExtensionMain.getBundlePath());
        } catch (Exception e) {
        	// Only a fixed message is logged; the exception itself is not passed on or rethrown.
        	nioAgent.IAgent_getModuleFeedback().error("Failed to update the NIO property");
        }
}
}
