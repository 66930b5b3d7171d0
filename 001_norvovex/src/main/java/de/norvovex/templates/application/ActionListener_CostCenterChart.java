/*
 * Extends the default chart listener so a new chart, after the inherited setup, gets the
 * application's "CostCenterChart" caption as its description.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import java.awt.event.ActionEvent;

public class ActionListener_CostCenterChart extends DefaultChartActionListener {

// ---------------------------------------------------------------- afterCreate

public void afterCreate(
    final ActionEvent aActionEvent,
    final Document aDocument
) {

    super.afterCreate( aActionEvent, aDocument );

    final Application application = aDocument.getApplication();

    // Documents without a Description field are left as the inherited setup made them.
    if( aDocument.hasValue( "Description" ) ) {
        aDocument.setValue( "Description", application.getCaption( "Value.Chart", "CostCenterChart") );
    }
}

} // class
