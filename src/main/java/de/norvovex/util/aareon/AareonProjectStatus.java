/*
 * Builds a project status report for one project in two steps. showDialog fills a
 * ProjectReportDialog document with project links, the planned end date, the remaining effort
 * priced per job, and the cost figures of the newest earlier report. printReport later turns such
 * a dialog document and a report configuration document into an RTF file offered for download.
 * Into one shared IOWriter it writes, in this order: the main page, an optional page of free-text
 * sections, and an earned-value line chart saved as a JPEG and embedded as an image. The main page
 * takes per-phase effort totals from calculatePhaseEffort, cost sums from sumBudgetAndDirectCosts
 * and the first recorded planned end from the project history, then renders them through
 * addEffortTableTime, addEffortTableCost and checkBoxes.
 */
package de.norvovex.util.aareon;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.NiceColors;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.format.FormatterException;
import com.infodesire.v20.format.token.Image;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.token.Text;
import com.infodesire.v20.format.writer.IOWriter;
import com.infodesire.v20.format.writer.itext.RtfWriter;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;

import de.norvovex.modules.earnedValue.EarnedValueModule;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.util.TimeTrackingUtils;
import de.norvovex.project.Status;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

public class AareonProjectStatus {
  
  /**
   * Caption category for localized texts looked up in showDialog and checkBoxes. createReportPage
   * declares a local variable with the same text, so changing this constant does not reach that
   * method's captions.
   */
  protected final static String captionCategory = "AareonStatusReport";
  
  
  
  /**
   * Opens a filled ProjectReportDialog for the given project, or a message view naming the missing
   * template when no template of that type exists. Nothing is stored here; the document is only
   * shown. printReport later reads the same field names from it, such as Project,
   * EstimatedProjectEnd, ThirdPartyEffort and RealCosts.
   */
  public static void showDialog(Document project) {
    Application application = project.getApplication();
    
    Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
    
    String type = "ProjectReportDialog";
    
    // The template lookup decides the branch: createDocument is only called when a
    // ProjectReportDialog template is registered with the application.
    if(application.getTemplate(type) != null) {
          
      Document dialogDoc = application.createDocument(type);
      Document user = projectile.getUser();
      DateTime now = application.now();
      
      dialogDoc.setValue("Project", new DocumentLink(project));
      // The Employee link is set only when a current user is known; otherwise the field keeps
      // whatever the template gives it.
      if(user != null) {
        dialogDoc.setValue("Employee", new DocumentLink(user));
      }
      
      dialogDoc.setValue("ReportDate", now);
      
      
      // Estimated Project End
      
      Value projectEnd = new Value((byte) 4);  // null Value
      
      try {
        // Reads the planned end through the Project link just set on dialogDoc. An AccessException
        // leaves projectEnd as the null Value without logging; a DatastoreException is logged. In
        // both cases EstimatedProjectEnd is still set below.
        projectEnd = dialogDoc.getLinkedValue(null, "Project.ProjectEndDatePlanning", false);
      }
      catch(AccessException ex) {
      }
      catch(DatastoreException ex) {
        application.log(ex);
      }
      
      dialogDoc.setValue("EstimatedProjectEnd", projectEnd);
      
      
      // Effort of project dialog = sum of remaining estimated effort (summed up for all jobs)
      
      double jobPrice = 0.0;
      Document configDoc = projectile.getConfig();
      
      // A null HourlyPriceProduction keeps jobPrice at 0, which makes every job cost, and so
      // OwnEffort, 0. Otherwise the configured value is divided by 8.0; for example 800 gives a
      // jobPrice of 100.
      if(!configDoc.getValue("HourlyPriceProduction").isNull()) {
        jobPrice = configDoc.doubleValue("HourlyPriceProduction") / 8.0;
      }
      
      double effortsRest = 0;
      
      Project projectEntity = new ProjectDocument(project);
      
      EntityList jobList = projectEntity.findAllJobs();
      
      // Sums (estimated minus actual) times jobPrice over all jobs, so jobs that ran over reduce
      // the total and the result can be negative. Example with jobPrice 100: a job estimated at 10
      // with 4 tracked adds 600, a job estimated at 5 with 7 tracked subtracts 200, giving 400.
      for(int i=0; i<jobList.size(); i++) {
        
        // Find all jobs of this project
        
        Job job = (Job) jobList.getEntity(i);
        
        double estimatedTime = job.getEstimatedTime();
        double actualTime = job.getActualTime();
        double jobEstCosts = estimatedTime * jobPrice;
        double jobActCosts = actualTime * jobPrice;
        
        // Sum for each job
        
        effortsRest += jobEstCosts;
        effortsRest -= jobActCosts;
      }
      
      
      // Old documents
      
      Query query = new Query();
      // Access control is switched off so earlier reports of the project are found whatever the
      // current user's rights; the filter matches on the project link.
      query.setAccessControl(false);
      query.setDocumentType("ProjectReportDialog");
      query.add(Query.exp("Project", "=", new Value(project.createDocumentLink())));
      
      Sorting sorting = new Sorting(application);
      // Descending ReportDate puts the newest earlier report at index 0, which is the only one
      // read below.
      sorting.sort("ReportDate", false);
      query.setSorting(sorting);
      
      CollectionDocument oldReports = application.performQuery(query);
      
      // External Effort of previous report dialog to view
      
      // Real Costs of previous report dialog to view
      
      double lastExternalEffort = 0;
      double lastRealCosts = 0;
      
      // Third-party effort and real costs are carried over from the newest report, so the user
      // starts from the last entered figures; with no earlier report both start at 0.
      if(oldReports.getDocumentCount() > 0) {
        
        // Only take the last report file
        
        Document lastReport = oldReports.getDocument(0);
        
        lastExternalEffort = lastReport.doubleValue("ThirdPartyEffort");
        lastRealCosts = lastReport.doubleValue("RealCosts");
      }
      
      
      dialogDoc.setValue("OwnEffort", effortsRest);
      dialogDoc.setValue("ThirdPartyEffort", lastExternalEffort);
      dialogDoc.setValue("RealCosts", lastRealCosts);
      
      
       try {
        // A failure to show the dialog is only logged; the caller gets no signal that nothing was
        // displayed.
        application.show(dialogDoc);
      }
      catch(ApplicationException ex) {
        application.log(ex);
      }
    }
    
    else {
      View view = application.getViewManager().createView();

      // The missing type name replaces $0 in the localized message, so the user sees which
      // template to create.
      String message = new LocalizedString(captionCategory, "Template \"$0\" is missing", type).toString(application);

      view.showDialog(
        new ViewDialog((byte) 1, message, null));

      try {
        application.show(view);
      }
      catch(ApplicationException ex) {
        application.log(ex);
      }
    }
  }
  
  

  /**
   * Writes the RTF report for the project linked in dialogDoc and shows it as a download. It
   * returns silently when dialogDoc is null, its Project field is null, or the project cannot be
   * loaded. aareonReportConfig is read without a null check, so it must be given.
   */
  public static void printReport(Document dialogDoc, Document aareonReportConfig) {
    
    if (dialogDoc == null) {
      return;
    }
    Application application = dialogDoc.getApplication();
    
    if (dialogDoc.getValue("Project").isNull()) {
      return;
    }
    
    DocumentLink projectLink = dialogDoc.documentLinkValue("Project");
    // Access control is disabled on the link so the project loads for any user. An AccessException
    // is still swallowed and a DatastoreException logged; both leave project null and end the
    // method.
    projectLink.setAccessControl(false);
    Document project = null;
    try {
      project = application.getDocument(projectLink);
      } catch (AccessException e) {
      } catch (DatastoreException e) {
        application.log(e);
      }
    
    if (project == null) {
      return;
    }
    
    // Path from the report configuration
    
    String path = "./reports";
    
    // The output directory defaults to ./reports, relative to the working directory; a non-null
    // PfadReport value replaces it.
    if(aareonReportConfig.hasValue("PfadReport") &&
      !aareonReportConfig.getValue("PfadReport").isNull()) {
      path = aareonReportConfig.stringValue("PfadReport");
    }

    String printFileName = path;
    // mkdirs creates missing parent directories too. Its boolean result is not checked, so a
    // failure only shows up when the stream below cannot be opened.
    new File(printFileName).mkdirs();
    String type = "Statusbericht_";

    // The file name comes from the project's Project value: with path ./reports and Project P100
    // the result is ./reports/Statusbericht_P100.rtf where the separator is a slash. A later
    // report for the same project overwrites the earlier file.
    printFileName += File.separator + type + project.stringValue("Project") + ".rtf";

    FileOutputStream out = null;
    try {
      out = new FileOutputStream(printFileName);

      IOWriter writer = new RtfWriter( out);

     
      // Three parts append to the same IOWriter in sequence: main page, then the free-text page
      // when the dialog document has a Fundamentals field, then the earned-value chart image. The
      // writer must stay open for all three, so writer.close comes after them.
      createReportPage(dialogDoc, project, aareonReportConfig, out, writer);
      
      if(dialogDoc.hasValue("Fundamentals")) {
        createReportPageAddition(dialogDoc, project, aareonReportConfig, out, writer);
      }
      createEVAGraph(project, path, writer);

      // The writer is closed before the stream so the RTF output is finished before the underlying
      // file is closed.
      writer.close();

      out.close();

      // Download
      DownloadableFileset fileset =
        new DownloadableFileset(
          "$statusReports/", (ServletApplication) application, false);

      // The download set is given only the bare file name, without the directory used above,
      // inside the $statusReports/ fileset.
      String fileName = type + project.stringValue("Project") + ".rtf";

      fileset.add(fileName);

      // The view opens with target _new. An ApplicationException while showing it goes to
      // handleException rather than to the log.
      FilesetView filesetView =
        new FilesetView(
          (ServletApplication) application,
          type,
          fileset,
          "_new");

      try {
        application.show(filesetView);
      }
      catch(ApplicationException ex) {
        application.handleException(ex);
      }


    }
    catch( BaseException ex) {
      application.log(ex);
    }
    catch( FileNotFoundException ex) {
      application.log(ex);
    }
    catch( IOException ex) {
      application.log(ex);
    }
    finally {
      // The finally block closes the stream again. This covers the paths where an exception
      // skipped the close above; any IOException from it is logged.
      if(out != null) {
        try {
          out.close();
        }
        catch(IOException ex) {
          application.log(ex);
        }
      }
    }
  }

