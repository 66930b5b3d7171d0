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
import com.infodesire.v20.document.mapping.TemplateMappingProcessor;
import com.infodesire.v20.document.mapping.TemplateMappingProcessorException;
import com.infodesire.v20.document.mapping.action.Action_AddDefaultDSDocument;
import com.infodesire.v20.document.mapping.action.Action_UpdateDefaultDSDocument;
import com.infodesire.v20.document.mapping.action.MappingAction;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.BaseException;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * The module, which synchronizes the LDAP-Datastore with the default Datastore. 
 */
public class LdapImport extends SimpleModule{

	Datastore defaultDatastore;
	LdapDatastore ldapDatastore;

	public static final String CAPTION_CATEGORY = "LdapImport";
	public static final String DOCUMENT_TYPE_EMPLOYEE = "Employee";
	
	public static Logger logger = Logger.getLogger("projectile.modules.ldapimport");
	
	
	public LdapImport( Application _application, DocumentBasedLdapImportConfig _config ) {
		super( _application, _config );
		defaultDatastore = _application.getDefaultDatastore();
		// The "LdapDatastore" entry names a datastore that must be an LdapDatastore, otherwise the
		// cast fails when the module is constructed.
		ldapDatastore = (LdapDatastore)_application.getDatastore( _config.getDocument().stringValue( "LdapDatastore" ));
		// Mapping output goes to this module's logger, so it appears in the same log as the import
		// messages.
		ldapDatastore.getTemplateMappingProcessor().setLogger(logger);
		
	}

	/**
	 * Updates all documents of the given document type.
	 * @param _docType The type of the documents.
	 * @return The amount of updated documents.
	 * @throws LdapImportException
	 */
	public int updateDocumentType( String _docType ) throws LdapImportException {
		
		logger.info("\n------------------------------------------------------\n"+
						"\n*** Aktualisiere Dokumenttyp: "+_docType+" ***\n"+
						"\n"+
						"------------------------------------------------------\n"+
						"\n");
										
		TemplateMappingProcessor proc = ldapDatastore.getTemplateMappingProcessor();
		
		QueryIf qMain = new Query();
		qMain.addType( _docType );
		CollectionDocument allDefault = defaultDatastore.query(qMain);
		
		int changed = 0;
		
		Document defaultDSDoc = null;
		
		String customDocType = null;
		try {
			// The LDAP side stores this type under its own template name, taken from the mapping
			// entity, so the default type name cannot be used for the LDAP query.
			customDocType = proc.getMappingEntity(_docType, false).getCustomDSTemplateName();
		} catch (TemplateMappingProcessorException ex) {
			// Without the LDAP type name nothing can be matched, so this step aborts instead of
			// skipping documents.
			logger.fatal("Der Dokumenttyp "+_docType+" konnte nicht identifiziert werden");
			throw new LdapImportException(ex,new LocalizedString( CAPTION_CATEGORY,
					   "Document-Type could not be identified" ));
		}
		
		//!= docType!
		QueryIf qLdap = new Query();
		qLdap.addType(customDocType);
		// All LDAP documents are fetched once, and each default document is matched against this
		// collection.
		CollectionDocument allLdap = ldapDatastore.query(qLdap);
		
		for( int i = 0; i < allDefault.getDocumentCount(); i++){

			defaultDSDoc = allDefault.getDocument(i);
			
			boolean updated;			
			
			Document identifiedLDAPDoc = null;
			try {
				// A document that cannot be matched is skipped; it is neither counted nor saved.
				identifiedLDAPDoc = proc.findCustomDSDocument(defaultDSDoc, allLdap);
			} catch (TemplateMappingProcessorException e) {
				logger.warn("Das Dokument konnte nicht identidiziert werden und wird ignoriert.\n"+
							defaultDSDoc.toString());
				continue;
			}

			if( identifiedLDAPDoc != null ){
				updated = false;
				try {
					MappingAction action = new Action_UpdateDefaultDSDocument( identifiedLDAPDoc,defaultDSDoc);
					// Only a non-null result counts as an update; a mapping failure counts as not
					// updated.
					updated = (action.execute(proc) != null);
				} catch (TemplateMappingProcessorException ex) {
					updated = false;
				}
				
				if( updated ){
					logger.info("\n\nDas Dokument "+defaultDSDoc.toString()+" wurde aktualisiert:\n"+
							defaultDSDoc.debug());
					// The counter is incremented before saving, so a document whose save fails is
					// still counted.
					changed++;
					try {
						defaultDSDoc.save(true);
					} catch (BaseException e) {
						logger.error("Fehler beim Speichern des aktualisierten Dokuments in Projectile: "+ e.toString() +"\n"+defaultDSDoc.toString());
					}
				}
			}
		}
		logger.info("Es wurden ingesamt "+changed+" Dokumente aktualisiert.");
		return changed;
	}

