package de.norvovex.modules.msproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * MS Project export from the project's view (ExportMSProject, then Export in the export view): the
 * project and its jobs become the rows of an MS Project CSV file (column names and dates as the
 * ProjectCreation customization says), offered for download. The import of such files is the
 * project creation wizard's (ProjectCreationTest).
 */
public class MSProjectExportTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    program.perform( "new Occupation Occupation=Development HourlyPrice=100",
      "new Project Project=WEB Description=Website ProjectBeginDatePlanning=01.07.2024 ProjectEndDatePlanning=31.07.2024",
      "new Job Project=Project/WEB Occupation=Occupation/Development Description=Design EstimatedTime=16 "
        + "BeginDatePlanning=01.07.2024 EndDatePlanning=12.07.2024",
      "new Job Project=Project/WEB Occupation=Occupation/Development Description=Build EstimatedTime=24 "
        + "BeginDatePlanning=15.07.2024 EndDatePlanning=31.07.2024",
      // the jobs are the project's (Jobs lists them); Recalculate of its view sums up their work
      "show Project/WEB", "press Recalculate" );
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  @Test
  public void aProjectAndItsJobsAreTheRowsOfTheDownloadedCsvFile() throws Exception {
    String printed = program.perform( "show Project/WEB", "press ExportMSProject", "fill ForReImport=true", "press Export" );

    int at = printed.indexOf( "view FilesetView\n  file " );
    assertTrue( printed, at >= 0 );
    File file = new File( printed.substring( at + "view FilesetView\n  file ".length(), printed.indexOf( '\n', at + 20 ) ) );
    assertEquals( "Website.csv", file.getName() );
    List<String> rows = Files.readAllLines( file.toPath(), StandardCharsets.UTF_8 );
    assertEquals( rows.toString(), 6, rows.size() );
    assertTrue( rows.get( 0 ), rows.get( 0 ).startsWith( "Unique_Id;Name;Begin;End;Work;Tracked_Work;Remaining_Work;Duration;Collective;Milestone;Level;Ressourcenames;" ) );
    // the project: a collective task over its span with the work of its jobs
    assertTrue( rows.get( 1 ), rows.get( 1 ).startsWith( "\"1\";\"Website\";01.07.2024 00:00;31.07.2024 00:00;40 Hours;" ) );
    assertTrue( rows.get( 1 ), rows.get( 1 ).contains( ";Yes;No;1;" ) );
    // the jobs: tasks one level below, their occupation the resource
    assertTrue( rows.get( 2 ), rows.get( 2 ).startsWith( "\"2\";\"Design\";01.07.2024 00:00;12.07.2024 00:00;16 Hours;0 Hours;16 Hours;" ) );
    assertTrue( rows.get( 2 ), rows.get( 2 ).contains( ";No;No;2;\"Development[" ) );
    // each job's resource row follows it: the id from 2097152, no level, the resource by name
    assertTrue( rows.get( 3 ), rows.get( 3 ).startsWith( "\"2097152\";\"Design\";" ) && rows.get( 3 ).contains( ";No;No;;\"Development\";" ) );
    assertTrue( rows.get( 4 ), rows.get( 4 ).startsWith( "\"3\";\"Build\";15.07.2024 00:00;31.07.2024 00:00;24 Hours;0 Hours;24 Hours;" ) );
    // the project creation's import reads the file again, with its jobs and their occupation
    String read = program.perform( "action newproject", "press MSProject", "upload " + file.getPath(), "press OK" );
    assertTrue( read, read.contains( "field Description = Website" ) && !read.contains( "Missing value" ) );
    String jobs = program.perform( "press Next", "press Next4", "view" );
    assertTrue( jobs, jobs.contains( "label 2_Development_label \"Design\"" ) && jobs.contains( "label 3_Development_label \"Build\"" ) );
  }

  @Test
  public void anEnglishFileGivesTheDurationInEnglishUnits() throws Exception {
    String printed = program.perform( "show Project/WEB", "press ExportMSProject", "press Export" );
    int at = printed.indexOf( "view FilesetView\n  file " );
    assertTrue( printed, at >= 0 );
    List<String> rows = Files.readAllLines( new File( printed.substring( at + "view FilesetView\n  file ".length(), printed.indexOf( '\n', at + 20 ) ) ).toPath(), StandardCharsets.UTF_8 );
    // Work, Tracked_Work, Remaining_Work and Duration of the job Design
    assertTrue( rows.get( 2 ), rows.get( 2 ).contains( ";16 Hours;0 Hours;16 Hours;0 Days;" ) );
  }

}
