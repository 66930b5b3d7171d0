/*
 * Produces a yearly vacation report with one row per employee, showing the rest carried over from
 * the previous year, the year's entitlement, special vacation, vacation taken per month and the
 * rest carried into the next year. evaluate turns the Start parameter into a full calendar year
 * and loads the employees. It then calls createTemplate to build the row layout and
 * fillReportDocuments to compute the rows, which uses getMonthlyHoliday and getHolidayCarriedOver
 * to fill one YearlyHoliday accumulator per employee. Column captions are assigned by position, so
 * they depend on the field order createTemplate produces. The report is generated in the requested
 * output format into the first downloadable charts directory, with the chart parameters as a
 * footer.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportColumn;
import com.infodesire.v20.report.definition.BasicReportDefinition;
import com.infodesire.v20.report.definition.StandardReport;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.WorkingTimeDocument;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.InvalidDateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 
 * Erstellt einen Monatsformular für Vacations. Mit den Parametern Start und
 * Display in der HTML-Eingabe
 */
public class ReportMonthlyHoliday extends AbstractReportBasedChart {

	/**
	 * Used as the document type of the row template and of every report line, as the report
	 * definition name, and as the type passed to the superclass.
	 */
	private static final String chartDocumentType = "ReportMonthlyHoliday";

	public ReportMonthlyHoliday() {
	}

	public ReportMonthlyHoliday(Application application) {
		super(application, chartDocumentType);
	}

	/**
	 * Builds the row layout in a fixed order: PersonnelNumber, Name, RestBefore, Entitlement,
	 * SpecialVacation, one MonthColumnN per month from begin's month up to end, then RestAfter;
	 * evaluate's caption indices rely on this order. It fills columnsMap (month start to column
	 * index as text) and columnDates (month starts in column order) as out-parameters, and adds
	 * the template to the current datastore's template container on every call.
	 */
	public DocumentTemplate createTemplate(DateTime begin, DateTime end,
			Map columnsMap, List columnDates) {

		DocumentHelper dh = new DocumentHelper();
		dh.put("DocumentType=" + chartDocumentType);

		dh.put("FieldName=PersonnelNumber IsKey=0 Type=STRING Descriptive=0");
		dh.put("FieldName=Name IsKey=0 Type=STRING Descriptive=0");

		Document templateDocument = dh.getDocument(application);

		templateDocument.addValue("RestBefore", new Value((byte) 2), false);
		templateDocument.setProperty("RestBefore", "Precision", new Value("1"));
		templateDocument
				.addValue("Entitlement", new Value((byte) 2), false);
		templateDocument
				.setProperty("Entitlement", "Precision", new Value("1"));
		templateDocument.addValue("SpecialVacation",
				new Value((byte) 2), false);
		templateDocument.setProperty("SpecialVacation", "Precision", new Value(
				"1"));
		// Counting starts at the first of begin's month; for January 1 to December 31 the loop
		// covers January through December, since December 1 is still before December 31, giving
		// MonthColumn0 to MonthColumn11.
		DateTime rangeDate = new DateTime(begin);
		rangeDate.set(Calendar.DAY_OF_MONTH, 1);

		int monthIndex = 0;
		while (rangeDate.compare(end) < 0) {
			String monthColumn = "MonthColumn" + monthIndex;
			templateDocument.addValue(monthColumn, new Value((byte) 2),
					false);
			templateDocument.setProperty(monthColumn, "Precision", new Value(
					"1"));
			// Copies are stored because rangeDate is advanced in place on each pass.
			columnsMap.put(new DateTime(rangeDate), "" + monthIndex);
			columnDates.add(new DateTime(rangeDate));

			rangeDate.add(Calendar.MONTH, 1);
			monthIndex++;
		}

		templateDocument.addValue("RestAfter", new Value((byte) 2), false);
		templateDocument.setProperty("RestAfter", "Precision", new Value("1"));

		DocumentTemplate template = createChartTemplate(templateDocument);

        application.getCurrentDatastore().getTemplateContainer().add( template );

		return template;
	}

