/*
 * Builds a two-part report of tracked working time, grouped by project and customer, from time
 * tracking documents. evaluate gets filtered source data, loads the TimeTracking documents sorted
 * by date, and calls sortTimeTrackings. That method turns each tracking period into a TimeEntry
 * and files it in nested tables keyed by project, customer, date and job. fillReportDocuments then
 * reads projectTable to build summary lines and per-entry detail lines, which are rendered into
 * one compound report. The lookup helpers resolve job, project, customer and employee starting
 * from the tracking's Job value, and evaluate does not clear the shared tables before filling
 * them.
 */
package de.norvovex.charts.assessmentCharts;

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
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.Block;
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

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.AssessmentChart_ProjectDetail_Filter;
import de.norvovex.project.Job;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The report shows the time all bills for a project
 * in the given time frame. 
 * 
 */
public class ProjectDetail_Projectwise extends AbstractReportBasedChart {  

  /**
   * Key used in timeTable in place of a link when a period has no customer document, or its
   * tracking has no project.
   */
  protected static final String system = "System";
  
  protected Hashtable customerTable = new Hashtable();
  /**
   * Maps a project DocumentLink to a Hashtable from customer DocumentLink to a Vector of
   * TimeEntry. sortTimeTrackings fills it, and fillReportDocuments builds both report parts from
   * it alone.
   */
  protected Hashtable projectTable = new Hashtable();
  /**
   * Nested by the tracking's Date string, then customer link or system, then project link or
   * system, then job link or system, ending in a Vector of TimeEntry.
   */
  protected Hashtable timeTable = new Hashtable();
  /**
   * Maps a tracking's Job string to the first Job document the query found. A lookup that finds
   * nothing is not stored, so the query runs again on the next lookup for that name.
   */
  protected Hashtable jobCache = new Hashtable();
  protected Hashtable employeeCache = new Hashtable();
  /**
   * Read and written by getAssessed, which uses it to remember which job links have already been
   * counted; it must hold a table before that method is called.
   */
  protected Hashtable assessedTimes;
  /**
   * Caches getCustomerDescription results by link, including results that fell back to the
   * caption.
   */
  protected Hashtable customerDescriptions = new Hashtable();
  
  /**
   * Start and End parameters of the current evaluate call. sortTimeTrackings passes them to
   * Job.getEstimatedWorkingTime, so they must be set before it runs.
   */
  private DateTime introBegin = null;
  private DateTime introEnd = null;
  
  private static final String chartDocumentType = "Report_ProjectDetail_Projectwise";

  /**
   * Does not call createTemplate, so only the Application constructor registers the two report
   * line templates.
   */
  public ProjectDetail_Projectwise() {
    
  }
  
  /**
   * createTemplate runs after super, because it needs the application that the superclass
   * constructor receives.
   */
  public ProjectDetail_Projectwise( Application application ) {
  
    super( application, "ProjectDetail_Projectwise" );
    createTemplate();
    
  }
  
