/*
 * Handles Note events by their action command. On creation it records the current Projectile user
 * and the time, and a change of the linked document numbers the note. After insert, update or
 * delete it redisplays any open view of the linked document. valid merges validator and document
 * validity.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Note implements ExtendedActionListener {

	public void actionPerformed(ActionEvent e) throws Exception {

		Document doc = (Document) e.getSource();
		Application app = doc.getApplication();

		if (e.getActionCommand().equals("AfterCreate")) {
			Projectile projectile = (Projectile) app.getComponentOfType(Projectile.class);
			Document employee = projectile.getUser();
			doc.setValue("Employee", new Value (new DocumentLink(employee)));
			doc.setValue("Created", new Value (app.now()));
		} else if (e.getActionCommand().equals("OnChange_Document")) {
			Query q = new Query ();
			q.setAccessControl(false);
			q.setDocumentType("Note");
			// ID becomes the count of Note documents, access control ignored, that link to the
			// same Document; two such stored notes give ID 2.
			q.add(Query.exp("Document", "=", doc.getValue("Document")));
			doc.setValue("ID",
					app.performQuery(q).getDocumentCount());
		} else if (e.getActionCommand().equals("AfterDelete")
				|| e.getActionCommand().equals("AfterUpdate")
				|| e.getActionCommand().equals("AfterInsert")) {
			View v = app.getViewManager().getViewForDocument(
					(DocumentLink) doc.documentLinkValue("Document"));
			// Nothing is redisplayed when no view shows the linked document.
			if (v != null) {
				app.performViewAction(v, "actionEvent:redisplay");
			}
		}

	}

	/**
	 * Returns true only when neither DocumentValidator nor the document reports a validity;
	 * otherwise the merged validity is stored on doc.
	 */
	protected boolean valid(Document doc) {
		Application app = doc.getApplication();  
		Projectile projectile = (Projectile) app.getComponentOfType(Projectile.class);
		
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(doc);
		acceptChange(doc);
		if (validity == null) {
			validity = doc.getValidity();
		} else {
			validity.add(doc.getValidity());
		}
		if (validity != null) {
			doc.setValidity(validity);
			return false;
		} else {
			return true;
		}
	}

	protected boolean acceptChange(Document doc) {
		DocumentValidity validity = null;
		if (validity != null) {
			doc.setValidity(validity);
			return false;
		} else {
			return true;
		}
	}

}
