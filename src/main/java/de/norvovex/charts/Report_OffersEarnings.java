/*
 * Builds a report that sums offer earnings and planned effort for each top-level project, and
 * writes the report as files into a downloadable charts directory. The constructor registers an
 * OffersEarnings document template if none exists yet. evaluate then gets projects from the chart
 * filter or a query, and fillReportDocuments turns each project with matching offers into one
 * OffersEarnings row. getHoursPerDay converts job hours into person days, using a per-employee
 * cache that lasts for one fillReportDocuments call. evaluate then loads a stored report
 * definition or falls back to a default one, sorts the rows, appends parameter info to the footer
 * and generates the output.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DataNotFoundException;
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
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class Report_OffersEarnings extends AbstractReportBasedChart {

	private static final String chartDocumentType = "OffersEarnings";
	/**
	 * Set only by the one-argument constructor, and every method below reads it, so instances must
	 * be built through that constructor before use.
	 */
	private Application application;
	/**
	 * Overwritten from the Start and End parameters on every evaluate call, so these fields hold
	 * the values of the latest call.
	 */
	private DateTime begin;
	private DateTime end;
	private View view;

	public Report_OffersEarnings() {

	}

	/**
	 * The application must be assigned before createTemplate runs, because createTemplate reads it
	 * to look up and register the template.
	 */
	public Report_OffersEarnings(Application application) {
		super(application, "Report_OffersEarnings");
		this.application = application;

		createTemplate();
	}

	/**
	 * EvaluateChart
	 */
	public boolean evaluate(Document parameters, ChartResult result) {

		// Used only when the filter supplies projects, to reduce them through getTopProjects.
		Projectile projectile = (Projectile) application.getData("Projectile");

		ChartInputDataFilter filter = new ChartInputDataFilter(application, new ProjectStructureChartFilter(application),
				application.fullname("./config/charts/ProjectChart.xml"));

		Hashtable data = filter.getSourceData(parameters);

		// Fill begin DateTime and end DateTime
		begin = parameters.dateValue("Start");
		end = parameters.dateValue("End");

		CollectionDocument projects = (CollectionDocument) data.get("Project");

		// Without filtered projects, all projects whose ParentProject equals the empty value are
		// queried instead, so the report falls back to root-level projects.
		if (projects == null) {
			Query q = new Query();
			q.setDocumentType("Project");
			q.add(Query.exp("ParentProject", "=", new Value("")));
			projects = application.performQuery(q);
		} else {
			projects = projectile.getTopProjects(projects);
		}

		// Projects including offers for report generation
		CollectionDocument reportData = fillReportDocuments(projects);

		Document reportDefinitionDocument = null;

		// Access control is switched off for the definition lookup. A missing definition is logged
		// while an access failure is ignored, and in both cases the default definition named
		// OffersEarnings is used.
		try {
			DocumentLink defiLink = new DocumentLink(".", "Reports", "Report", new Value("OffersEarnings"));
			defiLink.setAccessControl(false);
			reportDefinitionDocument = application.getDocument(defiLink);
		} catch (DataNotFoundException ex) {
			application.log(ex.toString());
		} catch (AccessException ex) {
		}

		ReportDefinition reportDefinition = new ReportDefinition("OffersEarnings");

		if (reportDefinitionDocument != null)
			reportDefinition = new ReportDefinition(reportDefinitionDocument);

		// With no rows, no template is set and no sorting happens, but a report is still generated
		// from the empty collection.
		if (reportData.getDocumentCount() > 0) {

			// Take the first document as sample
			Document line = reportData.getDocument(0);

			reportDefinition.setTemplate(line);

			// Sort parameter and set
			sort(parameters, reportData);
		}

		byte format = Report.outputFormat(parameters.stringValue("Display"));

		String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
		String outputDirectory = fileNames[0];
		String downloadDirectory = fileNames[1];
		String urlBase = null;

		// A servlet application supplies its own URL; otherwise the ApplicationURL system property
		// is turned into a string by concatenation.
		if (application instanceof ServletApplication)
			urlBase = ((ServletApplication) application).getServletURL();
		else
			urlBase = "" + application.getSystemProperty("ApplicationURL");

		try {
			Report report = Report.createReport(reportDefinition, reportData, format, urlBase);

			// The new footer holds the default parameter info first, followed by the tokens of any
			// footer the definition already had.
			TokenStream parameterInfo = new TokenStream();

			ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

			Block reportFooter = report.getReportFooter();

			if (reportFooter != null) {
				TokenStream s = reportFooter.evaluate(null);
				s.flush(parameterInfo);
			}

			report.setReportFooter(parameterInfo);

			// Generates the report in the output directory.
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

	public void createTemplate() {

		Document template = application.getTemplate("OffersEarnings");

		// Builds the template only when the application has none under this name, so repeated
		// construction does not redefine it. Name is the sole key field and defaults to Default.
		if (template == null) {
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put("DocumentType=OffersEarnings");
				dh.put("FieldName=Name Type=STRING IsKey=1 FieldValue=Default");

				dh.put(
						"FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Size=50 Descriptive=0");

				dh.put("FieldName=ProjectStatus IsKey=0 Type=STRING Size=50 Descriptive=0");

				dh.put(
						"FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Size=50 Descriptive=0");

				dh.put("FieldName=Product IsKey=0 Type=STRING Size=50 Descriptive=0");

				dh.put("FieldName=Earnings IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0");
				dh.put("FieldName=PlannedEffort IsKey=0 Type=FLOAT Size=0 SubType=MONEY Descriptive=0");

				dh.put("FieldName=ProjectTime IsKey=0 Type=STRING Size=50 Descriptive=0");

				dh.put(
						"FieldName=SalesPerson IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Size=50 Descriptive=0");

				dh.put("FieldName=PlannedManagers IsKey=0 Type=STRING Descriptive=0");

				dh.put("FieldName=OfferCreationDate IsKey=0 Type=STRING Descriptive=0");

				{

					template = dh.getDocument(application);

					// The template is bound to the template datastore and stored under
					// OffersEarnings, the same name that fillReportDocuments and
					// createReportSamples pass to application.create.
					template.setDatastore(application.getCurrentDatastore().getTemplateDatastore().getDatastore());

					application.getCurrentDatastore().getTemplateDatastore().put("OffersEarnings", template);
				}
			} catch (DuplicateValueException ex) {
				// On a duplicate value the error is only logged and the template stays
				// unregistered.
				application.log(ex);

			}

		}
	}

	/**
	 * Fills the reportDocuments which will be further used for report generation.
	 */
	protected CollectionDocument fillReportDocuments(CollectionDocument projects) {

		// Generate result set to be returned.
		CollectionDocument result = new CollectionDocumentImpl(application);

		// Shared by all projects in this call, so each employee's hours per day are looked up once
		// per report.
		Hashtable employeeHoursHT = new Hashtable();

		for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {

			// A line is created for every project, but it is added to the result only when the
			// project has offers.
			Document line = application.create("OffersEarnings");

			// Take the appropriate project
			Document project = projects.getDocument(projectIndex);
			Project projectUtil = new Project(project);

			// Declare query for offer documents
			Vector queryExpressions = new Vector();

			// Filters offers by OfferStatus against the value Offer Cancelled, using operator code
			// 1.
			QueryExpression queryExpression1 = new QueryExpression("OfferStatus", (byte) 1,
					new Value("Offer Cancelled"));

			queryExpressions.addElement(queryExpression1);

			// Get offers under that project
			CollectionDocument offers = projectUtil.getActualOfType(true, false, "OfferHeader", new Vector(),
					queryExpressions);

			// Projects with no matching offers produce no row at all.
			if (offers.getDocumentCount() >= 1) {

				DocumentLink projectLink = null;
				DocumentLink customerLink = null;
				DocumentLink salesPersonLink = null;

				String projectStatus = "";
				String product = "";

				double earnings = 0.0;
				double effortPd = 0.0;

				String projectTimeSpan = "";

				Collection projectManagers = new Collection();
				String managerNames = "";
				String offerCreationDate = "";

				projectManagers = projectUtil.getProjectManagers();

				// Only the manager at index 0 supplies managerNames. If that manager cannot be
				// loaded, the field stays empty even when later managers load. A name is FirstName
				// plus a space and Name, so a manager with only Name gets a leading space.
				for (int manIndex = 0; manIndex < projectManagers.size(); manIndex++) {

					DocumentLink managerLink = projectManagers.get(manIndex).documentLinkValue();

					Document manager = null;
					managerLink.setAccessControl(false);
					try {
						manager = application.getDocument(managerLink);
					} catch (AccessException e) {
					} catch (DatastoreException e) {
						// Access failures are silently skipped, while other datastore errors go to
						// the application's exception handler.
						application.handleException(e);
					}

					if (manager != null) {

						String managerName = "";
						if (manager.hasValue("FirstName") && !manager.getValue("FirstName").isNull())
							managerName += manager.stringValue("FirstName");

						if (manager.hasValue("Name") && !manager.getValue("Name").isNull())
							managerName += " " + manager.stringValue("Name");

						if (manIndex < 1)
							managerNames = managerName;
					}
				}

				// Project timespan
				DateTime projectBegin = null;

				if (!project.getValue("ProjectBeginDatePlanning").isNull())
					projectBegin = project.dateValue("ProjectBeginDatePlanning");

				DateTime projectEnd = null;

				if (!project.getValue("ProjectEndDatePlanning").isNull())
					projectEnd = project.dateValue("ProjectEndDatePlanning");

				// With both dates the span reads begin - end. With only an end date it starts with
				// " - ", and with neither it stays empty.
				if (projectBegin != null)
					projectTimeSpan = projectBegin.getDateString();

				if (projectEnd != null)
					projectTimeSpan += " - " + projectEnd.getDateString();

				// Get the project status with caption
				String active = "";

				if (!project.getValue("Active").isNull())
					active = project.stringValue("Active");

				// A null Active value is looked up as the empty string, so the status caption is
				// still resolved.
				projectStatus = application.getCaption("Value.Active", active);

				// Customer
				if (!project.getValue("Customer").isNull()) {

					customerLink = project.documentLinkValue("Customer");

					customerLink.setAccessControl(false);

					Document customerDoc = null;
					try {
						customerDoc = application.getDocument(customerLink);
					} catch (AccessException ex) {
						application.log(ex);
					} catch (DataNotFoundException ex) {
						application.log(ex);
					}

					if (customerDoc != null && customerDoc.hasValue("Products")) {

						Collection products = customerDoc.collectionValue("Products");

						// Only the first entry of the customer's Products collection is kept.
						for (int productIndex = 0; productIndex < products.size(); productIndex++) {

							if (productIndex == 0)
								product = products.get(productIndex).stringValue();
						}
					}
				}

				// Cumulate the data which of interest.
				int offerCount = offers.getDocumentCount();

				if (offerCount > 0) {

					// Sorting by OfferDate makes the document at offerCount - 1 the one whose date
					// is shown as the offer creation date.
					Sorting sorting = new Sorting(application);
					sorting.sort("OfferDate", true);
					offers.sort(sorting);

					// Take only the last one after sorting
					Document offerDoc = offers.getDocument(offerCount - 1);

					if (!offerDoc.getValue("OfferDate").isNull()) {

						DateTime offerDate = offerDoc.dateValue("OfferDate");

						offerCreationDate = offerDate.getDateString();
					}
				}

				for (int offerIndex = 0; offerIndex < offers.getDocumentCount(); offerIndex++) {

					Document offerDoc = offers.getDocument(offerIndex);

					// Fill offer creation date
					if (offerIndex == offerCount - 1) {
						// This repeats the choice of the last offer, and it overwrites the
						// formatted date from the block above with the raw string value of
						// OfferDate whenever one is set.
						if (!offerDoc.getValue("OfferDate").isNull())
							offerCreationDate = offerDoc.stringValue("OfferDate");
					}

					CollectionDocument externalOfferLines = new CollectionDocumentImpl(application);

					Collection offerLines = offerDoc.collectionValue("OfferLines");

					for (int lineIndex = 0; lineIndex < offerLines.size(); lineIndex++) {

						DocumentLink offerLineLink = offerLines.get(lineIndex).documentLinkValue();

						offerLineLink.setAccessControl(false);
						Document offerLineDoc = null;

						try {
							offerLineDoc = application.getDocument(offerLineLink);
						} catch (AccessException ex) {
							application.log(ex);

						} catch (DataNotFoundException ex) {
							application.log(ex);
						}

						if (offerLineDoc != null) {

							// 1. Get the sum of the effort in person days
							if (!offerLineDoc.getValue("Source").isNull()) {

								DocumentLink sourceLink = offerLineDoc.documentLinkValue("Source");

								// Only lines whose Source links a Job document count toward
								// effort. For example, 20 hours with an 8-hour day adds 2.5 person
								// days.
								if (sourceLink.getType().equals("Job")) {

									double hours = 0;

									if (!offerLineDoc.getValue("Hours").isNull())
										hours = offerLineDoc.doubleValue("Hours");

									double hoursPerDay = getHoursPerDay(sourceLink, employeeHoursHT);

									hours = hours / hoursPerDay;

									effortPd += hours;
								}
							}

							// 2. Get the sum of external "earnings"

							double externalPrice = 0.0;

							// External amounts are summed for every loaded line, whatever its
							// Source. A line that cannot be loaded adds neither effort nor
							// earnings.
							if (!offerLineDoc.getValue("AmountExternal").isNull())
								externalPrice = offerLineDoc.doubleValue("AmountExternal");

							earnings += externalPrice;

						}
					}

				}

				// Get the responsible sales person
				if (project.hasValue("SalesPerson") && !project.getValue("SalesPerson").isNull())
					salesPersonLink = project.documentLinkValue("SalesPerson");

				// Fill the data into the line

				line.setValue("Project", new DocumentLink(project));
				line.setValue("ProjectStatus", new Value(projectStatus));
				line.setValue("Customer", new Value(customerLink));
				line.setValue("Product", new Value(product));
				line.setValue("Earnings", new Value(earnings));
				line.setValue("PlannedEffort", new Value(effortPd));
				line.setValue("ProjectTime", new Value(projectTimeSpan));
				line.setValue("SalesPerson", new Value(salesPersonLink));
				line.setValue("PlannedManagers", new Value(managerNames));
				line.setValue("OfferCreationDate", new Value(offerCreationDate));

				result.addDocument(line);
			}
		}

		return result;
	}

	@Override
	public void registerChart() {

		// Registers this class under the SalesChart group with the name Report_OffersEarnings.
		ChartRegistry.registerChart("SalesChart", "Report_OffersEarnings", this.getClass());
	}

	@Override
	public byte getType() {
		return 2;
	}

	@Override
	public String getTemplateName() {
		return "OffersEarnings";
	}

	/**
	 * Falls back to 8 hours whenever the job, its employee or the employee's Filiale is missing.
	 * Only results computed from a calendar are cached, so failed lookups are repeated for later
	 * lines.
	 */
	protected double getHoursPerDay(DocumentLink sourceLink, Hashtable employeeHoursHT) {

		// Working hours per day of the job's employee, cached per employee

		double hoursPerDay = 8.0;

		sourceLink.setAccessControl(false);

		Document jobDoc = null;
		try {
			jobDoc = application.getDocument(sourceLink);
		} catch (AccessException ex) {
			application.log(ex);
		} catch (DataNotFoundException ex) {
			application.log(ex);
		}

		if (jobDoc != null && !jobDoc.getValue("Employee").isNull()) {

			// Employee of the job
			DocumentLink employeeLink = jobDoc.documentLinkValue("Employee");

			// A cache hit skips loading the employee and the calendar entirely.
			if (employeeHoursHT.containsKey(employeeLink)) {

				hoursPerDay = ((Value) employeeHoursHT.get(employeeLink)).doubleValue();

			} else {

				employeeLink.setAccessControl(false);

				Document employeeDoc = null;
				try {
					employeeDoc = application.getDocument(employeeLink);
				} catch (AccessException ex) {
					application.log(ex);

				} catch (DataNotFoundException ex) {
					application.log(ex);
				}

				if (employeeDoc != null && !employeeDoc.getValue("Filiale").isNull()) {

					String filiale = employeeDoc.stringValue("Filiale");

					Calendar calendar = ((Projectile) application.getData("Projectile")).getCalendar(filiale);

					hoursPerDay = calendar.getWorkingHoursDay();

					// If there is no value set, take default value
					if (hoursPerDay <= 0.0)
						hoursPerDay = 8.0;

					employeeHoursHT.put(employeeLink, new Value(hoursPerDay));
				}
			}
		}

		return hoursPerDay;
	}

	/**
	 * Returns a single blank OffersEarnings document created from the registered template.
	 */
	public Document[] createReportSamples() {

		Document[] samples = new Document[1];

		samples[0] = application.create("OffersEarnings");

		return samples;
	}

}
