/*
 * Collects time tracking entries for a date range, a set of projects and optional employees, and
 * shows them in an editable grid where assessable times, checked flags and notes can be changed
 * and saved. The constructor runs one query per project into timeTrackings. install then builds
 * either the per-period layout or the per-job layout, which needs the hashtables prepareSum fills.
 * Each layout installs a listener whose Save writes through saveSingle or saveSum and then
 * reinstalls the view. Written assessable times end in updateJobs, which recalculates job fields
 * and pushes the earliest modification date up the project tree.
 */
package de.norvovex.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.DescriptiveSorting;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.AllTab;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.DocumentBasedTabs;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.FieldComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DurationDisplayStyle;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.StringList;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.ExtendedNote;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * View for assessing tracked time.
 */
public class TrackAssessableTimeView extends BasicView {

    /**
     * All time tracking documents found by the constructor, sorted by Date then Job;
     * installSingle, saveSingle and prepareSum read from it, and saveSingle edits these same
     * document objects, so a reinstall after Save shows the edits.
     */
    protected CollectionDocument timeTrackings;
    /**
     * Layout selector: SUM picks the per-job layout, any other value the per-period layout.
     */
    protected int type;
    /**
     * Element count above which rows are spread over tabs; each tab then holds this many elements.
     */
    protected int maxElementsPerTab;
        
    /**
     * Component looked up once in the constructor; it supplies the current user, settings,
     * customization and project helpers used throughout.
     */
    protected Projectile projectile;
    
    /**
     * Value of type for the per-job view built by prepareSum and installSum.
     */
    public static final int SUM = 1;
    /**
     * Value of type for the per-period view; install treats every type other than SUM this way.
     */
    public static final int SINGLE = 2;
    
    /**
     * First grid row for data; rows 0 to 3 hold the tab strip, the Save button and the two header
     * rows, and each new tab starts again at this row.
     */
    public static final int START_ROW = 5;
    
    /**
     * Index of the tab to reselect after Save reinstalls the view; it is read from tabs just
     * before saving and is 0 on the first install.
     */
    protected int currentTab = 0;
    
    /**
     * Per job link, the links of that job's entries; filled by prepareSum and walked by updateSum.
     */
    protected Hashtable<DocumentLink, ValueList> timeTrackingsForJob;
    /**
     * Job descriptions in display order; the index i into this list is the first index in the
     * JobAssessableTime_i_j value names.
     */
    protected ValueList jobNames;
    /**
     * Per job link, three sums: index 0 the tracked Time, index 1 the assessable time, index 2 the
     * job's EstimatedTime or 0.0.
     */
    protected Hashtable<DocumentLink, double[]> jobData;
    /**
     * Per job description, the job documents that share it; the position j in this vector is the
     * second index of the value names.
     */
    protected Hashtable<String, Vector<Document>> jobsForName;
    
    /**
     * Employee display names cached under the entry's Job value, so all entries of one job resolve
     * their employee once.
     */
    protected Hashtable<String,String> employeeForTimeTracking;
    
    /**
     * Replaced in the constructor by the configured length with a floor of 20; captions longer
     * than this minus 5 are cut.
     */
    int maxDescriptionLength = 150;
    
    
    
    
    /**
     * Creates a new instance of TrackAssessableTimeView.
     * @param application
     * @param begin
     * @param end
     * @param projects
     * @param employees 
     * @param type
     * @param maxElementsPerTab 
     * @param checked 
     */
    public TrackAssessableTimeView( Application application, 
                                    DateTime begin, DateTime end, CollectionDocument projects, 
                                    CollectionDocument employees, int type, int maxElementsPerTab, String checked ) {
        
        // The steps must keep this order: components and settings first, then the projects, then
        // the time tracking queries, then prepareSum for SUM, and getDocument(true) before
        // install, because install clears and refills that document.
        super( application );

        this.type = type;
        this.maxElementsPerTab = maxElementsPerTab;
        
        employeeForTimeTracking = new Hashtable();
                        
        // configured max length of description
        TTConfigAdapter configAdapter = (TTConfigAdapter) application.getComponentOfType( TTConfigAdapter.class );
        TimeTracker ttConfig = configAdapter.getConfig();
        maxDescriptionLength = ttConfig.getMaxDescriptionLength();
        // The floor of 20 keeps maxDescriptionLength - 5 positive for the substring cuts; a
        // configured 10 becomes 20, and a 30-character caption is then cut to 15 characters plus
        // "... ".
        if (maxDescriptionLength < 20) {
            maxDescriptionLength = 20;
        }
                        	
        // Retrieve projectile component
        projectile = (Projectile) application.getComponentOfType( Projectile.class );
        
        // With neither projects nor employees given, the projects come from one query on the
        // current user's link in ProjectManagers and ProjectTeam, grouped into a single
        // expression.
        if (projects.getDocumentCount() == 0 && employees.getDocumentCount() == 0) {
            Query q = new Query();
            q.setDocumentType("Project");
            q.setSpecialProperty("SQL_LoadAll", new Value(true));
            QueryExpression exp[] = new QueryExpression[2];
            exp[0] = new QueryExpression("ProjectManagers", (byte) 8, new Value(new DocumentLink(projectile.getUser())));
            exp[1] = new QueryExpression("ProjectTeam", (byte) 8, new Value(new DocumentLink(projectile.getUser())));
            q.add(new QueryExpression(false, exp));
            projects = application.performQuery(q);
        }
        else if (projects.getDocumentCount() == 0 && employees.getDocumentCount() > 0) {
            // With employees but no projects, there is one ProjectTeam expression per employee
            // link, grouped like the branch above; when projects are given, they are used as
            // passed in.
            Query q = new Query();
            q.setDocumentType("Project");
            q.setSpecialProperty("SQL_LoadAll", new Value(true));
            QueryExpression teamExp[] = new QueryExpression[employees.getDocumentCount()];
            for (int i = 0; i < employees.getDocumentCount(); i++) {
                Document emp = employees.getDocument(i);
                teamExp[i] = new QueryExpression("ProjectTeam", (byte) 8, new Value(new DocumentLink(emp)));
            }
            q.add(new QueryExpression(false, teamExp));
            projects = application.performQuery(q);
        }
        
        
        // Whichever project set was chosen is reduced by getTopProjects and then expanded by
        // addSubProjects, and the query loop below runs over the collection these calls return.
        projects = projectile.getTopProjects( projects );
        projects = projectile.addSubProjects( projects );

        // Empty collection that gathers the results of every per-project query.
        timeTrackings = new CollectionDocumentImpl( application, "" );
            
        //iterate through all relevant projects and corresponding jobs and look for all time trackings        
        for( int i = 0; i < projects.getDocumentCount(); i++ ) {

            // One query per project: entries with Time above zero whose Job, joined on Job.Job,
            // belongs to this project and whose Date lies between begin and end, both ends
            // included.
            Query ttQuery = new Query();
            ttQuery.setAccessControl(false);
            ttQuery.setDocumentType( "TimeTracking" );
            ttQuery.add( Query.exp( "TimeTracking.Time", ">", new Value(0.0d)) );

            ttQuery.add( Query.exp( "TimeTracking.Job", "=", "Job.Job" ) );
            ttQuery.add( Query.exp( "Job.Project", "=", new Value( projects.getDocumentLink( i ) ) ) );
            // With employees given, the job's Employee is compared with each employee's link
            // inside one grouped expression; without employees, no employee condition is added.
            if (employees.getDocumentCount() > 0) {
                int empSize = employees.getDocumentCount();
                QueryExpression[] qes1 = new QueryExpression[empSize];
                for (int empIndex = 0; empIndex < empSize; empIndex++) {
                    Value empValue = new Value(new DocumentLink(employees.getDocument(empIndex)));
                    qes1[empIndex] = Query.exp( "Job.Employee", "=", empValue );
                }
                ttQuery.addQueryExpression(new QueryExpression(false, qes1));
            }
            ttQuery.add( Query.exp( "TimeTracking.Date", ">=", new Value( begin ) ) );
            ttQuery.add( Query.exp( "TimeTracking.Date", "<=", new Value( end ) ) );

            // only select not yet invoiced time entries if this setting is set
            if(projectile.getSettings().getBlockAssessableTimesInsideInvoices()) {

                // Without over-billing only entries with an empty InvoiceHeader are taken; with
                // it, the expression from getInvoiceIntervalExpressions is added instead, and
                // nothing is added when that method returns null because no invoice line
                // referenced a job.
                if(!projectile.getSettings().getAllowOverBilling()) {
                    
                    ttQuery.add( Query.exp( "TimeTracking.InvoiceHeader", "=", new Value( "" ) ) );
                }
                else {
                    
                    // overbilling of time entries allowed:
                    // searching time entries falling within the closed billing periods of the affected invoices
                    
                    QueryExpression exp = getInvoiceIntervalExpressions(projects.getDocument(i), begin);
                    
                    if(exp != null)
                        ttQuery.add( exp );
                }
            }
 
            
            // The value checked keeps entries with Checked true and unchecked keeps false or the
            // byte value 3; any other string adds no condition.
            if (checked.equals("checked")) {
                ttQuery.add( Query.exp( "TimeTracking.Checked", "=", new Value( true ) ) );
            }
            else if (checked.equals("unchecked")) {
                QueryExpression exp[] = new QueryExpression[2];
                exp[0] = Query.exp( "TimeTracking.Checked", "=", new Value( false ) );
                exp[1] = Query.exp( "TimeTracking.Checked", "=", new Value( (byte) 3 ) );
                ttQuery.add(new QueryExpression(false, exp));
            }
                        
            // Appends this project's results to the shared collection, so the final set is the
            // union over all projects.
            timeTrackings.getCollection().add( application.performQuery( ttQuery ).getCollection(), false );

        }

        // Ascending by Date, then Job; prepareSum processes entries in this order, while
        // installSingle builds its own order from period starts.
        Sorting s = new Sorting( application );
        s.sort( "Date", true );        
        s.sort( "Job", true );        
        timeTrackings.sort( s );
       
        
        // The job hashtables are built only for the per-job layout, since only installSum and
        // saveSum read them.
        if( type == SUM ) {
            prepareSum();
        }
                    
        // Create document for data exchange with the view
        getDocument(true);
        
        install();
                
    } // TrackAssessableTimeView

            
    /**
     * First install call.
     * 
     */
    protected void install() {

        // The exchange values are cleared so that each reinstall after Save refills
        // AssessableTime_, Checked_, Note_ and the job values from the documents instead of
        // keeping the previous ones.
        document.clear();
        
        // Clear previous components
        clear();

        // Set title for view
        setCaption( application.getCaption( "TrackAssessableTimeView", "TrackAssessableTimeView" ) );

        ViewComponent component;

        // With no entries only a message label is shown and no action listener is installed, so
        // the view offers no Save.
        if( timeTrackings.getDocumentCount() == 0 ) {
            component = createViewComponent( (byte) 1, "msg", 0, 0, 1, 1 );
            ((LabelComponent)component).setCaption( application.getCaption( "System", "No data found" ) );            
        }
        else {
            if( type == SUM ) {
                installSum();
            }
            else {
                installSingle();
            }
        }
        
        redisplay();
        
    } // install
    

