// Stand-in for the host framework's BsmLogger: the host's log4j logger "bsm".
package com.infodesire.v20.application;

import org.apache.log4j.Logger;

public class BsmLogger {

  public static final Logger logger = Logger.getLogger( "bsm" );

}
