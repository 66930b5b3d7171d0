/*
 * Fills an RTF print template for an offer. It writes the header values (currency, net amount,
 * VAT, total, offer and valid-until dates, project and offer numbers) and then two position
 * blocks: "Positionen" for the overview and "Detail" for the breakdown. structurePositions walks
 * the offer's project two subproject levels deep and records container order, names and tier
 * membership in the static fields. It then sorts every offer line either into a per-project job
 * list, adding its amount to that project and all its ancestors, or into miscPositions. writeData
 * reads those fields in two passes over the container order and finally appends the misc
 * positions, so the static state is rebuilt on every call and must be filled before either pass
 * runs.
 */
package de.norvovex.views.offer;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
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

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Fills the offer print template with the offer header data and the offer positions.
 *
 **/
public class PrintOffer_HOB {
	/**
	 * Container links in print order: the top project first, then each first-tier subproject
	 * directly followed by its own subprojects. Both print passes iterate this vector.
	 */
	protected static Vector containerOrderVector; // DocumentLink of Projects;
	//into one container each. However there is an order in this Vector
	protected static Hashtable namesHashtable; // => <DocumentLink containerdocument,String name >
	/**
	 * Keyed by the project of a line's job or budget; each value collects the offer line documents
	 * in line order. A key may be a project outside the recorded tree, which no pass over
	 * containerOrderVector reaches.
	 */
	protected static Hashtable jobsHashtable; // => <DocumentLink containerdocument,Vector jobs >
	/**
	 * A container is printed in either pass only if it has an entry here, so containers without
	 * any offer line in their subtree are left out.
	 */
	protected static Hashtable amountsHashtable; // => <DocumentLink containerdocument, Value sum >
	/**
	 * Used only as a set through containsKey; the stored "w" is never read.
	 */
	protected static Hashtable firstTier; // => <DocumentLink containerdocument,String w >
	protected static Hashtable secondTier; // => <DocumentLink containerdocument,String w >
	/**
	 * Offer lines that could not be attached to a project container; each one is printed as its
	 * own numbered position after the containers.
	 */
	protected static Vector miscPositions;

	/**
	 * All work is static, so instances carry no state.
	 */
	public PrintOffer_HOB() {
    }

