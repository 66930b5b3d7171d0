/*
 * Handles ModuleVersion events. After insert it raises the linked head's CurrentVersionNumber,
 * which is why ActionListener_ModuleHead.afterInsert reloads the head after creating version 1.
 * When a version's head is chosen in state 0, it proposes the next number. It validates that
 * VersionNumber is unique per head, keeps NumberOfFiles equal to the Flyer folder's file count,
 * and checks product access before inserts and updates.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.flyer.Flyer;
import com.infodesire.v20.flyer.Folder;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.BaseException;

import de.norvovex.modules.productManagement.ProductAccessManagement;

import java.awt.event.ActionEvent;

public class ActionListener_ModuleVersion extends DefaultActionListener {
	
	/**
	 * Only raises CurrentVersionNumber and never lowers it; e.g. with the head at 3, inserting
	 * version 2 leaves 3 and version 5 sets 5. Version numbers of 0 or below are skipped.
	 */
	public void afterInsert(ActionEvent e, Document doc) throws Exception {
		
		Application app = doc.getApplication();
		
		// Poperly set the currentNumber
		if (doc.intValue("VersionNumber") > 0) {
			DocumentLink mHL = doc.documentLinkValue("ModuleHead");
			if (mHL != null) {
				// Access control is switched off so the head is loaded and saved even when the
				// user cannot see it.
				mHL.setAccessControl(false);
				Document mHead = app.getDocument(mHL);
				// A head without the CurrentVersionNumber field is left unchanged.
				if (mHead.hasValue("CurrentVersionNumber") && doc.intValue("VersionNumber") > mHead.intValue("CurrentVersionNumber")) {
					mHead.setValue("CurrentVersionNumber", doc.intValue("VersionNumber"));
					mHead.save(true);
				}
			}
		}
		
	}
	
	public void flyerFilesChanged(ActionEvent e, Document doc) throws Exception {
		// Saves the new count, since files change outside of a document update.
		updateNumberOfFiles(doc, true);
	}

	public void beforeUpdate(ActionEvent e, Document doc) throws Exception {
		if (doc.getValue("NumberOfFiles").isNull()) {
			// Fills a missing count without saving; the update in progress stores it.
			updateNumberOfFiles(doc, false);
		}
		
		Application app = doc.getApplication();
		ProductAccessManagement access = (ProductAccessManagement) app.getComponentOfType(ProductAccessManagement.class);  
		access.checkAccess(doc, false);
		
	}
	
	public void beforeInsert(ActionEvent e, Document doc) throws Exception {
		Application app = doc.getApplication();
		ProductAccessManagement access = (ProductAccessManagement) app.getComponentOfType(ProductAccessManagement.class);  
		access.checkAccess(doc, false);
	}
	
	/**
	 * The validator result and the document's own validity are merged, then the uniqueness check
	 * is added; a non-null result is stored on the document and returns false, and null means
	 * valid.
	 */
	public boolean validityChecking(ActionEvent e, Document doc) {
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(doc);
		acceptChange(e, doc);
		if (validity == null) {
			validity = doc.getValidity();
		} else {
			validity.add(doc.getValidity());
		}
		validity = uniqueVersionNumber(validity, doc);
		if (validity != null) {
			doc.setValidity(validity);
			return false;
		} else {
			return true;
		}
	}

	private DocumentValidity uniqueVersionNumber(DocumentValidity validity, Document doc) {
		Application app = doc.getApplication();

		Query q = new Query();
		// Without access control, versions the user cannot see still count as duplicates.
		q.setAccessControl(false);
		q.setDocumentType("ModuleVersion");
		q.add(Query.exp("VersionNumber", "=", doc.getValue("VersionNumber")));
		// Excluding this document's Id keeps a re-save with an unchanged number from matching
		// itself.
		q.add(Query.exp("Id", "!=", doc.getValue("Id")));
		// VersionNumber must be unique within one ModuleHead; other heads may reuse it.
		q.add(Query.exp("ModuleHead", "=", doc.getValue("ModuleHead")));
		if (app.perform(q).getDocumentCount() > 0) {
			return invalidate(doc, validity, "VersionNumber", new LocalizedString(
					"Validity", "not Unique"));
		} else {
			return validity;
		}
	}
	
	public void onChange_ModuleHead(ActionEvent e, Document doc) throws Exception {
		Application app = doc.getApplication();
		
		// Outside state 0 a head change does not touch VersionNumber.
		if (doc.getState() == 0) {
			DocumentLink headLink = doc.documentLinkValue("ModuleHead");
			if (headLink != null) {
				headLink.setAccessControl(false);
				Document head = app.getDocument(headLink);
				if (head.hasValue("CurrentVersionNumber") && !head.getValue("CurrentVersionNumber").isNull()) {
					// Proposes the next number, e.g. current 4 gives 5; a head without a value
					// gives 1.
					doc.setValue("VersionNumber", head.intValue("CurrentVersionNumber") + 1);
				} else {
					doc.setValue("VersionNumber", 1);
				}
			}
		}
	}

	/**
	 * The count is the number of files in the document's Flyer folder and is written only when
	 * missing or different; e.g. stored 3 with 4 files in the folder becomes 4, and stored 4
	 * writes nothing.
	 */
	private void updateNumberOfFiles(Document doc, boolean save) {
		Application app = doc.getApplication();
		
		try {
			Flyer f = (Flyer) app.getModule("Flyer");
			// Without the Flyer module the count is left as is; folder errors are only logged.
			if (f != null) {
				Folder fold = f.getFolder(doc);
				int nbFiles = fold.getFiles().length;
				if (doc.getValue("NumberOfFiles").isNull() || nbFiles != doc.intValue("NumberOfFiles")) {
					doc.setValue("NumberOfFiles", nbFiles);
					// Saves only when the document is not in state 0.
					if (save && doc.getState() != 0) {
						try {
							// Save errors are logged and not rethrown, so the file-change event
							// does not fail.
							doc.save(true);
						} catch (BaseException ex) {
							app.log(ex);
						}
					}
				}
			}
		} catch (BaseException e) {
			app.log(e);
		}
		
	}
	
}
