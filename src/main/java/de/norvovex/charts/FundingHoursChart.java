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
 * This class provides methods to generate the document for the documentation of funding hours. 
 *
 */
public class FundingHoursChart extends ChartBase{
  
  
  /** Field for the summary of times spend on projects */
  protected double[] monthHoursArray;
  /** Field for the summary of times spend on non-project jobs*/
  protected double[] miscHoursArray;
  /** Field for the summary of missing times (illness, vacations, non-worked days)*/
  protected double[] missingHoursArray;
  /** The worked time on workings days regardless of account*/
  protected double[] workingTimesArray;
  /** Flags for the days of the period that are working days */
  protected boolean[] workDays;
  
  /** Field for the start value of the period of interest */
  protected DateTime start;
  /** Field for the end value of the period of interest */
  protected DateTime end;
  /** Field for the number of working hours per day */
  protected double dailyHours;
  /** Field to count the days in the chart period */
  protected int daysInMonth;
  /** Field to save the relevant jobs*/
  protected Hashtable relevantJobs;
  
  
  /**
   * Build a new funding hours chart
   */
  public FundingHoursChart(Application application) {
    // Employees are selected through an EmployeeChartFilter with the EmployeeChart.xml
    // configuration below ApplicationPath. evaluate reads the Employee and Project collections
    // from the source data.
    super( application, 
      new ChartInputDataFilter( application, 
                                new EmployeeChartFilter( application ), 
                                application.getSystemProperty( "ApplicationPath").stringValue() + "/config/charts/EmployeeChart.xml"));
  }


