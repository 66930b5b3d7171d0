/*
 * Builds a detailed cost report for projects, with one report section for each kind of booking:
 * travels, jobs, drives, receipts, direct costs, item sheets and foreign invoices. The constructor
 * reads configuration flags and then calls createTemplate, which registers one line template per
 * section; the flags decide which columns those templates contain. evaluate collects the filtered
 * source data, chooses the projects, and calls fillReportDocuments to turn every booking into a
 * report line. It then gives each non-empty section its definition and template, joins the
 * sections into one compound report and writes the files. Amounts in the second currency are the
 * default-currency amounts multiplied by a single exchange factor.
 */
package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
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
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.definition.BasicReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringList;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.modules.consulting.ConsultingModule;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.DirectCost;
import de.norvovex.project.Drive;
import de.norvovex.project.ForeignInvoice;
import de.norvovex.project.ItemSheet;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Receipt;
import de.norvovex.project.Travel;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.project.pricing.PricingPeriod;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;

/**
 *        Kostensachbericht
 *            Behandelt Zeiten kostentr√§chlich, nicht nach oberster Einheit
 *            Reines Detailreporting
 *            Eine Zeile wie in aktueller Cost Chart, nicht nach Projekten untergruppiert,
 *            sondern nach Eintragungstypen:
 *
*/
public class CostChartDetail extends AbstractReportBasedChart {

	/**
	 * Field initializers run after the superclass constructor has finished, so this Sorting
	 * receives whatever application that constructor stored. The other constructor configures it
	 * to sort on Project, and evaluate applies it to the project list.
	 */
	protected Sorting sorting = new Sorting( application );
	/**
	 * Defaults to true. The constructor switches it off only when the system property
	 * ShowSecondCurrency exists, is not null and is false. When it is false, the templates contain
	 * no second-currency columns and no line receives them.
	 */
	private boolean secondCurrency = true;
	/**
	 * Set from the Projectile customization ShowInternalPrice2. When true, job lines also get the
	 * Secondary* columns, which always hold full-cost prices, whatever the takeSalary choice is
	 * for that job.
	 */
	private boolean showInternalTotalPrices = false; //Single pricing
	/**
	 * Passed to Job.getWorkingTime for every job line. It decides whether assessable time is
	 * counted instead of plain working time.
	 */
	private boolean takeAssessableTime = false;
	private static final String chartDocumentType = "Report_CostChartDetail";

    public CostChartDetail() {
    }

	/**
	 * The three flags have to be settled before createTemplate runs, because the templates it
	 * registers include or leave out columns depending on them. If they were set afterwards, the
	 * templates would not match the values that fillReportDocuments writes.
	 */
	public CostChartDetail(Application application) {
		super(application, "CostChartDetail");
		// Ascending by project is the assumed meaning of the true argument. This is the order in
		// which evaluate lists the projects, and it is therefore the order of the lines within
		// every section.
		sorting.sort("Project", true);

		// Both the presence check and the null check must pass before the property is read. If
		// either fails, secondCurrency keeps its default of true.
		if ( application.hasSystemProperty( "ShowSecondCurrency" ) && !application.getSystemProperty("ShowSecondCurrency").isNull() )
			secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();

		// Load config from projectile
		Document config = projectile.getCustomization("Projectile");
		// The flag is turned on only when the customization exists, has the value, and that value
		// is true. In every other case it stays false.
		if ( config != null  && config.hasValue( "ShowInternalPrice2" )  && config.booleanValue( "ShowInternalPrice2" ) )
			showInternalTotalPrices = true;

		// The Consulting module is optional. If it is not present, takeAssessableTime stays false.
		ConsultingModule consultingModule = (ConsultingModule) application.getModule("Consulting");
		if ( consultingModule != null ) {
			takeAssessableTime = consultingModule.getConsultingConfig().getUseAssessableTime();
		}

		// Registers the seven section templates in the current datastore. It has to be the last
		// step, because it reads secondCurrency and showInternalTotalPrices.
		createTemplate();
	}


	/**
	 * Creates the chart template
	 */
	public void createTemplate() {
		// Registers seven line templates in the datastore's template container, one per section,
		// named Report_CostChartDetail followed by Travel, Job, Drive, Receipt, Direct, Item or
		// Foreign. Each template is described with DocumentHelper field strings. Each block has
		// its own try, so a DuplicateValueException in one block is logged and the remaining
		// templates are still registered.
		Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);

		// Check if assessment chart template has property ShowNormTime
		boolean showNormTime = false;
		// showNormTime is true only when the AssessmentChart template has a ShowNormTime value.
		// When it is true, the job template gets NormalizedTime1, NormalizedCost1 and
		// NormalizedCost2, and fillReportDocuments fills these only when the line has them.
		DocumentTemplate assTemplate = application.getTemplate("AssessmentChart");
		if (assTemplate.hasValue("ShowNormTime")) {
			showNormTime = true;
		}

		// The PrintConstant of each currency becomes the name of a STRING field in every template.
		// This means the field names follow whichever currencies are configured as default and
		// secondary.
		final String fromCurrency = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
		final String toCurrency = projectile.getSecondaryCurrency().stringValue( "PrintConstant" );

