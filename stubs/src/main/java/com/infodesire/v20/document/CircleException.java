// Stand-in for the host framework's CircleException: written from the callers in both parts.
package com.infodesire.v20.document;

public class CircleException extends com.infodesire.v20.util.BaseException {

  public CircleException() {
    super();
  }

  public CircleException( String message ) {
    super( message );
  }

  public CircleException( String message, Throwable cause ) {
    super( message, cause );
  }

  public CircleException( Throwable cause ) {
    super( cause );
  }

}
