// Stand-in for the host framework's AutoNumberException: written from the callers in both parts.
package com.infodesire.v20.util.autonumber;

public class AutoNumberException extends com.infodesire.v20.util.BaseException {

  public AutoNumberException() {
    super();
  }

  public AutoNumberException( String message ) {
    super( message );
  }

  public AutoNumberException( String message, Throwable cause ) {
    super( message, cause );
  }

  public AutoNumberException( Throwable cause ) {
    super( cause );
  }

}
