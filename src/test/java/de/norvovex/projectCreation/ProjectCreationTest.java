/*
 * Drives the project creation wizard through RunningProgram's text commands and checks the stored
 * documents. It covers a template made into a top project and into a subproject, a milestone that
 * makes the whole creation fail, refused empty planning dates, creation from a CSV task export
 * including a collective task, and a refused non-CSV file. Each test builds its own RunningProgram
 * and performs action, press, fill and upload steps in wizard order. It then reads the outcome
 * from the list and view printouts and stops the program in finally. Assertions match substrings
 * of those printouts, so their spacing and link format are part of what is checked.
 */
package de.norvovex.projectCreation;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * The project creation wizard (the project area's "newproject": CreateProjectAction and
 * ProjectCreationView with the ProjectCreationConfig) makes a project with its jobs, once from a
 * project template and once from an MS Project CSV file. Each creation runs in a program of its
 * own: the licence allows one top project.
 */
public class ProjectCreationTest {

  /** An MS Project export: the project, two tasks (each with its resource line) and a link between them. */
  private static final String MS_PROJECT_CSV =
      "Unique_Id;No;Name;Begin;End;Collective;Milestone;Level;Ressourcenames;Ressource_Key;Text1;Work;Tracked_Work;"
        + "Remaining_Work;Predecessors Unique Id;Duration;Zuordnungseinheiten;Number19;Number20;CurrentStart;CurrentEnd\n"
      + "0;0;Shop;01.03.2027 08:00;30.04.2027 17:00;Yes;No;0;;;;96 Hours;0 Hours;96 Hours;;43 Tage;;0;0;;\n"
      + "1;1;Design;01.03.2027 08:00;12.03.2027 17:00;No;No;1;admin;;;40 Hours;0 Hours;40 Hours;;10 Tage;100%;0;0;;\n"
      + "2097153;;Design;01.03.2027 08:00;12.03.2027 17:00;No;No;;admin;;;40 Hours;0 Hours;40 Hours;;;100%;0;0;;\n"
      + "2;2;Coding;15.03.2027 08:00;30.04.2027 17:00;No;No;1;admin;;;56 Hours;0 Hours;56 Hours;1;33 Tage;100%;0;0;;\n"
      + "2097153;;Coding;15.03.2027 08:00;30.04.2027 17:00;No;No;;admin;;;56 Hours;0 Hours;56 Hours;;;100%;0;0;;\n";

  /**
   * Walks the whole wizard from a template to a new top project: picks the template, names the
   * project and its planning span, passes two steps, gives both template jobs the admin employee
   * and the Development occupation, then checks the stored project and jobs.
   */
  @Test
  public void aProjectIsCreatedFromATemplate() throws Exception {
    // A program of its own per test, stopped in finally so its resources are released even when an
    // assertion fails.
    RunningProgram program = new RunningProgram();
    try {
      // The occupation must exist before the jobs step, whose fill names Occupation/Development.
      program.perform( "new Occupation Occupation=Development HourlyPrice=100" );
      // After pressing Template, choices prints the values the Template field offers, so the
      // assertion proves the shipped template is selectable before it is filled.
      String choice = program.perform( "action newproject", "press Template", "choices Template" );
      assertTrue( choice, choice.contains( "\"Website.projectTemplate\"" ) );
      // Next and Next4 are pressed in this order to reach the jobs step, where the template's jobs
      // appear keyed by their numbers 00001 and 00002.
      program.perform( "fill Template=Website.projectTemplate",
        "fill Project=WEB ProjectBeginDatePlanning=01.03.2027 ProjectEndDatePlanning=30.04.2027", "press Next", "press Next4" );
      String jobs = program.perform( "view" );
      assertTrue( jobs, jobs.contains( "label 00001_label \"Design\"" ) );
      // Labels are keyed by job number plus a suffix: _label carries the description, _end the
      // job's end, which here equals the planning end filled above.
      assertTrue( jobs, jobs.contains( "label 00002_end \"30.04.2027\"" ) );
      // Field names follow the pattern number_employees and number_occupation; the last Next
      // stores the project and its jobs.
      program.perform( "fill 00001_employees=[Employee/admin] 00002_employees=[Employee/admin]"
        + " 00001_occupation=Occupation/Development 00002_occupation=Occupation/Development", "press Next" );

      String project = program.perform( "list Project" );
      // The first project of this program gets Number 1 and is its own top project.
      assertTrue( project, project.contains( "//.:Default/Project/WEB  Description=Website  Number=1  TopProject=//.:Default/Project/WEB" ) );
      assertTrue( project, project.contains( "Jobs=[//.:Default/Job/1, //.:Default/Job/2]" ) );
      // The closing bracket right after the one entry pins the team to admin alone.
      assertTrue( project, project.contains( "ProjectTeam=[//.:Default/Employee/admin]  " ) );
      assertTrue( project, project.contains( "ProjectTimePlanning=56" ) );
      String job = program.perform( "list Job" );
      // Design carries the assigned employee and links back to the new project.
      assertTrue( job, job.contains( "Description=Design  Employee=//.:Default/Employee/admin  Project=//.:Default/Project/WEB" ) );
      // the template's dates are shares of the project's span: Coding takes its last 60 %
      assertTrue( job, job.contains( "Description=Coding" ) && job.contains( "BeginDatePlanning=25.03.2027  EndDatePlanning=30.04.2027  EstimatedTime=40" ) );
    }
    finally {
      program.stop();
    }
  }

