/*
 * Shows one employee's time tracking entries for a date range and lets the user edit their
 * normalized time, either as one row per job with summed times (SUM) or as one row per tracked
 * period with its notes (SINGLE). The constructor queries the trackings, sorts them, builds the
 * per-job tables in SUM mode and computes the employee's estimated working time, then install lays
 * out the grid. Each editable value lives in the view's document under a name built from two loop
 * indices. The save handlers rebuild the same loop order to map those names back onto the
 * trackings, write the changes, and call install again. When the rows outnumber maxElementsPerTab,
 * they are split over tabs, and the header, sums and save button are repeated on each tab.
 */
package de.norvovex.modules.consulting;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.DescriptiveSorting;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.AllTab;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.DocumentBasedTabs;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.HAlign;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.VisualConfig;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.FieldComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DurationDisplayStyle;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.StringList;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.project.Employee;
import de.norvovex.project.ExtendedNote;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This View displays for one Employee in a certain time range the TimeTrackings with their normalized time.
 * There are the display types SUM and SINGLE: SUM shows the times summed up per Job,
 * SINGLE shows every tracked period on its own, sorted by start and name.
 */
public class TrackNormalizedAssessableTimeView extends BasicView {

  /**
   * Filled by the query in the constructor and sorted once. Layout and save both walk it, so it
   * must not change between an install and the following save, or the index-based field names
   * would point at other periods.
   */
  protected CollectionDocument timeTrackings;
  /**
   * Only SUM is tested for; any other value takes the SINGLE path in both the constructor and
   * install.
   */
  protected int type;
  /**
   * Rows per tab. Tabs appear only when the row count is greater than this value.
   */
  protected int maxElementsPerTab;
  protected Projectile projectile;
  public static final int SUM=1;
  public static final int SINGLE=2;
  /**
   * Rows 0 to 2 hold the save button, the tabs bar and the column headers, so data rows begin
   * below them.
   */
  public static final int START_ROW=4;
  /**
   * Tab index to select after a rebuild. The save handlers record the user's tab here before
   * calling install, so the same page stays visible. It starts at 0.
   */
  protected int currentTab =0;
  //------- SUM
  // key: job (DocumentLink); value: all TimeTrackings for the job
  protected Hashtable timeTrackingsForJob;
  /**
   * Distinct job display names in SUM mode. Its index is the first number in each
   * "JobAssessableTime_i_j" field name.
   */
  protected ValueList jobNames;
  // key: job (DocumentLink); value: double[]; 0=tracked; 1=assessable
  protected Hashtable jobData;
  // key: display name of job; value: vector with job documents
  protected Hashtable jobsForName;
  //------ SINGLE
  // key: job value of the timetracking; value: employee name
  protected Hashtable employeeForTimeTracking;
  /**
   * Computed once in the constructor and shown in every footer. It stays 0 when the employee
   * document cannot be read.
   */
  protected final double estimatedTime;
  /**
   * Replaced in the constructor by the configured limit, with a floor of 20. Job and project
   * captions longer than this value minus 5 are cut.
   */
  private int maxDescriptionLength = 150;
  /**
   * Supplies the alternating row shades, the header colour and the tabs background.
   */
  private  VisualConfig visualConfig;


  /**
   * Set as this view's action listener at the end of the constructor.
   */
  private ActionListenerHelper actionListenerHelper = new ActionListenerHelper(this);


  /**
   * The order here matters: SUM data must be prepared before install reads it, and the estimated
   * time must be known before install draws the footer.
   */
  public TrackNormalizedAssessableTimeView(Application application,DateTime begin,DateTime end,DocumentLink employeeLink,int type,int maxElementsPerTab) {
    super(application);

    this.type=type;
    this.maxElementsPerTab=maxElementsPerTab;
    visualConfig=(VisualConfig)application.getComponentOfType(VisualConfig.class);

    TTConfigAdapter configAdapter = (TTConfigAdapter) application.getComponentOfType(TTConfigAdapter.class);
    TimeTracker ttConfig = configAdapter.getConfig();
    maxDescriptionLength = ttConfig.getMaxDescriptionLength();
    // The floor keeps the truncation length (maxDescriptionLength-5) at 15 characters or more.
    if (maxDescriptionLength < 20) maxDescriptionLength = 20;
    employeeForTimeTracking=new Hashtable();
    projectile=(Projectile)application.getComponentOfType(Projectile.class);
    timeTrackings=new CollectionDocumentImpl(application,"");
    // SUM orders by job, SINGLE by date and then job. installSingle later reorders its rows by
    // period anyway.
    Sorting s=new Sorting(application);
    if(type==SUM) {
      s.sort("Job",true);
    } else {
      s.sort("Date",true);
      s.sort("Job",true);
    }

    // Access control is switched off, so every tracking is found whatever the current user may
    // read. The join keeps only trackings whose Job value matches a Job whose Employee is the
    // given employee. Both date bounds are inclusive.
    Query ttQuery = new Query();
    ttQuery.setAccessControl(false);
    ttQuery.setDocumentType("TimeTracking");
    ttQuery.add( Query.exp("TimeTracking.Job","=","Job.Job") );
    ttQuery.add( Query.exp("Job.Employee","=",new Value(employeeLink)) );
    ttQuery.add( Query.exp("TimeTracking.Date",">=",new Value(begin)) );
    ttQuery.add( Query.exp("TimeTracking.Date","<=",new Value(end)) );
    timeTrackings=application.performQuery(ttQuery);

    timeTrackings.sort(s);

    // installSum reads jobNames, jobsForName, jobData and timeTrackingsForJob, so they must exist
    // before install runs.
    if(type==SUM) {
      prepareSum();
    }

    // Called before install, which clears and then fills the view's document field.
    getDocument(true);

    // This local is shadowed by the final field of the same name. It gathers the result of both
    // try blocks so the field can be assigned exactly once below.
    double estimatedTime = 0;
    // With access control off, the employee document can be read for the estimate whatever the
    // user's rights.
    employeeLink.setAccessControl(false);
    Document employeeDoc = null;
    try {
      employeeDoc = application.getDocument(employeeLink);
    } catch (AccessException ex) {
    } catch (DatastoreException ex) {
      // An AccessException is dropped without logging and a DatastoreException is logged. In both
      // cases employeeDoc stays null and the estimate stays 0.
      application.log(ex);
    }

    if (employeeDoc != null) {
      Employee empUtil = new Employee(employeeDoc);
      DateTime endInclusive = new DateTime(end);
      // For a range of the 1st to the 31st of a month, the estimate is asked for up to the 1st of
      // the next month.
      endInclusive.add(Calendar.DATE,1); // add 1 day, so that end day is included
      try {
        estimatedTime = empUtil.getEstimatedWorkingTime(begin,endInclusive,null);
      } catch (DatastoreException ex) {
        application.log(ex);
      }
    }
    this.estimatedTime = estimatedTime;


    install(this.estimatedTime);

    setActionListener(actionListenerHelper);
  }



