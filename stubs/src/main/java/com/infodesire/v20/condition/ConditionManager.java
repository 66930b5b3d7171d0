// Stand-in for the host framework's ConditionManager: finds a condition by name: a Condition
// component of the server whose class has that simple name, else a class of that name in the
// "projectileConditions" repository.
package com.infodesire.v20.condition;

import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.components.PicoRepositories;

import java.util.Iterator;

public class ConditionManager {

  public static final String REPOSITORY = "projectileConditions";

  private final Server server;

  public ConditionManager( Server server ) {
    this.server = server;
  }

  /** The condition of that name, or null if there is none. */
  public Condition get( String clientId, String name ) {
    for( Iterator i = server.getContainer().getComponentInstancesOfType( Condition.class ).iterator(); i.hasNext(); ) {
      Condition condition = (Condition) i.next();
      if( condition.getClass().getSimpleName().equals( name ) ) {
        return condition;
      }
    }
    try {
      return (Condition) server.instantiate( PicoRepositories.getClass( REPOSITORY, name ) );
    }
    catch( ClassNotFoundException ex ) {
      return null;
    }
  }

}
