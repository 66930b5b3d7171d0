// Stand-in for the host framework's BaseException: written from the callers in both parts.
package com.infodesire.v20.util;

public class BaseException extends RuntimeException {

  public BaseException() {
    super();
  }

  public BaseException( String message ) {
    super( message );
  }

  public BaseException( String message, Throwable cause ) {
    super( message, cause );
  }

  public BaseException( Throwable cause ) {
    super( cause );
  }

}
