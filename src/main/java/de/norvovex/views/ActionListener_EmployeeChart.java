/*
 * Dispatches the action commands of an employee chart form to chart generation, keyed on the
 * event's command string. Each command first passes through the base class handler. Its branch
 * then checks the form's Start, End and selection fields and shows a dialog with a looked-up
 * caption when a check fails; otherwise it calls the inherited doChart with the "EmployeeChart"
 * family. A few branches create the chart through ChartRegistry so they can configure it before
 * executing it, and several run a ChartInputDataFilter over the form to count the selected
 * projects or employees first. The "OnInit" command instead narrows the form's Period choices by
 * registering a filtered copy of the shared Period collection.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Chart;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;

import de.norvovex.charts.EmployeeChartFilter;
import de.norvovex.charts.EmployeeChart_TimeAccounts;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * ActionListener for EmployeeChart
 */
public class ActionListener_EmployeeChart extends ActionListener_ChartBase {

	/**
	 * Commands are matched in one if/else chain against exact, case-sensitive strings, so only the
	 * first matching branch runs and an unknown command does nothing after the base call. A failed
	 * check shows a dialog and leaves the chart unbuilt; exceptions from the framework propagate
	 * to the caller.
	 */
	public void actionPerformed( ActionEvent e ) throws Exception {

		// The base handler runs for every command, before this class looks at the command or the
		// form.
		super.actionPerformed( e );

		// The event source is cast to View, so this listener must only be attached to views; the
		// view's document is the form that the branches read.
		View          view  = (View)e.getSource();
		Application   app   = view.getApplication();
		Projectile    po    = (Projectile) app.getData("Projectile");

		if (e.getActionCommand().equals("OnInit")) {
			Document form = view.getDocument();
			if (form.hasValue("Period")) {
				// The shared "Period" collection is only read, never changed; a new collection is
				// filled instead, so other users of "Period" still see every entry.
				Collection col     = app.getCollectionManager().getCollection("Period");
				Collection colNew  = new Collection(app);
				// Null entries and entries holding a null value are dropped along with "Daily",
				// and the remaining order is kept: for Daily, Weekly, Monthly the copy is Weekly,
				// Monthly.
				for (int i = 0; i < col.size(); i++) {  // kick out "Daily"
					Value entry = col.get(i);
					if (entry != null && !entry.isNull()) {
						if (!entry.stringValue().equals("Daily")) {
							colNew.add(entry);
						}
					}
				}
				// The copy is registered application-wide under "PeriodNew", replacing the one
				// from any earlier init, and must be in place before the form property below names
				// it.
				app.getCollectionManager().setCollection("PeriodNew",colNew);
				form.setProperty("Period","Collection", new Value("PeriodNew"));
			}
		}
		else if (e.getActionCommand().equals("PerformTimeAccountsOverview")) {

			// Built directly instead of through doChart so that read access can be required first;
			// the cast needs the registry to return an EmployeeChart_TimeAccounts for this
			// command, or a ClassCastException is thrown.
			Chart chart = ChartRegistry.createChart(app, "EmployeeChart", e.getActionCommand());
			((EmployeeChart_TimeAccounts) chart).setRequireReadAccess(true);
			// A null result means nothing is shown; otherwise the chart's view is opened.
			ChartResult res = chart.execute(view.getDocument(), true);
			if (res != null) {
				app.show(res.getView());
			}

	   }
		else if (e.getActionCommand().equals("PerformAbsenceOverview")) {

			// No form checks for this command: the inherited doChart receives the chart family and
			// the event and works out the rest from them.
			doChart("EmployeeChart", e);
		}
	   else if (e.getActionCommand().equals("PerformAbsenceOverviewYearly")) {

		   doChart("EmployeeChart", e);
	   }
		else if (e.getActionCommand().equals("PerformWebde_Urlaubsantrag")) {

		   doChart("EmployeeChart", e);
	   }

	   else if (e.getActionCommand().equals("PerformChart")) {

		   doChart("EmployeeChart", e);
	   }

	   else if (e.getActionCommand().equals("PerformEmployeeChart")) {

		   doChart("EmployeeChart", e);
	   }

	   else if (e.getActionCommand().equals("PerformOccupationOverview")) {

		   doChart("EmployeeChart", e);
	   }

	   else if (e.getActionCommand().equals("PerformOew_Abwesenheitsuebersicht")) {

		   doChart("EmployeeChart",e);
	   }

	   else if (e.getActionCommand().equals("PerformEmployeeOccupationChart")) {

		   // Also built directly, so the performing source can be set to "EmployeeChart" before
		   // execution.
		   Chart chart = ChartRegistry.createChart(app, "EmployeeChart", e.getActionCommand());
		   chart.setPerformingSource( "EmployeeChart" );
		   ChartResult res = chart.execute(view.getDocument(), true);
		   if (res != null) {
			   app.show(res.getView());
		   }

	   }

	   else if (e.getActionCommand().equals("PerformEmployeeOccupation")) {

		   doChart("EmployeeChart", e);
	   }

	   else if (e.getActionCommand().equals("PerformEmployeeOccupationDetailed")) {

		   doChart("EmployeeChart", e);
	   }

		else if (e.getActionCommand().equals("PerformDeltaChart")) {

			Document   form = view.getDocument();
			String msg      = app.getCaption("Chart", "Start and End must be set");

			// Both Start and End must hold values; otherwise only the dialog appears.
			if ((form.getValue("End").isNull() || form.getValue("Start").isNull() ))
				view.showDialog( new ViewDialog( (byte) 1, msg, null));
			else {
				DateTime now = app.now();
				// End may equal now but not lie after it: an End that compares at or below zero
				// against the current time runs the chart, and a later End shows the message.
				if (form.getValue("End").isNull() || form.dateValue("End").compare(now) <= 0) {
					doChart("EmployeeChart", e);
				} else {
					msg = app.getCaption("Chart", "End date may not be a future date");
					view.showDialog( new ViewDialog( (byte) 1, msg, null));
				}
			}
		}

		else if (e.getActionCommand().equals("PerformOccupationChart")) {

			Document   form = view.getDocument();
			String msg      = app.getCaption("Chart", "Start and End must be set");

			// Only presence is checked here; the order of Start and End is not tested in this
			// branch.
			if ((form.getValue("End").isNull() || form.getValue("Start").isNull() ))
				view.showDialog( new ViewDialog( (byte) 1, msg, null));
			else {
				doChart("EmployeeChart", e);
			}
		}

		else if (e.getActionCommand().equals("PerformAventisAbwesenheitsuebersicht")) {

			Document   form = view.getDocument();
			String msg      = app.getCaption("Chart", "Start and End must be set");

			if ((form.getValue("End").isNull() || form.getValue("Start").isNull() ))
				view.showDialog( new ViewDialog( (byte) 1, msg, null));
			else {
				doChart("EmployeeChart", e);
			}
		}

		else if (e.getActionCommand().equals("PerformResourceUsageChart")) {

			Document form = view.getDocument();
			String  msg   = app.getCaption("Chart", "Start and End must be set");

			if ((form.getValue("End").isNull() || form.getValue("Start").isNull() ))
				view.showDialog( new ViewDialog((byte) 1, msg, null));
			else {
				doChart("EmployeeChart", e);
			}

		}

		else if (e.getActionCommand().equals("PerformResourceOverviewChart")) {

			Document form = view.getDocument();
			String  msg   = app.getCaption("Chart", "Start and End must be set");

			if ((form.getValue("End").isNull() || form.getValue("Start").isNull() ))
				view.showDialog( new ViewDialog((byte) 1, msg, null));
			else {
				doChart("EmployeeChart", e);
			}

		}

		else if (e.getActionCommand().equals("PerformCapacityChart")) {

			Document   form 	= view.getDocument();
			String msg      	= app.getCaption("Chart",
	               "Start day must be present day or future, End day must be future, End > Start");

			// Three conditions block the chart: a missing date, Start earlier than today's date
			// (compare result -1), or Start later than End (compare result 1). Start equal to
			// today or to End passes, and End is not compared with now. Example: Start today and
			// End yesterday gives 1 and shows the message.
			if ((form.getValue("End").isNull() || form.getValue("Start").isNull() ) ||
			   form.dateTimeValue( "Start" ).compare( new Value( app.now(), (byte) 4).dateValue() ) ==  -1 ||
			   form.dateTimeValue( "Start" ).compare( form.dateTimeValue("End")) ==  1)			{

		   		view.showDialog( new ViewDialog((byte) 1, msg, null));
			}
			else {
				doChart("EmployeeChart", e);
			}

		}

		else if (e.getActionCommand().equals("PerformProducingChart")) {

			Document   form = view.getDocument();
			String msg      = app.getCaption("Chart", "Producing_EndFieldMustBeFuture");

			// Start is overwritten with the current time before any check, so the user's Start is
			// ignored and the form keeps the new value even when the check below fails.
			form.setValue("Start", app.now());

			DateTime actual = app.now();    // Datum zum Vergleichen, entspricht dem Startdatum
			Value        temp;
			DateTime     end;  		// Ende unter Berücksichtigung der Zeit, falls temp = TYPE_DATE
			temp = form.getValue("End");
			end = temp.dateTimeValue();

			// The chart runs only when End is present and not earlier than now: with now at 10:00,
			// an End at 09:59 the same day compares as -1 and shows the message, while an End at
			// 10:00 compares as 0 and runs.
			if ((temp == null || temp.isNull() ||  end.compare(actual) == -1 ))
		   		view.showDialog( new ViewDialog( (byte) 1, msg, null));
			else {
				doChart("EmployeeChart", e);
			}
		}

	   else if (e.getActionCommand().equals("PerformProducingChartWithTimes")) {

		   Document   form = view.getDocument();
		   String msg      = app.getCaption("Chart", "Producing_EndFieldMustBeFuture");

		   // Same rule as the plain producing chart: Start is forced to now, and End must not lie
		   // before it.
		   form.setValue("Start", app.now());

		   DateTime actual = app.now();    // Datum zum Vergleichen, entspricht dem Startdatum
		   Value temp;
		   DateTime     end;  		// Ende unter Berücksichtigung der Zeit, falls temp = TYPE_DATE
		   temp = form.getValue("End");
		   end = temp.dateTimeValue();

		   if ((temp == null || temp.isNull() ||  end.compare(actual) == -1 ))
			   view.showDialog( new ViewDialog( (byte) 1, msg, null));
		   else {
			   doChart("EmployeeChart", e);
		   }
	   }

		else if (e.getActionCommand().equals("PerformCalendarOverviewChart")) {

			Document form = view.getDocument();
			String msg    = app.getCaption("Chart", "Start and End must be set");

			// without Start and End no chart

			if ((form.getValue("End").isNull() || form.getValue("Start").isNull() ))
				view.showDialog( new ViewDialog( (byte) 1, msg, null));
				
			else {

				// The order message is looked up in advance. start and end stay null unless the
				// field has a value, and only a Start strictly after End is refused, so equal
				// dates run the chart. Example: Start on the 5th and End on the 1st of the same
				// month compares above zero and shows the dialog.
				msg = app.getCaption( "Error", "Dates of start and end in wrong order");
				DateTime start = null;
				DateTime end   = null;
				if ((form.getValue("Start") != null) && !form.getValue("Start").isNull())
					start = form.dateValue("Start");

				if ((form.getValue("End") != null) && !form.getValue("End").isNull())
					end = form.dateValue("End");

				if (start !=null && end != null && start.compare(end) > 0) {
					// This dialog uses type 2, unlike the type 1 dialogs used for missing fields.
					view.showDialog( new ViewDialog( (byte) 2, msg, null) );
				}
				else {
					doChart("EmployeeChart", e);
				}
			}
		}

		else if (e.getActionCommand().equals("PerformCalendarOverviewChart_CombinedAbsences")) {

			Document form = view.getDocument();
			String msg    = app.getCaption("Chart", "Start and End must be set");

			// Without Start and End no chart

			if ((form.getValue("End").isNull() || form.getValue("Start").isNull() ))
				view.showDialog( new ViewDialog( (byte) 1, msg, null));

			else {

				// Same checks as the calendar overview: both dates present, and Start not after
				// End.
				msg = app.getCaption( "Error", "Dates of start and end in wrong order");
				DateTime start = null;
				DateTime end   = null;
				if ((form.getValue("Start") != null) && !form.getValue("Start").isNull()) {
					start = form.dateValue("Start");
				}

				if ((form.getValue("End") != null) && !form.getValue("End").isNull()) {
					end = form.dateValue("End");
				}

				if (start != null && end != null && start.compare(end) > 0) {
					view.showDialog( new ViewDialog( (byte) 2, msg, null) );
				}
				else {
					doChart("EmployeeChart", e);
				}
			}
		}

		else if (e.getActionCommand().equals("PerformDetailedCapacityChart")) {

		  	Document   form = view.getDocument();
			// Start equal to End passes; only a missing date or a Start after End (compare result
			// 1) shows the message.
			if (    (form.getValue("End").isNull() || form.getValue("Start").isNull() ) ||
					form.dateTimeValue( "Start" ).compare( form.dateTimeValue("End")) ==  1)
		   		view.showDialog( new ViewDialog( (byte) 1,
											     app.getCaption("Chart","Start and End must be set and End > Start"), null));
			else {
				doChart("EmployeeChart", e);
			}
		}

		else if (e.getActionCommand().equals("PrintFundingHoursChart")) {

			// Test Start, End match with a whole month

			Document   form 	  = view.getDocument();

			// Start and End must be set
			if ((form.getValue("End").isNull() || form.getValue("Start").isNull() )) {
				view.showDialog( new ViewDialog( (byte) 1,
						                         app.getCaption("Chart","Start and End must be set"), null));
				// The return ends the handler, so none of the later steps run.
				return;
			}

            // The period must be exactly one calendar month: same year, same month, Start on day
            // 1, and an End whose next day is day 1. Example: in a 30-day month, Start on the 1st
            // and End on the 30th passes because End plus one day is the 1st; End on the 29th
            // gives the 30th and fails.
            boolean dateOK = true;
			DateTime start = form.dateValue("Start");
			DateTime end   = form.dateValue("End");
			if (start.get(Calendar.YEAR) != end.get(Calendar.YEAR))
				dateOK = false;
			else {
				if (start.get(Calendar.MONTH) != end.get(Calendar.MONTH))
					dateOK = false;
				else {
					if (start.get(Calendar.DATE) != 1)
						dateOK = false;
					else {
						// add moves end forward by one day; this is reached only once year and
						// month already match and Start is on the 1st.
						end.add(Calendar.DATE, 1);
						if (end.get(Calendar.DATE) != 1)
							dateOK = false;
					}
				}
			}
			if (! dateOK) {
				view.showDialog( new ViewDialog( (byte) 1,
						                         app.getCaption("Chart","Start and End must be first and last of month"), null));
				return;
			}

		   // preprocessing:
		   ChartInputDataFilter filter = new ChartInputDataFilter( app,
										   new EmployeeChartFilter(app),
										   app.getSystemProperty("ApplicationPath").stringValue()
										   + "/config/charts/EmployeeChart.xml" );
		   // The filter reads the form's input data through EmployeeChartFilter and the chart
		   // configuration file under the application path. The returned table holds one
		   // CollectionDocument per input type, with no entry when nothing of that type was
		   // selected.
		   Hashtable table = filter.getSourceData( form );   // source data

		   CollectionDocument colDoc;
		   String msg;

		   // Exactly one project is required: a missing entry asks for a project, and more than
		   // one document asks the user to pick a single one.
		   colDoc = (CollectionDocument) table.get( "Project" );
		   msg = null;
		   if (colDoc == null) msg    = app.getCaption("Chart","No project selected");
		   else if (colDoc.getDocumentCount() > 1) {
			   msg    = app.getCaption("Chart","May only select one project");
		   }
		   if (msg != null) {
			   view.showDialog( new ViewDialog( (byte) 1, msg, null));
			   return;
		   }

		   // The same exactly-one rule is applied to employees, but only after the project check
		   // has passed.
		   colDoc = (CollectionDocument) table.get( "Employee" );
		   msg = null;
		   if (colDoc == null) msg    = app.getCaption("Chart","No employee selected");
		   else if (colDoc.getDocumentCount() > 1) {
			   msg    = app.getCaption("Chart","May only select one employee");
		   }
		   if (msg != null) {
			   view.showDialog( new ViewDialog( (byte) 1, msg, null));
			   return;
		   }

		   doChart("EmployeeChart", e);
		   // After the chart is produced, whatever view the application reports as current is
		   // closed.
		   app.close(app.getCurrentView());
	   }

		else if (e.getActionCommand().equals( "PerformEmployee_MonthlyPresence" )  ||
				 e.getActionCommand().equals( "EmployeeChart_ActivityReport" )) {

			// Two commands share this branch and its checks: both dates present, and Start not
			// after End.
			Document form= view.getDocument();
			String msg      = app.getCaption("Chart", "Start and End must be set");

			if ((form.getValue("End").isNull() || form.getValue("Start").isNull())) {
				view.showDialog( new ViewDialog( (byte) 1, msg, null));
			}
			else {
				msg = app.getCaption( "Error", "Dates of start and end in wrong order");
				DateTime start = null;
				DateTime end   = null;

				if ((form.getValue("Start") != null) && !form.getValue("Start").isNull()) {
					start = form.dateValue("Start");
				}
				if ((form.getValue("End") != null) && !form.getValue("End").isNull()) {
					end = form.dateValue("End");
				}
				if (start != null && end != null && start.compare(end) > 0) {
					view.showDialog( new ViewDialog( (byte) 2, msg, null));
				}
				else {
					doChart("EmployeeChart",e);
				}
			}
		}

	   // perform report_workingTimeChart: Runs only if Start, End and at least one employee are given

	   else if (e.getActionCommand().equals("PerformReport_WorkingTimeChart")) {

		   Document form = view.getDocument();

		   // preprocessor:
		   ChartInputDataFilter filter = new ChartInputDataFilter( app,
				                              new EmployeeChartFilter(app),
				                              app.getSystemProperty("ApplicationPath").stringValue()
				                              + "/config/charts/EmployeeChart.xml" );
		   // The filter runs before any check, so the source data is read even when the dates are
		   // missing.
		   Hashtable table = filter.getSourceData( form );   // source data

		   CollectionDocument colDoc;
		   String msg  = "";

		   colDoc = (CollectionDocument) table.get( "Employee" );
		   // Dates are checked first, then a missing Employee entry; any number of employees above
		   // zero passes.
		   if (form.getValue("End").isNull() || form.getValue("Start").isNull()) {
			   msg    = app.getCaption("Chart", "Start and End must be set");
			   view.showDialog( new ViewDialog( (byte) 1, msg, null));
		   }  else if (colDoc == null) {
			   msg    = app.getCaption("Error","At least one employee must be selected");
			   view.showDialog( new ViewDialog( (byte) 1, msg, null));
		   }  else {

			   doChart("EmployeeChart", e);
		   }
	   }

		else if (e.getActionCommand().equals( "PerformEmployeeAbsentTimes" )) {

			Document form= view.getDocument();
			String msg   = "";

			if ((form.getValue("End" ).isNull() || form.getValue("Start").isNull()) ) {
				msg    = app.getCaption("Chart", "Start and End must be set");
				view.showDialog( new ViewDialog( (byte) 1, msg, null));
			} else if (form.collectionValue("Units").size() < 1) {
				msg    = app.getCaption("Chart_EmployeeAbsentTimes","At least one Unit must be selected");
				view.showDialog( new ViewDialog( (byte) 1, msg, null));
			}  else {
				doChart("EmployeeChart", e);
			}
		}

		else if (e.getActionCommand().equals( "PerformEmployeeEfficiencyChart" )) {

			Document form = view.getDocument();
			String msg    = "";

			ChartInputDataFilter filter = new ChartInputDataFilter( app,
					new EmployeeChartFilter(app),
					app.getSystemProperty("ApplicationPath").stringValue()
					+ "/config/charts/EmployeeChart.xml" );
			Hashtable table = filter.getSourceData( form );   // source data

			CollectionDocument colDoc;

			colDoc = (CollectionDocument) table.get( "Employee" );
			// Unlike the other branches, the employee selection is checked before the dates, so a
			// form lacking both reports the employee first.
			if (colDoc == null) {
				msg    = app.getCaption("Error","At least one employee must be selected");
				view.showDialog( new ViewDialog( (byte) 1, msg, null));
			} else if (form.getValue("End").isNull() || form.getValue("Start").isNull()) {
				msg    = app.getCaption("Chart", "Start and End must be set");
				view.showDialog( new ViewDialog( (byte) 1, msg, null));
			}
			else {
				msg = app.getCaption( "Error", "Dates of start and end in wrong order");
				DateTime start = null;
				DateTime end   = null;
				if ((form.getValue("Start") != null) && !form.getValue("Start").isNull())
					start = form.dateValue("Start");

				if ((form.getValue("End") != null) && !form.getValue("End").isNull())
					end = form.dateValue("End");

				if (start != null && end != null && start.compare(end) > 0) {
					view.showDialog( new ViewDialog( (byte) 2, msg, null));
				}
				else {
					doChart("EmployeeChart", e);
				}
			}
	   	}

		else if (e.getActionCommand().equals( "PerformDeltaChart_Detail" )) {

			Document form = view.getDocument();
			String msg    = "";
			
			ChartInputDataFilter filter = new ChartInputDataFilter( app,
					new EmployeeChartFilter(app),
					app.getSystemProperty("ApplicationPath").stringValue()
					+ "/config/charts/EmployeeChart.xml" );
			Hashtable table = filter.getSourceData( form );   // source data

			CollectionDocument colDoc;

			// The project selection is read here but checked only after the dates pass.
			colDoc = (CollectionDocument) table.get( "Project" );
			msg = "";

			// without Start and End or wrong, no chart

			if ((form.getValue("End").isNull() || form.getValue("Start").isNull())) {
				msg    = app.getCaption("Chart", "Start and End must be set");
				view.showDialog( new ViewDialog( (byte) 1, msg, null));
			}
			else {
				msg = app.getCaption( "Error", "Dates of start and end in wrong order");
				DateTime start = null;
				DateTime end   = null;
				if ((form.getValue("Start") != null) && !form.getValue("Start").isNull())
					start = form.dateValue("Start");

				if ((form.getValue("End") != null) && !form.getValue("End").isNull())
					end = form.dateValue("End");

				if (start !=null && end != null && start.compare(end) > 0) {
					view.showDialog( new ViewDialog( (byte) 2, msg, null));
				}
				else {
					DateTime now = app.now();

					// After the presence and order checks, End must not lie after now. Then either
					// no project or a single project is allowed, and two or more projects show the
					// error.
					if (form.getValue("End").isNull() || form.dateValue("End").compare(now) <= 0) {
						// no project or one is selected
						if (colDoc == null ||
								(colDoc != null && (colDoc.getDocumentCount() <= 1))) {
							doChart("EmployeeChart", e);
						}
						else {
							msg    = app.getCaption("Error", "At least one project could be selected");
							view.showDialog( new ViewDialog( (byte) 1, msg, null));
						}
					} else {
						msg = app.getCaption("Chart", "End date may not be a future date");
						view.showDialog( new ViewDialog( (byte) 1, msg, null));
					}
				}
			}
		}

	   else if (e.getActionCommand().equals( "PerformEmployeeExchange" )){

		   doChart("EmployeeChart", e);
	   }

		else if (e.getActionCommand().equals( "PerformEmployeeOverTime" )) {

			Document form = view.getDocument();

			// preprocessor:
			ChartInputDataFilter filter = new ChartInputDataFilter( app,
					new EmployeeChartFilter(app),
					app.getSystemProperty("ApplicationPath").stringValue()
					+ "/config/charts/EmployeeChart.xml" );
			Hashtable table = filter.getSourceData( form );   // source data

			CollectionDocument colDoc;
			String msg  = " ";

			// without Start and End, no chart
			if (form.getValue("End").isNull() || form.getValue("Start").isNull()) {
				msg    = app.getCaption("Chart", "Start and End must be set");
				view.showDialog( new ViewDialog( (byte) 1, msg, null));
			}
			else {
				// The employee selection is checked only once both dates are set; any count above
				// zero passes.
				colDoc = (CollectionDocument) table.get( "Employee" );
				if (colDoc == null) {
					msg    = app.getCaption("Error", "At least one employee must be selected");
					view.showDialog( new ViewDialog( (byte) 1, msg, null));
				}
				else {
					doChart("EmployeeChart", e);
				}
			}
		}

		else if (e.getActionCommand().equals( "PerformNormalizedTimeChart" )) {

			Document form = view.getDocument();

			String msg  = "";
			boolean containsProject = false;

			// Each Inputdata entry is read as a document link, and one link of type "Project" is
			// enough to set the flag.
			Collection colDoc = form.collectionValue("Inputdata");
			for (int i = 0; i < colDoc.size(); i++) {

				DocumentLink link = colDoc.get(i).documentLinkValue();

				if (link.getType().equals("Project")) {
					containsProject = true;
				}
			}

			// The chart is refused only when both dates are empty and no project is linked; a
			// single date or a single project is enough. Example: Start set, End empty and no
			// project still runs the chart.
			if ((form.getValue("End").isNull() && form.getValue("Start").isNull()) &&
			    (! containsProject)) {
				msg    = app.getCaption("Chart", "Start and End must be set, or at least one Project must be selected");
				view.showDialog( new ViewDialog( (byte) 1, msg, null));
			} else {
				if (form.getValue("Period").isNull()) {
					// An empty Period is written into the form as "Weekly" before the chart runs,
					// so the form keeps that value afterwards.
					form.setValue("Period", "Weekly");
				}
				doChart("EmployeeChart", e);
		   	}
		}

		else if (e.getActionCommand().equals( "PerformProfitContributionChart" )){

			doChart("EmployeeChart", e);
		}

		else if (e.getActionCommand().equals( "PerformProfitContributionChart_Project" )){

			doChart("EmployeeChart", e);
		}

		else if (e.getActionCommand().equals( "PerformProfitContributionChart_ProjectCategory" )){

			doChart("EmployeeChart", e);
		}

		else if (e.getActionCommand().equals( "PerformProfitContributionChart_ProjectManager" )){

			doChart("EmployeeChart", e);
		}

		else if (e.getActionCommand().equals( "PerformUtilizationTimesChart" )) {

			Document form = view.getDocument();
			String msg  = "";

			// Same checks as the calendar overview: both dates present, and Start not after End,
			// with equal dates allowed.
			if ((form.getValue("End").isNull() || form.getValue("Start").isNull())) {
				msg    = app.getCaption("Chart", "Start and End must be set");
				view.showDialog( new ViewDialog( (byte) 1, msg, null));
			} else {

				msg = app.getCaption( "Error", "Dates of start and end in wrong order");
				DateTime start = null;
				DateTime end   = null;

				if ((form.getValue("Start") != null) && !form.getValue("Start").isNull()) {
					start = form.dateValue("Start");
				}

				if ((form.getValue("End") != null) && !form.getValue("End").isNull()) {
					end = form.dateValue("End");
				}

				if (start != null && end != null && start.compare(end) > 0) {
					view.showDialog( new ViewDialog( (byte) 2, msg, null) );
				}
				else {
					doChart("EmployeeChart", e);
				}
			}
	   	}

		else if (e.getActionCommand().equals( "PerformUtilizationCostsChart" )) {

			Document form = view.getDocument();
			String msg  = "";

			// The cost variant repeats the time variant's checks unchanged.
			if ((form.getValue("End").isNull() || form.getValue("Start").isNull())) {
				msg    = app.getCaption("Chart", "Start and End must be set");
				view.showDialog( new ViewDialog( (byte) 1, msg, null));
			} else {

				msg = app.getCaption( "Error", "Dates of start and end in wrong order");
				DateTime start = null;
				DateTime end   = null;

				if ((form.getValue("Start") != null) && !form.getValue("Start").isNull()) {
					start = form.dateValue("Start");
				}

				if ((form.getValue("End") != null) && !form.getValue("End").isNull()) {
					end = form.dateValue("End");
				}

				if (start != null && end != null && start.compare(end) > 0) {
					view.showDialog( new ViewDialog( (byte) 2, msg, null) );
				}
				else {
					doChart("EmployeeChart", e);
				}
			}
		}
	}
}
