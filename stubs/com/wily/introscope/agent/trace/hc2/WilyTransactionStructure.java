// Stand-in for the Introscope agent's WilyTransactionStructure, written for this project.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;

public class WilyTransactionStructure {
    private static final WilyTransactionStructure instance = new WilyTransactionStructure();

    public static WilyTransactionStructure getInstance() {
        return instance;
    }

    public void ageAllImmediately() {
        IAgent.report("transactions aged");
    }
}
