// Stand-in for the host framework's MappingEnabledDatastore: a datastore whose documents are mapped
// to the main datastore's through templates (the LDAP datastore is one).
package com.infodesire.v20.datastore;

public interface MappingEnabledDatastore {

}
