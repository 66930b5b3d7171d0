/*
 * These tests check the file link to SAP CO end to end, driving the running program through its
 * text commands. start() builds one project WEB with order 400100, a job on it, the cost center
 * K100, and the employee admin with personal number 4711 and a contract. Each test then drops
 * files into sapco/import, runs an importer, the cron job or the exporters, and reads what lands
 * under the program's folder. Every test shares the one static program and module, so documents
 * and files one test makes stay for the others.
 */
package de.norvovex.modules.aareonSapCo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.application.Server;

import de.norvovex.RunningProgram;

/**
 * SAP CO (Aareon) link through files, by the module AareonSapCo2 of the shipped configuration: cost
 * and employee files SAP CO puts into sapco/import become direct costs and employee contracts (the
 * files then go to sapco/archive); time trackings are queued as they are entered and, like the
 * projects with an SAP order and the employees, written into files in sapco/export.
 */
public class AareonSapCo2Test {

  /**
   * Created once for the whole class and stopped in clean(), so every test works on the same data
   * and folder.
   */
  private static RunningProgram program;
  private static AareonSapCo2Module module;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    // The module is looked up by its configured name and cast, so its importers and exporters can
    // be run directly instead of waiting for their schedule.
    module = (AareonSapCo2Module) Server.getServer().getModule( "AareonSapCo2" );
    // The commands run in order because later ones link to earlier documents: the job needs
    // Project/WEB and the occupation, and the contract needs CostCenter/K100. PersonalNumber 4711
    // is the key the import files use in their first or last field to find admin.
    program.perform( "new Occupation Occupation=Development HourlyPrice=100",
      "new Project Project=WEB Description=Website ProjectBeginDatePlanning=01.07.2024 ProjectEndDatePlanning=31.07.2024 SAP_OrderNo0010=400100",
      "new Job Project=Project/WEB Occupation=Occupation/Development Description=Design EstimatedTime=16 Employee=Employee/admin",
      "set Project/WEB Jobs=[Job/1]",
      "new CostCenter CostCenter=K100",
      "set Employee/admin DateHired=01.01.2024 PersonalNumber=4711 Status=Fixed",
      "new EmployeeContract Employee=Employee/admin ContractBegin=01.01.2024 WorkTime=100 MaxCapability=100 YearlyVacation=30 "
        + "CostCenterDocument=CostCenter/K100 SAPEffortType=L1",
      "set Employee/admin Contracts=[EmployeeContract/1]" );
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  /**
   * The file is written in ISO-8859-1 with a closing newline, replacing any file of that name. The
   * import folder must already exist, since Files.write creates no directories.
   */
  private static void importFile( String name, String line ) throws Exception {
    Files.write( new File( program.folder, "sapco/import/" + name ).toPath(), ( line + "\n" ).getBytes( StandardCharsets.ISO_8859_1 ) );
  }

  /** The lines of the export file whose name starts so. */
  private static List<String> exported( String prefix ) throws Exception {
    // Only the name prefix selects the file, so the count check fails if an earlier export left a
    // second file with the same prefix.
    File[] files = new File( program.folder, "sapco/export" ).listFiles( ( dir, name ) -> name.startsWith( prefix ) );
    assertEquals( 1, files.length );
    return Files.readAllLines( files[0].toPath(), StandardCharsets.ISO_8859_1 );
  }

  @Test
  public void aCostFileBecomesDirectCostsOfTheProjectsAndIsArchived() throws Exception {
    // This line has all nine fields, so it becomes a direct cost: amount 0000000120.50 is read as
    // 120.5, and 4711 in the last field resolves to Employee/admin.
    importFile( "COST20240705", "20240705;B-100;WEB;400100;Projektkosten;Hosting July;EUR;0000000120.50;4711" );
    // This line stops after five fields, so it yields no direct cost and is only logged in
    // importerrors.
    importFile( "COST20240706", "20240706;B-101;WEB;400100;Projektkosten" );

    // The assertions read the importer's results right after this call.
    module.getCostImporter().start();

    String printed = program.perform( "list DirectCost" );
    assertTrue( printed, printed.contains( "//.:Default/DirectCost/B-100  Description=Hosting July  Project=//.:Default/Project/WEB  "
      + "Cost=//.:Default/Cost/Projektkosten  Employee=//.:Default/Employee/admin  Date=05.07.2024  Currency=//.:Default/Currency/Euro" ) );
    assertTrue( printed, printed.contains( "  Amount=120.5" ) );
    // The total is 120.5 × 1.19 = 143.395, and it is checked unrounded.
    assertTrue( printed, printed.contains( "  ValueAddedTax=//.:Default/ValueAddedTax/Full" ) && printed.contains( "  AmountTotal=143.395" ) );
    // Exactly one document, because the short B-101 line produced none.
    assertTrue( printed, printed.contains( "1 DirectCost document(s)" ) );
    // A processed file is moved from import to archive, so it is not read a second time.
    assertTrue( new File( program.folder, "sapco/archive/COST20240705" ).isFile() );
    assertFalse( new File( program.folder, "sapco/import/COST20240705" ).exists() );
    // a line without its nine fields is noted as an import error
    assertTrue( Files.readAllLines( new File( program.folder, "sapco/import/importerrors" ).toPath() ).contains( "20240706;B-101;WEB;400100;Projektkosten" ) );
  }

