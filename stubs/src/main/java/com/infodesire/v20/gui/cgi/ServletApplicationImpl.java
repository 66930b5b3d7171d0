// Stand-in for the host framework's ServletApplicationImpl: the servlet application, with the registry of
// external commands (a name the client calls, e.g. "come", and what runs: "pico:<class>" makes that
// class in the application's component container).
package com.infodesire.v20.gui.cgi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServletApplicationImpl extends ServletApplication {

  private static final Map<String, String> EXTERNAL_COMMANDS = new LinkedHashMap<String, String>();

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

  public static Map<String, String> getExternalCommands() {
    synchronized( EXTERNAL_COMMANDS ) {
      return Collections.unmodifiableMap( new LinkedHashMap<String, String>( EXTERNAL_COMMANDS ) );
    }
  }
}
