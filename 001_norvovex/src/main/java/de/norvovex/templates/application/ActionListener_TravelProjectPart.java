/*
 * Handles events on a TravelProjectPart document, which links to a Travel and a Project and
 * carries a Percentage. On ValidityChecking it adds this part's Percentage to those of the other
 * parts that the query returns for the same travel and marks Percentage when the total exceeds
 * 100. After an update it checks whether every part of the travel has CashUp set and writes that
 * result into CashUp of the linked travel. Both queries run with access control switched off.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

public class ActionListener_TravelProjectPart implements ExtendedActionListener
{
    public void actionPerformed( ActionEvent e ) throws Exception
    {
        // The event source must be a Document; any other source makes this cast throw
        // ClassCastException.
        Document document = (Document) e.getSource();

        if ( e.getActionCommand().equals( "AfterCreate" ) )
        {
        }
        else
            // check state
            if ( e.getActionCommand().equals( "ValidityChecking" ) )
                valid( document );

            else
                // adapt entries if necessary
                if ( e.getActionCommand().equals( "AcceptChange" ) )
                    acceptChange( document );
                else
                    if ( e.getActionCommand().equals( "AfterUpdate" ) )
                    {
                        // cash up mark in original travel document
                        Application application = document.getApplication();
                        // dependent travel parts
                        Query query = new Query();
                        query.setAccessControl( false );
                        query.setDocumentType( "TravelProjectPart" );
                        // same travel
                        query.add( Query.exp( "Travel", "=", document.getValue( "Travel" ) ) );
                        // Collects all parts that share this part's Travel value.
                        CollectionDocument parts = application.performQuery( query );
                        // calculate cash up
                        boolean allBilled = true;
                        // If the query returns no parts, allBilled stays true and the travel is
                        // marked as cashed up.
                        for ( int i = 0; i < parts.getDocumentCount(); i++ )
                        {
                            // iterate over appendant document records
                            Document partDoc = parts.getDocument( i );
                            if ( !partDoc.booleanValue( "CashUp" ) )
                                allBilled = false;
                        }
                        // original travel
                        try
                        {
                            // Only the Default datastore has its actions switched off around the
                            // save of the travel, and the finally block switches them back on even
                            // when loading or saving fails.
                            application.getDatastore( "Default" ).activateActions( false );
                            // load old doc from DB
                            Document travelDoc = null;
                            DocumentLink link = document.documentLinkValue( "Travel" );
                            link.setAccessControl( false );
                            travelDoc = application.getDocument( link );
                            // A travel that does not load leaves CashUp unchanged.
                            if ( travelDoc != null )
                            {
                                // set cash up
                                travelDoc.setValue( "CashUp", allBilled );
                                // change data
                                travelDoc.save( true );
                            }
                        }
                        catch ( DatastoreException ex )
                        {
                            application.handleException( ex );
                        }
                        finally
                        {
                            application.getDatastore( "Default" ).activateActions( true );
                        }
                    }
    }

    /**
     * Returns true only when neither the standard checks nor the percentage rule produced a
     * validity; otherwise it stores the validity on the document and returns false.
     */
    protected boolean valid( Document document )
    {
        Application application = document.getApplication();

        // default validation
        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity = validator.validate( document );

        // now adapt entries
        acceptChange( document );

        if ( validity == null )
            validity = document.getValidity();
        else
            validity.add( document.getValidity() );

        // additional properties

        // percentages
        // dependent travel parts
        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( "TravelProjectPart" );
        // same travel
        query.addQueryExpression( new QueryExpression( "Travel", (byte) 0, document.getValue( "Travel" ) ) );
        // other projects
        query.addQueryExpression( new QueryExpression( "Project", (byte) 1, document.getValue( "Project" ) ) );
        // With access control off, parts of the travel count here regardless of the current user's
        // rights.
        CollectionDocument result = application.performQuery( query );
        // For example 60 here plus 30 and 20 from the returned parts gives 110, which exceeds 100
        // and marks Percentage; a total of exactly 100 passes.
        double sumPercent = 0;
        // add this percentage
        if ( document.getValue( "Percentage" ) != null && !document.getValue( "Percentage" ).isNull() )
            sumPercent += document.doubleValue( "Percentage" );
        // sum up dependent records
        for ( int i = 0; i < result.getDocumentCount(); i++ )
        {
            // iterate over appendant document records
            Document recipientDoc = result.getDocument( i );
            // An empty Percentage counts as 0.
            if ( recipientDoc.getValue( "Percentage" ) != null && !recipientDoc.getValue( "Percentage" ).isNull() )
                sumPercent += recipientDoc.doubleValue( "Percentage" );
        }
        // test if sum exceeds rule
        if ( sumPercent > 100 )
        {
            // invalidate entry
            if ( validity == null )
                validity = new DocumentValidity( application, (byte) 2, null );
            validity.invalidateField( "Percentage", (byte) 2, application.getCaption( "Error",
                    "The sum of percentages for the travel parts may not exceed 100%" ) );
        }

        if ( validity == null )
            return true;

        // invalid
        document.setValidity( validity );
        return false;
    }

    /**
     * With validity initialised to null it returns true without touching the document; valid calls
     * it before merging the document's validity.
     */
    protected boolean acceptChange( Document document )
    {
        // validity
        DocumentValidity validity = null;

        // return
        if ( validity == null )
            return true;

        document.setValidity( validity );
        return false;
    }
}
