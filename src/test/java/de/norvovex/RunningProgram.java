package de.norvovex;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Host;
import com.infodesire.v20.application.HostConsole;
import com.infodesire.v20.application.Server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
    folder = copy( temporary.newFolder( "app" ) );
    PrintStream out = new PrintStream( printed, true, "UTF-8" );
    server = Host.startServer( folder, Host.DEFAULT_USER, out );
    session = Host.login( server, Host.DEFAULT_USER, out );
    console = new HostConsole( session, out );
  }

  /**
   * Copies the shipped application folder into the folder. The host runs the program in its
   * application folder, where the settings' relative folders name folders in it; a test runs in the
   * repository, so the copy's settings that name folders name them by their full paths in it.
   */
  public static File copy( File folder ) throws IOException {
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
    for( String[] setting : FOLDERS ) {
      Path file = new File( folder, setting[0] ).toPath();
      Matcher field = Pattern.compile( "(<field name=\"" + setting[1] + "\"[^>]*><value>)([^<]*)(</value>)" )
        .matcher( new String( Files.readAllBytes( file ), StandardCharsets.UTF_8 ) );
      field.find();
      String text = field.replaceFirst( Matcher.quoteReplacement( field.group( 1 ) + new File( folder, field.group( 2 ) ).getPath() + field.group( 3 ) ) );
      Files.write( file, text.getBytes( StandardCharsets.UTF_8 ) );
    }
    return folder;
  }

  /** The settings of the shipped folder that name folders in it: file, field. */
  private static final String[][] FOLDERS = {
    { "data/Default/System/1.xml", "InvoicePath" }, { "config/KHK/Default.xml", "ExportDirectory" },
    { "config/Billex/Default.xml", "ExportDir" }, { "config/Billex/Opentrans_Default.xml", "ExportDir" },
    { "config/Easy/Default.xml", "ImportDirectory" }, { "config/AareonReports/Default.xml", "PfadReport" } };

  /**
   * Starts the program as java -jar does (the host's main in a JVM of its own, which runs it in the
   * folder) with the lines as its standard input; returns what it printed.
   */
  public static String run( File folder, String... lines ) throws Exception {
    Process program = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
      "-DapplicationPath=" + folder.getPath(), "-cp", System.getProperty( "java.class.path" ), Host.class.getName() )
      .redirectErrorStream( true ).start();
    try( OutputStream in = program.getOutputStream() ) {
      in.write( ( String.join( "\n", lines ) + "\nquit\n" ).getBytes( StandardCharsets.UTF_8 ) );
    }
    String printed = new String( program.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
    program.waitFor();
    return printed;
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
