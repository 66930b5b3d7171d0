package de.norvovex.mail;

import static org.junit.Assert.assertEquals;

import com.infodesire.v20.access.DirectoryService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * The address books the directory service offers (ProjectileDirectoryService with the mail/*
 * address books): employees (internal mailboxes and e-mail addresses), customers and contacts, on
 * documents made on the console.
 */
public class AddressbookTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  @Test
  public void theAddressBooksListEmployeesCustomersAndContacts() throws Exception {
    program.perform( "new Customer Customer1=Acme Email=info@acme.example",
      "new Contact ContactName=Miller ContactFirstName=Ann Email=ann@acme.example",
      "set Employee/admin Email=admin@firm.example" );
    // the books as the console lists them, then each book's entries with their addresses
    String printed = program.perform( "addressbook", "addressbook Contact", "addressbook Customer", "addressbook Employee" );
    assertEquals( "addressbook Contact (external): 1 entries\naddressbook Customer (external): 1 entries\n"
      + "addressbook Employee (internal): 1 entries\naddressbook Employee Email (external): 1 entries\n"
      + "  //.:Default/Contact/1  ann@acme.example\n1 entries\n  //.:Default/Customer/1  info@acme.example\n1 entries\n"
      + "  //.:Default/Employee/admin  admin@firm.example\n1 entries\n", printed );
    DirectoryService directoryService = program.session.getComponentOfType( DirectoryService.class );
    assertEquals( "Employee", directoryService.getPrimaryAddressbook().getName() );
  }

}
