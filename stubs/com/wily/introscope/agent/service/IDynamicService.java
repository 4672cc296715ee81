// Stand-in for the Introscope agent's IDynamicService, written for this project.
package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

public interface IDynamicService {
    void IAgentService_startService(IAgent agent, Map parameters) throws Exception;

    void IAgentService_stopService(IAgent agent) throws Exception;

    int IAgentService_getServiceVersion();
}