  protected void install(double estimatedTime) {

    // Clearing both the document values and the components lets install run again after a save and
    // rebuild everything from scratch, without leftover fields from the last layout.
    document.clear();

    clear();
    setCaption(application.getCaption("TrackAssessableTimeView","TrackNormalizedAssessableTimeView"));

    setComponentSpacing(1);
    ViewComponent component=null;

    // With no trackings, only this label is shown: no headers, no sums and no save button.
    if (timeTrackings.getDocumentCount()==0) {
      component=addLabel(0,0,1,1);
      ((LabelComponent)component).setCaption(application.getCaption("System","No data found"));
    } else {
      if(type==SUM) {
        installSum();
      } else {
        installSingle();
      }
    }

    redisplay();
  } // install




  /**
   * set the layout for the SINGLE view
   */
  private void installSingle() {
    // These totals run over all rows of all tabs, so each tab's footer shows the grand totals, not
    // the totals of its own page.
    double assessableTimeSum=0;
    double trackedTimeSum=0;
    ViewComponent component=null;
    int row=START_ROW;
    int elementCounter=0;

    // count elements for tabs
    for (int i=0;i<timeTrackings.getDocumentCount();i++) {
      // Counts every period, including any that get no row below because they lack a start or a
      // name. The tab decision and the footer position both use this count.
      Document timeTracking=timeTrackings.getDocument(i);
      TimeTracking util = new TimeTracking(timeTracking);
      for (int j=0;j<util.getPeriodCount();j++) {
        elementCounter++;
      }
    }


    String tab=null;
    String tabCaption=null;
    // Example with maxElementsPerTab 20 and 45 rows: tab "a" is captioned 1-20. After row 20 a tab
    // keyed "20" is added (21-40), and after row 40 a tab keyed "40" is added (41-60).
    if (elementCounter>maxElementsPerTab) {
      tab="a";
      tabCaption=application.getCaption("TrackAssessableTimeView","Elements") + " 1-" + maxElementsPerTab;
      // The inherited tabs field is set only here. Later code uses tabs != null to decide whether
      // to repeat the header per tab.
      tabs=new DocumentBasedTabs(new DocumentImpl(application),AllTab.NONE,this);
      tabs.addTab(tab,tabCaption);
    }

    int actualElement=0;

    // Job cache for getJob, keyed by the tracking's Job value. It lasts for this one layout pass.
    Hashtable jobForTimeTracking = new Hashtable();
    Hashtable timeTrackingForPeriod = new Hashtable();
    Hashtable indexForPeriod = new Hashtable();
    // Its key order is the row order. saveSingle builds an identical map to find each row again.
    TreeMap sortingMap = new TreeMap();

    for (int i=0;i<timeTrackings.getDocumentCount();i++) {
      Document timeTracking=timeTrackings.getDocument(i);
      TimeTracking util = new TimeTracking(timeTracking);
      for (int j=0;j<util.getPeriodCount();j++) {
        DependentTimePeriod dtPeriod = util.getDependentPeriod(j);
        if (dtPeriod.getStart() != null && dtPeriod.getName() != null) {

          // Rows are ordered by this key of period start and name, not by the collection's
          // Date/Job sorting. Periods lacking a start or a name get no row and are never saved. A
          // later period with the same start and name follows the earlier one, as the count of
          // periods already put ends the key.
          SimpleCompoundComparable key = new SimpleCompoundComparable(dtPeriod.getStart(),dtPeriod.getName(),new Integer(sortingMap.size()));
          timeTrackingForPeriod.put(key,timeTracking);
          indexForPeriod.put(key,new Integer(j));
          sortingMap.put(key,dtPeriod);
        }

      }
    }




    // iterate over twodimensional elements

    int i=0;
    // i counts rows in display order and is not the index of the tracking in the collection. j is
    // the period's index within its own tracking. Together they name the editable fields, and
    // saveSingle rebuilds them the same way.
    int j=0;
    for (Iterator iterator=sortingMap.keySet().iterator();iterator.hasNext();) {


      // Row parity picks the shade. row goes back to START_ROW on each new tab, so each tab starts
      // with the same shade.
      Color bgColor=(row%2==0?visualConfig.getShaded1Color():visualConfig.getShaded2Color());

      SimpleCompoundComparable key =( SimpleCompoundComparable) iterator.next();
      Document timeTracking = (Document) timeTrackingForPeriod.get(key);
      j = ((Integer) indexForPeriod.get(key)).intValue();

      String projectDescription="";
      // If no Job document is found, the raw Job value of the tracking is shown instead.
      String jobDescription=timeTracking.stringValue("Job");
      Document job=null;
      job=getJob(timeTracking,jobForTimeTracking);
      if (job!=null) {
        jobDescription=job.stringValue("Job");
        // Builds the job number plus its description, turns newlines into spaces, and cuts the
        // result. With a limit of 150, a text over 145 characters keeps its first 145 characters
        // followed by "... ".
        if (!job.getValue("Description").isNull()) jobDescription=jobDescription+" "+job.stringValue("Description");
        jobDescription=StringUtils.change("\n"," ",jobDescription);
        if (jobDescription.length()>maxDescriptionLength-5) jobDescription=jobDescription.substring(0,maxDescriptionLength-5)+"... ";
        if(!job.getValue("Project").isNull()) {
          DocumentLink projectLink = job.documentLinkValue("Project");
          // Access control is switched off so the project caption is shown even when the user may
          // not read the project.
          projectLink.setAccessControl(false);
          projectDescription = application.getCaption(projectLink,false);
          if (projectDescription.length()>maxDescriptionLength-5) projectDescription=projectDescription.substring(0,maxDescriptionLength-5)+"... ";
        }
      }

      TimeTracking util = new TimeTracking(timeTracking);

      // Number of rows placed so far, across all tabs. It triggers the tab breaks below.
      actualElement++;
      // Columns 0 to 9 run: date, project, job, employee, from, to, time, normalized time, note,
      // internal note. The header labels further down must keep this order.
      int col=0;

      // date
      component=addLabel(col++,row,1,1,tab);
      component.setBackgroundColor(bgColor);
      ((LabelComponent)component).setCaption(timeTracking.stringValue("Date"));
      // project
      component=addLabel(col++,row,1,1,tab);
      component.setBackgroundColor(bgColor);
      ((LabelComponent)component).setCaption(projectDescription);
      // job
      component=addLabel(col++,row,1,1,tab);
      component.setBackgroundColor(bgColor);
      ((LabelComponent)component).setCaption(jobDescription);
      // employee
      component=addLabel(col++,row,1,1,tab);
      component.setBackgroundColor(bgColor);
      // getEmployeeName caches per Job value in a field, so the lookup is done once per job for
      // the life of the view.
      String employeeName = getEmployeeName(timeTracking);
      ((LabelComponent)component).setCaption(employeeName);

      // from
      component=addLabel(col++,row,1,1,tab);
      component.setBackgroundColor(bgColor);
      // Shown as zero-padded 24-hour time. A start at 9:05 gives hours "9" and minutes "5", which
      // are padded to "09:05". A null start leaves the label empty.
      DateTime start=util.getPeriod(j).getStart();
      if (start!=null) {
        String hours=""+start.get(Calendar.HOUR_OF_DAY);
        if (hours.length()<2) hours="0"+hours;
        String minutes=""+start.get(Calendar.MINUTE);
        if (minutes.length()<2) minutes="0"+minutes;
        ((LabelComponent)component).setCaption(hours+":"+minutes);
      }
      // to
      component=addLabel(col++,row,1,1,tab);
      component.setBackgroundColor(bgColor);
      DateTime end=util.getPeriod(j).getEnd();
      // Formatted the same way as the start; a null end leaves the label empty.
      if (end!=null) {
        String hours=""+end.get(Calendar.HOUR_OF_DAY);
        if (hours.length()<2) hours="0"+hours;
        String minutes=""+end.get(Calendar.MINUTE);
        if (minutes.length()<2) minutes="0"+minutes;
        ((LabelComponent)component).setCaption(hours+":"+minutes);
      }


      // time
      component=addLabel(col++,row,1,1,tab);
      component.setBackgroundColor(bgColor);
      // Tracked hours are shown read-only. Only the normalized time, the note and the internal
      // note are editable fields.
      Value timeValue=new Value(util.getPeriod(j).getHours());
      String timeString = StringUtils.formatDuration(timeValue.doubleValue(),2, DurationDisplayStyle.CLASSIC);
      ((LabelComponent)component).setCaption(timeString+" h");
      // assessableTime
      double assessableTime = util.getNormalizedTime(j);
      assessableTimeSum+=assessableTime;
      double trackedTime = util.getPeriod(j).getHours();
      trackedTimeSum+=trackedTime;
      document.addValue("AssessableTime_"+i+"_"+j,new Value(assessableTime),false);
      // These properties mark the value as a duration for the editable field bound to it.
      document.setProperty("AssessableTime_"+i+"_"+j,"SubType",new Value("DURATION"));
      document.setProperty("AssessableTime_"+i+"_"+j,"ShowDays",new Value(false));
      // note
      document.addValue("Note_"+i+"_"+j,new Value(util.getNote(j)),false);
      // internal note
      document.addValue("InternalNote_"+i+"_"+j,new Value(util.getInternalNote(j)),false);

      // Binds an editable component to the named document value. Kind 3 is the kind installSum
      // casts to FieldComponent.
      component=createViewComponent((byte) 3,"AssessableTime_"+i+"_"+j,col++,row,1,1,tab);
      component.setBackgroundColor(bgColor);
      component.setListMode(true);
      // note and internal note
      component=createViewComponent((byte) 3,"Note_"+i+"_"+j,col++,row,1,1,tab);
      component.setBackgroundColor(bgColor);
      component=createViewComponent((byte) 3,"InternalNote_"+i+"_"+j,col++,row,1,1,tab);
      component.setBackgroundColor(bgColor);

      row++;

      // Every maxElementsPerTab rows, a new tab keyed by the running row count is opened, and the
      // row position starts again at the top.
      if (tab!=null && actualElement%maxElementsPerTab==0) {
        tab=""+actualElement;
        tabCaption=application.getCaption("TrackAssessableTimeView","Elements") + " "+(actualElement+1)+"-"+(actualElement+maxElementsPerTab);
        tabs.addTab(tab,tabCaption);
        row=START_ROW;
      }
      // Only rows that were actually placed advance i, matching the count saveSingle uses.
      i++;
    } // for TimeTrackings

    Color listHeaderColor=visualConfig.getListHeaderColor();
    if (tabs!=null) {

      // Each tab is selected in turn so that the tabs bar, headers, save button and footer placed
      // without a tab argument are repeated on it.
      for (int t=0;t<tabs.getTabCount();t++) {
        tabs.select(t);


        component=createViewComponent((byte) 6,"Tabs",0,1,9,1);
        component.setBackgroundColor(visualConfig.getTabsBackgroundColor());
        int x=0;
        component = addLabel(x++,2,1,1);
        ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","Date") );
        component.setBackgroundColor(listHeaderColor);
        component = addLabel(x++,2,1,1);
        ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","Project") );
        component.setBackgroundColor(listHeaderColor);
        component = addLabel(x++,2,1,1);
        ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","Job") );
        component.setBackgroundColor(listHeaderColor);
        component = addLabel(x++,2,1,1);
        ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","Employee") );
        component.setBackgroundColor(listHeaderColor);
        component = addLabel(x++,2,1,1);
        ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","Begin") );
        component.setBackgroundColor(listHeaderColor);
        component = addLabel(x++,2,1,1);
        ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","End") );
        component.setBackgroundColor(listHeaderColor);
        component = addLabel(x++,2,1,1);
        ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","Time") );
        component.setBackgroundColor(listHeaderColor);
        component = addLabel(x++,2,1,1);
        ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","NormalizedTime") );
        component.setBackgroundColor(listHeaderColor);
        component = addLabel(x++,2,1,1);
        ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","Note") );
        component.setBackgroundColor(listHeaderColor);
        component = addLabel(x++,2,1,1);
        ((LabelComponent)component).setCaption( application.getCaption("Document","InternalNote") );
        component.setBackgroundColor(listHeaderColor);

        // button for save results
        component=createViewComponent((byte) 2,"Save",0,0,1,1);
        ((LabelComponent)component).setToolTip(application.getCaption("TrackAssessableTimeView","Save"));
        ((LabelComponent)component).setImage("save_b1_lightgray_22.gif");
        ((ButtonComponent)component).setOnAction("actionEvent:SaveSingle");

        // The footer goes below the tallest page. With 45 rows and 20 per tab, bottomRow is 20, so
        // sumsForSingle puts the labels at rows 25, 27 and 29, below the last data row, 23.
        int bottomRow=elementCounter;
        if (bottomRow>maxElementsPerTab) bottomRow=maxElementsPerTab;
        sumsForSingle(bottomRow,trackedTimeSum,assessableTimeSum);

      }
      // Reselects the tab the user was on before the save, or the first tab on the first display.
      tabs.select(currentTab);
    } else {
      // Single page: the same headers, button and footer are placed directly, with no tabs bar.
      int x=0;
      component = addLabel(x++,2,1,1);
      ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","Date") );
      component.setBackgroundColor(listHeaderColor);
      component = addLabel(x++,2,1,1);
      ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","Project") );
      component.setBackgroundColor(listHeaderColor);
      component = addLabel(x++,2,1,1);
      ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","Job") );
      component.setBackgroundColor(listHeaderColor);
      component = addLabel(x++,2,1,1);
      ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","Employee") );
      component.setBackgroundColor(listHeaderColor);
      component = addLabel(x++,2,1,1);
      ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","Begin") );
      component.setBackgroundColor(listHeaderColor);
      component = addLabel(x++,2,1,1);
      ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","End") );
      component.setBackgroundColor(listHeaderColor);
      component = addLabel(x++,2,1,1);
      ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","Time") );
      component.setBackgroundColor(listHeaderColor);
      component = addLabel(x++,2,1,1);
      ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","NormalizedTime") );
      component.setBackgroundColor(listHeaderColor);
      component = addLabel(x++,2,1,1);
      ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","Note") );
      component.setBackgroundColor(listHeaderColor);
      component = addLabel(x++,2,1,1);
      ((LabelComponent)component).setCaption( application.getCaption("Document","InternalNote") );
      component.setBackgroundColor(listHeaderColor);

      // button
      component=createViewComponent((byte) 2,"Save",0,0,1,1);
      ((LabelComponent)component).setToolTip(application.getCaption("TrackAssessableTimeView","Save"));
      ((LabelComponent)component).setImage("save_b1_lightgray_22.gif");
      ((ButtonComponent)component).setOnAction("actionEvent:SaveSingle");

      // Here elementCounter is never above maxElementsPerTab, so the bound check leaves it
      // unchanged.
      int bottomRow=elementCounter;
      if (bottomRow>maxElementsPerTab) bottomRow=maxElementsPerTab;
      sumsForSingle(bottomRow,trackedTimeSum,assessableTimeSum);
    }




  } // installSingle


