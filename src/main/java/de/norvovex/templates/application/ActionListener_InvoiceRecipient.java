/*
 * Validates invoice recipient documents and sets their rights before insert. A validity check
 * merges the validator result with the document's own validity, then adds up this recipient's
 * Percentage and those of matching stored recipients, and rejects a total above 100. Every other
 * command does nothing.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.project.InvoiceRecipient;

import java.awt.event.ActionEvent;

public class ActionListener_InvoiceRecipient implements ExtendedActionListener
{


    public void actionPerformed (

            ActionEvent      e ) throws Exception
    {

    	Document        document   = (Document) e.getSource ();

		if (e.getActionCommand ().equals ("AfterCreate"))
		{

		}
		else if (e.getActionCommand ().equals ("ValidityChecking"))
		{
			valid (document);
		}
		else if (e.getActionCommand ().equals ("AcceptChange"))
		{
			acceptChange (document);
		}
		else if (e.getActionCommand ().equals ("BeforeInsert"))
		{
			InvoiceRecipient invoiceRecipient = new InvoiceRecipient(document);
			invoiceRecipient.createRights(true);
		}
		else if (e.getActionCommand ().equals ("BeforeDelete"))
		{

		}

    }





    protected boolean valid (

            Document      	document
        ) {

		Application 		application		 = document.getApplication();

		DocumentValidator 	documentValidator= new DocumentValidator();
		DocumentValidity 	valid			 = documentValidator.validate ( document );

		acceptChange ( document );

		if( valid == null )
			valid = document.getValidity();
		else
			valid.add ( document.getValidity() );


		// The query runs without access control, so recipients the user cannot see still count
		// toward the sum. It matches InvoiceRecipient documents on Project with operator 0 and on
		// Customer with operator 1.
		Query                   query			 = new Query();
							    query.setAccessControl(false);
								query.setDocumentType("InvoiceRecipient");
								query.addQueryExpression(new QueryExpression("Project",(byte) 0,document.getValue("Project")));
								query.addQueryExpression(new QueryExpression("Customer",(byte) 1,document.getValue("Customer")));
		CollectionDocument		searchresult	 = application.performQuery( query );

		// The document's own Percentage is added apart from the query results, and empty
		// percentages add nothing. For example, 60 here plus 30 and 20 from the results gives 110,
		// which exceeds 100 and flags Percentage with severity 2.
		double iSum = 0.0;

			if(document.getValue("Percentage") != null && !document.getValue("Percentage").isNull()) {
				iSum = iSum + document.doubleValue("Percentage");
			}

		for( int i = 0; i < searchresult.getDocumentCount(); i++ ) {
			Document dokument = searchresult.getDocument(i);

			if(dokument.getValue("Percentage") != null && !dokument.getValue("Percentage").isNull()) {
				iSum = iSum + dokument.doubleValue("Percentage");
			}
		}



		if(iSum > 100.0) {
			if( valid == null ) {
				valid = new DocumentValidity( document, (byte) 2, null );
			}
			valid.invalidateField( "Percentage", (byte) 2, application.getCaption("Error", "The sum of percentages for the recipients of invoices for this project may not exceed 100%") );
		}


		// Any non-null validity is stored on the document and returns false.
		if( valid != null ) {

			document.setValidity ( valid );

			return false;
		}

		return true;
    }

    protected boolean acceptChange (

            Document      	document ) {

    	DocumentValidity 	valid			 = null;


		if( valid != null ) {

			document.setValidity ( valid );

			return false;
		}

		return true;
    }


}