    /**
     * Displays individual time trackings for their dates and allows to
     * modify their assessable times, as well as the corresponding notes.
     */
    private void installSingle() {

        // Each displayed period takes two grid rows from START_ROW on: the first holds date,
        // optional project, employee, optional begin and end, tracked and assessable time, checked
        // flag and optional internal note; the second holds the job label, the note field and
        // filler labels.
        ViewComponent component = null;
        int row = START_ROW;

        // look for all time trackings / periods
        int elementCounter = 0;

        // Counts every period of every entry to decide whether tabs are needed.
        for( int i = 0; i < timeTrackings.getDocumentCount(); i++ ) {
            Document timeTracking = timeTrackings.getDocument( i );
            TimeTracking util = new TimeTracking(timeTracking);
            
            for (int j = 0; j < util.getPeriodCount(); j++) {
                elementCounter++;
            }   // for
            
        }
    
        // look up if the data should be displayed on different tabs
        String tab = null;
        String tabCaption = null;
        // Tabs appear only when the count exceeds maxElementsPerTab; the first tab is named a and,
        // with 25 per tab, is captioned with the localized Elements caption plus 1-25.
        if (elementCounter > maxElementsPerTab) {
            tab = "a";
            tabCaption = application.getCaption( "TrackAssessableTimeView", "Elements" ) + " 1-" + maxElementsPerTab;
            tabs = new DocumentBasedTabs( new DocumentImpl( application ), AllTab.NONE, this );
            tabs.addTab( tab, tabCaption );
        }     
 
        int actualElement = 0; 
        
        // Job cache for getJob, keyed by the entry's Job value; it lives only for this install
        // call.
        Hashtable jobForTimeTracking = new Hashtable();
        
        // read out customization
        Document config = projectile.getCustomization( "Projectile" );
        
        // Each display option is on only when the Projectile customization exists, holds the
        // value, and that value is true.
        boolean showJobDescription = false;
        if (config != null && config.hasValue("AssessableTime_Job_Description") 
                && config.booleanValue("AssessableTime_Job_Description")) {
            showJobDescription = true;
        }
        
        boolean showProjectDescription = false;
        if (config != null && config.hasValue("AssessableTime_Project_Description") 
                && config.booleanValue("AssessableTime_Project_Description")) {
            showProjectDescription = true;
        }
        
        boolean showTTDetailedData = false;
        if (config != null && config.hasValue("AssessableTime_TT_DetailedData") 
                && config.booleanValue("AssessableTime_TT_DetailedData")) {
            showTTDetailedData = true;
        }
        
        // configured max length of description
        TTConfigAdapter configAdapter = (TTConfigAdapter) application.getComponentOfType( TTConfigAdapter.class );
        TimeTracker ttConfig = configAdapter.getConfig();
        // Recomputed with the same floor of 20 into a local that shadows the field for the rest of
        // this method.
        int maxDescriptionLength = ttConfig.getMaxDescriptionLength();
        if (maxDescriptionLength < 20) {
            maxDescriptionLength = 20;
        }
        
        boolean decimalDurationDisplay = false;
        if (config != null && config.hasValue("AssessableTime_DecimalDuration")
                && config.booleanValue("AssessableTime_DecimalDuration")) {
            decimalDurationDisplay = true;
        }
        
        // Decimal display changes both labels and edit fields: labels use the INDUSTRIAL style
        // here, and fields get Precision and Unit instead of the DURATION subtype further down.
        DurationDisplayStyle hoursFormat = DurationDisplayStyle.CLASSIC;
        if (decimalDurationDisplay) {
            hoursFormat = DurationDisplayStyle.INDUSTRIAL;
        }

        
        // Grand total over all displayed periods; every tab footer later shows this same total,
        // not a per-tab sum.
        double totalAssessableTime = 0.0;
        double assessableTime;
        
        //store time trackings with their date (also taking into account periods without separate date)
        Hashtable<SimpleCompoundComparable, Document> timeTrackingForPeriod = new Hashtable();
        // The three maps share their keys: a key leads to its entry, to the period's index inside
        // that entry, and to the period itself, and sortingMap alone fixes the display order.
        Hashtable<SimpleCompoundComparable, Integer> indexForPeriod = new Hashtable();
        TreeMap<SimpleCompoundComparable, DependentTimePeriod> sortingMap = new TreeMap();        
        
        // Maps a tab count, as text, to the row reached when that tab was added; the footer loop
        // uses it to place each tab's sum line.
        Hashtable<String, Integer> tabRows = new Hashtable();
        
        for( int i = 0; i < timeTrackings.getDocumentCount(); i++ ) {
            Document timeTracking = timeTrackings.getDocument( i );
            TimeTracking util = new TimeTracking(timeTracking);
            
            for (int j = 0; j < util.getPeriodCount(); j++) {
                DependentTimePeriod dtPeriod = util.getDependentPeriod(j);
                
                DateTime start = null;
                // A period without its own start falls back to the entry's Date, so such periods
                // sort by their day.
                if (dtPeriod.getStart() != null) {
                    start = dtPeriod.getStart();
                }
                else {
                    start = timeTracking.dateTimeValue("Date");
                }
                
                // Periods that lack a start or a name are left out of the map and so are neither
                // shown nor saved.
                if (start != null && dtPeriod.getName()!= null) {
                    // The running number sortingMap.size() differs for each key, so two periods
                    // with equal start and name still get separate entries instead of replacing
                    // each other.
                    SimpleCompoundComparable key = new SimpleCompoundComparable(start, dtPeriod.getName(), new Integer(sortingMap.size()));
                    timeTrackingForPeriod.put(key, timeTracking);
                    indexForPeriod.put(key, new Integer(j));
                    sortingMap.put(key, dtPeriod);
                }
            }   // for
            
        }   // for
        
        // ttIndex counts shown periods in key order and, together with j, names each period's
        // values, for example AssessableTime_4_1 for the fifth shown period when it is period 1 of
        // its entry; saveSingle must count the same way to find them.
        int ttIndex = 0;
        int j = 0;
        boolean colored = false;
        
        for (Iterator iterator = sortingMap.keySet().iterator(); iterator.hasNext();) {            
            
            SimpleCompoundComparable key = (SimpleCompoundComparable) iterator.next();
            
            // color change
            colored = !colored;
            // Alternates the Shaded1 and Shaded2 system colors per period; colored starts false,
            // so the first shown period gets Shaded2.
            int bgColor = application.getSystemProperty( "Shaded1" ).intValue();
            if( colored ) {
                bgColor = application.getSystemProperty( "Shaded2" ).intValue();
            }
         
            DependentTimePeriod dtPeriod = sortingMap.get(key);
            Document timeTracking = timeTrackingForPeriod.get(key);
            // j is the period's index inside its own entry; getAssessableTime, getNote and the
            // value names all need it.
            j =  indexForPeriod.get(key).intValue();
            
         
            TimeTracking util = new TimeTracking(timeTracking);

                int column = 0;
                // actualElement counts shown periods for the tab breaks further down.
                actualElement++;                
                // show date
                component = createViewComponent( (byte) 1, "Date_" + ttIndex + "_" + j, column++, row, 1, 1, tab );
                ((LabelComponent)component).setCaption( timeTracking.stringValue( "Date" ) );    
                component.setBackgroundColor(bgColor);
                // add a space
                component = createViewComponent((byte) 1, "DateSpace_" + ttIndex + "_" + j, column++, row, 1, 1, tab);
                ((LabelComponent)component).setCaption( "   " );
                component.setBackgroundColor(bgColor);

                // show project (optional)
                if (showTTDetailedData) {
                    // The project caption is read without access control and cut like the other
                    // descriptions; with no job or no project the label stays empty but still
                    // takes its column.
                    component = createViewComponent((byte) 1, "Project_" + ttIndex + "_" + j, column++, row, 1, 1, tab);
                    Document job = null;
                    job = getJob(timeTracking, jobForTimeTracking);
                    if(job != null && ! job.getValue("Project").isNull()){
                        DocumentLink projectLink = job.documentLinkValue("Project");
                        projectLink.setAccessControl(false);
                        String projectCaption = application.getCaption( projectLink, false );
                        if( projectCaption.length() > maxDescriptionLength - 5 )  {
                            projectCaption = projectCaption.substring( 0, maxDescriptionLength - 5 ) + "... ";
                        } 
                        ((LabelComponent)component).setCaption( projectCaption );    
                        component.setBackgroundColor(bgColor);
                    }
                    // add a space
                    component = createViewComponent((byte) 1, "ProjectSpace_" + ttIndex + "_" + j, column++, row, 1, 1, tab);
                    ((LabelComponent)component).setCaption( " " );
                    component.setBackgroundColor(bgColor);
                }
                
                // The job label goes into column 0 of the element's second row, below the date.
                component = createViewComponent((byte) 1, "Job_" + ttIndex + "_" + j, 0, row + 1, 1, 1, tab);                
                component.setBackgroundColor(bgColor);  
                // The job text starts as the entry's own Job value, becomes the job's Job field
                // when the job loads, and its Number when that is set; descriptions are appended
                // only when the options are on.
                String jobDescription = timeTracking.stringValue( "Job" );
                Document job = null;
                job = getJob(timeTracking, jobForTimeTracking);
                if(job != null){
                    jobDescription = job.stringValue( "Job" );
                    if ( ! job.getValue("Number").isNull()) {
                        jobDescription = job.stringValue("Number");
                    }
                }        
                if( showJobDescription  && job != null ) {
                    if ( ! job.getValue("Description").isNull()) {
                        jobDescription = jobDescription + " " + job.stringValue("Description");
                    }
                    // Line breaks become spaces so the label stays on one line before the length
                    // cut.
                    jobDescription = StringUtils.change("\n", " ", jobDescription);
                    if( jobDescription.length() > maxDescriptionLength  - 5 )  {
                        jobDescription = jobDescription.substring( 0, maxDescriptionLength - 5 ) + "... ";
                    } 
                }
                if( showProjectDescription  && job != null ) {
                    // A project that can't be read is left out without notice; other datastore
                    // errors are logged, and the job text built so far is kept.
                    try {
                        Document project = job.followLink( "Project", false );
                        if ( project != null ) {
                            if ( ! project.getValue("Description").isNull()) {
                                jobDescription = jobDescription + " " + project.stringValue("Description");
                            }
                            jobDescription = StringUtils.change("\n", " ", jobDescription);
                            if( jobDescription.length() > maxDescriptionLength  - 5 )  {
                                jobDescription = jobDescription.substring( 0, maxDescriptionLength - 5 ) + "... ";
                            } 
                        }        
                    }
                    catch( AccessException ex) {
                        //no action

                    }
                    catch( DatastoreException ex ) {
                        application.log( ex );
                    }
                }

                ((LabelComponent)component).setCaption( jobDescription );    
                component.setBackgroundColor(bgColor);

                // show and add employee                
                component = createViewComponent( (byte) 1, "Employee_" + ttIndex + "_" + j, column++, row, 1, 1, tab );
                // The employee name comes from the job's Employee link through getEmployeeName's
                // per-job cache.
                String employeeName = getEmployeeName( timeTracking );
                ((LabelComponent)component).setCaption( employeeName );         
                component.setBackgroundColor(bgColor);
                // add a space
                component = createViewComponent((byte) 1, "EmployeeSpace_" + ttIndex + "_" + j, column++, row, 1, 1, tab);
                ((LabelComponent)component).setCaption( "   " );
                component.setBackgroundColor(bgColor);
                
                // show begin and end (optional)
                if (showTTDetailedData) {
                    component = createViewComponent((byte) 1, "Begin_" + ttIndex + "_" + j, column++, row, 1, 1, tab);
                    // Begin and end are shown as zero-padded 24-hour HH:MM, so 9:05 becomes 09:05;
                    // an unset start or end leaves the label blank but keeps the column.
                    DateTime start = util.getPeriod(j).getStart();
                    if (start != null) {
                        String hours = "" + start.get(Calendar.HOUR_OF_DAY);
                        if (hours.length() < 2) {
                            hours = "0" + hours;
                        }
                        String minutes = "" + start.get(Calendar.MINUTE);
                        if (minutes.length() < 2) {
                            minutes = "0" + minutes;
                        }

                        ((LabelComponent)component).setCaption( hours + ":" + minutes );
                        component.setBackgroundColor(bgColor);
                    }
                    // add a space
                    component = createViewComponent((byte) 1, "BeginSpace_" + ttIndex + "_" + j, column++, row, 1, 1, tab);
                    ((LabelComponent)component).setCaption( " " );
                    component.setBackgroundColor(bgColor);

                    component = createViewComponent((byte) 1, "End_" + ttIndex + "_" + j, column++, row, 1, 1, tab);
                    DateTime end = util.getPeriod(j).getEnd();
                    if (end != null) {
                        String hours = "" + end.get(Calendar.HOUR_OF_DAY);
                        if (hours.length() < 2) {
                            hours = "0" + hours;
                        }
                        String minutes = "" + end.get(Calendar.MINUTE);
                        if (minutes.length() < 2) {
                            minutes = "0" + minutes;
                        }

                        ((LabelComponent)component).setCaption( hours + ":" + minutes );
                    }
                    // add a space
                    component = createViewComponent((byte) 1, "EndSpace_" + ttIndex + "_" + j, column++, row, 1, 1, tab);
                    ((LabelComponent)component).setCaption( " " );
                    component.setBackgroundColor(bgColor);
                }

                // show and add Time                
                component = createViewComponent( (byte) 1, "Time_" + ttIndex + "_" + j, column++, row, 1, 1, tab );
                // Tracked hours come from the dependent period and are formatted with two places
                // in the chosen style.
                Value timeValue = new Value(dtPeriod.getHours());
                String timeString = StringUtils.formatDuration(timeValue.doubleValue(), 2, hoursFormat);
                    ((LabelComponent)component).setCaption( timeString );         
                component.setBackgroundColor(bgColor);
                // add a space
                component = createViewComponent((byte) 1, "JobTimeSpace_" + ttIndex + "_" + j, column++, row, 1, 1, tab);
                ((LabelComponent)component).setCaption( " h " );
                component.setBackgroundColor(bgColor);

                // show and add AssessableTime                
                assessableTime = 0.0;
                // All value setup for the period sits in one try block, so a
                // DuplicateValueException from any addValue skips the rest of that setup.
                try {
                    assessableTime = util.getAssessableTime( j );
                    document.addValue( "AssessableTime_" + ttIndex + "_" + j, new Value( assessableTime ), false );
                    // Classic display gets the DURATION subtype without days; decimal display
                    // instead gets two-place precision and the unit h.
                    if (! decimalDurationDisplay) {
                        document.setProperty( "AssessableTime_" + ttIndex + "_" + j, "SubType", new Value( "DURATION" ) );
                        document.setProperty( "AssessableTime_" + ttIndex + "_" + j, "ShowDays", new Value( false ) );                    
                    }
                    else {
                        document.setProperty( "AssessableTime_" + ttIndex + "_" + j, "Precision", new Value( "2" ) );
                        document.setProperty( "AssessableTime_" + ttIndex + "_" + j, "Unit", new Value( "h" ) );
                    }
                   
                    // Checked is read per entry, not per period, so all periods of one entry start
                    // with the same flag.
                    document.addValue( "Checked_" + ttIndex + "_" + j, new Value( util.getChecked() ), false );
                    
                    // Stored notes hold line breaks as backslash-n pairs, which are turned into
                    // real breaks for editing; getDimension below still gets the stored form so it
                    // can count those pairs.
                    String partialNote = util.getNote( j );
                    if( partialNote != null ) {
                        partialNote = StringUtils.change( "\\n", "\n", partialNote );
                    }
                    
                    int dim[] = getDimension(util.getNote( j ));
                    int textColumns = dim[0];
                    int textRows = dim[1];

                    document.addValue( "Note_" + ttIndex + "_" + j, new Value( partialNote ), false );
                    document.setProperty( "Note_" + ttIndex + "_" + j, "TextColumns", textColumns );
                    document.setProperty( "Note_" + ttIndex + "_" + j, "TextRows", textRows );
                    
                }
                catch( DuplicateValueException ex ) {}
                
                
                // These edit fields bind to the values of the same names set up above.
                component = createViewComponent( (byte) 3, "AssessableTime_" + ttIndex + "_" + j, column++, row, 1, 1, tab );
                component.setBackgroundColor(bgColor);      
                component = createViewComponent( (byte) 3, "Checked_" + ttIndex + "_" + j, column++, row, 1, 1, tab );
                component.setBackgroundColor(bgColor);

                // show and add internal note (optional)
                if (showTTDetailedData) {
                    try {
                        // The internal note value exists only when detail data is shown, which is
                        // why saveSingle checks hasValue before reading it.
                        document.addValue( "InternalNote_" + ttIndex + "_" + j, new Value( unescapeNote( util.getInternalNote( j ) ) ), false );
                    }
                    catch( DuplicateValueException ex ) {}

                    component = createViewComponent( (byte) 3, "InternalNote_" + ttIndex + "_" + j, column++, row, 1, 1, tab );
                    component.setBackgroundColor(bgColor);
                }
                        
                // Moves to the element's second row: a filler in column 1, the note field in
                // column 2, and fillers in columns 3 to 7.
                row++;
                component = createViewComponent((byte) 1, "JobSpace_" + ttIndex + "_" + j, 1, row, 1, 1, tab);
                ((LabelComponent)component).setCaption( "   " );
                component.setBackgroundColor(bgColor);             
                component = createViewComponent( (byte) 3, "Note_" + ttIndex + "_" + j, 2, row, 1, 1, tab );
                component.setBackgroundColor(bgColor);      
                for (int cc = 3; cc < 8; cc++) {
                    // Filler names append cc directly, so the one in column 3 for ttIndex 0 and
                    // period 0 is JobSpace_0_03, distinct from JobSpace_0_0 in column 1.
                    component = createViewComponent((byte) 1, "JobSpace_" + ttIndex + "_" + j + cc, cc, row, 1, 1, tab);
                    ((LabelComponent)component).setCaption( "   " );
                    component.setBackgroundColor(bgColor);             
                }
                row++;

                // check if data has to be distributed over several tabs
                if( tab != null && actualElement % maxElementsPerTab == 0 && iterator.hasNext() ) {
                    tab = "" + actualElement;
                    tabCaption = application.getCaption( "TrackAssessableTimeView", "Elements" ) + " " + (actualElement + 1) + "-" + ( actualElement + maxElementsPerTab );
                    tabs.addTab( tab, tabCaption );

                    // memorize the actual row number for the current tab
                    tabRows.put("" + tabs.getTabCount(), new Integer(row));

                    row = START_ROW;
                }      
                totalAssessableTime += assessableTime;

            ttIndex++;
        }   // for
        
        String bold = "<b>";
        String boldEnd = "</b>";
        // Header labels, Save button and sum line are created once per tab by selecting each tab
        // before creating its components.
        if (tabs != null) {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                int column = 0;
                int assColumn = 0;
                tabs.select( i );

                // Tabs
                component = createViewComponent((byte) 6, "Tabs", 0, 0, 9, 1);
                component.setBackgroundColor(0xebebeb); 

                component = createViewComponent((byte) 1, "DateLabel", column, 2, 1, 1);
                ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "Date" ) + boldEnd );
                // Header columns advance by 2 over each label and its spacer, matching the data
                // rows; assColumn records where the AssessableTime header sits so the total lines
                // up under it.
                column += 2;
                if (showTTDetailedData) {
                    component = createViewComponent((byte) 1, "ProjectLabel", column, 2, 1, 1);
                    ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "Project" ) + boldEnd);
                    column += 2;
                }
                component = createViewComponent((byte) 1, "EmployeeLabel", column, 2, 1, 1);
                ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "Employee" ) + boldEnd);
                column += 2;
                if (showTTDetailedData) {
                    component = createViewComponent((byte) 1, "BeginLabel", column, 2, 1, 1);
                    ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "Begin" ) + boldEnd);
                    column += 2;
                    component = createViewComponent((byte) 1, "EndLabel", column, 2, 1, 1);
                    ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "End" ) + boldEnd);
                    column += 2;
                }
                component = createViewComponent((byte) 1, "TimeLabel", column, 2, 1, 1);
                ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "Time" ) + boldEnd);
                column += 2;
                component = createViewComponent((byte) 1, "AssessableTimeLabel", column, 2, 1, 1);
                ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "AssessableTime" ) + boldEnd);
                assColumn = column;
                column++;
                component = createViewComponent((byte) 1, "CheckedLabel", column, 2, 1, 1);
                ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "Checked" ) + boldEnd);
                column++;
                if (showTTDetailedData) {
                    component = createViewComponent((byte) 1, "InternalNoteLabel", column, 2, 1, 1);
                    ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "InternalNote" ) + boldEnd);
                    column++;
                }
                
                column = 0;
                component = createViewComponent((byte) 1, "JobLabel", column, 3, 1, 1);
                ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "Job" ) + boldEnd);
                column += 2;

                component = createViewComponent((byte) 1, "NoteLabel", column, 3, 1, 1);
                ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "Note" ) + boldEnd);
                column++;

                
                // Each tab gets its own Save button; the SetChecked button exists only in the
                // layout without tabs.
                component = createViewComponent( (byte) 2, "Save", 0, 1, 1, 1 );
                ((LabelComponent)component).setCaption( application.getCaption( "TrackAssessableTimeView", "Save" ) );
                ((ButtonComponent)component).setOnAction( "actionEvent:Save" );
                
                int tabRow = row;
                // Tab i's last row was recorded when tab i+2 was added, under the count i+2; with
                // START_ROW 5 and 3 per tab, tab 0 fills rows 5 to 10 and stores 11, so its sum
                // goes on row 12, while the last tab has no entry and uses the current row.
                if (tabRows.containsKey("" +  (i + 2))) {
                    tabRow = tabRows.get("" + (i + 2)).intValue();
                }
                
                component = createViewComponent((byte) 1, "Sum", 0, tabRow + 1, 1, 1);
                ((LabelComponent)component).setCaption(application.getCaption("Chart", "TotalSum"));              
                component = createViewComponent((byte) 1, "AssessableTime", assColumn, tabRow + 1, 1, 1);
                String assessableTimeString = StringUtils.formatDuration(totalAssessableTime, 2, hoursFormat);
                ((LabelComponent)component).setCaption("     " + assessableTimeString + " h");

            }   // for         

            // Returns to the tab that was open when Save was pressed.
            tabs.select( currentTab );

            // Marks the freshly filled values as unchanged so that saveSingle's hasChanged checks
            // pick up only the user's edits.
            document.setUnchanged();
        }
        else {
            int column = 0;
            int assColumn = 0;

            component = createViewComponent((byte) 1, "DateLabel", column, 2, 1, 1);
            ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "Date" ) + boldEnd);
            column += 2;
            if (showTTDetailedData) {
                component = createViewComponent((byte) 1, "ProjectLabel", column, 2, 1, 1);
                ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "Project" ) + boldEnd);
                column += 2;
            }
            component = createViewComponent((byte) 1, "EmployeeLabel", column, 2, 1, 1);
            ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "Employee" ) + boldEnd);
            column += 2;
            if (showTTDetailedData) {
                component = createViewComponent((byte) 1, "BeginLabel", column, 2, 1, 1);
                ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "Begin" ) + boldEnd);
                column += 2;
                component = createViewComponent((byte) 1, "EndLabel", column, 2, 1, 1);
                ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "End" ) + boldEnd);
                column += 2;
            }
            component = createViewComponent((byte) 1, "TimeLabel", column, 2, 1, 1);
            ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "Time" ) + boldEnd);
            column += 2;
            component = createViewComponent((byte) 1, "AssessableTimeLabel", column, 2, 1, 1);
            ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "AssessableTime" ) + boldEnd);
            assColumn = column;
            column++;
            component = createViewComponent((byte) 1, "CheckedLabel", column, 2, 1, 1);
            ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "Checked" ) + boldEnd);
            column++;
            if (showTTDetailedData) {
                component = createViewComponent((byte) 1, "InternalNoteLabel", column, 2, 1, 1);
                ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "InternalNote" ) + boldEnd);
                column++;
            }

            column = 0;
            component = createViewComponent((byte) 1, "JobLabel", column, 3, 1, 1);
            ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "Job" ) + boldEnd);
            column += 2;

            component = createViewComponent((byte) 1, "NoteLabel", column, 3, 1, 1);
            ((LabelComponent)component).setCaption( bold + application.getCaption( "TrackAssessableTimeView", "Note" ) + boldEnd);
            column++;


            component = createViewComponent( (byte) 2, "Save", 0, 1, 1, 1 );
            ((LabelComponent)component).setCaption( application.getCaption( "TrackAssessableTimeView", "Save" ) );
            ((ButtonComponent)component).setOnAction( "actionEvent:Save" );

            component = createViewComponent( (byte) 2, "SetChecked", 2, 1, 1, 1 );
            ((LabelComponent)component).setCaption( application.getCaption( "TrackAssessableTimeView", "SetChecked" ) );
            ((ButtonComponent)component).setOnAction( "actionEvent:SetChecked" );
            
            // Without tabs, tab is null here and the total sits one row below the last element's
            // note row.
            component = createViewComponent((byte) 1, "Sum", 0, row + 1, 1, 1, tab);
            ((LabelComponent)component).setCaption(application.getCaption("Chart", "TotalSum"));              
            component = createViewComponent((byte) 1, "AssessableTime", assColumn, row + 1, 1, 1, tab);
            String assessableTimeString = StringUtils.formatDuration(totalAssessableTime, 2, hoursFormat);
            ((LabelComponent)component).setCaption("     " + assessableTimeString + " h");
             
            document.setUnchanged();
        }
        // Install listener for user actions
        setActionListener( new ExtendedActionListener() {

            public void actionPerformed( ActionEvent e ) throws Exception {
           
                // Save remembers the selected tab, writes the edits, and rebuilds the grid from
                // the same entry documents.
                if( e.getActionCommand().equals( "Save" ) ) {
                    
                    if( tabs != null ) {
                        currentTab = tabs.getSelectedTabIndex();
                    }
                    
                    saveSingle();
                    install();                                        
                }
                else if( e.getActionCommand().equals( "SetChecked" ) ) {
                    
                    // SetChecked sets every Checked_ value in the exchange document to true and
                    // redraws; the entries themselves change only when Save follows.
                    int size = document.size();
                    for (int i = 0; i < size; i++) {
                        String name = document.getName(i);
                        if (name.startsWith("Checked_")) {
                            document.setValue(name, true);
                        }
                    }
                    redisplay();
                }
            }
            
        });        
        
    } // installSingle

    
    /**
     * Saves modifications to time trackings.
     * @throws DatastoreException
     * @throws ApplicationException 
     */
    private void saveSingle() throws DatastoreException, ApplicationException {
        
        // Holds the Job values of entries whose assessable time was written; only these reach
        // updateJobs, so edits to notes or checked flags alone trigger no job recalculation.
        Set<String> changedJobs = new HashSet();
        
        //store time trackings with their date (also taking into account periods without separate date)
        Hashtable<SimpleCompoundComparable, Document> timeTrackingForPeriod = new Hashtable();
        Hashtable<SimpleCompoundComparable, Integer> indexForPeriod = new Hashtable();
        TreeMap<SimpleCompoundComparable, DependentTimePeriod> sortingMap = new TreeMap();
        
        // Latest end over all periods of all loaded entries, with Date used when a period has no
        // end; updateJobs stores it as each changed job's ModificationDate.
        DateTime latestTTDate = null;
        
        for( int i = 0; i < timeTrackings.getDocumentCount(); i++ ) {
            Document timeTracking = timeTrackings.getDocument( i );
            TimeTracking util = new TimeTracking(timeTracking);
            
            for (int j = 0; j < util.getPeriodCount(); j++) {
                DependentTimePeriod dtPeriod = util.getDependentPeriod(j);
                
                DateTime start = null;
                DateTime end = null;
                if (dtPeriod.getStart() != null) {
                    start = dtPeriod.getStart();
                }
                else {
                    start = timeTracking.dateValue("Date");
                }
                if (dtPeriod.getEnd() != null) {
                    end = dtPeriod.getEnd();
                }
                else {
                    end = timeTracking.dateValue("Date");
                }
                
                if (latestTTDate == null) {
                    latestTTDate = new DateTime(end);
                }
                else if (latestTTDate.compare(end) < 0) {
                        latestTTDate = new DateTime(end);
                }
                
                // The order built here has to match installSingle's, because counter i below must
                // equal the ttIndex used there for the same period.
                if (start != null && dtPeriod.getName()!= null) {
                    SimpleCompoundComparable key = new SimpleCompoundComparable(start, dtPeriod.getName(), new Integer(sortingMap.size()));
                    timeTrackingForPeriod.put(key, timeTracking);
                    indexForPeriod.put(key, new Integer(j));
                    sortingMap.put(key, dtPeriod);
                }
            }   // for
            
        }   // for
        
        // i mirrors installSingle's ttIndex and rises once per map entry at the end of the loop
        // body.
        int i = 0;
        int j = 0;
        

        for (Iterator iterator = sortingMap.keySet().iterator(); iterator.hasNext();) {            
            SimpleCompoundComparable key = (SimpleCompoundComparable) iterator.next();
            Document timeTracking = timeTrackingForPeriod.get(key);
            j =  indexForPeriod.get(key).intValue();
            
            
            TimeTracking util = new TimeTracking(timeTracking);

            boolean changes = false;
            boolean noteChanges = false;
            boolean intNoteChanges = false;
            boolean checkedChanged = false;

            // check for assessable time modifications       
            if( document.getValue( "AssessableTime_" + i + "_" + j ).hasChanged() ) {
                // Negative input is stored as 0.0; an entered -1.5 is saved as 0.
                if( document.doubleValue("AssessableTime_" + i + "_" + j) < 0.0 ) {
                    // set 0 if value is negativ
                    TimeTracking.updateAssessableTime( timeTracking, j, 0.0 );
                }
                else{
                    TimeTracking.updateAssessableTime(timeTracking, j, document.doubleValue( "AssessableTime_" + i + "_" + j ) );
                }
                changes = true;
            }

            // check for checked modifications
            if( document.getValue( "Checked_" + i + "_" + j ).hasChanged() ) {
                // Checked is one flag per entry, so when several periods of an entry were toggled,
                // the last one visited decides it.
                timeTracking.setValue("Checked", document.booleanValue("Checked_" + i + "_" + j));
                checkedChanged = true;
            }

            // check for note changes
            String entryNote = document.stringValue("Note_" + i + "_" + j);
            // A note counts as changed when the edited text differs from the stored one, including
            // when exactly one side is null.
            if (entryNote != null && !entryNote.equals(util.getNote(j)) ||
                    entryNote == null && util.getNote(j) != null) {
                noteChanges = true;
            }
            // check for internal note changes
            if (document.hasValue("InternalNote_" + i + "_" + j)) {
                String entryIntNote = document.stringValue("InternalNote_" + i + "_" + j);
                // The stored internal note is unescaped first so it compares with the edited text,
                // which was unescaped for display.
                if (entryIntNote != null && !entryIntNote.equals(unescapeNote(util.getInternalNote(j))) ||
                        entryIntNote == null && util.getInternalNote(j) != null) {
                    intNoteChanges = true;
                }
            }

            // Time and checked changes share one save; only time changes add the job for
            // recalculation.
            if (changes || checkedChanged) {
                timeTracking.save( true );    
                if (changes) {
                    changedJobs.add(timeTracking.stringValue("Job"));
                }
            }
            
            if (noteChanges) {
                // note is always stored as a whole, but each period has its own note
                // therefore: the whole old note must be read out, then the parts of the individual 
                // periods must be appended newly

                // read out all old notes and replace the element meant by the current period              
                List<String> periodNoteList = new ArrayList();
                // Period notes are kept as one text joined by real line breaks, so every period's
                // old note is collected, a missing one as empty, and only slot j is replaced.
                for (int pc = 0; pc < util.getPeriodCount(); pc++) {
                    String n = util.getDependentPeriod(pc).getNote();
                    if (n == null) {
                        n = "";
                    }
                    periodNoteList.add(n);
                }
                String notePeriod = document.stringValue("Note_" + i + "_" + j);
                if (notePeriod == null) {
                    notePeriod = "";
                }
                // Backslashes are doubled before breaks become backslash-n, so a typed backslash
                // can't later be read as part of a break; text a, backslash, b, break, c becomes
                // a, two backslashes, b, backslash, n, c.
                notePeriod = StringUtils.change("\\", "\\\\", notePeriod);
                notePeriod = StringUtils.change("\n", "\\n", notePeriod);

                periodNoteList.set(j, notePeriod);

                String extendedNoteString = null;
                // Joining with real line breaks is why breaks inside a note had to be escaped: an
                // unescaped one would split off an extra period note.
                String noteString = CollectionUtils.toString(periodNoteList, "\n");

                // check if the note has to be stored into an extended note (note longer than property size) 
                int size = 50;
                // The Note field keeps at most its Size property, 50 when unset, and the rest goes
                // to a linked extended note; a 120-character note keeps 50 characters here and
                // hands 70 to the FurtherNote document.
                if (timeTracking.getProperty("Note", "Size") != null) {
                    size = timeTracking.getProperty("Note", "Size").intValue();
                }
                if (noteString.length() > size) {
                    String notePart = noteString.substring(0, size);
                    extendedNoteString = noteString.substring(size);
                    timeTracking.setValue("Note", notePart);
                }
                else {
                    timeTracking.setValue("Note", noteString);
                }

                // save the extended note value
                if (extendedNoteString != null) {
                    // The overflow is passed to ExtendedNote.createNote together with the current
                    // FurtherNote link of the entry.
                    ExtendedNote.createNote(application, new DocumentLink(timeTracking), 
                            (DocumentLink) timeTracking.documentLinkValue("FurtherNote"), 
                            extendedNoteString, "ExtendedNote", "FurtherNote");
                }
                else {
                    // A note that fits again drops any old extended note: the linked document is
                    // deleted, the link is reset and the entry saved; an access failure ends the
                    // save as an ApplicationException.
                    if (timeTracking.hasValue("FurtherNote")) {
                        DocumentLink extendedNote = timeTracking.documentLinkValue("FurtherNote");
                        if (extendedNote != null) {
                            extendedNote.setAccessControl(false);
                            try {
                                application.getDocument(extendedNote).delete(true, true, ArchiveManagerContainer.DEFAULT);
                                timeTracking.setValue("FurtherNote", new Value( (byte) 8));
                                timeTracking.save(true);
                            }
                            catch(AccessException ex) {
                                throw new ApplicationException(ex);
                            }
                        }
                    }
                }

                timeTracking.save( true );
            }   // if (noteChanges)
            
            if (intNoteChanges) {
                    // internal note is always stored as a whole, but each period has its own internal note
                    // therefore: the old internal notes must be read out and the element meant by
                    // the current period must be replaced
                    String notePeriod = document.stringValue("InternalNote_" + i + "_" + j);
                    if (notePeriod == null) {
                        notePeriod = "";
                    }
                    notePeriod = StringUtils.change("\\", "\\\\", notePeriod);
                    notePeriod = StringUtils.change("\n", "\\n", notePeriod);

                    // The internal note is rewritten only when the entry already has one;
                    // otherwise nothing is written, though the entry is still saved.
                    if (timeTracking.hasValue("InternalNote") ) {
                        StringList oldNote = new StringList("\n");
                        for (int pc = 0; pc < util.getPeriodCount(); pc++) {
                            if (pc != j) {
                                oldNote.add(util.getDependentPeriod(pc).getInternalNote());
                            }
                            else {
                                oldNote.add(notePeriod);
                            }   // else
                        }   // for
                        
                        timeTracking.setValue("InternalNote", oldNote.toString());
                    }
                    timeTracking.save(true);
            }   // if (intNoteChanges)
           i++; 
        }   // for
           
        // Job recalculation runs once, after all entries are written.
        updateJobs(changedJobs, latestTTDate);
        
    } // saveSingle    
    
    
    /**
     * Display data consolidated by jobs.
     * The assessable time for the complete job can be modified.
     */
    private void installSum() {

        // Each job takes one grid row: optional project, job description, employee, planned time,
        // tracked time and an editable assessable time. Jobs appear in jobNames order, and jobs
        // sharing a description follow their order in jobsForName.
        ViewComponent component = null;
        int row = START_ROW;

        // read out customization
        Document config = projectile.getCustomization( "Projectile" );
        
        boolean showTTDetailedData = false;
        if (config != null && config.hasValue("AssessableTime_TT_DetailedData") && config.booleanValue("AssessableTime_TT_DetailedData")) {
            showTTDetailedData = true;
        }
        
        boolean decimalDurationDisplay = false;
        if (config != null && config.hasValue("AssessableTime_DecimalDuration")
                && config.booleanValue("AssessableTime_DecimalDuration")) {
            decimalDurationDisplay = true;
        }
               
        // Counts jobs across all descriptions to decide on tabs, with the same threshold as the
        // per-period view.
        int elementCounter = 0;
        // look for all jobs
        for( int i = 0; i < jobNames.size(); i++ ) {
            String jobName = jobNames.get( i ).stringValue();
            Vector jobs = jobsForName.get( jobName );
            
            for( int j = 0; j < jobs.size(); j++ ){
                elementCounter++;
            }   // for
            
        }
        
        // look up if the data should be displayed on different tabs
        String tab = null;
        String tabCaption = null;
        if (elementCounter > maxElementsPerTab) {
            tab = "a";
            tabCaption = application.getCaption( "TrackAssessableTimeView", "Elements" ) + " 1-" + maxElementsPerTab;
            tabs = new DocumentBasedTabs( new DocumentImpl( application ), AllTab.NONE, this );
            tabs.addTab( tab, tabCaption );
        } 
        
        
        int actualElement = 0; 
        for( int i = 0; i < jobNames.size(); i++ ) {

            String jobName = jobNames.get( i ).stringValue();
            Vector jobs = jobsForName.get( jobName );


            for( int j = 0; j < jobs.size(); j++ ){
                actualElement++;

                Document job = (Document)jobs.elementAt( j );
                // A fresh link to the job is the key into jobData, so it has to match the link
                // prepareSum stored for that job.
                DocumentLink jobLink = new DocumentLink( job );

                int column = 0;


                if( showTTDetailedData ) {
                    // show project (optional)
                    component = createViewComponent( (byte) 1, "Project_" + i + "_" + j, column++, row, 1, 1, tab );
                    if( job != null && ! job.getValue( "Project" ).isNull() ) {
                        DocumentLink projectLink = job.documentLinkValue( "Project" );
                        projectLink.setAccessControl( false );
                        String projectCaption = application.getCaption( projectLink, false );
                        if( projectCaption.length() > maxDescriptionLength - 5 )  {
                            projectCaption = projectCaption.substring( 0, maxDescriptionLength - 5 ) + "... ";
                        } 
                        ((LabelComponent)component).setCaption( projectCaption );    
                    }
                    // add a space
                    component = createViewComponent( (byte) 1, "ProjectSpace_" + i + "_" + j, column++, row, 1, 1, tab );
                    ((LabelComponent)component).setCaption( " " );
                }

                component = createViewComponent( (byte) 1, "JobLabel_" + i + "_" + j, column++, row, 1, 1, tab );
                ((LabelComponent)component).setCaption( jobName  );    

                // add a space
                component = createViewComponent((byte) 1, "JobSpace_" + i + "_" + j, column++, row, 1, 1, tab);
                ((LabelComponent)component).setCaption( "  " );

                // show and add employee                
                component = createViewComponent( (byte) 1, "EmployeeLabel_" + i + "_" + j, column++, row, 1, 1, tab );
                String employeeName = "";
                // The employee caption is read without access control; a job without an Employee
                // shows an empty label.
                if( ! job.getValue( "Employee" ).isNull() ) {
                    DocumentLink employeeLink = job.documentLinkValue( "Employee" );
                    employeeLink.setAccessControl( false );
                    employeeName = application.getCaption( employeeLink, false );     
                }
                ((LabelComponent)component).setCaption( employeeName );    

                // add a space
                component = createViewComponent((byte) 1, "EmployeeSpace_" + i + "_" + j, column++, row, 1, 1, tab);
                ((LabelComponent)component).setCaption( "  " );

                // Values follow jobData's layout: times[1] is the editable assessable sum,
                // times[2] the planned time and times[0] the tracked time.
                double[] times = jobData.get( jobLink );
                try {
                    Value timeValue = new Value(times[1]);
                    // A DuplicateValueException here leaves the earlier value and its properties
                    // in place.
                    document.addValue( "JobAssessableTime_" + i + "_" + j, timeValue, false );
                    if (! decimalDurationDisplay) {
                        document.setProperty( "JobAssessableTime_" + i + "_" + j, "SubType", new Value( "DURATION" ) );
                        document.setProperty( "JobAssessableTime_" + i + "_" + j, "ShowDays", new Value( false ) );
                    }
                    else {
                        document.setProperty( "JobAssessableTime_" + i + "_" + j, "Precision", new Value( 2 ) );
                        document.setProperty( "JobAssessableTime_" + i + "_" + j, "Unit", new Value( "h" ) );
                    }
                 }
                 catch( DuplicateValueException ex ) {}           
            
                 DurationDisplayStyle hoursFormat = DurationDisplayStyle.CLASSIC;
                 if (decimalDurationDisplay) {
                     hoursFormat = DurationDisplayStyle.INDUSTRIAL;
                 }

                // show and add PlannedTime    
                component = createViewComponent( (byte) 1, "JobPlannedTimeLabel_" + i + "_" + j, column++, row, 1, 1, tab );
                Value plannedTimeValue = new Value(times[2]);
                String plannedTimeString = StringUtils.formatDuration(plannedTimeValue.doubleValue(), 2, hoursFormat);
                ((LabelComponent)component).setCaption( plannedTimeString ); 

                // add a space
                component = createViewComponent((byte) 1, "JobPlannedTimeSpace_" + i + "_" + j, column++, row, 1, 1, tab);
                ((LabelComponent)component).setCaption( " h " );

                // show and add Time    
                component = createViewComponent( (byte) 1, "JobTimeLabel_" + i + "_" + j, column++, row, 1, 1, tab );
                Value timeValue = new Value(times[0]);
                String timeString = StringUtils.formatDuration(timeValue.doubleValue(), 2, hoursFormat);
                ((LabelComponent)component).setCaption( timeString );    

                // add a space
                component = createViewComponent((byte) 1, "JobTimeSpace_" + i + "_" + j, column++, row, 1, 1, tab);
                ((LabelComponent)component).setCaption( " h " );

                // The edit field binds to JobAssessableTime_i_j and is seven text columns wide;
                // saveSum compares its value against times[1].
                component = createViewComponent( (byte) 3, "JobAssessableTime_" + i + "_" + j, column++, row, 1, 1, tab );
                ((FieldComponent)component).setTextColumns( 7 );  

                row++;

                // check if data has to be distributed over several tabs
                if( tab != null && actualElement % maxElementsPerTab == 0 ) {
                    tab = "" + actualElement;
                    tabCaption = application.getCaption( "TrackAssessableTimeView", "Elements" ) + " " + (actualElement + 1) + "-" + ( actualElement + maxElementsPerTab );
                    tabs.addTab( tab, tabCaption );

                    row = START_ROW;
                }
            }   // for

        }   // for

        
        if (tabs != null) {
            // Each tab gets the tab strip, plain header labels and a Save button; this layout has
            // no sum line.
            for (int i = 0; i < tabs.getTabCount(); i++) {
                tabs.select( i );
                int column = 0;

                // Tabs
                component = createViewComponent((byte) 6, "Tabs", 0, 0, 5, 1);
                component.setBackgroundColor(0xebebeb); 

                if( showTTDetailedData ) {
                    component = createViewComponent((byte) 1, "ProjectLabel", column, 2, 1, 1);
                    ((LabelComponent)component).setCaption(application.getCaption("TrackAssessableTimeView", "Project"));
                    column += 2;
                }
                
                component = createViewComponent((byte) 1, "JobLabel", column, 2, 1, 1);
                ((LabelComponent)component).setCaption(application.getCaption("TrackAssessableTimeView", "Job"));
                column += 2;

                component = createViewComponent((byte) 1, "EmployeeLabel", column, 2, 1, 1);
                ((LabelComponent)component).setCaption(application.getCaption("TrackAssessableTimeView", "Employee"));
                column += 2;

                component = createViewComponent((byte) 1, "PlannedTimeLabel", column, 2, 1, 1);
                ((LabelComponent)component).setCaption(application.getCaption("TrackAssessableTimeView", "PlannedTime"));
                column += 2;

                component = createViewComponent((byte) 1, "TrackedTimeLabel", column, 2, 1, 1);
                ((LabelComponent)component).setCaption(application.getCaption("TrackAssessableTimeView", "TrackedTime"));
                column += 2;

                component = createViewComponent((byte) 1, "AssessableTimeLabel", column, 2, 1, 1);
                ((LabelComponent)component).setCaption(application.getCaption("TrackAssessableTimeView", "AssessableTime"));
                column += 2;

                // button for modifications to be saved
                component = createViewComponent( (byte) 2, "Save", 0, 1, 1, 1 );
                ((LabelComponent)component).setCaption( application.getCaption( "TrackAssessableTimeView", "Save" ) );
                ((ButtonComponent)component).setOnAction( "actionEvent:Save" );


            }   // for

            
            tabs.select( currentTab );
        }
        else {

            int column = 0;
        
            if( showTTDetailedData ) {
                component = createViewComponent( (byte) 1, "ProjectLabel", column, 2, 1, 1 );
                ((LabelComponent)component).setCaption( application.getCaption( "TrackAssessableTimeView", "Project" ) );
                column += 2;
            }
            
            component = createViewComponent( (byte) 1, "JobLabel", column, 2, 1, 1 );
            ((LabelComponent)component).setCaption( application.getCaption( "TrackAssessableTimeView", "Job" ) );
            column += 2;


            component = createViewComponent((byte) 1, "EmployeeLabel", column, 2, 1, 1);
            ((LabelComponent)component).setCaption( application.getCaption( "TrackAssessableTimeView", "Employee" ) );
            column += 2;

            component = createViewComponent((byte) 1, "PlannedTimeLabel", column, 2, 1, 1);
            ((LabelComponent)component).setCaption( application.getCaption( "TrackAssessableTimeView", "PlannedTime" ) );
            column += 2;

            component = createViewComponent((byte) 1, "TimeLabel", column, 2, 1, 1);
            ((LabelComponent)component).setCaption( application.getCaption( "TrackAssessableTimeView", "Time" ) );
            column += 2;

            component = createViewComponent((byte) 1, "AssessableTimeLabel", column, 2, 1, 1);
            ((LabelComponent)component).setCaption( application.getCaption( "TrackAssessableTimeView", "AssessableTime" ) );
            column += 2;

            // button for modifications to be saved
            component = createViewComponent( (byte) 2, "Save", 0, 1, 1, 1 );
            ((LabelComponent)component).setCaption( application.getCaption( "TrackAssessableTimeView", "Save" ) );
            ((ButtonComponent)component).setOnAction( "actionEvent:Save" );

        }
        // Install listener for user actions
        setActionListener( new ExtendedActionListener() {

            public void actionPerformed( ActionEvent e ) throws Exception {
           
                // After saving, prepareSum reloads the per-job sums from the stored entries before
                // install, so the grid shows the new totals.
                if( e.getActionCommand().equals( "Save" ) ) {
                    
                    if( tabs != null ) {
                        currentTab = tabs.getSelectedTabIndex();
                    }
                    
                    saveSum();

                    prepareSum();
                    install();
                
                }                
            }
            
        });                
        
    } // installSum

    
  /**
   * saves the modifications for the assessable times per job, taken out by SUM view
   *
   */
  private void saveSum() throws DatastoreException, ApplicationException {
     


    // Walks jobNames and jobsForName in the same order as installSum, so each index pair i, j
    // finds the same job's field; only changed fields go to updateSum, together with the old sum
    // from jobData.
    for(int i = 0; i < jobNames.size(); i++ ) {

      String jobName = jobNames.get( i ).stringValue();
      Vector jobs = jobsForName.get( jobName );

      for(int j = 0; j < jobs.size(); j++ ){
        Document job = (Document)jobs.elementAt( j );
        DocumentLink jobLink = new DocumentLink( job );

        double times[] = jobData.get( jobLink );
        if( document.getValue( "JobAssessableTime_" + i + "_" + j ).hasChanged() ) {

          double assessableTime = document.doubleValue("JobAssessableTime_" + i + "_" + j);
          updateSum(jobLink, assessableTime, times[1]);

        }
      } // for
    }   // for      
  }   // saveSum

  

    /**
     * Updates the assessable time of a job by multiple time trackings.
     * 
     * @param jobLink
     * @param assessableTime
     * @param assessableTimeOld
     * @throws ApplicationException
     * @throws DatastoreException 
     */
    private void updateSum( DocumentLink jobLink, double assessableTime, double assessableTimeOld ) throws DatastoreException, ApplicationException {

        // Spreads a changed job total over all periods of the job's entries. A decrease first
        // takes an even cut that zeroes periods too small to give their share. A correction pass
        // then spreads any gap left between the stored and the wanted total evenly.
        Set<String> changedJobs = new HashSet();
        ValueList tts = timeTrackingsForJob.get( jobLink );

        // A negative total is treated as 0.0.
        if( assessableTime < 0.0 ) {
            assessableTime = 0.0;
        }

        // modifier is the change; an old 6 h and a new 3 h give -3, which the branch below handles
        // as a 3 h cut.
        double modifier = assessableTime - assessableTimeOld;
        int counter = 0;
        
        if( modifier < 0.0 ){
        //reduce the time for the average increments

            modifier = modifier * (-1);

            // Groups periods by assessable time, each key being a time and its value the number of
            // periods holding it; counter ends as the total period count.
            Hashtable<Double, Integer> timeMap = new Hashtable();            

            for( int i = 0; i < tts.size(); i++ ) {
                try {
                    DocumentLink ttLink = tts.get( i ).documentLinkValue();
                    Document timeTracking = application.getDocument( ttLink, false );
                    TimeTracking util = new TimeTracking(timeTracking);
                    
                    for (int j = 0; j < util.getPeriodCount(); j++) {
                        counter++;
                        
                        Double timeIndex = new Double(util.getAssessableTime( j ));
                        Integer timeCounter = timeMap.get(timeIndex);
                        if (timeCounter == null) {
                            timeMap.put(timeIndex, new Integer(1));
                        }
                        else {
                            timeMap.put(timeIndex, new Integer(timeCounter.intValue() + 1));
                        }
                    }   // for                   
                }
                catch( AccessException ex) {}
            }

            boolean insufficientTimesFound = false;

            // Each pass removes one group whose time is below the even share and takes its whole
            // time from the cut, then starts over, ending when no group is below the share.
            // Periods 0.5, 2.5 and 3.0 with a 3 h cut give a share of 1; the 0.5 group is removed,
            // leaving 2.5 h over 2 periods, a share of 1.25 that both can give.
            while (true) {
                insufficientTimesFound = false;
                double localModifier = 0.0;
                if (counter > 0) {
                    localModifier = modifier / counter;
                }

                // Hashtable key order is unspecified, so which small group is removed first can
                // vary, but every removal raises the share and the next pass rechecks all
                // remaining groups.
                Enumeration timeAmounts = timeMap.keys();

                while( timeAmounts.hasMoreElements() ) {
                    Double time = (Double) timeAmounts.nextElement();
                    if( time < localModifier ) {
                        int localCounter = timeMap.get(time).intValue();
                        counter = counter - localCounter;
                        modifier = modifier - (localCounter * time.doubleValue()); 
                        localModifier = 0.0;
                        if (counter > 0) {
                            localModifier = modifier / counter;
                        }
                        insufficientTimesFound = true;
                        timeMap.remove(time);
                        break;
                    }
                }

                if( ! insufficientTimesFound ) {
                    if (counter > 0) {
                        // The per-period cut applies to every period, and those holding less drop
                        // to 0.0, which includes every removed group; in the example 0.5 becomes
                        // 0, 2.5 becomes 1.25 and 3.0 becomes 1.75, summing to 3.
                        modifier = modifier / (double)counter;                    
                    }
                    for( int i = 0; i < tts.size(); i++ ) {

                        try {
                            DocumentLink ttLink = tts.get( i ).documentLinkValue();
                            Document timeTracking = application.getDocument( ttLink, false );
                            TimeTracking util = new TimeTracking(timeTracking);
                            for (int j = 0; j < util.getPeriodCount(); j++) {
                                if( util.getAssessableTime( j ) < modifier ){
                                    TimeTracking.updateAssessableTime(timeTracking, j, 0.0);
                                }
                                else {
                                    TimeTracking.updateAssessableTime(timeTracking, j, util.getAssessableTime( j ) - modifier);                   
                                }
                            }   // for
                            // Each entry is saved once all of its periods are updated.
                            timeTracking.save( true );                        

                            changedJobs.add(timeTracking.stringValue("Job"));
                        }
                        catch( AccessException ex) {}
                    }                    
                    break;
                }   // if( ! insufficientTimesFound )
            }   // while  (true)

        }
        else {
            for( int i = 0; i < tts.size(); i++ ) {
                try {
                    DocumentLink ttLink = tts.get( i ).documentLinkValue();
                    Document timeTracking = application.getDocument( ttLink, false );
                    TimeTracking util = new TimeTracking(timeTracking);
                    // counter here becomes the total number of periods over all of the job's
                    // entries.
                    counter += util.getPeriodCount();                    
                }
                catch( AccessException ex) {}
            }
            
            modifier = 0.0;
            if (counter > 0) {
                modifier = modifier / (double)counter;
            }
            for( int i = 0; i < tts.size(); i++ ) {

                try {
                    DocumentLink ttLink = tts.get( i ).documentLinkValue();
                    Document timeTracking = application.getDocument( ttLink, false );
                    TimeTracking util = new TimeTracking(timeTracking);

                    for (int j = 0; j < util.getPeriodCount(); j++) {
                        TimeTracking.updateAssessableTime( timeTracking, j, util.getAssessableTime( j ) + modifier );                   
                    }   // for
                    timeTracking.save( true );                        
                    changedJobs.add(timeTracking.stringValue("Job"));                    
                }
                catch( AccessException ex) {}
            }
        }
        
        // Re-reads the stored total after the first pass to see what is still missing.
        double assessableTimeNow = 0.0;
        for( int i = 0; i < tts.size(); i++ ) {
            try {
                DocumentLink ttLink = tts.get( i ).documentLinkValue();
                Document timeTracking = application.getDocument( ttLink, false );
                TimeTracking util = new TimeTracking(timeTracking);
                assessableTimeNow = assessableTimeNow + util.getAssessableTime();                
            }
            catch( AccessException ex) {}
        }

        // determine latest date of the time trackings for the current job
        DateTime latestTTDate = null;
            
        // When the wanted total isn't met exactly, the gap is spread evenly over counter periods
        // and lowered values are floored at 0.0; for an increase this pass carries the whole
        // change, so 6 h raised to 9 h over 3 periods adds 1 h to each.
        if (assessableTimeNow != assessableTime) {
            modifier = assessableTime - assessableTimeNow;
            if (counter > 0) {
                modifier = modifier / (double) counter;
            }
            for (int i = 0; i < tts.size(); i++) {
                try {
                    DocumentLink ttLink = tts.get(i).documentLinkValue();
                    Document timeTracking = application.getDocument(ttLink, false);
                    TimeTracking util = new TimeTracking(timeTracking);

                    for (int j = 0; j < util.getPeriodCount(); j++) {
                        DependentTimePeriod dtPeriod = util.getDependentPeriod(j);

                        DateTime end = null;
                        if (dtPeriod.getEnd() != null) {
                            end = dtPeriod.getEnd();
                        } 
                        else {
                            end = timeTracking.dateValue("Date");
                        }
                                        
                        // The latest period end, or Date when unset, is gathered only in this
                        // correction pass, so latestTTDate stays null and updateJobs leaves
                        // ModificationDate alone when no correction runs.
                        if (latestTTDate == null) {
                            latestTTDate = new DateTime(end);
                        }
                        else if (latestTTDate.compare(end) < 0) {
                            latestTTDate = new DateTime(end);
                        }
                    
                        if (modifier < 0.0 &&
                                util.getAssessableTime(j) > modifier) {

                            double updateTime = util.getAssessableTime(j) + modifier;
                            if (updateTime > 0.0) {
                                TimeTracking.updateAssessableTime(timeTracking, j, updateTime);                            
                            }
                            else {
                                TimeTracking.updateAssessableTime(timeTracking, j, 0.0);
                            }
                            timeTracking.save(true);
                            changedJobs.add(timeTracking.stringValue("Job"));
                        } 
                        else if (modifier > 0.0) {
                            double updateTime = util.getAssessableTime(j) + modifier;
                            if (updateTime > 0.0) {
                                TimeTracking.updateAssessableTime(timeTracking, j, updateTime);
                            }
                            else {
                                TimeTracking.updateAssessableTime(timeTracking, j, 0.0);
                            }
                            timeTracking.save(true);
                            changedJobs.add(timeTracking.stringValue("Job"));
                        }
                    }   // for
                }
                catch( AccessException ex) {
                    //no action
                }
            }
        }
        
        updateJobs(changedJobs, latestTTDate);
    }


    /**
     * Selects information for time trackings and organizes it, in order to ease display in installSum().
     * 
     */
    private void prepareSum() {
                
        // Rebuilds every per-job table from scratch, so calling it again after a save yields fresh
        // totals.
        timeTrackingsForJob = new Hashtable();
        jobsForName = new Hashtable();
        jobData = new Hashtable();
        jobNames = new ValueListImpl( application );
        // The sorting is set on the empty list before any description is added.
        jobNames.sort( new DescriptiveSorting( application ) );
                                        
        Hashtable<String,Document> jobDocuments = new Hashtable();
                
        if( timeTrackings == null ) {
            return;
        }
        
        for( int i = 0; i < timeTrackings.getDocumentCount(); i++ ) {
            
            Document timeTracking = timeTrackings.getDocument( i );
            String jobName = timeTracking.stringValue( "Job" );
            
            // Each distinct Job value is queried once and cached in jobDocuments; a value matching
            // no job or several is reported and its entry skipped, and because nothing is cached
            // for it, each further entry with that value repeats the query and the report.
            if( jobDocuments.get( jobName ) == null ) {                
                Query q = new Query();
                q.setDocumentType( "Job" );
                q.add( Query.exp( "Job", "=", new Value( jobName ) ) );
                
                CollectionDocument jobs = application.performQuery( q );
                
                if( jobs.getDocumentCount() != 1 ) {
                    application.handleException( new ApplicationException( new LocalizedString( "Error", "No Job '$0' found", jobName ) ) );
                    continue;
                }
                
                Document job = jobs.getDocument( 0 );
                jobDocuments.put( jobName, job );

                
                // The description defaults to the job's display name; with the job option it
                // becomes Number plus Description, and with the project option the project's
                // Description is appended, each time with breaks turned into spaces and the text
                // cut to maxDescriptionLength - 5 plus "... ".
                String jobDescription = job.getDisplayName( false );
                
                // read out customization
                Document config = projectile.getCustomization( "Projectile" );

                if (config != null && config.hasValue("AssessableTime_Job_Description") && config.booleanValue("AssessableTime_Job_Description")) {
                    jobDescription = job.stringValue( "Number" );
                    if ( ! job.getValue("Description").isNull()) {
                        jobDescription = jobDescription + " " + job.stringValue("Description");
                    }
                    jobDescription = StringUtils.change("\n", " ", jobDescription);
                    if( jobDescription.length() > maxDescriptionLength - 5 )  {
                        jobDescription = jobDescription.substring( 0, maxDescriptionLength - 5 ) + "... ";
                    } 
                }

                if( config != null && config.hasValue("AssessableTime_Project_Description") && config.booleanValue("AssessableTime_Project_Description")) {
                    try {
                        Document project = job.followLink("Project", false);
                        if (project != null) {
                            if ( ! project.getValue("Description").isNull()) {
                                jobDescription = jobDescription + " " + project.stringValue("Description");
                            }
                            jobDescription = StringUtils.change("\n", " ", jobDescription);
                            if( jobDescription.length() > maxDescriptionLength - 5 )  {
                                jobDescription = jobDescription.substring( 0, maxDescriptionLength - 5 ) + "... ";
                            } 
                        }        
                    }
                    catch( AccessException ex ) {

                    }
                    catch( DatastoreException ex ) {
                        application.log( ex );
                    }
                }
 

                // The description is both the display entry and the key into jobsForName, so jobs
                // with equal descriptions end up in one vector.
                jobNames.add( new Value( jobDescription ), (byte) 1 );
                
                Vector<Document> jobList = jobsForName.get( jobDescription );
                if( jobList == null ) {
                    jobList = new Vector();
                    jobsForName.put( jobDescription, jobList );
                   
                }
                jobList.addElement( job );
            }
            
            Document job = jobDocuments.get( jobName );
            DocumentLink jobLink = new DocumentLink( job );
            
            // Per job, entry links are collected into a list that is given a Date sorting before
            // its first link is added.
            ValueList tts = timeTrackingsForJob.get( jobLink );
            if( tts == null ) {
                tts = new ValueListImpl( application );

                Sorting s = new Sorting( application );
                s.sort( "Date", true );        
                
                tts.sort( s );
                timeTrackingsForJob.put( jobLink, tts );
            }
            tts.add( new Value( new DocumentLink( timeTracking ) ) );

        }   // for
        
        Enumeration jobs = timeTrackingsForJob.keys();
        while( jobs.hasMoreElements() ) {
            DocumentLink jobLink = (DocumentLink)jobs.nextElement();
            ValueList tts = timeTrackingsForJob.get( jobLink );
            
            // time[2] keeps Java's default of 0.0 when the job has no EstimatedTime.
            double[] time = new double[3];
            time[0] = 0.0;
            time[1] = 0.0;
            
            for( int i = 0; i < tts.size(); i++ ) {
                try { 
                    DocumentLink ttLink = tts.get( i ).documentLinkValue();
                    Document timeTracking = application.getDocument( ttLink, false );
                    TimeTracking util = new TimeTracking(timeTracking);

                    // Tracked hours come from the entry's Time field and assessable hours from the
                    // no-argument getAssessableTime; an entry that can't be read counts in neither
                    // sum.
                    time[0] += timeTracking.doubleValue( "Time" );
                    time[1] += util.getAssessableTime();
                }
                catch( AccessException ex ) {
                    // no action
                }
                catch( DatastoreException ex ) {
                    application.log( ex );
                }
            }

            try {
                Document jobDoc = application.getDocument( jobLink, false );
                if( jobDoc != null && ! jobDoc.getValue( "EstimatedTime" ).isNull() ) {
                    time[2] = jobDoc.doubleValue( "EstimatedTime" );
                }
                // A job whose document can't be read gets no jobData entry.
                jobData.put( jobLink, time );
            }
            catch( AccessException ex ) {
                // no action
            }
            catch( DatastoreException ex ) {
                application.log( ex );
            }
        }   // while( jobs.hasMoreElements() )
        
    } // prepareSum

    
    
    
    /**
     * Determines name of employee to a time tracking.
     * 
     * @param timeTracking
     * @return
     */
    protected String getEmployeeName( Document timeTracking ) {
        
        // Returns the display name of the Employee linked from the entry's job, or an empty
        // string. Only found names are cached, so an entry whose job lacks an employee is looked
        // up again every time; read failures go to handleException.
        String employeeName = "";
        Document employee = null;
        String jobKey = timeTracking.stringValue( "Job" );
        
        if( employeeForTimeTracking.containsKey( jobKey )  ) {
            employeeName =  employeeForTimeTracking.get( jobKey );
        }
        else {
            Value jobEmployee = null;
            
            TimeTracking ttUtil = new TimeTracking(timeTracking);
            Document job = null;
            job = ttUtil.getJob();
            if( job != null ) {
                jobEmployee = job.getValue("Employee");
            }
            if( jobEmployee != null && ! jobEmployee.isNull() ) {
                try {
                    employee = application.getDocument( jobEmployee.documentLinkValue() );
                }
                catch( AccessException ex ) {
                    application.handleException( ex );
                }
                catch( DataNotFoundException ex ) {
                    application.handleException( ex );
                }

                if( employee != null ) {
                    employeeName = employee.getDisplayName( false );
                    employeeForTimeTracking.put( jobKey, employeeName );
                }
            }
        }
                 
        return employeeName;
        
    } // getEmployeeName
    

    /**
     * Returns the entry's job through the TimeTracking helper and caches it in the caller's table
     * under the entry's Job value, so later entries of the same job reuse it.
     */
    protected Document getJob( Document timeTracking, Hashtable<String, Document> jobForTimeTracking ) {

        Document job = null;
        String jobKey = timeTracking.stringValue( "Job" );
        
        if( jobForTimeTracking.containsKey( jobKey )  ) {
            job =  jobForTimeTracking.get( jobKey );
        }
        else {
            TimeTracking ttUtil = new TimeTracking(timeTracking);
            job = ttUtil.getJob();
            jobForTimeTracking.put( jobKey, job );            
        }
               
        return job;
        
    } // getJob    
    
    
    /**
     * Recalculates each job named in changedJobs, then the modification dates of their projects.
     * Jobs are loaded by key without access control, and one that can't be read is skipped. A null
     * latestTTDate leaves ModificationDate as it is.
     */
    protected void updateJobs(Set changedJobs, DateTime latestTTDate) {
        
        Set<Document> alteredProjects = new HashSet();
                
        // triggers recalculation for each changed job
        for (Iterator i = changedJobs.iterator(); i.hasNext();) {
            String jobKey = (String) i.next();
            Document jobDoc = null;
            DocumentLink jobLink = new DocumentLink( ".", "Default", "Job", new Value(jobKey)) ;
            jobLink.setAccessControl(false);
            try {
                jobDoc = application.getDocument(jobLink);
            } 
            catch (AccessException ex) {
                // no action
            } 
            catch (DatastoreException ex) {
                application.log(ex);
            }
            if (jobDoc != null) {
                // in a first step: complete updates of job workflow information
                try {
                    // Workflow information is updated before and again after the direct field
                    // changes; errors are logged and don't stop the loop.
                    Job.updateWorkflowInformation(jobDoc);
                } 
                catch (ApplicationException ex) {
                    application.log(ex);
                } 
                catch (DatastoreException ex) {
                    application.log(ex);
                }
                // The direct update runs only when the job has all four of these fields.
                if (jobDoc.hasValue("ModifiedTime") && jobDoc.hasValue("ActualTimeRest") && jobDoc.hasValue("ExternalPriceCache")
                    && jobDoc.hasValue("ModificationDate")) {

                    // Datastore actions are switched off for these writes and switched on again
                    // after the try block, so a logged save error still leaves them on.
                    jobDoc.getDatastore().activateActions(false);
                    jobDoc.setValue("ActualTimeRest", new Value(0));
                    jobDoc.setValue("ActualCostRest", new Value(0));

                    if (latestTTDate != null) {
                        jobDoc.setValue("ModificationDate", new Value(latestTTDate));
                    }

                    double actualTimeEmployee = jobDoc.doubleValue("ActualTime");
                    double assessableTime = jobDoc.doubleValue("AssessableTime");
                    // ModifiedTime is AssessableTime minus ActualTime; 8 h against 10 h gives -2.
                    double modifiedTime = assessableTime - actualTimeEmployee;
                    jobDoc.setValue("ModifiedTime", new Value(modifiedTime));

                    if (!jobDoc.getValue("ExternalPriceCache").isNull() && !jobDoc.getValue("ExternalPriceResourceCache").isNull()) {
                        double externalPrice = jobDoc.doubleValue("ExternalPriceCache");
                        double externalPriceResource = jobDoc.doubleValue("ExternalPriceResourceCache");
                        // ModifiedCost is that difference times the sum of both cached prices, so
                        // -2 h with 100 and 20 gives -240; without both prices it keeps its old
                        // value.
                        double modifiedCost = modifiedTime * (externalPrice + externalPriceResource);
                        jobDoc.setValue("ModifiedCost", new Value(modifiedCost));
                    }
                    try {
                        jobDoc.save(true);
                        Job jobUtil = new Job(jobDoc);
                        Document projectDoc = jobUtil.getProject(false);

                        // Each job's project is collected for the second loop, the contains check
                        // skipping one already held.
                        if (projectDoc != null && ! alteredProjects.contains(projectDoc)) {
                            alteredProjects.add(projectDoc);
                        }
                    } 
                    catch (ApplicationException ex) {
                        application.log(ex);
                    } 
                    catch (DatastoreException ex) {
                        application.log(ex);
                    }

                    jobDoc.getDatastore().activateActions(true);
                }

                // second update of the job workflow information
                try {
                    Job.updateWorkflowInformation(jobDoc);
                } 
                catch (ApplicationException ex) {
                    application.log(ex);
                } 
                catch (DatastoreException ex) {
                    application.log(ex);
                }
            }
        }   // for
        
        // triggers recalculations for affected projects
        for (Iterator it = alteredProjects.iterator(); it.hasNext();) {
            Document project = (Document) it.next();
            setModificationDate(project);
        }
        
    } // updateJobs
        
    
    /**
     * Sets a project's ModificationDate to the earliest date among its jobs and direct
     * subprojects, saves it, and repeats for the parent until no parent is left or no date is
     * found. Save errors are logged and the climb goes on. Jobs dated day 3 and day 10 and a
     * subproject dated day 5 give day 3.
     */
    private void setModificationDate(Document project) {
                     
        DateTime earliestModDate = getEarliestModDate(project);
        
        if (earliestModDate != null) {
            try {
                project.setValue("ModificationDate", earliestModDate);
                project.save(true);
            } 
            catch (ApplicationException ex) {
                application.log(ex);
            } 
            catch (DatastoreException ex) {    
                application.log(ex);        
            }

            Project projectUtil = new Project(project);
            Document parentDoc = projectUtil.getParent(false);
            if (parentDoc != null) {
                setModificationDate(parentDoc);
            }
            
        }   // if (earliestModDate != null) 
    }
    
    
    /**
     * Returns a copy of the earliest ModificationDate over the project's jobs and direct
     * subprojects, skipping unset ones, or null when none is set.
     */
    private DateTime getEarliestModDate(Document project) {
                     
        DateTime earliestModDate = null;
        
        Project projectUtil = new Project(project);
        
        //access to jobs
        CollectionDocument jobs = projectUtil.getJobs(false, false);      
        for (int j = 0; j < jobs.getDocumentCount(); j++) {
            Document jobDoc = jobs.getDocument(j);
            
            if (! jobDoc.getValue("ModificationDate").isNull()) {
                DateTime currentDate = jobDoc.dateTimeValue("ModificationDate");
                if (earliestModDate == null) {
                    earliestModDate = new DateTime(currentDate);
                }
                else if (currentDate.compare(earliestModDate) < 0) {
                    earliestModDate = new DateTime(currentDate);
                }
            }
        }   // for

        //access to subprojects
        CollectionDocument subs = projectUtil.getSubprojects(false, false);
        for (int p = 0; p < subs.getDocumentCount(); p++) {
            Document projectDoc = subs.getDocument(p);
            
            if (! projectDoc.getValue("ModificationDate").isNull()) {
                DateTime currentDate = projectDoc.dateTimeValue("ModificationDate");
                if (earliestModDate == null) {
                    earliestModDate = new DateTime(currentDate);
                }
                else if (currentDate.compare(earliestModDate) < 0) {
                    earliestModDate = new DateTime(currentDate);
                }
            }
        }   // for
                
        return earliestModDate;
    }   // getEarliestModDate


    
        
    /**
     * Creates Query expressions for invoices.
     * 
     * @param project
     * @param begin
     * @return 
     */
    private QueryExpression getInvoiceIntervalExpressions(Document project, DateTime begin) {
        
        // Builds one expression from the invoices of this project or of its TopProject that aren't
        // cancelled, have BillingPeriod Expense and a DateEnd on or after begin. Each Job
        // referenced by an invoice line yields a part that joins the invoice's date bounds with
        // that job key, and all parts are combined at the end. Returns null when no line
        // references a job.
        Query query = new Query();
        query.setDocumentType("InvoiceHeader");
        query.setAccessControl(false);
        query.add("InvoiceHeader.Project", "->", "Project");
        QueryExpression[] projectExp = new QueryExpression[2];
        projectExp[0] = Query.exp("InvoiceHeader.Project", "=", new Value (project.createDocumentLink()));
        projectExp[1] = Query.exp("InvoiceHeader.Project", "=", new Value (project.getValue("TopProject")));
        query.add(new QueryExpression(false, projectExp));
        
        query.add("InvoiceStatus", "!=", new Value(InvoiceStatus.CANCELLED.toString()));
        query.add("BillingPeriod", "=", new Value("Expense"));
        query.add("DateEnd", "!=", new Value(""));
        
        
        if (begin != null) {
            query.add("DateEnd", ">=", new Value(begin));
        }
        
        
        CollectionDocument relevantInvoices = application.performQuery(query);
        
        int invoiceCount = relevantInvoices.getDocumentCount();        
        List<QueryExpression> excludeExpressionList = new ArrayList();
        
        // for every relevant Invoice
        for (int invoiceIndex = 0; invoiceIndex < invoiceCount; invoiceIndex++) {
            
            Document invoiceDoc = (Document) relevantInvoices.getDocument(invoiceIndex);
            int max = 0;
            // max counts the date bounds the invoice has, so each part array holds exactly those
            // bounds plus the job condition: 3 slots with both dates, 2 with one.
            if (!invoiceDoc.getValue("DateBegin").isNull()) {
                max++;
            }
            if (!invoiceDoc.getValue("DateEnd").isNull()) {
                max++;
            }
            
            // query expressions for job and for time
            InvoiceHeader invUtil = new InvoiceHeader(invoiceDoc);
            CollectionDocument invoiceLines = invUtil.getLines();
        
            // determine relevant jobs
            List<String> relevantJobs = new ArrayList();
            for (int lineIndex = 0; lineIndex < invoiceLines.getDocumentCount(); lineIndex++) {
                Document lineDoc = invoiceLines.getDocument(lineIndex);
                    
                // extract the Job key from the link in the Source value
                if (lineDoc != null && ! lineDoc.getValue("Source").isNull()) {
                    DocumentLink sourceLink = (DocumentLink) lineDoc.documentLinkValue("Source");
                    if (sourceLink.getType().equals("Job")) {
                        relevantJobs.add(sourceLink.getKey(0));
                    }
                }
            }   // for lineIndex
            
            if (relevantJobs.size() > 0) {
                
                // now create an exclude expression (job AND date) for each of the relevant jobs
                for (int jobIndex = 0; jobIndex < relevantJobs.size(); jobIndex++) {
                    
                    String jobKey = relevantJobs.get(jobIndex);
                    QueryExpression[] tempExpressions = new QueryExpression[max + 1]; 
                    int expIndex = 0;
                    
                    if (!invoiceDoc.getValue("DateBegin").isNull()) {
                        tempExpressions[expIndex++] = Query.exp("Date", ">=", invoiceDoc.getValue("DateBegin"));
                    }
                    
                    if (!invoiceDoc.getValue("DateEnd").isNull()) {
                        tempExpressions[expIndex++] = Query.exp("Date", "<=", invoiceDoc.getValue("DateEnd"));
                    }
                    
                    tempExpressions[expIndex++] = Query.exp("Job", "=", new Value(jobKey));
                    QueryExpression excludeExp = new QueryExpression(true, tempExpressions, true);
                    excludeExpressionList.add(excludeExp);
                }
            }
        }   // for invoiceIndex
        

        QueryExpression expComp = null;
        
        // concatenate all exclude expressions, if any exist
        int max = excludeExpressionList.size(); 
        // The parts are combined only when at least one exists; otherwise null is returned.
        if (max > 0) {
            QueryExpression[] excludeExpressions = new QueryExpression[max];
            for (int i = 0; i < max; i++) {
                excludeExpressions[i] = excludeExpressionList.get(i);
            }
            expComp = new QueryExpression(true, excludeExpressions); 
        }
        
        return expComp;
        
    } // getInvoiceIntervalExpressions


    /**
     * Returns null for null; both the display and saveSingle's comparison use it, so both sides
     * hold real line breaks.
     */
    private String unescapeNote(String note) {
        // getInternalNote has already undone the doubled backslashes; stored line breaks are
        // still the two characters backslash and n, as in the note.
        if (note == null) {
            return null;
        }
        return StringUtils.change("\\n", "\n", note);
    } // unescapeNote

    
    
    /**
     * Determine dimension (amount of columns and rows) for a text field.
     * 
     * @param note
     * @return 
     */
    private int[] getDimension(String note) {
        
        // standard values
        int textColumns = 100;
        // Sizes the note field from the stored note: columns are half its length, at least 100 and
        // at most 200; rows are at least 2, become length / 70 once half the length exceeds 80,
        // and gain one per stored backslash-n break. A 300-character note with two breaks gets 150
        // columns and 4 + 2 = 6 rows; a null note gets 60 by 1.
        int textRows = 2;

        if (note != null) {
            int length = note.length() / 2;
            if (length > 200) {
                length = 200;
            }

            int heigth = 2;
            if (length > 80) {
                heigth = note.length() / 70;
            }

            if (length > textColumns) {
                textColumns = length;
            }

            // check if some new line characters are part of the note
            heigth += StringUtils.countOccurrence(note, "\\n");

            if (heigth > textRows) {
                textRows = heigth;
            }
        }
        else {
            textColumns = 60;
            textRows = 1;
        }
        
        int[] dim = {textColumns, textRows};
  
        return dim;
        
    } // getDimension
    
    
} // class TrackAssessableTimeView
