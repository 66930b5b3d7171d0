/*
 * Sets a default description on new account charts: afterCreate runs the parent class's defaults
 * first and then, if Description has a value, sets it to the caption for Value.Chart and
 * AccountChart.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import java.awt.event.ActionEvent;

public class ActionListener_AccountChart extends DefaultChartActionListener {

	public void afterCreate(ActionEvent actionEvent, Document document) {
		super.afterCreate(actionEvent, document);
		Application app		= document.getApplication();
		if ( document.hasValue("Description") )
			document.setValue ( "Description", app.getCaption("Value.Chart", "AccountChart") );
	}
	
	
}
