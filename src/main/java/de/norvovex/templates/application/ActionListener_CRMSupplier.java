/*
 * Keeps the NumberOfFiles field equal to the number of files in the document's Flyer folder. When
 * the files change the count is refreshed and saved; before an update it is filled only when still
 * empty, without an extra save.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.flyer.Flyer;
import com.infodesire.v20.flyer.Folder;
import com.infodesire.v20.util.BaseException;

import java.awt.event.ActionEvent;

public class ActionListener_CRMSupplier extends DefaultActionListener {



	@Override
	public void flyerFilesChanged(ActionEvent actionEvent, Document document) throws Exception {
		updateNumberOfFiles(document, true);
	}
	
	@Override
	public void beforeUpdate(ActionEvent actionEvent, Document document) throws Exception {
		if(document.getValue("NumberOfFiles").isNull()) {
			updateNumberOfFiles(document, false);
		}
	}
	
	
	
	/**
	 * Saves only when asked and when the document state is not 0; failures while fetching the
	 * folder or saving are logged and the count left as set.
	 */
	private void updateNumberOfFiles(Document document, boolean save) {
		Application application = document.getApplication();
		try {
			Flyer flyer = (Flyer)application.getModule("Flyer");
			Folder folder = flyer.getFolder(document);
			int flyerFilesCount = folder.getFiles().length;

			// The compare skips setValue and save when the stored count already matches.
			if(document.getValue("NumberOfFiles").isNull() || flyerFilesCount != document.intValue("NumberOfFiles")) {
				document.setValue("NumberOfFiles", flyerFilesCount);
				if(save && document.getState() != 0) {
					try {
						document.save(true);
					} catch (BaseException ex) {
						application.log(ex);
					}
				}
			}
		} catch (BaseException ex) {
			application.log(ex);
		}
		
	}
}
