/*
 * Handles lifecycle events for a foreign invoice line, choosing the branch by the event's action
 * command. On creation it fills defaults: the tax for the configured country, the cash-up flag
 * off, today's receipt date and a starting status. After an update or delete it saves the linked
 * invoice header again, and before a delete it refuses a line already marked as cashed up.
 * Changing the item or quantity derives the internal amount and description from the item.
 * Validation computes net or gross from the other using the linked tax rate, then merges the
 * framework validator's result with the document's own validity.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_ForeignInvoiceLine implements ExtendedActionListener {

/*
  * -----------------------------------------------------------------------
  * Application Events
  * -----------------------------------------------------------------------
  */


  /**
  * The method <code>actionPerformed</code> handles the application events of the document.
  * @param  e an <code>ActionEvent</code> object containing information about the triggered event
  * @exception Exception if an error occurs
  */
  public void actionPerformed(ActionEvent e) throws Exception {

    // Every branch below works on this one document, taken as the event source.
    Document foreignInvoiceLine = (Document) e.getSource();

    if( e.getActionCommand().equals("AfterCreate") ) {

      Application application = foreignInvoiceLine.getApplication();
      Projectile projectile = (Projectile) application.getData( "Projectile" );

      Document config = projectile.getConfig();
      if( config != null ) {

        Value country = config.getValue( "Country" );
        config.getValue( "Currency" );

        if( country != null ) {

          // The tax is looked up by the configured country and the current date; when nothing
          // matches, ValueAddedTax keeps whatever value it already had.
          Document tax = projectile.getTax( country.stringValue(), new DateTime() );
          if( tax != null ) {
            foreignInvoiceLine.setValue( "ValueAddedTax", new DocumentLink( tax ) );
          }
        }
      }
      
      // Each default is written only when hasValue reports the field, so document types without
      // that field are left as they are.
      if( foreignInvoiceLine.hasValue( "CashUp" ) ) {
        foreignInvoiceLine.setValue("CashUp", new Value( false ) );
      }
      DateTime today = new DateTime();
      if (foreignInvoiceLine.hasValue("ReceiptDate")) {
        foreignInvoiceLine.setValue("ReceiptDate", new Value(today,(byte) 4));
      }
      if (foreignInvoiceLine.hasValue("Status")) {
        foreignInvoiceLine.setValue("Status", new Value("Nicht übernommen"));
      }
    }
    else if( e.getActionCommand().equals("ValidityChecking") ) {

      this.valid( foreignInvoiceLine );

    }
    else if( e.getActionCommand().equals("AcceptChange") ) {

      this.acceptChange( foreignInvoiceLine );
    }
    else if( e.getActionCommand().equals("AfterInsert") ) {
    }
    else if( e.getActionCommand().equals("AfterUpdate") ) {

      Application application = foreignInvoiceLine.getApplication();

      if( foreignInvoiceLine.getValue( "Invoice" ).documentLinkValue() != null ) {
        try {
          // The header is loaded and saved again so it is stored together with the changed line;
          // storage and access failures go to the application handler instead of leaving this
          // event.
          Document foreignInvoiceHeader = application.getDocument( foreignInvoiceLine.getValue( "Invoice" ).documentLinkValue(), true );

          foreignInvoiceHeader.save( true );

        } catch( DatastoreException ex ) {
          application.handleException( ex );
        } catch( AccessException ex ) {
          application.handleException( ex );
        }
      }
    }
    else if( e.getActionCommand().equals("BeforeDelete") ) {

      foreignInvoiceLine.getApplication();

      boolean isBilled = false;
      // A CashUp field that is absent or null counts as not billed, so only an explicit true stops
      // the deletion.
      if( foreignInvoiceLine.hasValue( "CashUp" ) && !foreignInvoiceLine.getValue( "CashUp" ).isNull() ) {
        isBilled = foreignInvoiceLine.booleanValue( "CashUp" );
      }

      if( isBilled ) {
        // The exception propagates out of actionPerformed, and the line's display name fills the
        // $0 placeholder.
        throw new ApplicationException(new LocalizedString("Error","This foreign invoice line has already been invoiced and may not be deleted: '$0'",foreignInvoiceLine.getDisplayName() ) );
      }
    }
    else if( e.getActionCommand().equals("AfterDelete") ) {

      Application application = foreignInvoiceLine.getApplication();

      try {
        DocumentLink link = foreignInvoiceLine.getValue( "Invoice" ).documentLinkValue();
        if( link == null ) return;  // there's no link. do nothing
        link.setDocument( null );
        Document foreignInvoice = application.getDocument( link );
        foreignInvoice.reload();  // to get the foreignInvoice line out of the collection
        foreignInvoice.save( true );
      } catch( DataNotFoundException ex ) {
        // there's no link. do nothing
      } catch( DatastoreException ex ) {
        application.handleException( ex );
      } catch( AccessException ex ) {
        application.handleException( ex );
      }
    }

    else if( e.getActionCommand().equals("OnChange_Item") || e.getActionCommand().equals("OnChange_NumberItem") ) {

      Application application = foreignInvoiceLine.getApplication();

      // Both conditions must hold, so an empty item or a quantity of zero or less leaves the
      // amount and description unchanged; for example, NumberItem 3 with PurchasePrice 12.5 gives
      // AmountInternal 37.5.
      if( !foreignInvoiceLine.getValue( "Item" ).isNull() && foreignInvoiceLine.doubleValue( "NumberItem" ) > 0 ) {

        double number = foreignInvoiceLine.doubleValue("NumberItem");
        DocumentLink itemLink = foreignInvoiceLine.documentLinkValue( "Item" );
        Document itemDoc = null;
        try {
          // Access control is switched off on the item link so the purchase price can be read; a
          // missing access right is ignored silently and storage errors are only logged.
          itemLink.setAccessControl( false );
          itemDoc = application.getDocument( itemLink );
          foreignInvoiceLine.setValue( "AmountInternal", number * itemDoc.doubleValue( "PurchasePrice"));
          foreignInvoiceLine.setValue( "Description", itemDoc.stringValue( "Description" ) );
        } catch( AccessException ex ) {
          // don't complain about no access rights
        } catch( DatastoreException ex ) {
          application.log( ex );
        }
      }
    }
  }

  /*
  * -----------------------------------------------------------------------
  * validation methods
  * -----------------------------------------------------------------------
  */


  /**
  * The method <code>valid</code> performs all validation tasks needed. If you
  * add a validation method, do not do this here, but write a method to handle
  * this extra validation task and call he method from this method.
  * @return true if the document is valid
  * @param  foreignInvoiceLine a <code>Document</code> object which has to be validated
  */
  protected boolean valid( Document foreignInvoiceLine ) {

    Application application = foreignInvoiceLine.getApplication();
    DocumentValidator validator = new DocumentValidator();
    // The validator may return null; null is treated below as meaning no problems.
    DocumentValidity validity = validator.validate( foreignInvoiceLine );
    	
    double net = foreignInvoiceLine.doubleValue( "AmountInternal" );
    double gros = foreignInvoiceLine.doubleValue( "AmountExternal" );
    double vat = 0.0 ;
    Value vatNow = foreignInvoiceLine.getValue( "ValueAddedTax" );
    // Both values start as the current tax; for a line in a state other than 0, vatOriginal is
    // replaced below by the stored value.
    Value vatOriginal = foreignInvoiceLine.getValue( "ValueAddedTax" );
    
    try {
    	// If loading the tax document fails, the failure goes to the handler and vat stays 0.0, so
    	// the amounts below are computed as if no tax applied.
    	Document vatDocument = application.getDocument( foreignInvoiceLine.documentLinkValue( "ValueAddedTax" ) );
    	if ( vatDocument != null ) {
    	  vat = vatDocument.doubleValue( "TaxAmount" );
    	}
    } catch ( Exception ex ) {
      application.handleException( ex );
    }

    double netOld = net;
    double grosOld = gros;

    try {
      // For a state other than 0, a copy is cloned and reloaded to read the stored amounts and
      // tax; in state 0 the old amounts count as zero, so any non-zero amount counts as changed.
      if( foreignInvoiceLine.getState() != 0 ) {
        Document oldForeignInvoiceLine = new DocumentImpl( foreignInvoiceLine );
        oldForeignInvoiceLine.cloneFrom( foreignInvoiceLine, true, false );
        oldForeignInvoiceLine.reload();
        netOld = oldForeignInvoiceLine.doubleValue( "AmountInternal" );
        grosOld = oldForeignInvoiceLine.doubleValue( "AmountExternal" );
        vatOriginal = oldForeignInvoiceLine.getValue( "ValueAddedTax" );
      } else {
        netOld = 0.0;
        grosOld = 0.0;
      }
    } catch ( DatastoreException ex ) {
      ExceptionHandler.handle( ex );
    }
    
	boolean netChanged = ( net != netOld );
	boolean grosChanged = ( gros != grosOld );
	
	// vatChanged is the negation of compareTo between the stored and the current tax value.
	boolean vatChanged = ! vatOriginal.compareTo ( (byte) 0 , vatNow ); 
	
	// Net takes precedence: when net or tax changed and net is positive, gross becomes
	// net*(100+vat)/100, so net 100 at vat 19 gives 119. Otherwise a change in gross or tax turns
	// gross back into net, so gross 119 at vat 19 gives 100. Both results are rounded to 6 places.
	if ( ( netChanged || vatChanged ) && ( net > 0 ) ) {
	    Value value = new Value( net * (  100.0 + vat ) / 100.0 );
	    value.round(6);
	    foreignInvoiceLine.setValue( "AmountExternal", value );
	} else {
		if ( grosChanged || vatChanged ) {
		    Value value = new Value( gros * 100 / ( 100 + vat ) ) ;
		    value.round(6);
		    foreignInvoiceLine.setValue( "AmountInternal", value );
		}
	}


    // The return value is not used; any validity that acceptChange sets on the document is picked
    // up by the merge below.
    this.acceptChange( foreignInvoiceLine );

    // A non-null merged validity marks the line invalid; it is stored on the document and false is
    // returned.
    if( validity == null )
      validity = foreignInvoiceLine.getValidity();
    else
      validity.add( foreignInvoiceLine.getValidity() );

    if( validity != null ) {
      foreignInvoiceLine.setValidity( validity );
      return false;
    }
    else {
      return true;
    }

  }

  /**
  * The method <code>acceptChange</code> is the hook for checks on accepted
  * changes; it currently reports no problems.
  * @return true if the change can be accepted.
  * @param  foreignInvoiceLine a <code>Document</code> object which has to be validated
  */
  protected boolean acceptChange( Document foreignInvoiceLine ) {

    // With validity left null this always returns true; a check would assign a validity before the
    // test to report a problem.
    DocumentValidity validity = null;


    if( validity != null ) {
      foreignInvoiceLine.setValidity( validity );
      return false;
    }
    else {
      return true;
    }

  }


}
