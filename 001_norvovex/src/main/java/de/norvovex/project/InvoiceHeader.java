package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.autonumber.AutoNumberException;
import com.infodesire.v20.util.autonumber.NumberExceededException;

import de.norvovex.modules.datev.CostCenterException;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.RecalculateCache;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class wraps InvoiceHeader Documents so that calculation methods can be
 * added to documents of this type.
 * 
 */
public class InvoiceHeader
{

	/**
	 * The Document which this InvoiceHeader Class encloses
	 */
	protected Document invoiceHeader;

	/**
	 * Correct constructor for the InvoiceHeader Class. Allows to use some Invoice
	 * specific calculation methods.
	 * 
	 * @param invoiceHeader
	 *            A Document of Type InvoiceHeader.
	 */
	public InvoiceHeader( Document invoiceHeader )
	{
		// The document is held by reference, so every method reads its current values.
		this.invoiceHeader = invoiceHeader;
	}

	/**
	 * Returns the Project which this Invoice Header belongs to
	 * 
	 * @return The Project Document
	 */
	public Document getProject()
	{
		// Returns null when the field is empty or the project cannot be loaded. Load errors go to
		// the application and are not thrown.
		Value v = invoiceHeader.getValue( "Project" );

		if ( ( v == null ) || v.isNull() )
			return null;

		DocumentLink dl = v.documentLinkValue();
		Document project = null;
		Application application = invoiceHeader.getApplication();
		try
		{
			project = (Document)application.getDocument( dl );
		} catch ( AccessException ex )
		{
			application.handleException( ex );
		} catch ( DataNotFoundException ex )
		{
			application.handleException( ex );
		}
		return project;
	}

	/**
	 * @return Returns the ValueAddedTax.
	 */
	public Document getValueAddedTax()
	{

		// Returns null when the field is empty or the document fails to load.
		Value v = invoiceHeader.getValue( "ValueAddedTax" );

		if ( ( v == null ) || v.isNull() )
			return null;

		DocumentLink dl = v.documentLinkValue();
		Document valueAddedTax = null;
		Application application = invoiceHeader.getApplication();
		try
		{
			valueAddedTax = (Document)application.getDocument( dl );
		} catch ( AccessException ex )
		{
			application.handleException( ex );
		} catch ( DataNotFoundException ex )
		{
			application.handleException( ex );
		}
		return valueAddedTax;
	}

	/**
	 * @return Returns the Employee.
	 */
	public Document getEmployee()
	{

		// Returns null when the field is empty or the document fails to load.
		Value v = invoiceHeader.getValue( "Employee" );

		if ( ( v == null ) || v.isNull() )
			return null;

		DocumentLink dl = v.documentLinkValue();
		Document employee = null;
		Application application = invoiceHeader.getApplication();
		try
		{
			employee = (Document)application.getDocument( dl );
		} catch ( AccessException ex )
		{
			application.handleException( ex );
		} catch ( DataNotFoundException ex )
		{
			application.handleException( ex );
		}
		return employee;
	}

	/**
	 * Returns all InvoiceLines this InvoiceHeader is associated with
	 * 
	 * @return The InvoiceLines
	 */
	public CollectionDocument getLines()
	{

		Application application = invoiceHeader.getApplication();

		// A new collection is built on every call, in the order of the InvoiceLines field.
		CollectionDocument lines = new CollectionDocumentImpl( application, "lines" );

		Collection c = invoiceHeader.collectionValue( "InvoiceLines" );

		for ( int i = 0; i < c.size(); i++ )
		{

			DocumentLink link = c.get( i ).documentLinkValue();

			Document temp = null;

			try
			{

				temp = application.getDocument( link );

			} catch ( AccessException ex )
			{
				application.handleException( ex );
			} catch ( DataNotFoundException ex )
			{
				application.handleException( ex );
			}

			lines.addDocument( temp );

		}
		return lines;
	}

	/**
	 * Calculates the costs associated with this InvoiceHeader. Returns them as an
	 * Projectile Cost. The values are added from the linked InvoiceLines
	 * 
	 * @return A Cost object containing the values read from the InvoiceHeader
	 */
	public de.norvovex.projectile.Cost getCosts()
	{

		// The internal amount is summed from the lines. The external amounts come from the
		// header's InvoiceAmount as net and InvoiceTotal as gross, each reduced by the credit
		// notes.
		de.norvovex.projectile.Cost cost = null;

		double internal = 0.0;
		double nettoExternal = 0.0;
		double bruttoExternal = 0.0;

		Application application = invoiceHeader.getApplication();
		Projectile projectile = (Projectile)application.getData( "Projectile" );

		Value nullValue = new Value( 0.0 );

		Collection lines = getLines().getCollection();

		for ( int i = 0; i < ( lines.size() ); i++ )
		{

			DocumentLink link = lines.get( i ).documentLinkValue();

			Document invoiceLine = null;

			try
			{

				invoiceLine = (Document)application.getDocument( link );

				// A line that fails to load adds nothing to the internal sum.
				internal += invoiceLine.doubleValue( "AmountInternal" );

			} catch ( AccessException ex )
			{
				application.handleException( ex );
			} catch ( DataNotFoundException ex )
			{
				application.handleException( ex );
			}
		}

		nettoExternal = invoiceHeader.doubleValue( "InvoiceAmount" );
		bruttoExternal = invoiceHeader.doubleValue( "InvoiceTotal" );

		// substract CreditNotes
		if ( invoiceHeader.hasValue( "CreditNotes" ) )
		{
			Collection creditNotes = invoiceHeader.collectionValue( "CreditNotes" );
			double creditBruttoSum = 0.0;
			double creditNettoSum = 0.0;
			for ( int i = 0; i < ( creditNotes.size() ); i++ )
			{
				DocumentLink link = creditNotes.get( i ).documentLinkValue();
				// Access control is switched off on the link before loading, so the credit note is
				// read regardless of the current user's rights on it.
				link.setAccessControl( false );

				Document creditNoteDoc = null;
				try
				{
					creditNoteDoc = application.getDocument( link );
				} catch ( DataNotFoundException ex )
				{
					application.handleException( ex );
				} catch ( AccessException ex )
				{
					application.handleException( ex );
				}

				// Credit notes that cannot be loaded or have a null Amount are skipped, for both
				// sums.
				if ( ( creditNoteDoc != null ) && ( !creditNoteDoc.getValue( "Amount" ).isNull() ) )
				{
					double creditBrutto = creditNoteDoc.doubleValue( "Amount" );
					double vatAmount = getVatAmount( invoiceHeader );
					// Amount is taken as gross, and the net part is derived with the invoice's VAT
					// rate. Example: 119 at 19 percent gives 119 × 100 / 119 = 100. Without a VAT
					// document the rate is 0, and net equals gross.
					double creditNetto = ( creditBrutto * 100 ) / ( 100 + vatAmount );

					creditBruttoSum += creditBrutto;
					creditNettoSum += creditNetto;
				}
			}

			nettoExternal = nettoExternal - creditNettoSum;
			bruttoExternal = bruttoExternal - creditBruttoSum;
		}

		cost = new de.norvovex.projectile.Cost( nullValue,
			new Value( internal ),
			nullValue,
			new Value( bruttoExternal ),
			nullValue,
			new Value( nettoExternal ),
			projectile );

		return cost;
	}

	/**
	 * @return Returns the Customer.
	 */
	public Document getCustomer()
	{

		Document customer = null;
		Application application = invoiceHeader.getApplication();

		// The customer comes from the project, not from a Customer field of the invoice. The
		// result is null when the project or its customer is missing or fails to load.
		if ( !invoiceHeader.getValue( "Project" ).isNull() )
		{

			try
			{
				DocumentLink projectLink = invoiceHeader.documentLinkValue( "Project" );

				projectLink.setAccessControl( false );

				Document project = (Document)application.getDocument( projectLink );

				if ( !project.getValue( "Customer" ).isNull() )
				{
					DocumentLink customerLink = project.documentLinkValue( "Customer" );

					customerLink.setAccessControl( false );

					customer = (Document)application.getDocument( customerLink );
				}

			} catch ( AccessException ex )
			{
				application.handleException( ex );
			} catch ( DataNotFoundException ex )
			{
				application.handleException( ex );
			}
		}

		return customer;
	}

	/**
	 * Returns the tax rate of the value added tax linked to the invoice.
	 * 
	 * @param invoiceHeader
	 *            A Document of Type InvoiceHeader.
	 * @return The tax amount in percent, 0 if no tax document was found
	 */
	public static double getVatAmount( Document invoiceHeader )
	{
		// Access control is off only for this lookup and is switched on again on the link
		// afterwards. A VAT document that fails to load yields 0.
		double vatAmount = 0.0;

		Application application = invoiceHeader.getApplication();

		DocumentLink vatLink = invoiceHeader.documentLinkValue( "ValueAddedTax" );

		if ( vatLink == null )
			return vatAmount;

		vatLink.setAccessControl( false );

		// get the values for vat
		Document vat = null;
		try
		{

			vat = application.getDocument( vatLink );

		} catch ( DatastoreException ex )
		{
			application.handleException( ex );

		} catch ( AccessException ex )
		{
			application.handleException( ex );
		}

		double taxAmountDouble = 0.0;

		if ( vat != null )
		{
			Value taxAmount = vat.getValue( "TaxAmount" );

			vatAmount = taxAmount.doubleValue();

		}

		vatLink.setAccessControl( true );

		return vatAmount;
	}

