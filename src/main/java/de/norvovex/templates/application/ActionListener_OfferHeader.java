/*
 * Maintains offer headers through their document events. On creation it fills Employee, OfferDate,
 * OfferStatus, a default value-added tax from the configured country and, if configured, a
 * ValidUntilDate. Before insert it derives access rights from the linked project, and when the
 * project changes it copies the customer's tax. Validity checking also recomputes Amount as the
 * sum of the offer lines' rounded external amounts, and OfferTotal with the tax added. After a
 * delete, update or insert, the linked project's assessment data is updated. checkForOtherOffers
 * is a static query helper that works without a listener instance.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Document ActionListener for template 'OfferHeader'.<p>
 */
public class ActionListener_OfferHeader implements ExtendedActionListener {

    public void actionPerformed( ActionEvent e ) throws Exception {

        Document document = (Document)( e.getSource() );

        if( e.getActionCommand().equals( "AfterCreate" ) ) {
            Application application = document.getApplication();
            Projectile projectile = (Projectile)application.getData( "Projectile" );
            Document user = projectile.getUser();
            // Employee is set only when a current user exists; otherwise the field stays as
            // created.
            if( user != null ) {
                Value userName = user.get( "Employee" );
                document.setValue( "Employee", new DocumentLink( user ) );
            }
            DateTime today = new DateTime();
            document.setValue( "OfferDate", new Value( today, (byte)5 ) );
            document.setValue( "OfferStatus", new Value( "No Offer" ) );
            // The tax default is applied only while ValueAddedTax is empty. It needs a
            // configuration, a Country value and a tax document that getTax finds for that country
            // at the current time; if any of these is missing, the field stays empty.
            if( document.get( "ValueAddedTax" ).isNull() ) {
                Document config = projectile.getConfig();
                if( config != null ) {
                    Value country = config.get( "Country" );
                    Value currency = config.get( "Currency" );
                    if( country != null ) {
                        Document tax = projectile.getTax( country.stringValue(), new DateTime() );
                        if( tax != null ) {
                            document.setValue( "ValueAddedTax", new DocumentLink( tax ) );
                        }
                    }
                }
            }
            // Set validity date to current date plus the configured number of days
            Document projectileConfig = projectile.getCustomization( "Projectile" );
            // All three conditions must hold, so a missing, zero or negative OfferValidityInDays
            // leaves ValidUntilDate untouched.
            if( ( projectileConfig != null ) &&
                ( projectileConfig.hasValue( "OfferValidityInDays" ) ) &&
                ( projectileConfig.intValue( "OfferValidityInDays" ) > 0 ) ) {
                DateTime now = new DateTime();
                int addDays = projectileConfig.intValue( "OfferValidityInDays" );
                // For example, with OfferValidityInDays set to 30, the date becomes the current
                // date and time plus 30 days.
                now.add( Calendar.DAY_OF_YEAR, addDays );
                if( document.hasValue( "ValidUntilDate" ) ) {
                    document.setValue( "ValidUntilDate", now );
                }
            }
        } else if( e.getActionCommand().equals( "BeforeInsert" ) ) {
            Application application = document.getApplication();
            if( document.get( "Project" ).documentLinkValue() != null ) {
                try {
                    Document project = application.getDocument( document.get( "Project" ).documentLinkValue() );
                    Projectile projectile = (Projectile)document.getApplication().getData( "Projectile" );
                    AccessManager accessManager = application.getAccessManager();
                    // Get "real" user rights
                    AccessFormat accessFormat = accessManager.getRights( document, true );
                    Integer[] access = projectile.getAccessIDs( project );
                    accessFormat.relatives = access[ 0 ];
                    document.setAccess( accessFormat );
                } catch( DataNotFoundException ex ) {
                    // Ignore
                } catch( DatastoreException ex ) {
                    // Datastore and access failures are handed to the application, and the handler
                    // continues without changing the rights.
                    application.handleException( ex );
                } catch( AccessException ex ) {
                    application.handleException( ex );
                }
            }

        // Insert Customer default value for "ValueAddedTax" in the edit window
        } else if( e.getActionCommand().equals( "OnChange_Project" ) ) {
            Value vat = null;

            Application application = document.getApplication();
            Projectile projectile = (Projectile)application.getData( "Projectile" );
            // If no project is linked, or if the project, its Customer or the customer's
            // ValueAddedTax cannot be read or is empty, vat stays null and the offer's tax is left
            // as it was.
            if( document.get( "Project" ).documentLinkValue() != null ) {
                Document project = null;
                try {
                    DocumentLink projectLink = document.get( "Project" ).documentLinkValue();
                    projectLink.setAccessControl( false );  // Read the project without access control
                    project = application.getDocument( projectLink );
                } catch( DatastoreException ex ) {
                    application.handleException( ex );
                } catch( AccessException ex ) {
                    application.handleException( ex );
                }
                if( ( project != null ) &&
                    ( project.get( "Customer" ) != null ) &&
                    ( !project.get( "Customer" ).isNull() ) ) {
                    Document customer = null;
                    try {
                        DocumentLink customerLink = project.get( "Customer" ).documentLinkValue();
                        customerLink.setAccessControl( false );  // Read the customer without access control
                        customer = application.getDocument( customerLink );
                    } catch( DatastoreException ex ) {
                        application.handleException( ex );
                    } catch( AccessException ex ) {
                        application.handleException( ex );
                    }
                    if( ( customer != null ) &&
                        ( customer.hasValue( "ValueAddedTax" ) ) &&
                        ( !customer.get( "ValueAddedTax" ).isNull() ) ) {
                        vat = customer.get( "ValueAddedTax" );
                        document.setValue( "ValueAddedTax", vat );
                    }
                }
            }
            if( vat != null ) {
                document.setValue( "ValueAddedTax", vat );
            }

        } else if( e.getActionCommand().equals( "BeforeDelete" ) ) {

        } else if( e.getActionCommand().equals( "ValidityChecking" ) ) {
            valid( document );

        } else if( e.getActionCommand().equals( "AcceptChange" ) ) {
            acceptChange( document );

        } else if( ( e.getActionCommand().equals( "AfterDelete" ) ) ||
                   ( e.getActionCommand().equals( "AfterUpdate" ) ) ||
                   ( e.getActionCommand().equals( "AfterInsert" ) ) ) {
            // The linked project's assessment data is recomputed after every stored change to the
            // offer, including deletion.
            Project.updateAssessmentData( document.documentLinkValue( "Project" ), document.getApplication() );
        }
    }


