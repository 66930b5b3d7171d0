/*
 * These tests check the Aventis import and the project template matrix. The import test fills the
 * tables of the "Aventis" datastore with row(), runs the import action and finds the results by a
 * field value with one(). The other tests open the matrix view over CSV files in projectTemplates.
 * They share one static program and session, so documents and file changes persist across tests.
 * The work package lines appended to AventisMatrix_.csv stay in that file for every test that runs
 * later.
 */
package de.norvovex.modules.aventis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.RunningProgram;

/**
 * The Aventis import (customization Aventis, the customer's tables in the SQL datastore "Aventis"):
 * skill groups become occupations, staff employees, studies projects with a subproject a package
 * activity, and each activity sheet a time booking on the employee's job of the package.
 */
public class AventisTest {

  private static RunningProgram program;
  private static Application session;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    session = program.session;
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  /** A row of a table of the customer's database: pairs of field name and value. */
  private static void row( String table, Object... fields ) {
    // The row is created in the datastore Aventis, under the table name as its type.
    Document row = session.createDocument( "Aventis", table );
    // Fields come in name/value pairs, so the step is 2. An odd count runs past the array's end
    // when reading the last value.
    for( int i = 0; i < fields.length; i += 2 ) {
      Object value = fields[i + 1];
      // The setter is chosen by the value's runtime type: Double and DateTime have their own, and
      // any other value is cast to String. A value of another type therefore throws
      // ClassCastException.
      if( value instanceof Double ) {
        row.setValue( (String)fields[i], ( (Double)value ).doubleValue() );
      }
      else if( value instanceof DateTime ) {
        row.setValue( (String)fields[i], (DateTime)value );
      }
      else {
        row.setValue( (String)fields[i], (String)value );
      }
    }
    // The row must be saved, or the import would not read it.
    row.save( true );
  }

  private static Document one( String type, String field, String value ) {
    Query query = Query.create( false, type );
    // Matches documents whose field equals the value exactly.
    query.add( Query.exp( field, "=", new Value( value ) ) );
    CollectionDocument found = session.performQuery( query );
    // More or fewer matches than one fail the test, so each lookup also checks that the import
    // made no duplicates.
    assertEquals( 1, found.getDocumentCount() );
    return found.getDocument( 0 );
  }

  @Test
  public void theStudiesStaffAndActivitySheetsAreImported() throws Exception {
    // The import turns this row into the occupation keyed by Description "Clinical Research".
    // Function CRA becomes the occupation's description and Price_h 120 its HourlyPrice, as the
    // assertions below check.
    row( "SkillgroupsRates", "Function", "CRA", "Description", "Clinical Research", "Price_h", 120.0, "Cost_h", 60.0, "Direct_costs_h", 10.0 );
    row( "Staff", "Staff_ID", "S7", "Last_name", "Kern", "First_name", "Lea", "Function", "CRA", "Workcenter", "Monitoring",
      "Extern_Intern", "I", "User_ID", "lkern", "Cost_Center", "K1" );
    row( "Studies", "Study_ID", "ST-1", "Study" , "Cardio Trial" );
    row( "Packages", "Package_ID", "P-1", "Activity", "Site visits" );
    // One sheet of 6.5 hours on 02.06.2024 ties staff S7, package P-1 and study ST-1 together. It
    // should become exactly one time booking.
    row( "Activitysheets", "Staff_ID", "S7", "Package_ID", "P-1", "Study_ID", "ST-1", "Date", new DateTime( "02.06.2024" ), "Actual_h", 6.5 );

    // the one licence is the administrator's: the staff member is known as an inactive employee,
    // with the skill of the staff's function, which the job of the activity sheet takes as occupation
    program.perform( "new Employee Employee=\"Kern Lea\" Login=lkern Name=Kern FirstName=Lea Active=false PersonalNumber=S7 Skills=\"[Occupation/Clinical Research]\"" );

    // The import runs here, after all rows and the employee exist.
    program.perform( "action aventisimport" );

    Document occupation = session.getDocument( new DocumentLink( "//.:Default/Occupation/Clinical Research" ) );
    assertEquals( "CRA", occupation.stringValue( "Description" ) );
    assertEquals( 120.0, occupation.doubleValue( "HourlyPrice" ), 1e-9 );
    // The study's ID ST-1 is kept in the project's Note, which is how it is found.
    Document study = one( "Project", "Note", "ST-1" );
    assertEquals( "Cardio Trial", study.stringValue( "Description" ) );
    // The package became the study's first subproject.
    Document visits = session.getDocument( study.collectionValue( "Subprojects" ).get( 0 ).documentLinkValue() );
    assertEquals( "Site visits", visits.stringValue( "Description" ) );
    // The job is found by the package ID P-1 kept in its Note.
    Document job = one( "Job", "Note", "P-1" );
    assertEquals( new DocumentLink( visits ), job.documentLinkValue( "Project" ) );
    assertEquals( "Kern Lea", job.documentLinkValue( "Employee" ).getKey( 0 ) );
    assertEquals( new DocumentLink( occupation ), job.documentLinkValue( "Occupation" ) );
    // The job's description combines the package activity and the staff function in parentheses.
    assertEquals( "Site visits (CRA)", job.stringValue( "Description" ) );
    // A time booking's Job field holds the job's key, so the lookup compares against that key.
    Document booking = one( "TimeTracking", "Job", new DocumentLink( job ).getKey( 0 ) );
    assertEquals( 6.5, booking.doubleValue( "Time" ), 1e-9 );
    assertEquals( "02.06.2024", booking.getValue( "Date" ).stringValue() );
    // the last step: the study's rights name its manager and team groups, made in the datastore Rights
    AccessFormat rights = new AccessFormat( study.getProperty( "AccessRights" ).stringValue() );
    AccessManager access = session.getAccessManager();
    // The group names are the study's Project key plus _ProjectManagers and _ProjectTeam. Their
    // IDs must be stored as relatives and friends in the study's access rights.
    assertEquals( access.getGroupByName( study.stringValue( "Project" ) + "_ProjectManagers" ).getId().intValue(), rights.relatives );
    assertEquals( access.getGroupByName( study.stringValue( "Project" ) + "_ProjectTeam" ).getId().intValue(), rights.friends );
  }

