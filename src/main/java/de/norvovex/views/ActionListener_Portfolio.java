/*
 * Opens a bubble chart for the portfolio document shown in a view. A new PortfolioChart document
 * takes a link to the portfolio as its input data and copies the portfolio's default X, Y, Z and
 * colour categories as its starting axes.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;

import java.awt.event.ActionEvent;

public class ActionListener_Portfolio extends DefaultViewActionListener {

  public void performBubbleChart( ActionEvent actionEvent, View view ) {
    Document document = view.getDocument();
    Application application = document.getApplication(); 
    Document chartDocument = application.create( "PortfolioChart" );
    // The chart receives a link to the portfolio, not a copy, so it reads the portfolio's current
    // data.
    chartDocument.collectionValue( "Inputdata" ).add( new Value( document.createDocumentLink() ) );
    chartDocument.setValue( "CategoryX", document.getValue( "DefaultX" ) );
    chartDocument.setValue( "CategoryY", document.getValue( "DefaultY" ) );
    chartDocument.setValue( "CategoryZ", document.getValue( "DefaultZ" ) );
    chartDocument.setValue( "CategoryColor", document.getValue( "DefaultColor" ) );
  
    try { 
      application.show( chartDocument );
    } catch( ApplicationException ex ) {
      // A failure to show the chart is reported to the user instead of being thrown.
      application.show( ex );
    } 
  }

}