	/**
	 * Groups the invoice lines by their project or source document.
	 * 
	 * @param invoiceHeader
	 *            A Document of Type InvoiceHeader.
	 * @param application
	 *            The application
	 * @return Array of project names, project prices and project positions
	 */
	public static TreeMap[] groupPositionByProjects( Document invoiceHeader, Application application )
	{
		// 0 = projectnames, 1 = projectprices, 2 = projectpositions
		TreeMap projectNames = new TreeMap();
		// All three maps share the same keys, so one key gives a group's name, summed price and
		// positions. The key is the source link for sources without a project and for Contracts.
		// It is the project's Project text plus the project link for project sources. It is the
		// line's own link for lines without a source. Keys sort as strings.
		TreeMap projectPrices = new TreeMap();
		TreeMap projectPositions = new TreeMap();
		TreeMap[] result = new TreeMap[3];

		// get invoice lines
		Collection invoiceLines = invoiceHeader.collectionValue( "InvoiceLines" );

		for ( int i = 0; i < invoiceLines.size(); i++ )
		{
			Value v = new Value( invoiceLines.get( i ).documentLinkValue() );
			DocumentLink link = v.documentLinkValue();
			link.setAccessControl( false );

			Document sourceDoc = null;
			Document lineDoc = null;
			try
			{
				lineDoc = application.getDocument( link );

			} catch ( DatastoreException ex )
			{
				application.handleException( ex );

			} catch ( AccessException ex )
			{
				application.handleException( ex );
			}

			if ( lineDoc != null )
			{
				if ( ( lineDoc.hasValue( "Source" ) ) && ( !lineDoc.getValue( "Source" ).isNull() ) )
				{
					DocumentLink sourceLink = lineDoc.documentLinkValue( "Source" );

					try
					{
						sourceDoc = application.getDocument( sourceLink );
					} catch ( AccessException ex )
					{
						application.handleException( ex );
						// A line whose source cannot be loaded is skipped entirely, not grouped as
						// a line without a source.
						continue;
					} catch ( DataNotFoundException ex )
					{
						application.handleException( ex );
						continue;
					}
				}

				// The position key is the line's Description, or its display name when there is
				// none. A later line with the same key in one group gets a space more on its key, so
				// it keeps a position of its own, as its price is summed.
				String positionKey = lineDoc.getDisplayName( false );
				if ( ( lineDoc.hasValue( "Description" ) ) && ( !lineDoc.getValue( "Description" ).isNull() ) )
					positionKey = lineDoc.stringValue( "Description" );

				if ( sourceDoc != null )
				{
					// Source has no project or is a contract
					if ( !sourceDoc.hasValue( "Project" ) || sourceDoc.getType().equals( "Contract" ) )
					{
						// For ContractPosition and Contract sources, the line's Description names
						// the group. For other types, the source's Description names it.
						String description = "";
						Value price = new Value( 0.0 );

						if ( ( sourceDoc.getType().equals( "ContractPosition" ) )
							|| ( sourceDoc.getType().equals( "Contract" ) ) )
						{
							// Use InvoiceLine Description for ContractPositions
							if ( ( lineDoc.hasValue( "Description" ) ) && ( !lineDoc.getValue( "Description" ).isNull() ) )
								description = lineDoc.stringValue( "Description" );
						} else
						{
							// use description from Position
							if ( ( sourceDoc.hasValue( "Description" ) ) && ( !sourceDoc.getValue( "Description" ).isNull() ) )
								description = sourceDoc.stringValue( "Description" );
						}

						// get price
						if ( ( lineDoc.hasValue( "AmountExternal" ) ) && ( !lineDoc.getValue( "AmountExternal" ).isNull() ) )
							price = lineDoc.getValue( "AmountExternal" );

						// get key
						String key = new Value( new DocumentLink( sourceDoc ) ).stringValue();

						// write values to treemap, which is not yet
						// in TreeMap
						if ( !projectNames.containsKey( key ) )
						{
							projectNames.put( key, description );
							projectPrices.put( key, price );
							TreeMap positions = new TreeMap();
							positions.put( positionKey, lineDoc );
							projectPositions.put( key, positions );
						}
						else
						{
							// The stored Value is replaced, not changed in place. Example: 200
							// stored plus 50 gives a new Value of 250.
							Value priceValue = (Value)projectPrices.get( key );
							double sum = priceValue.doubleValue();
							projectPrices.remove( key );
							sum += price.doubleValue();
							projectPrices.put( key, new Value( sum ) );
							TreeMap positions = (TreeMap)projectPositions.get( key );
							while ( positions.containsKey( positionKey ) ) positionKey += " ";
							positions.put( positionKey, lineDoc );
							projectPositions.put( key, positions );
						}
					}
					else if ( sourceDoc.hasValue( "Project" ) )
					{
						Document projectDoc = null;
						// A source that is itself a Project groups under itself, and any other
						// source follows its Project link. If no project document results, the
						// line is not put in any group.
						if ( sourceDoc.getType().equals( "Project" ) )
							projectDoc = sourceDoc;
						else
						{
							if ( ( sourceDoc.hasValue( "Project" ) ) && ( !sourceDoc.getValue( "Project" ).isNull() ) )
							{
								DocumentLink projectLink = sourceDoc.documentLinkValue( "Project" );
								projectLink.setAccessControl( false );
								try
								{
									projectDoc = application.getDocument( projectLink );
								} catch ( AccessException ex )
								{
									application.handleException( ex );
									continue;
								} catch ( DataNotFoundException ex )
								{
									application.handleException( ex );
									continue;
								}
							}
						}

						// Source is a project or belongs to a project
						if ( projectDoc != null )
						{
							// The key starts with the project's Project text, so groups sort by
							// that text before the link.
							String description = "";
							Value price = new Value( 0.0 );

							// get description
							if ( ( projectDoc.hasValue( "Description" ) )
								&& ( !projectDoc.getValue( "Description" ).isNull() ) )
								description = projectDoc.stringValue( "Description" );

							// get price
							if ( ( lineDoc.hasValue( "AmountExternal" ) ) && ( !lineDoc.getValue( "AmountExternal" ).isNull() ) )
								price = lineDoc.getValue( "AmountExternal" );
							// get key
							String key = projectDoc.stringValue( "Project" )
								+ " " + new Value( new DocumentLink( projectDoc ) ).stringValue();

							// write values to treemap, which is not yet
							// in TreeMap
							if ( !projectNames.containsKey( key ) )
							{
								projectNames.put( key, description );
								projectPrices.put( key, price );
								TreeMap positions = new TreeMap();
								positions.put( positionKey, lineDoc );
								projectPositions.put( key, positions );
							}
							else
							{// update prices when project has
								// already
								// been addded
								Value priceValue = (Value)projectPrices.get( key );
								double sum = priceValue.doubleValue();
								projectPrices.remove( key );
								sum += price.doubleValue();
								projectPrices.put( key, new Value( sum ) );
								TreeMap positions = (TreeMap)projectPositions.get( key );
								while ( positions.containsKey( positionKey ) ) positionKey += " ";
								positions.put( positionKey, lineDoc );
								projectPositions.put( key, positions );
							}
						}
					}
				}
				else
				{
					// Each line without a source forms its own group, keyed by its own link, so
					// these lines are never merged.
					String description = "";
					Value price = new Value( 0.0 );
					// get description
					if ( ( lineDoc.hasValue( "Description" ) ) && ( !lineDoc.getValue( "Description" ).isNull() ) )
						description = lineDoc.stringValue( "Description" );

					// get price
					if ( ( lineDoc.hasValue( "AmountExternal" ) ) && ( !lineDoc.getValue( "AmountExternal" ).isNull() ) )
						price = lineDoc.getValue( "AmountExternal" );

					// get key
					String key = new Value( new DocumentLink( lineDoc ) ).stringValue();

					// write values to treemap, which is not yet in
					// TreeMap
					if ( !projectNames.containsKey( key ) )
					{
						projectNames.put( key, description );
						projectPrices.put( key, price );
						TreeMap positions = new TreeMap();
						positions.put( positionKey, lineDoc );
						projectPositions.put( key, positions );
					}
					else
					{
						Value priceValue = (Value)projectPrices.get( key );
						double sum = priceValue.doubleValue();
						projectPrices.remove( key );
						sum += price.doubleValue();
						projectPrices.put( key, new Value( sum ) );
						TreeMap positions = (TreeMap)projectPositions.get( key );
						positions.put( positionKey, lineDoc );
						projectPositions.put( key, positions );
					}
				}
			}
		}

		// put treemaps into array
		result[0] = projectNames;
		result[1] = projectPrices;
		result[2] = projectPositions;

		return result;
	}

	/**
	 * Formats a date with a German month name.
	 * 
	 * @param date
	 *            The date to format
	 * @param withDay
	 *            Whether the day of month is included
	 * @return The formatted date
	 */
	public static String formatDate( DateTime date, boolean withDay )
	{
		String formatedDate = "";
		DateTime rawDate = new DateTime( date );
		String tag = new Value( rawDate.get( Calendar.DAY_OF_MONTH ) ).toString();
		String jahr = new Value( rawDate.get( Calendar.YEAR ) ).toString();
		String monat = "";

		// get month name
		int monatInt = rawDate.get( Calendar.MONTH );
		// Calendar.MONTH is zero-based, so 0 is January and 11 is December. Example: day 5 with
		// month index 2 gives "5. März " followed by the year. Without the day it gives "März "
		// followed by the year.
		if ( monatInt == 0 )
			monat = "Januar";
		else if ( monatInt == 1 )
			monat = "Februar";
		else if ( monatInt == 2 )
			monat = "März";
		else if ( monatInt == 3 )
			monat = "April";
		else if ( monatInt == 4 )
			monat = "Mai";
		else if ( monatInt == 5 )
			monat = "Juni";
		else if ( monatInt == 6 )
			monat = "Juli";
		else if ( monatInt == 7 )
			monat = "August";
		else if ( monatInt == 8 )
			monat = "September";
		else if ( monatInt == 9 )
			monat = "Oktober";
		else if ( monatInt == 10 )
			monat = "November";
		else if ( monatInt == 11 )
			monat = "Dezember";

		// create days.month.year
		if ( withDay )
			formatedDate = tag + ". " + monat + " " + jahr;
		else
			formatedDate = monat + " " + jahr;

		return formatedDate;
	}

