// Stand-in for the host framework's DuplicateKeyException: written from the callers in both parts.
package com.infodesire.v20.datastore;

public class DuplicateKeyException extends DatastoreException {

  public DuplicateKeyException() {
    super();
  }

  public DuplicateKeyException( String message ) {
    super( message );
  }

  public DuplicateKeyException( String message, Throwable cause ) {
    super( message, cause );
  }

  public DuplicateKeyException( Throwable cause ) {
    super( cause );
  }

}
