/*
 * Fills a text template from an invoice document by resolving the display currency, turning the
 * invoice lines into table rows and writing totals, VAT, dates and project data into named
 * placeholders. Lines whose source is a Job are summed into one hours line plus one line per
 * resource caption, and all other lines become numbered positions listed after them. The project
 * is loaded twice: first only for its currency, later for order, budget and manager details.
 * Lookup failures are either passed to the application's exception handler or ignored, so the
 * affected placeholders keep empty or zero defaults.
 */
package de.norvovex.views.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Holds a single static method and no state; every call works only on the template and document it
 * is given.
 */
public class PrintInvoice_Binz {

	/**
	 *
	 * writing of the data in all fields without checking
	 *
	 * @param template
	 * @param document
	 */
	public static void writeData( TemplateReplacer template, Document document ) {
		/**
		 *
		 * gathers some data for limit evaluation
		 *
		 * collects data to give an overview of which invoice positions were recorded and how
		 */
		Vector positions = new Vector( );
		// The invoice lines come from InvoiceHeader, while later the loop reads each line's
		// Source, Hours, AmountExternal, Position and Description values.
		Application application = document.getApplication();
		InvoiceHeader invUtil = new InvoiceHeader( document );
		CollectionDocument allLines = invUtil.getLines();

		allLines.getDocumentCount();
		// default number of digits for rounding
		int printPrecision = 2;
		Projectile projectile = (Projectile)application.getData( "Projectile" );
		Document project = null;
		Document currencyDoc = null;
		boolean projectHasCurrency = false;
		double currencyRate = 1.0;
		// Access control is switched off on the link before loading. If loading fails, the
		// exception goes to the handler and project and currencyDoc stay null, which leads to the
		// default currency.
		if( ! document.getValue( "Project" ).isNull() ) {
			try {
				DocumentLink documentLink = document.documentLinkValue("Project");
				documentLink.setAccessControl(false);
				project = application.getDocument(documentLink);
				if( project != null && project.hasValue( "Currency" ) && ! project.getValue( "Currency" ).isNull() ) {
					currencyDoc = application.getDocument( project.documentLinkValue( "Currency" ) );
				}
			} catch ( AccessException e1 ) {
				application.handleException( e1 );
			} catch ( DatastoreException e1 ) {
				application.handleException( e1 );
			}
		}

		// Only a project currency that differs from the default counts as its own currency. A
		// project set to the default currency takes the default branch below, which gives the same
		// result.
		if( currencyDoc != null && ! currencyDoc.stringValue( "Currency" ).equals( 
				projectile.getDefaultCurrency().stringValue( "Currency" ) ) ) {
			projectHasCurrency = true;
		}

		String printConstant = "";
		String printConstant2 = "";
		if( ! projectHasCurrency ) {
			// Both branches overwrite the preset precision of 2, so the totals further down use
			// the currency's CurrencyPrecision, while row amounts are always printed with 2
			// digits.
			printPrecision = projectile.getDefaultCurrency().intValue( "CurrencyPrecision" );
			printConstant = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
		}
		else {
			printPrecision = currencyDoc.intValue( "CurrencyPrecision" );
			printConstant = currencyDoc.stringValue( "PrintConstant" );
		}

		// The precision and the constant always come from the same currency document.
		// printConstant2 is the label written next to every printed amount and may be swapped just
		// below.
		printConstant2 = printConstant;



		/**
		 *
		 * check the settings from Projectile customization for printing in EUR
		 *
		 */
		Document custom = projectile.getCustomization( "Projectile" );
		if( custom != null && custom.hasValue( "PrintEuroSymbol" ) ) {
			// The swap only happens when the customization has PrintEuroSymbol set to true and the
			// constant is exactly EUR; any other currency keeps its own constant.
			if( custom.booleanValue( "PrintEuroSymbol" ) ) {
				if( printConstant.equals( "EUR" ) ) {
					printConstant2 = "\\'80";
				}
			}
		}

		DateTime invoiceDate = new DateTime();
		if( ! document.getValue( "InvoiceDate" ).isNull() ) {
			invoiceDate = document.dateValue( "InvoiceDate" );
		}

		/**
		 * gather data, sum positions and collect predefined entries
		 */
		// sum of the tax (Mehrwertsteuer!)
		double tax = 0;
		// taxable amount calculated
		double amountExternal = document.doubleValue( "InvoiceAmount" );
		// grand Total inkl VAT
		double totalAmount = document.doubleValue( "InvoiceTotal" );

		String paragraph = "\\line";

		// Waehrung receives the same possibly swapped label that is used on the position rows.
		template.replace( "Waehrung", printConstant2 );

		// details about aggregated job entries
		double jobSumHours = 0, jobSumCurrency = 0;
		// details about aggregated resources
		// assumption of unique before provided names for resources



		/**
		 *
		 * aggregates the resource hours and amounts by name
		 */
		TreeMap resources = new TreeMap();
		TreeMap resourceAmount = new TreeMap();
		double resourceSumCurrency = 0;

		// Each line is sorted by its Source link. A Source that loads as a Job feeds the
		// aggregates, while a missing link, a link that is not found or any other type makes the
		// line a numbered position.
		for( int i = 0; i < allLines.getDocumentCount(); i++ ) {

			Document current = allLines.getDocument( i );
			Document traceDoc = null;
			try {
				// DataNotFoundException is ignored here, so traceDoc stays null and the line is
				// treated as an ordinary position rather than a job.
				DocumentLink sourceLink = current.getValue( "Source" ).documentLinkValue();
				if( sourceLink != null ) {
					sourceLink.setAccessControl(false);
					traceDoc = application.getDocument( sourceLink );
				}
			} catch ( DataNotFoundException e1 ) {
			} catch ( DatastoreException e1 ) {
				application.handleException( e1 );
			} catch ( AccessException e1 ) {
				application.handleException( e1 );
			}

			//check if there is a source link which is a job
			if( traceDoc != null && traceDoc.getType().equals( "Job" ) ) {
				// summing hours and price for jobs
				double hours = current.doubleValue( "Hours" );
				jobSumHours = jobSumHours + hours;
				double amount = current.doubleValue( "AmountExternal" );
				jobSumCurrency += amount;

				// Each resource on the job is charged the full hours of the invoice line. Example:
				// a 4 h line on a job with two resources priced 50 and 30 adds 4 h to each
				// resource and 200 and 120 to their amounts.
				if( traceDoc.hasValue( "ResourceItems" ) ) {
					Collection collResources = traceDoc.collectionValue( "ResourceItems" );
					for( int ri = 0; ri < collResources.size(); ri++ ) {
						Value v = collResources.get( ri );
						DocumentLink resourceLink = v.documentLinkValue();
						if( resourceLink != null ) {
							Document resource = null;
							resourceLink.setAccessControl(false);

							try { resource = application.getDocument( resourceLink ); }
							catch ( DataNotFoundException e ) { }
							catch ( DatastoreException e ) { application.handleException( e ); }
							catch (AccessException e) { application.handleException( e ); }
							if( resource != null ) {
								double amountExternal1 = 0.0;
								// A missing or null PriceExternal counts as 0, so the resource
								// still adds its hours but adds nothing to its amount.
								if( resource.hasValue( "PriceExternal" ) &&
										!resource.getValue( "PriceExternal" ).isNull() ) {
									amountExternal1 = resource.doubleValue( "PriceExternal" );
								}
								double sumPriceForItem = hours * amountExternal1;
								resourceSumCurrency += sumPriceForItem;
								// Resources are keyed by their caption, so two resources with the
								// same caption merge into one row. Because TreeMap sorts by key,
								// the rows are printed in caption order.
								String description = application.getCaption( resourceLink, false );
								if( ! resources.containsKey( description ) ) {
									resources.put( description, new Value( hours ) );
									resourceAmount.put( description, new Value( sumPriceForItem ) );
								}
								else {
									Value v1 = (Value)resources.get( description );
									double hoursSoFar = v1.doubleValue();
									hoursSoFar += hours;
									resources.put( description, new Value( hoursSoFar ) );
									Value v2 = (Value)resourceAmount.get( description );
									double amounSoFar = v2.doubleValue();
									amounSoFar += sumPriceForItem;
									resourceAmount.put( description, new Value( amounSoFar ) );
								}
							}
						}
					}
				}
			}
			else {
				String pLineReference = current.stringValue( "Position" );
				String pLineDesc = current.stringValue( "Description" );
				double sLineAmount = current.doubleValue( "AmountExternal" );

				// The three slots hold the position reference, the description and the amount.
				// Only the description and the amount are printed later, because the row number is
				// taken from the list index.
				Value[] lineValue = new Value[3];
				lineValue[ 0 ] = new Value( pLineReference );
				lineValue[ 1 ] = new Value( pLineDesc );
				lineValue[ 2 ] = new Value( sLineAmount );

				// creation of array elements corresponds to positions
				positions.addElement( lineValue );
			}
		}

		// The job line shows job amounts minus the resource totals. Example: job lines of 150 with
		// resource charges of 60 give 90.
		jobSumCurrency -= resourceSumCurrency;

		String hoursFormated = StringUtils.formatDuration( jobSumHours, 2, StringUtils.HOUR_MINUTE );
		// integration of aggregate lines for jobs
		template.replacePosition( "Positionen", "Position", " " );
		// Each table row is written as three consecutive replacePosition calls on Positionen, one
		// each for Position, Bezeichnung and Gesamt-Betrag, and every row below keeps that order.
		template.replacePosition( "Positionen", "Bezeichnung", hoursFormated + " Stunden" );
		template.replacePosition( "Positionen", "Gesamt-Betrag", StringUtils.printPrecision( jobSumCurrency, 2 ) + " "
		+ printConstant2 );

		Iterator resIter = resources.keySet().iterator();
		while( resIter.hasNext() ) {
			String nameResource = ( String )resIter.next();
			double hours = ( ( Value )resources.get( nameResource ) ).doubleValue();
			double amount = ( ( Value )resourceAmount.get( nameResource ) ).doubleValue();
			String rawGrundPos = StringUtils.printPrecision( hours, 2 );

			template.replacePosition( "Positionen", "Position", " " );
			template.replacePosition( "Positionen", "Bezeichnung", rawGrundPos + " h " + nameResource );
			template.replacePosition( "Positionen", "Gesamt-Betrag", StringUtils.printPrecision( amount, 2 )
			+ " " + printConstant2 );
		}

		// A blank separator row is added between the job rows and the numbered positions, but only
		// when at least one numbered position exists.
		if( positions.size() > 0 ) {
			template.replacePosition( "Positionen", "Position", " " );
			template.replacePosition( "Positionen", "Bezeichnung", " " );
			template.replacePosition( "Positionen", "Gesamt-Betrag",  " " );
		}

		for( int i = 0; i < positions.size(); i++ ) {
			Value [] v = ( Value[] )positions.elementAt( i );
			String key = v[ 0 ].stringValue();
			String name = v[ 1 ].stringValue();
			double amount = v[ 2 ].doubleValue();
			// Positions are numbered from 1 in the order their lines appeared in the invoice.
			template.replacePosition( "Positionen", "Position", "" + ( i + 1 ) );
			template.replacePosition( "Positionen", "Bezeichnung", name );
			template.replacePosition( "Positionen", "Gesamt-Betrag", StringUtils.printPrecision( amount, 2 ) + " "
			+ printConstant2 );
		}

		/**
		 *
		 *  collecting values of the invoice entry
		 *
		 */
		// get value added tax
		DocumentLink vatLink = document.documentLinkValue( "ValueAddedTax" );
		// A missing ValueAddedTax link leaves vatDoc null and taxFact at 0.0.
		if( vatLink != null ) vatLink.setAccessControl(false);

		Document vatDoc = null;
		try {
			vatDoc = vatLink == null ? null : application.getDocument( vatLink );
		} catch ( AccessException e2 ) {
			application.handleException( e2 );
		} catch ( DataNotFoundException e2 ) {
			application.handleException( e2 );
		}

		double taxFact = 0.0;

		if( vatDoc != null ) {
			taxFact = vatDoc.doubleValue( "TaxAmount" );
		}

		// assumption in variable TaxFact is the tax factor e.g. 19.0
		template.replace( "MwSt", new Value( taxFact ).stringValue() );

		// The tax is the difference of the two rounded stored amounts, not a rate times the net
		// amount. Example at precision 2: 119.004 and 100.001 round to 119.00 and 100.00, giving a
		// tax of 19.00.
		tax = Value.round( totalAmount, printPrecision ) - Value.round( amountExternal, printPrecision );

		// currencyRate is 1.0 at this point, so the printed totals equal the stored amounts,
		// formatted with the currency precision.
		template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( tax * currencyRate, printPrecision ) );
		template.replace( "Nettobetrag", StringUtils.printPrecision( amountExternal * currencyRate, printPrecision ) );
		template.replace( "Gesamtbetrag", StringUtils.printPrecision( totalAmount * currencyRate, printPrecision ) );

