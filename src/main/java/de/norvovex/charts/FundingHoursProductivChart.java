/*
 * Builds a per-day hours report for each selected employee against one funding project and prints
 * it into an RTF template. The public evaluate(Document) reads the Start and End dates, sizes the
 * per-day arrays and then calls the per-employee evaluate for every employee with the first
 * project of the source data. The per-employee evaluate fills the shared arrays, workDays,
 * dailyHours and relevantJobs from time tracking and working time queries, then calls printChart,
 * which replaces the template's placeholders, writes the RTF file and shows it through fullScreen.
 * The instance fields are shared between these steps, so start, end and daysInMonth must be set
 * before the per-employee evaluate runs.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartBase;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.html.URLRewriter;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * A chart showing a time tracking overview of an employee for a funding project.
 * For every day of the selected period it prints the hours tracked on the project's
 * jobs, the misc hours, the missing hours and the present hours into an RTF template.
 */
public class FundingHoursProductivChart extends ChartBase {


    /**
     * Per-day hours tracked on those jobs of the project that are assigned to the employee,
     * indexed by days from Start.
     */
    protected double[] monthHoursArray;
    /**
     * Per-day hours tracked on the employee's jobs outside the project, plus the durations of
     * "Dienstreise" working times.
     */
    protected double[] miscHoursArray;
    /**
     * Per-day durations of the employee's working times whose presence is sickness, "Holyday" or
     * the configured spare time compensation.
     */
    protected double[] missingHoursArray;
    /**
     * Per-day durations of "Present" and "Dienstreise" working times; printChart sums these into
     * the SumTag values.
     */
    protected double[] workingTimesArray;
    /**
     * Per-day flag from the branch calendar, read in printChart to decide whether uncovered
     * present hours count as misc hours.
     */
    protected boolean[] workDays;
    /**
     * Bounds of the evaluated period, both included, taken from the Start and End parameters.
     */
    protected DateTime start, end;
    /**
     * Hours per day, from the Funding customization, else from the branch calendar, else 8.
     */
    protected double dailyHours;
    /**
     * Number of days in the period counting both ends, and the length of every per-day array.
     */
    protected int daysInMonth;


    /** 
     * The Hashtable of all jobs relevant for this chart.
     */
    protected Hashtable relevantJobs;


    /**
     * Constructor.
     */
    public FundingHoursProductivChart ( Application application ) {
        // The input filter reads its configuration from EmployeeChart.xml below the
        // ApplicationPath system property and wraps an EmployeeChartFilter.
        super ( application, new ChartInputDataFilter ( application, new EmployeeChartFilter ( application ), application.getSystemProperty ( "ApplicationPath" ).stringValue () + "/config/charts/EmployeeChart.xml" ) );
    }


    /**
     * Just override to do nothing.
     */
    protected void generateFieldIDs () {
    }


    /**
     * Index of the given date in the per-day arrays, counted in days from Start.
     */
    private int periodIndex ( DateTime date ) {
        // The day count is cast to int; a date equal to Start gives 0, and dates outside
        // Start..End give values outside the array range.
        return (int) start.daysTill ( date );
    }
    
    
    /**
     * Evaluate data and return a SpreadSheet.
     */
    public SpreadSheet evaluate ( Document parameters ) {

        // The source data is a table of collections keyed by document type; evaluate reads the
        // "Employee" and "Project" entries from it.
        Hashtable data = getSourceData ( parameters );

        SpreadSheet sheet = new SpreadSheet ();

        sheet.setWorksheetProperty ( "BORDER","1" );

        // Start and End must be set before the arrays are sized, because daysInMonth is derived
        // from them and every later step indexes with periodIndex.
        start = parameters.dateValue ( "Start" );
        end = parameters.dateValue ( "End" );
        // Both ends of the period count, so a period from the 1st to the 30th gives daysTill 29
        // and 30 entries. Every per-day array has this length, and each entry is indexed by
        // offset in days from Start, so entry 0 holds the Start day.
        daysInMonth = (int) start.daysTill( end );
        daysInMonth++;
        // The arrays are created again on every call, so each evaluation starts from zero.
        monthHoursArray = new double[daysInMonth];
        for ( int i = 0; i < daysInMonth; i++ ) {
            monthHoursArray[i] = 0.0;
        }
        miscHoursArray = new double[daysInMonth];
        for ( int i = 0; i < daysInMonth; i++ ) {
            miscHoursArray[i] = 0.0;
        }
        missingHoursArray = new double[daysInMonth];
        for ( int i = 0; i < daysInMonth; i++ ) {
            missingHoursArray[i] = 0.0;
        }
        workingTimesArray = new double[daysInMonth];
        for ( int i = 0; i < daysInMonth; i++ ) {
            workingTimesArray[i] = 0.0;
        }


        // Both collections come from the filtered source data; a missing key makes the calls below
        // fail.
        CollectionDocument employees = (CollectionDocument)data.get ( "Employee" );
        CollectionDocument projects = (CollectionDocument)data.get ( "Project" ); 

        Document project = null;

        // Only the first project is evaluated, so the project collection must hold at least one
        // document.
        project = (Document)projects.getDocument( 0 );
       
                
        // Each employee link is resolved to its document and evaluated in turn; the per-day arrays
        // allocated above are shared by all these calls.
        for ( int i = 0; i < employees.getDocumentCount (); i++ ) {
            try {
                evaluate ( application.getDocument ( employees.getDocumentLink ( i ) ), project );     
            }
            catch ( AccessException ex ) {
               // Access and not-found errors are handed to the application per employee, so one
               // failing employee does not stop the loop.
               application.handleException ( ex );
            }
            catch ( DataNotFoundException ex ) {
                application.handleException ( ex );
            }
        }

        // The sheet holds only the border property set here; the report itself is produced as an
        // RTF file and a view by printChart.
        return sheet;
    }