  /**
   * Berechnet eine Liste von Effort-Objekten gruppiert nach Projektphase
   */
  private static SortedMap[] calculatePhaseEffort(Document project, 
      String noPhaseCaption, String averagePhaseCaption, double jobPrice) {
    
    // Three maps keyed by phase caption: all jobs, jobs of internal employees, and jobs of
    // external ones. Each is a TreeMap, so callers iterate phases in natural String order. The
    // extra key averagePhaseCaption collects jobs that have a progress calculation, in addition to
    // their own phase.
    SortedMap sumEffortsMap = new TreeMap();
    SortedMap internalEffortsMap = new TreeMap();
    SortedMap externalEffortsMap = new TreeMap();
    
    // TimeTracking-Daten für alle Jobs dieses Projekts vorladen
    Application application = project.getApplication();
    
    Project projectEntity = new ProjectDocument(project);
    
    EntityList jobList = projectEntity.findAllJobs();
    
    // Time trackings are loaded ahead into a fresh cache only for projects with more than 20 jobs.
    // With 20 or fewer, TimeTrackingCache.NO_CACHE is used instead, and Effort.createEffort
    // receives whichever of the two applies.
    TimeTrackingCache timeTrackingCache = new TimeTrackingCache(); 
    boolean preCaching = true;
    if (preCaching) {    
      FlatListConfiguration GET_ALL_JOBS = new FlatListConfiguration();
      GET_ALL_JOBS.setIncludeRoot (true);
      GET_ALL_JOBS.addJobs ();
      GET_ALL_JOBS.addProjects ();
      GET_ALL_JOBS.setIncludeProjects (false);

      Map jobsById = new HashMap();
      for (Iterator j = jobList.iterator (); j.hasNext ();) {
        Job job = (Job) j.next ();
        jobsById.put (job.getId(), job);
      }
      if (jobsById.size() > 20) {
        TimeTrackingUtils.preCacheTimeTrackings(
            application.getDefaultDatastore (),
            timeTrackingCache,
            jobsById,
            new Date());
      } else {
        timeTrackingCache = TimeTrackingCache.NO_CACHE;
      }
    }
    
    // Each job is classified three ways before its Effort is merged: internal or external, its
    // phase, and whether it also counts toward the average key.
    for(int i=0; i<jobList.size(); i++) {
      
      Job job = (Job) jobList.getEntity(i);
      
      // Initialisiere mit default-Werten
      boolean internalEffort = true;
      boolean avgEffort = false;
      
      // Unterscheide fremd- und eigenleistung
      Employee employee = job.getEmployee();
      String employeeStatus = employee.getStatus();
      // Only the statuses External, AbstractExternal and Freelancer count as external; every other
      // status leaves the job internal. The equals calls need a non-null employee and a non-null
      // status.
      if (employeeStatus.equals("External") ||
          employeeStatus.equals("AbstractExternal") ||
          employeeStatus.equals("Freelancer")) {
        internalEffort = false;
      }
      
      // Jobs und Milestones in passende Phase addieren
      String phase = noPhaseCaption;
      // A job counts toward the average key when it has a progress calculation set, whatever its
      // phase.
      if (job.getHasProgressCalculation() && job.getProgressCalculation() != null) {
        avgEffort = true;
      }
      // Jobs without a phase all go under noPhaseCaption and share one row.
      if (job.getHasPhase() && job.getPhase() != null) {
        phase = job.getPhase(); 
      }
      
      // Each job yields one Effort priced with jobPrice. The blocks below merge it into each map
      // with the same pattern: put it when the key is new, otherwise replace the stored value with
      // Effort.add of both.
      Effort effort = Effort.createEffort(job, application, jobPrice, timeTrackingCache);
      
      // add to hashset "sumEfforts"
      if (sumEffortsMap.containsKey(phase)) {
        Effort sumEffort = (Effort) sumEffortsMap.get(phase);
        sumEffort = Effort.add(sumEffort,effort);
        sumEffortsMap.put(phase,sumEffort);
      } else {
        sumEffortsMap.put(phase,effort);
      }
      
      // add to hashset "average"
      if (avgEffort) {
        // Example: a job in phase Design with a progress calculation is added both to Design and
        // to the average key. The average row therefore sums jobs that also appear in phase rows,
        // and both table methods skip that key when forming totals.
        if (sumEffortsMap.containsKey(averagePhaseCaption)) {
          Effort sumEffort = (Effort) sumEffortsMap.get(averagePhaseCaption);
          sumEffort = Effort.add(sumEffort,effort);
          sumEffortsMap.put(averagePhaseCaption,sumEffort);
        } else {
          sumEffortsMap.put(averagePhaseCaption,effort);
        }
      }
      
      // add to hashset "internalEfforts" / "externalEfforts"
      if (internalEffort) {
        // add to hashset "internalEfforts"
        if (internalEffortsMap.containsKey(phase)) {
          Effort sumEffort = (Effort) internalEffortsMap.get(phase);
          sumEffort = Effort.add(sumEffort,effort);
          internalEffortsMap.put(phase,sumEffort);
        } else {
          internalEffortsMap.put(phase,effort);
        }
        
        if (avgEffort) {
          // add to hashset "average"
          if (internalEffortsMap.containsKey(averagePhaseCaption)) {
            Effort sumEffort = (Effort) internalEffortsMap.get(averagePhaseCaption);
            sumEffort = Effort.add(sumEffort,effort);
            internalEffortsMap.put(averagePhaseCaption,sumEffort);
          } else {
            internalEffortsMap.put(averagePhaseCaption,effort);
          }
        }
      } else {
        // add to hashset "externalEfforts"
        if (externalEffortsMap.containsKey(phase)) {
          Effort sumEffort = (Effort) externalEffortsMap.get(phase);
          sumEffort = Effort.add(sumEffort,effort);
          externalEffortsMap.put(phase,sumEffort);
        } else {
          externalEffortsMap.put(phase,effort);
        }
        
        if (avgEffort) {
          // add to hashset "average"
          if (externalEffortsMap.containsKey(averagePhaseCaption)) {
            Effort sumEffort = (Effort) externalEffortsMap.get(averagePhaseCaption);
            sumEffort = Effort.add(sumEffort,effort);
            externalEffortsMap.put(averagePhaseCaption,sumEffort);
          } else {
            externalEffortsMap.put(averagePhaseCaption,effort);
          }
        }
      }
    }  // end for jobs
    
    // Callers rely on this order: index 0 holds all jobs, 1 internal, 2 external.
    return new SortedMap[]{sumEffortsMap, internalEffortsMap, externalEffortsMap};
    
  }
  
  
  
  
  
