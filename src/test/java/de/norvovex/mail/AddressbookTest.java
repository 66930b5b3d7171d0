package de.norvovex.mail;

import static org.junit.Assert.assertEquals;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.mail.mail2.Addressbook;
import com.infodesire.v20.mail.mail2.MailRecipient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
    DirectoryService directoryService = program.session.getComponentOfType( DirectoryService.class );
    Map<String, List<String>> books = new TreeMap<String, List<String>>();
    for( Map.Entry<String, Addressbook> book : directoryService.getAddressbooks().entrySet() ) {
      List<String> entries = new ArrayList<String>();
      for( MailRecipient recipient : book.getValue().getEntries( program.session ) ) {
        entries.add( recipient + " " + recipient.getAddress() + ( recipient.isInternal() ? " internal" : "" ) );
      }
      books.put( book.getKey(), entries );
    }
    assertEquals( "{Contact=[//.:Default/Contact/1 ann@acme.example], "
      + "Customer=[//.:Default/Customer/1 info@acme.example], "
      + "Employee=[//.:Default/Employee/admin admin@firm.example internal], "
      + "Employee Email=[//.:Default/Employee/admin admin@firm.example]}", books.toString() );
    assertEquals( "Employee", directoryService.getPrimaryAddressbook().getName() );
  }

}
