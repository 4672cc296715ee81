// Stand-in for the Introscope agent's IBlameTransactionElement, written for this project.
package com.wily.introscope.agent.trace.cas;

public interface IBlameTransactionElement {
}
