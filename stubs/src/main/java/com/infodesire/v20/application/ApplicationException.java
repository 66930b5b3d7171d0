// Stand-in for the host framework's ApplicationException: an error the application reports to the
// user, with its localized message and the exception it wraps, if any.
package com.infodesire.v20.application;

import com.infodesire.v20.locale.LocalizedString;

public class ApplicationException extends com.infodesire.v20.util.BaseException {

  private LocalizedString messageObject;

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

  public ApplicationException( LocalizedString message ) {
    super( message == null ? null : message.toString() );
    messageObject = message;
  }

  public ApplicationException( Throwable cause, LocalizedString message ) {
    super( message == null ? null : message.toString(), cause );
    messageObject = message;
  }

  /** The localized message (null if the exception was made from plain text). */
  public LocalizedString getMessageObject() {
    return messageObject;
  }

  /** The wrapped exception, or this one if it wraps none. */
  public Throwable getOriginalException() {
    return getCause() != null ? getCause() : this;
  }

}