	/**
	 * This method compares all Employees in both datastores and searches for Employees in the LDAP-Datastore, which have not yet a corresponding document in the default Datastore.  
	 * It will return a list with the created Employee-Documents.
	 * @return A list with the new Documents.
	 * @throws LdapImportException
	 */
	public CollectionDocument addNewEmployees() throws LdapImportException {
		
		logger.info("\n------------------------------------------------------\n\n" + 
                "*** Suche nach neuen Mitarbeitern in LDAP ***\n" +
                "\nMitarbeiter, die nicht in Projectile existieren, \n"+
                "werden neu angelegt.\n" +
                "\n------------------------------------------------------\n" +
                "\n");
		
		TemplateMappingProcessor proc = ldapDatastore.getTemplateMappingProcessor();
		
		// the added documents
		CollectionDocument addedEmployees = new CollectionDocumentImpl(application);
		
		QueryIf qMain = new Query();
		qMain.addType( DOCUMENT_TYPE_EMPLOYEE );
		CollectionDocument projectileEmployees = defaultDatastore.query(qMain);

		String ldapDocType = null;
		try {
			ldapDocType = proc.getMappingEntity(DOCUMENT_TYPE_EMPLOYEE, false).getCustomDSTemplateName();
		} catch (TemplateMappingProcessorException e) {
			logger.warn("Der Dokumenttyp Employee konnte nicht identifiziert werden.\n"+
												   "Keine Mapping-Spezifikation gefunden.");
		}
		
		//gets the all Employees in the LDAP
		QueryIf qLdap = new Query();
		qLdap.addType(ldapDocType);
		CollectionDocument ldapEmployees = ldapDatastore.query(qLdap);

		Iterator i = ldapEmployees.toList().iterator();
		
		// for every Employee return from the LDAP search...
		while(i.hasNext()){
			Document ldapEmployee = (Document)i.next();
			Document identifiedProjectileEmployee = null;
			try{
				// A mapping failure is treated like no match, so that LDAP employee is handled as
				// new.
				identifiedProjectileEmployee = proc.findDefaultDSDocument(ldapEmployee, projectileEmployees);
			} catch (TemplateMappingProcessorException e){
				//no document found
			}
			// ... that is not already in Projectile
			if(identifiedProjectileEmployee == null){
				Document newProjectileEmployee = null;
				try {
					MappingAction action = new Action_AddDefaultDSDocument( ldapEmployee );
					newProjectileEmployee = action.execute(proc);
				} catch (TemplateMappingProcessorException ex) {
					logger.error("Fehler beim Mapping des Dokuments\n"+ldapEmployee.toString());
				}
				// Skips LDAP employees whose mapping threw or produced no document.
				if( newProjectileEmployee == null )
					continue;

				// A validity level above 1 blocks saving; throwing BaseException sends such
				// documents through the same error logging as a failed save.
				DocumentValidity validity = newProjectileEmployee.getValidity( true );
				try {
					// do not save documents that failed validation
					if ( validity != null && validity.getValidity() > 1 )
						throw new BaseException();
					newProjectileEmployee.save( false, false );
					addedEmployees.addDocument(newProjectileEmployee);
					logger.info("Es wurde ein neuer Mitarbeiter in Projectile angelegt:\n" + 
														 newProjectileEmployee.debug() );
				} catch (BaseException e) {
					logger.error("Fehler beim Speichern des neuen Mitarbeiters in Projectile: "+
																				newProjectileEmployee.toString());
					// A non-zero validity is logged to show why the document was not saved.
					if ( validity != null && validity.getValidity() != 0 )
						logger.info( "Validity: " + validity );
				}
				
			}
		}
		
		logger.info("Es wurden "+addedEmployees.getDocumentCount()+" Mitarbeiter hinzugefügt.");
		return addedEmployees;
	}

