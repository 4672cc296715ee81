// Plays the Introscope agent's part with the stand-in agent of stubs/: deploys extension/ under target/, starts the
// service, and calls each tracer with ForgeRock objects built from key=value arguments (introscope.* ones go to the
// agent profile). What the agent would report is printed by the stand-in agent, lines starting [agent].
package com.ca.apm.extensions.forgerock;

import com.ca.apm.extensions.forgerock.error.ForgerockErrorTracer;
import com.ca.apm.extensions.forgerock.helper.FRExtensionMain;
import com.ca.apm.extensions.forgerock.http.HttpUserIdTracer;
import com.ca.apm.extensions.forgerock.http.NioEnableTracer;
import com.ca.apm.extensions.forgerock.ldap.LdapBackendTracer;
import com.ca.apm.extensions.forgerock.ldap.LdapNameFormatter;
import com.ca.apm.extensions.forgerock.ldap.LdapTaskExecutorTracer;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;
import org.forgerock.http.protocol.Request;
import org.forgerock.http.protocol.Response;
import org.forgerock.http.protocol.Status;
import org.forgerock.opendj.ldap.CachedConnectionPool;
import org.forgerock.opendj.ldap.LdapClientImpl;
import org.forgerock.opendj.ldap.LdapConnectionFactory;
import org.forgerock.opendj.ldap.LoadBalancer;
import org.forgerock.opendj.ldap.requests.SearchRequestImpl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Properties;

public class AgentExample {

