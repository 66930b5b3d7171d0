/*
 * Exchanges customer and contact data between CRM documents and CSV files read or written by an
 * external contact manager. The constructor reads the configuration into translation tables and
 * two maps from customer type to file path, one for import and one for export. Import copies a
 * type's file into the CSV datastore under a fixed table file, then creates or updates a Customer
 * and a Contact for each record, and translated country and title values are added to collections
 * of the same name. Export empties a fixed table file, writes one record per contact whose
 * customer has the type's category, and copies that file to the configured path. Because each
 * direction reuses a single staging file in the datastore directory, customer types are handled
 * strictly one after another.
 */
package de.norvovex.modules.exchange;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.CSVDatastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.CategorizedTranslations;
import com.infodesire.v20.util.FileUtils;

import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class MSExchange {
	
	/**
	 * CSV datastore named by the "Datastore" config value; its database directory holds the
	 * staging files ContactFromExchange_.csv and ContactToExchange_.CSV.
	 */
	protected CSVDatastore datastore;
	protected Application application;
	protected Projectile projectile;
	public String noCustomer;
	protected Hashtable translations; // list of categorized translations
	/**
	 * Cache from collection name to its loaded Collection document, filled lazily by addCollection
	 * so each collection is queried at most once once it has been found.
	 */
	protected Hashtable collections; // list of collection documents
	/**
	 * Keys are customer Category values, values are file paths; filled from "ExportFile" entries
	 * of the form type=path.
	 */
	protected Hashtable exportTypes; // Customer types and filename
	protected Hashtable importTypes; // Customer types and filename
				
	/**
	 * Reads all configuration up front, so config changes take effect only in a new instance.
	 */
	public MSExchange(Projectile projectile, Document config) throws Exception
	
	{
		application = projectile.getApplication();
		this.projectile = projectile;
        collections = new Hashtable();
        datastore = (CSVDatastore)application.getDatastore(config.stringValue("Datastore"));
		translations = CategorizedTranslations.createTranslations(config);

		noCustomer = config.stringValue("NoCustomer");
		
		// import types
		
		importTypes = new Hashtable();
		Collection importFiles = config.collectionValue("ImportFile");
		if (importFiles!=null) {
			for (int i=0; i<importFiles.size(); i++) {
				String importString = importFiles.get(i).stringValue();
				// The search starts at index 1, so a leading "=" is never taken as the separator
				// and the type is never empty; for "Supplier=in.csv" index is 8, giving type
				// "Supplier" and file "in.csv". Entries with no later "=" are skipped.
				int index = importString.indexOf("=",1);
				if (index!=-1) {
					String type = importString.substring(0,index);
					String file = importString.substring(index+1);
					// A repeated type replaces the earlier entry, so the last one in the config
					// wins.
					importTypes.put(type, file);
				}
			}
		}
		
		// export types Customer types and filename
		
		exportTypes = new Hashtable();
		Collection exportFiles = config.collectionValue("ExportFile");
		if (exportFiles!=null) {
			for (int i=0; i<exportFiles.size(); i++) {
				String exportString = exportFiles.get(i).stringValue();
				int index = exportString.indexOf("=",1);
				if (index!=-1) {
					String type = exportString.substring(0,index);
					String file = exportString.substring(index+1);
					exportTypes.put(type, file);
				}
			}
		}

	}
	
	
	
	/**
	 * Translate a string. From CRM to importer (in==false) or 
	 * from importer to CRM (in==true)
	 */
	
	public String translate(boolean in, String type, String value)
	{
		// The direction flag selects which way the categorized translation is applied.
		String newValue = CategorizedTranslations.translate(
			translations, type, value, in);
		// Only incoming values are recorded, so every country or title seen during import is
		// offered as a collection entry named after the translation type.
		if (in==true && value!=null && type!=null) {
			addCollection(type, newValue);
		}
		return newValue;
	}
	
	
	
	/**
	 * Add an item to a collection
	 */
	
	protected void addCollection(String collectionName, String value)
	{
		
		// On a cache miss the Collection document is looked up by name in the "Collections"
		// datastore.
		Document collectionDoc = (Document)collections.get(collectionName);
		if (collectionDoc==null) {

			Query q = new Query();
			q.setDocumentType("Collection");
			q.addQueryExpression(new QueryExpression("Name",
				(byte) 0, new Value(collectionName)));	
			CollectionDocument allCollections = 
				application.getDatastore("Collections").query(q);
			// If no collection has this name the value is dropped and nothing is cached, so the
			// query is repeated on the next call for that name.
			if (allCollections.getDocumentCount()==0) {
				return;
			}
			collectionDoc = allCollections.getDocument(0);
			collections.put(collectionName, collectionDoc);
		
		}
		boolean changed = false;
		
		Collection entries = collectionDoc.collectionValue("Entries");
		// The value is added and the document saved on every call, so one import run saves the
		// collection once per record that passes through translate.
		entries.add(new Value(value), (byte) 1);
		changed = true;
		
		if (changed) {
			try {
				// Save failures are handed to the application and do not interrupt the caller.
				collectionDoc.save(true);
			} catch (Exception ex) {
			    application.handleException(ex);
			}
		}

	}
	
	
	
	/**
	 * Copy a file from the importers export here to the 
	 * exchange database
	 */
	
	public boolean getImportFile(String type)
	{
		// The type must have an ImportFile entry, since its path is used directly to build the
		// source File.
		String filename = (String)importTypes.get(type);
		File sourceFile = new File(filename);
		if (!sourceFile.exists()) {
			return false;
		}
		
		// The source is always staged under this one file name, which the "ContactFromExchange"
		// query in exchangeImport then reads.
		String targetFilename = datastore.getDatabaseDirectory() + File.separator + "ContactFromExchange_.csv";
		// When the configured path is the staging file itself, it is not deleted, since that would
		// destroy the source before copying.
		if (!targetFilename.equals(filename)) {
			File targetFile = new File(targetFilename);
			if (targetFile.exists()) targetFile.delete();
		}

		try {
			FileUtils.copy(filename, targetFilename);
		} catch (IOException ex) {
			// A failed copy returns false, and exchangeImport then skips the type without touching
			// any documents.
			return false;
		}
		
		return true;
	}

	
	/**
	 * Delete the export table.
	 */

	public void clearExportTable()
	{
		// Removing this file gives the next export an empty ContactToExchange table to fill.
		String sourceFilename = datastore.getDatabaseDirectory() + File.separator + "ContactToExchange_.CSV";
		File sourceFile = new File(sourceFilename);
		if (!sourceFile.exists()) {
			return;
		}
		sourceFile.delete();
	}

	
	
	/**
	 * Copy a file from the exchange database to the directory of the 
	 * importer. If the file name is the same, the target is not deleted
	 * before copying.
	 *
	 * @param type the contact type, which can be translated to a filename
	 */
	
	public void setExportFile(String type)
	{
		String exportFilename = (String)exportTypes.get(type);

		// The export table lives at a fixed path in the datastore directory, shared by every
		// customer type.
		String sourceFilename = datastore.getDatabaseDirectory() + File.separator + "ContactToExchange_.CSV";
		File sourceFile = new File(sourceFilename);
		if (!sourceFile.exists()) {
			return;
		}

		// Deletion is skipped when the configured path equals the source, so the freshly written
		// table is not removed before copying.
		if (!exportFilename.equals(sourceFilename)) {
			File targetFile = new File(exportFilename);
			if (targetFile.exists()) targetFile.delete();
		}
				
		try {
			FileUtils.copy(sourceFilename, exportFilename);
		} catch (IOException ex) {
			application.handleException(ex);
		}
	}


	
	/**
	 * Import all data from contact manager
	 */
	
	public void exchangeImport()
	{
		// Hashtable key order is unspecified, so the order in which types are imported is not
		// fixed.
		Enumeration customerTypes = importTypes.keys();
		while (customerTypes.hasMoreElements()) {
			exchangeImport((String)customerTypes.nextElement());
		}
	}
	


	/**
	 * Import data of one customer type from contact manager
	 */
	
	public void exchangeImport(String customerType)
	{
		
		// The staging file is overwritten here, so the query below only sees records of this
		// customer type.
		if (!getImportFile(customerType)) return;
		
		// open all imported records
		
		Query q = new Query();
		q.setDocumentType("ContactFromExchange");
		CollectionDocument allData = datastore.query(q);
		for (int i=0; i<allData.getDocumentCount(); i++) {
			Document exchange = allData.getDocument(i);

			// create or update Customer

			Document customer = null;

			Query customerQuery = new Query();
			// Access control is turned off so existing customers are found regardless of the
			// current user's rights.
			customerQuery.setAccessControl(false);
			customerQuery.setDocumentType("Customer");
			customerQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
			String customerName = exchange.stringValue("PR_COMPANY_NAME");
			// Records without a company name cannot be matched to a customer and are skipped
			// entirely, including their contact.
			if (customerName==null || customerName.equals("")) {
				continue;
			}
			customerQuery.addQueryExpression(new QueryExpression("Customer1",
				(byte) 0, new Value(customerName)));
			customerQuery.addQueryExpression(new QueryExpression("Category",
				(byte) 0, new Value(customerType)));

			CollectionDocument customers = application.performQuery(customerQuery);

			// A customer is matched by name and category together, so the same company name under
			// two types gives two Customer documents; new ones are assigned to the current user.
			if (customers.getDocumentCount()==0) {
				customer = application.createDocument("Customer");
				customer.setValue("Customer1", customerName);
				customer.setValue("Category", customerType);
				customer.setValue("Employee", new DocumentLink(projectile.getUser()));
			} else {
				customer = customers.getDocument(0);
			}

			// Address and phone fields are overwritten on every import, including on existing
			// customers.
			customer.setValue("Address", exchange.getValue("PR_STREET_ADDRESS"));
			customer.setValue("PostalCode", exchange.getValue("PR_POSTAL_CODE"));
			customer.setValue("City", exchange.getValue("PR_LOCALITY"));
			customer.setValue("Country", translate(true, "Country", exchange.stringValue("PR_COUNTRY")));
			customer.setValue("PhoneNumber", exchange.getValue("PR_COMPANY_MAIN_PHONE_NUMBER"));
			customer.setValue("FaxNumber", exchange.getValue("PR_BUSINESS_FAX_NUMBER"));
			customer.setValue("WWW", exchange.getValue("PR_BUSINESS_HOME_PAGE"));

			try {
				customer.save(true);
			} catch (DatastoreException ex) {
			    application.handleException(ex);
			    // If the customer cannot be saved its contact is skipped, since the contact query
			    // and link need a saved customer.
			    continue;
			} catch (ApplicationException ex) {
			    application.handleException(ex);
			    continue;
			}

			// create or update Contact

			Document contact = null;

			Query contactQuery = new Query();
			contactQuery.setAccessControl(false);
			contactQuery.setDocumentType("Contact");
			contactQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
			// A contact is identified by first name, surname and customer link; the first match is
			// updated if several exist.
			contactQuery.addQueryExpression(new QueryExpression("ContactFirstName",
				(byte) 0, exchange.getValue("PR_GIVEN_NAME")));
			contactQuery.addQueryExpression(new QueryExpression("ContactName",
				(byte) 0, exchange.getValue("PR_SURNAME")));
			contactQuery.addQueryExpression(new QueryExpression("Customer",
				(byte) 0, new Value(new DocumentLink(customer))));

			CollectionDocument contacts = application.performQuery(contactQuery);

			if (contacts.getDocumentCount()==0) {
				contact = application.createDocument("Contact");
				contact.setValue("Customer", new DocumentLink(customer));
				contact.setValue("ContactName", exchange.getValue("PR_SURNAME"));
				contact.setValue("ContactFirstName", exchange.getValue("PR_GIVEN_NAME"));
			} else {
				contact = contacts.getDocument(0);
			}

			contact.setValue("Title", translate(true, "Title", exchange.stringValue("PR_DISPLAY_NAME_PREFIX")));
			contact.setValue("Department", exchange.getValue("PR_DEPARTMENT_NAME"));
			contact.setValue("Function", exchange.getValue("PR_TITLE"));
			contact.setValue("PhoneNumber", exchange.getValue("PR_BUSINESS_TELEPHONE_NUMBER"));
			contact.setValue("PhonePrivate", exchange.getValue("PR_HOME_TELEPHONE_NUMBER"));
			contact.setValue("Handy", exchange.getValue("PR_MOBILE_TELEPHONE_NUMBER"));
			contact.setValue("Email", exchange.getValue("PR_EMAIL"));
			contact.setValue("Address", exchange.getValue("PR_HOME_ADDRESS_STREET"));
			contact.setValue("PostalCode", exchange.getValue("PR_HOME_ADDRESS_POSTAL_CODE"));
			contact.setValue("City", exchange.getValue("PR_HOME_ADDRESS_CITY"));
			contact.setValue("Country", translate(true, "Country", exchange.stringValue("PR_HOME_ADDRESS_COUNTRY")));
			contact.setValue("Note", exchange.getValue("PR_BODY"));

			try {
				// Contact save errors are reported and the loop goes on to the next record.
				contact.save(true);
			} catch (DatastoreException ex) {
			    application.handleException(ex);
			} catch (ApplicationException ex) {
			    application.handleException(ex);
			}

		}

	}

	
	
	/**
	 * Export all data
	 */
	
	public void exchangeExport()
	{
		// Each type rewrites and copies the shared export table in turn, so calls must not
		// overlap.
		Enumeration customerTypes = exportTypes.keys();
		while (customerTypes.hasMoreElements()) {
			exchangeExport((String)customerTypes.nextElement());
		}
	}
	


	/**
	 * Export Data of one customer type
	 * 
	 * @param customerType the customer category to export
	 */
	
	protected void exchangeExport(String customerType)
	{
		// Clearing first keeps records of a previously exported type out of this type's file.
		clearExportTable();

		Query q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("Contact");
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		// All contacts are loaded regardless of type; the customer's Category filters them below.
		CollectionDocument allContacts = application.performQuery(q);
		for (int i=0; i<allContacts.getDocumentCount(); i++) {
			Document contact = allContacts.getDocument(i);
			// The export document is created before the checks, but only contacts passing them
			// reach the save.
			Document export = application.createDocument(datastore,"ContactToExchange");

			DocumentLink customerLink = contact.documentLinkValue("Customer");
			// Contacts without a customer link are left out of every export.
			if (customerLink==null) continue;
			customerLink.setAccessControl(false);
			Document customer = null;
			try
			{
				customer = application.getDocument(customerLink);
			} catch (Exception ex) {
				
			    application.handleException(ex);
				continue;
			}

			
			// Only contacts whose customer Category equals the requested type are written.
			if (!customerType.equals(customer.stringValue("Category"))) continue;
			
			export.setValue("PR_COMPANY_NAME", customer.getValue("Customer1"));
			export.setValue("PR_STREET_ADDRESS", customer.getValue("Address"));
			export.setValue("PR_POSTAL_CODE", customer.getValue("PostalCode"));
			export.setValue("PR_LOCALITY",customer.getValue("City"));
			// Outgoing translation (in is false) does not add entries to collections.
			export.setValue("PR_COUNTRY", translate(false, "Country", customer.stringValue("Country")));
			export.setValue("PR_COMPANY_MAIN_PHONE_NUMBER", customer.getValue("PhoneNumber"));
			export.setValue("PR_BUSINESS_FAX_NUMBER", customer.getValue("FaxNumber"));
			export.setValue("PR_BUSINESS_HOME_PAGE", customer.getValue("WWW"));
			export.setValue("PR_SURNAME", contact.getValue("ContactName"));
			export.setValue("PR_GIVEN_NAME", contact.getValue("ContactFirstName"));
			export.setValue("PR_DISPLAY_NAME_PREFIX", translate(false,"Title", contact.stringValue("Title")));
			export.setValue("PR_DEPARTMENT_NAME", contact.getValue("Department"));
			export.setValue("PR_TITLE", contact.getValue("Function"));
			export.setValue("PR_BUSINESS_TELEPHONE_NUMBER", contact.getValue("PhoneNumber"));
			export.setValue("PR_HOME_TELEPHONE_NUMBER", contact.getValue("PhonePrivate"));
			export.setValue("PR_MOBILE_TELEPHONE_NUMBER", contact.getValue("Handy"));
			export.setValue("PR_EMAIL", contact.getValue("Email"));
			export.setValue("PR_HOME_ADDRESS_STREET", contact.getValue("Address"));
			export.setValue("PR_HOME_ADDRESS_POSTAL_CODE", contact.getValue("PostalCode"));
			export.setValue("PR_HOME_ADDRESS_CITY", contact.getValue("City"));
			export.setValue("PR_HOME_ADDRESS_COUNTRY", translate(false,"Country", contact.stringValue("Country")));
			export.setValue("PR_BODY", contact.getValue("Note"));

			try {
				export.save(true);
			} catch (Exception ex) {
				application.handleException(ex);
			}
		}
		
		// Copying happens only after every record is saved, so the configured file receives the
		// complete table for this type.
		setExportFile(customerType);
		
	}

}
