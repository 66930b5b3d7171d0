/*
 * Builds a bonus chart that compares, for each top-level project, invoiced turnover against paid
 * costs and employee time cost, then shares the summed management success among employees in
 * proportion to their hours. evaluate loads the filtered input, climbs from the given projects to
 * their roots, and calls evaluateProject once per root. That call fills two maps held in fields:
 * the projects map with per-project figures, and the employees map with per-employee, per-project
 * hours and cost. createSpreadSheet then reads both maps into a "default" worksheet and an
 * "Assessable Amount" worksheet, and format renders those two worksheets in that order.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.MoneyExchange;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A chart instance is filled by evaluate and then rendered by format, so format relies on the
 * worksheets that the last evaluate call wrote.
 */
public class AssessmentChart_BonusChart extends AbstractProjectileChart {
    /**
     * Taken from the application data under "Projectile"; evaluate uses it for the recalculation
     * cache and to wrap each top project.
     */
    protected Projectile projectile;

    /**
     * Maps a top project's DocumentLink to its ProjectData, is rebuilt on every evaluate call, and
     * is read back by createSpreadSheet.
     */
    private Hashtable projects;

    /**
     * Maps an employee's DocumentLink to a Hashtable that maps a top project's DocumentLink to
     * double[3] holding hours, cost and the employee-level rate; it is rebuilt on every evaluate
     * call.
     */
    private Hashtable employees;

    /**
     * Leaves application and projectile unset; evaluate dereferences projectile, so this instance
     * cannot evaluate until they are set.
     */
    public AssessmentChart_BonusChart() {
    }

    /**
     * The chart name passed to the superclass matches the class name, and projectile must come
     * from the same application whose data stores are queried later.
     */
    public AssessmentChart_BonusChart(Application application) {
        super(application, "AssessmentChart_BonusChart");
        projectile = (Projectile) application.getData("Projectile");
    }

    /**
     * Both worksheets are rendered the same way: a title, a space, the bordered sheet with column
     * 0 and row 0 given their own styles, and another space.
     */
    public void format(DocumentWriter output) {
        spreadSheet.selectWorksheet("default");

        Text title = new Text(getTitle());
        format(title, (byte) 3);
        output.add(title);
        output.add(new DocumentWriter.Space());

        spreadSheet.setWorksheetProperty("BORDER", "1");
        format(spreadSheet.selectColumn(0), (byte) 2);
        format(spreadSheet.selectRow(0), (byte) 1);
        output.add(spreadSheet);
        output.add(new DocumentWriter.Space());
        
        // The second worksheet holds one row per project with its assessable amount, as written at
        // the end of createSpreadSheet.
        spreadSheet.selectWorksheet("Assessable Amount");
        title = new Text(application.getCaption("Chart", "Assessable Amount"));
        format(title, (byte) 3);
        output.add(title);
        output.add(new DocumentWriter.Space());

        spreadSheet.setWorksheetProperty("BORDER", "1");
        format(spreadSheet.selectColumn(0), (byte) 2);
        format(spreadSheet.selectRow(0), (byte) 1);
        output.add(spreadSheet);
        output.add(new DocumentWriter.Space());
    }

    /**
     * Always returns true; failures while resolving parent projects, loading employees or querying
     * time entries are passed to the exception handlers, and evaluation carries on without that
     * data.
     */
    public boolean evaluate(Document parameters, ChartResult result) {

        ComputationCache recalculateCache = projectile.getRecalculateCache();

        ChartInputDataFilter filter = new ChartInputDataFilter(application,
                new AssessmentChart_BonusChartFilter(application), application.fullname("./config/charts/AssessmentChart.xml"));

        // The filter reads its rules from the AssessmentChart configuration file, and the
        // "Project" entry may be missing when the parameters select no projects.
        Hashtable data = filter.getSourceData(parameters);
        CollectionDocument projects = (CollectionDocument) data.get("Project");

        // top-projects only (if we start a bit further down in the hierarchy)
        CollectionDocument topProjects = new CollectionDocumentImpl(
                application, "");
        // With no project selection, the chart falls back to a query for Project documents by
        // their ParentProject value, so the chart then covers those projects instead of a chosen
        // subset.
        if (projects == null) {
            Query q = new Query();
            q.setDocumentType("Project");
            q.addQueryExpression(new QueryExpression("ParentProject",
                    (byte) 0, new Value((byte) 8)));
            topProjects = application.performQuery(q);
        } else {
            // Each selected project is replaced by its root, so a subproject is reported under its
            // top project; a link that cannot be resolved is handled and skipped.
            for (int i = 0; i < projects.getDocumentCount(); i++) {
                try {
                    topProjects.addDocument(getTopProject(projects
                            .getDocumentLink(i)), (byte) 1);
                } catch (Exception ex) {
                    ExceptionHandler.handle(ex);
                }
            }
        }

        // The field is qualified with this because the local CollectionDocument named projects
        // hides it in this method.
        this.projects = new Hashtable();
        employees = new Hashtable();

        // Either bound may be null, and each query in evaluateProject then simply omits that side
        // of the date filter.
        DateTime begin = parameters.dateTimeValue("Start");
        DateTime end = parameters.dateTimeValue("End");

        // Each top project is evaluated on its own, and the results are collected in the fields
        // before any sheet cell is written.
        for (int i = 0; i < topProjects.getDocumentCount(); i++) {
            evaluateProject(topProjects.getDocument(i), begin, end,
                    recalculateCache);
        }

        // The sheet is built only after every project has been evaluated, because the employee row
        // count and the bonus depend on totals over all projects.
        createSpreadSheet(spreadSheet);

        return true;
    }


