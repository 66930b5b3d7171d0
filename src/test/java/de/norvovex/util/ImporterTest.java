package de.norvovex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.norvovex.RunningProgram;

/**
 * The Importer as the README runs it: on a copy of the shipped application folder it imports the
 * documents of the CSV datastore Skyrix (data/skyrix/Firma_.csv) into the datastore its one
 * ImportConfig of Settings names (Default), the fields renamed as the source template says.
 */
public class ImporterTest {

  @Rule
  public TemporaryFolder temporary = new TemporaryFolder();

  @After
  public void clean() {
    System.clearProperty( "applicationPath" );
  }

  @Test
  public void theImporterTakesTheCompaniesOfTheSourceAsCustomers() throws Exception {
    File folder = temporary.newFolder( "app" );
    Path source = new File( "app" ).toPath();
    try( Stream<Path> paths = Files.walk( source ) ) {
      for( Path path : (Iterable<Path>) paths::iterator ) {
        if( !Files.isDirectory( path ) ) {
          Path copy = folder.toPath().resolve( source.relativize( path ).toString() );
          Files.createDirectories( copy.getParent() );
          Files.copy( path, copy );
        }
      }
    }
    System.setProperty( "applicationPath", folder.getPath() );

    Importer.main( new String[] { "Skyrix", "Settings", "admin", "" } );

    Query query = Query.create( false, "Customer" );
    query.sort( "Customer1", true );
    CollectionDocument customers = Server.getServer().getDatastore( "Default" ).query( query );
    assertEquals( 2, customers.getDocumentCount() );
    assertEquals( "Acme", customers.getDocument( 0 ).stringValue( "Customer1" ) );
    assertEquals( "Berlin", customers.getDocument( 0 ).stringValue( "City" ) );
    assertEquals( "Paris", customers.getDocument( 1 ).stringValue( "City" ) );
    // the customers were made as the datastore makes new documents: the Customer listener gave the country
    assertEquals( "Germany", customers.getDocument( 1 ).stringValue( "Country" ) );
  }

  @Test
  public void aPasswordSetInTheEmployeeViewHoldsWhenTheImporterLogsInNextTime() throws Exception {
    File folder = RunningProgram.copy( temporary.newFolder( "app" ) );
    RunningProgram.run( folder, "show Employee/admin", "press SetPassword", "press Secret123" );

    String refused = importAs( folder, "" ), taken = importAs( folder, "Secret123" );
    assertTrue( refused, refused.contains( "AccessException: Wrong password for user 'admin'" ) );
    assertTrue( taken, taken.contains( "performing document 1 \"Globex\"" ) );
  }

  /** The Importer started as the README starts it, in a JVM of its own, logging admin in with the password; what it printed. */
  private static String importAs( File folder, String password ) throws Exception {
    Process importer = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(), "-DapplicationPath=" + folder.getPath(),
      "-cp", System.getProperty( "java.class.path" ), Importer.class.getName(), "Skyrix", "Settings", "admin", password ).redirectErrorStream( true ).start();
    String printed = new String( importer.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
    importer.waitFor();
    return printed;
  }

}
