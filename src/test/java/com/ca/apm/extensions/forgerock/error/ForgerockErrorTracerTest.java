/*
 * Calls the finish hook of ForgerockErrorTracer with handleResult invocations and checks the lines
 * collected in the static IAgent.REPORTED. The list is cleared before each test because every
 * tracer and thread adds to it.
 */
package com.ca.apm.extensions.forgerock.error;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;
import org.forgerock.http.protocol.Response;
import org.forgerock.http.protocol.Status;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ForgerockErrorTracerTest {
    private static final ProbeIdentification HANDLE_RESULT =
            new ProbeIdentification("org.forgerock.util.promise.ResultHandler", "handleResult");
    private final ForgerockErrorTracer tracer =
            new ForgerockErrorTracer(new IAgent(new Properties()), new AttributeListing(), HANDLE_RESULT, null);

    @Before
    public void clearReports() {
        IAgent.REPORTED.clear();
    }

    private void finish(Object parameter) {
        tracer.ITracer_finishTrace(0, new InvocationData(HANDLE_RESULT, null, parameter));
    }

    @Test
    public void anErrorStatusIsAnErrorAndAFault() {
        // A 404 must give, in this order, an error snapshot and a fault snapshot with the reason
        // phrase, then one metric named class|method:status Responses Per Interval.
        finish(new Response(Status.NOT_FOUND));
        assertEquals(Arrays.asList("error snapshot: Not Found", "fault snapshot: Not Found",
                "metric org.forgerock.util.promise.ResultHandler|handleResult:404 Responses Per Interval +1"),
                IAgent.REPORTED);
    }

    @Test
    public void twoErrorsFinishingAtTheSameTimeKeepTheirOwnStatus() {
        // When the tracer puts TRUE into the invocation, a second finish for a 503 runs on another
        // thread and completes before the first call goes on. Both metrics must appear, so the
        // first call's 404 must not be read from state the second call changed.
        tracer.ITracer_finishTrace(0, new InvocationData(HANDLE_RESULT, null, new Response(Status.NOT_FOUND)) {
            @Override
            public void put(String key, Object value) {
                super.put(key, value);
                if (Boolean.TRUE.equals(value)) {
                    Thread other = new Thread(() -> finish(new Response(Status.SERVICE_UNAVAILABLE)));
                    other.start();
                    try {
                        other.join();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
        assertTrue(IAgent.REPORTED.containsAll(Arrays.asList(
                "metric org.forgerock.util.promise.ResultHandler|handleResult:503 Responses Per Interval +1",
                "metric org.forgerock.util.promise.ResultHandler|handleResult:404 Responses Per Interval +1")));
    }

    @Test
    public void aSuccessOrAnotherParameterIsNotReported() {
        // A 200 Response and a parameter that is not a Response both add nothing.
        finish(new Response(Status.OK));
        finish("not a response");
        assertTrue(IAgent.REPORTED.isEmpty());
    }
}
