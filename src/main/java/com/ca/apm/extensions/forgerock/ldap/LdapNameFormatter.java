/*
 * Names ForgeRock LDAP backend calls for the agent. It gives every call the fixed type Forgerock
 * LDAP and supplies LdapDataResolver's shared instance as the URI resolver. Formatting itself is
 * left to the base class, and the resulting name is logged at debug level.
 */
package com.ca.apm.extensions.forgerock.ldap;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.wily.introscope.agent.trace.backend.http.nameformatter.BaseURINameFormatter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

public class LdapNameFormatter extends BaseURINameFormatter {
    protected IModuleFeedbackChannel log;
    private static final String CLASS_NAME = LdapNameFormatter.class.getSimpleName();
    private static final Module module = new Module(CLASS_NAME);
    private static final String DEFAULT = "Forgerock LDAP";

    /**
     * Constructor
     * 
     * @param iAgent the agent interface
     */
    public LdapNameFormatter(final IAgent iAgent)
    {
        super(iAgent);
        // The feedback channel is captured once here, whereas LdapDataResolver reads it again on
        // each getUri call.
        log = iAgent.IAgent_getModuleFeedback();
    }

    /**
     * Returns the Default name
     * 
     * @see com.wily.introscope.agent.trace.backend.http.nameformatter.BaseURINameFormatter#getType(com.wily.introscope.agent.trace.InvocationData)
     */
    public String getType(final InvocationData invocationData)
    {
        return DEFAULT;
    }

    /**
     * Returns the Default data resolver
     * 
     * @see com.wily.introscope.agent.trace.backend.http.nameformatter.BaseURINameFormatter#getURIResolver()
     */
    public HttpDataResolver getURIResolver()
    {
        return LdapDataResolver.getInstance();
    }

    /**
     * Adds only a debug log of the name the base class produced; that name is returned unchanged.
     */
    @Override
    public String INameFormatter_format(String backendName, InvocationData invocationData)
    {
        String rv = super.INameFormatter_format(backendName, invocationData);

        log.debug(module, "LdapNameFormatter returning " + rv);

        return rv;
    }

}
