/*
 * Keeps Customer and Contact documents in a main datastore in step with ExchangeContact documents
 * in an exchange datastore, driven by a configuration document. The constructor reads the two
 * datastore names, the supported types, named value mappers and two lists of field mapping lines.
 * Native documents are copied onto exchange contacts through fieldMapper (map), and back through
 * fieldRemapper (remap). Both FieldMappers share one table of ValueMappers. The find, create and
 * areEqual helpers build on map and remap to locate, create and compare peers; any document type
 * other than Customer or Contact is rejected with a NullPointerException.
 */
package de.norvovex.modules.exchange;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.impl.SimpleModule;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.Parameters;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Exchange extends SimpleModule {


    private Datastore mainDatastore;
    private Datastore exchangeDatastore;

    /**
     * Type names, compared exactly against Document.getType() in isSupported.
     */
    private Vector supportedDocumentTypes;
    /**
     * fieldMapper copies native to exchange and fieldRemapper copies exchange to native; each
     * holds its own list of mapping lines.
     */
    private FieldMapper fieldMapper, fieldRemapper;
    private Hashtable valueMappers;


    /**
     * Passed as withAutoNumbers to turn datastore actions on while mapping: on when creating real
     * documents, off when building temporary copies only for comparison.
     */
    private static final boolean WITH_AUTONUMBERS = true;
    private static final boolean NO_AUTONUMBERS = false;


    private Logger mainLogger;
    private Logger mapLogger;
    private Logger historyLogger;

    /**
     * Holds an ordered list of mapping lines. In each line, the first entry's value names the
     * source field and its name names the target field, and either may carry a "Type." prefix.
     */
    class FieldMapper {

        private Vector map = new Vector();
        private Hashtable valueMappers;

        public FieldMapper( Hashtable valueMappers ) {
            this.valueMappers = valueMappers;
        }

        public void add( Parameters mapping ) {
            map.add( mapping );
        }


        /**
         * Mappings run in list order, so a later mapping writing the same target field overwrites
         * an earlier one.
         */
        public void map( Document fromDocument, Document toDocument, boolean withAutoNumbers ) {

            // The previous action state is saved here and restored at the end, because
            // activateActions changes the whole target datastore, not just this document.
            boolean areActionsActivated = toDocument.actionsActivated();

            toDocument.getDatastore ().activateActions ( withAutoNumbers );

            for( int i = 0; i < map.size(); i++ ) {
                Parameters mapping = (Parameters) map.get ( i );
                // Each mapping has its own try, so one misconfigured line is logged and skipped
                // while the rest still run and the action state is still restored.
                try {
                    Value fromValue = getValue ( fromDocument, mapping, true );
                    if ( fromValue != null ) {
                        Value toValue = getValue ( toDocument, mapping, false );
                        // A null target means the mapping's type prefix names another type, so the
                        // field is simply not written.
                        if ( toValue != null ) {

                            String toField = mapping.getName ( 0 );
                            if ( toField.indexOf ( '.' ) != -1 ) {
                                // ignoring type prefix
                                toField = toField.substring ( toField.indexOf ( '.' ) + 1 );
                            }
                            toDocument.setValue ( toField, fromValue );
                        }

                        //            else - The target field does not belong to the target document type.
                        //                   No error message required.

                    }

                    //          else - The mapping did not match the given document type

                }
                catch( Exception ex ) {
                    application.log ( ex, "Misconfiguration of exchange mappings." );
                }

            }

            toDocument.getDatastore ().activateActions ( areActionsActivated );

        }


        /**
         * Returns false at the first mapped field whose values differ. It returns true when every
         * applicable mapping compares equal or when no mapping applies at all. A mapping that
         * throws is logged and counted as equal.
         */
        public boolean equals( Document fromDocument, Document toDocument ) {

            for( int i = 0; i < map.size(); i++ ) {
                Parameters mapping = (Parameters) map.get ( i );
                try {
                    Value fromValue = getValue ( fromDocument, mapping, true );
                    if ( fromValue != null ) {
                        Value toValue = getValue ( toDocument, mapping, false );
                        if ( toValue != null ) {
                            if ( fromValue.compareTo( toValue ) != 0 ) {
                                // Detailed difference logging is on only when the system property
                                // ShowInequality is exactly "1".
                                if ( System.getProperty ( "ShowInequality" ) != null
                                     && System.getProperty ( "ShowInequality" ).equals ( "1" ) ) {
                                    mapLogger.debug( "EQU: differ " + fromDocument + " and " + toDocument + ":" );
                                    mapLogger.debug( "mapping=" + mapping );
                                    mapLogger.debug( "from='" + fromValue + "'" );
                                    mapLogger.debug( "to  ='" + toValue + "'" );
                                }
                                return false;
                            }
                        }
                    }

                }
                catch( Exception ex ) {
                    application.log ( ex, "Misconfiguration of exchange mappings." );
                }

            }

            return true;

        }

        /**
         * Returns null when every applicable source field is filled. Otherwise it returns a
         * validity with level 2 for the first null source field only. The reported field name is
         * the raw mapping value, so it keeps any "Type." prefix.
         */
        public DocumentValidity validate( Document document ) {
            DocumentValidity validity = null;

            for( int i = 0; i < map.size(); i++ ) {
                Parameters mapping = (Parameters) map.get ( i );
                try {
                    Value fromValue = getValue ( document, mapping, true );
                    if ( fromValue != null ) {
                        String fromName = mapping.getValue ( 0 );
                        // only the first empty field is reported
                        if ( fromValue.isNull() && validity == null ) {
                            validity = new DocumentValidity( document );
                            validity.invalidateField ( fromName, (byte) 2,
                                                       "Field '" + fromName + "' may not be empty." );
                        }
                    }

                    //          else - The mapping did not match the given document type

                }
                catch( Exception ex ) {
                    application.log ( ex, "Misconfiguration of exchange mappings." );
                }


            }

            return validity;
        }


        /**
         * Returns null when the field's "Type." prefix names a different document type. It throws
         * when the document lacks the field; the callers catch that and log it as
         * misconfiguration. On the source side the value passes through the named ValueMapper, or
         * else is rebuilt from its string form. On the target side the current value is returned
         * unchanged, for presence checks and comparison.
         */
        private Value getValue( Document document, Parameters mapping, boolean from ) {
            String field = from ? mapping.getValue ( 0 ) : mapping.getName ( 0 );

            String type = document.getType ();

            // For example, "Customer.Name1" on a Customer document gives the field Name1, while on
            // a Contact document it yields null.
            if ( field.indexOf ( '.' ) != -1 ) {
                type = field.substring ( 0, field.indexOf ( '.' ) );
                field = field.substring ( field.indexOf ( '.' ) + 1 );

                if ( !type.equals ( document.getType () ) ) {
                    return null;
                }
            }


            if ( !document.hasValue ( field ) ) {
                throw new NullPointerException( "Assertion failed: Document '" + document + "' of type '" +
                                                document.getType () + "' does not have a '" + field + "' field." );
            }

            Value value = document.getValue ( field );
            if ( !from ) {
                return value;
            }

            if ( mapping.has ( "map" ) ) {
                ValueMapper valueMapper = (ValueMapper) valueMappers.get ( mapping.getValue ( "map" ) );
                return valueMapper.map ( value );
            } else {

                return Value.create ( value.stringValue () );
            }
        }


    }


    /**
     * Translates values through a lookup that ignores case, and can fall back to a default.
     */
    class ValueMapper {

        private String name;
        private Hashtable map;
        private Value defaultValue;

        /**
         * Entry 0 gives the mapper's name. Every later entry maps a lowercased source string to a
         * target Value, except the source "*", which sets the default. Duplicate sources keep the
         * last target.
         */
        public ValueMapper( Parameters mappings ) {
            this.name = mappings.get ( 0 );
            this.map = new Hashtable();
            for( int i = 1; i < mappings.size(); i++ ) {
                String fromString = mappings.getName ( i ).toLowerCase();
                Value to = Value.create ( mappings.getValue ( i ) );
                if ( fromString.equals ( "*" ) ) {
                    defaultValue = to;
                } else {
                    map.put ( fromString, to );
                }
            }
        }

        /**
         * For example, with entries Mr to 1 and * to 0, the input "MR" returns 1 and "Dr" returns
         * 0. A null string skips the lookup and returns the default, which may be null. A missing
         * mapping is logged only when no default exists.
         */
        public Value map( Value from ) {
            String fromString = from.stringValue ();
            Value to = fromString == null ? null : (Value) map.get ( fromString.toLowerCase() );

            if ( to == null ) {
                if ( fromString != null && defaultValue == null ) {
                    mapLogger.info( "MAP: Mapping missing for '" + from + "' in mapper '" + name + "'" );
                }
                return defaultValue;
            } else {
                return to;
            }
        }

        public String getName() {
            return name;
        }

    }


    /**
     * A missing collection in the configuration leaves its list empty, and blank lines are
     * skipped. Value mappers are registered by name, so a repeated name replaces the earlier
     * mapper. They are built before the field mappers that look them up.
     */
    public Exchange( Application application, DocumentBasedExchangeConfig config ) {
        super ( application, config );

        Document configDocument = config.getDocument ();

        mainDatastore = application.getDatastore (
                configDocument.stringValue ( "MainDatastore" ) );
        exchangeDatastore = application.getDatastore (
                configDocument.stringValue ( "ExchangeDatastore" ) );

        supportedDocumentTypes = new Vector();
        Collection collection = configDocument.collectionValue ( "SupportedDocumentTypes" );
        for( int i = 0; collection != null && i < collection.size(); i++ ) {
            supportedDocumentTypes.add ( collection.get ( i ).stringValue () );
        }

        valueMappers = new Hashtable();
        collection = configDocument.collectionValue ( "ValueMappers" );
        for( int i = 0; collection != null && i < collection.size(); i++ ) {
            String line = collection.get ( i ).stringValue ();
            if ( line != null && line.trim ().length() > 0 ) {
                ValueMapper valueMapper = new ValueMapper( new Parameters( line ) );
                valueMappers.put ( valueMapper.getName (), valueMapper );
            }
        }


        fieldMapper = new FieldMapper( valueMappers );
        collection = configDocument.collectionValue ( "FieldMappers" );
        for( int i = 0; collection != null && i < collection.size(); i++ ) {
            String line = collection.get ( i ).stringValue ();
            if ( line != null && line.trim ().length() > 0 ) {
                fieldMapper.add ( new Parameters( line ) );
            }
        }

        fieldRemapper = new FieldMapper( valueMappers );
        collection = configDocument.collectionValue ( "FieldRemappers" );
        for( int i = 0; collection != null && i < collection.size(); i++ ) {
            String line = collection.get ( i ).stringValue ();
            if ( line != null && line.trim ().length() > 0 ) {
                fieldRemapper.add ( new Parameters( line ) );
            }
        }

        // The three loggers are set to DEBUG here, regardless of any logging configuration set
        // elsewhere.
        mainLogger = Logger.getLogger ( "exchange.main" );
        mainLogger.setLevel ( Level.DEBUG );

        mapLogger = Logger.getLogger ( "exchange.map" );
        mapLogger.setLevel ( Level.DEBUG );

        historyLogger = Logger.getLogger ( "exchange.history" );
        historyLogger.setLevel ( Level.DEBUG );

    }

    @Override
    public Application getApplication() {
        return application;
    }

    public Datastore getExchangeDatastore() {
        return exchangeDatastore;
    }

    public Datastore getMainDatastore() {
        return mainDatastore;
    }

    protected boolean isSupported( Document document ) {
        if ( !supportedDocumentTypes.contains ( document.getType () ) ) {
            return false;
        }
        return true;
    }

    public Vector getSupportedDocumentTypes() {
        return supportedDocumentTypes;
    }


    /**
     * Remaps the exchange contact into a temporary Customer without autonumbers to get Customer1
     * and ExchangeID as a native Customer would hold them. It then queries the main datastore with
     * access control disabled. When several customers match, the first is returned and the rest
     * are logged.
     */
    protected Document findCustomer( Document exchangeContact ) {

        Document remappedCustomer = application.create ( mainDatastore, "Customer" );
        remap ( exchangeContact, remappedCustomer, NO_AUTONUMBERS );

        Query query = new Query();
        query.setAccessControl ( false );
        query.setType ( "Customer" );
        query.add ( Query.exp ( "Customer1", "=", remappedCustomer.getValue ( "Customer1" ) ) );
        query.add ( Query.exp ( "ExchangeID", "=", remappedCustomer.getValue ( "ExchangeID" ) ) );

        CollectionDocument result = mainDatastore.query ( query );
        if ( result.getDocumentCount () > 0 ) {

            if ( result.getDocumentCount () > 1 ) {
                mainLogger.info( "FCu: Warning, more than one customer exist for exchange contact:" );
                mainLogger.info( exchangeContact + "\nFound: " + result.debug () );
            }
            return result.getDocument ( 0 );
        } else {
            return null;
        }
    }


    /**
     * Looks up exchange contacts whose Entryid equals the document's EntryId. For a Customer the
     * query runs directly on the exchange datastore inside an OR of one expression. For a Contact
     * it goes through application.perform.
     */
    protected CollectionDocument findInExchange( Document document ) {

        if ( document.getType ().equals ( "Customer" ) ) {

            mainLogger.debug( "FIE: 1 " + document );

            Query query = Query.create ( false, "ExchangeContact" );
            Vector expressions = new Vector();
            expressions.add ( Query.exp ( "Entryid", "=", document.getValue ( "EntryId" ) ) );
            QueryExpression[] ors = new QueryExpression[ expressions.size() ];
            expressions.copyInto ( ors );
            query.add ( Query.or ( ors ) );

            mainLogger.debug( "FIE: 2 " + document );

            return exchangeDatastore.query ( query );

        } else if ( document.getType ().equals ( "Contact" ) ) {

            Query query = Query.create ( false, "ExchangeContact" );
            query.add ( Query.exp ( "Entryid", "=", document.getValue ( "EntryId" ) ) );

            mainLogger.debug( "FIE: 3 " + document );

            CollectionDocument result = application.perform ( query, exchangeDatastore );

            mainLogger.debug( "FIE: 4 " + document );

            return result;
        } else {
            throw new NullPointerException( "Assertion failed: Document type '" + document.getType () + "' is not" +
                                            " accepted in exchange interface." );
        }

    }

    /**
     * Returns null when no exchange contact has this entry id, and the first one, with a warning,
     * when there are several.
     */
    protected Document getExchangeContact( String entryId ) {

        // Load the exchange contact to be examined

        Query query = Query.create ( false, "ExchangeContact" );
        query.add ( Query.exp ( "Entryid", "=", new Value( entryId ) ) );

        CollectionDocument result = application.perform ( query, exchangeDatastore );
        if ( result.getDocumentCount () == 0 ) {
            return null;
        }
        if ( result.getDocumentCount () > 1 ) {
            mainLogger.warn( "Assertion failed. There was more than one exchange contact for this entry id: '" + entryId + "'" );
        }
        return result.getDocument ( 0 );
    }


    /**
     * EntryId is set before remapping, so the new customer can later be found again by
     * findPeerCustomer. Null is returned when validation fails.
     */
    protected Document createCustomer( Document exchangeContact ) {
        Document document = application.create ( mainDatastore, "Customer" );
        document.setValue ( "EntryId", exchangeContact.getValue ( "Entryid" ) );
        remap ( exchangeContact, document, WITH_AUTONUMBERS );
        if ( !valid ( document ) ) {
            return null;
        }
        return document;
    }


    /**
     * Same as createCustomer for a Contact. The remap also fills the Customer link by searching
     * the main data.
     */
    protected Document createContact( Document exchangeContact ) {
        Document document = application.create ( mainDatastore, "Contact" );
        document.setValue ( "EntryId", exchangeContact.getValue ( "Entryid" ) );
        remap ( exchangeContact, document, WITH_AUTONUMBERS );
        if ( !valid ( document ) ) {
            return null;
        }
        return document;
    }

    /**
     * Runs validation first, so getValidity reflects the current field values. A null validity
     * counts as valid.
     */
    private boolean valid( Document document ) {

        document.validate ();
        DocumentValidity validity = document.getValidity ();
        // validity levels 0 and 1 are acceptable
        if ( validity != null
             && validity.getValidity () != 0
             && validity.getValidity () != 1 ) {

            mapLogger.info( "CC: Cannot create in projectile because document is invalid: " + document );
            mapLogger.info( validity.toString () );
            return false;

        } else {

            return true;
        }
    }


    /**
     * The result is a new exchange contact filled from the document, with autonumbers active.
     */
    protected Document createInExchange( Document document ) {

        Document exchangeContact = application.create ( exchangeDatastore, "ExchangeContact" );

        map ( document, exchangeContact, WITH_AUTONUMBERS );

        return exchangeContact;
    }

    // Indicates if the given exchange contact matches a certain document. In case of a
    // Customer document, the mapped fields are sufficient to evaluate the equality. In case of a Contact document,
    // the linked customer in projectile must match the customer described by the exchange contact as well.

    protected boolean areEqual( Document document, Document exchangeContact, boolean map ) {
        // map=true compares in the native-to-exchange direction through fieldMapper; map=false
        // compares in the reverse direction through fieldRemapper. For a Contact the linked
        // customer must also match.
        if ( document.getType ().equals ( "Customer" ) ) {

            if ( map ) {

                // with map=true, the field mappings are used to compare the customer with the exchange contact.

                return fieldMapper.equals ( document, exchangeContact );
            } else {

                // with map=false, the field remappings are used to compare the exchange contact with the customer.

                return fieldRemapper.equals ( exchangeContact, document );
            }

        } else if ( document.getType ().equals ( "Contact" ) ) {

            if ( map ) {

                // with map=true, the field mappings are used to compare the contact with the exchange contact.

                if ( !fieldMapper.equals ( document, exchangeContact ) ) {
                    return false;
                }

                //  the Customer (owner) field needs consideration additionally:

                return sameCustomer( document, exchangeContact );
            } else {

                // with map=false, the field remappings are used to compare the exchange contact with the contact.

                if ( !fieldRemapper.equals ( exchangeContact, document ) ) {
                    return false;
                }

                //  the Customer (owner) field needs consideration additionally:

                return sameCustomer( document, exchangeContact );
            }


        } else {
            throw new NullPointerException( "Assertion failed: Document type '" + document.getType () +
                                            "' is not accepted in exchange interface." );
        }
    }

    /**
     * Dereferences the contact's Customer link and compares its Customer1 and ExchangeID with
     * those obtained by remapping the exchange contact into a temporary Customer. Any failure
     * along the way, such as a broken link, yields false.
     */
    private boolean sameCustomer( Document contact, Document exchangeContact ) {
        if ( contact.getValue ( "Customer" ).isNull () ) {

            // An empty (null) document link cannot be dereferenced. The data sets only
            // match if there is no company name assigned to this exchange contact either.

            return exchangeContact.getValue ( "CompanyName" ).isNull ();
        }

        Document customer = null;

        try {
            customer = contact.followLink ( "Customer" );
            Document remappedCustomer = application.create ( "Customer" );
            remap ( exchangeContact, remappedCustomer, NO_AUTONUMBERS );

            return ( remappedCustomer.getValue ( "Customer1" ).equals ( customer.getValue ( "Customer1" ) ) &&
                     remappedCustomer.getValue ( "ExchangeID" ).equals ( customer.getValue ( "ExchangeID" ) ) );
        }
        catch( Exception ex ) {

            return false;
        }
    }


    /*
     *   Maps a Customer or Contact document onto an exchange contact. withAutoNumbers controls
     *   whether datastore actions (such as autonumbers) are active while mapping.
     */
    protected void map( Document document, Document exchangeContact, boolean withAutoNumbers ) {

        // A Customer is mapped directly. A Contact first gets its linked customer's fields and
        // then its own, so contact mappings override customer mappings that write the same target
        // field.
        if ( document.getType ().equals ( "Customer" ) ) {

            fieldMapper.map ( document, exchangeContact, withAutoNumbers );

        } else if ( document.getType ().equals ( "Contact" ) ) {

            try {

                Document customer = null;
                // Only DataNotFoundException is caught here. An AccessException from followLink
                // goes to the outer catch, which skips mapping the contact's own fields as well.
                try {

                    // Follow the link to the customer, a broken link is only logged
                    customer = document.followLink ( "Customer", false );
                } catch( DataNotFoundException ex ) {
                    mainLogger.info( "MAP: Broken link " + document + ".Customer" );
                }

                if ( customer != null ) {

                    fieldMapper.map ( customer, exchangeContact, withAutoNumbers );
                }
                fieldMapper.map ( document, exchangeContact, withAutoNumbers );

            }

            catch( AccessException ex ) {
                // ignore
            }
            catch( Exception ex ) {
                application.log ( ex );
            }

        } else {
            throw new NullPointerException( "Assertion failed: Document type '" + document.getType () + "' is not" +
                                            " accepted in exchange interface." );
        }
    }

    //  Map an exchange contact (foreign) to a customer (native) or contact (native).

    protected void remap( Document exchangeContact, Document document, boolean withAutoNumbers ) {


        // For a Customer, Category is filled with "Customer" only when no mapping set it.
        if ( document.getType ().equals ( "Customer" ) ) {

            fieldRemapper.map ( exchangeContact, document, withAutoNumbers );
            if ( document.getValue ( "Category" ).isNull () ) {

                // default the category to "Customer" if none was mapped

                document.setValue ( "Category", "Customer" );
            }

        } else if ( document.getType ().equals ( "Contact" ) ) {

            // map fields

            fieldRemapper.map ( exchangeContact, document, withAutoNumbers );

            // Locate the customer document if it exists in projectile

            Document remappedCustomer = application.create ( "Customer" );
            // The recursive call targets type Customer, so it takes the first branch and cannot
            // recurse further. Autonumbers stay off because this document is only used to build
            // the query values.
            remap ( exchangeContact, remappedCustomer, NO_AUTONUMBERS );

            // These are the same match fields as in findCustomer, but the query runs through
            // application.perform without naming a datastore.
            Query query = new Query();
            query.setAccessControl ( false );
            query.setType ( "Customer" );
            query.add ( Query.exp ( "Customer1", "=", remappedCustomer.getValue ( "Customer1" ) ) );
            query.add ( Query.exp ( "ExchangeID", "=", remappedCustomer.getValue ( "ExchangeID" ) ) );

            CollectionDocument customers = application.perform ( query );
            if ( customers.getDocumentCount () == 0 ) {

                // There is no valid link for the Customer field - link to null

                document.setValue ( "Customer", new Value( (byte) 8 ) );

            } else {

                // There is a valid link for the Customer field - link to the first customer found.
                // There is no way to tell whether this is the correct one to be linked.

                document.setValue ( "Customer", customers.getDocumentLink ( 0 ) );

                // The link is still set to the first customer, and the duplicates are only logged.
                if ( customers.getDocumentCount () > 1 ) {

                    // write log entry to indicate that the customer link needs more care

                    mainLogger.info( "RMP: Warning, more than one 'Customer' type document exist: " + customers +
                                     " for exchange contact '" + exchangeContact + "'" );

                }
            }


        } else {
            throw new NullPointerException( "Assertion failed: Document type '" + document.getType () + "' is not" +
                                            " accepted in exchange interface." );
        }
    }


    /**
     * True when the exchange contact has a company name.
     */
    protected boolean hasCustomerInformation( Document exchangeContact ) {

        return !exchangeContact.getValue ( "CompanyName" ).isNull ();
    }

    /**
     * True when either the given name or the surname is present.
     */
    protected boolean hasContactInformation( Document exchangeContact ) {

        return !exchangeContact.getValue ( "GivenName" ).isNull () || !exchangeContact.getValue ( "Surname" ).isNull ();
    }


    /**
     * Copies the customer's ExchangeID into the exchange contact's OrganizationalIdNumber, and
     * returns true only when that value actually changed. If no customer is given, it is taken
     * from the contact's link, and a failure there is logged. With no customer found, it returns
     * false and changes nothing.
     */
    protected boolean exportProjectileKeys( Document customer, Document contact, Document exchangeContact ) {
        if ( customer == null && contact != null ) {
            try {
                customer = contact.followLink ( "Customer", false );
            } catch( Exception ex ) {
                application.log ( ex );
            }
        }

        if ( customer != null ) {
            if ( !customer.getValue ( "ExchangeID" ).equals( exchangeContact.getValue( "OrganizationalIdNumber" ) ) ) {
                exchangeContact.setValue ( "OrganizationalIdNumber", customer.getValue ( "ExchangeID" ) );
                return true;
            }
        }
        return false;
    }


    /**
     * Matches on the EntryId that createCustomer copied from the exchange contact. When several
     * customers match, the first one is returned and the duplicates are logged.
     */
    protected Document findPeerCustomer( Document exchangeContact ) {

        Value entryId = exchangeContact.getValue ( "Entryid" );
        Query query = Query.create ( false, "Customer" );
        query.add ( Query.exp ( "EntryId", "=", entryId ) );

        CollectionDocument customers = mainDatastore.query ( query );

        if ( customers.getDocumentCount () > 0 ) {

            if ( customers.getDocumentCount () > 1 ) {
                mainLogger.info( "FPCu: Warning, more than one customer exist for exchange contact:" );
                mainLogger.info( exchangeContact + ". Found: " + customers.debug () );
            }
            return customers.getDocument ( 0 );
        } else {
            return null;
        }
    }

    /**
     * Works like findPeerCustomer, but searches Contact documents, whose EntryId createContact
     * set.
     */
    protected Document findPeerContact( Document exchangeContact ) {

        Value entryId = exchangeContact.getValue ( "Entryid" );
        Query query = Query.create ( false, "Contact" );
        query.add ( Query.exp ( "EntryId", "=", entryId ) );

        CollectionDocument contacts = mainDatastore.query ( query );

        if ( contacts.getDocumentCount () > 0 ) {

            if ( contacts.getDocumentCount () > 1 ) {
                mainLogger.info( "FPCo: Warning, more than one contact exist for exchange contact:" );
                mainLogger.info( exchangeContact + ". Found: " + contacts.debug () );
            }
            return contacts.getDocument ( 0 );
        } else {
            return null;
        }
    }


}
