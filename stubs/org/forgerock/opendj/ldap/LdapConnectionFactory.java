// Stand-in for ForgeRock DS 7's LdapConnectionFactory, written for this project: the fields LdapDataResolver walks.
package org.forgerock.opendj.ldap;

public class LdapConnectionFactory {
    private final Object ldapClient;

    public LdapConnectionFactory(Object ldapClient) {
        this.ldapClient = ldapClient;
    }

    /** Inner, so that its this$0 is the factory. */
    public class LdapClientSocketConnection {
    }
}
