/*
 * Builds a report table of estimated versus booked hours per project, broken down by the unit and
 * the employee behind each job. evaluate reads the filter selection and date range,
 * fillReportDocuments turns projects, jobs and time trackings into flat rows of one document type,
 * and the inherited report machinery renders those rows to files. createTemplate must have
 * registered that row type before rows are created, which the Application constructor does. Each
 * row is filled, appended and replaced by a fresh one, so the report layout is simply the order of
 * the appends.
 */
package de.norvovex.charts;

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
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.MalformedDocumentLinkException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.base.ShowSums;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Displays a report for Projects grouped by Units and employees
 */
public class ProjectDetailByUnits extends AbstractReportBasedChart {
  /**
   * Document type name used both for the row template and for every row document created in
   * fillReportDocuments.
   */
  private static final String chartDocumentType = "ProjectDetailByUnits";

  /**
   * Unlike the Application constructor, this one does not call createTemplate.
   */
  public ProjectDetailByUnits() {
  }

  /**
   * Registers the row template right after the base class receives the application, so later
   * create calls for this type find it.
   */
  public ProjectDetailByUnits(Application a) {
    super(a, ProjectDetailByUnits.chartDocumentType);
    createTemplate();
  }

  /**
   * Collects source data for the parameter document, builds the rows, applies a template and
   * renders the report into the chart output directory. Always returns true; rendering failures
   * show up only as result being marked invalid with the exception message.
   */
  public boolean evaluate(Document parameter, ChartResult result) {
    Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

    // The filter is built from the Empty.xml chart configuration; its source data maps document
    // type names such as Project and Unit to the selected documents.
    ChartInputDataFilter filter = new ChartInputDataFilter(application, new Filter(
        application), application.getServerConfig().fullname("./config/charts/Empty.xml"));
    Hashtable data = filter.getSourceData(parameter);

    // Start and End bound the time tracking dates, both ends included, in fillReportDocuments.
    DateTime begin = parameter.dateTimeValue("Start");
    DateTime end = parameter.dateTimeValue("End");

    CollectionDocument projects = (CollectionDocument) data.get("Project");
    // Without chosen projects (e.g. employees or units chosen), all projects are reported.
    if (projects == null) {
      Query q = new Query();
      q.setDocumentType("Project");
      projects = application.performQuery(q);
    }
    // Selected units become a list of link values so fillReportDocuments can test membership with
    // contains; an empty list means no unit restriction.
    CollectionDocument units = (CollectionDocument) data.get("Unit");
    Collection selectedUnits = new ValueListImpl(application);
    if (units != null) {
      for (int unitIndex = 0; unitIndex < units.getDocumentCount(); unitIndex++) {
        selectedUnits
            .add(new Value(new DocumentLink(units.getDocument(unitIndex))));
      }
    }

    CollectionDocument reportData = fillReportDocuments(projects, selectedUnits, begin, end);

    ReportDefinition reportDefinition = getReportDefinition(ProjectDetailByUnits.chartDocumentType,
        parameter);
    // Totals are switched off because fillReportDocuments writes its own sum rows for employees,
    // units and projects.
    reportDefinition.setShowTotals(ShowSums.NONE);
    // The template is taken from the first row; with no rows the definition keeps whatever
    // template getReportDefinition supplied.
    if (reportData.getDocumentCount() > 0) {
      Document line = reportData.getDocument(0);
      DocumentTemplate template = line.getTemplate();
      // createChartTemplate builds a template from the row document itself when the row carries
      // none.
      if (template == null) {
        template = createChartTemplate(line);
      }
      reportDefinition.setTemplate(template);
    }

    // The Display parameter selects the output format code passed to Report.
    byte format = Report.outputFormat(parameter.stringValue("Display"));

    // Index 0 is the directory the generated files are written to.
    String fileNames[] = application.getDownloadableDirectories("./charts", "$charts", true);
    String outputDirectory = fileNames[0];
    String downloadDirectory = fileNames[1];

    // The URL base comes from the servlet when running as one, otherwise from the ApplicationURL
    // system property.
    String urlBase = null;
    if (application instanceof ServletApplication) {
      urlBase = ((ServletApplication) application).getServletURL();
    } else {
      urlBase = "" + application.getSystemProperty("ApplicationURL");
    }

    try {
      Report report = Report.createReport(reportDefinition, reportData, format, urlBase,
          parameter);
      // The footer is rebuilt: default parameter information first, then the evaluated content of
      // any footer the definition already had, and the combined stream replaces the original
      // footer.
      TokenStream parameterInfo = new TokenStream();
      ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
      Block reportFooter = report.getReportFooter();
      if (reportFooter != null) {
        reportFooter.evaluate(null).flush(parameterInfo);
      }
      report.setReportFooter(parameterInfo);
      // Generated files are attached to the result.
      result.addFiles(report.generate(outputDirectory));
    } catch (ParseException ex) {
      application.log(ex);
      result.setValid(false);
      result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
    } catch (ApplicationException ex) {
      application.log(ex);
      result.setValid(false);
      result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
    } catch (IOException ex) {
      application.log(ex);
      result.setValid(false);
      result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
    } catch (BaseException ex) {
      application.log(ex);
      result.setValid(false);
      result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
    }

    return true;
  }

