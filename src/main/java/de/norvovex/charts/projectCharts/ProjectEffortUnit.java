/*
 * Builds a monthly effort report per employee and per unit. evaluate reads the period, effort type
 * and hours type from the parameters. createTemplate adds a time and a percentage column for each
 * month and records each month's period in a list. fillReportDocuments then fills four lines per
 * employee (caption, external, internal, misc) from the time tracking or invoice entries that
 * ProjectEffortUtils returns, and adds overall and per-unit sum lines. The sorted lines are
 * processed in blocks of four to fill the displayed columns and, outside percent mode, a row
 * total. evaluate sets month captions on the report definition, renders it with a parameter footer
 * and adds the generated files to the chart result, reporting failures through that result.
 */
package de.norvovex.charts.projectCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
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
import com.infodesire.v20.report.ReportColumn;
import com.infodesire.v20.report.definition.BasicReportDefinition;
import com.infodesire.v20.report.definition.StandardReport;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleCompoundKey;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.employeeCharts.ProjectEffortFilter;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.ProjectEffortUtils;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.pricing.JobPricing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Report that shows a monthly report for the effort per unit for each employee.
 */
public class ProjectEffortUnit extends AbstractReportBasedChart 
{
  /**
   * Document type name passed to the base class; the same literal is used in createTemplate, the
   * report definition, createReportSamples and every application.create call, so a rename has to
   * change all of them together.
   */
  private static final String chartDocumentType = "ProjectEffortUnit";
  /**
   * Number of lines per employee or group, one for each name caption, external, internal and misc;
   * the block pass at the end of fillReportDocuments reads the sorted result in slices of this
   * size, so it must match the number of names.
   */
  private static int BLOCK_SIZE = 4;
         
