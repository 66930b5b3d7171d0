/*
 * Sets up an earned value chart document after creation: the superclass defaults run first, then
 * Description gets the localized EarnedValue caption.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import java.awt.event.ActionEvent;

public class ActionListener_EarnedValue extends DefaultChartActionListener {

	public void afterCreate(ActionEvent actionEvent, Document document) {
		super.afterCreate(actionEvent, document);
		Application application = document.getApplication();
		// The caption is only written when the document has a Description field.
		if (document.hasValue("Description")) {
			document.setValue("Description", application.getCaption("Value.Chart", "EarnedValue"));
		}
	}
}