  /**
   * Registers the row document type in the current datastore unless a template of that name
   * already exists. Employee and Date are STRING fields because they also carry captions, project
   * names, unit names and formatted dates; Estimated and Actual hold durations. A
   * DuplicateValueException from adding the template is only logged.
   */
  public void createTemplate() {
    DocumentTemplate template = application.getTemplate(ProjectDetailByUnits.chartDocumentType);
    if (template == null) {
      try {

        DocumentHelper dh = new DocumentHelper();
        dh.put("DocumentType=" + ProjectDetailByUnits.chartDocumentType);
        dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");
        dh.put("FieldName=Date IsKey=0 Type=STRING Descriptive=0");
        dh.put("FieldName=Estimated IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh.put("FieldName=Actual IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh.put("FieldName=Note IsKey=0 Type=STRING Descriptive=0");
        Document templateDocument = dh.getDocument(application);

        application.getCurrentDatastore().getTemplateContainer().add(
            createChartTemplate(templateDocument));
      } catch (DuplicateValueException ex) {
        application.log(ex);
      }
    }
  }

  /**
   * Returns flat rows for each project: a project heading, then per unit its employees with one
   * row per time tracking, employee sums and a unit sum, and finally a project sum. Projects with
   * neither estimated time nor booked time in the range produce no rows. A non-empty selectedUnits
   * limits which units are printed.
   */
  protected CollectionDocument fillReportDocuments(CollectionDocument projects,
      Collection selectedUnits, DateTime begin, DateTime end) {
    CollectionDocument result = new CollectionDocumentImpl(application);
    // line is the row currently being filled; after each addDocument a new instance is created so
    // the next row starts empty.
    Document line = (Document) application.create(ProjectDetailByUnits.chartDocumentType);

    // Maps a unit link to the links of employees placed in that unit. It is created once and keeps
    // growing across all projects, while the maps below are rebuilt for each project.
    Hashtable employeesForUnitHT = new Hashtable();

    for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {
      // employeeTTMap = Key: EmployeeLink as string Value: CollectionDocument with a list of
      // TimeTrackings
      TreeMap employeeTTMap = new TreeMap();
      // Maps an employee link string to the summed EstimatedTime of that employee's jobs in this
      // project; for example, jobs estimated at 5 and 3 for the same employee leave 8.
      TreeMap employeeTimeMap = new TreeMap();
      double projectSumEstimated = 0;
      double projectSumActual = 0;

      Document project = projects.getDocument(projectIndex);
      Project projectUtil = new Project(project);
      CollectionDocument jobs = projectUtil.getJobs(true, true);

      // get timetrackings and summedEstimated for employee for jobs
      Collection units = new ValueListImpl(application);
      for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {
        Document job = jobs.getDocument(jobIndex);

        Query qTimeTracking = new Query();
        qTimeTracking.setDocumentType("TimeTracking");
        qTimeTracking.setSpecialProperty("SQL_LoadAll", new Value(true));
        // Trackings are matched by the job's Job value and by dates from begin to end inclusive.
        qTimeTracking.add(Query.exp("Job", "=", job.getValue("Job")));
        qTimeTracking.add(Query.exp("Date", ">=", new Value(begin)));
        qTimeTracking.add(Query.exp("Date", "<=", new Value(end)));
        CollectionDocument resultTimeTrackings = (CollectionDocument) application
            .performQuery(qTimeTracking);

        // All trackings of a job are attributed to the job's Employee, not to any person field of
        // the tracking itself.
        DocumentLink employeeLink = job.documentLinkValue("Employee");

        for (int ttIndex = 0; ttIndex < resultTimeTrackings.getDocumentCount(); ttIndex++) {
          Document timeTracking = resultTimeTrackings.getDocument(ttIndex);
          CollectionDocument timeTrackings = new CollectionDocumentImpl(application);
          // Trackings with zero Time are dropped, so an employee whose only entries are zero
          // counts as having no trackings.
          if (timeTracking.doubleValue("Time") != 0.0) {
            // Each employee gets one collection that accumulates trackings across all of the
            // project's jobs.
            if (!employeeTTMap.containsKey(employeeLink.toString()) || employeeTTMap.isEmpty()) {
              timeTrackings = new CollectionDocumentImpl(application);
            } else {
              timeTrackings = (CollectionDocument) employeeTTMap.get(employeeLink.toString());
            }
            timeTrackings.addDocument(timeTracking);
            employeeTTMap.put(employeeLink.toString(), timeTrackings);
          }
        }
        Value estimated = job.getValue("EstimatedTime");
        // An employee is recorded only when this job has a positive estimate or the employee
        // already has trackings from this or an earlier job; the estimate is added to any earlier
        // sum.
        if (estimated.doubleValue() > 0.0 || employeeTTMap.containsKey(employeeLink.toString())) {
          if (employeeTimeMap.containsKey(employeeLink.toString())) {
            Value oldEstimated = (Value) employeeTimeMap.get(employeeLink.toString());
            estimated = new Value(oldEstimated.doubleValue() + estimated.doubleValue());
          }
          employeeTimeMap.put(employeeLink.toString(), estimated);
        }
      } // for JobIndex

      // Nothing is printed for the project unless some employee qualified above.
      if (!employeeTimeMap.isEmpty()) {

        Iterator iterator = employeeTimeMap.keySet().iterator();
        // get units for the employees in the jobs
        while (iterator.hasNext()) {
          String employeeKey = (String) iterator.next();

          try {
            // The key is the link's string form, turned back into a link to load the employee.
            Document employee = application.getDocument(new DocumentLink(employeeKey));
            Collection employeeUnits = employee.collectionValue("Unit");

            // Only the first entry of the employee's Unit collection is used; employees without a
            // unit never reach the unit lists and so never appear in the report.
            if (employeeUnits.size() > 0) {
              DocumentLink unitLink = employeeUnits.get(0).documentLinkValue();

              // With a unit selection only selected units are printed, but the unit-to-employee
              // map below is still filled for every unit.
              if (selectedUnits.size() > 0) {
                if (selectedUnits.contains(new Value(unitLink))
                    && !units.contains(new Value(unitLink))) {
                  units.add(new Value(unitLink));
                }
              } else {
                if (!units.contains(new Value(unitLink))) {
                  units.add(new Value(unitLink));
                }
              }

              // units->employees MAP
              Collection employeesForUnit = new ValueListImpl(application);
              if (employeesForUnitHT.containsKey(unitLink)) {
                employeesForUnit = (Collection) employeesForUnitHT.get(unitLink);
              }
              employeesForUnit.add(new Value(new DocumentLink(employee)));
              employeesForUnitHT.put(unitLink, employeesForUnit);
            }
          } catch (AccessException ex) {
            // Failures go to the application handler and this employee is skipped.
            application.handleException(ex);
          } catch (DatastoreException ex) {
            application.handleException(ex);
          } catch (MalformedDocumentLinkException ex) {
            application.handleException(ex);
          }
        }

        // Sorting fixes the order in which units are examined below.
        units.sort(); // sort units

        // unitMap maps a unit link string to a map of employee key to that employee's trackings;
        // employeeNoTT holds estimates of employees without trackings and is shared by all units
        // of this project.
        TreeMap unitMap = new TreeMap();
        TreeMap employeeNoTT = new TreeMap();

        // get employees per unit
        Collection alreadyInsertedEmployees = new ValueListImpl(application);
        for (int unitIndex = 0; unitIndex < units.size(); unitIndex++) {
          DocumentLink unitLink = units.get(unitIndex).documentLinkValue();
          TreeMap employeeTTMapNew = new TreeMap();

          iterator = employeeTimeMap.keySet().iterator();
          while (iterator.hasNext()) {
            String employeeKey = (String) iterator.next();

            if (!alreadyInsertedEmployees.contains(new Value(employeeKey))) {
              try {
                application.getDocument(unitLink);
                Collection employeesInUnit = new ValueListImpl(application);
                if (employeesForUnitHT.containsKey(unitLink)) {
                  employeesInUnit = (Collection) employeesForUnitHT.get(unitLink);
                }

                // Only employees mapped to this unit are assigned here.
                if (employeesInUnit.contains(new Value(new DocumentLink(employeeKey)))) {
                  // employee in TimeTrackings
                  if (employeeTTMap.containsKey(employeeKey)) {
                    employeeTTMapNew.put(employeeKey, employeeTTMap.get(employeeKey));
                  }
                  // employee without TimeTrackings
                  else if (employeeTimeMap.containsKey(employeeKey)) {
                    employeeNoTT.put(employeeKey, employeeTimeMap.get(employeeKey));
                  }
                  alreadyInsertedEmployees.add(new Value(employeeKey));
                }

              } catch (AccessException ex) {
                application.handleException(ex);
              } catch (DatastoreException ex) {
                application.handleException(ex);
              }
            }
          }
          // A unit with tracked employees keeps them; otherwise it gets an empty employee map, but
          // only when some employee without trackings has been collected so far in this project,
          // so their estimate rows can be printed under it.
          if (!employeeTTMapNew.isEmpty()) {
            // only add UNITS with employees in TimeTrackings
            unitMap.put(unitLink.toString(), employeeTTMapNew);
          } else if (!employeeNoTT.isEmpty()) {
            // only add Units with employees NOT in TimeTrackings
            unitMap.put(unitLink.toString(), new TreeMap());
          }
        } // for UnitIndex

        // PRINT PROJECTS
        line.setValue("Employee", new Value(application.getCaption("Chart", "Project") + ":"));
        line.setValue("Date", new Value(project.getDisplayName(false)));
        result.addDocument(line);
        line = (Document) application.create(ProjectDetailByUnits.chartDocumentType);
        result.addDocument((Document) application.create(ProjectDetailByUnits.chartDocumentType));

        // PRINT UNITS
        Iterator iteratorUnit = unitMap.keySet().iterator();
        while (iteratorUnit.hasNext()) {
          double totalActual = 0.0;
          double totalEstimated = 0.0;

          String unitMapKey = (String) iteratorUnit.next();
          // Starts as an empty document so the unit sum row can still be written if loading fails.
          Document unit = new DocumentImpl(application);
          Collection employeesInUnit = new ValueListImpl(application);

          try {
            unit = application.getDocument(new DocumentLink(unitMapKey));
            // The lookup uses a link rebuilt from the loaded unit, matching the DocumentLink keys
            // stored earlier.
            if (employeesForUnitHT.containsKey(new DocumentLink(unit))) {
              employeesInUnit = (Collection) employeesForUnitHT.get(new DocumentLink(unit));
            }
            // Unit heading row with the unit's Unit value in the Date column, then a blank row.
            line.setValue("Employee", new Value(application.getCaption("Chart", "leistende Unit")
                + ":"));
            line.setValue("Date", unit.getValue("Unit"));
            result.addDocument(line);
            line = (Document) application.create(ProjectDetailByUnits.chartDocumentType);
            result
                .addDocument((Document) application.create(ProjectDetailByUnits.chartDocumentType));
          } catch (AccessException ex) {
            application.handleException(ex);
          } catch (DatastoreException ex) {
            application.handleException(ex);
          } catch (MalformedDocumentLinkException ex) {
            application.handleException(ex);
          }

          // PRINT EMPLOYEES
          line.setValue("Employee", new Value(application.getCaption("Chart", "Employee") + ":"));
          result.addDocument(line);
          line = (Document) application.create(ProjectDetailByUnits.chartDocumentType);

          // Empty for units added only for employees without trackings, in which case the loop
          // below prints nothing.
          TreeMap employeesMap = (TreeMap) unitMap.get(unitMapKey);

          Iterator iteratorEmployee = employeesMap.keySet().iterator();
          while (iteratorEmployee.hasNext()) {
            String employeeKey = (String) iteratorEmployee.next();

            // employeeName stays empty if loading fails, so the sum row then shows only the Sum
            // caption.
            String employeeName = "";
            try {
              Document employee = application.getDocument(new DocumentLink(employeeKey));
              String employeeFirstName = "";
              if (!employee.getValue("FirstName").isNull()) {
                employeeFirstName = employee.stringValue("FirstName") + " ";
              }
              employeeName = employeeFirstName + employee.stringValue("Name") + ":";

              // The name is set on the current row, so it appears only on the employee's first
              // date row; later rows start fresh and leave the column empty.
              line.setValue("Employee", new Value(employeeName));
            } catch (AccessException ex) {
              application.handleException(ex);
            } catch (DatastoreException ex) {
              application.handleException(ex);
            } catch (MalformedDocumentLinkException ex) {
              application.handleException(ex);
            }

            // Sort TimeTrackings by Date
            CollectionDocument resultTimeTrackings = (CollectionDocument) employeesMap
                .get(employeeKey);
            // Groups trackings by the numeric time value of their date written as a string;
            // trackings at the same instant share one bucket and keep their query order, and the
            // TreeMap orders buckets by these string keys.
            TreeMap sortedTTs = new TreeMap();
            for (int ttIndex = 0; ttIndex < resultTimeTrackings.getDocumentCount(); ttIndex++) {
              Document timeTracking = resultTimeTrackings.getDocument(ttIndex);
              String ttKey = "" + timeTracking.dateTimeValue("Date").getTime().getTime();
              CollectionDocument tts = new CollectionDocumentImpl(application);
              if (sortedTTs.containsKey(ttKey)) {
                tts = (CollectionDocument) sortedTTs.get(ttKey);
              }
              tts.addDocument(timeTracking);
              sortedTTs.put(ttKey, tts);
            }

            double sumActual = 0.0;

            // print every sorted TimeTracking for TreeBranch DATE
            Iterator ttIterator = sortedTTs.values().iterator();
            while (ttIterator.hasNext()) {
              CollectionDocument timeTrackings = (CollectionDocument) ttIterator.next();

              for (int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++) {
                Document timeTracking = timeTrackings.getDocument(ttIndex);

                // One row per tracking with formatted date, booked Time and Note; the times are
                // summed for the employee sum row.
                line.setValue("Date", new Value(timeTracking.dateTimeValue("Date").getDateString()));
                line.setValue("Actual", new Value(timeTracking.doubleValue("Time")));
                line.setValue("Note", new Value(timeTracking.stringValue("Note")));
                result.addDocument(line);
                line = (Document) application.create(ProjectDetailByUnits.chartDocumentType);
                sumActual += timeTracking.doubleValue("Time");
              }
            }

            // SUM EMPLOYEES
            Value estimatedTime = (Value) employeeTimeMap.get(employeeKey);
            // Employee sum row labelled with the Sum caption and the name, carrying the summed
            // estimate and booked time.
            line.setValue("Employee", new Value(application.getCaption("Chart", "Sum") + " "
                + employeeName));
            line.setValue("Estimated", estimatedTime);
            line.setValue("Actual", new Value(sumActual));
            result.addDocument(line);
            line = (Document) application.create(ProjectDetailByUnits.chartDocumentType);

            // Unit totals accumulate per employee; employees with estimates 8 and 2 and bookings 6
            // and 3 give a unit total of 10 estimated and 9 actual.
            totalEstimated += estimatedTime.doubleValue();
            totalActual += sumActual;

          } // employeesMap

          // Employees without trackings get only a sum row, and only under units whose employee
          // list contains them.
          Iterator iteratorNoTT = employeeNoTT.keySet().iterator();
          while (iteratorNoTT.hasNext()) {
            String employeeNoTTKey = (String) iteratorNoTT.next();

            try {
              if (employeesInUnit.contains(new Value(new DocumentLink(employeeNoTTKey)))) {
                String employeeName = "";
                Document employee = application.getDocument(new DocumentLink(employeeNoTTKey));
                String employeeFirstName = "";
                if (!employee.getValue("FirstName").isNull()) {
                  employeeFirstName = employee.stringValue("FirstName") + " ";
                }
                employeeName = employeeFirstName + employee.stringValue("Name") + ":";

                line.setValue("Employee", new Value(employeeName));

                Value estimatedTime = (Value) employeeTimeMap.get(employeeNoTTKey);
                line.setValue("Employee", new Value(application.getCaption("Chart", "Sum") + " "
                    + employeeName));
                line.setValue("Estimated", estimatedTime);
                // The row is added only for a positive estimate, yet the estimate still goes into
                // the unit total; a fresh row is created either way.
                if (estimatedTime.doubleValue() > 0.0) {
                  result.addDocument(line);
                }
                line = (Document) application.create(ProjectDetailByUnits.chartDocumentType);

                totalEstimated += estimatedTime.doubleValue();
              }
            } catch (AccessException ex) {
              application.handleException(ex);
            } catch (DatastoreException ex) {
              application.handleException(ex);
            } catch (MalformedDocumentLinkException ex) {
              application.handleException(ex);
            }
          }

          // A blank row, the unit sum row with the unit name, and another blank row close each
          // unit.
          result.addDocument((Document) application.create(ProjectDetailByUnits.chartDocumentType));
          line.setValue("Employee", new Value(application.getCaption("Chart", "Sum") + " Unit"));
          line.setValue("Date", unit.getValue("Unit"));
          line.setValue("Estimated", new Value(totalEstimated));
          line.setValue("Actual", new Value(totalActual));
          result.addDocument(line);
          line = (Document) application.create(ProjectDetailByUnits.chartDocumentType);
          result.addDocument((Document) application.create(ProjectDetailByUnits.chartDocumentType));

          // Unit totals roll up into the project sums.
          projectSumEstimated += totalEstimated;
          projectSumActual += totalActual;
        } // unitMap

        // Project sum row with the project name in the Date column.
        line.setValue("Employee", new Value(application.getCaption("Chart", "Sum") + " "
            + application.getCaption("Chart", "Project")));
        line.setValue("Date", new Value(project.getDisplayName(false)));
        line.setValue("Estimated", new Value(projectSumEstimated));
        line.setValue("Actual", new Value(projectSumActual));
        result.addDocument(line);
        line = (Document) application.create(ProjectDetailByUnits.chartDocumentType);
        // A trailing blank row separates projects only when more than one project is reported.
        if (projects.getDocumentCount() > 1) {
          result.addDocument((Document) application.create(ProjectDetailByUnits.chartDocumentType));
        }
      }
    }
    return result;
  }

  @Override
  public void registerChart() {
    // Registers this class with the chart registry under the CostCenterChart group and the
    // PerformProjectDetailByUnits name.
    ChartRegistry.registerChart("CostCenterChart", "PerformProjectDetailByUnits", this.getClass());
  }

  public byte getType() {
    return 2;
  }

  /**
   * Returns the document template of the report
   */
  @Override
  public DocumentTemplate[] createReportSamples() {
    // The single sample is the row template registered by createTemplate, or null if none is
    // registered.
    DocumentTemplate[] samples = new DocumentTemplate[1];
    samples[0] = application.getTemplate(ProjectDetailByUnits.chartDocumentType);
    return samples;
  }

  @Override
  public boolean isDesigneableReport() {
    return true;
  }

}
