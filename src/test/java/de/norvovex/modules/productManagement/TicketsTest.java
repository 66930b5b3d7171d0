package de.norvovex.modules.productManagement;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * The tickets of the product management (menu action ViewTicketsViewStarter): the module tree Shop
 * (with its part Cart) and Billing, a ticket of each and one of no module; the list shows the
 * tickets of the chosen part of the tree that pass the filters.
 */
public class TicketsTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    program.perform( "new ModuleHead Id=1 Name=Shop",
                     "new ModuleHead Id=2 Name=Cart Parent=ModuleHead/1",
                     "new ModuleHead Id=3 Name=Billing",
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
    String printed = program.perform( lines );
    printed = program.perform( "view" );
    int at = printed.indexOf( "field TicketList = " );
    assertTrue( printed, at >= 0 );
    return printed.substring( at, printed.indexOf( '\n', at ) );
  }

  @Test
  public void theTicketsOfTheChosenModulesTreeAreListed() throws Exception {
    String printed = program.perform( "action de.norvovex.modules.productManagement.ViewTicketsViewStarter" );
    // the top of the tree: the modules without a parent
    assertTrue( printed, printed.contains( "\"Shop\" -> actionEvent:SelectModule_1" ) );
    assertTrue( printed, printed.contains( "\"Billing\" -> actionEvent:SelectModule_3" ) );
    assertTrue( printed, !printed.contains( "\"Cart\"" ) );

    String list = ticketList( "press SelectModule_1" );
    assertTrue( list, list.endsWith( "= [//.:Default/Ticket/1]" ) );
    assertTrue( program.perform( "view" ).contains( "label ModuleCount \"ModuleCount 2\"" ) );

    list = ticketList( "press SelectUnassignedTickets" );
    assertTrue( list, list.endsWith( "= [//.:Default/Ticket/4]" ) );
  }

  @Test
  public void theFiltersNarrowTheListOfTheWholeTree() throws Exception {
    program.perform( "action de.norvovex.modules.productManagement.ViewTicketsViewStarter" );
    String list = ticketList( "press SelectWoodLevel", "fill TypeValue=[Bug]", "press DoFilter" );
    assertTrue( list, list.endsWith( "= [//.:Default/Ticket/1, //.:Default/Ticket/2]" ) );
    list = ticketList( "press SelectModule_3" );
    assertTrue( list, list.endsWith( "= [//.:Default/Ticket/2]" ) );
    list = ticketList( "press ClearFilter" );
    assertTrue( list, list.endsWith( "= [//.:Default/Ticket/2, //.:Default/Ticket/3]" ) );
  }

}