	/**
	 * Method for Collective Invoice: splits the invoice among the invoice
	 * recipients of its project.
	 * 
	 * @param invoiceHeader
	 *            A Document of Type InvoiceHeader.
	 * @param application
	 *            The application
	 * @return An error message, empty if the split was performed
	 */
	public static String splitInvoice( Document invoiceHeader, Application application )
	{
		// An empty result only means no check failed. When the project cannot be loaded, or its
		// InvoiceRecipients field is null, nothing is split and the message is still empty.
		String message = "";

		// close invoice if a InvoiceView is open
		View view = application.getViewManager().getViewForDocument( new DocumentLink( invoiceHeader ) );
		if ( view != null )
			application.close( view );

		// If Customer doesn't exist, exotic stuff like Collective invoice
		// won't function
		if ( !invoiceHeader.hasValue( "Customer" ) )
		{
			message = "Version of projectile does not support this feature";
		}
		else
		{
			// if CollectiveInvoice doesn't exist, exotic stuff like
			// Collective invoice
			// won't function
			if ( !invoiceHeader.hasValue( "CollectiveInvoice" ) )
			{
				message = "Version of projectile does not support this feature";
				return message;
			}
			// check wether the CollectiveInvoice field is already
			// filled
			else if ( !invoiceHeader.getValue( "CollectiveInvoice" ).isNull() )
			{
				// A filled CollectiveInvoice marks an invoice that was already split. It is set
				// only at the end of a split, so this check blocks a second run.
				message = "This action has already been performed on this invoice and may not be used twice";
				return message;
			}

			String invoiceStatus = "";
			invoiceStatus = invoiceHeader.stringValue( "InvoiceStatus" );

			// InvoiceStatus must be No Invoice or DeliveryNote to be
			// splitted
			if ( !invoiceStatus.equals( "No Invoice" ) && !invoiceStatus.equals( "DeliveryNote" ) )
			{
				message = "This action can only be performed on invoices which have not been included or cancelled";
				return message;
			}

			// Project MUST be filled
			if ( ( invoiceHeader.hasValue( "Project" ) ) && ( !invoiceHeader.getValue( "Project" ).isNull() ) )
			{
				Document project = null;
				try
				{
					DocumentLink proLink = invoiceHeader.documentLinkValue( "Project" );
					proLink.setAccessControl( false );
					project = (Document)application.getDocument( proLink );
				} catch ( DatastoreException ex )
				{
					application.handleException( ex );
				} catch ( AccessException ex )
				{
					application.handleException( ex );
				}

				if ( project != null )
				{
					// if InvoiceRecipients doesn't exist, exotic
					// stuff like Collective invoice won't function
					Collection recipients = null;
					if ( !project.hasValue( "InvoiceRecipients" ) )
					{
						message = "Version of projectile does not support this feature";
						return message;
					}

					if ( ( project.hasValue( "InvoiceRecipients" ) )
						&& ( !project.getValue( "InvoiceRecipients" ).isNull() ) )
					{
						recipients = project.collectionValue( "InvoiceRecipients" );

						// create additional invoices
						Vector newInvoices = new Vector();

						// create customer percentages hashtable
						Hashtable customerPercentages = new Hashtable();

						// notification if no recipients are found
						if ( recipients.size() == 0 )
							message = "There are no invoice recipients associated with the project of this invoice among which the invoice can be split";
						else
						{
							// for each recipient : create invoice,
							// assign customers and percentages and
							// autonumber only for new invoices
							for ( int i = 0; i < ( recipients.size() ); i++ )
							{
								DocumentLink recipientLink = recipients.get( i ).documentLinkValue();
								recipientLink.setAccessControl( false );

								Document recipientDoc = null;
								Value customerValue = null;

								try
								{
									if ( recipientLink != null )
										recipientDoc = (Document)application.getDocument( recipientLink );

									// get customer and percentage
									// values
									if ( ( recipientDoc != null ) && ( recipientDoc.hasValue( "Customer" ) )
										&& ( !recipientDoc.getValue( "Customer" ).isNull() ) )
									{
										customerValue = recipientDoc.getValue( "Customer" );

										Value percentage = null;

										if ( ( recipientDoc.hasValue( "Percentage" ) )
											&& ( !recipientDoc.getValue( "Percentage" ).isNull() ) )
										{
											// Percentages are keyed by customer link. When two
											// recipients share a customer, only the later
											// percentage stays in the table.
											percentage = recipientDoc.getValue( "Percentage" );
											if ( percentage != null )
												customerPercentages.put(
													customerValue.documentLinkValue(), percentage );
										}
									}

								} catch ( DatastoreException ex )
								{
									application.handleException( ex );
								} catch ( AccessException ex )
								{
									application.handleException( ex );
								}

								if ( customerValue != null )
								{
									// change first invoice
									if ( i < 1 )
									{
										// The recipient at index 0 takes over this invoice by
										// replacing its Customer, and no new invoice is made for
										// it. If that recipient has no Customer, the original
										// keeps its customer and each later recipient still gets a
										// new invoice.
										invoiceHeader.setValue( "Customer", customerValue );
										try
										{
											invoiceHeader.save( true );
										} catch ( DataNotFoundException ex )
										{}
										catch ( DatastoreException ex )
										{
											application.handleException( ex );
										} catch ( ApplicationException ex )
										{
											application.handleException( ex );
										}

									}
									else
										// create invoices for other
										// customers
									{
										try
										{
											// Each further recipient gets a new InvoiceHeader that
											// copies the header fields below. Its lines are added
											// later, once all new invoices exist.
											Document nextInvoice = application.createDocument( "InvoiceHeader" );
											nextInvoice.setValue(
												"Description",
												invoiceHeader.getValue( "Description" ) );
											nextInvoice.setValue(
												"Project",
												new Value( new DocumentLink( project ) ) );
											nextInvoice.setValue( "Customer", customerValue );
											nextInvoice.setValue(
												"InvoiceStatus",
												invoiceHeader.getValue( "InvoiceStatus" ) );
											nextInvoice.setValue(
												"ValueAddedTax",
												invoiceHeader.getValue( "ValueAddedTax" ) );
											nextInvoice.setValue(
												"InvoiceDate",
												invoiceHeader.getValue( "InvoiceDate" ) );
											nextInvoice.setValue( "DateBegin", invoiceHeader.getValue( "DateBegin" ) );
											nextInvoice.setValue( "DateEnd", invoiceHeader.getValue( "DateEnd" ) );
											nextInvoice.setValue(
												"BillingPeriod",
												invoiceHeader.getValue( "BillingPeriod" ) );
											nextInvoice.setValue( "Employee", invoiceHeader.getValue( "Employee" ) );
											nextInvoice.setValue( "Rate", invoiceHeader.getValue( "Rate" ) );
											nextInvoice.setValue( "Percent", invoiceHeader.getValue( "Percent" ) );

											try
											{
												// Numbering failures are only logged. The invoice is
												// still saved and used for the split.
												nextInvoice.autoNumber( "Invoice" );
											} catch ( NumberExceededException ex )
											{
												application.log( ex );
											} catch ( AutoNumberException ex )
											{
												application.log( ex );
											}

											nextInvoice.save( true );
											newInvoices.addElement( nextInvoice );

										} catch ( DataNotFoundException ex )
										{}
										catch ( DatastoreException ex )
										{
											application.handleException( ex );
										} catch ( ApplicationException ex )
										{
											application.handleException( ex );
										}
									}
								}
							}

							// get invoice positions for new invoices
							Collection invoiceLines = invoiceHeader.collectionValue( "InvoiceLines" );
							// This first pass reads each original line while it still holds its
							// full amounts. The scaling loop further down then cuts the same lines
							// to the first customer's share, so it must stay after this one.
							// Otherwise the new invoices would get a share of an already reduced
							// amount.
							for ( int i = 0; i < invoiceLines.size(); i++ )
							{
								Value v = new Value( invoiceLines.get( i ).documentLinkValue() );
								DocumentLink link = v.documentLinkValue();
								link.setAccessControl( false );

								Document oldLineDoc = null;
								try
								{
									oldLineDoc = application.getDocument( link );

								} catch ( DatastoreException ex )
								{
									application.handleException( ex );

								} catch ( AccessException ex )
								{
									application.handleException( ex );
								}

								if ( oldLineDoc != null )
								{
									// now distribute the lines for each
									// customer/invoice
									for ( int i2 = 0; i2 < newInvoices.size(); i2++ )
									{
										// new lines, set value
										// proportional to separation
										// percentage
										Document newInvoice = (Document)( newInvoices.elementAt( i2 ) );

										// get cutomer linked to the
										// invoice
										Value percentageValue = null;
										Value customerValue = newInvoice.getValue( "Customer" );

										// get the percentage for each
										// customer
										double percentage = 0;
										// A new invoice whose customer has no positive percentage
										// gets no copy of this line.
										if ( customerPercentages.containsKey( customerValue.documentLinkValue() ) )
										{
											percentageValue = (Value)customerPercentages.get( customerValue.documentLinkValue() );

											if ( percentageValue != null )
												percentage = percentageValue.doubleValue();
										}

										if ( percentage > 0 )
										{
											// create new Invoice Line
											Document newInvoiceLine = application.createDocument( "InvoiceLine" );

											// linkit to the currently
											// treated invoice
											newInvoiceLine.setValue(
												"Invoice",
												new Value( new DocumentLink( newInvoice ) ) );

											// fill all the values
											newInvoiceLine.setValue(
												"Description",
												new Value( oldLineDoc.getValue( "Description" ) ) );

											// as follows, all double
											// values are first fetched
											// and then calculated.
											double originalExternal = 0.0;
											double originalHours = 0.0;
											double internal = 0;
											double external = 0;
											double hours = 0;

											if ( ( oldLineDoc.hasValue( "AmountExternal" ) )
												&& ( !oldLineDoc.getValue( "AmountExternal" ).isNull() ) )
											{
												originalExternal = oldLineDoc.doubleValue( "AmountExternal" );
												// Example: AmountExternal 1000 at 30 percent gives
												// 300. Hours and AmountInternal are scaled by the
												// same factor, and null fields stay 0.
												external = originalExternal * ( percentage / 100 );
											}
											if ( ( oldLineDoc.hasValue( "AmountInternal" ) )
												&& ( !oldLineDoc.getValue( "AmountInternal" ).isNull() ) )
											{
												internal = oldLineDoc.doubleValue( "AmountInternal" )
													* ( percentage / 100 );

											}

											if ( ( oldLineDoc.hasValue( "Hours" ) )
												&& ( !oldLineDoc.getValue( "Hours" ).isNull() ) )
											{
												originalHours = oldLineDoc.doubleValue( "Hours" );
												hours = originalHours * ( percentage / 100 );
											}

											// set new values in
											// InvoiceLine
											newInvoiceLine.setValue( "AmountExternal", external );
											newInvoiceLine.setValue( "Hours", hours );
											newInvoiceLine.setValue( "AmountInternal", internal );
											newInvoiceLine.setValue( "Cost", new Value( oldLineDoc.getValue( "Cost" ) ) );
											newInvoiceLine.setValue( "Note", new Value( oldLineDoc.getValue( "Note" ) ) );

											// set source
											if ( oldLineDoc.getValue( "Source" ).documentLinkValue() != null )
											{
												newInvoiceLine.setValue(
													"Source",
													new Value( oldLineDoc.getValue( "Source" ) ) );

												// additionally calculate
												// external price as
												// hourly price for job split
												// invoices

												DocumentLink sourceLink = oldLineDoc.documentLinkValue( "Source" );

												sourceLink.setAccessControl( false );

												Document sourceDoc = null;
												try
												{
													// A source that cannot be loaded only skips the
													// repricing below. The percentage share stays in
													// place.
													sourceDoc = application.getDocument( sourceLink );
												} catch ( AccessException ex )
												{}
												catch ( DatastoreException ex )
												{
													application.log( ex );
												}

												// For a Job source, the share is repriced by hours
												// when the original amount equals hours times the
												// hourly external price within 0.02. Example: 10
												// hours at 95 against an original 950.01 differ by
												// less than 0.02, so a 30 percent share gets 3 × 95
												// = 285 instead of 285.003. When the difference is
												// 0.02 or more, the percentage share of the amount
												// is kept.
												if ( ( sourceDoc != null ) && ( sourceDoc.getType().equals( "Job" ) ) )
												{
													Job jobUtil = new Job( sourceDoc );

													try
													{
														double hourlyPriceExternal = jobUtil.getHourlyPriceExternal( new RecalculateCache() );

														// insignificant
														// price ignored
														if ( hourlyPriceExternal > 0 )
														{
															double comparePrice = originalHours * hourlyPriceExternal;

															// acceptable
															// amount of
															// deviation
															// before
															// prices is
															// overriden.
															// this
															// adjusts
															// handling
															// of
															// contracts.
															if ( Math.abs( comparePrice - originalExternal ) < 0.02 )
															{
																double positionPrice = hourlyPriceExternal * hours;
																newInvoiceLine.setValue(
																	"AmountExternal",
																	positionPrice );
															}
														}

													} catch ( DatastoreException ex )
													{
														application.log( ex );
													}
												}

											}

											try
											{
												// The line is saved before its link is added to the
												// new invoice's InvoiceLines. The invoice itself is
												// saved with that link in the loop below.
												newInvoiceLine.save( true );

												// write link of
												// newInvoiceLine to
												// InvoiceLine
												// collection field of
												// Invoice Header
												newInvoice.collectionValue( "InvoiceLines" ).add(
													new Value( new DocumentLink( newInvoiceLine ) ) );
											} catch ( DataNotFoundException ex )
											{}
											catch ( DatastoreException ex )
											{
												application.handleException( ex );
											} catch ( ApplicationException ex )
											{
												application.handleException( ex );
											}
										}
									}
								}
							}

							// save new invoices
							for ( int i = 0; i < newInvoices.size(); i++ )
							{
								// New invoices are saved again here so the line links added above
								// are stored.
								Document newInvoice = (Document)( newInvoices.elementAt( i ) );
								try
								{
									newInvoice.save( true );
								} catch ( DataNotFoundException ex )
								{}
								catch ( DatastoreException ex )
								{
									application.handleException( ex );
								} catch ( ApplicationException ex )
								{
									application.handleException( ex );
								}
							}

							// overwrite old values for old invoice. thos
							// action may not be undone.
							for ( int i = 0; i < ( invoiceLines.size() ); i++ )
							{
								// This is the second pass over the same lines. The original
								// invoice keeps its lines, but each is scaled to the percentage of
								// its current customer. That customer is the first recipient's,
								// set on this invoice earlier in the split.
								Value v = new Value( invoiceLines.get( i ).documentLinkValue() );
								DocumentLink link = v.documentLinkValue();
								link.setAccessControl( false );

								Document oldLineDoc = null;
								try
								{
									oldLineDoc = application.getDocument( link );

								} catch ( DatastoreException ex )
								{
									application.handleException( ex );

								} catch ( AccessException ex )
								{
									application.handleException( ex );
								}

								// only proceed when there was an document
								// linked
								if ( oldLineDoc != null )
								{
									// get cutomer linked to the invoice
									Value percentageValue = null;
									Value customerValue = null;
									// This Customer was set to the first recipient's at the start
									// of the split, so that recipient's percentage applies to the
									// kept lines.
									if ( invoiceHeader.hasValue( "Customer" ) )
										customerValue = invoiceHeader.getValue( "Customer" );

									// get the percentage for each customer
									double percentage = 0.0;
									if ( customerValue != null )
										if ( customerPercentages.containsKey( customerValue.documentLinkValue() ) )
										{
											percentageValue = (Value)customerPercentages.get( customerValue.documentLinkValue() );

											if ( percentageValue != null )
												percentage = percentageValue.doubleValue();
										}

									// percentage values not above zero mean
									// don't change anything.
									if ( percentage > 0.0 )
									{
										// get the values of old invoice
										// line, edit them and resave them
										double originalExternal = 0.0;
										double originalHours = 0.0;
										double external = 0;
										double internal = 0;
										double hours = 0;

										if ( ( oldLineDoc.hasValue( "AmountExternal" ) )
											&& ( !oldLineDoc.getValue( "AmountExternal" ).isNull() ) )
										{
											originalExternal = oldLineDoc.doubleValue( "AmountExternal" );
											external = originalExternal * ( percentage / 100 );
										}

										if ( ( oldLineDoc.hasValue( "AmountInternal" ) )
											&& ( !oldLineDoc.getValue( "AmountInternal" ).isNull() ) )
											internal = oldLineDoc.doubleValue( "AmountInternal" )
												* ( percentage / 100 );

										if ( ( oldLineDoc.hasValue( "Hours" ) )
											&& ( !oldLineDoc.getValue( "Hours" ).isNull() ) )
										{
											originalHours = oldLineDoc.doubleValue( "Hours" );
											hours = originalHours * ( percentage / 100 );
										}

										// Actions of the Default datastore and of its template
										// datastore are off only while the three amounts are
										// written. They are back on before the Job check and the
										// save.
										application.getDatastore( "Default" ).activateActions( false );
										application.getDatastore( "Default" ).getTemplateDatastore().getDatastore().activateActions(
											false );

										oldLineDoc.setValue( "AmountExternal", external );
										oldLineDoc.setValue( "Hours", hours );
										oldLineDoc.setValue( "AmountInternal", internal );

										application.getDatastore( "Default" ).activateActions( true );
										application.getDatastore( "Default" ).getTemplateDatastore().getDatastore().activateActions(
											true );

										if ( !oldLineDoc.getValue( "Source" ).isNull() )
										{
											// additionally calculate
											// external price as hourly
											// price for job split invoices

											DocumentLink sourceLink = oldLineDoc.documentLinkValue( "Source" );

											sourceLink.setAccessControl( false );

											Document sourceDoc = null;
											try
											{
												sourceDoc = application.getDocument( sourceLink );
											} catch ( AccessException ex )
											{}
											catch ( DatastoreException ex )
											{
												application.log( ex );
											}

											if ( ( sourceDoc != null ) && ( sourceDoc.getType().equals( "Job" ) ) )
											{
												Job jobUtil = new Job( sourceDoc );

												try
												{
													double hourlyPriceExternal = jobUtil.getHourlyPriceExternal( new RecalculateCache() );

													// insignificant
													// price ignored
													if ( hourlyPriceExternal > 0 )
													{
														double comparePrice = originalHours * hourlyPriceExternal;

														// acceptable
														// amount of
														// deviation
														// before prices
														// is
														// overriden.
														// this adjusts
														// handling of
														// contracts.
														if ( Math.abs( comparePrice - originalExternal ) < 0.02 )
														{
															double positionPrice = hourlyPriceExternal * hours;
															oldLineDoc.setValue( "AmountExternal", positionPrice );
														}
													}

												} catch ( DatastoreException ex )
												{
													application.log( ex );
												}
											}

										}

										try
										{
											oldLineDoc.save( true );
										} catch ( DataNotFoundException ex )
										{}
										catch ( DatastoreException ex )
										{
											application.handleException( ex );
										} catch ( ApplicationException ex )
										{
											application.handleException( ex );
										}
									}
								}
							}

							// CollectiveInvoice
							Document collectiveInvoice = application.createDocument( "CollectiveInvoice" );

							Projectile projectile = (Projectile)application.getData( "Projectile" );

							// Employee
							Document user = projectile.getUser();
							if ( user != null )
							{
								Value employee = user.getValue( "Employee" );
								collectiveInvoice.setValue( "Employee", new DocumentLink( user ) );
							}

							// Date
							collectiveInvoice.setValue( "Date", new Value( new DateTime() ) );

							// save CollectiveInvoice
							try
							{
								collectiveInvoice.save( true );

							} catch ( DataNotFoundException ex )
							{}
							catch ( DatastoreException ex )
							{
								application.handleException( ex );
							} catch ( ApplicationException ex )
							{
								application.handleException( ex );
							}

							// assign CollectiveInvoice to currently treated
							// invoice
							invoiceHeader.setValue( "CollectiveInvoice", new Value( new DocumentLink( collectiveInvoice ) ) );

							// save currently treated invoice
							try
							{
								// Saving the CollectiveInvoice link on this invoice makes the
								// check at the top refuse any further split.
								invoiceHeader.save( true );
							} catch ( DataNotFoundException ex )
							{}
							catch ( DatastoreException ex )
							{
								application.handleException( ex );
							} catch ( ApplicationException ex )
							{
								application.handleException( ex );
							}

							// assign CollectiveInvoice to new invoices
							for ( int i = 0; i < ( newInvoices.size() ); i++ )
							{
								Document newInvoice = (Document)( newInvoices.elementAt( i ) );

								// The new invoices share the same CollectiveInvoice link and are
								// saved once more to store it.
								newInvoice.setValue( "CollectiveInvoice", new Value( new DocumentLink( collectiveInvoice ) ) );

								try
								{
									newInvoice.save( true );
								} catch ( DataNotFoundException ex )
								{}
								catch ( DatastoreException ex )
								{
									application.handleException( ex );
								} catch ( ApplicationException ex )
								{
									application.handleException( ex );
								}
							}
						}
					}
				}
			}
		}

		// reopen invoice if everything was OK (assuming no view in the case of
		// an error)
		if ( ( view != null ) && ( message.equals( "" ) ) )
		{
			try
			{
				// The invoice is reloaded before showing, so the view displays the saved state.
				// Errors while reopening are ignored and leave the message unchanged.
				invoiceHeader.reload();
				application.show( invoiceHeader );
			} catch ( Exception ex )
			{}
			;
		}

		return message;
	}

