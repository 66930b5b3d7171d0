// Stand-in for the host framework's FileUtils: file listing with wildcards, copying, moving,
// temporary directories and file names.
package com.infodesire.v20.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FileUtils {

  /** The names (without directory) of the files matching "dir/pattern" ('*', '?' wildcards), sorted; null if the directory does not exist. */
  public static String[] dir( String pattern ) {
    return dir( pattern, false );
  }

  /** As dir(String); with fullPath the entries are whole paths. */
  public static String[] dir( String pattern, boolean fullPath ) {
    File f = new File( pattern );
    File directory = f.getParentFile() == null ? new File( "." ) : f.getParentFile();
    if( !directory.isDirectory() ) {
      return null;
    }
    StringBuilder re = new StringBuilder();
    for( char c : f.getName().toCharArray() ) {
      re.append( c == '*' ? ".*" : c == '?' ? "." : Pattern.quote( String.valueOf( c ) ) );
    }
    Pattern p = Pattern.compile( re.toString() );
    List<String> result = new ArrayList<String>();
    String[] names = directory.list();
    if( names != null ) {
      Arrays.sort( names );
      for( String name : names ) {
        if( p.matcher( name ).matches() && new File( directory, name ).isFile() ) {
          result.add( fullPath ? new File( directory, name ).getPath() : name );
        }
      }
    }
    return result.toArray( new String[ 0 ] );
  }

  public static void copy( String from, String to ) throws IOException {
    copy( new File( from ), new File( to ) );
  }

  /** Copies a file; a target directory receives a file of the same name. */
  public static void copy( File from, File to ) throws IOException {
    File target = to.isDirectory() ? new File( to, from.getName() ) : to;
    Files.copy( from.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
  }

  public static void move( File from, File to ) throws IOException {
    File target = to.isDirectory() ? new File( to, from.getName() ) : to;
    Files.move( from.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
  }

  /** Deletes the directory with everything in it; true if it is gone. */
  public static boolean rmdir( File directory ) {
    File[] children = directory.listFiles();
    if( children != null ) {
      for( File c : children ) {
        if( c.isDirectory() ) {
          rmdir( c );
        }
        else {
          c.delete();
        }
      }
    }
    return directory.delete() || !directory.exists();
  }

  /** The whole file as text in the platform encoding. */
  public static StringBuffer readFile( File file ) throws IOException {
    return new StringBuffer( new String( Files.readAllBytes( file.toPath() ), Charset.defaultCharset() ) );
  }

  /** Copies the rest of the input to the output and closes the input. */
  public static void pipe( InputStream in, OutputStream out ) throws IOException {
    try {
      byte[] buffer = new byte[ 8192 ];
      for( int n; ( n = in.read( buffer ) ) > 0; ) {
        out.write( buffer, 0, n );
      }
    }
    finally {
      in.close();
    }
  }

  /** A new, empty directory in the system's temporary directory. */
  public static File createTempDir( String prefix, String suffix ) throws IOException {
    return createTempDir( new File( System.getProperty( "java.io.tmpdir" ) ), prefix, suffix );
  }

  /** A new, empty directory inside parent, named prefix + a unique part + "." + suffix. */
  public static File createTempDir( File parent, String prefix, String suffix ) throws IOException {
    parent.mkdirs();
    File f = File.createTempFile( prefix, "." + suffix, parent );
    f.delete();
    if( !f.mkdir() ) {
      throw new IOException( "Cannot create " + f );
    }
    return f;
  }

  /** The name with the characters a file name cannot hold replaced by '_'. */
  public static String cleanFileName( String name ) {
    return StringUtils.purifyFileName( name );
  }

  public static String purifyFileName( String name ) {
    return StringUtils.purifyFileName( name );
  }

}