		// storings of date variables
		DateTime dateBegin = null, dateEnd = null;
		// document values
		if( ! document.getValue( "DateBegin" ).isNull() ) {
			dateBegin = document.dateValue( "DateBegin" );
			if( dateBegin != null ) {
				template.replace( "RechnungsBeginn", dateBegin.getDateString() );
				// MonatAbrechnung comes from DateBegin when that is set. Otherwise the block below
				// fills it from InvoiceDate.
				template.replace( "MonatAbrechnung", InvoiceHeader.formatDate( dateBegin, false ) );
			}
		}

		if( ! document.getValue( "DateEnd" ).isNull() ) {
			dateEnd = document.dateValue( "DateEnd" );
			if( dateEnd != null ) {
				template.replace( "RechnungsEnde", dateEnd.getDateString() );
			}
		}

		// When both DateBegin and InvoiceDate are null, MonatAbrechnung is never replaced.
		if( document.getValue( "DateBegin" ).isNull() && ! document.getValue( "InvoiceDate" ).isNull() ) {
			DateTime invoiceDate2 = document.dateValue( "InvoiceDate" );
			if( invoiceDate2 != null ) {
				template.replace( "MonatAbrechnung", InvoiceHeader.formatDate( invoiceDate2, false ) );
			}
		}

