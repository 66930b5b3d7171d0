/*
 * After a capacity chart is created, sets a default description caption and limits the Period
 * field to every period except "Daily". The filtered list is built from the application's "Period"
 * collection, registered as "PeriodNew" and assigned to the field's Collection property.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;

import java.awt.event.ActionEvent;

public class ActionListener_CapacityChart extends DefaultChartActionListener {

	
	@Override
	public void afterCreate(ActionEvent actionEvent, Document document) {
		super.afterCreate(actionEvent, document);
		Application application = document.getApplication();
		if(document.hasValue("Description")) {
			document.setValue("Description" , application.getCaption("Value.Chart", "CapacityChart")); 
		}
		if(document.hasValue("Period")){
			// offer every period except the daily one
			Collection periods = application.getCollectionManager().getCollection("Period");
			Collection periodsNew = new Collection(application);
			// Null and empty entries are dropped along with "Daily"; the remaining entries keep
			// their order.
			for(int i = 0 ; i < periods.size() ; i++){
				Value entry = periods.get(i);
				if(entry != null && !entry.isNull() && !((entry.stringValue()).equals("Daily"))){
					periodsNew.add(entry,(byte) 1);
				}
			}
			// Each creation registers the filtered collection again under the same fixed name
			// before the field points to it.
			application.getCollectionManager().setCollection("PeriodNew", periodsNew);
			document.setProperty("Period","Collection",new Value("PeriodNew"));
		}
	}
}
