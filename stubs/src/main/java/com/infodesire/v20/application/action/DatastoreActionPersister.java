// Stand-in for the host framework's DatastoreActionPersister: keeps the sort order of actions in a
// datastore. This host keeps actions only in memory, so there is nothing to update.
package com.infodesire.v20.application.action;

import org.apache.log4j.Logger;

public class DatastoreActionPersister {

  public void autoUpdateSortedActions( String clientId ) {
    Logger.getLogger( "bsm" ).info( "Sorted actions of client " + clientId + " are held in memory; nothing to update" );
  }

}
