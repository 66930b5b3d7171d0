// Stand-in for the host framework's script interpreter of a session, over BeanShell: objects are
// exported under names, then a script runs with them; the session is known as "application".
package com.infodesire.v20.scripting;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;

import bsh.EvalError;

public class Interpreter {

  private final Application application;
  private bsh.Interpreter interpreter;

  public Interpreter( Application application ) {
    this.application = application;
  }

  /** Starts a fresh script environment. */
  public void start() {
    interpreter = new bsh.Interpreter();
    exportObject( "application", application );
  }

  public void exportObject( String name, Object object ) {
    if( interpreter == null ) {
      start();
    }
    try {
      interpreter.set( name, object );
    }
    catch( EvalError ex ) {
      throw new ApplicationException( "Cannot export '" + name + "' to the script", ex );
    }
  }

  /** Runs the script (its name is used in error messages) and returns its result. */
  public Object run( String name, String script ) {
    if( interpreter == null ) {
      start();
    }
    try {
      return interpreter.eval( new java.io.StringReader( script ), interpreter.getNameSpace(), name );
    }
    catch( EvalError ex ) {
      throw new ApplicationException( "Error in script '" + name + "': " + ex.getMessage(), ex );
    }
  }

  /** Ends the script environment; what was exported is dropped. */
  public void stop() {
    interpreter = null;
  }

}
