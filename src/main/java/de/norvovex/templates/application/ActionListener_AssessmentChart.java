/*
 * Extends the default chart listener: after the inherited afterCreate setup, Description is filled
 * with the "AssessmentChart" caption from "Value.Chart", but only when the document has that
 * field.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import java.awt.event.ActionEvent;

public class ActionListener_AssessmentChart
  extends DefaultChartActionListener
{

  public void afterCreate( ActionEvent e, Document document )
  {
    super.afterCreate( e, document );
    Application app = document.getApplication();
    
    if( document.hasValue( "Description" ) )
    {
      document.setValue( "Description", app.getCaption( "Value.Chart", "AssessmentChart" ) );
    }
  }

}
