/*
 * Builds a per-employee daily time-sheet report for a date range. For each employee it lists each
 * day's tracked project periods and working-time entries with planned hours, actual hours and
 * their difference, and ends with a grand total line. evaluate resolves the range, the employees
 * and the jobs from the parameters. It fills parallel arrays of line collections through
 * fillReportDocuments, fillReportDocumentsSumTimes and, optionally, getManuallyCreatedTAC. It then
 * assembles one CompoundReport that holds, per employee, the daily report with an optional
 * time-account footer from createFooter, the manual time-account changes, and a per-job totals
 * table with optional overtime and signature lines. The roundVacationHalfDay field is refreshed in
 * fillReportDocuments and read later by createFooter, and setPerformingSource has to run before
 * evaluate for the tracking-restriction check to take effect.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.SpreadSheet;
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
import com.infodesire.v20.document.template.DocumentTemplate;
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
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.base.ShowSums;
import com.infodesire.v20.report.definition.BasicReportDefinition;
import com.infodesire.v20.report.definition.StandardReport;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.WorkingTimeDocument;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.util.InvalidDateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;


/**
 * Chart whose evaluate writes report files into a downloadable charts directory and records them
 * in the ChartResult; the two constructors that take an application also register the two line
 * templates this chart renders.
 */
public class Report_DailyTrackedTime extends AbstractReportBasedChart
{

   /**
    * Document type of the daily lines. createTemplate registers a template under this name,
    * fillReportDocuments creates its lines with it, and getTemplateName returns it, so the main
    * per-employee report definitions are built on it.
    */
   private static final String chartDocumentType = "DailyTrackedTime";
   /**
    * Document type of the per-job totals rows that fillReportDocumentsSumTimes creates; evaluate
    * uses it for the second report definition of each employee, and createTemplate registers its
    * template together with the daily one.
    */
   private static final String chartDocumentTypeSum = "SumTrackedTime";
   /**
    * Set by both constructors that take an application. Queries, captions, template lookups,
    * document creation and logging in the methods below all go through it.
    */
   private Application application;

   /**
    * Leaves application null and registers no templates, while evaluate, createTemplate and the
    * data-filling methods all dereference application.
    */
   public Report_DailyTrackedTime()
   {

   }

   /**
    * Becomes true only through setPerformingSource with the source "TimeTracker" and is never
    * reset afterwards. While it is true, evaluate checks the tracking restriction of the first
    * employee before any data is built.
    */
   private boolean calledFromTimeTracker = false;
   /**
    * Starts as true. fillReportDocuments overwrites it with the project's vacation-rounding
    * setting, and createFooter reads it to choose decimal places for vacation values, so the
    * footer reflects the setting only after fillReportDocuments has run on this instance.
    */
   private boolean roundVacationHalfDay = true;
   /**
    * True only for instances created by the named constructor. In evaluate it skips the
    * tracking-restriction check and always suppresses the signature line, whatever the settings
    * say.
    */
   private boolean preliminarySheet = false;

   /**
    * Named variant: the chart name comes from the caller, the templates are registered if they are
    * missing, and the sheet is marked as preliminary.
    */
   public Report_DailyTrackedTime(Application application, String name)
   {

      super(application, name);
      this.application = application;
      createTemplate();
      preliminarySheet = true;
   }

   /**
    * Standard variant under the fixed name Report_DailyTrackedTime. preliminarySheet stays false,
    * so the tracking restriction and the signature line follow the settings.
    */
   public Report_DailyTrackedTime(Application application)
   {

      super(application, "Report_DailyTrackedTime");
      this.application = application;
      createTemplate();
   }