	/**
	 * This method finds the Employees, that are not listet in the LDAP. This indicates, that they are not members of the organization.
	 * This method will not delete them in the default Datastore, but mark them as "inactive".
	 * @return A list of the inactive Employees
	 * @throws LdapImportException
	 */
	public CollectionDocument markRemovedEmployees() throws LdapImportException {

		logger.info("\n------------------------------------------------------\n\n" + 
                "*** Suche nach gelöschten Mitarbeitern in LDAP ***\n" +
                "\nMitarbeiter, die im LDAP nicht identifiziert werden,\n"+
                "werden in Projectile als 'inaktiv' gekennzeichnet.\n" +
                "\n------------------------------------------------------\n" +
                "\n");
		
		TemplateMappingProcessor proc = ldapDatastore.getTemplateMappingProcessor();
		
		CollectionDocument markedEmployees = new CollectionDocumentImpl(application);
		
		QueryIf qMain = new Query();
		qMain.addType(DOCUMENT_TYPE_EMPLOYEE);
		qMain.add(new QueryExpression( "Active", (byte) 0, "1" ));
		// only those, which are not yet marked as "inactive" should be returned.
		CollectionDocument projectileEmployees = defaultDatastore.query(qMain);

		String ldapDocType = null;
		try {
			ldapDocType = proc.getMappingEntity(DOCUMENT_TYPE_EMPLOYEE, false).getCustomDSTemplateName();
		} catch (TemplateMappingProcessorException e) {
			logger.warn("Der Dokumenttyp Employee konnte nicht identifiziert werden");
		}
		
		QueryIf qLdap = new Query();
		qLdap.addType(ldapDocType);
		CollectionDocument ldapEmployees = ldapDatastore.query(qLdap);
		
		// if no documents where found
		if(projectileEmployees.getDocumentCount() == 0 || ldapEmployees.getDocumentCount() == 0){
			// Returning here when either side is empty means an empty LDAP result never marks
			// every employee inactive.
			return markedEmployees;
		}
			
		Iterator i = projectileEmployees.toList().iterator();
		
		// for every Employee return from the Datastore search...
		while(i.hasNext()){
			Document projectileEmployee = (Document)i.next();
			Document identifiedLDAPEmployee = null;
			try{
				// A mapping failure counts as not found, so that employee is marked inactive.
				identifiedLDAPEmployee = proc.findCustomDSDocument(projectileEmployee, ldapEmployees);
			} catch (TemplateMappingProcessorException e){
				//no document found
			}
			// ... that is not identified as a member of the LDAP
			if(identifiedLDAPEmployee == null){
				// Employees are only flagged, never deleted.
				projectileEmployee.setValue("Active", new Value (false));
				logger.info("\n\nDer Mitarbeiter "+projectileEmployee.toString()+
							" konnte im LDAP nicht identifiziert werden und wird dehalb als 'inaktiv' markiert.\n");
				try{
					projectileEmployee.save(true);
					// Only employees that were saved are added to the returned list.
					markedEmployees.addDocument(projectileEmployee);
				}catch(Exception e){
					logger.warn("Problem beim Speichern des Mitarbeiters in Projectile:\n"+projectileEmployee.toString());
				}
			}
		}
		
		logger.info("Es wurden "+markedEmployees.getDocumentCount()+" Mitarbeiter als inaktiv gekennzeichnet.");
		return markedEmployees;
	}

	/**
	 * Updates the given document with values from the ldap.
	 * @param defaultDSdoc The Document, that should be updated from the LDAP.
	 * @throws LdapImportException
	 */
	public void loadFromLdap(Document defaultDSdoc) throws LdapImportException{
		
		TemplateMappingProcessor proc = ldapDatastore.getTemplateMappingProcessor();
		try {
			ldapDatastore.load(defaultDSdoc, proc);
		} catch (Exception e) {
			// The new exception carries the caught exception as its cause.
			throw new LdapImportException(e, new LocalizedString( CAPTION_CATEGORY,
			"Unable to update document from LDAP-Datastore: "+e.getMessage()));
		}
		
	}
	
	/**
	 * Static, so it is shared by all LdapImport instances; startImport sets it and stopImport
	 * clears it.
	 */
	static boolean isRunning = false;

	/**
	 * Runs the complete LDAP-synchronization. Only one import may run at a time. 
	 * It can be long running and executes all methods necessary to update the database. This is: clear LDAP-cache, update current Documents, add new Employees, mark deleted Employees.
	 * @throws LdapImportException
	 */
	public void runSaperion() throws LdapImportException {
		// Order matters: the cache is cleared first so every step reads fresh LDAP data, and
		// existing employees are updated before new ones are added, so new employees are not
		// updated again in the same run.
		startImport();
		try {
			ldapDatastore.getLDAPGateway().clearCache();
			updateDocumentType( DOCUMENT_TYPE_EMPLOYEE );
			addNewEmployees();
			markRemovedEmployees();
		} finally {
			// Reached whether or not a step throws.
			stopImport();
		}
	}

	/**
	 * This method verifies, that only one thread runs the more complex methods. If an import is already running, the method will throw a Exception.
	 * @throws LdapImportException
	 */
	private void startImport() throws LdapImportException {
		// Throwing here leaves the flag set for the import already in progress.
		synchronized ( LdapImport.class ) {
			if ( isRunning )
				throw new LdapImportException( new LocalizedString( CAPTION_CATEGORY,
						"An import process is already running. Please try again later." ) );
			isRunning = true;
		}
	}

	private void stopImport() {
		// Releases the gateway before the flag is cleared and another import may start.
		ldapDatastore.getLDAPGateway().dispose();
		synchronized ( LdapImport.class ) {
			isRunning = false;
		}
	}

}
