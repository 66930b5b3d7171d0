/*
 * Builds a time sheet for an invoice document and writes it as TimeSheet.rtf, which is then
 * offered for download. A SpreadSheet gets three worksheets: a per-job summary, one row per
 * tracked period, and the non-job positions. These are filled from the invoice lines and the
 * TimeTracking documents of their jobs. timeSheet stores the invoice in the document field and
 * gathers all data, then hands the sheet to createRTF. createRTF opens an A4 document in
 * rtf_pdfDocument and calls createRTF_PDF, which adds a title and each worksheet through the two
 * add helpers. Those helpers need document to be set by timeSheet and rtf_pdfDocument to be opened
 * by createRTF first. For each job, the gap between invoiced and tracked hours is spread over that
 * job's tracked periods.
 */
package de.norvovex.charts.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.TreeMap;

public class InvoiceMZ_TimeSheet
{
	/**
	 * Used by createRTF and addTextLineToRTF_PDF for logging; createRTF_PDF instead uses the
	 * application of the invoice document.
	 */
	protected Application application;
	/**
	 * Target of all text and tables; created and opened only in createRTF, so createRTF_PDF and
	 * the add helpers must run inside that call.
	 */
	protected com.lowagie.text.Document rtf_pdfDocument;
	/**
	 * Invoice header set at the start of timeSheet; createRTF_PDF reads the title number,
	 * DeliveryNoteDate and InvoiceAmount from it.
	 */
	protected Document document;

	/**
	 * Duration format given to every hour cell on the data and details sheets.
	 */
	private static final String durationDisplayStyle = "HH:MM";
	/**
	 * Controls whether the positions sheet gets column 4 with amounts converted to the secondary
	 * currency.
	 */
	private boolean secondCurrency;

	public InvoiceMZ_TimeSheet( Application application )
	{
		this.application = application;

		Projectile projectile = (Projectile) application.getData( "Projectile" );

		// Defaults to true; only a present, non-null ShowSecondCurrency property overrides it.
		secondCurrency = true;

		if( application.hasSystemProperty( "ShowSecondCurrency" )
				&& !application.getSystemProperty( "ShowSecondCurrency" ).isNull() ) {
			secondCurrency = application.getSystemProperty( "ShowSecondCurrency" ).booleanValue();
		}
	}

