/*
 * Handles validation for damage documents. ValidityChecking runs valid, AcceptChange runs
 * acceptChange, and every other command passes through without effect. valid merges
 * DocumentValidator output with the document's own validity and writes back any non-null result.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

public class ActionListener_Damage implements ExtendedActionListener {

    public void actionPerformed( ActionEvent e ) throws Exception {

        Document document = ( Document )e.getSource();

        if ( e.getActionCommand().equals( "ValidityChecking" ) ) {
            valid( document );
        }
        else if ( e.getActionCommand().equals( "AcceptChange" ) ) {
            acceptChange( document );
        }
    }

    protected boolean valid( Document document ) {

        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity
                = validator.validate( document );

        acceptChange( document );

        // A null result from the validator falls back to the document's existing validity.
        // Otherwise both are combined into the validator's object.
        if ( validity == null ) {
            validity = document.getValidity();
        }
        else {
            validity.add( document.getValidity() );
        }

        // When neither source reports anything, the document is left untouched and true is
        // returned.
        if ( validity != null ) {
            document.setValidity( validity );

            return false;
        }
        else {
            return true;
        }
    }

    protected boolean acceptChange( Document document ) {
        DocumentValidity validity = null;
        if ( validity != null ) {
            document.setValidity( validity );
            return false;
        }
        else {
            return true;
        }
    }
}
