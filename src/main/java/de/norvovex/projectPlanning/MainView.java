/*
 * Builds and drives a servlet-based project planning screen. It flattens a project's hierarchy of
 * subprojects, jobs or processes, and milestones into rows of editable fields. To the right of
 * each row it shows either Gantt timing cells or one planned-time field per interval. Every user
 * action first copies edited document values into the entities through updateModel, which records
 * touched entities in changedEntities, and then rebuilds the whole view from flatList through
 * installAll. Row keys such as "Row_3_" tie document fields back to entities through
 * entitiesByRowKey, and blank "NewRow_" rows create new entities. Saving, forward and backward
 * calculation, and charts opened through a parameter dialog are started from the toolbar.
 */
package de.norvovex.projectPlanning;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.chart.AbstractChart;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.NiceColors;
import com.infodesire.v20.chart.base.DocumentBasedChartParameters;
import com.infodesire.v20.common.constants.TimeInterval;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CircleException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueComparator;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.figures.constants.FigureAgeMode;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.DeleteSelectionDialog;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.html.Pane;
import com.infodesire.v20.gui.cgi.html.PaneImpl;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.gui.cgi.impl.SimpleActionTag;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.ContainerComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.gui.view.LocalizeableComponent;
import com.infodesire.v20.gui.view.TableComponent;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.MemoryLog;
import com.infodesire.v20.log.base.SimpleMemoryLog;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.HtmlUtils;
import com.infodesire.v20.util.MultiCache;
import com.infodesire.v20.util.ObjectUtils;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.range.Range;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.charts.CalendarOverviewChart_CombinedAbsences;
import de.norvovex.charts.Chart_MTA;
import de.norvovex.charts.DetailedEmployeeCapacityChart;
import de.norvovex.charts.JobDelta;
import de.norvovex.charts.ProducingChartWithTimes;
import de.norvovex.charts.ProjectCompletionChart;
import de.norvovex.charts.ProjectStructureChart;
import de.norvovex.charts.earnedValue.EarnedValueChart;
import de.norvovex.charts.employeeCharts.EmployeeOccupation;
import de.norvovex.charts.employeeCharts.UtilizationChart;
import de.norvovex.charts.ganttCharts.GanttTable;
import de.norvovex.charts.projectCharts.CriticalPathPlanning;
import de.norvovex.charts.projectCharts.ProjectDelta;
import de.norvovex.charts.projectCharts.ProjectOverview;
import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.pmkernel.Budget;
import de.norvovex.pmkernel.ConsumptionMode;
import de.norvovex.pmkernel.CriticalPathPlan;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.GanttRelevantEntities;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Linkable;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Occupation;
import de.norvovex.pmkernel.PriorityMode;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectPlanningStrategy;
import de.norvovex.pmkernel.ProjectPlannings;
import de.norvovex.pmkernel.ProjectTiming;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.computation.CriticalPathPlanImpl;
import de.norvovex.pmkernel.data.JobData;
import de.norvovex.pmkernel.document.DocumentBasedEntity;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.ProcessDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.document.ProjectTimingDocument;
import de.norvovex.pmkernel.info.WorkLoadInfo;
import de.norvovex.pmkernel.util.EntityCaptionComparator;
import de.norvovex.projectPlanning.access.ProjectPlanningAcl;
import de.norvovex.projectPlanning.access.ProjectPlanningChartKey;
import de.norvovex.projectPlanning.access.ProjectPlanningProjectChartKey;
import de.norvovex.projectPlanning.column.PlanningColumn;
import de.norvovex.projectPlanning.column.PlanningColumns;
import de.norvovex.projectPlanning.config.DocumentBasedConfiguration;
import de.norvovex.projectPlanning.config.EmployeeColumn;
import de.norvovex.projectPlanning.config.EntityUtils;
import de.norvovex.projectPlanning.config.ExternalPriceColumn;
import de.norvovex.projectPlanning.config.ProcessBasedColumn;
import de.norvovex.projectPlanning.config.ProfitabilityColumn;
import de.norvovex.projectPlanning.util.LinkString;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.job.SplitJob;
import de.norvovex.views.job.SplitJobCaller;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Project planning view.
 *
 */