  /**
   * We do not generate Field IDs in this class
   */
  protected void generateFieldIDs() {}
  
  
  /**
   * To create statistics for a specified period
   */
  public SpreadSheet evaluate( Document parameters) {
      
    Hashtable data = getSourceData( parameters);
    SpreadSheet s = new SpreadSheet();
    s.setWorksheetProperty ("BORDER", "1");
    
    start = parameters.dateValue( "Start");
    end = parameters.dateValue( "End");
    // Both ends count, so start and end on the same day give 1, and the 1st to the 31st give 31.
    // All arrays are indexed by the day of the period (days from start) minus one, so every date
    // the queries return (start to end) maps into 1..daysInMonth; for a whole month that is the
    // day of the month.
    daysInMonth = (int) start.daysTill( end) + 1;
    
    // The arrays are created once per call and sized to the period. New Java double arrays are
    // already zero, so the loops only make this explicit.
    monthHoursArray = new double[ daysInMonth ];
    for( int i = 0; i < daysInMonth; i++)
      monthHoursArray[ i ] = 0;
    
    miscHoursArray = new double[ daysInMonth ];
    for( int i = 0; i < daysInMonth; i++)
      miscHoursArray[ i ] = 0;

    missingHoursArray = new double[ daysInMonth ];
    for( int i = 0; i < daysInMonth; i++)
      missingHoursArray[ i ] = 0;

    workingTimesArray = new double[ daysInMonth ];
    for( int i = 0; i < daysInMonth; i++) {
      workingTimesArray[ i ] = 0;
    }

    CollectionDocument employees = (CollectionDocument) data.get( "Employee");
    CollectionDocument projects = (CollectionDocument) data.get( "Project");
    Document project = null; 
    // Only the first project of the source data is used; every employee is evaluated against it.
    project = projects.getDocument( 0);
    
    for( int i = 0; i < employees.getDocumentCount(); i++) {
      try {
        // A failure for one employee goes to the application's handler, and the loop continues
        // with the next employee.
        evaluate( application.getDocument( employees.getDocumentLink( i)), project);
      }
      catch( AccessException ex) {
        application.handleException( ex);
      }
      catch( DataNotFoundException ex) {
        application.handleException( ex);
      }
    }
    // Each employee's document is shown through printChart; the returned sheet itself only carries
    // the border setting.
    return s;
  }
    
    
  public void colorize( SpreadSheet data) {}
    
    
  protected void colorize( SpreadSheet data, String name) {}
    
    
  /**
   * No image is created for this chart; its output is the RTF document written by printChart.
   */
  public void createImage( SpreadSheet sheet, String filename, int width, int rowHeight, int textHeight) {}
    
    
  public void createHTML( SpreadSheet sheet, PrintWriter writer) {
    sheet.selectWorksheet( "default");
    sheet.setWorksheetProperty( "BORDER", "1");
    sheet.createHTML( writer);
  }

    
  /**
   * Collects the project, miscellaneous, missing and present hours of the
   * employee for the period and prints the funding hours document.
   */
  protected void evaluate( Document employee, Document project) {
    
    // Get settings for the working times
    // ----------------------------------
    String branch = "";

    Application application = employee.getApplication();
    Projectile projectile = (Projectile) application.getData( "Projectile");
    Document config = projectile.getConfig();
    if( ( config != null) && ( config.getValue( "Filiale") != null) && !config.getValue( "Filiale").isNull() ) {
      branch = config.stringValue( "Filiale");
    }
    // The employee's Filiale, when set, replaces the one from the configuration.
    if( ( employee != null) && ( employee.getValue( "Filiale") != null) && !employee.getValue( "Filiale").isNull() ) {
      branch = employee.stringValue( "Filiale");
    }    
    Calendar calendar = projectile.getCalendar( branch);
        

    // workDays is rebuilt for each employee because the calendar depends on the branch. printChart
    // uses it to top up misc hours only on working days.
    workDays = new boolean[ daysInMonth ];
    DateTime step = new DateTime(start);
    for (int i=0; i<daysInMonth; i++) {

        // 2 marks a day that is not a working day
        if ((calendar.isWorkingDay(step)==2)) {
            workDays[i] = false;
        }
        else {
            workDays[i] = true;
        }
        step.add( java.util.Calendar.DAY_OF_YEAR, 1);
    }
    
    Document fundingConfig = null;
    fundingConfig = projectile.getCustomization( "Funding");
    // Precedence: Tagesstunden from the Funding customization, else the calendar's daily hours; 8
    // remains only when neither is available.
    dailyHours = 8;
    if( ( fundingConfig != null) && ( fundingConfig.getValue( "Tagesstunden") != null) && !fundingConfig.getValue( "Tagesstunden").isNull() ) {
      dailyHours = fundingConfig.doubleValue( "Tagesstunden");
    }
    else {
      if( calendar != null) {
        double workingHoursDay = calendar.getWorkingHoursDay();
         dailyHours = workingHoursDay;
      }
    }
    // Get list of all relevant jobs
    // -----------------------------
    relevantJobs = new Hashtable();
    CollectionDocument employeeJobs = new CollectionDocumentImpl( application, "");
    CollectionDocument employeeTTs = new CollectionDocumentImpl( application, "");
    CollectionDocument allJobs = null;

    allJobs = new Project(project).getJobs(true, false);
    
    // relevantJobs keys every job of the project by its Job string, whether or not it is assigned
    // to this employee. Only the keys are read, in [B]. employeeJobs keeps just the jobs assigned
    // to this employee.
    for( int k = 0; k < allJobs.getDocumentCount(); k++) {
      Document currentJob = allJobs.getDocument( k);

      // and store it in Hashtable
      relevantJobs.put( currentJob.stringValue( "Job"), " ");

      // if job belongs to current employee add it to job list for employee
      if( ( currentJob.getValue( "Employee") != null) && !currentJob.getValue( "Employee").isNull()	&&
        ( currentJob.getValue( "Employee").compareTo( (byte) 0, new Value( new DocumentLink( employee))))) {
          	employeeJobs.addDocument( currentJob);
      }
    }
  
//  Now we have a list of all relevant jobs for the employee 
//  in the employeeJobs document

//  Now we look if there are time_tracking entries matching the jobs for this employee

    Query ttQuery = new Query();
    ttQuery.setAccessControl( false);
    ttQuery.setDocumentType( "TimeTracking");
    ttQuery.addQueryExpression( new QueryExpression( "Date", (byte) 5, new Value( start)));
    ttQuery.addQueryExpression( new QueryExpression( "Date", (byte) 3, new Value( end)));
    ttQuery.addQueryExpression( new QueryExpression( "Time", (byte) 4, new Value( 0.0)));

    QueryExpression expressions[] = new QueryExpression[ employeeJobs.getDocumentCount()];

    // With no jobs for the employee the query is not run. employeeTTs then stays the empty
    // collection created above, and [A] adds nothing.
    if( employeeJobs.getDocumentCount() > 0) {

      // A single job gets a plain expression. Several jobs are wrapped into one combined
      // expression built from the array, which is sized to exactly the job count.
      if (employeeJobs.getDocumentCount() < 2) {
        Document currentJob = employeeJobs.getDocument( 0);
        ttQuery.addQueryExpression( new QueryExpression( "Job", (byte) 0, currentJob.getValue( "Job")));
      }
    
      else {
        for (int i=0; i<employeeJobs.getDocumentCount(); i++) {
          Document currentJob = employeeJobs.getDocument( i);
          expressions[ i] = new QueryExpression( "Job", (byte) 0, currentJob.getValue( "Job")); 
        }
        
        ttQuery.addQueryExpression( new QueryExpression( false, expressions));
      }
    
      employeeTTs = application.performQuery( ttQuery);
    }
    
    
//  Now we have a list of all tracking times for all jobs of the employee 
//  in the employeeTTs document   

/**
 * [A] Store the time of each time-tracking-document of the employee's jobs
 * to the value of the monthHoursArray with the day of the month as index
 */
    
    for( int n = 0; n < employeeTTs.getDocumentCount(); n++) {
        
      Document timeTracking = employeeTTs.getDocument( n);

      // Store time-tracking-hours for employee and jobs in field-hours-array
      DateTime trackingDate = null;
      // Entries without a Date can't be placed on a day and are skipped.
      if( ( timeTracking.getValue( "Date") != null) && !timeTracking.getValue( "Date").isNull()) {
      	trackingDate = new DateTime( timeTracking.dateValue( "Date"));
      }
      
      if( trackingDate != null) {
      	int dayOfPeriod = (int) start.daysTill( trackingDate) + 1;
      	double time = 0;
      	if( ( timeTracking.getValue( "Time") != null) && !timeTracking.getValue( "Time").isNull()) {
            time = timeTracking.doubleValue( "Time");
            time = Value.round( time, 1);
          }

          // A missing Time stays 0 and, like negative values, is not added. Several entries on the
          // same day accumulate.
          if( time > 0) {
        	   monthHoursArray[ dayOfPeriod - 1] += time;
          }
      }
    }
    
    /**
    * [B] Add miscellaneous time account
    * [B] Check the timetracking entries of the employee's jobs in the period that are not relevant jobs
    */        

    Query ttMiscQuery = new Query();
    ttMiscQuery.setDocumentType( "TimeTracking");
    ttMiscQuery.setAccessControl( false);
    ttMiscQuery.addQueryExpression( new QueryExpression( "Date", (byte) 5, new Value( start)));
    ttMiscQuery.addQueryExpression( new QueryExpression( "Date", (byte) 3, new Value( end)));
    ttMiscQuery.add ( Query.exp ( "TimeTracking.Job", "=",  "Job.Job"));
    // The join keeps only entries on jobs whose Employee is this employee; the project's jobs are
    // filtered out in the loop below.
    ttMiscQuery.add ( Query.exp ( "Job.Employee", "=", new Value ( new DocumentLink ( employee) )));

    CollectionDocument employeeMiscTTs = application.performQuery( ttMiscQuery);

    for( int n = 0; n < employeeMiscTTs.getDocumentCount(); n++) {

      Document timeTracking = employeeMiscTTs.getDocument( n);

      // Entries on jobs of the evaluated project were already counted under [A], so they are
      // skipped here and each entry lands in only one of the two arrays. This relies on
      // relevantJobs being filled before this loop.
      if(( timeTracking.getValue( "Job") != null) && (!timeTracking.getValue( "Job").isNull())
          && ( !relevantJobs.containsKey( timeTracking.stringValue( "Job")))) {
        DateTime trackingDate = null;
        if( ( timeTracking.getValue( "Date") != null) && !timeTracking.getValue( "Date").isNull()) {
          trackingDate = new DateTime( timeTracking.dateValue( "Date"));
        }

        if( trackingDate != null) {
          int dayOfPeriod = (int) start.daysTill( trackingDate) + 1;
          double time = 0;
          if( ( timeTracking.getValue( "Time") != null) && !timeTracking.getValue( "Time").isNull()) {
            time = timeTracking.doubleValue( "Time");
            time = Value.round( time, 1);
          }

          if( time > 0) {
            miscHoursArray[ dayOfPeriod - 1] += time;
          }
        }
      }  
    }                        
    /**
     * [C1] fetch all non-working days (to be compensated) and sickness days (no compensation)
     */ 

          Query missingQuery = new Query();
          missingQuery.setAccessControl( false);
          missingQuery.setDocumentType( "WorkingTime");
          missingQuery.addQueryExpression( new QueryExpression( "Employee", (byte) 0, new Value( new DocumentLink( employee))));
          missingQuery.addQueryExpression( new QueryExpression( "Date", (byte) 5, new Value( start)));
          missingQuery.addQueryExpression( new QueryExpression( "Date", (byte) 3, new Value( end)));

          QueryExpression missExpressions[] = new QueryExpression [3];

          String spareTimeCompensation = projectile.getSpareTimeCompensation();

            // Sickness, Holyday and the configured spare-time compensation presence all count as
            // missing hours. The three are combined into one expression on Presence.
            missExpressions[0] = (new QueryExpression ( "Presence", (byte) 0, new Value( "Sickness")));
            missExpressions[1] = (new QueryExpression ( "Presence", (byte) 0, new Value( "Holyday")));
            missExpressions[2] = (new QueryExpression ( "Presence", (byte) 0, new Value( spareTimeCompensation)));
            missingQuery.addQueryExpression( new QueryExpression ( false, missExpressions));

          CollectionDocument missingTimes = application.performQuery( missingQuery);

          for( int so = 0; so < missingTimes.getDocumentCount(); so++) {
            
            Document workingTime = missingTimes.getDocument( so);

            // Store missing hours of the employee in the missing-hours-array
            DateTime workingDate = null;
            if( ( workingTime.getValue( "Date") != null) && !workingTime.getValue( "Date").isNull()) {
               workingDate = new DateTime( workingTime.dateValue( "Date"));
            }

            if( workingDate != null) {
              int dayOfPeriod = (int) start.daysTill( workingDate) + 1;
              double time = 0;
              if( ( workingTime.getValue( "Duration") != null) && !workingTime.getValue( "Duration").isNull()) {
                time = workingTime.doubleValue( "Duration");
                time = Value.round( time, 1);
              }

              if( time > 0) {
                missingHoursArray[ dayOfPeriod - 1] += time;
              }
            }  
          } 
          
          /**
           * [C2] fetch all present working times of the employee
           */ 

            Query presentQuery = new Query();
            presentQuery.setAccessControl( false);
            presentQuery.setDocumentType( "WorkingTime");
            presentQuery.addQueryExpression( new QueryExpression( "Employee", (byte) 0, new Value( new DocumentLink( employee))));
            presentQuery.addQueryExpression( new QueryExpression( "Date", (byte) 5, new Value( start)));
            presentQuery.addQueryExpression( new QueryExpression( "Date", (byte) 3, new Value( end)));
            // Only entries with Presence "Present" count as worked time here; business trips
            // follow in [D].
            presentQuery.addQueryExpression( new QueryExpression( "Presence", (byte) 0, new Value( "Present")));

            CollectionDocument presentTimes = application.performQuery( presentQuery);

            for( int so = 0; so < presentTimes.getDocumentCount(); so++) {

              Document workingTime = presentTimes.getDocument( so);

              // Store present hours of the employee in the working-times-array
              DateTime workingDate = null;
              if( ( workingTime.getValue( "Date") != null) && !workingTime.getValue( "Date").isNull()) {
                workingDate = new DateTime( workingTime.dateValue( "Date"));
              }

              if( workingDate != null) {
                int dayOfPeriod = (int) start.daysTill( workingDate) + 1;
                double time = 0;
                if( ( workingTime.getValue( "Duration") != null) && !workingTime.getValue( "Duration").isNull()) {
                  time = workingTime.doubleValue( "Duration");
                  time = Value.round( time, 1);
                }

                if( time > 0) {
                  workingTimesArray[ dayOfPeriod - 1] += time;
                }
              }  
            }                        

            /**
            * [D] fetch days outside employee domain (e.g business trips)
            */ 

            Query travelQuery = new Query();
            travelQuery.setAccessControl( false);
            travelQuery.setDocumentType( "WorkingTime");
            travelQuery.addQueryExpression( new QueryExpression( "Employee", (byte) 0, new Value( new DocumentLink( employee))));
            travelQuery.addQueryExpression( new QueryExpression( "Date", (byte) 5, new Value( start)));
            travelQuery.addQueryExpression( new QueryExpression( "Date", (byte) 3, new Value( end)));
            travelQuery.addQueryExpression( new QueryExpression( "Presence", (byte) 0,  new Value( "Dienstreise")));

            CollectionDocument travelTimes = application.performQuery( travelQuery);

            for( int zx = 0; zx < travelTimes.getDocumentCount(); zx++) {

              Document workingTime = travelTimes.getDocument( zx);

              // Store travel hours of the employee in the misc- and working-times-arrays
              DateTime workingDate = null;
              if( ( workingTime.getValue( "Date") != null) && !workingTime.getValue( "Date").isNull()) {
                workingDate = new DateTime( workingTime.dateValue( "Date"));
              }

              if( workingDate != null) {
                int dayOfPeriod = (int) start.daysTill( workingDate) + 1;
                double time = 0;
                if( ( workingTime.getValue( "Duration") != null) && !workingTime.getValue( "Duration").isNull()) {
                  time = workingTime.doubleValue( "Duration");
                  time = Value.round( time, 1);
                }

                if( time > 0) {
                  // Damit diese Zeit auch abgerechnet wird
                  // muss sie hier vorerst hinzugefügt werden
                  miscHoursArray[dayOfPeriod - 1] += time;
                  // Business trips count both as miscellaneous and as present time. The total in
                  // printChart therefore includes them, and the misc top-up sees them as presence.
                  workingTimesArray[dayOfPeriod - 1] += time;
                }
              }  
            }                        
    
    printChart(employee, project, application);
  }
  

