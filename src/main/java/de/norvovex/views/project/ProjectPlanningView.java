/*
 * Builds and runs an editable planning grid for one top project and its whole subproject tree.
 * Each job gets a row of fields, timing arrows and a dependency-level indent, and ten blank rows
 * below let the user create jobs. The constructor and dataHasChanged load the tree into allData
 * and the timing caches, and install then lays the grid out from them. Most toolbar and row
 * actions first write the grid back to the job, project and timing documents, then act, then call
 * install again. Rows are addressed by positional labels such as Job_0_2_, which install,
 * setViewDataToDocuments, delete and split all derive the same way. Forward and backward
 * calculation, begin/end changes, chart launches and a separate dialog for editing one timing also
 * run from here.
 */
package de.norvovex.views.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CircleException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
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
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;

import de.norvovex.charts.CalendarOverviewChart_CombinedAbsences;
import de.norvovex.charts.Chart_CriticalPathPlanning;
import de.norvovex.charts.DetailedEmployeeCapacityChart;
import de.norvovex.charts.ProducingChartWithTimes;
import de.norvovex.charts.ProjectStructureChart;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.job.SplitJob;
import de.norvovex.views.job.SplitJobCaller;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Project planning view
 *
 */
public class ProjectPlanningView
        extends BasicView
        implements SplitJobCaller {



    /**
     * Number of blank new-job rows that install draws. The same bound drives the NewJob_0_ to
     * NewJob_9_ labels read back in setActionListener and setViewDataToDocuments, so all three
     * loops stay in step when this value changes.
     */
    public static final int MAX_NEW_JOBS = 10;

    /**
     * Project the view was opened for. It is the root of every recursive walk (install, delete,
     * split, the calculations and the begin/end checks) and the source of the Begin and End dates
     * shown in the toolbar row.
     */
    private Document topProject;
    /**
     * Rebuilt by loadSubProjectsAndJobs and holds two kinds of entries. DocumentLink keys map to
     * the loaded project or job Document, and process-number String keys map to a
     * CollectionDocument of all jobs flagged as that process group. Row builders and savers look
     * documents up here instead of loading them again, so they see the state of the last reload.
     */
    private java.util.Hashtable allData;
    /**
     * Timings loaded by loadTimings. setViewDataToDocuments appends newly saved timings and reuses
     * existing ones found here, and both calculations receive it as their dependency set.
     */
    private CollectionDocument projectTimings;
    /**
     * Job link to a map of timing link to timing Document. It is filled under both JobA and JobB,
     * so getJobTimings returns every timing that touches a job, in either role.
     */
    private Map projectTimingsByJob = new HashMap();
    /**
     * Keyed only by the target JobB: for each job, its StartStart timings. These are the
     * predecessor edges that getLevel follows back to JobA.
     */
    private Map startStartByJob = new HashMap();
    /**
     * Keyed by the target JobB: for each job, its EndStart timings, the second kind of edge that
     * getLevel walks.
     */
    private Map endStartByJob = new HashMap();
    /**
     * Set by Maximize and cleared by Minimize. It adds the Project, Employee and Occupation
     * columns (plus Phase and ResourceItem when present). It also decides whether collapsed
     * process groups are edited per member in setViewDataToDocuments.
     */
    private boolean isExpandedView;
    /**
     * Application data object registered as Projectile. It supplies the customization, the bulk
     * loading of timings, the current user and the default occupation.
     */
    protected Projectile projectile;
    /**
     * Both tables are replaced with empty ones at the start of every install and are filled while
     * the job rows draw their timing arrows.
     */
    protected Hashtable timingTable; // key=DocumentLink(projectTiming), value=Integer (id)
    protected Hashtable reverseTimingTable; // key=id (Integer), value = DocumentLink(projectTiming)
    /**
     * Shared by every timing arrow drawn in installJobRow. The action command it receives is the
     * numeric id that reverseTimingTable resolves back to a timing.
     */
    protected ExtendedActionListener timingActionListener;
    /**
     * Snapshot of new-job rows that had a Description when the last action arrived.
     * installNewJobRow uses it to put typed data back after install clears the document. Each
     * entry is a Value[9] in the order Description, EstimatedTime, Begin, End, Project, Employee,
     * Occupation, ProcessNumber, Phase.
     */
    private Vector notCreatedJobData;
    /**
     * Created lazily by getCapacity and kept for the lifetime of the view, so each employee's
     * baseline capacity is computed only once.
     */
    private Hashtable employeeCapacityCache; // key=DocumentLink(employee), value = Employee#EmployeeCapacity
    /**
     * Created lazily by employeesForOccupation. Maps an occupation link to the CollectionDocument
     * of suitable employees, and caches failed lookups as empty collections.
     */
    private Hashtable employeesForOccupations;
    /**
     * Toggled by ToggleCapacity. When set, employee pickers list suitable employees captioned with
     * capacity percentages instead of using a query.
     */
    private boolean showCapacities;
    /**
     * Row-shading flip-flop. Every installed row inverts it before choosing Shaded1 or Shaded2, so
     * consecutive rows alternate.
     */
    private boolean colored = true;
    /**
     * Customization flag. In collapsed view a process group is drawn as one line whose
     * EstimatedTime is the group total and cannot be edited.
     */
    private boolean processGroupsSingleLineInCollapsedMode;
    /**
     * Customization flags for extra read-only columns showing the job key and the job number; both
     * default to false.
     */
    private boolean showJobKey;
    private boolean showJobNumber;
    /**
     * When set, ProcessNumber becomes an editable 15-column field on existing and new rows, and
     * setViewDataToDocuments saves it.
     */
    private boolean showJobProcessNumber;
    /**
     * The ProjectPlanning customization document, or null. install consults it again each time for
     * the ApplyEmployeeData default.
     */
    private Document config;
    /**
     * Set once in the constructor from the Job template. It adds a Phase column to expanded rows
     * and to new-job rows.
     */
    private boolean showPhase;



    /**
     * Constructor
     *
     * @param application application
     * @param project the project, normally the top project
     */
    public ProjectPlanningView (
            Application application,
            DocumentLink project )
            throws DatastoreException {
        // The fields below must be initialised before install runs at the end of the constructor,
        // since install reads all of them.
        super( application );
        notCreatedJobData = new Vector();
        isExpandedView = false;
        showCapacities = false;

        // Phase is shown if the template "Job" has a phase
        if ( application.getTemplate( "Job" ).hasValue( "Phase" ) ) {
            showPhase = true;
        }

        // Create anonymous inner class to handle listeners for displaying/editing
        // timing items that belongs to job
        createTimingActionListener();

        // Set the Space between columns/rows to 0, so all is drawn correctly
        getDesignDocument().setValue("ComponentSpacing", 0);
        // Projectile must be fetched before the customization is read and before install, which
        // uses it for the current user and the default occupation.
        projectile = (Projectile) application.getData( "Projectile" );
        // Builds a separate link object from the passed one, so the two setters below act on that
        // new object and not on the caller's link.
        DocumentLink topProjectLink = new DocumentLink( project );
        topProjectLink.setDocument( null );
        topProjectLink.setAccessControl( false );
        try {
            // The project is fetched with access control disabled on the link.
            topProject = application.getDocument( topProjectLink );
        } catch ( AccessException ex ) {
        }
        // Caption is the localized ProjectPlanning text followed by the project's display name.
        setProperty( "Caption", new Value( application.getCaption(
                "ProjectPlanning", "ProjectPlanning" )
                + " " + topProject.getDisplayName() ) );
        // The tree must be in allData before loadTimings and install, which look jobs and projects
        // up there. The returned job list spares loadTimings a second query.
        CollectionDocument allJobs = loadSubProjectsAndJobs(
                topProject, true );
        loadTimings( allJobs );

        // Makes sure the view document exists, because the next line and install write straight
        // into this.document.
        getDocument(true);
        this.document.setProperty("Documentation", new Value("kap4/4-2-1-5.htm"));
        // Each display flag defaults to false and is overridden only when the customization exists
        // and defines the value. They must be known before install lays out the columns.
        processGroupsSingleLineInCollapsedMode = false;
        config = projectile.getCustomization( "ProjectPlanning" );
        if ( (config != null) && config.hasValue("ProcessGroupsSingleLineInCollapsedMode") ) {
            processGroupsSingleLineInCollapsedMode = config.booleanValue(
                    "ProcessGroupsSingleLineInCollapsedMode" );
        }
        showJobKey = false;
        if ( (config != null) && config.hasValue("ShowJobKey") ) {
            showJobKey = config.booleanValue( "ShowJobKey" );
        }
        showJobNumber = false;
        if ( (config != null) && config.hasValue("ShowJobNumber") ) {
            showJobNumber = config.booleanValue( "ShowJobNumber" );
        }
        showJobProcessNumber = false;
        if ( (config != null) && config.hasValue("ShowProcessNumber") ) {
            showJobProcessNumber = config.booleanValue( "ShowProcessNumber" );
        }
        // Builds the grid now that data, caches and flags are ready. The main action listener is
        // attached only afterwards.
        install();
        setActionListener();
    }



    /**
     * Overriden
     */
    public void dataHasChanged() {
        // Same load sequence as the constructor: reload the top project, rebuild allData and the
        // timing caches from the fresh job list, then lay out again. A failure is shown in the
        // view instead of propagating. delete calls this after removing jobs.
        try {
            topProject.reload();
            CollectionDocument allJobs = loadSubProjectsAndJobs(topProject, true);
            // Load Timings; use jobs we just loaded
            loadTimings( allJobs );
            install();
        } catch ( BaseException ex ) {
            show( ex );
        }
    }



    /**
     * Creates anonymous inner class to handle listeners for displaying/editing timing items that belongs to job.
     */
    private void createTimingActionListener() {
        // A single listener instance serves every timing arrow. It opens a separate edit view for
        // the timing whose id the clicked arrow carries.
        timingActionListener = new ExtendedActionListener() {

            public void actionPerformed(
                    ActionEvent e )
                    throws Exception {
                // The action command is the id text that installJobRow placed on the arrow, for
                // example "3". It is parsed back to an Integer because reverseTimingTable is keyed
                // by Integer.
                String idString = e.getActionCommand();
                Integer id = new Integer( idString );
                DocumentLink timingLink = ( DocumentLink ) reverseTimingTable.get( id );
                Document timing = timingLink.getDocument();
                View view = application.getViewManager().createView();
                // Caption is the localized timing caption followed by the captions of JobA and
                // JobB joined by " - ".
                view.setProperty( "Caption", new Value(
                        application.getCaption( "ProjectPlanning", "ProjectTiming" ) + " "
                                + application.getCaption( timing.documentLinkValue( "JobA" ) )
                                + " - "
                                + application.getCaption( timing.documentLinkValue( "JobB" ) ) ) );
                // The dialog's own document holds working copies of the timing fields. Nothing is
                // written to the timing until Apply is pressed.
                Document document = view.getDocument( true );
                ViewComponent component;
                try {
                    // ProjectOrder is offered from the ProjectOrder collection, MinTime, MaxTime
                    // and DaysPerWeek are shown in the unit "d", and Note allows 255 characters.
                    document.addValue( "ProjectOrder", new Value(
                            timing.getValue("ProjectOrder") ), false );
                    document.setProperty( "ProjectOrder", "Collection", new Value(
                            "ProjectOrder" ) );
                    document.addValue( "MinTime", new Value(
                            timing.getValue("MinTime") ), false );
                    document.setProperty( "MinTime", "Unit", new Value( "d" ) );
                    document.addValue( "MaxTime", new Value(
                            timing.getValue("MaxTime") ), false );
                    document.setProperty( "MaxTime", "Unit", new Value( "d" ) );
                    document.addValue( "DaysPerWeek", new Value(
                            timing.getValue("DaysPerWeek") ), false );
                    document.setProperty( "DaysPerWeek", "Unit", new Value( "d" ) );
                    document.addValue( "Note", new Value(
                            timing.getValue("Note") ), false );
                    document.setProperty( "Note", "Size", new Value( 255 ) );
                    // Stores the link back to the timing itself. The button listener reads it to
                    // find JobA and JobB again.
                    document.addValue( "ProjectTiming", new Value(
                            new DocumentLink( timing ) ), false );
                } catch ( Exception ex ) {
                }
                // Captions go in column 0 and the matching value components in column 2, one row
                // per field from row 0 to row 4. The Note component is widened to 80 columns by 4
                // rows.
                component = view.createViewComponent( (byte) 1,
                        "Label_ProjectOrder", 0, 0, 1, 1 );
                component.setCaption(
                        application.getCaption( "ProjectPlanning", "ProjectOrder" ) );
                component = view.createViewComponent( (byte) 1,
                        "Label_MinTime", 0, 1, 1, 1 );
                component.setCaption(
                        application.getCaption( "ProjectPlanning", "MinTime" ) );
                component = view.createViewComponent( (byte) 1,
                        "Label_MaxTime", 0, 2, 1, 1 );
                component.setCaption(
                        application.getCaption( "ProjectPlanning", "MaxTime" ) );
                component = view.createViewComponent( (byte) 1,
                        "Label_DaysPerWeek", 0, 3, 1, 1 );
                component.setCaption(
                        application.getCaption( "ProjectPlanning", "DaysPerWeek" ) );
                component = view.createViewComponent( (byte) 1,
                        "Label_Note", 0, 4, 1, 1 );
                component.setCaption(
                        application.getCaption( "ProjectPlanning", "Note" ) );
                component = view.createViewComponent( (byte) 3,
                        "ProjectOrder", 2, 0, 1, 1 );
                component = view.createViewComponent( (byte) 3,
                        "MinTime", 2, 1, 1, 1 );
                component = view.createViewComponent( (byte) 3,
                        "MaxTime", 2, 2, 1, 1 );
                component = view.createViewComponent( (byte) 3,
                        "DaysPerWeek", 2, 3, 1, 1 );
                component = view.createViewComponent( (byte) 3,
                        "Note", 2, 4, 1, 1 );
                component.setTextColumns( 80 );
                component.setTextRows( 4 );
                // The three buttons on row 6 send Apply, Cancel and Delete to the listener
                // registered below.
                component = view.createViewComponent( (byte) 2,
                        "Button_Apply", 0, 6, 1, 1 );
                component.setCaption(
                        application.getCaption( "ProjectPlanning", "Apply" ) );
                component.setOnAction( "actionEvent:Apply" );
                component = view.createViewComponent( (byte) 2,
                        "Button_Cancel", 2, 6, 1, 1 );
                component.setCaption(
                        application.getCaption( "ProjectPlanning", "Cancel" ) );
                component.setOnAction( "actionEvent:Cancel" );
                component = view.createViewComponent( (byte) 2,
                        "Button_Delete", 4, 6, 1, 1 );
                component.setCaption(
                        application.getCaption( "ProjectPlanning", "Delete" ) );
                component.setOnAction( "actionEvent:Delete" );
                // Handles the dialog's buttons. Both ends of the timing are first expanded to
                // their process groups, because one arrow drawn for a group stands for one timing
                // per pair of members.
                view.setActionListener( new ExtendedActionListener() {

                    public void actionPerformed( ActionEvent e )
                            throws Exception {
                        View view = (View) e.getSource();
                        Document timingData = view.getDocument();
                        Document timingDoc = timingData.documentLinkValue( "ProjectTiming" ).getDocument();
                        DocumentLink jobALink = timingDoc.documentLinkValue( "JobA" );
                        DocumentLink jobBLink = timingDoc.documentLinkValue( "JobB" );
                        // Both jobs are taken from allData, so the timing's ends are expected to
                        // be jobs of the loaded tree.
                        Document jobA = ( Document ) allData.get( jobALink );
                        Document jobB = ( Document ) allData.get( jobBLink );
                        CollectionDocument jobAGroup = null;
                        // A process-group job is replaced by every job sharing its ProcessNumber.
                        // A plain job becomes a one-element collection, so both cases go through
                        // the same pair loops.
                        if ( jobA.hasValue( "ProcessGroup" ) && jobA.booleanValue( "ProcessGroup" ) ) {
                            jobAGroup = ( CollectionDocument ) allData.get( jobA.stringValue( "ProcessNumber" ) );
                        } else {
                            jobAGroup = new CollectionDocumentImpl( application, "" );
                            jobAGroup.addDocument( jobA );
                        }
                        CollectionDocument jobBGroup = null;
                        if ( jobB.hasValue( "ProcessGroup" ) && jobB.booleanValue( "ProcessGroup" ) ) {
                            jobBGroup = ( CollectionDocument ) allData.get( jobB.stringValue( "ProcessNumber" ) );
                        } else {
                            jobBGroup = new CollectionDocumentImpl( application, "" );
                            jobBGroup.addDocument( jobB );
                        }
                        // Apply writes the five edited values into the timing of every (A member,
                        // B member) pair. With a two-job group on side A and a plain job on side
                        // B, two timings are loaded, updated and saved.
                        if ( e.getActionCommand().equals( "Apply" ) ) {
                            for ( int aIndex = 0; aIndex < jobAGroup.getDocumentCount(); aIndex++ ) {
                                Document aDoc = jobAGroup.getDocument( aIndex );
                                for ( int bIndex = 0; bIndex < jobBGroup.getDocumentCount(); bIndex++ ) {
                                    Document bDoc = jobBGroup.getDocument( bIndex );
                                    Value[] keys = new Value[2];
                                    keys[0] = new Value( new DocumentLink( aDoc ) );
                                    keys[1] = new Value( new DocumentLink( bDoc ) );
                                    // Timings are addressed in the Default datastore by the key
                                    // pair (JobA link, JobB link), so the pair itself identifies
                                    // the timing to update.
                                    DocumentLink timingLink = new DocumentLink( ".", "Default", "ProjectTiming", keys );
                                    timingLink.setAccessControl( false );
                                    Document timing = application.getDocument( timingLink );
                                    timing.setValue( "ProjectOrder", timingData.getValue( "ProjectOrder" ) );
                                    timing.setValue( "MinTime", timingData.getValue( "MinTime" ) );
                                    timing.setValue( "MaxTime", timingData.getValue( "MaxTime" ) );
                                    timing.setValue( "DaysPerWeek", timingData.getValue( "DaysPerWeek" ) );
                                    timing.setValue( "Note", timingData.getValue( "Note" ) );
                                    // On a failed save, only error-level fields (validity 2) go
                                    // into the message. The tree is reloaded and the dialog stays
                                    // open showing the errors.
                                    if ( timing.save( false ) == false ) {
                                        ItemString errors = new ItemString( "\n" );
                                        DocumentValidity validity = timing.getValidity();
                                        Enumeration invalidFields = validity.invalidFields();
                                        while ( invalidFields.hasMoreElements() ) {
                                            String fieldName = (String) invalidFields.nextElement();
                                            if ( validity.getValidity( fieldName ) == 2 ) {
                                                errors.add( application.getCaption( "Error", "Error" )
                                                        + " "
                                                        + application.getCaption( "Document", fieldName )
                                                        + ": "
                                                        + application.getCaption( "Validity", validity.getComment( fieldName ) ) );
                                            }
                                        }
                                        // Error saving ProjectTiming, so refresh all data
                                        topProject.reload();
                                        loadSubProjectsAndJobs(topProject, true);
                                        view.showDialog( new ViewDialog( (byte) 2,
                                                application.getCaption( "Error", "Could not apply changes: " )
                                                        + errors, null ) );
                                    } else {
                                        // On success the dialog is closed, the timings of the
                                        // whole top project are reloaded and the grid is rebuilt,
                                        // which renumbers all timing ids.
                                        application.close( view );
                                        loadTimings( null ); // timings of all jobs of the top project
                                        install();
                                    }
                                }
                            }
                        } else if ( e.getActionCommand().equals( "Cancel" ) ) {
                            application.close( view );
                        } else if ( e.getActionCommand().equals( "Delete" ) ) {
                            // Here the command is exactly "Delete", so the computed prefix is
                            // empty. The confirmation's yes option therefore sends "DeleteNow"
                            // back to this same listener, while "DontRemove" matches no branch and
                            // only closes the question.
                            String jobLabel = e.getActionCommand();
                            jobLabel = jobLabel.substring(0, jobLabel.lastIndexOf( "Delete" ));
                            String[] options = new String[2];
                            options[0] = "actionEvent:" + jobLabel + "DeleteNow";
                            options[1] = "actionEvent:DontRemove";
                            view.showDialog( new ViewDialog( (byte) 4,
                                    application.getCaption( "Question", "REALLY_DELETE" ), null,
                                    options, ViewDialog.yesNoCaptions( application ) ) );
                        } else if ( e.getActionCommand().equals( "DeleteNow" ) ) {
                            // DeleteNow removes the timing of every member pair, mirroring Apply.
                            // It then closes the dialog, reloads the timings and rebuilds the
                            // grid.
                            for ( int aIndex = 0; aIndex < jobAGroup.getDocumentCount(); aIndex++ ) {
                                Document aDoc = jobAGroup.getDocument( aIndex );
                                for ( int bIndex = 0; bIndex < jobBGroup.getDocumentCount(); bIndex++ ) {
                                    Document bDoc = jobBGroup.getDocument( bIndex );
                                    Value[] keys = new Value[2];
                                    keys[0] = new Value( new DocumentLink( aDoc ) );
                                    keys[1] = new Value( new DocumentLink( bDoc ) );
                                    DocumentLink timingLink = new DocumentLink( ".", "Default", "ProjectTiming", keys );
                                    timingLink.setAccessControl( false );
                                    Document timing = application.getDocument( timingLink );
                                    timing.delete( true, true );
                                }
                            }
                            application.close( view );
                            loadTimings( null ); // timings of all jobs of the top project
                            install();
                        }

                    }

                } );
                // Shows the dialog. Its listener runs only when one of its buttons is used.
                application.show( view );
            }

        };

    }



    /**
     * Loads sub projects and jobs into collection "ProjectPlanning_AllProjects" and allData
     */
    private CollectionDocument loadSubProjectsAndJobs(Document project, boolean clear ) {
        // This named collection backs the Project pickers of job and new-job rows through their
        // Collection property, so it must list the top project and every subproject.
        Collection allProjects = application.getCollectionManager().getCollection(
                "ProjectPlanning_AllProjects" );
        // With clear set to false, entries would be added to the existing allData. Every caller in
        // this class passes true.
        if ( clear ) {
            allProjects.clear();
            allData = new java.util.Hashtable();
        }
        // The project itself is registered too, so later allData lookups by its link succeed.
        allData.put( new DocumentLink( project ), project );
        allProjects.add( new Value( new DocumentLink( project ) ) );
        // The subprojects are added as one block to the picker collection and then each one
        // individually to allData.
        CollectionDocument subProjects = new Project(project).getSubprojects(true, false);
        allProjects.add( subProjects.getCollection(), true );
        // Iterate through all Projects
        for ( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
            Document subProject = subProjects.getDocument( i );
            allData.put( new DocumentLink( subProject ), subProject );
        }

        // Each returned job is registered by link. Process-group jobs are also gathered per
        // ProcessNumber: three jobs flagged ProcessGroup with number P7 end up in allData under
        // "P7" as one collection.
        CollectionDocument jobs = new Project(project).getJobs( true, false );
        for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
            Document job = jobs.getDocument( i );
            allData.put( new DocumentLink( job ), job );
            // If process group --> Add Jobs of process group to same collection
            if ( job.hasValue( "ProcessGroup" ) && job.booleanValue( "ProcessGroup" ) ) {
                String processName = job.stringValue( "ProcessNumber" );
                CollectionDocument process = (CollectionDocument) allData.get( processName );
                // The first job seen with a given ProcessNumber creates its group collection.
                // Later jobs with that number are added to it.
                if ( process == null ) {
                    process = new CollectionDocumentImpl(application, "");
                    allData.put( processName, process );
                }
                process.addDocument( job, (byte) 2 );
            }

        }
        // Returns the job list so the constructor and dataHasChanged can hand it straight to
        // loadTimings.
        return jobs;

    }



    /**
     * Loads all timings for jobs
     *
     * @param jobs Jobs to be compared with and to be loaded. If 'null', all jobs of the top project are used.
     */
    private void loadTimings(
            CollectionDocument jobs ) {
        // Without a job list, the top project's jobs are queried again. This is the case after a
        // change made in the timing dialog.
        if ( jobs == null ) {
            jobs = new Project(topProject).getJobs( true, false );
        }
        Vector jobVector = new Vector();
        for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
            jobVector.addElement( jobs.getDocumentLink( i ) );
        }
        // Bulk query over ProjectTiming documents with access control off and SQL_LoadAll set.
        // Timings are selected by matching their JobA against the job links collected above.
        Query q = new Query();
        q.setAccessControl( false );
        q.setDocumentType( "ProjectTiming" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        projectTimings = projectile.bulkLoad( q, projectile.getQueryPackages(
                "JobA", "=", jobVector ) );
        // All three caches are cleared and rebuilt from the loaded timings, so after this call
        // they match projectTimings exactly.
        projectTimingsByJob.clear();
        endStartByJob.clear();
        startStartByJob.clear();
        for ( int i = 0; i < projectTimings.getDocumentCount(); i++ ) {
            Document projectTiming = projectTimings.getDocument( i );
            cacheProjectTiming( projectTiming );
        }

    }



    /**
     * Add projectTiming to the caches
     *
     * @param projectTiming the timing to be cached
     */
    private void cacheProjectTiming(
            Document projectTiming ) {
        // Registers the timing under both of its jobs in projectTimingsByJob. It is also
        // registered under its target JobB in the EndStart or StartStart map matching its
        // ProjectOrder; other orders appear only in the first map. Inner maps are keyed by the
        // timing link, so caching the same timing twice keeps a single entry.
        DocumentLink jobA = projectTiming.documentLinkValue( "JobA" );
        DocumentLink jobB = projectTiming.documentLinkValue( "JobB" );
        Map timings = ( Map ) projectTimingsByJob.get( jobA );
        if ( timings == null ) {
            timings = new HashMap();
            projectTimingsByJob.put( jobA, timings );
        }
        timings.put( projectTiming.createDocumentLink(), projectTiming );
        timings = ( Map ) projectTimingsByJob.get( jobB );
        if ( timings == null ) {
            timings = new HashMap();
            projectTimingsByJob.put( jobB, timings );
        }
        timings.put( projectTiming.createDocumentLink(), projectTiming );
        // EndStart and StartStart timings are the edges that getLevel follows from a job back to
        // its predecessor JobA.
        if ( projectTiming.stringValue( "ProjectOrder" ).equals(
                "EndStart" ) ) {
            timings = ( Map ) endStartByJob.get( jobB );
            if ( timings == null ) {
                timings = new HashMap();
                endStartByJob.put( jobB, timings );
            }
            timings.put( projectTiming.createDocumentLink(), projectTiming );
        }
        if ( projectTiming.stringValue( "ProjectOrder" ).equals(
                "StartStart" ) ) {
            timings = ( Map ) startStartByJob.get( jobB );
            if ( timings == null ) {
                timings = new HashMap();
                startStartByJob.put( jobB, timings );
            }
            timings.put( projectTiming.createDocumentLink(), projectTiming );
        }

    }



    /**
     * Sets document actionlistener
     */
    protected void setActionListener() {

        try {
            // Main listener for the grid. Each event snapshots new-job input, writes the grid back
            // to the documents unless the command is SetProjectBeginEnd, dispatches on the action
            // command, and finally rebuilds the layout.
            setActionListener( new ExtendedActionListener() {

                public void actionPerformed(
                        ActionEvent e )
                        throws Exception {
                    View view = (View) e.getSource();
                    // Reset on each event. Only rows with a Description are kept, in row order, so
                    // a lone entry typed into NewJob_3_ comes back in NewJob_0_ at the next
                    // install.
                    notCreatedJobData = new Vector();
                    // Copy Data of 'new Jobs' from view into Vector notCreatedJobData
                    // for later use. As the document is reloaded from Database, we
                    // have to save the data we already entered into the view to restore
                    // it later.
                    for ( int i = 0; i < MAX_NEW_JOBS; i++ ) {
                        String jobLabel = "NewJob_" + i + "_";
                        boolean dataSet = false;
                        if ( document.getValue( jobLabel + "Description" ).isNull() == false ) {
                            dataSet = true;
                        }
                        if ( dataSet ) {
                            Value[] jobData = new Value[9];
                            jobData[0] = document.getValue( jobLabel + "Description" );
                            jobData[1] = document.getValue( jobLabel + "EstimatedTime" );
                            jobData[2] = document.getValue( jobLabel + "Begin" );
                            jobData[3] = document.getValue( jobLabel + "End" );
                            jobData[4] = document.getValue( jobLabel + "Project" );
                            jobData[5] = document.getValue( jobLabel + "Employee" );
                            jobData[6] = document.getValue( jobLabel + "Occupation" );
                            // Slots 7 and 8 stay null unless their columns exist. installNewJobRow
                            // reads them only under the same two flags.
                            if ( showJobProcessNumber ) {
                                jobData[7] =
                                        document.getValue( jobLabel + "ProcessNumber" );
                            }
                            if ( showPhase ) {
                                jobData[8] = document.getValue( jobLabel + "Phase" );
                            }
                            notCreatedJobData.addElement( jobData );
                        }
                    }
                    // Set data from view to documents. If necessary, Documents will
                    // be reloaded. Save document. Install document mask again.
                    if ( e.getActionCommand().equals( "SetProjectBeginEnd" ) == false ) {
                        try {
                            setViewDataToDocuments( true );
                        } catch ( ApplicationException ex ) {
                            install();
                            view.showDialog( new ViewDialog( (byte) 2,
                                    ex.getLocalizedMessage( application ), null ) );
                            return;
                        }
                    }
                    // Now, perform a search for the action made by the user
                    if ( e.getActionCommand().equals( "SetProjectBeginEnd" ) ) {
                        // Check whether begin and end were entered correctly
                        DateTime begin = document.dateTimeValue( "Begin" );
                        DateTime end = document.dateTimeValue( "End" );
                        // Missing or reversed dates abort with an error before anything is saved;
                        // install restores the grid from the stored data.
                        if ( (begin == null) || (end == null) ) {
                            view.showError( "ProjectPlanning", "Begin and end may not be null" );
                            install();
                            return;
                        } else if ( begin.compareTo( end ) > 0 ) {
                            view.showError( "Error",
                                    "Dates of start and end in wrong order" );
                            install();
                            return;
                        } else {
                            // Check whether all data is correct before setting begin and end of all projects
                            Object[] checkResult = checkProjectBeginEnd(
                                    topProject, begin, end );
                            if ( checkResult == null ) {
                                // No error detected, start and end can safely be set to all components
                                setProjectBeginEnd( topProject, begin, end );
                            } else {
                                // checkResult holds [job link, its validity]. Only error-level
                                // fields are listed in the message, headed by that job's caption.
                                DocumentLink job = (DocumentLink) checkResult[0];
                                DocumentValidity validity = (DocumentValidity) checkResult[1];
                                ItemString errors = new ItemString( "\n" );
                                Enumeration invalidFields = validity.invalidFields();
                                while ( invalidFields.hasMoreElements() ) {
                                    String fieldName = (String) invalidFields.nextElement();
                                    if ( validity.getValidity( fieldName )
                                            == 2 ) {
                                        errors.add( application.getCaption( "Error", "Error" )
                                                + " "
                                                + application.getCaption( "Document", fieldName )
                                                + ": "
                                                + application.getCaption( "Validity", validity.getComment( fieldName ) ) );
                                    }
                                }
                                view.showError( "ProjectPlanning", "Cannot set begin and end of "
                                        + "TopProject to all jobs:\n"
                                        + application.getCaption( job, true )
                                        + ": "
                                        + errors );
                            }
                            install();
                        }
                    }
                    // The commands below are tested after the date branch. None of them equals
                    // SetProjectBeginEnd, so at most one of the following branches runs per event.
                    if ( e.getActionCommand().equals( "Minimize" ) ) {
                        isExpandedView = false;
                        install();
                    } else if ( e.getActionCommand().equals( "Maximize" ) ) {
                        isExpandedView = true;
                        install();
                    } else if ( e.getActionCommand().equals( "ToggleCapacity" ) ) {
                        showCapacities = !showCapacities;
                        install();
                    } else if ( e.getActionCommand().equals( "Save" ) ) {
                        install();
                    } else if ( e.getActionCommand().endsWith( "SplitJob" ) ) {
                        String jobLabel = e.getActionCommand();
                        jobLabel = jobLabel.substring(0, jobLabel.lastIndexOf( "SplitJob" ));
                        split( jobLabel );
                        install();
                    } else if ( e.getActionCommand().endsWith( "DeleteNow" ) ) {
                        String jobLabel = e.getActionCommand();
                        jobLabel = jobLabel.substring(0, jobLabel.lastIndexOf( "DeleteNow" ));
                        delete( jobLabel );
                        install();
                    } else if ( e.getActionCommand().endsWith( "Delete" ) ) {
                        String jobLabel = e.getActionCommand();
                        jobLabel = jobLabel.substring(0, jobLabel.lastIndexOf( "Delete" ));
                        String[] options = new String[2];
                        options[0] = "actionEvent:" + jobLabel + "DeleteNow";
                        options[1] = "actionEvent:DontRemove";
                        view.showDialog( new ViewDialog( (byte) 4,
                                application.getCaption( "Question", "REALLY_DELETE" ), null,
                                options, ViewDialog.yesNoCaptions( application ) ) );
                    } else if ( e.getActionCommand().endsWith( "Calculation" ) ) {
                        String[] options = new String[2];
                        options[0] = "actionEvent:" + e.getActionCommand() + "_OK";
                        options[1] = "actionEvent:DontCaclulateNow";
                        view.showDialog( new ViewDialog(
                                (byte) 4,
                                application.getCaption( "ProjectPlanning",
                                        "Warning: Calculated data will be be immediately applied. "
                                                + "For testing purposes Chart 3 (CriticalPathPlanning) is recommended. "
                                                + "Really Calculate?" ),
                                null, options, ViewDialog.yesNoCaptions( application ) ) );
                    } else if ( e.getActionCommand().equals( "ForwardCalculation_OK" ) ) {
                        // Calculate and apply forward calculation
                        forwardCalculation( document.booleanValue( "ApplyEmployeeData" ) );
                        install();
                    } else if ( e.getActionCommand().equals( "BackwardCalculation_OK" ) ) {
                        // Warnings are not requested for a plain backward run.
                        backwardCalculation( document.booleanValue( "ApplyEmployeeData" ), false );
                        install();
                    } else if ( e.getActionCommand().equals( "WholeCalculation_OK" ) ) {
                        // Remember end date from view for BackwardCalculation
                        DateTime endDateFromView = new DateTime(document.dateTimeValue("End"));
                        forwardCalculation( document.booleanValue( "ApplyEmployeeData" ) );
                        // Forward calculation may have moved the planned end. Restoring the
                        // remembered end and saving it before backwardCalculation makes the
                        // backward pass start from the date the user entered, and here its
                        // warnings are requested.
                        topProject.setValue( "ProjectEndDatePlanning", endDateFromView );
                        topProject.save( true );
                        backwardCalculation( document.booleanValue( "ApplyEmployeeData" ), true );
                        install();
                    } else if ( e.getActionCommand().equals( "Chart_PSP" ) ) {
                        // Chart commands rebuild the grid first, so it reflects the data just
                        // saved, and then open the chart.
                        install();
                        showStructureChart();
                    } else if ( e.getActionCommand().equals( "Chart_Gantt" ) ) {
                        install();
                        showGantt();
                    } else if ( e.getActionCommand().equals( "GanttTable" ) ) {
                        install();
                        showGanttDelta();
                    } else if ( e.getActionCommand().equals( "Chart_CalendarOverview2" ) ) {
                        install();
                        showCalendarOverviewChart2();
                    } else if ( e.getActionCommand().equals( "Chart_Producing2" ) ) {
                        install();
                        showProducingChart2();
                    } else if ( e.getActionCommand().equals( "Chart_CriticalPath" ) ) {
                        install();
                        showCriticalPathPlanning(
                                document.booleanValue( "ApplyEmployeeData" ) );
                    } else if ( e.getActionCommand().equals( "Chart_CapacityChart2" ) ) {
                        install();
                        showCapacityChart2();
                    }
                }

            } );
        } catch ( Throwable ex ) {
            // Any throwable raised while registering the listener is rethrown unchecked through
            // rethrow.
            throw rethrow( ex );
        }

    }



    /**
     * Builds the view mask
     */
    protected void install() {
        // Starts the shading flag so that the first job row, which flips it, uses Shaded1.
        colored = true;
        // Defaults for the Order and ApplyEmployeeData fields. ApplyEmployeeData comes from the
        // customization when it is set. Both are then overridden by the values already in the grid
        // document, so user choices survive rebuilds.
        String order = "EndStart";
        boolean applyEmployeeData = true;
        if ( config != null && config.hasValue( "ApplyEmployeeData" ) ) {
            applyEmployeeData = config.booleanValue( "ApplyEmployeeData" );
        }
        Hashtable levelCache = new Hashtable(); // key=DocumentLink level=Integer
        // Deepest dependency level in the tree, at least 1. It sizes the toolbar and the indent
        // area of every row. levelCache is shared with the getLevel calls made while this layout
        // is built.
        int maxLevel = getMaxLevel( topProject, levelCache );

        // Get elements for view from document
        if ( document.hasValue( "ApplyEmployeeData" ) ) {
            applyEmployeeData = document.booleanValue( "ApplyEmployeeData" );
        }
        if ( document.hasValue( "Order" ) ) {
            order = document.stringValue( "Order" );
        }
        // Timing ids are assigned afresh on every install, in the order the rows draw them.
        timingTable = new Hashtable();
        reverseTimingTable = new Hashtable();
        // Calculation is disabled if project planning is prevented for the top project
        boolean enableCalculation = !new Project(topProject).getTopProject().booleanValue( "PreventProjectPlanning" );
        // An access level below 4 on the top project also disables the calculation buttons and the
        // critical path chart.
        if ( application.getAccessManager().getAccess( topProject )
                < 4 ) {
            enableCalculation = false;
        }

        clear();

        // Clear document, add entries which are later used on View
        document.clear();
        // The document was just cleared, so these values are added to an empty document. Begin and
        // End show the top project's planning dates, and confirming End fires SetProjectBeginEnd.
        try {
            document.addValue( "Begin", new Value(
                    topProject.getValue( "ProjectBeginDatePlanning" ) ), false );
            document.addValue( "End", new Value(
                    topProject.getValue( "ProjectEndDatePlanning" ) ), false );
            document.addValue( "Order", new Value( order ), false );
            document.setProperty( "Order", "Collection",
                    new Value( "ProjectOrder" ) );
            document.addValue( "ApplyEmployeeData", new Value(
                    applyEmployeeData ), false );
            document.setProperty( "End", "OnConfirm",
                    new Value( "actionEvent:SetProjectBeginEnd" ) );
        } catch ( DuplicateValueException ex ) {
        }

        // Toolbar width is 22 columns, 6 more when expanded, plus 2 per level. With maxLevel 3 in
        // collapsed view, it spans 28 columns.
        int bgColor = application.getSystemProperty( "Shaded2" ).intValue();
        int totalWidth = 22;
        if ( isExpandedView ) {
            totalWidth += 6;
        }
        totalWidth += 2*maxLevel;
        addTable( "Toolbar", new Geometry( totalWidth, 1, 0, 0 ), null ).setBackgroundColor( bgColor );
        // Toolbar with save button
        int x = 0;
        addButton( new Geometry( 1, 1, x, 0 ), "", "save_b1_lightgray_22.gif",
                application.getCaption( "Tooltip", "Save" ),
                "actionEvent:Save", "Toolbar" ).setBackgroundColor( bgColor );
        // Toolbar slots: save button at column 0, calculation group at 2, chart group at 4.
        x += 2;
        addTable( "CalculationTable", new Geometry( 1, 1, x, 0 ), "Toolbar" ).setBackgroundColor( bgColor );
        int calcTableX = 0;
        // Each button appears only when its action is enabled in the action manager. The
        // calculation buttons, and the critical path chart below, also need enableCalculation.
        if ( enableCalculation && checkAccess( "ForwardCalculation" ) ) {
            addButton( new Geometry( 1, 1, calcTableX++, 0 ), "",
                    "calc_right_b1_lightgray_22.gif",
                    application.getCaption( "ProjectPlanning", "Calculate forwards" ),
                    "actionEvent:ForwardCalculation", "CalculationTable" ).setBackgroundColor( bgColor );
        }
        if ( enableCalculation && checkAccess( "BackwardCalculation" ) ) {
            addButton( new Geometry( 1, 1, calcTableX++, 0 ), "",
                    "calc_left_b1_lightgray_22.gif",
                    application.getCaption( "ProjectPlanning", "Calculate backwards" ),
                    "actionEvent:BackwardCalculation", "CalculationTable" ).setBackgroundColor( bgColor );
        }
        if ( enableCalculation && checkAccess( "WholeCalculation" ) ) {
            addButton( new Geometry( 1, 1, calcTableX++, 0 ), "",
                    "calc_left_right_b1_lightgray_22.gif",
                    application.getCaption( "ProjectPlanning", "Calculate fully" ),
                    "actionEvent:WholeCalculation", "CalculationTable" ).setBackgroundColor( bgColor );
        }
        x += 2;
        addTable( "ChartTable", new Geometry( 10, 1, x, 0 ), "Toolbar" ).setBackgroundColor( bgColor );
        int chartTableX = 0;
        if ( checkAccess( "Chart_Gantt" ) ) {
            addButton( new Geometry( 1, 1, chartTableX++, 0 ), "",
                    "chart1_b1_lightgray_22.gif",
                    application.getCaption( "ProjectPlanning", "Gantt" ),
                    "actionEvent:Chart_Gantt", "ChartTable" ).setBackgroundColor( bgColor );
        }
        if ( checkAccess( "Chart_PSP" ) ) {
            addButton( new Geometry( 1, 1, chartTableX++, 0 ), "",
                    "chart2_b1_lightgray_22.gif",
                    application.getCaption( "ProjectPlanning", "PSP" ),
                    "actionEvent:Chart_PSP", "ChartTable" ).setBackgroundColor( bgColor );
        }
        if ( enableCalculation && checkAccess( "Chart_CriticalPath" ) ) {
            addButton( new Geometry( 1, 1, chartTableX++, 0 ), "",
                    "chart3_b1_lightgray_22.gif",
                    application.getCaption( "ProjectPlanning", "CriticalPath" ),
                    "actionEvent:Chart_CriticalPath", "ChartTable" ).setBackgroundColor( bgColor );
        }
        if ( checkAccess( "Chart_Producing2" ) ) {
            addButton( new Geometry( 1, 1, chartTableX++, 0 ), "",
                    "chart4_b1_lightgray_22.gif",
                    application.getCaption( "ProjectPlanning", "ProducingChartWithTimes" ),
                    "actionEvent:Chart_Producing2", "ChartTable" ).setBackgroundColor( bgColor );
        }
        if ( checkAccess( "Chart_CapacityChart2" ) ) {
            addButton( new Geometry( 1, 1, chartTableX++, 0 ), "",
                    "chart5_b1_lightgray_22.gif",
                    application.getCaption( "ProjectPlanning", "DetailedEmployeeCapacityChart" ),
                    "actionEvent:Chart_CapacityChart2", "ChartTable" ).setBackgroundColor( bgColor );
        }
        if ( checkAccess( "Chart_CalendarOverview2" ) ) {
            addButton( new Geometry( 1, 1, chartTableX++, 0 ), "",
                    "chart6_b1_lightgray_22.gif",
                    application.getCaption( "ProjectPlanning",
                            "CalendarOverviewChart_CombineAbsences" ),
                    "actionEvent:Chart_CalendarOverview2", "ChartTable" ).setBackgroundColor( bgColor );
        }
        // This button sends GanttTable, which the main listener maps to showGanttDelta.
        if ( checkAccess( "Chart_Gantt_Delta" ) ) {
            addButton( new Geometry( 1, 1, chartTableX++, 0 ), "",
                    "chart7_b1_lightgray_22.gif",
                    application.getCaption( "ProjectPlanning", "Chart_Gantt_Delta" ),
                    "actionEvent:GanttTable", "ChartTable" ).setBackgroundColor( bgColor );
        }
        // Row 2 holds the project period, ApplyEmployeeData and Order fields. The header is drawn
        // on row 4 and the first job row on row 5.
        int y = 2;
        x = 0;
        // 8 matches the header columns before JobEnd: two spacers, then Description, EstimatedTime
        // and JobStart each followed by a spacer. Each optional column pair adds 2, so the period
        // table ends where the ExpandTable column starts.
        int projectPeriodWidth = 8;
        if ( application.getTemplate( "Job" ).hasValue( "ProcessGroup" ) ) {
            projectPeriodWidth = projectPeriodWidth + 2;
        }
        if ( showJobKey ) {
            projectPeriodWidth = projectPeriodWidth + 2;
        }
        if ( showJobNumber ) {
            projectPeriodWidth = projectPeriodWidth + 2;
        }
        if ( showJobProcessNumber ) {
            projectPeriodWidth = projectPeriodWidth + 2;
        }
        // Inside the period table the odd cells stay empty: caption at 0, Begin at 2, " - " at 4,
        // End at 6.
        int projectPeriodX = 0;
        addTable( "ProjectPeriod", new Geometry( projectPeriodWidth, 1, x, y ), null );
        addLabel( new Geometry( 1, 1, projectPeriodX++, 0 ), application.getCaption("ProjectPlanning", "ProjectTimePeriod"), "ProjectPeriod");
        projectPeriodX++;
        addField( new Geometry( 1, 1, projectPeriodX++, 0 ), "Begin", "ProjectPeriod" );
        projectPeriodX++;
        addLabel( new Geometry( 1, 1, projectPeriodX++, 0 ), " - ", "ProjectPeriod" );
        projectPeriodX++;
        addField( new Geometry( 1, 1, projectPeriodX++, 0 ), "End", "ProjectPeriod" );
        // Moves to the ExpandTable column, where the two-wide ApplyEmployeeData table is placed.
        x += projectPeriodWidth;
        addTable( "ApplyEmployeeDataTable", new Geometry( 2, 1, x, y ), null );
        addLabel( new Geometry( 1, 1, 0, 0 ), application.getCaption("ProjectPlanning", "ApplyEmployeeData"), "ApplyEmployeeDataTable" );
        addField( new Geometry( 1, 1, 1, 0 ), "ApplyEmployeeData", "ApplyEmployeeDataTable" );
        // Skipping the ExpandTable column and its spacer, plus the six expanded columns and Phase
        // when present, puts the Order field under the TimingSource header whenever the Job
        // template has no ResourceItems.
        x += 2;
        if ( isExpandedView ) {
            x += 6;
        }
        if ( isExpandedView && showPhase ) {
            x += 1;
        }
        addField( new Geometry( 7, 1, x, y ), "Order", null );

        Document jobTemplate = application.getTemplate("Job");

        // Header cells use the ListHeader colour.
        bgColor = application.getSystemProperty("ListHeader").intValue();
        // Draw header
        y++;
        y++;
        x = 0;
        // Column order here must match installJobRow and installNewJobRow. The first two cells are
        // reserved only when the template has ProcessGroup, then come the delete button and its
        // spacer, then optional key, number and process-number pairs.
        if ( jobTemplate.hasValue( "ProcessGroup" ) ) {
            addSpace( new Geometry( 1, 1, x++, y ), null ).setBackgroundColor( bgColor );
            addSpace( new Geometry( 1, 1, x++, y ), null ).setBackgroundColor( bgColor );
        }
        addSpace( new Geometry( 1, 1, x++, y ), null ).setBackgroundColor( bgColor );
        addSpace( new Geometry( 1, 1, x++, y ), null ).setBackgroundColor( bgColor );
        if ( showJobKey ) {
            addLabel( new Geometry( 1, 1, x++, y ),
                    application.getCaption( "ProjectPlanning", "JobKey" ), null ).setBackgroundColor( bgColor );
            addSpace( new Geometry( 1, 1, x++, y ), null ).setBackgroundColor( bgColor );
        }
        if ( showJobNumber ) {
            addLabel( new Geometry( 1, 1, x++, y ),
                    application.getCaption( "ProjectPlanning", "JobNumber" ), null ).setBackgroundColor( bgColor );
            addSpace( new Geometry( 1, 1, x++, y ), null ).setBackgroundColor( bgColor );
        }
        if ( showJobProcessNumber ) {
            addLabel( new Geometry( 1, 1, x++, y ),
                    application.getCaption( "ProjectPlanning", "JobProcessNumber" ), null ).setBackgroundColor( bgColor );
            addSpace( new Geometry( 1, 1, x++, y ), null ).setBackgroundColor( bgColor );
        }
        addLabel( new Geometry( 1, 1, x++, y ),
                application.getCaption( "ProjectPlanning", "Description" ), null ).setBackgroundColor( bgColor );
        addSpace( new Geometry( 1, 1, x++, y ), null ).setBackgroundColor( bgColor );
        addLabel( new Geometry( 1, 1, x++, y ),
                application.getCaption( "ProjectPlanning", "EstimatedTime" ), null ).setBackgroundColor( bgColor );
        addSpace( new Geometry( 1, 1, x++, y ), null ).setBackgroundColor( bgColor );
        addLabel( new Geometry( 1, 1, x++, y ),
                application.getCaption( "ProjectPlanning", "JobStart" ), null ).setBackgroundColor( bgColor );
        addSpace( new Geometry( 1, 1, x++, y ), null ).setBackgroundColor( bgColor );
        // The JobEnd header shares a small table with the expand/reduce toggle, which sends
        // Maximize or Minimize.
        addTable( "ExpandTable", new Geometry( 1, 1, x++, y ), null ).setBackgroundColor( bgColor );
        addLabel( new Geometry( 1, 1, 0, 0 ),
                application.getCaption( "ProjectPlanning", "JobEnd" ), "ExpandTable" ).setBackgroundColor( bgColor );
        if ( isExpandedView ) {
            addButton( new Geometry( 1, 1, 1, 0 ), "", "reduce_b1_lightgray_22.gif",
                    application.getCaption("Tooltip", "Reduce"), "actionEvent:Minimize", "ExpandTable" ).setBackgroundColor( bgColor );
        } else {
            addButton( new Geometry( 1, 1, 1, 0 ), "", "expand_b1_lightgray_22.gif",
                    application.getCaption("Tooltip", "Expand"), "actionEvent:Maximize", "ExpandTable" ).setBackgroundColor( bgColor );
        }
        addSpace( new Geometry( 1, 1, x++, y ), null ).setBackgroundColor( bgColor );
        // Expanded headers: Project, Employee with the capacity toggle at its left, Occupation,
        // Phase when shown, and ResourceItem when the template has ResourceItems.
        if ( isExpandedView ) {
            addLabel( new Geometry( 1, 1, x++, y ),
                    application.getCaption( "ProjectPlanning", "Project" ), null ).setBackgroundColor( bgColor );
            addSpace( new Geometry( 1, 1, x++, y ), null ).setBackgroundColor( bgColor );
            addTable( "EmployeeTable", new Geometry( 1, 1, x++, y ), null ).setBackgroundColor( bgColor );
            addLabel( new Geometry( 1, 1, 2, 0 ),
                    application.getCaption( "ProjectPlanning", "Employee" ), "EmployeeTable" ).setBackgroundColor( bgColor );
            if ( showCapacities ) {
                addButton( new Geometry( 1, 1, 0, 0 ), "", "group_b1_lightgray_22.gif",
                        application.getCaption( "Tooltip", "Hide Capacities" ),
                        "actionEvent:ToggleCapacity", "EmployeeTable" ).setBackgroundColor( bgColor );
            } else {
                addButton( new Geometry( 1, 1, 0, 0 ), "", "group_b1_lightgray_22.gif",
                        application.getCaption( "Tooltip", "Show Capacities" ),
                        "actionEvent:ToggleCapacity", "EmployeeTable" ).setBackgroundColor( bgColor );
            }
            addSpace( new Geometry( 1, 1, x++, y ), null ).setBackgroundColor( bgColor );
            addLabel( new Geometry( 1, 1, x++, y ),
                    application.getCaption( "ProjectPlanning", "Occupation" ), null ).setBackgroundColor( bgColor );
            if ( showPhase ) {
                addLabel( new Geometry( 1, 1, x++, y ),
                        application.getCaption( "ProjectPlanning", "Phase" ), null ).setBackgroundColor( bgColor );
            }
            addSpace( new Geometry( 1, 1, x++, y ), null ).setBackgroundColor( bgColor );
            if ( jobTemplate.hasValue( "ResourceItems" ) ) {
                addLabel( new Geometry( 1, 1, x++, y ),
                        application.getCaption( "ProjectPlanning", "ResourceItem" ), null ).setBackgroundColor( bgColor );
                addSpace( new Geometry( 1, 1, x++, y ), null ).setBackgroundColor( bgColor );
            }
        }
        addLabel( new Geometry( 1, 1, x++, y ),
                application.getCaption( "ProjectPlanning", "TimingSource" ), null ).setBackgroundColor( bgColor );
        addSpace( new Geometry( 1, 1, x++, y ), null ).setBackgroundColor( bgColor );
        addLabel( new Geometry( 1, 1, x++, y ),
                application.getCaption( "ProjectPlanning", "TimingTarget" ), null ).setBackgroundColor( bgColor );
        // Last header cell spans 10 + maxLevel columns above the level marker and timing arrows.
        addSpace( new Geometry( 10 + maxLevel, 1, x++, y ), null ).setBackgroundColor( bgColor );
        // Draw the information itself
        y++;
        x = 0;
        // Job rows are labelled from the prefix Job_ and nested by position. The returned row is
        // the one after the last job or process-group member row.
        y = installJobRowsForProject( y, topProject, "Job_", maxLevel, levelCache );
        y += 2;
        x = 0;
        // Two empty rows, a 12-wide New Jobs caption, then MAX_NEW_JOBS blank rows.
        addLabel( new Geometry( 12, 1, x++, y ), application.getCaption( "ProjectPlanning", "New Jobs" ), null );
        y++;
        x = 0;
        // Draw new Jobs
        colored = true;
        for ( int i = 0; i < MAX_NEW_JOBS; i++ ) {
            y = installNewJobRow( y, i );
        }
        redisplay();

    }



    /**
     * Gets maximal level
     *
     * @param project project whose jobs and sub projects are examined
     * @param levelCache Hashtable for storing the level
     */
    private int getMaxLevel(Document project, Map levelCache ) {
        // The result is at least 1 even with no timings, so the width formulas in install always
        // reserve some indent.
        int maxLevel = 1;
        Collection jobs = project.collectionValue( "Jobs" );
        for ( int i = 0; i < jobs.size(); i++ ) {
            try {
                // A job in a dependency cycle makes getLevel throw CircleException. That job is
                // left out of the maximum instead of aborting the layout.
                int level = getLevel( jobs.get( i ).documentLinkValue(), levelCache );
                if ( level > maxLevel ) {
                    maxLevel = level;
                }
            } catch ( CircleException ex ) {
            }
        }
        Collection subProjects = project.collectionValue( "Subprojects" );
        for ( int i = 0; i < subProjects.size(); i++ ) {
            // Subprojects are resolved through allData, so the tree must be loaded before install
            // runs.
            int level = getMaxLevel( (Document) allData.get( subProjects.get( i ).documentLinkValue() ), levelCache );
            if ( level > maxLevel ) {
                maxLevel = level;
            }
        }
        return maxLevel;
    }



    /**
     * Installs job rows for single project. This method installs rows for
     * jobs of the project itself and then it invokes itself for projects
     * sub projects.
     *
     * @param actualRow vertical start position of installation
     * @param project current project
     * @param jobLabel label for identifying single jobs
     * @return vertical position of installation
     */
    private int installJobRowsForProject( int actualRow, Document project, String jobLabel, int maxLevel, Map levelCache ) {
        // Per-call set of process numbers already drawn in this project. Later members of the same
        // group are skipped, because the first member's row also draws the others.
        java.util.HashSet jobGroups = new HashSet();
        // Iterate through all jobs of project itself
        Collection jobs = project.collectionValue( "Jobs" );
        for ( int i = 0; i < jobs.size(); i++ ) {
            Document job = (Document) allData.get( jobs.get( i ).documentLinkValue() );
            if ( job.hasValue( "ProcessGroup" ) && job.booleanValue( "ProcessGroup" ) ) {
                if ( jobGroups.contains( job.stringValue( "ProcessNumber" ) ) ) {
                    continue;
                }
                jobGroups.add( job.stringValue( "ProcessNumber" ) );
            }
            // The label keeps the loop index even for skipped members. For example, the third job
            // of the first subproject is Job_0_2_, so labels stay tied to positions in the Jobs
            // and Subprojects collections that setViewDataToDocuments, delete and split walk.
            actualRow = installJobRow( actualRow, job, ( jobLabel + i + "_" ), maxLevel, levelCache );
        }
        // Iterate through the job rows of sub projects
        Collection subProjects = project.collectionValue( "Subprojects" );
        // Subprojects follow their parent's jobs, each with its index appended to the prefix.
        for ( int i = 0; i < subProjects.size(); i++ ) {
            actualRow = installJobRowsForProject( actualRow,
                    (Document) allData.get( subProjects.get( i ).documentLinkValue() ),
                    ( jobLabel + i + "_" ), maxLevel, levelCache );
        }
        return actualRow;

    }



    /**
     * Installs single job row
     *
     * @param actualRow vertical start position of installation
     * @param job Job to display
     * @param jobLabel label for document
     * @return vertical position of installation
     */
    private int installJobRow( int actualRow, Document job, String jobLabel, int maxLevel, Map levelCache ) {

        // Flips before choosing the colour, so consecutive rows alternate.
        colored = !colored;
        Document jobTemplate = application.getTemplate( "Job" );

        // Add Document properties
        try {
            // Every field of the row lives in the shared view document under the row label, for
            // example Job_2_Description, with values from the job as loaded in allData. A
            // DuplicateValueException ends this block and is ignored.
            document.addValue( jobLabel + "Description", new Value(
                    job.stringValue( "Description" ) ), false );
            if ( job.hasValue( "ProcessNumber" ) ) {
                document.addValue( jobLabel + "ProcessNumber", new Value(
                        job.stringValue( "ProcessNumber" ) ), false );
            }
            // The Project picker offers the projects collected by loadSubProjectsAndJobs, with the
            // goto, paste and remove controls hidden.
            document.addValue( jobLabel + "Project", new Value(
                    job.documentLinkValue( "Project" ) ), false );
            document.setProperty( jobLabel + "Project", "Collection",
                    new Value( "ProjectPlanning_AllProjects" ) );
            document.setProperty( jobLabel + "Project", "ShowGoto",
                    new Value( false ) );
            document.setProperty( jobLabel + "Project", "ShowPaste",
                    new Value( false ) );
            document.setProperty( jobLabel + "Project", "ShowRemove",
                    new Value( false ) );
            document.addValue( jobLabel + "Employee", new Value(
                    job.documentLinkValue( "Employee" ) ), false );
            document.setProperty( jobLabel + "Employee", "ShowGoto",
                    new Value( false ) );
            document.setProperty( jobLabel + "Employee", "ShowPaste",
                    new Value( false ) );
            document.setProperty( jobLabel + "Employee", "ShowRemove",
                    new Value( false ) );
            // If job already has booked working hours or has been closed, Employee may not be changed
            if ( ( job.hasValue( "ActualTime" ) && job.doubleValue( "ActualTime" ) > 0 )
                    || ( job.dateTimeValue( "Closed" ) != null ) ) {
                document.setProperty( jobLabel + "Employee", "Enabled",
                        new Value( false ) );
            }
            // Capacity mode builds a per-job collection named after the job key and fills it with
            // employees suited to the job's occupation. Each is captioned like "Name 40.0% | 55.0%
            // (100.0%)" for actual, estimated and maximum capacity over the job's planned range.
            if ( showCapacities ) {
                String employeeCollectionName = "ProjectPlanning_EmployeeCollection_"
                        + job.stringValue( "Job" );
                CollectionDocument suitableEmployees = employeesForOccupation(job.documentLinkValue("Occupation"));
                Collection employeesForJob = application.getCollectionManager().getCollection( employeeCollectionName );
                // The collection is cleared first, so repeated installs do not stack duplicate
                // entries.
                employeesForJob.clear();
                for ( int i = 0; i < suitableEmployees.getDocumentCount(); i++ ) {
                    Document employee = suitableEmployees.getDocument( i );
                    double[] capacities = getEmployeeCapacity( job, employee );
                    DocumentLink employeeLink = new DocumentLink( employee );
                    employeeLink.setCaption(
                            application.getCaption( employeeLink, false ) + " " + capacities[0] + "% | " + capacities[1] + "% (" + capacities[2] + "%)" );
                    employeesForJob.add( new Value( employeeLink ) );
                }
                document.setProperty( jobLabel + "Employee", "Collection",
                        new Value( employeeCollectionName ) );
            } else {

                // If a query has been configured in the template, take that
                Document jt = application.getTemplate("Job");
                String employeesQuery = "Employees"; // the default query name, if no query is configured
                // The template's Employee Query property replaces the default query only when it
                // is present and non-null.
                if ( jt.hasValue("Employee") ) {
                    String property = null;
                    if(jt.getProperty("Employee", "Query")!=null){
                        property = jt.getProperty("Employee", "Query").stringValue();
                        if ( property != null ) {
                            employeesQuery = property;
                        }
                    }
                }
                document.setProperty( jobLabel + "Employee", "Query",
                        new Value( employeesQuery ) );
            }
            document.addValue( jobLabel + "Occupation", new Value(
                    job.documentLinkValue( "Occupation" ) ), false );
            document.setProperty( jobLabel + "Occupation", "Query",
                    new Value( "Occupations" ) );
            document.setProperty( jobLabel + "Occupation", "ShowGoto",
                    new Value( false ) );
            document.setProperty( jobLabel + "Occupation", "ShowPaste",
                    new Value( false ) );
            document.setProperty( jobLabel + "Occupation", "ShowRemove",
                    new Value( false ) );
            if ( jobTemplate.hasValue( "ResourceItems" ) ) {
                // A single picker is offered only for zero or one resource, and a single resource
                // is preselected. Jobs with more resources get a text label instead.
                if ( job.collectionValue( "ResourceItems" ).size() <= 1 ) {
                    document.addValue( jobLabel + "ResourceItem", new Value(
                            (byte) 8 ), false );
                    document.setProperty( jobLabel + "ResourceItem", "Query",
                            new Value( "ResourceItems" ) );
                    document.setProperty( jobLabel + "ResourceItem", "ShowGoto",
                            new Value( false ) );
                    document.setProperty( jobLabel + "ResourceItem", "ShowPaste",
                            new Value( false ) );
                    document.setProperty( jobLabel + "ResourceItem", "ShowRemove",
                            new Value( false ) );
                    if ( job.collectionValue( "ResourceItems" ).size() == 1 ) {
                        document.setValue( jobLabel + "ResourceItem",
                                job.collectionValue( "ResourceItems" ).get( 0 ) );
                    }
                }
            }
            // EstimatedTime is shown as a DURATION, and Begin and End hold the job's planning
            // dates.
            document.addValue( jobLabel + "EstimatedTime", new Value(
                    job.doubleValue( "EstimatedTime" ) ), false );
            document.setProperty( jobLabel + "EstimatedTime", "SubType",
                    new Value( "DURATION" ) );
            document.addValue( jobLabel + "Begin", new Value(
                    job.dateValue( "BeginDatePlanning" ), (byte) 4 ), false );
            document.addValue( jobLabel + "End", new Value(
                    job.dateValue( "EndDatePlanning" ), (byte) 4 ), false );
            // TimingSource and TimingTarget start unchecked on each install. Ticking them marks
            // the job for new timings at the next write-back.
            document.addValue( jobLabel + "TimingSource", new Value(
                    false ), false );
            document.addValue( jobLabel + "TimingTarget", new Value(
                    false ), false );
            if ( showPhase ) {
                document.addValue( jobLabel + "Phase", new Value(
                        job.getValue( "Phase" ) ), false );
                document.setProperty( jobLabel + "Phase",
                        "Collection", new Value( "Job_Phase" ) );
            }
        } catch ( DuplicateValueException ex ) {
        }

        // Add Job to document mask/view
        int bgColor = application.getSystemProperty( "Shaded1" ).intValue();
        // Picks Shaded2 on rows where the flag is set and Shaded1 otherwise.
        if ( colored ) {
            bgColor = application.getSystemProperty( "Shaded2" ).intValue();
        }
        int x = 0;
        // Delete sends the row label followed by Delete, which the main listener turns into a
        // confirmation dialog.
        addButton( new Geometry( 1, 1, x++, actualRow ), "", "remove_b1_lightgray_22.gif",
                application.getCaption("ProjectPlanning", "Delete ProcessGroup" ),
                "actionEvent:" + jobLabel + "Delete", null ).setBackgroundColor( bgColor );
        addSpace( new Geometry( 1, 1, x++, actualRow ), null ).setBackgroundColor( bgColor );
        // Split button only if jobs support process groups
        if ( job.hasValue( "ProcessGroup" ) ) {
            // The tooltip names the process number when the job has one.
            LocalizedString toolTip = new LocalizedString("ProjectPlanning", "Split Job: (currently no process id)");
            if(job.stringValue("ProcessNumber")!=null )
                toolTip = new LocalizedString("ProjectPlanning", "Split Job: $0", job.stringValue("ProcessNumber" ));
            addButton( new Geometry( 1, 1, x++, actualRow ), null,
                    "documents_b1_lightgray_22.gif",
                    toolTip.toString( application ),
                    "actionEvent:" + jobLabel + "SplitJob", null ).setBackgroundColor( bgColor );
            addSpace( new Geometry( 1, 1, x++, actualRow ), null ).setBackgroundColor( bgColor );
        }
        if ( showJobKey ) {
            addLabel( new Geometry( 1, 1, x++, actualRow ), job.stringValue( "Job" ), null ).setBackgroundColor( bgColor );
            addSpace( new Geometry( 1, 1, x++, actualRow ), null ).setBackgroundColor( bgColor );
        }
        if ( showJobNumber ) {
            addLabel( new Geometry( 1, 1, x++, actualRow ), job.stringValue( "Number" ), null ).setBackgroundColor( bgColor );
            addSpace( new Geometry( 1, 1, x++, actualRow ), null ).setBackgroundColor( bgColor );
        }

        // With showJobProcessNumber, the process number is an editable 15-column field rather than
        // a label.
        if ( showJobProcessNumber ) {
            ViewComponent component = addField( new Geometry( 1, 1, x++, actualRow ), jobLabel + "ProcessNumber", null );
            component.setBackgroundColor( bgColor );
            component.setTextColumns( 15 );
            addSpace( new Geometry( 1, 1, x++, actualRow ), null ).setBackgroundColor( bgColor );
        }
        addField( new Geometry( 1, 1, x++, actualRow ), jobLabel + "Description", null ).setBackgroundColor( bgColor );
        addSpace( new Geometry( 1, 1, x++, actualRow ), null ).setBackgroundColor( bgColor );
        // EstimatedTime is shown in list mode, 8 columns wide.
        ViewComponent estimatedTimeComponent = addField( new Geometry( 1, 1, x++, actualRow ), jobLabel + "EstimatedTime", null );
        estimatedTimeComponent.setBackgroundColor( bgColor );
        estimatedTimeComponent.setListMode(true);
        estimatedTimeComponent.setTextColumns( 8 );
        addSpace( new Geometry( 1, 1, x++, actualRow ), null ).setBackgroundColor( bgColor );
        addField( new Geometry( 1, 1, x++, actualRow ), jobLabel + "Begin", null ).setBackgroundColor( bgColor );
        addSpace( new Geometry( 1, 1, x++, actualRow ), null ).setBackgroundColor( bgColor );
        addField( new Geometry( 1, 1, x++, actualRow ), jobLabel + "End", null ).setBackgroundColor( bgColor );
        if ( isExpandedView ) {
            addSpace( new Geometry( 1, 1, x++, actualRow ), null ).setBackgroundColor( bgColor );
            addField( new Geometry( 1, 1, x++, actualRow ), jobLabel + "Project", null ).setBackgroundColor( bgColor );
            addSpace( new Geometry( 1, 1, x++, actualRow ), null ).setBackgroundColor( bgColor );
            addField( new Geometry( 1, 1, x++, actualRow ), jobLabel + "Employee", null ).setBackgroundColor( bgColor );
            addSpace( new Geometry( 1, 1, x++, actualRow ), null ).setBackgroundColor( bgColor );
            addField( new Geometry( 1, 1, x++, actualRow ), jobLabel + "Occupation", null ).setBackgroundColor( bgColor );
            if ( jobTemplate.hasValue( "ResourceItems" ) ) {
                addSpace( new Geometry( 1, 1, x++, actualRow ), null ).setBackgroundColor( bgColor );
                if ( job.collectionValue( "ResourceItems" ).size() <= 1 ) {
                    addField( new Geometry( 1, 1, x++, actualRow ), jobLabel + "ResourceItem", null ).setBackgroundColor( bgColor );
                } else {
                    // If Job has more than one ResourceItem connected to it,
                    // it is not possible to display the ResourceItems as a dataField
                    // but still something has to be drawn to make the table complete
                    addLabel( new Geometry( 1, 1, x++, actualRow ), application.getCaption("ProjectPlanning", "More than one resource" ), null ).setBackgroundColor( bgColor );
                }
            }
            if ( showPhase ) {
                addField( new Geometry( 1, 1, x++, actualRow ), jobLabel + "Phase", null ).setBackgroundColor( bgColor );
            }
        }
        addSpace( new Geometry( 1, 1, x++, actualRow ), null ).setBackgroundColor( bgColor );
        addField( new Geometry( 1, 1, x++, actualRow ), jobLabel + "TimingSource", null ).setBackgroundColor( bgColor );
        addSpace( new Geometry( 1, 1, x++, actualRow ), null ).setBackgroundColor( bgColor );
        addField( new Geometry( 1, 1, x++, actualRow ), jobLabel + "TimingTarget", null ).setBackgroundColor( bgColor );
        addSpace( new Geometry( 1, 1, x++, actualRow ), null ).setBackgroundColor( bgColor );
        // These two steps leave x at the start of the timing area used below.
        x++;
        x++;
        // Now, add the processJobs of the Job, if the Job is a process group!
        // Gets number of jobs which are displayed additionally. If view is not expanded,
        // the estimated time of Process Groups may be taken from ProcessJobs. If this
        // is the case, no further job is displayed, row heigth is 1
        int processJob = 1;

        // Collapsed single-line mode: the group row's EstimatedTime becomes the sum over all
        // members and is disabled. Members with 2.0, 3.5 and 1.0 show 6.5, and no member rows are
        // added, so the row stays one high.
        if ( processGroupsSingleLineInCollapsedMode && ( isExpandedView == false ) ) {
            if ( job.hasValue( "ProcessGroup" ) && job.booleanValue( "ProcessGroup" ) ) {
                double processTotalTime = 0.0;
                CollectionDocument jobs = (CollectionDocument) allData.get( job.stringValue( "ProcessNumber" ) );
                for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
                    Document currentJob = jobs.getDocument( i );
                    processTotalTime = processTotalTime + currentJob.doubleValue( "EstimatedTime" );
                }
                // Add total estimated time of job group to first ProcessJob

                document.setValue( jobLabel + "EstimatedTime", processTotalTime );
                document.setProperty( jobLabel + "EstimatedTime", "Enabled",
                        new Value( false ) );
            }
        } else {

            // Otherwise each other member of the group gets its own row below, with fields named
            // like Job_2_Group_1_EstimatedTime. Here 1 is the member's index in the group
            // collection, and setViewDataToDocuments reads the fields back by that same index.
            if ( job.hasValue( "ProcessGroup" ) && job.booleanValue( "ProcessGroup" ) ) {
                CollectionDocument jobs = (CollectionDocument) allData.get( job.stringValue( "ProcessNumber" ) );
                for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
                    Document currentJob = jobs.getDocument( i );
                    // The group's own job is the main row and is not repeated.
                    if ( new DocumentLink( currentJob ).equals( new DocumentLink( job ) ) == false ) {
                        int localX = 0;

                        // Blank cells keep the member row aligned with the columns of the main
                        // row.
                        addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        if ( showJobKey ) {
                            addLabel( new Geometry( 1, 1, localX++, actualRow + processJob ), currentJob.stringValue( "Job" ), null ).setBackgroundColor( bgColor );
                            addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        }
                        if ( showJobNumber ) {
                            addLabel( new Geometry( 1, 1, localX++, actualRow + processJob ), currentJob.stringValue( "Number" ), null ).setBackgroundColor( bgColor );
                            addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        }
                        if ( showJobProcessNumber ) {
                            addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                            addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        }
                        addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        try {
                            document.addValue( jobLabel + "Group_" + i + "_EstimatedTime", currentJob.getValue( "EstimatedTime" ), false );
                            document.setProperty( jobLabel + "Group_" + i + "_EstimatedTime", "SubType", new Value( "DURATION" ) );
                            ViewComponent component = addField( new Geometry( 1, 1, localX++, actualRow + processJob ), jobLabel + "Group_" + i + "_EstimatedTime", null );
                            component.setBackgroundColor( bgColor );
                            component.setTextColumns( 8 );
                            component.setListMode(true);
                            addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        } catch ( DuplicateValueException ex ) {
                        }
                        addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        if ( isExpandedView ) {
                            addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                            addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                            try {
                                document.addValue( jobLabel + "Group_" + i + "_Employee",
                                        new Value( currentJob.documentLinkValue( "Employee" ) ), false );
                                document.setProperty( jobLabel + "Group_" + i + "_Employee",
                                        "ShowGoto", new Value( false ) );
                                document.setProperty( jobLabel + "Group_" + i + "_Employee",
                                        "ShowPaste", new Value( false ) );
                                document.setProperty( jobLabel + "Group_" + i + "_Employee",
                                        "ShowRemove", new Value( false ) );
                                // If job already has booked working hours or has been closed, Employee may not be changed
                                if ( ( currentJob.hasValue( "ActualTime" ) && currentJob.doubleValue( "ActualTime" ) > 0 )
                                        || ( currentJob.dateTimeValue( "Closed" ) != null ) ) {
                                    document.setProperty( jobLabel + "Group_" + i + "_Employee",
                                            "Enabled", new Value( false ) );
                                }
                                // Capacity figures here are computed for the main job and its
                                // occupation, and the collection name is the main job's. The
                                // member pickers therefore reuse the same refilled list.
                                if ( showCapacities ) {
                                    String employeeCollectionName = "ProjectPlanning_EmployeeCollection_"
                                            + job.stringValue( "Job" );
                                    CollectionDocument suitableEmployees = employeesForOccupation(job.documentLinkValue("Occupation"));
                                    Collection employeesForJob = application.getCollectionManager().getCollection( employeeCollectionName );
                                    employeesForJob.clear();
                                    for ( int j = 0; j < suitableEmployees.getDocumentCount(); j++ ) {
                                        Document employee = suitableEmployees.getDocument( j );
                                        double[] capacities = getEmployeeCapacity( job, employee );
                                        DocumentLink employeeLink = new DocumentLink( employee );
                                        employeeLink.setCaption(
                                                application.getCaption( employeeLink, false ) + " " + capacities[0] + "% | " + capacities[1] + "% (" + capacities[2] + "%)" );
                                        employeesForJob.add( new Value( employeeLink ) );
                                    }
                                    document.setProperty(
                                            jobLabel + "Group_" + i + "_Employee",
                                            "Collection", new Value( employeeCollectionName ) );
                                } else {
                                    // If a query has been configured in the template, take that
                                    Document jt = application.getTemplate("Job");
                                    String employeesQuery = "Employees"; // the default query name, if no query is configured
                                    if ( jt.hasValue("Employee") ) {
                                        String property = null;
                                        if(jt.getProperty("Employee", "Query")!=null){
                                            property = jt.getProperty("Employee", "Query").stringValue();
                                            if ( property != null ) {
                                                employeesQuery = property;
                                            }
                                        }
                                    }
                                    document.setProperty( jobLabel + "Group_" + i + "_Employee",
                                            "Query", new Value( employeesQuery ) );
                                }
                                addField( new Geometry( 1, 1, localX++, actualRow + processJob ), jobLabel + "Group_" + i + "_Employee", null ).setBackgroundColor( bgColor );
                                addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                            } catch ( DuplicateValueException ex ) {
                            }
                            // Uses the template check, which is the same condition that sets
                            // showPhase.
                            if ( jobTemplate.hasValue( "Phase" ) ) {
                                addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                                try {
                                    document.addValue( jobLabel + "Group_" + i + "_Phase",
                                            currentJob.getValue( "Phase" ), false );
                                    document.setProperty( jobLabel + "Group_" + i + "_Phase",
                                            "Collection", new Value( "Job_Phase" ) );
                                    ViewComponent component = addField( new Geometry( 1, 1, localX++, actualRow + processJob ), jobLabel + "Group_" + i + "_Phase", null );
                                    component.setBackgroundColor( bgColor );
                                    component.setTextColumns( 8 );
                                    component.setListMode(true);
                                    addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                                } catch ( DuplicateValueException ex ) {
                                }
                            }
                            // Resources of process jobs are not displayed here
                            if ( jobTemplate.hasValue( "ResourceItems" ) ) {
                                addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                                addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                            }
                            addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                            addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        }
                        addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        addSpace( new Geometry( 1, 1, localX++, actualRow + processJob ), null ).setBackgroundColor( bgColor );
                        // processJob counts the rows this job occupies: 1 for the main row plus
                        // one per other member. A three-job group therefore returns actualRow + 3.
                        processJob++;
                    }

                }
            }
        }
        // Now, add the ProjectTimings
        try {
            // Add level marker
            int displayLevelX = x; // Not x itself! x should not be changed
            // The dependency level places the dark marker at displayLevelX + 2*level. The pane for
            // incoming timings sits just left of it and the pane for outgoing timings just right,
            // all as tall as the job's rows.
            int level = getLevel( new DocumentLink( job ), levelCache );
            ViewComponent component = createViewComponent( (byte) 1,
                    jobLabel + "DisplayLevel",
                    displayLevelX + 2*level,
                    actualRow, 1, processJob );
            component.setBackgroundColor( 0x646464 );
            component.setCaption( "   " );

            // Timings in which this job is the target
            ViewComponent timingsBefore = createViewComponent( (byte) 1,
                    jobLabel + "DisplayTimingsBefore",
                    displayLevelX - 1 + 2*level,
                    actualRow, 1, processJob );
            timingsBefore.setData( new PaneImpl() );
            timingsBefore.setBackgroundColor( bgColor );
            // Timings in which this job is the source
            ViewComponent timingsAfter = createViewComponent( (byte) 1,
                    jobLabel + "DisplayTimingsAfter",
                    displayLevelX + 1 + 2*level,
                    actualRow, 1, processJob );
            timingsAfter.setData( new PaneImpl() );
            // The filler right of the marker always ends at displayLevelX + 2*maxLevel + 3. With
            // maxLevel 3, a level-1 row gets a 6-wide filler from displayLevelX + 4, and a level-3
            // row a 2-wide one from displayLevelX + 8.
            timingsAfter.setBackgroundColor( bgColor );
            // Display before, indenter
            addSpace( new Geometry( 2*level + 1, processJob, displayLevelX - 2, actualRow ), null ).setBackgroundColor( bgColor );
            // Display after, indenter
            addSpace( new Geometry( 2*maxLevel - 2*level + 2, processJob, (displayLevelX + 2*level +2),
                    actualRow ), null ).setBackgroundColor( bgColor );

            // Keyed by the other side's ProcessNumber. Once one timing to a group has been drawn,
            // further timings to members of that group are skipped for this row.
            HashSet jobGroupTimings = new HashSet(); // Avoid multiple display of ProjectTimings for same JobGroup
            java.util.Collection jobTimings = getJobTimings( new DocumentLink( job ) );
            if ( jobTimings != null ) {
                Iterator t = jobTimings.iterator();
                while ( t.hasNext() ) {
                    Document timing = (Document) t.next();
                    // otherJob is whichever end of the timing is not this job.
                    Document otherJob = null;
                    Document jobA = (Document) allData.get( timing.documentLinkValue( "JobA" ) );
                    Document jobB = (Document) allData.get( timing.documentLinkValue( "JobB" ) );
                    if ( new DocumentLink( job ).equals( new DocumentLink( jobA ) ) == false ) {
                        otherJob = jobA;
                    } else {
                        otherJob = jobB;
                    }
                    // See whether there are already timings of other ProcessGroup added
                    if ( new DocumentLink( job ).equals( new DocumentLink( jobA ) ) == false ) {
                        if ( jobA.hasValue( "ProcessGroup" ) && jobA.booleanValue( "ProcessGroup" ) ) {
                            if ( jobGroupTimings.contains( jobA.stringValue( "ProcessNumber" ) ) ) {
                                continue;
                            }
                            jobGroupTimings.add( jobA.stringValue( "ProcessNumber" ) );
                        }
                    }
                    if ( new DocumentLink( job ).equals( new DocumentLink( jobB ) ) == false ) {
                        if ( jobB.hasValue( "ProcessGroup" ) && jobB.booleanValue( "ProcessGroup" ) ) {
                            if ( jobGroupTimings.contains( jobB.stringValue( "ProcessNumber" ) ) ) {
                                continue;
                            }
                            jobGroupTimings.add( jobB.stringValue( "ProcessNumber" ) );
                        }
                    }
                    // A timing keeps its id within one install. For a process-group job with no id
                    // yet, any id already given to a timing between a member of its group and a
                    // member of the other side, in either direction, is reused, so the group shows
                    // one number.
                    Integer id = ( Integer ) timingTable.get( new DocumentLink( timing ) );
                    if ( ( id == null ) && job.hasValue( "ProcessGroup" ) ) {
                        // If current job is part of a ProcessGroup, look whether the
                        // timing stuff is also set to other sibling Jobs, ProcessNumbers
                        // and Jobs have to be checked, as jobA and/or jobB may me again
                        // another process group!
                        CollectionDocument group1 = null;
                        if ( job.booleanValue( "ProcessGroup" ) ) {
                            group1 = ( CollectionDocument ) allData.get(
                                    job.stringValue( "ProcessNumber" ) );
                        } else {
                            group1 = new CollectionDocumentImpl(application);
                            group1.addDocument( job );
                        }
                        CollectionDocument group2 = null;
                        if ( otherJob.booleanValue( "ProcessGroup" ) ) {
                            group2 = ( CollectionDocument ) allData.get(
                                    otherJob.stringValue( "ProcessNumber" ) );
                        } else {
                            group2 = new CollectionDocumentImpl(application);
                            group2.addDocument( otherJob );
                        }
                        // Both loops stop as soon as an id is found. Each pair is tried as
                        // (group1, group2) and then as (group2, group1).
                        for ( int group1ID = 0; ( ( id == null )
                                && ( group1ID < group1.getDocumentCount() ) ); group1ID++ ) {
                            Document group1Job = group1.getDocument( group1ID );
                            for ( int group2ID = 0; ( ( id == null )
                                    && ( group2ID < group2.getDocumentCount() ) ); group2ID++ ) {
                                Document group2Job = group2.getDocument( group2ID );
                                Value[] keys = new Value[2];
                                keys[0] = new Value( new DocumentLink( group1Job ) );
                                keys[1] = new Value( new DocumentLink( group2Job ) );
                                id = ( Integer ) timingTable.get( new DocumentLink( ".", "Default",
                                        "ProjectTiming", keys ) );
                                if ( id != null ) {
                                    break;
                                }
                                keys[0] = new Value( new DocumentLink( group2Job ) );
                                keys[1] = new Value( new DocumentLink( group1Job ) );
                                id = ( Integer ) timingTable.get( new DocumentLink( ".", "Default",
                                        "ProjectTiming", keys ) );
                                if ( id != null ) {
                                    break;
                                }
                            }
                        }
                    }
                    // New ids count up from 1 in the order timings are first drawn; the third
                    // distinct timing gets 3. Both tables are updated so the arrow's command can
                    // be resolved back.
                    if ( id == null ) {
                        id = new Integer( timingTable.size() + 1 );
                        timingTable.put( new DocumentLink( timing ), id );
                        reverseTimingTable.put( id, new DocumentLink( timing ) );
                    }
                    // When this job is JobA the timing leads away from it: the arrow goes into the
                    // right-hand pane followed by the id. Otherwise the id and then the arrow go
                    // into the left-hand pane. NOBR keeps each pair on one line.
                    if ( timing.documentLinkValue( "JobA" ).equals( new DocumentLink( job ) ) ) {
                        Pane pane = (Pane) timingsAfter.getData();
                        pane.add( new Text( "<NOBR>" ) );
                        pane.add( new SimpleActionTag( (ServletApplication) application, "arrow_right.gif",
                                id.toString(), timingActionListener ) );
                        pane.add( new Text( id.toString() ) );
                        pane.add( new Text( "</NOBR><BR>" ) );

                    } else {
                        Pane pane = (Pane) timingsBefore.getData();
                        pane.add( new Text( "<NOBR>" ) );
                        pane.add( new Text( id.toString() ) );
                        pane.add( new SimpleActionTag( (ServletApplication) application, "arrow_right.gif",
                                id.toString(), timingActionListener ) );
                        pane.add( new Text( "</NOBR><BR>" ) );
                    }
                }
            }
        } catch ( Exception ex ) {
            // Any failure here, such as a CircleException from getLevel, is shown as a 10-wide
            // caption in the timing area in place of the markers.
            ViewComponent component = createViewComponent( (byte) 1,
                    jobLabel + "DisplayLevel",
                    x + 2,
                    actualRow, 10, 1 );
            component.setCaption( ex.getMessage() );
            component.setBackgroundColor( bgColor );
        }
        // Next free row after the main row and any member rows.
        return actualRow + processJob;

    }



    /**
     * Returns the timings touching the job as a view of the cached map's values, or null when none
     * were cached.
     */
    private java.util.Collection getJobTimings( DocumentLink job ) {
        Map timings = ( Map ) projectTimingsByJob.get( job );
        if ( timings == null ) {
            return null;
        }
        return timings.values();

    }



    /**
     * Gets level of a job
     *
     * 0: Job is not machined by any other jobs
     * 1: Job is machined immediately before or after 1 jobs
     * 2: Job is machined after one or more jobs of Level 1
     *
     * A Hashtable is used as cache in order to speed up surface.
     *
     * @param job job of which the level is calculated
     * @param levelCache Hashtable for storing the level
     * @return int level of job
     */
    protected int getLevel( DocumentLink job, Map levelCache )
            throws CircleException {
        // Each top-level call starts a fresh path set; only levelCache is shared between calls.
        return getLevel( job, new HashSet(), levelCache );

    }



    /**
     * Gets level of a job using calls to internal
     *
     * @param job Job for which the level is to be calculated
     * @param performed HashSet of DocumentLink
     * @return level of job (starting with 0)
     */
    private int getLevel( DocumentLink job, HashSet performed, Map levelCache )
            throws CircleException {
        int level = 0;
        // Cached results return at once. A job met again on the current path means the timings
        // form a cycle, which is reported with the job's caption.
        if ( levelCache.containsKey( job ) ) {
            return ( ( Integer ) levelCache.get( job ) ).intValue();
        }
        if ( performed.contains( job ) ) {
            throw new CircleException( application.getCaption( "Error", "Circular reference!" )
                    + " " + application.getCaption( job ) );
        }
        performed.add( job );
        // The level is 1 plus the deepest predecessor over EndStart and StartStart timings that
        // have this job as JobB. For A→B and B→C, A is 0, B is 1 and C is 2.
        Map timings = ( Map ) endStartByJob.get( job );
        if ( timings != null ) {
            Iterator i = timings.values().iterator();
            while ( i.hasNext() ) {
                Document projectTiming = ( Document ) i.next();
                // Each branch gets its own copy of the path, so two branches reaching the same
                // predecessor are not mistaken for a cycle.
                HashSet subPerformed = ( HashSet ) performed.clone();
                int subLevel = getLevel( projectTiming.documentLinkValue( "JobA" ), subPerformed, levelCache );
                if ( ++subLevel > level ) {
                    level = subLevel;
                }
            }
        }
        timings = ( Map ) startStartByJob.get( job );
        if ( timings != null ) {
            Iterator i = timings.values().iterator();
            while ( i.hasNext() ) {
                Document projectTiming = ( Document ) i.next();
                HashSet subPerformed = ( HashSet ) performed.clone();
                int subLevel = getLevel( projectTiming.documentLinkValue( "JobA" ), subPerformed, levelCache );
                if ( ++subLevel > level ) {
                    level = subLevel;
                }
            }
        }
        // Only completed levels are cached; a thrown CircleException caches nothing.
        levelCache.put( job, new Integer( level ) );
        return level;

    }



    /**
     * Deletes job from database
     *
     * @param jobLabel Unique document identifier
     */
    private void delete( String jobLabel )
            throws
            DatastoreException,
            AccessException,
            ApplicationException {
        // Labels of the top project's rows start with Job_, the same prefix that install uses.
        delete( topProject, "Job_", jobLabel );

    }



    /**
     * Delete job from database
     *
     * @param project Project to check whether job is in the project
     * @param label identifier of parent
     * @param jobLabel label of job
     * @return true if job has been found an deleted, false if it is not found in the project
     */
    private boolean delete(
            Document project,
            String label,
            String jobLabel )
            throws
            DatastoreException,
            AccessException,
            ApplicationException {
        // Subprojects are searched before the project's own jobs. Each label matches only one
        // position in the tree.
        Collection subProjects = project.collectionValue( "Subprojects" );
        for ( int i = 0; i < subProjects.size(); i++ ) {
            if ( delete( (Document) allData.get( subProjects.get( i ).documentLinkValue() ),
                    ( label + i + "_" ), jobLabel ) ) {
                return true;
            }
        }
        Collection jobs = project.collectionValue( "Jobs" );
        for ( int i = 0; i < jobs.size(); i++ ) {
            String actualJobLabel = label + i + "_";
            if ( actualJobLabel.equals( jobLabel ) ) {
                jobs.get( i );
                Document job = (Document) allData.get( jobs.get( i ).documentLinkValue() );
                // If Job is part of a ProcessGroup, delete all jobs that
                // are part of the ProjectGroup
                if ( job.hasValue( "ProcessGroup" ) && job.booleanValue( "ProcessGroup" ) ) {
                    // Deleting a group row deletes every job with that ProcessNumber, the row's
                    // own job included.
                    CollectionDocument jobGroup = ( CollectionDocument) allData.get(
                            job.stringValue( "ProcessNumber" ) );
                    for ( int jobID = 0; jobID < jobGroup.getDocumentCount(); jobID++ ) {
                        Document currentJob = jobGroup.getDocument( jobID );
                        currentJob.delete();
                    }
                // Normal Job, delete only the Job itself
                } else {
                    job.delete();
                }
                // Reloads the data and rebuilds the layout at once; the main listener then calls
                // install again.
                dataHasChanged();
                return true;
            }
        }
        return false;

    }



    /**
     * Splits job from database
     *
     * @param jobLabel Unique document identifier
     */
    private void split( String jobLabel )
            throws
            DatastoreException,
            AccessException,
            ApplicationException,
            IOException {
        split( topProject, "Job_", jobLabel );

    }



    /**
     * Tries to split job. Searches whole tree for the job!
     *
     * @param project Project to check whether job is in the project
     * @param label identifier of parent
     * @param jobLabel label of job
     * @return true if job has been found and the split view shown, false if it is not found in the project
     */
    private boolean split(
            Document project,
            String label,
            String jobLabel )
            throws
            DatastoreException,
            AccessException,
            ApplicationException,
            IOException {
        Collection subProjects = project.collectionValue( "Subprojects" );
        for ( int i = 0; i < subProjects.size(); i++ ) {
            if ( split( (Document) allData.get( subProjects.get( i ).documentLinkValue() ),
                    ( label + i + "_" ), jobLabel ) ) {
                return true;
            }
        }
        Collection jobs = project.collectionValue( "Jobs" );
        for ( int i = 0; i < jobs.size(); i++ ) {
            String actualJobLabel = label + i + "_";
            if ( actualJobLabel.equals( jobLabel ) ) {
                jobs.get( i );
                Document job = (Document) allData.get( jobs.get( i ).documentLinkValue() );
                // Opens the SplitJob view for the job, passing the capacity setting and this view
                // as its caller.
                application.showView( new SplitJob( application, job, showCapacities, this ) );
                return true;
            }
        }
        return false;

    }



    /**
     * Applies changes to the view to all documents in the database
     *
     * @param createTimings if true, ProjectOrders will be created
     */
    private void setViewDataToDocuments( boolean createTimings )
            throws
            DatastoreException,
            ApplicationException {
        // Null Begin or End values in the grid leave the top project's dates unchanged. The
        // project is saved first, and if its validation fails, an exception listing the
        // error-level fields is thrown before any job is touched.
        if ( document.getValue( "Begin" ).isNull() == false ) {
            topProject.setValue( "ProjectBeginDatePlanning", document.getValue(
                    "Begin" ) );
        }
        if ( document.getValue( "End" ).isNull() == false ) {
            topProject.setValue( "ProjectEndDatePlanning", document.getValue(
                    "End" ) );
        }
        if ( topProject.save( false ) == false ) {
            ItemString errors = new ItemString( "\n" );
            DocumentValidity validity = topProject.getValidity();
            Enumeration invalidFields = validity.invalidFields();
            while ( invalidFields.hasMoreElements() ) {
                String fieldName = (String) invalidFields.nextElement();
                if ( validity.getValidity( fieldName ) == 2 ) {
                    errors.add( application.getCaption( "Error", "Error" )
                            + " "
                            + application.getCaption( "Document", fieldName )
                            + ": "
                            + application.getCaption( "Validity", validity.getComment( fieldName ) ) );
                }
            }
            throw new ApplicationException(new LocalizedString("Error", "Could not apply changes: '$0' '$1'",
                    new String[]{topProject.getDisplayName(),errors.toString()}) );
        }
        // The recursive pass fills these with links of jobs whose TimingSource or TimingTarget box
        // is ticked.
        Vector sourceDocuments = new Vector();
        Vector targetDocuments = new Vector();
        boolean forceReload = setViewDataToDocuments( topProject, "Job_", sourceDocuments,
                targetDocuments );
        // Create new Jobs
        for ( int i = 0; i < MAX_NEW_JOBS; i++ ) {
            String jobLabel = "NewJob_" + i + "_";
            // Check whether all necessary infos have been given
            if ( ( document.getValue( jobLabel + "Description" ).isNull() == false )
                    && ( document.getValue( jobLabel + "EstimatedTime" ).isNull() == false )
                    && ( document.getValue( jobLabel + "Begin" ).isNull() == false )
                    && ( document.getValue( jobLabel + "End" ).isNull() == false )
                    && ( document.getValue( jobLabel + "Project" ).isNull() == false )
                    && ( document.getValue( jobLabel + "Employee" ).isNull() == false )
                    && ( document.getValue( jobLabel + "Occupation" ).isNull() == false ) ) {
                // A new job is created only when all seven fields are set. A row missing any of
                // them is ignored here, and notCreatedJobData carries it into the next install.
                Document job = application.createDocument( "Job" );
                job.setValue( "Description", document.getValue( jobLabel + "Description" ) );
                job.setValue( "EstimatedTime", document.getValue( jobLabel + "EstimatedTime" ) );
                job.setValue( "Project", document.getValue( jobLabel + "Project" ) );
                job.setValue( "BeginDatePlanning", document.getValue( jobLabel + "Begin" ) );
                job.setValue( "EndDatePlanning", document.getValue( jobLabel + "End" ) );
                job.setValue( "Employee", document.getValue( jobLabel + "Employee" ) );
                job.setValue( "Occupation", document.getValue( jobLabel + "Occupation" ) );
                if ( ( document.hasValue( jobLabel + "ProcessNumber" ) )
                        && ( document.getValue( jobLabel + "ProcessNumber" ).isNull() == false ) ) {
                    job.setValue( "ProcessNumber", document.getValue( jobLabel + "ProcessNumber" ) );
                }
                // Widens the chosen project and its parents to cover the new job's dates. A change
                // forces a reload.
                if ( assureProjectPeriodContains( job.documentLinkValue( "Project" ),
                        job.dateTimeValue( "BeginDatePlanning" ),
                        job.dateTimeValue( "EndDatePlanning" ) ) ) {
                    forceReload = true;
                }
                if ( document.hasValue( (jobLabel + "ResourceItem") ) ) {
                    Collection resources = job.collectionValue( "ResourceItems" );
                    // If resource is changed, remove old resources
                    if ( ( resources.size() > 0 )
                            && ( resources.get( 0 ).equals(
                            document.getValue( jobLabel + "ResourceItem" ) ) == false ) ) {
                        resources.clear();
                    }
                    if ( resources.size() == 0 ) {
                        resources.add( document.getValue( jobLabel + "ResourceItem" ) );
                    }
                }
                if ( showPhase ) {
                    job.setValue( "Phase", document.getValue( jobLabel + "Phase" ) );
                }
                // On a failed save the tree is reloaded and the error thrown. The main listener
                // rebuilds the grid and shows it, and the typed row survives through
                // notCreatedJobData.
                if ( job.save( false ) == false ) {
                    ItemString errors = new ItemString( "\n" );
                    DocumentValidity validity = job.getValidity();
                    Enumeration invalidFields = validity.invalidFields();
                    while ( invalidFields.hasMoreElements() ) {
                        String fieldName = (String) invalidFields.nextElement();
                        if ( validity.getValidity( fieldName ) == 2 ) {
                            errors.add( application.getCaption( "Error", "Error" )
                                    + " "
                                    + application.getCaption( "Document", fieldName )
                                    + ": "
                                    + application.getCaption( "Validity", validity.getComment( fieldName ) ) );
                        }
                    }
                    // Reload all data
                    topProject.reload();
                    loadSubProjectsAndJobs( topProject, true );
                    throw new ApplicationException(new LocalizedString("Error", "Could not apply changes: '$0' '$1'",
                            new String[]{job.getDisplayName(),errors.toString()}) );
                } else {
                    // Remove new job data from Vector for storing new job data
                    // Compare all fields to ensure the data is identical
                    for ( int ncjdIndex = 0; ( ncjdIndex < notCreatedJobData.size() );
                            ncjdIndex++ ) {
                        // The matching snapshot entry is removed so the created job is not
                        // restored into a new-job row. Process number and phase are compared only
                        // when those columns exist.
                        Value[] jobData = (Value[]) notCreatedJobData.elementAt( ncjdIndex );
                        if ( jobData[0].equals( document.getValue( jobLabel + "Description" ) )
                                && jobData[1].equals( document.getValue( jobLabel + "EstimatedTime" ) )
                                && jobData[2].equals( document.getValue( jobLabel + "Begin" ) )
                                && jobData[3].equals( document.getValue( jobLabel + "End" ) )
                                && jobData[4].equals( document.getValue( jobLabel + "Project" ) )
                                && jobData[5].equals( document.getValue( jobLabel + "Employee" ) )
                                && jobData[6].equals( document.getValue( jobLabel + "Occupation" ) )
                                && ( ( showJobProcessNumber == false )
                                || ( jobData[7].equals( document.getValue( jobLabel + "ProcessNumber" ) ) ) )
                                && ( ( showPhase == false )
                                || ( jobData[8].equals( document.getValue( jobLabel + "Phase" ) ) ) ) ) {
                            notCreatedJobData.remove( ncjdIndex );
                            break;
                        }
                    }
                }
                // Any created job forces a reload, so it appears among the job rows.
                forceReload = true;
            }
        }
        if ( forceReload ) {
            // Reload the project tree as jobs may have changed
            topProject.reload();
            loadSubProjectsAndJobs(topProject, true);
        }
        // Save project timings
        if ( createTimings ) {
            // The order comes from the toolbar Order field, for example EndStart.
            String order = document.stringValue( "Order" );
            if ( order != null ) {
                // First, look whether one Document is targetDocument and sourceDocument,
                // this is not possible as jobA and jobB have to be different
                for ( int i = 0; i < sourceDocuments.size(); i++ ) {
                    // A job ticked as both source and target aborts before any timing is created.
                    if ( targetDocuments.contains( sourceDocuments.elementAt( i ) ) ) {
                        String jobName = application.getCaption(
                                ( DocumentLink ) sourceDocuments.elementAt( i ) );
                        throw new ApplicationException(new LocalizedString("Error", "Could not create ProjectTimings: " +
                                    "job was set both source and target: '$0'", jobName) );
                    }
                }
                // Now all disjunct pairs >>JobA - JobB<< may be set to ProjectOrders
                for ( int i = 0; i < sourceDocuments.size(); i++ ) {
                    // Every source is paired with every target: sources {A, B} and target {C} give
                    // the timings A→C and B→C. A process-group row contributes all its members, so
                    // ticking a three-job group as source against one target creates three
                    // timings.
                    for ( int j = 0; j < targetDocuments.size(); j++ ) {
                        Document projectTiming = application.createDocument( "ProjectTiming" );
                        projectTiming.setValue( "JobA", ( DocumentLink ) sourceDocuments.elementAt( i ) );
                        projectTiming.setValue( "JobB", ( DocumentLink ) targetDocuments.elementAt( j ) );
                        // A timing for the same pair already in projectTimings is reused, and only
                        // its order is updated instead of a second timing being created.
                        if ( projectTimings.getCollection().contains( new Value( new DocumentLink( projectTiming ) ) ) ) {
                            int index = projectTimings.getCollection().getIndex( new Value( new DocumentLink( projectTiming ) ) );
                            projectTiming = projectTimings.getDocument( index );
                        }
                        projectTiming.setValue( "ProjectOrder", order );
                        try {
                            if ( projectTiming.save( false ) == false ) {
                                ItemString errors = new ItemString( "\n" );
                                DocumentValidity validity = projectTiming.getValidity();
                                Enumeration invalidFields = validity.invalidFields();
                                while ( invalidFields.hasMoreElements() ) {
                                    String fieldName = (String) invalidFields.nextElement();
                                    if ( validity.getValidity( fieldName ) == 2 ) {
                                        errors.add( application.getCaption( "Error", "Error" )
                                                + " "
                                                + application.getCaption( "Document", fieldName )
                                                + ": "
                                                + application.getCaption( "Validity", validity.getComment( fieldName ) ) );
                                    }
                                }
                                throw new ApplicationException(new LocalizedString("Error", "Could not create ProjectTiming: '$0' - '$1' '$2'",
                                        new String[]{application.getCaption(projectTiming.documentLinkValue("JobA")),
                                            application.getCaption(projectTiming.documentLinkValue("JobB")),
                                            errors.toString()}) );
                            }
                        } catch ( DatastoreException ex ) {
                            // On failure, a timing in state 2 is reloaded before the exception is
                            // passed on.
                            if ( projectTiming.getState() == 2 ) {
                                projectTiming.reload();
                            }
                            throw ex;
                        } catch ( ApplicationException ex ) {
                            if ( projectTiming.getState() == 2 ) {
                                projectTiming.reload();
                            }
                            throw ex;
                        }


                        // Saved timings join projectTimings and the caches, so getLevel and the
                        // arrows see them at the next install without a reload.
                        projectTimings.addDocument( projectTiming, (byte) 1 );
                        cacheProjectTiming( projectTiming );
                    }
                }
            }
        }

    }



    /**
     * Applies changes to the view to all documents in the database
     *
     * @param project top project of job to be tested
     * @param jobLabel job label to be searched
     * @param sourceDocuments Vector for additionally storing source documents
     * @param targetDocuments Vector for additionally storing target documents
     * @return true forces reload of all documents
     */
    private boolean setViewDataToDocuments(
            Document project,
            String jobLabel,
            Vector sourceDocuments,
            Vector targetDocuments )
            throws
            DatastoreException,
            ApplicationException {
        // Returns true when any change needs the tree reloaded: estimated time, employee,
        // occupation, project, process number, resources, or a project period that had to widen.
        boolean forceReload = false;
        Collection subProjects = project.collectionValue( "Subprojects" );
        for ( int i = 0; i < subProjects.size(); i++ ) {
            if ( setViewDataToDocuments(
                    ( Document ) allData.get( subProjects.get( i ).documentLinkValue() ),
                    ( jobLabel + i + "_" ),
                    sourceDocuments,
                    targetDocuments ) ) {
                forceReload = true;
            }
        }
        Collection relinkedJobs = new Collection(application);
        Collection jobs = project.collectionValue( "Jobs" );
        for ( int i = 0; i < jobs.size(); i++ ) {
            Document job = (Document) allData.get( jobs.get( i ).documentLinkValue() );
            String actualJobLabel = jobLabel + i + "_";
            // Only positions that have a row in the grid are written. Process-group members
            // without their own row are handled through their group's row below.
            if ( document.hasValue( actualJobLabel + "Description" ) ) {

                DocumentLink oldProject = job.documentLinkValue("Project");
                String processNumber = (job.hasValue("ProcessNumber") ? job.stringValue("ProcessNumber") : null);
                boolean processGroup = (job.hasValue("ProcessGroup") ? job.booleanValue("ProcessGroup") : false);
                String newProcessNumber = processNumber; // Necessary for later comparison, as processNumber may be changed!
                if ( document.hasValue( (actualJobLabel + "ProcessNumber") )
                        && ( document.getValue( actualJobLabel + "ProcessNumber" ).isNull() == false ) ) {
                    newProcessNumber = document.stringValue( actualJobLabel + "ProcessNumber" );
                }
                job.setValue( "Description", document.getValue( actualJobLabel + "Description" ) );
                // Do not change estimated time if a disabled collapsed
                // process group is edited.
                if ( processGroupsSingleLineInCollapsedMode == false || isExpandedView || job.hasValue( "ProcessGroup" ) == false || job.booleanValue( "ProcessGroup" ) == false ) {
                    // Only in these cases is the edited time applied; a changed value forces a
                    // reload.
                    if ( job.doubleValue( "EstimatedTime" ) != document.doubleValue( actualJobLabel + "EstimatedTime" ) ) {
                        forceReload = true;
                    }
                    job.setValue( "EstimatedTime", document.getValue( actualJobLabel + "EstimatedTime" ) );
                }
                job.setValue( "BeginDatePlanning", document.getValue( actualJobLabel + "Begin" ) );
                job.setValue( "EndDatePlanning", document.getValue( actualJobLabel + "End" ) );
                // Phase is written for the main row except in collapsed single-line mode.
                if ( ( processGroupsSingleLineInCollapsedMode == false ) || isExpandedView ) {
                    if ( showPhase ) {
                        job.setValue( "Phase", document.getValue( actualJobLabel + "Phase" ) );
                    }
                }
                // If first ResourceItem is not the same as the first ResourceItem
                // of the job of the document mask, all ResourceItems are removed
                if ( document.hasValue( (actualJobLabel + "ResourceItem") ) ) {
                    Collection resources = job.collectionValue( "ResourceItems" );
                    // If resource is changed, remove old resources
                    if ( ( resources.size() > 0 )
                            && ( resources.get( 0 ).equals(
                            document.getValue( actualJobLabel + "ResourceItem" ) ) == false ) ) {
                        resources.clear();
                    }
                    if ( resources.size() == 0 ) {
                        // A newly chosen resource is added, the job's state is set to 2 and a
                        // reload is forced.
                        if ( document.getValue( actualJobLabel
                                + "ResourceItem" ).isNull() == false ) {
                            resources.add( document.getValue( actualJobLabel + "ResourceItem" ) );
                            forceReload = true;
                            job.setState( (byte) 2 );
                        }
                    }
                }
                // Add data to TimingSource and TimingTarget
                if ( document.booleanValue( actualJobLabel + "TimingSource" ) ) {
                    sourceDocuments.addElement( new DocumentLink( job ) );
                }
                if ( document.booleanValue( actualJobLabel + "TimingTarget" ) ) {
                    targetDocuments.addElement( new DocumentLink( job ) );
                }
                boolean projectChanged = false;
                // An empty Project picker aborts with an error naming the job. A project other
                // than the one being walked moves the job there and forces a reload.
                if ( document.documentLinkValue( actualJobLabel + "Project" )
                        == null ) {
                    String jobName = job.getDisplayName();
                    throw new ApplicationException(new LocalizedString("Error", "Could not apply changes: '$0', project has to be set", jobName));
                } else if ( document.documentLinkValue( actualJobLabel + "Project" ).equals(
                        new DocumentLink( project ) ) == false ) {
                    job.setValue( "Project", document.getValue( actualJobLabel + "Project" ) );
                    projectChanged = true;
                    relinkedJobs.add( new Value( new DocumentLink( job ) ) );
                    forceReload = true;
                }
                // Employee and occupation changes also force a reload. The comparisons run before
                // the new values are written.
                if ( job.documentLinkValue( "Employee" ).equals(
                        document.documentLinkValue( actualJobLabel + "Employee" ) ) == false ) {
                    forceReload = true;
                }
                DocumentLink employeeLink = (DocumentLink)document.documentLinkValue( actualJobLabel + "Employee" );
                if ( employeeLink != null ) {
                    // Make sure, no cached caption is set to the Job!
                    employeeLink.setCaption(null);
                    job.setValue( "Employee", employeeLink );
                }
                if ( job.documentLinkValue( "Occupation" ).equals(
                        document.documentLinkValue( actualJobLabel + "Occupation" ) ) == false ) {
                    forceReload = true;
                }
                job.setValue( "Occupation", document.getValue( actualJobLabel + "Occupation" ) );

                // Jobs in state 1 are not saved here. Other jobs first widen their project's
                // period to cover the new dates and are then saved, and a failed save throws the
                // validation errors.
                if ( job.getState() != 1 ) {
                    if ( assureProjectPeriodContains(
                            job.documentLinkValue( "Project" ),
                            job.dateTimeValue( "BeginDatePlanning" ),
                            job.dateTimeValue( "EndDatePlanning" ) ) ) {
                        forceReload = true;
                    }
                    if ( job.save( false ) == false ) {
                        showValidity( job );
                    }
                }
                // Save all other jobs which belong to the Process Group
                if ( processGroup ) {
                    // Members are found under the old process number. Each other member takes the
                    // row's description, dates, occupation, project and source/target flags, plus
                    // its own EstimatedTime, Employee and Phase from its Group_<index>_ fields
                    // when those were editable.
                    CollectionDocument processJobs = (CollectionDocument) allData.get( processNumber );
                    for ( int processJobID = 0; processJobID < processJobs.getDocumentCount(); processJobID++ ) {
                        Document currentJob = processJobs.getDocument( processJobID );
                        if ( new DocumentLink( currentJob ).equals( new DocumentLink( job ) ) == false ) {
                            currentJob.setValue( "Description", document.getValue( actualJobLabel + "Description" ) );
                            currentJob.setValue( "BeginDatePlanning", document.getValue( actualJobLabel + "Begin" ) );
                            currentJob.setValue( "EndDatePlanning", document.getValue( actualJobLabel + "End" ) );
                            if ( processGroupsSingleLineInCollapsedMode == false || ( isExpandedView ) ) {
                                currentJob.setValue( "EstimatedTime", document.getValue( actualJobLabel + "Group_" + processJobID + "_EstimatedTime" ) );
                            }
                            if ( document.booleanValue( actualJobLabel + "TimingSource" ) ) {
                                sourceDocuments.addElement( new DocumentLink( currentJob ) );
                            }
                            if ( document.booleanValue( actualJobLabel + "TimingTarget" ) ) {
                                targetDocuments.addElement( new DocumentLink( currentJob ) );
                            }
                            if ( document.documentLinkValue( actualJobLabel + "Project" ) != null
                                    && document.documentLinkValue( actualJobLabel + "Project" ).equals(
                                    new DocumentLink( project ) ) == false ) {
                                currentJob.setValue( "Project", document.getValue( actualJobLabel + "Project" ) );
                                relinkedJobs.add( new Value( new DocumentLink( currentJob ) ) );
                            }
                            if ( document.hasValue( (actualJobLabel + "Group_" + processJobID + "_Employee") ) ) {
                                employeeLink = (DocumentLink)document.documentLinkValue( actualJobLabel + "Group_" + processJobID + "_Employee"  );
                                if ( employeeLink != null ) {
                                    // Make sure, no cached caption is set to the Job!
                                    employeeLink.setCaption(null);
                                    currentJob.setValue( "Employee", employeeLink );
                                }
                            }
                            currentJob.setValue( "Occupation", document.getValue( actualJobLabel + "Occupation" ) );
                            if ( ( processGroupsSingleLineInCollapsedMode == false ) || ( isExpandedView ) ) {
                                if ( showPhase && document.hasValue( actualJobLabel + "Group_" + processJobID + "_Phase" ) ) {
                                    currentJob.setValue( "Phase", document.getValue( actualJobLabel + "Group_" + processJobID + "_Phase" ) );
                                }
                            }
                            if ( currentJob.save( false ) == false ) {
                                showValidity( currentJob );
                            }
                        }
                    }
                }
                // After a project move or a changed process number, the job is saved again with
                // the new number and its previous ProcessGroup flag. When it was a group, every
                // other member gets the new number and the group flag too.
                if ( projectChanged
                        || ( job.hasValue( "ProcessNumber" ) && ( newProcessNumber != null ) && ( newProcessNumber.equals( processNumber ) == false ) ) ) {
                    // Project or process number has changed, so all jobs have to be reloaded
                    forceReload = true;
                    job.setValue( "ProcessNumber", newProcessNumber );
                    job.setValue( "ProcessGroup", processGroup );
                    if ( job.save( false ) == false ) {
                        showValidity( job );
                    }
                    // If job is a Process Group, update all Jobs of the Process Group
                    // with the new Process Number
                    if ( processGroup ) {
                        CollectionDocument processJobs = (CollectionDocument) allData.get( processNumber );
                        for ( int processJobID = 0; processJobID < processJobs.getDocumentCount(); processJobID++ ) {
                            Document currentJob = processJobs.getDocument( processJobID );
                            if ( new DocumentLink( currentJob ).equals( new DocumentLink( job ) ) == false ) {
                                currentJob.setValue( "ProcessNumber", newProcessNumber );
                                currentJob.setValue( "ProcessGroup", true );
                                if ( currentJob.save( false ) == false ) {
                                    showValidity( currentJob );
                                }
                            }
                        }
                    }
                }
            }
        }
        return forceReload;

    }



    /**
     * Shows validation for erroneous document
     */
    private void showValidity(
            Document document )
            throws
            ApplicationException {
        // Always throws. Collects the error-level fields (validity 2) of the document into one
        // message, one line per field built from the localized Error, field and reason captions.
        ItemString errors = new ItemString( "\n" );
        DocumentValidity validity = document.getValidity();
        Enumeration invalidFields = validity.invalidFields();
        while ( invalidFields.hasMoreElements() ) {
            String fieldName = (String) invalidFields.nextElement();
            if ( validity.getValidity( fieldName ) == 2 ) {
                errors.add( application.getCaption( "Error", "Error" )
                        + " "
                        + application.getCaption( "Document", fieldName )
                        + ": "
                        + application.getCaption( "Validity", validity.getComment( fieldName ) ) );
            }
        }
        throw new ApplicationException(new LocalizedString("Error", "Could not apply changes: '$0' '$1'",
                new String[]{document.getDisplayName(),errors.toString()}));

    }



    /**
     * Installs new jobs row
     *
     * @param row vertical start position of installation
     * @param index of new Job
     * @return vertical position of installation
     */
    private int installNewJobRow( int row, int index ) {
        // Same shading flip as the job rows.
        colored = !colored;
        int bgColor = application.getSystemProperty( "Shaded1" ).intValue();
        if ( colored ) {
            bgColor = application.getSystemProperty( "Shaded2" ).intValue();
        }
        String jobLabel = "NewJob_" + index + "_";
        Document jt = application.getTemplate( "Job" );
        try {
            // Blank-row defaults are the top project's dates, the top project as Project, the
            // current user as Employee and the default occupation. A snapshot at the same index in
            // notCreatedJobData then overwrites each non-null field.
            document.addValue( jobLabel + "Description", new Value(
                    (byte) 0 ), false );
            document.addValue( jobLabel + "EstimatedTime", new Value(
                    (byte) 2 ), false );
            document.setProperty( jobLabel + "EstimatedTime", "SubType",
                    new Value( "DURATION" ) );
            document.addValue( jobLabel + "Begin", new Value(
                    topProject.dateTimeValue( "ProjectBeginDatePlanning" ), (byte) 4 ), false );
            document.addValue( jobLabel + "End", new Value(
                    topProject.dateTimeValue( "ProjectEndDatePlanning" ), (byte) 4 ), false );
            document.addValue( jobLabel + "Project", new Value(
                    new DocumentLink( topProject ) ), false );
            document.setProperty( jobLabel + "Project", "Collection", new Value( "ProjectPlanning_AllProjects" ) );
            document.setProperty( jobLabel + "Project", "ShowGoto", new Value( false ) );
            document.setProperty( jobLabel + "Project", "ShowPaste", new Value( false ) );
            document.setProperty( jobLabel + "Project", "ShowRemove", new Value( false ) );
            document.addValue( jobLabel + "Employee", new Value(
                    new DocumentLink( projectile.getUser() ) ), false );
            // If a query has been configured in the template, take that
            String employeesQuery = "Employees"; // the default query name, if no query is configured
            if ( jt.hasValue("Employee") ) {
                String property = null;
                if(jt.getProperty("Employee", "Query")!=null){
                    property = jt.getProperty("Employee", "Query").stringValue();
                    if ( property != null ) {
                        employeesQuery = property;
                    }
                }
            }
            document.setProperty( jobLabel + "Employee", "Query", new Value( employeesQuery ) );
            document.setProperty( jobLabel + "Employee", "ShowGoto", new Value( false ) );
            document.setProperty( jobLabel + "Employee", "ShowPaste", new Value( false ) );
            document.setProperty( jobLabel + "Employee", "ShowRemove", new Value( false ) );
            document.addValue( jobLabel + "Occupation", new Value(
                    projectile.getDefaultOccupation() ), false );
            document.setProperty( jobLabel + "Occupation", "Query",
                    new Value( "Occupations" ) );
            document.setProperty( jobLabel + "Occupation", "ShowGoto",
                    new Value( false ) );
            document.setProperty( jobLabel + "Occupation", "ShowPaste",
                    new Value( false ) );
            document.setProperty( jobLabel + "Occupation", "ShowRemove",
                    new Value( false ) );
            // Snapshots are restored by their position in notCreatedJobData, not by the row they
            // came from.
            if ( notCreatedJobData.size() > index ) {
                Value[] jobData = (Value[]) notCreatedJobData.elementAt( index );
                if ( jobData[0].isNull() == false ) {
                    document.setValue( jobLabel + "Description", jobData[0] );
                }
                if ( jobData[1].isNull() == false ) {
                    document.setValue( jobLabel + "EstimatedTime", jobData[1] );
                }
                if ( jobData[2].isNull() == false ) {
                    document.setValue( jobLabel + "Begin", jobData[2] );
                }
                if ( jobData[3].isNull() == false ) {
                    document.setValue( jobLabel + "End", jobData[3] );
                }
                if ( jobData[4].isNull() == false ) {
                    document.setValue( jobLabel + "Project", jobData[4] );
                }
                if ( jobData[5].isNull() == false ) {
                    document.setValue( jobLabel + "Employee", jobData[5] );
                }
                if ( jobData[6].isNull() == false ) {
                    document.setValue( jobLabel + "Occupation", jobData[6] );
                }
            }
            if ( showJobProcessNumber) {
                document.addValue( jobLabel + "ProcessNumber", new Value(
                        (byte) 0 ), false );
                if ( notCreatedJobData.size() > index ) {
                    Value[] jobData = (Value[]) notCreatedJobData.elementAt( index );
                    if ( jobData[7].isNull() == false ) {
                        document.setValue( jobLabel + "ProcessNumber", jobData[7] );
                    }
                }

            }
            if ( showPhase ) {
                document.addValue( jobLabel + "Phase", new Value(
                        (byte) 0 ), false );
                document.setProperty( jobLabel + "Phase",
                        "Collection", new Value( "Job_Phase" ) );
                if ( notCreatedJobData.size() > index ) {
                    Value[] jobData = (Value[]) notCreatedJobData.elementAt( index );
                    if ( jobData[8].isNull() == false ) {
                        document.setValue( jobLabel + "Phase", jobData[8] );
                    }
                }
            }
        } catch ( DuplicateValueException ex ) {
        }
        int x = 0;
        ViewComponent component = null;
        // Cells without a data field get names built from column and row; column 1 on row 20 is
        // named "2_20".
        if ( jt.hasValue( "ProcessGroup" ) ) {
            component = createViewComponent( (byte) 0, "" + (x + 1)
                    + "_" + row, x++, row, 1, 1 );
            component.setBackgroundColor( bgColor );
            component = createViewComponent( (byte) 0, "" + (x + 1)
                    + "_" + row, x++, row, 1, 1 );
            component.setBackgroundColor( bgColor );
        }
        component = createViewComponent( (byte) 0, "" + (x + 1)
                + "_" + row, x++, row, 1, 1 );
        component.setBackgroundColor( bgColor );
        component = createViewComponent( (byte) 0, "" + (x + 1)
                + "_" + row, x++, row, 1, 1 );
        component.setBackgroundColor( bgColor );
        if ( showJobKey ) {
            addSpace( new Geometry( 1, 1, x++, row ), null ).setBackgroundColor( bgColor );
            addSpace( new Geometry( 1, 1, x++, row ), null ).setBackgroundColor( bgColor );
        }
        if ( showJobNumber ) {
            addSpace( new Geometry( 1, 1, x++, row ), null ).setBackgroundColor( bgColor );
            addSpace( new Geometry( 1, 1, x++, row ), null ).setBackgroundColor( bgColor );
        }
        if ( showJobProcessNumber) {
            component = createViewComponent( (byte) 3, jobLabel + "ProcessNumber", x++, row, 1, 1 );
            component.setBackgroundColor( bgColor );
            component.setTextColumns( 15 );
            addSpace( new Geometry( 1, 1, x++, row ), null ).setBackgroundColor( bgColor );
        }
        component = createViewComponent( (byte) 3, jobLabel + "Description", x++, row, 1, 1 );
        component.setBackgroundColor( bgColor );
        component = createViewComponent( (byte) 0, "" + (x + 1)
                + "_" + row, x++, row, 1, 1 );
        component.setBackgroundColor( bgColor );
        component = createViewComponent( (byte) 3, jobLabel + "EstimatedTime", x++, row, 1, 1 );
        component.setTextColumns( 8 );
        component.setBackgroundColor( bgColor );
        component.setListMode(true);
        component = createViewComponent( (byte) 0, "" + (x + 1)
                + "_" + row, x++, row, 1, 1 );
        component.setBackgroundColor( bgColor );
        // Begin and End are 5 columns wide on new-job rows.
        component = createViewComponent( (byte) 3, jobLabel + "Begin", x++, row, 1, 1 );
        component.setTextColumns( 5 );
        component.setBackgroundColor( bgColor );
        component = createViewComponent( (byte) 0, "" + (x + 1)
                + "_" + row, x++, row, 1, 1 );
        component.setBackgroundColor( bgColor );
        component = createViewComponent( (byte) 3, jobLabel + "End", x++, row, 1, 1 );
        component.setTextColumns( 5 );
        component.setBackgroundColor( bgColor );
        if ( isExpandedView ) {
            component = createViewComponent( (byte) 0, "" + (x + 1)
                    + "_" + row, x++, row, 1, 1 );
            component.setBackgroundColor( bgColor );
            component = createViewComponent( (byte) 3, jobLabel + "Project", x++, row, 1, 1 );
            component.setBackgroundColor( bgColor );
            component = createViewComponent( (byte) 0, "" + (x + 1)
                    + "_" + row, x++, row, 1, 1 );
            component.setBackgroundColor( bgColor );
            component = createViewComponent( (byte) 3, jobLabel + "Employee", x++, row, 1, 1 );
            component.setBackgroundColor( bgColor );
            component = createViewComponent( (byte) 0, "" + (x + 1)
                    + "_" + row, x++, row, 1, 1 );
            component.setBackgroundColor( bgColor );
            component = createViewComponent( (byte) 3, jobLabel + "Occupation", x++, row, 1, 1 );
            component.setBackgroundColor( bgColor );
            if ( showPhase ) {
                component = createViewComponent( (byte) 3, jobLabel + "Phase", x++, row, 1, 1 );
                component.setBackgroundColor( bgColor );
            }
        }
        // Each new job takes exactly one row.
        row++;
        return row;

    }



    /**
     * Calculates future dates via Documents and apply changes
     *
     * @param applyEmployeeData new planned data of employee is taken into account and applied
     */
    protected void forwardCalculation( boolean applyEmployeeData )
            throws
            Exception {
        // Project.forwardCalculation maps each job link to a DateTime[] {begin, end}, computed
        // from the loaded timings and the employee-data switch.
        Hashtable times = Project.forwardCalculation( topProject, projectTimings, applyEmployeeData );
        // Calculation has been done without exception. Set begin and end
        setForwardCalculation( topProject, times );

    }



    /**
     * Sets forward calculation to Documents.
     *
     * @param project for iterating through timings
     * @param times Hashtable for key=DocumentLink, value = DateTime[] (0=Begin, 1=End)
     */
    protected void setForwardCalculation( Document project, Hashtable times )
            throws
            DatastoreException,
            ApplicationException {

        // Subprojects are processed first, so each parent sees its children's final dates. Each
        // child date first widens the project and its ancestors; then the project is set to
        // exactly the earliest begin and latest end of its children. Jobs spanning 3–5 and 4–9
        // give 3 to 9, which can also shrink the project.
        DateTime requiredBegin = null;
        DateTime requiredEnd = null;
        Collection subProjects = project.collectionValue( "Subprojects" );
        for ( int i = 0; i < subProjects.size(); i++ ) {
            Document subProject = (Document) allData.get( subProjects.get( i ).documentLinkValue() );
            setForwardCalculation( subProject, times );
            assureProjectBegin( project, subProject.dateTimeValue( "ProjectBeginDatePlanning" ) );
            assureProjectEnd( project, subProject.dateTimeValue( "ProjectEndDatePlanning" ) );
            requiredBegin = earliest( requiredBegin,
                    subProject.dateTimeValue( "ProjectBeginDatePlanning" ) );
            requiredEnd = latest( requiredEnd,
                    subProject.dateTimeValue( "ProjectEndDatePlanning" ) );
        }
        Collection jobs = project.collectionValue( "Jobs" );
        for ( int i = 0; i < jobs.size(); i++ ) {
            Document job = (Document) allData.get( jobs.get( i ).documentLinkValue() );
            // Every job of the tree is expected to have an entry in times.
            DateTime[] jobTimes = (DateTime[]) times.get( new DocumentLink( job ) );
            assureProjectBegin( project, jobTimes[0] );
            assureProjectEnd( project, jobTimes[1] );
            job.setValue( "BeginDatePlanning", jobTimes[0] );
            job.setValue( "EndDatePlanning", jobTimes[1] );
            job.save( true );
            requiredBegin = earliest( requiredBegin,
                    job.dateTimeValue( "BeginDatePlanning" ) );
            requiredEnd = latest( requiredEnd,
                    job.dateTimeValue( "EndDatePlanning" ) );
        }
        // A project with neither jobs nor subprojects keeps its dates and is not saved.
        if ( requiredBegin != null ) {
            project.setValue( "ProjectBeginDatePlanning", requiredBegin );
        }
        if ( requiredEnd != null ) {
            project.setValue( "ProjectEndDatePlanning", requiredEnd );
        }
        if ( ( requiredBegin != null ) || ( requiredEnd != null ) ) {
            project.save( true );
        }

    }



    /**
     * Assures that the Project Begin of a project is before the job begin. If this
     * is not the case, the Project Begin (and that of the parent projects) is set to the new date.
     *
     * @param project project to be tested
     * @param begin Job Begin date to be set as global Begin date
     */
    private void assureProjectBegin(
            Document project,
            DateTime begin )
            throws
            DatastoreException,
            ApplicationException {
        // Only an earlier begin changes anything. Ancestors are updated first, from the top down,
        // each one saved, and a parent that cannot be loaded is skipped.
        if ( begin.compare( project.dateTimeValue( "ProjectBeginDatePlanning" ) ) < 0 ) {
            if ( project.documentLinkValue( "ParentProject" ) != null ) {
                DocumentLink parentLink = (DocumentLink)project.documentLinkValue( "ParentProject" );
                parentLink.setAccessControl( false );
                try {
                    assureProjectBegin( application.getDocument( parentLink ), begin );
                } catch ( AccessException ex ) {
                }
            }
            project.setValue( "ProjectBeginDatePlanning", begin );
            project.save( true );
        }

    }



    /**
     * Assures that the Project End of a project is after the job end. If this
     * is not the case, the Project End (and that of the parent projects) is set to the new date.
     *
     * @param project project to be tested
     * @param end Job End date to be set as global end date
     */
    private void assureProjectEnd(
            Document project,
            DateTime end )
            throws
            DatastoreException,
            ApplicationException {
        // Mirror of assureProjectBegin for a later end: ancestors are pushed out first, then this
        // project is set and saved.
        if ( end.compare( project.dateTimeValue( "ProjectEndDatePlanning" ) ) > 0 ) {
            if ( project.documentLinkValue( "ParentProject" ) != null ) {
                DocumentLink parentLink = (DocumentLink)project.documentLinkValue( "ParentProject" );
                parentLink.setAccessControl( false );
                try {
                    assureProjectEnd( application.getDocument( parentLink ), end );
                } catch ( AccessException ex ) {
                }
            }
            project.setValue( "ProjectEndDatePlanning", end );
            project.save( true );
        }

    }



    /**
     * Calculates past dates via Documents and apply changes
     *
     * @param applyEmployeeData new planned data of employee is taken into account and applied
     * @param generateWarnings if true, warnings are generated because offset
     */
    protected void backwardCalculation(
            boolean applyEmployeeData,
            boolean generateWarnings )
            throws
            Exception {
        // Same flow as forwardCalculation. Warnings collected while applying the results are shown
        // in a dialog afterwards, and only when there are any.
        Hashtable times = Project.backwardCalculation( topProject, projectTimings, applyEmployeeData );
        ItemString warnings = new ItemString( "\n" );
        // Calculation has been done without exception. Set begin and end
        setBackwardCalculation( topProject, times, warnings, generateWarnings );
        if ( warnings.toString().length() > 0 ) {
            showDialog( new ViewDialog( (byte) 1,
                    warnings.toString(), null ) );
        }

    }



    /**
     * Sets backward calculation to Documents.
     *
     * @param project for iterating through timings
     * @param times Hashtable for key=DocumentLink, value = DateTime[] (0=Begin, 1=End)
     * @param warnings for storing warnings.
     * @param generateWarnings if true, warnings are generated because offset
     */
    protected void setBackwardCalculation( Document project, Hashtable times, ItemString warnings,
                                           boolean generateWarnings )
            throws
            DatastoreException,
            ApplicationException {

        // Applies the results as setForwardCalculation does: subprojects first, ancestors widened,
        // then the project set to the span of its children.
        DateTime requiredBegin = null;
        DateTime requiredEnd = null;
        Collection subProjects = project.collectionValue( "Subprojects" );
        for ( int i = 0; i < subProjects.size(); i++ ) {
            Document subProject = (Document) allData.get( subProjects.get( i ).documentLinkValue() );
            setBackwardCalculation( subProject, times, warnings, generateWarnings );
            assureProjectBegin( project, subProject.dateTimeValue( "ProjectBeginDatePlanning" ) );
            assureProjectEnd( project, subProject.dateTimeValue( "ProjectEndDatePlanning" ) );
            requiredBegin = earliest( requiredBegin,
                    subProject.dateTimeValue( "ProjectBeginDatePlanning" ) );
            requiredEnd = latest( requiredEnd,
                    subProject.dateTimeValue( "ProjectEndDatePlanning" ) );
        }
        Collection jobs = project.collectionValue( "Jobs" );
        for ( int i = 0; i < jobs.size(); i++ ) {
            Document job = (Document) allData.get( jobs.get( i ).documentLinkValue() );
            DateTime[] jobTimes = (DateTime[]) times.get( new DocumentLink( job ) );
            assureProjectBegin( project, jobTimes[0] );
            assureProjectEnd( project, jobTimes[1] );
            job.setValue( "BeginDatePlanning", jobTimes[0] );
            job.setValue( "EndDatePlanning", jobTimes[1] );
            job.save( true );
            requiredBegin = earliest( requiredBegin,
                    job.dateTimeValue( "BeginDatePlanning" ) );
            requiredEnd = latest( requiredEnd,
                    job.dateTimeValue( "EndDatePlanning" ) );
        }
        if ( requiredBegin != null ) {
            project.setValue( "ProjectBeginDatePlanning", requiredBegin );
        }
        if ( requiredEnd != null ) {
            project.setValue( "ProjectEndDatePlanning", requiredEnd );
        }
        if ( ( requiredBegin != null ) || ( requiredEnd != null ) ) {
            project.save( true );
        }

    }



    private void showStructureChart()
            throws BaseException {

        // The chart receives a ProjectChart parameter document whose Inputdata holds a link to a
        // DocumentImpl built from the top project.
        Document parameters = application.createDocument( "ProjectChart" );
        parameters.setValue( "ChartAction", "dummy" );
        parameters.collectionValue( "Inputdata" ).add( new Value(
                new DocumentLink( new DocumentImpl( topProject, true, false ) ) ) );
        ProjectStructureChart chart = new ProjectStructureChart( application );
        ChartResult result = chart.execute( parameters, true );
        application.show( result.getView() );

    }



    private void showGantt()
            throws BaseException {
    }



    private void showGanttDelta()
            throws BaseException {
    }



    private void showCriticalPathPlanning(
            boolean applyEmployeeData )
            throws BaseException {

        Document parameters = application.createDocument( "ProjectChart" );
        parameters.collectionValue( "Inputdata" ).add( new Value(
                new DocumentLink( new DocumentImpl( topProject, true, false ) ) ) );
        // UseEmployeeData is added when the ProjectChart template lacks it and set otherwise, so
        // the chart always receives the switch.
        if ( parameters.hasValue( "UseEmployeeData" ) == false ) {
            try {
                parameters.addValue( "UseEmployeeData", new Value(
                        applyEmployeeData ), false );
            } catch ( DuplicateValueException ex ) {
            }
        } else {
            parameters.setValue( "UseEmployeeData", applyEmployeeData );
        }
        parameters.setValue( "ChartAction", "dummy" );
        Chart_CriticalPathPlanning chart = new Chart_CriticalPathPlanning( application );
        ChartResult result = chart.execute( parameters, true );
        application.show( result.getView() );

    }



    /**
     * Sets project begin and end to project itself, its sub projects and all jobs without any check
     *
     * @param project project of which begin and end are to be set
     * @param begin start datetime
     * @param end end datetime
     */
    private void setProjectBeginEnd(
            Document project,
            DateTime begin,
            DateTime end )
            throws
            DatastoreException,
            ApplicationException {

        // Writes the same begin and end to the project, then recursively to every subproject and
        // every job, saving each one.
        Collection subProjects = project.collectionValue( "Subprojects" );
        project.setValue( "ProjectBeginDatePlanning", begin );
        project.setValue( "ProjectEndDatePlanning", end );
        project.save( true );
        for ( int i = 0; i < subProjects.size(); i++ ) {
            setProjectBeginEnd(
                    (Document) allData.get( subProjects.get( i ).documentLinkValue() ), begin,
                    end );
        }
        Collection jobs = project.collectionValue( "Jobs" );
        for ( int i = 0; i < jobs.size(); i++ ) {
            Document job = (Document) allData.get( jobs.get( i ).documentLinkValue() );
            job.setValue( "BeginDatePlanning", begin );
            job.setValue( "EndDatePlanning", end );
            job.save( true );
        }
        // Set project begin/end again!
        project.setValue( "ProjectBeginDatePlanning", begin );
        project.setValue( "ProjectEndDatePlanning", end );
        // Writing the project last makes begin and end the final values saved for it, after all
        // the child saves.
        project.save( true );

    }



    /**
     * Checks whether after assigning begin and end duration of jobs can be calculated
     *
     * @param project project of which jobs begin and end are to be checked
     * @param begin start datetime
     * @param end end datetime
     */
    private Object[] checkProjectBeginEnd(
            Document project,
            DateTime begin,
            DateTime end )
            throws
            DatastoreException,
            ApplicationException {

        // Returns the first job, subprojects first, whose validation with begin and end assigned
        // reports an error-level field other than the two planning dates. The result is [job link,
        // validity]; null means every job passed.
        Collection subProjects = project.collectionValue( "Subprojects" );
        for ( int i = 0; i < subProjects.size(); i++ ) {
            Object[] result = checkProjectBeginEnd(
                    (Document) allData.get( subProjects.get( i ).documentLinkValue() ),
                    begin, end );
            if ( result != null ) {
                return result;
            }
        }
        Collection jobs = project.collectionValue( "Jobs" );
        for ( int i = 0; i < jobs.size(); i++ ) {
            Document job = (Document) allData.get( jobs.get( i ).documentLinkValue() );
            DateTime oldBegin = job.dateTimeValue( "BeginDatePlanning" );
            DateTime oldEnd = job.dateTimeValue( "EndDatePlanning" );
            job.setValue( "BeginDatePlanning", begin );
            job.setValue( "EndDatePlanning", end );
            // Validates with the tentative dates and reloads the job before its validity is read.
            job.validate();
            job.reload();
            DocumentValidity validity = job.getValidity();
            if ( validity != null ) {
                // Only test fields if the document validity is an error;
                // errors on begin and end themselves are ignored
                if ( validity.getValidity() == 2 ) {
                    Enumeration invalidFields = validity.invalidFields();
                    while ( invalidFields.hasMoreElements() ) {
                        String fieldName = (String) invalidFields.nextElement();
                        if ( fieldName.equals( "BeginDatePlanning" )
                                || fieldName.equals( "EndDatePlanning" ) ) {
                            continue;
                        }
                        if ( validity.getValidity( fieldName )
                                == 2 ) {
                            Object[] result = new Object[2];
                            result[0] = jobs.get( i ).documentLinkValue();
                            result[1] = job.getValidity();
                            return result;
                        }
                    }
                }
            }
        }
        return null;

    }



    private void showProducingChart2()
            throws BaseException {
        String chartName = "ProjectPlanning";
        String chartType = "ProducingChartWithTimes";

        // The employee charts take the top project's team as input and its planning period as
        // Start and End.
        Document parameters = application.createDocument( "EmployeeChart" );
        parameters.setValue( "ChartAction", "dummy" );
        Collection team = topProject.collectionValue( "ProjectTeam" );
        parameters.collectionValue( "Inputdata" ).add( team, true );
        parameters.setValue( "Start", topProject.getValue(
                "ProjectBeginDatePlanning" ) );
        parameters.setValue( "End", topProject.getValue(
                "ProjectEndDatePlanning" ) );
        ProducingChartWithTimes chart = new ProducingChartWithTimes( application );
        ChartResult result = chart.execute( parameters, true );
        application.show( result.getView() );

    }



    private void showCapacityChart2()
            throws BaseException {
        String chartName = "ProjectPlanning";
        String chartType = "DetailedCapacityChart";

        Document parameters = application.createDocument( "EmployeeChart" );
        parameters.setValue( "ChartAction", "dummy" );
        Collection team = topProject.collectionValue( "ProjectTeam" );
        parameters.collectionValue( "Inputdata" ).add( team, true );
        // WithImage is set only for the capacity chart.
        parameters.setValue( "WithImage", true );
        parameters.setValue( "Start", topProject.getValue(
                "ProjectBeginDatePlanning" ) );
        parameters.setValue( "End", topProject.getValue(
                "ProjectEndDatePlanning" ) );
        DetailedEmployeeCapacityChart chart = new DetailedEmployeeCapacityChart(
                application );
        ChartResult result = chart.execute( parameters, true );
        application.show( result.getView() );

    }



    private void showCalendarOverviewChart2()
            throws BaseException {
        String chartName = "ProjectPlanning";
        String chartType = "CalendarOverviewChart_CombineAbsences";
        Document parameters = application.createDocument( "EmployeeChart" );
        parameters.setValue( "ChartAction", "dummy" );
        Collection team = topProject.collectionValue( "ProjectTeam" );
        parameters.collectionValue( "Inputdata" ).add( team, true );
        parameters.setValue( "Start", topProject.getValue(
                "ProjectBeginDatePlanning" ) );
        parameters.setValue( "End", topProject.getValue(
                "ProjectEndDatePlanning" ) );
        CalendarOverviewChart_CombinedAbsences chart = new
                CalendarOverviewChart_CombinedAbsences( application );
        ChartResult result = chart.execute( parameters, true );
        application.show( result.getView() );

    }



    /**
     * Checks whether all begin and end dates of documents are inside the date range of the project
     *
     * @param projectLink to get the project for checking
     * @param begin for comparing the begin of the project
     * @param end for comparing the end of the project
     * @return true, if project dates have been changed
     */
    private boolean assureProjectPeriodContains(
            DocumentLink projectLink,
            DateTime begin,
            DateTime end )
            throws
            DatastoreException,
            ApplicationException {
        try {
            // A null link ends the upward walk at the root project.
            if ( projectLink == null ) {
                return false;
            }
            projectLink.setAccessControl( false );
            Document project = application.getDocument( projectLink );
            boolean save = false;
            // Widens only where the job falls outside the period. A project planned 10–20 with a
            // job 8–15 gets begin 8, keeps end 20, and the method returns true.
            if ( project.dateTimeValue( "ProjectBeginDatePlanning" ).compare( begin )
                    > 0 ) {
                project.setValue( "ProjectBeginDatePlanning", begin );
                save = true;
            }
            if ( project.dateTimeValue( "ProjectEndDatePlanning" ).compare( end )
                    < 0 ) {
                project.setValue( "ProjectEndDatePlanning", end );
                save = true;
            }
            if ( save == false ) {
                return false;
            }
            // Parents are widened before this project is saved; the parent call's result is not
            // used.
            assureProjectPeriodContains(
                    project.documentLinkValue( "ParentProject" ), begin, end );
            project.save( true );
            return true;
        } catch ( AccessException ex ) {
        }
        // Reached when the project cannot be loaded; the period then counts as unchanged.
        return false;

    }



    /**
     * Gets suitable employees for specified occupation
     *
     * @param occupation occupation of which related employees are to be got
     * @return CollectionDocument of employee documents
     */
    private CollectionDocument employeesForOccupation( DocumentLink occupation ) {
        if ( employeesForOccupations == null ) {
            employeesForOccupations = new Hashtable();
        }
        // Results are cached per occupation link for the lifetime of the view. A lookup failure
        // stores an empty collection, so capacity mode then lists no employees for that
        // occupation.
        if ( employeesForOccupations.get( occupation ) == null ) {
            try {
                occupation.setAccessControl( false );
                Document occupationDoc = application.getDocument( occupation );
                employeesForOccupations.put( occupation, Job.getSuitableEmployees( application, occupationDoc ) );
            } catch ( Exception ex ) {
                employeesForOccupations.put( occupation, new CollectionDocumentImpl(application, "") );
            }
        }
        return ( CollectionDocument ) employeesForOccupations.get( occupation );

    }



    /**
     * Removes data of project from capacity
     *
     * @param project project of which jobs are to be removed from capacity
     * @param capacity to be modified
     */
    private void removeProjectDataFromCapacity(
            Document project,
            Employee.EmployeeCapacity capacity ) {
        // Removes every job of the tree from the capacity, so the cached baseline excludes what
        // this view plans.
        Collection jobs = project.collectionValue( "Jobs" );
        for ( int i = 0; i < jobs.size(); i++ ) {
            capacity.removeJob( jobs.get( i ).documentLinkValue() );
        }
        Collection subProjects = project.collectionValue( "Subprojects" );
        for ( int i = 0; i < subProjects.size(); i++ ) {
            removeProjectDataFromCapacity( (Document) allData.get( subProjects.get( i ).documentLinkValue()
                    ), capacity );
        }

    }



    /**
     * Adds data of project to capacity
     *
     * @param project project of which jobs and sub project jobs are to be added to capacity
     * @param employee for getting data for searching for.
     * @param capacity to be modified
     */
    private void addProjectDataToCapacity(
            Document project,
            Employee.EmployeeCapacity capacity,
            Document employee ) {
        // Plans each job of the tree that is assigned to the employee, using its key, estimated
        // time, planning dates and its project's Probability.
        Collection jobs = project.collectionValue( "Jobs" );
        for ( int i = 0; i < jobs.size(); i++ ) {
            Document job = (Document) allData.get( jobs.get( i ).documentLinkValue() );
            if ( job.documentLinkValue( "Employee" ).equals(
                    new DocumentLink( employee ) ) ) {
                capacity.plan( job.stringValue( "Job" ),
                        job.doubleValue( "EstimatedTime" ),
                        project.doubleValue( "Probability" ),
                        job.dateTimeValue( "BeginDatePlanning" ),
                        job.dateTimeValue( "EndDatePlanning" ) );
            }
        }
        Collection subProjects = project.collectionValue( "Subprojects" );
        for ( int i = 0; i < subProjects.size(); i++ ) {
            addProjectDataToCapacity( (Document) allData.get( subProjects.get( i ).documentLinkValue()
                    ), capacity, employee );
        }

    }



    /**
     * Gets capacity for employee. This method uses several caches.
     *
     * @param employee to be get capacity for
     * @return capacity of employee
     */
    private Employee.EmployeeCapacity getCapacity( Document employee ) {
        if ( employeeCapacityCache == null ) {
            employeeCapacityCache = new Hashtable();
        }
        // Looked up by the employee's link; a miss builds the capacity and caches it.
        Employee.EmployeeCapacity capacity = (Employee.EmployeeCapacity)
                employeeCapacityCache.get( new DocumentLink( employee ) );
        if ( capacity == null ) {
            capacity = new Employee( employee ).getCapacity();
            employeeCapacityCache.put( new DocumentLink( employee ), capacity );
			/* The original capacity without all actual data of current project view
			 * has to be used as cache!
			 */
            removeProjectDataFromCapacity( topProject, capacity );
        }
		/* Planned data of the project is cleared and added again from
		 * the current project and job data every time.
		 */
        capacity.clearPlanned();
        // Jobs are re-added from allData, so the figures follow the job data as last loaded, not
        // edits still pending in the grid.
        addProjectDataToCapacity( topProject, capacity, employee );
        return capacity;

    }



    /**
     * Gets actual, calculated and maximum capacity for the planned time range
     * of a job of an employee.
     *
     * @param job job of which Capacity is to be get
     * @param employee to get capacity for
     * @return double[] with 0=actual, 1=calculated and 2=maximum. All in percentage.
     */
    private double[] getEmployeeCapacity( Document job, Document employee ) {

        // Indexes 0 and 1 come from the employee's capacity over the job's planned range, with the
        // job key passed along. Index 2 is the employee's maximum capacity at the job's begin.
        double[] capacities = new double[3];
        Employee.EmployeeCapacity capacity = getCapacity( employee );
        capacities[0] = capacity.getCapacity( job.dateTimeValue(
                "BeginDatePlanning" ), job.dateTimeValue( "EndDatePlanning" ),
                false, null, job.stringValue( "Job" ) );
        capacities[1] = capacity.getEstimatedCapacity( job.dateTimeValue(
                "BeginDatePlanning" ), job.dateTimeValue( "EndDatePlanning" ),
                false, null, job.stringValue( "Job" ) );
        capacities[2] = new Employee( employee
        ).getMaxCapacity( job.dateTimeValue( "BeginDatePlanning" ) );
        return capacities;

    }



    /**
     * Get earliest date
     *
     * @param first first DateTime to be compared
     * @param second second DateTime to be compared
     * @return date which is before / smaller
     */
    private DateTime earliest( DateTime first, DateTime second ) {
        // Null-tolerant minimum: a null side yields the other, and on equal dates the second
        // argument is returned.
        if ( first == null ) {
            return second;
        } else if ( second == null ) {
            return first;
        } else if ( first.compare( second ) < 0 ) {
            return first;
        } else {
            return second;
        }

    }



    /**
     * Get latest date
     *
     * @param first first DateTime to be compared
     * @param second second DateTime to be compared
     * @return date which is after / greater
     */
    private DateTime latest( DateTime first, DateTime second ) {
        // Null-tolerant maximum: a null side yields the other, and on equal dates the second
        // argument is returned.
        if ( first == null ) {
            return second;
        } else if ( second == null ) {
            return first;
        } else if ( first.compare( second ) > 0 ) {
            return first;
        } else {
            return second;
        }

    }



    /**
     * Checks whether action in view is enabled in view
     *
     * @param actionName name of action to be checked
     * @return true if action is enabled
     */
    private boolean checkAccess( String actionName ) {
        // Action names are prefixed, so ForwardCalculation checks
        // ProjectPlanning_ForwardCalculation.
        String fullName = "ProjectPlanning_" + actionName;
        return application.getActionManager().getAction( fullName ).getEnabled();

    }



    /**
     * Rethrows any throwable without declaring it
     */
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
        // The cast to T is unchecked and erased, so any Throwable, checked or not, leaves the
        // method without a throws clause at the call site. The RuntimeException return type lets
        // callers write "throw rethrow(ex)" to satisfy the compiler's flow analysis.
        throw (T) thrown;
    }

}