  /** Under a parent project, with CreateProject ticked, the template makes a subproject; each job is numbered as a process. */
  @Test
  public void aProjectIsCreatedFromATemplateUnderAParentProject() throws Exception {
    RunningProgram program = new RunningProgram();
    try {
      // TOP is created first so that ParentProject can point to it; here the wizard is opened
      // through its starter class rather than the newproject menu action, and no Project key is
      // filled.
      program.perform( "new Occupation Occupation=Development HourlyPrice=100",
        "new Project Project=TOP Description=Top ProjectBeginDatePlanning=01.03.2027 ProjectEndDatePlanning=30.04.2027 Active=Active",
        "action de.norvovex.projectCreation.ProjectCreationViewStarter", "press Template", "fill Template=Website.projectTemplate",
        "fill ParentProject=Project/TOP", "fill CreateProject=true", "press Next", "press Next4",
        "fill 00001_employees=[Employee/admin] 00002_employees=[Employee/admin]"
        + " 00001_occupation=Occupation/Development 00002_occupation=Occupation/Development", "press Next" );

      String projects = program.perform( "list Project" );
      // With no key filled the subproject is stored under the generated key 1, and as the second
      // project it gets Number 2.
      assertTrue( projects, projects.contains( "//.:Default/Project/1  Description=Website  Number=2  ParentProject=//.:Default/Project/TOP" ) );
      // TOP lists the new project as its only subproject.
      assertTrue( projects, projects.contains( "Subprojects=[//.:Default/Project/1]" ) );
      String jobs = program.perform( "list Job" );
      assertTrue( jobs, jobs.contains( "Project=//.:Default/Project/1" ) );
      // Both jobs get a process id and number, 1 and 2, one per template job.
      assertTrue( jobs, jobs.contains( "ProcessId=1  ProcessNumber=1" ) && jobs.contains( "ProcessId=2  ProcessNumber=2" ) );
    }
    finally {
      program.stop();
    }
  }

