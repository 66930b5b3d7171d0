// Stand-in for the host framework's ServletApplicationImpl: the servlet application, with the registry of
// external commands (a name the client calls, e.g. "come", and what runs: "pico:<class>" makes that
// class in the application's component container).
package com.infodesire.v20.gui.cgi;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServletApplicationImpl extends ServletApplication {

  private static final Map<String, String> EXTERNAL_COMMANDS = new LinkedHashMap<String, String>();

  public ServletApplicationImpl() {
    super();
  }

  public ServletApplicationImpl( Server server ) {
    super( server );
  }

  public static void registerExternalCommand( String name, String command ) {
    synchronized( EXTERNAL_COMMANDS ) {
      EXTERNAL_COMMANDS.put( name, command );
    }
  }

  /** What the command of that name runs, or null. */
  public static String getExternalCommand( String name ) {
    synchronized( EXTERNAL_COMMANDS ) {
      return EXTERNAL_COMMANDS.get( name );
    }
  }

  /**
   * Runs the external command of that name in the application: "pico:<class>" makes that class in the
   * application's component container (its constructor does the work). Returns what was made, or null
   * if there is no such command.
   */
  public static Object runExternalCommand( Application application, String name ) throws ClassNotFoundException {
    String command = getExternalCommand( name );
    if( command == null ) {
      return null;
    }
    if( !command.startsWith( "pico:" ) ) {
      throw new IllegalArgumentException( "Unknown kind of external command: " + command );
    }
    return application.getComponentOfType( Class.forName( command.substring( "pico:".length() ) ) );
  }

  public static Map<String, String> getExternalCommands() {
    synchronized( EXTERNAL_COMMANDS ) {
      return Collections.unmodifiableMap( new LinkedHashMap<String, String>( EXTERNAL_COMMANDS ) );
    }
  }
}
