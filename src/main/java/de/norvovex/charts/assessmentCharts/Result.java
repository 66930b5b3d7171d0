/*
 * Builds a profitability report for a set of projects from billed invoices, supplier invoice
 * lines, job work costs, other project costs and periodic costs, and renders it as one compound
 * report. The constructor reads currency and display settings and then registers one document
 * template per report section. evaluate resolves the projects, fills one collection per section
 * through the create methods, and passes each non-empty collection with its report definition to
 * the report generator. The section builders leave running totals in instance fields, and
 * createResult, called last, combines them into receipts minus costs. Cost type lists are loaded
 * once per instance by walking ParentCost links.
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
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ResultChartFilter;
import de.norvovex.modules.consulting.ConsultingModule;
import de.norvovex.project.Customer;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.project.Job_PricingInformationInternal;
import de.norvovex.project.PeriodicCost;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Assessment chart whose instance keeps the settings read in its constructor and the totals of the
 * latest evaluation. Those totals live in fields shared by the create methods, so the methods must
 * run in the order evaluate calls them: createResult reads what the others leave behind.
 */
public class Result extends AbstractReportBasedChart
{

	/**
	 * Net amount of billed invoices in the default currency, less the net amount of their credit
	 * notes. createInvoices resets and fills it, and createResult reads it.
	 */
	double invoiceSummation;

	/**
	 * Sum of the AmountInternal values of the lines of billed supplier invoices.
	 * createForeignInvoices resets and fills it, and createResult shows it as the external costs
	 * row.
	 */
	double foreignInvoiceSummation;

	/**
	 * Internal receipts, computed in createResult as invoices minus supplier invoice lines.
	 */
	double intReceiptsDefaultCurrency;
	/**
	 * createJobCost sets this to the job work cost total, and createResult then adds the period
	 * and receipt costs to it. It therefore holds the full internal cost only after createResult
	 * has run.
	 */
	double intCostsDefaultCurrency;
	/**
	 * Prorated net total of periodic costs; starts at zero and is only added to, in
	 * createPeriodCosts.
	 */
	double intPeriodCostsDefaultCurrency = 0.0;
	/**
	 * Net total of receipts, drives, travels and item sheets; starts at zero and is only added to,
	 * in createOtherCosts.
	 */
	double intReceiptCostsDefaultCurrency = 0.0;
	/**
	 * Internal receipts minus internal costs, the value of the last row of the result section.
	 */
	double resultDefaultCurrency;

	/**
	 * Currency codes taken from MoneyExchange. They become suffixes of amount column names, so
	 * each template column and each setValue key must build exactly the same string from them.
	 */
	String defaultCurrencyLabel;
	String alternativeCurrencyLabel;

	/**
	 * Read from application data under MoneyExchange in the constructor. Each conversion goes from
	 * the default currency to the alternative currency.
	 */
	protected MoneyExchange moneyExchange;

	/**
	 * Filled on first use by getCostTypes with the ProjectCost root and all cost types below it,
	 * sorted by Cost. This order decides the row order of the other-costs section.
	 */
	protected Vector costTypes;
	/**
	 * Filled on first use by getPeriodCostTypes from the VariousCost root. It stays empty when no
	 * VariousCost document exists, and createPeriodCosts then writes no rows.
	 */
	protected Vector periodCostTypes;

	/**
	 * True when a Consulting module is present. It is passed to Job.getWorkingTime as its last
	 * argument and decides which working time is counted.
	 */
	private boolean takeAssessableTime = false;
	/**
	 * Cleared in evaluate when any input link points to a Project document; the period-cost
	 * section is then replaced by an empty collection.
	 */
	protected boolean usePeriodCosts = true;

	/**
	 * Taken from the ShowSecondCurrency system property. When true, templates and rows get
	 * alternative-currency columns and the create methods call MoneyExchange.
	 */
	protected boolean secondCurrency;

	/**
	 * Taken from the ShowInternalPrice2 customization. When true, the job cost section gets a
	 * second price column and a second amount column from the pricing totals.
	 */
	protected boolean showInternalTotalPrice = false;

	/**
	 * Chart period start from the Start parameter. Null leaves the period open: comparePeriods
	 * then returns 1.0, and the job pricing and working time calls receive null.
	 */
	protected DateTime beginChart = null;

	/**
	 * Chart period end from the End parameter, with the same null handling as beginChart.
	 */
	protected DateTime endChart = null;

	/**
	 * Collection of job cost rows. createJobCost_addProjectData, including its recursive calls for
	 * subprojects, adds to it, and createJobCost returns this same collection.
	 */
	protected CollectionDocument jobCostResult = new CollectionDocumentImpl(application);

	/**
	 * Prefix of every document type this chart creates. Adding a section name gives the full type,
	 * e.g. Invoices gives Report_ResultInvoices, the same name evaluate passes to
	 * getReportDefinition.
	 */
	private static final String chartDocumentType = "Report_Result";

	/**
	 * Sets none of the currency fields, flags or templates; the create methods rely on what the
	 * other constructor prepares.
	 */
	public Result()
	{
	}

	/**
	 * Order matters here: the currency labels and the secondCurrency and showInternalTotalPrice
	 * flags must be set before createTemplate, which reads them to choose the template columns.
	 */
	public Result(Application application)
	{
		super(application, "Result");

		moneyExchange = (MoneyExchange)application.getData("MoneyExchange");
		defaultCurrencyLabel = moneyExchange.getDefaultCurrency();
		alternativeCurrencyLabel = moneyExchange.getAlternativeCurrency();

		// Stored for the create methods, which use it for getTopProjects, createProject and the
		// recalculation cache.
		projectile = (Projectile)application.getData("Projectile");

		// Both checks are needed. A property that exists but holds no value leaves secondCurrency
		// at false.
		if( application.hasSystemProperty( "ShowSecondCurrency" ) && !application.getSystemProperty( "ShowSecondCurrency" ).isNull() )
			secondCurrency = application.getSystemProperty( "ShowSecondCurrency").booleanValue();

		Document config = projectile.getCustomization( "Projectile" );
		// A missing customization document or a missing or false ShowInternalPrice2 value leaves
		// total prices hidden.
		if( config != null && config.hasValue( "ShowInternalPrice2" ) && config.booleanValue( "ShowInternalPrice2" ) )
			showInternalTotalPrice = true;
		
		ConsultingModule consultingModule = (ConsultingModule)application.getModule("Consulting");
		
		// Only whether the module exists is checked; the module object is not used further.
		if ( consultingModule != null )
			takeAssessableTime = true;

		createTemplate();
	}