    /**
     * Every collection is replaced first, because structurePositions and both print passes add to
     * them and stale entries from a previous offer would otherwise be printed.
     */
    public static void writeData( TemplateReplacer template, Document invoiceOrOrder ) {
    	containerOrderVector = new Vector();
    	namesHashtable = new Hashtable();
    	jobsHashtable = new Hashtable();
    	// amountsHashtable includes the summed amounts of the containers
    	amountsHashtable = new Hashtable();

    	firstTier = new Hashtable();
    	secondTier = new Hashtable();
    	miscPositions = new Vector();

	    Application application = invoiceOrOrder.getApplication();
	    Projectile projectile = ( Projectile )application.getData( "Projectile" ); // obtain our data

	    Document config = projectile.getCustomization( "Projectile" ); // get the config from the CRM Customize

	    OfferHeader offerUtil = new OfferHeader( invoiceOrOrder);
	    CollectionDocument allLines = offerUtil.getLines(); // get the lines of the offer

	    // Used only when the offer has no project, to move every line into miscPositions.
	    int linesCount = allLines.getDocumentCount();  	// number of positions
	    int precision = 2; // Precision is 2 !



	    Document systemDocument = projectile.getSystemDocument();

	    String newLine = "\\par";

	    // Obtain Currency of Project
	    Document currency = null; // or CurrencyDocument
	    Document projectDocument = null;

	    boolean setCurrency = false;
	    // Every printed amount is multiplied by this rate; it stays 1.0 here, so values are
	    // printed as stored.
	    double amount = 1.0; // rate to Projectile.Currency

	    // get currency only if project is defined
    	if ( !invoiceOrOrder.getValue( "Project" ).isNull() ) {
    		try {
		    	projectDocument = application.getDocument(
		    			invoiceOrOrder.documentLinkValue( "Project" ) );
		    	if ( projectDocument != null
		    		 && projectDocument.hasValue( "Currency" )
		    		 && !projectDocument.getValue( "Currency" ).isNull() ) {

		    		currency = application.getDocument(
		    			projectDocument.documentLinkValue( "Currency" ) );
		    	}
			} catch ( AccessException x ) {
				application.handleException( x );
			} catch ( DatastoreException x ) {
				application.handleException( x );
			}
    	}
    	// setCurrency is true only when the project's currency code differs from the default
    	// currency's code, so an equal code falls back to the default currency document.
    	if ( currency != null
    		 && !currency.stringValue( "Currency" ).equals( projectile.getDefaultCurrency().stringValue( "Currency" ) ) ) {

    		setCurrency = true;
    	}

    	double amountDouble =  invoiceOrOrder.doubleValue( "Amount" );
    	double offerTotalAmount = invoiceOrOrder.doubleValue( "OfferTotal" );

	    // precision and print constant of the currency used for printing
	    int printPrecision = 2;
	    String constant = "";
	    String printConstant = "";
	    // Header amounts use the chosen currency's CurrencyPrecision, while the position rows
	    // further down always format with 2 decimals.
	    if ( !setCurrency ) {
	    	printPrecision = projectile.getDefaultCurrency().intValue( "CurrencyPrecision" );
	    	constant = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
	    	printConstant = constant;
	    }
	    else {
	    	printPrecision = currency.intValue( "CurrencyPrecision" );
	    	constant = currency.stringValue( "PrintConstant" );
	    	printConstant = constant;
	    }
	    constant = printConstant;
	    // With the PrintEuroSymbol option set and a print constant of exactly "EUR", the code is
	    // replaced by an RTF escape sequence; any other currency keeps its print constant.
	    if ( config != null
	    	 && config.hasValue( "PrintEuroSymbol" )
	    	 && config.booleanValue( "PrintEuroSymbol" )
	    	 && printConstant.equals( "EUR" ) ) {

	    	constant = "\\'80";
	    }
	    template.replace( "Waehrung", constant );
	    template.replace( "Nettobetrag", StringUtils.printPrecision(  amountDouble * amount, printPrecision ) );

	    // Mehrwertsteuer-Zeile drucken
	    // Mögliche MWSt
	    Document taxDoc = null;
	    // If the VAT document cannot be loaded, the exception is handled and taxDoc stays null, so
	    // the rate prints as 0.
	    DocumentLink tax = invoiceOrOrder.documentLinkValue( "ValueAddedTax" );
	    try {

			taxDoc = application.getDocument( tax );
		} catch ( AccessException x ) {
			application.handleException( x );
		} catch ( DataNotFoundException x ) {
		    application.handleException( x );
		}
		double taxAmount = 0;
		if ( taxDoc != null ) {
			taxAmount = taxDoc.doubleValue( "TaxAmount" );
		}
	    
	    // Prints the TaxAmount field of the VAT document itself, not the computed surcharge.
	    template.replace( "MwSt", new Value(taxAmount).stringValue() );
	    
	    
	    // Set the VAT-AmountAdded
	    taxAmount = Value.round( offerTotalAmount,printPrecision) - Value.round( amountDouble,printPrecision );

	    template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( taxAmount * amount, printPrecision ) );
	    // Total Amount in project currency
	    template.replace( "Gesamtbetrag", StringUtils.printPrecision( offerTotalAmount * amount, printPrecision)  );

	    //add Dates
	    DateTime dateTime = new DateTime();
    	// Without an OfferDate the placeholder DatumFormatiert is not replaced at all.
    	if ( !invoiceOrOrder.getValue( "OfferDate" ).isNull() ) {
	        dateTime = invoiceOrOrder.dateValue( "OfferDate" );
	        template.replace( "DatumFormatiert", formatDate( dateTime ) );
        }

	    String projektNummer = "";
	    String projektBezeichnung = "";
	    String angebotsNummer = "";
	    String angebotsBezeichnung = "";

