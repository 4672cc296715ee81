// Stand-in for the Introscope agent's VirtualStack, written for this project: reports transaction parameters.
package com.wily.introscope.agent.blame;

import com.wily.introscope.agent.IAgent;

public class VirtualStack {
    public VirtualStack(IAgent agent) {
    }

    public void addRootParameter(String name, String value) {
        IAgent.report("root parameter " + name + " = " + value);
    }

    public void IBlameStack_addExtraParameter(String name, String value) {
        IAgent.report("extra parameter " + name + " = " + value);
    }
}
