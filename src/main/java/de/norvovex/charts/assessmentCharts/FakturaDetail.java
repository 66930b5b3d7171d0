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

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.FakturaChartFilter;
import de.norvovex.project.ForeignInvoice;
import de.norvovex.project.ForeignPayment;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A report chart that displays the details of the offers, invoices, credit notes and payments, and foreign invoices
 * and foreign payments.
 * @see CompoundReport
 */

public class FakturaDetail
        extends AbstractReportBasedChart
{
	/**
	 * Field initializers run after the superclass constructor, so this Sorting is built with
	 * whatever application the super call left in the field.
	 */
	protected Sorting sorting = new Sorting(application);
	//note whether foreign payments/invoices, offers etc.. are displayed in two currencies
	private boolean secondCurrency = true;
	//note whether the advances section is displayed in the report.
	private boolean showAdvances = false;
	/**
	 * These are placeholder currency names. Only the constructor taking an application replaces
	 * them, and only that constructor creates the templates.
	 */
	private String fromCurrency = "_";
	private String toCurrency = "_";

	//charts document type name
	private static final String chartDocumentType = "Report_FakturaDetail";


	/**
	 * Leaves the currencies at their placeholders and creates no templates.
	 */
	public FakturaDetail()
	{
		super();
	}


	public FakturaDetail( Application application )
	{
		super( application, "FakturaDetail" );
		// The property overrides the default of true only when it is present and not null.
		if ( application.hasSystemProperty( "ShowSecondCurrency" )
			 && !application.getSystemProperty( "ShowSecondCurrency" ).isNull() )
		{
			secondCurrency = application.getSystemProperty( "ShowSecondCurrency" ).booleanValue();
		}
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		// The print constants of the two currencies become column names in every template. They
		// and secondCurrency must be settled before createTemplate runs below.
		fromCurrency = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
		toCurrency = projectile.getSecondaryCurrency().stringValue( "PrintConstant" );
		sorting.sort( "Project", true );

		//create report templates.
		createTemplate();
	}


	/**
	 * Creates report templates and stores them in the template datastore.
	 */

	public void createTemplate()
	{
		// Each template has its own try block, so a DuplicateValueException for one section is
		// logged and the remaining templates are still built. The DocumentType is
		// "Report_FakturaDetail" plus the section label used in fillReportDocuments, and the field
		// after Project is named after that label. addLinesofHeaders relies on both.
		try
		{
			//offer out lines
			DocumentHelper dh = new DocumentHelper();
			dh.put( "DocumentType=Report_FakturaDetailOffer" );
			dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Offer IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Employee IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
			dh.put( "FieldName=MwSt IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=CostType IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=" + fromCurrency + " IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=ExternalNetto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			dh.put( "FieldName=InternalNetto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			// Second-currency columns exist only when secondCurrency is set. The print methods
			// write them under the same flag, which only the constructor changes.
			if ( secondCurrency )
			{
				dh.put( "FieldName=" + toCurrency + " IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=ExternalNetto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=InternalNetto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			}
			Document template = dh.getDocument( application );
			// The template is bound to the template datastore before it is stored there.
			template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
			application.getCurrentDatastore().getTemplateDatastore().put( "Report_FakturaDetailOffer", template );
		}
		catch ( DuplicateValueException ex )
		{
			application.log( ex );
		}
		try
		{
			//invoice lines
			DocumentHelper dh = new DocumentHelper();
			dh.put( "DocumentType=Report_FakturaDetailInvoice" );
			dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Invoice IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Employee IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
			dh.put( "FieldName=MwSt IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=CostType IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=" + fromCurrency + " IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Internal1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			dh.put( "FieldName=External1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			if ( secondCurrency )
			{
				dh.put( "FieldName=" + toCurrency + " IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Internal2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=External2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			}
			Document template = dh.getDocument( application );
			template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
			application.getCurrentDatastore().getTemplateDatastore().put( "Report_FakturaDetailInvoice", template );
		}
		catch ( DuplicateValueException ex )
		{
			application.log( ex );
		}
		try
		{
			//down-payment lines
			DocumentHelper dh = new DocumentHelper();
			dh.put( "DocumentType=Report_FakturaDetailAdvances" );
			dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Advances IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Employee IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
			dh.put( "FieldName=MwSt IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=CostType IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=" + fromCurrency + " IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Internal1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			dh.put( "FieldName=External1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			if ( secondCurrency )
			{
				dh.put( "FieldName=" + toCurrency + " IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Internal2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=External2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			}
			Document template = dh.getDocument( application );
			template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
			application.getCurrentDatastore().getTemplateDatastore().put( "Report_FakturaDetailAdvances", template );
		}
		catch ( DuplicateValueException ex )
		{
			application.log( ex );
		}
		try
		{
			//payment lines
			DocumentHelper dh = new DocumentHelper();
			dh.put( "DocumentType=Report_FakturaDetailPayment" );
			dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Payment IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
			dh.put( "FieldName=InvoiceAmount IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			dh.put( "FieldName=" + fromCurrency + " IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Brutto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			dh.put( "FieldName=Difference1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			if ( secondCurrency )
			{
				dh.put( "FieldName=" + toCurrency + " IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Brutto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=Difference2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			}
			Document template = dh.getDocument( application );
			template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
			application.getCurrentDatastore().getTemplateDatastore().put( "Report_FakturaDetailPayment", template );
		}
		catch ( DuplicateValueException ex )
		{
			application.log( ex );
		}
		try
		{
			//foreign invoice lines
			DocumentHelper dh = new DocumentHelper();
			dh.put( "DocumentType=Report_FakturaDetailForeignInvoice" );
			dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=ForeignInvoice IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Employee IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
			dh.put( "FieldName=MwSt IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=CostType IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=" + fromCurrency + " IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Netto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			dh.put( "FieldName=Brutto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			if ( secondCurrency )
			{
				dh.put( "FieldName=" + toCurrency + " IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Netto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=Brutto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			}
			Document template = dh.getDocument( application );
			template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
			application.getCurrentDatastore().getTemplateDatastore().put( "Report_FakturaDetailForeignInvoice", template );
		}
		catch ( DuplicateValueException ex )
		{
			application.log( ex );
		}
		try
		{
			//foreign invoice payments
			DocumentHelper dh = new DocumentHelper();
			dh.put( "DocumentType=Report_FakturaDetailForeignPayment" );
			dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=ForeignPayment IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=0" );
			dh.put( "FieldName=InvoiceAmount IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			dh.put( "FieldName=" + fromCurrency + " IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Brutto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			dh.put( "FieldName=Difference1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			if ( secondCurrency )
			{
				dh.put( "FieldName=" + toCurrency + " IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Brutto2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=Difference2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
			}
			Document template = dh.getDocument( application );
			template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
			application.getCurrentDatastore().getTemplateDatastore().put( "Report_FakturaDetailForeignPayment", template );
		}
		catch ( DuplicateValueException ex )
		{
			application.log( ex );
		}
	}


	/**
	 * Performs the assessment chart. Errors are reported in the chart result.
	 * @param parameters the parameters for the filter(defining date properties etc.)
	 * @param result the chart result with the error message, in case of no valid report.
	 * @return always true
	 */

	public boolean evaluate( Document parameters, ChartResult result )
	{
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		//create a filter from the application specific data filter for assessmentCharts.
		ChartInputDataFilter filter =
				new ChartInputDataFilter( application,
										  new FakturaChartFilter( application ),
										  application.fullname( "./config/charts/AssessmentChart.xml" ) );
		// showAdvances is an instance field and changes only when the parameter is present, so an
		// evaluation without the parameter keeps the setting of the previous one. It must be set
		// before fillReportDocuments, which reads it.
		if ( parameters.hasValue( "ShowAdvances" ) )
		{
			showAdvances = parameters.booleanValue( "ShowAdvances" );
		}
		//filter the data
		Hashtable data = filter.getSourceData( parameters );

		//get the precisions for second and first currency
		int precision1 = projectile.getDefaultCurrency().intValue( "CurrencyPrecision" );
		int precision2 = projectile.getSecondaryCurrency().intValue( "CurrencyPrecision" );
		//get the exchange rate for the exchange between the two currencies
		MoneyExchange moneyExchange = (MoneyExchange) application.getData( "MoneyExchange" );
		// When no exchange rate exists and the second currency is shown, the chart is reported as
		// invalid. The rate is taken for the current date, not for the date of each document. For
		// example, if 1.0 converts to 1.1, a line of 200.00 shows 220.00 in the second currency.
		double factor = 0;
		try
		{
			factor = moneyExchange.convert( 1.0, fromCurrency, toCurrency, new DateTime() );
		}
		catch( NoExchangeRateException ex )
		{
			if ( secondCurrency )
			{
				application.log( ex );
				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
				return true;
			}
		}
		//get the projects
		CollectionDocument projects = ( CollectionDocument ) data.get( "Project" );
		if( projects == null )
		{
			Query q = new Query();
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			q.setDocumentType( "Project" );
			projects = application.performQuery( q );
		}
		// The projects are reduced to top projects first, and subprojects are added back only when
		// not limited to top projects. The same TopProjectsOnly value is passed below as
		// subProjectsAlso. When only top projects are listed, each one's headers include those of
		// its subprojects; when subprojects are listed on their own, they are not gathered into
		// their parents a second time.
		projects = projectile.getTopProjects( projects );
		if( !parameters.booleanValue( "TopProjectsOnly" ) )
			projects = projectile.addSubProjects( projects );
		projects.sort( sorting );

		//fill the report line collections
		CollectionDocument[] reportData =
				fillReportDocuments( projects,
									 parameters.booleanValue( "TopProjectsOnly" ),
									 data,
									 factor,
									 precision1,
									 precision2 );
		//load report definitions
		ReportDefinition[] reportDefinition = new ReportDefinition[6];
		// Indexes 0 to 5 follow the section order of fillReportDocuments and createReportSamples:
		// offer, invoice, advances, payment, foreign invoice, foreign payment.
		reportDefinition[0] = getReportDefinition( "Report_FakturaDetailOffer" );
		reportDefinition[1] = getReportDefinition( "Report_FakturaDetailInvoice" );
		reportDefinition[2] = getReportDefinition( "Report_FakturaDetailAdvances" );
		reportDefinition[3] = getReportDefinition( "Report_FakturaDetailPayment" );
		reportDefinition[4] = getReportDefinition( "Report_FakturaDetailForeignInvoice" );
		reportDefinition[5] = getReportDefinition( "Report_FakturaDetailForeignPayment" );
		//set the report templates
		if ( reportData[0].getDocumentCount() > 0 )
		{
			// The first line of a section becomes the template, so the report columns match the
			// lines actually produced. A section without lines keeps the definition as loaded.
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
		byte format = Report.outputFormat( parameters.stringValue( "Display" ) );
		//get the output and download directories
		String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
		String outputDirectory = fileNames[0];
		String downloadDirectory = fileNames[1];
		String urlBase = null;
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
			CompoundReport compoundReport =
					new CompoundReport( application.getCaption( "Document", getName() ) );
			//the report is empty if no section has any lines
			boolean emptyReport = true;
			for ( int i = 0; i < 6; i++ )
			{
				if ( reportData[i].getDocumentCount() > 0 )
				{
					emptyReport = false;
				}
			}
			//an empty report shows all sections, otherwise only the sections with lines
			if ( emptyReport || reportData[0].getDocumentCount() > 0 )
			{
				FormatingReport report =
						(FormatingReport) Report.createReport( reportDefinition[0],
															   reportData[0],
															   format,
															   urlBase );
				compoundReport.add( report, false );
			}
			if ( emptyReport || reportData[1].getDocumentCount() > 0 )
			{
				FormatingReport report =
						(FormatingReport) Report.createReport( reportDefinition[1],
															   reportData[1],
															   format,
															   urlBase );
				compoundReport.add( report, false );
			}
			// Unlike the other sections, advances are left out even of an empty report unless
			// showAdvances is set.
			if ( showAdvances && ( emptyReport || reportData[2].getDocumentCount() > 0 ) )
			{
				FormatingReport report =
						(FormatingReport) Report.createReport( reportDefinition[2],
															   reportData[2],
															   format,
															   urlBase );
				compoundReport.add( report, false );
			}
			if ( emptyReport || reportData[3].getDocumentCount() > 0 )
			{
				FormatingReport report =
						(FormatingReport) Report.createReport( reportDefinition[3],
															   reportData[3],
															   format,
															   urlBase );
				compoundReport.add( report, false );
			}
			if ( emptyReport || reportData[4].getDocumentCount() > 0 )
			{
				FormatingReport report =
						(FormatingReport) Report.createReport( reportDefinition[4],
															   reportData[4],
															   format,
															   urlBase );
				compoundReport.add( report, false );
			}
			if ( emptyReport || reportData[5].getDocumentCount() > 0 )
			{
				FormatingReport report =
						(FormatingReport) Report.createReport( reportDefinition[5],
															   reportData[5],
															   format,
															   urlBase );
				compoundReport.add( report, false );
			}
			try
			{
				// The default parameter info comes first and the old footer's content is appended
				// after it, then the combined stream replaces the footer. A failure here is only
				// logged, and the report is still generated with the footer as it was.
				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

				//get the original report footer
				Block reportFooter = compoundReport.getReportFooter();
				if ( reportFooter != null )
				{
					//get its contents and add the tokens
					reportFooter.evaluate( null ).flush( parameterInfo );
				}
				//add the reportFooter with the parameter info.
				compoundReport.setReportFooter( parameterInfo );
			}
			catch ( BaseException ex )
			{
				application.log( ex );
			}
			result.addFiles( compoundReport.generate( outputDirectory ) );
		}
		catch ( ParseException ex )
		{
			application.log( ex );
			// No error escapes. Each failure is logged, marks the result invalid and carries the
			// exception message, and the method still returns true.
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		catch ( ApplicationException ex )
		{
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		catch ( IOException ex )
		{
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		catch ( BaseException ex )
		{
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		return true;
	}


	/**
	 * Fills the report line collections of all sections for the given projects.
	 * @param projects a collection document containing the current projects
	 * @param subProjectsAlso whether subproject costs are included
	 * @param data access to all type documents needed for the chart
	 * @param factor exchange rate for the exchange between primary and secondary currency.
	 * @param precision1 length of the precise decimal part for primary currency
	 * @param precision2 length of the precise decimal part for secondary currency
	 * @return six collection documents with the report lines of the offer, invoice, advances, payment,
	 *			foreign invoice and foreign payment sections.
	 */

	protected CollectionDocument[] fillReportDocuments( CollectionDocument projects,
														boolean subProjectsAlso,
														Hashtable data,
														double factor,
														int precision1,
														int precision2 )
	{
		// There is one collection per section, in the fixed section order. A section without lines
		// stays present but empty, and result[2] is filled only when showAdvances is set.
		CollectionDocument result[] = new CollectionDocument[6];
		result[0] = new CollectionDocumentImpl( application );
		result[1] = new CollectionDocumentImpl( application );
		result[2] = new CollectionDocumentImpl( application );
		result[3] = new CollectionDocumentImpl( application );
		result[4] = new CollectionDocumentImpl( application );
		result[5] = new CollectionDocumentImpl( application );
		// A project that raises AccessException or DataNotFoundException is passed to
		// handleException, and its remaining sections are skipped. Sections already added for it
		// stay.
		for ( int i = 0; i < projects.getDocumentCount(); i++ )
		{
			try
			{
				// Offer, invoice, advance and payment headers are matched to the project by their
				// own Project field. Foreign invoices are matched by the Project field of their
				// lines. Foreign payments use neither flag, so every entry of each header's
				// ForeignPayments array is taken.
				Document project =
					application.getDocument( (DocumentLink) projects.getDocumentLink( i ) );
				//offer out lines
				result[0].add( addLinesofHeaders( project,
												  subProjectsAlso,
												  data,
												  "OfferLine",
												  "OfferHeader",
												  "Offer",
												  "OfferLines",
												  "Offer",
												  true,
												  false,
												  factor,
												  precision1,
												  precision2 ),
							   true );
				//invoice out lines
				result[1].add( addLinesofHeaders( project,
												  subProjectsAlso,
												  data,
												  "InvoiceLine",
												  "InvoiceHeader",
												  "Invoice",
												  "InvoiceLines",
												  "Invoice",
												  true,
												  false,
												  factor,
												  precision1,
												  precision2 ),
							   true );
				//advance lines
				if ( showAdvances )
					result[2].add( addLinesofHeaders( project,
												  subProjectsAlso,
												  data,
												  "InvoiceLine",
												  "InvoiceHeader",
												  "Invoice",
												  "InvoiceLines",
												  "Advances",
												  true,
												  false,
												  factor,
												  precision1,
												  precision2 ),
							   true );
				//out payments
				result[3].add( addLinesofHeaders( project,
												  subProjectsAlso,
												  data,
												  "Payment",
												  "InvoiceHeader",
												  "Invoice",
												  "Payments",
												  "Payment",
												  true,
												  false,
												  factor,
												  precision1,
												  precision2 ),
							   true );
				//external Invoices
				result[4].add( addLinesofHeaders( project,
												  subProjectsAlso,
												  data,
												  "ForeignInvoiceLine",
												  "ForeignInvoiceHeader",
												  "Invoice",
												  "ForeignInvoiceLines",
												  "ForeignInvoice",
												  false,
												  true,
												  factor,
												  precision1,
												  precision2 ),
							   true );
				//external Payments
				result[5].add( addLinesofHeaders( project,
												  subProjectsAlso,
												  data,
												  "ForeignInvoiceLine",
												  "ForeignInvoiceHeader",
												  "Invoice",
												  "ForeignPayments",
												  "ForeignPayment",
												  false,
												  false,
												  factor,
												  precision1,
												  precision2 ),
							   true );
			}
			catch ( AccessException ex )
			{
				application.handleException( ex );
			}
			catch ( DataNotFoundException ex )
			{
				application.handleException( ex );
			}
		}
		return result;
	}


	/**
	 * Adds all relevant print report lines and headers at one collection document.
	 * @param project the project for which the lines are requested
	 * @param subProjectsAlso whether sub project lines are included
	 * @param data contains all necessary Costs and cost complex documents
	 * @param lineType type name of the line documents
	 * @param headerType type name of the header documents
	 * @param headerField value field name for the value that points from a line document to the header doc
	 * @param lineField array field name in the header document with all lines of the document
	 * @param label the label displayed in the labeled element for the header in the output report
	 * @param filterInHeaderLinesAlso whether the header documents are filtered by project
	 * @param filterInLinesAlso whether the line documents are filtered by project
	 * @param factor exchange rate for second currency
	 * @param precision1 precision of the first currency
	 * @param precision2 precision of the second currency
	 * @return the report lines for all headers
	 */

	protected CollectionDocument addLinesofHeaders( Document project,
													boolean subProjectsAlso,
													Hashtable data,
													String lineType,
													String headerType,
													String headerField,
													String lineField,
													String label,
													boolean filterInHeaderLinesAlso,
													boolean filterInLinesAlso,
													double factor,
													int precision1,
													int precision2 )
	{
		CollectionDocument result = new CollectionDocumentImpl( application );
		// This pending line gets the project name once and each header's name, and is replaced
		// only after a line has been printed. So the project name appears on the first printed
		// line of the project and a header name on the first printed line of that header. A header
		// with no printed lines leaves its name to be overwritten by the next header.
		Document line =
			(Document) application.create( "Report_FakturaDetail" + label );

		//get the collection document of all relevant offers
		CollectionDocument offerHeaders =
			getHeadersFromLine( project,
								subProjectsAlso,
								data,
								lineType,
								headerType,
								headerField,
								filterInHeaderLinesAlso,
								filterInLinesAlso);
		// Invoice and foreign invoice headers are kept only with InvoiceStatus "Billed", and
		// offers only with OfferStatus "Offer Included". Payments are read through invoice
		// headers, so they too come only from billed invoices.
		if( headerType.equals( "ForeignInvoiceHeader" ) || headerType.equals( "InvoiceHeader" ) ||
			headerType.equals( "OfferHeader" ) )
		{
			Query q = new Query( offerHeaders );
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			if( !headerType.equals( "OfferHeader" ) )
				q.addQueryExpression( new QueryExpression( "InvoiceStatus", (byte) 0, new Value( "Billed" ) ) );
			else
				q.addQueryExpression( new QueryExpression( "OfferStatus", (byte) 0, new Value( "Offer Included" ) ) );
			if( offerHeaders == null )
				return null;
			offerHeaders = offerHeaders.filterDocuments( q );
		}
		//if there are any offers with lines in this project..
		CollectionDocument offerLines = ( CollectionDocument ) data.get( lineType );
		if ( offerHeaders.getDocumentCount() != 0 )
		{
			//set the project display name in the project field
			line.setValue( "Project", new Value( project.getDisplayName( false ) ) );
			//add all relevant offers
			for ( int i = 0; i < offerHeaders.getDocumentCount(); i++ )
			{
				//get the header link
				DocumentLink headerLink = offerHeaders.getDocumentLink( i );
				//get the header object
				Document header = null;
				try
				{
					header = application.getDocument( headerLink );
				}
				catch ( AccessException ex )
				{
					continue;
				}
				catch ( DatastoreException ex )
				{
					application.handleException( ex );
					continue;
				}
				//write the offer display name in the corresponding field
				line.setValue( label, new Value( header.getDisplayName( false ) ) );

				//copy the offer lines of this offer from the line array
				Collection collection = header.collectionValue( lineField );

				for ( int j = 0; j < collection.size(); j++ )
				{
					Value lineValue = collection.get( j );
					// When neither filter flag is set, every entry of the header's array is taken.
					// Otherwise an entry must be in the lineType collection supplied in data,
					// unless no such collection was supplied. That collection is not narrowed to
					// the project here; the project of the line itself is checked below only when
					// filterInLinesAlso is set.
					if ( !filterInLinesAlso && !filterInHeaderLinesAlso ||
						 offerLines == null ||
						 offerLines.getCollection().contains( lineValue ) )
					{
						DocumentLink lineLink = lineValue.documentLinkValue();
						Document lineDoc = null;
						try
						{
							lineDoc = application.getDocument( lineLink );
						}
						catch ( AccessException ex )
						{
							continue;
						}
						catch ( DatastoreException ex )
						{
							// After a datastore error the line stays null and is dropped by the
							// null check below.
							application.handleException( ex );
						}
						if ( lineDoc != null &&
							 ( !filterInLinesAlso ||
							   lineDoc.documentLinkValue( "Project" ).
							   equals( new DocumentLink( project ) ) ) )
						{
							// This applies only to invoice lines that point to an invoice header.
							// With showAdvances, the Invoice section drops lines of down-payment
							// invoices and the Advances section keeps only those. If the invoice
							// header cannot be loaded, the line is printed in both sections.
							// Without showAdvances, all lines go to the Invoice section, because
							// the Advances section is not filled at all.
							if ( ( label.equals( "Invoice" ) || label.equals( "Advances" ) ) &&
								 headerType.equals( "InvoiceHeader" ) &&
								 !lineDoc.getValue( "Invoice" ).isNull() )
							{
								//the flag is set for invoice lines and
								//the associated invoice header is a down-payment invoice
								//do not print invoice/advance line when flag is true/false.
								application.getTemplate( "InvoiceHeader" );
								//down payments are part of normal invoices , but are printed
								//as a different section if the advances section is active.
								//do not display if this is not the right section.
								if ( showAdvances )
								{
									Document invoiceHeader = null;
									try
									{
										invoiceHeader =
											application.
											getDocument( lineDoc.
														 documentLinkValue( "Invoice" ) );
									}
									catch ( AccessException ex )
									{
									}
									catch ( DatastoreException ex )
									{
										application.handleException( ex );
									}
									if ( invoiceHeader != null &&
										 ( label.equals( "Invoice" ) &&
										   invoiceHeader.
										   stringValue( "BillingPeriod" ).
										   equals( "DownPayment" ) ||
										   label.equals( "Advances" ) &&
										   !invoiceHeader.
										   stringValue( "BillingPeriod" ).
										   equals( "DownPayment" ) ) )
									{
										// Skipping leaves the pending line untouched, so its
										// project and header names pass on to the next printed
										// line.
										continue;
									}
								}
							}
							// Each printed line uses up the pending document. The fresh one
							// carries neither the project nor the header name.
							result.addDocument( printLine( label,
														   lineDoc,
														   project,
														   subProjectsAlso,
														   factor,
														   precision1,
														   precision2,
														   line ) );
							//create a new offer line
							line =
								(Document) application.
								create( "Report_FakturaDetail" + label );
						}
					}
				}
				//copy the offer Credits on this Invoice from the line array
				//only for invoice header objects
				if ( ( label.equals( "Invoice" ) || label.equals( "Advances" ) ) &&
					 headerType.equals( "InvoiceHeader" ) &&
					 header.hasValue( "CreditNotes" ) )
				{
					// Credit notes are added only for the invoice and advances sections. They go
					// through the same down-payment split as invoice lines but are not checked
					// against the project of the line.
					collection = new Collection( header.collectionValue( "CreditNotes" ) );

					for ( int j = 0; j < collection.size(); j++ )
					{
						Value lineValue = collection.get( j );
						if ( !filterInLinesAlso && !filterInHeaderLinesAlso ||
							 offerLines == null ||
							 offerLines.getCollection().contains( lineValue ) )
						{
							DocumentLink lineLink = lineValue.documentLinkValue();
							Document lineDoc = null;
							try
							{
								lineDoc = application.getDocument( lineLink );
							}
							catch ( AccessException ex )
							{
								continue;
							}
							catch ( DatastoreException ex )
							{
								application.handleException( ex );
							}
							if ( lineDoc != null )
							{
								//write the credit note data on an invoice line.
								if ( !lineDoc.getValue( "Invoice" ).isNull() )
								{
									//this is an invoiced credit note
									//the flag is set for invoice lines and
									//the associated invoice header is a down-payment invoice
									//do not print invoice/advance credit note
									//when flag is true/false.
									application.getTemplate( "InvoiceHeader" );

									if ( showAdvances )
									{
										Document invoiceHeader = null;
										try
										{
											invoiceHeader =
												application.
												getDocument( lineDoc.
															 documentLinkValue( "Invoice" ) );
										}
										catch ( AccessException ex )
										{
										}
										catch ( DatastoreException ex )
										{
											application.handleException( ex );
										}
										if ( invoiceHeader != null &&
											 ( label.equals( "Invoice" ) &&
											   invoiceHeader.
											   stringValue( "BillingPeriod" ).
											   equals( "DownPayment" ) ||
											   label.equals( "Advances" ) &&
											   !invoiceHeader.
											   stringValue( "BillingPeriod" ).
											   equals( "DownPayment" ) ) )
										{
											continue;
										}
									}
								}
								result.addDocument( printLine( label,
															   lineDoc,
															   project,
															   subProjectsAlso,
															   factor,
															   precision1,
															   precision2,
															   line ) );
								//create a new offer line
								line =
									(Document) application.
									create( "Report_FakturaDetail" + label );
							}
						}
					}
				}
			}
		}
		return result;
	}


	/**
	 * Formats the line data for a PrintReport Line document.
	 * @param lineDoc contains the actual data for the print line contents
	 * @param project the project for which the data contained in lineDoc are valid
	 * @param type  type identifier for the line data
	 * @param subProjectsAlso whether sub project costs and parameters are included
	 * @param factor currency exchange rate between primary and second currency, for this moment in time.
	 * @param precision1 length of the precise decimal part for primary currency
	 * @param precision2 length of the precise decimal part for secondary currency
	 * @param line target line document
	 * @return a report line for an output report that displays the Line data.
	 */

	protected Document printLine( String type,
								  Document lineDoc,
								  Document project,
								  boolean subProjectsAlso,
								  double factor,
								  int precision1,
								  int precision2,
								  Document line )
	{
		//fill internal offer line data
		if ( type == "Offer" )
		{
			return printOfferLine( lineDoc, project, subProjectsAlso, factor, precision1, precision2, line );
		}
		else
		//fill invoice out line with data
		if ( type == "Invoice" || type == "Advances" )
		{
			return printInvoiceLine( lineDoc, project, subProjectsAlso, factor, precision1, precision2, line );
		}
		//fill foreign invoice line with data
		else
		if ( type == "ForeignInvoice" )
		{
			return printForeignInvoiceLine( lineDoc, project, subProjectsAlso, factor, precision1, precision2, line );
		}
		//fill payment line with data
		else
		if ( type == "Payment" )
		{
			return printPaymentLine( lineDoc, project, subProjectsAlso, factor, precision1, precision2, line );
		}
		else
		if ( type == "ForeignPayment" )
		{
			return printForeignPaymentLine( lineDoc, project, subProjectsAlso, factor, precision1, precision2,
											line );
		}
		else
		{
			// Any other label yields no line document.
			return null;
		}
	}


	/**
	 * Formats an offer line document. for the kind of report line that is used to print the
	 * out line data.
	 * @param lineDoc the object containing the out-line data
	 * @param project the project for which the offer line is necessary
	 * @param subProjectsAlso whether subproject costs should be included
	 * @param factor exchange rate between primary and secondary currency
	 * @param precision1 length of the precise decimal part for primary currency
	 * @param precision2 length of the precise decimal part for secondary currency
	 * @param line target line document that is to be formatted
	 * @return the line document after formatting.
	 */

	protected Document printOfferLine( Document lineDoc,
									   Document project,
									   boolean subProjectsAlso,
									   double factor,
									   int precision1,
									   int precision2,
									   Document line )
	{
		// If the offer cannot be loaded, cost type and amounts are still written but MwSt,
		// Employee and Date stay empty. CostType is the first key of the Cost link.
		DocumentLink offerLink = lineDoc.documentLinkValue( "Offer" );
		Document offer = null;
		try
		{
			offer = application.getDocument( offerLink );
		}
		catch ( AccessException ex )
		{}
		catch ( DatastoreException ex )
		{
			application.handleException( ex );
		}
		//copy the data to the appropriate fields.
		line.setValue( "CostType", new Value( ( (DocumentLink) lineDoc.documentLinkValue( "Cost" ) ).getKey( 0 ) ) );
		line.setValue( "Description", new Value( lineDoc.getDisplayName( false ) ) );
		line.setValue( "ExternalNetto1", lineDoc.getValue( "AmountExternal" ) );
		line.setValue( "InternalNetto1", lineDoc.getValue( "AmountInternal" ) );
		if ( secondCurrency )
		{
			// Second-currency amounts are the first-currency amounts times factor, so with factor
			// 0 they are 0.
			line.setValue( "ExternalNetto2", new Value( lineDoc.doubleValue( "AmountExternal" ) * factor ) );
			line.setValue( "InternalNetto2", new Value( lineDoc.doubleValue( "AmountInternal" ) * factor ) );
		}
		if ( offer != null )
		{
			line.setValue( "MwSt",
						   new Value( application.
									  getCaption( offer.documentLinkValue( "ValueAddedTax" ), false ) ) );
			line.setValue( "Employee",
						   new Value( application.getCaption( offer.documentLinkValue( "Employee" ), false ) ) );
			line.setValue( "Date", offer.getValue( "OfferDate" ) );
		}
		return line;
	}


	/**
	 * Formats an Invoice line document. for the kind of report line that is used to print the
	 * out line data.
	 * @param lineDoc the object containing the out-line data
	 * @param project the project for which the offer line is necessary
	 * @param subProjectsAlso whether subproject costs should be included
	 * @param factor exchange rate between primary and secondary currency
	 * @param precision1 length of the precise decimal part for primary currency
	 * @param precision2 length of the precise decimal part for secondary currency
	 * @param line target line document that is to be formatted
	 * @return the line document after formatting.
	 */

	protected Document printInvoiceLine( Document lineDoc,
										 Document project,
										 boolean subProjectsAlso,
										 double factor,
										 int precision1,
										 int precision2,
										 Document line )
	{
		// A CreditNote is written only when its invoice loads and has CreditNotes. Otherwise, and
		// for any other line type, the line is returned without amounts. Credit notes get no
		// CostType, MwSt, Employee or Date.
		DocumentLink invoiceLink = lineDoc.documentLinkValue( "Invoice" );
		Document invoice = null;
		try
		{
			invoice = application.getDocument( invoiceLink );
		}
		catch ( AccessException ex )
		{}
		catch ( DatastoreException ex )
		{
			application.handleException( ex );
		}
		//write the invoice line data or the credit note data to the descriptive
		//fields of the report document line.
		if ( lineDoc.getType().equals( "InvoiceLine" ) )
		{
			//copy the data to the appropriate fields.
			line.setValue( "CostType",
						   new Value( ( (DocumentLink) lineDoc.documentLinkValue( "Cost" ) ).getKey( 0 ) ) );
			line.setValue( "Description", new Value( lineDoc.getDisplayName( false ) ) );
			line.setValue( "External1", lineDoc.getValue( "AmountExternal" ) );
			line.setValue( "Internal1", lineDoc.getValue( "AmountInternal" ) );
			if ( secondCurrency )
			{
				line.setValue( "External2", new Value( lineDoc.doubleValue( "AmountExternal" ) * factor ) );
				line.setValue( "Internal2", new Value( lineDoc.doubleValue( "AmountInternal" ) * factor ) );
			}
			if ( invoice != null )
			{
				line.setValue( "MwSt",
							   new Value( application.
										  getCaption( invoice.
													  documentLinkValue( "ValueAddedTax" ), false ) ) );
				line.setValue( "Employee",
							   new Value( application.
										  getCaption( invoice.
													  documentLinkValue( "Employee" ), false ) ) );
				line.setValue( "Date", invoice.getValue( "InvoiceDate" ) );
			}
		}
		else
		if ( lineDoc.getType().equals( "CreditNote" ) && invoice != null &&
			 invoice.hasValue( "CreditNotes" ) )
		{
			//get the VAT amount
			double vatAmount = InvoiceHeader.getVatAmount( invoice );
			//calculate the netto amount of the credit note.
			double creditNetto = 0;
			if ( !lineDoc.getValue( "Amount" ).isNull() )
			{
				creditNetto = lineDoc.doubleValue( "Amount" );
				// Amount is treated as gross, including VAT at vatAmount percent. For example,
				// 119.00 at 19 gives 119.00 / 1.19 = 100.00 net, which is shown as -100.00. A
				// credit note without Amount shows 0.
				creditNetto /= ( 100 + vatAmount ) / 100;
			}
			//write the data to the descriptive fields in the report document.
			line.setValue( "Description", new Value( lineDoc.getDisplayName() ) );
			// external costs are written to the external fields of the document with inverted sign
			line.setValue( "External1", new Value( 0 - creditNetto ) );
			//internal costs are set to zero for credit notes, since they count for external only.
			line.setValue( "Internal1", new Value( 0.0 ) );
			if ( secondCurrency )
			{
				line.setValue( "External2", new Value( ( 0 - creditNetto ) * factor ) );
				line.setValue( "Internal2", new Value( 0.0 ) );
			}
		}
		return line;
	}


	/**
	 * Formats an invoice payment line document. for the kind of report line that is used to print the
	 * out line data.
	 * @param lineDoc the object containing the out-line data
	 * @param project the project for which the offer line is necessary
	 * @param subProjectsAlso whether subproject costs should be included
	 * @param factor exchange rate between primary and secondary currency
	 * @param precision1 length of the precise decimal part for primary currency
	 * @param precision2 length of the precise decimal part for secondary currency
	 * @param line target line document that is to be formatted
	 * @return the line document after formatting.
	 */

	protected Document printPaymentLine( Document lineDoc,
										 Document project,
										 boolean subProjectsAlso,
										 double factor,
										 int precision1,
										 int precision2,
										 Document line )
	{
		DocumentLink invoiceLink = lineDoc.documentLinkValue( "Invoice" );
		Document invoice = null;
		try
		{
			invoice = application.getDocument( invoiceLink );
		}
		catch ( AccessException ex )
		{}
		catch ( DatastoreException ex )
		{
			application.handleException( ex );
		}
		//write the payment data to the fields of the document.
		line.setValue( "InvoiceAmount", lineDoc.getValue( "Sum" ) );
		line.setValue( "Brutto1", lineDoc.getValue( "Receipt" ) );
		// A closed payment shows no open difference, and a payment without a PaymentClosed value
		// is treated as open. For example, with Sum 1000.00, Receipt 800.00 and Difference 200.00,
		// an open payment shows 200.00 and a closed one 0.00. The difference is read from the
		// document, not computed.
		if( lineDoc.hasValue( "PaymentClosed" ) )
		{
			if( lineDoc.booleanValue( "PaymentClosed" ) )
				line.setValue( "Difference1", 0.0 );
			else
				line.setValue( "Difference1", lineDoc.getValue( "Difference" ) );
		}
		else
		    line.setValue( "Difference1", lineDoc.getValue( "Difference" ) );
		if ( secondCurrency )
		{
			line.setValue( "Brutto2", new Value( lineDoc.doubleValue( "Receipt" ) * factor ) );
			//a closed payment has no difference left, as in the first currency
			if( lineDoc.hasValue( "PaymentClosed" ) && lineDoc.booleanValue( "PaymentClosed" ) )
				line.setValue( "Difference2", new Value( 0.0 ) );
			else
				line.setValue( "Difference2", new Value( lineDoc.doubleValue( "Difference" ) * factor ) );
		}
		// The date comes from the payment itself but is written only when its invoice could be
		// loaded.
		if ( invoice != null )
		{
			line.setValue( "Date", lineDoc.getValue( "Date" ) );
		}
		return line;
	}


	/**
	 * Formats a foreign invoice line document. for the kind of report line that is used to print the
	 * out line data.
	 * @param lineDoc the object containing the out-line data
	 * @param project the project for which the offer line is necessary
	 * @param subProjectsAlso whether subproject costs should be included
	 * @return the line document after formatting.
	 */

	protected Document printForeignInvoiceLine( Document lineDoc,
												Document project,
												boolean subProjectsAlso,
												double factor,
												int precision1,
												int precision2,
												Document line )
	{
		DocumentLink invoiceLink = lineDoc.documentLinkValue( "Invoice" );
		Document invoice = null;
		try
		{
			invoice = application.getDocument( invoiceLink );
		}
		catch ( AccessException ex )
		{}
		catch ( DatastoreException ex )
		{
			application.handleException( ex );
		}
		//write the lineData to  the fields of line document
		line.setValue( "CostType", new Value( ( (DocumentLink) lineDoc.documentLinkValue( "Cost" ) ).getKey( 0 ) ) );
		line.setValue( "Description", new Value( lineDoc.getDisplayName( false ) ) );
		line.setValue( "Brutto1", lineDoc.getValue( "AmountExternal" ) );
		line.setValue( "Netto1", lineDoc.getValue( "AmountInternal" ) );
		if ( secondCurrency )
		{
			line.setValue( "Brutto2", new Value( lineDoc.doubleValue( "AmountExternal" ) * factor ) );
			line.setValue( "Netto2", new Value( lineDoc.doubleValue( "AmountInternal" ) * factor ) );
		}
		if ( invoice != null )
		{
			// MwSt is read from the foreign invoice line, while Employee and Date come from its
			// invoice.
			line.setValue( "MwSt",
						   new Value( application.
									  getCaption( lineDoc.
												  documentLinkValue( "ValueAddedTax" ), false ) ) );
			line.setValue( "Employee",
						   new Value( application.
									  getCaption( invoice.documentLinkValue( "Employee" ), false ) ) );
			line.setValue( "Date", invoice.getValue( "InvoiceDate" ) );
		}
		return line;
	}


	/**
	 * Formats a foreign payment line document. for the kind of report line that is used to print the
	 * out line data.
	 * @param lineDoc the object containing the out-line data
	 * @param project the project for which the offer line is necessary
	 * @param subProjectsAlso whether subproject costs should be included
	 * @param factor exchange rate between primary and secondary currency
	 * @param precision1 length of the precise decimal part for primary currency
	 * @param precision2 length of the precise decimal part for secondary currency
	 * @param line target line document that is to be formatted
	 * @return the line document after formatting.
	 */

	protected Document printForeignPaymentLine( Document lineDoc,
												Document project,
												boolean subProjectsAlso,
												double factor,
												int precision1,
												int precision2,
												Document line )
	{
		DocumentLink invoiceLink = lineDoc.documentLinkValue( "Invoice" );
		Document invoice = null;
		try
		{
			invoice = application.getDocument( invoiceLink );
		}
		catch ( AccessException ex )
		{}
		catch ( DatastoreException ex )
		{
			application.handleException( ex );
		}
		//get an object representing the data of the payment
		ForeignPayment foreignPaymentUtil = new ForeignPayment( lineDoc );
		//write the date to the date field of the line document, the date is a normal string
		line.setValue( "Date", new Value( lineDoc.stringValue( "Date" ) ) );
		//get the internal cost equivalent of this
		Cost received = foreignPaymentUtil.getCosts( new DocumentLink( project ) );
		// Only the part of the payment attributed to this project counts, taken from the cost for
		// the project link.
		double receivedAmount = received.getExternalActualBrutto().doubleValue();
		//write this to the descriptive fields of the line
		line.setValue( "Brutto1", new Value( receivedAmount ) );
		if ( secondCurrency )
		{
			line.setValue( "Brutto2", new Value( receivedAmount * factor ) );
		}
		if ( invoice != null )
		{
			//get an object representing the data of the invoice
			ForeignInvoice foreignInvoiceUtil = new ForeignInvoice( invoice );
			//get the internal cost equivalent of this
			Cost total = foreignInvoiceUtil.getCosts( new DocumentLink( project ) );
			//write this to the descriptive fields of the line
			double totalAmount = total.getExternalActualBrutto().doubleValue();
			line.setValue( "InvoiceAmount", new Value( totalAmount ) );
			// Difference is the project's invoice total less the amount received, e.g. 500.00 -
			// 300.00 = 200.00, and 200.00 * factor in the second currency. Without a loaded
			// invoice, InvoiceAmount and both differences stay empty.
			line.setValue( "Difference1", new Value( totalAmount - receivedAmount ) );
			if ( secondCurrency )
			{
				line.setValue( "Difference2", new Value( ( totalAmount - receivedAmount ) * factor ) );
			}
		}
		return line;
	}


	/**
	 * Get all document links for the header fields of the given lineType documents which includes the ones
	 * for the subprojects, if the flag subProjectsAlso is set to true.
	 * @param project the project of which the headers are returned
	 * @param subProjectsAlso whether header data of the subprojects is required
	 * @param data a hashtable containing the source documents by document type
	 * @param lineType the name of the document type of whom the headers are required.
	 * @param headerType the name of the header document type
	 * @param field name of the header field in the line document type.
	 * @param filterInHeaderLinesAlso apply the project filter on the header documents
	 * @param filterInLinesAlso apply the project filter on the line documents
	 * @return all headers for the given project and, if requested, its subprojects.
	 */

	protected CollectionDocument getHeadersFromLine( Document project,
													 boolean subProjectsAlso,
													 Hashtable data,
													 String lineType,
													 String headerType,
													 String field,
													 boolean filterInHeaderLinesAlso,
													 boolean filterInLinesAlso )

	{
		//if subproject data is required the get all offers in sub projects as well.
		if ( subProjectsAlso )
		{
			// The project's own headers come first, then those of each subproject. The recursive
			// calls pass false, so getSubprojects alone decides how deep this goes. Subprojects
			// that cannot be loaded are skipped.
			Projectile projectile = (Projectile) application.getData( "Projectile" );
			Project projectUtil = projectile.createProject( project );
			CollectionDocument allHeaders = null;
			CollectionDocument subProjects = projectUtil.getSubprojects( true );
			//add the offers of the super projects without this flag for the offers of the subprojects
			allHeaders =
					getHeadersFromLine( project,
										false,
										data,
										lineType,
										headerType,
										field,
										filterInHeaderLinesAlso, filterInLinesAlso);
			for ( int i = 0; i < subProjects.getDocumentCount(); i++ )
			{
				//get the subproject
				DocumentLink link = subProjects.getDocumentLink( i );
				Document document = null;
				try
				{
					document = application.getDocument( link );
				}
				catch ( AccessException ex )
				{
					continue;
				}
				catch ( DatastoreException ex )
				{
					application.handleException( ex );
					continue;
				}
				CollectionDocument sub =
						getHeadersFromLine( document,
											false,
											data,
											lineType,
											headerType,
											field,
											filterInHeaderLinesAlso, filterInLinesAlso);
				//add the offers to the collection of all projects.
				allHeaders.add( sub, false, (byte) 1 );
			}
			//return the concatenated lists
			return allHeaders;
		}
		//find all documents of the document type in the hash table
		CollectionDocument offerLines = (CollectionDocument) data.get( lineType );
		// Lines supplied in data are narrowed to those whose Project is this project. Lines not
		// supplied stay null and may be loaded below.
		if ( offerLines != null )
		{
			//apply a query on the offer lines filtering according to the offer line project
			Query query = new Query();
			query.addQueryExpression( new QueryExpression( "Project",
														   (byte) 0,
														   new Value( new DocumentLink( project ) ) ) );
			//filter all offers by the query and assign the result back to the line collection
			offerLines = offerLines.filterDocuments( query );
		}
		//search for the list of headers
		CollectionDocument offerHeaders = null;
		offerHeaders = (CollectionDocument) data.get( headerType );
		if ( offerHeaders != null )
		{
			// Header filtering takes priority: with filterInHeaderLinesAlso the headers are
			// matched by their own Project field and filterInLinesAlso is ignored.
			if ( filterInHeaderLinesAlso )
			{
				//apply a query on the offers filtering according to the project
				//filter all offers by the query and assign the result back to the collection
				Query query = new Query();
				query.addQueryExpression( new QueryExpression( "Project",
															   (byte) 0,
															   new Value( new DocumentLink( project ) ) ) );
				offerHeaders = offerHeaders.filterDocuments( query );
			}
			else
			if ( filterInLinesAlso )
			{
				// Here the supplied headers are replaced by the headers of this project's lines,
				// and the lines are loaded when none were supplied.
				if ( offerLines == null )
				{
					Query q = new Query();
					q.setDocumentType( lineType );
					q.addQueryExpression(
							new QueryExpression( "Project", (byte) 0, new Value( new DocumentLink( project ) ) ) );
					q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
					offerLines = application.performQuery( q );
				}
				CollectionDocument temp = new CollectionDocumentImpl( application, "" );
				for ( int i = 0; i < offerLines.getDocumentCount(); i++ )
				{
					//get the offer line
					DocumentLink lineLink = offerLines.getDocumentLink( i );
					// When the link yields no document, the line is loaded through the
					// application. Lines that cannot be loaded are skipped.
					Document line = lineLink.getDocument();
					if ( line == null )
					{
						try
						{
							line = application.getDocument( lineLink );
						}
						catch ( AccessException ex )
						{
							continue;
						}
						catch ( DatastoreException ex )
						{
							application.handleException( ex );
							continue;
						}
					}
					DocumentLink headerLink = (DocumentLink) line.documentLinkValue( field );
					if ( line.documentLinkValue( "Project" ).equals( new DocumentLink( project ) ) )
					{
						temp.addDocumentLink( headerLink );
					}
				}
				offerHeaders = temp;
			}
		}
		// Only headers that at least one of this project's lines points to are kept, in the order
		// of the lines. A header with no line for the project is dropped even if its own Project
		// matches.
		if ( offerHeaders != null && offerLines != null )
		{
			CollectionDocument headers =
					new CollectionDocumentImpl( application, "" );
			Collection headerCollection = offerHeaders.getCollection();
			for ( int i = 0; i < offerLines.getDocumentCount(); i++ )
			{
				//get the offer line
				DocumentLink lineLink = offerLines.getDocumentLink( i );
				Document line = lineLink.getDocument();
				if ( line == null )
				{
					try
					{
						line = application.getDocument( lineLink );
					}
					catch ( AccessException ex )
					{
						continue;
					}
					catch ( DatastoreException ex )
					{
						application.handleException( ex );
						continue;
					}
				}
				DocumentLink headerLink = (DocumentLink) line.documentLinkValue( field );
				if ( headerCollection.contains( new Value( headerLink ) ) )
				{
					headers.addDocumentLink( headerLink, (byte) 1 );
				}
			}
			offerHeaders = headers;
		}
		// No headers were supplied, so they are derived from the lines, which are loaded if
		// needed. Without filterInLinesAlso the query is not limited to the project. With neither
		// flag and no supplied lines, every line of that type adds its header.
		if ( offerHeaders == null )
		{
			if ( offerLines == null )
			{
				Query q = new Query();
				q.setDocumentType( lineType );
				if ( filterInLinesAlso )
				{
					q.addQueryExpression(
							new QueryExpression( "Project",
												 (byte) 0,
												 new Value( new DocumentLink( project ) ) ) );
				}
				q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
				offerLines = application.performQuery( q );
			}
			CollectionDocument headers = new CollectionDocumentImpl( application, "" );
			for ( int i = 0; i < offerLines.getDocumentCount(); i++ )
			{
				//get the offer line
				DocumentLink lineLink = offerLines.getDocumentLink( i );
				Document line = lineLink.getDocument();
				if ( line == null )
				{
					try
					{
						line = application.getDocument( lineLink );
					}
					catch ( AccessException ex )
					{
						continue;
					}
					catch ( DatastoreException ex )
					{
						application.handleException( ex );
						continue;
					}
				}
				DocumentLink headerLink = (DocumentLink) line.documentLinkValue( field );
				// The header filter has to load each header, and a header that cannot be loaded
				// drops that line.
				if ( filterInHeaderLinesAlso )
				{
					Document header = null;
					try
					{
						header = application.getDocument( headerLink );
					}
					catch ( AccessException ex )
					{
						continue;
					}
					catch ( DatastoreException ex )
					{
						application.handleException( ex );
						continue;
					}
					if ( !header.documentLinkValue( "Project" ).equals( new DocumentLink( project ) ) )
					{
						continue;
					}
				}
				else
				if ( filterInLinesAlso )
				{
					if ( !line.
						 documentLinkValue( "Project" ).equals( new DocumentLink( project ) ) )
					{
						continue;
					}
				}
				headers.addDocumentLink( headerLink, (byte) 1 );
			}
			offerHeaders = headers;
		}
		return offerHeaders;
	}


	public void registerChart()
	{
		ChartRegistry.registerChart( "AssessmentChart", "PerformFakturaDetail", getClass() );
	}


	/**
	 * Tells whether this is an analysis or baseline chart.
	 * @return the chart type
	 */

	public byte getType()
	{
		return 2;
	}


	/**
	 * Creates the sample report documents, one per report section.
	 * @return the sample documents for this type of reports.
	 */

	public Document[] createReportSamples()
	{
		// Samples are in the same section order as the report definitions. Their document types
		// come from createTemplate, which ran in the constructor.
		Document samples[] = new Document[6];
		samples[0] =
				(Document) application.create( "Report_FakturaDetailOffer" );
		samples[1] =
				(Document) application.create( "Report_FakturaDetailInvoice" );
		samples[2] =
				(Document) application.create( "Report_FakturaDetailAdvances" );
		samples[3] =
				(Document) application.create( "Report_FakturaDetailPayment" );
		samples[4] =
				(Document) application.create( "Report_FakturaDetailForeignInvoice" );
		samples[5] =
				(Document) application.create( "Report_FakturaDetailForeignPayment" );
		return samples;
	}
}
