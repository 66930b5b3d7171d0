// Stand-in for the host framework's BaseException: the root of the framework's exceptions,
// unchecked. It may carry a LocalizedString, shown through a Translator.
package com.infodesire.v20.util;

import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.locale.Translator;

public class BaseException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private LocalizedString localizedMessage;

  public BaseException() {
    super();
  }

  public BaseException( String message ) {
    super( message );
  }

  public BaseException( String message, Throwable cause ) {
    super( message, cause );
  }

  public BaseException( Throwable cause ) {
    super( cause );
  }

  public BaseException( LocalizedString message ) {
    super( message == null ? null : message.toString() );
    this.localizedMessage = message;
  }

  public BaseException( Throwable cause, LocalizedString message ) {
    super( message == null ? null : message.toString(), cause );
    this.localizedMessage = message;
  }

  public LocalizedString getLocalizedString() {
    return localizedMessage;
  }

  /** The message as a LocalizedString (plain text when none was given). */
  public LocalizedString getMessageObject() {
    return localizedMessage != null ? localizedMessage : new LocalizedString( null, getMessage() );
  }

  /** The message in the translator's language (the plain message if there is no LocalizedString). */
  public String getLocalizedMessage( Translator translator ) {
    return localizedMessage != null ? localizedMessage.toString( translator ) : getMessage();
  }

}
