package de.norvovex.modules.ldapImport.keyMapper;

import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.MappingEnabledDatastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.datastore.QueryIf;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.mapping.TemplateKeyMappingException;
import com.infodesire.v20.document.mapping.keyMapper.BaseTemplateKeyMapper;

/**
 * Pairs Employee documents of the default datastore with SaperionEmployee documents of the custom
 * datastore through Login and Uid.
 */
public class Saperion_OrganizationalPersonKeyMapper extends BaseTemplateKeyMapper {

    private static final String APP_TEMPLATE_NAME = "Employee";
    private static final String DS_TEMPLATE_NAME = "SaperionEmployee";
    
    /**
     * Constructor
     * @param defaultDatastore the default datastore
     * @param customDatastore the custom datastore (should be a Saperion datastore)
     */
    public Saperion_OrganizationalPersonKeyMapper(Datastore defaultDatastore, MappingEnabledDatastore customDatastore) {
    	
        super(defaultDatastore, customDatastore);
    }

    /**
     * Builds a default datastore key for an existing custom datastore document
     * @param saperionEmployeeDoc a document from the custom datastore
     */
    public Document buildDefaultDSQueryDocument(Document saperionEmployeeDoc) throws TemplateKeyMappingException {

        if(saperionEmployeeDoc.get("Uid").isNull()) {
        	   	
        	throw new TemplateKeyMappingException("Unable to build default datastore query document: Missing document property");
        }

        //Create a new document
        Document qDoc = (Document) defaultDatastore.getApplication().getTemplate(defaultDatastore, APP_TEMPLATE_NAME).createDocumentFromTemplate(defaultDatastore, false , false);

        //Only the 'Active' attribute is set as query key

        qDoc.setValue("Active", new Value((byte)3));

        return qDoc;
    }

    /**
     * Builds a custom datastore key for an existing default datastore document
     * @param employeeDoc a document from the default datastore
     */
    public Document buildCustomDSQueryDocument(Document employeeDoc) throws TemplateKeyMappingException {

        if(employeeDoc.get("Login").isNull()) {

        	throw new TemplateKeyMappingException("Unable to build custom datastore query document: Missing document property");
        }

        //Create a new document
        Document qDoc = (Document) customDatastore.getApplication().getTemplate(customDatastore, DS_TEMPLATE_NAME).createDocumentFromTemplate(customDatastore, false , false);
        
        // Login becomes the Uid key; identifyCustomDSDocument filters on this value, so the two
        // must hold equal values for a match.
        qDoc.setValue("Uid", employeeDoc.get("Login"));

        return qDoc;
    }

    /**
     * Queries the default datastore itself for an Employee whose Login equals the Uid of the given
     * document.
     */
    public Document identifyDefaultDSDocument(Document ldapEmployee, CollectionDocument projectileEmployees) throws TemplateKeyMappingException {

        // Uid is checked first so that a null Uid throws a mapping exception before any query is
        // built.
        if(ldapEmployee.get("Uid").isNull()) {

        	throw new TemplateKeyMappingException("Unable to build default datastore query document: Missing document property 'Uid'");
        }

        //Query the default datastore for the employee whose login matches the Uid
		QueryIf q = new Query();
		q.setDocumentType("Employee");
		q.add(new QueryExpression("Login", (byte) 0, ldapEmployee.stringValue("Uid")));
        CollectionDocument result = (CollectionDocument) defaultDatastore.query(q);

        // Zero matches and duplicate Logins are both rejected; exactly one employee must match.
        if(result.getDocumentCount() != 1) //only one may be valid
        	throw new TemplateKeyMappingException("Document could not be identified uniquely.");

        	return result.getDocument(0);
    }

    public Document identifyCustomDSDocument(Document defaultDSDoc, CollectionDocument customDSColl) throws TemplateKeyMappingException {

        // Throws when Login is null, because the query key is built from it.
        Document qDoc=buildCustomDSQueryDocument(defaultDSDoc);
        QueryIf q = Query.buildQueryFromDocument(qDoc);
        CollectionDocument result = (CollectionDocument) customDSColl.filterDocuments2(q);

        // Same rule as in identifyDefaultDSDocument: exactly one match, otherwise an exception.
        if(result.getDocumentCount() != 1)
        	throw new TemplateKeyMappingException("Document could not be identified uniquely.");

        return result.getDocument(0);
    }
}