  /**
   * sum of time
   */
  private void sumsForSingle(int bottomRow, double trackedTimeSum, double assessableTimeSum) {
    // Three footer lines are placed two rows apart, starting five rows below bottomRow. Captions
    // span columns 3 to 6, and the values sit in column 7, the Time column.
    ViewComponent component;

    // estimated time
    bottomRow += 5;
    component = addLabel(3,bottomRow,4,1);
    ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","Estimated time") +":" );
    ((LabelComponent)component).setBold(true);
    component = addLabel(7,bottomRow,1,1);
    // The same duration formatting as the row labels, with " h" appended.
    String timeString = StringUtils.formatDuration(estimatedTime,2, DurationDisplayStyle.CLASSIC);

    ((LabelComponent)component).setCaption(timeString+" h");
    ((LabelComponent)component).setHAlign(HAlign.RIGHT);
    ((LabelComponent)component).setBold(true);
    // tracked time
    bottomRow += 2;
    component = addLabel(3,bottomRow,4,1);
    ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","TrackedTime") +":" );
    ((LabelComponent)component).setBold(true);
    component = addLabel(7,bottomRow,1,1);
    timeString = StringUtils.formatDuration(trackedTimeSum,2, DurationDisplayStyle.CLASSIC);

    ((LabelComponent)component).setCaption(timeString+" h");
    ((LabelComponent)component).setHAlign(HAlign.RIGHT);
    ((LabelComponent)component).setBold(true);
    // NormalizedTime
    bottomRow += 2;
    component = addLabel(3,bottomRow,4,1);
    ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","NormalizedTime") +":" );
    ((LabelComponent)component).setBold(true);
    component = addLabel(7,bottomRow,1,1);
    timeString = StringUtils.formatDuration(assessableTimeSum,2, DurationDisplayStyle.CLASSIC);
    ((LabelComponent)component).setCaption(timeString+" h");
    ((LabelComponent)component).setHAlign(HAlign.RIGHT);
    ((LabelComponent)component).setBold(true);
    bottomRow += 2;
  }



