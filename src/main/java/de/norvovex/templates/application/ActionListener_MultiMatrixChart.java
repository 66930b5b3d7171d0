/*
 * Gives a new multi-matrix chart a default Description from the captions after the base chart
 * setup.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import java.awt.event.ActionEvent;

public class ActionListener_MultiMatrixChart extends DefaultChartActionListener {
	
	@Override
	public void afterCreate(ActionEvent e, Document doc) {
		super.afterCreate(e, doc);
		
		Application app = doc.getApplication();  
		// Set only when hasValue reports Description.
		if(doc.hasValue("Description")){
			doc.setValue("Description", app.getCaption("Document", "MultiMatrixChart"));
		}
	}

}
