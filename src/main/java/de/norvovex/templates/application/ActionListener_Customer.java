/*
 * Reacts to lifecycle events on a customer document by matching the event's action command string.
 * When a document is created, it copies Country, Language and Currency defaults from the
 * Projectile configuration. After inserts, updates and deletes it queues the document with
 * ExchangeDaemon, and after updates it can also export contact events through NotesExport. Before
 * an update it compares the document with a reloaded copy to decide whether to restamp
 * DateCreation. Validity checking merges DocumentValidator results with required-field rules that
 * depend on the category and on flags in the "Projectile" customization document.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.exchange.ExchangeDaemon;
import de.norvovex.modules.notes.NotesExport;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Customer implements ExtendedActionListener {

    public void actionPerformed( ActionEvent e ) throws Exception {

        // The event source must be a Document, because the cast is unchecked. Each branch below
        // matches one command string exactly, so an unknown command does nothing.
        Document document = ( Document )e.getSource();

        if ( e.getActionCommand().equals( "AfterCreate" ) ) {
            // Get the customer configuration and set defualt values
            Application application = document.getApplication();

            // Projectile is looked up from the application on every event. When getConfig returns
            // null, none of the defaults below are applied.
            Projectile projectile
                    = ( Projectile )application.getComponentOfType( Projectile.class );

            Document config = projectile.getConfig();

            if ( config != null ) {
                // A default is copied only when the configuration holds that entry, so a missing
                // entry leaves the new document's own initial value in place.
                Value country = config.getValue( "Country" );
                if ( country != null ) {
                    document.setValue( "Country", country );
                }

                Value language = config.getValue( "Language" );
                if ( language != null ) {
                    document.setValue( "Language", language );
                }

                // Currency is read as a DocumentLink, so the customer refers to the same currency
                // document as the configuration.
                DocumentLink currency = config.documentLinkValue( "Currency" );
                if ( currency != null ) {
                    document.setValue( "Currency", currency );
                }

                // DateCreation is stamped only when the template has that field. Because this
                // check sits inside the config branch, it is also skipped when no configuration
                // exists.
                if ( document.hasValue( "DateCreation" ) ) {
                    document.setValue( "DateCreation", new DateTime() );
                }
            }
        }
        else if ( e.getActionCommand().equals( "ValidityChecking" ) ) {
            valid( document );
        }
        else if ( e.getActionCommand().equals( "AcceptChange" ) ) {
            acceptChange( document );
        }
        else if ( e.getActionCommand().equals( "AfterInsert" ) ) {
            // The second argument to queue is false here and after updates, and true only after a
            // deletion.
            ExchangeDaemon.queue( document, false );
        }
        else if ( e.getActionCommand().equals( "AfterUpdate" ) ) {
            ExchangeDaemon.queue( document, false );
            Application application = document.getApplication();

            Projectile projectile
                    = ( Projectile )application.getComponentOfType( Projectile.class );

            // The contact export runs only when the settings enable it. It loads every Contact
            // whose Customer link points to this document.
            if ( projectile.getSettings().getUseNotesExport() ) {
                Query query = new Query();
                // Access control is switched off, so the query is not limited by the current
                // user's rights.
                query.setAccessControl( false );
                query.setDocumentType( "Contact" );

                query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
                query.add( Query.exp( "Customer", "=", new Value( new DocumentLink( document ) ) ) );

                CollectionDocument contacts
                        = application.performQuery( query );

                // Each matching contact is passed with this customer to
                // NotesExport.appendContactEvents. With no matching contacts, the loop body never
                // runs.
                for ( int i = 0; i < contacts.getDocumentCount(); i++ ) {
                    NotesExport.appendContactEvents(
                            0, contacts.getDocument( i ), document );
                }
            }
        }
        else if ( e.getActionCommand().equals( "BeforeDelete" ) ) {
        }
        else if ( e.getActionCommand().equals( "AfterDelete" ) ) {
            ExchangeDaemon.queue( document, true );
        }
        else if ( e.getActionCommand().equals( "BeforeUpdate" ) ) {
            Application application = document.getApplication();

            // The change check runs only for templates that have DateCreation and only when
            // getState() is nonzero.
            if ( document.hasValue( "DateCreation" ) ) {
                boolean isModified = false;

                if ( document.getState() != 0 ) {
                    Document documentCopy = null;

                    // The copy is cloned from the document and then reloaded, so it holds the
                    // stored field values while document still holds the edited ones.
                    documentCopy = new com.infodesire.v20.document.DocumentImpl( document );

                    try {
                        documentCopy.cloneFrom( document, true, false );
                        documentCopy.reload();

                        String name = "";
                        Value currentValue = null, storedValue = null;
                        // Every field of the reloaded copy is looked up by name in both documents.
                        // The loop does not stop early, but a single field for which compareTo
                        // with flag 1 returns true is enough to set isModified.
                        for ( int i = 0; i < documentCopy.size(); i++ ) {
                            name = documentCopy.getName( i );

                            storedValue = documentCopy.getValue( name );
                            currentValue = document.getValue( name );

                            if ( storedValue.compareTo( ( byte )1, currentValue ) ) {
                                isModified = true;
                            }
                        }

                        if ( isModified ) {
                            // DateCreation is overwritten with the current time only when at least
                            // one field differs. An update that changes nothing leaves the stamp
                            // as it was.
                            document.setValue( "DateCreation", new DateTime() );
                        }
                    }
                    catch ( DatastoreException e2 ) {
                        // If cloning or reloading fails, the exception goes to the application
                        // handler and DateCreation stays unchanged.
                        application.handleException( e2 );
                    }
                }
            }
        }
    }

    /**
     * Merges generic validation with customization rules, then writes any resulting validity back
     * onto the document. It returns false when a problem exists and true otherwise.
     */
    protected boolean valid( Document document ) {
        Application application = document.getApplication();

        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity
                = validator.validate( document );

        acceptChange( document );

        // When the validator reports nothing, the document's existing validity is used as is.
        // Otherwise the existing validity is added into the validator's result.
        if ( validity == null ) {
            validity = document.getValidity();
        }
        else {
            validity.add( document.getValidity() );
        }


        // customer number necessary for contacts of the category "Customer" (customization object with the key "CustomerNumberNotNull" needs to be set true)
        Projectile projectile = ( Projectile )application.getComponentOfType( Projectile.class );
        // Each rule below fires only when the customization exists, holds the flag, the flag is
        // true, and validity is still null. As a result, at most one of these custom errors is
        // recorded, and none is recorded if generic validation already failed.
        Document customization = projectile.getCustomization( "Projectile" );

        // Example: CustomerNumberNotNull is true, Category is "Customer" and CustomerNumber is
        // empty. The field then gets an error whose text is the "Error" caption followed by a
        // space and the CustomerNumber caption.
        if ( customization != null && customization.hasValue( "CustomerNumberNotNull" ) &&
                customization.booleanValue( "CustomerNumberNotNull" ) &&
                document.getValue( "CustomerNumber" ) != null &&
                document.getValue( "CustomerNumber" ).isNull() &&
                !document.getValue( "Category" ).isNull() &&
                document.stringValue( "Category" ).equals( "Customer" ) &&
                validity == null ) {
            String errorText = application.getCaption( "Error",
                    "Contact of the category \"Customer\" requires an entry in field" ) + " " +
                    application.getCaption( "Document", "CustomerNumber" );

            // A new DocumentValidity of level 2 replaces the null validity, and invalidateField
            // marks the single field with the same level and the message.
            validity = new DocumentValidity( document, ( byte )2, null );

            validity.invalidateField( "CustomerNumber", ( byte )2, errorText );
        }

        // customer number necessary for contacts of the category "Supplier" (customization object with the key "CustomerNumberNotNullSupplier" needs to be set true)
        if ( customization != null && customization.hasValue( "CustomerNumberNotNullSupplier" ) &&
                customization.booleanValue( "CustomerNumberNotNullSupplier" ) &&
                document.getValue( "CustomerNumber" ) != null &&
                document.getValue( "CustomerNumber" ).isNull() &&
                !document.getValue( "Category" ).isNull() &&
                document.stringValue( "Category" ).equals( "Supplier" ) &&
                validity == null ) {
            // This is the "Supplier" counterpart of the rule above. It has its own flag and its
            // own message, but it marks the same CustomerNumber field.
            String errorText = application.getCaption( "Error",
                    "Contact of the category \"Supplier\" requires an entry in field" ) + " " +
                    application.getCaption( "Document", "CustomerNumber" );

            validity = new DocumentValidity( document, ( byte )2, null );

            validity.invalidateField( "CustomerNumber", ( byte )2, errorText );
        }

        // special field necessary for contacts of the category "Customer" (customization object with the key "CustomerSpecialNotNull" needs to be set true)
        if ( customization != null && customization.hasValue( "CustomerSpecialNotNull" ) &&
                customization.booleanValue( "CustomerSpecialNotNull" ) &&
                document.getValue( "Special" ) != null &&
                document.getValue( "Special" ).isNull() &&
                !document.getValue( "Category" ).isNull() &&
                document.stringValue( "Category" ).equals( "Customer" ) &&
                validity == null ) {
            // Here the checked field is Special rather than CustomerNumber, and the category is
            // "Customer".
            String errorText = application.getCaption( "Error",
                    "Contact of the category \"Customer\" requires an entry in field" ) + " " +
                    application.getCaption( "Document", "Special" );

            validity = new DocumentValidity( document, ( byte )2, null );

            validity.invalidateField( "Special", ( byte )2, errorText );
        }

        // customer number necessary for contacts of the category "Customer" or "Supplier" (customization object with the key "DatevCustomerNumberNotNull" needs to be set true)
        if ( customization != null && customization.hasValue( "DatevCustomerNumberNotNull" ) &&
                customization.booleanValue( "DatevCustomerNumberNotNull" ) &&
                document.getValue( "CustomerNumber" ) != null &&
                document.getValue( "CustomerNumber" ).isNull() &&
                !document.getValue( "Category" ).isNull() &&
                ( document.stringValue( "Category" ).equals( "Customer" ) || document.stringValue( "Category" ).equals( "Supplier" ) ) &&
                validity == null ) {
            // This rule covers both "Customer" and "Supplier" under one flag. If one of the two
            // earlier CustomerNumber rules already fired, validity is non-null and this rule is
            // skipped.
            String errorText = application.getCaption( "Error",
                    "Contacts of the category \"Customer\" or \"Supplier\" require an entry in field" ) + " " +
                    application.getCaption( "Document", "CustomerNumber" );

            validity = new DocumentValidity( document, ( byte )2, null );

            validity.invalidateField( "CustomerNumber", ( byte )2, errorText );
        }

        // special field necessary for contacts of the category "Customer" or "Prospective Customer" (customization object with the key "SpecialNotNullCustomer" needs to be set true)
        if ( customization != null && customization.hasValue( "SpecialNotNullCustomer" ) &&
                customization.booleanValue( "SpecialNotNullCustomer" ) &&
                document.getValue( "Special" ).isNull() &&
                !document.getValue( "Category" ).isNull() &&
                ( document.stringValue( "Category" ).equals( "Customer" ) || document.stringValue( "Category" ).equals( "Prospective Customer" ) ) &&
                validity == null ) {
            // "Prospective Customer" joins "Customer" for the Special requirement, which is
            // governed by its own flag.
            String errorText = application.getCaption( "Error",
                    "Contacts of the category \"Customer\" or \"Prospective Customer\" require an entry in field" ) + " " +
                    application.getCaption( "Document", "Special" );

            validity = new DocumentValidity( document, ( byte )2, null );

            validity.invalidateField( "Special", ( byte )2, errorText );
        }

        // subcontractor field can only be set for contacts of the category "Supplier" or "Customer/Supplier"
        if ( document.hasValue( "Subcontractor" ) &&
                !document.getValue( "Subcontractor" ).isNull() &&
                document.booleanValue( "Subcontractor" ) &&
                !document.getValue( "Category" ).isNull() &&
                !document.stringValue( "Category" ).equals( "Supplier" ) &&
                !document.stringValue( "Category" ).equals( "Customer/Supplier" ) &&
                validity == null ) {
            // This rule needs no customization flag. A true Subcontractor is rejected for every
            // category except "Supplier" and "Customer/Supplier", and the check is skipped when
            // Category is empty.
            String errorText = application.getCaption( "Error",
                    "Contact which is not of the category \"Supplier\" can't have an entry in field" ) + " " +
                    application.getCaption( "Document", "Subcontractor" );

            validity = new DocumentValidity( document, ( byte )2, null );

            validity.invalidateField( "Subcontractor", ( byte )2, errorText );
        }


        // Returning true leaves the document's current validity untouched, because nothing is
        // written back.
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