  /**
   * saves the edited single entries and redisplays the view
   * @param event
   * @param view
   */
  public void saveSingle(ActionEvent event, View view) {
    // The tab is recorded first because install rebuilds the tabs. If writing throws, the error is
    // shown and no rebuild happens, so the user's edits stay on screen.
    try {
      if (tabs!=null) currentTab=tabs.getSelectedTabIndex();
      saveSingle();

      // redisplay
      install(estimatedTime);
    }
    catch(Exception ex) {
      application.show(ex);
    }
  }


  /**
   * prepareSum runs after the write so that jobData holds the new sums before install draws the
   * rows and totals. If any step throws, the error is shown and the old layout stays.
   */
  public void saveSum(ActionEvent event, View view) {
    try {
      if (tabs!=null) currentTab=tabs.getSelectedTabIndex();
      saveSum();
      prepareSum();
      // redisplay
      install(estimatedTime);
    }
    catch(Exception ex) {
      application.show(ex);
    }
  }

  /**
   * Geometry takes width and height before x and y. Both helpers take the position first and
   * reorder it.
   */
  private ViewComponent addLabel(int x,int y,int w,int h) {
    return addLabel(new Geometry(w,h,x,y),null,null);
  }

  /**
   * Places a kind 1 component, the kind used for labels here, on the named tab.
   */
  private ViewComponent addLabel(int x, int y, int w, int h, String tab) {
    return add((byte) 1,null,new Geometry(w,h,x,y),null,tab);
  }




