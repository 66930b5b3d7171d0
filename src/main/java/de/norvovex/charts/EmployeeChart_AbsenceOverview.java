/*
 * Builds an absence overview. The public evaluate defines the columns and writes the header row on
 * the "default" sheet. It then groups the Inputdata links by type, settles the set of employees
 * from the Employee and Unit selections, and hands that set, the Start/End range and the
 * cost-center list to the private evaluate. That method queries each employee's WorkingTime
 * records in date order and writes one row per record. It inserts monthly subtotals and
 * per-employee totals, using a row counter that runs on across employees. requireEmployeeAccess
 * decides the access-control flag given to the queries, so setPerformingSource has effect only if
 * it is called before evaluate.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.util.DurationFormat;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * Lists each employee's Holyday, Sickness and SpareTimeCompensation working times on the single
 * "default" worksheet. After each month comes a subtotal per presence type, and after each
 * employee a bold total per type.
 */
public class EmployeeChart_AbsenceOverview extends AbstractProjectileChart {

    /**
     * Set to true by the application constructor. Queries receive its negation as their
     * access-control flag.
     */
    private boolean requireEmployeeAccess;

    /**
     * Leaves requireEmployeeAccess at its default of false, so the queries of an instance built
     * this way get true as their access-control flag.
     */
    public EmployeeChart_AbsenceOverview() {
    }

    /**
     * Starts with the flag true, which gives the queries false as their access-control flag and
     * turns on the access-below-2 check in the cost-center branch of the private evaluate.
     */
    public EmployeeChart_AbsenceOverview (Application application) {
        super (application, "EmployeeChart_AbsenceOverview");
        this.requireEmployeeAccess = true;
    }

    /**
     * Only the exact "TimeTracker" clears the flag. Null or any other source leaves it unchanged.
     */
    public void setPerformingSource (String source) {
        if (source != null) {
            // The flag is read only while evaluate builds its queries, so changing it afterwards
            // does not alter rows already written.
            if (source.equals ("TimeTracker"))
                this.requireEmployeeAccess = false;
        }
    }

    /**
     * Time uses DurationFormat, so subtotals and totals written as doubles are shown as durations
     * too.
     */
    protected void addColumns() {
        // The order fixes the column indexes 0 to 3. format styles column 0 separately, so
        // Employee must stay first.
        int x = 0;
        addColumn ("default", x++, "Employee", new TemplateBasedValueFormat());
        addColumn ("default", x++, "Date", new TemplateBasedValueFormat());
        addColumn ("default", x++, "Presence", new TemplateBasedValueFormat());
        addColumn ("default", x++, "Time", new DurationFormat (application));
    }