  /**
   * Does no setup itself; code that uses the inherited application field relies on the other
   * constructor having set it.
   */
  public ProjectEffortUnit ()
  {
  }
  
  
  public ProjectEffortUnit ( Application application )
  {
    // Binds the chart to the application and its document type; createTemplate, evaluate and
    // fillReportDocuments all work through the inherited application field.
    super ( application, chartDocumentType );
  }
  
  
  /**
   * Builds and registers the result template and, as side effects, fills columnsMap with month
   * start to column index string and columnDates with one TimePeriod per month column in index
   * order; callers should pass empty collections, because entry i of columnDates is taken to
   * belong to MonthColumnTime i and MonthColumnPerc i.
   */
  public DocumentTemplate createTemplate ( DateTime begin, DateTime end, Map<DateTime, String> columnsMap, List<TimePeriod> columnDates )
  {    
    // The period string selects the column step through CapacityChart below; only Monthly is used
    // here.
    String period = "Monthly";
     
    DocumentHelper dh = new DocumentHelper();
    dh.put ( "DocumentType=ProjectEffortUnit" );      
    // SortIndex is hidden but drives ordering: fillReportDocuments sets 1 for the overall sum
    // lines and 2 for all other lines, and sorts on it first.
    dh.put ( "FieldName=SortIndex IsKey=0 Type=STRING Descriptive=0 Visible=0" );               
    dh.put ( "FieldName=Caption IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.EffortType" );
    // Name holds caption, external, internal or misc; it is hidden and sorted on last, so each
    // group of four comes out in that alphabetical order.
    dh.put ( "FieldName=Name IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.EffortType Visible=0" );   
    dh.put ( "FieldName=Unit IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Unit" );

    dh.put ( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Employee" );
    
    Document templateDocument = dh.getDocument ( application );    
    
    // Add a time and a percentage field for each month.
    DateTime rangeDate = new DateTime ( begin );
    // Starting on the first of the begin month makes every column start on a month boundary, even
    // when Start fell in the middle of a month.
    rangeDate.set ( Calendar.DAY_OF_MONTH, 1 );
   
    int monthIndex = 0;
    
    // Adds columns while the column start lies before end; with a one-month step, a begin in March
    // and an end on the last day of June give four columns with indices 0 to 3.
    while ( rangeDate.compare ( end ) < 0 )
    {
      String monthColumn1 = "MonthColumnTime" + monthIndex;
      // The time column holds the accumulated raw value and is hidden; the percentage column added
      // next is the one the report shows.
      templateDocument.addValue ( monthColumn1, new Value ( (byte) 2 ), false );
      templateDocument.setProperty ( monthColumn1, "Visible", new Value ( "0" ) );
      String monthColumn2 = "MonthColumnPerc" + monthIndex;
      templateDocument.addValue ( monthColumn2, new Value ( (byte) 2 ), false ); 
      templateDocument.setProperty ( monthColumn2, "Precision", new Value ( "2" ) );
      
      // A copy is stored because rangeDate is advanced in place a few lines below.
      columnsMap.put ( new DateTime ( rangeDate ), "" + monthIndex );
      
      // Start of month date
      DateTime beginPeriod = new DateTime ( rangeDate );      
             
      // Advances rangeDate in place by the step CapacityChart derives from the period string; the
      // copy taken before it is the column start and the copy after it is the column end.
      rangeDate.add ( CapacityChart.periodString2Constant ( period ), CapacityChart.periodString2Factor ( period ) );
           
      // Start of next month date
      DateTime endPeriod = new DateTime ( rangeDate );
      
      // fillReportDocuments assigns an entry to column i exactly when this period contains the
      // entry's date.
      columnDates.add ( new TimePeriod ( beginPeriod, endPeriod ) );
      
      monthIndex++;
    }  
    
    // Total receives the row sum of the time columns, and it is filled only when the effort type
    // is not Percent.
    templateDocument.addValue ( "Total", new Value ( (byte) 2 ), false );
    templateDocument.setProperty ( "Total", "Precision", new Value ( "2" ) );
    
    DocumentTemplate template = createChartTemplate ( templateDocument );
    // Registers the template in the current datastore's template container before returning it;
    // createReportSamples later looks it up by the same name.
    application.getCurrentDatastore().getTemplateContainer().add ( template );
    return template;
  }

  
  /**
   * Reads the parameters, builds the template and lines, captions the month columns and renders
   * the report into the chart download directory. The only return is true; parse, application and
   * IO failures are logged and signalled by marking result invalid with the exception message.
   */
  public boolean evaluate ( Document parameters, ChartResult result )
  {                       
    // Create the filter for our chart
    ChartInputDataFilter filter = new ChartInputDataFilter ( application, new ProjectEffortFilter ( application ), Fullname.fullname ( "./config/charts/Empty.xml" ) );
  
    // Get all those projects
    Hashtable data = filter.getSourceData ( parameters );  
    
    // Now get the time range and the employees or teams that we should look at.
    DateTime begin = new DateTime();
    // Without a Start value the current date is used, so the report begins with the current month.
    if ( ! parameters.getValue ( "Start" ).isNull() )
      begin = parameters.dateValue ( "Start" );     
    
    // Moves begin to the first of its month so it lines up with the first column createTemplate
    // builds.
    begin.set ( Calendar.DAY_OF_MONTH, 1 );
    
    // End date is the last day of the end month
    DateTime end = new DateTime();
    if ( ! parameters.getValue ( "End" ).isNull() )
      end = parameters.dateValue ( "End" ); 
    // Adding a month, going to day 1 and stepping back one day turns an End anywhere in a month
    // into that month's last day, including for months shorter than the following one.
    end.add ( Calendar.MONTH, 1 );
    end.set ( Calendar.DAY_OF_MONTH, 1 );
    end.add ( Calendar.DAY_OF_MONTH, -1 );
    
    // Now those employees
    CollectionDocument employees = ProjectEffortUtils.getEmployees ( parameters );    
    // Projects come from the filter's source data under the key Project and are handed to
    // ProjectEffortUtils as they are.
    CollectionDocument projects = (CollectionDocument) data.get ( "Project" );
    
    // Sort the employees
    if ( employees != null )    
      employees.sort ( application.getDescriptiveSorting() );
    
    // Percent is the default; fillReportDocuments also treats Price specially, and any other value
    // shows the accumulated sums directly.
    String effortType = "Percent";
    if ( parameters.hasValue ( "EffortType" ) && ! parameters.getValue ( "EffortType" ).isNull() )
    {
      effortType = parameters.stringValue ( "EffortType" );
    }
    
    // ActualHours is the default; BilledHours and AssessableHours select the invoice and
    // assessable-time path, and any other value leaves every time column unset.
    String hoursType = "ActualHours";
    if ( parameters.hasValue ( "HoursType" ) && ! parameters.getValue ( "HoursType" ).isNull() )
    {
      hoursType = parameters.stringValue ( "HoursType" );
    } 
   
    // Holds the column index/column date assignment
    Map<DateTime, String> columnsMap = new HashMap<DateTime, String>();
    // Filled by createTemplate; its order defines the month column indices used in
    // fillReportDocuments and in the caption loop below.
    List<TimePeriod> columnDates = new ArrayList<TimePeriod>();
    
    // Create the result document    
    DocumentTemplate chartDocumentDoc = createTemplate ( begin, end, columnsMap, columnDates );
    
    // Prepare the document to hold our report data
    CollectionDocument reportData = fillReportDocuments ( projects, employees, begin, end, columnDates, effortType, hoursType );
    
    // Create report definition
    BasicReportDefinition reportDefinition = new BasicReportDefinition ( "ProjectEffortUnit", application );    
    // The standard report is built from the template, and the loop below addresses its columns by
    // position.
    reportDefinition = new StandardReport ( application, "ProjectEffortUnit", chartDocumentDoc );
    
    // Month columns are addressed from report column index 3 onward in this definition.
    int offset = 3;
    
    int max = columnDates.size();
    // With four months, report columns 3 to 6 get captions and no aggregate, and column 7 is
    // handled after the loop.
    for ( int t = offset; t < offset + max; t++ )
    {
      ReportColumn rc = reportDefinition.get ( t );
      rc.setAggreagate ( (byte) 0 );       
           
      TimePeriod timePeriod = columnDates.get ( t-offset );      
      DateTime columnDate = timePeriod.getStart();
      
      int month = columnDate.get ( Calendar.MONTH );
      int year = columnDate.get ( Calendar.YEAR );
      
      String columnCaption = "";      
      // Calendar.MONTH is zero-based, so 0 selects the JAN caption and 11 the DEC caption, all
      // from the System category.
      switch ( month )
      {
        case 0 :
          columnCaption = application.getCaption ( "System", "JAN" );
          break;
        case 1 :
          columnCaption = application.getCaption ( "System", "FEB" );
          break;
        case 2 :
          columnCaption = application.getCaption ( "System", "MAR" );
          break;
        case 3 :
          columnCaption = application.getCaption ( "System", "APR" );
          break;
        case 4 :
          columnCaption = application.getCaption ( "System", "MAY" );
          break;
        case 5 :
          columnCaption = application.getCaption ( "System", "JUN" );
          break;
        case 6 :
          columnCaption = application.getCaption ( "System", "JUL" );
          break;
        case 7 :
          columnCaption = application.getCaption ( "System", "AUG" );
          break;
        case 8 :
          columnCaption = application.getCaption ( "System", "SEP" );
          break;
        case 9 :
          columnCaption = application.getCaption ( "System", "OCT" );
          break;
        case 10 :
          columnCaption = application.getCaption ( "System", "NOV" );
          break;
        case 11 :
          columnCaption = application.getCaption ( "System", "DEC" );
          break;          
      }
      
      // The month caption and the year are joined by two spaces.
      rc.setCaption ( columnCaption + "  " + year );        
    }
        
    // The column right after the month columns, at offset plus max, also has its aggregate turned
    // off.
    ReportColumn rc = reportDefinition.get ( offset + max );
    rc.setAggreagate ( (byte) 0 ); 
    
    // With no lines the definition keeps the template it was created with.
    if ( reportData.getDocumentCount() > 0 )
    {
      Document line = reportData.getDocument ( 0 );
      DocumentTemplate template = line.getTemplate();
      
      // Falls back to a chart template derived from the first line when that line carries no
      // template.
      if ( template == null )
        template = createChartTemplate ( line );
      reportDefinition.setTemplate ( template );
      
      reportDefinition.setTitle ( "" );
      // Clears the title and hides totals in charts, but only when there are lines.
      reportDefinition.setShowTotalsInCharts ( false );       
    }
    
    // Render the result    
    OutputFormat format = OutputFormat.DEFAULT;
    
    try
    {
      // A Display value of CHART is mapped to the default format, and a name that raises
      // ClassNotFoundException is logged and also falls back to the default.
      if ( ! parameters.getValue ( "Display" ).isNull() )
      {
        format = OutputFormat.forName ( parameters.stringValue ( "Display" ) );
        
        if ( format == OutputFormat.CHART )
          format = OutputFormat.DEFAULT;
      }
    }
    catch ( ClassNotFoundException ex )
    {
      application.log ( ex );
      format = OutputFormat.DEFAULT;
    }
    
    // Directory we should write to
    String[] fileNames = application.getDownloadableDirectories ( "./charts", "$charts", true );
    // Only the first of the downloadable directories is used for output.
    String outputDirectory = fileNames[0];

    // This is the base URL.
    String urlBase = null;
    
    // Report links are built from the servlet URL when running as a servlet application, otherwise
    // from the ApplicationURL system property converted to a string.
    if ( application instanceof ServletApplication )          
      urlBase = ((ServletApplication) application).getServletURL();
    else
      urlBase = "" + application.getSystemProperty ( "ApplicationURL" );    
    
    try
    {
      // The compound report is titled with the Document caption of this chart's name.
      CompoundReport compoundReport = new CompoundReport ( application.getCaption ( "Document", this.getName() ) );                      
      FormatingReport r = (FormatingReport) Report.createReport ( reportDefinition, reportData, format, urlBase, parameters );      
                       
      compoundReport.add ( r, false );

      try
      {        
        // The footer is assembled as the chart's default parameter info first, followed by the
        // compound report's existing footer, evaluated and flushed into the same stream.
        TokenStream ts = new TokenStream();
        ChartUtils.createDefaultParameterInfo ( this ).format ( application, ts );
        Block b = compoundReport.getReportFooter();
        
        if ( b != null )
          b.evaluate ( null ).flush ( ts );
        
        compoundReport.setReportFooter ( ts );
      }
      catch ( BaseException ex )
      {
        // A footer failure is only logged; the report is still generated, with the footer left as
        // it was.
        application.log ( ex );
      }            
      
      // The generated files are added to the chart result, which is how the caller reaches the
      // output.
      result.addFiles ( compoundReport.generate ( outputDirectory ) );
    }
    catch ( ParseException ex )
    {
      application.log ( ex );
      // Each of the three checked failures is logged and turned into an invalid result carrying
      // the exception's message rather than propagated.
      result.setValid ( false );
      result.setErrorMessage ( new LocalizedString ( null, ex.getMessage() ) );
    }
    catch ( ApplicationException ex )
    {
      application.log ( ex );
      result.setValid ( false );
      result.setErrorMessage ( new LocalizedString ( null, ex.getMessage() ) );
    }
    catch ( IOException ex )
    {
      application.log ( ex );
      result.setValid ( false );
      result.setErrorMessage ( new LocalizedString ( null, ex.getMessage() ) );
    }
    
    return true;
  }

  
  /** Collect the monthly effort lines of each employee together with the sums per unit and overall.
   * @return A collection that contains the report lines
   */
  protected CollectionDocument fillReportDocuments ( CollectionDocument projects, CollectionDocument employees, DateTime begin, DateTime end, List columnDates, 
                                                     String effortType, String hoursType )
  {
    // Collection that receives the employee lines, the overall sums and the unit sums; it is
    // sorted and processed in blocks before being returned.
    CollectionDocument result = new CollectionDocumentImpl ( application, false );
    
    // ProjectEffortUtils supplies the effort keys, the relevant employees and, per key, the time
    // documents for the period; hoursType is passed on to it.
    ProjectEffortUtils effort = new ProjectEffortUtils ( begin, end, projects, employees, application, false, true, true, hoursType );    
    Set keyset = effort.getKeySet();
    
    // Prepared lines keyed by employee link plus name; the effort loop adds values into them and
    // the sum pass reads them back.
    Map<SimpleCompoundKey, Document> employeeLinesMap = new HashMap<SimpleCompoundKey, Document>();    
    // Caches the hourly rate per job key for this call only; a null rate is cached as well, so
    // later entries of that job add nothing.
    Map<Value, Value> jobPricesMap = new HashMap<Value, Value>();
    
    List relevantEmployees = effort.getRelevantEmployees();    
    for ( int e = 0; e < relevantEmployees.size(); e++ )
    {
      Document employeeDoc = (Document) relevantEmployees.get ( e );
      // MainUnit wins, otherwise the first entry of Unit, otherwise a Value((byte) 8) default; all
      // four lines of the employee get the same unit, which later selects the unit sums they feed.
      ValueList units = employeeDoc.collectionValue ( "Unit" );      
           
      Value unitValue = new Value ( (byte) 8 );
      if ( ! employeeDoc.getValue ( "MainUnit" ).isNull() )
        unitValue = employeeDoc.getValue ( "MainUnit" );
      else if ( units.size() > 0 )
        unitValue = units.get ( 0 );   
      
      // Index 0 builds the caption line, 1 external, 2 internal and 3 misc; index 1 keeps the key
      // initialised with external on the next line.
      for ( int bi = 0; bi < BLOCK_SIZE; bi++ )
      {
        SimpleCompoundKey scc = new SimpleCompoundKey ( new Value ( employeeDoc.createDocumentLink() ), "external" );
        Document line = application.create ( "ProjectEffortUnit" );
        line.setValue ( "Employee", employeeDoc.createDocumentLink() );    
        line.setValue ( "Unit", unitValue );
        
        if ( bi == 0 )
        {
          scc = new SimpleCompoundKey ( new Value ( employeeDoc.createDocumentLink() ), "caption" );
          line.setValue ( "Name", "caption" );
          // The caption line is labelled with the Accumulated caption and the employee's display
          // name; the sum pass later adds the employee's other three lines into it.
          line.setValue ( "Caption", application.getCaption ( "Document", "Accumulated" ) + " " + employeeDoc.getDisplayName ( false ) );          
        }
        else if ( bi == 1 )
        {
          line.setValue ( "Name", "external" );
          line.setValue ( "Caption", "external" );
        }
        else if ( bi == 2 )
        {
          scc = new SimpleCompoundKey ( new Value ( employeeDoc.createDocumentLink() ), "internal" );
          line.setValue ( "Name", "internal" );
          line.setValue ( "Caption", "internal" );
        }
        else
        {
          scc = new SimpleCompoundKey ( new Value ( employeeDoc.createDocumentLink() ), "misc" );
          line.setValue ( "Name", "misc" );
          line.setValue ( "Caption", "misc" );
        }
        
        // All employee lines get SortIndex 2 so the overall sum lines with 1 sort before them.
        line.setValue ( "SortIndex", "2" );
        
        employeeLinesMap.put ( scc, line );          
      }    
    }   
        
    // previously computed hourly salaries
    ComputationCache computationCache = projectile.getComputationCache();
    
    Iterator iterator = keyset.iterator();
            
    while ( iterator.hasNext() )
    {
      SimpleCompoundKey scc = (SimpleCompoundKey) iterator.next();
      // The lookup key is built from parts 1 and 3 of the effort key and looked up among the
      // prepared employee and name keys; when none matches, the fresh line created next is filled
      // and still stored under this key.
      SimpleCompoundKey scc2 = new SimpleCompoundKey ( scc.getKey (1), scc.getKey (3) );
      
      // Used only when no prepared line exists for the key.
      Document line = application.create ( "ProjectEffortUnit" );
       
      if ( employeeLinesMap.containsKey ( scc2 ) )
        line = employeeLinesMap.get ( scc2 );
       
      // Get all those Timetracking and Invoicelines for this key
      CollectionDocument times = effort.getTimes ( scc, application );
      
      // In ActualHours mode TimeTracking entries count their Time and all other entries their
      // Duration, the latter only outside Price mode.
      if ( hoursType.equals ( "ActualHours" ) )
      {
        // Add the time of each entry to the monthly columns of this line.      
        for ( int ttIndex = 0; ttIndex < times.getDocumentCount(); ttIndex++ )
        {
          // Get the next tt
          Document timeDoc = times.getDocument ( ttIndex );

          DateTime date = timeDoc.dateValue ( "Date" );
          // The added second moves an entry stamped exactly on a period boundary to just after it
          // before isInside is checked.
          date.add ( Calendar.SECOND, 1 );
        
          if ( timeDoc.getType().equals ( "TimeTracking" ) )
          {
            double time = timeDoc.doubleValue ( "Time" );

            // Now walk through all monthly columns and look, whether they contain the ongoing date 'this' point in time.
            // This should be the case exactly once (for that month when 'this' has happend).

            for ( int columnIndex = 0; columnIndex < columnDates.size(); columnIndex++ )
            {
              TimePeriod timePeriod = (TimePeriod) columnDates.get ( columnIndex );
              // The value is added to every period that contains the date; entries outside all
              // periods are dropped.
              if ( timePeriod.isInside ( date ) )
              {
                // In Price mode the value is hours times the job's hourly rate; the job is loaded
                // with access control turned off.
                if ( effortType.equals ( "Price" ) )
                {                
                  Value jobKey = timeDoc.getValue ( "Job" );
                
                  DocumentLink jobLink = new DocumentLink ( ".", "Default", "Job", jobKey );
                  jobLink.setAccessControl ( false );
                  Document jobDoc = null;
                  
                  try
                  {
                    jobDoc = application.getDocument ( jobLink );
                  
                    if ( jobDoc != null )
                    {
                      // The cached rate is the one computed at the first entry's date for this job
                      // and is reused for later entries of the same job whatever their date.
                      if ( jobPricesMap.containsKey ( jobKey ) )
                      {
                        Value price = jobPricesMap.get ( jobKey );
                        
                        if ( price != null )
                          line.setValue ( "MonthColumnTime" + columnIndex, line.doubleValue ( "MonthColumnTime" + columnIndex ) + time * price.doubleValue() );                                           
                      }
                      else
                      {                          
                        // The final true here, against false in the assessable path, is passed
                        // through to JobPricing unchanged.
                        Value hourlyPriceInternal = JobPricing.getHourlySalary ( application, jobDoc, date, computationCache, true );
                        if ( hourlyPriceInternal != null )                        
                          line.setValue ( "MonthColumnTime" + columnIndex, line.doubleValue ( "MonthColumnTime" + columnIndex ) + time * hourlyPriceInternal.doubleValue() ); 
                        jobPricesMap.put ( jobKey, hourlyPriceInternal );
                      }
                    }                      
                  } 
                  catch ( AccessException ex )
                  { 
                                       
                  } 
                  catch ( DatastoreException ex )
                  { 
                    // Datastore failures are logged and the entry skipped; an AccessException
                    // skips the entry silently.
                    application.log ( ex );
                    
                  }                 
                }
                // Simple effort type
                else
                {              
                  // Without Price the column simply accumulates the hours.
                  line.setValue ( "MonthColumnTime" + columnIndex, line.doubleValue ( "MonthColumnTime" + columnIndex ) + time ); 
                }
              }
            }
          }
          else
          {
            // Entries other than TimeTracking contribute their Duration; in Price mode they add
            // nothing because no rate is looked up for them.
            double time = timeDoc.doubleValue ( "Duration" );
            for ( int columnIndex = 0; columnIndex < columnDates.size(); columnIndex++ )
            {
              TimePeriod timePeriod = (TimePeriod) columnDates.get( columnIndex );
            
              if ( timePeriod.isInside ( date ) )
              {
                if( !effortType.equals( "Price" )) 
                {
                  line.setValue ( "MonthColumnTime" + columnIndex, line.doubleValue ( "MonthColumnTime" + columnIndex ) + time ); 
                }
              }
            }
          }
        }
        
        // Now save the result for this key again.
        employeeLinesMap.put ( scc2, line );
      }
      else if ( hoursType.equals ( "BilledHours" ) || hoursType.equals ( "AssessableHours" ) )
      { 
        // BilledHours and AssessableHours are handled identically: InvoiceLine entries count
        // Hours, or AmountExternal in Price mode, at the invoice date, and TimeTracking entries
        // count assessable time at their own date; other types are ignored.
        for ( int lineIndex = 0; lineIndex < times.getDocumentCount(); lineIndex++ )
        {
          Document tempDoc = times.getDocument ( lineIndex );
          if ( tempDoc.getType().equals ( "InvoiceLine" ) )
          {
            Document invoiceLineDoc = tempDoc;
            try
            {
      
              // Get the invoice document          
              Document invoiceDoc = invoiceLineDoc.followLink ( "Invoice", false );
              // The month is chosen by the linked invoice's date, not by a date on the line
              // itself.
              DateTime date = invoiceDoc.dateValue ( "InvoiceDate" );
              date.add ( Calendar.SECOND, 1 );          

              double time = invoiceLineDoc.doubleValue ( "Hours" );
              // Price mode uses the line's external amount directly, without a rate lookup.
              double price = invoiceLineDoc.doubleValue ( "AmountExternal" );
              
              // Now walk through all monthly columns and look, whether they contain the ongoing date 'this' point in time.
              // This should be the case exactly once (for that month when 'this' has happend).
              
              for ( int columnIndex = 0; columnIndex < columnDates.size(); columnIndex++ )
              {
                TimePeriod timePeriod = (TimePeriod) columnDates.get ( columnIndex );
                          
                if ( timePeriod.isInside ( date ) )
                {
                  if ( effortType.equals ( "Price" ) )
                  {                
                    line.setValue ( "MonthColumnTime" + columnIndex, line.doubleValue ( "MonthColumnTime" + columnIndex ) + price );
                  }
                  else // Simple effort type
                  {
                    line.setValue ( "MonthColumnTime" + columnIndex, line.doubleValue ( "MonthColumnTime" + columnIndex ) + time );                
                  }
                }      
              } 
            }
            catch ( AccessException ex )
            {
            }
            catch ( DatastoreException ex )
            {
              // The invoice line is skipped after logging; an AccessException skips it without
              // logging.
              application.log ( ex );
            }
          }
          else if ( tempDoc.getType().equals ( "TimeTracking" ) )
          {                
              Document timeDoc = tempDoc;
              DateTime date = timeDoc.dateValue ( "Date" );
              date.add ( Calendar.SECOND, 1 );
              TimeTracking ttUtil = new TimeTracking ( timeDoc );
              // Uses the assessable time computed by the TimeTracking helper instead of the raw
              // Time field.
              double time = ttUtil.getAssessableTime();    
              
              // Now walk through all monthly columns and look, whether they contain the ongoing date 'this' point in time.
              // This should be the case exactly once (for that month when 'this' has happend).
              
              for ( int columnIndex = 0; columnIndex < columnDates.size(); columnIndex++ )
              {
                TimePeriod timePeriod = (TimePeriod) columnDates.get ( columnIndex );
                          
                if ( timePeriod.isInside ( date ) )
                {
                  if ( effortType.equals ( "Price" ) )
                  {                
                    Value jobKey = timeDoc.getValue ( "Job" );
                
                    DocumentLink jobLink = new DocumentLink ( ".", "Default", "Job", jobKey );
                    jobLink.setAccessControl ( false );
                    Document jobDoc = null;
                  
                    try
                    {
                      jobDoc = application.getDocument ( jobLink );
                  
                      if ( jobDoc != null )
                      {
                        if ( jobPricesMap.containsKey ( jobKey ) )
                        {
                          Value price = jobPricesMap.get ( jobKey );
                        
                          if ( price != null )
                            line.setValue ( "MonthColumnTime" + columnIndex, line.doubleValue ( "MonthColumnTime" + columnIndex ) + time * price.doubleValue() );                                           
                        }
                        else
                        {                          
                          // Same cached rate lookup as in the ActualHours path, but with false as
                          // the last argument.
                          Value hourlyPriceInternal = JobPricing.getHourlySalary ( application, jobDoc, date, computationCache, false );
                          if ( hourlyPriceInternal != null )                        
                            line.setValue ( "MonthColumnTime" + columnIndex, line.doubleValue ( "MonthColumnTime" + columnIndex ) + time * hourlyPriceInternal.doubleValue() ); 
                          jobPricesMap.put ( jobKey, hourlyPriceInternal );
                        }
                      }                      
                    } 
                    catch ( AccessException ex )
                    { 
                                         
                    } 
                    catch ( DatastoreException ex )
                    { 
                      // Logged and the entry skipped; AccessException is ignored silently.
                      application.log ( ex );                    
                    }                
                  }
                  // Simple effort type
                  else
                  {                  
                    line.setValue ( "MonthColumnTime" + columnIndex, line.doubleValue ( "MonthColumnTime" + columnIndex ) + time );          
                  } 
                }         
              }        
          }              
        }

        // Now save the result for this key again.
        employeeLinesMap.put ( scc2, line );
      }
      
    }   
        
    // Compute various sums
    Document sumLine0 = application.create ( "ProjectEffortUnit" );
    // Overall sum lines have SortIndex 1 and no Unit or Employee; sumLine0 receives every category
    // line, while sumLine1 to sumLine3 receive only external, internal or misc lines.
    sumLine0.setValue ( "Name", "caption" );
    sumLine0.setValue ( "Caption", "caption" );            
    sumLine0.setValue ( "SortIndex", "1" );
    
    Document sumLine1 = application.create ( "ProjectEffortUnit" );
    sumLine1.setValue ( "Name", "external" );
    sumLine1.setValue ( "Caption", "external" );
    sumLine1.setValue ( "SortIndex", "1" );
    
    Document sumLine2 = application.create ( "ProjectEffortUnit" );
    sumLine2.setValue ( "Name", "internal" );
    sumLine2.setValue ( "Caption", "internal" );
    sumLine2.setValue ( "SortIndex", "1" );
    
    Document sumLine3 = application.create ( "ProjectEffortUnit" );
    sumLine3.setValue ( "Name", "misc" );
    sumLine3.setValue ( "Caption", "misc" );
    sumLine3.setValue ( "SortIndex", "1" );
    
    // Place the real sum documents in these containers
    Map<Value, Document> unitSumMap0 = new HashMap<Value, Document>();
    // unitSumMap0 holds one accumulated line per unit, unitSumMap1 to unitSumMap3 the per-unit
    // external, internal and misc lines, and employeeSumMap maps an employee link to that
    // employee's caption line.
    Map<Value, Document> unitSumMap1 = new HashMap<Value, Document>();
    Map<Value, Document> unitSumMap2 = new HashMap<Value, Document>();
    Map<Value, Document> unitSumMap3 = new HashMap<Value, Document>();
    Map<Value, Document> employeeSumMap = new HashMap<Value, Document>();
    
    // collect the real sum values into employeeSumMap
    Iterator iterator1 = employeeLinesMap.keySet().iterator();
    // This first pass only indexes caption lines by employee, so the second pass can add category
    // lines into them whatever the iteration order.
    while ( iterator1.hasNext() ) 
    {
      Document line = employeeLinesMap.get ( iterator1.next() );
      if ( ((line.stringValue ( "Name" )).equals ( "caption" ) ) ) 
      {
        employeeSumMap.put ( line.getValue ( "Employee" ), line );
      }
    }
          
    Iterator iterator2 = employeeLinesMap.keySet().iterator();
    while ( iterator2.hasNext() )
    {
      Document line = employeeLinesMap.get ( iterator2.next() );    
      // Every line of employeeLinesMap goes into the result, including lines created for effort
      // keys without a prepared line.
      result.addDocument ( line );
            
      Document unitSumLine = application.create ( "ProjectEffortUnit" );
      // A blank string is the map key for lines without a unit, so all of them share one set of
      // unit sums, whose Unit field gets the Value((byte) 8) default.
      Value unitValue = new Value ( " " );
      
      // Use the unit of the employee line to find an already existing unitSumLine
      if ( ! line.getValue ( "Unit" ).isNull() )
      {
        unitValue = line.getValue ( "Unit" );
        unitSumLine.setValue ( "Unit", unitValue );                                                                  
      }
      else
        unitSumLine.setValue ( "Unit", new Value ( (byte) 8 ) );                                                
               
      Document unitSumLine2 = application.create ( "ProjectEffortUnit" );
      if ( ! line.getValue ( "Unit" ).isNull() )
      {
        unitSumLine2.setValue ( "Unit", unitValue );  
      }
      else
        unitSumLine2.setValue ( "Unit", new Value ( (byte) 8 ) );   
          
      // it's o.k. if one employee with multiple units counts several times here, because its not possible to sum + if an employee is in two
      // units then both units are allowed to sum its times.
      if ( unitSumMap0.containsKey ( unitValue ) )      
        unitSumLine2 = unitSumMap0.get ( unitValue );                                 
      else
      {        
        unitSumLine2.setValue ( "Name", "caption" ); 
        String caption = application.getCaption ( "Application", "Zero no unit membership" );   
        if (unitValue.documentLinkValue() != null) 
        {
          caption = application.getCaption (unitValue.documentLinkValue());          
        }
        unitSumLine2.setValue ( "Caption", application.getCaption ( "Document", "Accumulated" ) + " " + caption );                                 
        unitSumLine2.setValue ( "SortIndex", "2" );
      }      
        
      // Caption lines are skipped so the accumulated unit line sums only external, internal and
      // misc lines and not the employee subtotals on top of them.
      if ( ! ( line.stringValue ( "Name" ) ).equals ( "caption" ) )       // do not add subtotals of the employee to the unit
        ProjectEffortUtils.addTimes ( unitSumLine2, line );                                    
                     
      unitSumMap0.put ( unitValue, unitSumLine2 );
      
      Document employeeSumLine = application.create ( "ProjectEffortUnit" );
      // employeeSumLine is the employee's caption line when one exists, otherwise a throwaway
      // document that never reaches the result.
      if ( ! line.getValue ( "Employee" ).isNull() )
      {
        Value empLink = line.getValue ( "Employee" ) ;
        if ( employeeSumMap.containsKey ( empLink ) )
        {
          employeeSumLine = employeeSumMap.get ( empLink );
        }
      }

      if ( ( line.stringValue ( "Name" ) ).equals ( "caption" ) )
      {          
        // unitSumMap0 already holds the entry put a few lines above, so the existing accumulated
        // unit line is kept.
        if ( unitSumMap0.containsKey ( unitValue ) )        
          unitSumLine = unitSumMap0.get ( unitValue );                                 
        else
        {
          unitSumLine.setValue ( "Name", "caption" );      
          String caption = application.getCaption ( "Application", "Zero no unit membership" );
          if (unitValue.documentLinkValue() != null) 
          {
            caption = application.getCaption (unitValue.documentLinkValue());          
          }
          unitSumLine.setValue ( "Caption", application.getCaption ( "Document", "Accumulated" ) + " " + caption );  
          unitSumLine.setValue ( "SortIndex", "2" );
        }
        unitSumMap0.put ( unitValue, unitSumLine );
      }
      else if ( ( line.stringValue ( "Name" ) ).equals ( "external" ) )       
      {
        // Each category line is added to the grand total, its category total, the unit's line for
        // that category and the employee's caption line; an external value of 10 in a month raises
        // sumLine0, sumLine1, the unit's external line and the employee's caption line by 10 in
        // that column.
        ProjectEffortUtils.addTimes ( sumLine0, line );              
        ProjectEffortUtils.addTimes ( sumLine1, line );    
        
        if ( unitSumMap1.containsKey ( unitValue ) )
          unitSumLine = unitSumMap1.get ( unitValue );                                 
        else
        {
          unitSumLine.setValue ( "Name", "external" );                                                
          unitSumLine.setValue ( "Caption", "external" );   
          unitSumLine.setValue ( "SortIndex", "2" );                
        }
        
        ProjectEffortUtils.addTimes ( unitSumLine, line );
                
        unitSumMap1.put ( unitValue, unitSumLine );
        ProjectEffortUtils.addTimes ( employeeSumLine, line );
      }
      else if ( ( line.stringValue ( "Name" ) ).equals ( "internal" ) )       
      {
        ProjectEffortUtils.addTimes ( sumLine0, line );        
        ProjectEffortUtils.addTimes ( sumLine2, line ); 
        
        if ( unitSumMap2.containsKey ( unitValue ) )
          unitSumLine = unitSumMap2.get ( unitValue );                                 
        else
        {
          unitSumLine.setValue ( "Name", "internal" );                                                
          unitSumLine.setValue ( "Caption", "internal" ); 
          unitSumLine.setValue ( "SortIndex", "2" );
        }
        
        ProjectEffortUtils.addTimes ( unitSumLine, line );
        
        unitSumMap2.put ( unitValue, unitSumLine );
        ProjectEffortUtils.addTimes ( employeeSumLine, line );         
      }      
      else
      {
        // This branch takes misc and any name other than caption, external or internal.
        ProjectEffortUtils.addTimes ( sumLine0, line );        
        ProjectEffortUtils.addTimes ( sumLine3, line ); 
      
        if ( unitSumMap3.containsKey ( unitValue ) )
          unitSumLine = unitSumMap3.get ( unitValue );
        else
        {
          unitSumLine.setValue ( "Name", "misc" );                                                
          unitSumLine.setValue ( "Caption", "misc" ); 
          unitSumLine.setValue ( "SortIndex", "2" );
        }        
        
        ProjectEffortUtils.addTimes ( unitSumLine, line );
         
        unitSumMap3.put ( unitValue, unitSumLine );    
        ProjectEffortUtils.addTimes ( employeeSumLine, line ); 
      }         
    }
    
    // Add all line sums
    result.addDocument ( sumLine0 );      
    // The four overall sums follow the employee lines; insertion order does not matter because the
    // result is sorted below.
    result.addDocument ( sumLine1 );
    result.addDocument ( sumLine2 );
    result.addDocument ( sumLine3 );
      
    // Unit lines from all four maps are added; the lines from unitSumMap0 carry the name caption,
    // so they head their unit's group after sorting.
    Iterator iterator3 = unitSumMap0.keySet().iterator();
    while ( iterator3.hasNext() )
    {
      Document unitLine = unitSumMap0.get ( iterator3.next() );
      result.addDocument ( unitLine );                        
    }
    
    Iterator iterator4 = unitSumMap1.keySet().iterator();
    while ( iterator4.hasNext() )
    {
      Document unitLine = unitSumMap1.get ( iterator4.next() );
      result.addDocument ( unitLine );                        
    }
    
    Iterator iterator5 = unitSumMap2.keySet().iterator();
    while ( iterator5.hasNext() )
    {
      Document unitLine = unitSumMap2.get ( iterator5.next() );
      result.addDocument ( unitLine );                        
    }
    
    Iterator iterator6 = unitSumMap3.keySet().iterator();
    while ( iterator6.hasNext() )
    {
      Document unitLine = unitSumMap3.get ( iterator6.next() );
      result.addDocument ( unitLine );                        
    }            
      
    // Sorting by SortIndex, Unit, Employee and Name groups the overall total, each unit and each
    // employee into runs of four, and within a run the names sort as caption, external, internal,
    // misc; the block loop depends on this order.
    Sorting sort = new Sorting ( application );
    sort.sort ( "SortIndex", true );
    sort.sort ( "Unit", true );
    sort.sort ( "Employee", true );    
    sort.sort ( "Name", true );     
    result.sort ( sort );
                   
    // Integer division: 20 lines give 5 blocks; a count that is not a multiple of four leaves the
    // trailing lines without percentage values.
    int max = result.getDocumentCount() / BLOCK_SIZE;    
    
    for ( int blockIndex = 0; blockIndex < max; blockIndex++ )
    {
      Document line0 = result.getDocument ( blockIndex * BLOCK_SIZE );
      Document line1 = result.getDocument ( blockIndex * BLOCK_SIZE + 1 );
      Document line2 = result.getDocument ( blockIndex * BLOCK_SIZE + 2 );
      Document line3 = result.getDocument ( blockIndex * BLOCK_SIZE + 3 );
      
      for ( int columnIndex = 0; columnIndex < columnDates.size(); columnIndex++ )
      {
        // Adjust all values
        if ( effortType.equals ( "Percent" ) )
        {
          // In Percent mode the caption line shows 100 and setPercentage fills the three category
          // lines' percentage columns from their time columns.
          line0.setValue ( "MonthColumnPerc" + columnIndex, 100.0 );
          ProjectEffortUtils.setPercentage ( line1, line2, line3, "MonthColumnTime" + columnIndex, "MonthColumnPerc" + columnIndex );
        }
        else
        {          
          // Otherwise the displayed column copies the accumulated time or price value unchanged.
          line0.setValue ( "MonthColumnPerc" + columnIndex, line0.doubleValue ( "MonthColumnTime" + columnIndex ) );
          line1.setValue ( "MonthColumnPerc" + columnIndex, line1.doubleValue ( "MonthColumnTime" + columnIndex ) );          
          line2.setValue ( "MonthColumnPerc" + columnIndex, line2.doubleValue ( "MonthColumnTime" + columnIndex ) );
          line3.setValue ( "MonthColumnPerc" + columnIndex, line3.doubleValue ( "MonthColumnTime" + columnIndex ) );
        }
      }          
    }
    
    // Row totals are computed only outside Percent mode, summing every time column of each result
    // line; in Percent mode Total stays unset.
    if ( ! effortType.equals ( "Percent" ) )
    {
      for ( int i = 0; i < result.getDocumentCount(); i++ )
      {
        Document line = result.getDocument ( i );
        
        double sum = 0;
        for ( int columnIndex = 0; columnIndex < columnDates.size(); columnIndex++ )            
          sum += line.doubleValue ( "MonthColumnTime" + columnIndex );
                  
        line.setValue ( "Total", sum );
      }
    }
    
    return result;
  }

  
  @Override
  public void registerChart()
  {    
    // Registers this class in the chart registry under ProjectChart with the key
    // PerformProjectEffortUnit.
    ChartRegistry.registerChart ( "ProjectChart", "PerformProjectEffortUnit", getClass() );
  }
  
  
  public byte getType()
  {    
    // Returns a fixed type code.
    return 2;
  }
  
  
  @Override
  public DocumentTemplate[] createReportSamples()
  {     
    // The single sample is the template registered under ProjectEffortUnit, looked up through the
    // application.
    DocumentTemplate[] samples = new DocumentTemplate[1];
    
    samples[0] = application.getTemplate ( "ProjectEffortUnit" );
    
    return samples;
  }
  
  
  @Override
  public boolean isDesigneableReport()
  {
    // This report is marked as not designable.
    return false;
  }
}
