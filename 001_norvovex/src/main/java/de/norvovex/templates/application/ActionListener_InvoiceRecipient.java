package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.project.InvoiceRecipient;

import java.awt.event.ActionEvent;

/**
  * An extended action listener
  */
public class ActionListener_InvoiceRecipient implements ExtendedActionListener {

        /** 
          * Constructs a new ActionListener_InvoiceRecipient 
          */
        public ActionListener_InvoiceRecipient () {
        }

        /** 
          * Performs an action on a document
          * @param e The event to be handeled (Command field must contain a project specified command)
          */
        public void actionPerformed ( ActionEvent e ) throws Exception {

                // The event source must be a Document, or this cast throws ClassCastException.
                Document document = (Document) e.getSource ();

                // dispatch events
                if ( e.getActionCommand () . equals ( "AfterCreate" ) ) {}
                else
                    if ( e.getActionCommand () . equals ( "ValidityChecking" ) ) {
                    valid ( document );
                }
                else
                    if ( e.getActionCommand () . equals ( "AcceptChange" ) ) {
                    acceptChange ( document );
                }
                else
                    if ( e.getActionCommand () . equals ( "BeforeInsert" ) ) {

                    // access for employees of involved manager
                    new InvoiceRecipient ( document ) . createRights ();
                }
                else
                    if ( e.getActionCommand () . equals ( "BeforeDelete" ) ) {
                }
            }

        /** 
          * Checks a document 
          * @param document The document to be checked
          */
        protected boolean valid ( Document document ) {

                Application application = document.getApplication ();

                // check self 
                DocumentValidator validator = new DocumentValidator ();
                DocumentValidity validity = validator.validate ( document );
                acceptChange ( document );
                if ( validity == null )
                    validity = document.getValidity ();
                else
                    validity.add ( document.getValidity () );

                // other recipients of the same project (with a different customer)
                Query query = new Query ();
                // Access control is switched off, so recipients the current user cannot see still
                // count toward the total.
                query.setAccessControl ( false );
                query.setDocumentType ( "InvoiceRecipient" );
                query.addQueryExpression ( new QueryExpression ( "Project", (byte) 0, document.getValue ( "Project" ) ) );
                query.addQueryExpression ( new QueryExpression ( "Customer", (byte) 1, document.getValue ( "Customer" ) ) );

                CollectionDocument result = application.performQuery ( query );

                // get sum of percentages for the project
                double sumPercent = 0;
                // A missing or null percentage counts as 0. Example: 60 on this recipient plus 30
                // and 20 on the others gives 110, which fails. A total of exactly 100 passes.
                if ( document.getValue ( "Percentage" ) != null && !document.getValue ( "Percentage" ) . isNull () ) {
                    sumPercent += document.doubleValue ( "Percentage" );
                }
                for ( int i = 0 ; i < result.getDocumentCount () ; i++ ) {
                    Document recipientDoc = result.getDocument ( i );
                    if ( recipientDoc.getValue ( "Percentage" ) != null && !recipientDoc.getValue ( "Percentage" ) . isNull () ) {
                        sumPercent += recipientDoc.doubleValue ( "Percentage" );
                    }
                }

                // if sum of percentages is > 100
                if ( sumPercent > 100 ) {
                    if ( validity == null )
                        validity = new DocumentValidity ( application, (byte) 2, null );
                    // The message is looked up as a caption, so it can be shown in the user's
                    // language.
                    validity.invalidateField ( "Percentage", (byte) 2, application.getCaption ( "Error", "The sum of percentages for the recipients of invoices for this project may not exceed 100%" ) );
                }

                //invalidate document if failed
                if ( validity != null ) {
                    document.setValidity ( validity );
                    return false;
                }
                return true;
            }

        /** 
          * Checks a document for a change
          * @param document The document to be checked
          */
        protected boolean acceptChange ( Document document ) {

                DocumentValidity validity = null;

                //invalidate document if failed
                if ( validity != null ) {
                    document.setValidity ( validity );
                    return false;
                }
                return true;
            }
    }
