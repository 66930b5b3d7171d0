package de.norvovex.modules.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.RunningProgram;

/**
 * The Exchange contact sync (ExchangeDaemon with the module Exchange): in a burst import the
 * daemon takes every contact of the Exchange datastore into Projectile, a contact with a company
 * as a customer and its person as a contact of that customer, and writes the keys back; a customer
 * made or changed in Projectile (the leading system) is queued for Exchange and reaches it.
 */
public class ExchangeDaemonTest {

  private static RunningProgram program;
  private static Application session;

  @BeforeClass
  public static void start() throws Exception {
    System.setProperty( "exchange.burstImport", "true" );
    program = new RunningProgram();
    session = program.session;
  }

  @AfterClass
  public static void clean() {
    System.clearProperty( "exchange.burstImport" );
    program.stop();
  }

  private static void exchangeContact( String entryId, String company, String givenName, String surname, String mail ) {
    Document contact = session.createDocument( "Exchange", "ExchangeContact" );
    contact.setValue( "Entryid", entryId );
    contact.setValue( "LastModificationTime", new DateTime() );
    contact.setValue( "CompanyName", company );
    contact.setValue( "GivenName", givenName );
    contact.setValue( "Surname", surname );
    contact.setValue( "Email1Address", mail );
    contact.setValue( "BusinessAddressCity", "Lübeck" );
    contact.save( true );
  }

  private static Query query( String type, String entryId ) {
    Query query = Query.create( false, type );
    query.add( Query.exp( "EntryId", "=", new Value( entryId ) ) );
    return query;
  }

  /** The one document of the type made from the Exchange contact. */
  private static Document only( String type, String entryId ) {
    CollectionDocument found = session.performQuery( query( type, entryId ) );
    assertEquals( 1, found.getDocumentCount() );
    return found.getDocument( 0 );
  }

  @Test
  public void theBurstImportTakesTheExchangeContactsAsCustomersAndContacts() throws Exception {
    exchangeContact( "E-1", "Hanse Logistik", "Jan", "Petersen", "jan@hanse.test" );
    exchangeContact( "E-2", null, "Eva", "Lund", "eva@lund.test" );

    assertTrue( program.perform( "daemon de.norvovex.modules.exchange.ExchangeDaemon" ).endsWith( "daemon ExchangeDaemon done\n" ) );

    Document customer = only( "Customer", "E-1" );
    assertEquals( "Hanse Logistik", customer.stringValue( "Customer1" ) );
    assertEquals( "Lübeck", customer.stringValue( "City" ) );
    assertEquals( "Customer", customer.stringValue( "Category" ) );
    Document jan = only( "Contact", "E-1" );
    assertEquals( "Petersen", jan.stringValue( "ContactName" ) );
    assertEquals( "jan@hanse.test", jan.stringValue( "Email" ) );
    assertEquals( new DocumentLink( customer ), jan.documentLinkValue( "Customer" ) );
    Document eva = only( "Contact", "E-2" );
    assertEquals( "Lund", eva.stringValue( "ContactName" ) );
    assertTrue( eva.getValue( "Customer" ).isNull() );
    assertEquals( 0, session.performQuery( query( "Customer", "E-2" ) ).getDocumentCount() );
  }

  /** Without a burst import the daemon runs until stopped: the console runs one pass, which takes the new contact. */
  @Test
  public void oneRunOfTheDaemonIsOnePass() throws Exception {
    exchangeContact( "E-3", null, "Ole", "Berg", "ole@berg.test" );
    System.setProperty( "exchange.burstImport", "false" );
    try {
      assertTrue( program.perform( "daemon de.norvovex.modules.exchange.ExchangeDaemon" ).endsWith( "daemon ExchangeDaemon done\n" ) );
    }
    finally {
      System.setProperty( "exchange.burstImport", "true" );
    }
    assertEquals( "Berg", only( "Contact", "E-3" ).stringValue( "ContactName" ) );
  }

  /** A pass after the first one takes every contact changed since the pass before, not only the newest. */
  @Test
  public void aLaterPassTakesEveryContactChangedSinceThePassBefore() throws Exception {
    System.setProperty( "exchange.burstImport", "false" );
    try {
      program.perform( "daemon de.norvovex.modules.exchange.ExchangeDaemon" );
      Thread.sleep( 1100 );
      exchangeContact( "E-5", null, "Ida", "Holm", "ida@holm.test" );
      Thread.sleep( 1100 );
      exchangeContact( "E-6", null, "Tom", "Krag", "tom@krag.test" );
      program.perform( "daemon de.norvovex.modules.exchange.ExchangeDaemon" );
    }
    finally {
      System.setProperty( "exchange.burstImport", "true" );
    }
    assertEquals( "Krag", only( "Contact", "E-6" ).stringValue( "ContactName" ) );
    assertEquals( "Holm", only( "Contact", "E-5" ).stringValue( "ContactName" ) );
  }

  /** Projectile is the leading system (LeadingSystem_Contacts): a burst import does not take back a change made in Projectile, which goes to Exchange. */
  @Test
  public void aChangeInProjectileGoesToExchangeAndStaysThroughTheBurstImport() throws Exception {
    exchangeContact( "E-4", "Ostsee Werft", null, null, null );
    program.perform( "daemon de.norvovex.modules.exchange.ExchangeDaemon" );
    program.perform( "set " + new DocumentLink( only( "Customer", "E-4" ) ) + " City=Rostock", "daemon de.norvovex.modules.exchange.ExchangeDaemon" );

    assertEquals( "Rostock", only( "Customer", "E-4" ).stringValue( "City" ) );
    Query query = Query.create( false, "ExchangeContact" );
    query.add( Query.exp( "Entryid", "=", new Value( "E-4" ) ) );
    assertEquals( "Rostock", session.getDatastore( "Exchange" ).query( query ).getDocument( 0 ).stringValue( "BusinessAddressCity" ) );
  }

  @Test
  public void aCustomerMadeInProjectileBecomesAnExchangeContactWithItsEntryIdWrittenBack() throws Exception {
    String link = RunningProgram.created( program.perform( "new Customer Customer1=\"Nordwind Reederei\" City=Kiel" ) );

    // its insert is queued as an update: without an Exchange peer the first pass schedules an insert, the next one inserts
    program.perform( "daemon de.norvovex.modules.exchange.ExchangeDaemon", "daemon de.norvovex.modules.exchange.ExchangeDaemon" );

    Document customer = session.getDocument( new DocumentLink( link ) );
    String entryId = customer.stringValue( "EntryId" );
    assertTrue( link, entryId != null );
    Query query = Query.create( false, "ExchangeContact" );
    query.add( Query.exp( "Entryid", "=", new Value( entryId ) ) );
    CollectionDocument found = session.getDatastore( "Exchange" ).query( query );
    assertEquals( 1, found.getDocumentCount() );
    assertEquals( "Nordwind Reederei", found.getDocument( 0 ).stringValue( "CompanyName" ) );
    assertEquals( "Kiel", found.getDocument( 0 ).stringValue( "BusinessAddressCity" ) );
  }

}
