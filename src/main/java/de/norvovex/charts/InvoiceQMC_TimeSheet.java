/*
 * Builds an invoice's proof-of-hours sheet: it fills three worksheets of one SpreadSheet ("data"
 * for invoiced job lines, "details" for the matching TimeTracking entries, "drives" for drive
 * lines), writes them as an RTF file into the system's invoice path and shows that file for
 * download. timeSheet must run first, because it sets the document field that createRTF_PDF reads
 * for the title and invoice data. createRTF then opens the shared iTextDocument that
 * addTextLineToRTF_PDF and addWorkSheetToRTF_PDF write into. When a job's tracked time is below
 * its invoiced hours, the shortfall is spread evenly over that job's tracking entries, raising the
 * detail rows toward the invoiced figure.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.rtf.RtfWriter;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class InvoiceQMC_TimeSheet {

	/**
	 * Used by createRTF and addTextLineToRTF_PDF for logging; timeSheet uses its own application
	 * parameter instead.
	 */
	protected Application application;
	/**
	 * Null until createRTF opens it; the add methods write into whatever document is currently
	 * open here.
	 */
	protected Document iTextDocument;
	/**
	 * Invoice header document, set by timeSheet and read later by createRTF_PDF.
	 */
	protected com.infodesire.v20.document.Document document;


	public InvoiceQMC_TimeSheet ( Application application ) {

		this.application = application;

	}


	/**
	 * Works in passes: headers for the three worksheets, then invoice lines whose source is a Job,
	 * then the collected trackings, then lines whose source is a Drive. Each pass ends with a
	 * total row, and the sheet is then exported to RTF and offered through a FilesetView. Lookup,
	 * IO and show failures are passed to application.handleException rather than thrown.
	 */
	public void timeSheet( com.infodesire.v20.document.Document document, Projectile projectile, Application application) throws ApplicationException {

		this.document = document;
		SpreadSheet sheet = new SpreadSheet();

		// create the data area
		sheet.createWorksheet("data");
		sheet.selectWorksheet("data");
		sheet.setWorksheetProperty("BORDER", "1");

		// Next free row in the data, details and drives worksheets; each starts at 1 because row 0
		// of every worksheet holds the column headers.
		int yData = 1;
		int yDetail = 1;
		int yPos = 1;
		String property = "#8bc5c5";
		Cell columnName = new Cell(application.getCaption("Document", "Project"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(0, 0, columnName);

		columnName = new Cell(application.getCaption("Document", "Job"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(1, 0, columnName);

		columnName = new Cell(application.getCaption("Chart", "Hours"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(2, 0, columnName);

		columnName = new Cell(application.getCaption("Document", "Occupation"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(3, 0, columnName);

		columnName = new Cell(application.getCaption("Document", "Employee"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(4, 0, columnName);

		columnName = new Cell(application.getCaption("Document", "Customer"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(5, 0, columnName);

		// create the details area
		sheet.createWorksheet("details");
		sheet.selectWorksheet("details");
		sheet.setWorksheetProperty("BORDER", "1");

		columnName = new Cell(application.getCaption("Date"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(0, 0, columnName);

		columnName = new Cell(application.getCaption("Chart", "Hours"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(1, 0, columnName);

		columnName = new Cell(application.getCaption("Document", "Project"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(2, 0, columnName);

		columnName = new Cell(application.getCaption("Document", "Job"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(3, 0, columnName);

		columnName = new Cell(application.getCaption("Document", "Occupation"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(4, 0, columnName);

		columnName = new Cell(application.getCaption("Document", "Employee"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(5, 0, columnName);

		columnName = new Cell(application.getCaption("Document", "Note"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(6, 0, columnName);

		// create the drives area
		sheet.createWorksheet("drives");
		sheet.selectWorksheet("drives");
		sheet.setWorksheetProperty("BORDER", "1");

		columnName = new Cell(application.getCaption("Document", "Date"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(0, 0, columnName);

		columnName = new Cell(application.getCaption("Document", "Employee"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(1, 0, columnName);

		columnName = new Cell(application.getCaption("Chart", "Destination"));
		columnName.setProperty("BGCOLOR", property);
		sheet.set(2, 0, columnName);

		columnName = new Cell(application.getCaption("Chart", "Kilometer"));
		// Only this header is right-aligned, matching the right-aligned distance values below it.
		columnName.setProperty("ALIGN", "RIGHT");
		columnName.setProperty("BGCOLOR", property);
		sheet.set(3, 0, columnName);

		InvoiceHeader invUtil = new InvoiceHeader(document);
		String project = application.getCaption(document.documentLinkValue("Project"), false);
		String customer = "";
		Project projectUtil = projectile.createProject(invUtil.getProjectDocument());
		com.infodesire.v20.document.Document customerDoc = null;
		customerDoc = projectUtil.getCustomer();
		if (customerDoc  != null) {
			// Contact number plus a space, when set, is put in front of Customer1; for example
			// number 1001 and name "Smith" give "1001 Smith", and a null number gives just
			// "Smith".
			customer = ( customerDoc.getValue("ContactNumber").isNull() ? "" : customerDoc.stringValue("ContactNumber") + " " ) + customerDoc.stringValue("Customer1");
		}

		CollectionDocument lines = invUtil.getLines();

		// Collects the TimeTracking entries of every job line, so that all of them can be sorted
		// by date together for the details worksheet.
		CollectionDocument allTrackings = new CollectionDocumentImpl(application, " ");
		// Keyed by the job's Job string: per-entry extra hours, description, occupation caption
		// and employee caption. The details pass only has the tracking's Job value, so it reads
		// these maps to fill its columns.
		Hashtable additionHT = new Hashtable();
		Hashtable jobDescHT = new Hashtable();
		Hashtable jobOccupationHT = new Hashtable();
		Hashtable jobEmployeeHT = new Hashtable();
		double trackedHourDouble = 0;
		double hourDouble = 0;
		double addition = 0;
		int trackedTimes = 0;
		double jobHoursSum = 0;


		sheet.selectWorksheet("data");

		for ( int lineIndex = 0; lineIndex < lines.getDocumentCount(); lineIndex++ ) {

			com.infodesire.v20.document.Document line = lines.getDocument(lineIndex);

			// Invoiced hours of the line, rounded to two decimals before they are compared with
			// the tracked time and summed.
			hourDouble = line.doubleValue("Hours");
			Value v = new Value(hourDouble);
			v.round(2);
			hourDouble = v.doubleValue();
			// Reset for each line, so that a line with no Job source leaves no values from the
			// line before it.
			trackedHourDouble = 0;
			addition = 0;
			trackedTimes = 0;

			com.infodesire.v20.document.Document sourceDoc = null;

			// A missing source document is skipped quietly; other datastore or access errors are
			// reported, and in every failing case sourceDoc stays null, so the line is left out.
			try {
				sourceDoc = application.getDocument( line.getValue("Source").documentLinkValue() );
			} catch ( DataNotFoundException dnfex ) {
				// Ignore - do nothing.
			} catch ( DatastoreException dsex ) {
				application.handleException( dsex );
			} catch ( AccessException aex ) {
				application.handleException( aex );
			}

			if (sourceDoc != null) {
				if (sourceDoc.getType().equals("Job")) {

					Query query = new Query();
					query.setDocumentType("TimeTracking");
					// Selects the job's TimeTracking entries; the date expressions below narrow
					// them to the invoice's DateBegin/DateEnd range.
					query.addQueryExpression(new QueryExpression("Job", (byte) 0, sourceDoc.getValue("Job")));

					DateTime start = null;
					DateTime end = null;

					// A bound is used only if the field exists and is non-null, so either end of
					// the range may stay open.
					if (document.hasValue("DateBegin") && !document.getValue("DateBegin").isNull()) {
						start = document.dateValue("DateBegin");
					}

					if (document.hasValue("DateEnd") && !document.getValue("DateEnd").isNull()) {
						end = document.dateValue("DateEnd");
					}

					if (start != null) {
						query.addQueryExpression(new QueryExpression("Date", (byte) 5, new Value(start)));
					}

					if (end != null) {
						query.addQueryExpression(new QueryExpression("Date", (byte) 3, new Value(end)));
					}

					CollectionDocument jobHours = application.performQuery(query);

					allTrackings.add(jobHours, false);

					trackedTimes = jobHours.getDocumentCount();

					Cell projectName = new Cell(project);
					sheet.set( 0, yData, projectName );

					Cell jobName = new Cell(sourceDoc.stringValue("Job") + " " + sourceDoc.stringValue("Description"));
					sheet.set( 1, yData, jobName );

					// A later line with the same Job string overwrites the values stored here.
					jobDescHT.put(sourceDoc.stringValue("Job"), sourceDoc.stringValue("Description"));

					Cell time = new Cell(hourDouble);
					time.setProperty("PRECISION", "2");
					time.setProperty("ALIGN", "RIGHT");
					sheet.set( 2, yData, time );

					Cell occupationName = new Cell(application.getCaption(sourceDoc.documentLinkValue("Occupation"), false));
					sheet.set( 3, yData, occupationName);

					jobOccupationHT.put(sourceDoc.stringValue("Job"), application.getCaption(sourceDoc.documentLinkValue("Occupation"), false));

					Cell employeeName = new Cell(application.getCaption( sourceDoc.documentLinkValue("Employee"), false ));
					sheet.set( 4, yData, employeeName );

					jobEmployeeHT.put(sourceDoc.stringValue("Job"), application.getCaption( sourceDoc.documentLinkValue("Employee"), false ));

					Cell customerName = new Cell(customer);
					sheet.set( 5, yData, customerName);

					// Sums the invoiced hours of the lines, not the tracked time; this becomes the
					// data total.
					jobHoursSum += hourDouble;
					yData += 1;

					for ( int trackingIndex = 0; trackingIndex < jobHours.getDocumentCount(); trackingIndex++ ) {
					
						trackedHourDouble += jobHours.getDocument(trackingIndex).doubleValue("Time");
					}
				
					// Example: 10 invoiced hours against 8 tracked hours in 4 entries gives 0.5
					// extra per entry, so the detail rows add up to 10. If tracked time meets or
					// exceeds the invoice, no entry is stored and the detail rows show the tracked
					// time unchanged.
					if (trackedHourDouble < hourDouble) {
					
						addition = (hourDouble - trackedHourDouble) / (double) trackedTimes;
						Double additionValue = new Double(addition);
						additionHT.put(sourceDoc.stringValue("Job"), additionValue);
					}
				}
			}
		} // end for

		// The total row goes in the first row after the last job line, and only when some hours
		// were invoiced.
		if (jobHoursSum > 0) {

			Cell cell = new Cell(application.getCaption("Chart", "Total"));
			sheet.set(0, yData, cell);

			Cell sum = new Cell(jobHoursSum);
			sum.setProperty("ALIGN", "RIGHT");
			sum.setProperty("PRECISION", "2");
			sheet.set(2, yData, sum);
		}

		// Trackings from different jobs are merged into one date-ordered list instead of being
		// grouped by job.
		Sorting sorting = new Sorting(application);
		sorting.sort("Date", true);
		allTrackings.sort(sorting);

		double hoursSum = 0;

		sheet.selectWorksheet("details");

		for (int trackingIndex = 0; trackingIndex < allTrackings.getDocumentCount(); trackingIndex++) {

			com.infodesire.v20.document.Document tracking = allTrackings.getDocument(trackingIndex);
			String job = tracking.stringValue("Job");
			Cell trackDate = new Cell(tracking.dateValue("Date"));
			sheet.set( 0, yDetail, trackDate );

			double hours = tracking.doubleValue("Time");
			// Null when the job needed no top-up.
			Double add = (Double) additionHT.get(job);

			if (add != null) {
				hours += add.doubleValue();
			}

			String noteString = "";

			if (tracking.hasValue("Note") && !tracking.getValue("Note").isNull()) {
				noteString = tracking.stringValue("Note");
			}

			// Rounding happens after the top-up, so each cell and hoursSum use the rounded value.
			// The details total may therefore differ from the invoiced total by a few hundredths.
			Value v = new Value(hours);
			v.round(2);
			hours = v.doubleValue();

			hoursSum += hours;
			Cell time = new Cell(hours);
			time.setProperty("ALIGN", "RIGHT");
			time.setProperty("PRECISION", "2");
			sheet.set( 1, yDetail, time );

			Cell projectName = new Cell(project);
			sheet.set( 2, yDetail, projectName );

			// Every tracking came from a job line that filled these maps, so its job has an entry
			// here.
			Cell jobName = new Cell(job + " " + jobDescHT.get(job));
			sheet.set( 3, yDetail, jobName );

			Cell occupationName = new Cell((String)jobOccupationHT.get(job));
			sheet.set( 4, yDetail, occupationName);

			Cell employeeName = new Cell((String)jobEmployeeHT.get(job));
			sheet.set( 5, yDetail, employeeName );

			Cell note = new Cell(noteString);
			sheet.set(6, yDetail, note);
			yDetail += 1;
		}

		if (hoursSum > 0) {

			Cell cell = new Cell(application.getCaption("Chart", "Total"));
			sheet.set(0, yDetail, cell);

			Cell sum = new Cell(hoursSum);
			sum.setProperty("ALIGN", "RIGHT");
			sum.setProperty("PRECISION", "2");
			sheet.set(1, yDetail, sum);
		}

		sheet.selectWorksheet("drives");

		// The drives worksheet lists drive lines in Description order. The sort is applied to the
		// invoice's lines collection itself.
		sorting = new Sorting(application);
		sorting.sort("Description", true);
		lines.sort(sorting);

		double positionsSum = 0;
		double distanceSum = 0;

		for ( int lineIndex = 0; lineIndex < lines.getDocumentCount(); lineIndex++ ) {

			com.infodesire.v20.document.Document line = lines.getDocument(lineIndex);

			com.infodesire.v20.document.Document sourceDoc = null;

			try {
				sourceDoc = application.getDocument( line.getValue("Source").documentLinkValue() );
			} catch ( DataNotFoundException dnfex ) {
				// Ignore - do nothing.
			} catch ( DatastoreException dsex ) {
				application.handleException( dsex );
			} catch ( AccessException aex ) {
				application.handleException( aex );
			}

			// Defaults mean that null fields on a drive show as empty text or as 0.
			String driveDate = "";
			String desc = "";
			String employee = "";
			double distance = 0;
			double price1 = 0;

			if (sourceDoc != null) {

				if (sourceDoc.getType().equals("Drive")) {

					if (!sourceDoc.getValue("DriveBegin").isNull()) {
						driveDate = sourceDoc.dateValue("DriveBegin").getDateString();
					}

					if (!sourceDoc.getValue("Employee").isNull()) {
						employee = application.getCaption(sourceDoc.documentLinkValue("Employee") ,false);
					}

					if (!sourceDoc.getValue("Purpose").isNull()) {
						desc = sourceDoc.stringValue("Purpose");
					}

					if (!sourceDoc.getValue("Route").isNull()) {
						// When Purpose is null, the text starts with a space before the route.
						desc =  desc + " " + sourceDoc.stringValue("Route");
					}

					if (!sourceDoc.getValue("Distance").isNull()) {
						distance = sourceDoc.doubleValue("Distance");
					}

					// The amount is read without a null check. It only feeds positionsSum, which
					// decides whether the total row is written.
					price1 = sourceDoc.doubleValue("Amount");

					Cell date = new Cell(driveDate);
					sheet.set( 0, yPos, date );

					Cell emp = new Cell(employee);
					sheet.set( 1, yPos, emp );

					Cell cell = new Cell(desc);
					sheet.set(2, yPos, cell);

					Cell dist = new Cell(distance);
					dist.setProperty("ALIGN", "RIGHT");
					dist.setProperty("PRECISION", "2");
					sheet.set(3, yPos, dist);

					positionsSum += price1;
					distanceSum += distance;

					yPos += 1;
				}
			}
		} // end for

		// The total row shows the distance sum, but it appears only when the drive amounts add up
		// to more than zero.
		if (positionsSum > 0) {

			Cell totalLabel = new Cell(application.getCaption("Chart", "Total"));
			sheet.set(0, yPos, totalLabel);

			Cell totalDistance = new Cell(distanceSum);
			totalDistance.setProperty("ALIGN", "RIGHT");
			totalDistance.setProperty("PRECISION", "2");
			sheet.set(3, yPos, totalDistance);
		}

		// Directory taken from the system document's InvoicePath and created if needed. The file
		// is always named TimeSheet.rtf, so each run overwrites the previous sheet.
		String printFileName = projectile.getSystemDocument().stringValue("InvoicePath");

		String printURL = ((ServletApplication)application).getServletURL() + "File";

		File printDir = new File(printFileName);
		printDir.mkdirs();
		printFileName = printFileName + File.separator + "TimeSheet.rtf";

		try {
			FileOutputStream out = new FileOutputStream(printFileName);
			// Fonts are 8 points; createRTF_PDF uses larger multiples of this size for titles and
			// headings.
			this.createRTF(sheet, out, 8);
			out.close();
		} catch (IOException ioex ) {
			application.handleException(ioex);
		}
		
		String purpose = application.getCaption("Chart", "Proof of Hours Spent");
		// The fileset names the same TimeSheet.rtf written above, so the view offers the freshly
		// written file.
		DownloadableFileset fileset = new DownloadableFileset("$invoices/", (ServletApplication)application, false);
		fileset.add("TimeSheet.rtf");
		FilesetView filesetView = new FilesetView((ServletApplication)application, purpose, fileset, "_new");
		try {
			application.show(filesetView);
		} catch ( ApplicationException ex ) {
			application.handleException(ex);
		}
	}


	/**
	 * Creates an A4 iText document bound to out through RtfWriter, fills it through createRTF_PDF
	 * and closes it, which finishes the RTF output. Any exception is only logged, so the caller
	 * gets no sign of failure and may be left with a partial file. Closing the stream is the
	 * caller's job.
	 */
	public void createRTF(SpreadSheet sheet, FileOutputStream out, int fontSize) {

		try {

			// step 1: creation of a document-object
			iTextDocument = new Document(PageSize.A4);
			// step 2: creation of the RtfWriter
			RtfWriter.getInstance(iTextDocument, out);
			// step 3: open the document
			iTextDocument.open();
			// step 4: add content to the document
			this.createRTF_PDF(sheet, fontSize);
			// step 5: close the document
			iTextDocument.close();
		} catch (Exception de) {
			application.log(de);
		}

	}


	/**
	 * Writes the title, a blank line and then the data and details worksheets, each under a
	 * heading. The drives worksheet is added only if it holds drive rows. When the invoice has a
	 * DeliveryNoteDate field, the title uses the invoice key with its first character replaced by
	 * "S", e.g. "R1234" becomes "S1234". The key must therefore be non-empty, or substring(1)
	 * throws. Needs document set by timeSheet and iTextDocument opened by createRTF.
	 */
	public void createRTF_PDF(SpreadSheet sheet, int fontsize) {

		Application application = document.getApplication();
		Projectile projectile = (Projectile) application.getData("Projectile");
		if ( document.hasValue( "DeliveryNoteDate" ) ) {
			String key = document.stringValue("Invoice");
			String deliveryKey = "S" + key.substring(1);
			addTextLineToRTF_PDF("Stundenprotokoll " + deliveryKey, fontsize * 2, "BOLD");
		} else {
			addTextLineToRTF_PDF(application.getCaption("Document", "InvoiceHeader") + " " + document.stringValue("Invoice"),
					fontsize * 2, "BOLD");
		}
		addTextLineToRTF_PDF("", fontsize * 2, "BOLD");
		addTextLineToRTF_PDF(application.getCaption("Chart", "Sum proofs"), (int) (fontsize * 1.5), "BOLD");
		sheet.selectWorksheet("data");
		addWorkSheetToRTF_PDF(sheet, fontsize, true);

		String currency = projectile.getDefaultCurrency().stringValue("PrintConstant");

		String amount = StringUtils.printPrecision(document.doubleValue("InvoiceAmount"), 2) + " " + currency;
		addTextLineToRTF_PDF(application.getCaption("Chart", "Single proofs"), (int) (fontsize * 1.5), "BOLD");
		sheet.selectWorksheet("details");
		addWorkSheetToRTF_PDF(sheet, fontsize, true);

		sheet.selectWorksheet("drives");
		// Row 0 always holds the header, so the drives heading and table are added only when
		// getMaxY is above 1.
		int row = sheet.getMaxY();
		if (row > 1) {
			addTextLineToRTF_PDF(application.getCaption("Chart", "Drives"), (int) (fontsize * 1.5), "BOLD");
			addWorkSheetToRTF_PDF(sheet, fontsize, true);
		}

		addTextLineToRTF_PDF("", fontsize, null);
	}


	/**
	 * Matches the style name without regard to case, so "bold" and "BOLD" both work; null or any
	 * other name gives normal. The font starts as a new Paragraph's default font, then gets the
	 * given size.
	 */
	protected void addTextLineToRTF_PDF(String text, int fontSize, String fontStyle) {

		String style = "normal";

		if (fontStyle != null) {

			if (fontStyle.toUpperCase().equals("BOLD")) {
				style = "bold";
			}

			if (fontStyle.toUpperCase().equals("ITALIC")) {
				style = "italic";
			}

			if (fontStyle.toUpperCase().equals("UNDERLINE")) {
				style = "underline";
			}
		}

		Font font = new Paragraph("").font();
		font.setSize(fontSize);
		font.setStyle(style);

		try {
			// A failed add is logged and that line is left out of the document.
			iTextDocument.add(new Paragraph(text, font));
		} catch ( DocumentException ex ) {
			application.log(ex);
		}
	}


	/**
	 * Requires iTextDocument to be open, that is, a call from within createRTF; the sheet adds its
	 * currently selected worksheet.
	 */
	protected void addWorkSheetToRTF_PDF(SpreadSheet sheet, int fontSize, boolean setHeader) {

		sheet.addToRTF_PDF(iTextDocument, fontSize, setHeader);
	}
}