  /**
   * gets the updated data out of the doc and saves it back into the timetracking documents
   * @throws DatastoreException
   * @throws ApplicationException
   */
  private void saveSingle() throws DatastoreException, ApplicationException {


    // Must rebuild exactly the map installSingle built: same key, same filter for missing start or
    // name, same loop order. Otherwise the indices i and j would read another row's field. Any
    // change to one method must be mirrored in the other.
    Hashtable timeTrackingForPeriod = new Hashtable();
    Hashtable indexForPeriod = new Hashtable();
    TreeMap sortingMap = new TreeMap();
    for (int i=0;i<timeTrackings.getDocumentCount();i++) {
      Document timeTracking=timeTrackings.getDocument(i);
      TimeTracking util = new TimeTracking(timeTracking);
      for (int j=0;j<util.getPeriodCount();j++) {
        DependentTimePeriod dtPeriod = util.getDependentPeriod(j);
        if (dtPeriod.getStart() != null && dtPeriod.getName() != null) {
          SimpleCompoundComparable key = new SimpleCompoundComparable(dtPeriod.getStart(),dtPeriod.getName(),new Integer(sortingMap.size()));
          timeTrackingForPeriod.put(key,timeTracking);
          indexForPeriod.put(key,new Integer(j));
          sortingMap.put(key,dtPeriod);
        }
      }
    }




    // iterate over twodimensional elements
    int i=0;
    int j=0;
    // i advances once per map entry, matching how installSingle numbered the rows.
    for (Iterator iterator=sortingMap.keySet().iterator();iterator.hasNext();) {
      SimpleCompoundComparable key =( SimpleCompoundComparable) iterator.next();
      Document timeTracking = (Document) timeTrackingForPeriod.get(key);
      j = ((Integer) indexForPeriod.get(key)).intValue();




      // Three flags track what changed in this row, so each kind of change is written only when
      // needed.
      TimeTracking util = new TimeTracking(timeTracking);
      boolean changes=false;
      boolean noteChanges=false;
      boolean intNoteChanges=false;



      // normalized time
      if (document.doubleValue("AssessableTime_"+i+"_"+j)!=util.getNormalizedTime(j)) {
        // An entry is written only when it differs exactly from the stored value. A negative entry
        // such as -1.5 is stored as 0.
        if (document.doubleValue("AssessableTime_"+i+"_"+j)<0) TimeTracking.updateNormalizedTime(timeTracking,j,0);
        else TimeTracking.updateNormalizedTime(timeTracking,j,document.doubleValue("AssessableTime_"+i+"_"+j));
        changes=true;
      }
      // note
      String entryNote = (document.stringValue("Note_"+i+"_"+j));
      // A field cleared to null while the stored note is not null also counts as a change.
      if ((entryNote != null && !entryNote.equals(util.getNote(j))) || (entryNote == null && util.getNote(j) != null))
        noteChanges=true;
      // internal note
      String entryIntNote = (document.stringValue("InternalNote_"+i+"_"+j));
      if ((entryIntNote != null && !entryIntNote.equals(util.getInternalNote(j))) || (entryIntNote == null && util.getInternalNote(j) != null))
        intNoteChanges=true;

      // Normalized-time changes are saved right away. The note branches below save the same
      // tracking again if they also changed.
      if(changes) {
        timeTracking.save(true);
      }
      if(noteChanges) {
        // note
        List periodNoteList = new ArrayList();
        // All period notes of the tracking are gathered so the edited note can replace only its
        // own entry.
        for (int pc=0;pc<util.getPeriodCount();pc++) {
          periodNoteList.add(util.getDependentPeriod(pc).getNote());
        }
        String notePeriod=document.stringValue("Note_"+i+"_"+j);
        if (notePeriod==null) notePeriod="";
        // Backslashes are escaped before newlines. Doing it the other way round would double the
        // backslash just written for each newline. A note with "a\b", a line break and "c" becomes
        // "a\\b\nc" as plain characters, so it fits on one line of the joined text.
        notePeriod=StringUtils.change("\\","\\\\",notePeriod);
        notePeriod=StringUtils.change("\n","\\n",notePeriod);
        periodNoteList.set(j,notePeriod);

        // set the note data
        String extendedNoteString=null;
        // One line per period, joined with newlines.
        String noteString=CollectionUtils.toString(periodNoteList,"\n");
        // The Note field holds at most 50 characters unless its Size property says otherwise.
        int size=50;
        if (timeTracking.getProperty("Note","Size")!=null) size=timeTracking.getProperty("Note","Size").intValue();


        // Example with size 50 and an 80-character text: the first 50 characters go into Note, and
        // the last 30 go into a further-note document linked via FurtherNote.
        if (noteString.length()>size) {
          String notePart=noteString.substring(0,size);
          extendedNoteString=noteString.substring(size);
          timeTracking.setValue("Note",notePart);
        } else {
          timeTracking.setValue("Note",noteString);
        }
        // set the extended note string
        if (extendedNoteString != null) {
          // set the extended note data
          ExtendedNote.createNote(application,new DocumentLink(timeTracking),timeTracking.documentLinkValue("FurtherNote"),extendedNoteString,"ExtendedNote","FurtherNote");

        } else if(timeTracking.hasValue("FurtherNote")) {
          // The text now fits in Note, so any existing further note is deleted, with access
          // control off. An AccessException is rethrown as an ApplicationException, which stops
          // the save loop and reaches the handler.
          DocumentLink extendedNote=(DocumentLink)timeTracking.documentLinkValue("FurtherNote");
          // delete the extended Note
          if(extendedNote!=null) {
            extendedNote.setAccessControl(false);
            try {
              application.getDocument(extendedNote).delete(true,true,null);
            } catch (AccessException ex) {
              throw new ApplicationException(ex);
            }
          }
        }
        timeTracking.save(true);
      }
      if(intNoteChanges) {
        // internal note
        String notePeriod=document.stringValue("InternalNote_"+i+"_"+j);
        // Escaped the same way as the note so the per-period lines stay apart.
        if (notePeriod==null) notePeriod="";
        notePeriod=StringUtils.change("\\","\\\\",notePeriod);
        notePeriod=StringUtils.change("\n","\\n",notePeriod);
        // The internal note list is rebuilt, with entry j replaced, only when the tracking already
        // has an InternalNote value.
        if(timeTracking.hasValue("InternalNote")) {
          StringList oldNote = new StringList("\n");
          for (int pc=0;pc<util.getPeriodCount();pc++) {
            if (pc!=j) oldNote.add(util.getDependentPeriod(pc).getInternalNote());
            else oldNote.add(notePeriod);
          }
          timeTracking.setValue("InternalNote",oldNote.toString());
        }
        timeTracking.save(true);
      }
      // Kept in step with the row numbering used in installSingle.
      i++;
    } // for Timetrackings



  } //saveSingle


