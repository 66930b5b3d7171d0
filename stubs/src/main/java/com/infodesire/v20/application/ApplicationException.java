// Stand-in for the host framework's ApplicationException: written from the callers in both parts.
package com.infodesire.v20.application;

public class ApplicationException extends com.infodesire.v20.util.BaseException {

  public ApplicationException() {
    super();
  }

  public ApplicationException( String message ) {
    super( message );
  }

  public ApplicationException( String message, Throwable cause ) {
    super( message, cause );
  }

  public ApplicationException( Throwable cause ) {
    super( cause );
  }

}
