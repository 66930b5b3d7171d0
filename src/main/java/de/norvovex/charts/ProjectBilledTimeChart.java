/*
 * Produces a table of time and cost figures per project over a Start to End range. The figures are
 * actual time, optionally normalized time, assessable time, billed time, their delta, tracked
 * actual cost and billed invoice totals. evaluate gathers the projects from the filtered chart
 * input, or from a query when none are passed, and writes one row per project through
 * evaluateProject. In the default mode each project is followed by rows for its subprojects and a
 * Total row that sums them. With TopProjectsOnly, only top projects are listed and a single Total
 * row is added at the end.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Liefert die Zeiten aller übergebenen Projekte (und aller Unterprojekte)
 * normal:
 * Projekt;Istzeit;Schätzwert;Beauftragt;Delta;Ist;Beauftragt
 */
public class ProjectBilledTimeChart extends AbstractProjectileChart
{

    /** Instanziendaten */    
    private Application application;
    private CollectionDocument projects;
    /**
     * Set from the TopProjectsOnly parameter on each evaluate call; it also switches how jobs,
     * tracked costs and invoices are gathered.
     */
    private boolean topProjectsOnly;
    /**
     * True only when the TimeTracker customization exists and has NormalizeTimes set to true; it
     * decides whether the NormalizedTime column exists at all.
     */
    private boolean showNormalisation;

    /**
     * Range taken from the Start and End parameters in evaluate and passed to each job time lookup
     * and to the tracked cost lookup.
     */
    private DateTime begin;
    private DateTime end;
        
    public ProjectBilledTimeChart()
    {
        super();
    }
    
    public ProjectBilledTimeChart(Application application)
    {
        super(application, "ProjectBilledTimeChart");
        this.application = application;
        
        projects = new CollectionDocumentImpl(application);

        topProjectsOnly = false;
        
        Document normConfig = projectile.getCustomization("TimeTracker");
        showNormalisation = false;
        if(normConfig != null)
        {
            if(normConfig.hasValue("NormalizeTimes"))
            {
                if(normConfig.booleanValue("NormalizeTimes"))
                {
                    showNormalisation = true;
                }
            }
        }
        begin = null;
        end = null;
    }
    

    /** Spalten anlegen */ 
    protected void addColumns()
    {
        // Column order follows x, so NormalizedTime, when present, sits at index 2 and pushes the
        // later columns one place right. Values are written by column name, so this shift needs no
        // other change.
        int x = 0;
        addColumn("default", x++, "Project", new TemplateBasedValueFormat());
        addColumn("default", x++, "Actual Time(h)", new DurationFormat(application));
        if(showNormalisation)
        {
            addColumn("default", x++, "NormalizedTime", new DurationFormat(application));
        }
        addColumn("default", x++, "AssessableTime", new DurationFormat(application));
        addColumn("default", x++, "Billed Time", new DurationFormat(application));
        addColumn("default", x++, "Delta Time", new DurationFormat(application));
        addColumn("default", x++, "Actual Cost", new DoubleFormat());
        addColumn("default", x++, "Billed Cost", new DoubleFormat());
    }


    public boolean evaluate(Document parameters, ChartResult result)
    {
        // The local projectile is obtained from the application data and shadows the inherited
        // field inside this method only.
        Projectile projectile = (Projectile) application.getData("Projectile");
        ComputationCache recalculateCache = projectile.getRecalculateCache();

        addColumns();

        // Source data is filtered by the project-structure filter and the ProjectChart
        // configuration; its Project entry holds the chosen projects.
        ChartInputDataFilter filter = new ChartInputDataFilter(application, new ProjectStructureChartFilter(application),
                                                               application.fullname("./config/charts/ProjectChart.xml"));
        Hashtable data = filter.getSourceData(parameters);


        if (parameters.hasValue("TopProjectsOnly"))
            topProjectsOnly = parameters.booleanValue("TopProjectsOnly");

        begin = parameters.dateValue("Start");
        end = parameters.dateValue("End");
         
        CollectionDocument projects = (CollectionDocument) data.get("Project");


        // No projects submitted? Take all top-level projects
        if (projects == null)
        {
            Query q = new Query();
            q.setDocumentType("Project");
            q.add(Query.exp("ParentProject", "=", new Value("")));
            projects = application.performQuery(q);
        }
        
        if(topProjectsOnly)
        {
            // In top-only mode the list is reduced to its top projects before sorting.
            projects = projectile.getTopProjects(projects);    
        }

        projects.sort(application.getDescriptiveSorting());

        // The header row is generated before any data row, so each getMaxY()+1 lookup below lands
        // after it.
        spreadSheet.selectWorksheet("default");
        generateColumnHeaders();

        for(int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++)
        {
            Document project = projects.getDocument(projectIndex);

            if(topProjectsOnly)
            {
                evaluateProject(project, recalculateCache);
            }
            else
            {
                // Default mode writes the project row first, then one row per subproject, and
                // array accumulates all of them slot by slot. For a project with 10 actual hours
                // and one subproject with 5, the Total row shows 15.
                double[] array = evaluateProject(project, recalculateCache);
                
                Project projectUtil = projectile.createProject(project);
                CollectionDocument subProjects = projectUtil.getSubprojects(true, false);
                subProjects.sort(application.getDescriptiveSorting());            
                for(int subIndex = 0; subIndex < subProjects.getDocumentCount(); subIndex++)
                {
                    Document subProject = subProjects.getDocument(subIndex);
                    double[] subArray = evaluateProject(subProject, recalculateCache);
                    for (int i = 0; i < array.length; i++) 
                    {
                        array[i] += subArray[i];
                    }
                }
                // The Total row is appended right after the last subproject row, so each project
                // block ends with its own Total.
                int row = spreadSheet.getMaxY() + 1;
                setFieldValue("Project", row, application.getCaption("Chart", "Total"));
                setFieldValue("Actual Time(h)", row, array[0]);
                if(showNormalisation)
                {
                    // Slot 6 holds the normalized time; it is stored last in the array although
                    // its column sits right after Actual Time.
                    setFieldValue("NormalizedTime", row, array[6]);
                }
                setFieldValue("AssessableTime", row, array[1]);
                setFieldValue("Billed Time", row, array[2]);
                setFieldValue("Delta Time", row, array[3]);
                setFieldValue("Actual Cost", row, array[4]);
                setFieldValue("Billed Cost", row, array[5]);
            }
                    
        }    
        // Top-only mode writes no per-project totals; a single sum row covers the whole table
        // instead.
        if(topProjectsOnly)
        {
            createSum();
        }
        return true;
    }

