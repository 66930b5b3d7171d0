// Stand-in for the host framework's DuplicateValueException: written from the callers in both parts.
package com.infodesire.v20.document;

public class DuplicateValueException extends com.infodesire.v20.util.BaseException {

  public DuplicateValueException() {
    super();
  }

  public DuplicateValueException( String message ) {
    super( message );
  }

  public DuplicateValueException( String message, Throwable cause ) {
    super( message, cause );
  }

  public DuplicateValueException( Throwable cause ) {
    super( cause );
  }

}
