/*
 * Builds a tabular report of hours and money on external projects per employee, split by hourly
 * rate. evaluate gathers the employees: all of them if no employees or units were given, otherwise
 * those given plus the members of the given units. It then queries the external projects where any
 * of these employees is listed as manager or team member, and passes both lists to
 * fillReportDocuments. That method walks employee by project by job, sums the times per rate, and
 * adds a sum row per employee. Billed hours per job come from getBilledTimeJob, and the rows are
 * rendered through a report definition into files in the charts download directory.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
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

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class EmployeeExchange extends AbstractReportBasedChart {


  /**
   * Document type of every report row; createTemplate defines its fields and fillReportDocuments
   * creates one document of this type per row.
   */
  private final static String chartDocumentType = "Report_EmployeeExchange";


  
  /**
   * Creates no template; only the application-based constructor does.
   */
  public EmployeeExchange() {}


  /**
   * CONSTRUCTOR
   */
  public EmployeeExchange( Application application ) {
    super( application, "EmployeeExchange" );
    // The template must be registered before evaluate or createReportSamples create documents of
    // chartDocumentType.
    createTemplate();
  }


  /**
   * create a template for the report, if not already existing
   */
  public void createTemplate() {
    // A template is built only when none of this type is registered yet, so repeated construction
    // keeps the first definition.
    Document template = application.getTemplate( chartDocumentType );
    if ( template == null ) {
      try {
        DocumentHelper dh = new DocumentHelper();
        dh.put( "DocumentType="+chartDocumentType );
        // The five text fields identify the row; the five float fields, each with two decimals,
        // hold hours, rate and money.
        dh.put( "FieldName=Employee IsKey=0 Type=STRING Descriptive=0" );
        dh.put( "FieldName=Filiale IsKey=0 Type=STRING Descriptive=0" );
        dh.put( "FieldName=Department IsKey=0 Type=STRING Descriptive=0" );
        dh.put( "FieldName=Customer IsKey=0 Type=STRING Descriptive=0" );
        dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
        dh.put( "FieldName=AssessableTime IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=BilledTimes IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=HourlyRate IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=AssessableMoney IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=BilledMoney IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        template = dh.getDocument( application );
        // The template is bound to the template datastore before it is registered there.
        template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
        application.getCurrentDatastore().getTemplateDatastore().put( chartDocumentType, template );
      }
      catch ( DuplicateValueException ex ) {
        // A duplicate field is only logged, and no template is registered.
        application.log( ex );
      }
    }
  }




  /**
   * evaluate chart data input
   */
  public boolean evaluate( Document parameters, ChartResult result ) {


    Projectile projectile = (Projectile)application.getData( "Projectile" );
    // Source data keyed by document type, read from the chart parameters; only its Employee and
    // Unit entries are used below.
    ChartInputDataFilter filter = new ChartInputDataFilter( application, new Filter( application ), application.fullname( "./config/charts/Empty.xml" ) );
    Hashtable data = filter.getSourceData( parameters );

    // get date from parameters
    DateTime begin = parameters.dateValue( "Start" );
    // Either date may be null; getBilledTimeJob then leaves that side of the period open.
    DateTime end = parameters.dateValue( "End" );



    // get employee collection from parameters
    CollectionDocument employees = (CollectionDocument)data.get( "Employee" );

    // get unit collection from parameters
    CollectionDocument units = (CollectionDocument)data.get( "Unit" );


    // add the members of the unit to employees
    if ( units != null ) {
      if ( employees == null ) { // no employees in parameter set so far
        employees = new CollectionDocumentImpl( application ); // create new empty employee collection
      }
      // Each unit's members are merged into the employee collection, so selecting a unit alone is
      // enough to select employees.
      for ( int i = 0; i < units.getDocumentCount(); i++ ) {
        Unit unitUtil = new Unit( units.getDocument( i ) );
        employees.add( unitUtil.getMembers( false ), true, (byte)1 );
      }
    }


    // no employee found in parameter set - so collect all employees
    if ( employees == null ) {
      // With neither employees nor units given, every Employee document is queried, already in
      // descriptive order.
      Query q = new Query();
      q.setDocumentType( "Employee" );
      q.setSorting( application.getDescriptiveSorting() );
      employees = application.performQuery( q );
    }
    else {
      // Sorting fixes the order of the employee blocks in the report.
      employees.getCollection().sort( application.getDescriptiveSorting() ); 
    }
    

    // get projects for the employees
    // (first: get list of external projects)
    Query q = new Query();
    q.setDocumentType( "Project" );
    q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      q.setSorting( application.getDescriptiveSorting() );
    // Only projects whose External flag is true are loaded.
    q.addQueryExpression( new QueryExpression( "External", (byte)0, new Value( true ) ) );
    // Two expressions per employee, one on ProjectManagers and one on ProjectTeam, so three
    // employees give an array of six.
    QueryExpression[] qe = new QueryExpression[ employees.getDocumentCount() * 2 ];
    for ( int i = 0; i < employees.getDocumentCount(); i++ ) {
      qe[ i * 2 ] = new QueryExpression( "ProjectManagers", (byte)8, new Value( employees.getDocumentLink( i ) ) );
      qe[ i * 2 + 1 ] = new QueryExpression( "ProjectTeam", (byte)8, new Value( employees.getDocumentLink( i ) ) );
    }
    // All per-employee expressions are wrapped into one expression added to the query.
    q.addQueryExpression( new QueryExpression( false, qe  ) );


    CollectionDocument projects = application.performQuery( q );

    // fill report documents
    CollectionDocument reportData = fillReportDocuments( employees, projects, begin, end );

        
    // create report
    ReportDefinition reportDefinition = getReportDefinition( chartDocumentType );
    // The Sum line of an employee is written above; the report's totals would count it again.
    reportDefinition.setShowTotals( false );

    // set Report Template
    if ( reportData.getDocumentCount() > 0) {
      // The first row serves as the report's column template; with no rows, no template is set.
      Document line = reportData.getDocument( 0 );
      reportDefinition.setTemplate( line );
    }

    // The Display parameter selects the output format of the generated report.
    byte format = Report.outputFormat( parameters.stringValue( "Display" ) );

    // The first entry is the directory the files are written to, the second the matching download
    // path.
    String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
    String outputDirectory = fileNames[0];
    String downloadDirectory = fileNames[1];

    String urlBase = null;
    // Report links are based on the servlet URL when running as a servlet, otherwise on the
    // ApplicationURL system property.
    if ( application instanceof ServletApplication ) {
      urlBase = ((ServletApplication)application).getServletURL();
    }
    else {
      urlBase = ""+application.getSystemProperty( "ApplicationURL" );
    }
 
    try {

      Report report = Report.createReport( reportDefinition, reportData, format, urlBase );

      // add Report footer
      TokenStream parameterInfo = new TokenStream();
      // The footer starts with this chart's default parameter description.
      ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
      Block reportFooter = report.getReportFooter();
      if ( reportFooter != null ) {
        reportFooter.evaluate( null ).flush( parameterInfo ); // append the existing footer to the parameter info
      }
      // The combined stream replaces the footer, so the parameter info comes before any footer
      // text from the definition.
      report.setReportFooter( parameterInfo );

      result.addFiles( report.generate( outputDirectory ) ); 
    }
    catch ( ParseException ex ) {
      application.log( ex );
      // Each failure is logged and marks the result invalid with the exception message; the method
      // returns true in every case.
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
   * Produces the report rows: per employee and project, one row per hourly rate with time, then a
   * sum row for the employee. A single line document is reused. Employee, Filiale and Department
   * are written only before an employee's first row, and each added row is replaced by a fresh
   * document, so later rows of the same employee leave those columns empty. Customer and Project
   * are rewritten per project.
   */
  protected CollectionDocument fillReportDocuments( CollectionDocument employees, CollectionDocument projects, DateTime begin, DateTime end ) {


    // Cache handed to the hourly price computation of every job.
    ComputationCache recalculateCache = projectile.getRecalculateCache();


    CollectionDocument result = new CollectionDocumentImpl( application );

    Document line = application.create( chartDocumentType );


    for ( int e = 0; e < employees.getDocumentCount(); e++ ) {

      Document employee = employees.getDocument( e );
      // for comparison of value, that is used very often
      Value employeeLinkValue = new Value( new DocumentLink( employee ) );

      double[] sums = new double[ 4 ]; // AssessableTime, BilledTimes, AssessableMoney, BilledMoney
      
      line.setValue( "Employee", new Value( employee.getDisplayName( false ) ) );
      line.setValue( "Filiale", employee.getValue( "Filiale" ) );
      line.setValue( "Department", employee.getValue( "Department" ) );

      // create a report line for each combination of Employee-Project-Hourly Rate
      if ( projects != null ) {
        // With a null project collection, no rows and no sum rows are produced for anyone.
        for ( int p = 0; p < projects.getDocumentCount(); p++ ) {
        
          Document project = projects.getDocument( p );

          Project projectUtil = new Project( project );

          boolean isProjectManager = !( project.getValue( "ProjectManagers" ).isNull() ) &&
          project.collectionValue( "ProjectManagers" ).contains( employeeLinkValue );
          boolean isProjectTeam = !( project.getValue( "ProjectTeam" ).isNull() ) && 
          !( project.collectionValue( "ProjectTeam" ).contains( employeeLinkValue ) );

          boolean emptyManagersTeam =  
          ( project.getValue( "ProjectManagers" ).isNull() ) && ( project.getValue( "ProjectTeam" ).isNull() ); 

          // This skips a project only when both ProjectManagers and ProjectTeam are empty, since
          // both flags are then false too; otherwise all of its jobs for this employee are
          // examined.
          if ( !isProjectManager && !isProjectTeam && emptyManagersTeam  ) { // skip projects without managers and team
            continue;
          }
          
          String customer = "";
          if ( !( project.getValue( "Customer" ).isNull() ) ) {
            // Caption of the linked customer, or an empty string when the project has none.
            customer = application.getCaption( project.documentLinkValue( "Customer" ), false );
          }

          line.setValue( "Customer", new Value( customer ) );
          line.setValue( "Project", new Value( project.getDisplayName( false ) ) );


          
          // calculate sums of assessable and billed times for jobs
          TreeMap times = new TreeMap();
          CollectionDocument jobs = projectUtil.getJobs( false );
          for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {
            Document job = jobs.getDocument( j );
            // Only jobs whose Employee link equals the current employee contribute.
            if ( job.documentLinkValue( "Employee" ).equals( new DocumentLink( employee ) ) ) {
              Job jobUtil = new Job( job );
              
              // If the price lookup fails, the error is logged and the job's hours are grouped
              // under rate 0.
              Double hourlyPrice = new Double( 0.0 );
              try {
                hourlyPrice = new Double( jobUtil.getHourlyPriceExternal( recalculateCache ) );
              }
              catch ( DatastoreException ex ) {
                application.log( ex );
              }


              Double[] time = new Double[2];
              // time[0] is the assessable time in the period, time[1] the billed time from
              // invoices in the period.
              time[0] = new Double( jobUtil.getAssessableTime( begin, end ) );
              time[1] = new Double( getBilledTimeJob( job, begin, end ) );
              
              // Jobs with the same rate are merged: rate 80 with 10 assessable and 4 billed, plus
              // rate 80 with 5 and 0, gives 15 and 4.
              if ( times.containsKey( hourlyPrice ) ) {
                time[0] = new Double( ( (Double[])times.get( hourlyPrice ) )[0].doubleValue() + time[0].doubleValue() );
                time[1] = new Double( ( (Double[])times.get( hourlyPrice ) )[1].doubleValue() + time[1].doubleValue() );
              }
              
              // The TreeMap is keyed by rate, so one project's rows come out in ascending rate
              // order.
              times.put( hourlyPrice, time );

            }
          }
          
          Iterator it = times.keySet().iterator();
          while( it.hasNext() ) {
          
            Double hourlyPrice = (Double)it.next();
            Double[] time = (Double[])times.get( hourlyPrice );
            
            // A rate whose summed times are both zero or negative yields no row.
            if ( time[0] <= 0.0 && time[1] <= 0.0 ) {
              continue;
            }
            
            // AssessableTime holds the unbilled part: 15 assessable and 4 billed at rate 80 give
            // 11 hours, 880 assessable money and 320 billed money.
            line.setValue( "AssessableTime", new Value( time[0] - time[1] ) );
            line.setValue( "BilledTimes", new Value( time[1].doubleValue() ) );
            line.setValue( "HourlyRate", new Value( hourlyPrice.doubleValue() ) );
            line.setValue( "AssessableMoney", new Value( ( time[0] - time[1] ) * hourlyPrice ) );
            line.setValue( "BilledMoney", new Value( time[1] * hourlyPrice ) );

            // add to sums
            sums[0] += ( time[0] - time[1] );
            sums[1] += time[1];
            sums[2] += ( time[0] - time[1] ) * hourlyPrice;
            sums[3] += time[1] * hourlyPrice;


            // The document is added as-is, so it must not be changed afterwards.
            result.addDocument( line );

            // A fresh document keeps the added row intact and leaves Employee empty for the next
            // row.
            line = application.create( chartDocumentType );

          }

        }

        // A sum row needs positive summed time and an empty Employee in the last row. That holds
        // only when this employee produced two or more rows, so a single row gets no sum row.
        if ( sums[0] > 0 || sums[1] > 0 ) {
          if ( ( result.getDocumentCount() > 0 )  
          && ( result.getDocument( result.getDocumentCount() - 1 ).getValue( "Employee" ).isNull() ) ) {
            line = application.create( chartDocumentType );
            // The label is the Chart/Sum caption followed by the employee name; HourlyRate stays
            // empty on sum rows.
            line.setValue( "Employee", new Value( application.getCaption( "Chart", "Sum" ) + " " + employee.getDisplayName( false ) ) );
            line.setValue( "AssessableTime", new Value( sums[0] ) );
            line.setValue( "BilledTimes", new Value( sums[1] ) );
            line.setValue( "AssessableMoney", new Value( sums[2] ) );
            line.setValue( "BilledMoney", new Value( sums[3] ) );
            result.addDocument( line );
            // The next employee's loop writes Employee, Filiale and Department into this fresh
            // document.
            line = application.create( chartDocumentType );
          }
        }

      }


    }


        
    return result;

  }


  /**
   * get the billed time for a single Job in the specified time range
   */
  public double getBilledTimeJob( Document job, DateTime begin, DateTime end ) {


    // Sums the Hours of invoice lines whose Source is this job and whose header status is Billed.
    // A line is counted once if its invoice lies in the period.
    double billedTime = 0.0;


    // get invoice lines that are linked to the specified job
    Query query = new Query();
    // Access control is off, so lines are found whatever the current user's rights.
    query.setAccessControl( false );
    query.setDocumentType( "InvoiceLine" );
    query.addQueryExpression( new QueryExpression( "Source", (byte)0, new Value( new DocumentLink( job ) ) ) );
    // Joins each line to its InvoiceHeader so the status condition can be applied.
    query.add( Query.exp( "InvoiceLine.Invoice", "->", "InvoiceHeader" ) );
    query.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value( "Billed" ) ) );
    CollectionDocument jobLines = application.performQuery( query ); 

           
    // compare existing invoices if dates are in the specified period of time
    for ( int jl = 0; jl < jobLines.getDocumentCount(); jl++ ) {
            

      Document lineDoc = jobLines.getDocument( jl );

      Document invoice = null;
      double hours = 0.0;

      // A missing Hours value counts as 0.
      if ( !lineDoc.getValue( "Hours" ).isNull() ) {
        hours = lineDoc.doubleValue( "Hours" );
      }

      try {
        if ( !( lineDoc.getValue( "Invoice" ).isNull() ) ) {

          DocumentLink invoiceLink = lineDoc.documentLinkValue( "Invoice" );
          // The invoice is also read without access control.
          invoiceLink.setAccessControl( false );
          invoice = application.getDocument( invoiceLink );
        }
      }
      catch ( AccessException ex ) {
        // An access failure leaves invoice null, so the line is not counted.
        ;
      }
      catch ( DatastoreException ex ) {
        // Datastore errors go to the application's handler; if it returns, invoice stays null and
        // the line is skipped.
        application.handleException( ex );
      }


      if ( invoice != null ) {

        // take the hours regardless of the date
        if ( begin == null && end == null ) {

          // With no dates given, every billed line counts.
          billedTime += hours;
        }

        // take the hours only, if the invoice date is between the given date
        else if ( !( invoice.getValue( "DateBegin" ).isNull() ) && !( invoice.getValue( "DateEnd" ).isNull() ) ) {
          DateTime invoiceBegin = invoice.dateValue( "DateBegin" );
          DateTime invoiceEnd = invoice.dateValue( "DateEnd" );
          if ( begin != null && end != null ) {
            // Together the three tests accept any overlap of the invoice period with begin to end:
            // the invoice spans begin, spans end, or lies inside. With a period of March to May,
            // an invoice from April to June passes the second test.
            if ( invoiceEnd.compareTo( begin ) >= 0 && invoiceBegin.compareTo( begin ) <= 0 ) {
              billedTime += hours;
            }
            else if ( invoiceEnd.compareTo( end ) >= 0 && invoiceBegin.compareTo( end ) <= 0 ) {
              billedTime += hours;
            }
            else if ( invoiceEnd.compareTo( end ) <= 0 && invoiceBegin.compareTo( begin ) >= 0 ) {
              billedTime += hours;
            }
          }
          else if ( begin != null ) {
            // Only begin given: the invoice must end on or after begin.
            if ( invoiceEnd.compareTo( begin ) >= 0 ) {
              billedTime += hours;
            }
          }
          else if ( end != null ) {
            // Only end given: the invoice must start on or before end.
            if ( invoiceBegin.compareTo( end ) <= 0 ) {
              billedTime += hours;
            }
          }

        }
        else {
          // Without both DateBegin and DateEnd, the single InvoiceDate must lie in the period,
          // bounds inclusive; without an InvoiceDate the line is not counted.
          DateTime invoiceDate = null;

          if ( !( invoice.getValue( "InvoiceDate" ).isNull() ) ) {
            invoiceDate = invoice.dateValue( "InvoiceDate" );
            if ( begin != null && end != null ) {
              if ( begin.compareTo( invoiceDate ) <= 0 && invoiceDate.compareTo( end ) <= 0 ) {
                billedTime += hours;
              }
            }
            else if ( begin != null ) {
              if ( begin.compareTo( invoiceDate ) <= 0 ) {
                billedTime += hours;
              }
            }
            else if ( end != null ) {
              if ( invoiceDate.compareTo( end ) <= 0 ) {
                billedTime += hours;
              }
            }  
          }
        }
      }

    }

  
    return billedTime;

  }



  /**
   * register at the chart registry
   */
  public void registerChart() {
    // Offers this chart in the employee chart group under the name PerformEmployeeExchange.
    ChartRegistry.registerChart( "EmployeeChart", "PerformEmployeeExchange", this.getClass() );
  }





  /**
   * Return chart type (EmployeeChart, UnitChart ...)
   * @return chart type
   */
  public byte getType() {
    return 2; 
  }
  

  /**
  * Create sample document for report (for report archive)
  */
  public Document[] createReportSamples() {
    // A single empty row of the report type serves as the archive sample.
    Document[] samples = new Document[1];
    samples[0] = application.create( "Report_EmployeeExchange" );
    return samples;
  }


}
