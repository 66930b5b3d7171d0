// Stand-in for the host framework's TextFormatException: written from the callers in both parts.
package com.infodesire.v20.datastore.text;

public class TextFormatException extends com.infodesire.v20.util.BaseException {

  public TextFormatException() {
    super();
  }

  public TextFormatException( String message ) {
    super( message );
  }

  public TextFormatException( String message, Throwable cause ) {
    super( message, cause );
  }

  public TextFormatException( Throwable cause ) {
    super( cause );
  }

}