public class MainView
        extends
            BasicView
        implements
            ProjectPlanningConstants,
            ProjectTimingViewListener,
            SplitJobCaller,
            ExtendedActionListener,
            GanttRelevantEntities,
            ProjectPlanningAcl
{

    /**
     * Shared by all instances of the view. Every use formats inside a block synchronized on this
     * object, because SimpleDateFormat keeps mutable state while formatting. It adds the short
     * weekday name as a second caption line under daily intervals in the time planning header.
     */
    private static final SimpleDateFormat WEEKDAY_FORMAT = new SimpleDateFormat("EE");

    /**
     * Entities whose rows are shown in the current build, kept in flatList order. installRows
     * fills it on every rebuild. isOutsideLink uses it to decide whether the other end of a timing
     * is on screen, which changes the arrow image and the coloring of the timing number.
     */
    private List<Entity> visibleEntities;

    /**
     * Receives every action command that actionPerformed does not match itself. It is built around
     * this view. The public methods taking an ActionEvent and a View, such as save, reload and
     * calculateForward, carry names that match the "actionEvent:" commands placed on the toolbar
     * buttons.
     */
    private ActionListenerHelper actionHelper = new ActionListenerHelper(this);

    /**
     * Creates and finds document-backed entities in the default datastore. It is used to load the
     * top project, to re-find a fresh copy for calculations, to create entities for new rows and
     * timings, and it is handed to every column that writes a field value.
     */
    private DocumentEntityFactory entityFactory;

    /**
     * Handles clicks on the numbered arrow images of Gantt rows. It shares the timingsById map
     * with this view, so installRow_Gantt must register each timing under its number before the
     * arrow for that number is rendered.
     */
    private TimingButtonActions timingButtonActions;

    // A cache for speeding up the timings buttons -> timings mechanism
    private Map<Integer, ProjectTiming> timingsById = new HashMap<Integer, ProjectTiming>();

    // map: rowKey -> Entity. Initialized while the view ist rebuilt
    private Map<String, Entity> entitiesByRowKey = new HashMap<String, Entity>();

    /**
     * Last validity result per entity. It is filled when entities are saved, when new rows or
     * timings are checked, and when a typed timing id is rejected. installRow colors a row from
     * the stored result, orange for level 1 and red for any other level. The reload handler clears
     * the map.
     */
    private Map<Entity, DocumentValidity> validitiesByEntity = new HashMap<Entity, DocumentValidity>();

    /**
     * Root of the displayed hierarchy. loadData and setTopProject reassign it. flatList, the
     * project collections, the toolbar dates and the depth indentation are all derived from it.
     */
    private Project topProject;

    /**
     * Flattened list of entities to display.
     */

    private List<Entity> flatList;

    /**
     * Application component that supplies the ProjectPlanning customization document, the branch
     * calendar, the default occupation and currency, the current user and the plannable employee
     * states.
     */
    private Projectile projectile;

    // If true, for every job in the project only the suitable subset
    // of the employee list is displayed.
    private boolean showSuitableEmployees = false;

    /**
     * Active view settings: columns, job or process mode, sort, order, detail level, duration
     * format, timing edit and color modes, and the number of blank rows. It starts as a default
     * and is replaced by a DocumentBasedConfiguration when a user configuration is applied.
     * Calculation casts it to ProjectPlanningStrategy, and the Gantt dialog casts it to
     * GanttConfiguration.
     */
    private PlanViewConfiguration configuration = ConfigurationUtils.createDefaultConfiguration();

    /**
     * Job document template. installRow reads its Employee field for the Query and Hierarchy
     * properties given to the Employee input of every row.
     */
    private DocumentTemplate jobTemplate;

    /**
     * Background color of header cells, read once in the constructor from the ListHeader system
     * property.
     */
    private int listHeaderColor;

    // Specifies the (rough) time period that the view is to display
    private byte dateRangeSelection = 14;

    // Begin and end date that the user can adjust manually.
    private Date dateRangeStart;

    /**
     * Both range dates are filled from the top project's planning dates while they are still null.
     * createTimePlanningIntervals must run again after either date changes so that the interval
     * columns follow.
     */
    private Date dateRangeEnd;

    // Intervals between dateRangeStart and dateRangeEnd, one per period of the detail level
    private List<TimePeriod> timePlanningIntervals;

    /**
     * Interval kind derived from the detail level by createTimePlanningIntervals, or MONTHLY when
     * the level cannot be converted. DAILY makes the header add a weekday line under each date.
     */
    private TimeInterval timePlanningIntervalsType;

    /**
     * Formats the header caption of each interval. It is built lazily by
     * installHeader_TimePlanning and rebuilt when a new detail level is confirmed.
     */
    private DateFormat intervalDateFormat;

    // Log to display after installing the view the following time
    private MemoryLog currentLog;

    // Set of expanded projects.
    // If a project is contained in this set, its subprojects, jobs, process
    // and milestones are displayed.
    // If a project is not contained in this set, they are not displayed.
    // topProject is the initial entry of this set.

    private Set<Project> expandedProjects = new HashSet<Project>();

    // Set of entities that where created or changed
    // by the user, i.e. need to be checked upon save
    // or calculation

    private Set<Entity> changedEntities = new HashSet<Entity>();

    // map: Job -> collection name
    private Map<Job, String> suitableEmployees = new HashMap<Job, String>();

    /**
     * Jobs whose Employee field offered a suitable-employee list in the last build. installRows
     * clears it, and getSuitableEmployees refills it while rows are built. calculateWorkloads
     * computes workloads only for these jobs.
     */
    private Set<Job> jobsForWorkLoad = new HashSet<Job>();

    // map: (Job/Employee) -> Workload
    private MultiCache workLoadsByJobAndEmployee = new MultiCache();

    /**
     * Timing ids last shown in each row's related-ids field, keyed by entity, with job rows keyed
     * by their process. updateModel_Gantt compares the edited text against this list to find the
     * links the user added or removed.
     */
    private Map<Entity, List<LinkString>> relatedIdsByEntity = new HashMap<Entity, List<LinkString>>();

    // Auxilliary maps for the gantt view (set in installRows)
    private Map<Entity, Integer> allEntityIds = new HashMap<Entity, Integer>();

    /**
     * Reverse of allEntityIds, mapping a row number to its entity. It holds every listed entity of
     * the four row types, visible or not. It resolves ids typed into timing fields and drives
     * expandTree.
     */
    private Map<Integer, Entity> allEntitiesById = new HashMap<Integer, Entity>();

    /**
     * Datastore used for templates, for the entity factory and for ProjectTimingDocuments created
     * from typed links.
     */
    private Datastore defaultDatastore;

    /**
     * Evaluation actions and corresponding access control keys.
     */
    public static Map<Integer, AccessControlKey> evaluationActions = new HashMap<Integer, AccessControlKey>();

    static {
        // Keys 1 to 7 are plan-wide evaluations guarded by ProjectPlanningChartKey, and 11 to 17
        // are project charts guarded by ProjectPlanningProjectChartKey. The same numbers serve as
        // values of the ProjectPlanningEvaluationAction selector, as cases of triggerEvaluation
        // and as the type after "StartChart_" in actionPerformed, so a change here must be
        // repeated there.
        evaluationActions.put(
            new Integer(1),
            new ProjectPlanningChartKey("PSP"));
        evaluationActions.put(
            new Integer(2),
            new ProjectPlanningChartKey("CriticalPath"));
        evaluationActions.put(
            new Integer(3),
            new ProjectPlanningChartKey("Producing2"));
        evaluationActions.put(
            new Integer(4),
            new ProjectPlanningChartKey("CapacityChart2"));
        evaluationActions.put(
            new Integer(5),
            new ProjectPlanningChartKey("CalendarOverview2"));
        evaluationActions.put(
            new Integer(6),
            new ProjectPlanningChartKey("Gantt_Delta"));
        evaluationActions.put(
            new Integer(7),
            new ProjectPlanningChartKey("EarnedValue"));

        evaluationActions.put(
            new Integer(11),
            new ProjectPlanningProjectChartKey("ProjectOverview"));
        evaluationActions.put(
            new Integer(12),
            new ProjectPlanningProjectChartKey("ProjectDelta"));
        evaluationActions.put(
            new Integer(13),
            new ProjectPlanningProjectChartKey("JobDelta"));
        evaluationActions.put(
            new Integer(14),
            new ProjectPlanningProjectChartKey("MTA"));
        evaluationActions.put(
            new Integer(15),
            new ProjectPlanningProjectChartKey("Completion"));
        evaluationActions.put(
            new Integer(16),
            new ProjectPlanningProjectChartKey("Occupation"));
        evaluationActions.put(
            new Integer(17),
            new ProjectPlanningProjectChartKey("CapacityChart_UtilizationChart"));
    }

    /**
     * Input typed into blank new-entity rows that failed validation, keyed by the row index.
     * installRow uses it to put the rejected values back into the same blank row. SortableHashMap
     * drops entries of rows that saved and renumbers the rest.
     */
    private SortableHashMap newEntitiesErrorCache = new SortableHashMap();

    /**
     * Project document template. It supplies the Collection property of the Probability and Type
     * inputs.
     */
    private DocumentTemplate projectTemplate;

    /**
     * Customization document named ProjectPlanning, which may be null, so every read checks it
     * first. Its UsePassiveEmployees, CriticalPathForPresentTime and ChartGanttDelta_Display
     * values steer calculation and chart parameters.
     */
    private Document projectPlanningConfig;

    /**
     * Column definitions handed to FieldColumn and EntityUtils whenever a field value is read or
     * written for an entity.
     */
    private PlanningColumns planningColumns;

    /**
     * 8 hours aday
     */

    private double workingHoursDay = 8;

    /**
     * Set from outside through setWasCalculated. While it is true, updateModel keeps the in-memory
     * project plannings instead of reloading them, and saving an entity calls removeAll on its
     * jobs' plannings. reloadData() and the save handler reset it.
     */
    private boolean wasCalculated = false;


    /**
     * Mirrored into the ApplyEmployeeRestrictions document field by its setter. It is passed to
     * every planned-time read and write, and it is copied into the strategy before each
     * calculation.
     */
    private boolean applyEmployeeRestrictions;

    /**
     * Mode 0 selects the Gantt tools, header and timing cells, and mode 1 selects the time
     * planning tools, header and interval fields. setViewMode keeps the ProjectPlanningViewMode
     * field in step with it.
     */
    private byte viewMode;


    /**
     * Builds the view for the project named by the first key of the link. The steps are: close
     * every other planning view, load the top project, build the view once so that the tool fields
     * exist in the document, load and apply the user configuration, then reload the data under
     * that configuration and build again.
     */
    public MainView(
            Application application,
            DocumentLink project,
            PlanningColumns planningColumns)
                    throws DatastoreException {
        super(application);

        this.planningColumns = planningColumns;
        setIcon("timing");

        defaultDatastore = application.getDefaultDatastore();
        projectTemplate = application.getTemplate(defaultDatastore, "Project");
        jobTemplate = application.getTemplate(defaultDatastore, "Job");

        // The customization document read next may be null, and every later use guards against
        // that.
        projectile = (Projectile) application.getComponentOfType(Projectile.class);
        projectPlanningConfig = projectile.getCustomization("ProjectPlanning");

        // Working hours per day stay at 8 unless the calendar of the configured branch can be
        // read. Any failure is only logged.
        try {
            String branch = projectile.getConfig().stringValue("Filiale");
            workingHoursDay = projectile.getCalendar(branch).getWorkingHoursDay();
        } catch (Exception ex) {
            application.log(ex);
        }

        // close other project planning views

        for (View view: application.getViews()) {
            // Other MainViews and GanttDialogs are closed, so only one planning screen is open.
            // Project and employee choice lists are fetched from the application's
            // CollectionManager under fixed names, and two views would share them.
            if (view instanceof MainView ||
                        view instanceof GanttDialog)
                application.close(view);
        }

        this.entityFactory = new DocumentEntityFactory(defaultDatastore);
        // TimingButtonActions receives the same timingsById map that this view clears and refills
        // in every installAll, so an arrow click resolves to a timing of the latest build.
        timingButtonActions = new TimingButtonActions(
            application,
            entityFactory,
            this,
            timingsById);

        // The fixed choice lists are registered before the first build, because installToolValues
        // and installRow point fields at them by name.
        setupCollections();
        listHeaderColor = application.getSystemProperty("ListHeader").intValue();
        setComponentSpacing(0);

        // topProject is still null here, so loadData looks the project up by this id. Later loads
        // ignore the id and re-find the current top project by its own id.
        loadData(project.getKey(0), null);

        setCaption(
            application.getCaption("ProjectPlanning", "ProjectPlanning") +
                " " + topProject.getCaption(false));

        // Called before the inherited document is first used by the property call below.
        getDocument(true);

        document.setProperty(
            "Documentation",
            new Value("kap4/4-2-02-2.html"));

        // The top project starts expanded, so its direct children are visible on first display.
        // Deeper projects stay collapsed until expanded.
        expandedProjects.add(topProject);

        // This first build adds the UserConfiguration field and the other tool fields to the
        // document. loadConfiguration and confirmUserConfiguration read and set that field, so
        // they must come after it.
        installAll(null);
        loadConfiguration();
        confirmUserConfiguration(true, true);
        // Reloading after the configuration is applied makes flatList follow that configuration's
        // job or process mode and sort setting. The second installAll then shows the final state.
        reloadData(null);
        installAll(null);

        setActionListener(this);
    }


    /**
     * Resets wasCalculated, so the next updateModel reloads project plannings from the datastore.
     * Then it reloads the hierarchy with no unsaved replacements, which also empties
     * changedEntities.
     */
    public void reloadData () {
        wasCalculated = false;
        loadData(null, null);
    }


    /**
     * Keeps wasCalculated as it is. Entities in the map replace their stored versions in flatList
     * and become the new content of changedEntities, so they are saved again on the next save.
     */
    public void reloadData (Map<EntityAddress, Entity> unsavedEntities) {
        loadData(null, unsavedEntities);
    }


    /**
     * Chooses the top project in three ways. An unsaved copy stored under the address built from
     * projectId comes first. Otherwise the first load finds the project by projectId, and later
     * loads call find with the current project's own id. changedEntities is then reset to exactly
     * the unsaved entities before flatList is rebuilt.
     */
    private void loadData (
            String projectId,
            Map<EntityAddress, Entity> unsavedEntities) {
        EntityAddress topProjectAddress =
            new EntityAddress(EntityType.PROJECT, projectId);
        if (unsavedEntities != null &&
                unsavedEntities.containsKey(topProjectAddress)) {
            topProject = (Project) unsavedEntities.get(topProjectAddress);
        } else if (topProject == null) {
            topProject = (Project) entityFactory.find(topProjectAddress);
        } else {
            topProject = (Project) topProject.find(topProject.getId());
        }

        changedEntities.clear();
        if (unsavedEntities != null)
            changedEntities.addAll(unsavedEntities.values());

        flatten(unsavedEntities);
    }


    private void flatten () {
        flatten(null);
    }


    /**
     * Creates {@link #flatList}.
     * Inserts unsaved entities instead of the original entities as far as given in unsavedEntities.
     * @param unsavedEntities Map of <code>EntityAddress</code> -> <code>Entity</code> which contains all entities that were changed but not saved. This is necessary because entities are loaded by value from the datastore. They are just changed inside their corresponding documents, but they have to be explicitly saved.
     */
    private void flatten (Map<EntityAddress, Entity> unsavedEntities) {
        // A null comparator keeps the order the model supplies. With SortDescriptive set,
        // projects, jobs or processes, and milestones are each sorted by caption through
        // EntityCaptionComparator.
        Comparator<Entity> descriptiveComparator = null;
        if (configuration.getSortDescriptive())
            descriptiveComparator = new EntityCaptionComparator(false);

        final FlatListConfiguration flatListConfig = new FlatListConfiguration ();
        flatListConfig.addProjects(descriptiveComparator);
        // Job mode lists every job as its own row. Process mode lists one row per process, whose
        // fields act for all of its jobs.
        if (configuration.getJobMode()) {
            flatListConfig.addJobs(descriptiveComparator);
        } else {
            flatListConfig.addProcesses(descriptiveComparator);
        }
        flatListConfig.addMilestones(descriptiveComparator);
        // Deadlines are left out, and projects become rows themselves, so subprojects can show
        // expand buttons and indentation.
        flatListConfig.setIncludeDeadlines(false);
        flatListConfig.setIncludeProjects(true);

        flatList = new ArrayList<Entity>();

        // Entities are loaded by value, so edits waiting to be saved would be lost when the
        // hierarchy is read again. The unsaved instance with the same EntityAddress therefore
        // replaces the stored one in flatList.
        for (Entity entity: topProject.flatten(flatListConfig)) {
            EntityAddress address = new EntityAddress(entity);
            if (unsavedEntities != null &&
                    unsavedEntities.containsKey(address)) {
                entity = unsavedEntities.get(address);
            }
            flatList.add(entity);
        }

        // Project choice lists are rebuilt after every flatten, so they follow entities moved
        // between projects and newly created projects.
        setProjectCollections();
    }


    /**
     * Creates the collections
     * <code>ProjectPlanning_AllProjects</code> and
     * <code>ProjectPlanning_Project_<Id of project></code> for every project in the current project hierarchy.
     */
    private void setProjectCollections () {
        // Only projects are listed here, the top project included. For n projects this fills n + 1
        // collections: the full list, and for each project the n − 1 other projects. installRow
        // gives a project row's Project field its own list, so a project cannot choose itself as
        // parent.
        final FlatListConfiguration projectListConfig = new FlatListConfiguration ();
        projectListConfig.addProjects();
        projectListConfig.setIncludeProjects(true);
        final List projectsList = topProject.flatten(projectListConfig);

        final ValueList allProjects =
            application.getCollectionManager()
                .getCollection("ProjectPlanning_AllProjects");
        // Collections are fetched by fixed name and cleared first, so entries from a previously
        // shown hierarchy do not remain.
        allProjects.clear();

        for (Iterator i = projectsList.iterator(); i.hasNext();) {
            final ProjectDocument project = (ProjectDocument) i.next();
            allProjects.add(new Value(project.getDocument().createDocumentLink()));

            final String projectId = project.getId();
            final ValueList forCurrentProject =
                application.getCollectionManager().getCollection("ProjectPlanning_Project_" + projectId);
            forCurrentProject.clear();
            for (Iterator j = projectsList.iterator(); j.hasNext();) {
                final ProjectDocument p = (ProjectDocument) j.next();
                if (! p.getId().equals(projectId))
                    forCurrentProject.add(new Value(p.getDocument().createDocumentLink()));
            }
            forCurrentProject.sort(application);
        }
        allProjects.sort(application);
    }


    /**
     * Routes commands in three groups. Row commands ending in Delete, DeleteNow, Expand or Open
     * carry the row key as prefix. "StartChart_" followed by a number runs a chart from a
     * parameter dialog. "OnConfirm_ChartPeriod" fills Start and End in such a dialog. Every other
     * command is handed to actionHelper.
     */
    public void actionPerformed(ActionEvent actionEvent) throws Exception {
        String actionCommand = actionEvent.getActionCommand();
        // The ending is tested on the whole command, and StringUtils.before then cuts it off. For
        // example "Row_4_Delete" yields the row key "Row_4_", which getEntityForRowKey maps to the
        // entity installed in the fifth row.
        if (actionCommand.endsWith("Delete") ||
                actionCommand.endsWith("DeleteNow") ||
                actionCommand.endsWith("Expand") ||
                actionCommand.endsWith("Open")) {
            try {
                // Edits are applied first, so a delete, open or expand works on current values.
                // Its result decides whether flatList must be rebuilt at the end.
                boolean forceRedisplay = updateModel(true);
                if (actionCommand.endsWith("Delete")) {

                    String rowKey = StringUtils.before(actionEvent.getActionCommand(), "Delete");
                    Entity entity = getEntityForRowKey(rowKey);

                    final ValueList toDelete = new ValueListImpl();
                    // A process row stands for all of its jobs, so every job's document is offered
                    // for deletion. Any other entity offers its own document.
                    if (entity.getEntityType() == EntityType.PROCESS) {
                        final de.norvovex.pmkernel.Process process =
                            (de.norvovex.pmkernel.Process) entity;
                        final EntityList jobs = process.getJobs();
                        for (int i = 0; i < jobs.size(); ++i) {
                            toDelete.add
                            (new Value(((JobDocument) jobs.getEntity(i)).getDocument().createDocumentLink()));
                        }
                    } else {
                        toDelete.add(
                            new Value(((DocumentBasedEntity) entity).getDocument().createDocumentLink()));
                    }

                    // create listener to reload the plan after the item was deleted
                    final ExtendedActionListener afterDelete = new ExtendedActionListener () {
                        public void actionPerformed (ActionEvent e) throws Exception {
                            if (e.getActionCommand().equals("OK")) {
                                reloadData();
                                installAll(null);
                            }
                        }
                    };

                    ArchiveManagerContainer archives =
                        (ArchiveManagerContainer) application
                            .getComponentOfType(ArchiveManagerContainer.class);
                    application.showView(
                        new DeleteSelectionDialog (application, afterDelete, toDelete, archives), true);
                } else if (actionCommand.endsWith("Open")) {
                    String rowKey = StringUtils.before(actionEvent.getActionCommand(), "Open");
                    Entity entity = getEntityForRowKey(rowKey);
                    // Process rows open their first job's document. SplitJob opens when that job
                    // passes its access check, and otherwise the process document reached through
                    // the job's Process link opens. A process is therefore expected to have at
                    // least one job here.
                    if (entity.getEntityType() == EntityType.PROCESS) {
                        de.norvovex.pmkernel.Process process =
                            (de.norvovex.pmkernel.Process) entity;
                        Document jobDocument =
                            ((DocumentBasedEntity) process.getJobs().
                                getEntity(0)).getDocument();

                        if (SplitJob.hasAccess(jobDocument))
                            application.showView(
                                new SplitJob(application, jobDocument, showSuitableEmployees, this), true);
                        else
                            application.show(jobDocument.followLink("Process", true));
                    } else if (entity.getEntityType() == EntityType.JOB) {
                        Document jobDocument = ((DocumentBasedEntity) entity).getDocument();

                        if (SplitJob.hasAccess(jobDocument))
                            application.showView(
                                new SplitJob(application, jobDocument, showSuitableEmployees, this), true);
                        else
                            application.show(jobDocument);
                    } else {
                        Document document = ((DocumentBasedEntity) entity).getDocument();
                        application.show(document);
                    }
                } else if (actionCommand.endsWith("Expand")) {
                    String rowKey = StringUtils.before(actionEvent.getActionCommand(), "Expand");
                    Project project = (Project) getEntityForRowKey(rowKey);
                    expandProject(project);
                    // Expanding or collapsing a project always forces a new flatten and build,
                    // even when no field was edited.
                    forceRedisplay |= true;
                }

                if (forceRedisplay) {
                    flatten();
                    installAll(null);
                }

            } catch (ApplicationException ex) {
                installAll(null);
                showDialog(
                    new ViewDialog ((byte) 2, ex.getLocalizedMessage(application), null));
            }
        }
        // --- CHARTS ----------
        else if (actionCommand.startsWith("StartChart_")) {
            // The chart type is the number after the prefix, so "StartChart_17" gives 17. The
            // source is the parameter dialog built by createChartFilterView, and its document
            // holds the chosen Start, End, Display and inputs prepared by the show methods.
            byte type = Byte.parseByte(actionCommand.substring("StartChart_".length()));
            View view = (View) actionEvent.getSource();
            Document parameters = view.getDocument();

            // set days in the past to today

            Date start, end;
            // today is set to midnight and used to move start dates that lie in the past for the
            // utilization and capacity charts.
            DateTime today = application.now();
            today.setMidnight(false);

            AbstractChart chart = null;
            switch (type) {
                case 13 :
                    chart = new JobDelta(application);
                    break;
                case 12 :
                    chart = new ProjectDelta(application);
                    break;
                case 11 :
                    chart = new ProjectOverview(application);
                    break;
                case 15 :
                    chart = new ProjectCompletionChart(application);
                    break;
                case 16 :
                    chart = new EmployeeOccupation(application);
                    break;
                case 14 :
                    chart = new Chart_MTA(application);
                    break;
                case 17 :
                    // Utilization needs both dates. A start before today is written back as today
                    // into the dialog's document before the chart reads the parameters.
                    start = null;
                    if (! parameters.getValue("Start").isNull())
                        start = parameters.dateValue("Start").getTime();
                    end = null;
                    if (! parameters.getValue("End").isNull())
                        end = parameters.dateValue("End").getTime();

                    if (start == null || end == null) {
                        final String message = application.getCaption("Warning", "Begin and end have to be set for current chart");
                        view.showDialog(
                            new ViewDialog (
                                (byte) 1,
                                message,
                                null));
                    } else {
                        DateTime startDateTime = new DateTime(start);
                        today.setMidnight(false);
                        if (startDateTime.compareTo(today) < 0)
                            parameters.setValue("Start", today);

                        chart = new UtilizationChart(application);
                    }
                    break;
                case 5 :
                    chart = new CalendarOverviewChart_CombinedAbsences(application);
                    break;
                // The critical path is computed on a copy found again in the datastore, so edits
                // in this view that are not yet saved are not part of it. The current
                // configuration is reapplied without a view mode change, and it receives this
                // view's employee-restriction flag.
                case 2 : {
                    // get updated project (search the actual copy in the project tree in the database)
                    Project copy = (Project) entityFactory.find(new EntityAddress(EntityType.PROJECT, topProject.getId()));
                    confirmUserConfiguration(true, false);
                    ((ProjectPlanningStrategy)configuration).setApplyEmployeeRestrictions(
                        applyEmployeeRestrictions);
                    boolean usePassiveEmployees = false;
                    // Passive employees are used whenever the customization has any
                    // UsePassiveEmployees value. The value itself is not read.
                    if(projectPlanningConfig != null && projectPlanningConfig.hasValue("UsePassiveEmployees"))
                        usePassiveEmployees = true;

                    start = null;
                    if (! parameters.getValue("Start").isNull())
                        start = parameters.dateValue("Start").getTime();
                    end = null;
                    if (! parameters.getValue("End").isNull())
                        end = parameters.dateValue("End").getTime();

                    if (start == null || end == null) {
                        final String message = application.getCaption("Warning", "Begin and end have to be set for critical path analysis");
                        view.showDialog(
                            new ViewDialog (
                                (byte) 1,
                                message,
                                null));
                    } else {
                        CriticalPathPlan plan = new CriticalPathPlanImpl();
                        plan.calculate(copy, start, end, (ProjectPlanningStrategy) configuration, usePassiveEmployees, workingHoursDay);
                        chart = new CriticalPathPlanning(application, copy, plan);
                    }
                    break;
                }
                // The capacity chart accepts a missing start, and only a start in the past is
                // moved to today. No end check is done.
                case 4 :
                    start = null;
                    if (! parameters.getValue("Start").isNull())
                        start = parameters.dateValue("Start").getTime();
                    if (start != null) {
                        DateTime t = new DateTime(start);
                        if (t.compareTo(today) < 0) {
                            parameters.setValue("Start", today);
                        }
                    }

                    chart = new DetailedEmployeeCapacityChart(application);
                    break;
                case 6 :
                    chart = new GanttTable(application);
                    break;
                // The producing chart, like utilization and critical path, refuses to run without
                // both dates and shows a warning in the dialog instead.
                case 3 : {
                    start = null;
                    if (! parameters.getValue("Start").isNull())
                        start = parameters.dateValue("Start").getTime();
                    end = null;
                    if (! parameters.getValue("End").isNull())
                        end = parameters.dateValue("End").getTime();

                    if (start == null || end == null) {
                        final String message = application.getCaption("Warning", "Begin and end have to be set for current chart");
                        view.showDialog(
                            new ViewDialog (
                                (byte) 1,
                                message,
                                null));
                    } else {
                        chart = new ProducingChartWithTimes(application);
                    }

                    break;
                }
                case 7 :
                    chart = new EarnedValueChart(application);
                    break;
                default :
                    break;
            }
            // A chart runs only when one of the cases built it. Missing dates and unknown types
            // leave chart null and nothing is shown.
            if (chart != null) {
                ChartResult result =
                    chart.execute(new DocumentBasedChartParameters(parameters), true);
                application.showView(result.getView(), true);
            }
        }
        // --------------
        else if (actionEvent.getActionCommand().equals(
                    "OnConfirm_ChartPeriod")) {

            // Runs when the ChartPeriod field of a parameter dialog is confirmed. DateUtils turns
            // the period name into a TimePeriod, whose start and end fill the Start and End
            // fields. The dialog is then redisplayed so the new dates appear.
            View parameterView = (View) actionEvent.getSource();
            Document parameterData = parameterView.getDocument();

            String periodName = parameterData.stringValue("ChartPeriod");
            if (periodName != null) {
                TimePeriod period = DateUtils.createPeriod(periodName);

                parameterData.setValue("Start", period.getStart());
                parameterData.setValue("End", period.getEnd());

                // For the UntilNow period, Start is replaced by a byte-typed Value instead of the
                // period's start date.
                if (periodName.equals("UntilNow"))
                    parameterData.setValue("Start", new Value((byte) 4));
            }

            parameterView.redisplay();
        } else {
            // Every other command, including the toolbar's "actionEvent:" targets, is handled by
            // actionHelper.
            actionHelper.handle(actionEvent);
        }
    }


    /**
     * Toggles membership in expandedProjects, so a second click on the same project row collapses
     * it again. Collapsing one project hides all of its descendants through isTreeVisible, but it
     * does not collapse them.
     */
    private void expandProject (Project project) {
        if (expandedProjects.contains(project)) {
            expandedProjects.remove(project);
        } else {
            expandedProjects.add(project);
        }
    }


    /**
     * Runs when the End tool field is confirmed. It applies edits, pushes the Begin and End tool
     * dates to every listed entity through the private overload, and makes the same dates the
     * range of the time planning columns. A null tool date reaches the overload, which reports the
     * error.
     */
    public void setProjectBeginEnd (ActionEvent actionEvent, View view)
            throws BaseException {
        boolean forceRedisplay = updateModel(true);

        Date begin = null;
        if (!document.getValue("Begin").isNull())
            begin = document.dateTimeValue("Begin").getTime();
        Date end = null;
        if (!document.getValue("End").isNull())
            end = document.dateTimeValue("End").getTime();

        setProjectBeginEnd(begin, end);

        // The range dates follow the new project dates without rebuilding the interval list here.
        setDateRangeStart(begin);
        setDateRangeEnd(end);

        if (forceRedisplay)
            flatten();
        installAll(null);
    }


    /**
     * Switches to process rows, so a process then takes one row instead of one row per job. Edits
     * are applied before the mode changes, because updateModel reads the fields under the row
     * layout that was built.
     */
    public void minimize (ActionEvent actionEvent, View view)
            throws BaseException {
        updateModel(true);

        configuration.setJobMode(false);

        flatten();

        installAll(null);
    }


    /**
     * Switches to job rows, one per job. Edits are applied under the old layout first, for the
     * same reason as in minimize.
     */
    public void maximize (ActionEvent actionEvent, View view)
            throws BaseException {
        updateModel(true);

        configuration.setJobMode(true);

        flatten();

        installAll(null);
    }


    /**
     * Discards pending edits. It clears the validity markers, starts an empty log, rereads the
     * user configurations, applies the selected one without changing the view mode, and reloads
     * all data from the datastore before rebuilding.
     */
    public void reload (ActionEvent actionEvent, View view)
            throws BaseException {
        validitiesByEntity.clear();
        currentLog = new SimpleMemoryLog (application);
        logView = null;

        loadConfiguration();
        confirmUserConfiguration(true, false);
        reloadData();
        installAll(null);
    }


    /**
     * Adds ten blank rows for new entities per click, so 5 rows become 15. The count lives in the
     * configuration and survives rebuilds.
     */
    public void moreNewEntityRows (ActionEvent actionEvent, View view)
            throws BaseException {
        boolean forceRedisplay = updateModel(true);
        configuration.setNewEntityRows(
            configuration.getNewEntityRowsCount() + 10);

        if (forceRedisplay)
            flatten();
        installAll(null);
    }


    /**
     * The new mode is read before updateModel, so edits are applied under the old mode, whose
     * fields are the ones in the document. A missing value means mode 0. The mode is stored both
     * in the configuration and in the view.
     */
    public void confirmViewMode(ActionEvent actionEvent, View view)
            throws BaseException {
        byte newViewMode = 0;
        if (document.hasValue("ProjectPlanningViewMode"))
            newViewMode = (byte) document.intValue("ProjectPlanningViewMode");

        boolean forceRedisplay = updateModel(true);
        configuration.setViewMode(newViewMode);

        setViewMode(newViewMode);
        if (forceRedisplay)
            flatten();
        installAll(null);
    }


    /**
     * Applies the selected user configuration together with its view mode. It then adopts that
     * configuration's employee-restriction setting, re-registers the choice lists, flattens under
     * the configuration's job mode and sorting, and rebuilds.
     */
    public void confirmUserConfiguration(ActionEvent actionEvent, View view)
            throws BaseException {
        updateModel(true);

        confirmUserConfiguration(true, true);

        setApplyEmployeeRestrictions(
            ((ProjectPlanningStrategy) configuration).getApplyEmployeeRestrictions());

        setupCollections();
        flatten();
        installAll(null);
    }


    /**
     * Turns the selected range entry into start and end dates and new intervals. A null selection
     * leaves the range unchanged, but the view is still rebuilt.
     */
    public void confirmDateRangeSelection (ActionEvent actionEvent, View view)
            throws BaseException {
        boolean forceRedisplay = updateModel(true);

        calculateDateRangeFromSelection();

        if (forceRedisplay)
            flatten();
        installAll(null);
    }


    /**
     * DateUtils.createPeriod maps the selection number to a period. Both range dates are taken
     * from it, and the interval list is rebuilt to match.
     */
    private void calculateDateRangeFromSelection () {
        Value value = document.getValue("DateRangeSelection");
        if (!value.isNull()) {
            TimePeriod dateRange =
                DateUtils.createPeriod((byte) value.intValue());

            setDateRangeStart(dateRange.getStart().getTime());
            setDateRangeEnd(dateRange.getEnd().getTime());

            createTimePlanningIntervals();
        }
    }


    /**
     * The Start and End values are read before updateModel runs. Either may be null, and only the
     * dates given replace the range. The intervals are rebuilt only when a date was given, and the
     * view only when something changed.
     */
    public void confirmDateRange (ActionEvent actionEvent, View view)
            throws BaseException {
        Value start = document.getValue("DateRangeStart");
        Value end = document.getValue("DateRangeEnd");
        boolean forceRedisplay = updateModel(true);
        boolean changed = false;
        if (!start.isNull()) {
            setDateRangeStart(start.dateValue().getTime());
            changed = true;
        }
        if (!end.isNull()) {
            setDateRangeEnd(end.dateValue().getTime());
            changed = true;
        }
        if (forceRedisplay) flatten();
        if (changed) createTimePlanningIntervals();
        if (forceRedisplay || changed) installAll(null);
    }


    /**
     * A new detail level changes both the interval list and the caption format. A null value
     * leaves them alone and, when no other edit forces a flatten, skips the rebuild.
     */
    public void confirmDetailLevel (ActionEvent actionEvent, View view)
            throws BaseException {
        boolean forceRedisplay = updateModel(true);

        Value value = document.getValue("DetailLevel");
        if (forceRedisplay)
            flatten();
        if (!value.isNull()) {
            configuration.setDetailLevel((byte) value.intValue());
            createTimePlanningIntervals();
            createIntervalDateFormat();
        }
        if (!value.isNull() || forceRedisplay)
            installAll(null);
    }


    /**
     * Only stores the format in the configuration. installRow and installRow_TimePlanning read it
     * while building the time fields, and installHeader shows it in time column captions.
     */
    public void confirmDurationFormat (ActionEvent actionEvent, View view)
            throws BaseException {
        boolean forceRedisplay = updateModel(true);

        Value value = document.getValue("ProjectPlanningDurationFormat");
        if (forceRedisplay)
            flatten();
        if (!value.isNull()) {
            configuration.setDurationFormat((byte) value.intValue());
        }
        if (forceRedisplay || !value.isNull())
            installAll(null);
    }


    /**
     * Calculates forwards from the Begin tool field when it holds a date, otherwise from the top
     * project's planning begin. Edits are applied and shown first, although calculate then works
     * on a fresh copy from the datastore.
     */
    public void calculateForward (ActionEvent actionEvent, View view)
            throws BaseException {
        boolean forceRedisplay = updateModel(true);

        if (forceRedisplay) {
            flatten();
            installAll(null);
        }

        Date start = topProject.getProjectBeginDatePlanning();
        if (document.hasValue("Begin") &&
                !document.getValue("Begin").isNull())
            start = document.dateValue("Begin").getTime();

        calculate(start, true);
    }


    /**
     * Calculates backwards from the End tool field when it holds a date, otherwise from the top
     * project's planning end.
     */
    public void calculateBackward (ActionEvent actionEvent, View view)
            throws BaseException {
        boolean forceRedisplay = updateModel(true);

        if (forceRedisplay) {
            flatten();
            installAll(null);
        }

        Date end = topProject.getProjectEndDatePlanning();
        if (document.hasValue("End") &&
                !document.getValue("End").isNull())
            end = document.dateValue("End").getTime();

        calculate(end, false);
    }


    /**
     * Runs the planning on a copy of the top project found again in the datastore. The outcome is
     * shown in a GanttDialog together with the calculation log. Nothing is saved here.
     */
    private void calculate (Date startPoint, boolean forward)
            throws BaseException {
        // The application's debug level is read before the calculation and set back afterwards.
        final int debug = application.debug();

        // get updated project (search the actual copy in the project tree in the database)
        Project copy = (Project) entityFactory.find(new EntityAddress(EntityType.PROJECT, topProject.getId()));
        // The current user configuration is reloaded without changing the view mode, then receives
        // this view's employee-restriction flag, because the strategy used below is the
        // configuration object itself.
        confirmUserConfiguration(true, false);
        ((ProjectPlanningStrategy) configuration).setApplyEmployeeRestrictions(applyEmployeeRestrictions);

        MemoryLog log = new SimpleMemoryLog(application);
        // As for the critical path chart, any UsePassiveEmployees value in the customization
        // enables passive employees.
        boolean usePassiveEmployees = false;
        if(projectPlanningConfig != null && projectPlanningConfig.hasValue("UsePassiveEmployees"))
            usePassiveEmployees = true;
        copy.calculate(startPoint, (ProjectPlanningStrategy) configuration, forward, log, usePassiveEmployees, workingHoursDay);

        application.setDebug(debug);

        // add all current entities to the set of changed entities
        changedEntities.addAll(flatList);

        // The dialog receives the changedEntities set itself and the log of this calculation.
        View dialog = new GanttDialog(this, copy, (GanttConfiguration) configuration, changedEntities, log, true);
        application.showView(dialog, true);
    }


    /**
     * Runs the project structure chart directly, without a parameter dialog. The input is the top
     * project, linked through the Default datastore's Project type.
     */
    public void showStructureChart (ActionEvent actionEvent, View view)
            throws BaseException {
        final boolean forceRedisplay = updateModel(true);
        if (forceRedisplay) {
            flatten();
            installAll(null);
        }

        Document parameters = application.createDocument("ProjectChart");
        parameters.setValue("ChartAction", "dummy");

        DocumentLink projectLink = new DocumentLink("Default", "Project", Value.create(topProject.getId()));
        parameters.collectionValue("Inputdata").add(new Value (projectLink));

        ProjectStructureChart chart = new ProjectStructureChart(application);

        ChartResult result =
            chart.execute(new DocumentBasedChartParameters(parameters), true);
        application.showView(result.getView(), true);
    }

    /**
     * Calculates and shows the MTA chart of the top project.
     */
    public void showMTAChart (ActionEvent actionEvent, View view)
            throws BaseException {
        // Runs the MTA chart directly for the top project, with the same input as the structure
        // chart.
        final boolean forceRedisplay = updateModel(true);
        if (forceRedisplay) {
            flatten();
            installAll(null);
        }

        Document parameters = application.createDocument("ProjectChart");
        parameters.setValue("ChartAction", "dummy");

        DocumentLink projectLink = new DocumentLink("Default", "Project", Value.create(topProject.getId()));
        parameters.collectionValue("Inputdata").add(new Value (projectLink));

        Chart_MTA chart = new Chart_MTA(application);

        ChartResult result =
            chart.execute(new DocumentBasedChartParameters(parameters), true);
        application.showView(result.getView(), true);
    }


    /**
     * Prepares an EarnedValue document with the top project as input and IncludeParentProject set.
     * It then opens the parameter dialog for chart type 7.
     */
    public void showEarnedValueChart (ActionEvent actionEvent, View view)
            throws BaseException {
        final boolean forceRedisplay = updateModel(true);
        if (forceRedisplay) {
            flatten();
            installAll(null);
        }

        Document parameters = application.createDocument("EarnedValue");
        ValueList inputData = new ValueListImpl();
        inputData.add(new Value (new DocumentLink("Default", "Project", new Value (topProject.getId()))));
        parameters.setValue("Inputdata", inputData);
        parameters.setValue("IncludeParentProject", new Value(true));

        application.showView(
            createChartFilterView(parameters, (byte) 7), true);
    }

    /**
     * Opens the Gantt dialog on the in-memory top project with the current changedEntities and no
     * log. Unlike calculate, no copy is loaded and no calculation runs.
     */
    public void showGantt (ActionEvent actionEvent, View view)
            throws BaseException {
        final boolean forceRedisplay = updateModel(true);
        if (forceRedisplay) {
            flatten();
            installAll(null);
        }

        View ganttView = new GanttDialog(this, topProject, (GanttConfiguration) configuration, changedEntities, null, true);
        application.showView(ganttView, true);
    }

    /**
     * The Display value comes from ChartGanttDelta_Display in the customization when present, and
     * is CSV otherwise. The dialog then starts chart type 6.
     */
    public void showGanttDelta (ActionEvent actionEvent, View view)
            throws BaseException {
        final boolean forceRedisplay = updateModel(true);
        if (forceRedisplay) {
            flatten();
            installAll(null);
        }

        Document parameters = application.createDocument("GanttChart");
        parameters.setValue("ChartAction", "dummy");

        DocumentLink projectLink = new DocumentLink("Default", "Project", Value.create(topProject.getId()));
        parameters.collectionValue("Inputdata").add(new Value (projectLink));
        if(projectPlanningConfig != null && projectPlanningConfig.hasValue("ChartGanttDelta_Display"))
            parameters.setValue("Display", projectPlanningConfig.getValue("ChartGanttDelta_Display"));
        else
            parameters.setValue("Display", "CSV");

        application.showView(createChartFilterView
                        (parameters,
                         (byte)6), true);
    }

    /**
     * Prefills the dialog with the Begin and End tool dates. Where a tool field is empty, the
     * project's planning dates are used. The dialog starts chart type 2, which calculates the
     * critical path.
     */
    public void showCriticalPathPlanning (ActionEvent actionEvent, View view)
            throws BaseException {
        final boolean forceRedisplay = updateModel(true);
        if (forceRedisplay) {
            flatten();
            installAll(null);
        }

        Date start = topProject.getProjectBeginDatePlanning();
        if (document.hasValue("Begin") &&
                !document.getValue("Begin").isNull())
            start = document.dateValue("Begin").getTime();

        Date end = topProject.getProjectEndDatePlanning();
        if (document.hasValue("End") &&
                !document.getValue("End").isNull())
            end = document.dateValue("End").getTime();

        // When CriticalPathForPresentTime is set and true, a begin in the past is moved to today
        // at midnight, so a project that began last month is analysed from today on.
        if(projectPlanningConfig != null && projectPlanningConfig.hasValue("CriticalPathForPresentTime") && projectPlanningConfig.booleanValue("CriticalPathForPresentTime")) {
            DateTime today = application.getLocalTime().now();
            today.setMidnight(false);
            if(new DateTime(start).compare(today) < 0)
                start = today.getTime();
        }

        Document parameters = application.createDocument("ProjectChart");
        parameters.setValue("ChartAction", "dummy");
        parameters.setValue("Start", new DateTime(start));
        parameters.setValue("End", new DateTime(end));
        application.showView(
                createChartFilterView (
                    parameters,
                    (byte) 2), true);

    }


    /**
     * The inputs are the top project's ProjectTeam collection, and the period is the project's
     * planning begin and end. The dialog starts chart type 3, which requires both dates.
     */
    public void showProducingChart2 (ActionEvent actionEvent, View view)
            throws BaseException {
        final boolean forceRedisplay = updateModel(true);
        if (forceRedisplay) {
            flatten();
            installAll(null);
        }

        Document parameters = application.createDocument("EmployeeChart");
        parameters.setValue("ChartAction", "dummy");

        Document topProjectDocument = ((DocumentBasedEntity) topProject).getDocument();
        ValueList team = topProjectDocument.collectionValue("ProjectTeam");
        parameters.collectionValue("Inputdata").add(team, true);

        parameters.setValue("Start", new DateTime(topProject.getProjectBeginDatePlanning()));
        parameters.setValue("End", new DateTime(topProject.getProjectEndDatePlanning()));

        application.showView(
            createChartFilterView (
                parameters,
                (byte) 3), true);
    }


    /**
     * Uses the same inputs as the producing chart plus an image. A begin in the past is moved to
     * today before the dialog opens for chart type 4.
     */
    public void showCapacityChart2 (ActionEvent actionEvent, View view)
            throws BaseException {
        final boolean forceRedisplay = updateModel(true);
        if (forceRedisplay) {
            flatten();
            installAll(null);
        }

        Document parameters = application.createDocument("EmployeeChart");
        parameters.setValue("ChartAction", "dummy");

        Document topProjectDocument = ((DocumentBasedEntity) topProject).getDocument();
        ValueList team = topProjectDocument.collectionValue("ProjectTeam");
        parameters.collectionValue("Inputdata").add(team, true);
        parameters.setValue("WithImage", true);

        DateTime start = new DateTime(topProject.getProjectBeginDatePlanning());
        DateTime today = application.getLocalTime().now();
        today.setMidnight(false);
        if (start.compare(today) < 0) start = today;
        parameters.setValue("Start", start);
        parameters.setValue("End", new DateTime(topProject.getProjectEndDatePlanning()));

        application.showView(
            createChartFilterView (
                parameters,
                (byte) 4), true);
    }


    /**
     * Uses the same team and project dates as the producing chart and starts chart type 5 from the
     * dialog.
     */
    public void showCalendarOverviewChart2 (ActionEvent actionEvent, View view)
            throws BaseException {
        final boolean forceRedisplay = updateModel(true);
        if (forceRedisplay) {
            flatten();
            installAll(null);
        }

        Document parameters = application.createDocument("EmployeeChart");
        parameters.setValue("ChartAction", "dummy");

        Document topProjectDocument = ((DocumentBasedEntity) topProject).getDocument();
        ValueList team = topProjectDocument.collectionValue("ProjectTeam");
        parameters.collectionValue("Inputdata").add(team, true);

        parameters.setValue("Start", new DateTime(topProject.getProjectBeginDatePlanning()));
        parameters.setValue("End", new DateTime(topProject.getProjectEndDatePlanning()));

        application.showView(
            createChartFilterView (
                parameters,
                (byte) 5), true);
    }


    /**
     * Uses a CapacityChart document with the team as input. It takes the Begin and End tool dates
     * when set and the project's otherwise, moves a past begin to today, and opens the dialog for
     * chart type 17.
     */
    public void showUtilizationChart (ActionEvent actionEvent, View view)
            throws BaseException {
        final boolean forceRedisplay = updateModel(true);
        if (forceRedisplay) {
            flatten();
            installAll(null);
        }

        Document parameters = application.createDocument("CapacityChart");
        parameters.setValue("ChartAction", "dummy");

        Document topProjectDocument = ((DocumentBasedEntity) topProject).getDocument();
        ValueList team = topProjectDocument.collectionValue("ProjectTeam");
        parameters.collectionValue("Inputdata").add(team, true);

        Date start = topProject.getProjectBeginDatePlanning();
        if (document.hasValue("Begin") &&
                !document.getValue("Begin").isNull())
            start = document.dateValue("Begin").getTime();

        Date end = topProject.getProjectEndDatePlanning();
        if (document.hasValue("End") &&
                !document.getValue("End").isNull())
            end = document.dateValue("End").getTime();

        DateTime today = application.getLocalTime().now();
        today.setMidnight(false);
        if(new DateTime(start).compare(today) < 0)
            start = today.getTime();

        parameters.setValue("Start", new DateTime(start));
        parameters.setValue("End", new DateTime(end));

        application.showView(
            createChartFilterView (
                parameters,
                (byte) 17), true);
    }


    /**
     * Rebuilds every component and document value from the model: toolbar, tool fields for the
     * view mode, column header, one row per visible entity, the blank new-entity rows and the More
     * button. The document is cleared first, so anything typed but not yet applied by updateModel
     * is lost. A null cache means the application's shared ComputationCache.
     */
    private void installAll(ComputationCache computationCache) {
        // maxDepth here only sizes the toolbar and the blank rows. installRows computes the real
        // Gantt depth for entity rows.
        final Map depthCache = new HashMap();
        final int maxDepth = 2;

        // The Order tool value is copied into the configuration before the document is cleared,
        // otherwise the choice would be lost in the rebuild.
        if (document.hasValue("Order"))
            configuration.setOrder(document.stringValue("Order"));
        // Timing numbers are assigned afresh while the rows are built, so the entries of the
        // previous build must go.
        timingsById.clear();

        // Calculation buttons appear only if the hierarchy's top-level project allows planning and
        // the user's access level on the displayed project is at least 4. Each button also needs
        // its own ACL key.
        boolean enableCalculation =
            ! topProject.getTopProject().getPreventProjectPlanning();

        final Document topProjectDocument =
            ((DocumentBasedEntity) topProject).getDocument();
        if (application.getAccessManager().getAccess(topProjectDocument)
                < 4)
            enableCalculation = false;

        // clear removes the components, and the document is cleared as well so that fields are
        // re-added with the values of this build.
        clear();
        document.clear();

        installToolValues();

        setComponentSpacing(1);

        final int bgColor = application.getSystemProperty("Shaded2").intValue();
        // In job mode the toolbar spans 22 + 6 + 2 × 2 = 32 cells, and in process mode it spans
        // 26.
        int totalWidth = 22;
        if (configuration.getJobMode())
            totalWidth += 6;
        totalWidth += 2 * maxDepth;

        ViewComponent c =
            addTable(
                "Toolbar",
                new Geometry(totalWidth, 1, 0, 0),
                null);
        c.setBackgroundColor(bgColor);
        ((TableComponent) c).setComponentPadding(2);

        // Each g.next() that places no component leaves an empty cell between buttons.
        Geometry g = new Geometry(1, 1, 0, 0);
        addButton(
            g = g.next(),
            null,
            "save_b1_lightgray_22.gif",
            application.getCaption("Tooltip", "Save"),
            "actionEvent:Save",
            "Toolbar").setBackgroundColor(bgColor);
        g = g.next();
        addButton(
            g = g.next(),
            null,
            "reload_b1_lightgray_22.gif",
            application.getCaption("Tooltip", "Reload"),
            "actionEvent:Reload",
            "Toolbar").setBackgroundColor(bgColor);
        g = g.next();

        addTable("CalculationTable", g = g.next(), "Toolbar").setBackgroundColor(bgColor);
        // Nested tables start at x = −1 so that the first next() places a component in the first
        // cell.
        Geometry gc = new Geometry(1, 1, -1, 0);

        if (enableCalculation
                && checkAccess(FORWARD_CALCULATION))
            addButton(
                gc = gc.next(),
                null,
                "calc_right_b1_lightgray_22.gif",
                application.getCaption("ProjectPlanning", "Calculate forwards"),
                "actionEvent:CalculateForward",
                "CalculationTable").setBackgroundColor(bgColor);
        if (enableCalculation
                && checkAccess(BACKWARD_CALCULATION))
            addButton(
                gc = gc.next(),
                null,
                "calc_left_b1_lightgray_22.gif",
                application.getCaption("ProjectPlanning", "Calculate backwards"),
                "actionEvent:CalculateBackward",
                "CalculationTable").setBackgroundColor(bgColor);

        gc = gc.next();
        g = g.next();

        addTable("ChartTable", new Geometry(10, 1, g.getX(), g.getY()), "Toolbar").setBackgroundColor(bgColor);
        Geometry gh = new Geometry(1, 1, -1, 0);
        if (checkAccess(GANTT))
            addButton(
                gh = gh.next(),
                null,
                "timing_b1_lightgray_22.gif",
                application.getCaption("ProjectPlanning", "Gantt"),
                "actionEvent:ShowGantt",
                "ChartTable").setBackgroundColor(bgColor);

        // The evaluation selector lists only actions whose ACL keys passed
        // prepareActionCollection. Confirming it fires TriggerEvaluation.
        addField(
            gh = gh.next(),
            "ProjectPlanningEvaluationAction",
            "ChartTable").setBackgroundColor(bgColor);

        c = addSpace(gh = gh.next(), "ChartTable");
        c.setWidth("10");
        c.setBackgroundColor(bgColor);

        g = g.next();
        ViewComponent component = addTable("ViewOptionsTable", new Geometry(10, 1, g.getX(), g.getY()), "Toolbar");
        component.setBackgroundColor(bgColor);
        ((TableComponent)component).setComponentSpacing(2);
        Geometry gv = new Geometry(1, 1, -1, 0);
        addLabel(gv = gv.next(), application.getCaption("ProjectPlanning", "View"), "ViewOptionsTable").setBackgroundColor(bgColor);
        // The toggle shows the other mode: Minimize in job mode and Maximize in process mode.
        if (configuration.getJobMode()) {
            addButton(
                gv = gv.next(),
                null,
                "process_b1_lightgray_22.gif",
                application.getCaption("Tooltip", "Reduce"),
                "actionEvent:Minimize",
                "ViewOptionsTable").setBackgroundColor(bgColor);
        } else {
            addButton(
                gv = gv.next(),
                null,
                "job_b1_lightgray_22.gif",
                application.getCaption("Tooltip", "Expand"),
                "actionEvent:Maximize",
                "ViewOptionsTable").setBackgroundColor(bgColor);
        }

        addSpace(gv = gv.next(), "ViewOptionsTable").setBackgroundColor(bgColor);

        // user configurations

        addField(gv = gv.next(), "UserConfiguration", "ViewOptionsTable").setBackgroundColor(bgColor);
        addSpace(gv = gv.next(), "ViewOptionsTable").setBackgroundColor(bgColor);
        addButton(
            gv = gv.next(),
            null,
            "new_b1_lightgray_22.gif",
            application.getCaption("Tooltip", "New"),
            "actionEvent:NewConfiguration",
            "ViewOptionsTable").setBackgroundColor(bgColor);

        addSpace(gv = gv.next(), "ViewOptionsTable").setBackgroundColor(bgColor);
        addSpace(gv = gv.next(), "ViewOptionsTable").setBackgroundColor(bgColor);
        addField(gv = gv.next(), "ProjectPlanningViewMode", "ViewOptionsTable").setBackgroundColor(bgColor);
        addSpace(gv = gv.next(), "ViewOptionsTable").setBackgroundColor(bgColor);
        addSpace(gv = gv.next(), "ViewOptionsTable").setBackgroundColor(bgColor);
        addField(gv = gv.next(), "ProjectPlanningDurationFormat", "ViewOptionsTable").setBackgroundColor(bgColor);

        // newLine().move(-1, 0) followed by next() starts the next table at the left edge of a new
        // line.
        g = g.newLine().move(-1, 0);
        g = g.next();
        component = addTable("ApplyEmployeeRestrictionsTable", new Geometry(10, 1, g.getX(), g.getY()), null);
        ((TableComponent)component).setComponentSpacing(3);
        Geometry ga = new Geometry(1, 1, -1, 0);
        addField(ga = ga.next(), "ApplyEmployeeRestrictions", "ApplyEmployeeRestrictionsTable");
        component = addLabel(ga = ga.next(), "ApplyEmployeeRestrictions", "ApplyEmployeeRestrictionsTable");
        ((LocalizeableComponent)component).setAutoTranslate(true);

        g = g.newLine().move(-1, 0);
        g = g.next();
        component = addTable("ToolsTable", new Geometry(totalWidth, 1, g.getX(), g.getY()), null);

        ((TableComponent)component).setComponentSpacing(2);

        // Mode 0 adds the project period and order tools, and mode 1 adds the date range and
        // detail level tools.
        if (getViewMode() == 0) {
            installTools_Gantt();
        } else if (getViewMode() == 1) {
            installTools_TimePlanning();
        }

        g = g.newLine().newLine();

        installHeader(g.getX(), g.getY());

        g = g.newLine();

        if (computationCache == null) {
            computationCache = ComputationCache.getInstance(application);
        }

        // One timingIds map is shared by all rows of this build, so a timing gets the same number
        // on its source and its target row. The entity maps are cleared because installRows
        // refills them.
        Map<ProjectTiming, Integer> timingIds = new HashMap<ProjectTiming, Integer>();
        entitiesByRowKey.clear();
        relatedIdsByEntity.clear();
        allEntityIds.clear();
        allEntitiesById.clear();
        g = installRows(g.getX(), g.getY(), depthCache, timingIds, computationCache);

        g = g.newLine().move(-1, 0);
        addLabel(
            new Geometry(11, 1, 4, g.getY()),
            application.getCaption("ProjectPlanning", "New Entities"),
            null);

        g = g.newLine();
        // Blank rows get the keys NewRow_0_, NewRow_1_ and so on. They are not registered in
        // entitiesByRowKey, so the row loop in updateModel skips them, and updateModel_New reads
        // them instead.
        for (int i = 0; i < configuration.getNewEntityRowsCount(); ++i) {
            try {
                installRow(
                    null,
                    g,
                    depthCache,
                    maxDepth,
                    timingIds,
                    true,
                    i,
                    true,
                    0,
                    computationCache,
                    null);
            } catch (CircleException ex) {
                application.log(ex);
            }

            g = g.newLine();
        }

        g = g.newLine().move(-1, 0);
        addButton(
            g = g.next(),
            null,
            "scroll_more_b1_lightgray_22.gif",
            application.getCaption("Tooltip", "More"),
            "actionEvent:MoreNewEntityRows",
            null);

        // Messages collected by the last update or save are shown below the rebuilt view.
        if (currentLog != null && currentLog.size() > 0)
            showLog(currentLog, false);

        redisplay();
    }


    /**
     * Transfers the values entered in the visible rows of the view into the model.
     * New entities and timings are saved.
     * @param considerViewSelection If true, the current selection of the configuration combobox is taken into account.
     * @return True if the model has to be flattened again.
     */
    private boolean updateModel(boolean considerViewSelection)
            throws DatastoreException, ApplicationException {
        // A fresh log for each update, with the old log display removed, so only messages from
        // this pass appear after the next build.
        currentLog = new SimpleMemoryLog(application);
        removeLog();

        // In Gantt mode the Begin and End tool dates become the top project's start and end,
        // keeping the project's times of day.
        if (getViewMode() == 0) {
            if (!document.getValue("Begin").isNull())
                topProject.setStartTimepoint(
                    new PersonDayTime(
                        document.dateValue("Begin").getTime(),
                        topProject.getBeginTime()));
            if (!document.getValue("End").isNull())
                topProject.setEndTimepoint(
                    new PersonDayTime(
                        document.dateValue("End").getTime(),
                        topProject.getEndTime()));
        }

        // The checkbox value is taken over first, so the planned-time writes below use the current
        // restriction flag.
        setApplyEmployeeRestrictions(
            document.booleanValue("ApplyEmployeeRestrictions"));

        Set<Entity> timingSources = new HashSet<Entity>();
        Set<Entity> timingTargets = new HashSet<Entity>();
        Set<ProjectTiming> newTimings = new HashSet<ProjectTiming>();
        Set<ProjectTiming> deletedTimings = new HashSet<ProjectTiming>();

        ComputationCache computationCache = ComputationCache.getInstance(application);

        boolean forceReload = false;

        Entity lastEntity = null;

        // createRowKey numbered the rows 0, 1, 2 and so on during the last build, so "Row_" + row
        // + "_" finds the entity of each row again.
        for (int row = 0; row < entitiesByRowKey.size(); ++row) {
            String rowKey = createRowKey(row);
            Entity entity = getEntityForRowKey(rowKey);

            if (isTreeVisible(entity)) {
                // A row starts a group unless it is a job that directly follows a job of the same
                // process. The order of the tests ensures both casts to Job only run when both
                // entities are jobs. Jobs A1 and A2 of process A followed by B1 give true, false,
                // true.
                boolean firstOfGroup =
                    entity.getEntityType() == EntityType.PROCESS ||
                    entity.getEntityType() == EntityType.MILESTONE ||
                    entity.getEntityType() == EntityType.PROJECT ||
                    lastEntity == null ||
                    (lastEntity != null &&
                            lastEntity.getEntityType() != EntityType.JOB) ||
                    !((Job) entity).getProcess().
                        equals(((Job) lastEntity).getProcess());
                lastEntity = entity;

                for (PlanViewColumn column: configuration.getColumns()) {
                    // Only type 3 columns are FieldColumns with editable values. Absent, read-only
                    // and locked fields have no input to read.
                    if (column.getType() == 3) {
                        FieldColumn fieldColumn = (FieldColumn) column;

                        if (fieldColumn.getVisible() &&
                                !fieldColumn.getAbsent(entity, firstOfGroup) &&
                                !fieldColumn.isReadOnly(entity, firstOfGroup)) {
                            if (fieldColumn.getLocked(entity, firstOfGroup, getViewMode(), false))
                                continue;

                            Value fieldValue = document.getValue(rowKey + fieldColumn.getField());
                            Value oldValue = fieldColumn.getValue(entity, planningColumns);
                            // A field counts as edited when the document marks it changed or when
                            // its value differs from the entity's current value.
                            if (fieldValue != null &&
                                    (fieldValue.hasChanged() || !fieldValue.equals(oldValue))) {

                                // Moving an entity to another project also rewrites the project
                                // collections and forces a flatten, because the row moves in the
                                // tree. An emptied Project field is not applied.
                                if (fieldColumn.getField().equals("Project")) {
                                    if (!fieldValue.isNull()) {
                                        // set project in document
                                        fieldColumn.setValue(
                                            entityFactory,
                                            entity,
                                            fieldValue,
                                            planningColumns);
                                        // update project collections
                                        // collections will be cleaned here and refilled in setProjectCollections, i.e. the flattening functionality can be used.
                                        updateProjectStructure(entity, oldValue, fieldValue);

                                        // signal that the model has to be flattened with changed
                                        // project assignments.
                                        forceReload = true;

                                        // signal that entity has changed, i.e. entity has to be saved
                                        changedEntities.add(entity);
                                    }

                                } // end if project

                                else {
                                    fieldColumn.setValue(
                                        entityFactory,
                                        entity,
                                        fieldValue,
                                        planningColumns);

                                    changedEntities.add(entity);

                                    // On the first job row of a process in job mode, an edit in a
                                    // ProcessBasedColumn is copied to every job of that process. A
                                    // value entered for a process with three jobs is set on all
                                    // three, and all three are marked changed.
                                    if (entity.getEntityType() == EntityType.JOB &&
                                            firstOfGroup &&
                                            configuration.getJobMode() &&
                                            column instanceof ProcessBasedColumn) {
                                        for (Job job : ((Job) entity).getProcess().getJobs()) {
                                            fieldColumn.setValue(
                                                entityFactory,
                                                job,
                                                fieldValue,
                                                planningColumns);

                                            changedEntities.add(job);
                                        }
                                    }

                                }
                            }
                        }
                    }
                } // end for column

                // Unless a calculation result is pending (wasCalculated), the jobs' project
                // plannings are reloaded here, so values from an unsaved calculation are not kept
                // by accident.
                if (getViewMode() == 0) {
                    if (!wasCalculated) {
                        if (entity.getEntityType() == EntityType.PROCESS) {
                            for (Job job : ((de.norvovex.pmkernel.Process) entity).getJobs())
                                job.getProjectPlannings().reload();
                        } else if (entity.getEntityType() ==
                                EntityType.JOB) {
                            ((Job) entity).getProjectPlannings().reload();
                        }
                    }
                    forceReload |= updateModel_Gantt(
                        rowKey,
                        entity,
                        timingSources,
                        timingTargets,
                        newTimings,
                        deletedTimings);
                } else {
                    forceReload |= updateModel_TimePlanning(
                        rowKey,
                        entity,
                        computationCache);
                }
            }

        } // end for row

        // Blank rows and then the collected timings are processed after the row loop, and each of
        // them can request a new flatten.
        forceReload |=
            updateModel_New();

        if (getViewMode() == 0) {
            forceReload |=
                updateModel_Timings(
                    timingSources,
                    timingTargets,
                    newTimings,
                    deletedTimings);
        }

        // With considerViewSelection, a changed UserConfiguration selection is applied, which
        // rebuilds the view under the new configuration.
        if (considerViewSelection)
            confirmUserConfiguration(false, false);

        return forceReload;
    }


    /**
     * Collects the timing edits of one row without saving them. In checkbox mode the row is
     * recorded as a source or target. Otherwise the row's id list is parsed, and differences from
     * the displayed list become timings to add or remove. The result is always false, and
     * updateModel_Timings applies the collected sets.
     */
    private boolean updateModel_Gantt(
            String rowKey,
            Entity entity,
            Set<Entity> timingSources,
            Set<Entity> timingTargets,
            Set<ProjectTiming> addedTimings,
            Set<ProjectTiming> removedTimings)
            throws DatastoreException, ApplicationException {
        TimingEditMode editMode = configuration.getTimingEditMode();

        if (editMode == TimingEditMode.CHECKBOXES) {
            if (document.hasValue(rowKey + "TimingSource") &&
                    document.booleanValue(rowKey + "TimingSource")) {
                timingSources.add(entity);
            }
            if (document.hasValue(rowKey + "TimingTarget") &&
                    document.booleanValue(rowKey + "TimingTarget")) {
                timingTargets.add(entity);
            }
        } else {
            // Job rows are keyed by their process, because installRow_Gantt stores the displayed
            // ids under the process.
            if (entity.getEntityType() == EntityType.JOB)
                entity = ((Job) entity).getProcess();

            String inputFieldName = rowKey + "TimingRelated";
            if (document.hasValue(inputFieldName)) {
                String idText = document.stringValue(inputFieldName);
                Collection<LinkString> newRelatedIds = new HashSet<LinkString>();
                if (idText != null) {
                    // Ids may be separated by spaces, commas or semicolons, so "3, 5;7" gives the
                    // tokens 3, 5 and 7. A token that LinkString cannot parse is reported and
                    // skipped.
                    Enumeration i = new StringTokenizer(idText, " ,;");
                    while (i.hasMoreElements()) {
                        String text = (String) i.nextElement();
                        try {
                            LinkString link = new LinkString(text, application);
                            newRelatedIds.add(link);
                        } catch (ParseException ex) {
                            String message =
                                "Invalid input for " + ((editMode == TimingEditMode.PREDECESSORS ? "Predecessor" : "Successor")) + ": " + text;
                            showError("Error", message);
                        }
                    }
                }

                // If the shown ids are {3, 5} and the typed ids are {3, 7}, then 7 is added and 5
                // is removed. Unchanged links produce no timing.
                Collection oldRelatedIds = relatedIdsByEntity.get(entity);

                Collection addedIds =
                    CollectionUtils.subtract(newRelatedIds, oldRelatedIds);
                Collection removedIds =
                    CollectionUtils.subtract(oldRelatedIds, newRelatedIds);

                // Links typed without their own order use the Order tool value.
                String order = document.stringValue("Order");

                for (Iterator i = addedIds.iterator(); i.hasNext();) {
                    LinkString link = (LinkString) i.next();

                    Entity source = null;
                    Entity target = null;
                    // In predecessor mode the typed id is the source and this row is the target.
                    // In successor mode it is the other way round.
                    if (editMode == TimingEditMode.PREDECESSORS) {
                        source = allEntitiesById.get(link.getId());
                        target = entity;
                    } else {
                        source = entity;
                        target = allEntitiesById.get(link.getId());
                    }

                    {
                        boolean requestedEntityIsValid = true;
                        // An id is rejected when no mapped entity has it, it maps to no entity,
                        // or it maps to a project. A rejected id marks the input
                        // field with level 2 and shows an error, and no timing is created for it.
                        if (!allEntitiesById.containsKey(link.getId())) {
                            requestedEntityIsValid = false;
                        } else {
                            Entity requestedEntity = allEntitiesById.get(link.getId());
                            requestedEntityIsValid &= requestedEntity != null;
                            if (requestedEntity != null)
                                requestedEntityIsValid &=
                                    requestedEntity.getEntityType() == EntityType.PROCESS ||
                                    requestedEntity.getEntityType() == EntityType.JOB ||
                                    requestedEntity.getEntityType() == EntityType.MILESTONE;
                        }

                        // The error is attached to this row's entity. A validity is created for
                        // its document if none is stored, so installRow colors the row red.
                        if (!requestedEntityIsValid) {
                            DocumentValidity validity =
                                validitiesByEntity.get(entity);
                            if (validity == null &&
                                    entity instanceof DocumentBasedEntity) {
                                Document document = ((DocumentBasedEntity) entity).getDocument();
                                validity =
                                    new DocumentValidity (
                                        document,
                                        (byte) 2,
                                        "no comment here");
                                validitiesByEntity.put(entity, validity);
                            }

                            if (validity != null)
                                validity.invalidateField(inputFieldName, (byte) 2, "");
                            showError(
                                new LocalizedString (
                                    "Error",
                                    "The number entered is invalid: '$0'",
                                    link.getId()));
                        } else {
                            // Timings connect processes and never single jobs, so both ends are
                            // lifted to their process.
                            if (source.getEntityType() == EntityType.JOB)
                                source = ((Job) source).getProcess();
                            if (target.getEntityType() == EntityType.JOB)
                                target = ((Job) target).getProcess();

                            ProjectTiming projectTiming =
                                new ProjectTimingDocument(
                                    (Linkable) source,
                                    (Linkable) target,
                                    defaultDatastore);
                            if (link.getHasType())
                                projectTiming.setProjectOrder(link.getOrderString());
                            else
                                projectTiming.setProjectOrder(order);
                            addedTimings.add(projectTiming);
                        }
                    }
                }

                // Removed ids are resolved the same way, and an id with no entity is skipped. Each
                // removal is expressed as a new timing object with the same ends and handed to
                // updateModel_Timings.
                for (Iterator i = removedIds.iterator(); i.hasNext();) {
                    LinkString link = (LinkString) i.next();

                    Entity source = null;
                    Entity target = null;
                    if (configuration.getTimingEditMode() ==
                            TimingEditMode.PREDECESSORS) {
                        source = allEntitiesById.get(link.getId());
                        target = entity;
                    } else {
                        source = entity;
                        target = allEntitiesById.get(link.getId());
                    }

                    if (source != null && target != null) {
                        if (source.getEntityType() ==
                                EntityType.JOB)
                            source = ((Job) source).getProcess();
                        if (target.getEntityType() ==
                                EntityType.JOB)
                            target = ((Job) target).getProcess();

                        ProjectTiming projectTiming =
                            new ProjectTimingDocument(
                                (Linkable) source,
                                (Linkable) target,
                                defaultDatastore);
                        removedTimings.add(projectTiming);
                    }
                }
            }
        }

        return false;
    }


    /**
     * Writes every changed interval field of a process or job row back as planned time. The field
     * name is the row key, the interval index and "_Time", so "Row_3_" with interval 2 gives
     * "Row_3_2_Time". The interval list must be the one used when the row was built.
     */
    private boolean updateModel_TimePlanning(
            String rowKey,
            Entity entity,
            ComputationCache computationCache)
            throws DatastoreException, ApplicationException {
        if (entity.getEntityType() == EntityType.PROCESS ||
                entity.getEntityType() == EntityType.JOB) {
            for (int i = 0; i < timePlanningIntervals.size(); ++i) {
                TimePeriod interval = timePlanningIntervals.get(i);
                String fieldName = rowKey + i + "_Time";
                Value value = document.getValue(fieldName);

                // Only fields marked changed are written, because installRow_TimePlanning marks
                // each field unchanged right after filling it.
                if (value.hasChanged()) {
                    double time = value.doubleValue();
                    // Process rows set the time on the process, and job rows set it on the job.
                    // The interval's start and end become the PersonDayTime bounds, with 0 and 1
                    // as second arguments.
                    if (entity.getEntityType() == EntityType.PROCESS) {
                        ((de.norvovex.pmkernel.Process)entity).setPlannedTime(
                            new PersonDayTime(interval.getStart().getTime(), 0),
                            new PersonDayTime(interval.getEnd().getTime(), 1),
                            time,
                            computationCache,
                            getApplyEmployeeRestrictions());
                    } else {
                        ((Job)entity).setPlannedTime(
                            new PersonDayTime(interval.getStart().getTime(), 0),
                            new PersonDayTime(interval.getEnd().getTime(), 1),
                            time,
                            computationCache,
                            getApplyEmployeeRestrictions());
                    }
                    changedEntities.add(entity);
                }
            }
        }
        return false;
    }


    /**
     * Applies edits without reconsidering the configuration selection and saves all changed
     * entities. It then reloads the hierarchy with the unsaved entities kept, so their edits and
     * error markers stay visible. wasCalculated is reset at the end.
     */
    public void save(ActionEvent actionEvent, View view)
            throws BaseException {
        currentLog = new SimpleMemoryLog (application);

        boolean forceRedisplay = updateModel(false);
        Map<EntityAddress, Entity> unsavedEntities = new HashMap<EntityAddress, Entity>();
        forceRedisplay |= saveAll(unsavedEntities);
        confirmUserConfiguration(false, false);

        if (forceRedisplay) {
            // saveAll always returns true, so this reload runs after every save.
            reloadData(unsavedEntities);
        }

        installAll(null);

        if (currentLog.size() > 0)
            showLog(currentLog, false);

        wasCalculated = false;
    }


    /**
     * Saves the entity when its validity is null or below 2, so a level 1 result is logged but
     * still saved. Returns whether it saved.
     */
    private boolean save (Entity entity)
            throws DatastoreException, ApplicationException {
        boolean wasSaved = false;
        DocumentValidity validity = checkEntityValidity(entity);

        if (validity == null || validity.getValidity() < 2) {
            entity.save();
            // After a calculation, removeAll is called on the project plannings of the saved job,
            // or of every job of a saved process.
            if (wasCalculated) {
                if (isA(entity, EntityType.JOB)) {
                    Job job = (Job) entity;
                    job.getProjectPlannings().removeAll();
                }
                if (isA(entity, EntityType.PROCESS)) {
                    for (Job job : ((de.norvovex.pmkernel.Process) entity).getJobs())
                        job.getProjectPlannings().removeAll();
                }
            }

            // checkJobRange widens the job in memory, and a widened range is saved again.
            if (entity instanceof Job) {
                if (checkJobRange((Job) entity)) {
                    entity.save();
                }
            } else if (entity instanceof de.norvovex.pmkernel.Process) {
                // For a process, the process is saved again once for each job whose range was
                // widened.
                for (Job job : ((de.norvovex.pmkernel.Process) entity).getJobs()) {
                    if (checkJobRange(job)) {
                        entity.save();
                    }
                }
            }
            wasSaved = true;
        }
        return wasSaved;
    }


    private boolean isA (Entity entity, EntityType type) {
        return entity.getEntityType() == type;
    }


    private boolean checkJobRange (Job job) {
        // Extends the job's planned begin and end to its maximal planning period.
        boolean adjusted = false;
        // A job planned from day 10 to day 20 whose maximal planning period runs from day 8 to day
        // 22 is widened to day 8 through day 22, and true is returned. A null bound leaves that
        // side as it is.
        Range<PersonDayTime> planningPeriod = job.getMaxPlanningPeriod();
        PersonDayTime start = planningPeriod.getLowValue();
        PersonDayTime end = planningPeriod.getHighValue();
        if (start != null && start.before(job.getStartTimepoint())) {
            job.setStartTimepoint(start);
            adjusted = true;
        }
        if (end != null && end.after(job.getEndTimepoint())) {
            job.setEndTimepoint(end);
            adjusted = true;
        }
        return adjusted;
    }


    /**
     * Asks the entity for its validity. For any nonzero level it logs the messages against the
     * matching template and expands the tree so that the faulty row becomes visible. The result,
     * even null, is stored in validitiesByEntity and replaces an older marker.
     */
    private DocumentValidity checkEntityValidity(Entity entity) {
        DocumentValidity validity = entity.checkValid();

        if (validity != null && validity.getValidity() != 0) {
            DocumentTemplate template = null;
            if (entity.getEntityType() == EntityType.JOB ||
                    entity.getEntityType() == EntityType.PROCESS) {
                template = application.getTemplate("Job");
            } else if (entity.getEntityType() == EntityType.MILESTONE) {
                template = application.getTemplate("Milestone");
            } else if (entity.getEntityType() == EntityType.PROJECT) {
                template = application.getTemplate("Project");
            }
            currentLog.logAll(validity.createLog(template, application));
            makeTreeVisible(entity);
        }
        validitiesByEntity.put(entity, validity);
        return validity;
    }


    /**
     * Iterates over {@link #flatList} to save all entities
     * (incl. the projects) which have been changed in this view
     * (only entities which are contained in {@link #changedEntities} are saved).
     * If an entity has not been saved, it's added to unsavedEntities.
     * @param unsavedEntities the map that contains all entities that have not been saved. Must not be null.
     * @return Always true.
     */
    private boolean saveAll (Map<EntityAddress, Entity> unsavedEntities)
            throws DatastoreException, ApplicationException {
        // Project-changed notifications are buffered in the shared computation cache while saving
        // and released once every save is done.
        final ComputationCache recalculateCache =
            projectile.getComputationCache();
        recalculateCache.setProjectHasChangedIsBuffered(true);

        // first save all projects and check validity of all entities that were not changed

        for (Entity entity: flatList) {
            // A changed project is reloaded with firstOfGroup true, which keeps its view edits,
            // and then saved. A rejected project is remembered under its address.
            if (entity.getEntityType() == EntityType.PROJECT &&
                    changedEntities.contains(entity)) {
                reload(entity, true);
                if (!save(entity)) {
                    unsavedEntities.put(new EntityAddress(entity), entity);
                }
            }
            // Unchanged entities are only validated, so problems in stored data still show as
            // colored rows.
            if (!changedEntities.contains(entity)) {
                checkEntityValidity(entity);
            }
        }

        // then save all other entities that were changed in this view

        Entity lastEntity = null;
        for (final Entity entity: flatList) {
            boolean firstOfGroup = false;
            // firstOfGroup is tracked over visible rows the same way the view computed it, so
            // reload treats the same fields as locked or absent.
            if (isTreeVisible(entity) && isJobProcessMilestoneOrProject(entity)) {
                firstOfGroup = isFirstOfGroup(entity, lastEntity);
                lastEntity = entity;
            }
            if (entity.getEntityType() != EntityType.PROJECT &&
                    changedEntities.contains(entity)) {
                // reload the entity, keeping the values edited in the view
                if (isTreeVisible(entity) && isJobProcessMilestoneOrProject(entity)) {
                    // Hidden changed entities are saved as they are, without the reload step.
                    reload(entity, firstOfGroup);
                }
                if (!save(entity)) {
                    unsavedEntities.put(new EntityAddress(entity), entity);
                }
            }
        }

        // keep changed, not yet saved entities in changedEntities
        recalculateCache.unbufferProjectHasChanged();
        changedEntities.clear();
        if (unsavedEntities != null) {
            changedEntities.addAll(unsavedEntities.values());
        }

        // finally reload all visible entities

        lastEntity = null;
        // Every visible entity is reloaded, so the next build shows stored values with the view
        // edits re-applied by reload.
        for (final Entity entity: flatList) {
            if (isTreeVisible(entity) && isJobProcessMilestoneOrProject(entity)) {
                final boolean firstOfGroup = isFirstOfGroup(entity, lastEntity);
                lastEntity = entity;
                reload(entity, firstOfGroup);
            }
        }

        // Finally the ancestors of the top project are widened to cover its dates.
        checkParentStartAndEnd(topProject);
        return true;
    }


    /**
     * Reloads the entity from the datastore while keeping the values edited in the view
     * and the project plannings of its jobs.
     * @param entity The entity to reload
     * @param firstOfGroup Whether the entity is the first row of its group
     */
    private void reload (Entity entity, boolean firstOfGroup)
            throws DatastoreException {
        // Values are collected by field name. For a process they are collected per job, because
        // process fields are read from and written to its jobs.
        Map<String, Value> values = new HashMap<String, Value>();
        Map<Job, Map<String, Value>> allJobValues = new HashMap<Job, Map<String, Value>>();

        for (PlanViewColumn column: configuration.getColumns()) {
            if (column.getVisible() &&
                    column.getType() == 3) {
                FieldColumn fieldColumn = (FieldColumn) column;
                // Columns locked for this check, with the last argument true, are not captured, so
                // nothing is restored for them.
                if (fieldColumn.getLocked(entity, firstOfGroup, getViewMode(), true))
                    continue;

                // Besides editable, present fields, job rows in job mode also keep process-based
                // fields that are absent on a job row.
                if (!fieldColumn.isReadOnly(entity, firstOfGroup) &&
                        (!fieldColumn.getAbsent(entity, firstOfGroup) ||
                            (configuration.getJobMode() &&
                                entity.getEntityType() == EntityType.JOB &&
                                column instanceof ProcessBasedColumn))) {
                    String fieldName = fieldColumn.getField();
                    if (entity.getEntityType() == EntityType.PROCESS) {
                        // For a process, the Number column is handled as the jobs' ProcessNumber.
                        if (fieldName.equals("Number"))
                            fieldName = "ProcessNumber";
                        de.norvovex.pmkernel.Process process =
                            (de.norvovex.pmkernel.Process) entity;
                        for (Iterator i = process.getJobs().iterator();
                                i.hasNext(); ) {
                            final Entity job = (Job) i.next();
                            Map<String, Value> jobValues = allJobValues.get(job);
                            if (jobValues == null) {
                                jobValues = new HashMap<String, Value>();
                                allJobValues.put((Job) job, jobValues);
                            }
                            Value value = EntityUtils.getValue((Job) job, fieldName, planningColumns);
                            jobValues.put(fieldName, value);
                        }
                    } else {
                        Value value = fieldColumn.getValue(entity, planningColumns);
                        values.put(fieldName, value);
                    }
                }
            }
        }

        // copy begin and end dates and times

        values.put("BeginDatePlanning", EntityUtils.getValue(entity, "BeginDatePlanning", planningColumns));
        values.put("StartTime", EntityUtils.getValue(entity, "StartTime", planningColumns));
        if (entity.getEntityType() != EntityType.MILESTONE) {
            values.put("EndDatePlanning", EntityUtils.getValue(entity, "EndDatePlanning", planningColumns));
            values.put("EndTime", EntityUtils.getValue(entity, "EndTime", planningColumns));
        }

        // keep the ProjectPlannings across the reload

        Map<Job, ProjectPlannings> projectPlanningsByJob = null;
        // The plannings are captured before the reload, so that a calculation result survives it.
        if (entity.getEntityType() == EntityType.JOB) {
            projectPlanningsByJob = new HashMap<Job, ProjectPlannings>();
            projectPlanningsByJob.put((Job) entity, ((Job)entity).getProjectPlannings());
        } else if (entity.getEntityType() == EntityType.PROCESS) {
            projectPlanningsByJob = new HashMap<Job, ProjectPlannings>();
            for (Job job: ((de.norvovex.pmkernel.Process) entity).getJobs()) {
                projectPlanningsByJob.put(job, job.getProjectPlannings());
            }
        }
        entity.reload();

        // Restoring uses the same renaming. A BeginDatePlanning or EndDatePlanning column also
        // restores the matching time after the date.
        for (PlanViewColumn column : configuration.getColumns()) {
            if (column.getVisible() && column.getType() == 3) {
                FieldColumn fieldColumn  =(FieldColumn) column;
                String fieldName = fieldColumn.getField();
                if (entity.getEntityType() == EntityType.PROCESS) {
                    if(fieldName.equals("Number")) {
                        fieldName = "ProcessNumber";
                    }
                    de.norvovex.pmkernel.Process process =(de.norvovex.pmkernel.Process)entity;
                    for(Job job: process.getJobs()) {
                        Map<String, Value> jobValues = allJobValues.get(job);
                        if(jobValues != null) {
                            Value value = jobValues.get(fieldName);
                            if(value != null) {
                                EntityUtils.setValue(entityFactory, job, fieldName, value, planningColumns);
                            }
                        }

                    }
                } else {
                    Value value = values.get(fieldName);
                    if (value != null) {
                        fieldColumn.setValue(entityFactory, entity, value, planningColumns);
                    }
                }
                if(fieldName.equals("BeginDatePlanning")) {
                    EntityUtils.setValue(entityFactory, entity, "StartTime", values.get("StartTime"), planningColumns);
                } else if(fieldName.equals("EndDatePlanning") && entity.getEntityType() != EntityType.MILESTONE) {
                    EntityUtils.setValue(entityFactory, entity, "EndTime", values.get("EndTime"), planningColumns);
                }
            }
        }

        // copy values from values map for default fields
        EntityUtils.setValue(entityFactory, entity, "BeginDatePlanning", values.get("BeginDatePlanning"), planningColumns);
        if (entity.getEntityType() != EntityType.MILESTONE)
            EntityUtils.setValue(entityFactory, entity, "EndDatePlanning", values.get("EndDatePlanning"), planningColumns);

        // restore ProjectPlannings

        if (entity.getEntityType() == EntityType.JOB) {
            ((JobData)entity).setProjectPlannings(projectPlanningsByJob.get(entity));
        } else if (entity.getEntityType() == EntityType.PROCESS) {
            // The plannings captured before the reload are put back on the job, or on every job of
            // the process.
            for (Job job: ((de.norvovex.pmkernel.Process) entity).getJobs()) {
                ((JobData)job).setProjectPlannings(projectPlanningsByJob.get(job));
            }
        }
    }


    /**
     * Turns filled blank rows into new entities. A row counts only when Number, Description or
     * EstimatedTime holds a value. Every counted row forces a flatten, whether or not it was
     * saved.
     */
    private boolean updateModel_New()
            throws DatastoreException, ApplicationException {
        boolean forceReload = false;

        // Keys queued in the previous pass were already compacted away, so the queue starts empty.
        newEntitiesErrorCache.clearRemoveQueue();

        for (int i = 0; i < configuration.getNewEntityRowsCount(); ++i) {
            String rowKey = "NewRow_" + i + "_";

            boolean doConsiderRow = false;

            // These flags record whether Project and Occupation columns are shown, which decides
            // the defaults applied below.
            boolean hasProjectColumn = false;
            boolean hasOccupationColumn = false;

            for (PlanViewColumn column: configuration.getColumns()) {
                if (column.getType() == 3) {
                    FieldColumn fieldColumn = (FieldColumn) column;
                    if (fieldColumn.getVisible() &&
                            !fieldColumn.getAbsent(null, true) &&
                            !fieldColumn.getLocked(null, true, getViewMode(), false)) {
                        String fieldName = fieldColumn.getField();
                        final Value value =
                            document.getValue(rowKey + fieldName);

                        if (fieldName.equals("Number") ||
                                fieldName.equals("Description") ||
                                fieldName.equals("EstimatedTime"))
                            doConsiderRow |= !value.isNull();

                        if (fieldName.equals("Project"))
                            hasProjectColumn = true;

                        if (fieldName.equals("Occupation"))
                            hasOccupationColumn = true;
                    }
                }
            }

            if (doConsiderRow) {
                Map<String, Value> failedItem = new HashMap<String, Value>();
                Entity entity = null;
                final String entityTypeString =
                    document.stringValue(rowKey + "EntityType");
                // failedItem keeps everything typed, so a rejected row can be refilled on the next
                // build.
                failedItem.put("EntityType", new Value (entityTypeString));
                // The type selector decides the entity: a missing value or JOB makes a job,
                // PROJECT makes a project, and anything else makes a milestone.
                if (entityTypeString == null || entityTypeString.equals(
                            EntityType.JOB.toString())) {
                    entity = entityFactory.create(EntityType.JOB);
                } else if (entityTypeString.equals(
                            EntityType.PROJECT.toString())) {
                    entity = entityFactory.create(EntityType.PROJECT);
                } else {
                    entity = entityFactory.create(EntityType.MILESTONE);
                }

                boolean isProjectSelected = false;

                for (PlanViewColumn column: configuration.getColumns()) {
                    if (column.getType() == 1)
                        ;
                    if (column.getType() == 3) {
                        FieldColumn fieldColumn = (FieldColumn) column;

                        if (fieldColumn.getVisible() &&
                                !fieldColumn.getAbsent(null, true)
                                && !fieldColumn.getLocked(null, true, getViewMode(), false)) {
                            final Value fieldValue =
                                document.getValue(rowKey + fieldColumn.getField());

                            failedItem.put(fieldColumn.getField(), fieldValue);

                            // Only fields that the new entity's type supports are written, though
                            // every shown field is kept in failedItem.
                            if(EntityUtils.isSupported(entity.getEntityType(), fieldColumn)) {
                                fieldColumn.setValue(
                                        entityFactory,
                                        entity,
                                        fieldValue,
                                        planningColumns);

                                if (fieldColumn.getField().equals("Project") &&
                                        fieldValue != null &&
                                        !fieldValue.isNull()) {
                                    // There is no previous project, so a byte Value is passed as
                                    // the old value.
                                    isProjectSelected = true;
                                    // update project structure
                                    // (no old value exists, set to byte value)
                                    updateProjectStructure(entity, Value.create((byte)8), fieldValue);
                                }
                            }
                        }
                    }
                }

                // Without a Project column, new rows belong to the top project.
                if (!hasProjectColumn) {
                    if (entity.getEntityType() == EntityType.MILESTONE) {
                        ((Milestone) entity).setProject(topProject);
                    } else if (entity.getEntityType() == EntityType.PROJECT) {
                        ((Project) entity).setParentProject(topProject);
                    } else {
                        ((Job) entity).setProject(topProject);
                    }
                }

                // A job gets the default occupation when no Occupation column is shown and none is
                // set.
                if (entity.getEntityType() == EntityType.JOB && !hasOccupationColumn)
                    if (((Job) entity).getOccupation() == null)
                        ((JobDocument) entity).getDocument()
                            .setValue("Occupation", projectile.getDefaultOccupation());

                // mark an empty project field as error

                DocumentValidity validity = entity.checkValid();
                // When a Project column is shown but left empty, the Project field is marked at
                // level 2. A validity is created for the document if checkValid returned none, so
                // the row cannot be saved.
                if (hasProjectColumn && !isProjectSelected) {
                    if (validity == null &&
                            entity instanceof DocumentBasedEntity) {
                        Document document = ((DocumentBasedEntity) entity).getDocument();
                        validity =
                            new DocumentValidity(
                                document,
                                (byte) 2,
                                "no comment here");
                        validitiesByEntity.put(entity, validity);
                    }

                    if (validity != null)
                        validity.invalidateField(
                            "Project",
                            (byte) 2,
                            "Project must be selected");
                }

                // Rows with problems are logged, marked, and their input is kept in the error
                // cache under the row index.
                if (validity != null && validity.getValidity() != 0) {
                    DocumentTemplate template = null;
                    if (entity.getEntityType() == EntityType.JOB ||
                            entity.getEntityType() == EntityType.PROCESS) {
                        template = application.getTemplate("Job");
                    } else if (entity.getEntityType() == EntityType.PROJECT) {
                        template = application.getTemplate("Project");
                    } else if (entity.getEntityType() == EntityType.MILESTONE) {
                        template = application.getTemplate("Milestone");
                    }

                    currentLog.logAll(validity.createLog(template, application));
                    validitiesByEntity.put(entity, validity);
                    newEntitiesErrorCache.put(Integer.valueOf(i), failedItem);
                }

                // Level 0 or 1 saves the entity, recalculates its figures and queues its cache
                // entry for removal, so a saved row comes back blank with defaults.
                if (validity == null || validity.getValidity() < 2) {
                    makeTreeVisible(entity);
                    entity.save();
                    if (entity.getEntityType() == EntityType.PROCESS)
                        ((ProcessDocument) entity).recalculateFigures(
                            new FigureAgeDefinition(FigureAgeMode.VIEW_DISPLAY),
                            true, true);
                    else
                        ((DocumentBasedEntity) entity).recalculateFigures(new FigureAgeDefinition(FigureAgeMode.VIEW_DISPLAY), true, true);
                    Integer key = Integer.valueOf(i);
                    newEntitiesErrorCache.addRemoveQueue(key);
                }

                forceReload = true;
            }
        }

        // If entries exist for rows 0, 1 and 2 and row 1 saved, entries 0 and 1 remain, and the
        // old row 2 moves up to row 1.
        newEntitiesErrorCache.reorderKeys();

        return forceReload;
    }


    /**
     * Sets every listed process, job and project to the range, and every milestone to the start.
     * An entity is marked changed only when its dates differ. Both dates must be given and the
     * start must be strictly before the end. Otherwise an error is shown and nothing changes.
     */
    private void setProjectBeginEnd(Date startDate, Date endDate)
            throws DatastoreException, ApplicationException {
        if (startDate != null && endDate != null) {
            if (!startDate.before(endDate))
                showError("Error", "Dates of start and end in wrong order");
            else {
                // The start is a PersonDayTime with 0 and the end one with 1 as second argument,
                // the same pairing used for interval bounds in updateModel_TimePlanning.
                PersonDayTime start = new PersonDayTime(startDate, 0);
                PersonDayTime end = new PersonDayTime(endDate, 1);

                for (Entity entity: flatList) {
                    if (entity.getEntityType() == EntityType.PROCESS) {
                        de.norvovex.pmkernel.Process process =
                            (de.norvovex.pmkernel.Process) entity;
                        if (!process.getStartTimepoint().equals(start) ||
                                !process.getEndTimepoint().equals(end)) {
                            setChanged(process);
                        }
                        process.setStartTimepoint(start);
                        process.setEndTimepoint(end);
                    } else if (entity.getEntityType() == EntityType.JOB) {
                        Job job = (Job) entity;
                        if (!job.getStartTimepoint().equals(start) ||
                                !job.getEndTimepoint().equals(end)) {
                            setChanged(job);
                        }
                        job.setStartTimepoint(start);
                        job.setEndTimepoint(end);
                    } else if (entity.getEntityType() == EntityType.MILESTONE) {
                        Milestone milestone = (Milestone) entity;
                        if (!milestone.getTimepoint().equals(start)) {
                            setChanged(milestone);
                        }
                        milestone.setTimepoint(start);
                    } else if (entity.getEntityType() == EntityType.PROJECT) {
                        Project project = (Project) entity;
                        if (!project.getStartTimepoint().equals(start) ||
                                !project.getEndTimepoint().equals(end)) {
                            setChanged(project);
                        }
                        project.setStartTimepoint(start);
                        project.setEndTimepoint(end);
                        // A project's budgets are then aligned to the new project dates.
                        for (Budget budget:
                                project.findAllBudgets()) {
                            budget.applyProjectDates();
                        }
                    }
                }
            }
        } else
            showError(
                "ProjectPlanning",
                "Begin and end may not be null");
    }


    /**
     * Builds a small dialog on the given parameter document. It has ChartPeriod, Start, End and
     * Display rows, a blank row, and an OK button whose command is "StartChart_" plus the chart
     * type, such as "StartChart_4". This view is its action listener, so the button and the period
     * confirmation both reach actionPerformed.
     */
    private View createChartFilterView (
            Document parameterData, byte chartType) {
        final View inputDialog =
            application.getViewManager().createView();
        inputDialog.setComponentSpacing(3);
        inputDialog.setCaption(application.getCaption("Input"));
        inputDialog.setDocument(parameterData);
        inputDialog.setActionListener(this);

        int row = 1;
        // Component kind 1 is used for labels and kind 3 for inputs. Column 1 holds the label and
        // column 3 the field.
        ViewComponent component =
            inputDialog.createViewComponent(
                (byte) 1,
                "Label_ChartPeriod",
                1,
                row,
                1,
                1);
        ((LabelComponent)component).setCaption(
            application.getCaption("Document", "ChartPeriod"));
        inputDialog.install(component);
        component =
            inputDialog.createViewComponent(
                (byte) 3,
                "ChartPeriod",
                3,
                row,
                1,
                1);
        inputDialog.install(component);

        row++;
        component =
            inputDialog.createViewComponent(
                (byte) 1,
                "Label_Start",
                1,
                row,
                1,
                1);
        ((LabelComponent)component).setCaption(
            application.getCaption("Start"));
        inputDialog.install(component);
        component =
            inputDialog.createViewComponent(
                (byte) 3,
                "Start",
                3,
                row,
                1,
                1);
        inputDialog.install(component);

        row++;
        component =
            inputDialog.createViewComponent(
                (byte) 1,
                "Label_End",
                1,
                row,
                1,
                1);
        ((LabelComponent)component).setCaption(
            application.getCaption("End"));
        inputDialog.install(component);
        component =
            inputDialog.createViewComponent(
                (byte) 3,
                "End",
                3,
                row,
                1,
                1);
        inputDialog.install(component);

        row++;
        component =
            inputDialog.createViewComponent(
                (byte) 1,
                "Label_Display",
                1,
                row,
                1,
                1);
        ((LabelComponent)component).setCaption(
            application.getCaption("Display"));
        inputDialog.install(component);
        component =
            inputDialog.createViewComponent(
                (byte) 3,
                "Display",
                3,
                row,
                1,
                1);
        inputDialog.install(component);

        // row += 2 leaves an empty line before the button.
        row += 2;
        // Kind 2 is the button. It is cast to LabelComponent for its caption and to
        // ButtonComponent for its action.
        component =
            inputDialog.createViewComponent(
                (byte) 2,
                "Button_OK",
                3,
                row,
                1,
                1);
        ((LabelComponent)component).setCaption(
            application.getCaption("OK"));
        ((ButtonComponent)component).setOnAction(
            "actionEvent:StartChart_" + chartType);
        inputDialog.install(component);

        return inputDialog;
    }


    /**
     * Used for the calculation and Gantt buttons and to filter evaluation actions.
     */
    private boolean checkAccess(AccessControlKey key) {
        return application.getAcl().enabledOrNull(key, true);
    }


    /**
     * Callback after a timing was edited elsewhere. It reloads from the datastore, which resets
     * wasCalculated, and rebuilds.
     */
    public void projectTimingChanged() {
        reloadData();
        installAll(null);
    }


    /**
     * Callback after a timing was deleted elsewhere, handled like a change.
     */
    public void projectTimingDeleted() {
        reloadData();
        installAll(null);
    }


    /**
     * Callback after data changed elsewhere, handled the same way.
     */
    public void dataHasChanged() {
        reloadData();
        installAll(null);
    }


    /**
     * Returns the name of a per-job collection, "ProjectPlanning_EmployeesForJob_" plus the job
     * id. It holds the employees suitable for the job's occupation in a plannable state, plus the
     * job's own employee. The name is cached in suitableEmployees until calculateWorkloads clears
     * it. Each call records the job for workload calculation.
     */
    private String getSuitableEmployees (
            Job job,
            ComputationCache computationCache) {
        jobsForWorkLoad.add(job);

        String collectionName = suitableEmployees.get(job);

        if (collectionName == null) {
            final Occupation occupation = job.getOccupation();
            collectionName = "ProjectPlanning_EmployeesForJob_" + job.getId();
            final ValueList collection =
                application.getCollectionManager().getCollection(collectionName);

            collection.clear();

            final Set plannableEmployeeStates =
                projectile.getPlannableEmployeeStates();

            final Set<Employee> employees =
                occupation.getSuitableEmployees(plannableEmployeeStates);
            employees.add(job.getEmployee());

            for (Employee employee : employees) {
                final DocumentLink employeeLink =
                    ((EmployeeDocument) employee).getDocument().createDocumentLink();

                // Workloads exist only after calculateWorkloads. The caption then shows load,
                // estimated load and maximum as percentages rounded to one decimal, so loads of
                // 0.5, 0.75 and 1.2 read as 50, 75 and 120 percent.
                WorkLoadInfo workLoad =
                    (WorkLoadInfo) workLoadsByJobAndEmployee.get(job, employee);
                if (workLoad != null) {
                    String workLoadCaption =
                        application.getCaption(employeeLink, false) +
                        " " +
                        Value.round(
                            workLoad.getLoad() * 100, 1) +
                        "% | " +
                        Value.round(
                            workLoad.getEstimatedLoad() * 100, 1) +
                        "% " +
                        "(" + Value.round(workLoad.getMaxLoad() * 100, 1) + "%)";
                        employeeLink.setTempCaption(workLoadCaption);
                }

                collection.add(new Value (employeeLink));
            }
            collection.sort(new ValueComparator(application));

            suitableEmployees.put(job, collectionName);
        }

        return collectionName;
    }


    /**
     * Numbers rows in install order. The key uses the map size before the entity is added, so the
     * first row is "Row_0_" and the next "Row_1_". This is why updateModel can rebuild keys from
     * an index.
     */
    private String createRowKey(Entity entity) {
        final String result = "Row_" + entitiesByRowKey.size() + "_";
        entitiesByRowKey.put(result, entity);
        return result;
    }


    /**
     * Builds the same key as the entity overload without registering anything.
     */
    private String createRowKey(int rowIndex) {
        return "Row_" + rowIndex + "_";
    }


    /**
     * Returns null for keys not created in the last build, which includes every "NewRow_" key.
     */
    private Entity getEntityForRowKey(String rowKey) {
        return entitiesByRowKey.get(rowKey);
    }


    /**
     * Saves the timing changes collected during the row loop. Returns whether any timing was saved
     * or replaced, which forces a reload.
     */
    private boolean updateModel_Timings(
            Set<Entity> timingSources,
            Set<Entity> timingTargets,
            Set<ProjectTiming> addedTimings,
            Set<ProjectTiming> removedTimings)
            throws ApplicationException, DatastoreException {
        boolean reloadData = false;

        if (configuration.getTimingEditMode() ==
                TimingEditMode.CHECKBOXES) {
            // Checkbox mode acts only when an Order is chosen. Without one the ticks are ignored.
            String order = document.stringValue("Order");
            if (order != null) {
                // An entity ticked as both source and target stops the whole update with an error
                // before anything is saved.
                for (Iterator i = timingSources.iterator(); i.hasNext();) {
                    Entity source = (Entity) i.next();
                    if (timingTargets.contains(source)) {
                        String entityCaption = source.getCaption(true);
                        LocalizedString message =
                            new LocalizedString (
                                "Error",
                                "Could not create ProjectTimings: entity was " +
                                "set both source and target: '$0'",
                                entityCaption);
                        throw new ApplicationException(message);
                    }
                }

                // Every source is linked to every target, so two sources and three targets give
                // six timings.
                for (Iterator i = timingSources.iterator(); i.hasNext();) {
                    Entity sourceEntity = (Entity) i.next();

                    Linkable source = null;
                    if (sourceEntity.getEntityType() == EntityType.JOB)
                        source = ((Job) sourceEntity).getProcess();
                    else
                        source = (Linkable) sourceEntity;

                    for (Iterator j = timingTargets.iterator();
                            j.hasNext();) {
                        Entity targetEntity = (Entity) j.next();

                        Linkable target = null;
                        if (targetEntity.getEntityType() == EntityType.JOB)
                            target = ((Job) targetEntity).getProcess();
                        else
                            target = (Linkable) targetEntity;

                        // existing ProjectTimings are updated, not duplicated, i.e. if the timing already exists just the Order is changed.

                        ProjectTiming timing =
                            (ProjectTiming) entityFactory.create(
                                EntityType.PROJECT_TIMING);
                        timing.setSource(source);
                        timing.setTarget(target);

                        // The new timing's address is looked up among the source's outgoing
                        // timings. A match is used instead, so only the order of the existing
                        // timing changes.
                        final EntityAddress timingAddress =
                            new EntityAddress (timing);
                        EntityList outgoing = null;
                        if (source.getEntityType() == EntityType.PROCESS) {
                            outgoing =
                                ((de.norvovex.pmkernel.Process) source).
                                    getOutgoingTimings();
                        } else {
                            outgoing =
                                ((Milestone) source).getOutgoingTimings();
                        }
                        int index = de.norvovex.pmkernel.util.EntityUtils.find(outgoing, timingAddress);
                        if (index != -1) {
                            timing = (ProjectTiming) outgoing.getEntity(index);
                        }

                        timing.setProjectOrder(order);

                        DocumentValidity validity = timing.checkValid();
                        if (validity != null && validity.getValidity() != 0) {
                            DocumentTemplate template = application.getTemplate("ProjectTiming");
                            currentLog.logAll(
                                validity.createLog(template, application));

                            // In job mode a process has no row of its own, so the error marker
                            // goes on its first job.
                            Entity errorEntity = source;
                            if (errorEntity.getEntityType() == EntityType.PROCESS &&
                                    configuration.getJobMode())
                                errorEntity = ((de.norvovex.pmkernel.Process) errorEntity).getJobs().getEntity(0);
                            validitiesByEntity.put(errorEntity, validity);
                        }

                        if (validity == null || validity.getValidity() < 2) {
                            timing.save();

                            reloadData = true;
                        }
                    }
                }
            }
        } else {
            // Removals run before additions.
            for (ProjectTiming projectTiming : removedTimings)
                projectTiming.remove();

            for (ProjectTiming projectTiming : addedTimings) {

                DocumentValidity validity = projectTiming.checkValid();
                if (validity != null && validity.getValidity() != 0) {
                    DocumentTemplate template = application.getTemplate("ProjectTiming");
                    currentLog.logAll(
                        validity.createLog(template, application));

                    // The marker goes to the row the user typed into: the target in predecessor
                    // mode and the source in successor mode.
                    Entity errorEntity =
                        configuration.getTimingEditMode() == TimingEditMode.PREDECESSORS ?
                            projectTiming.getTarget() :
                            projectTiming.getSource();
                    if (errorEntity.getEntityType() == EntityType.PROCESS &&
                            configuration.getJobMode()) {
                        errorEntity = ((de.norvovex.pmkernel.Process) errorEntity).getJobs().getEntity(0);
                    }
                    validitiesByEntity.put(errorEntity, validity);
                }

                if (validity == null || validity.getValidity() < 2) {
                    try {
                        // If saving fails with a DatastoreException, a new timing with the same
                        // ends, order, days per week, limits and note is saved instead.
                        projectTiming.save();
                    } catch (DatastoreException ex) {
                        // if saving fails, save a new ProjectTiming
                        // with the same values instead
                        ProjectTiming changedProjectTiming =
                            new ProjectTimingDocument(
                                projectTiming.getSource(),
                                projectTiming.getTarget(),
                                application.getDefaultDatastore());
                        changedProjectTiming.setProjectOrder(
                            projectTiming.getProjectOrder());
                        changedProjectTiming.setDaysPerWeek(
                            projectTiming.getDaysPerWeek());
                        changedProjectTiming.setMaxTime(
                            projectTiming.getMaxTime());
                        changedProjectTiming.setMinTime(
                            projectTiming.getMinTime());
                        changedProjectTiming.setNote(
                            projectTiming.getNote());
                        changedProjectTiming.save();
                    }

                    reloadData = true;
                }
            }
        }

        return reloadData;
    }


    /**
     * Lays out two lines: captions above, then Begin, a dash, End, a spacer and Order. Skipping
     * three cells after the first caption puts the Order caption above the Order field in the
     * fifth cell.
     */
    private void installTools_Gantt() {
        Geometry g = new Geometry(1, 1, -1, 0);
        addLabel(
            g = g.next(),
            application.getCaption("ProjectPlanning", "ProjectTimePeriod"),
            "ToolsTable");

        g = g.next().next().next();
        addLabel(
            g = g.next(),
            application.getCaption("Document", "ProjectOrder"),
            "ToolsTable");

        g = g.newLine().move(-1, 0);
        addField(g = g.next(), "Begin", "ToolsTable");
        addLabel(g = g.next(), " - ", "ToolsTable");
        addField(g = g.next(), "End", "ToolsTable");
        addSpace(g = g.next(), "ToolsTable").setWidth("20");
        addField(g = g.next(), "Order", "ToolsTable");
        addSpace(g = g.next(), "ToolsTable").setWidth("20");
    }


    /**
     * Uses the same two-line layout. Skipping five cells puts the DetailLevel caption in the
     * seventh cell, above the DetailLevel field that follows selection, spacer, start, dash, end
     * and spacer.
     */
    private void installTools_TimePlanning() {
        Geometry g = new Geometry(1, 1, -1, 0);
        addLabel(
            g = g.next(),
            application.getCaption("ProjectPlanning", "DateRange"),
            "ToolsTable");

        g = g.next().next().next().next().next();
        addLabel(
            g = g.next(),
            application.getCaption("ProjectPlanning", "DetailLevel"),
            "ToolsTable");

        g = g.newLine().move(-1, 0);
        addField(g = g.next(), "DateRangeSelection", "ToolsTable");
        addSpace(g = g.next(), "ToolsTable").setWidth("20");
        addField(g = g.next(), "DateRangeStart", "ToolsTable");
        addLabel(g = g.next(), " - ", "ToolsTable");
        addField(g = g.next(), "DateRangeEnd", "ToolsTable");
        addSpace(g = g.next(), "ToolsTable").setWidth("20");
        addField(g = g.next(), "DetailLevel", "ToolsTable");
    }


    public byte getDateRangeSelection() {
        return dateRangeSelection;
    }


    public void setDateRangeSelection(byte dateRangeSelection) {
        this.dateRangeSelection = dateRangeSelection;
    }


    public Date getDateRangeStart() {
        return dateRangeStart;
    }


    /**
     * Setting a date does not rebuild the interval list. Callers run createTimePlanningIntervals
     * afterwards.
     */
    public void setDateRangeStart(Date dateRangeStart) {
        this.dateRangeStart = dateRangeStart;
    }


    public Date getDateRangeEnd() {
        return dateRangeEnd;
    }


    public void setDateRangeEnd(Date dateRangeEnd) {
        this.dateRangeEnd = dateRangeEnd;
    }


    /**
     * Registers fixed choice lists under application-wide names used by the tool and row fields.
     * They cover view modes 0 and 1, date range entries 1 to 21, detail levels 1 to 5, column
     * names, entity types, priority, consumption, timing edit and timing color modes.
     */
    private void setupCollections() {
        String name = "ProjectPlanningViewModes";
        ValueList collection = new ValueListImpl();
        collection.add(Value.create(0));
        collection.add(Value.create(1));
        application.getCollectionManager().put(name, collection);

        name = "DateRanges";
        collection = new ValueListImpl();
        collection.add(Value.create(1));
        collection.add(Value.create(2));
        collection.add(Value.create(3));
        collection.add(Value.create(4));
        collection.add(Value.create(5));
        collection.add(Value.create(6));
        collection.add(Value.create(7));
        collection.add(Value.create(8));
        collection.add(Value.create(9));
        collection.add(Value.create(10));
        collection.add(Value.create(11));
        collection.add(Value.create(12));
        collection.add(Value.create(13));
        collection.add(Value.create(14));
        collection.add(Value.create(15));
        collection.add(Value.create(16));
        collection.add(Value.create(17));
        collection.add(Value.create(18));
        collection.add(Value.create(19));
        collection.add(Value.create(20));
        collection.add(Value.create(21));
        application.getCollectionManager().put(name, collection);

        name = "DateDetailLevels";
        collection = new ValueListImpl();
        collection.add(Value.create(1));
        collection.add(Value.create(2));
        collection.add(Value.create(3));
        collection.add(Value.create(4));
        collection.add(Value.create(5));
        application.getCollectionManager().put(name, collection);

        name = "ProjectPlanningColumns";
        collection = new ValueListImpl();
        collection.add(Value.create("EntityTypeIcon"));
        collection.add(Value.create("FixedField"));
        collection.add(Value.create("NumberField"));
        collection.add(Value.create("DescriptionField"));
        collection.add(Value.create("EstimatedTimeField"));
        collection.add(Value.create("BeginDatePlanningField"));
        collection.add(Value.create("EndDatePlanningField"));
        collection.add(Value.create("ProjectField"));
        collection.add(Value.create("EmployeeField"));
        collection.add(Value.create("PhaseField"));
        collection.add(Value.create("PriorityField"));
        collection.add(Value.create("ExternalField"));
        collection.add(Value.create("AutoReleaseForTTField"));
        collection.add(Value.create("ResourceField"));
        collection.add(Value.create("ProbabilityField"));
        collection.add(Value.create("ProgressCalculationField"));
        application.getCollectionManager().put(name, collection);

        name = "ProjectPlanningEntityTypes";
        collection = new ValueListImpl();
        collection.add(Value.create(EntityType.PROJECT.toString()));
        collection.add(Value.create(EntityType.JOB.toString()));
        collection.add(Value.create(EntityType.MILESTONE.toString()));
        application.getCollectionManager().put(name, collection);

        name = "ProjectPlanningPriorityModes";
        collection = new ValueListImpl();
        collection.add(Value.create(PriorityMode.HIGH_MILESTONE_DEPENDENCY_FIRST.toString()));
        collection.add(Value.create(PriorityMode.LOW_MILESTONE_DEPENDENCY_FIRST.toString()));
        collection.add(Value.create(PriorityMode.MORE_ADVANCED_FIRST.toString()));
        collection.add(Value.create(PriorityMode.LESS_ADVANCED_FIRST.toString()));
        collection.add(Value.create(PriorityMode.BIGGER_FIRST.toString()));
        collection.add(Value.create(PriorityMode.SMALLER_FIRST.toString()));
        application.getCollectionManager().put(name, collection);

        name = "ProjectPlanningConsumptionModes";
        collection = new ValueListImpl();
        collection.add(Value.create(ConsumptionMode.GREEDY.toString()));
        collection.add(Value.create(ConsumptionMode.COOPERATIVE.toString()));
        application.getCollectionManager().put(name, collection);

        name = "TimingEditModes";
        collection = new ValueListImpl();
        collection.add(Value.create(TimingEditMode.CHECKBOXES.toString()));
        collection.add(Value.create(TimingEditMode.PREDECESSORS.toString()));
        collection.add(Value.create(TimingEditMode.SUCCESSORS.toString()));
        application.getCollectionManager().put(name, collection);

        name = "TimingColorModes";
        collection = new ValueListImpl();
        collection.add(Value.create(TimingColorMode.NONE.toString()));
        collection.add(Value.create(TimingColorMode.MILESTONE_LINKS.toString()));
        collection.add(Value.create(TimingColorMode.JOB_LINKS.toString()));
        collection.add(Value.create(TimingColorMode.ALL.toString()));
        application.getCollectionManager().put(name, collection);
    }


    /**
     * Refills AllowedEvaluationActions with the evaluation numbers whose ACL key passes
     * checkAccess. It runs on every build, so ACL changes show after the next redisplay.
     */
    private void prepareActionCollection() {
        final CollectionManager collectionManager =
            application.getCollectionManager();
        final ValueList allowedActions =
            collectionManager.getCollection("AllowedEvaluationActions");
        allowedActions.clear();

        for (Iterator i = evaluationActions.keySet().iterator();
                i.hasNext();) {
            final Object key = i.next();
            final AccessControlKey e = evaluationActions.get(key);
            boolean allowed = checkAccess(e);
            if (allowed) {
                final Integer keyInteger = (Integer) key;
                final int v = keyInteger.intValue();
                allowedActions.add(new Value (v));
            }
        }
    }


    /**
     * Adds the tool fields and their properties to the freshly cleared document. Only the fields
     * of the current view mode are added: Begin, End and Order for mode 0, and range selection,
     * detail level and range dates for mode 1. A DuplicateValueException from any addValue skips
     * the remaining fields.
     */
    private void installToolValues() {
        try {
            // UserConfiguration starts as a byte value and becomes the configuration's link when
            // the configuration is document-based.
            document.addValue(
                "UserConfiguration",
                Value.create((byte) 8),
                false);
            if (configuration instanceof DocumentBasedConfiguration) {
                document.setValue(
                    "UserConfiguration",
                    ((DocumentBasedConfiguration) configuration).getDocument().createDocumentLink());
            }
            document.setProperty(
                "UserConfiguration",
                "OnConfirm",
                Value.create(
                    "actionEvent:ConfirmUserConfiguration"));
            document.setProperty(
                "UserConfiguration",
                "Collection",
                Value.create(
                    "ProjectPlanning_UserConfigurations"));
            document.setProperty(
                "UserConfiguration",
                "ShowPaste",
                Value.create(false));
            document.setProperty(
                "UserConfiguration",
                "ShowRemove",
                Value.create(false));
            // Marked unchanged so that confirmUserConfiguration without force sees no new
            // selection after a rebuild.
            document.getValue("UserConfiguration").setUnchanged();

            document.addValue(
                "ProjectPlanningViewMode",
                Value.create((int) getViewMode()),
                false);
            document.setProperty(
                "ProjectPlanningViewMode",
                "OnConfirm",
                Value.create(
                    "actionEvent:ConfirmViewMode"));
            document.setProperty(
                "ProjectPlanningViewMode",
                "Collection",
                Value.create("ProjectPlanningViewModes"));

            document.addValue(
                "ProjectPlanningDurationFormat",
                Value.create((int) configuration.getDurationFormat()),
                false);
            document.setProperty(
                "ProjectPlanningDurationFormat",
                "OnConfirm",
                Value.create(
                    "actionEvent:ConfirmDurationFormat"));
            document.setProperty(
                "ProjectPlanningDurationFormat",
                "Collection",
                Value.create("DurationFormats"));
            document.setProperty(
                "ProjectPlanningDurationFormat",
                "CaptionsCategory",
                Value.create("Value.DurationFormat"));

            document.addValue(
                "ApplyEmployeeRestrictions",
                new Value(applyEmployeeRestrictions),
                false);

            prepareActionCollection();
            // The evaluation selector starts at action 1, the structure chart.
            document.addValue(
                "ProjectPlanningEvaluationAction",
                new Value((byte) 1),
                false);
            document.setProperty(
                "ProjectPlanningEvaluationAction",
                "OnConfirm",
                Value.create(
                    "actionEvent:TriggerEvaluation"));
            document.setProperty(
                "ProjectPlanningEvaluationAction",
                "Collection",
                Value.create(
                    "AllowedEvaluationActions"));
            document.setProperty(
                "ProjectPlanningEvaluationAction",
                "CaptionsCategory",
                Value.create(
                    "Value.ProjectPlanningEvaluationActions"));

            if (getViewMode() == 0) {
                document.addValue(
                    "Begin",
                    new Value(new DateTime(topProject.getProjectBeginDatePlanning()), (byte) 4),
                    false);
                document.addValue(
                    "End",
                    new Value(new DateTime(topProject.getProjectEndDatePlanning()), (byte) 4),
                    false);
                document.addValue(
                    "Order",
                    new Value(configuration.getOrder()),
                    false);
                document.setProperty("Order", "Collection", new Value("ProjectOrder"));

                // Confirming End runs SetProjectBeginEnd, which reads both Begin and End.
                document.setProperty("End", "OnConfirm", new Value ("actionEvent:SetProjectBeginEnd"));
            } else if (getViewMode() == 1) {
                String name = "DateRangeSelection";
                document.addValue(
                    name,
                    Value.create((int) getDateRangeSelection()),
                    false);
                document.setProperty(
                    name,
                    "Collection",
                    Value.create("DateRanges"));
                document.setProperty(
                    name,
                    "CaptionsCategory",
                    Value.create("DateRanges"));
                document.setProperty(
                    name,
                    "OnConfirm",
                    Value.create(
                        "actionEvent:ConfirmDateRangeSelection"));

                name = "DetailLevel";
                int detailLevel = configuration.getDetailLevel();
                // A detail level that DateUtils cannot convert is shown as 3 instead.
                try {
                    DateUtils.old2newTimeInterval((byte) detailLevel);
                } catch (Exception e) {
                    detailLevel = 3;
                }
                document.addValue(
                    name,
                    Value.create(detailLevel),
                    false);
                document.setProperty(
                    name,
                    "Collection",
                    Value.create(
                        "DateDetailLevels"));
                document.setProperty(
                    name,
                    "CaptionsCategory",
                    Value.create(
                        "DateIntervals"));
                document.setProperty(
                    name,
                    "OnConfirm",
                    Value.create(
                        "actionEvent:ConfirmDetailLevel"));

                // The range defaults to the project's planning dates the first time.
                if (getDateRangeStart() == null) {
                    setDateRangeStart(topProject.getProjectBeginDatePlanning());
                    setDateRangeEnd(topProject.getProjectEndDatePlanning());
                }

                Value value =
                    new Value(
                        new DateTime(getDateRangeStart()), (byte) 4);
                document.addValue(
                    "DateRangeStart",
                    value,
                    false);
                value =
                    new Value(
                        new DateTime(getDateRangeEnd()), (byte) 4);
                document.addValue(
                    "DateRangeEnd",
                    value,
                    false);
                document.setProperty(
                    "DateRangeEnd",
                    "OnConfirm",
                    Value.create(
                        "actionEvent:ConfirmDateRange"));
            }
        } catch (DuplicateValueException ex) {
            ;
        }
    }


    /**
     * Recomputes the interval list from dateRangeStart, dateRangeEnd and the detail level. Levels
     * that cannot be converted are logged and treated as monthly. Both dates must be set before
     * this runs.
     */
    private void createTimePlanningIntervals() {
        try {
            timePlanningIntervalsType =
                DateUtils.old2newTimeInterval(
                    configuration.getDetailLevel());
        } catch (Exception ex) {
            application.log(ex);
            timePlanningIntervalsType = TimeInterval.MONTHLY;
        }
        timePlanningIntervals =
            DateUtils.createIntervals(
                dateRangeStart,
                dateRangeEnd,
                timePlanningIntervalsType);
    }


    /**
     * Picks the header date format for the detail level, or the monthly format when the level
     * cannot be converted.
     */
    private void createIntervalDateFormat() {
        TimeInterval interval = TimeInterval.MONTHLY;
        try {
            interval = DateUtils.old2newTimeInterval(configuration.getDetailLevel());
        } catch (Exception ex) {
            application.log(ex);
        }
        intervalDateFormat =
            DateUtils.createDateFormat(
                interval,
                application);
    }


    /**
     * Moves the range start back to the project's planning begin while the end stays.
     */
    public void scrollFirst (ActionEvent actionEvent, View view)
            throws BaseException {
        boolean forceRedisplay = updateModel(true);

        setDateRangeStart(topProject.getProjectBeginDatePlanning());
        createTimePlanningIntervals();

        if (forceRedisplay)
            flatten();
        installAll(null);
    }


    /**
     * Moves the range end to the project's planning end while the start stays.
     */
    public void scrollLast (ActionEvent actionEvent, View view)
            throws BaseException {
        boolean forceRedisplay = updateModel(true);

        setDateRangeEnd(topProject.getProjectEndDatePlanning());
        createTimePlanningIntervals();

        if (forceRedisplay)
            flatten();
        installAll(null);
    }


    /**
     * Extends the range by one interval on the left. The interval before the first shown one
     * provides the new start, and the end stays where it was.
     */
    public void scrollLeft (ActionEvent actionEvent, View view)
            throws BaseException {
        boolean forceRedisplay = updateModel(true);

        final TimePeriod leftMost =
            timePlanningIntervals.get(0);
        TimeInterval interval = TimeInterval.MONTHLY;
        try {
            interval =
                DateUtils.old2newTimeInterval(configuration.getDetailLevel());
        } catch (Exception ex) {
            application.log(ex);
        }
        final TimePeriod left =
            DateUtils.findPreviousInterval(
                leftMost.getStart().getTime(),
                interval);

        setDateRangeStart(left.getStart().getTime());
        createTimePlanningIntervals();

        if (forceRedisplay)
            flatten();
        installAll(null);
    }


    /**
     * Extends the range by one interval on the right, taking the end of the interval after the
     * last shown one.
     */
    public void scrollRight (ActionEvent actionEvent, View view)
            throws BaseException {
        boolean forceRedisplay = updateModel(true);

        final TimePeriod rightMost =
            timePlanningIntervals.get(timePlanningIntervals.size() - 1);
        TimeInterval interval = TimeInterval.MONTHLY;
        try {
            interval =
                DateUtils.old2newTimeInterval(configuration.getDetailLevel());
        } catch (Exception ex) {
            application.log(ex);
        }

        final TimePeriod right =
            DateUtils.findNextInterval(
                rightMost.getStart().getTime(),
                interval);

        setDateRangeEnd(right.getEnd().getTime());
        createTimePlanningIntervals();

        if (forceRedisplay)
            flatten();
        installAll(null);
    }


    /**
     * Replaces the displayed root, drops pending changes and rebuilds without reloading from the
     * datastore.
     */
    protected void setTopProject(Project project) {
        topProject = project;

        changedEntities.clear();

        flatten();
        installAll(null);
    }


    /**
     * Writes one caption cell per visible column in configuration order, matching the cells that
     * installRow creates, and then the mode-specific header. The entity type column spans two
     * cells, like the indent table and delete button of an entity row.
     */
    private void installHeader(int startX, int startY) {
        Geometry g = new Geometry(1, 1, startX - 1, startY);
        // The first column that is not the employee column gets the expand and collapse buttons
        // instead of its caption.
        boolean isFirstColumn = true;

        for (PlanViewColumn column: configuration.getColumns()) {
            if (!column.getVisible())
                continue;

            Geometry gc = g = g.next();

            if (column instanceof EntityTypeColumn)
                gc = new Geometry(2, 1, g.getX(), g.getY());

            String caption = column.getCaption().toString(application);
            // Time columns append the localized duration format name in brackets, profitability
            // adds a percent sign, and external price adds the default currency symbol.
            if(column.isTimeColumn())
                caption += " [" + application.getCaption("Value.DurationFormat", "" + configuration.getDurationFormat()) + "]";
            if(column instanceof ProfitabilityColumn)
                caption += " [%]";
            if(column instanceof ExternalPriceColumn) {
                String currencySymbol = projectile.getDefaultCurrency().stringValue("PrintConstant");
                caption += " [" + currencySymbol + "]";
            }
            if (column instanceof EmployeeColumn) { // EMPLOYEE
                ViewComponent c = addTable("EmployeeColumnHeaderTable", gc, null);
                c.setBackgroundColor(listHeaderColor);
                ((TableComponent) c).setComponentSpacing(2);
                Geometry gt = new Geometry(1, 1, -1, 0);

                // In suitable-employee mode the header offers switching back and computing
                // workloads, and the caption gains the load legend.
                if (showSuitableEmployees) {
                    c = addButton(
                        gt = gt.next(),
                        null,
                        "group_b1_lightgray_22.gif",
                        application.getCaption("ProjectPlanning", "Show all employees"),
                        "actionEvent:ToggleCapacity",
                        "EmployeeColumnHeaderTable");
                    c.setBackgroundColor(listHeaderColor);

                    c = addButton (
                        gt = gt.next(),
                        null,
                        "workload_b1_lightgray_22.gif",
                        application.getCaption("ProjectPlanning", "Calculate workload"),
                        "actionEvent:CalculateWorkloads",
                        "EmployeeColumnHeaderTable");
                    c.setBackgroundColor(listHeaderColor);
                } else {
                    c = addButton(
                        gt = gt.next(),
                        null,
                        "suitable_employee_b1_lightgray_22.gif",
                        application.getCaption("ProjectPlanning", "Show suitable employees"),
                        "actionEvent:ToggleCapacity",
                        "EmployeeColumnHeaderTable");
                }
                c.setBackgroundColor(listHeaderColor);

                if (showSuitableEmployees)
                    caption += "<br/>" +
                               application.getCaption("ProjectPlanning", "Load | estim. Load (max. Load)");
                c = addLabel(gt = gt.next(), caption, "EmployeeColumnHeaderTable");
                c.setBackgroundColor(listHeaderColor);
            } else if (isFirstColumn) {
                installCollapseTreeTable(gc);
                isFirstColumn = false;
            } else {
                ViewComponent c = addLabel(gc, caption, null);
                c.setBackgroundColor(listHeaderColor);
            }
        }

        g = g.next();

        if (getViewMode() == 0) {
            installHeader_Gantt(g.getX(), g.getY());
        } else if (getViewMode() == 1) {
            installHeader_TimePlanning(g.getX(), g.getY());
        }
    }


    /**
     * Two small plus and minus buttons in one table, firing ExpandTree and CollapseTree.
     */
    private void installCollapseTreeTable(Geometry gc) {
        ViewComponent c = addTable("ExpandTable", gc, null);
        c.setBackgroundColor(listHeaderColor);
        Geometry local = new Geometry(1, 1, 0, 0);
        c = addButton(
                local,
                "",
                "menu_plus_i0_9.gif",
                application.getCaption("ProjectPlanning", "Expand Tree"),
                "actionEvent:ExpandTree",
                "ExpandTable");
        c.setBackgroundColor(listHeaderColor);
        local = new Geometry(1, 1, 1, 0);
        c = addButton(
                local,
                "",
                "menu_minus_i0_9.gif",
                application.getCaption("ProjectPlanning", "Collapse Tree"),
                "actionEvent:CollapseTree",
                "ExpandTable");
        c.setBackgroundColor(listHeaderColor);
    }


    /**
     * Expands every project that got an id in the last build. allEntitiesById holds all listed
     * entities, so hidden subprojects are expanded too.
     */
    public void expandTree (ActionEvent actionEvent, View view) {
        expandedProjects.clear();

        Iterator i = allEntitiesById.values().iterator();
        while (i.hasNext()) {
            Object entity = i.next();
            if (entity instanceof Project)
                expandedProjects.add((Project) entity);
        }

        flatten();
        installAll(null);
    }


    /**
     * Empties expandedProjects, including the top project, so only the top project row stays
     * visible.
     */
    public void collapseTree (ActionEvent actionEvent, View view) {
        expandedProjects.clear();

        flatten();
        installAll(null);
    }


    /**
     * Project charts 11 to 16, except 14, go through showProjectChart. 14 runs MTA directly, the
     * other numbers call their own handler, and unknown numbers do nothing.
     */
    public void triggerEvaluation (ActionEvent actionEvent, View view)
            throws BaseException {
        int selection =
            document.intValue("ProjectPlanningEvaluationAction");
        if (selection >= 11 &&
                selection <= 16 &&
                selection != 14) {
            showProjectChart(actionEvent, view, selection);
            return;
        }
        switch (selection) {
            case 1 :
                showStructureChart(actionEvent, view);
                break;
            case 2 :
                showCriticalPathPlanning(actionEvent, view);
                break;
            case 3 :
                showProducingChart2(actionEvent, view);
                break;
            case 4 :
                showCapacityChart2(actionEvent, view);
                break;
            case 5 :
                showCalendarOverviewChart2(actionEvent, view);
                break;
            case 14 :
                showMTAChart(actionEvent, view);
                break;
            case 6 :
                showGanttDelta(actionEvent, view);
                break;
            case 7 :
                showEarnedValueChart(actionEvent, view);
                break;
            case 17 :
                showUtilizationChart(actionEvent, view);
                break;
            default :
                break;
        }
    }


    /**
     * Builds a ProjectChart document with the top project as input. Types 11, 12, 13 and 16 get no
     * date frame, while 14 and 15 receive the project's planning dates. Types 14 to 16 request an
     * image.
     */
    public void showProjectChart (ActionEvent actionEvent, View view, int selection)
            throws BaseException {
        final boolean forceRedisplay = updateModel(true);
        if (forceRedisplay) {
            flatten();
            installAll(null);
        }

        Document parameters = application.createDocument("ProjectChart");
        parameters.setValue("ChartAction", "dummy");
        boolean setDateFrame = true;
        switch (selection) {
            case 11:
                parameters.setValue("WithImage", false);
                setDateFrame = false;
                break;
            case 12:
                parameters.setValue("WithImage", false);
                setDateFrame = false;
                break;
            case 13:
                parameters.setValue("WithImage", false);
                setDateFrame = false;
                break;
            case 14:
                parameters.setValue("WithImage", true);
                break;
            case 15:
                parameters.setValue("WithImage", true);
                break;
            case 16:
                parameters.setValue("WithImage", true);
                setDateFrame = false;
                break;
        }

        ValueList inputData = new ValueListImpl(application);
        inputData.add(new Value (new DocumentLink("Default", "Project", new Value (topProject.getId()))));
        parameters.collectionValue("Inputdata").add(inputData, true);

        if(setDateFrame) {
            parameters.setValue("Start", new DateTime(topProject.getProjectBeginDatePlanning()));
            parameters.setValue("End", new DateTime(topProject.getProjectEndDatePlanning()));
        }

        // The selection is narrowed to a byte for the chart type, and values up to 17 fit.
        application.showView(
            createChartFilterView(parameters, new Integer(selection).byteValue()),
            true);
    }


    /**
     * Checkbox mode shows source and target captions. Otherwise it shows a row number caption and
     * a predecessor or successor caption. A space 30 cells wide then covers the bar area.
     */
    private void installHeader_Gantt(int startX, int startY) {
        Geometry g = new Geometry(1, 1, startX - 1, startY);

        if (configuration.getTimingEditMode() == TimingEditMode.CHECKBOXES) {
            addLabel(
                g = g.next(),
                application.getCaption("ProjectPlanning", "TimingSource"),
                null).setBackgroundColor(listHeaderColor);
            addLabel(
                g = g.next(),
                application.getCaption("ProjectPlanning", "TimingTarget"),
                null).setBackgroundColor(listHeaderColor);
            g = g.next();
        } else {
            addLabel(
                g = g.next(),
                "#",
                null).setBackgroundColor(listHeaderColor);
            if (configuration.getTimingEditMode() ==
                    TimingEditMode.PREDECESSORS)
                addLabel(
                    g = g.next(),
                    "# " +
                    application.getCaption("Document", "Predecessors"),
                    null).setBackgroundColor(listHeaderColor);
            else
                addLabel(
                    g = g.next(),
                    "# " +
                    application.getCaption("Document", "Successors"),
                    null).setBackgroundColor(listHeaderColor);
            g = g.next();
        }

        addSpace(
            new Geometry(30, 1, g.getX(), g.getY()),
            null).setBackgroundColor(listHeaderColor);
    }


    /**
     * Fills the range dates, intervals and format lazily, then writes one caption per interval
     * between the scroll buttons. Daily captions get a weekday line, and weekend days are shown in
     * red.
     */
    private void installHeader_TimePlanning(int startX, int startY) {
        Geometry g = new Geometry(1, 1, startX - 1, startY);

        addButton(
            g = g.next(),
            null,
            "scroll_first_b1_lightgray_22.gif",
            application.getCaption("Tooltip", "Begin"),
            "actionEvent:ScrollFirst",
            null).setBackgroundColor(listHeaderColor);
        addButton(
            g = g.next(),
            null,
            "scroll_prev_b1_lightgray_22.gif",
            application.getCaption("Tooltip", "More"),
            "actionEvent:ScrollLeft",
            null).setBackgroundColor(listHeaderColor);

        if (dateRangeStart == null)
            dateRangeStart = topProject.getProjectBeginDatePlanning();
        if (dateRangeEnd == null)
            dateRangeEnd = topProject.getProjectEndDatePlanning();

        if (timePlanningIntervals == null)
            createTimePlanningIntervals();
        if (intervalDateFormat == null)
            createIntervalDateFormat();

        for (TimePeriod interval: timePlanningIntervals) {
            Date day = interval.getStart().getTime();
            String caption = intervalDateFormat.format(day);
            if (timePlanningIntervalsType == TimeInterval.DAILY)
                synchronized (WEEKDAY_FORMAT) {
                    caption += "\n" + WEEKDAY_FORMAT.format(day);
                }
            ViewComponent c = addLabel(g = g.next(), caption, null);
            c.setBackgroundColor(listHeaderColor);

            if (DateUtils.isWeekend(day))
                c.setForegroundColor(Color.RED);
        }

        addButton(
            g = g.next(),
            null,
            "scroll_next_b1_lightgray_22.gif",
            application.getCaption("Tooltip", "More"),
            "actionEvent:ScrollRight",
            null).setBackgroundColor(listHeaderColor);
        addButton(
            g = g.next(),
            null,
            "scroll_last_b1_lightgray_22.gif",
            application.getCaption("Tooltip", "End"),
            "actionEvent:ScrollLast",
            null).setBackgroundColor(listHeaderColor);
    }


    /**
     * Iterates over {@link #flatList} to load the planning view GUI components
     * @param startX The x coordinate
     * @param startY The y coordinate
     * @param depthCache A cache of gantt depths.
     * @param timingIds A <code>Map</code> of <code>ProjectTiming</code> -> <code>Integer</code> that stores the ids of the project timings already displayed in the Gantt view.
     * @param computationCache Cache for job capacity utilizations.
     * @return The geometry after the last row.
     */
    private Geometry installRows(
            int startX,
            int startY,
            Map depthCache,
            Map<ProjectTiming, Integer> timingIds,
            ComputationCache computationCache) {
        // Depths are measured relative to the top project, so indentation starts at zero on its
        // row.
        final int topProjectDepth = getProjectDepth(topProject);

        jobsForWorkLoad.clear();

        Geometry g = new Geometry (1, 1, startX, startY);

        Entity lastEntity = null;

        visibleEntities = new ArrayList<Entity>();
        int maxDepth = 0;

        // id counts every flatList entry, skipped types included, so row numbers equal flatList
        // positions and can have gaps.
        int id = -1;
        for (Iterator i = flatList.iterator(); i.hasNext();) {
            final Entity entity = (Entity) i.next();

            id++;
            if (entity.getEntityType() != EntityType.PROCESS &&
                    entity.getEntityType() != EntityType.JOB &&
                    entity.getEntityType() != EntityType.MILESTONE &&
                    entity.getEntityType() != EntityType.PROJECT) {
                continue;
            }

            allEntityIds.put(entity, id);
            allEntitiesById.put(id, entity);
            // A job's process takes the id of its first listed job when it has none, so timings
            // attached to processes show a row number in job mode.
            if (entity.getEntityType() == EntityType.JOB) {
                de.norvovex.pmkernel.Process process =
                    ((Job) entity).getProcess();
                if (!allEntityIds.containsKey(process))
                    allEntityIds.put(process, id);
            }

            // Only visible entities get rows, and only they count toward maxDepth, which sizes the
            // Gantt area.
            if (isTreeVisible(entity)) {
                visibleEntities.add(entity);

                int depth = 0;
                try {
                    if (entity.getEntityType() == EntityType.PROCESS) {
                        // Jobs use their process's depth, because timings link processes.
                        depth =
                            ((de.norvovex.pmkernel.Process) entity)
                            .getGanttDepth(depthCache, this);
                    } else if (entity.getEntityType() == EntityType.JOB) {
                        depth =
                            ((Job) entity).getProcess()
                                .getGanttDepth(depthCache, this);
                    } else if (entity.getEntityType() == EntityType.MILESTONE) {
                        depth = ((Milestone)entity).getGanttDepth(depthCache, this);
                    }

                } catch (CircleException ex) {
                    application.log(ex);
                }
                if (depth > maxDepth)
                    maxDepth = depth;
            }
        }

        for (Entity entity: visibleEntities) {
            // This must stay identical to the test in updateModel and isFirstOfGroup, since locked
            // and absent columns depend on it.
            boolean firstOfGroup =
                (entity.getEntityType() == EntityType.PROCESS) ||
                entity.getEntityType() == EntityType.MILESTONE ||
                entity.getEntityType() == EntityType.PROJECT ||
                lastEntity == null ||
                (lastEntity != null &&
                        lastEntity.getEntityType() != EntityType.JOB) ||
                (!((Job) entity).getProcess().
                    equals(((Job) lastEntity).getProcess()));
            lastEntity = entity;

            try {
                installRow (
                    entity,
                    g,
                    depthCache,
                    maxDepth,
                    timingIds,
                    false,
                    0,
                    firstOfGroup,
                    topProjectDepth,
                    computationCache,
                    visibleEntities);
                g = g.newLine();
            } catch (CircleException ex) {
                application.log(ex);
            }
        }

        return g;
    }


    /**
     * Installs the view row.
     * @param entity The entity for the the row, or null for an empty row for new entities.
     * @throws CircleException
     */
    private void installRow(
            Entity entity,
            Geometry g,
            Map depthCache,
            int maxDepth,
            Map<ProjectTiming, Integer> timingIds,
            boolean emptyRow,
            int emptyRowIndex,
            boolean firstOfGroup,
            int topProjectDepth,
            ComputationCache computationCache,
            List visibleEntities)
            throws CircleException {
        // failedItem holds the values of a rejected blank row from the last update, keyed by row
        // index.
        Map<String, Value> failedItem = null;
        final Integer emptyRowKey = Integer.valueOf(emptyRowIndex);

        if (emptyRow &&
                newEntitiesErrorCache.size() > 0 &&
                newEntitiesErrorCache.containsKey(emptyRowKey)) {
            failedItem =
                (Map) newEntitiesErrorCache.get(emptyRowKey);
        }

        // Blank rows get fixed keys by index, while entity rows register themselves through
        // createRowKey.
        final String rowKey =
            emptyRow ? "NewRow_" + emptyRowIndex + "_" : createRowKey(entity);

        // Stripes alternate on the registered row count, which createRowKey has already increased.
        // The first entity row sees 1 and gets Shaded2, the second gets Shaded1. Blank rows see
        // the final count and so share one shade.
        int bgColor =
            (entitiesByRowKey.size() % 2 == 0) ?
                application.getSystemProperty("Shaded1").intValue() :
                application.getSystemProperty("Shaded2").intValue();

        // A stored validity overrides the stripe: orange for level 1 and red for any other level.
        if (!emptyRow) {
            DocumentValidity validity = validitiesByEntity.get(entity);
            if (validity != null) {
                bgColor =
                    (validity.getValidity() == 1) ?
                        Color.orange.getRGB() :
                        Color.red.getRGB();
            }
        }

        // Moving one cell left lets each column start with g.next().
        g = g.move(-1, 0);

        for (PlanViewColumn column: configuration.getColumns()) {
            if (!column.getVisible())
                continue;

            // Absent columns, and the Project column of the top project's row, get an empty cell
            // so that columns stay aligned.
            if (column.getAbsent(entity, firstOfGroup) ||
                    (ObjectUtils.equal(entity, topProject, true) &&
                        column.getType() == 3 &&
                        ((FieldColumn) column).getField().equals("Project"))) {
                ViewComponent c = addSpace(g = g.next(), null);
                c.setBackgroundColor(bgColor);
            } else {
                if (column.getType() == 1) {
                    if (column instanceof EntityTypeColumn) {
                        // Blank rows offer an entity type selector two cells wide, preset to the
                        // rejected row's type or to JOB.
                        if (emptyRow) {
                            ViewComponent c;
                            final String fieldName = rowKey + "EntityType";
                            try {
                                String entityTypeString =
                                    EntityType.JOB.toString();
                                if (failedItem != null) {
                                    final String selectedEntityType =
                                        failedItem.get("EntityType").stringValue();
                                    if (selectedEntityType != null) {
                                        if (selectedEntityType.equals(
                                                EntityType.MILESTONE.toString()))
                                            entityTypeString = EntityType.MILESTONE.toString();
                                        else if (selectedEntityType.equals(
                                                EntityType.PROJECT.toString()))
                                            entityTypeString = EntityType.PROJECT.toString();
                                    }
                                }

                                document.addValue(
                                    fieldName, new Value (entityTypeString), false);
                                document.setProperty(
                                    fieldName,
                                    "Collection",
                                    new Value ("ProjectPlanningEntityTypes"));
                                document.setProperty(
                                    fieldName,
                                    "CaptionsCategory",
                                    new Value (
                                        "ProjectPlanning"));

                                g = g.next();
                                c =
                                    addField(
                                        new Geometry(2, 1, g.getX(), g.getY()),
                                        fieldName,
                                        null);
                                c.setBackgroundColor(bgColor);
                            } catch (DuplicateValueException ex) {
                                application.log(ex);
                            }
                        } else {
                            ViewComponent c;
                            String tableName = rowKey + "IndentTable";
                            c = addTable(
                                tableName, g = g.next(), null);
                            Geometry gi = new Geometry(1, 1, -1, 0);

                            // The indent repeats a spacer once per level below the top project,
                            // and the label is 25 wide per level, so depth 2 gives 50.
                            int projectDepth =
                                getProjectDepth(entity) - topProjectDepth;
                            String indent =
                                "<nobr>" + StringUtils.repeat(" &nbsp;&nbsp;&nbsp;&nbsp; ", projectDepth) + "</nobr>";

                            c = addLabel(gi = gi.next(), indent, tableName);
                            c.setBackgroundColor(bgColor);
                            c.setWidth("" + projectDepth * 25);

                            // Projects get a plus or minus toggle, depending on expandedProjects.
                            // Other entities get a spacer of the same width.
                            if (entity.getEntityType() == EntityType.PROJECT) {
                                c =
                                    addButton(
                                        gi = gi.next(),
                                        null,
                                        (expandedProjects.contains(entity)) ? "menu_minus_i0_9.gif" : "menu_plus_i0_9.gif",
                                        null,
                                        "actionEvent:" + rowKey + "Expand",
                                        tableName);
                                c.setBackgroundColor(bgColor);
                            } else {
                                c = addSpace(gi = gi.next(), tableName);
                                c.setWidth("20");
                                c.setBackgroundColor(bgColor);
                            }
                            c = addSpace(gi = gi.next(), tableName);
                            c.setBackgroundColor(bgColor);
                            c.setWidth("20");

                            if (entity.getEntityType() ==
                                    EntityType.PROCESS) {
                                // A process button's tooltip also shows how many jobs the process
                                // has.
                                c = addButton(gi = gi.next(), null, column.getImage(entity), application.getCaption("Tooltip", "Edit") + ": " + entity.getCaption(true) + " (#" + (((de.norvovex.pmkernel.Process) entity).getJobs().size()) + ")", "actionEvent:" + rowKey + "Open", tableName);
                                c.setBackgroundColor(bgColor);
                            } else {
                                c = addButton(gi = gi.next(), null, column.getImage(entity), application.getCaption("Tooltip", "Edit") + ": " + entity.getCaption(true), "actionEvent:" + rowKey + "Open", tableName);
                                c.setBackgroundColor(bgColor);
                            }

                            c = addLabel(gi = gi.next(), "&nbsp;", tableName);
                            c.setBackgroundColor(bgColor);
                            c.setWidth("100%");

                            // The delete button is offered on every row except the top project's,
                            // and only when isDeletable allows it.
                            if (!entity.equals(topProject) &&
                                    isDeletable(entity)) {
                                c = addButton(g = g.next(), null, "delete_b1_lightgray_22.gif", application.getCaption("Tooltip", "Delete") + ": " + entity.getCaption(true), "actionEvent:" + rowKey + "Delete", null);
                                c.setBackgroundColor(bgColor);
                            } else {
                                c = addSpace(g = g.next(), null);
                                c.setBackgroundColor(bgColor);
                            }
                        }
                    } else {
                        // Other type 1 columns show an Open button for the row.
                        ViewComponent c =
                            addButton(
                                g = g.next(),
                                null,
                                column.getImage(entity),
                                application.getCaption("Document", "Open"),
                                "actionEvent:" + rowKey + "Open",
                                null);
                        c.setBackgroundColor(bgColor);
                    }
                } else if (column.getType() == 2) {
                    // Type 2 columns are action buttons whose command is the row key plus the
                    // column's action name.
                    ViewComponent c =
                        addButton(
                            g = g.next(),
                            null,
                            column.getImage(entity),
                            column.getToolTip().toString(application),
                            "actionEvent:" + rowKey + column.getAction(),
                            null);
                    c.setBackgroundColor(bgColor);
                } else if (column.getType() == 3) {
                    FieldColumn fieldColumn = (FieldColumn) column;

                    // Read-only fields on entity rows are plain labels, while blank rows always
                    // get inputs.
                    if (!emptyRow && fieldColumn.isReadOnly(entity, firstOfGroup)) {
                        ViewComponent c =
                            addLabel(
                                g = g.next(),
                                "<left>&nbsp;" + fieldColumn.getLocalizedValue(entity, planningColumns) + "&nbsp;</left>",
                                null);
                        c.setBackgroundColor(bgColor);
                    } else {
                        try {
                            String fieldName = rowKey + fieldColumn.getField();

                            // Entity rows show the entity's value. Blank rows refill a rejected
                            // entry when it has this field, and use the column's new default
                            // otherwise.
                            Value value = null;
                            if (!emptyRow)
                                value = fieldColumn.getValue(entity, planningColumns);
                            else if (failedItem != null && failedItem.containsKey(fieldColumn.getField()))
                                value = failedItem.get(fieldColumn.getField());
                            else
                                value = fieldColumn.newValue();
                            document.addValue(fieldName, value, false);

                            // PlanningColumns may adjust their own field properties.
                            if (fieldColumn instanceof PlanningColumn) {
                                PlanningColumn column1 = (PlanningColumn) fieldColumn;
                                column1.tuneField(document, fieldName);
                            }
                            // In suitable-employee mode, job and process rows choose from a
                            // per-job list, where a process uses its first job. Otherwise the
                            // field uses the Job template's Employee query, and "Employees" when
                            // the template gives none.
                            if (fieldColumn.getField().equals("Employee")) {
                                if (entity != null && showSuitableEmployees &&
                                        (entity.getEntityType() == EntityType.JOB ||
                                            entity.getEntityType() == EntityType.PROCESS)) {
                                    Job job = null;
                                    if (entity.getEntityType() == EntityType.JOB)
                                        job = (Job) entity;
                                    else {
                                        job = ((de.norvovex.pmkernel.Process) entity).getJobs().getEntity(0);
                                    }
                                    String collectionName =
                                        getSuitableEmployees(job, computationCache);

                                    document.setProperty(
                                        fieldName,
                                        "Collection",
                                        new Value(collectionName));
                                } else {
                                    String employeesQuery = "Employees";
                                    final String property;
                                    if(jobTemplate.getField("Employee").getProperty("Query") != null) {
                                        property = jobTemplate.getField("Employee").getProperty("Query").stringValue();
                                        if(property != null) {
                                            employeesQuery = property;
                                        }
                                    }
                                    document.setProperty(fieldName, "Query", new Value(employeesQuery));
                                }

                                if(!showSuitableEmployees) {
                                    Value hierarchy =  jobTemplate.getField("Employee").getProperty("Hierarchy");
                                    if(hierarchy != null) {
                                        document.setProperty(fieldName, "Hierarchy", hierarchy);
                                    }
                                }

                                // A blank row preselects the current user as employee.
                                if (emptyRow)
                                    document.setValue(
                                        fieldName,
                                        new DocumentLink(projectile.getUser()));
                            } else if (fieldColumn.getField().equals("Occupation")) {
                                document.setProperty(fieldName, "Query", new Value("Occupations"));

                                if (emptyRow)
                                    document.setValue(
                                        fieldName,
                                        projectile.getDefaultOccupation());
                            } else if (fieldColumn.getField().equals("Project")) {
                                // Project rows choose a parent among the other projects, and other
                                // rows among all projects. A blank row is preset to the top
                                // project, or to its rejected value.
                                if (!emptyRow) {
                                    if (entity.getEntityType() == EntityType.PROJECT) {
                                        document.setProperty(fieldName, "Collection", new Value("ProjectPlanning_Project_" + entity.getId()));
                                    } else {
                                        document.setProperty(fieldName, "Collection", new Value("ProjectPlanning_AllProjects"));
                                    }

                                } else {
                                    document.setProperty(
                                        fieldName,
                                        "Collection",
                                        new Value("ProjectPlanning_AllProjects"));
                                    if (failedItem == null) {
                                        document.setValue(fieldName, ((ProjectDocument) topProject).getDocument().createDocumentLink());
                                    } else {
                                        document.setValue(fieldName, failedItem.get("Project"));
                                    }
                                }
                            } else if (fieldColumn.getField().equals("BeginDatePlanning")) {
                                // Blank rows start with the top project's planning dates unless a
                                // rejected row is being refilled.
                                if (emptyRow && failedItem == null) {
                                    document.setValue(fieldName, new DateTime(topProject.getProjectBeginDatePlanning()));
                                }
                            } else if (fieldColumn.getField().equals("EndDatePlanning")) {
                                if (emptyRow && failedItem == null) {
                                    document.setValue(fieldName, new DateTime(topProject.getProjectEndDatePlanning()));
                                }
                            } else if (fieldColumn.isTimeColumn()) {
                                document.setProperty(fieldName, "TextColumns", Value.create(8));
                                if(configuration.getDurationFormat() == 0) {
                                    document.removeProperty(document.getIndex(fieldName), "SubType");
                                    document.setProperty(fieldName, "Precision", Value.create(2));
                                } else {
                                    final byte durationFormat = configuration.getDurationFormat();
                                    final boolean showHours = durationFormat == 1 || durationFormat == 3;
                                    final boolean showDays = durationFormat == 2 || durationFormat == 3;
                                    document.setProperty(fieldName, "SubType", Value.create("DURATION"));
                                    document.setProperty(fieldName, "ShowUnit", Value.create(false));
                                    document.setProperty(fieldName, "ShowHours", new Value(showHours));
                                    document.setProperty(fieldName, "ShowDays", new Value(showDays));
                                }
                            } else if (fieldColumn.getField().equals("Phase")) {
                                document.setProperty(fieldName, "Collection", new Value("Job_Phase"));
                            } else if (fieldColumn.getField().equals("ResourceItem")) {
                                document.setProperty(fieldName, "Query", new Value("ResourceItems"));
                            } else if (fieldColumn.getField().equals("Priority")) {
                                // Blank rows default to "Priority:3".
                                if (emptyRow) {
                                    document.setValue(fieldName, "Priority:3");
                                }

                                document.setProperty(fieldName, "Collection" , new Value("Priority"));
                                document.setProperty(fieldName, "CaptionsCategory" , new Value("Value.Priority"));
                            } else if (fieldColumn.getField().equals("Probability")) {
                                document.setProperty(fieldName, "TextColumns", Value.create(8));
                                final Value probabilityCollection = projectTemplate.getField("Probability").getProperty("Collection");
                                if (probabilityCollection != null) {
                                    document.setProperty(fieldName, "Collection", probabilityCollection);
                                }

                                // Blank rows inherit the top project's probability and type.
                                if (emptyRow) {
                                    document.setValue(fieldName, topProject.getProbability());
                                }
                            } else if (fieldColumn.getField().equals("Type")) {
                                document.setProperty(fieldName, "TextColumns", Value.create(8));
                                final Value typeCollection = projectTemplate.getField("Type").getProperty("Collection");
                                if (typeCollection != null) {
                                    document.setProperty(fieldName, "Collection", typeCollection);
                                }

                                if (emptyRow) {
                                    Document topDoc = ((ProjectDocument) topProject).getDocument();
                                    document.setValue(fieldName, topDoc.getValue("Type"));
                                }
                            } else if (fieldColumn.getField().equals("Profitability")) {
                                // Profitability is shown as a disabled field with two decimals.
                                document.setProperty(fieldName, "Enabled", Value.create("0"));
                                document.setProperty(fieldName, "Precision", Value.create("2"));
                            } else if (fieldColumn.getField().equals("ProgressCalculation")) {
                                document.setProperty(fieldName, "Collection", Value.create("ProgressCalculation"));
                                document.setProperty(fieldName, "CaptionsCategory", Value.create("Value.ProgressCalculation"));
                            }

                            // Marked unchanged after the fills, so hasChanged in updateModel
                            // reflects user edits only.
                            document.getValue(fieldName).setUnchanged();

                            // Values of type 4 or 8 get ViewDetails −2, and type 8 also hides the
                            // goto, paste, remove and type controls.
                            if (value.getType() == 4 ||
                                    value.getType() == 8) {
                                document.setProperty(
                                    fieldName,
                                    "ViewDetails",
                                    Value
                                        .create(-2));
                            }

                            if (value.getType() == 8) {
                                document.setProperty(
                                    fieldName, "ShowGoto", Value.create(false));
                                document.setProperty(
                                    fieldName, "ShowPaste", Value.create(false));
                                document.setProperty(
                                    fieldName, "ShowRemove", Value.create(false));
                                document.setProperty(
                                    fieldName, "ShowDocumentType", Value.create(false));
                            }

                            // Locked fields are still shown but disabled, and updateModel skips
                            // them.
                            if(fieldColumn.getLocked(entity, firstOfGroup, getViewMode(), false)) {
                                document.setProperty(fieldName, "Enabled", Value.create(false));
                            }

                            // Each field sits in its own table named "table_" plus the field name,
                            // so the row background covers it.
                            ViewComponent t =
                                addTable (
                                    "table_" + fieldName,
                                    g = g.next(),
                                    null);
                            t.setBackgroundColor(bgColor);
                            Geometry gt = new Geometry (1, 1, -1, 0);
                            ViewComponent c =
                                addField (
                                    gt = gt.next(),
                                    fieldName,
                                    "table_" + fieldName);
                            fieldColumn.tuneComponent(c, document);
                            c.setBackgroundColor(bgColor);
                        } catch (DuplicateValueException ex) {
                            application.log(ex);
                        }
                    }
                }
            }
        }

        g = g.next();

        // Blank rows stop here. Entity rows add the Gantt or time planning cells for the current
        // mode.
        if (!emptyRow) {
            if (getViewMode() == 0) {
                installRow_Gantt(
                    g, rowKey, entity, bgColor, depthCache, timingIds, maxDepth, visibleEntities);
            } else {
                installRow_TimePlanning(g, rowKey, entity, bgColor, computationCache, visibleEntities);
            }
        }
    }


    /**
     * Deletion needs access level 4 or more on the entity's document, or on the first job's
     * document for a process, and the document's own showDelete. If no document can be obtained,
     * the row is treated as deletable.
     */
    private boolean isDeletable(Entity entity) {
        // determine wether user is allowed to delete this entity
        Document document = null;
        try {
            if (entity.getEntityType() == EntityType.PROCESS) {
                // use the document of its first job
                document = ((DocumentBasedEntity) ((de.norvovex.pmkernel.Process) entity).getJobs().get(0)).getDocument();
            } else {
                document = ((DocumentBasedEntity) entity).getDocument();
            }
        } catch(Throwable ex) {
            // ignore
        }
        if(document == null)
            return true;
        if(document.getAccess() < 4)
            return false;
        return document.showDelete();
    }

    private void installRow_Gantt (
            Geometry g,
            String rowKey,
            Entity entity,
            int bgColor,
            Map depthCache,
            Map<ProjectTiming, Integer> timingIds,
            int maxDepth,
            List visibleEntities)
            {
        // Project rows get one blank span of 7 + 2 × maxDepth cells, so 11 cells for a depth of 2.
        if (entity.getEntityType() == EntityType.PROJECT) {
            final ViewComponent c =
                addSpace(
                    new Geometry(7 + 2 * maxDepth, 1, g.getX(), g.getY()),
                    null);
            c.setBackgroundColor(bgColor);
            c.setWidth("100%");
        } else {
            g = g.move(-1, 0);
            EntityList<Job> jobs = null;
            de.norvovex.pmkernel.Process process = null;
            Milestone milestone = null;

            if (entity.getEntityType() == EntityType.JOB) {
                final Job job = (Job) entity;
                process = job.getProcess();
                jobs = process.getJobs();

                // In job mode only the first job row of a process builds the Gantt cells, and they
                // span the rows of all its jobs. Later jobs of the process return here.
                for (Job currentJob : jobs) {
                    if (!currentJob.equals(job) &&
                            entitiesByRowKey.containsValue(currentJob))
                        return;
                }
            } else if (entity.getEntityType() == EntityType.PROCESS) {
                process = (de.norvovex.pmkernel.Process) entity;
                jobs = process.getJobs();
            } else
                milestone = (Milestone) entity;

            EntityList<ProjectTiming> incoming, outgoing;
            if (process != null) {
                incoming = process.getIncomingTimings();
                outgoing = process.getOutgoingTimings();
            } else {
                incoming = milestone.getIncomingTimings();
                outgoing = milestone.getOutgoingTimings();
            }

            // Height is the number of jobs in job mode and one otherwise, so a process of three
            // jobs spans 3 rows.
            int height =
                jobs != null && configuration.getJobMode() ?
                    jobs.size() :
                    1;
            g = new Geometry(1, height, g.getX(), g.getY());

            ViewComponent c;

            // Checkbox mode adds source and target boxes set to false. Otherwise the row gets a
            // label with its id and an editable list of related ids.
            if (configuration.getTimingEditMode() ==
                    TimingEditMode.CHECKBOXES) {
                try {
                    document.addValue(
                        rowKey + "TimingSource",
                        new Value(false),
                        false);
                    document.addValue(
                        rowKey + "TimingTarget",
                        new Value(false),
                        false);
                } catch (DuplicateValueException ex) {
                    ;
                }
                ViewComponent c1 =
                    addField(
                        g = g.next(),
                        rowKey + "TimingSource",
                        null);
                c1.setBackgroundColor(bgColor);
                c1 =
                    addField(
                        g = g.next(),
                        rowKey + "TimingTarget",
                        null);
                c1.setBackgroundColor(bgColor);
            } else {
                c =
                    addLabel(
                        g = g.next(), "&nbsp;#" + allEntityIds.get(entity), null);
                c.setBackgroundColor(bgColor);

                EntityList<ProjectTiming> relatedEntities =
                    (configuration.getTimingEditMode() ==
                        TimingEditMode.PREDECESSORS ?
                            incoming :
                            outgoing);

                List<LinkString> relatedList = new ArrayList<LinkString>();
                // Each timing to a listed entity becomes a LinkString with that entity's id. The
                // link carries its own order only when it differs from the configured order. The
                // two flags follow the order name: StartStart sets both, StartEnd only the source,
                // EndStart only the target, and any other order neither.
                for (ProjectTiming timing : relatedEntities) {
                    Entity relatedEntity =
                        (configuration.getTimingEditMode() ==
                            TimingEditMode.PREDECESSORS ?
                                timing.getSource() :
                                timing.getTarget());
                    // Timings to entities without an id in this build are left out of the list.
                    Integer id = allEntityIds.get(relatedEntity);
                    if (id != null) {
                        String timingOrder = timing.getProjectOrder();
                        if (timingOrder == null) timingOrder = "";
                        boolean hasType =
                            !StringUtils.equal(
                                timingOrder, configuration.getOrder(), true, true, false);
                        boolean sourceIsB = false;
                        boolean targetIsB = true;

                        if (timingOrder.equals("StartStart")) {
                            sourceIsB = true;
                            targetIsB = true;
                        }
                        else if (timingOrder.equals("StartEnd")) {
                            sourceIsB = true;
                            targetIsB = false;
                        }
                        else if (timingOrder.equals("EndStart")) {
                            sourceIsB = false;
                            targetIsB = true;
                        }
                        else {
                            sourceIsB = false;
                            targetIsB = false;
                        }

                        relatedList.add(
                            new LinkString(id, hasType, sourceIsB, targetIsB, application));
                    }
                }
                // The list is stored under the process for job rows, matching the lookup in
                // updateModel_Gantt.
                if (entity.getEntityType() == EntityType.JOB)
                    relatedIdsByEntity.put(((Job)entity).getProcess(), relatedList);
                else
                    relatedIdsByEntity.put(entity, relatedList);

                try {
                    document.addValue(
                        rowKey + "TimingRelated",
                        new Value(CollectionUtils.toString(relatedList, ", ")),
                        false);
                    document.setProperty(rowKey + "TimingRelated", "TextColumns", new Value(8));
                } catch (DuplicateValueException ex) {
                    ;
                }

                c = addField(g = g.next(), rowKey + "TimingRelated", null);
                c.setBackgroundColor(bgColor);
            }

            addSpace(g = g.next(), null).setBackgroundColor(bgColor);
            g = g.next().next();

            // The bar sits 2 × level cells to the right of the start of the bar area, so level 3
            // places it 6 cells in. Incoming timing numbers go to its left and outgoing ones to
            // its right.
            int level = 0;
            try {
                if (process != null)
                    level = process.getGanttDepth(depthCache, MainView.this);
                else
                    level = milestone.getGanttDepth(depthCache, MainView.this);
            } catch (CircleException ex) {
                application.log(ex);
            }
            int displayLevel_x = g.getX();

            int x = displayLevel_x + 2 * level;
            if (process != null) {
                c =
                    addLabel(
                        new Geometry(1, height, x, g.getY()),
                        "",
                        "job_bar_i1_22.gif",
                        null);
                c.setBackgroundColor(bgColor);
            } else {
                c =
                    addLabel(
                        new Geometry(1, height, x, g.getY()),
                        "",
                        "diamond_i1_16.gif",
                        null);
                c.setBackgroundColor(bgColor);
            }

            final ContainerComponent timingsBefore =
                addContainer(
                    new Geometry(1, height, x - 1, g.getY()),
                    new PaneImpl(),
                    null);
            timingsBefore.setBackgroundColor(bgColor);
            final ContainerComponent timingsAfter =
                addContainer(
                    new Geometry(1, height, x + 1, g.getY()),
                    new PaneImpl(),
                    null);
            timingsAfter.setBackgroundColor(bgColor);

            // Spaces fill the cells before and after the bar, so every row covers the same bar
            // area whatever its level.
            addSpace(
                new Geometry(2 * level + 1, height, displayLevel_x - 2, g.getY()),
                null).setBackgroundColor(bgColor);
            addSpace(
                new Geometry(2 * maxDepth - 2 * level + 2, height, displayLevel_x + 2 * level + 2, g.getY()),
                null).setBackgroundColor(bgColor);

            int id;
            final TimingColorMode colorMode = configuration.getTimingColorMode();
            // Each timing gets the next free number the first time it is seen, 1, 2, 3 in order of
            // appearance, and is registered in timingsById for its arrow button.
            for (ProjectTiming timing : incoming) {
                final Entity source = timing.getSource();
                Integer i = timingIds.get(timing);
                if (i == null) {
                    id = timingIds.size() + 1;
                    timingIds.put(timing, id);
                    timingsById.put(id, timing);
                } else
                    id = i.intValue();

                // A link whose other end is hidden gets a light arrow and no color.
                final boolean outsideLink = isOutsideLink(visibleEntities, timing.getSource());
                // Color mode ALL colors every timing, MILESTONE_LINKS only those touching a
                // milestone, and JOB_LINKS those touching a process or job. NiceColors picks the
                // color from the timing number.
                final boolean useColor =
                    colorMode == TimingColorMode.ALL ||
                    ( colorMode == TimingColorMode.MILESTONE_LINKS &&
                        ( source.getEntityType() ==
                                EntityType.MILESTONE ||
                            entity.getEntityType() ==
                                EntityType.MILESTONE )
                    ) ||
                    ( colorMode == TimingColorMode.JOB_LINKS &&
                        ( source.getEntityType() ==
                                EntityType.PROCESS ||
                            source.getEntityType() == EntityType.JOB ||
                            entity.getEntityType() ==
                                EntityType.PROCESS ||
                            entity.getEntityType() ==
                                EntityType.JOB )
                    );

                final Pane pane = (Pane) timingsBefore.getData();

                pane.add(new Text("<nobr>"));
                if (useColor && !outsideLink) {
                    pane.add(new Text(
                            "<font style=\"background-color:" +
                                HtmlUtils.format(
                                    NiceColors.getColor(id))
                                + "\">"));
                }
                pane.add(new Text("&nbsp;" + id + "&nbsp;"));
                if (useColor && !outsideLink)
                    pane.add(new Text("</font>"));

                // The arrow image posts the timing number to timingButtonActions.
                pane.add(
                    new SimpleActionTag(
                        (ServletApplication) application,
                        (outsideLink ?
                            "gantt_arrow_light_i1_16.gif" :
                            "gantt_arrow_i1_16.gif"),
                        Integer.toString(id),
                        timingButtonActions));

                pane.add(new Text("</nobr><br/>"));
            }
            for (ProjectTiming timing : outgoing) {
                final Entity target = timing.getTarget();
                Integer i = timingIds.get(timing);
                if (i == null) {
                    id = timingIds.size() + 1;
                    timingIds.put(timing, id);
                    timingsById.put(id, timing);
                } else
                    id = i.intValue();

                final boolean outsideLink = isOutsideLink(visibleEntities, timing.getTarget());
                final boolean useColor =
                    colorMode == TimingColorMode.ALL ||
                    ( colorMode == TimingColorMode.MILESTONE_LINKS &&
                        ( target.getEntityType() ==
                                EntityType.MILESTONE ||
                            entity.getEntityType() ==
                                EntityType.MILESTONE )
                    ) ||
                    ( colorMode == TimingColorMode.JOB_LINKS &&
                        ( target.getEntityType() ==
                                EntityType.PROCESS ||
                            target.getEntityType() == EntityType.JOB ||
                            entity.getEntityType() ==
                                EntityType.PROCESS ||
                            entity.getEntityType() ==
                                EntityType.JOB )
                    );

                final Pane pane = (Pane) timingsAfter.getData();
                pane.add(new Text("<nobr>"));
                if (useColor && !outsideLink) {
                    pane.add(new Text(
                        "<font style=\"background-color:" + HtmlUtils.format(
                            NiceColors.getColor(id)) + "\">"));
                }
                pane.add(new Text("&nbsp;" + id + "&nbsp;"));
                if (useColor && !outsideLink)
                    pane.add(new Text("</font>"));

                pane.add(
                    new SimpleActionTag(
                        (ServletApplication) application,
                        outsideLink ? "gantt_arrow_light_i1_16.gif" : "gantt_arrow_i1_16.gif",
                        Integer.toString(id),
                        timingButtonActions));
                pane.add(new Text("</nobr><br/>"));
            }
        }
    }


    /**
     * Installs the planned time fields of a row in the time planning view.
     */

    private void installRow_TimePlanning (
            Geometry g,
            String rowKey,
            Entity entity,
            int bgColor,
            ComputationCache computationCache,
            List visibleEntities)
            throws CircleException {
        // Milestone and project rows get a blank span of 10 + 2 × n cells for n intervals.
        if (entity.getEntityType() == EntityType.MILESTONE ||
                entity.getEntityType() == EntityType.PROJECT) {
            int width = 10 + 2 * timePlanningIntervals.size();
            addSpace(
                new Geometry(width, 1, g.getX(), g.getY()),
                null).setBackgroundColor(bgColor);
        } else {
            de.norvovex.pmkernel.Process process = null;
            Job job = null;

            if (entity
                    .getEntityType() ==
                EntityType.PROCESS)
                process = (de.norvovex.pmkernel.Process) entity;
            else
                job = (Job) entity;

            ViewComponent c =
                addSpace(
                    new Geometry(2, 1, g.getX(), g.getY()),
                    null);
            c.setBackgroundColor(bgColor);
            g = g.move(1, 0);

            // Each interval field shows the planned time rounded to two decimals and is marked
            // unchanged, so only edited cells are written back.
            for (int i = 0; i < timePlanningIntervals.size(); ++i) {
                try {
                    String fieldName = rowKey + i + "_Time";

                    TimePeriod interval =
                        timePlanningIntervals.get(i);

                    double time = 0;
                    if(process != null)
                        time =
                                process.getPlannedTime(
                                    interval.getStart().getTime(),
                                    interval.getEnd().getTime(),
                                    computationCache,
                                    getApplyEmployeeRestrictions());
                    else
                        time =
                                job.getPlannedTime(
                                    interval.getStart().getTime(),
                                    interval.getEnd().getTime(),
                                    computationCache,
                                    getApplyEmployeeRestrictions());
                    document.addValue(fieldName, new Value(Value.round(time, 2)), false);
                    document.getValue(fieldName).setUnchanged();
                    document.setProperty(fieldName, "TextColumns", Value.create(5));
                    if(configuration.getDurationFormat() == 0) {
                        document.setProperty(fieldName, "Precision", Value.create(2));
                    } else {
                        document.setProperty(fieldName, "SubType", Value.create("DURATION"));
                        document.setProperty(fieldName, "ShowUnit", Value.create(false));
                        document.setProperty(fieldName, "ShowHours", Value.create((configuration.getDurationFormat() == 1 || configuration.getDurationFormat() == 3)));
                        document.setProperty(fieldName, "ShowDays", Value.create((configuration.getDurationFormat() == 2 || configuration.getDurationFormat() == 3)));
                    }

                    c = addField(g = g.next(), fieldName, null);
                    c.setBackgroundColor(bgColor);
                } catch (DuplicateValueException ex) {
                    ;
                }
            }

            g = g.next();
            addSpace(
                new Geometry(5, 1, g.getX(), g.getY()),
                null).setBackgroundColor(bgColor);
        }
    }


    /**
     * Creates a new user configuration and opens it in a new view.
     */
    public void newConfiguration (
            ActionEvent actionEvent,
            View view)
            throws BaseException {
        // Edits are applied first. The new configuration document then opens in its own view, and
        // it appears in the selector after the next reload.
        boolean forceRedisplay = updateModel(true);
        if (forceRedisplay) {
            flatten();
        }

        application.show(
            ConfigurationUtils.createConfigurationDocument(application));
    }


    /**
     * Fills the collection of user configurations and selects the first one if none is selected.
     */
    private void loadConfiguration() throws DatastoreException {
        // Rebuilds ProjectPlanning_UserConfigurations from all ProjectPlanningConfiguration
        // documents in Settings, sorted by Name, after DocumentBasedConfiguration.autoUpdate has
        // run on them.
        final ValueList collection =
            application.getCollectionManager().
                getCollection("ProjectPlanning_UserConfigurations");
        collection.clear();

        final Query q =
            Query.create(true, "ProjectPlanningConfiguration");
        q.ascend("Name");

        final CollectionDocument configurations =
            (CollectionDocument) application.perform(q, "Settings");

        DocumentBasedConfiguration.autoUpdate(configurations);

        for (int i = 0; i < configurations.getDocumentCount(); ++i) {
            final Document configDocument = configurations.getDocument(i);
            collection.add(new Value(configDocument.createDocumentLink()));
        }

        // If nothing is selected, the first configuration is selected and applied, including its
        // view mode and employee-restriction flag. An existing selection is kept.
        DocumentLink link =
            document.documentLinkValue("UserConfiguration");
        if (collection.size() > 0 &&
                link == null) {
            document.setValue("UserConfiguration", collection.get(0));
            confirmUserConfiguration(true, true);
            setApplyEmployeeRestrictions(((ProjectPlanningStrategy)configuration).getApplyEmployeeRestrictions());
        }
    }


    /**
     * Calculates the nesting depth of the given Entity.
     * @param entity The <code>Entity</code> to calculate its depth.
     * @return The depth or 0 for top level.
     */
    private int getProjectDepth (Entity entity) {
        // For a job in a subproject of a root project, the recursion goes from the job to the
        // subproject (1 + …), then to the root (1 + …), then to no parent (0), which gives 2.
        Project parentProject = null;
        if (entity.getEntityType() == EntityType.PROJECT) {
            parentProject = ((Project) entity).getParentProject();
        } else if (entity.getEntityType() == EntityType.PROCESS) {
            parentProject = ((de.norvovex.pmkernel.Process) entity).getProject();
        }
        if (entity.getEntityType() == EntityType.JOB)
            parentProject = ((Job) entity).getProject();
        if (entity.getEntityType() == EntityType.MILESTONE)
            parentProject = ((Milestone) entity).getProject();

        if (parentProject == null)
            return 0;
        return 1 + getProjectDepth(parentProject);
    }


    /**
     * Moves the entity from the old to the new project in the project collections of the displayed projects.
     * @param changedEntity The entity whose project assignment changed.
     * @param oldProject The project value the entity was assigned to.
     * @param newProject The project value that entity has to be placed in.
     */
    private void updateProjectStructure (
            Entity changedEntity,
            Value oldProject,
            Value newProject) {
        // A process moves by moving each of its jobs.
        if (changedEntity.getEntityType() == EntityType.PROCESS) {
            final de.norvovex.pmkernel.Process process =
                (de.norvovex.pmkernel.Process) changedEntity;
            for (Job job : process.getJobs())
                updateProjectStructure(job, oldProject, newProject);
        } else {
            // create link for changed entity to shift it from the old
            // to the new project
            final Value link2ChangedEntity =
                new Value(((DocumentBasedEntity) changedEntity).getDocument().
                    createDocumentLink());

            // The collection edited on the project documents depends on the moved type:
            // Subprojects, Jobs or Milestones.
            String changedEntityCollectionName = null;
            if (changedEntity.getEntityType() ==
                    EntityType.PROJECT) {
                changedEntityCollectionName = "Subprojects";
            } else if (changedEntity.getEntityType() ==
                    EntityType.JOB) {
                changedEntityCollectionName = "Jobs";
            } else if (changedEntity.getEntityType() ==
                    EntityType.MILESTONE) {
                changedEntityCollectionName = "Milestones";
            }

            // remove the changed entity from the collection of the old
            // project and add it to the collection of the new project

            for (Entity entity: flatList) {
                // Only projects in flatList are touched. The old project loses the link, and the
                // new project gains it only when the moved entity's document state is nonzero.
                if (entity != changedEntity &&
                    entity.getEntityType() == EntityType.PROJECT) {
                    ProjectDocument project = (ProjectDocument) entity;
                    Document projectDocument = project.getDocument();
                    boolean reloadCollection = false;
                    if (projectDocument.createDocumentLink().equals(
                                oldProject.documentLinkValue())) {
                        projectDocument.collectionValue(
                            changedEntityCollectionName).remove(
                                link2ChangedEntity);
                        reloadCollection = true;
                    } else if (projectDocument.createDocumentLink().equals(
                                newProject.documentLinkValue()) &&
                            ((DocumentBasedEntity) changedEntity).
                                getDocument().
                                    getState() != 0) {
                        projectDocument.collectionValue(
                            changedEntityCollectionName).add(link2ChangedEntity);
                        reloadCollection = true;
                    }

                    // reset the cached collection of the project entity
                    if (reloadCollection) {
                        if (changedEntity.getEntityType() == EntityType.PROJECT)
                            project.setSubprojects(null);
                        else if (changedEntity.getEntityType() == EntityType.JOB)
                            project.setJobs(null);
                        else if (changedEntity.getEntityType() == EntityType.MILESTONE)
                            project.setMilestones(null);
                    }
                }
            }
        }
    }


    /**
     * Returns whether the entity is visible, i.e. it is the top project or all its parent projects are expanded.
     */
    public boolean isTreeVisible(Entity entity) {
        // A job in subproject S of top project T is visible only when T is expanded and S is
        // expanded, because isTreeVisible(S) needs T expanded and S must be in the set itself.
        // Entities without a project are hidden.
        if (entity.equals(topProject))
            return true;

        Project project = null;
        if (entity.getEntityType() == EntityType.JOB) {
            project = ((Job) entity).getProject();
        } else if (entity.getEntityType() == EntityType.PROCESS) {
            project = ((de.norvovex.pmkernel.Process) entity).getProject();
        } else if (entity.getEntityType() == EntityType.MILESTONE) {
            project = ((Milestone) entity).getProject();
        } else if (entity.getEntityType() == EntityType.PROJECT) {
            project = ((Project) entity).getParentProject();
        }

        if (project == null)
            return false;

        return (isTreeVisible(project) && expandedProjects.contains(project));
    }


    /**
     * Expands every project on the path up to the top project, and a project entity expands itself
     * too. The top project ends the recursion.
     */
    private void makeTreeVisible(Entity entity) {
        if (!entity.equals(topProject)) {
            if (entity.getEntityType() == EntityType.PROJECT) {
                expandedProjects.add((Project) entity);
                makeTreeVisible(((Project) entity).getParentProject());
            } else if (entity.getEntityType() == EntityType.JOB) {
                makeTreeVisible(((Job) entity).getProject());
            } else if (entity.getEntityType() == EntityType.PROCESS) {
                makeTreeVisible(
                    ((de.norvovex.pmkernel.Process) entity).getProject());
            } else if (entity.getEntityType() == EntityType.MILESTONE) {
                makeTreeVisible(
                    ((Milestone) entity).getProject());
            }
        }
    }


    /**
     * Marks an entity for the next save. setProjectBeginEnd uses it for every entity whose dates
     * differ.
     */
    protected void setChanged(Entity entity) {
        changedEntities.add(entity);
    }


    /**
     * Does nothing unless forced or the selection changed. Otherwise it loads the selected
     * configuration document with access control off for its link, makes it the active
     * configuration, optionally adopts its view mode and rebuilds. A failed load leaves the
     * previous configuration in place.
     */
    private void confirmUserConfiguration(
            boolean force,
            boolean reloadViewMode) {
        Value userConfiguration =
            document.getValue("UserConfiguration");
        if (force || userConfiguration.hasChanged()) {
            DocumentLink link =
                document.documentLinkValue("UserConfiguration");
            if (link != null) {
                try {
                    link.setAccessControl(false);
                    final Document configDocument =
                        (Document) application.getDocument(link);
                    configuration = new DocumentBasedConfiguration();
                    ((DocumentBasedConfiguration) configuration).
                        setDocument(configDocument);

                    if (reloadViewMode)
                        setViewMode(configuration.getViewMode());
                    installAll(null);
                } catch (DatastoreException ex) {
                } catch (AccessException ex) {
                }
            }
        }
    }


    /**
     * Widens each ancestor to cover the child, so a parent beginning on day 5 whose child begins
     * on day 3 gets day 3. Changed parents are saved and the check continues upward, and an
     * unchanged parent stops it.
     */
    private void checkParentStartAndEnd(Project project)
            throws ApplicationException, DatastoreException {
        Project parent = project.getParentProject();
        if (parent != null) {
            boolean changed = false;
            if (parent.getProjectBeginDatePlanning().after(
                        project.getProjectBeginDatePlanning())) {
                parent.setProjectBeginDatePlanning(
                    project.getProjectBeginDatePlanning());
                changed = true;
            }
            if (parent.getProjectEndDatePlanning().before(
                        project.getProjectEndDatePlanning())) {
                parent.setProjectEndDatePlanning(
                    project.getProjectEndDatePlanning());
                changed = true;
            }
            if (changed) {
                parent.save();
                checkParentStartAndEnd(parent);
            }
        }

    }


    /**
     * Switches the Employee fields between the full query and per-job suitable lists. No edits are
     * applied first, so unapplied input is lost in the rebuild.
     */
    public void toggleCapacity(ActionEvent actionEvent, View view)
            throws BaseException {
        showSuitableEmployees = !showSuitableEmployees;

        installAll(null);
    }


    /**
     * Computes the workload of every suitable employee for each job recorded in the last build,
     * over the job's planned begin and end, then rebuilds with the same cache. Clearing
     * suitableEmployees makes getSuitableEmployees rebuild the lists with the new captions.
     */
    public void calculateWorkloads (ActionEvent actionEvent, View view)
            throws BaseException {
        suitableEmployees.clear();
        workLoadsByJobAndEmployee.clear();

        final ComputationCache computationCache =
            ComputationCache.getInstance(application);

        for (Job job : jobsForWorkLoad) {
            final Occupation occupation = job.getOccupation();
            Set plannableEmployeeStates =
                projectile.getPlannableEmployeeStates();

            Set<Employee> employees =
                occupation.getSuitableEmployees(plannableEmployeeStates);
            employees.add(job.getEmployee());

            for (Employee employee : employees) {
                WorkLoadInfo workLoad =
                    employee.findWorkLoad(
                        job.getBeginDatePlanning(),
                        job.getEndDatePlanning(),
                        computationCache);
                workLoadsByJobAndEmployee.put(job, employee, workLoad);
            }

        }

        installAll(computationCache);
    }


    /**
     * Keeps the field and the document value in step, so the document must already exist.
     */
    public void setApplyEmployeeRestrictions(boolean applyEmployeeRestrictions) {
        this.applyEmployeeRestrictions = applyEmployeeRestrictions;

        document.setValue("ApplyEmployeeRestrictions", applyEmployeeRestrictions);
    }


    public boolean getApplyEmployeeRestrictions() {
        return applyEmployeeRestrictions;
    }


    /**
     * This view is passed to getGanttDepth as GanttRelevantEntities, and relevance means tree
     * visibility.
     */
    public boolean isRelevant (Entity entity) {
        return isTreeVisible(entity);
    }


    /**
     * In job mode processes have no rows of their own, so a process counts as shown when its first
     * job is.
     */
    private boolean isOutsideLink(List visibleEntities, Entity entity) {
        if (visibleEntities.contains(entity))
            return false;
        if (entity.getEntityType() == EntityType.PROCESS)
            return isOutsideLink(visibleEntities, ((de.norvovex.pmkernel.Process) entity).getJobs().getEntity(0));
        return true;
    }


    /**
     * A TreeMap keyed by blank-row index. Keys queued through addRemoveQueue are dropped by
     * reorderKeys, which renumbers the rest from 0 in key order.
     */
    class SortableHashMap extends TreeMap<Integer, Map<String, Value>> {

        private static final long serialVersionUID = 1L;

        /**
         * Indexes of rows saved in the current update, cleared at the start of each
         * updateModel_New.
         */
        List<Integer> removeQueue = new ArrayList<Integer>();


        public void addRemoveQueue(Integer key) {
            removeQueue.add(key);
        }


        public void clearRemoveQueue() {
            removeQueue.clear();
        }


        /**
         * Entries {0, 2, 5} with 2 queued become {0, 1}, with the old 5 now at 1. The queue itself
         * is not cleared here.
         */
        public void reorderKeys () {
            if (size() == 0)
                return;

            final Map<Integer, Map<String, Value>> m =
                new TreeMap<Integer, Map<String, Value>>(this);
            clear();

            final Iterator i = m.keySet().iterator();
            int continousIndex = 0;
            while (i.hasNext()) {
                final Object key = i.next();
                if (!removeQueue.contains(key))
                    put(new Integer(continousIndex++), m.get(key));
            }
        }
    }


    private byte getViewMode() {
        return viewMode;
    }


    /**
     * Also writes the mode into the document field when it exists, so the selector shows it.
     */
    private void setViewMode(byte viewMode) {
        this.viewMode = viewMode;
        if(document.hasValue("ProjectPlanningViewMode"))
            document.setValue("ProjectPlanningViewMode", viewMode);
    }


    private boolean isJobProcessMilestoneOrProject(final Entity entity) {
        return entity.getEntityType() == EntityType.PROCESS ||
                entity.getEntityType() == EntityType.JOB ||
                entity.getEntityType() == EntityType.MILESTONE ||
                entity.getEntityType() == EntityType.PROJECT;
    }


    /**
     * Determines whether an entity is the first row of its group, i.e. not a job following another job of the same process.
     * @param entity The entity to check
     * @param lastEntity The entity of the previous row
     * @return True if the entity is the first of its group.
     */
    private boolean isFirstOfGroup(final Entity entity, final Entity lastEntity) {
        // The order of the tests ensures the casts to Job run only when both entities are jobs.
        return entity.getEntityType() == EntityType.PROCESS ||
                entity.getEntityType() == EntityType.MILESTONE ||
                entity.getEntityType() == EntityType.PROJECT ||
                lastEntity == null ||
                (lastEntity != null &&
                        lastEntity.getEntityType() != EntityType.JOB) ||
                (!((Job) entity).getProcess().
                        equals(((Job) lastEntity).getProcess()));
    }


    /**
     * Reset by reloadData() and by the save handler.
     */
    public void setWasCalculated (boolean wasCalculated) {
        this.wasCalculated = wasCalculated;
    }
}
