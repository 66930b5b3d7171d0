/*
 * Validates customer-wise occupation documents. The ValidityChecking command runs valid and
 * AcceptChange runs acceptChange. AfterInsert, BeforeDelete and BeforeInsert are matched but do
 * nothing, and any other command is ignored. valid merges DocumentValidator output with the
 * document's own validity and stores the combined result on the document.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_CustomerwiseOccupation implements ExtendedActionListener {

    public void actionPerformed( ActionEvent e ) throws Exception {

        Document document = ( Document )e.getSource();

        if ( e.getActionCommand().equals( "ValidityChecking" ) ) {
            valid( document );
        }
        else if ( e.getActionCommand().equals( "AcceptChange" ) ) {
            acceptChange( document );
        }
        else if ( e.getActionCommand().equals( "AfterInsert" ) ||
                e.getActionCommand().equals( "BeforeDelete" ) ||
                e.getActionCommand().equals( "BeforeInsert" ) ) {
        }
    }

    protected boolean valid( Document document ) {
        Application application = document.getApplication();

        Projectile projectile
                = ( Projectile )application.getComponentOfType( Projectile.class );


        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity
                = validator.validate( document );

        acceptChange( document );

        // When the validator returns null, the document's existing validity is used as is.
        // Otherwise the existing validity is added into the validator's result.
        if ( validity == null ) {
            validity = document.getValidity();
        }
        else {
            validity.add( document.getValidity() );
        }


        // Any non-null merged validity counts as a failure here, whatever its level. It is stored
        // on the document and false is returned.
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
