package de.norvovex.project.printing;

import com.infodesire.v20.application.components.ServerComponent;

/**
 * Print settings supplied as a server component. Position.printMe looks them up with
 * getComponentOfType, so an implementation must be registered before any position is printed.
 */
public interface PrintingSettings extends ServerComponent
{
	// print Settings
	public boolean getPreGroupSubprojects();
	
	public boolean getShowGroupingLinkType();
	
	public boolean getGroupEmployeesAndPrice();

	public String getTaxNumber();
	
	public String getVatIDNumber();

	public String getBankName();
	
	public String getBankCode();

	public String getBankAccount();

	public boolean getShowNetAmountInReport();
	
	public boolean getShowTopProjectLine();
	
	public boolean getSeparateCostPositions();
	
	public boolean getGroupProjectInTimeSheet();

	public boolean getShowOnlyJobDescription();
	
	public boolean getShowReceiptNumbersInTravelCost();
	
	public boolean getShowTravelNumberInTravelCost();
	
	public boolean getShowPageHeaderInReportTimeSheet();
	
	public boolean getTakeKHKField();
	
	/**
	 * Number of decimal places for unit counts on position lines. Position.printMe passes it
	 * unchanged to StringUtils.printPrecision, while prices there always use 2 decimals regardless
	 * of this setting.
	 */
	public int getPrintingPrecisionTime();
	
	
	/**
	 * defines the opening text of an invoice
	 * 
	 * @return	opening text
	 */
	public String getOpeningTextInvoice();
	
	/**
	 * defines the opening text of an cancel invoice
	 * 
	 * @return	opening text
	 */
	public String getOpeningTextCancelInvoice();

	/**
	 * defines the closing text of an invoice
	 * 
	 * @return	closing text
	 */
	public String getClosingTextInvoice();
	
	/**
	 * defines the closing text of an cancel invoice
	 * 
	 * @return	closing text
	 */
	public String getClosingTextCancelInvoice();

	/**
	 * defines the topic text of an invoice
	 * 
	 * @return	topic text
	 */
	public String getTopicInvoice();
	
	/**
	 * defines the topic text of an cancel invoice
	 * 
	 * @return	topic text
	 */
	public String getTopicCancelInvoice();

	/**
	 * text before the signature block on the cancel invoice
	 * 
	 * @return	text line on the cancel invoice
	 */
	public String getSignCancelInvoice();

	/**
	 * defines the opening text of an offer
	 * 
	 * @return	opening text
	 */
	public String getOpeningTextOffer();
	
	/**
	 * defines the opening text of an cancel offer
	 * 
	 * @return	opening text
	 */
	public String getOpeningTextCancelOffer();

	/**
	 * defines the closing text of an offer
	 * 
	 * @return	closing text
	 */
	public String getClosingTextOffer();
	
	/**
	 * defines the closing text of an cancel offer
	 * 
	 * @return	closing text
	 */
	public String getClosingTextCancelOffer();

	/**
	 * defines the opening text of an confirmation
	 * 
	 * @return	opening text
	 */
	public String getOpeningTextConfirmation();
	
	/**
	 * defines the opening text of an cancel confirmation
	 * 
	 * @return	opening text
	 */
	public String getOpeningTextCancelConfirmation();

	/**
	 * defines the closing text of an confirmation
	 * 
	 * @return	closing text
	 */
	public String getClosingTextConfirmation();
	
	/**
	 * defines the closing text of an cancel confirmation
	 * 
	 * @return	closing text
	 */
	public String getClosingTextCancelConfirmation();
	
	/**
	 * defines the current path where invoices should saved
	 * when generated
	 * 
	 * @return	path as string
	 */
	public String getInvoiceFolder();
	
	/**
	 * defines the current path where offers should saved
	 * when generated
	 * 
	 * @return	path as string
	 */
	public String getOfferFolder();
	
	/**
	 * defines the situation, if the invoice line pre text should
	 * be the description of the first effort which was documented
	 * for the current project sub project
	 * 
	 * @return			first effort of the current project task
	 */
	public String getDescEffort();
	
	/**
	 * defines a text line at the end of the invoice remarks
	 * indicating that services based on effort accounting of 
	 * employees will be changed if they are based no effort
	 * 
	 * @return			Text if services based on effort accounting of 
	 * 					employees will be changed if they are based no effort
	 */
	public String getChargingServicesEffort();
	
	/**
	 * Text counterpart of getChargingServicesEffort, returned as a plain string like the other
	 * text settings in this interface.
	 */
	public String getChargingServicesFix();
	
