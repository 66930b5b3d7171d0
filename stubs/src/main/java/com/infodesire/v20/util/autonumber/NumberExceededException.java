// Stand-in for the host framework's NumberExceededException: written from the callers in both parts.
package com.infodesire.v20.util.autonumber;

public class NumberExceededException extends AutoNumberException {

  public NumberExceededException() {
    super();
  }

  public NumberExceededException( String message ) {
    super( message );
  }

  public NumberExceededException( String message, Throwable cause ) {
    super( message, cause );
  }

  public NumberExceededException( Throwable cause ) {
    super( cause );
  }

}
