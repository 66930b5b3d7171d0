/*
 * Handles document events for occupations. Changing the parent occupation on a document in state 0
 * copies the parent's three hourly prices into it. An update reloads the document. Deletion is
 * refused by an exception while any Job still links to this occupation. Validity checking and
 * change acceptance go through valid and acceptChange, which merge the DocumentValidator result
 * with the document's own validity.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;

/**
 * Document ActionListener for template 'Occupation'.<p>
 */
public class ActionListener_Occupation implements ExtendedActionListener {

    public void actionPerformed( ActionEvent e ) throws Exception {

        Document document = (Document)( e.getSource() );

        if( e.getActionCommand().equals( "AfterCreate" ) ) {

        } else if( e.getActionCommand().equals( "ValidityChecking" ) ) {
            valid( document );

        } else if( e.getActionCommand().equals( "AcceptChange" ) ) {
            acceptChange( document );

        } else if( e.getActionCommand().equals( "AfterInsert" ) ) {

        } else if( e.getActionCommand().equals( "AfterUpdate" ) ) {
            // Reloading after an update refreshes the in-memory document with the stored values.
            document.reload();

        } else if( e.getActionCommand().equals( "OnChange_ParentOccupation" ) ) {
            // Prices are only inherited while the state is 0 and a parent is linked. In any other
            // state the document keeps its own prices, so changing the parent then does not
            // overwrite them.
            if( ( document.getState() == 0 ) &&
                ( document.documentLinkValue( "ParentOccupation" ) != null ) ) {

                Application application = document.getApplication();
                // HourlyPrice, HourlyPriceInternal and HourlyPriceProduction are copied one to one
                // from the parent, replacing whatever this document held.
                Document parentOccupation = application.getDocument( document.documentLinkValue( "ParentOccupation" ) );
                document.setValue( "HourlyPrice", parentOccupation.getValue( "HourlyPrice" ) );
                document.setValue( "HourlyPriceInternal", parentOccupation.getValue( "HourlyPriceInternal" ) );
                document.setValue( "HourlyPriceProduction", parentOccupation.getValue( "HourlyPriceProduction" ) );
            }

        } else if( e.getActionCommand().equals( "BeforeDelete" ) ) {

            Application application = document.getApplication();

            // The query runs without access control, so Jobs hidden from the current user still
            // block the delete. It looks for Jobs whose Occupation field matches a link to this
            // document.
            Query query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "Job" );
            query.addQueryExpression( new QueryExpression(
                                          "Occupation",
                                          (byte)0,
                                          new Value( new DocumentLink( document ) ) ) );

            CollectionDocument result = application.performQuery( query );

            // A single matching Job is enough: the ApplicationException carries a localized Error
            // message and leaves the BeforeDelete handler by throwing.
            if( result.getDocumentCount() > 0 ) {
                throw new ApplicationException( new LocalizedString( "Error",
                                                "This occupation is already referenced in a job and cannot be deleted" ) );
            }
        }
    }


    /**
     * Check the validity of the document.
     */
    protected boolean valid( Document document ) {

        DocumentValidator validator = new DocumentValidator();

        DocumentValidity validity = validator.validate( document );

        acceptChange( document );

        // Merging keeps both sources: the validator result if present, extended with the
        // document's validity. Any non-null outcome is stored and yields false.
        if( validity == null ) {
            validity = document.getValidity();
        } else {
            validity.add( document.getValidity() );
        }
        if( validity != null ) {
            document.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }


    /**
     * User changed values in the document, need to do some processing
     */
    protected boolean acceptChange( Document document ) {

        DocumentValidity v = null;

        if( v != null ) {
            document.setValidity( v );
            return false;
        } else {
            return true;
        }
    }


}
