/*
 * Builds and reads back a grid-style time-entry screen that covers one or more days of a time
 * tracker model. For each day it lays out a header row with day buttons and an optional per-diem
 * picker, then one row per existing period, a sum row, a number of blank rows for new entries, and
 * the more/fewer buttons. Every editable cell is bound to a value in the view's document under a
 * name such as Field_Start_<day>_<key>. storeFieldValues later reads those names back, compares
 * them with the model's periods, and updates, removes or adds periods. The constructor first reads
 * the customization documents and then calls install, and any model event rebuilds the grid.
 * createSelections must run before the rows are built, because the jobNames/jobIds maps and the
 * per-day job collections it fills are what the job fields show and what storeFieldValues uses to
 * map captions back to job ids.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.DescriptiveSorting;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Duration;
import com.infodesire.v20.util.Event;
import com.infodesire.v20.util.EventListener;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityFactory;
import de.norvovex.pmkernel.EntityFinder;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.TimeBit;
import de.norvovex.pmkernel.TimeTracking;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.simple.TimeBitSimple;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.config.AssessableTimeMode;

import java.awt.Color;
import java.lang.reflect.Constructor;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
*  GUI for entering timing data
*/

public class DayListView extends BasicView
                         implements TimeTrackerConstants {

  /**
   * Host that supplies days, periods, jobs and configuration. changeModel replaces it without
   * rebuilding the grid.
   */
  protected TimeTrackerBase model;

  /**
   * jobNames maps a job id to the caption shown in the job fields, and jobIds maps a caption back
   * to the job id. An empty-string id in jobIds marks a base caption shared by several jobs (see
   * getJobCaption). createSelections clears both maps on every install.
   */
  protected Map jobNames = new HashMap();
  protected Map jobIds = new HashMap();

  /**
   * Target number of rows, existing plus blank, per day. install shows this value minus the day's
   * entry count, but at least one blank row. Example: 6 with 4 entries gives 2 blank rows, and 6
   * with 7 entries gives 1. moreNewRows and fewerNewRows change it by ADD_NEW_FIELD_COUNT, and the
   * constructor may override both from the TimeTracker customization.
   */
  private int NEW_FIELD_COUNT = 6;
  private int ADD_NEW_FIELD_COUNT = 4;
  /**
   * The flags below hold defaults that the constructor replaces only when the customization
   * document has a value for the key. The three *Expanded flags are also changed at runtime by the
   * expand callbacks and are read by the next install.
   */
  private boolean usePerDiems = false;
  private boolean showDays =  false;
  private boolean timeSumEqualsDay = false;
  private boolean noWorkingTimes = true;
  private boolean hourlyVacation = true;
  private boolean withProjectNames = false;
  private boolean projectNamesFirst = false;
  private boolean useNameOfTopProject = false;
  private boolean allowChangeJobs = false;
  private boolean customerExpanded = false;
  private boolean locationExpanded = false;
  private boolean occupationExpanded = false;
  /**
   * Limit for job captions. The constructor raises configured values below 20 to 20.
   * createJobCaption cuts captions longer than this minus 5 characters.
   */
  private int maxDescriptionLength = 50;
  private boolean allSubOccupations = false;
  private boolean jobDescriptionWithoutEmployee = false;
  private boolean jobDescriptionWithoutNumbers = false;
  private boolean showNoteFirst = false;
  private boolean showInternalNoteField = false;
  private boolean showInternalNoteFirst = false;
  /**
   * Format built by reflection from the "Class:pattern" InternalNoteFormat setting. When it is
   * null, internal notes are stored as typed, with no parsing, reformatting or range checks.
   */
  private Format internalNoteFormat;
  /**
   * Pattern part of the InternalNoteFormat setting, after the first colon. Its length also sets
   * the width of the internal note fields. Example: "#####0" gives 6 text columns.
   */
  private String internalNoteFormatString;
  /**
   * Bounds parsed with internalNoteFormat. They are set only when a format is configured. They are
   * compared with compareTo in storeFieldValues, and a value outside the bounds only produces a
   * warning; the value is still stored.
   */
  private Comparable internalNoteMin;
  private Comparable internalNoteMax;
  /**
   * Used only by the normalization pass in storeFieldValues to look up Job entities and to create
   * TimeTracking entities.
   */
  private EntityFactory entityFactory;
  private EntityFinder entityFinder;

  /**
   * Occupation links whose SubOccupations_<key> collection setOccupations has already filled.
   * createSelections clears it unless allSubOccupations is set, so those collections are rebuilt
   * on the next install.
   */
  private HashSet occupationsCalculated = new HashSet( );

  /**
   * Sort order applied to each sub-occupation collection after setOccupations fills it.
   */
  private Sorting descriptiveSorting;

/**
* constructor;
* @param model host
*/

  public DayListView(TimeTrackerBase model) {

    // The base view needs the application before anything else. Every later step reads the
    // application field and the model.
    super(model.getApplication());
    this.model = model;

    //sorting

    descriptiveSorting = new DescriptiveSorting(application);

    //read customization

    Projectile projectile = model.getProjectile();

		// The same DocumentEntityFactory instance, over the "Default" datastore, serves as both
		// factory and finder. The cast below throws ClassCastException at construction if that
		// object does not implement EntityFinder.
		entityFactory = (EntityFactory)(new DocumentEntityFactory(
        application.getDatastore("Default") ));

		entityFinder = (EntityFinder)entityFactory;

    // Each key below is read only when hasValue reports it, so an absent setting leaves the
    // field's default in place.
    Document projectileConfig = projectile.getCustomization("Projectile");

    if(projectileConfig.hasValue("UsePerDiem")) {
      usePerDiems = projectileConfig.booleanValue("UsePerDiem");
    }

    if(projectileConfig.hasValue("TimeTracker_ShowDays")) {
      showDays = projectileConfig.booleanValue("TimeTracker_ShowDays");
    }

    if(projectileConfig.hasValue("TimeTracker_TimeSumEqualsDay")) {
      timeSumEqualsDay = projectileConfig.booleanValue("TimeTracker_TimeSumEqualsDay");
    }

    if(projectileConfig.hasValue("TimeTracker_NoWorkingTimes")) {
      noWorkingTimes = projectileConfig.booleanValue("TimeTracker_NoWorkingTimes");
    }

    if(projectileConfig.hasValue("HourlyVacations")) {
      hourlyVacation = projectileConfig.booleanValue("HourlyVacations");
    }

    Document timeTrackerConfig = projectile.getCustomization("TimeTracker");

    if(timeTrackerConfig.hasValue("WithProjectNames")) {
      withProjectNames = timeTrackerConfig.booleanValue("WithProjectNames");
    }

    if(timeTrackerConfig.hasValue("ProjectNamesFirst")) {
      projectNamesFirst = timeTrackerConfig.booleanValue("ProjectNamesFirst");
    }

    if(timeTrackerConfig.hasValue("UseNameOfTopProject")) {
      useNameOfTopProject = timeTrackerConfig.booleanValue("UseNameOfTopProject");
    }

    if(timeTrackerConfig.hasValue("AllowChangeJobs")) {
      allowChangeJobs = timeTrackerConfig.booleanValue("AllowChangeJobs");
    }

    if(timeTrackerConfig.hasValue("StartupCustomerExpanded")) {
      customerExpanded = timeTrackerConfig.booleanValue("StartupCustomerExpanded");
    }

    if(timeTrackerConfig.hasValue("StartupLocationExpanded")) {
      locationExpanded = timeTrackerConfig.booleanValue("StartupLocationExpanded");
    }

    if(timeTrackerConfig.hasValue("StartupOccupationExpanded")) {
      occupationExpanded = timeTrackerConfig.booleanValue("StartupOccupationExpanded");
    }

    if(timeTrackerConfig.hasValue("MaxDescriptionLength")) {
      maxDescriptionLength = timeTrackerConfig.intValue("MaxDescriptionLength");
      // Enforces a minimum of 20 so that the truncation at length minus 5 in createJobCaption
      // still keeps at least 15 characters.
      if(maxDescriptionLength < 20) maxDescriptionLength = 20;
    }

    if(timeTrackerConfig.hasValue("AllSubOccupations")) {
      allSubOccupations = timeTrackerConfig.booleanValue("AllSubOccupations");
    }

    if(timeTrackerConfig.hasValue("JobDescriptionWithoutEmployee")) {
      jobDescriptionWithoutEmployee = timeTrackerConfig.booleanValue("JobDescriptionWithoutEmployee");
    }

    if(timeTrackerConfig.hasValue("JobDescriptionWithoutNumbers")) {
      jobDescriptionWithoutNumbers = timeTrackerConfig.booleanValue("JobDescriptionWithoutNumbers");
    }

    if(timeTrackerConfig.hasValue("ShowNoteFirst")) {
      showNoteFirst = timeTrackerConfig.booleanValue("ShowNoteFirst");
    }

    if(timeTrackerConfig.hasValue("ShowInternalNoteField")) {
      showInternalNoteField = timeTrackerConfig.booleanValue("ShowInternalNoteField");
    }

    if(timeTrackerConfig.hasValue("ShowInternalNoteFirst")) {
      showInternalNoteFirst = timeTrackerConfig.booleanValue("ShowInternalNoteFirst");
    }

    // The setting must have the form "FormatClass:FormatString". An absent or null setting leaves
    // internalNoteFormat null, which turns off all format handling for internal notes.
    if(timeTrackerConfig.hasValue("InternalNoteFormat") &&
        !timeTrackerConfig.getValue("InternalNoteFormat").isNull()) {

      String definition = timeTrackerConfig.stringValue("InternalNoteFormat");
      // The split happens at the first colon. Example: "java.text.DecimalFormat:#####0" gives the
      // class java.text.DecimalFormat and the pattern "#####0". With no colon, construction stops
      // with a RuntimeException that carries the localized misconfiguration text.
      int colonIndex = definition.indexOf(':');

      if(colonIndex == -1) {

        throw new RuntimeException(new LocalizedString("TimeTracker",
            "Misconfiguration of time tracker: '$0' is not a valid "+
            "format description. Syntax: 'FormatClass:FormatString'. "+
            "Example: 'java.text.DecimalFormat:#####0'", definition).
              toString(application));

      } else {

        // The pattern is stored before the reflective lookup. If the lookup then fails, the
        // exception still stops construction, so the view is never used with a pattern but no
        // format.
        internalNoteFormatString = definition.substring(colonIndex+1);

        try {
          String className = definition.substring(0, colonIndex);
          // Loads the named class and looks up its public constructor that takes one String. It
          // calls that constructor with the pattern and casts the result to Format.
          Class classInstance = Class.forName(className);

          Class[] parameterTypes = new Class[1];
          parameterTypes[0] = new String().getClass();

          Constructor constructor = classInstance.getConstructor(parameterTypes);

          String[] parameters = new String[1];
          parameters[0] = internalNoteFormatString;

          // A missing class, a missing String constructor, a failing constructor, or a result that
          // is not a Format all end up in the catch below with the same misconfiguration message.
          internalNoteFormat = (Format)constructor.newInstance(parameters);

        } catch (Exception ex) {
          throw new RuntimeException(new LocalizedString("TimeTracker",
              "Misconfiguration of time tracker: '$0' is not a valid "+
              "format description. Syntax: 'FormatClass:FormatString'. "+
              "Example: 'java.text.DecimalFormat:#####0'", definition).
                toString(application));
        }

      }

    }

    // Min and Max are read only after the format exists, so they are ignored when no
    // InternalNoteFormat is configured. The parsed object is cast to Comparable. A parse error or
    // a non-Comparable result is reported as a misconfiguration.
    if(internalNoteFormat != null && timeTrackerConfig.hasValue("InternalNoteMin") &&
        !timeTrackerConfig.getValue("InternalNoteMin").isNull()) {

      try {
        internalNoteMin = (Comparable)(internalNoteFormat.parseObject(
            timeTrackerConfig.stringValue("InternalNoteMin")));
      } catch (Exception ex) {
        throw new RuntimeException(new LocalizedString("TimeTracker",
            "Misconfiguration of time tracker: Minimum or Maxmimun value of '$0' is not a valid.",
            timeTrackerConfig.stringValue("InternalNoteMin")).
              toString(application));
      }

    }

     // When this is set to false, storeFieldValues rejects empty internal notes: existing rows
     // keep their old note, and new rows are skipped.
     if(timeTrackerConfig.hasValue("InternalNoteNull") &&
        !timeTrackerConfig.getValue("InternalNoteNull").isNull()) {

      setInternalNoteNull(timeTrackerConfig.booleanValue("InternalNoteNull"));

    }

    // Parsed the same way as InternalNoteMin. It is checked separately, so either bound may be
    // configured alone.
    if(internalNoteFormat != null && timeTrackerConfig.hasValue("InternalNoteMax") &&
        !timeTrackerConfig.getValue("InternalNoteMax").isNull()) {

      try {
        internalNoteMax = (Comparable)(internalNoteFormat.parseObject(
            timeTrackerConfig.stringValue("InternalNoteMax")));
      } catch (Exception ex) {
        throw new RuntimeException(new LocalizedString("TimeTracker",
            "Misconfiguration of time tracker: Minimum or Maxmimun value of '$0' is not a valid.",
            timeTrackerConfig.stringValue("InternalNoteMax")).
              toString(application));
      }

    }

    // Name of a collection attached to every internal note field as its list of choices.
    if(timeTrackerConfig.hasValue("InternalNoteCollection") &&
        !timeTrackerConfig.getValue("InternalNoteCollection").isNull()) {

      setInternalNoteCollection(timeTrackerConfig.stringValue("InternalNoteCollection"));

    }

    // Neither count is range-checked here. A zero or negative NewFieldCount still yields one blank
    // row per day in install, because install enforces a minimum of one.
    if(timeTrackerConfig.hasValue("AddNewFieldCount") &&
        !timeTrackerConfig.getValue("AddNewFieldCount").isNull()) {

      ADD_NEW_FIELD_COUNT = timeTrackerConfig.intValue("AddNewFieldCount");

    }

    if(timeTrackerConfig.hasValue("NewFieldCount") &&
        !timeTrackerConfig.getValue("NewFieldCount").isNull()) {

      NEW_FIELD_COUNT = timeTrackerConfig.intValue("NewFieldCount");

    }

    // actionListener

    setActionListener(new DayListActions(model, this));

    // register event listener

    model.getModelEventSender().addListener (
      new EventListener() {
        public void handleEvent(Event e) {
          reinstall();
        }
      }
    );

    // Must come last, because install reads every configuration field set above.
    install();

  }

/**
* change host
* @param model1 new host
*/

  public void changeModel(TimeTrackerBase model1) {
    // Only swaps the reference. The grid keeps showing the old data until install runs again, for
    // example through reinstall.
    model = model1;
  }

/**
* installs the gui
*/

  private void install() {

    //get Jobs,...

    createSelections();

    //reinstall

    clear();

    // The view's document is reset and requested again before any field is bound. Field values are
    // then created with addValue or overwritten with setValue. When a name is produced twice in
    // one pass, the hasValue branches and the ignored DuplicateValueException keep the build from
    // failing.
    setDocument(null);
    getDocument(true);

    //headline

    Value shaded1 = application.getSystemProperty("Shaded1"),
          shaded2 = application.getSystemProperty("Shaded2"),
          selectedColor = application.getSystemProperty("Selected"),
          white = new Value(Color.white);

    String toolTip, selectCommand, button, dayNote;
    String fieldName = "";
    Value bgColorValue;
    ViewComponent component;
    // x and y are grid column and row. Each data cell advances x by one. A headline label spanning
    // two columns is followed by an extra x++, so header and rows stay aligned.
    int x = 0, y = 0, xStart = 0, fields1, fields2;
    Query q;
    CollectionDocument holidays;

    x = xStart;
    y = 0;

    // Headline layout matches the row layout: column 0 is the delete button, "From" spans start
    // and " - ", "To" spans end and " = ", and "Time" spans the duration and its unit.
    addLabel(x++, y, 1,1, " ", white, null );
    addLabel(x++, y, 2,1, application.getCaption("From") + " ", white,null );
    x++;
    addLabel(x++, y, 2,1, application.getCaption("To") + " ", white,null );
    x++;
    addLabel(x++, y, 2,1, application.getCaption("Time") + " ", white,null );
    x++;
    // Each optional time column pair (assessable, normalized, per-day) takes two cells: value and
    // unit. The row code advances x by the same amount only when the column is shown.
    if(model.showAssessableTimeField()) {
      addLabel(x++, y, 1,1, application.getCaption("TimeTracker", "Assessable Time") + " ",
          white,null );
      addLabel(x++, y, 1,1, "", white,null );
    }
    if(model.getConfig().getNormalizeTimes()) {
      addLabel(x++, y, 1,1, application.getCaption("TimeTracker", "Normalized Time") + " ",
          white,null );
      addLabel(x++, y, 1,1, "", white,null );
    }

    if(showDays) {
      addLabel(x++, y, 2,1, application.getCaption("TimeTracker", "Time Pd") + " ", white,null );
      x++;
    }
    // Title over the job/what column, which each row fills through its Field_What field.
    addLabel(x++, y, 1,1, application.getCaption("TimeTracker", "JobShort") + " ", white,null );
    // The three note flags decide the order of the note columns. The note comes before the extra
    // columns only when showNoteFirst is set and showInternalNoteFirst is not. With
    // showInternalNoteFirst, the internal note comes first and the note follows it. The row code
    // later places its fields under the same rules.
    if(showNoteFirst && !showInternalNoteFirst) {
      addLabel(x++,y,1,1, application.getCaption("TimeTracker", "Note") + " ", white,null);
    }
    // Each extra column (customer, occupation, location) has a headline button that toggles
    // expansion. When collapsed, the caption is blank, and the rows show empty cells with no field
    // bound.
    if(model.getConfig().getExtraCustomer()) {
      if(customerExpanded) {
        component = new ViewComponent(this, (byte) 2, "Button_CustomerCollapse", x, y, 1, 1);
        component.setImage("reduce_b1_lightgray_22.gif");
        component.setCaption(application.getCaption("Customer")+" ");
        component.setBackgroundColor(Color.white);
        component.setToolTip(application.getCaption("TimeTracker", "Collapse Customer Column"));
        component.setOnAction("actionEvent:CustomerCollapse");
        install(component);
      } else {
        component = new ViewComponent(this, (byte) 2, "Button_CustomerExpand", x, y, 1, 1);
        component.setImage("expand_b1_lightgray_22.gif");
        component.setCaption(" ");
        component.setBackgroundColor(Color.white);
        component.setToolTip(application.getCaption("TimeTracker", "Expand Customer Column"));
        component.setOnAction("actionEvent:CustomerExpand");
        install(component);
      }
      x++;
    }
    if(model.getConfig().getExtraOccupation()) {
      if(occupationExpanded) {
        component = new ViewComponent(this, (byte) 2, "Button_OccupationCollapse", x, y, 1, 1);
        component.setImage("reduce_b1_lightgray_22.gif");
        component.setCaption(application.getCaption("Occupation")+" ");
        component.setBackgroundColor(Color.white);
        component.setToolTip(application.getCaption("TimeTracker", "Collapse Occupation Column"));
        component.setOnAction("actionEvent:OccupationCollapse");
        install(component);
      } else {
        component = new ViewComponent(this, (byte) 2, "Button_OccupationExpand", x, y, 1, 1);
        component.setImage("expand_b1_lightgray_22.gif");
        component.setCaption(" ");
        component.setBackgroundColor(Color.white);
        component.setToolTip(application.getCaption("TimeTracker", "Expand Occupation Column"));
        component.setOnAction("actionEvent:OccupationExpand");
        install(component);
      }
      x++;
    }
    if(model.getConfig().getExtraLocation()) {
      if(locationExpanded) {
        component = new ViewComponent(this, (byte) 2, "Button_LocationCollapse", x, y, 1, 1);
        component.setImage("reduce_b1_lightgray_22.gif");
        component.setCaption(application.getCaption("Location")+" ");
        component.setBackgroundColor(Color.white);
        component.setToolTip(application.getCaption("TimeTracker", "Collapse Location Column"));
        component.setOnAction("actionEvent:LocationCollapse");
        install(component);
      } else {
        component = new ViewComponent(this, (byte) 2, "Button_LocationExpand", x, y, 1, 1);
        component.setImage("expand_b1_lightgray_22.gif");
        component.setCaption(" ");
        component.setBackgroundColor(Color.white);
        component.setToolTip(application.getCaption("TimeTracker", "Expand Location Column"));
        component.setOnAction("actionEvent:LocationExpand");
        install(component);
      }
      x++;
    }


    if(showInternalNoteFirst && showInternalNoteField) {
      addLabel(x++, y, 1,1, application.getCaption("InternalNote") + " ",
          white,null );
    }
    // The note goes here unless it was already placed before the extras. With both flags set, the
    // note title follows the internal note title.
    if(!showNoteFirst || (showNoteFirst && showInternalNoteFirst) ) {
      addLabel(x++, y, 1,1, application.getCaption("Note") + " ", white,null );
    }
    if(!showInternalNoteFirst && showInternalNoteField) {
      addLabel(x++, y, 1,1, application.getCaption("InternalNote") + " ",
          white,null );
    }

    // Headline done. From here on each loop pass emits one day block: header row, entry rows, sum
    // row, new-entry rows, more/fewer row and spacer row.
    x = xStart;
    y++;

    for(int d=0; d<model.getDayCount(); d++) {

      x = xStart;

      // For a holiday date, queries Holyday documents with access control off, restricted to the
      // employee's Filiale. A document matches when its range starts on the date, or starts on or
      // before the date and ends on or after it. The first match's Description is appended to the
      // day header after " - ".
      if (model.getCalendar().isHoliday(model.getDate(d)) != 0) {
        dayNote = "";
        q = new Query();
        q.setAccessControl(false);
        q.setDocumentType("Holyday");
        q.add (Query.or(Query.and (Query.exp("DateBegin", "=",
          new Value(model.getDate(d))),
          Query.or(Query.exp("DateEnd", "=", new Value(model.getDate(d))),
                   Query.exp("DateEnd", "=", new Value((byte) 4)))),
               Query.and(Query.exp("DateBegin", "<=",
                new Value(model.getDate(d))),
                 Query.exp("DateEnd", ">=", new Value(model.getDate(d)))))
         );
        q.add(Query.exp("Filiale", "=", model.getEmployee().getValue("Filiale")));
        holidays = application.perform(q);
        if (holidays.getDocumentCount() > 0)
          dayNote = " - " + holidays.getDocument(0).stringValue("Description");
      } else
        dayNote = "";

      // Defaults for a day that is not current: Shaded2 background, red button and the
      // CurrentDay_<d> command. The current day gets the Selected color, the green button and
      // Button_Select_<d>.
      bgColorValue = shaded2;
      toolTip = application.getCaption("TimeTracker", "Active Day");
      selectCommand = "actionEvent:CurrentDay_"+d;
      button = "perform_b1_red_22.gif";

      if(d == model.getCurrentDay()) {
        bgColorValue = selectedColor;
        toolTip = application.getCaption("TimeTracker", "Set") + " " + model.getDate(d).getDateString() + " " + application.getCaption("TimeTracker", "as active Day");
        selectCommand = "actionEvent:Button_Select_"+d;
        button = "perform_b1_green_22.gif";
      }

      // day buttons
      component = addTable("DayButtonTable"+d, new Geometry(2,1, 0,y), null);
      // Small table holding the day button and, when more than one day is shown and the config
      // allows it, a copy button whose action carries the day index.
      component.setComponentSpacing(3);
      component.setOpaque(false);
      component.setBackgroundColor(bgColorValue);
      addButton(new Geometry(0,0, 0,0), "", button, toolTip, selectCommand,
          "DayButtonTable"+d).setBackgroundColor(bgColorValue);

      x++;
      if(model.getDayCount() > 1 && model.getConfig().getShowCopyButton()) {
        addButton(new Geometry(0,0, 1,0), "", "copy_b1_lightgray_22.gif",
            application.getCaption("TimeTracker", "Copy Day"), "actionEvent:CopyDay_"+d,
            "DayButtonTable"+d).setBackgroundColor(bgColorValue);
      }


      //header

      fields1 = 4;
      // fields1 is the span of the day header label. It is 4 plus 2 for each shown value/unit
      // pair, 2 for the customer extra, and 1 each for occupation, location and the internal note.
      // Example: showDays and the customer extra only give 4+2+2 = 8. fields1+fields2 also sets
      // the width of the more/fewer table and of the spacer.
      if(showDays) fields1 += 2;
      if(model.showAssessableTimeField()) fields1 += 2;
      if(model.getConfig().getNormalizeTimes()) fields1 += 2;

      if(model.getConfig().getExtraCustomer()) fields1 += 2;
      if(model.getConfig().getExtraOccupation()) fields1++;
      if(model.getConfig().getExtraLocation()) fields1++;
      if(showInternalNoteField) fields1++;

      addLabel(x, y, fields1,1,
        getWeekDay(model.getDate(d)) + ", " + model.getDate(d).getDateString() + dayNote,
        bgColorValue, null);
      // x now points past the header label, where the per-diem cells or the filler start.
      x += fields1;

      //empty space

      fields2 = 4;
      // The per-diem picker appears only on the current day. Its caption takes one column when the
      // customer extra is on, otherwise two. The picker takes one more column. fields2 then
      // shrinks by 3 and grows back by 1 with the occupation extra, so the filler covers the rest.
      if(usePerDiems && d == model.getCurrentDay()) {
        if(model.getConfig().getExtraCustomer()) {
          addLabel(x++, y, 1,1, application.getCaption("TimeTracker", "PerDiem:"), bgColorValue, null);
        } else  {
          addLabel(x++, y, 2,1, application.getCaption("TimeTracker", "PerDiem:"), bgColorValue, null);
          x++;
        }

        // Bound to the model's per-diem job link for the day. Its choices come from the
        // JobsForEmployee collection, which createSelections fills only when per diems are used. A
        // per diem the model reports as fixed is shown disabled.
        fieldName = "PerDiem_"+d;
        if(document.hasValue(fieldName)) {
          document.setValue(fieldName, model.getPerDiemJob(d));
        } else {
          try {
            document.addValue(fieldName, new Value(model.getPerDiemJob(d)),false);
          } catch (DuplicateValueException ex) {
            ;
          }
        }

        if(model.isPerDiemFixed(d)) {
          document.setProperty(fieldName, "Enabled", new Value(false));
        }
        document.setProperty(fieldName, "ShowGoto", new Value(false));
        document.setProperty(fieldName, "ShowPaste", new Value(false));
        document.setProperty(fieldName, "ShowRemove", new Value(false));
        document.setProperty(fieldName, "Collection", new Value("JobsForEmployee"));

        fields2 -= 3;
        if(model.getConfig().getExtraOccupation()) fields2++;
        component = new ViewComponent(this, (byte) 3, fieldName, x++, y, 1,1);
        component.setBackgroundColor(bgColorValue);
        install(component);

      } // if usePerDiems
      // Filler spanning fields2 columns, colored like the header.
      addLabel(x, y, fields2, 1, "",  bgColorValue, null );
      y++;

      //day entries --------------------------------------------------------------------

      double totalTimeDay = 0;
      TimePeriod timePeriod;

      // Listing arguments (d, 0, true, true) must match the snapshot in storeFieldValues. Both
      // derive row index e and the field keys from it, so a field written here maps back to the
      // same period there.
      int count = model.periodCount(d, 0, true, true);

      List entries = new ArrayList(count);
      DependentTimePeriod entry;

      for(int e=0; e<count; e++) {
        entry = model.getPeriod(d, e, 0, true, true);
        entries.add(entry);
        // totalTimeDay sums job hours. With timeSumEqualsDay it also adds presence hours other
        // than "Present". Example: jobs of 3 h and 5 h give 8. The sum is the divisor for per-day
        // fractions in that mode and for the day's Pd total.
        if(entry.getType() == TTType.JOB || (timeSumEqualsDay &&
            entry.getType() == TTType.PRESENCE && !entry.getName().equals("Present"))) {
          totalTimeDay += entry.getHours();
        }
      }


      // Rendering runs in a second pass because the per-row fractions in timeSumEqualsDay mode
      // need the full day total computed above.
      for(int e=0; e<entries.size(); e++) {

        x = xStart;

        entry = (DependentTimePeriod)entries.get(e);

        // The whole period supplies colors, duration, assessable time and normalized time. The
        // start/end strings and the field key come from the listed entry itself.
        DependentTimePeriod whole = model.getWholePeriod(d, entry);
        // isModifyAble and isDeleteAble return 0 when the action is allowed. Any other result
        // shows read-only labels or hides the button.
        boolean modify = (model.isModifyAble(entry) == 0);
        boolean delete = (model.isDeleteAble(entry) == 0);
        // True for every non-job type, including presence. The per-day column uses it to separate
        // working-time rows from job rows.
        boolean workingTime = (entry.getType() != TTType.JOB);
        // storeFieldValues rebuilds the same key from the same snapshot position. Changing
        // createKey, or the listing arguments, on only one side would break the mapping from
        // fields to periods.
        String key = createKey(entry, e);

        // The period's text is split at its first '-' into start and end strings. Example:
        // "08:00-12:30" gives sStart "08:00" and sEnd "12:30".
        timePeriod = new TimePeriod(entry.getStart(), entry.getEnd());
        String sStart = timePeriod.toString();
        String sEnd = sStart.substring(sStart.indexOf("-")+1);
        sStart = sStart.substring(0, sStart.indexOf("-"));
        // The duration shown and compared is the whole period's, not the listed entry's.
        String durationString = whole.getDuration().hoursString();

        // delete
        if(isFieldUserEnabled("Delete") && delete && entry.getTimeMode() != 1) {

          // The delete action encodes day and snapshot row index as Delete_<d>_<e>.
          // storeFieldValues matches that pair against its own loop counters. Rows with time mode
          // 1 never get a delete button.
          component = new ViewComponent(this, (byte) 2,
            "Button_Delete_"+d+"_"+e, x,y, 1,1);
          component.setOpaque(false);
          component.setToolTip(application.getCaption("TimeTracker", "Delete entry"));
          // Cells are transparent by default and become opaque only when the whole period supplies
          // a background color. Every cell in the row repeats this pattern.
          if(whole.getBGColor() != null) {
            component.setOpaque(true);
            component.setBackgroundColor(Value.create(whole.getBGColor()));
          }
          if(whole.getColor() != null) {
            component.setForegroundColor(Value.create(whole.getColor()));
          }
          component.setImage("remove_b1_lightgray_22.gif");
          component.setOnAction("actionEvent:Delete_"+d+"_"+e);
          install(component);

        } else {
          // Placeholder so the column still holds a cell. Every branch in a row fills exactly one
          // cell before x advances.
          addLabel(x, y, 1, 1, "", whole.getBGColor(), whole.getColor() );
        }
        x++;

        // begin
        if(!entry.isHoursOnly() && entry.getTimeMode() != 1) {
          // The start field exists only for timed rows whose time mode is not 1. When it is
          // missing, storeFieldValues reads the start as null.
          fieldName = "Field_Start_"+d+"_"+key;
          if(document.hasValue(fieldName)) {
            document.setValue(fieldName,  sStart );
          } else {
            try {
              document.addValue(fieldName, new Value( sStart ), false);
            } catch (DuplicateValueException ex) {
              ;
            }
          }
          // Without the Time permission or with an unmodifiable period, a label is shown instead.
          // The document value is still set, so storeFieldValues reads back the unchanged text and
          // detects no change.
          if(isFieldUserEnabled("Time") && modify) {
            component = new ViewComponent(this, (byte) 3, fieldName, x, y, 1,1);
            component.setTextColumns(5);
            component.setOpaque(false);
            if(whole.getBGColor() != null) {
              component.setOpaque(true);
              component.setBackgroundColor(Value.create(whole.getBGColor()));
            }
            if(whole.getColor() != null) {
              component.setForegroundColor(Value.create(whole.getColor()));
            }
            install(component);
          } else {
            addLabel(x, y, 1, 1, sStart, whole.getBGColor(), whole.getColor() );
          }
        }
        x++;
        // Separator only for timed rows in mode 0, which show both start and end.
        if(!entry.isHoursOnly() && entry.getTimeMode() == 0) {
          addLabel(x, y, 1, 1, " - ", whole.getBGColor(), whole.getColor() );
        } else {
          addLabel(x, y, 1, 1, "", whole.getBGColor(), whole.getColor() );
        }

        x++;
        // end
        if(!entry.isHoursOnly() && entry.getTimeMode() != 2) {
          // End field, for timed rows whose time mode is not 2. The read-back compares it against
          // the period's end to set endChange.
          fieldName = "Field_End_"+d+"_"+key;
          if(document.hasValue(fieldName)) {
            document.setValue(fieldName, sEnd);
          } else {
            try {
              document.addValue(fieldName, new Value( sEnd), false);
            } catch (DuplicateValueException ex) {
              ;
            }
          }
          if(isFieldUserEnabled("Time") && modify) {
            component = new ViewComponent(this, (byte) 3, fieldName, x, y, 1,1);
            component.setTextColumns(5);
            component.setOpaque(false);
            if(whole.getBGColor() != null) {
              component.setOpaque(true);
              component.setBackgroundColor(Value.create(whole.getBGColor()));
            }
            if(whole.getColor() != null) {
              component.setForegroundColor(Value.create(whole.getColor()));
            }
            install(component);
          } else {
            addLabel(x, y, 1, 1, sEnd, whole.getBGColor(), whole.getColor() );
          }


        } else {
          addLabel(x, y, 1, 1, "", whole.getBGColor(), whole.getColor() );
        }

        x++;
        if(!entry.isHoursOnly() && entry.getTimeMode() == 0) {
          addLabel(x, y, 1, 1, " = ", whole.getBGColor(), whole.getColor() );
        } else {
          addLabel(x, y, 1, 1, "", whole.getBGColor(), whole.getColor() );
        }

        x++;
        // Duration column: mode-2 rows leave it empty. Entries with getMode 0 show an editable
        // hours string. The other modes show a fixed "1/2" or "1", with the unit "d" instead of
        // "h".
        if(entry.getTimeMode() != 2) {
          fieldName = "Field_Time_"+d+"_"+key;
          // real duration
          if(entry.getMode() == 0) {
            if(document.hasValue(fieldName)) {
              document.setValue(fieldName, durationString);
            } else {
              try {
                document.addValue(fieldName, new Value( durationString ), false);
              } catch (DuplicateValueException ex) {
                ;
              }
            }
            if(isFieldUserEnabled("Time") && modify) {
              component = new ViewComponent(this, (byte) 3, fieldName, x, y, 1,1);
              component.setOpaque(false);
              if(whole.getBGColor() != null) {
                component.setOpaque(true);
                component.setBackgroundColor(Value.create(whole.getBGColor()));
              }
              if(whole.getColor() != null) {
                component.setForegroundColor(Value.create(whole.getColor()));
              }
              component.setTextColumns(5);
              install(component);
            } else {
              addLabel(x, y, 1, 1, durationString, whole.getBGColor(), whole.getColor() );
            }
          } else if (entry.getMode() == 1) {
            addLabel(x, y, 1, 1, "1/2", whole.getBGColor(), whole.getColor() );
          } else {
            addLabel(x, y, 1, 1, "1", whole.getBGColor(), whole.getColor() );
          }
        } else {
          addLabel(x, y, 1, 1, "", whole.getBGColor(), whole.getColor() );
        }
        x++;
        // Unit cell matching the duration cell: "h" for hour entries, "d" for the day-fraction
        // entries.
        if(entry.getTimeMode() != 2) {
          if(entry.getMode() == 0) {
            addLabel(x, y, 1, 1, " "+application.getCaption("System", "h")+" ", whole.getBGColor(), whole.getColor() );
          } else {
            addLabel(x, y, 1, 1, " "+application.getCaption("System", "d")+" ", whole.getBGColor(), whole.getColor() );
          }
        } else {
          addLabel(x, y, 1, 1, "", whole.getBGColor(), whole.getColor() );
        }
        x++;


        // table assessable cost
        if(entry.getMode() == 0 &&
          entry.getTimeMode() != 2 && entry.getType() == TTType.JOB) {

          String assTimeString = "";
          Value assessableTime = new Value((byte) 2);
          // The assessable value comes from the whole period. When it is null and the model's mode
          // is ALL, the period's full hours are used. A still-null value leaves the text empty.
          assessableTime = whole.getAssessableTime();
          if(assessableTime.isNull() &&
              model.getAssessableTimeMode() == AssessableTimeMode.ALL) {
            assessableTime = new Value(whole.getHours());
          }
          if(!assessableTime.isNull()) {
            TimePeriod temp = new TimePeriod();
            temp.setTimeInHours(assessableTime.doubleValue());
            assTimeString = temp.getDuration().hoursString();
          }

          // The field is written to the document even when the column is hidden, so
          // storeFieldValues always has a value to compare for job rows.
          fieldName = "Field_AssessableTime_"+d+"_"+key;

          if(document.hasValue(fieldName)) {
            document.setValue(fieldName, assTimeString);
          } else {
            try {
              document.addValue(fieldName, new Value( assTimeString ), false);
            } catch (DuplicateValueException ex) {
              ;
            }
          }
          // When showAssessableTimeField is false, nothing is rendered and x does not advance.
          // This matches the headline, which has no such column.
          if(isFieldUserEnabled("AssessableTime") && modify) {
            if(model.showAssessableTimeField()) {
              component = new ViewComponent(this, (byte) 3, fieldName, x, y, 1,1);
              component.setOpaque(false);
              if(whole.getBGColor() != null) {
                component.setOpaque(true);
                component.setBackgroundColor(Value.create(whole.getBGColor()));
              }
              if(whole.getColor() != null) {
                component.setForegroundColor(Value.create(whole.getColor()));
              }
              component.setTextColumns(5);
              install(component);
            }
          } else {
            if(model.showAssessableTimeField()) {
              addLabel(x, y, 1, 1, assTimeString, whole.getBGColor(), whole.getColor() );
            }
          }
        } else {
          if(model.showAssessableTimeField()) {
            addLabel(x, y, 1, 1, "", whole.getBGColor(), whole.getColor() );
          }
        }

        // Advances past the value cell and its unit cell only when the column exists, keeping rows
        // aligned with the headline.
        if(model.showAssessableTimeField()) {
          x++;
          if(entry.getTimeMode() != 2 && entry.getType() == TTType.JOB) {
            addLabel(x, y, 1, 1, " "+application.getCaption("System", "h")+" ", whole.getBGColor(), whole.getColor() );
          } else {
            addLabel(x, y, 1, 1, "", whole.getBGColor(), whole.getColor() );
          }
          x++;
        }


        // table normalized cost
        if(model.getConfig().getNormalizeTimes()) {
          if(entry.getMode() == 0 &&
            entry.getTimeMode() != 2 && entry.getType() == TTType.JOB) {
            // A null normalized time falls back to the whole period's hours, so the text is never
            // empty for job hour rows. Only addValue is used: if the name already exists, the
            // exception is ignored and the earlier value stays.
            Value normTimeValue = whole.getNormalizedTime();
            String normTime = "";
            if(normTimeValue.isNull()) {
              normTimeValue = new Value(whole.getHours());
            }
            if(!normTimeValue.isNull()) {
              TimePeriod temp = new TimePeriod();
              temp.setTimeInHours(normTimeValue.doubleValue());
              normTime = temp.getDuration().hoursString();
            }

            fieldName = "Field_NormalizedTime_"+d+"_"+key;
            try {
              document.addValue(fieldName, new Value( normTime), false);
            } catch (DuplicateValueException ex) {
              ;
            }
            if(isFieldUserEnabled("NormalizedTime") && modify) {
              component = new ViewComponent(this, (byte) 3, fieldName, x++, y, 1,1);
              component.setOpaque(false);
              if(whole.getBGColor() != null) {
                component.setOpaque(true);
                component.setBackgroundColor(Value.create(whole.getBGColor()));
              }
              if(whole.getColor() != null) {
                component.setForegroundColor(Value.create(whole.getColor()));
              }
              component.setTextColumns(5);
              install(component);
            } else {
              addLabel(x++, y, 1, 1, normTime, whole.getBGColor(), whole.getColor() );
            }
            addLabel(x++, y, 1, 1, " "+application.getCaption("System", "h")+" ", whole.getBGColor(), whole.getColor() );
          } else {
            addLabel(x++, y, 1, 1, "", whole.getBGColor(), whole.getColor() );
            addLabel(x++, y, 1, 1, "", whole.getBGColor(), whole.getColor() );
          }
        }

        // table time per day
        if(showDays) {
          // Per-day column. The first branch catches every non-job hour entry, including Present.
          // It shows hours divided by working hours per day, rounded to 2 places, or -1 when
          // working hours are 0. In timeSumEqualsDay mode it shows nothing and only skips two
          // cells. Example: 4 h with an 8 h day gives 0.5.
          if(workingTime && entry.getMode() == 0) {
            String timeFieldName = fieldName;
            fieldName = "Field_TimePd_"+d+"_"+e;
            double durationPd = whole.getHours();
            if(!timeSumEqualsDay) {
              if(model.getWorkingHoursDay() != 0) {
                durationPd = durationPd / model.getWorkingHoursDay();
              } else {
                durationPd = -1;
              }
              durationPd = Value.round(durationPd, 2);

              if(document.hasValue(fieldName)) {
                document.setValue(fieldName, durationPd);
              } else {
                try {
                  document.addValue(fieldName, new Value( durationPd ), false);
                } catch (DuplicateValueException ex) {
                  ;
                }
              }
              addLabel(x, y, 1, 1, " "+new Value(durationPd).stringValue()+" ", whole.getBGColor(), whole.getColor() );
              x++;
              addLabel(x, y, 1, 1, " "+application.getCaption("System", "Pd")+" ", whole.getBGColor(), whole.getColor() );
            } else {
              x++;
            }
            x++;
          } else if ( entry.getType() == TTType.PRESENCE && entry.getName().equals("Present") ) {
            x += 2;
          } else {
            // Job rows and day-fraction rows. With timeSumEqualsDay the divisor is the day total,
            // and a zero total gives 1. Example: jobs of 2 h and 6 h make the 2 h row 0.25.
            // Otherwise the divisor is working hours per day, as above. The field name uses the
            // row index, not the key.
            String timeFieldName = fieldName;
            fieldName = "Field_TimePd_"+d+"_"+e;
            double durationPd = whole.getHours();
            if(!timeSumEqualsDay) {
              if(model.getWorkingHoursDay() != 0) {
                durationPd = durationPd / model.getWorkingHoursDay();
              } else {
                durationPd = -1;
              }
            } else if(totalTimeDay != 0)
              durationPd = durationPd / totalTimeDay;
            else
              durationPd = 1;

            durationPd = Value.round(durationPd, 2);

            if(document.hasValue(fieldName)) {
              document.setValue(fieldName, durationPd);
            } else {
              try {
                document.addValue(fieldName, new Value( durationPd ), false);
              } catch (DuplicateValueException ex) {
                ;
              }
            }
            addLabel(x, y, 1, 1, " "+new Value(durationPd).stringValue()+" ", whole.getBGColor(), whole.getColor() );
            x++;
            addLabel(x, y, 1, 1, " "+application.getCaption("System", "Pd")+" ", whole.getBGColor(), whole.getColor() );
            x++;
          }
        }

        // collection name
        fieldName = "Field_What_"+d+"_"+key;
        // The job/what field is created empty only when absent. Its choices are the day's JobsToDo
        // collection, auto-translation is off, and its value is replaced below by a caption that
        // the read-back can map back to a type and name.
        component = new ViewComponent(this, (byte) 3, fieldName, x, y, 1,1);

        if(!document.hasValue(fieldName)) {
          try {
            document.addValue(fieldName, new Value( "" ), false);
          } catch (DuplicateValueException ex) {
            ;
          }
        }

        document.setProperty(fieldName, "Collection", Value.create(getSelectionName(d)));
        document.setProperty(fieldName, "AutoTranslate", Value.create(false));

        // The icon follows the time mode: mode 2 uses StartIcon, mode 1 uses EndIcon, and the
        // others use StartEndIcon. All are read as model attributes of the entry.
        if(entry.getTimeMode() == 2) {
          component.setImage( ""+model.getAttribute(entry, "StartIcon") );
        } else if (entry.getTimeMode() == 1) {
          component.setImage( ""+model.getAttribute(entry, "EndIcon") );
        } else {
          component.setImage( ""+model.getAttribute(entry, "StartEndIcon") );
        }

        // label

        document.setValue(fieldName, new Value(application.getCaption("TimeTracker",entry.getName()) ) );
        // Captions override the translated entry name: CUSTOM entries starting with "Existence"
        // show "Hidden", and Present shows "ComeAndLeave". Job rows use getJobCaption, so the
        // value equals a selection item and a key of jobIds.
        if(entry.getType() == TTType.CUSTOM && entry.getName().startsWith("Existence")) {
          document.setValue(fieldName, new Value( application.getCaption("TimeTracker","Hidden") ) );
        } else if (entry.getType() == TTType.PRESENCE && entry.getName().equals("Present")) {
          document.setValue(fieldName, new Value(application.getCaption("TimeTracker", "ComeAndLeave")));
        }

        if(entry.getType() == TTType.JOB) {
          document.setValue(fieldName, getJobCaption(entry.getName()) );
        }

        component.setOpaque(false);
        if(whole.getBGColor() != null) {
          component.setOpaque(true);
          component.setBackgroundColor(Value.create(whole.getBGColor()));
        }
        if(whole.getColor() != null) {
          component.setForegroundColor(Value.create(whole.getColor()));
        }

        // Changing the job is allowed for entries whose mode is neither 1 nor 2.
        boolean allowChangeOfJob = (entry.getMode() != 1 &&
                                    entry.getMode() != 2);

        // The job field is editable only with the Job permission, a deletable period,
        // AllowChangeJobs, a closed period and a mode that allows it. Otherwise a label shows the
        // caption, which still sits in the document and reads back as unchanged.
        if(isFieldUserEnabled("Job") && delete && allowChangeJobs &&
            !entry.isOpen() && allowChangeOfJob) {
          install(component);
        } else {
          addLabel(x, y, 1, 1, document.stringValue(fieldName), whole.getBGColor(), whole.getColor());
        }

        x++;

        if(showNoteFirst && !showInternalNoteFirst) {
          addNoteField(entry, whole, d, key, modify, x, y);
          x++;
        }

        // Customer cell. An editable link field with the Customers query appears only when
        // expanded, for job rows not in mode 1. When collapsed, no field is bound and the
        // read-back falls back to the period's own customer.
        if(model.getConfig().getExtraCustomer()) {
          if(customerExpanded) {
            // customer
            if(entry.getType() == TTType.JOB &&
                entry.getTimeMode() != 1) {
              fieldName = "Field_Customer_"+d+"_"+key;
              if(document.hasValue(fieldName)) {
                document.setValue(fieldName, entry.getCustomer() );
              } else {
                try {
                  document.addValue(fieldName, new Value( entry.getCustomer() ), false);
                } catch (DuplicateValueException ex) {
                  ;
                }
              }
              document.setProperty(fieldName, "ShowPaste", new Value(false));
              document.setProperty(fieldName, "ShowRemove", new Value(false));
              document.setProperty(fieldName, "ShowGoto", new Value(false));
              if(isFieldUserEnabled("Customer") && modify) {
                component = new ViewComponent(this, (byte) 3, fieldName, x, y, 1,1);
                component.setTextColumns(40);
                component.setOpaque(false);
                component.setQuery("Customers");
                if(whole.getBGColor() != null) {
                  component.setOpaque(true);
                  component.setBackgroundColor(Value.create(whole.getBGColor()));
                }
                if(whole.getColor() != null) {
                  component.setForegroundColor(Value.create(whole.getColor()));
                }
                install(component);
              } else {
                String customer = "";
                // For the read-only view, the linked customer is loaded with access control off. A
                // load failure is logged and its message is shown in the cell instead of a name.
                DocumentLink cLink = entry.getCustomer();
                if(cLink != null) {
                  cLink.setAccessControl(false);
                  try {
                    customer = application.getDocument(cLink).getDisplayName(false);
                  } catch (Exception ex) {
                    application.log(ex);
                    customer = ex.getMessage();
                  }
                }
                addLabel(x, y, 1, 1, customer, whole.getBGColor(), whole.getColor());
              }
            } else {
              addLabel(x, y, 1, 1, "", whole.getBGColor(), whole.getColor());
            }
          } else {
            addLabel(x, y, 1, 1, "", whole.getBGColor(), whole.getColor());
          }
          x++;
        }

        if(model.getConfig().getExtraOccupation()) {
          // Occupation cell, with the same visibility rules as the customer cell. The choices come
          // either from the SubOccupations query, when allSubOccupations is set, or from a
          // collection derived from the job's own occupation.
          if(occupationExpanded) {
            // occupation
            if(entry.getType() == TTType.JOB &&
                entry.getTimeMode() != 1) {
              fieldName = "Field_Occupation_"+d+"_"+key;
              if(document.hasValue(fieldName)) {
                document.setValue(fieldName, entry.getOccupation() );
              } else {
                try {
                  document.addValue(fieldName, new Value( entry.getOccupation() ), false);
                } catch (DuplicateValueException ex) {
                  ;
                }
              }
              document.setProperty(fieldName, "ShowPaste", new Value(false));
              document.setProperty(fieldName, "ShowRemove", new Value(false));
              document.setProperty(fieldName, "ShowGoto", new Value(false));
              if(isFieldUserEnabled("Occupation") && modify) {
                component = new ViewComponent(this, (byte) 3, fieldName, x, y, 1,1);
                component.setTextColumns(40);
                component.setOpaque(false);
                if(allSubOccupations) {
                  component.setQuery("SubOccupations");
                } else {
                  // Uses the job document's Occupation link. setOccupations fills the collection
                  // named SubOccupations_<first key of that link> once per install, and the field
                  // is bound to that collection.
                  DocumentLink occupationLink = model.getJobInternal(model.getJobIndexInternal(entry.getName())).
                      documentLinkValue("Occupation");
                  setOccupations(occupationLink);
                  document.setProperty(fieldName, "Collection", new Value("SubOccupations_"+
                      occupationLink.getKey(0)));
                }
                if(whole.getBGColor() != null) {
                  component.setOpaque(true);
                  component.setBackgroundColor(Value.create(whole.getBGColor()));
                }
                if(whole.getColor() != null) {
                  component.setForegroundColor(Value.create(whole.getColor()));
                }
                install(component);
              } else {
                String occupation = "";
                DocumentLink oLink = entry.getOccupation();
                if(oLink != null) {
                  oLink.setAccessControl(false);
                  try {
                    occupation = application.getDocument(oLink).getDisplayName(false);
                  } catch (Exception ex) {
                    application.log(ex);
                    occupation = ex.getMessage();
                  }
                }
                addLabel(x, y, 1, 1, occupation, whole.getBGColor(), whole.getColor());
              }
            } else {
              addLabel(x, y, 1, 1, "", whole.getBGColor(), whole.getColor());
            }
          } else {
            addLabel(x, y, 1, 1, "", whole.getBGColor(), whole.getColor());
          }
          x++;
        }

        if(model.getConfig().getExtraLocation()) {
          if(locationExpanded) {
            // location
            if(entry.getType() == TTType.JOB &&
                entry.getTimeMode() != 1) {
              // Location is plain text. The TimeTracker_Locations collection is attached only when
              // the value is first added, inside the same try block.
              fieldName = "Field_Location_"+d+"_"+key;
              if(document.hasValue(fieldName)) {
                document.setValue(fieldName, entry.getLocation() );
              } else {
                try {
                  document.addValue(fieldName, new Value( entry.getLocation() ), false);
                  document.setProperty(fieldName, "Collection", new Value("TimeTracker_Locations"));
                } catch (DuplicateValueException ex) {
                  ;
                }
              }
              if(isFieldUserEnabled("Location") && modify) {
                component = new ViewComponent(this, (byte) 3, fieldName, x, y, 1,1);
                component.setTextColumns(40);
                component.setOpaque(false);
                if(whole.getBGColor() != null) {
                  component.setOpaque(true);
                  component.setBackgroundColor(Value.create(whole.getBGColor()));
                }
                if(whole.getColor() != null) {
                  component.setForegroundColor(Value.create(whole.getColor()));
                }
                install(component);
              } else {
                String location = entry.getLocation();
                addLabel(x, y, 1, 1, location, whole.getBGColor(), whole.getColor());
              }
            } else {
              addLabel(x, y, 1, 1, "", whole.getBGColor(), whole.getColor());
            }
          } else {
            addLabel(x, y, 1, 1, "", whole.getBGColor(), whole.getColor());
          }
          x++;
        }

        // Default note position: after the extra columns, when neither "first" flag is set.
        if(!showNoteFirst && !showInternalNoteFirst) {
          addNoteField(entry, whole, d, key, modify, x, y);
          x++;
        }

        // The internal note appears on non-CUSTOM rows whose mode is not 1 and only when the field
        // is enabled. Those excluded rows get one empty cell instead.
        if(entry.getType() != TTType.CUSTOM && entry.getTimeMode() != 1) {
          if(showInternalNoteField) {
            fieldName = "Field_InternalNote_"+d+"_"+key;

            if(document.hasValue(fieldName)) {
              document.setValue(fieldName, entry.getInternalNote() );
            } else {
              try {
                document.addValue(fieldName, new Value( entry.getInternalNote() ), false);
              } catch (DuplicateValueException ex) {
                ;
              }
            }

            if(internalNoteCollection != null) {
              document.setProperty(fieldName, "Collection", new Value(internalNoteCollection));
            }

            if(isFieldUserEnabled("InternalNote") && modify) {
              component = new ViewComponent(this, (byte) 3, fieldName, x++, y, 1,1);
              // Width equals the length of the format pattern, or 40 when no pattern is set.
              // Example: "#####0" gives 6 columns.
              int columns = 0;
              if(internalNoteFormatString != null) {
                columns = internalNoteFormatString.length();
              }
              if(columns <= 0) {
                columns = 40;
              }
              component.setTextColumns(columns);
              component.setOpaque(false);
              if(whole.getBGColor() != null) {
                component.setOpaque(true);
                component.setBackgroundColor(Value.create(whole.getBGColor()));
              }
              if(whole.getColor() != null) {
                component.setForegroundColor(Value.create(whole.getColor()));
              }
              install(component);
            } else {
              addLabel(x++, y, 1, 1, entry.getInternalNote(),
                  whole.getBGColor(), whole.getColor());
            }
          }
        } else {
          addLabel(x++, y, 1,1, "", whole.getBGColor(), whole.getColor() );
        }
        // With showInternalNoteFirst, the note follows the internal note at the end of the row.
        if(showInternalNoteFirst) {
          addNoteField(entry, whole, d, key, modify, x, y);
          x++;
        }

        y++;

      } // for day entries

      x = xStart;

      // Sum row: a sum icon in the delete column, then the day's total presence in green under the
      // start column.
      component = new ViewComponent(this, (byte) 1,
        "Label_DaySum_"+d, x, y, 1,1);
      component.setImage( "sum_i1_22.gif" );
      component.setOpaque(false);
      install(component);
      x++;


      // table time sum
      String totalPresenceFormatted = StringUtils.formatDuration(model.getDay(d).getTotalPresenceTime(), 0, StringUtils.HOUR_MINUTE);
      // Total presence and total project time are formatted as hours and minutes by StringUtils.
      addLabel(x, y, 1, 1, totalPresenceFormatted+" "+application.getCaption("System", "h")+" ", null, new Value("#008800"));
      // Moving four columns from the start column lands under the duration column. Example: 1 + 4
      // = 5, the column holding each row's duration.
      x+=4;

      String totalProjectTimeFormatted = StringUtils.formatDuration(model.getDay(d).getTotalProjectTime(), 0, StringUtils.HOUR_MINUTE);
      addLabel(x, y, 1, 1, totalProjectTimeFormatted+" "+application.getCaption("System", "h")+" ", (Value)null, null );
      // Skips the assessable and normalized columns so the per-day total lines up with its column.
      if(model.showAssessableTimeField()) x += 2;
      if(model.getConfig().getNormalizeTimes()) x += 2;

      // table time sum PD
      if(showDays) {
        x += 2;
        if(timeSumEqualsDay) {
          addLabel(x, y, 1,1, " 1 ", (Value)null, null);
        } else {
          if(model.getWorkingHoursDay() == 0) {
            addLabel(x, y, 1,1, " "+application.getCaption("infinite")+" ",
                (Value)null, null);
          } else {
            Value pd = new Value(totalTimeDay/model.getWorkingHoursDay());
            pd.round(2); // two digits
            addLabel(x, y, 1,1, " "+pd.stringValue()+" ", (Value)null, null);
          }
        }
        x++;
        addLabel(x, y, 1,1, " "+application.getCaption("System", "Pd")+" ",
            (Value)null, null);
      }

      y++;

      // Number of blank rows: NEW_FIELD_COUNT minus existing entries, at least 1. It drops to zero
      // when the user lacks the NewEntries permission.
      int newFields = NEW_FIELD_COUNT - entries.size();
      if(newFields < 1) newFields = 1;
      if(!isFieldUserEnabled("NewEntries")) newFields = 0;

      // Each blank row binds fields with the suffix _<d>_<n>. Their initial values are created
      // only when absent, so this step does not overwrite an existing value. storeFieldValues
      // scans the same suffixes.
      for(int n=0; n<newFields; n++) {

        x = xStart;
        component = new ViewComponent(this, (byte) 1,
          "Label_"+d+"_New_"+n, x, y, 1,1);
        component.setCaption( " * " );
        component.setOpaque(false);
        install(component);
        x++;

        // start time
        fieldName = "Field_NewFrom_"+d+"_"+n;

        if(!document.hasValue(fieldName)) {
          try {
            document.addValue(fieldName, new Value( (byte) 0 ), false);
          } catch (DuplicateValueException ex) {
            ;
          }
        }

        component = new ViewComponent(this, (byte) 3, fieldName, x, y, 1,1);
        component.setTextColumns(5);
        component.setOpaque(false);
        install(component);
        x++;
        // -
        addLabel(x, y, 1,1, " - ", (Value) null, null );
        // end
        x++;
        fieldName = "Field_NewTo_"+d+"_"+n;

        if(!document.hasValue(fieldName)) {
          try {
            document.addValue(fieldName, new Value( (byte) 0 ), false);
          } catch (DuplicateValueException ex) {
            ;
          }
        }
        component = new ViewComponent(this, (byte) 3, fieldName, x, y, 1,1);
        component.setTextColumns(5);
        component.setOpaque(false);
        install(component);
        // =
        x++;
        addLabel(x, y, 1,1, " = ", (Value) null, null );

        // duration
        x++;
        fieldName = "Field_NewTime_"+d+"_"+n;

        if(!document.hasValue(fieldName)) {
          try {
            document.addValue(fieldName, new Value( (byte) 0 ), false);
          } catch (DuplicateValueException ex) {
            ;
          }
        }
        component = new ViewComponent(this, (byte) 3, fieldName, x, y, 1,1);
        component.setTextColumns(5);
        component.setOpaque(false);
        install(component);

        // h
        x++;
        addLabel(x, y, 1,1, " "+application.getCaption("System", "h")+" ", (Value) null, null );

        // New rows leave the assessable, normalized and per-day columns empty. Skipping them keeps
        // the job field under the JobShort title.
        x++;
        if(model.showAssessableTimeField()) x += 2;
        if(model.getConfig().getNormalizeTimes()) x += 2;
        if(showDays) x += 2;

        // job

        fieldName = "Field_NewWhat_"+d+"_"+n;

        // The choice collection and auto-translation are set only when the field is first created,
        // on the same per-day JobsToDo collection as the existing rows.
        if(!document.hasValue(fieldName)) {
          try {
            document.addValue(fieldName, new Value((byte) 0), false);
            document.setProperty(fieldName, "Collection", Value.create(getSelectionName(d)));
            document.setProperty(fieldName, "AutoTranslate", new Value(false));
          } catch (DuplicateValueException ex) {
            ;
          }
        }
        component = new ViewComponent(this, (byte) 3, fieldName, x, y,1,1);
        component.setTextColumns(15);
        component.setOpaque(false);
        install(component);

        x++;

        if(showNoteFirst && !showInternalNoteFirst) {
          addNewNoteField(d,n,x,y);
          x++;
        }

        // The new customer field is reset on every install and rendered only with the Customer
        // permission. The column advances either way, so later cells stay aligned.
        if(model.getConfig().getExtraCustomer()) {
          // customer
          if(customerExpanded) {
            fieldName = "Field_NewCustomer_"+d+"_"+n;
            if(document.hasValue(fieldName)) {
              document.setValue(fieldName, new Value( (byte)8 ));
            } else {
              try {
                document.addValue(fieldName, new Value( (byte)8 ), false);
              } catch (DuplicateValueException ex) {
                ;
              }
            }
            document.setProperty(fieldName, "ShowPaste", new Value(false));
            document.setProperty(fieldName, "ShowRemove", new Value(false));
            document.setProperty(fieldName, "ShowGoto", new Value(false));
            if(isFieldUserEnabled("Customer")) {
              component = new ViewComponent(this, (byte) 3, fieldName, x, y, 1,1);
              component.setTextColumns(40);
              component.setOpaque(false);
              component.setQuery("Customers");
              install(component);
            }
          }
          x++;
        }

        // A new occupation field exists only when allSubOccupations is set and the column is
        // expanded. There is no per-job sub-occupation list for a row that has no job yet.
        if(model.getConfig().getExtraOccupation()) {
          // occupation
          if(allSubOccupations && occupationExpanded) {
            fieldName = "Field_NewOccupation_"+d+"_"+n;
            if(document.hasValue(fieldName)) {
              document.setValue(fieldName, new Value( (byte)8 ));
            } else {
              try {
                document.addValue(fieldName, new Value( (byte)8 ), false);
              } catch (DuplicateValueException ex) {
                ;
              }
            }
            document.setProperty(fieldName, "ShowPaste", new Value(false));
            document.setProperty(fieldName, "ShowRemove", new Value(false));
            document.setProperty(fieldName, "ShowGoto", new Value(false));
            if(isFieldUserEnabled("Occupation")) {
              component = new ViewComponent(this, (byte) 3, fieldName, x, y, 1,1);
              component.setTextColumns(40);
              component.setOpaque(false);
              component.setQuery("SubOccupations");
              install(component);
            }
          }
          x++;
        }

        // The new location is reset on every install and gets the TimeTracker_Locations choices.
        // The field is shown only with the Location permission.
        if(model.getConfig().getExtraLocation()) {
          // location
          if(locationExpanded) {
            fieldName = "Field_NewLocation_"+d+"_"+n;
            if(document.hasValue(fieldName)) {
              document.setValue(fieldName, new Value( (byte)0 ));
            } else {
              try {
                document.addValue(fieldName, new Value( (byte)0 ), false);
              } catch (DuplicateValueException ex) {
                ;
              }
            }
            document.setProperty(fieldName, "Collection", new Value("TimeTracker_Locations"));
            if(isFieldUserEnabled("Location")) {
              component = new ViewComponent(this, (byte) 3, fieldName, x, y, 1,1);
              component.setTextColumns(40);
              component.setOpaque(false);
              install(component);
            }
          }
          x++;
        }


        if(!showNoteFirst && !showInternalNoteFirst) {
          addNewNoteField(d,n,x,y);
          x++;
        }


        // internal note
        if(showInternalNoteField) {
          // The new internal note has auto-translation off. Its width and choice collection follow
          // the same rules as for existing rows.
          fieldName = "Field_NewInternalNote_"+d+"_"+n;

          if(!document.hasValue(fieldName)) {
            try {
              document.addValue(fieldName, new Value( (byte) 0 ), false);
              document.setProperty(fieldName, "AutoTranslate", new Value(false));
            } catch (DuplicateValueException ex) {
              ;
            }
          }
          if(internalNoteCollection != null) {
              document.setProperty(fieldName, "Collection", new Value(internalNoteCollection));
          }
          component = new ViewComponent(this, (byte) 3, fieldName, x, y, 1,1);

          int columns = 0;
          if(internalNoteFormatString != null) {
            columns = internalNoteFormatString.length();
          }
          if(columns <= 0) {
            columns = 40;
          }
          component.setTextColumns(columns);

          component.setOpaque(false);
          install(component);
          x++;
        }

        // The condition is true exactly when showInternalNoteFirst is set, which puts the note
        // after the internal note.
        if((!showNoteFirst && showInternalNoteFirst) || (showNoteFirst && showInternalNoteFirst) ) {
          addNewNoteField(d,n,x,y);
          x++;
        }

        y++;

      } // for new fields

      // More/fewer buttons sit in a table spanning fields1+fields2 columns. Their actions are
      // FewerNewRows and MoreNewRows. A full-width spacer row separates the day blocks.
      component = addTable("MoreOrLessTable"+d, new Geometry(fields1+fields2, 1, 0, y), null);
      component.setComponentSpacing(3);
      component.setWidth("100%");
      component = addButton(new Geometry(1,1, 0,0), "", "scroll_less_b1_lightgray_16.gif",  application.getCaption("Tooltip", "Fewer"),  "actionEvent:FewerNewRows", "MoreOrLessTable"+d);
      component = addButton(new Geometry(1,1, 1,0), "", "scroll_more_b1_lightgray_16.gif", application.getCaption("Tooltip", "More"), "actionEvent:MoreNewRows", "MoreOrLessTable"+d);
      component = addSpace(new Geometry(1,1, 2,0), "MoreOrLessTable"+d);
      component.setWidth("100%");
      y++;

      addSpace(new Geometry(fields1+fields2, 1, 0, y), null);
      y++;



    } // for day

    // Redisplay runs once, after every day block is installed.
    redisplay();

  }

  /**
   * Uses the Projectile object stored in the application's data under "Projectile", not the one
   * from the model.
   */
  public String getWeekDay( DateTime date ) {
    Projectile projectile = (Projectile)application.getData( "Projectile" );
    return projectile.getWeekDay( date );
  }

/**
* checks if field or action is enabled for this user
* @param field name of field or entry in list
* @return TRUE if it is editable, FALSE otherwise
*/

  protected boolean isFieldUserEnabled(String field) {
    // Permissions are actions named TimeTracker_Edit_<field>, for example TimeTracker_Edit_Note.
    // Each cell checks its own action's enabled state.
    String name = "TimeTracker_Edit_"+field;
    return application.getActionManager().getAction(name).getEnabled();
  }

  protected void setOccupations(DocumentLink occupationLink) {

    // Each occupation link is expanded once per install. createSelections clears the cache unless
    // allSubOccupations is set.
    if(occupationsCalculated.contains(occupationLink)) {
      return;
    }

    Collection subOccupations = application.getCollectionManager().
        getCollection("SubOccupations_"+occupationLink.getKey(0));
    Collection localSub;
    Document occupation;
    int i;

    // The shared collection is emptied and refilled from the occupation document, loaded with
    // access control off. Each listed sub-occupation is added with all its descendants, then the
    // result is sorted descriptively. A load failure is logged, and the partial list is still
    // sorted and marked as done.
    subOccupations.clear();
    occupationLink.setAccessControl(false);

    try {
      occupation = application.getDocument(occupationLink);
      localSub = occupation.collectionValue( "SubOccupations" );
      for(i=0; i<localSub.size(); i++) {
        addSubOccupation(subOccupations, localSub.get(i).documentLinkValue());
      }
    } catch (Exception ex) {
      application.log(ex);
    }

    subOccupations.sort(descriptiveSorting);

    occupationsCalculated.add(occupationLink);

  }

  private void addSubOccupation(Collection subOccupations, DocumentLink occupationLink) {

    // Adds the link first, then loads its document and recurses into its SubOccupations, so
    // descendants at any depth are collected. A failing load is logged and that branch stops.
    subOccupations.add(new Value(occupationLink));

    Collection localSub;
    Document occupation;
    int i;

    occupationLink.setAccessControl(false);
    try {
      occupation = application.getDocument( occupationLink );
      localSub = occupation.collectionValue( "SubOccupations" );
      for(i=0; i<localSub.size(); i++) {
        addSubOccupation(subOccupations, localSub.get(i).documentLinkValue());
      }
    } catch (Exception ex) {
      application.log(ex);
    }

  }

  /**
   * Transfers screen data to Java memory an may change the time tracking entries
   * for the employee
   *
   * @param deleteDay index of the day of the entry to delete, -1 for none
   * @param deleteEntry index of the entry to delete, -1 for none
   */

  protected void storeFieldValues(int deleteDay, int deleteEntry) {

    // For each shown day: stores the per-diem job, takes a snapshot of the rows exactly as install
    // listed them, and walks that snapshot. Each row's document fields are compared with the
    // period, and the period is updated, replaced or removed. Then the blank rows are turned into
    // new periods, and finally job times may be renormalized. Row keys and indices must match
    // install, or fields will not map to their periods.
    DependentTimePeriod period, wholePeriod;
    String fieldName, fieldPrefix;
    String start;
    String end;
    String time, internalNote;
    String location;
    int dayOfYear, year;
    String what, whatEnglish;
    int index, deleted;
    int deletePeriods;
    Integer oldIndex;
    List  oldPeriods,//: DependentTimePeriod
          wholePeriods; //: DependentTimePeriod
    DependentTimePeriod lookupPeriod;
    Value value;


    for(int d = 0; d < model.getDayCount(); d++) {

      // PerDiem
      if(usePerDiems && document.hasValue("PerDiem_"+d)) {
        // A BaseException from setPerDiem is logged, and the remaining days are still stored.
        fieldName = "PerDiem_"+d;
        DocumentLink job = document.documentLinkValue(fieldName);
        try {
          model.setPerDiem(d, job);
        } catch (BaseException ex) {
          application.log(ex);
        }
      }

      //------------------------------------------------------------------------------------

      Map indexesForPeriods = new HashMap();

      // Maps each period's text to its index in the (d, -2, true, true) listing. It is read only
      // into oldIndex for mode-2 rows.
      int periodCount = model.periodCount(d, -2, true, true);
      for (int i = 0; i < periodCount; i++) {
        period = model.getPeriod(d,i,-2,true,true);
        indexesForPeriods.put(period.toString(), new Integer(i));
      }


      // The snapshot is taken before any change. Removals during the loop therefore do not shift
      // e, which stays equal to the row index in the field names and in Delete_<d>_<e>.
      // getPeriodIndex finds each period's current index in the model.
      oldPeriods = new ArrayList();
      wholePeriods = new ArrayList();
      periodCount = model.periodCount(d, 0, true, true);
      for(int i=0; i<periodCount; i++) {
        period = model.getPeriod(d, i, 0, true, true);
        oldPeriods.add(period);
        wholePeriod = model.getWholePeriod(d, period);
        wholePeriods.add(wholePeriod);
      }

      deleted = 0;

      DateTime currentDate = model.getDate(d);
      // The date's fields are kept as dayOfYear and year and copied into each parsed clock time,
      // so the typed times fall on this day.
      dayOfYear = currentDate.get(6);
      year = currentDate.get(1);

      for(int e=0; e<oldPeriods.size(); e++) {

        index = -1;
        period = (DependentTimePeriod)oldPeriods.get(e);
        // The key comes from the listed row even when the period is later replaced by its whole
        // period, because install built the field names from the listed row.
        String key = createKey(period, e);

        // Mode-1 rows are skipped. Mode-2 rows stand in for their whole period, which is looked up
        // and located. Mode-0 rows are located directly. A period the model cannot locate, with
        // index -1, is skipped.
        if(period.getTimeMode() != 0) {
          DependentTimePeriod period2 = model.getWholePeriod(d, period);
          if(period.getTimeMode() == 1) {
            //nothing
            continue;
          } else {
            period = period2;
            if(period == null) {
              continue;
            }
            index = model.getPeriodIndex(d, period);
            lookupPeriod = (DependentTimePeriod)wholePeriods.get(e);
            oldIndex = (Integer)indexesForPeriods.get( lookupPeriod.toString() );
          }
        } else {
          index = model.getPeriodIndex(d, period);
        }

        if(index == -1) {
          continue;
        }

        // delete entry
        if(deleteDay == d && deleteEntry == e) {
          // deleted counts the displayed rows already removed in this pass. e is the snapshot
          // index, which is the row index the user clicked. A removed period counts as one row when
          // its row is time mode 0 and as two rows otherwise. The delete parameters are reset
          // afterwards so only one row is deleted per call. The row is skipped even when the
          // period is not deletable.
          if(model.isDeleteAble(model.getPeriod(d, index, -2, true , true)) == 0) {
            deletePeriods = 2;
            // Example: with one mode-0 row already removed, snapshot row 3 is found at current
            // position 3 - 1 = 2 when its time mode is checked.
            if(model.getPeriod(d, e-deleted, 0, true, true).getTimeMode() == 0) {
              deletePeriods = 1;
            }
            model.removePeriod(d, index);
            deleted += deletePeriods;

            deleteDay = -1;
            deleteEntry = -1;
          }
          continue;
        }

        // Reached only after the index check. A null here aborts the whole store with an error,
        // leaving later days unprocessed.
        if(period == null) {
          showError("Error", "Unable to get TimeTrackerEntry");
          return;
        }

        // check if entry is modifyable
        if(model.isModifyAble(period) == 0) {

          // localChange triggers rebuilding the period. endChange and timeChange decide whether
          // the new period is built from start and end or from start and duration.
          boolean localChange = false;
          boolean endChange = false, timeChange = false;

          // what
          if(document.hasValue("Field_What_"+d+"_"+key)) {
            what = document.getValue("Field_What_"+d+"_"+key).stringValue();

            // hidden entry
            if(what == null) {
              // A null job field removes the period, counting rows the same way as the explicit
              // delete. Errors while reading the row's mode are ignored, and the removal still
              // happens.
              deletePeriods = 2;
              try {
                if(model.getPeriod(d, e-deleted, 0, true, true).getTimeMode() == 0) {
                  deletePeriods = 1;
                }
              } catch (Exception ex) {
                ; // ignore exceptions
              }
              model.removePeriod(d, index);
              deleted += deletePeriods;

            } else { // modify data

              // getCaptionBack turns the shown caption into the internal name. When it gives null,
              // the caption is treated as a job caption and looked up in jobIds. A caption that is
              // not a known job becomes a presence named by the caption text. Come, Leave and
              // ComeAndLeave map to the Present presence.
              whatEnglish = model.getApplication().getCaptionBack("TimeTracker", what);

              TTType type = model.getModel().getType(whatEnglish);
              String name = whatEnglish;

              if(whatEnglish == null) {
                type = TTType.JOB;
                name = (String)jobIds.get(what);
                if(name == null) {
                  type = TTType.PRESENCE;
                  name = what;
                }
              } else if (whatEnglish.equals("ComeAndLeave") ||
                         whatEnglish.equals("Come") ||
                         whatEnglish.equals("Leave")) {
                type = TTType.PRESENCE;
                name = "Present";
              }

              // A caption that resolves to no type or no name removes the period.
              if(type == null || name == null) {
                deletePeriods = 2;
                try {
                  if(model.getPeriod(d, e-deleted, 0, true, true).getTimeMode() == 0) {
                    deletePeriods = 1;
                  }
                } catch (Exception ex) {
                  ; // ignore exceptions
                }
                model.removePeriod(d, index);
                deleted += deletePeriods;
                continue;
              }

              // Changing the job or the presence type marks the row changed. The rebuild below
              // then removes the period and adds a new one instead of updating it.
              if((type != period.getType() || !name.equals(period.getName()))) {
                localChange = true;
              }

              // begin
              value = null;

              // The start stays null when the row had no start field (hours-only rows or mode-1
              // rows). The start comparison further below treats null as "no start".
              if(document.hasValue("Field_Start_"+d+"_"+key)) {
                value = document.getValue("Field_Start_"+d+"_"+key);
              }

              start = null;
              if(value != null) {
                start = value.stringValue();
              }

              // end
              end = null;
              if(document.hasValue("Field_End_"+d+"_"+key)) {
                end = document.getValue("Field_End_"+d+"_"+key).stringValue();

                // End values are compared as typed Values rather than as raw strings. A change
                // sets both localChange and endChange.
                if((end != null || period.getEnd() != null) &&
                    !(new Value(period.getEnd(), (byte) 6).equals(new Value(end, (byte) 6)))) {
                  localChange = true;
                  endChange = true;
                }

              }

              // real duration
              time = null;
              // Compared against the period's hoursString, which is the same formatting install
              // used to fill the field, so an untouched field reads as unchanged.
              if(document.hasValue("Field_Time_"+d+"_"+key)) {
                time = document.getValue("Field_Time_"+d+"_"+key).stringValue();
                if(!period.getDuration().hoursString().equals(time)) {
                  localChange = true;
                  timeChange = true;
                }
              }

              // note
              String note = null;
              if(document.hasValue("Field_Note_"+d+"_"+key)) {
                note = document.getValue("Field_Note_"+d+"_"+key).stringValue();

                // Null-safe note comparison: a note cleared to null is a change only when the
                // period had a note.
                if(note != null || period.getNote() != null) {
                  if(note == null) {
                    if(period.getNote() != null) {
                      localChange = true;
                    }
                  } else {
                    if(!note.equals(period.getNote())) {
                      localChange = true;
                    }
                  }

                }

              }

              internalNote = null;
              if(document.hasValue("Field_InternalNote_"+d+"_"+key)) {
                internalNote = document.getValue("Field_InternalNote_"+d+"_"+key).stringValue();

                // When empty internal notes are not allowed, an empty entry reverts to the
                // period's note and shows an error, and the rest of the row is still processed.
                if(!getInternalNoteNull() && (internalNote == null || internalNote.trim().length() == 0)) {
                  internalNote = period.getInternalNote();
                  showError(
                    application.getCaption("Error", "Field may not be null:")+" "+
                    application.getCaption("Document", "InternalNote")
                  );
                }

                boolean changedInternalNote = !StringUtils.equal(internalNote, period.getInternalNote(),
                    true, false, false);
                if(changedInternalNote) {
                  localChange = true;
                }

                // With a format, the note is parsed and reformatted. Example with DecimalFormat
                // "#####0": "0042" parses to 42 and is stored as "42". A parse failure only warns
                // and keeps the typed text. Min/max violations only warn. The change test runs
                // again after reformatting.
                if(internalNoteFormat != null) {
                  Object parsed = null;
                  if(internalNote != null) {
                    try {
                      parsed = internalNoteFormat.parseObject(internalNote);
                      internalNote = internalNoteFormat.format(parsed);
                    } catch (Exception ex) {
                      showWarning(
                        new LocalizedString("TimeTracker", "Illegal format: '$0'. Format syntax: '$1'.",
                        internalNote, internalNoteFormatString)
                        .toString(application));
                    }
                  }

                  if(internalNoteMin != null && parsed != null &&
                      ((Comparable)parsed).compareTo(internalNoteMin) < 0) {
                    showWarning(
                      new LocalizedString("TimeTracker", "Illegal input: '$0'. Minimum is: '$1'.",
                        internalNote, internalNoteMin).toString(application)
                    );
                  }

                  if(internalNoteMax != null && parsed != null &&
                      ((Comparable)parsed).compareTo(internalNoteMax) > 0) {
                    showWarning(
                      new LocalizedString("TimeTracker", "Illegal input: '$0'. Maximum is: '$1'.",
                        internalNote, internalNoteMax).toString(application)
                    );
                  }

                  changedInternalNote = !StringUtils.equal(internalNote, period.getInternalNote(),
                      true, false, false);
                  if(changedInternalNote) {
                    localChange = true;
                  }
                }

              }

              // assessable time
              Value assTime = null;
              if(document.hasValue("Field_AssessableTime_"+d+"_"+key)) {
                String assTimeString = document.stringValue("Field_AssessableTime_"+d+"_"+key);

                if(assTimeString != null) {
                  // The text is parsed as a Duration with 24d as the first argument. A parsed
                  // value is written back into the field in the standard hoursString form. The
                  // resulting hours are compared with the period's assessable time, and a null on
                  // either side counts as a change only when the other side is set.
                  assTime = new Value(new Duration(24d, assTimeString).getHours());
                }

                if(assTime != null && !assTime.isNull()) {
                  TimePeriod temp = new TimePeriod();
                  temp.setTimeInHours(assTime.doubleValue());
                  document.setValue(
                      "Field_AssessableTime_"+d+"_"+key,
                      temp.getDuration().hoursString());
                }

                if(assTime == null) {
                  if(!period.getAssessableTime().isNull()) {
                    localChange = true;
                  }
                }else if(!period.getAssessableTime().equals(assTime)) {
                  localChange = true;
                }
              }

              // normalized time
              Value normTime = null;
              fieldName = "Field_NormalizedTime_"+d+"_"+key;
              // Normalized time is read only when normalization is configured. It is parsed,
              // written back and compared the same way as the assessable time.
              if(model.getConfig().getNormalizeTimes() && document.hasValue(fieldName)) {
                String normTimeString = document.stringValue(fieldName);

                if(normTimeString != null) {
                  normTime = new Value(new Duration(24d, normTimeString).getHours());
                }

                if(normTime != null && !normTime.isNull()) {
                  TimePeriod temp = new TimePeriod();
                  temp.setTimeInHours(normTime.doubleValue());
                  document.setValue(
                      fieldName,
                      temp.getDuration().hoursString());
                }

                if(normTime == null) {
                  if(!period.getNormalizedTime().isNull()) {
                    localChange = true;
                  }
                }else if(!period.getNormalizedTime().equals(normTime)) {
                  localChange = true;
                }
              }


              // customer
              DocumentLink customer = null;
              // When the customer field is absent, for example because the column is collapsed,
              // the period's own customer is used, so no change is detected. Occupation and
              // location follow the same rule.
              if(document.hasValue("Field_Customer_"+d+"_"+key)) {
                customer = document.documentLinkValue("Field_Customer_"+d+"_"+key);
              } else  {
                customer = period.getCustomer();
              }

              if(customer == null) {
                if(period.getCustomer() != null) {
                  localChange = true;
                }
              } else if(!customer.equals(period.getCustomer())) {
                localChange = true;
              }

              // occupation
              DocumentLink occupation = null;
              if(document.hasValue("Field_Occupation_"+d+"_"+key)) {
                occupation = document.documentLinkValue("Field_Occupation_"+d+"_"+key);
              } else  {
                occupation = period.getOccupation();
              }

              if(occupation == null) {
                if(period.getOccupation() != null) {
                  localChange = true;
                }
              } else if(!occupation.equals(period.getOccupation())) {
                localChange = true;
              }

              // location
              location = null;
              if(document.hasValue("Field_Location_"+d+"_"+key)) {
                location = document.stringValue("Field_Location_"+d+"_"+key);
              } else  {
                location = period.getLocation();
              }

              if(location == null) {
                if(period.getLocation() != null) {
                  localChange = true;
                }
              } else if(!location.equals(period.getLocation())) {
                localChange = true;
              }

              // The start changed when exactly one side has a start, or when the period's start,
              // formatted by getManualDateTimeString(false, true, false), differs from the typed
              // text.
              if(((start!=null)^(period.getStart() != null)) || (period.getStart() != null &&
                !period.getStart().getManualDateTimeString( false, true, false ).equals(start))) {
                localChange = true;
              }

              if( localChange ) {

                DateTime startTime = null;

                // Parsed times get this day's dayOfYear and year fields.
                if(start != null && !start.equals("")) {
                  startTime = new Value( start, (byte) 6).dateTimeValue();
                  startTime.set( 6, dayOfYear );
                  startTime.set( 1, year );
                }

                DateTime endTime = null;

                if(end != null && !end.equals("")) {
                  endTime = new Value( end, (byte) 6).dateTimeValue();
                  endTime.set( 6, dayOfYear );
                  endTime.set( 1, year );
                  // An end typed as "24..." is moved one step forward in the field that holds
                  // dayOfYear. Example: "24:00" becomes midnight at the start of the next day, so
                  // an evening period does not end before it starts.
                  if(end.startsWith("24")) {
                    endTime.add(6, 1);
                  }
                }

                int minutes = 0;

                // Example: a duration that Duration parses to 1.5 hours gives round(1.5 * 60) = 90
                // minutes.
                if(time != null) {
                  double input = new Duration(24, time).getHours();
                  minutes = (int)Value.round(input * 60 , 0);
                }

                TimePeriod timePeriod = null;

                // With both times present: if only the duration changed, start plus duration
                // defines the period below. Otherwise start and end define it. A start after the
                // end removes the period instead of storing it.
                if(startTime != null && endTime != null) {
                  if(!endChange && timeChange) {
                    ; // nothing
                  } else {
                    timePeriod = new TimePeriod(startTime, endTime);
                    if(startTime.compare(endTime) == 1) {
                      deletePeriods = 2;
                      if(model.getPeriod(d, e-deleted,
                                         0, true, true).getTimeMode() == 0) {
                        deletePeriods = 1;
                      }
                      model.removePeriod(d, index);
                      deleted += deletePeriods;
                      continue;
                    }
                  }
                }

                // Fallbacks in order: start plus minutes, then end minus minutes, then the model's
                // default start plus minutes, the last only when minutes is positive.
                if(timePeriod == null && startTime != null) {
                  endTime = new DateTime(startTime);
                  endTime.add(12, minutes);
                  timePeriod = new TimePeriod(startTime, endTime);
                }

                if(timePeriod == null && endTime != null) {
                  startTime = new DateTime(endTime);
                  startTime.add(12, minutes * -1);
                  timePeriod = new TimePeriod(startTime, endTime);
                }

                if(timePeriod == null && minutes > 0d) {
                  startTime = model.getDefaultStartTime();
                  endTime = new DateTime(startTime);
                  endTime.add(12, minutes);
                  timePeriod = new TimePeriod(startTime, endTime);
                }

                // An open period is reduced to a zero-length period at its start.
                if(period.isOpen()) {
                  timePeriod = new TimePeriod(startTime, startTime);
                }

                // A period is written only when one was built and it is not an hours-only row with
                // zero minutes. Every other case removes the period.
                if(timePeriod != null &&
                    !(period.isHoursOnly() && minutes == 0) ) {

                  // Same type and name: updated in place. Hours-only rows pass their duration in
                  // hours instead of a period. A different type or name removes the period and
                  // adds a new one with the new values.
                  if(type == period.getType() && name.equals(period.getName())){
                    if(period.isHoursOnly()) {
                      model.updatePeriod(d, index,
                        note, internalNote,
                        assTime, normTime,
                        null, new Double(new Duration(24, time).getHours()),
                        customer, occupation, location);
                    } else {
                      model.updatePeriod(d, index,
                        note, internalNote,
                        assTime, normTime,
                        timePeriod, null,
                        customer, occupation, location);
                    }
                  } else {
                    model.removePeriod(d, index);
                    if(period.isHoursOnly()) {
                      model.addPeriod(d, type, name,
                          note, internalNote,
                          assTime,  normTime,
                          null, new Double(new Duration(24, time).getHours()),
                          customer, occupation, location,
                          (byte) 0, true);
                    } else {
                      model.addPeriod(d, type, name,
                          note, internalNote,
                          assTime,  normTime,
                          timePeriod, null,
                          customer, occupation, location,
                          (byte) 0, true);
                    }
                  }
                } else {
                  // Removal here counts one or two rows like the other removal paths, and ignores
                  // errors while reading the row's mode.
                  deletePeriods = 2;
                  try {
                    if(model.getPeriod(d, e-deleted, 0, true, true).getTimeMode() == 0) {
                      deletePeriods = 1;
                    }
                  } catch (Exception ex) {
                    ; // ignore exceptions
                  }

                  model.removePeriod(d, index);
                  deleted += deletePeriods;
                } // timePeriod != null

              } // if(localChanges)
            } // if(what != null)
          } // document.hasValue("Field_What_"+d+"_"+key)
        } // if model.isModifyAble(period)
      } // for entries

    // new entries
    int newFields = NEW_FIELD_COUNT;

    // The scan runs up to NEW_FIELD_COUNT rows, at least one. It stops at the first missing
    // Field_NewWhat and skips rows with a blank job field.
    if(newFields < 1) newFields = 1;

    for(int n=0; n<newFields; n++) {

      fieldPrefix = "_"+d+"_"+n;

      if(!document.hasValue("Field_NewWhat"+fieldPrefix)) {
        break;
      }

      what = document.stringValue("Field_NewWhat"+fieldPrefix);
      if(what == null || what.trim().length() <= 0) {
        continue;
      }

      start = document.stringValue(  "Field_NewFrom"+fieldPrefix );
      end   = document.stringValue(  "Field_NewTo"+fieldPrefix );
      time   = document.stringValue(  "Field_NewTime"+fieldPrefix );
      String note = document.stringValue( "Field_NewNote"+fieldPrefix );
      internalNote = null;
      // In new rows, a blank internal note that is not allowed shows an error and skips the row. A
      // format failure shows an error, but the row is still added with the note as typed.
      if(document.hasValue("Field_NewInternalNote"+fieldPrefix)) {
        internalNote = document.stringValue("Field_NewInternalNote"+fieldPrefix);

        if(!getInternalNoteNull() && (internalNote == null || internalNote.trim().length() == 0)) {
          showError(
            application.getCaption("Error", "Field may not be null:")+" "+
            application.getCaption("Document", "InternalNote")
          );
          continue;
        }

        if(internalNoteFormat != null) {
          Object parsed = null;
          if(internalNote != null) {
            try {
              parsed = internalNoteFormat.parseObject(internalNote == null ? "" : internalNote);
              internalNote = internalNoteFormat.format(parsed);
            } catch (Exception ex) {
              showError(
                new LocalizedString("TimeTracker", "Illegal format: '$0'. Format syntax: '$1'.",
                internalNote, internalNoteFormatString)
                .toString(application)
              );
            }
          }

          if(internalNoteMin != null && parsed != null &&
              ((Comparable)parsed).compareTo(internalNoteMin) < 0) {
            showWarning(
              new LocalizedString("TimeTracker", "Illegal input: '$0'. Minimum is: '$1'.",
                internalNote, internalNoteMin).toString(application)
            );
          }
          if(internalNoteMax != null && parsed != null &&
              ((Comparable)parsed).compareTo(internalNoteMax) > 0) {
            showWarning(
              new LocalizedString("TimeTracker", "Illegal input: '$0'. Maximum is: '$1'.",
                internalNote, internalNoteMax).toString(application)
            );
          }
        }
      }

      // customer
      DocumentLink customer = null;
      if(document.hasValue("Field_NewCustomer"+fieldPrefix)) {
        customer = document.documentLinkValue("Field_NewCustomer"+fieldPrefix);
      }

      // occupation
      DocumentLink occupation = null;
      if(document.hasValue("Field_NewOccupation"+fieldPrefix)) {
        occupation = document.documentLinkValue("Field_NewOccupation"+fieldPrefix);
      }

      // location
      location = null;
      if(document.hasValue("Field_NewLocation"+fieldPrefix)) {
        location = document.stringValue("Field_NewLocation"+fieldPrefix);
      }

      whatEnglish = model.getApplication().getCaptionBack("TimeTracker", what);

      // HalfVacation and FullVacation add a Holyday presence with mode 1 or 2. They are refused
      // with a day message when unfixed Holyday time already exists for the day.
      if(whatEnglish!= null && whatEnglish.equals("HalfVacation")) {
        if(model.getUnfixedTime(d, TTType.PRESENCE, "Holyday") != 0) {
          model.addMessage(d, (byte) 2,
                new LocalizedString("TimeTracker","Vacation for this day already tracked"));
        } else {
          model.addPresence(d, "Holyday", (byte) 1);
        }
      } else if (whatEnglish!= null && whatEnglish.equals("FullVacation") ) {
        if(model.getUnfixedTime(d, TTType.PRESENCE, "Holyday") != 0) {
          model.addMessage(d, (byte) 2,
                new LocalizedString("TimeTracker","Vacation for this day already tracked"));
        } else {
          model.addPresence(d, "Holyday", (byte) 2);
        }
      } else {
        if(start != null) start = start.trim();
        if(end != null) end = end.trim();
        if(time != null) time = time.trim();
        // A row with a job but no start, end or duration is ignored.
        if( (start == null || start.equals("")) &&
            (end == null || end.equals("")) &&
            (time == null || time.equals("")) ) { // nothing to do, entry not used
          continue;
        }

        String jobId = (String)jobIds.get(what);

        // A job closed on this date is refused with a dialog and the row is skipped.
        if(jobId != null && model.isJobClosed(jobId, model.getDate(d))) {
          showDialog(new ViewDialog((byte) 1,
                                    what+" "+
                                    model.getApplication().getCaption("TimeTracker", "was closed on")+
                                    " "+model.getDate(d).getDateString(),""));
          continue;
        }

        DateTime startTime = null;

        if(start != null && !start.equals("")) {

          startTime = new Value(start, (byte) 6).dateTimeValue();
          startTime.set( 6, dayOfYear );
          startTime.set( 1, year );

        }

        DateTime endTime = null;

        if(end != null && !end.equals("")) {
          endTime = new Value(end, (byte) 6).dateTimeValue();
          endTime.set( 6, dayOfYear );
          endTime.set( 1, year );
          if(end.startsWith("24")) {
            endTime.add(6, 1);
          }
        }

        int minutes = 0;

        if(time != null) {
          double input = new Duration(24, time).getHours();
          minutes = (int)Value.round(input * 60 , 0);
        }

        TimePeriod period2 = null;

        // A start after the end skips the row silently.
        if(startTime != null && endTime != null) {
          if(startTime.compare(endTime) == 1) {
            continue;
          }
          period2 = new TimePeriod(startTime, endTime);
        }

        // Start only: the end is start plus the duration in minutes. With no duration the period
        // has zero length.
        if(period2 == null && startTime != null) {
          endTime = new DateTime(startTime);
          endTime.add(12, minutes);
          period2 = new TimePeriod(startTime, endTime);
        }

        // End only: a period is built from the duration only when a positive duration was given.
        if(period2 == null && endTime != null && time != null && minutes > 0d) {
          startTime = new DateTime(endTime);
          startTime.add(12, minutes * -1);
          period2 = new TimePeriod(startTime, endTime);
        }

        TTType type = model.getModel().getType(whatEnglish);
        String name = whatEnglish;

        // Caption lookup for new rows. A known job caption gives its id. A caption that is neither
        // a job caption nor a job the model can find becomes a presence named by the text. A
        // caption the model finds as a job but that is missing from jobIds keeps a null name, and
        // the row is skipped below.
        if(whatEnglish == null) {
          type = TTType.JOB;
          if(jobId != null) {
            name = jobId;
          } else if(model.getJobIndexInternal(what) == -1) { // unknown job: present
            type = TTType.PRESENCE;
            name = what;
          }
        } else if (whatEnglish.equals("ComeAndLeave") ||
                   whatEnglish.equals("Come") ||
                   whatEnglish.equals("Leave")) {
          type = TTType.PRESENCE;
          name = "Present";
        }

        if(type == null || name == null) {
          continue;
        }

        // Duration only, for a job. The minutes fill free "Present" time, meaning presence minus
        // periods in the job's tables, slot by slot. Example: 90 minutes with free slots of 60 and
        // 45 gives 60, then the second slot trimmed by 15 to 30 minutes. Slot periods get no
        // assessable or normalized time.
        if ( period2 == null && minutes > 0 ) {
          if ( type == TTType.JOB ) {
            // find free time within the presence time
            TimePeriods presenceTime = model.getPeriods(d, TTType.PRESENCE, "Present");
            List affectedTables = model.getModel().findTables(type, name);
            for (int t = 0; t < affectedTables.size(); t++) {
              presenceTime = presenceTime.cutOut(model.getDay(d).getPeriodsOfTable((String)affectedTables.get(t)));
            }
            for(int p = 0; p < presenceTime.periodCount(); p++) {
              TimePeriod currentPeriod = new TimePeriod(presenceTime.getPeriod(p));
              // Check if we can store the remaining minutes in this period
              int periodTime = (int) Value.round(currentPeriod.getHours() * 60, 0);
              if ( periodTime > minutes ) {
                // the period is bigger, set its end
                int exceededBy = periodTime - minutes;
                DateTime currentEnd = currentPeriod.getEnd();
                currentEnd.add(12, exceededBy * -1);
                currentPeriod.setEnd(currentEnd);
                minutes = 0;
              } else {
                minutes -= periodTime;
              }
              model.addPeriod(d, type, name,
                      note, internalNote,
                      null, null, currentPeriod,
                      null, customer, occupation, location,
                      (byte) 0, true);
              if (minutes == 0) {
                break;
              }
            }
            // Minutes left over after all free slots form one more period starting at the model's
            // start time for this job. It gets assessable and normalized time.
            if(minutes > 0) {
              // we still have some minutes left to track
              startTime = model.getStartTime(d, type, name);
              endTime = new DateTime(startTime);
              endTime.add(12, minutes);
              TimePeriod timePeriod = new TimePeriod(startTime, endTime);
              Value assTime = null;
              // Assessable time by mode: NONE gives none. EXTERNAL_JOB gives the hours only for a
              // job marked External. EXTERNAL_PROJECT requires an External project. Any other mode
              // gives the hours whenever the job has a project.
              if(model.getAssessableTimeMode() != AssessableTimeMode.NONE) {
                if(model.getAssessableTimeMode() == AssessableTimeMode.EXTERNAL_JOB) {
                  Document jobDoc = model.getJobInternal(model.getJobIndexInternal(jobId));
                  if(jobDoc.booleanValue("External")) {
                    assTime = new Value(timePeriod.getHours());
                  }
                } else {
                  Document project = model.getProject(jobId);
                  if(project != null) {
                    if(model.getAssessableTimeMode() == AssessableTimeMode.EXTERNAL_PROJECT) {
                      if(project.booleanValue("External")) {
                        assTime = new Value(timePeriod.getHours());
                      }
                    } else {
                      assTime = new Value(timePeriod.getHours());
                    }
                  }
                }
              }
              Value normTime = null;
              if(model.getConfig().getNormalizeTimes()) {
                normTime = new Value(timePeriod.getHours());
              }
              model.addPeriod(d, type, name,
                  note, internalNote,
                  assTime, normTime, timePeriod,
                  null, customer, occupation, location,
                  (byte) 0, true);
            }
          } else {
            // For presence set the time from now on only to the given time
            startTime = model.getStartTime(d, type, name);
            // For a presence given only as a duration, the period starts at the model's start time
            // for that presence and lasts that many minutes.
            endTime = new DateTime(startTime);
            endTime.add(12, minutes);
            period2 = new TimePeriod(startTime, endTime);
          }
        }

        // End only, without a duration: the period starts at the model's start time, and only when
        // that start is before the end.
        if(period2 == null && endTime != null) {
          startTime = model.getStartTime(d, type, name);
          if(startTime.compare(endTime) == -1) {
            period2 = new TimePeriod(startTime, endTime);
          }
        }

        if(period2 != null) {
          // Come starts the presence at the period's start, but only when the user typed a start.
          // Leave stops it at the period's end and adds the period with no other attributes.
          if(whatEnglish != null &&
              (whatEnglish.equals("Come") || whatEnglish.equals("Leave"))) {
            if(whatEnglish.equals("Come")) {
              if(startTime != null && start != null) {
                model.start(d, type, name, period2.getStart());
              }
            } else {
              model.stop(d, type, name, period2.getEnd());
              model.addPeriod(d, type, name,
                null, null, null, null, period2, null, null, null, null,
                (byte) 0, true);
            }
          } else {
            Value assTime = null;
            Value normTime = null;
            // Non-job periods drop customer and occupation and keep location. Job periods get
            // assessable and normalized time computed the same way as for the leftover minutes
            // above.
            if(type != TTType.JOB) {
              customer = null;
              occupation = null;
            } else {
              if(model.getAssessableTimeMode() != AssessableTimeMode.NONE) {
                if(model.getAssessableTimeMode() == AssessableTimeMode.EXTERNAL_JOB) {
                  Document jobDoc = model.getJobInternal(model.getJobIndexInternal(jobId));
                  if(jobDoc.booleanValue("External")) {
                    assTime = new Value(period2.getHours());
                  }
                } else {
                  Document project = model.getProject(jobId);
                  if(project != null) {
                    if(model.getAssessableTimeMode() == AssessableTimeMode.EXTERNAL_PROJECT) {
                      if(project.booleanValue("External")) {
                        assTime = new Value(period2.getHours());
                      }
                    } else {
                      assTime = new Value(period2.getHours());
                    }
                  }
                }
              }
              if(model.getConfig().getNormalizeTimes()) {
                normTime = new Value(period2.getHours());
              }
            }
            model.addPeriod(d, type, name,
              note, internalNote, assTime, normTime, period2, null,
              customer, occupation, location, (byte) 0, true);
          }
        }
      }
    } // for new entries

    // Runs after the day's edits are applied. When the employee uses contracts and the contract
    // valid on the day has NoUnionContract set, the normalized and assessable times of all job
    // periods are replaced by a joint calculation.
    if(model.getConfig().getNormalizeTimes()) {

      // for employees without union contract the normalized and assessable
      // times of the job entries are recalculated

      boolean hasNoUnionContract = false;
      Document employee = model.getEmployee();
      DateTime dayDate = model.getDate(d);
      Employee empUtil = new Employee(employee);
      if(empUtil.useContracts()) {
        Document contract = empUtil.getContract(dayDate);
        if(contract != null && contract.booleanValue("NoUnionContract")) {
          hasNoUnionContract = true;
        }
      }


      AssessableTimeRestrictions awr = null;

      if(hasNoUnionContract) {

          // Restrictions are capped at the model's working hours per day and use the
          // PreferedOccupationsForNormalization collection. Each job period is added with its
          // hours, under a TimeBit whose id is the period's list index.
          awr = new AssessableTimeRestrictions();
          awr.setMaxHours(model.getWorkingHoursDay());
          awr.setMode((byte) 2);
          awr.setPreferedOccupationsForNormalization(
              application.getCollectionManager().getCollection("PreferedOccupationsForNormalization"));

          Day day = model.getDay(d);
          List periods = day.getPeriods(true, true, true);
          for (int i = 0; i < periods.size(); i++) {
            DependentTimePeriod dependentTimePeriod = (DependentTimePeriod) periods.get(i);
            if(dependentTimePeriod.getType() == TTType.JOB) {
              Job job = (Job) entityFinder.find(new EntityAddress(EntityType.JOB, dependentTimePeriod.getName()));
              TimeTracking timeTracking = (TimeTracking) entityFactory.create(EntityType.TIME_TRACKING);
              timeTracking.setJob( job );
              timeTracking.setDate(currentDate.getTime());
              TimeBit timeBit = new TimeBitSimple();
              timeBit.setTimeTracking(timeTracking);
              timeBit.setId("" + i);
              timeTracking.getPeriods().add(timeBit);
              double normalizedTime = dependentTimePeriod.getHours();
              awr.add(timeBit, normalizedTime);
            }
          }

          awr.calculate();

          // Results are read back with new TimeBit objects built with the same job, date and id as
          // those added, not with the original objects. Each result sets both normalized and
          // assessable time, and the day is updated.
          for (int i = 0; i < periods.size(); i++) {
            DependentTimePeriod dependentTimePeriod = (DependentTimePeriod) periods.get(i);
            if(dependentTimePeriod.getType() == TTType.JOB) {
              Job job = (Job) entityFinder.find(new EntityAddress(EntityType.JOB, dependentTimePeriod.getName()));
              TimeTracking timeTracking = (TimeTracking) entityFactory.create(EntityType.TIME_TRACKING);
              timeTracking.setJob( job );
              timeTracking.setDate(currentDate.getTime());
              TimeBit timeBit = new TimeBitSimple();
              timeBit.setTimeTracking(timeTracking);
              timeBit.setId("" + i);
              timeTracking.getPeriods().add(timeBit);

              double normalizedTime = awr.getAssessableTime(timeBit);
              dependentTimePeriod.setNormalizedTime(Value.create(normalizedTime));
              dependentTimePeriod.setAssessableTime(Value.create(normalizedTime));

              day.updatePeriod(dependentTimePeriod);
            }
          }

      } // if(hasNoUnionContract)

    } // normalization

    } // for day
  } // storeFieldValues()

  /**
  * callback - user has toggeld the 'customer' expander
  * @param expand TRUE/FALSE for expanding or collapsing
  */

  public void expandCustomer(boolean expand) {
    // Only stores the flag. The column changes on the next install.
    customerExpanded = expand;
  }

  /**
  * callback - user has toggeld the 'occupation' expander
  * @param expand TRUE/FALSE for expanding or collapsing
  */

  public void expandOccupation(boolean expand) {
    occupationExpanded = expand;
  }

  /**
  * callback - user has toggeld the 'location' expander
  * @param expand TRUE/FALSE for expanding or collapsing
  */

  public void expandLocation(boolean expand) {
    locationExpanded = expand;
  }

/**
* callback - user has clicked on 'reload'
*/

  public void reinstall() {
    // Full rebuild, including the job selections and captions.
    install();
  }

/**
* callback - user wants more empty rows
*/

  public void moreNewRows() {
    // Adds ADD_NEW_FIELD_COUNT blank-row slots and rebuilds the grid.
    NEW_FIELD_COUNT += ADD_NEW_FIELD_COUNT;
    install();
  }

/**
* callback - user wants less empty rows
*/

  public void fewerNewRows() {
    NEW_FIELD_COUNT -= ADD_NEW_FIELD_COUNT;
    // Clamped at zero. install still shows one blank row per day unless the NewEntries permission
    // is missing.
    if(NEW_FIELD_COUNT < 0) NEW_FIELD_COUNT = 0;
    install();
  }

/**
* gets caption and in case of ambiguity the job id of current job
* @param jobId ID of job
* @return caption of job
*/

  protected String getJobCaption(String jobId) {

    // Captions are cached per job id. When a new job's caption equals one already stored, both
    // jobs get their id appended, and the base caption is mapped to "" so later duplicates skip
    // the rename. Example: "Design" for A, then B gives "Design (A)" and "Design (B)". A third job
    // C gives "Design (C)".
    String caption = (String)jobNames.get(jobId);

    if(caption == null) {

      Document job = model.getJobInternal(model.getJobIndexInternal(jobId));

      caption = createJobCaption(job);

      if(jobIds.get(caption) != null) {
        String otherJobId = (String)jobIds.get(caption);
        // modify older entry
        if(!otherJobId.equals("")) {
          jobIds.put(caption, "");

          String otherJobDescription = caption + " ("+otherJobId+")";
          jobNames.put(otherJobId, otherJobDescription);
          jobIds.put(otherJobDescription, otherJobId);
        }
        // modify current entry
        caption = caption + " ("+jobId+")";
      }

      jobNames.put(jobId, caption);
      jobIds.put(caption, jobId);

    }

    return caption;
  }

/**
* creates caption of job
* @param job the Document of job
* @return caption of job
*/

  private String createJobCaption(Document job) {

    // Joins the localized values of the job's descriptive fields with spaces. Employee is left out
    // when JobDescriptionWithoutEmployee is set, and Number and Job are left out when
    // JobDescriptionWithoutNumbers is set.
    StringBuffer caption = new StringBuffer();
    String name;

    for(int i=0; i < job.size(); i++) {
      if(job.isDescriptive(i)) {
        name = job.getName(i);
        if((!jobDescriptionWithoutEmployee || !name.equals("Employee")) &&
            (!jobDescriptionWithoutNumbers || (!name.equals("Number") && !name.equals("Job")))) {
          caption.append((i > 0 ? " " : "") + job.getLocalizedValue(i));
        }
      }
    }

    String jobId = job.stringValue("Job");

    // With project names on, the project comes from the job's Project link, or from the model's
    // top project when configured. No project gives the "No Project" caption, and a load failure
    // appends an error caption. Project Number and Project fields are left out under the same
    // numbers setting.
    if(withProjectNames) {

      String projectName = "";
      DocumentLink projectLink = job.documentLinkValue("Project");

      if(useNameOfTopProject) {

        Document project = model.getTopProject(jobId);

        if(project == null) {
          projectLink = null;
        } else {
          projectLink = new DocumentLink(project);
        }
      }

      if(projectLink == null) {

        projectName += application.getCaption("TimeTracker", "No Project");

      } else {

        projectLink.setAccessControl(false);
        try {
          Document project = application.getDocument( projectLink );
          for(int i=0; i < project.size(); i++) {
            if(project.isDescriptive(i)) {
              name = project.getName(i);
              if(!jobDescriptionWithoutNumbers || (!name.equals("Number") && !name.equals("Project"))) {
                projectName += ((i > 0 ? " " : "") + project.getLocalizedValue(i));
              }
            }
          }
        } catch (Exception ex) {
          projectName += application.getCaption("Error", "Error while loading Project-Document");
        }

      }

      // The project part goes before or after the job part, separated by " - ".
      if(projectNamesFirst) {
        caption.insert(0, projectName +" - ");
      } else {
        caption.append(" - "+projectName);
      }

    }

    // Captions longer than the limit minus 5 are cut to that length and followed by "... " and the
    // smallest counter from 1 that jobIds does not hold yet. Example with 50: a 60-character
    // caption becomes 45 characters + "... " + "1", 50 in all.
    if(caption.length() > maxDescriptionLength - 5) {
      caption = new StringBuffer(caption.substring(0, (maxDescriptionLength - 5))+"... ");
      int captionIndex = 1;
      while(jobIds.get(caption.toString() + captionIndex) != null) {
        captionIndex++;
      }
      caption.append(captionIndex);
    }
    return caption.toString();

  }

/**
* Returns collection with all jobs which the user of GUI can book on a singel day
* @param day index of day
* @return collection of jobs that were usable
*/

  private Collection getSelection(int day) {
    // The collection manager returns the collection by name, so every call for the same date
    // yields that date's shared collection.
    return application.getCollectionManager().getCollection(getSelectionName(day));
  }

/**
* Returns name of collection with all jobs
* which the user of GUI can book on a singel day
* @param day index of day
* @return name of collection
*/

  private String getSelectionName(int day) {
    // One collection per date, named by the date string. The job fields reference it through their
    // Collection property.
    return "JobsToDo_"+model.getDate(day).getDateString();
  }

/**
* Generates all lists of jobs for all days
*/

  private void createSelections() {

    // Captions and ambiguity marks are rebuilt from scratch, so a job's caption can change between
    // installs as the set of jobs changes.
    jobNames.clear();
    jobIds.clear();

    Collection jobsForEmployee = null;

    //collection for selection of jobs per employee

    if(usePerDiems) {
      // Filled only when per diems are used. It holds a link to every model job, sorted, and
      // serves as the choices of the per-diem field.
      jobsForEmployee = application.getCollectionManager().getCollection("JobsForEmployee");
      jobsForEmployee.clear();
      Document job;
      for(int j=0; j<model.jobCount(); j++) {
        job = model.getJob(j);
        jobsForEmployee.add( new Value( new DocumentLink( (Document)job ) ) );
      }
      jobsForEmployee.sort(new Sorting(application));

    }

    //Initialize job ID <-> Job description data
    for(int day=0; day<model.getDayCount(); day++) {
      for(int j=0; j<model.jobCount(); j++) {

        Document job = model.getJob(j);
        String jobId = job.getValue("Job").stringValue();

        if(model.getJobAccess(jobId) == 9 &&
           model.isAddAble( new DependentTimePeriod(
              model.getDate(day), model.getDate(day), model.getDate(day), null,
              TTType.JOB, jobId,
              null, null, null, null, null, null, null,
             (byte) 0, null ) ) == 0 ) {
          getJobCaption(jobId);
        }
      }
    }

    Collection selection, jobList;

    for(int d=0; d<model.getDayCount(); d++) {

      // JobsToDo
      selection = getSelection(d);
      // Each day's selection is emptied and refilled on every install, so it reflects the current
      // access and bookability.
      selection.clear();

      jobList = new Collection(application);

      Document job; String jobId;

      // jobs user can use
      for(int j=0; j<model.jobCount(); j++) {
        job = model.getJob(j);
        jobId = job.getValue("Job").stringValue();

        if(model.getJobAccess(jobId) == 9 &&
           model.isAddAble( new DependentTimePeriod(
              model.getDate(d), model.getDate(d), model.getDate(d), null,
              TTType.JOB, jobId,
              null, null, null, null, null, null, null,
             (byte) 0, null ) ) == 0 ) {
          jobList.add(new Value( (String)jobNames.get(jobId) ));
        }
      }

      // jobs of current state
      int count = model.periodCount(d, -2, true, true);
      DependentTimePeriod period;

      // Jobs already booked on the day are listed even when they are not bookable any more. A
      // booked job without a caption gets one directly from createJobCaption, without the
      // ambiguity handling.
      for(int i=0; i<count; i++) {

        period = model.getPeriod(d,i, -2, true, true);
        if(period.getType() == TTType.JOB) {
          if(jobNames.get(period.getName()) == null) {
            job = model.getJobInternal(model.getJobIndexInternal(period.getName()));
            String description = createJobCaption(job);
            jobNames.put(period.getName(), description);
            jobIds.put(description, period.getName());
            jobList.add(new Value(description));
          } else {
            jobList.add(new Value((String)jobNames.get(period.getName())), (byte) 1);
          }
        }

      }

      // Job captions are sorted together and placed before the non-job entries added below.
      jobList.sort(new Sorting(application));

      selection.add(jobList, false);

      // some usefull additional rows
      if (model.trackWorktime() &&
          model.checkAllowTrackingOfPresence("Present") &&
          model.getPresenceAccess() == 9) {
        selection.add(new Value( application.getCaption("TimeTracker", "Come") ));
        selection.add(new Value( application.getCaption("TimeTracker", "Leave") ));
        selection.add(new Value( application.getCaption("TimeTracker", "ComeAndLeave")));
      }

      // Non-job names are offered only when NoWorkingTimes is off; its default is on. Half/full
      // vacation appears only when vacations are not hourly. A presence name needs presence access
      // and tracking permission. "Present" is never listed, and "Holyday" only with hourly
      // vacations.
      if(!noWorkingTimes) {

        if ( model.checkAllowTrackingOfPresence("Holyday") && !hourlyVacation ) {
          selection.add(new Value( application.getCaption("TimeTracker", "HalfVacation") ));
          selection.add(new Value( application.getCaption("TimeTracker", "FullVacation") ));
        }

        Collection workingTimeNames = model.getOtherNames();
        String name; TTType type;

        for(int i=0; i<workingTimeNames.size(); i++) {

          name = workingTimeNames.get(i).stringValue();
          type = model.getModel().getType(name);

          if((type != TTType.PRESENCE || model.getPresenceAccess() == 9 ) &&
              (type != TTType.PRESENCE || !name.equals("Present")) &&
              (hourlyVacation || type != TTType.PRESENCE || !name.equals("Holyday") ) &&
              (type != TTType.PRESENCE || model.checkAllowTrackingOfPresence(name))) {

            selection.add(new Value(application.getCaption("TimeTracker", name)));

          }

        }

      }

    } // for all days

    // The sub-occupation cache is dropped so that setOccupations rebuilds each job's collection on
    // the next use.
    if(!allSubOccupations) {
      occupationsCalculated.clear();
    }

  }

/**
* adds label
* @param x column of field
* @param y row of field
* @param w span in x direction
* @param h span in y direction
* @param caption caption of label
* @param background background String in HTML color format
* @param foreground foreground String in HTML color format
*/

  private void addLabel(int x, int y, int w, int h, String caption,
                        String background, String foreground) {
    // String colors are wrapped in Values, and null means no color, as in the Value overload.
    addLabel(x, y, w, h, caption, background == null ? null : new Value(background),
        foreground == null ? null : new Value(foreground));
  }

/**
* adds label
* @param x column of field
* @param y row of field
* @param c span in x direction
* @param r span in y direction
* @param caption caption of label
* @param background background Value in HTML color format
* @param foreground foreground Value in HTML color format
*/

  private void addLabel(int x, int y, int c, int r, String caption,
                          Value background, Value foreground) {

    // Labels are named after their cell, Label_<x>_<y>. A label is opaque only when it has a
    // background color. Auto-translation is off, so captions are shown as given.
    ViewComponent component = new ViewComponent(this, (byte) 1,
        "Label_"+x+"_"+y, x, y, c, r);
    component.setCaption(caption);
    component.setAutoTranslate(false);
    if(foreground != null) {
      component.setForegroundColor(foreground);
    }

    if(background != null) {
      component.setOpaque(true);
      component.setBackgroundColor(background);
    } else {
      component.setOpaque(false);
    }

    install(component);

  }

/**
* creates key for entry
* @param period given entry
* @param index index of entry
* @return key
*/

  private String createKey(DependentTimePeriod period, int index) {

    // Hours-only entries are keyed by type, name and row index. Timed entries are keyed by type,
    // name and start and end times, with ':' replaced by '_'. Example: a job J1 from 08:00 to
    // 12:00 gives "<type>,J1,08_00,12_00". Two timed rows with equal type, name and times share
    // one key.
    if(period.isHoursOnly()) {
      return period.getType()+","+period.getName()+","+index;
    }

    String startTime = period.getStart().getTimeString().replace( ':', '_');
    String endTime = period.getEnd().getTimeString().replace( ':', '_');

    return period.getType()+","+period.getName()+","+startTime+","+endTime;

  }

/**
* checks wether name is a job
* @param name name to check
* @return TRUE if it is a job, FALSE otherwise
*/

  private boolean isJob(String name) {

    // Captions that map back to the vacation or Come/Leave internal names are never jobs. Any
    // other caption is a job when jobIds contains it, including a base caption marked "" as
    // shared.
    String internalName = model.getApplication().getCaptionBack("TimeTracker", name);
    if(internalName != null &&
       (internalName.equals("HalfVacation") || internalName.equals("FullVacation") ||
        internalName.equals("ComeAndLeave") || internalName.equals("Come") ||
        internalName.equals("Leave"))) {
      return false;
    }
    if(jobIds.containsKey(name)) {
      return true;
    }
    return false;

  }

/**
* Adds note field
* @param entry entry representing data
* @param whole data shown in gui
* @param d index of day
* @param key key of entry
* @param modify wether user is allowed to modify data
* @param x column for field
* @param y row for field
*/

  private void addNoteField(DependentTimePeriod entry, DependentTimePeriod whole,
      int d, String key, boolean modify, int x, int y) {

    String fieldName;
    ViewComponent component;

    // The note is shown for non-CUSTOM entries whose mode is not 1. Excluded rows get an empty
    // cell so the column count stays the same.
    if(entry.getType() != TTType.CUSTOM && entry.getTimeMode() != 1) {

      fieldName = "Field_Note_"+d+"_"+key;

      if(document.hasValue(fieldName)) {
        document.setValue(fieldName,  entry.getNote() );
      } else {
        try {
          document.addValue(fieldName, new Value( entry.getNote() ), false);
        } catch (DuplicateValueException ex) {
          ;
        }
      }

      // Without the Note permission or on an unmodifiable period, the note is shown as a label.
      // Its document value still reads back unchanged in storeFieldValues.
      if( isFieldUserEnabled("Note") && modify) {
        component = new ViewComponent(this, (byte) 3, fieldName, x, y, 1,1);
        component.setTextColumns(40);
        component.setOpaque(false);
        if(whole.getBGColor() != null) {
          component.setOpaque(true);
          component.setBackgroundColor(Value.create(whole.getBGColor()));
        }
        if(whole.getColor() != null) {
          component.setForegroundColor(Value.create(whole.getColor()));
        }
        install(component);
      } else {
        addLabel(x, y, 1, 1, entry.getNote(), whole.getBGColor(), whole.getColor() );
      }

    } else {
      addLabel(x, y, 1, 1, "", whole.getBGColor(), whole.getColor() );
    }

  }

/**
* Adds fields for notes of new entry
* @param d index of day
* @param n index of new entry
* @param x column for field
* @param y row for field
*/

  private void addNewNoteField(int d, int n, int x, int y) {

    String fieldName = "Field_NewNote_"+d+"_"+n;

    // Created only when absent, with auto-translation off. The new note field is always editable,
    // because no permission check applies to blank rows.
    if(!document.hasValue(fieldName)) {
      try {
        document.addValue(fieldName, new Value( (byte) 0 ), false);
        document.setProperty(fieldName, "AutoTranslate", new Value(false));
      } catch (DuplicateValueException ex) {
        ;
      }
    }

    ViewComponent component = new ViewComponent(this, (byte) 3, fieldName, x, y, 1,1);
    component.setTextColumns(40);
    component.setOpaque(false);
    install(component);

  }

  public String getInternalNoteCollection() {
    return internalNoteCollection;
  }

  public void setInternalNoteCollection(String internalNoteCollection) {
    this.internalNoteCollection = internalNoteCollection;
  }

  /**
   * Name of the choice collection for internal note fields. It is null when not configured, and
   * then no collection is attached.
   */
  private String internalNoteCollection;

  /**
   * True by default, which accepts empty internal notes. The InternalNoteNull setting can turn
   * this off.
   */
  private boolean internalNoteNull = true;

  public boolean getInternalNoteNull() {
    return internalNoteNull;
  }

  public void setInternalNoteNull(boolean internalNoteNull) {
    this.internalNoteNull = internalNoteNull;
  }

}
