/*
 * Synchronizes documents in the application's default datastore with entries of an LDAP datastore.
 * It uses the LDAP datastore's template mapping processor to translate between the two document
 * types. A run goes through runSaperion: it claims a class-wide running flag, calls
 * updateDocumentType for employees, then addNewEmployees, then markRemovedEmployees, and finally
 * disposes the LDAP gateway and releases the flag. Each step loads both sides in full and matches
 * them document by document through the processor. loadFromLdap refreshes a single document
 * outside that sequence.
 */
package de.norvovex.modules.ldapImport;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.impl.SimpleModule;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.datastore.QueryIf;
import com.infodesire.v20.datastore.ldap.LdapDatastore;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.mapping.action.Action_AddDefaultDSDocument;
import com.infodesire.v20.document.mapping.action.Action_UpdateDefaultDSDocument;
import com.infodesire.v20.document.mapping.action.MappingActionExecuter;
import com.infodesire.v20.document.mapping.processor.TemplateMappingProcessor;
import com.infodesire.v20.document.mapping.processor.TemplateMappingProcessorException;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.BaseException;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * LDAP import facility.
 */
public class LdapImport extends SimpleModule {

  
    /**
     * Target side of the sync: documents here are updated, created and deactivated, while the LDAP
     * side is only read.
     */
    Datastore defaultDatastore;
    LdapDatastore ldapDatastore;
    
    /**
     * Caption category for every LocalizedString this module builds, including the messages shown
     * by the starter action.
     */
    public static final String CAPTION_CATEGORY = "LdapImport";
    public static final String DOCUMENT_TYPE_EMPLOYEE = "Employee";
    

    public static Logger logger = Logger.getLogger("projectile.modules.ldapimport");
    
    /**
     * Shared by every instance and read or written only while holding the LdapImport class lock,
     * so at most one run of runSaperion proceeds at a time.
     */
    static boolean isRunning = false;
    