	/**
	 * Always returns true; failures are reported through result, which is marked invalid with a
	 * message when Start is missing or report generation throws.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {

		Projectile projectile = (Projectile) application
				.getComponentOfType(Projectile.class);

		// Source data comes from a filter over the request parameters; its Employee entry, if
		// present, supplies the employees to report on.
		ChartInputDataFilter filter = new ChartInputDataFilter(application,
				new MonthlyHolidayFilter(application), application
						.fullname("./config/charts/Empty.xml"));

		Hashtable data = filter.getSourceData(parameters);
		DateTime begin = null;
		if (!parameters.getValue("Start").isNull()) {
			begin = parameters.dateValue("Start");
		}
		if (begin == null) {
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null,
					"Parameter Start is missing"));
			return true;
		}
		// Only the year of Start matters: any date becomes January 1 of that year, and end becomes
		// December 31 by adding one year and subtracting one day.
		begin.set(Calendar.MONTH, Calendar.JANUARY);
		begin.set(Calendar.DAY_OF_MONTH, 1);

		DateTime end = new DateTime(begin);
		end.add(Calendar.YEAR, 1);
		end.add(Calendar.DAY_OF_MONTH, -1);

		// The previous year labels the opening rest, the current year labels the entitlement
		// column and the next year labels the closing rest.
		int currentYear = begin.get(Calendar.YEAR);
		String previousYear = "" + (currentYear - 1);
		String thisYear = "" + currentYear;
		String nextYear = "" + (currentYear + 1);

		CollectionDocument employees = (CollectionDocument) data
				.get("Employee");
		// Without filtered employees, every employee whose Active flag is true is reported.
		if (employees == null) {

			Query query = new Query();
			query.setDocumentType("Employee");
			query.add(Query.exp("Active", "=", new Value(true)));

			employees = application.performQuery(query);
		}
		// Rows follow this sorted order, because fillReportDocuments adds one line per employee in
		// collection order.
		employees.sort(application.getDescriptiveSorting());

		Map columnsMap = new HashMap();
		List columnDates = new ArrayList();
		// Must run before the captions are set, since columnDates and the template's field count
		// drive the month captions below.
		DocumentTemplate chartDocumentDoc = createTemplate(begin, end,
				columnsMap, columnDates);

		CollectionDocument reportData = fillReportDocuments(employees, begin,
				end);

		BasicReportDefinition reportDefinition = null;
		reportDefinition = new BasicReportDefinition(chartDocumentType,
				application);

		int size = employees.getDocumentCount();

		// templateSize - 1 is the index of RestAfter; with twelve months the template has 18
		// fields, months at indices 5 to 16 and RestAfter at 17.
		int templateSize = chartDocumentDoc.size();

		reportDefinition = new StandardReport(application, chartDocumentType,
				chartDocumentDoc);

		// Index 2 is RestBefore, labelled with the rest caption and the previous year; index 3,
		// Entitlement, carries just the current year; index 4 is special vacation.
		ReportColumn rc = (ReportColumn) reportDefinition.get(2);
		rc.setCaption(application.getCaption("Chart", "Rest") + " "
				+ previousYear);

		rc = (ReportColumn) reportDefinition.get(3);
		rc.setCaption(thisYear);

		rc = (ReportColumn) reportDefinition.get(4);
		rc.setCaption(application.getCaption("Chart", "Spec. Vacation"));
		int offset = 5;
		// Month columns start at index 5; columnDates.get(t - 5) gives each column's month start,
		// whose Calendar month selects the three-letter caption key.
		for (int t = offset; t < templateSize - 1; t++) {

			rc = (ReportColumn) reportDefinition.get(t);
			DateTime columnDate = (DateTime) columnDates.get(t - offset);
			int month = columnDate.get(Calendar.MONTH);
			String columnCaption = "";
			switch (month) {

			case Calendar.JANUARY:
				columnCaption = application.getCaption("System", "JAN");
				break;

			case Calendar.FEBRUARY:
				columnCaption = application.getCaption("System", "FEB");
				break;

			case Calendar.MARCH:
				columnCaption = application.getCaption("System", "MAR");
				break;

			case Calendar.APRIL:
				columnCaption = application.getCaption("System", "APR");
				break;

			case Calendar.MAY:
				columnCaption = application.getCaption("System", "MAY");
				break;

			case Calendar.JUNE:
				columnCaption = application.getCaption("System", "JUN");
				break;

			case Calendar.JULY:
				columnCaption = application.getCaption("System", "JUL");
				break;

			case Calendar.AUGUST:
				columnCaption = application.getCaption("System", "AUG");
				break;

			case Calendar.SEPTEMBER:
				columnCaption = application.getCaption("System", "SEP");
				break;

			case Calendar.OCTOBER:
				columnCaption = application.getCaption("System", "OCT");
				break;

			case Calendar.NOVEMBER:
				columnCaption = application.getCaption("System", "NOV");
				break;

			case Calendar.DECEMBER:
				columnCaption = application.getCaption("System", "DEC");
				break;

			}
			rc.setCaption(columnCaption);

		}

		// The last field, RestAfter, shows the rest carried into the next year.
		rc = (ReportColumn) reportDefinition.get(templateSize - 1);
		rc.setCaption(application.getCaption("Chart", "Rest") + " " + nextYear);

		// With at least one row, the first row's template (or one built from that row) replaces
		// the createTemplate layout, and only then are the title and bold sums set.
		if (reportData.getDocumentCount() > 0) {
			Document line = reportData.getDocument(0);

			DocumentTemplate template = line.getTemplate();
			if (template == null) {
				template = createChartTemplate(line);
			}
			reportDefinition.setTemplate(template);

			reportDefinition
					.setTitle(application.getCaption("Chart",
							"Report monthly vacation for")
							+ " " + begin.get(Calendar.YEAR));
			reportDefinition.setSumsBold(true);
		}

		// A Display value naming the CHART format, or one that cannot be resolved, falls back to
		// the default format, so CHART output is never used here.
		OutputFormat format = OutputFormat.DEFAULT;
		try {
			if (!parameters.getValue("Display").isNull()) {
				format = OutputFormat.forName(parameters
						.stringValue("Display"));
				if (format == OutputFormat.CHART) {
					format = OutputFormat.DEFAULT;
				}
			}
		} catch (ClassNotFoundException ex) {
			application.log(ex);
			format = OutputFormat.DEFAULT;
		}

		// Report files are written into the first directory returned for the charts download area.
		String[] fileNames = application.getDownloadableDirectories(
				"./charts", "$charts", true);
		String outputDirectory = fileNames[0];

		// Links in the report are based on the servlet URL in a servlet application, otherwise on
		// the ApplicationURL system property.
		String urlBase = null;
		if (application instanceof ServletApplication) {
			urlBase = ((ServletApplication) application).getServletURL();
		} else {
			urlBase = "" + application.getSystemProperty("ApplicationURL");
		}

		try {

			CompoundReport compoundReport = new CompoundReport(application
					.getCaption("Document", getName()));
			FormatingReport report = (FormatingReport) Report.createReport(
					reportDefinition, reportData, format, urlBase, parameters);
			compoundReport.add(report, false);

			// create parameter info as report footer
			try {

				// The footer is rebuilt as the default parameter info followed by whatever the
				// existing footer evaluates to; if this throws, the compound report keeps its
				// current footer.
				TokenStream parameterInfo = new TokenStream();

				ChartUtils.createDefaultParameterInfo(this).format(application,
						parameterInfo);
				Block reportFooter = compoundReport.getReportFooter();
				if (reportFooter != null) {
					reportFooter.evaluate(null).flush(parameterInfo);
				}

				compoundReport.setReportFooter(parameterInfo);

			} catch (BaseException ex) {
				application.log(ex);
				// ignore, use report without footer
			}

			// Generated files are added to the result; parse, application and I/O errors instead
			// mark the result invalid with the exception message.
			result.addFiles(compoundReport.generate(outputDirectory));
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
		}

		return true;
	}

	/**
	 * Create one report line per employee with the holiday figures of the
	 * given period.
	 */
	protected CollectionDocument fillReportDocuments(
			CollectionDocument employees, DateTime begin, DateTime end) {

		// One cache instance is obtained once and handed to every per-employee calculation.
		ComputationCache computationCache = ComputationCache
				.getInstance(application);

		CollectionDocument result = new CollectionDocumentImpl(application);
		for (int employeeIndex = 0; employeeIndex < employees
				.getDocumentCount(); employeeIndex++) {

			Document empDoc = employees.getDocument(employeeIndex);
			// Each employee yields exactly one line, even without vacation entries; its months and
			// special vacation then stay zero while entitlement and rests are still computed.
			YearlyHoliday yearlyHoliday = getMonthlyHoliday(empDoc, begin, end,
					computationCache);
			Document line = application.create(chartDocumentType);

			yearlyHoliday.addToLine(line);

			result.addDocument(line);

		}

		return result;
	}

