/*
 * Builds a customer overview report over the projects that projectile.getTopProjects returns, then
 * sorts and renders them. evaluate gathers the projects. fillReportDocuments turns each project
 * into one row per matching offer, or a single row when it has none. The rows are rendered into a
 * compound report whose generated files are added to the ChartResult. When showEffortTable is set,
 * an effort-job table and a three-line sum table follow the project table. evaluate stores begin
 * and end before fillReportDocuments and getBilledResourceTime read them, and fillReportDocuments
 * adds to sumTable1 before createSumReport reads it, so evaluate's call order matters.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;

public class Report_CustomerOverview_Projects extends AbstractReportBasedChart {
	/**
	 * Row document type used by getTemplateName when showEffortTable is false; the next constant
	 * is used when it is true.
	 */
	private static final String chartDocumentType = "CustomerOverview_Projects";
	private static final String chartDocumentTypeWithEfforts = "CustomerOverview_ProjectsWithEfforts";
	/**
	 * Document type of the three rows built by createSumReport; its template is made on demand by
	 * createSumTemplate.
	 */
	private static final String chartSumDocumentType = "CustomerOverview_Projects_Sum";

	private Application application;

	/**
	 * Set from the Start and End parameters in evaluate; a null bound leaves that side of the
	 * offer and invoice date filters open.
	 */
	private DateTime begin;
	private DateTime end;

	/**
	 * Running total of project Budget values, added once per report row in fillReportDocuments and
	 * only ever increased in this class; sumTable2 is overwritten with the effort chart's sum in
	 * evaluate.
	 */
	private double sumTable1;
	private double sumTable2;

	/**
	 * Selects the row template, whether evaluate appends the effort and sum tables, and how many
	 * samples createReportSamples returns.
	 */
	protected boolean showEffortTable;



	/**
	 * Leaves application null and showEffortTable false, and builds no template.
	 */
	public Report_CustomerOverview_Projects() {
		super();
	}



	public Report_CustomerOverview_Projects(final Application application) {
		this(application, false);
	}



	/**
	 * createTemplate runs last because getTemplateName reads showEffortTable and the template
	 * lookup needs application.
	 */
	public Report_CustomerOverview_Projects(final Application application, final boolean showEffortTable) {
		super(application, "ProjectBilledTimeChart");
		this.application = application;
		this.showEffortTable = showEffortTable;
		createTemplate();
	}



	/**
	 * Always returns true; failures while building or writing the report are reported through
	 * result.setValid(false) and an error message instead.
	 */
	public boolean evaluate(final Document parameters, final ChartResult result) {
		final Projectile projectile = (Projectile) application.getData("Projectile");

		final ChartInputDataFilter filter =
			new ChartInputDataFilter(application,
									 new ProjectStructureChartFilter(application),
									 application.fullname("./config/charts/ProjectChart.xml"));

		// Source documents keyed by document type, as selected by the project-structure filter and
		// the ProjectChart configuration.
		final Hashtable data = filter.getSourceData(parameters);

		begin = parameters.dateValue("Start");
		end = parameters.dateValue("End");

		CollectionDocument projects = (CollectionDocument) data.get("Project");

		// With no filtered projects, falls back to every Project whose ParentProject is empty.
		if (projects == null) {
			final Query q = new Query();
			q.setDocumentType("Project");
			q.add(Query.exp("ParentProject", "=", new Value("")));

			projects = application.performQuery(q);
		}

		projects = projectile.getTopProjects(projects);

		projects.getCollection().sort(application);

		final CollectionDocument reportData = fillReportDocuments(projects);
		final ReportDefinition reportDefinition = getReportDefinition(getTemplateName());

		// The first row serves as the report template, and sorting only happens when there are
		// rows; with no rows, an empty project table is still produced.
		if (reportData.getDocumentCount() > 0) {
			final Document line = reportData.getDocument(0);
			reportDefinition.setTemplate(line);

			sort(parameters, reportData);
		}

		reportDefinition.setShowAutoringInformation(false);

		// Output format is derived from the Display parameter.
		final byte format = Report.outputFormat(parameters.stringValue("Display"));

		final String[] fileNames =
			application.getDownloadableDirectories("./charts", "$charts", true);

		// getDownloadableDirectories returns the output directory at index 0 and the download
		// directory at index 1.
		final String outputDirectory = fileNames[0];
		final String downloadDirectory = fileNames[1];
		String urlBase = null;

		// Servlet deployments link to the servlet URL; otherwise the ApplicationURL system
		// property is turned into a String through StringBuffer.
		if (application instanceof ServletApplication) {
			urlBase = ((ServletApplication) application).getServletURL();
		} else {
			urlBase = new StringBuffer().append("")
			.append(application.getSystemProperty("ApplicationURL")).toString();
		}

		try {
			final CompoundReport compoundReport =
			new CompoundReport(application.getCaption("Document", getName()));

			final FormatingReport projectReport =
			(FormatingReport) Report.createReport(reportDefinition, reportData, format, urlBase);

			// Tables appear in the order added: projects first, then effort jobs and sums when
			// enabled.
			compoundReport.add(projectReport, false);

			if (showEffortTable) {
				final Report_EffortJobs chart = new Report_EffortJobs(application);
				chart.setReportDefinitions(reportDefintionsBySample);
				chart.createReport(parameters);

				final FormatingReport effortReport = (FormatingReport) chart.getReport();
				compoundReport.add(effortReport, false);

				// Read only after chart.createReport has run, so the effort sum reflects the same
				// parameters.
				sumTable2 = chart.getEffortTableSum();

				// sumTable1 was filled by the fillReportDocuments call above.
				final FormatingReport sumReport = createSumReport(sumTable1, sumTable2, format);
				compoundReport.add(sumReport, false);
			}

			// Builds a footer from the default parameter info, appending any existing footer; a
			// BaseException here is only logged and the report is still generated.
			try {
				final TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

				final Block reportFooter = compoundReport.getReportFooter();
				if (reportFooter != null) {
					reportFooter.evaluate(null).flush(parameterInfo);
				}

				compoundReport.setReportFooter(parameterInfo);

			} catch (final BaseException ex) {
				application.log(ex);
			}

			// The compound report is written to the output directory, and the resulting files
			// become the chart result.
			result.addFiles(compoundReport.generate(outputDirectory));

		} catch (final com.infodesire.v20.parser.report.ParseException ex) {
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));

		} catch (final IOException ex) {
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));

		} catch (final ApplicationException ex) {
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
		}
		return true;
	}



	/**
	 * Registers the row template only when none exists under getTemplateName(). Its field names
	 * must cover every value fillReportDocuments sets, because each row is created from this
	 * template.
	 */
	public void createTemplate() {
		Document template = application.getTemplate(getTemplateName());

		if (template == null) {
			try {
				final DocumentHelper dh = new DocumentHelper();

				dh.put(new StringBuffer().append("DocumentType=")
				.append(getTemplateName()).toString());

				dh.put("FieldName=Name Type=STRING IsKey=1 FieldValue=Default");
				dh.put("FieldName=Offer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=OfferHeader Size=50 Descriptive=0");
				dh.put("FieldName=OfferDate IsKey=0 Null=0 Type=DATE Size=0 Descriptive=0");
				dh.put("FieldName=Project Size=50 Type=DOCUMENT_LINK Null=0 AllowedDocumentType=Project Query=ExternalProjects Descriptive=0 IsKey=0");
				dh.put("FieldName=Description Size=50 Type=STRING Null=0 Descriptive=1 IsKey=0 Enabled=1 AutoNumber=OfferHeader_Description");
				dh.put("FieldName=OfferAmountNetto IsKey=0 SubType=MONEY Type=FLOAT Size=0 Descriptive=0");
				dh.put("FieldName=OfferAmountBrutto IsKey=0 SubType=MONEY Type=FLOAT Size=0 Descriptive=0");
				dh.put("FieldName=OrderNumber IsKey=0 Type=STRING Size=50 Descriptive=0");
				dh.put("FieldName=ProjectBudget SubType=MONEY Size=0 Type=FLOAT CopyToDuplicate=0 Descriptive=0 IsKey=0");
				dh.put("FieldName=TotalTimePlanned SubType=DURATION Size=0 Type=FLOAT Min=0 Null=0 Descriptive=0 IsKey=0 Tab=Stammblatt");
				dh.put("FieldName=TotalResTimePlanned SubType=DURATION Size=0 Type=FLOAT Min=0 Null=0 Descriptive=0 IsKey=0 Tab=Stammblatt");
				dh.put("FieldName=CurrentTime SubType=DURATION Size=0 Type=FLOAT Min=0 Null=0 Descriptive=0 IsKey=0 Tab=Stammblatt");
				dh.put("FieldName=CurrentResTime SubType=DURATION Size=0 Type=FLOAT Min=0 Null=0 Descriptive=0 IsKey=0 Tab=Stammblatt");
				dh.put("FieldName=BilledTime SubType=DURATION Size=0 Type=FLOAT Min=0 Null=0 Descriptive=0 IsKey=0 Tab=Stammblatt");
				dh.put("FieldName=BilledResTime SubType=DURATION Size=0 Type=FLOAT Min=0 Null=0 Descriptive=0 IsKey=0 Tab=Stammblatt");
				dh.put("FieldName=Note IsKey=0 Type=STRING Size=255 Descriptive=0");


				template = dh.getDocument(application);
				// The template is bound to the template datastore before being stored there.
				template.setDatastore(application.getCurrentDatastore().getTemplateDatastore().getDatastore());

				application.getCurrentDatastore().getTemplateDatastore().put(getTemplateName(), template);

			} catch (final DuplicateValueException ex) {
				application.log(ex);
			}
		}
	}



	/**
	 * Builds the Key/Name/Sum template only when it is missing; a DuplicateValueException is
	 * ignored without logging.
	 */
	public void createSumTemplate() {
		Document template = application.getTemplate(chartSumDocumentType);

		if (template == null) {
			try {
				final DocumentHelper dh = new DocumentHelper();

				dh.put("DocumentType=" + chartSumDocumentType);

				dh.put("FieldName=Key Type=STRING IsKey=1 Size=50 ");
				dh.put("FieldName=Name Type=STRING IsKey=0 Size=50 ");
				dh.put("FieldName=Sum SubType=MONEY Size=0 Type=FLOAT Descriptive=0 IsKey=0 ");

				template = dh.getDocument(application);

				application.getCurrentDatastore()
				.getTemplateDatastore().put(chartSumDocumentType, template);

			} catch (final DuplicateValueException ex) {
			}
		}
	}



	/**
	 * For each project, fetches its jobs once, then queries OfferHeaders with status "Offer
	 * Included", linked to the project and within begin/end. Job totals are rebuilt for every row,
	 * so a project with two offers yields two rows with identical times and adds its Budget to
	 * sumTable1 twice.
	 */
	protected CollectionDocument fillReportDocuments(final CollectionDocument projects) {
		final CollectionDocument result = new CollectionDocumentImpl(application);

		double totalResourceTime = 0;
		double currentTime = 0;
		double currentResourceTime = 0;
		double billedTime = 0;
		double billedResourceTime = 0;

		for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {
			final Document project = projects.getDocument(projectIndex);
			// Jobs are loaded once per project and reused for every offer row of that project.
			final Project projectUtil = projectile.createProject(project);
			final CollectionDocument jobs = projectUtil.getJobs(true, true);
			final Query offQuery = new Query();

			offQuery.setDocumentType("OfferHeader");
			offQuery.add(Query.exp("OfferStatus", "=", new Value("Offer Included")));

			if (begin != null) {
				offQuery.add(Query.exp("OfferDate", ">=", new Value(begin)));
			}

			if (end != null) {
				offQuery.add(Query.exp("OfferDate", "<=", new Value(end)));
			}

			offQuery.add(Query.exp("Project", "=", new Value(new DocumentLink(project))));

			final CollectionDocument offers =
				application.performQuery(offQuery);

			// A project with no matching offer still gets one row, with the offer columns left
			// empty.
			if (offers.getDocumentCount() < 1) {
				final Document line = application.create(getTemplateName());

				final DocumentLink projectLink = new DocumentLink(project);

				// Access control is turned off on the link, and the project's display name is used
				// as its caption.
				projectLink.setAccessControl(false);
				projectLink.setCaption(project.getDisplayName(false));

				line.setValue("Project", projectLink);
				line.setValue("Description", project.getValue("Description"));
				line.setValue("OrderNumber", project.getValue("OrderNumber"));
				line.setValue("ProjectBudget", project.getValue("Budget"));

				// A null Budget is skipped so it does not enter sumTable1.
				if (!project.getValue("Budget").isNull()) {
					sumTable1 += project.doubleValue("Budget");
				}

				line.setValue("TotalTimePlanned", project.getValue("ProjectTimePlanning"));

				// Totals restart for each row, since these locals are declared outside the project
				// loop.
				totalResourceTime = 0;
				currentResourceTime = 0;
				currentTime = 0;
				billedTime = 0;
				billedResourceTime = 0;

				for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {
					final Document job = jobs.getDocument(jobIndex);

					currentTime += job.doubleValue("ActualTime");
					billedTime += job.doubleValue("BilledTime");

					// Resource figures count only jobs with a non-null ResourceItem; ActualTime
					// and BilledTime count for every job.
					if ((job.hasValue("ResourceItem")) && (!job.getValue("ResourceItem").isNull())) {
						totalResourceTime += job.doubleValue("EstimatedTime");
						currentResourceTime += Job.getTrackedResourceTime(job, begin, end);
						// Tracked and billed resource time use the report's begin/end, while
						// ActualTime and BilledTime are taken from the job unfiltered.
						billedResourceTime += getBilledResourceTime(job, begin, end);
					}
				}

				line.setValue("TotalResTimePlanned", totalResourceTime);
				line.setValue("CurrentResTime", currentResourceTime);

				line.setValue("CurrentTime", currentTime);
				line.setValue("BilledResTime", billedResourceTime);
				line.setValue("BilledTime", billedTime);
				result.addDocument(line);
			} else {
				for (int offerIndex = 0; offerIndex < offers.getDocumentCount(); offerIndex++) {
					final Document offer = offers.getDocument(offerIndex);
					final Document line = application.create(getTemplateName());

					final DocumentLink offerLink = new DocumentLink(offer);

					offerLink.setCaption(offer.getDisplayName(false));
					line.setValue("Offer", offerLink);
					line.setValue("OfferDate", offer.getValue("OfferDate"));

					// When the offer has no Project, the row keeps only Offer and OfferDate but is
					// still added below.
					if (!offer.getValue("Project").isNull()) {
						final DocumentLink projectLink = offer.documentLinkValue("Project");
						projectLink.setAccessControl(false);
						projectLink.setCaption(project.getDisplayName(false));
						line.setValue("Project", projectLink);
						line.setValue("Description", project.getValue("Description"));
						line.setValue("OfferAmountNetto", offer.getValue("Amount"));
						line.setValue("OfferAmountBrutto", offer.getValue("OfferTotal"));
						line.setValue("OrderNumber", project.getValue("OrderNumber"));
						line.setValue("ProjectBudget", project.getValue("Budget"));

						if (!project.getValue("Budget").isNull()) {
							sumTable1 += project.doubleValue("Budget");
						}

						line.setValue("Note", offer.getValue("Note"));
						line.setValue("TotalTimePlanned", project.getValue("ProjectTimePlanning"));

						totalResourceTime = 0;
						currentResourceTime = 0;
						currentTime = 0;
						billedTime = 0;
						billedResourceTime = 0;

						for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {
							final Document job = jobs.getDocument(jobIndex);

							currentTime += job.doubleValue("ActualTime");
							billedTime += job.doubleValue("BilledTime");

							if ((job.hasValue("ResourceItem")) && (!job.getValue("ResourceItem").isNull())) {
								totalResourceTime += job.doubleValue("EstimatedTime");
								currentResourceTime += Job.getTrackedResourceTime(job, begin, end);
								billedResourceTime += getBilledResourceTime(job, begin, end);
							}
						}

						line.setValue("TotalResTimePlanned", totalResourceTime);
						line.setValue("CurrentResTime", currentResourceTime);

						line.setValue("CurrentTime", currentTime);
						line.setValue("BilledResTime", billedResourceTime);
						line.setValue("BilledTime", billedTime);
					}

					result.addDocument(line);
				}
			}
		}

		return result;
	}



	@Override
	public void registerChart() {
		// Registers this class under OrderChart with the key
		// PerformReport_CustomerOverview_Projects.
		ChartRegistry.registerChart("OrderChart", "PerformReport_CustomerOverview_Projects", getClass());
	}



	@Override
	public byte getType() {
		return 2;
	}



	/**
	 * Example: with showEffortTable true the rows use CustomerOverview_ProjectsWithEfforts.
	 */
	public String getTemplateName() {
		return showEffortTable ? chartDocumentTypeWithEfforts : chartDocumentType;
	}



	/**
	 * Builds three rows: the offer sum, the effort sum, and their difference. For example,
	 * offerSum 10000 and effortSum 2500 give a Total of 7500. Totals are switched off so the
	 * report does not add its own sum row.
	 */
	protected FormatingReport createSumReport(final double offerSum,
											 final double effortSum,
											 final byte format)
											throws com.infodesire.v20.parser.report
												.ParseException {
		createSumTemplate();

		Document line = application.create(chartSumDocumentType);
		line.setValue("Name", new Value(application.getCaption("Chart", "Sum Orders")));
		line.setValue("Sum", new Value(offerSum));

		final ReportDefinition reportDefinition =
			getReportDefinition(chartSumDocumentType);

		Document effortLine = application.create(chartSumDocumentType);
		effortLine.setValue("Name", new Value(application.getCaption("Chart", "Effort Jobs")));
		effortLine.setValue("Sum", new Value(effortSum));

		Document totalLine = application.create(chartSumDocumentType);
		totalLine.setValue("Name", new Value(application.getCaption("Chart", "Total")));
		totalLine.setValue("Sum", new Value(offerSum - effortSum));

		final CollectionDocument temp = new CollectionDocumentImpl(application);
		temp.addDocument(line);
		temp.addDocument(effortLine);
		temp.addDocument(totalLine);

		reportDefinition.setShowAutoringInformation(false);
		reportDefinition.setShowTotals(false);

		final String[] fileNames =
		application.getDownloadableDirectories("./charts", "$charts", true);

		// Passes the download directory as the URL base of this table.
		return (FormatingReport) Report.createReport(reportDefinition, temp, format, fileNames[1]);
	}



	@Override
	public Document[] createReportSamples() {
		// Sample order matches the tables in evaluate: project rows, then the first effort-job
		// sample, then a sum row.
		Document[] samples = new Document[showEffortTable ? 3 : 1];
		samples[0] = application.create(getTemplateName());

		if (showEffortTable) {
			createSumTemplate();
			samples[1] = new Report_EffortJobs(application).createReportSamples()[0];
			samples[2] = application.create("CustomerOverview_Projects_Sum");
		}

		return samples;
	}



	// Billed hours from invoice lines whose source is the job itself or its resource item.
	private double getBilledResourceTime(final Document job, final DateTime begin, final DateTime end) {
		double billedResourceTime = 0;

		if (job == null) {
			return billedResourceTime;
		}

		// The cutoff for job-sourced invoice lines is a new DateTime unless the Projectile
		// customization sets InvoiceOfferCheckDate.
		DateTime checkDate = new DateTime();
		final Document config = projectile.getCustomization("Projectile");

		if ((config != null)
			&& (config.hasValue("InvoiceOfferCheckDate")
			&& (!config.getValue("InvoiceOfferCheckDate").isNull()))) {
				checkDate = config.dateTimeValue("InvoiceOfferCheckDate");
		}

		// First query: hours from lines of billed invoices whose Source is the job itself, dated
		// up to checkDate, with access control off. begin and end are not applied here.
		Query query = new Query();
		query.setAccessControl(false);
		query.setDocumentType("InvoiceLine");
		query.add(Query.exp("Source", "=", new Value(new DocumentLink(job))));
		query.add(Query.exp("InvoiceLine.Invoice", "->", "InvoiceHeader"));
		query.add(Query.exp("InvoiceHeader.InvoiceStatus", "=", new Value("Billed")));
		query.add(Query.exp("InvoiceHeader.InvoiceDate", "<=", new Value(checkDate)));

		CollectionDocument result = application.performQuery(query);

		for (int i = 0; i < result.getDocumentCount(); i++) {
			final Document invLine = result.getDocument(i);
			billedResourceTime += invLine.doubleValue("Hours");
		}

		// Second query: hours from lines of billed invoices whose Source is the job's ResourceItem
		// and whose invoice belongs to the job's Project, limited by begin/end when set. Both sums
		// are added together.
		query = new Query();
		query.setAccessControl(false);
		query.setDocumentType("InvoiceLine");
		query.add(Query.exp("Source", "=", new Value(job.getValue("ResourceItem"))));
		query.add(Query.exp("InvoiceLine.Invoice", "->", "InvoiceHeader"));
		query.add(Query.exp("InvoiceHeader.InvoiceStatus", "=", new Value("Billed")));
		query.add(Query.exp("InvoiceHeader.Project", "=", job.getValue("Project")));

		if (begin != null) {
			query.add(Query.exp("InvoiceHeader.InvoiceDate", ">=", new Value(begin)));
		}

		if (end != null) {
			query.add(Query.exp("InvoiceHeader.InvoiceDate", "<=", new Value(end)));
		}

		result = application.performQuery(query);

		for (int i = 0; i < result.getDocumentCount(); i++) {
			final Document invLine = result.getDocument(i);
			billedResourceTime += invLine.doubleValue("Hours");
		}

		return billedResourceTime;
	}
}
