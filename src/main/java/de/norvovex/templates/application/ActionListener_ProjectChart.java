package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * This <code>ActionListener</code> will be called when a special event happens on a document.
 */
public class ActionListener_ProjectChart extends DefaultChartActionListener
{
	/**
	 * Set the default description and period collection when created
	 */
	public void afterCreate(ActionEvent e, Document d)
	{
		// Inherited defaults are applied first. The description and period list come after.
		super.afterCreate (e, d);
		
		Application app			= d.getApplication ();
		Projectile pro = (Projectile) app.getData ("Projectile");
		
		if (d.hasValue ("Description"))
		{
			d.setValue ("Description",app.getCaption("Value.Chart", "ProjectChart"));
		}

		/* Economic evaluation needs the chart to offer a sum over all periods */
		Document erc = pro.getCustomization ("EconomicEvaluation");
		// The TotalPeriods entry is added only with the EconomicEvaluation customization and a
		// Period field.
		if (erc != null)
		{
			if (d.hasValue ("Period"))
			{
				/* Add a value to a copy of the Period_NoDaily collection to sum up all periods */
				Collection co = new Collection(app.getCollectionManager().getCollection("Period_NoDaily"));
				Value nItem = new Value("TotalPeriods");
				co.add(nItem, (byte)1);
				
				// The extended list is registered as PeriodNew, and the Period field is switched
				// to that collection.
				app.getCollectionManager().setCollection("PeriodNew", co);
				d.setProperty("Period","Collection", new Value("PeriodNew"));
			}
		}
	}
}
