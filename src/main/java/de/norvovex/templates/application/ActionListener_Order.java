/*
 * Handles document events for orders and keeps the linked project's Budget in step with its
 * orders. Creation fills Employee and OrderDate. Before an insert or update, the project's Budget
 * is changed by the difference between the new and the stored order budget; before a delete, it is
 * reduced by the order's budget. Each of these project saves is done with datastore actions
 * switched off. Validity checking adds a rule that Number must not already be used by another
 * order.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Document ActionListener for template 'Order'.<p>
 */
public class ActionListener_Order implements ExtendedActionListener {

    public void actionPerformed( ActionEvent e ) throws Exception {

        Document document = (Document)( e.getSource() );

        if( e.getActionCommand().equals( "AfterCreate" ) ) {
            Application application = document.getApplication();
            Projectile projectile = (Projectile)application.getData( "Projectile" );
            Document user = projectile.getUser();
            // Employee is linked only when Projectile reports a current user.
            if( user != null ) {
                Value userName = user.getValue( "Employee" );
                document.setValue( "Employee", new DocumentLink( user ) );
            }
            DateTime today = application.now();
            document.setValue( "OrderDate", new Value( today, (byte)5 ) );
        } else if( ( e.getActionCommand().equals( "AfterInsert" ) ) ||
                   ( e.getActionCommand().equals( "AfterUpdate" ) ) ) {

        } else if( e.getActionCommand().equals( "ValidityChecking" ) ) {
            valid( document );

        } else if( e.getActionCommand().equals( "AcceptChange" ) ) {
            acceptChange( document );

        // Adjust the project budget by the change of this order's budget as the order is stored
        } else if( ( ( e.getActionCommand().equals( "BeforeInsert" ) ) ||
                     ( e.getActionCommand().equals( "BeforeUpdate" ) ) ) && document.hasValue( "Budget" ) ) {

            // This branch only runs when hasValue reports a Budget field; an empty Budget counts
            // as 0.0.
            Application application = document.getApplication();
            Document project = null;
            double budget = 0.0;
            double originalBudget = 0.0;
            if( !document.getValue( "Budget" ).isNull() ) {
                budget = document.doubleValue( "Budget" );
            }
            // Load the stored version without notifications to get the original budget
            if( document.getState() != 0 ) {
                // Only orders whose state is not 0 have a previous budget to subtract. For a new
                // order, originalBudget stays 0.0.
                Document original = null;
                original = new DocumentImpl( document, true, false );
                original.setNotifyOn( false );
                try {
                    original.reload();
                } catch( DatastoreException ex ) {
                    application.handleException( ex );
                }
                if( original != null ) {
                    originalBudget = original.doubleValue( "Budget" );
                }
            }
            // budget now holds only the change. For example, a stored 1000.0 raised to 1500.0
            // gives 500.0, and a new order of 800.0 gives 800.0.
            budget -= originalBudget;

            // The project is read only when one is linked. A missing or unreadable project is
            // reported and leaves project null, so no budget is changed.
            if( !document.getValue( "Project" ).isNull() ) {
                try {
                    project = application.getDocument( document.documentLinkValue( "Project" ) );
                } catch( DataNotFoundException ex ) {
                    application.handleException( ex );
                } catch( AccessException ex ) {
                    application.handleException( ex );
                }
            }
            // A zero change skips the save entirely, so updates that leave Budget alone do not
            // touch the project.
            if( project != null && budget != 0.0 ) {
                // Actions are switched off on the default datastore and on the datastore behind
                // its template datastore for the duration of the project save. The finally block
                // switches both back on even when the save throws.
                application.getDatastore( "Default" ).activateActions( false );
                application.getDatastore( "Default" ).getTemplateDatastore().getDatastore().activateActions( false );                
                try {
                    double oldBudget = project.doubleValue( "Budget" );
                    // For example, a project Budget of 5000.0 and a change of 500.0 is saved as
                    // 5500.0.
                    project.setValue( "Budget", new Value( oldBudget + budget ) );
                    project.save( true );
                } finally {
                    application.getDatastore( "Default" ).activateActions( true );
                    application.getDatastore( "Default" ).getTemplateDatastore().getDatastore().activateActions( true );
                }
            }
        } else if( e.getActionCommand().equals( "BeforeDelete" ) ) {
            Application application = document.getApplication();
            Document project = null;
            double budget = 0.0;
            // On delete the whole order budget is taken back; an empty Budget removes 0.0.
            if( !document.getValue( "Budget" ).isNull() ) {
                budget = document.doubleValue( "Budget" );
            }
            if( !document.getValue( "Project" ).isNull() ) {
                try {
                    project = application.getDocument( document.documentLinkValue( "Project" ) );
                } catch( DataNotFoundException ex ) {
                    application.handleException( ex );
                } catch( AccessException ex ) {
                    application.handleException( ex );
                }
            }
            if( project != null ) {
                // Same pairing of switching actions off and back on around the project save as in
                // BeforeInsert and BeforeUpdate.
                application.getDatastore( "Default" ).activateActions( false );
                application.getDatastore( "Default" ).getTemplateDatastore().getDatastore().activateActions( false );
                try {
                    double oldPersonnelBudgetSpent = project.doubleValue( "Budget" );
                    // For example, a project Budget of 5000.0 and an order budget of 1500.0 leaves
                    // 3500.0.
                    project.setValue( "Budget", new Value( oldPersonnelBudgetSpent - budget ) );
                    project.save( true );
                } finally {
                    application.getDatastore( "Default" ).activateActions( true );
                    application.getDatastore( "Default" ).getTemplateDatastore().getDatastore().activateActions( true );
                }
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

        if( validity == null ) {
            validity = document.getValidity();
        } else {
            validity.add( document.getValidity() );
        }

        // Check that the number is not used by another order
        if( ( document.hasValue( "Number" ) ) &&
            ( !document.getValue( "Number" ).isNull() ) ) {
            // The query runs without access control, so orders the user cannot read still count.
            // It matches Number with code 0 and adds an OrderID expression with code 1 against
            // this order's OrderID.
            Query query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "Order" );
            query.addQueryExpression( new QueryExpression( "Number", (byte)0, document.getValue( "Number" ) ) );
            query.addQueryExpression( new QueryExpression( "OrderID", (byte)1, document.getValue( "OrderID" ) ) );
            CollectionDocument result = application.performQuery( query );
            if( result.getDocumentCount() > 0 ) {
                // If standard validation found nothing, a new DocumentValidity is created here so
                // the Number error has a place to go.
                if( validity == null ) {
                    validity = new DocumentValidity( application, (byte)0, null );
                }
                // The Number field is marked with level code 2 and a caption from the Validity
                // group, which makes the method return false below.
                validity.invalidateField( "Number",
                                          (byte)2,
                                          application.getCaption( "Validity",
                                                                  "The number chosen for this order is already being used by another order" ) );
            }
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

        // validity starts as null, so as written this returns true.
        DocumentValidity validity = null;

        if( validity != null ) {
            document.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }


}