    /**
     * Computes one project's turnover, costs, employee time cost and margins and stores them, and
     * adds this project's hours and cost to each team member's entry in the employees field.
     */
    private void evaluateProject(Document topProject, DateTime begin,
                                 DateTime end, ComputationCache recalculateCache) {

        Project projectUtil = projectile.createProject(topProject);

        // Only invoices whose InvoiceStatus matches "Billed" count toward turnover, with
        // InvoiceDate bounded by begin and end where they are given.
        Vector invoices = new Vector();
        invoices.addElement(new QueryExpression("InvoiceStatus",
                (byte) 0, new Value("Billed")));
        if (begin != null)
            invoices.addElement(new QueryExpression("InvoiceDate",
                    (byte) 5, new Value(begin)));
        if (end != null)
            invoices.addElement(new QueryExpression("InvoiceDate",
                    (byte) 3, new Value(end)));

        // The same two flags and an empty Vector are passed for every document type here, so the
        // queries differ only in type name and filter expressions.
        CollectionDocument allInvoices = projectUtil.getActualOfType(true,
                false, "InvoiceHeader", new Vector(), invoices);

        // Turnover is the plain sum of InvoiceAmount over the matched invoices; with no invoices
        // it stays 0.0.
        double invoiceTotal = 0.0; // Gesamtleistung

        for (int i = 0; i < allInvoices.getDocumentCount(); i++) {
            invoiceTotal += allInvoices.getDocument(i).doubleValue(
                    "InvoiceAmount");
        }

        // The drive filter compares DriveEnd, and the Travel expression is built from the same
        // byte value as the receipt filter.
        Vector driveCheck = new Vector();
        driveCheck.addElement(new QueryExpression("Travel",
                (byte) 0, new Value((byte) 8)));
        if (begin != null)
            driveCheck.addElement(new QueryExpression("DriveEnd",
                    (byte) 5, new Value(begin)));
        // Here the end bound is moved to the day after end, while the InvoiceDate and Date filters
        // use end itself; for example, end on the 31st gives a bound on the 1st of the next month.
        if (end != null) {
            DateTime nextDay = new DateTime(end);
            nextDay.add(Calendar.DATE, 1);
            driveCheck.addElement(new QueryExpression("DriveEnd",
                    (byte) 2, new Value(nextDay)));
        }
        CollectionDocument allDrives = projectUtil.getActualOfType(true, false,
                "Drive", new Vector(), driveCheck);

        Vector receiptCheck = new Vector();
        receiptCheck.addElement(new QueryExpression("Travel",
                (byte) 0, new Value((byte) 8)));
        if (begin != null)
            receiptCheck.addElement(new QueryExpression("Date",
                    (byte) 5, new Value(begin)));
        if (end != null)
            receiptCheck.addElement(new QueryExpression("Date",
                    (byte) 3, new Value(end)));
        CollectionDocument allReceipts = projectUtil.getActualOfType(true,
                false, "Receipt", new Vector(), receiptCheck);

        // Travel documents are filtered only by TimeEnd, again with the end bound moved one day
        // past end.
        Vector travelCheck = new Vector();
        if (begin != null)
            travelCheck
                    .addElement(new QueryExpression("TimeEnd",
                            (byte) 5, new Value(begin)));
        // The copy keeps end itself unchanged for the filters built after this one.
        if (end != null) {
            DateTime nextDay = new DateTime(end);
            nextDay.add(Calendar.DATE, 1);
            travelCheck.addElement(new QueryExpression("TimeEnd",
                    (byte) 2, new Value(nextDay)));
        }
        CollectionDocument allTravels = projectUtil.getActualOfType(true,
                false, "Travel", new Vector(), travelCheck);

        Vector itemSheetCheck = new Vector();
        if (begin != null)
            itemSheetCheck
                    .addElement(new QueryExpression("Date",
                            (byte) 5, new Value(begin)));
        if (end != null)
            itemSheetCheck.addElement(new QueryExpression("Date",
                    (byte) 3, new Value(end)));
        CollectionDocument allItemSheets = projectUtil.getActualOfType(true,
                false, "ItemSheet", new Vector(), itemSheetCheck);

        // A link expression from Invoice to ForeignInvoice is added only when a date bound exists,
        // so the ForeignInvoice.InvoiceDate filters that follow can refer through it; with no
        // bounds, every foreign invoice line of the project is counted.
        Vector foreignInvoiceLineCheck = new Vector();
        if ((begin != null) || (end != null))
            foreignInvoiceLineCheck.addElement(Query.exp("Invoice", "->", "ForeignInvoice"));
        if (begin != null)
            foreignInvoiceLineCheck.addElement(new QueryExpression(
                    "ForeignInvoice.InvoiceDate",
                    (byte) 5, new Value(begin)));
        if (end != null)
            foreignInvoiceLineCheck.addElement(new QueryExpression(
                    "ForeignInvoice.InvoiceDate", (byte) 3,
                    new Value(end)));
        CollectionDocument allForeignInvoiceLines = projectUtil
                .getActualOfType(true, false, "ForeignInvoiceLine",
                        new Vector(), foreignInvoiceLineCheck);

        // Both totals collect the same costs from drives, receipts, travels, item sheets and
        // foreign invoice lines; assessableTotal also gets the priced assessable time of each time
        // entry later in the employee loop.
        double paidServices = 0.0;
        double assessableTotal = 0.0;

        for (int i = 0; i < allDrives.getDocumentCount(); i++) {
            Document doc = allDrives.getDocument(i);
            paidServices += doc.doubleValue("Amount");
            assessableTotal += doc.doubleValue("Amount");
        }
        for (int i = 0; i < allReceipts.getDocumentCount(); i++) {
            Document doc = allReceipts.getDocument(i);
            paidServices += doc.doubleValue("Amount");
            assessableTotal += doc.doubleValue("Amount");
        }
        for (int i = 0; i < allTravels.getDocumentCount(); i++) {
            Document doc = allTravels.getDocument(i);
            paidServices += doc.doubleValue("Sum");
            assessableTotal += doc.doubleValue("Sum");
        }
        // An item sheet's cost is Number times the linked item's PurchasePrice; for example, 4
        // units at 12.50 add 50.0 to both totals.
        for (int i = 0; i < allItemSheets.getDocumentCount(); i++) {
            Document doc = allItemSheets.getDocument(i);
            DocumentLink itemLink = doc.documentLinkValue("Item");
            // Access control is switched off on the link so the item can be read for pricing.
            itemLink.setAccessControl(false);
            // An item that raises AccessException adds nothing, and a missing item is passed to
            // the application handler and also adds nothing.
            try {
                Document item = application.getDocument(itemLink);
                double amount = doc.doubleValue("Number")
                        * item.doubleValue("PurchasePrice");
                paidServices += amount;
                assessableTotal += amount;
            } catch (AccessException ex) {
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
            }
        }
        for (int i = 0; i < allForeignInvoiceLines.getDocumentCount(); i++) {
            Document doc = allForeignInvoiceLines.getDocument(i);
            paidServices += doc.doubleValue("AmountInternal");
            assessableTotal += doc.doubleValue("AmountInternal");
        }

        // The figures are stored before the employee loop runs; employeeTotal, actualGrossMargin,
        // managementSuccess, assessableTotal and employeeTotalTime are filled in at the end of
        // this method on the same object.
        ProjectData data = new ProjectData();
        data.turnover = invoiceTotal;
        data.paidServices = paidServices;
        data.profit = data.turnover - data.paidServices;
        // Without a Cover value the estimated gross margin stays 0.0, which also makes the target
        // margin 0.0.
        if (topProject.hasValue("Cover"))
            data.estimatedGrossMargin = topProject.doubleValue("Cover");
        // Cover is treated as a percentage of turnover; for example, Cover 20 with turnover 5000
        // gives a target of 1000.
        data.targetGrossMargin = (data.estimatedGrossMargin * data.turnover) / 100.0;
        // Writes to the field, since this method has no local named projects.
        projects.put(new DocumentLink(topProject), data);

        // The jobs are loaded once for the project and then filtered per employee in memory.
        CollectionDocument allJobs = projectUtil.getJobs(true, false);

        // This local Collection hides the employees field, which is why the map updates below use
        // this.employees.
        Collection employees = topProject.collectionValue("ProjectTeam");
        double allEmployeesTotalAmount = 0.0;
        double allEmployeesTotalTime = 0.0;

        // Each team member is handled on its own; a DatastoreException or AccessException stops
        // only that member and is passed to the handler.
        for (int i = 0; i < employees.size(); i++) {
            DocumentLink employeeLink = employees.get(i).documentLinkValue();
            employeeLink.setAccessControl(false);
            try {
                Document employee = application.getDocument(employeeLink);

                // Keeps the project's jobs whose Employee matches this team member's value.
                Query employeeQuery = new Query();
                employeeQuery.addQueryExpression(new QueryExpression("Employee",
                        (byte) 0, employees.get(i)));
                CollectionDocument jobsForEmployee = allJobs
                        .filterDocuments(employeeQuery);

                // Time entries are queried directly, with access control off and the "SQL_LoadAll"
                // special property set, and with the Date bounds given by >= and <= on begin and
                // end.
                Query ttQuery = new Query();
                ttQuery.setDocumentType("TimeTracking");
                ttQuery.setAccessControl(false);
                ttQuery.setSpecialProperty("SQL_LoadAll",
                        new Value(true));
                if (begin != null)
                    ttQuery.add("Date", ">=", new Value(begin));
                if (end != null)
                    ttQuery.add("Date", "<=", new Value(end));

                // Ascending Date order is needed by the contract logic below, which only moves
                // forward to a later contract when the current one has ended.
                Sorting s = new Sorting(application);
                s.sort("Date", true);
                ttQuery.setSorting(s);

                Hashtable jobHourlyPriceExternal = new Hashtable();

                // An employee with no job on this project is skipped entirely, so no entry is
                // added under this project for them, not even zero hours.
                if (jobsForEmployee.getDocumentCount() == 0)
                    continue;
                else if (jobsForEmployee.getDocumentCount() == 1) {
                    ttQuery.addQueryExpression(new QueryExpression("Job",
                            (byte) 0, jobsForEmployee.getDocument(
                                    0).getValue("Job")));

                    // The external hourly price is found from the job's project, occupation,
                    // employee and resource item or items; a ResourceItem that is absent or null
                    // is passed as a null link.
                    Document job = jobsForEmployee.getDocument(0);
                    DocumentLink resourceLink = null;
                    if (job.hasValue("ResourceItem")
                            && (job.getValue("ResourceItem") != null)
                            && (!job.getValue("ResourceItem").isNull()))
                        resourceLink = job.documentLinkValue("ResourceItem");

                    Collection resources = null;
                    if (job.hasValue("ResourceItems"))
                        resources = job.collectionValue("ResourceItems");

                    // The recalculation cache from evaluate is shared by every price lookup in
                    // this run.
                    double extPrice = Job.getHourlyPriceExternal(application,
                            job.documentLinkValue("Project"), job
                                    .documentLinkValue("Occupation"), job
                                    .documentLinkValue("Employee"),
                            resourceLink, resources, recalculateCache);

                    // Prices are keyed by the job's Job string, and the time entry loop looks them
                    // up with the same key.
                    jobHourlyPriceExternal.put(job.stringValue("Job"),
                            new Double(extPrice));
                } else {
                    // With several jobs, one expression per job is built and then combined into a
                    // single expression on the time entry query, while each job's price is stored
                    // as in the single-job case.
                    QueryExpression[] jobs = new QueryExpression[jobsForEmployee
                            .getDocumentCount()];
                    for (int j = 0; j < jobsForEmployee.getDocumentCount(); j++) {
                        jobs[j] = new QueryExpression("Job",
                                (byte) 0, jobsForEmployee
                                        .getDocument(j).getValue("Job"));

                        Document job = jobsForEmployee.getDocument(j);
                        DocumentLink resourceLink = null;
                        if (job.hasValue("ResourceItem")
                                && (job.getValue("ResourceItem") != null)
                                && (!job.getValue("ResourceItem").isNull()))
                            resourceLink = job.documentLinkValue("ResourceItem");

                        Collection resources = null;
                        if (job.hasValue("ResourceItems"))
                            resources = job.collectionValue("ResourceItems");

                        double extPrice = Job.getHourlyPriceExternal(
                                application, job.documentLinkValue("Project"),
                                job.documentLinkValue("Occupation"), job
                                        .documentLinkValue("Employee"),
                                resourceLink, resources, recalculateCache);

                        jobHourlyPriceExternal.put(job.stringValue("Job"),
                                new Double(extPrice));
                    }
                    ttQuery.addQueryExpression(new QueryExpression(false, jobs));
                }

                CollectionDocument allTT = application.performQuery(ttQuery);

                // The employee-level rate is InternalPrice, or Salary when InternalPrice is null;
                // it is used when contracts are off or no contract covers an entry's date.
                double employeeFactor = employee.doubleValue("InternalPrice");
                if (employee.getValue("InternalPrice").isNull())
                    employeeFactor = employee.doubleValue("Salary");

                double employeeTotalAmount = 0.0;
                double employeeTotal = 0.0;

                // The current contract and its rate are cached across entries and are reloaded
                // only when needed, which works because the entries come in ascending date order.
                Document currentContract = null;
                double currentFactor = 0.0;
                Employee employeeUtil = new Employee(employee);
                boolean useContracts = employeeUtil.useContracts();

                // Hours and cost are summed per employee; each entry also adds its assessable time
                // times the job's external price to the project's assessableTotal.
                for (int j = 0; j < allTT.getDocumentCount(); j++) {
                    Document ttDoc = allTT.getDocument(j);
                    employeeTotal += ttDoc.doubleValue("Time");

                    TimeTracking ttUtil = new TimeTracking(ttDoc);
                    double assessable = ttUtil.getAssessableTime();

                    // The query limits entries to this employee's jobs, so each entry's Job key is
                    // expected to be in the price table; a key that is not there would give null,
                    // and the cast and unboxing would throw.
                    double price = ((Double) jobHourlyPriceExternal.get(ttDoc
                            .stringValue("Job"))).doubleValue();
                    assessableTotal += price * assessable;

                    DateTime date = ttDoc.dateTimeValue("Date");
                    // With contracts on, an entry is priced at the contract rate only once its
                    // date has reached the contract's ContractBegin; otherwise the employee-level
                    // rate is used.
                    if (useContracts) {
                        // A new contract is looked up at the start, or when the current contract
                        // has a ContractEnd that compares before the entry's date; a contract with
                        // no ContractEnd is kept for all later entries.
                        if ((currentContract == null)
                                || ((currentContract
                                        .dateTimeValue("ContractEnd") != null) && (currentContract
                                        .dateTimeValue("ContractEnd").compare(
                                                date) < 0))) {
                            // When no contract covers the date, the next later contract is taken;
                            // when there is none, contracts are switched off for the rest of this
                            // employee's entries.
                            currentContract = employeeUtil.getContract(date);
                            if (currentContract == null) {
                                currentContract = employeeUtil
                                        .getContractAfter(date);
                            }

                            if (currentContract != null) {
                                currentFactor = currentContract
                                        .doubleValue("InternalPrice");
                                if (currentContract.getValue("InternalPrice")
                                        .isNull())
                                    currentFactor = currentContract
                                            .doubleValue("Salary");
                            } else
                                useContracts = false;
                        }
                        // For example, if the contract found for an entry on the 5th begins on the
                        // 10th with rate 60 and the employee rate is 50, then 2 hours on the 5th
                        // add 100 and 3 hours on the 12th add 180.
                        if ((currentContract != null)
                                && (currentContract.dateTimeValue("ContractBegin")
                                        .compare(date) <= 0))
                            employeeTotalAmount += ttDoc.doubleValue("Time")
                                    * currentFactor;
                        else
                            employeeTotalAmount += ttDoc.doubleValue("Time")
                                    * employeeFactor;
                    } else {
                        employeeTotalAmount += ttDoc.doubleValue("Time")
                                * employeeFactor;
                    }
                }

                allEmployeesTotalTime += employeeTotal;
                allEmployeesTotalAmount += employeeTotalAmount;

                // An employee who appears in several top projects keeps one inner table holding
                // one entry per project.
                Hashtable employeeTable = (Hashtable) this.employees
                        .get(employeeLink);
                if (employeeTable == null) {
                    employeeTable = new Hashtable();
                    this.employees.put(employeeLink, employeeTable);
                }

                // The array layout is hours, cost and employee-level rate, and createSpreadSheet
                // reads only the first two.
                double[] employeeTotalAmounts = new double[3];
                employeeTotalAmounts[0] = employeeTotal;
                employeeTotalAmounts[1] = employeeTotalAmount;
                employeeTotalAmounts[2] = employeeFactor;
                employeeTable.put(new DocumentLink(topProject),
                        employeeTotalAmounts);

            } catch (DatastoreException ex) {
                ExceptionHandler.handle(ex);
            } catch (AccessException ex) {
                ExceptionHandler.handle(ex);
            }
        }

        // Each amount is rounded to two places before subtracting; for example, profit 1000 and
        // employee cost 400 give an actual gross margin of 600.
        data.employeeTotal = allEmployeesTotalAmount;
        data.actualGrossMargin = Value.round(data.profit, 2)
                - Value.round(data.employeeTotal, 2);
        // Continuing the example with a target of 1000, management success is 600 − 1000 = −400.
        data.managementSuccess = data.actualGrossMargin - data.targetGrossMargin;
        data.assessableTotal = assessableTotal;
        data.employeeTotalTime = allEmployeesTotalTime;
    }