    /** 
     * Not necessary to implement here.
     */
    public void colorize ( SpreadSheet data ) {
        // not implemented in this charts
    }


    /**
     * Not necessary to implement here.
     */
    protected void colorize ( SpreadSheet data, String name ) {
        // not implemented in this charts
    }


    /**
     * Not necessary to implement here.
     */
    public void createImage ( SpreadSheet sheet, String filename, int width, int rowHeight, int textHeight ) {
        // not implemented in this charts
    }


    /**
     * Convert the given SpreadSheet to HTML and write it to the given
     * PrintWriter.
     */
    public void createHTML ( SpreadSheet sheet, PrintWriter writer ) {

        // The "default" worksheet is selected before its border is set, so the property applies to
        // the worksheet that is rendered.
        sheet.selectWorksheet( "default" );
        sheet.setWorksheetProperty ( "BORDER","1" );
        sheet.createHTML ( writer );
    }


    
    /**
     * Evaluate a single employee and print the chart.
     */
    
    protected void evaluate ( Document employee, Document project ) {
        
        // The branch starts empty, takes the configured "Filiale" if set, and is overridden by the
        // employee's own "Filiale".
        String branch = "";
        
        Application application = employee.getApplication(); 
        Projectile projectile = (Projectile)application.getData ( "Projectile" );
        Document config;
        
        config = projectile.getConfig();
        if(config != null) {
            if(config.getValue("Filiale") != null && !config.getValue("Filiale").isNull()) {
                branch = config.stringValue("Filiale");
            }
        }
        
        if(employee != null) {
            if(employee.getValue("Filiale") != null && !employee.getValue("Filiale").isNull()) {
                branch = employee.stringValue("Filiale");
            }
        }

        // The calendar of the resolved branch decides the work days and may supply the daily hours
        // below.
        Calendar calendar = projectile.getCalendar ( branch );

   
        // The array is built per employee, because the branch and therefore the calendar can
        // differ between employees.
        workDays = new boolean[daysInMonth];
        // A copy of start is stepped, so start itself is not moved; each iteration advances one
        // day, keeping entry i aligned with Start plus i days.
        DateTime step = new DateTime ( start );
        for ( int i = 0; i < daysInMonth; i++ ) {
            boolean isWorkDay = true;
            // A day counts as a work day unless the calendar returns 2 for it.
            if ( calendar.isWorkingDay ( step ) == 2 ) {
                isWorkDay = false;
            }            
            workDays[i] = isWorkDay;
            // next day
            step.add ( java.util.Calendar.DAY_OF_YEAR, 1 );
        }
        Document fundingConfig = null;
        
        fundingConfig = projectile.getCustomization ( "Funding" );
        
        // With "Tagesstunden" set to 7.5 in the Funding customization the value is 7.5; without it
        // the calendar's working hours per day are used, and 8 stays only when the calendar is
        // null.
        dailyHours = 8;
        if ( fundingConfig != null && fundingConfig.getValue ( "Tagesstunden" ) != null && !fundingConfig.getValue ( "Tagesstunden" ).isNull () ) {
            dailyHours = fundingConfig.doubleValue ( "Tagesstunden" );
        }
        else if ( calendar != null ) {
            double workingHoursDay = calendar.getWorkingHoursDay ();
            dailyHours = workingHoursDay;
        }
        
        // Holds every job of the project, not just the employee's, so the misc loop can exclude
        // all project jobs.
        relevantJobs = new Hashtable();
    
        CollectionDocument employeeJobs = new CollectionDocumentImpl ( application, "" );
        CollectionDocument employeeTTs = new CollectionDocumentImpl( application, "" );
        CollectionDocument allJobs = null;
        
        // All jobs of the project are loaded, and each one is checked against the employee in the
        // loop below.
        allJobs = new Project(project).getJobs(true, false);
        // now check all jobs of the project, if they belong to the selected employee
        for ( int jobIndex = 0; jobIndex < allJobs.getDocumentCount (); jobIndex++ ) {
            Document currentJob = allJobs.getDocument ( jobIndex );
            // add the job to the list of relevant jobs
            
            // save only the job value, not the Object
            relevantJobs.put(currentJob.stringValue("Job"), " ");
 
             
            // first check for an employee
           if ( currentJob.getValue ( "Employee" ) != null && !currentJob.getValue ( "Employee" ).isNull()) {
            
                // Jobs without an Employee are skipped by the check above; a job whose Employee
                // matches a link to this employee is collected for the time tracking query.
                if(currentJob.getValue ( "Employee" ).compareTo ( (byte) 0, new Value (new DocumentLink ( employee )))) {
                    // the job has to belong to the employee
                    employeeJobs.addDocument (currentJob );
                }
            }
        }
        
        // now get all TTs for a month, calculate the relevant hours and save them for printing
        Query ttQuery = new Query ();
        // Access control is switched off, so the query does not depend on the rights of the
        // current user.
        ttQuery.setAccessControl ( false );
        ttQuery.setDocumentType ( "TimeTracking" );
        // first Query, to restrict the time frame
        ttQuery.addQueryExpression ( new QueryExpression ( "Date", (byte) 5, new Value ( start ) ) );
        ttQuery.addQueryExpression ( new QueryExpression ( "Date", (byte) 3, new Value ( end ) ) );
        // second query, to return only tts with time > 0
        ttQuery.addQueryExpression ( new QueryExpression ( "Time", (byte) 4, new Value ( (double)0 ) ) );
        // One slot per employee job, filled only when there are two or more jobs.
        QueryExpression expressions[] = new QueryExpression[employeeJobs.getDocumentCount()];
       
        // now it's possible that the employee has no job (for printing an empty chart)
        if(employeeJobs.getDocumentCount() > 0 ) {
            
            // A single job gets a plain job expression; two or more are combined into one
            // expression built from the array.
            if(employeeJobs.getDocumentCount() < 2) {
                
                Document currentJob = employeeJobs.getDocument ( 0 );
                ttQuery.addQueryExpression ( new QueryExpression ( "Job", (byte) 0, currentJob.getValue ( "Job" )  ) );
            }
            else {
                // add for all employee expressions
                for ( int i = 0; i < employeeJobs.getDocumentCount (); i++ ) {
                    Document currentJob = employeeJobs.getDocument ( i );
                    expressions[i] = new QueryExpression ( "Job", (byte) 0, currentJob.getValue ( "Job" ) );
                }
                // the Query by job belongs here
                ttQuery.addQueryExpression (( new QueryExpression(false, expressions)));
            }
      
            // now with the selected employee and job and period (well and time > 0)
            employeeTTs = application.performQuery ( ttQuery );
        }
       

      
        // Each tracking with a date and a positive time is added to the day of its date; several
        // trackings on one day add up.
        for ( int ttIndex = 0; ttIndex < employeeTTs.getDocumentCount (); ttIndex++ ) {

            Document timeTracking = employeeTTs.getDocument ( ttIndex );

            DateTime trackingDate = null;
            if ( timeTracking.getValue ( "Date" ) != null && !timeTracking.getValue ( "Date" ).isNull () ) {
                trackingDate = new DateTime ( timeTracking.dateValue ( "Date" ) );
            }
        
                
            if (trackingDate != null ) {
                // determine day in month
                int dayOfMonth = trackingDate.get ( java.util.Calendar.DATE );
                // parsing the Time field into a double value
                double time = 0;
                if (timeTracking.getValue ( "Time" ) != null &&  !timeTracking.getValue ( "Time" ).isNull () ) {  
                    time = timeTracking.doubleValue ( "Time" );
                    // The time is rounded with Value.round before it is added, so the printed days
                    // and totals use the rounded values.
                    time = Value.round(time,1);
                }
                
                // only add positive times
                if ( time > 0 ) {
                    // Each entry holds one day of the period counted from Start, so a tracking on
                    // the Start day lands in entry 0.
                    monthHoursArray[periodIndex ( trackingDate )] = monthHoursArray[periodIndex ( trackingDate )]+time;
                }
            }
        }    
       
        
        // now all time trackings of the employee on jobs outside the project
        Query ttMiscQuery = new Query ();
        // This query returns trackings on any job assigned to the employee, including the
        // project's jobs, which the loop then drops.
        ttMiscQuery.setDocumentType ( "TimeTracking" );
        ttMiscQuery.setAccessControl ( false );
        // first Query, to restrict the time frame
        ttMiscQuery.addQueryExpression ( new QueryExpression ( "Date", (byte) 5, new Value ( start ) ) );
        ttMiscQuery.addQueryExpression ( new QueryExpression ( "Date", (byte) 3, new Value ( end ) ) );
    
        // join the tracking with the job
        ttMiscQuery.add ( Query.exp ( "TimeTracking.Job", "=", "Job.Job" ) );
        // determine the employee
        ttMiscQuery.add ( Query.exp( "Job.Employee", "=", new Value ( new DocumentLink ( employee) ) ));
        
        // now all tracks for that employee
        CollectionDocument employeeMiscTTs = application.performQuery ( ttMiscQuery );
        

        // A tracking counts as misc only when it has a Job value that is not one of the project's
        // jobs collected in relevantJobs.
        for ( int ttMiscIndex = 0; ttMiscIndex < employeeMiscTTs.getDocumentCount (); ttMiscIndex++ ) {

            Document timeTracking = employeeMiscTTs.getDocument ( ttMiscIndex );
            
            if (timeTracking.getValue ( "Job" ) != null && !timeTracking.getValue ( "Job" ).isNull ()) {

                
                // skip the trackings done for jobs of the project
                if(!relevantJobs.containsKey(timeTracking.stringValue ( "Job" ))){
                    DateTime trackingDate = null;
                    if ( timeTracking.getValue ( "Date" ) != null && !timeTracking.getValue ( "Date" ).isNull () ) {
                        trackingDate = new DateTime ( timeTracking.dateValue ( "Date" ) );
                    }
                
                    if (trackingDate != null ) {
                        // determine day in month
                        int dayOfMonth = trackingDate.get ( java.util.Calendar.DATE );
                        // parsing the Time field into a double value
                        double time = 0;
                        if (timeTracking.getValue ( "Time" ) != null &&  !timeTracking.getValue ( "Time" ).isNull () ) {  
                            time = timeTracking.doubleValue ( "Time" );
                            time = Value.round(time,1);
                        }

                        // only add positive times
                        if ( time > 0 ) {
                            // Example: trackings of 2.0 and 1.5 hours on other jobs on the second
                            // day of the period give miscHoursArray[1] = 3.5.
                            miscHoursArray[periodIndex ( trackingDate )] = miscHoursArray[periodIndex ( trackingDate )]+time;
                        }
                    }
                }
            }
        }  


        // now the missing hours: sickness, holidays and spare time compensation
        Query missingQuery = new Query ();
        // The query reads WorkingTime records of this employee within Start..End.
        missingQuery.setAccessControl ( false );
            
        missingQuery.setDocumentType ( "WorkingTime" );
     
        missingQuery.addQueryExpression ( new QueryExpression ( "Employee", (byte) 0, new Value ( new DocumentLink ( employee) ) ));
        missingQuery.addQueryExpression ( new QueryExpression ( "Date", (byte) 5, new Value ( start ) ) );
        missingQuery.addQueryExpression ( new QueryExpression ( "Date", (byte) 3, new Value ( end ) ) );
        // Three presence values are combined into one expression: sickness, "Holyday" and the
        // spare time compensation name from Projectile.
        QueryExpression missExpressions[] = new QueryExpression[3]; 
        String spareTimeCompensation = projectile.getSpareTimeCompensation ();
        
        missExpressions[0] = new QueryExpression( "Presence", (byte) 0, new Value ( "Sickness"));
        missExpressions[1] = new QueryExpression( "Presence", (byte) 0,new Value ("Holyday")); 
        missExpressions[2] = new QueryExpression( "Presence", (byte) 0,new Value (spareTimeCompensation)); 
        
        missingQuery.addQueryExpression(new QueryExpression(false,missExpressions));
        
        // Each returned working time adds its rounded Duration to the absence total of its day.
        CollectionDocument missingTimes = application.performQuery ( missingQuery );
       
         
        for ( int missingIndex = 0; missingIndex < missingTimes.getDocumentCount (); missingIndex++ ) {
            Document workingTime = missingTimes.getDocument ( missingIndex );

            DateTime workingDate = null;
           
            if ( workingTime.getValue ( "Date" ) != null && !workingTime.getValue ( "Date" ).isNull () ) {
                workingDate = new DateTime ( workingTime.dateValue ( "Date" ) );
                
            }
        
            
            if (workingDate != null ) {
                // determine day in month
                int dayOfMonth = workingDate.get ( java.util.Calendar.DATE );
                
                // parsing the Duration field into a double value
                double time = 0;
                if (workingTime.getValue ( "Duration" ) != null &&  !workingTime.getValue ( "Duration" ).isNull () ) {  
                    time = workingTime.doubleValue ( "Duration" );
                    time = Value.round(time,1);
                }

                // only add positive times
                if ( time > 0 ) {
                    // Example: an 8.0 hour holiday on the Start day gives missingHoursArray[0] =
                    // 8.0.
                    missingHoursArray[periodIndex ( workingDate )] = missingHoursArray[periodIndex ( workingDate )]+time;
                }
            }
        }
 
        
        // and now for the presence hours
        Query presentQuery = new Query ();
        // The query restricts working times to this employee, the period and the presence
        // "Present".
        presentQuery.setAccessControl ( false );
            
        presentQuery.setDocumentType ( "WorkingTime" );
     
        presentQuery.addQueryExpression ( new QueryExpression ( "Employee", (byte) 0, new Value ( new DocumentLink ( employee) ) ));
        presentQuery.addQueryExpression ( new QueryExpression ( "Date", (byte) 5, new Value ( start ) ) );
        presentQuery.addQueryExpression ( new QueryExpression ( "Date", (byte) 3, new Value ( end ) ) );
        presentQuery.addQueryExpression ( new QueryExpression ( "Presence", (byte) 0,new Value ("Present") ) );
        
        // The durations of these records form the present hours that printChart compares with the
        // project and absence hours.
        CollectionDocument presentTimes = application.performQuery ( presentQuery );
       
         
        for ( int presentIndex = 0; presentIndex < presentTimes.getDocumentCount (); presentIndex++ ) {
            Document workingTime = presentTimes.getDocument ( presentIndex );

            DateTime workingDate = null;
           
            if ( workingTime.getValue ( "Date" ) != null && !workingTime.getValue ( "Date" ).isNull () ) {
                workingDate = new DateTime ( workingTime.dateValue ( "Date" ) );
                
            }
        
            
            if (workingDate != null ) {
                // determine day in month
                int dayOfMonth = workingDate.get ( java.util.Calendar.DATE );
                
                // parsing the Duration field into a double value
                double time = 0;
                if (workingTime.getValue ( "Duration" ) != null &&  !workingTime.getValue ( "Duration" ).isNull () ) {  
                    time = workingTime.doubleValue ( "Duration" );
                    time = Value.round(time,1);
                }

                // only add positive times
                if ( time > 0 ) {
                    // Several present records on one day add up, for example 4.0 and 4.5 give 8.5
                    // for that day.
                    workingTimesArray[periodIndex ( workingDate )] = workingTimesArray[periodIndex ( workingDate )]+time;
                }
            }
        }
        
        // and now for the Dienstreisen
        Query travelQuery = new Query ();
        // Business trips are read like the other working times but with the presence
        // "Dienstreise".
        travelQuery.setAccessControl ( false );
            
        travelQuery.setDocumentType ( "WorkingTime" );
     
        travelQuery.addQueryExpression ( new QueryExpression ( "Employee", (byte) 0, new Value ( new DocumentLink ( employee) ) ));
        travelQuery.addQueryExpression ( new QueryExpression ( "Date", (byte) 5, new Value ( start ) ) );
        travelQuery.addQueryExpression ( new QueryExpression ( "Date", (byte) 3, new Value ( end ) ) );
        travelQuery.addQueryExpression ( new QueryExpression ( "Presence", (byte) 0,new Value ("Dienstreise") ) );
        
        // Each trip duration is added to two arrays below.
        CollectionDocument travelTimes = application.performQuery ( travelQuery );
       
         
        for ( int travelIndex = 0; travelIndex < travelTimes.getDocumentCount (); travelIndex++ ) {
            Document workingTime = travelTimes.getDocument ( travelIndex );

            DateTime workingDate = null;
           
            if ( workingTime.getValue ( "Date" ) != null && !workingTime.getValue ( "Date" ).isNull () ) {
                workingDate = new DateTime ( workingTime.dateValue ( "Date" ) );
                
            }
        
            
            if (workingDate != null ) {
                // determine day in month
                int dayOfMonth = workingDate.get ( java.util.Calendar.DATE );
                
                // parsing the Duration field into a double value
                double time = 0;
                if (workingTime.getValue ( "Duration" ) != null &&  !workingTime.getValue ( "Duration" ).isNull () ) {  
                    time = workingTime.doubleValue ( "Duration" );
                    time = Value.round(time,1);
                }

                // only add positive times
                if ( time > 0 ) {
                    // A trip counts as misc hours and also as present time, so it appears in the
                    // MiscTag and SumTag values.
                    miscHoursArray[periodIndex ( workingDate )] = miscHoursArray[periodIndex ( workingDate )]+time;
                
                    workingTimesArray[periodIndex ( workingDate )] = workingTimesArray[periodIndex ( workingDate )]+time;
                }
            }
        }
        

        // Printing runs only after all per-day arrays for this employee are filled.
        printChart ( employee, project, application );
    }

