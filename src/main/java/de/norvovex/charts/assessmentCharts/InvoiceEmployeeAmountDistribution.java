/*
 * Builds a report of billed invoices broken down by employee. evaluate reads the chart filter's
 * projects and employees, and getInvoiceData gathers per-invoice amounts into a sorted map.
 * createTemplate builds a document type with two columns per employee, and fillReportDocuments
 * turns the map into one line per invoice followed by a total and a productivity line before the
 * report files are generated. Employee amounts come from the employee share documents of an
 * invoice, or from its job-sourced lines when it has no shares, and travel-sourced lines feed a
 * separate travel cost column. The employee-to-column map filled by createTemplate is read by
 * fillReportDocuments and calculateProductivity, so the template must be built before the lines
 * are filled, and the Start and End parameters, when both are set, restrict which invoices count
 * and also bound each employee's available time.
 */
package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.MalformedDocumentLinkException;
import com.infodesire.v20.document.Sorting;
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
import com.infodesire.v20.util.SimpleCompoundComparable;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.FakturaChartFilter;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class represents a chart for the calculation of the productivity of employees regarding the invoiced jobs / amounts. Jobs connected to invoice lines are
 * taken into calculation when generating the productivity report. Keys (referenced by the employee) related to the employee are used for the invoice line analysis.
 */
public class InvoiceEmployeeAmountDistribution extends AbstractReportBasedChart {
  
  /**
   * The same name registers the template in createTemplate and is used for every line document
   * created in fillReportDocuments and calculateProductivity, so the fields written to the lines
   * are the ones the template defines.
   */
  private static final String chartDocumentType = "InvoiceEmployeeAmountDistribution";
  
    /**
     * Component tags for the second part of each map key. EMPLOYEE is a prefix followed by the
     * employee key, and readers test tags with startsWith, so no tag may begin with another tag.
     */
    private static final String EMPLOYEE = "EMPLOYEE";
    private static final String INVOICE = "INVOICE";
    private static final String TRAVEL_COST = "TRAVEL_COST";
       
    public InvoiceEmployeeAmountDistribution() {
    }

    /**
     * Passes the application and this name string to the superclass. The report definition built
     * in evaluate gets its own name.
     */
    public InvoiceEmployeeAmountDistribution(Application application) {
        super(application, "Project_Section_MatrixChart");
    }

