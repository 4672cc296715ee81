// Stand-in for the Introscope agent's BaseURINameFormatter, written for this project: names a backend
// by its type and the host and port of its URI.
package com.wily.introscope.agent.trace.backend.http.nameformatter;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;

import java.net.URI;

public abstract class BaseURINameFormatter {
    private final IAgent agent;

    public BaseURINameFormatter(IAgent agent) {
        this.agent = agent;
    }

    public abstract String getType(InvocationData data);

    public abstract HttpDataResolver getURIResolver();

    public String INameFormatter_format(String backendName, InvocationData data) {
        URI uri = getURIResolver().getUri(agent, data);
        return getType(data) + " on " + uri.getHost() + "-" + uri.getPort();
    }
}
