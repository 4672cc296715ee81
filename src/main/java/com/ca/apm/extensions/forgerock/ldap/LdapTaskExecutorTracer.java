/*
 * A blame-point tracer for an LDAP task executor that, on top of the base tracing, records the
 * first argument of the traced call as an LDAP tokenId. ITracer_startTrace runs the base start
 * first, then attaches the value to a new VirtualStack as both a root parameter and an extra
 * parameter.
 */
package com.ca.apm.extensions.forgerock.ldap;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

public class LdapTaskExecutorTracer extends BlamePointTracer {

    private IModuleFeedbackChannel logger;
    private static final String CLASS_NAME = LdapTaskExecutorTracer.class.getSimpleName();
    private static final Module module = new Module(CLASS_NAME);

    public LdapTaskExecutorTracer(IAgent agent, AttributeListing tracerParameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(agent, tracerParameters, probeIdentification, sampleTracedObject);
        logger = agent.IAgent_getModuleFeedback();
    }

    @Override
    public void ITracer_startTrace(int handle, InvocationData invocationData) {
        // Base tracing runs before the tokenId lookup, so a failure in the lookup leaves it in
        // place.
        super.ITracer_startTrace(handle, invocationData);

        try {
            // Calls with no arguments or a null first argument add nothing; a first argument that
            // is not a String fails the cast and is only logged, so tracing carries on.
            if (invocationData.getInvocationParameterCount() > 0) {
                Object tokenIdObject = invocationData.getInvocationParameterAsObject(0);
                if (tokenIdObject != null) {
                    VirtualStack stack = new VirtualStack(getAgent());
                    stack.addRootParameter("LDAP tokenId", (String)tokenIdObject);
                    stack.IBlameStack_addExtraParameter("LDAP tokenId", (String)tokenIdObject);
                    logger.debug(module, "found LDAP tokenId '" + tokenIdObject + "' in task");
                }
            }
        } catch (Exception ex) {
            logger.error(module, "LdapTaskExecutorTracer error in getting tokendId from TaskExecutor", ex);
        }
    }
}