  /**
   * Writes the main report page in a fixed order: headline, general data table, total assessment,
   * decisions, four annotation tables, three effort time tables, the cost table, and the deadline
   * table. A BaseException at any step is logged and the rest of the page is skipped, so the
   * output ends at that point.
   */
  public static void createReportPage(Document dialogDoc, Document project, Document aareonReportConfig, 
          FileOutputStream out, IOWriter writer) {
    
    Application application = project.getApplication();
    de.norvovex.project.Project projectUtil = new de.norvovex.project.Project(project);
    // Local caption category with the same text as the class constant; every caption in this
    // method uses this local.
    String captionCategory = "AareonStatusReport";
   
    // Read Average Phase caption from Preference
    
    String averagePhaseCaption = "";
    
    // Each report setting falls back when missing or null: both captions to an empty string and
    // HoursPerDay to 0. A zero hoursPerDay is passed on to the time tables unchanged.
    if(aareonReportConfig.hasValue("DurchschnittPhase") &&
      !aareonReportConfig.getValue("DurchschnittPhase").isNull()) {
      averagePhaseCaption = aareonReportConfig.stringValue("DurchschnittPhase");
    }
    
    // Read Phase caption from Preference
    
    String noPhaseCaption = "";
    
    if(aareonReportConfig.hasValue("KeinePhase") &&
      !aareonReportConfig.getValue("KeinePhase").isNull()) {
      noPhaseCaption = aareonReportConfig.stringValue("KeinePhase");
    }
    
    
    // Number of hours per day, taken from Preferences
    double hoursPerDay = 0;
    if (aareonReportConfig.hasValue("HoursPerDay") &&
        !aareonReportConfig.getValue("HoursPerDay").isNull()) {
      hoursPerDay = aareonReportConfig.doubleValue("HoursPerDay");
    }
    
    String newLine = "\n";

    // Initialization for Numbers
    DecimalFormat numberFormat = new DecimalFormat("#,##0.00");
    // numberFormat shows two decimals with grouping, e.g. 1234.5 as 1,234.50 in an English locale.
    // numberFormat2 shows one decimal and is used for the day counts.
    DecimalFormat numberFormat2 = new DecimalFormat("0.0");

    try {
      com.infodesire.v20.format.token.Document fdocument = new com.infodesire.v20.format.token.Document();
      // The document token sets landscape orientation, font and a 10 pt size, and is written
      // before any other token.
      fdocument.setLandscape(true);
      fdocument.setFont( (byte) 2);
      fdocument.setFontSize( 10);
      writer.write( fdocument);

      // Headline
      String topic = application.getCaption(captionCategory, "Statusreport");
      // The headline is 20 pt bold; section headings below use 16 pt.
      com.infodesire.v20.format.token.Text text = Text.line( topic);
      
      text.setFontSize(20);
      text.setBold(true);
      writer.write(text);
      
      // Empty Line
      writer.write(Text.line(""));

      // General Data
      Table table = new Table(3);
      // A Table token opens a table. The SimpleCells written after it fill it row by row, three
      // per row here, until writer.close(table) ends it, so cells are written in multiples of the
      // column count.
      table.setBorder( 2);
      table.setCellspacing( 0);
      table.setCellpadding( 2);
      writer.write( table);

      // Data from Project
      String projectDescription = project.stringValue("Description");
      // A set Number field takes precedence; otherwise the Project identifier is shown as the
      // project number.
      String projectNumber = project.stringValue("Project");
      if(!project.getValue("Number").isNull()) {
        projectNumber = project.stringValue("Number"); // Project Number
      }

      SimpleCell sc = new SimpleCell(application.getCaption(captionCategory, "Project title")+
        newLine+newLine+projectDescription+
        newLine+newLine+application.getCaption(captionCategory, "Project No.")+
        newLine+newLine+projectNumber);
      sc.setBorder(1);
      writer.write(sc);

      // Employee
      Document user = ((Projectile) application.getComponentOfType(Projectile.class)).getUser();
      String userName = "";
      if(user != null) {
        userName = user.getDisplayName(false);
      }
      
      // Customer
      String customerName = "";
      String customerNumber = "";
      // Customer name and number stay empty when the project has no Customer link or getCustomer
      // returns null.
      if(!project.getValue("Customer").isNull()) {
        Document customer = projectUtil.getCustomer();
        if (customer != null) {
          customerName = customer.getDisplayName(false);
          customerNumber = customer.stringValue("ContactNumber");
        }
      }

      sc = new SimpleCell(application.getCaption(captionCategory, "Created by")+
        newLine+newLine+userName+
        newLine+newLine+application.getCaption(captionCategory, "Customer")+
        newLine+newLine+customerName);
      sc.setBorder(1);
      writer.write( sc);

      DateTime today = application.now();
      sc = new SimpleCell(application.getCaption(captionCategory, "Date")+
        newLine+newLine+today.getDateString()+
        newLine+newLine+application.getCaption(captionCategory, "Customer No.")+
        newLine+newLine+customerNumber);
      sc.setBorder(1);
      writer.write( sc);
      
      writer.close(table);

      // Padding appended to each comment cell of the assessment table.
      String space = "                       ";

      // Total Assessement

      topic = application.getCaption(captionCategory, "Total Assessment");
      text = Text.line( topic);

      text.setFontSize(16);
      text.setBold(true);
      writer.write( text);

      // General Data
      Table table2 = new Table(3);
      table2.setBorder( 2);
      table2.setCellspacing( 0);
      table2.setCellpadding( 2);
      writer.write( table2);

      // The assessment table has three columns (label, check boxes, comment) and starts with a
      // header row.
      sc = new SimpleCell(application.getCaption(captionCategory, "Status"));
      sc.setBorder(1);
      writer.write( sc);

      sc = new SimpleCell(" ");
      sc.setBorder(1);
      writer.write( sc);

      sc = new SimpleCell(application.getCaption(captionCategory, "Brief Annotation")+space);
      sc.setBorder(1);
      writer.write( sc);

      // Critical
      String critText = application.getCaption(captionCategory, "Critical")+newLine
        +application.getCaption(captionCategory, "(Project completion is in danger)");
      sc = new SimpleCell(critText);
      sc.setBorder(1);
      sc.setForegroundColor(Color.RED);
      writer.write( sc);
      
      // Levels run from 3 for Critical down to 0 for Ahead, decremented before each following row.
      // checkBoxes marks each of deadline, cost and quality whose state equals the row's level.
      int level = 3;
      String checkBoxes = checkBoxes(dialogDoc, level);
      sc = new SimpleCell(checkBoxes);
      sc.setBorder(1);
      writer.write( sc);
      
      String commentCritical = " ";
      
      // Null comments become a single space so the cell always has content.
      if(!dialogDoc.getValue("CriticalComment").isNull()) {
        commentCritical = dialogDoc.stringValue("CriticalComment");
      }

      sc = new SimpleCell(commentCritical+space);
      sc.setBorder(1);
      writer.write( sc);

      // Problematic
      level--;
      String probText = application.getCaption(captionCategory, "Problematic")+newLine
        +application.getCaption(captionCategory, "(behind plan)");
      sc = new SimpleCell(probText);
      sc.setBorder(1);
      // Problematic is drawn in brown, Critical in red and Ahead in green; As planned keeps the
      // default colour.
      Color brown = new Color(163, 83, 26);
      sc.setForegroundColor(brown);
      writer.write( sc);
      
      checkBoxes = checkBoxes(dialogDoc, level);
      sc = new SimpleCell(checkBoxes);
      sc.setBorder(1);
      writer.write( sc);
      
      String commentProblematic = " ";
      
      if(!dialogDoc.getValue("ProblemComment").isNull()) {
        commentProblematic = dialogDoc.stringValue("ProblemComment");
      }

      sc = new SimpleCell(commentProblematic+space);
      sc.setBorder(1);
      writer.write( sc);

      // As planned
      level--;
      String planText = application.getCaption(captionCategory, "As planned")+newLine
        +application.getCaption(captionCategory, "(within plan)");
      sc = new SimpleCell(planText);
      sc.setBorder(1);
      writer.write( sc);
      
      checkBoxes = checkBoxes(dialogDoc, level);
      sc = new SimpleCell(checkBoxes);
      sc.setBorder(1);
      writer.write( sc);
      
      String commentPlanned = " ";
      
      if(!dialogDoc.getValue("PlannedComment").isNull()) {
        commentPlanned = dialogDoc.stringValue("PlannedComment");
      }

      sc = new SimpleCell(commentPlanned+space);
      sc.setBorder(1);
      writer.write( sc);

      // Ahead
      level--;
      String aheadText = application.getCaption(captionCategory, "Ahead")+newLine
        +application.getCaption(captionCategory, "(ahead of plan)");
      sc = new SimpleCell(aheadText);
      sc.setBorder(1);
      Color green = new Color(75, 155, 48);
      sc.setForegroundColor(green);
      writer.write( sc);
      
      checkBoxes = checkBoxes(dialogDoc, level);
      sc = new SimpleCell(checkBoxes);
      sc.setBorder(1);
      writer.write( sc);
      
      String commentAhead = " ";
      
      if(!dialogDoc.getValue("AheadComment").isNull()) {
        commentAhead = dialogDoc.stringValue("AheadComment");
      }

      sc = new SimpleCell(commentAhead+space);
      sc.setBorder(1);
      writer.write( sc);
      
      writer.close(table2);

      // Need for Decision
      topic = application.getCaption(captionCategory, "Need for Decision");
      text = Text.line( topic);

      text.setFontSize(16);
      text.setBold(true);
      writer.write( text);

      // General Data
      Table table3 = new Table(3);
      table3.setBorder( 2);
      table3.setCellspacing( 0);
      table3.setCellpadding( 2);
      writer.write( table3);

      // Decision table with a header row and three columns: text, person, and date.
      sc = new SimpleCell(application.getCaption(captionCategory, "Need for decision and consequences"));
      sc.setBorder(1);
      writer.write( sc);

      sc = new SimpleCell(application.getCaption(captionCategory, "Who"));
      sc.setBorder(1);
      writer.write( sc);

      sc = new SimpleCell(application.getCaption(captionCategory, "Until when"));
      sc.setBorder(1);
      writer.write( sc);

      // 10 entries
      for(int i=0; i<=9; i++) {

        String demandText = "";
        String demandEmployee = "";
        String demandDate = "";

        // Entries are read from the numbered fields DecisionText1..10, DecisionEmployee1..10 and
        // DecisionDate1..10, hence i+1 for the zero-based index. The employee cell shows the
        // caption of the linked document.
        if(!dialogDoc.getValue("DecisionText"+(i+1)).isNull()) {
          demandText = dialogDoc.stringValue("DecisionText"+(i+1));
        }

        if(!dialogDoc.getValue("DecisionEmployee"+(i+1)).isNull()) {
          demandEmployee = application.getCaption(dialogDoc.documentLinkValue("DecisionEmployee"+(i+1)), false);
        }

        if(!dialogDoc.getValue("DecisionDate"+(i+1)).isNull()) {
          demandDate = dialogDoc.stringValue("DecisionDate"+(i+1));
        }

        // fill 4 lines first
        if(i<4 ||
          !demandText.equals("") ||
          !demandDate.equals("") ||
          !demandEmployee.equals("")) {

          // The first four entries are always printed, even when empty; later ones only when any
          // of their three fields is set. Example: entries 1 to 6 empty and entry 7 with a date
          // produce rows for 1, 2, 3, 4 and 7.
          sc = new SimpleCell(demandText);
          sc.setBorder(1);
          writer.write( sc);

          sc = new SimpleCell(demandEmployee);
          sc.setBorder(1);
          writer.write( sc);

          sc = new SimpleCell(demandDate);
          sc.setBorder(1);
          writer.write( sc);
        }
      }
      writer.close(table3);

      // Annotation to the Process of Project
      topic = application.getCaption(captionCategory,
        "Annotation to Process of Project");
      text = Text.line( topic);

      text.setFontSize(16);
      text.setBold(true);
      writer.write( text);

      // Positive
      Table table41 = new Table(1);
      // Positive, negative, risks and change requests each get a one-column table holding a
      // heading cell and a content cell. The content is a space when the dialog field is null.
      table41.setBorder( 2);
      table41.setCellspacing( 0);
      table41.setCellpadding( 2);
      writer.write( table41);

      sc = new SimpleCell(application.getCaption(captionCategory, "Positive"));
      sc.setBorder(1);
      writer.write( sc);
      
      String remarkPositive = " ";
      
      if(!dialogDoc.getValue("RemarkPositive").isNull()) {
        remarkPositive = dialogDoc.stringValue("RemarkPositive");
      }

      sc = new SimpleCell(remarkPositive);
      sc.setBorder(1);
      writer.write( sc);

      writer.close(table41);

      // Negative
      Table table42 = new Table(1);
      table42.setBorder( 2);
      table42.setCellspacing( 0);
      table42.setCellpadding( 2);
      writer.write( table42);

      sc = new SimpleCell(application.getCaption(captionCategory, "Negative"));
      sc.setBorder(1);
      writer.write( sc);
      
      String remarkNegative = " ";
      
      if(!dialogDoc.getValue("RemarkNegative").isNull()) {
        remarkNegative = dialogDoc.stringValue("RemarkNegative");
      }

      sc = new SimpleCell(remarkNegative);
      sc.setBorder(1);
      writer.write( sc);

      writer.close(table42);

      // Risks?
      Table table43 = new Table(1);
      table43.setBorder( 2);
      table43.setCellspacing( 0);
      table43.setCellpadding( 2);
      writer.write( table43);

      sc = new SimpleCell(application.getCaption(captionCategory, "Are there critical factors / risks"));
      sc.setBorder(1);
      writer.write( sc);
      
      String remarkRisks = " ";
      
      if(!dialogDoc.getValue("RemarkRisks").isNull()) {
        remarkRisks = dialogDoc.stringValue("RemarkRisks");
      }

      sc = new SimpleCell(remarkRisks);
      sc.setBorder(1);
      writer.write( sc);

      writer.close(table43);

      // Change Request
      Table table44 = new Table(1);
      table44.setBorder( 2);
      table44.setCellspacing( 0);
      table44.setCellpadding( 2);
      writer.write( table44);

      sc = new SimpleCell(application.getCaption(captionCategory, "Did change request arise which had not been priorly agreed upon"));
      sc.setBorder(1);
      writer.write( sc);
      
      String changeRequests = " ";
      
      if(!dialogDoc.getValue("ChangeRequests").isNull()) {
        changeRequests = dialogDoc.stringValue("ChangeRequests");
      }

      sc = new SimpleCell(changeRequests);
      sc.setBorder(1);
      writer.write( sc);

      writer.close(table44);

      // Effort

      // Empty Line
      writer.write(Text.line(""));
      
      
      // *****************************************************************
      // Create 3 Effort-Tables
      // *****************************************************************
      
      
      DateTime estProjectEndDate = null;
      String estProjectEnd = " "; // Estimated Project End

      if(!dialogDoc.getValue("EstimatedProjectEnd").isNull()) {
        // The estimated end is kept twice: as the string shown in the deadline table and as a date
        // for the day count. Both stay unset (a space and null) when the dialog field is null.
        estProjectEnd = dialogDoc.stringValue("EstimatedProjectEnd");
        estProjectEndDate = dialogDoc.dateValue("EstimatedProjectEnd");
      }
      
      Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
      
      double jobPrice = 0.0;
      Document configDoc = projectile.getConfig();
      
      // Same price derivation as in showDialog, so OwnEffort and the tables here are priced alike.
      if(!configDoc.getValue("HourlyPriceProduction").isNull()) {
        jobPrice = configDoc.doubleValue("HourlyPriceProduction") / 8.0;
      }
      
      Map[] efforts = calculatePhaseEffort(project, noPhaseCaption, averagePhaseCaption, jobPrice);
      
      // Index order follows calculatePhaseEffort: all, internal, external.
      Map sumEfforts = efforts[0];
      Map internalEfforts = efforts[1];
      Map externalEfforts = efforts[2];
      
      // time efforts table
      // 1. Total effort time state
      addEffortTableTime(application, "Total effort state", captionCategory, averagePhaseCaption, 
          hoursPerDay, sumEfforts, writer);
      
      // 2. Internal effort time state
      addEffortTableTime(application, "Internal effort state", captionCategory, averagePhaseCaption,
          hoursPerDay,internalEfforts, writer);

      // 3. External effort time state
      addEffortTableTime(application, "External effort state", captionCategory, averagePhaseCaption,
          hoursPerDay,externalEfforts, writer);
      
      // direct cost state
      double[] costs = 
          sumBudgetAndDirectCosts(application, projectUtil, aareonReportConfig);

      // TPA und Sachkosten laut Report Dialog
      double thirdpartyCostRest = dialogDoc.doubleValue("ThirdPartyEffort");
      double realCostRest = dialogDoc.doubleValue("RealCosts");

      double volumen = 0.0;
      if (project.hasValue("Volume") && !project.getValue("Volume").isNull()) {
        volumen = project.doubleValue("Volume");
      }

      // The cost table uses only the internal efforts for its own-part line. costs holds
      // third-party budget, real-cost budget, third-party actual and real-cost actual, in that
      // order. The rest values come from the dialog's ThirdPartyEffort and RealCosts, and volume
      // is 0 when absent or null.
      addEffortTableCost(application, "Cost state", captionCategory, averagePhaseCaption,
          internalEfforts, costs, thirdpartyCostRest, realCostRest, volumen, writer);
      
      // Empty Line
      for(int i=0; i<10; i++) {
        // Ten empty lines separate the cost table from the deadline section.
        writer.write( Text.line(""));           
      }

      // Deadlines
      topic = application.getCaption(captionCategory, "Dead line status");
      text = Text.line( topic);      
      text.setFontSize(16);
      text.setBold(true);
      writer.write( text);
      writer.write(Text.line(""));
      
      // Eight columns: a header row of captions, then one data row.
      Table table7 = new Table(8); // table for Deadlines
      
      table7.setBorder( 2);
      table7.setCellspacing( 0);
      table7.setCellpadding( 2);
      writer.write( table7);

      
      // Project Dates
      sc = new SimpleCell(application.getCaption(captionCategory, "Project begin date"));
      sc.setBorder(1);
      writer.write( sc);

      sc = new SimpleCell(application.getCaption(captionCategory, "Target project end"));
      sc.setBorder(1);
      writer.write( sc);

      sc = new SimpleCell(application.getCaption(captionCategory, "Estimated project begin"));
      sc.setBorder(1);
      writer.write( sc);
      
      sc = new SimpleCell(application.getCaption(captionCategory, "Estimated duration calendar days"));
      sc.setBorder(1);
      writer.write( sc);
      
      sc = new SimpleCell(application.getCaption(captionCategory, "Estimated project end date"));
      sc.setBorder(1);
      writer.write( sc);
      
      sc = new SimpleCell(application.getCaption(captionCategory, "Duration calendar days"));
      sc.setBorder(1);
      writer.write( sc);
      
      sc = new SimpleCell(application.getCaption(captionCategory, "Difference time")+" (KT)");
      sc.setBorder(1);
      writer.write( sc);
      
      sc = new SimpleCell(application.getCaption(captionCategory, "Difference percent")+" (%)");
      sc.setBorder(1);
      writer.write( sc);
      
      // fill 2nd line
      
      DateTime projectBegin = project.dateValue("ProjectBeginDatePlanning");
      DateTime projectEnd = project.dateValue("ProjectEndDatePlanning");
      
      // Whole days between planned begin and planned end, truncated by integer division of
      // milliseconds by 86,400,000; dates 30.5 days apart give 30. Both planning dates must be
      // set.
      long calendarDaysPlanned = 
          ((projectEnd.getTime().getTime() - 
              projectBegin.getTime().getTime()) / (24*3600*1000));
     
      long estCalendarDays = 0;
      // The estimated duration counts from the planned begin to the dialog's estimated end; it
      // stays 0 when no estimated end was given.
      if(estProjectEndDate != null) {
        estCalendarDays= 
          ((estProjectEndDate.getTime().getTime() - 
            projectBegin.getTime().getTime()) / (24*3600*1000));
      }
      
      sc = new SimpleCell(projectBegin.getDateString()); 
      sc.setBorder(1);
      writer.write( sc);
      
      // The second data cell is the planned end from the first project history entry, falling back
      // to the current planned end.
      DateTime firstEstimatedProjectEnd = getFirstEstimatedProjectEnd(project);
      sc = new SimpleCell(firstEstimatedProjectEnd.getDateString()); 
      sc.setBorder(1);
      writer.write( sc);
      
      sc = new SimpleCell(projectEnd.getDateString()); 
      sc.setBorder(1);
      writer.write( sc);
      
      sc = new SimpleCell(calendarDaysPlanned); 
      sc.setBorder(1);
      sc.setNumberFormat(numberFormat2);
      writer.write( sc);
      
      sc = new SimpleCell(estProjectEnd); 
      sc.setBorder(1);
      writer.write( sc);
      
      sc = new SimpleCell(estCalendarDays); 
      sc.setBorder(1);
      sc.setNumberFormat(numberFormat2);
      writer.write( sc);
      
      // Planned minus estimated days: 100 planned and 120 estimated show -20. Without an estimated
      // end the cell equals the planned days.
      sc = new SimpleCell(calendarDaysPlanned - estCalendarDays);
      sc.setBorder(1);
      writer.write( sc);
      
      double daysDiffPercent = 0;
      // Percent deviation relative to the estimate, computed only when the estimate is positive:
      // 100 planned and 120 estimated give 100×100/120 − 100 ≈ −16.67. Otherwise the cell shows 0.
      if(estCalendarDays > 0) {
        daysDiffPercent = (calendarDaysPlanned*100.0)/estCalendarDays-100.0;
      }
      sc = new SimpleCell(daysDiffPercent); 
      sc.setBorder(1);
      sc.setNumberFormat(numberFormat);
      writer.write( sc);
      
      writer.close(table7);
    }

    catch( BaseException ex) {
      // A BaseException from any write or lookup is logged and ends the page there; printReport
      // then continues with the next part.
      application.log(ex);
    }
  }
  