  /**
   * set the layout for a sum view
   */
  private void installSum() {
    // One row is drawn per Job document, grouped under its display name in jobNames order.
    // Editable fields are named by the name index and the position within that name's job list.
    ViewComponent component=null;
    int row=START_ROW;


    int elementCounter=0;
    // count elements for tabs
    for (int i=0;i<jobNames.size();i++) {
      String jobName=jobNames.get(i).stringValue();
      Vector jobs=(Vector) jobsForName.get(jobName);
      // Several Job documents can share a display name, so the row count is the total of all the
      // lists, not the number of names.
      elementCounter+=jobs.size();
    }


    String tab=null;
    String tabCaption=null;
    // Tabs are split the same way as in installSingle.
    if (elementCounter>maxElementsPerTab) {
      tab="a";
      tabCaption=application.getCaption("TrackAssessableTimeView","Elements") + " 1-" + maxElementsPerTab;
      tabs=new DocumentBasedTabs(new DocumentImpl(application),AllTab.NONE,this);
      tabs.addTab(tab,tabCaption);
    }

    // Grand totals over all jobs, shown in the footer of every tab.
    double assessableTimeSum=0;
    double trackedTimeSum=0;

    int actualElement=0;

    // iterate over twodimensional elements
    for (int i=0;i<jobNames.size();i++) {
      String jobName=jobNames.get(i).stringValue();

      Vector jobs=(Vector) jobsForName.get(jobName);
      for (int j=0;j<jobs.size();j++) {
        actualElement++;
        // Alternating shades restart with each tab, because row is reset at a tab break.
        Color bgColor=(row%2==0?visualConfig.getShaded1Color():visualConfig.getShaded2Color());
        Document job=(Document) jobs.elementAt(j);
        // Used as the key into jobData. The lookup depends on DocumentLink equality matching the
        // link prepareSum built from the same Job document.
        DocumentLink jobLink=new DocumentLink(job);

        // job name
        component=addLabel(0,row,1,1,tab);
        component.setBackgroundColor(bgColor);
        ((LabelComponent)component).setCaption(jobName);
        // employee
        component=addLabel(1,row,1,1,tab);
        component.setBackgroundColor(bgColor);
        String employeeName="";
        // The job's Employee link is read with access control off. A job without an employee gets
        // an empty name.
        if(!job.getValue("Employee").isNull()) {
          DocumentLink employeeLink = job.documentLinkValue("Employee");
          employeeLink.setAccessControl(false);
          employeeName = application.getCaption(employeeLink,false);
        }
        ((LabelComponent)component).setCaption(employeeName);
        // time and assessable time
        double[] times = (double[]) jobData.get(jobLink);
        trackedTimeSum+=times[0];
        assessableTimeSum+=times[1];

        Value timeValue=new Value(times[1]);
        // saveSum walks the same two loops to read this field back, so i and j must keep this
        // meaning.
        document.addValue("JobAssessableTime_"+i+"_"+j,timeValue,false);
        document.setProperty("JobAssessableTime_"+i+"_"+j,"SubType",new Value("DURATION"));
        document.setProperty("JobAssessableTime_"+i+"_"+j,"ShowDays",new Value(false));
        // Tracked time is a read-only label in column 2. The editable normalized time sits in
        // column 3.
        component=addLabel(2,row,1,1,tab);
        component.setBackgroundColor(bgColor);
        Value timeVald=new Value(times[0]);
        String timeString = StringUtils.formatDuration(timeVald.doubleValue(),2, DurationDisplayStyle.CLASSIC);
        ((LabelComponent)component).setCaption(timeString+" h");
        component=createViewComponent((byte) 3,"JobAssessableTime_"+i+"_"+j,3,row,1,1,tab);
        component.setBackgroundColor(bgColor);
        ((FieldComponent)component).setTextColumns(7);
        component.setListMode(true);
        row++;

        // Same tab breaking as in installSingle: a new tab every maxElementsPerTab rows.
        if (tab!=null && actualElement%maxElementsPerTab==0) {
          tab=""+actualElement;
          tabCaption=application.getCaption("TrackAssessableTimeView","Elements") + " "+(actualElement+1)+"-"+(actualElement+maxElementsPerTab);
          tabs.addTab(tab,tabCaption);
          row=START_ROW;
        }





      } // for assessable time of the jobname
    } //for jobnames



    // header component
    Color listHeaderColor=visualConfig.getListHeaderColor();
    // button
    component=createViewComponent((byte) 2,"Save",0,0,1,1);
    ((LabelComponent)component).setToolTip(application.getCaption("TrackAssessableTimeView","Save"));
    ((LabelComponent)component).setImage("save_b1_lightgray_22.gif");
    ((ButtonComponent)component).setOnAction("actionEvent:SaveSum");

    // Unlike installSingle, the save button above is created once, before this loop selects any
    // tab. Only the tabs bar, headers and footer are repeated per tab.
    if (tabs!=null) {

      for (int i=0;i<tabs.getTabCount();i++)  {
        tabs.select(i);
        component=createViewComponent((byte) 6,"Tabs",0,1,5,1);
        component.setBackgroundColor(visualConfig.getTabsBackgroundColor());
        int x = 0;
        component = addLabel(x++,2,1,1);
        component.setBackgroundColor(listHeaderColor);
        ((LabelComponent)component).setCaption(application.getCaption("TrackAssessableTimeView","Job"));
        component = addLabel(x++,2,1,1);
        component.setBackgroundColor(listHeaderColor);
        ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","Employee") );
        component = addLabel(x++,2,1,1);
        component.setBackgroundColor(listHeaderColor);
        ((LabelComponent)component).setCaption(application.getCaption("TrackAssessableTimeView","TrackedTime") );
        component = addLabel(x++,2,1,1);
        component.setBackgroundColor(listHeaderColor);
        ((LabelComponent)component).setCaption(application.getCaption("TrackAssessableTimeView","NormalizedTime") );

        // The footer goes below the tallest page, as in installSingle.
        int bottomRow=elementCounter;
        if (bottomRow>maxElementsPerTab) bottomRow=maxElementsPerTab;
        sumsForSum(bottomRow,trackedTimeSum,assessableTimeSum);

      }
      // Restores the tab the user was on before the save.
      tabs.select(currentTab);
    } else {
      int x = 0;
      component = addLabel(x++,2,1,1);
      component.setBackgroundColor(listHeaderColor);
      ((LabelComponent)component).setCaption(application.getCaption("TrackAssessableTimeView","Job"));
      component = addLabel(x++,2,1,1);
      component.setBackgroundColor(listHeaderColor);
      ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","Employee") );
      component = addLabel(x++,2,1,1);
      component.setBackgroundColor(listHeaderColor);
      ((LabelComponent)component).setCaption(application.getCaption("TrackAssessableTimeView","Time") );
      component = addLabel(x++,2,1,1);
      component.setBackgroundColor(listHeaderColor);
      ((LabelComponent)component).setCaption(application.getCaption("TrackAssessableTimeView","NormalizedTime") );

      int bottomRow=elementCounter;
      if (bottomRow>maxElementsPerTab) bottomRow=maxElementsPerTab;
      sumsForSum(bottomRow,trackedTimeSum,assessableTimeSum);
    }

  } // installSum


  /**
   * sum of time and normalized time
   */
  private void sumsForSum(int bottomRow, double trackedTimeSum, double assessableTimeSum) {
    // Three footer lines two rows apart, starting five rows below bottomRow. Captions span columns
    // 1 and 2, and the values sit in column 3, under the normalized-time column. Values use
    // printPrecision rather than the formatDuration used for the row labels.
    ViewComponent component;

    bottomRow += 5;
    component = addLabel(1,bottomRow,2,1);
    ((LabelComponent)component).setBold(true);
    ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","Estimated time") +":" );
    component = addLabel(3,bottomRow,1,1);
    ((LabelComponent)component).setBold(true);
    ((LabelComponent)component).setCaption(StringUtils.printPrecision(estimatedTime,2)+ " h" );
    ((LabelComponent)component).setHAlign(HAlign.RIGHT);
    bottomRow += 2;
    component = addLabel(1,bottomRow,2,1);
    ((LabelComponent)component).setBold(true);
    ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","TrackedTime") +":" );
    component = addLabel(3,bottomRow,1,1);
    ((LabelComponent)component).setBold(true);
    ((LabelComponent)component).setCaption(StringUtils.printPrecision(trackedTimeSum,2) + " h");
    ((LabelComponent)component).setHAlign(HAlign.RIGHT);
    bottomRow += 2;
    component = addLabel(1,bottomRow,2,1);
    ((LabelComponent)component).setBold(true);
    ((LabelComponent)component).setCaption( application.getCaption("TrackAssessableTimeView","NormalizedTime") +":" );
    component = addLabel(3,bottomRow,1,1);
    ((LabelComponent)component).setBold(true);
    ((LabelComponent)component).setCaption(StringUtils.printPrecision(assessableTimeSum,2) + " h");
    ((LabelComponent)component).setHAlign(HAlign.RIGHT);
    bottomRow += 2;

  } // sumsForSum


