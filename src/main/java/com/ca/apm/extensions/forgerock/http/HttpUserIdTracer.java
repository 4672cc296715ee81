/*
 * Pulls a user ID out of HTTP JSON bodies, using rules matched against the request URI, and
 * attaches it to the transaction trace. When a writeResponse call starts, it reads the user ID
 * from the response body with the first matching response rule. It also reads the session ID from
 * the iPlanetDirectoryPro cookie, and when both are found it hands the pair to a per-instance
 * UserIdFromSessionId store. When a createRequest or writeResponse call finishes, it tries the
 * request body with a request rule and falls back to a store lookup by session ID. A found ID is
 * added as root parameters and to the invocation data. The rule handler is static and shared by
 * all instances, so the constructor must create it before any trace callback runs.
 */
package com.ca.apm.extensions.forgerock.http;

import com.ca.apm.extensions.forgerock.helper.JsonUrlGroupPropertyHandler;
import com.ca.apm.extensions.forgerock.helper.JsonUrlRule;
import com.ca.apm.extensions.forgerock.helper.UserIdFromSessionId;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class HttpUserIdTracer extends ASingleInstanceTracerFactoryHC {
    private IModuleFeedbackChannel logger;
    private final static String CLASS_NAME = HttpUserIdTracer.class.getSimpleName();
    private final static Module module = new Module(CLASS_NAME);

    /**
     * Shared by every tracer instance; set once by setupRules and then read through get() in
     * getUserId, which assumes it is already non-null.
     */
    private static final AtomicReference<JsonUrlGroupPropertyHandler> jsonUrlPropertyHandler = new AtomicReference<JsonUrlGroupPropertyHandler>();
    /**
     * Instance field, so a pair stored by one tracer instance is visible only to lookups made
     * through that same instance.
     */
    private final UserIdFromSessionId userIdFromSessId = new UserIdFromSessionId();

    private static final int prefixLength = 29;

    public HttpUserIdTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
                             Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        logger = agent.IAgent_getModuleFeedback();
        // Runs on every construction, but setupRules creates and registers a handler only for the
        // first instance that finds the reference empty.
        setupRules(agent);
    }

    private static void setupRules(IAgent agent) {
        // The plain null check avoids building a handler once one exists. The compareAndSet keeps
        // exactly one handler if two constructors race, and the loser's handler is dropped without
        // being registered.
        if(jsonUrlPropertyHandler.get() == null) {
            if(jsonUrlPropertyHandler.compareAndSet(null, new JsonUrlGroupPropertyHandler(agent))) {
                agent.IAgent_getConfigurationManager().registerListener(jsonUrlPropertyHandler.get());
            }
        }
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        logger.debug(module, "httpuseridtracer startTrace start");
        Object request=null;
        Object response=null;
        String sessId=null;
        String userId = null;

        // At start, only writeResponse probes do any work; any other probed method just logs the
        // two debug lines.
        if(data.getProbeInformation().getProbeIdentification().getProbeMethodName().equals("writeResponse")){
          // By position, parameter 0 is taken as the request and parameter 1 as the response.
          request = data.getInvocationParameterAsObject(0);
          response = data.getInvocationParameterAsObject(1);

          logger.debug("request is "+request);
          logger.debug("response is "+response);

          //Get userId from response
          userId = getUserId(request,response, false);
          //get the session
          sessId = getSessionId(request);
          //Put them in map
          if (userId!=null && sessId!=null){
            // Reached only when both values are non-null. It lets a later finish with the same
            // cookie recover the user ID when its own request body yields none.
            userIdFromSessId.putSessionId(sessId, userId,logger );
            logger.debug(module, "found sessionId and kept userId in map" + " and userId"+userId);

          }

        }
        logger.debug(module, "httpuseridtracer startTrace end");
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
      logger.debug(module, "httpuseridtracer finishTrace start");
        try {
            if (!data.hasMethodResultAvailable()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(module, "no method result found for method" + "ITracer_finishTrace");
                    return;
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug(module, ": " + data.getProbeInformation().getProbeIdentification().getProbeClassName()
                        + "." + data.getProbeInformation().getProbeIdentification().getProbeMethodName() + "() -> "
                        + "ITracer_finishTrace" + "() start");
            }

            Object request=null;
            Object response=null;
            String sessId=null;
            String userId = null;

            // For createRequest the request is the method's return value, so the response stays
            // null; this is fine because getUserId is called with isRequest true and never touches
            // the response.
            if(data.getProbeInformation().getProbeIdentification().getProbeMethodName().equals("createRequest")){
              //the request is the return value
              request = data.getInvocationReturnValueAsObject();
            } else if (data.getProbeInformation().getProbeIdentification().getProbeMethodName().equals("writeResponse")){
              request = data.getInvocationParameterAsObject(0);
              response = data.getInvocationParameterAsObject(1);
              logger.debug("request is "+request);
              logger.debug("response is "+response);

            }

            // Any probed method other than createRequest or writeResponse leaves request null and
            // ends here.
            if (request == null) {
                if (logger.isDebugEnabled())
                    logger.debug(module, "ITracer_finishTrace :end request is null");
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug(CLASS_NAME + ": found request " + request.toString());
            }

            //Get the sessionId
            sessId = getSessionId(request);
            //Get userId from the request
            userId = getUserId(request,response, true);
            //Get userId from map
            if(sessId!=null && userId==null){
              // Fallback path: used only when the body gave no user ID but a session cookie
              // exists. It reads what a writeResponse start stored for that session.
              userId = userIdFromSessId.getUserId(sessId,logger);
              logger.debug(module, "got userId from map"+userId);
            }
            VirtualStack stack = new VirtualStack(getAgent());

            if (userId != null) {
                // The same value goes under two root parameter names. "User ID" is also the key
                // that LdapBackendTracer reads from its own invocation data.
                stack.addRootParameter("User ID", userId);
                stack.addRootParameter("JSON userID",userId);

                data.put("User ID", userId);
                logger.trace(module, "UserId is kept in paratmeter - " + userId);
            } else {
                logger.debug(module, "userId is null ");
            }

        } catch (Exception e) {
            // Any Exception is logged and swallowed, so a failed lookup never propagates out of
            // the tracer callback.
            logger.error(module, "exception in getting the request/response", e);
        }
        logger.debug(module, "httpuseridtracer end");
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

    /**
     * Returns null when no rule matches the URI, the body text is empty, getJson yields nothing,
     * or any reflective call throws. isRequest picks both the rule set and the object whose entity
     * is read.
     */
    private String getUserId(Object request, Object response, boolean isRequest){
        String userId = null;
        try {
            Object uri = ReflectionUtils.invokeMethodOnObject(request, "getUri", true, logger);
            if (uri == null) {
                if (logger.isDebugEnabled())
                    logger.trace(module, "uri is null");
            }
            if (logger.isDebugEnabled())
                logger.debug(CLASS_NAME + ": found uri " + uri.toString());

          JsonUrlRule rule = null;
          if(isRequest){
            // Matching uses the full URI string, and only the first matching rule is used even if
            // several match.
            rule = jsonUrlPropertyHandler.get().matchFirstRequestRule(uri.toString());
          }	else {
            rule= jsonUrlPropertyHandler.get().matchFirstResponseRule(uri.toString());
          }


            if (rule == null && logger.isDebugEnabled()) {
              logger.debug(CLASS_NAME + ": no rule found for uri " + uri.toString());

            }
            if (rule != null) {
                // The entity comes from the request for request rules and from the response for
                // response rules.
                Object entity = ReflectionUtils.invokeMethodOnObject(((isRequest)?request:response), "getEntity", true, logger);
                if (entity == null) {
                    if (logger.isDebugEnabled())
                        logger.trace(module, "entity is null");
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(CLASS_NAME + ": found entity '" + entity.toString() + "'");
                }

                Object json = null;
                // An entity whose text is empty skips getJson, leaving json null so no rule lookup
                // happens.
                if (entity.toString().isEmpty()) {
                    // do nothing
                } else {
                    json = ReflectionUtils.invokeMethodOnObject(entity, "getJson", true, logger);

                }
                if (json == null) {
                    logger.trace(module, "json is null");
                }

                String jsonString = null;
                if (json != null) {
                    jsonString = json.toString();
                }

                logger.debug(CLASS_NAME + ": found json '" + jsonString);


                // The rule is asked only for non-empty JSON text; for example, an entity printing
                // as "" produces no call and a null user ID.
                if ((jsonString != null) && (jsonString.length() > 0)) {
                    userId=rule.findUserId(jsonString);
                    logger.trace(module, " Rule userId is"+userId);
                }
            }
        } catch (Exception e) {
            logger.error(module, "exception in getting the userId", e);
        }
        return userId;
    }


    /**
     * Reads getCookies() on the request, calls get("iPlanetDirectoryPro") on the result, takes the
     * first element, and reads its "value" field reflectively. Any missing step yields null. An
     * empty list makes get(0) throw, and the catch turns that into a null result.
     */
    private String getSessionId(Object request){
      String sessId=null;
      try{
      //Get the cookie
        Object cookie = ReflectionUtils.invokeMethodOnObject(request, "getCookies", true , logger);
        logger.debug(module,"found cookie: "+(cookie!=null));
        if (cookie!=null){
          // The parameter type is given as Object so the reflective lookup finds a get(Object)
          // method; the cookie name is passed as its only argument.
          List<Object> session = (List)ReflectionUtils.invokeMethodOnObject(cookie,"get",new String[] {Object.class.getName()} , new String[] {"iPlanetDirectoryPro"}, true, logger);
          if (session!=null){
            Object sessionObj = session.get(0);
            if (sessionObj!=null){
              sessId=(String)ReflectionUtils.getFieldValueOfObject(sessionObj.getClass(), sessionObj, "value" );
            }
          }
        }

      } catch (Exception e){
        logger.error(module, "Exception in getting the sessionId", e);
      }

      logger.debug(module,"sessionId found: "+(sessId!=null));

      return sessId;
    }
}
