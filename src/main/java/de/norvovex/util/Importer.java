/*
 * Copies documents from a source datastore into a target datastore, driven by a single
 * ImportConfig document. Fields are mapped using properties on the source templates, and caption
 * texts are turned back into stored values. main reads the config, builds each target document
 * from a template, fills it through insertData, applies per-type fixes and saves it. Passwords and
 * parent-project names are held in the static passwords and parents tables during that loop.
 * updatePW and updateProjects apply them only once all documents exist, and skill links, team
 * links and access groups are built last.
 */
package de.norvovex.util;

import com.infodesire.v20.access.AccessManagerImpl;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ShellApplication;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.datastore.TemplateContainer;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Tokenizer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Importer {

	/**
	 * Built in main before the import loop; insertData calls it for every value field, so it must
	 * exist before the first document is filled.
	 */
	static Importer_CaptionsSubstitution substitution;
	/**
	 * Maps each imported employee document to its password text; setPW fills it during the loop
	 * and updatePW reads it afterwards.
	 */
	static Hashtable passwords;
	/**
	 * Maps each imported project document to the parent project name taken from its source;
	 * updateProjects resolves the names later.
	 */
	static Hashtable parents;

public Importer() {
}

public static void main(String[] args) throws Exception {
	// Four arguments in this order: source datastore, datastore holding the ImportConfig, login,
	// password.
	if (args.length!=4) {
		System.out.println("Usage: java -DapplicationPath=<applicationPath> Importer <sourceDatastore> <sourceTemplateDatastore> <login> <password>");
		return;
	}
	// Both tables must exist before the loop, because employee() and project() write into them.
	passwords = new Hashtable();
	parents = new Hashtable();

	ShellApplication v20 = new ShellApplication();
	// Logs in before any datastore is fetched; group updates on the Projectile data object stay
	// off for the whole import and are switched back on just before generateAccessGroups.
	v20.login(args[2], args[3]);
	((de.norvovex.projectile.Projectile)v20.getData("Projectile")).setUpdateGroups(false);

	String sourceDsName = args[0];
	String dsName = args[1];
	Datastore sourceDs = v20.getDatastore(sourceDsName);
	Datastore datastore = v20.getDatastore(dsName);
	TemplateContainer sourceTemplateDatastore = sourceDs.getTemplateDatastore();


	Query query = new Query();
	query.setDocumentType("ImportConfig");
	CollectionDocument importConfigs = datastore.query(query);
	// Zero or several ImportConfig documents stop the run with a message before anything is
	// written.
	if (importConfigs.getDocumentCount()!=1) {
		System.out.println(sourceDsName+" had wrong amount of ImportConfigs: need 1 ImportConfig; have "+importConfigs.getDocumentCount());
		return;
	}

	Document importConfig = importConfigs.getDocument(0);
	String targetDsName = importConfig.stringValue("TargetDatastore");
	Datastore targetDs = v20.getDatastore(targetDsName);
	v20.setCurrentDatastore(targetDs);
	TemplateContainer targetTemplateDatastore = targetDs.getTemplateDatastore();

	String documentType = importConfig.stringValue("DocumentType");
	String collectionField = importConfig.stringValue("CollectionField");
	String valueField = importConfig.stringValue("ValueField");
	String captionField = importConfig.stringValue("CaptionField");

	// Captions are loaded from the source documents of DocumentType, then from Collection
	// documents in the datastore named Collections, before any value is substituted.
	substitution = new Importer_CaptionsSubstitution(sourceDs, documentType, collectionField, valueField, captionField);
	substitution.addCollections(v20.getDatastore("Collections"));


	Collection importTable = importConfig.collectionValue("ImportTable");
	for (int i=0; i<importTable.size(); i++) {
		String tableEntry = importTable.get(i).stringValue();
		// Each entry has the form "target;source"; for example "Employee;Person" imports every
		// Person document of the source as an Employee in the target.
		Vector parsedEntries = Tokenizer.tokenize(new StringBuffer(tableEntry), ";", "");
		String targetDocumentType = parsedEntries.elementAt(0).toString();
		String sourceDocumentType = parsedEntries.elementAt(1).toString();
		System.out.println("import base=\""+sourceDocumentType+"\", target=\""+targetDocumentType+"\"");

		Document template = targetTemplateDatastore.getTemplate(targetDocumentType);
		Document importTemplate = sourceTemplateDatastore.getTemplate(sourceDocumentType);
		// Notification stays off while copying; each new document turns it back on just before its
		// own save.
		importTemplate.setNotifyOn(false);
		template.setNotifyOn(false);

		query = new Query();
		query.setDocumentType(sourceDocumentType);
		CollectionDocument allDocuments = sourceDs.query(query);
		for (int j=0; j<allDocuments.getDocumentCount(); j++) {
			// The counter is static, so it counts across all ImportTable entries: on the 100th
			// document it resets to 0 and a garbage collection is requested, once per 100
			// documents.
			documentCount++;
			if (documentCount==100) {
				documentCount = 0;
				System.out.println("----------------------->Garbage collection");
				System.gc();
			}

			Document oldData = allDocuments.getDocument(j);
			System.out.println("performing document "+j+" \""+oldData.getDisplayName()+"\"");

			Document newData = template.createDocumentFromTemplate(targetDs, true);
			insertData(newData, oldData, importTemplate, targetDs);

			// Only these four target types get extra handling; documents of any other type are
			// saved as insertData filled them.
			if (targetDocumentType.equals("Action")) {
				action(newData);
			}
			else if (targetDocumentType.equals("Employee")) {
				employee(newData);
			}
			else if (targetDocumentType.equals("Deadline")) {
				deadline(newData);
			}
			else if (targetDocumentType.equals("Project")) {
				project(newData,oldData);
			}

			newData.setNotifyOn(true);
			try {
				// A failed save is reported through the application, and the loop continues with
				// the next document.
				newData.save(true);
			}
			catch (DatastoreException e) {
				v20.handleException(e);
			}
		}
	}


	// EmployeeQualify has the form "sourceType;employeeField;occupationField" and ProjectTeam
	// "sourceType;projectField;employeeField". Both run after the loop, because they look up the
	// imported documents in the target.
	String employeeQualify = importConfig.stringValue("EmployeeQualify");
	String projectTeam = importConfig.stringValue("ProjectTeam");
	Vector parsedEntries = Tokenizer.tokenize(new StringBuffer(employeeQualify), ";", "");
	String sourceDocumentType = parsedEntries.elementAt(0).toString();
	String employee = parsedEntries.elementAt(1).toString();
	String occupation = parsedEntries.elementAt(2).toString();
	employeeQualify(sourceDs, targetDs, sourceDocumentType, employee, occupation);

	parsedEntries = Tokenizer.tokenize(new StringBuffer(projectTeam), ";", "");
	sourceDocumentType = parsedEntries.elementAt(0).toString();
	String project = parsedEntries.elementAt(1).toString();
	employee = parsedEntries.elementAt(2).toString();
	projectTeam(sourceDs, targetDs, sourceDocumentType, project, employee);

	importConfig.stringValue("CollectionDatastore");
	importConfig.stringValue("CaptionDatastore");

	// Passwords and parents are applied only after every document has been saved, so that name
	// lookups in the target find the imported documents.
	updatePW(v20);
	updateProjects(targetDs,v20);

	((de.norvovex.projectile.Projectile)v20.getData("Projectile")).setUpdateGroups(true);
	generateAccessGroups(v20);
}

/**
 * For each source row, finds the target Employee whose Employee field matches the row's employee
 * field, and the Occupation whose Occupation field matches its occupation field. A link to that
 * occupation is then added to the employee's Skills. A row missing either match is skipped, only
 * the first match is used, and a failed save is ignored so the remaining rows still run.
 */
protected static void employeeQualify(Datastore sourceDs, Datastore targetDs, String sourceDocumentType, String employee, String occupation) throws Exception {
	Query q = new Query();
	q.setDocumentType(sourceDocumentType);
	CollectionDocument allDocuments = sourceDs.query(q);
	for (int i=0; i<allDocuments.getDocumentCount(); i++) {
		Document sourceDocument = allDocuments.getDocument(i);

		Query employeeQuery = new Query();
		employeeQuery.setDocumentType("Employee");
		employeeQuery.addQueryExpression(new QueryExpression("Employee", (byte)0, sourceDocument.getValue(employee)));
		CollectionDocument employeeCollection = targetDs.query(employeeQuery);
		if (employeeCollection.getDocumentCount()==0) continue;

		Query occupationQuery = new Query();
		occupationQuery.setDocumentType("Occupation");
		occupationQuery.addQueryExpression(new QueryExpression("Occupation", (byte)0, sourceDocument.getValue(occupation)));
		CollectionDocument occupationCollection = targetDs.query(occupationQuery);
		if (occupationCollection.getDocumentCount()==0) continue;

		Document occupationDocument = occupationCollection.getDocument(0);
		Document employeeDocument = employeeCollection.getDocument(0);
		try {
			employeeDocument.collectionValue("Skills").add(new Value(new DocumentLink(occupationDocument)));
			employeeDocument.save(true);
		}
		catch (DatastoreException ex) {
			/*ignore*/
		}
	}
}

/**
 * Works like employeeQualify, but the second lookup is a Project by its Project field, and the
 * employee link is added to that project's ProjectTeam.
 */
protected static void projectTeam(Datastore sourceDs, Datastore targetDs, String sourceDocumentType, String project, String employee) throws Exception {
	Query q = new Query();
	q.setDocumentType(sourceDocumentType);
	CollectionDocument allDocuments = sourceDs.query(q);
	for (int i=0; i<allDocuments.getDocumentCount(); i++) {
		Document sourceDocument = allDocuments.getDocument(i);

		Query employeeQuery = new Query();
		employeeQuery.setDocumentType("Employee");
		employeeQuery.addQueryExpression(new QueryExpression("Employee", (byte)0, sourceDocument.getValue(employee)));
		CollectionDocument employeeCollection = targetDs.query(employeeQuery);
		if (employeeCollection.getDocumentCount()==0) continue;

		Query occupationQuery = new Query();
		occupationQuery.setDocumentType("Project");
		occupationQuery.addQueryExpression(new QueryExpression("Project", (byte)0, sourceDocument.getValue(project)));
		CollectionDocument occupationCollection = targetDs.query(occupationQuery);
		if (occupationCollection.getDocumentCount()==0) continue;

		Document occupationDocument = occupationCollection.getDocument(0);
		Document employeeDocument = employeeCollection.getDocument(0);
		try {
			occupationDocument.collectionValue("ProjectTeam").add(new Value(new DocumentLink(employeeDocument)));
			occupationDocument.save(true);
		}
		catch (DatastoreException ex) {
			/*ignore*/
		}
	}
}


/**
 * Walks the source template's fields in order. A field's target name defaults to its source name,
 * can be replaced by the property Name, and is dropped when it reads "NULL". Fields with
 * LinkToDocumentType become document links; all others are copied as values after caption
 * substitution.
 */
protected static void insertData(Document newData, Document oldData, Document importTemplate, Datastore datastore) throws Exception {
	Application application = newData.getApplication();

	for (int i=0; i<importTemplate.size(); i++) {
		String sourceName = importTemplate.getName(i);
		// der Name des Targetfeldes wird jetzt ermittelt:
		Value property = importTemplate.getProperty(i, "Name");
		String targetName = sourceName;
		if (property!=null && !property.isNull()) {
			targetName = property.stringValue();
		}
		// soll es poppered werden, dann wird es komplett ignoriert:
		if (targetName.equals("NULL")) {
			continue;
		}


		System.out.println("-------->Field "+targetName);
		// Kommt es eventuell noch aus einer anderen Quelle, als das underlyingDocument?
		property = importTemplate.getProperty(i, "LinkToDocumentType");
		if (property!=null && !property.isNull()) {
			String linkDocumentType = property.stringValue();
			// Without FieldName, the lookup matches on a field named like the linked type; for
			// example LinkToDocumentType "Project" matches on the field Project.
			String linkField = linkDocumentType;
			property = importTemplate.getProperty(i, "FieldName");
			if (property!=null && !property.isNull()) {
				linkField = property.stringValue();
			}

			Value fieldValue = oldData.getValue(sourceName);
			DocumentLink link = createLink(linkDocumentType, linkField, fieldValue, datastore);

			System.out.println("targetField = "+targetName+", link = "+link);

			// Type 7 target fields get the link appended, with an empty collection created first
			// if the field is null. Type 8 fields get the link set directly, even when it is null,
			// and fields of other types are left alone.
			if (7==newData.getValue(targetName).getType()) {
				Value collectionValue = newData.getValue(targetName);
				if (collectionValue.isNull()) {
					collectionValue.setValue(new Collection(application));
				}
				Collection collection = collectionValue.collectionValue();
				if (link!=null) {
					collection.add(new Value(link));
				}
			}
			else if (8==newData.getValue(targetName).getType()) {
				newData.getValue(targetName).setValue(link);
			}
		}
		else {
			Value value = oldData.getValue(sourceName);

			String collection = null;
			String substitute = null;

			// Es handelt sich um einen Wert, eventuelle Adaption wird eingetragen:
			property = importTemplate.getProperty(i, "UseCollection");
			if (property!=null && !property.isNull()) {
				collection = property.stringValue();
			}
			property = importTemplate.getProperty(i, "Substitute");
			if (property!=null && !property.isNull()) {
				substitute = property.stringValue();
			}
			// UseCollection selects the caption table; a text that is a known caption there is
			// replaced by its stored value, and otherwise the text is kept. Either way, a non-null
			// value ends up as text.
			if (value!=null) {
				value.setValue(substitution.getCaption(substitute, collection, value.stringValue()));
			}

			// A field the target lacks is added with the source field's key flag and properties;
			// if that reports a duplicate, the field is skipped.
			if (newData.getIndex(targetName)!=-1) {
				newData.getValue(targetName).setValue(value);
			}
			else {
				try {
					newData.addValue(targetName, value, oldData.isKey(sourceName), oldData.getProperties(oldData.getIndex(sourceName)));
				}
				catch (DuplicateValueException e) { }
			}
		}
	}
}


/**
 * Returns a link to the first linkDocumentType document whose linkField equals the value, or null
 * when none matches. Values of type 0 are trimmed first, so " Smith " matches "Smith".
 */
protected static DocumentLink createLink(String linkDocumentType, String linkField, Value fieldValue, Datastore datastore) throws Exception {
	System.out.println("Creating DocumentLink to \""+linkDocumentType+"\" where \""+linkField+"\" is \""+fieldValue.stringValue()+"\" type "+Value.typeName(fieldValue.getType()));

	Value value = new Value(fieldValue);
	if (value!=null && !value.isNull() && value.getType()==0) {
		value.setValue(value.stringValue().trim());
	}

	Query query = new Query();
	query.setDocumentType(linkDocumentType);
	query.addQueryExpression(new QueryExpression(linkField, (byte)0, value));
	CollectionDocument allData = datastore.query(query);

	if (allData.getDocumentCount()==0) {
		return null;
	}
	return allData.getDocumentLink(0);
}

/**
 * Sets DefinitionDate to a newly constructed DateTime on every imported action.
 */
protected static void action(com.infodesire.v20.document.Document action) throws Exception {
	action.getValue("DefinitionDate").setValue(new DateTime());
}

/**
 * Reads the Milestone link, clears the field, then assigns that same link again through
 * Document.setValue.
 */
protected static void deadline(com.infodesire.v20.document.Document deadline) throws Exception {
	DocumentLink milestone = deadline.documentLinkValue("Milestone");
	// ich weiß, es ist nicht schön, aber es funzt

	deadline.getValue("Milestone").setValue((DocumentLink)null);
	deadline.setValue("Milestone", milestone);
}

protected static void project(com.infodesire.v20.document.Document project, com.infodesire.v20.document.Document oldData) throws Exception {
	com.infodesire.v20.document.Value linkValue = oldData.getValue("Link");
	if (linkValue!=null && !linkValue.isNull()) {
		String link = linkValue.toString();
		link = link.trim();
		if (link.length()>0) {
			Collection links = new Collection(project.getApplication());
			links.add(new com.infodesire.v20.document.Value("file://"+link));
			project.setValue("Link", new com.infodesire.v20.document.Value(links));
		}
	}

	// Parent:
	Value parentProject = oldData.getValue("ParentProject");
	if (parentProject==null || parentProject.isNull()) {
		return;
	}
	String parent = parentProject.stringValue();
	parent = parent.trim();
	// The trimmed text is checked for blankness, and it is what gets stored and later matched.
	if (parent.length()>0) {
		addParent(project, parent);
	}
}

/**
 * An empty WorkTime defaults to 100. A Password field is removed before main saves the document,
 * and its text is kept in passwords for updatePW.
 */
protected static void employee(com.infodesire.v20.document.Document employee) throws Exception {
	com.infodesire.v20.document.Value workTime = employee.getValue("WorkTime");
	if (workTime.isNull()) {
		employee.getValue("WorkTime").setValue(100);
	}

	if (employee.getIndex("Password")!=-1) {
		String pw = employee.stringValue("Password");
		employee.removeValue("Password");

		// erstmal speichern, dann ergänzen...
		setPW(employee,pw);
	}

}

/**
 * The key is the document object, so a second put for the same document replaces the earlier
 * password.
 */
protected static void setPW(com.infodesire.v20.document.Document employee, String pw) throws Exception {
	System.out.println("setPW "+employee.getDisplayName());
	passwords.put(employee, pw);
}

/**
 * The key is the document object, so a later put for the same project replaces its earlier parent
 * name.
 */
protected static void addParent(com.infodesire.v20.document.Document project, String parent) throws Exception {
	System.out.println("addParent "+project.getDisplayName()+" : "+parent);
	parents.put(project, parent);
}

/**
 * The login name comes from the document's Employee field. Text without the prefix is hashed with
 * AccessManagerImpl.md5, while "C02:abc" is passed on as "abc".
 */
protected static void updatePW(Application application) throws Exception {
	Enumeration employees = passwords.keys();
	while (employees.hasMoreElements()) {
		com.infodesire.v20.document.Document employee = (com.infodesire.v20.document.Document)employees.nextElement();
		String password = (String)passwords.get(employee);
		String name = employee.stringValue("Employee");
		if (password.startsWith("C02:")) {
			// mit Präfix "C02:" wird das Passwort ohne erneutes Hashen übernommen:
			password = password.substring(4);
		}
		else {
			password = AccessManagerImpl.md5(password);
		}
		((de.norvovex.projectile.Projectile)application.getData("Projectile")).setPassword(name, password, false);
	}
}

/**
 * Resolves each queued name to the first target Project whose Project field matches it, and links
 * both ways: Subprojects on the parent, ParentProject on the child. The child's ProjectManagers
 * and ProjectTeam then move to the project returned by getParent. Names with no match are reported
 * and skipped.
 */
protected static void updateProjects(Datastore ds, Application application) throws Exception {
	System.out.println("updateProjects");
	Enumeration projects = parents.keys();
	while (projects.hasMoreElements()) {
		com.infodesire.v20.document.Document project = (com.infodesire.v20.document.Document)projects.nextElement();
		String parent = (String)parents.get(project);
		System.out.println("adding parent for "+project.getDisplayName()+": "+parent);

		Query q = new Query();
		q.setDocumentType("Project");
		q.addQueryExpression(new QueryExpression("Project", (byte)0, new Value(parent)));
		CollectionDocument parentCollection = ds.query(q);
		if (parentCollection.getDocumentCount()==0) {
			System.out.println("parent not found");
			continue;
		}

		com.infodesire.v20.document.Document parentProject = parentCollection.getDocument(0);
		parentProject.collectionValue("Subprojects").add(new Value(new DocumentLink(project)));
		project.setValue("ParentProject", new Value(new DocumentLink(parentProject)));

		de.norvovex.projectile.Projectile projectile = (de.norvovex.projectile.Projectile)application.getData("Projectile");

		de.norvovex.project.Project projectUtil = projectile.createProject(project);
		com.infodesire.v20.document.Document topProject = projectUtil.getParent();

		mergeCollections("ProjectManagers", project, topProject,application);
		mergeCollections("ProjectTeam", project, topProject,application);

		// Save errors on the three documents are reported and skipped so the remaining projects
		// still get their parents.
		try {
			topProject.save(true);
		} catch (DatastoreException e) {application.handleException(e);}
		try {
			project.save(true);
		} catch (DatastoreException e) {application.handleException(e);}
		try {
			parentProject.save(true);
		} catch (DatastoreException e) {application.handleException(e);}
	}
}

/**
 * Moves a collection field from project to topProject. It is appended to an existing non-null
 * collection there, or otherwise assigned whole, and project's field is then reset to an empty
 * collection. A null field on project leaves both documents unchanged, and saving is left to the
 * caller.
 */
protected static void mergeCollections(String fieldName, com.infodesire.v20.document.Document project, com.infodesire.v20.document.Document topProject, Application application) throws Exception {
	Value temp = project.getValue(fieldName);
	if (temp!=null && !temp.isNull()) {
		Collection coll = temp.collectionValue();
		temp = topProject.getValue(fieldName);
		if (temp!=null && !temp.isNull()) {
			Collection topColl = (Collection)temp.collectionValue();
			topColl.add(coll, false, (byte)1);
		}
		else {
			topProject.setValue(fieldName, new Value(coll));
		}
		project.setValue(fieldName, new Value(new Collection(application)));
	}
}

/**
 * Runs after group updates are switched back on. It queries Project documents by a ParentProject
 * condition and builds access groups for each; a failed save is reported and the next project
 * follows.
 */
protected static void generateAccessGroups(Application application) throws Exception {
	Query q = new Query();
	q.setDocumentType("Project");
	q.addQueryExpression(new QueryExpression("ParentProject", (byte)0, new Value((byte)8)));
	CollectionDocument allTopProjects = application.performQuery(q);
	for (int i=0; i<allTopProjects.getDocumentCount(); i++) {
		try {
			((de.norvovex.projectile.Projectile)application.getData("Projectile")).createProject(allTopProjects.getDocument(i)).generateAccessGroups(null,null,true);
		}
		catch (DatastoreException ex) {
			application.handleException(ex);
		}
	}

}

static int documentCount = 0;
}