	/**
	 * Calculate monthly Holiday of an employee for a given period.
	 */
	private YearlyHoliday getMonthlyHoliday(Document employee, DateTime begin,
			DateTime end, ComputationCache computationCache) {

		YearlyHoliday yearlyHoliday = new YearlyHoliday(employee);

		// Fallback working-day length in hours; it changes only for entries that are neither half
		// nor full day, and if a lookup throws, the last value, from an earlier entry or this
		// default, is reused.
		double hoursPerDay = 8;

		Query query = new Query();
		query.setDocumentType("WorkingTime");
		query.setAccessControl(false);

		query.add(Query.exp("Employee", "->", new Value(employee
				.createDocumentLink())));
		String holidayPresence = WorkingTimeType.HOLIDAY.getName();
		String specialVacationPresence = WorkingTimeType.SPECIAL_VACATION
				.getName();
		// Matches entries whose Presence is either the holiday or the special-vacation type; only
		// positive durations between begin and end are loaded, in one query for the whole year.
		query.add(new QueryExpression(false, new QueryExpression[] {
				Query.exp("Presence", "=", new Value(holidayPresence)),
				Query.exp("Presence", "=",
						new Value(specialVacationPresence)), }));

		query.add(Query.exp("Duration", ">", new Value(0.0)));
		query.add(Query.exp("Date", ">=", new Value(begin)));
		query.add(Query.exp("Date", "<=", new Value(end)));

		CollectionDocument workingTimes = application.performQuery(query);

		DateTime rangeDate = new DateTime(begin);
		rangeDate.set(Calendar.DAY_OF_MONTH, 1);
		int monthIndex = 0;

		Employee empUtil = new Employee(employee);
		double holidayDueInYear = 0;
		try {
			// A failed entitlement lookup is logged and leaves the entitlement at 0.
			holidayDueInYear = empUtil.getYearlyVacation(begin, application);
		} catch (DatastoreException ex) {
			application.log(ex);
			// ignore
		}

		yearlyHoliday.setHolidayEntitlement(holidayDueInYear);

		// Each month rescans the full result list and counts entries dated from the first of that
		// month up to, but excluding, the first of the next, so every entry lands in exactly one
		// month.
		while (rangeDate.compare(end) < 0) {

			DateTime rangeEnd = new DateTime(rangeDate);
			rangeEnd.add(Calendar.MONTH, 1);

			for (int wtIndex = 0; wtIndex < workingTimes.getDocumentCount(); wtIndex++) {

				Document wtDoc = workingTimes.getDocument(wtIndex);
				DateTime wtDate = wtDoc.dateValue("Date");

				if (rangeDate.compare(wtDate) <= 0
						&& wtDate.compare(rangeEnd) < 0) {
					double vacationTaken = wtDoc.doubleValue("Duration");

					WorkingTime wtEntity = new WorkingTimeDocument(wtDoc);
					WorkingTimeMode wtMode = wtEntity.getMode();
					String presence = wtEntity.getPresence();

					// Durations become days: half-day entries count 0.5 and full-day entries 1
					// whatever their Duration; other entries divide Duration by the estimated
					// hours for that date, so 6 hours on an 8-hour day give 0.75.
					if (wtMode.equals(WorkingTimeMode.HALF_DAY)) {

						vacationTaken = 0.5;
					} else if (wtMode.equals(WorkingTimeMode.FULL_DAY)) {

						vacationTaken = 1;
					} else {

						try {
							hoursPerDay = empUtil
									.getEstimatedWorkingTime(wtDate);
						} catch (DatastoreException ex) {
							application.log(ex);
							// ignore
						}
						// without a known working time, take 8 hours
						if (hoursPerDay == 0) {
							hoursPerDay = 8.0;
						}
						vacationTaken /= hoursPerDay;
					}

					// Special vacation is summed into one yearly total; ordinary holiday goes into
					// the entry's calendar month slot, 0 for January to 11 for December, which
					// matches MonthColumn0 to 11 because the period starts in January.
					if (presence.equals(specialVacationPresence)) {

						yearlyHoliday.setSpecialVacation(vacationTaken);

					} else {

						int month = wtDate.get(Calendar.MONTH);
						yearlyHoliday.setMonthlyHoliday(vacationTaken, month);
					}
				}
			}

			rangeDate.add(Calendar.MONTH, 1);
			monthIndex++;
		}

		// The opening rest is computed at begin and the closing rest one year later, at the start
		// of the following year.
		double restPreviousYear = getHolidayCarriedOver(employee, begin);
		yearlyHoliday.setHolidayCarriedOverPrevious(restPreviousYear);

		DateTime beginNextYear = new DateTime(begin);
		beginNextYear.add(Calendar.YEAR, 1);
		double restNextYear = getHolidayCarriedOver(employee, beginNextYear);
		yearlyHoliday.setHolidayCarriedOverNext(restNextYear);

		return yearlyHoliday;
	}

