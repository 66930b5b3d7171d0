/*
 * Computes each selected employee's time-account figures (overtime, time storage, vacation,
 * flexible time, special time) as of a chart date and renders them as a downloadable report.
 * createTemplate builds and registers the EmployeeTimeAccounts document type, choosing its columns
 * from the Presence collection, the Employee template and the ShowTimeAccountStates customization.
 * evaluate picks the employees from the input links, units or all active employees, then calls
 * fillReportDocuments to build one line per employee and hands the lines to the report engine. The
 * requireReadAccess flag is set by the constructors, setPerformingSource and its setter, and is
 * read only when the lines are filled. application.create(chartDocumentType) in
 * fillReportDocuments needs the template that createTemplate registers.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.DescriptiveSorting;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.pmkernel.document.WorkingTimeDocument;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.InvalidDateException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

/**
 * Chart displaying information about employee time accounts.
 *
 */
public class EmployeeChart_TimeAccountsReport extends AbstractReportBasedChart {

    /**
     * Starts out false and only the application constructor turns it on; while true,
     * fillReportDocuments leaves out employees whose access level is below 2.
     */
    protected boolean requireReadAccess = false;
    /**
     * One name serves the template, every report line created in fillReportDocuments and the
     * report definition lookup; createTemplate and createReportSamples spell the same name as a
     * literal, so all of them must stay in step.
     */
    private static final String chartDocumentType = "EmployeeTimeAccounts";

    /**
     * Builds no template and keeps requireReadAccess false, unlike the constructor that takes an
     * application.
     */
    public EmployeeChart_TimeAccountsReport() {
    }

    /**
     * Turns the read-access check on and registers the template at once, so evaluate can create
     * report lines right after construction.
     */
    public EmployeeChart_TimeAccountsReport(Application application) {
        super(application, chartDocumentType);
        requireReadAccess = true;
        createTemplate();
    }

    @Override
    public void setPerformingSource(String source) {
        // Only the exact source "TimeTracker" clears the flag; null or any other source leaves it
        // as it was, and this method never sets it back to true.
        if (source != null && source.equals("TimeTracker")) {
            requireReadAccess = false;
        }
    }

    public void setRequireReadAccess(boolean requireReadAccess) {
        this.requireReadAccess = requireReadAccess;
    }

