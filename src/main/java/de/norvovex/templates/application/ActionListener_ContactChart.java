/*
 * Fills in the Description of a newly created contact chart, after the parent class's creation
 * step has run, with the caption that the application returns for ContactChart under Value.Chart.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import java.awt.event.ActionEvent;

public class ActionListener_ContactChart extends DefaultChartActionListener {

	@Override
	public void afterCreate(ActionEvent actionEvent, Document document) {
		super.afterCreate(actionEvent, document);
		Application application = document.getApplication();
    	// Chart types without a Description field are left as the parent class set them.
    	if(document.hasValue("Description")){
    		document.setValue("Description", application.getCaption("Value.Chart", "ContactChart"));
    	}
	}
	
}