    /**
     * Check the validity of the document.
     */
    protected boolean valid( Document document ) {
        Application application = document.getApplication();
        // Standard validation runs first. The totals below are recomputed on every validity check
        // regardless of its outcome, and they do not change the return value.
        DocumentValidity validity = new DocumentValidator().validate( document );
        acceptChange( document );
        if( validity == null ) {
            validity = document.getValidity();
        } else {
            validity.add( document.getValidity() );
        }
        // Updates Amount + Offer Total
        Value v = null;
        double nettoAmount = 0.0;
        double taxAmountDouble = 0.0;
        Projectile projectile = (Projectile)application.getData( "Projectile" );
        // The default currency's CurrencyPrecision sets how many places each line amount is
        // rounded to before summing.
        Document defaultCurrency = projectile.getDefaultCurrency();

        int currencyPrecision = defaultCurrency.intValue( "CurrencyPrecision" );
        Collection offerLines = document.collectionValue( "OfferLines" );
        // Each entry of OfferLines is a link to an offer line document. Lines that cannot be read
        // are reported through handleException and left out of the sum.
        for( int i = 0; i < offerLines.size(); i++ ) {
            Value lineKey = new Value( offerLines.get( i ).documentLinkValue() );
            DocumentLink link = (DocumentLink)( lineKey.documentLinkValue() );
            Document offerLineDoc = null;
            try {
                offerLineDoc = application.getDocument( link );
            } catch( DatastoreException ex ) {
                application.handleException( ex );
            } catch( AccessException ex ) {
                application.handleException( ex );
            }
            if( offerLineDoc != null ) {
                double amount = offerLineDoc.get( "AmountExternal" ).doubleValue();
                Value amountRounded = new Value( amount );
                amountRounded.round( currencyPrecision );
                nettoAmount +=  amountRounded.doubleValue();
            }
        }
        // Amount receives the net sum, so an offer without lines gets 0.0.
        v = new Value( nettoAmount );
        // Round to six decimal places
        v.round( 6 );
        document.get( "Amount" ).setValue( v.doubleValue() );

        // When no tax document can be read, taxAmountDouble stays 0.0 and OfferTotal equals the
        // net amount.
        DocumentLink link = (DocumentLink)document.documentLinkValue( "ValueAddedTax" );
        Document vat = null;
        try {
            vat = application.getDocument( link );
        } catch( DatastoreException ex ) {
            application.handleException( ex );
        } catch( AccessException ex ) {
            application.handleException( ex );
        }
        if( vat != null ) {
            com.infodesire.v20.document.Value taxAmount = vat.get( "TaxAmount" );
            taxAmountDouble = taxAmount.doubleValue();
        }

        // TaxAmount is used as a percentage: for example, a net of 200.0 with a TaxAmount of 19
        // gives 200.0 * 119 / 100 = 238.0.
        double totalDouble = nettoAmount * ( 100.0 + taxAmountDouble ) / 100.0;
        v = new Value( totalDouble );
        // Round to six decimal places
        v.round( 6 );
        document.get( "OfferTotal" ).setValue( v.doubleValue() );
        // Only the merged validity decides the result; false is returned when either the validator
        // or the document reported something.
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

    /**
     * Whether the project already has an offer; used where only one offer per project is allowed.
     */
    public static boolean checkForOtherOffers( Document project ) {
        // Access control is off, so offers the current user cannot see also count. The result is
        // true as soon as one OfferHeader is found whose Project matches a link to this project.
        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( "OfferHeader" );
        query.addQueryExpression( new QueryExpression( "Project", (byte)0, new Value( new DocumentLink( project ) ) ) );
        return project.getApplication().performQuery( query ).getDocumentCount() > 0;
    }

}
