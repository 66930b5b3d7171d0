/*
 * Builds a selection view for an absent-times chart and, on its button action, turns the selection
 * into an EmployeeChart document for Chart_EmployeeAbsentTimes. perform fills the view's document
 * with two select-box collections, Employees and Units, and two dates, Begin and End. It lays out
 * a captioned input for each field in a grid, shows the view and only then attaches an anonymous
 * listener. The listener reads the same view document back from the event source and rejects
 * missing or reversed dates with a dialog. Otherwise it copies the selection into the chart
 * document and shows the chart's view, its error message or a validity log.
 */
package de.norvovex.util;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;

import de.norvovex.charts.Chart_EmployeeAbsentTimes;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
* Employee Chart.
* This chart is to display the absent times of the employees.
* Step 1: Generate a view with a selection of employees, units and the
*         'Begin' and 'End' dates, and click the button 'Perform'.
* Step 2: The selected data are used to generate the chart, which is displayed
*         in its own view, or a log view is shown if it could not be created.
*
*/
public class Chart_EmployeeAbsentTimes_Starter extends GeneralAction {


    /**
     * Invoke the action.
     *
     * @param target Target, can be <code>null</code>.
     */
    public void perform(Object target) {


        // The view's document carries every value the listener later reads back, so the field
        // names used here must match the names read in actionPerformed.
        View dummyView = application.getViewManager().createView();
        dummyView.setProperty("Caption", new Value(application.getCaption("Application", "Show All AbsentTimes")));
        try {
                Document viewDocument = dummyView.getDocument(true);
                // Both date fields start one calendar day before the DateTime created here; the
                // same gd object is passed to Begin and End, so the two defaults are equal and
                // pass the order check.
                DateTime gd = new DateTime();
                gd.add(Calendar.DATE, -1);

                // Employees is a collection of document links filled from the query named
                // Employees, shown as a select box without duplicates, with ShowNew and
                // AutoTranslate off, accepting only Employee documents.
                viewDocument.addValue("Employees", new Value(
                    new Collection(this.application)), false);
               viewDocument.setProperty("Employees", "Query",
                                        new Value("Employees"));
               viewDocument.setProperty("Employees", "DefaultType",
                                        new Value("DOCUMENT_LINK"));
               viewDocument.setProperty("Employees", "IsSelectBox",
                                        new Value(true));
               viewDocument.setProperty("Employees", "AllowDuplicates",
                 new Value(false));
                 viewDocument.setProperty("Employees", "ShowNew",
                                        new Value(false));

               viewDocument.setProperty("Employees", "AutoTranslate",
                                      new Value(false));
               viewDocument.setProperty("Employees", "AllowedDocumentType",
                                      new Value("Employee"));
                // Units gets the same properties as Employees, but draws from the query Units and
                // accepts only Unit documents.
                viewDocument.addValue("Units",
                                    new Value(new Collection(this.application)), false);
                viewDocument.setProperty("Units", "Query", new Value("Units"));
                viewDocument.setProperty("Units", "DefaultType",
                                    new Value("DOCUMENT_LINK"));
                viewDocument.setProperty("Units", "IsSelectBox",
                                    new Value(true));
                viewDocument.setProperty("Units", "AllowDuplicates",
                                       new Value(false));
                viewDocument.setProperty("Units", "ShowNew",
                                      new Value(false));
                 viewDocument.setProperty("Units", "AutoTranslate",
                                      new Value(false));
                 viewDocument.setProperty("Units", "AllowedDocumentType",
            new Value("Unit"));

                viewDocument.addValue("Begin", new Value(gd, (byte) 4), false);
                viewDocument.addValue("End", new Value(gd, (byte) 4), false);
              } catch (DuplicateValueException ex) {
                // this should never happen!
                }

                // row counts grid rows: each field takes one row, with its caption component at
                // column 0 and its input component at column 2, so the four fields fill rows 0 to
                // 3 and the Perform button lands on row 4 at column 4.
                int row = 0;
                ViewComponent label = dummyView.createViewComponent((byte) 1,
                                        "EmployeesLabel", 0, row, 1, 1);
                label.setCaption(this.application.getCaption("Employees"));
                // Each input component has the same name as the document value added above; text
                // is reassigned each time, and only the created components matter.
                ViewComponent text = dummyView.createViewComponent((byte) 3,
                                        "Employees", 2, row, 1, 1);
                row++;
                label = dummyView.createViewComponent((byte) 1, "UnitsLabel", 0,
                                        row, 1, 1);
                label.setCaption(this.application.getCaption("Units"));
                text = dummyView.createViewComponent((byte) 3, "Units", 2, row, 1,
                                        1);
                row++;
                label = dummyView.createViewComponent((byte) 1, "BeginLabel", 0,
                                        row, 1, 1);
                label.setCaption(this.application.getCaption("Begin"));
                text = dummyView.createViewComponent((byte) 3, "Begin", 2, row, 1, 1);
                row++;
                label = dummyView.createViewComponent((byte) 1, "EndLabel", 0, row,
                                        1, 1);
                label.setCaption(this.application.getCaption("End"));
                text = dummyView.createViewComponent((byte) 3, "End", 2, row, 1, 1);
                row++;
                ViewComponent button = dummyView.createViewComponent((byte) 2,
                                "Perform", 4, row, 1, 1);
                button.setCaption(this.application.getCaption("Perform"));
                button.setOnAction("actionEvent:perform");

        try {
                this.application.showView(dummyView);
        } catch (ApplicationException ex) {
        }

    /*Start the chart generation after Button click*/
    dummyView.setActionListener(new ExtendedActionListener() {
              // The listener never looks at the action command, so every action event it receives,
              // including the Perform button's, runs the whole validation and chart sequence.
              public void actionPerformed(ActionEvent e) throws Exception {

                // This local dummyView is the event source cast to View, which is the view built
                // above, because the listener is set only on that view.
                View dummyView = (View) e.getSource();
                Document viewDocument = dummyView.getDocument();
                // warning first holds the missing-date text; if either date is null, the dialog
                // shows it and no chart document is created.
                String warning = application.getCaption("Chart",
					"Start and End must be set");
                if (viewDocument.getValue("End").isNull() ||
                   viewDocument.getValue("Begin").isNull()) {

                   dummyView.showDialog(new ViewDialog(
                     (byte) 1, warning, (String) null));
                   return;
                    } else {
                      // In the else branch, warning is replaced by the wrong-order text before the
                      // dates are compared.
                      warning = application.getCaption("Error",
                          "Dates of start and end in wrong order");
                       DateTime sdatum = null;
		      DateTime edatum = null;

                        // sdatum and edatum stay null unless a value is present, and the
                        // comparison below runs only when both were read.
                        if ((viewDocument.getValue("Begin")!=null)&&(!viewDocument.getValue("Begin").isNull())) {

                       sdatum = viewDocument.dateValue("Begin");

                         }
                        if ((viewDocument.getValue("End")!=null)&&(!viewDocument.getValue("End").isNull())) {

                       edatum = viewDocument.dateValue("End");

                         }
                      if (sdatum != null && edatum != null) {
                      // A positive compare result counts as Begin after End: for Begin on the 10th
                      // and End on the 9th the dialog appears and nothing runs, while equal dates
                      // give zero and go on to the chart.
                      if (sdatum.compare(edatum) > 0) {
                      dummyView.showDialog(new ViewDialog((byte) 2, warning, (String) null));
                        return;
                           }
                   }
         }


              // The chart document gets the Begin and End values as Start and End, and Inputdata
              // receives the employees first and the units second; ChartAction is set to the fixed
              // text dummy.
              Chart_EmployeeAbsentTimes chartEmployeeAbsentTimes = new Chart_EmployeeAbsentTimes(application);
              Document chartdoc  = application.createDocument("EmployeeChart");
              chartdoc.setValue("Start", viewDocument.getValue("Begin"));
              chartdoc.setValue("End", viewDocument.getValue("End"));
              chartdoc.collectionValue("Inputdata").add(viewDocument.collectionValue("Employees"), false);
              chartdoc.collectionValue("Inputdata").add(viewDocument.collectionValue("Units"), false);
              chartdoc.setValue("ChartAction", "dummy");

              // execute is called with true, and its result decides the outcome: a valid result
              // shows the chart's view, an invalid one shows its error message on the selection
              // view, and a null result makes the selection view open a log built from the chart
              // document's validity.
              ChartResult  cr  = chartEmployeeAbsentTimes.execute(chartdoc, true);
              if ( cr != null)	{
                        if ( cr.getValid() )            {
                                application.show(cr.getView());
                        } else  {
                           ((View) e.getSource()).showError(cr.getErrorMessage());
                        	}
                       } else	{
		                     // Any exception while building the log view goes to application.log
		                     // instead of leaving the listener.
		                     try {

                  	            ((View) e.getSource()).createLogView(
				                                	chartdoc.
						       getValidity().createLog(chartdoc));
	                         } catch (Exception details) {
			 application.log(details);
			 }
		}
              return;
    }});



        }


    }
