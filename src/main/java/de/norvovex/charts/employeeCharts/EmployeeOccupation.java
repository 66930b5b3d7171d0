/*
 * Builds the employee occupation report: for each job or process it sums tracked hours, converts
 * them to person-days with the employee's calendar, and adds planned, total and close figures.
 * When filters are given it can also add one row per tracked day or period and a yearly
 * utilization table for one employee. The constructors read configuration flags first, and
 * createTemplate then registers row templates whose optional fields follow those flags. In
 * evaluate, a run with filters goes through getProjects and createProcessList to pick jobs, then
 * TTIterator walks the matching time trackings into ResultData's sorted rows. A run without
 * filters builds sum rows directly in fillReportDocumentsSumOnly, and both paths end in one
 * compound report.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.consolidator.Manager;
import com.infodesire.v20.consolidator.base.SimpleRequest;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.DatastoreFactory;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.datastore.QueryResultIterator;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.DescriptiveSorting;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentField;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.SimpleCompoundComparable;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.consolidation.processes.ConsolidatorPROC;
import de.norvovex.pmkernel.consolidation.processes.ResultPROC;
import de.norvovex.pmkernel.consolidation.projectHierarchy.ConsolidatorPROHIR;
import de.norvovex.pmkernel.consolidation.projectHierarchy.ResultPROHIR;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.util.ChartAccessLevel;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.util.InvalidDateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Chart object whose instance flags are shared by all its methods. evaluate overwrites several of
 * them from its parameters, so a value set in one run stays for later runs on the same instance
 * unless that parameter is given again.
 */
public class EmployeeOccupation extends AbstractReportBasedChart {

  /**
   * When false, getProjects filters projects first and then expands the surviving top projects to
   * all their sub projects. When true, explicitly chosen projects are expanded first and the
   * filter is applied to the expanded list.
   */
  private boolean applyFilterOnSubProjects = false;
  /**
   * When true, getProjects adds each filter group to the project query as its own expression. When
   * false, all groups are joined into one OR expression, so a project has to match only one group.
   */
  private boolean useIntersectionFilter = true;
  /**
   * Taken from the Projectile customization. It decides whether the sum templates get a Unit
   * field, which copyValue and the hasValue checks then fill from the project.
   */
  private boolean useUnit;
  /**
   * Set only by setPerformingSource for the EmployeeChart source. It turns access control off on
   * several queries and links, and in the sum-only path it skips employees whose access level is
   * below 2.
   */
  private boolean accessByEmployee = false;
  /**
   * Copied from the time tracker configuration. It adds the TTInternalComment field to the
   * single-row template and decides whether TTIterator fills it.
   */
  private boolean showInternalNoteField = false;
  /**
   * Copied from the time tracker configuration. It adds the TTLocation field to the single-row
   * template and decides whether TTIterator fills it.
   */
  private boolean showLocation = false;
  /**
   * When true, TTIterator writes one detail row per period of a time tracking instead of one row
   * per tracking. The protected constructor turns it on, and the OneLinePerPeriod parameter
   * overrides it in evaluate.
   */
  protected boolean showTimePeriods = false;
  /**
   * Largest number of project equality expressions that createProcessList joins into one OR
   * package of a job query. The value comes from Projectile's maximum number of query expressions.
   */
  private int maxPackageSize;
  /**
   * Prefix of the row document types. Appending SumJob, SumProcess or Single gives both the
   * template names and the report definition names.
   */
  private final static String chartDocumentType = "EmployeeOccupation";
  /**
   * Document type and report definition name of the utilization figures table built by
   * getUtilization.
   */
  private final static String figureType = "Figures";
  /**
   * When set, every row template gets a Caption string field next to each link field, and the fill
   * code writes the link captions there with access control off.
   */
  private boolean showCaptionFields = false;
  /**
   * Only decides whether the Weekday column of the single-row template is visible. The field is
   * created either way and fillTimeTrackingData always fills it.
   */
  private boolean showWeekdays = false;

  /**
   * Leaves every field at its default and registers no templates.
   */
  public EmployeeOccupation() {

  }

  /**
   * Reads every configuration flag before createTemplate runs, because createTemplate picks the
   * template fields from useUnit, showCaptionFields, showWeekdays, showLocation and
   * showInternalNoteField. Calling it earlier would build templates without the optional fields.
   */
  public EmployeeOccupation( Application application ) {

    super( application, chartDocumentType );
    Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
    maxPackageSize = projectile.getMaxQueryExpressions();
    Document config = projectile.getCustomization( "Projectile" );
    // Unit is switched on only when the customization exists, has a Unit value and that value is
    // true. A missing customization leaves it off.
    if( config != null && config.hasValue( "Unit" )
        && config.booleanValue( "Unit" ) ) {
      useUnit = true;
    }
    else {
      useUnit = false;
    }
    // The caption setting follows the same rule: it needs the customization and a true
    // ShowCaptionFieldsInReportCharts value.
    if( config != null && config.hasValue( "ShowCaptionFieldsInReportCharts" )
        && config.booleanValue( "ShowCaptionFieldsInReportCharts" ) ) {
      showCaptionFields = true;
    }

    // Get 2 relevant settings from TTConfigAdapter-config
    TTConfigAdapter configAdapter = (TTConfigAdapter)application.getComponentOfType( TTConfigAdapter.class );
    TimeTracker ttConfig = configAdapter.getConfig();
    this.showInternalNoteField = ttConfig.getShowInternalNoteField();
    this.showLocation = ttConfig.getLocationOnTimeEntries();

    // Get customizing document for rddoc of daily chart report
    DailyTrackedTimeSettings settingsDailyTrackedTime = (DailyTrackedTimeSettings)application.getComponentOfType( DailyTrackedTimeSettings.class );

    // The weekday setting comes from the daily tracked time settings component and only changes
    // the visibility of the Weekday column built in createTemplate.
    if( settingsDailyTrackedTime.getShowWeekdays() ) {
      showWeekdays = true;
    }

    createTemplate();
  }

  /**
   * Used by subclasses that run under their own chart name. Unlike the public constructor it reads
   * neither the caption nor the weekday setting, so both stay off. It also turns showTimePeriods
   * on before the templates are built.
   */
  protected EmployeeOccupation( Application application, String name ) {

    super( application, name );
    Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
    maxPackageSize = projectile.getMaxQueryExpressions();
    Document config = projectile.getCustomization( "Projectile" );
    if( config != null && config.hasValue( "Unit" )
        && config.booleanValue( "Unit" ) ) {
      useUnit = true;
    }
    else {
      useUnit = false;
    }

    // Get 2 relevant settings from TTConfigAdapter-config
    TTConfigAdapter configAdapter = (TTConfigAdapter)application.getComponentOfType( TTConfigAdapter.class );
    TimeTracker ttConfig = configAdapter.getConfig();
    this.showInternalNoteField = ttConfig.getShowInternalNoteField();
    this.showLocation = ttConfig.getLocationOnTimeEntries();
    showTimePeriods = true;
    createTemplate();
  }

