/*
 * Builds an employee occupation overview report. For each active employee, the requested period is
 * split at contract boundaries. For each part, the code sums tracked job hours and costs per
 * occupation, split into external and internal projects, and adds absences, salary, paid-off
 * overtime and travel costs. evaluate gathers the employees from the chart input and calls
 * fillReportDocuments, which uses the query and price helpers for each period. It then hands the
 * resulting row documents to a report definition, which writes files into the chart result. The
 * showIndicatorLines field chooses between the full and the "Reduced" document type and report
 * definition. createTemplate must have registered both types before any rows are created.
 */
package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class EmployeeOccupation_Overview extends AbstractReportBasedChart {

  /**
   * When true, rows use the EmployeeOccupation_Overview type and report definition, and each
   * period ends with a spacer, a travel costs row and the hours and costs indicator rows. When
   * false, rows use the type and definition with the "Reduced" suffix and those extra rows are
   * left out, but the trailing blank row is still added.
   */
  protected boolean showIndicatorLines = true;

  /**
   * Document type and report name of the full variant. The reduced variant is this name with
   * "Reduced" appended, and evaluate, createTemplate, fillReportDocuments and createReportSamples
   * all derive their names from it.
   */
  private static final String chartDocumentType = "EmployeeOccupation_Overview";

  /**
   * Registers no templates; only the constructors that take an application call createTemplate.
   */
  public EmployeeOccupation_Overview() {

  }

  /**
   * Uses the document type name as the chart name and makes sure both row templates exist before
   * any evaluation.
   */
  public EmployeeOccupation_Overview(final Application application) {
    super(application, chartDocumentType);
    createTemplate();
  }

  /**
   * Like the public constructor but with a caller-chosen chart name; the templates are still
   * registered under the fixed type names.
   */
  protected EmployeeOccupation_Overview(final Application application, final String name) {
	super(application, name);
    createTemplate();
  }

  /**
   * Reads Start and End from the parameters, builds the row documents and renders them through the
   * report definition into output files attached to result. Failures while creating or generating
   * the report are logged and signalled by marking result invalid with the exception's message.
   * The method returns true in every case, so callers must check result, not the return value.
   */
  public boolean evaluate(Document parameters, final ChartResult result) {
    // The Projectile component supplies the computation cache, used for external hourly prices;
    // the general config, used for receipt costs; and the chart's customization document.
    final de.norvovex.projectile.Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
    final ComputationCache recalculateCache = projectile.getComputationCache();


    // These two dates bound every contract interval and every query computed below.
    DateTime begin = parameters.dateValue("Start");
    DateTime end = parameters.dateValue("End");

    // The filter reads the caller's selection from parameters; the returned table is keyed by
    // document type, and only its "Employee" collection is used here.
    final ChartInputDataFilter filter = new ChartInputDataFilter(application, new Filter(application), Fullname.fullname("./config/charts/Empty.xml"));
    final Hashtable inputData = filter.getSourceData(parameters);
    CollectionDocument employees = (CollectionDocument) inputData.get("Employee");
    final Document config = projectile.getConfig();

    final Document chartConfig = projectile.getCustomization("EmployeeOccupationOverview");

    final Sorting employeeSorting = new Sorting(application);
    employeeSorting.sort("PersonalNumber", true);
    // This sort fixes the order of employee blocks in the report, since fillReportDocuments emits
    // rows in the collection's order.
    employees.sort(employeeSorting);

    // reportData holds, in order, the rows of every employee period.
    final CollectionDocument reportData = fillReportDocuments(employees, begin, end, config, chartConfig, recalculateCache);

    final ReportDefinition reportDefinition;
	// This choice must match the document type that fillReportDocuments uses for rows, which reads
	// the same field.
	if (showIndicatorLines) {
	    reportDefinition = getReportDefinition("EmployeeOccupation_Overview", parameters);
	} else {
	    reportDefinition = getReportDefinition("EmployeeOccupation_OverviewReduced", parameters);
	}
	// Each employee's Total row is written below; the report's totals would count every line twice.
	reportDefinition.setShowTotals(false);
    // The template is taken from the first row so the report's columns match the row fields; if
    // that row has no template, one is derived from it. With no rows, the definition keeps the
    // template it already has.
    if(reportData.getDocumentCount() > 0) {
    	Document l = reportData.getDocument(0);
    	DocumentTemplate t = l.getTemplate();
    	if(t == null) {
    		t = createChartTemplate(l);
    	}
    	reportDefinition.setTemplate(t);
    }

    // The output format is derived from the text of the "Display" parameter.
    final byte format = Report.outputFormat(parameters.stringValue("Display"));

	// Only the first downloadable charts directory receives the generated files.
	final String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
	final String outputDirectory = fileNames[0];

    // Base URL for links in the report: the servlet URL when running as a servlet application,
    // otherwise the ApplicationURL system property turned into text.
    String urlBase = null;
    if (application instanceof ServletApplication) {
      urlBase = ((ServletApplication) application).getServletURL();
    }
    else {
      urlBase = "" + application.getSystemProperty("ApplicationURL");
    }

    try {
      final Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);

      // The footer is rebuilt. The default parameter description is written first, then the
      // definition's own footer, if any, is evaluated and appended after it, and the combined
      // stream replaces the footer.
      final TokenStream parameterInfo = new TokenStream();
      ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

      final Block reportFooter = report.getReportFooter();
      if (reportFooter != null) {
        reportFooter.evaluate(null).flush(parameterInfo);
      }

      report.setReportFooter(parameterInfo);

      // generate writes the report into the output directory, and the files it returns are
      // attached to the chart result.
      result.addFiles(report.generate(outputDirectory));
    }
    catch (final ParseException ex) {
      application.log(ex);
      result.setValid(false);
      result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
    }
    catch (final ApplicationException ex) {
      application.log(ex);
      result.setValid(false);
      result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
    }
    catch (final IOException ex) {
      application.log(ex);
      result.setValid(false);
      result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
    }
    catch (final BaseException ex) {
      application.log(ex);
      result.setValid(false);
      result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
    }
    return true;
  }

  /**
   * Registers the row templates for the full and the reduced variant, each only when no template
   * of that name exists yet. Both carry the same fields: an employee link; text for personal
   * number, timespan, occupation and expense account; money fields for salary, overtime and costs;
   * and duration fields for the hour and percent columns. A DuplicateValueException while adding
   * is logged and otherwise ignored.
   */
  public void createTemplate(){
	  if(application.getTemplate("EmployeeOccupation_Overview") == null) {
			try {
			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType=EmployeeOccupation_Overview");
			dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK Descriptive=0");
			dh.put("FieldName=PersonalNumber IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=SalaryMonth IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=OverTime IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=SalaryTotal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=Timespan IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Occupation IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=UnitOne IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=UnitOnePercent IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=UnitTwo IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=UnitTwoPercent IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=TotalTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=TotalPercent IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=ExpenseAccount IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=InternalCosts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=ExternalCosts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=ExtraAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

			// The helper's lines become a document, which is turned into a chart template and
			// added to the current datastore's template container.
			final Document template = dh.getDocument(application);
			application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template));
			}
			catch (final DuplicateValueException ex) {
			application.log(ex);
			}
	  }
	  // Same fields under the "Reduced" type name. Rows of either type receive the same setValue
	  // calls in fillReportDocuments, so any field added to one variant must be added to the other
	  // as well.
	  if(application.getTemplate("EmployeeOccupation_OverviewReduced") == null) {
			try {
			DocumentHelper dh = new DocumentHelper();
		    dh.put("DocumentType=EmployeeOccupation_OverviewReduced");
		    dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK Descriptive=0");
			dh.put("FieldName=PersonalNumber IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=SalaryMonth IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=OverTime IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=SalaryTotal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=Timespan IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Occupation IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=UnitOne IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=UnitOnePercent IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=UnitTwo IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=UnitTwoPercent IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=TotalTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=TotalPercent IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=ExpenseAccount IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=InternalCosts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=ExternalCosts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=ExtraAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

			final Document template = dh.getDocument(application);
			application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template));
			}
			catch (final DuplicateValueException ex) {
			application.log(ex);
			}
	  }
  }


  /**
   * Produces the report rows. Each contract interval of an employee within [totalBegin, totalEnd]
   * is handled separately, with fresh maps and totals; inactive employees yield no rows. An
   * interval's rows come in this order: external occupations, an internal header plus internal
   * occupations, absences, a Total row, then (with indicator lines) a spacer, travel costs and two
   * ratio rows, and finally a blank row.
   */
  protected CollectionDocument fillReportDocuments(final CollectionDocument employees, final DateTime totalBegin, final DateTime totalEnd, final Document config, final Document chartConfig, final ComputationCache recalculateCache) {
    final CollectionDocument result = new CollectionDocumentImpl(application);

    // Employees listed in the customization's SpecialEmployees collection get the special prefix
    // on every expense account, whatever the project kind.
    final ValueList specialEmployeeLinks = new ValueListImpl(application);

    // Defaults for the expense account prefixes and for the fixed account numbers of external
    // education and absence rows. Each is replaced only when the customization has a non-null
    // value under the key checked below; a missing customization or a null value keeps the
    // default.
    String specialEmployeePreset = "6010";
    String hourlyPricePreset = "6020";
    String noHourlyPricePreset = "6000";
    String internalProjectPreset = "6000";
    String educationExternNumber = "600040";
    String absencesNumber = "600040";

	if(chartConfig != null) {
	  if(chartConfig.hasValue("SpecialEmployees")) {
        if(chartConfig.collectionValue("SpecialEmployees").size() > 0) {
     	  specialEmployeeLinks.add(chartConfig.collectionValue("SpecialEmployees"), false);
        }
      }
	  if(chartConfig.hasValue("SpecialEmployeePreset")) {
	    if(!chartConfig.getValue("SpecialEmployeePreset").isNull()) {
		  specialEmployeePreset = chartConfig.stringValue("SpecialEmployeePreset");
		}
	  }
	  if(chartConfig.hasValue("HourlyPricePreset")) {
	    if(!chartConfig.getValue("HourlyPricePreset").isNull()) {
		  hourlyPricePreset = chartConfig.stringValue("HourlyPricePreset");
		}
	  }
	  if(chartConfig.hasValue("NoHourlyPricePreset")) {
	      if(!chartConfig.getValue("NoHourlyPricePreset").isNull()) {
			  noHourlyPricePreset = chartConfig.stringValue("NoHourlyPricePreset");
		  }
	  }

	  if(chartConfig.hasValue("InternalProjectPreset")) {
	      if(!chartConfig.getValue("InternalProjectPreset").isNull()) {
			  internalProjectPreset = chartConfig.stringValue("InternalProjectPreset");
		  }
	  }

	  if(chartConfig.hasValue("EducationExternNumer")) {
	      if(!chartConfig.getValue("EducationExternNumer").isNull()) {
			  educationExternNumber = chartConfig.stringValue("EducationExternNumer");
		  }
	  }

	  if(chartConfig.hasValue("AbsencesNumber")) {
	      if(!chartConfig.getValue("AbsencesNumber").isNull()) {
			  absencesNumber = chartConfig.stringValue("AbsencesNumber");
		  }
	  }
    }

    for(int i = 0; i < employees.getDocumentCount(); i++) {
        final Document employeeDoc = employees.getDocument(i);

        // Each contract interval gets its own block of rows. With no contracts the whole range is
        // one interval; when contracts exist but none overlaps the range, the employee gets no
        // rows.
        List subPeriods = getContractIntervals(employeeDoc, totalBegin, totalEnd);
        // nameSet lives across intervals, so the Employee link appears only once per employee.
        // isFirst resets for each interval, so personal number, timespan and salary repeat on each
        // interval's first row.
        boolean nameSet = false;
        for(int k = 0; k < subPeriods.size(); k++) {
          boolean isFirst = true;
          TimePeriod timePeriod = (TimePeriod)subPeriods.get(k);
          DateTime begin = timePeriod.getStart();
          DateTime end =  timePeriod.getEnd();
	        // Per-interval accumulators keyed by occupation name, or by presence caption for
	        // absences; the TreeMap ordering makes rows alphabetical within each group. Occupation
	        // arrays hold unitOne hours, unitTwo hours, all hours, internal costs and external
	        // costs. Absence arrays hold hours, internal costs and a third slot that stays 0.
	        TreeMap<String, double[]> allIntOccupations = new TreeMap<String, double[]>();
	        TreeMap<String, double[]> allExtOccupations = new TreeMap<String, double[]>();
	        TreeMap<String, double[]> allAbsences = new TreeMap<String, double[]>();
	        // Expense account per occupation name. The first job seen for an occupation fixes its
	        // account, because later entries are only put when the key is absent.
	        TreeMap<String, String> occupationsIntExpenseAccounts = new TreeMap<String, String>();
	        TreeMap<String, String> occupationsExtExpenseAccounts = new TreeMap<String, String>();

	        if(employeeDoc.booleanValue("Active")) {
		      // This link from the employee collection is compared with each job's Employee and
		      // used as the key into the absence and overtime maps.
		      DocumentLink employeeLink = employees.getDocumentLink(i);
		      double allHours = 0.0;
		      double allInternalCosts = 0.0;
		      double allExternalCosts = 0.0;
		      double allInternalHours = 0.0;
		      double allExternalHours = 0.0;
		      String personalNumber = "";
		      if(!employeeDoc.getValue("PersonalNumber").isNull()) {
		    	personalNumber = employeeDoc.stringValue("PersonalNumber");
		      }
		      // Employee prices valid in this interval: index 0 prices absences and index 2 prices
		      // paid-off overtime; index 1 is not read here.
		      final double[] hourlyPrices = getHourlyPrices(employeeDoc, begin, end);

	      final CollectionDocument jobs = getJobsFromTTs(employeeDoc, begin, end);
	      for(int k2 = 0; k2 < jobs.getDocumentCount(); k2++) {
	        final Document jobDoc = jobs.getDocument(k2);
	        final Job jobUtil = new Job(jobDoc);

	        // Only jobs whose Employee equals this employee's link contribute.
	        if(jobDoc.documentLinkValue("Employee").equals(employeeLink)) {
	          DocumentLink projectLink = null;
	          Document projectDoc = null;

	          // Access control on the project link is turned off so the project can be read.
	          // Whenever projectDoc ends up null, the job adds no hours, costs or expense account
	          // below.
	          if(!jobDoc.getValue("Project").isNull()) {
	            projectLink = jobDoc.documentLinkValue("Project");
	            projectLink.setAccessControl(false);
	          }
	          try {
	            projectDoc = application.getDocument(projectLink);
	          }
	          catch (final AccessException ex) {
	            application.handleException(ex);
	          }
	          catch (final DataNotFoundException ex) {
	            application.handleException(ex);
	          }

	          Document occupation = null;
	          // Jobs without an occupation are skipped entirely.
	          occupation = jobUtil.getOccupation(false);

	          if(occupation != null) {
	            double unitOneHours = 0.0;
				double unitTwoHours = 0.0;
				double allUnitHours = 0.0;
				double noDepHours = 0.0;
				double internalHours = 0.0;
				double externalHours = 0.0;
				double externalPrice = 0.0;
				double internalCosts = 0.0;
				double externalCosts = 0.0;
				String occupationName = "";
				if(!occupation.getValue("Occupation").isNull()) {
					occupationName = occupation.stringValue("Occupation");
				}
				String expenseAccount = "";
				if(!occupation.getValue("ExpenseAccount").isNull()) {
					expenseAccount = occupation.stringValue("ExpenseAccount");
				}

                // Prefix rules, tried in order. For an external project: the special prefix for
                // special employees, else the hourly-price prefix when the occupation has an
                // HourlyPrice, else the no-hourly-price prefix. For an internal project: the
                // special prefix, else the internal project prefix. The prefix is joined to the
                // occupation's ExpenseAccount, e.g. "6020" and "15" give "602015". A project whose
                // External value is null gets no account.
                if(projectDoc != null) {
	              if(!projectDoc.getValue("External").isNull()) {
	                if(projectDoc.booleanValue("External")) {
	                	if(specialEmployeeLinks.contains(new Value(employeeLink))) {
	                		if(!occupationsExtExpenseAccounts.containsKey(occupationName)) {
		                		occupationsExtExpenseAccounts.put(occupationName, (specialEmployeePreset + expenseAccount));
	                		}
	                	} else if(!occupation.getValue("HourlyPrice").isNull() &&
	                			 !specialEmployeeLinks.contains(new Value(employeeLink))) {
	                		if(!occupationsExtExpenseAccounts.containsKey(occupationName)) {
		                		occupationsExtExpenseAccounts.put(occupationName, (hourlyPricePreset + expenseAccount));
	                		}
	                	} else {
	                		if(!occupationsExtExpenseAccounts.containsKey(occupationName)) {
		                		occupationsExtExpenseAccounts.put(occupationName, (noHourlyPricePreset + expenseAccount));
	                		}
	                	}
	                } else {
	                	if(specialEmployeeLinks.contains(new Value(employeeLink))) {
	                		if(!occupationsIntExpenseAccounts.containsKey(occupationName)) {
		                		occupationsIntExpenseAccounts.put(occupationName, (specialEmployeePreset + expenseAccount));
	                		}
	                	} else {
	                		if(!occupationsIntExpenseAccounts.containsKey(occupationName)) {
		                		occupationsIntExpenseAccounts.put(occupationName, (internalProjectPreset + expenseAccount));
	                		}
	                	}
	                }
	              }
	            }

				// Hours cover the whole interval with both ends included. On external projects,
				// hours are sorted by ProjectDepartment: "Department_A" into unitOne,
				// "Department_B" into unitTwo, a missing or null department into noDep; any other
				// department value adds no hours. On internal projects, all hours go into unitOne
				// and also count as internal hours.
				if(projectDoc != null) {
					if(!projectDoc.getValue("External").isNull()) {
						if(projectDoc.booleanValue("External")) {
				            if(projectDoc.hasValue("ProjectDepartment")) {
				               if(!projectDoc.getValue("ProjectDepartment").isNull()) {
				                  if(projectDoc.stringValue("ProjectDepartment").equals("Department_A")) {
				                     unitOneHours = jobUtil.getWorkingTime(begin, true, end, true, new Hashtable<>(), false);
				                  }
				                  else if(projectDoc.stringValue("ProjectDepartment").equals("Department_B")) {
				                     unitTwoHours = jobUtil.getWorkingTime(begin, true, end, true, new Hashtable<>(), false);
				                  }
				               }
				               else {
				                  noDepHours = jobUtil.getWorkingTime(begin, true, end, true, new Hashtable<>(), false);
				               }
				            }
				            else {
				               noDepHours = jobUtil.getWorkingTime(begin, true, end, true, new Hashtable<>(), false);
				            }
				            externalHours = unitOneHours + unitTwoHours + noDepHours;
						}
						else {
							unitOneHours = jobUtil.getWorkingTime(begin, true, end, true, new Hashtable<>(), false);
							internalHours = unitOneHours;
						}
					}
				}

				// allUnitHours is the job's hour total, the basis for its costs and percentages.
				allUnitHours = unitOneHours + unitTwoHours + noDepHours;

				// Only index 0 of the job's internal prices, the internal hourly price, is used;
				// it prices internal costs on both project kinds.
				final double[] internalPrices = getInternalPrices(jobDoc);
				try {
					// The external hourly price comes through the computation cache. On a
					// DatastoreException it stays 0, so this job's external costs become 0.
					externalPrice = jobUtil.getHourlyPriceExternal(recalculateCache);
				}
				catch (final DatastoreException ex) {
					application.handleException(ex);
				}
				// Example: 10 hours at internal price 50 give internalCosts 500. On an external
				// project with external price 80, externalCosts is 800; on an internal project it
				// stays 0.
				internalCosts = allUnitHours * internalPrices[0];
				if(projectDoc != null) {
					if(!projectDoc.getValue("External").isNull()) {
						if(projectDoc.booleanValue("External")) {
							externalCosts = allUnitHours * externalPrice;
						}
					}
				}


				// When an occupation is first seen this array is stored as is, and later jobs of
				// that occupation add into the same array.
				final double tempArray[] = {unitOneHours, unitTwoHours, allUnitHours, internalCosts, externalCosts};
				if(projectDoc != null) {
					if(!projectDoc.getValue("External").isNull()) {
						if(projectDoc.booleanValue("External")) {
							if(!allExtOccupations.containsKey(occupationName)) {
								allExtOccupations.put(occupationName, tempArray);
							} else {
								final double[] tempArray2 = allExtOccupations.get(occupationName);
								tempArray2[0] = tempArray2[0] + unitOneHours;
								tempArray2[1] = tempArray2[1] + unitTwoHours;
								tempArray2[2] = tempArray2[2] + allUnitHours;
								tempArray2[3] = tempArray2[3] + internalCosts;
								tempArray2[4] = tempArray2[4] + externalCosts;
								allExtOccupations.put(occupationName, tempArray2);
							}
						} else {
							// External education on internal projects is kept under a separate
							// key. It is later shown under its original name with the configured
							// education account number.
							if(occupationName.equals("Ausbildung extern")) {
								// stored under a key that sorts after the other internal occupations
								final String internalSign = "zz_internal_education";
								if(!allIntOccupations.containsKey(internalSign)) {
									allIntOccupations.put(internalSign, tempArray);
								} else {
									final double[] tempArray2 = allIntOccupations.get(internalSign);
									tempArray2[0] = tempArray2[0] + unitOneHours;
									tempArray2[1] = tempArray2[1] + unitTwoHours;
									tempArray2[2] = tempArray2[2] + allUnitHours;
									tempArray2[3] = tempArray2[3] + internalCosts;
									tempArray2[4] = tempArray2[4] + externalCosts;
									allIntOccupations.put(internalSign, tempArray2);
								}
							} else {
								if(!allIntOccupations.containsKey(occupationName)) {
									allIntOccupations.put(occupationName, tempArray);
								} else {
									final double[] tempArray2 = allIntOccupations.get(occupationName);
									tempArray2[0] = tempArray2[0] + unitOneHours;
									tempArray2[1] = tempArray2[1] + unitTwoHours;
									tempArray2[2] = tempArray2[2] + allUnitHours;
									tempArray2[3] = tempArray2[3] + internalCosts;
									tempArray2[4] = tempArray2[4] + externalCosts;
									allIntOccupations.put(occupationName, tempArray2);
								}
							}
						}
					}
				}

				// Interval totals. allHours covers both project kinds and, further below,
				// absences; it is the denominator of every percent column and of ExtraAmount.
				allHours = allHours + allUnitHours;
				allInternalHours = allInternalHours + internalHours;
				allExternalHours = allExternalHours + externalHours;
				allInternalCosts = allInternalCosts + internalCosts;
				allExternalCosts = allExternalCosts + externalCosts;
	          }
	        }
	      }

	      Vector employeeWTs = new Vector();
		  // The returned map has at most one entry, keyed by the link created from employeeDoc,
		  // and is looked up here with the collection's link.
		  final Map employeeAbsencesHT = getAbsentTimes(employeeDoc, begin, end);
		  if(employeeAbsencesHT.containsKey(employeeLink)) {
			employeeWTs = (Vector)employeeAbsencesHT.get(employeeLink);
			for(int m = 0; m < employeeWTs.size(); m++) {
		      final Document workingTime = (Document)employeeWTs.elementAt(m);
			  // Absences are grouped by the localized caption of their Presence value, so presence
			  // codes that share a caption merge into one row.
			  final String presenceName = application.getCaption("Value.Presence", workingTime.stringValue("Presence"));
			  final double absenceHours = workingTime.doubleValue("Duration");
			  final double[] tempArray = new double[3];
			  tempArray[0] = absenceHours;
			  // Absence cost is hours times the employee's internal hourly price, e.g. 8 hours at
			  // 40 give 320. Absences count fully toward internal hours and internal costs.
			  tempArray[1] = absenceHours * hourlyPrices[0];
			  if(!allAbsences.containsKey(presenceName)) {
			  	allAbsences.put(presenceName, tempArray);
			  } else {
				final double[] tempArray2 = allAbsences.get(presenceName);
				tempArray2[0] = tempArray2[0] + absenceHours;
			    tempArray2[1] = tempArray2[1] + (absenceHours * hourlyPrices[0]);
			    allAbsences.put(presenceName, tempArray2);
			  }
			  allHours = allHours + absenceHours;
			  allInternalHours = allInternalHours + absenceHours;
			  allInternalCosts = allInternalCosts + (absenceHours * hourlyPrices[0]);
	        }
		  }
		  double salaryMonth = 0.0;
		  double salaryMonthAdd = 0.0;
		  double overTimeCosts = 0.0;
		  double travelCosts = 0.0;
		  double wageCosts = 0.0;
        final Employee empUtil = new Employee(employeeDoc);
		  // Salary comes from the contract valid at the interval's begin, falling back to one
		  // valid at its end. If neither exists, salary and the salary add-on stay 0.
		  Document contractDoc = empUtil.getContract(begin);
		  if(contractDoc == null) {
			contractDoc = empUtil.getContract(end);
		  }
		  if(contractDoc != null) {
			if(!contractDoc.getValue("SalaryMonth").isNull()) {
			  salaryMonth = contractDoc.doubleValue("SalaryMonth");
			}
			if(!contractDoc.getValue("SalaryMonthAdd").isNull()) {
		      salaryMonthAdd = contractDoc.doubleValue("SalaryMonthAdd");
			}
		  }
		  // Paid-off overtime in the interval is priced with hourlyPrices[2] and rounded to two
		  // decimals, e.g. 12.5 at 30 gives 375.00.
		  final Map employeeOverTimesHT = getTimeAccountBookings(employeeDoc, begin, end);
		  if(employeeOverTimesHT.size() > 0) {
			if(employeeOverTimesHT.containsKey(employeeLink)) {
		      final double overTime = ((Double)employeeOverTimesHT.get(employeeLink)).doubleValue();
			  overTimeCosts = Value.round(overTime * hourlyPrices[2], 2);
			}
		  }
		  // Travel, drive and receipt sums for the interval; they feed the travel costs row and
		  // wageCosts.
		  travelCosts = getTravelCosts(employeeLink, begin, end) +
				                    getDriveCosts(employeeLink, begin, end) +
				                    getReceiptCosts(employeeLink, config, begin, end);
	      // Example: salary 4000, add-on 300 and travel 150 give wageCosts 4450. wageCosts is used
	      // only by the costs indicator and the spacer conditions.
	      wageCosts = salaryMonth + salaryMonthAdd + travelCosts;

	      // Interval label built from the date strings of both bounds.
	      final String timeSpan = begin.getDateString() + " - " + end.getDateString();

	      Document lineDocument = null;
	      // External occupation rows, alphabetical by name. A row is added only when it has hours,
	      // and the first added row of the interval also carries the header fields.
	      for (final Iterator iterator = allExtOccupations.keySet().iterator(); iterator.hasNext();) {
	        final String occupationName = (String) iterator.next();
	        String expenseAccount = "";

	        final double[] tempArray = allExtOccupations.get(occupationName);
	        final double unitOneHours = tempArray[0];
	        final double unitTwoHours = tempArray[1];
	        final double allUnitHours = tempArray[2];
	        final double internalCosts = tempArray[3];
	        final double externalCosts = tempArray[4];

	        if (occupationsExtExpenseAccounts.containsKey(occupationName)) {
	        	expenseAccount = occupationsExtExpenseAccounts.get(occupationName);
	        }

	        if(showIndicatorLines) {
	        	lineDocument = application.create(chartDocumentType);
	        } else {
	        	lineDocument = application.create(chartDocumentType+"Reduced");
	        }


        // Percentages relate to allHours. Example: salary 4000, overtime 200, allHours 160 and 40
        // hours on an occupation give TotalPercent 25 and ExtraAmount 4200 * 40 / 160 = 1050.
        if(unitOneHours > 0 || unitOneHours > 0 || allUnitHours > 0) {
        	if(isFirst) {
            	if(!nameSet) {
            		lineDocument.setValue("Employee", employeeLink);
            		nameSet = true;
            	}
            	lineDocument.setValue("PersonalNumber", personalNumber);
            	lineDocument.setValue("Timespan", timeSpan);
            	lineDocument.setValue("SalaryMonth", salaryMonth);
            	lineDocument.setValue("OverTime", overTimeCosts);
            	// SalaryTotal leaves out the SalaryMonthAdd amount and travel costs; those enter
            	// only wageCosts.
            	lineDocument.setValue("SalaryTotal", (salaryMonth + overTimeCosts));
        	}

        	lineDocument.setValue("ExpenseAccount", expenseAccount);

            lineDocument.setValue("Occupation", occupationName);

        	lineDocument.setValue("UnitOne", unitOneHours);
        	lineDocument.setValue("UnitOnePercent", ((unitOneHours / allHours) * 100));
        	lineDocument.setValue("UnitTwo", unitTwoHours);
        	lineDocument.setValue("UnitTwoPercent", ((unitTwoHours / allHours) * 100));
        	lineDocument.setValue("TotalTime", allUnitHours);
        	lineDocument.setValue("TotalPercent", ((allUnitHours / allHours) * 100));

        	lineDocument.setValue("InternalCosts", internalCosts);
        	lineDocument.setValue("ExternalCosts", externalCosts);
        	lineDocument.setValue("ExtraAmount", Value.round(((salaryMonth + overTimeCosts) * allUnitHours / allHours), 2));
        	result.addDocument(lineDocument);
        	if(isFirst) {
          		isFirst = false;
          	}
        }
	  }

	 if(showIndicatorLines) {
	      lineDocument = application.create(chartDocumentType);
	 } else {
		  lineDocument = application.create(chartDocumentType+"Reduced");
	 }


      // When internal occupations exist, a header row carrying only the localized
      // ProjectInternalChart caption goes before them.
      if(allIntOccupations.size() > 0) {
    	  lineDocument.setValue("Occupation", new Value(application.getCaption("Chart", "ProjectInternalChart")));
	      result.addDocument(lineDocument);
	      lineDocument = application.create(chartDocumentType);
	  }

      // Internal occupation rows fill only total hours, percent and costs, not the unit columns.
      // The header fields go on the first internal row only when the interval has no external
      // occupations at all.
      for (final Iterator iterator = allIntOccupations.keySet().iterator(); iterator.hasNext();) {
        final String occupationName = (String) iterator.next();
        String expenseAccount = "";
    	final double[] tempArray = allIntOccupations.get(occupationName);
        final double unitOneHours = tempArray[0];
        final double allUnitHours = tempArray[2];
        final double internalCosts = tempArray[3];
        final double externalCosts = tempArray[4];

        String occupationNameToShow = occupationName;
        // Restores the display name of the education key; its account is educationExternNumber
        // rather than the mapped account.
        if(occupationName.equals("zz_internal_education")) {
        	occupationNameToShow = "Ausbildung extern";
        }
        if (occupationsIntExpenseAccounts.containsKey(occupationName)) {
        	expenseAccount = occupationsIntExpenseAccounts.get(occupationName);
        }
        if(showIndicatorLines) {
        	lineDocument = application.create(chartDocumentType);
        } else {
        	lineDocument = application.create(chartDocumentType+"Reduced");
        }


        if(unitOneHours > 0 || unitOneHours > 0 || allUnitHours > 0) {
      	  if(isFirst) {
      		  if(allExtOccupations.size() <= 0) {
            	if(!nameSet) {
            		lineDocument.setValue("Employee", employeeLink);
            		nameSet = true;
            	}
	            lineDocument.setValue("PersonalNumber", personalNumber);
	            lineDocument.setValue("Timespan", timeSpan);
	            lineDocument.setValue("SalaryMonth", salaryMonth);
	            lineDocument.setValue("OverTime", overTimeCosts);
	            lineDocument.setValue("SalaryTotal", (salaryMonth + overTimeCosts));
	            isFirst = false;
      		  }
        	}
        	if(occupationNameToShow.equals("Ausbildung extern")) {
		        	lineDocument.setValue("ExpenseAccount", educationExternNumber);
	        	} else {
	            	lineDocument.setValue("ExpenseAccount", expenseAccount);
	            }
	    	    lineDocument.setValue("Occupation", occupationNameToShow);
	    	    lineDocument.setValue("TotalTime", allUnitHours);
	    	    lineDocument.setValue("TotalPercent", ((allUnitHours / allHours) * 100));
	    	    lineDocument.setValue("InternalCosts", internalCosts);
	    	    lineDocument.setValue("ExternalCosts", externalCosts);
	    	    lineDocument.setValue("ExtraAmount", Value.round(((salaryMonth + overTimeCosts) * allUnitHours / allHours), 2));
	    	    result.addDocument(lineDocument);

        }
      }



      // Absence rows, alphabetical by presence caption. The header fields go on the first one only
      // when the interval lacks external or internal occupations and no earlier row took them.
      // ExternalCosts reads the third array slot, which stays 0.
      for (final Iterator iterator = allAbsences.keySet().iterator(); iterator.hasNext();) {
    	final String occupationName = (String) iterator.next();
        final double[] tempArray = allAbsences.get(occupationName);
        final double hours = tempArray[0];
        final double internalCosts = tempArray[1];
        final double externalCosts = tempArray[2];


        if(showIndicatorLines) {
        	lineDocument = application.create(chartDocumentType);
        } else {
        	lineDocument = application.create(chartDocumentType+"Reduced");
        }


        if(hours > 0) {
      	  if(allExtOccupations.size() <= 0 || allIntOccupations.size() <= 0 ) {
      		if(isFirst) {
            	if(!nameSet) {
            		lineDocument.setValue("Employee", employeeLink);
            		nameSet = true;
            	}
            	lineDocument.setValue("PersonalNumber", personalNumber);
            	lineDocument.setValue("Timespan", timeSpan);
            	lineDocument.setValue("SalaryMonth", salaryMonth);
            	lineDocument.setValue("OverTime", overTimeCosts);
            	lineDocument.setValue("SalaryTotal", (salaryMonth + overTimeCosts));
            	if(isFirst) {
            		isFirst = false;
            	}
      		  }
        	}
              lineDocument.setValue("Occupation", occupationName);
              // All absence rows share the configured absences account number.
              lineDocument.setValue("ExpenseAccount", absencesNumber);
              lineDocument.setValue("TotalTime", hours);
              lineDocument.setValue("TotalPercent", ((hours / allHours) * 100));
              lineDocument.setValue("InternalCosts", internalCosts);
              lineDocument.setValue("ExternalCosts", externalCosts);
              lineDocument.setValue("ExtraAmount", Value.round(((salaryMonth + overTimeCosts) * hours / allHours), 2));
              result.addDocument(lineDocument);
        }
      }

      // The Total row appears whenever any group has entries, even if every row was skipped for
      // zero hours. TotalPercent is 100 when allHours is positive and 0 otherwise. ExtraAmount is
      // salary plus overtime, the amount the per-row ExtraAmount values split by share of hours.
      if(allExtOccupations.size() > 0 || allIntOccupations.size() > 0 || allAbsences.size() > 0) {
    	    if(showIndicatorLines) {
    	    	lineDocument = application.create(chartDocumentType);
    	    } else {
    	    	lineDocument = application.create(chartDocumentType+"Reduced");
    	    }

    	    lineDocument.setValue("Occupation", new Value(application.getCaption("Document", "Total")));
    	    lineDocument.setValue("TotalTime", allHours);
    	    lineDocument.setValue("TotalPercent", (allHours > 0 ? ((allHours / allHours) * 100) : 0.0));
    	    lineDocument.setValue("InternalCosts", allInternalCosts);
    	    lineDocument.setValue("ExternalCosts", allExternalCosts);
    	    lineDocument.setValue("ExtraAmount", salaryMonth + overTimeCosts);
    	    result.addDocument(lineDocument);
    	    lineDocument = application.create(chartDocumentType);
      }


      // Indicator block: an empty spacer row when any group or indicator applies, then the
      // optional travel costs, hours indicator and costs indicator rows.
      if(showIndicatorLines) {
    	  if(    allExtOccupations.size() > 0 ||
    		     allIntOccupations.size() > 0 ||
    		     allAbsences.size() > 0 ||
    	    	(allInternalHours > 0 && allExternalHours > 0) ||
    	    	(wageCosts > 0 && allExternalCosts > 0) ||
                travelCosts > 0) {

    		  if(showIndicatorLines) {
    			  lineDocument = application.create(chartDocumentType);
    		  } else {
    			  lineDocument = application.create(chartDocumentType+"Reduced");
    		  }
    		  result.addDocument(lineDocument);
    	  }

          if(travelCosts > 0) {
        	  if(showIndicatorLines) {
        		  lineDocument = application.create(chartDocumentType);
        	  } else {
        	      lineDocument = application.create(chartDocumentType+"Reduced");
        	  }
        	  lineDocument.setValue("Occupation", new Value(application.getCaption("Document", "TravelCosts")));
              lineDocument.setValue("InternalCosts", travelCosts);
              result.addDocument(lineDocument);
              lineDocument = application.create(chartDocumentType);
          }


          // Internal hours as a percentage of external hours, e.g. 40 and 120 give about 33.3. The
          // row is shown only when both are positive, which also keeps the divisor above zero.
          if(allInternalHours > 0 && allExternalHours > 0) {
        	  if(showIndicatorLines) {
        		  lineDocument = application.create(chartDocumentType);
        	  } else {
        		  lineDocument = application.create(chartDocumentType+"Reduced");
              }
        	  lineDocument.setValue("Occupation", new Value(application.getCaption("Document", "HoursIndicator")));
              lineDocument.setValue("TotalPercent", ((allInternalHours / allExternalHours) * 100));
              result.addDocument(lineDocument);
          }

          // wageCosts as a percentage of external costs, e.g. 5000 against 10000 gives 50. Both
          // must be positive for the row to appear.
          if(wageCosts > 0 && allExternalCosts > 0) {
        	 if(showIndicatorLines) {
        		 lineDocument = application.create(chartDocumentType);
        	 } else {
        		 lineDocument = application.create(chartDocumentType+"Reduced");
        	 }

            lineDocument.setValue("Occupation", new Value(application.getCaption("Document", "CostsIndicator")));
            lineDocument.setValue("TotalPercent", ((wageCosts / allExternalCosts) * 100));
            result.addDocument(lineDocument);
          }
        }


        // Trailing blank row that separates this interval's block from the next, added in both
        // variants under the same condition as the spacer.
        if (allExtOccupations.size() > 0 ||
        allIntOccupations.size() > 0 ||
        allAbsences.size() > 0 ||
        (allInternalHours > 0 && allExternalHours > 0) ||
        (wageCosts > 0 && allExternalCosts > 0) ||
        travelCosts > 0) {
        	  if(showIndicatorLines) {
        		  lineDocument = application.create(chartDocumentType);
        	  } else {
        		  lineDocument = application.create(chartDocumentType+"Reduced");
              }
              result.addDocument(lineDocument);
        }
        }
      }
    }

    return result;
  }

	  /**
	   * Loads the employee's working times dated within [begin, end] that are neither present nor
	   * planned present, sorted by date, with access control off. Each entry's Duration is read as
	   * hours by the caller. The table is empty when there are none and otherwise has exactly one
	   * key, the link created from the employee.
	   */
	  protected Hashtable getAbsentTimes(final Document employee, final DateTime begin, final DateTime end) {
	    final Query wtQuery = new Query();
	    wtQuery.setDocumentType("WorkingTime");
	    wtQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
	    wtQuery.setAccessControl(false);
	    wtQuery.sort("Date", true);
	    wtQuery.add(Query.exp("Presence", "!=", new Value(WorkingTimeType.PRESENT.toString())));
			wtQuery.add(Query.exp("Presence", "!=", new Value(WorkingTimeType.PRESENT_PLANNED.toString())));
			wtQuery.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));
			wtQuery.add(Query.exp("Date", ">=", new Value(begin)));
			wtQuery.add(Query.exp("Date", "<=", new Value(end)));

			final CollectionDocument allAbsenceTimes = application.performQuery(wtQuery);
	    final Hashtable<DocumentLink,Vector<Document>> employeeAbsencesHT = new Hashtable<DocumentLink,Vector<Document>>();
	    final DocumentLink employeeLink = employee.createDocumentLink();
	    for(int i = 0; i < allAbsenceTimes.getDocumentCount(); i++) {
	      final Document absenceDoc = allAbsenceTimes.getDocument(i);
	      // Every loaded entry goes under the same key, so the vector collects all of them in
	      // query order.
	      if(!employeeAbsencesHT.containsKey(employeeLink)) {
	        final Vector<Document> employeeAbsences = new Vector<Document>();
	        employeeAbsences.addElement(absenceDoc);
	        employeeAbsencesHT.put(employeeLink, employeeAbsences);
	      } else {
	        final Vector<Document> employeeAbsences = employeeAbsencesHT.get(employeeLink);
	        employeeAbsences.addElement(absenceDoc);
	        employeeAbsencesHT.put(employeeLink, employeeAbsences);
	      }
	    }
	    return employeeAbsencesHT;
	  }

  /**
   * One job document is added per distinct job of the time-tracking entries with positive Time in
   * [begin, end], inclusive, in order of first entry date. Access control is off so jobs of any
   * project are seen. If loading a job fails, the error is logged and the job is left out.
   */
  protected CollectionDocument getJobsFromTTs(final Document employee, final DateTime begin, final DateTime end) {
    final Query ttQuery = new Query();
		ttQuery.setDocumentType("TimeTracking");
		ttQuery.setAccessControl(false);
		ttQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
		ttQuery.add("Date", ">=", new Value(begin));
		ttQuery.add("Date", "<=", new Value(end));
		ttQuery.add("Time", ">", new Value(0.0));
		// Joins each entry to its job, so the Job.Employee condition restricts the entries to this
		// employee's jobs.
		ttQuery.add(Query.exp("Job", "=", "Job.Job"));
		ttQuery.add(Query.exp("Job.Employee", "=", new Value(employee.createDocumentLink())));
		final Sorting s = new Sorting(application);
		s.sort("Date", true);
		ttQuery.setSorting(s);
		final CollectionDocument timeTrackings = application.performQuery(ttQuery);

		final CollectionDocument jobs = new CollectionDocumentImpl(application);
    for(int j = 0; j < timeTrackings.getDocumentCount(); j++) {
      final Document ttDoc = timeTrackings.getDocument(j);
      // The entry's Job value is wrapped into a link to a Job document in the "Default" store
      // before loading.
      final DocumentLink jobLink = new DocumentLink(".", "Default", "Job", ttDoc.getValue("Job"));
      Document jobDoc = null;
      try {
        jobDoc = application.getDocument(jobLink);
      }
      catch (final AccessException ex) {
        application.log(ex);
      }
      catch (final DataNotFoundException ex) {
        application.log(ex);
      }
      if(jobDoc != null) {
        jobs.addDocument(jobDoc, (byte)1);
      }
    }
    return jobs;
  }

	  /**
	   * Sums Amount over the employee's PayedOffTime time account changes booked within [begin,
	   * end]. The result is keyed by the employee's link and is empty when there are no bookings;
	   * the caller prices the sum as overtime hours.
	   */
	  protected Hashtable getTimeAccountBookings(final Document employee, final DateTime begin, final DateTime end) {
	    final Query overTimeQuery = new Query();
	    overTimeQuery.setDocumentType("EmployeeTimeAccountChange");
	    overTimeQuery.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));
	    overTimeQuery.add(Query.exp("EmployeeTimeAccountChangeType", "=", new Value("PayedOffTime")));
	    overTimeQuery.add(Query.exp("BookingDate", ">=", new Value(begin)));
	    overTimeQuery.add(Query.exp("BookingDate", "<=", new Value(end)));

	    final CollectionDocument overTimes = application.performQuery(overTimeQuery);
	    final Hashtable<DocumentLink,Double> employeeOverTimesHT = new Hashtable<DocumentLink,Double>();
	    final DocumentLink employeeLink = employee.createDocumentLink();
	    for(int i = 0; i < overTimes.getDocumentCount(); i++) {
	      final Document overTimeDoc = overTimes.getDocument(i);
	      double overTime = 0.0;
	      if(employeeOverTimesHT.containsKey(employeeLink)) {
	        overTime = (employeeOverTimesHT.get(employeeLink)).doubleValue();
	      }
	      overTime += overTimeDoc.doubleValue("Amount");
	      employeeOverTimesHT.put(employeeLink, new Double(overTime));
	    }
	    return employeeOverTimesHT;
	  }

  /**
   * Sums Amount over the employee's drives whose Travel value is 8 and whose span overlaps the
   * period, skipping null amounts. With only begin given, drives ending on or after it count; with
   * only end given, drives starting on or before it count; with neither, every such drive counts.
   */
  public double getDriveCosts(DocumentLink employeeLink, DateTime begin, DateTime end) {
    double sum = 0.0;
    Query drivesQuery = new Query();
    drivesQuery.setDocumentType("Drive");
    drivesQuery.add(Query.exp("Employee", "=", new Value(employeeLink)));
    drivesQuery.add(Query.exp("Travel", "=", new Value((byte) 8)));
    if(begin != null && end != null) {
       // drives overlapping the period: covering its start, covering its end, or lying within it
       QueryExpression[] qes1 = new QueryExpression[2];
       QueryExpression[] qes2 = new QueryExpression[2];
       QueryExpression[] qes3 = new QueryExpression[2];
       QueryExpression[] qesCompound = new QueryExpression[3];
       qes1[0] = new QueryExpression("DriveEnd", (byte) 5, new Value(begin));
       qes1[1] = new QueryExpression("DriveBegin", (byte) 3, new Value(begin));
       qesCompound[0]= new QueryExpression(true, qes1);
       qes2[0] = new QueryExpression("DriveEnd", (byte) 5, new Value(end));
       qes2[1] = new QueryExpression("DriveBegin", (byte) 3, new Value(end));
       qesCompound[1]= new QueryExpression(true, qes2);
       qes3[0] = new QueryExpression("DriveEnd", (byte) 3, new Value(end));
       qes3[1] = new QueryExpression("DriveBegin", (byte) 5, new Value(begin));
       qesCompound[2]= new QueryExpression(true, qes3);
       drivesQuery.add(new QueryExpression(false, qesCompound));
    }
    else {
     if(begin != null) {
          drivesQuery.add(Query.exp("DriveEnd", ">=", new Value(begin)));
        }
        else {
           if(end != null) {
                drivesQuery.add(Query.exp("DriveBegin", "<=", new Value(end)));
           }
         }
    }
    CollectionDocument employeeDrives = application.performQuery(drivesQuery);
    for(int i = 0; i < employeeDrives.getDocumentCount(); i++) {
      Document driveDoc = employeeDrives.getDocument(i);
      if(!driveDoc.getValue("Amount").isNull()) {
        sum = sum + driveDoc.doubleValue("Amount");
      }
    }
    return sum;
  }

  /**
   * Same scheme as getDriveCosts for Travel documents, using TimeBegin and TimeEnd and summing the
   * Sum field without a Travel value filter.
   */
  public double getTravelCosts(DocumentLink employeeLink, DateTime begin, DateTime end) {
    double sum = 0.0;
    Query travelsQuery = new Query();
    travelsQuery.setDocumentType("Travel");
    travelsQuery.add(Query.exp("Employee", "=", new Value(employeeLink)));
    if(begin != null && end != null) {
       // travels overlapping the period: covering its start, covering its end, or lying within it
       QueryExpression[] qes1 = new QueryExpression[2];
       QueryExpression[] qes2 = new QueryExpression[2];
       QueryExpression[] qes3 = new QueryExpression[2];
       QueryExpression[] qesCompound = new QueryExpression[3];
       qes1[0] = new QueryExpression("TimeEnd", (byte) 5, new Value(begin));
       qes1[1] = new QueryExpression("TimeBegin", (byte) 3, new Value(begin));
       qesCompound[0]= new QueryExpression(true, qes1);
       qes2[0] = new QueryExpression("TimeEnd", (byte) 5, new Value(end));
       qes2[1] = new QueryExpression("TimeBegin", (byte) 3, new Value(end));
       qesCompound[1]= new QueryExpression(true, qes2);
       qes3[0] = new QueryExpression("TimeEnd", (byte) 3, new Value(end));
       qes3[1] = new QueryExpression("TimeBegin", (byte) 5, new Value(begin));
       qesCompound[2]= new QueryExpression(true, qes3);
       travelsQuery.add(new QueryExpression(false, qesCompound));
    }
    else {
     if(begin != null) {
          travelsQuery.add(Query.exp("TimeEnd", ">=", new Value(begin)));
        }
        else {
           if(end != null) {
                travelsQuery.add(Query.exp("TimeBegin", "<=", new Value(end)));
           }
         }
    }
    CollectionDocument employeeTravels = application.performQuery(travelsQuery);
    for(int i = 0; i < employeeTravels.getDocumentCount(); i++) {
      Document travelDoc = employeeTravels.getDocument(i);
      if(!travelDoc.getValue("Sum").isNull()) {
        sum = sum + travelDoc.doubleValue("Sum");
      }
    }
    return sum;
  }

  /**
   * Sums Amount over the employee's receipts that have Travel value 8, the standard travel cost
   * and a date within the period. Either date may be null to leave that side open.
   */
  protected double getReceiptCosts(DocumentLink employeeLink, Document config, DateTime begin, DateTime end) {
    double sum = 0.0;
    Document travelCost = null;
    DocumentLink costLink = null;
    // The cost link comes from the config's StandardTravelCost or, when that is null, from the
    // application's "TravelCost" data object. Matching by the plain cost text applies only when
    // costLink is null.
    if(!config.getValue("StandardTravelCost").isNull()) {
        costLink = config.documentLinkValue("StandardTravelCost");
    }
    else {
      travelCost = (Document) application.getData("TravelCost");
      costLink = new DocumentLink(travelCost);
    }
    Query receiptsQuery = new Query();
    receiptsQuery.setDocumentType("Receipt");
    receiptsQuery.add(Query.exp("Employee", "=", new Value(employeeLink)));
    receiptsQuery.add(Query.exp("Travel", "=", new Value((byte) 8)));
    if(costLink != null) {
        receiptsQuery.add(Query.exp("Cost", "=", new Value(costLink)));
    }
    else {
        receiptsQuery.add(Query.exp("Cost", "=", new Value("Reisekosten")));
    }
    if(begin != null) {
          receiptsQuery.add(Query.exp("Date", ">=", new Value(begin)));
        }
    if(end != null) {
          receiptsQuery.add(Query.exp("Date", "<=", new Value(end)));
        }
    CollectionDocument employeeReceipts = application.performQuery(receiptsQuery);
    for(int i = 0; i < employeeReceipts.getDocumentCount(); i++) {
      Document receiptDoc = employeeReceipts.getDocument(i);
      if(!receiptDoc.getValue("Amount").isNull()) {
        sum = sum + receiptDoc.doubleValue("Amount");
      }
    }
    return sum;
  }

  /**
   * Returns internal hourly price and salary for the job's employee, starting from the employee's
   * InternalPrice and Salary fields. If the job has both planning dates, each contract overlapping
   * the planned span replaces a slot where it holds a positive value, and contracts later in the
   * list win. Otherwise the contract valid now, or the next one after now, does the same. Load
   * errors leave the slots as far as they were set.
   */
  protected double[] getInternalPrices(final Document job) {

    DocumentLink employeeLink = null;
    Document employee = null;
    final double[] internalPrices = new double[2];
    final double[] contractInternalPrices = new double[2];

    try {
    employeeLink = job.documentLinkValue("Employee");
    employee = application.getDocument(employeeLink);

    if(employee != null) {
      if(!employee.getValue("InternalPrice").isNull()) {
    	internalPrices[0] = employee.doubleValue("InternalPrice");
      }
      if(!employee.getValue("Salary").isNull()) {
    	internalPrices[1] = employee.doubleValue("Salary");
      }
      final Employee employeeUtil = new Employee(employee);
      DateTime jobBegin = new DateTime();
	  DateTime jobEnd = new DateTime();

	  // Overlap rules: an open-ended contract counts when it begins on or before the planned end.
	  // A closed contract counts when it covers the planned end or the planned begin.
	  if(!job.getValue("BeginDatePlanning").isNull() && !job.getValue("EndDatePlanning").isNull()) {
		jobBegin = job.dateValue("BeginDatePlanning");
		jobEnd = job.dateValue("EndDatePlanning");
	    final ValueList contracts = employee.collectionValue("Contracts");

	    // Contracts are loaded with access control off; one that fails to load is logged and
	    // skipped.
	    for(int i = 0; i < contracts.size(); i++) {
          DocumentLink contractLink = contracts.get(i).documentLinkValue();
          contractLink.setAccessControl(false);
          Document contractDoc = null;
          try {
            contractDoc = application.getDocument(contractLink);
          }
          catch (final AccessException ex) {
            application.log(ex);
          }
          catch (final DataNotFoundException ex) {
            application.log(ex);
          }
          if(contractDoc != null) {
		    DateTime contractBegin = null;
		    DateTime contractEnd = null;
		    if(!contractDoc.getValue("ContractBegin").isNull()) {
		      contractBegin = contractDoc.dateValue("ContractBegin");
		    }
  		    if(!contractDoc.getValue("ContractEnd").isNull()) {
  		      contractEnd = contractDoc.dateValue("ContractEnd");
  		    }
  		    if(!contractDoc.getValue("InternalPrice").isNull()) {
  		      contractInternalPrices[0] = contractDoc.doubleValue("InternalPrice");
  		    }
  		    if(!contractDoc.getValue("Salary").isNull()) {
  		      contractInternalPrices[1] = contractDoc.doubleValue("Salary");
  		    }

		    // A contract with neither value positive takes no part in the overlap test.
		    if(contractInternalPrices[0] > 0 || contractInternalPrices[1] > 0) {
    	      if(contractBegin != null && contractEnd == null) {
    	  	    if(contractBegin.compare(jobEnd) <= 0) {
    	  	      if(contractInternalPrices[0] > 0) {
    	  	        internalPrices[0] = contractInternalPrices[0];
    	  	      }
    	  	      if(contractInternalPrices[1] > 0) {
      	  	        internalPrices[1] = contractInternalPrices[1];
      	  	      }
    	  	    }
    	      }
    	      else if(contractBegin != null && contractEnd != null && (((contractEnd).compare(jobEnd) >= 0 && contractBegin.compare(jobEnd) <= 0) ||
    	          (contractEnd.compare(jobBegin) >= 0 && contractBegin.compare(jobBegin) <= 0) ||
    		      (contractEnd.compare(jobEnd) >= 0 && contractBegin.compare(jobBegin) <= 0))) {
    		      if(contractBegin.compare(jobEnd) <= 0) {
        	  	    if(contractInternalPrices[0] > 0) {
        	  	        internalPrices[0] = contractInternalPrices[0];
        	  	      }
        	  	      if(contractInternalPrices[1] > 0) {
          	  	        internalPrices[1] = contractInternalPrices[1];
          	  	      }
        	  	  }
    	      }
		    }
          }
	    }
	  }
	  else {
        // Without planning dates, the current contract is used, or the next contract after now
        // when none is current; only positive values replace the slots.
        Document currentContract = employeeUtil.getContract(new DateTime());

		  if(currentContract == null) {
		    try {
		      currentContract = employeeUtil.getContractAfter(new DateTime());
		    }
		    catch (final DatastoreException ex) {
		      application.handleException(ex);
		    }
		  }
		  if(currentContract != null) {

			  if(!currentContract.getValue("InternalPrice").isNull() && currentContract.doubleValue("InternalPrice") > 0) {
			    internalPrices[0] = currentContract.doubleValue("InternalPrice");
			  }
			  if(!currentContract.getValue("Salary").isNull() && currentContract.doubleValue("Salary") > 0) {
		        internalPrices[1] = currentContract.doubleValue("Salary");
			  }
		  }
	  }
    }
    }
    catch (final AccessException ex) {
      application.log(ex);
    }
    catch (final DataNotFoundException ex) {
      application.handleException(ex);
    }


    // Salary fallback: when no positive salary was found, the occupation linked on the job
    // supplies HourlyPriceInternal.
    if(internalPrices[1] <= 0) {

	  Document occupation = null;
	  DocumentLink occupationLink = null;
	  if(!job.getValue("Occupation").isNull()) {
	    occupationLink = job.documentLinkValue("Occupation");
	  }
	  try {
	    occupation = application.getDocument(occupationLink);
	  }
	  catch (AccessException ex) {
	    application.log(ex);
	  }
	  catch (DataNotFoundException ex) {
	    application.log(ex);
	  }
	  if(occupation != null && !occupation.getValue("HourlyPriceInternal").isNull()) {
		internalPrices[1] = occupation.doubleValue("HourlyPriceInternal");
	  }
    }
    return internalPrices;
  }

  /**
   * Returns internal price, external price and salary for the employee in [begin, end]. Employee
   * fields come first; then each contract overlapping the period replaces a slot where it holds a
   * positive value, with later contracts in the list winning. Overlap works as in
   * getInternalPrices. Example: employee InternalPrice 40 and a matching contract with
   * InternalPrice 45 and no Salary give 45 in slot 0 and keep the employee's Salary in slot 2.
   */
  protected double[] getHourlyPrices(final Document employee, final DateTime begin, final DateTime end) {
    final double[] hourlyPrices = new double[3];

    if(!employee.getValue("InternalPrice").isNull()) {
    	hourlyPrices[0] = employee.doubleValue("InternalPrice");
    }
    if(!employee.getValue("ExternalPrice").isNull()) {
    	hourlyPrices[1] = employee.doubleValue("ExternalPrice");
    }
    if(!employee.getValue("Salary").isNull()) {
    	hourlyPrices[2] = employee.doubleValue("Salary");
    }
    final ValueList contracts = employee.collectionValue("Contracts");
    for(int i = 0; i < contracts.size(); i++) {

		  DocumentLink contractLink = contracts.get(i).documentLinkValue();
		  contractLink.setAccessControl(false);
		  Document contractDoc = null;
		  try {
			  contractDoc = application.getDocument(contractLink);
		  }
		  catch (final AccessException ex) {
			  application.log(ex);
		  }
		  catch (final DataNotFoundException ex) {
			  application.log(ex);
		  }
		  if(contractDoc != null) {
			DateTime contractBegin = null;
			DateTime contractEnd = null;
			// Created fresh for each contract, so a value a contract lacks never comes from an
			// earlier contract.
			final double[] contractHourlyPrices = new double[3];

			if(!contractDoc.getValue("ContractBegin").isNull()) {
			  contractBegin = contractDoc.dateValue("ContractBegin");
			}
		    if(!contractDoc.getValue("ContractEnd").isNull()) {
		      contractEnd = contractDoc.dateValue("ContractEnd");
		    }
		    if(!contractDoc.getValue("InternalPrice").isNull()) {
		      contractHourlyPrices[0] = contractDoc.doubleValue("InternalPrice");
		    }
		    if(!contractDoc.getValue("ExternalPrice").isNull()) {
		      contractHourlyPrices[1] = contractDoc.doubleValue("ExternalPrice");
		    }
		    if(!contractDoc.getValue("Salary").isNull()) {
		      contractHourlyPrices[2] = contractDoc.doubleValue("Salary");
		    }

			if(contractHourlyPrices[0] > 0 || contractHourlyPrices[1] > 0 || contractHourlyPrices[2] > 0) {
			  if(contractBegin != null && contractEnd == null) {
				if(contractBegin.compare(end) <= 0) {
				  if(contractHourlyPrices[0] > 0) {
					hourlyPrices[0] = contractHourlyPrices[0];
				  }
				  if(contractHourlyPrices[1] > 0) {
					hourlyPrices[1] = contractHourlyPrices[1];
				  }
				  if(contractHourlyPrices[2] > 0) {
					hourlyPrices[2] = contractHourlyPrices[2];
				  }
				}
			  }
			  else if(contractBegin != null && contractEnd != null && (((contractEnd).compare(end) >= 0 && contractBegin.compare(end) <= 0) ||
					  (contractEnd.compare(begin) >= 0 && contractBegin.compare(begin) <= 0) ||
					  (contractEnd.compare(end) >= 0 && contractBegin.compare(begin) <= 0))) {
				if(contractBegin.compare(end) <= 0) {
				  if(contractHourlyPrices[0] > 0) {
					hourlyPrices[0] = contractHourlyPrices[0];
				  }
				  if(contractHourlyPrices[1] > 0) {
					hourlyPrices[1] = contractHourlyPrices[1];
				  }
				  if(contractHourlyPrices[2] > 0) {
				    hourlyPrices[2] = contractHourlyPrices[2];
				  }
				}
			  }
			}
		  }
    }
    return hourlyPrices;
  }

  /**
   * Splits [begin, end] into one period per contract overlapping it, clipped to the contract. A
   * closed contract counts on inclusive overlap; a contract with only a begin counts when that
   * begin lies strictly before end, and runs to end; a contract without a begin is skipped.
   * Example: range days 1 to 31 and a contract for days 10 to 40 give days 10 to 31. Without
   * contracts the whole range is returned, and overlapping contracts yield overlapping periods
   * that are reported separately.
   */
  private List getContractIntervals(final Document employeeDoc, DateTime begin, DateTime end) {
	final List<TimePeriod> intervals = new ArrayList<TimePeriod>();

	final ValueList contracts = employeeDoc.collectionValue("Contracts");

	if(contracts.size() > 0) {
      for(int i = 0; i < contracts.size(); i++) {
  	    DocumentLink contractLink = contracts.get(i).documentLinkValue();
  	    contractLink.setAccessControl(false);
  	    try {
          Document contractDoc = application.getDocument(contractLink);
          DateTime contractBegin = contractDoc.dateValue("ContractBegin");
          DateTime contractEnd = contractDoc.dateValue("ContractEnd");

          DateTime periodBegin = new DateTime(begin);
          DateTime periodEnd = new DateTime(end);

          if(contractBegin != null && contractEnd != null) {
	        // Inclusive overlap test: the contract ends on or after begin and starts on or before
	        // end. The period bounds are then pulled in wherever the contract is narrower.
	        if(contractEnd.compare(begin) >= 0 && end.compare(contractBegin) >= 0) {
		      if(begin.compare(contractBegin) < 0) {
                periodBegin = new DateTime(contractBegin);
              }
		      if(contractEnd.compare(end) < 0) {
			    periodEnd = new DateTime(contractEnd);
              }
		      intervals.add(new TimePeriod(periodBegin, periodEnd));
            }
	      }
	      else {
	        if(contractBegin != null && contractBegin.compare(end) <  0) {
              if(begin.compare(contractBegin) < 0) {
                periodBegin = new DateTime(contractBegin);
              }
               periodEnd =  new DateTime(end);
               intervals.add(new TimePeriod(periodBegin, periodEnd));
             }
           }
         }
         catch (AccessException ex) {
           application.log(ex);
         }
         catch (DataNotFoundException ex) {
           application.log(ex);
         }
	   }
    }
    else {
      TimePeriod timePeriod = new TimePeriod(begin, end);
      intervals.add(timePeriod);
    }
    return intervals;
  }

  @Override
  public void registerChart() {
    // Registers this class as an assessment chart under the key
    // PerformEmployeeOccupation_Overview.
    ChartRegistry.registerChart("AssessmentChart", "PerformEmployeeOccupation_Overview", this.getClass());
  }

  public byte getType() {
    return 2;
  }

  @Override
  public DocumentTemplate[] createReportSamples() {
    final DocumentTemplate[] samples = new DocumentTemplate[1];
    if(showIndicatorLines) {
    	samples[0] = application.getTemplate(chartDocumentType);
    } else {
    	samples[0] = application.getTemplate(chartDocumentType+"Reduced");
    }
    return samples;

  }

  @Override
  public boolean isDesigneableReport() {
    return true;
  }
}
