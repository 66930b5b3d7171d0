/*
 * Builds and runs an editable planning table for one top project. The project tree is flattened
 * into a list of projects, jobs or processes, and milestones. Each visible entry becomes a row of
 * form fields keyed "Row_i_", followed by either Gantt timing cells or one time field per date
 * interval. On every user action, updateModel first copies the edited form values back into the
 * in-memory entities, and only then does the view flatten or redraw with installAll, which clears
 * and rebuilds the whole form and the row maps. Saving writes projects first and then the other
 * changed entities, and each validity result is kept per entity to colour its row. Text typed into
 * the "NewRow_i_" rows is turned into new entities, and rows that fail are kept so they can be
 * shown again.
 */
package de.norvovex.projectPlanning;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.NiceColors;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CircleException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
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
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.HtmlUtils;
import com.infodesire.v20.util.Log;
import com.infodesire.v20.util.MultiCache;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.charts.CalendarOverviewChart_CombinedAbsences;
import de.norvovex.charts.DetailedEmployeeCapacityChart;
import de.norvovex.charts.ProducingChartWithTimes;
import de.norvovex.charts.ProjectStructureChart;
import de.norvovex.charts.ganttCharts.GanttTable;
import de.norvovex.charts.projectCharts.CriticalPathPlanning;
import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.pmkernel.ConsumptionMode;
import de.norvovex.pmkernel.CriticalPathPlan;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityFinder;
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
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.document.ProjectTimingDocument;
import de.norvovex.pmkernel.info.WorkLoadInfo;
import de.norvovex.pmkernel.util.EntityCaptionComparator;
import de.norvovex.project.Employee;
import de.norvovex.projectPlanning.config.DocumentBasedConfiguration;
import de.norvovex.projectPlanning.config.EmployeeColumn;
import de.norvovex.projectPlanning.config.EntityUtils;
import de.norvovex.projectPlanning.config.EstimatedTimeColumn;
import de.norvovex.projectPlanning.config.ProcessBasedColumn;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.RecalculateCache;
import de.norvovex.views.job.SplitJob;
import de.norvovex.views.job.SplitJobCaller;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
  * Project planning view
  */

public class MainView 

	extends
		BasicView

	implements

		ProjectPlanningConstants,
		ProjectTimingViewListener,
		SplitJobCaller,
		ExtendedActionListener,
		GanttRelevantEntities

