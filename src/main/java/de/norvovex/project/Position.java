/*
 * Fills an invoice line or delivery-note line from one source document (job, drive, receipt, item
 * sheet, foreign invoice line, travel, direct cost, anticipated invoice, item or project) and
 * reprices that line later. The shared state is the line document held in the inherited bobData
 * field. Each add method writes its Description, Hours, AmountInternal, AmountExternal (through
 * setExternalAmount), Cost and Source fields, reading display flags and cost defaults from
 * customization documents of an application component looked up by type. calculateSelf reads
 * Source and Hours back to recompute the amounts, and does nothing while Source is unset. The
 * header is found by following the Invoice link for lines of type InvoiceLine and the DeliveryNote
 * link for any other type.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.BillingUtils;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.Projectile;

/**
 * Wraps one line document; InvoiceLine and DeliveryNoteLine extend it and are built from a header,
 * a source document and one of the kind codes below.
 */
public class Position extends ProjectDependantImpl {

	/**
	 * Kind codes for the source of a line, from JOB = 0 to ANTICIPATED_INVOICE = 13; addTravelData
	 * passes DRIVE and RECEIPT to the line constructors when it turns the drives and receipts of a
	 * travel into lines of their own.
	 */
	public static final byte JOB = (byte) 0, RECEIPT = (byte) 1, DRIVE = (byte) 2, TRAVEL = (byte) 3, ITEMSHEET = (byte) 4, FOREIGN_INVOICE = (byte) 5,
	      DIRECTCOST = (byte) 6, BUDGET = (byte) 7, RESOURCEUSAGE = (byte) 8, ITEM = (byte) 9, RESOURCE = (byte) 10, PROJECT = (byte) 11, JOB_PLANNED = (byte) 12,
	      ANTICIPATED_INVOICE = (byte) 13;


	/**
	 * Takes the line document to fill; every method here reads and writes it through bobData.
	 */
	public Position (final Document bobData) {
		super(bobData);
	}


