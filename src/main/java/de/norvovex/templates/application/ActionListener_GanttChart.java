/*
 * Adds to the default chart creation step so that a new Gantt chart gets a localized "Gantt"
 * caption as its description.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import java.awt.event.ActionEvent;

public class ActionListener_GanttChart extends DefaultChartActionListener {

  public void afterCreate( ActionEvent actionEvent, Document document ) {

    // The superclass step runs first, and the description is written after it, only when the field
    // exists.
    super.afterCreate( actionEvent, document );
    Application application = document.getApplication();

    if( document.hasValue( "Description" ) )
      document.setValue( "Description", application.getCaption( "Value.Chart", "Gantt" ) );
  }
}
