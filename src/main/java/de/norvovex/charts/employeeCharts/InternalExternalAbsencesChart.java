/*
 * Builds a per-employee report of flexible time, vacation, absences, project time, utilization
 * and, optionally, travel costs and overtime for a date range. The entry point is evaluate: it
 * stores the range and the absence-type names in instance fields, chooses the employees, and
 * passes them to fillReportDocuments. fillReportDocuments loads time trackings, working times and
 * billed invoice lines in bulk, keyed by employee link, then computes one line document per
 * employee. The flags set in the constructor decide which optional fields the template gets and
 * which values are filled. evaluate must run before any helper that reads begin or end, because
 * those fields are only set there.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.DescriptiveSorting;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.EmployeeChartFilter;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.project.Employee;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.InvalidDateException;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Chart whose rows are documents of the chart document type built by createTemplate. It is
 * registered under the employee chart group and renders through the report generator. Per-run
 * state such as the date range and presence names lives in fields, so one instance should not
 * evaluate two requests at the same time.
 */
public class InternalExternalAbsencesChart extends AbstractReportBasedChart
{

  /**
   * Document type of each report line. It is also the template name looked up by
   * createReportSamples, and the name compared in the two-argument constructor.
   */
  private static final String chartDocumentType = "InternalExternalProjectTimes";

  /**
   * Start of the evaluated range, taken from the Start parameter in evaluate and read by every
   * query helper.
   */
  private DateTime begin;

  /**
   * End of the evaluated range, inclusive in the date queries, set together with begin.
   */
  private DateTime end;

  /**
   * Presence string for sickness, compared against each WorkingTime's Presence in
   * getAndSortWorkingTimes; set in evaluate.
   */
  private String sickness;

  private String spareTimeCompensation;

  private String vacation;

  private String specialVacation;

  /**
   * Presence string for unpaid leave, read from the application settings rather than from
   * WorkingTimeType, so it is whatever the installation configured.
   */
  private String unpaidLeave;

  private String present;

  /**
   * When true, SpareTimeCompensationInterval is filled with hours; otherwise it is filled with day
   * counts.
   */
  protected boolean showAbsencesInHours = false;

  /**
   * Adds the DailyTravelExpenses and TravelCosts fields to the template and fills them per
   * employee from Travel documents.
   */
  protected boolean showTravelExpenses = false;

  /**
   * Adds OvertimeAllowance to the template and fills it through getOverTime.
   */
  protected boolean showOvertime = false;

  /**
   * Creates no template; a chart built this way needs createTemplate to be called before its
   * output template exists.
   */
  public InternalExternalAbsencesChart()
  {
    super();
  }

  /**
   * Uses the name InternalExternalAbsences without the name check of the other constructor, so all
   * three option flags stay false and only the base fields are created.
   */
  public InternalExternalAbsencesChart( Application application )
  {
    super( application, "InternalExternalAbsences" );
    createTemplate();
  }

  public InternalExternalAbsencesChart( Application application,
      String name )
  {
    super( application, name );
    // Any name other than the chart document type turns on hours display, overtime and travel
    // expenses. This must happen before createTemplate, because the template only gets the
    // optional fields when the flags are already set.
    if ( !name.equals( "InternalExternalProjectTimes" ) )
    {
      showAbsencesInHours = true;
      showOvertime = true;
      showTravelExpenses = true;
    }
    createTemplate();
  }

  /**
   * Describes each line field in DocumentHelper syntax, builds the template document, and
   * registers it through createChartTemplate in the current datastore's template container.
   * DURATION fields hold hours; Precision=2 fields hold day counts or ratios. If a field name is
   * repeated, the DuplicateValueException is only logged and no template is added.
   */
  public void createTemplate()
  {
    try
    {
      DocumentHelper dh = new DocumentHelper();
      dh.put( "DocumentType=" + chartDocumentType );
      dh.put( "FieldName=Employee" + " IsKey=0 Type=DOCUMENT_LINK" + " AllowedDocumentType=Employee"
          + " Descriptive=0" );
      dh.put( "FieldName=Filiale IsKey=0 Type=STRING Descriptive=0" );
      dh.put( "FieldName=Department IsKey=0 Type=STRING Descriptive=0" );
      dh.put( "FieldName=FlexibleTimeBefore" + " IsKey=0 Type=FLOAT"
          + " SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=EstimatedTimeInterval" + " IsKey=0 Type=FLOAT"
          + " SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=ExternalJobTimeInterval" + " IsKey=0 Type=FLOAT"
          + " SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=InternalJobTimeInterval" + " IsKey=0 Type=FLOAT"
          + " SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=ActualVacationHoursInterval" + " IsKey=0 Type=FLOAT"
          + " SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=SpareTimeCompensationInterval" + " IsKey=0 Type=FLOAT"
          + " SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=DiffTimeInterval" + " IsKey=0 Type=FLOAT"
          + " SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=FlexibleTimeAfter" + " IsKey=0 Type=FLOAT"
          + " SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=VacationEntitlementBefore" + " IsKey=0 Type=FLOAT"
          + " Precision=2 Descriptive=0" );
      dh.put( "FieldName=AverageVacationInterval" + " IsKey=0 Type=FLOAT"
          + " Precision=2 Descriptive=0" );
      dh.put( "FieldName=ActualVacationInterval" + " IsKey=0 Type=FLOAT"
          + " Precision=2 Descriptive=0" );
      dh.put( "FieldName=ActualSpecialVacationInterval" + " IsKey=0 Type=FLOAT"
          + " Precision=2 Descriptive=0" );
      dh.put( "FieldName=UnpaidLeaveInterval" + " IsKey=0 Type=FLOAT"
          + " Precision=2 Descriptive=0" );
      dh.put( "FieldName=DiffVacationInterval" + " IsKey=0 Type=FLOAT"
          + " Precision=2 Descriptive=0" );
      dh.put( "FieldName=VacationEntitlementAfter" + " IsKey=0 Type=FLOAT"
          + " Precision=2 Descriptive=0" );
      dh.put( "FieldName=SicknessInterval" + " IsKey=0 Type=FLOAT"
          + " SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=SicknessIntervalDays" + " IsKey=0 Type=FLOAT"
          + " SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=AssessableTimeInterval" + " IsKey=0 Type=FLOAT"
          + " SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=BilledTimeInterval" + " IsKey=0 Type=FLOAT"
          + " SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=UtilizationInterval" + " IsKey=0 Type=FLOAT"
          + " Precision=2 Descriptive=0" );
      dh.put( "FieldName=UtilizationInterval2" + " IsKey=0 Type=FLOAT"
          + " Precision=2 Descriptive=0" );

      // The optional fields are appended only when the matching flag is set, so the flags must be
      // final before this method runs.
      if ( showOvertime )
        dh.put( "FieldName=OvertimeAllowance" + " IsKey=0 Type=FLOAT"
            + " SubType=DURATION Descriptive=0" );
      if ( showTravelExpenses )
      {
        dh.put( "FieldName=DailyTravelExpenses" + " IsKey=0 Type=FLOAT"
            + " SubType=MONEY Descriptive=0" );
        dh.put( "FieldName=TravelCosts" + " IsKey=0 Type=FLOAT"
            + " SubType=MONEY Descriptive=0" );
      }

      Document template = dh.getDocument( application );
      application.getCurrentDatastore().getTemplateContainer().add(
          createChartTemplate( template ) );
    }
    catch ( DuplicateValueException ex )
    {
      application.log( ex );
    }
  }

