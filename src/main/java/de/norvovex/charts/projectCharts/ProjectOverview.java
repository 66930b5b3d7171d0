/*
 * Builds a table of project hours and costs in the default currency and, optionally, a second
 * table with the amounts exchanged into a secondary currency; it can also place a chart image in
 * the report footer. The constructor turns customization and system properties into flags, and
 * createTemplate then registers two line document types whose optional fields depend on those
 * flags. evaluate picks the projects through getProjects, or loads every project when that yields
 * null, and widens or narrows them to top projects and sub-projects. It then has
 * fillReportDocuments build one collection of lines per currency and turns those lines into a
 * compound report whose files go into the ChartResult. The flags are instance state that both
 * template building and line filling read, so they must be settled before either runs.
 */
package de.norvovex.charts.projectCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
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
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.Image;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.chart.ChartReport;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Fileset;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class ProjectOverview extends AbstractReportBasedChart {

	/**
	 * should the top project of each project be shown?
	 */
	private boolean useTopProject;
	/**
	 * should totalExternal, totalEstimate[h], totalActual[h] and
	 * totalDifference[h] displayed
	 */
	private boolean showTotalFields = true;
	/**
	 * shall currency list be used?
	 */
	private boolean secondCurrency;
	/**
	 * should second total internal field added?
	 */
	private boolean showInternalTotalPrices;
	private Document parameters;
	/**
	 * Names the primary line document type and its report definition; the secondary type is the
	 * same name plus Secondary, and the image definition adds Image.
	 */
	private static final String chartDocumentType = "ProjectOverview";

	public ProjectOverview() {
	}

	/**
	 * Reads two switches from the Projectile customization document and one from the system
	 * properties; when there is no customization document, useTopProject and
	 * showInternalTotalPrices both stay false.
	 */
	public ProjectOverview(Application app) {
		super(app, chartDocumentType);
		Projectile projectile = (Projectile) app.getData("Projectile");

		this.useTopProject = false;

		Document config = projectile.getCustomization("Projectile");
		if (config != null) {
			if (config.hasValue("ShowTopProjectInChart")
					&& config.booleanValue("ShowTopProjectInChart")) {
				this.useTopProject = true;

			}
		}

		// The secondary-currency report is on by default; only a ShowSecondCurrency property that
		// is present and non-null decides otherwise.
		this.secondCurrency = true;
		if (app.hasSystemProperty("ShowSecondCurrency")) {
			if (!app.getSystemProperty("ShowSecondCurrency").isNull()) {
				this.secondCurrency = app.getSystemProperty(
						"ShowSecondCurrency").booleanValue();
			}
		}

		this.showInternalTotalPrices = false;
		if (config != null) {
			if (config.hasValue("ShowInternalPrice2")
					&& config.booleanValue("ShowInternalPrice2")) {
				this.showInternalTotalPrices = true;

			}
		}
		// Must run after all three flags are set, because createTemplate decides from them which
		// optional fields the two templates carry.
		createTemplate();
	}

	/**
	 * Builds the primary and the secondary line template with the same field list, so
	 * fillReportDocuments can fill both kinds of line with matching field names. Each template is
	 * stored in the current template datastore under its type name and is bound to that datastore.
	 */
	public void createTemplate() {
		Document template = application.getTemplate(chartDocumentType);
		Document projectTemplate = application.getTemplate("Project");
		try {
			DocumentHelper dh = new DocumentHelper();

			dh.put("DocumentType=ProjectOverview");
			if (useTopProject) {
				// TopProject exists only with useTopProject; fillReportDocuments writes this field
				// under the same condition, so the two checks must stay in step or setValue meets
				// an unknown field.
				dh.put("FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
			}
			dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
			dh.put("FieldName=EstimatedTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=ActualTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=Difference[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=TotalEstimatedTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=TotalActualTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=EstimatedInternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=ActualInternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			if (showInternalTotalPrices) {
				// Added under the same showInternalTotalPrices condition that fillReportDocuments
				// uses to compute and write the second tracked internal cost.
				dh.put("FieldName=ActualInternalCostSecondary IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			}
			dh.put("FieldName=TotalEstimatedInternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=TotalActualInternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=ProjectBudget IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=EstimatedExternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=ActualExternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=TotalEstimatedExternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=TotalActualExternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=Completion IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

			// Escalation becomes a column only when the Project template itself has that field;
			// each line then gets a caption only when its project holds a non-null value.
			if (projectTemplate.hasValue("Escalation")) {
				dh.put("FieldName=Escalation IsKey=0 Type=STRING Descriptive=0");
			}

			template = dh.getDocument(application);
			template.setDatastore(application.getCurrentDatastore()
					.getTemplateDatastore().getDatastore());
			application.getCurrentDatastore().getTemplateDatastore()
					.put(chartDocumentType, template);
		} catch (DuplicateValueException ex) {
			application.log(ex);
		}

		// Mirrors the first template field for field; lines built from it carry amounts exchanged
		// into the secondary currency, while hours and completion stay unchanged.
		template = application.getTemplate("ProjectOverviewSecondary");
		try {
			DocumentHelper dh = new DocumentHelper();

			dh.put("DocumentType=ProjectOverviewSecondary");

			if (useTopProject) {
				dh.put("FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
			}
			dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
			dh.put("FieldName=EstimatedTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=ActualTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=Difference[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=TotalEstimatedTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=TotalActualTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=EstimatedInternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=ActualInternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			if (showInternalTotalPrices) {
				dh.put("FieldName=ActualInternalCostSecondary IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			}
			dh.put("FieldName=TotalEstimatedInternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=TotalActualInternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=ProjectBudget IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=EstimatedExternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=ActualExternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=TotalEstimatedExternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=TotalActualExternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=Completion IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

			if (projectTemplate.hasValue("Escalation")) {
				dh.put("FieldName=Escalation IsKey=0 Type=STRING Descriptive=0");
			}

			template = dh.getDocument(application);
			template.setDatastore(application.getCurrentDatastore()
					.getTemplateDatastore().getDatastore());
			application.getCurrentDatastore().getTemplateDatastore()
					.put("ProjectOverviewSecondary", template);
		} catch (DuplicateValueException ex) {
			application.log(ex);
		}

	}

	/**
	 * Returns true on every path. A failure while building or generating the reports shows up as
	 * result being marked invalid with the exception message, not as a false return value.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		Projectile projectile = (Projectile) application
				.getData("Projectile");
		ComputationCache recalculateCache = projectile
				.getRecalculateCache();

		// With neither Start nor End given, fillReportDocuments fills the Total columns from the
		// period figures instead of computing separate totals. This is instance state that
		// fillReportDocuments reads, so it must be set before that call.
		if (parameters.dateTimeValue("Start") == null
				&& parameters.dateTimeValue("End") == null) {
			showTotalFields = false;
		}
		CollectionDocument projects = getProjects(parameters);
		// getProjects yields null when the input names no projects and builds no query, so the
		// overview then falls back to every project.
		if (projects == null) {
			Query q = new Query();
			q.setDocumentType("Project");
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			projects = application.performQuery(q);
		}

		boolean topOnly = false;
		if (parameters.hasValue("TopProjectsOnly")) {
			topOnly = parameters.booleanValue("TopProjectsOnly");
		}

		// The selection is first reduced to top projects. Sub-projects are added back only when
		// TopProjectsOnly is not set.
		projects = projectile.getTopProjects(projects);

		if (!topOnly) {
			projects = projectile.addSubProjects(projects);
		}
		// Sorting here fixes the row order of both currency tables, because fillReportDocuments
		// appends lines in the order of this collection.
		projects.sort(application.getDescriptiveSorting());
		// topOnly is passed as the deep flag. When only top projects are listed, every cost, time
		// and budget call runs with deep set to true; otherwise sub-projects appear as their own
		// rows and deep is false.
		CollectionDocument[] reportData = fillReportDocuments(projects,
				secondCurrency, topOnly, parameters.dateTimeValue("Start"),
				parameters.dateTimeValue("End"), recalculateCache);

		ReportDefinition reportDefinition = getReportDefinition(chartDocumentType);
		// Using the first real line as the template makes the report columns follow the fields the
		// lines actually carry, which vary with the flags; with no lines the definition keeps its
		// own template.
		if (reportData[0].getDocumentCount() > 0) {
			Document line = reportData[0].getDocument(0);
			reportDefinition.setTemplate(line);
		}
		ReportDefinition reportDefinitionSecondary = getReportDefinition("ProjectOverviewSecondary");
		if (reportData[1].getDocumentCount() > 0) {
			Document line = reportData[1].getDocument(0);
			reportDefinitionSecondary.setTemplate(line);
		}

		// image part
		ReportDefinition imageDefinition = new ReportDefinition(
				chartDocumentType + "Image");
		// The chart image is built only when WithImage is present and true. Width is read without
		// a fallback, Height falls back to 600 and the chart type to 2 when missing or null.
		if ((parameters.hasValue("WithImage") && parameters
				.booleanValue("WithImage"))) {
			int width = parameters.intValue("Width");
			int height = 600;
			if (parameters.hasValue("Height")) {
				if (!parameters.getValue("Height").isNull()) {
					height = parameters.intValue("Height");
				}
			}
			int chartType = 2;
			if (parameters.hasValue("ChartType")) {
				if (!parameters.getValue("ChartType").isNull()) {
					// ChartType is read as a string and converted through Value, so a numeric text
					// such as "3" yields chart type 3.
					chartType = new Value(parameters.stringValue("ChartType"))
							.intValue();
				}
			}
			imageDefinition.setDocumentType(chartDocumentType);
			imageDefinition.setChartType((byte) chartType);
			imageDefinition.setChartFileFormat((byte) 0);
			imageDefinition.setChartHeight(height);
			imageDefinition.setChartWidth(width);
			// The first column of the image definition is the project caption; the four cost
			// columns after it supply the plotted values.
			imageDefinition.add(
					application.getCaption("Document", "Project"),
					true, (byte) 0, false, null,
					application.getCaption("Document", "Project"),
					1, -1, -1, -1, false);
			String caption = application.getCaption("Document",
					"EstimatedInternalCost");
			// The first argument gets spaces replaced by underscores, while the label passed
			// further on keeps the caption as is; for example, "Estimated internal cost" becomes
			// "Estimated_internal_cost".
			caption = StringUtils.change(" ", "_", caption);
			imageDefinition.add(caption, true,
					(byte) 0, false, null,
					application.getCaption("Document",
							"EstimatedInternalCost"), -1,
					1, -1, -1, false);
			caption = application.getCaption("Document",
					"EstimatedExternalCost");
			caption = StringUtils.change(" ", "_", caption);
			imageDefinition.add(caption, true,
					(byte) 0, false, null,
					application.getCaption("Document",
							"EstimatedExternalCost"), -1,
					1, -1, -1, false);
			caption = application.getCaption("Document",
					"ActualInternalCost");
			caption = StringUtils.change(" ", "_", caption);
			imageDefinition.add(caption, true,
					(byte) 0, false, null,
					application.getCaption("Document",
							"ActualInternalCost"), -1,
					1, -1, -1, false);
			caption = application.getCaption("Document",
					"ActualExternalCost");
			caption = StringUtils.change(" ", "_", caption);
			imageDefinition.add(caption, true,
					(byte) 0, false, null,
					application.getCaption("Document",
							"ActualExternalCost"), -1,
					1, -1, -1, false);
			// The image is drawn from the default-currency lines only, so it shows amounts in the
			// default currency even when the secondary table is produced.
			if (reportData[0].getDocumentCount() > 0) {
				Document line = reportData[0].getDocument(0);
				imageDefinition.setTemplate(line);
			}
		}

		// The Display parameter picks the output format that is used for both currency reports.
		byte format = Report.outputFormat(parameters.stringValue("Display"));

		// Get the reports output paths
		String[] fileNames = application.getDownloadableDirectories("./charts",
				"$charts", true);
		// Only the first returned directory is used; every report and the image file are generated
		// into it.
		String outputDirectory = fileNames[0];
		String downloadDirectory = fileNames[1];
		// Create a compound report which consists of the default currency
		// report and, if enabled, the secondary currency report
		String urlBase = null;
		// A servlet application supplies its own URL; otherwise the ApplicationURL system property
		// is turned into a string by concatenation, and that string becomes the report URL base.
		if (application instanceof ServletApplication) {
			urlBase = ((ServletApplication) application).getServletURL();
		} else {
			urlBase = application.getSystemProperty("ApplicationURL") + "";
		}
		try {
			CompoundReport compoundReport = new CompoundReport(application
					.getCaption("Document", getName()));
			FormatingReport reportSum = (FormatingReport) Report
					.createReport(reportDefinition, reportData[0], format,
							urlBase);
			// The default-currency report is always part of the compound report; the secondary one
			// follows it only when secondCurrency is set.
			compoundReport.add(reportSum, false);
			if (secondCurrency) {
				FormatingReport reportSecondary = (FormatingReport) Report
						.createReport(reportDefinitionSecondary,
								reportData[1], format, urlBase);
				compoundReport.add(reportSecondary, false);
			}
			// Assembles a new report footer in this order: optional image, the chart's default
			// parameter info, then any footer the compound report already had.
			try {
				TokenStream parameterInfo = new TokenStream();
				if ((parameters.hasValue("WithImage") && parameters
						.booleanValue("WithImage"))) {
					Report imageReport = new ChartReport(application,
							reportData[0], imageDefinition);
					Fileset imageReportFiles = imageReport
							.generate(outputDirectory);
					File imageFile = imageReportFiles.get(0);
					Image image = new Image(imageFile.getAbsolutePath());
					// A one-column table holding a single blank cell is written before and after
					// the image to leave a blank row on each side of it.
					Table emptyLine = new Table(1);
					parameterInfo.write(emptyLine);
					parameterInfo.write(new SimpleCell(" "));
					parameterInfo.close(emptyLine);
					parameterInfo.write(image);
					parameterInfo.write(emptyLine);
					parameterInfo.write(new SimpleCell(" "));
					parameterInfo.close(emptyLine);
				}
				ChartUtils.createDefaultParameterInfo(this).format(
						application, parameterInfo);
				Block reportFooter = compoundReport.getReportFooter();
				if (reportFooter != null) {
					// The existing footer is evaluated with a null argument and flushed after the
					// parameter info, so its content is kept but moves below the new content.
					reportFooter.evaluate(null).flush(parameterInfo);
				}
				compoundReport.setReportFooter(parameterInfo);
			} catch (BaseException ex) {
				application.log(ex);
			}
			// The generated files of the whole compound report become the chart's output files.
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
		} catch (BaseException ex) {
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
		}
		return true;
	}

	/**
	 * Builds one line per readable project into the first collection and, when secondCurrency is
	 * set, a matching line in exchanged amounts into the second. Within one iteration both lines
	 * are added for the same project, so entries at the same index normally describe the same
	 * project.
	 */
	protected CollectionDocument[] fillReportDocuments(
			CollectionDocument projects, boolean secondCurrency, boolean deep,
			DateTime start, DateTime end, ComputationCache recalculateCache) {
		CollectionDocument[] result = new CollectionDocument[2];
		result[0] = new CollectionDocumentImpl(application);
		result[1] = new CollectionDocumentImpl(application);
		for (int i = 0; i < projects.getDocumentCount(); i++) {
			try {
				Document project = null;
				DocumentLink projectLink = projects.getDocumentLink(i);
				// Access control is switched off on the link before loading; if loading still
				// fails with AccessException, the exception is handled and the project is skipped.
				projectLink.setAccessControl(false);
				try {
					project = application.getDocument(projectLink);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				if (project != null) {
					Document line = null;
					Projectile projectile = (Projectile) application
							.getData("Projectile");
					Project projectUtil = projectile.createProject(project);
					Document topProject = null;

					DocumentLink topProjectLink = null;
					// Walks up the ParentProject links until a project has no parent, keeping that
					// topmost project's link. For example, project P with parent A whose parent is
					// B ends with topProjectLink pointing at B; a project without a parent leaves
					// it null.
					if (useTopProject) {
						topProjectLink = project
								.documentLinkValue("ParentProject");
						while (topProjectLink != null) {
							topProjectLink.setAccessControl(false);
							try {
								topProject = application
										.getDocument(topProjectLink);
								DocumentLink parentLink = topProject
										.documentLinkValue("ParentProject");
								// stop at the topmost project and keep its link
								if (parentLink == null) {
									break;
								}
								topProjectLink = parentLink;
							} catch (Exception ex) {
								application.handleException(ex);
								topProject = null;
								break;
							}
						}
					}

					// Period figures use Start and End; the true argument to getTrackedCost
					// separates this call from the second internal-price call below, which passes
					// false.
					Cost estimatedCost = projectUtil.getEstimatedCost(deep,
							start, end, recalculateCache);
					Cost actualCost = projectUtil.getTrackedCost(deep, true,
							start, end, recalculateCache, new Hashtable());
					Cost actualCost2 = null;
					// The second tracked cost is computed only when its column exists; otherwise
					// actualCost2 stays null and every later use of it is guarded by the same
					// flag.
					if (showInternalTotalPrices) {
						actualCost2 = projectUtil.getTrackedCost(deep, false,
								start, end, recalculateCache, new Hashtable());
					}
					Cost estimatedCostTotal = null;
					// Totals without a date range are computed only when the Total columns need
					// their own values; otherwise these stay null and the period figures are used
					// instead.
					if (showTotalFields) {
						estimatedCostTotal = projectUtil.getEstimatedCost(deep,
								recalculateCache);
					}

					Cost actualCostTotal = null;
					if (showTotalFields) {
						actualCostTotal = projectUtil.getTrackedCost(deep,
								recalculateCache, new Hashtable());
					}
					// Without deep the project's own budget is used; with deep the budget comes
					// from the two-argument call, with false as its second argument.
					double projectBudget = 0;
					if (!deep) {
						projectBudget = projectUtil.getBudget();
					} else {
						projectBudget = projectUtil.getBudget(deep, false);
					}
					String fromCurrency = projectile.getDefaultCurrency()
							.stringValue("PrintConstant");
					String toCurrency = projectile.getSecondaryCurrency()
							.stringValue("PrintConstant");
					// The budget is exchanged at the current date, using the print constants of
					// the default and secondary currencies as the from and to codes.
					double projectBudgetExchanged = 0;
					if (secondCurrency) {
						projectBudgetExchanged = Cost.exchange(projectBudget,
								fromCurrency, toCurrency, projectile,
								new DateTime());
					}
					Status state = projectUtil.getTime(deep, true,
							new Hashtable(), false, start, end);
					Status stateTotal = null;
					if (showTotalFields) {
						stateTotal = projectUtil.getTime(deep, true,
								new Hashtable(), false);
					}
					Document currencyDocument = projectile.getDefaultCurrency();
					Document foreignCurrencyDocument = projectile
							.getSecondaryCurrency();
					// Exchange rates must be set on each Cost before the getExchanged getters run
					// for the secondary line. The guards match those that created the objects, so
					// no null Cost is touched.
					if (secondCurrency) {
						estimatedCost.setExchangeRateFor(foreignCurrencyDocument.stringValue("PrintConstant"));
						actualCost.setExchangeRateFor(foreignCurrencyDocument.stringValue("PrintConstant"));
						if (showInternalTotalPrices) {
							actualCost2.setExchangeRateFor(foreignCurrencyDocument.stringValue("PrintConstant"));
						}
						if (showTotalFields) {
							estimatedCostTotal.setExchangeRateFor(foreignCurrencyDocument.stringValue("PrintConstant"));
							actualCostTotal.setExchangeRateFor(foreignCurrencyDocument.stringValue("PrintConstant"));
						}
					}

					double completion = projectUtil.getCompletion();
					currencyDocument.intValue("CurrencyPrecision");
					foreignCurrencyDocument.intValue("CurrencyPrecision");

					// A fresh line of the primary type is filled field by field; field names must
					// match those that createTemplate registered.
					line = application.create(chartDocumentType);

					// A project without a parent is its own top project, so TopProject is never
					// left empty when the column exists.
					if (useTopProject) {
						if (topProjectLink != null) {
							line.setValue("TopProject", new Value(topProjectLink));
						} else {
							line.setValue("TopProject", new Value(projectLink));
						}
					}
					line.setValue("Project", new Value(projectLink));
					line.setValue("EstimatedTime[h]", state.getEstimatedTime());
					line.setValue("ActualTime[h]", state.getTime());
					// Difference is estimated minus actual hours, so 40 h estimated and 46 h
					// tracked gives -6, and an overrun shows as a negative value.
					line.setValue("Difference[h]",
							new Value(state.getEstimatedTime().doubleValue()
									- state.getTime().doubleValue()));
					line.setValue("EstimatedInternalCost",
							estimatedCost.getInternalEstimated());
					line.setValue("ActualInternalCost",
							actualCost.getInternalActual());
					if (showInternalTotalPrices) {
						line.setValue("ActualInternalCostSecondary",
								actualCost2.getInternalActual());
					}
					line.setValue("ProjectBudget", new Value(projectBudget));
					line.setValue("EstimatedExternalCost", estimatedCost
							.getExternalEstimatedNetto());
					line.setValue("ActualExternalCost", actualCost
							.getExternalActualNetto());

					line.setValue("Completion", new Value(completion));

					if (project.hasValue("Escalation")) {
						if (!project.getValue("Escalation").isNull()) {
							line.setValue("Escalation",
									new Value(
											application.getCaption("Value.Escalation",
													project.stringValue("Escalation"))));
						}
					}
					// With totals enabled the Total columns come from the undated computations;
					// otherwise they repeat the period values, so the table keeps the same columns
					// either way.
					if (showTotalFields) {
						line.setValue("TotalEstimatedTime[h]",
								stateTotal.getEstimatedTime());
						line.setValue("TotalActualTime[h]",
								stateTotal.getTime());
						line.setValue("TotalEstimatedInternalCost",
								estimatedCostTotal.getInternalEstimated());
						line.setValue("TotalActualInternalCost",
								actualCostTotal.getInternalActual());
						line.setValue("TotalEstimatedExternalCost",
								estimatedCostTotal
										.getExternalEstimatedNetto());
						line.setValue("TotalActualExternalCost",
								actualCostTotal.getExternalActualNetto());
					} else {
						line.setValue("TotalEstimatedTime[h]",
								state.getEstimatedTime());
						line.setValue("TotalActualTime[h]",
								state.getTime());
						line.setValue("TotalEstimatedInternalCost",
								estimatedCost.getInternalEstimated());
						line.setValue("TotalActualInternalCost",
								actualCost.getInternalActual());
						line.setValue("TotalEstimatedExternalCost",
								estimatedCost.getExternalEstimatedNetto());
						line.setValue("TotalActualExternalCost",
								actualCost.getExternalActualNetto());
					}

					result[0].addDocument(line);

					// The secondary line copies hours, difference, completion and escalation
					// unchanged and swaps every money value for its exchanged counterpart.
					if (secondCurrency) {
						line = application
								.create("ProjectOverviewSecondary");
						if (useTopProject) {
							if (topProjectLink != null) {
								line.setValue("TopProject", new Value(topProjectLink));
							} else {
								line.setValue("TopProject", new Value(projectLink));
							}
						}
						line.setValue("Project", new Value(projectLink));
						line.setValue("EstimatedTime[h]",
								state.getEstimatedTime());
						line.setValue("ActualTime[h]", state.getTime());
						line.setValue("Difference[h]",
								new Value(state.getEstimatedTime()
										.doubleValue()
										- state.getTime().doubleValue()));
						line.setValue("EstimatedInternalCost",
								estimatedCost.getExchangedInternalEstimated());
						line.setValue("ActualInternalCost",
								actualCost.getExchangedInternalActual());
						if (showInternalTotalPrices) {
							line.setValue("ActualInternalCostSecondary",
									actualCost2.getExchangedInternalActual());
						}
						// The exchanged budget computed above is used here, not the
						// default-currency budget.
						line.setValue("ProjectBudget",
								new Value(projectBudgetExchanged));
						line.setValue("EstimatedExternalCost",
								estimatedCost
										.getExchangedExternalEstimatedNetto());
						line.setValue("ActualExternalCost",
								actualCost.getExchangedExternalActualNetto());

						line.setValue("Completion", new Value(
								completion));

						if (project.hasValue("Escalation")) {
							if (!project.getValue("Escalation").isNull()) {
								line.setValue("Escalation",
										new Value(
												application.getCaption("Value.Escalation",
														project.stringValue("Escalation"))));
							}
						}

						if (showTotalFields) {
							line.setValue("TotalEstimatedTime[h]",
									stateTotal.getEstimatedTime());
							line.setValue("TotalActualTime[h]",
									stateTotal.getTime());
							line.setValue("TotalEstimatedInternalCost",
									estimatedCostTotal
											.getExchangedInternalEstimated());
							line.setValue("TotalActualInternalCost",
									actualCostTotal
											.getExchangedInternalActual());
							line.setValue("TotalEstimatedExternalCost",
									estimatedCostTotal
											.getExchangedExternalEstimatedNetto());
							line.setValue("TotalActualExternalCost",
									actualCostTotal
											.getExchangedExternalActualNetto());
						} else {
							line.setValue("TotalEstimatedTime[h]",
									state.getEstimatedTime());
							line.setValue("TotalActualTime[h]",
									state.getTime());
							line.setValue("TotalEstimatedInternalCost",
									estimatedCost
											.getExchangedInternalEstimated());
							line.setValue("TotalActualInternalCost",
									actualCost.getExchangedInternalActual());
							line.setValue("TotalEstimatedExternalCost",
									estimatedCost
											.getExchangedExternalEstimatedNetto());
							line.setValue("TotalActualExternalCost",
									actualCost
											.getExchangedExternalActualNetto());
						}
						result[1].addDocument(line);
					}
				}
			} catch (DatastoreException ex) {
				application.handleException(ex);
			}
		}
		return result;
	}

	/**
	 * Turns the Inputdata links and filter parameters into a project selection. It returns the
	 * chosen Project links, optionally filtered; the result of a query; or null when neither
	 * Project links nor a query size above zero are present.
	 */
	private CollectionDocument getProjects(Document parameters) {
		Collection inputData = parameters.collectionValue("Inputdata");
		boolean takeEmployeeUnit = false;
		if (parameters.hasValue("TakeEmployeeUnit")) {
			takeEmployeeUnit = parameters.booleanValue("TakeEmployeeUnit");
		}
		// Groups the input links by document type, one collection per type. For example, two Unit
		// links and one Project link give a Unit entry with two links and a Project entry with one
		// link.
		Hashtable documents = new Hashtable();
		for (int i = 0; i < inputData.size(); i++) {
			DocumentLink link = inputData.get(i).documentLinkValue();
			CollectionDocument typeCollection = (CollectionDocument) documents
					.get(link.getType());
			if (typeCollection == null) {
				typeCollection = new CollectionDocumentImpl(application, "");
				documents.put(link.getType(), typeCollection);
			}
			typeCollection.addDocumentLink(link, (byte) 1);
		}
		// Every filter below is added to this one query; each selected value becomes an equality
		// test on the matching project field.
		Query projectQuery = new Query();
		projectQuery.setDocumentType("Project");
		projectQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
		// Units filter the project's Unit field directly only when TakeEmployeeUnit is off; when
		// it is on, the units are expanded into their members below instead.
		if (!takeEmployeeUnit) {
			if (documents.get("Unit") != null) {
				CollectionDocument allUnits = (CollectionDocument) documents
						.get("Unit");
				if (allUnits.getDocumentCount() == 1) {
					projectQuery
							.add(Query.exp("Unit", "=",
									new Value(allUnits.getDocumentLink(0))));
				} else {
					// With several selected values, one equality expression per value is collected
					// and added as a single combined expression; a single value is added on its
					// own.
					QueryExpression[] units = new QueryExpression[allUnits
							.getDocumentCount()];
					for (int i = 0; i < allUnits.getDocumentCount(); i++) {
						units[i] = Query
								.exp("Unit", "=",
										new Value(allUnits.getDocumentLink(i)));
					}
					projectQuery.add(new QueryExpression(false, units));
				}
			}
		}
		if (documents.get("Customer") != null) {
			CollectionDocument allCustomers = (CollectionDocument) documents
					.get("Customer");
			if (allCustomers.getDocumentCount() == 1) {
				projectQuery
						.add(Query.exp("Customer", "=",
								new Value(allCustomers.getDocumentLink(0))));
			} else {
				QueryExpression[] customers = new QueryExpression[allCustomers
						.getDocumentCount()];
				for (int i = 0; i < allCustomers.getDocumentCount(); i++) {
					customers[i] = Query
							.exp("Customer", "=",
									new Value(allCustomers.getDocumentLink(i)));
				}
				projectQuery.add(new QueryExpression(false, customers));
			}
		}
		// Each parameter filter applies only when its collection is non-empty. The parameter name
		// does not always match the project field, for example CategoryProject filters Category.
		if (parameters.collectionValue("CostCenter").size() != 0) {
			if (parameters.collectionValue("CostCenter").size() == 1) {
				projectQuery.add(Query
								.exp("CostCenter",
										"=",
										parameters
												.collectionValue("CostCenter")
												.get(0)));
			} else {
				QueryExpression[] expressions = new QueryExpression[parameters
						.collectionValue("CostCenter").size()];
				for (int i = 0; i < parameters.collectionValue("CostCenter")
						.size(); i++) {
					expressions[i] = Query.exp("CostCenter", "=", parameters
							.collectionValue("CostCenter").get(i));
				}
				projectQuery.add(new QueryExpression(false, expressions));
			}
		}
		if (parameters.collectionValue("CategoryProject").size() != 0) {
			if (parameters.collectionValue("CategoryProject").size() == 1) {
				projectQuery.add(Query.exp(
						"Category", "=", parameters
								.collectionValue("CategoryProject").get(0)));
			} else {
				QueryExpression[] expressions = new QueryExpression[parameters
						.collectionValue("CategoryProject").size()];
				for (int i = 0; i < parameters
						.collectionValue("CategoryProject").size(); i++) {
					expressions[i] = Query.exp("Category", "=",
							parameters.collectionValue("CategoryProject").get(i));
				}
				projectQuery.add(new QueryExpression(false, expressions));
			}
		}
		// Activity filters the project field Active.
		if (parameters.collectionValue("Activity").size() != 0) {
			if (parameters.collectionValue("Activity").size() == 1) {
				projectQuery.add(Query.exp(
						"Active", "=", parameters
								.collectionValue("Activity").get(0)));
			} else {
				QueryExpression[] expressions = new QueryExpression[parameters
						.collectionValue("Activity").size()];
				for (int i = 0; i < parameters.collectionValue("Activity")
						.size(); i++) {
					expressions[i] = Query
							.exp("Active",
									"=",
									parameters
											.collectionValue("Activity")
											.get(i));
				}
				projectQuery.add(new QueryExpression(false, expressions));
			}
		}
		if (parameters.collectionValue("External").size() != 0) {
			if (parameters.collectionValue("External").size() == 1) {
				projectQuery.add(Query.exp(
						"External", "=", parameters
								.collectionValue("External").get(0)));
			} else {
				QueryExpression[] expressions = new QueryExpression[parameters
						.collectionValue("External").size()];
				for (int i = 0; i < parameters.collectionValue("External")
						.size(); i++) {
					expressions[i] = Query
							.exp("External",
									"=",
									parameters
											.collectionValue("External")
											.get(i));
				}
				projectQuery.add(new QueryExpression(false, expressions));
			}
		}
		if (parameters.collectionValue("Category2").size() != 0) {
			if (parameters.collectionValue("Category2").size() == 1) {
				projectQuery.add(Query
								.exp("Category2", "=",
										parameters
												.collectionValue("Category2")
												.get(0)));
			} else {
				QueryExpression[] expressions = new QueryExpression[parameters
						.collectionValue("Category2").size()];
				for (int i = 0; i < parameters.collectionValue("Category2")
						.size(); i++) {
					expressions[i] = Query.exp("Category2", "=", parameters
							.collectionValue("Category2").get(i));
				}
				projectQuery.add(new QueryExpression(false, expressions));
			}
		}
		if (parameters.collectionValue("Category3").size() != 0) {
			if (parameters.collectionValue("Category3").size() == 1) {
				projectQuery.add(Query
								.exp("Category3", "=",
										parameters
												.collectionValue("Category3")
												.get(0)));
			} else {
				QueryExpression[] expressions = new QueryExpression[parameters
						.collectionValue("Category3").size()];
				for (int i = 0; i < parameters.collectionValue("Category3")
						.size(); i++) {
					expressions[i] = Query.exp("Category3", "=", parameters
							.collectionValue("Category3").get(i));
				}
				projectQuery.add(new QueryExpression(false, expressions));
			}
		}
		if (parameters.collectionValue("Category4").size() != 0) {
			if (parameters.collectionValue("Category4").size() == 1) {
				projectQuery.add(Query
								.exp("Category4", "=",
										parameters
												.collectionValue("Category4")
												.get(0)));
			} else {
				QueryExpression[] expressions = new QueryExpression[parameters
						.collectionValue("Category4").size()];
				for (int i = 0; i < parameters.collectionValue("Category4")
						.size(); i++) {
					expressions[i] = Query.exp("Category4", "=", parameters
							.collectionValue("Category4").get(i));
				}
				projectQuery.add(new QueryExpression(false, expressions));
			}
		}
		if (parameters.collectionValue("Category5").size() != 0) {
			if (parameters.collectionValue("Category5").size() == 1) {
				projectQuery.add(Query
								.exp("Category5", "=",
										parameters
												.collectionValue("Category5")
												.get(0)));
			} else {
				QueryExpression[] expressions = new QueryExpression[parameters
						.collectionValue("Category5").size()];
				for (int i = 0; i < parameters.collectionValue("Category5")
						.size(); i++) {
					expressions[i] = Query.exp("Category5", "=", parameters
							.collectionValue("Category5").get(i));
				}
				projectQuery.add(new QueryExpression(false, expressions));
			}
		}
		if (parameters.collectionValue("Priority").size() != 0) {
			if (parameters.collectionValue("Priority").size() == 1) {
				projectQuery.add(Query.exp("Priority",
						"=", parameters.collectionValue("Priority").get(0)));
			} else {
				QueryExpression[] expressions = new QueryExpression[parameters
						.collectionValue("Priority").size()];
				for (int i = 0; i < parameters.collectionValue("Priority")
						.size(); i++) {
					expressions[i] = Query.exp("Priority", "=",
							parameters.collectionValue("Priority").get(i));
				}
				projectQuery.add(new QueryExpression(false, expressions));
			}
		}
		CollectionDocument unitEmployees = new CollectionDocumentImpl(
				application);
		// Unit members are gathered into one collection and merged into any Employee links given
		// directly, so both kinds of selection end up in the manager filter below.
		if (takeEmployeeUnit) {
			if (documents.get("Unit") != null) {
				CollectionDocument allUnits = (CollectionDocument) documents
						.get("Unit");
				for (int unitIndex = 0; unitIndex < allUnits.getDocumentCount(); unitIndex++) {
					Document unitDoc = allUnits.getDocument(unitIndex);
					Unit unitUtil = new Unit(unitDoc);
					CollectionDocument unitMembers = unitUtil.getMembers(true,
							true);
					unitEmployees.add(unitMembers, false, (byte) 1);
				}
				if (documents.get("Employee") == null) {
					documents.put("Employee", unitEmployees);
				} else {
					CollectionDocument allEmployees = (CollectionDocument) documents
							.get("Employee");
					allEmployees.add(unitEmployees, false, (byte) 1);
					documents.put("Employee", allEmployees);
				}
			}
		}
		// Each employee, whether given directly or taken from a unit, becomes a ProjectManagers
		// expression using operator code 8.
		if (documents.get("Employee") != null) {
			CollectionDocument allManagers = (CollectionDocument) documents
					.get("Employee");
			if (allManagers.getDocumentCount() == 1) {
				projectQuery.add(new QueryExpression(
						"ProjectManagers", (byte) 8,
						new Value(allManagers.getDocumentLink(0))));
			} else {
				QueryExpression[] units = new QueryExpression[allManagers
						.getDocumentCount()];
				for (int i = 0; i < allManagers.getDocumentCount(); i++) {
					units[i] = new QueryExpression("ProjectManagers",
							(byte) 8, new Value(allManagers
									.getDocumentLink(i)));
				}
				projectQuery.add(new QueryExpression(false, units));
			}
		}
		CollectionDocument projects = (CollectionDocument) documents
				.get("Project");
		// Explicit Project links are narrowed by the query rather than replaced; without them the
		// query is run against the datastore.
		if (projectQuery.size() > 0) {
			if (projects != null) {
				projects = projects.filterDocuments(projectQuery);
			} else {
				projects = application.performQuery(projectQuery);
			}
		}
		return projects;
	}

	/**
	 * Registers this class in the ChartRegistry under the group ProjectChart with the name
	 * PerformProjectOverview.
	 */
	public void registerChart() {
		ChartRegistry.registerChart("ProjectChart", "PerformProjectOverview",
				getClass());
	}

	public byte getType() {
		return 2;
	}

	/**
	 * Returns one empty line of each type, in the same order as the two collections that
	 * fillReportDocuments returns.
	 */
	public Document[] createReportSamples() {
		Document[] samples = new Document[2];
		samples[0] = application.create(chartDocumentType);
		samples[1] = application.create("ProjectOverviewSecondary");
		return samples;
	}
}