	/**
	 * Fills the line from a job, pricing its hours at the header's date. actualTime picks tracked
	 * time between the header's DateBegin and DateEnd; otherwise the job's EstimatedTime is used.
	 * The method returns without pricing when the header already has a line whose Source is this
	 * job.
	 */
	protected void addJobData (final Document job, final Document headerDocument, final boolean actualTime, final ComputationCache recalculateCache) {
		Application application = bobData.getApplication();
		// check if there is an invoice line already
		bobData.getValue("Source").setValue(new DocumentLink(job));
		// The header type decides which line type and header field the duplicate query matches:
		// InvoiceLine by Invoice for an InvoiceHeader, DeliveryNoteLine by DeliveryNote for any
		// other header. Source was already written just above, so an early return still leaves the
		// job link on this line.
		String headerType = headerDocument.getType();
		Query query = new Query();
		// Access control is off, so lines the current user cannot read still count as existing
		// lines for this job.
		query.setAccessControl(false);
		if (headerType.equals("InvoiceHeader")) {
			query.setDocumentType("InvoiceLine");
			query.add(Query.exp("Invoice", "=", new Value(headerDocument.createDocumentLink())));
		} else {
			query.setDocumentType("DeliveryNoteLine");
			query.add(Query.exp("DeliveryNote", "=", new Value(headerDocument.createDocumentLink())));
		}
		query.add(Query.exp("Source", "=", new Value(job.createDocumentLink())));
		CollectionDocument previousLinesForJob = application.performQuery(query);
		// Any match means the job already has a line on this header; this line then carries only
		// its Source and no amounts.
		if (previousLinesForJob.getDocumentCount() > 0) {
			return;
		}
		Job jobUtil = new Job(job);
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
		Document config = projectile.getCustomization("Projectile");
		boolean allowOverbilling = projectile.getSettings().getAllowOverBilling();
		// get hourly salary
		DateTime date = null;
		// The price date is the header's InvoiceDate for an InvoiceHeader and its DeliveryNoteDate
		// for any other header.
		if (headerType.equals("InvoiceHeader")) {
			date = headerDocument.dateValue("InvoiceDate");
		} else {
			date = headerDocument.dateValue("DeliveryNoteDate");
		}
		try {
			// Internal hourly rate valid on that date; AmountInternal becomes time multiplied by
			// this rate further down.
			Value hourlyPriceInternal = JobPricing.getHourlySalary(application, job, date, recalculateCache, false);
			double internalCost = 0.0;
			double externalCost = 0.0;
			// calculate expanses...
			// time tracking (if flag is set), hours*hourly price otherwise
			boolean ignoreResourceCost = false;
			// With BillResourceCostSeparately set true, the external hourly price is requested
			// without resource cost.
			if (config != null && config.hasValue("BillResourceCostSeparately") && config.booleanValue("BillResourceCostSeparately")) {
				ignoreResourceCost = true;
			}
			double hourlyPriceExternal = jobUtil.getHourlyPriceExternal(recalculateCache, ignoreResourceCost);
			double time = 0.0;
			// Tracked-time mode adds each period's assessable time and prices each period on its
			// own: periods of 0.5 h and 1.25 h at 80.00 give time 1.75 and externalCost 40.00 +
			// 100.00 = 140.00, each product passed through Value.round with two places.
			if (actualTime) {
				DateTime start = null;
				DateTime end = null;
				// A missing or null DateBegin or DateEnd leaves that bound null for the
				// time-tracking query.
				if (headerDocument.getValue("DateBegin") != null && !headerDocument.getValue("DateBegin").isNull()) {
					start = headerDocument.dateValue("DateBegin");
				}
				if (headerDocument.getValue("DateEnd") != null && !headerDocument.getValue("DateEnd").isNull()) {
					end = headerDocument.dateValue("DateEnd");
				}
				CollectionDocument tts = BillingUtils.getTimeTrackings(job, null, start, end, false, false);
				for (int t = 0; t < tts.getDocumentCount(); t++) {
					Document ttDoc = tts.getDocument(t);
					TimeTracking ttUtil = new TimeTracking(ttDoc);
					for (int p = 0; p < ttUtil.getPeriodCount(); p++) {
						double assTime = ttUtil.getAssessableTime(p);
						time += assTime;
						externalCost += Value.round(assTime * hourlyPriceExternal, 2);
					}
					// With overbilling off and an invoice header, each time tracking read here is
					// stamped with this header and saved at once without the mandatory check; a
					// failed save is only logged and the loop goes on.
					if (!allowOverbilling && headerDocument.getType().equals("InvoiceHeader")) {
						ttDoc.setValue("InvoiceHeader", headerDocument.createDocumentLink());
						try {
							ttDoc.save(true, false);// save without mandatory check
						}
						catch (ApplicationException ex) {
							application.log(ex);
						}
					}
				}
				// With overbilling allowed and no DateBegin, the summed tracking time is replaced
				// by the job's unbilled time for this header, and externalCost becomes time times
				// price with no per-period rounding. When DateBegin is set, the summed values
				// stay.
				if (allowOverbilling && start == null) {
					// If overbilling is allowed, it has to be calculated which hours of this job
					// were already billed, so only the unbilled ones are entered.
					time = BillingUtils.getUnbilledTimeUsingOverbilling(headerDocument, job, start, end);
					externalCost = time * hourlyPriceExternal;
					bobData.getValue("Hours").setValue(time);
				}
			} else {
				// Estimated mode: an EstimatedTime of 10 at an external price of 90 gives
				// externalCost 900.
				time = job.doubleValue("EstimatedTime");
				externalCost = time * hourlyPriceExternal;
				bobData.getValue("Hours").setValue(time);
			}
			// Negative time is clamped to 0 before Hours, InitialHours and the internal amount are
			// derived from it.
			if (time < 0) {
				time = 0;
			}
			bobData.getValue("Hours").setValue(time);
			// Internal amount is time times the internal rate, e.g. 1.75 h at 50.00 gives 87.50.
			internalCost = time * hourlyPriceInternal.doubleValue();
			String displayName = job.getDisplayName();
			// option: description in line without document type and/or document number
			if (config != null){
				if((config.hasValue("LineWithoutDocumentType") && config.booleanValue("LineWithoutDocumentType"))
						||	(config.hasValue("LineWithoutKey") && config.booleanValue("LineWithoutKey"))){
					displayName="";
					if(!config.hasValue("LineWithoutDocumentType") || !config.booleanValue("LineWithoutDocumentType"))displayName=application.getCaption("Document", job.getType()) + " ";
					if(!config.hasValue("LineWithoutKey") || !config.booleanValue("LineWithoutKey"))displayName+=job.getValue("Job")+" ";
					if(config.hasValue("LineWithOccupation") && config.booleanValue("LineWithOccupation")){
						if(! job.getValue("Occupation").isNull())displayName+=job.documentLinkValue("Occupation").getKey(0);
					}
					else{
						if(! job.getValue("Description").isNull())displayName+=job.getValue("Description");
					}
				}
				
			}
			bobData.getValue("Description").setValue(displayName);
			// InitialHours is written only on line types that have that field.
			if (bobData.hasValue("InitialHours")) {
				bobData.getValue("InitialHours").setValue(time);
			}
			bobData.getValue("AmountInternal").setValue(internalCost);
			setExternalAmount(bobData, externalCost);
			// Cost is chosen in this order: a link built from STANDARD_KONTO of the first
			// customization read here; else a link from Standard_Kostenart of the second; else
			// StandardJobCost of the config document when present and not null; else a link to the
			// document the application holds as ProjectCost.
			Document agendaConfig = projectile.getCustomization("Agenda");
			String konto = "3107";
			Document fundingConfig = projectile.getCustomization("Funding");
			String cost = "0831";
			Document configDocument = projectile.getConfig();
			if (agendaConfig != null && agendaConfig.hasValue("STANDARD_KONTO")) {
				konto = agendaConfig.stringValue("STANDARD_KONTO");
				bobData.getValue("Cost").setValue(new DocumentLink(".", "Default", "Cost", new Value(konto)));
			} else {
				if (fundingConfig != null && fundingConfig.hasValue("Standard_Kostenart")) {
					cost = fundingConfig.stringValue("Standard_Kostenart");
					DocumentLink costLink = new DocumentLink(".", "Default", "Cost", new Value(cost));
					// The fetched cost document is not kept. The lookup, made with access control
					// off on the link, only passes a missing or unreadable cost to
					// handleException, and the link is stored whether or not it resolves.
					try {
						costLink.setAccessControl(false);
						application.getDocument(costLink);
					} catch (DatastoreException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					}
					bobData.getValue("Cost").setValue(costLink);
				} else {
					if(configDocument != null
							&& configDocument.hasValue("StandardJobCost")
							&& ! configDocument.getValue("StandardJobCost").isNull()){
						bobData.setValue("Cost", configDocument.getValue("StandardJobCost"));
					} else{
						bobData.getValue("Cost").setValue(new DocumentLink((Document) application.getData("ProjectCost")));
					}
				}
			}
			// UnitPrice is the external hourly price, so after the next step UnitPrice times Hours
			// reproduces the rounded AmountExternal.
			bobData.setValue("UnitPrice", hourlyPriceExternal);
			double extPrice = bobData.doubleValue("AmountExternal");
			// derive the hours from the rounded external amount
			if (hourlyPriceExternal != 0.0)
			{
				// An AmountExternal of 140.00 at 80.00 gives Hours 1.75. A zero price skips this
				// step, which avoids a division by zero, and Hours keeps the clamped time.
				extPrice = Value.round(extPrice,2);
				double timeR = extPrice / hourlyPriceExternal;
				bobData.setValue("Hours", timeR);
			}
		} catch (DatastoreException ex) {
			// Datastore errors during pricing go to the application handler; fields written before
			// the failure stay on the line.
			application.handleException(ex);
		}
	}


