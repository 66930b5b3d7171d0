/*
 * Keeps a set of printing options (flags, texts, folder names and one integer precision) as
 * in-memory fields, filled from the configuration document "PrintingSettings" / "Default" that a
 * ConfigDatastore supplies. The constructor stores the datastore and calls reload at once, so a
 * new instance already reflects whatever that document holds. reload copies each known key that is
 * present into its field through the matching setter. A missing key, or a null value for the
 * string and integer keys, leaves the field at its current value. Getters only return fields and
 * setters only assign them; nothing shown here writes a value back to the datastore.
 */
package de.norvovex.project.printing;

import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.document.Document;

/**
 * Each option's field initializer is its default until a document value overrides it: most strings
 * start as "", most booleans as false, showNetAmountInReport as true and printingPrecisionTime as
 * 2. The bank fields, the topic fields and signCancelInvoice have no initializer and start as
 * null, so callers of those getters must cope with null when the document lacks the key.
 */
public class DefaultPrintingSettings implements PrintingSettings 
{

	/**
	 * Holds the document fetched by the last reload, or null when the datastore returned none.
	 * Only reload reads it, and each call replaces it.
	 */
	private Document document;
	
	/**
	 * Source of the configuration document. It is set once in the constructor and read on every
	 * reload call.
	 */
	private ConfigDatastore configDatastore;
	
	/**
	 * A datastore that returns no document on this first call leaves every option at its
	 * initializer value. A null configDatastore fails at the getConfigDocument call inside reload,
	 * so construction needs a usable datastore.
	 */
	public DefaultPrintingSettings( ConfigDatastore configDatastore )
	{
		this.configDatastore = configDatastore;
		
		// Java runs all field initializers before this body, even those declared further down the
		// class. Document values therefore overwrite the defaults, not the other way round.
		reload();
	}
	
	
	
	
	/**
	 * Loaded from the "PreGroupSubprojects" key; it stays false when that key is absent.
	 */
	private boolean preGroupSubprojects = false;
	
	@Override
	public boolean getPreGroupSubprojects()
	{
		return preGroupSubprojects;
	}

	/**
	 * Like every setter in this class, this only assigns the field. The change lives in memory,
	 * and a later reload overwrites it whenever the document contains the matching key.
	 */
	@Override
	public void setPreGroupSubprojects( boolean preGroupSubprojects )
	{
		this.preGroupSubprojects = preGroupSubprojects;
	}


	
	
	/**
	 * Loaded from "ShowGroupingLinkType"; false until the document or a setter changes it.
	 */
	private boolean showGroupingLinkType = false;
	
	@Override
	public boolean getShowGroupingLinkType()
	{
		return showGroupingLinkType;
	}
	
	@Override
	public void setShowGroupingLinkType( boolean showGroupingLinkType )
	{
		this.showGroupingLinkType = showGroupingLinkType;
	}





	/**
	 * Replaced from "TaxNumber" only when that key is present with a non-null value; otherwise it
	 * keeps its current value.
	 */
	private String taxNumber = "";
	
	@Override
	public String getTaxNumber()
	{
		return taxNumber;
	}

	@Override
	public void setTaxNumber( String taxNumber )
	{
		this.taxNumber = taxNumber;
	}

	/**
	 * Filled from the document key "VATId", whose name differs from this field's name, so a search
	 * for the field name will not find the key in reload.
	 */
	private String vatIDNumber = "";
	/**
	 * bankName, bankCode and bankAccount have no initializer, so each getter returns null until
	 * reload finds "BankName", "BankCode" or "BankAccount" with a non-null value, or the setter is
	 * called.
	 */
	private String bankName;
	private String bankCode;
	private String bankAccount;

	@Override
	public String getVatIDNumber()
	{
		return vatIDNumber;
	}

	@Override
	public void setVatIDNumber( String vatIDNumber )
	{
		this.vatIDNumber = vatIDNumber;
	}

	@Override
	public String getBankName() {
		return bankName;
	}

	@Override
	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	@Override
	public String getBankCode() {
		return bankCode;
	}

	@Override
	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	@Override
	public String getBankAccount() {
		return bankAccount;
	}

	@Override
	public void setBankAccount(String bankAccount) {
		this.bankAccount = bankAccount;
	}

