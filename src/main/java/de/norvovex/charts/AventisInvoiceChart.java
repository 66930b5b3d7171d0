/*
 * Builds a semicolon-separated CSV report of item sheet packages and prices per month for
 * subprojects of customer projects. It writes the file into a per-user folder under the
 * application path and shows a view with a link to it. The constructor runs three steps in a fixed
 * order. prepareData groups the item sheets in the date range by parent project and subproject
 * into itemSheets; createHeader opens out, writes the header row and fills colTable with one
 * year-month key per month; createFile walks the grouped data and writes one row per subproject
 * through writeFileData. Each row has seven fixed cells, then two per month, plus quarter and
 * year-to-date cells after months 3, 6, 9 and 12. fillTotalTable, writeTotals and writeGrandTotals
 * add up each column in totalsTable and grandTotalTable, keyed by a cell index counted from the
 * first month cell.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.html.URLRewriter;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.projectile.Projectile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Display of summerized totals of subprojects.
 */
public class AventisInvoiceChart {
	private Application application;
	private PrintWriter out;
	private DateTime start;
	private DateTime end;
	private Collection customers;
	/**
	 * Cell separator, written after every CSV cell, including the last cell of each row.
	 */
	private String SEPERATOR = ";";
	/**
	 * Per-top-project sums keyed by an Integer cell index from 0, counting the cells after the
	 * Price per Package cell; createFile builds a new one for each top project.
	 */
	private Hashtable totalsTable;
	/**
	 * Maps an Integer column number, starting at 1, to a year-month key, one entry per header
	 * month in date order; writeFileData walks it to place each subproject's monthly cells.
	 */
	private Hashtable colTable = new Hashtable();
	/**
	 * Running sum of all top projects' totals by the same cell index; it is written once, as the
	 * last row.
	 */
	private Hashtable grandTotalTable = new Hashtable();
	/**
	 * Maps a parent project link to a Hashtable that maps each subproject link to a Vector of that
	 * subproject's item sheets.
	 */
	private Hashtable itemSheets;
	Projectile projectile;

	public AventisInvoiceChart(Application application, DateTime start, DateTime end, Collection customers) {
		this.application = application;
		// createHeader moves the start it is given forward with add, so separate DateTime objects
		// are built from start and end before it runs, and those are the ones handed to
		// createFile.
		DateTime savedStart = new DateTime(start);
		DateTime savedEnd = new DateTime(end);
		this.customers = customers;
		projectile = (Projectile) application.getData("Projectile");
		// The order matters: createFile reads itemSheets set by prepareData, and both out and
		// colTable set by createHeader.
		prepareData(start, end);
		createHeader(start, end);
		createFile(savedStart, savedEnd);
	}

