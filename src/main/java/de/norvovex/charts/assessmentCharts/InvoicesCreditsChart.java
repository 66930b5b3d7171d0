/*
 * Builds a tabular report of billed invoices and their included credit notes for top-level
 * projects, and writes the generated files into a ChartResult. The constructor registers a chart
 * document template under the type InvoiceAndCredits. evaluate then resolves the projects from the
 * filtered parameters and calls fillReportDocuments once per project. That method turns each
 * invoice and each included credit note into one line document of that type. Finally the lines are
 * passed to a report with a parameter-info footer, and any report error is recorded in the result.
 */
package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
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
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.base.ShowSums;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChartFilter;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class InvoicesCreditsChart extends AbstractReportBasedChart {

	/**
	 * The same type name is used for the registered template, every line document, the report
	 * definition lookup and the report sample, so all four must stay in step.
	 */
	private final static String chartDocumentType = "InvoiceAndCredits";

	/**
	 * This constructor does not call createTemplate, so no template is registered when an instance
	 * is built this way.
	 */
	public InvoicesCreditsChart() {
	}

	public InvoicesCreditsChart( Application application ) {
		super( application, "InvoiceAndCreditsChart" );

		createTemplate();

	}

	public void createTemplate() {

		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );

		// Create the document template
		try {
			// Field names must match the invoice's own field names, because fillReportDocuments
			// copies every invoice field whose name also exists in this template. Key is kept
			// invisible.
			DocumentHelper dh = new DocumentHelper();
			dh.put( "DocumentType=" + chartDocumentType );
			dh.put( "FieldName=Key IsKey=0 Type=STRING Descriptive=0 Visible=0" );
			dh.put( "FieldName=Invoice IsKey=0 Type=DOCUMENT_LINK Descriptive=0" );
			dh.put( "FieldName=CreditNote IsKey=0 Type=DOCUMENT_LINK Descriptive=0" );
			dh.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK Descriptive=0" );
			dh.put( "FieldName=InvoiceStatus IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=DateBegin IsKey=0 Type=DATE Descriptive=0" );
			dh.put( "FieldName=DateEnd IsKey=0 Type=DATE Descriptive=0" );
			dh.put( "FieldName=InvoiceDate IsKey=0 Type=DATE Descriptive=0" );
			dh.put( "FieldName=InvoiceAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=ValueAddedTax IsKey=0 Type=DOCUMENT_LINK Descriptive=0" );
			dh.put( "FieldName=InvoiceTotal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=BillingPeriod IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK Descriptive=0" );

			Document template = dh.getDocument( application );

			// If the template is already registered, the resulting DuplicateValueException is only
			// logged and the existing template stays in use.
			application.getCurrentDatastore().getTemplateContainer().add( createChartTemplate( template ) );
		} catch ( DuplicateValueException ex ) {
			application.log( ex );
		}
	}

	public boolean evaluate( Document parameters, ChartResult result ) {

		ChartInputDataFilter filter = new ChartInputDataFilter(
				application,
				new ProjectChartFilter( application ),
				application.fullname( "./config/charts/AssessmentChart.xml" )
		);

		// The filtered source data is keyed by field name, and the Project entry is null when no
		// project was chosen.
		Hashtable data = filter.getSourceData( parameters );

		DateTime begin = parameters.dateValue( "Start" );
		DateTime end = parameters.dateValue( "End" );

		CollectionDocument projects = (CollectionDocument) data.get( "Project" );

		// Project field specified?
		if ( projects == null ) {
			// No! Get all top level projects.
			Query q = new Query();
			q.add( Query.exp( "ParentProject", "=", new Value( (byte) 8 ) ) );
			q.setDocumentType( "Project" );
			projects = application.performQuery( q );
		} else {
			// Selected projects are reduced to their top projects, so choosing a subproject still
			// reports on its top project.
			projects = projectile.getTopProjects( projects );
		}
		// Projects are sorted by their descriptive sorting, which fixes the order of the line
		// blocks in the report.
		projects.sort(application.getDescriptiveSorting(  ));

		CollectionDocument reportData = new CollectionDocumentImpl( application );

		for ( int i = 0; i < projects.getDocumentCount(); i++ ) {
			// fillReportDocuments returns one collection of line documents per project, and that
			// collection is added here in the sorted project order.
			reportData.add( fillReportDocuments( projects.getDocument( i ), begin, end ), true, (byte) 3 );
		}

		ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, parameters );
		// Totals are turned off because credit note lines carry negated amounts alongside their
		// invoices.
		reportDefinition.setShowTotals( ShowSums.NONE );

		// Any documents in the result set?
		if ( reportData.getDocumentCount() > 0 ) {

			// Yes, use the template of the first one, or create one from it.
			Document line = reportData.getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			if ( template == null ) {
				// If the first line has no template, one is derived from that line document
				// itself.
				template = createChartTemplate( line );
			}

			// When no project produced any line, the report definition keeps the template that
			// getReportDefinition returned.
			reportDefinition.setTemplate( template );
		}


		// The Display parameter chooses the output format passed to the report.
		byte format = Report.outputFormat( parameters.stringValue( "Display" ) );

		String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
		String outputDirectory = fileNames[ 0 ];
		String downloadDirectory = fileNames[ 1 ];

		String urlBase = null;
		if ( application instanceof ServletApplication ) {
			urlBase = ( (ServletApplication) application ).getServletURL();
		} else {
			// The string concatenation turns the ApplicationURL property into a String for use as
			// the link base outside a servlet.
			urlBase = "" + application.getSystemProperty( "ApplicationURL" );
		}

		try {
			CompoundReport compoundReport = new CompoundReport( application.getCaption( "Document", getName() )  );
			FormatingReport report = (FormatingReport) Report.createReport(
					reportDefinition,
					reportData,
					format,
					urlBase,
					parameters
			);

			compoundReport.add( report, false );

			File imageFile = null;
			// Put the parameter info in front of any existing report footer
			try {
				TokenStream parameterInfo = new TokenStream();
				// The parameter info is formatted first, and the existing footer is then flushed
				// after it, so parameters appear above the old footer. If this fails, the error is
				// logged and the report is still generated.
				ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

				Block reportFooter = compoundReport.getReportFooter();
				if ( reportFooter != null ) {
					reportFooter.evaluate( null ).flush( parameterInfo );
				}
				compoundReport.setReportFooter( parameterInfo );
			} catch ( BaseException ex ) {
				application.log( ex );
			}

			// All files produced by the compound report in the output directory are handed to the
			// result.
			result.addFiles( compoundReport.generate( outputDirectory ) );
			if ( imageFile != null ) {
				result.addFile( imageFile, format == 0 || format == 5 );
			}
		} catch ( ParseException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		} catch ( ApplicationException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		} catch ( IOException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}


		return true;
	}

	/**
	 * Queries the project's invoices with status BILLED inside the begin and end range. It emits
	 * one line per invoice and, right after it, one line per readable credit note of that invoice
	 * whose status is Included.
	 */
	protected CollectionDocument fillReportDocuments( Document project, DateTime begin, DateTime end ) {
		CollectionDocument result = new CollectionDocumentImpl( application );

		Project projectUtil = new Project( project );

		Vector queryExpressions = new Vector();
		QueryExpression queryExpression1 = Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) );
		queryExpressions.add( queryExpression1 );
		// A null date expression means no date limit, so only the status condition applies.
		QueryExpression dateExpression = InvoiceHeader.dateLimitExpressionInvoice( begin, end );
		if ( dateExpression != null ) {
			queryExpressions.add( dateExpression );
		}
		Vector queryProjectExpressions = new Vector();

		CollectionDocument billedInvoices = projectUtil.getActualOfType( true, false, "InvoiceHeader",
		                                                                 queryProjectExpressions, queryExpressions );

		for ( int invIndex = 0; invIndex < billedInvoices.getDocumentCount(); invIndex++ ) {
			Document invoice = billedInvoices.getDocument( invIndex );

			Document lineDoc = application.create( chartDocumentType );
			// Key is the invoice's position within this project, so keys restart at 0 for every
			// project. For example, the third invoice gets "2".
			lineDoc.setValue( "Key", "" + invIndex );

			// Only fields that exist in the chart template are copied. Invoice gets a link to this
			// invoice document rather than a copied value.
			for ( int fieldIndex = 0; fieldIndex < invoice.size(); fieldIndex++ ) {
				String fieldName = invoice.getName( fieldIndex );
				if ( lineDoc.hasValue( fieldName ) ) {
					if ( fieldName.equals( "Invoice" ) ) {
						lineDoc.setValue( fieldName, invoice.createDocumentLink() );
					} else {
						lineDoc.setValue( fieldName, invoice.getValue( fieldName ) );
					}
				}
			}
			result.addDocument( lineDoc );

			Collection credits = invoice.collectionValue( "CreditNotes" );
			for ( int creditIndex = 0; creditIndex < credits.size(); creditIndex++ ) {
				DocumentLink link = credits.get( creditIndex ).documentLinkValue();
				// Access control is enabled on the link, so loading a credit note the user may not
				// see raises AccessException and the note is skipped.
				link.setAccessControl( true );
				Document creditDoc = null;
				try {
					creditDoc = application.getDocument( link );
				} catch ( AccessException ex ) {
					// Credit notes the user may not access are skipped without logging.
				} catch ( DatastoreException ex ) {
					application.log( ex );
				}

				// The null check comes before stringValue, so credit notes without a status are
				// skipped. Every status other than Included is skipped as well.
				if ( creditDoc != null && !creditDoc.getValue( "CreditNoteStatus" ).isNull() && creditDoc.stringValue( "CreditNoteStatus" ).equals( "Included" ) ) {
					lineDoc = application.create( chartDocumentType );
					// For example, the first credit note of the third invoice gets "2-0", which
					// ties it to that invoice's key "2".
					lineDoc.setValue( "Key", "" + invIndex + "-" + creditIndex );
					lineDoc.setValue( "CreditNote", creditDoc.createDocumentLink() );
					lineDoc.setValue( "Invoice", creditDoc.getValue( "Invoice" ) );
					lineDoc.setValue( "InvoiceStatus",
					                  application.getCaption( "Value.CreditNoteStatus", creditDoc.stringValue( "CreditNoteStatus" ) ) );
					// Credit amounts are negated so they count against the invoice. For example,
					// AmountNet 150.0 is stored as -150.0, and Amount is negated in the same way.
					lineDoc.setValue( "InvoiceAmount", 0 - creditDoc.doubleValue( "AmountNet" ) );
					lineDoc.setValue( "ValueAddedTax", creditDoc.getValue( "ValueAddedTax" ) );
					lineDoc.setValue( "InvoiceTotal", 0 - creditDoc.doubleValue( "Amount" ) );
					lineDoc.setValue( "InvoiceDate", creditDoc.getValue( "Date" ) );
					lineDoc.setValue( "Employee", creditDoc.getValue( "Employee" ) );

					result.addDocument( lineDoc );
				}
			}

		}
		return result;
	}


	@Override
	public void registerChart() {
		// Registers this class under the AssessmentChart group with the name
		// PerformInvoicesCreditsChart.
		ChartRegistry.registerChart( "AssessmentChart", "PerformInvoicesCreditsChart", getClass() );
	}

	public byte getType() {
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[1];
		// The only sample is the template registered by createTemplate, which is null if it was
		// never registered.
		samples[ 0 ] = application.getTemplate( chartDocumentType );

		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return true;
	}

}
