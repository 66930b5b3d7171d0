/*
 * Builds an earnings forecast table: for the chosen projects it turns each job's estimated hours
 * per time period into money (hours times external hourly price) and person days, sums them per
 * period and renders the result as a report file. evaluate reads the parameters, filters source
 * data, splits Start to End into period intervals and labels them with getPeriodStatement. It then
 * calls createTemplate to register a document type with one money column per label, and
 * fillReportDocuments to build the rows. Finally it configures a ReportDefinition from the first
 * row's field names. createTemplate has to run before fillReportDocuments, because rows are
 * created by type name and filled by field index.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * EarningsForecast
**/
public class Report_EarningsForecast extends AbstractReportBasedChart {
	
	
	/**
	 * Document type name under which createTemplate registers the column layout and from which
	 * every report row is created.
	 */
	private final static String chartDocumentType = "EarningsForecast";
		  
	/**
	 * Set only by the one-argument constructor; evaluate, createTemplate, fillReportDocuments and
	 * createReportSamples all depend on it.
	 */
	private Application app;
	
	/**
	 * Constructor
	**/
	public Report_EarningsForecast() {

		// done

	} // constructor
	
	
	/**
	 * Constructor
	 * 
	 * @param app The application.
	**/
	public Report_EarningsForecast(Application app) {
		
		super(app, "Report_EarningsForecast");
		this.app = app;
		
		// done

	} // constructor
	
	
	/**
	 * Produces the report files into result and returns true after the try block, whether or not a
	 * caught exception marked result invalid.
	 */
	public boolean evaluate(

		Document param,
		ChartResult result) {
		
		Projectile   projectile = (Projectile) app.getData("Projectile");
		// This cache is passed down to the hourly price lookup for every job.
		ComputationCache recalculateCache = projectile.getRecalculateCache();
		
		ChartInputDataFilter filter = new ChartInputDataFilter(
			
				app,
				new ProjectStructureChartFilter(app),
				app.fullname("./config/charts/ProjectChart.xml")
			);
		Hashtable data = filter.getSourceData(param);
		
		DateTime beginDate = param.dateValue("Start");
		DateTime endDate   = param.dateValue("End");
		
		String periodName = param.stringValue("Period");
		// Without a Period parameter the report falls back to monthly columns.
		if (periodName==null) {
			
			periodName = "Monthly";
			
		} // if

		CollectionDocument projects     = (CollectionDocument) data.get("Project");
		
		// With no Project entry in the filtered data, every project whose ParentProject is empty
		// is queried; otherwise the filtered set is reduced to its top projects.
		if (projects==null) {
			
			Query q = new Query();
			q.setDocumentType("Project");
			q.add(Query.exp("ParentProject", "=", new Value("")));
			projects = app.performQuery(q);

		} else {
			
			projects = projectile.getTopProjects(projects);

		} // if
		

		// Constant and factor together define the length of one column interval handed to
		// createPeriodIntervals.
		int period = CapacityChart.periodString2Constant(periodName);
		int periodFactor = CapacityChart.periodString2Factor(periodName);
		
		Vector periodsInterval = Projectile.createPeriodIntervals(beginDate, endDate, period, periodFactor);
		Vector periodNames = new Vector();
		
		int intervals = periodsInterval.size();
		for (int i=0; i<periodsInterval.size(); i++) {
			
			String periodtext = "";
			
			TimePeriod tp   = (TimePeriod) periodsInterval.elementAt(i);
			DateTime   from = tp.getStart();
			DateTime   to   = tp.getEnd();				
			
			// One label per interval, in the same order as periodsInterval, so label i and sum i
			// end up in the same column.
			periodtext = getPeriodStatement(periodName, from, to, app);

			periodNames.addElement(periodtext);			
			
		} // for
		
		// Create template
		createTemplate(periodNames);
		
		// Returns four rows: a blank row, the earnings sums, another blank row and the person-day
		// sums.
		CollectionDocument report0 = fillReportDocuments(
				
				projects,		// List of projects
				periodsInterval,
				recalculateCache
			);
			
		// Define report
		ReportDefinition reportDef = new ReportDefinition("EarningsForecast");
		reportDef.setDocumentType("EarningsForecast");
		reportDef.setPageCounter(false);
		reportDef.setLinesPerPage(0);
		reportDef.setShowTotals(false);
		reportDef.setInternational(true);

		// Columns come from the first row's fields; field 0, the key field Month declared in
		// createTemplate, is skipped, leaving the label field and one field per period.
		if (report0.getDocumentCount()>0) {
			
			Document test0 = (Document) report0.getDocument(0);

			for (int i=0; i<test0.size(); i++) {
			
				String fieldname = test0.getName(i);
				
				if (i>0) {
					
					reportDef.add(
		
						fieldname,           // Value
						true,                // Group
						(byte) 0,            // Type 
						false,               // SummarizeByTransactionDate 
						null,                // date (optional)
						fieldname,           // Columnheader
						-1,                  // ColumnWidth
						-1,                  // ColumnError 
						-1,                  // ColumnInputMask 
						-1,                  // ColumnOutputMask
						false                // SummarizeMonth
						);				
				
				} // if
			
				
			} // for
			
		} // if
		 
		 
		// The first row, a blank spacer, also serves as the report template.
		if (report0.getDocumentCount()>0) {
			
			Document header0 = (Document) report0.getDocument(0);
			
			reportDef.setTemplate(header0);
			
		} // if
		 
		// Start report generation

		byte   kind        = Report.outputFormat(param.stringValue("Display"));
		String outputDir   = null;
		String downloadDir = null;
			
		// Element 0 is used as the directory the files are written to and element 1 as the
		// download location passed to the report.
		String[] rootDir = app.getDownloadableDirectories("./charts", "$charts", true);
		
		outputDir   = rootDir[0];
		downloadDir = rootDir[1];
			
		try {

			Report report = Report.createReport(
				
				reportDef,
				report0,
				kind,
				downloadDir
				);
				
			// Footer with parameter info
			TokenStream tokenStream = new TokenStream();
			// Parameter info is formatted first, and any footer the report already has is appended
			// after it before the combined stream replaces the footer.
			ChartUtils.createDefaultParameterInfo(this).format(app, tokenStream);			
			
			Block repFooter = report.getReportFooter();
			if (repFooter!=null) {
				
				repFooter.evaluate(null).flush(tokenStream);
			
			} // if
			
			report.setReportFooter(tokenStream);

			result.addFiles(report.generate(outputDir));
			
		} catch (ParseException e) {
			
			// Each caught exception is logged and turned into an invalid result carrying its
			// message; the method still returns true afterwards.
			app.log(e);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, e.getMessage()));

		} catch (ApplicationException e) {
			
			app.log(e);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, e.getMessage()));
		
		} catch (IOException e) {
			
			app.log(e);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, e.getMessage()));

		} catch (BaseException e) {
			
			app.log(e);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, e.getMessage()));
			
		} // try
			
		return true;
			
	} // evaluate

	
	/**
	 * Builds the type from scratch with DocumentHelper: a key field, a label field captioned
	 * Period, then one MONEY float field per period label, and stores it in the template datastore
	 * under chartDocumentType, replacing what was fetched first.
	 */
	public void createTemplate(Vector periodNames) {
		
		Document template = (Document) app.getTemplate(chartDocumentType);
		
		try {

			DocumentHelper help = new DocumentHelper();
			help.put("DocumentType="+chartDocumentType);
			help.put("FieldName=Month Type=STRING IsKey=1 FieldValue=Month");
			help.put("FieldName="+app.getCaption("Document", "Period") + " Type=STRING IsKey=0 FieldValue=Periode");

			for (int i=0; i<periodNames.size(); i++) {
				
				String key = (String) periodNames.elementAt(i);
				// Period labels become field names, so two intervals with the same label would
				// produce the same field name.
				help.put("FieldName="+key + " IsKey=0 Type=FLOAT Size=0 Descriptive=0 SubType=MONEY");
				
			} // for

			template = help.getDocument(app);
			template.setDatastore(app.getCurrentDatastore().getTemplateDatastore().getDatastore());
			app.getCurrentDatastore().getTemplateDatastore().put(chartDocumentType, template);
			
		} catch (DuplicateValueException e) {
			
			// On this exception the error is only logged and this call puts nothing into the
			// template datastore.
			app.log(e);
			
		}
				
	} // createTemplate
	
	
	/**
	 * Sums across every job of every project, so the result has one earnings row and one effort
	 * row for all projects together, not one per project.
	 */
	protected CollectionDocument fillReportDocuments(
	
		CollectionDocument projects,
		Vector periodsInterval, 
		ComputationCache recalculateCache) {

		CollectionDocument result = new CollectionDocumentImpl(app);
		// Currency print constant of the default currency, appended to the earnings row label.
		String currency = projectile.getDefaultCurrency().stringValue("PrintConstant");
		
		Document doc0 = app.create(chartDocumentType);
		// Index 1 is the label field; period values go to index i+2, after the key and label
		// fields.
		doc0.setValue(1, " ");
		
		result.addDocument(doc0);
		
		Document doc1 = app.create(chartDocumentType);
		doc1.setValue(1, app.getCaption("Chart", "Earnings in") + " " + currency);
		
		int maxColumn = periodsInterval.size();
		// One total per interval, indexed like periodsInterval.
		double[] sumColumn = new double[maxColumn];
		for (int i=0; i<maxColumn; i++) {
			
			sumColumn[i] = 0;
		
		} // for		
		
		double[] sumTime = new double[maxColumn];
		for (int i=0; i<maxColumn; i++) {
			
			sumTime[i] = 0;
		
		} // for		

		
		for (int l=0; l<projects.getDocumentCount(); l++ ) {
				
			Document project = projects.getDocument(l);
			Project prj = new Project(project);
			
			// Jobs are summed without any filter on their state beyond what these two flags select
			// in getJobs.
			CollectionDocument jobs = prj.getJobs(true, false);
		
			for (int i=0; i<jobs.getDocumentCount(); i++) {
			
				Document job = jobs.getDocument(i);
				Job      j = new Job(job);
				
				Document employee = j.getEmployee();
				double[] time = new double[periodsInterval.size()];
				double[] timePrice = new double[periodsInterval.size()];
				
				for (int k=0; k<periodsInterval.size(); k++) {
					
					TimePeriod tp = (TimePeriod) periodsInterval.elementAt(k);
					
					// Determine calendar to use
					String filiale = employee.stringValue("Filiale");
					// The calendar is chosen by the employee's Filiale value, so jobs of different
					// branches can use different working hours.
					Calendar calendar = ((Projectile) app.getData("Projectile")).getCalendar(filiale);
					
					double hoursPerDay = calendar.getWorkingHoursDay();
					// A calendar reporting zero or negative hours per day is treated as 8 hours,
					// which also prevents dividing by zero below.
					if (hoursPerDay<=0) {
						
						hoursPerDay = 8;
				
					} // if

					// calculate real working days
					DateTime from = (DateTime) job.dateTimeValue("BeginDatePlanning");
					// The planned end is moved one day later before working days are counted
					// between from and to.
					DateTime to   = new DateTime(job.dateTimeValue("EndDatePlanning"));
					to.add(java.util.Calendar.DAY_OF_YEAR, 1);
					
					double time_days = calendar.getWorkingDays(from, to);
					// Planned hours for the whole job span, for example 10 working days at 8 hours
					// gives 80, passed to getEstimatedWorkingTime as maxTimeWork; it uses the
					// calendar's raw hours, not the fallback of 8.
					double maxTimeWork = time_days * calendar.getWorkingHoursDay();
					
					try {
						
						double hours =  j.getEstimatedWorkingTime(tp.getStart(), tp.getEnd(), false, false, maxTimeWork, calendar, null, null);
						time[k] = hours / hoursPerDay;
						double timePriceHour = j.getHourlyPriceExternal(recalculateCache);
						timePrice[k] = hours * timePriceHour;
						
						// The effort is kept in person days, while the price is taken from the hours.
						// For example, 16 h at 100 per hour gives 1600, and at 8 h per day it
						// gives 2 days.
						
					} catch (DatastoreException e) {
						
						// A failed lookup is logged and leaves this period's time and price at 0
						// for this job.
						app.log(e);
						
					} // try
						
				} // for
				
				// Adds this job's per-period values into the running totals shared by all
				// projects.
				for (int m=0; m<periodsInterval.size(); m++) {
					
					sumTime[m] += time[m];				
					sumColumn[m] += timePrice[m];
					
				} // for
				
			} // for
			
		} // for
		
		for (int i=0; i<periodsInterval.size(); i++) {
			
			doc1.setValue(i+2, new Value(sumColumn[i]));
			
		} // for
		result.addDocument(doc1);
		
		Document doc2 = app.create(chartDocumentType);
		doc2.setValue(1, " ");
		result.addDocument(doc2);

		Document doc3 = app.create(chartDocumentType);
		doc3.setValue(1, app.getCaption("Chart", "Effort in Pd")); // person days
		for (int i=0; i<periodsInterval.size(); i++) {
			
			doc3.setValue(i+2, new Value(sumTime[i]));
			
		} // for
		result.addDocument(doc3);
		
		
		return result;

	} // fillReportDocuments

	/**
	 * Registers this class under the name Report_EarningsForecast in the SalesChart group.
	 */
	public void registerChart() {

		ChartRegistry.registerChart(
			
			"SalesChart",
			"Report_EarningsForecast",
			this.getClass()
			);

	} // registerChart
	
	
	public byte getType() {
		
		return 2;
		
	} // getType

	
	/**
	 * compose period statement as text
	**/
	public static String getPeriodStatement( 
		
		String   periodTyp,
		DateTime beginDate,
		DateTime endDate,
		Application app) {
		
		String   statement = "";
		
		// A missing type is treated as weekly here, unlike evaluate, which defaults to monthly.
		if (periodTyp==null) {
			
			periodTyp = "Weekly";
			
		} // if
		
		boolean isPeriod = CapacityChart.periodIsComplete(periodTyp, beginDate, endDate);
		
		if (isPeriod) { // Full period is covered: Name it
			
			if (periodTyp.equals("Weekly")) {

				int kw = beginDate.get(java.util.Calendar.WEEK_OF_YEAR);
				
				statement = "KW" + kw;

			} else if (periodTyp.equals("Yearly")) {

				int year = beginDate.get(java.util.Calendar.YEAR);
				statement = "Jahr "  + year;

			} else if (periodTyp.equals("Quartal")) {
				
				int year = beginDate.get(java.util.Calendar.YEAR);
				int month = beginDate.get(java.util.Calendar.MONTH) + 1;
				byte quartal = 1;
				
				// Calendar months are zero-based, hence the +1 above; a start in month 8 gives
				// quarter 3 and the label Q3/ followed by the year.
				if (month>3 && month<7) {
					
					quartal = 2;

				} else if (month>6 && month<10) {
					
					quartal = 3;

				} else if (month>9) {
					
					quartal = 4;

				} // if
				
				statement = "Q" +   quartal + "/" + year;				

			} else { // monthly
				
				int year = beginDate.get(java.util.Calendar.YEAR);
				int month = beginDate.get(java.util.Calendar.MONTH) + 1;
				String monatname ="";
				
				switch (month) {
					
					case 1:
						monatname = app.getCaption("Value.MonthName","January");
						break;
						
					case 2:
						monatname = app.getCaption("Value.MonthName","February");
						break;
						
					case 3:
						monatname = app.getCaption("Value.MonthName","March");
						break;
						
					case 4:
						monatname = app.getCaption("Value.MonthName","April");
						break;
	
					case 5:
						monatname = app.getCaption("Value.MonthName","May");
						break;
	
					case 6:
						monatname = app.getCaption("Value.MonthName","June");
						break;
	
					case 7:
						monatname = app.getCaption("Value.MonthName","July");
						break;
		
					case 8:
						monatname = app.getCaption("Value.MonthName","August");
						break;

					case 9:
						monatname = app.getCaption("Value.MonthName","September");
						break;

					case 10:
						monatname = app.getCaption("Value.MonthName","October");
						break;

					case 11:
						monatname = app.getCaption("Value.MonthName","November");
						break;

					case 12:
						monatname = app.getCaption("Value.MonthName","December");
						break;
						
				} // switch
				
				statement = monatname +"-" + year;
				
			} // if
			
		} else { // incomplete period
			
			int yearbegin  = beginDate.get(java.util.Calendar.YEAR);
			int monthbegin = beginDate.get(java.util.Calendar.MONTH) + 1;
			int daybegin   = beginDate.get(java.util.Calendar.DAY_OF_MONTH);

			int yearend  = endDate.get(java.util.Calendar.YEAR);
			int monthend = endDate.get(java.util.Calendar.MONTH) + 1;
			int dayend   = endDate.get(java.util.Calendar.DAY_OF_MONTH);
			
			// Day, month and year are joined with dots and no zero padding, for example day 5 of
			// month 3 becomes 5.3 followed by the year.
			statement = ""+ daybegin + "." + monthbegin + "." + yearbegin;
			statement += " - " + dayend + "." + monthend + "." + yearend;

		} // if
		
		return statement;
		
	} // getPeriodStatement

	/**
	 * Returns a single empty document of the chart type as sample data.
	 */
	public Document[] createReportSamples()
	{
		Document[] sampleData = new Document[1];
		
		sampleData[0] = (Document) app.create(chartDocumentType);
		return sampleData;
		
	} // createReportSamples
	
	
} // class