  /**
   * saves the updated data after a sum view and saves it back into the timetracking documents
   * @throws DatastoreException
   * @throws ApplicationException
   */
  private void saveSum() throws DatastoreException, ApplicationException {
    // iterate over twodimensional elements
    for (int i=0;i<jobNames.size();i++) {
      // jobData still holds the sums that were shown, because the caller reruns prepareSum only
      // after this method.
      String jobName=jobNames.get(i).stringValue();
      Vector jobs=(Vector) jobsForName.get(jobName);
      for (int j=0;j<jobs.size();j++) {
        Document job=(Document) jobs.elementAt(j);
        DocumentLink jobLink=new DocumentLink(job);
        // time and assessable time
        double[] times = (double[]) jobData.get(jobLink);
        // Only fields that differ exactly from the displayed sum reach updateSum. Unchanged jobs
        // are not written.
        double assessableTime = document.doubleValue("JobAssessableTime_"+i+"_"+j);
        if(assessableTime!=times[1]) {
          updateSum(jobLink,assessableTime,times[1]);
        }
      }
    }
  } // saveSum


  /**
   * updates the data of the timetrackings depending to the changed value of normalized time on the document
   * @param jobLink to get all the tts
   * @param assessableTime the new one
   * @param assessableTimeOld the old one
   * @throws DatastoreException
   * @throws ApplicationException
   */
  private void updateSum(DocumentLink jobLink, double assessableTime, double assessableTimeOld) throws DatastoreException, ApplicationException {

    // The links to this job's trackings, as collected by prepareSum.
    ValueList tts = (ValueList) timeTrackingsForJob.get(jobLink);

    // A negative target is treated as 0, so the job's periods are reduced at most to 0.
    if (assessableTime<0)
      assessableTime=0;

    double modifier = assessableTime-assessableTimeOld; //if this is negative the value will be decreased, if positive it will be increased

    // Decrease: the reduction is spread evenly over all periods, but a period cannot go below 0.
    // Example: periods of 0.5, 2 and 3 h (5.5 h in total) with a target of 3.5 h give a reduction
    // of 2 and a share of 0.667. The 0.5 period is below that share, so it is set aside: 1.5 is
    // left for 2 periods, a share of 0.75. The result is 0, 1.25 and 2.25 h, which is 3.5 h.
    if (modifier<0) {
      modifier *= -1;
      // count the periods per normalized time
      Hashtable timeMap = new Hashtable();
      int counter=0;
      for (int i=0;i<tts.size();i++) {
        Document timeTracking = tts.get(i).documentLinkValue().getDocument();
        TimeTracking util = new TimeTracking(timeTracking);
        for (int j=0;j<util.getPeriodCount();j++) {
          counter++;
          Double timeIndex = new Double(util.getNormalizedTime(j));
          Integer timeCounter = (Integer) timeMap.get(timeIndex);
          if (timeCounter==null) {
            timeMap.put(timeIndex,new Integer(1));
          } else {
            timeMap.put(timeIndex,new Integer(timeCounter.intValue()+1));
          }
        }
      }

      boolean insufficientTimesFound = false;
      // Each pass removes at most one value group and then restarts the enumeration, since the map
      // has just changed. The loop ends when no remaining value is below the current share.
      while (true) {
          insufficientTimesFound=false;
          double localModifier = modifier/counter;
          Enumeration timeAmounts = timeMap.keys();
        while (timeAmounts.hasMoreElements()) {
            Double time = (Double) timeAmounts.nextElement();
            // times smaller than the share are set to 0, the rest is spread over the others
            if (time<localModifier) {
              int localCounter = ((Integer) timeMap.get(time)).intValue();
              counter-=localCounter;
              modifier-=(localCounter*time.doubleValue());
              localModifier = modifier/counter;
              insufficientTimesFound=true;
              timeMap.remove(time);
              break;
            }
          }
          if (!insufficientTimesFound) {
            // This is now the amount each remaining period gives up.
            modifier /= counter;
            for (int i=0;i<tts.size();i++) {
              Document timeTracking = tts.get(i).documentLinkValue().getDocument();
              TimeTracking util = new TimeTracking(timeTracking);
              for (int j=0;j<util.getPeriodCount();j++) {
                // Periods below the share are exactly those set aside above. They go to 0, and all
                // others lose the share.
                if (util.getNormalizedTime(j)<modifier){
                  TimeTracking.updateNormalizedTime(timeTracking,j,0);
                }
                else TimeTracking.updateNormalizedTime(timeTracking,j,util.getNormalizedTime(j)-modifier);
              }
              timeTracking.save(true);
            }
            break;
          }
      }

    } else {
      // Increase: every period of every tracking of the job gets the same share. Raising 3 periods
      // by a total of 1.5 h adds 0.5 h to each.
      int counter=0;
      for (int i=0;i<tts.size();i++) {
        Document timeTracking = tts.get(i).documentLinkValue().getDocument();
        TimeTracking util = new TimeTracking(timeTracking);
        counter+=util.getPeriodCount();
      }

      modifier /= counter;

      for (int i=0;i<tts.size();i++) {
        Document timeTracking = tts.get(i).documentLinkValue().getDocument();
        TimeTracking util = new TimeTracking(timeTracking);
        for (int j=0;j<util.getPeriodCount();j++) {
          TimeTracking.updateNormalizedTime(timeTracking,j, util.getNormalizedTime(j)+modifier);
        }
        timeTracking.save(true);
      }
    }

    // Re-totals the job using the same per-tracking normalized total that prepareSum uses, to
    // check whether the target was hit.
    double assessableTimeNow=0;
    for (int i=0;i<tts.size();i++) {
      Document timeTracking = tts.get(i).documentLinkValue().getDocument();
      TimeTracking util = new TimeTracking(timeTracking);
        assessableTimeNow+=util.getNormalizedTime();
    }
    // Any remainder left by the steps above is put on a single period. A reduction goes to the
    // first period large enough to absorb it, an increase goes to the first period, and the method
    // then returns. If no period can absorb a reduction, nothing more changes.
    if (assessableTimeNow!=assessableTime) {
      modifier=assessableTime-assessableTimeNow;
      for (int i=0;i<tts.size();i++) {
        Document timeTracking = tts.get(i).documentLinkValue().getDocument();
        TimeTracking util = new TimeTracking(timeTracking);
        for (int j=0;j<util.getPeriodCount();j++) {

          if (modifier<0 && util.getNormalizedTime(j)>=-modifier) {
              TimeTracking.updateNormalizedTime(timeTracking,j, util.getNormalizedTime(j)+modifier);
            timeTracking.save(true);
            return;
          } else if (modifier>0) {
              TimeTracking.updateNormalizedTime(timeTracking,j, util.getNormalizedTime(j)+modifier);
            timeTracking.save(true);
            return;
          }
        }
      }
    }
  } // updateSum
  



