// Stand-in for the Introscope agent's IStackElement, written for this project.
package com.wily.introscope.agent.trace;

public interface IStackElement {
}