	/**
	 * Yes and No texts are declared as separate pairs here and below, each returned as a plain
	 * string. Any choice between the two of a pair is left to the caller.
	 */
	public String getSpecialWorktimeYes();
	
	public String getSpecialWorktimeNo();
	
	public String getTravelTimeYes();
	
	public String getTravelTimeNo();
	
	/**
	 * Travel cost texts, one getter for each kind of travel cost, all returned as plain strings.
	 */
	public String getTravelCostPerDay();
	
	public String getTravelCostPerTravel();
	
	public String getTravelCostVehicle();
	
	public String getTravelCostFlight();
	
	public String getTravelCostTrain();
	
	public String getTravelCostTaxi();
	
	public String getTravelCostHotel();
	
	public String getTravelCostExpenses();
	
	public String getTravelCostNone();

	/**
	 * Text for the letter cover, returned as a plain string like the opening and closing texts
	 * above.
	 */
	public String getLetterCover();

	// setters
	public void setPreGroupSubprojects(boolean preGroupSubprojects);

	public void setShowGroupingLinkType(boolean showGroupingLinkType);

	public void setTaxNumber(String taxNumber);

	public void setVatIDNumber(String vatIDNumber);

	public void setBankName(String bankName);

	public void setBankCode(String bankCode);

	public void setBankAccount(String bankAccount);

	public void setShowNetAmountInReport(boolean showNetAmountInReport);

	public void setShowTopProjectLine(boolean showTopProjectLine);

	public void setSeparateCostPositions(boolean separateCostPositions);

	public void setGroupProjectInTimeSheet(boolean groupProjectInTimeSheet);

	public void setShowOnlyJobDescription(boolean showOnlyJobDescription);

	public void setShowTravelCostReceiptNumbers(boolean showTravelCostReceiptNumbers);

	public void setShowTravelCostTravelNumber(boolean showTravelCostTravelNumber);

	public void setShowPageHeaderInReportTimeSheet(boolean showPageHeaderInReportTimeSheet);

	public void setTakeKHKField(boolean takeKHKField);

	public void setPrintingPrecisionTime(int printingPrecisionTime);

	public void setGroupEmployeesAndPrice(boolean groupEmployeesAndPrice);

	public void setOpeningTextInvoice(String openingTextInvoice);

	public void setOpeningTextCancelInvoice(String openingTextCancelInvoice);

	public void setClosingTextInvoice(String closingTextInvoice);

	public void setClosingTextCancelInvoice(String closingTextCancelInvoice);

	public void setTopicInvoice(String topicInvoice);

	public void setTopicCancelInvoice(String topicCancelInvoice);

	public void setSignCancelInvoice(String signCancelInvoice);

	public void setOpeningTextOffer(String openingTextOffer);

	public void setOpeningTextCancelOffer(String openingTextCancelOffer);

	public void setClosingTextOffer(String closingTextOffer);

	public void setClosingTextCancelOffer(String closingTextCancelOffer);

	public void setOpeningTextConfirmation(String openingTextConfirmation);

	public void setOpeningTextCancelConfirmation(String openingTextCancelConfirmation);

	public void setClosingTextConfirmation(String closingTextConfirmation);

	public void setClosingTextCancelConfirmation(String closingTextCancelConfirmation);

	public void setInvoiceFolder(String invoiceFolder);

	public void setOfferFolder(String offerFolder);

	public void setDescEffort(String descEffort);

	public void setChargingServicesEffort(String chargingServicesEffort);

	public void setChargingServicesFix(String chargingServicesFix);

	public void setSpecialWorktimeYes(String specialWorktimeYes);

	public void setSpecialWorktimeNo(String specialWorktimeNo);

	public void setTravelTimeYes(String travelTimeYes);

	public void setTravelTimeNo(String travelTimeNo);

	public void setTravelCostPerDay(String travelCostPerDay);

	public void setTravelCostPerTravel(String travelCostPerTravel);

	public void setTravelCostVehicle(String travelCostVehicle);

	public void setTravelCostFlight(String travelCostFlight);

	public void setTravelCostTrain(String travelCostTrain);

	public void setTravelCostTaxi(String travelCostTaxi);

	public void setTravelCostHotel(String travelCostHotel);

	public void setTravelCostExpenses(String travelCostExpenses);

	public void setTravelCostNone(String travelCostNone);

	public void setLetterCover(String letterCover);

	public void reload();

}
