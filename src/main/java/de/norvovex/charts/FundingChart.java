/*
 * Builds a spreadsheet and an HTML rendering that list jobs grouped by their employee.
 * evaluate(Document) takes the jobs from the filtered source data, or queries every Job document
 * if there are none. It passes each job to evaluate(Document, SpreadSheet), which writes one row
 * into a worksheet named after the employee. writeToOne then copies all per-employee worksheets
 * into the "default" worksheet, each block under a row holding the employee name. evaluate2
 * colours that result and combines it with a header, and getChart turns it into an HTML string.
 * The optional Unit column depends on the "Unit" flag of the Projectile customization, which
 * generateFieldIDs and customisation both check.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartBase;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.ItemString;

import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * Chart listing the job participation of employees, filtered by the employee
 * chart filter.
 */

public class FundingChart extends ChartBase {

    public FundingChart(Application app) {

        // The input filter pairs an EmployeeChartFilter with a configuration file path built from
        // the ApplicationPath system property.
        super(app, new ChartInputDataFilter(app, new EmployeeChartFilter(app),
                app.getSystemProperty("ApplicationPath").stringValue()
                        + "/config/charts/EmployeeChart.xml"));

    }

    /**
     * 
     * customer extention for special field allocation
     */
    protected void generateFieldIDs() {

        Projectile projectile = (Projectile) application.getData("Projectile");
        Document config = projectile.getCustomization("Projectile");

        // Fields are registered in this order; Unit sits between CostCenter and Job Begin only
        // when it is enabled.
        addField("Employee");
        addField("Job");
        addField("Project");
        addField("CategoryProject");
        addField("Occupation");
        addField("CostCenter");

        if (config != null && config.hasValue("Unit")
                && config.booleanValue("Unit")) {
            addField("Unit");
        } else {
            // When Unit is disabled, it gets the field ID -1 instead of a registered field.
            setFieldID("Unit", -1);
        }

        addField("Job Begin");
        addField("Job End");

    }

    /**
     * customer extention for additional allocation functions
     */
    protected void customisation(SpreadSheet data, Document job, int row) {

        // additional stuff depending on customer requirements

        Projectile projectile = (Projectile) application.getData("Projectile");
        Document config = projectile.getCustomization("Projectile");

        // This is the same flag test as in generateFieldIDs, so Unit values are written only when
        // the Unit field was registered.
        if (config != null && config.hasValue("Unit")
                && config.booleanValue("Unit")) {

            // get units of the job's employee

            Job jobUtil = new Job(job);
            Document employee = jobUtil.getEmployee();
            ItemString units = new ItemString("; ");

            Collection c = employee.collectionValue("Unit");
            for (int i = 0; i < c.size(); i++) {

                // A linked unit whose document is not loaded is fetched through the application;
                // if that fails, the error is reported and the unit is left out of the list.
                Document unit = c.get(i).documentLinkValue().getDocument();
                if (unit == null) {
                    try {
                        unit = application.getDocument(c.get(i)
                                .documentLinkValue());
                    } catch (DataNotFoundException e) {
                        application.handleException(e);
                        continue;
                    } catch (AccessException e) {
                        application.handleException(e);
                        continue;
                    }
                }
                // The names are joined with "; ", so two units A and B become "A; B".
                units.add(unit.getDisplayName());

            }

            setFieldValue(data, "Unit", row, units.toString());

        }

    }

    public SpreadSheet evaluate(Document parameters) {

        // The source data is keyed by document type, and jobs are read from the "Job" entry.
        Hashtable data = getSourceData(parameters);

        SpreadSheet s = new SpreadSheet();
        s.setWorksheetProperty("BORDER", "1");

        CollectionDocument jobs = (CollectionDocument) data.get("Job");
        // With no filtered jobs, the chart falls back to every Job document in the datastore.
        if (jobs == null) {
            Query q = new Query();
            q.setDocumentType("Job");
            jobs = application.performQuery(q);
        }

        // A job that cannot be loaded or accessed is reported and skipped, and the loop continues.
        for (int i = 0; i < jobs.getDocumentCount(); i++) {
            try {
                evaluate(application.getDocument(jobs
                        .getDocumentLink(i)), s);
            } catch (AccessException ex) {
                application.handleException(ex);
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
            }
        }

        // The per-employee worksheets are merged into "default" before the sheet is returned.
        writeToOne(s);
        return s;

    }

    public SpreadSheet evaluate2(Document parameters) {

        // Colouring runs on the evaluated sheet before the header from getHeader is merged with
        // it.
        SpreadSheet temp = evaluate(parameters);
        colorize(temp);

        SpreadSheet h = getHeader(parameters);
        SpreadSheet all = merge(h, temp);
        return all;

    }

    public String getChart(Document parameters) {

        SpreadSheet sheet = evaluate2(parameters);
        // The HTML is built in memory, and toString decodes the bytes with the platform default
        // charset.
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(html, true);
        sheet.beginHTML(writer);
        sheet.createHTML(writer);
        sheet.endHTML(writer);
        return html.toString();

    }

