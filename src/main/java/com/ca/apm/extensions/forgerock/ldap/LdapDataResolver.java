package com.ca.apm.extensions.forgerock.ldap;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.wily.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

public class LdapDataResolver implements HttpDataResolver {
    /**
     * Assigned at the start of each getUri call rather than at construction, so it is null until
     * the first call; every caller shares one instance, so each call overwrites the same field.
     */
    protected IModuleFeedbackChannel log;
    protected static String CLASS_NAME = LdapDataResolver.class.getSimpleName();
    private static final Module module = new Module(CLASS_NAME);

    /**
     * Canonical class names compared exactly against the objects met while walking the connection
     * chain; INTERNAL_CONNECTION is instead a prefix tested against the connection's toString.
     */
    private static final String LDAP_CLIENT_SOCKET_CONNECTION = "org.forgerock.opendj.ldap.LdapConnectionFactory.LdapClientSocketConnection";
    private static final String CACHED_CONNECTION_POOL = "org.forgerock.opendj.ldap.CachedConnectionPool";
    private static final String INTERNAL_CONNECTION = "InternalConnection";
    private static final String LDAP_CLIENT_IMPL = "org.forgerock.opendj.ldap.LdapClientImpl";
    private static final String LOAD_BALANCER = "org.forgerock.opendj.ldap.LoadBalancer";

    /**
     * Created when the class loads; LdapNameFormatter obtains its resolver through getInstance,
     * which returns this object.
     */
    private static final HttpDataResolver instance = new LdapDataResolver();

    protected LdapDataResolver()
    {
    }

    /**
     * @return a singleton instance of this {@link HttpDataResolver}
     */
    public static HttpDataResolver getInstance()
    {
        return instance;
    }

