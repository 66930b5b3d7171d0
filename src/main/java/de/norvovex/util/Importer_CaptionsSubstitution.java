/*
 * Builds a lookup from caption text back to stored values, grouped by collection name, so imported
 * display texts can be turned into the values their collections hold. Entries come from caption
 * documents read in the constructor and from collection documents through addCollections, and both
 * paths end in the three-argument addCaption. getCaption reads the lookup, and generateCollections
 * writes it back out as collection and caption documents.
 */
package de.norvovex.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * CaptionsSubstitution wird benutzt, um Daten zu substituieren.
 */
public class Importer_CaptionsSubstitution {

/**
 * The fields named by collectionField, valueField and captionField give each caption document's
 * collection, value and caption text.
 */
public Importer_CaptionsSubstitution(Datastore datastore, String documentType, String collectionField, String valueField, String captionField) {
	Query query = new Query();
	query.setDocumentType(documentType);
	CollectionDocument allCaptions = datastore.query(query);
	collections = new Hashtable();
	for (int i=0; i<allCaptions.getDocumentCount(); i++) {
		Document caption = allCaptions.getDocument(i);
		addCaption(caption, collectionField, valueField, captionField);
	}
}

/**
 * Maps a collection name to a table of caption text to value; addCaption is its only writer.
 */
protected Hashtable collections;

public void addCollections(Datastore collectionDatastore) {
	Query q = new Query();
	q.setDocumentType("Collection");
	CollectionDocument allCollections = collectionDatastore.query(q);
	for (int i=0; i<allCollections.getDocumentCount(); i++) {
		addCollection(allCollections.getDocument(i));
	}
}
/**
 * Each entry's caption comes from the application for category "Value."+Name; for example,
 * collection "Status" with entry "open" asks for category "Value.Status".
 */
public void addCollection(Document captionDocument) {
	String collection = captionDocument.stringValue("Name");
	Application application = captionDocument.getApplication();
	Collection c = captionDocument.collectionValue("Entries");
	for (int i=0; i<c.size(); i++) {
		String value = c.get(i).stringValue();
		String caption = application.getCaption("Value."+collection, value);
		addCaption(collection, value, caption);
	}
}

/**
 * Creates a collection's table on first use. For a repeated caption, the last value added wins,
 * and Hashtable throws NullPointerException on a null collection, caption or value.
 */
public void addCaption(String collection, String value, String caption) {
	Hashtable captions = (Hashtable)collections.get(collection);
	if (captions==null) {
		captions = new Hashtable();
		collections.put(collection, captions);
	}
	captions.put(caption, value);
}

public void addCaption(Document captionDocument, String collectionField, String valueField, String captionField) {
	String collection = captionDocument.stringValue(collectionField);
	String value = captionDocument.stringValue(valueField);
	String caption = captionDocument.stringValue(captionField);
	addCaption(collection, value, caption);
}

/**
 * @return the value mapped to the caption in the given collection, or the caption itself if there is none
 */
public String getCaption(String substitution, String collectionName, String caption) {
	if (collectionName==null) {
		// in diesem Fall einfach original zurückgeben:
		return caption;
	}
	// When the collection is unknown or the caption has no entry, the input text is returned
	// unchanged.
	Hashtable captions = (Hashtable)collections.get(collectionName);
	if (captions==null) {
		return caption;
	}
	String value = (String)captions.get(caption);
	if (value==null) {
		return caption;
	}
	return value;
}

/**
 * For each collection, reuses the single Collection document whose Name matches, or creates a new
 * one when zero or several match. Each value is added to its entries, and one Caption document
 * with Language "Deutsch" is created per caption.
 */
public void generateCollections(Datastore captionDatastore, Datastore collectionDatastore, Application application) {
	Enumeration collectionNames = collections.keys();
	while (collectionNames.hasMoreElements()) {
		String collectionName = (String)collectionNames.nextElement();
		Hashtable captionsLocal = (Hashtable)collections.get(collectionName);
		Enumeration allCaptions = captionsLocal.keys();
		// erst die Collection zusammenbauen:
		Query q = new Query();
		q.addQueryExpression(new QueryExpression("Name", (byte)0, new Value(collectionName)));
		// This local name shadows the field only from here on; the lookup at the top of the loop
		// body still reads the field.
		CollectionDocument collections = collectionDatastore.query(q);
		Document collectionDocument = null;
		Collection collection = null;
		if (collections.getDocumentCount()==1) {
			collectionDocument = collections.getDocument(0);
			collection = (Collection)collectionDocument.collectionValue("Entries");
		}
		else {
			collectionDocument = new CollectionDocumentImpl(application, collectionName);
			((CollectionDocumentImpl)collectionDocument).setType("Collection");
			collection = ((CollectionDocument)collectionDocument).getCollection();
		}

		while (allCaptions.hasMoreElements()) {
			// jetzt die Captions erzeugen:
			String captionName = (String)allCaptions.nextElement();
			String name = (String)captionsLocal.get(captionName);
			collection.add(new Value(name), (byte)1);
			Document captionDocument = application.createDocument(captionDatastore, "Caption");
			captionDocument.getValue("Language").setValue("Deutsch");
			captionDocument.getValue("Category").setValue("Value."+collectionName);
			captionDocument.getValue("Name").setValue(name);
			captionDocument.getValue("Translation").setValue(captionName);
			// A caption that fails to save is dropped silently, while a collection that fails to
			// save aborts the whole method with a RuntimeException.
			try {
				captionDocument.save(true);
			}
			catch (DatastoreException ex) {
			}
			catch (ApplicationException ex) {
			}
		}

		try {
			collectionDocument.save(true);
		}
		catch (DatastoreException ex) {
			throw new RuntimeException("Collection " + collectionName + " could not be saved", ex);
		}
		catch (ApplicationException ex) {
			throw new RuntimeException("Collection " + collectionName + " could not be saved", ex);
		}
	}
}

}
