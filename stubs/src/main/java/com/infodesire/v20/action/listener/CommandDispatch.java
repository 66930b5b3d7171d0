// Stand-in helper of the host framework's default listeners: passes an event to the listener's
// method named after the action command with a lower-case first letter ("actionEvent:" prefix
// dropped), e.g. "AfterCreate" to afterCreate(ActionEvent, Document) and "CreateProcess" to
// createProcess(ActionEvent, View), the event's source being the second argument. A command
// without such a method is ignored.
package com.infodesire.v20.action.listener;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class CommandDispatch {

  /** Calls the method for the event's command on the target; true if there was one. */
  static boolean dispatch( Object target, ActionEvent event ) throws Exception {
    String command = event.getActionCommand();
    if( command == null || command.length() == 0 ) {
      return false;
    }
    if( command.startsWith( "actionEvent:" ) ) {
      command = command.substring( "actionEvent:".length() );
    }
    String name = Character.toLowerCase( command.charAt( 0 ) ) + command.substring( 1 );
    Object source = event.getSource();
    Method oneArgument = null;
    Method[] methods = target.getClass().getMethods();
    for( int i = 0; i < methods.length; i++ ) {
      Method method = methods[i];
      if( !method.getName().equals( name ) ) {
        continue;
      }
      Class[] parameters = method.getParameterTypes();
      if( parameters.length == 2 && parameters[0].isAssignableFrom( ActionEvent.class )
        && ( source == null || parameters[1].isInstance( source ) ) ) {
        return invoke( method, target, new Object[] { event, source } );
      }
      if( parameters.length == 1 && parameters[0].isAssignableFrom( ActionEvent.class ) ) {
        oneArgument = method;
      }
    }
    return oneArgument != null && invoke( oneArgument, target, new Object[] { event } );
  }

  private static boolean invoke( Method method, Object target, Object[] arguments ) throws Exception {
    try {
      method.invoke( target, arguments );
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