  /**
   * Registers two line types in the template datastore: a summary line (project, customer and
   * three durations) and a detail line that adds job, employee, note, date and internal note. Each
   * registration has its own try block. A DuplicateValueException, for example when the type
   * already exists, is only logged and does not stop the second registration.
   */
  public void createTemplate() {
    
    try {
      
      DocumentHelper dh = new DocumentHelper();
      // This type name must match the names passed to application.create and getReportDefinition
      // in fillReportDocuments, evaluate and createReportSamples.
      dh.put( "DocumentType=Report_ProjectDetail_ProjectwiseProject" );
      dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project" );
      dh.put( "FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer" );
      dh.put( "FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=DurationOfUse IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      Document template = dh.getDocument( application );
      template.setDatastore(
        application.getCurrentDatastore().
          getTemplateDatastore().
          getDatastore() );
      application.getCurrentDatastore().getTemplateDatastore().put(
        "Report_ProjectDetail_ProjectwiseProject",
        template );

    } catch ( DuplicateValueException ex ) {
      
      application.log( ex );
      
    }
    
    try {
   
      DocumentHelper dh = new DocumentHelper();
      dh.put( "DocumentType=Report_ProjectDetail_ProjectwiseDetail" );
      dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project" );
      dh.put( "FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer" );
      dh.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job" );
      dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee" );
      dh.put( "FieldName=Note IsKey=0 Type=STRING Descriptive=0" );
      dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
      dh.put( "FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=DurationOfUse IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=InternalNote IsKey=0 Type=STRING Descriptive=0" );
      Document template = dh.getDocument( application );
      template.setDatastore(
        application.getCurrentDatastore().
          getTemplateDatastore().
          getDatastore() );
      application.getCurrentDatastore().getTemplateDatastore().put(
        "Report_ProjectDetail_ProjectwiseDetail",
        template );

    } catch ( DuplicateValueException ex ) {
      
      application.log( ex );
      
    }


  }
  
  /**
   * Returns true in every case. Failures inside report generation are reported through
   * result.setValid(false) and an error message instead of the return value.
   */
  public boolean evaluate( Document parameters, ChartResult result ) {
      
    Projectile projectile = ( Projectile ) application.getData( "Projectile" );
    // getSourceData returns a table keyed by document type name. The TimeTracking and Customer
    // entries may be absent, and the code below handles that case.
    ChartInputDataFilter filter = new ChartInputDataFilter(
      application,
      new AssessmentChart_ProjectDetail_Filter( application ),
      application.fullname(
        "./config/charts/AssessmentChart_ProjectDetail.xml" ) );
    
    /*
     * Calculate base data using the specified filter
     */
    Hashtable data = filter.getSourceData( parameters );
    
    // prepare assessment update dates
    introBegin = parameters.dateValue( "Start" );
    // Set here, before sortTimeTrackings, because that method reads them when it computes each
    // job's estimated time.
    introEnd = parameters.dateValue( "End" );
    
    // get timetering information form filter 
    CollectionDocument timeTrackings = ( CollectionDocument )
      data.get( "TimeTracking" );
    // A null customers collection means no customer restriction: sortTimeTrackings then keeps
    // every period.
    CollectionDocument customers = ( CollectionDocument ) 
      data.get( "Customer" );
    
    // The same Date sorting is applied to both the queried and the filtered collection, so the
    // first and last documents bound the covered period.
    Sorting sorting = new Sorting( application );
    sorting.sort( "Date", true );
    
    // Without a TimeTracking entry from the filter, every TimeTracking document is loaded, and
    // only the customer filter narrows the report.
    if ( timeTrackings == null ) {
      
      Query q = new Query();
      q.setDocumentType( "TimeTracking" );
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      q.setSorting( sorting );
      timeTrackings = application.performQuery( q );
      
    } else {
      
      timeTrackings.sort( sorting );
      
    }
    
    // Must run before fillReportDocuments, which reads only the projectTable filled here.
    sortTimeTrackings( timeTrackings, customers );
    
    /*
     * Fill report data
     */
    DateTime begin = null;
    DateTime end = null;
    
    // With no trackings, begin and end stay null.
    if ( timeTrackings.getDocumentCount() != 0 ) {
      
      begin = timeTrackings.getDocument(
        0 ).dateTimeValue( "Date" );
      end = timeTrackings.getDocument( 
        timeTrackings.getDocumentCount() - 1 ).dateTimeValue( "Date" );
      
    }
    // Index 0 holds the summary lines and index 1 the detail lines, in the same order as the
    // definitions below.
    CollectionDocument[] reportData = fillReportDocuments( begin, end );
    
    /*
     * Fill report definitions
     */
    ReportDefinition[] reportDefinition = new ReportDefinition[2];
    
    reportDefinition[0] = getReportDefinition(
      "Report_ProjectDetail_ProjectwiseProject" );
    reportDefinition[1] = getReportDefinition(
      "Report_ProjectDetail_ProjectwiseDetail" );
    
    /*
		 * Configure report definitions
		 */
    reportDefinition[0].setShowTotals( false );
    
		// The first generated line becomes the definition's template. With no lines, the
		// definition keeps the template it was loaded with.
		if ( reportData[0].getDocumentCount() > 0 ) {
		  Document line = reportData[0].getDocument( 0 );
		  reportDefinition[0].setTemplate( line );
		}
		if ( reportData[1].getDocumentCount() > 0 ) {
		  Document line = reportData[1].getDocument( 0 );
		  reportDefinition[1].setTemplate( line );
		}
    
    // The Display parameter selects the output format for both report parts.
    byte format = Report.outputFormat( parameters.stringValue( "Display" ) );
    
    // prepare output directory for generated files
    String[] fileNames = application.getDownloadableDirectories( 
      "./charts", "$charts", true );
    // The first entry is the directory that compoundReport.generate writes to.
    String outputDirectory  = fileNames[0];
    String downloadDirectory = fileNames[1];
    
    // prepare URL for links
    String urlBase = null;
    
    // Links use the servlet URL when running as a servlet, otherwise the ApplicationURL system
    // property converted to a string.
    if ( application instanceof ServletApplication ) {
      
      urlBase = ( ( ServletApplication ) application ).getServletURL();
      
    } else {
      
      urlBase = new StringBuffer().append( "" ).
        append( application.getSystemProperty( "ApplicationURL" ) ).
        toString();
      
    }   
    
    // generate reports
    try {
      
      // The caption comes from the chart name. Sections appear in the order they are added: the
      // summary first, then the details.
      CompoundReport compoundReport = new CompoundReport( 
          application.getCaption( "Document", getName() ) );
      
      // The created report is cast to FormatingReport. A ClassCastException is unchecked, so none
      // of the catch blocks below would catch it.
      FormatingReport report = ( FormatingReport ) 
        ( Object ) Report.createReport(
        reportDefinition[0], reportData[0], format, urlBase );  
      compoundReport.add( report, false );
      
      report = ( FormatingReport ) 
        ( Object ) Report.createReport(
        reportDefinition[1], reportData[1], format, urlBase );  
      compoundReport.add( report, false );

      // adds a default paramter info section for report generation
      // for more details see JavaDoc of the method
      try {
        
        // The new footer holds the default parameter info, followed by the evaluated content of
        // any existing footer, and then replaces that footer. A BaseException here is only logged,
        // and generation goes on with the footer unchanged.
        TokenStream parameterInfo = new TokenStream();
        ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
        
        Block reportFooter = compoundReport.getReportFooter();
        if ( reportFooter != null )
          reportFooter.evaluate( null ).flush( parameterInfo );
        
    	  compoundReport.setReportFooter( parameterInfo );
       
      } catch ( BaseException ex ) { application.log( ex ); }
      
      // Generated files are added to the result only when the whole generation succeeds.
      result.addFiles( compoundReport.generate( outputDirectory ) );
      
    } catch ( ParseException ex ) {
      
      // All four handlers do the same thing: log the exception, mark the result invalid, and use
      // the exception message as the error text.
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        
    } catch ( ApplicationException ex ) {
      
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );

    } catch ( IOException ex ) {
      
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    
    } catch ( BaseException ex ) {
      
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );

    }

