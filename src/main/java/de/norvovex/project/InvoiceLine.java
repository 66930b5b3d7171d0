/*
 * Builds and maintains one invoice or quotation line stored in the wrapped document bobData,
 * filling it from a source document such as a job, budget, resource usage or resource. Each
 * creating constructor makes a new "InvoiceLine" document, links it to its invoice through
 * "Invoice", then picks a filling method by constructor or by type code. Afterwards it may scale
 * the external amount (and, for job lines, the hours) by a percentage from the "Projectile"
 * customization. Header and project are read back by following the "Invoice" link. Static helpers
 * recompute unit price, trade discount and cost center on any line document, and group time
 * tracking entries per resource for resource lines.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

//------------------------------------------------------------------------------
/**
 * Dieser Datentyp ist für einen Invoice Line (Rechnungs-/ Angebotsposition) zuständig.
 */

public class InvoiceLine extends Position
implements HeaderDependant {

	//--------------------------------------------------------------------------

	public InvoiceLine( Document bobData ) {

		// Wraps an already existing line document; no values are created or changed.
		super( bobData );
	}

	//--------------------------------------------------------------------------

	public Header getHeader() {

		// Returns null both when the line has no invoice link and when the linked invoice could
		// not be loaded.
		Document invoice = getInvoice();

		if( invoice == null ) return null;

		return new InvoiceHeader( invoice );
	}

	//--------------------------------------------------------------------------

	public Document getInvoice() {

		// Resolves the "Invoice" link; an empty or missing value gives null without touching the
		// datastore.
		Value invoiceValue = bobData.getValue( "Invoice" );

		if( invoiceValue == null || invoiceValue.isNull() ) return null;

		DocumentLink link = invoiceValue.documentLinkValue();

		Document result = null;

		Application application = bobData.getApplication();

		try {

			// If loading fails, the exception goes to the application's handler and result stays
			// null, so callers must handle null rather than an exception.
			result = application.getDocument( link );
		}
		catch( AccessException ex ) {

			application.handleException( ex );
		}
		catch( DataNotFoundException ex ) {

			application.handleException( ex );
		}

		return result;
	}

	//--------------------------------------------------------------------------

	/**
	 * Erzeugt aus einem Job (job) eine Rechnungszeile zum übergebenen
	 * {@link InvoiceHeader} (invoice).
	 *
	 * @param invoice der {@link InvoiceHeader} zu dem diese {@link InvoiceLine} gehört
	 * @param job der Job der Rechnungszeile
	 * @param cache ein Cache
	 * @throws Exception falls der Job irgendwie nicht in eine {@link InvoiceLine} umgewandelt werden kann
	 */

	public InvoiceLine( Document invoice, Document job,
				boolean includeQuotationDone, ComputationCache cache ) throws Exception {

		// The new document has to exist before super() runs, so it is created inline; bobData is
		// only usable after this call.
		super( invoice.getApplication().createDocument( "InvoiceLine" ) );

		Application application = invoice.getApplication();

		DocumentLink linkToInvoiceCol =
				new DocumentLink( invoice );

		// The invoice link is stored before any job data is added, so the line is already attached
		// to its invoice while the add method runs.
		bobData.setValue( "Invoice", linkToInvoiceCol );

		addJobData( job, invoice, includeQuotationDone, cache );

		Projectile projectile = ( Projectile )application.getComponentOfType( Projectile.class );

		Document projectileCustomization =
				projectile.getCustomization( "Projectile" );

		// The customization value is a percentage applied after the job data is in place, e.g. 80
		// turns AmountExternal 500 into 400 and Hours 10 into 8; without the key both values stay
		// as addJobData set them.
		if(		( projectileCustomization != null ) &&
				projectileCustomization.hasValue( "InvoiceLineIncludeModifierHours" ) ) {

			double hoursModifier =
				projectileCustomization.doubleValue( "InvoiceLineIncludeModifierHours" );

			// Both values are assumed to exist on the line document; getValue is used without a
			// null check.
			Value value	= bobData.getValue( "AmountExternal" );
			value.setValue( bobData.doubleValue( "AmountExternal" ) * hoursModifier / 100 );

			value = bobData.getValue( "Hours" );

			value.setValue( bobData.doubleValue( "Hours" ) * hoursModifier / 100 );
		}
	}

	//--------------------------------------------------------------------------

	public InvoiceLine(	Document invoice, Document resourceItem, Map timeTrackingResourceMap )
			throws Exception {

		// A null timeTrackingResourceMap makes addResourceData query the time tracking entries
		// itself; passing a prepared map avoids one query per resource line.
		super( invoice.getApplication().createDocument( "InvoiceLine" ) );

		DocumentLink linkToInvoiceCol =
				new DocumentLink( invoice );

		bobData.setValue( "Invoice", linkToInvoiceCol );

		addResourceData( invoice, resourceItem, timeTrackingResourceMap );
	}

	//--------------------------------------------------------------------------

	/**
	 * Erzeugt eine neue Invoiceline und fügt die entsprechenden Daten aus den
	 * Documenten basedata und documentType ein
	 *
	 * @param invoice das InvoiceDokument zu dem diese Position gehört
	 * @param baseData das Document aus dem die Daten entnommen werden
	 * @param documentType der Typ des Elements aus dem die Daten entnommen werden
	 * @throws Exception wenn die Daten nicht vollständig gecastet werden können
	 */

	public InvoiceLine( Document invoice, Document baseData,
			byte documentType ) throws Exception {

		// The type code selects exactly one filling method; a code not handled below adds no data,
		// so the line keeps only its invoice link before the modifier step runs.
		super( invoice.getApplication().createDocument( "InvoiceLine" ) );

		Application application = invoice.getApplication();

		DocumentLink linkToInvoiceCol =
				new DocumentLink( invoice );

		bobData.setValue( "Invoice", linkToInvoiceCol );


		Projectile projectile = ( Projectile )application.getComponentOfType( Projectile.class );

		// 0 und 12 sind Job-Zeilen, sie unterscheiden sich nur im Flag für addJobData
		if( documentType == 0 ) {

			// Codes 0 and 12 both build job lines from the application's shared computation cache
			// and differ only in the includeQuotationDone flag (true for 0, false for 12).
			addJobData( baseData, invoice, true, projectile.getComputationCache() );
		}
		else
		if( documentType == 12 ) {

			addJobData( baseData, invoice, false, projectile.getComputationCache() );
		}
		else
		if( documentType == 1 ) {

			addReceiptData( baseData );
		}
		else
		if( documentType == 4 ) {

			addItemSheetData( baseData );
		}
		else
		if( documentType == 5 ) {

			addForeignInvoiceData( baseData );
		}
		else
		if( documentType == 2 ) {

			addDriveData( baseData );
		}
		else
		if( documentType == 3 ) {

			addTravelData( invoice, baseData );
		}
		else
		if( documentType == 6 ) {

			addDirectCostData( baseData );
		}
		else
		if( documentType == 7 ) {

			addBudgetData( baseData );
		}
		else
		if( documentType == 8 ) {

			addResourceUsageData( baseData );
		}
		else
		if( documentType == 9 ) {

			addItemData( baseData );
		}
		else
		if( documentType == 10 ) {

			// Passing null forces addResourceData to load and group the time tracking entries for
			// this invoice itself.
			addResourceData( invoice, baseData, null );
		}
		else
		if( documentType == 11 ) {

			addProjectData( baseData );
		}
		else
		if( documentType == 13 ) {

			addAnticipatedInvoiceData( baseData );
		}

		Document projectileCustomization =
				projectile.getCustomization( "Projectile" );

		// Here AmountExternal is scaled for every type code but Hours only for code 0; e.g. a code
		// 12 line with modifier 50 has its amount halved while its hours stay unchanged.
		if(		( projectileCustomization != null ) &&
			projectileCustomization.hasValue( "InvoiceLineIncludeModifierHours" ) ) {

			double hoursModifier = projectileCustomization.doubleValue( "InvoiceLineIncludeModifierHours" );

			Value value	= bobData.getValue( "AmountExternal" );
			value.setValue( bobData.doubleValue( "AmountExternal" ) * hoursModifier / 100 );

			// Stunden nur bei Job-Zeilen vom Typ 0 anpassen
			if( documentType == 0 ) {

				value = bobData.getValue( "Hours" );
				value.setValue( bobData.doubleValue( "Hours" ) * hoursModifier / 100 );
			}
		}
	}

	//--------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */

	protected void addBudgetData( Document budgetDoc ) {

		// Fills the line from a budget document: description, quantity, internal and external
		// amounts, cost account and a source link back to the budget.
		Application application = bobData.getApplication();

		Projectile projectile = ( Projectile )application.getComponentOfType( Projectile.class );

		Document projectileCustomization =
				projectile.getCustomization( "Projectile" );

		String invoiceDescription = budgetDoc.getDisplayName();

		// Without a customization the description is the budget's display name. With one, up to
		// three parts are joined: the type caption, the "Budget" value and the "Description"
		// value, the first two each followed by a space; e.g. with both flags unset this gives
		// "<caption> <budget> <description>", and with both flags true and no description the text
		// is empty.
		if( projectileCustomization != null ) {

			invoiceDescription = "";

			if(		!projectileCustomization.hasValue( "LineWithoutDocumentType" ) ||
					!projectileCustomization.booleanValue( "LineWithoutDocumentType" ) ) {

				invoiceDescription =
						application.getCaption( "Document", budgetDoc.getType() ) + " ";
			}

			if(		!projectileCustomization.hasValue( "LineWithoutKey" ) ||
					!projectileCustomization.booleanValue( "LineWithoutKey" ) ) {

				invoiceDescription =
						invoiceDescription + budgetDoc.getValue( "Budget" ) + " ";
			}

			if(		( budgetDoc.getValue( "Description" ) != null ) &&
					!budgetDoc.getValue( "Description" ).isNull() ) {

				invoiceDescription =
						invoiceDescription + budgetDoc.getValue( "Description" );
			}
		}

		bobData.getValue( "Description" ).setValue( invoiceDescription );

		// Menge berechnen
		double amount = 1;
		// Quantity defaults to 1 and takes "Amount" only when both "Amount" and "Item" are set;
		// these values are read without a null check, unlike "Description" above.
		if(		!budgetDoc.getValue( "Amount" ).isNull() &&
				!budgetDoc.getValue( "Item" ).isNull() ) {

			amount = budgetDoc.doubleValue( "Amount" );
		}

		bobData.getValue( "Hours" ).setValue( amount );

		bobData.getValue( "AmountInternal" ).setValue( budgetDoc.getValue( "BudgetIntern" ) );
		bobData.getValue( "AmountExternal" ).setValue( budgetDoc.getValue( "BudgetExtern" ) );

		// Kostenkonto einfuegen
		if(		(  budgetDoc.getValue( "Cost" ) != null ) &&
				!budgetDoc.getValue( "Cost" ).isNull() ) {

			// The budget's own cost account is copied when present; otherwise a fixed byte value
			// is stored as the cost.
			bobData.getValue( "Cost" ).setValue( budgetDoc.getValue( "Cost" ) );
		}
		else {

			bobData.getValue( "Cost" ).setValue( new Value( ( byte )8 ) );
		}

		// source
		bobData.getValue( "Source" ).setValue( new DocumentLink( budgetDoc ) );
	}

	//--------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */

	protected void addResourceUsageData( Document resourceUsageDoc ) {

		// Fills the line from a resource usage document: hours are the time not yet billed, priced
		// with the internal and external prices of the linked resource item.
		Application application = bobData.getApplication();

		Projectile projectile = ( Projectile )application.getComponentOfType( Projectile.class );

		double amount = 0;
		double actualTime = 0;
		double billedTime = 0;

		bobData.getValue( "Description" ).setValue(
				resourceUsageDoc.getValue( "Description" ) );

		// Menge berechnen

		if(		( resourceUsageDoc.getValue( "ActualTime" ) != null  ) &&
				!resourceUsageDoc.getValue( "ActualTime" ).isNull() ) {

			actualTime = resourceUsageDoc.doubleValue( "ActualTime" );
		}

		if(		( resourceUsageDoc.getValue( "BilledTime" ) != null  ) &&
				!resourceUsageDoc.getValue( "BilledTime" ).isNull() ) {
			billedTime = resourceUsageDoc.doubleValue( "BilledTime" );
		}

		// E.g. ActualTime 12 and BilledTime 4 give 8 hours; missing values count as 0.
		amount = actualTime - billedTime;

		// A negative difference (billed more than used, e.g. 3 and 5) is clamped to 0 hours, so
		// the amounts below become 0 as well.
		if( amount < 0 ) {

			// sollte nicht passieren!!!!!!
			amount = 00;
		}

		bobData.getValue( "Hours" ).setValue( amount );

		// Ressource identifizieren

		Document resourceItem = null;
		try {

			if(		( resourceUsageDoc.getValue( "Type" ) != null  ) &&
					!resourceUsageDoc.getValue( "Type" ).isNull() ) {

				// The resource item is reached through the "Type" link; if it is missing or cannot
				// be loaded, both prices stay 0 and the line has hours but zero amounts.
				resourceItem = application.getDocument(
						resourceUsageDoc.documentLinkValue( "Type" ) );
			}
		}
		catch( AccessException ex ) {

			application.handleException( ex );
		}
		catch( DataNotFoundException ex ) {

			application.handleException( ex );
		}

		double priceInternal = 0;
		double priceExternal = 0;

		if( resourceItem != null ) {

			if(		( resourceItem.getValue( "PriceInternal" ) != null ) &&
					!resourceItem.getValue( "PriceInternal" ).isNull() ) {

				priceInternal = resourceItem.doubleValue( "PriceInternal" );
			}

			if(		( resourceItem.getValue( "PriceExternal" ) != null ) &&
					!resourceItem.getValue( "PriceExternal" ).isNull() ) {

				priceExternal = resourceItem.doubleValue( "PriceExternal" );
			}
		}

		// Amounts are price times hours, e.g. external price 90 and 8 hours give 720.
		bobData.getValue( "AmountInternal" ).setValue( priceInternal * amount );
		bobData.getValue( "AmountExternal" ).setValue( priceExternal * amount );

		// Kostenkonto einfuegen
		Document agendaTypeDoc = projectile.getCustomization( "Agenda" );
		String kostenkonto = "3107";
		// With a "STANDARD_KONTO" entry in the "Agenda" customization the cost is a link to the
		// "Default" Cost document with that key; otherwise it links to the application's
		// "ProjectCost" data.
		if( agendaTypeDoc != null && agendaTypeDoc.hasValue( "STANDARD_KONTO" ) ) {

			kostenkonto = agendaTypeDoc.stringValue( "STANDARD_KONTO" );
			bobData.getValue( "Cost" ).setValue(
					new DocumentLink( ".", "Default", "Cost", new Value( kostenkonto ) ) );
		}
		else {

			bobData.getValue( "Cost" ).setValue(
					new DocumentLink( ( Document )application.getData( "ProjectCost" ) ) );
		}

		// source
		bobData.getValue( "Source" ).setValue( new DocumentLink( resourceUsageDoc ) );
	}

	//--------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */

	protected void addResourceData( Document invoice, Document resourceDoc, Map timeTrackingResourceMap ) {

		// Fills the line for one resource: hours are the sum of billable time tracking periods
		// assigned to this resource, priced with the resource's own prices.
		Application application = bobData.getApplication();

		Projectile projectile = ( Projectile )application.getComponentOfType( Projectile.class );

		double amount = 0;

		DocumentLink resourceLink = new DocumentLink( resourceDoc );

		DateTime dateBegin = null;
		DateTime dateEnd = null;

		// Without a prepared map, the map is built here: jobs of the invoice's project that carry
		// a "ResourceItem" are mapped from job key to resource link, and the matching time
		// tracking entries are bulk loaded and grouped by resource.
		if( timeTrackingResourceMap == null ) {
			// zwischenwert
			Map zwMap = new HashMap();

			// ermittle Daten zum korrekten auswählen aus items
			dateBegin = invoice.dateTimeValue( "DateBegin" );
			dateEnd = invoice.dateTimeValue( "DateEnd" );

			// Lade passende TT-eintragungen
			Query query = new Query();
			query.setAccessControl( false );
			query.setDocumentType( "TimeTracking" );
			query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			query.setAccessControl( false );

			// ermittle ablagepfad für jobs
			DocumentLink project_link = invoice.documentLinkValue( "Project" );

			if( project_link != null ) {

				// Access control is switched off on the project link, as on the query, so the
				// project and its jobs can be read regardless of the current user's rights.
				project_link.setAccessControl( false );

				try {

					// lade tt documente
					Document project = application.getDocument( project_link );
					Project wrappedProject = new Project( project );
					CollectionDocument col_job =
							wrappedProject.getJobs( true, false );

					Vector jobKeysVector = new Vector();

					for( int jobIndex = 0; jobIndex < col_job.getDocumentCount(); jobIndex++ ) {

						Document job = col_job.getDocument( jobIndex );

						if(		job.hasValue( "ResourceItem" ) &&
								!job.getValue( "ResourceItem" ).isNull() ) {

							String jobKey = job.stringValue( "Job" );
							jobKeysVector.addElement( jobKey );

							zwMap.put( jobKey, job.documentLinkValue( "ResourceItem" ) );
						}
					}

					// A missing DateBegin or DateEnd on the invoice simply drops that bound, so
					// the query can cover all dates.
					if( ( dateBegin != null )  ) {

						query.add( Query.exp( "Date", ">=", new Value( dateBegin ) ) );
					}

					if( ( dateEnd != null ) ) {

						query.add( Query.exp( "Date", "<=", new Value( dateEnd ) ) );
					}

					// Entries are also restricted by a "~" condition on InternalNote with "1"; the
					// period check further down applies the exact comparison per period.
					query.add( Query.exp( "InternalNote", "~", new Value( "1" ) ) );

					// lade alles auf einen schlag herunter, für schnellere ausführung

					CollectionDocument col_tt = projectile.bulkLoad(
							query, projectile.getQueryPackagesString( "Job", "=", jobKeysVector ) );

					// If there is no project link or loading fails, the map stays null and the
					// line ends up with 0 hours; access errors are ignored and datastore errors
					// only logged.
					timeTrackingResourceMap = sortTTResources( col_tt, zwMap );
				}
				catch(AccessException ex) {

					// kann eigentlich nicht auftreten..
				}
				catch(DatastoreException ex) {

					application.log( ex );
				}
			}
		}

		// The lookup key is the link built from resourceDoc, so it must equal the links taken from
		// the jobs' "ResourceItem" values when the map was built.
		if( timeTrackingResourceMap != null && timeTrackingResourceMap.containsKey( resourceLink ) ) {

			CollectionDocument col_timeTracking =
					( CollectionDocument )timeTrackingResourceMap.get( resourceLink );

			for( int i = 0; i < col_timeTracking.getDocumentCount(); i++ ) {

				Document timeTracking = col_timeTracking.getDocument( i );
				TimeTracking wrappedTimeTracking = new TimeTracking( timeTracking );

				// Only periods whose internal note is exactly "1" count; e.g. periods of 2.5, 4
				// and 1 hours where the last has another note give 6.5 hours.
				for(  int period = 0; period < wrappedTimeTracking.getPeriodCount(); period++ ) {
					// bestimme abrechenbare zeiten innerhalb des zeitraums
					// internalNote == 1

					if(		wrappedTimeTracking.getInternalNote( period ) != null &&
							wrappedTimeTracking.getInternalNote( period ).equals( "1" ) ) {

						amount += wrappedTimeTracking.getAssessableTime( period );
					}
				}
			}
		}

		bobData.getValue( "Description" ).setValue( resourceDoc.getValue( "Description" ) );

		bobData.getValue( "Hours" ).setValue( amount );

		// Ressource identifizieren
		double priceInternal = 0;
		double priceExternal = 0;

		// Prices that are missing or null count as 0, giving zero amounts while the hours are
		// still stored.
		if( resourceDoc != null ) {

			if(		( resourceDoc.getValue( "PriceInternal" ) != null ) &&
					!resourceDoc.getValue( "PriceInternal" ).isNull() ) {

				priceInternal = resourceDoc.doubleValue( "PriceInternal" );
			}

			if(		( resourceDoc.getValue( "PriceExternal" ) != null ) &&
					!resourceDoc.getValue( "PriceExternal" ).isNull() ) {

				priceExternal = resourceDoc.doubleValue( "PriceExternal" );
			}
		}

		// E.g. 6.5 hours at an external price of 100 give AmountExternal 650.
		bobData.getValue( "AmountInternal" ).setValue( priceInternal * amount );
		bobData.getValue( "AmountExternal" ).setValue( priceExternal * amount );

		// Kostenkonto einfuegen

		bobData.getValue( "Cost" ).setValue( new DocumentLink( ( Document )application.getData( "ProjectCost" ) ) );

		// source
		bobData.getValue( "Source" ).setValue( new DocumentLink( resourceDoc ) );
	}

	//--------------------------------------------------------------------------

	@Override
	public Document getDocument() {

		return bobData;
	}

	//--------------------------------------------------------------------------

	@Override
	public Project getProject() {

		try {

			// The project is reached through the invoice's "Project" link; missing rights give
			// null, while a broken link is raised as a RuntimeException naming the line.
			return new Project( bobData.followLinks( "Invoice.Project", false, false, true, false ) );
		}
		catch(AccessException ex) {

			return null;
		}
		catch(DataNotFoundException ex) {

			throw new RuntimeException( "Broken link from '" + bobData + "' via" + " Invoice.Project" );
		}
	}

	//--------------------------------------------------------------------------
	// berechnet aus den std-Daten Hours auf Basis von amountExternal den entsprechenden Stundenansatz (Einzelpreis)
	// oder aber übernimmt den einzelpreis für amountExternal

	public static void calculateUnitPrice( Document invoiceLine, boolean chargeBookingProcess ) {

		// Keeps UnitPrice, Hours and AmountExternal consistent. A missing "Enabled" property
		// counts as enabled; in a charge booking process both flags stay false. If the price field
		// is disabled, the unit price is derived from the amount; otherwise the amount is derived
		// from the unit price. Lines without a "UnitPrice" value are left alone.
		if( !invoiceLine.hasValue( "UnitPrice" ) ) return;

		boolean enabledPrice = false;
		boolean enabledHours = false;

		if( !chargeBookingProcess ) {

			if( invoiceLine.getProperty( "UnitPrice", "Enabled" ) == null )

				enabledPrice = true;
			else {

				Value value = invoiceLine.getProperty( "UnitPrice", "Enabled" );
				enabledPrice = value.booleanValue();
			}

		}

		if( !chargeBookingProcess ) {

			if( invoiceLine.getProperty( "Hours", "Enabled" ) == null )

				enabledHours = true;
			else {

				Value value = invoiceLine.getProperty( "Hours", "Enabled" );
				enabledHours = value.booleanValue();
			}

		}

		// When both fields are disabled and the line comes from a job, nothing is recalculated, so
		// job lines keep their computed values.
		if( !enabledHours && !enabledPrice ) {

			DocumentLink link = null;

			if( !invoiceLine.getValue( "Source" ).isNull() )
				link = invoiceLine.documentLinkValue( "Source" );

			if(		( link != null ) && link.getType().equals( "Job" ) ) {

				return;
			}
		}

		// E.g. AmountExternal 900 and 12 hours give UnitPrice 75; zero hours give UnitPrice 0
		// instead of a division by zero.
		if( !enabledPrice ) {

			double unitPrice = 0;

			double hours = invoiceLine.doubleValue( "Hours" );

			double amountExternal = invoiceLine.doubleValue( "AmountExternal" );

			if( hours != 0 )

				unitPrice = amountExternal / hours;

			invoiceLine.setValue( "UnitPrice", unitPrice );
		}
		else {

			// E.g. UnitPrice 75 and 8 hours set AmountExternal to 600, overwriting any earlier
			// amount.
			double unitPrice = invoiceLine.doubleValue( "UnitPrice" );
			double hours = invoiceLine.doubleValue( "Hours" );

			double amountExternal = hours * unitPrice;

			invoiceLine.setValue( "AmountExternal", amountExternal );
		}
	}

	//--------------------------------------------------------------------------
	public static void calculateTradeDiscount( Document baseData ) {

		// Applies the percentage discount to the external amount. The first call stores the
		// undiscounted amount in "AmountExternalOriginal", and every call computes from that
		// stored value, so repeated calls do not compound the discount; e.g. original 1000 at 15
		// gives 850 each time.
		if( !baseData.hasValue( "TradeDiscount" ) &&
				!baseData.hasValue( "ExternalAmountOriginal" ) ) return;

		double discount = baseData.doubleValue( "TradeDiscount" );

		if( baseData.getValue( "AmountExternalOriginal" ).isNull() )

			baseData.setValue( "AmountExternalOriginal", baseData.getValue( "AmountExternal" ) );

		double amountOriginal = baseData.doubleValue( "AmountExternalOriginal" );

		double result = amountOriginal * discount / 100;

		amountOriginal = amountOriginal - result;

		baseData.setValue( "AmountExternal", amountOriginal );
	}

	//--------------------------------------------------------------------------

    public static Map sortTTResources( CollectionDocument col_TimeTracking, Map zwMap ) {

		// Groups time tracking documents by resource: each entry's "Job" key is looked up in zwMap
		// (job key to resource link), and the entry is added to that resource's collection.
		// Entries of unknown jobs are dropped, and empty input gives an empty map.
		Map timeTrackingResourceMap = new HashMap();

		for( int i = 0; i < col_TimeTracking.getDocumentCount(); i++ ) {

			Document currentTT = col_TimeTracking.getDocument( i );

			String ttJob = currentTT.stringValue( "Job" );

			if( zwMap.containsKey( ttJob ) ) {

				DocumentLink entryKey = ( DocumentLink )zwMap.get( ttJob );

				CollectionDocument col_ttForRes =
						( CollectionDocument )timeTrackingResourceMap.get( entryKey );

				if( col_ttForRes == null ) {

					// A resource's collection is created on its first matching entry, so every key
					// in the result has at least one entry.
					col_ttForRes = new CollectionDocumentImpl( col_TimeTracking.getApplication(), "" );
					timeTrackingResourceMap.put( entryKey, col_ttForRes );
				}

				col_ttForRes.addDocument( currentTT );
			}
		}

		return timeTrackingResourceMap;
	}

    //--------------------------------------------------------------------------

    /**
	  * {@inheritDoc}.
	  */

	public void adoptHeaderRights( boolean alsoFooters ) throws DatastoreException, ApplicationException {

		// Passes the header rights on through HeaderUtils, optionally including footers.
		HeaderUtils.adoptHeaderRights( this, alsoFooters );
	}

	//--------------------------------------------------------------------------

	public static void setCostCenter( Document invoiceLine ) {

		// Derives the line's cost center from its source: for jobs from the employee, for foreign
		// invoice lines, drives, travels and receipts from the project, and for item sheets and
		// projects from the source itself. Other source types, a missing source or any failure
		// leave the default byte value.
		Value value =  new Value( ( byte )0 );

		if( invoiceLine == null ) return;

		Application application = invoiceLine.getApplication();

		DocumentLink linkToSource  = null;
		Document source = null;
		Document costCenterDoc = null;

		if( !invoiceLine.getValue( "Source" ).isNull() ) {

			linkToSource = invoiceLine.documentLinkValue( "Source" );
			// Access control is switched off on the source link before the source is followed.
			linkToSource.setAccessControl( false );

			try {

				source = invoiceLine.followLink( "Source", false );

				if( source != null ) {

					if( linkToSource.getType().equals( "Job" ) ) {

						if( !source.getValue( "Employee" ).isNull() ) {

							costCenterDoc = source.followLink( "Employee", false );
						}
					}
					else
					if(		linkToSource.getType().equals( "ForeignInvoiceLine" ) ||
							linkToSource.getType().equals( "Drive" ) ||
							linkToSource.getType().equals( "Travel" ) ||
							linkToSource.getType().equals( "Receipt" ) ) {

						if( !source.getValue( "Project" ).isNull() ) {

							costCenterDoc = source.followLink( "Project", false );
						}
					}
					else
					if( linkToSource.getType().equals( "ItemSheet" ) ) {

						// die Kostenstelle liegt direkt am ItemSheet
						costCenterDoc = source;
					}
					else
					if( linkToSource.getType().equals( "Project" ) ) {

						// objekt an dem kostenstelle liegt ist offensichtlich bereits das projekt
						costCenterDoc = source;
					}
				}
			}
			catch( DatastoreException ex ) {

				// Datastore errors are only logged; the line then gets the default value, and
				// access errors are ignored.
				application.log( ex );
			}
			catch( AccessException ex ) {

				// Kann nicht passieren
			}

			if( costCenterDoc != null ) {

				// The "CostCenter" value is taken over as it is, including when it is null on the
				// found document.
				value = costCenterDoc.getValue( "CostCenter" );
			}
		}

		invoiceLine.setValue( "CostCenter", value );
	}

	//--------------------------------------------------------------------------
}
