package de.norvovex.charts.projectCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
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
import com.infodesire.v20.util.SimpleCompoundKey;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.employeeCharts.ProjectEffortFilter;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.ProjectEffortUtils;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.pricing.JobPricing;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * <h1>ProjectEffortUnitSum</h1>
 * 
 * Contains the totals of all external, internal and misc. achievements of all
 * employees per unit, together with the totals per unit and overall. The
 * achievements are calculated either as effort or as price.
 *
 */
public class ProjectEffortUnitSum extends AbstractReportBasedChart {

	/**
	 * Chart document type
	 */
	private static final String chartDocumentType = "ProjectEffortUnitSum";

	/**
	 * Creates a chart.
	 */
	public ProjectEffortUnitSum() {
	}

	/**
	 * Creates a chart and registers its document template.
	 * 
	 * @param app
	 *            application.
	 */
	public ProjectEffortUnitSum(final Application app) {
		// The template is registered on construction so that later
		// application.create("ProjectEffortUnitSum") calls can build report lines of this document
		// type.
		super(app, chartDocumentType);
		createTemplate();
	}

	/**
	 * Register the needed document templates.
	 */
	public void createTemplate() {
		// A DuplicateValueException from building or adding the template is only logged, so
		// construction still completes.
		try {
			DocumentHelper dh = new DocumentHelper();
			// This type name must match chartDocumentType and every
			// application.create("ProjectEffortUnitSum") call below; renaming one alone breaks
			// line creation.
			dh.put("DocumentType=" + chartDocumentType);
			dh.put("FieldName=Name IsKey=0 Type=STRING Descriptive=0 "
					+ "CaptionsCategory=Value.EffortType");
			dh.put("FieldName=Unit IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Unit "
					+ "Descriptive=0");
			dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee "
					+ "Descriptive=0");
			// The raw effort fields are hidden and the Percent fields are shown. In modes other
			// than Percent, the Percent fields receive the raw values, so the visible columns then
			// show hours or prices.
			dh.put("FieldName=ExternalEffort IsKey=0 Type=FLOAT Precision=2 "
					+ "Descriptive=0 Visible=0");
			dh.put("FieldName=InternalEffort IsKey=0 Type=FLOAT Precision=2 "
					+ "Descriptive=0 Visible=0");
			dh.put("FieldName=MiscEffort IsKey=0 Type=FLOAT Precision=2 "
					+ "Descriptive=0 Visible=0");
			dh.put("FieldName=ExternalEffortPercent IsKey=0 Type=FLOAT "
					+ "Precision=2 Descriptive=0");
			dh.put("FieldName=InternalEffortPercent IsKey=0 Type=FLOAT "
					+ "Precision=2 Descriptive=0");
			dh.put("FieldName=MiscEffortPercent IsKey=0 Type=FLOAT Precision=2 "
					+ "Descriptive=0");
			dh.put("FieldName=TotalSum IsKey=0 Type=FLOAT Precision=2 "
					+ "Descriptive=0");
			Document template = dh.getDocument(application);
			application.getCurrentDatastore().getTemplateContainer()
					.add(createChartTemplate(template));

		} catch (DuplicateValueException ex) {
			application.log(ex);
		}
	}

	/**
	 * Creates the chart result document.
	 * 
	 * @param parameters
	 *            The parameters document.
	 * @param result
	 *            The result document.
	 * @return true
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		ChartInputDataFilter filter = new ChartInputDataFilter(application,
				new ProjectEffortFilter(application),
				Fullname.fullname("./config/charts/Empty.xml"));

		Hashtable data = filter.getSourceData(parameters);

		DateTime begin = new DateTime();
		if (!parameters.getValue("Start").isNull()) {
			begin = parameters.dateValue("Start");
		}
		// The start is moved to the first of its month, e.g. 17 March becomes 1 March. Without a
		// Start parameter, the first of the current month is used.
		begin.set(Calendar.DAY_OF_MONTH, 1);

		// if end date not set, set it to today
		DateTime end = new DateTime();
		if (!parameters.getValue("End").isNull()) {
			end = parameters.dateValue("End");
		}
		// move the end to the last day of its month
		end.add(Calendar.MONTH, 1);
		// Example: 31 Jan plus one month clamps to 28 Feb, day 1 gives 1 Feb, minus one day gives
		// 31 Jan. Example: 17 Feb gives 17 Mar, then 1 Mar, then 28 or 29 Feb.
		end.set(Calendar.DAY_OF_MONTH, 1);
		end.add(Calendar.DAY_OF_MONTH, -1);

		// Create a collection document with all employees
		CollectionDocument employees = ProjectEffortUtils
				.getEmployees(parameters);

		CollectionDocument projects = (CollectionDocument) data.get("Project");

		// Employees may be null here; they are then passed on unsorted.
		if (employees != null) {
			employees.sort(application.getDescriptiveSorting());
		}

		// select type
		String effortType = "Percent";
		// "Price" sums costs instead of hours. "Percent" turns the sums into shares. Any other
		// value keeps the hour sums and skips the percentage step.
		if (parameters.hasValue("EffortType")
				&& !parameters.getValue("EffortType").isNull()) {
			effortType = parameters.stringValue("EffortType");
		}

		// actual, billed or assessable hours
		String hoursType = "ActualHours";
		// A value other than ActualHours, BilledHours or AssessableHours skips both accumulation
		// branches, so every line keeps zero efforts.
		if (parameters.hasValue("HoursType")
				&& !parameters.getValue("HoursType").isNull()) {
			hoursType = parameters.stringValue("HoursType");
		}

		// Create a collection document with all report lines
		CollectionDocument reportData = fillReportDocuments(projects, employees,
				begin, end, effortType, hoursType);

		// Get report definition
		ReportDefinition reportDefinition = getReportDefinition(
				chartDocumentType, parameters);

		// set the main document template
		if (reportData.getDocumentCount() > 0) {
			Document line = reportData.getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if (template == null) {
				template = this.createChartTemplate(line);
			}
			reportDefinition.setTemplate(template);
		}

		// determine the display mode
		OutputFormat format = OutputFormat.DEFAULT;
		try {
			if (!parameters.getValue("Display").isNull()) {
				format = OutputFormat.forName(parameters.stringValue("Display"));
				// A CHART display request is rendered with the DEFAULT report output.
				if (format == OutputFormat.CHART) {
					format = OutputFormat.DEFAULT;
				}
			}
		} catch (ClassNotFoundException ex) {
			// An unknown display name falls back to DEFAULT instead of failing the chart.
			application.log(ex);
			format = OutputFormat.DEFAULT;
		}

		// set the ouput directory
		String[] fileNames = application.getDownloadableDirectories("./charts",
				"$charts", true);
		String outputDirectory = fileNames[0];

		// base url for the generated report
		String urlBase = null;
		if (application instanceof ServletApplication) {
			urlBase = ((ServletApplication) application).getServletURL();
		} else {
			// String concatenation always yields a String; an absent property becomes the text
			// "null".
			urlBase = "" + application.getSystemProperty("ApplicationURL");
		}

		try {
			// Generate the report.
			Report report = Report.createReport(reportDefinition, reportData,
					format, urlBase, parameters);

			TokenStream parameterInfo = new TokenStream();

			ChartUtils.createDefaultParameterInfo(this)
					.format(application, parameterInfo);

			// set report footer with parameter info

			Block reportFooter = report.getReportFooter();

			if (reportFooter != null) {
				// The existing footer is flushed after the parameter info, so the parameter info
				// comes first in the replacement footer.
				reportFooter.evaluate(null).flush(parameterInfo);
			}

			report.setReportFooter(parameterInfo);

			result.addFiles(report.generate(outputDirectory));

		} catch (ParseException ex) {
			// Each failure is logged and marks the result invalid; evaluate still returns true.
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

		// Callers must check result validity, since the return value is true even after a failure.
		return true;
	}

	/**
	 * 
	 * Returns a collection document with all needed datas. Needed Datas: Unit,
	 * Employees, ExternalEffort, InternalEffort, MiscEffort
	 * 
	 * 
	 * @param projects
	 *            collection document of projects
	 * @param employees
	 *            collection document of employees
	 * @param begin
	 *            of timeframe
	 * @param end
	 *            of timeframe
	 * @param effortType
	 *            Percent, Price or another effort type
	 * @param hoursType
	 *            ActualHours, BilledHours or AssessableHours
	 * @return a collection document with all needed values
	 */
	protected CollectionDocument fillReportDocuments(
			CollectionDocument projects, CollectionDocument employees,
			DateTime begin, DateTime end, String effortType,
			String hoursType) {

		CollectionDocument result = new CollectionDocumentImpl(application,
				false);

		ProjectEffortUtils effort = new ProjectEffortUtils(begin, end, projects,
				employees, application, false, true, true, hoursType);

		// Each key is compound: entry 1 is the employee link and entry 3 the effort type string.
		// "external" and "internal" are matched; every other type counts as misc.
		Set keyset = effort.getKeySet();

		// lines of the employees, keyed by the employee link
		Map employeeLinesMap = new HashMap();

		// Map to save the jobs and their prices
		// Is filled out with the first time an job will be read,
		// and only used to save the needed loop of every time
		// tracking over the expencive pricing method
		Map<Value, Value> jobPricesMap = new HashMap<Value, Value>();

		List relevantEmployees = effort.getRelevantEmployees();

		// Fill out the map with all the employees
		// and initizialize the values
		for (int e = 0; e < relevantEmployees.size(); e++) {
			Document employeeDoc = (Document) relevantEmployees.get(e);
			ValueList units = employeeDoc.collectionValue("Unit");
			// The unit is MainUnit if set, else the first Unit entry, else the Value built from
			// (byte) 8.
			Value unitValue = new Value((byte) 8);
			if (!employeeDoc.getValue("MainUnit").isNull()) {
				unitValue = employeeDoc.getValue("MainUnit");
			} else if (units.size() > 0) {
				unitValue = units.get(0);
			}
			// Later lookups use scc.getKey(1) from the effort keys. They hit only when that entry
			// equals this Value; otherwise a fresh line is created.
			SimpleCompoundKey scc = new SimpleCompoundKey(
					new Value(employeeDoc.createDocumentLink()));
			Document line = (Document) application
					.create("ProjectEffortUnitSum");
			line.setValue("Employee", employeeDoc.createDocumentLink());
			line.setValue("Unit", unitValue);
			line.setValue("ExternalEffort", 0.0);
			line.setValue("InternalEffort", 0.0);
			line.setValue("MiscEffort", 0.0);
			// This stays 100 unless the non-Percent step below overwrites it with the summed
			// efforts.
			line.setValue("TotalSum", 100.0);
			employeeLinesMap.put(scc, line);
		}

		ComputationCache computationCache = projectile.getComputationCache();

		// Depend on which Hour type is chosen (actual, billed, assessable)
		// it will calculate the needed datas.
		if (hoursType.equals("ActualHours")) {
			Iterator iterator = keyset.iterator();

			while (iterator.hasNext()) {
				SimpleCompoundKey scc = (SimpleCompoundKey) iterator.next();

				SimpleCompoundKey scc2 = new SimpleCompoundKey(
						(Object) scc.getKey(1)); // Employeelink

				// Take over the line to further filling it and then put
				// the updated copy in the map
				Document line = (Document) application
						.create("ProjectEffortUnitSum");
				// An employee not preloaded gets a new line with no Employee or Unit. It is still
				// stored below, and so it appears in the report.
				if (employeeLinesMap.containsKey(scc2)) {
					line = (Document) employeeLinesMap.get(scc2);
				}

				// get the time tracking document
				String type = (String) scc.getKey(3); // enum of EFFORT_TYPE
				CollectionDocument times = effort.getTimes(scc, application);

				double sumTime = 0;
				double sumCost = 0;

				for (int ttIndex = 0; ttIndex < times.getDocumentCount(); ttIndex++) {
					Document timeDoc = times.getDocument(ttIndex);

					// Time trackings contribute Time and, in Price mode, cost. Other documents
					// contribute only their Duration to the hours.
					if (timeDoc.getType().equals("TimeTracking")) {
						double time = timeDoc.doubleValue("Time");

						sumTime += time;

						// summarize the cost of the time tracking, if the
						// effort type is price
						if (effortType.equals("Price")) {
							Value jobKey = timeDoc.getValue("Job");
							DateTime date = timeDoc.dateValue("Date");
							DocumentLink jobLink = new DocumentLink(".",
									"Default", "Job", jobKey);
							jobLink.setAccessControl(false);
							Document jobDoc = null;
							try {
								// If reading the job throws, this entry adds hours but no cost.
								// Only a DatastoreException is logged.
								jobDoc = application.getDocument(jobLink);
								// The cache is keyed by job only, so the rate found for the first
								// date seen is reused for later dates of that job. A null rate is
								// cached too, so it is not looked up again.
								if (jobPricesMap.containsKey(jobKey)) {
									Value price = jobPricesMap.get(jobKey);
									if (price != null) {
										sumCost += time * price.doubleValue();
									}
								} else if(jobDoc != null){
                                    // calculate the price per hours for an job and
                                    // put it in the map for later use
                                    Value hourlyPriceInternal = JobPricing
                                            .getHourlySalary(application, jobDoc,
                                                             date, computationCache,
                                                             false);
                                    if (hourlyPriceInternal != null) {
                                        sumCost += time
                                                   * hourlyPriceInternal.doubleValue();
                                    }
                                    // Example: 2 h and 3 h on a job priced 50 give sumCost 250 and
                                    // sumTime 5.
                                    jobPricesMap.put(jobKey, hourlyPriceInternal);
								}
							} catch (AccessException ex) {
							} catch (DatastoreException ex) {
								application.log(ex);
							}
						}
					} // it is not a time tracking
					else {
						double time = timeDoc.doubleValue("Duration");
						sumTime += time;
					}
				}

				// Each key adds its sum to exactly one of the three fields. Several keys for the
				// same employee therefore accumulate in that employee's line.
				if (effortType.equals("Price")) {
					if (type.equals("external")) {
						line.setValue("ExternalEffort",
								line.doubleValue("ExternalEffort") + sumCost);
					} else if (type.equals("internal")) {
						line.setValue("InternalEffort",
								line.doubleValue("InternalEffort") + sumCost);
					} else {
						line.setValue("MiscEffort",
								line.doubleValue("MiscEffort") + sumCost);
					}
				} else {
					if (type.equals("external")) {
						line.setValue("ExternalEffort",
								line.doubleValue("ExternalEffort") + sumTime);
					} else if (type.equals("internal")) {
						line.setValue("InternalEffort",
								line.doubleValue("InternalEffort") + sumTime);
					} else {
						line.setValue("MiscEffort",
								line.doubleValue("MiscEffort") + sumTime);
					}
				}
				// Reinserting under the same key keeps one line per employee.
				employeeLinesMap.put(scc2, line);
			}
		}

		// billed or assessable hours
		else if (hoursType.equals("BilledHours")
				|| hoursType.equals("AssessableHours")) {

			Iterator iterator = keyset.iterator();

			while (iterator.hasNext()) {
				SimpleCompoundKey scc = (SimpleCompoundKey) iterator.next();

				SimpleCompoundKey scc2 = new SimpleCompoundKey(
						(Object) scc.getKey(1)); // Employeelink

				// Take over the line to further filling it and then put
				// the updated copy in the map
				Document line = (Document) application
						.create("ProjectEffortUnitSum");
				if (employeeLinesMap.containsKey(scc2)) {
					line = (Document) employeeLinesMap.get(scc2);
				}

				// get the invoice line document
				String type = (String) scc.getKey(3); // enum of EFFORT_TYPE
				CollectionDocument invoiceLines = effort.getTimes(scc,
						application);

				double sumTime = 0;
				double sumCost = 0;
				// Sum up the hours and the price of every
				// documents and set it then into the collection doc
				for (int index = 0; index < invoiceLines
						.getDocumentCount(); index++) {
					Document tempDoc = invoiceLines.getDocument(index);

					// Invoice lines add Hours and, in Price mode, AmountExternal. Time trackings
					// add assessable time, priced by the job's hourly rate. Other document types
					// add nothing.
					if (tempDoc.getType().equals("InvoiceLine")) {
						Document invoiceLineDoc = tempDoc;
						double time = invoiceLineDoc.doubleValue("Hours");

						sumTime += time;

						if (effortType.equals("Price")) {
							sumCost += invoiceLineDoc
									.doubleValue("AmountExternal");
						}
					}
					// Check if there are assessable hours and calculate them
					else {
						if (tempDoc.getType().equals("TimeTracking")) {
							Document timeDoc = tempDoc;
							if (timeDoc.getType().equals("TimeTracking")) {
								TimeTracking ttUtil = new TimeTracking(
										timeDoc);
								double time = ttUtil.getAssessableTime();
								sumTime += time;

								// summarize the cost of the time tracking, if
								// the
								// effort type is price
								if (effortType.equals("Price")) {
									Value jobKey = timeDoc.getValue("Job");
									DateTime date = timeDoc.dateValue("Date");
									DocumentLink jobLink = new DocumentLink(".",
											"Default", "Job", jobKey);
									jobLink.setAccessControl(false);
									Document jobDoc = null;
									try {
										jobDoc = application.getDocument(jobLink);
										// The same per-job cache as in the actual-hours branch
										// applies, with the same reuse of the first rate found.
										if (jobPricesMap.containsKey(jobKey)) {
											Value price = jobPricesMap.get(jobKey);
											if (price != null) {
												sumCost += time * price.doubleValue();
											}
										} else if(jobDoc != null){
                                            // calculate the price per hours for an
                                            // job and
                                            // put it in the map for later use
                                            Value hourlyPriceInternal = JobPricing
                                                    .getHourlySalary(application,
                                                                     jobDoc,
                                                                     date,
                                                                     computationCache,
                                                                     false);
                                            if (hourlyPriceInternal != null) {
                                                sumCost += time
                                                           * hourlyPriceInternal.doubleValue();
                                            }
                                            jobPricesMap.put(jobKey, hourlyPriceInternal);
										}
									} catch (AccessException ex) {
									} catch (DatastoreException ex) {
										application.log(ex);
									}
								}
							} else {
								double time = timeDoc.doubleValue("Duration");
								sumTime += time;
							}

						}

					}

				}

				// depend on which effort type is chosen
				// add the sum to the field of the line's effort type
				if (effortType.equals("Price")) {
					if (type.equals("external")) {
						line.setValue("ExternalEffort",
								line.doubleValue("ExternalEffort") + sumCost);
					} else if (type.equals("internal")) {
						line.setValue("InternalEffort",
								line.doubleValue("InternalEffort") + sumCost);
					} else {
						line.setValue("MiscEffort",
								line.doubleValue("MiscEffort") + sumCost);
					}
				} else {
					if (type.equals("external")) {
						line.setValue("ExternalEffort",
								line.doubleValue("ExternalEffort") + sumTime);
					} else if (type.equals("internal")) {
						line.setValue("InternalEffort",
								line.doubleValue("InternalEffort") + sumTime);
					} else {
						line.setValue("MiscEffort",
								line.doubleValue("MiscEffort") + sumTime);
					}
				}
				employeeLinesMap.put(scc2, line);
			}

		}

		// initialize the document for the total sum of the hours or percent
		Document sumLine = (Document) application
				.create("ProjectEffortUnitSum");
		// The overall sum line has no Unit or Employee. It starts with TotalSum 100 like every
		// other line.
		sumLine.setValue("Name", "caption");

		sumLine.setValue("TotalSum", 100.0);

		Map unitSumMap = new HashMap();
		Iterator iterator = employeeLinesMap.keySet().iterator();

		// Done with calculating the achievement
		// now it is possible to make the overall achievements
		// of each employees and units and put it into the result document
		while (iterator.hasNext()) {
			// Get the line of the employee
			Document line = (Document) employeeLinesMap.get(iterator.next());

			result.addDocument(line);

			// initialize and sign the unit with the employee
			Document unitSumLine = (Document) application
					.create("ProjectEffortUnitSum");
			Value unitValue;

			// Employees without a unit are grouped under the key " ". Their unit line holds the
			// (byte) 8 Value as Unit.
			unitValue = new Value(" ");

			if (!line.getValue("Unit").isNull()) {
				unitValue = line.getValue("Unit");
				unitSumLine.setValue("Unit", unitValue);
			} else {
				unitSumLine.setValue("Unit", new Value((byte) 8));
			}

			// if unit document already got an copy in the unitsum map
			// incrase the value of it
			if (unitSumMap.containsKey(unitValue)) {
				// The first employee of a unit creates the unit line and its caption; later
				// employees only add to it.
				unitSumLine = (Document) unitSumMap.get(unitValue);
			} else { // else make the name and the total sum
				String caption = application.getCaption("Application",
						"Zero no unit membership");
				// A unit that is a document link is captioned by its linked document; otherwise
				// the "Zero no unit membership" caption is used.
				if (unitValue.documentLinkValue() != null) {
					caption = application.getCaption(unitValue.documentLinkValue());
				}
				unitSumLine.setValue("Name", application.getCaption("Document",
						"Accumulated") + " " + caption);
				unitSumLine.setValue("TotalSum", 100.0);
			}

			// put the achievements of this employees into the units doc
			unitSumLine.setValue("ExternalEffort",
					unitSumLine.doubleValue("ExternalEffort")
							+ line.doubleValue("ExternalEffort"));
			unitSumLine.setValue("InternalEffort",
					unitSumLine.doubleValue("InternalEffort")
							+ line.doubleValue("InternalEffort"));
			unitSumLine.setValue("MiscEffort",
					unitSumLine.doubleValue("MiscEffort")
							+ line.doubleValue("MiscEffort"));

			// put the achievements of this employees last into the total doc
			sumLine.setValue("ExternalEffort",
					sumLine.doubleValue("ExternalEffort")
							+ line.doubleValue("ExternalEffort"));
			sumLine.setValue("InternalEffort",
					sumLine.doubleValue("InternalEffort")
							+ line.doubleValue("InternalEffort"));
			sumLine.setValue("MiscEffort", sumLine.doubleValue("MiscEffort")
					+ line.doubleValue("MiscEffort"));

			// put the unit into the map
			unitSumMap.put(unitValue, unitSumLine);
		}

		// put the total doc into the result document
		result.addDocument(sumLine);

		// put the units documents into the result document
		iterator = unitSumMap.keySet().iterator();
		while (iterator.hasNext()) {
			Document unitLine = (Document) unitSumMap.get(iterator.next());

			result.addDocument(unitLine);
		}

		// set the Percent fields, and set the totalSum field
		// with the sum of all achievements per employee or unit
		for (int i = 0; i < result.getDocumentCount(); i++) {
			Document lineDoc = result.getDocument(i);
			// In Percent mode, setPercentage computes the shares. Otherwise TotalSum is the plain
			// sum, e.g. 10 + 5 + 1 gives 16.
			if (effortType.equals("Percent")) {
				ProjectEffortUtils.setPercentage(lineDoc);
			} else {
				lineDoc.setValue("ExternalEffortPercent",
						lineDoc.doubleValue("ExternalEffort"));
				lineDoc.setValue("InternalEffortPercent",
						lineDoc.doubleValue("InternalEffort"));
				lineDoc.setValue("MiscEffortPercent",
						lineDoc.doubleValue("MiscEffort"));
				lineDoc.setValue("TotalSum",
						lineDoc.doubleValue("ExternalEffort")
								+ lineDoc.doubleValue("InternalEffort")
								+ lineDoc.doubleValue("MiscEffort"));
			}
		}

		Sorting sort = new Sorting(application);
		// Sorting by Unit first and then by Employee keeps each unit's employee lines together.
		sort.sort("Unit", true);
		sort.sort("Employee", true);
		result.sort(sort);

		return result;
	}

	/**
	 * Performs the registration of the chart.
	 */
	@Override
	public void registerChart() {
		// The chart is listed under the "ProjectChart" group with this key; changing either
		// changes how it is found.
		ChartRegistry.registerChart("ProjectChart",
				"PerformProjectEffortUnitSum", getClass());
	}

	/**
	 * Get the chart type.
	 * 
	 * @return the chart type of this chart.
	 */
	public byte getType() {
		return 2;
	}

	/**
	 * Create samples for reports
	 * 
	 */
	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[1];
		// The single sample is the template registered in createTemplate.
		samples[0] = application.getTemplate(chartDocumentType);
		return samples;
	}

	/**
	 * Return true, if the report is a designable report.
	 */
	@Override
	public boolean isDesigneableReport() {
		return true;
	}

}
