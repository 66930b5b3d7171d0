/*
 * Builds a one-month travel and accommodation cost report for a single employee. The constructor
 * registers a document type holding the travel-cost columns in the template datastore. evaluate
 * takes the first employee from the filtered chart input and lets a sheet model compute the lines
 * for the Start to End range. It copies those lines into a collection document and generates
 * report files whose header is built by createHeader and whose footer carries the summed costs
 * from createFooter. The four caught exception kinds are logged and reported through the
 * ChartResult instead of being thrown.
 */
package de.norvovex.charts.monthlyTravelCostSheet;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.FormatterException;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.EmployeeChartFilter;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

public class MonthlyTravelCostSheetChart extends AbstractReportBasedChart {
	
	private Document parameters;
	/**
	 * Type name used for the registered template, for the report definition lookup and for sample
	 * creation; the constructor passes the same literal to the superclass.
	 */
	private final static String chartDocumentType = "MonthlyTravelCostSheet";	
	
	
	/**
	 * Does not call createTemplate, so only the Application-taking constructor registers the
	 * document type.
	 */
	public MonthlyTravelCostSheetChart() {
		
	}
	

	
	
	public MonthlyTravelCostSheetChart(Application application) {
		super(application, "MonthlyTravelCostSheet");
		
        Projectile projectile = (Projectile)application.getData("Projectile");
		// Registers the field layout when the chart is constructed, so it is in place before
		// evaluate or createReportSamples runs on this instance.
		createTemplate();
		
		
	}


	/**
	 * Builds the type definition with DocumentHelper: one DocumentType line, then one FieldName
	 * line per column, none of them key fields, with money columns as FLOAT plus SubType MONEY.
	 * The built document is given the template datastore and is stored there under
	 * chartDocumentType. If the helper throws DuplicateValueException, the exception is only
	 * logged and the put below is skipped, so the type stays unregistered.
	 */
	public void createTemplate() {
		Document template = application.getTemplate(chartDocumentType);
		try {
		
			DocumentHelper dh = new DocumentHelper();
		
			dh.put( "DocumentType=" + chartDocumentType );
			dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
			dh.put( "FieldName=StartLocation IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=EndLocation IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=ProjectNumber IsKey=0 Type=STRING Descriptive=0 AutoTranslate=0" );
			dh.put( "FieldName=CostCenter IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=CanBeBilled IsKey=0 Type=BOOLEAN Descriptive=0" );
			dh.put( "FieldName=StartHour IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=EndHour IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=DayHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=DailyAllowances IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=Breakfast IsKey=0 Type=BOOLEAN Descriptive=0" );
			dh.put( "FieldName=Lunch IsKey=0 Type=BOOLEAN Descriptive=0" );
			dh.put( "FieldName=Dinner IsKey=0 Type=BOOLEAN Descriptive=0" );
			dh.put( "FieldName=MealExpenses IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=AccommodationExpenses IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=OvernightAllowance IsKey=0 Type=BOOLEAN Descriptive=0" );
			dh.put( "FieldName=Distance IsKey=0 Type=FLOAT Descriptive=0" );
			dh.put( "FieldName=DistancePrice IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=TicketCosts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=ReceiptName IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=ReceiptCosts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=ReceiptNumbers IsKey=0 Type=STRING Descriptive=0" );
			template = dh.getDocument(application);
			template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
			application.getCurrentDatastore().getTemplateDatastore().put(chartDocumentType, template);
			
		}
		catch (DuplicateValueException ex) {
			application.log(ex);
		}
	}
	
	
	
