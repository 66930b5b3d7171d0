/*
 * Builds an input form for a travel and accommodation expense chart, shows it, and then handles
 * the form's three buttons. perform fills the view's document with defaults: the previous calendar
 * month, the current Projectile user if there is one, and the display mode from
 * MonthlyTravelCostSettings. It then lays out a label and a field for each value and shows the
 * view. After the view is shown, an anonymous listener handles the performTravelCosts,
 * confirmChart and reportDesigner commands. Each event starts a new AssessmentChart document, and
 * the listener passes it to MonthlyTravelCostSheetChart wrapped in DocumentBasedChartParameters.
 */
package de.norvovex.charts.monthlyTravelCostSheet;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.ReportBasedChart;
import com.infodesire.v20.chart.base.DocumentBasedChartParameters;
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

public class MonthlyTravelCostSheetStarter extends GeneralAction {

    /**
     * Entry point of the action, with its work in a fixed order: fill the document, create the
     * components, load the report selection, show the view, then attach the listener.
     */
    @Override
    public void perform( Object source ) {

        View view = application.getViewManager().createView();
        view.setCaption( application.getCaption( "Application", "Travel and Accommodation Expenses" ) );

        // Both components are looked up by type from the application. projectile supplies the
        // current user, and settings supplies the initial display mode.
        Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );

        MonthlyTravelCostSettings settings = (MonthlyTravelCostSettings)application.getComponentOfType( MonthlyTravelCostSettings.class );

        try {
            // The document must hold values named Start, End, Employee, Display and
            // ReportSelection, because the field components below and the listener read them by
            // those names.
            Document document = view.getDocument( true );
            document.setType( "AssessmentChart" );

            // first day of the previous month
            DateTime start = new DateTime();
            // Going to day 1 before subtracting a month means the month step never starts from a
            // day that the previous month lacks. For example, a run on the 20th first moves to the
            // 1st of the same month and then to the 1st of the month before.
            start.set( Calendar.DATE, 1 );
            start.add( Calendar.MONTH, -1 );
            document.addValue( "Start", new Value( start, (byte)4 ), false );

            // last day of the previous month
            DateTime end = new DateTime();
            // Stepping back one day from the 1st of the current month lands on the last day of the
            // previous month, whatever its length.
            end.set( Calendar.DATE, 1 );
            end.add( Calendar.DAY_OF_MONTH, -1 );
            document.addValue( "End", new Value( end, (byte)4 ), false );

            Document user = projectile.getUser();
            // With a user, the Employee field is preset to a link to that user's document. Without
            // one, it gets a Value built only from a byte code.
            if( user != null ) {
                document.addValue( "Employee", new Value( new DocumentLink( user ) ), false );
            } else {
                document.addValue( "Employee", new Value( (byte)8 ), false );
            }

            document.setProperty( "Employee", "Query", new Value( "Employees" ) );

            document.addValue( "ChartAction", new Value( "TravelCosts", (byte)0 ), false );

            // The starting display mode comes from the shared settings component, not from a
            // constant.
            String display = settings.getDisplay();
            document.addValue( "Display", new Value( display, (byte)0 ), false );
            document.setProperty( "Display", "Collection", new Value( "Chart_DisplayMode" ) );

            document.addValue( "ReportSelection", new Value( (byte)0 ), false );

        } catch( DuplicateValueException ex ) {
        }

        // Each label and its field share the same fourth argument, from 0 to 4. Labels use 0 as
        // the third argument and fields use 2. Each field component carries the name of a document
        // value added above.
        ViewComponent component = view.createViewComponent( (byte)1, "StartLabel", 0, 0, 1, 1 );
        ((LabelComponent)component).setCaption( application.getCaption( "Start" ) );

        component = view.createViewComponent( (byte)3, "Start", 2, 0, 1, 1 );

        component = view.createViewComponent( (byte)1, "EndLabel", 0, 1, 1, 1 );
        ((LabelComponent)component).setCaption( application.getCaption( "End" ) );

        component = view.createViewComponent( (byte)3, "End", 2, 1, 1, 1 );

        component = view.createViewComponent( (byte)1, "EmployeesLabel", 0, 2, 1, 1 );
        ((LabelComponent)component).setCaption( application.getCaption( "Employee" ) );

        component = view.createViewComponent( (byte)3, "Employee", 2, 2, 1, 1 );

        component = view.createViewComponent( (byte)1, "DisplayLabel", 0, 3, 1, 1 );
        ((LabelComponent)component).setCaption( application.getCaption( "Display" ) );

        component = view.createViewComponent( (byte)3, "Display", 2, 3, 1, 1 );

        // The string given to setOnAction becomes the action command the listener compares. Here
        // that command is reportDesigner, which must match the listener's comparison exactly.
        component = view.createViewComponent( (byte)2, "ReportDesigner", 4, 3, 1, 1 );
        ((LabelComponent)component).setImage( "reportdesigner_b1_lightgray_22.gif" );
        ((LabelComponent)component).setToolTip( "ReportDesigner" );
        ((ButtonComponent)component).setOnAction( "actionEvent:reportDesigner" );

