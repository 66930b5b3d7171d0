/*
 * Builds a dialog where the user splits one invoice header among employees, each row giving an
 * employee with a percentage, an amount, or both. The constructor fills an in-memory list of part
 * documents from the header's existing shares and adds blank rows. install() then lays out one row
 * of indexed fields per part. Every action first calls setValues(), which copies those fields back
 * into the parts. Confirm totals the rows against the invoice amount minus travel and foreign
 * invoice costs and validates each share. It then either shows an error log or closes the dialog,
 * saving included shares and deleting excluded ones.
 */
package de.norvovex.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.util.Log;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is a dialog for entering a list of employee shares for an invoice header.
 */
public class EnterEmployeeShares_Dialog
	extends BasicView implements ExtendedActionListener {

	/**
	 * Row model of the dialog. Each entry is a Value linking to an in-memory part document holding
	 * DoInclude, Invoice, Employee, Percentage and AmountShare, and entry i matches the dialog
	 * fields suffixed _i.
	 */
	private Collection parts;

	/**
	 * Links to the header's stored EmployeeShare documents. Confirm checks this collection to
	 * decide whether a row updates an existing share or creates a new one. It stays empty when the
	 * header has no shares.
	 */
	private Collection invoiceEmployeeShares;

	/** The header document. */
	private Document invoiceHeader;

	/** A pointer to the invoice header document */
	private DocumentLink invoiceLink;

	/** The number of lines initially visible. */
	private int initialLines = 5;

	/** The number of lines to be added. */
	private int addLines = 3;

	//---------------------------------------------------------------------- constructor


	/**
	 *
	 * @param application	The application
	 */
	public EnterEmployeeShares_Dialog(Application application, Document invoiceHeader) {

		super(application);
		this.invoiceHeader = invoiceHeader;
		// One link to the header, reused by addPart() and setValues() so that every row points at
		// this invoice.
		this.invoiceLink = new DocumentLink(invoiceHeader);

		parts = new Collection(application);
		invoiceEmployeeShares = new Collection(application);

		getDocument(true);

		// Existing shares are added first, so they take the lowest row indices and the blank rows
		// follow them.
		if(invoiceHeader.collectionValue("EmployeeShare").size()>0){
			invoiceEmployeeShares = invoiceHeader.collectionValue("EmployeeShare");
			addEmployeeShareParts();
		}

		// Blank rows are added even when shares exist; a header with two shares opens with 2 + 5 =
		// 7 rows.
		for(int i = 0; i<initialLines; i++)
			addPart();


		// Must come after the rows are set up, because install() builds fields only for the parts
		// present at that moment.
		install();

		setActionListener(this);

	} // EnterEmployeeShares_Dialog()


	//---------------------------------------------------------------------- private methods

	private void install() {

		// Clearing the view and its document lets install() rebuild every row from scratch after
		// More, when names such as Employee_0 are added again.
		clear();
		document.clear();
		removeLog();

		RapidView rapidView = null;

		try {

			// The layout file supplies the fixed part of the dialog; a read failure is logged and
			// rethrown unchecked, so the dialog is not built without it.
			rapidView = new RapidView(application, this, "EnterEmployeeShareData.rav");

		} catch(IOException ex) {

			application.log(ex);

			throw new RuntimeException("Cannot load rav file: EnterEmployeeShareData.rav. "
				+ "Reason: " + ex.getMessage());

		}

		rapidView.install(this);

		// The employees offered for selection are the project's managers and team members. The
		// list is empty when the header has no project or the project cannot be loaded.
		Collection invoiceEmployees = new Collection(application);

		if(!invoiceHeader.getValue("Project").isNull()){

			DocumentLink projectLink = invoiceHeader.documentLinkValue("Project");

			Document project = null;
			try{
				// Lookup failures go to the application's handler and leave project null, so the
				// dialog still opens, only with no employees to choose.
				project = application.getDocument(projectLink);
			}catch (DataNotFoundException ex) {
				application.handleException(ex);
			}catch (AccessException ex) {
				application.handleException(ex);
			}
			if (project!=null){
				if(project.collectionValue("ProjectManagers").size()>0)
					invoiceEmployees.add(project.collectionValue("ProjectManagers"), false, (byte) 1);
				if(project.collectionValue("ProjectTeam").size()>0)
					invoiceEmployees.add(project.collectionValue("ProjectTeam"), false, (byte) 1);
			}
		}

		// Registered under the name that each Employee_i field refers to through its Collection
		// property, so the choice list follows this header's project.
		application.getCollectionManager().setCollection("InvoiceEmployees", invoiceEmployees);

		// install table headers

		int listHeaderColor = application.getSystemProperty("ListHeader").intValue();
		// Headers fill row 0 from column 0 to 8, while row fields start at column 1. Invoice,
		// Employee, Percentage and AmountShare sit in columns 2, 4, 6 and 8 above the matching
		// fields; the blank labels cover the checkbox and spacer columns.
		int col = 0;

		addLabel(new Geometry(1, 1, col++, 0), " ", "EmployeeShareList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, col++, 0), " ", "EmployeeShareList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, col++, 0), "Invoice", "EmployeeShareList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, col++, 0), " ", "EmployeeShareList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, col++, 0), "Employee", "EmployeeShareList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, col++, 0), " ", "EmployeeShareList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, col++, 0), "Percentage", "EmployeeShareList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, col++, 0), " ", "EmployeeShareList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, col++, 0), "AmountShare", "EmployeeShareList").setBackgroundColor(listHeaderColor);


		// Flipped at the top of each row, so row 0 gets Shaded1, row 1 Shaded2, and so on
		// alternating.
		boolean colored = true;
		// Rows start at grid row 2, leaving row 1 empty between the headers and the first row.
		int line = 2;

		// add the lines


		for(int i = 0; i<parts.size(); i++) {

			try {

				colored = !colored;
				int bgColor = application.getSystemProperty("Shaded1").intValue();

				if(colored)
					bgColor = application.getSystemProperty("Shaded2").intValue();

				int column = 1;

				// Fields are seeded from the part, which setValues() updates before More, so
				// values typed earlier survive the rebuild.
				Document part = parts.get(i).documentLinkValue().getDocument();

				// include

				document.addValue("DoInclude_" + i, part.get("DoInclude"), false);

				addField(new Geometry(1, 1, column++, line), "DoInclude_" + i,"EmployeeShareList")
					.setBackgroundColor(bgColor);

				// invoice

				document.addValue("Invoice_" + i, part.getValue("Invoice"), false);
				// The invoice column is shown but disabled; setValues() resets every row's invoice
				// to this header anyway.
				document.setProperty("Invoice_" + i, "Enabled", new Value("0"));

				addField(new Geometry(1, 1, column++, line), "Invoice_" + i,"EmployeeShareList")
					.setBackgroundColor(bgColor);

				addSpace(new Geometry(1, 1, column++, line),"EmployeeShareList")
					.setBackgroundColor(bgColor);


				// employee

				document.addValue("Employee_" + i, part.getValue("Employee"), false);
				// Restricts the employee choice to the InvoiceEmployees collection registered
				// above.
				document.setProperty("Employee_" + i, "Collection", new Value("InvoiceEmployees"));
				document.setProperty("Employee_" + i, "ShowRemove", new Value("0"));
				addField(new Geometry(1, 1, column++, line), "Employee_" + i,"EmployeeShareList")
					.setBackgroundColor(bgColor);

				addSpace(new Geometry(1, 1, column++, line),"EmployeeShareList")
					.setBackgroundColor(bgColor);


				//Percent

				document.addValue("Percentage_" + i, new Value(part.getValue("Percentage")), false);
				// Asks the field for two decimals within 0 to 100; Confirm separately checks
				// single values above 100 and the total of all rows.
				document.setProperty("Percentage_" + i, "Precision", new Value("2"));
				document.setProperty("Percentage_" + i, "Min", new Value("0"));
				document.setProperty("Percentage_" + i, "Max", new Value("100"));
				document.setProperty("Percentage_" + i, "Unit", new Value("%"));

				addField(new Geometry(1, 1, column++, line), "Percentage_" + i,"EmployeeShareList")
					.setBackgroundColor(bgColor);

				addSpace(new Geometry(1, 1, column++, line),"EmployeeShareList")
					.setBackgroundColor(bgColor);

				//Amount Share

				document.addValue("AmountShare_" + i, new Value(part.getValue("AmountShare")), false);
				// Marks the field as a money amount.
				document.setProperty("AmountShare_" + i, "SubType", new Value("MONEY"));

				addField(new Geometry(1, 1, column++, line), "AmountShare_" + i,"EmployeeShareList")
					.setBackgroundColor(bgColor);

				addSpace(new Geometry(1, 1, column++, line),"EmployeeShareList")
					.setBackgroundColor(bgColor);

				// Advanced only after a row is fully built; a DuplicateValueException aborts the
				// row before this line, and the next row then takes the same grid line.
				line++;

			} catch(DuplicateValueException ex) {
			}

		} //for()


		// redisplay

		redisplay();

	} // install()


	//---------------------------------------------------------------------- interface ExtendedActionListener


	/**
	 * If the button "Cancel" (actionCommand "Cancel") is pressed, the dialog is closed. If the button "OK"
	 * (actionCommand "Confirm") is pressed, all filled lines are checked; valid lines lead to employee share
	 * documents being saved (if included) or deleted (if not included). The actionCommand "More" adds lines.
	 */
	@Override
	public void actionPerformed(ActionEvent e) throws Exception {

		if(e.getActionCommand().equals("Cancel")) {

			application.close(this);

		} else if(e.getActionCommand().equals("Confirm")) { // confirm

			// Totals and checks read the parts, not the fields, so the entered values must be
			// copied into the parts first.
			setValues();

			List employeeShareList = new ArrayList();
			List employeeShareDeleteList = new ArrayList();

			Projectile projectile = (Projectile) application.getData("Projectile");
			projectile.getConfig();

			double totalPercentage = 0;
			double totalAmount = 0;
			// Only the amount left after travel and foreign invoice costs is shared out. For
			// example, 1000 minus 150 travel minus 50 foreign costs gives a net 800, and every
			// percentage below refers to that 800.
			double invoiceAmount = invoiceHeader.doubleValue("InvoiceAmount");

			/* Subtracting travel costs from invoiceAmount, because travel costs are not
			* considered in distribution on employees */
			double travelCosts = getTravelCosts(invoiceHeader);
			invoiceAmount -= travelCosts;

			/*Subtracting foreign invoice costs from invoiceAmount, because foreign invoice costs are not
			* considered in distribution on employees */
			double foreignInvoiceCosts = getForeignInvoiceCosts(invoiceHeader);
			invoiceAmount -= foreignInvoiceCosts;

			// in the first cycle, for each line (part) we check the percentage
			// if percentage is not null, and amount is null then count the amount;
			// if amount is not null, and percentage is null then count the percentage;

			// at the same time we update the total amount and percentage

			for(int i = 0; i<parts.size(); i++) {
				Document part = parts.get(i).documentLinkValue().getDocument();

				// Only non-empty, included rows with both an employee and an invoice count toward
				// the totals; excluded rows are summed nowhere.
				if(!checkEmpty(part)&&part.get("DoInclude").booleanValue() && part.documentLinkValue("Employee")!=null && part.documentLinkValue("Invoice")!=null ){

					if(!part.getValue("Percentage").isNull()&&part.getValue("AmountShare").isNull()){
						// Example: with a net of 800, Percentage 12.5 gives 100.00. The amount is
						// rounded to two places before it is added to totalAmount.
						double newAmountShare = (part.doubleValue("Percentage")/100)*invoiceAmount;
						newAmountShare = Value.round(newAmountShare, 2);
						totalPercentage = totalPercentage + part.doubleValue("Percentage");

						totalAmount = totalAmount + newAmountShare;

					} else
						if(!part.getValue("AmountShare").isNull()&&part.getValue("Percentage").isNull()){
						// Example: AmountShare 200 of a net 800 gives 25.00 percent. A row that
						// has both values adds them as entered.
						double newPercentage = (part.doubleValue("AmountShare")*100)/invoiceAmount;
						newPercentage = Value.round(newPercentage, 2);
						totalPercentage = totalPercentage + newPercentage;

						totalAmount = totalAmount + part.doubleValue("AmountShare");
					}else
						if(!part.getValue("Percentage").isNull()&&!part.getValue("AmountShare").isNull()){
						totalPercentage = totalPercentage + part.doubleValue("Percentage");
						totalAmount = totalAmount + part.doubleValue("AmountShare");
					}

				}
			}

			// at the second cycle, we check each part and each field trying to create an employee share document

			Log currentLog = new Log();

			boolean showMessage1 = true;
			boolean showMessage2 = true;

			for(int i = 0; i<parts.size(); i++) {

				Document part = parts.get(i).documentLinkValue().getDocument();

				DocumentLink checkPartLink = null;

				// Unlike the first pass, this one ignores DoInclude, so excluded rows are also
				// checked and later queued for deletion.
				if(!checkEmpty(part)&&part.documentLinkValue("Employee")!=null && part.documentLinkValue("Invoice")!=null){

					Value[] keys = new Value[2];
					keys[0] = part.getValue("Invoice");
					keys[1] = part.getValue("Employee");
					// The key is the pair of invoice and employee, so this link names the share
					// for that pair; two rows with the same employee build the same link.
					checkPartLink = new DocumentLink(".", "Default", "EmployeeShare", keys);

					Document employeeShareDoc = null;

					// A share already stored for this header is loaded and updated in place;
					// otherwise a new EmployeeShare document is created.
					if(invoiceEmployeeShares.contains(new Value(checkPartLink))){
						employeeShareDoc = application.getDocument(checkPartLink);
					}else{
						employeeShareDoc = application.createDocument("EmployeeShare");
					}
					employeeShareDoc.setValue("Invoice", part.getValue("Invoice"));
					employeeShareDoc.setValue("Employee", part.getValue("Employee"));
					double newAmountShare = 0;
					double newPercentage = 0;
					// Same derivation as in the first pass, now written to the share: whichever of
					// Percentage or AmountShare is missing is computed from the net amount and
					// rounded to two places.
					if(!part.getValue("Percentage").isNull()&&part.getValue("AmountShare").isNull()){
					employeeShareDoc.setValue("Percentage", part.getValue("Percentage"));
					newAmountShare = (part.doubleValue("Percentage")/100)*invoiceAmount;
					newAmountShare = Value.round(newAmountShare, 2);
					employeeShareDoc.setValue("AmountShare", new Value(newAmountShare));

					} else
						if(!part.getValue("AmountShare").isNull()&&part.getValue("Percentage").isNull()){
					employeeShareDoc.setValue("AmountShare", part.getValue("AmountShare"));
					newPercentage = (part.doubleValue("AmountShare")*100)/invoiceAmount;
					newPercentage = Value.round(newPercentage, 2);
					employeeShareDoc.setValue("Percentage", new Value(newPercentage));
					}else
						if(!part.getValue("Percentage").isNull()&&!part.getValue("AmountShare").isNull()){
					employeeShareDoc.setValue("Percentage", part.getValue("Percentage"));
					employeeShareDoc.setValue("AmountShare", part.getValue("AmountShare"));
					}

					// run the validity checking action on the document

					application.performDocumentAction(employeeShareDoc, "actionEvent:ValidityChecking");

					// validate the document

					employeeShareDoc.validate();

					// The validity may be null, so each check below creates one before it marks a
					// field.
					DocumentValidity validity = employeeShareDoc.getValidity();

					// When both values are given, they must agree to two decimals. With a net of
					// 800, AmountShare 200 needs Percentage 25.00 exactly, so 25.5 is flagged.
					if(!part.getValue("Percentage").isNull()&&!part.getValue("AmountShare").isNull()){
						double correctPercentage = (part.doubleValue("AmountShare")*100)/invoiceAmount;
						correctPercentage = Value.round(correctPercentage, 2);
						if(part.doubleValue("Percentage")!= correctPercentage){
							String message = application.getCaption("Error", "Percentage and AmountShare are not in the correct relation");

							if(validity == null)
								validity = new DocumentValidity(application, (byte) 2, null);
							else
								validity.add(document.getValidity());

							validity.invalidateField("Percentage", (byte) 2, message);
						}
					}

					// At most one of these four checks applies per row, in this order: a single
					// amount above the net amount, a single percentage above 100, then the two
					// totals from the first pass.
					if(!part.getValue("AmountShare").isNull() && part.doubleValue("AmountShare")> invoiceAmount){
						String message = application.getCaption("Error", "AmountShare couldn't be greater as InvoiceAmount");

						if(validity == null)
								validity = new DocumentValidity(application, (byte) 2, null);
							else
								validity.add(document.getValidity());

							validity.invalidateField("AmountShare", (byte) 2, message);
					}
					else if(!part.getValue("Percentage").isNull() && part.doubleValue("Percentage")> 100){
						String message = application.getCaption("Error", "Percentage couldn't be greater as 100 Percent");

						if(validity == null)
								validity = new DocumentValidity(application, (byte) 2, null);
							else
								validity.add(document.getValidity());

							validity.invalidateField("Percentage", (byte) 2, message);
					}
					else if(totalAmount > invoiceAmount){
						// The flag reports the total error only on the first row that reaches this
						// branch, so the log does not repeat it for every row.
						if(showMessage1){
							String message = application.getCaption("Error", "TotalAmountShare couldn't be greater as InvoiceAmount");

							if(validity == null)
								validity = new DocumentValidity(application, (byte) 2, null);
							else
								validity.add(document.getValidity());

							validity.invalidateField("AmountShare", (byte) 2, message);
							showMessage1 = false;
						}
					}
					else if(totalPercentage > 100){
						if(showMessage2){
							String message = application.getCaption("Error", "TotalPercentage couldn't be greater as 100 Percent");

							if(validity == null)
								validity = new DocumentValidity(application, (byte) 2, null);
							else
								validity.add(document.getValidity());

							validity.invalidateField("Percentage", (byte) 2, message);
							showMessage2 = false;
						}
					}

					// A row with a nonzero validity goes to the log. Only rows without errors are
					// queued, included ones for saving and excluded ones for deletion.
					if(validity != null && validity.getValidity() != 0 )
							currentLog.logAll(validity.createLog(part));
					else{
						if(part.get("DoInclude").booleanValue())
							employeeShareList.add(employeeShareDoc);
						else
							employeeShareDeleteList.add(employeeShareDoc);
					}
				}
			}

			// If any row failed, nothing is saved or deleted. The log view shows the errors, and
			// the dialog stays open with its values.
			if(currentLog != null && currentLog.size() > 0){
				// display the log

				createLogView(currentLog,false);
			}else{
				// The dialog is closed first, then every queued share is saved, and only after
				// that are the excluded ones deleted.
				application.close(this);
				for(int i = 0;i<employeeShareList.size();i++){
					Document employeeShare = (Document) employeeShareList.get(i);
					employeeShare.save(true);
				}
				for(int i = 0;i<employeeShareDeleteList.size();i++){
					Document employeeShare = (Document) employeeShareDeleteList.get(i);
					employeeShare.delete();
				}
			}

		} else if(e.getActionCommand().equals("More")) { // more

			// take over the values entered so far

			setValues();

			// add a number of new lines

			for(int i = 0; i<addLines; i++)
				addPart();

			// re-install the view

			install();
		}

	} // actionPerformed()


	//---------------------------------------------------------------------- private methods


	/**
	 * Adds a part for each existing employee share of the invoice.
	 */
	private void addEmployeeShareParts() {

		Document document = new DocumentImpl(application);
		Projectile projectile = (Projectile) application.getData("Projectile");

		// Each stored share becomes an included row with its invoice, employee, percentage and
		// amount copied, so reopening the dialog shows the split that was saved.
		for(int i = 0;i<invoiceEmployeeShares.size();i++){

			DocumentLink otherEmployeeShareBackLink = invoiceEmployeeShares.get(i).documentLinkValue();

			Document otherEmployeeShare = null;

			try {

				// Shares that cannot be loaded are reported and skipped, so there can be fewer
				// rows than links.
				otherEmployeeShare = application.getDocument(otherEmployeeShareBackLink);

			} catch(DataNotFoundException ex) {
				application.handleException(ex);
			} catch(AccessException ex) {
				application.handleException(ex);
			}
		// Create new document

		document = new DocumentImpl(application);

		if (otherEmployeeShare!=null)	{
			try {

				document.addValue("DoInclude", new Value(true), false);
				// Invoice and Employee are added with the true flag and the other values with
				// false, the same pattern addPart() uses.
				document.addValue("Invoice", otherEmployeeShare.getValue("Invoice"), true);
				document.addValue("Employee", otherEmployeeShare.getValue("Employee"), true);
				document.addValue("Percentage", otherEmployeeShare.getValue("Percentage"), false);
				document.addValue("AmountShare", otherEmployeeShare.getValue("AmountShare"), false);

			} catch(DuplicateValueException ex) {
			}

			// add part

			parts.add(new Value(new DocumentLink(document)));

		}
		}

	} //addEmployeeShareParts()

	/**
	 * Adds an empty part for the invoice.
	 */
	private void addPart() {

		// create new part document

		Document document = new DocumentImpl(application);

		Projectile projectile = (Projectile) application.getData("Projectile");
		projectile.getUser();

		// set values

		try {

			// A new row defaults to included and is bound to this header's link; the other three
			// values start from typed Value objects.
			document.addValue("DoInclude", new Value(true), false);
			document.addValue("Invoice", new Value(invoiceLink), true);
			document.addValue("Employee", new Value((byte)8), true);
			document.addValue("Percentage", new Value((byte)2), false);
			document.addValue("AmountShare", new Value((byte)2), false);

		} catch(DuplicateValueException ex) {
		}

		// add part

		parts.add(new Value(new DocumentLink(document)));

	} // addPart()


	/**
	 * Copies the values entered in the dialog into the parts.
	 */
	private void setValues() {

		// Parts and fields are matched by index, so parts must not be reordered or removed between
		// install() and this call.
		for(int i = 0; i<parts.size(); i++) {

			Document part = parts.get(i).documentLinkValue().getDocument();

			// The invoice is always reset to this header's link instead of being read from the
			// disabled field.
			part.setValue("Invoice", invoiceLink);
			part.setValue("Employee", document.getValue("Employee_" + i));
			part.setValue("Percentage", document.getValue("Percentage_" + i));
			part.setValue("AmountShare", document.getValue("AmountShare_" + i));

		}
	} // setValues()

	/**
	 * Returns true if employee, percentage and amount share of the part are all empty.
	 */

	private boolean checkEmpty(Document part) {

		boolean isEmpty = false;

		// Invoice and DoInclude are ignored here because every row carries both; a row holding
		// only a percentage or only an amount is not empty.
		if(part.getValue("Employee").isNull()&&part.getValue("Percentage").isNull()&&part.getValue("AmountShare").isNull())
			isEmpty = true;

		return isEmpty;
	} // checkEmpty()


	/**Retrieves Travel Costs from Invoice Header Document
	 *
	 * @return	travelCosts
	 */
	private double getTravelCosts(Document invoiceHeader) {

		double travelCosts = 0;
		Projectile projectile = (Projectile) application.getData("Projectile");
		// The customization's TravelCost list names the cost types whose receipts count as travel.
		// If the list is absent, only Travel and Drive sources count.
		Document defaultConfig = projectile.getCustomization("Projectile");
		Collection travelCostLinks = new Collection(application);
		if (defaultConfig.hasValue("TravelCost")){

			travelCostLinks = defaultConfig.collectionValue("TravelCost");
		}

		Collection invoiceLines = invoiceHeader.collectionValue("InvoiceLines");

		for(int lineIndex = 0; lineIndex < invoiceLines.size(); lineIndex++) {

			DocumentLink link = invoiceLines.get(lineIndex).documentLinkValue();

			link.setAccessControl(false);

			Document lineDoc = null;

			try {

				// If loading a line throws AccessException, the line is silently skipped; other
				// datastore errors are logged. Either way the line adds nothing.
				lineDoc = application.getDocument(link);

			} catch(AccessException ex) {

			} catch(DatastoreException ex) {
				application.log(ex);

			}

			if(lineDoc != null) {

				if(!lineDoc.getValue("Source").isNull()) {

					DocumentLink sourceLink = lineDoc.documentLinkValue("Source");

					sourceLink.setAccessControl(false);

					// Lines whose source is Travel or Drive always count, and a Receipt counts
					// only when its Cost is in the TravelCost list. For example, a 120 travel line
					// and a 30 qualifying receipt add up to 150 of AmountExternal.
					if(sourceLink.getType().equals("Travel")||sourceLink.getType().equals("Drive")) {

						travelCosts = travelCosts + lineDoc.doubleValue("AmountExternal");

					} else {

						if(sourceLink.getType().equals( "Receipt")){

							Document receiptDoc = null;

							try {

								receiptDoc = application.getDocument(sourceLink);

							} catch(AccessException ex) { // ignore this here

							} catch(DatastoreException ex) {
								application.log(ex);
							}

							if(receiptDoc != null) {

								if (!receiptDoc.getValue("Cost").isNull()){

									if (travelCostLinks.contains(receiptDoc.getValue("Cost")))

									travelCosts = travelCosts + lineDoc.doubleValue("AmountExternal");
								}
							}
						}
					}
				}
			}
		}
		return travelCosts;
	}

	/**
	 * Sums AmountExternal over the invoice lines whose source type is ForeignInvoiceLine, loading
	 * each line as getTravelCosts() does. Lines that fail to load or have no source add nothing.
	 */
	private double getForeignInvoiceCosts(Document invoiceHeader) {

		double forCosts = 0;


		Projectile projectile = (Projectile) application.getData("Projectile");
		projectile.getCustomization("Projectile");


		Collection invoiceLines = invoiceHeader.collectionValue("InvoiceLines");

		for(int lineIndex = 0; lineIndex < invoiceLines.size(); lineIndex++) {

			DocumentLink link = invoiceLines.get(lineIndex).documentLinkValue();

			link.setAccessControl(false);

			Document lineDoc = null;

			try {

				// An AccessException here is silently ignored and other datastore errors are
				// logged, so such a line is left out of the sum.
				lineDoc = application.getDocument(link);

			} catch(AccessException ex) {

			} catch(DatastoreException ex) {
				application.log(ex);

			}

			if(lineDoc != null) {

				if(!lineDoc.getValue("Source").isNull()) {

					DocumentLink sourceLink = lineDoc.documentLinkValue("Source");

					sourceLink.setAccessControl(false);

					if(sourceLink.getType().equals("ForeignInvoiceLine")) {

						forCosts = forCosts + lineDoc.doubleValue("AmountExternal");

					}
				}
			}
		}

		return forCosts;

	}

} // class EnterEmployeeShares_Dialog