	@Override
	public void registerChart() {
		ChartRegistry.registerChart("EmployeeChart",
				"PerformReportMonthlyHoliday", this.getClass());
	}

	public byte getType() {
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[1];
		samples[0] = (DocumentTemplate) application.getTemplate("ReportMonthlyHoliday");
		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return false;
	}

	/**
	 * Returns the vacation balance at a year start as the sum of Amount over the bookings from
	 * calculateHoliday minus that year's entitlement; bookings of 32 days against an entitlement
	 * of 30 give 2. A failed entitlement lookup counts as 0, so the rest equals the booking sum; a
	 * failed booking calculation leaves no bookings, so the rest is the negative entitlement.
	 */
	private double getHolidayCarriedOver(Document employee, DateTime begin) {

		double rest = 0;

		Employee empUtil = new Employee(employee);
		double holidayDueInYear = 0;
		try {
			holidayDueInYear = empUtil.getYearlyVacation(begin, application);
		} catch (DatastoreException ex) {
			application.log(ex);
			// ignore
		}

		Vector vacationBooking = new Vector();
		DateTime date = new DateTime(begin);
		date.add(Calendar.SECOND, 1);
		try {
			vacationBooking = empUtil.calculateHoliday(date, true);
		} catch (DatastoreException ex) {
			application.log(ex);
		} catch (InvalidDateException ex2) {
			
		}

		double holidayAccount = 0;
		for (int i = 0; i < vacationBooking.size(); i++) {

			holidayAccount += ((Document) vacationBooking.elementAt(i))
					.doubleValue("Amount");
		}

		rest = holidayAccount - holidayDueInYear;

		return rest;
	}