	public void timeSheet( Document document, Projectile projectile, Application application )
			throws ApplicationException
	{

		this.document = document;

		// Each worksheet gets a header row 0 in the shared header color; data rows start at row 1,
		// counted separately by yData, yDetail and yPos.
		SpreadSheet sheet = new SpreadSheet();

		sheet.createWorksheet( "data" );
		sheet.selectWorksheet( "data" );

		sheet.setWorksheetProperty( "BORDER", "1" );

		int yData = 1;
		int yDetail = 1;
		int yPos = 1;

		Cell cell;

		String property = "#8bc5c5";

		cell = new Cell( application.getCaption( "Document", "Project" ) );
		cell.setProperty( "BGCOLOR", property );
		sheet.set( 0, 0, cell );

		cell = new Cell( application.getCaption( "Document", "Job" ) );
		cell.setProperty( "BGCOLOR", property );
		sheet.set( 1, 0, cell );

		cell = new Cell( application.getCaption( "Chart", "Hours" ) );
		cell.setProperty( "BGCOLOR", property );
		sheet.set( 2, 0, cell );

		cell = new Cell( application.getCaption( "Document", "Occupation" ) );
		cell.setProperty( "BGCOLOR", property );
		sheet.set( 3, 0, cell );

		cell = new Cell( application.getCaption( "Document", "Employee" ) );
		cell.setProperty( "BGCOLOR", property );
		sheet.set( 4, 0, cell );

		cell = new Cell( application.getCaption( "Document", "Customer" ) );
		cell.setProperty( "BGCOLOR", property );
		sheet.set( 5, 0, cell );

		sheet.createWorksheet( "details" );
		sheet.selectWorksheet( "details" );

		sheet.setWorksheetProperty( "BORDER", "1" );

		cell = new Cell( application.getCaption( "Date" ) );
		cell.setProperty( "BGCOLOR", property );
		sheet.set( 0, 0, cell );

		cell = new Cell( application.getCaption( "Chart", "Hours" ) );
		cell.setProperty( "BGCOLOR", property );
		sheet.set( 1, 0, cell );

		cell = new Cell( application.getCaption( "Document", "Project" ) );
		cell.setProperty( "BGCOLOR", property );
		sheet.set( 2, 0, cell );

		cell = new Cell( application.getCaption( "Document", "Job" ) );
		cell.setProperty( "BGCOLOR", property );
		sheet.set( 3, 0, cell );

		cell = new Cell( application.getCaption( "Document", "Occupation" ) );
		cell.setProperty( "BGCOLOR", property );
		sheet.set( 4, 0, cell );

		cell = new Cell( application.getCaption( "Document", "Employee" ) );
		cell.setProperty( "BGCOLOR", property );
		sheet.set( 5, 0, cell );

		cell = new Cell( application.getCaption( "Document", "Note" ) );
		cell.setProperty( "BGCOLOR", property );
		sheet.set( 6, 0, cell );

		sheet.createWorksheet( "positions" );
		sheet.selectWorksheet( "positions" );

		sheet.setWorksheetProperty( "BORDER", "1" );

		cell = new Cell( application.getCaption( "Document", "Cost" ) );
		cell.setProperty( "BGCOLOR", property );
		sheet.set( 0, 0, cell );

		cell = new Cell( application.getCaption( "Description" ) );
		cell.setProperty( "BGCOLOR", property );
		sheet.set( 1, 0, cell );

		cell = new Cell( application.getCaption( "Chart", "Number" ) );
		cell.setProperty( "BGCOLOR", property );
		sheet.set( 2, 0, cell );

		String fromCurrency = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
		cell = new Cell( fromCurrency );
		cell.setProperty( "BGCOLOR", property );
		sheet.set( 3, 0, cell );

		// Read even when secondCurrency is off; it also serves as the conversion target in the
		// positions loop.
		String toCurrency = projectile.getSecondaryCurrency().stringValue( "PrintConstant" );
		if( secondCurrency ) {
			cell = new Cell( toCurrency );
			cell.setProperty( "BGCOLOR", property );
			sheet.set( 4, 0, cell );
		}

		InvoiceHeader invUtil = new InvoiceHeader( document );
		String project = application.getCaption( document.documentLinkValue( "Project" ), false );
		// Becomes "ContactNumber Customer1" of the project customer, or stays empty when the
		// project has none.
		String customer = "";

		Project projectUtil = projectile.createProject( invUtil.getProjectDocument() );
		Document customerDoc = null;

		customerDoc = projectUtil.getCustomer();

		if( customerDoc != null ) {
			customer = customerDoc.stringValue( "ContactNumber" ) + " "
					+ customerDoc.stringValue( "Customer1" );
		}

		CollectionDocument lines = invUtil.getLines();
		// Collects the TimeTracking results of every job line so the details sheet can list all
		// their periods together.
		CollectionDocument allTrackings = new CollectionDocumentImpl( application, " " );

		// These maps are keyed by job number and feed the details sheet; additionHT holds entries
		// only for jobs whose tracked hours differ from invoiced hours, and a later line with the
		// same job replaces earlier entries.
		Hashtable<String, Double> additionHT = new Hashtable<String, Double>();
		Hashtable<String, String> jobDescHT = new Hashtable<String, String>();
		Hashtable<String, String> jobOccupationHT = new Hashtable<String, String>();
		Hashtable<String, String> jobEmployeeHT = new Hashtable<String, String>();
		Double add;

		double trackedHourDouble = 0;
		double hourDouble = 0;
		double addition = 0;
		int trackedTimes = 0;
		double jobHoursSum = 0;

		/* Daten */
		sheet.selectWorksheet( "data" );

		for( int lineIndex = 0 ; lineIndex < lines.getDocumentCount() ; lineIndex++ ) {

			Document line = lines.getDocument( lineIndex );

			hourDouble = line.doubleValue( "Hours" );
			trackedHourDouble = 0;
			addition = 0;
			trackedTimes = 0;

			// Job
			Document sourceDoc = null;

			// A missing link target leaves sourceDoc null silently, while datastore and access
			// errors are reported and also leave it null; such lines get no data row.
			try {
				sourceDoc =
						application.getDocument( line.getValue( "Source" ).documentLinkValue() );
			} catch( DataNotFoundException ex ) {
				// ignore
			} catch( DatastoreException ex ) {
				application.handleException( ex );
			} catch( AccessException ex ) {
				application.handleException( ex );
			}

			if( sourceDoc != null ) {

				// Only lines sourced from a Job go to the data sheet; every other source type is
				// listed on the positions sheet instead.
				if( sourceDoc.getType().equals( "Job" ) ) {

					// Selects every TimeTracking of the job, narrowed by the invoice DateBegin and
					// DateEnd only when those are set and non-null.
					Query query = new Query();
					query.setDocumentType( "TimeTracking" );
					query.addQueryExpression( new QueryExpression( "Job",
							(byte) 0,
							sourceDoc.getValue( "Job" ) ) );

					DateTime start = null;
					DateTime end = null;

					if( document.hasValue( "DateBegin" ) && !document.getValue( "DateBegin" ).isNull() ) {
						start = document.dateValue( "DateBegin" );
					}

					if( document.hasValue( "DateEnd" ) && !document.getValue( "DateEnd" ).isNull() ) {
						end = document.dateValue( "DateEnd" );
					}

					if( start != null ) {
						query.addQueryExpression( new QueryExpression( "Date",
								(byte) 5,
								new Value( start ) ) );
					}

					if( end != null ) {
						query.addQueryExpression( new QueryExpression( "Date",
								(byte) 3,
								new Value( end ) ) );
					}

					CollectionDocument jobHours = application.performQuery( query );

					allTrackings.add( jobHours, false );
					trackedTimes = 0;

					cell = new Cell( project );

					sheet.set( 0, yData, cell );

					cell = new Cell( sourceDoc.stringValue( "Job" ) + " "
							+ sourceDoc.stringValue( "Description" ) );

					sheet.set( 1, yData, cell );

					jobDescHT.put( sourceDoc.stringValue( "Job" ),
							sourceDoc.stringValue( "Description" ) );

					cell = new Cell( hourDouble );
					cell.setProperty( "ALIGN", "RIGHT" );
					cell.setProperty( "PRECISION", "2" );
					cell.setProperty( "DURATION_FORMAT", InvoiceMZ_TimeSheet.durationDisplayStyle );

					sheet.set( 2, yData, cell );

					cell =
							new Cell( application.getCaption( sourceDoc.documentLinkValue( "Occupation" ),
									false ) );

					sheet.set( 3, yData, cell );

					jobOccupationHT.put( sourceDoc.stringValue( "Job" ),
							application.getCaption( sourceDoc.documentLinkValue( "Occupation" ),
									false ) );

					cell =
							new Cell( application.getCaption( sourceDoc.documentLinkValue( "Employee" ),
									false ) );

					sheet.set( 4, yData, cell );

					jobEmployeeHT.put( sourceDoc.stringValue( "Job" ),
							application.getCaption( sourceDoc.documentLinkValue( "Employee" ),
									false ) );

					cell = new Cell( customer );

					sheet.set( 5, yData, cell );

					// Sums the invoiced hours of the lines, not the tracked hours.
					jobHoursSum += hourDouble;

					yData++;

					for( int trackingIndex = 0 ; trackingIndex < jobHours.getDocumentCount() ; trackingIndex++ ) {
						Document timeTracking = jobHours.getDocument( trackingIndex );

						TimeTracking ttUtil = new TimeTracking( timeTracking );

						// trackedTimes counts the periods of all tracking documents of the job.
						trackedTimes += ttUtil.getPeriodCount();

						// trackedHourDouble, reset for each line, adds the assessable time of
						// every period of every tracking document of the job.
						for( int periodIndex = 0 ; periodIndex < ttUtil.getPeriodCount() ; periodIndex++ ) {
							ttUtil.getPeriod( periodIndex );
							double assessableTime = ttUtil.getAssessableTime( periodIndex );
							trackedHourDouble += assessableTime;
						}
					}

					// Exact double comparison: when tracked and invoiced hours are equal, no
					// additionHT entry is made and the details show the raw period hours.
					if( trackedHourDouble != hourDouble ) {
						// The gap between invoiced and tracked hours is spread evenly over
						// trackedTimes, which counts each period of the tracking documents. For
						// example, 10 invoiced hours, 8 tracked hours and 2 documents with 3
						// periods each give trackedTimes 6 and an addition of 1/3 hour per period.
						addition = ( hourDouble - trackedHourDouble ) / (double) trackedTimes;
						Double d = new Double( addition );

						additionHT.put( sourceDoc.stringValue( "Job" ), d );
					}
				}
			}
		}

		// A total row is written only for a positive sum; with no job lines the data sheet keeps
		// only its header.
		if( jobHoursSum > 0 ) {
			cell = new Cell( application.getCaption( "Chart", "Total" ) );
			sheet.set( 0, yData, cell );

			cell = new Cell( jobHoursSum );
			cell.setProperty( "ALIGN", "RIGHT" );
			cell.setProperty( "PRECISION", "2" );
			cell.setProperty( "DURATION_FORMAT", InvoiceMZ_TimeSheet.durationDisplayStyle );
			sheet.set( 2, yData, cell );
		}

		/* Details */

		Sorting sorting = new Sorting( application );
		// allTrackings is sorted by Date, but the detail rows come out in the key order of
		// sortingMap below.
		sorting.sort( "Date", true );
		allTrackings.sort( sorting );

		double hoursSum = 0;
		sheet.selectWorksheet( "details" );

		Hashtable<SimpleCompoundComparable, Document> timeTrackingForPeriod =
				new Hashtable<SimpleCompoundComparable, Document>();
		Hashtable<SimpleCompoundComparable, Integer> indexForPeriod =
				new Hashtable<SimpleCompoundComparable, Integer>();

		// Keys combine a period's start and name, so the TreeMap fixes the detail row order.
		// Periods with a null start or name get no row. A later period with the same start and
		// name replaces the earlier one in all three maps.
		TreeMap<SimpleCompoundComparable, DependentTimePeriod> sortingMap =
				new TreeMap<SimpleCompoundComparable, DependentTimePeriod>();

		for( int i = 0 ; i < allTrackings.getDocumentCount() ; i++ ) {

			Document timeTracking = allTrackings.getDocument( i );
			TimeTracking util = new TimeTracking( timeTracking );

			for( int j = 0 ; j < util.getPeriodCount() ; j++ ) {
				DependentTimePeriod dtPeriod = util.getDependentPeriod( j );

				if( dtPeriod.getStart() != null ) {
					if( dtPeriod.getName() != null ) {
						SimpleCompoundComparable key =
								new SimpleCompoundComparable( dtPeriod.getStart(), dtPeriod.getName() );

						timeTrackingForPeriod.put( key, timeTracking );
						indexForPeriod.put( key, new Integer( j ) );
						sortingMap.put( key, dtPeriod );
					}
				}
			}
		}

		// Each key yields one row; the hours are the period's hours plus its job's addition, for
		// example 2.0 + 1/3 = 2.333.
		for( SimpleCompoundComparable key : sortingMap.keySet() ) {

			DependentTimePeriod period = sortingMap.get( key );
			Document tracking = timeTrackingForPeriod.get( key );

			String job = tracking.stringValue( "Job" );

			cell = new Cell( tracking.dateValue( "Date" ) );
			sheet.set( 0, yDetail, cell );

			double hours = period.getHours();

			// A job with no additionHT entry keeps its period hours unchanged.
			add = additionHT.get( job );

			if( add != null ) {
				hours += add.doubleValue();
			}

			String noteString = "";

			new TimeTracking( tracking );
			noteString = period.getNote();

			// The details total includes the additions, so it can differ from the sum of the
			// tracked hours.
			hoursSum += hours;
			cell = new Cell( hours );
			cell.setProperty( "ALIGN", "RIGHT" );
			cell.setProperty( "PRECISION", "2" );
			cell.setProperty( "DURATION_FORMAT", InvoiceMZ_TimeSheet.durationDisplayStyle );
			sheet.set( 1, yDetail, cell );

			cell = new Cell( project );
			sheet.set( 2, yDetail, cell );

			// The tracking's Job string is matched against the job numbers stored from the source
			// documents in the data pass.
			cell = new Cell( job + " " + jobDescHT.get( job ) );
			sheet.set( 3, yDetail, cell );

			cell = new Cell( jobOccupationHT.get( job ) );
			sheet.set( 4, yDetail, cell );

			cell = new Cell( jobEmployeeHT.get( job ) );
			sheet.set( 5, yDetail, cell );

			cell = new Cell( noteString );
			sheet.set( 6, yDetail, cell );

			yDetail++;
		}

		if( hoursSum > 0 ) {
			cell = new Cell( application.getCaption( "Chart", "Total" ) );
			sheet.set( 0, yDetail, cell );

			cell = new Cell( hoursSum );
			cell.setProperty( "ALIGN", "RIGHT" );
			cell.setProperty( "PRECISION", "2" );
			cell.setProperty( "DURATION_FORMAT", InvoiceMZ_TimeSheet.durationDisplayStyle );
			sheet.set( 1, yDetail, cell );
		}

		/* Positionen */
		sheet.selectWorksheet( "positions" );

		// Sorts the invoice lines in place by Description; this runs after the data pass, so the
		// data sheet keeps the original line order.
		sorting = new Sorting( application );
		sorting.sort( "Description", true );
		lines.sort( sorting );

		Document sourceDoc;

		double positionsSum = 0;
		double positionsSumAlt = 0;

		MoneyExchange moneyExchange =
				(MoneyExchange) application.getData( "MoneyExchange" );

		for( int lineIndex = 0 ; lineIndex < lines.getDocumentCount() ; lineIndex++ ) {

			Document line = lines.getDocument( lineIndex );

			sourceDoc = null;

			try {
				sourceDoc =
						application.getDocument( line.getValue( "Source" ).documentLinkValue() );
			} catch( DataNotFoundException ex ) {
				// ignore
			} catch( DatastoreException ex ) {
				application.handleException( ex );
			} catch( AccessException ex ) {
				application.handleException( ex );
			}

			// Unkosten, Gewährleistung
			String type = "";
			String desc = "";
			String number = "";
			double price1 = 0;
			double price2 = 0;

			if( sourceDoc != null ) {

				// Job lines are skipped here. Source types not listed below still get a row, with
				// an empty description and a price of 0.
				if( !sourceDoc.getType().equals( "Job" ) ) {
					type = application.getCaption( "Document", sourceDoc.getType() );
					// The Number column shows the line's Hours as text for every source type.
					number = line.stringValue( "Hours" );

					if( sourceDoc.getType().equals( "Receipt" ) ) {
						desc = sourceDoc.stringValue( "Description" );
						price1 = sourceDoc.doubleValue( "Amount" );
					} else if( sourceDoc.getType().equals( "DirectCost" ) ) {
						desc = sourceDoc.stringValue( "Description" );
						price1 = sourceDoc.doubleValue( "Amount" );
					} else if( sourceDoc.getType().equals( "Travel" ) ) {
						desc = sourceDoc.stringValue( "Purpose" ) + " "
								+ sourceDoc.stringValue( "Destination" );
						price1 = sourceDoc.doubleValue( "Sum" );
					} else if( sourceDoc.getType().equals( "Drive" ) ) {
						desc = sourceDoc.stringValue( "Purpose" ) + " "
								+ sourceDoc.stringValue( "Route" );
						price1 = sourceDoc.doubleValue( "Amount" );
					} else if( sourceDoc.getType().equals( "ForeignInvoiceLine" ) ) {
						desc = sourceDoc.stringValue( "Description" );
						price1 = sourceDoc.doubleValue( "AmountInternal" );
					} else if( sourceDoc.getType().equals( "ItemSheet" ) ) {
						desc = application.getCaption( sourceDoc.documentLinkValue( "Item" ), false );
						price1 = sourceDoc.doubleValue( "AmountTotal" );
					} else if( sourceDoc.getType().equals( "Item" ) ) {
						desc = sourceDoc.stringValue( "Description" );
						price1 = sourceDoc.doubleValue( "SellingPrice" );
					} else if( sourceDoc.getType().equals( "Budget" ) ) {
						desc = sourceDoc.stringValue( "Description" );
						price1 = sourceDoc.doubleValue( "BudgetExtern" );
					} else if( sourceDoc.getType().equals( "ResourceUsage" ) ) {
						desc = sourceDoc.stringValue( "Description" );
						// ResourceUsage and Contract take their price from the invoice line rather
						// than from the source document.
						price1 = line.doubleValue( "AmountExternal" );
					} else if( sourceDoc.getType().equals( "Contract" ) ) {
						desc = sourceDoc.stringValue( "Description" );
						price1 = line.doubleValue( "AmountExternal" );
					}

					positionsSum += price1;

					// Converts at the current date; on NoExchangeRateException price2 stays 0, so
					// the row shows 0.00 and adds nothing to positionsSumAlt.
					if( secondCurrency ) {
						try {
							price2 =
									moneyExchange.convert( price1,
											fromCurrency,
											toCurrency,
											new DateTime() );
						} catch( NoExchangeRateException ex ) {
							// ignore
						}

						positionsSumAlt += price2;
						cell = new Cell( StringUtils.printPrecision( price2, 2 ) );
						cell.setProperty( "ALIGN", "RIGHT" );
						sheet.set( 4, yPos, cell );
					}

					cell = new Cell( type );
					sheet.set( 0, yPos, cell );

					cell = new Cell( desc );
					sheet.set( 1, yPos, cell );

					cell = new Cell( number );
					sheet.set( 2, yPos, cell );

					cell = new Cell( StringUtils.printPrecision( price1, 2 ) );
					cell.setProperty( "ALIGN", "RIGHT" );
					sheet.set( 3, yPos, cell );

					yPos++;
				}
			} else {
				// A line without a resolvable source is listed from its own Hours, Description and
				// AmountExternal, with a blank type.
				type = " ";
				number = line.stringValue( "Hours" );
				desc = line.stringValue( "Description" );
				price1 = line.doubleValue( "AmountExternal" );

				positionsSum += price1;

				cell = new Cell( type );
				sheet.set( 0, yPos, cell );

				cell = new Cell( desc );
				sheet.set( 1, yPos, cell );

				cell = new Cell( number );
				sheet.set( 2, yPos, cell );

				cell = new Cell( StringUtils.printPrecision( price1, 2 ) );
				cell.setProperty( "ALIGN", "RIGHT" );
				sheet.set( 3, yPos, cell );

				yPos++;
			}
		}

		// The total row, including the converted total, appears only when the primary sum is
		// positive.
		if( positionsSum > 0 ) {
			cell = new Cell( application.getCaption( "Chart", "Total" ) );
			sheet.set( 0, yPos, cell );

			cell = new Cell( StringUtils.printPrecision( positionsSum, 2 ) );
			cell.setProperty( "ALIGN", "RIGHT" );
			sheet.set( 3, yPos, cell );

			if( secondCurrency ) {
				cell = new Cell( StringUtils.printPrecision( positionsSumAlt, 2 ) );
				cell.setProperty( "ALIGN", "RIGHT" );
				sheet.set( 4, yPos, cell );
			}
		}

		// Generate Files

		String printFileName = projectile.getSystemDocument().stringValue( "InvoicePath" );
		String printURL = ( (ServletApplication) application ).getServletURL() + "File";

		// mkdirs creates the InvoicePath directory if needed; the file name is always
		// TimeSheet.rtf, so each run overwrites the previous file.
		java.io.File printFile = new java.io.File( printFileName );
		printFile.mkdirs();

		printFileName += File.separator + "TimeSheet.rtf";

		// A failure to open the file is reported and no file content is written; close runs even
		// if createRTF throws.
		try {
			java.io.FileOutputStream out = new java.io.FileOutputStream( printFileName );

			try {
				this.createRTF(sheet, out, 8);
			} finally {
				out.close();
			}
		} catch( java.io.IOException ex ) {
			application.handleException( ex );
		}

		String purpose = application.getCaption( "Application", "TimeSheet" );

		// The download view offers TimeSheet.rtf from the "$invoices/" fileset in a view targeted
		// at "_new".
		DownloadableFileset fileset =
				new DownloadableFileset( "$invoices/", (ServletApplication) application, false );

		fileset.add( "TimeSheet.rtf" );

		FilesetView filesetView = new FilesetView( (ServletApplication) application,
				purpose,
				fileset,
				"_new" );

		try {
			application.show( filesetView );
		} catch( ApplicationException ex ) {
			application.handleException( ex );
		}
	}