  /**
   * Fills the funding hours template for the employee and shows the result.
   */
  public void printChart( Document employee, Document project, Application application){
    // Without an employee nothing is printed or shown.
    if(employee == null ) {
      return;  
    }
    
    // Create file and servlet URL prefix
    // ----------------------------------
    Projectile projectile = (Projectile) application.getData( "Projectile");

    String name = employee.stringValue( "Employee");
    name = StringUtils.purifyFileName( name);
    
    Document systemConfig = ((Projectile) application.getData( "Projectile")).getSystemDocument();
    String printFileName = projectile.getSystemDocument().stringValue( "InvoicePath");
    String fileServlet = ((ServletApplication) application).getServletURL() + "File";
       
        
    // Create printfile-URL and realpath of the Rtf-File
    // --------------------------------------------------
    new File(printFileName).mkdirs();        
    // The file name is the purified employee name plus "nachweis.rtf", so a later run for the same
    // employee writes to the same file.
    printFileName = printFileName + File.separator + name + "nachweis" + ".rtf";
    // Link to the same file through the file servlet under the $invoices prefix, rewritten by the
    // application for the printable-version link.
    String raw = fileServlet + "?f=" + "$invoices/" + name + "nachweis" + ".rtf";
    raw = ((URLRewriter) application).rewrite( raw);
    
    Value templateFile = application.getSystemProperty( "FundingHoursChartTemplate");
    // Without the FundingHoursChartTemplate property the default template path is used; either way
    // it is resolved below ApplicationPath.
    if( ( templateFile == null) || templateFile.isNull()) {
      templateFile = new Value( "config/templates/FundingHoursTemplate.rtf");
    }
    
    String fundingHoursTemplate = application.getSystemProperty("ApplicationPath").stringValue() + File.separator + templateFile.stringValue();
    TemplateReplacer template = new TemplateReplacer( fundingHoursTemplate);

           
    String projectName = "";
    String firmName = "";
    String promotionID = "";
    String promotionType = "";
    String employeeName = "";
    String emplyeeFirstName = "";
    String month = "";
    
    // Prüfe, ob Projektname vorhanden ist
    if( ( project != null) && ( project.getValue( "Description") != null) && !project.getValue( "Description").isNull()) {
      projectName = project.stringValue( "Description");
    }
        
    // Prüfe, ob Firmenname vorhanden ist
    Document config = projectile.getCustomization( "Funding");
    if( ( config != null) && ( config.hasValue( "Firmenname"))) {
      firmName = config.stringValue( "Firmenname");
    }
    
    // Prüfe, ob Förderkennzeichen vorhanden ist
    
    if( ( config != null) && ( config.hasValue("Foerderkennzeichen"))) {
      promotionID = config.stringValue( "Foerderkennzeichen");
    }
    
    // Prüfe, ob Förderkennzeichen in den Projektdaten steht
    Document detail = project.getAdditionalInformation (false);
    if( ( detail != null) && ( detail.getValue( "Text01") != null) && !detail.getValue( "Text01").isNull()) {
      promotionID = detail.stringValue( "Text01");
    }
    
    // Prüfe, ob die Art der Förderung vorhanden ist
    if( ( config != null) && (config.hasValue("Foerderart"))) {
      promotionType = config.stringValue("Foerderart");
    }    
    
    // Prüfe, ob der Name des Mitarbeitenden vorhanden ist
    if( ( employee.getValue( "Name") != null) && !employee.getValue( "Name").isNull()) {
      employeeName = employee.stringValue( "Name");
    }
        
    // Prüfe, ob der Vorname des Mitarbeitenden vorhanden ist
    if( ( employee.getValue( "FirstName") != null) && !employee.getValue( "FirstName").isNull()) {
      emplyeeFirstName = employee.stringValue( "FirstName");
    }    
       
    
    // Ersetze Platzhalterfelder durch erhaltene Daten aus Projekt, Name des Monats und Mitarbeitername:
    template.replace( "ProjektName", projectName);
    template.replace( "FirmenName", firmName);
    template.replace( "Foerderkennzeichen", promotionID);
    template.replace( "MitarbeiterName", employeeName);
    template.replace( "MitarbeiterVorname", emplyeeFirstName);
    
    String monatsName = (start.get(java.util.Calendar.MONTH)+1) + "/" + start.get(java.util.Calendar.YEAR);

    template.replace("MonatsName", monatsName);
 
    
    
    // Setze Default-Werte für Aufsummation
    double trackingDaysSum = 0.0;
    double miscDaysSum = 0.0;
    double missingDaysSum = 0.0;
    double overallSum = 0.0;    
    
    
    double[] sumHoursArray = new double[ daysInMonth];
    
    for( int i=0; i<daysInMonth; i++)
        sumHoursArray[i] = 0;

    
    // Platzhalter-Replacing: Da nötige Werte erst jetzt, hier, fertig gesetzt werden müssen (bzgl. Tabellenfeldbezeichnung) dieses Replacement-Verfahren
    
    for( int i=0; i<workingTimesArray.length; i++) {
        // The daily total starts from present and business-trip hours. Missing hours are added in
        // the second table's loop, so total = present + trips + missing. Project and misc hours
        // are not added to it.
        double dayTime=workingTimesArray[i];
        sumHoursArray[i] = sumHoursArray[i] + dayTime;
    }

    
    // 1. Tabelle für Zeiten auf Projekte belegen
    
    for( int i=0; i<monthHoursArray.length; i++) {
        double dayTime=monthHoursArray[i];
        trackingDaysSum += dayTime;
    
        // Placeholders use a two-digit day index: day 3 fills Tag03, day 12 fills Tag12. The same
        // scheme is used for the MiscTag, MissTag and SumTag cells.
        String indexString = new Value( i+1).stringValue();
        if( indexString.length() < 2) {
            indexString = "0" + indexString;
        }
    
        template.replace( "Tag" + indexString, new Value( dayTime).stringValue());
    }
    
    // 2. Tabelle für sonstige Zeitkonten belegen -> Dazu müssen Abwesenheitszeiten aus der eig. Tabelle wegsummiert werden
    
    for( int i=0; i<miscHoursArray.length; i++) {
        double dayTime=miscHoursArray[i];
        double fundingTime=monthHoursArray[i];
        double missingTime=missingHoursArray[i];
        double presentHours=workingTimesArray[i];
        // Misc hours are topped up to the presence not covered by project or missing hours, on
        // working days only. Example: present 8, missing 0, project 5 gives diffHours 3, so a
        // tracked misc of 1 is printed as 3, while a tracked misc of 4 stays 4. A negative diff
        // never lowers misc, and miscHoursArray itself is left unchanged.
        double diffHours=(presentHours-(missingTime+fundingTime));
        
        if (dayTime<diffHours && workDays[i]==true) {
            dayTime=diffHours;
        }

    // Completes the total for day i; this has to run before the fourth table reads sumHoursArray.
    sumHoursArray[i] = sumHoursArray[i] + missingTime;
    
    // The sum uses the topped-up value, so MiscSumme matches the printed misc cells.
    miscDaysSum += dayTime;

    String indexString = new Value( i+1).stringValue();
        if( indexString.length() < 2) {
            indexString = "0" + indexString;
       }
    
    template.replace( "MiscTag" + indexString, new Value( dayTime).stringValue());
    }

        
    // 3. Tabelle für nicht geleistete Stunden belegen
    
    for( int i=0; i<monthHoursArray.length; i++) {
        double dayTime=missingHoursArray[i];
        missingDaysSum += dayTime;
    
        
        String indexString = new Value( i+1).stringValue();
        if( indexString.length() < 2) {
            indexString = "0" + indexString;
       }
    
    template.replace( "MissTag" + indexString, new Value( dayTime).stringValue());
    }

    
    
    //  4. Tabelle für Gesamtstunden belegen
    for( int i=0; i<sumHoursArray.length; i++) {
       double dayTime=sumHoursArray[i];
       overallSum += dayTime;


       String indexString = new Value( i+1).stringValue();
       if( indexString.length() < 2) {
           indexString = "0" + indexString;
       }

       template.replace( "SumTag" + indexString, new Value( dayTime).stringValue());

    }

    
    // 5. Tabelle vervollständigen
    
    // Hier die Ersetzung für Summenwerte

    template.replace("TageSumme", new Value( trackingDaysSum).stringValue());
    template.replace("MiscSumme", new Value( miscDaysSum).stringValue());
    template.replace("FehlSumme", new Value( missingDaysSum).stringValue());
    template.replace("GesamtSumme", new Value( overallSum).stringValue());
    
    // Erzeugung und Anzeige
    // ------------------------
    template.print( printFileName, fileServlet	+ "?f=" + "$invoices/" + name);    
    template.finalize();
    
    
    try {
      // The view shows the generated RTF file with a link to its printable version. A failure to
      // show it goes to the application's handler.
      fullScreen( application, printFileName, 
                  application.getCaption( "Document", "Employee"),
                  "<a href=\"" + raw + "\" target=\"_new\">" + application.getCaption( "Printable Version") + "</a>");
    }
    catch( ApplicationException ex2) {
      application.handleException( ex2);
    }    
  }

  
  /**
   * Shows the printed file together with a link to the printable version.
   */
  protected void fullScreen( Application application, String filename, String title, String raw) throws ApplicationException {
  
    Document systemConfig = ((Projectile)application.getData( "Projectile")).getSystemDocument();
    View fullView = application.getViewManager().createView();

    // Create Chart Area
    ViewComponent chartComponent =
    new ViewComponent( fullView, (byte) 1, "Chart", 0, 2, 1, 1);
    // The chart area shows the printed file; the component created next holds the link HTML passed
    // in as raw.
    chartComponent.setRawFile( filename);

    // Create print area
    ViewComponent component = fullView.createViewComponent( (byte) 1, "PrintableVersion", 0, 1, 1, 1);
    component.setRawHTML( raw);
      
    // Put all views together
    fullView.setProperty( "Caption", new Value( title));
    application.showView( fullView);
  }  
  
  
  /**
   * Shows a view captioned Error whose single component name carries msg after the word Error.
   */
  protected void errorScreen(Application app, String msg) {
    Document systemConfig = ((Projectile)app.getData("Projectile")).getSystemDocument();
    View fullView = app.getViewManager().createView();

    fullView.createViewComponent(
      (byte) 1,
      "Error" + msg,
      0,
      1,
      1,
      1);
    fullView.setProperty("Caption", new Value("Error"));
    try {
      app.showView(fullView);
    }
    catch (ApplicationException ex1) {
    }
  }
  
  
  /**
   * Walks from the entry to its job, the job's project and that project's top project, returning
   * false as soon as one of them is missing. Only then is the Category5 check made.
   */
  protected boolean belongsToFundingJob(Document timeTracking) {
    
    Document job = null, project = null, parentProject = null;

    TimeTracking ttUtil = new TimeTracking(timeTracking);
    job = ttUtil.getJob();
    if (job == null) {
        return false;
    }
    Job jobUtil = new Job(job);
    project = jobUtil.getProject(false);
    if (project == null) {
        return false;
    }
    Project projectUtil = new Project(project);
    parentProject = projectUtil.getTopProject(false);
    if (parentProject == null) {
        return false;
    }
    if (
            (parentProject.getValue("Category5")!= null) &&
            (!parentProject.getValue("Category5").isNull()) &&
            (parentProject.stringValue("Category5").equals("F\u00f6rderprojekt"))) {
        return true;
    } else {
        return false;
    }
  }

  
}
