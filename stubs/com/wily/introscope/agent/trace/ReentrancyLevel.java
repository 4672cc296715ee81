// Stand-in for the Introscope agent's ReentrancyLevel, written for this project.
package com.wily.introscope.agent.trace;

public enum ReentrancyLevel {
    kNone
}
