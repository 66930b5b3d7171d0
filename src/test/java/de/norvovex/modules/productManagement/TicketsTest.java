/*
 * Every test shares one RunningProgram, started once by start() and stopped by stop(). Tests drive
 * it with text commands and check the printed views, and a few reach into the session's current
 * view. The module heads and the four tickets that start() creates have fixed links, and the list
 * assertions depend on them, so tests that add tickets or module heads another test could list
 * delete them again in finally blocks. The helpers ticketList and entries run commands and cut a
 * single field line out of the printed output, so the assertions compare just that line.
 */
package de.norvovex.modules.productManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * The tickets of the product management (menu action ViewTicketsViewStarter): the module tree Shop
 * (with its part Cart), Billing and Support, tickets of Cart and Billing and one of no module; the
 * list shows the tickets of the chosen part of the tree that pass the filters. Tickets are entered
 * in the form of EnterTicketsView (a view the configuration opens). A module head's view and a bug
 * book module's view list the open tickets (tasks) and tests of their tree.
 */
public class TicketsTest {

  /**
   * Set in start() and shared by every test, so views left open or documents left behind by one
   * test are seen by the next.
   */
  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    // Creation order gives the tickets the links the assertions use: Crash is Ticket/1 (Cart),
    // Slow is Ticket/2 and Idea is Ticket/3 (both Billing), and Orphan is Ticket/4 with no module
    // head.
    program = new RunningProgram();
    program.perform( "new ModuleHead Id=1 Name=Shop",
                     "new ModuleHead Id=2 Name=Cart Parent=ModuleHead/1",
                     "new ModuleHead Id=3 Name=Billing",
                     "new ModuleHead Id=4 Name=Support",
                     "new Ticket NameLong=Crash Developers=Employee/admin Testers=Employee/admin ModuleHead=ModuleHead/2 Type=Bug",
                     "new Ticket NameLong=Slow Developers=Employee/admin Testers=Employee/admin ModuleHead=ModuleHead/3 Type=Bug",
                     "new Ticket NameLong=Idea Developers=Employee/admin Testers=Employee/admin ModuleHead=ModuleHead/3 Type=Feature",
                     "new Ticket NameLong=Orphan Developers=Employee/admin Testers=Employee/admin Type=Bug" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  /** The line of the ticket list the view on top shows. */
  private static String ticketList( String... lines ) throws Exception {
    // The commands' own output is dropped and the current view is printed again, so the list line
    // is always read from the view on top rather than from whatever the last command printed.
    String printed = program.perform( lines );
    printed = program.perform( "view" );
    int at = printed.indexOf( "field TicketList = " );
    assertTrue( printed, at >= 0 );
    // Keeps everything from the field name up to the end of its line, which is why callers check
    // only the end with endsWith.
    return printed.substring( at, printed.indexOf( '\n', at ) );
  }

  /** The entries of the list the command shows (that list then closed). */
  private static String entries( String command ) throws Exception {
    // The closing "close" takes the list view off again, so the view below is back on top for the
    // next command, while the printed output still holds the list.
    String printed = program.perform( command, "close" );
    int at = printed.indexOf( "field Entries = " );
    assertTrue( printed, at >= 0 );
    // Keeps only the bracketed list after the field name, so callers can compare it whole with
    // assertEquals.
    return printed.substring( at + "field Entries = ".length(), printed.indexOf( '\n', at ) );
  }

  @Test
  public void theTicketsOfTheChosenModulesTreeAreListed() throws Exception {
    String printed = program.perform( "action de.norvovex.modules.productManagement.ViewTicketsViewStarter" );
    // the top of the tree: the modules without a parent
    assertTrue( printed, printed.contains( "\"Shop\" -> actionEvent:SelectModule_1" ) );
    assertTrue( printed, printed.contains( "\"Billing\" -> actionEvent:SelectModule_3" ) );
    // Cart has a parent, so it is not among the top-level entries.
    assertTrue( printed, !printed.contains( "\"Cart\"" ) );

    // Shop's list holds Crash, which belongs to Cart: a module's list takes in the tickets of its
    // whole subtree.
    String list = ticketList( "press SelectModule_1" );
    assertTrue( list, list.endsWith( "= [//.:Default/Ticket/1]" ) );
    // The count of 2 is Shop and Cart.
    assertTrue( program.perform( "view" ).contains( "label ModuleCount \"ModuleCount 2\"" ) );

    list = ticketList( "press SelectUnassignedTickets" );
    // Only Orphan has no module head.
    assertTrue( list, list.endsWith( "= [//.:Default/Ticket/4]" ) );
  }

  @Test
  public void movingUpFromAModuleWhoseParentIsNotInTheViewsListLeadsToTheTop() throws Exception {
    // the view lists the modules on its first press, before Web and Pages come
    program.perform( "action de.norvovex.modules.productManagement.ViewTicketsViewStarter", "press SelectModule_3",
                     "new ModuleHead Id=31 Name=Web", "new ModuleHead Id=32 Name=Pages Parent=ModuleHead/31" );
    try {
      // Pages is pressed even though it came after the view listed its modules; because its parent
      // Web is not in that list, going up ends at the top with no module link.
      String printed = program.perform( "press SelectModule_32", "press SelectParentModule", "view" );
      assertTrue( printed, printed.contains( "label SelectedModule \"Wood level\"" ) );
      assertFalse( printed, printed.contains( "ModuleLink = //.:Default/ModuleHead/" ) );
    }
    finally {
      // Closes the view and deletes both module heads again, so later views list only the modules
      // start() created.
      program.perform( "close", "delete ModuleHead/32", "delete ModuleHead/31" );
    }
  }

  @Test
  public void theFiltersNarrowTheListOfTheWholeTree() throws Exception {
    program.perform( "action de.norvovex.modules.productManagement.ViewTicketsViewStarter" );
    // The whole tree with the type filter Bug yields Crash and Slow; Orphan is a Bug too but has
    // no module, so it is not part of the tree's list.
    String list = ticketList( "press SelectWoodLevel", "fill TypeValue=[Bug]", "press DoFilter" );
    assertTrue( list, list.endsWith( "= [//.:Default/Ticket/1, //.:Default/Ticket/2]" ) );
    // The Bug filter stays set when another module is chosen: Billing then shows only Slow, not
    // the feature Idea.
    list = ticketList( "press SelectModule_3" );
    assertTrue( list, list.endsWith( "= [//.:Default/Ticket/2]" ) );
    // Clearing brings the feature Idea back into Billing's list.
    list = ticketList( "press ClearFilter" );
    assertTrue( list, list.endsWith( "= [//.:Default/Ticket/2, //.:Default/Ticket/3]" ) );
  }

  @Test
  public void clearingTheFiltersClearsTheStandardVersionFilter() throws Exception {
    String customer = RunningProgram.created( program.perform( "new Customer Customer1=Acme" ) );
    // With a customer and IsStandardFeature false, Idea no longer counts as a standard-version
    // ticket, so the filter below drops it.
    program.perform( "set Ticket/3 IsStandardFeature=false Customer=" + customer );
    try {
      program.perform( "action de.norvovex.modules.productManagement.ViewTicketsViewStarter" );
      String list = ticketList( "press SelectModule_3", "fill StdVersionValue=true", "press DoFilter" );
      assertTrue( list, list.endsWith( "= [//.:Default/Ticket/2]" ) );
      list = ticketList( "press ClearFilter" );
      assertTrue( list, list.endsWith( "= [//.:Default/Ticket/2, //.:Default/Ticket/3]" ) );
      // Filtering again after the clear still lists both tickets, which shows the clear reset the
      // filter value itself and not only the shown list.
      list = ticketList( "press DoFilter" );
      assertTrue( list, list.endsWith( "= [//.:Default/Ticket/2, //.:Default/Ticket/3]" ) );
    }
    finally {
      // Restores Idea's values, since other tests expect it in Billing's unfiltered list.
      program.perform( "set Ticket/3 IsStandardFeature=true Customer=\"\"" );
    }
  }

  @Test
  public void aTicketEnteredInTheFormIsSavedAndFound() throws Exception {
    program.perform( "action de.norvovex.modules.productManagement.EnterTicketsView",
                     "fill Name=Freeze LongDescription=\"The cart freezes on checkout\" Keywords=[cart,checkout] Type=Feature Severity=High"
                     + " Developers=[Employee/admin] Testers=[Employee/admin] ModuleHead=ModuleHead/4", "press SaveTicket" );
    String printed = program.perform( "view" );
    // The saved ticket's link is Ticket/5, after the four tickets start() creates.
    assertTrue( printed, printed.contains( "label ConfirmMessage \"Ticket has been saved with ID: 5\"" ) );
    assertTrue( printed, printed.contains( "field TicketLink = //.:Default/Ticket/5" ) );
    String saved = program.perform( "show Ticket/5" );
    assertTrue( saved, saved.contains( "field NameLong = Freeze" ) );
    assertTrue( saved, saved.contains( "field Description = The cart freezes on checkout" ) );
    assertTrue( saved, saved.contains( "field ModuleHead = //.:Default/ModuleHead/4" ) );
    // A ticket saved from the form gets status 00.
    assertTrue( saved, saved.contains( "field Status = 00" ) );

    // the quick search finds it by its keyword
    program.perform( "action de.norvovex.modules.productManagement.EnterTicketsView" );
    // The quick search matches the keyword given in the form.
    printed = program.perform( "fill QueryValue=checkout", "press DoQuery" );
    assertTrue( printed, printed.contains( "//.:Default/Ticket/5  NameLong=Freeze" ) );
    // The trailing space keeps the check to Ticket/1 itself, so links such as Ticket/10 cannot
    // match it.
    assertTrue( printed, !printed.contains( "Ticket/1 " ) );
  }

  @Test
  public void aTicketWithoutDevelopersIsNotSavedAndTheSaveSaysWhy() throws Exception {
    program.perform( "action de.norvovex.modules.productManagement.EnterTicketsView",
                     "fill Name=Nobody Type=Bug Severity=Low Testers=[Employee/admin]" );
    // the form's log, printed after the press
    String printed = program.perform( "press SaveTicket" );
    // A save without developers is refused, and the reason goes to the form's log.
    assertTrue( printed, printed.contains( "log: ERROR: Developers: At least one developer required" ) );
    // The refused ticket is not stored.
    assertTrue( !program.perform( "list Ticket" ).contains( "NameLong=Nobody" ) );
  }

  @Test
  public void navigateJobsWithoutProjectsShowsTheProjectsOfTheStoredQuery() throws Exception {
    String project = RunningProgram.created( program.perform( "new Project Description=Website ProjectBeginDatePlanning=01.03.2027"
                                                              + " ProjectEndDatePlanning=30.04.2027" ) );
    for( String document : new String[] { "ModuleHead/4", "Ticket/2" } ) {
      String printed = program.perform( "show " + document, "press NavigateJobs", "close" );
      // For a module head and for a ticket alike, the jobs view opens on the projects the stored
      // query finds, which here include the project just created.
      assertTrue( printed, !printed.contains( "error" ) && printed.contains( "shown: Jobs: " + project ) );
    }
  }

  @Test
  public void aModuleHeadListsTheOpenTicketsAndTestsOfItsTree() throws Exception {
    program.perform( "new ModuleHead Id=11 Name=Kernel", "new ModuleHead Id=12 Name=Drivers Parent=ModuleHead/11" );
    String staff = " Developers=Employee/admin Testers=Employee/admin";
    // Status 01 and 02 are open tasks and status 03 is a test. Work sits on the child Drivers, so
    // it shows up only through the recursive lists.
    String open = RunningProgram.created( program.perform( "new Ticket NameLong=Open Status=01 ModuleHead=ModuleHead/11" + staff ) );
    String test = RunningProgram.created( program.perform( "new Ticket NameLong=Test Status=03 ModuleHead=ModuleHead/11" + staff ) );
    String work = RunningProgram.created( program.perform( "new Ticket NameLong=Work Status=02 ModuleHead=ModuleHead/12" + staff ) );
    try {
      program.perform( "show ModuleHead/11" );
      assertEquals( "[" + open + ", " + work + "]", entries( "press ShowOpenTasksRecursive" ) );
      assertEquals( "[" + test + "]", entries( "press ShowOpenTestsRecursive" ) );
      // The report covers the module head and its whole subtree.
      assertEquals( "[//.:Default/ModuleHead/11, //.:Default/ModuleHead/12]", entries( "press Report" ) );
      // A module head that is opened but never saved cannot be reported on.
      assertTrue( program.perform( "close", "open ModuleHead Id=13 Name=New", "press Report" ).contains( "Please save the document first" ) );
    }
    finally {
      // the other tests count the tickets the class starts with
      program.perform( "close", "delete " + open, "delete " + test, "delete " + work );
    }
  }

  @Test
  public void aBugBookModuleListsTheTasksOfItsTree() throws Exception {
    // Core is Module/1 and UI (Module/2) is its child. Task/1 is open in both, Task/2 is completed
    // but untested in UI, and Task/3 is completed and tested.
    program.perform( "new Module Name=Core EntitledEmployees=Employee/admin", "new Module Name=UI ParentModule=Module/1",
                     "new Task Name=Open Modules=[Module/1,Module/2]", "new Task Name=Done Modules=Module/2 Completed=true",
                     "new Task Name=Tested Modules=Module/1 Completed=true Tested=true", "show Module/1" );
    // Task/1 appears once even though it is in both modules, and the completed tasks are left out.
    assertEquals( "[//.:Default/Task/1]", entries( "press ShowOpenTasksRecursive" ) );
    // Only a completed task that is not yet tested waits for a test.
    assertEquals( "[//.:Default/Task/2]", entries( "press ShowOpenTestsRecursive" ) );
    assertEquals( "[//.:Default/Module/1, //.:Default/Module/2]", entries( "press Report" ) );
    // UI's entitled employees are its parent's
    program.perform( "close", "show Module/2" );
    assertEquals( "[//.:Default/Task/1]", entries( "press ShowMyOpenTasks" ) );
    // Closes UI's view so the next test starts from the view below.
    program.perform( "close" );
  }

  @Test
  public void aTicketIsSavedWithoutTheProductManagementModule() throws Exception {
    // Works on a copy of the program folder, so deleting the module's configuration leaves the
    // shared program untouched. The assertion checks that the file existed.
    File folder = RunningProgram.copy( new File( program.temporary.getRoot(), "withoutModule" ) );
    assertTrue( new File( folder, "config/Module/ProductManagement.xml" ).delete() );
    // run starts a separate program in that folder with the commands given.
    String printed = RunningProgram.run( folder, "new ModuleHead Id=1 Name=Shop Informed=[Employee/admin]",
                                         "new Ticket NameLong=Crash Developers=Employee/admin Testers=Employee/admin ModuleHead=ModuleHead/1 Type=Bug FixedVersion=ModuleHead/1" );
    // Saving with FixedVersion set must not fail just because the module is gone.
    assertFalse( printed, printed.contains( "NullPointerException" ) );
    assertTrue( printed, printed.contains( "created //.:Default/Ticket/1" ) );
  }

  @Test
  public void theStatisticsLeaveOutATesterThatWasDeletedAndCountTheOthers() throws Exception {
    program.perform( "new ModuleHead Id=21 Name=Reports", "new Employee Employee=Tester Login=tst" );
    String gone = RunningProgram.created( program.perform( "new Ticket NameLong=Late Developers=Employee/admin Testers=Employee/Tester"
                                                           + " ModuleHead=ModuleHead/21 Type=Bug" ) );
    String kept = RunningProgram.created( program.perform( "new Ticket NameLong=Lost Developers=Employee/admin Testers=Employee/admin"
                                                           + " ModuleHead=ModuleHead/21 Type=Bug" ) );
    try {
      // The tester is deleted before the statistics are built, so one ticket's only tester link
      // points to a document that no longer exists.
      program.perform( "delete Employee/Tester", "action de.norvovex.modules.productManagement.ViewTicketsViewStarter",
                       "fill ShowStats=true", "press SelectModule_21" );
      // The counts are read straight from the current view's builder, since they are not taken
      // from printed output.
      ViewTicketsViewBuilder.TicketStatisticsManager statistics = ( (ViewTicketsView) program.session.getCurrentView() ).viewBuilder.ticketStatistics;
      // admin tests the second ticket and develops both
      assertEquals( "[1]", statistics.getTesterStatistic().values().toString() );
      // Both tickets name admin as developer, so admin's developer count is 2.
      assertEquals( "[2]", statistics.getDeveloperStatistic().values().toString() );
    }
    finally {
      // the other tests count the tickets the class starts with
      program.perform( "close", "delete " + gone, "delete " + kept, "delete ModuleHead/21" );
    }
  }

}
