// Stand-in for the host framework's ParseException: written from the callers in both parts.
package com.infodesire.v20.parser.report;

public class ParseException extends com.infodesire.v20.util.BaseException {

  public ParseException() {
    super();
  }

  public ParseException( String message ) {
    super( message );
  }

  public ParseException( String message, Throwable cause ) {
    super( message, cause );
  }

  public ParseException( Throwable cause ) {
    super( cause );
  }

}
