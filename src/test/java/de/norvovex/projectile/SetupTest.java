/*
 * Runs Setup.main with System.in and System.out replaced by byte-array streams, then checks the
 * printed welcome and main menu.
 */
package de.norvovex.projectile;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Setup as its main runs: the welcome and the main menu, a choice read from the input. */
public class SetupTest {

  @Test
  public void theMainShowsTheWelcomeAndTheMainMenu() throws Exception {
    // The original streams are kept so finally restores them even when main throws.
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try {
      // The input holds the single choice 1 with its newline.
      System.setIn( new ByteArrayInputStream( "1\n".getBytes( StandardCharsets.UTF_8 ) ) );
      // Autoflush and UTF-8, so the output decoded below with the same charset holds what main
      // printed.
      System.setOut( new PrintStream( output, true, "UTF-8" ) );
      Setup.main( new String[0] );
    }
    finally {
      System.setIn( in );
      System.setOut( out );
    }
    String text = output.toString( "UTF-8" );

    assertTrue( text, text.contains( "Projectile 2.0 Setup" ) );
    assertTrue( text, text.contains( "Welcome to the Projectile installation." ) );
    assertTrue( text, text.contains( "Main menu" ) );
    assertTrue( text, text.contains( "1) Set installation directory\n2) Extract files to installation directory\n3) Adjust startscripts\n4) Setup SQL-DBMS connection\n5) Start test system" ) );
  }

}
