/*
 * Builds a travel cost sheet for an invoice and writes it as an RTF table. costSheet walks the
 * invoice lines and keeps only those whose source is a Travel document. For each one it sums
 * catering, receipts and drives per employee into employeeMap, scaled by the share of the travel
 * assigned to the invoice's project. It also adds the invoiced line amounts into
 * originalTravelSum, then passes employeeMap to createRTF. createRTF reads the document and
 * originalTravelSum fields that costSheet set, so costSheet must run first on the same instance.
 */
package de.norvovex.charts.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.FormatterException;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.token.Text;
import com.infodesire.v20.format.writer.IOWriter;
import com.infodesire.v20.format.writer.itext.RtfWriter;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;

import de.norvovex.project.Drive;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeMap;

public class InvoiceSicnum_CostSheet {

	/**
	 * Used by createRTF for captions and error handling; set in the constructor, while costSheet
	 * works with its own app parameter.
	 */
	protected Application application;
	/** The document on which this chart is shown */
	protected Document document;

	/**
	 * Maps each employee display name to a TreeMap from category keys "0" to "5" to Double
	 * amounts; TreeMap ordering gives the employee columns in natural String order in both
	 * outputs.
	 */
	protected TreeMap employeeMap;

	/**
	 * Cost categories; the cost maps use the same numbers as String keys, and the RTF rows follow
	 * this order. Categories 0 to 4 hold gross amounts, while NET collects net amounts.
	 */
	protected static final int CATERING = 0;
	protected static final int ACCOMODATION = 1;
	protected static final int DRIVE_COST = 2;
	protected static final int DISTANCE_FLATRATE = 3;
	protected static final int MISCELLANEOUS = 4;
	protected static final int NET = 5;

	public InvoiceSicnum_CostSheet(Application app) {
		application = app;
	}

	/**
	 * Sum of AmountExternal over the Travel lines seen by costSheet; createRTF prints it as the
	 * net total whenever the computed net total differs.
	 */
	private double originalTravelSum = 0.0;
	/**
	 * Two-decimal pattern used by writeCell for numeric cells, e.g. 9.5 prints as 9.50.
	 */
	private static NumberFormat numberFormat = new DecimalFormat("0.00");  
	
