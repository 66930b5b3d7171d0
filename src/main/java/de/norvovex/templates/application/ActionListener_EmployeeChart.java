/*
 * After the superclass sets up a new chart document, this sets its Description from a caption.
 * When the chart has a Period field, it points that field at a collection named PeriodNew, built
 * from the Period collection minus null and "Daily" entries.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;

import java.awt.event.ActionEvent;

public class ActionListener_EmployeeChart extends DefaultChartActionListener {

	
	public void afterCreate (ActionEvent e, Document d)
	{
		super.afterCreate(e, d);
		
		Application app = d.getApplication ();
		
		if (d.hasValue ("Description"))
		{
			d.setValue ("Description", app.getCaption ("Value.Chart", "EmployeeChart"));
		}
		
		if (d.hasValue ("Period"))
		{
			
			ValueList periods = app.getCollectionManager ().getCollection ("Period");
			ValueList periodsNew = new ValueListImpl (app);
			Value v;
			
			for (int i = 0; i < periods.size (); i++)
			{
			
				v = periods.get (i);
				if (v != null
					&& ! v.isNull ()
					&& ! v.stringValue ().equals ("Daily"))
				{
				
					periodsNew.add (v, (byte) 1);
				
				}
					
			}
		
			// Each chart creation rebuilds PeriodNew and stores it again under the same name.
			app.getCollectionManager ().setCollection ("PeriodNew", periodsNew);
		
			d.setProperty ("Period", "Collection", new Value ("PeriodNew"));
		
		}
		
		
		
	}
	
	
}
