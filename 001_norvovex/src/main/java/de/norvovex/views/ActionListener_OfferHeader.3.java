package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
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
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.offer.PrintOffer_Binz;
import de.norvovex.views.offer.PrintOffer_HOB;
import de.norvovex.views.offer.PrintOffer_IHF;
import de.norvovex.views.offer.PrintOffer_Lauer;
import de.norvovex.views.offer.PrintOffer_NetCologne;
import de.norvovex.views.offer.PrintOffer_OEW;
import de.norvovex.views.offer.PrintOffer_Previon;
import de.norvovex.views.offer.PrintOffer_Sigma;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Fills an offer print template from an offer header document. outputType selects the layout;
 * several types are handed off to the PrintOffer classes.
 */
public class ActionListener_OfferHeader implements ExtendedActionListener {
    /**
     * Position rows are written first, then totals, then secondary-currency figures, then project
     * and offer header fields. Lookup failures are reported or ignored, and the affected fields
     * keep their defaults.
     */
    protected void writeData( TemplateReplacer template, Document document, byte outputType ) {
	Application application = document.getApplication( );
	Projectile projectile = (Projectile)application.getData( "Projectile" );
	Document config = projectile.getCustomization( "Projectile" );

	// Angebot aufbereiten
	OfferHeader invUtil = new OfferHeader( document );
	CollectionDocument allLines = invUtil.getLines( );
	int docCounter = allLines.getDocumentCount( );
	int digits = 2;

	Document system = projectile.getSystemDocument( );
	String newLine = "";
	// RTF output needs a paragraph control word and any other display option gets an HTML break;
	// notes and names use this for their newlines.
	if ( system.stringValue( "DisplayOption" ).equals( "RTF" ) ) {
	    newLine = "\\par ";
	} else {
	    newLine = "<br>";
	}

	Document offerProject = null;
	Document projectCurrency = null;
	boolean setProjectCurrency = false;
	double projectCurrencyRate = 1.0;
	if ( document.hasValue( "Project" ) && !document.get( "Project" ).isNull( ) ) {
	    try {
		offerProject = application.getDocument( document.documentLinkValue( "Project" ) );
		if ( offerProject != null && offerProject.hasValue( "Currency" ) && !offerProject.get( "Currency" ).isNull( ) ) {
		    projectCurrency = application.getDocument( offerProject.documentLinkValue( "Currency" ) );
		}
	    } catch( AccessException ex ) {
		application.handleException( ex );
	    } catch( DatastoreException ex ) {
		application.handleException( ex );
	    }
	}
	// The project currency only counts when it differs from the default currency; the same code as
	// the default behaves as if none were set.
	if ( projectCurrency != null && !projectCurrency.stringValue( "Currency" ).equals( projectile.getDefaultCurrency( ).stringValue( "Currency" ) ) ) {
	    setProjectCurrency = true;
	}

	double sum = document.doubleValue( "Amount" );
	double total = document.doubleValue( "OfferTotal" );
	int printPrecision = 2;
	String printConstant = "";
	String symbol1 = "";
	if ( !setProjectCurrency ) {
	    printPrecision = projectile.getDefaultCurrency( ).intValue( "CurrencyPrecision" );
	    printConstant = projectile.getDefaultCurrency( ).stringValue( "PrintConstant" );
	    symbol1 = printConstant;
	} else {
	    printPrecision = projectCurrency.intValue( "CurrencyPrecision" );
	    printConstant = projectCurrency.stringValue( "PrintConstant" );
	    symbol1 = printConstant;
	}
	int printPrecision2 = 2;
	String printConstant2 = "";
	String symbol2 = "";
	MoneyExchange moneyExchange = (MoneyExchange)application.getData( "MoneyExchange" );
	// With a project currency active, the default currency takes the role of the secondary
	// currency; otherwise the configured secondary currency does.
	if ( !setProjectCurrency ) {
	    printPrecision2 = projectile.getSecondaryCurrency( ).intValue( "CurrencyPrecision" );
	    printConstant2 = projectile.getSecondaryCurrency( ).stringValue( "PrintConstant" );
	    symbol2 = printConstant2;
	} else {
	    printPrecision2 = projectile.getDefaultCurrency( ).intValue( "CurrencyPrecision" );
	    printConstant2 = projectile.getDefaultCurrency( ).stringValue( "PrintConstant" );
	    symbol2 = printConstant2;
	    try {
		// Converts one unit of the default currency into the project currency at today's date; all
		// printed amounts are multiplied by this factor. Without a rate the factor stays 1.0 and
		// amounts print unconverted.
		projectCurrencyRate = moneyExchange.convert( 1, printConstant2, printConstant, new DateTime( ) );
	    } catch( NoExchangeRateException ex ) {
	    }
	}
	// Restored before the option check, so the escaped symbol is used only for EUR and only when
	// PrintEuroSymbol is set.
	symbol1 = printConstant;
// Euro-Zeichen ausgeben
	if ( config != null && config.hasValue( "PrintEuroSymbol" ) && config.booleanValue( "PrintEuroSymbol" ) && printConstant.equals( "EUR" ) ) {
	    // This is an RTF hex escape, so it only renders correctly in RTF output.
	    symbol1 = "\\'80";
	}
	template.replace( "Waehrung", symbol1 );

	TreeMap projectNames = new TreeMap( );
	// Types 0 and 7 share the per-line listing; type 7 adds project start and end dates for each
	// line.
	if ( outputType == 0 || outputType == 7 ) {
	    // Positionen
	    Document line;
	    Document sourceDoc = null;
	    double netPrice = 0;
	    String name = "";

	    for ( int i = 0; i < docCounter; i++ ) {
		template.replacePosition( "Positionen", "Position", StringUtils.writeDigits( i + 1, digits ) );
		line = allLines.getDocument( i );

		// Reset for every line so that a failed lookup cannot reuse the previous line's source.
		sourceDoc = null;
		try {
		    sourceDoc = application.getDocument( line.get( "Source" ).documentLinkValue( ) );
		} catch( DataNotFoundException ex ) {
		} catch( DatastoreException ex ) {
		    application.handleException( ex );
		} catch( AccessException ex ) {
		    application.handleException( ex );
		}

		// Dividing by zero hours gives NaN or infinity in double arithmetic, so the check below
		// resets the unit price to 0 for such lines.
		netPrice = line.doubleValue( "AmountExternal" ) / line.doubleValue( "Hours" );
		if ( line.doubleValue( "Hours" ) == 0 ) {
		    netPrice = 0;
		}
		Value.round( netPrice, printPrecision );

		// Quantities always print with two decimals, whatever the currency precision.
		template.replacePosition( "Positionen", "Anzahl", StringUtils.printPrecision( line.doubleValue( "Hours" ), 2 ) );
		name = "";
		if ( line.hasValue( "Description" ) && !line.get( "Description" ).isNull( ) ) {
		    name = line.stringValue( "Description" );
		}
		String remark = "";
		if ( line.hasValue( "Note" ) && !line.get( "Note" ).isNull( ) ) {
		    remark = line.stringValue( "Note" );
		    remark = StringUtils.change( "\n", newLine, remark );
		    // Bemerkung is only replaced for lines that have a note; lines without one leave the
		    // placeholder untouched.
		    template.replacePosition( "Positionen", "Bemerkung", remark );
		}
		// For type 7 the description of the source's project replaces the line description as the
		// printed name, if it has one.
		if ( outputType == 7 ) {
		    String projektStart = "";
		    String projektEnd = "";

		    if ( sourceDoc != null ) {
			Document project = null;
			if ( sourceDoc.hasValue( "Project" ) && !sourceDoc.get( "Project" ).isNull( ) ) {
			    try {
				project = application.getDocument( sourceDoc.documentLinkValue( "Project" ) );
			    } catch( DataNotFoundException ex ) {
			    } catch( DatastoreException ex ) {
				application.handleException( ex );
			    } catch( AccessException ex ) {
				application.handleException( ex );
			    }
			    if ( project != null && project.hasValue( "Description" ) && !project.get( "Description" ).isNull( ) ) {
				name = project.stringValue( "Description" );
			    }
			    if ( project != null && project.hasValue( "ProjectBeginDatePlanning" ) && !project.get( "ProjectBeginDatePlanning" ).isNull( ) ) {
				projektStart = project.stringValue( "ProjectBeginDatePlanning" );
			    }
			    if ( project != null && project.hasValue( "ProjectEndDatePlanning" ) && !project.get( "ProjectEndDatePlanning" ).isNull( ) ) {
				projektEnd = project.stringValue( "ProjectEndDatePlanning" );
			    }
			}
		    }
		    template.replacePosition( "Positionen", "ProjektBeginn", projektStart );
		    template.replacePosition( "Positionen", "ProjektEnde", projektEnd );
		}
		name = StringUtils.change( "\n", newLine, name );
		String euroCode = null;
		// Character code 128 matches the RTF escape \'80 used for the symbol printed above.
		int index = name.indexOf( (char)128 );
		// This is the position of the first such character; every occurrence of it in the name is
		// replaced.
		if ( index > 0 ) {
		    euroCode = name.substring( index, index + 1 );
		    name = StringUtils.change( euroCode, "\\'80", name );
		}
		template.replacePosition( "Positionen", "Bezeichnung", name );
		// Both prices are multiplied by projectCurrencyRate, which is 1.0 unless a different
		// project currency has a rate.
		template.replacePosition( "Positionen", "Preis/Einheit", StringUtils.printPrecision( netPrice * projectCurrencyRate, printPrecision ) );
		template.replacePosition( "Positionen", "Gesamt-Betrag", StringUtils.printPrecision( line.doubleValue( "AmountExternal" ) * projectCurrencyRate, printPrecision ) );

// Zusatztext einfügen
		Document detail = line.getAdditionalInformation( false );
		String text2 = "";
		if ( detail != null ) {
		    // "Text0" plus 1..9 covers Text01 to Text09, and Text10 needs its own check. Each text
		    // ends with an RTF paragraph mark whatever DisplayOption says.
		    for ( int ii = 1; ii < 10; ii++ ) {
			if ( detail.hasValue( "Text0" + new Value( ii ).stringValue( ) )
				&& !detail.get( "Text0" + new Value( ii ).stringValue( ) ).isNull( ) ) {
			    text2 = text2 + detail.get( "Text0" + new Value( ii ).stringValue( ) ).stringValue( ) + " \\par ";
			}
		    }
		    if ( detail.hasValue( "Text10" ) && !detail.get( "Text10" ).isNull( ) ) {
			text2 = text2 + detail.get( "Text10" ).stringValue( ) + " \\par ";
		    }
		}
		template.replacePosition( "Positionen", "AdditionalText", text2 );

		// Job sources are counted in hours; other sources, and lines whose source is missing, in
		// pieces.
		String unit = "St.";
		if ( sourceDoc != null ) {
		    if ( sourceDoc.getType( ).equals( "Job" ) ) {
			unit = "h";
		    } else {
			unit = "St.";
		    }
		}
		template.replacePosition( "Positionen", "Einheit", unit );
	    }
	} else if ( outputType == 1 ) {
	    // Element 0 maps project link to name and element 1 maps it to a price Value. Iterating
	    // the TreeMap orders projects by link string, not by name.
	    TreeMap[ ] result = OfferHeader.groupPositionByProjects( document, application );
	    projectNames = result[ 0 ];
	    TreeMap projectPrices = result[ 1 ];
	    int counter = 0;
	    for ( Iterator iterator = projectNames.keySet( ).iterator( ); iterator.hasNext( ); ) {
		String projectLink = (String)iterator.next( );
		String projectName = "";
		String projectPrice = "";
		projectName = (String)projectNames.get( projectLink );

// get price
		double price = 0;
		Value value = ((Value)projectPrices.get( projectLink ));
		if ( value != null ) {
		    price = value.doubleValue( );
		}
		// Group totals are printed with two decimals, without projectCurrencyRate and without the
		// currency precision.
		projectPrice = StringUtils.printPrecision( price, 2 );

		template.replacePosition( "Positionen", "Position", StringUtils.writeDigits( counter + 1, digits ) );
		template.replacePosition( "Positionen", "Bezeichnung", projectName );
		template.replacePosition( "Positionen", "Gesamt-Betrag", projectPrice );
		counter++;
	    }
	    // Numbers the result row after the last group, e.g. three groups give "4.".
	    template.replace( "NummerErgebnis", new Value( counter + 1 ).stringValue( ) + "." );
	} else if ( outputType == 9 ) {
	    // Job lines are merged by printed name and listed alphabetically through the TreeMap. All
	    // other lines, and lines whose source cannot be loaded, are kept in misc in their original
	    // order.
	    TreeMap jobs = new TreeMap( );
	    TreeMap jobTexts = new TreeMap( );
	    Vector misc = new Vector( );
	    double sumJobs = 0;
	    double sumMisc = 0;
	    Document line;
	    for ( int x = 0; x < allLines.getDocumentCount( ); x++ ) {
		line = allLines.getDocument( x );
		String text2 = "";
		Document textDocument = line;
		Document sourceDoc = null;
		try {
		    sourceDoc = application.getDocument( line.get( "Source" ).documentLinkValue( ) );
		} catch( DataNotFoundException ex ) {
		} catch( DatastoreException ex ) {
		    application.handleException( ex );
		} catch( AccessException ex ) {
		    application.handleException( ex );
		}
		if ( sourceDoc != null ) {
		    if ( sourceDoc.getType( ).equals( "Job" ) ) {
			String name = "";
			// A job with a project is listed under the project's description and text; if the
			// project cannot be loaded, the job's own description and text are used.
			if ( !sourceDoc.get( "Project" ).isNull( ) ) {
			    Document oProject = null;
			    try {
				DocumentLink link = sourceDoc.documentLinkValue( "Project" );
				link.setAccessControl( false );
				oProject = application.getDocument( link );
			    } catch( DataNotFoundException ex ) {	// not existent anymore -> treat as no project key
				application.handleException( ex );
			    } catch( AccessException ex ) {
				application.handleException( ex );
			    }
			    if ( oProject != null ) {
				name = oProject.stringValue( "Description" );
				textDocument = oProject;
			    } else {
				name = sourceDoc.stringValue( "Description" );
				textDocument = sourceDoc;
			    }
			} else {
			    name = sourceDoc.stringValue( "Description" );
			    textDocument = sourceDoc;
			}
			Document detail = textDocument.getAdditionalInformation( false );
			if ( detail != null ) {
			    for ( int ii = 1; ii < 10; ii++ ) {
				if ( detail.hasValue( "Text0" + new Value( ii ).stringValue( ) )
					&& !detail.get( "Text0" + new Value( ii ).stringValue( ) ).isNull( ) ) {
				    text2 = text2 + detail.get( "Text0" + new Value( ii ).stringValue( ) ).stringValue( ) + " \\par ";
				}
			    }
			    if ( detail.hasValue( "Text10" ) && !detail.get( "Text10" ).isNull( ) ) {
				text2 = text2 + detail.get( "Text10" ).stringValue( ) + " \\par ";
			    }
			}
			// The first line with a name sets the additional text; later lines with the same name
			// only add their AmountExternal.
			if ( !jobs.containsKey( name ) ) {
			    jobs.put( name, new Value( line.get( "AmountExternal" ) ) );
			    jobTexts.put( name, text2 );
			} else { // increase price
			    double sum2 = ((Value)jobs.get( name )).doubleValue( );
			    sum2 = sum2 + line.doubleValue( "AmountExternal" );
			    jobs.put( name, new Value( sum2 ) );
			}
		    } else {
			misc.add( line );
		    }
		} else {
		    misc.add( line );
		}
	    }
	    int counter = 0;
	    // The heading row is only written when at least one job exists.
	    if ( jobs.size( ) > 0 ) {
// Überschrift
		template.replacePosition( "Positionen", "Nummer", " " );
		template.replacePosition( "Positionen", "Text", "\\b HONORAR" );
		template.replacePosition( "Positionen", "Preis", " " );
	    }
// Positionen
	    for ( Iterator iterator = jobs.keySet( ).iterator( ); iterator.hasNext( ); ) {
		String name = (String)iterator.next( );
		Value value = (Value)jobs.get( name );
		String text2 = (String)jobTexts.get( name );
		if ( text2 != null ) {
		    name = name + " " + text2;
		}
		name = StringUtils.change( "\n", newLine, name );
		String euroCode = null;
		int index = name.indexOf( (char)128 );
		if ( index > 0 ) {
		    euroCode = name.substring( index, index + 1 );
		    name = StringUtils.change( euroCode, "\\'80", name );
		}

		double price = value.doubleValue( );
		sumJobs = sumJobs + price;

		// The counter is not reset between the job and misc sections, so numbering continues
		// across both.
		template.replacePosition( "Positionen", "Nummer", letterForNumber( counter ) + "." );
		template.replacePosition( "Positionen", "Text", name );
		// Type 9 prices print with two decimals and the primary symbol, without
		// projectCurrencyRate.
		template.replacePosition( "Positionen", "Preis", StringUtils.printPrecision( price, 2 ) + " " + symbol1 );
		counter++;
	    }
	    if ( jobs.size( ) > 0 ) {
		template.replacePosition( "Positionen", "Nummer", " " );
		template.replacePosition( "Positionen", "Text", " " );
		template.replacePosition( "Positionen", "Preis", " " );

		template.replacePosition( "Positionen", "Nummer", " " );
		template.replacePosition( "Positionen", "Text", "Honorar gesamt " );
		template.replacePosition( "Positionen", "Preis", StringUtils.printPrecision( sumJobs, 2 ) + " " + symbol1 );
	    }
	    // Two blank rows separate the sections only when both of them have entries.
	    if ( misc.size( ) > 0 && jobs.size( ) > 0 ) {
		template.replacePosition( "Positionen", "Nummer", " " );
		template.replacePosition( "Positionen", "Text", "  " );
		template.replacePosition( "Positionen", "Preis", " " );

		template.replacePosition( "Positionen", "Nummer", " " );
		template.replacePosition( "Positionen", "Text", " " );
		template.replacePosition( "Positionen", "Preis", " " );
	    }
	    if ( misc.size( ) > 0 ) {
		template.replacePosition( "Positionen", "Nummer", " " );
		template.replacePosition( "Positionen", "Text", "\\b PRODUKTIONSKOSTEN" );
		template.replacePosition( "Positionen", "Preis", " " );
	    }
	    for ( int x = 0; x < misc.size( ); x++ ) {
		line = (Document)misc.elementAt( x );
		String name = line.stringValue( "Description" );
		name = StringUtils.change( "\n", newLine, name );
		String euroCode = null;
		int index = name.indexOf( (char)128 );
		if ( index > 0 ) {
		    euroCode = name.substring( index, index + 1 );
		    name = StringUtils.change( euroCode, "\\'80", name );
		}
		double price = line.doubleValue( "AmountExternal" );
		sumMisc = sumMisc + price;

		template.replacePosition( "Positionen", "Nummer", letterForNumber( counter ) + "." );
		template.replacePosition( "Positionen", "Text", name );
		template.replacePosition( "Positionen", "Preis", StringUtils.printPrecision( price, 2 ) + " " + symbol1 );
		counter++;
	    }
	    if ( misc.size( ) > 0 ) {
		template.replacePosition( "Positionen", "Nummer", " " );
		template.replacePosition( "Positionen", "Text", " " );
		template.replacePosition( "Positionen", "Preis", " " );

		template.replacePosition( "Positionen", "Nummer", " " );
		template.replacePosition( "Positionen", "Text", "Produktionskosten gesamt " );
		template.replacePosition( "Positionen", "Preis", StringUtils.printPrecision( sumMisc, 2 ) + " " + symbol1 );
	    }
	} else if ( outputType == 10 ) {
	    TreeMap projectsAndJobs = new TreeMap( );
	    // Each entry maps a project name to rows of Value[4]: name, days, rate and sum, in that
	    // order.
	    projectsAndJobs = structurePositions( allLines, application );
	    int counter = 1;
	    double sumJobDays = 0;
	    for ( Iterator iterator = projectsAndJobs.keySet( ).iterator( ); iterator.hasNext( ); ) {
		String name = (String)iterator.next( );
		String prefix = new Value( counter ).stringValue( ) + ". ";

		template.replacePosition( "Positionen", "Name", "\\b " + prefix + name );
		template.replacePosition( "Positionen", "Tage", "" );
		template.replacePosition( "Positionen", "Satz", "" );
		template.replacePosition( "Positionen", "Summe", "" );

		Vector jobs = (Vector)projectsAndJobs.get( name );
		for ( int i = 0; i < jobs.size( ); i++ ) {
		    Value[ ] array = (Value[ ])jobs.elementAt( i );
		    template.replacePosition( "Positionen", "Name", array[ 0 ].stringValue( ) );
		    template.replacePosition( "Positionen", "Tage", StringUtils.printPrecision( array[ 1 ].doubleValue( ), 2 ) );
		    template.replacePosition( "Positionen", "Satz", StringUtils.printPrecision( array[ 2 ].doubleValue( ), 2 ) );
		    template.replacePosition( "Positionen", "Summe", StringUtils.printPrecision( array[ 3 ].doubleValue( ), 2 ) );
		    // Only days are totalled; the rate and sum columns are not summed here.
		    sumJobDays = sumJobDays + array[ 1 ].doubleValue( );
		}
		counter++;
	    }

// Logo verfügbar machen
	    String logoDir = "";
	    Value value = application.getSystemProperty( "LogoDir" );
	    if ( value != null ) {
		logoDir = value.stringValue( );
	    }
	    // A slash is always appended, so an unset LogoDir gives "/".
	    template.replace( "LogoDir", logoDir + "/" );

// Summe Tage
	    template.replace( "TageSumme", StringUtils.printPrecision( sumJobDays, 2 ) );

	} else if ( outputType == 11 || outputType == 12 ) {
	    PrintOffer_Binz.writeData( template, document );
	} else if ( outputType == 13 ) {
	    PrintOffer_HOB.writeData( template, document );
	} else if ( outputType == 14 ) {
	    PrintOffer_Previon.writeData( template, document );
	} else if ( outputType == 8 ) {
	    PrintOffer_Lauer.writeData( template, document, projectile.getRecalculateCache( ) );
	} else if ( outputType == 15 ) {
	    PrintOffer_IHF.writeData( template, document, projectile.getRecalculateCache( ) );
	} else if ( outputType == 6 ) {
	    PrintOffer_OEW.writeData( template, document );
	} else if ( outputType == 16 ) {
	    PrintOffer_Sigma.writeData( template, document, true );
	} else if ( outputType == 17 ) {
	    PrintOffer_Sigma.writeData( template, document, false );
	} else if ( outputType == 18 ) {
	    PrintOffer_NetCologne.writeData( template, document );
	} // Summe
	// The net amount comes from the header's Amount field, not from summing the printed lines.
	template.replace( "Nettobetrag", StringUtils.printPrecision( sum * projectCurrencyRate, printPrecision ) );
	DocumentLink link = document.documentLinkValue( "ValueAddedTax" );
	Document tax = null;
	try {
	    tax = application.getDocument( link );
	} catch( AccessException ex ) {
	    application.handleException( ex );
	} catch( DataNotFoundException ex ) {
	    application.handleException( ex );
	}
	double valueAddedTaxInPercent = 0;
	if ( tax != null ) {
	    valueAddedTaxInPercent = tax.doubleValue( "TaxAmount" );
	}
	// Prints the percentage stored on the tax document, or 0 when that document cannot be loaded.
	template.replace( "MwSt", new Value( valueAddedTaxInPercent ).stringValue( ) );
	// From here on this variable holds the tax amount, not a percentage: total and net are each
	// rounded to printPrecision and then subtracted, e.g. 119.00 - 100.00 = 19.00.
	valueAddedTaxInPercent = Value.round( total, printPrecision ) - Value.round( sum, printPrecision );
	template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( valueAddedTaxInPercent * projectCurrencyRate, printPrecision ) );

