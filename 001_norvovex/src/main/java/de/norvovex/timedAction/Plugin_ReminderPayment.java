/*
 * Queues payment reminders for billed invoices whose first recorded payment falls short of the
 * invoice total. getSources gathers ForeignInvoice and InvoiceHeader documents with status Billed.
 * performAction compares InvoiceTotal with the Receipt of the first payment and rounds the gap to
 * two places. If the gap is positive, it adds one mail per recipient to mailTable through the
 * server's TimedActionManager. The amounts are formatted by the application's MoneyExchange and
 * labelled with the PrintConstant of Projectile's default currency, both fetched from application
 * data on every call.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.EMailException;

import de.norvovex.projectile.Projectile;

import java.util.Hashtable;

class Plugin_ReminderPayment implements TimedActionPlugin
{
    protected TimedAction2 timedActions;
    protected TimedActionManager manager;

    public Plugin_ReminderPayment( Application application, TimedAction2 timedActions )
    {
        manager = Server.getServer().getTimedActionManager();
        this.timedActions = timedActions;
    }

    public boolean doesHandle( Document action )
    {
        // Matches only this exact Option text; a missing or null Option returns false.
        if( action.hasValue( "Option" ) && action.stringValue( "Option" ) != null && action.stringValue( "Option" ).equals( "Reminder Payment" ) )
        { return true; }

        return false;
    }

    public boolean isActionSplittedByUsers( Document action )
    { return false; }

    public CollectionDocument getRecipients( Application application, Document action, Document source )
    { return timedActions.getEmployees( application, action ); }


    public void performAction( Application application, Document action, Document source, CollectionDocument recipients, Hashtable mailTable )
    {
        // Both objects are read from application data and cast without checks. Projectile and
        // MoneyExchange must therefore be registered under these keys before the action runs.
        Projectile projectile = (Projectile)application.getData( "Projectile" );
        String currency = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
        MoneyExchange moneyExchange = (MoneyExchange)application.getData( "MoneyExchange" );

        Value paymentValue = null;
        // Foreign invoices keep their payments in ForeignPayments, and every other type keeps them
        // in Payments; getSources only ever returns these two types.
        if( source.getType().equals( "ForeignInvoice" ) )
        { paymentValue = source.getValue( "ForeignPayments" ); }
        else
        { paymentValue = source.getValue( "Payments" ); }

        Collection payments = paymentValue.collectionValue();

        double amount = source.doubleValue( "InvoiceTotal" );

        // Only the first entry of the payment collection is read. Without one, nothing counts as
        // received, so the whole invoice total is open.
        DocumentLink paymentLink = payments.size() > 0 ? payments.get( 0 ).documentLinkValue() : null;
        if( paymentLink != null ) paymentLink.setAccessControl( false );
        Document payment = null;

        // Any failure while loading the payment goes to handleException and ends the method, so
        // that invoice sends no reminder on this run.
        try
        { payment = paymentLink == null ? null : application.getDocument( paymentLink ); }
        catch( Exception ex )
        {
            application.handleException( ex );
            return;
        }

        // With no payment link, payed is 0.0. For example, a total of 250.00 with a first Receipt
        // of 200.00 gives diff 50.00, which triggers the mail.
        double payed = paymentLink == null ? 0.0 : payment.doubleValue( "Receipt" );
        double diff = amount - payed;

        // Rounding to two places keeps floating-point residue from deciding the sign. Example:
        // 100.00 received against 100.004 gives 0.004, which rounds to 0.0, so no mail is sent.
        Value temp = new Value( diff );
        temp.round( 2 );
        diff = temp.doubleValue();

        // An exact or higher payment leaves diff at or below zero, and nothing is queued.
        if( diff > 0 )
        {
            for( int i = 0; i < recipients.getDocumentCount(); i++ )
            {
                // The body shows the total, the amount received and amount - payed. That last
                // value has the same sign as diff.
                try
                { manager.addMail( mailTable, recipients.getDocumentLink( i ), application.getCaption( "TimedActions", "Reminder Payment" ), source.getDisplayName(), new StringBuffer().append( source.getDisplayName() ).append( "\n" ).append( application.getCaption( "Document", "InvoiceTotal" ) ).append( ": " ).append( moneyExchange.format( amount, moneyExchange.getDefaultCurrency() ) ).append( " " ).append( currency ).append( "\n" ).append( application.getCaption( "TimedActions", "Received" ) ).append( ": " ).append( moneyExchange.format( payed, moneyExchange.getDefaultCurrency() ) ).append( " " ).append( currency ).append( "\n" ).append( application.getCaption( "Document", "Difference" ) ).append( ": " ).append( moneyExchange.format( amount - payed, moneyExchange.getDefaultCurrency() ) ).append( " " ).append( currency ).append( "\n" ).toString() ); }
                catch( EMailException ex )
                { ExceptionHandler.handle( ex ); }
            }
        }
    }

    public void performAction( Application application, Document action, Document source, DocumentLink recipient, Hashtable mailTable ) {}


    public CollectionDocument getSources( Application application, Document action )
    {
        Query q = new Query();
        q.setAccessControl( false );
        // The same Query object serves both runs and only its type changes. The InvoiceStatus =
        // Billed expression therefore filters the ForeignInvoice run and the InvoiceHeader run
        // alike.
        q.setType( "ForeignInvoice" );
        q.add( Query.exp( "InvoiceStatus", "=", new Value( "Billed" ) ) );

        CollectionDocument allDocuments = application.performQuery( q );
        q.setType( "InvoiceHeader" );
        // The InvoiceHeader results are appended to the ForeignInvoice collection, which is
        // returned as the one list of sources.
        allDocuments.add( application.performQuery( q ), false );

        return allDocuments;
    }
}
