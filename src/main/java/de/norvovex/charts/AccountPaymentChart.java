/*
 * Builds two worksheets of invoice payments, one for Payment documents and one for ForeignPayment
 * documents, each ending in a total row. evaluate reads the chart parameters and takes source data
 * from a ChartInputDataFilter set up with AccountPaymentChartFilter and an XML file. When that
 * data lacks a type, it queries that type instead, then hands each payment to evaluatePayment or
 * evaluateForeignPayment. Those write rows at the worksheet's next free row and return four
 * figures (netto, brutto, receipt, delta), which evaluate adds into the totals. format and
 * createHTML lay out the same two worksheets, selected by name.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.util.DoubleFormat;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * A chart with a list of account payments.
 */
public class AccountPaymentChart extends AbstractProjectileChart {


    /**
     * Looked up from application data on each evaluate call.
     */
    protected MoneyExchange moneyExchange;

    /**
     * Period bounds read from the Start and End parameters; End is moved to 23:59:59 of its day.
     */
    protected DateTime start;
    protected DateTime end;

    public AccountPaymentChart() {
        super();
    }

    /**
     * Only this constructor defines the columns at creation; evaluate adds them as well.
     */
    public AccountPaymentChart( Application application ) {
        super( application, "AccountPaymentChart" );
        addColumns();
    }

    private void addColumns() {
        // The column index restarts at 0 for each worksheet; the two sheets share nine column
        // names and differ only at index 8, Payment against ForeignPayment. Amount columns use
        // DoubleFormat and the rest use TemplateBasedValueFormat.
        int x = 0;

        addColumn( "payment", x++, "Invoice", new TemplateBasedValueFormat() );
        addColumn( "payment", x++, "Description", new TemplateBasedValueFormat() );
        addColumn( "payment", x++, "Date", new TemplateBasedValueFormat() );
        addColumn( "payment", x++, "CustomerName", new TemplateBasedValueFormat() );
        addColumn( "payment", x++, "Project", new TemplateBasedValueFormat() );
        addColumn( "payment", x++, "PaymentDate", new TemplateBasedValueFormat() );
        addColumn( "payment", x++, "Netto", new DoubleFormat() );
        addColumn( "payment", x++, "Brutto1", new DoubleFormat() );
        addColumn( "payment", x++, "Payment", new DoubleFormat() );
        addColumn( "payment", x++, "Delta", new DoubleFormat() );

        x = 0;
        addColumn( "foreignPayment", x++, "Invoice", new TemplateBasedValueFormat() );
        addColumn( "foreignPayment", x++, "Description", new TemplateBasedValueFormat() );
        addColumn( "foreignPayment", x++, "Date", new TemplateBasedValueFormat() );
        addColumn( "foreignPayment", x++, "CustomerName", new TemplateBasedValueFormat() );
        addColumn( "foreignPayment", x++, "Project", new TemplateBasedValueFormat() );
        addColumn( "foreignPayment", x++, "PaymentDate", new TemplateBasedValueFormat() );
        addColumn( "foreignPayment", x++, "Netto", new DoubleFormat() );
        addColumn( "foreignPayment", x++, "Brutto1", new DoubleFormat() );
        addColumn( "foreignPayment", x++, "ForeignPayment", new DoubleFormat() );
        addColumn( "foreignPayment", x++, "Delta", new DoubleFormat() );

    }



    public void format( DocumentWriter output ) {
        Text text;

        // Output order is the bold title, a space, the payment sheet, the foreign payment sheet,
        // then the default parameter information.
        text = new Text( getTitle() );
        text.setBold( true );
        output.add( text );

        output.add( new DocumentWriter.Space() );

        ChartUtils.addWorksheet( this, output,
                                 application.getCaption( "Document", "Payments" ),
                                 "payment" );

        ChartUtils.addWorksheet( this, output,
                                 application.getCaption( "Document", "ForeignPayments" ),
                                 "foreignPayment" );

        ChartUtils.addDefaultParameterInfo( this, output );
    }



