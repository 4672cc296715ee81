// Stand-in for the Introscope agent's BackendProtocolsConstants, written for this project.
package com.wily.introscope.agent.trace.backendprotocols;

import java.net.URI;

public class BackendProtocolsConstants {
    public static final URI UNKNOWN_URI = URI.create("unknown://unknown/");
}
