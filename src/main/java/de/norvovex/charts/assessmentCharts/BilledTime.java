/*
 * Builds the billed-time assessment report. evaluate collects jobs from the filter's source data
 * and can extend them with jobs of employees in selected units. It then narrows them to selected
 * customers and, when both Start and End are given, consolidates actual and assessable times for
 * that window. fillReportDocuments merges the jobs into sorted report lines, and evaluate renders
 * those lines into downloadable files. The "Report_BilledTime" template is created on construction
 * if missing, and every report line is a document of that type.
 */
package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.consolidator.Manager;
import com.infodesire.v20.consolidator.base.SimpleRequest;
import com.infodesire.v20.consolidator.optimizer.OptimizedIterator;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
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
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.TimeoutException;
import com.infodesire.v20.util.range.Range;
import com.infodesire.v20.util.range.Ranges;
import com.infodesire.v20.util.range.SimpleRange;
import com.infodesire.v20.util.range.SimpleRanges;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.consolidation.timeTrackingTotals.ConsolidatorTTT;
import de.norvovex.pmkernel.consolidation.timeTrackingTotals.ResultTTT;
import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class BilledTime extends AbstractReportBasedChart
{
  /**
   * One type name serves the registered template, each report line created in fillReportDocuments,
   * the report definition lookup and the report sample.
   */
  private static final String chartDocumentType = "Report_BilledTime";

  public BilledTime()
  {
  }

  public BilledTime( Application application )
  {
    super( application, "BilledTime" );
    // Runs after super so that application is already available to createTemplate.
    createTemplate();
  }

  /**
   * Adds the template only when none is registered for the type, so repeated construction adds
   * nothing; a DuplicateValueException is logged and ignored. Employee and EmployeeNames are
   * collections filled once per merged job, and the five "[h]" fields hold summed durations.
   */
  public void createTemplate()
  {
    if ( application.getTemplate( chartDocumentType ) == null ) {
      try {
        DocumentHelper dh = new DocumentHelper();
        dh.put( "DocumentType=" + chartDocumentType );
        dh.put( "FieldName=Job Type=DOCUMENT_LINK AllowedDocumentType=Job" );
        dh.put( "FieldName=Project Type=DOCUMENT_LINK AllowedDocumentType=Project" );
        dh.put( "FieldName=Employee Type=COLLECTION DefaultType=DOCUMENT_LINK AllowedDocumentType=Employee" );
        dh.put( "FieldName=EmployeeNames Type=COLLECTION DefaultType=STRING" );
        dh.put( "FieldName=Occupation Type=DOCUMENT_LINK AllowedDocumentType=Occupation" );
        dh.put( "FieldName=CostCenter Type=STRING" );
        dh.put( "FieldName=PlannedTime[h] Type=FLOAT SubType=DURATION" );
        dh.put( "FieldName=ActualTime[h] Type=FLOAT SubType=DURATION" );
        dh.put( "FieldName=AssessableTime[h] Type=FLOAT SubType=DURATION" );
        dh.put( "FieldName=BilledTime[h] Type=FLOAT SubType=DURATION" );
        dh.put( "FieldName=ConfirmationTime[h] Type=FLOAT SubType=DURATION" );
        dh.put( "FieldName=PlannedBegin Type=DATE" );
        dh.put( "FieldName=PlannedEnd Type=DATE" );
        // The document built from the field specs is passed through createChartTemplate before it
        // goes into the current datastore's template container.
        Document template = dh.getDocument( application );
        application.getCurrentDatastore().getTemplateContainer().add( createChartTemplate( template ) );
      }
      catch ( DuplicateValueException ex ) {
        application.log( ex );
      }
    }
  }

  public boolean evaluate( Document parameters, ChartResult result )
  {
    Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );

    // JobDetail true gives one line per job; false groups jobs of the same process into one line
    // (see fillReportDocuments).
    boolean jobDetail =  parameters.booleanValue( "JobDetail" );
    // TakeEmployeeUnit is optional and counts as false when absent.
    boolean takeEmployeeUnit = false;
    if ( parameters.hasValue( "TakeEmployeeUnit" ) ) {
      takeEmployeeUnit = parameters.booleanValue( "TakeEmployeeUnit" );
    }

    ChartInputDataFilter filter =
        new ChartInputDataFilter(
            application, new BilledTimeFilter( application, takeEmployeeUnit ),
            application.fullname( "./config/charts/EmployeeCapacityChart.xml" ) );
    // The returned table is keyed by document type ("Job", "Customer", "Unit"), and the code below
    // treats each entry as possibly missing.
    Hashtable data = filter.getSourceData( parameters );

    // Start and End are each optional. Consolidation needs both; fillReportDocuments uses the
    // jobs' stored totals only when both are missing.
    DateTime begin = null;
    if ( !parameters.getValue( "Start" ).isNull() ) {
      begin = parameters.dateValue( "Start" );
    }
    DateTime end = null;
    if ( !parameters.getValue( "End" ).isNull() ) {
      end = parameters.dateValue( "End" );
    }

    CollectionDocument jobs = (CollectionDocument)data.get( "Job" );
    CollectionDocument customers = (CollectionDocument)data.get( "Customer" );
    CollectionDocument units = (CollectionDocument)data.get( "Unit" );
    // With units selected and TakeEmployeeUnit set, the code adds every job of every employee in
    // those units. It first loads employees whose Unit contains one of the unit links, then loads
    // jobs whose Employee is one of those employees, then adds them to the filtered jobs or uses
    // them as the job list.
    if ( units != null && takeEmployeeUnit ) {
      Vector unitLinks = new Vector();
      for ( int e = 0; e < units.getCollection().size(); e++ ) {
        DocumentLink empLink = units.getCollection().get( e ).documentLinkValue();
        unitLinks.add( empLink );
      }
      Query query = new Query();
      query.setDocumentType( "Employee" );
      CollectionDocument employees = projectile.bulkLoad( query, projectile.getQueryPackages( "Unit", "contains", unitLinks ) );

      Vector employeeLinks = new Vector();
      for ( int e = 0; e < employees.getCollection().size(); e++ ) {
        DocumentLink empLink = employees.getCollection().get( e ).documentLinkValue();
        employeeLinks.add( empLink );
      }
      query = new Query();
      query.setDocumentType( "Job" );
      CollectionDocument addJobs = projectile.bulkLoad( query, projectile.getQueryPackages( "Employee", "=", employeeLinks ) );
      if ( jobs == null ) {
        jobs = addJobs;
      }
      else {
        jobs.add( addJobs, false, (byte)1 );
      }
    }
    // When neither the filter nor the unit expansion produced jobs, all Job documents are queried,
    // so the report then covers every job.
    if ( jobs == null ) {
      Query q = new Query();
      q.setDocumentType( "Job" );
      jobs = application.performQuery( q );
    }

    // Jobs for Kunden filtern
    jobs = filterJobsForCustomers( application, jobs, customers );

    // consolidatedTimes stays null when a date is missing or the consolidator times out;
    // fillReportDocuments then computes times per job instead.
    ResultTTT consolidatedTimes = null;
    if ( begin != null && end != null ) {
      try {
        Manager manager = (Manager)application.getComponentOfType( Manager.class );
        // One hour in milliseconds.
        long timeout = 3600 * 1000;
        Date startDate = begin.getTime();
        Date endDate = end.getTime();
            
        // create optimization for consolidator
        OptimizedIterator optimization = new OptimizedIterator();
        // The consolidation is restricted to a "Date" range from begin to end, both ends
        // inclusive.
        Ranges<Value> dateRanges = new SimpleRanges();
        dateRanges.add( new SimpleRange( 
            begin == null ? null : new Value( begin ), true, 
            end == null ? null : new Value( end ), true ) );
        optimization.addRanges("Date", dateRanges);
            
        ConsolidatorTTT consolidatorTTT = new ConsolidatorTTT( application.getDefaultDatastore(), startDate, endDate );
        SimpleRequest request = new SimpleRequest( consolidatorTTT );
        request.setOptimization( optimization );
            
        // Blocks for at most the timeout; a TimeoutException is only logged.
        consolidatedTimes = (ResultTTT)manager.waitForResult( request, 0, timeout );
      }
      catch ( TimeoutException ex ) {
        application.log( ex );
      }
    }
        
    // Daten des Reports fuellen
    CollectionDocument reportData = fillReportDocuments( jobs, jobDetail, begin, end, consolidatedTimes );
    // The first line's template, or one created from it, is set on the definition; this is enough
    // because every line is created with the same document type.
    ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, parameters );
    if ( reportData.getDocumentCount() > 0 ) {
      Document line = reportData.getDocument( 0 );
      DocumentTemplate template = line.getTemplate();
      if ( template == null ) {
        template = createChartTemplate( line );
      }
      reportDefinition.setTemplate( template );
    }
    // The "Display" parameter picks the output format.
    byte format = Report.outputFormat( parameters.stringValue( "Display" ) );

    String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );

    // Wo sollen die generierten Reportdateien hingeschrieben werden
    String outputDirectory = fileNames[ 0 ];

    // Welchen String muessen diese Reportdateien in einem Hyperlink haben,
    // damit man sie runterladen kann
    String urlBase = null;
    // The link base is the servlet URL inside a servlet container, otherwise the "ApplicationURL"
    // system property.
    if ( application instanceof ServletApplication ) {
      urlBase = ( (ServletApplication)application ).getServletURL();
    }
    else {
      urlBase = "" + application.getSystemProperty( "ApplicationURL" );
    }

    // und es los
    try {
      Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );

      // The default parameter summary is written first and the definition's own footer is
      // evaluated into the same stream after it. The combined stream then replaces the footer, so
      // the parameters appear above the original footer text.
      TokenStream parameterInfo = new TokenStream();
      ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
      Block reportFooter = report.getReportFooter();
      if ( reportFooter != null ) {
        reportFooter.evaluate( null ).flush( parameterInfo );
      }

      report.setReportFooter( parameterInfo );
      result.addFiles( report.generate( outputDirectory ) );
    }
    catch ( ParseException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch ( ApplicationException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch ( IOException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch ( BaseException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }

    return true;
  }

  /**
    * Fill the BilledTime Report documents
    */
  protected CollectionDocument fillReportDocuments(
      CollectionDocument jobs, boolean jobDetail, DateTime begin, DateTime end, ResultTTT consolidatedTimes )
  {
    CollectionDocument result = new CollectionDocumentImpl( application );

    // Lines are keyed by a compound (display name, id) key. Equal keys merge jobs into one line,
    // and TreeMap order sorts the output by name, then id.
    SortedMap documentMap = new TreeMap();

    for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
      // A job that fails to load is skipped after the exception is handled. So is a job without a
      // Project link or whose project cannot be loaded.
      Document job = null;
      try {
        job = application.getDocument( jobs.getDocumentLink( i ) );
      }
      catch ( AccessException ex ) {
        application.handleException( ex );
      }
      catch ( DataNotFoundException ex ) {
        application.handleException( ex );
      }
      if ( job == null ) {
        continue;
      }

      if ( job.documentLinkValue( "Project" ) != null ) {
        Document project = null;
        DocumentLink projectLink = job.documentLinkValue( "Project" );
        try {
          projectLink.setAccessControl( false );
          project = application.getDocument( projectLink );
        }
        catch ( DatastoreException ex ) {
          application.handleException( ex );
        }
        catch ( AccessException ex ) {
          application.handleException( ex );
        }
        if ( project == null ) {
          continue;
        }

        // The process is optional; if it is missing or fails to load, the job keeps its own
        // per-job key even when jobDetail is false.
        Document process = null;
        try {
          DocumentLink processLink = job.documentLinkValue( "Process" );
          if ( processLink != null ) {
            processLink.setAccessControl( false );
            process = application.getDocument( processLink );
          }
        }
        catch ( DatastoreException ex ) {
          application.log( ex );
        }
        catch ( AccessException ex ) {
        }

        // Example: with jobDetail false, jobs A and B of process P both get the key (P's name,
        // ProcessId) and are summed into one line. With jobDetail true each gets (job name, Job
        // id).
        SimpleCompoundComparable mapKey = new SimpleCompoundComparable( 
            job.getDisplayName( false ), job.stringValue( "Job" ) );
        if ( !jobDetail && process != null ) {
          mapKey = new SimpleCompoundComparable(  process.getDisplayName( false ), job.stringValue( "ProcessId") );
        }

        Job jobUtil = new Job( job );
        DocumentLink jobLink = new DocumentLink( job );
        DocumentLink occupationLink = job.documentLinkValue( "Occupation" );

        // Without any dates the stored job totals are used. With at least one date, planned and
        // billed time come from Job for the window, and actual and assessable time come from the
        // consolidation when it ran, else from Job. A DatastoreException logs and leaves the
        // values not yet read at 0.0.
        double plannedTime = 0.0, actualTime = 0.0, assessableTime = 0.0, billedTime = 0.0, confirmationTime = 0.0;
        try {
          if ( begin == null && end == null ) {
            plannedTime = job.doubleValue( "EstimatedTime" );
            actualTime = job.doubleValue( "ActualTime" );
            assessableTime = job.doubleValue( "AssessableTime" );
            billedTime = job.doubleValue( "BilledTime" );
          }
          else {
            plannedTime = jobUtil.getEstimatedWorkingTime( begin, end );
            if ( consolidatedTimes != null ) {
              actualTime = consolidatedTimes.getTime( job.stringValue("Job") );
              assessableTime = consolidatedTimes.getAssessableTime( job.stringValue("Job") );                   
            }
            else {
              actualTime = jobUtil.getWorkingTime( begin, true, end, true, new Hashtable(), false );
              assessableTime = jobUtil.getAssessableTime( begin, end );
            }
            billedTime = jobUtil.getBilledTime( begin, end );
          }
          // Confirmation time is always computed through Job, with whatever bounds were given.
          confirmationTime = jobUtil.getConfirmationTime( begin, end );
        }
        catch ( DatastoreException ex ) {
          application.log( ex );
        }
        String costCenter = project != null ? project.stringValue( "CostCenter" ) : "";

        Value plannedBegin = job.get( "BeginDatePlanning" );
        Value plannedEnd = job.get( "EndDatePlanning" );

        // A fresh line is created each time but replaced when the key already exists. Job, Project
        // and the planned dates are therefore set only by the first job of a key, and a merged
        // process line keeps that job's project and dates.
        Document line = application.create( chartDocumentType );
        if ( documentMap.containsKey( mapKey ) ) {
          line = (Document)documentMap.get( mapKey );
        }
        else {
          if ( jobDetail )
            line.setValue( "Job", new Value( jobLink ) );
          else
            line.setValue( "Job", job.getValue( "Process" ) );
          line.setValue( "Project", new Value( projectLink ) );
          line.setValue( "PlannedBegin", plannedBegin );
          line.setValue( "PlannedEnd", plannedEnd );
        }

        // add employee, if already written one
        ValueList employees = line.collectionValue( "Employee" );
        ValueList employeeNames = line.collectionValue( "EmployeeNames" );

        employees.add( job.get( "Employee" ) );
        employeeNames.add( new Value( application.getCaption( job.documentLinkValue( "Employee" ), false ) ) );
        line.setValue( "Employee", new Value( employees ) );
        line.setValue( "EmployeeNames", new Value( employeeNames ) );

        // Occupation and CostCenter are overwritten on every merge, so a merged line shows the
        // values of the last job added.
        line.setValue( "Occupation", new Value( occupationLink ) );
        line.setValue( "CostCenter", new Value( costCenter ) );

        // Each time is added to the line's running total, giving the sum over all jobs with the
        // same key.
        line.setValue( "PlannedTime[h]", line.doubleValue( "PlannedTime[h]" ) + plannedTime );
        line.setValue( "ActualTime[h]", line.doubleValue( "ActualTime[h]" ) + actualTime );
        line.setValue( "AssessableTime[h]", line.doubleValue( "AssessableTime[h]" ) + assessableTime );
        line.setValue( "BilledTime[h]", line.doubleValue( "BilledTime[h]" ) + billedTime );
        line.setValue( "ConfirmationTime[h]", line.doubleValue( "ConfirmationTime[h]" ) + confirmationTime );

        documentMap.put( mapKey, line );
      }
    }

    Document lineDoc;
    // Iterating the sorted keys adds the lines to the result in key order.
    Iterator iterator = documentMap.keySet().iterator();
    while ( iterator.hasNext() ) {
      lineDoc = (Document)documentMap.get( iterator.next() );
      result.addDocument( lineDoc );
    }

    return result;
  }

  /**
   * Returns jobs unchanged when no customers were selected. Otherwise it returns a new collection
   * of only those jobs whose project's Customer link is among the selected customers and whose
   * customer document loads. Jobs with no project, projects with no customer, and any load failure
   * (handled, then skipped) drop the job.
   */
  protected CollectionDocument filterJobsForCustomers( Application application, 
      CollectionDocument jobs, CollectionDocument customers )
  {
    if ( customers == null ) {
      return jobs;
    }

    CollectionDocument filteredJobs = new CollectionDocumentImpl( application, " " );
    for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
      DocumentLink jobLink = jobs.getDocumentLink( i );
      Document job = null;
      try {
        job = application.getDocument( jobLink );
      }
      catch ( Exception ex ) {
        application.handleException( ex );
      }
      if ( job == null || job.getValue( "Project" ) == null || job.getValue( "Project" ).isNull() ) {
        continue;
      }

      DocumentLink projectLink = job.documentLinkValue( "Project" );
      Document project = null;
      try {
        project = application.getDocument( projectLink );
      }
      catch ( Exception ex ) {
        application.handleException( ex );
      }
      if ( project == null ) {
        continue;
      }

      if ( project.getValue( "Customer" ) == null || project.getValue( "Customer" ).isNull() ) {
        continue;
      }

      DocumentLink customerLink = project.documentLinkValue( "Customer" );
      // Membership is tested by wrapping the project's customer link in a Value and comparing it
      // with the selected customer values.
      if ( !customers.getCollection().contains( new Value( customerLink ) ) ) {
        continue;
      }

      Document customer = null;
      try {
        customer = application.getDocument( customerLink );
      }
      catch ( Exception ex ) {
        application.handleException( ex );
      }
      if ( customer == null )
        continue;

      filteredJobs.addDocument( job );
    }

    return filteredJobs;
  }

  public void registerChart()
  {
    // Registers this class under the "AssessmentChart" group with the name "PerformBilledTime".
    ChartRegistry.registerChart( "AssessmentChart", "PerformBilledTime", getClass() );
  }

  public byte getType()
  {
    return 2;
  }

  public DocumentTemplate[] createReportSamples()
  {
    // The only sample is the template that createTemplate registers for the chart type.
    DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
    samples[0] = application.getTemplate( chartDocumentType );
    return samples;
  }

  public boolean isDesigneableReport()
  {
    return true;
  }
}
