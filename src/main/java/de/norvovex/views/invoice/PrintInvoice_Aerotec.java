/*
 * Fills an invoice print template from one invoice document: it resolves the linked project's
 * currency to pick the number precision and currency text, then writes one block of position
 * placeholders per invoice line, followed by VAT, net and gross totals, the billing period,
 * project and customer details, and a payment due date. All the work happens in the single static
 * writeData call, which reads the invoice and its linked project, customer, contact and VAT
 * documents and pushes strings into the TemplateReplacer in that order. Per-line fields go through
 * replacePosition under the "Positionen" group, each line starting with its "Position" number.
 */
package de.norvovex.views.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.Projectile;

import java.util.GregorianCalendar;
import java.util.Vector;

public class PrintInvoice_Aerotec {

	public static void writeData(	TemplateReplacer template,
									Document document ) {

		Vector templateRows = new Vector();

		Application applik = document.getApplication();
		InvoiceHeader invUtil = new InvoiceHeader( document );

		CollectionDocument lines = invUtil.getLines();
		int lineCount = lines.getDocumentCount();

		// project currency

		// values
		int precision = 2;
		Projectile tp = (Projectile)applik.getData( "Projectile" );
		Document project = null, currency = null;
		boolean convert = false;
		double factor = 1.0;

		// The project link is followed with access control switched off, so the currency lookup
		// does not depend on the current user's rights; an access or datastore failure goes to
		// handleException and leaves currency null.
		if ( !document.getValue( "Project" ).isNull() ) {
			try {
				DocumentLink link = document.documentLinkValue( "Project" );
				link.setAccessControl( false );
				project = applik.getDocument( link );
				if ( project != null ) {
					if ( project.hasValue( "Currency" ) ) {
						if ( !project.getValue( "Currency" ).isNull() ) {
							currency = applik.getDocument( project.documentLinkValue( "Currency" ) );
						}
					}
				}
			}
			catch ( AccessException ae ) {
				applik.handleException( ae );
			}
			catch ( DatastoreException de ) {
				applik.handleException( de );
			}
		}

		// Conversion is chosen only when the project currency code differs from the default
		// currency code; with no project or no currency on it, the default currency is used.
		if ( currency != null ) {
			if ( !currency.stringValue( "Currency" ).equals( tp.getDefaultCurrency().stringValue( "Currency" ) ) ) {
				convert = true;
			}
		}

		int targetPrecision = 2;
		String currencyPrintConstant = "";
		String waehrung = "";

		// Precision and print constant come from whichever currency was chosen, so a currency with
		// CurrencyPrecision 0 makes every amount below print without decimals.
		if ( !convert ) {
			targetPrecision = tp.getDefaultCurrency().intValue( "CurrencyPrecision" );
			currencyPrintConstant = tp.getDefaultCurrency().stringValue( "PrintConstant" );
			waehrung = currencyPrintConstant;
		}
		else {
			targetPrecision = currency.intValue( "CurrencyPrecision" );
			currencyPrintConstant = currency.stringValue( "PrintConstant" );
			waehrung = currencyPrintConstant;
		}

		String bezeichnung = "";

		if ( !document.getValue( "Description" ).isNull() ) {
			bezeichnung = document.stringValue( "Description" );
		}

		template.replace( "ObjektNummer", (bezeichnung) );

		// customization
		Document config = tp.getCustomization( "Projectile" );
		// Only when the customization enables PrintEuroSymbol and the print constant is "EUR" does
		// the currency placeholder get the escape sequence instead of the code text.
		if ( config != null ) {
			if ( config.hasValue( "PrintEuroSymbol" ) ) {
				if ( config.booleanValue( "PrintEuroSymbol" ) ) {
					if ( currencyPrintConstant.equals( "EUR" ) ) {
						waehrung = "\\'80";
					}
				}
			}
		}

		DateTime timeStampValue = new DateTime();

		if ( !document.getValue( "InvoiceDate" ).isNull() )
			timeStampValue = document.dateValue( "InvoiceDate" );

		// Werte aus der Rechnung
		double mwst1 = 0.0;
		double netto = document.doubleValue( "InvoiceAmount" );
		double gesamt = document.doubleValue( "InvoiceTotal" );

		template.replace( "Waehrung", waehrung );

		// One position block is written per invoice line, in the collection's order.
		for ( int k = 0; k < lines.getDocumentCount(); k++ ) {

			// The position number is 1-based, so the first line (k = 0) gets number 1, formatted
			// to four digits.
			template.replacePosition( "Positionen", "Position", StringUtils.writeDigits( k + 1, 4 ) );

			Document line = lines.getDocument( k );
			Document doc = null;
			try {
				// If the source lookup fails, doc stays null and the unit placeholder below is
				// written empty.
				doc = applik.getDocument( line.getValue( "Source" ).documentLinkValue() );
			}
			catch ( DatastoreException e ) {
				applik.log( e );
			}
			catch ( AccessException e ) {
				applik.handleException( e );
			}

			// Unit price is the external amount per hour, e.g. 450.0 / 6 hours = 75.0; zero hours
			// would give an infinite or NaN double, which the next line replaces with 0.
			double preis1 = line.doubleValue( "AmountExternal" ) / line.doubleValue( "Hours" );
			if ( line.doubleValue( "Hours" ) == 0 ) preis1 = 0;
			preis1 = Value.round( preis1, targetPrecision );
			double preis1x = preis1 * factor;

			double stk = line.doubleValue( "Hours" );
			double stk1 = stk;

			template.replacePosition( "Positionen", "Anzahl", StringUtils.printPrecision( stk1, 2 ) );

			String typ = "";
			String beschreibung = "";
			beschreibung = line.stringValue( "Description" );

			// Lines whose source is a "Job" are billed in hours ("h"), any other source type in
			// pieces ("St.").
			if ( doc != null ) {
				if ( doc.getType().equals( "Job" ) ) {
					typ = "h";
				}
				else {
					typ = "St.";
				}
			}

			template.replacePosition( "Positionen", "Einheit", (typ) );
			template.replacePosition( "Positionen", "Bezeichnung", (beschreibung) );
			template.replacePosition( "Positionen", "Preis/Einheit", StringUtils.printPrecision( preis1x, targetPrecision ) );
			// The line total is printed from AmountExternal itself, not from the rounded unit
			// price times hours, so unit-price rounding never shifts the line total.
			template.replacePosition( "Positionen", "Gesamt-Betrag", StringUtils.printPrecision( line.doubleValue( "AmountExternal" ) * factor, targetPrecision ) );

		}

		// Mehrwertsteuer

		DocumentLink link = document.documentLinkValue( "ValueAddedTax" );
		// The VAT link may be absent; when present it is read with access control off, and a
		// failed lookup leaves the rate at 0.0.
		if ( link != null ) link.setAccessControl( false );
		Document vat = null;
		try {
			vat = link == null ? null : applik.getDocument( link );
		}
		catch ( AccessException e ) {
			applik.handleException( e );
		}
		catch ( DataNotFoundException e ) {
			applik.handleException( e );
		}
		double vat1 = 0.0;
		if ( vat != null ) {
			vat1 = vat.doubleValue( "TaxAmount" );
		}

		template.replace( "MwSt", new Value( vat1 ).stringValue() );

		// VAT is derived as rounded total minus rounded net rather than read from the VAT
		// document, e.g. total 1190.004 and net 1000.0 at precision 2 give 1190.00 - 1000.00 =
		// 190.00.
		mwst1 = Value.round( gesamt, targetPrecision ) - Value.round( netto, targetPrecision );

		template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( mwst1 * factor, targetPrecision ) );

