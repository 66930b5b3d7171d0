/*
 * Runs cost center charts for a chart view once ActionListener_ChartBase has handled the event.
 * Each recognised command calls doChart with the prefix CostCenterChart. The employee commands
 * first require Start and End, and the project detail command also requires a project selection.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;

import de.norvovex.charts.EmployeeChartFilter;

import java.awt.event.ActionEvent;
import java.util.Hashtable;


/**
 * This class is base class for all ActionListers working on
 * Views with document type projectile.CostCenterChart
 */

public class ActionListener_CostCenterChart
extends ActionListener_ChartBase {


    public void actionPerformed( ActionEvent e )
    throws Exception {
        // The base class handles the event first, for every command, before the checks below.
        super.actionPerformed(e);
        View              view  = (View)e.getSource();
        Application       app   = view.getApplication();


        if ( e.getActionCommand().equals("PerformProjectAccountingChart") ) {
			String pre = "CostCenterChart";
            doChart(pre,e);
        }

        else if ( e.getActionCommand().equals("PerformEmployeeAccountingChart") ) {
		    // The employee charts show a dialog and stop when either Start or End is null, so
		    // doChart only runs with a full date range.
		    Document          doc         = view.getDocument();
		     String uiMessage = app.getCaption("Chart", "Start and End must be set");
			 if (doc.getValue("End").isNull() || doc.getValue("Start").isNull() ){
				 view.showDialog( new ViewDialog(
					  (byte) 1,
                      uiMessage,
							  (String)null) );
				  return;
			 }

            String pre = "CostCenterChart";
            doChart(pre,e);
        }

        else if ( e.getActionCommand().equals("PerformEmployeeAccountingChartSum") ) {
             Document          doc         = view.getDocument();
		     String uiMessage = app.getCaption("Chart", "Start and End must be set");
			 if (doc.getValue("End").isNull() || doc.getValue("Start").isNull() ){
				 view.showDialog( new ViewDialog(
					  (byte) 1,
                      uiMessage,
							  (String)null) );
				  return;
			 }

            String pre = "CostCenterChart";
            doChart(pre,e);
		}

		else if ( e.getActionCommand().equals("PerformProjectSumAccountingChart") ) {
			String pre = "CostCenterChart";
            doChart(pre,e);
		}
		else if ( e.getActionCommand().equals("PerformTransferedHours") ) {
			String pre = "CostCenterChart";
            doChart(pre,e);
		}
        else if ( e.getActionCommand().equals("PerformOpenJobsChart") ) {
			String pre = "CostCenterChart";
            doChart(pre,e);
		}
		else if ( e.getActionCommand().equals("PerformCostCentreMatrix") ) {
			String pre = "CostCenterChart";
            doChart(pre,e);
		}
		else if ( e.getActionCommand().equals("PerformProjectDetailByUnits") ) {
			Document          doc         = view.getDocument();
			Hashtable         sourceData  = null;
			// The filter loads its source data from the document with the Empty.xml chart
			// configuration under the ApplicationPath system property. Its Project entry shows
			// whether any project was chosen.
			ChartInputDataFilter fast   = new ChartInputDataFilter(
				 app,
				 new EmployeeChartFilter(app),
				 app.getSystemProperty("ApplicationPath").stringValue()+"/config/charts/Empty.xml"
			);
			sourceData = fast.getSourceData( doc );
			CollectionDocument projects = (CollectionDocument)sourceData.get("Project");
             String uiMessage = "";
			  // The source data is fetched before this check, but it is not used when Start or End
			  // is missing.
			  if (doc.getValue("End").isNull() || doc.getValue("Start").isNull() ){
				  uiMessage =  app.getCaption("Chart", "Start and End must be set");
				  view.showDialog( new ViewDialog( (byte) 1, uiMessage,
							  (String)null) );
				  return;
			  }
			// A missing Project entry stops the chart with an error dialog.
			if (projects == null ){
				uiMessage = app.getCaption("Error", "At least one project must be selected");
				view.showDialog( new ViewDialog( (byte) 1,
                                                 uiMessage,
							 (String)null) );
				return;
            }
			String pre = "CostCenterChart";
            doChart(pre,e);
		}

    } // actionPerformed ( ActionEvent e )



} // ActionListener_CostCenterChart