  /** A milestone of the template that cannot be stored fails the creation: nothing of the project is kept. */
  @Test
  public void aMilestoneThatCannotBeStoredFailsTheCreation() throws Exception {
    RunningProgram program = new RunningProgram();
    try {
      // Appends a milestone named Launch to the template in the program's folder; APPEND keeps the
      // template's existing entries and the leading newline starts the entry on a line of its own.
      Files.write( new File( program.folder, "projectTemplates/Website.projectTemplate" ).toPath(),
        "\n[Milestone]:00004\nMilestone:Launch\nName:Launch\nProject:00000\nDate:$00000.Start + 100%\n".getBytes( StandardCharsets.UTF_8 ),
        java.nio.file.StandardOpenOption.APPEND );
      // A milestone called Launch already exists under TOP, so storing the template's Launch
      // milestone collides with it.
      program.perform( "new Occupation Occupation=Development HourlyPrice=100",
        "new Project Project=TOP Description=Top ProjectBeginDatePlanning=01.03.2027 ProjectEndDatePlanning=30.04.2027 Active=Active",
        "new Milestone Milestone=Launch Project=Project/TOP Date=01.04.2027",
        "action de.norvovex.projectCreation.ProjectCreationViewStarter", "press Template", "fill Template=Website.projectTemplate",
        "fill ParentProject=Project/TOP", "fill CreateProject=true", "press Next", "press Next4",
        "fill 00001_employees=[Employee/admin] 00002_employees=[Employee/admin]"
        + " 00001_occupation=Occupation/Development 00002_occupation=Occupation/Development", "press Next" );

      String failed = program.perform( "view" );
      // The storing error is shown in the current view.
      assertTrue( failed, failed.contains( "An Error occured while saving the Documents:Document Milestone Launch exists" ) );
      // Zero jobs proves the jobs created before the milestone were not kept either.
      assertTrue( program.perform( "list Job" ).contains( "0 Job document(s)" ) );
    }
    finally {
      program.stop();
    }
  }

  /** Without its planning dates the project is refused, also when Next is pressed again. */
  @Test
  public void aProjectWithoutPlanningDatesIsRefused() throws Exception {
    RunningProgram program = new RunningProgram();
    try {
      // The fill clears both planning dates with empty quoted values before the first Next.
      program.perform( "new Project Project=TOP Description=Top ProjectBeginDatePlanning=01.03.2027 ProjectEndDatePlanning=30.04.2027",
        "action de.norvovex.projectCreation.ProjectCreationViewStarter", "press Template", "fill Template=Website.projectTemplate",
        "fill ParentProject=Project/TOP", "fill CreateProject=true ProjectBeginDatePlanning=\"\" ProjectEndDatePlanning=\"\"", "press Next" );
      // CreateProject is ticked again and Next pressed a second time; the view must still show the
      // required-value error and stay on step 3 of 5, so a repeated press does not slip past the
      // check.
      String refused = program.perform( "fill CreateProject=true", "press Next", "view" );
      assertTrue( refused, refused.contains( "Error ProjectBeginDatePlanning: Value required" ) && refused.contains( "step 3/5" ) );
    }
    finally {
      program.stop();
    }
  }

  /**
   * Creates a project from the CSV export in MS_PROJECT_CSV: the file is written into the
   * program's folder, uploaded in the data import view, and its project row fills the parameters
   * step.
   */
  @Test
  public void aProjectIsCreatedFromAnMsProjectCsvFile() throws Exception {
    RunningProgram program = new RunningProgram();
    try {
      File csv = new File( program.folder, "shop.csv" );
      // Written under a .csv name, the extension the import requires.
      Files.write( csv.toPath(), MS_PROJECT_CSV.getBytes( StandardCharsets.UTF_8 ) );
      program.perform( "new Occupation Occupation=Development HourlyPrice=100" );
      // Pressing MSProject opens the data import view instead of the template choice.
      String upload = program.perform( "action newproject", "press MSProject" );
      assertTrue( upload, upload.contains( "view Data import" ) );
      // After upload and OK the parameters step shows the Name and end of the row whose Unique_Id
      // is 0, so only the Project key is filled by hand.
      String parameters = program.perform( "upload " + csv.getPath(), "press OK" );
      assertTrue( parameters, parameters.contains( "field Description = Shop" ) );
      assertTrue( parameters, parameters.contains( "field ProjectEndDatePlanning = 30.04.2027" ) );
      // Job fields are keyed 2_admin and 3_admin, one per task with its resource admin; these
      // numbers do not repeat the tasks' Unique_Id values 1 and 2.
      program.perform( "fill Project=SHOP", "press Next", "press Next4",
        "fill 2_admin_employees=[Employee/admin] 3_admin_employees=[Employee/admin]"
        + " 2_admin_occupation=Occupation/Development 3_admin_occupation=Occupation/Development", "press Next" );

      String project = program.perform( "list Project" );
      assertTrue( project, project.contains( "//.:Default/Project/SHOP  Description=Shop" ) );
      // 96 is the project row's Work, equal to the tasks' 40 plus 56 hours.
      assertTrue( project, project.contains( "ProjectTimePlanning=96" ) );
      String job = program.perform( "list Job" );
      assertTrue( job, job.contains( "Description=Design  Employee=//.:Default/Employee/admin  Project=//.:Default/Project/SHOP" ) );
      // Coding's dates and 56 hours come from its CSV row, shown without the time of day.
      assertTrue( job, job.contains( "BeginDatePlanning=15.03.2027  EndDatePlanning=30.04.2027  EstimatedTime=56" ) );
      // the task link becomes the timing of the two jobs
      String timing = program.perform( "list ProjectTiming" );
      // Coding's predecessor column holds 1, Design's Unique_Id, and that link is stored as a
      // ProjectTiming of order EndStart.
      assertTrue( timing, timing.contains( "Project=//.:Default/Project/SHOP  ProjectOrder=EndStart" ) );
    }
    finally {
      program.stop();
    }
  }

