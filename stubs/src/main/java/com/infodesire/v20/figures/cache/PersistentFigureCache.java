// Stand-in for the host framework's PersistentFigureCache: the store of computed figures. This host
// computes figures when asked and stores none, so recreating the store empties nothing.
package com.infodesire.v20.figures.cache;

import org.apache.log4j.Logger;

public class PersistentFigureCache {

  public void recreateDatabase() {
    Logger.getLogger( "bsm" ).info( "Figure cache recreated (figures are not stored)" );
  }

}