  /**
   * Appends one heading and one paragraph per free-text field of the dialog, after four empty
   * lines. printReport calls it only when the dialog document has a Fundamentals field.
   */
  public static void createReportPageAddition(Document dialogDoc, Document project, Document aareonReportConfig, 
          FileOutputStream out, IOWriter writer) {
      
      Application application = project.getApplication();
      
      try {
        writer.write(Text.line(""));
        writer.write(Text.line(""));
        writer.write(Text.line(""));
        writer.write(Text.line(""));
        // Seventeen dialog field names, written in this order; each name is also the caption key
        // for its heading.
        String[] reportFields = {
                                 "Fundamentals", "ShortProjectDescription", "ProjectPurpose"
                                 , "BusinessEnvironment", "ProjectBackground", "PrematureProjectStop"
                                 , "ComparisonResultAndPurpose", "QualityPerformanceGoal", "ComparisonTimeAchievedAndPlanned"
                                 , "ComparisonCostAchievedAndPlanned", "ProjectCooperation", "ProjectOrganization", "ProjectCooperationCommunication"
                                 , "CompetenceGains", "Experiences", "SuggestionsImprovement"
                                 , "Miscellaneous"
                           };
        
        for(int i = 0; i< reportFields.length; i++) {
          String field = reportFields[i];
          // Headings come from the Document caption category, keyed by field name, not from the
          // report category.
          String topic = application.getCaption("Document", field);
          Text text = Text.line( topic);      
          text.setFontSize(14);
          text.setBold(true);
          writer.write( text);
          writer.write(Text.line(""));
          
          // Content is indented by four spaces; a null field leaves only the indentation under its
          // heading.
          String input = "    ";
          if(!dialogDoc.getValue(field).isNull()) {
            input += dialogDoc.stringValue(field);
          }

          Text temp = Text.line(input);
          temp.setFontSize(10);
          temp.setBold(false);
          writer.write(temp);
          writer.write(Text.line(""));
          
        }
      } catch( BaseException ex) {
        application.log(ex);
      }
      
  }
  