	/**
	 * Binds an RTF writer to out, opens rtf_pdfDocument, fills it and closes it; any exception is
	 * only logged, so a partial file may remain and out is left for the caller to close.
	 */
	public void createRTF( SpreadSheet sheet,FileOutputStream out, int fontSize )
	{
		try {
			rtf_pdfDocument = new com.lowagie.text.Document( com.lowagie.text.PageSize.A4 );
			com.lowagie.text.rtf.RtfWriter.getInstance( rtf_pdfDocument, out );

			rtf_pdfDocument.open();

			createRTF_PDF( sheet, fontSize );


			rtf_pdfDocument.close();
		} catch( Exception ex ) {
			application.log( ex );
		}
	}

	/**
	 * Title and worksheet sections in fixed order; with fontsize 8, titles use 16 and section
	 * headings (int)(8 * 1.5) = 12.
	 */
	public void createRTF_PDF(SpreadSheet sheet, int fontsize )
	{
		Application application = document.getApplication();
		Projectile projectile = (Projectile) application.getData( "Projectile" );

		// When DeliveryNoteDate is present, the title number replaces the first character of
		// Invoice with "S", e.g. "R1234" gives "S1234"; this needs Invoice to have at least one
		// character.
		if ( document.hasValue( "DeliveryNoteDate" ) )
		{
		   String key = document.stringValue( "Invoice" );
		   String deliveryKey = "S" + key.substring( 1 );

		   this.addTextLineToRTF_PDF( "Stundenprotokoll " + deliveryKey, fontsize * 2, "BOLD" );
		}
		else
		   this.addTextLineToRTF_PDF( application.getCaption( "Document", "InvoiceHeader" ) + " " + document.stringValue( "Invoice" ), fontsize * 2, "BOLD" );

		// An empty bold paragraph serves as vertical spacing.
		addTextLineToRTF_PDF("", fontsize*2, "BOLD");

		//Daten
		this.addTextLineToRTF_PDF( application.getCaption("Chart", "Sum proofs"), (int)(fontsize*1.5), "BOLD");
		sheet.selectWorksheet( "data" );
		this.addWorkSheetToRTF_PDF(sheet, fontsize, true);
		// The net amount comes from the invoice's InvoiceAmount in the default currency with two
		// decimals, not from the sheet totals.
		String currency = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
		String amountStatement = StringUtils.printPrecision( document.doubleValue( "InvoiceAmount" ), 2 ) +" " + currency;
		this.addTextLineToRTF_PDF(application.getCaption("Chart", "NetAmount") + ": " + amountStatement, (int)(fontsize*1.5), "BOLD");

		addTextLineToRTF_PDF("", fontsize*2, "BOLD");

		//Details
		this.addTextLineToRTF_PDF( application.getCaption("Chart", "Single proofs"), (int)(fontsize*1.5), "BOLD");
		sheet.selectWorksheet( "details" );
		this.addWorkSheetToRTF_PDF(sheet, fontsize, true);

	  	 //Positionen
		this.addTextLineToRTF_PDF(application.getCaption("Chart", "Positions"), (int)(fontsize*1.5), "BOLD");
		sheet.selectWorksheet( "positions" );
		this.addWorkSheetToRTF_PDF(sheet, fontsize, true);

		this.addTextLineToRTF_PDF("", fontsize, null);
	}

	/**
	 * Matches BOLD, ITALIC or UNDERLINE ignoring case; null or any other value gives normal style.
	 */
	protected void addTextLineToRTF_PDF(String text, int fontSize, String fontStyle)
	{
		String style = "normal";

		if (fontStyle != null)
		{   if (fontStyle.toUpperCase().equals("BOLD")) style = "bold";
		if (fontStyle.toUpperCase().equals("ITALIC")) style = "italic";
		if (fontStyle.toUpperCase().equals("UNDERLINE")) style = "underline";
		}

		// Takes the default paragraph font, then sets its size and style.
		com.lowagie.text.Font font = new com.lowagie.text.Paragraph("").font();
		font.setSize(fontSize);
		font.setStyle(style);


		try {
			rtf_pdfDocument.add(new com.lowagie.text.Paragraph(text, font ));

		}catch( com.lowagie.text.DocumentException ex ){
			application.log( ex );

		}
	}

	/**
	 * Appends the currently selected worksheet as a table; setHeader is passed through to the
	 * sheet.
	 */
	protected void addWorkSheetToRTF_PDF(SpreadSheet sheet, int fontSize, boolean setHeader)
	{
		sheet.addToRTF_PDF(rtf_pdfDocument, fontSize, setHeader);
	}

}
