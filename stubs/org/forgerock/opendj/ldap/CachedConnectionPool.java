// Stand-in for ForgeRock DS 7's CachedConnectionPool, written for this project: the field LdapDataResolver walks.
package org.forgerock.opendj.ldap;

public class CachedConnectionPool {
    private final Object ldapClient;

    public CachedConnectionPool(Object ldapClient) {
        this.ldapClient = ldapClient;
    }
}