    protected double[] evaluateProject(Document project, ComputationCache recalculateCache)
    {
        // Slots: 0 actual time, 1 assessable time, 2 billed time, 3 delta, 4 actual cost, 5 billed
        // cost, 6 normalized time. The caller adds subproject results slot by slot.
        double[] result = new double[7];
        Project projectUtil = projectile.createProject(project);
        
        // The row index is fixed before any lookup, so all of the project's figures share one
        // appended row.
        int row = spreadSheet.getMaxY() + 1;

        double actualTime = 0.0;
        double assessableTime = 0.0;
        double normalizedTime = 0.0;
        double billedTime = 0.0;
        double delta = 0.0;
        double actualCosts = 0.0;
        double billedCosts = 0.0;

        // Each job's times are summed over begin to end, and the job list depends on the
        // topProjectsOnly value passed to getJobs.
        CollectionDocument jobs = projectUtil.getJobs(topProjectsOnly);
        for(int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++)
        {
            Document job = jobs.getDocument(jobIndex);
            Job jobUtil = new Job(job);
            double jobActualTime = jobUtil.getWorkingTime(begin, true, end, true, new Hashtable(), false);
            actualTime += jobActualTime;
            double jobAssessableTime = jobUtil.getAssessableTime(begin, end);
            assessableTime += jobAssessableTime;
            double jobNormalizedTime = jobUtil.getNormalizedTime(begin, end);
            normalizedTime += jobNormalizedTime;
            double jobBilledTime = jobUtil.getBilledTime(begin, end);
            billedTime += jobBilledTime;
        }
        // Delta is assessable time minus billed time: 12 assessable hours and 8 billed hours give
        // 4.
        delta = assessableTime - billedTime;

        // Actual costs
        try
        {
            Cost trackedCost = projectUtil.getTrackedCost(topProjectsOnly, true, begin, end, recalculateCache, new Hashtable());
            actualCosts = trackedCost.getInternalActual().doubleValue();
        }
        catch(DatastoreException ex)
        {
            // On a datastore failure the exception is handled and actual cost stays 0.0 for this
            // row; the other figures are still written.
            application.handleException(ex);
        }

         // Billed costs
        billedCosts = getBilledCosts(project);

        // Write results to spreadsheet
        setFieldValue("Project", row, project.getDisplayName(false));
        setFieldValue("Actual Time(h)", row, actualTime);
        if(showNormalisation)
        {
            setFieldValue("NormalizedTime", row, normalizedTime);
        }        
        setFieldValue("AssessableTime", row, assessableTime);
        setFieldValue("Billed Time", row, billedTime);
        setFieldValue("Delta Time", row, assessableTime - billedTime);
        setFieldValue("Actual Cost", row, actualCosts);
        setFieldValue("Billed Cost", row, billedCosts);
        
        result[0] = actualTime;
        result[1] = assessableTime;
        result[2] = billedTime;
        result[3] = delta;
        result[4] = actualCosts;
        result[5] = billedCosts;
        result[6] = normalizedTime;
        
        return result;
    }

    
    /** Spaltenbeschriftung und erste Spalte einfärben */
    public void colorize(SpreadSheet data)
    {
        // Colours the whole header row and the whole first column with one colour. Empty cells
        // there are filled with an empty string cell so they can carry the BGCOLOR property.
        data.selectWorksheet("default");
        String property = "#8bc5c5";

        for(int i = 0; i <= data.getMaxX(); i++)
        {
            Cell cell = data.get(i, 0);
            if(cell == null)
            {
                cell = new Cell("");
                data.set(i, 0, cell);
            }
            cell.setProperty("BGCOLOR", property);
        }

        for(int i = 0; i <= data.getMaxY(); i++)
        {
            Cell cell = data.get(0, i);
            if(cell == null)
            {
                cell = new Cell("");
                data.set(0, i, cell);
            }
            cell.setProperty("BGCOLOR", property);
        }
    }


