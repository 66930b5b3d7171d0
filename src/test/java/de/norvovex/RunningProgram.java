package de.norvovex;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Host;
import com.infodesire.v20.application.HostConsole;
import com.infodesire.v20.application.Server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.rules.TemporaryFolder;

/**
 * The program as java -jar starts it, for tests: a copy of the shipped application folder, the
 * server (ProjectileServerImpl, with the migration), the user's session (ProjectileImpl) and the
 * console of host events.
 */
public class RunningProgram {

  public final TemporaryFolder temporary = new TemporaryFolder();
  public final File folder;
  public final Server server;
  public final Application session;
  public final HostConsole console;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

  public RunningProgram() throws IOException {
    temporary.create();
    folder = temporary.newFolder( "app" );
    Path source = new File( "app" ).toPath();
    try( Stream<Path> paths = Files.walk( source ) ) {
      for( Path path : (Iterable<Path>) paths::iterator ) {
        Path copy = folder.toPath().resolve( source.relativize( path ).toString() );
        if( Files.isDirectory( path ) ) {
          Files.createDirectories( copy );
        }
        else {
          Files.copy( path, copy );
        }
      }
    }
    PrintStream out = new PrintStream( printed, true, "UTF-8" );
    server = Host.startServer( folder, Host.DEFAULT_USER, out );
    session = Host.login( server, Host.DEFAULT_USER, out );
    console = new HostConsole( session, out );
  }

  /** Performs the lines on the console; returns what it printed. */
  public String perform( String... lines ) throws Exception {
    printed.reset();
    for( String line : lines ) {
      console.perform( line );
    }
    return printed.toString( "UTF-8" );
  }

  /** The link the console printed for the document a "new" line created. */
  public static String created( String printed ) {
    int at = printed.indexOf( "created " );
    return printed.substring( at + "created ".length(), printed.indexOf( '\n', at ) );
  }

  public void stop() {
    System.clearProperty( "applicationPath" );
    temporary.delete();
  }

}
