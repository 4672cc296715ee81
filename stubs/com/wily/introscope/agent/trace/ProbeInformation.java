// Stand-in for the Introscope agent's ProbeInformation, written for this project.
package com.wily.introscope.agent.trace;

public class ProbeInformation {
    private final ProbeIdentification identification;

    public ProbeInformation(ProbeIdentification identification) {
        this.identification = identification;
    }

    public ProbeIdentification getProbeIdentification() {
        return identification;
    }
}
