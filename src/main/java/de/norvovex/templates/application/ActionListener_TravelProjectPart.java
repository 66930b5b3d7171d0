/*
 * Handles events for documents that split a travel across projects by percentage. Validity
 * checking adds this part's Percentage to those of other parts of the same travel and flags the
 * sum when it goes over 100, or, if requested, when it stays under 100. After an update it sets
 * the parent travel's CashUp to true only when every part of that travel is cashed up, and saves
 * the travel with actions switched off.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;

import java.awt.event.ActionEvent;

public class ActionListener_TravelProjectPart implements ExtendedActionListener {
	
    public void actionPerformed(ActionEvent e) throws Exception {

        Document document = (Document)e.getSource();

        if (e.getActionCommand().equals("AfterCreate")) {

        }
        
        else if (e.getActionCommand().equals("ValidityChecking")) {
            valid(document);
        }

        else if (e.getActionCommand().equals("AcceptChange")) {
            acceptChange(document);
        }
        else if (e.getActionCommand().equals("AfterUpdate")) {
        	Application 	application 	= document.getApplication();
			Query query = new Query();
			query.setAccessControl(false);
			query.setDocumentType("TravelProjectPart");
			// Access control is off, so all parts of the travel are found regardless of the user's
			// read rights.
			query.add(Query.exp("Travel", "=", document.getValue("Travel")));
			CollectionDocument parts = application.performQuery (query);
        	boolean allBilled = true;
        	// A travel with no parts keeps allBilled true. A single part with CashUp false makes
        	// the travel false.
        	for(int i=0;i<parts.getDocumentCount();i++){
        		Document partDoc = parts.getDocument(i);
        		if(!partDoc.booleanValue("CashUp")){
        			allBilled = false;
        		}
        	}
        	try {
        		// Actions are off while the travel is loaded and saved so its own listeners don't
        		// fire. The finally block restores them even if loading or saving throws.
        		application.getDatastore("Default").activateActions(false);
        		Document travelDoc = null;
        		DocumentLink pLink = document.documentLinkValue("Travel");
	        	pLink.setAccessControl(false);
    			travelDoc = application.getDocument(pLink);
    			if(travelDoc != null){
    				travelDoc.setValue("CashUp", allBilled);
    				travelDoc.save(true);
    			}
    		}
    		catch (DatastoreException ex) {
    			application.handleException(ex);
    		}
    		finally {
    			application.getDatastore("Default").activateActions(true);
    		}
        }
    }
    
    
    /**
     * Runs the standard validator, then checks the percentage total across the travel's parts,
     * stores any validity on the document and returns false, or true when nothing was flagged.
     */
    protected boolean valid(Document document) {
    	Application application = document.getApplication();
        // Check information
        DocumentValidator parser = new DocumentValidator();
        DocumentValidity validity = parser.validate(document);
       

        acceptChange(document);
        if (validity == null) {
            validity = document.getValidity();
        }
        else {
            validity.add(document.getValidity());
        }
        
        // sum only up to 100%
        boolean checkLessThanComplete = false;
        // CheckComplete is read as a property of the Percentage field; an absent property or false
        // leaves the under-100 check off.
        Value checkValue = document.getProperty ("Percentage", "CheckComplete");
		if (checkValue != null && checkValue.booleanValue()) {
			// Distribution should run to 100% in the end
			checkLessThanComplete = true;
		}
        Query query = new Query();
		query.setAccessControl(false);
		query.setDocumentType("TravelProjectPart");
		// Other parts of the same travel, further filtered by Project, are summed with this one;
		// access control is off so parts the user cannot read still count.
		query.addQueryExpression(new QueryExpression("Travel", (byte) 0, document.getValue("Travel")));
		query.addQueryExpression(new QueryExpression("Project", (byte) 1, document.getValue("Project")));
		CollectionDocument result = application.performQuery(query);
		double sumPercent=0;
		
		//add sum for actual part
		if(document.getValue("Percentage")!=null&&!document.getValue("Percentage").isNull()) {
			// An empty Percentage on this part or on any other part adds nothing to the total.
			sumPercent+=document.doubleValue("Percentage");
		}
		for (int i=0;i<result.getDocumentCount();i++){
			Document recipientDoc = result.getDocument(i); 
			if(recipientDoc.getValue("Percentage")!=null&&!recipientDoc.getValue("Percentage").isNull()) {
				sumPercent+=recipientDoc.doubleValue("Percentage");
			}
		}
		// Example: 40 on this part plus 30 and 40 on others gives 110, which is an error. A total
		// of 90 only triggers the under-100 check, and exactly 100 passes both.
		if(sumPercent>100){
			if (validity == null) {
                validity = new DocumentValidity(document, (byte) 2, null);
            }
            validity.invalidateField("Percentage", (byte) 2, application.getCaption ("Error", "The sum of percentages for the travel parts may not exceed 100%"));
		} else if (checkLessThanComplete) {
			// Warn while the parts do not yet add up to 100%
			// Below 100 only a warning-level entry is added, and only when the Percentage property
			// CheckComplete is set.
			if(sumPercent < 100){
				if (validity == null) {
	                validity = new DocumentValidity(document, (byte) 1, null);
	            }
				validity.invalidateField ("Percentage", (byte) 1, application.getCaption ("Error", "The sum of percentages for the travel parts must finally reach 100%"));
			}
		}
			
		if (validity != null) {
            document.setValidity(validity);
            return false;
        }
        return true;
    }

    
    /**
     * Has no checks: its local validity is always null, so it returns true and leaves the
     * document's validity as it is.
     */
    protected boolean acceptChange(Document document) {
        DocumentValidity validity = null;
        
        if (validity != null) {
            document.setValidity(validity);
            return false;
        }
        return true;
    }

}