  /**
   * Berechnet die der Fremdleistung und den Sachkosten zuzuordnenden Ist- und Plan-Kosten:
   * - Anhand des Kostenarten-Mappings aus der Reportkonfiguration wird ermittelt, ob
   *   eine Kostenart Fremd- oder Sachkosten zuzurechnen ist.
   * - Bei den Budgets wird das Extern-Budget summiert.
   *   
   * Kostenarten können einen ParentCost haben
   */
  
  private static double[] sumBudgetAndDirectCosts (Application application,
      de.norvovex.project.Project projectUtil,
      Document aareonReportConfig) {

    DocumentLink thirdPartyCostLink = null;
    DocumentLink realCostLink = null;
  
    // Kostenarten-Mapping aus Reportkonfiguration nutzen
    if(!aareonReportConfig.getValue("Fremdleistung").isNull()) {
      // Both categories stay empty unless the configuration links both Fremdleistung and
      // Sachkosten. With either link missing, every direct cost and budget falls through and all
      // four sums are 0.
      thirdPartyCostLink = aareonReportConfig.documentLinkValue("Fremdleistung");
    }
    if(!aareonReportConfig.getValue("Sachkosten").isNull()) {
      realCostLink = aareonReportConfig.documentLinkValue("Sachkosten");
    }
  
    // Kostenartenmap ermitteln
    Map costParentMap = new HashMap();
    Set thirdPartyCostLinks = new HashSet ();
    Set realCostLinks = new HashSet ();

    // Alle Kostenarten durchlaufen
    if (thirdPartyCostLink != null && realCostLink != null) {

      // Kostenlinks zum Link mappen
      thirdPartyCostLinks.add (thirdPartyCostLink);
      // The configured cost types themselves always belong to their sets.
      realCostLinks.add (realCostLink);

      Query query = new Query ();
      query.setDocumentType ("Cost");
      query.setAccessControl (false);
      // All Cost documents are read without access control so the parent chains can be resolved.
      CollectionDocument allCosts = application.performQuery (query);
      
      // Alle Kosten nach ihrer übergeordneten Kostenart mappen,
      // um Verweise in Iterationen auflösen zu können.
      for(int i = 0; i < allCosts.getDocumentCount(); i++) {
        Document costDoc = allCosts.getDocument(i);
        // Maps each cost link to its ParentCost link; the walk below uses this map to climb to the
        // top cost type.
        costParentMap.put (costDoc.createDocumentLink (), 
            costDoc.documentLinkValue ("ParentCost"));
      }
      for (int i = 0; i < allCosts.getDocumentCount(); i++) {
        Document costDoc = allCosts.getDocument (i);
        DocumentLink costLink = costDoc.createDocumentLink ();
        
        // Walks parent links until a cost has no parent entry, so the ParentCost chains must end.
        // Example: cost C with parent B, whose parent A has none, ends at A.
        while (costParentMap.get (costLink) != null) {
          costLink = (DocumentLink)costParentMap.get (costLink);
        }
        // The top ancestor is compared with the configured links on their first key only. A match
        // on the third-party link is checked first, so a cost never lands in both sets.
        if (costLink.getKey (0).equals (thirdPartyCostLink.getKey (0)))
          thirdPartyCostLinks.add (costDoc.createDocumentLink ());
        else if(costLink.getKey (0).equals (realCostLink.getKey (0)))
          realCostLinks.add (costDoc.createDocumentLink ());
      }
    }

    
    // Direktkosten summieren
    CollectionDocument directCosts = projectUtil.getActualOfType (true, false, 
        "DirectCost", new Vector (), new Vector ());
    double thirdPartyCostSum = 0;
    double realCostSum = 0;
    
    // Actual direct costs of the project are split by their Cost link, testing the third-party set
    // first and then the real-cost set. Costs in neither set, or without a Cost link, are ignored.
    for (int i = 0; i < directCosts.getDocumentCount (); i++) {
      Document dirDoc = directCosts.getDocument(i);
      if (!dirDoc.getValue("Cost").isNull()) {
        DocumentLink costLink = dirDoc.documentLinkValue ("Cost");
        double amount = dirDoc.doubleValue ("Amount");
        
        if (thirdPartyCostLinks.contains (costLink))
          thirdPartyCostSum += amount;
        else if (realCostLinks.contains (costLink))
          realCostSum += amount;
      }
    }
    
    // Budgets summieren
    CollectionDocument budgetCosts = projectUtil.getActualOfType (true, false, 
        "Budget", new Vector (), new Vector ());
    double thirdPartyCostBudgetSum = 0;
    double realCostBudgetSum = 0;
    
    for (int i = 0; i < budgetCosts.getDocumentCount (); i++) {
      Document budgetDoc = budgetCosts.getDocument(i);
      if (!budgetDoc.getValue("Cost").isNull()) {
        DocumentLink costLink = budgetDoc.documentLinkValue ("Cost");
        // Budgets are summed from BudgetExtern only, using the same set test as the direct costs.
        double amount = budgetDoc.doubleValue ("BudgetExtern");
        
        if (thirdPartyCostLinks.contains (costLink))
          thirdPartyCostBudgetSum += amount;
        else if (realCostLinks.contains (costLink))
          realCostBudgetSum += amount;
      }
    }

    
    // Result order is third-party budget, real-cost budget, third-party actual, real-cost actual;
    // addEffortTableCost reads the array by these indices.
    double[] result = new double[] {
        thirdPartyCostBudgetSum,
        realCostBudgetSum,
        thirdPartyCostSum,
        realCostSum};
    
    return result;
  }

  
  /**
   * Returns the planned end recorded in the earliest project history entry, or else the project's
   * current ProjectEndDatePlanning. A null project gives a new DateTime.
   */
  private static DateTime getFirstEstimatedProjectEnd(Document project) {
    if(project == null) {
      return new DateTime();
    }
    
    Application application = project.getApplication();
    DateTime firstEstimatedProjectEnd = project.dateValue("ProjectEndDatePlanning");
    
    // Get all ProjectHistory Documents for this project

    Query query = new Query();
    query.setDocumentType("ProjectHistory");
    query.setAccessControl(false);
    query.add(Query.exp("Project", "=", new Value(project.createDocumentLink())));
    Sorting sorting = new Sorting(application);
    
    // Sorted ascending by Date, then by Id for histories with the same date, so index 0 is the
    // first created one.
    sorting.sort("Date", true);     // ascending
    sorting.sort("Id", true);       // for comparison: the firstly created one

    query.setSorting(sorting);
    
    CollectionDocument projectHistories = application.performQuery(query);
    
    if(projectHistories.getDocumentCount() > 0) {
      Document firstProjectHistory = projectHistories.getDocument(0);
      // Only the first entry of the first history is examined; an empty Entries list keeps the
      // fallback date.
      ValueList entries = firstProjectHistory.collectionValue("Entries");
      
      if(entries.size() > 0) {
        DocumentLink link = entries.get(0).documentLinkValue();
        // The entry is loaded without access control. Access errors are ignored and datastore
        // errors logged; both keep the fallback date, as does a null PlannedEndDate.
        link.setAccessControl(false);
        Document projectHistoryEntry = null;
        try {
          projectHistoryEntry = application.getDocument(link);
        } catch (AccessException e) {
        } catch (DatastoreException e) {
          application.log(e);
        }
        if (projectHistoryEntry != null) {
          if(!projectHistoryEntry.getValue("PlannedEndDate").isNull()) {
            firstEstimatedProjectEnd = projectHistoryEntry.dateValue("PlannedEndDate");
          }
        }
      }
    }
    
    return firstEstimatedProjectEnd;
  }
  
  
  /**
   * Draws planned, tracked and earned-value curves, each accumulated over time across the job
   * phase groups, saves the chart as a JPEG file and appends it to the report as an image. Hour
   * values are divided by a fixed 8 hours per day.
   */
  private static void createEVAGraph(Document projectDoc, String path, IOWriter writer) {
    
    Project projectEntity = new ProjectDocument(projectDoc);
    Application application = projectDoc.getApplication();
    EarnedValueModule earnedValueModule = (EarnedValueModule) application.getModule("EarnedValue");
    
    // Initialize period
    String period = "WEEKLY";

    // The step size depends on the planned span: more than 183 days gives monthly steps, otherwise
    // weekly; exactly 183 days stays weekly.
    Date beginDate = projectEntity.getProjectBeginDatePlanning();
    Date endDate = projectEntity.getProjectEndDatePlanning();
    long msecs = endDate.getTime() - beginDate.getTime();
    int daysSpanned = (int)(msecs / (1000 * 60 * 60 * 24));
    
    if (daysSpanned > 183) {
        period = "MONTHLY";
    }
    
    double hoursPerDay = 8.0;
    
    String[] paths = application.getDownloadableDirectories(path, "$statusReports", false);
    // The image name uses the project id, so each run overwrites the previous chart of the same
    // project. getDownloadableDirectories must return at least one directory, as paths[0] is used.
    String filename1 = "StatusReport_" + projectEntity.getId()+ ".jpg";
    File imageFile1 = new File(paths[0] + "/" + filename1);
    
    
    int width = 800;
    int height = 600;
    
    // Find first Job start and last Job end
    
    de.norvovex.project.Project parentProject = new de.norvovex.project.Project(projectDoc);
    
    // The chart range starts at the earlier of planned begin and first tracked time, and ends at
    // the later of planned end and last tracked time, so tracking outside the plan stays visible.
    DateTime begin = projectDoc.dateTimeValue("ProjectBeginDatePlanning");
    DateTime end = projectDoc.dateTimeValue("ProjectEndDatePlanning");
    DateTime begin2 = parentProject.getBeginDateTracking(true);

    if(begin2 != null) {
      if(begin.compareTo(begin2) > 0) {
        begin = begin2;
      }
    }

    DateTime end2 = parentProject.getEndDateTracking(true);

    if(end2 != null) {
      if(end.compareTo(end2) < 0) {
        end = end2;
      }
    }

    
    // Create time stamps from begin to end within the timeRange
    List timeStampCaptions = new ArrayList();
    // createTimeStamps fills timeStampCaptions alongside the returned list; index i of both refers
    // to the same step.
    List timeStamps = earnedValueModule.createTimeStamps(begin, end, period, application, timeStampCaptions);
    // Create lookup for caption, sum, part and accumulated sum for each time step
    String sumCaption = application.getCaption("EarnedValue", "Sum");
    String accCaption = application.getCaption("EarnedValue", "accumulated");
    // The accumulators are keyed both by time stamp and by the string Sum. planSum, trackSum and
    // evaSum total each step over all groups, while planAcc, trackAcc and evaAcc hold the running
    // totals over time that feed the chart.
    Map planSum = new HashMap();
    planSum.put("Caption", sumCaption);
    planSum.put("Part", new Double(100));
    Map planAcc = new HashMap();
    planAcc.put("Caption", "");
    planAcc.put("Sum", accCaption);
    Map trackSum = new HashMap();
    trackSum.put("Caption", sumCaption);
    Map trackAcc = new HashMap();
    trackAcc.put("Caption", "");
    trackAcc.put("Sum", accCaption);
    Map evaAcc = new HashMap();
    evaAcc.put("Caption", "");
    evaAcc.put("Sum", accCaption);
    Map evaSum = new HashMap();
    evaSum.put("Caption", sumCaption);

    // Create list of groups with a list of jobs in each

    SortedMap jobLists = earnedValueModule.createJobGroups(new de.norvovex.project.Project(projectDoc), "GROUP_JOB_PHASE", true);

    ComputationCache computationCache = ComputationCache.getInstance (application);
    
    // Same threshold as in calculatePhaseEffort: time trackings are loaded ahead only for more
    // than 20 jobs across all groups.
    TimeTrackingCache timeTrackingCache = new TimeTrackingCache(); 
    Map jobsById = new HashMap();
    for (Iterator i=jobLists.values().iterator(); i.hasNext(); ) {
      List jobDocuments = (List)i.next ();
      for (Iterator d=jobDocuments.iterator (); d.hasNext(); ) {
        Job job = new JobDocument ((Document)d.next());
        jobsById.put (job.getId (), job);
      }
    }
    if (jobsById.size() > 20) {
      TimeTrackingUtils.preCacheTimeTrackings(
          application.getDefaultDatastore (),
          timeTrackingCache,
          jobsById,
          new Date());
    } else {
      timeTrackingCache = TimeTrackingCache.NO_CACHE;
    }
    
    // For each job group, create data row boundaries
    List planTable = new ArrayList();
    List trackTable = new ArrayList();
    List evaTable = new ArrayList();
    // Each group gets one plan, one track and one EVA row. Group keys are cast to String and used
    // directly as row captions.
    for (Iterator j=jobLists.keySet().iterator(); j.hasNext(); ) {
      Object groupKey = j.next();
      List jobList = (List)jobLists.get(groupKey);
      String caption = (String)groupKey;
      // Each group gets a row in the plan measure
      Map planRow = new HashMap();
      planRow.put("Caption", caption);
      planTable.add(planRow);
      // Each group gets a row to track the actual measures
      Map trackRow = new HashMap();
      trackRow.put("Caption", caption);
      trackTable.add(trackRow);
      // Each group gets a row in the EVA measure
      Map evaRow = new HashMap();
      evaRow.put("Caption", caption);
      evaTable.add(evaRow);
       
      Status[] states = null;
      
      try {
        if(jobList.size() > 0) {
          // getTimes is only called for non-empty groups. For an empty group or on failure, states
          // stays null and every step counts 0 planned and 0 tracked.
          states = EarnedValueModule.getTimes(jobList, timeStamps, computationCache, timeTrackingCache);
        }
      } catch (DatastoreException e) {
        application.log(e);
      }
      
      double[] progresses = null;
      
      if(jobList.size() > 0) {
        try {
          // Progress values per time step, copied into a new array. Like states, they stay null
          // for empty groups or on errors, and each step then counts 0 progress.
          double jobStates[] = EarnedValueModule.getStates(jobList, timeStamps);
          if (jobStates != null) {
            progresses = new double[jobStates.length];
            for (int i=0; i<jobStates.length; i++) {
              progresses[i] = jobStates[i];
            }
          }
        } catch (DatastoreException e) {
          application.log(e);
        }
      }
      
      double totalPlanned = 0;
      double totalTracked = 0;
      
      // Group totals of estimated and actual hours, divided by 8 below; for example 40 estimated
      // hours give 5.
      for (int i = 0; i < jobList.size(); i++) {
        Document job = (Document)jobList.get(i);
      
        double jobPlannedTime = job.doubleValue("EstimatedTime");
        double jobTrackedTime = job.doubleValue("ActualTime");
        
        totalPlanned += jobPlannedTime;
        totalTracked += jobTrackedTime;
      }
      
      totalPlanned /= hoursPerDay;
      totalTracked /= hoursPerDay;
      
      // The planned total becomes the group's Sum and the base for its earned value.
      planRow.put("Sum", new Double(totalPlanned));
      add(planSum, "Sum", totalPlanned);
      
        // Format time ranges
      for (int ts=0; ts<timeStamps.size() - 1; ts++) {
        // Iterates all stamps except the last, which only closes the final interval; d0 is the
        // previous stamp and is absent at the first step.
        DateTime d0 = null;
        if (ts > 0) {
          d0 = new DateTime((DateTime)timeStamps.get(ts - 1));
        }
        DateTime d1 = new DateTime((DateTime)timeStamps.get(ts));
        DateTime d2 = new DateTime((DateTime)timeStamps.get(ts + 1));
        if (ts < timeStamps.size() - 2) {
          d2.add(Calendar.DAY_OF_MONTH, -1);
        }
        Status status = null;
        
        if(states != null) {
          status = states[ts];
        }
        
        // Planned time at this step is 0 when there is no status or when getEstimatedTime gives
        // NaN, and is then divided by 8.
        double planned = (status != null ? status.getEstimatedTime().doubleValue() : 0.0);
        if(Double.isNaN(planned)) {
          planned = 0.0;
        }
        
        planned /= hoursPerDay;
        
        planRow.put(d1, new Double(planned));
        add(planSum, d1, planned);
        if (d0 != null) {
          // The running total at d1 is the running total at d0 plus the step total over all groups
          // processed so far. Each group pass recomputes it and the last pass leaves the final
          // values. Example with two steps: group A plans 2 and 3, giving 2 and 5; adding group B
          // with 1 and 1 gives 3 and 7.
          planAcc.put(d1, new Double(get(planAcc, d0) + get(planSum, d1)));
        } else {
          planAcc.put(d1, new Double(get(planSum, d1)));
        }
        // Tracked time at this step is 0 without a status, then divided by 8.
        double tracked = (status != null ? status.getTime().doubleValue() : 0.0);
        
        tracked /= hoursPerDay;
          
        trackRow.put(d1, new Double(tracked));
        add(trackRow, "Sum", tracked);
        add(trackSum, d1, tracked);  // track sum separat
        add(trackSum, "Sum", tracked);
        if (d0 != null) {
          trackAcc.put(d1, new Double(get(trackAcc, d0) + get(trackSum, d1)));
        } else {
          trackAcc.put(d1, new Double(get(trackSum, d1)));
        }
      }
      // Format time ranges for EVA
      for (int ts=0; ts<timeStamps.size() - 1; ts++) {
        DateTime d0 = null;
        if (ts > 0) {
          d0 = new DateTime((DateTime)timeStamps.get(ts - 1));
        }
        DateTime d1 = new DateTime((DateTime)timeStamps.get(ts));
        DateTime d2 = new DateTime((DateTime)timeStamps.get(ts + 1));
        if (ts < timeStamps.size() - 2) {
          d2.add(Calendar.DAY_OF_MONTH, -1);
        }
        double progress = (progresses != null ? progresses[ts] : 0.0);
        // Earned value per step is the group's planned total scaled by the progress percentage: a
        // Sum of 10 with progress 40 gives 4.
        double earnedValue = get(planRow, "Sum") * (progress/100);
        evaRow.put(d1, new Double(earnedValue));
        add(evaRow, "Sum", earnedValue);
        add(evaSum, d1, earnedValue);
        add(evaSum, "Sum", earnedValue);
        if (d0 != null) {
          // Running earned value uses the same scheme as the plan and track totals above.
          evaAcc.put(d1, new Double(get(evaAcc, d0) + get(evaSum, d1)));
        } else {
          evaAcc.put(d1, new Double(get(evaSum, d1)));
        }
        
      }
     
      
   
    }
    // Create chart with values from measures-table

    DefaultCategoryDataset dataset = new DefaultCategoryDataset();
    String planKey = application.getCaption("EarnedValue", "Planned");
    String trackKey = application.getCaption("EarnedValue", "Tracked");
    String evaKey = application.getCaption("EarnedValue", "Earned Value");
    Double lastPlan = null;
    // The final stamp is skipped here as in the loops above. Entries missing from a map are added
    // to the dataset as null values.
    for (int i=0; i<timeStamps.size()-1; i++) {
      DateTime date = (DateTime)timeStamps.get(i);
      String caption = (String)timeStampCaptions.get(i);
      Double plan = (Double)planAcc.get(date);
      dataset.addValue(plan, planKey, caption);
      if (plan != null && plan.doubleValue() > 0 &&
          (lastPlan == null || plan.doubleValue() > lastPlan.doubleValue())) {
        lastPlan = plan;
      }
      Double track = (Double)trackAcc.get(date);
      dataset.addValue(track, trackKey, caption);
      Double eva = (Double)evaAcc.get(date);
      dataset.addValue(eva, evaKey, caption);
    }
    String label = application.getCaption("System", "Pd");
    
    // Vertical line chart with a legend; the y axis is labelled with the System caption Pd.
    JFreeChart chart = ChartFactory.createLineChart(
        application.getCaption("EarnedValue", "Earned Value"),
        "",
        label,
        dataset, PlotOrientation.VERTICAL, true, false, false);
    
    CategoryPlot plot = chart.getCategoryPlot();

    ((StandardLegend)chart.getLegend()).setDisplaySeriesShapes(true);
    ((LineAndShapeRenderer)plot.getRenderer()).setDrawShapes(true);

    // Series colours are taken by series index from NiceColors, so the curves keep fixed colours.
    int i = 0;
    plot.getRenderer().setSeriesPaint(i, NiceColors.getColor(i));
    i++;
    plot.getRenderer().setSeriesPaint(i, NiceColors.getColor(i));
    i++;
    plot.getRenderer().setSeriesPaint(i, NiceColors.getColor(i));
    i++;
    plot.getRenderer().setSeriesPaint(i, NiceColors.getColor(i));
    i++;

    // Speichern als JPEG
    try {
      // Saved at quality 100 and 800 by 600 pixels. A write failure is logged and the image is
      // still added below.
      ChartUtilities.saveChartAsJPEG(imageFile1, 100, chart, width, height);
      
      try {
        Thread.sleep(1000);
      }
      catch(InterruptedException e) {
        application.log (e);
      }
      
    }
    catch(IOException ex) {
      application.log (ex);
    }
    
// add Image to the Report
    try {
      // The image token refers to the saved file by its absolute path.
      Image image = new Image( imageFile1.getAbsolutePath());
      writer.write( image);
    }
    catch(FormatterException ex) {
      application.log (ex);
    }
  }
  
