// Stand-in for the host framework's MappingEnabledDatastore: a datastore whose documents are mapped
// to the main datastore's through templates (the LDAP datastore is one).
package com.infodesire.v20.datastore;

import com.infodesire.v20.application.Application;

public abstract class MappingEnabledDatastore extends Datastore {

  protected MappingEnabledDatastore( String name, Application application ) {
    super( name, application );
  }

}
