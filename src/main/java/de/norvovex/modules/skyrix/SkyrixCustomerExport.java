/*
 * Exports each Customer document of the given collection to the "Skyrix" CSV datastore. For every
 * customer it reads the source fields with an empty-string fallback, creates and saves one
 * Skyrix_Customer document, then follows the links in its Contacts list, loading each linked
 * contact and saving one Skyrix_Contact document for it. The customer row is always saved before
 * its contacts, and each contact row repeats the customer's ID and Customer1 values. Load and save
 * failures go to application.handleException, and the loop continues with the next link or
 * customer. A captioned confirmation is shown at the end if the collection held any documents.
 */
package de.norvovex.modules.skyrix;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.CSVDatastore;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.base.ValueListImpl;

/**
 * Writes customers and their contacts into the "Skyrix" CSV datastore, one Skyrix_Customer row per
 * customer and one Skyrix_Contact row per contact.
 */
public class SkyrixCustomerExport
{
    
    /**
     * Export of customer and contact data
     * 
     * @param application
     * @param customers - a collection document with customer documents
     */
    public static void exportCustomers( Application application, CollectionDocument customers )
    {
        // The "Skyrix" datastore must be a CSVDatastore, otherwise this cast throws
        // ClassCastException.
        CSVDatastore skyrixDatastore = (CSVDatastore)application.getDatastore( "Skyrix" );
        
        // Customers are visited by index in collection order, and nothing carries over from one
        // customer to the next except the shared skyrixDatastore.
        for ( int i = 0; i < customers.getDocumentCount(); i++ )
        {
            Document customer = customers.getDocument( i );
            
            // Documents of any other type in the collection are skipped without notice.
            if ( customer.getType().equals( "Customer" ))
            {

                // Every field that is missing or null is exported as an empty string, so each row
                // gets a value for every column.
                String customerID = "";
                // The != null test comes before isNull, so isNull and stringValue are only reached
                // for a value that exists. Every field read below, on the customer and on the
                // contact, uses the same two-step test.
                if ( customer.getValue( "ContactNumber" ) != null && 
                        !customer.getValue( "ContactNumber" ).isNull() )
                    customerID = customer.stringValue( "ContactNumber" );

                // Customer1 is used twice: it fills the customer row's Customer1 column and later
                // the Customer column of every contact row for this customer.
                String customer1 = "";
                if ( customer.getValue( "Customer1" ) != null && 
                        !customer.getValue( "Customer1" ).isNull() )
                    customer1 = customer.stringValue( "Customer1" );

                String customer2 = "";
                if ( customer.getValue( "Customer2" ) != null && 
                        !customer.getValue( "Customer2" ).isNull() )
                    customer2 = customer.stringValue( "Customer2" );

                String customer3 = "";
                if ( customer.getValue( "Customer3" ) != null && 
                        !customer.getValue( "Customer3" ).isNull() )
                    customer3 = customer.stringValue( "Customer3" );

                String category = "";
                if ( customer.getValue( "Category" ) != null && 
                        !customer.getValue( "Category" ).isNull() )
                    category = customer.stringValue( "Category" );

                String address = "";
                if ( customer.getValue( "Address" ) != null && 
                        !customer.getValue( "Address" ).isNull() )
                    address = customer.stringValue( "Address" );

                String postalCode = "";
                if ( customer.getValue( "PostalCode" ) != null && 
                        !customer.getValue( "PostalCode" ).isNull() )
                    postalCode = customer.stringValue( "PostalCode" );

                String city = "";
                if ( customer.getValue( "City" ) != null && 
                        !customer.getValue( "City" ).isNull() )
                    city = customer.stringValue( "City" );

                // the stored country value is exported as its caption
                String country = "";
                if ( customer.getValue( "Country" ) != null && 
                        !customer.getValue( "Country" ).isNull() )
                {
                    // temp holds the raw stored Country value. Only the caption looked up under
                    // "Value.Country" is written to the row, and the raw value is not exported
                    // anywhere.
                    String temp = customer.stringValue( "Country" );
                    country = application.getCaption( "Value.Country", temp );
                }                    

                String telephone = "";
                if ( customer.getValue( "PhoneNumber" ) != null && 
                        !customer.getValue( "PhoneNumber" ).isNull() )
                    telephone = customer.stringValue( "PhoneNumber" );

                String fax = "";
                if ( customer.getValue( "FaxNumber" ) != null && 
                        !customer.getValue( "FaxNumber" ).isNull() )
                    fax = customer.stringValue( "FaxNumber" );

                // OwnerLogin and OwnerID are always exported empty.
                String ownerLogin = "";
                String ownerID = "";
                String note = "";
                if ( customer.getValue( "Note" ) != null &&
                        !customer.getValue( "Note" ).isNull() )
                    note = customer.stringValue( "Note" );
        
                // A new export document is created for every Customer, so a customer with all
                // fields missing still produces a row of empty strings.
                Document skyrixCustomerExportDoc = application.createDocument( 
                        skyrixDatastore, "Skyrix_Customer" );
                
                // ContactNumber is written as ID, PhoneNumber as Telephone and FaxNumber as Fax.
                // The other columns keep the name of their source field.
                skyrixCustomerExportDoc.setValue( "ID", new Value( customerID ));
                skyrixCustomerExportDoc.setValue( "Customer1", new Value( customer1 ));
                skyrixCustomerExportDoc.setValue( "Customer2", new Value( customer2 ));
                skyrixCustomerExportDoc.setValue( "Customer3", new Value( customer3 ));
                skyrixCustomerExportDoc.setValue( "Category", new Value( category ));
                skyrixCustomerExportDoc.setValue( "Address", new Value( address ));
                skyrixCustomerExportDoc.setValue( "PostalCode", new Value( postalCode ));
                skyrixCustomerExportDoc.setValue( "City", new Value( city ));
                skyrixCustomerExportDoc.setValue( "Country", new Value( country ));
                skyrixCustomerExportDoc.setValue( "Telephone", new Value( telephone ));
                skyrixCustomerExportDoc.setValue( "Fax", new Value( fax ));
                skyrixCustomerExportDoc.setValue( "OwnerLogin", new Value( ownerLogin ));
                skyrixCustomerExportDoc.setValue( "OwnerID", new Value( ownerID ));
                skyrixCustomerExportDoc.setValue( "Note", new Value( note ));
                
                // A failed customer save is handed to the application. Its contacts are still
                // exported afterwards.
                try
                {
                    // The row is saved only after all fourteen columns are set, so a failed save
                    // writes nothing partial from this code, and the local variables stay
                    // available for the contact rows.
                    skyrixCustomerExportDoc.save( true );
                }
                catch ( DataNotFoundException ex )
                {
                    application.handleException( ex );
                }
                catch ( DatastoreException ex )
                {
                    application.handleException( ex );
                }
                catch ( ApplicationException ex )
                {
                    application.handleException( ex );
                }


                // contacts starts as an empty list, so the variable is never null. It is replaced
                // by the customer's own collection only when Contacts has a value.
                Collection contacts = new ValueListImpl( application );

                // A customer without Contacts produces only the customer row.
                if ( customer.getValue( "Contacts" ) != null && 
                        !customer.getValue( "Contacts" ).isNull() )
                {
                    contacts = customer.collectionValue( "Contacts" );

                    // Each entry of the Contacts collection is read as a document link. The
                    // contacts are loaded and exported one by one, in list order.
                    for ( int j = 0; j < contacts.size(); j++ )
                    {

                        DocumentLink contactLink = contacts.get( j ).documentLinkValue();

                        // Access control is switched off on the link before getDocument resolves
                        // it.
                        contactLink.setAccessControl( false );

                        // contact starts as null, so when any of the three exceptions below is
                        // caught, the null check that follows skips this link and no
                        // Skyrix_Contact row is created for it.
                        Document contact = null;
                        try
                        {
                            // A contact that cannot be loaded is reported and skipped, and the
                            // remaining contacts are still exported.
                            contact = application.getDocument( contactLink );
                        }
                        catch ( DataNotFoundException ex )
                        {
                            application.handleException( ex );
                        }
                        catch ( DatastoreException ex )
                        {
                            application.handleException( ex );
                        }
                        catch ( AccessException ex )
                        {
                            application.handleException( ex );
                        }

                        if ( contact != null )
                        {

                            // The contact export document is created only for a contact that was
                            // actually loaded, and it is saved only after all its columns are set.
                            Document skyrixContactExportDoc = application.createDocument( 
                                    skyrixDatastore, "Skyrix_Contact" );

                            // ContactName and ContactFirstName are written as the Name and
                            // FirstName columns.
                            String name = "";
                            if ( contact.getValue( "ContactName" ) != null && 
                                    !contact.getValue( "ContactName" ).isNull() )
                                name = contact.stringValue( "ContactName" );

                            String firstName = "";
                            if ( contact.getValue( "ContactFirstName" ) != null && 
                                    !contact.getValue( "ContactFirstName" ).isNull() )
                                firstName = contact.stringValue( "ContactFirstName" );

                            // FirstName2, Graduate, Gender, WWW and Keyword are always exported
                            // empty.
                            String firstName2 = "";

                            String nickName = "";
                            // The contact's Login is exported as NickName.
                            if ( contact.getValue( "Login" ) != null &&
                                    !contact.getValue( "Login" ).isNull() )
                                nickName = contact.stringValue( "Login" );

                            String graduate = "";

                            String gender = "";

                            String www = "";

                            String keyword = "";

                            // This uses its own variable because note still holds the customer's
                            // Note, which must not be mixed into the contact row.
                            String noteContact = "";
                            if ( contact.getValue( "Note" ) != null &&
                                    !contact.getValue( "Note" ).isNull() )
                                noteContact = contact.stringValue( "Note" );

                            String emailContact = "";
                            if ( contact.getValue( "Email" ) != null &&
                                    !contact.getValue( "Email" ).isNull() )
                                emailContact = contact.stringValue( "Email" );

                            String telephoneContact = "";
                            if ( contact.getValue( "PhoneNumber" ) != null &&
                                    !contact.getValue( "PhoneNumber" ).isNull() )
                                telephoneContact = contact.stringValue( "PhoneNumber" );

                            String faxContact = "";
                            if ( contact.getValue( "FaxNumber" ) != null &&
                                    !contact.getValue( "FaxNumber" ).isNull() )
                                faxContact = contact.stringValue( "FaxNumber" );
                            
                            // Each contact row carries the customer's ID and Customer1, which
                            // links it back to its customer row.
                            skyrixContactExportDoc.setValue( "CustomerID", new Value( customerID ));
                            // Only Customer1 identifies the customer here. Customer2 and Customer3
                            // are not copied into contact rows.
                            skyrixContactExportDoc.setValue( "Customer", new Value( customer1 ));
                            skyrixContactExportDoc.setValue( "Name", new Value( name ));
                            skyrixContactExportDoc.setValue( "FirstName", new Value( firstName ));
                            skyrixContactExportDoc.setValue( "FirstName2", new Value( firstName2 ));
                            skyrixContactExportDoc.setValue( "NickName", new Value( nickName ));
                            skyrixContactExportDoc.setValue( "Graduate", new Value( graduate ));
                            skyrixContactExportDoc.setValue( "Gender", new Value( gender ));
                            skyrixContactExportDoc.setValue( "WWW", new Value( www ));
                            skyrixContactExportDoc.setValue( "Keyword", new Value( keyword ));
                            skyrixContactExportDoc.setValue( "Note", new Value( noteContact ));
                            skyrixContactExportDoc.setValue( "Email", new Value( emailContact ));
                            // The contact's PhoneNumber and FaxNumber are read from the contact
                            // document, not taken from the customer's telephone and fax.
                            skyrixContactExportDoc.setValue( "Telephone", new Value( telephoneContact ));
                            skyrixContactExportDoc.setValue( "Fax", new Value( faxContact ));

                            try
                            {
                                // A failed contact save is reported, and the loop moves on to the
                                // next contact. The customer row saved earlier stays in place.
                                skyrixContactExportDoc.save( true );
                            }
                            catch ( DataNotFoundException ex )
                            {
                                application.handleException( ex );
                            }
                            catch ( DatastoreException ex )
                            {
                                application.handleException( ex );
                            }
                            catch ( ApplicationException ex )
                            {
                                application.handleException( ex );
                            }
                                         
                        }
                    }                
                }            
            }
            
        }
        
        // The message depends only on the collection being non-empty, so it also appears when none
        // of its documents was of type Customer.
        if ( customers.getDocumentCount() > 0 )
        {
            // The English sentence is the lookup key in the "System" caption group, and the
            // caption returned for it is the text that is shown.
            String message = application.getCaption( "System", "Customers and contacts have been exported" );
            application.showMessage( message );
        }
        
    }

}
