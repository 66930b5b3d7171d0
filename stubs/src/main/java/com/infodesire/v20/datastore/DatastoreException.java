// Stand-in for the host framework's DatastoreException: written from the callers in both parts.
package com.infodesire.v20.datastore;

public class DatastoreException extends com.infodesire.v20.util.BaseException {

  public DatastoreException() {
    super();
  }

  public DatastoreException( String message ) {
    super( message );
  }

  public DatastoreException( String message, Throwable cause ) {
    super( message, cause );
  }

  public DatastoreException( com.infodesire.v20.locale.LocalizedString message ) {
    super( String.valueOf( message ) );
  }

  public DatastoreException( Throwable cause ) {
    super( cause );
  }

}
