// Stand-in for the host framework's TimeoutException: written from the callers in both parts.
package com.infodesire.v20.util;

public class TimeoutException extends com.infodesire.v20.util.BaseException {

  public TimeoutException() {
    super();
  }

  public TimeoutException( String message ) {
    super( message );
  }

  public TimeoutException( String message, Throwable cause ) {
    super( message, cause );
  }

  public TimeoutException( Throwable cause ) {
    super( cause );
  }

}