   /**
    * Returns true on every path that reaches its end. Parse, application, I/O and other base
    * exceptions raised while reports are built are logged and reported through result as invalid,
    * with the exception message as the error text. The tracking-restriction RuntimeExceptions, in
    * contrast, propagate to the caller.
    */
   public boolean evaluate(Document parameters, ChartResult result)
   {

      final DailyTrackedTimeSettings dTTSettings =
               (DailyTrackedTimeSettings)application.getComponentOfType(DailyTrackedTimeSettings.class);
      final Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
      // A missing Start defaults to the first day of the current month, with the time part reset
      // by setMidnight(false).
      DateTime begin = parameters.dateValue("Start");
      if (begin == null) {
         begin = new DateTime(application.getLocalTime().now());
         begin.setMidnight(false);
         begin.set(Calendar.DATE, 1);
      }
      // A missing End defaults to one month after begin minus one day. Begin 1 March gives 1 April
      // minus one day, which is 31 March. A supplied Start of 15 March gives 14 April.
      DateTime end = parameters.dateValue("End");
      if (end == null) {
         end = new DateTime(begin);
         end.add(Calendar.MONTH, 1);
         end.add(Calendar.DATE, -1);
      }

      // The unit selection from the parameters narrows the employees. When getEmployees yields
      // null, every employee with Active = true is queried instead, and all later per-employee
      // loops run over this collection in its order.
      CollectionDocument units = CostCenterChart.getUnits(application, parameters);

      CollectionDocument employees = CostCenterChart.getEmployees(application, parameters, units, true);
      if (employees == null) {
         final Query query = new Query();
         query.setDocumentType("Employee");
         query.add(Query.exp("Active", "=", new Value(true)));
         employees = application.performQuery(query);
      }

      // Selected projects are widened first to their top projects and then to all their
      // sub-projects, so jobs anywhere in a selected project tree are taken. A null selection
      // stays null and is passed to getJobs as such.
      CollectionDocument projects = CostCenterChart.getProjects(application, parameters, true);
      if (projects != null) {
         projects = projectile.getTopProjects(projects);
      }
      if (projects != null) {
         projects = projectile.addSubProjects(projects);
      }

      final CollectionDocument jobs = CostCenterChart.getJobs(application, parameters, projects, employees);
      // Only the first employee is checked, which fits a time-tracker call for a single employee.
      // A missing TrackingRestriction date, or one earlier than end (compare < 0), aborts with a
      // RuntimeException carrying a localized caption. For example, a restriction of 20 March with
      // end 31 March fails, while a restriction of 31 March passes.
      if (calledFromTimeTracker) {
         final boolean useTrackingRestriction = dTTSettings.getUseTrackingRestriction();
         Document employeeDoc = null;
         if ((preliminarySheet == false) && (useTrackingRestriction == true) && (employees.getDocumentCount() > 0)) {
            employeeDoc = employees.getDocument(0);
            if (employeeDoc.getValue("TrackingRestriction").isNull()) {
               throw new RuntimeException(application.getCaption("Error",
                        "Tracked times of employee have not yet been confirmed. Only then can chart be performed"));
            } else {
               final DateTime restrictionDate = employeeDoc.dateTimeValue("TrackingRestriction");
               if (restrictionDate.compare(end) < 0) {
                  throw new RuntimeException(application.getCaption("Error",
                           "End date of chart interval lies beyond tracking restriction date. Chart may only be performed for periods in for which tracked time has been confirmed"));
               }
            }
         }
      }

      // One cache instance serves the planned-working-time lookups of every employee and day in
      // this run.
      ComputationCache computationCache = ComputationCache.getInstance(application);

      // These arrays are all indexed like employees: index i holds the data of
      // employees.getDocument(i), and the report loop below relies on that alignment.
      CollectionDocument[] reportData = fillReportDocuments(employees, jobs, begin, end, computationCache);

      CollectionDocument[] reportDataSumTimes = fillReportDocumentsSumTimes(employees, begin, end);


      // Stays null when the setting is off, which makes the report loop skip the
      // time-account-change report for every employee.
      CollectionDocument[] manuallyCreatedTACData = null;

      if (dTTSettings.getShowManualTimeAccountChanges()) {
         manuallyCreatedTACData = getManuallyCreatedTAC(employees, begin, end, dTTSettings);
      }

      boolean showPersonellNumberHeader = dTTSettings.getShowPersonellNumberHeader();
      boolean showJobTotalsTable = dTTSettings.getShowJobTotalsTable();
      final boolean showOvertimeLine = dTTSettings.getShowOvertimeLine();
      boolean showSignatureLine = dTTSettings.getShowSignatureLine();
      // A preliminary sheet never carries a signature line, even when the settings ask for one.
      if (preliminarySheet) {
         showSignatureLine = false;
      }

      final int employeeCount = employees.getDocumentCount();

      // One definition pair per employee. The daily definition always receives a template, because
      // fillReportDocuments appends a total line to each employee's data. The sum definition
      // receives no explicit template when the employee has no tracked jobs in the range.
      ReportDefinition[] reportDefinition = new BasicReportDefinition[employeeCount];
      ReportDefinition[] reportDefinitionSum = new BasicReportDefinition[employeeCount];


      for (int i = 0; i < employeeCount; i++) {
         reportDefinition[i] = getReportDefinition(getTemplateName(), parameters);

         if (reportData[i].getDocumentCount() > 0) {
            // The template comes from the first line's document. createChartTemplate builds one
            // from that line only when the line has none.
            Document line = reportData[i].getDocument(0);
            DocumentTemplate template = line.getTemplate();
            if (template == null) {
               template = createChartTemplate(line);
            }
            reportDefinition[i].setTemplate(template);

            final Document employeeDoc = employees.getDocument(i);
            // The title has the form "Name, FirstName", three spaces, the personnel-number caption
            // and the number. A missing part becomes empty: with no FirstName the comma is
            // dropped, and with no number the title ends after the caption.
            if (showPersonellNumberHeader) {
               String employeeName = "";
               String personellNumber = "";
               if (!employeeDoc.getValue("Name").isNull()) {
                  employeeName = employeeDoc.stringValue("Name");
               }
               if (!employeeDoc.getValue("FirstName").isNull()) {
                  employeeName = employeeName + ", " + employeeDoc.stringValue("FirstName");
               }
               if (!employeeDoc.getValue("PersonalNumber").isNull()) {
                  personellNumber = employeeDoc.stringValue("PersonalNumber");
               }
               reportDefinition[i].setTitle(employeeName + "   " + application.getCaption("Chart","PersonellNumber") + " "
                        + personellNumber);
            }
            else {
               reportDefinition[i].setTitle(employeeDoc.getDisplayName());
            }
            // Automatic sums are turned off because fillReportDocuments already adds its own daily
            // subtotal lines and a grand total line.
            reportDefinition[i].setShowTotals(ShowSums.NONE);
         }


         // Every employee gets a sum definition, but evaluate renders it only when the job-totals
         // setting is on.
         reportDefinitionSum[i] = getReportDefinition(chartDocumentTypeSum, parameters);

         if (reportDataSumTimes[i].getDocumentCount() > 0) {
            final Document line = reportDataSumTimes[i].getDocument(0);
            DocumentTemplate template = line.getTemplate();
            if (template == null) {
               template = createChartTemplate(line);
            }
            reportDefinitionSum[i].setTemplate(template);
         }
      }

      // Display picks the output format. CHART is mapped back to DEFAULT, and a name that forName
      // cannot resolve (ClassNotFoundException) is logged and also falls back to DEFAULT.
      OutputFormat format = OutputFormat.DEFAULT;

      try {
         if (!parameters.getValue("Display").isNull()) {
            format = OutputFormat.forName(parameters.stringValue("Display"));
            if (format == OutputFormat.CHART) {
               format = OutputFormat.DEFAULT;
            }
         }
      }
      catch (final ClassNotFoundException ex) {
         application.log(ex);

         format = OutputFormat.DEFAULT;
      }

      // Only the first downloadable directory returned is used as the output directory for the
      // generated files.
      final String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
      final String outputDirectory = fileNames[0];


      // The URL base comes from the servlet when the application runs as a ServletApplication, and
      // from the ApplicationURL system property otherwise.
      String urlBase = null;
      if (application instanceof ServletApplication) {
         urlBase = ((ServletApplication)application).getServletURL();
      }
      else {
         urlBase = application.getSystemProperty("ApplicationURL") + "";
      }

      try {

         boolean showTimeAccountPart = dTTSettings.getShowTimeAccountPart();

         // A single compound report collects every employee's parts in order and is captioned with
         // this chart's document caption.
         CompoundReport compoundReport = new CompoundReport(application.getCaption("Document",this.getName()));

         FormatingReport report;

         for (int e = 0; e < employeeCount; e++) {

            // The main daily report for employee e, built from its definition and its line
            // collection.
            report =
                     (FormatingReport)Report.createReport(reportDefinition[e], reportData[e], format, urlBase, parameters);

            // createFooter reads the last line of reportData[e] as the total line. The new footer
            // content comes first, and any footer the report already had is evaluated and flushed
            // after it before the combined stream replaces it.
            if (showTimeAccountPart) {
               TokenStream footer = createFooter(employees.getDocument(e), begin, end, reportData[e], dTTSettings);

               Block reportFooter = report.getReportFooter();
               if (reportFooter != null) {
                  reportFooter.evaluate(null).flush(footer);
               }
               report.setReportFooter(footer);
            }

            compoundReport.add(report, false);

            // Present only when getManuallyCreatedTAC ran. Each employee then gets an extra report
            // of the time-account changes that were not generated by the system.
            if (manuallyCreatedTACData != null) {

               // The report uses the EmployeeTimeAccountChange template and its document caption,
               // under a fixed localized title.
               final ReportDefinition reportDefinitionTAC =
                        new StandardReport(application, application
                                 .getCaption("Document","EmployeeTimeAccountChange"), application
                                 .getTemplate("EmployeeTimeAccountChange"));


               reportDefinitionTAC.setTitle(application.getCaption("Chart",
                        "Manually created employee time account changes"));

               final CollectionDocument tacs = manuallyCreatedTACData[e];

               // make the time account changes readable for the report
               for (int i = 0; i < tacs.getDocumentCount(); i++) {
                  final Document tac = tacs.getDocument(i);
                  final IndividualAccessRights accessRights = new IndividualAccessRights(tac.getAccessRights());
                  // Only raises an "others" access level below 2 up to 2. Levels of 2 or higher
                  // are kept unchanged before the rights are set back on the document.
                  if (accessRights.getOthersAccess() < 2) {
                     accessRights.setOthersAccess((byte)2);
                  }
                  tac.setAccessRights(accessRights);
               }


               // Built after the access change so that the formatted report is created from the
               // adjusted documents.
               FormatingReport reportTAC =
                        (FormatingReport)Report.createReport(reportDefinitionTAC, tacs, format, urlBase, parameters);

               compoundReport.add(reportTAC, false);
            }


            // The per-job totals table follows the main report and the optional
            // time-account-change report for the same employee.
            if (showJobTotalsTable) {
               FormatingReport reportSum =
                        (FormatingReport)Report.createReport(reportDefinitionSum[e], reportDataSumTimes[e], format,
                                 urlBase, parameters);
               compoundReport.add(reportSum, false);


               // The extra footer is built only if at least one of the two lines is wanted. The
               // overtime block is written into the stream before the signature block.
               if (showOvertimeLine || showSignatureLine) {
                  TokenStream footer = new TokenStream();

                  if (showOvertimeLine) {
                     Document employee = employees.getDocument(e);
                     // A fresh sheet is used for each block. The row starts at getMaxY and is then
                     // moved down to leave empty rows above the line.
                     final SpreadSheet sheet = new SpreadSheet(application);

                     int row = sheet.getMaxY();
                     // Surcharge overtime for the report range is computed by
                     // InternalExternalAbsencesChart.getOverTime and appears in the third column.
                     double surchargeHours = InternalExternalAbsencesChart.getOverTime(begin, end, employee);

                     row = row + 3;
                     int column = 0;

                     // The row layout is caption, spacer, surcharge hours, spacer, hours unit, the
                     // "please" caption, a blank underline, spacer and the pay-off caption.
                     // column++ advances one cell per entry, from 0 to 8.
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell(
                              application.getCaption("Chart","Surcharges Overtime")));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell("  "));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell(surchargeHours));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell("  "));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell(application
                              .getCaption("Chart","Hours")));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell(
                              "  " + application.getCaption("Chart","Please")));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell("________________"));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell("  "));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell(application
                              .getCaption("Chart","Pay-off hours")));
                     row++;
                     // A one-space cell on the following row adds a trailing empty line before the
                     // sheet is formatted into the footer stream.
                     sheet.set(0, row, new com.infodesire.v20.chart.Cell(" "));
                     sheet.format(application, footer);
                  }

                  if (showSignatureLine) {
                     // The signature block gets its own sheet and lies two rows below that sheet's
                     // maximum row.
                     final SpreadSheet sheet = new SpreadSheet(application);

                     int row = sheet.getMaxY();

                     row = row + 2;
                     int column = 0;
                     // The first row holds the print-date caption, today's date from the
                     // application's local time in column 2, and two underline cells in columns 4
                     // and 6.
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell(application
                              .getCaption("Chart","Print Date")));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell("  "));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell(application.getLocalTime()
                              .now()
                              .getDateString()));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell("     "));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell("__________________"));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell("             "));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell("________________________"));
                     row++;
                     column = 0;
                     // The second row fills columns 0 to 3 with spacers so that the employee and
                     // manager signature captions land in columns 4 and 6, directly under the two
                     // underlines.
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell(" "));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell("  "));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell(" "));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell("     "));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell(application
                              .getCaption("Chart","Signature Employee")));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell("             "));
                     sheet.set(column++, row, new com.infodesire.v20.chart.Cell(application
                              .getCaption("Chart","Signature Manager")));
                     // A blank cell three rows further down pads the end of the signature block.
                     row += 3;
                     sheet.set(0, row, new com.infodesire.v20.chart.Cell(" "));
                     sheet.format(application, footer);
                  }
                  // As with the main report, the sum report's own footer is appended after the
                  // overtime and signature content, and the combined stream replaces it.
                  Block reportFooter = reportSum.getReportFooter();


                  if (reportFooter != null) {
                     reportFooter.evaluate(null).flush(footer);
                  }
                  reportSum.setReportFooter(footer);

               }
            }

         }


         // A default parameter summary becomes the compound report's footer, ahead of any existing
         // footer. A BaseException here is only logged, so the report is still generated without
         // this summary.
         try {
            TokenStream parameterInfo = new TokenStream();
            SpreadSheet sheet = ChartUtils.createDefaultParameterInfo(this);
            sheet.format(application, parameterInfo);
            Block reportFooter = compoundReport.getReportFooter();
            if (reportFooter != null) {
               reportFooter.evaluate(null).flush(parameterInfo);
            }
            compoundReport.setReportFooter(parameterInfo);
         }
         catch (BaseException ex) {
            application.log(ex);
         }

         // generate writes the compound report into outputDirectory, and the returned files are
         // handed to the chart result.
         result.addFiles(compoundReport.generate(outputDirectory));


      }
      catch (ParseException ex) {
         // Each of these handlers logs the exception, marks the result invalid and uses the raw
         // exception message as an unlocalized error text. No files are added in that case.
         application.log(ex);
         result.setValid(false);
         result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
      }
      catch (ApplicationException ex) {
         application.log(ex);
         result.setValid(false);
         result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
      }
      catch (IOException ex) {
         application.log(ex);
         result.setValid(false);
         result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
      }
      catch (BaseException ex) {
         application.log(ex);
         result.setValid(false);
         result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
      }

      return true;
   }

   /**
    * Registers the DailyTrackedTime and sum line templates in the current datastore's template
    * container. The constructors that take an application call it, so the templates exist before
    * fillReportDocuments creates documents of these types.
    */
   public void createTemplate()
   {

      // The only existence check looks at the daily template, so the sum template is created only
      // in the same pass as the daily one.
      if (application.getTemplate("DailyTrackedTime") == null) {
         final DailyTrackedTimeSettings dTTSettings =
                  (DailyTrackedTimeSettings)application.getComponentOfType(DailyTrackedTimeSettings.class);

         try {
            DocumentHelper dh = new DocumentHelper();
            dh.put("DocumentType=DailyTrackedTime");
            dh.put("FieldName=Date IsKey=0 Type=STRING Descriptive=1");
            // The Weekday field always exists, and the setting only switches its visibility.
            // Because of this, fillReportDocuments can set Weekday unconditionally.
            if (dTTSettings.getShowWeekdays()) {
               dh.put("FieldName=Weekday IsKey=0 Type=STRING Descriptive=0");
            }
            else {
               dh.put("FieldName=Weekday IsKey=0 Type=STRING Descriptive=0 Visible=0");
            }
            dh.put("FieldName=Times IsKey=0 Type=STRING Descriptive=0");

            // Durations are stored as FLOAT with the DURATION subtype and hold hours. Breaks[h] is
            // filled by setTimeTrackingData from gaps between periods.
            dh.put("FieldName=Breaks[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");

            // JobName holds either the project-prefixed job name or, for working-time lines, the
            // presence value, which the Value.Presence caption category lets the report show as a
            // caption.
            dh.put("FieldName=JobName IsKey=0 Type=STRING CaptionsCategory=Value.Presence Descriptive=0");
            dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0");
            dh.put("FieldName=EstimatedWorkingTimeTotal[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put("FieldName=ActualWorkingTimeTotal[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put("FieldName=Difference[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put("FieldName=Note IsKey=0 Type=STRING Descriptive=0");
            // DurationDays is hidden. setWorkingTimeData fills it for holiday, sickness and
            // special-vacation lines, and createFooter sums it into day counts.
            dh.put("FieldName=DurationDays IsKey=0 Type=FLOAT Visible=0 Descriptive=0");
            // Each helper document is converted with createChartTemplate before it is added to the
            // template container.
            final Document template = dh.getDocument(application);
            application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template));

            dh = new DocumentHelper();
            dh.put("DocumentType=" + chartDocumentTypeSum);
            dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
            dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0");
            dh.put("FieldName=JobTimeSum IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            final Document template2 = dh.getDocument(application);
            application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template2));
         }
         catch (DuplicateValueException ex) {
            application.log(ex);
         }
      }
   }

   /**
    * Builds, per employee, one line collection covering begin to end. Each day yields either a
    * single empty-day line, or its time-tracking lines, then its working-time lines, then a
    * subtotal line without a date. A final total line, whose Date field holds the Total caption,
    * always ends the collection, and createFooter depends on that.
    */
   protected CollectionDocument[] fillReportDocuments(CollectionDocument employees, CollectionDocument jobs, DateTime begin,
            DateTime end, ComputationCache computationCache)
   {

      CollectionDocument[] result = new CollectionDocument[employees.getDocumentCount()];
      final Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
      final boolean projectTimeIsWorkingTime = projectile.getSettings().getProjectTimeIsWorkingTime();
      // Refreshes the shared rounding flag from the project settings so that createFooter, which
      // runs later, uses the same setting.
      roundVacationHalfDay = projectile.getSettings().getVacationRoundToHalfDay();

      for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++) {

         Document employee = employees.getDocument(employeeIndex);
         Employee employeeEntity = new EmployeeDocument(employee);


         CollectionDocument employeeLines = new CollectionDocumentImpl(application);
         // The query selects time trackings of jobs that belong to this employee, dated within the
         // inclusive range and with positive Time. Access control is disabled for it.
         Query query = new Query();
         query.setDocumentType("TimeTracking");

         query.setAccessControl(false);

         query.add(Query.exp("TimeTracking.Job", "=", "Job.Job"));
         query.add(Query.exp("Job.Employee", "->", new Value(employee.createDocumentLink())));
         query.add(Query.exp("Date", ">=", new Value(begin)));
         query.add(Query.exp("Date", "<=", new Value(end)));
         query.add(Query.exp("Time", ">", new Value(0.0)));


         CollectionDocument tts = new CollectionDocumentImpl(application);

         // With a job selection, only jobs whose access level is at least 2 contribute their first
         // key to the list. The query is then run in packages through bulkLoad over those job
         // keys.
         if (jobs != null) {

            Vector jobVector = new Vector();

            for (int i = 0; i < jobs.getDocumentCount(); i++) {

               Document jobDoc = jobs.getDocument(i);
               if (jobDoc.getAccess() >= 2) {
                  jobVector.addElement(jobs.getDocumentLink(i).getKey(0));
               }
            }
            tts = projectile.bulkLoad(query, projectile.getQueryPackagesString("Job", "=", jobVector));
         }
         else {
            // Without a job selection, every time tracking of the employee in the range is loaded.
            tts = application.performQuery(query);
         }


         String present = WorkingTimeType.PRESENT.toString();


         query = new Query();
         query.setDocumentType("WorkingTime");

         query.setAccessControl(false);

         query.add(Query.exp("Employee", "->", new Value(employee.createDocumentLink())));

         // When project time counts as working time, PRESENT working times are excluded, because
         // the tracked project periods then provide the actual hours.
         if (projectTimeIsWorkingTime) {
            query.add(Query.exp("Presence", "!=", new Value(present)));
         }
         // Every preliminary working-time type adds its own != condition, so preliminary entries
         // never reach the sheet.
         final List preliminaryAbsences = WorkingTimeType.getAllPreliminary(true);
         final Iterator iterator = preliminaryAbsences.iterator();
         while (iterator.hasNext()) {
            final WorkingTimeType type = (WorkingTimeType)iterator.next();

            query.add(Query.exp("Presence", "!=", new Value(type.toString())));

         }

         // Only working times with positive Duration within the inclusive date range are kept.
         query.add(Query.exp("Duration", ">", new Value(0.0)));
         query.add(Query.exp("Date", ">=", new Value(begin)));
         query.add(Query.exp("Date", "<=", new Value(end)));

         CollectionDocument wts = application.performQuery(query);

         // rangeDate is a copy, so advancing it day by day leaves the caller's begin unchanged.
         DateTime rangeDate = new DateTime(begin);

         // The caches are created per employee and shared across that employee's days, so each job
         // and project is loaded at most once per employee when the load succeeds.
         Map jobCache = new HashMap();
         Map projectCache = new HashMap();

         double plannedTimeSum = 0.0;
         double actualTimeSum = 0.0;

         // The loop runs over every day up to and including end. For example, 1 to 31 March makes
         // 31 iterations, and each iteration adds at least one line.
         while (rangeDate.compare(end) <= 0) {


            // Planned hours come from the employee's planned working time for that day, through
            // the shared computation cache.
            double plannedHoursDay = employeeEntity.findPlannedWorkingTime(rangeDate.getTime(), computationCache);
            double actualHoursDay = 0.0;

            // Both helpers receive the full range collections and pick out this day's entries
            // themselves.
            CollectionDocument ttLines =
                     setTimeTrackingData(rangeDate, tts, jobCache, projectCache, projectTimeIsWorkingTime);
            CollectionDocument wtLines = setWorkingTimeData(rangeDate, wts, plannedHoursDay, roundVacationHalfDay);


            int ttCount = ttLines.getDocumentCount();
            int wtCount = wtLines.getDocumentCount();

            // A day with neither tracked periods nor working times still gets one line. It carries
            // the date, the weekday, the planned hours, zero actual hours and a negative
            // difference equal to the planned hours.
            if (ttCount < 1 && wtCount < 1) {
               Document lineDoc = application.createDocument("DailyTrackedTime");
               lineDoc.setValue("Date", rangeDate.getDateString());
               lineDoc.setValue("Weekday", DateUtils.getWeekDayName(rangeDate, true, application));
               lineDoc.setValue("EstimatedWorkingTimeTotal[h]", plannedHoursDay);
               lineDoc.setValue("ActualWorkingTimeTotal[h]", actualHoursDay);
               lineDoc.setValue("Difference[h]", actualHoursDay - plannedHoursDay);
               employeeLines.addDocument(lineDoc);
            }
            else {
               // Only the first tracking line of the day carries the date and weekday. Later lines
               // of the same day leave them empty.
               for (int ttIndex = 0; ttIndex < ttLines.getDocumentCount(); ttIndex++) {
                  Document ttLine = ttLines.getDocument(ttIndex);
                  if (ttIndex == 0) {
                     ttLine.setValue("Date", rangeDate.getDateString());
                     ttLine.setValue("Weekday", DateUtils.getWeekDayName(rangeDate, true, application));
                  }
                  // When project time is not working time, setTimeTrackingData sets no actual
                  // hours on these lines, so in that case only working times add to the day's
                  // actual hours.
                  actualHoursDay += ttLine.doubleValue("ActualWorkingTimeTotal[h]");
               }

               // Working-time lines get the date and weekday only when the day has no tracking
               // lines, so the date appears exactly once per day.
               for (int wtIndex = 0; wtIndex < wtLines.getDocumentCount(); wtIndex++) {
                  Document wtLine = wtLines.getDocument(wtIndex);
                  if (wtIndex == 0 && ttCount == 0) {
                     wtLine.setValue("Date", rangeDate.getDateString());
                     wtLine.setValue("Weekday", DateUtils.getWeekDayName(rangeDate, true, application));
                  }
                  actualHoursDay += wtLine.doubleValue("ActualWorkingTimeTotal[h]");
               }
               if (ttCount > 0) {
                  employeeLines.add(ttLines, true, (byte)3);
               }
               if (wtCount > 0) {
                  employeeLines.add(wtLines, true, (byte)3);
               }

               // daily subtotal line
               Document lineDoc = application.createDocument("DailyTrackedTime");
               // The subtotal line has no date. For example, with 8.0 planned hours and periods of
               // 4.0 and 3.5 hours, actual is 7.5 and Difference is -0.5.
               lineDoc.setValue("EstimatedWorkingTimeTotal[h]", plannedHoursDay);
               lineDoc.setValue("ActualWorkingTimeTotal[h]", actualHoursDay);
               lineDoc.setValue("Difference[h]", actualHoursDay - plannedHoursDay);
               employeeLines.addDocument(lineDoc);

            }

            // The range totals accumulate every day's planned and actual hours, including empty
            // days.
            plannedTimeSum += plannedHoursDay;
            actualTimeSum += actualHoursDay;

            rangeDate.add(Calendar.DATE, 1);
         }


         // The total line is appended last and its Date field holds the Total caption.
         // createFooter reads this last line for the planned and actual sums.
         Document lineDoc = application.createDocument("DailyTrackedTime");
         lineDoc.setValue("Date", application.getCaption("Chart","Total"));
         lineDoc.setValue("EstimatedWorkingTimeTotal[h]", plannedTimeSum);
         lineDoc.setValue("ActualWorkingTimeTotal[h]", actualTimeSum);
         lineDoc.setValue("Difference[h]", actualTimeSum - plannedTimeSum);

         employeeLines.addDocument(lineDoc);

         result[employeeIndex] = employeeLines;
      }

      return result;
   }

   /**
    * Builds, per employee, one row per job with the total tracked Time in the range. Unlike
    * fillReportDocuments, the query here applies no job selection, so every job of the employee is
    * counted.
    */
   protected CollectionDocument[] fillReportDocumentsSumTimes(CollectionDocument employees, DateTime begin, DateTime end)
   {

      CollectionDocument[] result = new CollectionDocument[employees.getDocumentCount()];


      for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++) {
         result[employeeIndex] = new CollectionDocumentImpl(application);
         Document employee = employees.getDocument(employeeIndex);

         // The filter matches the daily query: this employee's jobs, the inclusive date range and
         // Time > 0, with access control disabled.
         Query query = new Query();
         query.setDocumentType("TimeTracking");

         query.setAccessControl(false);

         query.add(Query.exp("TimeTracking.Job", "=", "Job.Job"));
         query.add(Query.exp("Job.Employee", "->", new Value(employee.createDocumentLink())));
         query.add(Query.exp("Date", ">=", new Value(begin)));
         query.add(Query.exp("Date", "<=", new Value(end)));
         query.add(Query.exp("Time", ">", new Value(0.0)));


         CollectionDocument tts = application.performQuery(query);


         // Sums Time per job key. For example, two trackings on the same job of 2.5 and 1.5 hours
         // give a single entry of 4.0.
         Map jobTimesMap = new HashMap();

         for (int t = 0; t < tts.getDocumentCount(); t++) {
            Document ttDoc = tts.getDocument(t);
            String jobKey = ttDoc.stringValue("Job");
            Double sumTimeJob = new Double(0.0);
            if (jobTimesMap.containsKey(jobKey)) {
               sumTimeJob = (Double)jobTimesMap.get(jobKey);
            }
            sumTimeJob = new Double(sumTimeJob.doubleValue() + ttDoc.doubleValue("Time"));

            jobTimesMap.put(jobKey, sumTimeJob);
         }

         // The map is a HashMap, so the order of the job rows is not defined.
         Iterator iterator = jobTimesMap.keySet().iterator();
         while (iterator.hasNext()) {
            String jobKey = (String)iterator.next();
            Double jobTimeSum = (Double)jobTimesMap.get(jobKey);

            // The job is loaded by its key with access control off to copy its Project. An
            // AccessException is ignored silently, and the row then carries no project.
            DocumentLink jobLink = new DocumentLink(".", "Default", "Job", new Value(jobKey));
            jobLink.setAccessControl(false);

            Document jobDoc = null;
            try {
               jobDoc = application.getDocument(jobLink);
            }
            catch (AccessException ex) {
            }
            catch (DatastoreException ex) {
               application.log(ex);
            }

            Document sumDoc = application.create(chartDocumentTypeSum);

            if (jobDoc != null) {
               sumDoc.setValue("Project", jobDoc.getValue("Project"));
            }
            sumDoc.setValue("Job", jobLink);
            sumDoc.setValue("JobTimeSum", jobTimeSum.doubleValue());
            result[employeeIndex].addDocument(sumDoc);

         }
      }


      return result;
   }

   /**
    * Loads, per employee, the time-account changes that are not system generated, ascending by
    * BookingDate. Which date fields bound the range depends on the considerCreationDateETAC
    * setting.
    */
   protected CollectionDocument[] getManuallyCreatedTAC(
            CollectionDocument employees,
            DateTime begin,
            DateTime end,
            DailyTrackedTimeSettings settings) 
   {
      final boolean considerCreationDateETAC =
               settings.getConsiderCreationDateETAC();
               
               // endInclusive is derived from end through setMidnight(true) and an adjustment of
               // the seconds field. It bounds both ranges in the combined branch, while the
               // booking-date-only branch uses end unchanged.
               final DateTime endInclusive = new DateTime( end );
               endInclusive.setMidnight( true );
               endInclusive.set( Calendar.SECOND, -1 );
               

      final CollectionDocument[] tacs =
               new CollectionDocumentImpl[employees.getDocumentCount()];

      for (int employeeIndex = 0; employeeIndex < employees
               .getDocumentCount(); employeeIndex++) {
         final Document employee = employees.getDocument(employeeIndex);
         final Query query = new Query();

         // Ascending booking order gives the report its row order.
         query.ascend("BookingDate");

         query.setAccessControl(false);

         query.setDocumentType("EmployeeTimeAccountChange");

         query.add(Query.exp("Employee", "=",
                  new Value(employee.createDocumentLink())));

         query.add(Query
                  .exp("SystemGenerated", "=", new Value(false)));
                  
         // In this branch only BookingDate bounds the result, and each bound is added only when
         // its date is non-null.
         if( !considerCreationDateETAC ) {
         if (begin != null) {
          query.add(Query
           .exp("BookingDate", ">=", new Value(begin)));
         }
         if (end != null) {
          query.add(Query.exp("BookingDate", "<=", new Value(end)));
         }
         }  else {
         // booking date in range OR creation date in range
         QueryExpression[] qes1 = new QueryExpression[ 2 ];
         QueryExpression[] qes2 = new QueryExpression[ 2 ];
         QueryExpression[] qesCompound = new QueryExpression[ 2 ];
         
         qes1[ 0 ] = Query.exp(
         "BookingDate", 
         ">=", 
         new Value( begin ) );

         qes1[ 1 ] = Query.exp(
         "BookingDate", 
         "<=", 
         new Value( endInclusive ) );

         // Each inner expression bundles the lower and upper bound of one field. The outer
         // expression combines the BookingDate range with the Date range, as the comment above
         // describes.
         qesCompound[ 0 ] = new QueryExpression( true, qes1 );
         
         qes2[ 0 ] = Query.exp(
         "Date", 
         ">=", 
         new Value( begin ) );

         qes2[ 1 ] = Query.exp(
         "Date", 
         "<=", 
         new Value( endInclusive ) );

         qesCompound[ 1 ] = new QueryExpression( true, qes2 ); 
         
         query.addQueryExpression( new QueryExpression( false, qesCompound ) );
         }  
         
         // The array is indexed like employees, matching the other per-employee arrays that
         // evaluate uses.
         tacs[employeeIndex] = application.performQuery(query);
      }
      return tacs;
   }

   /**
    * Turns one day's time trackings into one line per tracked period, ordered by sort key. Each
    * line carries the job name, a job link, the period text, a note and, when project time counts
    * as working time, the period hours. The gap up to the next period is stored as a break.
    */
   private CollectionDocument setTimeTrackingData(
            DateTime date,
            CollectionDocument timeTrackings,
            Map jobCache,
            Map projectCache,
            boolean projectTimeIsWorkingTime)
   {

      CollectionDocument result = new CollectionDocumentImpl(application);

      SortedMap sortByTimes = new TreeMap();
      Map ttMap = new HashMap();

      for (int ttINdex = 0; ttINdex < timeTrackings
               .getDocumentCount(); ttINdex++) {
         Document ttDoc = timeTrackings.getDocument(ttINdex);

         // Picks this day's entries out of the full-range collection by comparing their Date with
         // the given day.
         if (ttDoc.getValue("Date").compareTo((byte)0, new Value(date))) {
            TimeTracking ttUtil = new TimeTracking(ttDoc);
            String jobKey = ttDoc.stringValue("Job");
            // This key is the fallback for a period without a start time: the tracking's date
            // followed by its job key.
            String sortKey = ttDoc.stringValue("Date") + " " + jobKey;


            for (int periodIndex = 0; periodIndex < ttUtil
                     .getPeriodCount(); periodIndex++) {
               DependentTimePeriod dtp = ttUtil.getDependentPeriod(periodIndex);
               String periodKey = sortKey;
               // Periods with a start time are keyed by their start date-time string and job key,
               // so the TreeMap orders them by the lexicographic order of that string.
               if (dtp.getStart() != null) {
                  periodKey = dtp.getStart().getDateTimeString() + " " + ttDoc.stringValue("Job");
               }
               // The tracking index and period index appended to the key keep two periods with the
               // same start and job from replacing each other in the sorted map.
               sortByTimes.put(periodKey + " " + ttINdex + " " + periodIndex, dtp);
               // ttMap keeps one tracking per job key, and a later tracking of the same job on the
               // same day replaces the earlier one.
               ttMap.put(jobKey, ttDoc);
            }
         }
      }

      double sumTime = 0.0;
      Document lineDoc = application.createDocument("DailyTrackedTime");
      int max = sortByTimes.size();
      List periods = new ArrayList();

      // Copies the periods in key order into a list so that each period can look at the next one
      // by index.
      Iterator i = sortByTimes.keySet().iterator();
      while (i.hasNext()) {
         String key = (String)i.next();
         DependentTimePeriod dtp = (DependentTimePeriod)sortByTimes.get(key);
         periods.add(dtp);
      }

      for (int periodIndex = 0; periodIndex < periods.size(); periodIndex++) {
         DependentTimePeriod dtp = (DependentTimePeriod)periods.get(periodIndex);

         // The period's name is the key into ttMap, whose keys are job keys, so every period is
         // expected to carry the job key of its tracking.
         Document ttDoc = (Document)ttMap.get(dtp.getName());
         String jobName = getJobName(ttDoc, jobCache, projectCache);
         DocumentLink jobLink = new DocumentLink(".", "Default", "Job", ttDoc.getValue("Job"));

         // A new line document per period. The line created before the loop is replaced on the
         // first pass.
         lineDoc = application.createDocument("DailyTrackedTime");



         lineDoc.setValue("JobName", jobName);
         lineDoc.setValue("Job", jobLink);


         // Periods without a start time show the tracking's date. Otherwise the period's own
         // string form appears under Times.
         String times = ttDoc.stringValue("Date");

         if (dtp.getStart() != null) {
            times = dtp.toString();
         }

         lineDoc.setValue("Times", times);


         // Actual hours are set only when project time counts as working time. Otherwise the line
         // shows the period but adds nothing to the day's actual hours in fillReportDocuments.
         if (projectTimeIsWorkingTime) {
            lineDoc.setValue("ActualWorkingTimeTotal[h]", dtp.getHours());
         }

         lineDoc.setValue("Note", dtp.getNote());

         sumTime += dtp.getHours();

         // break = gap between the end of this period and the start of the next one
         if (periodIndex < max - 1) {
            final double breakTime;
            final DependentTimePeriod nextDTP =
                     (DependentTimePeriod)periods.get(periodIndex + 1);

            final DateTime thisEnd = dtp.getEnd();
            final DateTime nextStart = nextDTP.getStart();

            // Both ends must be known. For example, a period ending 12:00 followed by one starting
            // 12:45 gives 2,700,000 ms, and 2,700,000 / 1000 / 3600 = 0.75 hours.
            if (thisEnd != null && nextStart != null) {

               final long breakInMsecs =
                        nextStart.getTime().getTime() - thisEnd.getTime().getTime();
               breakTime = (breakInMsecs / 1000.0 / 3600.0);

               // Only positive gaps are stored, and they go on the earlier period's line.
               // Overlapping or touching periods leave Breaks[h] empty.
               if (breakTime > 0) {
                  lineDoc.setValue("Breaks[h]", breakTime);
               }
            }
         }

         result.addDocument(lineDoc);

      }

      return result;
   }

   /**
    * Builds the display name "<top project number> - <job text>" for a tracking's job. The job
    * text is the Description, or else the job's display name. Job and project documents are loaded
    * with access control off and reused through the per-employee caches.
    */
   private String getJobName(final Document ttDoc, final Map jobCache, final Map projectCache)
   {

      // The " - " seed is the separator between project number and job text. It is returned alone
      // when the job cannot be loaded.
      String jobName = " - ";

      final String jobKey = ttDoc.stringValue("Job");

      Document jobDoc = null;
      // The job cache is keyed by job key. Only successful loads are stored, so a failed lookup is
      // retried on every later call.
      if (jobCache.containsKey(jobKey)) {
         jobDoc = (Document)jobCache.get(jobKey);
      }
      else {
         try {
            final DocumentLink jobLink = new DocumentLink(".", "Default", "Job", new Value(jobKey));
            jobLink.setAccessControl(false);
            jobDoc = application.getDocument(jobLink);
         }
         catch (AccessException ex) {
         }
         catch (DatastoreException ex) {
            application.log(ex);
         }
         if (jobDoc != null) {
            jobCache.put(jobKey, jobDoc);
         }
      }

      if (jobDoc == null) {
         return jobName;
      }


      // A Description takes precedence over the job's display name.
      if (!jobDoc.getValue("Description").isNull()) {
         jobName = jobName + jobDoc.stringValue("Description");
      }
      else {
         jobName = jobName + jobDoc.getDisplayName(false);
      }

      // A job without a Project returns " - <job text>" with no number prefix.
      if (jobDoc.getValue("Project").isNull()) {
         return jobName;
      }


      Document projectDoc = null;
      // The project cache is also keyed by job key, not by project key. It holds the top project
      // when one could be loaded, and the job's own project otherwise.
      if (projectCache.containsKey(jobKey)) {
         projectDoc = (Document)projectCache.get(jobKey);
      }
      else {
         try {
            final DocumentLink projectLink = jobDoc.documentLinkValue("Project");
            projectLink.setAccessControl(false);

            projectDoc = application.getDocument(projectLink);
         }
         catch (AccessException ex) {
         }
         catch (DatastoreException ex) {
            application.log(ex);
         }
         if (projectDoc != null) {
            // When the project has a TopProject that loads, the top project replaces it, so the
            // number shown belongs to the top of the hierarchy.
            if (!projectDoc.getValue("TopProject").isNull()) {

               Document topProjectDoc = null;

               try {
                  final DocumentLink projectLink = projectDoc.documentLinkValue("TopProject");
                  projectLink.setAccessControl(false);

                  topProjectDoc = application.getDocument(projectLink);
               }
               catch (AccessException ex) {
               }
               catch (DatastoreException ex) {
                  application.log(ex);
               }

               if (topProjectDoc != null) {
                  projectCache.put(jobKey, topProjectDoc);
                  projectDoc = topProjectDoc;
               }
               else {
                  projectCache.put(jobKey, projectDoc);
               }
            }
            else {
               projectCache.put(jobKey, projectDoc);
            }
         }
      }

      if (projectDoc == null) {
         return jobName;
      }


      // The number is prefixed to the seed. For example, top project number P100 and Description
      // Design give "P100 - Design".
      final String topProjectNumber = projectDoc.stringValue("Number");
      jobName = topProjectNumber + jobName;

      return jobName;
   }

   /**
    * Turns one day's working-time entries into lines sorted by their Times string, or by their
    * Presence when Times is null. JobName is set to the presence value. Duration counts as actual
    * hours except for spare-time compensation and planned presence, and absence types also get a
    * day count in DurationDays.
    */
   private CollectionDocument setWorkingTimeData(
            DateTime date,
            CollectionDocument workingTimes,
            double plannedHoursDay,
            boolean roundVacationToHalfDay)
   {

      SortedMap sortByTimes = new TreeMap();

      for (int wtINdex = 0; wtINdex < workingTimes
               .getDocumentCount(); wtINdex++) {
         Document wtDoc = workingTimes.getDocument(wtINdex);

         if (wtDoc.getValue("Date").compareTo((byte)0, new Value(date))) {
            String times = wtDoc.stringValue("Times");

            // An entry whose sort key equals that of an earlier entry on the same day replaces it
            // in the map, so one line is produced per distinct key.
            sortByTimes.put((times == null) ? "" + wtDoc.stringValue("Presence") : times, wtDoc);
         }
      }

      CollectionDocument result = new CollectionDocumentImpl(application);
      Iterator i = sortByTimes.values().iterator();

      while (i.hasNext()) {
         Document wtDoc = (Document)i.next();

         Document lineDoc = application.createDocument("DailyTrackedTime");

         final String presence = wtDoc.stringValue("Presence");
         lineDoc.setValue("JobName", presence);
         lineDoc.setValue("Times", wtDoc.getValue("Times"));

         // Spare-time compensation and any presence starting with the planned-present name add no
         // actual hours to the line.
         if (!presence.equals(WorkingTimeType.SPARE_TIME_COMPENSATION.toString()) &&
                  !presence.startsWith(WorkingTimeType.PRESENT_PLANNED.toString())) {

            lineDoc.setValue("ActualWorkingTimeTotal[h]", wtDoc
                     .getValue("Duration"));

         }


         lineDoc.setValue("Note", wtDoc.getValue("Note"));

         final String holiday = WorkingTimeType.HOLIDAY.toString();
         final String specialVacation = WorkingTimeType.SPECIAL_VACATION.toString();
         final String sickness = WorkingTimeType.SICKNESS.toString();
         // Holiday, sickness, half sickness and special vacation get a DurationDays value, which
         // createFooter adds up for the vacation and sickness day counts.
         if (wtDoc.stringValue("Presence").equals(holiday)
                  || wtDoc.stringValue("Presence").equals(sickness)
                  || wtDoc.stringValue("Presence").equals(WorkingTimeType.HALF_SICKNESS.toString())
                  || wtDoc.stringValue("Presence").equals(specialVacation)) {
            final double hours = wtDoc.doubleValue("Duration");

            double days = 0.0;

            final WorkingTime wtEntity = new WorkingTimeDocument(wtDoc);
            final WorkingTimeMode wtMode = wtEntity.getMode();

            // without an explicit mode, round the share of the planned day to 0, 0.5 or 1 day
            if( wtMode.equals( WorkingTimeMode.HALF_DAY ) ) {
               days = 0.5;
            } else if( wtMode.equals( WorkingTimeMode.FULL_DAY ) ) {
               days = 1.0;
            } else if( plannedHoursDay > 0.0 ) {
               // The share of the planned day is rounded to steps. With 8 planned hours, 3 hours
               // gives 0.375, which becomes 0.5; 2 hours gives 0.25, which becomes 0; 5 hours
               // gives 0.625, which becomes 1.0. With no planned hours and no explicit mode, days
               // stays 0.
               days = hours / plannedHoursDay;

               if( (days > 0.25) && (days <= 0.5) ) {
                  days = 0.5;
               } else if( days > 0.5 ) {
                  days = 1.0;
               } else {
                  days = 0.0;
               }
            }
            
            lineDoc.setValue( "DurationDays", days );

         }

         result.addDocument(lineDoc);

      }
      return result;
   }

   /**
    * Builds the two-column time-account footer for one employee. It covers planned, actual and
    * balance hours for the range, optional vacation and sickness totals, optional flex-time and
    * remaining-vacation balances at the start and end of the range, and current values. The sums
    * are read from reportData, which must end with the total line that fillReportDocuments
    * appends.
    */
   public TokenStream createFooter(
            Document employee,
            DateTime begin,
            DateTime end,
            CollectionDocument reportData,
            DailyTrackedTimeSettings settings)
   {

      de.norvovex.project.Employee employeeUtil = new de.norvovex.project.Employee(employee);
      double plannedHoursSum = 0.0;
      double actualHoursSum = 0.0;

      // The last document is the total line from fillReportDocuments, so reportData must not be
      // empty.
      Document sumLine = reportData.getDocument((reportData.getDocumentCount() - 1));

      plannedHoursSum = sumLine.doubleValue("EstimatedWorkingTimeTotal[h]");
      actualHoursSum = sumLine.doubleValue("ActualWorkingTimeTotal[h]");

      double diff = actualHoursSum - plannedHoursSum;

      double vacationTakenHours = 0.0;
      double vacationTakenDays = 0.0;

      double sicknessHours = 0.0;
      double sicknessDays = 0.0;

      // Both flex balances start from the employee's stored FlexibleTime. The start or end value
      // is reset to 0 when the last flex entry falls on or after the matching reference date, and
      // account changes are then added to it.
      double flexTimeBegin = employee.doubleValue("FlexibleTime");
      double flexTimeEnd = employee.doubleValue("FlexibleTime");

      double vacationBegin = 0.0;
      double vacationEnd = 0.0;




      DateTime endDateInclusive = new DateTime(end);



      // yesterday becomes the cutoff for the end balance. It moves back one day only when the
      // end-date setting equals "yesterday", and its time part is reset by setMidnight(false).
      final DateTime yesterday = new DateTime();
      if (settings.getEndDateSetting().equals("yesterday")) {
         yesterday.add(Calendar.DAY_OF_MONTH, -1);
      }
      yesterday.setMidnight(false);

      // An end date later than the cutoff is replaced by it, so the end balances never look beyond
      // that date.
      if (endDateInclusive.compare(yesterday) > 0) {
      endDateInclusive = yesterday;
      }

      // One day is added so that endDateInclusive serves as the exclusive bound for the flex-time
      // calculation. It is moved back one day again before the end date is printed.
      endDateInclusive.add(Calendar.DAY_OF_MONTH, 1);


      for (int i = 0; i < reportData.getDocumentCount(); i++) {
         Document lineDoc = reportData.getDocument(i);

         // Vacation totals sum the lines whose JobName equals the literal "Holyday". Sickness
         // totals sum the lines whose JobName is "Sickness" or the half-sickness value.
         final String holiday = "Holyday";
         if (lineDoc.getValue("JobName").compareTo((byte)0, new Value(holiday))) {
            vacationTakenHours += lineDoc.doubleValue("ActualWorkingTimeTotal[h]");
            vacationTakenDays += lineDoc.doubleValue("DurationDays");
         }
         if ((lineDoc.getValue("JobName").compareTo((byte)0, new Value("Sickness")))
                  || (lineDoc.getValue("JobName").compareTo((byte)0,
                           new Value(WorkingTimeType.HALF_SICKNESS.toString())))) {
            sicknessHours += lineDoc.doubleValue("ActualWorkingTimeTotal[h]");
            sicknessDays += lineDoc.doubleValue("DurationDays");
         }

      }


      Table footerInfo;

      TokenStream stream = new TokenStream();

      try {
         // Cells are written in pairs, a label and then its value, so each group of four blank
         // cells produces two empty rows.
         footerInfo = new Table(2);
         stream.write(footerInfo);

         SimpleCell cell = new SimpleCell("  ");
         stream.write(cell);
         cell = new SimpleCell("  ");
         stream.write(cell);
         cell = new SimpleCell("  ");
         stream.write(cell);
         cell = new SimpleCell("  ");
         stream.write(cell);

         cell = new SimpleCell(application.getCaption("Chart","Auswertung f\u00fcr Zeitperiode:"));
         cell.setBold(true);

         stream.write(cell);
         // The printed period is the requested begin and end, not the date capped by yesterday.
         cell = new SimpleCell(begin.getDateString() + " - " + end.getDateString());
         stream.write(cell);

         cell = new SimpleCell(application.getCaption("Chart","Soll-Stunden"));
         stream.write(cell);
         cell = new SimpleCell(StringUtils.printPrecision(plannedHoursSum, 2));
         stream.write(cell);

         cell = new SimpleCell(application.getCaption("Chart","Ist-Stunden"));
         stream.write(cell);
         cell = new SimpleCell(StringUtils.printPrecision(actualHoursSum, 2));
         stream.write(cell);

         cell = new SimpleCell(application.getCaption("Chart","Saldo"));
         stream.write(cell);
         cell = new SimpleCell(StringUtils.printPrecision(diff, 2));
         stream.write(cell);

         cell = new SimpleCell("  ");
         stream.write(cell);
         cell = new SimpleCell("  ");
         stream.write(cell);

         // The decimal places for vacation are 2 when half-day rounding is on and 1 otherwise. The
         // same rule applies to the remaining-vacation values further down.
         if( settings.getShowVacationTaken() ) {
            final int vacationDecimalPlaces;
            cell = new SimpleCell(application.getCaption("Chart","Genommener Urlaub"));
            stream.write(cell);

            if( roundVacationHalfDay == true ) {
               vacationDecimalPlaces  = 2;
            } else {
               vacationDecimalPlaces  = 1;
            }

            cell =
                     new SimpleCell(StringUtils.printPrecision(vacationTakenHours, vacationDecimalPlaces) +
                              "  " +
                              application.getCaption("Chart","(h)"));
            stream.write(cell);
            cell = new SimpleCell("  ");
            stream.write(cell);

            cell =
                     new SimpleCell(StringUtils.printPrecision(vacationTakenDays, vacationDecimalPlaces) + "  " + application.getCaption("Chart","Tag(e)"));
            stream.write(cell);
            cell = new SimpleCell("  ");
            stream.write(cell);
            cell = new SimpleCell("  ");
            stream.write(cell);
         }

         // Sickness hours and days are always printed with two decimals, whatever the rounding
         // setting is.
         if( settings.getShowSickness() ) {


            cell = new SimpleCell(application.getCaption("Chart","Krankheitstage"));
            stream.write(cell);
            cell =
                     new SimpleCell(StringUtils.printPrecision(sicknessHours, 2) +
                              "  " +
                              application.getCaption("Chart","(h)"));
            stream.write(cell);
            cell = new SimpleCell("  ");
            stream.write(cell);

            cell =
                     new SimpleCell(StringUtils.printPrecision(sicknessDays, 2) + "  " + application.getCaption("Chart","Tag(e)"));
            stream.write(cell);
            cell = new SimpleCell("  ");
            stream.write(cell);
            cell = new SimpleCell("  ");
            stream.write(cell);
         }
         // hasContractDateBegin stays true unless the old-state section finds no contract at
         // begin. In that case both balance cells show the "Does not use Contracts" caption
         // instead of numbers.
         boolean showOldState = settings.getShowOldState();
         boolean hasContractDateBegin = true;
         if (showOldState) {
            final Document contract = employeeUtil.getContract(begin);

            if (contract == null) {
               hasContractDateBegin = false;

            }
            else {
               // A last flex-time entry dated on or after begin resets the start balance to 0
               // before account changes are added.
               if (employee.dateTimeValue("DateEntryFlexibleTime") != null) {
                  final DateTime lastBooking = employee.dateTimeValue("DateEntryFlexibleTime");

                  if (lastBooking.compare(begin) >= 0) {
                     flexTimeBegin = 0.0;
                  }
               }


               // Flex-time changes up to begin are added only when the employee has a union
               // contract at end. An InvalidDateException leaves the balance without the remaining
               // changes.
               if (settings.getShowFlexTime()) {
                  Vector taChanges;
                  try {
                     if (employeeUtil.isUnionContract(end) == true) {
                        try {
                           taChanges = employeeUtil.calculateFlexibleTime(begin, true);

                           for (int i = 0; i < taChanges.size(); i++) {
                              flexTimeBegin += ((Document)taChanges.elementAt(i)).doubleValue("Amount");
                           }
                        }
                        catch (InvalidDateException ex) {}
                     }
                  }
                  catch (DatastoreException ex) {
                     application.log(ex);
                  }
               }

               Vector taChanges;

               try {
                  // The remaining vacation at begin is the sum of the Amount of every holiday
                  // account change returned for begin.
                  taChanges = employeeUtil.calculateHoliday(begin, true);

                  for (int i = 0; i < taChanges.size(); i++) {

                     vacationBegin += ((Document)taChanges.elementAt(i)).doubleValue("Amount");

                  }
               }
               catch (InvalidDateException ex) {}
               catch (DatastoreException ex) {
                  application.log(ex);
               }

            }



            // The section header and the begin date are written even when no contract exists, and
            // only the balance values change.
            cell =
                     new SimpleCell(application.getCaption("Chart","Auswertung zum Stichtag Auswertungsbeginn:"));
            cell.setBold(true);
            stream.write(cell);
            cell = new SimpleCell(begin.getDateString());
            stream.write(cell);

            if (hasContractDateBegin) {
               if (settings.getShowFlexTime()) {
                  cell = new SimpleCell(application.getCaption("Chart","Gleitzeitsaldo (alt):"));
                  stream.write(cell);
                  cell = new SimpleCell(StringUtils.printPrecision(flexTimeBegin, 2));
                  stream.write(cell);
               }

                  // The remaining-vacation line is written whether or not flex time is shown.
                  cell = new SimpleCell(application.getCaption("Chart","Resturlaub (alt):"));
                  stream.write(cell);
                  if( roundVacationHalfDay == true ) {
                     cell = new SimpleCell(StringUtils.printPrecision(vacationBegin, 2));
                  } else {
                     cell = new SimpleCell(StringUtils.printPrecision(vacationBegin, 1));
                  }
                  stream.write(cell);
            }
            else {
               if (settings.getShowFlexTime()) {
                  cell = new SimpleCell(application.getCaption("Chart","Gleitzeitsaldo (alt):"));
                  stream.write(cell);
                  cell = new SimpleCell(application.getCaption("Application","Does not use Contracts"));
                  stream.write(cell);
               }
                  cell = new SimpleCell(application.getCaption("Chart","Resturlaub (alt):"));
                  stream.write(cell);
                  cell = new SimpleCell(application.getCaption("Application","Does not use Contracts"));
                  stream.write(cell);
            }
            cell = new SimpleCell("  ");
            stream.write(cell);
            cell = new SimpleCell("  ");
            stream.write(cell);
         }

         // The end state mirrors the start state, but the flex-time calculation uses
         // endDateInclusive, the exclusive day after the capped end date, and the holiday
         // calculation uses end itself.
         boolean showNewState = settings.getShowNewState();
         boolean hasContractDateEnd = true;

         if (showNewState) {

            final Document contract = employeeUtil.getContract(end);

            if (contract == null) {
               hasContractDateEnd = false;

            }
            else {
               if (settings.getShowFlexTime()) {
                  if (employee.dateTimeValue("DateEntryFlexibleTime") != null) {
                     final DateTime lastBooking = employee.dateTimeValue("DateEntryFlexibleTime");

                     // The reset compares against the exclusive bound. For example, with a capped
                     // end of 9 March the bound is 10 March, and a last flex entry on 10 March or
                     // later resets the end balance to 0.
                     if (lastBooking.compare(endDateInclusive) >= 0) {
                        flexTimeEnd = 0.0;
                     }
                  }
               }

               Vector taChanges;

               try {
                  // Unlike the start section, the flex-time change summation here is not guarded
                  // by the show-flex-time setting, while the printing further down is.
                  if (employeeUtil.isUnionContract(end) == true) {
                     try {
                        taChanges = employeeUtil.calculateFlexibleTime(endDateInclusive, true);

                        for (int i = 0; i < taChanges.size(); i++) {
                           flexTimeEnd += ((Document)taChanges.elementAt(i)).doubleValue("Amount");
                        }
                     }
                     catch (InvalidDateException ex) {}
                  }
               }
               catch (DatastoreException ex) {
                  application.log(ex);
               }

                  try {
                  // The holiday balance at the end uses a copy of end after setMidnight(true), so
                  // end itself is left unchanged.
                  final DateTime endFullDay = new DateTime(end);
                  endFullDay.setMidnight(true);

                  taChanges = employeeUtil.calculateHoliday(endFullDay, true);

                  for (int i = 0; i < taChanges.size(); i++) {
                     vacationEnd += ((Document)taChanges.elementAt(i)).doubleValue("Amount");
                  }

                  }
                 catch (InvalidDateException ex) {}
                  catch (DatastoreException ex) {
                     application.log(ex);
                  }
            }

                  cell = new SimpleCell(application.getCaption("Chart","Auswertung zum Stichtag Auswertungsende:"));
                  cell.setBold(true);
                  stream.write(cell);

                  // Moving back one day undoes the earlier +1, so the printed date is the last
                  // included day. With end 31 March and yesterday on 9 March, the code computes
                  // with 10 March and prints 9 March.
                  endDateInclusive.add(Calendar.DAY_OF_MONTH, -1);
                  cell = new SimpleCell(endDateInclusive.getDateString());
                  stream.write(cell);

                  if (hasContractDateEnd) {
                     if (settings.getShowFlexTime()) {
                        cell = new SimpleCell(application.getCaption("Chart","Gleitzeitsaldo (neu):"));
                        stream.write(cell);
                        cell = new SimpleCell(StringUtils.printPrecision(flexTimeEnd, 2));
                        stream.write(cell);
                     }
                     cell = new SimpleCell(application.getCaption("Chart","Resturlaub (neu):"));
                     stream.write(cell);
                     if( roundVacationHalfDay == true ) {
                        cell = new SimpleCell(StringUtils.printPrecision(vacationEnd, 2));
                     } else {
                        cell = new SimpleCell(StringUtils.printPrecision(vacationEnd, 1));
                     }
                     stream.write(cell);
                  }
                  else {
                     if (settings.getShowFlexTime()) {
                        cell = new SimpleCell(application.getCaption("Chart","Gleitzeitsaldo (neu):"));
                        stream.write(cell);
                        cell = new SimpleCell(application.getCaption("Application","Does not use Contracts"));
                        stream.write(cell);
                     }
                     cell = new SimpleCell(application.getCaption("Chart","Resturlaub (neu):"));
                     stream.write(cell);
                     cell = new SimpleCell(application.getCaption("Application","Does not use Contracts"));
                     stream.write(cell);

                  }
                  cell = new SimpleCell("  ");
                  stream.write(cell);
                  cell = new SimpleCell("  ");
                  stream.write(cell);

               }

               // The current-values section is always written, headed by today's date from the
               // application's local time.
               cell =
                        new SimpleCell(application.getCaption("Chart","Aktuelle Werte zum Zeitpunkt dieser Auswertung:") +
                                 "       ");
               cell.setBold(true);

               stream.write(cell);
               cell = new SimpleCell(application.getLocalTime().now().getDateString());
               stream.write(cell);


               // With this setting, paid-off hours are summed from account changes. Otherwise the
               // employee's PayedOffTime field is used, but only when the field exists and is set.
               if( settings.getPaidOffTimeFromETAC() ) {
                  final double paidOffTime;
                  paidOffTime = getPaidOffTimeFromETAC( employee, begin, end, settings );
   
                  cell = new SimpleCell(application.getCaption("Chart","Summe ausbezahlte (h):"));
                  stream.write(cell);
                  String temp = StringUtils.printPrecision(paidOffTime, 2);
                  cell = new SimpleCell(temp);
                  stream.write(cell);


            } else if (employee.hasValue("PayedOffTime") && !employee.getValue("PayedOffTime").isNull()) {
                  // Without either source the paid-off line is left out entirely.
                  cell = new SimpleCell(application.getCaption("Chart","Summe ausbezahlte (h):"));
                  stream.write(cell);

                  String paidOffTime = "";
                  paidOffTime =
                           StringUtils.printPrecision(employee.doubleValue("PayedOffTime"), 2);
                  cell = new SimpleCell(paidOffTime);
                  stream.write(cell);
               }
               // The tracking-restriction line is always written, with an empty value when the
               // employee has none.
               cell = new SimpleCell(application.getCaption("Chart","Aktuelle R\u00fcckerfassungsgrenze"));
               String trackingRestriction = "";
               if (!employee.getValue("TrackingRestriction").isNull()) {
                  trackingRestriction = employee.stringValue("TrackingRestriction");
               }
               stream.write(cell);
                cell = new SimpleCell(trackingRestriction);
                stream.write(cell);

               // The confirmation-date line appears only when the employee document has that
               // field, and it is left empty when the field is unset.
               if (employee.hasValue("ConfirmationDate")) {
                  cell = new SimpleCell(application.getCaption("Chart","Datum letzte Genehmigung"));
                  stream.write(cell);
                  String confirmationDate = "";
                  if (!employee.getValue("ConfirmationDate").isNull()) {
                     confirmationDate = employee.stringValue("ConfirmationDate");
                  }

                  cell = new SimpleCell(confirmationDate);
                  stream.write(cell);
               }

               cell = new SimpleCell(" ");
               stream.write(cell);
               cell = new SimpleCell(" ");
               stream.write(cell);
               cell = new SimpleCell(" ");
               stream.write(cell);
               cell = new SimpleCell(" ");
               stream.write(cell);

               // Closing the table ends the footer. A FormatterException is only logged, and the
               // stream is returned with whatever was written up to that point.
               stream.close(footerInfo);

            }
            catch (FormatterException ex) {
               application.log(ex);
            }

         return stream;
      }
      /**
       * Sums the Amount of the employee's PayedOffTime account changes booked up to endDate. The
       * start is beginDate when the date-frame setting is on, and 1 January of the current year
       * otherwise.
       */
      private double getPaidOffTimeFromETAC(
               Document employee,
               DateTime beginDate,
               DateTime endDate,
               DailyTrackedTimeSettings settings)
      {

        double paidOffTime = 0.0;

         // For example, with a report range of 1 to 31 March and the setting off, the window runs
         // from 1 January of the current year to 31 March.
         final DateTime firstDayOfYear = new DateTime(application.getLocalTime().now());
         firstDayOfYear.set(Calendar.MONTH, 0);
         firstDayOfYear.set(Calendar.DATE, 1);
         firstDayOfYear.setMidnight(false);

         Query query = new Query();
         query.setAccessControl(false);
         query.setDocumentType("EmployeeTimeAccountChange");
 
         if( settings.getUseDateFrameForPaidOffTime() ) {
            query.add(Query.exp("BookingDate", ">=", new Value(beginDate)));
         } else {
            query.add(Query.exp("BookingDate", ">=", new Value(firstDayOfYear)));
         }
         query.add(Query.exp("BookingDate", "<=", new Value(endDate)));
         query.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));
         // Only changes of type PayedOffTime count, with access control disabled.
         query.add(Query.exp("EmployeeTimeAccountChangeType", "=", new Value("PayedOffTime")));
        
         final CollectionDocument tacs = application.performQuery(query);
         
        for (int i = 0; i < tacs.getDocumentCount(); i++) {
            Document tacDoc = tacs.getDocument(i);
            paidOffTime += tacDoc.doubleValue("Amount");
        }

        return paidOffTime;
      }



      /**
       * Only the source "TimeTracker" sets the flag. null and other sources leave it as it is, and
       * nothing resets it.
       */
      @Override
      public void setPerformingSource(String source)
      {

         if (source != null) {
            if (source.equals("TimeTracker")) {
               calledFromTimeTracker = true;
            }
         }
      }


      /**
       * Registers this class under the EmployeeChart category with the
       * PerformReport_DailyTrackedTime action name.
       */
      @Override
      public void registerChart()
      {

         ChartRegistry.registerChart(
         "EmployeeChart", 
         "PerformReport_DailyTrackedTime", 
         this.getClass());
      }



      public byte getType()
      {

         return 2;
      }


      /**
       * evaluate uses this name for the main per-employee report definitions.
       */
      public String getTemplateName()
      {

         return chartDocumentType;
      }


      /**
       * Returns the daily and sum templates in that order. Either entry can be null when its
       * template is absent, which is the same null result that createTemplate checks for.
       */
      @Override
      public DocumentTemplate[] createReportSamples()
      {

         final DocumentTemplate[] samples = new DocumentTemplate[2];
         samples[0] = application.getTemplate(chartDocumentType);
         samples[1] = application.getTemplate(chartDocumentTypeSum);


         return samples;
      }


      @Override
      public boolean isDesigneableReport()
      {

         return true;
      }

}
