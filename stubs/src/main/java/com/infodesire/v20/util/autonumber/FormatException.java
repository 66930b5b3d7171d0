// Stand-in for the host framework's FormatException: written from the callers in both parts.
package com.infodesire.v20.util.autonumber;

public class FormatException extends com.infodesire.v20.util.BaseException {

  public FormatException() {
    super();
  }

  public FormatException( String message ) {
    super( message );
  }

  public FormatException( String message, Throwable cause ) {
    super( message, cause );
  }

  public FormatException( Throwable cause ) {
    super( cause );
  }

}