    /**
     * Lays the default worksheet out with labels in column 0 and two columns per project, hours
     * then amount, followed by a total pair and a bonus column; the rows are header, turnover,
     * paid services, profit, one row per displayed employee, then five summary rows.
     */
    protected void createSpreadSheet(SpreadSheet sheet) {
        MoneyExchange moneyExchange = (MoneyExchange) application
                .getData("MoneyExchange");
        String currencyName = moneyExchange.getDefaultCurrency();

        // An employee is hidden when every one of their project entries has zero hours; the rest
        // get label rows starting at row 4, in the order the table enumerates its keys.
        Hashtable ignoreEmployees = new Hashtable();
        Enumeration employeeList = employees.keys();
        int e = 0;
        while (employeeList.hasMoreElements()) {
            DocumentLink employee = (DocumentLink) employeeList.nextElement();

            Hashtable employeeProjectTable = (Hashtable) employees
                    .get(employee);
            boolean isEmpty = true;
            Enumeration allProjects = employeeProjectTable.keys();
            while (allProjects.hasMoreElements()) {
                DocumentLink project = (DocumentLink) allProjects
                        .nextElement();
                double[] amounts = (double[]) employeeProjectTable
                        .get(project);
                // A single entry with non-zero hours is enough to show the employee, so the scan
                // stops there.
                if (amounts[0] != 0.0) {
                    isEmpty = false;
                    break;
                }
            }

            if (isEmpty) {
                ignoreEmployees.put(employee, employee);
            } else {
                // First row contains the projects, employees
                // start in row 4
                sheet.set(0, e + 4, new Cell(application.getCaption(employee,
                        false)));
                e++;
            }
        }

        // The number of displayed employees moves every summary row down; for example, with three
        // shown employees, "Employees Total" is at row 7 and "Management Success" at row 12.
        int displayableEmployees = employees.size() - ignoreEmployees.size();

        // The top-left cell shows the default currency name from MoneyExchange.
        sheet.set(0, 0, new Cell(currencyName));
        sheet
                .set(0, 1, new Cell(application.getCaption("Chart",
                        "TurnOver")));
        sheet.set(0, 2, new Cell(application
                .getCaption("Chart", "Paid Services")));
        sheet.set(0, 3, new Cell(application.getCaption("Chart", "Profit")));
        sheet.set(0, displayableEmployees + 4, new Cell(application.getCaption(
                "Chart", "Employees Total")));
        sheet.set(0, displayableEmployees + 5, new Cell(application.getCaption(
                "Chart", "Actual Gross Margin")));
        sheet.set(0, displayableEmployees + 6, new Cell(
                application.getCaption("Chart", "Estimated Gross Margin")));
        sheet.set(0, displayableEmployees + 7, new Cell(
                application.getCaption("Chart", "Target Gross Margin")));
        sheet.set(0, displayableEmployees + 8, new Cell(
                application.getCaption("Chart", "Management Success")));

        // Slots 0 to 7 hold the project totals in ProjectData order; displayed employee e then
        // uses slot 8+2e for hours and slot 9+2e for cost.
        double[] sums = new double[displayableEmployees * 2 + 8];
        for (int i = 0; i < displayableEmployees * 2 + 8; i++)
            sums[i] = 0.0;

        // Collects employeeTotalTime over all projects and is the denominator of the bonus share.
        double totalTime = 0.0;
        // Each project takes two columns
        int i = 1;

        // The collection is given the application's descriptive sorting before the links are
        // added, and both worksheets walk it in that same order.
        Collection projectCollection = new Collection(application);
        projectCollection.sort(application.getDescriptiveSorting());

        Enumeration projectList = projects.keys();
        while (projectList.hasMoreElements()) {
            DocumentLink project = (DocumentLink) projectList.nextElement();
            projectCollection.add(new Value(project));
        }

        // Project k takes columns 1+2k (hours, headed "h") and 2+2k (amounts and caption); for
        // example, two projects use columns 1 to 4 and leave i at 5 for the totals.
        for (int projectID = 0; projectID < projectCollection.size(); projectID++) {

            DocumentLink project = projectCollection.get(projectID)
                    .documentLinkValue();

            ProjectData data = (ProjectData) projects.get(project);

            sheet.set(i, 0, new Cell("h"));
            sheet.set(i + 1, 0, new Cell(application.getCaption(project, false)));

            Cell c = new Cell(StringUtils.printPrecision(data.turnover, 2));
            c.setProperty("ALIGN", "RIGHT");
            sheet.set(i + 1, 1, c);

            c = new Cell(StringUtils.printPrecision(data.paidServices, 2));
            c.setProperty("ALIGN", "RIGHT");
            sheet.set(i + 1, 2, c);

            c = new Cell(StringUtils.printPrecision(data.profit, 2));
            c.setProperty("ALIGN", "RIGHT");
            sheet.set(i + 1, 3, c);

            c = new Cell(StringUtils.printPrecision(data.employeeTotal, 2));
            c.setProperty("ALIGN", "RIGHT");
            sheet.set(i + 1, displayableEmployees + 4, c);

            // The project's total hours go in the hours column on the "Employees Total" row, next
            // to the cost in the amount column.
            c = new Cell(StringUtils.printPrecision(data.employeeTotalTime, 2));
            c.setProperty("ALIGN", "RIGHT");
            sheet.set(i, displayableEmployees + 4, c);
            totalTime += data.employeeTotalTime;

            c = new Cell(StringUtils.printPrecision(data.actualGrossMargin, 2));
            c.setProperty("ALIGN", "RIGHT");
            sheet.set(i + 1, displayableEmployees + 5, c);

            c = new Cell(StringUtils.printPrecision(data.estimatedGrossMargin,
                    2));
            c.setProperty("ALIGN", "RIGHT");
            sheet.set(i + 1, displayableEmployees + 6, c);

            c = new Cell(StringUtils.printPrecision(data.targetGrossMargin, 2));
            c.setProperty("ALIGN", "RIGHT");
            sheet.set(i + 1, displayableEmployees + 7, c);

            c = new Cell(StringUtils.printPrecision(data.managementSuccess, 2));
            c.setProperty("ALIGN", "RIGHT");
            sheet.set(i + 1, displayableEmployees + 8, c);

            // sums[5] collects the estimated gross margin percentages, but no total is written for
            // it below.
            sums[0] += data.turnover;
            sums[1] += data.paidServices;
            sums[2] += data.profit;
            sums[3] += data.employeeTotal;
            sums[4] += data.actualGrossMargin;
            sums[5] += data.estimatedGrossMargin;
            sums[6] += data.targetGrossMargin;
            sums[7] += data.managementSuccess;

            // For each employee cell
            e = 0;
            // The employees table is not changed after the label pass, so this pass enumerates
            // keys in the same order and the counter e matches each employee's label row.
            employeeList = employees.keys();
            while (employeeList.hasMoreElements()) {
                DocumentLink employee = (DocumentLink) employeeList
                        .nextElement();
                // A hidden employee does not advance e, so counting stays in step with the
                // displayed rows and the sums slots.
                if (ignoreEmployees.get(employee) != null)
                    continue;
                Hashtable employeeTable = (Hashtable) employees.get(employee);
                double[] employeeValues = (double[]) employeeTable.get(project);
                if (employeeValues != null) {
                    c = new Cell(StringUtils
                            .printPrecision(employeeValues[0], 2));
                    c.setProperty("ALIGN", "RIGHT");
                    sheet.set(i, e + 4, c);

                    c = new Cell(moneyExchange.format(employeeValues[1],
                            currencyName));
                    c.setProperty("ALIGN", "RIGHT");
                    sheet.set(i + 1, e + 4, c);
                    // An employee with no entry for this project leaves both cells empty and adds
                    // nothing to their sums.
                    sums[8 + 2 * e] += employeeValues[0];
                    sums[9 + 2 * e] += employeeValues[1];
                }
                e++;
            }
            // Moves on to the next project's pair of columns.
            i += 2;
        }

        // Summen
        Cell c = new Cell(StringUtils.printPrecision(sums[0], 2));
        // The totals fill the column pair after the last project, using the same rows as the
        // project figures.
        c.setProperty("ALIGN", "RIGHT");
        sheet.set(i + 1, 1, c);

        c = new Cell(StringUtils.printPrecision(sums[1], 2));
        c.setProperty("ALIGN", "RIGHT");
        sheet.set(i + 1, 2, c);

        c = new Cell(StringUtils.printPrecision(sums[2], 2));
        c.setProperty("ALIGN", "RIGHT");
        sheet.set(i + 1, 3, c);

        c = new Cell(StringUtils.printPrecision(sums[3], 2));
        c.setProperty("ALIGN", "RIGHT");
        sheet.set(i + 1, displayableEmployees + 4, c);

        // Total hours sit in the hours column of the total pair, on the "Employees Total" row.
        c = new Cell(StringUtils.printPrecision(totalTime, 2));
        c.setProperty("ALIGN", "RIGHT");
        sheet.set(i, displayableEmployees + 4, c);

        c = new Cell(StringUtils.printPrecision(sums[4], 2));
        c.setProperty("ALIGN", "RIGHT");
        sheet.set(i + 1, displayableEmployees + 5, c);

        c = new Cell(StringUtils.printPrecision(sums[6], 2));
        c.setProperty("ALIGN", "RIGHT");
        sheet.set(i + 1, displayableEmployees + 7, c);

        c = new Cell(StringUtils.printPrecision(sums[7], 2));
        c.setProperty("ALIGN", "RIGHT");
        sheet.set(i + 1, displayableEmployees + 8, c);

        // The column after the total pair becomes the bonus column.
        sheet.set(i, 0, new Cell("h"));
        sheet.set(i + 1, 0, new Cell(application.getCaption("Chart", "Total")));
        // The bonus column follows the total pair, and its header is placed in row 0 like the
        // project captions.
        sheet.set(i + 2, 0, new Cell(application.getCaption("Chart", "Bonus")));

        // Each displayed employee's bonus is the summed management success times their share of
        // all hours; for example, 1200 success with 30 of 120 hours gives 300.
        int employeeIndex = 0;
        employeeList = employees.keys();
        while (employeeList.hasMoreElements()) {
            DocumentLink employee = (DocumentLink) employeeList.nextElement();
            if (ignoreEmployees.get(employee) != null)
                continue;

            // The employee index counts only displayed employees, so it matches both the label row
            // and the sums slot pair.
            sheet.set(i + 2, employeeIndex + 4, new Cell(moneyExchange.format(
                    sums[7] * sums[8 + employeeIndex * 2] / totalTime,
                    currencyName)));
            employeeIndex++;
        }

        // Copies the keys in enumeration order so that an employee can be found by the position of
        // their sums pair.
        employeeList = employees.keys();
        Vector employeeVector = new Vector();
        while (employeeList.hasMoreElements()) {
            employeeVector.addElement(employeeList.nextElement());
        }

        // Walks two slots per employee in the table, the hours slot into the total hours column
        // and the cost slot into the total amount column, with the row taken from the slot index.
        int ignored = 0;
        for (int j = 8; j < employees.size() * 2 + 8; j++) {
            int row = (j - ignored) / 2;
            int employeeID = j / 2 - 4;

            if (ignoreEmployees.get(employeeVector.elementAt(employeeID)) != null) {
                ignored++;
            } else if (j % 2 == 0) { // Zeitzelle:
                c = new Cell(StringUtils.printPrecision(sums[j - ignored], 2));
                c.setProperty("ALIGN", "RIGHT");
                sheet.set(i, row, c);
            } else { // Betragszelle:
                c = new Cell(moneyExchange
                        .format(sums[j - ignored], currencyName));
                c.setProperty("ALIGN", "RIGHT");
                sheet.set(i + 1, row, c);
            }
        }

        // ###################### Summen anrechenbar ######################

        sheet.selectWorksheet("Assessable Amount");
        // The second worksheet has a caption row and then one row per project in the same sorted
        // order, ending in a total row.
        sheet.set(0, 0, new Cell(application.getCaption("Chart", "Project")));
        sheet
                .set(1, 0, new Cell(application
                        .getCaption("Chart", "TurnOver")));

        // Row 1 holds the first project; the final total sums assessableTotal over every project.
        int row = 1;
        double totalAmount = 0.0;
        for (int projectID = 0; projectID < projectCollection.size(); projectID++) {
            DocumentLink project = projectCollection.get(projectID)
                    .documentLinkValue();
            ProjectData data = (ProjectData) projects.get(project);
            sheet.set(0, row, new Cell(application.getCaption(project, false)));
            Cell amount = new Cell(moneyExchange.format(data.assessableTotal,
                    currencyName));
            amount.setProperty("ALIGN", "RIGHT");
            sheet.set(1, row++, amount);
            totalAmount += data.assessableTotal;
        }
        // With no projects the total row lands at row 1 and shows zero.
        sheet.set(0, row, new Cell(application.getCaption("Chart", "Total")));
        Cell amount = new Cell(moneyExchange.format(totalAmount, currencyName));
        amount.setProperty("ALIGN", "RIGHT");
        sheet.set(1, row++, amount);
    }


