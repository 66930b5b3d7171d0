// Stand-in for the host framework's BaseIOException: written from the callers in both parts.
package com.infodesire.v20.util;

public class BaseIOException extends com.infodesire.v20.util.BaseException {

  public BaseIOException() {
    super();
  }

  public BaseIOException( String message ) {
    super( message );
  }

  public BaseIOException( String message, Throwable cause ) {
    super( message, cause );
  }

  public BaseIOException( Throwable cause ) {
    super( cause );
  }

}
