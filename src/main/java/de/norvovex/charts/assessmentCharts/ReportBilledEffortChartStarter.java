/*
 * Builds a small entry view for one project's billed effort report and runs the report from it.
 * The constructor fills the view's document with default Start, End and Display values, lays out a
 * label and field for each plus a Perform button, registers a listener and shows the view. When
 * the button fires, perform checks the dates, copies them into a new parameter document with
 * Display and a link to the project, and runs the chart. The project and application fields are
 * set once in the constructor and used again by perform.
 */
package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Starts the billed effort report of one project: opens a view for the period (the previous
 * month by default) and the display, and performs the report on the project when the user
 * confirms.
 */
public class ReportBilledEffortChartStarter {

  private final Application application;
  private final Document project;

  public ReportBilledEffortChartStarter( Document project ) {
    this.project = project;
    this.application = project.getApplication();

    View view = application.getViewManager().createView();
    view.setCaption( application.getCaption( "Chart", "Report_BilledEfforts" ) );

    try {
      Document document = view.getDocument( true );
      document.setType( "AssessmentChart" );
      // previous month: from its first to its last day
      DateTime start = new DateTime();
      // Day 1 is set before one month is subtracted, which gives the first day of the previous
      // month.
      start.set( Calendar.DAY_OF_MONTH, 1 );
      start.add( Calendar.MONTH, -1 );
      document.addValue( "Start", new Value( start, (byte) 4 ), false );
      DateTime end = new DateTime();
      // The first day of the current month minus one day is the last day of the previous month.
      end.set( Calendar.DAY_OF_MONTH, 1 );
      end.add( Calendar.DAY_OF_MONTH, -1 );
      document.addValue( "End", new Value( end, (byte) 4 ), false );
      document.addValue( "Display", new Value( "HTML", (byte) 0 ), false );
      // Display starts as HTML, and its choices come from the Chart_DisplayMode collection.
      document.setProperty( "Display", "Collection", new Value( "Chart_DisplayMode" ) );
    } catch ( DuplicateValueException e ) {
      // cannot happen, the fields were just added
    }

    ViewComponent c;
    c = view.createViewComponent( (byte) 1, "StartLabel", 0, 0, 1, 1 );
    ( (LabelComponent) c ).setCaption( application.getCaption( "Start" ) );
    view.createViewComponent( (byte) 3, "Start", 2, 0, 1, 1 );
    c = view.createViewComponent( (byte) 1, "EndLabel", 0, 1, 1, 1 );
    ( (LabelComponent) c ).setCaption( application.getCaption( "End" ) );
    view.createViewComponent( (byte) 3, "End", 2, 1, 1, 1 );
    c = view.createViewComponent( (byte) 1, "DisplayLabel", 0, 2, 1, 1 );
    ( (LabelComponent) c ).setCaption( application.getCaption( "Display" ) );
    view.createViewComponent( (byte) 3, "Display", 2, 2, 1, 1 );
    // This one component is cast both to LabelComponent for its caption and to ButtonComponent for
    // its action.
    c = view.createViewComponent( (byte) 2, "Perform", 0, 4, 1, 1 );
    ( (LabelComponent) c ).setCaption( application.getCaption( "Perform" ) );
    ( (ButtonComponent) c ).setOnAction( "actionEvent:performBilledEffort" );

    // The listener reacts only to the command the Perform button sends, and ignores all other
    // commands.
    view.setActionListener( new ExtendedActionListener() {

      public void actionPerformed( ActionEvent e ) throws Exception {
        if ( e.getActionCommand().equals( "performBilledEffort" ) ) {
          perform( (View) e.getSource() );
        }
      }
    } );

    try {
      // If the view cannot be shown, the error is only logged and the constructor still returns
      // normally.
      application.showView( view );
    } catch ( ApplicationException e ) {
      application.log( e );
    }
  }

  /**
   * Performs the report on the project for the period of the view; both dates must be set.
   */
  protected void perform( View view ) {
    Document document = view.getDocument();
    // Start and End must both be set; otherwise a dialog opens and no report runs. Display is not
    // checked.
    if ( document.dateTimeValue( "Start" ) == null || document.dateTimeValue( "End" ) == null ) {
      view.showDialog( new ViewDialog( (byte) 2,
          application.getCaption( "Chart", "Start and End must be set" ), null ) );
      return;
    }
    Document parameters = application.createDocument( "AssessmentChart" );
    parameters.setValue( "ChartAction", new Value( "PerformReport_BilledEfforts" ) );
    parameters.setValue( "Start", document.getValue( "Start" ) );
    parameters.setValue( "End", document.getValue( "End" ) );
    parameters.setValue( "Display", document.getValue( "Display" ) );
    // The link points to the project passed to the constructor, not to anything in the view.
    parameters.setValue( "Project", new Value( new DocumentLink( project ) ) );
    // Each run uses a new chart instance, with the view passed to it along with the parameters.
    new Report_BilledEffortChart( application ).doChart( parameters, view );
  }

}
