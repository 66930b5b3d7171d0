// Stand-in for the host framework's PicoRepositories: named repositories of component classes, each
// given by the package its classes live in.
package com.infodesire.v20.application.components;

import java.util.HashMap;
import java.util.Map;

public class PicoRepositories {

  private static final Map<String, String> repositories = new HashMap<String, String>();

  public static synchronized void registerRepository( String name, String packageName ) {
    repositories.put( name, packageName );
  }

  /** The package of the named repository, or null. */
  public static synchronized String getRepository( String name ) {
    return repositories.get( name );
  }

  /** The class of that simple name in the named repository's package. */
  public static Class getClass( String repository, String className ) throws ClassNotFoundException {
    String packageName = getRepository( repository );
    if( packageName == null ) {
      throw new ClassNotFoundException( "No repository '" + repository + "'" );
    }
    return Class.forName( packageName + "." + className );
  }

}
