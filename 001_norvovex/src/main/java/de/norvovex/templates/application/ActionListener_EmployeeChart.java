/*
 * After the base chart setup runs on a new chart document, this listener sets the Description to
 * the EmployeeChart caption and limits the Period choices to a copy of the shared Period
 * collection without the "Daily" entry.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;

import java.awt.event.ActionEvent;

public class ActionListener_EmployeeChart extends DefaultChartActionListener {
    
    @Override
    public void afterCreate(ActionEvent actionEvent,Document document) {
        
        super.afterCreate(actionEvent,document);

        Application application = document.getApplication();
        
        if (document.hasValue("Description")) {
            document.setValue("Description",application.getCaption("Value.Chart","EmployeeChart"));
        }

        if (document.hasValue("Period")) {
            Collection periods = application.getCollectionManager().getCollection("Period");
            Collection periodsNew = new Collection(application);
            
            // Entries that are null or hold a null value are skipped as well; for example Daily,
            // Weekly, Monthly yields Weekly, Monthly.
            for (int i=0;i<periods.size();i++) {
                Value entry = periods.get(i);
                if (entry!=null&&!entry.isNull()) {
                    if (!entry.stringValue().equals("Daily")) {
                        periodsNew.add(entry,(byte) 1);
                    }
                }
            }
            // The filtered list is registered application-wide as PeriodNew and the field's
            // Collection property points to that name, so the shared Period collection stays
            // unchanged.
            application.getCollectionManager().setCollection("PeriodNew",periodsNew);
            document.setProperty("Period","Collection",new Value("PeriodNew"));
        }
        
    }
    
}
