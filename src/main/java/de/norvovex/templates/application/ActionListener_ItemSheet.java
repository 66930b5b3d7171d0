/*
 * Handles item sheet document events by their action command. On creation it fills in the current
 * user, the current date and starting values; on an item change it copies the item's Cost; before
 * insert or update it creates access rights when a project is linked. Validation computes
 * AmountTotal as the selling price times Number, Number2 and Number3. It takes the item's selling
 * price when the sheet's own is zero, and rejects a changed total on a stored sheet whose CashUp
 * flag is set.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.ItemSheet;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_ItemSheet implements ExtendedActionListener {


  /**
   * Branches on the action command string; AfterInsert, BeforeDelete and any command without a
   * branch leave the document unchanged.
   */
  public void actionPerformed( ActionEvent e ) throws Exception {
    Document document = (Document) e.getSource();

    if( e.getActionCommand().equals( "AfterCreate" ) ) {
      Application application = document.getApplication();
      Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
      Document user = projectile.getUser();
      if( user != null ) {
        user.getValue( "Employee" );
        document.setValue( "Employee", new DocumentLink( user ) );
      }

      DateTime today = application.now();
      document.setValue( "Date", new Value( today, (byte)5 ) );
      // SellingPrice starts at 0 so that the first run of valid() replaces it with the linked
      // item's selling price.
      document.setValue( "SellingPrice", new Value( 0 ) );
      // CashUp, ReceiptDate and Status are each set only when hasValue reports the field on this
      // document, so layouts without them are left alone.
      if( document.hasValue("CashUp") ) {
        document.setValue( "CashUp", new Value( false ) );
      }
      if( document.hasValue("ReceiptDate") ) {
        document.setValue( "ReceiptDate", new Value( today, (byte)4 ) );
      }
      if( document.hasValue("Status") ) {
        document.setValue( "Status", new Value( "Not Included" ) );
      }
    }
    else if( e.getActionCommand().equals("OnChange_Item") ) {
      // Cost is copied only when an item is linked, the link resolves to a document and that
      // document has a Cost field; otherwise the current Cost stays.
      if( !document.getValue("Item").isNull() ) {
        Document itemDoc = document.followLink( "Item", false );
        if( itemDoc != null && itemDoc.hasValue("Cost") ) {
          document.setValue( "Cost", itemDoc.getValue("Cost") );
        }
      }
    }
    else if( e.getActionCommand().equals( "ValidityChecking" ) ) {
      valid( document );
    }
    else if( e.getActionCommand().equals( "AcceptChange" ) ) {
      acceptChange( document );
    }
    else if( e.getActionCommand().equals( "BeforeInsert" )
      || e.getActionCommand().equals( "BeforeUpdate" )
    ) {
      Application application = document.getApplication();
      // Rights are created only for sheets linked to a project; a DataNotFoundException is ignored
      // and other datastore failures are only logged, so neither stops the insert or update.
      if( document.getValue("Project").documentLinkValue() != null ) {
        try {
          new ItemSheet( document ).createRights( false );
        }
        catch( DataNotFoundException ex ) {
  //        might not be in the correct group, create should then be prohibited
        }
        catch( DatastoreException ex ) {
          application.log( ex );
        }
      }
    }
    else if( e.getActionCommand().equals( "AfterInsert" ) ) {
      // nothing here
    }
    else if( e.getActionCommand().equals( "BeforeDelete" ) ) {
    }
  }


  /**
   * Recalculates AmountTotal in every case, then returns false and stores the merged validity when
   * any check reports a problem, true otherwise.
   */
  protected boolean valid( Document document ) {
    Application application = document.getApplication();
    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate( document );

    // calculate the AmountTotal

    // first get the SellingPrice
    // either from stored value or from item
    DocumentLink link = document.documentLinkValue( "Item" );
    double sellingPrice = 0;
    double mySellingPrice = document.doubleValue( "SellingPrice" );
    double number          = document.doubleValue("Number");
    // Number2 and Number3 default to 1 so a hidden or empty factor leaves the product unchanged;
    // Number has no such default.
    double number2         = 1;
    double number3         = 1;

    if ( document.isVisible( document.getIndex( "Number2" ) ) ) {
      if ( !document.getValue("Number2").isNull() ) number2 = document.doubleValue("Number2");
    }
    if ( document.isVisible( document.getIndex( "Number3" ) ) ) {
      if ( !document.getValue("Number3").isNull() ) number3 = document.doubleValue("Number3");
    }
    Document item = null;

    // If loading the item fails, the exception goes to handleException and item stays null, so
    // only the sheet's own SellingPrice is used.
    try {
      item = application.getDocument( link );
    }
    catch( DatastoreException ex ) {
      application.handleException( ex );
    }
    catch( AccessException ex ) {
      application.handleException( ex );
    }

    if( item != null ) {
      Value selling = item.getValue("SellingPrice");
      sellingPrice = selling.doubleValue();

      // A nonzero SellingPrice on the sheet wins over the item's; only a zero value, as set on
      // creation, is replaced and written back.
      if( mySellingPrice == 0 ) {
        document.setValue( "SellingPrice", new Value( sellingPrice ) );
        mySellingPrice = sellingPrice;
      }
    }

    // Example: SellingPrice 12.5, Number 4, Number2 hidden and Number3 2 give 12.5 * 4 * 1 * 2 =
    // 100.
    sellingPrice = mySellingPrice * number * number2
      * number3;
    Value v = new Value( sellingPrice );
    v.round( 6 );
    document.getValue( "AmountTotal" ).setValue( v.doubleValue() );

    if( document.getState() != 0 ) {
      Document original = null;

      // The copy is cloned and then reloaded, so its AmountTotal holds the stored value rather
      // than the edit in progress.
      original = new DocumentImpl( document );
      try {
        original.cloneFrom( document, true, false );
        original.reload();
      }
      catch( DatastoreException ex ) {
        application.handleException( ex );
      }
      Value originalAmountTotal = new Value( original.doubleValue( "AmountTotal" ) );
      originalAmountTotal.round( 2 );
      Value amountTotal         = new Value( document.doubleValue( "AmountTotal" ) );
      amountTotal.round( 2 );

      // Example: stored total 100.00, edited 120.00 and CashUp true put an error on AmountTotal;
      // with CashUp empty or false the change passes.
      if( amountTotal.compareTo( (byte)0, originalAmountTotal ) == false ) {
        boolean isBilled = false;
        if( document.getValue( "CashUp" ) != null && !document.getValue( "CashUp" ).isNull() ) {
          isBilled = document.booleanValue( "CashUp" );
        }else {
          isBilled = false;
        }

        if( isBilled ) {
          String message = application.getCaption( "Error", "This item sheet has already been invoiced and may not be altered" );
          // A validity is created when the validator returned none, so the field error has an
          // object to be recorded in.
          if( validity == null ) {
            validity = new DocumentValidity( document, (byte)2, null );
          }
          validity.invalidateField( "AmountTotal", (byte)2, message );
        }
      }
    }
    // now accept changes of AmountTotal
    acceptChange( document );

    // The validator result and the document's own validity are combined; any non-null result is
    // stored on the document.
    if( validity == null ) validity = document.getValidity();
    else validity.add( document.getValidity() );
    if( validity != null ) {
      document.setValidity( validity );
      return false;
    }

    return true;
  }


  protected boolean acceptChange( Document document ) {
    DocumentValidity validity = null;

    if( validity != null ) {
      document.setValidity( validity );
      return false;
    }

    return true;
  }
}
