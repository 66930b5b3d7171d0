/*
 * Fills invoice print data from an invoice document, either by replacing placeholders in a
 * TemplateReplacer or, when the template is null, by putting the same values into a map under the
 * same keys. It first loads the linked project and its currency to choose the print precision and
 * currency symbol. It then writes the tax, net and gross amounts, the project and invoice
 * identifiers, and one chapter per project from InvoiceHeader.groupPositionByProjects. Each
 * chapter has a head row and then one row per position. The returned map always holds "Kapitel", a
 * list of chapter maps with "Kopf" and "Positionen"; in template mode those inner maps stay empty.
 */
package de.norvovex.views.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PrintInvoice_OEW
{
	static public Map writeData( TemplateReplacer template, Document document )
	{
		Map invoiceFieldMap = new HashMap();
		Application application = document.getApplication();
		InvoiceHeader invUtil = new InvoiceHeader( document );

		invUtil.getLines();
		int precision = 2;
		Projectile projectile = (Projectile) application.getData( "Projectile" );

		// Holen der Vorgangsdaten
		Document invoiceProject = null;
		Document projectCurrency = null;
		boolean setProjectCurrency = false;
		// Nothing reassigns this, so every multiplication by projectCurrencyRate below leaves the
		// amount unchanged.
		double projectCurrencyRate = 1;		// default currency

		if( !document.getValue( "Project" ).isNull() )
		{
			try
			{
				DocumentLink projectLink = document.documentLinkValue( "Project" );
				projectLink.setAccessControl( false );
				invoiceProject = application.getDocument( projectLink );

				if( invoiceProject != null )
				{
					// Currency is read only if the project has the field and it is set. Any
					// AccessException or DatastoreException goes to handleException and leaves
					// projectCurrency null, so the default currency is used.
					if( invoiceProject.hasValue( "Currency" ) && !invoiceProject.getValue( "Currency" ).isNull() )
					{
						projectCurrency = application.getDocument( invoiceProject.documentLinkValue( "Currency" ) );
					}
				}
			}
			catch( AccessException ex )
			{
				application.handleException( ex );
			}
			catch( DatastoreException ex )
			{
				application.handleException( ex );
			}
		}
		// The project currency wins only when its "Currency" code differs from the default
		// currency's code; an equal code takes the default branch.
		if( projectCurrency != null && !projectCurrency.stringValue( "Currency" ).equals( projectile.getDefaultCurrency().stringValue( "Currency" ) ) )
		{
			// the project currency is different from the default currency
			// SO ONLY CHECK THE CURRENCIES FROM THE PROJECT, NOT FROM THE DOCUMENT LINES !!!
			setProjectCurrency = true;
		}

		int printPrecision = 2;
		String printConstant = "";
		String symbol1 = "";
		// Precision and print constant come from whichever currency document was chosen; symbol1
		// starts as the print constant and may be replaced below.
		if( !setProjectCurrency )
		{
			printPrecision = projectile.getDefaultCurrency().intValue( "CurrencyPrecision" );
			printConstant = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
			symbol1 = printConstant;
		}
		else
		{
			printPrecision = projectCurrency.intValue( "CurrencyPrecision" );
			printConstant = projectCurrency.stringValue( "PrintConstant" );
			symbol1 = printConstant;
		}

		// now check, if the Euro-Sign should be used instead of EUR
		Document config = projectile.getCustomization( "Projectile" );

		if( config != null )
		{
			if( config.hasValue( "PrintEuroSymbol" ) )
			{
				if( config.booleanValue( "PrintEuroSymbol" ) == true )
				{
					// Only an exact "EUR" constant is swapped, and only when the customization has
					// PrintEuroSymbol set to true; the replacement is an RTF hex escape for the
					// euro sign.
					if( printConstant.equals( "EUR" ) )
					{
						// replace only the word EUR with the euro-sign (in WM)
						symbol1 = "\\'80";
					}
				}
			}
		}

		DateTime date = new DateTime();

		if( !document.getValue( "InvoiceDate" ).isNull() )
		{
			date = document.dateValue( "InvoiceDate" );
		}

		double rate = 0.0;
		double sum = document.doubleValue( "InvoiceAmount" );
		double total = document.doubleValue( "InvoiceTotal" );

		// D a t e n   i n   Template   e i n t r a g e n
		if( template != null )
		{
			template.replace( "Waehrung", symbol1 );
		}
		else
		{
			invoiceFieldMap.put( "Waehrung", symbol1 );
		}

		String newLine = "\\line";
		// With no tax link, taxDocument stays null and the printed tax value is 0; lookup failures
		// are handled the same way.
		DocumentLink taxLink = document.documentLinkValue( "ValueAddedTax" );
		if( taxLink != null ) taxLink.setAccessControl( false );
		Document taxDocument = null;

		try
		{
			taxDocument = taxLink == null ? null : application.getDocument( taxLink );
		}
		catch( AccessException ex )
		{
			application.handleException( ex );
		}
		catch( DataNotFoundException ex )
		{
			application.handleException( ex );
		}
		double tax = 0;
		if( taxDocument != null )
		{
			tax = taxDocument.doubleValue( "TaxAmount" );
		}

		if( template != null )
		{
			// In template mode the tax document's TaxAmount is written unformatted via
			// Value.stringValue; map mode stores the raw double.
			template.replace( "MwSt", new Value( tax ).stringValue() );
		}
		else
		{
			invoiceFieldMap.put( "MwSt", new Double( tax ) );
		}

		// tax is reused here for the surcharge, the rounded total minus the rounded net. For
		// example, total 119.004 and net 100.001 at precision 2 give 119.00 - 100.00 = 19.00.
		tax = Value.round( total, printPrecision ) - Value.round( sum, printPrecision );

		if( template != null )
		{
			template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( tax * projectCurrencyRate, printPrecision ) );
		}
		else
		{
			invoiceFieldMap.put( "Mehrwertsteueraufschlag", new Double( tax * projectCurrencyRate ) );
		}

		if( template != null )
		{
			// In template mode the net amount is formatted to printPrecision; map mode stores the
			// unrounded double.
			template.replace( "Nettobetrag", StringUtils.printPrecision( sum * projectCurrencyRate, printPrecision ) );
		}
		else
		{
			invoiceFieldMap.put( "Nettobetrag", new Double( sum * projectCurrencyRate ) );
		}

		if( template != null )
		{
			template.replace( "Gesamtbetrag", StringUtils.printPrecision( total * projectCurrencyRate, printPrecision ) );
		}
		else
		{
			invoiceFieldMap.put( "Gesamtbetrag", new Double( total * projectCurrencyRate ) );
		}

		String projektNummer = "";
		String projektBezeichnung = "";

		Value temp = document.hasValue( "Project" ) ? document.getValue( "Project" ) : null;

		// The project is loaded again for its number and description; here access or not-found
		// errors are swallowed, leaving both strings empty.
		if( !document.getValue( "Project" ).isNull() )
		{
			try
			{
				DocumentLink projectLink = document.documentLinkValue( "Project" );
				projectLink.setAccessControl( false );
				Document project = null;
				project = application.getDocument( projectLink );
				if( project != null )
				{
					projektNummer = project.stringValue( "Project" );
					projektBezeichnung = project.stringValue( "Description" );
				}
			}
			catch( AccessException ex )
			{
			}
			catch( DataNotFoundException ex )
			{
			}
		}
		String rechnungsNummer = "";

		// RechnungsNummer is taken from the invoice's "Description" field and RechnungsSchluessel
		// from its "Invoice" field.
		rechnungsNummer = document.stringValue( "Description" );

		String rechnungsSchluessel = "";

		rechnungsSchluessel = document.stringValue( "Invoice" );

		if( template != null )
		{
			template.replace( "ProjektNummer", projektNummer );
			template.replace( "ProjektBezeichnung", projektBezeichnung );
			template.replace( "RechnungsNummer", rechnungsNummer );
			template.replace( "RechnungsSchluessel", rechnungsSchluessel );
		}
		else
		{
			invoiceFieldMap.put( "ProjektNummer", projektNummer );
			invoiceFieldMap.put( "ProjektBezeichnung", projektBezeichnung );
			invoiceFieldMap.put( "RechnungsNummer", rechnungsNummer );
			invoiceFieldMap.put( "RechnungsSchluessel", rechnungsSchluessel );
		}

		// The three TreeMaps share the project key: names, prices as Value, and positions as a
		// TreeMap from position key to Document. Sorted key order fixes the chapter numbering.
		TreeMap result[] = InvoiceHeader.groupPositionByProjects( document, application );

		TreeMap projectNames = (TreeMap) result[ 0 ];
		TreeMap projectPrices = (TreeMap) result[ 1 ];
		TreeMap projectPositions = (TreeMap) result[ 2 ];
		int projectNumber = 1;
		List< Map< String, Object > > pageList = new ArrayList< Map< String, Object > >();
		for( Iterator it = projectNames.keySet().iterator(); it.hasNext(); )
		{
			Map chapterMap = new HashMap();
			Map tableHead = new HashMap< String, Object >();
			String projectKey = (String) it.next();
			String projectName = "";
			String projectPrice = "";
			projectName = (String) projectNames.get( projectKey );

			double price = 0.0;
			// A missing price Value leaves the price at 0.0.
			Value value = (Value) projectPrices.get( projectKey );

			if( value != null )
			{
				price = value.doubleValue();
			}

			projectPrice = StringUtils.printPrecision( price, 2 );
			// Headline settings
			int positionNumber = 0;
			// The head row gets the ID "<projectNumber>.0", for example "2.0" for the second
			// project. Positions then continue at 2.1, 2.2 and so on, because positionNumber is
			// incremented first.
			String projectID = new StringBuffer().append( new Value( projectNumber ).stringValue() ).append( "." ).append( new Value( positionNumber ).stringValue() ).toString();

			positionNumber++;

			if( template != null )
			{
				// The "\\b " prefix is the RTF bold control word, so head cells print bold in
				// template mode.
				template.replacePosition( "Positionen", "Position", new StringBuffer().append( "\\b " ).append( projectID ).toString() );
			}
			else
			{
				tableHead.put( "Position", projectID );
			}

			if( template != null )
			{
				template.replacePosition( "Positionen", "Bezeichnung", new StringBuffer().append( "\\b " ).append( projectName ).toString() );
			}
			else
			{
				tableHead.put( "Bezeichnung", projectName );
			}

			if( template != null )
			{
				// In template mode the head row's quantity and unit price cells are blank; the
				// map-mode head simply lacks these keys.
				template.replacePosition( "Positionen", "Anzahl", " " );
			}

			if( template != null )
			{
				template.replacePosition( "Positionen", "Preis/Einheit", " " );
			}

			double sumPrice = 0.0;
			// The same price lookup as above, formatted with a fixed 2 decimals instead of
			// printPrecision.
			Value sp = (Value) projectPrices.get( projectKey );

			if( sp != null )
			{
				sumPrice = sp.doubleValue();
			}

			if( template != null )
			{
				template.replacePosition( "Positionen", "Gesamt-Betrag", new StringBuffer().append( "\\b " ).append( StringUtils.printPrecision( sumPrice, 2 ) ).toString() );
			}
			else
			{
				tableHead.put( "Gesamt-Betrag", new Double( sumPrice ) );
			}

			// Positions are iterated in sorted key order, and the key itself becomes the row's
			// "Bezeichnung".
			TreeMap positions = (TreeMap) projectPositions.get( projectKey );
			List< Map > positionsList = new ArrayList< Map >();

			for( Iterator pos = positions.keySet().iterator(); pos.hasNext(); )
			{
				Map< String, Object > positionMap = new HashMap< String, Object >();
				String positionKey = (String) pos.next();
				Document positionDoc = (Document) positions.get( positionKey );

				String positionID = new StringBuffer().append( new Value( projectNumber ).stringValue() ).append( "." ).append( new Value( positionNumber ).stringValue() ).toString();

				if( template != null )
				{
					template.replacePosition( "Positionen", "Position", positionID );
				}
				else
				{
					// "Space" is put only in map mode.
					positionMap.put( "Space", " " );
					positionMap.put( "Position", positionID );
				}
				positionNumber++;

				if( template != null )
				{
					template.replacePosition( "Positionen", "Bezeichnung", positionKey );
				}
				else
				{
					positionMap.put( "Bezeichnung", positionKey );
				}

				// The unit price is AmountExternal divided by Hours. For example, 500 over 4 hours
				// gives 125. When Hours is 0 the division would give Infinity or NaN, so the next
				// check sets it to 0.
				double singlePrice = positionDoc.doubleValue( "AmountExternal" ) / positionDoc.doubleValue( "Hours" );
				if( positionDoc.doubleValue( "Hours" ) == 0.0 )
				{
					singlePrice = 0.0;
				}
				Value.round( singlePrice, printPrecision );

				double quant = 1;
				// Quantity defaults to 1 when the position has no "Hours" value or it is null.
				if( positionDoc.hasValue( "Hours" ) && !positionDoc.getValue( "Hours" ).isNull() )
				{
					quant = positionDoc.doubleValue( "Hours" );
				}

				if( template != null )
				{
					template.replacePosition( "Positionen", "Anzahl", StringUtils.printPrecision( quant, printPrecision ) );
				}
				else
				{
					positionMap.put( "Anzahl", new Double( quant ) );
				}

				if( template != null )
				{
					template.replacePosition( "Positionen", "Preis/Einheit", StringUtils.printPrecision( singlePrice * projectCurrencyRate, printPrecision ) );
				}
				else
				{
					double convPrice = singlePrice * projectCurrencyRate;
					positionMap.put( "Preis/Einheit", new Double( convPrice ) );
				}

				if( template != null )
				{
					// The row total is the stored AmountExternal, not quantity times unit price,
					// so it is printed as stored.
					template.replacePosition( "Positionen", "Gesamt-Betrag", StringUtils.printPrecision( positionDoc.doubleValue( "AmountExternal" ) * projectCurrencyRate, printPrecision ) );
				}
				else
				{
					double sumConvPrice = positionDoc.doubleValue( "AmountExternal" ) * projectCurrencyRate;
					positionMap.put( "Gesamt-Betrag", new Double( sumConvPrice ) );
				}

				positionsList.add( positionMap );
			}
			// The chapter is built in both modes; in template mode its head and position maps
			// carry no values.
			chapterMap.put( "Kopf", tableHead );
			chapterMap.put( "Positionen", positionsList );
			pageList.add( chapterMap );
			projectNumber++;

		}

		// "Kapitel" is added in both modes.
		invoiceFieldMap.put( "Kapitel", pageList );
		return invoiceFieldMap;
	}
}
