package de.norvovex.modules.easy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;

import de.norvovex.RunningProgram;

/**
 * The Easy import (customization Easy): the import view lists the CSV files of the import folder;
 * the chosen one becomes a project with its dates and one budget a cost type (summed per group).
 */
public class EasyTest {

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

  @Test
  public void theChosenEasyFileBecomesAProjectWithItsBudgets() throws Exception {
    File folder = new File( program.folder, "import/easy" );
    folder.mkdirs();
    Files.write( new File( folder, "Hafen.csv" ).toPath(), String.join( "\n",
      "\"FieldID\";\"Data\";\"Year\";\"IsYear\"",
      "\"0100\";\"Hafenausbau\";\"*NULL*\";\"N\"",
      "\"0260Name\";\"Administrator\";\"*NULL*\";\"N\"",
      "\"0801\";\"01.01.2025\";\"*NULL*\";\"N\"",
      "\"0802\";\"31.12.2025\";\"*NULL*\";\"N\"",
      "\"0813a\";\"100\";\"2025\";\"N\"",
      "\"0813b\";\"50\";\"2025\";\"N\"",
      "\"0813Summe\";\"150\";\"2025\";\"N\"",
      "\"0823x\";\"30\";\"2025\";\"N\"",
      "\"0823x\";\"999\";\"2025\";\"J\"", "" ).getBytes( "UTF-8" ) );

    program.perform( "action easyimport" );
    assertTrue( session.getCollectionManager().getCollection( "Import_Files" ).contains( new Value( "Hafen.csv" ) ) );
    program.perform( "fill File=Hafen.csv Sums=false SumValues=true", "press Import" );

    CollectionDocument projects = session.performQuery( Query.create( false, "Project" ) );
    assertEquals( 1, projects.getDocumentCount() );
    Document project = projects.getDocument( 0 );
    assertEquals( "Hafenausbau", project.stringValue( "Description" ) );
    assertEquals( "01.01.2025", project.getValue( "ProjectBeginDatePlanning" ).stringValue() );
    // the yearly row (IsYear J) is left out; 0813a and 0813b are summed as Personal
    assertEquals( 180.0, project.doubleValue( "Budget" ), 1e-9 );
    Map<String, Double> budgets = new TreeMap<String, Double>();
    for( Value link : project.collectionValue( "Budgets" ) ) {
      Document budget = session.getDocument( link.documentLinkValue() );
      budgets.put( budget.documentLinkValue( "Cost" ).getKey( 0 ), budget.doubleValue( "BudgetIntern" ) );
      assertEquals( project.getValue( "Project" ).stringValue(), budget.documentLinkValue( "Project" ).getKey( 0 ) );
    }
    assertEquals( "{Personal=150.0, Reisen=30.0}", budgets.toString() );
    // the manager's job on the project (stored before the project has its manager)
    CollectionDocument jobs = session.performQuery( Query.create( false, "Job" ) );
    assertEquals( 1, jobs.getDocumentCount() );
    assertEquals( "Projektleitung", jobs.getDocument( 0 ).stringValue( "Description" ) );
    assertEquals( project.getValue( "Project" ).stringValue(), jobs.getDocument( 0 ).documentLinkValue( "Project" ).getKey( 0 ) );
    // as stored, the project is refused without a manager
    assertTrue( program.perform( "set Project/" + project.getValue( "Project" ).stringValue() + " ProjectManagers=[]" )
      .contains( "Project must have at least one manager" ) );
  }

}
