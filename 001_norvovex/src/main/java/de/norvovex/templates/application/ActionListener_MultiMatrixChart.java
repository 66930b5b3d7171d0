/*
 * After the base chart setup on creation, sets Description to the localized "MultiMatrixChart"
 * document caption when hasValue reports that field. This replaces anything the base class set.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import java.awt.event.ActionEvent;

public class ActionListener_MultiMatrixChart extends DefaultChartActionListener
{

	public void afterCreate(ActionEvent actionEvent, Document chart)
	{
		super.afterCreate(actionEvent, chart);
		Application application = chart.getApplication();
		if (chart.hasValue("Description"))
		{
			// use the localized document caption as the default description
			chart.setValue("Description", application.getCaption("Document", "MultiMatrixChart"));
		}
	}
	
}
