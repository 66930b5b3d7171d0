/*
 * Shared base for billing export gateways. init keeps the module's application and the gateway's
 * configuration document in protected fields for subclasses. markExported stamps an invoice with
 * an export or cancellation time and saves it. init must run before markExported or any subclass
 * code that reads application or configDocument, since both stay null until then.
 */
package de.norvovex.modules.billex.gateway;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.billex.BillexConstants;
import de.norvovex.modules.billex.BillexException;
import de.norvovex.modules.billex.BillexModule;

abstract class BaseBillexGateway
    implements BillexGateway, BillexConstants {

  protected DatastoreBasedGateway.ListMap archiveMap;
  protected Application application;
  /** The configuration of the gateway */
  protected Document configDocument;
  protected String actionAfterLoad;
  protected String actionBeforeExport;
  protected String actionAfterExport;
  protected String actionBeforeSave;
  protected String actionAfterSave;
  protected String actionBeforeArchive;
  protected String actionAfterArchive;
  
  public void init( BillexModule billexModule, Document configDocument )
    throws BillexException {
    
    this.application = billexModule.getApplication();
    this.configDocument = configDocument;
  }
  
  /**
   * Marks the given invoice as exported if <code>export</code> is true,
   * or as cancelled if <code>export</code> is false.
   * @param document
   * @param export
   */
  protected void markExported( Document document, boolean export )
    throws ApplicationException, DatastoreException {
    
    // Only one of the two date fields is set per call; the other keeps its old value, and the
    // document is saved right after.
    if( export ) {
      document.setValue( "BillexExportDate", new DateTime() );
    }
    else {
      document.setValue( "BillexCancelDate", new DateTime() );
    }

    document.save( true );
  }
  
}
