/*
 * Checks LdapBackendTracer, LdapNameFormatter, LdapDataResolver and LdapTaskExecutorTracer with
 * search and execute invocations whose connection objects are built by hand. Results are read from
 * IAgent.REPORTED, which is cleared before each test, or from return values.
 */
package com.ca.apm.extensions.forgerock.ldap;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.wily.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.wily.util.properties.AttributeListing;
import org.forgerock.opendj.ldap.CachedConnectionPool;
import org.forgerock.opendj.ldap.InternalConnection;
import org.forgerock.opendj.ldap.LdapClientImpl;
import org.forgerock.opendj.ldap.LdapConnectionFactory;
import org.forgerock.opendj.ldap.LoadBalancer;
import org.forgerock.opendj.ldap.requests.SearchRequestImpl;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LdapTracersTest {
    private static final ProbeIdentification SEARCH = new ProbeIdentification(
            "org.forgerock.opendj.ldap.LdapConnectionFactory$LdapClientSocketConnection", "search");
    private final IAgent agent = new IAgent(new Properties());

    @Before
    public void clearReports() {
        IAgent.REPORTED.clear();
    }

    /**
     * Every search has the same DN, filter and scope, so only the connection object, the source of
     * host and port, differs between tests.
     */
    private static InvocationData search(Object connection) {
        return new InvocationData(SEARCH, connection,
                new SearchRequestImpl("uid=demo,dc=example,dc=com", "(uid=demo)", "sub"));
    }

    @Test
    public void aSearchThroughLoadBalancerAndPoolIsABackendCallWithItsParameters() {
        LdapConnectionFactory factory = new LdapConnectionFactory(
                new LoadBalancer("lb", new CachedConnectionPool(new LdapClientImpl("ds.example.com", 1636))));
        new LdapBackendTracer(agent, new AttributeListing(), SEARCH, null)
                .ITracer_startTrace(0, search(factory.new LdapClientSocketConnection()));
        // Order matters: first the backend call, then filter, scope and DN as extra parameters,
        // then the DN again as a root parameter.
        assertEquals(Arrays.asList("backend call search ldap://ds.example.com:1636/search",
                "extra parameter LDAP Search Filter = (uid=demo)", "extra parameter LDAP Search Scope = sub",
                "extra parameter LDAP DN = uid=demo,dc=example,dc=com", "root parameter LDAP DN = uid=demo,dc=example,dc=com"),
                IAgent.REPORTED);
    }

    @Test
    public void theBackendNameHoldsTypeHostAndPort() {
        // Here the factory wraps the client directly, with no pool or load balancer in between.
        LdapConnectionFactory factory = new LdapConnectionFactory(new LdapClientImpl("ds2.example.com", 389));
        String name = new LdapNameFormatter(agent).INameFormatter_format("LDAP",
                search(factory.new LdapClientSocketConnection()));
        assertTrue(name, name.contains("Forgerock LDAP") && name.contains("ds2.example.com") && name.contains("389"));
    }

    @Test
    public void connectionsWithoutAnLdapClientGetFallbackUris() {
        HttpDataResolver resolver = LdapDataResolver.getInstance();
        assertEquals("ldap://internal:389/search", resolver.getUri(agent, search(new InternalConnection())).toString());
        assertEquals(BackendProtocolsConstants.UNKNOWN_URI, resolver.getUri(agent, search(null)));
        assertEquals("ldap://Unknown/search", resolver.getUri(agent, search(new Object())).toString());
    }

    @Test
    public void aTaskTokenIdIsARootAndExtraParameter() {
        ProbeIdentification execute =
                new ProbeIdentification("org.forgerock.openam.sm.datalayer.api.TaskExecutor", "execute");
        // The string argument of execute is reported first as a root parameter, then as an extra
        // parameter.
        new LdapTaskExecutorTracer(agent, new AttributeListing(), execute, null)
                .ITracer_startTrace(0, new InvocationData(execute, null, "token-7"));
        assertEquals(Arrays.asList("root parameter LDAP tokenId = token-7", "extra parameter LDAP tokenId = token-7"),
                IAgent.REPORTED);
    }
}
