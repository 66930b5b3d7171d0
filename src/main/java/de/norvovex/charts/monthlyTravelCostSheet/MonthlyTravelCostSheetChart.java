/*
 * Builds a monthly travel cost sheet report for one employee and registers the line template it
 * needs. evaluate gets the employee and projects through the employee chart filter. It has the
 * sheet model compute lines for the Start–End range, then splits those lines into one or more
 * collections via groupLines. Each collection becomes a formatted report whose header comes from
 * createHeader or createHeaderExternal and whose footer comes from createFooter, and all of them
 * are merged into one compound report written to the charts directory. The external flag, fixed by
 * the constructor used, switches the grouping, the header and the footer layout.
 */
package de.norvovex.charts.monthlyTravelCostSheet;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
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
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.EmployeeChartFilter;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class MonthlyTravelCostSheetChart extends AbstractReportBasedChart {

	private Document parameters;

	/**
	 * Name of the line template and document type that createTemplate registers, that the report
	 * definition is looked up by, and that createReportSamples returns.
	 */
	private static final String chartDocumentType = "MonthlyTravelCostSheet";
	
	/**
	 * Set only by the constructors. True selects per-project grouping and the compact
	 * customer/project header, adds TravelFlatAmount to the total, and is also passed to the
	 * model's calculate.
	 */
	private boolean external;
	private boolean grouped;

	public MonthlyTravelCostSheetChart() {
	}

	/**
	 * Internal variant: all lines go into a single report with the employee header and a footer
	 * carrying Date and Employee labels.
	 */
	public MonthlyTravelCostSheetChart(Application application) {
		super (application, chartDocumentType);
		external = false;
		grouped = false;
		createTemplate();
	}
	
	/**
	 * External variant: the display name goes to the superclass instead of the document type, and
	 * lines are split per project and employee. The line template is still registered under the
	 * document type.
	 */
	public MonthlyTravelCostSheetChart(Application application, String displayName) {
		super (application, displayName);
		external = true;
		grouped = true;
		createTemplate();
	}


	/**
	 * Builds the line template only once per application. If a template with the document type
	 * already exists, nothing is built, so a change to a field below has no effect where that
	 * template is already present. Each put string declares one field by name, type and flags. The
	 * result is turned into a chart template and added to the current datastore's template
	 * container.
	 */
	public void createTemplate() {

		if (application.getTemplate(chartDocumentType) == null) {

			DocumentHelper dh = new DocumentHelper();

			dh.put("DocumentType=" + chartDocumentType);		
			dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
			dh.put("FieldName=Weekday IsKey=0 Type=STRING Descriptive=0 CaptionCategory=Weekday");
			dh.put("FieldName=StartLocation IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=EndLocation IsKey=0 Type=STRING Descriptive=0");			
			dh.put("FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Descriptive=0");			
			dh.put("FieldName=ProjectNumber IsKey=0 Type=STRING Descriptive=0 AutoTranslate=0");
			dh.put("FieldName=CostCenter IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=CanBeBilled IsKey=0 Type=BOOLEAN Descriptive=0");
			dh.put("FieldName=StartHour IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=EndHour IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=DayHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=DailyAllowances IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");			
			
			// The FlatRate template decides how Abroad and TravelTypeShort are declared: with a
			// CountryCode field they are visible, otherwise they are still declared but carry
			// Visible=0.
			DocumentTemplate flatRateTemplate = application.getTemplate("FlatRate");
			if (flatRateTemplate.hasValue("CountryCode")) {
				dh.put("FieldName=Abroad IsKey=0 Type=STRING Descriptive=0");
			}
			else {
				dh.put("FieldName=Abroad IsKey=0 Type=STRING Descriptive=0 Visible=0");
			}
			
			if (flatRateTemplate.hasValue("CountryCode")) {
				dh.put("FieldName=TravelTypeShort IsKey=0 Type=STRING Descriptive=0");
			}
			else {
				dh.put("FieldName=TravelTypeShort IsKey=0 Type=STRING Descriptive=0 Visible=0");
			}
			
			dh.put("FieldName=Breakfast IsKey=0 Type=BOOLEAN Descriptive=0");
			dh.put("FieldName=Lunch IsKey=0 Type=BOOLEAN Descriptive=0");
			dh.put("FieldName=Dinner IsKey=0 Type=BOOLEAN Descriptive=0");		
			dh.put("FieldName=MealExpenses IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");			
			dh.put("FieldName=AccommodationExpenses IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");			
			dh.put("FieldName=OvernightAllowance IsKey=0 Type=BOOLEAN Descriptive=0");
			dh.put("FieldName=Distance IsKey=0 Type=FLOAT Descriptive=0");
			dh.put("FieldName=DistancePrice IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=TicketCosts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

			dh.put("FieldName=ReceiptName IsKey=0 Type=STRING Descriptive=0");			
			dh.put("FieldName=ReceiptCosts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=ReceiptNumbers IsKey=0 Type=STRING Descriptive=0");
			
			dh.put("FieldName=ExpensesType1 IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=ExpensesType2 IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=DailyAllowancesType1 IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=DailyAllowancesType2 IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			
			// TravelFlatAmount is declared only when the Travel template has BillingFlatAmount,
			// which is why evaluate checks hasValue before adding it to the total.
			DocumentTemplate travelTemplate = application.getTemplate("Travel");
			if (travelTemplate.hasValue("BillingFlatAmount")) {
				dh.put("FieldName=TravelFlatAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			}

			dh.put("FieldName=Travel IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Travel Descriptive=0");

			// Project and Employee links are hidden from the sheet, but groupLines reads them to
			// build its grouping key.
			dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0 Visible=0");
			dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0 Visible=0");


			Document template = dh.getDocument(application);

			application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template));
		}
	}

	/**
	 * Evaluates this chart.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {


		Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);


		// The filter resolves the chart parameters into source documents keyed by type name; only
		// the "Employee" and "Project" collections are read here.
		ChartInputDataFilter filter = new ChartInputDataFilter(application, new EmployeeChartFilter(application), application.fullname("./config/charts/EmployeeChart.xml"));		
		Hashtable data = filter.getSourceData(parameters);
		CollectionDocument  employees = ((CollectionDocument)data.get("Employee"));		
		// Without any employee the result is marked invalid with a message, but the method still
		// returns true, as it does on every path; failures are reported only through result.
		if (employees == null || employees.getDocumentCount() == 0) {
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, "No employee selected"));
			return true;
		}
		// Only the first selected employee is used, even when the filter returned several.
		Document employee = employees.getDocument(0);
		DateTime start = parameters.dateValue("Start");
		DateTime end = parameters.dateValue("End");				
		CollectionDocument  projects = ((CollectionDocument)data.get("Project"));


		// The model computes the lines for the Start–End range; calculate receives the external
		// flag, so the same model feeds both layouts.
		MonthlyTravelCostSheetModel sheet = new MonthlyTravelCostSheetModelImpl(employee, projects, start, end);
		sheet.calculate(external);		


		// group lines by project and employee, if external=true 		
		CollectionDocument[] reportData = groupLines(sheet, external);

		// Report layout looked up by the document type and the chart parameters held by the
		// superclass.
		ReportDefinition reportDefinition = getReportDefinition(chartDocumentType, chartParameters);


		// use the template of the first line for the report definition
		if (reportData[0].getDocumentCount() > 0) {
			// In internal mode with no lines, reportData[0] is empty and the definition keeps its
			// own template. In external mode there is always at least one line, possibly the blank
			// placeholder from groupLines.
			Document line = reportData[0].getDocument(0);
			DocumentTemplate template = line.getTemplate();
			// A line without a template gets one derived from the line itself, the same way
			// createTemplate derives the registered one.
			if (template == null)
				template = createChartTemplate(line);			
			reportDefinition.setTemplate(template);	
		}


		OutputFormat format = OutputFormat.DEFAULT;

		try {
			// A missing Display value keeps DEFAULT. If forName fails with ClassNotFoundException,
			// the error is logged and DEFAULT is used.
			if (!parameters.getValue("Display").isNull()) {
				format = OutputFormat.forName(parameters.stringValue("Display"));
				// if ReportFormat was CHART --> switch the OutputFormat
				if (format == OutputFormat.CHART) format = OutputFormat.DEFAULT; 
			}			
		}
		catch (java.lang.ClassNotFoundException ex) {
			application.log(ex);
			format = OutputFormat.DEFAULT;		
		}

		CompoundReport compoundReport = new CompoundReport (application.getCaption("Document",getName()));
		compoundReport.setTitle("");				
		// Only the first returned entry is used, as the directory passed to generate.
		String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);		
		String outputDirectory = fileNames[0];

		@SuppressWarnings("unused")
		String downloadDirectory = fileNames[1];

		String urlBase = null;
		// The URL base handed to each report comes from the servlet when the application runs as
		// one, else from the ApplicationURL system property.
		if (application instanceof ServletApplication) {
			urlBase = ((ServletApplication)application).getServletURL();
		}
		else {
			urlBase = "" + (application.getSystemProperty("ApplicationURL"));
		}

		try {
			// Creates one formatted report per collection, all sharing the same definition, format
			// and parameters, so external mode yields one section per project and employee pair.
			for (int reportIndex=0;reportIndex<reportData.length;reportIndex++) {

				// create new reports from definition and data --> tokenstream
				FormatingReport report = (FormatingReport)Report.createReport(reportDefinition, reportData[reportIndex], format, urlBase, parameters);
				report.setTitle("");

				// prepare the footer, used for parameters
				TokenStream parameterInfo = new TokenStream();
				// Default parameter info is written into its own stream, which becomes the report
				// footer further down.
				ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

				// prepare the header
				TokenStream header = createHeader(employee, end);
				// The internal header is always built first and replaced in external mode. The
				// external header reads customer and project from the group's first line, which
				// groupLines guarantees exists.
				if (external) header = createHeaderExternal(employee, reportData[reportIndex].getDocument(0), start, end);

				// insert the header at the beginning of the report
				Block reportHeader = report.getReportHeader();			
				// A header block defined in the report design is evaluated and its output flushed
				// into the generated header stream before that stream replaces it.
				if (reportHeader != null) {								
					TokenStream reportHeaderStream = reportHeader.evaluate(null);
					reportHeaderStream.flush(header);				 	
				} 			
				report.setReportHeader(header);

				// Same treatment for the footer: the design's footer output is flushed into the
				// parameter info before it is set.
				reportHeader = report.getReportFooter();			
				if (reportHeader != null) {								
					TokenStream reportHeaderStream = reportHeader.evaluate(null);
					reportHeaderStream.flush(parameterInfo);				 	
				} 						
				report.setReportFooter(parameterInfo);

				// sum meal expenses, accomm. expenses, distance price, ticket costs, receipt costs and (external) travel flat amount
				double totalSum = 0d;
				{
					// Worked example: a group with one line holding MealExpenses 12.0 and
					// DistancePrice 30.0 and another holding TicketCosts 58.5 totals 100.5,
					// printed with two decimals. DailyAllowances and the Type1/Type2 fields are
					// not part of this total.
					for (int docIndex = 0; docIndex < reportData[reportIndex].getDocumentCount(); docIndex++) {
						Document reportLineDoc = reportData[reportIndex].getDocument(docIndex);
						totalSum += reportLineDoc.doubleValue("MealExpenses");
						totalSum += reportLineDoc.doubleValue("AccommodationExpenses");
						totalSum += reportLineDoc.doubleValue("DistancePrice");
						totalSum += reportLineDoc.doubleValue("TicketCosts");
						totalSum += reportLineDoc.doubleValue("ReceiptCosts");
						if (external && reportLineDoc.hasValue("TravelFlatAmount")) totalSum += reportLineDoc.doubleValue("TravelFlatAmount");
					}
				}

				// The computed footer replaces the parameter-info footer set just above; the
				// report's current footer block, if any, is flushed into it first.
				TokenStream footer = createFooter(totalSum, external);		 									

				reportHeader = report.getReportFooter();			
				if (reportHeader != null) {								
					TokenStream reportHeaderStream = reportHeader.evaluate(null);
					reportHeaderStream.flush(footer);				 	
				} 			
				report.setReportFooter(footer);										

				compoundReport.add(report, true);

			}

			// Files are generated once after the loop, so an exception in any section means no
			// files are added. All four exception types are handled the same way, by logging and
			// marking the result invalid with the exception message.
			result.addFiles(compoundReport.generate(outputDirectory));				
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
	 * Internal mode returns a single collection with every sheet line in order. External mode keys
	 * each line by a compound of its Project and Employee values in a TreeMap, so groups come out
	 * sorted by that key. Lines missing either link are left out of every group.
	 */
	private CollectionDocument[] groupLines (MonthlyTravelCostSheetModel sheet, boolean fExternal) {

		int sheetSize = sheet.size();

		if (fExternal) {
			SortedMap groupMap = new TreeMap();			

			for (int i=0; i<sheetSize;i++) {
				Document lineDoc = sheet.get(i);
				if (!lineDoc.getValue("Project").isNull() && !lineDoc.getValue("Employee").isNull()) {
					Value employeeValue = lineDoc.getValue("Employee");
					Value projectValue = lineDoc.getValue("Project");
					// An equal project and employee pair gives an equal key, so the line is
					// appended to that pair's existing collection; for a new pair the freshly
					// created collection becomes the group.
					SimpleCompoundComparable scc = new SimpleCompoundComparable(projectValue, employeeValue);					
					CollectionDocument reportData = new CollectionDocumentImpl(application);
					if (groupMap.containsKey(scc)) reportData = (CollectionDocument)groupMap.get(scc);

					reportData.addDocument(lineDoc);
					groupMap.put(scc, reportData);
				}				
			}

			// Example: three lines for project P and one employee, plus one line with no project,
			// give max 1 and one group of three lines.
			int max = groupMap.size();

			CollectionDocument[] reportData = new CollectionDocument[1];
			reportData[0] = new CollectionDocumentImpl(application);

			// if there has been some values
			if (max > 0) {			
				// Replaces the one-element array, so the collection prepared above is used only
				// when no line could be grouped.
				reportData = new CollectionDocument[max];
			}
			else reportData[0].addDocument(application.create(chartDocumentType));

			int index = 0;
			Iterator iterator = groupMap.keySet().iterator();
			while (iterator.hasNext()) {
				// Keys are visited in sorted order, and index runs from 0 to max-1, filling every
				// slot.
				reportData[index] = (CollectionDocument)groupMap.get(iterator.next());
				index++;
			}
			return reportData;

		}
		else {
			CollectionDocument[] reportData = new CollectionDocument[1];

			reportData[0] = new CollectionDocumentImpl(application);
			for (int i=0; i<sheetSize;i++) {
				reportData[0].addDocument(sheet.get(i));				
			}
			return reportData;
		}		
	}

	/**
	 * Builds the internal header as a table stream. The writes come in groups of eight, matching
	 * the Table argument: three bold label/value rows, with runs of empty cells completing rows
	 * and adding blank rows. Month and year are taken from end.
	 */
	public TokenStream createHeader(Document employeeDoc, DateTime end) {
		TokenStream stream = new TokenStream();
		DateTime monthBegin = new DateTime(end);
		monthBegin.set(Calendar.DAY_OF_MONTH, 1);
		Table headerInfo = new Table(8);

		SimpleCell emptyCell = new SimpleCell(" ");
		SimpleCell titleCell = new SimpleCell(application.getCaption("Application", "Travel and Accommodation Expenses"));
		titleCell.setBold(true);		
		String spaceShort = "      ";	// 6 characters
		String spaceLong = "                "; // 16 characters

		String employeeName = "";
		String employeeFirstName = "";
		String shortName = "";

		if (!employeeDoc.getValue("Name").isNull())
			employeeName = employeeDoc.stringValue("Name");

		// With only FirstName set, employeeName becomes ", " followed by the first name.
		if (!employeeDoc.getValue("FirstName").isNull()) {
			employeeFirstName = employeeDoc.stringValue("FirstName");
			employeeName += (", " + employeeFirstName);			
		}

		if (employeeDoc.hasValue("ShortName") && !employeeDoc.getValue("ShortName").isNull()) 
			shortName = employeeDoc.stringValue("ShortName");		
		else {
			// If ShortName does not exist, we use the first letter from the first- and lastname
			if (employeeFirstName.length() > 0)
				shortName = shortName + employeeFirstName.substring(0,1);
			// employeeName already holds the surname followed by the first name here, so its first
			// character is the surname initial, or "," when only a first name is set. A first name
			// starting with A and a surname with B give "AB".
			if (employeeName.length() > 0) 
				shortName = shortName + employeeName.substring(0,1);
		}

		// Calendar months are zero-based, so March (2) becomes "3" and is then padded to "03".
		String month = "" + (end.get(Calendar.MONTH) + 1);
		if (month.length() < 2) month = "0" + month;
		String year = "" + (end.get(Calendar.YEAR));

		String personnelNr = "";
		if (!employeeDoc.getValue("PersonalNumber").isNull())
			personnelNr = employeeDoc.stringValue("PersonalNumber");
		String costCenter = "";
		if (!employeeDoc.getValue("CostCenter").isNull())
			costCenter = employeeDoc.stringValue("CostCenter");

		String branch = "";
		// Branch is read from the employee's "Filiale" field.
		if (!employeeDoc.getValue("Filiale").isNull())
			branch = employeeDoc.stringValue("Filiale");
		String department = "";
		if (!employeeDoc.getValue("Department").isNull())
			department = employeeDoc.stringValue("Department");


		try {
			// The table is opened before the cells and closed after them. A FormatterException is
			// logged and the partly filled stream is still returned.
			stream.write(headerInfo);			

			stream.write(titleCell);
			stream.write(new SimpleCell(spaceShort));

			SimpleCell cell = new SimpleCell(application.getCaption("Application", "Name:"));
			cell.setBold(true);
			stream.write(cell);
			stream.write(new SimpleCell("  " + employeeName + spaceLong));

			cell = new SimpleCell(application.getCaption("Application", "Month/Year:"));
			cell.setBold(true);
			stream.write(cell);
			stream.write(new SimpleCell("  " + month + "/" + year + spaceLong));

			cell = new SimpleCell(application.getCaption("Application", "Accounting Location:"));
			cell.setBold(true);
			stream.write(cell);

			// Completes the first row with one empty cell, then writes a full blank row of eight.
			stream.write(emptyCell);				
			for (int i=0;i<8;i++)
				stream.write(emptyCell);
			stream.write(emptyCell);
			stream.write(new SimpleCell(spaceShort));
			cell = new SimpleCell(application.getCaption("Application", "Pers.-Nr:"));
			cell.setBold(true);
			stream.write(cell);
			stream.write(new SimpleCell("  " + personnelNr + spaceLong));

			cell = new SimpleCell(application.getCaption("Application", "Empl. cost center:"));
			cell.setBold(true);
			stream.write(cell);
			stream.write(new SimpleCell("  " + costCenter + spaceLong));

			cell = new SimpleCell(application.getCaption("Application", "Firm:"));
			cell.setBold(true);
			stream.write(cell);

			stream.write(emptyCell);				
			for (int i=0;i<8;i++)
				stream.write(emptyCell);
			stream.write(emptyCell);
			stream.write(new SimpleCell(spaceShort));

			cell = new SimpleCell(application.getCaption("Application", "Initials:"));
			cell.setBold(true);
			stream.write(cell);
			stream.write(new SimpleCell("  " + shortName + spaceLong));

			cell = new SimpleCell(application.getCaption("Application", "Branch/Dept.:"));
			cell.setBold(true);
			stream.write(cell);
			stream.write(new SimpleCell("  " + branch + "/" +  department + spaceLong));

			cell = new SimpleCell(application.getCaption("Application", "Residence:"));
			cell.setBold(true);
			stream.write(cell);

			// Completes the last label row, then writes two blank rows of eight.
			stream.write(emptyCell);				
			for (int i=0;i<8;i++)
				stream.write(emptyCell);
			for (int i=0;i<8;i++)
				stream.write(emptyCell);

			stream.close(headerInfo);

		} catch (FormatterException ex) {
			application.log(ex);
		}

		return stream;

	}

	/**
	 * Compact header in groups of four cells. The first row holds the title and the bold heading.
	 * Each further row has two empty cells followed by a bold label and its value, for customer,
	 * project description, project number, employee and the begin–end time frame.
	 */
	public TokenStream createHeaderExternal(Document employeeDoc, Document lineDoc, DateTime begin, DateTime end) {
		TokenStream stream = new TokenStream();

		Table headerInfo = new Table(4);

		SimpleCell emptyCell = new SimpleCell(" ");

		SimpleCell titleCell = new SimpleCell("EXAMPLECORP            ");
		titleCell.setBold(true);

		String employeeName = "";
		String employeeFirstName = "";
		String customerName = "";
		if (!lineDoc.getValue("Customer").isNull()) {
			// The customer caption comes from the line's link, so each group's header names the
			// customer of its first line.
			customerName = application.getCaption(lineDoc.documentLinkValue("Customer"), false);
		}

		String projectName = "";
		if (!lineDoc.getValue("Project").isNull()) {
			try {
				// The project description is read through the link. An AccessException leaves it
				// empty without logging, while datastore errors are logged.
				Document projectDoc = lineDoc.followLink("Project", false);
				if (projectDoc != null && !projectDoc.getValue("Description").isNull())
					projectName = projectDoc.stringValue("Description");
			} catch (AccessException ex) {

			}
			catch (DatastoreException ex) {
				application.log(ex);
			}
		}


		// The project number is taken from the line itself, not from the linked project document.
		String projectNumber = "";
		if (!lineDoc.getValue("ProjectNumber").isNull())
			projectNumber = lineDoc.stringValue("ProjectNumber");

		if (!employeeDoc.getValue("Name").isNull())
			employeeName = employeeDoc.stringValue("Name");
		if (!employeeDoc.getValue("FirstName").isNull()) {
			employeeFirstName = employeeDoc.stringValue("FirstName");
			employeeName += (", " + employeeFirstName);			
		}

		try {
			stream.write(headerInfo);			

			stream.write(titleCell);
			stream.write(new SimpleCell("   "));

			SimpleCell cell = new SimpleCell(application.getCaption("Menu", "Travel Expenses"));
			cell.setBold(true);
			stream.write(cell);

			stream.write(emptyCell);
			stream.write(emptyCell);
			stream.write(emptyCell);

			cell = new SimpleCell(application.getCaption("Chart", "Customer") + ":");
			cell.setBold(true);
			stream.write(cell);
			stream.write(new SimpleCell("  " + customerName));

			stream.write(emptyCell);
			stream.write(emptyCell);

			cell = new SimpleCell(application.getCaption("Chart", "Project Description") + ":" );
			cell.setBold(true);
			stream.write(cell);
			stream.write(new SimpleCell("  " + projectName));

			stream.write(emptyCell);
			stream.write(emptyCell);

			cell = new SimpleCell(application.getCaption("Chart", "Project Number") + ":");
			cell.setBold(true);
			stream.write(cell);
			stream.write(new SimpleCell("  " + projectNumber));

			stream.write(emptyCell);
			stream.write(emptyCell);

			cell = new SimpleCell(application.getCaption("Chart", "Employee") + ":" );
			cell.setBold(true);			
			stream.write(cell);
			stream.write(new SimpleCell("  " + employeeName));

			stream.write(emptyCell);
			stream.write(emptyCell);

			cell = new SimpleCell(application.getCaption("Chart", "Time Frame")  + ":");
			cell.setBold(true);			
			stream.write(cell);
			stream.write(new SimpleCell("  " + begin.getDateString() + " - " +  end.getDateString()));

			stream.close(headerInfo);

		} catch (FormatterException ex) {
			application.log(ex);
		}

		return stream;
	}

	/**
	 * Writes the footer in groups of eleven cells: a blank row, then a row with four spacers, the
	 * bold total label, the sum with two decimals, the default currency's print constant and four
	 * more cells, then another blank row.
	 */
	public TokenStream createFooter(double sum, boolean external) {
		TokenStream stream = new TokenStream();

		Table footerInfo = new Table(11);

		SimpleCell emptyCell = new SimpleCell(" ");
		String spaceLong = "                             ";

		try {
			stream.write(footerInfo);

			for (int i=0;i<11;i++) stream.write(emptyCell);

			// Sum - costs
			stream.write(new SimpleCell(spaceLong));
			stream.write(new SimpleCell(spaceLong));
			stream.write(new SimpleCell(spaceLong));
			stream.write(new SimpleCell(spaceLong));
			SimpleCell cell = new SimpleCell(application.getCaption("Application", "Total sum") + ":");
			cell.setBold(true);			
			stream.write(cell);

			// The currency label is looked up on each call from the default currency of the
			// application component.
			Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
			String defaultCurrency = projectile.getDefaultCurrency().stringValue("PrintConstant");
			stream.write(new SimpleCell(StringUtils.printPrecision(sum, 2)));
			stream.write(new SimpleCell(defaultCurrency));

			// Date
			if (!external) {
				// Internal sheets add Date and Employee labels, while external ones pad with four
				// spacers, so the total row has eleven cells either way.
				stream.write(new SimpleCell(spaceLong));
				cell = new SimpleCell(application.getCaption("Document", "Date"));
				cell.setBold(true);			
				stream.write(cell);
				
				// Employee
				stream.write(new SimpleCell(spaceLong));
				cell = new SimpleCell(application.getCaption("Document", "Employee"));
				cell.setBold(true);		
				stream.write(cell);
			}
			else {
				stream.write(new SimpleCell(spaceLong));
				stream.write(new SimpleCell(spaceLong));
				stream.write(new SimpleCell(spaceLong));
				stream.write(new SimpleCell(spaceLong));
			}
			

			for (int i=0;i<11;i++) stream.write(emptyCell);

			stream.close(footerInfo);

		} catch (FormatterException ex) {
			application.log(ex);
		}
		return stream;
	}

	@Override
	public void registerChart() {
		// Registers this class in ChartRegistry under the two names given.
		ChartRegistry.registerChart("AssessmentChart", "TravelCosts", getClass());
	}

	public byte getType() {

		return 2;
	}

	
	@Override
	public DocumentTemplate [] createReportSamples() {
		
		// Returns the registered line template as the only sample.
		DocumentTemplate [] samples = new DocumentTemplate [1];		
		samples[0] = application.getTemplate(chartDocumentType);
		return samples;
	}
	
	
	@Override
	public boolean isDesigneableReport() {
		return true;
	}
}
