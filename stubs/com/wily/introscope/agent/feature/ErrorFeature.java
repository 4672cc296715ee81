// Stand-in for the Introscope agent's ErrorFeature, written for this project.
package com.wily.introscope.agent.feature;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;

public class ErrorFeature {
    public static void constructAndSendErrorSnapshotToServer(InvocationData data, String message, IAgent agent) {
        IAgent.report("error snapshot: " + message);
    }

    public static void decorateTransactionsWithError(InvocationData data, String message) {
        data.put("error", message);
    }
}
