package de.norvovex.projectile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.components.ConfigDatastore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * The start as java -jar runs it: on a copy of the shipped application folder the server
 * (ProjectileServerImpl, with the migration) and the user's session (ProjectileImpl) start, then host
 * events reach the program through the console.
 */
public class StartTest {

  private static RunningProgram program;
  private static File folder;
  private static Server server;
  private static Application session;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    folder = program.folder;
    server = program.server;
    session = program.session;
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  private static String perform( String... lines ) throws Exception {
    return program.perform( lines );
  }

  @Test
  public void theServerMigratesTheFolderAndTheSessionBuildsItsMenusAndStartPage() throws Exception {
    Projectile serverProjectile = server.getComponentOfType( Projectile.class );
    Projectile sessionProjectile = session.getComponentOfType( Projectile.class );
    assertTrue( serverProjectile instanceof ProjectileServerImpl );
    assertNotNull( sessionProjectile );
    assertNotSame( serverProjectile, sessionProjectile );
    // the migration ran up to its last step and noted that in the folder
    ConfigDatastore config = server.getComponentOfType( ConfigDatastore.class );
    assertEquals( 57, config.getConfigDocument( "Projectile", "Default" ).intValue( "Version" ) );
    assertTrue( new File( folder, "data/Default.mv.db" ).isFile() );
    // the session's user is the Employee of the shipped folder
    assertEquals( "admin", sessionProjectile.getUser().stringValue( "Employee" ) );

    String page = perform( "view" );
    assertTrue( page, page.contains( "      projectarea\n        topprojects -> action de.norvovex.area.project.actions.ActiveTopProjectsAction" ) );
    assertTrue( page, page.contains( "      employeearea" ) );
    assertTrue( page, page.contains( "      crmarea" ) );
    assertTrue( page, page.contains( "  intro de.norvovex.intro.plugins.MyProjects" ) );
    assertTrue( page, page.contains( "  intro de.norvovex.intro.plugins.MySchedule" ) );
  }

  @Test
  public void theStartPageShowsTheModulesAreaAndTheTrackingMenuAndOpensItsLists() throws Exception {
    String page = perform( "view" );
    assertTrue( page, page.contains( "      Produktmanagement\n        viewtickets -> action de.norvovex.modules.productManagement.ViewTicketsViewStarter" ) );
    assertTrue( page, page.contains( "    trackingmenu\n      timetracker -> action de.norvovex.tracking_2.TimeTrackerAction" ) );
    assertTrue( page, page.contains( "  overview Dates (de.norvovex.intro.consolidate.DatesPlugin)" ) );
    assertTrue( perform( "action timetracker" ).contains( "view TimeTrackerView" ) );
    session.close( session.getCurrentView() );
    assertTrue( perform( "action viewtickets" ).contains( "view ViewTicketsView" ) );
    session.close( session.getCurrentView() );
    // a chart of the project area asks for its period: a named one gives its first and last day; OK runs the chart
    String chartParameters = perform( "action PerformJobDelta", "fill Period=CurrentMonth", "view", "press OK" );
    String month = LocalDate.now().format( DateTimeFormatter.ofPattern( "MM.yyyy" ) );
    assertTrue( chartParameters, chartParameters.contains( "field Start = 01." + month ) );
    assertTrue( chartParameters, chartParameters.contains( "view FilesetView\n  file " ) && chartParameters.contains( "/JobDelta.html\n" ) );
    perform( "close", "close" );

    String tomorrow = LocalDate.now().plusDays( 1 ).format( DateTimeFormatter.ofPattern( "dd.MM.yyyy" ) );
    String link = RunningProgram.created( perform( "new TimeEntry Name=Review Date=\"" + tomorrow + " 10:00\" DateEnd=\"" + tomorrow + " 11:00\" Users=[Employee/admin]" ) );
    String schedule = perform( "action de.norvovex.intro.plugins.MySchedule" );
    String overview = perform( "action Dates" );

    // the user's appointment of tomorrow is in the schedule and in the overview's dates, with its time
    assertTrue( schedule, schedule.contains( "intro My schedule\n  " + link + "  Date=" + tomorrow + " 10:00" ) );
    assertTrue( overview, overview.contains( "overview Dates\n  " + tomorrow + " 10:00  Review\n1 entries" ) );
  }

