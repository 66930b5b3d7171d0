/*
 * Builds a capacity report that sums each employee's planned job hours per project and per period
 * over a date range. It writes them to the spreadsheet as one row per project plus a total row,
 * and can also render a JFreeChart image. The public evaluate reads the parameters, works out
 * hours per day, sets up the columns and then calls the per-employee evaluate for every employee.
 * That overload queries the employee's jobs and adds each job's per-period hours into
 * projectCapacities and capacitySum. The projects are then sorted by top project and project
 * caption, and addProjectData writes one row for each. format relies on the parameters that
 * evaluate stored, so evaluate must run first.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.NiceColors;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.writer.IOWriter;
import com.infodesire.v20.format.writer.itext.PdfWriter;
import com.infodesire.v20.format.writer.itext.RtfWriter;
import com.infodesire.v20.format.writer.poi.HSSFWriter;
import com.infodesire.v20.format.writer.view.CsvWriter;
import com.infodesire.v20.format.writer.view.HtmlWriter;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.html.Image;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.util.TableOrder;

/**
 * Detaillierte Kapazitaetsauswertung nach Mitarbeitern getrennt.
 */
public class DetailedEmployeeCapacityChart_Employee extends AbstractProjectileChart {
    /**
     * When true, each job is booked on its top project instead of its own project, and the
     * separate Project column is left out; evaluate sets it from "TopProjectsOnly" on every run.
     */
    private boolean useTopProject;

    /**
     * Count of leading text columns (1 or 2) after addColumns; the period columns start at this
     * index.
     */
    private int startX;

    /**
     * Memo of projectLink to top-project document; only non-null results are stored, so a project
     * without a top project is looked up again on each call.
     */
    private Hashtable topProjectCache;

    /**
     * Each array has one slot per period interval and is summed over all employees; the first
     * job's capacity array is stored as is and later jobs are added into it in place.
     */
    private Hashtable projectCapacities; // projectLink -> capacityVector[1...n]

    private Hashtable employeeWorkTimesHT;

    /**
     * Kept after evaluate so that format can read the date range and the image flag.
     */
    private Document parameters;

    private Projectile projectile;

    /**
     * Divisor for turning hours into days; evaluate resets it on each run to the branch calendar's
     * value, or 8 when that is missing or not positive.
     */
    private double hoursPerDay;

    /**
     * The application constructor sets it to true and nothing in this class clears it, so cells
     * and the axis label are in days; the no-arg constructor leaves it false.
     */
    private boolean showDays;

    /**
     * Only decides whether format prints the note that project selection has no effect; the
     * selected projects never filter the jobs.
     */
    private boolean projectsSelected;

    /**
     * Per-period total over every job that resolved to a project, for all employees; it feeds the
     * total row.
     */
    double[] capacitySum;

    /**
     * Leaves projectile null and showDays false, so evaluate cannot run on an instance built this
     * way.
     */
    public DetailedEmployeeCapacityChart_Employee() {
        super();
    }

    public DetailedEmployeeCapacityChart_Employee(Application application) {
        super(application, "DetailedEmployeeCapacityChart_Employee");
        // The Projectile helper is fetched from the application's shared data and is used later
        // for the config, the calendars and the top-project lookup.
        projectile = (Projectile) application.getData("Projectile");
        showDays = true;
        projectsSelected = false;
    }

    protected void addColumns() {
        startX = 0;
        // The column index is post-incremented, so startX ends one past the last text column.
        addColumn("default", startX++, "TopProject", new TemplateBasedValueFormat());
        if (!useTopProject) {
            addColumn("default", startX++, "Project", new TemplateBasedValueFormat());
        }
    }

