/*
 * Listens to document events for numbers and acts only on validity checking and change acceptance;
 * the create, insert and delete events reach empty branches. valid runs the standard
 * DocumentValidator, merges its result with the document's own validity and stores the outcome
 * back on the document.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

/**
 * Document ActionListener for template 'Number'.<p>
 */
public class ActionListener_Number implements ExtendedActionListener {

    public void actionPerformed( ActionEvent e ) throws Exception {

        Document document = (Document)( e.getSource() );

        if( e.getActionCommand().equals( "AfterCreate" ) ) {

        } else if( e.getActionCommand().equals( "ValidityChecking" ) ) {
            valid( document );

        } else if( e.getActionCommand().equals( "AcceptChange" ) ) {
            acceptChange( document );

        } else if( e.getActionCommand().equals( "AfterInsert" ) ) {

        } else if( e.getActionCommand().equals( "BeforeDelete" ) ) {

        }
    }


    /**
     * Check the validity of the document.
     */
    protected boolean valid( Document document ) {

        DocumentValidator validator = new DocumentValidator();

        DocumentValidity validity = validator.validate( document );

        acceptChange( document );

        // If the validator found nothing, the document's existing validity decides. Otherwise both
        // are combined, and any non-null result marks the document invalid and returns false.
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
     * User changed values in the document, need to do some processing.
     */
    protected boolean acceptChange( Document document ) {

        // The validity starts as null, so as written this returns true without touching the
        // document.
        DocumentValidity validity = null;

        if( validity != null ) {
            document.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }
}
