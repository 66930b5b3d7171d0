/*
 * Reacts to lifecycle events of a travel document by matching the event's command string in
 * actionPerformed. On creation it presets the employee, end date, flat rate, cost, cash-up flag,
 * receipt date, status and check state. When the project changes, it pushes the project onto
 * linked drives and receipts and copies billing values from the project. Before insert and update
 * it rebuilds rights when a project is linked. Validity checking goes through valid, which
 * recalculates nights and expense totals and collects every problem into one DocumentValidity. The
 * application field is set at the start of each event and is read by valid, getReimbursementAmount
 * and travelCost, so those helpers rely on actionPerformed having run first.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.consulting.ConsultingModule;
import de.norvovex.modules.consulting.DocumentBasedConsultingConfig;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.project.Drive;
import de.norvovex.project.Receipt;
import de.norvovex.project.Travel;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class ActionListener_Travel implements ExtendedActionListener {
	
	/**
	 * Reassigned from the event's document on every call to actionPerformed; the protected helpers
	 * read it, so calling them directly before any event leaves it null.
	 */
	protected Application application;
	
    /**
     * The source is cast to Document, so it must be one. A command that matches no branch passes
     * through without effect.
     */
    public void actionPerformed(ActionEvent e) throws Exception {

        Document document = (Document)e.getSource();
        application = document.getApplication();

        if (e.getActionCommand().equals("AfterCreate")) {
        	Projectile		projectile		= (Projectile)application.getComponentOfType(Projectile.class);
    		// When no user is returned, the Employee link is left unset.
    		Document 	user 			= projectile.getUser();
    		if (user != null) {
    			user.getValue("Employee");
    			
    			document.setValue("Employee", new DocumentLink(user));
    		}
    		// Midnight of the current day, reused below for both the end date and the receipt
    		// date.
    		DateTime todayCal = application.now();
    		todayCal.set(Calendar.HOUR_OF_DAY, 0);
    		todayCal.set(Calendar.MINUTE, 0);
    		todayCal.set(Calendar.SECOND, 0);
    		todayCal.set(Calendar.MILLISECOND, 0);
    		Document projectile_default = projectile.getCustomization("Projectile");
    		// The end date is preset unless a customization exists with DoNotPresetDate present
    		// and true. A missing customization or a missing flag both lead to the preset.
    		if (projectile_default == null || !(projectile_default.hasValue("DoNotPresetDate") && projectile_default.booleanValue("DoNotPresetDate"))) {
    			document.setValue("TimeEnd", new Value(todayCal, (byte) 5));
    		}
    		Document		config		= projectile.getConfig();
    		Query query = new Query();
    		// Without a config, no flat rate is looked up and FlatRate keeps whatever the new
    		// document already holds.
    		if(config != null){	// Handle the case that config is null
        	Value			country		= config.getValue ("Country");
        		
    		query = new Query();
    		query.setDocumentType ("FlatRate");
    		// Matches FlatRate documents on the Country taken from the config; a null country
    		// value is passed to the query unchanged.
    		query.addQueryExpression(new QueryExpression ("Country", (byte) 0, country));
   			CollectionDocument collection = application.performQuery(query);
    		int	found = collection.getDocumentCount();
    		// When several rates match, only the first document of the result is linked.
    		if (found > 0){
	        	Document flatrate = application.performQuery(query).getDocument(0);
	        	if (flatrate != null){
	        		document.setValue("FlatRate", new DocumentLink(flatrate));
	        	}
	        }
    		}
    		// The standard cost overwrites Cost only when the document has a Cost field and the
    		// config holds a non-null StandardTravelCost.
    		if (document.hasValue("Cost") && config != null && config.hasValue("StandardTravelCost") && !config.getValue("StandardTravelCost").isNull()) {
    			document.setValue("Cost", config.getValue("StandardTravelCost"));
    		}
    		if (document.hasValue("CashUp")) {
    			document.setValue("CashUp", new Value(false));
    		}
    		if (document.hasValue ("ReceiptDate")) {
    			document.setValue("ReceiptDate", new Value(todayCal, (byte) 4));
    		}
    		if (document.hasValue("Status")) {
    			document.setValue("Status",new Value("Not Included"));
    		}
    		// Preset the check status of the travel
    		if (document.hasValue("TravelChecked")) {
    			// The unchecked state is set first, so a document without the workflow action
    			// still gets a defined check status.
    			document.setValue("TravelChecked", TravelStatus.UNCHECKED.getName());
    			// With the travel application workflow action present, the travel starts without clearance
    			if(document.getProperty("Action_StartApplicationTravelWorkflow") != null){
    				document.setValue("TravelChecked", TravelStatus.NO_CLEARANCE.getName());
    			}
    		}
        }
        
        else if (e.getActionCommand().equals("ValidityChecking")) {
            valid(document);
        }

        else if (e.getActionCommand().equals("AcceptChange")) {
            acceptChange(document);
        }

        else if (e.getActionCommand().equals("AfterInsert") || e.getActionCommand().equals("BeforeDelete")) {
        	// No action
        }
    	
        else if (e.getActionCommand().equals("OnChange_Project")) {
        	// The drive and receipt propagation only runs for documents whose state is not 0; the
        	// billing copies further down run whatever the state.
        	if (document.getState() != 0) {
        		// Trip has been allocated to a project
        		Value	project			= null;
        		
        		if (document.getValue("Project") != null && !document.getValue("Project").isNull()) {
        			project = document.getValue("Project");
        		}
        		if (project != null) {
        			// Fetch arrays of attached journeys and receipts
        			ValueList	drives		= null;
        			ValueList	receipts	= null;
        			
        			if (document.getValue("Drives") != null && !document.getValue("Drives").isNull()) {
        				drives = document.collectionValue("Drives");
        			}
        			if (document.getValue("Receipts") != null && !document.getValue("Receipts").isNull()) {
        				receipts = document.collectionValue("Receipts");
        			}
        			
        			// Assign the journeys for the project
        			if (drives != null) {
        				for (int i=0;i<drives.size();i++) {
        					Document	drive	= null;
        					
        					try {
        						// A load failure is passed to the application and leaves drive
        						// null, so that entry is skipped and the loop continues with the
        						// next link.
        						drive = application.getDocument(drives.get(i).documentLinkValue(), true);
        					}
        					catch (DatastoreException e2) {
        						application.handleException(e2);
        					}
        					catch (AccessException e2) {
        						application.handleException(e2);
        					}
        					if (drive != null) {
        						drive.setValue("Project", project);
        						
        						// Actions are switched off around the save so the drive's own
        						// listeners don't fire. The finally block turns them back on even
        						// when save throws.
        						application.getDatastore("Default").activateActions(false);
        						try {
        							drive.save(true);
        						}
        						finally {
        							application.getDatastore("Default").activateActions(true);
        						}
        					}
        				}
        			}
        			// Load receipts and assign them the project
        			if (receipts != null) {
        				for (int i=0;i<receipts.size();i++) {
        					Document	receipt 	= null;
        					
        					try {
        						// Same handling as for drives: a receipt that fails to load is
        						// skipped.
        						receipt = application.getDocument(receipts.get(i).documentLinkValue(), true);
        					}
        					catch (DatastoreException e2) {
        						application.handleException(e2);
        					}
        					catch (AccessException e2) {
        						application.handleException(e2);
        					}
        					if (receipt != null) {
        						// Assign the receipt to the project
        						receipt.setValue("Project", project);
        						
        						// Create the rights of the receipt without triggering actions
        						application.getDatastore("Default").activateActions(false);
        						// The finally block restores actions even if building the Receipt
        						// or creating its rights throws.
        						try {
        							Receipt	entity = new Receipt(receipt);
        							
        							entity.createRights(true);
        						}
        						finally {
        							application.getDatastore("Default").activateActions(true);
        						}
        					}
        				}
        			}

        			// Apply assignment to rights
    				try {
    					// Rebuilds rights for the travel itself with the new project. A
    					// DataNotFoundException is swallowed and datastore errors are only logged,
    					// so the event still completes.
    					Travel travel = new Travel(document);
    					
    					travel.createRights(false);
    				}
    				catch (DataNotFoundException e2){ /**/ }
    				catch (DatastoreException e3) {
    					application.log(e3);
    				}
        			
        		}
        	}
        	
        	// Transfer billing information from project
			if (document.hasValue("BillingType") && !document.getValue("Project").isNull()) {
				Document project = null;
				DocumentLink pLink = document.documentLinkValue("Project");
				// Access control is turned off on the link so the project loads regardless of the
				// user's read rights. An AccessException is ignored and leaves project null, so
				// nothing is copied.
				pLink.setAccessControl(false);
				
				try {
					project = application.getDocument(pLink);
				}
				catch (AccessException ex) {
					// Not beautiful to ignore, but helpful
				}
				catch (DatastoreException ex) {
					application.log(ex);
				}
				// Take over the billing type
				if (project != null && project.hasValue("BillingType")) {
					document.setValue("BillingType", project.getValue("BillingType"));
				}
				// Take over the flat amount
				if (project != null && project.hasValue("BillingFlatAmount")) {
					document.setValue("BillingFlatAmount", project.getValue("BillingFlatAmount"));
				}
			}
        	
			// Repeats the project lookup on its own, so the daily flat amount is copied even when
			// the document has no BillingType field.
			if (document.hasValue("DailyFlatAmount") && !document.getValue("Project").isNull()) {
				Document project = null;
				DocumentLink pLink = document.documentLinkValue("Project");
				pLink.setAccessControl(false);
				
				try {
					project = application.getDocument(pLink);
				}
				catch (AccessException ex) {
					// Not beautiful to ignore, but helpful
				}
				catch (DatastoreException ex) {
					application.log(ex);
				}
				// Take over the daily flat rate
				if (project != null && project.hasValue("DailyFlatAmount")) {
					document.setValue("DailyFlatAmount", project.getValue("DailyFlatAmount"));
				}
			}
        }
        
        else if (e.getActionCommand().equals("BeforeInsert")) {
        	// Rights are rebuilt only when the Project value holds a link; errors are handled the
        	// same way as in the project-change branch.
        	if(document.getValue("Project").documentLinkValue() != null) {
    			try {
    				Travel travel = new Travel(document);
    				
        			travel.createRights(false);
    			}
    			catch (DataNotFoundException e2){ /**/ }
    			catch (DatastoreException e3) {
    				application.log(e3);
    			}
        	}	
        }
        
        else if (e.getActionCommand().equals("BeforeUpdate")) {
        	// Same as BeforeInsert, so rights follow the project on every save of an existing
        	// travel.
        	if(document.getValue("Project").documentLinkValue() != null) {
        		try {
        			Travel travel = new Travel(document);
					
					travel.createRights(false);
        		}
        		catch (DataNotFoundException e2){ /**/ }
				catch (DatastoreException e3) {
					application.log(e3);
				}
        	}	
        }
    }

    
    /**
     * Runs the standard validator, then adds date checks and recalculations, and returns false
     * after storing the merged validity, or true when nothing was flagged. The recalculated nights
     * and totals are written into the document even when it ends up invalid.
     */
    protected boolean valid(Document document) {
        // Check information
        DocumentValidator parser = new DocumentValidator();
        DocumentValidity validity = parser.validate(document);
        Travel travel = new Travel(document);
  		
    	
    	// Calculate the number of nights on the basis of the trip data
    	int	nightsLikeDates = travel.calculateOverNightStays();
    	
    	// Get the number of nights based on the document
    	int	nightsLikeDocument = document.intValue("NumberOvernightStay");
    	
    	// Get begin of travel
    	DateTime timeBegin = null;
    	if (!document.getValue("TimeBegin").isNull()) {
    		timeBegin	= new DateTime(document.getValue("TimeBegin").dateTimeValue());
    	}
    	
    	// Get end of travel
    	DateTime timeEnd = null;
    	if (!document.getValue("TimeEnd").isNull()) {
    		timeEnd	= new DateTime(document.getValue("TimeEnd").dateTimeValue());
    	}
    	
    	// End before start -> invalid
    	if (timeBegin != null && timeEnd != null) {
    		// A positive result means the travel begins after it ends.
    		int	compared = timeBegin.compare(timeEnd);
    		
    		if (compared > 0) {
    			if (validity == null) {
    				// When the validator found nothing, a new error-level validity is created;
    				// otherwise the document's existing validity is merged in before the field is
    				// flagged.
    				validity = new DocumentValidity(document, (byte) 2, null);
    			}
    			else {
    				validity.add(document.getValidity());
    			}
    			validity.invalidateField("TimeEnd", (byte) 2, "Dates of begin and end of travel in wrong order");
    		}
    	}
    	
    	// Determine number of nights included with previous value
    	if (document.getState() != 0) {
    		// The copy is cloned and reloaded so it holds the stored values, letting the checks
    		// below tell what was changed. If the reload fails, the exception is handled and the
    		// comparisons run against the copy as cloned.
    		Document original = new DocumentImpl(document);
    		
    		try {
    			original.cloneFrom(document, true, false);
    			original.reload();
    		}
    		catch (DatastoreException ex) {
    			application.handleException(ex);
    		}
    		// Example: the dates give 3 nights. An edited value of 5 is reset to 3, 2 is kept, and
    		// an empty value becomes 3.
    		if (!document.getValue("NumberOvernightStay").compareTo((byte) 0, original.getValue("NumberOvernightStay"))) {
    			// Number of nights has been changed -> keep it, unless it is empty or exceeds the nights given by the dates
    			if (nightsLikeDocument > nightsLikeDates || document.stringValue("NumberOvernightStay") == null) {
    				document.setValue("NumberOvernightStay", new Value(nightsLikeDates));
    			}
    		}
    		else {
    			// When the nights were not edited, they are recalculated only if the begin or end
    			// value differs from the stored one.
    			if (!document.getValue("TimeBegin").compareTo((byte) 0, original.getValue("TimeBegin"))
    					|| !document.getValue("TimeEnd").compareTo((byte) 0, original.getValue("TimeEnd"))) {
    				// Date of range or arrival / departure time has changed -> adjust number of nights
    				document.setValue("NumberOvernightStay", new Value(nightsLikeDates));
    			}
    		}
    	}
    	else {
    		// Documents in state 0 always take the nights from the dates.
    		document.setValue("NumberOvernightStay", new Value(nightsLikeDates));
    	}


        // acceptChange sets no validity of its own, so the merge below only picks up what the
        // document already carries.
        acceptChange(document);
        if (validity == null) {
            validity = document.getValidity();
        }
        else {
            validity.add(document.getValidity());
        }

        // Determine end date does not lie in the future
        DateTime todayCal = application.now();
        // Start of the next day
        todayCal.add(Calendar.DAY_OF_YEAR, 1);
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);
        Projectile		projectile		= (Projectile)application.getComponentOfType(Projectile.class);
		Document 	projectile_default = projectile.getCustomization("Projectile");
        
        // The future-date error is raised only when an end date exists, future dates are not
        // allowed by the customization, the end lies after the next midnight and TimeEnd is not
        // already flagged, which keeps the wrong-order message from being overwritten. An end
        // later today passes; one just after the next midnight fails.
        if (timeEnd != null 
        		&& (projectile_default == null 
        			|| !(projectile_default.hasValue("AllowFutureDatesTravel") && projectile_default.booleanValue("AllowFutureDatesTravel")) 
        			)
        		&&	todayCal.compare(timeEnd) < 0 
        		&& (validity == null || !validity.hasValidity("TimeEnd"))) {
        	if (validity == null) {
        		validity = new DocumentValidity(document, (byte) 2, null);
        	}
        	validity.invalidateField("TimeEnd", (byte) 2, "End of travel cannot be dated in the future");
        }

        
		// Recalculation of expenses
		double cateringExpenses = 0;
        // Recalc catering expenses
        cateringExpenses = travel.recalculateFlatRate(document,document.stringValue("TravelType"));
        // Catering comes from the flat rate that matches the document's TravelType.
        document.setValue("CateringExpenses", new Value(cateringExpenses));
        
        // Recalc travel expenses
        double travelExpenses = travel.calculateTravelExpenses();
        document.setValue("TravelExpenses", new Value(travelExpenses));
        
        // Calculate net receipt expenses
        double receiptExpensesNet = travel.calculateReceiptExpenses(true);
        // Net receipt expenses are stored under the field name AccommadionExpenses.
        document.setValue("AccommadionExpenses", new Value(receiptExpensesNet));
        
        // And recalculating the sum total!
        double sum = cateringExpenses + travelExpenses + receiptExpensesNet;
        // The sum is net. Example: catering 24 + drives 60.5 + net receipts 100 = 184.5.
        document.setValue("Sum", new Value(sum));
        
		// Gross sum with gross receipt expenses
        if (document.hasValue("SumGros")) {
            double receiptExpensesGros = travel.calculateReceiptExpenses(false);
            double sumGros = cateringExpenses + travelExpenses + receiptExpensesGros;
            document.setValue("SumGros", new Value(sumGros));
        }
        
        // Overwrites the gross sum set just above with the external figure from travelCost called
        // with useNetto false, so this value is the one that remains.
        if (document.hasValue("SumGros")) {
        	double[] cost	= travelCost(document, false);
        	double	 sumGros = cost[1];
            document.setValue("SumGros", new Value(sumGros));
        }

		if (document.hasValue("TravelAdvanceAmount") && document.hasValue("ReimbursementAmount")) {
			// Reconcile value of repayment amount
			double advance = document.doubleValue("TravelAdvanceAmount");
			// Example: sum 184.5 and advance 200 give a reimbursement of -15.5; a negative result
			// is stored as is.
			double reimbursement = sum - advance;
			
			document.setValue("ReimbursementAmount", reimbursement);
		}

		// AmountPaid sums catering, the receipts paid with the advance payment method and the
		// amount of each drive; see getReimbursementAmount.
		if (document.hasValue("AmountPaid")) {
			// Determine value of paid records and trips
			double reimbursement = getReimbursementAmount(document);
			
			document.setValue("AmountPaid", new Value(reimbursement));
		}

        // Check, if travel may be edited
        if (document.getState() != 0) {
    		// A second fresh copy of the stored record, reloaded the same way as above; a failed
    		// reload is handled and the check runs on the copy as cloned.
    		Document original = null;
    		
    		original = new DocumentImpl(document);
    		try {
    			original.cloneFrom(document, true, false);
    			original.reload();
    		}
    		catch (DatastoreException ex) {
    			application.handleException(ex);
    		}
    		
			// Both sums are rounded to two places before the comparison. Example: a stored 100.004
			// and a new 100.001 both become 100.00 and count as unchanged.
			Value originalSum	= new Value(original.doubleValue("Sum"));
			originalSum.round(2);
			Value oldSum 		= new Value(document.doubleValue("Sum"));
			oldSum.round(2);
			
			if (!oldSum.compareTo((byte) 0, originalSum)) {
				boolean isBilled = false;
				// Determine if trip is listed as accounted for
				if (document.getValue("CashUp") != null && !document.getValue("CashUp").isNull()) {
					isBilled = document.booleanValue("CashUp");
				}
				// A CashUp value that is absent or null counts as not billed, so only a cashed-up
				// travel blocks a change of its sum.
				if (isBilled) {
					// Sum of an invoiced travel must not change
					String 		message	= application.getCaption("Error", "This travel has already been invoiced and may not be altered");
					
	    			if (validity == null) {
	    				validity = new DocumentValidity(document, (byte) 2, null);
	    			}
	    			else {
	    				validity.add(document.getValidity());
	    			}
					validity.invalidateField("Sum", (byte) 2, message);
				}
			}


	        // If FLAT is selected as a billing type, the amount of this must also be specified
			if (document.hasValue("BillingType") && !document.getValue("BillingType").isNull() && document.stringValue("BillingType").equals(TravelUtils.BILLING_FLAT)) {
				double	flatAmount = document.doubleValue("BillingFlatAmount");
				
				// Zero, a negative amount or an empty field that reads as 0 are all rejected.
				if (flatAmount <= 0) {
					String	message = application.getCaption("Validity", "When selecting the option \"flat amount\" an amount must be stated");
					
	    			if (validity == null) {
	    				validity = new DocumentValidity(document, (byte) 2, null);
	    			}
	    			else {
	    				validity.add(document.getValidity());
	    			}
					validity.invalidateField("BillingFlatAmount", (byte) 2, message);
				}
			}

		}
        
        // Any validity collected above, including one taken from the document, marks the travel
        // invalid.
        if (validity != null) {
            document.setValidity(validity);
            return false;
        }
        return true;
    }

    
    /**
     * Has no checks: its local validity is always null, so it returns true and leaves the
     * document's validity as it is.
     */
    protected boolean acceptChange(Document document) {
        DocumentValidity validity = null;
        
        if (validity != null) {
            document.setValidity(validity);
            return false;
        }
        return true;
    }
    
    
    /**
     * Adds up catering, the receipts that count against the advance payment and the Amount of each
     * linked drive. Both Receipts and Drives must be present as collections, since size is called
     * on them without a null check.
     */
    protected double getReimbursementAmount(Document travel) {
    	double						amount			= 0;
    
    	amount += travel.doubleValue("CateringExpenses");
    	// Determine costs of all attached receipts paid with the advance payment method
    	ConsultingModule	consultingModule = (ConsultingModule)application.getModule("Consulting");
    	ValueList			receipts		= travel.collectionValue("Receipts");
    	
    	for (int i=0;i<receipts.size();i++) {
        	DocumentLink	link			= receipts.get(i).documentLinkValue();
        	Document		receipt			= null;
        	
        	// Receipts load without access control, and an AccessException is ignored. A receipt
        	// that still cannot be read adds nothing.
        	link.setAccessControl(false);
    		try {
    			receipt = application.getDocument(link);
    		}
    		catch (AccessException ex) {
    			// Not beautiful to ignore, but helpful
    		}
    		catch (DatastoreException e) {
    			application.log(e);
    		}
    		// Receipts only count when the Consulting module exists and its config document has an
    		// AdvancePaymentMethod field; without that field no receipt is added.
    		if (receipt != null && consultingModule != null) {
    			Document	consultingConfig = ((DocumentBasedConsultingConfig)consultingModule.getConfig()).getDocument();
    			
    			if (consultingConfig.hasValue("AdvancePaymentMethod")) {
	    			if (consultingConfig.getValue("AdvancePaymentMethod").isNull()) {
						// No advance payment method configured, so every receipt counts
						amount += receipt.doubleValue("AmountTotal");
	    			}
    				else {
    					// Check how the receipt was paid
    					String	paymentMethod	= consultingConfig.stringValue("AdvancePaymentMethod");
    					
    					// With a method configured, a receipt counts only if its PaymentMethod is
    					// set and equals that method exactly.
    					if (receipt.hasValue("PaymentMethod") && !receipt.getValue("PaymentMethod").isNull() && receipt.stringValue("PaymentMethod").equals(paymentMethod)) {
    						amount += receipt.doubleValue("AmountTotal");
    					}
    				}
    			}
    		}
    	}
    	
    	// Determine costs for all included journeys
    	ValueList	drives = travel.collectionValue("Drives");
    	
    	for (int i=0;i<drives.size();i++) {
    		// Drives load with the link's own access control; any failure is handled and the drive
    		// adds nothing.
    		Value		driveLink	= new Value(drives.get(i).documentLinkValue());
    		DocumentLink	link		= driveLink.documentLinkValue();
    		Document	drive		= null;
    		
    		try {
    			drive = application.getDocument(link);
    		}
    		catch (DatastoreException e) {
    			application.handleException(e);
    		}
    		catch (AccessException e) {
    			application.handleException(e);
    		}
    		if (drive != null) {
    			amount += drive.doubleValue("Amount");
    		}
    	}
    	
    	return amount;
    }

    
    // Return the cost of trip
    
    protected double[] travelCost(Document travel, boolean useNetto) {
    	
    	// 0: internal / intern, 1: external / extern
    	double[]	result = {0,0};
    	// Catering counts toward both totals, each drive adds its first cost entry to both, and
    	// receipts add net to internal and gross or net to external depending on useNetto.
    	// Example: catering 24, one drive costing 60 and a receipt of 100 net / 119 gross give
    	// {184, 203} with useNetto false.
    	double	amountInternal = 0.0;
    	double amountExternal = 0.0;
    	
    	// Catering
    	double	cateringExpenses = travel.getValue("CateringExpenses").doubleValue();
    	amountInternal += cateringExpenses;
    	amountExternal += cateringExpenses;
    	
    	// Load all journeys
    	ValueList	drives = travel.getValue("Drives").collectionValue();
    	ValueList	receipts = travel.getValue("Receipts").collectionValue();
    	double[] driveCost = {0,0};
    	
    	for (int i=0; i<drives.size(); i++) {
    		Value		driveLink = new Value(drives.get(i).documentLinkValue());
    		DocumentLink	link		 = driveLink.documentLinkValue();
    		Document	drive		 = null;
    		
    		// Access control is turned off so that drives the user cannot read still count.
    		link.setAccessControl(false);
    		try {
    			drive = application.getDocument(link);
    		}
    		catch (DatastoreException e) {
    			application.handleException(e);
    		}
    		catch (AccessException e) {
    			application.handleException(e);
    		}
    		if (drive != null) {
    			// Plus cost for current drive to the total cost
				Drive driveUtil = new Drive(drive);
				
				// Only index 0 of the drive cost is used, and it goes into both totals.
				driveCost = driveUtil.driveCost(driveUtil.getAlternative());
    			amountInternal += driveCost[0];
    			amountExternal += driveCost[0];
    		}
    	}
    	
    	// Load all receipts
    	for (int i=0; i<receipts.size(); i++) {
    		
    		Value		receiptLink = new Value(receipts.get(i).documentLinkValue());
    		DocumentLink	link		   = receiptLink.documentLinkValue();
    		Document	receipt		   = null;
    		Receipt		receiptUtil	   = null;		
    		
    		// Receipts also load without access control; a failure is handled and the receipt is
    		// skipped.
    		link.setAccessControl(false);
    		try {
    			receipt = application.getDocument(link);
    			
    		}
    		catch (DatastoreException e) {
    			application.handleException(e);
    		}
    		catch (AccessException e) {
    			application.handleException(e);
    		}
    		
    		
    		if (receipt != null) {
    			receiptUtil = new Receipt(receipt);
    			
    			// Update with current value of the receipt (both for amountInternal and amountExternal) 
    			
    			amountInternal += receiptUtil.getAmountNetto();
    			// Only the external total switches between gross and net; the internal total
    			// always uses net.
    			if (!useNetto) {
    				amountExternal += receiptUtil.getAmountBrutto();
    			}
    			else {
    				amountExternal += receiptUtil.getAmountNetto();
    			}
    			
    		}
    		
    	}
    	
    	// Index 0 holds the internal total and index 1 the external total, as the array's callers
    	// expect.
    	result[0] = amountInternal;
    	result[1] = amountExternal;
    	
    	return result;

    }

}