	/**
	 * Splits the invoice lines into DATEV records grouped by source document
	 * type and cost center.
	 * 
	 * @param invoice
	 *            A Document of Type InvoiceHeader.
	 * @return Vector of DATEV record documents
	 * @throws CostCenterException
	 */
	public static Vector splitInvoiceForDatev( Document invoice )
		throws CostCenterException
	{

		// Lines are grouped first by the type of their source document, using "unknown" when there
		// is none. Within each type they are grouped by cost center. Each type and cost center
		// pair gets one record holding the gross sum of its lines. Records come back ordered by
		// type name, then by cost center, because both maps are TreeMaps.
		Application application = invoice.getApplication();

		// return vector
		Vector splitPositions = new Vector();

		Projectile projectile = (Projectile)application.getData( "Projectile" );

		// get invoice lines
		Collection invoiceLines = invoice.collectionValue( "InvoiceLines" );

		// getVat
		double vatAmount = InvoiceHeader.getVatAmount( invoice );

		// classify lines according to their document type
		TreeMap linesAccordingDocType = new TreeMap();

		// classify datev records according to their document type
		TreeMap datevRecordsAccordingDocType = new TreeMap();

		for ( int i = 0; i < invoiceLines.size(); i++ )
		{
			DocumentLink link = invoiceLines.get( i ).documentLinkValue();
			Document lineDoc = null;

			try
			{
				lineDoc = application.getDocument( link );

			} catch ( DatastoreException ex )
			{
				application.handleException( ex );

			} catch ( AccessException ex )
			{
				application.handleException( ex );
			}

			if ( lineDoc != null )
			{
				String sourceType = "";
				Document sourceDoc = null;

				if ( !lineDoc.getValue( "Source" ).isNull() )
				{
					DocumentLink sourceLink = lineDoc.documentLinkValue( "Source" );
					sourceLink.setAccessControl( false );

					try
					{
						sourceDoc = application.getDocument( sourceLink );
					} catch ( AccessException ex )
					{
						application.handleException( ex );
					} catch ( DataNotFoundException ex )
					{
						application.handleException( ex );
					}

					// A line whose source cannot be loaded is left out of every group.
					if ( sourceDoc != null )
					{
						sourceType = sourceDoc.getType();

						// classify lines for docTypes
						Vector groupedLines = new Vector();

						// get document source type vector from treemap if it
						// exists
						if ( linesAccordingDocType.containsKey( sourceType ) )
							groupedLines = (Vector)linesAccordingDocType.get( sourceType );

						if ( !sourceType.equals( "Project" ) )
						{
							// store lines in classification vector for source
							// type
							// other than project
							groupedLines.addElement( lineDoc );
							linesAccordingDocType.put( sourceType, groupedLines );
						}
						else
						{
							// project positions need to be split before they
							// go
							// into the lines grouped by document type
							// if there is no split rate found, an error is
							// thrown!

							// split project positions and get splitted ones
							// back
							Vector splitProjectPositions = InvoiceHeader.splitProjectPosition( invoice, lineDoc );

							// When splitProjectPosition returns no parts, this project line adds
							// nothing to the records. That happens, for example, when
							// BillingPeriod is neither Partial nor Fixed.
							for ( int iSplit = 0; iSplit < splitProjectPositions.size(); iSplit++ )
							{
								Document splitPositionDoc = (Document)splitProjectPositions.elementAt( iSplit );
								groupedLines.addElement( splitPositionDoc );
								linesAccordingDocType.put( sourceType, groupedLines );
							}
						}
					}
				}
				else
				{
					// Document has no source, so document map an be built in
					// the same step
					sourceType = "unknown";
					Vector groupedLines = new Vector();
					if ( linesAccordingDocType.containsKey( sourceType ) )
						groupedLines = (Vector)linesAccordingDocType.get( sourceType );

					groupedLines.addElement( lineDoc );
					linesAccordingDocType.put( sourceType, groupedLines );
				}
			}

		}

		Iterator iterator = linesAccordingDocType.keySet().iterator();

		while ( iterator.hasNext() )
		{
			// get document type which aggregated the invoiceLines
			String docType = (String)iterator.next();

			// get vector with lines from document Type
			Vector lineVector = (Vector)linesAccordingDocType.get( docType );

			// for each line add line to records, which already exist, create
			// record for new cost centers
			for ( int iLines = 0; iLines < lineVector.size(); iLines++ )
			{
				// getCostCenter runs for every line, so one line without a cost center aborts the
				// whole split with a CostCenterException.
				Document lineDoc = (Document)lineVector.elementAt( iLines );

				// get cost center
				String costCenter = InvoiceHeader.getCostCenter( lineDoc );

				// The net AmountExternal is turned into a gross amount with the invoice's VAT
				// rate. Example: 100 at 19 percent gives 100 × 119 / 100 = 119.
				double amount = lineDoc.doubleValue( "AmountExternal" );

				// add vat
				amount = amount * ( ( 100 + vatAmount ) / 100 );

				if ( !datevRecordsAccordingDocType.containsKey( docType ) )
				{
					// start to build datev records
					// create string values which can be memorized in
					// costCenterVector
					TreeMap costCenterMap = new TreeMap();

					// Only positive amounts open a record, so zero and negative lines are left
					// out. The type entry is only added inside this branch. A type whose first
					// lines are not positive therefore stays unregistered until a positive line
					// arrives.
					if ( amount > 0 )
					{

						try
						{
							// The record is built in memory with type InvoiceHeaderDatevRecord.
							// Its InvoiceTotal starts with this line's gross amount, and later
							// lines with the same type and cost center add to it.
							Document datevRecordDoc = new DocumentImpl( application );
							datevRecordDoc.setType( "InvoiceHeaderDatevRecord" );
							datevRecordDoc.addValue( "Invoice", invoice.getValue( "Invoice" ), false );
							datevRecordDoc.addValue( "Description", invoice.getValue( "Description" ), false );
							datevRecordDoc.addValue( "Project", invoice.getValue( "Project" ), false );
							datevRecordDoc.addValue( "ValueAddedTax", invoice.getValue( "ValueAddedTax" ), false );
							datevRecordDoc.addValue( "CostCenter", new Value( costCenter ), false );
							datevRecordDoc.addValue( "InvoiceTotal", new Value( amount ), false );
							datevRecordDoc.addValue( "InvoiceDate", invoice.getValue( "InvoiceDate" ), false );

							costCenterMap.put( costCenter, datevRecordDoc );
							datevRecordsAccordingDocType.put( docType, costCenterMap );

						} catch ( DuplicateValueException ex )
						{}
					}

				}
				else
				{
					// a matching document type has already been added
					TreeMap costCenterMap = (TreeMap)datevRecordsAccordingDocType.get( docType );

					// if no cost center for this line has been found,
					// create a new record, otherwise add line to the already
					// existing record
					if ( !costCenterMap.containsKey( costCenter ) )
					{
						if ( amount > 0 )
						{

							try
							{
								Document datevRecordDoc = new DocumentImpl( application );
								datevRecordDoc.setType( "InvoiceHeaderDatevRecord" );
								datevRecordDoc.addValue( "Invoice", invoice.getValue( "Invoice" ), false );
								datevRecordDoc.addValue( "Description", invoice.getValue( "Description" ), false );
								datevRecordDoc.addValue( "Project", invoice.getValue( "Project" ), false );
								datevRecordDoc.addValue( "ValueAddedTax", invoice.getValue( "ValueAddedTax" ), false );
								datevRecordDoc.addValue( "CostCenter", new Value( costCenter ), false );
								datevRecordDoc.addValue( "InvoiceTotal", new Value( amount ), false );
								datevRecordDoc.addValue( "InvoiceDate", invoice.getValue( "InvoiceDate" ), false );

								costCenterMap.put( costCenter, datevRecordDoc );

							} catch ( DuplicateValueException ex )
							{}

						}

					}
					else
					{
						Document datevRecordDoc = (Document)costCenterMap.get( costCenter );

						// Non-positive amounts are not subtracted from an existing record either.
						if ( amount > 0 )
						{
							// only add to invoice total when it has netto
							// value
							double sum = datevRecordDoc.doubleValue( "InvoiceTotal" );
							sum += amount;
							datevRecordDoc.setValue( "InvoiceTotal", new Value( sum ) );
						}
					}
				}
			}
		}

		// make classification TreeMap to a classification vector which can be
		// compared with the datevRecords Vector
		Iterator iterator1 = datevRecordsAccordingDocType.keySet().iterator();

		// Flattens the two-level map into the returned Vector, keeping the sorted order.
		while ( iterator1.hasNext() )
		{
			// get document type which aggregated the invoiceLines
			String docType = (String)iterator1.next();

			// get treemap with records from vector table in TreeMap
			TreeMap costCenterMap = (TreeMap)datevRecordsAccordingDocType.get( docType );

			// build keySet iterator for TreeMap
			Iterator iteratorCost = costCenterMap.keySet().iterator();

			// add all Datev records to Vector
			while ( iteratorCost.hasNext() )
			{
				String costCenter = (String)iteratorCost.next();

				Document datevRecord = (Document)costCenterMap.get( costCenter );

				// finally add document to the array to be returned
				splitPositions.addElement( datevRecord );

			}
		}

		return splitPositions;
	}

