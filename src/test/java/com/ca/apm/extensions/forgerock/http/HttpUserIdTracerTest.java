/*
 * Feeds one HttpUserIdTracer with writeResponse and createRequest invocations and checks the root
 * parameters it reports. A writeResponse matched by the response rule records the session cookie
 * with its user id, which a later createRequest with that cookie reports. Request rules arrive at
 * run time through agent.setProperty. The agent and tracer are static, so sessions and rules added
 * in one test remain for the tests after it.
 */
package com.ca.apm.extensions.forgerock.http;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;
import org.forgerock.http.protocol.Request;
import org.forgerock.http.protocol.Response;
import org.forgerock.http.protocol.Status;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The agent keeps one HttpUserIdTracer, and its rules, for both probes: so do these tests. */
public class HttpUserIdTracerTest {
    private static final String JSONURL = "introscope.agent.ext.forgerock.jsonurl.";
    private static final String SERVLET = "org.forgerock.http.servlet.HttpFrameworkServlet";
    private static final ProbeIdentification WRITE_RESPONSE = new ProbeIdentification(SERVLET, "writeResponse");
    private static final ProbeIdentification CREATE_REQUEST = new ProbeIdentification(SERVLET, "createRequest");
    private static IAgent agent;
    private static HttpUserIdTracer tracer;

    @BeforeClass
    public static void createTracer() {
        Properties profile = new Properties();
        // Response rule 0 covers URLs matching idFromSession and takes the user id with id=[^,}]*.
        profile.setProperty(JSONURL + "response.url.0", "idFromSession");
        profile.setProperty(JSONURL + "response.json.0", "id=[^,}]*");
        agent = new IAgent(profile);
        tracer = new HttpUserIdTracer(agent, new AttributeListing(), WRITE_RESPONSE, null);
    }

    @Before
    public void clearReports() {
        IAgent.REPORTED.clear();
    }

    private static Request request(String uri, String session) throws Exception {
        Request request = new Request().setUri(uri);
        request.getHeaders().put("Cookie", "iPlanetDirectoryPro=" + session);
        return request;
    }

    /**
     * The URL always matches rule 0. writeResponse is void, so methodReturned(null) comes between
     * start and finish.
     */
    private static void writeResponse(String session, String body) throws Exception {
        InvocationData call = new InvocationData(WRITE_RESPONSE, null,
                request("http://am/json/users?_action=idFromSession", session), new Response(Status.OK).setEntity(body));
        tracer.ITracer_startTrace(0, call);
        call.methodReturned(null);
        tracer.ITracer_finishTrace(0, call);
    }

    /**
     * createRequest is traced on finish only, with the built Request as its return value.
     */
    private static void createRequest(Request request) {
        InvocationData call = new InvocationData(CREATE_REQUEST, null);
        call.methodReturned(request);
        tracer.ITracer_finishTrace(0, call);
    }

    @Test
    public void writeResponseTakesTheUserIdFromTheResponseJson() throws Exception {
        // The body {"id":"demo","realm":"/"} with id=[^,}]* gives demo, which is reported under
        // both names.
        writeResponse("session-1", "{\"id\":\"demo\",\"realm\":\"/\"}");
        assertEquals(Arrays.asList("root parameter User ID = demo", "root parameter JSON userID = demo"),
                IAgent.REPORTED);
    }

    @Test
    public void createRequestTakesTheUserIdFromTheSession() throws Exception {
        // Each test uses its own session name, since the shared tracer keeps sessions from earlier
        // tests. The clear leaves only the createRequest output to check.
        writeResponse("session-2", "{\"id\":\"bob\"}");
        IAgent.REPORTED.clear();
        createRequest(request("http://am/json/realms/root", "session-2"));
        assertTrue(IAgent.REPORTED.toString(), IAgent.REPORTED.contains("root parameter User ID = bob"));
    }

    @Test
    public void rulesChangedAtRunTimeAreReloaded() throws Exception {
        // Without request rules, the register request reports nothing. After both setProperty
        // calls, the same request must report carol and a transactions aged line.
        createRequest(new Request().setUri("http://am/json/register").setEntity("{\"user\":\"carol\"}"));
        assertTrue(IAgent.REPORTED.isEmpty());
        agent.setProperty(JSONURL + "request.url.0", "register");
        agent.setProperty(JSONURL + "request.json.0", "user=[^,}]*");
        createRequest(new Request().setUri("http://am/json/register").setEntity("{\"user\":\"carol\"}"));
        assertTrue(IAgent.REPORTED.contains("transactions aged"));
        assertTrue(IAgent.REPORTED.toString(), IAgent.REPORTED.contains("root parameter User ID = carol"));
    }
}
