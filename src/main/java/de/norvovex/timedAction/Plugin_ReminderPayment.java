/*
 * Sends payment reminders for billed invoices that are not fully paid. getSources runs one query
 * twice, first for ForeignInvoice and then for InvoiceHeader, both filtered on InvoiceStatus
 * BILLED, and merges the results. For one invoice, performAction sums the Receipt of every linked
 * payment and subtracts that sum from InvoiceTotal. If the rounded difference is positive, it
 * queues a mail for each recipient. The mail lists the customer or supplier, the total, the amount
 * received and the difference, formatted through MoneyExchange and followed by the default
 * currency's PrintConstant.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.timedaction.CollectedMails;
import com.infodesire.v20.timedaction.PlannedAction;
import com.infodesire.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

public class Plugin_ReminderPayment extends AbstractPlugin {

  public Plugin_ReminderPayment( TimedActionPlugins timedActions ) {
    super( timedActions, "Reminder Payment", AbstractPlugin.RECIPIENTS_AS_DEFINED );
  }

  public void performAction( Application application, PlannedAction action, Document source, MailRecipient[] recipients, CollectedMails mails ) {

    Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
    // The PrintConstant of Projectile's default currency is appended as the currency label after
    // every formatted amount.
    String currency = projectile.getDefaultCurrency().stringValue( "PrintConstant" );

    MoneyExchange moneyExchange = (MoneyExchange)application.getData( "MoneyExchange" );

    Value paymentValue = null;
    // Foreign invoices keep their payments under ForeignPayments; every other type uses Payments.
    if ( source.getType().equals( "ForeignInvoice" ) ) {
      paymentValue = source.getValue( "ForeignPayments" );
    } else {
      paymentValue = source.getValue( "Payments" );
    }
    ValueList payments = paymentValue.collectionValue();

    double amount = source.doubleValue( "InvoiceTotal" );
    double paid = 0.0d;

    for ( int p = 0; p < payments.size(); p++ ) {

      DocumentLink paymentLink = payments.get( p ).documentLinkValue();
      paymentLink.setAccessControl( false );
      Document payment = null;
      try {
        // Any failure loading a payment aborts with no mail, so no reminder is built on a partial
        // sum.
        payment = application.getDocument( paymentLink );
        paid += payment.doubleValue( "Receipt" );
      } catch ( Exception ex ) {
        application.handleException( ex );
        return;
      }

    }

    double diff = amount - paid;

    Value temp = new Value( diff );
    // Rounding to two decimals keeps floating-point residue from triggering mail: total 100.00 and
    // receipts summing to 99.999 give 0.001, which rounds to 0.00 and sends nothing.
    temp.round( 2 );
    diff = temp.doubleValue();

    // A zero or negative difference (fully paid or overpaid) sends no mail.
    if ( diff > 0.0d ) {
      for( int i = 0; i < recipients.length; i++ ) {
        // customerDescription stays empty when no customer or supplier can be found, and the mail
        // is still sent.
        String customerDescription = "";
        // For InvoiceHeader the customer comes from the InvoiceHeader helper; otherwise the
        // Supplier link is followed, but only when it is set.
        if ( source.getType().equals( "InvoiceHeader" ) ) {
          InvoiceHeader invUtil = new InvoiceHeader( source );
          Document customerDoc = invUtil.getCustomer();
          if ( customerDoc != null ) {
            customerDescription = customerDoc.getDisplayName( false );
          }
        } else {
          // The invoice has the type "ForeignInvoice"
          if ( !source.getValue( "Supplier" ).isNull() ) {
            try {
              Document supplierDoc = source.followLink( "Supplier", false );
              if ( supplierDoc != null ) {
                customerDescription = supplierDoc.getDisplayName( false );
              }
            } catch ( AccessException ex ) {
              // Cannot retrieve the supplier using the access rights of the current user;
              // silently ignored
            } catch ( DatastoreException ex ) {
              // A datastore error is logged and the supplier line is sent with an empty name.
              application.log( ex );
            }
          }
        }
        String message = source.getDisplayName() + "\n";
        // Customer label for InvoiceHeader, Supplier label for ForeignInvoice; any other type gets
        // no counterparty line.
        if ( source.getType().equals( "InvoiceHeader" ) ) {
          message += application.getCaption( "Chart", "CustomerOffer" ) + ": " + customerDescription + "\n";
        } else {
          if ( source.getType().equals( "ForeignInvoice" ) ) {
            message += application.getCaption( "Document", "Supplier" ) + ": " + customerDescription + "\n";
          }
        }
        // All three amounts are formatted in MoneyExchange's default currency.
        message += application.getCaption( "Document", "InvoiceTotal" ) + ": " + moneyExchange.format( amount, moneyExchange.getDefaultCurrency() ) + " "+ currency + "\n" +
                   application.getCaption( "TimedActions", "Received" ) + ": " + moneyExchange.format( paid, moneyExchange.getDefaultCurrency() ) + " " + currency + "\n" +
                   application.getCaption( "Document", "Difference" ) + ": " + moneyExchange.format( amount - paid, moneyExchange.getDefaultCurrency() ) + " " + currency + "\n";
        mails.add( recipients[ i ], application.getCaption( "TimedActions", "Reminder Payment" ), source.getDisplayName(), message );
      }
    }

  }


  public void performAction( Application application, PlannedAction action, Document source, User recipient, CollectedMails mails ) {
  }


  @Override
  public Collection getSources( Application application, PlannedAction action ) {

    Query q = new Query();
    q.setAccessControl( false );
    q.setType( "ForeignInvoice" );
    // The status is compared as the string form of InvoiceStatus.BILLED.
    q.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
    CollectionDocument allDocuments = application.performQuery( q );

    // The same Query object is reused, so the BILLED expression still applies to the InvoiceHeader
    // run.
    q.setType( "InvoiceHeader" );
    allDocuments.add( application.performQuery( q ), false );

    return allDocuments.toList();
  }

}