	template.replace( "Gesamtbetrag", StringUtils.printPrecision( total * projectCurrencyRate, printPrecision ) );

	if ( config != null && config.hasValue( "PrintEuroSymbol" ) && config.booleanValue( "PrintEuroSymbol" ) && printConstant2.equals( "EUR" ) ) {
	    symbol2 = "\\'80";
	}

	DateTime when = null;
	// The secondary-currency conversion uses the offer date, falling back to now, while
	// projectCurrencyRate above always uses the current date.
	Value temp = (document.hasValue( "OfferDate" ) ? document.get( "OfferDate" ) : null);
	if ( temp != null && !temp.isNull( ) ) {
	    when = temp.dateTimeValue( );
	} else {
	    when = new DateTime( );
	}
	double rate = 0;
	try {
	    sum = moneyExchange.convert( sum, printConstant, printConstant2, when );
	    valueAddedTaxInPercent = moneyExchange.convert( valueAddedTaxInPercent, printConstant, printConstant2, when );
	    total = moneyExchange.convert( total, printConstant, printConstant2, when );
	    rate = moneyExchange.convert( 1, printConstant2, printConstant, when );
	} catch( NoExchangeRateException ex ) {
	    template.replace( "Zweitwaehrung", symbol2 );
	    template.replace( "Umrechnungskurs", "n/a" );
	    template.replace( "ZW-Nettobetrag", "n/a" );
	    template.replace( "ZW-Mehrwertsteueraufschlag", "n/a" );
	    template.replace( "ZW-Gesamtbetrag", "n/a" );
	    return;
	}
	Value v = new Value( rate );
	// The printed exchange rate is rounded to six decimals.
	v.round( 6 );
	template.replace( "Zweitwaehrung", symbol2 );
	template.replace( "Umrechnungskurs", v.stringValue( ) );
	template.replace( "ZW-Nettobetrag", StringUtils.printPrecision( sum, printPrecision2 ) );
	template.replace( "ZW-Mehrwertsteueraufschlag", StringUtils.printPrecision( valueAddedTaxInPercent, printPrecision2 ) );
	template.replace( "ZW-Gesamtbetrag", StringUtils.printPrecision( total, printPrecision2 ) );

