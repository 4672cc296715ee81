// Stand-in for the Introscope agent's InvocationData, written for this project: one call of a traced method,
// its probe, the object called, its parameters, and its return value once methodReturned is called.
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.trace.cas.ITransactionElement;

import java.util.HashMap;
import java.util.Map;

public class InvocationData implements IStackElement {
    private final ProbeInformation probeInformation;
    private final Object invocationObject;
    private final Object[] parameters;
    private final Map<String, Object> values = new HashMap<String, Object>();
    private Object returnValue;
    private boolean returned;

    public InvocationData(ProbeIdentification probe, Object invocationObject, Object... parameters) {
        this.probeInformation = new ProbeInformation(probe);
        this.invocationObject = invocationObject;
        this.parameters = parameters;
    }

    public void methodReturned(Object value) {
        returnValue = value;
        returned = true;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Object getInvocationObject() {
        return invocationObject;
    }

    public Object getInvocationParameterAsObject(int index) {
        return parameters[index];
    }

    public int getInvocationParameterCount() {
        return parameters.length;
    }

    public Object getInvocationReturnValueAsObject() {
        return returnValue;
    }

    public boolean hasMethodResultAvailable() {
        return returned;
    }

    public ProbeInformation getProbeInformation() {
        return probeInformation;
    }

    public void setStartCursorAt(ITransactionElement element, int tracerIndex) {
        // the stand-in keeps no transaction cursor
    }
}