    /**
     * Follows ParentProject links upward until a project has none and returns that root; a project
     * that already has no parent is returned as is.
     */
    protected Document getTopProject(DocumentLink projectLink)
            throws DatastoreException, AccessException {
        Document project = application.getDocument(projectLink);
        // Each step loads the parent document, so the number of loads equals the project's depth
        // in the hierarchy.
        while (project.documentLinkValue("ParentProject") != null) {
            project = application.getDocument(project
                    .documentLinkValue("ParentProject"));
        }
        return project;
    }

    // DocumentLink > ProjectData
    private class ProjectData {
        /**
         * Sum of InvoiceAmount over the project's billed invoices in the date range.
         */
        public double turnover;

        public double paidServices;

        public double profit;

        public double employeeTotal;

        public double actualGrossMargin;

        /**
         * The project's Cover value as a percentage, or 0.0 when the project has none.
         */
        public double estimatedGrossMargin;

        /**
         * Cover percent of turnover, the margin the project is measured against.
         */
        public double targetGrossMargin;

        public double managementSuccess;

        /**
         * The project's costs plus, for each time entry, its assessable time times the external
         * hourly price of its job.
         */
        public double assessableTotal;

        /**
         * Hours of all team members on this project, summed from the Time field of their time
         * entries.
         */
        public double employeeTotalTime;
    }
    
    /**
     * Registers this class under the "AssessmentChart" group with the name "BonusChart".
     */
    public void registerChart() {
        ChartRegistry.registerChart("AssessmentChart", "BonusChart", getClass());
    }
}