    return true;
  }
  
  /**
   * Walks projectTable twice in the same order: projects in descriptive sorting, and within each
   * project its customers sorted the same way. The first pass writes one summary line per project
   * and customer pair. The second pass groups each pair's entries by job, sorts the jobs, and
   * writes one detail line per TimeEntry.
   */
  protected CollectionDocument[] fillReportDocuments( DateTime begin, DateTime end ) {
    
    CollectionDocument[] result = new CollectionDocument[2];
    result[0] = new CollectionDocumentImpl( application );
    result[1] = new CollectionDocumentImpl( application );
    
    Document line = null;    
    
    /*
     * Fill summation lines for projects and customers
     */
    
    // sort projects
    Enumeration projectNames = projectTable.keys();
    // Hashtable key order is arbitrary, so the keys are copied into a Collection and sorted to
    // give a stable order.
    Collection projects = new Collection( application );
    while ( projectNames.hasMoreElements() ) {
      
      DocumentLink projectName = ( DocumentLink ) projectNames.nextElement();
      projects.add( new Value( projectName ) );
      
    }
    projects.sort( application.getDescriptiveSorting() );
    
    for ( int i = 0; i < projects.size(); i++ ) {
      
      DocumentLink project = projects.get( i ).documentLinkValue();
      Hashtable customerTable = ( Hashtable ) projectTable.get( project );
      
      
      // sort customers
      Enumeration customerNames = customerTable.keys();
      Collection customers = new Collection( application );
      while ( customerNames.hasMoreElements() ) {

        DocumentLink customer = ( DocumentLink ) customerNames.nextElement();
        customers.add( new Value( customer ) );

      }
      customers.sort( application.getDescriptiveSorting() );
      
      for ( int j = 0; j < customers.size(); j++ ) {
        
        DocumentLink customer = customers.get( j ).documentLinkValue();
        
        double time = 0;
        double assessableTime = 0;
        double estimatedTime = 0;
        
        Vector elements = ( Vector ) customerTable.get( customer );
        // Durations are summed over every entry, but a job's estimate is added only for its first
        // entry, because every entry of a job gets its estimate from the same job and date range.
        // Example: job A with entries of 1.5, 2 and 0.5 hours and estimate 10, plus job B with one
        // 1-hour entry and estimate 4, gives DurationOfUse 5 and EstimatedTime 14.
        Vector noDoubleJobs = new Vector();
        
        for( int k = 0; k < elements.size(); k++ ) {
          
          TimeEntry entry = ( TimeEntry ) elements.elementAt( k );
          time += entry.time;
          assessableTime += entry.assessableTime;
          
          // entry.job is not null here. Entries reach projectTable only with a project, and
          // getProject returns null whenever getJob does.
          DocumentLink jobLink = new DocumentLink( entry.job );
          if ( !noDoubleJobs.contains( jobLink ) ) {
            
            noDoubleJobs.addElement( jobLink );
            estimatedTime += entry.estimatedTime;
            
          }
          
        }

        // The line type is the summary template registered in createTemplate.
        line = application.create(
          "Report_ProjectDetail_ProjectwiseProject" );
        
        line.setValue( "Project", new Value( project ) );
        line.setValue( "Customer", new Value( customer ) );
        line.setValue( "DurationOfUse", new Value( time ) );
        line.setValue(  "AssessableTime", new Value( assessableTime ) );
        line.setValue( "EstimatedTime", new Value( estimatedTime ) );
        result[0].addDocument( line );
        
      }

    }
        
    /*
     * Fill details lines for
     * projects, customers, jobs and employees
     */
    
    for ( int i = 0; i < projects.size(); i++ ) {
      
      DocumentLink project = projects.get( i ).documentLinkValue();
      Hashtable customerTable = ( Hashtable ) projectTable.get( project );
      
      // sort customers
      
      Enumeration customerNames = customerTable.keys();
      Collection customers = new Collection( application );
      while ( customerNames.hasMoreElements() ) {

        DocumentLink customer = ( DocumentLink ) customerNames.nextElement();
        customers.add( new Value( customer ) );

      }
      customers.sort( application.getDescriptiveSorting() );
      
      for ( int j = 0; j < customers.size(); j++ ) {
        
        DocumentLink customer = customers.get( j ).documentLinkValue();
        Vector elements = ( Vector ) customerTable.get( customer );
        
        // Within each job, entries keep the order in which sortTimeTrackings added them. That
        // order follows the date-sorted trackings and then their period order.
        Hashtable jobs = new Hashtable();
        
        // group entries by job
        
        for ( int k = 0; k < elements.size(); k++ ) {

          TimeEntry entry = ( TimeEntry ) elements.elementAt( k );

          DocumentLink jobLink = new DocumentLink( entry.job );
          Vector jobEntries = ( Vector ) jobs.get( jobLink );
          
          if ( jobEntries == null ) {
            
            jobEntries = new Vector();
            jobs.put( jobLink, jobEntries );
            
          }
          jobEntries.addElement( entry );
          
        }
        
        // draw time entry details to report
        Enumeration jobNames = jobs.keys();
        Collection jobList = new Collection( application );
        while ( jobNames.hasMoreElements() ) {

          DocumentLink job = ( DocumentLink ) jobNames.nextElement();
          jobList.add( new Value( job ) );

        }
        jobList.sort( application.getDescriptiveSorting() );
        
        for ( int k = 0; k < jobList.size(); k++ ) {
          
          DocumentLink job = jobList.get( k ).documentLinkValue();
          
          Document jobDoc = null;
          
          // If the job document cannot be loaded, the exception is handled and the job's lines are
          // still written, just without an Employee.
          try {
            
            jobDoc = application.getDocument( job );
            
          } catch ( Exception ex ) {
            
            application.handleException( ex );
            
          }
                    
          Vector timeEntries = ( Vector ) jobs.get( job );
          for ( int m = 0; m < timeEntries.size(); m++ ) {
            
            TimeEntry entry = ( TimeEntry ) timeEntries.elementAt( m );

            line = application.create(
                  "Report_ProjectDetail_ProjectwiseDetail" );

                line.setValue( "Project", new Value( project ) );
                line.setValue( "Customer", new Value( customer ) );
                line.setValue( "Job", new Value( job ) );
                if ( jobDoc != null )
                  line.setValue( "Employee", new Value( jobDoc.documentLinkValue( "Employee" ) ) );
                line.setValue( "DurationOfUse", new Value( entry.time ) );
                line.setValue(  "AssessableTime", new Value( entry.assessableTime ) );
                line.setValue(  "Note", new Value( entry.note ) );
                line.setValue(  "Date", new Value( entry.date ) );
                
                // Only the first line of each job carries the estimate, matching the summary's
                // once-per-job rule. Example: a job with three entries and estimate 10 gives 10,
                // empty, empty.
                if ( m == 0 )
                  line.setValue( "EstimatedTime", new Value( entry.estimatedTime ) );
                
                line.setValue(  "InternalNote", new Value( entry.internalNote ) );
                
            result[1].addDocument( line );
            
          }
                  
        }
        
      }

    }
    
    return result;
    
  }
  
  /**
   * Returns the job's BilledTime the first time a job link is seen, and 0 on later calls or for a
   * null job. Summing over entries therefore counts each job's billed time once.
   */
  protected double getAssessed( Document job ) {
    
    if ( job == null ) return 0;
    
    DocumentLink jobLink = new DocumentLink( job );
    
    if ( assessedTimes.get( jobLink ) != null ) return 0;
    
    assessedTimes.put( jobLink, new Boolean( true ) );
    return job.doubleValue( "BilledTime" );
    
  }
  
  /**
   * Each period of each tracking becomes one TimeEntry, unless the customer filter rejects it.
   * Accepted entries that have a project go into projectTable, and every accepted entry goes into
   * timeTable.
   */
  protected void sortTimeTrackings( 
    CollectionDocument timeTrackings, 
    CollectionDocument customers ) {
    
    // sort all document in TimeTracking collection
    for ( int i = 0; i < timeTrackings.getDocumentCount(); i++ ) {
     
      // get the TimeTracking document
      DocumentLink timeTrackingLink = timeTrackings.getDocumentLink( i );
      Document timeTracking = null;
      
      try {
        
        timeTracking = application.getDocument( 
          timeTrackingLink );
        
      } catch ( Exception ex ) {
        
        // On failure the exception is handled and this time tracking is skipped.
        application.handleException( ex );
        continue;
        
      }
      
      TimeTracking ttUtil = new TimeTracking( timeTracking );
      
      // iterate over the time periods
      for ( int period=0; period<ttUtil.getPeriodCount(); period++ ) {
        
        double time = ttUtil.getPeriod( period ).getHours();
        double assessableTime = ttUtil.getAssessableTime( period );
        String note = ttUtil.getNote( period );
        String internalNote = ttUtil.getInternalNote( period );
        
        // A customer set on the period takes precedence. Otherwise the customer is taken from the
        // Customer link of the job's project.
        DocumentLink customerLink = ttUtil.getCustomer( period );
        Document customer = null;
        
        if( customerLink == null ){
          
          customer = getCustomer( timeTracking );
          customerLink = new DocumentLink( customer );
          
        } else {
          
          try {
            customer = application.getDocument( customerLink );
          } catch ( Exception ex ) {
            // If loading fails, customer stays null while customerLink is still used for filtering
            // and as a table key.
            application.handleException( ex );
          }
          
        }
        
        // setting the time entry, passing the given customer filter
        if ( customers == null 
          || customers.getCollection().contains( new Value( customerLink ) ) ) {

          // Reached only when there is no customer filter or the period's customer link is in the
          // filtered collection.
          Document project = getProject( timeTracking );
          Document job = getJob( timeTracking );
          Document employee = getEmployee( timeTracking );
          
          double assessedTime = 0;

          double estimatedTime = 0;
          
          try {
            
            // The estimate covers the Start to End range of the current evaluate call. On a
            // DatastoreException it stays 0.
            estimatedTime = new Job( job ).getEstimatedWorkingTime( 
              introBegin, introEnd );
            
          } catch ( DatastoreException ex ) {
            
            application.handleException( ex );
            
          }

          // Every period of a tracking gets the tracking's Date.
          TimeEntry entry = new TimeEntry( 
            customer,
            project,
            job,
            employee,
            time,
            assessableTime,
            estimatedTime,
            assessedTime,
            note,
            timeTracking.dateTimeValue( "Date" ),
            internalNote
            );
          
          // capture "project x customer" table
          if ( project != null ) {
            
            // Entries without a project are left out of projectTable, and so out of both report
            // parts. They appear only in timeTable under the system key.
            DocumentLink projectLink = new DocumentLink( project );
            Hashtable customerTable = ( Hashtable ) projectTable.get( projectLink );

            if ( customerTable == null ) {

              customerTable = new Hashtable();
              projectTable.put( projectLink, customerTable );

            }
            
            Vector entries = ( Vector ) customerTable.get( customerLink );
            
            if ( entries == null ) {
              
              entries = new Vector();
              customerTable.put( customerLink, entries );
              
            }
            
            entries.add( entry );

          }
          
          // capture "Date x customer x project x job x time entry" table
          String date = timeTracking.stringValue( "Date" );
          
          // Dates are keyed by their string form, so trackings with the same Date string share one
          // table.
          Hashtable dates = ( Hashtable ) timeTable.get( date );
          if ( dates == null ) {
            
            dates = new Hashtable();
            timeTable.put( date, dates );
            
          }
          
          Hashtable customersDate = null;
          
          // The customer link is the key only when the customer document was loaded; otherwise the
          // system key is used.
          if( customer != null ) {
            
            customersDate = ( Hashtable ) dates.get( 
              customerLink );
            if ( customersDate == null ) {

              customersDate = new Hashtable();
              dates.put( customerLink, customersDate );

            }
            
          } else {
            
            customersDate = ( Hashtable ) dates.get( 
              system );
            if ( customersDate == null ) {

              customersDate = new Hashtable();
              dates.put( system, customersDate );

            }
            
          }
          
          Hashtable projectsCustomerDate = null;
          
          if ( project != null ) {
            
            DocumentLink projectLink = new DocumentLink( project );
            projectsCustomerDate = ( Hashtable ) customersDate.get(
              projectLink );
            
            if ( projectsCustomerDate == null ) {

              projectsCustomerDate = new Hashtable();
              customersDate.put( projectLink, projectsCustomerDate );

            }
            
          } else {
            
            projectsCustomerDate = ( Hashtable ) customersDate.get(
              system );
            
            if ( projectsCustomerDate == null ) {

              projectsCustomerDate = new Hashtable();
              customersDate.put( system, projectsCustomerDate );

            }
            
          }
          
          Vector jobsProjectCustomerDate = null;
          
          // The job level is keyed by job link only when there is a project; otherwise all entries
          // of the branch share the system key.
          if ( project != null ) {
            
            DocumentLink jobLink = new DocumentLink( job );
            jobsProjectCustomerDate = ( Vector ) projectsCustomerDate.get(
              jobLink );
            
            if ( jobsProjectCustomerDate == null ) {

              jobsProjectCustomerDate = new Vector();
              projectsCustomerDate.put( jobLink, jobsProjectCustomerDate );

            }
            
          } else {
            
            jobsProjectCustomerDate = ( Vector ) projectsCustomerDate.get(
              system );
            
            if ( jobsProjectCustomerDate == null ) {

              jobsProjectCustomerDate = new Vector();
              projectsCustomerDate.put( system, jobsProjectCustomerDate );

            }
            
          }
          
          jobsProjectCustomerDate.add( entry );

        }
        
      }
      
    }
    
  }
  
  /**
   * Resolves the customer through the tracking's project. Returns null when there is no project,
   * and also when loading fails, since that exception is handled rather than thrown.
   */
  protected Document getCustomer( Document timeTracking ) {
    
    Document project = getProject( timeTracking );
    
    if ( project == null ) return null;
    
    DocumentLink customerLink = project.documentLinkValue( "Customer" );
    
    Document customer = null;
    
    try {
      
      customer = application.getDocument( customerLink );
      
    } catch ( Exception ex ) {
      
      application.handleException( ex );
      
    }
    
    return customer;
    
  }
  
  /**
   * A missing job is reported through handleException as a NullPointerException naming the
   * tracking, but nothing is thrown. Returns null when there is no job, no Project link, or
   * loading fails.
   */
  protected Document getProject( Document timeTracking ) {
    
    Document job = getJob( timeTracking );
    
    if ( job == null ) {
      
      application.handleException( new NullPointerException(
        new StringBuffer().append( "TimeTracking " ).
        append( timeTracking ).
        append( " has no job" ).
        toString() ) );
      
      return null;
      
    }
    
    DocumentLink projectLink = job.documentLinkValue( "Project" );
    
    if ( projectLink == null ) return null;
    
    Document project = null;
    
    try {
      
      project = application.getDocument( projectLink );
      
    } catch ( Exception ex ) {
      
      application.handleException( ex );
      
    }
    
    return project;
    
  }
  
  /**
   * Same steps as getProject, but follows the job's Employee link. A missing job is therefore
   * reported again for each call.
   */
  protected Document getEmployee( Document timeTracking ) {
    
    Document job = getJob( timeTracking );
    
    if ( job == null ) {
            
      application.handleException( new NullPointerException(
        new StringBuffer().append( "TimeTracking " ).
        append( timeTracking ).
        append( " has no job" ).
        toString() ) );
      
      return null;
      
    }
    
    DocumentLink employeeLink = job.documentLinkValue( "Employee" );
    
    if ( employeeLink == null ) return null;
    
    Document employee = null;
        
    try {
      
      employee = application.getDocument( employeeLink );
      
    } catch ( Exception ex ) {
      
      application.handleException( ex );
      
    }

    return employee;
    
  }
  
  /**
   * Finds the job by the tracking's Job string with a query on the Job field, taking the first
   * match. Later calls with the same string return the cached document without querying.
   */
  protected Document getJob( Document timeTracking ) {
            
    String jobName = timeTracking.stringValue( "Job" );

    Document job = ( Document ) jobCache.get( jobName );
    
    if ( job == null ) {
      
      Query q = new Query();
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      q.setDocumentType( "Job" );
      q.addQueryExpression( new QueryExpression( "Job", ( byte ) 0, new Value( jobName ) ) );
      CollectionDocument allJobs = application.performQuery( q );
      
      if ( allJobs.getDocumentCount() == 0 )
        return null;
      
      job = allJobs.getDocument( 0 );
      jobCache.put( jobName, job );
      
    }
    
    return job;
    
  }
  
  /**
   * A cached value is returned when present. Otherwise the customer is loaded with access control
   * turned off on the link, and its Customer1 field is used, falling back to the caption when
   * loading fails. The result is then cached, even when it is the caption.
   */
  protected String getCustomerDescription( DocumentLink link ) {
    
    String customerDescription = application.getCaption( link, false );
    
    // fill customer description table
    if ( customerDescriptions.containsKey( link ) ) {
      
      customerDescription = ( String )
        customerDescriptions.get( link );
      
    } else {
      
      Document customerDoc = null;
      
      try {
        
        link.setAccessControl( false );
        customerDoc = application.getDocument( link );
        
      } catch ( DataNotFoundException ex ) {
        
        application.handleException( ex );
        
      } catch ( AccessException ex ) {
        
        application.handleException( ex );
        
      }
      
      if ( customerDoc != null ) {
        
        customerDescription = customerDoc.stringValue( "Customer1" );
        
      }
      
      customerDescriptions.put( link, customerDescription );
      
    }
    
    return customerDescription;
    
  }
  
  /**
   * Holds one tracking period together with its resolved documents. fillReportDocuments reads its
   * public fields directly.
   */
  protected class TimeEntry {
    
    public Document customer;
    public Document project;
    public Document job;
    public Document employee;
    public double time;
    public double assessableTime;
    public double estimatedTime;
    public String note;
    public DateTime date;
    public String internalNote;
    
    public TimeEntry(
        Document customer,
        Document project,
        Document job,
        Document employee,
        double time,
        double assessableTime,
        double estimatedTime,
        double assessedTime,
        String note,
        DateTime date,
        String internalNote
        ) {
      
      this.customer = customer;
      this.project = project;
      this.job = job;
      this.employee = employee;
      this.time = time;
      this.assessableTime = assessableTime;
      this.estimatedTime = estimatedTime;
      this.note = note;
      this.date = date;
      this.internalNote = internalNote;
      
    }
    
  }
  
  /**
   * Registers this class in the AssessmentChart group under the name
   * PerformProjectDetail_Projectwise.
   */
  public void registerChart() {
    
    ChartRegistry.registerChart( "AssessmentChart", "PerformProjectDetail_Projectwise", getClass() );

  }
  
  public byte getType() {
    
    return 2;
    
  }
  
  /**
   * Returns one empty line per report part, in the same order as the report definitions in
   * evaluate: summary first, then detail.
   */
  public Document[] createReportSamples() {
    
    Document[] samples = new Document[2];
    
    samples[0] = application.create(
      "Report_ProjectDetail_ProjectwiseProject" );
    samples[1] = application.create(
      "Report_ProjectDetail_ProjectwiseDetail" );

    
    return samples;
  
  }
    
}
