/*
 * Sends a reminder for each contract in force today that has no invoice whose date range covers
 * the present moment. getSources selects Contract documents whose DateBegin and DateEnd enclose
 * the current date. For each such contract, performAction walks its Invoices collection. If no
 * invoice covers now, it queues one mail per recipient into the shared mailTable through the
 * server's TimedActionManager. The CollectionDocument overload of performAction holds all the
 * work.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.EMailException;

import java.util.Hashtable;

class Plugin_ReminderNewInvoiceForContract implements TimedActionPlugin
{
    protected TimedAction2 timedActions;
    protected TimedActionManager manager;

    public Plugin_ReminderNewInvoiceForContract( Application application, TimedAction2 timedActions )
    {
        manager = Server.getServer().getTimedActionManager();
        this.timedActions = timedActions;
    }

    public boolean doesHandle( Document action )
    {
        // Matches only this exact Option text; a missing or null Option yields false instead of
        // throwing.
        if( action.hasValue( "Option" ) && action.stringValue( "Option" ) != null && action.stringValue( "Option" ).equals( "Reminder new invoice for contract" ) )
        { return true; }

        return false;
    }

    public boolean isActionSplittedByUsers( Document action )
    { return false; }

    /**
     * The source contract is not passed on, so every contract of one action gets the same employee
     * list from TimedAction2.getEmployees.
     */
    public CollectionDocument getRecipients( Application application, Document action, Document source )
    { return timedActions.getEmployees( application, action ); }


    public void performAction( Application application, Document action, Document source, CollectionDocument recipients, Hashtable mailTable )
    {
        Collection invoices = source.collectionValue( "Invoices" );
        DateTime now = new Value( new DateTime() ).dateValue();
        boolean haveInvoice = false;

        for( int i = 0; i < invoices.size(); i++ )
        {
            DocumentLink invoiceLink = invoices.get( i ).documentLinkValue();
            // Access control is turned off on each link so the invoice loads regardless of the
            // current user's rights; an AccessException is still caught below and just skips that
            // invoice.
            invoiceLink.setAccessControl( false );

            try
            {
                Document invoice = application.getDocument( invoiceLink );
                // An invoice counts only if both dates are set and DateBegin <= now <= DateEnd.
                // For example, an invoice running from the first to the last day of the current
                // month ends the search, while one without a DateEnd never does.
                if( invoice.dateValue( "DateBegin" ) != null && invoice.dateValue( "DateBegin" ).compare( now ) <= 0 )
                {
                    if( invoice.dateValue( "DateEnd" ) != null && invoice.dateValue( "DateEnd" ).compare( now ) >= 0 )
                    {
                        haveInvoice = true;
                        break;
                    }
                }
            }
            catch( DatastoreException ex )
            { application.handleException( ex ); }
            catch( AccessException ex ) {}
        }

        // haveInvoice also stays false when Invoices is empty or every invoice failed to load, so
        // such contracts get a reminder too.
        if( !haveInvoice )
        {
            // The body is the contract name, the caption, and today's date rendered through Value
            // with the same (byte)4 argument that getSources uses.
            String message = new StringBuffer().append( source.getDisplayName() ).append( " " ).append( application.getCaption( "TimedActions", "has no invoice for" ) ).append( " " ).append( new Value( new DateTime(), (byte)4 ).stringValue() ).toString();

            for( int i = 0; i < recipients.getDocumentCount(); i++ )
            {
                try
                { manager.addMail( mailTable, recipients.getDocumentLink( i ), application.getCaption( "TimedActions", "Reminder new invoice for contract" ), source.getDisplayName(), message ); }
                catch( EMailException ex )
                { ExceptionHandler.handle( ex ); }
            }
        }
    }

    /**
     * Left empty, because the reminder logic lives in the CollectionDocument overload above.
     */
    public void performAction( Application application, Document action, Document source, DocumentLink recipient, Hashtable mailTable ) {}

    public CollectionDocument getSources( Application application, Document action )
    {
        // Access control is off and SQL_LoadAll is set, and both date bounds use the current date.
        // Only contracts whose DateBegin is on or before today and whose DateEnd is on or after
        // today are returned.
        Query q = new Query();
        q.setAccessControl( false );
        q.setDocumentType( "Contract" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        q.add( Query.exp( "DateBegin", "<=", new Value( new DateTime(), (byte)4 ) ) );
        q.add( Query.exp( "DateEnd", ">=", new Value( new DateTime(), (byte)4 ) ) );

        return application.performQuery( q );
    }
}