    /**
     * Create the chart.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {
        ChartInputDataFilter filter;
        CollectionDocument payments;
        CollectionDocument foreignPayments;
        Query query;
        boolean showAdvances;
        Hashtable data;
        Document payment;
	    double[] result_;
	    double[] nettoSum;
	    double[] bruttoSum;

        // The filter combines AccountPaymentChartFilter's rules with the chart configuration file,
        // which application.fullname resolves.
        filter = new ChartInputDataFilter( application,
                                           new AccountPaymentChartFilter( application ),
                                           application.fullname( "./config/charts/AccountPaymentChart.xml" ) );

        start = parameters.dateTimeValue( "Start" );
        end = parameters.dateTimeValue( "End" );

        // Moving End to the last second of its day lets an End date cover that whole day; a
        // missing End stays null.
        if ( end != null ) {
            end.set ( Calendar.HOUR_OF_DAY, 23 );
            end.set ( Calendar.MINUTE, 59 );
            end.set ( Calendar.SECOND, 59 );
            end.set ( Calendar.MILLISECOND, 99 );
        }

        moneyExchange = ( MoneyExchange )
                         application.getData( "MoneyExchange" );

        // The source data maps document type names to result collections; Payment and
        // ForeignPayment are read below.
        data = filter.getSourceData( parameters );

		// payments
		nettoSum = new double[ 4 ];
		// Four running totals per sheet, indexed like the evaluate methods' results: 0 netto, 1
		// brutto, 2 receipt, 3 delta.
		for ( int i = 0; i < 4; i++ )
			nettoSum[ i ] = 0;

		// foreign payments
		bruttoSum = new double[ 4 ];
		for ( int i = 0; i < 4; i++ )
			bruttoSum[ i ] = 0;

        spreadSheet.setWorksheetProperty( "BORDER", "1" );

        // Columns are added here too, which covers charts made with the no-argument constructor.
        addColumns();

        // setFieldValue writes to the selected worksheet, so each header, row and total needs its
        // sheet selected first.
        spreadSheet.selectWorksheet( "payment" );

        // column headers
        generateColumnHeaders();


        spreadSheet.selectWorksheet( "foreignPayment" );

        // column headers
        generateColumnHeaders();


        payments = ( CollectionDocument ) data.get( "Payment" );
        // Without filtered data, every Payment matching Sum > Receipt is queried, with no period
        // in the query.
        if ( payments == null ) {

            query = new Query();
            query.setDocumentType( "Payment" );
            query.add( Query.exp( "Sum", ">", "Receipt" ) );

            payments = application.performQuery( query );
        }


        foreignPayments = ( CollectionDocument ) data.get( "ForeignPayment" );
        if ( foreignPayments == null ) {

            query = new Query();
            query.setDocumentType( "ForeignPayment" );
            query.add( Query.exp( "InvoiceTotals", ">", "Receipt" ) );

            foreignPayments = application.performQuery( query );
        }
	
		// payments
        spreadSheet.selectWorksheet( "payment" );
		
		// Down payments are left out unless the ShowAdvances parameter is present and true.
		showAdvances = false;
		if ( parameters.hasValue( "ShowAdvances" ) )
			showAdvances = parameters.booleanValue( "ShowAdvances" );
		
        for ( int i = 0; i < payments.getDocumentCount(); i++ ) {
            payment = payments.getDocument( i );

            result_ = evaluatePayment( payment, spreadSheet, showAdvances );

            for ( int s = 0; s < 4; s++ )
                nettoSum[ s ] = nettoSum[ s ] + result_[ s ];
        }

        // The total row goes directly below the last used row.
        int maxY = spreadSheet.getMaxY() + 1;

        setFieldValue( "Invoice", maxY, application.getCaption( "Chart", "Total" ) );
        setFieldValue( "Netto", maxY, nettoSum[ 0 ] );
        setFieldValue( "Brutto1", maxY, nettoSum[ 1 ] );
        setFieldValue( "Payment", maxY, nettoSum[ 2 ] );
        setFieldValue( "Delta", maxY, nettoSum[ 3 ] );






		// foreign payments
        spreadSheet.selectWorksheet( "foreignPayment" );
		
        // A foreign payment can add several rows, one for each invoice line.
        for ( int i = 0; i < foreignPayments.getDocumentCount(); i++ ) {
            payment = foreignPayments.getDocument( i );

            result_ = evaluateForeignPayment( payment, spreadSheet );

            for ( int s = 0; s < 4; s++ )
                bruttoSum[ s ] = bruttoSum[ s ] + result_[ s ];
        }

        maxY = spreadSheet.getMaxY() + 1;

        setFieldValue( "Invoice", maxY, application.getCaption( "Chart", "Total" ) );
        setFieldValue( "Netto", maxY, bruttoSum[ 0 ] );
        setFieldValue( "Brutto1", maxY, bruttoSum[ 1 ] );
        setFieldValue( "ForeignPayment", maxY, bruttoSum[ 2 ] );
        setFieldValue( "Delta", maxY, bruttoSum[ 3 ] );
	
        // Returns true on every path; document load errors are passed to
        // application.handleException inside the evaluate methods.
        return true;
    }
	
	
	
	
    protected double[] evaluatePayment( Document document,
                                        SpreadSheet sheet,
                                        boolean showAdvances ) {
										
		Document invoice;	
		Document project;
        DocumentLink documentLink;
        int maxY;
		double[] result = new double[ 4 ];
		String customerName;
		String projectName;
		DateTime date;
		DateTime invoiceDate;
		double delta;
	    double netto;
	    double brutto;
		
		
		// Writes at most one row, at the sheet's first free row, and returns that row's netto,
		// brutto, receipt and delta.
		maxY = sheet.getMaxY() + 1;
		
		customerName = "";
		projectName = "";
		
		invoiceDate = new DateTime();
		netto = 0.0;
		brutto = 0.0;
	
		invoice = null;
		// The linked invoice is read with access control off; on a datastore or access error the
		// exception goes to handleException and the row is written without invoice data.
		try {
			documentLink = document.getValue( "Invoice" ).documentLinkValue();
			documentLink.setAccessControl( false );
			invoice = application.getDocument( documentLink );
		} catch ( DatastoreException ex ) {
			application.handleException( ex );
		} catch ( AccessException ex ) {
			application.handleException( ex );
		}


		// A down payment invoice returns four zeros before any cell is written, so it adds no row
		// and leaves the totals unchanged.
		if ( invoice != null ) {
	    // skip invoice advances
	        if ( !showAdvances && invoice.stringValue( "BillingPeriod" ).equals( "DownPayment" ) ) {
				return result;
		    }


			// Customer and project names are looked up only for InvoiceHeader invoices; other
			// types leave them empty.
			if ( invoice.getType().equals( "InvoiceHeader" ) ) {

				project = null;
				try {
					documentLink = invoice.getValue( "Project" ).documentLinkValue();
					documentLink.setAccessControl( false );
					project = application.getDocument( documentLink );
				} catch ( DatastoreException ex ) {
					application.handleException( ex );
				} catch ( AccessException ex ) {
					application.handleException( ex );
				}
   
				if ( project != null ) {
					try {
						// Any failure to caption the customer leaves the name empty.
						customerName = this.application.getCaption( project.documentLinkValue( "Customer" ), false );
					} catch ( java.lang.Exception ex ) {
					}
					projectName = project.stringValue( "Project" ) + " " + project.stringValue( "Description" );
				}
		
			}
			
		}

		
		// With no invoice, the date comes from the default DateTime created above and both amounts
		// stay 0.
		if ( invoice != null ) {
			invoiceDate = new DateTime ( invoice.dateValue( "InvoiceDate" ) );
			netto = invoice.doubleValue( "InvoiceAmount" );
			brutto = invoice.doubleValue( "InvoiceTotal" );
		}

		
		if ( invoice != null ) {
			if ( invoice.getValue( "Invoice" ) != null && !invoice.getValue( "Invoice" ).isNull() )
				setFieldValue( "Invoice", maxY, invoice.stringValue( "Invoice" ) );
			if ( invoice.getValue( "Description" ) != null && !invoice.getValue( "Description" ).isNull() )
				setFieldValue( "Description", maxY, invoice.stringValue( "Description" ) );
		}
		setFieldValue( "Date", maxY, invoiceDate.getDateString() );
		setFieldValue( "CustomerName", maxY, customerName );
		setFieldValue( "Project", maxY, projectName );
		
		setFieldValue( "Netto", maxY, netto );
		result[ 0 ] = netto;

		setFieldValue( "Brutto1", maxY, brutto );
		result[ 1 ] = brutto;

	
		setFieldValue( "Payment", maxY, document.doubleValue( "Receipt" ) );
		result[ 2 ] = document.doubleValue( "Receipt" );

		// Delta is the open amount, brutto minus receipt, forced to 0 once PaymentClosed is true.
		// Example: an InvoiceTotal of 1190 and a Receipt of 1000 give 190, and with PaymentClosed
		// the delta is 0.
		delta = brutto;
		delta -= document.doubleValue( "Receipt" );
		if ( document.hasValue( "PaymentClosed" ) && document.booleanValue( "PaymentClosed" ) )
			delta = 0;
		setFieldValue( "Delta", maxY, delta );
		result[ 3 ] = delta;

        
		// PaymentDate stays empty when the payment has no Date.
		if ( document.getValue( "Date" ) != null && !document.getValue( "Date" ).isNull() ) {
			date = document.dateValue( "Date" );
			if ( date != null )
				setFieldValue( "PaymentDate", maxY, date.getDateString() );
		}
        

             return result;
    }
	
	
	protected double[] evaluateForeignPayment( Document document, SpreadSheet sheet )
	{
		Document invoice;	
		Collection lines;
		Document lineDoc;
		Document project;
		Value lineKey;
		DocumentLink link;
		DocumentLink documentLink;
		int maxY;
		double[] result = new double[ 4 ];
		String lineName;
		String customerName;
		String projectName;
		String type;
		DateTime date;
		DateTime invoiceDate;
		double delta;
		double netto;
		double brutto;


		// The result holds netto (AmountInternal) and brutto (AmountExternal) summed over the
		// invoice's lines, plus the receipt and delta written on the last line.
		for ( int i = 0; i < 4; i++ )
			result[ i ] = 0.0;

		lineName = "";
		customerName = "";
		projectName = "";
		type = "";

		invoiceDate = new DateTime();
		netto = 0.0;
		brutto = 0.0;
	
		invoice = null;
		try {
			documentLink = document.getValue( "Invoice" ).documentLinkValue();
			documentLink.setAccessControl( false );
			invoice = application.getDocument( documentLink );
		} catch ( DatastoreException ex ) {
			application.handleException( ex );
		} catch ( AccessException ex ) {
			application.handleException( ex );
		}
   
		// An invoice that could not be loaded, or any type other than ForeignInvoice, yields four
		// zeros and no rows.
		if ( invoice==null || !invoice.getType().equals( "ForeignInvoice" ) )
			return result;

		invoiceDate = new DateTime ( invoice.dateValue( "InvoiceDate" ) );
		lines = invoice.collectionValue( "ForeignInvoiceLines" );

		for ( int i = 0; i < lines.size(); i++ ) {
			// Each line goes below the current last row; a line whose document cannot be loaded
			// writes nothing, and the next line reuses that row.
			maxY = sheet.getMaxY() + 1;
			lineDoc = null;
			project = null;
			try {
				lineKey = new Value( lines.get( i ).documentLinkValue() );
				link = lineKey.documentLinkValue();
				Document invoiceLineDoc = null;
				lineDoc = application.getDocument( link );
				if ( lineDoc != null ) {
					lineName = lineDoc.stringValue( "Description" );
					// The project link is read with access control off.
					documentLink = lineDoc.getValue( "Project" ).documentLinkValue();
					documentLink.setAccessControl( false );
					project = application.getDocument( documentLink );
				}
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			} catch ( AccessException ex ) {
				application.handleException( ex );
			}

			if ( lineDoc != null ) {
 
				if ( project != null ) {
					if ( project.getValue( "Customer" ) != null && !project.getValue( "Customer" ).isNull() )
						customerName = application.getCaption( project.documentLinkValue( "Customer" ), false );
					projectName = project.stringValue( "Project" );
				}
			setFieldValue( "Invoice", maxY, invoice.stringValue( "Invoice" ) );
			setFieldValue( "Description", maxY, invoice.stringValue( "Description" ) );
			setFieldValue( "Date", maxY, invoiceDate.getDateString() );
			setFieldValue( "CustomerName", maxY, customerName );
			setFieldValue( "Project", maxY, projectName );

			netto = lineDoc.doubleValue( "AmountInternal" );
			brutto = lineDoc.doubleValue( "AmountExternal" );
		
			setFieldValue( "Netto", maxY, netto );
			result[ 0 ] += netto;
			setFieldValue( "Brutto1", maxY, brutto );
			result[ 1 ] += brutto;

			// payment figures go to the last line of the invoice
			if ( i >= lines.size() - 1 ) {
				// Delta uses the brutto summed over all lines. Example: lines with AmountExternal
				// 300 and 200 and a Receipt of 450 give a delta of 50 on the second row. If the
				// last line's document is missing, neither value is written and both stay 0 in the
				// result.
				setFieldValue( "ForeignPayment", maxY, document.doubleValue( "Receipt" ) );
				result[ 2 ] = document.doubleValue( "Receipt" );

				delta = result[ 1 ];
				delta -= document.doubleValue( "Receipt" );
				setFieldValue( "Delta", maxY, delta );
				result[ 3 ] = delta;

        
				if ( document.getValue( "Date" ) != null && !document.getValue( "Date" ).isNull() ) {
					date = document.dateValue( "Date" );
					if ( date != null )
						setFieldValue( "PaymentDate", maxY, date.getDateString() );
				}
			}	
				
			}
		}   

        return result;
    }
	
	
	


    /**
     * Write the payment worksheets in HTML format.
     */
    public void createHTML(SpreadSheet sheet, PrintWriter writer) {
        // Each sheet is selected, given a border and preceded by a bold heading from the Document
        // captions before its table is written.
        sheet.selectWorksheet( "payment" );
        sheet.setWorksheetProperty( "BORDER", "1" );

		writer.println("<br><b><font size=+1>" +
		application.getCaption("Document", "Payments")+
		"</font></b><br>");

        sheet.createHTML(writer);



        sheet.selectWorksheet( "foreignPayment" );
        sheet.setWorksheetProperty( "BORDER", "1" );

		writer.println("<br><b><font size=+1>" +
		application.getCaption("Document", "ForeignPayments")+
		"</font></b><br>");

        sheet.createHTML(writer);


    }



    public void registerChart() {
        // Registers the runtime class under the names AssessmentChart and AccountPaymentChart, so
        // a subclass registers itself through this method.
        ChartRegistry.registerChart(
            "AssessmentChart",
	        "AccountPaymentChart",
	        getClass() );
    }





}