    /**
     * Constructor.
     */
    public LdapImport( Application application,
                       DocumentBasedLdapImportConfig config ) {
        super( application, config );
        
        defaultDatastore = application.getDefaultDatastore();
        // The cast assumes the datastore named in the config's LdapDatastore field is an
        // LdapDatastore; any other type fails here with a ClassCastException.
        ldapDatastore = (LdapDatastore)application.getDatastore( config.getDocument().stringValue( "LdapDatastore" ) );
        
    }
    
    
    /**
     * Updates all documents of given type according to the LDAP datastore.
     * 
     * @return the number of updated documents
     */
    public int updateDocumentType( String docType ) throws LdapImportException {
    
        logger.info(
            "\n" +
            "------------------------------------------------------\n" +
            "\n" +
            "*** Aktualisiere Dokumenttyp: " + docType + " ***\n" +
            "\n" +
            "------------------------------------------------------\n" +
            "\n" );
        
        TemplateMappingProcessor proc = ldapDatastore.getTemplateMappingProcessor();
                  
        QueryIf qMain = new Query();
            qMain.addType( docType );
        CollectionDocument allDefault = defaultDatastore.query( qMain );
        
        int changed = 0;
        Document defaultDSDoc = null;
        
        String customDocType = null;
        // The LDAP-side type name comes from the mapping entity for docType. Without it the LDAP
        // query cannot be built, so the whole update aborts with an LdapImportException instead of
        // skipping documents.
        try {
            customDocType = proc.getMappingEntity( 
                                    docType, 
                                    false ).getCustomDSTemplateName();
                                    
        } catch ( TemplateMappingProcessorException tmpe ) {
            logger.fatal( "Der Dokumenttyp " + docType + " konnte nicht identifiziert werden" );
            throw new LdapImportException( 
                           tmpe, 
                           new LocalizedString( CAPTION_CATEGORY, "Document-Type could not be identified" ) 
                       );
        }
        
        QueryIf qLdap = new Query();
            qLdap.addType( customDocType );
        // Every entry of the LDAP type is loaded once and reused as the search pool for each
        // default-datastore document in the loop below.
        CollectionDocument allLdap = ldapDatastore.query( qLdap );
        
        for ( int index = 0; index < allDefault.getDocumentCount(); index++ ) {
            
            defaultDSDoc = allDefault.getDocument( index );
            
            // Try to find the document in the LDAP datastore.
            Document identifiedLDAPDoc = null;
            
            try {
                // The processor does the matching. A mapping error for one document is logged and
                // that document skipped, so one bad record does not stop the rest.
                identifiedLDAPDoc = proc.findCustomDSDocument( 
                                      defaultDSDoc,
                                      allLdap );
                                      
            } catch( TemplateMappingProcessorException tmpe ) {
                logger.error( "Fehler beim Mapping:\n" + defaultDSDoc.debug() );
                continue;
            }
            
            // If no LDAP entry could be identified, log warning and continue
            if ( identifiedLDAPDoc == null ) {
                logger.warn( "Das Dokument konnte nicht identifiziert werden und wird ignoriert.\n" + defaultDSDoc.toString() );
            
            // if the LDAP document could be identified, update Projectile document.
            } else {
                              
                boolean updated = false;
                
                try{
                    MappingActionExecuter actionExecuter = 
                        new Action_UpdateDefaultDSDocument( 
                            identifiedLDAPDoc,
                            defaultDSDoc,
                            proc );
                    
                    // The document counts as updated if the action returned a result.
                    updated = ( actionExecuter.execute() != null );
                    
                } catch ( TemplateMappingProcessorException tmpe ) {
                    // Mapping failed: leave the document unchanged and continue with the next one.
                }
                    
                if ( updated ) {
                    logger.info(  "\n\nDas Dokument " + defaultDSDoc.toString() + " wurde aktualisiert:\n" + defaultDSDoc.debug() );
                    // The counter is raised before saving, so the returned count includes
                    // documents whose save then fails and is only logged.
                    changed++;
                
                    try {
                        defaultDSDoc.save( true );
                    } catch( BaseException e ) {
                        logger.error( "Fehler beim Speichern des aktualisierten Dokuments in Projectile: " + e.toString() + "\n" + defaultDSDoc.toString() );
                    }
                }
            }
        }
        
        logger.info( "Es wurden ingesamt " + changed + " Dokumente aktualisiert." );
        
        // Example: with 10 documents, of which 2 are not found in LDAP and 3 yield no update
        // result, the method returns 5.
        return changed;
    }
    
    
    /**
     * Creates a default-datastore employee for each LDAP employee that the processor cannot match
     * to an existing one, and returns the newly saved employees. Entries that fail mapping or the
     * validity check are left out of the result.
     */
    public CollectionDocument addNewEmployees() throws LdapImportException {
        
        logger.info(
            "\n" +
            "------------------------------------------------------\n" +
            "\n" +
            "*** Suche nach neuen Mitarbeitern in LDAP ***\n" +
            "\n" +
            "Mitarbeiter, die nicht in Projectile existieren, \n" +
            "werden neu angelegt.\n" +
            "\n" +
            "------------------------------------------------------\n" +
            "\n" );
            
        TemplateMappingProcessor proc = ldapDatastore.getTemplateMappingProcessor();
        // Receives an employee only after its save succeeds.
        CollectionDocument addedEmployees = new CollectionDocumentImpl( application );
                
        QueryIf qMain = new Query();
            qMain.addType( DOCUMENT_TYPE_EMPLOYEE );
        CollectionDocument projectileEmployees = defaultDatastore.query( qMain );
        
        String ldapDocType = null;
        try {
            // Unlike in updateDocumentType, a missing mapping here is only logged and does not
            // abort the method; ldapDocType then stays null for the query below.
            ldapDocType = proc.getMappingEntity( "Employee", false ).getCustomDSTemplateName();
            
        } catch ( TemplateMappingProcessorException tmpe ) {
            logger.warn( "Der Dokumenttyp " + DOCUMENT_TYPE_EMPLOYEE + " konnte nicht identifiziert werden.\nKeine Mapping-Spezifikation gefunden." );
        }
        
        QueryIf qLdap = new Query();
            qLdap.addType( ldapDocType );
        CollectionDocument ldapEmployees = ldapDatastore.query( qLdap );
        
        // Look up each LDAP employee in Projectile
        for ( Iterator iterator = ldapEmployees.toList().iterator(); iterator.hasNext(); ) {
            
            Document ldapEmployee = (Document)iterator.next();
            
            Document identifiedProjectileEmployee = null;
            
            try {
                // Searches in the opposite direction from updateDocumentType: the LDAP entry is
                // looked up among the existing employees loaded once above.
                identifiedProjectileEmployee = proc.findDefaultDSDocument( 
                                               ldapEmployee, 
                                               projectileEmployees );
            } catch ( TemplateMappingProcessorException tmpe ) {
                // Treated as not identified.
            }
        
            if ( identifiedProjectileEmployee == null ) {
                
                Document newProjectileEmployee = null;
                
                try {
                    MappingActionExecuter actionExecuter =
                        new Action_AddDefaultDSDocument( 
                            ldapEmployee,
                            proc );
                        
                    // Create the new Projectile employee from the LDAP entry.
                    newProjectileEmployee = actionExecuter.execute();
                } catch ( TemplateMappingProcessorException tmpe ) {
                    logger.error( "Fehler beim Mapping des Dokuments\n" + ldapEmployee.toString() );
                    continue;
                }

                // getValidity(true) may return null. A null validity or a level of 0 or 1 lets the
                // save proceed. Any level above 1 is routed into the catch block as a
                // BaseException, so that employee is neither saved nor added.
                DocumentValidity validity = newProjectileEmployee.getValidity( true );

                try {
                    if ( ( validity != null ) && ( validity.getValidity() > 1 ) ) {
                        throw new BaseException();
                    } else {
                        newProjectileEmployee.save( false, false );
                        addedEmployees.addDocument( newProjectileEmployee );
                        logger.info( "Es wurde ein neuer Mitarbeiter in Projectile angelegt:\n" + newProjectileEmployee.debug() );
                    }
                } catch( BaseException e ) {
                    e.printStackTrace();
                    logger.error( "Fehler beim Speichern des neuen Mitarbeiters in Projectile: " + newProjectileEmployee.toString() );

                    // The validity is logged whenever it exists and is nonzero, which covers a
                    // level of 1 as well as the rejected levels above 1.
                    if ( ( validity != null ) && ( validity.getValidity() != 0 ) ) {
                        logger.info( "Validity: " + validity );
                    }
                }

            }
        }
    
        logger.info( "Es wurden " + addedEmployees.getDocumentCount() + " Mitarbeiter hinzugefügt." );
        
        return addedEmployees;
    }
    
    
    // Marks active Projectile employees that can no longer be found in LDAP as inactive.
    public CollectionDocument markRemovedEmployees() throws LdapImportException {
        
        logger.info(
            "\n" +
            "------------------------------------------------------\n" +
            "\n" +
            "*** Suche nach gelöschten Mitarbeitern in LDAP ***\n" +
            "\n" +
            "Mitarbeiter, die im LDAP nicht identifiziert werden,\n" +
            "werden in Projectile als 'inaktiv' gekennzeichnet.\n" +
            "\n" +
            "------------------------------------------------------\n" +
            "\n" );
        
        TemplateMappingProcessor proc = ldapDatastore.getTemplateMappingProcessor();        
        CollectionDocument markedEmployees = new CollectionDocumentImpl( application );
        
        QueryIf qMain = new Query();
            qMain.addType( DOCUMENT_TYPE_EMPLOYEE );
            // Nur Mitarbeiter, die noch als aktiv markiert sind.
            qMain.add( new QueryExpression("Active", (byte) 0, "1" ) );
        CollectionDocument projectileEmployees = defaultDatastore.query( qMain );
        
        String ldapDocType = null;
        try {
            ldapDocType = proc.getMappingEntity( DOCUMENT_TYPE_EMPLOYEE, false ).getCustomDSTemplateName();
            
        } catch ( TemplateMappingProcessorException tmpe ) {
            logger.warn( "Der Dokumenttyp " + DOCUMENT_TYPE_EMPLOYEE + " konnte nicht identifiziert werden" );
        } 
        
        QueryIf qLdap = new Query();
            qLdap.addType( ldapDocType );
        CollectionDocument ldapEmployees = ldapDatastore.query( qLdap );
        
        // If either side is empty, nothing is marked; in particular, an empty LDAP result does not
        // deactivate every active employee.
        if ( ( projectileEmployees.getDocumentCount() == 0 ) 
             || 
             ( ldapEmployees.getDocumentCount() == 0 ) ) {
            return markedEmployees;
        }
            
        // Look up each Projectile employee in LDAP
        for ( Iterator iterator = projectileEmployees.toList().iterator(); iterator.hasNext(); ) {
            Document projectileEmployee = (Document)iterator.next();
            Document identifiedLDAPEmployee = null;
            
            try {
                // A mapping error is swallowed and leaves identifiedLDAPEmployee null, so such an
                // employee is deactivated just like one missing from LDAP.
                identifiedLDAPEmployee = proc.findCustomDSDocument( 
                                             projectileEmployee,
                                             ldapEmployees );
            
            } catch( TemplateMappingProcessorException tmpe ) {}

            
            // If the employee could not be identified in LDAP, mark it as "inactive".
            if ( identifiedLDAPEmployee == null ) {
                
                
                projectileEmployee.setValue( "Active", new Value( false ) );
                
                logger.info( "\n\nDer Mitarbeiter " + projectileEmployee.toString() + " konnte im LDAP nicht identifiziert werden und wird dehalb als 'inaktiv' markiert.\n" );
                
                try {
                    // Save changes to the default datastore
                    projectileEmployee.save( true );
                    // Added only after a successful save, so the returned collection lists just
                    // the employees whose deactivation was stored.
                    markedEmployees.addDocument( projectileEmployee );     
                    
                } catch ( Exception e ) {
                    // Any exception is caught and logged, so the loop is not disrupted.
                    logger.warn( "Problem beim Speichern des Mitarbeiters in Projectile:\n" + projectileEmployee.toString() );
                }                    
            }
        }
        
        logger.info( "Es wurden " + markedEmployees.getDocumentCount() + " Mitarbeiter als inaktiv gekennzeichnet." );
        
        return markedEmployees;
    }
    
    
    /**
     * Fills a single default-datastore document from LDAP through the datastore's load with the
     * current mapping processor. It does not take the running flag used by runSaperion.
     */
    public void loadFromLdap( Document defaultDSdoc ) throws LdapImportException {
        
        TemplateMappingProcessor proc = ldapDatastore.getTemplateMappingProcessor();
        
        try {
            ldapDatastore.load( defaultDSdoc, proc );
        } catch ( Exception e ) {
            // Any failure becomes an LdapImportException that carries it as its cause.
            throw new LdapImportException( e, new LocalizedString( CAPTION_CATEGORY, "Unable to update document from LDAP-Datastore: " + e.getMessage() ) );
        }
    }
    