  @Test
  public void theMatrixOfTheProjectTemplatesListsItsTemplatesAndTheirWorkPackages() throws Exception {
    // The Type choices are read from the shipped templates, which include "Website".
    String printed = program.perform( "action de.norvovex.modules.aventis.AventisMatrixViewStarter", "choices Type" );
    assertTrue( printed, printed.contains( "  \"Website\"" ) );
    // Choosing the template fills one line per work package, including Konzept with cost center
    // 4711.
    printed = program.perform( "press \"Schablone wählen\"", "view" );
    assertTrue( printed, printed.contains( "field Line2.Description = Konzept" ) );
    assertTrue( printed, printed.contains( "field Line3.AventisCostCenter = 4711" ) );
  }

  /** A template whose type begins another's name lists its own work packages only. */
  @Test
  public void theChosenTemplateListsOnlyItsOwnWorkPackages() throws Exception {
    // The appended lines add a template of type "Web", a prefix of "Website", with one work
    // package Pflege. The file is appended to, not rewritten, so the shipped template stays in it.
    Files.write( new File( program.folder, "projectTemplates/AventisMatrix_.csv" ).toPath(),
      "4;\"Projektschablone Web\";\"Web\";;;;;\n5;\"WP9\";\"Pflege\";\"4712\";\"Personal\";\"Beratung\";\"Tage\";1\n".getBytes( StandardCharsets.UTF_8 ),
      StandardOpenOption.APPEND );
    String printed = program.perform( "action de.norvovex.modules.aventis.AventisMatrixViewStarter", "fill Type=Web", "press \"Schablone wählen\"", "view" );
    assertTrue( printed, printed.contains( "field Line2.Description = Pflege" ) );
    // Konzept belongs to Website, so its absence shows that Web did not also match Website.
    assertFalse( printed, printed.contains( "Konzept" ) );
  }

  /** Pharma matrices are offered by the name the CSV datastore reads (PharmaMatrix_<name>_.csv), no other. */
  @Test
  public void onlyThePharmaMatricesTheDatastoreReadsAreOffered() throws Exception {
    File templates = new File( program.folder, "projectTemplates" );
    // Both files copy the shipped matrix. Only Derm follows the PharmaMatrix_<name>_.csv pattern;
    // Onco lacks the closing underscore.
    File derm = new File( templates, "PharmaMatrix_Derm_.csv" ), onco = new File( templates, "PharmaMatrix_Onco.csv" );
    Files.copy( new File( templates, "AventisMatrix_.csv" ).toPath(), derm.toPath() );
    Files.copy( new File( templates, "AventisMatrix_.csv" ).toPath(), onco.toPath() );
    // The finally block deletes both copies, so later tests do not see the extra templates.
    try {
      String printed = program.perform( "action de.norvovex.modules.aventis.AventisMatrixViewStarter", "choices Template" );
      assertTrue( printed, printed.contains( "\"PharmaMatrix_Derm_.csv\"" ) );
      assertFalse( printed, printed.contains( "PharmaMatrix_Onco.csv" ) );
    }
    finally {
      derm.delete();
      onco.delete();
    }
  }

}