  /**
   * Adds value to the Double stored under key, treating a missing entry as 0. DateTime stamps and
   * the string Sum may be keys in the same map.
   */
  private static void add(Map map, Object key, double value) {
    Double oldValue = (Double)map.get(key);
    if (oldValue == null) {
      oldValue = new Double(value);
    } else {
      oldValue = new Double(oldValue.doubleValue() + value);
    }
    map.put(key, oldValue);
  }
  
  /**
   * Returns the stored Double, or 0.0 when the key is absent, so accumulation reads need no null
   * checks.
   */
  private static double get(Map map, Object key) {
    Double oldValue = (Double)map.get(key);
    if (oldValue == null) {
      return 0.0;
    }
    return oldValue.doubleValue();
  }


  /**
   * Reads Effort objects from hashmap and adds them to an aligned standard table (time)
   */
  protected static void addEffortTableTime(Application application, String topic, 
      String captionCategory, String averagePhaseCaption, double hoursPerDay, 
      Map efforts, IOWriter writer) throws FormatterException {
    
    Table table;
    SimpleCell sc;
    
    // topic is a caption key and is replaced by its localized text before being written as a 16 pt
    // heading.
    topic = application.getCaption(captionCategory, topic);
    Text text = Text.line(topic);
    text.setFontSize(16);
    text.setBold(true);
    writer.write(text);
    
    // time effort table
    
    table = new Table(10);
    // Ten columns; the header row below, the blank row and the placeholder average row are each
    // built with ten cells.
    table.setBorder(2);
    table.setCellspacing(0);
    table.setCellpadding(2);
    writer.write(table);
    
    // Units appear as the literal PT in the time headers.
    String timeUnit = "PT";
    
    sc = new SimpleCell(application.getCaption(captionCategory, "Project status")+ 
        " " + timeUnit);
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);
    
