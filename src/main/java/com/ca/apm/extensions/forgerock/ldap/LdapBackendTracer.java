/*
 * Adds LDAP request details to traces while reusing the HTTP backend tracer base with an
 * LDAP-specific data resolver. After the base start trace runs, it inspects the first invocation
 * parameter. If that object's simple class name ends in "RequestImpl", it reads the DN via
 * getName, and for search requests also the filter and scope. These values are added as extra
 * parameters on a VirtualStack, with the DN also added as a root parameter. Every reflective step
 * is guarded by try/catch, so missing methods only produce log entries.
 */
package com.ca.apm.extensions.forgerock.ldap;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.wily.introscope.agent.trace.backend.http.tracer.BaseHttpBackendTracer;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

public class LdapBackendTracer extends BaseHttpBackendTracer {

    private IModuleFeedbackChannel logger;

    private static final String CLASS_NAME = LdapBackendTracer.class.getSimpleName();
    private final static Module module = new Module(CLASS_NAME);

    public LdapBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
                              Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        logger = agent.IAgent_getModuleFeedback();
    }

    @Override
    public HttpDataResolver getDataResolver() {
        // The base tracer gets its backend data from this shared LdapDataResolver instead of an
        // HTTP resolver.
        return LdapDataResolver.getInstance();
    }
    
    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    	
    	
        // Base start logic runs first, so the LDAP parameters are added after the backend trace
        // has begun.
        super.ITracer_startTrace(tracerIndex, data);
        logger.debug(module, "ldap backend start trace");

        try{
        	
        	// Calls with no parameters are skipped, so getInvocationParameterAsObject(0) is never
        	// called on an empty list.
        	if (data.getInvocationParameterCount() > 0){
        		Object request = data.getInvocationParameterAsObject(0);
        		if(request!=null){
        			String className = request.getClass().getSimpleName();
        			// The simple class name is the filter, so request objects whose class name
        			// lacks this suffix get no LDAP parameters.
        			if (className.endsWith("RequestImpl")){
        				VirtualStack stack = new VirtualStack(getAgent());
        				Object name = ReflectionUtils.invokeMethodOnObject(request,"getName",true,logger);
        				// Filter and scope sit in separate try blocks, so a failure reading one
        				// still lets the other and the DN be recorded.
        				if (className.contains("SearchRequest")){
        					try{
        						Object filter = ReflectionUtils.invokeMethodOnObject(request,"getFilter",true,logger);
        						if(filter!=null){
        							stack.IBlameStack_addExtraParameter("LDAP Search Filter", filter.toString());
        						}
        					} catch(Exception e){
        						logger.error(module, "LdapBackendTracer error in getting filter from SearchRequest", e);
        					}
        					try{
        						Object scope = ReflectionUtils.invokeMethodOnObject(request,"getScope",true,logger);
        						if(scope!=null){
        							stack.IBlameStack_addExtraParameter("LDAP Search Scope", scope.toString());
        						}
        					} catch(Exception e){
        						logger.error(module, "LdapBackendTracer error in getting scope from SearchRequest", e);
        					}
        				}

        				if ( name!=null){
        					String nameStr = name.toString();
        					// An empty DN string adds no parameters but is still logged below.
        					if(nameStr.length()>0){
        						stack.IBlameStack_addExtraParameter("LDAP DN",nameStr);
        						stack.addRootParameter("LDAP DN",nameStr);
        						// Only logs when no user ID is in this call's invocation data; the
        						// DN is not used as a substitute.
        						if (data.get("User ID")==null){
        							logger.debug(module, "ldap - userId is still empty");
        						}
        					}
        					logger.debug(module, "found DN '"+ nameStr + "' in request " + request.getClass().getCanonicalName());
        				}
        			}
        		}
        	}
        } catch(Exception e){
        	// Catches failures outside the inner blocks, such as from getName, so the traced LDAP
        	// call is not interrupted.
        	logger.error(module, "LdapBackendTracer error in getting DN from Request" , e);
        }

        logger.debug( "ldap backend end trace");

    }
}
