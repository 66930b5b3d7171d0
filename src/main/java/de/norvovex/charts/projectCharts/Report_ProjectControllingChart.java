/*
 * Builds a project controlling report: for each selected top-level project it gathers time
 * trackings, billed invoice lines, fixed-price invoices and offers, cost documents and budgets,
 * and sorts them into monthly buckets (categories 0–5) and whole-period buckets (categories 6–11).
 * evaluate drives the run. fillReportDocuments resets two shared TreeMaps, then putLine,
 * getBilledTime, getCosts and getBudgets all write into them before arrangeReportLayout or
 * arrangeTerseReportLayout turns the map into ProjectControlling documents. In verbose mode each
 * project becomes its own formatted report, with a header table from createHeader and a signature
 * footer from createFooter, joined in a CompoundReport. In terse mode one summary line per project
 * is collected, sorted and closed by a grand total line. The instance fields begin, end,
 * showDetailedCostTypes and both maps are set during evaluate and read by the helpers, so the
 * helpers only give meaningful results inside an evaluate call.
 */
package de.norvovex.charts.projectCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.FormatterException;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChart_SkillMatrix_Filter;
import de.norvovex.project.Drive;
import de.norvovex.project.ItemSheet;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Travel;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * 
 * Project Controlling.
 * 
 */
public class Report_ProjectControllingChart extends AbstractReportBasedChart
{

  /**
   * One name serves as registry key, template name and document type of every line document
   * created with application.create("ProjectControlling"), so the template and the created lines
   * must keep using the same string.
   */
  private static final String chartDocumentType                  = "ProjectControlling";

  /**
   * Category codes 0–5 are month buckets and 6–11 are the same buckets over the whole period; each
   * month code is its cumulative twin minus 6. The layout code depends on these values: below 6 is
   * a month block, 5 is skipped, above 5 feeds the totals, and the number's string form is the
   * caption key.
   */
  private static final Integer  BILLED_OCCUPATIONS_FOR_MONTH       = new Integer( 0 );
  private static final Integer  COMPLETED_OCCUPATIONS_FOR_MONTH    = new Integer( 1 );
  private static final Integer  INCOMPLETED_OCCUPATIONS_FOR_MONTH  = new Integer( 2 );
  private static final Integer  INTERNAL_OCCUPATIONS_FOR_MONTH     = new Integer( 3 );
  private static final Integer  OTHER_OCCUPATIONS_FOR_MONTH        = new Integer( 4 );
  private static final Integer  UNPRODUCTIVE_OCCUPATIONS_FOR_MONTH = new Integer( 5 );
  private static final Integer  BILLED_OCCUPATIONS               = new Integer( 6 );
  private static final Integer  COMPLETED_OCCUPATIONS             = new Integer( 7 );
  private static final Integer  INCOMPLETED_OCCUPATIONS            = new Integer( 8 );
  private static final Integer  INTERNAL_OCCUPATIONS               = new Integer( 9 );
  private static final Integer  OTHER_OCCUPATIONS                 = new Integer( 10 );
  private static final Integer  UNPRODUCTIVE_OCCUPATIONS            = new Integer( 11 );

  /**
   * Main result map: the key joins project key, category, prefixed occupation name, internal
   * price, estimated external price and actual external price, and the value is a JobTimes.
   * putLine merges equal keys, and the layout walks the keys in the map's order.
   */
  private TreeMap categoriesMap;
  /**
   * Holds billed invoice hours whose exact six-part key was not yet in categoriesMap; the
   * five-part key leaves out the actual price and the value is double[2] {summed amount, summed
   * hours}, later turned into one averaged line per key.
   */
  private TreeMap billedCategoriesMap;

  /**
   * Stays null when the customization has no UnproductiveOccupations; isProductive then treats
   * every occupation as productive.
   */
  private Collection unproductiveOccupations;
  /**
   * Falls back to an empty collection when the customization lacks UnproductiveCosts, but stays
   * null when there is no customization at all, which is why every use checks for null first.
   */
  private Collection unproductiveCosts;
  /**
   * Period bounds set by evaluate; begin comes from the Start parameter and end is capped at the
   * current time.
   */
  private DateTime begin;
  private DateTime end;
  /**
   * Chosen at construction and read by evaluate, fillReportDocuments and getCosts to switch
   * between per-project pages and one summary line per project.
   */
  private boolean useTerseDisplay;
  /**
   * Set from the ShowCostLines parameter in each evaluate; when true, cost lines are named after
   * their Cost key instead of one shared caption.
   */
  private boolean showDetailedCostTypes;
  /**
   * Set to true only by setPerformingSource and never reset, so it stays on for the life of the
   * instance.
   */
  private boolean timedActionRun;

  /** Standard constructor */
  public Report_ProjectControllingChart()
  {
  }

  /** Construct with verbose display */
  public Report_ProjectControllingChart(Application application)
  {
    // Delegates with useTerseDisplay false, which gives one output page per project.
    this( application, false );
  }

  /**
   * Construct with a terse or verbose display. With a verbose display every
   * project will recieve a single output page. With a terse display the output
   * looks similar to a quotation.
   * 
   * @param application
   * @param useTerseDisplay
   */
  public Report_ProjectControllingChart(Application application, boolean useTerseDisplay)
  {
    // createTemplate reads the inherited application field and getTemplateName, so it runs right
    // after the super call and before the customization is read.
    super( application, "Report_ProjectControlling" );
    createTemplate();

    // The Projectile object is fetched from application data and cast; the constructor relies on
    // it being stored under "Projectile".
    Projectile projectile = ( Projectile ) application.getData( "Projectile" );

    // The customization document supplies the occupation and cost collections used to mark work
    // and costs as unproductive; when it is null both fields keep their default null.
    Document config = projectile.getCustomization( "ProjectControlling" );

    if ( config != null )
    {
      if ( config.hasValue( "UnproductiveOccupations" ) )
        unproductiveOccupations = config.collectionValue( "UnproductiveOccupations" );

      // An empty fallback collection lets later contains() checks run without a null test, though
      // the code still tests for null because of the no-customization case.
      if ( config.hasValue( "UnproductiveCosts" ) )
        unproductiveCosts = config.collectionValue( "UnproductiveCosts" );
      else
        unproductiveCosts = new Collection( application );
    }

    // Stored last; nothing earlier in the constructor reads it.
    this.useTerseDisplay = useTerseDisplay;
  }