  /** A collective task below the project becomes its subproject, with its access groups. */
  @Test
  public void aCollectiveTaskBecomesASubproject() throws Exception {
    RunningProgram program = new RunningProgram();
    try {
      File csv = new File( program.folder, "phase.csv" );
      // Takes only the header of MS_PROJECT_CSV, up to and including the first newline, then adds
      // the project row, the collective Phase at level 1, Design at level 2 and Design's resource
      // line.
      String header = MS_PROJECT_CSV.substring( 0, MS_PROJECT_CSV.indexOf( '\n' ) + 1 );
      Files.write( csv.toPath(), ( header
        + "0;0;Shop;01.03.2027 08:00;30.04.2027 17:00;Yes;No;0;;;;40 Hours;0 Hours;40 Hours;;43 Tage;;0;0;;\n"
        + "1;1;Phase;01.03.2027 08:00;30.04.2027 17:00;Yes;No;1;;;;40 Hours;0 Hours;40 Hours;;43 Tage;;0;0;;\n"
        + "2;2;Design;01.03.2027 08:00;12.03.2027 17:00;No;No;2;admin;;;40 Hours;0 Hours;40 Hours;;10 Tage;100%;0;0;;\n"
        + "2097153;;Design;01.03.2027 08:00;12.03.2027 17:00;No;No;;admin;;;40 Hours;0 Hours;40 Hours;;;100%;0;0;;\n" )
        .getBytes( StandardCharsets.UTF_8 ) );
      // No Project key is filled, so the parameters step passes with the values read from the
      // file; the single job is keyed 3_admin.
      program.perform( "new Occupation Occupation=Development HourlyPrice=100", "action newproject", "press MSProject",
        "upload " + csv.getPath(), "press OK", "press Next", "press Next4",
        "fill 3_admin_employees=[Employee/admin] 3_admin_occupation=Occupation/Development", "press Next" );

      String projects = program.perform( "list Project" );
      // Project/1 is the project made from the file's first row under a generated key; Phase
      // becomes Project/2 beneath it.
      assertTrue( projects, projects.contains( "//.:Default/Project/2  Description=Phase  Number=3  ParentProject=//.:Default/Project/1" ) );
      assertTrue( projects, projects.contains( "Subprojects=[//.:Default/Project/2]" ) );
      // Design is attached to the subproject Phase, not to the top project.
      assertTrue( program.perform( "list Job" ).contains( "Description=Design  Employee=//.:Default/Employee/admin  Project=//.:Default/Project/2" ) );
    }
    finally {
      program.stop();
    }
  }

  /** Only a CSV export is taken. */
  @Test
  public void aFileThatIsNoCsvIsRefused() throws Exception {
    RunningProgram program = new RunningProgram();
    try {
      File plan = new File( program.folder, "shop.txt" );
      // Same content as the accepted CSV, only the .txt name differs, so the refusal rests on the
      // extension alone.
      Files.write( plan.toPath(), MS_PROJECT_CSV.getBytes( StandardCharsets.UTF_8 ) );
      program.perform( "action newproject", "press MSProject", "upload " + plan.getPath(), "press OK" );
      assertTrue( program.perform( "view" ).contains( "dialog: File must be of type .csv" ) );
      // The refused upload created no project.
      assertTrue( program.perform( "list Project" ).contains( "0 Project document(s)" ) );
    }
    finally {
      program.stop();
    }
  }

}