  /** Two projects of the user that end on the same day are both in the overview of project ends. */
  @Test
  public void projectsEndingOnTheSameDayAreBothInTheOverview() throws Exception {
    String tomorrow = LocalDate.now().plusDays( 1 ).format( DateTimeFormatter.ofPattern( "dd.MM.yyyy" ) );
    String planned = " ProjectBeginDatePlanning=01.01.2026 ProjectEndDatePlanning=" + tomorrow + " ProjectManagers=[Employee/admin]";
    perform( "new Project Project=WEB Description=Website" + planned, "new Project Project=APP Description=App ParentProject=Project/WEB" + planned );
    String overview = perform( "action ProjectEnds" );
    assertTrue( overview, overview.contains( "  " + tomorrow + "  Project - ProjectEndDatePlanning: Website\n" ) );
    assertTrue( overview, overview.contains( "  " + tomorrow + "  Project - ProjectEndDatePlanning: App\n" ) );
  }

  /** The user's actions and todos: in the start page's overviews, the actions in the team calendar (captioned by their kind and contact's name). */
  @Test
  public void theUsersActionsAndTodosAreInTheOverviewsAndTheTeamCalendar() throws Exception {
    String today = LocalDate.now().format( DateTimeFormatter.ofPattern( "dd.MM.yyyy" ) );
    String contact = RunningProgram.created( perform( "new Contact ContactName=Zimmer ContactFirstName=Anna" ) );
    String action = RunningProgram.created( perform( "new Action Contact=" + contact + " Note=\"Call Acme\"" ) );
    perform( "new Todo Name=Offer Employee=Employee/admin Date=" + today );
    String actions = perform( "action Actions" );
    assertTrue( actions, actions.contains( "overview Actions\n  " + today + "  Call Zimmer Anna Call Acme" ) );
    String todos = perform( "action Todos" );
    assertTrue( todos, todos.contains( "overview Todos\n  " + today + "  Offer\n1 entries" ) );
    String calendar = perform( "action Kalender" );
    session.close( session.getCurrentView() );
    assertTrue( calendar, calendar.contains( "  Call: Zimmer Anna  " + action ) );
  }

  /** The classic menus' entries start their actions; the small calendar's day opens the team calendar from that day through the next month. */
  @Test
  public void theClassicMenusStartTheirEntriesAndTheCalendarOpensTheTeamCalendar() throws Exception {
    String page = perform( "view" );
    assertTrue( page, page.contains( "      entertravels -> action de.norvovex.modules.enterTravelsDialog.EnterTravelDataView false" ) );
    assertTrue( page, page.contains( "  menu Module\n" ) && page.contains( "    billex -> action de.norvovex.modules.billex.BillexView Default" ) );
    assertTrue( perform( "action holidayapplication" ).contains( "view AbsenceApplicationView" ) );
    session.close( session.getCurrentView() );
    String calendar = perform( "action Kalender 01.12.2026" );
    session.close( session.getCurrentView() );
    assertTrue( calendar, calendar.contains( "view TeamCalendarView" ) && calendar.contains( "field Start = 01.12.2026" )
      && calendar.contains( "field End = 31.01.2027" ) );
  }

  @Test
  public void aNewCustomerGoesThroughTheListenerOfItsType() throws Exception {
    String printed = perform( "new Customer Customer1=Acme" );

    // the Customer listener's AfterCreate takes the country and the currency of the Config document
    assertTrue( printed, printed.contains( "  Customer1: Acme\n  Country: Germany\n" ) );
    assertTrue( printed, printed.contains( "  Currency: //.:Default/Currency/Euro\n" ) );
  }

  @Test
  public void aCustomersPriceForAnEmployeeStartsFromTheEmployeesExternalPrice() throws Exception {
    String customer = RunningProgram.created( perform( "set Employee/admin ExternalPrice=95 Function=Consultant", "new Customer Customer1=Initech" ) );

    // the Customer view lists the active employees; a ticked one gets a price of this customer to save
    String printed = perform( "show " + customer, "press MakeCustomerwiseExternalPrice", "fill Entries=[Employee/admin]",
      "press GenerateCustomerwiseExternalPrice", "press Save", "close", "close", "close", "list CustomerwiseExternalPrice" );
    assertTrue( printed, printed.contains( "  Customer=" + customer + "  Employee=//.:Default/Employee/admin  HourlyPrice=95  Function=Consultant\n" ) );
  }

  @Test
  public void theSystemsWorkTimeOptionShowsTheOvertimeFieldsOfTheEmployeeTemplate() throws Exception {
    String printed = perform( "set System/1 OptionWorkTime=true", "list Employee" );

    // the Employee template is saved in its place with the four fields visible, not stored as an employee
    String saved = new String( Files.readAllBytes( new File( folder, "templates/Default/Employee/Employee.xml" ).toPath() ), StandardCharsets.UTF_8 );
    assertTrue( saved, saved.replaceAll( "\\s+", " " ).contains( "<field name=\"Overtime\" type=\"2\"> <property name=\"Visible\" type=\"3\">true</property>" ) );
    assertFalse( printed, printed.contains( "ERROR" ) );
    assertTrue( printed, printed.contains( "\n1 Employee document(s)" ) );
  }

}