    public void runSaperion() throws LdapImportException {
        
        // Routes the processor's log output into this module's logger before any step runs.
        ldapDatastore.getTemplateMappingProcessor().setLogger( getClass(), LdapImport.logger );
        // Called before the try block so that a rejected second run throws without reaching the
        // finally block. Otherwise that block would clear the flag and dispose the gateway of the
        // run in progress.
        startImport();
        
        try {
            logger.info(
                "\n" +
                "------------------------------------------------------\n" +
                "\n" +
                "*** LDAP-Import wird gestartet ***\n" +
                "\n" +
                "------------------------------------------------------\n" +
                "\n" );
                
            // Make sure to read all new Employees from LDAP
            ldapDatastore.getLDAPGateway().clearCache();
            
            // The steps run in sequence. An LdapImportException from updateDocumentType ends the
            // run before new employees are added or removed ones marked, though the finally block
            // still runs.
            updateDocumentType( DOCUMENT_TYPE_EMPLOYEE );
            addNewEmployees();
            markRemovedEmployees();
            
            logger.info(
                "\n" +
                "------------------------------------------------------\n" +
                "\n" +
                "*** LDAP-Import ist abgeschlossen ***\n" +
                "\n" +
                "------------------------------------------------------\n" +
                "\n" );
        } finally {
            stopImport();
        }
        
    }
    
    
    /**
     * The check and the set happen under one class lock, so two concurrent callers cannot both see
     * the flag as false.
     */
    private void startImport() throws LdapImportException {
        synchronized ( LdapImport.class ) {
            if ( isRunning ) {
                throw new LdapImportException( 
                    new LocalizedString( 
                            CAPTION_CATEGORY, 
                            "An import process is already running. Please " 
                            + "try again later." ) );
            }
            
            isRunning = true;
        }
    }
    
    /**
     * Disposes the LDAP gateway before releasing the flag, so a new run cannot start while the
     * gateway is still being disposed.
     */
    private void stopImport() {
        ldapDatastore.getLDAPGateway().dispose();
        
        synchronized ( LdapImport.class ) {
            isRunning = false;
        }
    }


}
