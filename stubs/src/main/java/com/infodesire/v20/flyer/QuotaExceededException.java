// Stand-in for the host framework's QuotaExceededException: written from the callers in both parts.
package com.infodesire.v20.flyer;

public class QuotaExceededException extends com.infodesire.v20.util.BaseException {

  public QuotaExceededException() {
    super();
  }

  public QuotaExceededException( String message ) {
    super( message );
  }

  public QuotaExceededException( String message, Throwable cause ) {
    super( message, cause );
  }

  public QuotaExceededException( Throwable cause ) {
    super( cause );
  }

}
