package de.norvovex.charts.employeeCharts;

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

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.RecalculateCache;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds one report line per active employee with status "Fixed" in the selected units. Each line
 * compares the internal cost of the employee's target hours with the internal value of the hours
 * on their jobs: hours tracked in the period plus remaining hours, priced at the internal hourly
 * rate and split by the top project's Category5 (P, I, V).
 */
public class UtilizationCostsChart extends AbstractReportBasedChart {

  private DateTime chartBegin, chartEnd;

  /**
   * The same name is written out as a literal in createTemplate, getTemplateName and the create
   * calls; all of them must stay equal or line documents get no template.
   */
  private static final String chartDocumentType = "UtilizationCostsChart";
  // hash table to store the reference to project for each job
  protected Hashtable projectForJob = new Hashtable();

  // hash table to store the job references for employee
  protected Hashtable jobsForEmployee = new Hashtable();

  public UtilizationCostsChart() {
  }
  
  /**
   * The template is registered here so that application.create("UtilizationCostsChart") finds it
   * later in fillReportDocuments.
   */
  public UtilizationCostsChart( Application application ) {
    super( application, chartDocumentType );
    createTemplate();
  }

  /**
   * The first part of the report. Found are the units and the employees.
   */
  public boolean evaluate( Document parameters, ChartResult result ) {
    Projectile projectile = (Projectile) application.getData( "Projectile" );
    RecalculateCache rcc = projectile.getRecalculateCache();

     // First: Get the start and the end day
       if( ! parameters.getValue( "Start" ).isNull() )
         chartBegin = parameters.dateValue( "Start" );
       if( ! parameters.getValue( "End" ).isNull() ) {
         chartEnd = parameters.dateValue( "End" );
         chartEnd.setMidnight( true );
       }

    // Second: Find the units to those employees that are observed
    CollectionDocument units =
        CostCenterChart.getUnits( application, parameters );

    // Third: the employees of these units
    CollectionDocument employees = CostCenterChart.getEmployees( application, parameters, units, false );
       
    // Fourth: get all the time trackings of the employees in that period and
    // find out which job is connected

    // retrieve the timetrackings for the employees
    CollectionDocument timeTrackings = getTimeTrackings( application, parameters, employees );
    
    // collects the jobs the time trackings found above belong to
    CollectionDocument jobs = new CollectionDocumentImpl( application );

    Document job = null;
    // run through all time trackings found
    if ( timeTrackings != null ) {
      int ttID = 0;
      while( ttID < timeTrackings.getDocumentCount() ) {
      Document timeTracking = timeTrackings.getDocument( ttID );
        // determine the job of that single timetracking
      job = null;
      TimeTracking ttUtil = new TimeTracking(timeTracking);
      job = ttUtil.getJob();
  
      // We now have the job, we now go on and are looking if the job is in the 
      //hashtable jobsForEmployee
        if ( job != null ) {
            DocumentLink employeeLink = null;
            if ( ! job.getValue( "Employee" ).isNull() )
              employeeLink = job.documentLinkValue( "Employee" );
            // Here the job and the Employee link are determined so we can have a look
            // in the hashtable
            
          if ( employeeLink != null ) {
          // collect the job in the job collection of the employee
             CollectionDocument jobsColl = null;
             // A job is added once per time tracking that points to it, so a job can be offered to
             // the collection several times.
             if ( ! jobsForEmployee.containsKey( employeeLink ) ) {
              jobsColl = new CollectionDocumentImpl( application );
              jobsColl.addDocument( job, (byte) 1 );
              jobsForEmployee.put( employeeLink, jobsColl );
             } else {
              jobsColl = (CollectionDocument) jobsForEmployee.get( employeeLink );
              jobsColl.addDocument( job, (byte) 1 );
              jobsForEmployee.put( employeeLink, jobsColl );
             } // else
          } // if ( employeeLink != null )
         
         // and we also add the job in order to keep track of the related projects etc.
         jobs.addDocument( job, (byte) 1 );

        } // if (job != null)
// we check the next job in the while loop
      ttID++;
      } // while( ttID < timeTrackings.getDocumentCount() )
    } // if ( timeTrackings != null ) {

    // now all found jobs are included in the jobs Collection Document
    // find out which project each job belongs to and, if this project is a
    // subproject, which is the top project
    if( jobs != null ) {
       for( int jobID = 0; jobID < jobs.getDocumentCount(); jobID++ ) {
         job = jobs.getDocument( jobID );
         String jobKey = job.stringValue( "Job" );
         Document project = null;
         if( ! job.getValue( "Project" ).isNull() ) {
            try {
             // we now we get the topproject
                project = application.getDocument( job.documentLinkValue( "Project" ) );
                Project projectUtil = new Project( project );
                project = projectUtil.getTopProject( false );
                
                // The first top project stored for a job key wins; later duplicates of the same
                // job are ignored.
                if ( ! projectForJob.containsKey( jobKey ) )
                  projectForJob.put( jobKey, project );
            } catch( AccessException ex ) {
              // ok then we dont need to include anything, this information simply will
              //not proceed any further
            }
            catch( DataNotFoundException ex ) {
               application.log( ex );
            }
         }
       } // for( int jobID = 0; jobID < jobs.getDocumentCount(); jobID++ ) {
    } // if( jobs != null )

    Document reportDefinitionDocument = null;
    ReportDefinition reportDefinition = getReportDefinition( getTemplateName() ); 
      
    // Reads the period fields set above, not the raw parameters.
    CollectionDocument reportData =
      fillReportDocuments( units, chartBegin, chartEnd );
    
    // here we are putting the report top info
    if( reportData.getDocumentCount() > 0 ) {
      // The first line document is used as the template of the report definition; with no lines
      // the definition keeps its own template.
      Document line = reportData.getDocument( 0 );
      reportDefinition.setTemplate( line );
    }

    // output format as set in parameter display
    byte format = Report.outputFormat( 
            parameters.stringValue( "Display" ) );
    
    String[] fileNames = application.getDownloadableDirectories( 
            "./charts", "$charts", true );
    String outputDirectory = fileNames[0];
    String downloadDirectory = fileNames[1];
    
    String urlBase = null;
    
    if( application instanceof ServletApplication ) {
      urlBase = ( ( ServletApplication ) application ).getServletURL();
    } else {
      // Concatenating with "" turns the property into a String; a null property becomes the text
      // "null".
      urlBase = ( application.getSystemProperty( "ApplicationURL" ) + "" );
    }
      
    try {
    Report report = Report.createReport( reportDefinition, reportData, 
               format, urlBase );
       
      // The new footer is the default parameter info followed by the evaluated content of the
      // existing footer; this order decides what appears first.
      TokenStream parameterInfo = new TokenStream();
      ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
      Block reportFooter = report.getReportFooter();
      if( reportFooter != null ) {
        reportFooter.evaluate( null ).flush( parameterInfo );
      }
    report.setReportFooter( parameterInfo );
       
       result.addFiles(
           report.generate( outputDirectory ) );
       
       
    } catch( ParseException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    } catch( ApplicationException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    } catch( IOException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    } catch( BaseException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
       
    // Always returns true; failures are reported only through setValid(false) and the error
    // message on result.
    return true;
  }

  /**
  Creates the template of the chart line documents if it does not exist yet.
   */
  public void createTemplate() {
    Document template = application.getTemplate( "UtilizationCostsChart" );
    // The template is only built when none is registered yet. Employee is its only key field.
    if ( template == null ) {
      try {
       DocumentHelper dh = new DocumentHelper();
       dh.put( "DocumentType=UtilizationCostsChart" );
       dh.put( "FieldName=Unit IsKey=0 Type=DOCUMENT_LINK Descriptive=0" );
       dh.put( "FieldName=Employee IsKey=1 Type=DOCUMENT_LINK Descriptive=0" );
       dh.put( "FieldName=HourlyPriceInternal IsKey=0 Type=FLOAT SubType=MONEY"+
               " Descriptive=0" );
       dh.put( "FieldName=TargetHours IsKey=0 Type=FLOAT SubType=DURATION"+
               " Descriptive=0" );
       dh.put( "FieldName=BillingCosts IsKey=0 Type=FLOAT SubType=MONEY"+
               " Descriptive=0" );
       dh.put( "FieldName=PProjectsAmount IsKey=0 Type=FLOAT SubType=MONEY"+
               " Descriptive=0" );
       dh.put( "FieldName=IProjectsAmount IsKey=0 Type=FLOAT SubType=MONEY"+
               " Descriptive=0" );
       dh.put( "FieldName=VProjectsAmount IsKey=0 Type=FLOAT SubType=MONEY"+
               " Descriptive=0" );
       dh.put( "FieldName=AllProjectsAmount IsKey=0 Type=FLOAT SubType=MONEY"+
               " Descriptive=0" );
       dh.put( "FieldName=ProfitMarginTotal IsKey=0 Type=FLOAT SubType=MONEY"+
               " Descriptive=0" );
       dh.put( "FieldName=ProfitMarginPerc IsKey=0 Type=FLOAT SubType=MONEY"+
               " Descriptive=0" );
       template  = dh.getDocument( application ); 
      template.setDatastore(
              application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
      application.getCurrentDatastore().getTemplateDatastore().put(
              "UtilizationCostsChart", template );
      } catch( DuplicateValueException ex ) {
      application.log( ex );
      }
    }
  }

  /**
   The second part of the report. Builds one line per active fixed employee of
   the units with the information gained from the employee analysis.
   */
  protected CollectionDocument fillReportDocuments( CollectionDocument units, 
          DateTime chartBegin, DateTime chartEnd  ) {
    
    CollectionDocument result = new CollectionDocumentImpl( application );

    RecalculateCache rcc = projectile.getRecalculateCache();

 // Loop Step 1 begin     
 // In this case the Units are analyzed once again. All units give us now all 
 // their employees of a certain status.
    if( units != null ) {
      for( int unitID = 0; unitID < units.getDocumentCount(); unitID++ ) {
        Document unit = units.getDocument( unitID );
        DocumentLink unitLink = units.getDocumentLink( unitID );
        DocumentLink employeeLink;
        
        // Loop Step 1.1:
        // we run through all units and obtain all members: That is the employees
     Unit unitUtil = new Unit( unit );
     
      // loop 1.1.1: We retrieve the active fixed employees
      CollectionDocument employees = new CollectionDocumentImpl( application );
      CollectionDocument unitMembers = unitUtil.getMembers( true, false );
      
      // Loop 1.1.2: here all members have been retrieved for the units
      for( int e = 0; e < unitMembers.getDocumentCount(); e++) { 
        Document employeeDoc = unitMembers.getDocument( e );
        // Only members with Active set and Status exactly "Fixed" get a line.
        if (  employeeDoc.booleanValue("Active")  && ( employeeDoc.stringValue("Status").equals("Fixed") ) )
          employees.addDocument( employeeDoc, (byte) 1 );
      }
    
     // Loop Step 2: (index Employee) the employees of the item 1 loop are processed here
      for( int index = 0; index < employees.getDocumentCount(); index++ ) {
        Document employeeDoc = employees.getDocument( index );

        // here more employee variables are retrieved and the employee will be 
        //in employeeUtil put
        employeeLink = new DocumentLink( employeeDoc );
        Employee employeeUtil = null;
        employeeUtil = new Employee( employeeDoc );
        
        double workingTime = 0;
        double internalPrice = 0;
        double billingCosts = 0;
        double pProjectsAmount = 0;
        double iProjectsAmount = 0;
        double vProjectsAmount = 0;
        double allProjectsAmount = 0;
        double profitMarginTotal = 0;
        double profitMarginPerc = 0;
       
       // Step 2.1: Here we find the time that relates to the observed period
        try {
          workingTime = employeeUtil.getEstimatedWorkingTime( chartBegin, 
            chartEnd, null );
        } catch( DatastoreException ex ) {
          application.log( ex );
        }

        // The jobs of the employee are taken from the jobsForEmployee hashtable
        CollectionDocument employeeJobs = new CollectionDocumentImpl( application );
        // Leap into the hashtable and see if there is a matching value
              if( jobsForEmployee.containsKey( employeeLink ) ) {
                // Employees without tracked jobs keep an empty collection, so all their project
                // amounts stay 0.
                employeeJobs = (CollectionDocument) jobsForEmployee.get( employeeLink );
              }
        for( int jobID = 0; jobID < employeeJobs.getDocumentCount(); jobID++ ) {
          Document job = employeeJobs.getDocument( jobID );
          Job jobUtil = new Job( job );
      
        Document project = null;
        double actualTime = 0;
        double remainingHours = 0;
            // Step 3.1: (Analysis Job) the working time of the job within the observation period
            actualTime = jobUtil.getWorkingTime( 
              chartBegin, true, 
              chartEnd, true, 
              new Hashtable(), false );
             
        // Step 3.1b: Here the internal hourly price is being obtained
        try {
          // The price is taken at the current time, not at the chart period. It is overwritten for
          // every job, so the line shows the price of the last job. When the lookup fails, the
          // previous job's price is kept, or 0 for the first job.
          internalPrice = 
             jobUtil.getPricingInformationInternal( rcc ).getHourlyPriceInternalPartial( new DateTime(), rcc ).doubleValue();

        } catch( DatastoreException ex ) {
          application.log( ex );
        }

        // Step 3.1c: Here the sum of remaining hours of the single job will be obtained 
        remainingHours = 0;
              remainingHours = this.getRemainingHours( job );

                // Step 4: (Project) Here the project relates to the respecive job of step 3
                if ( job != null ) {
                  String jobKey = job.stringValue( "Job" );
                  
                  if ( projectForJob.containsKey( jobKey ) ) 
                     project = (Document) projectForJob.get( jobKey );
              
                } // if ( job != null ) {
                
               
            // Step 4.1: The hours and the internal hourly price are multiplied and summed
            // up per project category of the top project
             String projectCategory = null;
             if ( ( project != null ) && ( ! project.getValue( "Category5" ).isNull() ) ) {
              projectCategory = project.stringValue( "Category5" );
              if ( projectCategory.equals("P") )
                pProjectsAmount += ( ( actualTime + remainingHours ) * internalPrice );
              else if ( projectCategory.equals("I") )
                iProjectsAmount += ( ( actualTime + remainingHours ) * internalPrice );
              else if ( projectCategory.equals("V") )
                vProjectsAmount += ( ( actualTime + remainingHours ) * internalPrice );
             } 
            // end of Step 3               
            }
        // end of Step 2    
        if( workingTime != 0 ) {
          Document lineDocument = application.create( "UtilizationCostsChart" );
            
           // This code line throws the Unit into the doc once
            if( index == 0 ) {
              lineDocument.setValue( "Unit", unitLink );
            }
            lineDocument.setValue( "Employee", employeeLink );
            lineDocument.setValue( "HourlyPriceInternal", internalPrice );
            lineDocument.setValue( "TargetHours", workingTime );
            // Example: 160 target hours at 80 per hour give 12800.
            billingCosts = workingTime * internalPrice;
            lineDocument.setValue( "BillingCosts", billingCosts );
            lineDocument.setValue( "PProjectsAmount", pProjectsAmount );
            lineDocument.setValue( "IProjectsAmount", iProjectsAmount );
            lineDocument.setValue( "VProjectsAmount", vProjectsAmount );
            allProjectsAmount = pProjectsAmount + iProjectsAmount + vProjectsAmount;
            lineDocument.setValue( "AllProjectsAmount", allProjectsAmount );
            profitMarginTotal = allProjectsAmount - billingCosts;
            lineDocument.setValue( "ProfitMarginTotal", profitMarginTotal );
            // Example: amounts 15000 minus costs 12800 give 2200, which is about 14.7 percent.
            // Negative margins are clamped to 0. With allProjectsAmount 0 the double division
            // yields NaN or an infinity instead of throwing, and the clamp leaves those values
            // unchanged.
            profitMarginPerc = ( profitMarginTotal / allProjectsAmount ) * 100;
            if ( profitMarginPerc < 0.0 ) profitMarginPerc = 0.0;
            lineDocument.setValue( "ProfitMarginPerc", profitMarginPerc );
            result.addDocument( lineDocument );
         } // if( workingTime != 0 ) {            
        }
       }
      }
        
    return result;
  }

   public static CollectionDocument getTimeTrackings( Application application, Document parameters, 
     CollectionDocument inputEmployees ) {
   Query q = new Query();
   q.setDocumentType( "TimeTracking" );
   q.setAccessControl( false );
   q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    // Only timetrackings on or after the start date will be accepted
    if( parameters.dateTimeValue( "Start" ) != null ) {
      q.add( "Date", ">=", parameters.getValue( "Start" ) );
    }
    // Only timetrackings up to the end date will be accepted
    if( parameters.dateTimeValue( "End" ) != null ) {
     q.add( "Date", "<=", parameters.getValue( "End" ) );
    }
    // Time trackings with zero or negative time are excluded.
    q.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );
    
    CollectionDocument tts = null;
    Projectile projectile = (Projectile) 
          application.getData( "Projectile" );
    if( inputEmployees != null ) {
      
      // load the employee documents
      CollectionDocument tmp = new CollectionDocumentImpl( application, "" );
      for( int i = 0; i < inputEmployees.getDocumentCount(); i++ ) {
        try {
          tmp.addDocument( application.getDocument( 
              inputEmployees.getDocumentLink( i ) ) );
        } catch( Exception ex ) {
          application.handleException( ex );
        }
      }
      inputEmployees = tmp;
      
      Vector employees = new Vector();
      for( int i = 0; i < inputEmployees.getDocumentCount(); i++ ) {
        // for each employee we put the employeeDocumentLink into the vector
        employees.addElement( inputEmployees.getDocumentLink( i ) );
      }
      
      q.add( "Job", "=", "Job.Job" );
      
      // In order to reduce the amount that is proceesed we check addtionally, if it has a matching employee link
      tts = projectile.bulkLoad( q, 
        projectile.getQueryPackages( "Job.Employee", "=", employees ) );
      
    } else {
      // Without an employee collection only the date and time filters apply.
      tts = application.perform( q );
    }
    
    return tts;
  }

    /**
     * Open jobs (State 0, Closed empty) return estimated minus actual time, floored at 0. For
     * example, 40 estimated and 25 actual give 15, while 40 estimated and 46 actual give 0. A job
     * with State 0 and Closed set returns 0. Any other state uses the third entry stored under the
     * job's link string, or 0 when that entry is missing.
     */
    public static double getRemainingHours( Document job ) {

    double remainingHours = 0;
    
    if ( job.doubleValue("State") == 0.0 ) {
       if ( job.getValue("Closed").isNull() ) { 
         double totalEstimatedTime = job.doubleValue("EstimatedTime");
         double totalActualTime = job.doubleValue("ActualTime");
               
         remainingHours = totalEstimatedTime - totalActualTime;
               
         if ( remainingHours < 0.0 )
                 remainingHours = 0.0;
               }
     } else {
     Vector vector = new Vector();
     vector.addElement( job );
     Hashtable result = Job.getOverallStateAndTimeLeft( vector );
     String key = new DocumentLink( job ).toString();
     if( result.containsKey( key ) ) {
       Double[] array = (Double[]) result.get( key );
       if( array[2] != null ) {
         remainingHours = array[2].doubleValue();
       }
     }
   }
   return remainingHours;
  }
    

  public void registerChart() {
    ChartRegistry.registerChart( "EmployeeChart", 
        "PerformUtilizationCostsChart", getClass() );
  }

  public String getTemplateName() {
    return "UtilizationCostsChart";
  }

  public byte getType() {
    return 2;
  }

  public Document[] createReportSamples() {
    Document[] samples = new Document[1];
    samples[0] = application.create( "UtilizationCostsChart" );
    return samples;
  }
}