	/**
	 * This is the only boolean option that defaults to true. reload changes it only when
	 * "ShowNetAmountInReport" is present and non-null, a stricter check than the hasValue-only
	 * test used for most other boolean keys.
	 */
	private boolean showNetAmountInReport = true;
	
	@Override
	public boolean getShowNetAmountInReport()
	{
		return showNetAmountInReport;
	}

	@Override
	public void setShowNetAmountInReport( boolean showNetAmountInReport )
	{
		this.showNetAmountInReport = showNetAmountInReport;
	}
        
    /**
     * Loaded from "ShowTopProjectLine"; false by default.
     */
    private boolean showTopProjectLine = false;
	
	@Override
	public boolean getShowTopProjectLine()
	{
		return showTopProjectLine;
	}

	@Override
	public void setShowTopProjectLine( boolean showTopProjectLine )
	{
		this.showTopProjectLine = showTopProjectLine;
	}
        
        
    /**
     * Has no initializer, so Java's default of false applies until "SeparateCostPositions" is read
     * or the setter is called.
     */
    private boolean separateCostPositions;    
	
	@Override
	public boolean getSeparateCostPositions()
	{
		return separateCostPositions;
	}

	@Override
	public void setSeparateCostPositions( boolean separateCostPositions )
	{
		this.separateCostPositions = separateCostPositions;
	}



        
        
        /**
         * This flag, showOnlyJobDescription and the two travel-cost flags below are loaded in
         * reload. The travel-cost flags use getters and keys named ...InTravelCost, but setters
         * named setShowTravelCost..., so both spellings refer to the same fields.
         */
        private boolean groupProjectInTimeSheet = false;
        
        private boolean showOnlyJobDescription;
        
        private boolean showTravelCostReceiptNumbers;
        private boolean showTravelCostTravelNumber;
        
        @Override
        public boolean getGroupProjectInTimeSheet() {
            return groupProjectInTimeSheet;
        }

        @Override
        public void setGroupProjectInTimeSheet(boolean groupProjectInTimeSheet) {
            this.groupProjectInTimeSheet = groupProjectInTimeSheet;
        }
        
        
        @Override
        public boolean getShowOnlyJobDescription()
        {
            return showOnlyJobDescription;
        }

        @Override
        public void setShowOnlyJobDescription(boolean showOnlyJobDescription)
        {
            this.showOnlyJobDescription = showOnlyJobDescription;
        }
        
        /**
         * The value returned here is the one assigned by setShowTravelCostReceiptNumbers, which
         * reload feeds from the "ShowReceiptNumbersInTravelCost" key.
         */
        @Override
        public boolean getShowReceiptNumbersInTravelCost() {
            return showTravelCostReceiptNumbers;
        }
        
        @Override
        public void setShowTravelCostReceiptNumbers(boolean showTravelCostReceiptNumbers) {
            this.showTravelCostReceiptNumbers = showTravelCostReceiptNumbers;
        }
        
        /**
         * Pairs with setShowTravelCostTravelNumber; reload fills the shared field from the
         * "ShowTravelNumberInTravelCost" key.
         */
        @Override
        public boolean getShowTravelNumberInTravelCost()
        {
            return showTravelCostTravelNumber;
        }
        
        @Override
        public void setShowTravelCostTravelNumber(boolean showTravelCostTravelNumber) {
            this.showTravelCostTravelNumber = showTravelCostTravelNumber;
        }

    
    /**
     * Loaded from "ShowPageHeaderInReportTimeSheet"; Java's default false applies until then.
     */
    private boolean showPageHeaderInReportTimeSheet;
    @Override
    public boolean getShowPageHeaderInReportTimeSheet()
    {
        return showPageHeaderInReportTimeSheet;
    }

    @Override
    public void setShowPageHeaderInReportTimeSheet(boolean showPageHeaderInReportTimeSheet)
    {
        this.showPageHeaderInReportTimeSheet = showPageHeaderInReportTimeSheet;
    }

    
    
    /**
     * Loaded from the key "TakeKHKField"; false by default.
     */
    private boolean takeKHKField = false;      
	
	@Override
	public boolean getTakeKHKField()
	{
		return takeKHKField;
	}

	@Override
	public void setTakeKHKField( boolean takeKHKField )
	{
		this.takeKHKField = takeKHKField;
	}
        
    /**
     * Defaults to 2 and is replaced by the integer value of "PrintingPrecisionTime" when that key
     * is present and non-null. The setter checks no range, so any int, including a negative one,
     * is stored and returned as given.
     */
    private int printingPrecisionTime = 2;