    public static void main(String[] args) throws Exception {
        // Defaults for the key=value arguments. An argument with the same key replaces one before
        // any section runs; for example, status=503 makes the error section build a 503 response.
        Properties in = new Properties();
        in.setProperty("url", "http://am.example.com:8080/openam/json/realms/root/users?_action=idFromSession");
        in.setProperty("response", "{\"id\":\"demo\",\"realm\":\"/\"}");
        in.setProperty("session", "AQIC5wM2LY4SfczExample");
        in.setProperty("requestUrl", "http://am.example.com:8080/openam/json/realms/root/authenticate");
        in.setProperty("request", "{\"username\":\"alice\"}");
        in.setProperty("status", "404");
        in.setProperty("ldapHost", "ds.example.com");
        in.setProperty("ldapPort", "1636");
        in.setProperty("dn", "uid=demo,ou=people,dc=example,dc=com");
        in.setProperty("filter", "(uid=demo)");
        in.setProperty("scope", "sub");
        in.setProperty("token", "cts-token-1");

        // The files are copied so that the NIO section rewrites target/extension/bundle.properties
        // and never extension/ itself, and REPLACE_EXISTING resets the copy on each run.
        Path extension = Paths.get("target", "extension");
        Files.createDirectories(extension);
        for (Path file : Files.newDirectoryStream(Paths.get("extension"))) {
            Files.copy(file, extension.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        // The profile starts from the copied bundle, so its settings hold unless an argument
        // overrides the same key.
        Properties profile = new Properties();
        try (InputStream bundle = Files.newInputStream(extension.resolve("bundle.properties"))) {
            profile.load(bundle);
        }
        for (String arg : args) {
            // Splitting at the first '=' lets a value contain '=': filter=(cn=a) gives key filter
            // and value (cn=a). An argument without '=' makes indexOf return -1, and substring
            // then throws StringIndexOutOfBoundsException.
            int eq = arg.indexOf('=');
            (arg.startsWith("introscope.") ? profile : in).setProperty(arg.substring(0, eq), arg.substring(eq + 1));
        }
        IAgent agent = new IAgent(profile);
        AttributeListing none = new AttributeListing();

        // The directory parameter names the copy, so getBundlePath afterwards points at
        // target/extension/bundle.properties, the file the NIO section rewrites and prints.
        FRExtensionMain service = new FRExtensionMain();
        service.IAgentService_startService(agent,
                Collections.singletonMap(IAgent.ExtensionAdministrator.DIRECTORY, extension.toString()));

        System.out.println("== HttpUserIdTracer: writeResponse, then createRequest with the session cookie only, "
                + "then createRequest with a JSON body");
        String servlet = "org.forgerock.http.servlet.HttpFrameworkServlet";
        ProbeIdentification writeResponse = new ProbeIdentification(servlet, "writeResponse");
        ProbeIdentification createRequest = new ProbeIdentification(servlet, "createRequest");
        // One tracer, made for writeResponse, also handles the createRequest calls below and keeps
        // the session it learns for the second call.
        HttpUserIdTracer userIdTracer = new HttpUserIdTracer(agent, none, writeResponse, null);
        Request request = new Request().setUri(in.getProperty("url"));
        request.getHeaders().put("Cookie", "iPlanetDirectoryPro=" + in.getProperty("session"));
        // The arguments are the request, with the session cookie, and the response whose JSON body
        // carries the user id. writeResponse returns nothing, so methodReturned(null) comes
        // between start and finish.
        InvocationData call = new InvocationData(writeResponse, null, request,
                new Response(Status.OK).setEntity(in.getProperty("response")));
        userIdTracer.ITracer_startTrace(0, call);
        call.methodReturned(null);
        userIdTracer.ITracer_finishTrace(0, call);

        // This request has the same session cookie and no body, so the user id can only come from
        // the session the writeResponse call recorded, and this call must come after it.
        Request sameSession = new Request().setUri(in.getProperty("url"));
        sameSession.getHeaders().put("Cookie", "iPlanetDirectoryPro=" + in.getProperty("session"));
        // createRequest is traced on finish only, with the built Request as its return value.
        call = new InvocationData(createRequest, null);
        call.methodReturned(sameSession);
        userIdTracer.ITracer_finishTrace(0, call);

        // This request has no cookie and a JSON body. HttpUserIdTracerTest shows nothing is
        // reported until the profile holds a matching
        // introscope.agent.ext.forgerock.jsonurl.request.url.N and request.json.N pair.
        call = new InvocationData(createRequest, null);
        call.methodReturned(new Request().setUri(in.getProperty("requestUrl")).setEntity(in.getProperty("request")));
        userIdTracer.ITracer_finishTrace(0, call);

        System.out.println("== ForgerockErrorTracer: a response of status " + in.getProperty("status"));
        ProbeIdentification handleResult = new ProbeIdentification("org.forgerock.util.promise.ResultHandler",
                "handleResult");
        // A status that is not a number makes parseInt throw. ForgerockErrorTracerTest shows that
        // 404 gives snapshots and a per-status metric, while 200 gives nothing.
        call = new InvocationData(handleResult, null, new Response(Status.valueOf(Integer.parseInt(in.getProperty("status")))));
        new ForgerockErrorTracer(agent, none, handleResult, null).ITracer_finishTrace(0, call);

        System.out.println("== LdapBackendTracer and LdapNameFormatter: a search through a load balancer");
        LdapClientImpl ldapClient = new LdapClientImpl(in.getProperty("ldapHost"), Integer.parseInt(in.getProperty("ldapPort")));
        LdapConnectionFactory factory = new LdapConnectionFactory(
                new LoadBalancer("example", new CachedConnectionPool(ldapClient)));
        ProbeIdentification search = new ProbeIdentification(
                "org.forgerock.opendj.ldap.LdapConnectionFactory$LdapClientSocketConnection", "search");
        // factory.new creates an inner connection bound to this factory, which links the traced
        // connection to the client. The request supplies the DN, filter and scope that are
        // reported as parameters.
        call = new InvocationData(search, factory.new LdapClientSocketConnection(),
                new SearchRequestImpl(in.getProperty("dn"), in.getProperty("filter"), in.getProperty("scope")));
        new LdapBackendTracer(agent, none, search, null).ITracer_startTrace(0, call);
        // The formatter reads the same invocation, so the printed name carries the type, host and
        // port.
        System.out.println("backend name: " + new LdapNameFormatter(agent).INameFormatter_format("LDAP", call));

        System.out.println("== LdapTaskExecutorTracer: a task for a token");
        ProbeIdentification execute = new ProbeIdentification("org.forgerock.openam.sm.datalayer.api.TaskExecutor",
                "execute");
        // The token is the only argument of execute and is reported as LDAP tokenId.
        new LdapTaskExecutorTracer(agent, none, execute, null)
                .ITracer_startTrace(0, new InvocationData(execute, null, in.getProperty("token")));

        // NioEnableTracer rewrites the file at getBundlePath when init starts. ExtensionFolderTest
        // shows only introscope.agent.apache.nio.disable=true changes, to false, so the print that
        // follows shows the result.
        System.out.println("== NioEnableTracer: once; " + FRExtensionMain.getBundlePath() + " then reads:");
        ProbeIdentification init = new ProbeIdentification(servlet, "init");
        new NioEnableTracer(agent, none, init, null).ITracer_startTrace(0, new InvocationData(init, null));
        // The file is read as ISO-8859-1 so any non-ASCII byte prints as the character Properties
        // would read.
        System.out.print(new String(Files.readAllBytes(extension.resolve("bundle.properties")),
                StandardCharsets.ISO_8859_1));

        service.IAgentService_stopService(agent);
    }
}