    //---------------------------------------------------------------------------------------
    //   Ergebnisaufbereitung
    //---------------------------------------------------------------------------------------

    public void createImage(SpreadSheet sheet, String filename, int width, int rowHeight, int textHeight)
    {
    }

    public void createHTML(SpreadSheet sheet, PrintWriter writer)
    {
        // Prints a captioned heading, then the default worksheet as a bordered table; beginHTML,
        // createHTML and endHTML are called in that order.
        writer.println("<br><b><font size=+1>" + application.getCaption("Chart", "ProjectBilledTime") + "</font></b><br>");
        sheet.selectWorksheet("default");
        sheet.setWorksheetProperty("BORDER","1"); 

        sheet.beginHTML(writer);
        sheet.createHTML(writer);
        sheet.endHTML(writer);
    }
    
    /**
     * Builds the document output in this order: bold title, a spacer, the default worksheet, and
     * the default parameter information.
     */
    public void format(DocumentWriter output)
    {
        // Helper method to display one worksheet
        Text title = new Text(getTitle());
        title.setBold(true);
        output.add(title);
        output.add(new DocumentWriter.Space());
        ChartUtils.addWorksheet(this, output, null, "default");
        ChartUtils.addDefaultParameterInfo(this, output);
    }
    
    

    /** Berechnet beauftragte Kosten */
    protected double getBilledCosts(Document project)
    {
        // Sums InvoiceTotal over billed invoices and skips invoices whose total is null; with no
        // matching invoices the result is 0.0. The begin to end range is not applied to invoices.
        double billedCosts = 0.0;
        CollectionDocument billedInvoices = new CollectionDocumentImpl(application);

        // Default mode queries, without access control, only invoices with status Billed that are
        // linked directly to this project. This fits the separate subproject rows that the caller
        // adds up.
        if(topProjectsOnly == false)
        {
            Query query = new Query();
            query.setAccessControl(false);
            query.setDocumentType("InvoiceHeader");
            query.add(Query.exp("Project", "=", new Value(new DocumentLink(project))));
            query.add(Query.exp("InvoiceStatus", "=", new Value("Billed")));
            billedInvoices = application.performQuery(query);
        }
        else
        {
            // Top-only mode gathers InvoiceHeader documents through the project helper, with an
            // empty project-expression list and a single InvoiceStatus condition on Billed.
            Project projectUtil = projectile.createProject(project);
            Vector queryExpressions = new Vector();
            QueryExpression queryExpression1 = new QueryExpression("InvoiceStatus", (byte) 0, new Value("Billed"));
            queryExpressions.addElement(queryExpression1);
            Vector queryProjectExpressions = new Vector();
            billedInvoices = projectUtil.getActualOfType(true, true, "InvoiceHeader", queryProjectExpressions, 
                queryExpressions);
        }

        for(int invoiceIndex = 0; invoiceIndex < billedInvoices.getDocumentCount(); invoiceIndex++)
        {
            Document invoice = billedInvoices.getDocument(invoiceIndex);
            if(invoice.getValue("InvoiceTotal").isNull() == false)
            {
                billedCosts += invoice.doubleValue("InvoiceTotal");
            }
        }  
        return billedCosts;
    }


    protected void createSum()
    {
        // Appends a Total label on a new row, then asks ChartUtils to sum each shown column;
        // NormalizedTime is summed only when its column exists.
        spreadSheet.selectWorksheet("default");
        int row = spreadSheet.getMaxY() + 1;
        setFieldValue("Project", row, application.getCaption("Chart", "Total"));
        ChartUtils.createSum(this, "Actual Time(h)", true);
        if(showNormalisation)
        {
            ChartUtils.createSum(this, "NormalizedTime", true);
        }
        ChartUtils.createSum(this, "AssessableTime", true);
        ChartUtils.createSum(this, "Billed Time", true);
        ChartUtils.createSum(this, "Delta Time", true);
        ChartUtils.createSum(this, "Actual Cost", true);
        ChartUtils.createSum(this, "Billed Cost", true);
    }

    public void registerChart()
    {
        // Registers this class under the assessment chart group as ProjectBilledTimeChart.
        ChartRegistry.registerChart("AssessmentChart", "ProjectBilledTimeChart", getClass());
    }

}
