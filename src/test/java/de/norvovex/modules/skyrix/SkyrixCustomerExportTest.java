package de.norvovex.modules.skyrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.CSVDatastore;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;

/**
 * Skyrix customer export: each customer becomes a Skyrix_Customer row of the "Skyrix" CSV
 * datastore; missing fields are written empty.
 */
public class SkyrixCustomerExportTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void customersAreWrittenToTheSkyrixCsvFile() throws Exception {
    Application application = new Application( null );
    File dir = folder.getRoot();
    application.addDatastore( "Skyrix",
        new CSVDatastore( "Skyrix", application, dir.getPath(), "\"", ";", true, false, true, false, null, true ) );

    Document customer = application.createDocument( "Customer" );
    customer.setValue( "ContactNumber", "K-1001" );
    customer.setValue( "Customer1", "Acme GmbH" );
    customer.setValue( "City", "Hamburg" );
    customer.save( true );
    Document other = application.createDocument( "Employee" );
    CollectionDocument customers = new CollectionDocumentImpl( application, "" );
    customers.addDocument( customer );
    customers.addDocument( other );

    SkyrixCustomerExport.exportCustomers( application, customers );

    List<String> lines = Files.readAllLines( new File( dir, "Skyrix_Customer_.csv" ).toPath() );
    assertEquals( 2, lines.size() );
    assertTrue( lines.get( 0 ), lines.get( 0 ).contains( "Customer1" ) );
    assertTrue( lines.get( 1 ), lines.get( 1 ).contains( "K-1001" ) );
    assertTrue( lines.get( 1 ), lines.get( 1 ).contains( "Acme GmbH" ) );
    assertTrue( lines.get( 1 ), lines.get( 1 ).contains( "Hamburg" ) );
  }

}