		if( document.hasValue( "DeliveryNoteDate" ) && ! document.getValue( "DeliveryNoteDate" ).isNull() ) {
			DateTime delivery = document.dateValue( "DeliveryNoteDate" );
			if( delivery != null ) {
				template.replace( "LieferscheinDatum", delivery.getDateString() );
			}
		}

		/**
		 * collecting the data which where stored in projects,
		 */
		String projectNo = "", projectDescr = "", projectType = "", projectManagerName = "", startDateText = "",
		orderNo = "", totalExpectedAmount = "", orderRequest = "", startOfWork = "";

		Value projectVal = document.hasValue( "Project" ) ? document.getValue( "Project" ) : null;

		// Any AccessException or DataNotFoundException inside this block ends it early. Every
		// field that has not been set by then keeps its empty string, including RestKontingent.
		if( ! document.getValue( "Project" ).isNull() ) {
			try {
				DocumentLink pProjectRef = document.documentLinkValue( "Project" );
				pProjectRef.setAccessControl(false);
				Document pAssProject = application.getDocument( pProjectRef );
				projectNo = pAssProject.stringValue( "Project" );
				projectDescr = pAssProject.stringValue( "Description" );
				if( ! pAssProject.getValue( "Category" ).isNull() ) {
					projectType = pAssProject.stringValue( "Category" );
				}
				// collecting the time fields of the assigned project
				if( pAssProject.hasValue( "CommissionDate" ) ) {
					if( ! pAssProject.getValue( "CommissionDate" ).isNull() ) {
						// CommissionDate gives the first value for AuftragsDatum, and OrderNumber
						// gives the first value for BestellNummer; the latest order below can
						// overwrite both.
						startDateText = pAssProject.dateValue( "CommissionDate" ).getDateString();
					}
				}
				if( pAssProject.hasValue( "OrderNumber" ) ) {
					if( ! pAssProject.getValue( "OrderNumber" ).isNull() ) {
						orderNo = pAssProject.stringValue( "OrderNumber" );
					}
				}

				/**
				 *
				 * collect information about the project ordering
				 */
				if( pAssProject.hasValue( "Orders" ) ) {
					// Orders is sorted, and the last element after sorting is taken as the latest
					// order. An empty or null Orders value leaves the project values unchanged.
					Collection orders = new Collection( application );
					if( ! pAssProject.getValue( "Orders" ).isNull() ) {
						orders = pAssProject.collectionValue( "Orders" );
						orders.sort();
					}
					int size = orders.size();
					Document latest = null;
					if( size > 0 ) {
						try {
							DocumentLink latestLink = orders.get( size - 1 ).documentLinkValue();
							latestLink.setAccessControl(false);
							latest = application.getDocument( latestLink );
						} catch ( AccessException e1 ) {
							application.handleException( e1 );
						} catch ( DataNotFoundException e1 ) {
							application.handleException( e1 );
						}

						if( latest != null ) {
							// OrderID is used as the order number unless Number is set, in which
							// case Number wins. OrderDate and RequestNumber are applied only when
							// they are not null.
							orderNo = latest.stringValue( "OrderID" );
							if( ! latest.getValue( "Number" ).isNull() ) {
								orderNo = latest.stringValue( "Number" );
							}
							if( ! latest.getValue( "OrderDate" ).isNull() ) {
								startDateText = latest.dateValue( "OrderDate" ).getDateString();
							}
							if( ! latest.getValue( "RequestNumber" ).isNull() ) {
								orderRequest = latest.stringValue( "RequestNumber" );
							}
						}
					}
				}

				/**
				 *
				 *
				 * these values are about amount allocations for the project and projecttype
				 */

				// get the budget from the project
				double complContingentBudget = 0.0;
				// total amount which was billed so far
				double billedSums = 0.0;
				// balance to be billed
				double actualLimitCountDown = 0.0;

				Project proj = projectile.createProject( pAssProject );

				if( pAssProject.hasValue( "Budget" ) ) {
					if( ! pAssProject.getValue( "Budget" ).isNull() ) {
						complContingentBudget = pAssProject.doubleValue( "Budget" );
					}
				}

				// collect the billed sum for this project
				if( pAssProject.hasValue( "CurrentInvoiceAmountNetto" ) ) {
					// When the stored netto sum is null, the assessment data is recomputed and the
					// reloaded pProject is read. Otherwise the value is read as stored.
					Document pProject = application.getDocument( new DocumentLink( pAssProject ) );
					if( pAssProject.getValue( "CurrentInvoiceAmountNetto" ).isNull() ) {
						try {
							Project.updateAssessmentData( new DocumentLink( pProject ), application );
							pProject.reload();
						} catch ( DatastoreException e ) {
							application.handleException( e );
						} catch ( ApplicationException e ) {
							application.handleException( e );
						}
					}
					billedSums = pProject.doubleValue( "CurrentInvoiceAmountNetto" );
				}

				// comparison of the billed and entire capital employed amount
				// as long as this invoice is not billed, its amount is subtracted as well
				if( ! document.stringValue( "InvoiceStatus" ).equals( "Billed" ) ) {
					// Example: a budget of 10000, 6000 already billed and this invoice's net of
					// 1500 leave 2500. Once the invoice status is Billed, the result is 4000.
					actualLimitCountDown = complContingentBudget - billedSums - amountExternal;
				}
				else {
					actualLimitCountDown = complContingentBudget - billedSums;
				}

				// The remaining budget is always printed with 2 digits, whatever the currency
				// precision. With no Budget set it becomes negative.
				totalExpectedAmount = StringUtils.printPrecision( actualLimitCountDown, 2 );

				/**
				 *
				 *
				 * get the name of the first assigned Manager assigned to the current project
				 */
				Collection managers = proj.getProjectManagers();
				// Only the first project manager is used. If that manager cannot be loaded because
				// of an access error, the name stays empty.
				if( managers.size() > 0 ) {
					DocumentLink managerLink = managers.get( 0 ).documentLinkValue();
					managerLink.setAccessControl(false);

					Document manager = null;
					managerLink.setAccessControl(false);

					try {
						manager = application.getDocument( managerLink );
					} catch ( AccessException e ) {
					} catch ( DatastoreException e ) {
						application.handleException( e );
					}

					if( manager != null ) {
						if( manager.hasValue( "FirstName" ) && ! manager.getValue( "FirstName" ).isNull() ) {
							projectManagerName += manager.stringValue( "FirstName" );
						}

						if( manager.hasValue( "Name" ) && ! manager.getValue( "Name" ).isNull() ) {
							// The name is built as FirstName followed by a space and Name. With
							// only Name set, the result starts with a space.
							projectManagerName += " " + manager.stringValue( "Name" );
						}
					}
				}
			} catch ( AccessException e ) {
			} catch ( DataNotFoundException e ) {
			}
		}

