package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import java.awt.event.ActionEvent;

/**
 * This <code>ActionListener</code> will be called when a special event happens on a document.
 */
public class ActionListener_ProductChart extends DefaultChartActionListener
{
	/**
	 * Set the default description when created
	 */
	public void afterCreate(ActionEvent e, Document d)
	{
		// Inherited defaults are applied first. Then Description is set only where the field
		// exists.
		super.afterCreate (e, d);
		
		Application app			= d.getApplication ();
		
		if (d.hasValue ("Description"))
		{
			d.setValue ("Description",app.getCaption("Value.Chart", "ProductChart"));
		}
	}
}