	/**
	 * Fills the line from a drive. Hours is the drive's hours, or 1 when its alternative is
	 * "Miles". AmountInternal and AmountExternal are elements 0 and 1 of the cost array that the
	 * drive computes for that alternative.
	 */
	protected void addDriveData (final Document drive) {
		Application application = bobData.getApplication();
		Drive driveUtil = new Drive(drive);
		String alternative = driveUtil.getAlternative();
		double hours = 0.0;
		if (!alternative.equals("Miles")) {
			hours = driveUtil.getHours();
		} else {
			hours = 1;
		}
		double[] driveCost = driveUtil.driveCost(alternative);
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
		Document config = projectile.getCustomization("Projectile");
		String displayName = drive.getDisplayName();
		// option: description in line without document type and/or document number
		if (config != null){
			if((config.hasValue("LineWithoutDocumentType") && config.booleanValue("LineWithoutDocumentType"))
					||	(config.hasValue("LineWithoutKey") && config.booleanValue("LineWithoutKey"))){
				displayName="";
				if(!config.hasValue("LineWithoutDocumentType") || !config.booleanValue("LineWithoutDocumentType"))displayName=application.getCaption("Document", drive.getType()) + " ";
				if(!config.hasValue("LineWithoutKey") || !config.booleanValue("LineWithoutKey"))displayName+=drive.getValue("Drive")+" ";
				if(drive.getValue("DriveBegin") != null && ! drive.getValue("DriveBegin").isNull())displayName+=drive.getValue("DriveBegin");
			}
			
		}
		bobData.getValue("Description").setValue(displayName);
		bobData.getValue("Hours").setValue(hours);
		bobData.getValue("AmountInternal").setValue(driveCost[0]);
		setExternalAmount(bobData,driveCost[1]);
		// Cost order for drives: STANDARD_KONTO of the first customization; else Reise_Kostenart
		// of the second, looked up with access control off and stored even if unreadable; else the
		// drive's own Cost when set; else ProjectCost.
		Document agendaConfig = projectile.getCustomization("Agenda");
		String konto = "3107";
		Document fundingConfig = projectile.getCustomization("Funding");
		if (agendaConfig != null && agendaConfig.hasValue("STANDARD_KONTO")) {
			konto = agendaConfig.stringValue("STANDARD_KONTO");
			bobData.getValue("Cost").setValue(new DocumentLink(".", "Default", "Cost", new Value(konto)));
		} else {
			if (fundingConfig != null && fundingConfig.hasValue("Reise_Kostenart")) {
				String cost = "0838";
				cost = fundingConfig.stringValue("Reise_Kostenart");
				DocumentLink costLink = new DocumentLink(".", "Default", "Cost", new Value(cost));
				try {
					costLink.setAccessControl(false);
					application.getDocument(costLink);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				bobData.getValue("Cost").setValue(costLink);
			} else {
				if (drive.hasValue("Cost") && !drive.getValue("Cost").isNull()) {
					bobData.setValue("Cost", drive.getValue("Cost"));
				} else {
					bobData.getValue("Cost").setValue(new DocumentLink((Document) application.getData("ProjectCost")));
				}
			}
		}
		// Here Source is set last, while addJobData sets it before anything else.
		bobData.getValue("Source").setValue(new DocumentLink(drive));
	}


	/**
	 * Fills the line from a receipt as one unit whose internal and external amounts are both the
	 * receipt's net amount; Cost is taken from the receipt.
	 */
	protected void addReceiptData (final Document receipt) {
		Application application = bobData.getApplication();
		Receipt receiptUtil = new Receipt(receipt);
		double amountNetto = receiptUtil.getAmountNetto();
		Document cost = receiptUtil.getCost();
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
		Document config = projectile.getCustomization("Projectile");
		String displayName = receipt.getDisplayName();
		// option: description in line without document type and/or document number
		if (config != null){
			displayName="";
			if(!config.hasValue("LineWithoutDocumentType") || !config.booleanValue("LineWithoutDocumentType"))displayName=application.getCaption("Document", receipt.getType()) + " ";
			if(!config.hasValue("LineWithoutKey") || !config.booleanValue("LineWithoutKey"))displayName+=receipt.getValue("Receipt")+" ";
			if(receipt.getValue("Description") != null && ! receipt.getValue("Description").isNull())displayName+=receipt.getValue("Description");
		}
		bobData.getValue("Description").setValue(displayName);
		bobData.getValue("Hours").setValue(1);
		bobData.getValue("AmountInternal").setValue(amountNetto);
		setExternalAmount(bobData,amountNetto);
		// cost for receipt from source doc
		bobData.getValue("Cost").setValue(new DocumentLink(cost));
		bobData.getValue("Source").setValue(new DocumentLink(receipt));
	}


	/**
	 * Fills the line from an item sheet. Hours is the quantity, AmountInternal is the linked
	 * item's PurchasePrice times that quantity, and AmountExternal is the sheet total less
	 * BilledAmount. A total of 500 with 200 billed and 10 units at 12 gives external 300 and
	 * internal 120.
	 */
	protected void addItemSheetData (final Document item) {
		Application application = bobData.getApplication();
		ItemSheet itemUtil = new ItemSheet(item);
		double amount = 0.0;
		Document itemDocument = null;
		try {
			// If the item cannot be read, handleException runs and the purchase price stays 0, so
			// AmountInternal becomes 0.
			itemDocument = application.getDocument(item.documentLinkValue("Item"));
		} catch (AccessException ex) {
			application.handleException(ex);
		} catch (DataNotFoundException ex) {
			application.handleException(ex);
		}
		if (itemDocument != null) {
			amount = itemDocument.doubleValue("PurchasePrice");
		}
		double amountTotal = itemUtil.getAmountTotal();
		// Only the part of the total beyond BilledAmount is charged, and only on sheets that have
		// that field.
		if (item.hasValue("BilledAmount")) {
			amountTotal -= item.doubleValue("BilledAmount");
		}
		int number = itemUtil.getNumber();
		Document cost = itemUtil.getCost();
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
		Document config = projectile.getCustomization("Projectile");
		// description for itemsheet
		if (config != null && config.hasValue("ItemSheetDescription") && config.booleanValue("ItemSheetDescription")) {
			bobData.getValue("Description").setValue(item.getDisplayName(false));
		} else{
			String displayName = item.getDisplayName();
			// option: description in line without document type and/or document number
			if (config != null) {
				if ((config.hasValue("LineWithoutDocumentType") && config.booleanValue("LineWithoutDocumentType")) || (config.hasValue("LineWithoutKey") && config.booleanValue("LineWithoutKey"))) {
					displayName = "";
					if (!config.hasValue("LineWithoutDocumentType") || !config.booleanValue("LineWithoutDocumentType")){
						displayName = application.getCaption("Document", item.getType()) + " ";
					}
					if (!config.hasValue("LineWithoutKey") || !config.booleanValue("LineWithoutKey")) displayName += item.getValue("ItemNumber") + " ";
					// The last part is the caption of the linked Item document rather than a field
					// of the sheet.
					if (item.getValue("Item") != null && !item.getValue("Item").isNull()) displayName += application.getCaption(item.documentLinkValue("Item"),false);
				}
			}
			bobData.getValue("Description").setValue(displayName);
		}
		bobData.getValue("Hours").setValue(number);
		bobData.getValue("AmountInternal").setValue(amount * number);
		setExternalAmount(bobData, amountTotal);
		bobData.getValue("Cost").setValue(new DocumentLink(cost));
		bobData.getValue("Source").setValue(new DocumentLink(item));
	}


	/**
	 * Fills the line from a foreign invoice line as one unit. Its internal amount, raised by a
	 * surcharge when the cost type asks for one, becomes both the internal and the external
	 * amount.
	 */
	protected void addForeignInvoiceData (final Document foreignInvoiceLine) {
		Application application = bobData.getApplication();
		ForeignInvoiceLine forInvUtil = new ForeignInvoiceLine(foreignInvoiceLine);
		Document cost = forInvUtil.getCost();
		double amountInternal = forInvUtil.getAmountInternal();
		// An amount of 200 with a surcharge of 15 gives 200 × 1.15 = 230. A surcharge of 0 or less
		// leaves the amount unchanged.
		if (cost.hasValue("AddSurchargeForWorkCost") && cost.booleanValue("AddSurchargeForWorkCost")) {
			double surchargeForWorkCost = forInvUtil.getSurchargeForWorkCost();
			if (surchargeForWorkCost > 0.0) {
				amountInternal *= ((surchargeForWorkCost / 100.0) + 1);
			}
		}
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
		Document config = projectile.getCustomization("Projectile");
		String displayName = foreignInvoiceLine.getDisplayName();
		// option: description in line without document type and/or document number
		if (config != null){
			if((config.hasValue("LineWithoutDocumentType") && config.booleanValue("LineWithoutDocumentType"))
					||	(config.hasValue("LineWithoutKey") && config.booleanValue("LineWithoutKey"))){
				displayName="";
				if(!config.hasValue("LineWithoutDocumentType") || !config.booleanValue("LineWithoutDocumentType"))displayName=application.getCaption("Document", foreignInvoiceLine.getType()) + " ";
				// The key part is the caption of the linked Invoice followed by this line's
				// Position value.
				if(!config.hasValue("LineWithoutKey") || !config.booleanValue("LineWithoutKey"))displayName+= application.getCaption(foreignInvoiceLine.documentLinkValue("Invoice"), false)+" "+ foreignInvoiceLine.getValue("Position")+" ";
				if(foreignInvoiceLine.getValue("Description") != null && ! foreignInvoiceLine.getValue("Description").isNull())displayName+=foreignInvoiceLine.getValue("Description");
			}
			
		}
		bobData.getValue("Description").setValue(displayName);
		bobData.getValue("Hours").setValue(1);
		bobData.getValue("AmountInternal").setValue(amountInternal);
		setExternalAmount(bobData, amountInternal);
		bobData.getValue("Cost").setValue(new DocumentLink(cost));
		bobData.getValue("Source").setValue(new DocumentLink(foreignInvoiceLine));
	}


	/**
	 * Fills the line from a travel. TravelOption in the system document selects the mode. When it
	 * is off, this line holds only the travel's own amount, it is saved, and the travel's drives
	 * and receipts become lines of their own. When it is on, the whole travel cost forms one block
	 * line.
	 */
	protected void addTravelData (final Document headerDocument, final Document travel) throws Exception {
		Application application = bobData.getApplication();
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
		Document systemDocument = projectile.getSystemDocument();
		boolean travelAsBlock = false;
		travelAsBlock = systemDocument.booleanValue("TravelOption");
		Travel travelUtil = new Travel(travel);
		ValueList drives = travelUtil.getDrives();
		ValueList receipts = travelUtil.getReceipts();
		if (!travelAsBlock) {
			// Non-block mode starts from catering expenses. A BILLING_FLAT type replaces them with
			// BillingFlatAmount, and a BILLING_DAILY_FLAT type with a non-null DailyFlatAmount
			// replaces them with days times that amount.
			double amountExternal = travelUtil.getCateringExpenses();
			if (travel.hasValue("BillingType")) {
				if (!travel.getValue("BillingType").isNull() && travel.stringValue("BillingType").equals(TravelUtils.BILLING_FLAT)) {
					amountExternal = travel.doubleValue("BillingFlatAmount");
				} else if (!travel.getValue("BillingType").isNull() && travel.stringValue("BillingType").equals(TravelUtils.BILLING_DAILY_FLAT)) {
					if (travel.hasValue("DailyFlatAmount") && !travel.getValue("DailyFlatAmount").isNull()) {
						double dailyFlatAmount = travel.doubleValue("DailyFlatAmount");
						DateTime begin = travel.dateTimeValue("TimeBegin");
						DateTime end = travel.dateTimeValue("TimeEnd");
						// Days are counted from TimeBegin to TimeEnd with daysTill; 3 days at
						// 24.00 give 72.00.
						long days = begin.daysTill(end);
						amountExternal = days * dailyFlatAmount;
					}
				}
				// The project share is looked up only when the travel has a BillingType field. The
				// first TravelProjectPart for this travel and the header's project with a non-null
				// Percentage scales the amount, so 50 % of 72.00 gives 36.00.
				Query query = new Query();
				query.setAccessControl(false);
				query.setDocumentType("TravelProjectPart");
				query.add(Query.exp("Travel", "=", new Value(new DocumentLink(travel))));
				query.add(Query.exp("Project", "=", headerDocument.getValue("Project")));
				CollectionDocument parts = application.performQuery(query);
				if (parts.getDocumentCount() > 0) {
					Document partDoc = parts.getDocument(0);
					if (!partDoc.getValue("Percentage").isNull()) {
						double percentage = partDoc.doubleValue("Percentage");
						amountExternal *= (percentage / 100.0);
					}
				}
			}
			Document config = projectile.getCustomization("Projectile");
			String displayName = travel.getDisplayName();
			// option: description in line without document type and/or document number
			if (config != null){
				if((config.hasValue("LineWithoutDocumentType") && config.booleanValue("LineWithoutDocumentType"))
						||	(config.hasValue("LineWithoutKey") && config.booleanValue("LineWithoutKey"))){
					displayName="";
					if(!config.hasValue("LineWithoutDocumentType") || !config.booleanValue("LineWithoutDocumentType"))displayName=application.getCaption("Document", travel.getType()) + " ";
					if(!config.hasValue("LineWithoutKey") || !config.booleanValue("LineWithoutKey"))displayName+=travel.getValue("Travel")+" ";
					if(travel.getValue("Employee") != null && ! travel.getValue("Employee").isNull())displayName+=application.getCaption(travel.documentLinkValue("Employee"),false);
				}
				
			}
			bobData.getValue("Description").setValue(displayName);
			bobData.getValue("Hours").setValue(1);
			// In this mode the internal amount is the same value as the external one.
			bobData.getValue("AmountInternal").setValue(amountExternal);
			setExternalAmount(bobData, amountExternal);
			Document agendaConfig = projectile.getCustomization("Agenda");
			String konto = "3107";
			Document fundingConfig = projectile.getCustomization("Funding");
			if (agendaConfig != null && agendaConfig.hasValue("STANDARD_KONTO")) {
				konto = agendaConfig.stringValue("STANDARD_KONTO");
				bobData.getValue("Cost").setValue(new DocumentLink(".", "Default", "Cost", new Value(konto)));
			} else {
				if (fundingConfig != null && fundingConfig.hasValue("Reise_Kostenart")) {
					String cost = "0838";
					cost = fundingConfig.stringValue("Reise_Kostenart");
					DocumentLink costLink = new DocumentLink(".", "Default", "Cost", new Value(cost));
					try {
						costLink.setAccessControl(false);
						application.getDocument(costLink);
					} catch (DatastoreException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					}
					bobData.getValue("Cost").setValue(costLink);
				} else {
					if (travel.hasValue("Cost") && !travel.getValue("Cost").isNull()) {
						bobData.setValue("Cost", travel.getValue("Cost"));
					} else {
						bobData.getValue("Cost").setValue(new DocumentLink((Document) application.getData("ProjectCost")));
					}
				}
			}
			bobData.getValue("Source").setValue(new DocumentLink(travel));
			// The travel line is saved before the drive and receipt lines are created; a failed
			// save is only logged and the loops still run.
			try {
				bobData.save(true);
			} catch (DatastoreException ex) {
				application.log(ex);
			}
			/**
			 * alle Fahrten &uuml;bernehmen.
			 */
			for (int i = 0; i < drives.size(); i++) {
				// Each drive linked from the travel is loaded; a failed load is handled and that
				// drive is skipped.
				Value driveKey = new Value(drives.get(i).documentLinkValue());
				DocumentLink link = driveKey.documentLinkValue();
				Document drive = null;
				try {
					drive = application.getDocument(link);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				if (drive != null) {
					// A drive without a ToBeBilled field, or with it true, gets its own line under
					// the header from getHeaderDocument. The line type matches the header type,
					// and the line is saved immediately; errors are handled per drive.
					if (!drive.hasValue("ToBeBilled") || drive.booleanValue("ToBeBilled")) {
						Document document = null;
						try {
							document = getHeaderDocument();
							Position newLine = null;
							if (document.getType().equals("InvoiceHeader")) {
								newLine = new InvoiceLine(document, drive, Position.DRIVE);
							} else {
								newLine = new DeliveryNoteLine(document, drive, Position.DRIVE);
							}
							newLine.getDocument().save(true);
						} catch (DatastoreException ex) {
							application.handleException(ex);
						} catch (AccessException ex) {
							application.handleException(ex);
						}
					}
				}
			}
			/**
			 * alle Belege &uuml;bernehmen.
			 */
			for (int i = 0; i < receipts.size(); i++) {
				Value receiptKey = new Value(receipts.get(i).documentLinkValue());
				DocumentLink link = receiptKey.documentLinkValue();
				Document receipt = null;
				try {
					receipt = application.getDocument(link);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				if (receipt != null) {
					// Receipts follow the same rule as drives, created with kind RECEIPT.
					if (!receipt.hasValue("ToBeBilled") || receipt.booleanValue("ToBeBilled")) {
						Document document = null;
						try {
							document = getHeaderDocument();
							Position newLine = null;
							if (document.getType().equals("InvoiceHeader")) {
								newLine = new InvoiceLine(document, receipt, Position.RECEIPT);
							} else {
								newLine = new DeliveryNoteLine(document, receipt, Position.RECEIPT);
							}
							newLine.getDocument().save(true);
						} catch (DatastoreException ex) {
							application.handleException(ex);
						} catch (AccessException ex) {
							application.handleException(ex);
						}
					}
				}
			}
		} else {
			// Block mode takes internal and external cost from travelCost at indexes 0 and 1.
			// Passenger costs are left out when IgnorePassengerCostsBilling is true.
			double amountInternal = 0.0;
			double amountExternal = 0.0;
			Document projectileConfig = projectile.getCustomization("Projectile");
			boolean ignorePassengerCosts = false;
			if (projectileConfig != null && projectileConfig.hasValue("IgnorePassengerCostsBilling") && projectileConfig.booleanValue("IgnorePassengerCostsBilling")) {
				ignorePassengerCosts = true;
			}
			double travelCost[] = travelUtil.travelCost(true, ignorePassengerCosts, true);
			amountInternal = travelCost[0];
			amountExternal = travelCost[1];
			// The flat billing types replace only the external amount here, but the project
			// percentage scales both amounts; 50 % turns 120 and 160 into 60 and 80.
			if (travel.hasValue("BillingType")) {
				if (!travel.getValue("BillingType").isNull() && travel.stringValue("BillingType").equals(TravelUtils.BILLING_FLAT)) {
					amountExternal = travel.doubleValue("BillingFlatAmount");
				} else if (!travel.getValue("BillingType").isNull() && travel.stringValue("BillingType").equals(TravelUtils.BILLING_DAILY_FLAT)) {
					if (travel.hasValue("DailyFlatAmount") && !travel.getValue("DailyFlatAmount").isNull()) {
						double dailyFlatAmount = travel.doubleValue("DailyFlatAmount");
						DateTime begin = travel.dateTimeValue("TimeBegin");
						DateTime end = travel.dateTimeValue("TimeEnd");
						long days = begin.daysTill(end);
						amountExternal = days * dailyFlatAmount;
					}
				}
				Query query = new Query();
				query.setAccessControl(false);
				query.setDocumentType("TravelProjectPart");
				query.add(Query.exp("Travel", "=", new Value(new DocumentLink(travel))));
				query.add(Query.exp("Project", "=", headerDocument.getValue("Project")));
				CollectionDocument parts = application.performQuery(query);
				if (parts.getDocumentCount() > 0) {
					Document partDoc = parts.getDocument(0);
					if (!partDoc.getValue("Percentage").isNull()) {
						double percentage = partDoc.doubleValue("Percentage");
						amountExternal *= (percentage / 100.0);
						amountInternal *= (percentage / 100.0);
					}
				}
			}
			Document config = projectile.getCustomization("Projectile");
			String displayName = travel.getDisplayName();
			// option: description in line without document type and/or document number
			if (config != null){
				if((config.hasValue("LineWithoutDocumentType") && config.booleanValue("LineWithoutDocumentType"))
						||	(config.hasValue("LineWithoutKey") && config.booleanValue("LineWithoutKey"))){
					displayName="";
					if(!config.hasValue("LineWithoutDocumentType") || !config.booleanValue("LineWithoutDocumentType"))displayName=application.getCaption("Document", travel.getType()) + " ";
					if(!config.hasValue("LineWithoutKey") || !config.booleanValue("LineWithoutKey"))displayName+=travel.getValue("Travel")+" ";
					if(travel.getValue("Employee") != null && ! travel.getValue("Employee").isNull())displayName+=application.getCaption(travel.documentLinkValue("Employee"),false);
				}
				
			}
			bobData.getValue("Description").setValue(displayName);
			bobData.getValue("Hours").setValue(1);
			bobData.getValue("AmountInternal").setValue(amountInternal);
			setExternalAmount(bobData, amountExternal);
			Document agendaConfig = projectile.getCustomization("Agenda");
			String konto = "3107";
			Document fundingConfig = projectile.getCustomization("Funding");
			// Same cost order as in non-block mode: first customization's key, then the second's
			// Reise_Kostenart, then the travel's Cost, then ProjectCost.
			if (agendaConfig != null && agendaConfig.hasValue("STANDARD_KONTO")) {
				konto = agendaConfig.stringValue("STANDARD_KONTO");
				bobData.getValue("Cost").setValue(new DocumentLink(".", "Default", "Cost", new Value(konto)));
			} else {
				if (fundingConfig != null && fundingConfig.hasValue("Reise_Kostenart")) {
					String cost = "0838";
					cost = fundingConfig.stringValue("Reise_Kostenart");
					DocumentLink costLink = new DocumentLink(".", "Default", "Cost", new Value(cost));
					try {
						costLink.setAccessControl(false);
						application.getDocument(costLink);
					} catch (DatastoreException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					}
					bobData.getValue("Cost").setValue(costLink);
				} else {
					if (travel.hasValue("Cost") && !travel.getValue("Cost").isNull()) {
						bobData.setValue("Cost", travel.getValue("Cost"));
					} else {
						bobData.getValue("Cost").setValue(new DocumentLink((Document) application.getData("ProjectCost")));
					}
				}
			}
			// Block mode neither saves this line nor creates drive or receipt lines.
			bobData.getValue("Source").setValue(new DocumentLink(travel));
		}
	}


	/**
	 * Fills the line from a direct cost as one unit whose internal and external amounts are both
	 * its net amount; Cost comes from the direct cost.
	 */
	protected void addDirectCostData (final Document directCost) {
		Application application = bobData.getApplication();
		DirectCost dirUtil = new DirectCost(directCost);
		double amountNetto = dirUtil.getAmountNetto();
		Document cost = dirUtil.getCost();
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
		Document config = projectile.getCustomization("Projectile");
		String displayName = directCost.getDisplayName();
		// option: description in line without document type and/or document number
		if (config != null){
			if((config.hasValue("LineWithoutDocumentType") && config.booleanValue("LineWithoutDocumentType"))
					||	(config.hasValue("LineWithoutKey") && config.booleanValue("LineWithoutKey"))){
				displayName="";
				if(!config.hasValue("LineWithoutDocumentType") || !config.booleanValue("LineWithoutDocumentType"))displayName=application.getCaption("Document", directCost.getType()) + " ";
				if(!config.hasValue("LineWithoutKey") || !config.booleanValue("LineWithoutKey"))displayName+=directCost.getValue("DirectCost")+" ";
				if(directCost.getValue("Description") != null && ! directCost.getValue("Description").isNull())displayName+=directCost.getValue("Description");
			}
			
		}
		bobData.getValue("Description").setValue(displayName);
		bobData.getValue("Hours").setValue(1);
		bobData.getValue("AmountInternal").setValue(amountNetto);
		setExternalAmount(bobData, amountNetto);
		bobData.getValue("Cost").setValue(new DocumentLink(cost));
		bobData.getValue("Source").setValue(new DocumentLink(directCost));
	}

	/**
	 * Fills the line from an anticipated invoice in the same way as a direct cost. The key part of
	 * the description reads the document's DirectCost field.
	 */
	protected void addAnticipatedInvoiceData (final Document anticipatedInvoice) {
		Application application = bobData.getApplication();
		AnticipatedInvoice antInvUtil = new AnticipatedInvoice(anticipatedInvoice);
		double amountNetto = antInvUtil.getAmountNetto();
		Document cost = antInvUtil.getCost();
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
		Document config = projectile.getCustomization("Projectile");
		String displayName = anticipatedInvoice.getDisplayName();
		// option: description in line without document type and/or document number
		if (config != null){
			if((config.hasValue("LineWithoutDocumentType") && config.booleanValue("LineWithoutDocumentType"))
					||	(config.hasValue("LineWithoutKey") && config.booleanValue("LineWithoutKey"))){
				displayName="";
				if(!config.hasValue("LineWithoutDocumentType") || !config.booleanValue("LineWithoutDocumentType"))displayName=application.getCaption("Document", anticipatedInvoice.getType()) + " ";
				if(!config.hasValue("LineWithoutKey") || !config.booleanValue("LineWithoutKey"))displayName+=anticipatedInvoice.getValue("DirectCost")+" ";
				if(anticipatedInvoice.getValue("Description") != null && ! anticipatedInvoice.getValue("Description").isNull())displayName+=anticipatedInvoice.getValue("Description");
			}
			
		}
		bobData.getValue("Description").setValue(displayName);
		bobData.getValue("Hours").setValue(1);
		bobData.getValue("AmountInternal").setValue(amountNetto);
		setExternalAmount(bobData, amountNetto);
		bobData.getValue("Cost").setValue(new DocumentLink(cost));
		bobData.getValue("Source").setValue(new DocumentLink(anticipatedInvoice));
	}

	/**
	 * Fills the line from an item as one unit, copying PurchasePrice into AmountInternal and
	 * SellingPrice into AmountExternal.
	 */
	protected void addItemData (final Document item) {
		Application application = bobData.getApplication();
		bobData.getValue("Description").setValue(item.getValue("Description"));
		bobData.getValue("Hours").setValue(1);
		bobData.getValue("AmountInternal").setValue(item.getValue("PurchasePrice"));
		setExternalAmount(bobData, item.doubleValue("SellingPrice"));
		try {
			// Cost is the first Cost document keyed "Fremdleistungen", read without access
			// control. If there is none, the application's VariousCost document is linked. Any
			// failure is handled and leaves Cost as it was.
			Query q = new Query();
			q.setAccessControl(false);
			q.setDocumentType("Cost");
			q.add(Query.exp("Cost", "=", new Value("Fremdleistungen")));
			CollectionDocument result = application.performQuery(q);
			if (result.getDocumentCount() > 0) {
				bobData.getValue("Cost").setValue(new DocumentLink(result.getDocument(0)));
			} else {
				bobData.getValue("Cost").setValue(new DocumentLink((Document) application.getData("VariousCost")));
			}
		} catch (Exception ex) {
			application.handleException(ex);
		}
		bobData.getValue("Source").setValue(new DocumentLink(item));
	}


	/**
	 * Fills the line from a project as one unit at the project's fixed price for both amounts;
	 * Cost is always the ProjectCost document.
	 */
	protected void addProjectData (final Document project) {
		Application application = bobData.getApplication();
		bobData.getValue("Description").setValue(project.getValue("Description"));
		bobData.getValue("Hours").setValue(1);
		double fixedPrice = Project.getProjectFixPrice(project);
		bobData.getValue("AmountInternal").setValue(fixedPrice);
		setExternalAmount(bobData, fixedPrice);
		bobData.getValue("Cost").setValue(new DocumentLink((Document) application.getData("ProjectCost")));
		bobData.getValue("Source").setValue(new DocumentLink(project));
	}


	/**
	 * Reprices the line from its Source document and current Hours, leaving Hours unchanged. If
	 * Source is null or missing, nothing happens. Otherwise an InvoiceLine gets its trade discount
	 * recalculated afterwards, even when the source could not be read.
	 */
	public void calculateSelf (final ComputationCache recalculateCache) {
		Application application = bobData.getApplication();
		Value source = bobData.getValue("Source");
		if (source != null && !source.isNull()) {
			Document sourceDocument = null;
			try {
				sourceDocument = application.getDocument(source.documentLinkValue());
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
			if (sourceDocument != null) {
				// Job source: external amount is Hours times the current external hourly price,
				// e.g. 1.75 h at 80 gives 140; AmountInternal keeps its earlier value.
				if (sourceDocument.getType().equals("Job")) {
					try {
						Job jobUtil = new Job(sourceDocument);
						double hours = bobData.doubleValue("Hours");
						boolean ignoreResourceCost = false;
						Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
						Document config = projectile.getCustomization("Projectile");
						if (config != null && config.hasValue("BillResourceCostSeparately") && config.booleanValue("BillResourceCostSeparately")) {
							ignoreResourceCost = true;
						}
						 
						double hourlyPriceExternal = jobUtil.getHourlyPriceExternal(recalculateCache, ignoreResourceCost);
						double externalCost = hours * hourlyPriceExternal;
						setExternalAmount(bobData, externalCost);
					} catch (DatastoreException ex) {
						application.handleException(ex);
					}
				} else if (sourceDocument.getType().equals("ItemSheet")) {
					ItemSheet itemUtil = new ItemSheet(sourceDocument);
					double hours = bobData.doubleValue("Hours");
					double price = itemUtil.getSellingPrice();
					double externalCost = hours * price;
					setExternalAmount(bobData, externalCost);
				} else if (sourceDocument.getType().equals("Item")) {
					Item itemUtil = new Item(sourceDocument);
					double hours = bobData.doubleValue("Hours");
					double purchasePrice = itemUtil.getPurchasePrice();
					double sellingPrice = itemUtil.getSellingPrice();
					double internalCost = hours * purchasePrice;
					double externalCost = hours * sellingPrice;
					setExternalAmount(bobData, externalCost);
					bobData.getValue("AmountInternal").setValue(internalCost);
				} else if (sourceDocument.getType().equals("Item")) {
					ItemSheet itemUtil = new ItemSheet(sourceDocument);
					double hours = bobData.doubleValue("Hours");
					double price = itemUtil.getSellingPrice();
					double externalCost = hours * price;
					setExternalAmount(bobData, externalCost);
				} else if (sourceDocument.getType().equals("ResourceUsage")) {
					double hours = bobData.doubleValue("Hours");
					ResourceUsage resUtil = null;
					resUtil = new ResourceUsage(sourceDocument);
					double prices[] = new double[2];
					prices[0] = 0.0;
					prices[1] = 0.0;
					if (resUtil != null) {
						prices = resUtil.getPrices(false, true);
					}
					setExternalAmount(bobData,(prices[1] * hours));
					bobData.getValue("AmountInternal").setValue(prices[0] * hours);
				} else if (sourceDocument.getType().equals("ResourceItem")) {
					double hours = bobData.doubleValue("Hours");
					double intern = 0.0;
					double extern = 0.0;
					if (!sourceDocument.getValue("PriceInternal").isNull())
					{
						intern = sourceDocument.doubleValue("PriceInternal");
					}
					if (!sourceDocument.getValue("PriceExternal").isNull())
					{
						extern = sourceDocument.doubleValue("PriceExternal");
					}
					bobData.getValue("AmountInternal").setValue(intern * hours);
					setExternalAmount(bobData, extern * hours);
				} else if (sourceDocument.getType().equals("Budget")) {
					if (!sourceDocument.getValue("Amount").isNull()) {
						if (!sourceDocument.getValue("Item").isNull()) {
							Document item = null;
							try {
								DocumentLink itemLink = sourceDocument.documentLinkValue("Item");
								itemLink.setAccessControl(false);
								item = application.getDocument(itemLink);
							} catch (DataNotFoundException ex) {
								application.handleException(ex);
							} catch (AccessException ex) {
								application.handleException(ex);
							}
							if (item != null) {
								Item itemUtil = new Item(item);
								double hours = bobData.doubleValue("Hours");
								double purchasePrice = itemUtil.getPurchasePrice();
								double sellingPrice = itemUtil.getSellingPrice();
								double internalCost = hours * purchasePrice;
								double externalCost = hours * sellingPrice;
								setExternalAmount(bobData, externalCost);
								bobData.getValue("AmountInternal").setValue(internalCost);
							}
						}
					}
				}
			}
			if (bobData.getType().equals("InvoiceLine")) {
				InvoiceLine.calculateTradeDiscount(bobData);
			}
			return;
		}
	}


	/**
	 * Returns the wrapped line document itself, so changes made to the result change this line.
	 */
	public Document getDocument () {
		return bobData;
	}


	/**
	 * Follows the Invoice link for an InvoiceLine and the DeliveryNote link otherwise. Returns
	 * null when reading is denied and throws a RuntimeException naming the link when it is broken.
	 */
	public Document getHeaderDocument () {
		String type = bobData.getType();
		String headerField = "";
		if (type.equals("InvoiceLine")) {
			headerField = "Invoice";
		} else {
			headerField = "DeliveryNote";
		}
		try {
			return bobData.followLinks(headerField, false, false, true, false);
		} catch (AccessException ex) {
			// A PmUser is not allowed to read this
			return null;
		} catch (DataNotFoundException ex) {
			throw new RuntimeException("Broken link from '" + bobData + "' via " + headerField);
		}
	}


	/**
	 * Follows the header's Project link and wraps the target, with the same null and exception
	 * rules as getHeaderDocument.
	 */
	@Override
	public Project getProject () {
		String type = bobData.getType();
		String headerField = "";
		if (type.equals("InvoiceLine")) {
			headerField = "Invoice";
		} else {
			headerField = "DeliveryNote";
		}
		try {
			return new Project(bobData.followLinks(headerField + ".Project", false, false, true, false));
		} catch (AccessException ex) {
			// A PmUser is not allowed to read this
			return null;
		} catch (DataNotFoundException ex) {
			throw new RuntimeException("Broken link from '" + bobData + "' via " + headerField + ".Project");
		}
	}
	
	// sets the external amount, and the original external amount where the document has one
	private void setExternalAmount(Document position, double amount){
		// Both fields receive the same value; AmountExternalOriginal is present only on some line
		// types, so its write is guarded by hasValue.
		if(position.hasValue("AmountExternalOriginal")){
			position.setValue("AmountExternalOriginal", amount);
		}
		position.setValue("AmountExternal", amount);
	}
}
