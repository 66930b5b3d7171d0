// Stand-in for the host framework's EMailException: written from the callers in both parts.
package com.infodesire.v20.util;

public class EMailException extends com.infodesire.v20.util.BaseException {

  public EMailException() {
    super();
  }

  public EMailException( String message ) {
    super( message );
  }

  public EMailException( String message, Throwable cause ) {
    super( message, cause );
  }

  public EMailException( Throwable cause ) {
    super( cause );
  }

}