	/**
	 * Splits a project invoice line by the invoice positions of the project.
	 * 
	 * @param invoice
	 *            A Document of Type InvoiceHeader.
	 * @param invoiceLine
	 *            The invoice line to split
	 * @return Vector of the split lines
	 * @throws CostCenterException
	 *             if the partial percentages don't add up to 100%
	 */
	protected static Vector splitProjectPosition( Document invoice, Document invoiceLine )
		throws CostCenterException
	{

		// The result is an empty Vector unless all of these hold: BillingPeriod is Partial or
		// Fixed, the invoice has a Project that loads, and that project has a
		// ProjectInvoicePositions field. With an empty positions collection, the line itself is
		// returned unsplit.
		Application application = invoice.getApplication();

		// return Vector containing calculation items to be entered in a
		// datevEntry (a vector must be created!)
		Vector projectPositionParts = new Vector();

		// splitfunction conditions:
		// PositionType of invoice either Partial or Fixed
		// The linked project has linked items in the ProjectInvoicePositions
		if ( invoice.stringValue( "BillingPeriod" ).equals( "Partial" )
			|| invoice.stringValue( "BillingPeriod" ).equals( "Fixed" ) )
		{
			if ( ( !invoice.getValue( "Project" ).isNull() ) )
			{

				// Get linked Project document off invoice document
				DocumentLink projectLink = invoice.documentLinkValue( "Project" );
				projectLink.setAccessControl( false );
				Document projectDoc = null;

				try
				{
					projectDoc = application.getDocument( projectLink );

				} catch ( AccessException ex )
				{
					application.handleException( ex );
				} catch ( DataNotFoundException ex )
				{
					application.handleException( ex );
				}

				if ( projectDoc != null )
					if ( projectDoc.hasValue( "ProjectInvoicePositions" ) )
					{
						Collection projectInvoicePositions = projectDoc.collectionValue( "ProjectInvoicePositions" );
						// if array is empty, aggregate position for all
						// cost centers
						if ( projectInvoicePositions.size() < 1 )
						{

							// there must be no error thrown here, maybe some
							// notofication should be presented
							// to the user or the position should be written
							// to the error log. (When the collection has 0
							// entries at all, no error is thrown)
							projectPositionParts.addElement( invoiceLine );

						}
						else
						{

							// used to make sure partial percentages add up to
							// 100%
							double partPercentSum = 0;

							for ( int i1 = 0; i1 < projectInvoicePositions.size(); i1++ )
							{
								// get projectPart from value array
								DocumentLink partLink = projectInvoicePositions.get( i1 ).documentLinkValue();
								partLink.setAccessControl( false );

								Document partDoc = null;

								try
								{
									partDoc = application.getDocument( partLink );

								} catch ( AccessException ex )
								{
									application.handleException( ex );
								} catch ( DataNotFoundException ex )
								{
									application.handleException( ex );
								}

								// if projectpart doesn't exist, ignore it
								if ( partDoc != null )
								{

									try
									{

										// the part is separated from the
										// project position and to be filled
										// into a datev record
										double partPercent = partDoc.doubleValue( "PercentPart" );
										String partCostCenter = partDoc.stringValue( "CostCenter" );
										double splitAmount = 0;

										splitAmount = invoiceLine.doubleValue( "AmountExternal" );

										// calculate amount for partial invoice
										splitAmount = splitAmount * ( partPercent / 100 );

										// Every part that loads adds its PercentPart, whatever its
										// value. A part that fails to load adds nothing, which can
										// make the check below fail.
										partPercentSum += partPercent;

										Document invoiceLineSplit = new DocumentImpl( application );
										// The type SplitInvoiceLine makes getCostCenter take the
										// CostCenter stored here instead of resolving a source.
										invoiceLineSplit.setType( "SplitInvoiceLine" );
										invoiceLineSplit.addValue( "Invoice", invoiceLine.getValue( "Invoice" ), false );
										invoiceLineSplit.addValue(
											"Description",
											invoiceLine.getValue( "Description" ),
											false );
										invoiceLineSplit.addValue( "CostCenter", new Value( partCostCenter ), false );
										invoiceLineSplit.addValue( "AmountExternal", new Value( splitAmount ), false );

										projectPositionParts.addElement( invoiceLineSplit );

									} catch ( DuplicateValueException ex )
									{}

								}
							}

							// round partPercentSum Value to 2 digits, this
							// makes comparison reliable
							Value v = new Value( partPercentSum );
							// Example: parts of 33.33, 33.33 and 33.34 need not sum to exactly 100
							// as doubles, but they round to 100.00. A sum of 99.99 or 100.01 still
							// fails the check.
							v.round( 2 );
							partPercentSum = v.doubleValue();

							// throw exception when percentages do not add up
							// to 100%
							if ( partPercentSum != 100 )
							{
								// This is thrown after all parts were built, so a failed check
								// returns none of them.
								throw new CostCenterException( new LocalizedString( "Error",
									"The sum of partial amounts does add up to 100%, please perform automatic distribution of percentage in project: '$0'",
									projectDoc.getDisplayName( false ) ) );
							}
						}
					}

			}
		}
		return projectPositionParts;
	}

	/**
	 * Determines the cost center of an invoice line.
	 * 
	 * @param invoiceLine
	 *            The invoice line or split invoice line
	 * @return The cost center
	 * @throws CostCenterException
	 *             if no cost center can be found
	 */
	public static String getCostCenter( Document invoiceLine )
		throws CostCenterException
	{

		// The cost center is resolved in this order. A line that is not of type InvoiceLine uses
		// its own CostCenter. A line with a Source resolves it by the source type. A line without
		// a Source uses the project of its Invoice. A null CostCenter on the resolved document
		// throws with a specific message, and any path that finds none throws the generic error at
		// the end.
		String costCenter = "";
		Document sourceDoc = null;

		Application application = invoiceLine.getApplication();

		// there are two kinds of costcenters:
		// InvoiceLine costcenter (Inherited from a document with a
		// project linked, that does not have costcenters linked to it)
		// Source costcenter (linked from source document, if either
		// project, employee or directly)
		if ( !invoiceLine.getType().equals( "InvoiceLine" ) )
			costCenter = invoiceLine.stringValue( "CostCenter" );
		else if ( !invoiceLine.getValue( "Source" ).isNull() )
		{
			// get costcenter the source position

			DocumentLink sourceLink = invoiceLine.documentLinkValue( "Source" );
			sourceLink.setAccessControl( false );

			// first get source document for costcenter search
			try
			{
				sourceDoc = application.getDocument( sourceLink );
			} catch ( AccessException ex )
			{
				application.handleException( ex );
			} catch ( DataNotFoundException ex )
			{
				application.handleException( ex );
			}

			if ( sourceDoc != null )
			{
				String docType = sourceDoc.getType();

				// Job, Drive and Travel sources take the cost center of their Employee.
				// ForeignInvoiceLine and ItemSheet sources take it from their Project. Receipt and
				// Project sources use their own. Any other source type leaves the cost center
				// blank.
				if ( ( docType.equals( "Job" ) ) || ( docType.equals( "Drive" ) ) || ( docType.equals( "Travel" ) ) )
				{
					// A source without an Employee, or with one that fails to load, leaves the
					// cost center blank, which ends in the generic error below.
					if ( !sourceDoc.getValue( "Employee" ).isNull() )
					{
						Document employeeDoc = null;
						DocumentLink empLink = sourceDoc.documentLinkValue( "Employee" );
						empLink.setAccessControl( false );

						try
						{
							employeeDoc = application.getDocument( empLink );
						} catch ( AccessException ex )
						{
							application.handleException( ex );
						} catch ( DataNotFoundException ex )
						{
							application.handleException( ex );
						}

						if ( employeeDoc != null )
						{
							if ( employeeDoc.getValue( "CostCenter" ).isNull() )
								throw new CostCenterException( new LocalizedString( "Error",
									"Employee has no cost center: '$0'",
									employeeDoc.getDisplayName( false ) ) );
							costCenter = employeeDoc.stringValue( "CostCenter" );
						}
					}

				}
				else if ( ( docType.equals( "ForeignInvoiceLine" ) ) || ( docType.equals( "ItemSheet" ) ) )
				{
					if ( !sourceDoc.getValue( "Project" ).isNull() )
					{
						Document projectDoc = null;

						DocumentLink proLink = sourceDoc.documentLinkValue( "Project" );
						proLink.setAccessControl( false );

						try
						{
							projectDoc = application.getDocument( proLink );
						} catch ( AccessException ex )
						{
							application.handleException( ex );
						} catch ( DataNotFoundException ex )
						{
							application.handleException( ex );
						}

						if ( projectDoc != null )
						{
							if ( projectDoc.getValue( "CostCenter" ).isNull() )
								throw new CostCenterException( new LocalizedString( "Error",
									"Project has no cost center: '$0'",
									projectDoc.getDisplayName( false ) ) );
							costCenter = projectDoc.stringValue( "CostCenter" );
						}
					}

				}
				else if ( docType.equals( "Receipt" ) )
				{
					// Receipt and Project sources only supply a cost center when they have a
					// CostCenter field. Otherwise the generic error applies.
					if ( sourceDoc.hasValue( "CostCenter" ) )
					{
						if ( sourceDoc.getValue( "CostCenter" ).isNull() )
							throw new CostCenterException( new LocalizedString( "Error",
								"Receipt has no cost center: '$0'", sourceDoc.getDisplayName( false ) ) );
						costCenter = sourceDoc.stringValue( "CostCenter" );
					}
				}
				else if ( docType.equals( "Project" ) )
				{
					if ( sourceDoc.hasValue( "CostCenter" ) )
					{
						if ( sourceDoc.getValue( "CostCenter" ).isNull() )
							throw new CostCenterException( new LocalizedString( "Error",
								"Project has no cost center: '$0'", sourceDoc.getDisplayName( false ) ) );
						costCenter = sourceDoc.stringValue( "CostCenter" );
					}

				}
			}

		}
		else if ( !invoiceLine.getValue( "Invoice" ).isNull() )
		{
			// get costcenter from the project of the invoice
			Document invoiceDoc = null;

			// A line without a Source takes the cost center of the project linked to its invoice.
			DocumentLink invLink = invoiceLine.documentLinkValue( "Invoice" );
			invLink.setAccessControl( false );

			try
			{
				invoiceDoc = application.getDocument( invLink );
			} catch ( AccessException ex )
			{
				application.handleException( ex );
			} catch ( DataNotFoundException ex )
			{
				application.handleException( ex );
			}

			if ( ( invoiceDoc != null ) && ( !invoiceDoc.getValue( "Project" ).isNull() ) )
			{
				Document projectDoc = null;
				DocumentLink proLink = invoiceDoc.documentLinkValue( "Project" );
				proLink.setAccessControl( false );
				try
				{
					projectDoc = application.getDocument( proLink );
				} catch ( AccessException ex )
				{
					application.handleException( ex );
				} catch ( DataNotFoundException ex )
				{
					application.handleException( ex );
				}

				if ( projectDoc != null )
				{
					if ( projectDoc.getValue( "CostCenter" ).isNull() )
						throw new CostCenterException( new LocalizedString( "Error",
							"Project has no cost center: '$0'", projectDoc.getDisplayName( false ) ) );
					costCenter = projectDoc.stringValue( "CostCenter" );
				}

			}
		}

		// A cost center that is blank or only whitespace counts as missing.
		if ( costCenter.trim().equals( "" ) )
		{
			throw new CostCenterException( new LocalizedString( "Error",
				"No cost center found: '$0'",
				invoiceLine.getDisplayName() ) );
		}

		return costCenter;
	}

