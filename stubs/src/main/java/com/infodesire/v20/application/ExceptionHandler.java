// Stand-in for the host framework's ExceptionHandler: the static place to report an exception
// outside any application; it goes to the log.
package com.infodesire.v20.application;

import org.apache.log4j.Logger;

public class ExceptionHandler {

  public static void handle( Throwable throwable ) {
    Logger.getLogger( "bsm" ).error( throwable == null ? "null" : throwable.toString(), throwable );
  }

}