	String projektNummer = "";
	String projektBezeichnung = "";
	String projektBeginn = "";
	String projektEnde = "";
	String kostenstelle = "";
	String costCenter = "";
	String angebotsNummer = "";
	String angebotsBezeichnung = "";
	String kundenNummer = "";
	String ihrAnsprechpartning = "";
	String ihrAnsprechpartning2 = "";
	String ihrAnsprechpartningTitel = "";
	String ihrAnsprechpartningTitel2 = "";
	String gueltigBis = "";
	String ihrAuftrag = "";

	// Default letter text, replaced below when the offer has a Note.
	String anschreibenText = "Bezugnehmend auf .... übersende ich Ihnen hiermit ein Angebot über";
	angebotsNummer = document.stringValue( "Offer" );
	if ( document.hasValue( "Description" ) && !document.get( "Description" ).isNull( ) ) {
	    angebotsBezeichnung = document.stringValue( "Description" );
	}
	Document project = null;
	temp = (document.hasValue( "Project" ) ? document.get( "Project" ) : null);
	if ( temp != null && !temp.isNull( ) ) {
	    // An access or not-found failure here is dropped, and every field not yet set keeps its
	    // empty default.
	    try {
		project = application.getDocument( temp.documentLinkValue( ) );
		if ( project != null ) {
		    Document dCustomer = null;
		    temp = (project.hasValue( "Customer" ) ? project.get( "Customer" ) : null);
		    if ( temp != null && !temp.isNull( ) ) {
			dCustomer = application.getDocument( temp.documentLinkValue( ) );
			temp = (dCustomer.hasValue( "ContactNumber" ) ? dCustomer.get( "ContactNumber" ) : null);
			if ( temp != null && !temp.isNull( ) ) {
			    kundenNummer = temp.stringValue( );
			}
		    }
		    projektNummer = project.stringValue( "Project" );
		    projektBezeichnung = project.stringValue( "Description" );
		    projektBeginn = project.dateValue( "ProjectBeginDatePlanning" ).getDateString( );
		    projektEnde = project.dateValue( "ProjectEndDatePlanning" ).getDateString( );
		    project.dateValue( "ProjectBeginDatePlanning" );
		    project.dateValue( "ProjectEndDatePlanning" );
		    kostenstelle = project.stringValue( "CostUnit" );
		    costCenter = project.stringValue( "CostCenter" );
// Manager
		    Project pro = projectile.createProject( project );
		    Collection managerCollection = pro.getProjectManagers( );
		    int manCounter = managerCollection.size( );
		    Document manager;
		    if ( manCounter > 0 ) {
			DocumentLink managerLink = managerCollection.get( 0 ).documentLinkValue( );
			manager = null;
			managerLink.setAccessControl( false );
			try {
			    manager = application.getDocument( managerLink );
			} catch( AccessException ex ) {
			} catch( DatastoreException ex ) {
			    application.handleException( ex );
			}
			if ( manager != null ) {
			    if ( manager.hasValue( "FirstName" ) && !manager.get( "FirstName" ).isNull( ) ) {
				ihrAnsprechpartning = ihrAnsprechpartning + manager.stringValue( "FirstName" );
			    }
			    if ( manager.hasValue( "Name" ) && !manager.get( "Name" ).isNull( ) ) {
				ihrAnsprechpartning = ihrAnsprechpartning + " " + manager.stringValue( "Name" );
			    }
			}
			if ( manager != null && manager.hasValue( "Title" ) && !manager.get( "Title" ).isNull( ) ) {
			    ihrAnsprechpartningTitel = application.getCaption( "Value.Title", manager.stringValue( "Title" ) ) + " ";
			}
			// With no title this is just the name. A manager without a first name yields a name
			// that starts with a space.
			ihrAnsprechpartningTitel = ihrAnsprechpartningTitel + ihrAnsprechpartning;
		    }
		    // Only the first two project managers are printed.
		    if ( manCounter > 1 ) {
			DocumentLink managerLink = managerCollection.get( 1 ).documentLinkValue( );
			manager = null;
			managerLink.setAccessControl( false );
			try {
			    manager = application.getDocument( managerLink );
			} catch( AccessException ex ) {
			} catch( DatastoreException ex ) {
			    application.handleException( ex );
			}
			if ( manager != null ) {
			    if ( manager.hasValue( "FirstName" ) && !manager.get( "FirstName" ).isNull( ) ) {
				ihrAnsprechpartning2 = ihrAnsprechpartning2 + manager.stringValue( "FirstName" );
			    }
			    if ( manager.hasValue( "Name" ) && !manager.get( "Name" ).isNull( ) ) {
				ihrAnsprechpartning2 = ihrAnsprechpartning2 + " " + manager.stringValue( "Name" );
			    }
			}
			if ( manager != null && manager.hasValue( "Title" ) && !manager.get( "Title" ).isNull( ) ) {
			    ihrAnsprechpartningTitel2 = application.getCaption( "Value.Title", manager.stringValue( "Title" ) ) + " ";
			}
			ihrAnsprechpartningTitel2 = ihrAnsprechpartningTitel2 + ihrAnsprechpartning2;
		    }
		    if ( project.hasValue( "TravelCostAssumption" )
			    && (!project.get( "TravelCostAssumption" ).isNull( ) || project.booleanValue( "TravelCostAssumption" )) ) {
			template.replace( "ReisekostenKlausel", "Für diesen Auftrag werden die Reisekosten und sonstige Auslagen von Mitarbeitern der Musterberatung zusätzlich in Rechnung gestellt." );
		    }

		    if ( project.hasValue( "OrderNumber" ) ) {
			if ( project.hasValue( "OrderNumber" ) && !project.get( "OrderNumber" ).isNull( ) ) {
			    ihrAuftrag = project.stringValue( "OrderNumber" );
			}
		    }
		}
	    } catch( AccessException ex ) {
	    } catch( DataNotFoundException ex ) {
	    }
	}
	template.replace( "ProjektNummer", projektNummer );
	template.replace( "ProjektBezeichnung", projektBezeichnung );
	template.replace( "ProjektBeginn", projektBeginn );
	template.replace( "ProjektEnde", projektEnde );
	template.replace( "AngebotsNummer", angebotsNummer );
	template.replace( "AngebotsDescription", angebotsBezeichnung );
	template.replace( "KundenNummer", kundenNummer );
	template.replace( "ManagerName", ihrAnsprechpartning );
	template.replace( "ManagerName2", ihrAnsprechpartning2 );
	template.replace( "ManagerNameTitel", ihrAnsprechpartningTitel );
	template.replace( "ManagerNameTitel2", ihrAnsprechpartningTitel2 );
	template.replace( "Kostenstelle", kostenstelle );
	template.replace( "CostCenter", costCenter );
	template.replace( "BestellNummer", ihrAuftrag );

// anschreibenText überschreiben?
	if ( document.hasValue( "Note" ) && !document.get( "Note" ).isNull( ) ) {
	    anschreibenText = document.stringValue( "Note" );
	}
	template.replace( "AnschreibenText", anschreibenText );
// gültig bis Datum?
	if ( document.hasValue( "ValidUntilDate" ) && !document.get( "ValidUntilDate" ).isNull( ) ) {
	    gueltigBis = document.stringValue( "ValidUntilDate" );
	}
	template.replace( "GueltigBis", gueltigBis );
    }

}
