// Stand-in for the host framework's DataNotFoundException: written from the callers in both parts.
package com.infodesire.v20.datastore;

public class DataNotFoundException extends DatastoreException {

  public DataNotFoundException() {
    super();
  }

  public DataNotFoundException( String message ) {
    super( message );
  }

  public DataNotFoundException( String message, Throwable cause ) {
    super( message, cause );
  }

  public DataNotFoundException( com.infodesire.v20.locale.LocalizedString message ) {
    super( String.valueOf( message ) );
  }

  public DataNotFoundException( Throwable cause ) {
    super( cause );
  }

}