		// base details
		template.replace( "ManagerName", projectManagerName );

		// collection of the transmitted information for the template installation
		String invoiceName = "";
		invoiceName = document.stringValue( "Description" );
		String invoiceNo = "";
		invoiceNo = document.stringValue( "Invoice" );

		template.replace( "ProjektNummer", projectNo );
		template.replace( "ProjektBezeichnung", projectDescr );
		template.replace( "ProjektArt", projectType );
		// RechnungsNummer is filled from the invoice Description, while RechnungsSchluessel gets
		// the Invoice value.
		template.replace( "RechnungsNummer", invoiceName );
		template.replace( "RechnungsSchluessel", invoiceNo );
		// Order date, order number and request number hold the latest order's values when one was
		// found, and the project's own values otherwise.
		template.replace( "AuftragsDatum", startDateText );
		template.replace( "BestellNummer", orderNo );
		template.replace( "AnforderungsNummer", orderRequest );
		String deliveryno = invoiceNo;
		// Replaces the first character of the invoice number with L, e.g. R1234 becomes L1234. An
		// empty invoice number gives an empty delivery note number.
		if( invoiceNo.length() > 0 ) deliveryno = "L" + invoiceNo.substring( 1 );
		template.replace( "LieferscheinNummer", deliveryno );
		template.replace( "RestKontingent", totalExpectedAmount ); // remained amount of money if available
	}
}
