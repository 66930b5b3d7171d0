/*
 * Builds an account-payment assessment chart with two report sections, one for ordinary payments
 * and one for foreign payments. The constructor registers the two line document types in the
 * template datastore when they are missing. evaluate collects Payment and ForeignPayment
 * documents, from the input filter or from fallback queries, and turns each into report lines
 * through evaluatePayment or evaluateForeignPayment. It then renders both sections into one
 * compound report with a parameter-info footer. The start, end and moneyExchange fields are
 * overwritten on every evaluate call, so one instance holds the state of its latest evaluation.
 */
package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.chart.ChartInputDataFilter;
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
import de.norvovex.charts.AccountPaymentChartFilter;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Each report line links a payment to its invoice, customer and project, and shows the net, gross,
 * paid and outstanding amounts.
 */
public class AccountPayment extends AbstractReportBasedChart {

	protected MoneyExchange moneyExchange;
	
	/**
	 * Both bounds are read from the Start and End parameters in evaluate, and end is stretched to
	 * the last millisecond of its day.
	 */
	protected DateTime start;
	protected DateTime end;
	private static final String chartDocumentType = "Report_AccountPayment";

	
	/**
	 * Creates an instance without an application and without calling createTemplate, so the line
	 * templates are not ensured on this path.
	 */
	public AccountPayment() {
	}	
		
	/**
	 * Passes the chart name "AccountPayment" to the superclass, then makes sure both line
	 * templates exist before any evaluate call needs them.
	 */
	public AccountPayment( Application application ) {
		super( application, "AccountPayment" );
		createTemplate();
	}
		