    /**
     * Populates a URI from a uri string and method string
     * 
     * @see com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver#getUri(com.wily.introscope.agent.IAgent,
     *      com.wily.introscope.agent.trace.InvocationData)
     */
    public URI getUri(final IAgent iAgent, final InvocationData invocationData)
    {
        // Holds the most recent object reached in the walk so the catch block can dump the fields
        // of the object at which the failure happened.
        Object lastObject = null;
        try {
            log = iAgent.IAgent_getModuleFeedback();
            log.debug(module, "getUri method start");
            
            // <Get instance passed to Tracer>
            Object ldapConnection = invocationData.getInvocationObject();
            
            lastObject = ldapConnection;
            
            if (ldapConnection == null) {
                log.debug(module, "connection == NULL, " + BackendProtocolsConstants.UNKNOWN_URI);
                return BackendProtocolsConstants.UNKNOWN_URI;
            }
            
            if (log.isDebugEnabled()) { 
                log.debug(module, "### LDAPConnection = " + ldapConnection + ", " + ldapConnection.getClass().getCanonicalName ());
                printClass(ldapConnection, false);
            }
            
            if (ldapConnection.toString().startsWith(INTERNAL_CONNECTION)) {
                String internal = "ldap://internal:389/"
                                  + invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
                log.debug(module, "uri string is " + internal);
                return new URI(internal);
            } 
            if (LDAP_CLIENT_SOCKET_CONNECTION.equals(ldapConnection.getClass().getCanonicalName())) {
                // the enclosing LdapConnectionFactory instance of the inner connection class
                Object connectionFactory = ReflectionUtils
                  .getFieldValueFromClass(ldapConnection, ldapConnection.getClass(), "this$0", false);
                lastObject = connectionFactory;
                
                if (connectionFactory == null) {
                    log.error(module, "factory == NULL, " + BackendProtocolsConstants.UNKNOWN_URI);
                    return BackendProtocolsConstants.UNKNOWN_URI;
                }
                
                log.debug(module, "### LdapConnectionFactory = " + connectionFactory + ", " + connectionFactory.getClass().getCanonicalName ());
                
                // The factory's client may be a load balancer, a cached pool or the final client;
                // the two checks below unwrap those layers in that order, so a balancer whose
                // monitored client is a pool is unwrapped twice.
                Object client = ReflectionUtils
                  .getFieldValueFromClass(connectionFactory, connectionFactory.getClass(), "ldapClient", false);
                
                if (client != null && LOAD_BALANCER.equals(client.getClass().getCanonicalName())) {
                    lastObject = client;
                    Object loadBalancer = client;
                    
                    if (log.isDebugEnabled()) {
                        log.debug(module, "### LoadBalancer = " + loadBalancer + ", " + loadBalancer.getClass().getCanonicalName ());
                        printClass(loadBalancer, false);
                    }
                    
                    // The balancer name is read only for debug output; a failure to read it is
                    // logged and the walk continues.
                    try {
                        String name = (String) ReflectionUtils
                         .getFieldValueFromClass(loadBalancer, loadBalancer.getClass(), "loadBalancerName", false);
                        
                        if (log.isDebugEnabled()) {
                            log.debug("###   loadBalancerName = " + name);
                        }
                    } catch (Exception e) {
                        log.debug("Error getting loadBalancerName in getUri", e);
                    }
                    
                    // Only the element at index 0 of this list is used, fetched through its public
                    // get(int) method; a failure of that call reaches the outer catch as an
                    // InvocationTargetException.
                    Object clientList = ReflectionUtils
                        .getFieldValueFromClass(loadBalancer, loadBalancer.getClass(), "monitoredLdapClients", false);
                    
                    lastObject = clientList;
                    
                    if (log.isDebugEnabled()) {
                        log.debug("### ClientList = " + clientList + ", " + clientList.getClass().getCanonicalName());
                        printClass(clientList, true);
                    }
                    
                    Object monitoredClient = invokeMethodOnObject(
                        clientList, 
                        "get", 
                        new Class[] {int.class}, 
                        new Object[] {0}, 
                        true, log);
                    
                    lastObject = monitoredClient;
                    
                    if (log.isDebugEnabled()) {
                        log.debug("### MonitoredClient = " + monitoredClient + ", " + monitoredClient.getClass().getCanonicalName());
                        printClass(monitoredClient, false);
                    }
                    
                    // The monitored wrapper keeps its client in the client field, which then goes
                    // through the pool check below.
                    client = ReflectionUtils
                        .getFieldValueFromClass(monitoredClient, monitoredClient.getClass(), "client", false);
                }
                
                // A cached pool keeps the client in its ldapClient field; when there is no pool,
                // client is read directly for host and port.
                if (client != null && CACHED_CONNECTION_POOL.equals(client.getClass().getCanonicalName())) {
                    Object cachedPool = client;
                    lastObject = cachedPool;
                    
                    if (log.isDebugEnabled()) {
                        log.debug("### CachedPool = " + cachedPool + ", " + cachedPool.getClass().getCanonicalName());
                        printClass(cachedPool, false);
                    }
                    
                    client = ReflectionUtils
                        .getFieldValueFromClass(cachedPool, cachedPool.getClass(), "ldapClient", false);
                } else {
                    log.debug("no CachedPool");
                }
                
                lastObject = client;
                
                if (log.isDebugEnabled()) {
                    log.debug("### LdapClient = " + client + ", " + client.getClass().getCanonicalName());
                    printClass(client, false);
                }
    
                String host = (String) ReflectionUtils
                    .getFieldValueFromClass(client, client.getClass(), "host", false);
                
                Object port = ReflectionUtils
                    .getFieldValueFromClass(client, client.getClass(), "port", false);
                
                String uriString = "ldap://"
                                   + host
                                   + ':'
                                   + port.toString()
                                   + '/'
                                   + invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
                
                log.debug(module, "getUri method end");
                
                return new URI(uriString);
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Exception ex) {
            // InvocationTargetException comes from the reflective get call and is logged by its
            // cause, the exception raised inside the invoked method; any other failure also dumps
            // the fields of the last object reached.
            if (ex instanceof InvocationTargetException) {
                log.error(module, "getUriInvocationTargetException", ex.getCause());
            } else {
                log.error(module, "getUriException other than InvocationTargetException ", ex);
                
                if (log.isDebugEnabled() && lastObject != null) {
                    printClass(lastObject, false);
                }
            }
        }
        
        // Reached both after a caught failure and when the connection class is not handled above;
        // the probe method name is kept as the path.
        try {
            return new URI("ldap://Unknown/" + invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName());
        } catch (URISyntaxException e) {
            log.error(module, "FALLBACK RETURN, " + BackendProtocolsConstants.UNKNOWN_URI, e);
        }
        
        return BackendProtocolsConstants.UNKNOWN_URI;
    }

    /**
     * Gets the HTTP Method by returning the probe method name
     * 
     * @see com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver#getHttpMethod(com.wily.introscope.agent.IAgent,
     *      com.wily.introscope.agent.trace.InvocationData)
     */
    public String getHttpMethod(final IAgent iAgent, final InvocationData invocationData)
    {
        // Returns the same probe method name that getUri puts in the URI path.
        return invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
    }

    /**
     * Value ignored.
     * 
     * @see com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver#getHttpStatusCode(com.wily.introscope.agent.IAgent,
     *      com.wily.introscope.agent.trace.InvocationData)
     */
    public int getHttpStatusCode(final IAgent iAgent, final InvocationData invocationData)
    {
        return -1;
    }

    /**
     * Value ignored.
     * 
     * @see com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver#getHttpStatusMessage(com.wily.introscope.agent.IAgent,
     *      com.wily.introscope.agent.trace.InvocationData)
     */
    public String getHttpStatusMessage(final IAgent iAgent, final InvocationData invocationData)
    {
        return null;
    } 

    /**
     * Debug helper that lists the fields declared by the object's own class (not its
     * superclasses), plus every public method including inherited ones when printMember is set. It
     * uses the log field set by getUri and throws on a null object.
     */
    protected void printClass (Object object, boolean printMember) {
        if (log.isDebugEnabled()) {
            log.debug("###   Object = " + object + ", " + object.getClass().getCanonicalName ());

            Class clazz = object.getClass();
            Field[] fields = clazz.getDeclaredFields();

            StringBuilder fieldsString = new StringBuilder ();
            fieldsString.append ("###  Fields: ");

            for (Field field : fields) {
                fieldsString.append (field.getType()).append (' ').append (field.getName()).append (", ");
            }

            log.debug (fieldsString.toString());

            if (printMember) {
                Method[] methods = clazz.getMethods ();
                StringBuilder buffer;
                log.debug ("### Methods: ");

                for (Method method : methods) {
                    buffer = new StringBuilder ();
                    buffer.append (method.getReturnType ());
                    buffer.append (' ');
                    buffer.append (method.getName ());
                    buffer.append ("(");

                    for  (Class param : method.getParameterTypes ()) {
                        buffer.append (param.getCanonicalName()).append (", ");
                    }

                    buffer.append (')');

                    log.debug ( buffer.toString ());
                }
            }
        }
    }

    /**
     * Looks the method up with getMethod when isPublic is set (inherited public methods included)
     * or getDeclaredMethod otherwise (the class's own methods of any access), then invokes it on
     * object. On failure the public method list goes to the feedback argument, the other messages
     * go to the log field, and invoke is called again, with any exception from it passing to the
     * caller.
     */
    public Object invokeMethodOnObject(Object object, String methodName, Class[] methodParameterTypes, 
           Object[] methodParameters, boolean isPublic, IModuleFeedbackChannel feedback) throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException{
        
        Object result;      
        Class clazz = object.getClass();
        Method method=null;

        log.debug(module,"Inside function invokeMethodOnObject ");
        
        try {
            if(isPublic){
                method = clazz.getMethod(methodName, methodParameterTypes);
            } else {
                method = clazz.getDeclaredMethod(methodName, methodParameterTypes);
            }           
            // Needed so that a public method declared in a non-public class, or a private declared
            // method, can still be invoked reflectively.
            method.setAccessible(true);
            result = method.invoke(object, methodParameters);
        } catch(Exception e){
            log.error(module,"There is some issue in function invokeMethodOnObject");
            StringBuffer methodParams = new StringBuffer("");
            if (methodParameterTypes != null) {
                for (Class aClass : methodParameterTypes) {
                    methodParams.append(aClass.getName()).append(";");
                }
            }

            StringBuffer availableMethods = new StringBuffer("");
            //Get the possible methods from the class
            Method[] publicMethods = clazz.getMethods();
            for (Method lMethod : publicMethods) {
                availableMethods.append(lMethod.toString()).append(";");
            }
            feedback.error("Available methods on class " + clazz.getName() + ": " + availableMethods.toString());

            //Log the class name and method on which the exception occurred
            //Log the parameter types the methods require that threw the exception
            log.error(module,"Error looking up method " + methodName + " on " + clazz + " with parameters " + methodParams.toString(), e);
            result = method.invoke(object, methodParameters);
        }
        return result;
    }
}
