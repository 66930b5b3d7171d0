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
}