	/**
	 * Holiday figures of one employee for one year
	 */
	private class YearlyHoliday {

		/**
		 * Employee document whose name and personal number are copied into the row.
		 */
		private Document employee;
		/**
		 * Days of ordinary holiday per calendar month, indexed 0 for January to 11 for December.
		 */
		private double[] monthlyHoliday;
		private double specialVacation;
		private double holidayCarriedOverPrevious;
		private double holidayCarriedOverNext;
		private double holidayEntitlement;

		/**
		 * All totals start at zero, so months without entries show 0.
		 */
		private YearlyHoliday(Document employee) {
			this.employee = employee;
			this.monthlyHoliday = new double[12];
			specialVacation = 0.0;
			holidayCarriedOverPrevious = 0.0;
			holidayCarriedOverNext = 0.0;
			holidayEntitlement = 0.0;
		}

		/**
		 * The employee's PersonalNumber value goes into the PersonnelNumber field, and the name is
		 * written as Name followed by a comma and FirstName, or Name alone when FirstName is null.
		 */
		public void addToLine(Document line) {

			line.setValue("PersonnelNumber", employee
					.getValue("PersonalNumber"));
			String name = employee.stringValue("Name");
			if (!employee.getValue("FirstName").isNull()) {
				name += ", " + employee.stringValue("FirstName");
			}
			line.setValue("Name", name);

			// Always writes MonthColumn0 to MonthColumn11, twelve values, whatever the number of
			// month columns in the template.
			for (int i = 0; i < monthlyHoliday.length; i++) {
				line.setValue("MonthColumn" + i, getMonthlyHoliday(i));
			}

			line.setValue("Entitlement", getHolidayEntitlement());
			line.setValue("SpecialVacation", getSpecialVacation());
			line.setValue("RestBefore", getHolidayCarriedOverPrevious());
			line.setValue("RestAfter", getHolidayCarriedOverNext());
		}

		public double getMonthlyHoliday(int month) {
			return monthlyHoliday[month];
		}

		/**
		 * This setter and those for special vacation and both rests add to the current value, so
		 * repeated calls accumulate; only setHolidayEntitlement replaces its value. The month must
		 * lie between 0 and 11.
		 */
		public void setMonthlyHoliday(double monthlyHoliday, int month) {
			this.monthlyHoliday[month] += monthlyHoliday;
		}

		public double getSpecialVacation() {
			return specialVacation;
		}

		public void setSpecialVacation(double specialVacation) {
			this.specialVacation += specialVacation;
		}

		public double getHolidayCarriedOverPrevious() {
			return holidayCarriedOverPrevious;
		}

		public void setHolidayCarriedOverPrevious(
				double holidayCarriedOverPrevious) {
			this.holidayCarriedOverPrevious += holidayCarriedOverPrevious;
		}

		public double getHolidayCarriedOverNext() {
			return holidayCarriedOverNext;
		}

		public void setHolidayCarriedOverNext(double holidayCarriedOverNext) {
			this.holidayCarriedOverNext += holidayCarriedOverNext;
		}

		public double getHolidayEntitlement() {
			return holidayEntitlement;
		}

		public void setHolidayEntitlement(double holidayEntitlement) {
			this.holidayEntitlement = holidayEntitlement;
		}
	}

}