    @Override
    public int getPrintingPrecisionTime() {
        return printingPrecisionTime;
    }

    @Override
    public void setPrintingPrecisionTime(int printingPrecisionTime) {
        this.printingPrecisionTime = printingPrecisionTime;
    }
    
    /**
     * Loaded from the key "GroupEmployeeAndPrice" (singular Employee), not from a key spelled like
     * the field. A document that holds only "GroupEmployeesAndPrice" leaves this at false.
     */
    private boolean groupEmployeesAndPrice;   
    
	@Override
	public boolean getGroupEmployeesAndPrice()
	{
		return groupEmployeesAndPrice;
	}

	@Override
	public void setGroupEmployeesAndPrice( boolean groupEmployeesAndPrice )
	{
		this.groupEmployeesAndPrice = groupEmployeesAndPrice;
	}


    /**
     * The opening and closing texts for invoices, offers and confirmations, and their cancel
     * variants, each load from the key spelled like the field with a capital first letter. They
     * are overwritten only when that key is present and non-null, so each keeps "" otherwise.
     */
    private String openingTextInvoice = "";
    
    @Override
    public String getOpeningTextInvoice() {
        return openingTextInvoice;
    }

    @Override
    public void setOpeningTextInvoice(String openingTextInvoice) {
        this.openingTextInvoice = openingTextInvoice;
    }

    private String openingTextCancelInvoice = "";
    
    @Override
    public String getOpeningTextCancelInvoice() {
        return openingTextCancelInvoice;
    }

    @Override
    public void setOpeningTextCancelInvoice(String openingTextCancelInvoice) {
        this.openingTextCancelInvoice = openingTextCancelInvoice;
    }

    private String closingTextInvoice = "";
    
    @Override
    public String getClosingTextInvoice() {
        return closingTextInvoice;
    }

    @Override
    public void setClosingTextInvoice(String closingTextInvoice) {
        this.closingTextInvoice = closingTextInvoice;
    }

    private String closingTextCancelInvoice = "";
    
    /**
     * These three have no initializer, so their getters return null until reload finds
     * "TopicInvoice", "TopicCancelInvoice" or "SignCancelInvoice" with a non-null value, or a
     * setter supplies one.
     */
    private String topicInvoice;
    private String topicCancelInvoice;
    private String signCancelInvoice;
    

    @Override
    public String getClosingTextCancelInvoice() {
        return closingTextCancelInvoice;
    }

    @Override
    public void setClosingTextCancelInvoice(String closingTextCancelInvoice) {
        this.closingTextCancelInvoice = closingTextCancelInvoice;
    }

    @Override
    public String getTopicInvoice() {
        return topicInvoice;
    }

    @Override
    public void setTopicInvoice(String topicInvoice) {
        this.topicInvoice = topicInvoice;
    }

    @Override
    public String getTopicCancelInvoice() {
        return topicCancelInvoice;
    }

    @Override
    public void setTopicCancelInvoice(String topicCancelInvoice) {
        this.topicCancelInvoice = topicCancelInvoice;
    }

    @Override
    public String getSignCancelInvoice() {
        return signCancelInvoice;
    }

    @Override
    public void setSignCancelInvoice(String signCancelInvoice) {
        this.signCancelInvoice = signCancelInvoice;
    }
    
    private String openingTextOffer = "";
    
    @Override
    public String getOpeningTextOffer() {
        return openingTextOffer;
    }

    @Override
    public void setOpeningTextOffer(String openingTextOffer) {
        this.openingTextOffer = openingTextOffer;
    }

    private String openingTextCancelOffer = "";
    
    @Override
    public String getOpeningTextCancelOffer() {
        return openingTextCancelOffer;
    }

    @Override
    public void setOpeningTextCancelOffer(String openingTextCancelOffer) {
        this.openingTextCancelOffer = openingTextCancelOffer;
    }
    
    private String closingTextOffer = "";
    
    @Override
    public String getClosingTextOffer() {
        return closingTextOffer;
    }

    @Override
    public void setClosingTextOffer(String closingTextOffer) {
        this.closingTextOffer = closingTextOffer;
    }
    
    private String closingTextCancelOffer = "";
    
    @Override
    public String getClosingTextCancelOffer() {
        return closingTextCancelOffer;
    }