    protected void evaluate(Document data, SpreadSheet s) {

        Job jobUtil = new Job(data);
        // Jobs without an employee produce no row.
        Document employee = jobUtil.getEmployee(false);

        if (employee == null) {
            return;
        }

        Document project = jobUtil.getProject(false);
        Document occupation = jobUtil.getOccupation(false);

        // All rows for one employee go to the worksheet named by the employee's "Employee" value.
        s.selectWorksheet(employee.stringValue("Employee"));

        /**
         * avoid double entries of one job
         */
        for (int i = 1; i <= s.getMaxY(); i++) {
            // Jobs are matched by display name against the Job column of rows 1 to maxY, and a
            // match stops the method before anything is written.
            if (data.getDisplayName(false).equals(
                    s.get(getFieldID("Job"), i).getString())) {
                return;
            }
        }

        // For example, a worksheet whose last row is 3 gets its new row at 4.
        int row = s.getMaxY() + 1; // next row (starting with 1)
        setFieldValue(s, "Job", row, data.getDisplayName(false));

        if (project != null) {

            setFieldValue(s, "Project", row, project
                    .getDisplayName(false));

        }

        if (project != null) {

            setFieldValue(s, "CategoryProject", row, project
                    .stringValue("Category"));

        }

        if (occupation != null) {

            setFieldValue(s, "Occupation", row, occupation
                    .getDisplayName(false));

        } else {

            // A missing occupation is shown as the "not found" caption rather than left empty.
            setFieldValue(s, "Occupation", row, application
                    .getCaption("not found"));

        }

        // The cost centre is shown as its caption under "Value.CostCenter", looked up with the
        // employee's raw value.
        setFieldValue(s, "CostCenter", row, application.getCaption(
                "Value.CostCenter", employee.stringValue("CostCenter")));

        ItemString units = new ItemString("; ");

        // The planning dates are converted to text through Value before being stored.
        setFieldValue(s, "Job Begin", row, new Value(data
                .dateTimeValue("BeginDatePlanning"), (byte) 4)
                .stringValue());
        setFieldValue(s, "Job End", row, new Value(data
                .dateTimeValue("EndDatePlanning"), (byte) 4)
                .stringValue());

        // Customer-specific fields are filled last, into the row that was just created.
        customisation(s, data, row);

    }

    /**
     * merge the per-employee worksheets into the default worksheet
     */
    protected void writeToOne(SpreadSheet data) {

        data.selectWorksheet("default");

        // The header line is generated in the "default" worksheet before any employee blocks are
        // copied.
        generateHeaderLine(data);

        // maxRow is the next free row in "default"; each employee block starts there with its name
        // row.
        int maxRow = 1;

        for (int i = 0; i < data.getWorksheetCount(); i++) {

            String name = data.getWorksheetName(i);

            if (name.equals("default")) {
                continue;
            }
            data.selectWorksheet(name);

            int maxX = data.getMaxX();
            int maxY = data.getMaxY();

            setFieldValue(data, "default", "Employee", maxRow, name);

            // Columns 0 to maxX of rows 1 to maxY are copied to start one row below the name row.
            data.copy(name, 0, 1, maxX, maxY, // source range
                    "default", 0, maxRow + 1); // target range

            // For example, an employee with 3 rows starting at row 1 fills rows 1 to 4, so the
            // next block starts at row 5.
            maxRow = maxRow + maxY + 1;

        }

    }

    /**
     * change background color of the header row and the first column
     */

    public void colorize(SpreadSheet data) {

        data.selectWorksheet("default");

        String property = "#8bc5c5";

        for (int i = 0; i <= data.getMaxX(); i++) {

            Cell cell = data.get(i, 0);
            // Missing cells in the header row are created empty so that every column up to maxX
            // gets the colour.
            if (cell == null) {
                cell = new Cell("");
                data.set(i, 0, cell);
            }

            cell.setProperty("BGCOLOR", property);

        }

        for (int i = 0; i <= data.getMaxY(); i++) {

            Cell cell = data.get(0, i);
            // Missing cells in the first column are also created empty so that every row up to
            // maxY is coloured.
            if (cell == null) {
                cell = new Cell("");
                data.set(0, i, cell);
            }

            cell.setProperty("BGCOLOR", property);

        }

    }

    public void createImage(SpreadSheet sheet, String filename, int width,
            int rowHeight, int textHeight) {

    }

    public void createHTML(SpreadSheet sheet, PrintWriter writer) {

        // The "default" worksheet is selected and given a border before rendering, so the merged
        // result is what gets written.
        sheet.selectWorksheet("default");
        sheet.setWorksheetProperty("BORDER", "1");

        sheet.beginHTML(writer);
        sheet.createHTML(writer);
        sheet.endHTML(writer);

    }

    public void registerChart() {

        // Registers this class with the chart registry under the name "FundingChart".
        ChartRegistry.registerChart("FundingChart", "???", this.getClass());

    }

}