        component = view.createViewComponent( (byte)1, "ReportLabel", 0, 4, 1, 1 );
        ((LabelComponent)component).setCaption( application.getCaption( "Document", "ReportSelection" ) );

        component = view.createViewComponent( (byte)3, "ReportSelection", 2, 4, 1, 1 );

        component = view.createViewComponent( (byte)2, "Confirm chart", 4, 4, 1, 1 );
        ((LabelComponent)component).setImage( "ok_b1_green_22.gif" );
        ((LabelComponent)component).setToolTip( "Confirm value in this field" );
        ((ButtonComponent)component).setOnAction( "actionEvent:confirmChart" );

        component = view.createViewComponent( (byte)2, "Perform", 0, 6, 1, 1 );
        ((LabelComponent)component).setCaption( application.getCaption( "Perform" ) );
        ((ButtonComponent)component).setOnAction( "actionEvent:performTravelCosts" );

        // The report selection is loaded once before the view is first shown. confirmChart repeats
        // this load later on request.
        ChartUtils.loadReportSelection( view );

        try {
            application.showView( view );
        } catch( ApplicationException ex ) {
            application.log( ex );
            application.show( ex );
            return;
        }

        // The listener is attached after showView, and only when showView succeeded.
        view.setActionListener( new ExtendedActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) throws Exception {

                // The view is taken from the event source, and this local variable shadows the
                // outer one.
                View view = (View)e.getSource();

                Document document = view.getDocument();

                // A new parameters document is created for every event, so nothing carries over
                // between clicks. ChartAction and ReportSelection are set before the branch, so
                // all three commands see them.
                Document parameters = application.createDocument( "AssessmentChart" );
                parameters.setValue( "ChartAction", "TravelCosts" );
                parameters.setValue( "ReportSelection", document.getValue( "ReportSelection" ) );

                // Start, End and Employee are checked in that order. The first missing one shows a
                // single error dialog and returns before any chart is built.
                if( e.getActionCommand().equals( "performTravelCosts" ) ) {

                    if( document.dateTimeValue( "Start" )==null ) {
                        view.showDialog( new ViewDialog( (byte)2, application.getCaption( "Error", "Start date must be set" ), null ) );
                        return;
                    }
                    if( document.dateTimeValue( "End" )==null ) {
                        view.showDialog( new ViewDialog( (byte)2, application.getCaption( "Error", "End date must be set" ), null ) );
                        return;
                    }
                    Value employeeValue = null;
                    if( document.getValue( "Employee" ).isNull() ) {
                        view.showDialog( new ViewDialog( (byte)2, application.getCaption( "Error", "At least one employee must be selected" ), null ) );
                        return;
                    } else {
                        employeeValue = document.getValue( "Employee" );
                    }

                    parameters.setValue( "Start", document.getValue( "Start" ) );
                    parameters.setValue( "End", document.getValue( "End" ) );
                    // The employee value is added as a single element of the Inputdata collection,
                    // not set as a plain value.
                    parameters.collectionValue( "Inputdata" ).add( employeeValue );
                    parameters.setValue( "Display", document.getValue( "Display" ) );

                    MonthlyTravelCostSheetChart chart = new MonthlyTravelCostSheetChart( application );

                    chart.doChart( new DocumentBasedChartParameters( parameters ), view );

                } else if( e.getActionCommand().equals( "confirmChart" ) ) {
                    ChartUtils.loadReportSelection( view );
                    view.redisplay();
                } else if( e.getActionCommand().equals( "reportDesigner" ) ) {
                    // A chart instance is created only to obtain report templates and a report
                    // selection; no chart is drawn in this branch.
                    MonthlyTravelCostSheetChart chart = new MonthlyTravelCostSheetChart( application );
                    DocumentTemplate[] reportSamples = ((ReportBasedChart)chart).createReportSamples();
                    CollectionDocument data = new CollectionDocumentImpl( application );
                    // Each template produces one sample document through createQuietly, with null
                    // as its second argument. These samples become the data for the report
                    // selection view.
                    for( int i = 0; i < reportSamples.length; i++ ) {
                        data.addDocument( reportSamples[ i ].createQuietly( application, null ) );
                    }

                    // ChartAction was set to TravelCosts before the branch, so this read returns
                    // that string.
                    String action = parameters.stringValue( "ChartAction" );
                    if( action != null ) {
                        try {
                            if( chart instanceof ReportBasedChart ) {
                                ReportBasedChart reportBasedChart = (ReportBasedChart)chart;
                                ReportSelection selection = reportBasedChart.getReportSelection( new DocumentBasedChartParameters( parameters ) );
                                ReportManager reportManager = (ReportManager)application.getComponentOfType( ReportManager.class );
                                // The report selection is built from the same parameters as a real
                                // run, so the designer view opens with the current ReportSelection
                                // value.
                                application.show( reportManager.createReportSelectionView( selection, data ) );
                            }
                        } catch( Exception ex ) {
                            application.log( ex );
                            application.show( ex );
                        }
                    }
                }
            }
        } );
    }

}