    @Override
    public void setClosingTextCancelOffer(String closingTextCancelOffer) {
        this.closingTextCancelOffer = closingTextCancelOffer;
    }
    
    private String openingTextConfirmation = "";
    
    @Override
    public String getOpeningTextConfirmation() {
        return openingTextConfirmation;
    }

    @Override
    public void setOpeningTextConfirmation(String openingTextConfirmation) 
    {
        this.openingTextConfirmation = openingTextConfirmation;
    }
    
    private String openingTextCancelConfirmation = "";
    
    @Override
    public String getOpeningTextCancelConfirmation() {
        return openingTextCancelConfirmation;
    }

    @Override
    public void setOpeningTextCancelConfirmation(String openingTextCancelConfirmation) 
    {       
        this.openingTextCancelConfirmation = openingTextCancelConfirmation;
    }
    
    private String closingTextConfirmation = "";
    
    @Override
    public String getClosingTextConfirmation() {
        return closingTextConfirmation;
    }

    @Override
    public void setClosingTextConfirmation(String closingTextConfirmation) 
    {
        this.closingTextConfirmation = closingTextConfirmation;
    }
    
    private String closingTextCancelConfirmation = "";
    
    @Override
    public String getClosingTextCancelConfirmation() {
        return closingTextCancelConfirmation;
    }

    @Override
    public void setClosingTextCancelConfirmation(String closingTextCancelConfirmation) 
    {
        this.closingTextCancelConfirmation = closingTextCancelConfirmation;
    }
    
    /**
     * Loaded from the key "FolderInvoice", whose word order is the reverse of the field name.
     * offerFolder follows the same pattern with "FolderOffer".
     */
    private String invoiceFolder = "";
    
    @Override
    public String getInvoiceFolder()
    {
        return invoiceFolder;
    }
    
    @Override
    public void setInvoiceFolder(String invoiceFolder)
    {
        this.invoiceFolder = invoiceFolder;
    }
    
    private String offerFolder = "";
    
    @Override
    public String getOfferFolder()
    {
        return offerFolder;
    }
            
    @Override
    public void setOfferFolder(String offerFolder)
    {
        this.offerFolder = offerFolder;
    }
    
    /**
     * These text options load from keys spelled like the fields with a capital first letter. Each
     * starts as "" and is overwritten only when its key is present with a non-null value, and each
     * is read independently of the others.
     */
    private String descEffort = "";
    private String chargingServicesEffort = "";
    private String chargingServicesFix = "";
    private String specialWorktimeYes = "";
    private String specialWorktimeNo = "";
    private String travelTimeYes = "";
    private String travelTimeNo = "";
    private String travelCostPerDay = "";
    private String travelCostPerTravel = "";
    private String travelCostVehicle = "";
    private String travelCostFlight = "";
    private String travelCostTrain = "";
    private String travelCostTaxi = "";
    private String travelCostHotel = "";
    private String travelCostExpenses = "";
    private String travelCostNone = "";
    private String letterCover = "";
	

    @Override
    public String getDescEffort()
    {
        return descEffort;
    }

    @Override
    public String getChargingServicesEffort()
    {
        return chargingServicesEffort;
    }

    @Override
    public String getChargingServicesFix()
    {
        return chargingServicesFix;
    }

    @Override
    public String getSpecialWorktimeYes()
    {
        return specialWorktimeYes;
    }

    @Override
    public String getSpecialWorktimeNo()
    {
        return specialWorktimeNo;
    }

    @Override
    public String getTravelTimeYes()
    {
        return travelTimeYes;
    }

    @Override
    public String getTravelTimeNo()
    {
        return travelTimeNo;
    }

    @Override
    public String getTravelCostPerDay()
    {
        return travelCostPerDay;
    }

    @Override
    public String getTravelCostPerTravel()
    {
        return travelCostPerTravel;
    }

    @Override
    public String getTravelCostVehicle()
    {
        return travelCostVehicle;
    }

    @Override
    public String getTravelCostFlight()
    {
        return travelCostFlight;
    }

    @Override
    public String getTravelCostTrain()
    {
        return travelCostTrain;
    }

    @Override
    public String getTravelCostTaxi()
    {
        return travelCostTaxi;
    }

    @Override
    public String getTravelCostHotel()
    {
        return travelCostHotel;
    }

    @Override
    public String getTravelCostExpenses()
    {
        return travelCostExpenses;
    }

    @Override
    public String getTravelCostNone()
    {
        return travelCostNone;
    }