	/**
	 * Always returns true, even on failure; callers must check result validity and error message
	 * rather than the return value.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {
		
        Projectile projectile = (Projectile)application.getData("Projectile");
		// The employee filter and its XML config decide which source documents are selected;
		// getSourceData returns them as collections keyed by type name.
		ChartInputDataFilter filter = new ChartInputDataFilter( application, new EmployeeChartFilter( application ),
																																										 application.fullname("./config/charts/EmployeeChart.xml") );
		Hashtable<String,CollectionDocument> data = filter.getSourceData( parameters );
		
		CollectionDocument employees = data.get("Employee");
		// A missing or empty employee collection ends evaluation early with an invalid result,
		// before any model or report work is done.
		if ( employees == null || employees.getDocumentCount() == 0 ) {
			result.setValid(false);
			result.setErrorMessage( new LocalizedString( null, "No employee selected" ) );
			return true;
		}
		
		// Only the first selected employee is reported; any further selected employees are
		// ignored.
		Document employee = employees.getDocument(0);
		
		// Start and End bound the model's calculation; End alone sets the month and year printed
		// in the header.
		DateTime start = parameters.dateValue("Start");
		DateTime end = parameters.dateValue("End");
		
		
		MonthlyTravelCostSheetModel sheet = new MonthlyTravelCostSheetModelImpl(employee, start, end);
		// calculate must run before size and get are read.
		sheet.calculate();
		
		CollectionDocument reportData = new CollectionDocumentImpl(application);
		int sheetSize = sheet.size();
		for ( int i=0; i<sheetSize; i++ ) {
			reportData.addDocument( sheet.get(i) );
		}
		
		ReportDefinition reportDefinition = getReportDefinition( chartDocumentType );
		
		// With zero lines the report definition keeps whatever template it already had; otherwise
		// the first line document becomes the template.
		if ( reportData.getDocumentCount() > 0 ) {
			Document line = reportData.getDocument(0);
			reportDefinition.setTemplate( line );
		}
		
		// The Display parameter selects the output format byte.
		byte format = Report.outputFormat( parameters.stringValue("Display") );
		
		
		// set the paths for the report generation
		String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true );
		// Element 0 is the directory that report.generate writes the files into.
		String outputDirectory = fileNames[0];
		String downloadDirectory =fileNames[1];
		String urlBase = null;
		
		// In a servlet deployment the servlet URL is the link base; otherwise the ApplicationURL
		// system property is converted to a string by concatenation.
		if ( application instanceof ServletApplication ) {
			urlBase = ((ServletApplication)application).getServletURL();
		}
		else {
			urlBase = "" + application.getSystemProperty("ApplicationURL");
		}
		
		try {
			
			Report report = Report.createReport( reportDefinition, reportData, format, urlBase );
			
			// Parameter info is first installed as the footer and is later evaluated again into
			// the totals footer.
			TokenStream parameterInfo = new TokenStream();
			ChartUtils.createDefaultParameterInfo(this).format( application, parameterInfo );
			
			// The custom header comes first, and the definition's own header block, if any, is
			// flushed after it.
			TokenStream header = createHeader(employee, end);
			Block reportHeader = report.getReportHeader();
			if ( reportHeader != null ) {
				reportHeader.evaluate(null).flush(header);
			}
			report.setReportHeader( header );
			
			Block reportFooter = report.getReportFooter();
			if ( reportFooter != null ) {
				reportFooter.evaluate(null).flush(parameterInfo);
			}
			// getReportFooter is called again below after this set, and its evaluated content is
			// flushed after the totals cells.
			report.setReportFooter( parameterInfo );
			
			
			// Sums five money columns per line; DailyAllowances is not included. Example: a line
			// with MealExpenses 12.0 and DistancePrice 30.0, all others 0, adds 42.0.
			double totalSum = 0.0d;
			
			for ( int docIndex = 0 ; docIndex < reportData.getDocumentCount(); docIndex++ ) {
				
				Document reportLineDoc = reportData.getDocument(docIndex);
				
				totalSum += reportLineDoc.doubleValue("MealExpenses");
				totalSum += reportLineDoc.doubleValue("AccommodationExpenses");
				totalSum += reportLineDoc.doubleValue("DistancePrice");
				totalSum += reportLineDoc.doubleValue("TicketCosts");
				totalSum += reportLineDoc.doubleValue("ReceiptCosts");
				
				
			}
			
			TokenStream footer = createFooter(totalSum);
			reportFooter =report.getReportFooter();
			if ( reportFooter != null ) {
				reportFooter.evaluate(null).flush(footer);
			}
			report.setReportFooter( footer );
			
			// The returned generated files are attached to the result; nothing is added if an
			// exception was thrown earlier.
			result.addFiles( report.generate(outputDirectory) );
			
			
		}
		catch (ParseException ex) {
			
			// Each of the four handlers does the same thing: log, mark the result invalid, and
			// show the exception message.
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			
		}
		catch (ApplicationException ex) {
			
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			
		}
		catch (IOException ex) {
			
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			
		}
		catch (BaseException ex) {
			
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			
		}
		
		
		return true;
	}
	
	
	
	
	/**
	 * Fills an 8-column table: three label/value rows, each followed by a row of eight blank
	 * cells. Each row must total exactly eight cells, or later cells shift into the wrong column.
	 */
	public TokenStream createHeader( Document employeeDoc, DateTime end ) {
		
		TokenStream stream = new TokenStream();
		DateTime monthBegin = new DateTime( end );
		monthBegin.set( Calendar.DAY_OF_MONTH, 1 );
		
		
		Table headerInfo = new Table(8);
		
		SimpleCell emptyCell = new SimpleCell(" ");
		
		SimpleCell titleCell = new SimpleCell( application.getCaption("Application", "Travel and Accommodation Expenses") );
		titleCell.setBold(true);
		
		String spaceShort = "      ";
		String spaceLong ="                ";
		
		String employeeName = "";
		
		String employeeFirstName = "";
		String shortName = "";
		
		// The full name is Name followed by ", FirstName" when a first name is present.
		if ( !employeeDoc.getValue("Name").isNull() ) {
			employeeName = employeeDoc.stringValue("Name"); 
		}
		
		if ( !employeeDoc.getValue("FirstName").isNull() ) {
			employeeFirstName = employeeDoc.stringValue("FirstName"); 
			employeeName += ", " + employeeFirstName;
		}
		
		// Without ShortName, initials are the first letter of FirstName, then the first letter of
		// employeeName, which starts with Name. Example: Name "Doe", FirstName "Jane" gives "JD".
		if ( employeeDoc.hasValue("ShortName") && !employeeDoc.getValue("ShortName").isNull() ) {
			shortName = employeeDoc.stringValue("ShortName");
		}
		else {
			
			if ( employeeFirstName.length() > 0 ) {
				shortName += employeeFirstName.substring(0,1);
			}
			if ( employeeName.length() > 0 ) {
				shortName += employeeName.substring(0,1);
			}
			
		}
		
		
		
		
		
		// Calendar.MONTH is zero-based, so March gives 2, which becomes "3" and is padded to "03".
		String month =  "" + (end.get(Calendar.MONTH)+1);
		if ( month.length() < 2 ) { month = "0" + month; }
		String year =  "" + end.get(Calendar.YEAR);
		
		String personnelNr = "";
		if ( !employeeDoc.getValue("PersonalNumber").isNull() ) {
			personnelNr = employeeDoc.stringValue("PersonalNumber"); 
		}
		
		String costCenter = "";
		if ( !employeeDoc.getValue("CostCenter").isNull() ) {
			costCenter = employeeDoc.stringValue("CostCenter"); 
		}
		
		String branch = "";
		if ( !employeeDoc.getValue("Filiale").isNull() ) {
			branch = employeeDoc.stringValue("Filiale");
		}
		
		String department = "";
		if ( !employeeDoc.getValue("Department").isNull() ) {
			department = employeeDoc.stringValue("Department");
		}
		
		
		
		try {
			
			
			// Writing the Table token opens it; the cells that follow fill it row by row until
			// close.
			stream.write(headerInfo);
			stream.write(titleCell);
			stream.write(new SimpleCell(spaceShort));
			
			SimpleCell cell = new SimpleCell( application.getCaption("Application", "Name:") );
			cell.setBold(true);
			stream.write(cell);
			stream.write(new SimpleCell("  " + employeeName + spaceLong));
			
			cell = new SimpleCell( application.getCaption("Application", "Month/Year:") );
			cell.setBold(true);
			stream.write(cell);
			stream.write(new SimpleCell("  " + month + "/" + year + spaceLong));
			
			cell = new SimpleCell( application.getCaption("Application", "Accounting Location:"));
			cell.setBold(true);
			stream.write(cell);
			stream.write(emptyCell);
			
			// Fills a blank separator row of eight cells.
			for ( int i=0; i<8; i++ ) {
				stream.write(emptyCell);
			}
			
			stream.write(emptyCell);
			stream.write(new SimpleCell(spaceShort));
			
			cell = new SimpleCell( application.getCaption("Application", "Pers.-Nr:") );
			cell.setBold(true);
			stream.write(cell);
			stream.write(new SimpleCell("  " + personnelNr + spaceLong));
			
			cell = new SimpleCell( application.getCaption("Application", "Empl. cost center:"));
			cell.setBold(true);
			stream.write(cell);
			stream.write(new SimpleCell("  " + costCenter + spaceLong));
			
			cell = new SimpleCell( application.getCaption("Application", "Firm:"));
			cell.setBold(true);
			stream.write(cell);
			stream.write(emptyCell);
			
			for ( int i=0; i<8; i++ ) {
				stream.write(emptyCell);
			}
			
			stream.write(emptyCell);
			stream.write(new SimpleCell(spaceShort));
			
			cell = new SimpleCell( application.getCaption("Application", "Initials:"));
			cell.setBold(true);
			stream.write(cell);
			stream.write(new SimpleCell("  " + shortName + spaceLong));
			
			cell = new SimpleCell(application.getCaption("Application", "Branch/Dept.:"));
			cell.setBold(true);
			stream.write(cell);
			stream.write(new SimpleCell("  " + branch + "/" + department + spaceLong));
			
			cell = new SimpleCell(application.getCaption("Application", "Residence:"));
			cell.setBold(true);
			stream.write(cell);
			stream.write(emptyCell);
			
			for ( int i=0; i<8; i++ ) {
				stream.write(emptyCell);
			}
			
			
			// The last two blank rows pad the table after the Residence row.
			for ( int i=0; i<8; i++ ) {
				stream.write(emptyCell);
			}
			
			
			
			stream.close(headerInfo);
			
		}
		catch ( FormatterException ex ) {
			application.log(ex);
		}
		
		return stream;
	}
	
	
	
