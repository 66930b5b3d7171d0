/*
 * Builds and shows an absence application dialog for one employee. The constructor turns project
 * workflow settings into flags that select sections of the RAV form. It fills the form document
 * with choice lists, date fields and holiday balances, and sets up a Gantt chart of the relevant
 * absence types over the next six months. The chart is drawn to an image file, which update
 * registers and shows in the lblGanttImage label; a controller handles the dialog's actions. The
 * static calculateDays fills the balance fields using the two day-counting helpers below it.
 */
package de.norvovex.tracking.absence.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.application.components.InstantiatingComponent;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.util.BaseIOException;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.gantt.GanttRow;
import de.norvovex.gantt.dialog.GanttDialog;
import de.norvovex.gantt.dialog.GanttDialogController;
import de.norvovex.gantt.dialog.GanttImage;
import de.norvovex.gantt.impl.SimpleGanttConfiguration;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.CurrentEmployeeAdapter;
import de.norvovex.workflow.access.ProjectileWorkflowAcl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AbsenceApplicationView extends BasicView implements ProjectileWorkflowAcl,
ApplicationComponent, InstantiatingComponent,
GanttDialog // Gantt
{

  /**
   * Name of the form definition file that is passed to RapidView together with the flag set.
   */
  private static final String RAV_FILE =
    "AbsenceApplicationView.rav";

  /**
   * The chart image is drawn once in the constructor; update publishes its file and getGanttImage
   * hands it out.
   */
  private GanttImage holidayImage;

  private AbsenceGanttDialogModel model; // Gantt

  private GanttDialogController controller; // Gantt

  public AbsenceApplicationView( ServletApplication application,
                                 CurrentEmployeeAdapter employeeAdapter )
                                	                                        throws BaseIOException {

    this( application, employeeAdapter, null );
  }

  public AbsenceApplicationView( ServletApplication application,
                                 CurrentEmployeeAdapter employeeAdapter,
                                 Employee employeeConcerned )
                                	                             throws BaseIOException {

    super( application );

    Employee employee =
      employeeAdapter.getEmployee();

    // An employee given explicitly overrides the adapter's current employee.
    if( employeeConcerned != null ) {
      employee = employeeConcerned;
    }

    ProjectWorkflowConfig projectWorkflowConfig =
      (ProjectWorkflowConfig)
        application.getComponentOfType( ProjectWorkflowConfig.class );

    // Define some flags to click on the correct section of the form.
    Set<String> ravDefinitions =
      new HashSet<String>();

    // A collection of Value entries naming the absence types on offer. It drives the choice list,
    // the scheduled vacation flag and which Gantt rows are built.
    Collection relevantAbsence =
      projectWorkflowConfig.getRelevantAbsences();

    if( projectWorkflowConfig.getShowButtonAbsentTimesSheet() ) { // Show button only if enabled in config
      ravDefinitions.add( "SHOW_BUTTON_ABSENT_TIMES" );
    }
    else {
      // Exactly one of the two button flags is set, so the form always selects one of its two
      // sections.
      ravDefinitions.add( "DO_NOT_SHOW_BUTTON_ABSENT_TIMES" );
    }

    // Membership is tested with a Value built from the type's name, so the entries in
    // relevantAbsence must be name Values for these tests to match.
    if( relevantAbsence.contains( new Value( WorkingTimeType.SCHEDULED_VACATION.getName() ) ) ) {
      ravDefinitions.add( "USE_SCHEDULED_VACATION" );
    }

    boolean useExtraField1 =
      projectWorkflowConfig.getApplicationExtraField1();

    boolean useExtraField2 =
      projectWorkflowConfig.getApplicationExtraField2();

    boolean useExtraField3 =
      projectWorkflowConfig.getApplicationExtraField3();

    if( useExtraField1 ) {
      ravDefinitions.add( "USE_EXTRA_FIELD1" );
    }

    if( useExtraField2 ) {
      ravDefinitions.add( "USE_EXTRA_FIELD2" );
    }

    if( useExtraField3 ) {
      ravDefinitions.add( "USE_EXTRA_FIELD3" );
    }

    // If the form file cannot be read, the error is only logged and the constructor carries on.
    try {
      RapidView rapidView = new RapidView( application, AbsenceApplicationView.class,
          RAV_FILE, ravDefinitions );
      rapidView.install( this );
    }
    catch( IOException ex ) {
      application.log( ex );
    }

    // This call comes before the first write to the inherited document field below.
    getDocument( true );

    // Create a list of all choices.
    String collectionName =
      "ApplyForAbsences";

    // The shared ApplyForAbsences collection is emptied and refilled each time a dialog is built.
    // It therefore lists exactly the relevant absence types, in the collection's iteration order.
    ValueList absences =
      application.getCollectionManager().getCollection( collectionName );
    absences.clear();
    Iterator iterator =
      relevantAbsence.iterator();
    while( iterator.hasNext() ) {
      Value absenceType =
        (Value)iterator.next();
      absences.add( absenceType );
    }

    // The choice starts at the holiday type and is bound to the list filled above. Its captions
    // come from the Value.Presence category.
    document.addValue( "ChoiceOfAbsence", new Value( WorkingTimeType.HOLIDAY.toString() ),
        false ); // Do not set the changed flag
    document.setProperty( "ChoiceOfAbsence", "Collection", new Value( collectionName ) );
    document.setProperty( "ChoiceOfAbsence", "CaptionsCategory", new Value( "Value.Presence" ) );

    document.addValue( "Comment", new Value( "" ),
        false ); // Do not set the changed flag
    String commentsListName =
      "AbsenceApplicationComment";
    ValueList commentsLists =
      application.getCollectionManager().getCollection( commentsListName );
    // The comment field offers a choice list only when the AbsenceApplicationComment collection
    // exists and has entries; otherwise it stays a plain field.
    if( commentsLists != null && commentsLists.size() > 0 ) {
      document.setProperty( "Comment", "Collection", new Value( commentsListName ) );
    }

    document.addValue( "ApplyFrom", new Value( (byte)4 ), false ); // Do not
    // set
    // the
    // changed
    // flag
    document.addValue( "ApplyTo", new Value( (byte)4 ), false ); // Do not
    // set the
    // changed
    // flag
    document.addValue( "RemoveFrom", new Value( (byte)4 ), false ); // Do not
    // set
    // the
    // changed
    // flag
    document.addValue( "RemoveTo", new Value( (byte)4 ), false ); // Do not
    // set the
    // changed
    // flag
    document.addValue( "Employee", new Value( ( (EmployeeDocument)employee ).getDocument()
        .createDocumentLink() ), false ); // Do not set the changed flag

    // Extra fields are added only when enabled, matching the USE_EXTRA_FIELD flags given to the
    // form. EF1 and EF3 get a size of 100; EF2 gets no size.
    if( useExtraField1 ) {
      document.addValue( "EF1", new Value( (byte)0 ), false ); // Do not
      // set the
      // changed
      // flag
      document.setProperty( "EF1", "Size", new Value( "100" ) );
    }
    if( useExtraField2 ) {
      document.addValue( "EF2", new Value( (byte)4 ), false ); // Do not
      // set
      // the
      // changed
      // flag
    }
    if( useExtraField3 ) {
      document.addValue( "EF3", new Value( (byte)0 ), false ); // Do not
      // set the
      // changed
      // flag
      document.setProperty( "EF3", "Size", new Value( "100" ) );
    }
    // Fills the balance fields. Because calculateDays only adds fields that are missing, calling
    // it again later just refreshes the values.
    calculateDays( document, employee );

    // Gantt
    DateTime start =
      application.getLocalTime().now();
    DateTime end =
      application.getLocalTime().now();
    end.add( Calendar.MONTH, 6 );

    List<GanttRow> rows =
      new ArrayList<GanttRow>();

    // Rows appear in the order holiday, special vacation, spare time compensation, each only when
    // its type is relevant.
    if( relevantAbsence.contains( new Value( WorkingTimeType.HOLIDAY.getName() ) ) ) {
      rows.add(
        new AbsenceGanttRow(
          employee,
          start.getTime(),
          end.getTime(),
          application,
          WorkingTimeType.HOLIDAY ) );
    }

    // Any relevant type that counts as a special vacation leads to a single SPECIAL_VACATION row,
    // however many such types are configured.
    boolean includesSpecialVacations =
      false;
    iterator =
      relevantAbsence.iterator();
    while( iterator.hasNext() ) {
      Value absenceType =
        (Value)iterator.next();
      // Names that do not resolve to a WorkingTimeType throw ClassNotFoundException and are
      // skipped without logging.
      try {
        WorkingTimeType wtType =
          WorkingTimeType.forName( absenceType.stringValue() );
        if( WorkingTimeType.isSpecialVacation( wtType ) ) {
          includesSpecialVacations =
            true;
        }
      }
      catch( ClassNotFoundException ex ) {
      }
    }

    if( includesSpecialVacations ) {
      rows.add(
        new AbsenceGanttRow(
          employee,
          start.getTime(),
          end.getTime(),
          application,
          WorkingTimeType.SPECIAL_VACATION ) );
    }

    if( relevantAbsence.contains( new Value( WorkingTimeType.SPARE_TIME_COMPENSATION.getName() ) ) ) {
      rows.add(
        new AbsenceGanttRow(
          employee,
          start.getTime(),
          end.getTime(),
          application,
          WorkingTimeType.SPARE_TIME_COMPENSATION ) );
    }

    // Unlike start, which keeps the current time of day, the date handed to the model is
    // normalised with setMidnight(false).
    DateTime today =
      application.getLocalTime().now();
    today.setMidnight( false );
    GanttConfiguration ganttConfiguration =
      new SimpleGanttConfiguration();
    model =
      new AbsenceGanttDialogModel(
        document,
        ganttConfiguration,
        rows,
        today.getTime(),
        employee );
    model.setStart( start.getTime() );
    model.setEnd( end.getTime() );
    model.setWidth( 600 );
    model.setLineHeight( 14 );

    holidayImage =
      new AbsenceImage( application, model, rows );
    // The image is drawn before update registers its file for display.
    holidayImage.drawGantt();

    // The controller receives the model and this view, and becomes the listener for the dialog's
    // actions.
    controller =
      new AbsenceGanttDialogController( application, model, this );
    setActionListener( controller );
    update();

    // A failure to display is shown through the application instead of being thrown from the
    // constructor.
    try {
      application.show( this );
    }
    catch( ApplicationException ex ) {
      application.show( ex );
    }
  }

  /**
   * Publishes the current chart image. The file is registered with the application, and the
   * returned id and the file name form the URL. For id 42 and file g.png, the URL is the servlet
   * URL followed by File?f=$APPREG_42_g.png, which is then passed through rewrite before it is set
   * on lblGanttImage.
   */
  private void update() {

    long fileId =
      application.registerFile( holidayImage.getFile() );
    String imageUrl =
      ( (ServletApplication)application ).getServletURL()
          + "File?f=$APPREG_"
          + fileId
          + "_"
          + holidayImage.getFile().getName();
    imageUrl =
      ( (ServletApplication)application ).rewrite( imageUrl );

    LabelComponent ganttComponent =
      (LabelComponent)get( "lblGanttImage" );
    ganttComponent.setImage( imageUrl );
    // Marked as non-local because the image is served through the registered-file URL.
    ganttComponent.setIsLocalImage( false );
  }

  public GanttImage getGanttImage() {

    return holidayImage;
  }

  public void close() {

    application.close( this );
  }

  public void showLog() {

  }

  // Update document
  public static void calculateDays( Document document, Employee employee ) {

    // Creates each balance field on the first call, with precision 1, the holiday days caption as
    // its unit and Enabled set to 0. It then writes fresh values on every call and rebuilds the
    // scheduled vacation list each time.
    Application application =
      document.getApplication();
    DateTime now =
      application.getLocalTime().now();
    double availableDays =
      employee.calculateRemainingHoliday( now, false, true );

    // Holiday absences booked from now to the end of this year. This uses a new DateTime rather
    // than the application's local time.
    double takenHolidaysFuture =
      findRemainingVacation( new DateTime(), employee, false );

    if( !document.hasValue( "RemainingHolidays" ) ) {
      document.addValue( "RemainingHolidays", new Value( (byte)2 ), false ); // Do
      // not
      // set
      // the
      // changed
      // flag
      document.setProperty( "RemainingHolidays", "Precision", new Value( "1" ) );
      document.setProperty(
          "RemainingHolidays",
          "Unit",
          new Value( application.getCaption( "Holiday", "Days" ) ) );
      document.setProperty( "RemainingHolidays", "Enabled", new Value( "0" ) );
    }
    document.setValue( "RemainingHolidays", availableDays - takenHolidaysFuture );

    // Applied-for holidays, which findRemainingVacation counts from one year back up to the end of
    // this year.
    double appliedForDays =
      findRemainingVacation( new DateTime(), employee, true );

    if( !document.hasValue( "AppliedForHolidays" ) ) {
      document.addValue( "AppliedForHolidays", new Value( (byte)2 ), false ); // Do
      // not
      // set
      // the
      // changed
      // flag
      document.setProperty( "AppliedForHolidays", "Precision", new Value( "1" ) );
      document.setProperty(
          "AppliedForHolidays",
          "Unit",
          new Value( application.getCaption( "Holiday", "Days" ) ) );
      document.setProperty( "AppliedForHolidays", "Enabled", new Value( "0" ) );
    }
    document.setValue( "AppliedForHolidays", appliedForDays );

    // For example, 25 available days, 5 booked for later this year and 3 applied for give
    // RemainingHolidays 20, AppliedForHolidays 3 and FinalHolidays 17.
    double diff =
      availableDays - takenHolidaysFuture - appliedForDays;

    if( !document.hasValue( "FinalHolidays" ) ) {
      document.addValue( "FinalHolidays", new Value( (byte)2 ), false ); // Do
      // not
      // set
      // the
      // changed
      // flag
      document.setProperty( "FinalHolidays", "Precision", new Value( "1" ) );
      document.setProperty(
          "FinalHolidays",
          "Unit",
          new Value( application.getCaption( "Holiday", "Days" ) ) );
      document.setProperty( "FinalHolidays", "Enabled", new Value( "0" ) );
    }
    document.setValue( "FinalHolidays", diff );

    // Ermittle Urlaub für das kommende Jahr
    DateTime beginNextYear =
      application.getLocalTime().now();
    // In current year Y the count covers applied-for days from Jan 1 to Dec 31 of Y+1.
    beginNextYear.add( Calendar.YEAR, 1 );
    beginNextYear.set( Calendar.DATE, 1 );
    beginNextYear.set( Calendar.MONTH, 0 );
    beginNextYear.setMidnight( false );

    DateTime endNextYear =
      new DateTime( beginNextYear );
    endNextYear.add( Calendar.YEAR, 1 );
    endNextYear.add( Calendar.SECOND, -1 );

    // Counted day by day over that range; for example, three full days and one half day in the
    // next year give 3.5.
    double takenHolidaysNextYear =
      countAppliedForHolidays( employee, beginNextYear, endNextYear );

    if( !document.hasValue( "AppliedForHolidaysNextYear" ) ) {
      document.addValue( "AppliedForHolidaysNextYear", new Value( (byte)2 ), false ); // Do
      // not
      // set
      // the
      // changed
      // flag
      document.setProperty( "AppliedForHolidaysNextYear", "Precision", new Value( "1" ) );
      document.setProperty(
          "AppliedForHolidaysNextYear",
          "Unit",
          new Value( application.getCaption( "Holiday", "Days" ) ) );
      document.setProperty( "AppliedForHolidaysNextYear", "Enabled", new Value( "0" ) );
    }
    document.setValue( "AppliedForHolidaysNextYear", takenHolidaysNextYear );

    // Scheduled vacations
    ValueList scheduledVacations =
      application.getCollectionManager().get( "SheduledVacations" );
    // The shared SheduledVacations collection is emptied and refilled with one entry per scheduled
    // vacation period, written as the start date, a dash and the end date.
    scheduledVacations.clear();
    Iterator i =
      employee.findAbsencePeriods(
        WorkingTimeType.SCHEDULED_VACATION,
        ComputationCache.getInstance( application ) ).iterator();
    while( i.hasNext() ) {
      TimePeriod period =
        (TimePeriod)i.next();
      scheduledVacations.add( new Value( period.getStart().getDateString() + " - "
          + period.getEnd().getDateString() ) );
    }
    // The SheduledVacation field is bound to that collection only once; later calls refresh just
    // the collection.
    if( !document.hasValue( "SheduledVacation" ) ) {
      document.addValue( "SheduledVacation", new Value( (byte)0 ), false ); // Do
      // not
      // set
      // the
      // changed
      // flag
      document.setProperty( "SheduledVacation", "Collection", "SheduledVacations" );
    }
  }

  // Counts applied-for holiday days from start to end, a half day as 0.5
  private static double countAppliedForHolidays( Employee employee, DateTime start, DateTime end ) {

    // Walks each day from start to end and looks it up among the applied-for holiday absences.
    // Days without an entry add nothing.
    double days =
      0;
    DateList dateList =
      employee.findAppliedForAbsences( start.getTime(), end.getTime(), WorkingTimeType.HOLIDAY );
    Iterator i =
      DateUtils.iterator( start.getTime(), end.getTime(), Calendar.DATE, 1 );
    while( i.hasNext() ) {
      WorkingTime appliedAbsence =
        (WorkingTime)dateList.get( (Date)i.next() );
      if( appliedAbsence != null ) {
        // For example, applied full days on two dates and a half day on a third give 2.5.
        days += appliedAbsence.getMode() == WorkingTimeMode.HALF_DAY ? 0.5 : 1;
      }
    }
    return days;
  }

  // Finds the remaining vacation days of now until the end of the year
  public static double findRemainingVacation( DateTime now, Employee employee, boolean appliedFor ) {

    // Counts holiday days by walking every day from one year before now to the end of now's year.
    // With appliedFor, the list holds applied-for holidays over that whole range. Otherwise
    // findAbsences is queried only from now to the end of the year.
    double days =
      0;

    DateTime start =
      new DateTime( now );
    // The walk starts at the day boundary that setMidnight(false) sets, one year before now.
    start.setMidnight( false );
    start.add( Calendar.YEAR, -1 );
    DateTime endOfYear =
      new DateTime( now );
    // The end bound is one second before the midnight that setMidnight(true) sets on December 31
    // of now's year.
    endOfYear.set( Calendar.MONTH, 11 ); // December
    endOfYear.set( Calendar.DATE, 31 );
    endOfYear.setMidnight( true );
    endOfYear.add( Calendar.SECOND, -1 );

    DateList dateList =
      new DateList();
    if( appliedFor ) {
      dateList =
        employee.findAppliedForAbsences( start.getTime(), endOfYear.getTime(),
          WorkingTimeType.HOLIDAY );
    }
    else {
      dateList =
        employee.findAbsences( now.getTime(), endOfYear.getTime(), WorkingTimeType.HOLIDAY );
    }

    Iterator i =
      DateUtils.iterator( start.getTime(), endOfYear.getTime(), Calendar.DATE, 1 );
    while( i.hasNext() ) {
      Date date =
        (Date)i.next();

      WorkingTime appliedAbsence =
        (WorkingTime)dateList.get( date );
      if( appliedAbsence != null ) {
        // A half-day absence counts 0.5; any other mode counts as a full day.
        if( appliedAbsence.getMode() == WorkingTimeMode.HALF_DAY ) {
          days += 0.5;
        }
        else {
          days += 1;
        }
      }
    }
    return days;
  }
}
