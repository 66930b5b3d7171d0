// Stand-in for the host framework's NoExchangeRateException: no exchange rate between two currencies for a date.
package com.infodesire.v20.application;

public class NoExchangeRateException extends com.infodesire.v20.util.BaseException {

  public NoExchangeRateException() {
    super();
  }

  public NoExchangeRateException( String message ) {
    super( message );
  }

  public NoExchangeRateException( String message, Throwable cause ) {
    super( message, cause );
  }

  public NoExchangeRateException( Throwable cause ) {
    super( cause );
  }

}