		template.replace( "Nettobetrag", StringUtils.printPrecision( netto * factor, targetPrecision ) );

		template.replace( "Gesamtbetrag", StringUtils.printPrecision( gesamt * factor, targetPrecision ) );

		DateTime beginDate = null;
		DateTime endDate = null;

		if ( !document.getValue( "DateBegin" ).isNull() ) beginDate = document.dateValue( "DateBegin" );
		if ( !document.getValue( "DateEnd" ).isNull() ) endDate = document.dateValue( "DateEnd" );

		// The begin date carries the " - " separator so that begin and end read as a range; a
		// missing date leaves its placeholder unreplaced.
		if ( beginDate != null ) {
			StringBuffer sb = new StringBuffer();
			sb.append( beginDate.getDateString() );
			sb.append( " - " );
			template.replace( "RechnungsBeginn", sb.toString() );
		}

		if ( endDate != null ) {
			template.replace( "RechnungsEnde", endDate.getDateString() );
		}

		// Projektnummer und andere Werte befinden sich im Projekt
		String projektNummerInt = "", projektNummerExt = "", projektBezeichnung = "", kundenNummer = "", bankkontoNr = "", bestellNummer = "";

		// Zahlungsziel-Infos
		int paymentPeriod = tp.getConfig().intValue( "PaymentPeriod" );

