/*
 * Builds a per-employee, per-month report of booked hours, unproductive hours and costs, and
 * writes it out as downloadable report files. evaluate collects the projects, employees, jobs and
 * time trackings selected by the chart parameters and stores the Start and End dates in fields.
 * classifyTimeTrackings then groups the trackings by job, year and month and emits one line per
 * employee for every month between those dates. The lines use the document type whose template
 * createTemplate registers on construction if it is absent, and the first line also becomes the
 * report definition's template before the data is sorted and rendered. begin and end are shared
 * instance state that evaluate sets and classifyTimeTrackings reads, so classifyTimeTrackings
 * depends on evaluate having set them first.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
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
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Job;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

public class Report_EmployeeMonthlyChart extends AbstractReportBasedChart {

    
  private static final String chartDocumentType = "EmployeeMonthlyChart";
  /**
   * Serves as the document type of every report line, the key of the registered template, the name
   * returned by getTemplateName and the key of the definition looked up under Reports.
   */
  private static final String reportName = "EmployeeMonthlyChart";

  
  /**
   * Assigned only by the one-argument constructor; the no-argument constructor leaves it null.
   */
  private Application application;
  
  /**
   * Set from the Start and End parameters in evaluate and read by classifyTimeTrackings to bound
   * its month loop.
   */
  private DateTime begin;
  private DateTime end;
  
  // --------------------------------------------------------------------------
  
  public Report_EmployeeMonthlyChart() {
  }
  
  
  /**
   * Creates the template right away so that later calls to application.create with the report name
   * can build report lines.
   */
  public Report_EmployeeMonthlyChart( Application application ) {

    super( application, "EmployeeMonthlyChart_Report" );
    
    this.application = application;
    
    createTemplate();
    
  }


  /**
   * Returns true on every path; a failure while creating or generating the report is logged and
   * reported through result as invalid with the exception message instead.
   */
  public boolean evaluate( final Document parameters, ChartResult result ) {

    Projectile projectile = (Projectile) application.getData( "Projectile" );

    ComputationCache recalculate_cache = projectile.getRecalculateCache();

    //
    // Get the projects
    //
    
    CollectionDocument projects=  CostCenterChart.getProjects( application, parameters, false);    
    
    if (projects!=null){
       // Order matters: the set is first reduced to top projects and then expanded with their sub
       // projects.
       projects= projectile.getTopProjects( projects );
       projects= projectile.addSubProjects( projects );
    }
    else{
    	//there are no cost centers so we take all projects
    	Query q= new Query();
    	q.setDocumentType("Project");
    	projects=application.performQuery(q);
    	
    }
    
    //
    // Get the employees and jobs
    //
 
    CollectionDocument units= CostCenterChart.getUnits( application, parameters  );
    
    CollectionDocument employees= CostCenterChart.getEmployees( application, parameters, units, true );
    
    // Jobs are computed before the null check on employees, so the fallback to all employees below
    // does not affect this call. This job set only selects which time trackings are loaded;
    // classifyTimeTrackings queries each employee's jobs on its own.
    CollectionDocument jobs= CostCenterChart.getJobs( application, parameters, projects, employees);

    if (employees==null){
     // there are no cost centers, so we take all employees
      Query q= new Query();
      q.setDocumentType("Employee");
      employees=application.performQuery(q);
    }
    

    //
    // Get the time trackings
    //

    CollectionDocument timeTrackings = CostCenterChart.getTimeTrackings( application, parameters, jobs );

    //  
    // Get start and end date
    //    

    begin = parameters.dateValue("Start");
    // Both fields must be set before classifyTimeTrackings runs, because it reads them.
    end = parameters.dateValue("End");
    
    //
    // Now create the report collection
    //

    CollectionDocument reportData=new CollectionDocumentImpl(application);

    // Builds one line per employee and month, and this result replaces the empty collection
    // created above.
    reportData= classifyTimeTrackings( timeTrackings, employees, recalculate_cache);
    
    
    
    //
    // Load the report definition
    //

    Document reportDefinitionDocument = null;
    
    // Looks up the Reports document keyed by the report name with access control turned off; a
    // missing document is logged, an access error is ignored, and the variable then stays null.
    try {
      DocumentLink defiLink = new DocumentLink( ".", "Reports", "Report", new Value( reportName ) );
      defiLink.setAccessControl( false );
      reportDefinitionDocument = application.getDocument( defiLink );
    } catch (DataNotFoundException ex) {
      // Report definition not found --> log it
      application.log( ex.toString());
    } catch ( AccessException ex ) {
    }

    ReportDefinition report_definition = getReportDefinition( getTemplateName() );

    // The template is taken from the first line, and sorting is done only when at least one line
    // exists.
    if (reportData.getDocumentCount()>0){
      Document line= reportData.getDocument(0);
      report_definition.setTemplate(line);
      sort ( parameters, reportData );
    }
    
    

    report_definition.setShowAutoringInformation( false );

    // The output format is derived from the Display parameter.
    byte report_type = Report.outputFormat( parameters.stringValue("Display") );
    
    String[] fileNames = application.getDownloadableDirectories(
        "./charts", "$charts", true );
    // Index 0 of the returned array is used as the output directory and index 1 as the download
    // directory.
    String outputDirectory = fileNames[ 0 ];
    String downloadDirectory = fileNames[ 1 ];

    String urlBase = null;
    // In a servlet the servlet URL is the base; otherwise the ApplicationURL system property is
    // used, and concatenating it with an empty string turns whatever it returns into a String.
    if (application instanceof ServletApplication) {
      urlBase = ((ServletApplication) application).getServletURL();
    } else {
      urlBase = "" + application.getSystemProperty("ApplicationURL");
    }
    
    try {      
      Report report = Report.createReport( report_definition,
          reportData, report_type, urlBase ); 
      
      // The default parameter info is written first and the report's existing footer, if any, is
      // appended to it, so the new footer shows the parameters before the original footer content.
      TokenStream parameterInfo = new TokenStream();
      ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
      Block reportFooter = report.getReportFooter();
      if ( reportFooter != null ) {
        reportFooter.evaluate( null ).flush( parameterInfo );
      }
      report.setReportFooter( parameterInfo );
      
      result.addFiles( report.generate( outputDirectory ) );
      
    } catch ( ParseException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage(
          new LocalizedString( null, ex.getMessage() ) );
    } catch ( ApplicationException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage(
          new LocalizedString( null, ex.getMessage() ) );
    } catch ( IOException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( 
          new LocalizedString( null, ex.getMessage() ) );
    } catch ( BaseException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage(
          new LocalizedString( null, ex.getMessage() ) );
    }
    
    return true;
  }
  
  
  

  /**
   * Does nothing when a template is already registered under the report name; otherwise it defines
   * the key field Name with value Default plus the year, month, employee, hour and money fields
   * that classifyTimeTrackings fills, and stores the template in the template datastore. A
   * DuplicateValueException is only logged.
   */
  public void createTemplate(){

    
    Document template= application.getTemplate(reportName);
    
    if (template == null) {
      
      try {
        
        DocumentHelper dh = new DocumentHelper();
        
        dh.put( "DocumentType=" + reportName );
        
        dh.put( "FieldName=Name Type=STRING IsKey=1 FieldValue=Default" );
        dh.put( "FieldName=Year IsKey=0 Type=INTEGER Size=0 Descriptive=0" );
        dh.put( "FieldName=Month IsKey=0 Type=INTEGER Size=0 Descriptive=0" );
        dh.put( "FieldName=MonthName IsKey=0 Type=STRING Size=0 Descriptive=20" );
        dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Size=50 Descriptive=0" );
        dh.put( "FieldName=EmployeeName IsKey=0 Type=STRING Size=50 Descriptive=0" );
        dh.put( "FieldName=HoursMan IsKey=0 Type=FLOAT Size=0 SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=HoursRes IsKey=0 Type=FLOAT Size=0 SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=Effort IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0" );
        dh.put( "FieldName=EffortRes IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0" );
        dh.put( "FieldName=EffortSum IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0" );
        dh.put( "FieldName=HoursUnproductive IsKey=0 Type=FLOAT Size=0 SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=ResHoursUnproductive IsKey=0 Type=FLOAT Size=0 SubType=DURATION Descriptive=0" );
        
        template = dh.getDocument( application );
        
        // The template is bound to the template datastore before it is stored there.
        template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
        application.getCurrentDatastore().getTemplateDatastore().put( reportName, template );
        
      } catch (DuplicateValueException ex) {
        application.log( ex );
      }
      
    }
  }
  
  
  
  
  
   /**
    * Works in two passes: the first sums the time trackings into nested tables keyed by job, year
    * and month, and the second walks each employee's jobs month by month and turns those sums,
    * prices and resource times into report lines.
    */
   protected CollectionDocument classifyTimeTrackings(
      
	      CollectionDocument timeTrackings, 
	      CollectionDocument employees,
	      ComputationCache recalculate_cache){

	    CollectionDocument result= new CollectionDocumentImpl(application);

	    // A fresh line is created here and again after each addDocument below, so every added line
	    // is its own document.
	    Document line = application.create( reportName );
	    
	    // Sort time trackings   
	    //   JobKey
	    // --------> YYYY
	    //          -------> 
	    //           MM       
	    //                  (0=time,       1= assessable time)
	    Hashtable jobTimesSorted= new Hashtable();
	    
	    for (int ttIndex=0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++){
	      
	      Document tt= timeTrackings.getDocument(ttIndex);
	      // The job key is the tracking's Job value as a string; the second pass finds it again
	      // through the job document's own Job value, so both must produce the same string.
	      String jobKey= tt.stringValue( "Job" );
	      
	      Hashtable jobTable= (Hashtable)jobTimesSorted.get(jobKey);
	      
	      if (jobTable==null){
	        jobTable= new Hashtable();
	        jobTimesSorted.put( jobKey, jobTable );
	      }
	      
	      String year=""+tt.dateTimeValue("Date").get(Calendar.YEAR);
	      // The month from get(Calendar.MONTH) is zero-based, so January is stored under "0".
	      String month=""+tt.dateTimeValue("Date").get(Calendar.MONTH);
	      
	      Hashtable yearTable= (Hashtable)jobTable.get( year );
	      
	      if (yearTable==null){
	        yearTable= new Hashtable();
	        jobTable.put( year, yearTable );
	      }
	      
	      // Add the time and the assessable time of the time tracking entry
	      TimeTracking ttUtil= new TimeTracking(tt);
	      
	      // Index 0 sums Time and index 1 sums assessable time; the array is created on the first
	      // tracking of a month and added to afterwards. For example, two trackings in March on
	      // the same job with Time 2.0 and 3.5 give times[0] = 5.5 under the month key "2".
	      double times[]= (double[])yearTable.get(month);
	      if (times==null){
	        times= new double[2];
	        times[0]=tt.doubleValue("Time");
	        times[1]=ttUtil.getAssessableTime();
	        yearTable.put( month, times);
	      }else{
	        times[0]+=tt.doubleValue("Time");
	        times[1]+=ttUtil.getAssessableTime();
	      }
	      
	    }
	    
	    for (int empIndex=0; empIndex < employees.getDocumentCount(); empIndex++){
	      
	      Document employee= employees.getDocument(empIndex);

	      // Selects every Job linked to this employee, independently of the jobs chosen in
	      // evaluate; a job only contributes if it has an entry in jobTimesSorted.
	      Query q= new Query();
	      q.setDocumentType( "Job" );
	      q.add( Query.exp( "Employee", "->", new Value( new DocumentLink( employee ) ) ) );
	      CollectionDocument jobs= application.performQuery(q);

	      // Copies begin so that advancing currentDate never changes begin, which every employee's
	      // loop starts from again.
	      DateTime currentDate= new DateTime( begin );
	      currentDate.set(Calendar.DATE,1);
	      
	      // The date starts on the first day of the month of begin, so every month up to the month
	      // of end is emitted. For example, begin on the 15th of January and end on the 10th of
	      // March gives January, February and March.
	      while (currentDate.compare( end )  <= 0 ){
	      
	        // All six totals restart at zero for each month.
	        double totalTime= 0;
	        double totalTimeInternal= 0;
	        double totalTimeRes= 0;
	        double totalTimeInternalRes= 0;
	        double effort= 0;
	        double effortRes= 0;
	      
	        for (int jobIndex=0; jobIndex < jobs.getDocumentCount(); jobIndex++ ){
	          
	          Document job= jobs.getDocument(jobIndex);
	          Hashtable jobTimes= (Hashtable)jobTimesSorted.get(job.stringValue("Job"));
	          
	          if (jobTimes!=null){
	            
	            String year=""+currentDate.get(Calendar.YEAR);
	            String month=""+currentDate.get(Calendar.MONTH);
	            
	            Hashtable yearTable= (Hashtable)jobTimes.get( year );
	            
	            if (yearTable!=null){
	              
	              double values[]= (double[])yearTable.get(month);
	              
	              if (values!=null){
	                
	                double time= values[0];
                    Job jobUtil= new Job( job );
                    
	                DocumentLink resourceItemLink= null;
	                
	                // resourceItemLink stays null unless the job has a ResourceItem value that is
	                // not null.
	                if ( ( job.hasValue( "ResourceItem" ) )
		      				  && ( ! job.getValue("ResourceItem").isNull() ) ) {

	                  resourceItemLink= job.documentLinkValue("ResourceItem");
	                }
	                
                    try {
                      Job.PricingInformation detailed_pricing = Job.getDetailedHourlyPriceExternal(
                          application, job.documentLinkValue("Project"), job.documentLinkValue("Occupation"), 
                          job.documentLinkValue("Employee"), resourceItemLink, null, recalculate_cache);

                      // A job counts as internal unless its project loads and is marked External,
                      // so a missing project link, a project that is not found or one that cannot
                      // be accessed all count as internal. Internal hours add no effort; external
                      // hours add time times workPrice, so 5.5 hours at a workPrice of 80 add 440
                      // to effort.
                      boolean internal= true;
                      
                      DocumentLink projectLink= job.documentLinkValue( "Project" );
                      
                      if (projectLink!=null){
                        projectLink.setAccessControl( false );
                        Document project= null;
                        try {
                          project = application.getDocument( projectLink );
                        } catch (DataNotFoundException ex) {
                          application.log( ex.toString() );
                        } catch ( AccessException ex ) {
                        }
                        if (project!=null && project.booleanValue( "External" )){
                          internal= false;
                        }
                      }
                      
                      if (internal) {
                        totalTimeInternal += time;
                      } else {
                        effort += time * detailed_pricing.workPrice;
                      }
                      
                      // totalTime covers internal and external hours alike.
                      totalTime += time;
                      
                      // Resource time comes from Job.getTrackedResourceTime over the whole
                      // calendar month, not from the tracking table, and is added whenever the job
                      // has tracked time in that month. monthEnd is the first of the next month
                      // minus one day, so for February in a non-leap year it falls on the 28th.
                      if (resourceItemLink !=null){
                        // calculate the resource data for the whole month
                    	DateTime monthBegin= new DateTime( currentDate );
                        monthBegin.set(Calendar.DATE,1);
                          
                        DateTime monthEnd= new DateTime( monthBegin );
                        monthEnd.add( Calendar.MONTH, 1 );
                        monthEnd.add( Calendar.DATE, -1 );
                          
                        double trackedResourceTime= Job.getTrackedResourceTime( job, monthBegin, monthEnd);
                          
                        totalTimeRes+= trackedResourceTime;
                          
                        if (internal){
                          totalTimeInternalRes+=trackedResourceTime;
                        }else{
                          effortRes+=trackedResourceTime * detailed_pricing.resourcePrice;
                        }
                      }
                    } catch ( DatastoreException ex ) {
                      application.log( ex.toString() );
                    }
	                
	              }
	            }
	          }
	        } //jobloop
	        
	        line.setValue("Year", currentDate.get(Calendar.YEAR));
	        // Month is stored one-based while the table keys are zero-based, so March, with
	        // Calendar.MONTH equal to 2, is stored as 3.
	        line.setValue("Month", currentDate.get(Calendar.MONTH)+1);
	        
	        // months are zero based
	        switch (currentDate.get(Calendar.MONTH)) {

	        case Calendar.JANUARY:
	          line.setValue("MonthName", "January");  
	          break;            
	        case Calendar.FEBRUARY:
	          line.setValue("MonthName", "February");
	          break;            
	        case Calendar.MARCH:
	          line.setValue("MonthName", "March");  
	          break;            
	        case Calendar.APRIL:
	          line.setValue("MonthName", "April");
	          break;            
	        case Calendar.MAY:
	          line.setValue("MonthName", "May");  
	          break;            
	        case Calendar.JUNE:
	          line.setValue("MonthName", "June");
	          break;            
	        case Calendar.JULY:
	          line.setValue("MonthName", "July");  
	          break;            
	        case Calendar.AUGUST:
	          line.setValue("MonthName", "August");
	          break;            
	        case Calendar.SEPTEMBER:
	          line.setValue("MonthName", "September");  
	          break;            
	        case Calendar.OCTOBER:
	          line.setValue("MonthName", "October");
	          break;            
	        case Calendar.NOVEMBER:
	          line.setValue("MonthName", "November");  
	          break;            
	        case Calendar.DECEMBER:
	          line.setValue("MonthName", "December");
	          break;            
	        // Reached only for a month value outside the twelve Calendar constants.
	        default:
	          line.setValue("MonthName", "???");                    
	        }
	        line.setValue("Employee", new DocumentLink( employee ));

	        // The name has the form "Name, FirstName"; with only FirstName set it becomes ",
	        // FirstName", and with neither set it stays empty.
	        String employeeName= "";
	        
	        if (!employee.getValue( "Name" ).isNull()){
	          employeeName = employee.stringValue( "Name" );
	        }
	        
	        if (! employee.getValue( "FirstName" ).isNull()){
	          employeeName = employeeName + ", " + employee.stringValue( "FirstName" );
	        }
	        
	        line.setValue("EmployeeName", employeeName  );

	        line.setValue("HoursMan", totalTime );
	        line.setValue("HoursRes", totalTimeRes);              
	        line.setValue("Effort", effort );

            line.setValue("EffortRes", effortRes );
            // EffortSum is the external hourly effort plus the external resource effort of the
            // month.
            line.setValue("EffortSum", effort + effortRes );

	        // Unproductive hours are the hours and resource hours that were counted as internal.
	        line.setValue("HoursUnproductive", totalTimeInternal );
	        line.setValue("ResHoursUnproductive", totalTimeInternalRes );
	        
	        result.addDocument( line );
	        line = application.create( reportName );
	        
	        
	        currentDate.add(Calendar.MONTH, 1);
	      } //month loop
	    } //employee loop

	    
	    return result;
	  }
  
  
  

  
  
  
  public void registerChart() {
    // Registers this class under the OrderChart group with the PerformReport_EmployeeMonthlyChart
    // action name.
    ChartRegistry.registerChart( "OrderChart", "PerformReport_EmployeeMonthlyChart", this.getClass() );
  }

  
  public byte getType() {
    return 2;
  }
 
  
  public String getTemplateName() {    
    return reportName;
  }
  
  
  /**
   * The single sample is an empty line created from the registered template.
   */
  public Document[] createReportSamples() {
   
    Document[] samples = new Document[1];
    samples[0] = application.create( reportName );
    return samples;
  }
  

  
}
