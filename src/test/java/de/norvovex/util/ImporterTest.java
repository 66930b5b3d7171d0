package de.norvovex.util;

import static org.junit.Assert.assertEquals;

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

/**
 * The Importer as its usage says: on a copy of the application folder it imports the documents of
 * one datastore (the CSV datastore Skyrix) into the one its ImportConfig names (Default), the fields
 * renamed as the source template says.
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
    write( folder, "data/skyrix/Firma_.csv", "Name;Ort\nAcme;Berlin\nGlobex;Paris\n" );
    write( folder, "templates/Skyrix/Firma/Firma.xml", "<document type=\"Firma\">\n"
      + "  <field name=\"Name\" type=\"0\"><property name=\"Name\" type=\"0\">Customer1</property></field>\n"
      + "  <field name=\"Ort\" type=\"0\"><property name=\"Name\" type=\"0\">City</property></field>\n</document>\n" );
    write( folder, "data/Settings/ImportConfig/1.xml", "<document type=\"ImportConfig\">\n"
      + "  <field name=\"TargetDatastore\" type=\"0\"><value>Default</value></field>\n"
      + "  <field name=\"DocumentType\" type=\"0\"><value>Caption</value></field>\n"
      + "  <field name=\"ImportTable\" type=\"7\"><value>0:Customer%3BFirma</value></field>\n"
      + "  <field name=\"EmployeeQualify\" type=\"0\"><value>Qualifikation;Mitarbeiter;Beruf</value></field>\n"
      + "  <field name=\"ProjectTeam\" type=\"0\"><value>Team;Projekt;Mitarbeiter</value></field>\n</document>\n" );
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

  private static void write( File folder, String name, String text ) throws Exception {
    File file = new File( folder, name );
    file.getParentFile().mkdirs();
    Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
  }

}
