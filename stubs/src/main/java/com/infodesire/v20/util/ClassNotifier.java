// Stand-in for the host framework's ClassNotifier: finds the classes of a package and its
// subpackages that extend a given class, makes one of each through its public no-argument
// constructor and calls a named method on it (e.g. registerChart): with the given parameter if
// the class has such a method for it, else without arguments.
package com.infodesire.v20.util;

import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassNotifier {

  private static final Logger logger = Logger.getLogger( ClassNotifier.class );

  /**
   * Notifies every public concrete class below packageName that extends superClass; initialize:
   * the classes are initialized when loaded. Returns how many were notified. A class that cannot
   * be made or called is logged and skipped.
   */
  public static int notifyClasses( String packageName, Class<?> superClass, boolean initialize,
                                   String methodName, Object parameter ) throws IOException {
    ClassLoader loader = superClass.getClassLoader();
    int count = 0;
    for( String name : findClasses( loader, packageName ) ) {
      Class<?> c;
      try {
        c = Class.forName( name, initialize, loader );
      }
      catch( Throwable ex ) {
        logger.warn( "cannot load " + name, ex );
        continue;
      }
      if( !superClass.isAssignableFrom( c ) || c.isInterface() || Modifier.isAbstract( c.getModifiers() )
          || !Modifier.isPublic( c.getModifiers() ) ) continue;
      try {
        Object instance = c.getConstructor().newInstance();
        Method m = parameter == null ? null : method( c, methodName, parameter.getClass() );
        if( m != null ) m.invoke( instance, parameter );
        else c.getMethod( methodName ).invoke( instance );
        count++;
      }
      catch( NoSuchMethodException ex ) {
        logger.debug( name + " has no public " + methodName + "() or no public no-argument constructor" );
      }
      catch( Throwable ex ) {
        logger.warn( "cannot notify " + name, ex );
      }
    }
    return count;
  }

  private static Method method( Class<?> c, String name, Class<?> parameterType ) {
    for( Method m : c.getMethods() ) {
      if( m.getName().equals( name ) && m.getParameterTypes().length == 1
          && m.getParameterTypes()[ 0 ].isAssignableFrom( parameterType ) ) return m;
    }
    return null;
  }

  /** Names of the top-level classes of the package and its subpackages, sorted. */
  static List<String> findClasses( ClassLoader loader, String packageName ) throws IOException {
    TreeSet<String> names = new TreeSet<String>();
    String path = packageName.replace( '.', '/' );
    Enumeration<URL> roots = loader.getResources( path );
    while( roots.hasMoreElements() ) {
      URL url = roots.nextElement();
      if( "file".equals( url.getProtocol() ) ) {
        scan( new File( URLDecoder.decode( url.getPath(), StandardCharsets.UTF_8.name() ) ), packageName, names );
      }
      else if( "jar".equals( url.getProtocol() ) ) {
        JarFile jar = ( (JarURLConnection) url.openConnection() ).getJarFile();
        Enumeration<JarEntry> entries = jar.entries();
        while( entries.hasMoreElements() ) {
          String entry = entries.nextElement().getName();
          if( !entry.startsWith( path + "/" ) || !entry.endsWith( ".class" ) || entry.indexOf( '$' ) >= 0 ) continue;
          names.add( entry.substring( 0, entry.length() - 6 ).replace( '/', '.' ) );
        }
      }
    }
    return new java.util.ArrayList<String>( names );
  }

  private static void scan( File dir, String packageName, TreeSet<String> names ) {
    File[] files = dir.listFiles();
    if( files == null ) return;
    for( File f : files ) {
      String n = f.getName();
      if( f.isDirectory() ) {
        scan( f, packageName + "." + n, names );
      }
      else if( n.endsWith( ".class" ) && n.indexOf( '$' ) < 0 ) {
        names.add( packageName + "." + n.substring( 0, n.length() - 6 ) );
      }
    }
  }

}
