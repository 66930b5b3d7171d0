/*
 * Opens a parameter dialog for a tracked-time report over the current month and starts the chosen
 * chart when the user confirms. perform builds an EmployeeChart parameter document holding the
 * current user and the month's first and last day, lays out label and value rows plus an OK
 * button, shows the dialog and then attaches a listener. The listener reacts to two commands. A
 * period choice recomputes Start and End. The OK button's StartChart_ command loads the chart
 * class by reflection, runs it with the parameter document and shows its view, error or validity
 * log.
 */
package de.norvovex.util.intro;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.chart.AbstractChart;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.base.DocumentBasedChartParameters;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.util.Calendar;

import lombok.SneakyThrows;

public class ReportDailyTrackedTimeViewStarter extends GeneralAction {
	
	/**
	 * The OK button sends "StartChart_" plus this name. The listener loads "de.norvovex.charts."
	 * plus the name by reflection, so it must be a class name relative to that package.
	 */
	protected final String chartName = "employeeCharts.Report_DailyTrackedTime";
	
	@SneakyThrows
	@SuppressWarnings("unchecked")
	public void perform(Object source) {
    	

    	Document parameterData = application.createDocument( "EmployeeChart" );

    	// Inputdata
		
		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
		Document user = projectile.getUser();
    	if ( user != null ) {
    		// The user is added as a document link to the Inputdata collection; with no logged-in
    		// user the collection stays as created and the dialog still opens.
    		parameterData.getValue( "Inputdata" ).collectionValue().add(new Value( new DocumentLink( user ) ) );
    	}
    	
    	// Start -> 1st day of this month
    	// End -> last day of this month
    	DateTime start = new DateTime();
    	// Worked example: run at 10:30 on 15 March, start becomes 1 March 00:00:00.000.
    	start.set( Calendar.DATE, 1 );
    	start.set( Calendar.HOUR_OF_DAY, 0 );
    	start.set( Calendar.MINUTE, 0 );
    	start.set( Calendar.SECOND, 0 );
    	start.set( Calendar.MILLISECOND, 0 );
    	// End is copied from start, so its time fields are already zero; one month ahead and back
    	// one day gives the month's last day, e.g. 1 April minus one day is 31 March 00:00.
    	DateTime end = new DateTime(start);
    	end.add( Calendar.MONTH, 1 );
    	end.set( Calendar.DATE, 1 );
    	end.add( Calendar.DATE, -1 );
		parameterData.setValue( "Start", new Value( start, (byte) 4 ) );
		parameterData.setValue( "End", new Value( end, (byte) 4 ) );
		

    	View inputDialog = application.getViewManager().createView();
    	inputDialog.setComponentSpacing( 3 );
    	inputDialog.setDocument( parameterData );
    	inputDialog.setCaption( application.getCaption( "Input" ) );
    	ViewComponent component;
    	// Labels go in column 1 and the matching value fields in column 3 of the same row; row
    	// advances by one per pair.
    	int row = 1;
    	// component types: 1 = label, 2 = button, 3 = value
    	component = inputDialog.createViewComponent( (byte) 1, "Label_ChartPeriod", 1, row, 1, 1);
    	((LabelComponent)component).setCaption( application.getCaption( "Document", "ChartPeriod" ) );
    	inputDialog.install( component );
    	// The listener below handles the OnConfirm_ChartPeriod command, which recomputes Start and
    	// End from this field.
    	component = inputDialog.createViewComponent( (byte) 3, "ChartPeriod", 3, row, 1, 1);
    	inputDialog.install( component );
    	row++;
    	component = inputDialog.createViewComponent( (byte) 1, "Label_Start", 1, row, 1, 1);
    	((LabelComponent)component).setCaption( application.getCaption( "Start" ) );
    	inputDialog.install( component );
    	component = inputDialog.createViewComponent( (byte) 3, "Start", 3, row, 1, 1);
    	inputDialog.install( component );
    	row++;
    	component = inputDialog.createViewComponent( (byte) 1, "Label_End", 1, row, 1, 1);
    	((LabelComponent)component).setCaption( application.getCaption( "End" ) );
    	inputDialog.install( component );
    	component = inputDialog.createViewComponent( (byte) 3, "End", 3, row, 1, 1);
    	inputDialog.install( component );
    	row++;
    	component = inputDialog.createViewComponent( (byte) 1, "Label_Display", 1, row, 1, 1);
    	((LabelComponent)component).setCaption( application.getCaption( "Display" ) );
    	inputDialog.install( component );
    	component = inputDialog.createViewComponent( (byte) 3, "Display", 3, row, 1, 1);
    	inputDialog.install( component );

    	// Skipping a row leaves an empty line between the Display field and the OK button.
    	row += 2;
    	// The button command carries the chart name, so the StartChart_ branch of the listener
    	// needs no other state to know which chart to run.
    	component = inputDialog.createViewComponent( (byte) 2, "Button_OK", 3, row, 1, 1);
    	((LabelComponent)component).setCaption( application.getCaption( "OK" ) );
    	((ButtonComponent)component).setOnAction( "actionEvent:StartChart_"+chartName );
    	inputDialog.install( component );
    	
		try {
			application.showView( inputDialog );
		} catch ( ApplicationException ex ) {
			application.log( ex );
		}
		
		// The listener is attached after showView returns; it rereads the view and application
		// from the event source instead of using the outer variables.
		inputDialog.setActionListener(new ExtendedActionListener(){

			public void actionPerformed(ActionEvent e) throws Exception {
				View view = (View) e.getSource();
				Application application = view.getApplication();
				if ( e.getActionCommand().equals("OnConfirm_ChartPeriod")) {
					View parameterView = (View)e.getSource();
					Document parameterData = parameterView.getDocument();
					String periodName = parameterData.stringValue( "ChartPeriod" );
					if (periodName != null) {
						// DateUtils turns the period name into a TimePeriod whose start and end
						// replace both date fields.
						TimePeriod period = DateUtils.createPeriod(periodName);
						parameterData.setValue( "Start", period.getStart() );
						parameterData.setValue( "End", period.getEnd() );
						// For UntilNow, Start is replaced by an empty value with the same type
						// code used in perform, leaving only the End taken from the period.
						if (periodName.equals( "UntilNow" ) ) {
							parameterData.setValue( "Start", new Value( (byte) 4 ) );
						}
						
					}
					parameterView.redisplay();
				} else if (e.getActionCommand().startsWith( "StartChart_" )) {
					// Start the Chart (action in detail view)
					Document parameterData = ((View)e.getSource()).getDocument();
					// 11 is the length of "StartChart_"; for
					// "StartChart_employeeCharts.Report_DailyTrackedTime" this leaves
					// "employeeCharts.Report_DailyTrackedTime".
					String chartName = e.getActionCommand().substring( 11 );
					Class c = null;
					try {
						// Simply take the name of the chart provided with the actionCommand
						c = Class.forName( "de.norvovex.charts." + chartName );
					} catch (java.lang.ClassNotFoundException ex) {
						// A missing class and a class that fails to link are both reported as the
						// same localized not-found error naming the chart.
						throw new ApplicationException( new LocalizedString( "Error", "Cannot find specified Chart '$0'", chartName ) );
					} catch (java.lang.NoClassDefFoundError ex) {
						throw new ApplicationException( new LocalizedString( "Error", "Cannot find specified Chart '$0'", chartName ) );
					}
					// The chart class needs a public constructor taking exactly one Application;
					// getConstructor finds only public ones, and any other signature ends in the
					// error below.
					Class[] constructorParameterClasses = new Class[1];
					Object[] constructorParameters = new Object[1];
					constructorParameterClasses[0] = Class.forName("com.infodesire.v20.application.Application");
					constructorParameters[0] = application;
					Constructor constructor = null;
					try {
						constructor = c.getConstructor( constructorParameterClasses);
					} catch (java.lang.NoSuchMethodException ex) {
						throw new ApplicationException( new LocalizedString( "Error", "Error starting chart; Please assure the correct chart is specified ( '$0' )", chartName ) );
					}
					// The cast requires the loaded class to be an AbstractChart; otherwise a
					// ClassCastException leaves the listener.
					AbstractChart chart = (AbstractChart) constructor.newInstance( constructorParameters );
					chart.setPerformingSource( "TimeTracker" );
					parameterData.setValue( "ChartAction", "dummy" );
					ChartResult result = null;
					// Report-based charts produce their output through doChart with the dialog
					// view, so result stays null for them and the code falls through to the
					// validity branch below.
					if ( chart instanceof AbstractReportBasedChart ) {
						AbstractReportBasedChart reportChart = (AbstractReportBasedChart)chart;
						reportChart.doChart( parameterData, view );
					} else {
						result =  chart.execute( new DocumentBasedChartParameters( parameterData ), true );
					}
					// A valid result shows the chart's view; an invalid one shows its error
					// message on the dialog.
					if (result != null) {
						if (result.getValid()) {
							application.show( result.getView() );
						} else {
							view.showError( result.getErrorMessage() );
						}
					} else {
						// With no result, the parameter document's validity, when present, is
						// rendered as a log on the dialog; a failure while doing so is logged, not
						// rethrown.
						if (parameterData.getValidity() != null) {
							try {
								((View)e.getSource()).showLog( parameterData.getValidity().createLog( parameterData ));
							} catch (Exception ex) {
								application.log(ex);
							}
						}
					}
				} 
			}
			
		});
		
	}

}