    @Override
    public String getLetterCover()
    {
        return letterCover;
    }

    /**
     * These setters, like all others here, assign without checks. A null argument is stored and
     * later returned unchanged by the matching getter.
     */
    @Override
    public void setDescEffort(String descEffort)
    {
        this.descEffort = descEffort;
    }

    @Override
    public void setChargingServicesEffort(String chargingServicesEffort)
    {
        this.chargingServicesEffort = chargingServicesEffort;
    }

    @Override
    public void setChargingServicesFix(String chargingServicesFix)
    {
        this.chargingServicesFix = chargingServicesFix;
    }

    @Override
    public void setSpecialWorktimeYes(String specialWorktimeYes)
    {
        this.specialWorktimeYes = specialWorktimeYes;
    }

    @Override
    public void setSpecialWorktimeNo(String specialWorktimeNo)
    {
        this.specialWorktimeNo = specialWorktimeNo;
    }

    @Override
    public void setTravelTimeYes(String travelTimeYes)
    {
        this.travelTimeYes = travelTimeYes;
    }

    @Override
    public void setTravelTimeNo(String travelTimeNo)
    {
        this.travelTimeNo = travelTimeNo;
    }

    @Override
    public void setTravelCostPerDay(String travelCostPerDay)
    {
        this.travelCostPerDay = travelCostPerDay;
    }

    @Override
    public void setTravelCostPerTravel(String travelCostPerTravel)
    {
        this.travelCostPerTravel = travelCostPerTravel;
    }

    @Override
    public void setTravelCostVehicle(String travelCostVehicle)
    {
        this.travelCostVehicle = travelCostVehicle;
    }

    @Override
    public void setTravelCostFlight(String travelCostFlight)
    {
        this.travelCostFlight = travelCostFlight;
    }

    @Override
    public void setTravelCostTrain(String travelCostTrain)
    {
        this.travelCostTrain = travelCostTrain;
    }

    @Override
    public void setTravelCostTaxi(String travelCostTaxi)
    {
        this.travelCostTaxi = travelCostTaxi;
    }

    @Override
    public void setTravelCostHotel(String travelCostHotel)
    {
        this.travelCostHotel = travelCostHotel;
    }

    @Override
    public void setTravelCostExpenses(String travelCostExpenses)
    {
        this.travelCostExpenses = travelCostExpenses;
    }

    @Override
    public void setTravelCostNone(String travelCostNone)
    {
        this.travelCostNone = travelCostNone;
    }

