/*
 * Keeps the linked project's ProjectInfo collection in step with project info documents. After an
 * insert, a link to the new document is added to the project, which is then saved. After a delete,
 * that link is looked up and removed. The project is loaded with access control switched off on
 * its link; datastore errors go to the application's handler, and access errors are caught and
 * ignored. Validity checking merges the validator's output with the document's own validity.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;

import java.awt.event.ActionEvent;

/**
 * This <code>ActionListener</code> will be called when a special event happens on a document.
 */
public class ActionListener_ProjectInfo implements ExtendedActionListener
{
	public void actionPerformed(ActionEvent e) throws Exception
	{
		Document d = (Document) e.getSource();		
		
		if ( e.getActionCommand().equals("AfterInsert") )
		{
			Application app			= d.getApplication ();
			
			// Without a linked project, nothing is recorded.
			if (d.getValue ("Project").documentLinkValue()!=null) {
				
				try
				{
					DocumentLink dl= d.getValue ("Project").documentLinkValue();
					dl.setAccessControl (false);
					Document document = app.getDocument (dl,true);
					Collection co = document.getValue("ProjectInfo").collectionValue();
					co.add(new Value(new DocumentLink(d)),(byte)1);
					document.save (true);
				}
				catch (DatastoreException ex)
				{
					app.handleException(ex);
				}
				catch (AccessException ex)
				{
					// ignored
				}
			}
		} else 
		if ( e.getActionCommand().equals("ValidityChecking") )
		{
			valid(d);
		} else
		if ( e.getActionCommand().equals("AfterDelete") )
		{
			Application app			= d.getApplication ();
			try
			{
				DocumentLink dl= d.getValue ("Project").documentLinkValue();
				// Returning here skips the cleanup when the deleted document had no project.
				if (dl == null) return;
				dl.setAccessControl (false);
				Document document = app.getDocument (dl,true);
				Collection co = document.getValue("ProjectInfo").collectionValue();
				// find gives -1 when the link is not in the collection, and the project is then
				// neither changed nor saved.
				int index = co.find(new Value(new DocumentLink(d)));
				if (index != -1) {
					co.remove(index);
					document.save (true);
				}
			}
			catch (DatastoreException ex)
			{
				app.handleException(ex);
			}
			catch (AccessException ex)
			{
				// ignored
			}
		} else
		if ( e.getActionCommand().equals("AfterUpdate") )
		{			
		}
	}
	


	/*
	 * Validity Checking
	 */	
	protected boolean valid(Document doc) 
	{
		doc.getApplication ();
		DocumentValidity dv=null;
		
		DocumentValidator dvr = new DocumentValidator ();
		dv	= dvr.validate (doc);
		
		// Any non-null validity, whether from the validator or from the document, makes the result
		// false.
		if (dv==null) {
			dv	= doc.getValidity ();
		} else {
			dv.add (doc.getValidity ());
		}

		/* Attach validity to document */
		if (dv	!= null) {
			doc.setValidity  (dv);
			return false;
		} else {
			return true;
		}
	}

}