	    //add Project Numbers
	    angebotsNummer = invoiceOrOrder.stringValue( "Offer" );
    	if ( !invoiceOrOrder.getValue( "Description" ).isNull() ) {
    		angebotsBezeichnung = invoiceOrOrder.stringValue( "Description" );
		}
        // A second lookup of the same project; here exceptions are swallowed silently and number
        // and description stay empty.
        if ( !invoiceOrOrder.getValue( "Project" ).isNull() ) {
        	try {
	        	Document projectDoc = application.getDocument( invoiceOrOrder.documentLinkValue( "Project" ) );
	        	if ( projectDoc != null ) {
	        		projektNummer = projectDoc.stringValue( "Project" );
	        		projektBezeichnung = projectDoc.stringValue( "Description" );
	        	}
        	}
			catch ( AccessException x ) {
			} catch ( DataNotFoundException x ) {
			}
        }
	    template.replace( "ProjektNummer", projektNummer );
	    template.replace( "ProjektBezeichnung", projektBezeichnung );
	    template.replace( "AngebotsNummer", angebotsNummer );
	    template.replace( "AngebotsBezeichnung", angebotsBezeichnung );

	    //add GueltigBisDatum
	    DateTime gueltigBisDatum = null;
        // GueltigBisFormatiert is replaced only when the offer has a non-null ValidUntilDate.
        if ( invoiceOrOrder.hasValue( "ValidUntilDate" )
             && !invoiceOrOrder.getValue( "ValidUntilDate" ).isNull() ) {

            gueltigBisDatum = invoiceOrOrder.dateValue( "ValidUntilDate" );
        }
	    if ( gueltigBisDatum != null ) {
        	template.replace( "GueltigBisFormatiert", formatDate( gueltigBisDatum ) );
	    }

		// project is null when the offer has no Project or its lookup failed. All lines are then
		// printed as misc positions.
		Document project = projectDocument;

		// OfferedItems
		if ( project != null ) {
	    // Fills containerOrderVector, the tier sets, names, jobs, amounts and miscPositions from
	    // the project tree and the offer lines.
	    structurePositions( project, allLines, application );
		}
		else {
			for ( int i = 0; i < linesCount; i++ ) {
				miscPositions.addElement( allLines.getDocument( i ) );
			}
		}





        DocumentLink topProjectLink = project != null ? new DocumentLink( project ) : null;

		// The top project keeps its summed amount only if some line belongs directly to it;
		// otherwise its entry is dropped, and both passes then skip it.
		if ( topProjectLink != null && !jobsHashtable.containsKey( topProjectLink ) ) {
			amountsHashtable.remove( topProjectLink );
		}
		// zuerst Übersicht
		template.replacePosition( "Positionen", "Position", " " );
		template.replacePosition( "Positionen", "Name", " " );
        template.replacePosition( "Positionen", "Preis", " " );
        // heading1 counts first-tier containers and, later, misc positions; heading2 counts
        // second-tier containers under the current first-tier heading.
        int heading1 = 0;
        int heading2 = 0;
        int siblingHeading1 = 1;

        // Overview pass. For example, top T, first tier A with child A1, and first tier B print T
        // bold and unnumbered, then "1.0 A" and "2.0 B"; second-tier containers are left out of
        // the overview.
        for ( int i = 0; i < containerOrderVector.size(); i++ ) {

			DocumentLink dl = (( DocumentLink )containerOrderVector.elementAt( i ));
			String containerName = (String)namesHashtable.get( dl );

			double containerAmount = 0;
			String number = "";
			String bold = "";

			if ( amountsHashtable.containsKey( dl ) ) {

				if ( amountsHashtable.containsKey( dl ) ) {

					containerAmount = (( Value )amountsHashtable.get( dl ) ).doubleValue();
				}

				// When this comparison of dl with topProjectLink holds, the row is the top
				// project. It is skipped if no line belongs directly to it, and otherwise printed
				// bold without a number.
				if ( new Value( dl ).compareTo( (byte)0, new Value( topProjectLink ) ) ) {
					if ( !jobsHashtable.containsKey( topProjectLink ) ) {
						continue;
					}
					bold = "\\b ";
				}

				if ( firstTier.containsKey( dl ) ) {

					heading1++;
					heading2 = 0;
					number = new Value( heading1 ).stringValue()+"."+new Value( heading2 ).stringValue();
					bold = "\\b ";
				}
				else if ( secondTier.containsKey( dl ) ) {

					// Second-tier containers appear only in the Detail block.
					continue;
				}
				siblingHeading1 = heading1;

				template.replacePosition( "Positionen", "Position", bold+number );
				template.replacePosition( "Positionen", "Name", bold+containerName );
				// Container totals here include the amounts of all lines in their subtree, as
				// summed by structurePositions.
				template.replacePosition( "Positionen", "Preis", bold+StringUtils.printPrecision( containerAmount, 2 ) );
			}
        }
		//wieder von vorn
        heading1 = 0;
        heading2 = 0;
        siblingHeading1 = 1;

