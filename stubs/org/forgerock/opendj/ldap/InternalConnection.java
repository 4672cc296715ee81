// Stand-in for ForgeRock DS 7's InternalConnection, written for this project.
package org.forgerock.opendj.ldap;

public class InternalConnection {
    @Override
    public String toString() {
        return "InternalConnection";
    }
}