    /**
     * Always returns true. Start and End may be null, which leaves that side of the date range
     * open.
     */
    public boolean evaluate (Document parameters, ChartResult result) {
        // The columns must exist before generateColumnHeaders writes them into row 0.
        addColumns();

        SpreadSheet s = this.spreadSheet;
        // The property applies to the currently selected worksheet. format sets it again before
        // rendering.
        s.setWorksheetProperty ("BORDER", "1");
        generateColumnHeaders();

        DateTime begin = parameters.dateTimeValue ("Start");
        DateTime end = parameters.dateTimeValue ("End");

        Collection inputData = parameters.collectionValue ("Inputdata");
        // Groups the Inputdata links by document type. Only Employee and Unit groups are used, and
        // links of any other type are ignored.
        Hashtable documents = new Hashtable();
        for (int i=0; i<inputData.size(); i++) {
            DocumentLink link = inputData.get (i).documentLinkValue();
            CollectionDocument typeCollection =
                (CollectionDocument) documents.get (link.getType());
            if (typeCollection == null) {
                // A type seen for the first time gets a fresh, unnamed collection, and later links
                // of that type are appended to it.
                typeCollection = new CollectionDocumentImpl (application, "");
                documents.put (link.getType(), typeCollection);
            }
            typeCollection.addDocumentLink (link);
        }

        CollectionDocument employees =
            (CollectionDocument) documents.get ("Employee");
        CollectionDocument units =
            (CollectionDocument) documents.get ("Unit");
        // An empty cost-center list means no cost-center filtering in the per-employee loop.
        Collection costCenters = parameters.collectionValue ("CostCenter");

        // Four cases: no selection at all, units only, employees only, or both. For example, no
        // employees and two units lead to the final branch of this block, which queries employees
        // matching either unit.
        if (employees == null) {
            if (units == null) {
                // With neither employees nor units selected, every Employee document is queried.
                Query q = new Query();
                q.setDocumentType ("Employee");
                evaluate (
                    application.performQuery (q),
                    s, begin, end, costCenters
                    );
            }
            else if (units.getDocumentCount() == 1) {
                Query q = new Query();
                q.setDocumentType ("Employee");
                q.setAccessControl (! requireEmployeeAccess);
                // A single Unit expression is enough when exactly one unit is selected.
                q.add (new QueryExpression (
                        "Unit",
                        (byte) 8,
                        new Value (units.getDocumentLink (0))
                        ));
                evaluate (
                    application.performQuery (q),
                    s, begin, end, costCenters
                    );
            }
            else {
                // Builds one Unit expression per selected unit and joins them into a single
                // expression.
                QueryExpression[] expressions =
                    new QueryExpression[units.getDocumentCount()];
                for (int i=0; i<units.getDocumentCount(); i++) {
                    expressions[i] = new QueryExpression (
                        "Unit",
                        (byte) 8,
                        new Value (units.getDocumentLink (i))
                        );
                }
                Query q = new Query();
                q.setDocumentType ("Employee");
                q.setAccessControl (! requireEmployeeAccess);
                // The expressions are combined with the same false flag that joins the three
                // Presence alternatives in the WorkingTime query.
                q.add (new QueryExpression (false, expressions));
                evaluate (
                    application.performQuery (q),
                    s, begin, end, costCenters
                    );
            }
        }
        else {
            if (units == null) {
                // Selected employees with no unit selection are used exactly as given.
                evaluate (employees, s, begin, end, costCenters);
            }
            else if (units.getDocumentCount() == 1) {
                Query q = new Query();
                q.setDocumentType ("Employee");
                q.setAccessControl (! requireEmployeeAccess);
                q.add (new QueryExpression (
                        "Unit",
                        (byte) 8,
                        new Value (units.getDocumentLink (0))
                        ));
                // As in the multi-unit branch, shrinkTo keeps only the selected employees that the
                // unit query also returns.
                employees.shrinkTo (application.performQuery (q));
                evaluate (employees, s, begin, end, costCenters);
            }
            else {
                QueryExpression[] expressions =
                    new QueryExpression[units.getDocumentCount()];
                for (int i=0; i<units.getDocumentCount(); i++) {
                    expressions[i] = new QueryExpression (
                        "Unit",
                        (byte) 8,
                        new Value (units.getDocumentLink (i))
                        );
                }
                Query q = new Query();
                q.setAccessControl (! requireEmployeeAccess);
                q.setDocumentType ("Employee");
                q.add (new QueryExpression (false, expressions));

                // The selected employees are narrowed to those returned by the unit query before
                // evaluation.
                employees.shrinkTo (application.performQuery (q));
                evaluate (employees, s, begin, end, costCenters);
            }
        }

        return true;
    }