  /**
   * Reads Start and End, resolves the presence names, picks the employees and builds the line
   * documents. It then runs the report with the chosen output format and adds the generated files
   * to result. The method returns true even when report generation throws; such failures mark
   * result invalid and store the exception message instead.
   */
  public boolean evaluate( Document parameters, ChartResult result )
  {
    Projectile projectile = (Projectile) application
        .getComponentOfType( Projectile.class );
    // begin and end are stored in fields because fillReportDocuments and all query helpers read
    // them instead of taking parameters.
    begin = parameters.dateValue( "Start" );
    end = parameters.dateValue( "End" );
    sickness = WorkingTimeType.SICKNESS.toString();
    vacation = WorkingTimeType.HOLIDAY.toString();
    present = WorkingTimeType.PRESENT.toString();
    spareTimeCompensation = WorkingTimeType.SPARE_TIME_COMPENSATION
        .toString();
    specialVacation = WorkingTimeType.SPECIAL_VACATION.toString();
    // Unpaid leave comes from the project settings, unlike the other presence names, which come
    // from fixed WorkingTimeType constants.
    unpaidLeave = projectile.getSettings().getUnpaidLeave();

    // Create employees from source data filter
    ChartInputDataFilter filter = new ChartInputDataFilter( application,
        new EmployeeChartFilter( application ),
        application.fullname( "./config/charts/EmployeeChart.xml" ) );

    // The filter returns its collections keyed by document type; only the Employee entry is used
    // here.
    Hashtable data = filter.getSourceData( parameters,
        false );
    CollectionDocument employees = (CollectionDocument) data
        .get( "Employee" );
    // Without a filtered employee set, all employees whose Active flag is true are used, sorted by
    // their descriptive fields. A filtered set is sorted in place so the rows appear in the same
    // order in both cases.
    if ( employees == null )
    {
      Query q = new Query();
      q.setDocumentType( "Employee" );
      q.add( Query.exp( "Active", "=", new Value( true ) ) );
      q.setSorting( new DescriptiveSorting( application ) );
      employees = application.performQuery( q );
    }
    else
    {
      employees.getCollection()
          .sort( new DescriptiveSorting( application ) );
    }
    // get data from job/employee/timpetracking
    CollectionDocument reportData = fillReportDocuments( employees );
    // create report
    ReportDefinition reportDefinition = getReportDefinition(
        InternalExternalAbsencesChart.chartDocumentType, chartParameters );
    // With at least one line, the definition is bound to the first line's template, or to one
    // built from that line when it has none. With no lines, the definition keeps whatever template
    // it already had.
    if ( reportData.getDocumentCount() > 0 )
    {
      Document line = reportData.getDocument( 0 );
      DocumentTemplate template = line.getTemplate();
      if ( template == null )
      {
        template = createChartTemplate( line );
      }
      reportDefinition.setTemplate( template );
    }

    // link and call the report generator
    OutputFormat format = OutputFormat.DEFAULT;
    // A missing Display value keeps DEFAULT. CHART is also mapped to DEFAULT, since this chart
    // only produces a report. An unknown format name is logged and falls back to DEFAULT.
    try
    {
      if ( !parameters.getValue( "Display" ).isNull() )
      {
        format = OutputFormat.forName( parameters.stringValue( "Display" ) );
        if ( format == OutputFormat.CHART )
        {
          format = OutputFormat.DEFAULT;
        }
      }
    }
    catch ( ClassNotFoundException ex )
    {
      application.log( ex );
      format = OutputFormat.DEFAULT;
    }

    // Element 0 is the file-system directory the report is written to; only that entry is used for
    // output.
    String[] fileNames = application.getDownloadableDirectories(
        "./charts", "$charts", true );
    String outputDirectory = fileNames[0];
    String downloadDirectory = fileNames[1];
    String urlBase = null;
    // Links inside the report are based on the servlet URL when running as a servlet, otherwise on
    // the ApplicationURL system property.
    if ( application instanceof ServletApplication )
    {
      ServletApplication sapp = (ServletApplication) application;
      urlBase = sapp.getServletURL();
    }
    else
    {
      urlBase = "" + application.getSystemProperty( "ApplicationURL" );
    }

    try
    {
      Report report = Report.createReport( reportDefinition,
          reportData // dataStream
          , format, urlBase, parameters );
      // The footer becomes the default parameter description of this chart, followed by the
      // definition's own footer if it has one. The order of these two steps decides which part
      // appears first.
      TokenStream parameterInfo = new TokenStream();
      ChartUtils.createDefaultParameterInfo( this ).format( application,
          parameterInfo );
      Block reportFooter = report.getReportFooter();
      if ( reportFooter != null )
      {
        reportFooter.evaluate( null ).flush( parameterInfo );
      }
      report.setReportFooter( parameterInfo );
      result.addFiles( report.generate( outputDirectory ) );
    }
    catch ( ParseException ex )
    {
      // Each failure type is handled the same way: logged, result marked invalid, and the message
      // shown to the user.
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch ( ApplicationException ex )
    {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch ( IOException ex )
    {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch ( BaseException ex )
    {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    return true;
  }

  /**
   * Produces one line per employee, in the order of the employees collection. The bulk maps are
   * built once up front, so each employee needs only lookups plus a few per-employee calls for
   * flexible time, holiday balance, contract vacation and manual bookings. Employees with no
   * entries in a map keep 0.0, or a two-element array of zeros where the map holds day and hour
   * sums.
   */
  protected CollectionDocument fillReportDocuments(
      CollectionDocument employees )
  {
    CollectionDocumentImpl result = new CollectionDocumentImpl( application );
    Date beginDate = begin.getTime();
    Date endDate = end.getTime();
    ComputationCache computationCache = ComputationCache
        .getInstance( application );
    Map externalTimes = null;
    Map internalTimes = null;
    Map assessableTimes = null;
    Map vacationMap = null;
    Map spareTimeCompensationMap = null;
    Map specialVacationMap = null;
    Map sicknessMap = null;
    Map unpaidLeaveMap = null;
    Map billedTimeMap = null;
    Map presentMap = null;

    // Index 0 holds external job hours, 1 internal job hours and 2 assessable hours, each a Double
    // per employee link.
    Map[] timeTrackingsMap = getAndSortTimeTrackings( employees );
    externalTimes = timeTrackingsMap[0];
    internalTimes = timeTrackingsMap[1];
    assessableTimes = timeTrackingsMap[2];
    // Each map holds a double array per employee link, where index 0 is days and index 1 is hours.
    // The map order is vacation, special vacation, spare-time compensation, unpaid leave, sickness
    // and present.
    Map[] workingTimesMap = getAndSortWorkingTimes( employees,
        computationCache );
    vacationMap = workingTimesMap[0];
    specialVacationMap = workingTimesMap[1];
    spareTimeCompensationMap = workingTimesMap[2];
    unpaidLeaveMap = workingTimesMap[3];
    sicknessMap = workingTimesMap[4];
    presentMap = workingTimesMap[5];
    // Billed hours are collected for all employees, not only those in the collection; lookups
    // below pick out the ones needed.
    billedTimeMap = getBilledTime();

    // Berechnen der Labwerte
    for ( int employeeIndex = 0; employeeIndex < employees
        .getDocumentCount(); employeeIndex++ )
    {
      // The employee link created here is the key into every bulk map. Those maps were filled with
      // links built from the same documents, so lookups rely on DocumentLink equality.
      Document employeeDoc = employees.getDocument( employeeIndex );
      DocumentLink employeeLink = employeeDoc.createDocumentLink();
      Document lineDoc = application
          .createDocument( InternalExternalAbsencesChart.chartDocumentType );
      lineDoc.setValue( "Employee", employeeDoc.createDocumentLink() );
      lineDoc.setValue( "Filiale", employeeDoc.getValue( "Filiale" ) );
      lineDoc.setValue( "Department", employeeDoc.getValue( "Department" ) );

      double flexTimeBefore = 0.0;
      double vacationEntitlementBefore = 0.0;
      double estimatedTime = 0.0;
      double externalJobTime = 0.0;
      double internalJobTime = 0.0;
      double miscVacations = 0.0;
      double[] spareTimeCompensation = new double[2];
      double averageVacationInterval = 0.0;
      double[] actualVacationInterval = new double[2];
      double[] specialVacationInterval = new double[2];
      double[] unpaidLeaveInterval = new double[2];
      double[] presentTime = new double[2];
      double[] sicknessInterval = new double[2];
      double assessableTimeInterval = 0.0;
      double vacationEntitlementAfter = 0.0;
      double diffVacation = 0.0;
      double diffWorkTime = 0.0;
      double flexTimeAfter = 0.0;
      double billedTimeInterval = 0.0;
      double utilization = 0.0;
      double utilizationKaemmerer = 0.0;

      Employee empUtil = new Employee( employeeDoc );
      de.norvovex.pmkernel.Employee employeeEntity = new EmployeeDocument(
          employeeDoc );

      // Flexiblezeitkonto bei Beginn
      if ( employeeDoc.hasValue( "FlexibleTime" ) )
      {
        // The stored FlexibleTime balance is the starting value; the account changes computed
        // below are added to it.
        flexTimeBefore = employeeDoc.doubleValue( "FlexibleTime" );
      }
      // If the last flexible time entry date is now or later, the stored balance is ignored and
      // only the computed changes up to begin count.
      if ( employeeDoc.dateTimeValue( "DateEntryFlexibleTime" ) != null )
      {
        DateTime lastBooking = employeeDoc
            .dateTimeValue( "DateEntryFlexibleTime" );
        if ( lastBooking.compare( application.getLocalTime().now() ) >= 0 ) flexTimeBefore = 0.0;
      }
      // Ummitteln der Buchungen, wenn notwendig
      Vector taChanges = new Vector();
      // The changes returned up to begin are added to the starting balance. A DatastoreException
      // is logged and leaves the list empty, so the balance stays at the stored value.
      try
      {
        taChanges = empUtil.calculateFlexibleTime( begin, true );
      }
      catch ( DatastoreException ex )
      {
        application.log( ex );
      }
      catch ( InvalidDateException ex )
      { // Sollte nicht vorkommen!
      }
      for ( int i = 0; i < taChanges.size(); i++ )
      {
        flexTimeBefore += ( (Document) taChanges.elementAt( i ) )
            .doubleValue( "Amount" );
      }

      // Soll-Zeit im Intervall
      DateList dateList = employeeEntity.findPlannedWorkingTimes( beginDate,
          endDate, computationCache );
      // Planned (target) hours are the sum of the planned working times between begin and end,
      // taken from the contract and calendar data through the computation cache.
      estimatedTime = dateList.sum( beginDate, endDate );

      // jetzt die Eistragungezu einem Auftrag ...

      if ( externalTimes.containsKey( employeeLink ) )
        externalJobTime = (Double) externalTimes.get( employeeLink );
      // Unboxing is safe here because getAndSortTimeTrackings only stores non-null Double values.
      if ( internalTimes.containsKey( employeeLink ) )
        internalJobTime = (Double) internalTimes.get( employeeLink );

      if ( spareTimeCompensationMap.containsKey( employeeLink ) )
          spareTimeCompensation = (double[]) spareTimeCompensationMap
              .get( employeeLink );

      if ( vacationMap.containsKey( employeeLink ) )
        actualVacationInterval = (double[]) vacationMap
            .get( employeeLink );
      if ( specialVacationMap.containsKey( employeeLink ) )
        specialVacationInterval = (double[]) specialVacationMap
            .get( employeeLink );
      if ( sicknessMap.containsKey( employeeLink ) )
        sicknessInterval = (double[]) sicknessMap
            .get( employeeLink );
      if ( unpaidLeaveMap.containsKey( employeeLink ) )
        unpaidLeaveInterval = (double[]) unpaidLeaveMap
            .get( employeeLink );
      if ( presentMap.containsKey( employeeLink ) )
        presentTime = (double[]) presentMap.get( employeeLink );

      miscVacations = actualVacationInterval[1] + specialVacationInterval[1]
          + unpaidLeaveInterval[1];
      // Tag- und Stundensumme der Überstunden in diesem Intervall
      diffWorkTime = externalJobTime + internalJobTime + miscVacations
          + spareTimeCompensation[1] + sicknessInterval[1] - estimatedTime;
      // Example: external 100, internal 20, vacation-type hours 16, spare-time compensation 8,
      // sickness 8, target 160 gives a difference of -8 hours for the interval.
      double workTimeSum = actualVacationInterval[1]
          + specialVacationInterval[1] + sicknessInterval[1]
          + unpaidLeaveInterval[1];
      workTimeSum += externalJobTime + internalJobTime;

      // Verbuchen von manuellen Buchungen
      double flexTimeBookings = getBookings( employeeLink, "Flexible Time" );
      // Only manual bookings of type Flexible Time within the range are added, since getBookings
      // skips system-generated changes. Example: before 12, difference -8, bookings 3 gives 7
      // after.
      flexTimeAfter = flexTimeBefore + diffWorkTime + flexTimeBookings;

      // Urlaub/Sonderurlaub/unbezahlter Urlaub
      // Holidaystand bei Beginn
      Vector htaChanges = new Vector();
      // The vacation balance at the start is computed as of the day after begin, so the
      // entitlement change on begin itself is included.
      try
      {
        DateTime beginInclusive = new DateTime( begin );
        beginInclusive.add( java.util.Calendar.DATE, 1 ); // Exklusive Anfangsdatum...
        htaChanges = empUtil.calculateHoliday( beginInclusive, true );
      }
      catch ( DatastoreException ex )
      {
        application.log( ex );
      }
      catch ( InvalidDateException ex )
      { // Sollte nicht vorkommen!
      }
      for ( int i = 0; i < htaChanges.size(); i++ )
      {
        vacationEntitlementBefore += ( (Document) htaChanges.elementAt( i ) )
            .doubleValue( "Amount" );
      }

      // hta nach
      htaChanges = new Vector();
      // The closing balance is computed as of the day after end, so it includes all changes dated
      // on end.
      try
      {
        DateTime endInclusive = new DateTime( end );
        endInclusive.add( java.util.Calendar.DATE, 1 );
        htaChanges = empUtil.calculateHoliday( endInclusive, true );
      }
      catch ( DatastoreException ex )
      {
        application.log( ex );
      }
      catch ( InvalidDateException ex )
      { // Sollte nicht vorkommen!
      }
      for ( int i = 0; i < htaChanges.size(); i++ )
      {
        vacationEntitlementAfter += ( (Document) htaChanges.elementAt( i ) )
            .doubleValue( "Amount" );
      }

      // Hier brauch ich den Durchschauittlichen Urlaub im Intervall im EBNE
      // aus Vertragssicht...
      averageVacationInterval = getAverageVacation( begin, end, employeeEntity );
      // Positive values mean less vacation was taken than the contract's pro-rated share for the
      // interval. Example: share 2.5 days, 1 day taken gives 1.5.
      diffVacation = averageVacationInterval - actualVacationInterval[0];

      if ( assessableTimes.containsKey( employeeLink ) )
        assessableTimeInterval = (Double) assessableTimes.get( employeeLink );
      if ( billedTimeMap.containsKey( employeeLink ) )
        billedTimeInterval = (Double) billedTimeMap.get( employeeLink );

      // die Auslastung 1 entspricht dem Verhaeltnis von bewertbarer und
      // verrechneter Zeit (plus Urlaub) zur tatsächlichen Zeit
      double spentTime = externalJobTime + internalJobTime
          + sicknessInterval[1];
      // Example: assessable 90, billed 10, vacation-type 16, external 100, internal 20, sickness 8
      // gives (90+10+16)/(128+16), about 0.81. Without any spent or vacation time the ratio stays
      // 0 instead of dividing by zero.
      if ( spentTime + miscVacations > 0.0 )
        utilization = ( assessableTimeInterval + billedTimeInterval + miscVacations )
            / ( spentTime + miscVacations );

      // Auslastung 2: externe bzw. bewertbare Zeit im Verhaeltnis zur Gesamtzeit
      double compareTime = 0.0;
      // The numerator is the smaller of external and assessable hours, and the denominator
      // replaces external with that same value. Example: external 100, assessable 80, internal 20,
      // sickness 0 gives 80/100 = 0.8.
      if ( externalJobTime < assessableTimeInterval )
      {
        compareTime = externalJobTime + internalJobTime + sicknessInterval[1];
        if ( compareTime != 0.0 ) utilizationKaemmerer = externalJobTime
            / compareTime;
      }
      else
      {
        compareTime = assessableTimeInterval + internalJobTime
            + sicknessInterval[1];
        if ( compareTime != 0.0 ) utilizationKaemmerer = assessableTimeInterval
            / compareTime;
      }

      lineDoc.setValue( "FlexibleTimeBefore", flexTimeBefore );
      lineDoc.setValue( "EstimatedTimeInterval", estimatedTime );
      lineDoc.setValue( "ExternalJobTimeInterval", externalJobTime );
      lineDoc.setValue( "InternalJobTimeInterval", internalJobTime );
      lineDoc.setValue( "ActualVacationHoursInterval", miscVacations );
      lineDoc.setValue( "DiffTimeInterval", diffWorkTime );
      // Spare-time compensation goes out as hours (index 1) or as counted days (index 0),
      // depending on showAbsencesInHours.
      if ( showAbsencesInHours ) lineDoc.setValue(
          "SpareTimeCompensationInterval", spareTimeCompensation[1] );
      else
        lineDoc.setValue( "SpareTimeCompensationInterval",
            spareTimeCompensation[0] );

      lineDoc.setValue( "FlexibleTimeAfter", flexTimeAfter );
      lineDoc
          .setValue( "VacationEntitlementBefore", vacationEntitlementBefore );
      lineDoc.setValue( "AverageVacationInterval", averageVacationInterval );
      lineDoc.setValue( "ActualVacationInterval", actualVacationInterval[0] );
      lineDoc.setValue( "ActualSpecialVacationInterval",
          specialVacationInterval[0] );
      lineDoc.setValue( "UnpaidLeaveInterval", unpaidLeaveInterval[0] );
      lineDoc.setValue( "DiffVacationInterval", diffVacation );
      lineDoc.setValue( "VacationEntitlementAfter", vacationEntitlementAfter );

      lineDoc.setValue( "SicknessIntervalDays", sicknessInterval[0] );
      lineDoc.setValue( "SicknessInterval", sicknessInterval[1] );
      lineDoc.setValue( "AssessableTimeInterval", assessableTimeInterval );
      lineDoc.setValue( "BilledTimeInterval", billedTimeInterval );
      lineDoc.setValue( "UtilizationInterval", utilization );
      lineDoc.setValue( "UtilizationInterval2", utilizationKaemmerer );

      // These values are only set when the template has the fields, which createTemplate adds
      // under the same flags.
      if ( showTravelExpenses )
      {
        double[] travelCosts = getDailyTravelCosts( begin, end, employeeDoc );
        lineDoc.setValue( "DailyTravelExpenses", travelCosts[0] );
        lineDoc.setValue( "TravelCosts", travelCosts[1] );

      }
      if ( showOvertime )
      {
        double overtime = getOverTime( begin, end, employeeDoc );
        lineDoc.setValue( "OvertimeAllowance", overtime );
      }

      // Lines are appended in employee order, so the report rows follow the sorting chosen in
      // evaluate.
      result.addDocument( lineDoc );
    }

    return result;
  }

  /**
   * Runs one TimeTracking query over the range, skipping entries with no positive Time, and
   * assigns each entry to the Employee of its Job. The hours are summed per employee into the
   * external or internal map, depending on the Job's External flag. Assessable time is summed
   * separately for every entry, whether external or internal. Entries whose job cannot be loaded,
   * has no employee, or belongs to an employee outside the collection are skipped.
   */
  private Map[] getAndSortTimeTrackings( CollectionDocument employees )
  {
    Map externalTimes = new HashMap();
    Map internalTimes = new HashMap();
    Map assessableTimes = new HashMap();
    // Keyed by job key and shared only within this call, so each job is loaded at most once per
    // run when it exists.
    Map jobEmployeeCache = new HashMap();
    ValueList employeeCollection = employees.getCollection();

    Query query = new Query();
    query.setAccessControl( false );
    query.setDocumentType( "TimeTracking" );
    query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
    query.add( Query.exp( "Date", "<=", new Value( end ) ) );
    query.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );

    CollectionDocument tts = application.perform( query );

    for ( int i = 0; i < tts.getDocumentCount(); i++ )
    {
      Document ttDoc = tts.getDocument( i );
      String jobKey = ttDoc.stringValue( "Job" );
      // now hold the employee to be assigned to this job
      Document jobDoc = getJob( jobKey, jobEmployeeCache );
      DocumentLink employeeLink = jobDoc != null ? jobDoc
          .documentLinkValue( "Employee" ) : null;

      // Membership is checked by wrapping the link in a Value, so it depends on Value equality
      // within the employees' collection.
      if ( employeeLink != null && employeeCollection.contains( new Value( employeeLink ) ) )
      {
        TimeTracking ttUtil = new TimeTracking( ttDoc );
        double ttTime = ttDoc.doubleValue( "Time" );
        double assTime = ttUtil.getAssessableTime();

        // then apply time by type
        if ( jobDoc.booleanValue( "External" ) )
        {
          Double sumTime = new Double( 0.0 );
          if ( externalTimes.containsKey( employeeLink ) )
            sumTime = (Double) externalTimes.get( employeeLink );
          sumTime = new Double( sumTime.doubleValue() + ttTime );
          externalTimes.put( employeeLink, sumTime );
        }
        else
        {
          Double sumTime = new Double( 0.0 );
          if ( internalTimes.containsKey( employeeLink ) )
            sumTime = (Double) internalTimes.get( employeeLink );
          sumTime = new Double( sumTime.doubleValue() + ttTime );
          internalTimes.put( employeeLink, sumTime );
        }

        // zusaetzlich kann Assessable - unabhaengig davon ob external oder
        // nicht - bestimmt werden
        Double sumTime = new Double( 0.0 );
        if ( assessableTimes.containsKey( employeeLink ) )
        {
          sumTime = (Double) assessableTimes.get( employeeLink );
        }
        sumTime = new Double( sumTime.doubleValue() + assTime );
        assessableTimes.put( employeeLink, sumTime );

      }
    }
    return new Map[]
    { externalTimes, internalTimes, assessableTimes };
  }

  /**
   * Runs one WorkingTime query for the range with positive Duration, excluding preliminary
   * presence types, and restricted to the given employees through a bulk load. Each entry adds its
   * hours and a day count to the map of its presence type. The day count is taken from Mode when
   * present; otherwise it is derived from the employee's planned hours that day. Entries whose
   * presence matches none of the six types are ignored.
   */
  private Map[] getAndSortWorkingTimes( CollectionDocument employees,
      ComputationCache computationCache )
  {
    Map vacationMap = new HashMap();
    Map specialVacationMap = new HashMap();
    Map spareTimeCompensationMap = new HashMap();
    Map unpaidLeaveMap = new HashMap();
    Map sicknessMap = new HashMap();
    Map presentMap = new HashMap();
    Map[] resultMap =
    { vacationMap, specialVacationMap, spareTimeCompensationMap,
        unpaidLeaveMap, sicknessMap, presentMap };

    Query wtQuery = new Query();
    wtQuery.setDocumentType( "WorkingTime" );
    wtQuery.setAccessControl( false );
    wtQuery.add( Query.exp( "Date", ">=", new Value( begin ) ) );
    wtQuery.add( Query.exp( "Date", "<=", new Value( end ) ) );
    wtQuery.add( Query.exp( "Duration", ">", new Value( 0.0 ) ) );

    // Each preliminary absence type adds its own not-equal condition, so entries of those types
    // never count as taken.
    List preliminaryAbsences = WorkingTimeType.getAllPreliminary( true );
    Iterator iterator = preliminaryAbsences.iterator();
    while ( iterator.hasNext() )
    {
      WorkingTimeType type = (WorkingTimeType) iterator.next();
      wtQuery.add( Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
    }
    Vector employeeLinks = new Vector();
    for ( int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++ )
    {
      Document empDoc = employees.getDocument( employeeIndex );
      DocumentLink employeeLink = empDoc.createDocumentLink();
      employeeLinks.add( employeeLink );
    }

    // The employee links are split into query packages by projectile, so the Employee filter is
    // applied in batches instead of one large condition.
    CollectionDocument allWorkingTimes = projectile.bulkLoad(
        wtQuery,
        projectile.getQueryPackages( "Employee", "=", employeeLinks ) );

    for ( int wtIndex = 0; wtIndex < allWorkingTimes.getDocumentCount(); wtIndex++ )
    {
      Document workTimesDoc = allWorkingTimes.getDocument( wtIndex );
      DocumentLink employeeLink = workTimesDoc.documentLinkValue( "Employee" );
      String presence = workTimesDoc.stringValue( "Presence" );
      double durationAsHours = workTimesDoc.doubleValue( "Duration" );
      // durationAsDay starts as hours and stays that way when Mode is null.
      double durationAsDay = workTimesDoc.doubleValue( "Duration" );

      if ( !workTimesDoc.getValue( "Mode" ).isNull() )
      {
        int mode = workTimesDoc.intValue( "Mode" );
        // Mode 2 counts as a full day and Mode 1 as half a day, whatever the hours.
        if ( mode == 2 )
          durationAsDay = 1;
        else if ( mode == 1 )
          durationAsDay = 0.5;
        else
        {
          // Eight hours is the fallback when the employee cannot be loaded or has no planned time
          // on that date, which also avoids dividing by zero.
          double hoursPerDay = 8;
          de.norvovex.pmkernel.Employee employee = null;
          try
          {
            Document employeeDoc = workTimesDoc.followLink(
                "Employee",
                false );
            if ( employeeDoc != null )
            {
              employee = new EmployeeDocument( employeeDoc );
            }
          }
          catch ( AccessException ex )
          {
            // in this case do nothing
          }
          catch ( DatastoreException ex )
          {
            application.log( ex );
          }
          if ( employee != null )
            hoursPerDay = employee.findPlannedWorkingTime(
                workTimesDoc.dateTimeValue( "Date" ).getTime(),
                computationCache );
          if ( hoursPerDay == 0.0 ) hoursPerDay = 8;
          // Example: 6 hours on an 8-hour day gives 0.75 days.
          durationAsDay /= hoursPerDay;
          // Vacation and special vacation are rounded up to half or whole days. For example, 0.75
          // becomes 1 and 0.375 becomes 0.5; other types keep the exact fraction.
          if ( presence.equals( vacation ) || presence.equals( specialVacation ) )
          {
            if ( durationAsDay > 0.5 )
              durationAsDay = 1;
            else if ( durationAsDay > 0 )
              durationAsDay = 0.5;
          }
        }
      }
      // The first matching name wins. If the configured unpaid-leave name equals an earlier type's
      // name, the entry lands in that earlier map.
      int mapIndex = -1;
      if ( presence.equals( vacation ) ) mapIndex = 0;
      else
      if ( presence.equals( specialVacation ) ) mapIndex = 1;
      else
      if ( presence.equals( spareTimeCompensation ) ) mapIndex = 2;
      else
      if ( presence.equals( unpaidLeave ) ) mapIndex = 3;
      else
      if ( presence.equals( sickness ) ) mapIndex = 4;
      else
        if ( presence.equals( present ) ) mapIndex = 5;
      if ( mapIndex < 0 ) continue;
      Map temp = resultMap[mapIndex];
      // A new array is only used when the employee has no entry yet; otherwise the stored array is
      // updated in place, so both sums accumulate across entries.
      double[] sumTemp = new double[2]; // ganze Tage, Stunden
      if ( temp.containsKey( employeeLink ) )
        sumTemp = (double[]) temp.get( employeeLink );
      sumTemp[0] += durationAsDay;
      sumTemp[1] += durationAsHours;
      temp.put( employeeLink, sumTemp );
    }
    return resultMap;
  }

  /**
   * Sums Amount over the employee's manual (non-system-generated) time-account changes of the
   * given type booked from begin to end inclusive. Returns 0.0 when there are none.
   */
  private double getBookings( DocumentLink employeeLink, String type )
  {
    double sumETCDays = 0.0;
    Query query = new Query();
    query.ascend( "BookingDate" );
    query.setAccessControl( false );
    query.setDocumentType( "EmployeeTimeAccountChange" );
    query.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );
    query.add( Query.exp( "SystemGenerated", "=", new Value( false ) ) );
    query
        .add( Query.exp(
            "EmployeeTimeAccountChangeType",
            "=",
            new Value( type ) ) );
    query.add( Query.exp( "BookingDate", ">=", new Value( begin ) ) );
    query.add( Query.exp( "BookingDate", "<=", new Value( end ) ) );
    CollectionDocument etcs = application.performQuery( query );
    for ( int i = 0; i < etcs.getDocumentCount(); i++ )
    {
      Document etc = etcs.getDocument( i );
      sumETCDays += etc.doubleValue( "Amount" );
    }
    return sumETCDays;
  }

  /**
   * Loads a Job by key without access control and caches it by key. Jobs that are missing or not
   * accessible are not cached and return null, so each later request for that key queries again.
   */
  private Document getJob( String jobKey, Map cache )
  {
    Document jobDoc = null;
    if ( cache.containsKey( jobKey ) ) return (Document) cache.get( jobKey );
    // otherwise load the job from the datastore
    DocumentLink jobLink = new DocumentLink( ".", "Default", "Job", new Value(
        jobKey ) );
    jobLink.setAccessControl( false );
    try
    {
      jobDoc = application.getDocument( jobLink );
    }
    catch ( AccessException ex )
    {
      // in this case do nothing
    }
    catch ( DatastoreException ex )
    {
      application.log( ex );
    }
    // add this job to the cache
    if ( jobDoc != null ) cache.put( jobKey, jobDoc );
    return jobDoc;
  }

  /**
   * Pro-rates the vacation of the contract valid at begin over the chart interval, then rounds the
   * result to half days. With no contract at begin, the result is 0 before rounding.
   */
  private double getAverageVacation( DateTime begin, DateTime end,
      de.norvovex.pmkernel.Employee employee )
  {
    double averageVacation = 0.0;
    long msecs = end.getTime().getTime() - begin.getTime().getTime();
    // Integer division truncates to whole days; for example, midnight of the 1st to midnight of
    // the 31st gives 30.
    int chartIntervalDays = (int) ( msecs / ( 1000L * 60L * 60L * 24L ) );
    // Leap years are detected only by divisibility by 4 of begin's year, giving 366 instead of
    // 365.
    int daysOfYear = 365;
    int yearInt = begin.get( java.util.Calendar.YEAR ); // year
    if ( yearInt % 4 == 0 )
    {
      daysOfYear = 366;
    }

    EmployeeContract contract = employee.getContract( begin.getTime() );
    if ( contract != null )
    {
      double yearlyVacation = contract.getYearlyVacation();
      double totalVacation = contract.getTotalVacation();
      // Example: 30 days per year over a 30-day interval in a 365-day year gives 30*30/365, about
      // 2.47 days.
      if ( yearlyVacation > 0 )
      {
        averageVacation = yearlyVacation * chartIntervalDays / daysOfYear;
      }
      else
      {
        // contract has no end
        if ( contract.getEnd() == null )
        {
          // With no yearly figure and an open-ended contract, the contract's total vacation is
          // treated as a yearly amount.
          averageVacation = totalVacation * chartIntervalDays / daysOfYear;
        }
        // contract has end, return count the total vacation of the contract
        // divided by
        // its total length
        else
        {
          // With no yearly figure and a fixed contract period, the total vacation is spread over
          // the contract's length in whole days, and the interval's share is taken.
          Date contractBegin = contract.getBegin();
          Date contractEnd = contract.getEnd();
          msecs = contractEnd.getTime() - contractBegin.getTime();
          int contractIntervalDays = (int) ( msecs / ( 1000L * 60L * 60L * 24L ) );
          averageVacation = totalVacation * chartIntervalDays
              / contractIntervalDays;
        }
      }
    }
    // round vacation
    int fullDays = new Value( averageVacation ).intValue();
    // rest is the fractional part of the average, found by the remainder with respect to the whole
    // days, or the value itself when below one day. It is rounded to one decimal place before
    // comparison.
    Value temp = new Value( 0.0 );
    if ( fullDays > 0 )
    {
      temp = new Value( averageVacation % fullDays );
    }
    else
    {
      temp = new Value( averageVacation );
    }
    temp.round( 1 );
    double rest = temp.doubleValue();
    
    // Fractions below 0.25 are dropped, fractions above 0.25 up to 0.5 become half a day, and
    // larger ones a full day. For example, a rest of 0.3 adds 0.5 to the whole days.
    if ( rest < 0.25 )
    {
      averageVacation = fullDays; // add nothing
    }
    else if ( rest > 0.25 && rest <= 0.5 )
    {
      averageVacation = fullDays + 0.5; // add half day
    }
    else if ( rest > 0.5 )
    {
      averageVacation = fullDays + 1; // add full day
    }
    return averageVacation;
  }

  // ************************
  // Sums up the billed hours of job invoice lines per employee
  // ************************
  private Map getBilledTime()
  {
    // Keys are the employee links stored on the jobs that the invoice lines point to. Values are
    // summed Hours as Double.
    Map employeeBilledTimeMap = new HashMap();
    Query query = new Query();
    query.setAccessControl( false );
    query.setDocumentType( "InvoiceLine" );
    // Only invoice lines whose Source matches this pattern are considered, and only those on
    // headers with status BILLED.
    query.add( Query.exp( "Source", "~*", new Value( "^.|Default|Job|1|" ) ) );
    query.add( Query.exp( "InvoiceLine.Invoice", "->", "InvoiceHeader" ) );
    query.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value(
        InvoiceStatus.BILLED.toString() ) ) );
    // Four AND groups on the header's DateBegin and DateEnd are combined with OR below, so a
    // header qualifies when its billing period matches any of the groups.
    QueryExpression[] qes1 = new QueryExpression[2];
    QueryExpression[] qes2 = new QueryExpression[2];
    QueryExpression[] qes3 = new QueryExpression[2];
    QueryExpression[] qes4 = new QueryExpression[2];
    QueryExpression[] qesCompound = new QueryExpression[4];
    qes1[0] = new QueryExpression(
        "InvoiceHeader.DateEnd",
        (byte) 5,
        new Value( begin ) );
    qes1[1] = new QueryExpression(
        "InvoiceHeader.DateBegin",
        (byte) 3,
        new Value( begin ) );
    qesCompound[0] = new QueryExpression( true, qes1 );

    qes2[0] = new QueryExpression(
        "InvoiceHeader.DateEnd",
        (byte) 5,
        new Value( end ) );
    qes2[1] = new QueryExpression(
        "InvoiceHeader.DateBegin",
        (byte) 3,
        new Value( end ) );
    qesCompound[1] = new QueryExpression( true, qes2 );

    qes3[0] = new QueryExpression(
        "InvoiceHeader.DateEnd",
        (byte) 3,
        new Value( end ) );
    qes3[1] = new QueryExpression(
        "InvoiceHeader.DateBegin",
        (byte) 5,
        new Value( begin ) );
    qesCompound[2] = new QueryExpression( true, qes3 );

    qes4[0] = new QueryExpression(
        "InvoiceHeader.DateEnd",
        (byte) 5,
        new Value( begin ) );
    qes4[1] = new QueryExpression(
        "InvoiceHeader.DateBegin",
        (byte) 0,
        new Value( (byte) 4 ) );
    qesCompound[3] = new QueryExpression( true, qes4 );

    query.add( new QueryExpression( false, qesCompound ) );
    // (InvoiceHeader.DateBegin < begin && InvoiceHeader.DateEnd > begin)
    // || (InvoiceHeader.DateBegin < end && InvoiceHeader.DateEnd > end)
    // || (InvoiceHeader.DateBegin > begin && InvoiceHeader.DateEnd < end)
    // ||(InvoiceHeader.DateBegin empty && InvoiceHeader.DateEnd > begin)
    CollectionDocument billedJobLines = application.performQuery( query );
    // A second query picks billed lines whose header has neither DateBegin nor DateEnd, using the
    // InvoiceDate inside the range instead.
    query = new Query();
    query.setAccessControl( false );
    query.setDocumentType( "InvoiceLine" );
    query.add( Query.exp( "Source", "~*", new Value( "^.|Default|Job|1|" ) ) );
    query.add( Query.exp( "InvoiceLine.Invoice", "->", "InvoiceHeader" ) );
    query.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value(
        InvoiceStatus.BILLED.toString() ) ) );
    query.add( Query.exp( "InvoiceHeader.DateBegin", "=", new Value( "" ) ) );
    query.add( Query.exp( "InvoiceHeader.DateEnd", "=", new Value( "" ) ) );
    query.add( Query.exp(
        "InvoiceHeader.InvoiceDate",
        ">=",
        new Value( begin ) ) );
    query.add( Query.exp(
        "InvoiceHeader.InvoiceDate",
        "<=",
        new Value( end ) ) );
    // The second result is merged into the first collection, so the loop below processes both sets
    // together.
    billedJobLines.add( application.performQuery( query ), false, (byte) 1 );
    for ( int i = 0; i < billedJobLines.getDocumentCount(); i++ )
    {
      Document lineDoc = billedJobLines.getDocument( i );
      double hours = 0.0;
      // Lines with no Hours still go through the loop but add 0.
      if ( !lineDoc.getValue( "Hours" ).isNull() )
        hours = lineDoc.doubleValue( "Hours" );
      try
      {
        // Source is followed as a link to the Job. A line whose job is missing, not accessible, or
        // has no Employee contributes nothing.
        DocumentLink jobLink = lineDoc.documentLinkValue( "Source" );
        jobLink.setAccessControl( false );
        Document jobDoc = null;
        jobDoc = application.getDocument( jobLink );
        if ( jobDoc != null && !jobDoc.getValue( "Employee" ).isNull() )
        {
          DocumentLink employeeLink = jobDoc.documentLinkValue( "Employee" );
          employeeLink.setAccessControl( false );
          Double sumHours = new Double( 0.0 );
          if ( employeeBilledTimeMap.containsKey( employeeLink ) )
            sumHours = (Double) employeeBilledTimeMap.get( employeeLink );
          sumHours = new Double( sumHours.doubleValue() + hours );
          employeeBilledTimeMap.put( employeeLink, sumHours );
        }
      }
      catch ( AccessException ex )
      {
      }
      catch ( DatastoreException ex )
      {
        application.log( ex );
      }
    }
    return employeeBilledTimeMap;
  }

  /**
   * Returns a two-element array for one employee's Travel documents. Index 0 holds catering
   * allowances and index 1 holds travel plus accommodation expenses.
   */
  public double[] getDailyTravelCosts( DateTime begin, DateTime end,
      Document employee )
  {
    double[] travelCosts = new double[2];
    double allowances = 0.0;
    double costs = 0.0;

    Query travelQuery = new Query();
    travelQuery.setAccessControl( false );
    travelQuery.setDocumentType( "Travel" );
    travelQuery.add( Query.exp(
        "Employee",
        "=",
        new Value( employee.createDocumentLink() ) ) );

    // The period conditions are only added when both bounds are given; otherwise every travel of
    // the employee is summed.
    if ( begin != null && end != null )
    {
      QueryExpression[] qes1 = new QueryExpression[2];
      QueryExpression[] qes2 = new QueryExpression[2];
      QueryExpression[] qes3 = new QueryExpression[2];
      QueryExpression[] qesCompound = new QueryExpression[3];

      qes1[0] = new QueryExpression(
          "TimeEnd",
          (byte) 5,
          new Value( begin ) );
      qes1[1] = new QueryExpression(
          "TimeBegin",
          (byte) 3,
          new Value( begin ) );
      qesCompound[0] = new QueryExpression( true, qes1 );

      qes2[0] = new QueryExpression(
          "TimeEnd",
          (byte) 5,
          new Value( end ) );
      qes2[1] = new QueryExpression(
          "TimeBegin",
          (byte) 3,
          new Value( end ) );
      qesCompound[1] = new QueryExpression( true, qes2 );

      qes3[0] = new QueryExpression(
          "TimeEnd",
          (byte) 3,
          new Value( end ) );
      qes3[1] = new QueryExpression(
          "TimeBegin",
          (byte) 5,
          new Value( begin ) );
      qesCompound[2] = new QueryExpression( true, qes3 );

      // The three AND groups on TimeBegin and TimeEnd are joined by OR, so a travel counts when
      // its time span matches any of them against the range.
      travelQuery.addQueryExpression( new QueryExpression(
          false,
          qesCompound ) );
    }
    CollectionDocument travels = application.performQuery( travelQuery );
    for ( int i = 0; i < travels.getDocumentCount(); i++ )
    {
      Document travelDoc = travels.getDocument( i );
      allowances += travelDoc.doubleValue( "CateringExpenses" );
      costs += travelDoc.doubleValue( "TravelExpenses" )
          + travelDoc.doubleValue( "AccommadionExpenses" );
    }
    travelCosts[0] = allowances;
    travelCosts[1] = costs;
    return travelCosts;
  }

  /**
   * Computes the hours above the weekly overtime limit, summed over each calendar week touched by
   * the range. The range is first adjusted toward week boundaries. The limit comes from the
   * employee, or from the employee's calendar when the employee's value is null. Weekly actual
   * time combines working-time entries, job time tracking when project time counts as working
   * time, and bank holidays of the employee's branch valued at planned hours. Returns 0.0 when no
   * limit is found.
   */
  public static double getOverTime( DateTime begin, DateTime end,
      Document employee )
  {
    Application application = employee.getApplication();
    Projectile projectile = (Projectile) application
        .getComponentOfType( Projectile.class );
    // Copies are adjusted, so the caller's begin and end are left unchanged.
    DateTime beginCopy = new DateTime( begin );
    DateTime endCopy = new DateTime( end );
    int weekDayBegin = beginCopy.get( java.util.Calendar.DAY_OF_WEEK );
    int weekDayEnd = endCopy.get( java.util.Calendar.DAY_OF_WEEK );
    int monthDayBegin = beginCopy.get( java.util.Calendar.DATE );
    int monthDayEnd = endCopy.get( java.util.Calendar.DATE );

    // auf ganze Wochen auffuellen...
    if ( weekDayBegin > java.util.Calendar.MONDAY && monthDayBegin < 7 )
    {
      // Only a start from Tuesday to Saturday within the first six days of the month is moved back
      // to Monday. Calendar.SUNDAY is 1, so a Sunday start is not moved.
      while ( weekDayBegin != java.util.Calendar.MONDAY )
      { // MONDAY=2; verrueckt hier fangen die Tage bei 1 an!
        beginCopy.add( java.util.Calendar.DATE, -1 );
        weekDayBegin = beginCopy.get( java.util.Calendar.DAY_OF_WEEK );
      }
    }
    // An end after the 27th is moved back to the previous Sunday. For example, a Wednesday the
    // 30th becomes Sunday the 27th, so a trailing partial week is left out.
    if ( monthDayEnd > 27 )
    {
      while ( weekDayEnd != java.util.Calendar.SUNDAY )
      { // SUNDAY=1
        endCopy.add( java.util.Calendar.DATE, -1 );
        weekDayEnd = endCopy.get( java.util.Calendar.DAY_OF_WEEK );
      }
    }
    double overtime = 0.0;
    Double weeklyOverTimeLimit = null;
    if ( beginCopy != null && endCopy != null )
    {
      Employee empUtil = new Employee( employee );
      // If the employee has a WeeklyOverTimeLimit that is null, the calendar's limit is used. If
      // hasValue reports false, no limit is looked up and 0 is returned.
      if ( employee.hasValue( "WeeklyOverTimeLimit" ) )
      {
        if ( !employee.getValue( "WeeklyOverTimeLimit" ).isNull() )
        {
          weeklyOverTimeLimit = new Double( employee
              .doubleValue( "WeeklyOverTimeLimit" ) );
        }
        else
        {
          Calendar calendar = empUtil.getCalendar();
          if ( calendar != null )
          {
            Document calDoc = calendar.getDocument();
            if ( !calDoc.getValue( "WeeklyOverTimeLimit" ).isNull() )
            {
              weeklyOverTimeLimit = new Double( calDoc
                  .doubleValue( "WeeklyOverTimeLimit" ) );
            }
          }
        }
      }
      if ( weeklyOverTimeLimit == null ) return overtime;
      // nur wenn Uberstundenlimit in Stunden/Woche gegeben ist, wird
      // weiterdurchgangen

      boolean projectTimeIsWorkingTime = false;
      // This setting decides where present time comes from. Without it, WorkingTime entries of
      // every allowed presence are summed; with it, PRESENT entries are replaced by time tracked
      // on the employee's jobs.
      if ( projectile.getSettings().getProjectTimeIsWorkingTime() )
        projectTimeIsWorkingTime = true;
      Map weeklyActualTimesMap = new HashMap();
      CollectionDocument jobTimes = new CollectionDocumentImpl(
          application );
      CollectionDocument workingTimes = new CollectionDocumentImpl(
          application );
      CollectionDocument bankHolidays = new CollectionDocumentImpl(
          application );
      if ( !projectTimeIsWorkingTime )
      {

        // Spare-time compensation, denied and preliminary absences are excluded, so they never
        // count toward the weekly total.
        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( "WorkingTime" );
        query.add( Query.exp( "Date", ">=", new Value( beginCopy ) ) );
        query.add( Query.exp( "Date", "<=", new Value( endCopy ) ) );
        query.add( Query.exp(
            "Employee",
            "=",
            new Value( employee.createDocumentLink() ) ) );
        query.add( Query.exp(
            "Presence",
            "!=",
            new Value( WorkingTimeType.SPARE_TIME_COMPENSATION.toString() ) ) );

        List deniedAbsences = WorkingTimeType.getAllDenied();
        Iterator iterator = deniedAbsences.iterator();
        while ( iterator.hasNext() )
        {
          WorkingTimeType type = (WorkingTimeType) iterator.next();
          query.add( Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
        }
        List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
        iterator = preliminaryAbsences.iterator();
        while ( iterator.hasNext() )
        {
          WorkingTimeType type = (WorkingTimeType) iterator.next();
          query.add( Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
        }
        workingTimes = application.performQuery( query );
      }
      else
      {
        // 1) WorkingTime ohne Zeitausgleich, ohne Anwesenheit, ohne
        // Preliminary und ohne Denied Presence
        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( "WorkingTime" );
        query.add( Query.exp( "Date", ">=", new Value( beginCopy ) ) );
        query.add( Query.exp( "Date", "<=", new Value( endCopy ) ) );
        query.add( Query.exp(
            "Employee",
            "=",
            new Value( employee.createDocumentLink() ) ) );
        query.add( Query.exp(
            "Presence",
            "!=",
            new Value( WorkingTimeType.SPARE_TIME_COMPENSATION.toString() ) ) );
        // PRESENT is also excluded here, because job time tracking below supplies that part and
        // would otherwise be counted twice.
        query.add( Query.exp( "Presence", "!=", new Value(
            WorkingTimeType.PRESENT.toString() ) ) );
        List deniedAbsences = WorkingTimeType.getAllDenied();
        Iterator iterator = deniedAbsences.iterator();
        while ( iterator.hasNext() )
        {
          WorkingTimeType type = (WorkingTimeType) iterator.next();
          query.add( Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
        }
        List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
        iterator = preliminaryAbsences.iterator();
        while ( iterator.hasNext() )
        {
          WorkingTimeType type = (WorkingTimeType) iterator.next();
          query.add( Query.exp( "Presence", "!=", new Value( type.toString() ) ) );
        }
        workingTimes = application.performQuery( query );
        // 2) Timetracking auf Auftraege des Mitarbeiters
        Query timetrackingQuery = new Query();
        timetrackingQuery.setAccessControl( false );
        timetrackingQuery.setDocumentType( "TimeTracking" );
        // The join condition ties each TimeTracking to its Job, so only entries on jobs whose
        // Employee is this employee are returned, limited to positive Time within the adjusted
        // range.
        timetrackingQuery.add( Query.exp(
            "Job.Employee",
            "=",
            new Value( new DocumentLink( employee ) ) ) );
        timetrackingQuery.add( Query.exp( "TimeTracking.Job", "=", "Job.Job" ) );
        timetrackingQuery
            .add( Query.exp( "TimeTracking.Time", ">", new Value( 0.0 ) ) );
        timetrackingQuery.add( Query.exp(
            "TimeTracking.Date",
            ">=",
            new Value( beginCopy ) ) );
        timetrackingQuery.add( Query.exp(
            "TimeTracking.Date",
            "<=",
            new Value( endCopy ) ) );
        jobTimes = application.performQuery( timetrackingQuery );
      }
//      3.) Holidays
      Query query = new Query();
      // Bank holidays are selected by start date within the range and by the employee's branch
      // (Filiale).
      query.setDocumentType( "Holyday" );
      query.setAccessControl( false );
      query.add( Query.exp( "DateBegin", ">=", new Value( beginCopy ) ) );
      query.add( Query.exp( "DateBegin", "<=", new Value( endCopy ) ) );
      query.add( Query.exp( "Filiale", "=", employee.getValue( "Filiale" ) ) );
      bankHolidays = application.performQuery( query );

      // keys are "year-week" (3 = week of year, 1 = year)
      for ( int wtIndex = 0; wtIndex < workingTimes.getDocumentCount(); wtIndex++ )
      {
        // Weeks are keyed as year-week from Calendar.YEAR and Calendar.WEEK_OF_YEAR, so every
        // source adds to the same bucket for the same week.
        Document wtDoc = workingTimes.getDocument( wtIndex );
        DateTime date = wtDoc.dateValue( "Date" );
        int week = date.get( java.util.Calendar.WEEK_OF_YEAR );
        int year = date.get( java.util.Calendar.YEAR );
        String key = year + "-" + week;
        double actualTime = wtDoc.doubleValue( "Duration" );
        Double sum = new Double( 0.0 );
        if ( weeklyActualTimesMap.containsKey( key ) )
          sum = (Double) weeklyActualTimesMap.get( key );
        weeklyActualTimesMap.put( key, new Double( sum.doubleValue()
            + actualTime ) );
      }
      // This collection is only filled when project time counts as working time; otherwise it
      // stays empty and the loop adds nothing.
      for ( int ttIndex = 0; ttIndex < jobTimes.getDocumentCount(); ttIndex++ )
      {
        Document ttDoc = jobTimes.getDocument( ttIndex );
        DateTime date = ttDoc.dateValue( "Date" );
        int week = date.get( java.util.Calendar.WEEK_OF_YEAR );
        int year = date.get( java.util.Calendar.YEAR );
        String key = year + "-" + week;
        double actualTime = ttDoc.doubleValue( "Time" );
        Double sum = new Double( 0.0 );
        if ( weeklyActualTimesMap.containsKey( key ) )
          sum = (Double) weeklyActualTimesMap.get( key );
        weeklyActualTimesMap.put( key, new Double( sum.doubleValue()
            + actualTime ) );
      }

      for ( int bhIndex = 0; bhIndex < bankHolidays.getDocumentCount(); bhIndex++ )
      {
        Document bankHolidayDoc = bankHolidays.getDocument( bhIndex );
        DateTime date = bankHolidayDoc.dateValue( "DateBegin" );
        boolean halfDay = bankHolidayDoc.booleanValue( "HalfDay" );
        int week = date.get( java.util.Calendar.WEEK_OF_YEAR );
        int year = date.get( java.util.Calendar.YEAR );
        String key = year + "-" + week;
        double time = 0.0;
        try
        {
          // A holiday counts as the employee's working time for that day, halved for half-day
          // holidays. If that lookup throws, the exception is logged and the holiday adds 0.
          time = empUtil.getWorkingTimeDay( date );
          if ( halfDay ) time = time / 2.0;
        }
        catch ( Exception ex )
        {
          application.log( ex );
        }
        Double sum = new Double( 0.0 );
        if ( weeklyActualTimesMap.containsKey( key ) )
          sum = (Double) weeklyActualTimesMap.get( key );
        weeklyActualTimesMap.put( key, new Double( sum.doubleValue() + time ) );
      }

      Iterator iterator = weeklyActualTimesMap.keySet().iterator();
      while ( iterator.hasNext() )
      {
        String key = (String) iterator.next();
        double overweeklyActualTime = (Double) weeklyActualTimesMap.get( key );
        double limit = weeklyOverTimeLimit; // hours per week
        // Only weeks above the limit add to the result; weeks below it do not offset others.
        // Example: weeks of 45 and 38 hours with a 40-hour limit give 5.
        double diff = overweeklyActualTime - limit;
        if ( diff > 0 ) overtime += diff;
      }

    }
    return overtime;
  }

  @Override
  public void registerChart()
  {
    // Registers this class under the EmployeeChart group with the given chart name.
    ChartRegistry.registerChart( "EmployeeChart", "PerformInternalExternalChart",
        getClass() );
  }

  public byte getType()
  {
    return 2;
  }

  @Override
  public DocumentTemplate[] createReportSamples()
  {
    // The single sample is the template registered under the chart document type, so it is only
    // available after createTemplate has run.
    DocumentTemplate[] samples = new DocumentTemplate[1];
    samples[0] = application
        .getTemplate( InternalExternalAbsencesChart.chartDocumentType );
    return samples;
  }

  @Override
  public boolean isDesigneableReport()
  {
    return true;
  }
}