  /**
   * prepares the data for a sum view
   */
  private void prepareSum() {
    // All SUM tables are rebuilt from scratch, so a rerun after a save drops the old sums.
    timeTrackingsForJob = new Hashtable();
    jobsForName=new Hashtable();
    jobData = new Hashtable();

    jobNames = new ValueListImpl(application);
    jobNames.sort(new DescriptiveSorting(application));




    // key: job name; value: document for Job
    Hashtable jobDocuments = new Hashtable();

    // With no trackings, the empty tables are left for installSum.
    if (timeTrackings == null) return;


    for (int i=0;i<timeTrackings.getDocumentCount();i++) {
      Document timeTracking=timeTrackings.getDocument(i);

      // get Job
      String jobName=timeTracking.stringValue("Job"); // job value of timetracking is the displayname of the job
      // Each distinct Job value is looked up once and cached in jobDocuments for later trackings
      // with the same value.
      if (jobDocuments.get(jobName)==null) {

        // This lookup does not switch off access control, unlike the tracking query in the
        // constructor.
        Query q=new Query();
        q.setDocumentType("Job");
        q.add( Query.exp("Job", "=", new Value(jobName)) );
        CollectionDocument jobs = application.performQuery(q);

        // Zero or several matching jobs are reported through handleException, and the tracking is
        // left out of every sum. Because nothing is cached for that value, each later tracking
        // with the same value is queried and reported again.
        if ( jobs.getDocumentCount() != 1 ) {
          application.handleException( new ApplicationException( new LocalizedString("Error","No Job '$0' found",jobName) ) );
          continue;
        } else {
          Document job = jobs.getDocument(0);
          jobDocuments.put(jobName,job);
          // The job's display name is used by default. If the Projectile customization flag
          // AssessableTime_Job_Description is set, the job number plus its description is used
          // instead, cut as in installSingle.
          String jobDescription = job.getDisplayName(false);
          Document config=projectile.getCustomization("Projectile");
          if (config!=null && config.hasValue("AssessableTime_Job_Description") && config.booleanValue("AssessableTime_Job_Description")) {
            jobDescription=job.stringValue("Job");
            if (!job.getValue("Description").isNull()) jobDescription=jobDescription+" "+job.stringValue("Description");
            jobDescription=StringUtils.change("\n"," ",jobDescription);
            if (jobDescription.length()>maxDescriptionLength-5) jobDescription=jobDescription.substring(0,maxDescriptionLength-5)+"... ";
          }
          // Jobs with the same display text share one entry in jobNames and one list, but each
          // still gets its own row.
          Vector jobList=(Vector) jobsForName.get(jobDescription);
          if(jobList==null) {
            jobList=new Vector();
            jobsForName.put(jobDescription,jobList);
            jobNames.add(new Value(jobDescription));
          }
          jobList.addElement(job);
        }
      }

      Document job = (Document) jobDocuments.get(jobName);
      DocumentLink jobLink = new DocumentLink(job);



      // One list of tracking links per job, created on first use with a Date sorting set on it.
      ValueList tts = (ValueList) timeTrackingsForJob.get(jobLink);
      if (tts==null) {
        tts=new ValueListImpl(application);
        Sorting s=new Sorting(application);
        s.sort("Date",true);
        tts.sort(s);
        timeTrackingsForJob.put(jobLink,tts);
      }
      tts.add(new Value(new DocumentLink(timeTracking)));
    }


    // Per job, index 0 totals each tracking's Time field and index 1 totals its normalized time.
    // These are the values shown and compared on save.
    Enumeration jobs = timeTrackingsForJob.keys();
    while (jobs.hasMoreElements()) {
      DocumentLink jobLink = (DocumentLink) jobs.nextElement();
      ValueList tts = (ValueList) timeTrackingsForJob.get(jobLink);
      double[] time = new double[2];
      time[0]=0;
      time[1]=0;
      for (int i=0;i<tts.size();i++) {
        Document timeTracking = tts.get(i).documentLinkValue().getDocument();
        TimeTracking util = new TimeTracking(timeTracking);
        time[0]+=timeTracking.doubleValue("Time");
        time[1]+=util.getNormalizedTime();

      }
      jobData.put(jobLink,time);
    }


  }


  /**
   * The result is cached per Job value in a field that outlives each install. An empty name is
   * returned when there is no job or no employee, or when reading the employee fails. Such
   * failures are not cached, so the lookup is tried again for the next row with that job.
   */
  protected String getEmployeeName(Document timeTracking) {

    String employeeName = "";
    Document employee = null;

    String jobKey = timeTracking.stringValue("Job");
    if (employeeForTimeTracking.containsKey(jobKey)) {
      employeeName = (String) employeeForTimeTracking.get(jobKey);
    } else {
      Value temp = null;
      TimeTracking ttUtil = new TimeTracking(timeTracking);
      Document job = null;
      job = ttUtil.getJob();
      if (job != null)
        temp = job.getValue("Employee");
      if (temp != null && !temp.isNull()) {

        try {
          employee = application.getDocument(temp.documentLinkValue());
        } catch (AccessException ex) { application.handleException(ex); }
          catch (DataNotFoundException ex) { application.handleException(ex); }
        if (employee != null) {
          employeeName = employee.getDisplayName(false);
          employeeForTimeTracking.put(jobKey,employeeName);
        }
      }
    }

    return employeeName;
  }

  /**
   * Looks the job up through the tracking and caches it in the caller's table under the tracking's
   * Job value. A null result is not cached, so it is looked up again for each such tracking.
   */
  protected Document getJob(Document timeTracking, Hashtable jobForTimeTracking) {
    Document job=null;

    String jobKey = timeTracking.stringValue("Job");
    if (jobForTimeTracking.containsKey(jobKey)) {
      job = (Document) jobForTimeTracking.get(jobKey);
    } else {
      TimeTracking ttUtil = new TimeTracking(timeTracking);
      job = ttUtil.getJob();
      if (job!=null) jobForTimeTracking.put(jobKey,job);
    }


    return job;
  }


}
