/*
 * Validates and prepares a matrix chart whose two axes are picked from a fixed set of dimensions.
 * For every event, the base class's actionPerformed runs first. On the report command, the axis
 * choices, date range and result types are checked before the inherited doChart is called. On
 * CheckAxis, AfterViewCreation and AfterReload, only the input fields of the chosen axes are
 * enabled, and BeforeSave makes every axis field visible again. Each check that fails shows a
 * warning dialog and returns, so no chart is built.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;

import java.awt.event.ActionEvent;

public class ActionListener_MultiMatrixChart  extends ActionListener_ChartBase
{

    public void actionPerformed(ActionEvent e)
    throws Exception
    {
        // Runs for every command before any branch below, so the base handling has already
        // happened even when a validation check here returns early.
        super.actionPerformed(e);

        View v = (View)e.getSource();
        Application app = v.getApplication();
        Document doc = v.getDocument();


        if (e.getActionCommand().equals("Perform_Report_MultiMatrix"))
        {


            // check if config is correct

            String xAxis=null, yAxis=null;

            if (!doc.getValue("Axis_X").isNull())
            {
                xAxis = doc.stringValue("Axis_X");
            }
            if (!doc.getValue("Axis_Y").isNull())
            {
                yAxis = doc.stringValue("Axis_Y");
            }

            // A missing value on either axis stops the command, so the equality test below never
            // sees a null.
            if ((xAxis==null)
                   || (yAxis==null))
            {
                v.showDialog(new ViewDialog((byte)1, app.getCaption("Warning", "Please configure the scopes of both x axis and y axis "), null));
                return;
            }

            // For example, X = "Employee" and Y = "Employee" is rejected here, before any date or
            // result-type check runs.
            if (xAxis.equals(yAxis))
            {
                v.showDialog(new ViewDialog((byte)1, app.getCaption("Warning", "Selecting the same for the X and the Y-axis is not allowed"), null));
                return;
            }

            String msg = "";

            // Timeline on either axis needs both dates: with Y = "Timeline" and Start set but End
            // null, the dialog shows and the command returns.
            if (xAxis.equals("Timeline")||yAxis.equals("Timeline"))
            {
                msg = app.getCaption("Chart", "Start and End must be set");


                if (doc.getValue("End").isNull() ||
                    doc.getValue("Start").isNull() )
                {
                    v.showDialog(new ViewDialog((byte)1, msg, (String)null));
                    return;
                }


            }

            msg = app.getCaption("Chart", "At least one result type must be selected");
            // The ResultMode collection must hold at least one entry; an empty collection shows a
            // warning and returns.
            if (doc.collectionValue("ResultMode").size()<1)
            {

                v.showDialog(new ViewDialog((byte)1, msg, (String)null));
                return;

            }

            // Reached only after every check above has passed; the chart name and the original
            // event go to the inherited doChart.
            doChart("MultiMatrixChart", e);

        }
        else if (e.getActionCommand().equals("CheckAxis")
              || e.getActionCommand().equals("AfterViewCreation")
              || e.getActionCommand().equals("AfterReload"))
        {

            // enable only the fields belonging to the selected axes

            String xAxis=" ", yAxis=" ";

            if (!doc.getValue("Axis_X").isNull())
            {
                xAxis = doc.stringValue("Axis_X");
            }
            if (!doc.getValue("Axis_Y").isNull())
            {
                yAxis = doc.stringValue("Axis_Y");
            }

            // Each flag is true if either axis picks that dimension: X = "Employee" and Y =
            // "Timeline" set only axis_Employee and axis_Timeline, and every other flag is false.
            boolean axis_Project      =  xAxis.equals("Projects") || yAxis.equals("Projects");
            boolean axis_Projecttype  =  xAxis.equals("Projecttype") || yAxis.equals("Projecttype");
            boolean axis_Productcategory = xAxis.equals("Productcategory") || yAxis.equals("Productcategory");
            boolean axis_Products =  xAxis.equals("Products") || yAxis.equals("Products");
            boolean axis_Employee =  xAxis.equals("Employee") || yAxis.equals("Employee");
            boolean axis_Occupation =  xAxis.equals("Occupation") || yAxis.equals("Occupation");
            boolean axis_CostCenter =  xAxis.equals("CostCenter") || yAxis.equals("CostCenter");
            boolean axis_Milestone =  xAxis.equals("Milestone") || yAxis.equals("Milestone");
            boolean axis_Unit =  xAxis.equals("Unit") || yAxis.equals("Unit");
            boolean axis_Timeline =  xAxis.equals("Timeline") || yAxis.equals("Timeline");


            // Field names are the plural forms of the axis values, so a new dimension needs a flag
            // above, an Enabled line here and a Visible line in the BeforeSave branch.
            doc.setProperty("Axis_Projects","Enabled", new Value(axis_Project));
            doc.setProperty("Axis_Projecttypes", "Enabled", new Value(axis_Projecttype));
            doc.setProperty("Axis_Productcategories", "Enabled", new Value(axis_Productcategory));
            doc.setProperty("Axis_Products", "Enabled", new Value(axis_Products));
            doc.setProperty("Axis_Employees", "Enabled", new Value(axis_Employee));
            doc.setProperty("Axis_Occupations", "Enabled", new Value(axis_Occupation));
            doc.setProperty("Axis_CostCenters", "Enabled", new Value(axis_CostCenter));
            doc.setProperty("Axis_Milestones", "Enabled", new Value(axis_Milestone));
            doc.setProperty("Axis_Units", "Enabled", new Value(axis_Unit));

            // Timeline is the only dimension that controls three fields: Period, Start and End.
            doc.setProperty("Axis_Period", "Enabled", new Value(axis_Timeline));
            doc.setProperty("Axis_Start", "Enabled", new Value(axis_Timeline));
            doc.setProperty("Axis_End", "Enabled", new Value(axis_Timeline));
        }

        else if (e.getActionCommand().equals("BeforeSave"))
        {
            // Sets Visible, not Enabled, to true on all twelve axis fields; the Enabled states set
            // by the branch above are left as they are.
            doc.setProperty("Axis_Projects","Visible", new Value(true));
            doc.setProperty("Axis_Projecttypes", "Visible", new Value(true));
            doc.setProperty("Axis_Productcategories", "Visible", new Value(true));
            doc.setProperty("Axis_Products", "Visible", new Value(true));
            doc.setProperty("Axis_Employees", "Visible", new Value(true));
            doc.setProperty("Axis_Occupations", "Visible", new Value(true));
            doc.setProperty("Axis_CostCenters", "Visible", new Value(true));
            doc.setProperty("Axis_Milestones", "Visible", new Value(true));
            doc.setProperty("Axis_Units", "Visible", new Value(true));
            doc.setProperty("Axis_Period", "Visible", new Value(true));
            doc.setProperty("Axis_Start", "Visible", new Value(true));
            doc.setProperty("Axis_End", "Visible", new Value(true));
        }




    }

}
