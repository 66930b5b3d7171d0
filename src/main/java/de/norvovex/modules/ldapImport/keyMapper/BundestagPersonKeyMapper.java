/*
 * Maps person records between two datastores: a custom-side document identified by one FullName
 * string and a default-side Employee document identified by FirstName and Name. The two build
 * methods turn one key form into the other by splitting or joining on a space.
 * identifyDefaultDSDocument builds the custom-side query from a default document and requires
 * exactly one match in the passed collection.
 */
package de.norvovex.modules.ldapImport.keyMapper;

import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.MappingEnabledDatastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryIf;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.mapping.TemplateKeyMappingException;
import com.infodesire.v20.document.mapping.keyMapper.BaseTemplateKeyMapper;

/**
 * The datastores handed to the constructor are stored by the base class and used here as
 * defaultDatastore and customDatastore.
 */
public class BundestagPersonKeyMapper extends BaseTemplateKeyMapper {

    /**
     * Template of the query document created in the default datastore; DS_TEMPLATE_NAME plays the
     * same role for the custom datastore.
     */
    private static final String APP_TEMPLATE_NAME = "Employee";
    private static final String DS_TEMPLATE_NAME = "BundestagPerson";
    
    /**
     * Constructor
     * @param defaultDatastore the default datastore
     * @param customDatastore the custom datastore
     */
    public BundestagPersonKeyMapper(Datastore defaultDatastore, MappingEnabledDatastore customDatastore) {
    	
        super(defaultDatastore, customDatastore);
    }

    /**
     * Builds a default datastore key for an existing custom datastore document
     * @param customDSDocument a document from the custom datastore
     */
    public Document buildDefaultDSQueryDocument(Document customDSDocument) throws TemplateKeyMappingException {

        // Only null is rejected here; an empty FullName passes this check but then yields a single
        // token and fails below.
        if(customDSDocument.get("FullName").isNull()) {
        	   	
        	throw new TemplateKeyMappingException("Unable to build default datastore query document: Missing document property");
        }

        Document qDoc = (Document) defaultDatastore.getApplication().createDocument(defaultDatastore, APP_TEMPLATE_NAME);

        //room attributes (firstname, Name) for saving the identify informations

        String fullName=customDSDocument.get("FullName").toString();
        // Splits on each single space, e.g. "Anna Maria Schmidt" gives ["Anna", "Maria",
        // "Schmidt"]; two adjacent spaces produce an empty token between them.
        String[] tokens = fullName.split(" ");

        // A one-word name such as "Schmidt" has no separate first and last part, so no key can be
        // built.
        if(tokens.length<2) {
        	throw new TemplateKeyMappingException("Unable to build unique identifiier");
        }

        qDoc.setValue("FirstName",new Value(tokens[0]));
        // Middle tokens are dropped: "Anna Maria Schmidt" becomes FirstName "Anna" and Name
        // "Schmidt".
        qDoc.setValue("Name", new Value(tokens[tokens.length - 1]));

        return qDoc;
    }

    /**
     * Builds a custom datastore key for an existing default datastore document
     * @param defaultDSDocument a document from the default datastore
     */
    public Document buildCustomDSQueryDocument(Document defaultDSDocument) throws TemplateKeyMappingException {

        // Both parts are needed because the full name is assembled from them.
        if(defaultDSDocument.get("FirstName").isNull() || defaultDSDocument.get("Name").isNull()) {

        	throw new TemplateKeyMappingException("Unable to build custom datastore query document: Missing document property");
        }

        Document qDoc = (Document) customDatastore.getApplication().createDocument(customDatastore, DS_TEMPLATE_NAME);
        // Rebuilds the key as first name, one space, last name, e.g. "Anna" and "Schmidt" give
        // "Anna Schmidt".
        String fullName=new StringBuffer().
                append(defaultDSDocument.get("FirstName").stringValue()).
                append(" ").
                append(defaultDSDocument.get("Name").stringValue())
                .toString();

        // FullName is the only value set on the query document.
        qDoc.setValue("FullName", fullName);

        return qDoc;
    }

    public Document identifyDefaultDSDocument(Document defaultDSDoc, CollectionDocument customDSColl) throws TemplateKeyMappingException {

        Document qDoc=buildCustomDSQueryDocument(defaultDSDoc);
        // Turns the query document built from the default document into a query over the custom
        // template.
        QueryIf q = Query.buildQueryFromDocument(qDoc);

        // The query runs against the collection passed in, not against the custom datastore.
        CollectionDocument result = customDSColl.filterDocuments(q);

        // Zero matches and several matches (for example two people with the same full name) both
        // end in an exception.
        if(result.getDocumentCount() != 1)
        	throw new TemplateKeyMappingException("Document could not be identified uniquely.");

        return result.getDocument(0);
    }

    public Document identifyCustomDSDocument(Document customDSDoc, CollectionDocument defaultDSColl) throws TemplateKeyMappingException {
        return null;
    }
}
