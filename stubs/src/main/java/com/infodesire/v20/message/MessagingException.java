// Stand-in for the host framework's MessagingException: written from the callers in both parts.
package com.infodesire.v20.message;

public class MessagingException extends com.infodesire.v20.util.BaseException {

  public MessagingException() {
    super();
  }

  public MessagingException( String message ) {
    super( message );
  }

  public MessagingException( String message, Throwable cause ) {
    super( message, cause );
  }

  public MessagingException( Throwable cause ) {
    super( cause );
  }

}
