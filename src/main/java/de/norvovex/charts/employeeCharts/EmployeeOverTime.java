/*
 * Builds a month-by-month flexible-time report for one or more employees and hands it to the
 * report engine. evaluate filters the source data by the request parameters, passes the employee
 * collection and the Start and End dates to fillReportDocuments, and turns the resulting line
 * documents into report files, using the first line as the report template. fillReportDocuments
 * works out, for each employee and calendar month, the target time, the booked working time, the
 * overtime above each contract's MaxOverTime split into 25, 50 and 75 bonus bands, and a running
 * balance carried from one month into the next. The constructor that takes an application
 * registers the line document type through createTemplate, and that has to happen before any line
 * document is created.
 */
package de.norvovex.charts.employeeCharts;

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
import com.infodesire.v20.document.Collection;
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
import de.norvovex.charts.ProjectStructureChartFilter;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.InvalidDateException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class EmployeeOverTime extends AbstractReportBasedChart {
  /**
   * Used as the document type of every report line and passed to the superclass; createTemplate
   * looks up and stores the template under the same literal, so the two have to stay equal.
   */
  private static final String chartDocumentType = "EmployeeOverTime";

  /**
   * For Compiler
   */
  public EmployeeOverTime() {
    // Runs no createTemplate, so the line document type is not registered by this constructor.
    super();
  }

  public EmployeeOverTime(Application application) {
    super(application, EmployeeOverTime.chartDocumentType);
    // Registers the line document type now, because fillReportDocuments and createReportSamples
    // create documents of that type through application.create.
    createTemplate();
  }

  public boolean evaluate(Document parameters, ChartResult result) {

    Projectile projectile = (Projectile) application.getData("Projectile");
    // Source data is selected through the project-structure filter, and only the "Employee" entry
    // of the returned Hashtable is read below.
    ChartInputDataFilter filter = new ChartInputDataFilter(application, new ProjectStructureChartFilter(application),
        application.fullname("./config/charts/Empty.xml"));
    Hashtable data = filter.getSourceData(parameters);

    // Only the month and year of these dates matter, because fillReportDocuments widens the range
    // to whole calendar months.
    DateTime begin = parameters.dateTimeValue("Start");
    DateTime end = parameters.dateTimeValue("End");

    CollectionDocument employees = (CollectionDocument) data.get("Employee");

    CollectionDocument reportData = fillReportDocuments(employees, begin, end);

    ReportDefinition reportDefinition = getReportDefinition("EmployeeOverTime");
    
    // The first generated line becomes the report template; when several employees are selected
    // this is the name heading line. With no lines, the definition keeps its own template.
    if (reportData.getDocumentCount() > 0) {
      Document line = reportData.getDocument(0);
      reportDefinition.setTemplate(line);
    }

    byte format = Report.outputFormat(parameters.stringValue("Display"));

    // Index 0 is the directory the report files are written to and index 1 is the matching
    // download location.
    String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
    String outputDirectory = fileNames[0];
    String downloadDirectory = fileNames[1];

    String urlBase = null;

    // Links in the report are based on the servlet URL when running in a servlet, otherwise on the
    // ApplicationURL system property.
    if (application instanceof ServletApplication) {
      urlBase = ((ServletApplication) application).getServletURL();
    } else {
      // The concatenation turns the property into a String, and a null property becomes the text
      // "null".
      urlBase = "" + application.getSystemProperty("ApplicationURL");
    }

    try {
      Report report = Report.createReport(reportDefinition, reportData, format, urlBase);
      // The footer is rebuilt as the default parameter description followed by whatever the
      // definition's own footer evaluates to, so the chosen parameters come first in it.
      TokenStream parameterInfo = new TokenStream();
      ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
      Block reportFooter = report.getReportFooter();
      if(reportFooter != null) {
        reportFooter.evaluate(null).flush(parameterInfo);
      }
      report.setReportFooter(parameterInfo);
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

    // Returns true even after a failure; success or failure is reported only through
    // result.setValid.
    return true;
  } // EOF evaluate

  /**
   * Defines the line document type only if the application has no template under this name, so
   * later instances reuse the first definition. Month is a string label, and every other field is
   * a FLOAT duration that fillReportDocuments writes. The template is bound to the template
   * datastore and stored there. A DuplicateValueException is only logged, and in that case the
   * template may stay unregistered.
   */
  public void createTemplate() {
    Document template = application.getTemplate("EmployeeOverTime");
    if (template == null) {
      try {
        DocumentHelper dh = new DocumentHelper();

        dh.put("DocumentType=EmployeeOverTime");
        dh.put("FieldName=Month IsKey=0 Type=STRING Descriptive=0");
        dh.put("FieldName=OldTotal IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh.put("FieldName=Estimated IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh.put("FieldName=Actual IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh.put("FieldName=SubTotal IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh.put("FieldName=OverTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh.put("FieldName=percent25 IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh.put("FieldName=percent50 IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh.put("FieldName=percent75 IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh.put("FieldName=NewTotal IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");

        template = dh.getDocument(application);

        template.setDatastore(application.getCurrentDatastore().getTemplateDatastore().getDatastore());
        application.getCurrentDatastore().getTemplateDatastore().put("EmployeeOverTime", template);

      } catch (DuplicateValueException ex) {
        application.log(ex);
      }
    }
  }

  /**
   * Returns the report lines in employee order, one line per month. When more than one employee is
   * given, each employee's block starts with a heading line and every block except the last ends
   * with an empty separator line. Each employee is computed independently, starting from the
   * flexible-time balance at the first day of the first month.
   */
  protected CollectionDocument fillReportDocuments(CollectionDocument employees, DateTime chartBegin, DateTime chartEnd) {
    CollectionDocument result = new CollectionDocumentImpl(application);

    // line is the document being filled. After each addDocument a fresh one is created so an added
    // line is never written again; the one created last is never added.
    Document line = application.create(EmployeeOverTime.chartDocumentType);

    for(int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++) {
      Document employee = employees.getDocument(employeeIndex);
      Employee employeeUtil = projectile.createEmployee(employee);
      

    // Calendar months are zero-based, so January is 0 and December is 11.
    int beginMonth = chartBegin.get(Calendar.MONTH);
    int beginYear = chartBegin.get(Calendar.YEAR);
    int endMonth = chartEnd.get(Calendar.MONTH);
    int endYear = chartEnd.get(Calendar.YEAR);

    // The range starts on the first day of Start's month, whatever day Start itself falls on.
    DateTime begin = new DateTime(beginYear, beginMonth, 1, 0, 0, 0, 0);
    // day 0 of the following month, i.e. the last day of the end month
    DateTime end = new DateTime(endYear, endMonth + 1, 0, 0, 0, 0, 0);

    // All of the employee's working times in the whole range are fetched once here. The per-month
    // and per-contract sums below filter this collection in memory instead of querying again.
    Query queryWorkingTime = new Query();
    queryWorkingTime.setDocumentType("WorkingTime");
    queryWorkingTime.add(Query.exp("Employee", "->", new Value(new DocumentLink(employee))));
    queryWorkingTime.add(Query.exp("Date", ">=", new Value(begin)));
    queryWorkingTime.add(Query.exp("Date", "<=", new Value(end)));

    CollectionDocument resultQueryWorkingTime = application.performQuery(queryWorkingTime);
    // With several employees, a heading line holds "FirstName Name:" in the Month column. A
    // missing first name leaves only the last name and the colon, and a missing last name leaves
    // the first name, a space and the colon.
    if(employees.getDocumentCount() > 1) {
      String employeeFirstName = "";
      if(!employee.getValue("FirstName").isNull()) {
        employeeFirstName = employee.stringValue("FirstName") + " ";
      }
      String employeeLastName = "";
      if(!employee.getValue("Name").isNull()) {
        employeeLastName = employee.stringValue("Name");
      }
      String employeeName = employeeFirstName + employeeLastName + ":";
      line.setValue("Month", new Value(employeeName));
      result.addDocument(line);
      line = application.create(EmployeeOverTime.chartDocumentType);
    }

    // The starting balance is the sum of the Amount of every time-account change that
    // calculateFlexibleTime returns up to the first day of the range. If that call fails, the
    // exception goes to handleException and the balance stays at whatever was summed, which is 0
    // when the call fails outright.
    double flexibleTime = 0;
    DateTime endCalculateDate = new DateTime(begin);
    try {
      Vector timeAccountChanges = employeeUtil.calculateFlexibleTime(endCalculateDate, true);
      for (int i = 0; i < timeAccountChanges.size(); i++) {
        Document timeAccountChange = (Document) timeAccountChanges.elementAt(i);
        flexibleTime += timeAccountChange.doubleValue("Amount");
      }
    } catch (InvalidDateException ex) {
      application.handleException(ex);
    } catch (DatastoreException ex) {
      application.handleException(ex);
    }

    double oldTotal = flexibleTime;

    // Counts the months inclusively. Example: November (10) to February of the next year (1) gives
    // (1 - 10) + 1 = -8, plus 12 * 1 = 4 months. If End's month lies before Start's in the same
    // year, the count is 0 or less and no month lines are produced.
    int monthCount = (endMonth - beginMonth) + 1;
    if((endYear - beginYear) > 0) {
      monthCount += 12 * (endYear - beginYear);
    }

    for(int monthIndex = 0; monthIndex < monthCount; monthIndex++) {
      // Both dates start from the first month of the range and are moved by monthIndex, so
      // DateTime.add handles the step into the next year. actualEnd is the first of the following
      // month minus one day, which is the last day of this month.
      DateTime actualBegin = new DateTime(beginYear, beginMonth, 1, 0, 0, 0, 0);
      DateTime actualEnd = new DateTime(beginYear, beginMonth, 1, 0, 0, 0, 0);
      actualBegin.add(Calendar.MONTH, monthIndex);
      actualEnd.add(Calendar.MONTH, monthIndex + 1);
      actualEnd.add(Calendar.DAY_OF_MONTH, -1);

      String monthString = "";
      int monthOfYear = actualBegin.get(Calendar.MONTH);

      // The English month name serves only as input to getCaption, together with
      // "Value.MonthName", which supplies the displayed name.
      switch(monthOfYear) {
      case Calendar.JANUARY:
        monthString = "January";
        break;
      case Calendar.FEBRUARY:
        monthString = "February";
        break;
      case Calendar.MARCH:
        monthString = "March";
        break;
      case Calendar.APRIL:
        monthString = "April";
        break;
      case Calendar.MAY:
        monthString = "May";
        break;
      case Calendar.JUNE:
        monthString = "June";
        break;
      case Calendar.JULY:
        monthString = "July";
        break;
      case Calendar.AUGUST:
        monthString = "August";
        break;
      case Calendar.SEPTEMBER:
        monthString = "September";
        break;
      case Calendar.OCTOBER:
        monthString = "October";
        break;
      case Calendar.NOVEMBER:
        monthString = "November";
        break;
      case Calendar.DECEMBER:
        monthString = "December";
        break;
      default:
        monthString = "unknown month";
        break;
      }

      int actualYear = actualBegin.get(Calendar.YEAR);
      monthString = application.getCaption("Value.MonthName", monthString);
      line.setValue("Month", new Value(monthString + " " + actualYear));
      // OldTotal is the balance carried over from the previous month; in the first month it is the
      // starting balance.
      line.setValue("OldTotal", new Value(oldTotal));

      double estimated = 0;
      // The target time is summed day by day from the first to the last day of the month,
      // inclusive. A day whose lookup fails goes to handleException and adds nothing.
      DateTime currentDate = new DateTime(actualBegin);

      while (currentDate.compare(actualEnd) <= 0) {

        try {
          estimated += employeeUtil.getEstimatedWorkingTime(currentDate);
        } catch (DatastoreException ex) {
          application.handleException(ex);
        }

        currentDate.add(Calendar.DAY_OF_MONTH, 1);
      }

      line.setValue("Estimated", new Value(estimated));

      // suche die Vertraege, in denen fuer den betreffenden Monat
      // Arbeitszeiten in FlexibleTime umgewandelt werden
      CollectionDocument contracts = new CollectionDocumentImpl(application);
      // Collects the contracts that overlap this month. contractsBegin starts at the month's last
      // day and contractsEnd at its first day, so after the loop they hold the earliest begin and
      // the latest end among the collected contracts.
      Collection contractLinks = employee.collectionValue("Contracts");
      DateTime contractsBegin = new DateTime(actualEnd);
      DateTime contractsEnd = new DateTime(actualBegin);

      for (int contractIndex = 0; contractIndex < contractLinks.size(); contractIndex++) {
        DocumentLink contractLink = contractLinks.get(contractIndex).documentLinkValue();
        try {
          // A contract that can't be read or isn't found is skipped without notice by the empty
          // handlers below. A contract without ContractBegin counts as starting on the first of
          // the month.
          Document contract = application.getDocument(contractLink);
          DateTime contractBegin = contract.dateTimeValue("ContractBegin");
          if (contractBegin == null) {
            contractBegin = new DateTime(actualBegin);
          }
          DateTime contractEnd = contract.dateTimeValue("ContractEnd");
          // A contract with an end date is taken when it starts on or before the month's last day
          // and ends on or after its first day.
          if (contractEnd != null) {
            if (contractBegin.compare(actualEnd) <= 0
                && contractEnd.compare(actualBegin) >= 0) {
              contracts.addDocument(contract);
              if (contractBegin.compare(contractsBegin) < 0) {
                contractsBegin = new DateTime(contractBegin);
              }
              if (contractEnd.compare(contractsEnd) > 0) {
                contractsEnd = new DateTime(contractEnd);
              }
            }
          } else {
            // An open-ended contract is taken when it starts by the end of the month, and it sets
            // contractsEnd to the month's last day.
            if (contractBegin.compare(actualEnd) <= 0) {
              contracts.addDocument(contract);
              if (contractBegin.compare(contractsBegin) < 0) {
                contractsBegin = new DateTime(contractBegin);
              }
              contractsEnd = new DateTime(actualEnd);
            }
          }
        } catch (AccessException ex) {
        } catch (DataNotFoundException ex) {
        }
      }// EOF for (int contractIndex = 0; contractIndex <
       // contractLinks.size(); contractIndex++) {

      double actual = 0;
      // These are summed over all contracts of the month; when there is no contract they stay 0.
      double overTime = 0;
      double percent25 = 0;
      double percent50 = 0;
      double percent75 = 0;

      // Sum of the "Flexible Time" account changes booked in this month. It is added to the
      // OverTime column and to the balance carried into the next month, but not to SubTotal.
      double manualTimeAccountChange = 0;

      if(contracts.getDocumentCount() > 0) {
        // die Vertraege beginnen erst nach dem Monatsanfang
        if(contractsBegin.compare(actualBegin) > 0) {
          // Arbeitszeit in den Tagen bis der Vertrag beginnt.
          Query qWorkingTimesMonthly = new Query();
          // The days before the earliest contract starts: working time from the month start up to,
          // but not including, contractsBegin counts toward actual without any overtime check.
          qWorkingTimesMonthly.add(Query.exp("Date", ">=", new Value(actualBegin)));
          qWorkingTimesMonthly.add(Query.exp("Date", "<", new Value(contractsBegin)));
          CollectionDocument workingTimesMonthly = resultQueryWorkingTime.filterDocuments(qWorkingTimesMonthly);

          if (workingTimesMonthly.getDocumentCount() > 0) {
            for (int workingTimeMonthlyIndex = 0; workingTimeMonthlyIndex < workingTimesMonthly
                .getDocumentCount(); workingTimeMonthlyIndex++) {
              Document workingTime = workingTimesMonthly.getDocument(workingTimeMonthlyIndex);
              double hours = 0;
              if (!workingTime.getValue("Duration").isNull()) {
                hours = workingTime.doubleValue("Duration");
              }
              actual += hours;
            }
          }

          // EmployeeTimeAccountChange
          Query flexibleTimeChangesQuery = new Query();
          // Flexible-time changes booked in that same stretch before contractsBegin are added to
          // the month's manual changes.
          flexibleTimeChangesQuery.setDocumentType("EmployeeTimeAccountChange");
          flexibleTimeChangesQuery.setAccessControl(false);
          flexibleTimeChangesQuery.add(Query.exp("Employee", "=", new Value(new DocumentLink(employee))));
          flexibleTimeChangesQuery.add(Query.exp("EmployeeTimeAccountChangeType", "=", new Value("Flexible Time")));
          flexibleTimeChangesQuery.add(Query.exp("BookingDate", ">=", new Value(actualBegin)));
          flexibleTimeChangesQuery.add(Query.exp("BookingDate", "<", new Value(contractsBegin)));

          CollectionDocument flexibleTimeChanges = application.performQuery(flexibleTimeChangesQuery);

          for (int flexibleTimeChangesIndex = 0; flexibleTimeChangesIndex < flexibleTimeChanges.getDocumentCount(); flexibleTimeChangesIndex++) {
            Document flexibleTimeChange = flexibleTimeChanges.getDocument(flexibleTimeChangesIndex);

            manualTimeAccountChange += flexibleTimeChange.doubleValue("Amount");
          }
        }

        // die Vertraege enden vor dem Monatsende
        if(contractsEnd.compare(actualEnd) < 0) {
          // Arbeitszeit in den Tagen, nachdem der Vertrag zu Ende ist.
          Query qWorkingTimesMonthly = new Query();
          // The days after the latest contract end, from the day after contractsEnd through the
          // month's last day, are handled the same way as the days before the first contract.
          qWorkingTimesMonthly.add(Query.exp("Date", ">", new Value(contractsEnd)));
          qWorkingTimesMonthly.add(Query.exp("Date", "<=", new Value(actualEnd)));
          CollectionDocument workingTimesMonthly = resultQueryWorkingTime.filterDocuments(qWorkingTimesMonthly);

          if (workingTimesMonthly.getDocumentCount() > 0) {
            for (int workingTimeMonthlyIndex = 0; workingTimeMonthlyIndex < workingTimesMonthly
                .getDocumentCount(); workingTimeMonthlyIndex++) {
              Document workingTime = workingTimesMonthly.getDocument(workingTimeMonthlyIndex);
              double hours = 0;
              if (!workingTime.getValue("Duration").isNull()) {
                hours = workingTime.doubleValue("Duration");
              }
              actual += hours;
            }
          }

          // EmployeeTimeAccountChange
          Query flexibleTimeChangesQuery = new Query();
          flexibleTimeChangesQuery.setDocumentType("EmployeeTimeAccountChange");
          flexibleTimeChangesQuery.setAccessControl(false);
          flexibleTimeChangesQuery.add(Query.exp("Employee", "=", new Value(new DocumentLink(employee))));
          flexibleTimeChangesQuery.add(Query.exp("EmployeeTimeAccountChangeType", "=", new Value("Flexible Time")));
          flexibleTimeChangesQuery.add(Query.exp("BookingDate", ">", new Value(contractsEnd)));
          flexibleTimeChangesQuery.add(Query.exp("BookingDate", "<=", new Value(actualEnd)));

          CollectionDocument flexibleTimeChanges = application.performQuery(flexibleTimeChangesQuery);

          for (int flexibleTimeChangesIndex = 0; flexibleTimeChangesIndex < flexibleTimeChanges.getDocumentCount(); flexibleTimeChangesIndex++) {
            Document flexibleTimeChange = flexibleTimeChanges.getDocument(flexibleTimeChangesIndex);

            manualTimeAccountChange += flexibleTimeChange.doubleValue("Amount");
          }

        }

        // Each contract is evaluated separately over its own part of the month, with its own
        // MaxOverTime and bonus thresholds.
        for(int contractIndex = 0; contractIndex < contracts.getDocumentCount(); contractIndex++) {
          Document contract = contracts.getDocument(contractIndex);

          DateTime contractBegin = contract.dateTimeValue("ContractBegin");
          DateTime contractEnd = contract.dateTimeValue("ContractEnd");

          // Clips the contract's range to the month: a missing or earlier begin becomes the first
          // day, and a missing or later end becomes the last day.
          if((contractBegin == null) || (contractBegin.compare(actualBegin) < 0)) {
            contractBegin = new DateTime(actualBegin);
          }
          if((contractEnd == null) || (contractEnd.compare(actualEnd) > 0)) {
            contractEnd = new DateTime(actualEnd);
          }
          // Arbeitszeit innerhalb der Vertragslaufzeit im Monat
          Query qWorkingTimesMonthly = new Query();
          qWorkingTimesMonthly.add(Query.exp("Date", ">=", new Value(contractBegin)));
          qWorkingTimesMonthly.add(Query.exp("Date", "<=", new Value(contractEnd)));
          CollectionDocument workingTimesMonthly = resultQueryWorkingTime.filterDocuments(qWorkingTimesMonthly);

          double actualForContract = 0;
          if (workingTimesMonthly.getDocumentCount() > 0) {
            for (int workingTimeMonthlyIndex = 0; workingTimeMonthlyIndex < workingTimesMonthly
                .getDocumentCount(); workingTimeMonthlyIndex++) {
              Document workingTime = workingTimesMonthly.getDocument(workingTimeMonthlyIndex);
              double hours = 0;
              if (!workingTime.getValue("Duration").isNull()) {
                hours = workingTime.doubleValue("Duration");
              }
              actualForContract += hours;
            }
          }

          double overTimeForContract = 0;
          // Compares this contract's working time with the whole month's target time. Example:
          // oldTotal 10, actualForContract 170, estimated 168 gives 12; with MaxOverTime 8 the
          // overtime is 4. Without a MaxOverTime value the overtime stays 0.
          double subTotalForContract = oldTotal + (actualForContract - estimated);
          if (contract.hasValue("MaxOverTime")) {
            double maxOverTime = contract.doubleValue("MaxOverTime");
            if ((subTotalForContract - maxOverTime) > 0) {
              overTimeForContract = subTotalForContract - maxOverTime;
            }
          }

          // EmployeeTimeAccountChange
          Query flexibleTimeChangesQuery = new Query();
          // Flexible-time changes booked within the clipped contract range count toward this
          // contract's bonus time.
          flexibleTimeChangesQuery.setDocumentType("EmployeeTimeAccountChange");
          flexibleTimeChangesQuery.setAccessControl(false);
          flexibleTimeChangesQuery.add(Query.exp("Employee", "=", new Value(new DocumentLink(employee))));
          flexibleTimeChangesQuery.add(Query.exp("EmployeeTimeAccountChangeType", "=", new Value("Flexible Time")));
          flexibleTimeChangesQuery.add(Query.exp("BookingDate", ">=", new Value(contractBegin)));
          flexibleTimeChangesQuery.add(Query.exp("BookingDate", "<=", new Value(contractEnd)));

          CollectionDocument flexibleTimeChanges = application.performQuery(flexibleTimeChangesQuery);

          double manualTimeAccountChangeForContract = 0;
          for (int flexibleTimeChangesIndex = 0; flexibleTimeChangesIndex < flexibleTimeChanges.getDocumentCount(); flexibleTimeChangesIndex++) {
            Document flexibleTimeChange = flexibleTimeChanges.getDocument(flexibleTimeChangesIndex);

            manualTimeAccountChangeForContract += flexibleTimeChange.doubleValue("Amount");
            
          }

          double bonusTime = overTimeForContract + manualTimeAccountChangeForContract;
          // Bonus time is split into bands by whichever thresholds the contract has. With all
          // three, for example Bonus25 0, Bonus50 10 and Bonus75 20: a bonus time of 5 adds 5 to
          // percent25; 15 adds 10 to percent25 and 5 to percent50; 25 adds 10, 10 and 5. A bonus
          // time at or below Bonus25 adds nothing.
          if (contract.hasValue("Bonus25") && contract.hasValue("Bonus50") && contract.hasValue("Bonus75")) {
            // es gibt 3 Bonusvariationen
            if (bonusTime > contract.doubleValue("Bonus25") && bonusTime <= contract.doubleValue("Bonus50")) {
              // Bonus in % 25
              percent25 += bonusTime;
            } else if (bonusTime > contract.doubleValue("Bonus50") && bonusTime <= contract.doubleValue("Bonus75")) {
              // Bonus in % 25 und 50
              percent25 += contract.doubleValue("Bonus50");
              percent50 += (bonusTime - contract.doubleValue("Bonus50"));
            } else if (bonusTime > contract.doubleValue("Bonus75")) {
              // Bonus in % 25, 50 und 75
              percent25 += contract.doubleValue("Bonus50");
              percent50 += (contract.doubleValue("Bonus75") - contract.doubleValue("Bonus50"));
              percent75 += (bonusTime - contract.doubleValue("Bonus75"));
            }
          } else if (contract.hasValue("Bonus25") && contract.hasValue("Bonus50") && !contract.hasValue("Bonus75")) {
            // es gibt 2 Bonusvariationen
            if (bonusTime > contract.doubleValue("Bonus25") && bonusTime <= contract.doubleValue("Bonus50")) {
              // Bonus in % 25
              percent25 += bonusTime;
            } else if (bonusTime > contract.doubleValue("Bonus50")) {
              // Bonus in % 25 und 50
              percent25 += contract.doubleValue("Bonus50");
              // With only Bonus25 and Bonus50, the 25 band takes up to Bonus50 and the remainder
              // goes to percent50.
              percent50 += (bonusTime - contract.doubleValue("Bonus50"));
            }
          } else if (contract.hasValue("Bonus25") && !contract.hasValue("Bonus50") && contract.hasValue("Bonus75")) {
            // es gibt 2 Bonusvariationen
            if (bonusTime > contract.doubleValue("Bonus25") && bonusTime <= contract.doubleValue("Bonus75")) {
              // Bonus in % 25
              percent25 += bonusTime;
            } else if (bonusTime > contract.doubleValue("Bonus75")) {
              // Bonus in % 25 und 75
              percent25 += contract.doubleValue("Bonus75");
              // Without Bonus50, the 25 band reaches up to Bonus75 and everything beyond it goes
              // to percent75.
              percent75 += (bonusTime - contract.doubleValue("Bonus75"));
            }
          } else if (contract.hasValue("Bonus25") && !contract.hasValue("Bonus50") && !contract.hasValue("Bonus75")) {
            // Bonus in % 25
            if (bonusTime > contract.doubleValue("Bonus25")) {
              // With only Bonus25, the whole bonus time goes to percent25 once it exceeds the
              // threshold, not just the part above it.
              percent25 += bonusTime;
            }
          } else if (!contract.hasValue("Bonus25") && contract.hasValue("Bonus50") && contract.hasValue("Bonus75")) {
            // es gibt 2 Bonusvariationen
            if (bonusTime > contract.doubleValue("Bonus50") && bonusTime <= contract.doubleValue("Bonus75")) {
              // Bonus in % 50
              percent50 += bonusTime;
            } else if (bonusTime > contract.doubleValue("Bonus75")) {
              // Without Bonus25, the 50 band takes up to Bonus75 and the remainder goes to
              // percent75.
              percent50 += contract.doubleValue("Bonus75");
              percent75 += (bonusTime - contract.doubleValue("Bonus75"));
            }
          } else if (!contract.hasValue("Bonus25") && contract.hasValue("Bonus50") && !contract.hasValue("Bonus75")) {
            if (bonusTime > contract.doubleValue("Bonus50")) {
              // Bonus in % 50
              percent50 += bonusTime;
            }
          } else if (!contract.hasValue("Bonus25") && !contract.hasValue("Bonus50") && contract.hasValue("Bonus75")) {
            // Bonus in 75
            if (bonusTime > contract.doubleValue("Bonus75")) {
              // With only Bonus75, the whole bonus time goes to percent75 once it exceeds the
              // threshold. A contract with none of the three thresholds fills no band.
              percent75 += bonusTime;
            }
          }       
          
          // Folds the contract's figures into the month totals, so actual, overTime and the manual
          // changes are sums over all collected contracts.
          manualTimeAccountChange += manualTimeAccountChangeForContract;
          actual += actualForContract;
          overTime += overTimeForContract;
        }

      } else {

        // Without any overlapping contract the whole month is summed with no MaxOverTime check, so
        // the overtime and the bands stay 0 and only the manual changes end up in OverTime.
        Query qWorkingTimesMonthly = new Query();
        qWorkingTimesMonthly.add(Query.exp("Date", ">=", new Value(actualBegin)));
        qWorkingTimesMonthly.add(Query.exp("Date", "<=", new Value(actualEnd)));
        CollectionDocument workingTimesMonthly = resultQueryWorkingTime.filterDocuments(qWorkingTimesMonthly);

        if (workingTimesMonthly.getDocumentCount() > 0) {
          for (int workingTimeMonthlyIndex = 0; workingTimeMonthlyIndex < workingTimesMonthly.getDocumentCount(); workingTimeMonthlyIndex++) {
            Document workingTime = workingTimesMonthly.getDocument(workingTimeMonthlyIndex);
            double hours = 0;
            if (!workingTime.getValue("Duration").isNull()) {
              hours = workingTime.doubleValue("Duration");
            }
            actual += hours;
          }
        }

        Query flexibleTimeChangesQuery = new Query();
        flexibleTimeChangesQuery.setDocumentType("EmployeeTimeAccountChange");
        flexibleTimeChangesQuery.setAccessControl(false);
        flexibleTimeChangesQuery.add(Query.exp("Employee", "=", new Value(new DocumentLink(employee))));
        flexibleTimeChangesQuery.add(Query.exp("EmployeeTimeAccountChangeType", "=", new Value("Flexible Time")));
        flexibleTimeChangesQuery.add(Query.exp("BookingDate", ">=", new Value(actualBegin)));
        flexibleTimeChangesQuery.add(Query.exp("BookingDate", "<=", new Value(actualEnd)));

        CollectionDocument flexibleTimeChanges = application.performQuery(flexibleTimeChangesQuery);

        for (int flexibleTimeChangesIndex = 0; flexibleTimeChangesIndex < flexibleTimeChanges.getDocumentCount(); flexibleTimeChangesIndex++) {
          Document flexibleTimeChange = flexibleTimeChanges.getDocument(flexibleTimeChangesIndex);

          manualTimeAccountChange += flexibleTimeChange.doubleValue("Amount");

        }

      }// EOF else

      line.setValue("Actual", new Value(actual));
      // The OverTime column shows the contract overtime plus the month's manual flexible-time
      // changes.
      line.setValue("OverTime", new Value(overTime + manualTimeAccountChange));
      line.setValue("percent25", new Value(percent25));
      line.setValue("percent50", new Value(percent50));
      line.setValue("percent75", new Value(percent75));

      // Example: oldTotal 10, actual 170 and estimated 168 give SubTotal 12; with overTime 4,
      // NewTotal is 8; with manual changes of -3, the next month's OldTotal is 12 - 3 = 9. The
      // overtime reduces NewTotal but not the carried balance.
      double subTotal = oldTotal + (actual - estimated);
      line.setValue("SubTotal", new Value(subTotal));

      double newTotal = subTotal - overTime;
      line.setValue("NewTotal", new Value(newTotal));
      oldTotal = subTotal + manualTimeAccountChange;

      result.addDocument(line);
      line = application.create(EmployeeOverTime.chartDocumentType);
    }// EOF for(int monthIndex = 0; monthIndex < monthCount; monthIndex++){
    // Adds the fresh empty line as a separator between employee blocks, leaving it out after the
    // last employee.
    if((employees.getDocumentCount() > 1) && (employeeIndex != employees.getDocumentCount() - 1)){
      result.addDocument(line);
      line = application.create(EmployeeOverTime.chartDocumentType);
    }

    }// EOF for(int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++) {

    return result;
  }// EOF fillReportDocuments

  /**
   * Registers this class with ChartRegistry under the keys "EmployeeChart" and
   * "PerformEmployeeOverTime".
   */
  public void registerChart() {
    ChartRegistry.registerChart("EmployeeChart", "PerformEmployeeOverTime", getClass());
  }

  public byte getType() {
    return 2;
  }

  /**
   * Returns one empty line document of this chart's type. This relies on the template that the
   * application constructor registers.
   */
  public Document[] createReportSamples() {
    Document[] samples = new Document[1];
    samples[0] = application.create(EmployeeOverTime.chartDocumentType);
    return samples;
  }
} // EOC