    /**
     * Fills the RTF template for one employee from the per-day arrays, writes it into the
     * InvoicePath directory, and shows it with a link to the printable file.
     */
    public void printChart ( Document employee, Document project, Application application ) {
		// if there is no employee we can skip it
        if(employee == null) {
            // Without an employee there is no name for the file and no data to print.
            return;
        }
        
        Projectile projectile = (Projectile)application.getData ( "Projectile" );
       
        String name = employee.stringValue ( "Employee" );
        
        // The employee value is used in the file name and the link, so it is purified first.
        name = StringUtils.purifyFileName( name );
                                
        ((Projectile)application.getData ( "Projectile" )).getSystemDocument ();
        
        // get path to store invoices        
        String printFileName = projectile.getSystemDocument ().stringValue ( "InvoicePath" );
        
        // The application must be a ServletApplication here and a URLRewriter below; the casts
        // fail otherwise.
        String fileServlet = ((ServletApplication)application).getServletURL () + "File";
   
        // The target directory is created if it does not exist yet, before the file name is
        // appended.
        new File( printFileName ).mkdirs();
        
        // The file is named after the employee with the suffix "nachweis.rtf", so a second print
        // for the same employee writes to the same file.
        printFileName = printFileName + File.separator
                                    + name
                                    + "nachweis"
                                    + ".rtf";
 
        
        // The link points the File servlet at the same file name under the $invoices location and
        // is rewritten by the application.
        String raw = fileServlet + "?f=" + "$invoices/" + name + "nachweis" + ".rtf";
                
        raw = ((URLRewriter)application).rewrite( raw );
 
        Value templateFile=null;
       
        // A configured template path is used if set; otherwise the default template below the
        // configuration directory is taken.
        templateFile = application.getSystemProperty( "FundingHoursProductivChartTemplate" );
        
        if ( templateFile == null || templateFile.isNull() ) {
            templateFile = new Value( "config/templates/FundingHoursProductivTemplate.rtf" );
        }      
                   
        // The file name of the template to use
        String fundingHoursTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separator
	        + templateFile.stringValue();
          
        // Create the template with the RTF template as source
        TemplateReplacer template = new TemplateReplacer ( fundingHoursTemplate );
                       
        
        // Every placeholder value starts empty, so unset fields are replaced by empty text.
        String projectName = "";
        String firmName = "";
        String promotionID = "";
         String promotionType = "";
    
        String employeeName = "";
        String emplyeeFirstName = "";
        
        String month = "";

        if ( project != null && project.getValue ( "Description" ) != null && !project.getValue ( "Description" ).isNull () ) {
            projectName = project.stringValue ( "Description" ) ;
        }
        Document config;

        // Firm name, funding code and funding type come from the Funding customization and are
        // read only if present there.
        config = projectile.getCustomization ( "Funding" );
        if ( config != null && config.hasValue ( "Firmenname" ) ) {
            firmName = config.stringValue ( "Firmenname" );
        }
        if ( config != null && config.hasValue ( "Foerderkennzeichen" ) ) {
            promotionID = config.stringValue ( "Foerderkennzeichen" );
        }
        Document detail = (Document)project.getAdditionalInformation( false );
       
        // the project's own funding code overrides the configured one
        if ( detail != null && detail.getValue("Text01") != null && !detail.getValue("Text01").isNull () ) {
            promotionID = detail.stringValue( "Text01" );
        }
        if ( config != null &&  config.hasValue ( "Foerderart" ) ) {
            promotionType = config.stringValue ( "Foerderart" );
        }
        // Name and first name are used only when set, so the template never receives a null value.
        if ( employee.getValue ( "Name" ) != null && !employee.getValue ( "Name" ).isNull () ) {
            employeeName = employee.stringValue ( "Name" );
        }
        if ( employee.getValue ( "FirstName" ) != null && !employee.getValue ( "FirstName" ).isNull () ) {
            emplyeeFirstName = employee.stringValue ( "FirstName" );
        }
     
       
        template.replace( "ProjektName", projectName );
        template.replace( "FirmenName", firmName );
        template.replace("Foerderkennzeichen", promotionID);
        
        template.replace ("MitarbeiterName", employeeName);
        template.replace ("MitarbeiterVorname", emplyeeFirstName);
        // month/year of the start date
        String monatsName = new StringBuffer ()
                    .append ( start.get( java.util.Calendar.MONTH ) + 1 )
                    .append ( "/" )
                    .append ( start.get( java.util.Calendar.YEAR ) )
                    .toString ();
        template.replace ("MonatsName", monatsName);
   
        
 
        // Totals for the four rows; each is summed while its per-day placeholders are replaced.
        double trackingDaysSum = 0.0;
        double miscDaysSum = 0.0;
        double missingDaysSum = 0.0;
        double overallSum = 0.0; 
        String indexString="";
        double dayTime = 0.0;
        
        // Per-day total of the present working times, including business trips.
        double[] sumHoursArray = new double[daysInMonth]; 
        for ( int i = 0; i < daysInMonth; i++ ) {
            sumHoursArray[i] = 0.0;
        }
        
        // summieren 
        double presentHours = 0.0;
        // sumHoursArray receives the present and business trip hours of each day.
        for ( int dayIndex = 0; dayIndex < workingTimesArray.length; dayIndex ++ ) {
            dayTime = workingTimesArray[dayIndex];
            sumHoursArray[dayIndex] = sumHoursArray[dayIndex]+dayTime;
        }
            
        for ( int dayIndex = 0; dayIndex < monthHoursArray.length; dayIndex ++ ) {
            dayTime = monthHoursArray[dayIndex];
            trackingDaysSum = trackingDaysSum+dayTime;
            // Placeholders use two-digit day numbers counted from Start: entry 0 fills Tag01,
            // entry 9 fills Tag10.
            indexString =new Value (dayIndex+1).stringValue ();
                    
            if ( indexString.length () < 2 ) {
                indexString = "0" + indexString;
            }
           
            // Each per-day value is written via its Value string form.
            template.replace ( "Tag" + indexString, new Value ( dayTime ).stringValue () );
        }
        
        for ( int dayIndex = 0; dayIndex < miscHoursArray.length; dayIndex ++ ) {
            dayTime = miscHoursArray[dayIndex];
            double fundingTime = monthHoursArray[dayIndex];
            double missingTime= missingHoursArray[dayIndex];
            // presentHours is the day's present time, which includes business trips.
            presentHours = workingTimesArray[dayIndex];
            
            // Example: 8.0 present hours, no absence and 5.0 project hours give diffHours 3.0.
            double diffHours = presentHours-(missingTime+fundingTime);

            // on work days, present hours not covered otherwise count as misc hours
            if(dayTime < diffHours){
                // On a work day the misc value is raised to diffHours when it is lower, so 1.0
                // tracked misc hours becomes 3.0; on other days the tracked 1.0 stays.
                if(workDays[dayIndex]) {
                    dayTime = diffHours;
                }
            }
            
            // The misc total uses the raised values, so it can exceed the tracked misc hours.
            miscDaysSum = miscDaysSum+dayTime;
            
            indexString =new Value (dayIndex+1).stringValue ();
                    
            if ( indexString.length () < 2 ) {
                indexString = "0" + indexString;
            }
            template.replace ( "MiscTag" + indexString, new Value ( dayTime ).stringValue () );       
    
        }   

        // The loop bound is the project array's length, which equals the absence array's length
        // because both have daysInMonth entries.
        for ( int dayIndex = 0; dayIndex < monthHoursArray.length; dayIndex ++ ) {
            dayTime = missingHoursArray[dayIndex];
            missingDaysSum = missingDaysSum+dayTime;
            indexString =new Value (dayIndex+1).stringValue ();
                    
            if ( indexString.length () < 2 ) {
                indexString = "0" + indexString;
            }
           
            template.replace ( "MissTag" + indexString, new Value ( dayTime ).stringValue () );
        }
        
        
        // The overall total adds up the present and business trip hours of all days.
        for ( int dayIndex = 0; dayIndex < sumHoursArray.length; dayIndex ++ ) {
            dayTime = sumHoursArray[dayIndex];
            overallSum = overallSum+dayTime;
            indexString =new Value (dayIndex+1).stringValue ();
                    
            if ( indexString.length () < 2 ) {
                indexString = "0" + indexString;
            }
           
            template.replace ( "SumTag" + indexString, new Value ( dayTime ).stringValue () );
        }
        
        // The four totals fill their placeholders after all per-day values have been replaced.
        template.replace ("TageSumme", new Value (trackingDaysSum).stringValue () );
        template.replace ("MiscSumme", new Value (miscDaysSum).stringValue () );
        template.replace ("FehlSumme", new Value (missingDaysSum).stringValue () );
        template.replace ("GesamtSumme", new Value (overallSum).stringValue () );
        // Perform the print
        template.print(printFileName, fileServlet + "?f=" + "$invoices/" + name );
      
        template.finalize();
     
        // show up the print
        try {
            // The printed file is shown with an HTML link to the rewritten printable version; a
            // failure to show it is handed to the application.
            fullScreen ( application, printFileName, application.getCaption ( "Document", "Employee" ),
                                                     "<a href=\"" + raw + "\" target=\"_new\">" +
                                                     application.getCaption ( "Printable Version" ) + 
                                                     "</a>" );
		}
        catch( ApplicationException ex ) {
            application.handleException ( ex );
        }
    }

