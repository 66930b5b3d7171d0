/*
 * Reacts to document events for notes. After creation it stamps the current user as Employee and
 * the current time as Created. When the linked Document changes, it sets ID to the number of notes
 * linked to that same document. After a delete, update or insert, it asks the view showing the
 * linked document to redisplay. The valid and acceptChange helpers combine validator results with
 * the document's own validity, following the pattern of the other template listeners.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Document ActionListener for template 'Note'.<p>
 */
public class ActionListener_Note implements ExtendedActionListener {

    public void actionPerformed( ActionEvent e ) throws Exception {

        Document document = (Document)( e.getSource() );
        Application application = document.getApplication();

        if( e.getActionCommand().equals( "AfterCreate" ) ) {
            Projectile projectile = (Projectile)application.getData( "Projectile" );
            Document employee = projectile.getUser();
            document.setValue( "Employee", new Value( new DocumentLink( employee ) ) );
            document.setValue( "Created", new Value( application.now() ) );

        } else if( e.getActionCommand().equals( "OnChange_Document" ) ) {
            // Access control is switched off so that notes the current user cannot read are still
            // counted. For example, if the query finds three notes pointing at the same document,
            // ID becomes 3.
            Query q = new Query();
            q.setAccessControl( false );
            q.setDocumentType( "Note" );
            q.add( Query.exp( "Document", "=", document.getValue( "Document" ) ) );
            document.setValue( "ID", application.performQuery( q ).getDocumentCount() );

         } else if( ( e.getActionCommand().equals( "AfterDelete" ) ) ||
                    ( e.getActionCommand().equals( "AfterUpdate" ) ) ||
                    ( e.getActionCommand().equals( "AfterInsert" ) ) ) {
            // Refresh the view showing the linked document, if any
            View v = application.getViewManager().getViewForDocument( document.documentLinkValue( "Document" ) );
            // No view may be open for the linked document, and in that case no redisplay is
            // requested.
            if( v != null ) {
                application.performViewAction( v, "actionEvent:redisplay" );
            }
         }
      }


    /**
     * Check the validity of the document.
     */
    protected boolean valid( Document document ) {

        Application application = document.getApplication();
        Projectile projectile = (Projectile)application.getData( "Projectile" );

        DocumentValidator validator = new DocumentValidator();

        DocumentValidity validity = validator.validate( document );

        acceptChange( document );

        // A null validity means no problems. The validator's result, if any, is merged with the
        // validity already set on the document, and false is returned whenever either of them
        // reported something.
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
        DocumentValidity validity = null;
        if( validity != null ) {
            document.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }


}
