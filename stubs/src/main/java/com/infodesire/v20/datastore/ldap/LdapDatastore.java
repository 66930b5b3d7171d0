// Stand-in for the host framework's LdapDatastore: written from the callers in both parts.
package com.infodesire.v20.datastore.ldap;

public class LdapDatastore {

}
