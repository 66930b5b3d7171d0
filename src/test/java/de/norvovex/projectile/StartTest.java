package de.norvovex.projectile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.infodesire.v20.application.Host;
import com.infodesire.v20.application.Server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start as java -jar runs it: the server and the user's session start on an application folder,
 * then host events from standard input reach the program.
 */
public class StartTest {

  @Rule
  public TemporaryFolder temporary = new TemporaryFolder();

  /** Runs the start on the folder with the lines as standard input; returns what it printed. */
  private static String start( File folder, String input ) throws Exception {
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setProperty( "applicationPath", folder.getPath() );
    try {
      System.setIn( new ByteArrayInputStream( input.getBytes( StandardCharsets.UTF_8 ) ) );
      System.setOut( new PrintStream( printed, true, "UTF-8" ) );
      Host.main( new String[0] );
    }
    finally {
      System.setIn( in );
      System.setOut( out );
      System.clearProperty( "applicationPath" );
    }
    return printed.toString( "UTF-8" );
  }

  /** A copy of the repository's application folder. */
  private File shippedFolder() throws Exception {
    Path source = new File( "app" ).toPath();
    Path target = temporary.newFolder( "app" ).toPath();
    try( Stream<Path> paths = Files.walk( source ) ) {
      for( Path path : (Iterable<Path>) paths::iterator ) {
        Path copy = target.resolve( source.relativize( path ).toString() );
        if( Files.isDirectory( path ) ) {
          Files.createDirectories( copy );
        }
        else {
          Files.copy( path, copy, StandardCopyOption.REPLACE_EXISTING );
        }
      }
    }
    return target.toFile();
  }

  @Test
  public void theServerAndTheSessionStartOnANewEmptyFolder() throws Exception {
    File folder = new File( temporary.getRoot(), "new" );

    String printed = start( folder, "quit\n" );

    assertTrue( printed, printed.contains( "user admin" ) );
    assertFalse( printed, printed.contains( "\tat " ) );
    assertEquals( folder.getAbsoluteFile(), Server.getServer().getApplicationFolder() );
    assertEquals( "admin", Server.getServer().getUser().getName() );
  }

  @Test
  public void aNewDocumentGoesThroughTheListenerOfItsTypeAndIsKeptInTheFolder() throws Exception {
    File folder = shippedFolder();

    String printed = start( folder, "new Department Name=Sales\nlist Department\n" );

    // the Department listener's AfterCreate fills Record
    assertTrue( printed, printed.contains( "created //.:Default/Department/1" ) );
    assertTrue( printed, printed.contains( "//.:Default/Department/1  Record=States  Name=Sales" ) );
    assertTrue( new File( folder, "data/Default/Department/1.xml" ).isFile() );
  }

  @Test
  public void aPressedCommandReachesTheListenerOfTheViewOnTop() throws Exception {
    File folder = shippedFolder();

    String printed = start( folder, "new ProjectIdea Name=Portal Description=relaunch\nshow ProjectIdea/1\npress CreateProject\n" );

    // the ProjectIdea view's listener opens a new project made from the idea
    assertTrue( printed, printed.contains( "view ProjectIdea of //.:Default/ProjectIdea/1" ) );
    assertTrue( printed, printed.contains( "view Project\n  field Description = Portal relaunch" ) );
  }

  @Test
  public void aDocumentWithoutARequiredFieldIsNotStored() throws Exception {
    File folder = shippedFolder();

    String printed = start( folder, "new Customer Country=FR\nlist Customer\nquit\n" );

    assertTrue( printed, printed.contains( "error: DatastoreException: Document Customer is not valid: Validity 2; Name (2): Value required" ) );
    assertTrue( printed, printed.contains( "0 Customer document(s)" ) );
    assertFalse( new File( folder, "data/Default/Customer" ).exists() );
  }

}
