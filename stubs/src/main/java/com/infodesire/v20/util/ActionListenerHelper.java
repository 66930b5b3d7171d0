// Stand-in for the host framework's ActionListenerHelper: passes an action event to the method of
// the target named after the action command with a lower-case first letter ("actionEvent:"
// prefix dropped): "RefreshYes" calls refreshYes(ActionEvent, View) (or refreshYes(ActionEvent)),
// the view being the event's source. A command without such a method is ignored.
package com.infodesire.v20.util;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.infodesire.v20.application.ExtendedActionListener;

public class ActionListenerHelper implements ExtendedActionListener {

  private final Object target;

  /** The helper calls methods of its own (sub)class. */
  public ActionListenerHelper() {
    this.target = null;
  }

  public ActionListenerHelper( Object target ) {
    this.target = target;
  }

  public void actionPerformed( ActionEvent event ) throws Exception {
    handle( event );
  }

  /** Calls the method for the event's command; true if there was one. */
  public boolean handle( ActionEvent event ) throws Exception {
    String command = event.getActionCommand();
    if( command == null || command.length() == 0 ) {
      return false;
    }
    if( command.startsWith( "actionEvent:" ) ) {
      command = command.substring( "actionEvent:".length() );
    }
    String name = Character.toLowerCase( command.charAt( 0 ) ) + command.substring( 1 );
    Object t = target == null ? this : target;
    Object source = event.getSource();
    Method oneArg = null;
    for( Method m : t.getClass().getMethods() ) {
      if( !m.getName().equals( name ) ) {
        continue;
      }
      Class<?>[] p = m.getParameterTypes();
      if( p.length == 2 && p[ 0 ].isAssignableFrom( ActionEvent.class ) && ( source == null || p[ 1 ].isInstance( source ) ) ) {
        return invoke( m, t, event, source );
      }
      if( p.length == 1 && p[ 0 ].isAssignableFrom( ActionEvent.class ) ) {
        oneArg = m;
      }
    }
    return oneArg != null && invoke( oneArg, t, event );
  }

  private static boolean invoke( Method m, Object target, Object... args ) throws Exception {
    try {
      m.setAccessible( true );
      m.invoke( target, args );
      return true;
    }
    catch( InvocationTargetException ex ) {
      Throwable cause = ex.getCause();
      if( cause instanceof Exception ) {
        throw (Exception) cause;
      }
      throw (Error) cause;
    }
  }

}
