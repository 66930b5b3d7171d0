/*
 * Extends the default chart listener for contact charts: after the inherited create handling, it
 * fills Description with the application caption looked up by Value.Chart and ContactChart, if
 * that field exists.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import java.awt.event.ActionEvent;

public class ActionListener_ContactChart extends DefaultChartActionListener {


    /**
     * Called on afterCreate.
     */
    public void afterCreate(ActionEvent actionEvent, Document document) {
        super.afterCreate(actionEvent, document);

        Application application = document.getApplication();

        if (document.hasValue("Description")) {
            document.setValue("Description", application.getCaption( "Value.Chart",
                                                                     "ContactChart" ));
        }
    }

}
