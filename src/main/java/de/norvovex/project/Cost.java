package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;

/**
 * Wraps a cost document
 */
public class Cost
{



    /**
     * The application of the cost document
     */
    protected Application application;


    /**
     * The current {@link Document} object 
     */
    protected Document costDocument;



    /**
     * The application is taken from the document, so costDocument must not be null.
     */
    public Cost ( Document costDocument )
    {

        this.costDocument = costDocument;
        this.application = costDocument.getApplication();

    }




    /**
     * Collects links to the subcosts, optionally including this cost
     */
    public Collection getSubcosts ( boolean includeThis, boolean deep )
    {

        Collection result  = new Collection( application );


        // This cost is added before any subcost, so with includeThis the result always starts with
        // its own link.
        if ( includeThis )
            result.add( new Value( new DocumentLink( costDocument ) ), (byte) 1 );


        getSubcosts( costDocument, result, deep );


        return result;

    }




    /**
     * Adds links depth-first, each before its own subcosts. A cost without a Subcosts collection
     * adds nothing.
     */
    private void getSubcosts( 
            Document costDocument, 
            Collection result,
            boolean deep )
    {

        Collection subcosts = 
            costDocument.
                getValue( "Subcosts" ).
                    collectionValue();

        for ( int linksIndex = 0; subcosts != null && linksIndex < subcosts.size(); linksIndex++ )
        {

            DocumentLink subcostLink = 
                subcosts.
                    get( linksIndex ).
                        documentLinkValue();

            // Access control is turned off on the stored link, so later lookups through the result
            // are not checked.
            subcostLink.setAccessControl( false );


            // add to result
            result.add( new Value( subcostLink ), (byte) 1 );

            if ( deep )
            {

                // Add subcosts of subcost
                try
                {

                    Document subcost = application.getDocument( subcostLink );
                    getSubcosts( subcost, result, deep );

                }
                catch ( AccessException ex )
                {

                    // inaccessible subcosts are skipped

                }
                catch ( DatastoreException ex )
                {

                    ExceptionHandler.handle( ex );

                }

            }

        }

    }




    /**
     * Delivers the top cost, means the uppermost parent cost
     */
    public static Document getTopCost ( Application application, DocumentLink costLink, boolean useAccessControl )
    {

        Document topCost = null;
        if ( costLink != null )
        {

            Document cost = null;

            // This changes the caller's link object, not a copy.
            costLink.setAccessControl( useAccessControl );

            try
            {

                cost = application.getDocument( costLink );

            }
            catch ( AccessException ex )
            {

                application.handleException( ex );

            }
            catch ( DataNotFoundException ex )
            {

                application.handleException( ex );

            }

            if ( cost != null )
                topCost = getTopCost( cost, useAccessControl );

        }


        return topCost;

    }




    /**
     * Returns null when the cost is null, has no ParentCost, or the parent cannot be read.
     */
    public static Document getParent( Document cost, boolean useAccessControl )
    {

        Document parentCost = null;
        if ( cost != null && cost.hasValue( "ParentCost" ) && 
                                !cost.getValue( "ParentCost" ).isNull() )
        {

            Application application = cost.getApplication();

            DocumentLink costLink = cost.documentLinkValue( "ParentCost" );
            costLink.setAccessControl( useAccessControl );

            try
            {

                parentCost = application.getDocument( costLink );

            }
            catch ( AccessException ex )
            {

                application.handleException( ex );

            }
            catch ( DataNotFoundException ex )
            {

                application.handleException( ex );

            }

        }

        return parentCost;

    }




    public static Document getTopCost ( Document cost, boolean useAccessControl )
    {

        Document topCost = null;
        if ( cost != null ) 
        {

            Application application = cost.getApplication();
            
            Document parentCost = cost;
            // Each step looks the parent up twice. A failed lookup ends the climb at the last
            // readable cost, and a cost without a parent is its own top.
            while ( getParent( parentCost, useAccessControl ) != null )
            {

                parentCost = getParent( parentCost, useAccessControl );

            }

            topCost = parentCost;

        }


        return topCost;

    }






    /**
     * Takes over the accounts of the cost linked in the document's Cost field (called when the
     * user confirms that field, e.g. on a drive): the cost's Datev cost account goes into the
     * document's Account, its value added tax into the document's ValueAddedTax. A subcost
     * without own value takes it from the nearest parent cost that has one. Fields the document
     * does not have are left out; without a readable cost nothing changes. The view is
     * redisplayed when something was set.
     */
    public static void loadAccounts ( Document document, View view )
    {

        if ( document == null || !document.hasValue( "Cost" ) || document.getValue( "Cost" ).isNull() )
        {
            return;
        }

        Application application = document.getApplication();
        Document cost = null;
        try
        {
            DocumentLink costLink = document.documentLinkValue( "Cost" );
            costLink.setAccessControl( false );
            cost = application.getDocument( costLink );
        }
        catch ( AccessException ex )
        {
            application.handleException( ex );
        }
        catch ( DataNotFoundException ex )
        {
            application.handleException( ex );
        }
        if ( cost == null )
        {
            return;
        }

        boolean changed = false;
        if ( document.hasValue( "Account" ) )
        {
            Value account = findInherited( cost, "DatevCostAccount" );
            if ( account != null )
            {
                document.setValue( "Account", account );
                changed = true;
            }
        }
        if ( document.hasValue( "ValueAddedTax" ) )
        {
            Value tax = findInherited( cost, "ValueAddedTax" );
            if ( tax != null )
            {
                document.setValue( "ValueAddedTax", tax );
                changed = true;
            }
        }

        if ( changed && view != null )
        {
            view.redisplay();
        }

    }




    /**
     * The value of the field in the cost or, if empty there, in its nearest parent cost; null if
     * no cost up the chain has it.
     */
    private static Value findInherited ( Document cost, String field )
    {

        Document current = cost;
        while ( current != null )
        {
            if ( current.hasValue( field ) && !current.getValue( field ).isNull() )
            {
                return current.getValue( field );
            }
            current = getParent( current, false );
        }
        return null;

    }

}