	/**
	 * Fills an 11-column table: a blank row, then a row with the bold total label, the amount, the
	 * currency and the Date and Employee labels separated by wide spacer cells, then another blank
	 * row.
	 */
	public TokenStream createFooter( double sum ) {
		
		TokenStream stream = new TokenStream();
		
		
		Table footerInfo = new Table(11);
		
		SimpleCell emptyCell = new SimpleCell(" ");
		
		String spaceLong ="                             ";
		
		
		try {
			
			
			stream.write(footerInfo);
			
			for ( int i=0; i<11; i++ ) {
				stream.write(emptyCell);
			}
			

			// Four wide spacers push the total label into the fifth column.
			stream.write(new SimpleCell(spaceLong));
			stream.write(new SimpleCell(spaceLong));
			stream.write(new SimpleCell(spaceLong));
			stream.write(new SimpleCell(spaceLong));
			
			SimpleCell cell = new SimpleCell( application.getCaption("Application", "Total sum") + ":");
			cell.setBold(true);
			stream.write(cell);
			
	        Projectile projectile = (Projectile)application.getData("Projectile");
			// The currency text is the PrintConstant of the default currency document.
			String defaultCurrency = projectile.getDefaultCurrency().stringValue("PrintConstant"); 
			
			// The sum is printed with precision 2.
			stream.write(new SimpleCell(StringUtils.printPrecision( sum, 2) ));
			stream.write(new SimpleCell(defaultCurrency));
			
			
			stream.write(new SimpleCell(spaceLong));
			
			cell = new SimpleCell( application.getCaption("Document", "Date"));
			cell.setBold(true);
			stream.write(cell);
			stream.write(new SimpleCell(spaceLong));

			
			cell = new SimpleCell( application.getCaption("Document", "Employee"));
			cell.setBold(true);
			stream.write(cell);
			
			
			for ( int i=0; i<11; i++ ) {
				stream.write(emptyCell);
			}
			
			
			
			stream.close(footerInfo);
			
			
		}
		catch ( FormatterException ex ) {
			application.log(ex);
		}
		
		return stream;
		
	}
	
	
	
	
	
	/**
	 * Registers this class with the chart registry under the keys "AssessmentChart" and
	 * "TravelCosts".
	 */
	public void registerChart() {
		
		ChartRegistry.registerChart("AssessmentChart", "TravelCosts", getClass());
		
	}
	
	
	
	
	public byte getType() { return 2; }
	
	
	
	
	
	/**
	 * Returns a single newly created document of the chart's type.
	 */
	public Document[] createReportSamples() {
		
		Document[] samples = new Document[1];
		samples[0] = application.create( chartDocumentType );
		
		return samples;
		
	}
	
	
	
	
}
