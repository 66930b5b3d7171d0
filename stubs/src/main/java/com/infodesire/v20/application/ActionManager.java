// Stand-in for the host framework's ActionManager: the named actions of an application.
package com.infodesire.v20.application;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActionManager {

  private final Map<String, Action> actions = new LinkedHashMap<String, Action>();

  /** Adds the action; an existing one of that name is only replaced if replace is true. */
  public synchronized void addAction( Action action, boolean replace ) {
    if( replace || !actions.containsKey( action.getName() ) ) {
      actions.put( action.getName(), action );
    }
  }

  public synchronized boolean hasAction( String name ) {
    return actions.containsKey( name );
  }

  public synchronized Action getAction( String name ) {
    return actions.get( name );
  }

  public synchronized List<String> getActionNames() {
    return new ArrayList<String>( actions.keySet() );
  }

}