	/**
	 * Erzeugt einen CollectionDocument, der alle qualifizierten Reisen des
	 * Projektes enthaelt
	 * 
	 * @param invoiceHeader
	 *            Header des gerade erzeugten Rechnungsobjekts
	 * @return CollectionDocument
	 */
	public static CollectionDocument showInvoiceableTravels(
		Document invoiceHeader )
	{

		// A null header returns null. The result holds the project's travels that are not cashed
		// up, adjusted by TravelProjectPart entries. Each entry is a link captioned with its
		// purpose and amount.
		if ( invoiceHeader == null )
			return null;
		// --------------------------------------------------------
		Application application = invoiceHeader.getApplication();

		Projectile projectile = (Projectile)application.getData( "Projectile" );

		InvoiceHeader invUtil = new InvoiceHeader( invoiceHeader );
		Document project = invUtil.getProject();
		Project projectUtil = projectile.createProject( project );

		DateTime start = null;
		DateTime end = null;

		// Use values from invoice
		if ( ( invoiceHeader.hasValue( "DateBegin" ) )
			&& ( !invoiceHeader.getValue( "DateBegin" ).isNull() ) )
			start = invoiceHeader.dateValue( "DateBegin" );

		if ( ( invoiceHeader.hasValue( "DateEnd" ) )
			&& ( !invoiceHeader.getValue( "DateEnd" ).isNull() ) )
		{
			// The end date is moved to the last millisecond of its day. A time stamp anywhere on
			// the final day is then compared against the end of that day, not against its first
			// instant.
			end = new DateTime( invoiceHeader.dateValue( "DateEnd" ) );
			end.set( Calendar.HOUR_OF_DAY, 23 );
			end.set( Calendar.MINUTE, 59 );
			end.set( Calendar.SECOND, 59 );
			end.set( Calendar.MILLISECOND, 999 );
		}

		Vector queryExpressions = new Vector();

		QueryExpression queryExpression1 = new QueryExpression( "CashUp",
			(byte)0,
			new Value( false ) );

		QueryExpression queryExpressionDate = null;

		queryExpressions.addElement( queryExpression1 );

		// With both dates, the three conditions below form one compound expression. With only one
		// date, a single bound is checked. With neither date, no date condition is added.
		if ( ( start != null ) && ( end != null ) )
		{
			QueryExpression[] qes1 = new QueryExpression[2];
			QueryExpression[] qes2 = new QueryExpression[2];
			QueryExpression[] qes3 = new QueryExpression[2];
			QueryExpression[] qesCompound = new QueryExpression[3];

			// 1. Reisebeginn im Abrechnungszeitraum
			qes1[0] = new QueryExpression(
				"TimeEnd",
				(byte)5,
				new Value( start ) );
			qes1[1] = new QueryExpression(
				"TimeBegin",
				(byte)3,
				new Value( start ) );
			qesCompound[0] = new QueryExpression( true, qes1 );

			// 2. Reiseende im Abrechnungszeitraum
			qes2[0] = new QueryExpression(
				"TimeEnd",
				(byte)5,
				new Value( end ) );
			qes2[1] = new QueryExpression(
				"TimeBegin",
				(byte)3,
				new Value( end ) );
			qesCompound[1] = new QueryExpression( true, qes2 );

			// 3. Reise gesamt im Abrechnungszeitraum
			qes3[0] = new QueryExpression(
				"TimeEnd",
				(byte)3,
				new Value( end ) );
			qes3[1] = new QueryExpression(
				"TimeBegin",
				(byte)5,
				new Value( start ) );
			qesCompound[2] = new QueryExpression( true, qes3 );

			queryExpressionDate = new QueryExpression( false, qesCompound );
			queryExpressions.addElement( queryExpressionDate );
		}
		else if ( start != null )
		{
			queryExpressionDate = new QueryExpression(
				"TimeEnd",
				(byte)5,
				new Value( start ) );
			queryExpressions.addElement( queryExpressionDate );
		}
		else if ( end != null )
		{
			queryExpressionDate = new QueryExpression(
				"TimeBegin",
				(byte)3,
				new Value( end ) );
			queryExpressions.addElement( queryExpressionDate );
		}

		QueryExpression queryExpression2 = null;
		Document receiptTemplate = application.getTemplate( "Travel" );
		// ToBeBilled is only queried when the Travel template has that field.
		if ( receiptTemplate.hasValue( "ToBeBilled" ) )
		{
			queryExpression2 = new QueryExpression(
				"ToBeBilled",
				(byte)0,
				new Value( true ) );
		}

		if ( queryExpression2 != null )
			queryExpressions.addElement( queryExpression2 );

		Vector queryProjectExpressions = new Vector();
		QueryExpression queryExpression = new QueryExpression(
			"Active",
			(byte)1,
			new Value( "Passive" ) );

		queryProjectExpressions.addElement( queryExpression );

		CollectionDocument travels = projectUtil.getActualOfType( true,
			true,
			"Travel",
			queryProjectExpressions,
			queryExpressions );

		travels.getCollection().sort(application);


		CollectionDocument travelParts = projectUtil.getActualOfType( true,
			true,
			"TravelProjectPart",
			queryProjectExpressions,
			new Vector() );

		// A CashUp part removes its travel from the list, and any other part adds the travel if it
		// is absent. Either way the part's Percentage is kept for the amount below. A part with a
		// null Percentage is ignored entirely.
		Map travelPercentage = new HashMap();

		// get all travelItems from actual and past which have CashUps
		for ( int i = 0; i < ( travelParts.getDocumentCount() ); i++ )
		{
			Document part = travelParts.getDocument( i );
			double percentage = 0.0;

			if ( !part.getValue( "Percentage" ).isNull() )
			{
				percentage = part.doubleValue( "Percentage" );

				if ( !part.getValue( "Travel" ).isNull() )
				{

					DocumentLink travelLink = part.documentLinkValue( "Travel" );
					Document travelDoc = null;

					travelLink.setAccessControl( false );

					try
					{
						travelDoc = application.getDocument( travelLink );
					} catch ( AccessException ex )
					{}
					catch ( DatastoreException ex )
					{
						application.log( ex );
					}

					if ( travelDoc != null )
					{
						if ( part.booleanValue( "CashUp" ) )
						{
							// if CashUp delete
							// from collection
							travels.removeDocument( travelDoc );

						}
						else
						{
							if ( !travels.contains( travelDoc ) )
								travels.addDocument(
									travelDoc,
									(byte)1 );
						}

						// When several parts point to the same travel, the last one's percentage
						// stays.
						travelPercentage.put( travelLink, new Double( percentage ) );

					}
				}
			}
		}

		// sort collection once again
		travels.getCollection().sort(application);

		Document projectileConfig = projectile.getCustomization( "Projectile" );

		// arraylist to stghore document names
		CollectionDocument showTravels = new CollectionDocumentImpl(
			application,
			application.getCaption( "Document", "AddInvoiceTravels" ) );

		// get unproductive document types
		Collection unproductiveCosts = new Collection( application );

		Document projectControllingConfig = projectile.getCustomization( "ProjectControlling" );

		if ( ( projectControllingConfig != null )
			&& ( projectControllingConfig.hasValue( "UnproductiveCosts" ) ) )
			unproductiveCosts = projectControllingConfig.collectionValue( "UnproductiveCosts" );

		// Hier können die möglichen Reisen noch gefiltert werden
		for ( int i = 0; i < ( travels.getDocumentCount() ); i++ )
		{

			DocumentLink travelLink = travels.getDocumentLink( i );

			// sort out not billed cost centers
			if ( unproductiveCosts.size() > 0 )
			{
				// Travels whose Cost is listed in UnproductiveCosts are dropped from the list.
				Document travelDoc = travels.getDocument( i );
				if ( !travelDoc.getValue( "Cost" ).isNull() )
				{
					Value costValue = travelDoc.getValue( "Cost" );

					if ( unproductiveCosts.contains( costValue ) )
						continue;
				}
			}

			travelLink.setAccessControl( false );
			String purpose = "";

			// A BillingType of "none" excludes a travel, while a missing or null BillingType
			// counts as billable. When IncludeOnlyCheckedTravels is on, only travels with
			// TravelChecked "checked and confirmed" stay. Travels without a TravelChecked field
			// also stay.
			Document travelDoc = travelLink.getDocument();

			// ignore when billing type is none
			if ( ( !travelDoc.hasValue( "BillingType" ) )
				|| ( travelDoc.getValue( "BillingType" ).isNull() )
				|| ( !travelDoc.stringValue( "BillingType" ).equals( "none" ) ) )
			{

				// only show checked and confirmed item when the configuration
				// wants this
				if ( ( projectileConfig == null )
					|| ( !projectileConfig.hasValue( "IncludeOnlyCheckedTravels" ) )
					|| ( !projectileConfig.booleanValue( "IncludeOnlyCheckedTravels" ) )
					|| ( !travelDoc.hasValue( "TravelChecked" ) )
					|| ( ( !travelDoc.getValue( "TravelChecked" ).isNull() ) && ( travelDoc.stringValue(
						"TravelChecked" ).equals( "checked and confirmed" ) ) ) )
				{

					// the purpose is only added when it is not descriptive
					if ( ( travelDoc.getProperty( "Purpose", "Descriptive" ) == null )
						|| ( !travelDoc.getProperty( "Purpose", "Descriptive" ).booleanValue() ) )
					{

						// A non-blank purpose gets a leading space for the caption, and a null
						// purpose becomes empty.
						purpose = travelDoc.stringValue( "Purpose" );
						if ( purpose != null )
						{
							if ( !purpose.trim().equals( "" ) )
							{
								purpose = " " + purpose;
							}
						}
						else
						{
							purpose = "";
						}
					}

					Travel travelUtil = new Travel( travelDoc );

					double[] travelCost = travelUtil.travelCost( true );

					// The amount starts from element 1 of travelCost, and a flat price replaces
					// it. A project part then scales it. Example: 200 with a 50 percent part gives
					// 100.
					double sum = travelCost[1];

					if ( ( travelDoc.hasValue( "BillingType" ) ) && ( !travelDoc.getValue( "BillingType" ).isNull() )
						&& ( travelDoc.stringValue( "BillingType" ).equals( "flat price" ) ) )
						sum = travelDoc.doubleValue( "BillingFlatAmount" );

					// apply the percentage of the travel project part
					if ( travelPercentage.containsKey( new DocumentLink( travelDoc ) ) )
					{
						double percentage = ( (Double)travelPercentage.get( new DocumentLink(
							travelDoc ) ) ).doubleValue();

						sum = sum * ( percentage / 100.0 );

					}

					// The caption is the link caption, then the purpose, a space and the amount
					// with two decimals.
					String caption = application.getCaption( travelLink, false )
						+ purpose + " " + StringUtils.printPrecision( sum, 2 );
					travelLink.setCaption( caption );
					showTravels.addDocumentLink( travelLink );
				}
			}
		}

		// -------
		// Action set for IncludeTravels Dialog
		showTravels.setProperty(
			"Entries",
			"Action_IncludeTravels",
			new Value( "actionEvent:IncludeTravels" ) );
		// Collection create from templates
		showTravels.setType( "AddInvoice" );
		return showTravels;
	}