	public void costSheet(Document doc, Projectile pro, Application app)
			throws ApplicationException {
		// Stored for createRTF, which reads the period dates and customer from it.
		document = doc;
		SpreadSheet spreadSheet = new SpreadSheet();

		employeeMap = new TreeMap();

		InvoiceHeader invUtil = new InvoiceHeader(doc);
		app.getCaption(doc.documentLinkValue("Project"), false);

		Project proUtil = pro.createProject(invUtil.getProjectDocument());

		String concernName = "";
		Document concernDoc = null;
		concernDoc = proUtil.getCustomer();

		if (concernDoc != null) {
			concernName = concernDoc.stringValue("Customer1");
		}

		InvoiceHeader.getVatAmount(doc);

		CollectionDocument lines = invUtil.getLines();
		
		// A source that cannot be found leaves source null, so the line is skipped without a
		// message.
		for (int lineIndex = 0; lineIndex < lines.getDocumentCount(); lineIndex++) {
			Document line = lines.getDocument(lineIndex);
			Document source = null;

			try {
				source = app.getDocument(line.getValue("Source")
						.documentLinkValue());
			} catch (DataNotFoundException dnfe) {
			} catch (DatastoreException dse) {
				app.handleException(dse);
			} catch (AccessException dse) {
				app.handleException(dse);
			}

			if (source != null && source.getType().equals("Travel")) {

				// Taken directly from the invoice line, independent of the receipt-based totals
				// built below.
				this.originalTravelSum += line.doubleValue("AmountExternal");
				
				TreeMap costMap = new TreeMap();
				String employeeName = "";
				DocumentLink employeeLink = null;

				Document employee = null;

				// The name becomes an initial plus surname: a first name longer than two
				// characters is cut to its first letter and followed by ". ". Travels without a
				// readable employee fall under the empty name and share one column.
				if (!source.getValue("Employee").isNull()) {
					employeeLink = source.documentLinkValue("Employee");
					employeeLink.setAccessControl(false);

					try {
						employee = app.getDocument(employeeLink);

					} catch (com.infodesire.v20.access.AccessException e) {
					} catch (com.infodesire.v20.datastore.DatastoreException e) {
						app.log(e);
					}

					if (employee != null) {
						if (!employee.getValue("FirstName").isNull()) {
							String firstName = employee.stringValue("FirstName");
							if (firstName.length() > 2) {
								firstName = firstName.substring(0, 1);
							}
							employeeName = firstName + ". ";
						}

						if (!employee.getValue("Name").isNull()) {
							employeeName = employeeName
									+ employee.stringValue("Name");
						}
					}

				}

				// Reuse the accumulated map for a known employee; otherwise start all six
				// categories at zero, which createRTF relies on because it maps the n-th key to
				// matrix row n.
				if (this.employeeMap.containsKey(employeeName)) {
					costMap = (TreeMap) (this.employeeMap.get(employeeName));
				} else {
					costMap.put("0", new Double(0.0));
					costMap.put("1", new Double(0.0));
					costMap.put("2", new Double(0.0));
					costMap.put("3", new Double(0.0));
					costMap.put("4", new Double(0.0));
					costMap.put("5", new Double(0.0));
				}

				// Share of this travel billed to the invoice's project, taken from the first
				// matching TravelProjectPart, e.g. Percentage 40 gives 0.4. With no part or no
				// percentage, the whole travel (1.0) is charged.
				double percentage = 1.0;
				Query pQuery = new Query();
				pQuery.setAccessControl(false);
				pQuery.setDocumentType("TravelProjectPart");
				pQuery.add(Query.exp("Travel", "=", new Value(new DocumentLink(
						source))));
				pQuery.add(Query.exp("Project", "=", doc.getValue("Project")));

				CollectionDocument pParts = app.performQuery(pQuery);

				if (pParts.getDocumentCount() > 0) {
					Document part = pParts.getDocument(0);

					if (!part.getValue("Percentage").isNull()) {
						percentage = part.doubleValue("Percentage") / 100.0;
					}
				}

				double catering = 0.0;
				double amount = 0.0;

				if (costMap.containsKey("0")) {
					catering = ((Double) (costMap.get("0"))).doubleValue();
				}

				// Catering is rounded after scaling and added to both CATERING and NET, so it
				// counts the same in gross and net; e.g. 48.00 at 0.5 adds 24.00 to each. amount
				// stays 0 when no catering is recorded.
				if (!source.getValue("CateringExpenses").isNull()) {
					amount = source.doubleValue("CateringExpenses");
					amount = amount * percentage;
					amount = this.round(amount);
					catering += amount;
				}

				costMap.put("0", new Double(catering));

				double net = 0.0;
				if (costMap.containsKey("5")) {
					net = ((Double) (costMap.get("5"))).doubleValue();
				}
				costMap.put("5", new Double(net + amount));

				Collection costList;

				costList = source.collectionValue("Receipts");
				// Gross AmountTotal is scaled, rounded and booked by the first key of the cost
				// definition link: "Reisekosten" to ACCOMODATION, "Fahrtkosten" to DRIVE_COST,
				// anything else to MISCELLANEOUS. Net Amount is scaled without rounding and added
				// to NET; e.g. 119.00/100.00 at 0.5 adds 59.50 to the category and 50.00 to NET.
				for (int costIndex = 0; costIndex < costList.size(); costIndex++) {
					DocumentLink costLink = costList.get(costIndex)
							.documentLinkValue();
					costLink.setAccessControl(false);
					Document cost = null;

					try {
						cost = app.getDocument(costLink);
					} catch (com.infodesire.v20.access.AccessException e) {
					} catch (com.infodesire.v20.datastore.DatastoreException e) {
						app.log(e);
					}

					// Receipts that cannot be loaded or that have no Cost definition stay out of
					// every total.
					if ((cost != null) && !cost.getValue("Cost").isNull()) {
						DocumentLink costDefLink = cost
								.documentLinkValue("Cost");
						costDefLink.setAccessControl(false);

						double netCost = cost.doubleValue("Amount");
						double amountCost = cost.doubleValue("AmountTotal");
						netCost = netCost * percentage;
						amountCost = amountCost * percentage;
						amountCost = this.round(amountCost);

						String key = costDefLink.getKey(0);

						if (key.equals("Reisekosten")) {
							key = "1";

						} else if (key.equals("Fahrtkosten")) {
							key = "2";
						} else {
							key = "4";
						}

						double valueStat = 0.0;

						if (costMap.containsKey(key)) {
							valueStat = ((Double) (costMap.get(key)))
									.doubleValue();
						}

						valueStat += amountCost;
						costMap.put(key, new Double(valueStat));

						valueStat = 0.0;
						if (costMap.containsKey("5")) {
							valueStat = ((Double) (costMap.get("5")))
									.doubleValue();
						}
						valueStat += netCost;
						costMap.put("5", new Double(valueStat));

					}
				}

				costList = source.collectionValue("Drives");
				// Each drive takes the second element of Drive.driveCost for its alternative,
				// scaled and rounded, and adds that same value to its category and to NET, so
				// drives add no VAT difference.
				for (int costIndex = 0; costIndex < costList.size(); costIndex++) {
					DocumentLink costLink = costList.get(costIndex)
							.documentLinkValue();
					costLink.setAccessControl(false);
					Document cost = null;

					try {
						cost = app.getDocument(costLink);
					} catch (com.infodesire.v20.access.AccessException e) {
					} catch (com.infodesire.v20.datastore.DatastoreException e) {
						app.log(e);
					}

					if ((cost != null) && !cost.getValue("Cost").isNull()) {
						DocumentLink costDefLink = cost
								.documentLinkValue("Cost");
						costDefLink.setAccessControl(false);
						double[] drive;

						Drive driveUtil = new Drive(cost);
						String alternative = driveUtil.getAlternative();
						drive = driveUtil.driveCost(alternative);

						double netCost = drive[1];
						netCost = netCost * percentage;
						netCost = this.round(netCost);

						String key = costDefLink.getKey(0);

						// Mileage drives are booked as DISTANCE_FLATRATE. Other drives are booked
						// as DRIVE_COST.
						if (alternative.equals("Miles")) {
							key = "3";

						} else {
							key = "2";
						}

						double valueStat = 0.0;

						if (costMap.containsKey(key)) {
							valueStat = ((Double) (costMap.get(key)))
									.doubleValue();
						}

						valueStat += netCost;
						costMap.put(key, new Double(valueStat));

						valueStat = 0.0;
						if (costMap.containsKey("5")) {
							valueStat = ((Double) (costMap.get("5")))
									.doubleValue();
						}
						valueStat += netCost;
						costMap.put("5", new Double(valueStat));
					}

				}

				// Stored on every pass so that a map just created for a new employee is kept.
				this.employeeMap.put(employeeName, costMap);
			}
		}

		/* here begins the tables overview sheet */

		int col = 0;

		// One spreadsheet column per employee in employeeMap order; category key k lands in row k
		// + 1, e.g. key "3" in row 4, so row 0 stays empty.
		Iterator employeeMapIter = this.employeeMap.keySet().iterator();
		while (employeeMapIter.hasNext()) {
			String myName = (String) employeeMapIter.next();

			TreeMap myMap = (TreeMap) (this.employeeMap.get(myName));

			Iterator myCosts = myMap.keySet().iterator();
			while (myCosts.hasNext()) {
				String costName = (String) myCosts.next();
				double costNumber = ((Double) (myMap.get(costName)))
						.doubleValue();

				int row = new Value(costName).intValue() + 1;

				Cell cell = new Cell(new Value(costNumber));
				cell.setProperty("ALIGN", "RIGHT");
				cell.setProperty("PRECISION", "2");

				spreadSheet.set(col, row, cell);
			}

			col++;

		}

		/*
		 * Print the spreadsheet
		 */

		String filename = pro.getSystemDocument().stringValue("InvoicePath");

		String fileURL = ((ServletApplication) app).getServletURL() + "File";

		// The directory is created if needed before the file is opened, and TravelCostSheet.rtf in
		// it is overwritten on each run.
		File f = new File(filename);
		f.mkdirs();

		filename += File.separator + "TravelCostSheet.rtf";

		FileOutputStream fos = null;
		try {
			// internal rtf file output

			fos = new FileOutputStream(filename);
			// createRTF closes the stream itself; the finally block closes it as well, which also
			// covers an exception thrown before that point.
			this.createRTF(spreadSheet, fos, 8, this.employeeMap);

		} catch (IOException ioe) {
			app.handleException(ioe);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		String name = app.getCaption("Chart", "Proof of Hours Spent");
		// The view offers TravelCostSheet.rtf from the $invoices/ fileset in the "_new" window
		// target.
		DownloadableFileset file = new DownloadableFileset("$invoices/",
				(ServletApplication) app, false);

		file.add("TravelCostSheet.rtf");

		FilesetView fsv = new FilesetView((ServletApplication) app, name, file,
				"_new");

		try {
			app.show(fsv);
		} catch (ApplicationException ae) {
			app.handleException(ae);
		}

	}

	/**
	 * Creates a rtf-File that includes a table
	 */

	public void createRTF(SpreadSheet spreadSheet, FileOutputStream out,
			int fontSize, TreeMap employeeMap) {
		try {

			// Writes the landscape document settings and two title lines, then one table with a
			// header row, five category rows and the gross, VAT and net rows, separated by blank
			// rows.
			IOWriter writer = new RtfWriter(out);
			com.infodesire.v20.format.token.Document fdocument = new com.infodesire.v20.format.token.Document();
			fdocument.setLandscape(true);
			fdocument.setFont((byte) 2);
			fdocument.setFontSize(10f);
			writer.write(fdocument);

			// Title is the caption plus the begin and end dates from the document set by
			// costSheet; a missing date leaves its place empty.
			String topic;
			topic = (String) application.getCaption("Chart",
					"Travel cost accounting");
			topic += " vom ";

			if (!document.getValue("DateBegin").isNull()) {
				topic += document.dateValue("DateBegin").getDateString();
			}
			topic += " bis ";
			if (!document.getValue("DateEnd").isNull()) {
				topic += document.dateValue("DateEnd").getDateString();

			}

			Text text = Text.line(topic);
			text.setFontSize(14f);
			text.setBold(true);
			writer.write(text);
			writer.write(Text.line("  "));

			String customer = "";
			InvoiceHeader invUtil = new InvoiceHeader(document);

			Document customerDoc = invUtil.getCustomer();

			if (customerDoc != null) {
				customer = customerDoc.getDisplayName(false);
			}

			text = Text.line(customer);
			text.setFontSize(14f);
			text.setBold(true);
			writer.write(text);
			writer.write(Text.line("  "));

			// Columns are the label, one per employee in employeeMap key order, and a total; every
			// row written below supplies exactly this many cells.
			Table table = new Table(employeeMap.size() + 2);
			table.setBorder(2);
			table.setCellspacing(0);
			table.setCellpadding(2);

			writer.write(table);
			SimpleCell sc;

			sc = new SimpleCell(application.getCaption("Chart", "Costs"));
			sc.setBold(true);
			sc.setBorder(1);
			writer.write(sc);

			Iterator employeeIter = employeeMap.keySet().iterator();
			while (employeeIter.hasNext()) {
				String employeeName = (String) employeeIter.next();
				sc = new SimpleCell(employeeName);
				sc.setBold(true);
				sc.setBorder(1);
				writer.write(sc);
			}

			sc = new SimpleCell(application.getCaption("Document", "Total"));
			sc.setBold(true);
			sc.setBorder(1);
			writer.write(sc);

			// Row index is the key's position in the cost map. Every cost map holds all keys "0"
			// to "5", and single-digit strings sort like numbers, so row i equals category i.
			double[][] mat = new double[6][employeeMap.size()];

			int col = 0;

			Iterator employeeMapIter = employeeMap.keySet().iterator();
			while (employeeMapIter.hasNext()) {
				String myName = (String) employeeMapIter.next();

				TreeMap myMap = (TreeMap) (employeeMap.get(myName));

				int row = 0;
				Iterator myCosts = myMap.keySet().iterator();
				while (myCosts.hasNext()) {
					String costName = (String) myCosts.next();
					double costNumber = ((Double) (myMap.get(costName)))
							.doubleValue();

					mat[row][col] = costNumber;

					row++;
				}

				col++;

			}

			// Categories 0 to 4 are printed with captions looked up by the index as text; row 5
			// (NET) is not printed here but feeds the VAT and net rows.
			for (int i = 0; i < 5; i++) {
				writeCell(writer, application.getCaption("Chart", (i + "")));

				double sum = 0.0;

				for (int j = 0; j < employeeMap.size(); j++) {
					sum += mat[i][j];
					writeCell(writer, new Double(mat[i][j]));
				}

				writeCell(writer, new Double(sum));

			}

			// Spacer row of empty cells, one per column.
			for (int i = 0; i < employeeMap.size() + 2; i++) {
				writeCell(writer, " ");
			}

			double totalSumGros = 0.0;

			// Gross per employee is the sum of categories 0 to 4, net is category 5, and VAT is
			// their difference. With the examples above, gross 24.00 + 59.50 = 83.50 minus net
			// 74.00 gives VAT 9.50.
			double[] vatInclSum = new double[employeeMap.size()];
			double[] netSum = new double[employeeMap.size()];

			sc = new SimpleCell(application.getCaption("Chart",
					"TravelCost Gros"));
			sc.setBold(true);
			sc.setBorder(1);
			writer.write(sc);

			/* sum of all costs per employee */

			for (int i = 0; i < employeeMap.size(); i++) {
				double employeeSum = 0.0;
				for (int j = 0; j < 5; j++) {
					employeeSum += mat[j][i];
				}

				vatInclSum[i] = employeeSum;
				netSum[i] = mat[5][i];

				totalSumGros += employeeSum;
				writeCell(writer, new Double(employeeSum));
			}

			writeCell(writer, new Double(totalSumGros));

			for (int i = 0; i < employeeMap.size() + 2; i++) {
				writeCell(writer, " ");
			}

			writeCell(writer, application.getCaption("Chart", "Vat included"));

			/* sum of vat per employee */

			double vatInclTotalSum = 0.0;

			for (int i = 0; i < employeeMap.size(); i++) {
				double myNetSum = netSum[i];
				// Rounded to two places before summing, so the total matches the sum of the
				// printed cells.
				double myVatSum = vatInclSum[i] - myNetSum;

				Value t = new Value(myVatSum);
				t.round(2);
				myVatSum = t.doubleValue();

				vatInclTotalSum += myVatSum;
				writeCell(writer, new Double(myVatSum));
			}

			writeCell(writer, new Double(vatInclTotalSum));

			for (int i = 0; i < employeeMap.size() + 2; i++) {
				writeCell(writer, " ");
			}

			/* sum of net costs per employee */
			sc = new SimpleCell(application.getCaption("Chart",
					"TravelCost Net"));
			sc.setBold(true);
			sc.setBorder(1);
			writer.write(sc);
			double totalNetSum = 0.0;

			for (int i = 0; i < employeeMap.size(); i++) {
				double myNetSum = netSum[i];

				Value t = new Value(myNetSum);
				t.round(2);
				myNetSum = t.doubleValue();

				totalNetSum += myNetSum;
				writeCell(writer, new Double(myNetSum));
			}

			// The comparison is exact on doubles: any difference switches the total to
			// originalTravelSum, while the per-employee cells keep their computed values.
			if (totalNetSum != this.originalTravelSum) {
				// the invoiced travel amount takes precedence over the computed sum
				totalNetSum = this.originalTravelSum;
			}

			writeCell(writer, new Double(totalNetSum));

			// Closing the table, the writer and the stream ends the RTF; an IOException from here
			// is only logged.
			writer.close(table);
			writer.close();
			out.close();
		} catch (BaseException e) {
			application.handleException(e);
		}

		catch (IOException ioe) {
			application.log(ioe);
		}

	}

	/**
	 * Without DateBegin, the InvoiceDate is formatted alone. With both DateBegin and DateEnd, one
	 * month is shown when the months match, otherwise "begin - end". A null document, DateBegin
	 * without DateEnd, or neither date yields an empty string.
	 */
	protected String formatInvoiceInterval(Document document) {
		if (document == null) {
			return "";
		}

		DateTime dateBegin = null;

		if (!document.getValue("DateBegin").isNull()) {
			dateBegin = document.dateValue("DateBegin");
		}

		if (dateBegin == null) {
			DateTime invoiceDate = null;

			if (!document.getValue("InvoiceDate").isNull()) {
				invoiceDate = document.dateValue("InvoiceDate");

				if (invoiceDate != null) {
					return formatDate(invoiceDate);
				}
			}
		} else {
			DateTime dateEnd = null;

			if (!document.getValue("DateEnd").isNull()) {
				dateEnd = document.dateValue("DateEnd");

			}

			if (dateEnd != null) {
				// field 2 is the month
				int begin = dateBegin.get(Calendar.MONTH);
				int end = dateEnd.get(Calendar.MONTH);

				// Only the month fields are compared.
				if (begin == end) {
					return formatDate(dateBegin);
				} else {
					return formatDate(dateBegin) + " - " + formatDate(dateEnd);
				}
			}
		}

		return "";
	}

	/**
	 * Formats as German month name plus year, e.g. month field 4 gives "Mai" followed by the year;
	 * null yields an empty string.
	 */
	public static String formatDate(DateTime date) {
		String formatedDate = "";
		if (date == null) {
			return "";
		}

		DateTime rawDate = new DateTime(date);

		// field 1 is the year, field 2 the month
		String jahr = new Value(rawDate.get(Calendar.YEAR)).toString();
		String monat = "";
		int monatInt = rawDate.get(Calendar.MONTH);

		// Calendar.MONTH is zero-based, so 0 is January and 11 is December; any other value leaves
		// the month name empty.
		if (monatInt == 0) {
			monat = "Januar";

		} else if (monatInt == 1) {
			monat = "Februar";

		} else if (monatInt == 2) {
			monat = "M\u00e4rz";

		} else if (monatInt == 3) {
			monat = "April";

		} else if (monatInt == 4) {
			monat = "Mai";

		} else if (monatInt == 5) {
			monat = "Juni";

		} else if (monatInt == 6) {
			monat = "Juli";

		} else if (monatInt == 7) {
			monat = "August";

		} else if (monatInt == 8) {
			monat = "September";

		} else if (monatInt == 9) {
			monat = "Oktober";

		} else if (monatInt == 10) {
			monat = "November";

		} else if (monatInt == 11) {
			monat = "Dezember";

		}
		formatedDate = monat + " " + jahr;

		return formatedDate;
	}

	/**
	 * String content becomes a plain bordered cell. Anything else is cast to Double, so callers
	 * must pass only Strings or Doubles; numbers are rounded to two places and printed with
	 * numberFormat.
	 */
	private void writeCell(IOWriter writer, Object cont)
			throws FormatterException {
		if (cont instanceof String) {
			SimpleCell c = new SimpleCell((String) cont);
			c.setBorder(1);
			writer.write(c);
		} else {
			SimpleCell c = new SimpleCell(Value.round(((Double)cont).doubleValue(),2));
			c.setBorder(1);
			c.setAlign((byte) 3);
			c.setNumberFormat(numberFormat);
			writer.write(c);
		}
	}
	
	/**
	 * Rounds to two decimal places through Value, e.g. 41.666 becomes 41.67; applied to scaled
	 * amounts before they are added up.
	 */
	private double round(double d) {
		double amount = d;
		Value temp = new Value(amount);
		temp.round(2);
		amount = temp.doubleValue();

		return amount;
	}
}
