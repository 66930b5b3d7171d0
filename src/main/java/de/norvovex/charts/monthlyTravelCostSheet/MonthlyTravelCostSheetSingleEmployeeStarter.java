/*
 * Builds and shows a settings form for the travel cost chart of one employee, prefilled with the
 * previous calendar month, the current user and the stored display mode. perform fills the view's
 * document first, then adds a label and an input for every value except ChartAction plus three
 * buttons; the listener is attached only if showView succeeds. performTravelCosts validates dates
 * and employee and runs MonthlyTravelCostSheetChart with them; confirmChart reloads the report
 * selection; reportDesigner opens a report selection view over the chart's sample documents.
 */
package de.norvovex.charts.monthlyTravelCostSheet;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.ReportBasedChart;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.report.ReportManager;
import com.infodesire.v20.report.selection.ReportSelection;
import com.infodesire.v20.util.DateTime;

import de.norvovex.charts.employeeCharts.MonthlyTravelCostSettings;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Action class for the monthly travel cost sheet chart of a single employee. The action creates a
 * view that lets the user choose the range for the chart and starts the chart for the current
 * user when the user confirms the input.
 *
 */
public class MonthlyTravelCostSheetSingleEmployeeStarter extends GeneralAction {

  /**
   * Opens the view holding the settings for the chart
   */
  @Override
  public void perform( Object action ) {

    // create the view
    View view = application.getViewManager().createView();
    view.setCaption( application.getCaption( "Application", "Travel and Accommodation Expenses" ) );

    // Projectile supplies the current user who becomes the preset employee;
    // MonthlyTravelCostSettings supplies the initial display mode.
    Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
    MonthlyTravelCostSettings settings =
        (MonthlyTravelCostSettings) application.getComponentOfType( MonthlyTravelCostSettings.class );

    // Every value is added inside one try block, so a DuplicateValueException stops the remaining
    // additions but the components and listener are still set up.
    try {
      // add a temporary document to hold the settings
      Document document = view.getDocument( true );
      document.setType( "AssessmentChart" );
      // Start becomes the 1st of the previous month: set to the 1st, then one month back, e.g. any
      // day in June gives 1 May.
      DateTime date = new DateTime();
      date.set( Calendar.DAY_OF_MONTH, 1 );
      date.add( Calendar.MONTH, -1 );
      document.addValue( "Start", new Value( date, (byte) 4 ), false );
      // End becomes the last day of the previous month: set to the 1st, then one day back, e.g.
      // any day in June gives 31 May, so Start and End bracket one whole month.
      DateTime date2 = new DateTime();
      date2.set( Calendar.DAY_OF_MONTH, 1 );
      date2.add( Calendar.DAY_OF_MONTH, -1 );
      document.addValue( "End", new Value( date2, (byte) 4 ), false );
      // The employee is the current user when there is one; otherwise the value holds only a type
      // code and the perform handler's isNull test decides whether it passes.
      Document user = projectile.getUser();
      if ( user == null ) {
        document.addValue( "Employee", new Value( (byte) 8 ), false );
      } else
        document.addValue( "Employee", new Value( new DocumentLink( user ) ), false );
      document.setProperty( "Employee", "Query", new Value( "Employees" ) );

      // Enabled is "0" here while the project starter uses "1" for the same field; the employee
      // still goes through the same isNull check.
      document.setProperty( "Employee", "Enabled", new Value( "0" ) );

      document.addValue( "ChartAction", new Value( "TravelCosts",
          (byte) 0 ), false );

      String display = settings.getDisplay();
      document.addValue( "Display", new Value( display, (byte) 0 ), false );
      document.setProperty( "Display", "Collection",
          new Value( "Chart_DisplayMode" ) );
      // ReportSelection is only declared here; loadReportSelection below receives the view, and
      // the listener copies this value into each parameters document.
      document.addValue( "ReportSelection", new Value( (byte) 0 ), false );

    } catch ( DuplicateValueException e ) {
      // ignore, cannot happen, just added
    }

    // Each cast of c to LabelComponent or ButtonComponent fails with ClassCastException unless
    // createViewComponent returns that class for the type code given.
    ViewComponent c;

    c = view.createViewComponent( (byte) 1, "StartLabel", 0, 0, 1, 1 );
    ( (LabelComponent) c ).setCaption( application.getCaption( "Start" ) );

    c = view.createViewComponent( (byte) 3,
        "Start", 2, 0, 1, 1 );

    c = view.createViewComponent( (byte) 1, "EndLabel", 0, 1, 1, 1 );
    ( (LabelComponent) c ).setCaption( application.getCaption( "End" ) );

    c = view.createViewComponent( (byte) 3,
        "End", 2, 1, 1, 1 );

    // "Employee" fields
    c = view.createViewComponent( (byte) 1, "EmployeesLabel", 0, 2, 1, 1 );
    ( (LabelComponent) c ).setCaption( application.getCaption( "Employee" ) );
    c = view.createViewComponent( (byte) 3,
        "Employee", 2, 2, 1, 1 );

    // "Display" fields
    c = view.createViewComponent( (byte) 1,
        "DisplayLabel", 0, 3, 1, 1 );
    ( (LabelComponent) c ).setCaption( application.getCaption( "Display" ) );
    c = view.createViewComponent( (byte) 3,
        "Display", 2, 3, 1, 1 );

    c = view.createViewComponent( (byte) 2, "ReportDesigner", 4, 3, 1, 1 );
    ( (LabelComponent) c ).setImage( "reportdesigner_b1_lightgray_22.gif" );
    ( (LabelComponent) c ).setToolTip( "ReportDesigner" );
    ( (ButtonComponent) c ).setOnAction( "actionEvent:reportDesigner" );

    c = view.createViewComponent( (byte) 1, "ReportLabel", 0, 4, 1, 1 );
    ( (LabelComponent) c ).setCaption( application.getCaption( "Document", "ReportSelection" ) );

    c = view.createViewComponent( (byte) 3,
        "ReportSelection", 2, 4, 1, 1 );

    c = view.createViewComponent( (byte) 2, "Confirm chart", 4, 4, 1, 1 );
    ( (LabelComponent) c ).setImage( "ok_b1_green_22.gif" );
    ( (LabelComponent) c ).setToolTip( "Confirm value in this field" );
    ( (ButtonComponent) c ).setOnAction( "actionEvent:confirmChart" );


    c = view.createViewComponent( (byte) 2, "Perform", 0, 6, 1, 1 );
    ( (LabelComponent) c ).setCaption( application.getCaption( "Perform" ) );
    ( (ButtonComponent) c ).setOnAction( "actionEvent:performTravelCosts" );

    // The confirmChart command repeats this loading and then redisplays the view.
    ChartUtils.loadReportSelection( view );
    try {
      // A failure here is logged and shown, and the early return means setActionListener never
      // runs, so the view's buttons trigger nothing from this class.
      application.showView( view );
    } catch ( ApplicationException e ) {
      application.log( e );
      application.show( e );
      return;
    }

    // Now deal with the events raised on this view
    view.setActionListener( new ExtendedActionListener() {

      @Override
      public void actionPerformed( ActionEvent e ) throws Exception {
        View view = (View) e.getSource();
        Document document = view.getDocument();
        // Each event gets a new parameters document with ChartAction and ReportSelection already
        // set, also for confirmChart, which ignores it.
        Document parameters =
            application.createDocument( "AssessmentChart" );
        parameters.setValue( "ChartAction", "TravelCosts" );

        parameters.setValue( "ReportSelection", document.getValue( "ReportSelection" ) );
        if ( e.getActionCommand().equals( "performTravelCosts" ) ) {
          // Start, End and Employee are checked in this order, and only the first missing one is
          // reported before returning.
          if ( document.dateTimeValue( "Start" ) == null ) {
            view.showDialog( new ViewDialog( (byte) 2,
                application.getCaption( "Error", "Start date must be set" ),
                null ) );
            return;
          }
          if ( document.dateTimeValue( "End" ) == null ) {
            view.showDialog( new ViewDialog( (byte) 2,
                application.getCaption( "Error", "End date must be set" ),
                null ) );
            return;
          }

          // check if at least one Employee is selected
          Value employees = null;
          if ( document.getValue( "Employee" ).isNull() ) {
            view.showDialog( new ViewDialog( (byte) 2,
                application.getCaption( "Error",
                    "At least one employee must be selected" ), null ) );
            return;
          } else {
            employees = document.getValue( "Employee" );
          }
          parameters.setValue( "Start", document.getValue( "Start" ) );
          parameters.setValue( "End", document.getValue( "End" ) );
          // Unlike the project starter, Inputdata holds only the employee value, since this form
          // has no project list.
          parameters.collectionValue( "Inputdata" ).add( employees );

          parameters.setValue( "Display", document.getValue( "Display" ) );
          // The base chart class runs here, with the parameters and the view passed to doChart.
          MonthlyTravelCostSheetChart chart = new MonthlyTravelCostSheetChart( application );
          chart.doChart( parameters, view );
        } else if ( e.getActionCommand().equals( "confirmChart" ) ) {
          ChartUtils.loadReportSelection( view );
          view.redisplay();
        } else if ( e.getActionCommand().equals( "reportDesigner" ) ) {
          // get the chart object
          MonthlyTravelCostSheetChart chart = new MonthlyTravelCostSheetChart( application );

          // Samples come from the chart's createReportSamples; each template is created quietly
          // and added to data, and any exception in this loop propagates out of actionPerformed.
          DocumentTemplate[] samples = ( (ReportBasedChart) chart ).createReportSamples();
          // collect the samples in a collection document
          CollectionDocument data = new CollectionDocumentImpl( application );
          for ( int i = 0; i < samples.length; i++ )
            data.addDocument( samples[i].createQuietly( application, null ) );
          // start the report designer
          parameters.getType();
          // ChartAction was set to "TravelCosts" at the top of the handler.
          String action = parameters.stringValue( "ChartAction" );
          if ( action != null ) {
            try {
              if ( chart instanceof ReportBasedChart ) {
                ReportBasedChart reportBasedChart = (ReportBasedChart) chart;
                // The selection built from the parameters and the sample data are passed to the
                // ReportManager's selection view; exceptions here are logged and shown.
                ReportSelection selection =
                    reportBasedChart.getReportSelection( parameters );
                ReportManager manager =
                    (ReportManager) application
                        .getComponentOfType( ReportManager.class );
                application.show( manager
                    .createReportSelectionView( selection, data ) );
              }
            } catch ( Exception ex ) {
              application.log( ex );
              application.show( ex );
            }
          }
        }

      }
    } );
  }
}