    public boolean evaluate(Document parameters, ChartResult result) {
        projectile.getCustomization("Projectile");

        try {
            this.parameters = parameters;

            // Unrecognised Display values leave format at 0, which yields HTML output just like a
            // missing value.
            byte format = 0;
            String display = parameters.stringValue("Display");
            if (display == null || display.equals("HTML"))
                format = 0;
            else if (display.equals("PDF"))
                format = 3;
            else if (display.equals("RTF"))
                format = 4;
            else if (display.equals("CSV"))
                format = 2;
            else if (display.equals("XLS"))
                format = 7;

            String[] paths = application.getDownloadableDirectories("./charts", "$charts", true);
            File file = getOutputFile(paths[0], format);
            File imageFile1 = getOutputFile(paths[0], "", (byte) 8);

            FileOutputStream out = new FileOutputStream(file);

            IOWriter writer = null;

            if (format == 0) {
                writer = new HtmlWriter(out);
                ((HtmlWriter) writer).setServletApplication((ServletApplication) application);
            } else if (format == 3)
                writer = new PdfWriter(out);
            else if (format == 4)
                writer = new RtfWriter(out);
            else if (format == 2)
                writer = new CsvWriter(out);
            else if (format == 7)
                writer = new HSSFWriter(out);
            out.close();

            hoursPerDay = 8;
            Document configurationDoc = projectile.getConfig();
            if (configurationDoc != null) {
                Value branch = configurationDoc.getValue("Filiale");
                Calendar calendar = projectile.getCalendar(branch.stringValue());
                if (calendar != null) hoursPerDay = calendar.getWorkingHoursDay();
            }
            // Guards the later division against a calendar that reports zero or negative working
            // hours.
            if (hoursPerDay <= 0) hoursPerDay = 8;

            // This is set anew on every run from the parameters. It must be set before
            // addColumns, which reads it.
            useTopProject = parameters.hasValue("TopProjectsOnly") && parameters.booleanValue("TopProjectsOnly");

            DateTime begin = parameters.dateTimeValue("Start");
            DateTime end = parameters.dateTimeValue("End");
            String period = parameters.stringValue("Period");
            // Falls back to quarterly periods when no period is given.
            if (period == null) period = "Quartal";

            // These tables are rebuilt on every run so that projects and cached top projects from
            // an earlier evaluate call do not leak into this one.
            topProjectCache = new Hashtable();
            projectCapacities = new Hashtable();
            employeeWorkTimesHT = new Hashtable();

            // Spaltenbeschreibungen anlegen
            addColumns();

            ChartInputDataFilter filter = new ChartInputDataFilter(
                    application,
                    new DetailedEmployeeCapacityChart_Employee_Filter(application),
                    application.fullname("./config/charts/EmployeeCapacityChart.xml")
            );

            Hashtable data = filter.getSourceData(parameters, false);
            CollectionDocument employees = (CollectionDocument) data.get("Employee");

            // When the filter supplies no employee collection, every employee is loaded with the
            // SQL_LoadAll query property.
            if (employees == null) {
                Query q = new Query();
                q.setDocumentType("Employee");
                q.setSpecialProperty("SQL_LoadAll", new Value(true));

                employees = application.performQuery(q);
            }

            CollectionDocument projects = (CollectionDocument) data.get("Project");

            projectsSelected = projects != null && projects.getDocumentCount() > 0;

            SpreadSheet sheet = spreadSheet;
            sheet.setWorksheetProperty("BORDER", "1");

            // durchsuchen und fuellen
            boolean topProjectsOnly = false;
            // Reads the same parameter as useTopProject; the per-employee evaluate receives it.
            if (parameters.hasValue("TopProjectsOnly")) {
                topProjectsOnly = parameters.booleanValue("TopProjectsOnly");
            }

            boolean withImage = false;
            if (parameters.hasValue("WithImage") && parameters.booleanValue("WithImage"))
                withImage = true;


            // Each element is a TimePeriod, and the vector's size fixes the number of period
            // columns and the length of every capacity array.
            Vector periodIntervals = Projectile.createPeriodIntervals(
                    begin,
                    end,
                    CapacityChart.periodString2Constant(period),
                    CapacityChart.periodString2Factor(period)
            );
            int maxColumn = periodIntervals.size();
            capacitySum = new double[maxColumn];
            for (int i = 0; i < maxColumn; i++)
                capacitySum[i] = 0;

            for (int i = 0; i < employees.getDocumentCount(); i++) {
                Document employee = employees.getDocument(i);
                evaluate(employee, sheet, begin, end, period, topProjectsOnly, periodIntervals);
            }

            // Chart vorbereiten
            DefaultCategoryDataset dataset = null;
            if (withImage)
                dataset = new DefaultCategoryDataset();

            // New rows are appended below whatever the sheet already holds.
            int row = sheet.getMaxY() + 1;
            Enumeration projectKeys = projectCapacities.keys();

            //  { build sorted map of projectLinks }
            TreeMap projectSortMap = new TreeMap();

            while (projectKeys.hasMoreElements()) {
                DocumentLink projectLink = (DocumentLink) projectKeys.nextElement();

                // { string buffer tricks to sort project texts flawless }
                Document topProjectDoc = getTopProject(projectLink);
                // A project with no top project sorts as its own top project.
                DocumentLink topProjectLink = topProjectDoc != null ? new DocumentLink(topProjectDoc) : projectLink;

                // The caption is followed by the key so that projects with equal captions still
                // get distinct keys and none overwrite another in the TreeMap. Ordering by top
                // project first groups the rows under their top project.
                SimpleCompoundComparable sortKey = new SimpleCompoundComparable(
                        new StringBuffer()
                                .append(application.getCaption(topProjectLink, false))
                                .append(topProjectLink.getKey(0))
                                .toString(),
                        new StringBuffer()
                                .append(application.getCaption(projectLink, false))
                                .append(projectLink.getKey(0))
                                .toString()
                );
                projectSortMap.put(sortKey, projectLink);
            }

            for (Iterator iterator = projectSortMap.values().iterator(); iterator.hasNext();) {
                DocumentLink projectLink = (DocumentLink) iterator.next();

                double[] projectCapacity = (double[]) projectCapacities.get(projectLink);
                row = addProjectData(projectCapacity, projectLink, periodIntervals, row, sheet, period, dataset);
            }

            // Summe berechnen
            setFieldValue("TopProject", row, application.getCaption("Chart", "Total"));
            // The total row sits just below the last project row and reuses the period column
            // names, so its cells line up with the project rows.
            for (int capaIndex = 0; capaIndex < maxColumn; capaIndex++) {
                String columnName = "";
                TimePeriod interval = (TimePeriod) periodIntervals.elementAt(capaIndex);
                DateTime start = interval.getStart();
                DateTime endd = interval.getEnd();
                columnName = CapacityChart.getPeriodStatement(period, start, endd);

                double time = capacitySum[capaIndex];
                // Same conversion as in addProjectData; for example, 36 hours with 8 hours per day
                // gives 4.5.
                if (showDays && hoursPerDay > 0) time /= hoursPerDay;
                time = Value.round(time, 2);

                setFieldValue(columnName, row, time);
            }

            // Chart zeichnen
            if (withImage) {
                // The axis label follows the unit actually used in the cells.
                String label = application.getCaption("System", showDays ? "Pd" : "h");
                int width = parameters.intValue("Width");
                if (width <= 0) width = 800;
                int height = parameters.intValue("Height");
                if (height <= 0) height = 600;

                JFreeChart chart = null;
                // Type 2, a horizontal bar chart, is the default; any value outside 1 to 12 also
                // falls back to it.
                int chartType = 2;
                if (parameters.hasValue("ChartType") && !parameters.getValue("ChartType").isNull())
                    chartType = (new Value(parameters.stringValue("ChartType"))).intValue();

                if (chartType == 1) {
                    chart = ChartFactory.createAreaChart(application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset, PlotOrientation.VERTICAL, true, false, false);
                } else if (chartType == 2) {
                    chart = ChartFactory.createBarChart(application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset, PlotOrientation.HORIZONTAL, true, false, false);
                } else if (chartType == 3) {
                    chart = ChartFactory.createBarChart3D(application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset, PlotOrientation.HORIZONTAL, true, false, false);
                } else if (chartType == 4) {
                    chart = ChartFactory.createBarChart(application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset, PlotOrientation.VERTICAL, true, false, false);
                } else if (chartType == 5) {
                    chart = ChartFactory.createBarChart3D(application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset, PlotOrientation.VERTICAL, true, false, false);
                } else if (chartType == 6) {
                    chart = ChartFactory.createLineChart(application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset, PlotOrientation.VERTICAL, true, false, false);
                } else if (chartType == 7) {
                    chart = ChartFactory.createMultiplePieChart(application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), dataset, TableOrder.BY_ROW, true, false, false);
                } else if (chartType == 8) {
                    chart = ChartFactory.createMultiplePieChart(application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), dataset, TableOrder.BY_COLUMN, true, false, false);
                } else if (chartType == 9) {
                    chart = ChartFactory.createStackedBarChart(application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset, PlotOrientation.HORIZONTAL, true, false, false);
                } else if (chartType == 10) {
                    chart = ChartFactory.createStackedBarChart(application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset, PlotOrientation.VERTICAL, true, false, false);
                } else if (chartType == 11) {
                    chart = ChartFactory.createStackedBarChart3D(application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset, PlotOrientation.VERTICAL, true, false, false);
                } else if (chartType == 12) {
                    chart = ChartFactory.createStackedAreaChart(application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset, PlotOrientation.VERTICAL, true, false, false);
                } else {
                    chart = ChartFactory.createBarChart(application.getCaption("Chart", "DetailedEmployeeCapacityChart_Employee"), "", label, dataset, PlotOrientation.HORIZONTAL, true, false, false);
                }

                if (chart != null) {
                    NiceColors niceColors = new NiceColors();
                    // The multiple-pie types 7 and 8 colour the sections of the shared pie
                    // template, while all other types colour the renderer's series; in both cases
                    // row i gets palette color i.
                    if (chartType == 7 || chartType == 8) {
                        PiePlot plot = (PiePlot) ((MultiplePiePlot) chart.getPlot()).getPieChart().getPlot();
                        for (int i = 0; i < dataset.getRowCount(); i++) {
                            plot.setSectionPaint(i, niceColors.getColor(i));
                        }
                    } else {
                        CategoryPlot plot = chart.getCategoryPlot();
                        for (int i = 0; i < dataset.getRowCount(); i++) {
                            plot.getRenderer().setSeriesPaint(i, niceColors.getColor(i));
                        }
                    }
                }
                // The file written here is what format later embeds when WithImage is set.
                ChartUtilities.saveChartAsJPEG(imageFile1, 1.0f, chart, width, height);
                setImage(imageFile1);
            }
            // Column headers are generated only after addProjectData has registered every period
            // column.
            finish(sheet);
        } catch (BaseException ex) {
            // BaseException is shown to the user, while IOException from the output files is only
            // logged.
            application.show(ex);
        } catch (IOException ex) {
            application.log(ex);
        }
        // Returns true even when an exception was caught above.
        return true;
    }

    /**
     * Queries all jobs of one employee whose planning dates match the range and resolves each job
     * to its project, or to the top project when useTopProject is set. A job whose project
     * resolves to null is skipped and counts toward no total. The job's per-period capacity is
     * added both to capacitySum and to the project's entry in projectCapacities.
     */
    protected void evaluate(Document employee, SpreadSheet sheet, DateTime begin, DateTime end, String period, boolean topProjectsOnly, Vector periodIntervals) {
        Query query = new Query();
        query.setDocumentType("Job");
        query.setAccessControl(false);
        // Limits the jobs to those whose Employee field links to this employee; access control is
        // switched off for the query.
        query.addQueryExpression(
                new QueryExpression(
                        "Employee",
                        (byte) 0,
                        new Value(
                                new DocumentLink(employee)
                        )
                )
        );

        // { jobs whose planning period overlaps the selected date range }
        QueryExpression[] qes1 = new QueryExpression[2];
        QueryExpression[] qes2 = new QueryExpression[2];
        QueryExpression[] qes3 = new QueryExpression[2];
        QueryExpression[] qesCompound = new QueryExpression[3];

        // Three pairs of conditions compare the two planning dates against the bounds: the first
        // pair against begin, the second against end, and the third against end and begin. The
        // three pairs are combined into one compound expression.
        qes1[0] = new QueryExpression("EndDatePlanning", (byte) 5, new Value(begin));
        qes1[1] = new QueryExpression("BeginDatePlanning", (byte) 3, new Value(begin));
        qesCompound[0] = new QueryExpression(true, qes1);

        qes2[0] = new QueryExpression("EndDatePlanning", (byte) 5, new Value(end));
        qes2[1] = new QueryExpression("BeginDatePlanning", (byte) 3, new Value(end));
        qesCompound[1] = new QueryExpression(true, qes2);

        qes3[0] = new QueryExpression("EndDatePlanning", (byte) 3, new Value(end));
        qes3[1] = new QueryExpression("BeginDatePlanning", (byte) 5, new Value(begin));
        qesCompound[2] = new QueryExpression(true, qes3);

        query.addQueryExpression(new QueryExpression(false, qesCompound));

        CollectionDocument relevantJobs = application.performQuery(query);

        for (int jobIndex = 0; jobIndex < relevantJobs.getDocumentCount(); jobIndex++) {
            Document job = relevantJobs.getDocument(jobIndex);

            Job jobUtil = new Job(job);
            Document project = jobUtil.getProject(false);
            // If the top project cannot be found, project becomes null and the job is skipped.
            if (useTopProject && project != null) {
                project = getTopProject(new DocumentLink(project));
            }

            if (project != null) {
                // Pre-filled with zeros so that a job with missing data adds nothing instead of
                // failing the sums.
                double[] jobCapacity = new double[periodIntervals.size()];
                try {
                    jobCapacity = jobUtil.getCapacity(periodIntervals);
                } catch (DataNotFoundException ex) {
                    application.handleException(ex);
                }

                // Indexed by the interval count, which assumes getCapacity returns an array of at
                // least that length.
                for (int intervalIndex = 0; intervalIndex < periodIntervals.size(); intervalIndex++) {
                    capacitySum[intervalIndex] += jobCapacity[intervalIndex];
                }

                // DocumentLink is used as the Hashtable key, so jobs of the same project must
                // yield equal links in order to merge into one array.
                DocumentLink projectLink = new DocumentLink(project);
                if (!projectCapacities.containsKey(projectLink)) {
                    projectCapacities.put(projectLink, jobCapacity);
                } else {
                    double[] projectCapacity = (double[]) projectCapacities.get(projectLink);

                    for (int i = 0; i < projectCapacity.length; i++) {
                        projectCapacity[i] += jobCapacity[i];
                    }
                }
            }
        }
    }

    /**
     * Writes one sheet row for a project and returns the next free row. Projects whose capacity is
     * zero in every period are skipped and the row is returned unchanged. Each period value is
     * converted to days when showDays is set, rounded to two decimals, written to its period
     * column and, when dataset is given, added as series projectName in category columnName.
     */
    private int addProjectData(
            double[] projectCapacity,
            DocumentLink projectLink,
            Vector periodIntervals,
            int row,
            SpreadSheet sheet,
            String period,
            DefaultCategoryDataset dataset
    ) {

        boolean capacityUsed = false;
        for (int capaIndex = 0; capaIndex < projectCapacity.length; capaIndex++) {
            double factor = projectCapacity[capaIndex];
            if (factor != 0) capacityUsed = true;
        }

        if (!capacityUsed) return row;

        String projectName = application.getCaption(projectLink, false);

        // bestimme tasklistentop
        String topProjectName = "";

        // The top-project caption comes from getTopProject; a project with none gets an empty
        // TopProject cell.
        Document topProject = getTopProject(projectLink);

        if (topProject != null)
            topProjectName = topProject.getDisplayName(false);

        setFieldValue("TopProject", row, topProjectName);
        setFieldValue("Project", row, projectName);

        for (int capaIndex = 0; capaIndex < projectCapacity.length; capaIndex++) {
            String columnName = "";
            TimePeriod interval = (TimePeriod) periodIntervals.elementAt(capaIndex);
            DateTime start = interval.getStart();
            DateTime endd = interval.getEnd();
            columnName = CapacityChart.getPeriodStatement(period, start, endd);
            // Registers the period column at offset startX, after the text columns; this runs
            // again for every project row with the same index and name.
            addColumn("default", capaIndex + startX, columnName, new DoubleFormat());
            double time = projectCapacity[capaIndex];
            // Example: 20 hours with 8 hours per day gives 2.5, and Value.round keeps two
            // decimals.
            if (showDays && hoursPerDay > 0) time /= hoursPerDay;
            time = Value.round(time, 2);
            setFieldValue(columnName, row, time);
            if (dataset != null)
                dataset.addValue(new Double(time), projectName, columnName);
        }
        row++;
        return row;
    }

    /**
     * Looks up projectLink in topProjectCache first; on a miss it loads the project and asks the
     * Projectile project helper for its top project. It returns null when the document cannot be
     * loaded or has no top project.
     */
    protected Document getTopProject(DocumentLink projectLink) {
        Document topProject = (Document) topProjectCache.get(projectLink);

        if (topProject != null) return topProject;

        Document project = null;
        try {
            // AccessException is swallowed, so a project the user may not read resolves to null;
            // DatastoreException is passed to the application handler and also resolves to null.
            project = application.getDocument(projectLink);
        } catch (AccessException ex1) {
        } catch (DatastoreException ex1) {
            application.handleException(ex1);
        }

        if (project != null) {
            Project projectUtil = projectile.createProject(project);
            topProject = projectUtil.getTopProject();

            if (topProject != null) {
                topProjectCache.put(projectLink, topProject);
            }
            return topProject;
        } else {
            return null;
        }
    }

    /**
     * Called at the end of evaluate; only column headers are generated here.
     */
    public void finish(SpreadSheet sheet) {
        generateColumnHeaders();
    }

    /**
     * Renders the report as a bold title with the date range, the default worksheet, the parameter
     * info, an optional note and the saved chart image.
     */
    public void format(DocumentWriter output) {
        String titleString = getTitle();
        // dateValue("Start") and dateValue("End") must be present in the stored parameters, or
        // this concatenation fails.
        titleString += ":  " + parameters.dateValue("Start").getDateString() + " - " + parameters.dateValue("End").getDateString();
        Text title = new Text(titleString);
        title.setBold(true);
        output.add(title);

        output.add(new DocumentWriter.Space());

        ChartUtils.addWorksheet(this, output, "", "default");
        ChartUtils.addDefaultParameterInfo(this, output);

        output.add(new DocumentWriter.Space());

        if (projectsSelected)
            output.add(new Text(application.getCaption("Error", "The selection of projects is without effect in this chart")));

        // Requires both the WithImage flag and an image saved by evaluate.
        if (parameters.hasValue("WithImage") && parameters.booleanValue("WithImage") && getImage() != null)
            output.add(new Image(getImage().getPath()));
    }

    /**
     * Registers this class under the "CapacityChart" group with the key
     * "PerformDetailedCapacityChart_Employee".
     */
    public void registerChart() {
        ChartRegistry.registerChart("CapacityChart", "PerformDetailedCapacityChart_Employee", this.getClass());
    }
}