		// Create chart temlates for travel
		try {
			// Travel lines carry a link to the travel document, descriptive text, and the internal
			// and external amounts. The amounts are repeated in the second currency when
			// secondCurrency is set.
			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType=Report_CostChartDetailTravel");
			dh.put("FieldName=Travel IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Travel Descriptive=0");
			dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Purpose IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
			dh.put("FieldName="+fromCurrency+" IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Internal1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=External1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			// The second-currency fields exist only under this flag. fillReportDocuments checks
			// the same flag before it writes Internal2 and External2, so the template and the
			// lines stay consistent.
			if (secondCurrency) {
				dh.put("FieldName="+toCurrency+" IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=Internal2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=External2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			}
			Document template = dh.getDocument(application);
			// createChartTemplate turns the helper document into a chart template before it is
			// added. The same names are later looked up by evaluate through getReportDefinition
			// and by createReportSamples.
			application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template));
		} catch (DuplicateValueException ex) {
			// Logging without rethrowing lets the remaining templates be created. A repeated call
			// for an already registered type therefore does not stop the others.
			application.log(ex);
		}

		// create chart template for jobs
		try {
			// The job template is the widest one. It has hours, hourly prices as text lists,
			// internal and external cost, and the source of the external price. It also has
			// optional normalized and secondary columns, controlled by showNormTime and
			// showInternalTotalPrices.
			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType=Report_CostChartDetailJob");
			dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0");
			dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName="+fromCurrency+" IsKey=0 Type=STRING Descriptive=0");
			if(showNormTime) {
				dh.put("FieldName=NormalizedTime1 IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			}
			dh.put("FieldName=Hours1 IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			// HourlyPrice1 is declared as FLOAT, but fillReportDocuments writes a "; "-separated
			// text of formatted prices into it. An example is "80.00; 85.00" for two pricing
			// periods.
			dh.put("FieldName=HourlyPrice1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			if (showInternalTotalPrices)
				dh.put("FieldName=SecondaryHourlyPrice1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

			dh.put("FieldName=HourlyPriceExt1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			// Holds the link returned as the work price source by
			// Job.getDetailedHourlyPriceExternal. It shows where the external hourly price came
			// from.
			dh.put("FieldName=ExternalPriceSource IsKey=0 Type=DOCUMENT_LINK Precision=2 Descriptive=0");

			dh.put("FieldName=Internal1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			if(showNormTime) {
				dh.put("FieldName=NormalizedCost1 IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			}
			if (showInternalTotalPrices)
				dh.put("FieldName=SecondaryInternal1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

			dh.put("FieldName=External1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			// The job template's second-currency block also has Hours2. Hours are copied unchanged
			// from Hours1 and are not multiplied by the factor.
			if (secondCurrency) {
				dh.put("FieldName="+toCurrency+" IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=Hours2 IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				dh.put("FieldName=HourlyPrice2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				if (showInternalTotalPrices)
					dh.put("FieldName=SecondaryHourlyPrice2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

				dh.put("FieldName=HourlyPriceExt2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=Internal2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				if(showNormTime)
					dh.put("FieldName=NormalizedCost2 IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

				if (showInternalTotalPrices)
					dh.put("FieldName=SecondaryInternal2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

				dh.put("FieldName=External2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			}
			Document template = dh.getDocument(application);
			application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template));
		} catch (DuplicateValueException ex) {
			application.log(ex);
		}

		// create chart template for drives
		try {
			DocumentHelper dh = new DocumentHelper();
			// Drive lines have the same layout as travel lines, except that the link field is
			// Drive and Date is declared as STRING.
			dh.put("DocumentType=Report_CostChartDetailDrive");
			dh.put("FieldName=Drive IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Drive Descriptive=0");
			dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Purpose IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Date IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName="+fromCurrency+" IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Internal1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=External1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			if (secondCurrency) {
				dh.put("FieldName="+toCurrency+" IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=Internal2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=External2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			}
			Document template = dh.getDocument(application);
			application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template));
		} catch (DuplicateValueException ex) {
			application.log(ex);
		}

		// create chart template for receipts
		try {
			DocumentHelper dh = new DocumentHelper();
			// Receipt lines use the same column layout as drive lines. Purpose is filled from the
			// receipt's Description.
			dh.put("DocumentType=Report_CostChartDetailReceipt");
			dh.put("FieldName=Receipt IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Receipt Descriptive=0");
			dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Purpose IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Date IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName="+fromCurrency+" IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Internal1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=External1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			if (secondCurrency) {
				dh.put("FieldName="+toCurrency+" IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=Internal2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=External2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			}
			Document template = dh.getDocument(application);
			application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template));
		} catch (DuplicateValueException ex) {
			application.log(ex);
		}

		// create chart template for direct costs
		try {
			DocumentHelper dh = new DocumentHelper();
			// Direct cost lines also use this layout. Internal and external are the net and gross
			// amounts of the direct cost.
			dh.put("DocumentType=Report_CostChartDetailDirect");
			dh.put("FieldName=DirectCost IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=DirectCost Descriptive=0");
			dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Purpose IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Date IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName="+fromCurrency+" IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Internal1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=External1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			if (secondCurrency) {
				dh.put("FieldName="+toCurrency+" IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=Internal2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=External2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			}
			Document template = dh.getDocument(application);
			application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template));
		} catch (DuplicateValueException ex) {
			application.log(ex);
		}


		// create chart template for item sheets
		try {
			DocumentHelper dh = new DocumentHelper();
			// For item sheet lines, Purpose is filled with the caption of the linked Item rather
			// than a free-text field.
			dh.put("DocumentType=Report_CostChartDetailItem");
			dh.put("FieldName=ItemSheet IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=ItemSheet Descriptive=0");
			dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Purpose IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Date IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName="+fromCurrency+" IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=Internal1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			dh.put("FieldName=External1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			if (secondCurrency) {
				dh.put("FieldName="+toCurrency+" IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=Internal2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=External2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
			}
			Document template = dh.getDocument(application);
			application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template));
		} catch (DuplicateValueException ex) {
			application.log(ex);
		}

        // create chart template foreign invoices
        try {
            DocumentHelper dh = new DocumentHelper();
            // Foreign invoice lines use Netto and Brutto columns instead of Internal and External,
            // and Supplier instead of Employee. They have no Purpose field.
            dh.put("DocumentType=Report_CostChartDetailForeign");
            dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Invoice IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=ForeignInvoice Descriptive=0");
            dh.put("FieldName=Supplier IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Date IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=" + fromCurrency + " IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Netto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=Brutto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            if (secondCurrency) {
                dh.put("FieldName=" + toCurrency + " IsKey=0 Type=STRING Descriptive=0");
                dh.put("FieldName=Netto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                dh.put("FieldName=Brutto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            }
            Document template = dh.getDocument(application);
            application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate( template));
        } catch (DuplicateValueException ex) {
            application.log(ex);
        }
	}


	/**
	 * @see com.infodesire.v20.chart.Chart#evaluate(Document, ChartResult)
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		// Runs the whole chart. It reads the parameters, gets the filtered source data, fixes the
		// exchange factor and the project list, and calls fillReportDocuments. It then assigns a
		// template to every section that has lines and writes those sections, in a fixed order,
		// into one compound report. It always returns true; a failure while generating the report
		// is reported through result.setValid(false) and an error message.
		Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);

		// Should employee unit be taken for filtering?
		boolean takeEmployeeUnit = false;
		// TakeEmployeeUnit is optional. If it is absent, the filter is built with false.
		if (parameters.hasValue("TakeEmployeeUnit"))
			takeEmployeeUnit = parameters.booleanValue("TakeEmployeeUnit");

		// Create filter
		ChartInputDataFilter filter = new ChartInputDataFilter(
			application,
			new CostChartDetailFilter(application, takeEmployeeUnit),
			application.fullname("./config/charts/AssessmentChart_ChartCost.xml"));

		// The returned table is keyed by document type name. The keys read here and in
		// fillReportDocuments are Project, ItemSheet, Receipt, Travel, Drive, Job, DirectCost and
		// Employee. A missing key means that type was not pre-filtered.
		Hashtable data = filter.getSourceData(parameters);

		final String fromCurrency = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
		final String toCurrency = projectile.getSecondaryCurrency().stringValue( "PrintConstant" );

		// Check if we have a conversion rate for default/foreign currency
		MoneyExchange moneyExchange = (MoneyExchange)application.getData("MoneyExchange");
		// If no exchange rate exists, the exception is logged and the factor stays 0.0, so
		// every second-currency column (Internal2, External2, HourlyPrice2, Netto2 and the rest)
		// comes out as 0. With a rate of 1.1, an internal cost of 100.00 becomes 110.00.
		double factor = 0.0;
		try {
			// Converting 1.0 gives the rate for today's date, not for the chart period. The same
			// factor is used for every line of every section.
			factor = moneyExchange.convert(1.0, fromCurrency, toCurrency,new DateTime());
        } catch (NoExchangeRateException ex) {
			application.log( ex );
        }

		// Get projects from filter
		CollectionDocument projects = (CollectionDocument) data.get("Project");

		// if we don't have any project, simply use all projects.
		if (projects == null) {
			// With no project selection in the filter data, every Project document is loaded
			// through SQL_LoadAll.
			Query q = new Query();
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			q.setDocumentType("Project");
			// Sub-projects in the list are first reduced to their top projects. Unless
			// TopProjectsOnly is set, the sub-projects are then added back. This way each project
			// hierarchy enters the list starting from its top.
			projects = application.performQuery(q);
		}

		// always calculate only top projects
		projects = projectile.getTopProjects(projects);

		// if requested, also add sub projects to the
		// analysis
		if (!parameters.booleanValue("TopProjectsOnly"))
			projects = projectile.addSubProjects(projects);

		// Sort list
		projects.sort(sorting);

		// Get data for report
		CollectionDocument[] reportData = fillReportDocuments(
			projects,
			parameters.booleanValue("TopProjectsOnly"),
			data,
			parameters.dateTimeValue("Start"),
			parameters.dateTimeValue("End"),
			factor );

		// Get report definitions
		ReportDefinition reportDefinition[] = new BasicReportDefinition[7];
		// The indices 0 to 6 must match the array order built by fillReportDocuments: travel, job,
		// drive, receipt, direct, item, foreign. If a definition were swapped, its section would
		// be rendered with another section's layout.
		reportDefinition[0] = getReportDefinition("Report_CostChartDetailTravel", chartParameters);
		reportDefinition[1] = getReportDefinition("Report_CostChartDetailJob", chartParameters);
		reportDefinition[2] = getReportDefinition("Report_CostChartDetailDrive", chartParameters);
		reportDefinition[3] = getReportDefinition("Report_CostChartDetailReceipt", chartParameters);
		reportDefinition[4] = getReportDefinition("Report_CostChartDetailDirect", chartParameters);
		reportDefinition[5] = getReportDefinition("Report_CostChartDetailItem", chartParameters);
		reportDefinition[6] = getReportDefinition("Report_CostChartDetailForeign", chartParameters);


		// Set template for definitions
		if (reportData[0].getDocumentCount() > 0) {
			Document line = reportData[0].getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if (template == null)
				template = createChartTemplate( line );

            reportDefinition[0].setTemplate( template );
        }
		if (reportData[1].getDocumentCount() > 0) {
			Document line = reportData[1].getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if (template == null)
				template = createChartTemplate( line );

            reportDefinition[1].setTemplate( template );
        }
		if (reportData[2].getDocumentCount() > 0) {
			Document line = reportData[2].getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if (template == null)
				template = createChartTemplate( line );

            reportDefinition[2].setTemplate( template );
        }
		if (reportData[3].getDocumentCount() > 0) {
			Document line = reportData[3].getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if (template == null)
				template = createChartTemplate( line );

            reportDefinition[3].setTemplate( template );
        }
		if (reportData[4].getDocumentCount() > 0) {
			Document line = reportData[4].getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if (template == null)
				template = createChartTemplate( line );

            reportDefinition[4].setTemplate( template );
        }
		if (reportData[5].getDocumentCount() > 0) {
			Document line = (Document) reportData[5].getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if (template == null)
				template = createChartTemplate( line );
            reportDefinition[5].setTemplate( template );
        }
		if (reportData[6].getDocumentCount() > 0) {
			Document line = (Document) reportData[6].getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if (template == null)
				template = createChartTemplate( line );
            reportDefinition[6].setTemplate( template );
        }

		// OutputFormat
		OutputFormat format = OutputFormat.DEFAULT;

		try {
			// An absent Display keeps DEFAULT. CHART is also turned into DEFAULT because this
			// chart produces only report output.
			if (!parameters.getValue("Display").isNull()) {
				format = OutputFormat.forName(parameters.stringValue("Display"));
				if (format == OutputFormat.CHART)
					format = OutputFormat.DEFAULT;
			}
        }
		catch (ClassNotFoundException ex) {
			// An unknown Display name makes OutputFormat.forName throw ClassNotFoundException. The
			// exception is logged and the output falls back to DEFAULT instead of failing the
			// chart.
			application.log(ex);
			format = OutputFormat.DEFAULT;
		}

		// Only the first entry, the output directory, is used when the report is generated further
		// down.
		String[] fileNames = application.getDownloadableDirectories("./charts","$charts",true);
		String outputDirectory = fileNames[0];
		String downloadDirectory = fileNames[1];

		// Create report and take properties
		String urlBase = null;
		// Depending on application type, we need to modify the
		// servlet URL or the application URL
		if (application instanceof ServletApplication) {
			// Reports need a base URL for their links. Servlet applications provide it themselves;
			// other applications take it from the ApplicationURL system property.
			urlBase = ((ServletApplication)application).getServletURL();
		}
		else {
			urlBase = ""+application.getSystemProperty("ApplicationURL");
		}

		try {
			CompoundReport compoundReport = new CompoundReport(
				application.getCaption("Document", getName()));

			FormatingReport report = null;

			// add travels
			if (reportData[0].getDocumentCount() > 0) {
				report = (FormatingReport) Report.createReport(
					reportDefinition[0],
					reportData[0],
					format,
					urlBase,
					parameters);
				compoundReport.add(report, false);
			}

			// add drives
			if (reportData[2].getDocumentCount() > 0) {
				report = (FormatingReport) Report.createReport(
					reportDefinition[2],
					reportData[2],
					format,
					urlBase,
					parameters);
				compoundReport.add(report, false);
			}

			// add receipts
			if (reportData[3].getDocumentCount() > 0) {
				report = (FormatingReport) Report.createReport(
					reportDefinition[3],
					reportData[3],
					format,
					urlBase,
					parameters);
				compoundReport.add(report, false);
			}

			// add job break down
			if (reportData[1].getDocumentCount() > 0) {
				report = (FormatingReport) Report.createReport(
					reportDefinition[1],
					reportData[1],
					format,
					urlBase,
					parameters);
				compoundReport.add(report, false);
			}

			// add direct cost
			if (reportData[4].getDocumentCount() > 0) {
				report = (FormatingReport) Report.createReport(
					reportDefinition[4],
					reportData[4],
					format,
					urlBase,
					parameters);
				compoundReport.add(report, false);
			}

			// add item sheets
			if (reportData[5].getDocumentCount() > 0) {
				report = (FormatingReport) Report.createReport(
					reportDefinition[5],
					reportData[5],
					format,
					urlBase,
					parameters);
				compoundReport.add(report, false);
			}

			// add foreign invoices
			if (reportData[6].getDocumentCount() > 0) {
				report = (FormatingReport) Report.createReport(
					reportDefinition[6],
					reportData[6],
					format,
					urlBase,
					parameters);
				compoundReport.add(report, false);
			}

			// report is non-null only if at least one section had lines. If every section is
			// empty, no file is added, and the result stays valid with nothing to show.
			if (report != null) {
				// Add parameter info to the very end
				try {
					// The default parameter info is formatted into the stream first. Any existing
					// footer is then flushed into the same stream after it, and the combined
					// stream replaces the footer.
					TokenStream parameterInfo = new TokenStream();
					ChartUtils.createDefaultParameterInfo(this).format(
						application, parameterInfo);

					Block reportFooter = compoundReport.getReportFooter();
					if (reportFooter != null)
						reportFooter.evaluate(null).flush(parameterInfo);

					compoundReport.setReportFooter(parameterInfo);
				}
				catch (BaseException ex) {
					// A failure while building the footer is only logged. The report is still
					// generated, just without the parameter info.
					application.log(ex);
				}

				result.addFiles(compoundReport.generate(outputDirectory));
			}
		}
		catch (ParseException ex) {
			// Each failure in report creation is logged and then marks the result invalid with the
			// exception message. The three handlers treat their exceptions the same way.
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

		return true;
	}


	/**
	 * Builds the report lines per project for travels, jobs, drives, receipts,
	 * direct costs, item sheets and foreign invoices.
	 */
	protected CollectionDocument[] fillReportDocuments(
		CollectionDocument projects,
		boolean topProjectsOnly,
		Hashtable data,
		DateTime begin,
		DateTime end,
		double factor) {

		Projectile projectile =
			(Projectile)application.getComponentOfType(Projectile.class);
		// Builds seven line collections for the given projects. The array order is travel, job,
		// drive, receipt, direct cost, item sheet, foreign invoice. For each project, one query on
		// the Project field selects its documents from the pre-filtered data, or from the
		// datastore when there is no pre-filtered data. Within each section of each project, only
		// the first line is given the Project display name, so a project's lines appear as one
		// group. The factor multiplies every amount written into a second-currency column.
		CollectionDocument result[] = new CollectionDocument[7];
		for (int i = 0; i < 7; i++)
		    result[i] = new CollectionDocumentImpl( application );

		// One line document is reused across the loops. After a line is added to its collection, a
		// new empty line is created at once, so the next entry never overwrites a line that is
		// already stored.
		Document line = null;
		for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {
			// The computation cache is fetched again for each project and passed to the pricing
			// calls for that project's jobs.
			ComputationCache recalculateCache = projectile.getComputationCache();

			Document project = null;
			try {
				// A project that cannot be loaded is passed to handleException and skipped. It
				// contributes no lines to any section.
				project = application.getDocument ( projects.getDocumentLink( projectIndex ) );
			}
			catch (AccessException ex) {
				application.handleException(ex);
			}
			catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
			if (project == null)
				continue;

			Project projectUtil = new Project (project);

			// Get relevant data for the project
			// Load documents belonging to project. Select by top projects or the project it self depending on the given parameter.
			Query q = new Query();
			// With topProjectsOnly set, the selection covers the project and all of its
			// sub-projects, so the top project's lines include bookings made on its children.
			// Otherwise only documents booked directly on the project are matched.
			if (topProjectsOnly) {
				CollectionDocument subProjects = projectUtil.getSubprojects (true);
				if (subProjects.getDocumentCount() != 0) {
					// The array has one slot per sub-project plus one more. The last slot, at
					// index getDocumentCount(), holds the project's own link.
					QueryExpression[] qe = new QueryExpression[subProjects.getDocumentCount()+1];
					for(int i = 0; i < subProjects.getDocumentCount(); i++)
						qe[i] = new QueryExpression("Project", (byte) 0, new Value(subProjects.getDocumentLink(i)));
					qe[subProjects.getDocumentCount()] = new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(project)));
					q.addQueryExpression(new QueryExpression(false, qe));
				}
				else {
					q.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink( project ) ) ) );
				}
			}
			else
				q.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink( project ) ) ) );


			// Item sheets
			CollectionDocument itemSheets = (CollectionDocument) data.get("ItemSheet");
			// Receipts
			CollectionDocument receipts = (CollectionDocument) data.get("Receipt");
			// Travel expenses
			CollectionDocument travels = (CollectionDocument) data.get("Travel");
			// Driving expenses
			CollectionDocument drives = (CollectionDocument) data.get("Drive");
			// Job time
			CollectionDocument jobs = (CollectionDocument) data.get("Job");
			// Direct costs
			CollectionDocument directCosts = (CollectionDocument) data.get("DirectCost");

			// The same query object is reused for every document type below. Only the document
			// type changes between uses, so all types share the same project condition.
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			// Filter Itemsheets with necessary query
			q.setDocumentType("ItemSheet");
			// When the filter already supplied the documents, they are only narrowed to this
			// project with filterDocuments. When it did not, the query loads them from the
			// datastore.
			if (itemSheets != null)
				itemSheets = itemSheets.filterDocuments( q );
			else
				itemSheets = application.performQuery( q );

			// Fetch Jobs with basic query
			q.setDocumentType("Job");
			if (jobs != null)
				jobs = jobs.filterDocuments( q );
			else
				jobs = application.performQuery( q );

			// Filter receipts with necessary query
			q.setDocumentType("Receipt");
			if (receipts != null)
				receipts = receipts.filterDocuments( q );
			else
				receipts = application.performQuery( q );

			// Filter directCosts with necessary query
			q.setDocumentType("DirectCost");
			if (directCosts != null)
				directCosts = directCosts.filterDocuments( q );
			else
				directCosts = application.performQuery( q );

			// Filter travels with necessary query
			q.setDocumentType("Travel");
			if (travels != null) {
				// The clearance-state exclusion is added to qt rather than to q. This keeps the
				// condition out of the query that is reused for drives below.
				Query qt = new Query(q);
				qt.add(TravelUtils.getExcludeClearanceStates());
				travels = travels.filterDocuments( qt );
			}
			else {
				Query qt = new Query(q);
				qt.add(TravelUtils.getExcludeClearanceStates());
				travels = application.performQuery( qt );
			}

			// Filter drives with necessary query
			q.setDocumentType("Drive");
			if (drives != null)
				drives = drives.filterDocuments( q );
			else
				drives = application.performQuery( q );

			// Travels
			line = application.create("Report_CostChartDetailTravel");
			// The Project column is set only before the first entry, and only when there is at
			// least one entry. The lines created inside the loop leave it empty, so the name
			// appears once per project in each section.
			if ( travels.getDocumentCount() != 0)
				line.setValue("Project", new Value( project.getDisplayName( false ) ) );
			for ( int i = 0; i < travels.getDocumentCount(); i++ ) {
				Document document = travels.getDocument ( i );
				Travel travelUtil = new Travel ( document );
				// travelCost returns the internal amount at index 0 and the external amount at
				// index 1. Drives use the same convention through driveCost.
				double[] cost = travelUtil.travelCost();
				line.setValue("Travel", document.createDocumentLink());
				line.setValue("Employee", new Value(application.getCaption( document.documentLinkValue("Employee"), false)));
				line.setValue("Purpose", new Value(document.stringValue("Purpose")));
				line.setValue("Date", new Value(document.stringValue("TimeBegin")));
				line.setValue("Internal1", new Value(cost[0]));
				line.setValue("External1", new Value(cost[1]));
				if (secondCurrency) {
					line.setValue("Internal2", new Value(cost[0] * factor));
					line.setValue("External2", new Value(cost[1] * factor));
				}
				result[0].addDocument(line);
				line = application.create("Report_CostChartDetailTravel");
			}

			// Jobs
			line = application.create("Report_CostChartDetailJob");
			if ( jobs.getDocumentCount() != 0)
				line.setValue("Project", new Value( project.getDisplayName( false ) ) );
			// jobTimes is a fresh table for each project. It is handed to every getWorkingTime
			// call for that project's jobs, so the table is shared within one project only.
			Hashtable personTime = new Hashtable();
			Hashtable jobTimes = new Hashtable();
			for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
				Document jobDoc = jobs.getDocument ( i );
				Job jobUtil = new Job ( jobDoc );
				try {
					StringList hourlyPricesInternalPartial = new StringList("; ");
					StringList hourlyPricesInternalPartial2 = new StringList("; ");
					StringList hourlyPricesInternalTotal = new StringList("; ");
					StringList hourlyPricesInternalTotal2 = new StringList("; ");

					// Get pricing information for job
					JobPricing pricingInformationInternal = jobUtil.getJobPricing( recalculateCache );
					// Compare project employee society. If true, return internal payable salary price information, else return internal total price information
					boolean takeSalary = jobUtil.compareProjectEmployeeSociety(recalculateCache);

					// Get partial salary or full cost
					double costInternal = 0;
					// Whether salary or full cost is used also decides which list of pricing
					// periods is read for HourlyPrice1 and HourlyPrice2 below.
					if (takeSalary)
						costInternal = pricingInformationInternal.getSalary(begin, end, null, projectile.getComputationCache());
					else
						costInternal = pricingInformationInternal.getFullCost(begin, end, null, projectile.getComputationCache());

					// If Projectile customization ShowInternalPrice2 is true, single pricing is used
					double costInternalSecondary = 0;
					// The secondary cost is always the full cost. When takeSalary is false, it
					// therefore equals costInternal.
					if (showInternalTotalPrices)
						costInternalSecondary = pricingInformationInternal.getFullCost(begin, end, null, projectile.getComputationCache());

					// Get user time period within callculated interval
					for (int j = 0; j < (takeSalary ? pricingInformationInternal.getSalaryPeriodsSize() : pricingInformationInternal.getFullCostPeriodsSize()); j++) {
						// When both begin and end are given, only periods that overlap the chart
						// period add a price. If either is null, every period adds one. For
						// example, two overlapping periods at 80.00 and 85.00 with a factor of 1.1
						// give "80.00; 85.00" and "88.00; 93.50".
						PricingPeriod element = takeSalary ? pricingInformationInternal.getSalaryPeriod(j) : pricingInformationInternal.getFullCostPeriod(j);
						if (begin != null && end != null) {
							TimePeriod elementPeriod = new TimePeriod(element.getBeginDate(), element.getEndDate());
							TimePeriod chartPeriod = new TimePeriod(begin, end);
							if (elementPeriod.overlaps(chartPeriod)) {
								Value hourlyPrice = element.getHourlyPrice();
								if (!hourlyPrice.isNull()) {
									hourlyPricesInternalPartial.add(StringUtils.printPrecision(hourlyPrice.doubleValue(), 2));
									hourlyPricesInternalPartial2.add(StringUtils.printPrecision(hourlyPrice.doubleValue() * factor, 2));
								}
								else {
									// A period without an hourly price still adds an empty entry
									// to both lists. This keeps the positions in the
									// first-currency and second-currency lists aligned.
									hourlyPricesInternalPartial.add("");
									hourlyPricesInternalPartial2.add("");
								}
							}
						}
						else {
							Value hourlyPrice = element.getHourlyPrice();
							if (!hourlyPrice.isNull()){
								hourlyPricesInternalPartial.add(StringUtils.printPrecision(hourlyPrice.doubleValue(), 2));
								hourlyPricesInternalPartial2.add(StringUtils.printPrecision(hourlyPrice.doubleValue() * factor, 2));
							}
							else {
								hourlyPricesInternalPartial.add("");
								hourlyPricesInternalPartial2.add("");
							}
						}
					}
					// If Projectile customization ShowInternalPrice2 is true, single pricing is used
					if (showInternalTotalPrices) {
						// Same overlap rule as above, but always applied to the full-cost periods,
						// so the Secondary columns hold full-cost prices even when the job is paid
						// by salary.
						for (int k = 0; k < pricingInformationInternal.getFullCostPeriodsSize(); k++) {
							PricingPeriod element = pricingInformationInternal.getFullCostPeriod(k);
							if (begin != null && end != null) {
								TimePeriod elementPeriod = new TimePeriod(element.getBeginDate(), element.getEndDate());
								TimePeriod chartPeriod = new TimePeriod(begin, end);
								if (elementPeriod.overlaps(chartPeriod)) {
									Value hourlyPrice = element.getHourlyPrice();
									if (!hourlyPrice.isNull()) {
										hourlyPricesInternalTotal.add(StringUtils.printPrecision(hourlyPrice.doubleValue(), 2));
										hourlyPricesInternalTotal2.add(StringUtils.printPrecision(hourlyPrice.doubleValue() * factor, 2));
									}
									else {
										hourlyPricesInternalTotal.add("");
										hourlyPricesInternalTotal2.add("");
									}
								}
							}
							else {
								Value hourlyPrice = element.getHourlyPrice();
								if (!hourlyPrice.isNull()){
									hourlyPricesInternalTotal.add(StringUtils.printPrecision(hourlyPrice.doubleValue(), 2));
									hourlyPricesInternalTotal2.add(StringUtils.printPrecision(hourlyPrice.doubleValue() * factor, 2));
								}
								else {
									hourlyPricesInternalTotal.add("");
									hourlyPricesInternalTotal2.add("");
								}
							}
						}
					}

                    double hourlyPriceExt = 0;
					// Get external price information using the computation cache
					Job.PricingInformation extPriceInfo = Job.getDetailedHourlyPriceExternal(
							application,
							jobDoc.createDocumentLink(),
							jobDoc.documentLinkValue( "Project" ),
							jobDoc.documentLinkValue( "Occupation" ),
							jobDoc.documentLinkValue( "Employee" ),
							jobDoc.hasValue( "ResourceItem" ) ? jobDoc.documentLinkValue( "ResourceItem" ) : null,
							jobDoc.hasValue( "ResourceItems" ) ? jobDoc.collectionValue( "ResourceItems" ) : null,
                            recalculateCache);
					// totalPrice is used as the external hourly rate for the working time. The
					// resource price is added separately, both to the cost and to the shown rate.
					hourlyPriceExt = extPriceInfo.totalPrice;
					double actualTime = jobUtil.getWorkingTime(begin, true, end, true, jobTimes, takeAssessableTime);
					// External cost is working time multiplied by the external rate, plus tracked
					// resource time multiplied by the resource price. For example, 7.5 h at 100.00
					// gives 750.00, and 2 h of resource at 20.00 adds 40.00, for a total of
					// 790.00.
					double costExternal = actualTime * hourlyPriceExt;
					// Add resource track item costs
					double resourcePrice = Job.getResourcePrice( jobDoc, recalculateCache );
					double resourceTime = Job.getTrackedResourceTime(jobDoc, begin, end);
					costExternal = costExternal + (resourceTime * resourcePrice);

					line.setValue("Employee", new Value(application.getCaption(jobDoc.documentLinkValue("Employee"),false)));
					line.setValue("Job", jobDoc.createDocumentLink());
					line.setValue("Internal1", new Value(costInternal));
					line.setValue("External1", new Value(costExternal));
					line.setValue("ExternalPriceSource",new Value(extPriceInfo.getWorkPriceSource()));
					line.setValue("Hours1", new Value(actualTime));
					line.setValue("HourlyPrice1", new Value(hourlyPricesInternalPartial.toString()));
					// The shown external rate is the sum of the two rates, 100.00 + 20.00 = 120.00
					// in the example above. It is not costExternal divided by the hours.
					line.setValue("HourlyPriceExt1", new Value(hourlyPriceExt + resourcePrice));

		            double normalizedCost = 0;
		            // The normalized values are computed only when the line reports both fields.
		            // The job template defines them only when showNormTime was set in
		            // createTemplate.
		            if (line.hasValue("NormalizedCost1") && line.hasValue("NormalizedTime1")) {
					double[] normResult = JobUtils.getNormalizedCosts(jobDoc, begin, end);
		                double normTime = normResult[0];
		                normalizedCost = normResult[1];
						line.setValue("NormalizedTime1",normTime);
						line.setValue("NormalizedCost1",normalizedCost);
					}
			        if (showInternalTotalPrices)
						line.setValue("SecondaryInternal1",new Value(costInternalSecondary));
					if (showInternalTotalPrices)
						line.setValue("SecondaryHourlyPrice1",new Value(hourlyPricesInternalTotal.toString()));
					if (secondCurrency) {
						line.setValue("Internal2", new Value(costInternal * factor));
						line.setValue("External2", new Value(costExternal * factor));
						// Hours are copied unchanged because time does not depend on the currency.
						// Every money column in this block is multiplied by the factor.
						line.setValue("Hours2", new Value(actualTime));
						line.setValue("HourlyPrice2",new Value(hourlyPricesInternalPartial2.toString()));
						line.setValue("HourlyPriceExt2",new Value((hourlyPriceExt + resourcePrice) * factor));
			            if (line.hasValue("NormalizedCost2")) {
			                line.setValue("NormalizedCost2",normalizedCost*factor);
			            }
						if (showInternalTotalPrices)
							line.setValue("SecondaryHourlyPrice2",new Value(hourlyPricesInternalTotal2.toString()));
						if (showInternalTotalPrices)
							line.setValue("SecondaryInternal2",new Value(costInternalSecondary*factor));
					}
					result[1].addDocument(line);
					line = application.create("Report_CostChartDetailJob");
				}  catch (DatastoreException ex)
				{
					// A DatastoreException skips adding the current job's line and is passed to
					// handleException. The loop then continues with the next job.
					application.handleException(ex);
				}
			}

			// Drives
			line = application.create("Report_CostChartDetailDrive");
			if ( drives.getDocumentCount() != 0)
				line.setValue("Project", new Value( project.getDisplayName( false ) ) );
			for ( int i = 0; i < drives.getDocumentCount(); i++ ) {
				Document document = drives.getDocument ( i );
				// Drives linked to a travel are skipped here and get no line of their own in the
				// drive section. Receipts below follow the same rule.
				if (document.documentLinkValue("Travel") != null)
					continue;
				Drive driveUtil = new Drive ( document );
				double[] cost = driveUtil.driveCost();
				line.setValue("Drive", document.createDocumentLink());
				line.setValue("Employee", new Value(application.getCaption( document.documentLinkValue("Employee"),false )));
				line.setValue("Purpose", new Value(document.stringValue("Purpose")));
				line.setValue("Date", new Value(document.stringValue("DriveBegin")));
				line.setValue("Internal1", new Value(cost[0]));
				line.setValue("External1", new Value(cost[1]));
				if (secondCurrency) {
					line.setValue("Internal2", new Value(cost[0] * factor));
					line.setValue("External2", new Value(cost[1] * factor));
				}
				result[2].addDocument(line);
				line = application.create("Report_CostChartDetailDrive");
			}

			// Receipts
			line = application.create("Report_CostChartDetailReceipt");
			if ( receipts.getDocumentCount() != 0)
				line.setValue("Project", new Value( project.getDisplayName( false ) ) );
			for ( int i = 0; i < receipts.getDocumentCount(); i++ ) {
				Document document = receipts.getDocument ( i );
				if (document.documentLinkValue("Travel") != null)
					continue;
				Receipt receiptUtil = new Receipt ( document );
				// For receipts, the net amount is used as the internal cost and the gross amount
				// as the external cost. Direct costs below do the same.
				double costInternal = receiptUtil.getAmountNetto();
				double costExternal = receiptUtil.getAmountBrutto();
				line.setValue("Receipt", document.createDocumentLink());
				line.setValue("Employee", new Value(application.getCaption(document.documentLinkValue("Employee"),false)));
				line.setValue("Purpose", new Value(document.stringValue("Description")));
				line.setValue("Date", new Value(document.stringValue("Date")));
				line.setValue("Internal1", new Value(costInternal));
				line.setValue("External1", new Value(costExternal));
				if (secondCurrency) {
					line.setValue("Internal2", new Value(costInternal * factor));
					line.setValue("External2", new Value(costExternal * factor));
				}
				result[3].addDocument(line);
				line = application.create("Report_CostChartDetailReceipt");
			}

			// Direct costs
			line = application.create("Report_CostChartDetailDirect");
			if ( directCosts.getDocumentCount() != 0)
				line.setValue("Project", new Value( project.getDisplayName( false ) ) );
			for ( int i = 0; i < directCosts.getDocumentCount(); i++ ) {
				Document document = directCosts.getDocument ( i );
				DirectCost directCostUtil = new DirectCost ( document );
				double costInternal = directCostUtil.getAmountNetto();
				double costExternal = directCostUtil.getAmountBrutto();
				line.setValue("DirectCost", document.createDocumentLink());
				line.setValue("Employee", new Value(application.getCaption(document.documentLinkValue("Employee"),false)));
				line.setValue("Purpose", new Value(document.stringValue("Description")));
				line.setValue("Date", new Value(document.stringValue("Date")));
				line.setValue("Internal1", new Value(costInternal));
				line.setValue("External1", new Value(costExternal));
				if (secondCurrency) {
					line.setValue("Internal2", new Value(costInternal * factor));
					line.setValue("External2", new Value(costExternal * factor));
				}
				result[4].addDocument( line );
				line = application.create("Report_CostChartDetailDirect");
			}

			// Item sheets
			line = application.create("Report_CostChartDetailItem");
			if ( itemSheets.getDocumentCount() != 0)
				line.setValue("Project", new Value( project.getDisplayName( false ) ) );
			for ( int i = 0; i < itemSheets.getDocumentCount(); i++ ) {
				Document document = itemSheets.getDocument ( i );
	            ItemSheet itemUtil = new ItemSheet ( document );

				// Prices and captions are read inside the try. If an AccessException occurs, the
				// item sheet is left out. If a DatastoreException occurs, the line is still added,
				// with an error caption in the Employee column.
				try {
					double costInternal = itemUtil.getPriceInternal();
					double costExternal = itemUtil.getPriceExternal();
					line.setValue("ItemSheet", document.createDocumentLink());
					line.setValue("Employee", new Value(application.getCaption(document.documentLinkValue("Employee"),false)));
					line.setValue("Purpose", new Value(application.getCaption(document.documentLinkValue("Item"), false)));
					line.setValue("Date", new Value(document.stringValue("Date")));
					line.setValue("Internal1", new Value(costInternal));
					line.setValue("External1", new Value(costExternal));
					if (secondCurrency) {
						line.setValue("Internal2", new Value(costInternal * factor));
						line.setValue("External2", new Value(costExternal * factor));
					}
				}
				catch (AccessException ex) {
					continue;
				}
				catch (DatastoreException ex) {
					line.setValue("Employee", new Value(application.getCaption("Error", "Unable to load Document")));
				}

				// New lines are always created after adding, so a skipped entry never leaves a
				// half-filled line in the collection.
				result[5].addDocument( line );
				line = application.create("Report_CostChartDetailItem");
			}

			// Foreign invoices
			line = application.create("Report_CostChartDetailForeign");
			// Foreign invoices are read through the project rather than from the filter data.
			// topProjectsOnly decides whether sub-project invoice lines are included.
			CollectionDocument foreignInvoices = projectUtil.getActualForeignInvoiceLines( topProjectsOnly );
			CollectionDocument resultTemp = new CollectionDocumentImpl( application );
			// Only look at invoices in the given time frame
			CollectionDocument employees = (CollectionDocument)data.get("Employee");
			boolean hasInvoice = false;
			for(int i=0;i<foreignInvoices.getDocumentCount();i++) {
				Document document = foreignInvoices.getDocument(i);
				Document header = null;
				try {
					// If the invoice header cannot be loaded, header stays null and the condition
					// below drops the line.
					header  = application.getDocument( document.documentLinkValue("Invoice" ) );
				} catch( AccessException e ) {
				} catch( DatastoreException e ) {}
				// A line is kept only when its header has an InvoiceDate within begin and end,
				// both inclusive, and its InvoiceStatus equals BILLED. A null begin or end leaves
				// that side of the range open.
				if ( header != null
						&& ( begin == null || header.dateTimeValue("InvoiceDate").compare(begin) != -1 )
						&& ( end == null || header.dateTimeValue("InvoiceDate").compare(end) != 1 ) && header.stringValue("InvoiceStatus") != null && header.stringValue("InvoiceStatus").equals( InvoiceStatus.BILLED.toString() ) ) {


					// The employee filter applies only when the filter data contains an Employee
					// collection. An invoice whose header has no Employee value is never excluded
					// by it.
					if ( employees != null ) {
						Value empLink = null;
						if (!header.getValue("Employee").isNull()) {
							empLink = header.getValue("Employee");
							if(!employees.getCollection().contains(empLink))
								continue;
						}
					}

					// Marks that resultTemp holds at least one line. The Project name is only
					// stamped after the loop, once this flag shows there is a first line to carry
					// it.
					hasInvoice = true;

					ForeignInvoice foreignInvoiceUtil = new ForeignInvoice( header );
					foreignInvoiceUtil.getCosts ( new DocumentLink( project ) );
					line.setValue("Invoice", header.createDocumentLink());
					if(header != null && !header.getValue("Supplier").isNull())
						line.setValue("Supplier", new Value(application.getCaption(header.documentLinkValue("Supplier"),false)));
					line.setValue("Date", new Value(header.stringValue("InvoiceDate")));
					// The amounts come from the invoice line document, not from the header.
					// AmountInternal goes into the Netto columns and AmountExternal into the
					// Brutto columns.
					line.setValue("Netto1", new Value(document.doubleValue("AmountInternal")));
					line.setValue("Brutto1", new Value(document.doubleValue("AmountExternal")));
					if (secondCurrency) {
						line.setValue("Netto2", new Value(document.doubleValue("AmountInternal") * factor));
						line.setValue("Brutto2", new Value(document.doubleValue("AmountExternal") * factor));
					}
					resultTemp.addDocument( line );
					line = application.create("Report_CostChartDetailForeign");
				}
			}
			// The first kept line receives the project name and is added first. It is then removed
			// from resultTemp, so the lines added next are not taken twice.
			if(hasInvoice) {
				Document lineTemp = resultTemp.getDocument(0);
				lineTemp.setValue("Project", new Value( project.getDisplayName( false ) ) );
				result[6].addDocument( lineTemp );
				resultTemp.removeDocument( 0 );
			}

			// The remaining lines of this project follow the first one, without a Project value.
			result[6].add(resultTemp, true);
		}
		return result;
	}


	/**
	 * @see com.infodesire.v20.chart.Chart#registerChart()
	 */
	@Override
	public void registerChart() {
		// Registers this class under the chart group AssessmentChart with the key
		// PerformCostChartDetail.
		ChartRegistry.registerChart("AssessmentChart", "PerformCostChartDetail", getClass());
	}


	/**
	 * @see de.norvovex.charts.AbstractReportBasedChart#getType()
	 */
	public byte getType() {
		return 2;
	}


	/**
	 * @see de.norvovex.charts.AbstractReportBasedChart#createReportSamples()
	 */
	@Override
	public DocumentTemplate[] createReportSamples() {
		// The entries follow the same index order as the report definitions in evaluate. They are
		// looked up by the names that createTemplate registers.
		DocumentTemplate[] samples = new DocumentTemplate[7];
		samples[0] = application.getTemplate("Report_CostChartDetailTravel");
		samples[1] = application.getTemplate("Report_CostChartDetailJob");
		samples[2] = application.getTemplate("Report_CostChartDetailDrive");
		samples[3] = application.getTemplate("Report_CostChartDetailReceipt");
		samples[4] = application.getTemplate("Report_CostChartDetailDirect");
		samples[5] = application.getTemplate("Report_CostChartDetailItem");
		samples[6] = application.getTemplate("Report_CostChartDetailForeign");



		return samples;
	}


	/**
	 * @see de.norvovex.charts.AbstractReportBasedChart#isDesigneableReport()
	 */
	@Override
	public boolean isDesigneableReport() {
		return true;
	}


}