	/**
	 * Erzeugt einen CollectionDocument, der alle qualifizierten Belege des
	 * Projektes enthaelt
	 * 
	 * @param invoiceHeader
	 *            Header des gerade erzeugten Rechnungsobjekts
	 * @return CollectionDocument
	 */
	public static CollectionDocument showInvoiceableReceipts(
		Document invoiceHeader )
	{

		// A null header returns null. The result holds the project's receipts that are not cashed
		// up and dated within the invoice period, minus those with unproductive costs.
		if ( invoiceHeader == null )
			return null;
		// --------------------------------------------------------
		Application application = invoiceHeader.getApplication();

		Projectile projectile = (Projectile)application.getData( "Projectile" );

		InvoiceHeader invUtil = new InvoiceHeader( invoiceHeader );

		Document project = invUtil.getProject();
		Project projectUtil = projectile.createProject( project );

		DateTime start = null;
		DateTime end = null;

		// Use values from invoice
		if ( ( invoiceHeader.hasValue( "DateBegin" ) )
			&& ( !invoiceHeader.getValue( "DateBegin" ).isNull() ) )
			start = invoiceHeader.dateValue( "DateBegin" );

		if ( ( invoiceHeader.hasValue( "DateEnd" ) )
			&& ( !invoiceHeader.getValue( "DateEnd" ).isNull() ) )
		{
			end = new DateTime( invoiceHeader.dateValue( "DateEnd" ) );
			end.set( Calendar.HOUR_OF_DAY, 23 );
			end.set( Calendar.MINUTE, 59 );
			end.set( Calendar.SECOND, 59 );
			end.set( Calendar.MILLISECOND, 999 );
		}

		Vector queryExpressions = new Vector();

		QueryExpression queryExpression1 = new QueryExpression( "CashUp",
			(byte)0,
			new Value( false ) );
		QueryExpression queryExpression2 = new QueryExpression(
			"Travel",
			(byte)0,
			new Value( ( byte )8 ) );
		QueryExpression queryExpression3 = null;
		QueryExpression queryExpression4 = null;

		// Receipts have a single Date field, so each given bound is checked on its own.
		if ( start != null )
		{
			queryExpression3 = new QueryExpression(
				"Date",
				(byte)5,
				new Value( start ) );
		}

		if ( end != null )
		{
			queryExpression4 = new QueryExpression(
				"Date",
				(byte)3,
				new Value( end ) );
		}

		queryExpressions.addElement( queryExpression1 );
		queryExpressions.addElement( queryExpression2 );

		if ( queryExpression3 != null )
			queryExpressions.addElement( queryExpression3 );
		if ( queryExpression4 != null )
			queryExpressions.addElement( queryExpression4 );

		QueryExpression queryExpression5 = null;
		Document receiptTemplate = application.getTemplate( "Receipt" );
		if ( receiptTemplate.hasValue( "ToBeBilled" ) )
		{
			queryExpression5 = new QueryExpression(
				"ToBeBilled",
				(byte)0,
				new Value( true ) );
		}

		if ( queryExpression5 != null )
			queryExpressions.addElement( queryExpression5 );

		Vector queryProjectExpressions = new Vector();
		QueryExpression queryExpression = new QueryExpression(
			"Active",
			(byte)1,
			new Value( "Passive" ) );

		queryProjectExpressions.addElement( queryExpression );

		// get not billedable
		CollectionDocument Belege = projectUtil.getActualOfType(
			true,
			true,
			"Receipt",
			queryProjectExpressions,
			queryExpressions );

		Belege.getCollection().sort(application);

		// arraylist to store document names
		CollectionDocument showReceipts = new CollectionDocumentImpl(
			application,
			application.getCaption( "Document", "AddInvoiceReceipts" ) );

		// get unproductive document types
		Collection unproductiveCosts = new Collection( application );

		Document projectControllingConfig = projectile.getCustomization( "ProjectControlling" );

		if ( ( projectControllingConfig != null )
			&& ( projectControllingConfig.hasValue( "UnproductiveCosts" ) ) )
			unproductiveCosts = projectControllingConfig.collectionValue( "UnproductiveCosts" );

		// Hier können die möglichen Belege noch gefiltert werden

		for ( int i = 0; i < Belege.getDocumentCount(); i++ )
		{
			// sort out not billed cost centers
			if ( unproductiveCosts.size() > 0 )
			{
				Document receiptDoc = Belege.getDocument( i );
				if ( !receiptDoc.getValue( "Cost" ).isNull() )
				{
					Value costValue = receiptDoc.getValue( "Cost" );

					if ( unproductiveCosts.contains( costValue ) )
						continue;
				}
			}

			DocumentLink receiptLink = Belege.getDocumentLink( i );
			receiptLink.setAccessControl( false );

			// The amount is printed with two decimals.
			String amount = StringUtils.printPrecision(
				receiptLink.getDocument().doubleValue( "Amount" ),
				2 );

			String caption = application.getCaption( receiptLink, false ) + " "
				+ amount;

			receiptLink.setCaption( caption );

			showReceipts.addDocumentLink( receiptLink );
		}

		// -------
		// Action set for IncludeReceipts Dialog
		showReceipts.setProperty(
			"Entries",
			"Action_IncludeReceipts",
			new Value( "actionEvent:IncludeReceipts" ) );

		// Collection create from templates
		showReceipts.setType( "AddInvoice" );
		return showReceipts;
	}

	/**
	 * Erzeugt einen CollectionDocument, der alle qualifizierten DirectCosts
	 * des Projektes enthaelt
	 * 
	 * @param invoiceHeader
	 *            Header des gerade erzeugten Rechnungsobjekts
	 * @return CollectionDocument
	 */
	public static CollectionDocument showInvoiceableDirectCosts(
		Document invoiceHeader )
	{

		// A null header returns null. Unlike the other lists, no UnproductiveCosts filter applies
		// here.
		if ( invoiceHeader == null )
			return null;
		// --------------------------------------------------------
		Application application = invoiceHeader.getApplication();

		Projectile projectile = (Projectile)application.getData( "Projectile" );

		InvoiceHeader invUtil = new InvoiceHeader( invoiceHeader );

		Document project = invUtil.getProject();
		Project projectUtil = projectile.createProject( project );

		DateTime start = null;
		DateTime end = null;

		// Use values from invoice
		if ( ( invoiceHeader.hasValue( "DateBegin" ) )
			&& ( !invoiceHeader.getValue( "DateBegin" ).isNull() ) )
			start = invoiceHeader.dateValue( "DateBegin" );

		if ( ( invoiceHeader.hasValue( "DateEnd" ) )
			&& ( !invoiceHeader.getValue( "DateEnd" ).isNull() ) )
		{
			end = new DateTime( invoiceHeader.dateValue( "DateEnd" ) );
			end.set( Calendar.HOUR_OF_DAY, 23 );
			end.set( Calendar.MINUTE, 59 );
			end.set( Calendar.SECOND, 59 );
			end.set( Calendar.MILLISECOND, 999 );
		}

		Vector queryExpressions = new Vector();

		QueryExpression queryExpression1 = new QueryExpression( "CashUp",
			(byte)0,
			new Value( false ) );
		QueryExpression queryExpression3 = null;
		QueryExpression queryExpression4 = null;

		if ( start != null )
		{
			queryExpression3 = new QueryExpression(
				"Date",
				(byte)5,
				new Value( start ) );
		}

		if ( end != null )
		{
			queryExpression4 = new QueryExpression(
				"Date",
				(byte)3,
				new Value( end ) );
		}

		queryExpressions.addElement( queryExpression1 );

		if ( queryExpression3 != null )
			queryExpressions.addElement( queryExpression3 );
		if ( queryExpression4 != null )
			queryExpressions.addElement( queryExpression4 );

		Vector queryProjectExpressions = new Vector();
		QueryExpression queryExpression = new QueryExpression(
			"Active",
			(byte)1,
			new Value( "Passive" ) );

		queryProjectExpressions.addElement( queryExpression );

		CollectionDocument DirectCosts = projectUtil.getActualOfType(
			true,
			true,
			"DirectCost",
			queryProjectExpressions,
			queryExpressions );

		DirectCosts.getCollection().sort(application);
		String caption = null;

		// arraylist to store document names
		CollectionDocument showDirectCosts = new CollectionDocumentImpl(
			application,
			application.getCaption( "Document", "AddInvoiceDirectCosts" ) );

		// Hier koennen die moeglichen Belege noch gefiltert werden

		for ( int i = 0; i < DirectCosts.getDocumentCount(); i++ )
		{

			DocumentLink DirectCostLink = DirectCosts.getDocumentLink( i );
			DirectCostLink.setAccessControl( false );

			String amount = StringUtils.printPrecision(
				DirectCostLink.getDocument().doubleValue( "Amount" ),
				2 );

			caption = application.getCaption( DirectCostLink, false ) + " "
				+ amount;

			DirectCostLink.setCaption( caption );

			showDirectCosts.addDocumentLink( DirectCostLink );
		}

		// -------
		// Action set for IncludeDirectCosts Dialog
		showDirectCosts.setProperty(
			"Entries",
			"Action_IncludeDirectCosts",
			new Value( "actionEvent:IncludeDirectCosts" ) );

		// Collection create from templates
		showDirectCosts.setType( "AddInvoice" );
		return showDirectCosts;
	}

	/**
	 * Erzeugt einen CollectionDocument, der alle qualifizierten Fahrten des
	 * Projektes enthaelt
	 * 
	 * @param invoiceHeader
	 *            Header des gerade erzeugten Rechnungsobjekts
	 * @return CollectionDocument
	 */
	public static CollectionDocument showInvoiceableDrives(
		Document invoiceHeader )
	{

		// A null header returns null. The result holds the project's drives that are not cashed
		// up, within the period, minus those with unproductive costs.
		if ( invoiceHeader == null )
			return null;
		// --------------------------------------------------------
		Application application = invoiceHeader.getApplication();

		Projectile projectile = (Projectile)application.getData( "Projectile" );

		InvoiceHeader invUtil = new InvoiceHeader( invoiceHeader );

		Document project = invUtil.getProject();
		Project projectUtil = projectile.createProject( project );

		DateTime start = null;
		DateTime end = null;

		// Use values from invoice
		if ( ( invoiceHeader.hasValue( "DateBegin" ) )
			&& ( !invoiceHeader.getValue( "DateBegin" ).isNull() ) )
			start = invoiceHeader.dateValue( "DateBegin" );

		if ( ( invoiceHeader.hasValue( "DateEnd" ) )
			&& ( !invoiceHeader.getValue( "DateEnd" ).isNull() ) )
		{
			end = new DateTime( invoiceHeader.dateValue( "DateEnd" ) );
			end.set( Calendar.HOUR_OF_DAY, 23 );
			end.set( Calendar.MINUTE, 59 );
			end.set( Calendar.SECOND, 59 );
			end.set( Calendar.MILLISECOND, 999 );
		}

		Vector queryExpressions = new Vector();

		QueryExpression queryExpression1 = new QueryExpression( "CashUp",
			(byte)0,
			new Value( false ) );

		QueryExpression queryExpression2 = new QueryExpression(
			"Travel",
			(byte)0,
			new Value( ( byte )8 ) );

		queryExpressions.addElement( queryExpression1 );
		queryExpressions.addElement( queryExpression2 );

		// Drives use the same three-part period expression as travels, on DriveBegin and DriveEnd.
		if ( ( start != null ) && ( end != null ) )
		{
			QueryExpression[] qes1 = new QueryExpression[2];
			QueryExpression[] qes2 = new QueryExpression[2];
			QueryExpression[] qes3 = new QueryExpression[2];
			QueryExpression[] qesCompound = new QueryExpression[3];

			qes1[0] = new QueryExpression(
				"DriveEnd",
				(byte)5,
				new Value( start ) );
			qes1[1] = new QueryExpression(
				"DriveBegin",
				(byte)3,
				new Value( start ) );
			qesCompound[0] = new QueryExpression( true, qes1 );

			qes2[0] = new QueryExpression(
				"DriveEnd",
				(byte)5,
				new Value( end ) );
			qes2[1] = new QueryExpression(
				"DriveBegin",
				(byte)3,
				new Value( end ) );
			qesCompound[1] = new QueryExpression( true, qes2 );

			qes3[0] = new QueryExpression(
				"DriveEnd",
				(byte)3,
				new Value( end ) );
			qes3[1] = new QueryExpression(
				"DriveBegin",
				(byte)5,
				new Value( start ) );
			qesCompound[2] = new QueryExpression( true, qes3 );

			QueryExpression queryExpressionDate = new QueryExpression(
				false,
				qesCompound );

			queryExpressions.addElement( queryExpressionDate );
		}
		else if ( start != null )
		{
			QueryExpression queryExpression3 = new QueryExpression(
				"DriveEnd",
				(byte)5,
				new Value( start ) );

			queryExpressions.addElement( queryExpression3 );
		}
		else if ( end != null )
		{
			QueryExpression queryExpression4 = new QueryExpression(
				"DriveBegin",
				(byte)3,
				new Value( end ) );

			queryExpressions.addElement( queryExpression4 );
		}

		Vector queryProjectExpressions = new Vector();
		QueryExpression queryExpression = new QueryExpression(
			"Active",
			(byte)1,
			new Value( "Passive" ) );

		queryProjectExpressions.addElement( queryExpression );

		CollectionDocument drives = projectUtil.getActualOfType(
			true,
			true,
			"Drive",
			queryProjectExpressions,
			queryExpressions );

		drives.getCollection().sort(application);

		// arraylist to store document names
		CollectionDocument showDrives = new CollectionDocumentImpl(
			application,
			application.getCaption( "Document", "AddInvoiceDrives" ) );

		// get unproductive document types
		Collection unproductiveCosts = new Collection( application );

		Document projectControllingConfig = projectile.getCustomization( "ProjectControlling" );

		if ( ( projectControllingConfig != null )
			&& ( projectControllingConfig.hasValue( "UnproductiveCosts" ) ) )
			unproductiveCosts = projectControllingConfig.collectionValue( "UnproductiveCosts" );

		for ( int i = 0; i < drives.getDocumentCount(); i++ )
		{

			// sort out not billed cost centers
			if ( unproductiveCosts.size() > 0 )
			{
				Document driveDoc = drives.getDocument( i );
				if ( !driveDoc.getValue( "Cost" ).isNull() )
				{
					Value costValue = driveDoc.getValue( "Cost" );

					if ( unproductiveCosts.contains( costValue ) )
						continue;
				}
			}

			DocumentLink driveLink = drives.getDocumentLink( i );
			driveLink.setAccessControl( false );

			// The Amount is shown as its string value, not printed with two decimals.
			String caption = application.getCaption( driveLink, false ) + " "
				+ driveLink.getDocument().stringValue( "Amount" );

			driveLink.setCaption( caption );

			showDrives.addDocumentLink( driveLink );
		}

		showDrives.setProperty(
			"Entries",
			"Action_IncludeDrives",
			new Value( "actionEvent:IncludeDrives" ) );

		// Collection create from templates
		showDrives.setType( "AddInvoice" );
		return showDrives;
	}

