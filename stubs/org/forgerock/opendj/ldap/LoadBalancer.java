// Stand-in for ForgeRock DS 7's LoadBalancer, written for this project: the fields LdapDataResolver walks.
package org.forgerock.opendj.ldap;

import java.util.ArrayList;
import java.util.List;

public class LoadBalancer {
    private final String loadBalancerName;
    private final List<MonitoredLdapClient> monitoredLdapClients = new ArrayList<MonitoredLdapClient>();

    public LoadBalancer(String loadBalancerName, Object... clients) {
        this.loadBalancerName = loadBalancerName;
        for (Object client : clients) {
            monitoredLdapClients.add(new MonitoredLdapClient(client));
        }
    }

    static class MonitoredLdapClient {
        private final Object client;

        MonitoredLdapClient(Object client) {
            this.client = client;
        }
    }
}