    sc = new SimpleCell(application.getCaption(captionCategory, "Target time")+ 
        " (" + timeUnit + ") ");
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);
    
    sc = new SimpleCell(application.getCaption(captionCategory, "Estimated time")+ 
        " (" + timeUnit + ") ");
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);
    
    sc = new SimpleCell(application.getCaption(captionCategory, "Actual time")+
        " (" + timeUnit + ") ");
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);
    
    sc = new SimpleCell(application.getCaption(captionCategory, "Remaining time")+
        " (" + timeUnit + ") ");
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);
    
    sc = new SimpleCell(application.getCaption(captionCategory, "Actual and remaining time"));
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);
    
    sc = new SimpleCell(application.getCaption(captionCategory, "Difference time")+
        " (" + timeUnit + ") ");
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);
    
    sc = new SimpleCell(application.getCaption(captionCategory, "Difference percent")+
        " (%) ");
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);
    
    sc = new SimpleCell(application.getCaption(captionCategory, "Earned value progress")+
        " (%) ");
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);
    
    sc = new SimpleCell(application.getCaption(captionCategory, "Status"));
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);
    
    // An empty map yields only the header row, with no total, blank or average rows.
    if (efforts.size () < 1) {
      writer.close(table);
      return;
    }
    
    Effort sumEffort = null;
    Effort averageEffort = null;

    for(Iterator iterator = efforts.keySet().iterator ();
      iterator.hasNext ();) {

      // Keys come in the map's own order, which for the TreeMaps from calculatePhaseEffort is
      // sorted by phase caption.
      String phase = (String)iterator.next ();
      Effort effort = (Effort) efforts.get(phase);

      // The average key is kept apart: it is neither printed as a phase row nor added to the
      // total, since its jobs already appear in their phases.
      if (phase.equals (averagePhaseCaption)) {
        if (averageEffort == null) {
          averageEffort = effort;
        }
        else {
          averageEffort = Effort.add (averageEffort, effort);
        }
      }
      else {

        // Summiere Gesamt
        if(sumEffort == null) {
          sumEffort = effort;
        }
        else {
          sumEffort = Effort.add(sumEffort,effort);
        }

        Effort.printEffortTimes(effort,phase, application, hoursPerDay, writer);
      }

    } // end for effort
    
    // Sumline
    if (sumEffort != null) {
      // The total row is printed only when at least one non-average phase exists.
      Effort.printEffortTimes(sumEffort, application.getCaption(captionCategory, "Total"), 
          application, hoursPerDay, writer);
    }

    // Empty Line
    for(int i=0; i<10; i++) {
      // A row of ten bordered blank cells separates the total from the average row.
      sc = new SimpleCell(" ");
      sc.setBorder(1);
      writer.write(sc);
    }

    // Averageline
    if(averageEffort == null) {
      // Without average data the row still appears, with the caption and nine blank cells, so the
      // layout is the same in both cases.
      sc = new SimpleCell(averagePhaseCaption);
      sc.setBorder(1);
      writer.write(sc);
      for (int i=0;i<9;i++) {
        sc = new SimpleCell(" ");
        sc.setBorder(1);
        writer.write(sc);
      }
    }
    else {
      Effort.printEffortTimes(averageEffort, averagePhaseCaption, application, hoursPerDay, writer);
    }
    
    writer.close(table);
    
  } // end of addEffortTableTime
  

  /**
   * Reads Effort objects and cost report values and adds them to an 
   * aligned standard table (costs)
   */
  protected static void addEffortTableCost(Application application, String topic, 
      String captionCategory, String averagePhaseCaption,
      Map EffortsMap, double[] costs,
      double thirdpartyCostRest, double realCostRest, double volumen,
      IOWriter writer) throws FormatterException {
    
    double thirdPartyCostsBudgets;
    double realCostsBudgets;
    double thirdPartyCosts;
    double realCosts;
    Table table;
    SimpleCell sc;
    
    // topic is a caption key. The eleven-column header reuses the time captions with TEUR as the
    // unit.
    topic = application.getCaption(captionCategory, topic);
    Text text = Text.line(topic);
    text.setFontSize(16);
    text.setBold(true);
    writer.write(text);
    
    table = new Table(11);
    table.setBorder(2);
    table.setCellspacing(0);
    table.setCellpadding(2);
    writer.write(table);
    
    String costUnit = "TEUR";
    
    sc = new SimpleCell(application.getCaption(captionCategory, "Project status")+
        " "+costUnit+" "+application.getCaption(captionCategory, "net"));
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);
    
    sc = new SimpleCell(application.getCaption(captionCategory, "Target time")+
        " (" + costUnit + ") ");
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);
    
    sc = new SimpleCell(application.getCaption(captionCategory, "Estimated time")+
        " (" + costUnit + ") ");
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);
    
    sc = new SimpleCell(application.getCaption(captionCategory, "Actual time")+
        " (" + costUnit + ") ");
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);
    
    sc = new SimpleCell(application.getCaption(captionCategory, "Remaining time")+
        " (" + costUnit + ") ");
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);
    
    sc = new SimpleCell(application.getCaption(captionCategory, "Actual and remaining cost"));
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);
    
    sc = new SimpleCell(application.getCaption(captionCategory, "Difference time")+
        " (" + costUnit + ") ");
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);
    
    sc = new SimpleCell(application.getCaption(captionCategory, "Difference percent")+
        " (%) ");
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);

    sc = new SimpleCell(application.getCaption(captionCategory, "Volumen")+
        " (" + costUnit + ") ");
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);

    sc = new SimpleCell(application.getCaption(captionCategory, "Profit contribution cost")+
        " (" + costUnit + ") ");
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);

    sc = new SimpleCell(application.getCaption(captionCategory, "Profit contribution percent")+
        " (%) ");
    sc.setBorder(1);
    sc.setFontSize(8);
    writer.write(sc);

    // Read the efforts data
    
    Effort sumEffort = null;

    // Sum all phases except average
    for(Iterator iterator = EffortsMap.keySet().iterator ();
      iterator.hasNext ();) {

      // Total of all phases except the average key, as in the time table; it stays null when no
      // such phase exists and is passed on as such.
      String phase = (String)iterator.next ();
      // Filter out the average
      if (phase.equals (averagePhaseCaption)) {
        continue;
      }

      Effort effort = (Effort) EffortsMap.get(phase);

      if(sumEffort == null) {
        sumEffort = effort;
      }
      else {
        sumEffort = Effort.add(sumEffort,effort);
      }
    }

    // Read the second part of the efforts data and print
    
    thirdPartyCostsBudgets = costs[0];
    // costs follows the order returned by sumBudgetAndDirectCosts.
    realCostsBudgets = costs[1];
    thirdPartyCosts = costs[2];
    realCosts = costs[3];

    String caption = application.getCaption(captionCategory, "Own part");
    // The own-part row also receives the volume and the sum of third-party and real actual costs.
    // The overload with these extra arguments is used only for this row and the total.
    Effort.printEffortCosts(sumEffort, caption, volumen, (thirdPartyCosts + realCosts), true,
        application, writer);

    // Third party cost line
    Effort thirdPartyEffort = 
      new Effort(0,0,0,0, thirdPartyCostsBudgets, thirdPartyCostsBudgets, thirdPartyCosts, 
          thirdpartyCostRest, 0);
    // The third-party row is built with the budget in two Effort slots, the actual costs, and the
    // rest from the dialog, with the other slots 0. It is printed and then added to the running
    // total.
    caption = application.getCaption(captionCategory, "Third party");
    Effort.printEffortCosts(thirdPartyEffort, caption, application, writer);
    if(sumEffort == null) {
      sumEffort = thirdPartyEffort;
    }
    else {
      sumEffort = Effort.add(sumEffort,thirdPartyEffort);
    }

    // Real cost line
    Effort realCostEffort =
      new Effort (0,0,0,0, realCostsBudgets, realCostsBudgets, realCosts, 
          realCostRest, 0);
    
    // The real-cost row is built the same way from the real-cost figures and also added to the
    // total.
    caption = application.getCaption(captionCategory, "Real costs");
    Effort.printEffortCosts (realCostEffort, caption, application, writer);
    if(sumEffort == null) {
      sumEffort = realCostEffort;
    }
    else {
      sumEffort = Effort.add(sumEffort,realCostEffort);
    }

    caption = application.getCaption(captionCategory, "Total");
    // The total row covers own part, third party and real costs, printed with the volume and 0 as
    // the extra cost argument.
    Effort.printEffortCosts(sumEffort, caption, volumen, 0, true, application, writer);
    
    writer.close(table);
    
  } // end of addEffortTableCost
  
  
