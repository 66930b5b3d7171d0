/*
 * Builds a per-day working-time report for a set of employees over a date range, with a footer
 * table of holiday and sickness days per employee. evaluate reads the range and flags into
 * instance fields, filters the employees, then calls fillReportDocuments to build one
 * WorkingTimeChart line per working-time entry or empty day, and calculateAbsentDays for the
 * footer. Both helpers read the fields begin and end that evaluate sets, so they must run after it
 * in the same call. The constructor registers the WorkingTimeChart document template that the
 * report lines are created from.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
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

import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.WorkingTime;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.InvalidDateException;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This chart prints all employees, their working times and holyday or sickness days
 */
public class Report_WorkingTimeChart extends AbstractReportBasedChart {
	
	/**
	 * Creates an instance without an application context; every field keeps its default and no
	 * template is registered.
	 */
	public Report_WorkingTimeChart() {
	}
	
    /**
     * Document type name used both for the registered template and for every report line created
     * with application.create.
     */
    private final static String chartDocumentType = "WorkingTimeChart";
	private Application application;
	/**
	 * Period bounds, set by each evaluate call and read later by fillReportDocuments and
	 * calculateAbsentDays.
	 */
	private DateTime begin;
	private DateTime end;
	/**
	 * When set, the month before the period start is also walked, and its days only feed the
	 * running DiffMonth balance.
	 */
	private boolean includePreviousMonth = false;
	/**
	 * When set, the employee's flexible-time balance is added to the running balance before the
	 * first day, and evaluate clears includePreviousMonth.
	 */
	private boolean includeAllWorkingTimes = false;
	/**
	 * When set, TimeTracking documents from the employee's jobs are read instead of WorkingTime
	 * documents, using their Time field in place of Duration.
	 */
	private boolean projectTimeIsWorkingTime = false;
	
	/**
	 * Construct the chart with the given application context.
	 *
	 * @param application the application context
	 */
	public Report_WorkingTimeChart(Application application) {
		// The chart name passed here ties this instance to the base class's report-based handling.
		super(application, "Report_WorkingTimeChart");
		
		this.application = application;
		
		// The ProjectTimeIsWorkingTime flag counts only when the customization document exists,
		// has the value, and the value is true; otherwise it stays false.
		Document config = (Document)projectile.getCustomization("Projectile");
		if (config!=null) {
			if (config.hasValue("ProjectTimeIsWorkingTime") && config.booleanValue("ProjectTimeIsWorkingTime")) {
				projectTimeIsWorkingTime = true;
			}
		}
		
		// Registers the line template up front so that application.create("WorkingTimeChart")
		// works before the first report is built.
		createTemplate();
	}
	