	/**
	 * Registers six templates in the current datastore's template store, one per report section,
	 * with columns chosen by the currency and price flags. Each block catches
	 * DuplicateValueException on its own and only logs it, so a failure in one section does not
	 * stop the later templates from being registered.
	 */
	public void createTemplate()
	{
		// Loads the cost type lists before the templates. Both loaders return at once when their
		// list already exists, so repeated calls run no new queries.
		getCostTypes();
		getPeriodCostTypes();

		String docType;
		String chartDocSubType = "";
		String columnName = "";

		// invoice
		chartDocSubType = "Invoices";
		try
		{
			DocumentHelper dh = new DocumentHelper();
			docType = chartDocumentType + chartDocSubType;
			dh.put( "DocumentType=" + docType );
			dh.put( "FieldName=Customer IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Description2 IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
			dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
			// The column name is the localized NetAmount caption, an underscore and the currency
			// code, e.g. caption NetAmount and currency EUR give NetAmount_EUR. createInvoices
			// builds its setValue keys the same way.
			columnName = application.getCaption( "Chart", "NetAmount" ) + "_" + defaultCurrencyLabel;
			dh.put( "FieldName=" + columnName + " IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			if ( secondCurrency )
			{
				columnName = application.getCaption( "Chart", "NetAmount" ) + "_" + alternativeCurrencyLabel;
				dh.put( "FieldName=" + columnName + " IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			}
			dh.put( "FieldName=Note IsKey=0 Type=STRING Descriptive=0" );
			// The template gets the template datastore and is then stored under its document type,
			// the same string the create methods pass to application.create.
			Document template = dh.getDocument(application);
			template.setDatastore(
				application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
			application.getCurrentDatastore().getTemplateDatastore().put( chartDocumentType + chartDocSubType, template );
		}
		catch ( DuplicateValueException ex )
		{
			application.log(ex);
		}

		// foreignInvoice
		chartDocSubType = "ForeignInvoices";
		try
		{
			DocumentHelper dh = new DocumentHelper();
			docType = chartDocumentType + chartDocSubType;
			dh.put( "DocumentType=" + docType );
			dh.put( "FieldName=Supplier IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Description2 IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
			dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
			columnName = application.getCaption( "Chart", "NetAmount" ) + "_" + defaultCurrencyLabel;
			dh.put( "FieldName=" + columnName + " IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			if ( secondCurrency )
			{
				columnName = application.getCaption( "Chart", "NetAmount" ) + "_" + alternativeCurrencyLabel;
				dh.put( "FieldName=" + columnName + " IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			}
			dh.put( "FieldName=Note IsKey=0 Type=STRING Descriptive=0" );
			Document template = dh.getDocument(application);
			template.setDatastore(
				application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
			application.getCurrentDatastore().getTemplateDatastore().put( chartDocumentType + chartDocSubType, template );
		}
		catch ( DuplicateValueException ex )
		{
			application.log(ex);
		}

		// workCost
		chartDocSubType = "JobCost";
		try
		{
			DocumentHelper dh = new DocumentHelper();
			docType = chartDocumentType + chartDocSubType;
			dh.put( "DocumentType=" + docType );
			dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Job IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Employee IsKey=0 Type=STRING Descriptive=0" );
			// Hours1 holds the job's working time as a float with duration subtype.
			dh.put( "FieldName=Hours1 IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			// internalPrice is text because one job can have several hourly prices, which are
			// written together as one string.
			dh.put( "FieldName=internalPrice IsKey=0 Type=STRING Descriptive=0" );
			if ( showInternalTotalPrice )
				dh.put( "FieldName=internalsecondaryPrice IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Amount IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			if ( showInternalTotalPrice )
				dh.put( "FieldName=Amountsecondary IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			Document template = dh.getDocument(application);
			template.setDatastore(
				application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
			application.getCurrentDatastore().getTemplateDatastore().put( chartDocumentType + chartDocSubType, template );
		}
		catch ( DuplicateValueException ex )
		{
			application.log(ex);
		}

		// Other Cost
		chartDocSubType = "OtherCosts";
		try
		{
			DocumentHelper dh = new DocumentHelper();
			docType = chartDocumentType + chartDocSubType;
			dh.put( "DocumentType=" + docType );
			dh.put( "FieldName=CostType IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=" + defaultCurrencyLabel + " IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Netto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			dh.put( "FieldName=Brutto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			if ( secondCurrency )
			{
				dh.put( "FieldName=" + alternativeCurrencyLabel + " IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Netto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=Brutto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			}
			Document template = dh.getDocument(application);
			template.setDatastore(
				application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
			application.getCurrentDatastore().getTemplateDatastore().put( chartDocumentType + chartDocSubType, template );
		}
		catch ( DuplicateValueException ex )
		{
			application.log(ex);
		}

		// period Cost
		chartDocSubType = "PeriodCosts";
		try
		{
			DocumentHelper dh = new DocumentHelper();
			docType = chartDocumentType + chartDocSubType;
			dh.put( "DocumentType=" + docType );
			dh.put( "FieldName=CostType IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=" + defaultCurrencyLabel + " IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Netto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			dh.put( "FieldName=Total1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			if ( secondCurrency )
			{
				dh.put( "FieldName=" + alternativeCurrencyLabel + " IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Netto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=Total2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			}
			Document template = dh.getDocument(application);
			template.setDatastore(
				application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
			application.getCurrentDatastore().getTemplateDatastore().put( chartDocumentType + chartDocSubType, template );
		}
		catch ( DuplicateValueException ex )
		{
			application.log(ex);
		}

		// Result
		chartDocSubType = "Result";
		try
		{
			DocumentHelper dh = new DocumentHelper();
			docType = chartDocumentType + chartDocSubType;
			dh.put( "DocumentType=" + docType );
			// _ holds the row label and in_ plus a currency code holds the amount; createResult
			// fills exactly these keys.
			dh.put( "FieldName=_ IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=in_" + defaultCurrencyLabel + " IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			if ( secondCurrency )
			{
				dh.put( "FieldName=in_" + alternativeCurrencyLabel + " IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			}
			Document template = dh.getDocument(application);
			template.setDatastore(
				application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
			application.getCurrentDatastore().getTemplateDatastore().put( chartDocumentType + chartDocSubType, template );
		}
		catch ( DuplicateValueException ex )
		{
			application.log(ex);
		}
	}

	/**
	 * Fills the section collections and renders them into files added to result. A parse,
	 * application, I/O or other BaseException failure from the report generator is logged and
	 * marks result invalid with the exception message, but the method returns true in every case.
	 */
	@Override
	public boolean evaluate( Document parameters, ChartResult result )
	{
		Projectile projectile = (Projectile) application.
			getData( "Projectile" );

		// Source data comes from a ChartInputDataFilter configured by AssessmentChart.xml; its
		// Project entry, when present, decides which projects are reported.
		ChartInputDataFilter filter = new ChartInputDataFilter(
			application, new ResultChartFilter( application ),
			application.fullname( "./config/charts/AssessmentChart.xml" ) );

		Hashtable data = filter.getSourceData( parameters );

		// A missing Start or End leaves the field as it was, null on a fresh instance, and an open
		// period makes job pricing and period proration cover all time.
		if ( !parameters.getValue( "Start" ).isNull() )
		{
			beginChart = parameters.dateValue( "Start" );
		}
		if ( !parameters.getValue( "End" ).isNull() )
		{
			endChart = parameters.dateValue( "End" );
		}

		Collection inputData =
			parameters.collectionValue( "Inputdata" );

		// Each input link is loaded with access control off only to learn its document type. A
		// link that fails to load is reported through handleException and then ignored.
		for ( int i = 0; i < inputData.size(); i++ )
		{
			DocumentLink link = inputData.get( i ).documentLinkValue();
			link.setAccessControl( false );
			Document doc = null;
			try
			{
				doc = application.getDocument( link );
			}
			catch ( DatastoreException ex )
			{
				application.handleException( ex );
			}
			catch ( AccessException ex )
			{
				application.handleException( ex );
			}

			// Any Project input turns off period costs; createPeriodCosts queries all period costs
			// without a project filter.
			if ( doc != null && doc.getType().equals( "Project" ) )
			{
				usePeriodCosts = false;
			}
		}

		CollectionDocument projects = (CollectionDocument)
			data.get( "Project" );

		// Without a filtered project list, every Project document is queried.
		if ( projects == null )
		{
			Query q = new Query();
			q.setDocumentType( "Project" );

			projects = application.performQuery( q );
		}

		// Index i of reportData pairs with reportDefinition i below.
		CollectionDocument[] reportData =
			new CollectionDocument[ 7 ];

		// The order of these calls is required: createResult reads the totals that the earlier
		// calls leave in fields, and it adds to the job cost total that createJobCost assigns.
		reportData[ 0 ] = createInvoices( projects );
		reportData[ 1 ] = createForeignInvoices( projects );
		reportData[ 2 ] = createJobCost( projects );
		reportData[ 3 ] = createOtherCosts( projects );
		if ( usePeriodCosts )
		{
			reportData[ 4 ] = createPeriodCosts();
		}
		else
		{
			// An empty collection keeps slot 4 non-null, so the document count checks below skip
			// the section instead of failing.
			reportData[ 4 ] = new CollectionDocumentImpl(application);
		}
		reportData[ 5 ] = createResult();

		ReportDefinition[] reportDefinition =
			new ReportDefinition[6];

		reportDefinition[0] = getReportDefinition( "Report_ResultInvoices" );
		reportDefinition[1] = getReportDefinition( "Report_ResultForeignInvoices" );
		reportDefinition[2] = getReportDefinition( "Report_ResultJobCost" );
		reportDefinition[3] = getReportDefinition( "Report_ResultOtherCosts" );
		reportDefinition[4] = getReportDefinition( "Report_ResultPeriodCosts" );
		reportDefinition[5] = getReportDefinition( "Report_ResultResult" );

		// The result rows are subtotals and differences of each other, so column totals are
		// switched off for that section.
		reportDefinition[5].setShowTotals( false );

		// The first row of each non-empty section is given to its definition as template, so the
		// report works with the columns actually created under the current currency and price
		// flags.
		if ( reportData[0].getDocumentCount() > 0 )
		{
			Document line = reportData[0].getDocument( 0 );
			reportDefinition[0].setTemplate( line );
		}

		if ( reportData[1].getDocumentCount() > 0 )
		{
			Document line = reportData[1].getDocument( 0 );
			reportDefinition[1].setTemplate( line );
		}

		if ( reportData[2].getDocumentCount() > 0 )
		{
			Document line = reportData[2].getDocument( 0 );
			reportDefinition[2].setTemplate( line );
		}

		if ( reportData[3].getDocumentCount() > 0 )
		{
			Document line = reportData[3].getDocument( 0 );
			reportDefinition[3].setTemplate( line );
		}

		if ( reportData[4].getDocumentCount() > 0 )
		{
			Document line = reportData[4].getDocument( 0 );
			reportDefinition[4].setTemplate( line );
		}

		if ( reportData[5].getDocumentCount() > 0 )
		{
			Document line = reportData[5].getDocument( 0 );
			reportDefinition[5].setTemplate( line );
		}

		// The Display parameter selects the output format used for every section.
		byte format = Report.outputFormat( parameters.stringValue( "Display" ) );

		// Element 0 is the directory that generate writes the files to.
		String[] str = application.getDownloadableDirectories( "./charts", "$charts", true );
		String outputDirectory, downloadDirectory;
		outputDirectory = str[ 0 ];
		downloadDirectory = str[ 1 ];

		String urlBase = null;

		// Report links are based on the servlet URL when running as a servlet, otherwise on the
		// ApplicationURL system property, turned into text by string concatenation.
		if ( application instanceof ServletApplication )
		{
			urlBase = ( (ServletApplication) application ).getServletURL();
		}
		else
		{
			urlBase = "" + application.getSystemProperty( "ApplicationURL" );
		}

		try
		{
			CompoundReport compoundReport = new CompoundReport(
				application.getCaption( "Document", this.getName() ) );

			FormatingReport report;
			// Empty sections are left out of the compound report; each added report is created
			// from the same format and URL base.
			if ( reportData[ 0 ].getDocumentCount() > 0 )
			{
				report = (FormatingReport) Report.createReport(
					reportDefinition[0], reportData[0], format, urlBase );

				compoundReport.add( report, false );
			}

			if ( reportData[ 1 ].getDocumentCount() > 0 )
			{
				report = (FormatingReport) Report.createReport(
					reportDefinition[1], reportData[1], format, urlBase );

				compoundReport.add( report, false );
			}

			if ( reportData[ 2 ].getDocumentCount() > 0 )
			{
				report = (FormatingReport) Report.createReport(
					reportDefinition[2], reportData[2], format, urlBase );

				compoundReport.add( report, false );
			}

			if ( reportData[ 3 ].getDocumentCount() > 0 )
			{
				report = (FormatingReport) Report.createReport(
					reportDefinition[3], reportData[3], format, urlBase );

				compoundReport.add( report, false );
			}

			if ( reportData[ 4 ].getDocumentCount() > 0 )
			{
				report = (FormatingReport) Report.createReport(
					reportDefinition[4], reportData[4], format, urlBase );

				compoundReport.add( report, false );
			}

			if ( reportData[ 5 ].getDocumentCount() > 0 )
			{
				report = (FormatingReport) Report.createReport(
					reportDefinition[5], reportData[5], format, urlBase );

				compoundReport.add( report, false );
			}

			try
			{

				// The new footer is the default parameter info followed by the evaluated existing
				// footer, if there is one. A BaseException here is only logged, and the report is
				// then generated with the footer it had.
				TokenStream parameterInfo = new TokenStream();

				ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
				Block reportFooter = compoundReport.getReportFooter();
				if ( reportFooter != null )
				{
					final Object data1 = null;
					reportFooter.evaluate( data1 ).
						flush( parameterInfo );
				}
				compoundReport.setReportFooter( parameterInfo );
			}
			catch ( BaseException ex )
			{
				application.log(ex);
			}

			// Generated files are added to the chart result, which stays valid unless a catch
			// below marks it otherwise.
			result.addFiles(compoundReport.generate( outputDirectory ) );
		}
		catch ( ParseException ex )
		{
			// Each caught failure is logged and turned into an invalid result carrying the
			// exception text as a localized string without key.
			application.log(ex);

			result.setValid(false);
			result.setErrorMessage(new LocalizedString( null, ex.getMessage() ) );
		}
		catch ( ApplicationException ex )
		{
			application.log(ex);

			result.setValid(false);
			result.setErrorMessage(new LocalizedString( null, ex.getMessage() ) );
		}
		catch ( IOException ex )
		{
			application.log(ex);

			result.setValid(false);
			result.setErrorMessage(new LocalizedString( null, ex.getMessage() ) );
		}
		catch ( BaseException ex )
		{
			application.log(ex);

			result.setValid(false);
			result.setErrorMessage(new LocalizedString( null, ex.getMessage() ) );
		}

		return true;
	}

	/**
	 * Produces one row per billed invoice header of each top-level project, followed directly by
	 * one negative row per credit note that can be loaded. invoiceSummation ends as the sum of
	 * invoice nets minus credit note nets.
	 */
	protected CollectionDocument createInvoices( CollectionDocument projects )
	{
		CollectionDocument result = new CollectionDocumentImpl(application);

		Document line = application.create(
			chartDocumentType + "Invoices" );

		invoiceSummation = 0.0;
		double invoiceSummationAlternativeCurrency = 0.0;

		// Only the projects returned by getTopProjects are walked here.
		CollectionDocument topProjects = projectile.getTopProjects( projects );

		for ( int p = 0; p < topProjects.getDocumentCount(); p++ )
		{
			Project project = new Project( topProjects.getDocument( p ) );

			Vector qv = new Vector();

			// Only headers whose InvoiceStatus is matched against Billed are fetched for the
			// project.
			QueryExpression queryExpression = new QueryExpression(
				"InvoiceStatus", (byte) 0,
				new Value( "Billed" ) );

			qv.add( queryExpression );

			CollectionDocument invoices = project.
				getActualOfType( true, true, "InvoiceHeader", null, qv );

			for ( int i = 0; i < invoices.getDocumentCount(); i++ )
			{
				Document invoiceHeader = invoices.getDocument( i );

				DateTime date = invoiceHeader.dateTimeValue( "InvoiceDate" );

				// A header without a date leaves Date empty and passes a null date to the
				// conversion below.
				if ( date != null )
				{
					line.setValue( "Date", new Value( date ) );
				}

				line.setValue( "Project",
					new Value( application.
						getCaption( invoiceHeader.
							documentLinkValue( "Project" ), false ) ) );

				// get the amount
				double invoiceAmount = invoiceHeader.doubleValue( "InvoiceAmount" );

				// InvoiceAmount is taken as the net default-currency amount of the invoice row.
				line.setValue( application.getCaption( "Chart", "NetAmount" ) +
					"_" + defaultCurrencyLabel , new Value(
					invoiceAmount ) );

				double invoiceAmountAlternativeCurrency = 0.0;
				// The amount is converted at the invoice date. Without an exchange rate the error
				// is reported and 0.0 is written to the alternative column.
				if ( secondCurrency )
				{
					try
					{
						invoiceAmountAlternativeCurrency = moneyExchange.
							convert( invoiceAmount, moneyExchange.getDefaultCurrency(),
							moneyExchange.getAlternativeCurrency(),
							date );
					}
					catch ( NoExchangeRateException ex )
					{
						application.handleException(ex);
					}
					line.setValue( application.getCaption( "Chart", "NetAmount" ) +
						"_" + alternativeCurrencyLabel, new Value(
						invoiceAmountAlternativeCurrency ) );
				}

				invoiceSummation += invoiceAmount;
				invoiceSummationAlternativeCurrency += invoiceAmountAlternativeCurrency;

				line.setValue( "Note", new Value(
					invoiceHeader.stringValue( "Note" ) ) );

				// Customer and description are only filled when the header links a project.
				if ( invoiceHeader.getValue( "Project" ).documentLinkValue() != null )
				{
					Document invoiceProject = null;
					try
					{
						DocumentLink projectLink = invoiceHeader.getValue(
							"Project" ).documentLinkValue();
						invoiceProject = application.getDocument( projectLink );
					}
					catch ( DatastoreException ex )
					{
						application.handleException(ex);
					}
					catch ( AccessException ex )
					{
						application.handleException(ex);
					}
					// If the project cannot be loaded, the row is added with the fields set so
					// far, and the loop moves to the next invoice without handling its credit
					// notes.
					if ( invoiceProject == null )
					{
						result.addDocument( line );
						line = application.create( chartDocumentType + "Invoices" );
						continue;
					}
					DocumentLink customerLink = invoiceProject.
						getValue( "Customer" ).documentLinkValue();
					Customer customer = null;
					try
					{
						customer = new Customer(
							application.getDocument( customerLink ) );
					}
					catch ( DataNotFoundException ex )
					{
						application.handleException(ex);
					}
					catch ( AccessException ex )
					{
						application.handleException(ex);
					}
					// The customer caption comes from the project's Customer link, not from the
					// invoice header.
					line.setValue( "Customer", new Value(
						application.getCaption( customerLink, false ) ) );

					String invoiceKey = "";
					String invoiceDescription = "";
					if ( invoiceHeader.getValue( "Invoice" ) != null &&
						!invoiceHeader.getValue( "Invoice" ).isNull() )
					{
						invoiceKey = invoiceHeader.stringValue( "Invoice" );
					}
					if ( invoiceHeader.getValue( "Description" ) != null &&
						!invoiceHeader.getValue( "Description" ).isNull() )
					{
						invoiceDescription = invoiceHeader.stringValue( "Description" );
					}
					// Description2 joins invoice key and description with " : ", e.g. key R-17 and
					// description Setup give "R-17 : Setup"; a missing part becomes an empty
					// string, giving " : Setup".
					line.setValue( "Description2", new Value( invoiceKey + " : " +
						invoiceDescription ) );

					if ( invoiceHeader.hasValue( "CreditNotes" ) )
					{
						// VAT rate of the invoice, used below to turn gross credit note amounts
						// into net amounts.
						double vatAmount = InvoiceHeader.getVatAmount( invoiceHeader );

						Collection creditNotes = invoiceHeader.collectionValue(
							"CreditNotes" );

						for ( int creditIndex = 0; creditIndex < creditNotes.size();
							  creditIndex++ )
						{
							DocumentLink link = creditNotes.get( creditIndex ).
								documentLinkValue();
							// Credit notes are loaded with access control off; one that fails to
							// load is reported and gets no row.
							link.setAccessControl( false );
							Document creditNoteDoc = null;
							try
							{
								creditNoteDoc = application.getDocument( link );
							}
							catch ( DataNotFoundException ex )
							{
								application.handleException(ex);
							}
							catch ( AccessException ex )
							{
								application.handleException(ex);
							}

							if ( creditNoteDoc != null )
							{
								// The previous row, the invoice or an earlier credit note, is
								// added first, and a new document is created for this credit
								// note so later values do not change the row already in the
								// result.
								result.addDocument( line );
								line = application.create( chartDocumentType + "Invoices" );
								line.setValue( "Customer", new Value(
									application.getCaption( customerLink, false ) ) );
								line.setValue( "Description2", new Value(
									creditNoteDoc.getDisplayName() ) );

								// A credit note without a date is dated with the current time.
								DateTime creditDate = new DateTime();
								if ( !creditNoteDoc.getValue( "Date" ).isNull() )
								{
									creditDate = creditNoteDoc.dateValue( "Date" );
								}
								line.setValue( "Date", new Value( creditDate ) );

								line.setValue( "Project",
									new Value( application.
										getCaption( invoiceHeader.
											documentLinkValue( "Project" ), false ) ) );

								double creditNetto = 0.0;
								if ( !creditNoteDoc.getValue( "Amount" ).isNull() )
								{
									// careful: amount must subtract from netto total
									creditNetto = creditNoteDoc.doubleValue( "Amount" );
									// Amount is gross: with a VAT rate of 19, an Amount of 119
									// gives 119 / 1.19 = 100, which is taken off invoiceSummation
									// and shown as -100.
									creditNetto /= ( ( 100.0 + vatAmount ) / 100.0 );
									invoiceSummation -= creditNetto;
								}
								// Credit note rows get only the default-currency amount; a note
								// without Amount shows 0.0 and leaves the sum unchanged.
								line.setValue( application.getCaption( "Chart", "NetAmount" ) +
									"_" + defaultCurrencyLabel, new Value(
									0.0 - creditNetto ) );

								String noteCred = "";
								if ( !creditNoteDoc.getValue( "Note" ).isNull() )
								{
									noteCred = creditNoteDoc.stringValue( "Note" );
									line.setValue( "Note", new Value( noteCred ) );
								}
								// The last credit-note row is added after the loop, together
								// with the other invoice rows.
							}
						}
					}
				}

				// A fresh line is created after adding, so the stored row is not changed by the
				// next invoice.
				result.addDocument( line );
				line = application.create( chartDocumentType + "Invoices" );
			}
		}
		return result;
	}

	/**
	 * Produces one row per line of a billed supplier invoice in each top-level project. The amount
	 * comes from the line's AmountInternal, not from the invoice header, so one invoice can give
	 * several rows, and foreignInvoiceSummation is their sum.
	 */
	protected CollectionDocument createForeignInvoices( CollectionDocument projects )
	{
		CollectionDocument result = new CollectionDocumentImpl(application);
		Document line = application.create(
			chartDocumentType + "ForeignInvoices" );
		foreignInvoiceSummation = 0.0;
		double foreignInvoiceSummationEuro = 0.0;

		CollectionDocument topProjects = projectile.getTopProjects( projects );

		for ( int p = 0; p < topProjects.getDocumentCount(); p++ )
		{
			Document doc = null;
			try
			{
				// Each top project is loaded again through its link before createProject builds
				// its helper; a load failure is reported through handleException.
				doc = application.getDocument( topProjects.
					getDocumentLink( p ) );
			}
			catch ( AccessException ex )
			{
				application.handleException(ex);
			}
			catch ( DataNotFoundException ex )
			{
				application.handleException(ex);
			}
			Project project = projectile.createProject( doc );

			CollectionDocument invoiceLines = project.
				getActualForeignInvoiceLines( true, true );

			for ( int fil = 0; fil < invoiceLines.getDocumentCount(); fil++ )
			{
				Document invoiceLine = invoiceLines.getDocument( fil );
				DocumentLink invoiceLink = invoiceLine.documentLinkValue( "Invoice" );
				Document foreignInvoice = null;
				DocumentLink supplier = null;
				String invoiceStatus = "";
				try
				{
					foreignInvoice = application.getDocument( invoiceLink );
				}
				catch ( DataNotFoundException e )
				{
					application.handleException(e);
				}
				catch ( AccessException e )
				{
					application.handleException(e);
				}
				// Lines whose invoice cannot be loaded are skipped with no row and no amount.
				if ( foreignInvoice == null )
				{
					continue;
				}
				supplier = foreignInvoice.
					documentLinkValue( "Supplier" );
				DateTime date = foreignInvoice.
					dateValue( "InvoiceDate" );
				String note = foreignInvoice.
					stringValue( "Note" );
				invoiceStatus = foreignInvoice.
					stringValue( "InvoiceStatus" );
				// Only invoices with status Billed count; others add neither a row nor an amount.
				if ( invoiceStatus.equals( "Billed" ) )
				{

					double netto = invoiceLine.doubleValue( "AmountInternal" );

					foreignInvoiceSummation += netto;
					if ( supplier != null )
					{
						line.setValue( "Supplier",
							new Value( application.
								getCaption( supplier, false ) ) );
					}

					line.setValue( "Date", new Value( date ) );
					line.setValue( application.getCaption( "Chart", "NetAmount" ) +
						"_" + defaultCurrencyLabel, new Value(
						netto ) );
					line.setValue( "Note", new Value( note ) );

					line.setValue( "Project",
						new Value( application.
							getCaption( invoiceLine.
								documentLinkValue( "Project" ), false ) ) );

					String invoiceKey = "";
					String invoiceDescription = "";
					if ( foreignInvoice.
						getValue( "Invoice" ) != null &&
						!foreignInvoice.
							getValue( "Invoice" ).
							isNull() )
					{
						invoiceKey = foreignInvoice.stringValue( "Invoice" );
					}
					if ( foreignInvoice.
						getValue( "Description" ) != null &&
						!foreignInvoice.
							getValue( "Description" ).
							isNull() )
					{
						invoiceDescription = foreignInvoice.
							stringValue( "Description" );
					}

					line.setValue( "Description2",
						new Value( invoiceKey + " : " + invoiceDescription ) );

					double nettoEuro = 0.0;
					// The line amount is converted at the invoice date. Without a rate the error
					// is reported and 0.0 is written and summed.
					if ( secondCurrency )
					{
						try
						{
							nettoEuro = moneyExchange.
								convert( netto, moneyExchange.getDefaultCurrency(),
								moneyExchange.getAlternativeCurrency(), date );
						}
						catch ( NoExchangeRateException ex )
						{
							application.handleException(ex);
						}
						foreignInvoiceSummationEuro += nettoEuro;
						line.setValue( application.getCaption( "Chart", "NetAmount" ) +
							"_" + alternativeCurrencyLabel, new Value(
							nettoEuro ) );
					}

					result.addDocument( line );
					line = application.create(
						chartDocumentType + "ForeignInvoices" );
				}
			}
		}

		return result;
	}

	/**
	 * Walks every top project and, through recursion, its subprojects, adding one row per job with
	 * positive work cost in the chart period to jobCostResult. intCostsDefaultCurrency is set to
	 * the sum of those job costs.
	 */
	protected CollectionDocument createJobCost( CollectionDocument projects )
	{
		double totalTime = 0;
		double totalValue = 0.0;
		double totalValueAlternativeCurrency = 0.0;

		CollectionDocument topProjects = projectile.
			getTopProjects( projects );

		for ( int p = 0; p < topProjects.getDocumentCount(); p++ )
		{
			CollectionDocument jobs = null;
			Document project = null;
			try
			{
				project = application.
					getDocument( topProjects.getDocumentLink( p ) );
			}
			catch ( DataNotFoundException e )
			{
				application.handleException(e);
			}
			catch ( AccessException ex )
			{
				application.handleException(ex);
			}

			// data holds hours and cost for the project together with all its subprojects.
			double[] data = createJobCost_addProjectData( project );
			totalTime += data[0];
			totalValue += data[1];
		} // for projects

		// Assigned, not added: createResult later adds period and receipt costs on top of this
		// value.
		intCostsDefaultCurrency = totalValue;

		return jobCostResult;
	}

	/**
	 * Returns hours in slot 0 and cost in slot 1 for one project's jobs plus all subprojects
	 * reached by recursion, and appends a row per counted job to jobCostResult. A job whose
	 * partial work cost in the chart period is zero or less adds neither a row nor totals; an
	 * exception for one job is logged and the next job is processed.
	 */
	private double[] createJobCost_addProjectData( Document project )
	{
		Document line = application.create(
			chartDocumentType + "JobCost" );
		double[] data = new double[2];

		// add jobs to result 
		Project projectUtil = new Project( project );

		CollectionDocument jobs = projectUtil.getJobs( false, true );

		for ( int i = 0; i < jobs.getDocumentCount(); i++ )
		{
			Document job = jobs.getDocument( i );

			Job jobUtil = new Job( job );
			try
			{
				Job_PricingInformationInternal pricing = jobUtil.
					getPricingInformationInternal( projectile.
						getRecalculateCache() );

				// Partial cost is limited to the chart period; null bounds are passed on to the
				// pricing code as they are.
				double jobCost = pricing.getWorkCostPartial( beginChart, endChart, null, projectile.getRecalculateCache() );
				double jobCostTotal = 0.0;
				// The total cost is only fetched when total prices are shown and stays 0.0
				// otherwise.
				if( showInternalTotalPrice )
					jobCostTotal = pricing.getWorkCostTotal( beginChart, endChart, null, projectile.getRecalculateCache() );
				// A job with no positive cost in the period is skipped before its working time is
				// read.
				if ( jobCost <= 0.0 )
				{
					continue;
				}

				// Working time over the same bounds; takeAssessableTime decides which time is
				// counted.
				double jobTime = jobUtil.getWorkingTime( beginChart, true, endChart, true, null, takeAssessableTime );
						
				data[0] += jobTime;
				data[1] += jobCost;

				// Hourly prices of the job's pricing elements are collected in one text value
				// using "; " as separator. Each price is printed with precision 2, and an element
				// without a price adds an empty entry.
				ItemString hourlyPrice = new ItemString( "; " );
				ItemString hourlyPriceTotal = new ItemString( "; " );
				
				for ( int e = 0; e < pricing.getPricingElementsPartialCount(); e++ )
				{
					Job_PricingInformationInternal.PricingElement element = pricing.
						getPricingElementPartial( e );

					// With both chart bounds set, only elements whose period overlaps the chart
					// period add a price; with either bound missing, every element adds one.
					if ( beginChart != null && endChart != null )
					{
						TimePeriod elementPeriod = new TimePeriod(
							element.getBeginDate(), element.getEndDate() );

						TimePeriod chartPeriod = new TimePeriod(
							beginChart, endChart );

						if ( elementPeriod.overlaps( chartPeriod ) )
						{
							if ( element.getHourlyPrice().isNull() )
							{
								hourlyPrice.add( "" );
							}
							else
							{
								hourlyPrice.add( StringUtils.printPrecision( element.getHourlyPrice().
									doubleValue(), 2 ) );
							}
						}
					}
					else
					{
						if ( element.getHourlyPrice().isNull() )
						{
							hourlyPrice.add( "" );
						}
						else
						{
							hourlyPrice.add( StringUtils.printPrecision(element.getHourlyPrice().
								doubleValue(), 2 ) );
						}
					}
				}

				// The showInternalTotalPrice check in the loop condition skips the whole loop when
				// total prices are hidden.
				for ( int e = 0; showInternalTotalPrice && e < pricing.getPricingElementsTotalCount(); e++ )
				{
					Job_PricingInformationInternal.PricingElement element = pricing.
						getPricingElementTotal( e );

					if ( beginChart != null && endChart != null )
					{
						TimePeriod elementPeriod = new TimePeriod(
							element.getBeginDate(), element.getEndDate() );

						TimePeriod chartPeriod = new TimePeriod(
							beginChart, endChart );

						if ( elementPeriod.overlaps( chartPeriod ) )
						{
							if ( element.getHourlyPrice().isNull() )
							{
								hourlyPriceTotal.add( "" );
							}
							else
							{
								hourlyPriceTotal.add( StringUtils.printPrecision( element.getHourlyPrice().
									doubleValue(), 2 ) );
							}
						}
					}
					else
					{
						if ( element.getHourlyPrice().isNull() )
						{
							hourlyPriceTotal.add( "" );
						}
						else
						{
							hourlyPriceTotal.add( StringUtils.printPrecision(element.getHourlyPrice().
								doubleValue(), 2 ) );
						}
					}
				}

				line.setValue( "Project",
					new Value( project.
						getDisplayName( false ) ) );
				line.setValue( "Job",
					new Value( job.getDisplayName( false ) ) );
				line.setValue( "Employee",
					new Value( application.
						getCaption( job.
							documentLinkValue( "Employee" ), false ) ) );
				line.setValue( "Hours1",
					new Value( jobTime ) );
				line.setValue( "internalPrice",
					new Value( hourlyPrice.toString() ) );
				line.setValue( "Amount",
					new Value( jobCost ) );
				
				if( showInternalTotalPrice )
				{
					line.setValue( "internalsecondaryPrice",
							new Value( hourlyPriceTotal.toString() ) );
					line.setValue( "Amountsecondary",
							new Value( jobCostTotal ) );
				}

				// Rows go to the shared field rather than a local collection, so the recursive
				// calls for subprojects add to the same list, and a fresh line keeps the stored
				// row unchanged.
				jobCostResult.addDocument( line );
				line = application.create(
					chartDocumentType + "JobCost" );
			}
			catch ( Exception ex )
			{
				// A failure for one job is logged; hours and cost already added to data for that
				// job stay counted.
				application.log(ex);
			}
		}

		// add subprojects to this result
		CollectionDocument subProjects = projectUtil.getSubprojects( false, true );

		// Subprojects are handled by recursion: each returns its own totals, including deeper
		// levels, which are added to this project's totals.
		for ( int i = 0; i < subProjects.getDocumentCount(); i++ )
		{
			double[] subData = createJobCost_addProjectData( subProjects.getDocument( i ) );
			data[0] += subData[0];
			data[1] += subData[1];
		}

		return data;
	}

	/**
	 * Sums receipts, drives, travels and item sheets of the top projects per cost type into net
	 * and gross pairs, then adds one row per cost type in costTypes order that has an amount.
	 * Every amount also goes into intReceiptCostsDefaultCurrency, including amounts whose cost
	 * type is not in costTypes and so gets no row.
	 */
	protected CollectionDocument createOtherCosts( CollectionDocument projects )
	{
		CollectionDocument result = new CollectionDocumentImpl(application);

		Document line = application.create(
			chartDocumentType + "OtherCosts" );

		// The passed collection itself is sorted by Project before the top projects are taken.
		Sorting s = new Sorting( application );
		s.sort( "Project", true );

		projects.sort( s );

		CollectionDocument topProjects = projectile.
			getTopProjects( projects );

		Hashtable costs = new Hashtable();

		for ( int p = 0; p < topProjects.getDocumentCount(); p++ )
		{
			Document project = topProjects.getDocument( p );

			// get all receipts
			Project projectUtil = new Project( project );

			Vector queryExpressions = new Vector();
			// The same expression on Travel is used for the receipt and drive queries. It is
			// cleared before travels and item sheets, which are queried without an expression.
			QueryExpression exp1 = new QueryExpression( "Travel",
				(byte) 0, new Value(
				(byte) 8 ) );

			queryExpressions.add( exp1 );

			CollectionDocument receiptes = projectUtil.getActualOfType(
				true, false, "Receipt", new Vector(),
				queryExpressions );

			for ( int i = 0; i < receiptes.getDocumentCount(); i++ )
			{
				Document receipt = receiptes.getDocument( i );

				DocumentLink costType = receipt.
					documentLinkValue( "Cost" );

				// The first amount of a cost type creates its pair and later amounts add to it.
				// Receipts have a separate net value, Amount, and gross value, AmountTotal.
				if ( !costs.containsKey( costType ) )
				{
					double[] cost = new double[2];
					cost[0] = receipt.doubleValue( "Amount" );
					cost[1] = receipt.doubleValue( "AmountTotal" );
					costs.put( costType, cost );
				}
				else
				{
					double[] array = (double[]) costs.get( costType );
					array[0] += receipt.doubleValue( "Amount" );
					array[1] += receipt.doubleValue( "AmountTotal" );
					costs.put( costType, array );
				}

				intReceiptCostsDefaultCurrency += receipt.
					doubleValue( "Amount" );
			}

			// get all vehicle journeys
			CollectionDocument drives = projectUtil.
				getActualOfType( true, false, "Drive", new Vector(), queryExpressions );

			for ( int i = 0; i < drives.getDocumentCount(); i++ )
			{
				Document drive = drives.getDocument( i );

				DocumentLink costType = drive.
					documentLinkValue( "Cost" );

				// Drives have a single Amount, which is used for net and gross alike.
				if ( !costs.containsKey( costType ) )
				{
					double[] cost = new double[2];
					cost[0] = drive.doubleValue( "Amount" );
					cost[1] = drive.doubleValue( "Amount" );
					costs.put( costType, cost );
				}
				else
				{
					double[] array = (double[]) costs.get( costType );
					array[0] += drive.
						doubleValue( "Amount" );
					array[1] += drive.
						doubleValue( "Amount" );
					costs.put( costType, array );
				}

				intReceiptCostsDefaultCurrency += drive.
					doubleValue( "Amount" );
			}

			// get all travels
			queryExpressions.clear();
			CollectionDocument travels = projectUtil.
				getActualOfType( true, false, "Travel", new Vector(), queryExpressions );

			for ( int i = 0; i < travels.getDocumentCount(); i++ )
			{
				Document travel = travels.getDocument( i );

				DocumentLink costType = travel.
					documentLinkValue( "Cost" );

				if ( !costs.containsKey( costType ) )
				{
					double[] cost = new double[2];
					// Travels use Sum for both the net and the gross slot.
					cost[0] = travel.doubleValue( "Sum" );
					cost[1] = travel.doubleValue( "Sum" );
					costs.put( costType, cost );
				}
				else
				{
					double[] array = (double[]) costs.get( costType );
					array[0] += travel.doubleValue( "Sum" );
					array[1] += travel.doubleValue( "Sum" );
					costs.put( costType, array );
				}

				intReceiptCostsDefaultCurrency += travel.
					doubleValue( "Sum" );
			}

			// get all Itemsheets
			CollectionDocument itemSheets = projectUtil.
				getActualOfType( true, false, "ItemSheet", new Vector(), queryExpressions );

			for ( int i = 0; i < itemSheets.getDocumentCount(); i++ )
			{
				Document itemSheet = itemSheets.getDocument( i );

				DocumentLink costType = itemSheet.
					documentLinkValue( "Cost" );

				if ( !costs.containsKey( costType ) )
				{
					// Item sheets use AmountTotal for both slots and for the receipt cost total.
					double[] cost = new double[2];
					cost[0] = itemSheet.
						doubleValue( "AmountTotal" );
					cost[1] = itemSheet.
						doubleValue( "AmountTotal" );
					costs.put( costType, cost );
				}
				else
				{
					double[] array = (double[]) costs.get( costType );
					array[0] += itemSheet.
						doubleValue( "AmountTotal" );
					array[1] += itemSheet.
						doubleValue( "AmountTotal" );
					costs.put( costType, array );
				}

				intReceiptCostsDefaultCurrency += itemSheet.
					doubleValue( "AmountTotal" );
			}
		} // for projects


		// Rows follow the sorted costTypes list; a new DocumentLink for each type serves as the
		// lookup key into costs.
		for ( int costType = 0; costType < costTypes.size(); costType++ )
		{
			DocumentLink costTypeLink = new DocumentLink(
				(Document) costTypes.
				elementAt( costType ) );

			double[] cost = (double[])
				costs.get( costTypeLink );
			if ( cost != null )
			{
				line.setValue( "CostType",
					new Value( application.
						getCaption( costTypeLink, false ) ) );

				line.setValue( "Netto1", new Value(
					cost[0] ) );
				line.setValue( "Brutto1", new Value(
					cost[1] ) );

				// Net and gross are converted at the current date. Without a rate the error is
				// reported, and the alternative columns of this row stay empty while the row is
				// still added.
				if ( secondCurrency )
				{
					double converted;
					try
					{
						converted = moneyExchange.
							convert( cost[0],
							moneyExchange.getDefaultCurrency(),
							moneyExchange.getAlternativeCurrency(),
							new DateTime() );
						line.setValue( "Netto2",
							new Value( converted ) );

						converted = moneyExchange.
							convert( cost[1],
							moneyExchange.getDefaultCurrency(),
							moneyExchange.getAlternativeCurrency(),
							new DateTime() );
						line.setValue( "Brutto2",
							new Value( converted ) );
					}
					catch ( NoExchangeRateException ex )
					{
						application.handleException(ex);
					}
				}

				result.addDocument( line );
				line = application.create(
					chartDocumentType + "OtherCosts" );
			}
		}
		return result;
	}

	/**
	 * Reads every PeriodCosts document with no project filter and groups them by Cost link into
	 * Amount and prorated net total. Only the second value is prorated by comparePeriods, and only
	 * it is added to intPeriodCostsDefaultCurrency. Rows follow periodCostTypes order.
	 */
	protected CollectionDocument createPeriodCosts()
	{
		CollectionDocument result = new CollectionDocumentImpl(application);
		Document line = application.create(
			chartDocumentType + "PeriodCosts" );

		Hashtable costs = new Hashtable();

		Query q = new Query();
		q.setDocumentType( "PeriodCosts" );
		q.setSpecialProperty( "SQL_LoadAll",
			new Value( true ) );
		CollectionDocument periodCosts = application.performQuery( q );

		for ( int counter = 0; counter < periodCosts.getDocumentCount(); counter++ )
		{
			Document periodCost = periodCosts.getDocument( counter );

			// A missing begin or end date stays null, and comparePeriods then returns 1.0, so the
			// full net total counts.
			DateTime beginDate = null;
			if ( !periodCost.getValue( "DateBegin" ).isNull() )
			{
				beginDate = periodCost.dateValue( "DateBegin" );
			}

			DateTime endDate = null;
			if ( !periodCost.getValue( "DateEnd" ).isNull() )
			{
				endDate = periodCost.dateValue( "DateEnd" );
			}

			DocumentLink costType = periodCost.
				documentLinkValue( "Cost" );

			PeriodicCost costUtil = new PeriodicCost( periodCost );
			double totalNetto = costUtil.calculateNettoTotals();

			double periodQuota = 1.0;

			// A cost period of 100 days overlapped by 25 days of the chart gives 0.25, so a net
			// total of 4000 adds 1000.
			periodQuota = comparePeriods(
				beginChart, endChart, beginDate, endDate );

			if ( !costs.containsKey( costType ) )
			{
				double[] cost = new double[2];
				// Slot 0 sums Amount without proration, while slot 1 sums the prorated net totals
				// shown as Total1.
				cost[0] = periodCost.doubleValue( "Amount" );
				cost[1] = totalNetto * periodQuota;
				costs.put( costType, cost );
			}
			else
			{
				double[] array = (double[]) costs.get( costType );
				array[0] += periodCost.doubleValue( "Amount" );
				array[1] += totalNetto * periodQuota;
				costs.put( costType, array );
			}
			intPeriodCostsDefaultCurrency += totalNetto * periodQuota;
		}

		for ( int costType = 0; costType < periodCostTypes.size(); costType++ )
		{
			DocumentLink costTypeLink = new DocumentLink(
				(Document) periodCostTypes.
				elementAt( costType ) );

			double[] cost = (double[]) costs.get( costTypeLink );
			if ( cost != null )
			{
				line.setValue( "CostType",
					new Value( application.
						getCaption( costTypeLink, false ) ) );

				line.setValue( "Netto1", new Value(
					cost[0] ) );
				line.setValue( "Total1", new Value(
					cost[1] ) );

				// Both values are converted at the current date; without a rate the error is
				// reported and the alternative columns stay empty.
				if ( secondCurrency )
				{
					double converted;
					try
					{
						converted = moneyExchange.
							convert( cost[0],
							moneyExchange.getDefaultCurrency(),
							moneyExchange.getAlternativeCurrency(),
							new DateTime() );
						line.setValue( "Netto2", new Value(
							converted ) );

						converted = moneyExchange.
							convert( cost[1],
							moneyExchange.getDefaultCurrency(),
							moneyExchange.getAlternativeCurrency(),
							new DateTime() );
						line.setValue( "Total2",
							new Value( converted ) );
					}
					catch ( NoExchangeRateException ex )
					{
						application.handleException(ex);
					}
				}
				result.addDocument( line );
				line = application.create(
					chartDocumentType + "PeriodCosts" );
			}
		}

		return result;
	}

	/**
	 * Builds five rows: external receipts, minus external costs, equals internal receipts, minus
	 * internal costs, equals result. E.g. invoices of 10000 and supplier lines of 2000 give 8000;
	 * job costs of 3000, period costs of 500 and other costs of 700 give 4200; the result is 3800.
	 * It must run after the other create methods, whose field totals it reads.
	 */
	protected CollectionDocument createResult()
	{
		CollectionDocument result = new CollectionDocumentImpl(application);
		Document[] line = new Document[5]; // Receiptes + Costs

		line[0] = application.create( chartDocumentType +
			"Result" );
		line[1] = application.create( chartDocumentType +
			"Result" );
		line[2] = application.create( chartDocumentType +
			"Result" );
		line[3] = application.create( chartDocumentType +
			"Result" );
		line[4] = application.create( chartDocumentType +
			"Result" );


		intReceiptsDefaultCurrency = invoiceSummation - foreignInvoiceSummation;
		// Adds the period and receipt costs to the job cost total left by createJobCost.
		intCostsDefaultCurrency += intPeriodCostsDefaultCurrency +
			intReceiptCostsDefaultCurrency;
		
		resultDefaultCurrency = intReceiptsDefaultCurrency - intCostsDefaultCurrency;

		line[0].setValue( "_", new Value(
			application.getCaption( "Chart", "external Receipts" ) ) );
		line[1].setValue( "_", new Value(
			"- " + application.getCaption( "Chart", "ExternalCosts" ) ) );
		line[2].setValue( "_", new Value(
			"= " + application.getCaption( "Chart", "internal Receipts" ) ) );
		line[3].setValue( "_", new Value(
			"- " + application.getCaption( "Chart", "InternalCosts" ) ) );
		line[4].setValue( "_", new Value(
			"= " + application.getCaption( "Chart", "Result" ) ) );

		
		double invoiceSummationAlternativeCurrency = 0.0;
		double foreignInvoiceSummationEuro = 0.0;
		double intCostsAlternateCurrency = 0.0;
		
		// Each default-currency total is converted at the current date instead of summing the
		// per-row amounts, so these values can differ from section rows converted at invoice
		// dates. A missing rate leaves that total at 0.0, and the derived rows use that 0.0.
		if ( secondCurrency )
		{
			try
			{
				invoiceSummationAlternativeCurrency = moneyExchange.convert( invoiceSummation,
					moneyExchange.getDefaultCurrency(),
					moneyExchange.getAlternativeCurrency(),
					new DateTime() );
			}
			catch ( NoExchangeRateException ex )
			{
				application.handleException(ex);
			}

			try
			{
				foreignInvoiceSummationEuro = moneyExchange.convert( foreignInvoiceSummation,
					moneyExchange.getDefaultCurrency(),
					moneyExchange.getAlternativeCurrency(),
					new DateTime() );
			}
			catch ( NoExchangeRateException ex )
			{
				application.handleException(ex);
			}
			
			try
			{
				intCostsAlternateCurrency = moneyExchange.convert( intCostsDefaultCurrency,
					moneyExchange.getDefaultCurrency(),
					moneyExchange.getAlternativeCurrency(),
					new DateTime() );
			}
			catch ( NoExchangeRateException ex )
			{
				application.handleException(ex);
			}
			
			double intReceiptsAlternativeCurrency = invoiceSummationAlternativeCurrency - foreignInvoiceSummationEuro;
			double resultAlternativeCurrency = intReceiptsAlternativeCurrency - intCostsAlternateCurrency;
			
			line[0].setValue( "in_" + alternativeCurrencyLabel,
				new Value( invoiceSummationAlternativeCurrency ) );
			line[1].setValue( "in_" + alternativeCurrencyLabel,
				new Value( foreignInvoiceSummationEuro ) );
			line[2].setValue( "in_" + alternativeCurrencyLabel, 
				new Value(  intReceiptsAlternativeCurrency) );
			line[3].setValue( "in_" + alternativeCurrencyLabel, 
				new Value(  intCostsAlternateCurrency) );
			line[4].setValue( "in_" + alternativeCurrencyLabel, 
				new Value(  resultAlternativeCurrency) );
		}
		line[0].setValue( "in_" + defaultCurrencyLabel, new Value( invoiceSummation ) );
		line[1].setValue( "in_" + defaultCurrencyLabel, new Value( foreignInvoiceSummation ) );
		line[2].setValue( "in_" + defaultCurrencyLabel, new Value( intReceiptsDefaultCurrency ) );
		line[3].setValue( "in_" + defaultCurrencyLabel, new Value( intCostsDefaultCurrency ) );
		line[4].setValue( "in_" + defaultCurrencyLabel, new Value( resultDefaultCurrency ) );

		// Rows are added in the order of their labels.
		result.addDocument( line[0] );
		result.addDocument( line[1] );
		result.addDocument( line[2] );
		result.addDocument( line[3] );
		result.addDocument( line[4] );

		return result;
	}

	/**
	 * Fills costTypes once with the ProjectCost document from application data plus all cost types
	 * below it, sorted by their Cost value. Later calls return at once.
	 */
	protected void getCostTypes()
	{
		if ( this.costTypes != null )
		{
			return;
		}

		Document projectCost = (Document) application.
			getData( "ProjectCost" );

		// The field must exist before addSubCostTypes runs, because that method appends to it.
		this.costTypes = new Vector();

		CollectionDocument costTypes = new CollectionDocumentImpl(application, "" );
		try
		{
			costTypes.addDocument( projectCost );
		}
		catch ( Exception ex ) {}
		;
		// Appends every descendant of the root to this.costTypes.
		addSubCostTypes( costTypes, true );

		// bring the collection in a sorted sequence
		CollectionDocument temp = new CollectionDocumentImpl(application, "" );
		Sorting s = new Sorting( application );
		s.sort( "Cost", true );

		// The root is sorted together with its descendants, so receipts booked directly on it also
		// get a row.
		temp.addDocument( projectCost );
		for ( int i = 0; i < this.costTypes.size(); i++ )
		{
			try
			{
				temp.addDocument( (Document) this.costTypes.
					elementAt( i ) );
			}
			catch ( Exception ex ) {}
			;
		}
		// After sorting ascending by Cost, the sorted order replaces the vector's contents.
		temp.sort( s );

		this.costTypes = new Vector();
		for ( int i = 0; i < temp.getDocumentCount(); i++ )
		{
			this.costTypes.add( temp.getDocument( i ) );
		}
	}

	/**
	 * Does for the VariousCost root what getCostTypes does for ProjectCost. Without that document
	 * the list stays empty.
	 */
	protected void getPeriodCostTypes()
	{
		if ( periodCostTypes != null )
		{
			return;
		}

		// get all Cost defintion docs
		Document periodCost = null;
		// Root of the period cost types, read from application data.
		periodCost = (Document) application.
			getData( "VariousCost" );

		periodCostTypes = new Vector();

		CollectionDocument collCostTypes = new CollectionDocumentImpl(application, "" );
		if ( periodCost != null )
		{
			try
			{
				collCostTypes.addDocument( periodCost );
			}
			catch ( Exception ex ) {}
			;
			addSubCostTypes( collCostTypes, false );

			// bring the collection in a sorted sequence
			CollectionDocument temp = new CollectionDocumentImpl(application, "" );
			Sorting s = new Sorting( application );
			s.sort( "Cost", true );

			temp.addDocument( periodCost );
			for ( int i = 0; i < periodCostTypes.size(); i++ )
			{
				try
				{
					temp.addDocument( (Document) periodCostTypes.
						elementAt( i ) );
				}
				catch ( Exception ex ) {}
				;
			}
			temp.sort( s );

			periodCostTypes = new Vector();
			for ( int i = 0; i < temp.getDocumentCount(); i++ )
			{
				periodCostTypes.add( temp.getDocument( i ) );
			}
		}
	}

	/**
	 * Walks the cost tree: for each document of the collection it queries Cost documents whose
	 * ParentCost links to it, appends them to costTypes or periodCostTypes depending on the flag,
	 * and then recurses into them. With root A, children B and C returned in that order, and D
	 * under B, the vector receives B, C, then D.
	 */
	protected void addSubCostTypes( CollectionDocument costTypes, boolean projectCost )
	{
		for ( int i = 0; i < costTypes.getDocumentCount(); i++ )
		{
			Query subQuery = new Query();
			subQuery.setDocumentType( "Cost" );
			subQuery.setSpecialProperty( "SQL_LoadAll",
				new Value( true ) );
			// One query is run per document at every level of the tree.
			subQuery.addQueryExpression( new QueryExpression(
				"ParentCost", (byte) 0,
				new Value(
				costTypes.getDocumentLink( i ) ) ) );
			CollectionDocument subCosts = application.
				performQuery( subQuery );

			for ( int cost = 0; cost < subCosts.getDocumentCount(); cost++ )
			{
				if ( projectCost )
				{
					this.costTypes.addElement( subCosts.
						getDocument( cost ) );
				}
				else
				{ 
					this.periodCostTypes.addElement( subCosts.
						getDocument( cost ) );
				}
			}
			addSubCostTypes( subCosts, projectCost );
		}
	}

	/**
	 * Returns the length of the chart period's overlap with the cost period divided by the cost
	 * period's length, which prorates a periodic cost. If either period is open at one end, the
	 * result is 1.0 and the full cost is taken. A 60-day chart over a 30-day cost period gives 1.0,
	 * a 30-day chart within a 365-day cost period about 0.082, a chart outside the cost period 0.
	 */
	protected double comparePeriods( DateTime start1, DateTime end1,
									 DateTime start2, DateTime end2 )
	{
		long msecs1;
		long msecs2;

		double result = 1.0;

		// An open end on either period means no proration.
		if ( start1 == null || end1 == null )
		{
			return 1.0;
		}

		if ( start2 == null || end2 == null )
		{
			return 1.0;
		}

		// msecs1 is the overlap length. It is negative when the periods do not meet, e.g. a chart
		// ending 5 days before the cost period starts gives minus 5 days.
		msecs1 = Math.min( end1.getTime().getTime(), end2.getTime().getTime() ) -
			Math.max( start1.getTime().getTime(), start2.getTime().getTime() );

		msecs2 = end2.getTime().getTime() -
			start2.getTime().getTime();

		// A zero-length cost period counts fully when the chart period contains its instant; a
		// reversed one gives 0.0 because the overlap is then negative.
		if ( msecs2 <= 0 )
		{
			return msecs1 >= 0 ? 1.0 : 0.0;
		}

		if ( msecs1 <= 0 )
		{
			return 0.0;
		}

		// The result is never above 1.0, because the overlap cannot be longer than the cost
		// period.
		result = (double) msecs1 / msecs2;

		return result;
	}

	/**
	 * Registers this class with ChartRegistry under AssessmentChart and PerformResult.
	 */
	@Override
	public void registerChart()
	{
		ChartRegistry.
			registerChart( "AssessmentChart", "PerformResult",
			getClass() );
	}

	@Override
	public byte getType()
	{
		return 2;
	}

	/**
	 * Returns one empty document for each of the six section types, in the same order as the
	 * report definitions in evaluate.
	 */
	public Document[] createReportSamples()
	{
		Document[] samples = new Document[6];

		samples[0] = application.create( chartDocumentType + "Invoices" );
		samples[1] = application.create( chartDocumentType + "ForeignInvoices" );
		samples[2] = application.create( chartDocumentType + "JobCost" );
		samples[3] = application.create( chartDocumentType + "OtherCosts" );
		samples[4] = application.create( chartDocumentType + "PeriodCosts" );
		samples[5] = application.create( chartDocumentType + "Result" );
		
		return samples;
	}
}
