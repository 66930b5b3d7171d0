// Stand-in for the host framework's FormatterException: written from the callers in both parts.
package com.infodesire.v20.format;

public class FormatterException extends com.infodesire.v20.util.BaseException {

  public FormatterException() {
    super();
  }

  public FormatterException( String message ) {
    super( message );
  }

  public FormatterException( String message, Throwable cause ) {
    super( message, cause );
  }

  public FormatterException( Throwable cause ) {
    super( cause );
  }

}