  /**
   * Registers the SumJob, SumProcess, Single and Figures row templates in the current datastore's
   * template container. Each template is built in its own try block, so a DuplicateValueException
   * in one block is logged and skips only that template while the others are still added.
   */
  private void createTemplate() {

    boolean showNormTime = false;
    // ShowNormTime is only tested for presence in the AssessmentChart template. When present, the
    // SumJob, SumProcess and Single templates all get a NormalizedTime field, which the fill code
    // then detects with hasValue.
    DocumentTemplate assTemplate = application.getTemplate( "AssessmentChart" );
    if( assTemplate.hasValue( "ShowNormTime" ) ) {
      showNormTime = true;
    }

    try {
      DocumentHelper dh = new DocumentHelper();
      // One row per job, with Job as the descriptive field. Its field names must match the
      // setValue calls in fillReportDocumentsSumOnly, ResultData and TTIterator, or those values
      // are not shown.
      dh.put( "DocumentType=EmployeeOccupationSumJob" );
      dh.put( "FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
      if( showCaptionFields ) {
        dh.put( "FieldName=TopProjectCaption IsKey=0 Type=STRING Descriptive=0" );
      }
      dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
      if( showCaptionFields ) {
        dh.put( "FieldName=ProjectCaption IsKey=0 Type=STRING Descriptive=0" );
      }
      dh.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=1" );
      if( showCaptionFields ) {
        dh.put( "FieldName=JobCaption IsKey=0 Type=STRING Descriptive=0" );
      }
      dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
      if( showCaptionFields ) {
        dh.put( "FieldName=EmployeeCaption IsKey=0 Type=STRING Descriptive=0" );
      }
      dh.put( "FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0" );
      if( showCaptionFields ) {
        dh.put( "FieldName=OccupationCaption IsKey=0 Type=STRING Descriptive=0" );
      }
      dh.put( "FieldName=CostCenter IsKey=0 Type=STRING Descriptive=0" );
      dh.put( "FieldName=PlannedBegin IsKey=0 Type=DATE Descriptive=0" );
      dh.put( "FieldName=PlannedEnd IsKey=0 Type=DATE Descriptive=0" );
      dh.put( "FieldName=Time IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      // Time[Pd] holds the time divided by the employee's working hours per day. It is a plain
      // float with two decimals, not a duration like Time.
      dh.put( "FieldName=Time[Pd] IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
      dh.put( "FieldName=ActualBegin IsKey=0 Type=DATE Descriptive=0" );
      dh.put( "FieldName=ActualEnd IsKey=0 Type=DATE Descriptive=0" );
      dh.put( "FieldName=PlannedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=JobClosed IsKey=0 Type=DATE Descriptive=0" );
      if( useUnit ) {
        dh.put( "FieldName=Unit IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Unit Descriptive=0" );
      }
      // AllActualTime and AllPlannedTime carry the job's totals without a date window, whereas
      // Time and PlannedTime follow the chart's date range in the filtered path.
      dh.put( "FieldName=AllActualTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=AllPlannedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      if( showNormTime ) {
        dh.put( "FieldName=NormalizedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      }
      Document template = dh.getDocument( application );
      application.getCurrentDatastore().getTemplateContainer().add( createChartTemplate( template ) );
    }
    catch( DuplicateValueException ex ) {
      application.log( ex );
    }

    try {
      DocumentHelper dh = new DocumentHelper();
      // One row per process, with Process as the descriptive field. Employees is a collection
      // because several jobs, each with its own employee, fold into one row.
      dh.put( "DocumentType=EmployeeOccupationSumProcess" );
      dh.put( "FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
      if( showCaptionFields ) {
        dh.put( "FieldName=TopProjectCaption IsKey=0 Type=STRING Descriptive=0" );
      }
      dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
      if( showCaptionFields ) {
        dh.put( "FieldName=ProjectCaption IsKey=0 Type=STRING Descriptive=0" );
      }
      dh.put( "FieldName=Process IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Process Descriptive=1" );
      if( showCaptionFields ) {
        dh.put( "FieldName=ProcessCaption IsKey=0 Type=STRING Descriptive=0" );
      }
      dh.put( "FieldName=Employees IsKey=0 Type=COLLECTION Descriptive=0" );
      if( showCaptionFields ) {
        dh.put( "FieldName=EmployeeCaption IsKey=0 Type=STRING Descriptive=0" );
      }
      dh.put( "FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0" );
      if( showCaptionFields ) {
        dh.put( "FieldName=OccupationCaption IsKey=0 Type=STRING Descriptive=0" );
      }

      dh.put( "FieldName=CostCenter IsKey=0 Type=STRING Descriptive=0" );
      dh.put( "FieldName=PlannedBegin IsKey=0 Type=DATE Descriptive=0" );
      dh.put( "FieldName=PlannedEnd IsKey=0 Type=DATE Descriptive=0" );
      dh.put( "FieldName=Time IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=Time[Pd] IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
      dh.put( "FieldName=ActualBegin IsKey=0 Type=DATE Descriptive=0" );
      dh.put( "FieldName=ActualEnd IsKey=0 Type=DATE Descriptive=0" );
      dh.put( "FieldName=PlannedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=JobClosed IsKey=0 Type=DATE Descriptive=0" );
      if( useUnit ) {
        dh.put( "FieldName=Unit IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Unit Descriptive=0" );
      }
      dh.put( "FieldName=AllActualTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=AllPlannedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      if( showNormTime ) {
        dh.put( "FieldName=NormalizedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      }
      Document template = dh.getDocument( application );
      application.getCurrentDatastore().getTemplateContainer().add( createChartTemplate( template ) );
    }
    catch( DuplicateValueException ex ) {
      application.log( ex );
    }

    try {
      DocumentHelper dh = new DocumentHelper();
      // Detail rows, one per time tracking or per tracked period. Period holds the tracked times,
      // and the TT fields carry the note, location, internal note, customer and occupation of the
      // tracking.
      dh.put( "DocumentType=EmployeeOccupationSingle" );
      dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
      if( showWeekdays ) {
        dh.put( "FieldName=Weekday IsKey=0 Type=STRING Descriptive=0" );
      }
      else {
        dh.put( "FieldName=Weekday IsKey=0 Type=STRING Descriptive=0 Visible=0" );
      }
      dh.put( "FieldName=Time IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=Period IsKey=0 Type=STRING Descriptive=0" );
      dh.put( "FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
      if( showCaptionFields ) {
        dh.put( "FieldName=TopProjectCaption IsKey=0 Type=STRING Descriptive=0" );
      }
      dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0" );
      if( showCaptionFields ) {
        dh.put( "FieldName=ProjectCaption IsKey=0 Type=STRING Descriptive=0" );
      }
      dh.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0" );
      if( showCaptionFields ) {
        dh.put( "FieldName=JobCaption IsKey=0 Type=STRING Descriptive=0" );
      }
      dh.put( "FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0" );
      if( showCaptionFields ) {
        dh.put( "FieldName=OccupationCaption IsKey=0 Type=STRING Descriptive=0" );
      }
      dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
      if( showCaptionFields ) {
        dh.put( "FieldName=EmployeeCaption IsKey=0 Type=STRING Descriptive=0" );
      }
      dh.put( "FieldName=TTComment IsKey=0 Type=STRING Descriptive=0" );
      if( showLocation )
        dh.put( "FieldName=TTLocation IsKey=0 Type=STRING Descriptive=0" );
      if( showInternalNoteField ) {
        dh.put( "FieldName=TTInternalComment IsKey=0 Type=STRING Descriptive=0" );
      }
      if( showNormTime ) {
        dh.put( "FieldName=NormalizedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      }
      dh.put( "FieldName=TTOccupation IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Occupation" );
      dh.put( "FieldName=TTCustomer IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Customer" );
      Document template = dh.getDocument( application );

      application.getCurrentDatastore().getTemplateContainer().add( createChartTemplate( template ) );
    }
    catch( DuplicateValueException ex ) {
      application.log( ex );
    }

    try {

      DocumentHelper dh = new DocumentHelper();
      // Two-column table for getUtilization: a caption in NameFigure and a number with two
      // decimals in Figure.
      dh.put( "DocumentType=" + figureType );
      dh.put( "FieldName=NameFigure IsKey=0 Type=STRING Descriptive=0" );
      dh.put( "FieldName=Figure IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
      Document template = dh.getDocument( application );
      application.getCurrentDatastore().getTemplateContainer().add( createChartTemplate( template ) );
    }
    catch( DuplicateValueException ex ) {
      application.log( ex );
    }
  }

  /**
   * Reads the option flags and builds the sum rows, and on the filtered path also the detail rows,
   * either through the consolidations and TTIterator or through fillReportDocumentsSumOnly. It
   * then binds the rows to report definitions and renders a compound report into the charts
   * directory. Parse, application and IO errors while rendering are logged and mark result as
   * invalid with the message, but the method still returns true.
   */
  public boolean evaluate( Document parameters, ChartResult result ) throws BaseException {

    ValueList inputData = parameters.collectionValue( "Inputdata" );
    CollectionDocument reportDataSum = new CollectionDocumentImpl( application );
    CollectionDocument reportDataSingle = new CollectionDocumentImpl( application );

    boolean jobDetail = parameters.booleanValue( "JobDetail" );
    boolean showJobsWithoutTrackedTime = false;
    // Each option keeps its current field value when its parameter is absent. Because these are
    // instance fields, a value passed in one run carries over to later runs.
    if( parameters.hasValue( "ShowDocumentsWithoutTrackedTime" ) ) {
      showJobsWithoutTrackedTime = parameters.booleanValue( "ShowDocumentsWithoutTrackedTime" );
    }
    if( parameters.hasValue( "OneLinePerPeriod" ) ) {
      showTimePeriods = parameters.booleanValue( "OneLinePerPeriod" );
    }
    if( parameters.hasValue( "ApplyFilterOnSubProjects" ) ) {
      applyFilterOnSubProjects = parameters.booleanValue( "ApplyFilterOnSubProjects" );
    }
    if( parameters.hasValue( "IntersectionFilter" ) ) {
      useIntersectionFilter = parameters.booleanValue( "IntersectionFilter" );
    }

    // Any non-empty input collection or any date bound selects the filtered path. Only a run with
    // neither builds sum rows alone, and such a run gets no detail or utilization report.
    if( doesFilter( parameters ) ) {

      // create hashtable with input data grouped by type
      Hashtable documents = new Hashtable();
      // Groups the input links into one collection per link type. getProjects and
      // createProcessList look these groups up by type names such as Project, Unit, Customer,
      // Occupation, Employee and Job.
      for( int i = 0; i < inputData.size(); i++ ) {
        DocumentLink link = inputData.get( i ).documentLinkValue();
        CollectionDocument typeCollection = (CollectionDocument)documents.get( link.getType() );
        if( typeCollection == null ) {
          typeCollection = new CollectionDocumentImpl( application, "" );
          documents.put( link.getType(), typeCollection );
        }
        typeCollection.addDocumentLink( link );
      }

      ComputationCache computationCache = ComputationCache.getInstance( application );
      Manager manager = (Manager)application.getComponentOfType( Manager.class );
      // One hour in milliseconds (1000 × 60 × 60 = 3,600,000): the longest wait for each
      // consolidation result.
      long timeout = 1000 * 60 * 60;
      Set earlyLoad = new HashSet();
      earlyLoad.add( "CostCenter" );
      earlyLoad.add( "Unit" );
      // The project hierarchy and the process consolidation are requested one after the other, and
      // each call blocks until its result arrives. Both results are later used for project
      // selection, in ProcessList lookups and in the sum row keys.
      ConsolidatorPROHIR consolidatorPH = new ConsolidatorPROHIR( application.getDefaultDatastore(), application.getLanguage(), null );
      SimpleRequest request = new SimpleRequest( consolidatorPH );
      ResultPROHIR consolidatedProjects = (ResultPROHIR)manager.waitForResult( request, 0, timeout );
      ConsolidatorPROC consolidatorPROC = new ConsolidatorPROC( application.getDefaultDatastore(), application.getLanguage(), null );
      request = new SimpleRequest( consolidatorPROC );
      ResultPROC consolidatedProcesses = (ResultPROC)manager.waitForResult( request, 0, timeout );

      // getProjects returns null when no project restriction applies. createProcessList then
      // queries jobs without any project condition.
      CollectionDocument projects = getProjects( parameters, documents, consolidatedProjects );
      ProcessList processList = createProcessList( parameters, documents, projects, consolidatedProjects, consolidatedProcesses );
      // Sum rows use the SumJob type in job detail mode and SumProcess otherwise. Detail rows
      // always use Single.
      String sumRowDocumentType = chartDocumentType + ( jobDetail ? "SumJob" : "SumProcess" );
      String detailRowDocumentType = chartDocumentType + "Single";
      DateTime start = parameters.dateTimeValue( "Start" );
      DateTime end = parameters.dateTimeValue( "End" );
      // ResultData pre-creates sum rows for jobs without tracked time when that option is on. It
      // must therefore exist, with processList filled, before the trackings are iterated.
      ResultData resultData = new ResultData( sumRowDocumentType, detailRowDocumentType, processList, jobDetail, showJobsWithoutTrackedTime, start, end,
          computationCache );

      // The time tracking query carries the inclusive Start and End bounds, so only trackings
      // inside the chart window reach TTIterator.
      Query ttQuery = createTTQuery( start, end );
      TTIterator ttIterator = new TTIterator( application, ttQuery, processList, resultData, consolidatedProjects, jobDetail, computationCache );

      // Iterate the time trackings on a separate copy of the default datastore
      try {
        // The trackings are iterated on a new datastore built from the default datastore's
        // configuration, not on the default datastore itself. Any exception while creating it or
        // running the query is rethrown unchecked with its cause.
        DatastoreFactory datastoreFactory = (DatastoreFactory)application.getComponentOfType( DatastoreFactory.class );
        Datastore iteratorDatastore = datastoreFactory.createDatastore( application.getDefaultDatastore().getConfig(), application );
        iteratorDatastore.query( ttQuery, ttIterator );
      }
      catch( Exception ex ) {
        throw new RuntimeException( "Cannot create copy of default datastore", ex );
      }

      // Rows leave ResultData's TreeMaps in key order, so report rows come out sorted by project,
      // process and job captions.
      resultData.fillReport( reportDataSum, reportDataSingle );
    }
    else {

      DateTime start = parameters.dateTimeValue( "Start" );
      DateTime end = parameters.dateTimeValue( "End" );
      // Without filters, reportDataSingle stays empty and the single-row report is never built.
      reportDataSum = fillReportDocumentsSumOnly( jobDetail, showJobsWithoutTrackedTime, start, end );
    }

    // get the report definitions by name
    ReportDefinition reportDefinitionSum = getReportDefinition( chartDocumentType + "SumJob", chartParameters );
    if( !jobDetail ) {
      reportDefinitionSum = getReportDefinition( chartDocumentType + "SumProcess", chartParameters );
    }
    // The first row's template is attached to the definition, or a template derived from the row
    // itself when the row has none. With no rows, the definition keeps whatever template it
    // already had.
    if( reportDataSum.getDocumentCount() > 0 ) {

      Document line = reportDataSum.getDocument( 0 );
      DocumentTemplate template = line.getTemplate();
      if( template == null ) {
        template = createChartTemplate( line );
      }
      reportDefinitionSum.setTemplate( template );
    }

    // The single-row definition gets its template the same way, taken from the first detail row
    // when one exists.
    ReportDefinition reportDefinitionSingle = getReportDefinition( chartDocumentType + "Single", chartParameters );
    if( reportDataSingle.getDocumentCount() > 0 ) {

      Document line = reportDataSingle.getDocument( 0 );
      DocumentTemplate template = line.getTemplate();
      if( template == null ) {
        template = createChartTemplate( line );
      }
      reportDefinitionSingle.setTemplate( template );
    }

    // get output format from parameters
    OutputFormat format = OutputFormat.DEFAULT;
    // Display names the output format. CHART is replaced by DEFAULT, and an unknown name raises
    // ClassNotFoundException, which is logged and also leads to DEFAULT.
    try {
      if( !parameters.getValue( "Display" ).isNull() ) {
        format = OutputFormat.forName( parameters.stringValue( "Display" ) );
        if( format == OutputFormat.CHART )
          format = OutputFormat.DEFAULT;
      }
    }
    catch( ClassNotFoundException ex ) {
      application.log( ex );
      format = OutputFormat.DEFAULT;
    }

    // Generate (standard) report with report definition and data
    // from creator
    String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
    // Only the first directory returned for the charts area is written to.
    String outputDirectory = fileNames[0];
    String urlBase = null;

    // Report links are based on the servlet URL when the application is a servlet application.
    // Otherwise they use the ApplicationURL system property turned into a string by concatenation.
    if( application instanceof ServletApplication ) {
      urlBase = ( (ServletApplication)application ).getServletURL();
    }
    else {
      urlBase = "" + application.getSystemProperty( "ApplicationURL" );
    }
    try {
      // The parts are added in this order: the sum report, then the utilization figures if any,
      // then the single rows. The last two are added only on the filtered path.
      CompoundReport compoundReport = new CompoundReport( application.getCaption( "Document", getName() ) );
      FormatingReport reportSum = (FormatingReport)Report.createReport( reportDefinitionSum, reportDataSum, format, urlBase, parameters );
      compoundReport.add( reportSum, false );
      if( doesFilter( parameters ) ) {
        FormatingReport reportSingle = (FormatingReport)Report.createReport( reportDefinitionSingle, reportDataSingle, format, urlBase, parameters );
        FormatingReport utReport = getUtilization( parameters, inputData );
        if( utReport != null ) {
          compoundReport.add( utReport, false );
        }
        compoundReport.add( reportSingle, false );
      }

      try {
        // The new footer is the default parameter info followed by any footer the compound report
        // already had. A failure here is only logged, which leaves the earlier footer in place and
        // still generates the report.
        TokenStream parameterInfo = new TokenStream();
        ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
        Block reportFooter = compoundReport.getReportFooter();
        if( reportFooter != null ) {
          reportFooter.evaluate( null ).flush( parameterInfo );
        }
        compoundReport.setReportFooter( parameterInfo );
      }
      catch( BaseException ex ) {
        application.log( ex );
      }

      result.addFiles( compoundReport.generate( outputDirectory ) );
    }
    catch( ParseException ex ) {
      // All three rendering failures are handled alike: logged, result marked invalid, and the
      // exception message passed on as the error text.
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch( ApplicationException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch( IOException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }

    return true;
  }

  /**
   * Builds sum rows without any filter or date window. A first query records, for each job, the
   * earliest and latest date of its trackings with time above zero. Then every job the user may
   * see becomes a row, or joins an existing one, keyed by job id or by ProcessId. Row Time comes
   * from the job's ActualTime rather than from the trackings. The rows are sorted after filling
   * because link captions are only known then.
   */
  private CollectionDocument fillReportDocumentsSumOnly( boolean jobDetail, boolean showJobsWithoutTrackedTime, DateTime beginDate, DateTime endDate ) {

    CollectionDocument result = new CollectionDocumentImpl( application );
    TreeMap processDataMap = new TreeMap();

    // jobTimes and finalJobTimes are the same map. The final alias lets the anonymous iterator
    // write into it, and the later code reads both names.
    Map jobTimes = new HashMap();
    final Map finalJobTimes = jobTimes;
    Query ttQuery = new Query();
    ttQuery.setDocumentType( "TimeTracking" );
    ttQuery.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );
    if( accessByEmployee ) {
      ttQuery.setAccessControl( false );
    }
    QueryResultIterator iterator = new QueryResultIterator( application, ttQuery ) {

      // Keeps a two-element array per job id, earliest date first and latest second, and the first
      // tracking of a job sets both. For example, trackings on days 3, 1 and 9 leave the array at
      // [1, 9]. Returning true keeps the iteration going.
      public boolean iterateImpl( Document document ) {

        String jobName = document.stringValue( "Job" );
        DateTime date = document.dateTimeValue( "Date" );
        DateTime[] jobTime = (DateTime[])finalJobTimes.get( jobName );
        if( jobTime == null ) {
          jobTime = new DateTime[2];
          jobTime[0] = date;
          jobTime[1] = date;
          finalJobTimes.put( jobName, jobTime );
        }
        else {
          if( jobTime[0].compare( date ) > 0 ) {
            jobTime[0] = date;
          }
          if( jobTime[1].compare( date ) < 0 ) {
            jobTime[1] = date;
          }
        }

        return true;
      }
    };
    application.getCurrentDatastore().query( ttQuery, iterator );

    Query jobQuery = new Query();
    jobQuery.setDocumentType( "Job" );
    if( accessByEmployee ) {
      jobQuery.setAccessControl( false );
    }
    DocumentTemplate jobTemplate = application.getTemplate( "Job" );
    // When the Job template has StandbyMode, Job.getStandbyExpression() is added to the query.
    // createProcessList makes the same check.
    if( jobTemplate.hasValue( "StandbyMode" ) ) {
      jobQuery.add( Job.getStandbyExpression() );
    }
    for( int i = 0; i < jobTemplate.size(); i++ ) {
      DocumentField field = jobTemplate.getField( i );
      if( field.getType() != 7 ) {
        jobQuery.setSpecialProperty( "SQL_FieldRequired_" + i, new Value( jobTemplate.getName( i ) ) );
      }
    }
    // Descriptive sorting fixes the order in which jobs are met. In process mode this decides
    // which job of a process creates its row and supplies the row's job-level fields.
    jobQuery.setSorting( new DescriptiveSorting( application ) );
    CollectionDocument allJobs = application.performQuery( jobQuery );

    Map processTimes = new Hashtable();
    // The chart access levels, the current user and that user's unit subordinates are the inputs
    // to isJobToBeAdded, which decides per job whether it may appear. createProcessList uses the
    // same three values.
    ChartAccessLevel chartAccessLevel = de.norvovex.pmkernel.util.ChartUtils.getChartAccessLevels( application );
    final Document userEmployeeDoc = projectile.getUser();
    final ValueList subordinates = Employee.getUnitSubordinates( userEmployeeDoc, application );
    // In process mode, the per-job date ranges of visible jobs are merged per ProcessId before any
    // row is built. For example, job A with [2, 5] and job B with [4, 9] give the process [2, 9].
    if( !jobDetail ) {
      for( int i = 0; i < allJobs.getDocumentCount(); i++ ) {
        final Document job = allJobs.getDocument( i );
        if( de.norvovex.pmkernel.util.ChartUtils.isJobToBeAdded( userEmployeeDoc, job, subordinates, chartAccessLevel ) ) {
          String jobId = job.stringValue( "Job" );
          String processId = job.stringValue( "ProcessId" );
          DateTime[] times = (DateTime[])finalJobTimes.get( jobId );
          if( times != null ) {
            DateTime jobBegin = times[0];
            DateTime jobEnd = times[1];
            DateTime[] processTime = (DateTime[])processTimes.get( processId );
            if( processTime == null ) {
              processTime = new DateTime[2];
              processTime[0] = jobBegin;
              processTime[1] = jobEnd;
              processTimes.put( processId, processTime );
            }
            else {
              if( processTime[0].compare( jobBegin ) > 0 ) {
                processTime[0] = jobBegin;
              }
              if( processTime[1].compare( jobEnd ) < 0 ) {
                processTime[1] = jobEnd;
              }
            }
          }
        }
      }
    }

    // Iterate over all jobs
    for( int i = 0; i < allJobs.getDocumentCount(); i++ ) {
      // The key is the job id in job detail mode and the ProcessId otherwise. In process mode the
      // first visible job of a process creates the row, and later jobs of that process take the
      // else branch and add to it.
      final Document job = allJobs.getDocument( i );
      if( de.norvovex.pmkernel.util.ChartUtils.isJobToBeAdded( userEmployeeDoc, job, subordinates, chartAccessLevel ) ) {
        String jobId = null;
        if( jobDetail ) {
          jobId = job.stringValue( "Job" );
        }
        else {
          jobId = job.stringValue( "ProcessId" );
        }

        Document line = null;
        // if job id not found before in the map (first occurance of job id)
        if( !processDataMap.containsKey( jobId ) ) {

          // Create new report row
          if( jobDetail ) {
            line = application.create( chartDocumentType + "SumJob" );
          }
          else {
            line = application.create( chartDocumentType + "SumProcess" );
          }

          // get employee and job of row (to check access control regarding employees and projects)
          Document employee = null;
          // Get assigned employee
          DocumentLink employeeLink = job.documentLinkValue( "Employee" );
          // ignore access control regarding employee for caption
          employeeLink.setAccessControl( false );
          // The employee is loaded with access control off. An AccessException leaves employee
          // null, so this job creates no row. A DatastoreException is logged and the job is
          // skipped. With accessByEmployee, employees whose access level is below 2 are skipped as
          // well.
          try {
            employee = application.getDocument( employeeLink );
            if( accessByEmployee && employee.getAccess() < 2 ) {
              // no access to employee: do nothing
              continue;
            }
          }
          catch( AccessException ex ) {
            // NOP
          }
          catch( DatastoreException ex ) {
            application.log( ex );
            continue;
          }
          if( employee != null ) {
            DateTime[] times = null;
            if( jobDetail ) {
              times = (DateTime[])jobTimes.get( job.stringValue( "Job" ) );
            }
            else {
              times = (DateTime[])processTimes.get( job.stringValue( "ProcessId" ) );
            }
            // A job without tracked time (times is null) gets a row only when
            // showJobsWithoutTrackedTime is on. Such rows have no ActualBegin or ActualEnd.
            if( showJobsWithoutTrackedTime || times != null ) {
              // Time is the job's whole ActualTime, since this path has no date window.
              double time = job.doubleValue( "ActualTime" );

              // if job detail
              if( jobDetail ) {
                DocumentLink jobLink = new DocumentLink( job );
                line.setValue( "Job", jobLink );
                if( showCaptionFields ) {
                  jobLink.setAccessControl( false );
                  line.setValue( "JobCaption", application.getCaption( jobLink, false ) );
                }
              }
              // if process detail
              else {
                line.setValue( "Process", job.getValue( "Process" ) );
                if( showCaptionFields && !job.getValue( "Process" ).isNull() ) {
                  DocumentLink processLink = job.documentLinkValue( "Process" );
                  processLink.setAccessControl( false );
                  line.setValue( "ProcessCaption", application.getCaption( processLink, false ) );
                }
              }

              // set employee data
              // if job detail
              if( jobDetail ) {
                DocumentLink empLink = new DocumentLink( employee );
                line.setValue( "Employee", empLink );
                if( showCaptionFields ) {
                  empLink.setAccessControl( false );
                  line.setValue( "EmployeeCaption", application.getCaption( empLink, false ) );
                }
              }
              // if process detail
              else {
                line.collectionValue( "Employees" ).add( new Value( new DocumentLink( employee ) ), (byte)1 );
              }
              line.setValue( "Occupation", job.getValue( "Occupation" ) );
              if( showCaptionFields && !job.getValue( "Occupation" ).isNull() ) {
                DocumentLink occLink = job.documentLinkValue( "Occupation" );
                occLink.setAccessControl( false );
                line.setValue( "OccupationCaption", application.getCaption( occLink, false ) );
              }
              line.setValue( "Time", new Value( time ) );
              line.setValue( "AllActualTime", job.getValue( "ActualTime" ) );
              line.setValue( "AllPlannedTime", job.getValue( "EstimatedTime" ) );
              // Person-days use the assigned employee's working hours per day, for example 20
              // hours at 8 hours per day give a Time[Pd] of 2.5. If the calendar reports zero or
              // fewer hours, Time[Pd] holds the hours unchanged.
              double hoursPerDay = 8;
              if( employee != null ) {
                Employee empUtil = new Employee( employee );
                Calendar calendar = empUtil.getCalendar();
                hoursPerDay = calendar.getWorkingHoursDay();
              }

              double timePD = time;
              if( hoursPerDay > 0 ) {
                timePD = time / hoursPerDay;
              }
              line.setValue( "Time[Pd]", new Value( timePD ) );
              if( times != null ) {
                line.setValue( "ActualBegin", new Value( times[0] ) );
                line.setValue( "ActualEnd", new Value( times[1] ) );
              }

              // The planned begin and end are stored as date strings taken from the job's DateTime
              // values.
              if( job.dateTimeValue( "BeginDatePlanning" ) != null ) {
                line.setValue( "PlannedBegin", new Value( job.dateTimeValue( "BeginDatePlanning" ).getDateString() ) );
              }
              if( job.dateTimeValue( "EndDatePlanning" ) != null ) {
                line.setValue( "PlannedEnd", new Value( job.dateTimeValue( "EndDatePlanning" ).getDateString() ) );
              }
              line.setValue( "PlannedTime", job.getValue( "EstimatedTime" ) );
              // NormalizedTime is filled only when the row has that field. The begin and end
              // passed to getNormalizedCosts are the Start and End parameters, which are both null
              // on this path.
              if( line.hasValue( "NormalizedTime" ) ) {
                double[] temp = JobUtils.getNormalizedCosts( job, beginDate, endDate );
                line.setValue( "NormalizedTime", temp[0] );
              }
              // Any failure while loading the project is swallowed. Without the project, the row
              // gets no CostCenter, Project, TopProject or Unit.
              if( job.documentLinkValue( "Project" ) != null ) {
                Document project = null;
                try {
                  DocumentLink projectLink = job.documentLinkValue( "Project" );
                  if( accessByEmployee ) {
                    projectLink.setAccessControl( false );
                  }
                  project = application.getDocument( projectLink );
                }
                catch( Exception ex ) {
                  // Project not accessible
                }
                if( project != null ) {
                  line.setValue( "CostCenter", new Value( project.stringValue( "CostCenter" ) ) );
                  line.setValue( "Project", job.getValue( "Project" ) );
                  if( showCaptionFields && !job.getValue( "Project" ).isNull() ) {
                    DocumentLink projectLink = job.documentLinkValue( "Project" );
                    projectLink.setAccessControl( false );
                    line.setValue( "ProjectCaption", application.getCaption( projectLink, false ) );
                  }
                  // Walks up the ParentProject links with access control off, so the last document
                  // loaded is the root project. If the project has no parent, or a lookup fails
                  // (the exception is handled and topProject reset to null), the project itself
                  // becomes TopProject.
                  Document topProject = null;
                  DocumentLink topProjectLink = project.documentLinkValue( "ParentProject" );
                  while( topProjectLink != null ) {
                    topProjectLink.setAccessControl( false );
                    try {
                      topProject = application.getDocument( topProjectLink );
                      topProjectLink = topProject.documentLinkValue( "ParentProject" );
                    }
                    catch( Exception ex ) {
                      application.handleException( ex );
                      topProject = null;
                      break;
                    }
                  }
                  if( topProject != null ) {
                    DocumentLink projectLink = new DocumentLink( topProject );
                    line.setValue( "TopProject", projectLink );
                    if( showCaptionFields ) {
                      projectLink.setAccessControl( false );
                      line.setValue( "TopProjectCaption", application.getCaption( projectLink, false ) );
                    }
                  }
                  else {
                    DocumentLink projectLink = new DocumentLink( project );
                    line.setValue( "TopProject", projectLink );
                    if( showCaptionFields ) {
                      projectLink.setAccessControl( false );
                      line.setValue( "TopProjectCaption", application.getCaption( projectLink, false ) );
                    }
                  }
                  if( line.hasValue( "Unit" ) ) {
                    line.setValue( "Unit", project.getValue( "Unit" ) );
                  }
                }
              }// if(job.documentLinkValue("Project") != null)
              if( job.dateTimeValue( "Closed" ) != null ) {
                line.setValue( "JobClosed", new Value( job.dateTimeValue( "Closed" ).getDateString() ) );
              }

              processDataMap.put( jobId, line );
            }// if((times != null) || (showJobsWithoutTrackedTime))
          }// if(employee != null)
        }// if(!processDataMap.containsKey(jobId))
        else {
          // A later job of the same key adds its times, its employee and its planned time to the
          // existing row. In job detail mode the key is a job id, so this branch runs only when
          // two jobs share an id.
          line = (Document)processDataMap.get( jobId );

          // get employee access
          Document employee = null;
          // Get assigned employee
          DocumentLink employeeLink = job.documentLinkValue( "Employee" );
          // ignore access control regarding employee for caption
          employeeLink.setAccessControl( false );
          try {
            employee = application.getDocument( employeeLink );
            if( accessByEmployee && employee.getAccess() < 2 ) {
              // no access to employee: do nothing
              continue;
            }
          }
          catch( AccessException ex ) {
            // NOP
          }
          catch( DatastoreException ex ) {
            application.log( ex );
            continue;
          }

          // Time and AllActualTime both grow by the job's ActualTime, and AllPlannedTime grows by
          // its EstimatedTime.
          double sumTime = line.doubleValue( "Time" ) + job.doubleValue( "ActualTime" );
          line.setValue( "Time", line.doubleValue( "Time" ) + job.doubleValue( "ActualTime" ) );
          line.setValue( "AllActualTime", line.doubleValue( "AllActualTime" ) + job.doubleValue( "ActualTime" ) );
          line.setValue( "AllPlannedTime", line.doubleValue( "AllPlannedTime" ) + job.doubleValue( "EstimatedTime" ) );
          if( line.hasValue( "NormalizedTime" ) ) {
            double[] temp = JobUtils.getNormalizedCosts( job, beginDate, endDate );
            line.setValue( "NormalizedTime", line.doubleValue( "NormalizedTime" ) + temp[0] );
          }
          // Time[Pd] is recomputed from the whole sum with the calendar of the job just added, not
          // averaged over employees. For example, 12 + 12 hours at 8 hours per day give 24 / 8 =
          // 3.
          double hoursPerDay = 8;
          // When employee is null after an AccessException, only the time sums above are updated.
          // Time[Pd], PlannedTime, the employee list and JobClosed stay as they were.
          if( employee != null ) {
            Employee empUtil = new Employee( employee );
            Calendar calendar = empUtil.getCalendar();
            hoursPerDay = calendar.getWorkingHoursDay();

            double sumTimePD = sumTime;
            if( hoursPerDay > 0 ) {
              sumTimePD = sumTime / hoursPerDay;
            }
            line.setValue( "Time[Pd]", new Value( sumTimePD ) );
            line.setValue( "PlannedTime", line.doubleValue( "PlannedTime" ) + job.doubleValue( "EstimatedTime" ) );
            line.collectionValue( "Employees" ).add( new Value( new DocumentLink( employee ) ), (byte)1 );
            // While both the row and the job have a close date, JobClosed keeps the later one.
            // Otherwise it is set to a Value built from byte 4.
            if( !job.getValue( "Closed" ).isNull() && !line.getValue( "JobClosed" ).isNull() ) {
              DateTime processClosed = line.dateValue( "JobClosed" );
              DateTime jobClosed = job.dateTimeValue( "Closed" );
              if( jobClosed.compare( processClosed ) > 0 ) {
                line.setValue( "JobClosed", jobClosed );
              }
            }
            else {
              line.setValue( "JobClosed", new Value( (byte)4 ) );
            }
          }// if(employee != null)
        }// else processDataMap.containsKey(jobId)
      }
    }

    // filling result CollectionDocument, with employee captions if required
    Iterator jobsIt = processDataMap.values().iterator();
    // For rows that have Employees and caption fields on, the employee captions are joined with ",
    // " in collection order and stored in EmployeeCaption.
    while( jobsIt.hasNext() ) {
      Document processData = (Document)jobsIt.next();
      if( showCaptionFields && processData.hasValue( "Employees" ) ) {
        ValueList employees = processData.collectionValue( "Employees" );
        String employeeNames = "";
        for( int e = 0; e < employees.size(); e++ ) {
          DocumentLink empLink = (DocumentLink)employees.get( e ).documentLinkValue();
          empLink.setAccessControl( false );
          employeeNames += application.getCaption( empLink, false );
          if( e < employees.size() - 1 ) {
            employeeNames += ", ";
          }
        }
        processData.setValue( "EmployeeCaption", employeeNames );
      }
      result.addDocument( processData );
    }

    // remove data which is not longer needed
    application.removeData( chartDocumentType );

    // apply sorting by links: because of using of document links we must sort after
    // filling, because during fill-process we do not have the names of links
    Sorting sort = new Sorting( application );
    // Sort keys are added in this order: Job or Process first, then TopProject, then Project, all
    // ascending.
    if( jobDetail ) {
      sort.sort( "Job", true );
    }
    else {
      sort.sort( "Process", true );
    }
    sort.sort( "TopProject", true );
    sort.sort( "Project", true );
    result.sort( sort );

    // return data
    return result;
  }

  /**
   * Returns true when a parameter other than Results has a value of type code 7 holding a
   * non-empty list, or when Start or End is set. evaluate calls it twice, once to choose how rows
   * are built and once to decide whether the detail and utilization reports are added, so both
   * calls must see the same parameters.
   */
  private boolean doesFilter( Document parameters ) {

    // if parameters contains a collection which is not empty;
    for( int i = 0; i < parameters.size(); i++ ) {
      if( parameters.getValue( i ).getType() == 7
          && parameters.collectionValue( i ).size() > 0 && !parameters.getName( i ).equals( "Results" ) ) {
        return true;
      }
    }
    if( parameters.dateTimeValue( "Start" ) != null ) {
      return true;
    }
    if( parameters.dateTimeValue( "End" ) != null ) {
      return true;
    }
    return false;
  }

  /**
   * Turns the Project, Unit and Customer input links and the CostCenter, CategoryProject,
   * Priority, External and Activity parameters into one project query. It returns the matching
   * projects, expanded to sub projects as set by applyFilterOnSubProjects. It returns null when no
   * project was chosen and no filter was set, which createProcessList reads as no project
   * restriction.
   */
  private CollectionDocument getProjects( Document parameters, Hashtable documents, ResultPROHIR consolidatedProjects ) {

    // Explicitly chosen projects, or null when none were given as input.
    CollectionDocument projects = (CollectionDocument)documents.get( "Project" );
    Query projectQuery = new Query();
    List<QueryExpression> queryExpressionsList = new ArrayList<QueryExpression>();
    projectQuery.setDocumentType( "Project" );
    // The project query runs without access control, so which projects match does not depend on
    // the user's project rights.
    projectQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    projectQuery.setAccessControl( false );
    boolean all = true;

    boolean takeEmployeeUnit = false;
    if( parameters.hasValue( "TakeEmployeeUnit" ) ) {
      takeEmployeeUnit = parameters.booleanValue( "TakeEmployeeUnit" );
    }
    CollectionDocument units = (CollectionDocument)documents.get( "Unit" );
    // With TakeEmployeeUnit, the chosen units select employees in createProcessList instead of
    // projects, so they are left out of the project filter here.
    if( !takeEmployeeUnit && units != null && units.getDocumentCount() != 0 ) {
      all = false;

      QueryExpression unitExpr = null;
      // A single value gives one equality expression. Several values are joined with
      // QueryExpression(false, …), the OR form used for every filter group below. For example,
      // units U1 and U2 give Unit = U1 OR Unit = U2.
      if( units.getDocumentCount() == 1 ) {
        unitExpr = Query.exp( "Unit", "=", new Value( units.getDocumentLink( 0 ) ) );
      }
      else {

        QueryExpression[] expressions = new QueryExpression[units.getDocumentCount()];
        for( int i = 0; i < units.getDocumentCount(); i++ ) {
          expressions[i] = Query.exp( "Unit", "=", new Value( units.getDocumentLink( i ) ) );
        }
        unitExpr = new QueryExpression( false, expressions );
      }
      // In intersection mode the group goes straight into the query. Otherwise it is kept in
      // queryExpressionsList for the combined expression built after all groups.
      if( useIntersectionFilter ) {
        projectQuery.add( unitExpr );
      }
      else {
        queryExpressionsList.add( unitExpr );
      }
    }

    // Customers follow the same single-or-OR pattern as units. Any customer input, even an empty
    // one, marks the filter as set.
    if( documents.get( "Customer" ) != null ) {
      all = false;

      QueryExpression customerExpr = null;
      CollectionDocument allCustomers = (CollectionDocument)documents.get( "Customer" );
      if( allCustomers.getDocumentCount() == 1 ) {
        customerExpr = Query.exp( "Customer", "=", new Value( allCustomers.getDocumentLink( 0 ) ) );
      }
      else {
        QueryExpression[] customers = new QueryExpression[allCustomers.getDocumentCount()];

        for( int i = 0; i < allCustomers.getDocumentCount(); i++ ) {
          customers[i] = Query.exp( "Customer", "=", new Value( allCustomers.getDocumentLink( i ) ) );
        }
        customerExpr = new QueryExpression( false, customers );
      }

      if( useIntersectionFilter ) {
        projectQuery.add( customerExpr );
      }
      else {
        queryExpressionsList.add( customerExpr );
      }
    }

    ValueList costCenters = null;
    if( parameters.hasValue( "CostCenter" ) ) {
      costCenters = parameters.collectionValue( "CostCenter" );
    }
    if( costCenters != null && costCenters.size() > 0 ) {
      all = false;

      QueryExpression costCenterExpr = null;
      if( costCenters.size() == 1 ) {
        costCenterExpr = Query.exp( "CostCenter", "=", costCenters.get( 0 ) );
      }
      else {
        QueryExpression[] expressions = new QueryExpression[costCenters.size()];
        for( int i = 0; i < costCenters.size(); i++ ) {
          expressions[i] = Query.exp( "CostCenter", "=", costCenters.get( i ) );
        }
        costCenterExpr = new QueryExpression( false, expressions );
      }

      if( useIntersectionFilter ) {
        projectQuery.add( costCenterExpr );
      }
      else {
        queryExpressionsList.add( costCenterExpr );
      }
    }

    ValueList categoryProjects = null;
    if( parameters.hasValue( "CategoryProject" ) ) {
      categoryProjects = parameters.collectionValue( "CategoryProject" );
    }
    if( categoryProjects != null && categoryProjects.size() > 0 ) {
      all = false;

      QueryExpression categoryProjectExpr = null;

      if( categoryProjects.size() == 1 ) {
        categoryProjectExpr = Query.exp( "Category", "=", categoryProjects.get( 0 ) );

      }
      else {
        QueryExpression[] expressions = new QueryExpression[categoryProjects.size()];
        for( int i = 0; i < categoryProjects.size(); i++ ) {
          expressions[i] = Query.exp( "Category", "=", categoryProjects.get( i ) );
        }
        categoryProjectExpr = new QueryExpression( false, expressions );
      }
      if( useIntersectionFilter ) {
        projectQuery.add( categoryProjectExpr );
      }
      else {
        queryExpressionsList.add( categoryProjectExpr );
      }
    }

    ValueList priorityProjects = null;
    if( parameters.hasValue( "Priority" ) ) {
      priorityProjects = parameters.collectionValue( "Priority" );
    }
    if( priorityProjects != null && priorityProjects.size() > 0 ) {
      all = false;

      QueryExpression priorityProjectExpr = null;
      if( priorityProjects.size() == 1 ) {
        priorityProjectExpr = Query.exp( "Priority", "=", priorityProjects.get( 0 ) );
      }
      else {
        QueryExpression[] expressions = new QueryExpression[priorityProjects.size()];
        for( int i = 0; i < priorityProjects.size(); i++ ) {
          expressions[i] = Query.exp( "Priority", "=", priorityProjects.get( i ) );
        }
        priorityProjectExpr = new QueryExpression( false, expressions );
      }
      if( useIntersectionFilter ) {
        projectQuery.add( priorityProjectExpr );
      }
      else {
        queryExpressionsList.add( priorityProjectExpr );
      }
    }

    ValueList externalProjects = null;
    if( parameters.hasValue( "External" ) ) {
      externalProjects = parameters.collectionValue( "External" );
    }
    if( externalProjects != null && externalProjects.size() > 0 ) {
      all = false;

      QueryExpression externalProjectExpr = null;
      if( externalProjects.size() == 1 ) {
        externalProjectExpr = Query.exp( "External", "=", externalProjects.get( 0 ) );
      }
      else {
        QueryExpression[] expressions = new QueryExpression[externalProjects.size()];
        for( int i = 0; i < externalProjects.size(); i++ ) {
          expressions[i] = Query.exp( "External", "=", externalProjects.get( i ) );
        }
        externalProjectExpr = new QueryExpression( false, expressions );
      }
      if( useIntersectionFilter ) {
        projectQuery.add( externalProjectExpr );
      }
      else {
        queryExpressionsList.add( externalProjectExpr );
      }
    }

    ValueList activityProjects = null;
    if( parameters.hasValue( "Activity" ) ) {
      activityProjects = parameters.collectionValue( "Activity" );
    }
    if( activityProjects != null && activityProjects.size() > 0 ) {
      all = false;

      QueryExpression activityProjectExpr = null;
      if( activityProjects.size() == 1 ) {
        // The Activity parameter filters the project field Active.
        activityProjectExpr = Query.exp( "Active", "=", activityProjects.get( 0 ) );
      }
      else {
        QueryExpression[] expressions = new QueryExpression[activityProjects.size()];
        for( int i = 0; i < activityProjects.size(); i++ ) {
          expressions[i] = Query.exp( "Active", "=", activityProjects.get( i ) );
        }
        activityProjectExpr = new QueryExpression( false, expressions );
      }
      if( useIntersectionFilter ) {
        projectQuery.add( activityProjectExpr );
      }
      else {
        queryExpressionsList.add( activityProjectExpr );
      }
    }
    // In union mode all collected groups become one OR expression. For example, units {U1} and
    // customers {C1} give Unit = U1 OR Customer = C1, so a project of C1 in another unit also
    // matches. In intersection mode the two groups are added to the query as separate expressions
    // instead.
    if( !useIntersectionFilter ) {
      int size = queryExpressionsList.size();
      QueryExpression[] qexp = new QueryExpression[size];
      if( size > 0 ) {
        for( int expIndex = 0; expIndex < size; expIndex++ ) {
          qexp[expIndex] = queryExpressionsList.get( expIndex );
        }
        projectQuery.add( new QueryExpression( false, qexp ) );
      }
    }

    Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
    // In filter-first mode, the matches are reduced to their top projects and then expanded to all
    // sub projects. Sub projects therefore appear even when they do not match the filter
    // themselves. getSubProjects receives the negation of accessByEmployee as its third argument.
    if( !applyFilterOnSubProjects ) {
      if( projects != null ) { // Projects to filter are set explicitly
        projects = projects.filterDocuments( projectQuery );
      }
      else {
        if( all ) {
          // no filter params selected: do not filter
          return null;
        }
        else {
          // query documents from database
          projects = application.performQuery( projectQuery );
        }
      }
      // filter for top projects and expand them to all their sub projects
      projects = projectile.getTopProjects( projects );
      return consolidatedProjects.getSubProjects( projects, true, !accessByEmployee );
    }
    else {
      // In expand-first mode, chosen projects are expanded first and the filter is applied to
      // every sub project. Without chosen projects, the query matches are returned as they are,
      // with no expansion.
      if( projects != null ) {
        // filter for toplevel-Projects first
        projects = projectile.getTopProjects( projects );
        // get the successors of all filtered topprojects
        projects = consolidatedProjects.getSubProjects( projects, true, !accessByEmployee );
        // apply all filtersettings to the subprojects
        projects = projects.filterDocuments( projectQuery );
      }
      else {
        if( all ) {
          // no filter params selected: do not filter
          return null;
        }
        else {
          // query documents from database
          projects = application.performQuery( projectQuery );
        }
      }
    }

    return projects;
  }

  /**
   * Selects the jobs of the chart into a ProcessList from one of three sources, checked in order:
   * explicitly chosen jobs, jobs of the selected projects queried in packages, or one query over
   * all jobs. Occupation and employee filters apply to all three sources.
   */
  private ProcessList createProcessList( Document parameters, Hashtable documents, CollectionDocument projects, ResultPROHIR consolidatedProjects,
      ResultPROC consolidatedProcesses ) {

    ChartAccessLevel chartAccessLevel = de.norvovex.pmkernel.util.ChartUtils.getChartAccessLevels( application );

    // jobQuery uses plain field names and serves the in-memory filter of chosen jobs and the query
    // over all jobs. jobQueryJoin repeats the same conditions with a Job. prefix and is merged
    // into each project package query. jobQuery always runs without access control, jobQueryJoin
    // only when accessByEmployee is set.
    Query jobQuery = new Query();

    boolean takeEmployeeUnit = false;
    if( parameters.hasValue( "TakeEmployeeUnit" ) ) {
      takeEmployeeUnit = parameters.booleanValue( "TakeEmployeeUnit" );
    }

    // Build a query for jobs
    DocumentTemplate jobTemplate = application.getTemplate( "Job" );
    jobQuery.setDocumentType( "Job" );
    jobQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    jobQuery.setAccessControl( false );
    if( jobTemplate.hasValue( "StandbyMode" ) ) {
      jobQuery.add( Job.getStandbyExpression() );
    }

    Query jobQueryJoin = new Query();
    jobQueryJoin.setDocumentType( "Job" );
    jobQueryJoin.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    if( accessByEmployee ) {
      jobQueryJoin.setAccessControl( false );
    }
    if( jobTemplate.hasValue( "StandbyMode" ) ) {
      jobQueryJoin.add( Job.getStandbyExpression() );
    }

    QueryExpression occupationExpression = null;
    QueryExpression occupationExpressionJoin = null;

    // Now lets do the filter ...

    // OCCUPATION
    CollectionDocument occupations = (CollectionDocument)documents.get( "Occupation" );
    // The occupation filter matches any of the chosen occupations, as one equality or an OR of
    // equalities.
    if( occupations != null && occupations.getDocumentCount() != 0 ) {

      if( occupations.getDocumentCount() == 1 ) {

        // only one value is selected
        occupationExpression = Query.exp( "Occupation", "=", new Value( occupations.getDocumentLink( 0 ) ) );
        occupationExpressionJoin = Query.exp( "Job.Occupation", "=", new Value( occupations.getDocumentLink( 0 ) ) );

      }
      else {

        // multiple values are selected
        QueryExpression[] expressions = new QueryExpression[occupations.getDocumentCount()];
        QueryExpression[] expressionsJoin = new QueryExpression[occupations.getDocumentCount()];
        for( int i = 0; i < occupations.getDocumentCount(); i++ ) {

          // extract all occupationIds
          expressions[i] = Query.exp( "Occupation", "=", new Value( occupations.getDocumentLink( i ) ) );
          expressionsJoin[i] = Query.exp( "Job.Occupation", "=", new Value( occupations.getDocumentLink( i ) ) );
        }

        // and concate all occupationIds with a OR
        occupationExpression = new QueryExpression( false, expressions );
        occupationExpressionJoin = new QueryExpression( false, expressionsJoin );

      }// else
      jobQuery.add( occupationExpression );
      jobQueryJoin.add( occupationExpressionJoin );

    }// if(occupations != null && occupations.getDocumentCount() != 0)

    QueryExpression employeeExpression = null;
    QueryExpression employeeExpressionJoin = null;

    // EMPLOYEE
    // Collect all employees from units if necessary
    CollectionDocument unitEmployees = new CollectionDocumentImpl( application );
    // With TakeEmployeeUnit, the members of every chosen unit are merged into the Employee group
    // of the documents map. The map itself changes, so the lookup just below sees the merged list.
    if( takeEmployeeUnit && documents.get( "Unit" ) != null ) {

      CollectionDocument allUnits = (CollectionDocument)documents.get( "Unit" );
      for( int unitIndex = 0; unitIndex < allUnits.getDocumentCount(); unitIndex++ ) {

        Document unitDoc = allUnits.getDocument( unitIndex );
        Unit unitUtil = new Unit( unitDoc );
        CollectionDocument unitMembers = unitUtil.getMembers( true, true );
        unitEmployees.add( unitMembers, false, (byte)1 ); // add check for double
      }

      if( documents.get( "Employee" ) == null ) {
        documents.put( "Employee", unitEmployees );
      }
      else {
        // add unit's employees to employees and replace list in documents
        CollectionDocument allEmployees = (CollectionDocument)documents.get( "Employee" );
        allEmployees.add( unitEmployees, false, (byte)1 ); // check for double
        documents.put( "Employee", allEmployees );
      }
    }

    CollectionDocument employees = (CollectionDocument)documents.get( "Employee" );
    final Document userEmployeeDoc = projectile.getUser();
    final ValueList subordinates = Employee.getUnitSubordinates( userEmployeeDoc, application );

    // The employee filter matches any of the chosen employees, chosen directly or taken from
    // units.
    if( employees != null && employees.getDocumentCount() != 0 ) {

      if( employees.getDocumentCount() == 1 ) {
        // only one value is selected
        employeeExpression = Query.exp( "Employee", "=", new Value( employees.getDocumentLink( 0 ) ) );
        employeeExpressionJoin = Query.exp( "Job.Employee", "=", new Value( employees.getDocumentLink( 0 ) ) );

      }
      else {

        QueryExpression[] expressions = new QueryExpression[employees.getDocumentCount()];
        QueryExpression[] expressionsJoin = new QueryExpression[employees.getDocumentCount()];
        for( int i = 0; i < employees.getDocumentCount(); i++ ) {

          // extract all employeeIds
          expressions[i] = Query.exp( "Employee", "=", new Value( employees.getDocumentLink( i ) ) );
          expressionsJoin[i] = Query.exp( "Job.Employee", "=", new Value( employees.getDocumentLink( i ) ) );
        }

        // and concate all employees with a OR
        employeeExpression = new QueryExpression( false, expressions );
        employeeExpressionJoin = new QueryExpression( false, expressionsJoin );
      }
      jobQuery.add( employeeExpression );
      jobQueryJoin.add( employeeExpressionJoin );
    }

    // Jobs
    CollectionDocument jobs = (CollectionDocument)documents.get( "Job" );
    ProcessList processList = new ProcessList( consolidatedProjects, consolidatedProcesses );

    // Explicit jobs are filtered in memory by jobQuery and kept when there is no project
    // restriction or their Project is among the selected projects. isJobToBeAdded is not called in
    // this branch.
    if( jobs != null ) {
      jobs = jobs.filterDocuments( jobQuery );
      for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
        Document job = jobs.getDocument( i );
        if( projects == null || projects.getCollection().contains( job.getValue( "Project" ) ) ) {
          processList.addJob( job );
        }
      }

    }
    else if( projects != null ) {
      // Project conditions are split into OR packages of at most maxPackageSize expressions, so no
      // single job query carries more project terms than that. For example, a limit of 3 with
      // seven projects gives packages of 3, 3 and 1, and the lone remainder is added as its plain
      // expression.
      Vector queryPackages = new Vector();

      Vector actualQueryPackage = new Vector();
      for( int p = 0; p < projects.getDocumentCount(); p++ ) {
        DocumentLink project = projects.getDocumentLink( p );
        // extract all projectIDs
        actualQueryPackage.addElement( Query.exp( "Job.Project", "=", new Value( project ) ) );
        if( actualQueryPackage.size() == maxPackageSize ) {
          // and concate all projectIDs with a OR
          QueryExpression[] expressions = new QueryExpression[maxPackageSize];
          for( int i = 0; i < maxPackageSize; i++ ) {
            expressions[i] = (QueryExpression)actualQueryPackage.elementAt( i );
          }

          queryPackages.addElement( new QueryExpression( false, expressions ) );
          actualQueryPackage = new Vector();
        }
      }

      // add other expression
      if( actualQueryPackage.size() != 0 ) {
        if( actualQueryPackage.size() == 1 ) {
          queryPackages.addElement( actualQueryPackage.elementAt( 0 ) );
        }
        else {
          QueryExpression[] expressions = new QueryExpression[actualQueryPackage.size()];
          for( int i = 0; i < actualQueryPackage.size(); i++ ) {
            expressions[i] = (QueryExpression)actualQueryPackage.elementAt( i );
          }
          queryPackages.addElement( new QueryExpression( false, expressions ) );
        }
      }
      // for each package
      for( int i = 0; i < queryPackages.size(); i++ ) {
        // Each package query copies the occupation and employee conditions of jobQueryJoin and
        // adds the package. Jobs from all packages collect in processList, which keeps one job per
        // id.
        Query q = new Query();
        q.setDocumentType( "Job" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        if( accessByEmployee ) {
          q.setAccessControl( false );
        }

        for( int j = 0; j < jobQueryJoin.size(); j++ ) {
          q.add( jobQueryJoin.get( j ) );
        }

        q.add( (QueryExpression)queryPackages.elementAt( i ) );
        jobs = application.performQuery( q );

        for( int j = 0; j < jobs.getDocumentCount(); j++ ) {
          Document currentJob = jobs.getDocument( j );
          if( de.norvovex.pmkernel.util.ChartUtils.isJobToBeAdded( userEmployeeDoc, currentJob, subordinates, chartAccessLevel ) ) {
            processList.addJob( currentJob );
          }
        }
      }
    }
    else {
      // Without chosen jobs and without a project restriction, one query with jobQuery runs over
      // all jobs.
      jobs = application.performQuery( jobQuery );
      for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
        Document currentJob = jobs.getDocument( i );
        if( de.norvovex.pmkernel.util.ChartUtils.isJobToBeAdded( userEmployeeDoc, currentJob, subordinates, chartAccessLevel ) ) {
          processList.addJob( currentJob );
        }
      }
    }

    return processList;
  }

  /**
   * Both date bounds are optional and inclusive, and a null bound leaves that side open. Only
   * trackings with Time above zero are selected, sorted by Date ascending, which is the order
   * TTIterator receives them in.
   */
  private Query createTTQuery( DateTime start, DateTime end ) {

    // Create query for all time trackings with time > 0 in the given period
    Query ttQuery = Query.create( !accessByEmployee, "TimeTracking" );
    // The query is created with the negation of accessByEmployee and then has access control
    // turned off explicitly as well.
    ttQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    ttQuery.setAccessControl( false );

    if( start != null ) {
      ttQuery.add( Query.exp( "TimeTracking.Date", ">=", new Value( start ) ) );
    }
    if( end != null ) {
      ttQuery.add( Query.exp( "TimeTracking.Date", "<=", new Value( end ) ) );
    }

    ttQuery.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );
    ttQuery.sort( "Date", true );
    return ttQuery;
  }

  @Override
  public void setPerformingSource( String source ) {

    // Only the EmployeeChart source turns accessByEmployee on. Nothing here turns it back off, so
    // later runs on the same instance keep it.
    if( source != null && source.equals( "EmployeeChart" ) ) {
      accessByEmployee = true;
    }
  }

  @Override
  public void registerChart() {

    // Registers this class twice: under EmployeeChart with the action PerformEmployeeOccupation,
    // and under ProjectChart with PerformEmployeeOccupationChart2.
    ChartRegistry.registerChart( "EmployeeChart", "PerformEmployeeOccupation", getClass() );
    ChartRegistry.registerChart( "ProjectChart", "PerformEmployeeOccupationChart2", getClass() );
  }

  public byte getType() {

    return 2;
  }

  @Override
  public DocumentTemplate[] createReportSamples() {

    // Sample templates in a fixed order: SumJob, SumProcess, Single and the figures table.
    DocumentTemplate[] samples = new DocumentTemplate[4];
    samples[0] = application.getTemplate( chartDocumentType + "SumJob" );
    samples[1] = application.getTemplate( chartDocumentType + "SumProcess" );
    samples[2] = application.getTemplate( chartDocumentType + "Single" );
    samples[3] = application.getTemplate( figureType );
    return samples;
  }

  /**
   * Holds the selected jobs by job id together with the two consolidation results. ResultData and
   * TTIterator use it to find a tracking's job, that job's project document and its process
   * without further queries.
   */
  private class ProcessList {

    private ResultPROHIR consolidatedProjects;
    private ResultPROC consolidateProcesses;
    private Map jobs = new HashMap();

    public ProcessList( ResultPROHIR consolidatedProjects, ResultPROC consolidatedProcesses ) {

      this.consolidatedProjects = consolidatedProjects;
      this.consolidateProcesses = consolidatedProcesses;
    }

    /**
     * The Job field is the map key, so adding a job whose id is already present replaces the
     * earlier document.
     */
    public void addJob( Document job ) {

      jobs.put( job.stringValue( "Job" ), job );
    }

    public boolean containsJob( String jobId ) {

      return jobs.containsKey( jobId );
    }

    public Document getJob( String jobId ) {

      return (Document)jobs.get( jobId );
    }

    public de.norvovex.pmkernel.Process getProcess( String processId ) {

      return consolidateProcesses.getProcess( processId );
    }

    /**
     * Looks the project up by the first key of the job's Project link in the consolidated
     * hierarchy. It returns null when the job has no project link or the hierarchy does not
     * contain that project.
     */
    public Document getProject( Document job ) {

      DocumentLink projectLink = job.documentLinkValue( "Project" );
      if( projectLink != null ) {
        String projectId = projectLink.getKey( 0 );
        if( consolidatedProjects.getProject( projectId ) != null )
          return consolidatedProjects.getProject( projectId ).getDocument();
        else
          return null;
      }
      else
        return null;
    }

    public Set getJobIds() {

      return jobs.keySet();
    }
  }

  /**
   * Collects sum and detail rows in TreeMaps keyed by compound caption and id keys, so each key
   * yields exactly one row and rows come out in caption order. getSumRow and getDetailRow create
   * rows on first use, prefillSumRow fills a new sum row's fixed fields once, and TTIterator then
   * adds the tracked values.
   */
  private class ResultData {

    private SortedMap sumRows = new TreeMap();
    private SortedMap detailRows = new TreeMap();
    private String sumRowDocumentType;
    private String detailRowDocumentType;
    private ProcessList processList;
    private boolean jobDetail;

    public ResultData( String sumRowDocumentType, String detailRowDocumentType, ProcessList processList, boolean jobDetail,
        boolean showJobWithoutTrackedTime, DateTime beginDate, DateTime endDate, ComputationCache computationCache ) {

      this.sumRowDocumentType = sumRowDocumentType;
      this.detailRowDocumentType = detailRowDocumentType;
      this.processList = processList;
      this.jobDetail = jobDetail;

      // Pre-creating a sum row for every selected job makes jobs without tracked time appear. In
      // process mode several jobs share one row, and the planned dates and JobClosed set below are
      // overwritten per job, so the row keeps those of the job iterated last from the job map.
      if( showJobWithoutTrackedTime ) {

        Date begin = beginDate != null ? beginDate.getTime() : null;
        Date end = endDate != null ? endDate.getTime() : null;

        Iterator i = processList.getJobIds().iterator();
        while( i.hasNext() ) {
          String jobId = (String)i.next();
          Document job = processList.getJob( jobId );
          DocumentLink jobLink = job.createDocumentLink();
          DocumentLink occupationLink = job.documentLinkValue( "Occupation" );
          DocumentLink employeeLink = job.documentLinkValue( "Employee" );
          Document project = processList.getProject( job );
          DocumentLink projectLink = null;
          DocumentLink topProjectLink = null;
          if( project != null ) {
            projectLink = project.createDocumentLink();
            topProjectLink = project.documentLinkValue( "TopProject" );
          }
          Document sumRow = getSumRow( jobId );
          prefillSumRow( sumRow, jobId, begin, end, job, project, jobLink, employeeLink, occupationLink, projectLink, topProjectLink, computationCache );

          sumRow.setValue( "PlannedBegin", job.getValue( "BeginDatePlanning" ) );
          sumRow.setValue( "PlannedEnd", job.getValue( "EndDatePlanning" ) );

          sumRow.setValue( "JobClosed", job.getValue( "Closed" ) );

        }

      }

    }

    /**
     * Fills the fixed fields of a sum row only while it is still new, so calling it for every
     * tracking of the same row does the work just once.
     */
    public void prefillSumRow( Document sumRow, String jobId, Date begin, Date end, Document job, Document project, DocumentLink jobLink,
        DocumentLink employeeLink, DocumentLink occupationLink, DocumentLink projectLink, DocumentLink topProjectLink, ComputationCache computationCache ) {

      String type = "Job";
      String typeCaption = "JobCaption";
      if( sumRow.getType().equals( "EmployeeOccupationSumProcess" ) ) {
        type = "Process";
        typeCaption = "ProcessCaption";
      }
      // A row counts as new when its Job or Process field is empty, and, if the template has the
      // matching caption field, that caption is empty as well.
      boolean newSumRow = sumRow.getValue( type ).isNull();
      if( sumRow.hasValue( typeCaption ) ) {
        newSumRow = sumRow.getValue( type ).isNull() && sumRow.getValue( typeCaption ).isNull();
      }

      if( newSumRow ) {

        String processId = job.stringValue( "ProcessId" );
        // The process link is built from the job's ProcessId in the Default datastore, and
        // ProcessCaption is taken from this link.
        DocumentLink processLink = new DocumentLink( ".", "Default", "Process", new Value( processId ) );
        if( project != null ) {
          sumRow.setValue( "TopProject", topProjectLink );
          sumRow.setValue( "Project", projectLink );
        }
        if( jobDetail ) {
          sumRow.setValue( "Job", jobLink );
        }
        else {
          sumRow.setValue( "Process", processLink );
        }
        sumRow.setValue( "Occupation", occupationLink );
        copyValue( project, sumRow, "CostCenter", "CostCenter" );
        copyValue( project, sumRow, "Unit", "Unit" );
        if( showCaptionFields ) {
          if( project != null ) {
            sumRow.setValue( "ProjectCaption", application.getCaption( projectLink, false ) );
            sumRow.setValue( "TopProjectCaption", application.getCaption( topProjectLink, false ) );
          }
          if( jobDetail ) {
            sumRow.setValue( "JobCaption", application.getCaption( jobLink, false ) );
          }
          else {
            sumRow.setValue( "ProcessCaption", application.getCaption( processLink, false ) );
          }
          sumRow.setValue( "OccupationCaption", application.getCaption( occupationLink, false ) );
        }

        // Set Employee
        if( !jobDetail ) { // show all Employees
          // Process rows list the employee of every job the consolidated process contains, not
          // only the selected jobs. PlannedTime adds each job's planned time within the window,
          // and AllPlannedTime and AllActualTime add each job's totals. Employee captions are
          // joined with line breaks.
          de.norvovex.pmkernel.Process process = processList.getProcess( processId );

          // Add employees of all jobs of the process
          EntityList jobs = process.getJobs();
          String caption = "";
          for( int i = 0; i < jobs.size(); i++ ) {

            JobDocument currentJob = (JobDocument)jobs.get( i );
            DocumentLink currentEmployeeLink = currentJob.getDocument().documentLinkValue( "Employee" );
            sumRow.collectionValue( "Employees" ).add( new Value( currentEmployeeLink ) );
            if( showCaptionFields ) {
              if( i > 0 ) {
                caption += "\n";
              }
              caption += application.getCaption( currentEmployeeLink, false );
            }

            // For example, with begin set and end null, the window runs from begin to the job's
            // planned end; see getPlannedTime.
            double plannedTime = getPlannedTime( currentJob, begin, end, computationCache );
            addValue( sumRow, "PlannedTime", plannedTime );
            if( sumRow.hasValue( "NormalizedTime" ) ) {

            }

            double plannedTimeTotal = currentJob.getEstimatedTime();
            addValue( sumRow, "AllPlannedTime", plannedTimeTotal );

            double actualTimeTotal = currentJob.getActualTime();
            addValue( sumRow, "AllActualTime", actualTimeTotal );
          }
          if( showCaptionFields ) {
            sumRow.setValue( "EmployeeCaption", caption );
          }

        }
        else {
          // Job rows take the employee, the planned time within the window and the estimated and
          // actual totals from this single job.
          sumRow.setValue( "Employee", employeeLink );
          if( showCaptionFields ) {
            sumRow.setValue( "EmployeeCaption", application.getCaption( employeeLink, false ) );
          }
          de.norvovex.pmkernel.Job jobEntity = new JobDocument( job );
          double plannedTime = getPlannedTime( jobEntity, begin, end, computationCache );
          sumRow.setValue( "PlannedTime", plannedTime );
          double plannedTimeTotal = jobEntity.getEstimatedTime();
          sumRow.setValue( "AllPlannedTime", plannedTimeTotal );
          double actualTimeTotal = jobEntity.getActualTime();
          sumRow.setValue( "AllActualTime", actualTimeTotal );
          if( sumRow.hasValue( "NormalizedTime" ) ) {

          }
        }

      }

    }

    /**
     * Appends rows in TreeMap key order: sum rows to the first collection and detail rows to the
     * second.
     */
    public void fillReport( CollectionDocument reportDataSum, CollectionDocument reportDataDetail ) {

      Iterator sumIterator = sumRows.values().iterator();
      while( sumIterator.hasNext() ) {
        reportDataSum.addDocument( (Document)sumIterator.next() );
      }

      Iterator detailIterator = detailRows.values().iterator();
      while( detailIterator.hasNext() ) {
        reportDataDetail.addDocument( (Document)detailIterator.next() );
      }
    }

    /**
     * Returns the row for the job's key, creating and storing a new row of the sum type on first
     * use. Several jobs of one process share the same row in process mode because their keys are
     * equal.
     */
    public Document getSumRow( String jobId ) {

      Comparable key = createSumRowKey( jobId, false );
      Document row = null;
      if( key != null ) {
        row = (Document)sumRows.get( key );
        if( row == null ) {
          row = application.create( sumRowDocumentType );
          sumRows.put( key, row );
        }
      }
      return row;
    }

    /**
     * Returns the detail row for the job, date and period index, creating it on first use.
     */
    public Document getDetailRow( String jobId, DateTime date, int periodIndex ) {

      Comparable key = createDetailRowKey( jobId, date, periodIndex );
      Document row = (Document)detailRows.get( key );
      if( row == null ) {
        row = application.create( detailRowDocumentType );
        detailRows.put( key, row );
      }
      return row;
    }

    /**
     * The key orders rows by top project caption and id, then project caption and id, then process
     * caption and id, and in job detail mode or with forceDetail also by job caption and id. Each
     * caption is followed by its id, so items with equal captions still get separate rows. A
     * project without TopProject counts as its own top project, and a job without project gets
     * empty strings.
     */
    private Comparable createSumRowKey( String jobId, boolean forceDetail ) {

      Document job = processList.getJob( jobId );

      String jobCaption = null;
      if( jobDetail || forceDetail ) {
        jobCaption = application.getCaption( job.createDocumentLink(), false );
      }
      String processId = "";
      if( !job.getValue( "ProcessId" ).isNull() ) {
        processId = job.stringValue( "ProcessId" );
      }
      DocumentLink processLink = new DocumentLink( ".", "Default", "Process", new Value( processId ) );
      String processCaption = application.getCaption( processLink, false );

      Document project = processList.getProject( job );
      String projectCaption = "";
      String projectId = "";
      String topProjectCaption = "";
      String topProjectId = "";
      if( project != null ) {
        projectCaption = application.getCaption( project.createDocumentLink() );
        projectId = project.stringValue( "Project" );
        if( !project.getValue( "TopProject" ).isNull() ) {
          DocumentLink topProjectLink = project.documentLinkValue( "TopProject" );
          topProjectCaption = application.getCaption( topProjectLink );
          topProjectId = topProjectLink.getKey( 0 );
        }
        else {
          topProjectCaption = projectCaption;
          topProjectId = project.stringValue( "Project" );
        }
      }

      Comparable key = null;
      if( jobDetail || forceDetail ) {
        key = new SimpleCompoundComparable( topProjectCaption, topProjectId, projectCaption, projectId, processCaption, processId, jobCaption, jobId );
      }
      else {
        key = new SimpleCompoundComparable( topProjectCaption, topProjectId, projectCaption, projectId, processCaption, processId );
      }
      return key;
    }

    /**
     * Detail rows sort by tracking date, then period index, then the job-level sum key.
     * forceDetail keeps jobs of one process apart even in process mode. Two trackings of the same
     * job on the same date and index share one row, and the later one overwrites its values.
     */
    private Comparable createDetailRowKey( String jobId, DateTime date, int periodIndex ) {

      return new SimpleCompoundComparable( date.getTime(), new Integer( periodIndex ), createSumRowKey( jobId, true ) );
    }
  }

  /**
   * Query callback called once per matching time tracking, in date order. It skips trackings of
   * jobs outside processList, adds the tracked time to the job's sum row, and writes one detail
   * row per tracking or per period.
   */
  private class TTIterator extends QueryResultIterator {

    private ProcessList processList;
    private ResultData result;
    private Map hoursPerDayByEmployee = new HashMap();
    private ComputationCache computationCache;

    public TTIterator( Application application, Query query, ProcessList processList, ResultData resultData, ResultPROHIR consolidatedProjects, boolean jobDetail,
        ComputationCache computationCache ) {

      super( application, query );
      this.processList = processList;
      this.result = resultData;
      this.computationCache = computationCache;
    }

    /**
     * Working hours per day per employee id, cached for the whole iteration. A calendar value of
     * zero or less, or any failure while loading the employee or its calendar, gives 8, so the
     * division in iterateImpl never uses zero. For example, 7.5 hours per day turn 6 tracked hours
     * into 0.8 person-days.
     */
    private double getHoursPerDay( DocumentLink employeeLink ) {

      String employeeId = employeeLink.getKey( 0 );
      Double hoursPerDay = (Double)hoursPerDayByEmployee.get( employeeId );
      if( hoursPerDay == null ) {
        try {
          Document employee = application.getDocument( employeeLink );
          Employee empUtil = new Employee( employee );
          Calendar calendar = empUtil.getCalendar();
          double workingHours = calendar.getWorkingHoursDay();
          hoursPerDay = new Double( workingHours <= 0 ? 8 : workingHours );
        }
        catch( Exception ex ) {
          hoursPerDay = new Double( 8 );
        }
        hoursPerDayByEmployee.put( employeeId, hoursPerDay );
      }
      return hoursPerDay;
    }

    /*
     * (non-Javadoc)
     * @see com.infodesire.v20.datastore.QueryResultIterator#iterateImpl(com.infodesire.v20.document.Document)
     */
    public boolean iterateImpl( Document timeTracking ) {

      // Start and End are read from the chart parameters for every tracking and turned into Date
      // values, or null when unset. They bound the planned time computed in prefillSumRow.
      Date begin = null;
      if( !EmployeeOccupation.this.parameters().getValue( "Start" ).isNull() ) {
        begin = EmployeeOccupation.this.parameters().dateValue( "Start" ).getTime();
      }
      Date end = null;
      if( !EmployeeOccupation.this.parameters().getValue( "End" ).isNull() ) {
        end = EmployeeOccupation.this.parameters().dateValue( "End" ).getTime();
      }
      return iterateImpl( timeTracking, begin, end, computationCache );
    }

    public boolean iterateImpl( Document timeTracking, Date begin, Date end, ComputationCache computationCache ) {

      String jobId = timeTracking.stringValue( "Job" );
      DateTime date = timeTracking.dateValue( "Date" );

      // Trackings of jobs not in processList are ignored, and returning true keeps the iteration
      // going.
      if( processList.containsJob( jobId ) ) {

        Document sumRow = result.getSumRow( jobId );
        // A missing sum row only skips this tracking.
        if( sumRow == null )
          return true;

        Document job = processList.getJob( jobId );
        DocumentLink jobLink = job.createDocumentLink();
        DocumentLink occupationLink = job.documentLinkValue( "Occupation" );
        DocumentLink employeeLink = job.documentLinkValue( "Employee" );
        Document project = processList.getProject( job );
        DocumentLink projectLink = null;
        DocumentLink topProjectLink = null;
        if( project != null ) {
          projectLink = project.createDocumentLink();
          topProjectLink = project.documentLinkValue( "TopProject" );
        }

        // Called for every tracking, but it fills only a row that is still new. The first tracking
        // of a job or process therefore sets the links, captions and planned figures.
        result.prefillSumRow( sumRow, jobId, begin, end, job, project, jobLink, employeeLink, occupationLink, projectLink, topProjectLink, computationCache );

        // Set dates of sumRow
        copyMinDate( job, sumRow, "BeginDatePlanning", "PlannedBegin" );
        // PlannedEnd keeps the latest planned end, as PlannedBegin above keeps the earliest.
        // ActualBegin and ActualEnd track the earliest and latest tracking date, and JobClosed the
        // latest close date.
        copyMaxDate( job, sumRow, "EndDatePlanning", "PlannedEnd" );
        double timeHours = timeTracking.doubleValue( "Time" );
        // Tracked hours divided by the job employee's working hours per day, for example 6 / 7.5 =
        // 0.8.
        double timePd = timeHours / getHoursPerDay( employeeLink );
        addValue( sumRow, "Time", timeHours );
        addValue( sumRow, "Time[Pd]", timePd );
        copyMinDate( timeTracking, sumRow, "Date", "ActualBegin" );
        copyMaxDate( timeTracking, sumRow, "Date", "ActualEnd" );
        copyMaxDate( job, sumRow, "Closed", "JobClosed" );

        // Normalized time is summed into the sum row only when the row has the NormalizedTime
        // field.
        TimeTracking timeTrackingUtil = new TimeTracking( timeTracking );
        if( sumRow.hasValue( "NormalizedTime" ) ) {
          double normTime = timeTrackingUtil.getNormalizedTime();
          addValue( sumRow, "NormalizedTime", normTime );

        }
        // Detailed view, dependent on param

        if( showTimePeriods ) {
          // One detail row per period, each with the period's hours, text, note, customer and
          // occupation. The optional internal note and location follow the configuration flags.
          int periodCount = timeTrackingUtil.getPeriodCount();
          for( int i = 0; i < periodCount; i++ ) {
            DependentTimePeriod period = timeTrackingUtil.getDependentPeriod( i );
            Document detailRow = result.getDetailRow( jobId, date, i );
            fillTimeTrackingData( detailRow, project, projectLink, topProjectLink, date, jobLink, employeeLink, occupationLink );
            detailRow.setValue( "Time", period.getHours() );
            detailRow.setValue( "Period", period.toString( (byte)0 ) );
            detailRow.setValue( "TTComment", period.getNote() );
            if( showInternalNoteField ) {
              detailRow.setValue( "TTInternalComment", period.getInternalNote() );
            }
            if( showLocation ) {
              detailRow.setValue( "TTLocation", period.getLocation() );
            }
            detailRow.setValue( "TTCustomer", period.getCustomer() );
            detailRow.setValue( "TTOccupation", period.getOccupation() );
            if( detailRow.hasValue( "NormalizedTime" ) ) {
              // Uses the period's normalized time when it is present and the compareTo check shown
              // is false. Otherwise the period's plain hours are written.
              if( period.getNormalizedTime() != null && !period.getNormalizedTime().compareTo( (byte)0, new Value( (byte)2 ) ) ) {
                detailRow.setValue( "NormalizedTime", period.getNormalizedTime() );
              }
              else {
                detailRow.setValue( "NormalizedTime", period.getHours() );
              }
            }
          }
        }
        else {
          // One detail row per tracking: Time is the tracking's hours and Period the raw Times
          // text. Note and internal note are written only when present. Locations of all periods
          // are joined with line breaks, using empty text for a missing location.
          Document detailRow = result.getDetailRow( jobId, date, 0 );
          fillTimeTrackingData( detailRow, project, projectLink, topProjectLink, date, jobLink, employeeLink, occupationLink );
          detailRow.setValue( "Time", timeHours );
          detailRow.setValue( "Period", timeTracking.stringValue( "Times" ) );
          String note = timeTrackingUtil.getNote();
          if( note != null ) {
            detailRow.setValue( "TTComment", note );
          }
          if( showInternalNoteField ) {
            String internalNote = timeTrackingUtil.getInternalNote();
            if( internalNote != null ) {
              detailRow.setValue( "TTInternalComment", internalNote );
            }
          }
          if( showLocation ) {
            StringBuffer locations = new StringBuffer();
            for( int p = 0; p < timeTrackingUtil.getPeriodCount(); p++ ) {
              String location = timeTrackingUtil.getLocation( p );
              if( p > 0 )
                locations.append( "\n" );
              locations.append( location == null ? "" : location );
            }
            detailRow.setValue( "TTLocation", new Value( locations.toString() ) );
          }
          if( detailRow.hasValue( "NormalizedTime" ) ) {
            detailRow.setValue( "NormalizedTime", timeTrackingUtil.getNormalizedTime() );
          }

        }
      }
      return true;
    }

    /**
     * Sets the link fields common to all detail rows, plus the weekday name of the tracking date.
     * Project and TopProject are left empty when the job has no project in the consolidated
     * hierarchy. Captions are added when caption fields are on.
     */
    private void fillTimeTrackingData( Document detailRow, Document project, DocumentLink projectLink, DocumentLink topProjectLink, DateTime date,
        DocumentLink jobLink, DocumentLink employeeLink, DocumentLink occupationLink ) {

      // Set fields which are common to all timetrackings
      if( project != null ) {
        detailRow.setValue( "TopProject", topProjectLink );
        detailRow.setValue( "Project", projectLink );
      }
      detailRow.setValue( "Date", date );
      detailRow.setValue( "Weekday", DateUtils.getWeekDayName( date, true, application ) );
      detailRow.setValue( "Job", jobLink );
      detailRow.setValue( "Employee", employeeLink );
      detailRow.setValue( "Occupation", occupationLink );

      copyValue( project, detailRow, "Unit", "Unit" );

      if( showCaptionFields ) {
        if( project != null ) {
          detailRow.setValue( "ProjectCaption", application.getCaption( projectLink, false ) );
          detailRow.setValue( "TopProjectCaption", application.getCaption( topProjectLink, false ) );
        }
        detailRow.setValue( "JobCaption", application.getCaption( jobLink, false ) );
        detailRow.setValue( "EmployeeCaption", application.getCaption( employeeLink, false ) );
        detailRow.setValue( "OccupationCaption", application.getCaption( occupationLink, false ) );
      }
    }

    /**
     * Writes the source date when the target field exists and is empty or later than the source. A
     * null source date changes nothing.
     */
    private void copyMinDate( Document sourceDocument, Document targetDocument, String sourceField, String targetField ) {

      if( targetDocument.hasValue( targetField ) ) {
        DateTime sourceDate = sourceDocument.dateTimeValue( sourceField );
        if( sourceDate != null ) {
          DateTime targetDate = targetDocument.dateTimeValue( targetField );
          if( targetDate == null || sourceDate.compare( targetDate ) < 0 ) {
            targetDocument.setValue( targetField, sourceDate );
          }
        }
      }
    }

    /**
     * Mirror of copyMinDate that keeps the later date.
     */
    private void copyMaxDate( Document sourceDocument, Document targetDocument, String sourceField, String targetField ) {

      if( targetDocument.hasValue( targetField ) ) {
        DateTime sourceDate = sourceDocument.dateTimeValue( sourceField );
        if( sourceDate != null ) {
          DateTime targetDate = targetDocument.dateTimeValue( targetField );
          if( targetDate == null || sourceDate.compare( targetDate ) > 0 ) {
            targetDocument.setValue( targetField, sourceDate );
          }
        }
      }
    }
  }

  /**
   * Both bounds null gives the job's whole planned time. A single missing bound is replaced by the
   * job's planned begin or end before the windowed planned time is computed.
   */
  private static double getPlannedTime( de.norvovex.pmkernel.Job job, Date begin, Date end, ComputationCache computationCache ) {

    if( begin == null && end == null ) {
      return job.getPlannedTime();
    }
    if( begin == null ) {
      begin = job.getBeginDatePlanning();
    }
    if( end == null ) {
      end = job.getEndDatePlanning();
    }
    return job.getPlannedTime( begin, end, computationCache, false );
  }

  @Override
  public boolean isDesigneableReport() {

    return true;
  }

  /**
   * A null source document changes nothing, and only fields the target has are written.
   */
  private static void copyValue( Document sourceDocument, Document targetDocument, String sourceField, String targetField ) {

    if( sourceDocument == null )
      return;
    if( targetDocument.hasValue( targetField ) ) {
      targetDocument.setValue( targetField, sourceDocument.getValue( sourceField ) );
    }
  }

  /**
   * Adds value to the field's current number when the document has the field. For example, Time
   * 3.5 plus 2 becomes 5.5.
   */
  private static void addValue( Document document, String field, double value ) {

    if( document.hasValue( field ) ) {
      document.setValue( field, document.doubleValue( field ) + value );
    }
  }

  /**
   * Builds the yearly figures table for the employee named in the input links. It returns null
   * when no Employee link loads, when AddFigures has no value, or when report creation fails with
   * a logged ParseException.
   */
  private FormatingReport getUtilization( Document parameters, ValueList inputData ) {

    Document employee = null;
    // With several Employee links, the last one that loads is used. A failing load keeps the
    // employee found before it.
    for( int i = 0; i < inputData.size(); i++ ) {
      DocumentLink link = inputData.get( i ).documentLinkValue();
      if( link.getType().equals( "Employee" ) ) {
        link.setAccessControl( false );
        try {
          employee = application.getDocument( link );
        }
        catch( Exception ex ) {
          // assume employee not accessible
        }
      }
    }

    if( employee == null ) {
      // No utilization report for non-employee charts
      return null;
    }

    // Only whether AddFigures has a value is checked; the value itself is not read.
    if( !parameters.hasValue( "AddFigures" ) ) {
      return null;
    }
    ComputationCache computationCache = ComputationCache.getInstance( application );
    TimeTrackingCache timeTrackingCache = new TimeTrackingCache();
    // The window starts on the 1st of January of the year held by a new DateTime and ends one year
    // later. All figures cover that year, independent of the chart's Start and End.
    DateTime begin = new DateTime();
    begin.setMidnight( false );
    begin.set( java.util.Calendar.DATE, 1 );
    begin.set( java.util.Calendar.MONTH, java.util.Calendar.JANUARY );
    final DateTime end = new DateTime( begin );
    end.add( java.util.Calendar.YEAR, 1 );
    final Date beginDate = begin.getTime();
    final Date endDate = end.getTime();

    OutputFormat format = OutputFormat.DEFAULT;
    try {
      if( !parameters.getValue( "Display" ).isNull() ) {
        format = OutputFormat.forName( parameters.stringValue( "Display" ) );
        if( format == OutputFormat.CHART )
          format = OutputFormat.DEFAULT;
      }
    }
    catch( ClassNotFoundException ex ) {
      application.log( ex );
      format = OutputFormat.DEFAULT;
    }
    String urlBase = null;
    if( application instanceof ServletApplication ) {
      urlBase = ( (ServletApplication)application ).getServletURL();
    }
    else {
      urlBase = "" + application.getSystemProperty( "ApplicationURL" );
    }
    ReportDefinition reportDefinition = getReportDefinition( figureType, chartParameters );
    reportDefinition.setTemplate( createChartTemplate( application.create( figureType ) ) );
    reportDefinition.setDocumentType( figureType );
    CollectionDocument reportData = new CollectionDocumentImpl( application );

    double utilizationPlanned = 0.0d; // Planned Time from Projects in all Days in the year
    double remainingVacationLastYear = 0.0d; // Remaining Vacation of last year, can be negative
    double entitlementVacationThisYear = 0.0d; // Cumulated Vacation for chart year.
    double takenVacation = 0.0d;
    double remainingVacation = 0.0d;
    double sickness = 0.0d;
    double specialVacation = 0.0d;
    double trackedTime = 0.0d; // Tracked Time in the chart year
    double diffPlannedTracked = 0.0d;
    double utilizationPercent = 0.0d;

    // Hours per day come from the employee calendar, or 8 when there is no calendar or it reports
    // 0. The value converts hour totals into days for the table.
    double hoursPerDay = 8;

    de.norvovex.pmkernel.Employee employeeEntity = new EmployeeDocument( employee );
    de.norvovex.pmkernel.Calendar calendar = employeeEntity.getCalendar();
    if( calendar != null ) {
      hoursPerDay = calendar.getWorkingHoursDay();
    }
    if( hoursPerDay == 0 ) {
      hoursPerDay = 8;
    }

    // #######
    // step 1 Calculation of the values
    // #######

    // Calculate planned time
    DateList plannedTimesList = employeeEntity.findPlannedWorkingTimes( beginDate, endDate, computationCache );
    // Planned working hours summed over the year window.
    utilizationPlanned = plannedTimesList.sum( beginDate, endDate );

    // Calculate all the stops
    // Vacation
    DateList vacationsList = employeeEntity.findAbsences( beginDate, endDate, WorkingTimeType.HOLIDAY );
    // Sickness
    DateList sicknessList = employeeEntity.findAbsences( beginDate, endDate, WorkingTimeType.SICKNESS );
    // Special time off, i.e. funeral
    DateList specialList = employeeEntity.findAbsences( beginDate, endDate, WorkingTimeType.SPECIAL_VACATION );

    // sum all the stops
    for( Iterator iteratorVac = DateUtils.iterator( beginDate, endDate, java.util.Calendar.DATE, 1 ); iteratorVac.hasNext(); ) {
      // Each absence list is read day by day across the year, and the durations of the days found
      // are summed into hours.
      Date date = (Date)iteratorVac.next();
      WorkingTime absence = (WorkingTime)vacationsList.get( date );
      if( absence != null ) {
        takenVacation += absence.getDuration();
      }
    }

    for( Iterator iteratorSick = DateUtils.iterator( beginDate, endDate, java.util.Calendar.DATE, 1 ); iteratorSick.hasNext(); ) {
      Date date = (Date)iteratorSick.next();
      WorkingTime absence = (WorkingTime)sicknessList.get( date );
      if( absence != null ) {
        sickness += absence.getDuration();
      }
    }
    for( Iterator iteratorSpecial = DateUtils.iterator( beginDate, endDate, java.util.Calendar.DATE, 1 ); iteratorSpecial.hasNext(); ) {
      Date date = (Date)iteratorSpecial.next();
      WorkingTime absence = (WorkingTime)specialList.get( date );
      if( absence != null ) {
        specialVacation += absence.getDuration();
      }
    }

    // Available hours are planned hours minus vacation, sickness and special leave. For example,
    // 1760 − 240 − 40 − 0 = 1480.
    diffPlannedTracked = utilizationPlanned - takenVacation - sickness - specialVacation;

    // Calculate tracked time from beginning of year to end (beginDate - endDate are defined above)
    // given in hours

    Set jobs = employeeEntity.getJobs();
    // Tracked time counts only jobs flagged as relevant for utilization.
    Iterator iteratorJobs = jobs.iterator();
    while( iteratorJobs.hasNext() ) {
      de.norvovex.pmkernel.Job job = (de.norvovex.pmkernel.Job)iteratorJobs.next();
      if( job.getIsRelevantForUtilization() ) {
        double trackedTimeJob = job.findTrackedTime( beginDate, endDate, timeTrackingCache );
        trackedTime += trackedTimeJob;
      }
    }
    // Percent is tracked time over available hours times 100, for example 1332 / 1480 × 100 = 90.
    // It stays 0 when the available hours are 0.
    if( diffPlannedTracked != 0 ) {
      utilizationPercent = ( trackedTime / diffPlannedTracked ) * 100;
    }

    Employee empUtil = new Employee( employee );
    // Calculate gain vacation for whole year
    try {
      // A failure here is logged and leaves the entitlement at 0.
      entitlementVacationThisYear = empUtil.getYearlyVacation( begin, application );
    }
    catch( DatastoreException ex ) {
      application.log( ex );
    }
    // Calculate remaining vacation of last year

    try {
      double time = 0.0d;
      // sum up the holiday account changes
      Vector taChanges = empUtil.calculateHoliday( begin, true );
      // The Amount values of the holiday account changes returned for begin are summed. This
      // year's entitlement is then subtracted to give the remaining vacation of the previous year,
      // which stays 0 on a failure.
      for( int i = 0; i < taChanges.size(); i++ ) {
        Document taChange = (Document)taChanges.elementAt( i );
        time += taChange.doubleValue( "Amount" );
      }// for
      remainingVacationLastYear = time - entitlementVacationThisYear;
    }
    catch( InvalidDateException ex ) {
      application.log( ex );
    }
    catch( DatastoreException ex ) {
      application.log( ex );
    }

    // Remaining Vacation is cumluated Vacation - taken Vacation
    remainingVacation = entitlementVacationThisYear - ( takenVacation / hoursPerDay );

    // ##################
    // Step 2 Filling the ReportData with the values
    // ##################

    Document lineDoc = application.create( figureType );
    // Ten figure rows are added in a fixed order. Hour sums are divided by hoursPerDay, while the
    // two vacation balances, the entitlement and the percentage are written as computed. Remaining
    // vacation is the entitlement minus the taken vacation hours divided by hoursPerDay, for
    // example 30 − 80 / 8 = 20.
    lineDoc.setValue( "NameFigure", application.getCaption( "Chart", "Utilization Planned" ) );
    lineDoc.setValue( "Figure", utilizationPlanned / hoursPerDay );
    reportData.addDocument( lineDoc );

    lineDoc = application.create( figureType );
    lineDoc.setValue( "NameFigure", application.getCaption( "Chart", "Remaining Vacation Last Year" ) );
    lineDoc.setValue( "Figure", remainingVacationLastYear );
    reportData.addDocument( lineDoc );

    lineDoc = application.create( figureType );
    lineDoc.setValue( "NameFigure", application.getCaption( "Chart", "Entitlement Vacation This Year" ) );
    lineDoc.setValue( "Figure", entitlementVacationThisYear );
    reportData.addDocument( lineDoc );

    lineDoc = application.create( figureType );
    lineDoc.setValue( "NameFigure", application.getCaption( "Chart", "Taken Vacation" ) );
    lineDoc.setValue( "Figure", takenVacation / hoursPerDay );
    reportData.addDocument( lineDoc );

    lineDoc = application.create( figureType );
    lineDoc.setValue( "NameFigure", application.getCaption( "Chart", "Remaining vacation" ) );
    lineDoc.setValue( "Figure", remainingVacation );
    reportData.addDocument( lineDoc );

    lineDoc = application.create( figureType );
    lineDoc.setValue( "NameFigure", application.getCaption( "Chart", "Sickness" ) );
    lineDoc.setValue( "Figure", sickness / hoursPerDay );
    reportData.addDocument( lineDoc );

    lineDoc = application.create( figureType );
    lineDoc.setValue( "NameFigure", application.getCaption( "Chart", "SpecialVacation" ) );
    lineDoc.setValue( "Figure", specialVacation / hoursPerDay );
    reportData.addDocument( lineDoc );

    lineDoc = application.create( figureType );
    lineDoc.setValue( "NameFigure", application.getCaption( "Chart", "Actual Utilization Until Chart End" ) );
    lineDoc.setValue( "Figure", trackedTime / hoursPerDay );
    reportData.addDocument( lineDoc );

    lineDoc = application.create( figureType );
    lineDoc.setValue( "NameFigure", application.getCaption( "Chart", "Difference Utilization" ) );
    lineDoc.setValue( "Figure", diffPlannedTracked / hoursPerDay );
    reportData.addDocument( lineDoc );

    lineDoc = application.create( figureType );
    lineDoc.setValue( "NameFigure", application.getCaption( "Chart", "Utilization in Percent" ) );
    lineDoc.setValue( "Figure", utilizationPercent );
    reportData.addDocument( lineDoc );

    FormatingReport report = null;
    try {
      // A ParseException is logged and leaves report null, so evaluate adds no utilization part.
      report = (FormatingReport)Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
    }
    catch( ParseException ex ) {
      application.log( ex );
    }
    return report;
  }

}