        String fontSize = "18";
        // Detail pass over the same order. Each heading is preceded by a blank spacer row, and a
        // container's own lines follow its heading.
        for ( int i = 0; i < containerOrderVector.size(); i++ ) {

			DocumentLink dl = (( DocumentLink )containerOrderVector.elementAt( i ));
			String containerName = (String)namesHashtable.get( dl );

			double containerAmount = 0;
			String number = "";
			String bold = "";
			fontSize = "18";

			if ( amountsHashtable.containsKey( dl ) ) {
			// Stays empty when no line belongs directly to this container, so only its heading row
			// is printed.
			Vector innerVector = new Vector();

				if ( jobsHashtable.containsKey( dl ) ) {

					innerVector = (Vector)jobsHashtable.get( dl );
				}
				if ( amountsHashtable.containsKey( dl ) ) {

					containerAmount = (( Value )amountsHashtable.get( dl ) ).doubleValue();
				}
				if ( new Value( dl ).compareTo( (byte)0, new Value( topProjectLink ) ) ) {
					if ( !jobsHashtable.containsKey( topProjectLink ) ) {
						continue;
					}
					bold = "\\b ";

					fontSize = "22";
					template.replacePosition( "Detail", "Position", " " );
					template.replacePosition( "Detail", "Name", " " );
					template.replacePosition( "Detail", "Font", "22" );
					template.replacePosition( "Detail", "Stunden", " " );
					template.replacePosition( "Detail", "PreisEinheit", " " );
					template.replacePosition( "Detail", "Preis", " " );
				}
				if ( firstTier.containsKey( dl ) ) {

					heading1++;
					heading2 = 0;
					number = new Value( heading1 ).stringValue()+"."+new Value( heading2 ).stringValue();
					bold = "\\b ";

					fontSize = "22";
					template.replacePosition( "Detail", "Position", " " );
					template.replacePosition( "Detail", "Name", " " );
					template.replacePosition( "Detail", "Font", "22" );
					template.replacePosition( "Detail", "Stunden", " " );
					template.replacePosition( "Detail", "PreisEinheit", " " );
					template.replacePosition( "Detail", "Preis", " " );
				}
				else if ( secondTier.containsKey( dl ) ) {

					// A second-tier number continues the current first-tier number, e.g. the
					// second child of heading 1 prints as "1.2" with font 18.
					heading2++;
					number = new Value( heading1 ).stringValue()+"."+new Value( heading2 ).stringValue();
					bold = "\\b ";

					fontSize = "18";
					template.replacePosition( "Detail", "Position", " " );
					template.replacePosition( "Detail", "Name", " " );
					template.replacePosition( "Detail", "Font", "22" );
					template.replacePosition( "Detail", "Stunden", " " );
					template.replacePosition( "Detail", "PreisEinheit", " " );
					template.replacePosition( "Detail", "Preis", " " );
				}
				siblingHeading1 = heading1;

				template.replacePosition( "Detail", "Position", bold+number );
				template.replacePosition( "Detail", "Name", bold+containerName );
				template.replacePosition( "Detail", "Font", fontSize );
				template.replacePosition( "Detail", "Stunden", " " );
				template.replacePosition( "Detail", "PreisEinheit", " " );
				template.replacePosition( "Detail", "Preis", bold+StringUtils.printPrecision( containerAmount, 2 ) );

	            // now add jobs

	            for ( int jobInt = 0; jobInt < innerVector.size(); jobInt++ ) {
	            	Document doc = (Document) innerVector.elementAt( jobInt );
	            	String jobName = doc.stringValue( "Description" );



					double stunden = 0;
					double preis = 0;
					double preisJeEinheit = 0;

					// Missing Hours or AmountExternal count as 0, which blanks the matching
					// columns below.
					if ( !doc.getValue( "Hours" ).isNull() ) {
						stunden = doc.doubleValue( "Hours" );
					}

					if ( !doc.getValue( "AmountExternal" ).isNull() ) {
						preis = doc.doubleValue( "AmountExternal" );
					}

					String unit = "h";
					Document itemDoc = null;
					double sellingPrice = 0;
					// Unit and selling price come only from a Budget source's Item; otherwise the
					// unit stays "h". A budget without an Item forces hours to 0, so neither hours
					// nor a derived unit price are printed.
					if ( !doc.getValue( "Source" ).isNull() ) {

						DocumentLink sourceLink = doc.documentLinkValue( "Source" );
						sourceLink.setAccessControl( false );
						if ( sourceLink.getType().equals( "Budget" ) ) {

							Document budget = null;
							try {
								budget = application.getDocument(
									sourceLink );
							} catch ( DataNotFoundException x ) {
								application.handleException( x );
							}
							catch ( AccessException x ) {
								application.handleException( x );
							}
							if ( budget != null ) {

								if ( !budget.getValue( "Item" ).isNull() ) {

									DocumentLink itemLink = budget.documentLinkValue( "Item" );
									itemLink.setAccessControl( false );
									try {
										itemDoc = application.getDocument( itemLink );
									} catch ( DataNotFoundException x ) {
										application.handleException( x );
									}
									catch ( AccessException x ) {
										application.handleException( x );
									}
									if ( itemDoc != null ) {

										if ( !itemDoc.getValue( "Unit" ).isNull() ) {

											unit = itemDoc.stringValue( "Unit" );
										}
										if ( !itemDoc.getValue( "SellingPrice" ).isNull() ) {

											sellingPrice = itemDoc.doubleValue( "SellingPrice" );
										}
									}
								}
								else {
									stunden = 0;
								}
							}
						}
					}

					// With hours the unit price is derived, e.g. 800 over 10 hours prints
					// "80.00/h". Without hours it falls back to a positive item selling price, and
					// otherwise the column is left blank.
					if ( stunden > 0 ) {

						preisJeEinheit = preis / stunden;
					}
					else if ( itemDoc != null
						 && sellingPrice > 0 )
					{
						preisJeEinheit = sellingPrice;
					}
					template.replacePosition( "Detail", "Position", " " );
					template.replacePosition( "Detail", "Name", ":: "+jobName );
					template.replacePosition( "Detail", "Font", "18" );
					// Hours are printed with one decimal followed by the unit.
					if ( stunden > 0 ) {
						template.replacePosition( "Detail", "Stunden", StringUtils.printPrecision( stunden, 1 )+" "+unit );
					}
					else template.replacePosition( "Detail", "Stunden", " " );
					if ( preisJeEinheit > 0 ) {
						template.replacePosition( "Detail", "PreisEinheit",
                        		StringUtils.printPrecision( preisJeEinheit, 2 )+"/"+unit );
					}
					else template.replacePosition( "Detail", "PreisEinheit", " " );

					if ( preis > 0 ) {

						template.replacePosition( "Detail", "Preis",
                       		StringUtils.printPrecision( preis, 2 ) );
					}
					else template.replacePosition( "Detail", "Preis", " " );

	            }
			}
		} // Ende Jobs

