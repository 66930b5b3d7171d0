package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Listener for foreign payments. It copies invoice data into new payments and recomputes the open
 * difference on validation.
 */
public class ActionListener_ForeignPayment implements ExtendedActionListener {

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

    Document document = (Document) e.getSource();

    if( e.getActionCommand().equals("AfterCreate") ) {

      document.getApplication();
    }
    else  if( e.getActionCommand().equals("OnChange_Invoice") ) {

      Application application = document.getApplication();
      // only new payments take over the invoice values
      if( document.getValue("Invoice").documentLinkValue() != null && document.getState() == 0 ) {

        try {

          // The invoice's InvoiceTotal is stored in this document's InvoiceTotals. An invoice that
          // no longer exists leaves both fields unchanged.
          Document invoice = application.getDocument( document.getValue("Invoice").documentLinkValue() );
          Value desc = invoice.getValue( "Description" );
          Value amount = invoice.getValue( "InvoiceTotal" );

          document.setValue( "Description", desc);
          document.setValue( "InvoiceTotals", amount );

        } catch( DataNotFoundException ex ) {
          // do nothing
        } catch( DatastoreException ex ) {
          application.handleException( ex );
        } catch( AccessException ex ) {
          application.handleException( ex );
        }
      }
    }
    else if( e.getActionCommand().equals("ValidityChecking") ) {

      this.valid( document );

    }
    else if( e.getActionCommand().equals("AcceptChange") ) {

      this.acceptChange( document );
    }
    else if( e.getActionCommand().equals("AfterInsert") ) {
    }
    else if( e.getActionCommand().equals("BeforeDelete") ) {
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
  * @param  document a <code>Document</code> object which has to be validated
  */
  protected boolean valid( Document document ) {

    Application application = document.getApplication();
    Projectile projectile = (Projectile) application.getData( "Projectile" );
    
    double invoiceTotal = 0;    
    double receipt = 0;
    
    invoiceTotal = document.getValue("InvoiceTotals").doubleValue();    
    receipt = document.getValue("Receipt").doubleValue();
    
    // Difference is written before the validator runs, so rules on it see the current value. A
    // total of 500 and a receipt of 350 give 150; an overpayment gives a negative value.
    document.setValue("Difference", new Value(invoiceTotal - receipt)) ;     

    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate( document );
    
    // As written, acceptChange sets no validity, so the result depends only on the validator and
    // any validity already on the document.
    this.acceptChange( document );

    if( validity == null )
      validity = document.getValidity();
    else
      validity.add( document.getValidity() );

    // Any remaining finding is stored on the payment and makes valid return false.
    if( validity != null ) {
      document.setValidity( validity );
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
  * @param  document a <code>Document</code> object which has to be validated
  */
  protected boolean acceptChange( Document document ) {

    // Always null here, so the method returns true. A check added above the test would set it and
    // block the change.
    DocumentValidity validity = null;


    if( validity != null ) {
      document.setValidity( validity );
      return false;
    }
    else {
      return true;
    }

  }


}