	/**
	 * Erzeugt einen CollectionDocument, der alle qualifizierten ItemSheets
	 * des Projektes enthaelt
	 * 
	 * @param invoiceHeader
	 *            Header des gerade erzeugten Rechnungsobjekts
	 * @return CollectionDocument
	 */
	public static CollectionDocument showInvoiceableItemSheets(
		Document invoiceHeader )
	{

		if ( invoiceHeader == null )
			return null;
		// --------------------------------------------------------
		Application application = invoiceHeader.getApplication();

		Projectile projectile = (Projectile)application.getData( "Projectile" );

		InvoiceHeader invUtil = new InvoiceHeader( invoiceHeader );

		Document project = invUtil.getProject();
		Project projectUtil = projectile.createProject( project );

		DateTime start = null;
		DateTime end = null;

		// Use values from invoice
		if ( ( invoiceHeader.hasValue( "DateBegin" ) )
			&& ( !invoiceHeader.getValue( "DateBegin" ).isNull() ) )
			start = invoiceHeader.dateValue( "DateBegin" );

		if ( ( invoiceHeader.hasValue( "DateEnd" ) )
			&& ( !invoiceHeader.getValue( "DateEnd" ).isNull() ) )
		{
			end = new DateTime( invoiceHeader.dateValue( "DateEnd" ) );
			end.set( Calendar.HOUR_OF_DAY, 23 );
			end.set( Calendar.MINUTE, 59 );
			end.set( Calendar.SECOND, 59 );
			end.set( Calendar.MILLISECOND, 999 );
		}

		Vector queryExpressions = new Vector();

		QueryExpression queryExpression1 = new QueryExpression( "CashUp",
			(byte)0,
			new Value( false ) );
		QueryExpression queryExpression3 = null;
		QueryExpression queryExpression4 = null;

		if ( start != null )
		{
			queryExpression3 = new QueryExpression(
				"Date",
				(byte)5,
				new Value( start ) );
		}

		if ( end != null )
		{
			queryExpression4 = new QueryExpression(
				"Date",
				(byte)3,
				new Value( end ) );
		}

		queryExpressions.addElement( queryExpression1 );

		if ( queryExpression3 != null )
			queryExpressions.addElement( queryExpression3 );
		if ( queryExpression4 != null )
			queryExpressions.addElement( queryExpression4 );

		Vector queryProjectExpressions = new Vector();
		QueryExpression queryExpression = new QueryExpression(
			"Active",
			(byte)1,
			new Value( "Passive" ) );

		queryProjectExpressions.addElement( queryExpression );

		CollectionDocument itemSheets = projectUtil.getActualOfType(
			true,
			true,
			"ItemSheet",
			queryProjectExpressions,
			queryExpressions );

		itemSheets.getCollection().sort(application);

		CollectionDocument showItemSheets = new CollectionDocumentImpl(
			application,
			application.getCaption( "Document", "AddInvoiceItemSheets" ) );

		// get unproductive document types
		Collection unproductiveCosts = new Collection( application );

		Document projectControllingConfig = projectile.getCustomization( "ProjectControlling" );

		if ( ( projectControllingConfig != null )
			&& ( projectControllingConfig.hasValue( "UnproductiveCosts" ) ) )
			unproductiveCosts = projectControllingConfig.collectionValue( "UnproductiveCosts" );

		for ( int i = 0; i < itemSheets.getDocumentCount(); i++ )
		{
			// sort out not billed cost centers
			if ( unproductiveCosts.size() > 0 )
			{
				Document itemSheetDoc = itemSheets.getDocument( i );
				if ( !itemSheetDoc.getValue( "Cost" ).isNull() )
				{
					Value costValue = itemSheetDoc.getValue( "Cost" );

					if ( unproductiveCosts.contains( costValue ) )
						continue;
				}
			}

			DocumentLink itemSheetLink = itemSheets.getDocumentLink( i );
			itemSheetLink.setAccessControl( false );

			// ItemSheets show AmountTotal with two decimals.
			String amount = StringUtils.printPrecision(
				itemSheetLink.getDocument().doubleValue( "AmountTotal" ),
				2 );

			String caption = application.getCaption( itemSheetLink, false )
				+ " " + amount;

			itemSheetLink.setCaption( caption );

			showItemSheets.addDocumentLink( itemSheetLink );
		}

		// -------
		// Action set for IncludeItemSheets Dialog
		showItemSheets.setProperty(
			"Entries",
			"Action_IncludeItemSheets",
			new Value( "actionEvent:IncludeItemSheets" ) );

		// Collection create from templates
		showItemSheets.setType( "AddInvoice" );
		return showItemSheets;
	}

	/**
	 * Erzeugt einen CollectionDocument, der alle qualifizierten
	 * Fremdrechnungen des Projektes enthaelt
	 * 
	 * @param invoiceHeader
	 *            Header des gerade erzeugten Rechnungsobjekts
	 * @return CollectionDocument
	 */
	public static CollectionDocument showInvoiceableForeignInvoiceLines(
		Document invoiceHeader )
	{

		// A null header returns null. The query filters only on CashUp. The period is checked per
		// line against its foreign invoice's dates, and only lines whose invoice has status Billed
		// qualify. This list is not sorted.
		if ( invoiceHeader == null )
			return null;

		// --------------------------------------------------------
		Application application = invoiceHeader.getApplication();

		Projectile projectile = (Projectile)application.getData( "Projectile" );

		InvoiceHeader invUtil = new InvoiceHeader( invoiceHeader );

		Document project = invUtil.getProject();
		Project projectUtil = projectile.createProject( project );

		DateTime start = null;
		DateTime end = null;

		// Use values from invoice
		if ( ( invoiceHeader.hasValue( "DateBegin" ) )
			&& ( !invoiceHeader.getValue( "DateBegin" ).isNull() ) )
			start = invoiceHeader.dateValue( "DateBegin" );

		if ( ( invoiceHeader.hasValue( "DateEnd" ) )
			&& ( !invoiceHeader.getValue( "DateEnd" ).isNull() ) )
		{
			end = new DateTime( invoiceHeader.dateValue( "DateEnd" ) );
			end.set( Calendar.HOUR_OF_DAY, 23 );
			end.set( Calendar.MINUTE, 59 );
			end.set( Calendar.SECOND, 59 );
			end.set( Calendar.MILLISECOND, 999 );
		}

		Vector queryExpressions = new Vector();
		// Abfrage auf CashUp
		QueryExpression queryExpression1 = new QueryExpression( "CashUp",
			(byte)0,
			new Value( false ) );

		queryExpressions.addElement( queryExpression1 );

		Vector queryProjectExpressions = new Vector();
		QueryExpression queryExpression = new QueryExpression(
			"Active",
			(byte)1,
			new Value( "Passive" ) );

		queryProjectExpressions.addElement( queryExpression );

		// get invoicable foreignInvoiceLines
		CollectionDocument foreignInvoiceLines = projectUtil.getActualOfType(
			true,
			true,
			"ForeignInvoiceLine",
			queryProjectExpressions,
			queryExpressions );

		// arraylist to store document names
		CollectionDocument showForeignInvoiceLines = new CollectionDocumentImpl(
			application,
			application.getCaption(
				"Document",
				"AddInvoiceForeignInvoiceLines" ) );

		// get unproductive document types
		Collection unproductiveCosts = new Collection( application );

		Document projectControllingConfig = projectile.getCustomization( "ProjectControlling" );

		if ( ( projectControllingConfig != null )
			&& ( projectControllingConfig.hasValue( "UnproductiveCosts" ) ) )
			unproductiveCosts = projectControllingConfig.collectionValue( "UnproductiveCosts" );

		for ( int i = 0; i < foreignInvoiceLines.getDocumentCount(); i++ )
		{
			// sort out not billed cost centers
			if ( unproductiveCosts.size() > 0 )
			{
				Document filDoc = foreignInvoiceLines.getDocument( i );
				if ( !filDoc.getValue( "Cost" ).isNull() )
				{
					Value costValue = filDoc.getValue( "Cost" );

					if ( unproductiveCosts.contains( costValue ) )
						continue;
				}
			}

			DocumentLink jobLink = foreignInvoiceLines.getDocumentLink( i );
			jobLink.setAccessControl( false );

			// treat all ForeignInvoiceLines and qualify those, which have an
			// invoice with the right DateBegin, DateEnd or InvoiceDate.
			Document foreignInvoiceLine = foreignInvoiceLines.getDocument( i );
			Document foreignInvoice = null;
			try
			{
				if ( ( foreignInvoiceLine.hasValue( "Invoice" ) )
					&& ( !foreignInvoiceLine.getValue( "Invoice" ).isNull() ) )
				{
					DocumentLink link = foreignInvoiceLine.documentLinkValue( "Invoice" );
					link.setAccessControl( false );
					foreignInvoice = (Document)application.getDocument( link );
				}
			} catch ( DatastoreException ex )
			{
				application.handleException( ex );
			} catch ( AccessException ex )
			{
				application.handleException( ex );
			}

			// only take ForeignInvoices which have the status billed
			if ( ( foreignInvoice != null )
				&& ( foreignInvoice.hasValue( "InvoiceStatus" ) )
				&& ( !foreignInvoice.getValue( "InvoiceStatus" ).isNull() )
				&& ( foreignInvoice.stringValue( "InvoiceStatus" ).equals( "Billed" ) ) )
			{
				// A line always qualifies when this invoice has no period, or when its foreign
				// invoice has no dates. With both DateBegin and DateEnd on the foreign invoice, it
				// qualifies if start or end lies in that range or the period encloses it. For
				// example, a period from day 1 to day 31 takes a foreign range from day 10 to day
				// 20. Otherwise InvoiceDate must lie within the given bounds. With a period set, a
				// foreign invoice with only one of DateBegin and DateEnd and no InvoiceDate never
				// qualifies.
				boolean takeForeignInvoice = false;

				// Dates from imported invoice
				DateTime forStart = null;
				DateTime forEnd = null;
				DateTime forDate = null;

				forStart = foreignInvoice.dateValue( "DateBegin" );
				forEnd = foreignInvoice.dateValue( "DateEnd" );
				forDate = foreignInvoice.dateValue( "InvoiceDate" );

				// when no value at all is filled take foreignInvoice
				if ( ( start == null ) && ( end == null ) )
					takeForeignInvoice = true;
				else if ( ( forStart == null ) && ( forEnd == null ) && ( forDate == null ) )
					takeForeignInvoice = true;
				// handle period, when DateBegin and DateEnd are filled in
				// imported invoice
				else if ( ( forStart != null ) && ( forEnd != null ) )
				{
					// Window 1 start date lies between window2? ( okay )
					if ( start != null && start.compare( forEnd ) <= 0 && start.compare( forStart ) >= 0 )
						takeForeignInvoice = true;

					// End date of window 1 lies between window2? ( ok )
					if ( end != null && end.compare( forEnd ) <= 0 && end.compare( forStart ) >= 0 )
						takeForeignInvoice = true;

					// Start between and end between both boundaries: ( ok )
					if ( start != null && end != null && end.compare( forEnd ) >= 0 && start.compare( forStart ) <= 0 )
						takeForeignInvoice = true;

					// otherwise !!! not OK!
				}
				// take value from InvoiceDate in import document
				// instead
				else if ( forDate != null )
				{
					if ( ( start != null ) && ( end != null ) )
					{
						if ( start.compare( forDate ) <= 0 && end.compare( forDate ) >= 0 )
							takeForeignInvoice = true;
					}
					else if ( start != null )
					{
						if ( start.compare( forDate ) <= 0 )
							takeForeignInvoice = true;
					}
					else if ( end != null )
					{
						if ( end.compare( forDate ) >= 0 )
							takeForeignInvoice = true;
					}
				}

				if ( takeForeignInvoice )
				{
					// The caption shows AmountInternal as its string value.
					String caption = application.getCaption( jobLink, false )
						+ " " + jobLink.getDocument().stringValue( "AmountInternal" );

					jobLink.setCaption( caption );

					showForeignInvoiceLines.addDocumentLink( jobLink );
				}
			}
		}

		// -------
		// Action set for IncludeForeignInvoices Dialog
		showForeignInvoiceLines.setProperty(
			"Entries",
			"Action_IncludeForeignInvoices",
			new Value( "actionEvent:IncludeForeignInvoices" ) );

		// Collection create from templates
		showForeignInvoiceLines.setType( "AddInvoice" );
		return showForeignInvoiceLines;
	}

}