    /**
     * Show the printed chart full screen.
     */
    protected void fullScreen( Application application, String filename, String title, String raw ) throws ApplicationException {
	    ((Projectile)application.getData ( "Projectile" )).getSystemDocument ();

        // Create a new view from Projectile
        View fullView = application.getViewManager ().createView ();
           
        // The view gets one component that shows the printed file and, created below, one that
        // holds the link HTML.
        ViewComponent chartComponent = new ViewComponent ( fullView, (byte) 1, "Chart", 0, 2, 1, 1 );
        chartComponent.setRawFile ( filename );
            	    
        ViewComponent component = fullView.createViewComponent( (byte) 1, "PrintableVersion", 0, 1, 1, 1 );
        component.setRawHTML ( raw );
           
        // The caption is the title passed in, here the caption of the employee document.
        fullView.setProperty ( "Caption", Value.create ( title ) );
           
        // activate the new view
        application.showView ( fullView );
	}


    /**
     * Show error screen
     */
    protected void errorScreen( Application application, String message ) {
        ((Projectile)application.getData ( "Projectile" )).getSystemDocument ();
        
        // Create a new view from Projectile
       	View fullView = application.getViewManager ().createView ();
            	    
		// The message is appended to the component name, so the text shown depends on how the view
		// renders that name.
		fullView.createViewComponent ( (byte) 1, "Error" + message, 0, 1, 1, 1 );
		fullView.setProperty ( "Caption", new Value ( "Error" ) );
        
        try {
            // A failure to show the view is caught and dropped, so this method does not throw.
            application.showView ( fullView );
        }
        catch(ApplicationException e) { 
            // no error handling here, just return to main window
        }
    }
    
    /**
     * Check, whether the given time tracking belongs to a 
     * funding job.
     */
    protected boolean belongsToFundingJob ( Document timeTracking ) {

        // Follows the tracking to its job, the job to its project and that project to its top
        // project; a missing link at any step gives false.
        Document job = null;

        TimeTracking ttUtil = new TimeTracking ( timeTracking );
        job = ttUtil.getJob ();
        
        if ( job == null ) {
            return false;
        }
        
        Job jobUtil = new Job ( job );
        Document project = null;
        
        project = jobUtil.getProject ( false );

        if ( project == null ) {
            return false;
        }
        
        Project projectUtil = new Project ( project );  

        Document parentProject = null;
        parentProject = projectUtil.getTopProject ( false );

        if ( parentProject == null ) {
            return false;
        }

        // Only a top project whose Category5 equals "Förderprojekt" counts as funding; a null or
        // different value gives false.
        if ( parentProject.getValue ( "Category5" ) != null && !parentProject.getValue ( "Category5" ).isNull () &&
             parentProject.stringValue ( "Category5" ).equals ( "Förderprojekt" ) ) {
            return true;
        }
        else {
           return false;
        }
    }
}