    /**
     * Runs the whole chart. The source data selects the projects, getInvoiceData builds the keyed
     * amounts, the employee keys found there become the sorted column list, and the template,
     * captions and line documents are handed to Report.createReport. Errors from report creation
     * and generation are logged and stored on result as an invalid state with the exception
     * message, but every path shown returns true, so callers must read the result's validity
     * rather than the return value.
     */
    public boolean evaluate(Document parameters, ChartResult result) {
        ChartInputDataFilter filter;
        CollectionDocument employees;
        CollectionDocument projects;
        Hashtable data;
        Document reportDocument;
        ReportDefinition rdef;
        SortedMap elements;
        Map employeeColums = new HashMap();
        Collection employees2Sort;
        
        
        // getSourceData returns the filtered documents keyed by type name. A null Project or
        // Employee entry is treated below as no filter of that kind.
        filter = new ChartInputDataFilter(application, new FakturaChartFilter(application), application.fullname("./config/charts/AssessmentChart.xml"));
        data = filter.getSourceData(parameters);
        
        employees = (CollectionDocument)data.get("Employee");
        
        projects = (CollectionDocument)data.get("Project");
        // Without any project or employee filter, projects are loaded by the ParentProject
        // condition below. With a project filter, it is reduced to top projects.
        if (projects == null && employees == null) {
            Query q = new Query();
            q.setDocumentType("Project");
            q.setSpecialProperty("SQL_LoadAll", new Value(true));
            q.add(Query.exp("ParentProject", "=", new Value((byte) 8)));
            projects = application.performQuery(q);
        }
        else if (projects != null) {
            Projectile projectile = (Projectile)application.getData("Projectile");
            projects = projectile.getTopProjects(projects);
        }
        
        // With only an employee filter, projects stays null and getInvoiceData runs only its
        // employee pass. With only a project filter, employees is null and only the project pass
        // runs.
        SortedMap invoiceData = getInvoiceData(projects, employees);

        // Only employees that occur in the collected invoice data get columns. Their sorted order
        // fixes the column order of the template.
        employees2Sort = new Collection(application);
        for (Iterator i = invoiceData.keySet().iterator(); i.hasNext(); ) {
            SimpleCompoundComparable key = (SimpleCompoundComparable) i.next();
            String invoiceDocID = (String)key.getComparable(0);
            String data2Ignore = (String)key.getComparable(1);

            if (data2Ignore.startsWith(EMPLOYEE)) {
                String interestingEmployeeID = data2Ignore.substring(EMPLOYEE.length());
                // The link is built from the key text after the prefix, which is the same text
                // fillReportDocuments uses to look up the employee's column.
                DocumentLink link = new DocumentLink(".", "Default", "Employee", new Value(interestingEmployeeID));
                employees2Sort.add(new Value(link), (byte) 1);
            }
        }
        employees2Sort.sort(application);
        // createTemplate fills employeeColums. It must run before fillReportDocuments, which looks
        // up columns by employee ID.
        reportDocument = createTemplate(employees2Sort, employeeColums);
        rdef = new ReportDefinition("InvoiceEmployeeAmountDistribution", reportDocument);

        // The template has two leading fields, two fields per loaded employee and two trailing
        // fields, so the caption loop below visits indexes 2 through columnCount-3. Example: three
        // loaded employees give 2 + 6 + 2 = 10 fields, and iCol runs from 2 to 7.
        int columnCount = reportDocument.size();


        // Set the column headers...
        for (int iCol = 2; iCol < columnCount-2; iCol++) {

            ReportDefinition.ReportColumn rc = rdef.get(iCol);
            // Column positions follow the template built by createTemplate: InvoiceNumber and
            // InvoiceGrosAmount first, then two columns per employee (revenue, billed person-days)
            // in employees2Sort order, then TravelCosts and VAT last. The employee index is the
            // numeric suffix of the field name, e.g. EmployeeBilledPd3 gives iEmp 3.
            int iEmp = Integer.parseInt(rc.fieldName(false).replaceAll("[^0-9]", ""));

            // createTemplate used the employee's position in employees2Sort as the suffix, so the
            // parsed number indexes the same sorted collection again.
            DocumentLink iEmployee = (DocumentLink) employees2Sort.get(iEmp).documentLinkValue();

            // Each employee column caption is the localized field caption followed by the
            // employee's caption, so the revenue and person-days columns of one employee share the
            // same name part.
            String sCaption = application.getCaption(iEmployee, false);
            if (rc.fieldName(false).startsWith("EmployeeRevenue"))
            {
                rc.setCaption(application.getCaption("Document", "EmployeeRevenue")+ " "+sCaption);
            }
            else if (rc.fieldName(false).startsWith("EmployeeBilledPd"))
            {
               rc.setCaption(application.getCaption("Document", "EmployeeBilledPd")+ " "+sCaption);
            }
        }

        CollectionDocument reportDocs = new CollectionDocumentImpl(application);
        reportDocs =  fillReportDocuments(invoiceData,  employeeColums);

        // fillReportDocuments always appends at least the blank, total and productivity lines, so
        // the first document can serve as the report template.
        if (reportDocs.getDocumentCount() > 0) {
            Document firstDoc = reportDocs.getDocument(0);
            rdef.setTemplate(firstDoc);
            // Report totals are turned off because fillReportDocuments already appends its own
            // total line to the documents.
            rdef.setShowTotals(false);
        }

        Report report;
        // The text of the Display parameter is mapped to a Report output format.
        byte outputType = Report.outputFormat(parameters.stringValue("Display"));
        // Element 0 is the directory the report files are written to. Element 1 is a URL, which
        // both branches below replace.
        String[] targetDirs = application.getDownloadableDirectories("./charts", "$charts", true);
        String targetDir = targetDirs[0];
        String urlBase = targetDirs[1];
        // A servlet application links through its servlet URL. Otherwise the ApplicationURL system
        // property is used, which replaces the URL returned with the directory.
        if (application instanceof ServletApplication) {
            urlBase = ((ServletApplication)application).getServletURL();
        }
        else {
            urlBase = application.getSystemProperty("ApplicationURL")+"";
        }

        // All report failures are logged and turned into an invalid result with the message. The
        // method still returns true.
        try {
            // The report is built from the definition with the adjusted captions, the ordered line
            // documents and the base URL chosen above.
            report = Report.createReport(rdef, reportDocs, outputType, urlBase);
            
            // The footer is rebuilt: default parameter info first, then any footer the report
            // already defines.
            TokenStream tokens = new TokenStream();
            // Parameter info for this chart's inputs is formatted first into the token stream that
            // becomes the footer.
            ChartUtils.createDefaultParameterInfo(this).format(application, tokens);
            
            
            Block block = report.getReportFooter();
            if (block != null)
                block.evaluate(null).flush(tokens);
            
            report.setReportFooter(tokens);

            
            // generate writes the report into targetDir, and the returned files are attached to
            // the chart result.
            result.addFiles(report.generate(targetDir));
        }
        catch (ParseException ex) {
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
     * Turns the sorted invoice map into report lines. Each invoice gets one line document that
     * collects its INVOICE, EMPLOYEE and TRAVEL_COST entries. The lines are summed into a total
     * and sorted by invoice number, then a blank line, the total, another blank line and the
     * productivity line follow. Employee values go into the columns named by employeeColumnIndex.
     * With an empty map the result holds only those four summary lines.
     */
    protected CollectionDocument fillReportDocuments(SortedMap invoiceMap, Map employeeColumnIndex) {
        CollectionDocument result = new CollectionDocumentImpl(application);

        // A HashMap keeps no useful order, which is why the finished lines are sorted by
        // InvoiceNumber further down.
        Map result2 = new HashMap();
        // The configuration is fetched once here and reused as the branch fallback for every
        // employee entry.
        Document projectileConfig = projectile.getConfig();

        for (Iterator i = invoiceMap.keySet().iterator(); i.hasNext();) {

            SimpleCompoundComparable key = (SimpleCompoundComparable) i.next();
            String invoiceDocID = (String)key.getComparable(0);
            String data2Ignore = (String)key.getComparable(1);

            Document lineDoc = application.createDocument(chartDocumentType);
            // The map holds one report line per invoice. Later keys of the same invoice add their
            // columns to the line created for the first key.
            if (result2.containsKey(invoiceDocID))
            {
                lineDoc = (Document)result2.get(invoiceDocID);
            }
            else {
                DocumentLink invoiceLink = new DocumentLink(".", "Default", "InvoiceHeader", new Value(invoiceDocID));
                invoiceLink.setAccessControl(false);
                double hoursPerWorkDay = 8.0;
                try {
                    Document invoiceDoc = application.getDocument(invoiceLink);
                    // The invoice number is read only when an invoice is first seen. If loading
                    // fails, the line keeps no invoice number.
                    lineDoc.setValue("InvoiceNumber", invoiceDoc.stringValue("Description"));
                }
                catch (AccessException ex) {
                }
                catch (DatastoreException ex) {
                    application.log(ex);
                }
            }

            // Each map value is a double[2] whose slots mean different things for each tag, as set
            // up in getInvoiceData.
            double[] objList = (double[])invoiceMap.get(key);
            if (data2Ignore.startsWith(INVOICE)) {
                // Slot 0 of an INVOICE entry is InvoiceTotal, and slot 1 is InvoiceTotal minus
                // InvoiceAmount, which is shown as VAT.
                lineDoc.setValue("InvoiceGrosAmount", objList[0]);
                lineDoc.setValue("VAT", objList[1]);
            }
            else if (data2Ignore.startsWith(EMPLOYEE)) {
                // The employee key is the tag text after the EMPLOYEE prefix. For example, the tag
                // EMPLOYEE42 yields 42.
                String interestingEmployeeID = data2Ignore.substring(EMPLOYEE.length());

                DocumentLink employeeLink = new DocumentLink(".", "Default", "Employee", new Value(interestingEmployeeID));
                employeeLink.setAccessControl(false);
                // Stays at 8 when the employee cannot be loaded or when neither calendar is found.
                double hoursPerWorkDay = 8.0;
                try {
                    Document employeeDoc = application.getDocument(employeeLink);
                    if (employeeDoc !=  null) {
                      String branch = null;
                      de.norvovex.calendar.Calendar calendar = null;
                      if (!employeeDoc.getValue("Filiale").isNull())
                          branch = employeeDoc.stringValue("Filiale");
                      // Hours per work day come from the employee's branch calendar, then from the
                      // calendar of the configured default branch, and otherwise stay at 8.
                      calendar = projectile.getCalendar(branch);
                      if (calendar != null) {
                          hoursPerWorkDay = calendar.getWorkingHoursDay();
                      }
                      else
                      {
                          if (projectileConfig!=null)
                          {
                              branch = projectileConfig.stringValue("Filiale");
                              calendar = projectile.getCalendar(branch);
                              if (calendar != null) {
                                  hoursPerWorkDay = calendar.getWorkingHoursDay();
                              }                              
                          }
                      }
                    }
                }
                catch (AccessException ex) {
                }
                catch (DatastoreException ex) {
                    application.log(ex);
                }

                // Employees without a template column, i.e. not loaded in createTemplate, are left
                // out of the lines.
                if (employeeColumnIndex.containsKey(interestingEmployeeID))
                {
                    String iColumn = (String)employeeColumnIndex.get(interestingEmployeeID);
                    
                    // Guards the division below. A calendar reporting 0 hours falls back to 8.
                    if (hoursPerWorkDay == 0.0) {
                        hoursPerWorkDay = 8;	
                        }
                        // setValue replaces instead of adding. This works because the map holds at
                        // most one entry per invoice and employee key, so no column of a line is
                        // written twice.
                        lineDoc.setValue("EmployeeRevenue"+iColumn, objList[0]);
                        // Hours become person-days, e.g. 20 hours at 8 hours per day give 2.5.
                        lineDoc.setValue("EmployeeBilledPd"+iColumn, objList[1]/hoursPerWorkDay);
                }
            }
            else if (data2Ignore.startsWith(TRAVEL_COST)) {
                // Travel entries use only slot 0, the summed AmountExternal of the travel lines.
                lineDoc.setValue("TravelCosts", objList[0]);
            }
            // Storing the line again after each key keeps result2 pointing at the document that
            // collects all components of the invoice.
            result2.put(invoiceDocID, lineDoc);
        }

        // adds the total line...
        Document sumLineDoc = application.createDocument(chartDocumentType);
        sumLineDoc.setValue("InvoiceNumber", application.getCaption("Chart", "Total"));

        // Each invoice line is added into the total and then appended to the result in the same
        // pass.
        for (Iterator iterator2 = result2.keySet().iterator(); iterator2.hasNext();) {
            String invoiceID = (String) iterator2.next();
            Document lineDoc = (Document) result2.get(invoiceID);

            // Worked example: two invoices with VAT 19 and 38 give 57 in the total's VAT field.
            // Employee revenue and person-day columns add up the same way.
            for (int i = 0; i < lineDoc.size(); i++) {
                String fieldName = lineDoc.getName(i);
                if (fieldName.equals("InvoiceNumber")) {
                    continue;
                }

                // The total line sums every numeric field of every invoice line except
                // InvoiceNumber. Unset fields are taken by doubleValue.
                sumLineDoc.setValue(fieldName, sumLineDoc.doubleValue(fieldName) + lineDoc.doubleValue(fieldName));
            }

            result.addDocument(lineDoc);
        }
        // Sorting happens before the blank, total and productivity lines are appended, so these
        // summary rows always stay at the bottom.
        Sorting srt = new Sorting(application);
        srt.sort("InvoiceNumber", true);
        result.sort(srt);

        // Empty documents of the chart type act as spacer rows before and after the total.
        result.addDocument(application.createDocument(chartDocumentType));
        result.addDocument(sumLineDoc);
        result.addDocument(application.createDocument(chartDocumentType));

        // productivity line: billed person-days of each employee relative to the available working days in the period
        Document productivityLine = calculateProductivity(employeeColumnIndex, sumLineDoc);

        result.addDocument(productivityLine);

        return result;
    }

    /**
     * Collects billed invoice data into a map keyed by invoice header ID and component tag. The
     * project pass reads the billed invoice headers of each selected project, together with their
     * lines. The employee pass then reads billed invoice lines whose source is a job, travel,
     * drive or receipt of the filtered employees, and handles only invoices the project pass did
     * not see. Start and End restrict both passes only when both are set. With neither projects
     * nor employees the map stays empty.
     */
    protected SortedMap getInvoiceData(CollectionDocument projects, CollectionDocument employees) {
        // A TreeMap needs mutually comparable keys. Every key put into it is a
        // SimpleCompoundComparable of an invoice ID and a component tag.
        SortedMap invoiceData = new TreeMap();
        Set invoiceHeaderIDs = new HashSet();

        // Start and End stay null when they are unset. The period filters below need both, so a
        // single bound is ignored.
        DateTime start = null;
        if (!parameters.getValue("Start").isNull())
            start = parameters.dateTimeValue("Start");

        DateTime end = null;
        if (!parameters.getValue("End").isNull())
            end = parameters.dateTimeValue("End");


        if (projects != null) {
            for (int i = 0; i < projects.getDocumentCount(); i++) {
                Document project = projects.getDocument(i);
                de.norvovex.project.Project projectUtil = new de.norvovex.project.Project(project);
			
                // Conditions collected here are handed to getActualOfType, which loads the
                // InvoiceHeader documents of this project that satisfy them.
                Vector expressions = new Vector();
				
		QueryExpression exp;
		// Only invoices with status Billed are counted, with or without a period.
		exp= Query.exp("InvoiceStatus", "=", new Value("Billed"));
		expressions.add(exp);
				
		// The period filter applies only when both Start and End are set. It matches an invoice
		// when its DateBegin..DateEnd range contains Start, contains End, or lies inside
		// Start..End. It also matches when InvoiceDate falls in Start..End and DateBegin and
		// DateEnd both hold the marker value used in qes4.
		if ((start!=null) && (end!=null)) {
		    // Example with day numbers and a range of 10 to 20: an invoice covering 5 to 15
		    // matches through qes1, one covering 18 to 25 matches through qes2, and one covering
		    // 12 to 18 matches through qes3. One covering 21 to 30 matches none of these first
		    // three groups.
		    QueryExpression[] qes1 = new QueryExpression[2];    
                    qes1[0] = Query.exp("DateEnd", ">=", new Value(start));
                    qes1[1] = Query.exp("DateBegin", "<=", new Value(start));
	   
                    QueryExpression[] qes2 = new QueryExpression[2];    
                    qes2[0] = Query.exp("DateEnd", ">=", new Value(end));
                    qes2[1] = Query.exp("DateBegin", "<=", new Value(end));
	    
                    QueryExpression[] qes3 = new QueryExpression[2];    
                    qes3[0] = Query.exp("DateEnd", "<=", new Value(end));
                    qes3[1] = Query.exp("DateBegin", ">=", new Value(start));	
	    
                    QueryExpression[] qes4 = new QueryExpression[4];
                    qes4[0] = Query.exp("InvoiceDate", "<=", new Value(end));
                    qes4[1] = Query.exp("InvoiceDate", ">=", new Value(start));
                    qes4[2] = Query.exp("DateBegin", "=", new Value((byte)4));
                    qes4[3] = Query.exp("DateEnd", "=", new Value((byte)4));
	  
                    QueryExpression[] qesOR = new QueryExpression[4];
	  
                    qesOR[0] = new QueryExpression(true, qes1);
	            qesOR[1] = new QueryExpression(true, qes2);	 
	            qesOR[2] = new QueryExpression(true, qes3);
		    qesOR[3] = new QueryExpression(true, qes4);
		   
		    // The four AND groups are joined into one alternative, which is added to the
		    // expressions next to the Billed status condition.
		    expressions.addElement(new QueryExpression(false, qesOR));
		}
		
                CollectionDocument invoices2Process = projectUtil.getActualOfType(true, false, "InvoiceHeader", (new Vector()), expressions);

                for (int j = 0; j < invoices2Process.getDocumentCount(); j++) {
                    Document invoiceHeader = invoices2Process.getDocument(j);

                    // The map key and the skip set use the header's Invoice field. The employee
                    // pass compares these with the first key part of each line's Invoice link, so
                    // the two must hold the same text for the skip and the shared entries to line
                    // up.
                    String invoiceHeaderID = invoiceHeader.stringValue("Invoice");

                    String component2Ignore = INVOICE;
                    // Keys pair an invoice header ID with a component tag, so the sorted map
                    // groups every entry of one invoice together. Each value is a double[2]. For
                    // INVOICE it holds {gross total, gross minus InvoiceAmount}. For EMPLOYEE+id
                    // it holds {amount, hours}. For TRAVEL_COST only slot 0 is used.
                    SimpleCompoundComparable key = new SimpleCompoundComparable(invoiceHeaderID, component2Ignore);

                    double amountDeviation = 0.0;
                    double grossTotal = 0.0;

                    amountDeviation = invoiceHeader.doubleValue("InvoiceAmount");
                    grossTotal = invoiceHeader.doubleValue("InvoiceTotal");
                    boolean takeEmployeeShareEstimates = false;
                    double[] newElement = new double[2];

                    newElement[0] = grossTotal;
                    // Slot 1 later fills the VAT column, e.g. InvoiceTotal 119 with InvoiceAmount
                    // 100 gives 19.
                    newElement[1] = grossTotal - amountDeviation;

                    // put replaces any INVOICE entry already stored for this ID, so the header
                    // amounts are stored once per invoice and not added up.
                    invoiceData.put(key, newElement);
                    // When the invoice carries EmployeeShare entries, amounts and hours per
                    // employee come from the shares. The job lines below are then not attributed
                    // to each job's employee, so the same revenue is not counted twice.
                    if (invoiceHeader.hasValue("EmployeeShare") && invoiceHeader.collectionValue("EmployeeShare").size() > 0) {
                        takeEmployeeShareEstimates = true;
                        // Sums the hours of every line sourced from a Job. Each share then takes
                        // its percentage of this total.
                        double billed =0;
                        // Lines that cannot be loaded add no hours to billed.
                        Collection invoiceLines = invoiceHeader.collectionValue("InvoiceLines");
                        for (int iLine = 0; iLine < invoiceLines.size(); iLine++) {
                        DocumentLink linkInvoiceLine = (DocumentLink)invoiceLines.get(iLine).documentLinkValue();
                        linkInvoiceLine.setAccessControl(false);
                        try {
                            Document invoiceLine = application.getDocument(linkInvoiceLine);
                            if (!invoiceLine.getValue("Source").isNull()) {
                                DocumentLink linkJob = invoiceLine.documentLinkValue("Source");                           
                                if (linkJob.getType().equals("Job")) {                           
                                    billed=billed+ invoiceLine.doubleValue("Hours");
                                    }
                                }
                            }
                            catch (AccessException ex) {
                            }
                            catch (DatastoreException ex) {
                            application.log(ex);
                            }
                        }
                        
                        Collection shares = invoiceHeader.collectionValue("EmployeeShare");
                        for (int j2 = 0; j2 < shares.size(); j2++) {

                            DocumentLink link = (DocumentLink) shares.get(j2).documentLinkValue();
                            link.setAccessControl(false);
                            Document share = null;
                            try {
                                share = application.getDocument(link);
                            }
                            catch (AccessException ex) {
                            }
                            catch (DatastoreException ex) {
                                application.log(ex);
                            }
                            // A share that cannot be loaded contributes nothing.
                            if (share == null) {
                                continue;
                            }
                            DocumentLink linkEmp = share.documentLinkValue("Employee");

                            // The text after the prefix is the first key part of the employee
                            // link. createTemplate maps the loaded employee's Employee field to a
                            // column, and the two must be equal for these amounts to reach a
                            // column.
                            String component = EMPLOYEE + linkEmp.getKey(0);
                            SimpleCompoundComparable keyEmpl = new SimpleCompoundComparable(invoiceHeaderID, component);

                            double[] collected = new double[2];
                            // Several shares or lines can hit the same invoice and employee key,
                            // so values are added to any existing array instead of replacing it.
                            if (invoiceData.containsKey(keyEmpl)) {
                                collected = (double[])invoiceData.get(keyEmpl);
                            }
                            // AmountShare is added as the employee's revenue for this invoice.
                            double pjob =  share.doubleValue("AmountShare");
                            double percentage = share.doubleValue("Percentage");
                            collected[0] = collected[0] + pjob;
                            // Hours per share are the job hours times Percentage/100, e.g. 40
                            // billed hours at 25 give 10 hours.
                            collected[1] = collected[1]+(billed*percentage/100);
                            invoiceData.put(keyEmpl, collected);
                        }
                    }
                    // Lines are read for every invoice, with or without shares. Only the
                    // attribution of Job lines depends on takeEmployeeShareEstimates.
                    Collection invoiceLines = invoiceHeader.collectionValue("InvoiceLines");
                    
                    // This set records the invoice header IDs handled in the project
                    // pass. The employee pass skips those invoices so they are not counted again.
                    invoiceHeaderIDs.add(invoiceHeaderID);

                    for (int iLine = 0; iLine < invoiceLines.size(); iLine++) {
                        DocumentLink link = (DocumentLink)invoiceLines.get(iLine).documentLinkValue();
                        link.setAccessControl(false);
                        try {
                            // Errors are caught per line, so one unreadable line drops only that
                            // line's amounts.
                            Document invoiceLine = application.getDocument(link);
                            if (!invoiceLine.getValue("Source").isNull()) {
                                DocumentLink linkJob = invoiceLine.documentLinkValue("Source");

                                // Job lines count only when no employee shares exist. Otherwise
                                // Job lines fall through to isTravelCostData, which is false for
                                // Job sources.
                                if (takeEmployeeShareEstimates == false && linkJob.getType().equals("Job")) {
                                    linkJob.setAccessControl(false);
                                    Document job = null;
                                    try {
                                        job = application.getDocument(linkJob);
                                    }
                                    catch (AccessException ex) {
                                    }
                                    catch (DatastoreException ex) {
                                        application.log(ex);
                                    }

                                    // A job without an Employee value, or one that cannot be
                                    // loaded, records nothing for its line.
                                    if (job != null && !job.getValue("Employee").isNull()) {
                                        DocumentLink linkEmp = job.documentLinkValue("Employee");

                                        String component = EMPLOYEE + linkEmp.getKey(0);
                                        SimpleCompoundComparable keyEmpl = new SimpleCompoundComparable(invoiceHeaderID, component);
                                        double[] collected = new double[2];
                                        if (invoiceData.containsKey(keyEmpl)) {
                                            collected = (double[])invoiceData.get(keyEmpl);
                                        }
                                        // Example: lines of 500 with 4 hours and 300 with 2 hours
                                        // for the same employee leave {800, 6} under that invoice
                                        // and employee key.
                                        double pjob = invoiceLine.doubleValue("AmountExternal");
                                        collected[0] = collected[0] + pjob;
                                        collected[1] = collected[1] + invoiceLine.doubleValue("Hours");

                                        invoiceData.put(keyEmpl, collected);
                                    }
                                    
                                }
                                else if (isTravelCostData(invoiceLine)) {
                                    // Travel costs collect only AmountExternal in slot 0, and slot
                                    // 1 stays 0.
                                    String component = TRAVEL_COST;
                                    SimpleCompoundComparable keyEmpl = new SimpleCompoundComparable(invoiceHeaderID, component);

                                        double[] collected = new double[2];
                                        if (invoiceData.containsKey(keyEmpl)) {
                                            collected = (double[])invoiceData.get(keyEmpl);
                                        }
                                    double pjob = invoiceLine.doubleValue("AmountExternal");
                                    collected[0] = collected[0] + pjob;
                                    invoiceData.put(keyEmpl, collected);
                                }
                            }
                        }
                        catch (AccessException ex) {
                        }
                        catch (DatastoreException ex) {
                            application.log(ex);
                        }
                    }                    
                }
            }
        }

        // Second pass for filtered employees. It finds billed invoice lines sourced from those
        // employees' jobs, including invoices outside the selected projects.
        if (employees != null) {

            // Links to the filtered employees are the value list for the Employee conditions of
            // the job, travel, drive and receipt loads.
            Vector vEmp = new Vector();
            for (int i = 0; i < employees.getDocumentCount(); i++) {
                Document emp = employees.getDocument(i);
                vEmp.addElement(new DocumentLink(emp));
            }

            Query q = new Query();
            q.setDocumentType("Job");
  
            // Loads every Job whose Employee is one of the filtered employees.
            CollectionDocument allJobs = projectile.bulkLoad(q, projectile.getQueryPackages("Employee", "=", vEmp));

            Vector _vJob = new Vector();
            for (int i = 0; i < allJobs.getDocumentCount(); i++) {
                Document job = allJobs.getDocument(i);
                _vJob.addElement(new DocumentLink(job));
            }

            // The '->' expression relates each InvoiceLine to its InvoiceHeader, so the conditions
            // below can test header fields through the InvoiceHeader. prefix.
            q = new Query();
            q.setDocumentType("InvoiceLine");
	   q.add(Query.exp("Invoice", "->", "InvoiceHeader"));
	   q.add(Query.exp("InvoiceHeader.InvoiceStatus", "=", new Value("Billed")));

            	// These are the same period groups as in the project pass, written against the
            	// related header fields.
            	if ((start!=null) && (end!=null)) {
		    QueryExpression[] qes1 = new QueryExpression[2];    
                    qes1[0] = Query.exp("InvoiceHeader.DateEnd", ">=", new Value(start));
                    qes1[1] = Query.exp("InvoiceHeader.DateBegin", "<=", new Value(start));
	   
                    QueryExpression[] qes2 = new QueryExpression[2];    
                    qes2[0] = Query.exp("InvoiceHeader.DateEnd", ">=", new Value(end));
                    qes2[1] = Query.exp("InvoiceHeader.DateBegin", "<=", new Value(end));
	    
                    QueryExpression[] qes3 = new QueryExpression[2];    
                    qes3[0] = Query.exp("InvoiceHeader.DateEnd", "<=", new Value(end));
                    qes3[1] = Query.exp("InvoiceHeader.DateBegin", ">=", new Value(start));	
	    
                    QueryExpression[] qes4 = new QueryExpression[4];
                    qes4[0] = Query.exp("InvoiceHeader.InvoiceDate", "<=", new Value(end));
                    qes4[1] = Query.exp("InvoiceHeader.InvoiceDate", ">=", new Value(start));
                    qes4[2] = Query.exp("InvoiceHeader.DateBegin", "=", new Value((byte)4));
                    qes4[3] = Query.exp("InvoiceHeader.DateEnd", "=", new Value((byte)4));
	  
                    QueryExpression[] qesOR = new QueryExpression[4];
	  
                    qesOR[0] = new QueryExpression(true, qes1);
	            qesOR[1] = new QueryExpression(true, qes2);	 
	            qesOR[2] = new QueryExpression(true, qes3);
		    qesOR[3] = new QueryExpression(true, qes4);
		   
		    q.add(new QueryExpression(false, qesOR));
		}	
            // Only billed invoice lines whose Source is one of the loaded jobs are returned.
            CollectionDocument invoices2Process = projectile.bulkLoad(q, projectile.getQueryPackages("Source", "=", _vJob));
               
                // Collects links to share documents of the filtered employees. The contains check
                // keeps each share once, even when several lines of its invoice are found.
                Collection invEmployeeShare = new Collection(application);
                
                for (int i = 0; i < invoices2Process.getDocumentCount(); i++) {
                    Document invoiceLine = invoices2Process.getDocument(i);
                    if (!invoiceLine.getValue("Source").isNull()) {
                        DocumentLink linkJob = invoiceLine.documentLinkValue("Source");
                        if (linkJob.getType().equals("Job")) {
                            DocumentLink linkInvoice = invoiceLine.documentLinkValue("Invoice");
                            // The invoice ID is the first key part of the line's Invoice link. It
                            // is compared with the IDs the project pass took from the header's
                            // Invoice field.
                            String invoiceHeaderID = linkInvoice.getKey(0);

                            // Invoices already processed in the project pass are skipped entirely
                            // here.
                            if (!invoiceHeaderIDs.contains(invoiceHeaderID)) {
                                linkInvoice.setAccessControl(false);
                                double hoursPerWorkDay = 8.0;
                                Document invoiceDoc= null;
                                try {
                                    invoiceDoc = application.getDocument(linkInvoice);
                                    if (invoiceDoc != null) {
                                        String component2Ignore = INVOICE;
                                        SimpleCompoundComparable key = new SimpleCompoundComparable(invoiceHeaderID, component2Ignore);
                                        // Only the first line seen for an invoice creates the
                                        // INVOICE entry. Later lines of the same invoice leave it
                                        // unchanged.
                                        if (!invoiceData.containsKey(key)) {
                                            double amountDeviation = 0.0;
                                            double grossTotal = 0.0;
                                            amountDeviation = invoiceDoc.doubleValue("InvoiceAmount");
                                            grossTotal = invoiceDoc.doubleValue("InvoiceTotal");
											
		                            double[] dArr2 = new double[2];
		                            dArr2[0] = grossTotal;
                                            dArr2[1] = grossTotal - amountDeviation;
		                            invoiceData.put(key, dArr2);											
                                        }
                                    }
                                }
                                catch (AccessException ex) {
                                }
                                catch (DatastoreException ex) {
                                    application.log(ex);
                                }
                                linkJob.setAccessControl(false);
                                Document job = null;
                                try {
                                    job = application.getDocument(linkJob);
                                }
                                catch (AccessException ex) {
                                }
                                catch (DatastoreException ex) {
                                    application.log(ex);
                                }
                                boolean bEmployeeForm = false;
                                // An invoice that cannot be loaded counts as having no shares, so
                                // its line falls back to per-job attribution below.
                                if (invoiceDoc!=null&&invoiceDoc.hasValue("EmployeeShare")) {
                                    Collection shares =invoiceDoc.collectionValue("EmployeeShare");
                                    if (shares.size() > 0) {
                                        bEmployeeForm = true;
                                        for (int k=0; k < shares.size(); k++) {
                                            DocumentLink employeeProfitDocLink = shares.get(k).documentLinkValue();
                                            try {
												// A link is built from the second key part of the
												// share link and looked up among the filtered
												// employees. A malformed key throws
												// MalformedDocumentLinkException, and that share is
												// skipped.
												DocumentLink documentLink = new DocumentLink(employeeProfitDocLink.getKey(1));
												// Only shares whose employee is in the filtered
												// employee set are kept. Shares of other employees
												// on the same invoice are ignored.
												if (employees.getCollection().contains(new Value(documentLink)) && !invEmployeeShare.contains(new Value(employeeProfitDocLink))) {
													invEmployeeShare.add(new Value(employeeProfitDocLink));
												}  
                                            }catch (MalformedDocumentLinkException ex) {
											}
                                         
                                        }
                                    }
                                }

                                // As in the project pass, per-job attribution is used only when
                                // the invoice has no employee shares.
                                if (job != null && !job.getValue("Employee").isNull() && bEmployeeForm !=true){
                                    DocumentLink linkEmp = job.documentLinkValue("Employee");

                                    String component = EMPLOYEE + linkEmp.getKey(0);
                                    SimpleCompoundComparable keyEmpl = new SimpleCompoundComparable(invoiceHeaderID, component);
                                     double[] collected = new double[2];
                                    if (invoiceData.containsKey(keyEmpl)) {
    										collected = (double[])invoiceData.get(keyEmpl);
                                    }
                                    double pjob = invoiceLine.doubleValue("AmountExternal");
                                    collected[0] = collected[0]+pjob;
                                    collected[1] = collected[1]+invoiceLine.doubleValue("Hours");

                                    invoiceData.put(keyEmpl, collected);
                                }
                            }
                        }
                    }
                }

                // Shares collected above are evaluated after all lines are scanned. Hours are
                // again the invoice's total job hours times the share percentage.
                for(int i=0; i<invEmployeeShare.size(); i++) {
                    DocumentLink employeeProjectProfitLink = invEmployeeShare.get(i).documentLinkValue();
                    Document employeeProjectProfitDoc = null;
                    try {
                        employeeProjectProfitDoc = application.getDocument(employeeProjectProfitLink);
                    }
                    catch (AccessException ex) {
                    }
                    catch (DatastoreException ex) {
                        application.log(ex);
                    }
                    // Shares, or their invoices, that cannot be loaded are skipped.
                    if (employeeProjectProfitDoc != null){
                        DocumentLink invoiceLink = employeeProjectProfitDoc.documentLinkValue("Invoice");
                        invoiceLink.setAccessControl(false);
                        Document invoiceHeaderDocument = null;
                        try {
                            invoiceHeaderDocument = application.getDocument(invoiceLink);
                        }
                        catch (AccessException ex) {
                        }
                        catch (DatastoreException ex) {
                            application.log(ex);
                        }
                        if (invoiceHeaderDocument != null ){
                            // billed is recomputed from the share's invoice for each share. As in
                            // the project pass, it sums the Hours of every Job-sourced line.
                            double billed =0;
              
                            Collection invoiceLines = invoiceHeaderDocument.collectionValue("InvoiceLines");
                                for (int iLine = 0; iLine < invoiceLines.size(); iLine++) {
                                    DocumentLink link = (DocumentLink)invoiceLines.get(iLine).documentLinkValue();
                                    link.setAccessControl(false);
                                    try {
                                        Document invoiceLine = application.getDocument(link);
                                        if (!invoiceLine.getValue("Source").isNull()) {
                                            DocumentLink linkJob = invoiceLine.documentLinkValue("Source");                           
                                            if (linkJob.getType().equals("Job")) {                           
                                                billed=billed+ invoiceLine.doubleValue("Hours");
                                                }
                                            }
                                    }
                                    catch (AccessException ex) {
                                    }
                                    catch (DatastoreException ex) {
                                    application.log(ex);
                                    }
                                }
                      
                            DocumentLink linkEmp = employeeProjectProfitDoc.documentLinkValue("Employee"); 
                        
                            String component = EMPLOYEE + linkEmp.getKey(0);
                            // The key uses the invoice linked from the share document, not the
                            // line that led here.
                            SimpleCompoundComparable keyEmpl = new SimpleCompoundComparable(invoiceLink.getKey(0), component);
                          
                            double[] collected = new double[2];
                            if (invoiceData.containsKey(keyEmpl)) {
                                collected = (double[])invoiceData.get(keyEmpl);
                            }
                            // Example: AmountShare 1200 and Percentage 50 on an invoice with 30
                            // job hours add 1200 to revenue and 15 to hours.
                            double pjob =  employeeProjectProfitDoc.doubleValue("AmountShare");
                            double percentage = employeeProjectProfitDoc.doubleValue("Percentage");
                            collected[0] = collected[0] + pjob;
                            collected[1] = collected[1]+(billed*percentage/100);
                        
                            invoiceData.put(keyEmpl, collected);
                        }
                    }
                }

				// Collects the employees' travel sources: Travel, Drive and Receipt documents with
				// CashUp set. Billed invoice lines sourced from them are added to TRAVEL_COST
				// below.
				q = new Query();
				q.setDocumentType("Travel");     
				q.add(Query.exp("CashUp", "=", new Value(true)));       
				CollectionDocument travels = projectile.bulkLoad(q, projectile.getQueryPackages("Employee", "=", vEmp));       
				// _vJob is replaced here, so from now on it holds travel source links rather than
				// job links.
				_vJob = new Vector();    
				for (int i=0; i < travels.getDocumentCount(); i++){      
				Document employeeLinkDoc = travels.getDocument(i);     
				_vJob.addElement(new DocumentLink(employeeLinkDoc));       
					}

				q = new Query();
				q.setDocumentType("Drive");     
				q.add(Query.exp("CashUp", "=", new Value(true)));      
				q.add(Query.exp("Travel", "=", new Value("" )));       
				CollectionDocument drives = projectile.bulkLoad(q, projectile.getQueryPackages("Employee", "=", vEmp));       
				for (int i=0; i < drives.getDocumentCount(); i++){      
					Document employeeLinkDoc = drives.getDocument(i);    
					_vJob.addElement(new DocumentLink(employeeLinkDoc));      
				}

				q = new Query();
				q.setDocumentType("Receipt");       
				q.add(Query.exp("CashUp", "=", new Value(true)));       
				q.add(Query.exp("Travel", "=", new Value("" )));

				// Costs configured under TravelCost restrict which receipts count. This is the
				// same list isTravelCostData checks in the project pass.
				Document projectileCustomization = projectile.getCustomization("Projectile");      
				Collection costs = new Collection(application);
				if (projectileCustomization.hasValue("TravelCost")) {
					costs = projectileCustomization.collectionValue("TravelCost");
				}          
				// With one configured travel cost type a single equality is added. With several,
				// the cost types are combined into one alternative. With none, receipts are not
				// filtered by Cost.
				if (costs.size() >= 1) {
					if (costs.size()== 1){
						q.add(Query.exp("Cost", "=",costs.get(0)));
					}else{
						QueryExpression[] subExp = new QueryExpression[costs.size()];
						for (int s=0; s<costs.size(); s++) {
							subExp[s] = Query.exp("Cost", "=", (Value)costs.get(s));
						}	   
						QueryExpression exp1 = new QueryExpression(false, subExp);
						q.add(exp1);
					} 
				}
				// Loads the matching receipts of the filtered employees and appends them to the
				// travel source links.
				CollectionDocument receipts = projectile.bulkLoad(q, projectile.getQueryPackages("Employee", "=", vEmp));        
				for (int i=0; i< receipts.getDocumentCount();i++){
					Document employeeLinkDoc = receipts.getDocument(i);
					_vJob.addElement(new DocumentLink(employeeLinkDoc));  
				}
		
			// Third query: billed invoice lines sourced from the collected travels, drives and
			// receipts, with the same period groups.
			q = new Query();
			q.setDocumentType("InvoiceLine");
			q.add(Query.exp("Invoice", "->", "InvoiceHeader"));
			q.add(Query.exp("InvoiceHeader.InvoiceStatus", "=", new Value("Billed")));
				
			if ((start!=null) && (end!=null)) {
				QueryExpression[] qes1 = new QueryExpression[2];    
				qes1[0] = Query.exp("InvoiceHeader.DateEnd", ">=", new Value(start));
				qes1[1] = Query.exp("InvoiceHeader.DateBegin", "<=", new Value(start));
		    
				QueryExpression[] qes2 = new QueryExpression[2];    
				qes2[0] = Query.exp("InvoiceHeader.DateEnd", ">=", new Value(end));
				qes2[1] = Query.exp("InvoiceHeader.DateBegin", "<=", new Value(end));
		    
				QueryExpression[] qes3 = new QueryExpression[2];    
				qes3[0] = Query.exp("InvoiceHeader.DateEnd", "<=", new Value(end));
				qes3[1] = Query.exp("InvoiceHeader.DateBegin", ">=", new Value(start));	
		    
				QueryExpression[] qes4 = new QueryExpression[4];
				qes4[0] = Query.exp("InvoiceHeader.InvoiceDate", "<=", new Value(end));
				qes4[1] = Query.exp("InvoiceHeader.InvoiceDate", ">=", new Value(start));
				qes4[2] = Query.exp("InvoiceHeader.DateBegin", "=", new Value((byte)4));
				qes4[3] = Query.exp("InvoiceHeader.DateEnd", "=", new Value((byte)4));
		  
				QueryExpression[] qesOR = new QueryExpression[4];
		  
				qesOR[0] = new QueryExpression(true, qes1);
				qesOR[1] = new QueryExpression(true, qes2);	 
				qesOR[2] = new QueryExpression(true, qes3);
				qesOR[3] = new QueryExpression(true, qes4);
			   
				q.add(new QueryExpression(false, qesOR));
			}
			// The Source values searched for are the travel, drive and receipt links gathered in
			// _vJob.
			CollectionDocument invoices2Process2 = projectile.bulkLoad(q, projectile.getQueryPackages("Source", "=", _vJob));
			
				for (int i = 0; i < invoices2Process2.getDocumentCount(); i++) {  
	    
                Document invoiceLine = invoices2Process2.getDocument(i);
					
                // Lines here are not passed through isTravelCostData. The source queries above
                // already limited them to travel, drive and receipt documents.
                if (!invoiceLine.getValue("Source").isNull()) {
                    DocumentLink linkJob = invoiceLine.documentLinkValue("Source");
                        DocumentLink linkInvoice = invoiceLine.documentLinkValue("Invoice");
                        String invoiceHeaderID = linkInvoice.getKey(0);
					
                        // Same skip as in the job pass: invoices from the project pass are not
                        // touched, and their travel costs already came from isTravelCostData
                        // there.
                        if (!invoiceHeaderIDs.contains(invoiceHeaderID)) {
                            linkInvoice.setAccessControl(false);
                            double hoursPerWorkDay = 8.0;
                            Document invoiceDoc= null;
                            try {
				        invoiceDoc = application.getDocument(linkInvoice);
                                if (invoiceDoc!=null) {
                                    String component2Ignore = INVOICE;
                                        SimpleCompoundComparable key = new SimpleCompoundComparable(invoiceHeaderID, component2Ignore);
                                        // As in the job pass, only the first line of an invoice
                                        // creates its INVOICE entry.
                                        if (!invoiceData.containsKey(key)) {
                                            double amountDeviation = 0.0;
                                            double grossTotal = 0.0;
                                            amountDeviation = invoiceDoc.doubleValue("InvoiceAmount");
                                            grossTotal = invoiceDoc.doubleValue("InvoiceTotal");
				            double[] dArr2 = new double[2];
				            dArr2[0]=grossTotal;
                                            dArr2[1] = grossTotal - amountDeviation;

                                            invoiceData.put(key, dArr2);											
                                        }
                                }
							}
                            catch (AccessException ex) {
                            }
                            catch (DatastoreException ex) {
                                 application.log(ex);
                            }
                                
				     // The travel amount is recorded even when the invoice header could not be
				     // loaded. Such an invoice then gets a line with travel costs but no gross
				     // amount or VAT.
				     String component2Incl = TRAVEL_COST;
				     SimpleCompoundComparable key = new SimpleCompoundComparable(invoiceHeaderID, component2Incl);						
				
                            double[] dArr3 = new double[2];
		                if (invoiceData.containsKey(key)) {
                                 dArr3 = (double[])invoiceData.get(key);
	                    }					
                            // Example: travel lines of 120 and 80 on one invoice leave 200 in slot
                            // 0.
                            double pjob = invoiceLine.doubleValue("AmountExternal");
                            dArr3[0] = dArr3[0]+pjob;

                            invoiceData.put(key, dArr3);
                        }
                 
                }
				
			}		
	}	
		return invoiceData;
}

    /**
     * Travel and Drive sources always count as travel costs. Receipts count only when their Cost
     * is listed under TravelCost in the Projectile customization. A receipt that cannot be loaded
     * counts as no travel cost.
     */
    protected boolean isTravelCostData(Document invoiceLine) {
        boolean isTravelCostData = false;
        
        // A line without a Source is never counted as a travel cost.
        if (!invoiceLine.getValue("Source").isNull()) {
                    DocumentLink linkSource = invoiceLine.documentLinkValue("Source");
                    linkSource.setAccessControl(false);                    
                    if(linkSource.getType().equals("Travel") || linkSource.getType().equals("Drive") )
                    {
                        isTravelCostData = true;
                    }
                    else if(linkSource.getType().equals("Receipt"))
                    {
                        // The customization is read on every call, that is, once for each
                        // receipt-sourced line checked.
                        Document projectileCustomization = projectile.getCustomization("Projectile");
                        Collection costs = new Collection(application);
                        if (projectileCustomization.hasValue("TravelCost")) {
                                costs = projectileCustomization.collectionValue("TravelCost");
                        }    
                        Document receiptDoc = null;
                        try {
                                receiptDoc = application.getDocument(linkSource);
                        }
                        catch (AccessException ex) {
                        }
                        catch (DatastoreException ex) {
                            application.log(ex);
                        }
                        if(receiptDoc!=null && !receiptDoc.getValue("Cost").isNull() && costs.contains(receiptDoc.getValue("Cost")))
                        {
                            isTravelCostData = true;
                        }
                    }
        }
        return isTravelCostData;
    }
    
  /**
   * Builds and registers the chart document type. DocumentHelper parses the field specs for the
   * two leading fields. Two money fields are then added for each employee that loads, followed by
   * TravelCosts and VAT, and employeeColumnIds receives each loaded employee's Employee value
   * mapped to its column suffix. The template is stored in the template datastore under
   * chartDocumentType. A DuplicateValueException is logged and the template built so far is
   * returned, which is null if the exception was raised before getDocument returned.
   */
  public Document createTemplate(Collection employees, Map employeeColumnIds) {

        Document template = null;

        try {
            DocumentHelper dh = new DocumentHelper();
            dh.put("DocumentType="+chartDocumentType);

            // The fixed leading columns come first. TravelCosts and VAT are added after all
            // employee columns, matching the header loop in evaluate.
            dh.put("FieldName=InvoiceNumber IsKey=0 Type=STRING Descriptive=0 Caption=InvNumber");
            dh.put("FieldName=InvoiceGrosAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

            template = dh.getDocument(application);

            // Employees are visited in the sorted order evaluate produced, which fixes the
            // left-to-right order of their columns.
            for (int i=0; i < employees.size(); i++) {
                DocumentLink ed = (DocumentLink) employees.get(i).documentLinkValue();

                ed.setAccessControl(false);
                Document employee = null;
                try {
                    employee = application.getDocument(ed);
                }
                catch (AccessException ex) {
                }
                catch (DatastoreException ex) {
                   application.log(ex);
                }
                // An employee that cannot be loaded gets no columns and no entry in the column
                // map.
                if (employee != null) {
                    String caption =employee.stringValue("Name");
                    // The suffix is the employee's position in the collection, not a count of
                    // loaded employees, so a skipped employee leaves a gap. evaluate relies on
                    // this when it parses the suffix back into a collection index.
                    String fieldNameEmployeeRevenue ="EmployeeRevenue"+i;
                    String fieldNameEmployeeBilledPd = "EmployeeBilledPd"+i;
                    template.addValue(fieldNameEmployeeRevenue, new Value((byte) 2), false);
                    template.setProperty(fieldNameEmployeeRevenue, "SubType", new Value("MONEY"));
                    template.addValue(fieldNameEmployeeBilledPd, new Value((byte) 2), false);
                    template.setProperty(fieldNameEmployeeBilledPd, "SubType", new Value("MONEY"));
                    // Maps the employee's "Employee" value to its column suffix, e.g. the third
                    // loaded employee gets "2" for EmployeeRevenue2 and EmployeeBilledPd2.
                    employeeColumnIds.put(employee.stringValue("Employee"), ""+i);
                }
            }
            
            // Trailing fields are added last so they stay the final two fields, which the caption
            // loop in evaluate skips.
            template.addValue("TravelCosts", new Value((byte) 2), false);
            template.setProperty("TravelCosts", "SubType", new Value("MONEY"));

            template.addValue("VAT", new Value((byte) 2), false);
            template.setProperty("VAT", "SubType", new Value("MONEY"));

            // store the template in the template datastore under the chart document type
            template.setDatastore(application.getCurrentDatastore().getTemplateDatastore().getDatastore());
            application.getCurrentDatastore().getTemplateDatastore().put(chartDocumentType, template);
        }
        catch (DuplicateValueException ex) {
            application.log(ex);
        }

        return template;
    }

    /**
     * Builds the productivity line. For each employee column, it divides the employee's total
     * billed person-days from sumLine by the working days available between Start and End, as a
     * percentage. Hours per day come from the same calendar chain as in fillReportDocuments.
     * Employees that cannot be loaded get no value, and the line's other fields stay unset.
     */
    protected Document calculateProductivity(Map employeeColumnIndex, Document sumLine) {
        Document result = application.createDocument(chartDocumentType);
        result.setValue("InvoiceNumber", application.getCaption("Chart", "Productivity in %"));

        // The same Start and End that bound the invoices set the span for available time.
        DateTime processStart = parameters.dateTimeValue("Start");
        DateTime processEnd = parameters.dateTimeValue("End");

        Document projectileConfig = projectile.getConfig();

        for (Iterator i = employeeColumnIndex.keySet().iterator(); i.hasNext(); ) {

            String invoiceUserID = (String)i.next();
            // The column suffix chosen by createTemplate selects both the billed-days field read
            // from sumLine and the field written below.
            String iColumn = (String)employeeColumnIndex.get(invoiceUserID);

            DocumentLink employeeLink = new DocumentLink(".", "Default", "Employee", new Value(invoiceUserID));
            employeeLink.setAccessControl(false);
            Document employeeDoc = null;
            try {
                employeeDoc = application.getDocument(employeeLink);
            }
            catch (AccessException ex) {
            }
            catch (DatastoreException ex) {
                application.log(ex);
            }

            if (employeeDoc !=  null) {

                double hoursPerWorkDay = 8.0;
                String branch = null;
                de.norvovex.calendar.Calendar calendar = null;
                if (!employeeDoc.getValue("Filiale").isNull())
                    branch = employeeDoc.stringValue("Filiale");
                calendar = projectile.getCalendar(branch);
              if (calendar != null) {
                  hoursPerWorkDay = calendar.getWorkingHoursDay();
              }	
              else {
                    if (projectileConfig!=null){
                        branch = projectileConfig.stringValue("Filiale");
                        calendar = projectile.getCalendar(branch);
                        if (calendar != null) {
                            hoursPerWorkDay = calendar.getWorkingHoursDay();
                        }
                    }
                }
                // Same fallback as in fillReportDocuments, so billed days and available days use
                // the same divisor.
                if (hoursPerWorkDay == 0.0) {
                    hoursPerWorkDay = 8;	
                }
                Employee employeeUtil = new Employee(employeeDoc);

                // The value from getAvailableTime is divided by hours per day to give work days,
                // e.g. 160 / 8 = 20.
                double availableDays = employeeUtil.getAvailableTime(processStart, processEnd);
                double availableWorkDays = availableDays/hoursPerWorkDay;
                // The total line already holds person-days, since fillReportDocuments divided each
                // invoice's hours by the same hours per day.
                double daysBilled = sumLine.doubleValue("EmployeeBilledPd"+iColumn);
                double productivity = 0;
                if (availableWorkDays >0){
                    // Example: 15 billed days out of 20 available give 75. With no available days
                    // the result stays 0.
                    productivity = daysBilled/availableWorkDays*100;
                }
                // Productivity is shown in the employee's revenue column, since the report has no
                // column of its own for it.
                result.setValue("EmployeeRevenue"+iColumn, productivity);
            }
        }
        return result;
    }

    /**
     * Registers this class under the AssessmentChart group with the name
     * PerformInvoiceEmployeeAmountDistribution.
     */
    public void registerChart() {
        ChartRegistry.registerChart("AssessmentChart", "PerformInvoiceEmployeeAmountDistribution", getClass());
    }

    public byte getType() {
        return 2;
    }

    /**
     * Returns a single document of the chart type as the report sample.
     */
    public Document[] createReportSamples() {
        Document[] samples = new Document[1];

        samples[0] = application.create(chartDocumentType);

        return samples;
	}
}