		// The project is fetched again here for its display fields; access or not-found errors are
		// silently ignored, leaving those fields as empty strings.
		if ( !document.getValue( "Project" ).isNull() ) {
			try {
				DocumentLink link1 = document.documentLinkValue( "Project" );
				link1.setAccessControl( false );
				project = applik.getDocument( link1 );
				if ( project != null ) {
					// Both project numbers start from the project key; a non-null Number field
					// then overrides only the external one.
					projektNummerInt = project.stringValue( "Project" );
					projektNummerExt = project.stringValue( "Project" );
					projektBezeichnung = project.stringValue( "Description" );
					if ( !project.getValue( "Number" ).isNull() ) {
						projektNummerExt = project.stringValue( "Number" );
					}

					if ( !project.getValue( "OrderNumber" ).isNull() ) {
						bestellNummer = project.stringValue( "OrderNumber" );
					}

					if ( !project.getValue( "Customer" ).isNull() ) {
						DocumentLink cLink = project.documentLinkValue( "Customer" );
						// The customer number is taken from the first key of the customer link,
						// without loading the customer document.
						kundenNummer = cLink.getKey( 0 );
					}
					if ( !project.getValue( "Customer" ).isNull() ) {
						// A PaymentPeriod on the customer overrides the configured default read
						// above.
						Document customerDocument = applik.getDocument( project.documentLinkValue( "Customer" ) );
						if ( !customerDocument.getValue( "PaymentPeriod" ).isNull() )
							paymentPeriod = customerDocument.intValue( "PaymentPeriod" );
					}

					if ( !project.getValue( "Contact" ).isNull() ) {
						Document contactDocument = applik.getDocument( project.documentLinkValue( "Contact" ) );
						if ( contactDocument != null ) {
							if ( !contactDocument.getValue( "BankAccount" ).isNull() )
								bankkontoNr = contactDocument.stringValue( "BankAccount" );
						}
					}
				}

			}
			catch ( AccessException ae ) {}
			catch ( DataNotFoundException de ) {}
		}

		// Rechnungsnummer aus Rechnung lesen
		String rechnungsnummer = "";
		// The invoice Description feeds both RechnungsNummer and the earlier ObjektNummer
		// placeholder.
		rechnungsnummer = document.stringValue( "Description" );

		// Rechnungsschluessel
		String externNummer = "";
		externNummer = document.stringValue( "Invoice" );

		template.replace( "ProjektNummer", (projektNummerInt) );
		template.replace( "ProjektNummer2", (projektNummerExt) );
		template.replace( "ProjektBezeichnung", (projektBezeichnung) );
		template.replace( "RechnungsNummer", (rechnungsnummer) );
		template.replace( "RechnungsSchluessel", (externNummer) );
		template.replace( "KundenNummer", (kundenNummer) );
		template.replace( "BestellNummer", (bestellNummer) );
		template.replace( "KontoNummer", (bankkontoNr) );
		int anzahlTage = paymentPeriod;

		// Zahlbar-Bis Datum berechnen
		DateTime zahlbarBis = new DateTime();
		// The due date starts from the invoice date, or the current time when none is set.
		if ( !document.getValue( "InvoiceDate" ).isNull() )
			zahlbarBis = document.dateValue( "InvoiceDate" );

		// Adding days through the calendar DATE field carries over month and year ends, e.g. 20
		// days after the 15th of a 30-day month lands on the 5th of the next month.
		zahlbarBis.add( GregorianCalendar.DATE, anzahlTage );
		template.replace( "ZahlbarBisDatum", zahlbarBis.getDateString() );
	}

}