  @Test
  public void anEmployeeFileUpdatesTheEmployeeFoundByItsPersonalNumberAndItsContract() throws Exception {
    // The file finds its employee by 4711 in the first field. The test checks the names
    // Administrator and Ada, the mail address, cost center K100, effort type L2 and salary
    // 0000000085.00 (read as 85).
    importFile( "EMP20240701", "4711;A;HQ;Administrator;Ada;Main St 1;10115;Berlin;DE;030 1;admin@firm.example;IT;Dev;K100;20240101;99991231;"
      + "L2;20240101;99991231;0000000085.00;20240101;99991231;Main;20240101;99991231;0000000100.00;0000000100.00;20240101;99991231" );

    module.getEmployeeImporter().start();

    String printed = program.perform( "list Employee", "list EmployeeContract" );
    assertTrue( printed, printed.contains( "//.:Default/Employee/admin  FirstName=Ada  Name=Administrator" ) );
    assertTrue( printed, printed.contains( "Email=admin@firm.example" ) );
    assertTrue( printed, printed.contains( "Salary=85" ) );
    // The contract made in start() had effort type L1, so L2 shows that the file's value replaced
    // it.
    assertTrue( printed, printed.contains( "CostCenterDocument=//.:Default/CostCenter/K100  SAPEffortType=L2" ) );
    assertTrue( new File( program.folder, "sapco/archive/EMP20240701" ).isFile() );
  }

  @Test
  public void aTimeTrackingEnteredIsWrittenToTheTimeExportFileByTheCronJob() throws Exception {
    // The booking is created with 4 hours and then changed to 5. The export later writes both
    // states, so it holds an insert line and a change line.
    program.perform( "new TimeTracking Job=1 Date=03.07.2024 Time=4", "set TimeTracking/03.07.2024/1 Time=5" );

    // Running the cron job class is what writes the queued time trackings into a TT file under
    // sapco/export.
    program.perform( "daemon de.norvovex.modules.aareonSapCo2.AareonSapCo2CronJob" );

    List<String> lines = exported( "TT" );
    // Two lines, one for the creation and one for the change, in that order.
    assertEquals( lines.toString(), 2, lines.size() );
    // day, personal number, cost center, effort type, order, hours, the booking's id, an insert
    assertTrue( lines.get( 0 ), lines.get( 0 ).startsWith( "20240703#00004711#000000K100#L" ) );
    // Order 400100 is padded to twelve digits.
    assertTrue( lines.get( 0 ), lines.get( 0 ).contains( "#000000400100#" ) );
    // The first booking's 4 hours are written as 04.00.
    assertTrue( lines.get( 0 ), lines.get( 0 ).contains( "#04.00#" ) );
    assertTrue( lines.get( 0 ), lines.get( 0 ).endsWith( "#PROJ #1                   #          #     #                    #I" ) );
    // its change names the booking it replaces
    assertTrue( lines.get( 1 ), lines.get( 1 ).contains( "#05.00#" ) );
    assertTrue( lines.get( 1 ), lines.get( 1 ).endsWith( "#PROJ #1                   #          #PROJ #1                   #C" ) );
  }

  @Test
  public void projectsWithAnSapOrderAndTheEmployeesAreWrittenToTheirExportFiles() throws Exception {
    // The exporters are called directly rather than through the cron job, so only the project and
    // employee files are checked here.
    module.getProjectExporter().doExport();
    module.getEmployeeExporter().doExport();

    // the last change of its activity: made passive as it was created
    assertEquals( "[WEB#400100##Passive#" + new java.text.SimpleDateFormat( "yyyyMMdd" ).format( new java.util.Date() ) + "]", exported( "PRJ" ).toString() );
    // Only admin is written, with personal number 4711, name Administrator and cost center K100.
    assertEquals( "[4711#Administrator##K100]", exported( "EMP" ).toString() );
  }

}
