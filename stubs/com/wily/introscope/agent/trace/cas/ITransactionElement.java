// Stand-in for the Introscope agent's ITransactionElement, written for this project.
package com.wily.introscope.agent.trace.cas;

public interface ITransactionElement {
}