    /**
     * Appends rows for every employee to the "default" sheet, in descriptive sorting order.
     */
    private void evaluate (
        CollectionDocument employees, SpreadSheet sheet, DateTime begin, DateTime end,
        Collection costCenters
        ) {

        // The sort works in place, so an employee collection handed in from the Inputdata grouping
        // is reordered as well.
        employees.sort (application.getDescriptiveSorting());

        // Row 0 holds the headers. The row counter carries on across employees, so their blocks
        // follow one another.
        int row = 1;

        for (int i=0; i<employees.getDocumentCount(); i++) {
            DocumentLink employeeLink = employees.getDocumentLink (i);

            // The employee is loaded without access control to read CostCenter. It is skipped if
            // its cost center is not listed, if access is required and below 2, or on any
            // exception. With an empty list, no employee document is loaded here.
            if (costCenters.size() > 0) {
                employeeLink.setAccessControl (false);
                try {
                    Document employee = application.getDocument (employeeLink);
                    // The employee's CostCenter value must appear in the list. For example, with
                    // the list [A, B], an employee in C gets no rows at all.
                    if (! costCenters.contains (employee.getValue ("CostCenter")))
                        continue;
                    // This access check runs only when a cost-center list is given. With an empty
                    // list, employees are not checked here.
                    if (  requireEmployeeAccess
                        && employee.getAccess() < 2
                        )
                        continue;
                }
                catch (Exception ex) {
                    // Any exception, runtime ones included, is reported and skips only this
                    // employee. The loop goes on with the next one.
                    application.handleException (ex);
                    continue;
                }
            }

            Query wtQuery = new Query();
            wtQuery.setAccessControl (! requireEmployeeAccess);
            wtQuery.setSpecialProperty (
                    "SQL_LoadAll", new Value (true));
            wtQuery.setDocumentType ("WorkingTime");
            // The month grouping below depends on this Date order: a month is closed as soon as a
            // record from another month or year appears.
            wtQuery.sort ("Date", true);
            // The three Presence alternatives are nested two levels deep. A new presence type
            // needs another expression here and a branch in both accumulator chains below, because
            // their else branches assume SpareTimeCompensation.
            wtQuery.add (new QueryExpression (
                false,
                new QueryExpression (
                    false,
                    new QueryExpression (
                        "Presence",
                        (byte) 0,
                        new Value ("Holyday")),
                    new QueryExpression (
                        "Presence",
                        (byte) 0,
                        new Value ("Sickness"))),
                new QueryExpression (
                    "Presence",
                    (byte) 0,
                    new Value ("SpareTimeCompensation")
                )
                ));
            // Both bounds are inclusive.
            if (begin != null)
                wtQuery.add (
                    Query.exp ("Date", ">=", new Value (begin)));
            if (end != null)
                wtQuery.add (
                    Query.exp ("Date", "<=", new Value (end)));
            // Restricts the records to the employee of the current iteration.
            wtQuery.add (
                Query.exp ("Employee", "=", new Value (employeeLink)));

            CollectionDocument wts = application.performQuery (wtQuery);

            // The totals cover every record of this employee. They are declared inside the
            // employee loop, so each employee starts from zero.
            double totalVacation = 0;
            double totalSickness = 0;
            double totalSpareTimeComp = 0;

            // The monthly sums are reset only after a month is flushed.
            double monthlyVacation = 0;
            double monthlySickness = 0;
            double monthlySpareTimeComp = 0;

            // Stays null until the first record, so the first record only opens a month.
            DateTime currentMonth = null;

            // Example from row 1: Holyday 8 on 15 Jan, Sickness 4 on 20 Jan and Holyday 8 on 3 Feb
            // give detail rows 1 and 2. At the February record, January subtotals go to rows 3
            // (Holyday 8) and 4 (Sickness 4), row 5 stays blank and the February detail goes to
            // row 6. After the loop, row 7 holds the February subtotal and row 8 is blank. The
            // totals fill rows 9 (16) and 10 (4), row 11 is blank, and the next employee starts at
            // row 12.
            for (int j=0; j<wts.getDocumentCount(); j++) {
                Document wt = wts.getDocument (j);

                DateTime date = wt.dateTimeValue ("Date");
                // The previous month is flushed before the current record is added, so the current
                // record counts toward its own month.
                if (currentMonth != null
                   && (   currentMonth.get (Calendar.MONTH) != date.get (Calendar.MONTH)
                       || currentMonth.get (Calendar.YEAR) != date.get (Calendar.YEAR)
                   )
                   ) {

                    // If a month's sums are all zero, for example when every Duration is 0, that
                    // month gets neither subtotal rows nor a blank row, though currentMonth still
                    // moves on.
                    if (monthlyVacation != 0 || monthlySickness != 0 || monthlySpareTimeComp != 0) {
                        if (monthlyVacation != 0) {
                            // Each subtotal row repeats the employee caption, so every row of the
                            // sheet carries its employee.
                            setFieldValue ("Employee", row, application.getCaption (employeeLink, false));
                            // Calendar.MONTH is zero-based, so +1 is needed. For example, March
                            // 2024 has MONTH 2 and is labelled "Total 3/2024".
                            setFieldValue ("Date", row,
                                application.getCaption ("Chart", "Total")
                                + " " + (currentMonth.get (Calendar.MONTH)+1)
                                + "/" + currentMonth.get (Calendar.YEAR));

                            setFieldValue ("Presence", row, application.getCaption ("Value.Presence", "Holyday"));
                            // The double is shown as a duration through the DurationFormat of the
                            // Time column.
                            setFieldValue ("Time", row, monthlyVacation);
                            row++;
                        }
                        if (monthlySickness != 0) {
                            setFieldValue ("Employee", row, application.getCaption (employeeLink, false));
                            setFieldValue ("Date", row,
                                application.getCaption ("Chart", "Total")
                                + " " + (currentMonth.get (Calendar.MONTH)+1)
                                + "/" + currentMonth.get (Calendar.YEAR));
                            setFieldValue ("Presence", row, application.getCaption ("Value.Presence", "Sickness"));
                            setFieldValue ("Time", row, monthlySickness);
                            row++;
                        }
                        if (monthlySpareTimeComp != 0) {
                            setFieldValue ("Employee", row, application.getCaption (employeeLink, false));
                            setFieldValue ("Date", row,
                                application.getCaption ("Chart", "Total")
                                + " " + (currentMonth.get (Calendar.MONTH)+1)
                                + "/" + currentMonth.get (Calendar.YEAR));
                            setFieldValue ("Presence", row, application.getCaption ("Value.Presence", "SpareTimeCompensation"));
                            setFieldValue ("Time", row, monthlySpareTimeComp);
                            row++;
                        }
                        monthlyVacation = 0;
                        monthlySickness = 0;
                        monthlySpareTimeComp = 0;

                        // Leaves one empty row after a month's subtotals.
                        row++;
                    }
                    // currentMonth moves to the new record's date even when nothing was flushed.
                    currentMonth = date;
                }
                else
                    currentMonth = date;


                // The query admits only three Presence values, so the else branch is
                // SpareTimeCompensation.
                if (wt.stringValue ("Presence").equals ("Holyday"))
                    monthlyVacation += wt.doubleValue ("Duration");
                else if (wt.stringValue ("Presence").equals ("Sickness"))
                    monthlySickness += wt.doubleValue ("Duration");
                else
                    monthlySpareTimeComp += wt.doubleValue ("Duration");

                // The detail row goes to the next free row, after any subtotal rows the month
                // change has just written.
                setFieldValue ("Employee", row, application.getCaption (employeeLink, false));
                // The Date column holds the record's date string, while subtotal and total rows
                // use text labels in the same column.
                setFieldValue ("Date", row, wt.dateTimeValue ("Date").getDateString());
                setFieldValue ("Presence", row,
                    application.getCaption ("Value.Presence", wt.stringValue ("Presence"))
                );
                setFieldValue ("Time", row, wt.doubleValue ("Duration"));

                // The totals use the same three-way split as the monthly sums, so the else branch
                // again stands for SpareTimeCompensation.
                if (wt.stringValue ("Presence").equals ("Holyday"))
                    totalVacation += wt.doubleValue ("Duration");
                else if (wt.stringValue ("Presence").equals ("Sickness"))
                    totalSickness += wt.doubleValue ("Duration");
                else
                    totalSpareTimeComp += wt.doubleValue ("Duration");

                row++;
            }
            // The loop never flushes the last month, so it is flushed here.
            if (monthlyVacation != 0 || monthlySickness != 0 || monthlySpareTimeComp != 0) {
                // A monthly sum can only be nonzero after at least one record has been processed,
                // and that record set currentMonth. So currentMonth is not null when these
                // captions are built.
                if (monthlyVacation != 0) {
                    setFieldValue ("Employee", row, application.getCaption (employeeLink, false));
                    setFieldValue ("Date", row,
                        application.getCaption ("Chart", "Total")
                        + " " + (currentMonth.get (Calendar.MONTH)+1)
                        + "/" + currentMonth.get (Calendar.YEAR));

                    setFieldValue ("Presence", row, application.getCaption ("Value.Presence", "Holyday"));
                    setFieldValue ("Time", row, monthlyVacation);
                    row++;
                }
                if (monthlySickness != 0) {
                    setFieldValue ("Employee", row, application.getCaption (employeeLink, false));
                    setFieldValue ("Date", row,
                        application.getCaption ("Chart", "Total")
                        + " " + (currentMonth.get (Calendar.MONTH)+1)
                        + "/" + currentMonth.get (Calendar.YEAR));

                    setFieldValue ("Presence", row, application.getCaption ("Value.Presence", "Sickness"));
                    setFieldValue ("Time", row, monthlySickness);
                    row++;
                }
                if (monthlySpareTimeComp != 0) {
                    setFieldValue ("Employee", row, application.getCaption (employeeLink, false));
                    setFieldValue ("Date", row,
                        application.getCaption ("Chart", "Total")
                        + " " + (currentMonth.get (Calendar.MONTH)+1)
                        + "/" + currentMonth.get (Calendar.YEAR));

                    setFieldValue ("Presence", row, application.getCaption ("Value.Presence", "SpareTimeCompensation"));
                    setFieldValue ("Time", row, monthlySpareTimeComp);
                    row++;
                }
                row++;
            }
            // An employee with no matching records gets neither a total nor a blank row.
            if (totalVacation != 0 || totalSickness != 0 || totalSpareTimeComp != 0) {
                if (totalVacation != 0) {
                    setFieldValue ("Employee", row, application.getCaption (employeeLink, false));
                    // Total rows show a bold "Total" caption in the Date column instead of a
                    // month/year label, which sets them apart from the monthly subtotal rows.
                    Cell c = new Cell (application.getCaption ("Chart", "Total"));
                    c.setProperty ("FONT.STYLE", "BOLD");
                    setFieldValue ("Date", row, c);

                    setFieldValue ("Presence", row, application.getCaption ("Value.Presence", "Holyday"));
                    setFieldValue ("Time", row, totalVacation);
                    row++;
                }
                if (totalSickness != 0) {
                    setFieldValue ("Employee", row, application.getCaption (employeeLink, false));
                    Cell c = new Cell (application.getCaption ("Chart", "Total"));
                    c.setProperty ("FONT.STYLE", "BOLD");
                    setFieldValue ("Date", row, c);

                    setFieldValue ("Presence", row, application.getCaption ("Value.Presence", "Sickness"));
                    setFieldValue ("Time", row, totalSickness);
                    row++;
                }
                if (totalSpareTimeComp != 0) {
                    setFieldValue ("Employee", row, application.getCaption (employeeLink, false));
                    Cell c = new Cell (application.getCaption ("Chart", "Total"));
                    c.setProperty ("FONT.STYLE", "BOLD");
                    setFieldValue ("Date", row, c);

                    setFieldValue ("Presence", row, application.getCaption ("Value.Presence", "SpareTimeCompensation"));
                    setFieldValue ("Time", row, totalSpareTimeComp);
                    row++;
                }
                // Leaves one empty row between employees.
                row++;
            }
        }
    }

    public void format (DocumentWriter output) {
        // Only the "default" sheet holds data, so it is selected before rendering.
        spreadSheet.selectWorksheet ("default");

        // The title text comes from getTitle and is styled through the inherited format helper
        // before it is added.
        Text title = new Text (getTitle());

        format (title, (byte) 3);
        output.add (title);
        output.add (new DocumentWriter.Space());

        // Set again because format may run on a sheet whose property was set during evaluate on a
        // different selection.
        spreadSheet.setWorksheetProperty (
                "BORDER", "1");
        // Column 0 (Employee) and row 0 (the headers) get their own formatting levels before the
        // sheet is written.
        format (spreadSheet.selectColumn (0), (byte) 2);
        format (spreadSheet.selectRow (0), (byte) 1);
        // The whole spreadsheet object is added, so its selected "default" worksheet is what gets
        // rendered.
        output.add (spreadSheet);
        output.add (new DocumentWriter.Space());
    }

    public void registerChart() {
        // The second key, "PerformAbsenceOverview", is what separates this chart from the other
        // chart registered under "EmployeeChart".
        ChartRegistry.registerChart (
                "EmployeeChart", "PerformAbsenceOverview",
                this.getClass ());
    }
}