	/**
	 * Fills result with the generated report files and returns true on every path; failures are
	 * reported through result.setValid(false) and an error message, not through the return value.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		
		Projectile projectile = (Projectile)application.getData("Projectile");
		begin = parameters.dateValue("Start");
		end = parameters.dateValue("End");
		
		includePreviousMonth = parameters.booleanValue("IncludePreviousMonth");
		
		// includeAllWorkingTimes overrides includePreviousMonth: the flexible-time balance already
		// covers the time before the period, so walking the previous month as well would count it
		// twice.
		includeAllWorkingTimes = parameters.booleanValue("includeAllWorkingTimes");
		if (includeAllWorkingTimes) {
			includePreviousMonth = false;
		}
		
		// Determine units and employees.
		CollectionDocument units = CostCenterChart.getUnits(application, parameters);
		CollectionDocument employees = CostCenterChart.getEmployees(application, parameters, units, true);
		Collection unitMembers = null;
		
		// The Chart_Occupation customization decides whether the employee list is filtered; when
		// it is absent, the list from getEmployees is used as is.
		Document chartConfig = (Document)projectile.getCustomization("Chart_Occupation");
		if (chartConfig!=null) {
			
			// With AccessTeamMembers set, the members of every unit whose UnitManagers contains
			// the current user are gathered into unitMembers.
			if (chartConfig.hasValue("AccessTeamMembers") && chartConfig.booleanValue("AccessTeamMembers")) {
				
				Document user = (Document)projectile.getUser();
				if (user!=null) {
					Query query = new Query();
					query.setDocumentType("Unit"); // documentType of the unit
					// Access control is turned off so that units the user manages are found even
					// where the user lacks read access to them.
					query.setAccessControl(false);
					query.add("UnitManagers", "contains", new Value(new DocumentLink(user)));
					CollectionDocument empUnits = application.performQuery(query);
					
					unitMembers = new Collection(application);
					for (int i = 0; i < empUnits.getDocumentCount(); i++) {
						Collection members = empUnits.getDocument(i).collectionValue("UnitMembers");
						unitMembers.add(members, false, (byte) 1);
					}
				}
				
			}
			
			CollectionDocument filteredEmployees = new CollectionDocumentImpl(application);
			for (int i = 0; i < employees.getDocumentCount(); i++) {
				Document employee = employees.getDocument(i);
				
				boolean discardEmployee = false;
				
				// An employee is dropped only when team filtering is active, the employee's access
				// level is below 2, and the employee is not among the managed units' members; any
				// other employee is kept.
				if (unitMembers != null && (employee.getAccess() < 2)) {
					if (!(unitMembers.contains(new Value(new DocumentLink(employee))))) {
						discardEmployee = true;
					}
				}
				
				if (!discardEmployee) {
					filteredEmployees.addDocument(employee, (byte) 1);
				}
			}
			
			// The filtered list replaces employees, so both the report data and the footer loop
			// see only the kept employees.
			employees = new CollectionDocumentImpl(filteredEmployees);
		}
		
		
		CollectionDocument reportData = fillReportDocuments(employees);
		Document reportDefinitionDocument = null;
		ReportDefinition reportDefinition = getReportDefinition(getTemplateName());
		
		// When there is at least one line, the first one becomes the report definition's template;
		// with no lines, the definition keeps its own template.
		if (reportData.getDocumentCount() > 0) {
			Document line = (Document)reportData.getDocument(0);
			reportDefinition.setTemplate(line); // use the first line as template
		}
		
		// define output and output error
		byte format = Report.outputFormat(parameters.stringValue("Display"));
		// The first entry is the local output directory that the report files are written to; only
		// that entry is used below.
		String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
		String outputDirectory = fileNames[0]; // default paramater for the defined downloadable directory
		String downloadDirectory = fileNames[1];  // url parameter for the defined downloadable directory
		String urlBase = null;
		// The report's URL base comes from the servlet when running as one, otherwise from the
		// ApplicationURL system property, which becomes "null" as text when that property is
		// missing.
		if (application instanceof ServletApplication) {
			urlBase = ((ServletApplication)application).getServletURL();
		} else {
			urlBase = "" + application.getSystemProperty("ApplicationURL");
		}
		
		try {
			Report report = Report.createReport(reportDefinition, reportData, format, urlBase);
			TokenStream parameterInfo = new TokenStream();
			double holidays = 0;
			double sicknesses = 0;
			
			// The footer table has three columns: employee, holidays, sickness days, framed by a
			// blank row above the header and below the last employee.
			Table daysTable = new Table(3);
			parameterInfo.write(daysTable);
			
			parameterInfo.write(new SimpleCell(" "));
			parameterInfo.write(new SimpleCell(" "));
			parameterInfo.write(new SimpleCell(" "));
			
			parameterInfo.write(new SimpleCell(application.getCaption("Chart", "Employee")));
			parameterInfo.write(new SimpleCell(application.getCaption("Chart", "Holydays")));
			parameterInfo.write(new SimpleCell(application.getCaption("Chart", "Sickness Days")));
			
			for (int i = 0; i < employees.getDocumentCount(); i++) {
				Document employeeDoc = employees.getDocument(i);
				
				// Both counts run from the start of begin's year up to end, not only over the
				// chosen period.
				holidays = calculateAbsentDays("Holyday", employeeDoc, begin);
				sicknesses = calculateAbsentDays("Sickness", employeeDoc, begin);
				
				String employeeFirstName = "";
				if (!(employeeDoc.getValue("FirstName").isNull())) {
					employeeFirstName = employeeDoc.stringValue("FirstName") + " ";
				}
				
				String employeeLastName = "";
				if (!(employeeDoc.getValue("Name").isNull())) {
					employeeLastName = employeeDoc.stringValue("Name");
				}
				
				// A missing first name leaves just the last name, and a missing last name leaves
				// the first name with a trailing space.
				parameterInfo.write(new SimpleCell(employeeFirstName + employeeLastName));
				parameterInfo.write(new SimpleCell(StringUtils.printPrecision(holidays, 2)));
				parameterInfo.write(new SimpleCell(StringUtils.printPrecision(sicknesses, 2)));
			}
			
			parameterInfo.write(new SimpleCell(" "));
			parameterInfo.write(new SimpleCell(" "));
			parameterInfo.write(new SimpleCell(" "));
			
			parameterInfo.close(daysTable);
			
			// The default parameter info is written into the same stream after the days table, so
			// it appears below it.
			ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
			
			// Any existing report footer is evaluated and flushed after the table, and the
			// combined stream then replaces the footer.
			Block reportFooter = report.getReportFooter();
			if (reportFooter!=null) {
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
		
		return true;
	}
	
    /**
     * Registers the WorkingTimeChart document type with its eleven fields in the template
     * datastore, but only if no template of that type exists, so repeated calls do nothing.
     */
    public void createTemplate() {
        Document template = application.getTemplate(chartDocumentType);
        
        if (template == null) {
            try {
                DocumentHelper dh = new DocumentHelper();
                dh.put("DocumentType=WorkingTimeChart");
                
                dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=1");
                dh.put("FieldName=Day IsKey=0 Type=STRING Descriptive=0");
                dh.put("FieldName=Status IsKey=0 Type=STRING Descriptive=0");
                dh.put("FieldName=Begin IsKey=0 Type=STRING Descriptive=0");
                dh.put("FieldName=End IsKey=0 Type=STRING Descriptive=0");
                dh.put("FieldName=Hours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                dh.put("FieldName=Breaks IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                dh.put("FieldName=NetHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                dh.put("FieldName=DebitHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                dh.put("FieldName=DiffDay IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                dh.put("FieldName=DiffMonth IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                
                template = dh.getDocument(application);
                // The template is bound to the template datastore before it is stored there.
                template.setDatastore(application.getCurrentDatastore().getTemplateDatastore().getDatastore());
                application.getCurrentDatastore().getTemplateDatastore().put(chartDocumentType, template);
            } catch (DuplicateValueException ex) {
                application.log(ex);
            }
        }
    }
	
	/**
	 * Returns the report lines for all employees in order: an optional name header, one line per
	 * working-time entry or per day without entries, and an empty separator line after each
	 * employee.
	 */
	protected CollectionDocument fillReportDocuments(CollectionDocument employees) {
		CollectionDocument result = new CollectionDocumentImpl(application);

		/* max. date of end should not be in the future */
		DateTime endDateTime = end;
		// A compare result of 1 means end lies after now, so the day loop stops at the current
		// moment instead of running into the future.
		if ((end.compare(new Value(application.now(), (byte) 4).dateTimeValue())) == 1) {
			endDateTime = new Value(application.now(), (byte) 4).dateTimeValue();
		}
		
		// get holydays for the given period
		Query queryHolydays = new Query();
		queryHolydays.setDocumentType("Holyday"); //documentType of the search
		queryHolydays.add(Query.exp("DateBegin", ">=", new Value(begin)));
		queryHolydays.add(Query.exp("DateBegin", "<=", new Value(endDateTime)));
		CollectionDocument resultQueryHolydays = application.performQuery(queryHolydays);
		
		// Holidays are keyed by the string form of DateBegin, and a later holiday with the same
		// key replaces the earlier one.
		Hashtable resultHolydays = new Hashtable(resultQueryHolydays.getDocumentCount());
		for (int resultQueryHolydayIndex = 0; resultQueryHolydayIndex < resultQueryHolydays.getDocumentCount(); resultQueryHolydayIndex++) {
			Document resultHolyday = resultQueryHolydays.getDocument(resultQueryHolydayIndex);
			String resultHolydayKey = resultHolyday.getValue("DateBegin").toString();
			resultHolydays.put(resultHolydayKey, resultHolyday);
		}
		
		for (int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++) {
			Document employee = employees.getDocument(employeeIndex);
			Employee employeeUtil = projectile.createEmployee(employee);
			
			// period begining
			DateTime beginDateTime = begin;
			if (!(employee.getValue("DateHired").isNull())) {
				// A hire date later than begin moves the start to the hire date; an earlier hire
				// date leaves begin unchanged.
				if (begin.compare(employee.dateTimeValue("DateHired")) < 0) {
					beginDateTime = employee.dateTimeValue("DateHired");
				}
			} else if (!(employee.getValue("Contracts").isNull())) {
				Collection contractsCollection = new Collection(employee.collectionValue("Contracts"));
				for (int contractIndex = 0; contractIndex < contractsCollection.size(); contractIndex++) {
					DocumentLink contractLink = contractsCollection.get(contractIndex).documentLinkValue();
					// Contracts are loaded without access control; a contract that fails to load
					// is passed to handleException and skipped.
					contractLink.setAccessControl(false);
					
					Document employeeContractDoc = null;
					try {
						employeeContractDoc = application.getDocument(contractLink);
					} catch (AccessException ex) {
						application.handleException(ex);
					} catch (DatastoreException ex) {
						application.handleException(ex);
					}
					
					if (employeeContractDoc != null) {
						Value contractBeginDate = new Value(employeeContractDoc.getValue("ContractBegin"));
						
						// The two branches choose the earliest contract begin that lies after
						// begin. For example, with begin on 1 March and contracts beginning on 20
						// March and then 10 March, the first moves the start to 20 March and the
						// second moves it back to 10 March. A contract beginning before begin
						// changes nothing.
						if (beginDateTime.compare(contractBeginDate.dateTimeValue()) < 0 && beginDateTime == begin) {
							beginDateTime = employeeContractDoc.dateTimeValue("ContractBegin");
						} else if (beginDateTime.compare(employeeContractDoc.dateTimeValue("ContractBegin")) > 0 && begin.compare(employeeContractDoc.dateTimeValue("ContractBegin")) < 0) {
							beginDateTime = employeeContractDoc.dateTimeValue("ContractBegin");
						}
					}
				}
			}
			
			// key figures on the calculte day end
			double diffMonthValue = 0;
			// startDate is day 1 of the start month, or of the month before it when
			// includePreviousMonth is set. With a start of 15 March, days from 1 March to 14 March
			// only feed the balance; with the flag set, the range begins at 1 February.
			int beginMonth = beginDateTime.get(2); // month
			int beginYear = beginDateTime.get(1); // year
			if (includePreviousMonth) {
				beginMonth--;
			}
			DateTime startDate = new DateTime(beginYear, beginMonth, 1, 0, 0, 0, 0);
			
			// collect the working times of the period
			CollectionDocument resultQueryWorkingTime = new CollectionDocumentImpl(application);
			// Time trackings from all of the employee's jobs are merged and then filtered by date
			// in memory, while the WorkingTime branch runs a datastore query for this one
			// employee.
			if (projectTimeIsWorkingTime) {
				
				CollectionDocument jobs = employeeUtil.getJobs(true);
				CollectionDocument timeTrackings = new CollectionDocumentImpl(application);
				for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {
					Job jobUtil = new Job(jobs.getDocument(jobIndex));
					timeTrackings.add(jobUtil.getTimeTrackings(), true);
				}
				Query query = new Query();
				query.add(Query.exp("Date", ">=", new Value(startDate)));
				query.add(Query.exp("Date", "<=", new Value(end)));
				resultQueryWorkingTime = timeTrackings.filterDocuments(query);
			} else {
				Query query = new Query();
				query.setDocumentType("WorkingTime"); //documentType of the search
				query.add(Query.exp("Employee", "->", new Value(new DocumentLink(employee))));
				query.add(Query.exp("Date", ">=", new Value(startDate)));
				query.add(Query.exp("Date", "<=", new Value(end)));
				resultQueryWorkingTime = application.performQuery(query);
			}
			
			// group the working times by date
			int resultQueryWorkingTimeCount = resultQueryWorkingTime.getDocumentCount();
			// Entries are grouped by the date string of their Date field, which is the same key
			// the day loop builds with getDateString.
			Hashtable resultWorkingTimeDays = new Hashtable(resultQueryWorkingTimeCount);
			for (int resultWorkingTimeIndex = 0; resultWorkingTimeIndex < resultQueryWorkingTimeCount; resultWorkingTimeIndex++) {
				Document workingTimeDocument = resultQueryWorkingTime.getDocument(resultWorkingTimeIndex);
				String workingTimeDate = workingTimeDocument.dateValue("Date").getDateString();
				
				CollectionDocument workingTime = new CollectionDocumentImpl(application);
				if (resultWorkingTimeDays.containsKey(workingTimeDate)) {
					workingTime = (CollectionDocument)resultWorkingTimeDays.get(workingTimeDate);
				}
				workingTime.addDocument(workingTimeDocument);
				resultWorkingTimeDays.put(workingTimeDate, workingTime);
			}
			
			// get flexible time and time credits
			if (includeAllWorkingTimes) {
				// The balance is taken at startDate, the first day the loop walks.
				DateTime endCalculateDate = startDate;
				
				double time = employee.doubleValue("FlexibleTime");
				
				if (!(employee.getValue("DateEntryFlexibleTime").isNull())) {
					DateTime lastBooking = employee.dateTimeValue("DateEntryFlexibleTime");
					// A stored FlexibleTime booked on or after startDate is ignored, because it
					// would already include days the loop adds again.
					if (lastBooking.compare(endCalculateDate) >= 0) {
						time = 0.0;
					}
				}
				
				try {
					// Without a union contract at startDate the balance is zero; otherwise each
					// Amount from calculateFlexibleTime is added to it.
					if (!employeeUtil.isUnionContract(endCalculateDate)) {
						time = 0.0;
					} else {
						Vector timeAccountChanges = employeeUtil.calculateFlexibleTime(endCalculateDate, true);
						for (int i = 0; i < timeAccountChanges.size(); i++ ) {
							Document timeAccountChange = (Document)timeAccountChanges.elementAt(i);
							time += timeAccountChange.doubleValue("Amount");
						}
					}
				} catch (InvalidDateException ex) {
					application.handleException(ex);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				}
				
				diffMonthValue += time;
			}
			
			// iterate over the specific days
			DateTime currentDate = startDate;
			while (currentDate.compare(endDateTime) <= 0) {
				// breaksValue and netHoursValue start at zero for each day and sum over all of
				// that day's entries.
				double breaksValue = 0.0;
				double netHoursValue = 0.0;
				String workingTimeKey = currentDate.getDateString();
				
				CollectionDocument resultWorkingTime = new CollectionDocumentImpl(application);

				if (resultWorkingTimeDays.containsKey(workingTimeKey)) {
					CollectionDocument resultWorkingTimeDay = (CollectionDocument)resultWorkingTimeDays.get(workingTimeKey);
					
					// Several entries on one day are ordered by the start of their first period,
					// and entries with the same start keep their original order.
					if (resultWorkingTimeDay.getDocumentCount() > 1) {
						TreeMap sortedResultWorkingTimeDay = new TreeMap();
						for (int resultWorkingTimeDayIndex = 0; resultWorkingTimeDayIndex < resultWorkingTimeDay.getDocumentCount(); resultWorkingTimeDayIndex++) {
							Document workingTime = (Document)resultWorkingTimeDay.getDocument(resultWorkingTimeDayIndex);
							DateTime workingTimeStartDate = new DateTime();

							if (projectTimeIsWorkingTime) {
								TimeTracking workingTimeUtil = new TimeTracking(workingTime);
								workingTimeStartDate = workingTimeUtil.getDependentPeriod(0).getStart();
							} else {
								WorkingTime workingTimeUtil = new WorkingTime(workingTime);
								workingTimeStartDate = workingTimeUtil.getDependentPeriod(0).getStart();
							}
							
							if (workingTimeStartDate != null) {
								putSorted(sortedResultWorkingTimeDay, workingTimeStartDate, workingTime);
							} else {
								// if no dependend periods, should put at the end of the periods
								workingTimeStartDate = new DateTime(currentDate);
								workingTimeStartDate.add(11, 24); // hour of day
								putSorted(sortedResultWorkingTimeDay, workingTimeStartDate, workingTime);
							}
						}
						
						Iterator iterator = sortedResultWorkingTimeDay.values().iterator();
						while (iterator.hasNext()) {
							Vector sameStart = (Vector)iterator.next();
							for (int sameStartIndex = 0; sameStartIndex < sameStart.size(); sameStartIndex++) {
								resultWorkingTime.addDocument((Document)sameStart.elementAt(sameStartIndex));
							}
						}
					}
					
					// A single entry is taken as is, with no sorting.
					if (resultWorkingTimeDay.getDocumentCount() == 1) {
						resultWorkingTime.addDocument(resultWorkingTimeDay.getDocument(0));
					}
					
				}
				
				// Days before the period start only add net minus debit to the month carry. The
				// loop below keeps each entry's Time or Duration, and a null Duration counts as
				// zero.
				if (currentDate.compare(beginDateTime) < 0) {
					// Before beginDateTime no lines are written, and each day only adds its net
					// hours minus its expected hours to diffMonthValue.
					double debitHours = 0;
					try {
						debitHours = employeeUtil.getEstimatedWorkingTime(currentDate);
					} catch (DatastoreException ex) {
						application.handleException(ex);
					}
					
					double netHours = 0.0;
					if (resultWorkingTime.getDocumentCount() > 0) {
						for (int workingTimeIndex = 0; workingTimeIndex < resultWorkingTime.getDocumentCount(); workingTimeIndex++) {
							Document workingTime = resultWorkingTime.getDocument(workingTimeIndex);

							if (projectTimeIsWorkingTime) {
								netHours = workingTime.doubleValue("Time");
							} else {
								if (!(workingTime.getValue("Duration").isNull())) {
									netHours = workingTime.doubleValue("Duration");
								} else {
									netHours = 0.0;
								}
							}
							
							netHoursValue += netHours;
						}
					}
					
					double diffDay = netHoursValue - debitHours;
					diffMonthValue += diffDay;
				} else {
					String dayString = "";
					// Day-of-week values 1 to 7 map to Sunday through Saturday, and that English
					// name is the key for the short weekday caption.
					int dayOfWeek = currentDate.get(7); // day of week
					switch (dayOfWeek) {
						case 1: dayString = "Sunday";
								break;
						case 2: dayString = "Monday";
								break;
						case 3: dayString = "Tuesday";
								break;
						case 4: dayString = "Wednesday";
								break;
						case 5: dayString = "Thursday";
								break;
						case 6: dayString = "Friday";
								break;
						case 7: dayString = "Saturday";
								break;
						default: dayString = "unknown day";
								break;
					}
					
					String dayValue = application.getCaption("ShortWeekdayName", dayString);
					
					// A name header line is written only when the report covers more than one
					// employee, and only on the day that equals beginDateTime.
					if (employees.getDocumentCount() > 1 && currentDate.compare(beginDateTime) == 0) {
						Document employeeLine = (Document)application.create("WorkingTimeChart");
						
						String employeeFirstName = "";
						if (!(employee.getValue("FirstName").isNull())) {
							employeeFirstName = employee.stringValue("FirstName") + " ";
						}
						
						String employeeLastName = "";
						if (!(employee.getValue("Name").isNull())) {
							employeeLastName = employee.stringValue("Name");
						}
						
						String employeeName = employeeFirstName + "" + employeeLastName + ":";
						
						employeeLine.setValue("Status", new Value(employeeName));
						result.addDocument(employeeLine);
					}
					
					if (resultWorkingTime.getDocumentCount() > 0) {
						for (int workingTimeIndex = 0; workingTimeIndex < resultWorkingTime.getDocumentCount(); workingTimeIndex++) {
							Document line = (Document)application.create("WorkingTimeChart");
							Document workingTime = resultWorkingTime.getDocument(workingTimeIndex);
							int periodCount = 0;
							
							if (projectTimeIsWorkingTime) {
								TimeTracking workingTimeUtil = new TimeTracking(workingTime);
								periodCount = workingTimeUtil.getPeriodCount();
							} else {
								WorkingTime workingTimeUtil = new WorkingTime(workingTime);
								periodCount = workingTimeUtil.getPeriodCount();
							}
							// Date and Day go on the first line of the day only, so later entries
							// of the same day show a blank date.
							if (workingTimeIndex == 0) {
								line.setValue("Date", new Value(currentDate));
								line.setValue("Day", new Value(dayValue));
							}
							
							String statusValue = "";

							if (projectTimeIsWorkingTime) {
								statusValue = application.getCaption("Value.Presence", "Present");
							} else {
								if (!(workingTime.getValue("Presence").isNull())) {
									statusValue = application.getCaption("Value.Presence", workingTime.stringValue("Presence"));
								}
							}
							line.setValue("Status", new Value(statusValue));
							
							// debit hours, only for the last working time of the day
							double debitHoursValue = 0;
							// Expected hours are looked up once per day, on the day's last entry,
							// and the day totals are written on that line.
							if (workingTimeIndex == resultWorkingTime.getDocumentCount() - 1) {
								try {
									debitHoursValue = employeeUtil.getEstimatedWorkingTime(currentDate);
								} catch (DatastoreException ex) {
									application.handleException(ex);
								}
								
								line.setValue("DebitHours", new Value(debitHoursValue));
							}
							
							// begin 
							DateTime beginDate = null;
							int beginHours = 0;
							int beginMinutes = 0;
							String beginValue = "";
							
							if (periodCount > 0) {
								if (projectTimeIsWorkingTime) {
									TimeTracking workingTimeUtil = new TimeTracking(workingTime);
									beginDate = workingTimeUtil.getDependentPeriod(0).getStart();
								} else {
									WorkingTime workingTimeUtil = new WorkingTime(workingTime);
									beginDate = workingTimeUtil.getDependentPeriod(0).getStart();
								}

								if (beginDate != null) {
									beginHours = beginDate.get(11); // hour of day
									beginMinutes = beginDate.get(12); // minute
									
									// Hours and minutes below 10 get a leading zero each, so 9
									// hours and 5 minutes gives "09:05" and 14 hours and 7 minutes
									// gives "14:07".
									if (beginHours < 10 && beginMinutes < 10) {
										beginValue = "0" + beginHours + ":0" + beginMinutes;
									} else if (beginHours < 10) {
										beginValue = "0" + beginHours + ":" + beginMinutes;
									} else if (beginMinutes < 10) {
										beginValue = beginHours + ":0" + beginMinutes;
									} else {
										beginValue = beginHours + ":" + beginMinutes;
									}
								}
							}
							
							if (beginDate != null) {
								line.setValue("Begin", new Value(beginValue));
							}
							
							// end 
							DateTime endDate = null;
							int endHours = 0;
							int endMinutes = 0;
							String endValue = "";
							
							if (periodCount > 0) {
								if (projectTimeIsWorkingTime) {
									TimeTracking workingTimeUtil = new TimeTracking(workingTime);
									// The end is taken from the last period, so the span runs from
									// the first period's start to the last period's end and
									// includes any breaks.
									endDate = workingTimeUtil.getDependentPeriod(periodCount - 1).getEnd();
								} else {
									WorkingTime workingTimeUtil = new WorkingTime(workingTime);
									endDate = workingTimeUtil.getDependentPeriod(periodCount - 1).getEnd();
								}
								
								if (endDate != null) {
									endHours = endDate.get(11); // hour of day
									endMinutes = endDate.get(12); // minute
									
									if (endHours < 10 && endMinutes < 10) {
										endValue = "0" + endHours + ":0" + endMinutes;
									} else if (endHours < 10) {
										endValue = "0" + endHours + ":" + endMinutes;
									} else if (endMinutes < 10) {
										endValue = endHours + ":0" + endMinutes;
									} else {
										endValue = endHours + ":" + endMinutes;
									}
								}
								
							}
							
							if (endDate != null) {
								line.setValue("End", new Value(endValue));
							}
							
							// hours
							double hoursValue = 0.0;
							
							// Hours is the clock difference with minutes borrowed from the hours.
							// For example, 08:45 to 12:30 gives hours 4 and minutes -15, which
							// becomes 3 hours 45 minutes, or 3.75. The date part is not used.
							if (periodCount > 0) {
								int hours = (endHours - beginHours)*1;
								int minutes = (endMinutes - beginMinutes);
								
								if (minutes < 0) {
									minutes += 60;
									hours--;
								}
								
								hoursValue = (hours + (minutes/60.0));
							}
							
							if (projectTimeIsWorkingTime) {
								if (endDate!=null && beginDate!=null) {
									line.setValue("Hours", new Value(hoursValue));
								} else {
									// For a time tracking without a start or end, Time counts
									// toward net hours, but no Hours value is written on the line.
									hoursValue = workingTime.doubleValue("Time");
								}
							} else {
								
								// For a WorkingTime, a missing start or end falls back to the
								// stored Duration.
								if (endDate==null || beginDate==null) {
									hoursValue = workingTime.doubleValue("Duration");
								}
	
								// A SpareTimeCompensation entry shows its hours as a negative
								// value and adds nothing to net hours, so the day's balance drops
								// by the full expected hours.
								if (workingTime.stringValue("Presence").equals("SpareTimeCompensation")) {
									line.setValue("Hours", new Value(-hoursValue));
									hoursValue = 0;
								} else {
									line.setValue("Hours", new Value(hoursValue));
								}
								
							}
							
							// time breaks
							DateTime[] periodsBegin = new DateTime[periodCount];
							DateTime[] periodsEnd = new DateTime[periodCount];
							if (periodCount > 0) {
								periodsBegin[0] = null;
								periodsEnd[0] = null;
							}
							
							double breakInHours = 0.0;
							double breaksInHours = 0.0;
	
							// Each period's start and end are collected so that the gaps between
							// consecutive periods can be measured below.
							for (int periodIndex = 0; periodIndex < periodCount; periodIndex++) {
								
								if (projectTimeIsWorkingTime) {
									TimeTracking workingTimeUtil = new TimeTracking(workingTime);
									periodsBegin[periodIndex] = workingTimeUtil.getDependentPeriod(periodIndex).getStart();
									periodsEnd[periodIndex] = workingTimeUtil.getDependentPeriod(periodIndex).getEnd();
								} else {
									WorkingTime workingTimeUtil = new WorkingTime(workingTime);
									periodsBegin[periodIndex] = workingTimeUtil.getDependentPeriod(periodIndex).getStart();
									periodsEnd[periodIndex] = workingTimeUtil.getDependentPeriod(periodIndex).getEnd();
								}
								
							}
							
							for (int periodIndex = 0; periodIndex < (periodCount - 1); periodIndex++ ) {
								// A break is the gap between one period's end and the next
								// period's start. For example, 12:00 to 12:30 is 1,800,000 ms, or
								// 0.5 hours. A gap without its end or start counts as no break.
								if (periodsEnd[periodIndex] == null || periodsBegin[periodIndex + 1] == null) continue;
								long breakInMsecs = periodsBegin[periodIndex + 1].getTime().getTime() - periodsEnd[periodIndex].getTime().getTime(); 
								breakInHours = ((breakInMsecs / 1000.0) / 3600.0);
								breaksInHours += breakInHours;
							}
							
							// Breaks count only the gaps inside one entry; the time between two
							// separate entries of the same day is not counted as a break.
							breaksValue += breaksInHours;
		
							if (workingTimeIndex == resultWorkingTime.getDocumentCount() - 1) {
								line.setValue("Breaks", new Value(breaksValue));
							}
							
							// net hours
							netHoursValue += hoursValue;
							
							if (workingTimeIndex == resultWorkingTime.getDocumentCount() - 1) {
								// NetHours is the sum of the day's hours minus its breaks. For
								// example, 08:00 to 17:00 with one gap from 12:00 to 12:30 gives 9
								// minus 0.5, which is 8.5.
								line.setValue("NetHours", new Value(netHoursValue - breaksValue));
							}
							
							// diff day
							double diffDayValue = 0.0;
							
							if (workingTimeIndex == resultWorkingTime.getDocumentCount() - 1) {
								// DiffDay subtracts the day's expected hours and breaks from its
								// hours. With 8.5 net hours and 8 expected hours, the result is
								// 0.5, and the running DiffMonth rises by 0.5.
								diffDayValue = netHoursValue - debitHoursValue - breaksValue;
								line.setValue("DiffDay", new Value(diffDayValue));
							}

							// diff month
							if (workingTimeIndex == resultWorkingTime.getDocumentCount() - 1) {
								diffMonthValue += diffDayValue;
								line.setValue("DiffMonth", new Value(diffMonthValue));
							}
							
							result.addDocument(line);
						}
						
					} else {
						
						// A day with no entries gets a single line that carries its expected
						// hours.
						Document line = (Document)application.create("WorkingTimeChart");
						
						double debitHoursValue = 0.0;
						try {
							debitHoursValue = employeeUtil.getEstimatedWorkingTime(currentDate);
						} catch (DatastoreException ex) {
							application.handleException(ex);
						}
						line.setValue("DebitHours", new Value(debitHoursValue));
						
						// Only days with expected hours above zero change the balance: net hours
						// are zero here, so DiffDay is the negative of the expected hours.
						if (debitHoursValue > 0) {
							double diffDayValue = netHoursValue - debitHoursValue;
							diffMonthValue += diffDayValue;
							
							line.setValue("NetHours", new Value(netHoursValue));
							line.setValue("DiffDay", new Value(diffDayValue));
							line.setValue("DiffMonth", new Value(diffMonthValue));
						}
						
						// status
						String statusValue = "";
						// The status is the holiday's Description when a holiday is stored for
						// that date; otherwise it is Away on a day with expected hours, and Free
						// on any other day.
						if (resultHolydays.containsKey(currentDate.getDateString())) {
							Document resultHolyday = (Document)resultHolydays.get(currentDate.getDateString());
							statusValue = resultHolyday.stringValue("Description");
						} else if (debitHoursValue > 0) {
							statusValue = application.getCaption("Chart", "Away");
						} else {
							statusValue = application.getCaption("Chart", "Free");
						}
						line.setValue("Status", new Value(statusValue));
						
						// date
						line.setValue("Date", new Value(currentDate));
						line.setValue("Day", new Value(dayValue));
						
						result.addDocument(line);
					}
					
				}
				// Advances currentDate by one day; the loop ends once it passes endDateTime.
				currentDate.add(5, 1); // next day
			}

			// set line for the new employee
			Document line = (Document)application.create("WorkingTimeChart");
			result.addDocument(line);
		}
		return result;
	}
	
	/**
	 * Adds document to the list stored under key, creating the list on first use, so that
	 * documents with equal start times are all kept in insertion order.
	 */
	private static void putSorted(TreeMap map, DateTime key, Document document) {
		Vector documents = (Vector)map.get(key);
		if (documents == null) {
			documents = new Vector();
			map.put(key, documents);
		}
		documents.addElement(document);
	}
	
	/**
	 * Returns absent days of the given Presence type as total Duration divided by the average
	 * expected hours per matching entry. For example, three entries of 8 hours each with expected
	 * hours of 8, 8 and 4 give 24 divided by 20/3, which is 3.6 days. The range runs from the
	 * start of beginDate's year to the field end, which evaluate must set first.
	 */
	public double calculateAbsentDays(String type, Document employee, DateTime beginDate) {
		// Built from beginDate's year with a month argument of 0 and day 1.
		DateTime beginYear = new DateTime(beginDate.get(1), 0, 1, 0, 0, 0, 0);
		Query q = new Query();
		q.setDocumentType("WorkingTime");
		q.setAccessControl(false);
		q.add(Query.exp("Employee", "->", new Value(new DocumentLink(employee))));
		q.add(Query.exp("Date", ">=", new Value(beginYear)));
		q.add(Query.exp("Date", "<=", new Value(end)));
		q.add(Query.exp("Presence", "==", new Value(type)));
		CollectionDocument days = application.performQuery(q);
		Employee employeeUtil = new Employee(employee);
		double amount = 0;
		double debitHours = 0;
		for (int dayIndex = 0; dayIndex < days.getDocumentCount(); dayIndex++) {
			Document day = days.getDocument(dayIndex);
			// If the expected-hours lookup fails, that entry adds nothing to either sum, but it
			// still counts in the divisor below.
			try {
				debitHours += employeeUtil.getEstimatedWorkingTime(day.dateTimeValue("Date"));
				amount += day.doubleValue("Duration");
			} catch (DatastoreException ex) {
				application.handleException(ex);
			}
		}
		
		// With no matches, or with zero total expected hours, the result is 0 instead of a
		// division by zero.
		if (debitHours == 0 || days.getDocumentCount() == 0) {
			return 0;
		} else {
			debitHours = debitHours / days.getDocumentCount();
		}
		
		return amount / debitHours;
	}
	
    /**
     * Registers employee chart.
     */
    public void registerChart() {
        // Registers this class under the EmployeeChart group with the
        // PerformReport_WorkingTimeChart name.
        ChartRegistry.registerChart("EmployeeChart", "PerformReport_WorkingTimeChart", this.getClass());
    }

    public byte getType() {
        return 2;
    }
    
    /**
     * Names the report definition that evaluate loads and the document type of the lines it fills.
     */
    public String getTemplateName() {
        return "WorkingTimeChart";
    }
    
    /**
     * Returns a single empty WorkingTimeChart line as the sample data for the report.
     */
    public Document[] createReportSamples() {
        Document[] samples = new Document[1];
        samples[0] = (Document)application.create("WorkingTimeChart");
        return samples;
    }
}