    /**
     * Builds the EmployeeTimeAccounts template whose fields are the report columns, in the order
     * of the put calls. Each account column depends on a check: OverTime and SpecialTime need
     * those presence types, TimeStorage needs a visible TimeStorage field on Employee, and the
     * state, entry-date and vacation-breakdown columns need ShowTimeAccountStates. Example: with
     * the customization off, no OverTime or SpecialTime presence and no visible TimeStorage, the
     * template holds only Employee, FlexibleTime, Vacation and Note. fillReportDocuments checks
     * line.hasValue for each column, so a field left out here also skips its calculation.
     */
    public void createTemplate() {
        Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
        Document config = projectile.getCustomization("Projectile");
        ValueList presence = new ValueListImpl(application);
        // See which presence types are used
        presence = application.getCollectionManager().getCollection("Presence");
        boolean hasOverTime = false, hasSpecialTime = false, hasTimeStorage = false, showTimeAccountStates = false;
        // Only membership of the two values is tested; when there is no Presence collection both
        // flags stay false and the related columns are not built.
        if (presence != null) {
            if (presence.contains(new Value("OverTime"))) {
                hasOverTime = true;
            }
            if (presence.contains(new Value("SpecialTime"))) {
                hasSpecialTime = true;
            }
        }
        DocumentTemplate employee = application.getTemplate("Employee");
        // Both parts must hold: a TimeStorage field that exists but is hidden on the Employee
        // template still gives no column.
        hasTimeStorage = employee.hasValue("TimeStorage") && employee.getField("TimeStorage").isVisible();
        // With no Projectile customization the state and entry-date columns stay off.
        if (config != null) {
            // Check to see whether or not to show time account states and entry dates in the table
            if (config.hasValue("ShowTimeAccountStates") && config.booleanValue("ShowTimeAccountStates")) {
                showTimeAccountStates = true;
            }
        }
        try {
            DocumentHelper dh = new DocumentHelper();
            // The first put names the document type; each later put defines one field with its
            // type, and duration fields use the DURATION subtype while vacation uses a one-digit
            // precision float.
            dh.put("DocumentType=EmployeeTimeAccounts");
            dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0");
            // With states on, each shown account gets a pair of columns, its stored state value
            // and the date of its last entry, placed before the calculated account columns.
            if (showTimeAccountStates) {
                if (hasOverTime) {
                    dh.put("FieldName=OverTimeState IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                    dh.put("FieldName=DateEntryOvertime IsKey=0 Type=DATE Descriptive=0");
                }
                if (hasSpecialTime) {
                    dh.put("FieldName=SpecialTimeState IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                    dh.put("FieldName=DateEntrySpecialTime IsKey=0 Type=DATE Descriptive=0");
                }
                dh.put("FieldName=FlexibleTimeState IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                dh.put("FieldName=DateEntryFlexibleTime IsKey=0 Type=DATE Descriptive=0");
                dh.put("FieldName=VacationState IsKey=0 Type=FLOAT Precision=1 Descriptive=0");
                dh.put("FieldName=DateEntryHoliday IsKey=0 Type=DATE Descriptive=0");
            }
            // FlexibleTime and Vacation are always present, while OverTime and SpecialTime follow
            // the presence flags worked out above.
            if (hasOverTime) {
                dh.put("FieldName=OverTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            }
            if (hasSpecialTime) {
                dh.put("FieldName=SpecialTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            }
            dh.put("FieldName=FlexibleTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put("FieldName=Vacation IsKey=0 Type=FLOAT Precision=1 Descriptive=0");
            if (hasTimeStorage) {
                dh.put("FieldName=TimeStorage IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            }
            // These two vacation breakdown columns exist only with states on, so
            // getVacationFromPreviousYears and getVacationFromCurrentPeriod run only in that
            // configuration.
            if (showTimeAccountStates) {
                dh.put("FieldName=VacationFromPriorYear IsKey=0 Type=FLOAT Precision=1 Descriptive=0");
                dh.put("FieldName=VacationTakenThisPeriod IsKey=0 Type=FLOAT Precision=1 Descriptive=0");
            }

            // Notes (e.g. "No union contract")
            dh.put("FieldName=Note IsKey=0 Type=STRING Descriptive=0");

            // The assembled document is wrapped by createChartTemplate and added to the current
            // datastore's template container, which is where application.create later finds the
            // type.
            Document template = dh.getDocument(application);

            application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template));
        } catch (DuplicateValueException ex) {
            // A duplicate definition is only logged and the method returns normally.
            application.log(ex);
        }
    }

    /**
     * Main method for getting the chart
     */
    public boolean evaluate(Document parameters, ChartResult result) {
        // evaluate resolves the employee set, fills one report line per employee as of the shifted
        // end date, picks the output format and target directories, then generates the report
        // files into result.
        Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
        // Each entry is a document link; Employee links are loaded one by one, Unit links are
        // collected for a query, and links of any other type are ignored.
        ValueList inputData = parameters.collectionValue("Inputdata");
        CollectionDocument employees = null;
        DateTime endDate = parameters.dateTimeValue("End");
        // Start is overwritten with a fixed value whatever the caller passed, and these parameters
        // go on to Report.createReport.
        parameters.setValue("Start", new Value((byte) 4));
        // Without an End parameter the chart date is the current time taken as a date value.
        if (endDate == null) {
            endDate = (new Value(application.now())).dateValue();
        }
        // The report date is shifted once here by add(Calendar.DATE, 1). fillReportDocuments,
        // getVacationFromPreviousYears and getVacationFromCurrentPeriod reverse it with add(Calendar.DATE, -1)
        // before their lookups, while the account calculations use the shifted value.
        endDate.add(Calendar.DATE, 1);

        ValueList units = new ValueListImpl(application);
        for (int i = 0; i < inputData.size(); i++) {
            DocumentLink employeeLink = inputData.get(i).documentLinkValue();
            if (employeeLink.getType().equals("Employee")) {
                // The collection is created before the document is loaded, so a direct Employee
                // link that fails to load still leaves an empty, non-null collection.
                if (employees == null) {
                    employees = new CollectionDocumentImpl(application);
                }
                Document employeeDoc = null;
                try {
                    employeeDoc = application.getDocument(employeeLink);
                } catch (DatastoreException ex) {
                    application.log(ex);
                } catch (AccessException eax) {
                }
                if (employeeDoc != null) {
                    employees.addDocument(employeeDoc);
                }
            } else if (employeeLink.getType().equals("Unit")) {
                units.add(inputData.get(i));
            }
        }

        // If necessary, perform the query
        if (units.size() > 0) {
            Query employeeQuery = new Query();
            employeeQuery.setDocumentType("Employee");
            employeeQuery.add(Query.exp("Active", "=", new Value(true)));
            employeeQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
            employeeQuery.setSorting(new DescriptiveSorting(application));
            // Add units
            if (units.size() == 1) {
                employeeQuery.add(new QueryExpression("Unit", (byte) 8, units.get(0)));
            } else {
                QueryExpression[] expressions = new QueryExpression[units.size()];
                for (int i = 0; i < units.size(); i++) {
                    expressions[i] = new QueryExpression("Unit", (byte) 8, units.get(i));
                }
                employeeQuery.add(new QueryExpression(false, expressions));
            }
            CollectionDocument unitEmployees = application.performQuery(employeeQuery);
            // Unit members are appended after the directly linked employees when both kinds of
            // input were given.
            if (employees == null) {
                employees = unitEmployees;
            } else {
                employees.add(unitEmployees, false);
            }
        }
        // Default: all employees
        if (employees == null) {
            Query q = new Query();
            q.setDocumentType("Employee");
            q.setSpecialProperty("SQL_LoadAll", new Value(true));
            q.add(Query.exp("Active", "=", new Value(true)));
            q.setSorting(new DescriptiveSorting(application));
            employees = application.performQuery(q);
        }

        // The shifted end date is passed on, so the account calculations inside see the day after
        // the chart date.
        CollectionDocument reportData = fillReportDocuments(employees, endDate);

        // Get report definition
        ReportDefinition reportDefinition = getReportDefinition(chartDocumentType, chartParameters);
        boolean addDateCaption = false;
        // Repeats the customization check of createTemplate; here it only decides whether the
        // title gets the as-of caption.
        Document config = projectile.getCustomization("Projectile");
        if (config != null) {
            // Check to see whether or not to show time account states and entry dates in the table
            if (config.hasValue("ShowTimeAccountStates") && config.booleanValue("ShowTimeAccountStates")) {
                addDateCaption = true;
            }
        }

        // The documents in the carrier all share the same template - use it here
        if (reportData.getDocumentCount() > 0) {
            // Every line comes from application.create with the same document type, so the first
            // line's template stands for all; with no lines the definition keeps the template it
            // already had.
            Document line = reportData.getDocument(0);
            DocumentTemplate template = line.getTemplate();
            if (template == null) {
                template = createChartTemplate(line);
            }
            reportDefinition.setTemplate(template);
        }

        // Display names the output format; CHART is mapped to DEFAULT because this chart always
        // produces a report, and an unknown name raises ClassNotFoundException, which is logged
        // and also falls back to DEFAULT.
        OutputFormat format = OutputFormat.DEFAULT;
        try {
            if (!parameters.getValue("Display").isNull()) {
                format = OutputFormat.forName(parameters.stringValue("Display"));
                if (format == OutputFormat.CHART) {
                    format = OutputFormat.DEFAULT;
                }
            }
        } catch (ClassNotFoundException cnfe) {
            application.log(cnfe);
            format = OutputFormat.DEFAULT;
        }

        // Index 0 is the directory report.generate writes to and index 1 the matching download
        // location.
        String fileNames[] = application.getDownloadableDirectories("./charts", "$charts", true);
        String outputDirectory = fileNames[0];
        String downloadDirectory = fileNames[1];
        String urlBase = null;

        // Links in the report are based on the servlet URL when running as a servlet, otherwise on
        // the ApplicationURL system property; concatenating with an empty string turns a missing
        // property into the text "null".
        if (application instanceof ServletApplication) {
            urlBase = ((ServletApplication) application).getServletURL();
        } else {
            urlBase = "" + application.getSystemProperty("ApplicationURL");
        }

        try {
            Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);
            if (addDateCaption) {
                // The caption reads End again from the parameters and falls back to the current
                // time, so it shows the chart date as requested rather than the shifted endDate.
                DateTime end = parameters.dateTimeValue("End");
                if (end == null) {
                    end = application.now();
                }
                report.setTitle(report.getTitle() + "\n" + application.getCaption("Chart", "State of chart as of:") + " " + end.getDateString());
            }
            // The footer holds the parameter info followed by the report's own footer
            TokenStream parameterInfo = new TokenStream();
            ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
            // Flushing the evaluated footer after the parameter info places the parameter block
            // first and the report's own footer text after it.
            Block reportFooter = report.getReportFooter();
            if (reportFooter != null) {
                reportFooter.evaluate(null).flush(parameterInfo);
            }
            report.setReportFooter(parameterInfo);
            // The generated files are attached to the result only when generation raises none of
            // the exceptions below.
            result.addFiles(report.generate(outputDirectory));
        } catch (ParseException ex) {
            // All four failure kinds are handled the same way: logged, the result marked invalid,
            // and the exception message used as its error text.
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
        // The return value is true in every case; failures are reported only through result.
        return true;
    }

    /**
     * Builds one report line per employee that passes the read-access check. date is the shifted
     * chart date; the contract is looked up for the day before, and without a contract the line
     * carries only the employee link and a note. Each account block runs only when the template
     * has its column, and the starting state value is dropped when the account's entry date is on
     * or after date. Failures from the account calculations are logged or ignored per account, so
     * one account can stay empty while the others are filled.
     */
    protected CollectionDocument fillReportDocuments(CollectionDocument employees, DateTime date) {

        CollectionDocument result = new CollectionDocumentImpl(application);

        for (int e = 0; e < employees.getDocumentCount(); e++) {

            Document employee = employees.getDocument(e);

            // With requireReadAccess false every employee gets a line; otherwise an access level
            // below 2 skips the employee entirely.
            if (!requireReadAccess || employee.getAccess() >= 2) {

                //Fill one EmployeeTimeAccounts
                Document line = application.create(chartDocumentType);
                Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

                Employee employeeUtil = new Employee(employee);

                line.setValue("Employee", employee.createDocumentLink());

                // A copy is stepped back so that the shared date keeps its shifted value for the
                // account calculations below.
                DateTime endExclusive = new DateTime(date);
                endExclusive.add(Calendar.DATE, -1);
                Document contract = employeeUtil.getContract(endExclusive);
                if (contract != null) {

                    // Get Overtime(Reseted OvertimeTopical)
                    if (employee.hasValue("OvertimeTopical")) {
                        // The stored OvertimeTopical value is both what the state column shows and
                        // the starting balance the overtime changes are added to.
                        double time = employee.doubleValue("OvertimeTopical");
                        if (line.hasValue("OverTimeState")) {
                            line.setValue("OverTimeState", time);	//contains OvertimeTopical by default
                            // Add Warning Note
                            try {
                                // The union-contract note is checked at the overtime entry date
                                // when the column and the employee field both hold a date,
                                // otherwise at the chart date.
                                if (line.hasValue("DateEntryOvertime") && employee.hasValue("DateEntryOvertime")
                                        && (employee.dateTimeValue("DateEntryOvertime") != null)) {
                                    line.setValue("DateEntryOvertime", employee.dateTimeValue("DateEntryOvertime").getDateString());
                                    // Checking if the employee has a union contract in the specified time range
                                    if (!employeeUtil.isUnionContract(employee.dateTimeValue("DateEntryOvertime"))) {
                                        line.setValue("Note", application.getCaption("Chart", "No union contract"));
                                    }
                                }
                                else {
                                    // Checking if the employee has a union contract in the specified time range
                                    if (!employeeUtil.isUnionContract(date)) {
                                        line.setValue("Note", application.getCaption("Chart", "No union contract"));
                                    }
                                }
                            } catch (DatastoreException dex) {
                                application.log(dex);
                            }
                        }
                        // Ignore the state if the reset date is not before the chart date
                        if (employee.dateTimeValue("DateEntryOvertime") != null) {
                            DateTime lastBooking = employee.dateTimeValue("DateEntryOvertime");
                            if (lastBooking.compare(date) >= 0) {
                                time = 0.0;
                            }
                        }
                        // OverTime is the starting balance plus every Amount returned by
                        // calculateOvertime; with no union contract at the chart date only the
                        // note is set, and an invalid date leaves the column empty.
                        if (line.hasValue("OverTime")) {
                            try {
                                // Checking if the employee has a union contract in the specified time range
                                if (!employeeUtil.isUnionContract(date)) {
                                    line.setValue("Note", application.getCaption("Chart", "No union contract"));
                                } else {
                                    try {
                                        Vector taChanges = employeeUtil.calculateOvertime(date, true);
                                        for (int i = 0; i < taChanges.size(); i++) {
                                            time += ((Document) taChanges.elementAt(i)).doubleValue("Amount");
                                        }
                                        line.setValue("OverTime", time);
                                    } // Invalid dates are ignored
                                    catch (InvalidDateException idex) {
                                    }
                                }
                            } catch (DatastoreException dex) {
                                application.log(dex);
                            }
                        }
                    }

                    // Get TimeStorage(only employeeSum)
                    if (line.hasValue("TimeStorage")) {
                        // Unlike the other accounts this one always starts from zero and is
                        // written even when the calculation throws InvalidDateException, in which
                        // case it holds 0.
                        double time = 0;
                        if (employee.dateTimeValue("DateEntryOvertime") != null) {
                            DateTime lastBooking = employee.dateTimeValue("DateEntryOvertime");
                            if (lastBooking.compare(date) >= 0) {
                                time = 0.0;
                            }
                        }
                        try {
                            Vector taChanges = employeeUtil.calculateTimeStorage(date, true);
                            for (int i = 0; i < taChanges.size(); i++) {
                                time += ((Document) taChanges.elementAt(i)).doubleValue("Amount");
                            }
                        } catch (InvalidDateException idex) {
                        }
                        line.setValue("TimeStorage", time);
                    }

                    // Get Holiday
                    if (employee.hasValue("HolidayTopical")) {
                        // VacationState shows the stored HolidayTopical value, but time is set
                        // back to zero before the sum below, so Vacation holds only the total of
                        // the calculated holiday changes.
                        double time = employee.doubleValue("HolidayTopical");
                        if (line.hasValue("VacationState")) {
                            line.setValue("VacationState", time);	// contains HolidayTopical by default
                        }

                        // Add the reseting date
                        if (line.hasValue("DateEntryHoliday") && employee.hasValue("DateEntryHoliday")
                                && (employee.dateTimeValue("DateEntryHoliday") != null)) {
                            line.setValue("DateEntryHoliday", employee.dateTimeValue("DateEntryHoliday").getDateString());
                        }
                        // Add time accounts that occurred after the reset date
                        try {
                            time = 0.0;
                            Vector taChanges = employeeUtil.calculateHoliday(date, true);
                            for (int i = 0; i < taChanges.size(); i++) {
                                time += ((Document) taChanges.elementAt(i)).doubleValue("Amount");
                            }
                            line.setValue("Vacation", time);
                        } catch (InvalidDateException idex) {
                        } catch (DatastoreException dex) {
                            application.log(dex);
                        }
                    }

                    // Get FlexibleTime
                    if (employee.hasValue("FlexibleTime")) {
                        // The state column is written only when the employee's FlexibleTime value
                        // is not null, although the same value is still used as the starting
                        // balance below.
                        double time = employee.doubleValue("FlexibleTime");
                        if (line.hasValue("FlexibleTimeState")
                                && !employee.getValue("FlexibleTime").isNull()) {
                            line.setValue("FlexibleTimeState", time);	//contains FlexibleTime by default
                        }
                        try {
                            // Add the reset date
                            if (employee.hasValue("DateEntryFlexibleTime")
                                    && (employee.dateTimeValue("DateEntryFlexibleTime") != null)) {
                                if (line.hasValue("DateEntryFlexibleTime")) {
                                    line.setValue("DateEntryFlexibleTime", employee.dateTimeValue("DateEntryFlexibleTime").getDateString());
                                }
                                // Checking if the employee has a union contract in the specified time range
                                if (!employeeUtil.isUnionContract(employee.dateTimeValue("DateEntryFlexibleTime"))) {
                                    line.setValue("Note", application.getCaption("Chart", "No union contract"));
                                }
                            }
                            else {
                                // Checking if the employee has a union contract in the specified time range
                                if (!employeeUtil.isUnionContract(date)) {
                                    line.setValue("Note", application.getCaption("Chart", "No union contract"));
                                }
                            }
                        } catch (DatastoreException dex) {
                            application.log(dex);
                        }
                        // Ignore the state if the reset date is not before the chart date
                        if (employee.dateTimeValue("DateEntryFlexibleTime") != null) {
                            DateTime lastBooking = employee.dateTimeValue("DateEntryFlexibleTime");
                            if (lastBooking.compare(date) >= 0) {
                                time = 0.0;
                            }
                        }
                        try {
                            // Check if the employee has a union contract in the specified time range
                            if (!employeeUtil.isUnionContract(date)) {
                                line.setValue("Note", application.getCaption("Chart", "No union contract"));
                            } else {
                                try {
                                    Vector taChanges = employeeUtil.calculateFlexibleTime(date, true);
                                    for (int i = 0; i < taChanges.size(); i++) {
                                        time += ((Document) taChanges.elementAt(i)).doubleValue("Amount");
                                    }
                                    line.setValue("FlexibleTime", time);
                                } // Invalid dates are ignored
                                catch (InvalidDateException idex) {
                                }
                            }
                        } catch (DatastoreException dex) {
                            application.log(dex);
                        }
                    }

                    // Get SpecialTime
                    if (line.hasValue("SpecialTime") && employee.hasValue("SpecialTime")) {
                        double time = employee.doubleValue("SpecialTime");
                        if (line.hasValue("SpecialTimeState")) {
                            line.setValue("SpecialTimeState", time);	// contains SpecialTime by default
                        }

                        // Add reset date
                        if (line.hasValue("DateEntrySpecialTime") && employee.hasValue("DateEntrySpecialTime")
                                && (employee.dateTimeValue("DateEntrySpecialTime") != null)) {
                            line.setValue("DateEntrySpecialTime", employee.dateTimeValue("DateEntrySpecialTime").getDateString());
                        }
                        // Ignore the state if the reset date is not before the chart date
                        if (employee.dateTimeValue("DateEntrySpecialTime") != null) {
                            DateTime lastBooking = employee.dateTimeValue("DateEntrySpecialTime");
                            if (lastBooking.compare(date) >= 0) {
                                time = 0.0;
                            }
                        }
                        try {
                            Vector taChanges = employeeUtil.calculateSpecialTime(date, true);
                            for (int i = 0; i < taChanges.size(); i++) {
                                time += ((Document) taChanges.elementAt(i)).doubleValue("Amount");
                            }
                            line.setValue("SpecialTime", time);
                        } catch (InvalidDateException idex) {
                        } catch (DatastoreException dex) {
                            application.log(dex);
                        }
                    }

                    // Holidays from prior years
                    if (line.hasValue("VacationFromPriorYear")) {
                        // Only reached with states on, since createTemplate adds this column in
                        // that configuration only.
                        double vacationFromPriorYear = getVacationFromPreviousYears(employee, date);
                        line.setValue("VacationFromPriorYear", vacationFromPriorYear);
                    }

                    // Holidays taken this period
                    if (line.hasValue("VacationTakenThisPeriod")) {
                        double amount = getVacationFromCurrentPeriod(employee, date);
                        line.setValue("VacationTakenThisPeriod", amount);
                    }
                } //end if(contract != null)
                else {	// No contract...
                    // Without a contract on the day before date none of the accounts are
                    // calculated and the line shows only this note.
                    line.setValue("Note", application.getCaption("Does not use Contracts"));
                }
                // Every employee that passed the access check gets a line, with or without a
                // contract.
                result.addDocument(line);
            }
        }
        return result;
    }

    /**
     * Calculates the vacation carried over from former years: the holiday account at the beginning of the chart date's year minus the
     * vacation due for that year.
     */
    private double getVacationFromPreviousYears(Document employee, DateTime chartDate) {
        double rest = 0.0;	// Left vacation from last years

        // If the chart date is the last day of a year, evaluate passes the first day of the next
        // year; stepping back first keeps the period start in the chart's own year.
        DateTime beginThisYear = new DateTime(chartDate);
        // Reverses evaluate's add(Calendar.DATE, 1) before the fields are reset, so the period start is
        // derived from the chart date as the caller passed it.
        beginThisYear.add(Calendar.DATE, -1);
        beginThisYear.set(Calendar.MONTH, Calendar.JANUARY);
        beginThisYear.set(Calendar.DATE, 1);
        beginThisYear.setMidnight(true);

        double holidayDueThisYear = 0;
        Employee empUtil = new Employee(employee);
        try {
            // A failed lookup is logged and leaves the due vacation at zero, so the result then
            // equals the whole account at year start.
            holidayDueThisYear = empUtil.getYearlyVacation(beginThisYear, application);
        } catch (DatastoreException ex) {
            application.log(ex);
        }

        double holidayAccountBeginThisYear = 0.0;
        try {
            holidayAccountBeginThisYear = 0.0;
            // The account at year start is the sum of every change Amount returned by
            // calculateHoliday for that date; an invalid date leaves it at zero.
            Vector taChanges = empUtil.calculateHoliday(beginThisYear, true);
            for (int i = 0; i < taChanges.size(); i++) {
                holidayAccountBeginThisYear += ((Document) taChanges.elementAt(i)).doubleValue("Amount");
            }
        } catch (InvalidDateException idex) {
        } catch (DatastoreException dex) {
            application.log(dex);
        }

        // Example: 30 days on the account at 1 January and 25 days due for the year leave 5 days
        // carried over; an account below the due amount gives a negative value.
        rest = holidayAccountBeginThisYear - holidayDueThisYear;

        return rest;
    }

    /**
     * Calculates how much vacation has been taken between the day after the holiday entry date and the chart date. Holiday working times count
     * as half or full days depending on their mode, otherwise as their duration divided by the estimated working time of that day; manual
     * vacation bookings in the period are added.
     */
    private double getVacationFromCurrentPeriod
    		(Document employee, DateTime chartDate) {
        double amount = 0.0;

        DateTime beginDate = null;
        // The period starts the day after the holiday entry date; an employee without that date
        // has taken nothing in the period.
        if (!(employee.getValue("DateEntryHoliday").isNull())) {
            beginDate = employee.dateValue("DateEntryHoliday");
            beginDate.add(Calendar.DATE, 1);
        }
        DateTime endDate = new DateTime(chartDate);
        // Stepping back reverses evaluate's shift, so both queries use the chart date as an
        // inclusive upper bound.
        endDate.add(Calendar.DATE, -1);

        if (beginDate == null) {
            return 0.0;
        }
        // Example: an entry date equal to the chart date puts the start one day after the end, so
        // the result is 0.
        if (endDate.compare(beginDate) < 0) {
            return 0.0;
        }
        Employee empUtil = new Employee(employee);
        double holidaysInBookings = 0.0;
        double holidaysTakenThisPeriod = 0.0;
        Query query = new Query();
        query.setDocumentType("WorkingTime");
        query.setAccessControl(false);	// we want to get all changes, regardless of which permissions the present user or group has
        // Only working times whose Presence value is exactly "Holyday" are counted.
        query.add(Query.exp("Presence", "=", new Value("Holyday")));
        query.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));
        query.add(Query.exp("Date", ">=", new Value(beginDate)));
        query.add(Query.exp("Date", "<=", new Value(endDate)));
        CollectionDocument result = application.performQuery(query);

        // Each entry becomes a day fraction: a HALF_DAY mode counts 0.5 and FULL_DAY 1.0 whatever
        // the duration; otherwise the duration is divided by the estimated working time of that
        // day, so 4 hours against an 8-hour day counts 0.5.
        for (int i = 0; i < result.getDocumentCount(); i++) {
            Document wtDoc = result.getDocument(i);
            DateTime day = wtDoc.dateValue("Date");
            double workingTimeDay = 0.0;
            double vacationTaken = wtDoc.doubleValue("Duration");
            try {
                workingTimeDay = empUtil.getEstimatedWorkingTime(day);
            } catch (DatastoreException ex) {
                application.log(ex);
            }
            // A zero estimate, including one left at zero by a failed lookup, is replaced by 8
            // hours before the division.
            if (workingTimeDay == 0.0) {
                workingTimeDay = 8.0;	//To prevent division by zero
            }
            //Getting the workingTimeMode
            WorkingTime wtEntity = new WorkingTimeDocument(wtDoc);
            WorkingTimeMode wtMode = wtEntity.getMode();
            if (wtMode.equals(WorkingTimeMode.HALF_DAY)) {
                vacationTaken = 0.5;
            } else if (wtMode.equals(WorkingTimeMode.FULL_DAY)) {
                vacationTaken = 1.0;
            } else {
                vacationTaken = vacationTaken / workingTimeDay;
            }
            holidaysTakenThisPeriod += vacationTaken;
        }

        // Add the manually booked vacation changes of the period as well
        query = new Query();
        query.setDocumentType("EmployeeTimeAccountChange");
        query.setAccessControl(false);	// also for this query we want to get all changes, regardless of which permissions the present user or group has
        // Only manual Vacation changes of this employee with a booking date in the same inclusive
        // range are read, and their amounts are added as they are, without any conversion.
        query.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));
        query.add(Query.exp("EmployeeTimeAccountChangeType", "=", new Value("Vacation")));
        query.add(Query.exp("SystemGenerated", "=", new Value(false)));	// only manual changes
        query.add(Query.exp("BookingDate", ">=", new Value(beginDate)));
        query.add(Query.exp("BookingDate", "<=", new Value(endDate)));
        result = application.performQuery(query);

        for (int i = 0; i < result.getDocumentCount(); i++) {
            Document etacDoc = result.getDocument(i);
            holidaysInBookings += etacDoc.doubleValue("Amount");
        }

        // The result is the day fractions from working times plus the manual vacation bookings of
        // the period.
        amount = holidaysTakenThisPeriod + holidaysInBookings;

        return amount;
    }

    @Override
    public void registerChart() {
        // Registers this class under the EmployeeChart group and the
        // PerformEmployeeChartTimeAccounts action name.
        ChartRegistry.registerChart("EmployeeChart", "PerformEmployeeChartTimeAccounts", this.getClass());
    }

    public byte getType() {
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
        // The only sample is the EmployeeTimeAccounts template, so a report designer sees the
        // columns createTemplate chose for this installation.
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate("EmployeeTimeAccounts");
        return samples;
    }

    @Override
    public boolean isDesigneableReport() {
        return true;
    }
}
