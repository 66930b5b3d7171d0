/*
 * Builds a job report per employee as a spreadsheet and then merges it into one "default"
 * worksheet for output. evaluate(Document, ChartResult) gets the jobs, either from the chart
 * filter or from a query over all jobs, and passes each one to evaluate(Document, SpreadSheet).
 * That method writes one row per job into a worksheet named after the employee's document link.
 * writeToOne then sorts those worksheets and copies them below one shared header row, each under a
 * caption row for its employee. The requireEmployeeAccess flag decides whether access is checked
 * job by job in code or left to the queries and links.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.MalformedDocumentLinkException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.ItemString;

import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;

import java.util.Hashtable;

public class EmployeeChart extends AbstractProjectileChart {

    /**
     * When true, queries and links are made with access control off, and evaluate(Document,
     * SpreadSheet) checks the access level itself. It is true after the Application constructor,
     * false after the no-argument one, and setPerformingSource can clear it.
     */
    private boolean requireEmployeeAccess;

    public EmployeeChart() {
    }

    public EmployeeChart (Application application) {
        super (application, "EmployeeChart");
        this.requireEmployeeAccess = true;
    }

    /**
     * Only the source "TimeTracker" changes the flag. Null or any other source leaves it as it is,
     * and nothing here sets it back to true.
     */
    public void setPerformingSource (String source) {
        if (source != null) {
            if (source.equals ("TimeTracker"))
                this.requireEmployeeAccess = false;
        }
    }

    /**
     * Defines the column order by counting x up from 0. The Unit column is added only when the
     * "Projectile" customization has a true "Unit" value. With it, Job Begin is column 7; without
     * it, Job Begin is column 6.
     */
    protected void addColumns (String sheet) {
        Projectile projectile = (Projectile) application.getData ("Projectile");
        Document config = projectile.getCustomization ("Projectile");
        int x = 0;
        addColumn (sheet, x++, "Employee", new TemplateBasedValueFormat());
        addColumn (sheet, x++, "Job", new TemplateBasedValueFormat());
        addColumn (sheet, x++, "Project", new TemplateBasedValueFormat());
        addColumn (sheet, x++, "CategoryProject", new TemplateBasedValueFormat());
        addColumn (sheet, x++, "Occupation", new TemplateBasedValueFormat());
        addColumn (sheet, x++, "CostCenter", new TemplateBasedValueFormat());
        if (config != null
                && config.hasValue ("Unit")
                && config.booleanValue ("Unit")
                )
            addColumn (sheet, x++, "Unit", new TemplateBasedValueFormat());
        addColumn (sheet, x++, "Job Begin", new TemplateBasedValueFormat());
        addColumn (sheet, x++, "Job End", new TemplateBasedValueFormat());
    }

    /**
     * Fills the optional Unit cell for a row that evaluate has already written. It must use the
     * same customization test as addColumns, or the "Unit" column would not exist.
     */
    protected void customisation (SpreadSheet sheet, Document job, int row) {
        Projectile projectile = (Projectile) application.getData ("Projectile");
        Document config = projectile.getCustomization ("Projectile");
        if (config != null
                && config.hasValue ("Unit")
                && config.booleanValue ("Unit")
                ) {
            Job jobUtil = new Job (job);
            Document employee = jobUtil.getEmployee();

            // Joins unit display names with "; ", so two units A and B become "A; B".
            ItemString units = new ItemString ("; ");
            Collection c = employee.collectionValue ("Unit");
            for (int i=0; i<c.size(); i++) {
                Document unit = c.get (i).documentLinkValue().getDocument();
                // A link whose document is not loaded is fetched through the application. A unit
                // that is missing or denied is reported and left out rather than ending the row.
                if (unit == null) {
                    try {
                        unit = application.getDocument (c.get (i).documentLinkValue());
                    }
                    catch (DataNotFoundException e) {
                        application.handleException (e);
                        continue;
                    }
                    catch (AccessException e) {
                        application.handleException (e);
                        continue;
                    }
                }
                units.add (unit.getDisplayName());
            }
            setFieldValue ("Unit", row, units.toString());
        }
    }

    /**
     * Always returns true. Jobs that fail to load are reported and skipped, and the sheet is still
     * merged.
     */
    public boolean evaluate (Document parameters, ChartResult result) {
        ChartInputDataFilter filter =
            new ChartInputDataFilter (
                application,
                new EmployeeChartFilter (application),
                application.fullname ("./config/charts/EmployeeChart.xml")
            );

        // The access-control argument is the negation of requireEmployeeAccess, which is also
        // passed to the query and to each link below.
        Hashtable data = filter.getSourceData (
                parameters,
                ! requireEmployeeAccess
            );

        SpreadSheet s = this.spreadSheet;

        // With no "Job" entry from the filter, every Job is queried in descriptive sort order.
        // Filtered jobs are sorted the same way, so rows go into each worksheet in that order.
        CollectionDocument jobs = (CollectionDocument) data.get ("Job");
        if (jobs == null) {
            Query q = new Query();
            q.setDocumentType ("Job");
            q.setSorting (application.getDescriptiveSorting());
            q.setAccessControl (! requireEmployeeAccess);
            jobs = application.performQuery (q);
        }
        else
            jobs.getCollection().sort (application.getDescriptiveSorting());

        for (int i=0; i<jobs.getDocumentCount(); i++) {
            try {
                DocumentLink link = jobs.getDocumentLink (i);
                link.setAccessControl (! requireEmployeeAccess);
                this.evaluate (
                    application.getDocument (link),
                    s
                    );
            }
            catch (AccessException ex) {
                application.handleException (ex);
            }
            catch (DataNotFoundException ex) {
                application.handleException (ex);
            }
        }

        // Must run after all jobs are evaluated, because it only reads the per-employee worksheets
        // they created.
        writeToOne (s);
        return true;
    }

    /**
     * Appends one row for the job to its employee's worksheet. It returns early when access is too
     * low, there is no employee, or the job is already listed.
     */
    protected void evaluate (Document data, SpreadSheet sheet) {
        if (requireEmployeeAccess && data.getAccess() < 2) {

            // job not accessible enough: fall back to the access on the employee

            DocumentLink employeeLink
                = data.documentLinkValue ("Employee");
            // The employee is read with access control off so that its own access level can be
            // checked. An AccessException drops the job without logging.
            employeeLink.setAccessControl (false);

            try {
                Document employee
                    = application.getDocument (employeeLink);
                if (employee.getAccess() < 2)
                    return;
            } catch (DatastoreException ex) {
                application.log (ex);
                return;
            } catch (AccessException ex) {
                return;
            }

        }

        Job jobUtil = new Job (data);
        // Jobs without an employee cannot be given a worksheet, so they produce no row.
        Document employee = jobUtil.getEmployee (false);
        if (employee == null)
            return;

        Document project = jobUtil.getProject (false);

        Document occupation = jobUtil.getOccupation (false);

        // generiere für jeden Employee ein Worksheet
        sheet.selectWorksheet (
                    new DocumentLink (employee).toString()
                );
        // Columns and headers are set on every call, even when the worksheet already exists, so
        // each employee sheet has headers in row 0.
        addColumns (new DocumentLink (employee).toString());
        generateColumnHeaders();


        // Rows start at 1 because row 0 holds headers. A job whose display name is already in the
        // Job column is skipped, so a duplicate job adds no second row.
        for (int i=1; i<=sheet.getMaxY(); i++) {
            if (data.getDisplayName (false).equals (
                sheet.get (getColumn ("Job").index, i).getString()))
                return;
        }

        // hinter letze Zeile bis jetzt
        int row = sheet.getMaxY()+1;

        // The Employee cell is left empty here; writeToOne writes the employee once, as a caption
        // row above that employee's jobs.
        setFieldValue ("Job", row, data.getDisplayName (false));
        if (project != null)
            setFieldValue ("Project", row, project.getDisplayName (false));
        if (project != null)
            setFieldValue ("CategoryProject", row, project.stringValue ("Category"));

        // A missing occupation still fills the cell, with the "not found" caption.
        if (occupation != null)
            setFieldValue ("Occupation", row, occupation.getDisplayName (false));
        else
            setFieldValue ("Occupation", row,
                application.getCaption ("not found"));
        setFieldValue ("CostCenter", row,
                application.getCaption (
                    "Value.CostCenter",
                    employee.stringValue ("CostCenter")
                    )
            );
        setFieldValue ("Job Begin", row,
                new Value (data.dateTimeValue ("BeginDatePlanning"), (byte) 4)
                    .stringValue());
        setFieldValue ("Job End", row,
                new Value (data.dateTimeValue ("EndDatePlanning"), (byte) 4)
                    .stringValue());

        // Runs last, because it fills the Unit cell of the row just written.
        customisation (sheet, data, row);
    }

    /**
     * Row 0 of "default" holds the headers, so merging starts at row 1.
     */
    protected void writeToOne (SpreadSheet data) {
        data.selectWorksheet ("default");
        addColumns ("default");
        generateColumnHeaders();

        // sortierte worksheets übertragen
        // Zeile 0 bereits Headers
        int maxRow = 1;

        // Only worksheet names that parse as document links are kept for sorting. Any other name
        // is silently dropped and never copied.
        Collection sortedList = new Collection (application);
        for (int i=0; i<data.getWorksheetCount(); i++) {
            String name = data.getWorksheetName (i);
            if (! name.equals ("default")) {
                try {
                    sortedList.add (new Value (new DocumentLink (name)));
                } catch (MalformedDocumentLinkException ex) {}
            }
        }
        Sorting s = new Sorting (application);
        sortedList.sort (s);

        for (int i=0; i<sortedList.size(); i++) {
            String name = sortedList.get (i).stringValue();
            data.selectWorksheet (name);
            int maxX = data.getMaxX();
            int maxY = data.getMaxY();

            try {
                // The employee caption goes in the Employee column of the next free row. If the
                // name does not parse, the caption is skipped but the rows are still copied.
                setFieldValue ("default", "Employee", maxRow,
                    new Value (
                        application.getCaption (new DocumentLink (name), false)
                    )
                );
            } catch (MalformedDocumentLinkException ex) {
            }
            // Copies columns 0..maxX and rows 1..maxY, without the sheet's header row, to column
            // 0, starting one row below the caption.
            data.copy (
                name,
                0, 1, maxX, maxY, // sl,st,el,et
                "default", // destinationWorksheet
                0, maxRow+1 // column,row
            );

            // letze eingesetzte Zeile, erste Zeile, die nun frei ist
            maxRow = maxRow + maxY + 1;
        }
    }

    /**
     * Renders the bold title, a space, the merged "default" worksheet and the default parameter
     * info, in that order.
     */
    public void format (DocumentWriter output) {
        Text title = new com.infodesire.v20.gui.cgi.html.Text (getTitle());
        title.setBold (true);
        output.add (title);
        output.add (new DocumentWriter.Space());
        ChartUtils.addWorksheet (this, output, null, "default");
        ChartUtils.addDefaultParameterInfo (this, output);
    }

    /**
     * Registers this class under "EmployeeChart" together with "PerformChart".
     */
    public void registerChart() {
        ChartRegistry.registerChart (
                "EmployeeChart", "PerformChart",
                this.getClass ());
    }
}
