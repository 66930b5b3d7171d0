// Stand-in for the host framework's MalformedDocumentLinkException: written from the callers in both parts.
package com.infodesire.v20.document;

public class MalformedDocumentLinkException extends com.infodesire.v20.util.BaseException {

  public MalformedDocumentLinkException() {
    super();
  }

  public MalformedDocumentLinkException( String message ) {
    super( message );
  }

  public MalformedDocumentLinkException( String message, Throwable cause ) {
    super( message, cause );
  }

  public MalformedDocumentLinkException( Throwable cause ) {
    super( cause );
  }

}