	/**
	 * Fills itemSheets with item sheets dated from start to end whose project's customer is one of
	 * the given customers of category Customer; a sheet whose project has no parent is not kept.
	 */
	private void prepareData(DateTime start, DateTime end) {
		Query q = new Query();
		// The query, like the project links read below, runs with access control switched off.
		q.setAccessControl(false);
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setDocumentType("ItemSheet");
		q.add(Query.exp("ItemSheet.Project", "->", "Project"));
		q.add(Query.exp("ItemSheet.Date", ">=", new Value(start)));
		q.add(Query.exp("ItemSheet.Date", "<=", new Value(end)));

		Vector customerLinks = new Vector();
		// Only customers whose Category field equals Customer are kept; a customer that cannot be
		// read goes to handleException and is skipped.
		for (int i = 0; i < customers.size(); i++) {
			Value customerValue = customers.get(i);
			DocumentLink customerLink = customerValue.documentLinkValue();
			try {
				Document customer = application.getDocument(customerLink);
				String category = customer.stringValue("Category");
				if (category != null && category.equals("Customer")
					&& category.equals("Customer")) {
					customerLinks.addElement(customerLink);
				}
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
		}
		// With no customer of category "Customer" there is nothing to query, and itemSheets is
		// left empty.
		if(customerLinks == null || customerLinks.size() == 0) {
			itemSheets = new Hashtable();
			return;
		}
		QueryExpression[] expressions =
			new QueryExpression[customerLinks.size()];
		// Builds one expression per kept customer that matches Project.Customer against that
		// customer's link; all of them are combined into a single expression added to the query.
		for (int k = 0; k < customerLinks.size(); k++) {
			expressions[k] =
				new QueryExpression(
					"Project.Customer",
					(byte) 0,
					new Value((DocumentLink) customerLinks.elementAt(k)));
		}
		q.addQueryExpression(new QueryExpression(false, expressions));
		CollectionDocument allItemSheets = application.performQuery(q);
		itemSheets = new Hashtable();

		// For each sheet, its project and that project's ParentProject are read, and the sheet is
		// stored under itemSheets[parent][project], with both inner containers created on first
		// use; a sheet whose project cannot be loaded is passed to handleException and left out.
		for (int i = 0; i < allItemSheets.getDocumentCount(); i++) {
			Document itemSheet = allItemSheets.getDocument(i);
			DocumentLink projectLink = itemSheet.documentLinkValue("Project");
			projectLink.setAccessControl(false);
			try {
				Document project = application.getDocument(projectLink);
				// only item sheets of subprojects are grouped under their parent project
				if (project.documentLinkValue("ParentProject") != null) {
					DocumentLink parentLink =project.documentLinkValue("ParentProject");
					parentLink.setAccessControl(false);
					application.getDocument(parentLink);
					// The link is the key here, so links to the same parent must be equal as
					// Hashtable keys for sibling subprojects to share one table.
					Hashtable subProjects =  (Hashtable) itemSheets.get(parentLink);
					if(subProjects == null) {
						subProjects = new Hashtable();
						itemSheets.put(parentLink,subProjects);
					}
					Vector sheetsForSubProject = (Vector)subProjects.get(projectLink);
					if(sheetsForSubProject == null) {
						sheetsForSubProject = new Vector();
						subProjects.put(projectLink,sheetsForSubProject);
					}
					sheetsForSubProject.addElement(itemSheet);
				}
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
		}
	}

	/**
	 * Writes the subproject rows and a total row per top project, then the grand total row, closes
	 * out, and shows a view holding a link to the written file.
	 */
	private void createFile(DateTime start, DateTime end) {

		// The parent links are moved into a Collection so they can be sorted by their Project
		// field, because the order of Hashtable keys is not defined.
		Collection projects = new Collection(application);
		Enumeration projectNames = itemSheets.keys();
		while(projectNames.hasMoreElements()) {
			DocumentLink project = (DocumentLink) projectNames.nextElement();
			projects.add(new Value(project), (byte) 1);
		}
		Sorting projectSorting = new Sorting(application);
		projectSorting.sort("Project",true);
		projects.sort(projectSorting);

		for(int j=0;j<projects.size();j++) {
			boolean writeTotals = false;
			Document topProject =projects.get(j).documentLinkValue().getDocument();
			String topProjectDesc = topProject.stringValue("Description");
			// totalsTable starts over for each top project, so its total row covers only that
			// project's subprojects.
			totalsTable = new Hashtable();
			// first holds the two leading cells that every subproject row of this project shares:
			// the project code and the description.
			StringBuffer first = new StringBuffer();
			first.append(StringUtils.encode(topProject.stringValue("Project"),"\"", true) + SEPERATOR);
			first.append(StringUtils.encode(topProjectDesc,"\"", true) + SEPERATOR);
			// The lookup uses a new link built from the document, which relies on it equalling the
			// key stored by prepareData.
			Hashtable subProjectTable = (Hashtable) itemSheets.get(new DocumentLink(topProject));

			Collection subProjects = new Collection(application);
			Enumeration subProjectNames = subProjectTable.keys();
			while(subProjectNames.hasMoreElements()) {
				DocumentLink subProject = (DocumentLink) subProjectNames.nextElement();
				subProjects.add(new Value(subProject), (byte) 1);
			}
			Sorting subProjectSorting = new Sorting(application);
			subProjectSorting.sort("Description",true);
			subProjects.sort(subProjectSorting);

			for(int n=0;n<subProjects.size();n++) {

				Document subproject = subProjects.get(n).documentLinkValue().getDocument();
				// second adds Category3, Category4, the subproject description and a completion
				// cell to first, giving six cells; writeFileData then appends the
				// price-per-package cell and the month cells.
				StringBuffer second = new StringBuffer(first.toString());
				second.append(StringUtils.encode(subproject.stringValue("Category3"),"\"", true) + SEPERATOR);
				second.append(StringUtils.encode(subproject.stringValue("Category4"),"\"", true) + SEPERATOR);
				String subProjectName = subproject.stringValue("Description");
				second.append(StringUtils.encode(subProjectName,"\"", true) + SEPERATOR);
				String subProjectStatus = subproject.stringValue("Active");
				// Only the Active value ClosedCancel is shown as Completed; any other value leaves
				// the cell empty.
				if(subProjectStatus.equals("ClosedCancel")) {
					second.append(StringUtils.encode("Completed","\"", true) + SEPERATOR);
				} else {
					second.append(SEPERATOR);
				}
				// Set as soon as one subproject exists, so a total row is written only for a
				// project that has at least one row.
				writeTotals = true;
				Hashtable itemsheetTable = new Hashtable();

				Vector itemSheets = (Vector) subProjectTable.get(new DocumentLink(subproject));

				// Groups this subproject's sheets by year followed by the unpadded month number,
				// the key format createHeader puts into colTable; for example, March 2024 gives
				// 20243 and November 2024 gives 202411.
				for (int m = 0; m < itemSheets.size(); m++) {
					Document itemsheet = (Document)itemSheets.elementAt(m);
					DateTime itemsheetDate = itemsheet.dateValue("Date");
					int month = itemsheetDate.get(Calendar.MONTH) + 1;
		            int year = itemsheetDate.get(Calendar.YEAR);
					String key = String.valueOf(year) + String.valueOf(month);
					if(itemsheetTable.get(key) == null) {
						Vector itemSheetVector = new Vector();
						itemSheetVector.addElement(itemsheet);
						itemsheetTable.put(key,itemSheetVector);
					} else {
						Vector itemSheetVector = (Vector) itemsheetTable.get(key);
						itemSheetVector.addElement(itemsheet);
					}
				}
				writeFileData(second,itemsheetTable);
			}
			if(writeTotals) {
				out.println("");
				writeTotals(topProjectDesc, totalsTable);
				out.println("");
			}
		}
		// After the last project comes a blank line, then the grand total row; out is then closed,
		// so nothing may be written to it afterwards.
		out.println("");
		writeGrandTotals();
		out.flush();
		out.close();
		// The user name becomes a folder name exactly as in createHeader (spaces become
		// underscores, then purifyFileName), so this path matches the file that was written.
		String userName = ((Projectile) application.getData("Projectile")).getUser().stringValue("Employee");
		if (userName.indexOf(" ") > -1)
			userName = userName.replace(' ', '_');
		userName = StringUtils.purifyFileName(userName);
		String printFileName = "";
		String url = "";
		printFileName =
			application.getSystemProperty("ApplicationPath").stringValue()
				+ "/charts/" + userName + "/" +  "AventisInvoiceChart.csv";
		// The download URL points the servlet's File handler at the same
		// charts/user/AventisInvoiceChart.csv and is then rewritten; the casts require the
		// application to be both a ServletApplication and a URLRewriter.
		url =
			((ServletApplication) application).getServletURL()
				+ "File?f=$charts/" + userName
			+ "/" +  "AventisInvoiceChart.csv";
		url = ((URLRewriter) application).rewrite(url);
		String link = " <a href=\"" + url + "\" target=\"_new\">" + application.getCaption("Printable Version") + "</a>";

		// A new view with one component carries the link as raw HTML; a failure to show it is
		// passed to handleException.
		View temp = application.getViewManager().createView();
		ViewComponent component =
			temp.createViewComponent((byte) 1, "printable", 0, 0, 1, 1);
		component.setRawHTML(link);
		try {
			application.showView(temp);
		} catch (ApplicationException ex) {
			application.handleException(ex);
		}
	}

	/**
	 * Completes one subproject row and prints it. For each month in colTable it adds a packages
	 * cell and a price cell, plus quarter and year-to-date cells where they apply, and adds every
	 * cell into totalsTable under its index col.
	 */
	private void writeFileData(StringBuffer second, Hashtable itemsheetTable) {
		boolean hasPricePerPackage = false;
		double pricePerPackage = 0.00;
		double quarterPackages = 0.00;
		double quarterPrice = 0.00;
		double sumPackages = 0.00;
		double sumPrice= 0.00;
		// col counts the cells written after the price-per-package cell, starting at 0; it must
		// advance exactly as the header columns do, or the totals will not line up.
		int col = 0;

		StringBuffer third = new StringBuffer(second.toString());
		// placeholder, replaced by the price per package once all months are written
	    third.append(StringUtils.encode("PricePerPackage","\"", true) + SEPERATOR);
		for(int i = 0; i< colTable.size(); i++) {
			String key = (String)colTable.get(new Integer(i + 1));
			// The month is the part of the key after the four-digit year, for example 6 from
			// 20246; it is used below to find quarter ends.
			String month = key.substring(4);
			Vector itemsheetVector = (Vector)itemsheetTable.get(key);
			double packages = (double) 0;
			double price = (double) 0;
			// A month without sheets still writes two empty cells and adds zeros, which keeps
			// every later cell in its column and every totalsTable index present.
			if(itemsheetVector == null) {
				 third.append(SEPERATOR);
				 fillTotalTable(col, new Double(0.0));
				 col++;
				 third.append(SEPERATOR);
				 fillTotalTable(col, new Double(0.0));
				 col++;
			} else {
				// Packages are the sum of the Number field, and price the sum of the AmountTotal
				// field, over this month's sheets.
				for(int j=0;j<itemsheetVector.size(); j++) {
					Document itemsheet = (Document)itemsheetVector.elementAt(j);
					packages += itemsheet.floatValue("Number");
					price += itemsheet.floatValue("AmountTotal");
				}
				// The price per package comes only from the first month that has sheets, rounded
				// to two places; for example, 4 packages costing 130 give 32.5. If no month has
				// sheets it stays 0.0.
				if (hasPricePerPackage == false) {
					pricePerPackage = Value.round(price/packages, 2);
					hasPricePerPackage = true;
				}
				third.append(StringUtils.encode(String.valueOf(packages),"\"", true) + SEPERATOR);
				fillTotalTable(col, new Double(packages));
				col++;
				third.append(StringUtils.encode(String.valueOf(price),"\"", true) + SEPERATOR);
				fillTotalTable(col, new Double(price));
				col++;
			}
			quarterPackages += packages;
			quarterPrice += price;
			sumPackages += packages;
			sumPrice += price;
			// After March only the quarter pair is written. After June, September and December the
			// quarter pair is followed by the running sums since the first month of the range;
			// those sums are not reset inside the loop, so a range that crosses a year keeps
			// adding into the next year.
			if(month.equals("3")) {
			    third.append(StringUtils.encode(String.valueOf(quarterPackages),"\"", true) + SEPERATOR);
				fillTotalTable(col, new Double(quarterPackages));
				col++;
			    third.append(StringUtils.encode(String.valueOf(quarterPrice),"\"", true) + SEPERATOR);
				fillTotalTable(col, new Double(quarterPrice));
				col++;
				quarterPackages = (double) 0;
				quarterPrice = (double) 0;
			} else if(month.equals("6") || month.equals("9") || month.equals("12")) {
			    third.append(StringUtils.encode(String.valueOf(quarterPackages),"\"", true) + SEPERATOR);
				fillTotalTable(col, new Double(quarterPackages));
				col++;
			    third.append(StringUtils.encode(String.valueOf(quarterPrice),"\"", true) + SEPERATOR);
				fillTotalTable(col, new Double(quarterPrice));
				col++;
			    third.append(StringUtils.encode(String.valueOf(sumPackages),"\"", true) + SEPERATOR);
				fillTotalTable(col, new Double(sumPackages));
				col++;
			    third.append(StringUtils.encode(String.valueOf(sumPrice),"\"", true) + SEPERATOR);
			    fillTotalTable(col, new Double(sumPrice));
				col++;
			    quarterPackages = (double) 0;
				quarterPrice = (double) 0;
			}
		}
		// Replaces the first occurrence of the placeholder; 15 is the length of PricePerPackage,
		// so any quoting that encode put around it stays in place.
		int index = third.toString().indexOf("PricePerPackage");
		third.replace(index, index + 15, String.valueOf(pricePerPackage));
		out.println(third.toString());
		out.flush();
	}

	/**
	 * Adds the value into totalsTable at cell index col, creating the entry on first use.
	 */
	private void fillTotalTable(int col, Double price) {
		Integer colNum = new Integer(col);
		if(totalsTable.get(colNum) == null) {
			totalsTable.put(colNum,price);
		} else {
			Double totalPrice = (Double)totalsTable.get(colNum);
			totalPrice = new Double(totalPrice.doubleValue() + price.doubleValue());
			totalsTable.put(colNum,totalPrice);
		}
	}

	/**
	 * Writes one total row for a top project: an empty cell, the Total label, then five empty
	 * cells so the sums start in the eighth cell under the first month column. Zero sums show as
	 * empty cells. Each sum is also added into grandTotalTable.
	 */
	private void writeTotals(String topProjectDesc, Hashtable totalsTable) {
		StringBuffer totals = new StringBuffer();
		totals.append(SEPERATOR);
	    totals.append(StringUtils.encode("Total " + topProjectDesc,"\"", true) + SEPERATOR);
		totals.append(SEPERATOR);
		totals.append(SEPERATOR);
		totals.append(SEPERATOR);
		totals.append(SEPERATOR);
		totals.append(SEPERATOR);
		// Reads indexes 0 to size minus 1, which works because writeFileData fills every index in
		// order, zeros included.
		for(int i=0;i<totalsTable.size();i++) {
			Integer colNum = new Integer(i);
			Double totalPrice = (Double)totalsTable.get(colNum);
			if(totalPrice.doubleValue() != 0.0) {
				totals.append(StringUtils.encode(String.valueOf(totalPrice.toString()),"\"", true) + SEPERATOR);
			} else {
				totals.append(SEPERATOR);
			}
			if(grandTotalTable.get(colNum) == null) {
				grandTotalTable.put(colNum, totalPrice);
			} else {
				Double grandTotal = (Double) grandTotalTable.get(colNum);
				grandTotal = new Double(grandTotal.doubleValue() + totalPrice.doubleValue());
				grandTotalTable.put(colNum, grandTotal);
			}
		}
		out.println(totals);
		out.flush();
	}

	/**
	 * The label is in the fifth cell and is followed by two empty cells, so the sums again start
	 * in the eighth cell; if no project had rows, grandTotalTable is empty and only the label is
	 * written.
	 */
	private void writeGrandTotals() {
		StringBuffer totals = new StringBuffer();
		totals.append(SEPERATOR);
		totals.append(SEPERATOR);
		totals.append(SEPERATOR);
		totals.append(SEPERATOR);
	    totals.append(StringUtils.encode("Grand Total ","\"", true) + SEPERATOR);
		totals.append(SEPERATOR);
		totals.append(SEPERATOR);
		for(int i=0;i<grandTotalTable.size();i++) {
			Integer colNum = new Integer(i);
			Double totalPrice = (Double)grandTotalTable.get(colNum);
			if(totalPrice.doubleValue() != 0.0) {
				totals.append(StringUtils.encode(String.valueOf(totalPrice.toString()),"\"", true) + SEPERATOR);
			} else {
				totals.append(SEPERATOR);
			}
		}
		out.println(totals);
		out.flush();
	}

	/**
	 * Opens the CSV file in the user's folder under ApplicationPath/charts, writes the header row,
	 * and fills colTable with one key per month from start to end.
	 */
	private void createHeader(DateTime start, DateTime end) {
		// newStart is the same object as start, so the add below moves the caller's start too.
		DateTime newStart = start;
		DateTime newEnd = end;
		int colNo = 1;
		String userName =
			((Projectile) application.getData("Projectile"))
				.getUser()
				.stringValue("Employee");
		if (userName.indexOf(" ") > -1)
			userName = userName.replace(' ', '_');
		userName = StringUtils.purifyFileName(userName);
		String pathName =
			application.getSystemProperty("ApplicationPath").stringValue()
				+ File
					.separatorChar
				+ "charts"
				+ File.separatorChar
				+ userName;
		// mkdirs creates the per-user folder and any missing parent folders.
		new File(pathName).mkdirs();
		String filename =
			"AventisInvoiceChart.csv";
		// If opening the file fails, the exception is only printed and out stays null.
		try {
			out =
				new PrintWriter(
					new BufferedWriter(
						new FileWriter(
							pathName + File.separatorChar + filename)));
		} catch (IOException e) {
			System.out.println(e);
		}

		// Seven fixed columns, matching the six cells of second plus the price-per-package cell
		// that writeFileData adds.
		String header =	  (StringUtils.encode("Aventis project code","\"", true) + SEPERATOR)
						+ (StringUtils.encode("Study","\"", true) + SEPERATOR)
	                    + (StringUtils.encode("Aventis Work centre","\"", true) + SEPERATOR)
	                    + (StringUtils.encode("Aventis Cost Category","\"", true) + SEPERATOR)
	                    + (StringUtils.encode("Name of work package or service","\"", true) + SEPERATOR)
						+ (StringUtils.encode("Completion Status","\"", true) + SEPERATOR)
						+ (StringUtils.encode("Price per Package","\"", true) + SEPERATOR);

		// Steps forward one month at a time while compare returns a value below 1.
		while (newStart.compare(newEnd) < 1) {
			int month = newStart.get(Calendar.MONTH) + 1;
            int year = newStart.get(Calendar.YEAR);
			// Uses the same year-plus-month key as createFile, for example 2024 and 10 give
			// 202410.
			String key = String.valueOf(year) + String.valueOf(month);
			String mon = "";
			if(month == 1) {
				mon = "Jan";
			} else if(month == 2) {
				mon = "Feb";
			} else if(month == 3) {
				mon = "March";
			} else if(month == 4) {
				mon = "April";
			} else if(month == 5) {
				mon = "May";
			} else if(month == 6) {
				mon = "June";
			} else if(month == 7) {
				mon = "July";
			} else if(month == 8) {
				mon = "Aug";
			} else if(month == 9) {
				mon = "Sept";
			} else if(month == 10) {
				mon = "Oct";
			} else if(month == 11) {
				mon = "Nov";
			}else if(month == 12) {
				mon = "Dec";
			}
            header += StringUtils.encode("Packages " + mon + " " + String.valueOf(year), "\"", true) + SEPERATOR;
			// Column numbers start at 1 and go up by one per month, which writeFileData relies on
			// when it reads them back from 1 to size.
			colTable.put(new Integer(colNo), key);
			colNo ++;
			header += StringUtils.encode("Price " + mon + " " + String.valueOf(year),  "\"", true) + SEPERATOR;
			// Quarter columns follow the month's price column: two after March, and four (the
			// quarter pair, then the year-to-date pair) after June, September and December, in the
			// order writeFileData writes them.
			if(month == 3) {
                header += (StringUtils.encode("Packages  Quarter I","\"", true) + SEPERATOR)
					+ (StringUtils.encode("Price  Quarter I","\"", true) + SEPERATOR);

			}
			if(month == 6) {
                header += (StringUtils.encode("Packages  Quarter II","\"", true) + SEPERATOR)
					   + (StringUtils.encode("Price  Quarter II","\"", true) + SEPERATOR)
					   + (StringUtils.encode("Packages YTD Q2","\"", true) + SEPERATOR)
					   + (StringUtils.encode("Price  YTD Q2","\"", true) + SEPERATOR);
			}

			if(month == 9) {
                header += (StringUtils.encode("Packages  Quarter III","\"", true) + SEPERATOR)
					+ (StringUtils.encode("Price  Quarter III","\"", true) + SEPERATOR)
					+ (StringUtils.encode("Packages YTD Q3","\"", true) + SEPERATOR)
					+ (StringUtils.encode("Price  YTD Q3","\"", true) + SEPERATOR);
			}

			if(month == 12) {
                header += (StringUtils.encode("Packages  Quarter IV","\"", true) + SEPERATOR)
					+ (StringUtils.encode("Price  Quarter IV","\"", true) + SEPERATOR)
					+ (StringUtils.encode("Packages YTD Q4","\"", true) + SEPERATOR)
					+ (StringUtils.encode("Price  YTD Q4","\"", true) + SEPERATOR);
			}

			newStart.add(Calendar.MONTH, 1);
		}
        out.println(header);
		out.flush();
	}
}
