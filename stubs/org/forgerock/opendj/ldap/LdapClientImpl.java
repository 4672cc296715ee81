// Stand-in for ForgeRock DS 7's LdapClientImpl, written for this project: the fields LdapDataResolver reads.
package org.forgerock.opendj.ldap;

public class LdapClientImpl {
    private final String host;
    private final int port;

    public LdapClientImpl(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
