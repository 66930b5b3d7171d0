/*
 * Reminds recipients about running contracts that have no current invoice. getSources loads every
 * Contract whose DateBegin is on or before today and whose DateEnd is on or after today. For one
 * contract, performAction loads its Invoices links in order and stops at the first invoice whose
 * own DateBegin–DateEnd range contains now. Only if no invoice does is a mail queued for each
 * configured recipient. Invoices the user may not read are skipped, and datastore errors are
 * reported while the loop continues.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.timedaction.CollectedMails;
import com.infodesire.v20.timedaction.PlannedAction;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

public class Plugin_ReminderNewInvoiceForContract extends AbstractPlugin {

  public Plugin_ReminderNewInvoiceForContract( TimedActionPlugins timedActions ) {
    super( timedActions, "Reminder new invoice for contract", AbstractPlugin.RECIPIENTS_AS_DEFINED );
  }

  public void performAction( Application application, PlannedAction action, Document source, MailRecipient[] recipients, CollectedMails mails ) {

    ValueList invoices = source.collectionValue( "Invoices" );
    // now is the current moment as returned by Value.dateValue, used as the reference for both
    // invoice bounds.
    DateTime now = new Value( new DateTime() ).dateValue();

    boolean haveInvoice = false;
    for( int i = 0; i < invoices.size(); i++ ) {
      DocumentLink invoiceLink = invoices.get( i ).documentLinkValue();
      invoiceLink.setAccessControl( false );
      try {
        Document invoice = application.getDocument( invoiceLink );
        // Both bounds must be present and both are inclusive: an invoice running from day 1 to day
        // 31 still counts on day 31 because compare returns 0 and 0 >= 0 holds; an invoice missing
        // either date never counts.
        if ( (invoice.dateValue( "DateBegin" ) != null) && (invoice.dateValue( "DateBegin" )).compare( now ) <= 0 &&
             (invoice.dateValue( "DateEnd" ) != null) && (invoice.dateValue( "DateEnd" )).compare( now ) >= 0 ) {
          haveInvoice = true;
          break;
        }
      } catch ( DatastoreException ex ) {
        // After a datastore error the loop moves on to the next invoice instead of aborting.
        application.handleException( ex );
      } catch ( AccessException ex ) {
        // Invoice not readable due to access rights; it is skipped.
      }
    }

    // An empty Invoices list leaves haveInvoice false, so the reminder is sent.
    if ( !haveInvoice ) {
      // The body names the contract followed by the current date as formatted by
      // Value.stringValue.
      String message = source.getDisplayName() + " " + application.getCaption( "TimedActions", "has no invoice for" ) + " " + new Value( new DateTime(), (byte) 4 ).stringValue();
      for( int i = 0; i < recipients.length; i++ ) {
        mails.add( recipients[ i ], application.getCaption( "TimedActions", "Reminder new invoice for contract" ), source.getDisplayName(), message );
      }
    }

  }


  public void performAction( Application application, PlannedAction action, Document source, User recipient, CollectedMails mails ) {
  }


  @Override
  public Collection getSources( Application application, PlannedAction action ) {
    Query q = new Query();
    q.setAccessControl( false );
    q.setDocumentType( "Contract" );
    q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    // The contract filter uses the same inclusive rule as the invoice check: the contract must
    // have started by today and not yet ended.
    q.add( Query.exp( "DateBegin", "<=", new Value( new DateTime(), (byte) 4 ) ) );
    q.add( Query.exp( "DateEnd", ">=", new Value( new DateTime(), (byte) 4 ) ) );

    return application.performQuery( q ).toList();
  }

}