//-------------------------------------------------------------------
//------------- C H E C K B O X E S -  F U N C T I O N --------------
//-------------------------------------------------------------------
  private static String checkBoxes(Document dialogDoc, int level) {
    // Builds three lines, one each for deadlines, costs and quality, with an X between the
    // brackets where the matching state field equals level. Example: DeadlineState 2 and CostState
    // 2 at level 2 give [ X ] Deadlines, [ X ] Costs and [   ] Quality.
    Application application = dialogDoc.getApplication();
    
    String newLine = "\n";
    String deadline = " ";
    String costs = " ";
    String quality = " ";
              
    // State values are compared directly with level; a state that matches no level from 0 to 3
    // leaves that aspect unmarked in every row.
    if(dialogDoc.intValue("DeadlineState") == level) {
      deadline = "X";
    }
                
    if(dialogDoc.intValue("CostState") == level) {
      costs = "X";
    }
              
    if(dialogDoc.intValue("QualityState") == level) {
      quality = "X";
    }
              
    String checkBoxes = "[ "+deadline+" ] "+application.getCaption(captionCategory, "Deadlines")+newLine
      +"[ "+costs+" ] "+application.getCaption(captionCategory, "Costs")+newLine
      +"[ "+quality+" ] "+application.getCaption(captionCategory, "Quality");
    
    return checkBoxes;
  }
}
