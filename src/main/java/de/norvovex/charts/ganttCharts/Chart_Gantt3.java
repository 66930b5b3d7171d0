/*
 * Builds a Gantt chart image of projects chosen by report parameters and writes it, with a bold
 * title and parameter info, to the chart output. evaluate runs first: it stores the parameters,
 * derives a GanttConfiguration from the Show flags and DisplayMode, and resolves the selected or
 * all matching projects into Project entities held in pmProjects. format then calls createImage,
 * which flattens those projects into one list and draws it over the Start–End range or a range
 * derived from the projects. createImage then saves the drawing as a JPEG under the default image
 * file name. parameters, configuration and pmProjects are the state shared between these calls.
 */
package de.norvovex.charts.ganttCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.ImageOnlyChart;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Image;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.GraphicsUtils;
import com.infodesire.v20.util.ImageMap;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.gantt.GanttChart;
import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.gantt.GanttHelper;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.projectPlanning.ConfigurationUtils;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public  class Chart_Gantt3
    extends AbstractProjectileChart
    implements ImageOnlyChart
{


    /**
     * Report parameters kept by evaluate so that format and createImage can later read the file
     * name, Start, End, Width and LineHeight; null until evaluate has run.
     */
    private Document parameters;

    /**
     * Configuration (Report, Layout, Diagram, Sort etc.)
     */
    protected GanttConfiguration configuration;

    /**
     * Used project
     */
    protected List pmProjects;

    /**
     * Used Gantt-Chart for drawing
     */
    private GanttChart ganttChart;

    /**
     * Turns project documents into Project entities in evaluate. Only the application constructor
     * creates it, from the Default datastore, so the no-argument constructor leaves it null.
     */
    private DocumentEntityFactory entityFactory;

    /**
     * Default-Constructor
     */
    public Chart_Gantt3() {

        super();

    }

    /**
     * Constructor
     *
     * @param application
     *                Application
     *
     */
    public Chart_Gantt3(Application application) {

        super(application, "Chart_Gantt3");

        // Get important preferences-data

        Projectile projectile = (Projectile)application.getData(
                "Projectile");

        projectile.getCustomization("Chart_Gantt");

        entityFactory =
            new DocumentEntityFactory( application.getDatastore("Default") );

    }


    /**
     * Main method (implemented)
     * Evaluates all data.
     *
     * @param parameters
     *                Report-Parameters
     * @param result
     *                Chart result
     * @return true, if everything ok
     */
    public boolean evaluate(Document parameters, ChartResult result) {

        // internal storage of the parameters

        this.parameters = parameters;


        // A fresh list on each call, so a second evaluate does not keep the previous run's
        // projects.
        pmProjects = new ArrayList();


        // Applies Chart_GanttFilter's criteria to the parameters; the returned table holds
        // matching documents per type and is read below under the key Project.
        ChartInputDataFilter filter = new ChartInputDataFilter(application,
                new Chart_GanttFilter(application),
                application.fullname( "./config/charts/Empty.xml" ));



        Hashtable data = filter.getSourceData(parameters);

        // get info about wether we shall include projects

        configuration = (GanttConfiguration)

                ConfigurationUtils.createDefaultConfiguration();

        configuration.setShowJobs( parameters.booleanValue("ShowJobs"));

        configuration.setShowProcesses( parameters.booleanValue("ShowProcesses"));

        // ShowProcesses wins over ShowJobs: with both set, jobs are switched off, so createImage
        // adds processes but never jobs to the flat list.
        if ( parameters.booleanValue("ShowProcesses") ) {

            configuration.setShowJobs(false);

        }

        configuration.setShowProjects( parameters.booleanValue("ShowProjects"));

        configuration.setShowMilestones( parameters.booleanValue("ShowMilestones"));

        configuration.setShowLinks(parameters.booleanValue("ShowLinks"));

        configuration.setShowDates(parameters.booleanValue("ShowDates"));

        configuration.setShowEmployees( parameters.booleanValue("ShowEmployee"));

        // Get Display Mode Data

        String displayMode = parameters.stringValue("DisplayMode");

        // A missing DisplayMode counts as PlannedAndActual, which passes both substring tests
        // below.
        if (displayMode == null) {

            displayMode = "PlannedAndActual";

        }

        // These are substring tests: PlannedAndActual turns both on, Planned or Actual alone turns
        // on one, and a value containing neither word turns both off.
        boolean showPlanned = displayMode.indexOf("Planned") != -1;

        boolean showActual = displayMode.indexOf("Actual") != -1;

        configuration.setShowPlanned(showPlanned);

        configuration.setShowTracked(showActual);

        DateTime start = parameters.dateTimeValue("Start");

        DateTime end = parameters.dateTimeValue("End");

        CollectionDocument projects = (CollectionDocument)data.get("Project");
        // if there are no projects selected by the user take all
        if (projects == null) {

            Query q = new Query();

            q.setDocumentType("Project");

            q.setSpecialProperty("SQL_LoadAll", new Value(true));

            // Only projects whose ParentProject equals the byte value 8 are loaded, sorted by the
            // same descriptive sorting as the other branch.
            q.add( Query.exp("ParentProject", "=", new Value((byte)8)) );

            q.setSorting( application.getDescriptiveSorting() );

            projects = application.performQuery(q);

        } else {

            Projectile projectile = (Projectile)application.getData(
                    "Projectile");

            // The selection is replaced by its top projects and then sorted, so the chart rows
            // follow that order.
            projects = projectile.getTopProjects(projects);

            projects.sort( application.getDescriptiveSorting() );

        }

        // Get all toplevel-projects, order them by name
        // because the projects are taken along with their children
        // this will contain all info needed

        for (int i = 0; i < projects.getDocumentCount(); ++i) {

            Document projectDoc = projects.getDocument(i);

            // Each document's Project field is the key for the entity lookup; pmProjects keeps the
            // sorted order of the documents.
            Project pmProject = (Project) entityFactory.find(
                    new EntityAddress(

                                EntityType.PROJECT,
                        projectDoc.stringValue("Project") ));

            pmProjects.add( pmProject );

        }

        spreadSheet.selectWorksheet("ImageData");

        // everything is ok
        return true;

    }

    /**
     * Prints the GanttChart
     *
     * @param out
     *                Cgi-Output
     */
    public void format(DocumentWriter out) {

        // Needs evaluate to have run first, because createImage reads parameters, configuration
        // and pmProjects, which are set there.
        Text title = new Text(getTitle());

        title.setBold(true);

        out.add(title);

        out.add(new DocumentWriter.Space());

        String filename = ChartUtils.getDefaultImageFileName(parameters);

        // The image file is written first, and the Image element added next refers to that same
        // file name.
        setImage( createImage (filename) );

        out.add( new com.infodesire.v20.gui.cgi.html.Image(filename) );

        ChartUtils.addDefaultParameterInfo(this,out);

    }


    /**
     * Generates the GanttChart
     *
     * @param filename                Filename of the Image
     * @return image file
     */
    public File createImage(String filename) {

        // Projects are always part of the flat list; milestones, processes and jobs depend on the
        // configuration. Because evaluate clears ShowJobs whenever ShowProcesses is set, processes
        // and jobs are never added together.
        FlatListConfiguration configuration2 = new FlatListConfiguration();

        configuration2.addProjects();

        if (configuration.getShowMilestones()) {
            configuration2.addMilestones();
        }

        if (configuration.getShowProcesses()) {
            configuration2.addProcesses();
        }

        if (configuration.getShowJobs()) {
            configuration2.addJobs();
        }

        configuration2.setSortDepth(true);

        List flatList = new ArrayList();

        List tempFlatList = new ArrayList();

        // Appends each project's flattened list in pmProjects order, so the rows of one top
        // project stay together.
        for (int i = 0; i < pmProjects.size(); i++) {

            tempFlatList
                    = ((Project) pmProjects.get(i)).flatten(configuration2);

            for (int s = 0; s < tempFlatList.size(); s++) {

                flatList.add(tempFlatList.get(s));

            }

        }

        ganttChart = GanttHelper.createGanttChart();

        ganttChart.setConfiguration(configuration);

        ganttChart.setTranslator(application);

        // Disable drawing of interactive handles

        ganttChart.setShowInteractiveHandles(false);

        // Add data to Gantt-Chart

        ganttChart.add(flatList);

        ImageMap imageMap = new ImageMap();

        DateTime start1 = parameters.dateTimeValue("Start");

        DateTime end1 = parameters.dateTimeValue("End");

        DateTime[] timeFrame = new DateTime[2];

        // Project dates are computed only when Start or End is missing. A given parameter is kept,
        // and only the missing side is taken from the project time frame.
        if ((start1 == null) || (end1 == null)) {

            timeFrame = getTimeFrame(pmProjects);

            if (start1 == null) {

                start1 = timeFrame[0];

            }

            if (end1 == null) {

                end1 = timeFrame[1];

            }

            // Filling one side from the projects can invert the range. For example, a given Start
            // later than the latest planned project end puts start1 after end1, so the two are
            // swapped to give draw an ascending range.
            if (start1.compare(end1) > 0) {

                DateTime help = start1;

                start1 = end1;

                end1 = help;

            }

        }

        int width = parameters.intValue("Width");

        int lineHeight = parameters.intValue("LineHeight");

        // Draws between the two instants at the requested pixel width and per-row height.
        java.awt.Image image = ganttChart.draw(start1.getTime(), end1.getTime(), width,
                              lineHeight, imageMap);

        File imageFile = new File(filename);

        // A failed save is reported as an unchecked exception, so no missing or older image is
        // shown.
        try {

            GraphicsUtils.saveJpg(image, imageFile.getAbsolutePath());

        } catch (IOException e) {

            throw new RuntimeException("Could not save image " + imageFile.getAbsolutePath(), e);

        }

        return imageFile;

    }

    /**
     * Gives the needed TimeFrame for the Gantt-Chart depending on the
     * selected projects
     *
     * @return DateTime-Array
     */
    protected DateTime[] getTimeFrame(List pmProjects) {

        // The result is the earliest planned begin and the latest planned end over all given
        // projects, as a two-element array.
        DateTime begin = null;

        DateTime end = null;

        // With no projects the range covers the current month and the three after it. begin is the
        // 1st of this month; end adds four months, moves to the 1st, then steps back one day. In
        // March, for example, it ends on the last day of June.
        if (pmProjects.size() == 0) {

            // Default Start/End

            begin = new DateTime();

            begin.set(Calendar.DATE, 1);

            end = new DateTime();

            end.add(Calendar.MONTH, 4);

            end.set(Calendar.DATE, 1);

            end.add(Calendar.DATE, -1);

        } else {

            // Calc Start/End depending on selected Projects

            for (int i = 0; i < pmProjects.size(); i++) {

                Project pmProject = (Project) pmProjects.get(i);

                Date projectBegin = pmProject.getProjectBeginDatePlanning();

                Date projectEnd = pmProject.getProjectEndDatePlanning();

                // The first project sets both bounds; later projects only move begin earlier or
                // end later, and a date equal to a bound leaves it unchanged.
                if (begin == null) {

                    begin = new DateTime(projectBegin);

                } else {

                    if ((new DateTime(projectBegin)).compare(begin) < 0) {

                        begin = new DateTime(projectBegin);

                    }

                }

                if (end == null) {

                    end = new DateTime(projectEnd);

                } else {

                    if (end.compare(new DateTime(projectEnd)) < 0) {

                        end = new DateTime(projectEnd);

                    }

                }

            }

        }

        DateTime[] timeFrame = new DateTime[2];

        timeFrame[0] = begin;

        timeFrame[1] = end;

        return timeFrame;

    }

    /**
     * Registers this class with ChartRegistry under GanttChart with the identifier
     * PerformGanttChart3.
     */
    public void registerChart() {

        ChartRegistry.registerChart(
            "GanttChart",
                "PerformGanttChart3",
                getClass() );

    }



}