  /**
   * Create report of report_ProjectControlling projects the parameterDocument:
   * List of documents that have been chosen on the start page.
   * 
   * @return report ProjectControlling
   */
  public boolean evaluate(Document parameters, ChartResult result)
  {
    // The recalculation cache is handed on to fillReportDocuments and used there to price each
    // job's external hourly rate.
    Projectile projectile = ( Projectile ) application.getData( "Projectile" );
    ComputationCache recalculateCache = projectile.getRecalculateCache();

    // The filter reads the chosen source documents from the parameters with the ProjectChart
    // configuration file, giving a Hashtable keyed by document type.
    ChartInputDataFilter filter = new ChartInputDataFilter(
        application,
        new ProjectChart_SkillMatrix_Filter( application ),
        application.fullname( "./config/charts/ProjectChart.xml" )
    );

    Hashtable data = filter.getSourceData( parameters );

    // end starts at the current time and is replaced by the End parameter only when End is
    // earlier, so an End in the future is capped at now; begin is taken unchanged from Start.
    begin = parameters.dateValue( "Start" );
    end = application.now();
    if ( parameters.dateTimeValue( "End" ) != null && parameters.dateTimeValue( "End" ).compare( end ) < 0 )
    {
      end = parameters.dateTimeValue( "End" );
    }
    // end is adjusted once here and then shared by reference with every helper; helpers that need
    // a month start copy it instead of changing it.
    end.setMidnight( false );

    // Reset on every run because the field outlives a call; only an explicit ShowCostLines value
    // turns detailed cost types on.
    showDetailedCostTypes = false;
    if ( parameters.hasValue( "ShowCostLines" ) )
      showDetailedCostTypes = parameters.booleanValue( "ShowCostLines" );

    // Both maps are recreated here and again for each project in fillReportDocuments, so no lines
    // carry over from an earlier run.
    categoriesMap = new TreeMap();
    
    billedCategoriesMap = new TreeMap();

    // The project list comes from the filter when the user chose projects; otherwise every Project
    // whose ParentProject is empty is queried.
    CollectionDocument projects = ( CollectionDocument ) data.get( "Project" );

    if ( projects == null )
    {
      Query q = new Query();
      q.setDocumentType( "Project" );
      q.add( Query.exp( "ParentProject", "=", new Value( "" ) ) );
      projects = application.performQuery( q );
    }

    // Reduces the list to top projects, so subprojects are only reached through their top
    // project's jobs and budgets.
    projects = projectile.getTopProjects( projects );

    CompoundReport compoundReport = new CompoundReport(
        application.getCaption( "Document", getName() ) );

    // The Display parameter picks the output format used by every report created in this run.
    byte format = Report.outputFormat( parameters.stringValue( "Display" ) );
    
    String urlBase = null;

    // Links in the generated report are built from the servlet URL when running in a servlet,
    // otherwise from the ApplicationURL system property, turned into a String by the
    // concatenation.
    if ( application instanceof ServletApplication )
    {
      urlBase = ( ( ServletApplication ) application ).getServletURL();
    }
    else
    {
      urlBase = "" +
          application.getSystemProperty( "ApplicationURL" );
    }

    // getDownloadableDirectories returns a pair; element 0 is the directory passed to generate for
    // both display modes.
    String[] fileNames =
        application.getDownloadableDirectories(
            "./charts", "$charts", true );

    String outputDirectory = fileNames[ 0 ];
    String downloadDirectory = fileNames[ 1 ];

    // In terse mode this collection gathers one summary line per project across the loop; in
    // verbose mode it is replaced for each project and holds only that project's lines.
    CollectionDocument reportData = new CollectionDocumentImpl( application );

    // Exceptions are caught inside the loop, so a project that fails to load or format is logged
    // and the remaining projects are still processed.
    for ( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ )
    {
      try
      {
        Document project = application.getDocument( projects.getDocumentLink( projectIndex ) );

        if ( useTerseDisplay )
        {
          // Terse mode only collects the project's summary documents here; formatting happens once
          // after the loop.
          reportData.add(
              fillReportDocuments( project, recalculateCache ),
              true, ( byte ) 3 );
        }
        else
        {
          // In a timed run a project with no time trackings between begin and end gets a single
          // empty ProjectControlling document instead of the full computation, so its page is
          // produced without figures.
          if ( !timedActionRun )
          {
            reportData = fillReportDocuments( project, recalculateCache );
          }
          else if ( !hasTTsInPeriod(
              project, begin, end ) )
          {
            //if no time in time period given add empty document
            reportData = new CollectionDocumentImpl( application );
            reportData.addDocument( application.create( "ProjectControlling" ) );
          }
          else
          {
            reportData = fillReportDocuments( project, recalculateCache );
          }

          // A fresh definition is fetched per project; totals are turned off because
          // arrangeReportLayout already writes its own Total lines.
          ReportDefinition reportDefinition =
              getReportDefinition( "ProjectControlling" );

          reportDefinition.setShowTotals( false );

          // The first line document becomes the template, so the report columns follow the
          // ProjectControlling fields.
          if ( reportData.getDocumentCount() > 0 )
          {
            Document line = reportData.getDocument( 0 );
            reportDefinition.setTemplate( line );
          }

          // The cast to FormatingReport gives access to the report header and footer blocks that
          // are replaced below.
          FormatingReport report = ( FormatingReport ) Report.createReport(
              reportDefinition, reportData, format, urlBase );

          compoundReport.add( report, true );

          // Lastly create the report header and report footer
          Document sumDataDocument = reportData.getDocument( reportData.getDocumentCount() - 1 );

          // Header and footer are built before the report's own blocks are appended, so the custom
          // tables come first in each stream.
          TokenStream header = createHeader( project, end );
          TokenStream footer = createFooter( sumDataDocument );

          // Beschreibung der Parameter wird nur 1x ausgegeben.
          if ( projectIndex == projects.getDocumentCount() - 1 )
          {
            // With three projects only index 2 gets the parameter description, so it appears once
            // at the end of the compound report.
            ChartUtils.createDefaultParameterInfo( this ).format( application, footer );
          }

          // The report's own header block, if any, is evaluated and appended after the custom
          // header table rather than dropped.
          Block reportHeader = report.getReportHeader();

          if ( reportHeader != null )
          {
            reportHeader.evaluate( null ).flush( header );
          }

          Block reportFooter = report.getReportFooter();

          if ( reportFooter != null )
          {
            reportFooter.evaluate( null ).flush( footer );
          }

          // The merged streams replace the report's header and footer, so each project page shows
          // its project table first and its signature block last.
          report.setReportHeader( header );
          report.setReportFooter( footer );
        }
      }
      catch ( AccessException ex )
      {
        // Access and not-found errors are only logged, so the project is left out while the result
        // stays valid; a ParseException also marks the result invalid but the loop goes on.
        application.log( ex );
      }
      catch ( DataNotFoundException ex )
      {
        application.log( ex );
      }
      catch ( ParseException ex )
      {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString(
            null,
            ex.getMessage() ) );
      }
      catch ( BaseException ex )
      {
        application.log( ex );
      }
    }
    // Terse mode formats all collected summary lines as one report with a computed total line at
    // the end.
    if ( useTerseDisplay )
    {
      ReportDefinition reportDefinition =
          getReportDefinition( getTemplateName() );

      // Sorting happens only when there are lines and before the total line is added, so the total
      // cannot be sorted into the middle.
      if ( reportData.getDocumentCount() > 0 )
      {
        Document line = reportData.getDocument( 0 );
        reportDefinition.setTemplate( line );
        
        sort( parameters, reportData );
      }


      reportDefinition.setShowAutoringInformation( false );
      reportDefinition.setShowTotals( false );


      // The total line is created before the summing loop and appended only afterwards, so it is
      // never added into itself.
      Document sumLineDoc =
          application.create( "ProjectControlling" );

      sumLineDoc.setValue(
          "Category",
          application.getCaption(
              "Chart",
              "Total" ) );

      // Every numeric field of each summary line is added into the total line; the four hourly
      // rate fields are skipped because adding rates gives no meaningful figure, and they are
      // recomputed as ratios.
      for ( int docIndex = 0; docIndex < reportData.getDocumentCount(); docIndex++ )
      {
        Document lineDoc = reportData.getDocument( docIndex );

        for ( int fieldIndex = 0; fieldIndex < sumLineDoc.size(); fieldIndex++ )
        {
          String fieldName = sumLineDoc.getName( fieldIndex );

          if ( fieldName.equals( "Category" ) ||
              fieldName.equals( "ActualHourlyPriceExternal" ) ||
              fieldName.equals( "ActualHourlyPriceInternal" ) ||
              fieldName.equals( "EstimatedHourlyPriceExternal" ) ||
              fieldName.equals( "EstimatedHourlyPriceInternal" ) )
          {
            continue;
          }

          sumLineDoc
          .setValue(
              fieldName,
              sumLineDoc.doubleValue( fieldName ) +
                  lineDoc.doubleValue( fieldName ) );
        }

      }

      // Rates of the total line are ratios of summed money to summed hours; for example 12000
      // revenue over 100 hours gives 120 external and 6000 expense gives 60 internal, and with
      // zero hours the rates are left as created.
      double actualHoursTotalSum =
          sumLineDoc.doubleValue( "ActualTime" );

      double actualEarningsTotalSum =
          sumLineDoc.doubleValue( "ActualRevenue" );

      double actualExpenseTotalSum =
          sumLineDoc.doubleValue( "ActualExpense" );

      if ( actualHoursTotalSum > 0 )
      {
        sumLineDoc.setValue(
            "ActualHourlyPriceExternal",
            actualEarningsTotalSum / actualHoursTotalSum );

        sumLineDoc.setValue(
            "ActualHourlyPriceInternal",
            actualExpenseTotalSum / actualHoursTotalSum );

      }

      // The estimated rates are computed in the same way from estimated time, revenue and expense,
      // again only when the estimated hours are positive.
      double estimatedHoursTotalSum =
          sumLineDoc.doubleValue( "EstimatedTime" );

      double estimatedEarningsTotalSum =
          sumLineDoc.doubleValue( "EstimatedRevenue" );

      double estimatedExpenseTotalSum =
          sumLineDoc.doubleValue( "EstimatedExpense" );

      if ( estimatedHoursTotalSum > 0 )
      {
        sumLineDoc.setValue(
            "EstimatedHourlyPriceExternal",
            estimatedEarningsTotalSum / estimatedHoursTotalSum );

        sumLineDoc.setValue(
            "EstimatedHourlyPriceInternal",
            estimatedExpenseTotalSum / estimatedHoursTotalSum );

      }

      // Appended after sorting so the total always stays the last line of the terse report.
      reportData.addDocument( sumLineDoc );

      try
      {

        Report report = Report.createReport(
            reportDefinition, reportData, format, urlBase );

        // The parameter description is written first and the report's own footer block appended
        // after it, and the combined stream becomes the new footer.
        TokenStream parameterInfo = new TokenStream();
        ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

        Block reportFooter = report.getReportFooter();

        if ( reportFooter != null )
        {
          reportFooter.evaluate( null ).flush( parameterInfo );
        }

        report.setReportFooter( parameterInfo );

        // generate writes the output into the downloadable charts directory and the resulting
        // files are registered on the chart result.
        result.addFiles( report.generate( outputDirectory ) );
      }
      catch ( ParseException ex )
      {
        // Every failure while building or writing the terse report is logged and marks the result
        // invalid with the exception message.
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString(
            null,
            ex.getMessage() ) );
      }
      catch ( IOException ex )
      {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString(
            null,
            ex.getMessage() ) );
      }
      catch ( ApplicationException ex )
      {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString(
            null,
            ex.getMessage() ) );
      }
      catch ( BaseException ex )
      {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString(
            null,
            ex.getMessage() ) );
      }
    }
    else
    {
      try
      {
        // Verbose mode writes all per-project reports of the compound report at once.
        result.addFiles( compoundReport.generate( outputDirectory ) );
      }
      catch ( ApplicationException ex )
      {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString(
            null,
            ex.getMessage() ) );
      }
      catch ( IOException ex )
      {
        application.log( ex );
        result.setValid( false );
        result.setErrorMessage( new LocalizedString(
            null,
            ex.getMessage() ) );
      }
    }

    // Returns true on every path; failures are reported only through result.setValid and the error
    // message.
    return true;
  }
  

  /**
   * If the source of performing this chart is know, it can be communicated.
   * 
   * @param source
   *          <i>TimedAction</i> if this is a timed generation run.
   *          <i>PerformInfo</i> if this is a normal perform info request.
   */
  public void setPerformingSource(String source)
  {
    // Only the exact value "TimedAction" changes the flag; any other source leaves it unchanged,
    // and a value set once is never cleared.
    if ( source.equals( "TimedAction" ) )
    {
      timedActionRun = true;
    }
  }

  /** Create the default template document for project controlling */
  public void createTemplate()
  {
    // The template is built only when none is registered under this name yet, so repeated
    // construction reuses the first one.
    Document template = application.getTemplate( getTemplateName() );

    if ( template == null )
    {
      try
      {
        DocumentHelper dh = new DocumentHelper();
        dh.put( "DocumentType=" + getTemplateName() );
        // Fields: Category is text; each time field is a FLOAT duration and each price, revenue or
        // expense field a FLOAT money value; the three Divergence fields hold estimated minus
        // actual.
        dh.put( "FieldName=Category IsKey=0 Type=STRING Descriptive=0" );
        dh.put( "FieldName=ActualTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=ActualHourlyPriceExternal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
        dh.put( "FieldName=ActualRevenue IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
        dh.put( "FieldName=ActualHourlyPriceInternal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
        dh.put( "FieldName=ActualExpense IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
        dh.put( "FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=EstimatedHourlyPriceExternal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
        dh.put( "FieldName=EstimatedRevenue IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
        dh.put( "FieldName=EstimatedHourlyPriceInternal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
        dh.put( "FieldName=EstimatedExpense IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
        dh.put( "FieldName=DivergenceTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=DivergenceRevenue IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
        dh.put( "FieldName=DivergenceExpense IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );

        // The template is attached to the template datastore and registered under the template
        // name, which is what later application.create calls for line documents rely on.
        template = dh.getDocument( application );
        template.setDatastore( application
            .getCurrentDatastore()
            .getTemplateDatastore().getDatastore() );

        application
        .getCurrentDatastore()
        .getTemplateDatastore().put( getTemplateName(), template );

      }
      catch ( DuplicateValueException ex )
      {
        // A duplicate value while building the template is only logged, and the constructor
        // continues either way.
        application.log( ex );
      }
    }
  }

  /**
   * Fill the evaluation report documents. The CollectionDocument to be returned
   * consists out of multiple report documents. Each document is either a
   * "Monthly" or a "Yearly" line or a header.
   * 
   * @param projectDoc
   *          Project
   * 
   * @return Evaluation report documents
   */
  protected CollectionDocument fillReportDocuments(Document projectDoc,
      ComputationCache recalculateCache)
  {
    // The maps are reset per project because putLine merges into existing keys; without the reset
    // a second project in terse mode would also lay out the first project's lines.
    categoriesMap = new TreeMap();
    billedCategoriesMap = new TreeMap();

    // monthBegin is a copy of end moved to day 1; for an end on day 17 of a month it becomes day 1
    // of that same month, and end itself is untouched.
    DateTime monthBegin = new DateTime( end );

    monthBegin.set( Calendar.DATE, 1 );

    // Caches occupation links already found on a billed invoice; the stored value is only a
    // marker, and isOccupationBilled and the fixed-price branch both fill it.
    Hashtable occupationAlreadyInInvoice = new Hashtable();

    CollectionDocument result = new CollectionDocumentImpl( application );

    String projectKey =
        projectDoc.stringValue( "Project" );

    boolean topProjectIsFixedPrice = false;

    boolean topProjectIsFixedPriceAndClosed = false;

    // The top project counts as fixed price only when it is External and its TypeCommision is
    // "Festpreis"; it counts as closed when Active starts with "Closed", and the closed flag moves
    // nearly every line into the BILLED categories.
    if ( projectDoc.booleanValue( "External" )
        && projectDoc.stringValue( "TypeCommision" ) != null
        && projectDoc.stringValue( "TypeCommision" ).equals( "Festpreis" ) )
    {
      topProjectIsFixedPrice = true;
      if ( projectDoc.stringValue( "Active" ).startsWith( "Closed" ) )
        topProjectIsFixedPriceAndClosed = true;
    }

    // fixedPriceData:
    // 0: Alles was eingereicht wurde (bei Abrechnung nach Angebot)
    // 1: Alles was dieses Monat eingereicht wurde (bei Abrechnung nach Angebot)
    // 2: Sum(CurrentTime * Productive) (bei Abrechnung nach Angebot)
    // 3: Sum(CurrentTime * Productive) von diesem Monat (bei Abrechnung nach
    // Angebot)
    double[] fixedPriceData = new double[ 4 ];
    // Each of the four slots is summed by getFixedPriceData, so they start at zero.
    fixedPriceData[ 0 ] = 0;
    fixedPriceData[ 1 ] = 0;
    fixedPriceData[ 2 ] = 0;
    fixedPriceData[ 3 ] = 0;

    // Fill in data of all invoices for project and subprojects of type fixed
    // price
    DateTime dateOfLastInvoice =
        getFixedPriceData( projectDoc, fixedPriceData, monthBegin, end );

    double fixedPriceHourlyPriceTotal = 0;
    double fixedPriceHourlyPriceMonth = 0;

    // Actual fixed-price rates divide flat invoiced amounts by productive tracked hours; for
    // example 6000 invoiced over 50 hours gives 120, and a zero hour count leaves the rate at 0
    // instead of dividing by zero.
    if ( fixedPriceData[ 2 ] != 0 )
      fixedPriceHourlyPriceTotal = fixedPriceData[ 0 ] / fixedPriceData[ 2 ];
    if ( fixedPriceData[ 3 ] != 0 )
      fixedPriceHourlyPriceMonth = fixedPriceData[ 1 ] / fixedPriceData[ 3 ];

    // Get offer amounts, budget and estimated time for project and subprojects
    // of type fixed price
    double[] fixedPriceOfferData = new double[ 3 ];

    // Fills offer amounts, budget and productive estimated hours across the project tree; offers
    // are preferred over budget, so no offers, a budget of 9000 and 75 estimated hours give an
    // estimated rate of 120.
    getFixedPriceOfferData( projectDoc, fixedPriceOfferData, false );
    double fixedPriceHourlyPriceEstimated = 0;

    if ( fixedPriceOfferData[ 2 ] != 0 )
    {
      if ( fixedPriceOfferData[ 0 ] > 0 )
        // Prefer Offers
        fixedPriceHourlyPriceEstimated =
            fixedPriceOfferData[ 0 ] / fixedPriceOfferData[ 2 ];
      else
        // Otherwise use Budget
        fixedPriceHourlyPriceEstimated =
            fixedPriceOfferData[ 1 ] / fixedPriceOfferData[ 2 ];
    }

    // Fill Occupations
    Project projectUtil = new Project( projectDoc );

    // Per occupation link it holds double[4] {hours up to the last invoice, internal price,
    // estimated fixed rate, summed estimated time}; the first job of an occupation sets the prices
    // and later ones only add hours and estimates.
    Hashtable hoursForBilledOccupations = new Hashtable();

    CollectionDocument allJobs = projectUtil.getJobs( true, false );

    for ( int jobIndex = 0; jobIndex < allJobs.getDocumentCount(); jobIndex++ )
    {
      // Each job is sorted into categories according to its own project's type and billing state
      // and the top project's closed state, and feeds one or more putLine calls.
      Document jobDoc = allJobs.getDocument( jobIndex );

      double extPrice = 0;
      double intPrice = 0;

      // If the first lookup throws, both prices stay 0; if only the second throws, the external
      // price is kept and the internal one stays 0.
      try
      {
        extPrice = new Job( jobDoc ).getHourlyPriceExternal( recalculateCache );
        intPrice = new Job( jobDoc ).getHourlyPriceProduction();
      }
      catch ( DatastoreException ex )
      {
        application.log( ex );
      }

      Integer category = BILLED_OCCUPATIONS_FOR_MONTH;

      // The occupation name gets the prefix "O" so the layout methods treat the line as hours and
      // strip the first character for display.
      DocumentLink occupationLink = jobDoc.documentLinkValue( "Occupation" );

      String occupationName =
          "O" +
              occupationLink.getKey( 0 );

      // Decided once per job from billed invoices and the cache; in the fixed-price branch it can
      // later turn true when hours were covered by an invoice.
      boolean isBilled = isOccupationBilled( occupationLink, projectDoc, occupationAlreadyInInvoice );

      Double hourlyPriceInternal = new Double( intPrice );
      Double hourlyPriceExternal = new Double( extPrice );

      double estimatedTime = 0;

      // A null EstimatedTime counts as 0 planned hours.
      if ( !jobDoc.getValue( "EstimatedTime" ).isNull() )
        estimatedTime = jobDoc.doubleValue( "EstimatedTime" );

      // Productive occupations are sorted by project type; occupations in the unproductive list go
      // to the UNPRODUCTIVE categories.
      if ( isProductive( occupationLink ) )
      {
        DocumentLink projectLink = jobDoc.documentLinkValue( "Project" );
        try
        {
          // The job's own project, which may be a subproject, decides External and TypeCommision;
          // topProjectIsFixedPriceAndClosed still comes from the top project.
          Document jobProject = application.getDocument( projectLink );

          if ( jobProject.booleanValue( "External" ) )
          {
            // Übernahme

            if ( jobProject.stringValue( "TypeCommision" ) == null )
            {
              // For an external project without TypeCommision, tracked minus billed hours go to
              // OTHER; for example 40 tracked and 30 billed gives 10 open hours, while
              // getBilledTime itself writes the 30 billed hours.
              double[] currentTime = getCurrentTime( jobDoc, monthBegin, end );
              double[] billedTime = getBilledTime(
                  projectKey, jobDoc,
                  hourlyPriceInternal,
                  hourlyPriceExternal,
                  occupationName,
                  monthBegin, end );

              if ( isBilled )
              {
                // A zero-hour BILLED line is written with alsoAddZeroAmount true so the billed
                // category exists for this occupation even without further figures.
                putLine(
                    projectKey, BILLED_OCCUPATIONS,
                    occupationName,
                    hourlyPriceInternal,
                    hourlyPriceExternal,
                    hourlyPriceExternal,
                    0, 0, true );

                // While the top project is open, remaining hours are shown as OTHER; once it is
                // closed as fixed price the same hours are moved to BILLED.
                if ( !topProjectIsFixedPriceAndClosed )
                {
                  putLine(
                      projectKey, OTHER_OCCUPATIONS,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      0, currentTime[0] - billedTime[0],
                      true );

                  putLine(
                      projectKey, OTHER_OCCUPATIONS_FOR_MONTH,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      0, currentTime[1] - billedTime[1],
                      false );
                }
                else
                {
                  putLine(
                      projectKey, BILLED_OCCUPATIONS,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      0, currentTime[0] - billedTime[0],
                      true );

                  putLine(
                      projectKey, BILLED_OCCUPATIONS_FOR_MONTH,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      0, currentTime[1] - billedTime[1],
                      false );
                }
              }
              else
              {
                // The estimate goes on the cumulative line only; monthly occupation lines always
                // pass 0 planned hours so estimates appear only in the period section.
                if ( !topProjectIsFixedPriceAndClosed )
                {
                  putLine(
                      projectKey, OTHER_OCCUPATIONS,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      estimatedTime,
                      currentTime[0] - billedTime[0],
                      true );

                  putLine(
                      projectKey, OTHER_OCCUPATIONS_FOR_MONTH,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      0, currentTime[1] - billedTime[1],
                      false );
                }
                else
                {
                  putLine(
                      projectKey, BILLED_OCCUPATIONS,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      estimatedTime,
                      currentTime[0] - billedTime[0],
                      true );

                  putLine(
                      projectKey, BILLED_OCCUPATIONS_FOR_MONTH,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      0, currentTime[1] - billedTime[1],
                      false );

                }
              }
            }
            else if ( jobProject.stringValue( "TypeCommision" ).equals( "Aufwand" ) )
            {
              // Commissions of type "Aufwand" put open hours into the COMPLETED categories, again
              // as tracked minus billed hours.
              double[] billedTime =
                  getBilledTime(
                      projectKey,
                      jobDoc,
                      hourlyPriceInternal, hourlyPriceExternal,
                      occupationName,
                      monthBegin,
                      end );

              double[] currentTime = getCurrentTime( jobDoc, monthBegin, end );

              if ( isBilled )
              {
                if ( !topProjectIsFixedPriceAndClosed )
                  putLine(
                      projectKey,
                      COMPLETED_OCCUPATIONS,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      0, currentTime[0] - billedTime[0],
                      true );
                else
                  putLine(
                      projectKey,
                      BILLED_OCCUPATIONS,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      0, currentTime[0] - billedTime[0],
                      true );

                // When getBilledTime found no billed hours, it wrote no estimate line, so the
                // job's estimate is added to BILLED here; otherwise it would be counted twice.
                if ( billedTime[ 0 ] <= 0 )
                  putLine(
                      projectKey,
                      BILLED_OCCUPATIONS,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      estimatedTime,
                      0,
                      true );
              }
              else
              {
                if ( !topProjectIsFixedPriceAndClosed )
                {
                  // The estimate goes on the COMPLETED line only when getBilledTime has not
                  // already put it on a BILLED line.
                  if ( billedTime[ 0 ] > 0 )
                  {
                    putLine(
                        projectKey, COMPLETED_OCCUPATIONS,
                        occupationName,
                        hourlyPriceInternal,
                        hourlyPriceExternal,
                        hourlyPriceExternal,
                        0, currentTime[0] - billedTime[0],
                        true );
                  }
                  else
                  {
                    putLine(
                        projectKey, COMPLETED_OCCUPATIONS,
                        occupationName,
                        hourlyPriceInternal,
                        hourlyPriceExternal,
                        hourlyPriceExternal,
                        estimatedTime,
                        currentTime[0] - billedTime[0],
                        true );
                  }
                }
                else
                {
                  if ( billedTime[ 0 ] > 0 )
                  {
                    putLine(
                        projectKey, BILLED_OCCUPATIONS,
                        occupationName,
                        hourlyPriceInternal,
                        hourlyPriceExternal,
                        hourlyPriceExternal,
                        0, currentTime[0] - billedTime[0],
                        true );
                  }
                  else
                  {
                    putLine(
                        projectKey, BILLED_OCCUPATIONS,
                        occupationName,
                        hourlyPriceInternal,
                        hourlyPriceExternal,
                        hourlyPriceExternal,
                        estimatedTime,
                        currentTime[0] - billedTime[0],
                        true );
                  }
                }
              }

              // The monthly line shows this month's tracked minus billed hours and is skipped by
              // putLine when that difference is 0.
              if ( !topProjectIsFixedPriceAndClosed )
              {
                putLine(
                    projectKey, COMPLETED_OCCUPATIONS_FOR_MONTH,
                    occupationName,
                    hourlyPriceInternal,
                    hourlyPriceExternal,
                    hourlyPriceExternal,
                    0, currentTime[1] - billedTime[1],
                    false );
              }
              else
              {
                putLine(
                    projectKey, BILLED_OCCUPATIONS_FOR_MONTH,
                    occupationName,
                    hourlyPriceInternal,
                    hourlyPriceExternal,
                    hourlyPriceExternal,
                    0, currentTime[1] - billedTime[1],
                    false );
              }
            }
            else if ( jobProject.stringValue( "TypeCommision" ).equals( "Festpreis" ) )
            {
              // Fixed-price jobs are priced at the estimated fixed rate, and how their actual rate
              // is chosen depends on whether the top project or only this subproject is fixed
              // price.
              double[] currentTime = getCurrentTime( jobDoc, monthBegin, end );

              // When the top project itself is fixed price, job hours carry an actual external
              // price of 0, so their revenue comes only from the invoice line added after the
              // loop.
              if ( topProjectIsFixedPrice )
              {
                if ( !topProjectIsFixedPriceAndClosed )
                {
                  putLine(
                      projectKey,
                      INCOMPLETED_OCCUPATIONS,
                      occupationName,
                      hourlyPriceInternal,
                      new Double(
                          fixedPriceHourlyPriceEstimated
                      ),
                      new Double( 0 ),
                      estimatedTime,
                      currentTime[ 0 ],
                      true );

                  putLine(
                      projectKey,
                      INCOMPLETED_OCCUPATIONS_FOR_MONTH,
                      occupationName,
                      hourlyPriceInternal,
                      new Double(
                          fixedPriceHourlyPriceEstimated
                      ),
                      new Double( 0 ),
                      0,
                      currentTime[ 1 ],
                      false );
                }
                else
                {
                  // Nach Projekt closed ist kein Erfuellungsgrad mehr drin

                  putLine(
                      projectKey,
                      BILLED_OCCUPATIONS,
                      occupationName,
                      hourlyPriceInternal,
                      new Double(
                          fixedPriceHourlyPriceEstimated
                      ),
                      new Double( 0 ),
                      estimatedTime,
                      currentTime[ 0 ],
                      true );

                  putLine(
                      projectKey,
                      BILLED_OCCUPATIONS_FOR_MONTH,
                      occupationName,
                      hourlyPriceInternal,
                      new Double(
                          fixedPriceHourlyPriceEstimated
                      ),
                      new Double( 0 ),
                      0,
                      currentTime[ 1 ],
                      false );
                }
              }

              // Beim Festpreis-Übernahmeauftrag kommen die Zeiten nur
              // sackweise

              else if ( fixedPriceData[ 0 ] > 0 )
              {
                // getFixedPriceData hat uns schon die erhaltene Summe
                // (egal von welchem Projekt) untersummiert.
                // Uns interressiert deshalb nur die Summe nach dem letzten
                // Eingangsbeleg:

                double timeAfterLastInvoice = getTimeAfter(
                    jobDoc,
                    dateOfLastInvoice,
                    end );

                // If the last invoice ended on or after monthBegin, the hours after it are this
                // month's billed share; otherwise the whole month's hours are taken and the month
                // slot cleared. Example: 20 hours in the month and 8 after the invoice leave 12
                // billed hours for the month.
                double timeBilledThisMonth = 0;
                if ( dateOfLastInvoice.compare( monthBegin ) >= 0 )
                {
                  timeBilledThisMonth = timeAfterLastInvoice;
                }
                else
                {
                  timeBilledThisMonth = currentTime[ 1 ];
                  currentTime[ 1 ] = 0;
                }

                // Total hours become the hours up to the last invoice; 100 tracked with 8 after
                // the invoice give 92, and a positive result means invoices covered part of the
                // job's work.
                currentTime[ 0 ] -= timeAfterLastInvoice;

                if ( currentTime[ 0 ] > 0 )
                {
                  // The occupation is marked as billed, so later jobs with the same occupation
                  // find it in the cache and skip the invoice scan.
                  isBilled = true;

                  occupationAlreadyInInvoice.put( occupationLink, this );

                  // add sum of all receivals of this invoice

                  if ( !hoursForBilledOccupations.containsKey( occupationLink ) )
                  {
                    // The first job of an occupation stores its prices; later jobs only add hours
                    // and estimates to the same array.
                    double[] array =
                        new double[ 4 ];

                    array[ 0 ] = currentTime[ 0 ];
                    array[ 1 ] = intPrice;
                    array[ 2 ] = fixedPriceHourlyPriceEstimated;
                    array[ 3 ] = estimatedTime;

                    hoursForBilledOccupations.put( occupationLink, array );
                  }
                  else
                  {
                    double[] array =
                        ( double[] ) hoursForBilledOccupations.get( occupationLink );

                    array[ 0 ] += currentTime[ 0 ];
                    array[ 3 ] += estimatedTime;

                    hoursForBilledOccupations.put( occupationLink, array );

                  }

                }

                currentTime[ 1 ] -= timeBilledThisMonth;

                // Only a positive remainder of month hours gets a billed month line, priced with
                // the month's fixed rate.
                if ( currentTime[ 1 ] > 0 )
                {
                  putLine(
                      projectKey,
                      BILLED_OCCUPATIONS_FOR_MONTH,
                      occupationName,
                      hourlyPriceInternal,
                      new Double(
                          fixedPriceHourlyPriceEstimated
                      ),
                      new Double(
                          fixedPriceHourlyPriceMonth
                      ),
                      0,
                      currentTime[ 1 ],
                      false );
                }

                if ( isBilled )
                {
                  // Wenn wir auch heute gefakturt haben, schreib nun noch
                  // alles auf eine fakturierte Position
                  if ( timeAfterLastInvoice > 0 )
                  {

                    // Even with no hours up to the invoice the occupation must appear among the
                    // billed lines, so an entry holding only the estimate is made.
                    if ( currentTime[ 0 ] <= 0 )
                    {
                      if ( !hoursForBilledOccupations.containsKey( occupationLink ) )
                      {
                        double[] array =
                            new double[ 4 ];

                        array[ 0 ] = 0;
                        array[ 1 ] = intPrice;
                        array[ 2 ] = fixedPriceHourlyPriceEstimated;
                        array[ 3 ] = estimatedTime;

                        hoursForBilledOccupations.put( occupationLink, array );
                      }
                      else
                      {
                        double[] array =
                            ( double[] ) hoursForBilledOccupations.get( occupationLink );

                        array[ 3 ] += estimatedTime;

                        hoursForBilledOccupations.put( occupationLink, array );

                      }

                    }

                    // Hours after the last invoice are shown as not yet invoiced while the top
                    // project is open, or moved into BILLED once it is closed.
                    if ( !topProjectIsFixedPriceAndClosed )
                    {
                      putLine(
                          projectKey,
                          INCOMPLETED_OCCUPATIONS_FOR_MONTH,
                          occupationName,
                          hourlyPriceInternal,
                          new Double(
                              fixedPriceHourlyPriceEstimated
                          ),
                          new Double(
                              fixedPriceHourlyPriceMonth
                          ),
                          0,
                          timeBilledThisMonth,
                          false );

                      putLine(
                          projectKey,
                          INCOMPLETED_OCCUPATIONS,
                          occupationName,
                          hourlyPriceInternal,
                          new Double(
                              fixedPriceHourlyPriceEstimated
                          ),
                          new Double(
                              fixedPriceHourlyPriceMonth
                          ),
                          0,
                          timeAfterLastInvoice,
                          true );
                    }
                    else
                    {
                      putLine(
                          projectKey,
                          BILLED_OCCUPATIONS_FOR_MONTH,
                          occupationName,
                          hourlyPriceInternal,
                          new Double(
                              fixedPriceHourlyPriceEstimated
                          ),
                          new Double(
                              fixedPriceHourlyPriceMonth
                          ),
                          0,
                          timeBilledThisMonth,
                          false );

                      putLine(
                          projectKey,
                          BILLED_OCCUPATIONS,
                          occupationName,
                          hourlyPriceInternal,
                          new Double(
                              fixedPriceHourlyPriceEstimated
                          ),
                          new Double(
                              fixedPriceHourlyPriceMonth
                          ),
                          0,
                          timeAfterLastInvoice,
                          true );
                    }

                  }

                  // Liegen keine Zeiten mehr vor nach der letzten Fakturierung
                  if ( timeAfterLastInvoice <= 0 && currentTime[ 0 ] <= 0 )
                  {

                    // With no hours before or after the last invoice, the occupation still gets a
                    // billed entry carrying its estimate.
                    if ( !hoursForBilledOccupations.containsKey( occupationLink ) )
                    {
                      double[] array =
                          new double[ 4 ];

                      array[ 0 ] = 0;
                      array[ 1 ] = intPrice;
                      array[ 2 ] = fixedPriceHourlyPriceEstimated;
                      array[ 3 ] = estimatedTime;

                      hoursForBilledOccupations.put( occupationLink, array );
                    }
                    else
                    {
                      double[] array =
                          ( double[] ) hoursForBilledOccupations.get( occupationLink );

                      array[ 3 ] += estimatedTime;

                      hoursForBilledOccupations.put( occupationLink, array );

                    }
                  }
                }
                else
                {
                  // Not billed: hours after the last invoice appear as INCOMPLETED together with
                  // the job's estimate.
                  if ( timeAfterLastInvoice > 0 )
                  {
                    putLine(
                        projectKey,
                        INCOMPLETED_OCCUPATIONS,
                        occupationName,
                        hourlyPriceInternal,
                        new Double(
                            fixedPriceHourlyPriceEstimated
                        ),
                        new Double( 0 ),
                        estimatedTime,
                        timeAfterLastInvoice,
                        true );

                    putLine(
                        projectKey,
                        INCOMPLETED_OCCUPATIONS_FOR_MONTH,
                        occupationName,
                        hourlyPriceInternal,
                        new Double(
                            fixedPriceHourlyPriceEstimated
                        ),
                        new Double(
                            fixedPriceHourlyPriceMonth
                        ),
                        0,
                        timeBilledThisMonth,
                        false );

                  }

                  // A job with no hours at all still adds its estimate to the INCOMPLETED line.
                  if ( timeAfterLastInvoice <= 0
                      && currentTime[ 0 ] <= 0 )
                  {
                    putLine(
                        projectKey,
                        INCOMPLETED_OCCUPATIONS,
                        occupationName,
                        hourlyPriceInternal,
                        new Double(
                            fixedPriceHourlyPriceEstimated
                        ),
                        new Double( 0 ),
                        estimatedTime,
                        0, true );
                  }
                  else if ( timeAfterLastInvoice > 0
                      && currentTime[ 0 ] > 0 )
                  {
                    putLine(
                        projectKey,
                        INCOMPLETED_OCCUPATIONS,
                        occupationName,
                        hourlyPriceInternal,
                        new Double(
                            fixedPriceHourlyPriceEstimated
                        ),
                        new Double( 0 ),
                        -estimatedTime,
                        0,
                        true );
                  }
                }
              }
              else
              {
                // Bei Fakturierung nach Aufwand oder Festpreis ohne
                // Ausgangsrechnung
                if ( isBilled )
                {
                  // Gefakturt
                  putLine(
                      projectKey, BILLED_OCCUPATIONS,
                      occupationName,
                      hourlyPriceInternal,
                      new Double( fixedPriceHourlyPriceEstimated ),
                      new Double( fixedPriceHourlyPriceTotal ),
                      estimatedTime,
                      0,
                      true );

                  // With invoices but no flat amount, fixedPriceHourlyPriceTotal is 0 here, so
                  // these lines show hours and estimates without actual revenue.
                  if ( !topProjectIsFixedPriceAndClosed )
                  {
                    // Angefallen, noch nicht gefakturt
                    putLine(
                        projectKey, INCOMPLETED_OCCUPATIONS,
                        occupationName,
                        hourlyPriceInternal,
                        new Double( fixedPriceHourlyPriceEstimated ),
                        new Double( fixedPriceHourlyPriceTotal ),
                        0,
                        currentTime[ 0 ],
                        true );

                    putLine(
                        projectKey,
                        INCOMPLETED_OCCUPATIONS_FOR_MONTH,
                        occupationName,
                        hourlyPriceInternal,
                        new Double( fixedPriceHourlyPriceEstimated ),
                        new Double( fixedPriceHourlyPriceMonth ),
                        0,
                        currentTime[ 1 ],
                        false );
                  }
                  else
                  {
                    putLine(
                        projectKey, BILLED_OCCUPATIONS,
                        occupationName,
                        hourlyPriceInternal,
                        new Double( fixedPriceHourlyPriceEstimated ),
                        new Double( fixedPriceHourlyPriceTotal ),
                        0,
                        currentTime[ 0 ],
                        true );

                    putLine(
                        projectKey, BILLED_OCCUPATIONS_FOR_MONTH,
                        occupationName,
                        hourlyPriceInternal,
                        new Double( fixedPriceHourlyPriceEstimated ),
                        new Double( fixedPriceHourlyPriceMonth ),
                        0,
                        currentTime[ 1 ],
                        false );
                  }
                }
                else
                {
                  if ( !topProjectIsFixedPriceAndClosed )
                  {
                    putLine(
                        projectKey, INCOMPLETED_OCCUPATIONS,
                        occupationName,
                        hourlyPriceInternal,
                        new Double( fixedPriceHourlyPriceEstimated ),
                        new Double( fixedPriceHourlyPriceTotal ),
                        estimatedTime,
                        currentTime[ 0 ],
                        true );

                    putLine(
                        projectKey,
                        INCOMPLETED_OCCUPATIONS_FOR_MONTH,
                        occupationName,
                        hourlyPriceInternal,
                        new Double( fixedPriceHourlyPriceEstimated ),
                        new Double( fixedPriceHourlyPriceMonth ),
                        0,
                        currentTime[ 1 ],
                        false );
                  }
                  else
                  {
                    putLine(
                        projectKey, BILLED_OCCUPATIONS,
                        occupationName,
                        hourlyPriceInternal,
                        new Double( fixedPriceHourlyPriceEstimated ),
                        new Double( fixedPriceHourlyPriceTotal ),
                        estimatedTime,
                        currentTime[ 0 ],
                        true );

                    putLine(
                        projectKey,
                        BILLED_OCCUPATIONS_FOR_MONTH,
                        occupationName,
                        hourlyPriceInternal,
                        new Double( fixedPriceHourlyPriceEstimated ),
                        new Double( fixedPriceHourlyPriceMonth ),
                        0,
                        currentTime[ 1 ],
                        false );
                  }
                }
              }
            }
            else
            {
              // Übernahme mit sonstiger Auftragsart

              double[] billedTime =
                  getBilledTime(
                      projectKey,
                      jobDoc,
                      hourlyPriceInternal, hourlyPriceExternal,
                      occupationName,
                      monthBegin,
                      end );

              // Any other commission type is handled like a missing one: tracked minus billed
              // hours go to OTHER.
              double[] currentTime = getCurrentTime( jobDoc, monthBegin, end );

              if ( isBilled )
              {
                // The estimate goes on the BILLED line while the open hours go to OTHER with a
                // zero estimate, so the planned hours are counted once.
                putLine(
                    projectKey,
                    BILLED_OCCUPATIONS,
                    occupationName,
                    hourlyPriceInternal,
                    hourlyPriceExternal,
                    hourlyPriceExternal,
                    estimatedTime,
                    0,
                    true );

                if ( !topProjectIsFixedPriceAndClosed )
                {
                  putLine(
                      projectKey,
                      OTHER_OCCUPATIONS,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      0, currentTime[0] - billedTime[0],
                      true );

                  putLine(
                      projectKey,
                      OTHER_OCCUPATIONS_FOR_MONTH,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      0, currentTime[1] - billedTime[1],
                      false );
                }
                else
                {
                  putLine(
                      projectKey,
                      BILLED_OCCUPATIONS,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      0, currentTime[0] - billedTime[0],
                      true );

                  putLine(
                      projectKey,
                      BILLED_OCCUPATIONS_FOR_MONTH,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      0, currentTime[1] - billedTime[1],
                      false );
                }

              }
              else
              {

                if ( !topProjectIsFixedPriceAndClosed )
                {
                  putLine(
                      projectKey,
                      OTHER_OCCUPATIONS,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      estimatedTime,
                      currentTime[0] - billedTime[0],
                      true );

                  putLine(
                      projectKey,
                      OTHER_OCCUPATIONS_FOR_MONTH,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      0, currentTime[1] - billedTime[1],
                      false );

                }
                else
                {
                  putLine(
                      projectKey,
                      BILLED_OCCUPATIONS,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      estimatedTime,
                      currentTime[0] - billedTime[0],
                      true );

                  putLine(
                      projectKey,
                      BILLED_OCCUPATIONS_FOR_MONTH,
                      occupationName,
                      hourlyPriceInternal,
                      hourlyPriceExternal,
                      hourlyPriceExternal,
                      0, currentTime[1] - billedTime[1],
                      false );

                }
              }
            }

          }
          else
          {
            // Jobs of internal projects use the full tracked time without subtracting billed hours
            // and go to INTERNAL while the top project is open.
            double[] currentTime = getCurrentTime( jobDoc, monthBegin, end );

            // Eigener Auftrag
            if ( isBilled )
            {
              putLine(
                  projectKey,
                  BILLED_OCCUPATIONS,
                  occupationName,
                  hourlyPriceInternal,
                  hourlyPriceExternal,
                  hourlyPriceExternal,
                  estimatedTime,
                  0,
                  true );

              if ( !topProjectIsFixedPriceAndClosed )
              {
                putLine(
                    projectKey,
                    INTERNAL_OCCUPATIONS,
                    occupationName,
                    hourlyPriceInternal,
                    hourlyPriceExternal,
                    hourlyPriceExternal,
                    0, currentTime[0],
                    true );

                putLine(
                    projectKey,
                    INTERNAL_OCCUPATIONS_FOR_MONTH,
                    occupationName,
                    hourlyPriceInternal,
                    hourlyPriceExternal,
                    hourlyPriceExternal,
                    0, currentTime[1],
                    false );
              }
              else
              {
                putLine(
                    projectKey,
                    BILLED_OCCUPATIONS,
                    occupationName,
                    hourlyPriceInternal,
                    hourlyPriceExternal,
                    hourlyPriceExternal,
                    0, currentTime[0],
                    true );

                putLine(
                    projectKey,
                    BILLED_OCCUPATIONS_FOR_MONTH,
                    occupationName,
                    hourlyPriceInternal,
                    hourlyPriceExternal,
                    hourlyPriceExternal,
                    0, currentTime[1],
                    false );
              }
            }
            else
            {
              if ( !topProjectIsFixedPriceAndClosed )
              {
                putLine(
                    projectKey,
                    INTERNAL_OCCUPATIONS,
                    occupationName,
                    hourlyPriceInternal,
                    hourlyPriceExternal,
                    hourlyPriceExternal,
                    estimatedTime,
                    currentTime[0],
                    true );

                putLine(
                    projectKey,
                    INTERNAL_OCCUPATIONS_FOR_MONTH,
                    occupationName,
                    hourlyPriceInternal,
                    hourlyPriceExternal,
                    hourlyPriceExternal,
                    0, currentTime[1],
                    false );
              }
              else
              {
                // In the closed case no monthly line is written here, unlike the open case.
                putLine(
                    projectKey,
                    BILLED_OCCUPATIONS,
                    occupationName,
                    hourlyPriceInternal,
                    hourlyPriceExternal,
                    hourlyPriceExternal,
                    estimatedTime,
                    currentTime[0],
                    true );
              }
            }
          }
        }
        catch ( Exception ex )
        {
          // Any failure while loading the job's project is handed to the application and the job
          // is skipped; lines already written for it remain.
          application.handleException( ex );
        }
      }
      else
      {
        // Nicht produktiv
        double[] currentTime = getCurrentTime( jobDoc, monthBegin, end );

        // Unproductive jobs use full tracked time; when billed, the estimate sits on a zero-hour
        // BILLED line and the hours in UNPRODUCTIVE.
        if ( isBilled )
        {
          putLine(
              projectKey, BILLED_OCCUPATIONS,
              occupationName,
              hourlyPriceInternal,
              hourlyPriceExternal,
              hourlyPriceExternal,
              estimatedTime,
              0, true );

          if ( !topProjectIsFixedPriceAndClosed )
          {
            putLine(
                projectKey,
                UNPRODUCTIVE_OCCUPATIONS,
                occupationName,
                hourlyPriceInternal,
                hourlyPriceExternal,
                hourlyPriceExternal,
                0, currentTime[0],
                true );

            putLine(
                projectKey,
                UNPRODUCTIVE_OCCUPATIONS_FOR_MONTH,
                occupationName,
                hourlyPriceInternal,
                hourlyPriceExternal,
                hourlyPriceExternal,
                0, currentTime[1],
                false );
          }
          else
          {
            // Once the top project is closed as fixed price, unproductive hours are moved to
            // BILLED and no month line is written.
            putLine(
                projectKey,
                BILLED_OCCUPATIONS,
                occupationName,
                hourlyPriceInternal,
                hourlyPriceExternal,
                hourlyPriceExternal,
                0, currentTime[0],
                true );
          }
        }
        else
        {
          if ( !topProjectIsFixedPriceAndClosed )
          {
            putLine(
                projectKey,
                UNPRODUCTIVE_OCCUPATIONS,
                occupationName,
                hourlyPriceInternal,
                hourlyPriceExternal,
                hourlyPriceExternal,
                estimatedTime,
                currentTime[0],
                true );

            putLine(
                projectKey,
                UNPRODUCTIVE_OCCUPATIONS_FOR_MONTH,
                occupationName,
                hourlyPriceInternal,
                hourlyPriceExternal,
                hourlyPriceExternal,
                0,
                currentTime[1],
                false );
          }
          else
          {
            putLine(
                projectKey,
                BILLED_OCCUPATIONS,
                occupationName,
                hourlyPriceInternal,
                hourlyPriceExternal,
                hourlyPriceExternal,
                estimatedTime,
                currentTime[0],
                true );
          }
        }
      }
    }

    // Sums the hours up to the last invoice over all billed fixed-price occupations to find the
    // effective billed rate.
    Enumeration billedOcc = hoursForBilledOccupations.keys();

    double totalFixedPriceHours = 0;

    while ( billedOcc.hasMoreElements() )
    {
      DocumentLink occupation = ( DocumentLink ) billedOcc.nextElement();

      double[] array = ( double[] ) hoursForBilledOccupations.get( occupation );

      totalFixedPriceHours += array[ 0 ];
    }

    // For an open top project the rate is rebuilt as flat invoiced amount over these hours, e.g.
    // 9000 over 60 hours gives 150; with zero hours it stays 0.
    if ( !topProjectIsFixedPriceAndClosed )
    {
      fixedPriceHourlyPriceTotal = 0;

      if ( totalFixedPriceHours != 0 )
        fixedPriceHourlyPriceTotal = fixedPriceData[ 0 ] / totalFixedPriceHours;
    }
    else
    {
      totalFixedPriceHours = fixedPriceData[ 2 ];
    }

    billedOcc = hoursForBilledOccupations.keys();

    while ( billedOcc.hasMoreElements() )
    {
      DocumentLink occupationLink = ( DocumentLink ) billedOcc.nextElement();

      // The name gets the same "O" prefix as the job lines so these billed lines are laid out as
      // hours.
      String occupationName = occupationLink.getKey( 0 );
      
      occupationName = "O" + occupationName;

      double[] array = ( double[] ) hoursForBilledOccupations.get( occupationLink );

      double sumCurrentTime = array[ 0 ];
      double hourlyInternal = array[ 1 ];
      double fixed = array[ 2 ];
      double jobEstimatedTime = array[ 3 ];

      double billedPrice = fixedPriceHourlyPriceTotal;

      // One BILLED line per occupation is priced at the single billed rate and carries the summed
      // hours and estimates.
      putLine(
          projectKey, BILLED_OCCUPATIONS,
          occupationName,
          new Double( hourlyInternal ), new Double( fixed ), new Double(
              billedPrice
          ), jobEstimatedTime,
          sumCurrentTime, true );

    }

    // For a closed fixed-price top project an "I" line carries the whole invoiced flat amount in
    // the actual-time slot, which the layout reads as revenue.
    if ( ( topProjectIsFixedPriceAndClosed ) && ( topProjectIsFixedPrice ) )
    {
      String caption =
          application.getCaption(
              "Chart",
              "Invoice" );

      putLine(
          projectKey,
          BILLED_OCCUPATIONS, "I" +
          caption, new Double( 0 ),
          new Double( 0 ), new Double( 0 ), 0, fixedPriceData[ 0 ], true );
    }

    // Looks up a two-part key of project and the BILLED category to see whether billed lines exist
    // for this project.
    SimpleCompoundComparable simpComp =
        new SimpleCompoundComparable(
            projectKey,
            BILLED_OCCUPATIONS );

    boolean hasBilledOccupations =
        categoriesMap.containsKey(
            simpComp );

    // An open fixed-price top project gets an "I" partial invoice line with the invoiced amount
    // when it has billed lines or a positive invoiced sum.
    if ( ( hasBilledOccupations || ( topProjectIsFixedPrice && fixedPriceData[ 0 ] > 0 ) ) &&
        !topProjectIsFixedPriceAndClosed &&
        topProjectIsFixedPrice )
    {
      String caption =
          application.getCaption(
              "Chart",
              "Partial" );

      putLine(
          projectKey,
          BILLED_OCCUPATIONS,
          "I" + caption,
          new Double( 0 ), new Double( 0 ), new Double(
              0
          ), 0, fixedPriceData[ 0 ], true );
    }

    // Each aggregated billed entry becomes one line at its average price; for example 1500 over 12
    // hours gives 125, and entries with no hours are skipped to avoid dividing by zero.
    Iterator iterator = billedCategoriesMap.keySet().iterator();

    while ( iterator.hasNext() )
    {
      SimpleCompoundComparable key =
          ( SimpleCompoundComparable ) iterator.next();

      JobTimes jobTimes =
          ( JobTimes ) categoriesMap.get( key );

      String projectNumber =
          ( String ) key.getComparable( 0 );

      Integer category =
          ( Integer ) key.getComparable( 1 );

      String occupation =
          ( String ) key.getComparable( 2 );

      Double internalPrice =
          ( Double ) key.getComparable( 3 );

      Double externalEstimatedPrice =
          ( Double ) key.getComparable( 4 );

      double[] array = ( double[] ) billedCategoriesMap.get( key );

      double price = array[ 0 ];
      double hours = array[ 1 ];

      if ( hours > 0 )
      {
        double sumPrice = price / hours;

        putLine(
            projectNumber, category, occupation,
            internalPrice,
            externalEstimatedPrice,
            new Double( sumPrice ),
            0, hours, false );
      }
    }

    // Load all cost documents for project to calculate internal costs

    if ( !useTerseDisplay )
      getCosts( projectDoc, monthBegin, end, true );

    // Month cost lines are produced only in verbose mode; the period pass always runs, and
    // getCosts itself widens its date range.
    getCosts( projectDoc, begin, end, false );

    // Load all Budget Documents for project and calculate

    getBudgets( projectDoc );

    // Both layouts read the now complete categoriesMap; terse keeps only the period categories and
    // folds them into one line.
    if ( useTerseDisplay )
      result = arrangeTerseReportLayout();
    else
      result = arrangeReportLayout();

    return result;
  }

  // Inserts lines into CategoriesMap
  private void putLine(
      String projectTitle,
      Integer category,
      String occupation,
      Double internalPrice,
      Double externalEstimatedPrice,
      Double externalPrice,
      double estimatedTime,
      double actualTime,
      boolean alsoAddZeroAmount)
  {
    // Lines with zero actual time are dropped unless alsoAddZeroAmount is set, whatever the
    // estimate; an estimate of 5 with 0 actual and false adds nothing.
    if ( !alsoAddZeroAmount && actualTime == 0 )
      return;

    JobTimes jobTimes =
        new JobTimes( estimatedTime, actualTime );

    // Prices are part of the key, so the same occupation at two rates yields two separate lines.
    SimpleCompoundComparable simpComp =
        new SimpleCompoundComparable(
            projectTitle,
            category,
            occupation,
            internalPrice,
            externalEstimatedPrice,
            externalPrice
        );

    // The map assures that every type of activity exists only once
    if ( categoriesMap.containsKey( simpComp ) )
    {
      JobTimes temp =
          ( JobTimes ) categoriesMap.get(
              simpComp );

      // The new entry absorbs the old one; 3 stored and 5 new actual hours become 8 under the same
      // key.
      jobTimes.add( temp );

      categoriesMap.put(
          simpComp, jobTimes );
    }
    else
    {
      categoriesMap.put(
          simpComp, jobTimes );
    }

  }

  /**
   * Create final report layout
   * 
   * @return result collection document for distribution across categories
   */
  private CollectionDocument arrangeReportLayout()
  {
    CollectionDocument result =
        new CollectionDocumentImpl( application );

    Document line = null;

    // Starting at -1 makes the first entry always open a new category block.
    int previousCategory = -1;
    boolean monthCaptionAlreadySet = false;
    boolean yearCaptionAlreadySet = false;

    // Section sums cover one cumulative category and are written as a Total line when the next one
    // begins; the TotalSum variables run over all cumulative categories.
    double actualHoursSum = 0;
    double actualEarningsSum = 0;
    double actualExpenseSum = 0;

    double estimatedHoursSum = 0;
    double estimatedEarningsSum = 0;
    double estimatedExpenseSum = 0;

    double diffHoursSum = 0;
    double diffEarningsSum = 0;
    double diffExpenseSum = 0;

    double actualHoursTotalSum = 0;
    double actualEarningsTotalSum = 0;
    double actualExpenseTotalSum = 0;

    double estimatedHoursTotalSum = 0;
    double estimatedEarningsTotalSum = 0;
    double estimatedExpenseTotalSum = 0;

    double diffHoursTotalSum = 0;
    double diffEarningsTotalSum = 0;
    double diffExpenseTotalSum = 0;

    String projectKey = "";

    Iterator iterator = categoriesMap.keySet().iterator();

    while ( iterator.hasNext() )
    {
      SimpleCompoundComparable key =
          ( SimpleCompoundComparable ) iterator.next();

      JobTimes jobTimes =
          ( JobTimes ) categoriesMap.get( key );

      projectKey =
          ( String ) key.getComparable( 0 );

      int category =
          ( ( Integer ) key.getComparable( 1 ) ).intValue();

      String occupation =
          ( String ) key.getComparable( 2 );

      double internalPrice =
          ( ( Double ) key.getComparable( 3 ) ).doubleValue();

      double externalEstimatedPrice =
          ( ( Double ) key.getComparable( 4 ) ).doubleValue();

      double externalPrice =
          ( ( Double ) key.getComparable( 5 ) ).doubleValue();

      // The caption for a category is looked up by its number as a string, e.g. "6".
      String categoryCaption =
          application.getCaption(
              "ProjectControlling",
              new Value( category ).stringValue() );

      if ( category != previousCategory )
      {

        line = application.create( "ProjectControlling" );

        if ( category < 6 )
        {
          // Category 5 skips the whole entry; since previousCategory is not updated, every entry
          // of that category hits this test again and none is shown.
          if ( category == 5 )
            continue;

          // The first month block is headed by the Monthly caption; later month blocks get a blank
          // separator line.
          if ( !monthCaptionAlreadySet )
          {
            line.setValue(
                "Category",
                application.getCaption( "Chart", "Monthly" ) );

            monthCaptionAlreadySet = true;

          }
          else
          {
            line.setValue(
                "Category", " " );
          }

        }
        else
        {

          // The first period block gets a blank line and the Yearly caption; each later one first
          // writes the previous category's Total, resets the section sums and adds a blank line.
          if ( !yearCaptionAlreadySet )
          {

            line = application.create( "ProjectControlling" );

            line.setValue(
                "Category", " " );

            result.addDocument( line );

            line = application.create( "ProjectControlling" );

            line.setValue(
                "Category",
                application.getCaption( "Chart", "Yearly" ) );

            yearCaptionAlreadySet = true;

          }
          else
          {
            line = application.create( "ProjectControlling" );

            line.setValue(
                "Category",
                application.getCaption( "Chart", "Total" ) );

            line.setValue( "ActualTime", actualHoursSum );

            line.setValue( "ActualRevenue", actualEarningsSum );

            line.setValue( "ActualExpense", actualExpenseSum );

            line.setValue( "EstimatedTime", estimatedHoursSum );

            line.setValue( "EstimatedRevenue", estimatedEarningsSum );

            line.setValue( "EstimatedExpense", estimatedExpenseSum );

            line.setValue( "DivergenceTime", diffHoursSum );

            line.setValue( "DivergenceRevenue", diffEarningsSum );

            line.setValue( "DivergenceExpense", diffExpenseSum );

            result.addDocument( line );

            actualHoursSum = 0;
            actualEarningsSum = 0;
            actualExpenseSum = 0;
            estimatedHoursSum = 0;
            estimatedEarningsSum = 0;
            estimatedExpenseSum = 0;
            diffHoursSum = 0;
            diffEarningsSum = 0;
            diffExpenseSum = 0;

            line = application.create( "ProjectControlling" );

            line.setValue(
                "Category", " " );

          }

        }

        // The heading or separator is added, followed by a line with the category caption.
        result.addDocument( line );

        line = application.create( "ProjectControlling" );

        line.setValue( "Category",
            new Value( categoryCaption ) );

        result.addDocument( line );
      }

      // Each entry becomes one detail line whose Category is the occupation name without its
      // one-character prefix.
      line = application.create( "ProjectControlling" );

      line.setValue( "Category", new Value(
          occupation.substring( 1 ) ) );

      double actualTime = 0;
      double estimatedTime = 0;
      double divergenceTime = 0;

      double actualRevenue = 0;
      double actualExpense = 0;

      double estimatedRevenue = 0;
      double estimatedExpense = 0;

      double divergenceRevenue = 0;
      double divergenceExpense = 0;

      // Hour lines: actual time is rounded to two decimals before pricing. For example 10 hours at
      // 120 external and 60 internal give 1200 revenue and 600 expense, and an estimate of 12
      // gives a time divergence of 2.
      if ( occupation.startsWith( "O" ) )
      {
        actualTime = jobTimes.getActualTime();

        Value r = new Value( actualTime );

        r.round( 2 );
        actualTime = r.doubleValue();

        actualRevenue = actualTime * externalPrice;
        actualExpense = actualTime * internalPrice;

        estimatedTime = jobTimes.getEstimatedTime();

        estimatedRevenue = estimatedTime * externalEstimatedPrice;
        estimatedExpense = estimatedTime * internalPrice;

        divergenceTime = estimatedTime - actualTime;
        divergenceRevenue = estimatedRevenue - actualRevenue;
        divergenceExpense = estimatedExpense - actualExpense;

        line.setValue( "ActualTime", actualTime );

        line.setValue( "ActualHourlyPriceExternal", externalPrice );

        line.setValue( "ActualRevenue", actualRevenue );

        line.setValue( "ActualHourlyPriceInternal", internalPrice );

        line.setValue( "ActualExpense", actualExpense );

        line.setValue( "EstimatedTime", estimatedTime );

        line.setValue( "EstimatedHourlyPriceExternal",
            externalEstimatedPrice );

        line.setValue( "EstimatedRevenue", estimatedRevenue );

        line.setValue( "EstimatedHourlyPriceInternal", internalPrice );

        line.setValue( "EstimatedExpense", estimatedExpense );

        line.setValue( "DivergenceTime", divergenceTime );

        line.setValue( "DivergenceRevenue", divergenceRevenue );

        line.setValue( "DivergenceExpense", divergenceExpense );

      }
      else if ( occupation.startsWith( "I" ) )
      {
        // Invoice lines carry their amount in the actual-time slot; it is shown as revenue and the
        // revenue divergence is its negative.
        actualRevenue = jobTimes.getActualTime();

        line.setValue( "ActualTime", actualTime );

        line.setValue( "ActualHourlyPriceExternal", externalPrice );

        line.setValue( "ActualRevenue", actualRevenue );

        line.setValue( "ActualExpense", actualExpense );

        line.setValue( "ActualHourlyPriceInternal", internalPrice );

        line.setValue( "EstimatedTime", estimatedTime );

        line.setValue( "EstimatedHourlyPriceExternal",
            externalEstimatedPrice );

        line.setValue( "EstimatedRevenue", estimatedRevenue );

        line.setValue( "EstimatedHourlyPriceInternal", internalPrice );

        line.setValue( "EstimatedExpense", estimatedExpense );

        divergenceRevenue = 0 - actualRevenue;

        line.setValue( "DivergenceTime", divergenceTime );

        line.setValue( "DivergenceRevenue", divergenceRevenue );

        line.setValue( "DivergenceExpense", divergenceExpense );

      }
      else if ( occupation.startsWith( "X" ) )
      {
        // Cost lines carry expense in the estimated slot and revenue in the actual slot; they get
        // no hours or divergence.
        actualExpense = jobTimes.getEstimatedTime();
        actualRevenue = jobTimes.getActualTime();

        line.setValue( "ActualRevenue", actualRevenue );

        line.setValue( "ActualExpense", actualExpense );

      }

      // Only period categories add to the sums; month lines are shown as details without being
      // totalled.
      if ( category > 5 )
      {
        actualHoursSum += actualTime;
        actualEarningsSum += actualRevenue;
        actualExpenseSum += actualExpense;
        estimatedHoursSum += estimatedTime;
        estimatedEarningsSum += estimatedRevenue;
        estimatedExpenseSum += estimatedExpense;
        diffHoursSum += divergenceTime;
        diffEarningsSum += divergenceRevenue;
        diffExpenseSum += divergenceExpense;

        actualHoursTotalSum += actualTime;
        actualEarningsTotalSum += actualRevenue;
        actualExpenseTotalSum += actualExpense;
        estimatedHoursTotalSum += estimatedTime;
        estimatedEarningsTotalSum += estimatedRevenue;
        estimatedExpenseTotalSum += estimatedExpense;
        diffHoursTotalSum += divergenceTime;
        diffEarningsTotalSum += divergenceRevenue;
        diffExpenseTotalSum += divergenceExpense;
      }

      result.addDocument( line );

      previousCategory = category;
    }

    // The last category's Total is written after the loop because no later category change would
    // write it; with no period categories it holds zeros.
    line = application.create( "ProjectControlling" );

    line.setValue(
        "Category",
        application.getCaption( "Chart", "Total" ) );

    line.setValue( "ActualTime", actualHoursSum );

    line.setValue( "ActualRevenue", actualEarningsSum );

    line.setValue( "ActualExpense", actualExpenseSum );

    line.setValue( "EstimatedTime", estimatedHoursSum );

    line.setValue( "EstimatedRevenue", estimatedEarningsSum );

    line.setValue( "EstimatedExpense", estimatedExpenseSum );

    line.setValue( "DivergenceTime", diffHoursSum );

    line.setValue( "DivergenceRevenue", diffEarningsSum );

    line.setValue( "DivergenceExpense", diffExpenseSum );

    result.addDocument( line );

    line = application.create( "ProjectControlling" );

    line.setValue(
        "Category", " " );

    result.addDocument( line );

    // The grand total is always the last document, which evaluate reads to build the footer.
    line = application.create( "ProjectControlling" );

    line.setValue(
        "Category",
        application.getCaption( "Chart", "Total" ) );

    line.setValue( "ActualTime", actualHoursTotalSum );

    line.setValue( "ActualRevenue", actualEarningsTotalSum );

    line.setValue( "ActualExpense", actualExpenseTotalSum );

    // The project is reloaded through the key of the last entry read, with access control off; an
    // access error is ignored and other datastore errors are only logged.
    DocumentLink projectLink = new DocumentLink(
        ".", "Default", "Project", new Value(
            projectKey ) );

    projectLink.setAccessControl( false );

    Document projectDoc = null;

    try
    {
      projectDoc = application.getDocument( projectLink );
    }
    catch ( AccessException ex )
    {
    }
    catch ( DatastoreException ex )
    {
      application.log( ex );
    }

    // For a "Festpreis" project the actual external rate is filled only once the project is
    // closed; the estimated rate is filled whenever estimated hours are positive.
    if ( projectDoc != null
        && !projectDoc.getValue( "TypeCommision" ).isNull() &&
        projectDoc.stringValue( "TypeCommision" ).equals( "Festpreis" ) )
    {
      if ( !projectDoc.getValue( "Active" ).isNull() &&
          projectDoc.stringValue( "Active" ).startsWith( "Closed" ) &&
          actualHoursTotalSum > 0 )
        line.setValue( "ActualHourlyPriceExternal", actualEarningsTotalSum /
            actualHoursTotalSum );

      if ( estimatedHoursTotalSum > 0 )
        line.setValue( "EstimatedHourlyPriceExternal", estimatedEarningsTotalSum /
            estimatedHoursTotalSum );

    }

    line.setValue( "EstimatedTime", estimatedHoursTotalSum );

    line.setValue( "EstimatedRevenue", estimatedEarningsTotalSum );

    line.setValue( "EstimatedExpense", estimatedExpenseTotalSum );

    line.setValue( "DivergenceTime", diffHoursTotalSum );

    line.setValue( "DivergenceRevenue", diffEarningsTotalSum );

    line.setValue( "DivergenceExpense", diffExpenseTotalSum );

    result.addDocument( line );

    return result;

  }

  /**
   * Create final report layout for "terse" display. The final layout is similar
   * to a quotation.
   * 
   * @return result collection document for distribution across categories
   */
  private CollectionDocument arrangeTerseReportLayout()
  {
    CollectionDocument result =
        new CollectionDocumentImpl( application );


    // An empty map gives an empty collection, so evaluate adds no line for this project in terse
    // mode.
    if ( categoriesMap.size() < 1 )
    {
      // no informations
      return result;
    }

    Document line = application.create(
        "ProjectControlling" );

    // Every field except Category is set to 0.0 so later sums in evaluate start from explicit
    // zeros.
    for ( int i = 0; i < line.size(); i++ )
    {
      String fieldName = line.getName( i );
      if ( fieldName.equals( "Category" ) )
        continue;
      line.setValue( fieldName, 0.0 );
    }

    double actualHoursTotalSum = 0;

    double actualEarningsTotalSum = 0;

    double actualExpenseTotalSum = 0;

    double estimatedHoursTotalSum = 0;

    double estimatedEarningsTotalSum = 0;

    double estimatedExpenseTotalSum = 0;

    double diffHoursTotalSum = 0;

    double diffEarningsTotalSum = 0;

    double diffExpenseTotalSum = 0;

    String projectKey = "";

    Iterator iterator = categoriesMap.keySet().iterator();

    while ( iterator.hasNext() )
    {
      SimpleCompoundComparable key =
          ( SimpleCompoundComparable ) iterator.next();

      JobTimes jobTimes =
          ( JobTimes ) categoriesMap.get( key );

      projectKey =
          ( String ) key.getComparable( 0 );

      int category =
          ( ( Integer ) key.getComparable( 1 ) ).intValue();

      String occupation =
          ( String ) key.getComparable( 2 );

      Double internalPrice =
          ( Double ) key.getComparable( 3 );

      Double externalEstimatedPrice =
          ( Double ) key.getComparable( 4 );

      Double externalPrice =
          ( Double ) key.getComparable( 5 );

      double actualTime = 0;

      double actualRevenue = 0;

      double actualExpense = 0;

      double estimatedTime = 0;

      double estimatedRevenue = 0;

      double estimatedExpense = 0;

      double divergenceTime = 0;

      double divergenceRevenue = 0;

      double divergenceExpense = 0;

      // Month categories are skipped; only period categories are folded into the project's single
      // line.
      if ( category < 6 )
      {
        continue; // ignore detail
      }
      else
      {

        if ( occupation.startsWith( "O" ) )
        {
          // Unlike the verbose layout, actual time is not rounded here before pricing.
          actualTime = jobTimes.getActualTime();

          actualRevenue = actualTime * externalPrice;
          actualExpense = actualTime * internalPrice;

          estimatedTime = jobTimes.getEstimatedTime();

          estimatedRevenue = estimatedTime * externalEstimatedPrice;
          estimatedExpense = estimatedTime * internalPrice;

          divergenceTime = estimatedTime - actualTime;
          divergenceRevenue = estimatedRevenue - actualRevenue;
          divergenceExpense = estimatedExpense - actualExpense;
        }
        else if ( occupation.startsWith( "I" ) )
        {
          actualRevenue = jobTimes.getActualTime();
          divergenceRevenue = 0 - actualRevenue;
        }
        else if ( occupation.startsWith( "X" ) )
        {
          actualExpense = jobTimes.getEstimatedTime();
          actualRevenue = jobTimes.getActualTime();
        }


        actualHoursTotalSum += actualTime;
        actualEarningsTotalSum += actualRevenue;
        actualExpenseTotalSum += actualExpense;

        estimatedHoursTotalSum += estimatedTime;
        estimatedEarningsTotalSum += estimatedRevenue;
        estimatedExpenseTotalSum += estimatedExpense;

        diffHoursTotalSum += divergenceTime;
        diffEarningsTotalSum += divergenceRevenue;
        diffExpenseTotalSum += divergenceExpense;

      }

    }

    DocumentLink projectLink = new DocumentLink(
        ".", "Default", "Project", new Value(
            projectKey ) );

    projectLink.setAccessControl( false );

    Document projectDoc = null;

    try
    {
      projectDoc = application.getDocument( projectLink );
    }
    catch ( AccessException ex )
    {
    }
    catch ( DatastoreException ex )
    {
      application.log( ex );
    }

    // The line is labelled with the project's Description; if the project cannot be loaded,
    // Category stays unset.
    if ( projectDoc != null )
    {
      line.setValue(
          "Category", projectDoc.stringValue( "Description" ) );
    }

    line.setValue( "ActualTime", actualHoursTotalSum );

    line.setValue( "ActualRevenue", actualEarningsTotalSum );

    line.setValue( "ActualExpense", actualExpenseTotalSum );

    // Rates are ratios of summed money to summed hours and are set only for positive hours.
    if ( actualHoursTotalSum > 0 )
    {
      line.setValue( "ActualHourlyPriceExternal", actualEarningsTotalSum /
          actualHoursTotalSum );
    }

    line.setValue( "EstimatedTime", estimatedHoursTotalSum );

    line.setValue( "EstimatedRevenue", estimatedEarningsTotalSum );

    line.setValue( "EstimatedExpense", estimatedExpenseTotalSum );

    if ( estimatedHoursTotalSum > 0 )
    {
      line.setValue( "EstimatedHourlyPriceExternal", estimatedEarningsTotalSum /
          estimatedHoursTotalSum );
    }

    line.setValue( "DivergenceTime", diffHoursTotalSum );

    line.setValue( "DivergenceRevenue", diffEarningsTotalSum );

    line.setValue( "DivergenceExpense", diffExpenseTotalSum );

    result.addDocument( line );

    return result;

  }

  /**
   * Builds an eight-column header table for one project page: number, topic, planned dates,
   * subprojects, team, commission type, status, customer, managers, reporting period and note.
   */
  public TokenStream createHeader(
      Document project,
      DateTime end)

  {
    TokenStream stream = new TokenStream();

    Project projectUtil = new Project( project );

    // The period cell runs from the first day of end's month to end.
    DateTime monthBegin = new DateTime( end );

    monthBegin.set( Calendar.DATE, 1 );

    String category = "";
    if ( !project.getValue( "Category" ).isNull() )
      category = project.stringValue( "Category" );

    String customer = "";
    String note = "";

    // The customer name is read from Customer1; any failure while loading the customer leaves it
    // blank.
    if ( project.documentLinkValue( "Customer" ) != null )
    {
      try
      {
        Document customerDoc = application.getDocument( project.documentLinkValue( "Customer" ) );

        customer = customerDoc.stringValue( "Customer1" );
      }
      catch ( Exception ex )
      {
      }

    }

    if ( project.stringValue( "Note" ) != null )
    {
      note = project.stringValue( "Note" );
    }

    CollectionDocument subProjects = projectUtil.getSubprojects( false, true );

    // Subproject display names are joined with line breaks.
    ItemString projectParts = new ItemString( "\n" );

    for ( int i = 0; i < subProjects.getDocumentCount(); i++ )
    {
      projectParts.add(
          subProjects.getDocument( i ).getDisplayName(
              false ) );
    }

    Collection team =
        project.collectionValue( "ProjectTeam" );

    ItemString teamString = new ItemString( "," );

    // Team logins are comma-separated with a line break before every fifth entry after the first,
    // so with six members the break comes before the sixth; the index counts entries that fail to
    // load too.
    for ( int i = 0; i < team.size(); i++ )
    {
      DocumentLink teamLink = team.get( i ).documentLinkValue();

      try
      {
        Document employee = application.getDocument( teamLink );

        String textToAdd =
            employee.stringValue( "Login" );

        if ( ( i % 5 == 0 ) && ( i != 0 ) )
        {
          textToAdd = "\n" + textToAdd;
        }

        teamString.add( textToAdd );
      }
      catch ( AccessException ex )
      {
      }
      catch ( DatastoreException ex )
      {
        application.handleException( ex );

      }

    }

    Collection managers =
        project.collectionValue(
            "ProjectManagers" );

    ItemString managersString = new ItemString( "\n" );

    // Each manager is shown as FirstName, a space and Name, or Name alone when FirstName is null.
    for ( int i = 0; i < managers.size(); i++ )
    {
      DocumentLink managersLink = managers.get( i ).documentLinkValue();

      try
      {
        Document employee = application.getDocument( managersLink );

        String name = "";
        if ( employee.stringValue( "FirstName" ) != null )
        {
          name = employee.stringValue( "FirstName" ) + " ";
        }
        name += employee.stringValue( "Name" );

        managersString.add( name );
      }
      catch ( AccessException ex )
      {
      }
      catch ( DatastoreException ex )
      {
        application.handleException( ex );

      }

    }

    // Cells are written row by row, eight per row; the title and fifteen empty cells fill two
    // rows, and the note cell spans four columns, so added or removed cells must keep each row at
    // eight.
    Table headerInfo = new Table( 8 );

    SimpleCell emptyCell = new SimpleCell( " " );

    SimpleCell titleCell = new SimpleCell( "Projektcontrolling" );

    titleCell.setBold( true );

    SimpleCell stateCell =
        new SimpleCell(
            application.getCaption( "Value.Active", project.stringValue( "Active" ) )
            + " " );

    stateCell.setBold( true );

    SimpleCell noteCell = new SimpleCell( note + " " );

    noteCell.setColSpan( 4 );

    try
    {
      stream.write( headerInfo );
      stream.write( titleCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );

      stream.write( new SimpleCell( "Projektnummer:" ) );
      stream.write( new SimpleCell(
          project
          .getDisplayName( false )
          +
            " " ) );
      stream.write( emptyCell );
      stream.write( new SimpleCell( "Thema:" ) );
      stream.write( new SimpleCell( category
          +
            " " ) );
      stream.write( emptyCell );
      stream.write( new SimpleCell( "Anfang:" ) );
      // Begin and end cells show the planned project dates, not the reporting period.
      stream.write( new SimpleCell( project
          .dateTimeValue( "ProjectBeginDatePlanning" )
          .getDateString()
          +
            " " ) );
      stream.write( new SimpleCell( "Teilprojekte:" ) );
      stream.write( new SimpleCell( projectParts.toString()
          +
            " " ) );
      stream.write( emptyCell );
      stream.write( new SimpleCell( "Mitarbeiter:" ) );
      stream.write( new SimpleCell( teamString
          .toString()
          +
            " " ) );
      stream.write( emptyCell );
      stream.write( new SimpleCell( "Ende:" ) );
      stream.write( new SimpleCell( project
          .dateTimeValue( "ProjectEndDatePlanning" )
          .getDateString()
          +
            " " ) );
      stream.write( new SimpleCell( "Auftragsart:" ) );
      stream.write( new SimpleCell( project
          .stringValue( "TypeCommision" )
          +
            " " ) );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( new SimpleCell( "Status:" ) );
      stream.write( stateCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( new SimpleCell( "Kunde:" ) );
      stream.write( new SimpleCell( customer
          +
            " " ) );
      stream.write( emptyCell );
      stream.write( new SimpleCell( "Projektleiter:" ) );
      stream.write( new SimpleCell( managersString
          .toString()
          +
            " " ) );
      stream.write( emptyCell );
      stream.write( new SimpleCell( "Zeitraum:" ) );
      stream.write( new SimpleCell( monthBegin
          .getDateString()
          +
            " - "
              +
              end
              .getDateString()
              +
            " " ) );
      stream.write( new SimpleCell( "Projektbeschreibung:" ) );
      stream.write( noteCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );

      stream.close( headerInfo );

    }
    catch ( FormatterException ex )
    {
      application.log( ex );
    }

    return stream;

  }

  /**
   * Builds the eight-column signature footer: completion, planned and actual margin, their
   * difference, the in-plan checkboxes and two signature lines.
   */
  public TokenStream createFooter(Document sumDocument)
  {

    TokenStream stream = new TokenStream();

    // Slots: 0 actual time, 1 estimated time, 2 actual revenue, 3 actual expense, 4 estimated
    // revenue, 5 estimated expense, all read from the grand total line.
    double totalSum[] = new double[ 6 ];

    totalSum[ 0 ] = sumDocument.doubleValue( "ActualTime" );

    totalSum[ 1 ] = sumDocument.doubleValue( "EstimatedTime" );

    totalSum[ 2 ] = sumDocument.doubleValue( "ActualRevenue" );

    totalSum[ 3 ] = sumDocument.doubleValue( "ActualExpense" );

    totalSum[ 4 ] = sumDocument.doubleValue( "EstimatedRevenue" );

    totalSum[ 5 ] = sumDocument.doubleValue( "EstimatedExpense" );

    // Completion is actual over estimated hours in percent; 80 of 100 hours gives 80.00, and zero
    // estimated hours leaves 0.
    double completion = 0;

    if ( totalSum[ 1 ] > 0 )
    {
      completion = totalSum[ 0 ] * 100 / totalSum[ 1 ];
    }

    // Margins are expense over revenue in percent; 6000 planned expense on 10000 planned revenue
    // gives 60, an actual 55 then gives a difference of 5.
    double marginEstimated = 0;

    if ( totalSum[ 4 ] > 0 )
    {
      marginEstimated = totalSum[ 5 ] * 100 / totalSum[ 4 ];
    }

    double marginActual = 0;

    if ( totalSum[ 2 ] > 0 )
    {
      marginActual = totalSum[ 3 ] * 100 / totalSum[ 2 ];
    }

    double marginDifference = marginEstimated - marginActual;

    // Nine rows of eight cells each; the blank filler cells keep the labels and values in their
    // columns.
    Table footerInfo = new Table( 8 );

    SimpleCell emptyCell = new SimpleCell( " " );

    try
    {
      stream.write( footerInfo );

      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( new SimpleCell(
          application.getCaption( "Chart", "Completion" ) ) );
      stream.write( emptyCell );
      stream.write( new SimpleCell( StringUtils.printPrecision(
          completion, 2 ) ) );
      stream.write( emptyCell );
      stream.write( new SimpleCell( "Beurteilung, ggf. Begründung bei Planabweichung" ) );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( new SimpleCell(
          application.getCaption( "Chart", "Marge Plan [%]" ) ) );
      stream.write( emptyCell );
      stream.write( new SimpleCell( StringUtils.printPrecision(
          marginEstimated, 2 ) ) );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( new SimpleCell(
          application.getCaption( "Chart", "Marge Ist [%]" ) ) );
      stream.write( emptyCell );
      stream.write( new SimpleCell( StringUtils.printPrecision(
          marginActual, 2 ) ) );
      stream.write( emptyCell );
      stream.write( new SimpleCell( "Liegt im Plan" ) );
      stream.write( new SimpleCell( "[_]" ) );
      stream.write( new SimpleCell( "Begründung:" ) );
      stream.write( new SimpleCell( "______________________" ) );
      stream.write( new SimpleCell(
          application.getCaption( "Chart", "Marge Differenz [%]" ) ) );
      stream.write( emptyCell );
      stream.write( new SimpleCell( StringUtils.printPrecision(
          marginDifference, 2 ) ) );
      stream.write( emptyCell );
      stream.write( new SimpleCell( "Liegt nicht im Plan" ) );
      stream.write( new SimpleCell( "[_]" ) );
      stream.write( new SimpleCell( "Begründung:" ) );
      stream.write( new SimpleCell( "__________________________________" ) );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( new SimpleCell( "______________________" ) );
      stream.write( emptyCell );
      stream.write( new SimpleCell( "____________________________" ) );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( new SimpleCell( "  Unterschrift (TV)" ) );
      stream.write( emptyCell );
      stream.write( new SimpleCell( "Unterschrift (Projektleiter)" ) );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );
      stream.write( emptyCell );

      stream.close( footerInfo );
    }
    catch ( FormatterException ex )
    {
      application.log( ex );
    }

    return stream;

  }

  private void getCosts(
      Document project,
      DateTime begin,
      DateTime end,
      boolean lastMonthOnly)
  {

    // Declared outside the loops and reassigned for each cost document according to the same
    // project-type rules as the job lines.
    Integer costCategory = null;

    // Collects links to cash-up cost documents; invoice lines whose Source is one of them become
    // revenue lines after the loops.
    Vector costLinksBilled = new Vector();

    String projectKey =
        project.stringValue( "Project" );

    // Six cost document types are queried in turn; the index also picks how the amount is read.
    for ( int costDocumentTypeIndex = 1; costDocumentTypeIndex <= 6; costDocumentTypeIndex++ )
    {
      // The period pass drops begin, so it covers every document up to end; terse mode drops both
      // bounds and covers all dates. Once cleared, the bound stays cleared for later types.
      if ( !lastMonthOnly )
        begin = null;

      if ( useTerseDisplay )
        begin = end = null;

      CollectionDocument allEffortDocuments =
          queryCostDocuments(
              costDocumentTypeIndex, project,
              begin, end );

      for ( int costIndex = 0; costIndex < allEffortDocuments.getDocumentCount(); costIndex++ )
      {
        Document effortDoc =
            allEffortDocuments.getDocument( costIndex );

        Document effortProject = null;

        // Lookup failures are handed to the application and the document is skipped because
        // effortProject stays null.
        try
        {
          effortProject = application.getDocument( effortDoc.documentLinkValue( "Project" ) );
        }
        catch ( AccessException ex )
        {
          application.handleException( ex );
        }
        catch ( DatastoreException ex )
        {
          application.handleException( ex );
        }

        DocumentLink costLink = null;
        if ( !effortDoc.getValue( "Cost" ).isNull() )
          costLink = effortDoc.documentLinkValue( "Cost" );

        if ( costLink != null && effortProject != null )
        {
          double actualExpenseCost = 0;

          // Cost types listed as unproductive override the project type: cash-up documents go to
          // BILLED, others to UNPRODUCTIVE.
          if ( unproductiveCosts != null && unproductiveCosts.contains( new Value( costLink ) ) )
          {
            if ( lastMonthOnly )
            {
              if ( effortDoc.booleanValue( "CashUp" ) )
              {
                costCategory = BILLED_OCCUPATIONS_FOR_MONTH;
                costLinksBilled.add( new DocumentLink( effortDoc ) );
              }
              else
              {
                costCategory =
                    UNPRODUCTIVE_OCCUPATIONS_FOR_MONTH;

              }
            }
            else
            {
              if ( effortDoc.booleanValue( "CashUp" ) )
              {
                costCategory = BILLED_OCCUPATIONS;
                costLinksBilled.add( new DocumentLink( effortDoc ) );
              }
              else
              {
                costCategory =
                    UNPRODUCTIVE_OCCUPATIONS;
              }
            }
          }
          else
          {
            // Other costs follow the project type: no commission type gives OTHER, "Aufwand"
            // COMPLETED, "Festpreis" INCOMPLETED, internal projects INTERNAL, and cash-up always
            // BILLED.
            if ( effortProject.booleanValue( "External" ) )
            {
              // Übernahme

              if ( effortProject.stringValue( "TypeCommision" ) == null )
              {
                if ( lastMonthOnly )
                {
                  if ( effortDoc.booleanValue( "CashUp" ) )
                  {
                    costCategory = BILLED_OCCUPATIONS_FOR_MONTH;
                    costLinksBilled.add( new DocumentLink( effortDoc ) );
                  }
                  else
                  {
                    costCategory = OTHER_OCCUPATIONS_FOR_MONTH;
                  }
                }
                else
                {
                  if ( effortDoc.booleanValue( "CashUp" ) )
                  {
                    costCategory = BILLED_OCCUPATIONS;
                    costLinksBilled.add( new DocumentLink( effortDoc ) );
                  }
                  else
                  {
                    costCategory = OTHER_OCCUPATIONS;
                  }
                }
              }
              else if ( effortProject.stringValue( "TypeCommision" ).equals( "Aufwand" ) )
              {
                if ( lastMonthOnly )
                {
                  if ( effortDoc.booleanValue( "CashUp" ) )
                  {
                    costCategory = BILLED_OCCUPATIONS_FOR_MONTH;
                    costLinksBilled.add( new DocumentLink( effortDoc ) );
                  }
                  else
                  {
                    costCategory = COMPLETED_OCCUPATIONS_FOR_MONTH;
                  }
                }
                else
                {
                  if ( effortDoc.booleanValue( "CashUp" ) )
                  {
                    costCategory = BILLED_OCCUPATIONS;
                    costLinksBilled.add( new DocumentLink( effortDoc ) );
                  }
                  else
                  {
                    costCategory = COMPLETED_OCCUPATIONS;
                  }
                }
              }
              else if ( effortProject.stringValue( "TypeCommision" ).equals( "Festpreis" ) )
              {
                if ( lastMonthOnly )
                {
                  if ( effortDoc.booleanValue( "CashUp" ) )
                  {
                    costCategory = BILLED_OCCUPATIONS_FOR_MONTH;
                    costLinksBilled.add( new DocumentLink( effortDoc ) );
                  }
                  else
                  {
                    costCategory = INCOMPLETED_OCCUPATIONS_FOR_MONTH;
                  }
                }
                else
                {
                  if ( effortDoc.booleanValue( "CashUp" ) )
                  {
                    costCategory = BILLED_OCCUPATIONS;
                    costLinksBilled.add( new DocumentLink( effortDoc ) );
                  }
                  else
                  {
                    costCategory = INCOMPLETED_OCCUPATIONS;
                  }
                }
              }
            }
            else
            {
              // Eigener Auftrag

              if ( lastMonthOnly )
              {
                if ( effortDoc.booleanValue( "CashUp" ) )
                {
                  costCategory = BILLED_OCCUPATIONS_FOR_MONTH;
                  costLinksBilled.add( new DocumentLink( effortDoc ) );
                }
                else
                {
                  costCategory = INTERNAL_OCCUPATIONS_FOR_MONTH;
                }
              }
              else
              {
                if ( effortDoc.booleanValue( "CashUp" ) )
                {
                  costCategory = BILLED_OCCUPATIONS;
                  costLinksBilled.add( new DocumentLink( effortDoc ) );
                }
                else
                {
                  costCategory = INTERNAL_OCCUPATIONS;
                }
              }
            }
          }

          // Amount per type: 1 and 5 read Amount, 2 the first element of the drive cost for its
          // alternative, 3 AmountInternal, 4 the item sheet's internal price, 6 the first element
          // of the travel cost.
          if ( costDocumentTypeIndex == 1 ||
              costDocumentTypeIndex == 5 )
          {
            actualExpenseCost +=
                effortDoc.doubleValue( "Amount" );
          }
          else if ( costDocumentTypeIndex == 2 )
          {
            Drive costUtil = new Drive( effortDoc );
            
            actualExpenseCost +=
                costUtil.driveCost( costUtil.getAlternative() )[ 0 ];

          }
          else if ( costDocumentTypeIndex == 3 )
          {
            actualExpenseCost +=
                effortDoc.doubleValue( "AmountInternal" );
          }
          else if ( costDocumentTypeIndex == 4 )
          {
            ItemSheet costUtil = new ItemSheet( effortDoc );

            try
            {
              actualExpenseCost +=
                  costUtil.getPriceInternal();
            }
            catch ( DatastoreException ex )
            {
              application.handleException( ex );
            }
            catch ( AccessException ex )
            {
              application.handleException( ex );
            }
          }
          else if ( costDocumentTypeIndex == 6 )
          {
            Travel costUtil = new Travel(
                effortDoc );

            actualExpenseCost +=
                costUtil.travelCost()[ 0 ];

          }

          // Lines are named by one shared cost caption, or by the Cost key when detailed cost
          // types are on.
          String costType =
              application.getCaption( "Chart", "Cost" );

          if ( showDetailedCostTypes )
          {
            if ( !effortDoc.getValue( "Cost" ).isNull() )
              costType = effortDoc.documentLinkValue( "Cost" ).getKey( 0 );
            else
              costType = ( ( Document ) application.getData( "ProjectCost" ) ).stringValue( "Cost" );
          }

          // Cost becomes an "X" line with the expense in the estimated slot and zero actual, which
          // the layouts show as expense; zero amounts are not written.
          if ( actualExpenseCost != 0 )
          {
            putLine( projectKey, costCategory, "X" +
                costType, new Double( 0 ), new Double( 0 ), new Double(
                    0 ), actualExpenseCost, 0, true );

          }

        }
      }
    }

    // Suche Ausgangsrechnungen
    Query invoiceQuery = new Query();

    // Billed invoice lines are joined to their header and limited to status Billed.
    invoiceQuery.setDocumentType(
        "InvoiceLine" );

    invoiceQuery.add( Query.exp(
        "Invoice", "->", "InvoiceHeader" ) );

    invoiceQuery.add( Query.exp(
        "InvoiceHeader.InvoiceStatus", "=", new Value( "Billed" ) ) );

    CollectionDocument invoiceLines = new CollectionDocumentImpl( application );

    // Invoice lines are loaded in packages matching Source against the collected links, only when
    // there is at least one.
    if ( costLinksBilled.size() > 0 )
    {

      invoiceLines =
          projectile.bulkLoad(
              invoiceQuery,
              projectile.getQueryPackages( "Source", "=", costLinksBilled ) );

    }

    for ( int invoiceIndex = 0; invoiceIndex < invoiceLines.getDocumentCount(); invoiceIndex++ )
    {
      Document invoiceLine =
          invoiceLines.getDocument( invoiceIndex );

      String costType =
          application.getCaption( "Chart", "Cost" );

      if ( showDetailedCostTypes )
      {
        if ( !invoiceLine.getValue( "Cost" ).isNull() )
          costType = invoiceLine.documentLinkValue( "Cost" ).getKey( 0 );
        else
          costType = ( ( Document ) application.getData( "ProjectCost" ) ).stringValue( "Cost" );
      }

      double actualRevenueCost =
          invoiceLine.doubleValue( "AmountExternal" );

      // Each invoice line becomes an "X" revenue line, in category 0 for the month pass and 6 for
      // the period pass, matching the BILLED codes.
      if ( lastMonthOnly )
      {
        putLine( projectKey, new Integer( 0 ), "X" +
            costType, new Double( 0 ), new Double( 0 ), new Double(
                0 ), 0, actualRevenueCost, true );
      }
      else
      {
        putLine( projectKey, new Integer( 6 ), "X" +
            costType, new Double( 0 ), new Double( 0 ), new Double(
                0 ), 0, actualRevenueCost, true );
      }
    }

  }

  /**
   * Builds the query conditions for one cost document type, each date bound used only when
   * non-null, and fetches matching documents through the project helper.
   */
  private CollectionDocument queryCostDocuments(
      int costDocumentTypeIndex,
      Document project,
      DateTime begin,
      DateTime end)
  {

    // The conditions are collected here and passed as one list to getActualOfType.
    Vector qExps = new Vector();
    QueryExpression qExp;

    String documentType = "";

    // Direct costs get a Date condition against begin and another against end, each added only
    // when that bound is set.
    if ( costDocumentTypeIndex == 1 ) // DirectCost (Amount)
    {
      documentType = "DirectCost";

      if ( begin != null )
      {
        qExp = new QueryExpression(
            "Date",
            ( byte ) 5, new Value( begin ) );

        qExps.addElement( qExp );
      }
      if ( end != null )
      {
        qExp = new QueryExpression(
            "Date",
            ( byte ) 3, new Value( end ) );

        qExps.addElement( qExp );
      }
    }
    else if ( costDocumentTypeIndex == 2 ) // Drive (Alternative)
    {
      // Drives get a fixed condition on Travel and, with both bounds set, three grouped conditions
      // over DriveBegin and DriveEnd against begin and end.
      documentType = "Drive";

      QueryExpression qExp1 = new QueryExpression(
          "Travel",
          ( byte ) 0, new Value( ( byte ) 8 ) );

      qExps.addElement( qExp1 );

      if ( begin != null && end != null )
      {
        QueryExpression qExps1[] = new QueryExpression[ 2 ];
        QueryExpression qExps2[] = new QueryExpression[ 2 ];
        QueryExpression qExps3[] = new QueryExpression[ 2 ];
        QueryExpression qExps4[] = new QueryExpression[ 3 ];

        qExps1[ 0 ] = new QueryExpression(
            "DriveEnd", ( byte ) 5, new Value( begin ) );

        qExps1[ 1 ] = new QueryExpression(
            "DriveBegin", ( byte ) 3, new Value( begin ) );

        qExps4[ 0 ] = new QueryExpression( true, qExps1 );

        qExps2[ 0 ] = new QueryExpression(
            "DriveEnd", ( byte ) 5, new Value( end ) );

        qExps2[ 1 ] = new QueryExpression(
            "DriveBegin", ( byte ) 3, new Value( end ) );

        qExps4[ 1 ] = new QueryExpression( true, qExps2 );

        qExps3[ 0 ] = new QueryExpression(
            "DriveEnd", ( byte ) 3, new Value( end ) );

        qExps3[ 1 ] = new QueryExpression(
            "DriveBegin", ( byte ) 5, new Value( begin ) );

        qExps4[ 2 ] = new QueryExpression( true, qExps3 );

        qExps.addElement( new QueryExpression( false, qExps4 ) );

      }
      else if ( begin != null )
      {
        qExp = new QueryExpression(
            "DriveBegin",
            ( byte ) 5, new Value( begin ) );

        qExps.addElement( qExp );
      }
      else if ( end != null )
      {
        qExp = new QueryExpression(
            "DriveBegin",
            ( byte ) 3, new Value( end ) );

        qExps.addElement( qExp );
      }

    }
    else if ( costDocumentTypeIndex == 3 ) // Foreign Invoice Line
    // (AmountInternal)
    {
      // Foreign invoice lines are joined to their header and filtered by Billed status and by the
      // header's InvoiceDate.
      documentType = "ForeignInvoiceLine";

      QueryExpression qExp2;

      qExp2 = Query.exp( "Invoice",
          "->", "ForeignInvoice" );

      qExps.addElement( qExp2 );

      qExp = new QueryExpression(
          "ForeignInvoice.InvoiceStatus",
          ( byte ) 0,
          new Value( "Billed" ) );

      qExps.addElement( qExp );

      if ( begin != null )
      {
        qExp = new QueryExpression(
            "ForeignInvoice.InvoiceDate",
            ( byte ) 5, new Value( begin ) );

        qExps.addElement( qExp );
      }
      if ( end != null )
      {
        qExp = new QueryExpression(
            "ForeignInvoice.InvoiceDate",
            ( byte ) 3, new Value( end ) );

        qExps.addElement( qExp );
      }
    }
    else if ( costDocumentTypeIndex == 4 ) // ItemSheet (PriceInternal)
    {
      documentType = "ItemSheet";

      if ( begin != null )
      {
        qExp = new QueryExpression(
            "Date",
            ( byte ) 5, new Value( begin ) );

        qExps.addElement( qExp );
      }
      if ( end != null )
      {
        qExp = new QueryExpression(
            "Date",
            ( byte ) 3, new Value( end ) );

        qExps.addElement( qExp );
      }
    }
    else if ( costDocumentTypeIndex == 5 ) // Receipt (Amount)
    {
      documentType = "Receipt";

      QueryExpression qExp1 = new QueryExpression(
          "Travel",
          ( byte ) 0, new Value( ( byte ) 8 ) );

      qExps.addElement( qExp1 );

      if ( begin != null )
      {
        qExp = new QueryExpression(
            "Date",
            ( byte ) 5, new Value( begin ) );

        qExps.addElement( qExp );
      }
      if ( end != null )
      {
        qExp = new QueryExpression(
            "Date",
            ( byte ) 3, new Value( end ) );

        qExps.addElement( qExp );
      }
    }
    else if ( costDocumentTypeIndex == 6 ) // Travel (Cost)
    {
      // Travels use the same three grouped conditions as drives, over TimeBegin and TimeEnd.
      documentType = "Travel";

      if ( begin != null && end != null )
      {
        QueryExpression qExps1[] = new QueryExpression[ 2 ];
        QueryExpression qExps2[] = new QueryExpression[ 2 ];
        QueryExpression qExps3[] = new QueryExpression[ 2 ];
        QueryExpression qExps4[] = new QueryExpression[ 3 ];

        qExps1[ 0 ] = new QueryExpression(
            "TimeEnd", ( byte ) 5, new Value( begin ) );

        qExps1[ 1 ] = new QueryExpression(
            "TimeBegin", ( byte ) 3, new Value( begin ) );

        qExps4[ 0 ] = new QueryExpression( true, qExps1 );

        qExps2[ 0 ] = new QueryExpression(
            "TimeEnd", ( byte ) 5, new Value( end ) );

        qExps2[ 1 ] = new QueryExpression(
            "TimeBegin", ( byte ) 3, new Value( end ) );

        qExps4[ 1 ] = new QueryExpression( true, qExps2 );

        qExps3[ 0 ] = new QueryExpression(
            "TimeEnd", ( byte ) 3, new Value( end ) );

        qExps3[ 1 ] = new QueryExpression(
            "TimeBegin", ( byte ) 5, new Value( begin ) );

        qExps4[ 2 ] = new QueryExpression( true, qExps3 );

        qExps.addElement( new QueryExpression( false, qExps4 ) );
      }
      else if ( begin != null )
      {
        qExp = new QueryExpression(
            "TimeEnd",
            ( byte ) 5, new Value( begin ) );

        qExps.addElement( qExp );
      }
      else if ( end != null )
      {
        qExp = new QueryExpression(
            "TimeBegin",
            ( byte ) 3, new Value( end ) );

        qExps.addElement( qExp );
      }
    }

    // getActualOfType receives the type name and the conditions for this project.
    Project projectUtil = new Project( project );

    return projectUtil.getActualOfType(
        true, false, documentType, new Vector(), qExps );

  }

  // Get budgets of this project and update output table
  private void getBudgets(Document project)
  {

    // A null project adds nothing.
    if ( project == null )
      return;

    Project projectUtil = new Project( project );

    CollectionDocument budgets =
        projectUtil.getBudgets( true, false );

    String projectKey =
        project.stringValue( "Project" );

    for ( int i = 0; i < budgets.getDocumentCount(); i++ )
    {
      Document budgetDoc = budgets.getDocument( i );

      // BudgetIntern goes into the estimated slot and BudgetExtern into the actual slot of an "X"
      // line, so they show as expense and revenue.
      double internalPrice =
          budgetDoc.doubleValue( "BudgetIntern" );

      double externalPrice =
          budgetDoc.doubleValue( "BudgetExtern" );

      Integer costCategory = null;

      DocumentLink costLink = null;
      if ( !budgetDoc.getValue( "Cost" ).isNull() )
        costLink = budgetDoc.documentLinkValue( "Cost" );

      if ( costLink != null )
      {
        // Unproductive cost types win; otherwise the category follows the top project's type, all
        // in period categories only.
        if ( unproductiveCosts != null && unproductiveCosts.contains( new Value( costLink ) ) )
        {
          costCategory = UNPRODUCTIVE_OCCUPATIONS;
        }
        else if ( project.booleanValue( "External" ) )
        {
          if ( project.stringValue( "TypeCommision" ) == null )
          {
            // Übernahme
            costCategory = OTHER_OCCUPATIONS;
          }
          else if ( project.stringValue( "TypeCommision" ).equals( "Aufwand" ) )
          {
            costCategory = COMPLETED_OCCUPATIONS;
          }
          else if ( project.stringValue( "TypeCommision" ).equals( "Festpreis" ) )
          {
            costCategory = INCOMPLETED_OCCUPATIONS;
          }
        }
        else
        {
          // Eigener Auftrag
          costCategory = INTERNAL_OCCUPATIONS;
        }

        String costType = application.getCaption( "Chart", "Cost" );
        if ( showDetailedCostTypes )
        {
          if ( !budgetDoc.getValue( "Cost" ).isNull() )
            costType = budgetDoc.documentLinkValue( "Cost" ).getKey( 0 );
          else
            costType = ( ( Document ) application.getData( "ProjectCost" ) ).stringValue( "Cost" );
        }

        // Budgets with both amounts zero are skipped.
        if ( internalPrice != 0 || externalPrice != 0 )
        {
          putLine( projectKey, costCategory, "X" +
              costType, new Double( 0 ), new Double( 0 ), new Double(
                  0 ), internalPrice, externalPrice, true );
        }
      }
    }
  }

  /**
   * Returns {hours up to end, hours from monthBegin to end} for one job; entries of 2, 4 and 1
   * hours with the last two in the month give {7, 5}.
   */
  private double[] getCurrentTime(Document job, DateTime monthBegin, DateTime end)
  {
    Query ttQuery = new Query();

    ttQuery.setDocumentType( "TimeTracking" );

    // All tracking documents up to end are loaded once and the month part is filtered in memory
    // rather than queried again.
    ttQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

    ttQuery.add( Query.exp(
        "Date", "<=", new Value( end ) ) );

    ttQuery.add( Query.exp(
        "Job", "=", job.getValue( "Job" ) ) );

    CollectionDocument timeTrackings = application.performQuery( ttQuery );

    Query monthQuery = new Query();

    monthQuery.add( Query.exp(
        "Date", ">=", new Value( monthBegin ) ) );

    CollectionDocument ttForMonth =
        timeTrackings.filterDocuments( monthQuery );

    double totalTime = 0;
    double timeInMonth = 0;

    for ( int j = 0; j < ttForMonth.getDocumentCount(); j++ )
    {
      timeInMonth += ttForMonth.getDocument( j ).doubleValue( "Time" );
    }

    for ( int j = 0; j < timeTrackings.getDocumentCount(); j++ )
    {
      totalTime += timeTrackings.getDocument( j ).doubleValue( "Time" );
    }

    double[] times = new double[ 2 ];

    times[ 0 ] = totalTime;
    times[ 1 ] = timeInMonth;

    return times;

  }

  // Is an occupation productive?
  private boolean isProductive(DocumentLink occupation)
  {
    // Without a configured list every occupation counts as productive.
    if ( unproductiveOccupations != null && unproductiveOccupations.contains(
        new Value( occupation ) ) )
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  // Are there are time tracking in the given period for the given project ?
  public static boolean hasTTsInPeriod(Document project, DateTime begin,
      DateTime end)
  {
    // Load all job keys
    CollectionDocument jobs =
        new Project( project ).getJobs( true, false );
    // Job keys are gathered as strings so they can be split into query packages for bulkLoad.
    Vector jobsVector = new Vector();

    for ( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ )
    {
      jobsVector.add( jobs.getDocument(
          jobIndex ).stringValue( "Job" ) );
    }

    // Load all TTs in the time period for the jobs found above
    Application application = project.getApplication();

    Projectile projectile =
        ( Projectile ) application.getData( "Projectile" );

    Query ttQuery = new Query();

    ttQuery.setDocumentType( "TimeTracking" );

    // Access control is off so the check counts all entries whatever the current user may see.
    ttQuery.setAccessControl( false );
    
    ttQuery.add( Query.exp(
        "Date", ">=", new Value( begin ) ) );

    ttQuery.add( Query.exp(
        "Date", "<=", new Value( end ) ) );

    boolean hasTTsInPeriod =
        projectile.bulkLoad(
            ttQuery,
            projectile.getQueryPackagesString( "Job", "=", jobsVector ) ).getDocumentCount() > 0;

    return hasTTsInPeriod;
  }

  /**
   * Tells whether an invoice belongs to the month from monthBegin to end, depending on which of
   * DateBegin, DateEnd and InvoiceDate are set.
   */
  private boolean isInvoiceInMonth(Document invoiceHeader, DateTime monthBegin,
      DateTime end)
  {
    boolean isInvoiceInMonth = false;
    if ( invoiceHeader.dateTimeValue( "DateBegin" ) == null ) // nur Datum im
      // Kopf
      // vermerkt
    {
      // With no billing period the InvoiceDate must lie between monthBegin and end; with only
      // DateEnd it must be on or after monthBegin.
      if ( invoiceHeader.dateTimeValue( "DateEnd" ) == null ) // End
        // leer
      {
        DateTime invoiceDate =
            invoiceHeader.dateTimeValue(
                "InvoiceDate" );

        if ( end.compare( invoiceDate ) >= 0 &&
            monthBegin.compare(
                invoiceDate ) <= 0 )
        {
          isInvoiceInMonth = true;
        }
      }
      else
      {
        DateTime invoiceEnd =
            invoiceHeader.dateTimeValue(
                "DateEnd" );

        if ( monthBegin.compare(
            invoiceEnd ) <= 0 )
        {
          isInvoiceInMonth = true;
        }

      }
    }
    else
    {
      DateTime invoiceBegin =
          invoiceHeader.dateTimeValue(
              "DateBegin" );

      if ( invoiceHeader.dateTimeValue( "DateEnd" ) == null )
      {
        // With only DateBegin it must be on or before end; with both dates the period must overlap
        // the month.
        if ( end.compare( invoiceBegin ) >= 0 )
        {
          isInvoiceInMonth = true;
        }
      }
      else
      {
        if ( end.compare( invoiceBegin ) >= 0 )
        {
          DateTime invoiceEnd =
              invoiceHeader.dateTimeValue(
                  "DateEnd" );

          if ( monthBegin.compare(
              invoiceEnd ) <= 0 )
          {
            isInvoiceInMonth = true;
          }
        }
      }
    }
    return isInvoiceInMonth;
  }

  /**
   * Tells whether an invoice belongs to the whole period up to end; invoices with only DateEnd
   * always count, otherwise the begin date or InvoiceDate must be on or before end.
   */
  private boolean isInvoiceInPeriod(Document invoiceHeader, DateTime monthBegin,
      DateTime end)
  {
    boolean isInvoiceInPeriod = false;

    if ( invoiceHeader.dateTimeValue( "DateBegin" ) == null ) // Nur Datum im
      // Kopf
      // vermerkt
    {
      if ( invoiceHeader.dateTimeValue( "DateEnd" ) != null )
      {
        isInvoiceInPeriod = true;
      }
      else
      {
        DateTime invoiceDate =
            invoiceHeader.dateTimeValue(
                "InvoiceDate" );

        if ( end.compare( invoiceDate ) >= 0 )
        {
          isInvoiceInPeriod = true;
        }
      }
    }
    else
    {
      DateTime invoiceBegin =
          invoiceHeader.dateTimeValue(
              "DateBegin" );

      if ( invoiceHeader.dateTimeValue( "DateEnd" ) == null )
      {
        if ( end.compare( invoiceBegin ) >= 0 ) // end >= invoiceBegin
        {
          isInvoiceInPeriod = true;
        }
      }
      else
      {
        if ( end.compare( invoiceBegin ) >= 0 ) // end >= invoiceBegin
        {
          isInvoiceInPeriod = true;
        }
      }
    }

    return isInvoiceInPeriod;
  }

  /**
   * Returns true when a billed invoice of the project has a line whose Source is a Job with this
   * occupation; results are cached in occupationAlreadyInInvoice.
   */
  private boolean isOccupationBilled(DocumentLink occupation, Document project,
      Hashtable occupationAlreadyInInvoice)
  {
    boolean isBilled = false;
    if ( occupationAlreadyInInvoice.containsKey( occupation ) )
    {
      isBilled = true;
    }
    else
    {
      // Each uncached call loads all billed invoice headers of the project and every line and
      // source document, so it is costly with many invoices.
      Query q = new Query();
      q.setDocumentType( "InvoiceHeader" );
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      q.addQueryExpression( new QueryExpression(
          "InvoiceStatus", ( byte ) 0, new Value( "Billed" ) ) );
      q
      .addQueryExpression( new QueryExpression(
          "Project", ( byte ) 0, new Value(
              new DocumentLink( project ) ) ) );

      CollectionDocument billed = application.performQuery( q );

      for ( int j = 0; j < billed.getDocumentCount(); j++ )
      {
        Document invoiceHeader =
            billed.getDocument( j );

        Collection invoiceLines =
            invoiceHeader.collectionValue( "InvoiceLines" );

        for ( int i = 0; i < invoiceLines.size(); i++ )
        {
          Value lineKey = new Value( invoiceLines.get( i ).documentLinkValue() );

          DocumentLink link = lineKey.documentLinkValue();

          Document invoiceLineDoc = null;

          try
          {
            invoiceLineDoc = application.getDocument( link );
          }
          catch ( DatastoreException ex )
          {
            application.handleException( ex );
          }
          catch ( AccessException ex )
          {
            application.handleException( ex );
          }

          // Lines without Source are ignored, as are lines whose source document cannot be found.
          if ( invoiceLineDoc != null &&
              !invoiceLineDoc.getValue(
                  "Source" ).isNull() )
          {
            Document sourceDoc = null;

            try
            {
              sourceDoc =
                  application.getDocument( invoiceLineDoc.getValue( "Source" ).documentLinkValue() );
            }
            catch ( DataNotFoundException ex )
            {
            }
            catch ( DatastoreException ex )
            {
              application.handleException( ex );
            }
            catch ( AccessException ex )
            {
              application.handleException( ex );
            }

            // Scanning continues after a match, so the whole invoice set is walked even when the
            // occupation is found early.
            if ( sourceDoc != null && sourceDoc.getType().equals( "Job" ) &&
                !sourceDoc.getValue( "Occupation" ).isNull() &&
                sourceDoc.getValue(
                    "Occupation" )
                    .compareTo( ( byte ) 0, new Value(
                        occupation ) ) )
            {
              occupationAlreadyInInvoice.put(
                  occupation, this );

              isBilled = true;
            }
          }
        }
      }
    }

    return isBilled;
  }

  /**
   * Returns {billed hours in the period, billed hours in the month} for one job and writes billed
   * lines into the maps.
   */
  private double[] getBilledTime(String projectKey,
      Document job,
      Double hourlyPriceInternal,
      Double hourlyPriceExternal,
      String occupation,
      DateTime monthBegin,
      DateTime end)
  {
    // Load all billed invoice lines for job
    Query q = new Query();
    q.setDocumentType( "InvoiceLine" );
    q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    // Loads invoice lines whose Source is this job and whose header is Billed.
    q.add( Query.exp( "Source", "=", new Value(
        new DocumentLink( job ) ) ) );
    q.add( Query.exp( "Invoice", "->", "InvoiceHeader" ) );
    q.add( Query.exp(
        "InvoiceHeader.InvoiceStatus", "=", new Value( "Billed" ) ) );

    CollectionDocument billed = application.performQuery( q );

    double billedTime = 0;
    double billedTimeInMonth = 0;

    for ( int j = 0; j < billed.getDocumentCount(); j++ )
    {
      Document position = billed.getDocument( j );

      DocumentLink invoiceHeaderLink =
          position.documentLinkValue( "Invoice" );

      // Access control is switched off on the header link before loading it.
      invoiceHeaderLink.setAccessControl( false );

      Document invoiceHeader = null;

      try
      {
        invoiceHeader = application.getDocument( invoiceHeaderLink );
      }
      catch ( AccessException ex )
      {
      }
      catch ( DataNotFoundException ex )
      {
        application.log( ex );
      }

      double time =
          position.doubleValue( "Hours" );

      double hourlyPrice = 0;

      double positionPrice =
          position.doubleValue(
              "AmountExternal" );

      // The line's rate is amount over hours, rounded to two decimals; 1000 over 3 hours gives
      // 333.33, and lines with zero hours keep rate 0.
      if ( time != 0 )
      {
        hourlyPrice = ( positionPrice / time );
        Value r = new Value( hourlyPrice );
        r.round( 2 );
        hourlyPrice = r.doubleValue();
      }

      if ( isInvoiceInMonth( invoiceHeader, monthBegin, end ) )
      {
        SimpleCompoundComparable simpComp =
            new SimpleCompoundComparable(
                projectKey,
                BILLED_OCCUPATIONS_FOR_MONTH,
                occupation,
                hourlyPriceInternal,
                hourlyPriceExternal,
                new Double( hourlyPrice ) );

        // If a line with this exact rate already exists the hours are merged into it; otherwise
        // amount and hours are gathered for an averaged line written after the job loop.
        if ( categoriesMap.containsKey( simpComp ) )
        {
          putLine(
              projectKey, BILLED_OCCUPATIONS_FOR_MONTH, occupation,
              hourlyPriceInternal,
              hourlyPriceExternal,
              new Double(
                  hourlyPrice
              ),
              0, time, false );
          // Not billed items will be inserted at the end of the report
        }
        else
        {
          SimpleCompoundComparable simpComp2 =
              new SimpleCompoundComparable(
                  projectKey,
                  BILLED_OCCUPATIONS_FOR_MONTH,
                  occupation,
                  hourlyPriceInternal,
                  hourlyPriceExternal );

          if ( billedCategoriesMap.containsKey( simpComp2 ) )
          {
            double[] sum =
                ( double[] ) billedCategoriesMap.get( simpComp2 );

            sum[ 0 ] += positionPrice;
            sum[ 1 ] += time;

            billedCategoriesMap.put( simpComp2, sum );
          }
          else
          {
            double[] sum = new double[ 2 ];

            sum[ 0 ] = positionPrice;
            sum[ 1 ] = time;

            billedCategoriesMap.put( simpComp2, sum );
          }

        }

        billedTimeInMonth += time;
      }

      // The period test is separate from the month test, so one invoice can count in both.
      if ( isInvoiceInPeriod( invoiceHeader, monthBegin, end ) )
      {
        SimpleCompoundComparable simpComp =
            new SimpleCompoundComparable(
                projectKey,
                BILLED_OCCUPATIONS,
                occupation,
                hourlyPriceInternal,
                hourlyPriceExternal,
                new Double( hourlyPrice ) );

        if ( categoriesMap.containsKey( simpComp ) )
        {
          putLine(
              projectKey, BILLED_OCCUPATIONS, occupation,
              hourlyPriceInternal,
              hourlyPriceExternal,
              new Double(
                  hourlyPrice
              ),
              0, time,
              false );
          // Note: the estimated hours are already displayed in the below
          // lines.
        }
        else
        {
          SimpleCompoundComparable simpComp2 =
              new SimpleCompoundComparable(
                  projectKey,
                  BILLED_OCCUPATIONS,
                  occupation,
                  hourlyPriceInternal,
                  hourlyPriceExternal );

          if ( billedCategoriesMap.containsKey( simpComp2 ) )
          {
            double[] sum =
                ( double[] ) billedCategoriesMap.get( simpComp2 );

            sum[ 0 ] += positionPrice;
            sum[ 1 ] += time;

            billedCategoriesMap.put( simpComp2, sum );
          }
          else
          {
            double[] sum = new double[ 2 ];

            sum[ 0 ] = positionPrice;
            sum[ 1 ] = time;

            billedCategoriesMap.put( simpComp2, sum );
          }
        }

        billedTime += time;
      }
    }

    // When any period hours were billed, a zero-hour BILLED line at the job's rate carries the
    // estimate, which is why callers skip the estimate in that case.
    if ( billedTime != 0 )
      putLine(
          projectKey,
          BILLED_OCCUPATIONS,
          occupation,
          hourlyPriceInternal,
          hourlyPriceExternal,
          hourlyPriceExternal,
          job
              .doubleValue( "EstimatedTime" ),
          0,
          true );

    double[] times = new double[ 2 ];
    times[ 0 ] = billedTime;
    times[ 1 ] = billedTimeInMonth;

    return times;

  }

  // Get all fixed price booking positions
  // 0: Alles was eingereicht wurde
  // 1: Alles was dieses Monat eingereicht wurde
  // 2: Sum(CurrentTime * Productive)
  // 3: Sum(CurrentTime * Productive) von diesem Monat
  // Rueckgabe: Datum der letzten Rechnung.

  private DateTime getFixedPriceData(Document project, double[] fixedPriceData,
      DateTime monthBegin, DateTime end)
  {
    // Stays null when no billed invoice has a DateEnd or InvoiceDate.
    DateTime dateOfLastInvoice = null;

    Project projectUtil = new Project( project );

    // Billed invoices of the project and of every subproject are summed into slots 0 and 1 by
    // addFixedPriceData.
    CollectionDocument subProjects =
        projectUtil.getSubprojects( true, true );

    Query q = new Query();

    q.setDocumentType( "InvoiceHeader" );
    q.setSpecialProperty(
        "SQL_LoadAll", new Value( true ) );

    q.add( Query.exp(
        "Project", "=", new Value( new DocumentLink(
            project ) ) ) );

    q.add( Query.exp(
        "InvoiceStatus", "=", new Value( "Billed" ) ) );

    CollectionDocument allInvoicesForProject =
        application.performQuery( q );

    for ( int i = 0; i < allInvoicesForProject.getDocumentCount(); i++ )
    {
      Document invoice =
          allInvoicesForProject.getDocument( i );

      addFixedPriceData(
          invoice,
          fixedPriceData, monthBegin, end );

      // An invoice's date is its DateEnd, or InvoiceDate when DateEnd is missing; the latest one
      // found is kept.
      DateTime invoiceEnd =
          invoice.dateTimeValue( "DateEnd" );

      if ( invoiceEnd == null )
        invoiceEnd =
            invoice.dateTimeValue(
                "InvoiceDate" );

      if ( invoiceEnd != null )
      {
        if ( dateOfLastInvoice == null )
          dateOfLastInvoice = invoiceEnd;
        else if ( dateOfLastInvoice.compare(
            invoiceEnd ) < 0 )

          dateOfLastInvoice = invoiceEnd;
      }
    }

    for ( int i = 0; i < subProjects.getDocumentCount(); i++ )
    {
      Document subProject =
          subProjects.getDocument( i );

      // Gesamte Sicht auf die Rechnungssumme
      q = new Query();
      q.setDocumentType( "InvoiceHeader" );
      q.setSpecialProperty(
          "SQL_LoadAll", new Value( true ) );

      q.add( Query.exp(
          "Project", "=", new Value(
              new DocumentLink(
                  subProject ) ) ) );

      q.add( Query.exp(
          "InvoiceStatus", "=", new Value( "Billed" ) ) );

      allInvoicesForProject = application.performQuery( q );

      for ( int j = 0; j < allInvoicesForProject.getDocumentCount(); j++ )
      {
        Document invoice =
            allInvoicesForProject.getDocument( j );

        addFixedPriceData(
            invoice,
            fixedPriceData, monthBegin, end );

        DateTime invoiceEnd =
            invoice.dateTimeValue( "DateEnd" );

        if ( invoiceEnd == null )
          invoiceEnd =
              invoice.dateTimeValue(
                  "InvoiceDate" );

        if ( invoiceEnd != null )
        {
          if ( dateOfLastInvoice == null )
            dateOfLastInvoice = invoiceEnd;
          else if ( dateOfLastInvoice.compare(
              invoiceEnd ) < 0 )

            dateOfLastInvoice = invoiceEnd;
        }
      }

      // Feste Zeiten
      if ( subProject.booleanValue( "External" ) &&
          subProject.stringValue( "TypeCommision" ) != null &&
          subProject.stringValue( "TypeCommision" ).equals( "Festpreis" ) )
      {
        // Only external "Festpreis" subprojects and the project itself add productive tracked
        // hours to slots 2 and 3.
        addFixedPriceTime( subProject, fixedPriceData, monthBegin, end );
      }

    }

    if ( project.booleanValue( "External" ) &&
        project.stringValue( "TypeCommision" ) != null &&
        project.stringValue( "TypeCommision" ).equals( "Festpreis" ) )
    {
      addFixedPriceTime( project, fixedPriceData, monthBegin, end );
    }
    return dateOfLastInvoice;
  }

  // Get all fixed price budget and offer positions
  // 0: Angebote
  // 1: Freigaben
  // 2: Zeiten aus Angeboten: Sum(EstimatedTime * Productive)
  private void getFixedPriceOfferData(Document project,
      double[] fixedPriceOfferData, boolean haveFixedPriceForStructure)
  {
    // Haben wir gleich ein Festpreisprojekt vor uns??

    boolean fixedPrice = haveFixedPriceForStructure;

    // Offers with status "Offer Included" are summed into slot 0 for each fixed-price project in
    // the tree.
    if ( project.booleanValue( "External" ) &&
        project.stringValue( "TypeCommision" ) != null &&
        project.stringValue( "TypeCommision" ).equals( "Festpreis" ) )
    {
      Query q = new Query();

      q.setDocumentType( "OfferHeader" );
      q.setSpecialProperty(
          "SQL_LoadAll", new Value( true ) );

      q.add( Query.exp(
          "Project", "=", new Value( new DocumentLink(
              project ) ) ) );

      q.add( Query.exp(
          "OfferStatus", "=",
          new Value(
              "Offer Included" ) ) );

      CollectionDocument offers =
          application.performQuery( q );

      for ( int i = 0; i < offers.getDocumentCount(); i++ )
      {
        Document offer =
            offers.getDocument( i );

        fixedPriceOfferData[ 0 ] += offer.doubleValue( "Amount" );
      }

      // Budget nur werten, wenn kein übergeordnetes Projekt ein
      // Festpreisprojekt ist
      if ( !haveFixedPriceForStructure )
        fixedPriceOfferData[ 1 ] +=
            project.doubleValue( "Budget" );

      CollectionDocument jobs =
          new Project( project ).getJobs( false, true );

      for ( int i = 0; i < jobs.getDocumentCount(); i++ )
      {
        Document job =
            jobs.getDocument( i );

        // Only productive jobs add their estimated hours to slot 2.
        if ( isProductive( job.documentLinkValue( "Occupation" ) ) )
        {
          fixedPriceOfferData[ 2 ] += job
              .doubleValue(
                  "EstimatedTime" );


        }

      }

      fixedPrice = true;
    }

    CollectionDocument subProjects =
        new Project( project ).getSubprojects( false, true );

    for ( int i = 0; i < subProjects.getDocumentCount(); i++ )
    {
      Document subProject =
          subProjects.getDocument( i );

      // The flag passed down is true once this project or an ancestor is fixed price.
      getFixedPriceOfferData( subProject, fixedPriceOfferData, fixedPrice );
    }
  }

  // Get tt sum after this invoice date
  private double getTimeAfter(Document job, DateTime dateOfLastInvoice,
      DateTime end)
  {
    // Suche alle TTs diese Jobs
    Query ttQuery = new Query();

    ttQuery.setDocumentType( "TimeTracking" );

    ttQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

    ttQuery.add( Query.exp(
        "Date", "<=", new Value( end ) ) );

    // Counts entries strictly after the last invoice date and up to end.
    ttQuery.add( Query.exp(
        "Date", ">", new Value( dateOfLastInvoice ) ) );

    ttQuery.add( Query.exp(
        "Job", "=", job.getValue( "Job" ) ) );

    CollectionDocument timeTrackings = application
    .performQuery( ttQuery );

    double time = 0;

    for ( int i = 0; i < timeTrackings.getDocumentCount(); i++ )
    {
      time += timeTrackings.getDocument( i ).doubleValue( "Time" );
    }

    return time;
  }

  // Add fixed hourly time
  private void addFixedPriceTime(Document project, double[] fixedPriceData,
      DateTime monthBegin, DateTime end)
  {

    Project projectUtil = new Project( project );
    
    CollectionDocument jobs = projectUtil.getJobs( false, true );

    for ( int i = 0; i < jobs.getDocumentCount(); i++ )
    {
      Document job = jobs.getDocument( i );

      // Adds the total and month hours of each productive job to slots 2 and 3.
      if ( isProductive( job.documentLinkValue( "Occupation" ) ) )
      {
        double[] currentTime = getCurrentTime( job, monthBegin, end );
        // Zeiten zusammenzählen
        fixedPriceData[ 2 ] += currentTime[ 0 ];
        fixedPriceData[ 3 ] += currentTime[ 1 ];
      }

    }
  }

  // Add totals from invoice documents
  private void addFixedPriceData(Document invoiceHeader, double[] fixedPriceData,
      DateTime monthBegin, DateTime end)
  {

    double fixedPriceAmount = 0;

    Collection positions =
        invoiceHeader.collectionValue( "InvoiceLines" );

    for ( int i = 0; i < positions.size(); i++ )
    {
      DocumentLink positionLink = positions.get( i ).documentLinkValue();

      try
      {

        Document position = application.getDocument( positionLink );

        // Only flat lines count: those with no Source or a Source pointing at a Project; lines of
        // 5000 from a project and 800 from a job add 5000.
        if ( position.documentLinkValue( "Source" ) == null ||
            position.documentLinkValue( "Source" ).getType().equals( "Project" ) )
        {
          // Das sind Pauschalpositionen

          fixedPriceAmount += position.doubleValue(
              "AmountExternal" );
        }
      }
      catch ( AccessException ex )
      {
      }
      catch ( DatastoreException ex )
      {
        application.handle( ex );
      }
    }

    // The flat amount goes to slot 1 when the invoice falls in the month and to slot 0 when it
    // falls in the period; both can apply.
    if ( isInvoiceInMonth( invoiceHeader, monthBegin, end ) )
    {
      fixedPriceData[ 1 ] += fixedPriceAmount;
    }

    if ( isInvoiceInPeriod( invoiceHeader, monthBegin, end ) )
    {
      fixedPriceData[ 0 ] += fixedPriceAmount;
    }
  }

  /** Register this chart with the specified name */
  public void registerChart()
  {
    // Registers this class under the chart document type in the ProjectChart group.
    ChartRegistry.registerChart(
        "ProjectChart", chartDocumentType, this.getClass() );
  }

  public byte getType()
  {
    return 2;
  }

  public String getTemplateName()
  {
    return chartDocumentType;
  }

  /**
   * A single blank ProjectControlling document serves as the sample.
   */
  public Document[] createReportSamples()
  {
    Document[] samples = new Document[ 1 ];
    samples[ 0 ] = application.create( chartDocumentType );
    return samples;
  }


  /**
   * A pair of figures per map key; for "O" lines they are hours, while "I" and "X" lines reuse the
   * slots for money amounts.
   */
  private class JobTimes
  {
    private double estimatedTime;
    private double actualTime;


    public double getEstimatedTime()
    {
      return estimatedTime;
    }

    private JobTimes(double estimatedTime, double actualTime)
    {
      setEstimatedTime( estimatedTime );
      setActualTime( actualTime );
    }

    public void setEstimatedTime(double estimatedTime)
    {
      this.estimatedTime = estimatedTime;
    }

    public double getActualTime()
    {
      return actualTime;
    }

    public void setActualTime(double actualTime)
    {
      this.actualTime = actualTime;
    }

    /**
     * Adds both figures of the other entry into this one, as putLine needs when merging equal
     * keys.
     */
    public void add(JobTimes temp)
    {
      estimatedTime += temp.getEstimatedTime();

      actualTime += temp.getActualTime();

    }
  }

}
