// Stand-in for the host framework's AccessException: written from the callers in both parts.
package com.infodesire.v20.access;

public class AccessException extends com.infodesire.v20.util.BaseException {

  public AccessException() {
    super();
  }

  public AccessException( String message ) {
    super( message );
  }

  public AccessException( String message, Throwable cause ) {
    super( message, cause );
  }

  public AccessException( Throwable cause ) {
    super( cause );
  }

}