	/**
	 * Each template is built only when getTemplate returns null, so constructing the chart again
	 * does not register it twice. Every column is a non-key, non-descriptive field, and the money
	 * columns are FLOAT with two decimals. A DuplicateValueException is logged, that template
	 * stays unregistered, and the second template is still handled on its own.
	 */
	public void createTemplate() {
		Document template = this.application.getTemplate("Report_AccountPaymentPayment");
		if( template == null ) {
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put("DocumentType=Report_AccountPaymentPayment");
				dh.put("FieldName=Invoice IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=Description IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
				dh.put("FieldName=CustomerName IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=PaymentDate IsKey=0 Type=DATE Descriptive=0");
				dh.put("FieldName=Netto IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=Brutto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=Payment IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=Delta IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				template = dh.getDocument(this.application);
				// The template is bound to the template datastore's underlying datastore before it
				// is stored there under its type name.
				template.setDatastore(this.application.getCurrentDatastore().getTemplateDatastore().getDatastore());
				this.application.getCurrentDatastore().getTemplateDatastore().put("Report_AccountPaymentPayment", template);
			} catch ( DuplicateValueException ex ) {
				this.application.log(ex);
			}
		}
		
		// Same column layout as the payment template, except that ForeignPayment takes the place
		// of Payment.
		Document foreignTemplate = this.application.getTemplate("Report_AccountPaymentForeignPayment");
		if( foreignTemplate == null ) {
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put("DocumentType=Report_AccountPaymentForeignPayment");
				dh.put("FieldName=Invoice IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=Description IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
				dh.put("FieldName=CustomerName IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
				dh.put("FieldName=PaymentDate IsKey=0 Type=DATE Descriptive=0");
				dh.put("FieldName=Netto IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=Brutto1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=ForeignPayment IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				dh.put("FieldName=Delta IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
				foreignTemplate = dh.getDocument(this.application);
				foreignTemplate.setDatastore(this.application.getCurrentDatastore().getTemplateDatastore().getDatastore());
				this.application.getCurrentDatastore().getTemplateDatastore().put("Report_AccountPaymentForeignPayment", foreignTemplate);
			} catch ( DuplicateValueException ex ) {
				this.application.log(ex);
			}
		}
		
	}	

	/**
	 * Start chart evaluation.
	 *
	 * @param parameters Input parameters passed to the chart.
	 * @param result Container for the resulting report files.
	 */		
	public boolean evaluate(Document parameters, ChartResult result) {
		Projectile projectile = (Projectile) this.application.getData("Projectile");
		// The filter reads its setup from the chart config XML. getSourceData returns a table
		// keyed by document type, and a missing key triggers the fallback queries below.
		ChartInputDataFilter filter =  new ChartInputDataFilter( this.application, new AccountPaymentChartFilter(this.application), this.application.fullname("./config/charts/AccountPaymentChart.xml"));
		Hashtable data = filter.getSourceData( parameters );
		
		// fetch chart parameter
		this.start = parameters.dateTimeValue( "Start" );
		this.end = parameters.dateTimeValue( "End" );
		// Moves End to 23:59:59.999 of the same day, so payments made at any time on the end day
		// fall inside the range.
		if( this.end!=null ) {
			this.end.set( Calendar.HOUR_OF_DAY, 23 );
			this.end.set( Calendar.MINUTE, 59 );
			this.end.set( Calendar.SECOND, 59 );
			this.end.set( Calendar.MILLISECOND, 999 );
		}
		moneyExchange = (MoneyExchange) this.application.getData("MoneyExchange");
						
		CollectionDocument payments = (CollectionDocument) data.get("Payment");
		// When the filter supplied no Payment collection, Payment documents are queried with the
		// expression Sum > Receipt.
		if( payments == null ) {
			Query query = new Query();
			query.setDocumentType("Payment");
			query.add( Query.exp("Sum", ">", "Receipt" ));
			payments = this.application.performQuery(query);
		}
		
		CollectionDocument foreignPayments = (CollectionDocument) data.get("ForeignPayment");
		// Same fallback for foreign payments, using the expression InvoiceTotals > Receipt.
		if( foreignPayments == null ) {
			Query query = new Query();
			query.setDocumentType("ForeignPayment");
			query.add( Query.exp("InvoiceTotals", ">", "Receipt" ));
			foreignPayments = this.application.performQuery(query);
		}
		
  		// Index 0 holds ordinary payment lines and index 1 holds foreign payment lines, matching
  		// the indices of reportDefinition below.
  		CollectionDocument reportData[] = new CollectionDocument[2];
		reportData[0] = new CollectionDocumentImpl( this.application );
		reportData[1] = new CollectionDocumentImpl( this.application );
				
		// Without a ShowAdvances parameter the flag stays false, so payments on down-payment
		// invoices produce no line.
		boolean showAdvances = false;
		if( parameters.hasValue("ShowAdvances") ) {
			showAdvances = parameters.booleanValue("ShowAdvances");
		}
		
		for( int i=0; i<payments.getDocumentCount(); i++ ) {
			Document payment = payments.getDocument(i);
			Document lineDoc = evaluatePayment( payment, showAdvances );
			// down payments are left out unless advances are to be shown
			if( lineDoc != null ) {
				reportData[0].addDocument(lineDoc);
			}			
		}
		// One foreign payment can expand into several lines, one for each line of its foreign
		// invoice.
		for( int i=0; i<foreignPayments.getDocumentCount(); i++ ) {
			Document payment = foreignPayments.getDocument(i);
			reportData[1].add( evaluateForeignPayment( payment ), true );
		}
		
		ReportDefinition reportDefinition[] = new ReportDefinition[2];
		reportDefinition[0] = getReportDefinition( "Report_AccountPaymentPayment" );
		reportDefinition[1] = getReportDefinition( "Report_AccountPaymentForeignPayment" );

		// The first data line becomes the definition's template so the report columns match the
		// line documents. For an empty section the definition keeps its own template.
		if( reportData[0].getDocumentCount()>0 ) {
			Document line = reportData[0].getDocument(0);
			reportDefinition[0].setTemplate(line);
		}
		if( reportData[1].getDocumentCount()>0 ) {
			Document line = reportData[1].getDocument(0);
			reportDefinition[1].setTemplate(line);
		}
				
		// create the report
		// this is done by means of the report definition
  		byte format = Report.outputFormat( parameters.stringValue( "Display" ) );
		// Element 0 is the directory the compound report writes its files into.
		String fileNames[] = this.application.getDownloadableDirectories("./charts", "$charts", true );
  		String outputDirectory = fileNames[0];
		String downloadDirectory = fileNames[1];
		// Links in the report use the servlet URL when running as a servlet, otherwise the
		// ApplicationURL system property.
		String urlBase = null;
		if( this.application instanceof ServletApplication ) {
			urlBase = ((ServletApplication) this.application).getServletURL();
		} else {
			urlBase = (new StringBuffer()).append("").append(this.application.getSystemProperty("ApplicationURL")).toString();
		}
		try {
			// The compound report is titled with this chart's document caption, and the two
			// sections are added in order: payments, then foreign payments.
			CompoundReport compoundReport = new CompoundReport( this.application.getCaption("Document", getName() ));
			
			FormatingReport report = (FormatingReport) (Object) Report.createReport( reportDefinition[0], reportData[0], format, urlBase );
 			compoundReport.add( report, false );
			report = (FormatingReport) (Object) Report.createReport( reportDefinition[1], reportData[1], format, urlBase );
 			compoundReport.add( report, false );
	 		// The default parameter info is written first and any existing footer is appended
	 		// after it; the combined stream then replaces the footer. Footer errors are only
	 		// logged, so generation still goes ahead.
	 		try {
				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo(this).format(this.application, parameterInfo );
				Block reportFooter = compoundReport.getReportFooter();
	 			if( reportFooter != null ) {
					reportFooter.evaluate(null).flush(parameterInfo);
	 			}  			
				compoundReport.setReportFooter(parameterInfo);	 			
	 		} catch ( BaseException ex ) {
	 			this.application.log( ex );
	 		}

	  		// The files written into the output directory are handed to the caller through result.
	  		result.addFiles(compoundReport.generate( outputDirectory ));
	 	} catch ( ParseException ex ) {
			this.application.log(ex);
			result.setValid(false);
			result.setErrorMessage( new LocalizedString(null, ex.getMessage()));
		} catch ( ApplicationException ex ) {
			this.application.log(ex);
			result.setValid(false);
			result.setErrorMessage( new LocalizedString(null, ex.getMessage()));
		} catch ( IOException ex ) {
			this.application.log(ex);
			result.setValid(false);
			result.setErrorMessage( new LocalizedString(null, ex.getMessage()));
		} catch ( BaseException ex ) {
			this.application.log(ex);
			result.setValid(false);
			result.setErrorMessage( new LocalizedString(null, ex.getMessage()));
		}
  		
  		return( true );
  	}  	

	/**
	 * Resolves the payment's Invoice link with access control switched off. Only an InvoiceHeader
	 * invoice supplies customer and project and can be dropped as a down payment. Any other
	 * resolved invoice still supplies date, amounts, number and description. Returns null only for
	 * a skipped down payment.
	 */
	protected Document evaluatePayment( Document document, boolean showAdvances ) {
		Document line = this.application.create("Report_AccountPaymentPayment");

		String customerName = "";
		String projectName = "";
		// These defaults stay in the line when the invoice cannot be resolved: empty names, a
		// default DateTime and zero amounts.
		DateTime invoiceDate = new DateTime();
		double net = 0.0;
		double total = 0.0;

		Document invoice = null;
		try {
			DocumentLink invoiceLink = document.getValue("Invoice").documentLinkValue();
			invoiceLink.setAccessControl( false );
			invoice = this.application.getDocument( invoiceLink );
		} catch( DatastoreException ex ) {
			this.application.handleException(ex);
		} catch( AccessException ex ) {
			this.application.handleException(ex);
		}
		if((invoice != null) && invoice.getType().equals("InvoiceHeader")) {
			// A null return tells evaluate to leave this payment out of the report.
			if (!showAdvances && invoice.stringValue("BillingPeriod").equals("DownPayment")) return null;
			Document project = null;
			try {
				DocumentLink projectLink = invoice.getValue("Project").documentLinkValue();
				projectLink.setAccessControl( false );
				project = this.application.getDocument( projectLink );
			} catch( DatastoreException ex ) {
				this.application.handleException(ex);
			} catch( AccessException ex ) {
				this.application.handleException(ex);
			}
			if(project!=null) {
				// A failure to resolve the customer caption is swallowed and leaves the customer
				// name empty.
				try {
					customerName = this.application.getCaption(project.documentLinkValue("Customer"),false);
				} catch( Exception ex ) { }
				projectName = project.getDisplayName(false);
			}
		}
		if(invoice != null) {
			invoiceDate = new DateTime(invoice.dateValue("InvoiceDate"));
			net = invoice.doubleValue("InvoiceAmount");
			total = invoice.doubleValue("InvoiceTotal");
		}
		if(invoice!=null) {
			if(invoice.getValue("Invoice") != null && !invoice.getValue("Invoice").isNull()) {
				line.setValue("Invoice", invoice.getValue("Invoice"));
			}
			if(invoice.getValue("Description") != null && !invoice.getValue("Description").isNull()) {
				line.setValue("Description", invoice.getValue("Description"));
			}
		}
		// Outstanding amount is the invoice gross minus the receipt, e.g. 1190.00 - 1000.00 =
		// 190.00. A payment flagged PaymentClosed always shows 0.0.
		double delta = total - document.doubleValue("Receipt");
		if( document.hasValue("PaymentClosed") && document.booleanValue("PaymentClosed") ) {
			delta = 0.0;
		}
		line.setValue("Date", new Value(invoiceDate));
		line.setValue("CustomerName", new Value(customerName));
		line.setValue("Project", new Value(projectName));
		line.setValue("Netto", new Value(net));
		line.setValue("Brutto1", new Value(total));
		line.setValue("Payment", document.getValue("Receipt"));
		line.setValue("Delta", new Value(delta));

		if(document.getValue("Date") != null && !document.getValue("Date").isNull()) {
			line.setValue("PaymentDate", document.getValue("Date"));
		}
		return line;		
	}
	
	
	/**
	 * Emits one line per ForeignInvoiceLines entry whose document resolves. Each line carries its
	 * own AmountInternal as net and AmountExternal as gross. Only the last line also gets the
	 * payment, its date and a delta against the running sum of external amounts. If the invoice is
	 * not a ForeignInvoice, or does not resolve, the returned collection is empty.
	 */
	protected CollectionDocument evaluateForeignPayment( Document document ) {
		CollectionDocument result = new CollectionDocumentImpl(this.application);
	
		Document line = this.application.create("Report_AccountPaymentForeignPayment");
		
		String lineName = "";
		String customerName = "";
		String projectName = "";
		String type = "";
		DateTime invoiceDate = new DateTime();
		double net = 0.0;
		double total = 0.0;
		double invoiceTotal = 0.0;

		Document invoice = null;
		try {
			DocumentLink invoiceLink = document.getValue("Invoice").documentLinkValue();
			invoiceLink.setAccessControl( false );
			invoice = this.application.getDocument( invoiceLink );
		} catch( DatastoreException ex ) {
			this.application.handleException(ex);
		} catch( AccessException ex ) {
			this.application.handleException(ex);
		}
		if((invoice != null) && invoice.getType().equals("ForeignInvoice")) {
			invoiceDate = new DateTime(invoice.dateValue("InvoiceDate"));
			
			// Each element's link is read through a new Value and resolved to the line document.
			// That line's project is then fetched with access control switched off.
			Collection lines = invoice.collectionValue("ForeignInvoiceLines");
			for( int i=0; i<lines.size(); i++ ) {
				Document lineDoc = null;
				Document project = null;
				try {
					Value lineKey = new Value( lines.get(i).documentLinkValue() );
					DocumentLink link = lineKey.documentLinkValue();
					Document invoiceLineDoc = null;
					lineDoc = this.application.getDocument( link );
					if( lineDoc != null ) {
						lineName = lineDoc.stringValue("Description");
						DocumentLink projectLink = lineDoc.getValue("Project").documentLinkValue();
						projectLink.setAccessControl( false );
						project = this.application.getDocument( projectLink );
					}
				} catch( DatastoreException ex ) {
					this.application.handleException(ex);
				} catch( AccessException ex ) {
					this.application.handleException(ex);
				}
				if( lineDoc != null ) {
					// Reset for every line so a line without a project does not inherit the
					// previous line's customer or project.
					customerName = "";
					projectName = "";
					if( project != null) {
						if(project.getValue("Customer") != null && !project.getValue("Customer").isNull()) {
							customerName = this.application.getCaption(project.documentLinkValue("Customer"),false);
						}
						projectName = project.getDisplayName(false);
					}

					net = lineDoc.doubleValue("AmountInternal");
					total = lineDoc.doubleValue("AmountExternal");
					// Gross amounts are summed across the lines, e.g. lines of 300.00 and 200.00
					// give 500.00 by the last line.
					invoiceTotal += total;

					line.setValue("Invoice", invoice.getValue("Invoice"));
					line.setValue("Description", invoice.getValue("Description"));
					line.setValue("Date", new Value(invoiceDate));
					line.setValue("CustomerName", new Value(customerName));
					line.setValue("Project", new Value(projectName));
					line.setValue("Netto", new Value(net));
					line.setValue("Brutto1", new Value(total));
					// payment values are only written on the last invoice line
					if(i>=lines.size()-1) {
						double delta = invoiceTotal - document.doubleValue("Receipt");
						line.setValue("ForeignPayment", document.getValue("Receipt"));
						line.setValue("Delta", new Value(delta));
						if(document.getValue("Date") != null && !document.getValue("Date").isNull()) {
							line.setValue("PaymentDate", document.getValue("Date"));
						}
					}
					result.addDocument(line);
					// A new document is needed because the previous one now belongs to the result
					// collection, and reusing it would overwrite that line.
					line = this.application.create("Report_AccountPaymentForeignPayment");
				}
			}
		}
		return result;		
	}
	
	/**
	 * Registers this class under the category "AssessmentChart" with the key
	 * "PerformAccountPayment".
	 */
	public void registerChart() {
		ChartRegistry.registerChart("AssessmentChart", "PerformAccountPayment", getClass() );
	}	
	
	public byte getType() {
		return 2;
	}

		
	/**
	 * One empty line document of each type, in the same order as the report sections built in
	 * evaluate.
	 */
	public Document[] createReportSamples() {
		Document samples[] = new Document[2];
		samples[0] = this.application.create( "Report_AccountPaymentPayment");
		samples[1] = this.application.create( "Report_AccountPaymentForeignPayment");
		return samples;
	}
				
}