		// Misc positions continue the first-tier numbering after the last printed container
		// heading. With two first-tier headings, the first misc line becomes "3.0".
		for ( int i = 0; i < miscPositions.size(); i++ ) {
			// add detail
			template.replacePosition( "Detail", "Position", " " );
			template.replacePosition( "Detail", "Font", "18" );
			template.replacePosition( "Detail", "Name", " " );
			template.replacePosition( "Detail", "Stunden", " " );
			template.replacePosition( "Detail", "PreisEinheit", " " );
			template.replacePosition( "Detail", "Preis", " " );

			// add position
			Document doc = (Document) miscPositions.elementAt( i );
			String rowName = doc.stringValue( "Description" );
			double rowAmount = doc.doubleValue( "AmountExternal" );

			heading1 = heading1+1; // Positionen fortlaufend einfach durchzählen

			template.replacePosition( "Positionen", "Position", "\\b "+heading1+".0" );
			template.replacePosition( "Positionen", "Name", "\\b "+rowName );
			template.replacePosition( "Positionen", "Preis", "\\b "+StringUtils.printPrecision( rowAmount, 2 ) );


			template.replacePosition( "Detail", "Position", "\\b "+heading1+".0" );
			template.replacePosition( "Detail", "Font", "22" );
			template.replacePosition( "Detail", "Name", "\\b "+rowName );
			template.replacePosition( "Detail", "Stunden", " " );
			template.replacePosition( "Detail", "PreisEinheit", " " );
			template.replacePosition( "Detail", "Preis", "\\b "+StringUtils.printPrecision( rowAmount, 2 ) );

			// Misc - Rows
			template.replacePosition( "Detail", "Position", " " );
			template.replacePosition( "Detail", "Name", rowName );
			template.replacePosition( "Detail", "Font", "18" );
			Document itemDoc = null;
			// Misc rows default to the unit "Stk.", which is replaced only when the Source is an
			// Item document that has a Unit.
			String unit = "Stk.";
			if ( !doc.getValue( "Source" ).isNull() ) {
				DocumentLink sourceLink = doc.documentLinkValue( "Source" );
				if ( sourceLink.getType().equals( "Item" ) ) {
					try {
						sourceLink.setAccessControl( false );
						itemDoc = application.getDocument( sourceLink );
					} catch ( DataNotFoundException x ) {
						application.handleException( x );
					} catch ( AccessException x ) {
						application.handleException( x );
					}
				}
			}
			if ( itemDoc != null
				 && !itemDoc.getValue( "Unit" ).isNull() )
			{
				unit = itemDoc.stringValue( "Unit" );
			}

			double stunde = doc.doubleValue( "Hours" );

			if ( stunde > 0 ) {
				template.replacePosition( "Detail", "Stunden",
             		StringUtils.printPrecision( stunde, 1 )+" "+unit );
			}
			else template.replacePosition( "Detail", "Stunden", " " );
			// without hours the item's selling price is printed as unit price
			if ( stunde <= 0 ) {

				if ( itemDoc == null || itemDoc.getValue( "SellingPrice" ).isNull() ) {
					template.replacePosition( "Detail", "PreisEinheit", " " );
				}
				if ( itemDoc != null ) {

					double preisJeEinheit = 0;
					if ( !itemDoc.getValue( "SellingPrice" ).isNull() ) {

						preisJeEinheit = itemDoc.doubleValue( "SellingPrice" );
						template.replacePosition( "Detail", "PreisEinheit", StringUtils.printPrecision( preisJeEinheit, 2 )+"/"+unit );
					}
				}
			}
			else {

				// With hours, the unit price is the row amount divided by the hours; stunde is
				// positive in this branch, so the division is defined.
				double preisJeEinheit = rowAmount / stunde;
				template.replacePosition( "Detail", "PreisEinheit", StringUtils.printPrecision( preisJeEinheit, 2 )+"/"+unit );
			}

			// Rows with zero or negative amounts leave the price column blank.
			if ( rowAmount > 0 ) {

				template.replacePosition( "Detail", "Preis", StringUtils.printPrecision( rowAmount, 2 ) );
			}
			else
				template.replacePosition( "Detail", "Preis", " " );

		}

	}

	/**
	 * Requires the static collections to have been freshly created by writeData; every container
	 * and line it sees is added to them.
	 */
	private static void structurePositions(Document document, CollectionDocument lines, Application application ) {

		// The top project is always the first container; its amount entry is created only through
		// lines below.
		DocumentLink topProjectLink = new DocumentLink( document );
		topProjectLink.setAccessControl( false );
		containerOrderVector.addElement( topProjectLink );
		namesHashtable.put( topProjectLink, document.stringValue( "Description" ) );

		// FrontTier
		Collection projects = new Collection();
		projects = document.collectionValue( "Subprojects" );

		// Each first-tier link is recorded in order and in firstTier even when its document fails
		// to load. A DataNotFoundException is ignored, and that subproject's own subprojects are
		// then not visited.
		for ( int y = 0; y < projects.size(); y++ ) {

			DocumentLink doi = projects.get(y).documentLinkValue();
			doi.setAccessControl( false );
			containerOrderVector.addElement( doi );
			firstTier.put( doi, "w" );

			Document sub = null;
			try {
				sub = application.getDocument( doi );
			} catch ( DataNotFoundException x ) {
			} catch( DatastoreException x ) {
				application.handleException( x );
			} catch( AccessException x ) {
				application.handleException( x );
			}
			if ( sub != null ) {

				namesHashtable.put( doi, sub.stringValue( "Description" ) );

				// SecondTier

				Collection projectsSecondTier = new Collection();
				projectsSecondTier = sub.collectionValue( "Subprojects" );

				// Second-tier links are appended right after their parent, giving the depth-first
				// order that the heading numbering depends on.
				for ( int y2 = 0; y2 < projectsSecondTier.size(); y2++ ) {

					DocumentLink doi2 = projectsSecondTier.get(y2).documentLinkValue();
					doi2.setAccessControl( false );
					containerOrderVector.addElement( doi2 );
					secondTier.put( doi2, "w" );

					Document sub2 = null;
					try {
						sub2 = application.getDocument( doi2 );
					} catch ( DataNotFoundException x ) {
					} catch( DatastoreException x ) {
						application.handleException( x );
					} catch( AccessException x ) {
						application.handleException( x );
					}
					if ( sub2 != null ) {

						namesHashtable.put( doi2, sub2.stringValue( "Description" ) );
					}
				}
			}
		}

		// OfferLines
		for ( int i = 0; i < lines.getDocumentCount(); ++i ) {

			Document doc = lines.getDocument( i );

			// first check, if originating job exists
			Document budget = null;
			try {
				// The Source may be a Job, a Budget or another document. A line whose Source
				// cannot be loaded becomes a misc position.
				DocumentLink budgetLink = doc.getValue( "Source" ).documentLinkValue();
				if ( budgetLink != null ) {

					budgetLink.setAccessControl( false );
					budget = application.getDocument( budgetLink );
				}
			} catch ( DataNotFoundException x ) {
			} catch( DatastoreException x ) {
				application.handleException( x );
			} catch (AccessException x) {
				application.handleException( x );
			}
			if ( budget != null ) {

				// lines whose source is neither a job nor a budget become misc positions

				Document job = null;
				// Only Job and Budget sources are attached to a project, through their Project
				// field; every other type becomes a misc position.
				if ( budget.getType().equals( "Job" )
					 || budget.getType().equals( "Budget" ) )
				{
					if ( !budget.getValue( "Project" ).isNull() ) {
						try {
							DocumentLink jobLink = budget.getValue( "Project" ).documentLinkValue();
							if ( jobLink != null ) {

								jobLink.setAccessControl( false );
								job = application.getDocument( jobLink );
							}

							if ( job != null ) {

								// The line amount is added directly only when the project is a
								// recorded container; the line itself is always added to that
								// project's job list.
								if ( namesHashtable.containsKey( jobLink ) ) {
								// check, if key in amountHashtable
									if ( !amountsHashtable.containsKey( jobLink ) ) {
										// The first amount is stored as the line's own Value;
										// later lines replace it with a new Value holding the sum.
										amountsHashtable.put( jobLink, doc.getValue( "AmountExternal" ) );
									}
									else {
										Value amountVal = ( Value )amountsHashtable.get( jobLink );
										double amount = amountVal.doubleValue();
										amount = amount+doc.doubleValue( "AmountExternal" );
										amountsHashtable.put( jobLink, new Value( amount ) );
									}
								}

								// check, if key in jobsVector
								if ( !jobsHashtable.containsKey( jobLink ) ) {

									Vector jobDocs = new Vector();
									jobDocs.addElement( doc );
									jobsHashtable.put( jobLink, jobDocs );
								}
								else {
									Vector jobDocs = (Vector)jobsHashtable.get( jobLink );
									jobDocs.addElement( doc );
									jobsHashtable.put( jobLink, jobDocs );
								}
								// add Amount to projects in hierarchy, go deep

								Document projectDoc = job;
								Projectile projectile = ( Projectile )application.getData( "Projectile" );
									// via project so we can get parent, etc.
								Project proj = projectile.createProject( projectDoc );

								// Walks up the parents until none is left and adds the line amount
								// to each ancestor. For example, a line of 500 on A1 under A under
								// T adds 500 to A1, A and T.
								while ( proj.getParent() != null ) {

									projectDoc = proj.getParent( false );
									proj = projectile.createProject( projectDoc );
									DocumentLink linkDi = new DocumentLink( projectDoc );
									linkDi.setAccessControl( false );
									if ( !amountsHashtable.containsKey( linkDi ) ) {

										amountsHashtable.put( linkDi, doc.getValue( "AmountExternal" ) );
									}
									else {
										Value amountVal = ( Value )amountsHashtable.get( linkDi );
										double amount = amountVal.doubleValue();
										amount = amount+doc.doubleValue( "AmountExternal" );
										amountsHashtable.put( linkDi, new Value( amount ) );
									}
								}
							}
						} catch ( DataNotFoundException x ) {
							// A job that cannot be found turns the line into a misc position. If
							// the failure happens after the job was loaded, the line keeps
							// whatever it has already been added to.
							if ( job == null ) {
								miscPositions.addElement( doc );
							}
						}
						catch( DatastoreException x ) {
							application.handleException( x );
						} catch( AccessException x ) {
							application.handleException( x );
						}
					}
					else {
						// A budget or job without a Project cannot be attached, so the line is
						// printed on its own.
						miscPositions.addElement( doc );
					}
				}
				else {
					miscPositions.addElement( doc );
				}
			}
			else {
				miscPositions.addElement( doc );
			}
		}
	}

	/**
	 * Formats a date as day, German month name and year. For example, day 5 in month index 2 gives
	 * "5. März " followed by the year.
	 */
	private static String formatDate( DateTime rawDate ) {

		String formatedDate = "";
		// Works on a copy built from rawDate, so reading fields never touches the caller's object.
		DateTime dateTime = new DateTime( rawDate );
		String day = new Value(dateTime.get( Calendar.DATE )).toString();
		String year = new Value(dateTime.get( Calendar.YEAR )).toString();
		String month = "";
		// Calendar.MONTH is zero-based, so 0 maps to Januar and 11 to Dezember.
		int monthInteger = dateTime.get( Calendar.MONTH );
		if ( monthInteger == 0 ) month = "Januar";
		else if ( monthInteger == 1 ) month = "Februar";
		else if ( monthInteger == 2 ) month = "März";
		else if ( monthInteger == 3 ) month = "April";
		else if ( monthInteger == 4 ) month = "Mai";
		else if ( monthInteger == 5 ) month = "Juni";
		else if ( monthInteger == 6 ) month = "Juli";
		else if ( monthInteger == 7 ) month = "August";
		else if ( monthInteger == 8 ) month = "September";
		else if ( monthInteger == 9 ) month = "Oktober";
		else if ( monthInteger == 10 ) month = "November";
		else if ( monthInteger == 11 ) month = "Dezember";
		formatedDate = day+". "+month+" "+year;
		return formatedDate;
	}
}