    @Override
    public void setLetterCover(String letterCover)
    {
        this.letterCover = letterCover;
    }

    
    /**
     * Re-reads the document and applies each known key in turn through the public setters, so any
     * behaviour placed in a setter also runs during loading. Fields whose keys are missing keep
     * their current values instead of returning to defaults. For example, after setTaxNumber("A")
     * and a reload from a document without "TaxNumber", getTaxNumber still returns "A". Keys not
     * listed in this method are ignored, so a new option needs a field, accessors and its own
     * guarded block here.
     */
    @Override
    public void reload()
    {
        
        // Replaces the cached document on every call, with null when the datastore has no such
        // document.
        document = configDatastore.getConfigDocument( "PrintingSettings", "Default" );
        
        // With no document the method changes nothing. That keeps the initializer defaults on the
        // first load and the previous values on any later load.
        if ( document != null )
		{
			// Boolean keys such as this one are gated by hasValue alone, so a key that is present
			// with a null value still reaches booleanValue. How that call treats null is decided
			// by the document library.
			if ( document.hasValue( "PreGroupSubprojects" ) )
			{
				setPreGroupSubprojects( document.booleanValue( "PreGroupSubprojects" ) );
			}
                        
                        if ( document.hasValue( "ShowGroupingLinkType" ) )
			{
				setShowGroupingLinkType( document.booleanValue( "ShowGroupingLinkType" ) );
			}

			// String keys need both hasValue and a non-null value, so a stored null keeps the
			// current field instead of overwriting it with null.
			if ( ( document.hasValue( "TaxNumber" ) )&&( !document.getValue( "TaxNumber").isNull() ) )
			{
				setTaxNumber( document.stringValue( "TaxNumber" ) );
			}
                        

			// The key "VATId" is stored into vatIDNumber through setVatIDNumber.
			if ( ( document.hasValue( "VATId" ) )&&( !document.getValue( "VATId").isNull() ) )
			{
				setVatIDNumber( document.stringValue( "VATId" ) );
			}
			
			if ( ( document.hasValue( "BankName" ) )&&( !document.getValue( "BankName").isNull() ) )
			{
				setBankName( document.stringValue( "BankName" ) );
			}
			
			if ( ( document.hasValue( "BankCode" ) )&&( !document.getValue( "BankCode").isNull() ) )
			{
				setBankCode( document.stringValue( "BankCode" ) );
			}
			
			if ( ( document.hasValue( "BankAccount" ) )&&( !document.getValue( "BankAccount").isNull() ) )
			{
				setBankAccount( document.stringValue( "BankAccount" ) );
			}
			
			// Unlike the neighbouring boolean keys, this one also requires a non-null value, so a
			// null entry keeps the default true.
			if ( ( document.hasValue( "ShowNetAmountInReport" ) )&&( !document.getValue( "ShowNetAmountInReport").isNull() ) )
			{
				setShowNetAmountInReport( document.booleanValue( "ShowNetAmountInReport" ) );
			}
                        
                        if ( document.hasValue( "ShowTopProjectLine" ) )
			{
				setShowTopProjectLine( document.booleanValue( "ShowTopProjectLine" ) );
			}
                        
                        if ( document.hasValue( "SeparateCostPositions" ) )
			{
				setSeparateCostPositions( document.booleanValue( "SeparateCostPositions" ) );
			}
                        
                        if ( document.hasValue( "GroupProjectInTimeSheet" ) )
                        {
                                setGroupProjectInTimeSheet(document.booleanValue("GroupProjectInTimeSheet"));
                        }
                        
                        if ( document.hasValue( "ShowOnlyJobDescription" ) )
                        {
                                setShowOnlyJobDescription(document.booleanValue("ShowOnlyJobDescription"));
                        }
                        
                        // The key follows the getter's word order while the setter uses the other
                        // order; both refer to showTravelCostTravelNumber.
                        if ( document.hasValue( "ShowTravelNumberInTravelCost" ) )
                        {
                                setShowTravelCostTravelNumber(document.booleanValue("ShowTravelNumberInTravelCost"));
                        }
                        
                        // Same mapping as above, for showTravelCostReceiptNumbers: key and getter
                        // use ...ReceiptNumbersInTravelCost, the setter
                        // setShowTravelCostReceiptNumbers.
                        if ( document.hasValue( "ShowReceiptNumbersInTravelCost" ) )
                        {
                                setShowTravelCostReceiptNumbers(document.booleanValue("ShowReceiptNumbersInTravelCost"));
                        }
                        
                        if ( document.hasValue( "ShowPageHeaderInReportTimeSheet" ) )
                        {
                                setShowPageHeaderInReportTimeSheet(document.booleanValue("ShowPageHeaderInReportTimeSheet"));
                        }
                        
                        if ( document.hasValue( "TakeKHKField" ) )
			{
				setTakeKHKField( document.booleanValue( "TakeKHKField" ) );
			}
                        
                    // Read with intValue. For example, a stored 3 sets the precision to 3, while
                    // an absent or null entry keeps 2 on the first load.
                    if ( ( document.hasValue( "PrintingPrecisionTime" ) )&&( !document.getValue( "PrintingPrecisionTime").isNull() ) )
            {
                setPrintingPrecisionTime( document.intValue( "PrintingPrecisionTime" ) );
            }
                        
                    // The key is "GroupEmployeeAndPrice", without the plural s used by the field
                    // and accessors.
                    if ( document.hasValue( "GroupEmployeeAndPrice" ) )
			{
				setGroupEmployeesAndPrice( document.booleanValue( "GroupEmployeeAndPrice" ) );
			}
                        
                    // From here to the end, every key is read as a string under the same
                    // present-and-non-null rule. An absent key therefore keeps its field's current
                    // value.
                    if ( ( document.hasValue( "OpeningTextInvoice" ) )&&( !document.getValue( "OpeningTextInvoice").isNull() ) )
            {
                setOpeningTextInvoice( document.stringValue( "OpeningTextInvoice" ) );
            }
            
            if ( ( document.hasValue( "OpeningTextCancelInvoice" ) )&&( !document.getValue( "OpeningTextCancelInvoice").isNull() ) )
            {
                setOpeningTextCancelInvoice( document.stringValue( "OpeningTextCancelInvoice" ) );
            }
            
            if ( ( document.hasValue( "ClosingTextInvoice" ) )&&( !document.getValue( "ClosingTextInvoice").isNull() ) )
            {
                setClosingTextInvoice( document.stringValue( "ClosingTextInvoice" ) );
            }
            
            if ( ( document.hasValue( "ClosingTextCancelInvoice" ) )&&( !document.getValue( "ClosingTextCancelInvoice").isNull() ) )
            {
                setClosingTextCancelInvoice( document.stringValue( "ClosingTextCancelInvoice" ) );
            }
            
            if ( ( document.hasValue( "OpeningTextOffer" ) )&&( !document.getValue( "OpeningTextOffer").isNull() ) )
            {
                setOpeningTextOffer( document.stringValue( "OpeningTextOffer" ) );
            }
            
            if ( ( document.hasValue( "OpeningTextCancelOffer" ) )&&( !document.getValue( "OpeningTextCancelOffer").isNull() ) )
            {
                setOpeningTextCancelOffer( document.stringValue( "OpeningTextCancelOffer" ) );
            }
            
            if ( ( document.hasValue( "ClosingTextOffer" ) )&&( !document.getValue( "ClosingTextOffer").isNull() ) )
            {
                setClosingTextOffer( document.stringValue( "ClosingTextOffer" ) );
            }
            
            if ( ( document.hasValue( "ClosingTextCancelOffer" ) )&&( !document.getValue( "ClosingTextCancelOffer").isNull() ) )
            {
                setClosingTextCancelOffer( document.stringValue( "ClosingTextCancelOffer" ) );
            }
            
            if ( ( document.hasValue( "OpeningTextConfirmation" ) )&&( !document.getValue( "OpeningTextConfirmation").isNull() ) )
            {
                setOpeningTextConfirmation( document.stringValue( "OpeningTextConfirmation" ) );
            }
            
            if ( ( document.hasValue( "OpeningTextCancelConfirmation" ) )&&( !document.getValue( "OpeningTextCancelConfirmation").isNull() ) )
            {
                setOpeningTextCancelConfirmation( document.stringValue( "OpeningTextCancelConfirmation" ) );
            }
            
            if ( ( document.hasValue( "ClosingTextConfirmation" ) )&&( !document.getValue( "ClosingTextConfirmation").isNull() ) )
            {
                setClosingTextConfirmation( document.stringValue( "ClosingTextConfirmation" ) );
            }
            
            if ( ( document.hasValue( "ClosingTextCancelConfirmation" ) )&&( !document.getValue( "ClosingTextCancelConfirmation").isNull() ) )
            {
                setClosingTextCancelConfirmation( document.stringValue( "ClosingTextCancelConfirmation" ) );
            }

            // The topic and sign keys fill fields that start as null, so when these keys are
            // missing the getters keep returning null.
            if ( ( document.hasValue( "TopicInvoice" ) )&&( !document.getValue( "TopicInvoice").isNull() ) )
            {
                setTopicInvoice( document.stringValue( "TopicInvoice" ) );
            }
        
            if ( ( document.hasValue( "TopicCancelInvoice" ) )&&( !document.getValue( "TopicCancelInvoice").isNull() ) )
            {
                setTopicCancelInvoice( document.stringValue( "TopicCancelInvoice" ) );
            }
             
                if ( ( document.hasValue( "SignCancelInvoice" ) )&&( !document.getValue( "SignCancelInvoice").isNull() ) )
            {
                setSignCancelInvoice( document.stringValue( "SignCancelInvoice" ) );
            }
            
            // The folder keys "FolderInvoice" and "FolderOffer" map to invoiceFolder and
            // offerFolder.
            if ( ( document.hasValue( "FolderInvoice" ) )&&( !document.getValue( "FolderInvoice").isNull() ) )
            {
                setInvoiceFolder( document.stringValue( "FolderInvoice" ) );
            }
            
            if ( ( document.hasValue( "FolderOffer" ) )&&( !document.getValue( "FolderOffer").isNull() ) )
            {
                setOfferFolder( document.stringValue( "FolderOffer" ) );
            }
            
            
            // The remaining keys map one to one onto the text fields declared together above. Each
            // keeps its "" default when absent or null.
            if ( ( document.hasValue( "DescEffort" ) )&&( !document.getValue( "DescEffort" ).isNull() ) )
            {
                setDescEffort( document.stringValue( "DescEffort" ) );
            }
                        
            if ( ( document.hasValue( "ChargingServicesEffort" ) )&&( !document.getValue( "ChargingServicesEffort" ).isNull() ) )
            {
                setChargingServicesEffort( document.stringValue( "ChargingServicesEffort" ) );
            }
                        
            if ( ( document.hasValue( "ChargingServicesFix" ) )&&( !document.getValue( "ChargingServicesFix" ).isNull() ) )
            {
                setChargingServicesFix( document.stringValue( "ChargingServicesFix" ) );
            }
            
            // The Yes and No texts of each pair are loaded separately, so a document may set one
            // while the other keeps its current value.
            if ( ( document.hasValue( "SpecialWorktimeYes" ) )&&( !document.getValue( "SpecialWorktimeYes" ).isNull() ) )
            {
                setSpecialWorktimeYes( document.stringValue( "SpecialWorktimeYes" ) );
            }
            
            if ( ( document.hasValue( "SpecialWorktimeNo" ) )&&( !document.getValue( "SpecialWorktimeNo" ).isNull() ) )
            {
                setSpecialWorktimeNo( document.stringValue( "SpecialWorktimeNo" ) );
            }
            
            if ( ( document.hasValue( "TravelTimeYes" ) )&&( !document.getValue( "TravelTimeYes" ).isNull() ) )
            {
                setTravelTimeYes( document.stringValue( "TravelTimeYes" ) );
            }
            
            if ( ( document.hasValue( "TravelTimeNo" ) )&&( !document.getValue( "TravelTimeNo" ).isNull() ) )
            {
                setTravelTimeNo( document.stringValue( "TravelTimeNo" ) );
            }
            
            // Each travel-cost text is checked on its own, so any subset of these keys can be
            // present in the document.
            if ( ( document.hasValue( "TravelCostPerDay" ) )&&( !document.getValue( "TravelCostPerDay" ).isNull() ) )
            {
                setTravelCostPerDay( document.stringValue( "TravelCostPerDay" ) );
            }
            
            if ( ( document.hasValue( "TravelCostPerTravel" ) )&&( !document.getValue( "TravelCostPerTravel" ).isNull() ) )
            {
                setTravelCostPerTravel( document.stringValue( "TravelCostPerTravel" ) );
            }
            
            if ( ( document.hasValue( "TravelCostVehicle" ) )&&( !document.getValue( "TravelCostVehicle" ).isNull() ) )
            {
                setTravelCostVehicle( document.stringValue( "TravelCostVehicle" ) );
            }
            
            if ( ( document.hasValue( "TravelCostFlight" ) )&&( !document.getValue( "TravelCostFlight" ).isNull() ) )
            {
                setTravelCostFlight( document.stringValue( "TravelCostFlight" ) );
            }
            
            if ( ( document.hasValue( "TravelCostTrain" ) )&&( !document.getValue( "TravelCostTrain" ).isNull() ) )
            {
                setTravelCostTrain( document.stringValue( "TravelCostTrain" ) );
            }
            
            if ( ( document.hasValue( "TravelCostTaxi" ) )&&( !document.getValue( "TravelCostTaxi" ).isNull() ) )
            {
                setTravelCostTaxi( document.stringValue( "TravelCostTaxi" ) );
            }
            
            if ( ( document.hasValue( "TravelCostHotel" ) )&&( !document.getValue( "TravelCostHotel" ).isNull() ) )
            {
                setTravelCostHotel( document.stringValue( "TravelCostHotel" ) );
            }
            
            if ( ( document.hasValue( "TravelCostExpenses" ) )&&( !document.getValue( "TravelCostExpenses" ).isNull() ) )
            {
                setTravelCostExpenses( document.stringValue( "TravelCostExpenses" ) );
            }
            
            if ( ( document.hasValue( "TravelCostNone" ) )&&( !document.getValue( "TravelCostNone" ).isNull() ) )
            {
                setTravelCostNone( document.stringValue( "TravelCostNone" ) );
            }
        
            // This is the last key handled; any option added to the settings needs a similar
            // guarded block, since reload reads only the keys listed here.
            if ( ( document.hasValue( "LetterCover" ) )&&( !document.getValue( "LetterCover" ).isNull() ) )
            {
                setLetterCover( document.stringValue( "LetterCover" ) );
            }
            
                }
    }
}