{
	
	/**
	 * Rebuilt by installRows on every render. It holds the entities whose ancestor projects are
	 * all expanded, in display order. isOutsideLink checks it to decide whether the other end of a
	 * timing is shown on screen.
	 */
	private List visibleEntities;

	private static final Color JOB_COLOR = new Color( 128, 128, 255 );
	
	/**
	 * Maps a timing number to a background colour. Because of this, both ends of the same timing
	 * get the same colour, as long as colouring applies.
	 */
	private static final NiceColors niceColors = new NiceColors();
	
	private static final DateFormat sortableDateFormat = 
		new SimpleDateFormat( "yyyyMMdd" );
	
		/** Default view mode for the view */
		private byte defaultViewMode = 0;

		// The action helper delegates events to the view
		private ActionListenerHelper actionHelper;
			
		// This factory creates value objects from the data store.
		private DocumentEntityFactory entityFactory;

		/**
		 * The same object as entityFactory, seen through its finder interface. getEntityFromView
		 * uses it to turn a document link in the form into an entity.
		 */
		private EntityFinder entityFinder;
		
		/**
		 * Receives the very same timingsById map instance. The numbers assigned to timings while
		 * rendering can then be turned back into ProjectTiming objects when a timing arrow is
		 * clicked.
		 */
		private TimingButtonActions timingButtonActions;
	
		// IDs are re-created at each installAll()
		private Map timingsById = new HashMap();
		
		// used for saving
		private Map entitiesByRowKey = new HashMap();
		
		// Contains for each project planning entity the invalidity caused
		// by the last failed validate
		private Map validitiesByEntity = new HashMap();
		
		// Caches the employee Value which an occupation can be mapped to
		private Map employeeForOccupationCache = new HashMap();
		
		// Currently displayed top project
		private Project topProject;
		
		// The currently planned entites
		private List flatList;
		
		/**
		 * Application-wide data object, read from the application data under "Projectile". It
		 * supplies the customization document, the current user, the default occupation, the
		 * plannable employee states and the recalculation cache.
		 */
		private Projectile projectile;
		
		// True if the user clicked on Calculate capacity
		private boolean showSuitableEmployees = false;
		
		/**
		 * Starts as a default configuration. It is replaced by a DocumentBasedConfiguration when a
		 * user configuration is applied. Other code casts it to ProjectPlanningStrategy and
		 * GanttConfiguration, so any replacement must implement both.
		 */
		private PlanViewConfiguration configuration = ConfigurationUtils.createDefaultConfiguration();
		
		// Used for property lookups of the employee field
		private Document jobTemplate;
		
		/**
		 * Background colour for every header cell, taken from the system property "ListHeader" in
		 * the constructor.
		 */
		private int listHeaderColor;
		
		/**
		 * Value preselected in the DateRangeSelection drop-down. The drop-down offers the codes 1
		 * to 21 registered in setupCollections.
		 */
		private byte dateRangeSelection = 14;
		
		/**
		 * Null until set. The first time-planning header fills it from the top project's planned
		 * begin date, and scrollFirst and the range actions overwrite it.
		 */
		private Date dateRangeStart;
		
		/**
		 * Null until set. The first time-planning header fills it from the top project's planned
		 * end date, and scrollLast, scrollRight and the range actions overwrite it.
		 */
		private Date dateRangeEnd;
		
		/**
		 * TimePeriod list covering dateRangeStart to dateRangeEnd at the configured detail level.
		 * Index i matches the form field rowKey + i + "_Time". It must be rebuilt whenever the
		 * range or the detail level changes, or the fields and the periods stop matching.
		 */
		private List timePlanningIntervals;
		
		/**
		 * Formats the start of each interval for the time-planning header. It is created lazily
		 * and rebuilt only when the detail level is confirmed.
		 */
		private DateFormat intervalDateFormat;
		
		// Display this log at the next refresh
		private Log currentLog;
		
		// Expanded projects in the flat list view
		private Set expandedProjects = new HashSet();
		
		// Used for update model
		private Set changedEntities = new HashSet();
		
		/**
		 * Set to true by installAll when the system property NewPPVUseTimePlanning exists, and
		 * never reset. Only then is the view-mode drop-down placed in the toolbar.
		 */
		private boolean _useTimePlanning = false;
		
		// contains a String for each job
		private Map suitableEmployees = new HashMap();
		
		// Jobs currently shown in the table of suitable employees
		private Set jobsForWorkLoad = new HashSet();
		
		// contains a WorkLoadInfo for each job-employee pair with the
		// job as the first key
		private MultiCache workLoadsByJobAndEmployee = 
			new MultiCache();
		
		/**
		  * Contains all ids of entities related to an entity
		  */
		private Map relatedIdsByEntity = new HashMap();
		
		/**
		  * Contains ids for all entities of the flat list
		  */
		private Map allEntityIds = new HashMap();
		
		/**
		 * Reverse of allEntityIds for the listed entities, keyed by their position in flatList.
		 * updateModel_Gantt uses it to resolve the numbers typed into predecessor and successor
		 * fields.
		 */
		private Map allEntitiesById = new HashMap();
		
		/**
		  * Default datastore
		  */
		private Datastore defaultDatastore;
		
		/**
		  * In the new entity area, contains documents for all entities
		  * which are there because the creation had failed.
		  * Key: index shown in the view (0, 1, 2...)
		  * Value: value for index: hash with the fields (String) with
		  * the values (Values)
		  */
		private SortableHashMap newEntitiesErrorCache = 
			new SortableHashMap (this);
		
		// Restrict employees to the employees assigned to a job
		private boolean applyEmployeeRestrictions;

	/**
	 * Loads the top project named by the link and builds the first view. The steps are ordered:
	 * the data must be loaded before the caption can name the project, and the first installAll
	 * must put the UserConfiguration field into the form before loadConfiguration reads it.
	 */
	public MainView (Application application, DocumentLink project)
		throws DatastoreException
	{

		super (application);

		// Entities and new timings are created against the datastore named "Default".
		defaultDatastore = application.getDatastore ("Default");
		
		// The list is copied before it is walked, so closing views on the way does not change the
		// list being iterated. Any MainView or GanttDialog that is already open gets closed.
		List views = new ArrayList (application.getViews());
		Iterator i = views.iterator();
		while (i.hasNext()) {
			View view = (View) i.next();
			if (view instanceof MainView || view instanceof GanttDialog) {
				application.close (view);
			}
		}
		
		// Commands that actionPerformed does not handle itself are passed to this helper, which is
		// built on this view.
		actionHelper = new ActionListenerHelper (this);
		entityFactory = new DocumentEntityFactory (defaultDatastore);
		// Finding and creating go through the same factory object.
		entityFinder = entityFactory;

		// timingsById is shared by reference here. installAll clears it and installRow_Gantt
		// refills it, so the action handler always sees the numbers of the latest render.
		timingButtonActions = new TimingButtonActions (
			application, entityFactory, this, timingsById);

		// The drop-down collections must be registered before any field refers to them by name.
		setupCollections ();
		
		// The Job template supplies the Query and Hierarchy properties for the Employee fields.
		jobTemplate = application.getTemplate ("Job");
		
		listHeaderColor = application.getSystemProperty ("ListHeader").intValue();
		
		getDesignDocument().setValue ("ComponentSpacing", 0);
		
		projectile = (Projectile) application.getData ("Projectile");
			
		// topProject is still null here, so loadData looks the project up by the first key of the
		// link and then flattens it.
		loadData (project.getKey(0));
				
		this.setProperty ("Caption", new Value (application.getCaption(
			"ProjectPlanning", "ProjectPlanning") + " " + topProject.getCaption(false)));
		
		// Creates the view's form document. The property below and every field that installAll
		// adds are written into it.
		getDocument(true);
		
		document.setProperty (
			"Documentation", new Value("kap4/4-2-1-5.html"));
		
		// Only the top project starts expanded, so its direct children are the first rows shown.
		expandedProjects.add (topProject);
		// The first render adds the UserConfiguration value that loadConfiguration reads next.
		// That call may pick a configuration and render again.
		installAll (null);
		
		loadConfiguration();
		
		setActionListener (this);
		
	}
	
	public PlanViewConfiguration getConfiguration() {
		return configuration;
	}
	
	public void setConfiguration (PlanViewConfiguration configuration) {
		this.configuration = configuration;
	}
	
	/**
	 * The id is ignored here, because topProject is already set and loadData re-finds it by its
	 * own id.
	 */
	public void reloadData () {
		loadData (null);
	}

	/**
	 * Fetches a fresh copy of the top project, either by the given id on the first call or through
	 * the project itself afterwards. It then drops the set of changed entities, so unsaved edits
	 * are forgotten, and rebuilds flatList.
	 */
	private void loadData (String projectId) {
		
		// Reloading of the entities is done to make the most recent data visible
		if (topProject == null) {
			topProject = (Project) entityFactory.find (
				new EntityAddress (EntityType.PROJECT, projectId));
		} else {
			topProject = (Project) topProject.find (topProject.getId());
		}
		
		// The entities were just replaced, so the old change markers no longer apply.
		changedEntities.clear();
		
		flatten();
		
	}
	
	/**
	 * Rebuilds flatList from the in-memory top project without reloading it, so edits made in
	 * memory stay visible. Entries are sorted by caption when the configuration asks for
	 * descriptive sorting; otherwise a null comparator is passed.
	 */
	private void flatten() {

		Comparator descriptiveComparator = null;
		if (configuration.getSortDescriptive()) {
			descriptiveComparator = new EntityCaptionComparator (false);
		}

		FlatListConfiguration flatListConfig = new FlatListConfiguration();
		
		flatListConfig.addProjects (descriptiveComparator);
		
		// Job mode lists each job as its own row; otherwise each process stands for its group of
		// jobs in one row.
		if (configuration.getJobMode()) {
			flatListConfig.addJobs (descriptiveComparator);
		} else {
			flatListConfig.addProcesses (descriptiveComparator);
		}
		
		flatListConfig.addMilestones (descriptiveComparator);
		flatListConfig.setIncludeDeadlines (false);
		flatListConfig.setIncludeProjects (true);

		// flatList covers the whole tree, including children of collapsed projects. Rows are
		// filtered later with isTreeVisible.
		flatList = topProject.flatten (flatListConfig);
		
		setProjectCollections();
		
	}
	
	/**
	 * Fills the collections used by the Project drop-downs. "ProjectPlanning_AllProjects" holds
	 * every project in the tree. Each "ProjectPlanning_Project_<id>" holds all projects except
	 * that one, so a project cannot be picked as its own parent. For example, with projects A, B
	 * and C, the collection for B holds A and C. The inner loop walks the full list for every
	 * project.
	 */
	private void setProjectCollections () {
		FlatListConfiguration projectListConfig = new FlatListConfiguration();
		projectListConfig.addProjects();
		projectListConfig.setIncludeProjects(true);
		List projectsList = topProject.flatten (projectListConfig);

		Collection allProjects = application.getCollectionManager().getCollection (
			"ProjectPlanning_AllProjects");
		allProjects.clear();
		Iterator i = projectsList.iterator();
		while (i.hasNext()) {
			ProjectDocument project = (ProjectDocument) i.next();
			allProjects.add (new Value (project.getDocument().createDocumentLink()));
			
			String projectId = project.getId();
			Collection forCurrentProject = application.getCollectionManager().getCollection (
				"ProjectPlanning_Project_" + projectId);
			forCurrentProject.clear();
			Iterator j = projectsList.iterator();
			while (j.hasNext()) {
				ProjectDocument p = (ProjectDocument) j.next();
				if (!p.getId().equals (projectId)) {
					forCurrentProject.add (new Value (p.getDocument().createDocumentLink()));
				}
			}
		}
	}

	/**
	 * Handles the per-row buttons, whose commands are a row key followed by a suffix, for example
	 * "Row_4_Delete". All other commands go to the action helper.
	 */
	public void actionPerformed (ActionEvent actionEvent)
		throws Exception
	{

		String actionCommand = actionEvent.getActionCommand();
		if (
				actionCommand.endsWith ("Delete")
			||
				actionCommand.endsWith ("DeleteNow")
			||
				actionCommand.endsWith ("Expand")
			||
				actionCommand.endsWith ("Open")
		) 
		{

			try {
				// The form is read into the model before anything else. Edits typed before
				// pressing a row button are kept, and entitiesByRowKey still matches the rows on
				// screen when the key is looked up.
				boolean forceRedisplay = updateModel (true);
				if (actionCommand.endsWith ("Delete")) {
					// The row key is the text before the suffix: "Row_4_Delete" gives "Row_4_".
					String rowKey = StringUtils.before (
						actionEvent.getActionCommand(), "Delete");
					Entity entity = getEntityForRowKey (rowKey);
					Collection toDelete = new Collection();
					// A process row stands for its whole group, so every job of the process is
					// offered for deletion. Any other row offers only its own document.
					if (entity.getEntityType() == EntityType.PROCESS) {
						EntityList jobs = ((de.norvovex.pmkernel.Process) entity).getJobs();
						for (int i = 0;  i < jobs.size();  i++) {
							toDelete.add (new Value (
								((JobDocument) jobs.get(i)).getDocument().createDocumentLink()));
						}
					} else {
						toDelete.add (
							new Value (
								((DocumentBasedEntity) entity).getDocument().createDocumentLink()));
					}
					// Only an OK answer reloads and redraws. Any other answer leaves the view as
					// it is.
					ExtendedActionListener afterDelete =
						new ExtendedActionListener()
						{
							public void actionPerformed (ActionEvent e)
								throws Exception
							{
								if (e.getActionCommand().equals ("OK")) {
									reloadData();
									installAll(null);
								}
							}
						};
					application.show (new DeleteSelectionDialog (
						application, afterDelete, toDelete));
						
				} else if (actionCommand.endsWith ("SplitJob")) {
	
					String rowKey = StringUtils.before (
						actionEvent.getActionCommand(), "SplitJob");
					Entity entity = getEntityForRowKey (rowKey);
					de.norvovex.pmkernel.Process process = null;
					if (entity.getEntityType() == EntityType.PROCESS) {
						process = (de.norvovex.pmkernel.Process) entity;
					} else {
						process = ((Job) entity).getProcess();
					}
					Document jobDocument = 
						((DocumentBasedEntity) process.getJobs().get (0)).getDocument();
					application.showView (new SplitJob (
						application, jobDocument,
						showSuitableEmployees, this));
					
				} else if (actionCommand.endsWith ("Open")) {
	
					String rowKey = StringUtils.before (
						actionEvent.getActionCommand(), "Open");
					Entity entity = getEntityForRowKey (rowKey);
					// Process and job rows open the SplitJob editor; a process row opens it on its
					// first job. Projects and milestones open their own document.
					if (entity.getEntityType() == EntityType.PROCESS) {
						de.norvovex.pmkernel.Process process =
							(de.norvovex.pmkernel.Process) entity;
						Document jobDocument = 
							((DocumentBasedEntity) process.getJobs().get(0)).getDocument();
						application.showView (new SplitJob (
							application, jobDocument,
							showSuitableEmployees, this));
					} else if (entity.getEntityType() == EntityType.JOB) {
						Document jobDocument = 
							((DocumentBasedEntity) entity).getDocument();
						application.showView (new SplitJob (
							application, jobDocument,
							showSuitableEmployees, this));
					} else {
						Document document = ((DocumentBasedEntity) entity).getDocument();
						application.show (document);
					}
					
				} else if (actionCommand.endsWith("Expand")) {
	
					String rowKey = StringUtils.before (
						actionEvent.getActionCommand(), "Expand");
					// Toggles the project's expansion. The flag below forces the rows to be
					// rebuilt so that its children appear or vanish.
					Project project = (Project) getEntityForRowKey (rowKey);
					
					if (expandedProjects.contains (project)) {
						expandedProjects.remove (project);
					} else {
						expandedProjects.add (project);
					}				
					
					forceRedisplay |= true;
	
				}
				
				// flatten reuses the in-memory entities, so the values just copied by updateModel
				// survive the redraw.
				if (forceRedisplay) {
					flatten();
					installAll(null);
				}
			
			} catch (ApplicationException ex) {
				installAll(null);
				showDialog (new ViewDialog ((byte) 2,
						ex.getLocalizedMessage (application), null));
			}

		} else {
			
			actionHelper.handle (actionEvent);
			
		}
	}

	/**
	 * Applies the Begin and End from the toolbar to every listed entity. Each entity that is not
	 * invalid at level 2 or higher is saved at once, without waiting for Save.
	 */
	public void setProjectBeginEnd (ActionEvent actionEvent, View view)
		throws BaseException
	{
		
		boolean forceRedisplay = updateModel (true);
			
		Date begin = null;
		if (!document.getValue("Begin").isNull()) {
			begin = document.dateTimeValue("Begin").getTime();
		}
		
		Date end = null;
		if (!document.getValue("End").isNull()) {
			end = document.dateTimeValue("End").getTime();
		}
		
		setProjectBeginEnd (begin, end);

		if (forceRedisplay) {
			flatten();
		}
		
		installAll(null);
		
	}
	
	/**
	 * Leaves job mode, so each process group is shown as a single row. Edits are read first,
	 * because the redraw clears the form.
	 */
	public void minimize (ActionEvent actionEvent, View view)
		throws BaseException
	{
		
		updateModel (true);
			
		configuration.setJobMode (false);
		
		flatten();
		installAll(null);
		
	}

	/**
	 * Enters job mode, so every job gets its own row. Edits are read first, because the redraw
	 * clears the form.
	 */
	public void maximize (ActionEvent actionEvent, View view)
		throws BaseException
	{
		
		updateModel (true);
			
		configuration.setJobMode (true);
		
		flatten();
		installAll(null);

	}

	/**
	 * Discards every edit made since the last save, because updateModel is not called before the
	 * data is reloaded. It also clears the row colours from validation, empties the log and
	 * re-reads the list of user configurations.
	 */
	public void reload (ActionEvent actionEvent, View view)
		throws BaseException
	{

		validitiesByEntity.clear();
		currentLog = new Log();
		logView = null;

		loadConfiguration();
		confirmUserConfiguration (true);
		reloadData();
		installAll(null);
	}

	/**
	 * Adds ten more empty rows for new entities.
	 */
	public void moreNewEntityRows (ActionEvent actionEvent, View view)
		throws BaseException
	{
		
		boolean forceRedisplay = this.updateModel (true);
		
		configuration.setNewEntityRows (
			configuration.getNewEntityRowsCount() + 10);
	
		if (forceRedisplay) {
			flatten();
		}
		installAll(null);

	}
	
	/**
	 * An empty selection keeps the current view mode.
	 */
	public void confirmViewMode (ActionEvent actionEvent, View view)
		throws BaseException
	{
		
		boolean forceRedisplay = updateModel (true);
		
		Value newViewMode = document.getValue ("ProjectPlanningViewMode");
		if (!newViewMode.isNull()) {
			configuration.setViewMode ((byte) newViewMode.intValue());
		}

		if (forceRedisplay) {
			flatten();
		}
		
		installAll(null);

	}
	
	/**
	 * Re-applies the chosen configuration, which also redraws the view, and takes the
	 * employee-restriction flag from it. It then reads the form and flattens if a reload is
	 * needed.
	 */
	public void confirmUserConfiguration (ActionEvent actionEvent, View view)
		throws BaseException
	{

		confirmUserConfiguration (true);
		setApplyEmployeeRestrictions (
			((ProjectPlanningStrategy) configuration).getApplyEmployeeRestrictions());
				
		boolean forceRedisplay = this.updateModel (true);
	
		setupCollections ();
	
		if (forceRedisplay) {
			flatten();
		}
	
	}

	public void confirmDateRangeSelection (ActionEvent actionEvent, View view)
		throws BaseException
	{
		
		boolean forceRedisplay = updateModel (true);
		
		this.calculateDateRangeFromSelection();
		
		if (forceRedisplay) {
			flatten();
		}
		
		installAll (null);
		
	}
	
	/**
	 * Turns the selected range code into a period through DateUtils and rebuilds the intervals. An
	 * empty selection changes nothing.
	 */
	private void calculateDateRangeFromSelection() {
		Value value = document.getValue ("DateRangeSelection");
		if (!value.isNull()) {
			TimePeriod dateRange = DateUtils.createPeriod ((byte) value.intValue());
			setDateRangeStart (dateRange.getStart().getTime());
			setDateRangeEnd (dateRange.getEnd().getTime());
			createTimePlanningIntervals();
		}
	}

	/**
	 * Each bound that is not empty is applied on its own, so the start can change while the end
	 * stays. The intervals are rebuilt and the view redrawn only if a bound changed or the model
	 * needs a reload.
	 */
	public void confirmDateRange (ActionEvent actionEvent, View view)
		throws BaseException
	{
		
		Value start = document.getValue ("DateRangeStart");
		Value end = document.getValue ("DateRangeEnd");
		
		boolean forceRedisplay = updateModel (true);
	
		boolean changed = false;
		if (!start.isNull()) {
			setDateRangeStart (start.dateValue().getTime());
			changed = true;
		}
		
		if (!end.isNull()) {
			setDateRangeEnd (end.dateValue().getTime());
			changed = true;
		}
		
		if (forceRedisplay) {
			flatten();
		}

		if (changed) {
			createTimePlanningIntervals();
		}
		
		if (forceRedisplay || changed) {
			installAll(null);
		}

	}

	/**
	 * A new detail level changes both the interval list and the header date format, so both are
	 * rebuilt before the redraw.
	 */
	public void confirmDetailLevel (ActionEvent actionEvent, View view)
		throws BaseException
	{
		
		boolean forceRedisplay = updateModel (true);
	
		Value value = document.getValue ("DetailLevel");
		
		if (forceRedisplay) {
			flatten();
		}
		
		if (!value.isNull()) {
			configuration.setDetailLevel (
				(byte) value.intValue());
			createTimePlanningIntervals();
			createIntervalDateFormat();
		}

		if (!value.isNull() || forceRedisplay) {
			installAll (null);
		}
		
	}
	
	/**
	 * The format is stored in the configuration. installRow and installRow_TimePlanning read it: 0
	 * shows plain numbers with two decimals, 1 or 3 shows hours, and 2 or 3 shows days, so 3 shows
	 * both.
	 */
	public void confirmDurationFormat (ActionEvent actionEvent, View view)
	throws BaseException
	{
	
		boolean forceRedisplay = updateModel (true);
	
		Value value = document.getValue("ProjectPlanningDurationFormat");
		
		if (forceRedisplay) {
			flatten();
		}
		
		if (!value.isNull()) {
			configuration.setDurationFormat ((byte) value.intValue());
		}
		
		if (forceRedisplay || !value.isNull()) {
			installAll (null);
		}
	
	}

	/**
	 * Starts from the toolbar Begin if it is filled, otherwise from the top project's planned
	 * begin, and runs the calculation forwards.
	 */
	public void calculateForward (ActionEvent actionEvent, View view)
		throws BaseException
	{
		
		boolean forceRedisplay = updateModel (true);
		
		if (forceRedisplay) {
			flatten();
			installAll(null);
		}
		
		Date start = topProject.getProjectBeginDatePlanning();
		if (document.hasValue ("Begin") && !document.getValue("Begin").isNull()) {
			start = document.dateValue("Begin").getTime();
		}
		
		calculate (start, true);

	}

	/**
	 * Starts from the toolbar End if it is filled, otherwise from the top project's planned end,
	 * and runs the calculation backwards.
	 */
	public void calculateBackward (ActionEvent actionEvent, View view)
		throws BaseException
	{
		
		boolean forceRedisplay = updateModel (true);
		
		if (forceRedisplay) {
			flatten();
			installAll(null);
		}
		
		Date end = topProject.getProjectEndDatePlanning();
		if (document.hasValue ("End") && !document.getValue("End").isNull()) {
			end = document.dateValue("End").getTime();
		}
		calculate (end, false);

	}

	/**
	 * Calculates on a separate copy loaded through the factory, not on topProject, so the rows on
	 * screen stay as they are. The result is shown in a GanttDialog together with the log. Every
	 * listed entity is added to changedEntities, and that set is handed to the dialog.
	 */
	private void calculate (Date startPoint, boolean forward)
	throws BaseException {

		int debug = application.debug();

		Project copy = (Project) entityFactory.find (
			new EntityAddress (EntityType.PROJECT, topProject.getId()));

		// The chosen configuration is re-applied and the employee-restriction flag is copied into
		// it, because the configuration object is passed as the planning strategy.
		confirmUserConfiguration (true);
		((ProjectPlanningStrategy) configuration).setApplyEmployeeRestrictions (
			applyEmployeeRestrictions);

		Log log = new Log();
		
		boolean usePassiveEmployees = false;
		Document config = projectile.getCustomization ("ProjectPlanning");
		// Passive employees are used whenever the customization holds a UsePassiveEmployees value
		// at all; its content is not read.
		if (config != null && config.hasValue ("UsePassiveEmployees")) {
			usePassiveEmployees = true;
		}
		copy.calculate (startPoint, (ProjectPlanningStrategy) configuration,
			forward, log, usePassiveEmployees);
		
		// The debug level read before the calculation is put back afterwards.
		application.setDebug (debug);
		
		changedEntities.addAll (flatList);
		
		View dialog = new GanttDialog (this, copy, 
			(GanttConfiguration) configuration, changedEntities, log);
		application.show (dialog);

	}

	/**
	 * Builds a critical-path plan for a fresh copy of the project between start and end, using the
	 * current strategy, and renders it as a chart into the given view.
	 */
	private void calculateCriticalPath (Date start, Date end, View view)
		throws BaseException
	{

		Project copy = (Project) entityFactory.find (
			new EntityAddress (EntityType.PROJECT, topProject.getId()));
		confirmUserConfiguration (true);
		((ProjectPlanningStrategy) configuration).setApplyEmployeeRestrictions (
			applyEmployeeRestrictions);
		
		boolean usePassiveEmployees = false;
		Document config = projectile.getCustomization ("ProjectPlanning");
		if (config != null && config.hasValue ("UsePassiveEmployees")) {
			usePassiveEmployees = true;
		}
		
		CriticalPathPlan plan = new CriticalPathPlanImpl();
		
		plan.calculate (
			copy, start, end, (ProjectPlanningStrategy) configuration,
			usePassiveEmployees);
		
		Document parameters = application.createDocument ("ProjectChart");
		parameters.setValue ("ChartAction", "dummy");
		
		CriticalPathPlanning chart = new CriticalPathPlanning (
			application, copy, plan);
		chart.doChart (chart, parameters, view);
		
	}

	/**
	 * Passes a link to the top project as the only input of a structure chart and shows the
	 * resulting view.
	 */
	public void showStructureChart (ActionEvent actionEvent, View view)
		throws BaseException
	{
		boolean forceRedisplay = updateModel (true);
		
		if (forceRedisplay) {
			flatten();
			installAll(null);
		}
		
		Document parameters = application.createDocument ("ProjectChart");
		parameters.setValue ("ChartAction", "dummy");
		
		DocumentLink projectLink = new DocumentLink (
			".", "Default", "Project", Value.create (topProject.getId()));
		parameters.collectionValue ("Inputdata").add (new Value (projectLink));
		
		ProjectStructureChart chart = new ProjectStructureChart (application);
		ChartResult result = chart.execute (parameters, true);
		application.show (result.getView());
	}

	/**
	 * Unlike calculate, this passes topProject itself, not a copy, together with the
	 * changed-entity set and no log.
	 */
	public void showGantt (ActionEvent actionEvent, View view)
		throws BaseException
	{
		
		boolean forceRedisplay = updateModel (true);
		
		if (forceRedisplay) {
			flatten();
			installAll (null);
		}
		
		View ganttView = new GanttDialog (
			this, topProject,
			(GanttConfiguration) configuration,
			changedEntities,
			null);
		application.show (ganttView);
		
	}

	/**
	 * Shows a Gantt table for the top project. The display format comes from the customization
	 * value ChartGanttDelta_Display, and "CSV" is used when that value is absent.
	 */
	public void showGanttDelta (ActionEvent actionEvent, View view)
		throws BaseException {
		
		boolean forceRedisplay = updateModel (true);
		
		if (forceRedisplay) {
			flatten();
			installAll (null);
		}
		
		String chartName = "ProjectPlanning";
		String chartType = "GanttTable";
		
		Document parameters = application.createDocument ("GanttChart");
		parameters.setValue ("ChartAction", "dummy");
		
		DocumentLink projectLink = new DocumentLink (
			".", "Default", "Project", Value.create (topProject.getId()));

		parameters.collectionValue ("Inputdata").add (new Value (projectLink));
		
		Document config = projectile.getCustomization ("ProjectPlanning");
		if (config != null && config.hasValue ("ChartGanttDelta_Display")) {
			parameters.setValue ("Display", config.getValue ("ChartGanttDelta_Display"));
		} else {
			parameters.setValue ("Display", "CSV");
		}
		
		GanttTable chart = new GanttTable (application);
		chart.doChart (chart, parameters, view);
	}


	/**
	 * Takes the begin and end from the toolbar, or from the project where the toolbar fields are
	 * empty, and computes the critical path between them.
	 */
	public void showCriticalPathPlanning (ActionEvent actionEvent, View view)
		throws BaseException
	{
		
		boolean forceRedisplay = updateModel (true);
		
		if (forceRedisplay) {
			flatten();
			installAll(null);
		}

		Date start = topProject.getProjectBeginDatePlanning();
		if (document.hasValue ("Begin") && !document.getValue("Begin").isNull()) {
			start = document.dateValue("Begin").getTime();
		}
		
		Date end = topProject.getProjectEndDatePlanning();
		if (document.hasValue ("End") && !document.getValue("End").isNull()) {
			end = document.dateValue("End").getTime();
		}
		
		Document config = projectile.getCustomization ("ProjectPlanning");
		// When CriticalPathForPresentTime is set and true, a begin date in the past is moved to
		// today, so that only the remaining work is planned.
		if (config != null && config.hasValue ("CriticalPathForPresentTime") &&
			config.booleanValue ("CriticalPathForPresentTime")) {

			DateTime today = application.now();
			today.setMidnight (false);
			if (new DateTime (start).compare (today) < 0) {
				start = today.getTime();
			}
			
		}
		
		calculateCriticalPath (start, end, view);


	}

	/**
	 * Charts the project team's producing times over the project's planned begin and end. The
	 * whole ProjectTeam collection is passed as input.
	 */
	public void showProducingChart2 (ActionEvent actionEvent, View view)
		throws BaseException
	{
		
		boolean forceRedisplay = updateModel (true);
		
		if (forceRedisplay) {
			flatten();
			installAll(null);
		}
		
		String chartName = "ProjectPlanning";
		String chartType = "ProducingChartWithTimes";
		
		Document parameters = application.createDocument ("EmployeeChart");
		parameters.setValue ("ChartAction", "dummy");
		
		Document topProjectDocument =
			((DocumentBasedEntity) topProject).getDocument();
		Collection team =
			topProjectDocument.collectionValue ("ProjectTeam");
		parameters.collectionValue ("Inputdata").add (team, true);
		
		parameters.setValue ("Start",
			new DateTime (topProject.getProjectBeginDatePlanning()));
		parameters.setValue ("End",
			new DateTime (topProject.getProjectEndDatePlanning()));
		
		ProducingChartWithTimes chart = new ProducingChartWithTimes (application);
		ChartResult result = chart.execute (parameters, true);
		application.show(result.getView());
		
	}

	/**
	 * Same input as the producing chart, but with WithImage set, for the detailed capacity chart
	 * of the team.
	 */
	public void showCapacityChart2 (ActionEvent actionEvent, View view)
		throws BaseException
	{
		boolean forceRedisplay = updateModel (true);
		
		if (forceRedisplay) {
			flatten();
			installAll (null);
		}

		
		String chartName = "ProjectPlanning";
		String chartType = "DetailedCapacityChart";
		
		Document parameters = application.createDocument ("EmployeeChart");
		parameters.setValue ("ChartAction", "dummy");
		
		Document topProjectDocument =
			((DocumentBasedEntity) topProject).getDocument();
		Collection team =
			topProjectDocument.collectionValue ("ProjectTeam");
		parameters.collectionValue ("Inputdata").add (team, true);

		parameters.setValue ("WithImage", true);
		
		parameters.setValue ("Start", new DateTime (topProject.getProjectBeginDatePlanning()));
		parameters.setValue ("End", new DateTime (topProject.getProjectEndDatePlanning()));
		
		DetailedEmployeeCapacityChart chart =
			new DetailedEmployeeCapacityChart (application);
		ChartResult result = chart.execute (parameters, true);
		application.show(result.getView());

	}

	
	/**
	 * Same team and period as the other employee charts, shown as a calendar overview with
	 * absences combined.
	 */
	public void showCalendarOverviewChart2 (ActionEvent actionEvent, View view)
		throws BaseException {
		
		boolean forceRedisplay = updateModel (true);
		
		if (forceRedisplay) {
			flatten();
			installAll (null);
		}

		
		String chartName = "ProjectPlanning";
		String chartType = "CalendarOverviewChart_CombineAbsences";
		
		Document parameters = application.createDocument ("EmployeeChart");
		parameters.setValue ("ChartAction", "dummy");
		
		Document topProjectDocument =
			((DocumentBasedEntity) topProject).getDocument();
		Collection team =
			topProjectDocument.collectionValue ("ProjectTeam");
		parameters.collectionValue ("Inputdata").add (team, true);

		parameters.setValue ("Start",
			new DateTime (topProject.getProjectBeginDatePlanning()));
		parameters.setValue ("End",
			new DateTime (topProject.getProjectEndDatePlanning()));
		
		CalendarOverviewChart_CombinedAbsences chart =
			new CalendarOverviewChart_CombinedAbsences (application);
		ChartResult result = chart.execute (parameters, true);
		application.show (result.getView());
		
	}
	
	/**
	 * Rebuilds the whole view from scratch. It removes every component and form value, then adds
	 * the toolbar, the column header, one row per visible entity and the empty new-entity rows.
	 * The given cache is reused for planned-time and workload lookups; null means a fresh one.
	 */
	private void installAll (ComputationCache computationCache) {

		if (System.getProperty ("NewPPVDebug") != null) {
			setProperty ("ComponentSpacing", Value.create (1));
			setProperty ("BackgroundColor", Value.create (0));
		}

		if (System.getProperty ("NewPPVUseTimePlanning") != null) {
			_useTimePlanning = true;
		}

		// depthCache lets each process or milestone have its Gantt depth computed only once per
		// render. maxDepth here only sizes the toolbar.
		Map depthCache = new HashMap();
		int maxDepth = 2;
		
		// The Order chosen in the previous render is saved into the configuration before the form
		// is cleared below.
		if (document.hasValue ("Order")) {
			configuration.setOrder (document.stringValue ("Order"));
		}
		
		// Timing numbers are given out again during this render. A number seen before a redraw may
		// now point to a different timing.
		timingsById.clear();
		
		// Calculation buttons are hidden when the top-level project forbids planning or the user's
		// access to the top project is below level 4.
		boolean enableCalculation = true;
		if (topProject.getTopProject().getPreventProjectPlanning()) {
			enableCalculation = false;
		}
		
		Document user = ((Projectile) application.getData ("Projectile")).getUser();
		Value userLink = new Value (new DocumentLink (user));
		Document topProjectDocument = ((DocumentBasedEntity) topProject).getDocument();
		if (application.getAccessManager().getAccess (topProjectDocument) < 4) {
			enableCalculation = false;
		}

		// Everything below re-adds the components and values. A form value not read by updateModel
		// before this call is lost.
		clear();
		document.clear();

		installToolValues();

		setProperty ("ComponentSpacing", new Value (1));
		
		int bgColor = application.getSystemProperty ("Shaded2").intValue();
		
		// Width of the toolbar and tools tables: 22 cells, plus 6 in job mode, plus 2 per depth
		// level. With the fixed depth of 2 this gives 32 cells in job mode and 26 otherwise.
		int totalWidth = 22;
		if (configuration.getJobMode()) {
			totalWidth = totalWidth + 6;
		}
		totalWidth = totalWidth + 2 * maxDepth;
		
		addTable ("Toolbar", new Geometry (totalWidth, 1, 0, 0), null).setBackgroundColor (bgColor);

		// Each g.next() moves one cell to the right. The calls whose result is not used to place a
		// component leave an empty cell as a spacer.
		Geometry g = new Geometry (1, 1, 0, 0);
		addButton (g = g.next(), null, "save_b1_lightgray_22.gif",
			application.getCaption ("Tooltip", "Save"), "actionEvent:Save", "Toolbar").setBackgroundColor (bgColor);

		g = g.next();
		addButton (g = g.next(), null, "reload_b1_lightgray_22.gif",
			application.getCaption ("Tooltip", "Reload"), "actionEvent:Reload", "Toolbar").setBackgroundColor (bgColor);
	
		// Calculation
		g = g.next();
		addTable ("CalculationTable", g = g.next(), "Toolbar").setBackgroundColor (bgColor);
		// Sub-table geometries start at x = -1, so their first next() places the first button in
		// column 0.
		Geometry gc = new Geometry (1, 1, -1, 0);
		int calcTableX = 0;
		// Each calculation button needs calculation to be enabled and its own action, such as
		// ProjectPlanning_ForwardCalculation, to be enabled for the user.
		if (enableCalculation && checkAccess ("ForwardCalculation")) {
			addButton (gc = gc.next(), null, "calc_right_b1_lightgray_22.gif",
				application.getCaption ("ProjectPlanning", "Calculate forwards"),
				"actionEvent:CalculateForward", "CalculationTable").setBackgroundColor (bgColor);
		}
		
		if (enableCalculation && checkAccess ("BackwardCalculation")) {
			addButton (gc = gc.next(), null, "calc_left_b1_lightgray_22.gif",
				application.getCaption ("ProjectPlanning", "Calculate backwards"),
				"actionEvent:CalculateBackward", "CalculationTable").setBackgroundColor (bgColor);
		};
		gc = gc.next();
	
			
		// Charts
		g = g.next();
		addTable ("ChartTable", new Geometry(10, 1, g.getX(), g.getY()), "Toolbar").setBackgroundColor (bgColor);;
		Geometry gh = new Geometry (1, 1, -1, 0);
		
		int chartTableX = 0;
		
		// Each chart button appears only when the matching ProjectPlanning_Chart_ action is
		// enabled.
		if (checkAccess ("Chart_Gantt")) {
			addButton (gh = gh.next(), null, "timing_b1_lightgray_22.gif", 
				application.getCaption ("ProjectPlanning", "Gantt"), "actionEvent:ShowGantt", "ChartTable")
				.setBackgroundColor (bgColor);
		}
		if (checkAccess ("Chart_PSP")) {
			addButton (gh = gh.next(), null, "chart2_b1_lightgray_22.gif",
				application.getCaption ("ProjectPlanning", "PSP"), "actionEvent:ShowStructureChart", "ChartTable")
				.setBackgroundColor (bgColor);
		}
		if (checkAccess ("Chart_CriticalPath")) {
			addButton (gh = gh.next(), null, "chart3_b1_lightgray_22.gif",
				application.getCaption ("ProjectPlanning", "CriticalPath"), "actionEvent:ShowCriticalPathPlanning", "ChartTable")
				.setBackgroundColor (bgColor);
		}
		
		if (checkAccess ("Chart_Producing2")) {
			addButton (gh = gh.next(), null, "chart4_b1_lightgray_22.gif",
				application.getCaption ("ProjectPlanning", "ProducingChartWithTimes"),
				"actionEvent:ShowProducingChart2", "ChartTable")
				.setBackgroundColor (bgColor);
		}
		
		if (checkAccess ("Chart_CapacityChart2")) {
			addButton (gh = gh.next(), null, "chart5_b1_lightgray_22.gif",
				application.getCaption ("ProjectPlanning", "DetailedEmployeeCapacityChart"),
				"actionEvent:ShowCapacityChart2", "ChartTable").setBackgroundColor (bgColor);
		}
		
		if (checkAccess ("Chart_CalendarOverview2")) {
			addButton (gh = gh.next(), null, "chart6_b1_lightgray_22.gif",
				application.getCaption ("ProjectPlanning", "CalendarOverviewChart_CombineAbsences"),
				"actionEvent:ShowCalendarOverviewChart2", "ChartTable").setBackgroundColor (bgColor);
		}
		
		if (checkAccess ("Chart_Gantt_Delta")) {
			addButton (gh = gh.next(), null, "chart7_b1_lightgray_22.gif",
				application.getCaption ("ProjectPlanning", "Chart_Gantt_Delta"),
				"actionEvent:ShowGanttDelta", "ChartTable").setBackgroundColor (bgColor);
		}

		
		
		// User configuration
		g = g.next();
		ViewComponent component = addTable ("ViewOptionsTable", new Geometry(10, 1, g.getX(), g.getY()), "Toolbar");
		component.setBackgroundColor (bgColor);
		component.setComponentSpacing (2);
		
		Geometry gv = new Geometry (1, 1, -1, 0);

		addLabel (gv = gv.next(), application.getCaption ("ProjectPlanning", "View"), "ViewOptionsTable").setBackgroundColor (bgColor);
		// Shows the button for the opposite mode: Reduce while in job mode, Expand while in
		// process mode.
		if (configuration.getJobMode()) {
			addButton (gv = gv.next(), null, "process_b1_lightgray_22.gif",
				application.getCaption ("Tooltip", "Reduce"), "actionEvent:Minimize", "ViewOptionsTable").setBackgroundColor (bgColor);
		} else {
			addButton (gv = gv.next(), null, "job_b1_lightgray_22.gif",
				application.getCaption ("Tooltip", "Expand"),
				"actionEvent:Maximize", "ViewOptionsTable").setBackgroundColor (bgColor);
		}
		
		addSpace (gv = gv.next(), "ViewOptionsTable").setBackgroundColor (bgColor);
		addField (gv = gv.next(), "UserConfiguration", "ViewOptionsTable").setBackgroundColor (bgColor);
		addSpace (gv = gv.next(), "ViewOptionsTable").setBackgroundColor (bgColor);
		addButton (gv = gv.next(), null, "new_b1_lightgray_22.gif",
			application.getCaption ("Tooltip", "New"), "actionEvent:NewConfiguration", "ViewOptionsTable").setBackgroundColor (bgColor);
	
		addSpace (gv = gv.next(), "ViewOptionsTable").setBackgroundColor (bgColor);
		addSpace (gv = gv.next(), "ViewOptionsTable").setBackgroundColor (bgColor);
		
		if (_useTimePlanning) {
			addField (gv = gv.next(), "ProjectPlanningViewMode", "ViewOptionsTable").setBackgroundColor (bgColor);
		}
		
		addSpace (gv = gv.next(), "ViewOptionsTable").setBackgroundColor (bgColor);
		addSpace (gv = gv.next(), "ViewOptionsTable").setBackgroundColor (bgColor);
		addField (gv = gv.next(), "ProjectPlanningDurationFormat", "ViewOptionsTable").setBackgroundColor (bgColor);
		
		g = g.newLine().move (-1, 0);
		g = g.next();
		component = addTable ("ApplyEmployeeRestrictionsTable", new Geometry (
			10, 1, g.getX(), g.getY()), null);
		component.setComponentSpacing (3);
		Geometry ga = new Geometry (1, 1, -1, 0);
		// This checkbox is read back into applyEmployeeRestrictions on every updateModel.
		addField (ga = ga.next(), "ApplyEmployeeRestrictions", "ApplyEmployeeRestrictionsTable");
		component = addLabel (ga = ga.next(), "ApplyEmployeeRestrictions", "ApplyEmployeeRestrictionsTable");
		component.setAutoTranslate (true);
	
		// Tools
		g = g.newLine().move (-1, 0);
		g = g.next();
		component = addTable ("ToolsTable", new Geometry (totalWidth, 1, g.getX(), g.getY()), null);
		component.setComponentSpacing (2);



		// View mode 0 gets the project period and order tools; mode 1 gets the date range and
		// detail level tools.
		if (configuration.getViewMode()  == 0) {
			installTools_Gantt();
		} else if (configuration.getViewMode()  == 1) {
			installTools_TimePlanning();
		}
		
		// Upper caption row
		g = g.newLine().newLine();
		installHeader (g.getX(), g.getY());
		
		// Entity rows
		g = g.newLine();
		
		// calculateWorkloads passes in the cache it filled, so this render reuses its results.
		if (computationCache == null) {
			computationCache = new ComputationCache();
		}
		
		// Maps each timing to its display number for this render. It is shared by all rows, so
		// both ends of one timing show the same number.
		Map timingIds = new HashMap();
		// These maps are rebuilt row by row in installRows. Row keys are numbered from the size of
		// entitiesByRowKey, so it must start empty.
		entitiesByRowKey.clear();
		relatedIdsByEntity.clear();
		allEntityIds.clear();
		allEntitiesById.clear();
		g = installRows (g.getX(), g.getY(), depthCache, timingIds, computationCache);
		
		// Last row: Insert new entity row
		g = g.newLine().move (-1, 0);
		addLabel (new Geometry (11, 1, 4, g.getY()), application.getCaption ("ProjectPlanning", "New Entities"), null);
		g = g.newLine();
		// New rows are numbered from 0 and get the keys "NewRow_i_". A row whose earlier creation
		// failed is filled from newEntitiesErrorCache under the same index.
		for (int i = 0; i < configuration.getNewEntityRowsCount(); i++) {
			try {
				installRow (null, g, depthCache, maxDepth, timingIds, true, i, true, 0, computationCache, null);
			} catch (CircleException ex) {
				application.log (ex);
			}
			g = g.newLine();	
		}
		g = g.newLine().move (-1, 0);
		addButton (g = g.next(), null, "scroll_more_b1_lightgray_22.gif",
			application.getCaption ("Tooltip", "More"), "actionEvent:MoreNewEntityRows", null);
		
		// Log
		if (currentLog != null && currentLog.size() > 0  ) {
			createLogView (currentLog, false);
		}
		
		redisplay();
		
	}

	/**
	 * Returns the largest Gantt depth among the listed processes, milestones and jobs, taking a
	 * job's depth from its process, and never less than 1. An entity caught in a timing circle is
	 * logged and counts as depth 0.
	 */
	private int getMaxDepth (Project project, Map depthCache) {
		int maxDepth = 1;
		Iterator i = flatList.iterator();
		while (i.hasNext()) {
			Entity entity = (Entity) i.next();
			int depth = 0;
			try {
				if (entity.getEntityType() == EntityType.JOB) {
					depth = ((Job) entity).getProcess().getGanttDepth (depthCache, this);
				} else if (entity.getEntityType() == EntityType.PROCESS) {
					depth = ((de.norvovex.pmkernel.Process) entity).getGanttDepth (depthCache, this);
				} else if (entity.getEntityType() == EntityType.MILESTONE) {
					depth = ((Milestone) entity).getGanttDepth (depthCache, this);
				}
			} catch (CircleException ex) {
				application.log (ex);
			}
			if (depth > maxDepth) {
				maxDepth = depth;
			}
		}
		return maxDepth;
	}

	/**
	 *  Copies values from the components into the entities or
	 *  into the entity data store. Does prepare the save.
	 *
	 *  @return True if the list of calculated entities has to be reloaded.
	 */
	private boolean updateModel (boolean considerViewSelection)
		throws DatastoreException, ApplicationException
	{

		// Every update starts a new log, and the previous log view is removed.
		currentLog = new Log();
		removeLog();
		
		// In Gantt mode the toolbar's Begin and End are written into the top project in memory
		// only. They are stored when the project is saved.
		if (configuration.getViewMode() == 0) {
			if (!document.getValue ("Begin").isNull()) {
				topProject.setProjectBeginDatePlanning (
					document.dateValue ("Begin").getTime());
			}
			if (!document.getValue ("End").isNull()) {
				topProject.setProjectEndDatePlanning (
					document.dateValue ("End").getTime());
			}
		}
		
		// With false, the configuration drop-down is applied only if the user changed it since it
		// was rendered.
		if (considerViewSelection) {
			confirmUserConfiguration (false);
		}
		
		setApplyEmployeeRestrictions (document.booleanValue ("ApplyEmployeeRestrictions"));
		
		// Sources, targets and timing edits are gathered over all rows and applied together at the
		// end. This allows checkbox sources and targets picked in different rows to be paired.
		Set timingSources = new HashSet();
		Set timingTargets = new HashSet();
		Set newTimings = new HashSet();
		Set deletedTimings = new HashSet();
		ComputationCache computationCache = new ComputationCache();

		boolean forceReload = false;

		Entity lastEntity = null;
		// Rebuilds the keys "Row_0_", "Row_1_" and so on in the order createRowKey gave them out
		// during the last render.
		for (int row = 0; row < entitiesByRowKey.size(); row++) {
			String rowKey = createRowKey (row);
			Entity entity = getEntityForRowKey (rowKey);
			// Skips rows whose entity no longer sits under expanded projects.
			if (!isTreeVisible (entity)) {
				continue;
			}
			// firstOfGroup is true for processes, milestones and projects, for the first row,
			// after a non-job row, and for a job whose process differs from the previous row's
			// process. For example, jobs J1 and J2 of process P followed by J3 of Q give true,
			// false, true. It is computed the same way in installRows, so the same columns are
			// treated as locked or absent.
			boolean firstOfGroup =
				entity.getEntityType() == EntityType.PROCESS ||
				entity.getEntityType() == EntityType.MILESTONE ||
				entity.getEntityType() == EntityType.PROJECT ||
				lastEntity == null ||
					lastEntity != null &&
					  lastEntity.getEntityType() != EntityType.JOB ||
					  !((Job) entity).getProcess().equals (((Job) lastEntity).getProcess());
			lastEntity = entity;

			Iterator i = configuration.getColumns().iterator();
			while (i.hasNext()) {
				PlanViewColumn column = (PlanViewColumn) i.next();
				// Type 3 marks a field column. Only fields that were rendered as editable are read
				// back: visible, present, not read-only and not locked.
				if (column.getType() == 3) {
					FieldColumn fieldColumn = (FieldColumn) column;
					if (
						fieldColumn.getVisible() &&
						!fieldColumn.getAbsent (entity, firstOfGroup) &&
						!fieldColumn.isReadOnly (entity, firstOfGroup) &&
						!fieldColumn.getLocked (entity, firstOfGroup)
					) {
						// A value is written when the user touched it or when it differs from the
						// entity's current value.
						Value fieldValue = document.getValue (rowKey + fieldColumn.getField());
						Value oldValue = fieldColumn.getValue (entity);
						if (fieldValue != null && (
								fieldValue.hasChanged() || !fieldValue.equals (oldValue)
							)
						) {
							// An empty Project choice is ignored. A real move also updates the
							// child collections of the old and new parent and forces a reload, so
							// flatList is regrouped.
							if (fieldColumn.getField().equals ("Project")) {
								if (!fieldValue.isNull()) {
									fieldColumn.setValue (entityFactory, entity, fieldValue);	
									updateProjectStructure (entity, oldValue, fieldValue);
									forceReload = true;
									changedEntities.add (entity);
								}
							} else {
								fieldColumn.setValue (entityFactory, entity, fieldValue);
								changedEntities.add (entity);
								// In job mode, editing a process-based column on the first job row
								// of a group copies the value to every job of that process, so the
								// group stays consistent.
								if (entity.getEntityType() == EntityType.JOB && firstOfGroup &&
									configuration.getJobMode() &&
											column instanceof ProcessBasedColumn) {
									EntityList jobs = ((Job) entity).getProcess().getJobs();
									for (int j = 0; j < jobs.size(); j++) {
										Job job = (Job) jobs.get (j);
										fieldColumn.setValue (entityFactory, job, fieldValue);
										changedEntities.add (job);
									}
								}
								
							}
						}
					}
				}
			}
		
			if (configuration.getViewMode() == 0) {
				forceReload |= updateModel_Gantt (
					rowKey, entity, timingSources, timingTargets, newTimings, deletedTimings);
			} else {
				forceReload |= updateModel_TimePlanning (
					rowKey, entity, computationCache);
			}
			
		}
		
		// New-entity rows are handled after the existing rows.
		forceReload |= updateModel_New();
		
		if (configuration.getViewMode() == 0) {			
			// Timing edits are applied after all rows are read, because they may pair entities
			// from different rows.
			forceReload |= updateModel_Timings (timingSources, timingTargets, newTimings, deletedTimings);
		}
		
		return forceReload;
		
	}

	/**
	 * Collects timing edits from one row. In checkbox mode it notes whether the row is marked as
	 * source or target. Otherwise it compares the numbers typed in the row with those rendered and
	 * builds timing objects to add or remove. Nothing is saved here.
	 */
	private boolean updateModel_Gantt (
		String rowKey, Entity entity, Set timingSources,
		Set timingTargets, Set addedTimings, Set removedTimings
	) 
		throws DatastoreException, ApplicationException
	{
		
		TimingEditMode editMode = configuration.getTimingEditMode();
		
		if (editMode == TimingEditMode.CHECKBOXES) {
			
			if ((
					document.hasValue (rowKey + "TimingSource") &&
					document.booleanValue (rowKey + "TimingSource")
			)) {
				timingSources.add (entity);
			}
			if ((
					document.hasValue (rowKey + "TimingTarget") &&
					document.booleanValue (rowKey + "TimingTarget")
			)) {
				timingTargets.add (entity);
			}
		
		} else {
			
			// Timings link processes, and related ids were stored under the process for job rows,
			// so a job row is handled through its process.
			if (entity.getEntityType() == EntityType.JOB) {
				entity = ((Job) entity).getProcess();
			}
			
			String inputFieldName = rowKey + "TimingRelated";
			if (document.hasValue (inputFieldName)) {

				// The text is split on spaces, commas and semicolons: "3, 5;7" gives 3, 5 and 7. A
				// token that is not a number shows an error and is skipped, and the other tokens
				// are still used.
				String idText = document.stringValue (inputFieldName);

				java.util.Collection newRelatedIds = new HashSet();
				if (idText != null) {
					Enumeration i = new StringTokenizer (idText, " ,;");
					while (i.hasMoreElements()) {
						try {
							newRelatedIds.add (new Integer (Integer.parseInt (
								(String) i.nextElement())));
						} catch (NumberFormatException ex) {
							String message = "Invalid input for " +
								(editMode == TimingEditMode.PREDECESSORS ? 
									"Predecessor" : "Successor") + ": " + idText;
							showError ("Error", message);
						}
					}
				}
				// The old ids are those shown in the last render. For example, old {3, 5} and new
				// {5, 7} add 7 and remove 3.
				java.util.Collection oldRelatedIds = (java.util.Collection) relatedIdsByEntity.get (entity);
				java.util.Collection addedIds = CollectionUtils.subtract (newRelatedIds, oldRelatedIds);
				java.util.Collection removedIds = CollectionUtils.subtract (oldRelatedIds, newRelatedIds);
				
				String order = document.stringValue ("Order");
				
				Iterator i = addedIds.iterator();
				while (i.hasNext()) {
	
					Integer id = (Integer) i.next();
					
					Entity source = null;
					Entity target = null;
					// In predecessor mode the typed number is the source and this row is the
					// target. In successor mode it is the other way round.
					if (editMode == TimingEditMode.PREDECESSORS) {
						source = (Entity) allEntitiesById.get (id);
						target = entity;
					} else {
						source = entity;
						target = (Entity) allEntitiesById.get (id);
					}
					// A number that matches no listed entity is dropped here without a message.
					if (source == null || target == null) {
						continue;
					}
					
					// An id is rejected when no listed entity has it or the entity there is
					// not a process, job or milestone. The row is then marked with validity level
					// 2 and no timing is created for that id.
					boolean requestedEntityIsValid = true;
					if (!allEntitiesById.containsKey (id)) {
						
						requestedEntityIsValid = false;
						
					} else {
					
						Entity requestedEntity = (Entity) allEntitiesById.get (id);
						requestedEntityIsValid &= requestedEntity != null;
						if (requestedEntity != null) {
							requestedEntityIsValid &= 
								requestedEntity.getEntityType() == EntityType.PROCESS ||
								requestedEntity.getEntityType() == EntityType.JOB ||
								requestedEntity.getEntityType() == EntityType.MILESTONE;
						}
					}

					if (!requestedEntityIsValid) {

						if (!validitiesByEntity.containsKey (entity)) {
							validitiesByEntity.put (entity, new DocumentValidity (
								application, (byte) 2, "no comment here"));
						}
						DocumentValidity validity = (DocumentValidity)
							validitiesByEntity.get (entity);
						validity.invalidateField (inputFieldName, (byte) 2, "");
						
						showError ("Error", "The number entered is invalid: " + id);
						
						continue;
						
					}
					
					// Both ends are raised from job to process, because timings connect processes.
					if (source.getEntityType() == EntityType.JOB) {
						source = ((Job) source).getProcess();
					}
					if (target.getEntityType() == EntityType.JOB) {
						target = ((Job) target).getProcess();
					}
					
					// The new timing gets the toolbar's project order. It is validated and saved
					// later in updateModel_Timings.
					ProjectTiming projectTiming =
						new ProjectTimingDocument ((Linkable) source,
							(Linkable) target, defaultDatastore); 
					projectTiming.setProjectOrder (order);
					addedTimings.add (projectTiming);
				}
				
				Iterator removedIterator = removedIds.iterator();
				while (removedIterator.hasNext()) {
					Integer id = (Integer) removedIterator.next();
					Entity source = null;
					Entity target = null;
					if (configuration.getTimingEditMode() == TimingEditMode.PREDECESSORS) {
						source = (Entity) allEntitiesById.get (id);
						target = entity;
					} else {
						source = entity;
						target = (Entity) allEntitiesById.get (id);
					}
					if (source == null || target == null) {
						continue;
					}
					if (source.getEntityType() == EntityType.JOB) {
						source =((Job) source).getProcess();
					}
					if (target.getEntityType() == EntityType.JOB) {
						target = ((Job) target).getProcess();
					}
					// A new timing object with the same source and target stands for the link to
					// delete. updateModel_Timings calls remove on it.
					ProjectTiming projectTiming = 
						new ProjectTimingDocument ((Linkable) source,
							(Linkable) target, defaultDatastore); 
					removedTimings.add (projectTiming);
				}
			}
		
		}
		
		// Always false; whether a reload is needed after timing changes is reported by
		// updateModel_Timings.
		return false;
		
	}
	
	/**
	 * In time-planning mode, writes each changed interval field of a process or job row as planned
	 * time for that interval's start and end. Fields are marked unchanged when rendered, so only
	 * cells the user edited are written.
	 */
	private boolean updateModel_TimePlanning (
		String rowKey, Entity entity,
		ComputationCache computationCache)
		throws DatastoreException, ApplicationException {
		
		if (
			entity.getEntityType() == EntityType.PROCESS ||
			entity.getEntityType() == EntityType.JOB
		) {
			for (int i = 0; i < timePlanningIntervals.size(); i++) {
			
				TimePeriod interval = (TimePeriod) timePlanningIntervals.get (i);
				String fieldName = rowKey + i + "_Time";
				Value value = document.getValue (fieldName);
				if (value.hasChanged()) {
					double time = value.doubleValue();
					if (entity.getEntityType() == EntityType.PROCESS) {
						((de.norvovex.pmkernel.Process) entity).setPlannedTime (
							interval.getStart().getTime(), interval.getEnd().getTime(), time, 
							computationCache);
					} else {
						((Job) entity).setPlannedTime (
							interval.getStart().getTime(), interval.getEnd().getTime(), time,
							computationCache);
					}
					changedEntities.add (entity);
				}
				
			}
		}
		
		// Always false; planned times change no row structure.
		return false;
		
	}
	
	/**
	 * Reads the form without re-applying the configuration and saves everything. It then applies a
	 * changed configuration choice and redraws. saveAll always returns true, so the list is always
	 * rebuilt.
	 */
	public void save (ActionEvent actionEvent, View view)
		throws BaseException
	{
		
		currentLog = new Log();

		boolean forceRedisplay = updateModel (false);
		forceRedisplay |= saveAll ();
		confirmUserConfiguration (false);
		
		if (forceRedisplay) {
			flatten();
		}

		installAll(null);

		if (currentLog.size() > 0) {
			createLogView (currentLog, false);
		}

	}
	
	/**
	 * Saves unless the entity is invalid at level 2 or higher. A level 1 problem is logged, but
	 * the entity is still saved and its row turns orange; level 2 blocks the save and the row
	 * turns red.
	 */
	private void save (Entity entity)
		throws DatastoreException, ApplicationException {
		
		DocumentValidity validity = checkEntityValidity (entity);
		
		if (validity == null || validity.getValidity() < 2) {
			entity.save();
		}
		
	}

	/**
	 * Validates the entity and records any non-zero validity. Its messages go to the log,
	 * described with the template for its type. The entity's ancestors are expanded so that the
	 * faulty row is visible after the redraw.
	 */
	private DocumentValidity checkEntityValidity (Entity entity) {
		DocumentValidity validity = entity.checkValid();
		if (validity != null && validity.getValidity() != 0) {
			Document template = null;
			if (
					entity.getEntityType() == EntityType.JOB 
				||
					entity.getEntityType() == EntityType.PROCESS 
			) {
				template = application.getTemplate ("Job");
			} else if (entity.getEntityType() == EntityType.MILESTONE) {
				template = application.getTemplate ("Milestone");
			} else if (entity.getEntityType() == EntityType.PROJECT) {
				template = application.getTemplate ("Project");
			} 
			currentLog.logAll (validity.createLog (template));
			validitiesByEntity.put (entity, validity);
			makeTreeVisible (entity);
		}
		return validity;
	}
	
	private boolean saveAll ()
		throws DatastoreException, ApplicationException {

		// Project-change notices are buffered while saving and released by
		// unbufferProjectHasChanged after the second loop.
		RecalculateCache recalculateCache = projectile.getRecalculateCache();
		recalculateCache.setProjectHasChangedIsBuffered (true);

		// First save all project entities in a first loop
		Iterator i = flatList.iterator();
		while (i.hasNext()) {
			Entity entity = (Entity) i.next();
			if (entity.getEntityType() == EntityType.PROJECT &&
					changedEntities.contains (entity)) {
				// reload keeps the visible edited values, refreshes the entity from the store and
				// puts the values back, so the save writes the edits on top of the current stored
				// data.
				reload (entity, true);
				save (entity);
			}
			if (!changedEntities.contains (entity)) {
				checkEntityValidity (entity);
			}
		}
		
		// Then save all other entities in a second loop
		Entity lastEntity = null;
		Iterator saveIterator = flatList.iterator();
		while (saveIterator.hasNext()) {
			Entity entity = (Entity) saveIterator.next();
			if (entity.getEntityType() != EntityType.PROJECT &&
					changedEntities.contains (entity)) {
				// Changed entities that are visible are refreshed and keep their edits before
				// saving. Hidden changed entities are saved as they are.
				if (isTreeVisible (entity) && (
						entity.getEntityType() == EntityType.PROCESS ||
						entity.getEntityType() == EntityType.JOB ||
						entity.getEntityType() == EntityType.MILESTONE ||
						entity.getEntityType() == EntityType.PROJECT
				)) {
					boolean firstOfGroup =
						entity.getEntityType() == EntityType.PROCESS ||
						entity.getEntityType() == EntityType.MILESTONE ||
						entity.getEntityType() == EntityType.PROJECT ||
						lastEntity == null ||
							lastEntity != null &&
							  lastEntity.getEntityType() != EntityType.JOB ||
							  !((Job) entity).getProcess().equals (((Job) lastEntity).getProcess());
					lastEntity = entity;																		
					reload (entity, firstOfGroup);
					
				}
				save (entity);
			}
		}
		recalculateCache.unbufferProjectHasChanged();
		// Every change has been handled, so the change markers are cleared.
		changedEntities.clear();
		
		// Reload the visible entities
		Iterator reloadIterator = flatList.iterator();
		while (reloadIterator.hasNext()) {
			Entity entity = (Entity) reloadIterator.next();
			if (isTreeVisible (entity) && (
				entity.getEntityType() == EntityType.PROCESS ||
				entity.getEntityType() == EntityType.JOB ||
				entity.getEntityType() == EntityType.MILESTONE ||
				entity.getEntityType() == EntityType.PROJECT
			)) {
				boolean firstOfGroup =
					entity.getEntityType() == EntityType.PROCESS ||
					entity.getEntityType() == EntityType.MILESTONE ||
					entity.getEntityType() == EntityType.PROJECT ||
					lastEntity == null ||
						lastEntity != null &&
						lastEntity.getEntityType() != EntityType.JOB ||
						!((Job) entity).getProcess().equals (((Job) lastEntity).getProcess());
				lastEntity = entity;
				reload (entity, firstOfGroup);
			}
		}

		// Widens the parent projects' planned periods so they contain the top project's period.
		checkParentStartAndEnd (topProject);
		
		return true;
		
	}
	
	/**
	 * Refreshes one entity from the datastore but keeps what the user sees. It saves the values of
	 * visible, editable field columns, the planned begin and end, and the project plannings of the
	 * job or of each job of the process. It then reloads and writes them back. Locked and
	 * read-only fields take the stored value.
	 */
	private void reload (Entity entity, boolean firstOfGroup)
	throws DatastoreException {
		
		// saves all values currently visible because reload initializes all values
		Map values = new HashMap();
		Iterator i = configuration.getColumns().iterator();
		while (i.hasNext()) {
			PlanViewColumn column = (PlanViewColumn) i.next();
			if (!column.getVisible() || column.getType() != 3) {
				continue;
			}
			FieldColumn fieldColumn = (FieldColumn) column;
			String field = fieldColumn.getField();
			// A field that is absent is skipped, except in job mode for a process-based column on
			// a job row, where the job carries that value for its group.
			if (fieldColumn.getLocked (entity, firstOfGroup) ||
				fieldColumn.isReadOnly (entity, firstOfGroup) ||
				fieldColumn.getAbsent (entity, firstOfGroup) &&
					!(
						configuration.getJobMode() &&
							entity.getEntityType() == EntityType.JOB &&
							column instanceof ProcessBasedColumn
					)
			) {
				continue;
			}
			
			Value value = fieldColumn.getValue (entity);
			values.put (fieldColumn.getField(), value);
		}
		values.put ("BeginDatePlanning", EntityUtils.getValue (entity, "BeginDatePlanning"));
		// Milestones have no end date, so it is neither saved nor restored for them.
		if (entity.getEntityType() != EntityType.MILESTONE) {
			values.put ("EndDatePlanning", EntityUtils.getValue (entity, "EndDatePlanning"));
		}
		
		Map projectPlanningsByJob = null;
		if (entity.getEntityType() == EntityType.JOB) {
			projectPlanningsByJob = new HashMap();
			projectPlanningsByJob.put (entity, ((Job) entity).getProjectPlannings());
		} else if (entity.getEntityType() == EntityType.PROCESS) {
			projectPlanningsByJob = new HashMap();
			EntityList jobs = ((de.norvovex.pmkernel.Process) entity).getJobs();
			for (int jobIndex = 0;  jobIndex < jobs.size();  jobIndex++) {
				Job job = (Job) jobs.get (jobIndex);
				projectPlanningsByJob.put (job, job.getProjectPlannings());
			}
		}
		
		// entity is now the valid, current document saved in the datastore
		entity.reload();
		
		Iterator columnIterator = configuration.getColumns().iterator();
		while (columnIterator.hasNext()) {
			PlanViewColumn column = (PlanViewColumn) columnIterator.next();
			if (!column.getVisible() || column.getType() != 3) {
				continue;
			}
			FieldColumn fieldColumn = (FieldColumn) column;
			Value value = (Value) values.get (fieldColumn.getField());
			if (value == null) {
				continue;
			}
			fieldColumn.setValue (entityFactory, entity, value);
		}
		EntityUtils.setValue (entityFactory, entity, "BeginDatePlanning",
			(Value) values.get ("BeginDatePlanning"));
		if (entity.getEntityType() != EntityType.MILESTONE) {
				EntityUtils.setValue (entityFactory, entity, "EndDatePlanning",
					(Value) values.get ("EndDatePlanning"));
		}
		
		if (entity.getEntityType() == EntityType.JOB) {
			((JobData) entity).setProjectPlannings (
				(ProjectPlannings) projectPlanningsByJob.get (entity));
		} else if (entity.getEntityType() == EntityType.PROCESS) {
			EntityList jobs = ((de.norvovex.pmkernel.Process) entity).getJobs();
			for (int jobIndex = 0;  jobIndex < jobs.size();  jobIndex++) {
				JobData job = (JobData) jobs.get (jobIndex);
				job.setProjectPlannings (
					(ProjectPlannings) projectPlanningsByJob.get (job));
			}
		}
		
	}
	
	private boolean updateModel_New ()
		throws DatastoreException, ApplicationException
	{
		
		boolean forceReload = false;
		// Keys of rows saved in this pass are queued, and reorderKeys then drops them and
		// renumbers the remaining failures from 0. Failed rows therefore move up to the first new
		// rows.
		newEntitiesErrorCache.clearRemoveQueue();
		for (int i = 0; i < configuration.getNewEntityRowsCount(); i++) {
			String rowKey = "NewRow_" + i + "_";
			boolean doConsiderRow = false;
			boolean hasProjectColumn = false;
			boolean hasOccupationColumn = false;
			Iterator j = configuration.getColumns().iterator();
			while (j.hasNext()) {
				PlanViewColumn column = (PlanViewColumn) j.next();
				if (column.getType() != 3) {
					continue;
				}
				FieldColumn fieldColumn = (FieldColumn) column;
				if (!fieldColumn.getVisible() ||
					fieldColumn.getAbsent (null, true) ||
					fieldColumn.getLocked (null, true)
				) {
					continue;
				}
				String fieldName = fieldColumn.getField();
				Value value = document.getValue (rowKey + fieldName);
				// A row counts as filled only if Number, Description or EstimatedTime has a value.
				// A row with only a date or a project is ignored.
				if (
					fieldName.equals ("Number") ||
					fieldName.equals ("Description") ||
					fieldName.equals ("EstimatedTime")
				) {
					doConsiderRow |= !value.isNull();
				}
				if (fieldName.equals ("Project")) {
					hasProjectColumn = true;
				}
				if (fieldName.equals ("Occupation")) {
					hasOccupationColumn = true;
				}
			}
			if (!doConsiderRow) {
				continue;
			}
			Map failedItem = new HashMap();
			Entity entity = null;
			// No type or JOB creates a job, PROJECT creates a project, and any other text creates
			// a milestone.
			String entityTypeString = document.stringValue (rowKey + "EntityType");
			failedItem.put ("EntityType", entityTypeString);
			if (entityTypeString == null || entityTypeString.equals (EntityType.JOB.toString())) {
				entity = entityFactory.create (EntityType.JOB);
			} else if (entityTypeString.equals (EntityType.PROJECT.toString())) {
				entity = entityFactory.create (EntityType.PROJECT);
			} else {
				entity = entityFactory.create (EntityType.MILESTONE);
			}
			boolean isProjectSelected = false;
			Iterator fieldIterator = configuration.getColumns().iterator();
			while (fieldIterator.hasNext()) {
				PlanViewColumn column = (PlanViewColumn) fieldIterator.next();
				if (column.getType() == 1) {
				}
				if (column.getType() != 3) {
					continue;
				}
				FieldColumn fieldColumn = (FieldColumn) column;
				if (!fieldColumn.getVisible() ||
					fieldColumn.getAbsent (null, true) ||
					fieldColumn.getLocked (null, true)
				) {
					continue;
				}
				// Every input is kept in failedItem, even those not applied below, so a failed row
				// can be shown again exactly as typed.
				Value fieldValue = document.getValue (rowKey + fieldColumn.getField());
				failedItem.put (fieldColumn.getField(), fieldValue);
				
				// Fields that do not apply to the entity type are skipped
				if (
						(
							entity.getEntityType() == EntityType.MILESTONE &&
							(
								fieldColumn.getField().equals ("EstimatedTime") || 
								fieldColumn.getField().equals ("EndDatePlanning") ||
								fieldColumn.getField().equals ("Occupation") ||
								fieldColumn.getField().equals ("Probability") ||
								fieldColumn.getField().equals ("AutomatedReleaseForTimeTracker") ||
								fieldColumn.getField().equals ("Phase") ||
								fieldColumn.getField().equals ("ResourceItem") ||
								fieldColumn.getField().equals ("Priority") ||
								fieldColumn.getField().equals ("External")
							)
						)
						||
						(
							entity.getEntityType() == EntityType.PROJECT &&
							(				
								fieldColumn.getField().equals ("EstimatedTime") ||
								fieldColumn.getField().equals ("Employee") ||
								fieldColumn.getField().equals ("Occupation") ||
								fieldColumn.getField().equals ("AutomatedReleaseForTimeTracker") ||
								fieldColumn.getField().equals ("Phase") ||
								fieldColumn.getField().equals ("ResourceItem") ||
								fieldColumn.getField().equals ("External") 
							)
						)
						||
						(
							entity.getEntityType() == EntityType.JOB &&							
							fieldColumn.getField().equals ("Probability")
						)
						||
						(
							entity.getEntityType() == EntityType.PROCESS &&							
							fieldColumn.getField().equals ("Probability")
						)
						||
						(
							fieldColumn.getField().equals ("ResourceItem")
						)
					)
				{
					// ResourceItem is never copied into a new entity, whatever its type. Such a
					// value is only kept in failedItem.
					continue;
				}
				fieldColumn.setValue (entityFactory, entity, fieldValue);
				
				// Project taken from the drop down
				if (fieldColumn.getField().equals ("Project") && 
					fieldValue != null && !fieldValue.isNull()) {
					isProjectSelected = true;
					// The old project is an empty link, so updateProjectStructure only adds the
					// entity to the chosen parent's child collection.
					updateProjectStructure (entity, Value.create ((byte) 8), fieldValue);
				}
			}
			// Without a Project column, every new entity goes under the top project.
			if (!hasProjectColumn) {			
				isProjectSelected = true;
				if (entity.getEntityType() == EntityType.MILESTONE) {
					((Milestone) entity).setProject (topProject);
				} else if (entity.getEntityType() == EntityType.PROJECT) {
					((Project) entity).setParentProject (topProject);
				} else {
					((Job) entity).setProject (topProject);
				}
			}
			
			// A new job with no Occupation column and no occupation gets the default occupation.
			if (entity.getEntityType() == EntityType.JOB && !hasOccupationColumn
					&& ((Job) entity).getOccupation() == null) {
				((JobDocument) entity).getDocument().setValue ("Occupation", projectile.getDefaultOccupation());
			} 
			
			DocumentValidity validity = entity.checkValid();
			// Without a project chosen from the drop-down or set as the default, the row is
			// invalid at level 2 and is not saved.
			if (!isProjectSelected) {
				if (validity == null) {
					validity = new DocumentValidity (application, (byte) 2, "");
				}
				validity.invalidateField ("Project", (byte) 2,
							"Project must be selected");
			}
			// A row with problems is logged and coloured, and its inputs are cached under its
			// index so they are offered again.
			if (validity != null && validity.getValidity() != 0) {
				Document template = null;
				if (
						entity.getEntityType() == EntityType.JOB 
					||
						entity.getEntityType() == EntityType.PROCESS 
				) {
					template = application.getTemplate ("Job");
				} else if (entity.getEntityType() == EntityType.PROJECT) {
					template = application.getTemplate ("Project");
				} else if (entity.getEntityType() == EntityType.MILESTONE) {
					template = application.getTemplate ("Milestone");
				} 
				currentLog.logAll (validity.createLog (template));
				validitiesByEntity.put (entity, validity);
				
				newEntitiesErrorCache.put (new Integer (i), failedItem);
				
			}
			// A level 1 problem still saves the entity. Its cache entry is queued for removal, so
			// it is not shown again as a failed row.
			if (validity == null || validity.getValidity() < 2) {
				makeTreeVisible (entity);
				entity.save();
				Integer key = new Integer (i);
				newEntitiesErrorCache.addRemoveQueue (key);
			}
			// Any filled row forces a reload, even one that failed, so the view is rebuilt.
			forceReload = true;
		}
	
		newEntitiesErrorCache.reorderKeys();
		return forceReload;
		
	}
	

	/**
	 * Needs both dates, with begin strictly before end. It gives every listed entity that period:
	 * a process or job its begin and end, a project its planned begin and end, and a milestone
	 * just the begin as its date. Each entity is saved unless invalid at level 2 or higher.
	 */
	private void setProjectBeginEnd (Date begin, Date end)
		throws DatastoreException, ApplicationException
	{

		if (begin == null || end == null) {
			this.showError ("ProjectPlanning", "Begin and end may not be null");
			return;
		}
		if (!begin.before (end)) {
			this.showError ("Error", "Dates of start and end in wrong order");
			return;
		}
		
		for (int i = 0; i < flatList.size(); i++) {
			Entity entity = (Entity) flatList.get (i);
			if (entity.getEntityType() == EntityType.PROCESS) {
				de.norvovex.pmkernel.Process process = (de.norvovex.pmkernel.Process) entity;
				process.setBeginDatePlanning (begin);
				process.setEndDatePlanning (end);
			} else if (entity.getEntityType() == EntityType.JOB) {
				Job job = (Job) entity;
				job.setBeginDatePlanning (begin);
				job.setEndDatePlanning (end);
			} else if (entity.getEntityType() == EntityType.MILESTONE) {
				Milestone milestone = (Milestone) entity;
				milestone.setDate (begin);
			} else if (entity.getEntityType() == EntityType.PROJECT) {
				Project project = (Project) entity;
				project.setProjectBeginDatePlanning (begin);
				project.setProjectEndDatePlanning (end);
			}
			
			DocumentValidity validity = entity.checkValid();
			if (validity != null && validity.getValidity() != 0) {
				Document template = null;
				if (
					entity.getEntityType() == EntityType.JOB || 
					entity.getEntityType() == EntityType.PROCESS 
				) {
					template = application.getTemplate ("Job");
				} else if (
					entity.getEntityType() == EntityType.MILESTONE
				) {
					template = application.getTemplate ("Milestone");
				} else if (
					entity.getEntityType() == EntityType.PROJECT
				) {
					template = application.getTemplate ("Project");
				} 
				currentLog.logAll (validity.createLog (template));
				validitiesByEntity.put (entity, validity);
			}
			if ((validity == null || validity.getValidity() < 2)) {
				entity.save();
			}

		}
		
	}

	/**
	  * Extends the planning period of the project and its parent projects
	  * so that it contains the given period
	  */
	private boolean assureProjectPeriodContains (
		DocumentLink projectLink,
		DateTime begin,
		DateTime end
	)	
		throws DatastoreException, ApplicationException
	{
		try {
			if (projectLink == null) {
				return false;
			}
			projectLink.setAccessControl (false);
			Document project = application.getDocument (projectLink);
			boolean save = false;
			if (project.dateTimeValue ("ProjectBeginDatePlanning").compare (begin) > 0) {
				project.setValue ("ProjectBeginDatePlanning", begin);
				save = true;
			}
			if (project.dateTimeValue ("ProjectEndDatePlanning").compare (end) < 0) {
				project.setValue ("ProjectEndDatePlanning", end);
				save = true;
			}
			if (!save) {
				return false;
			}
			assureProjectPeriodContains (
				project.documentLinkValue ("ParentProject"),
				begin,
				end
			);
			project.save(true);
			return true;
		} catch (AccessException ex) {
			return false;
		}
	}
	
	/**
	  * Removes the jobs of the project from the capacity
	  */
	private void removeProjectDataFromCapacity (
		Document project,
		Employee.EmployeeCapacity capacity
	) {
		// Each job link of the project is removed from the capacity.
		Collection jobs = project.collectionValue ("Jobs");
		for (int i = 0; i < jobs.size(); i++) {
			capacity.removeJob (jobs.get (i).documentLinkValue());
		}
	}
	
	private void addProjectDataToCapacity (
		Document project,
		Employee.EmployeeCapacity capacity,
		Document employee
	) {

	}
	
	/**
	  * Returns true if the action is enabled for the user
	  */
	private boolean checkAccess (String actionName) {

		// For example, "Chart_Gantt" checks the action "ProjectPlanning_Chart_Gantt".
		String fullName = "ProjectPlanning_" + actionName;

		return application.getActionManager().getAction (
			fullName).getEnabled();

	}

	// Reloads the data from the database and redisplays the view
	public void projectTimingChanged () {
		// The current model is thrown away, so edits not yet saved are lost.
		reloadData();
		installAll (null);
	}

	public void projectTimingDeleted () {
		reloadData();
		installAll (null);
	}

	public void dataHasChanged () {
		reloadData();
		installAll (null);
	}
	
	/**
	 * Returns the name of a collection that lists the suitable employees for the job's occupation,
	 * limited to plannable states, plus the job's own employee. The job is recorded so
	 * calculateWorkloads knows which jobs to compute. The collection is built once per job until
	 * calculateWorkloads clears the cache.
	 */
	private String getSuitableEmployees (
		Job job, ComputationCache computationCache
	) {
		jobsForWorkLoad.add (job);
		String collectionName = (String) suitableEmployees.get (job);
		if (collectionName == null) {
			Occupation occupation = job.getOccupation();
			collectionName = "ProjectPlanning_EmployeesForJob_" + job.getId();
			Collection collection = application.getCollectionManager().getCollection (collectionName);
			collection.clear();
			Set plannableEmployeeStates = projectile.getPlannableEmployeeStates();
			Set employees = occupation.getSuitableEmployees (
				plannableEmployeeStates);
			employees.add (job.getEmployee());
			Iterator i = employees.iterator();
			while (i.hasNext()) {
				EmployeeDocument employee = (EmployeeDocument) i.next();
				DocumentLink employeeLink = employee.getDocument().createDocumentLink();
				WorkLoadInfo workLoad = (WorkLoadInfo) workLoadsByJobAndEmployee.get (job, employee);
				// After workloads are computed, each caption gets the load, the estimated load and
				// the maximum load as percentages rounded to one decimal: a load of 0.8 shows as
				// 80.
				if (workLoad != null) {
					employeeLink.setCaption (
						application.getCaption (
							employeeLink, false) + " " +
						Value.round (workLoad.getLoad() * 100.0, 1) + "% | " +
						Value.round (workLoad.getEstimatedLoad() * 100.0, 1) + "% (" +
						Value.round (workLoad.getMaxLoad () * 100.0, 1) + "%)"); 
				}
				collection.add (new Value (employeeLink));	
			}
			collection.sort();
			suitableEmployees.put (job, collectionName);
		}
		return collectionName;
	}
	
	/**
	 * Gives out the next key in render order and registers the entity under it: the third row gets
	 * "Row_2_". updateModel rebuilds the same keys with createRowKey(int), so both must keep this
	 * format.
	 */
	private String createRowKey (Entity entity) {
		String result = "Row_" + entitiesByRowKey.size() + "_";
		entitiesByRowKey.put (result, entity);	
		return result;
	}

	private String createRowKey (int rowIndex) {
		return "Row_" + rowIndex + "_";
	}

	private Entity getEntityForRowKey (String rowKey) {
		return (Entity) entitiesByRowKey.get (rowKey);
	}
	
	/**
	 * An absent field gives null.
	 */
	private String getStringFromView (String fieldName) {
		if (document.hasValue (fieldName)) {
			return document.stringValue (fieldName);
		}
		return null;
	}
	
	/**
	 * An absent field gives 0.
	 */
	private double getDoubleFromView (String fieldName) {
		if (document.hasValue (fieldName)) {
			return document.doubleValue (fieldName);
		}
		return 0;
	}
	
	/**
	 * An absent or empty field gives null.
	 */
	private Date getDateFromView (String fieldName) {
		if (document.hasValue (fieldName)) {
			DateTime date = document.dateValue (fieldName);
			if (date != null) {
				return date.getTime();
			} else {
				return null;
			}
		}
		return null;
	}
	
	
	/**
	 * Looks up the entity of the given type by the first key of the link in the field. An absent
	 * field or an empty link gives null.
	 */
	private Entity getEntityFromView (
		String fieldName, EntityType entityType
	) {
		if (document.hasValue (fieldName)) {
			DocumentLink documentLink = document.documentLinkValue (fieldName);
			if (documentLink != null) {
				return entityFinder.find (
						new EntityAddress (entityType, 
							documentLink.getKey (0)));
			} else {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Applies the timing edits collected from all rows. It returns true if at least one timing was
	 * saved, and in that case it also reloads the data when no other unsaved changes exist.
	 */
	private boolean updateModel_Timings (
		Set timingSources, Set timingTargets, Set addedTimings, Set removedTimings
	) throws ApplicationException, DatastoreException {
		
		boolean reloadData = false;
		
		if (configuration.getTimingEditMode() == TimingEditMode.CHECKBOXES) {
			
			String order = document.stringValue ("Order");
			// Checkbox timings are created only when an order is chosen in the toolbar.
			if (order != null) {
				Iterator i = timingSources.iterator();
				while (i.hasNext()) {
					Entity source = (Entity) i.next();
					// A row marked as both source and target stops the whole update with an error,
					// so no timings are created from the checkboxes.
					if (timingTargets.contains (source)) {
						String entityCaption = source.getCaption (true);
						LocalizedString message = new LocalizedString (
							"Error", 
							"Could not create ProjectTimings: entity was set both source and target: '$0'",
							entityCaption);
						throw new ApplicationException (message);
					}
				}
				// Every marked source is linked to every marked target: two sources and three
				// targets give six timings. Job ends are raised to their processes.
				Iterator s = timingSources.iterator();
				while (s.hasNext()) {
					Entity entity = (Entity) s.next();
					Linkable source = null;
					if (entity.getEntityType() == EntityType.JOB) {
						source = ((Job) entity).getProcess();
					} else {
						source = (Linkable) entity;
					}
					Iterator t = timingTargets.iterator();
					while (t.hasNext()) {
						entity = (Entity) t.next();
						Linkable target = null;
						if (entity.getEntityType() == EntityType.JOB) {
							target = ((Job) entity).getProcess();
						} else {
							target = (Linkable) entity;
						}
						ProjectTiming timing = 
							(ProjectTiming) entityFactory.create (EntityType.PROJECT_TIMING);
						timing.setSource (source);
						timing.setTarget (target);
						EntityAddress timingAddress = new EntityAddress (timing);
						EntityList outgoing = null;
						if (source.getEntityType() == EntityType.PROCESS) {
							outgoing = ((de.norvovex.pmkernel.Process) source).getOutgoingTimings();
						} else {
							outgoing = ((Milestone) source).getOutgoingTimings();
						}
						// An existing outgoing timing between the same ends is reused, so
						// confirming twice does not create a duplicate.
						int index = outgoing.find (timingAddress);
						if (index != -1) {
							timing = (ProjectTiming) outgoing.get (index);
						}
						timing.setProjectOrder (order);
						DocumentValidity validity = timing.checkValid();
						if (validity != null && validity.getValidity() != 0) {
							Document template = application.getTemplate ("ProjectTiming");
							currentLog.logAll (validity.createLog (template));
							Entity errorEntity = source;
							if (errorEntity.getEntityType() == EntityType.PROCESS &&
								configuration.getJobMode()) {
								// In job mode process rows are not listed, so the error is
								// attached to the process's first job to colour a row that is
								// shown.
								errorEntity = ((de.norvovex.pmkernel.Process) errorEntity).getJobs().get (0);
							}
							validitiesByEntity.put (errorEntity, validity);
						}
						if ((validity == null || validity.getValidity() < 2)) {
							timing.save();
							reloadData = true;
						}
					}
				}
			}
			
		} else {
			
			// Removals run before additions, so a link that is removed and added again in one pass
			// ends up present.
			Iterator removedIterator = removedTimings.iterator();
			while (removedIterator.hasNext()) {
				ProjectTiming projectTiming = (ProjectTiming) removedIterator.next();
				projectTiming.remove();
			}
			
			Iterator addedIterator = addedTimings.iterator();
			while (addedIterator.hasNext()) {
				ProjectTiming projectTiming = (ProjectTiming) addedIterator.next();
				DocumentValidity validity = projectTiming.checkValid();
				if (validity != null && validity.getValidity() != 0) {
					Document template = application.getTemplate ("ProjectTiming");
					currentLog.logAll (validity.createLog (template));
					Entity errorEntity =
						configuration.getTimingEditMode() == TimingEditMode.PREDECESSORS ?
							projectTiming.getTarget() : projectTiming.getSource();
					if (errorEntity.getEntityType() == EntityType.PROCESS &&
						configuration.getJobMode()) {
						errorEntity = ((de.norvovex.pmkernel.Process) errorEntity).getJobs().get (0);
					}
					validitiesByEntity.put (errorEntity, validity);
				}
				if ((validity == null || validity.getValidity() < 2)) {
					projectTiming.save();
					reloadData = true;
				}
				
			}
				
		}
		
		// Reloading clears changedEntities, so it is skipped while other edits are still unsaved.
		if (reloadData && changedEntities.isEmpty()) {
			reloadData();
		}
		
		return reloadData;
	}

	/**
	 * Toolbar tools for Gantt mode: captions on the first line, and below them the Begin and End
	 * fields and the order drop-down. The unused next() calls leave spacing cells.
	 */
	private void installTools_Gantt() {
		Geometry g = new Geometry (1, 1, -1, 0);
		addLabel (g = g.next(), application.getCaption (
			"ProjectPlanning", "ProjectTimePeriod"), "ToolsTable");
		g = g.next().next().next();
		addLabel (g = g.next(), application.getCaption (
			"Document", "ProjectOrder"), "ToolsTable");
		g = g.newLine().move (-1, 0);
		addField (g = g.next(), "Begin", "ToolsTable");
		addLabel (g = g.next(), " - ", "ToolsTable");
		addField (g = g.next(), "End", "ToolsTable");
		addSpace ( g = g.next(), "ToolsTable").setWidth ("20");
		addField (g = g.next(), "Order", "ToolsTable");
		addSpace (g = g.next(), "ToolsTable").setWidth ("20");
	}

	/**
	 * Toolbar tools for time-planning mode: the range drop-down, explicit start and end fields,
	 * and the detail level drop-down.
	 */
	private void installTools_TimePlanning() {
		Geometry g = new Geometry (1, 1, -1, 0);
		addLabel (g = g.next(), application.getCaption (
			"ProjectPlanning", "DateRange"), "ToolsTable");
		g = g.next().next().next().next().next();
		addLabel (g = g.next(), application.getCaption (
			"ProjectPlanning", "DetailLevel"), "ToolsTable");
		
		g = g.newLine().move (-1, 0);
		addField (g = g.next(), "DateRangeSelection", "ToolsTable");
		addSpace ( g = g.next(), "ToolsTable").setWidth ("20");
		addField (g = g.next(), "DateRangeStart", "ToolsTable");
		addLabel (g = g.next(), " - ", "ToolsTable");
		addField (g = g.next(), "DateRangeEnd", "ToolsTable");
		addSpace (g = g.next(), "ToolsTable").setWidth ("20");
		addField (g = g.next(), "DetailLevel", "ToolsTable");
	}

	public byte getDateRangeSelection() {
		return dateRangeSelection;
	}

	public void setDateRangeSelection (byte dateRangeSelection) {
		this.dateRangeSelection = dateRangeSelection;
	}

	public Date getDateRangeStart() {
		return dateRangeStart;
	}

	public void setDateRangeStart (Date dateRangeStart) {
		this.dateRangeStart = dateRangeStart;
	}

	public Date getDateRangeEnd() {
		return dateRangeEnd;
	}

	public void setDateRangeEnd (Date dateRangeEnd) {
		this.dateRangeEnd = dateRangeEnd;
	}

	/**
	 * Registers every fixed drop-down collection by name before any field uses it. The DateRanges
	 * codes 1 to 21 are the values later passed to DateUtils.createPeriod, and the detail levels 1
	 * to 5 go to DateUtils for intervals and formats. Registering under an existing name replaces
	 * that collection.
	 */
	private void setupCollections() {
		
		String name = "ProjectPlanningViewModes";
		Collection collection = new Collection();
		collection.add (Value.create (0));
		collection.add (Value.create (1));
		application.getCollectionManager().put (name, collection);

		name = "DateRanges";
		collection = new Collection();
		collection.add (Value.create (1));
		collection.add (Value.create (2));
		collection.add (Value.create (3));
		collection.add (Value.create (4));
		collection.add (Value.create (5));
		collection.add (Value.create (6));
		collection.add (Value.create (7));
		collection.add (Value.create (8));
		collection.add (Value.create (9));
		collection.add (Value.create (10));
		collection.add (Value.create (11));
		collection.add (Value.create (12));
		collection.add (Value.create (13));
		collection.add (Value.create (14));
		collection.add (Value.create (15));
		collection.add (Value.create (16));
		collection.add (Value.create (17));
		collection.add (Value.create (18));
		collection.add (Value.create (19));
		collection.add (Value.create (20));
		collection.add (Value.create (21));
		application.getCollectionManager().put (name, collection);
		
		name = "DateDetailLevels";
		collection = new Collection();
		collection.add (Value.create (1));
		collection.add (Value.create (2));
		collection.add (Value.create (3));
		collection.add (Value.create (4));
		collection.add (Value.create (5));
		application.getCollectionManager().put (name, collection);
		
		name = "ProjectPlanningColumns";
		collection = new Collection();
		collection.add (Value.create ("EntityTypeIcon"));
		collection.add (Value.create ("FixedField"));
		collection.add (Value.create ("NumberField"));
		collection.add (Value.create ("DescriptionField"));
		collection.add (Value.create ("EstimatedTimeField"));
		collection.add (Value.create ("BeginDatePlanningField"));
		collection.add (Value.create ("EndDatePlanningField"));
		collection.add (Value.create ("ProjectField"));
		collection.add (Value.create ("EmployeeField"));
		collection.add (Value.create ("PhaseField"));
		collection.add (Value.create ("PriorityField"));
		collection.add (Value.create ("ExternalField"));
		collection.add (Value.create ("AutoReleaseForTTField"));
		collection.add (Value.create ("ResourceField"));
		collection.add (Value.create ("ProbabilityField"));
		application.getCollectionManager().put (name, collection);
		
		name = "ProjectPlanningEntityTypes";
		collection = new Collection();
		collection.add (Value.create (EntityType.PROJECT.toString()));
		collection.add (Value.create (EntityType.JOB.toString()));
		collection.add (Value.create (EntityType.MILESTONE.toString()));
		application.getCollectionManager().put (name, collection);
		
		name = "ProjectPlanningPriorityModes";
		collection = new Collection();
		collection.add (Value.create (PriorityMode.HIGH_MILESTONE_DEPENDENCY_FIRST.toString()));
		collection.add (Value.create (PriorityMode.LOW_MILESTONE_DEPENDENCY_FIRST.toString()));
		collection.add (Value.create (PriorityMode.MORE_ADVANCED_FIRST.toString()));
		collection.add (Value.create (PriorityMode.LESS_ADVANCED_FIRST.toString()));
		collection.add (Value.create (PriorityMode.BIGGER_FIRST.toString()));
		collection.add (Value.create (PriorityMode.SMALLER_FIRST.toString()));
		application.getCollectionManager().put (name, collection);

		name = "ProjectPlanningConsumptionModes";
		collection = new Collection();
		collection.add (Value.create (ConsumptionMode.GREEDY.toString()));
		collection.add (Value.create (ConsumptionMode.COOPERATIVE.toString()));
		application.getCollectionManager().put (name, collection);

		name = "TimingEditModes";
		collection = new Collection();
		collection.add (Value.create (TimingEditMode.CHECKBOXES.toString()));
		collection.add (Value.create (TimingEditMode.PREDECESSORS.toString()));
		collection.add (Value.create (TimingEditMode.SUCCESSORS.toString()));
		application.getCollectionManager().put (name, collection);

		name = "TimingColorModes";
		collection = new Collection();
		collection.add (Value.create (TimingColorMode.NONE.toString()));
		collection.add (Value.create (TimingColorMode.MILESTONE_LINKS.toString()));
		collection.add (Value.create (TimingColorMode.JOB_LINKS.toString()));
		collection.add (Value.create (TimingColorMode.ALL.toString()));
		application.getCollectionManager().put (name, collection);
	}
	
	/**
	 * Adds the toolbar values to the freshly cleared form and binds them to their confirm actions.
	 * The values present depend on the view mode. Every name is new after the clear in installAll.
	 */
	private void installToolValues() {
		try {

			// This is a drop down box with all the user configurations
			document.addValue ("UserConfiguration",
				Value.create ((byte) 8), false);

			if (configuration instanceof DocumentBasedConfiguration) {
				document.setValue ("UserConfiguration",
					((DocumentBasedConfiguration) configuration)
					.getDocument().createDocumentLink());
			}
			document.setProperty ("UserConfiguration",
				"OnConfirm",
				Value.create ("actionEvent:ConfirmUserConfiguration")
			);
			document.setProperty ("UserConfiguration",
				"Collection", Value.create (
				"ProjectPlanning_UserConfigurations")
			);
			document.setProperty ("UserConfiguration",
				"ShowPaste", Value.create (false)
			);
			document.setProperty ("UserConfiguration",
				"ShowRemove", Value.create (false)
			);
			// Marked unchanged so that confirmUserConfiguration(false) reacts only to a new choice
			// by the user.
			document.getValue ("UserConfiguration").setUnchanged();
			
			// Drop down box for selecting the view mode
			document.addValue ("ProjectPlanningViewMode",
				Value.create (
					(int) configuration.getViewMode()),
				false
			);
			document.setProperty ("ProjectPlanningViewMode",
					"OnConfirm",
					Value.create ("actionEvent:ConfirmViewMode")
			);
			document.setProperty ("ProjectPlanningViewMode",
					"Collection",
					Value.create ("ProjectPlanningViewModes")
			);

			// Drop down box for selecting the field format (hours or days)
			document.addValue ("ProjectPlanningDurationFormat",
				Value.create (
					(int) configuration.getDurationFormat()
				),
				false
			);
			document.setProperty ("ProjectPlanningDurationFormat",
					"OnConfirm",
					Value.create ("actionEvent:ConfirmDurationFormat")
			);
			document.setProperty ("ProjectPlanningDurationFormat",
					"Collection",
					Value.create ("DurationFormats")
			);
			document.setProperty ("ProjectPlanningDurationFormat",
					"CaptionsCategory",
					Value.create ("Value.DurationFormat")
			);
			
			document.addValue ("ApplyEmployeeRestrictions",
				new Value (applyEmployeeRestrictions), false);
			
			if (configuration.getViewMode() == 0) {
				
				document.addValue ("Begin", 
					new Value (new DateTime (
					topProject.getProjectBeginDatePlanning()), (byte) 4), false);
				document.addValue ("End", 
					new Value (new DateTime (
					topProject.getProjectEndDatePlanning()), (byte) 4), false);
				document.addValue ("Order",
					new Value (configuration.getOrder()), false);
				document.setProperty ("Order", "Collection",
					new Value ("ProjectOrder"));
				// Only a change to End triggers SetProjectBeginEnd; a changed Begin is read by the
				// next action.
				document.setProperty ("End", "OnConfirm",
					new Value ("actionEvent:SetProjectBeginEnd"));
				
			} else if (configuration.getViewMode() == 1) {

				String name = "DateRangeSelection";
				document.addValue (name,
					Value.create ((int) getDateRangeSelection()), false);
				document.setProperty (name, "Collection", Value.create ("DateRanges"));
				document.setProperty (name, "CaptionsCategory", Value.create ("DateRanges"));
				document.setProperty (name, "OnConfirm", 
					Value.create ("actionEvent:ConfirmDateRangeSelection"));
				
				name = "DetailLevel";
				document.addValue (name,
					Value.create ((int) configuration.getDetailLevel()), false);
				document.setProperty (name, "Collection", Value.create ("DateDetailLevels"));
				document.setProperty (name, "CaptionsCategory", Value.create ("DateIntervals"));
				document.setProperty (name, "OnConfirm", 
					Value.create ("actionEvent:ConfirmDetailLevel"));
				
				Value value;
				
				// An unset range start or end is shown as an empty value.
				if (getDateRangeStart() == null) {
					value = Value.create ((byte) 4);
				} else {
					value = new Value (new DateTime (
					getDateRangeStart()), (byte) 4);
				}
				document.addValue ("DateRangeStart", value, false);
	
				name = "DateRangeEnd";
				if (getDateRangeEnd() == null) {
					value = Value.create ((byte) 4);
				} else {
					value = new Value (new DateTime (
					getDateRangeEnd()), (byte) 4);
				}
				document.addValue (name, value, false);
				document.setProperty (name, "OnConfirm", 
					Value.create ("actionEvent:ConfirmDateRange"));
				
			}
			
		} catch (DuplicateValueException ex) {
			
		}
	}
	
	/**
	 * Must run after any change to the range or the detail level, because the time fields are
	 * indexed by position in this list.
	 */
	private void createTimePlanningIntervals() {
		timePlanningIntervals = DateUtils.createIntervals (dateRangeStart, dateRangeEnd,
			configuration.getDetailLevel());
	}
	
	private void createIntervalDateFormat() {
		intervalDateFormat = DateUtils.createDateFormat (
			configuration.getDetailLevel(), application);
	}
	
	/**
	 * Moves only the start back to the project's planned begin; the end stays.
	 */
	public void scrollFirst (ActionEvent actionEvent, View view)
		throws BaseException
	{
		
		boolean forceRedisplay = updateModel (true);
		
		setDateRangeStart (topProject.getProjectBeginDatePlanning());
		createTimePlanningIntervals();
			
		if (forceRedisplay) {
			flatten();
		}
		installAll (null);
		
	}

	/**
	 * Moves only the end out to the project's planned end; the start stays.
	 */
	public void scrollLast (ActionEvent actionEvent, View view)
		throws BaseException
	{
		
		boolean forceRedisplay = updateModel (true);
		
		setDateRangeEnd (topProject.getProjectEndDatePlanning());
		createTimePlanningIntervals();
			
		if (forceRedisplay) {
			flatten();
		}
		installAll (null);
		
	}
	
	/**
	 * Widens the range by one interval to the left: the start becomes the start of the interval
	 * before the leftmost one. With monthly intervals March to May, this gives February to May.
	 */
	public void scrollLeft (ActionEvent actionEvent, View view)
		throws BaseException
	{
		
		boolean forceRedisplay = updateModel (true);
		
		TimePeriod leftMost = (TimePeriod) timePlanningIntervals.get (0);
		TimePeriod left = DateUtils.findPreviousInterval (leftMost.getStart().getTime(),
			configuration.getDetailLevel());
		setDateRangeStart (left.getStart().getTime());
		createTimePlanningIntervals();
			
		if (forceRedisplay) {
			flatten();
		}
		installAll (null);
		
	}
	
	/**
	 * Widens the range by one interval to the right: the end becomes the end of the interval after
	 * the rightmost one.
	 */
	public void scrollRight (ActionEvent actionEvent, View view)
	throws BaseException
	{
		
		boolean forceRedisplay = updateModel (true);
		
		TimePeriod rightMost = (TimePeriod) timePlanningIntervals.get (
			timePlanningIntervals.size() - 1);
		TimePeriod right = DateUtils.findNextInterval (rightMost.getStart().getTime(),
			configuration.getDetailLevel());
		setDateRangeEnd (right.getEnd().getTime());
		createTimePlanningIntervals();
			
		if (forceRedisplay) {
			flatten();
		}
		installAll (null);
		
	}

	/**
	 * Switches to another top project, drops the change markers and redraws.
	 */
	protected void setTopProject (de.norvovex.pmkernel.Project project) {
		topProject = project;
		changedEntities.clear();
		flatten();
		installAll (null);
	}

	/**
	 *  Sets the title components and calls the method corresponding to the
	 *  view mode for the remainder of the header.
	 */
	private void installHeader (int startX, int startY) {
		
		// Writes one header cell per visible column, in the same column order as the rows, so
		// headers and fields line up.
		Geometry g = new Geometry (1, 1, startX - 1, startY);
		Iterator i = configuration.getColumns().iterator();
		
		while (i.hasNext()) {
			PlanViewColumn column = (PlanViewColumn) i.next();
			if (column.getVisible()) {
				Geometry gc = g = g.next();
				// The entity type column is two cells wide in the rows, so its header spans two
				// cells as well.
				if (column instanceof EntityTypeColumn) {
					gc = new Geometry (2, 1, g.getX(), g.getY());
				}
				String caption = column.getCaption().toString (application);
				// The duration unit in use is added to the caption of the estimated time column.
				if (column instanceof EstimatedTimeColumn) {
					caption += " [" + application.getCaption ("Value.DurationFormat", 
						"" + configuration.getDurationFormat()) + "]";
				}
				if (column instanceof EmployeeColumn) {
					ViewComponent c = addTable (
						"EmployeeColumnHeaderTable", gc, null);
					c.setBackgroundColor (listHeaderColor);
					c.setComponentSpacing (2);
					Geometry gt = new Geometry (1, 1, -1, 0);
					// With suitable employees shown, the header offers a button back to all
					// employees and a workload button. Otherwise it offers only the switch to
					// suitable employees.
					if (showSuitableEmployees) {
						c = addButton (
							gt = gt.next(), 
							null, "group_b1_lightgray_22.gif",
							application.getCaption ("ProjectPlanning", "Show all employees"),
							"actionEvent:ToggleCapacity", "EmployeeColumnHeaderTable");
						c.setBackgroundColor (listHeaderColor);
						c = addButton (
							gt = gt.next(), 
							null, "workload_b1_lightgray_22.gif",
							application.getCaption ("ProjectPlanning", "Calculate workload"),
							"actionEvent:CalculateWorkloads", "EmployeeColumnHeaderTable");
						c.setBackgroundColor (listHeaderColor);
					} else {
						c = addButton (
							gt = gt.next(), 
							null, "suitable_employee_b1_lightgray_22.gif",
							application.getCaption ("ProjectPlanning", "Show suitable employees"),
							"actionEvent:ToggleCapacity", "EmployeeColumnHeaderTable");
					}
					c.setBackgroundColor (listHeaderColor);
					if (showSuitableEmployees) {
						caption += "<br/>" +
							application.getCaption ("ProjectPlanning", "Load | estim. Load (max. Load)");
					}
					c = addLabel (gt = gt.next(), caption, "EmployeeColumnHeaderTable");
					c.setBackgroundColor (listHeaderColor);
				} else {
					ViewComponent c = addLabel (gc, caption, null);
					c.setBackgroundColor (listHeaderColor);
				}
			}
		}
		g = g.next();
		if (configuration.getViewMode() == 0) {
			installHeader_Gantt (g.getX(), g.getY());
		} else if (configuration.getViewMode() == 1) {
			installHeader_TimePlanning (g.getX(), g.getY());
		}
		
	}
	
	/**
	 * Headers for the timing columns. Checkbox mode shows source and target. The other modes show
	 * the row's own number and the list of predecessor or successor numbers. A 30-cell space
	 * covers the Gantt area.
	 */
	private void installHeader_Gantt (int startX, int startY) {
		Geometry g = new Geometry (1, 1, startX - 1, startY);
		if (configuration.getTimingEditMode() == TimingEditMode.CHECKBOXES) {
			addLabel (g = g.next(), application.getCaption (
				"ProjectPlanning", "TimingSource"), null).setBackgroundColor (listHeaderColor); 
			addLabel (g = g.next(), application.getCaption ("ProjectPlanning", "TimingTarget"), null)
				.setBackgroundColor (listHeaderColor);
			g = g.next();
		} else {
			addLabel (g = g.next(), "#", null)
				.setBackgroundColor (listHeaderColor);
			if (configuration.getTimingEditMode() == TimingEditMode.PREDECESSORS) {
				addLabel (g = g.next(), 
					"# " + application.getCaption ("Document", "Predecessors"), null)
					.setBackgroundColor (listHeaderColor);
			} else {
				addLabel (g = g.next(),
					"# " + application.getCaption ("Document", "Successors"), null)
					.setBackgroundColor (listHeaderColor);
			}
			g = g.next();
		}
		addSpace (new Geometry (30, 1, g.getX(), g.getY()), null).setBackgroundColor (listHeaderColor);
	}

	/**
	 * Headers for the time-planning grid, with one caption per interval between the scroll
	 * buttons. An unset range defaults to the top project's planned period, and the intervals and
	 * the date format are created on first use.
	 */
	private void installHeader_TimePlanning (int startX, int startY) {
		Geometry g = new Geometry (1, 1, startX - 1, startY);
		addButton (g = g.next(), null, "scroll_first_b1_lightgray_22.gif", 
			application.getCaption ("Tooltip", "Begin"), "actionEvent:ScrollFirst", null)
			.setBackgroundColor (listHeaderColor);
		addButton (g = g.next(), null, "scroll_prev_b1_lightgray_22.gif",
			application.getCaption ("Tooltip", "More"), "actionEvent:ScrollLeft", null)
			.setBackgroundColor (listHeaderColor);
		if (dateRangeStart == null) {
			dateRangeStart = topProject.getProjectBeginDatePlanning();
		}
		if (dateRangeEnd == null) {
			dateRangeEnd = topProject.getProjectEndDatePlanning();
		}
		if (timePlanningIntervals == null) {
			createTimePlanningIntervals();
		}
		if (intervalDateFormat == null) {
			createIntervalDateFormat();
		}
		for (int i = 0; i < timePlanningIntervals.size(); i++) {
			TimePeriod interval = (TimePeriod) timePlanningIntervals.get (i);
			String caption = intervalDateFormat.format (interval.getStart().getTime());
			addLabel (g = g.next(), caption, null)
				.setBackgroundColor (listHeaderColor);
		}
		addButton (g = g.next(), null, "scroll_next_b1_lightgray_22.gif",
			application.getCaption ("Tooltip", "More"), "actionEvent:ScrollRight", null)
			.setBackgroundColor (listHeaderColor);
		addButton (g = g.next(), null, "scroll_last_b1_lightgray_22.gif", 
			application.getCaption ("Tooltip", "End"), "actionEvent:ScrollLast", null)
			.setBackgroundColor (listHeaderColor);
	
	}
	
	/**
	 * First numbers every project, process, job and milestone by its position in flatList and
	 * finds the Gantt depth of the visible ones. Then it installs one row per visible entity and
	 * returns the geometry of the next free row.
	 */
	private Geometry installRows (
		int startX, int startY,
		Map depthCache, Map timingIds,
		ComputationCache computationCache
	) {
		
		// Indentation is measured relative to the top project, so its own rows start at depth 0.
		int topProjectDepth = getProjectDepth (topProject);
		
		jobsForWorkLoad.clear();
		Geometry g = new Geometry (1, 1, startX, startY);
		
		Entity lastEntity = null;
		visibleEntities = new ArrayList();
		int maxDepth = 0;

		for (int i = 0; i < flatList.size(); i++) {
			Entity entity = (Entity) flatList.get (i);
			if (
					entity.getEntityType() == EntityType.PROCESS ||
					entity.getEntityType() == EntityType.JOB ||
					entity.getEntityType() == EntityType.MILESTONE ||
					entity.getEntityType() == EntityType.PROJECT
			) {
				// Numbers are positions in flatList, so hidden entities keep theirs and the
				// numbers on screen can have gaps.
				Integer id = new Integer (i);
				allEntityIds.put (entity, id);
				allEntitiesById.put (id, entity);
				if (entity.getEntityType() == EntityType.JOB) {
					de.norvovex.pmkernel.Process process = 
						((Job) entity).getProcess();
					// A process takes the number of its first job in the list. A process whose
					// first job sits at position 1 shows as 1.
					if (!allEntityIds.containsKey (process)) {
						allEntityIds.put (process, id);
					}
				}
				if (isTreeVisible (entity)) {
					visibleEntities.add (entity);
					int depth = 0;
					try {
 						if (entity.getEntityType() == EntityType.PROCESS) {
							depth = ((de.norvovex.pmkernel.Process) entity).getGanttDepth (depthCache, this);
						} else if (entity.getEntityType() == EntityType.JOB) {
							depth = ((Job) entity).getProcess().getGanttDepth (depthCache, this);
						} else if (entity.getEntityType() == EntityType.MILESTONE) {
							depth = ((Milestone) entity).getGanttDepth (depthCache, this);
						} 
					} catch (CircleException ex) {
						application.log (ex);
					}
					if (depth > maxDepth) {
						maxDepth = depth;
					}
				}
			}
		}
		
		Iterator i = visibleEntities.iterator();
		while (i.hasNext()) {
		
			Entity entity = (Entity) i.next();
			// Same rule as in updateModel, so rendering and reading agree on which fields are
			// locked or absent.
			boolean firstOfGroup =
				entity.getEntityType() == EntityType.PROCESS ||
				entity.getEntityType() == EntityType.MILESTONE ||
				entity.getEntityType() == EntityType.PROJECT ||
				lastEntity == null ||
					lastEntity != null &&
					  lastEntity.getEntityType() != EntityType.JOB ||
					  !((Job) entity).getProcess().equals (((Job) lastEntity).getProcess());
			lastEntity = entity;
			
			try {
				installRow (entity, g, depthCache,
					maxDepth, timingIds,
					false, 0, firstOfGroup,
					topProjectDepth, computationCache, visibleEntities);
				g = g.newLine();
			} catch (CircleException ex) {
				application.log (ex);
			}
		}
		return g;
	}
	
	/**
	 * Installs one row: a cell per visible column, then Gantt or time-planning cells for existing
	 * entities. With emptyRow set, entity is null and the fields are named "NewRow_<index>_",
	 * prefilled from the error cache or with defaults.
	 */
	private void installRow (
		Entity entity, Geometry g, Map depthCache,
		int maxDepth, Map timingIds, boolean emptyRow,
		int emptyRowIndex, boolean firstOfGroup, int topProjectDepth,
		ComputationCache computationCache,
		List visibleEntities
	)
		throws CircleException
	{
		HashMap failedItem = null;
		Integer emptyRowKey = new Integer (emptyRowIndex);
		if (emptyRow && newEntitiesErrorCache.size() > 0 && newEntitiesErrorCache.containsKey (emptyRowKey)) {
			failedItem = (HashMap) newEntitiesErrorCache.get (emptyRowKey) ;
		}
		
		String rowKey = emptyRow ? "NewRow_" + emptyRowIndex + "_" : createRowKey (entity);
		
		// createRowKey has already registered an existing row, so the first row sees size 1 and
		// gets Shaded2, and shades then alternate. New rows leave the map unchanged, so they all
		// share one shade.
		int bgColor = entitiesByRowKey.size() % 2 == 0 ?
			application.getSystemProperty ("Shaded1").intValue() :
			application.getSystemProperty ("Shaded2").intValue();
		
		if (!emptyRow) {
			DocumentValidity validity = (DocumentValidity)
				validitiesByEntity.get (entity);
			// A row with a stored validity problem is orange at level 1 and red otherwise.
			if (validity != null) {
				bgColor = validity.getValidity() == 1 ?
					Color.orange.getRGB() :
					Color.red.getRGB();
			}
		}
		
		// Left border of the normal columns
		g = g.move (-1, 0);
		
		Iterator i = configuration.getColumns().iterator();
		while (i.hasNext()) {
			
			PlanViewColumn column = (PlanViewColumn) i.next();
			if (!column.getVisible()) {
				continue;
			}
		
			// Absent columns, and the Project column on the top project's own row, are shown as
			// blank cells.
			if (column.getAbsent (entity, firstOfGroup) ||
				entity == topProject && 
				column.getType() == 3 && 
				((FieldColumn) column).getField().equals ("Project")) { 
				ViewComponent c = addSpace (g = g.next(), null);
				c.setBackgroundColor (bgColor);
				continue;
			}

			// Is this a normal column?
			if (column.getType() == 1) {
				
				if (column instanceof EntityTypeColumn) {
					
					if (emptyRow) {

						// The type chooser of a new row defaults to Job. After a failed attempt it
						// shows the Milestone or Project choice made before.
						String fieldName = rowKey + "EntityType";
						try {
							String entityTypeString = EntityType.JOB.toString();
							if (failedItem != null) {
								String selectedEntityType = (String) failedItem.get ("EntityType");
								if (selectedEntityType != null) {
									if (selectedEntityType.equals (EntityType.MILESTONE.toString())) {
										entityTypeString = EntityType.MILESTONE.toString();
									} else if (selectedEntityType.equals (EntityType.PROJECT.toString())) {
										entityTypeString = EntityType.PROJECT.toString();
									};
								}
							}
							document.addValue (fieldName, new Value (entityTypeString), false);
						
							document.setProperty (fieldName,
								"Collection", new Value ("ProjectPlanningEntityTypes")); 
							document.setProperty (fieldName,
								"CaptionsCategory", new Value ("ProjectPlanning")); 
							g = g.next();
							ViewComponent c =
								addField (new Geometry (2, 1, g.getX(), g.getY()), fieldName, null);
							c.setBackgroundColor (bgColor);
						} catch (DuplicateValueException ex) {
							application.log (ex);
						}
					} else {
						ViewComponent c = addTable (
							rowKey + "IndentTable", g = g.next(), null);
						Geometry gi = new Geometry (1, 1, -1, 0);
						
						// Indents by one spacer per project level below the top project, 25 pixels
						// each: a job two projects down gets a width of 50.
						int projectDepth = getProjectDepth (entity) - topProjectDepth;
						String indent = "<nobr>" +
							StringUtils.repeat (" &nbsp;&nbsp;&nbsp;&nbsp; ", projectDepth)
							+ "</nobr>";
						c = addLabel (gi = gi.next(), indent,
							rowKey + "IndentTable");
						c.setBackgroundColor (bgColor);
						c.setWidth ("" + (projectDepth * 25));
						
						// Projects get an expand or collapse button; other rows get a spacer of
						// the same width, so the icons line up.
						if (entity.getEntityType() == EntityType.PROJECT) {
							c = addButton (gi = gi.next(),
								null, 
								expandedProjects.contains (entity) ?
									"menu_minus_i0_9.gif" :
									"menu_plus_i0_9.gif",
								null, 
								"actionEvent:" + rowKey + "Expand", 
								rowKey + "IndentTable");
							c.setBackgroundColor (bgColor);
						} else {
							c = addSpace (gi = gi.next(), rowKey + "IndentTable");
							c.setWidth ("20");
							c.setBackgroundColor (bgColor);
						}
						c = addSpace (gi = gi.next(), rowKey + "IndentTable");
						c.setBackgroundColor (bgColor);
						c.setWidth ("20");
						// A process row's tooltip adds its number of jobs, for example "(#3)".
						if (entity.getEntityType() == EntityType.PROCESS) {
							c = addButton (gi = gi.next(),
								null, column.getImage (entity), 
								application.getCaption ("Tooltip", "Edit") + ": " +
								entity.getCaption (true) +
									" (#" + ((de.norvovex.pmkernel.Process)
									entity).getJobs().size() + ")",
								"actionEvent:" + rowKey + "Open", rowKey + "IndentTable");
							c.setBackgroundColor (bgColor);
						} else {
							c = addButton (gi = gi.next(),
								null, column.getImage (entity), 
								application.getCaption ("Tooltip", "Edit") + ": " +
								entity.getCaption (true), 
								"actionEvent:" + rowKey + "Open", rowKey + "IndentTable");
							c.setBackgroundColor (bgColor);
						}
						c = addSpace (gi = gi.next(), rowKey + "IndentTable");
						c.setBackgroundColor (bgColor);
						c.setWidth ("100%");

						// The top project cannot be deleted from its own view, so it gets a blank
						// cell instead of the delete button.
						if (!entity.equals (topProject)) {
							c = addButton (
								g = g.next(), null, "delete_b1_lightgray_22.gif",
								application.getCaption ("Tooltip", "Delete") + ": " +
									entity.getCaption (true),
								"actionEvent:" + rowKey + "Delete", null);
							c.setBackgroundColor (bgColor);
						} else {
							c = addSpace (
								g = g.next(), null);
							c.setBackgroundColor (bgColor);
						}

					}
					
				} else {
				
					ViewComponent c = addButton (g = g.next(),
						null, column.getImage (entity), 
						application.getCaption ("Document", "Open"),
						"actionEvent:" + rowKey +
						"Open", null);
					c.setBackgroundColor (bgColor);
					
				}
				
			} else if (column.getType() == 2) {

				// Type 2 columns are action buttons whose command is the row key followed by the
				// column's action name.
				ViewComponent c = addButton (g = g.next(),
					null, column.getImage (entity), 
					column.getToolTip().toString (application),
					"actionEvent:" + rowKey +
					column.getAction(), null);
				c.setBackgroundColor (bgColor);
				
			} else if (column.getType() == 3) {
				
				FieldColumn fieldColumn = (FieldColumn) column;
					
				// Is this a non-changeable Field which has a single caption?
				if (!emptyRow && fieldColumn.isReadOnly (entity, firstOfGroup)) {
					ViewComponent c = addLabel (g = g.next(),
						"<left>&nbsp;" +
						fieldColumn.getLocalizedValue (entity) +
						"&nbsp;</left>", null);
					c.setBackgroundColor (bgColor);
				
				} else {

					try {
						String fieldName = rowKey + fieldColumn.getField();

						Value value = null;
						if (!emptyRow) {
							value = fieldColumn.getValue (entity);
						} else { 
							if (failedItem != null && failedItem.containsKey (fieldColumn.getField())) {
								value = (Value) failedItem.get (fieldColumn.getField());
							} else {
								value = fieldColumn.newValue();
							}
						}
						document.addValue (fieldName, value, false);

						// With suitable employees shown, a job or process row chooses from a
						// per-job collection; a process uses its first job. Otherwise the Query
						// from the Job template is used, or "Employees" when the template has
						// none.
						if (fieldColumn.getField().equals ("Employee")) {
							
							if (
								entity != null &&
								showSuitableEmployees && (	
									entity.getEntityType() == EntityType.JOB ||
									entity.getEntityType() == EntityType.PROCESS
								)
							) {
								Job job = null;
								if (entity.getEntityType() == EntityType.JOB) {
									job = (Job) entity;
								} else {
									job = (Job)
										((de.norvovex.pmkernel.Process) entity).getJobs().get (0);
								}
								String collectionName =
									getSuitableEmployees (job, computationCache);
								document.setProperty (
									fieldName, "Collection", new Value (collectionName));
								
							} else {
								String employeesQuery = "Employees";
								String property = null;
								if (jobTemplate.getProperty ("Employee", "Query") != null) {
									property = jobTemplate.getProperty ("Employee", "Query").stringValue();
									if (property != null) {
										employeesQuery = property;
									}
								}
								document.setProperty (fieldName, "Query", new Value (employeesQuery));
							}
							
							if (!showSuitableEmployees) {
								Value hierarchy = jobTemplate.getProperty (
									"Employee", "Hierarchy");
								if (hierarchy != null) {
									document.setProperty (fieldName, "Hierarchy", hierarchy);
								}
							}
							// New rows preset the employee to the current user.
							if (emptyRow) {
								document.setValue (
									fieldName, new DocumentLink (projectile.getUser()));
							}
							
						} else if (fieldColumn.getField().equals ("Occupation")) {

							document.setProperty (fieldName, "Query", new Value ("Occupations"));
							if (emptyRow) {
								document.setValue (fieldName, projectile.getDefaultOccupation());
							}
							
						} else if (fieldColumn.getField().equals ("Project")) {
						
							// A project row's own Project drop-down leaves itself out, so it
							// cannot become its own parent.
							if (!emptyRow) {
								if (entity.getEntityType() == EntityType.PROJECT) {
									document.setProperty (fieldName, "Collection",
										new Value ("ProjectPlanning_Project_" + entity.getId()));
								} else {
									document.setProperty (fieldName, "Collection",
										new Value ("ProjectPlanning_AllProjects"));
								}
							} else {
								document.setProperty (fieldName, "Collection",
									new Value ("ProjectPlanning_AllProjects"));
								// A new row defaults to the top project, unless a failed attempt
								// left a choice to show again.
								if (failedItem == null) {
									document.setValue (fieldName, 
										((ProjectDocument) topProject).getDocument().createDocumentLink());
								} else {
									document.setValue (fieldName, 
										(Value) failedItem.get ("Project"));
								}
							}
						
						} else if (fieldColumn.getField().equals ("BeginDatePlanning")) {
							if (emptyRow && failedItem == null) {
								document.setValue (fieldName,
									new DateTime (topProject.getProjectBeginDatePlanning()));
							}
						} else if (fieldColumn.getField().equals ("EndDatePlanning")) {
							if (emptyRow && failedItem == null) {
								document.setValue (fieldName,
									new DateTime (topProject.getProjectEndDatePlanning()));
							}
						} else if (fieldColumn.getField().equals ("EstimatedTime")) {
							document.setProperty (fieldName,
								"TextColumns",
								Value.create (8)
							);
							if (configuration.getDurationFormat() == 0) {
								document.setProperty (fieldName, "Precision", Value.create (2));
							} else {
								document.setProperty (fieldName, "SubType", Value.create ("DURATION"));
								document.setProperty (fieldName, "ShowUnit", Value.create (false));
								document.setProperty (fieldName, "ShowHours", Value.create (
									configuration.getDurationFormat() == 1 ||
									configuration.getDurationFormat() == 3															
								));
								document.setProperty (fieldName, "ShowDays", Value.create (
									configuration.getDurationFormat() == 2 ||
									configuration.getDurationFormat() == 3)
								);									
							}
						} else if (fieldColumn.getField().equals ("Phase")) {

							document.setProperty (fieldName,
								"Collection", new Value ("Job_Phase")
							);

						} else if (fieldColumn.getField().equals ("ResourceItem")) {

							document.setProperty (fieldName, "Query",
									new Value ("ResourceItems"));

						} else if (fieldColumn.getField().equals ("Priority")) {

							if (emptyRow) {
								document.setValue (fieldName, "Priority:3");
							}
							document.setProperty (fieldName,
								"Collection", new Value ("Priority")
							);
							document.setProperty (fieldName,
								"CaptionsCategory", new Value ("Value.Priority")
							);
							
						} else if (fieldColumn.getField().equals ("Probability")) {
							document.setProperty (
								fieldName,
								"TextColumns",
								Value.create (8)
							);
							Document projectTemplate = application.getTemplate ("Project");
							if (projectTemplate.getProperty (
								"Probability", "Collection") != null) {
								document.setProperty (fieldName, "Collection", 
									projectTemplate.getProperty ("Probability", "Collection"));
							}
						}

						// Marked unchanged, so updateModel's hasChanged sees only edits made by
						// the user.
						document.getValue (fieldName).setUnchanged();
						
						if (value.getType() == 4 ||
							value.getType() == 8) {
							document.setProperty (
								fieldName, "ViewDetails", Value.create (-2));
						}
						if (value.getType() == 8) {
							document.setProperty (
								fieldName, "ShowGoto", Value.create (false));
							document.setProperty (
								fieldName, "ShowPaste", Value.create (false));
							document.setProperty (
								fieldName, "ShowRemove", Value.create (false));
							document.setProperty (
								fieldName, "ShowDocumentType", Value.create (false));
						}

						// Locked fields are shown but disabled. updateModel skips them as well.
						if (fieldColumn.getLocked (entity, firstOfGroup)) {
							document.setProperty (fieldName, "Enabled", Value.create (false));
						}
						
						// Each field sits in its own one-cell table named "table_" plus the field
						// name, which carries the row colour.
						ViewComponent t = addTable ("table_" + fieldName, g = g.next(), null);
						t.setBackgroundColor (bgColor);
						Geometry gt = new Geometry (1, 1, -1, 0);
						ViewComponent c = addField (gt = gt.next(), fieldName, "table_" + fieldName);
						fieldColumn.tuneComponent (c);
						c.setBackgroundColor (bgColor);
					} catch (DuplicateValueException ex) {
						application.log (ex);
					}
				}
			}
		}
	
		// Display timings if needed
		g = g.next(); // skip one column to leave the entities more space
		if (!emptyRow) {
			if (configuration.getViewMode() == 0) {
				installRow_Gantt (g, rowKey,
					entity, bgColor, depthCache, timingIds, maxDepth, visibleEntities);
			} else {
				installRow_TimePlanning (g, rowKey, entity, bgColor, computationCache, visibleEntities);
			}
		}
		
	}

	/**
	 * Draws the timing cells for one row: the checkbox or number inputs, the bar or diamond at its
	 * Gantt depth, and the numbered incoming timings on its left and outgoing ones on its right.
	 * Project rows get only a blank block.
	 */
	private void installRow_Gantt (Geometry g, String rowKey,
		Entity entity, int bgColor, Map depthCache, Map timingIds, int maxDepth, List visibleEntities) {
		
		if (entity.getEntityType() == EntityType.PROJECT) {
			ViewComponent c = addSpace (new Geometry (
				7 + 2 * maxDepth, 1, g.getX(), g.getY()), null);
			c.setBackgroundColor (bgColor);
			c.setWidth ("100%");
		} else {
			
			g = g.move (-1, 0);
			EntityList jobs = null;
			de.norvovex.pmkernel.Process process = null;
			Milestone milestone = null;
			// Only the first job row of a process draws its timing cells: by then the other jobs
			// are not yet registered, and any later job returns early here. In job mode the cells
			// span the whole group.
			if (entity.getEntityType() == EntityType.JOB) {
				Job job = (Job) entity;
				process = job.getProcess();
				jobs = process.getJobs();
				for (int i = 0; i < jobs.size(); i++) {
					Job currentJob = (Job) jobs.get (i);
					if (
						!currentJob.equals (job) &&
						entitiesByRowKey.containsValue (currentJob)
					) {
						return;
					}
				}
			} else if (
				entity.getEntityType() == EntityType.PROCESS
			) {
				process = (de.norvovex.pmkernel.Process) entity;
				jobs = ((de.norvovex.pmkernel.Process) entity).getJobs();
			} else {
				milestone = (Milestone) entity;
			}
			EntityList incoming, outgoing;
			if (process != null) {
				incoming = process.getIncomingTimings();
				outgoing = process.getOutgoingTimings();
			} else {
				incoming = milestone.getIncomingTimings();
				outgoing = milestone.getOutgoingTimings();
			}
	
			// In job mode a process cell spans one row per job, so a process with 3 jobs gets a
			// height of 3.
			int height = (jobs == null || !configuration.getJobMode()) ?
				1 : jobs.size();
			g = new Geometry (1, height, g.getX(), g.getY());
			
			ViewComponent c;
			if (configuration.getTimingEditMode() == TimingEditMode.CHECKBOXES) {
				
				try {
					document.addValue (rowKey + "TimingSource", new Value (false), false);
					document.addValue (rowKey + "TimingTarget", new Value (false), false);
				} catch (DuplicateValueException ex) {}
				ViewComponent timingField =
						addField (g = g.next(), rowKey + "TimingSource", null);
				timingField.setBackgroundColor (bgColor);
				timingField = addField (g = g.next(), rowKey + "TimingTarget", null);
				timingField.setBackgroundColor (bgColor);
				
			} else {
				
				c = addLabel (g = g.next(), 
					"&nbsp;#" + allEntityIds.get (entity), null);
				c.setBackgroundColor (bgColor);
				EntityList relatedEntities =
					configuration.getTimingEditMode() ==
					TimingEditMode.PREDECESSORS ?
					incoming : outgoing;
				List relatedList = new ArrayList();
				for (int r = 0; r < relatedEntities.size(); r++) {
					
					ProjectTiming timing =
						(ProjectTiming) relatedEntities.get (r);
					Entity relatedEntity =
						configuration.getTimingEditMode() == TimingEditMode.PREDECESSORS ?
							timing.getSource() : timing.getTarget();
					Integer id = (Integer) allEntityIds.get (relatedEntity);
					if (id != null) {
						relatedList.add (id);
					}
					
				}
				// Related ids are stored under the process for a job row, because
				// updateModel_Gantt looks them up through the process.
				if (entity.getEntityType() == EntityType.JOB) {
					relatedIdsByEntity.put (((Job) entity).getProcess(), relatedList);
				} else {
					relatedIdsByEntity.put (entity, relatedList);
				}
				try {
					document.addValue (rowKey + "TimingRelated",
						new Value (CollectionUtils.toString (relatedList, ", ")), false);
					document.setProperty (rowKey + "TimingRelated", "TextColumns", new Value (8));
				} catch (DuplicateValueException ex) {}
				c = addField (g = g.next(), rowKey + "TimingRelated", null);
				c.setBackgroundColor (bgColor);
				
			}
			addSpace (g = g.next(), null).setBackgroundColor (bgColor);
			
			// Jump over the initial cell which has the left border of the Gantt display for the current entity
			g = g.next().next();
			
			int level = 0;
			try {
				if (process != null) {
					level = process.getGanttDepth (depthCache, this);
				} else {
					level = milestone.getGanttDepth (depthCache, this);
				}
			} catch (CircleException ex) {
				application.log (ex);
			}
			int displayLevel_x = g.getX();
			
			// Add the bar and the labels left and right of it where the timings are displayed
			int x = displayLevel_x + 2 * level;
			if (process != null) {
				c = addLabel (new Geometry (1, height, x, g.getY()), "",
					"job_bar_i1_22.gif", null);
				c.setBackgroundColor (bgColor);
			} else {
				c = addLabel (new Geometry (1, height, x, g.getY()), "",
					"diamond_i1_16.gif", null);
				c.setBackgroundColor (bgColor);
			}

			ViewComponent timingsBefore =
				addLabel (new Geometry (1, height, x - 1, g.getY()), null, null);
			timingsBefore.setData (new PaneImpl());
			timingsBefore.setBackgroundColor (bgColor);
			
			ViewComponent timingsAfter =
				addLabel (new Geometry (1, height, x + 1, g.getY()), null, null);
			timingsAfter.setData (new PaneImpl());
			timingsAfter.setBackgroundColor (bgColor);

			addSpace (new Geometry (2 * level + 1, height,
						displayLevel_x - 2, g.getY()), null).setBackgroundColor (bgColor);
			addSpace (new Geometry (2 * maxDepth - 2 * level + 2, height,
				displayLevel_x + 2 * level + 2, g.getY()), null).setBackgroundColor (bgColor);
					
			TimingColorMode colorMode = configuration.getTimingColorMode();
			
			for (int i = 0; i < incoming.size(); i++) {
				
				
				ProjectTiming timing = (ProjectTiming) incoming.get (i);
				Entity source = timing.getSource();
			
				// A timing met for the first time gets the next number, 1, 2, 3 and so on. It is
				// also recorded in timingsById so the arrow button can find it.
				Integer id = (Integer) timingIds.get (timing);
				if (id == null) {
					id = new Integer (timingIds.size() + 1);
					timingIds.put (timing, id);
					timingsById.put (id, timing);
				}
				
				// When the other end is not on screen, the arrow is drawn light and the number is
				// left uncoloured.
				boolean outsideLink = isOutsideLink (visibleEntities, timing.getSource());
				
				// Colouring depends on the mode: always under ALL, under MILESTONE_LINKS when
				// either end is a milestone, and under JOB_LINKS when either end is a process or
				// job.
				boolean useColor =
					colorMode == TimingColorMode.ALL ||
					colorMode == TimingColorMode.MILESTONE_LINKS &&
					(
						source.getEntityType() == EntityType.MILESTONE || 
						entity.getEntityType() == EntityType.MILESTONE
					) ||
					colorMode == TimingColorMode.JOB_LINKS &&
					(
						source.getEntityType() == EntityType.PROCESS ||
						source.getEntityType() == EntityType.JOB ||
						entity.getEntityType() == EntityType.PROCESS ||
						entity.getEntityType() == EntityType.JOB
					);
				
				Pane pane = (Pane) timingsBefore.getData();
				pane.add (new Text ("<nobr>"));
				if (useColor && !outsideLink) {
					pane.add (new Text ("<font style=\"background-color:" +
					HtmlUtils.format (niceColors.getColor (id.intValue())) + "\">"));
				}
				pane.add (new Text ("&nbsp;" + id.toString() + "&nbsp;"));
				if (useColor && !outsideLink) {
					pane.add (new Text ("</font>"));
				}
				pane.add (new SimpleActionTag ((ServletApplication) application, 
					outsideLink ? "gantt_arrow_light_i1_16.gif" : "gantt_arrow_i1_16.gif",
					id.toString(), timingButtonActions));
				pane.add (new Text ("</nobr><br/>"));
				
			}
			
			for (int i = 0; i < outgoing.size(); i++) {
				
				ProjectTiming timing = (ProjectTiming) outgoing.get (i);
				Entity target = timing.getTarget();
				
				Integer id = (Integer) timingIds.get (timing);
				if (id == null) {
					id = new Integer (timingIds.size() + 1);
					timingIds.put (timing, id);
					timingsById.put (id, timing);
				}
				
				boolean outsideLink = isOutsideLink (visibleEntities, timing.getTarget());
				
				boolean useColor =
					colorMode == TimingColorMode.ALL ||
					colorMode == TimingColorMode.MILESTONE_LINKS &&
					(
						target.getEntityType() == EntityType.MILESTONE || 
						entity.getEntityType() == EntityType.MILESTONE
					) ||
					colorMode == TimingColorMode.JOB_LINKS &&
					(
						target.getEntityType() == EntityType.PROCESS || 
						target.getEntityType() == EntityType.JOB ||
						entity.getEntityType() == EntityType.PROCESS ||
						entity.getEntityType() == EntityType.JOB
					);
							
				Pane pane = (Pane) timingsAfter.getData();
				pane.add (new Text ("<nobr>"));
				if (
					useColor &&
					!outsideLink
				) {
					pane.add (new Text ("<font style=\"background-color:" +
						HtmlUtils.format (niceColors.getColor (id.intValue())) + "\">"));
				}
				pane.add (new Text ("&nbsp;" + id.toString() + "&nbsp;"));
				if (
					useColor &&
					!outsideLink
				) {
					pane.add (new Text ("</font>"));
				}
				pane.add (new SimpleActionTag ((ServletApplication) application, 
					outsideLink ? "gantt_arrow_light_i1_16.gif" : "gantt_arrow_i1_16.gif",
					id.toString(), timingButtonActions));
				pane.add (new Text ("</nobr><br/>"));
				
			}
		}
		
	}	
	
	/**
	 * Milestone and project rows get a blank block as wide as the grid. Process and job rows get
	 * one editable field per interval, showing the planned time for that interval rounded to two
	 * decimals.
	 */
	private void installRow_TimePlanning (
		Geometry g, String rowKey, Entity entity, int bgColor,
		ComputationCache computationCache, List visibleEntities)
		throws CircleException
	{
		
		if (
			entity.getEntityType() == EntityType.MILESTONE ||
			entity.getEntityType() == EntityType.PROJECT
		) {
			int width = 10 + 2 * timePlanningIntervals.size();
			addSpace (new Geometry (width, 1, g.getX(), g.getY()), null)
				.setBackgroundColor (bgColor);
		} else {
			Job job = null;
			de.norvovex.pmkernel.Process process = null;
			if (entity.getEntityType() == EntityType.PROCESS) {
				process = (de.norvovex.pmkernel.Process) entity;
			} else {
				job = (Job) entity;
			}
			ViewComponent c = addSpace (new Geometry (2, 1, g.getX(), g.getY()), null);
			c.setBackgroundColor (bgColor);
			g = g.move (1, 0);
			for (int i = 0; i < timePlanningIntervals.size(); i++) {
				try {
					String fieldName = rowKey + i + "_Time";
					TimePeriod interval = (TimePeriod) timePlanningIntervals.get (i);
					double time = 0;
					if (process != null) {
						time = process.getPlannedTime (
							interval.getStart().getTime(), interval.getEnd().getTime(),
							computationCache);
					} else {
						time = job.getPlannedTime (
							interval.getStart().getTime(), interval.getEnd().getTime(),
							computationCache);
					}
					Value value = Value.create (time);
					value.round (2);
					document.addValue (fieldName, value, false);
					// Marked unchanged so that updateModel_TimePlanning writes back only the
					// intervals the user edited.
					document.getValue (fieldName).setUnchanged();
					document.setProperty (fieldName, "TextColumns", Value.create (5));
					if (configuration.getDurationFormat() == 0) {
						document.setProperty (fieldName, "Precision", Value.create (2));
					} else {
						document.setProperty (fieldName, "SubType", Value.create ("DURATION"));
						document.setProperty (fieldName, "ShowUnit", Value.create (false));
						document.setProperty (fieldName, "ShowHours", Value.create (
							configuration.getDurationFormat() == 1 ||
							configuration.getDurationFormat() == 3															
						));
						document.setProperty (fieldName, "ShowDays", Value.create (
							configuration.getDurationFormat() == 2 ||
							configuration.getDurationFormat() == 3)
						);									
					}
					addField (g = g.next(), fieldName, null)
						.setBackgroundColor (bgColor);
				} catch (DuplicateValueException ex) {}
			}
			g = g.next();
			addSpace (new Geometry (5, 1, g.getX(), g.getY()), null)
				.setBackgroundColor (bgColor);
		}
		
	}
	
	/**
	 * Reads pending edits, then opens a new configuration document for the user to fill in.
	 */
	public void newConfiguration (ActionEvent actionEvent, View view)
		throws BaseException
	{
		
		boolean forceRedisplay = updateModel (true);

		if (forceRedisplay) {
			flatten();
		}
		application.show (
			ConfigurationUtils.createConfigurationDocument (application));

	}
	
	/**
	 * Lists the saved planning configurations from the "Settings" datastore, sorted by Name, as
	 * choices for the UserConfiguration drop-down. If nothing is chosen yet and at least one
	 * exists, the first is chosen and applied.
	 */
	private void loadConfiguration()
		throws DatastoreException
	{
		
		Collection collection = application.getCollectionManager().getCollection (
			"ProjectPlanning_UserConfigurations");
		collection.clear();
		
		Query q = Query.create (true, "ProjectPlanningConfiguration");
		q.ascend ("Name");
		
		CollectionDocument configurations = application.perform (
			q, "Settings");
		
		DocumentBasedConfiguration.autoUpdate (configurations);
		
		for (int i = 0; i < configurations.getDocumentCount(); i++) {
			Document configDocument = configurations.getDocument (i);
			collection.add (new Value (configDocument.createDocumentLink()));
		}
				
		DocumentLink link = document.documentLinkValue ("UserConfiguration");
		if (collection.size() > 0 && link == null) {
			document.setValue ("UserConfiguration", collection.get(0));
			confirmUserConfiguration (true);
			setApplyEmployeeRestrictions (
				((ProjectPlanningStrategy) configuration).getApplyEmployeeRestrictions());
		}
			
	}
	
	/**
	  * Returns the number of Projects above this entity
	  */
	private int getProjectDepth (Entity entity) {
		// Counts the ancestor projects. A job in project B under top-level project A gives 2: one
		// for B plus one for A, whose parent is null.
		Project parentProject = null;
		if (entity.getEntityType() == EntityType.PROJECT) {
			parentProject = ((Project) entity).getParentProject();
		} else if (entity.getEntityType() == EntityType.PROCESS) {
			parentProject = ((de.norvovex.pmkernel.Process) entity).getProject();
		}
		if (entity.getEntityType() == EntityType.JOB) {
			parentProject = ((Job) entity).getProject();
		} 
		if (entity.getEntityType() == EntityType.MILESTONE) {
			parentProject = ((Milestone) entity).getProject();
		}
		if (parentProject == null) {
			return 0;
		} else {
			return 1 + getProjectDepth (parentProject);
		}
	}

	/**
	  * Takes oldProject and newProject and updates the entry in
	  * all projects in the entity record where entity
	  * is placed in Subprojects, Jobs, Milestones depending on its entity type.
	  * Requires that flatList be up-to-date.
	  */
	private void updateProjectStructure (Entity changedEntity, Value oldProject, Value newProject) {
		// A process has no document of its own here, so each of its jobs is moved instead.
		if (changedEntity.getEntityType() == EntityType.PROCESS) {
			EntityList jobs = ((de.norvovex.pmkernel.Process) changedEntity).getJobs();
			for (int i = 0;  i < jobs.size();  i++) {
				updateProjectStructure ((Job) jobs.get (i), oldProject, newProject);
			}
		} else {
			Value link2ChangedEntity = new Value (
				((DocumentBasedEntity) changedEntity).getDocument().createDocumentLink()); 
			String changedEntityCollectionName = null;
			if (changedEntity.getEntityType() == EntityType.PROJECT) {
				changedEntityCollectionName = "Subprojects";
			} else if (changedEntity.getEntityType() == EntityType.JOB) {
				changedEntityCollectionName = "Jobs";
			} else if (changedEntity.getEntityType() == EntityType.MILESTONE) {
				changedEntityCollectionName = "Milestones";
			}
			// Only projects in flatList are updated. The old parent loses the link, the new one
			// gains it, and the affected child list is reset to null so it is read again.
			for (int i = 0; i < flatList.size(); i++) {
				Entity entity = (Entity) flatList.get (i);
				if (entity != changedEntity && entity.getEntityType() == EntityType.PROJECT) {
					ProjectDocument project = (ProjectDocument) entity;
					Document projectDocument = project.getDocument();
					boolean reloadCollection = false;
					if (projectDocument.createDocumentLink().equals (oldProject.documentLinkValue())) {
						projectDocument.collectionValue (changedEntityCollectionName).remove (link2ChangedEntity);
						reloadCollection = true;
					} else if (projectDocument.createDocumentLink().equals (newProject.documentLinkValue())) {
						projectDocument.collectionValue (changedEntityCollectionName).add (link2ChangedEntity);
						reloadCollection = true;						
					}
					if (reloadCollection) {
						if (changedEntity.getEntityType() == EntityType.PROJECT) {
							project.setSubprojects (null);
						} else if (changedEntity.getEntityType() == EntityType.JOB) {
							project.setJobs (null);
						} else if (changedEntity.getEntityType() == EntityType.MILESTONE) {
							project.setMilestones (null);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The top project is always visible. Any other entity is visible when its parent project is
	 * visible and expanded. An entity with no parent project is not.
	 */
	public boolean isTreeVisible (Entity entity) {
		if (entity.equals (topProject)) {
			return true;
		}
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
		return isTreeVisible (project) && expandedProjects.contains (project);
	}
	
	/**
	 * Expands every project above the entity, and the entity itself if it is a project, so its row
	 * will be shown. The top project is where the climb stops.
	 */
	private void makeTreeVisible (Entity entity) {
		if (entity.equals (topProject)) {
			return;
		}
		if (entity.getEntityType() == EntityType.PROJECT) {
			expandedProjects.add (entity);
			makeTreeVisible (((Project) entity).getParentProject());
		} else if (entity.getEntityType() == EntityType.JOB) {
			makeTreeVisible (((Job) entity).getProject());
		} else if (entity.getEntityType() == EntityType.PROCESS) {
			makeTreeVisible (((de.norvovex.pmkernel.Process) entity).getProject());
		} else if (entity.getEntityType() == EntityType.MILESTONE) {
			makeTreeVisible (((Milestone) entity).getProject());
		}
	}

	/**
	  * Marks the entity as changed
	  */
	protected void setChanged (Entity entity) {
		changedEntities.add (entity);
	}
	
	/**
	 * With force, or when the drop-down changed, loads the chosen configuration document with
	 * access control off, makes it the active configuration and redraws the view. If the link is
	 * empty or loading fails, the current configuration stays.
	 */
	private void confirmUserConfiguration (boolean force) {
		
		Value userConfiguration = document.getValue ("UserConfiguration");
		if (force || userConfiguration.hasChanged()) {
			DocumentLink link = document.documentLinkValue ("UserConfiguration");
			if (link != null) {
				try {
					link.setAccessControl (false);
					Document configDocument = application.getDocument (link);
					configuration = new DocumentBasedConfiguration();
					((DocumentBasedConfiguration) configuration).setDocument (configDocument);
					installAll (null);
				}  catch (DatastoreException ex) {
					// Just do not load the configuration
				} catch (AccessException ex) {
					// Just do not load the configuration
				}
			}
		}
		
	}
	
	/**
	  * Extends the start and end times of the parent projects to contain the project.
	  */
	private void checkParentStartAndEnd (Project project) 
		throws ApplicationException, DatastoreException {
		
		// Widens the parent's planned begin and end to contain this project, saves the parent and
		// climbs further up. The climb stops at the first parent that already contains the period.
		Project parent = project.getParentProject();
		if (parent != null) {
			boolean changed = false;
			if (parent.getProjectBeginDatePlanning().after (project.getProjectBeginDatePlanning())) {
				parent.setProjectBeginDatePlanning (project.getProjectBeginDatePlanning());
				changed = true;
			}
			if (parent.getProjectEndDatePlanning().before (project.getProjectEndDatePlanning())) {
				parent.setProjectEndDatePlanning (project.getProjectEndDatePlanning());
				changed = true;
			}
			if (changed) {
				parent.save();
				checkParentStartAndEnd (parent);
			}
		}
		
	}
	
	/**
	 * Switches the Employee drop-downs between all employees and suitable employees and redraws.
	 */
	public void toggleCapacity (ActionEvent actionEvent, View view)
		throws BaseException
	{
		showSuitableEmployees = !showSuitableEmployees;
		installAll (null);
	}
	
	/**
	 * Computes a WorkLoadInfo for every job shown with suitable employees, for each of its
	 * candidate employees, over the job's planned begin and end. The cleared caches make
	 * getSuitableEmployees rebuild the collections with the new figures, and the shared cache is
	 * passed on to installAll.
	 */
	public void calculateWorkloads (ActionEvent actionEvent, View view)
		throws BaseException
	{
		suitableEmployees.clear();
		workLoadsByJobAndEmployee.clear();
		ComputationCache computationCache = new ComputationCache();
		Iterator j = jobsForWorkLoad.iterator();
		while (j.hasNext()) {
			Job job = (Job) j.next();
			Occupation occupation = job.getOccupation();
			Set plannableEmployeeStates = projectile.getPlannableEmployeeStates();
			Set employees = occupation.getSuitableEmployees (
				plannableEmployeeStates);
			employees.add (job.getEmployee());
			Iterator e = employees.iterator();
			while (e.hasNext()) {
				EmployeeDocument employee = (EmployeeDocument) e.next();
				WorkLoadInfo workLoad = employee.findWorkLoad (
					job.getBeginDatePlanning(), 
					job.getEndDatePlanning(), 
					computationCache
				);
				workLoadsByJobAndEmployee.put (job, employee, workLoad);
			}
		}
		installAll (computationCache);
	}
	
	/**
	 * Keeps the field and the form checkbox in step.
	 */
	public void setApplyEmployeeRestrictions (boolean applyEmployeeRestrictions) {
		this.applyEmployeeRestrictions = applyEmployeeRestrictions;
		document.setValue ("ApplyEmployeeRestrictions",
			applyEmployeeRestrictions);
	}

	public boolean getApplyEmployeeRestrictions() {
		return applyEmployeeRestrictions;
	}
	
	/**
	 * For the Gantt interface, an entity counts as relevant exactly when its row can be shown.
	 */
	public boolean isRelevant (Entity entity) {
		return isTreeVisible (entity);
	}
	
	/**
	 * A process is not listed in job mode, so it counts as shown when its first job is shown.
	 */
	private boolean isOutsideLink (List visibleEntities, Entity entity) {
		if (visibleEntities.contains (entity)) {
			return false;
		}
		if (entity.getEntityType() == EntityType.PROCESS) {
			return isOutsideLink (visibleEntities, 
				((de.norvovex.pmkernel.Process) entity).getJobs().get (0));
		}
		return true;
	}
	
	/**
	 * Holds the inputs of failed new-entity rows, keyed by Integer row index in sorted order.
	 */
	static class SortableHashMap extends TreeMap {
		
		List removeQueue;
		private final MainView mainView; 
		
		SortableHashMap (MainView mainView) {
			this.mainView = mainView;
			removeQueue = new ArrayList();
		}
		
		public void addRemoveQueue (Object key) {
			removeQueue.add (key);
		}
		
		public void clearRemoveQueue() {
			removeQueue.clear();
		}
		
		/**
		 * Drops the queued keys and renumbers the rest from 0 in order. Keys 0, 2 and 3 with 2
		 * queued become 0 and 1, holding the former entries 0 and 3. The queue itself stays until
		 * clearRemoveQueue is called.
		 */
		public void reorderKeys() {
			if (size() == 0) {
				return;
			}
			Map m = (TreeMap) clone();
			clear();
			Iterator i = m.keySet().iterator();
			int continousIndex = 0;
			while (i.hasNext()) {
				Object key = i.next();
				if (!removeQueue.contains (key)) {
					put (new Integer (continousIndex++), m.get (key));
				}
			}
		}
		
	}

}
