/*
 * Books the lines of an incoming invoice into a monthly semicolon-separated CSV file, one row per
 * invoice line. bookInvoice loads each linked line document and, by invoice status, passes it to
 * writeTransaction as a normal or a counter booking. writeTransaction resolves the export
 * directory, the tax-key settings, the supplier, its country and the line's VAT category, then
 * appends one quoted row, writing the header first when the file is new. The static key fields are
 * shared by every call, and values read from the "Agenda" customization replace them and stay in
 * effect for later calls. Datastore, access and I/O exceptions are passed to
 * application.handleException instead of being thrown.
 */
package de.norvovex.modules.agenda;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

/**
 * Has only static members, so the key fields below act as process-wide settings whose defaults
 * writeTransaction may overwrite.
 */
public class ForeignInvoiceUtil
{

    /** Feheltest */
    protected static String FEHL = "0";

    /** Voller Vorsteuerabzug */
    protected static String VORSTKONTO_VOLL = "1575";

    /** Halber Vorsteuerabzug */
    protected static String VORSTKONTO_HALB = "1571";

    /** Erlös­konto */
    protected static String ERLOES = "8400";

    /** Anzahlungskonto */
    protected static String ABSCHLAG = "1717";

    /** Erlöskonto Ausland */
    protected static String AUSLAND = "8125";

    /* USt-Schluessel - Umsatzsteuer-ID fuer DATEV */
    /**
     * Umsatzsteuer nicht abefuehrt
     */
    protected static String UMST_FREI = "1";

    /**
     * Umsatzsteuer halb abgeführt
     */
    protected static String UMST_HALB = "2";

    /**
     * Umsatzsteuer voll abgeführt
     */
    protected static String UMST_VOLL = "3";

    /**
     * Vorsteuer halb abgeführt
     */
    protected static String VORST_HALB = "8";

    /**
     * Vorsteuer voll abgeführt
     */
    protected static String VORST_VOLL = "9";
    
    
    /** Buchungsart: normale Buchung */
    protected static final String NORMAL = "normal";
    /** Buchungsart: Gegen­buchung/Storno­buchung */
    protected static final String GEGEN = "gegen";
    /** Buchungsart: Umbuchung */
    protected static final String UMBUCH = "umbuch";
    
    
    /**
     * Bucht alle Positionen einer Eingangsrechnung.
     * Abgerechnete Rechnungen werden normal gebucht,
     * stornierte Rechnungen gegengebucht.
     * @param foreignInvoice Eingangsrechnung
     */
    public static void bookInvoice( Document foreignInvoice ) {
        Application application = foreignInvoice.getApplication();
        Projectile projectile = (Projectile) application.getData("Projectile");

        // Stays null when the invoice has no ForeignInvoiceLines value, so nothing is booked.
        Collection forInvoiceLines = null;
        if( foreignInvoice.getValue( "ForeignInvoiceLines" ) != null && ! foreignInvoice.getValue( "ForeignInvoiceLines" ).isNull() ) {
            forInvoiceLines = foreignInvoice.collectionValue( "ForeignInvoiceLines" );
        }
        // An empty default keeps the equals checks below from failing on a missing status; any
        // status other than "Billed" or "Cancelled" books nothing.
        String status = "";
        if( foreignInvoice.getValue( "InvoiceStatus" ) != null && ! foreignInvoice.getValue( "InvoiceStatus" ).isNull() ) {
            status = foreignInvoice.stringValue( "InvoiceStatus" );
        }

        if( forInvoiceLines != null )    {
            // Lines are booked in collection order, each appending its own row to the same monthly
            // file.
            for( int lineIndex = 0; lineIndex< forInvoiceLines.size(); lineIndex++ ) {
                Value lineValue = forInvoiceLines.get( lineIndex );
                DocumentLink link = lineValue.documentLinkValue();
                // Access control is switched off on the link before loading, as for every link
                // loaded in this class.
                link.setAccessControl( false );

                Document forInvoiceLineDoc = null;
                try {
                    forInvoiceLineDoc = application.getDocument( link );
                } catch (DatastoreException ex) {
                    // A failed load leaves forInvoiceLineDoc null, so this line is skipped and the
                    // loop goes on with the next one.
                    application.handleException( ex );
                } catch (AccessException ex) {
                    application.handleException( ex );
                }


                if(forInvoiceLineDoc != null)   {
                    // buchen
                    if(status.equals("Billed"))  {
                       // buchen
                       writeTransaction(foreignInvoice, forInvoiceLineDoc, ForeignInvoiceUtil.NORMAL);
                    }
                    // cancelled
                    else if(status.equals("Cancelled"))    {
                        // gegenbuchen
                       writeTransaction(foreignInvoice, forInvoiceLineDoc, ForeignInvoiceUtil.GEGEN);
                    }
                }                
            }
        }



    }

    /** Schreibt eine Buchungszeile für eine Rechnungsposition in die
     * monatliche CSV-Exportdatei.
     * @param foreignInvoice Eingangsrechnung
     * @param forInvoiceLine Rechnungsposition
     * @param transactionType Buchungsart, bei GEGEN wird mit negativem Vorzeichen gebucht
     */
    public static void writeTransaction( Document foreignInvoice, Document forInvoiceLine , String transactionType ) {
        Application application = forInvoiceLine.getApplication();
        Projectile projectile = (Projectile) application.getData("Projectile");

        
        /**
         * ermittle rechnungs-id
         */
        String identifierRec = forInvoiceLine.documentLinkValue("Invoice").getKey(0);
        
        /**
         * Pfad schreiben
         */
        String pathName = projectile.getSystemDocument().stringValue( "InvoicePath" );
        
        // Exportverzeichnis aus der Konfiguration
        Document config = projectile.getCustomization( "Agenda" );
        // The configured ExportDirectory takes precedence over the system document's InvoicePath.
        if(config != null && config.hasValue( "ExportDirectory" )) {
            pathName = config.stringValue("ExportDirectory");
        }


        // Each key present in the customization overwrites the static field, so a value stays in
        // force for later calls even if a later configuration no longer has that key.
        if( config != null && config.hasValue( "ERLOES" ) )                         ERLOES = config.stringValue  ("ERLOES");
        if( config != null && config.hasValue( "ANZAHLUNG" ) )                      ABSCHLAG = config.stringValue  ("ANZAHLUNG");
        if( config != null && config.hasValue( "AUSLAND" ) )                        AUSLAND = config.stringValue  ("AUSLAND");
        if( config != null && config.hasValue( "VORSTEUER_HALB" ) )                 VORSTKONTO_HALB = config.stringValue  ("VORSTEUER_HALB");
        if( config != null && config.hasValue( "VORSTEUER_VOLL" ) )                 VORSTKONTO_VOLL = config.stringValue  ("VORSTEUER_VOLL");  
        if( config != null && config.hasValue( "UMST_FREI" ) )                      UMST_FREI = config.stringValue  ("UMST_FREI");
        if( config != null && config.hasValue( "UMST_HALB" ) )                      UMST_HALB = config.stringValue  ("UMST_HALB");
        if( config != null && config.hasValue( "UMST_VOLL" ) )                      UMST_VOLL = config.stringValue  ("UMST_VOLL");
        if( config != null && config.hasValue( "VORST_HALB" ) )                     VORST_HALB = config.stringValue  ("VORST_HALB");
        if( config != null && config.hasValue( "VORST_VOLL" ) )                     VORST_VOLL = config.stringValue  ("VORST_VOLL");        
        if( config != null && config.hasValue( "FEHL" ) )                             FEHL = config.stringValue  ("FEHL");   
        
        
        /**
         * Datum formatieren
         */
        DateTime now = new DateTime();
        // MMYY names one file per month: month 11 with year digits 07 gives Buchung_1107.csv, and
        // all bookings of that month append to it.
        String monatJahr = formatDate(now,"MMYY");
        
        /**
         * Dateinmae setzen
         */
        String fileName = new StringBuffer()
        .append(pathName)
        .append(File.separator)
        .append("Buchung_")  
        .append(monatJahr)
        .append(".csv")
        .toString();
        
        /**
         * Verzeichnis anlegen
         */
        new File(pathName).mkdirs();
        
        // Used when there is no supplier or it has no Country value, which selects the domestic
        // tax-key branch below.
        String invoiceCountry = "Germany";
        /**
         * Ermittel Country
         */
        String country = getCountry(foreignInvoice);
        if( country != null ) {
            invoiceCountry = country;
        }
        
        /**
         * Ermittle Vat-Category
         */
        String vatCategory = "";
        // vatCategory stays empty when the line has no ValueAddedTax link or the link cannot be
        // loaded, and that leads to the FEHL key.
        if( forInvoiceLine.getValue("ValueAddedTax") != null && ! forInvoiceLine.getValue("ValueAddedTax").isNull() ) {
            Value vatValue = forInvoiceLine.getValue("ValueAddedTax");
            Document vatDoc = null;
            try {
                DocumentLink link = vatValue.documentLinkValue();
                link.setAccessControl( false );
                vatDoc = application.getDocument( link );
            } catch (DatastoreException ex) {
                application.handleException( ex );
            } catch (AccessException ex) {
                application.handleException( ex );
            }
            if( vatDoc != null ) {
                vatCategory = vatDoc.stringValue("ValueAddedTax").trim();
            }
        }
        
        
        // Only a GEGEN booking changes this to "-"; it is written directly in front of the
        // formatted amount.
        String vorzeichen = "+";
        double total = 0;
        /**
         * UMSATZ            4000,00  /DM
         */
        String umsatz = "";
        /**
         * SU-GEGENKONTO 
         */
        String gegenkonto = "";
        /**
         * BELEG1 
         */
        String beleg1 = "0";
        /**
         * BELEG2 
         */
        String beleg2 = "0";
         /**
         * DATUM 
         */
        String datum = "";
        /**
         * KONTO 
         */
        String konto = "";
        /**
         * KST1 
         */
        String kostenstelle1 = "";
        /**
         * KST2 
         */
        String kostenstelle2 = "";
        /**
         * SKONTO 
         */
        String skonto = "0,00";
         /**
         * BUCHUNGSTEXT 
         */
        String buchungstext = "";
         /**
         * UMSATZSTEUER-ID
         */
        String umsatzsteuerschluessel = "";
         /**
         * BERICHTIGUNGSSCHLÜSSEL
         */
        String berichtigungsschluessel = "";
        
        /**
         * Betrag ermitteln
         */
        if( forInvoiceLine.getValue( "AmountExternal" ) != null && ! forInvoiceLine.getValue( "AmountExternal" ).isNull() ) {
            // Without AmountExternal the amount field stays empty and the row carries only the
            // sign, e.g. "+".
            total = forInvoiceLine.doubleValue( "AmountExternal" );
            umsatz = StringUtils.printPrecision( total,2 );
        }
        
        /**
         * Konto ermitteln i.S.v. ContactNumber aus Lieferant
         */
        Document supplierDoc = null;
        supplierDoc = getSupplier(foreignInvoice);
        if( supplierDoc != null ) {
            // Quotes are doubled because every field is wrapped in double quotes: a value a"b
            // becomes a""b.
            konto = StringUtils.replace( supplierDoc.stringValue( "ContactNumber" ), "\"", "\"\"" );
        }
        
        /**
         * Position fuer den Beleg 1
         */
        beleg1 = forInvoiceLine.stringValue( "Position" );
        
        /**
         * Datum
         */
        datum = formatDate(now,"TTMM");
        /**
         * Die Gegenkontonnummer aus Cost ermitteln
         */
        if( forInvoiceLine.getValue( "Cost" ) != null && ! forInvoiceLine.getValue( "Cost" ).isNull() ) {
            // The first key of the Cost link serves as the contra account, escaped the same way.
            String caption = forInvoiceLine.documentLinkValue( "Cost" ).getKey( 0 );
            gegenkonto = caption.replace( "\"", "\"\"" );
        }
        
        /**
         * Tax-Category ermitteln
         */
        
        if( invoiceCountry.equals("Germany") ) {
	        // For German suppliers Full maps to VORST_VOLL and Partial to VORST_HALB; any other
	        // category, including an empty one, gets FEHL.
	        if( vatCategory.equals("Full") ) {
	        	umsatzsteuerschluessel = VORST_VOLL;
	        }
	        else if( vatCategory.equals("Partial") ) {
	        	umsatzsteuerschluessel = VORST_HALB;
	        }
	        else {
	        	umsatzsteuerschluessel = FEHL;
	        }
        }
        else {
	        // For foreign suppliers only "Free" has a key: a supplier in Austria with category
	        // Free gets UMST_FREI ("1" unless configured otherwise), and everything else gets
	        // FEHL.
	        if( vatCategory.equals("Free") ) {
	        	umsatzsteuerschluessel = UMST_FREI;
	        }
	        else {
	        	umsatzsteuerschluessel =FEHL;
	        }
        }
        
        /**
         * Buchungstext
         */
        
        if( forInvoiceLine.getValue( "Description" ) != null && ! forInvoiceLine.getValue( "Description" ).isNull() ) {
            buchungstext = forInvoiceLine.stringValue( "Description" ).replace( "\"", "\"\"" );
        }
        
        /**
         * Gegenbuchung
         */
        if(transactionType.equals(ForeignInvoiceUtil.GEGEN)){
        	// Any transactionType other than GEGEN, including UMBUCH, is written with "+".
        	vorzeichen = "-";
        }

        /**
         * Die Datei...
         */
        if(fileName!=null)    {
    		try {
    		    File transaction = new File(fileName);
    		    // Existence must be checked before the FileWriter is opened, because opening in
    		    // append mode creates the file and the header would then never be written.
    		    boolean transactionExists = false;
    		    if (transaction.exists()) {
    		        transactionExists = true;
    		    }
    		    
    		    // The true flag appends, so earlier rows of the month are kept; only this
    		    // constructor can throw the IOException caught below, since PrintWriter does not
    		    // throw on write errors.
    		    PrintWriter csvFile = new PrintWriter(new FileWriter(fileName, true));
    		    
    		    // The header names twelve columns, matching the twelve quoted fields of each row.
    		    if(!transactionExists)  {
    		        /**
    		         * Kopf
    		         */
    		        csvFile.println("\"UMSATZ IN DM\";\"SU-GKTO\";\"BELEG1\";\"BELEG2\";\"DATUM\";\"KONTO\";\"KST1\";\"KST2\";\"SKONTO\";\"BUCHUNGSTEXT\";\"UMSATZSTEUER-ID\";\"PROZ\"");
    		    } 
    		    /**
    		     * Zeile...
    		     */
    		    String line = new StringBuffer()
		    	.append("\"")
		    	.append(vorzeichen)
    		    .append(umsatz)
    		    .append("\";\"")
    		    .append(gegenkonto)
    		    .append("\";\"")
    		    .append(beleg1)
    		    .append("\";\"")
    		    .append(beleg2)
    		    .append("\";\"")
    		    .append(datum)
    		    .append("\";\"")
    		    .append(konto)
    		    .append("\";\"")
    		    .append(kostenstelle1)
    		    .append("\";\"")
    		    .append(kostenstelle2)
    		    .append("\";\"")
    		    .append(skonto)
    		    .append("\";\"")
    		    .append(buchungstext)
    		    .append("\";\"")
    		    .append(umsatzsteuerschluessel)
    		    .append("\";\"")
    		    .append(berichtigungsschluessel)
    		    .append("\"")
    		    .toString();

    		    // Fields are joined in header order; beleg2, the cost centres, skonto and the last
    		    // field are fixed values in this method.
    		    csvFile.println(line);
    		    
    		    // Closing flushes the buffered row to disk; without it the appended line may not
    		    // reach the file.
    		    csvFile.close();
    		    
    		    
    		} catch (IOException ex) {
    			// If the directory could not be created or the file cannot be opened, the row is
    			// not written and only the exception handler sees the error.
    			application.handleException( ex );
    		}
    	}
        
    }
    
    
    /**
     * Hilfsmethode zur Formatierung des Datums.
     * MMYY = Format: Monat und Jahr 
     * TTMM = Format: Tag und Monat (auch Vorgabe)
     */	
	protected static String formatDate( DateTime date, String mode )
	{
 		String day = "";
 		String month = "";
 		String year = "";
 		
 		int dayInt = date.get(Calendar.DATE);
 		// Calendar.MONTH is zero-based, so adding 1 gives the month from 1 to 12.
 		int monthInt = date.get(Calendar.MONTH) + 1;
 		int yearInt = date.get(Calendar.YEAR);

 		// Day and month are padded to two digits: day 5 becomes "05", day 12 stays "12".
 		if (dayInt < 10)
 				day = new StringBuffer().append("0")
 					    .append( new Value(dayInt).stringValue() ).toString();
 		else	day = new Value(dayInt).stringValue();
 		
 		if (monthInt < 10)
 				month = new StringBuffer().append("0")
						.append( new Value(monthInt).stringValue() ).toString();
 		else 	month = new Value(monthInt).stringValue();

 		year = new Value(yearInt).stringValue();

 		// Dropping the first two characters keeps the last two digits of a four-digit year.
 		year = year.substring(2);
 		
 		// With day 5 and month 3, TTMM gives "0503"; MMYY gives "03" followed by the two year
 		// digits; any other mode falls back to TTMM.
 		if (mode.equals("TTMM")) 
 			return new StringBuffer().append(day).append(month).toString();
 		else if (mode.equals("MMYY")) 
 			return new StringBuffer().append(month).append(year).toString();
 		else
 			return new StringBuffer().append(day).append(month).toString();
 		
	}
    
   /**
    * ermittelt Supplier und gibt dieses zurück
    */ 
   protected static Document getSupplier( Document foreignInvoice ) {
       Application application = foreignInvoice.getApplication();
       /**
        * Ermittel den Anbieter
        */
       Document supplierDoc = null;
       // Returns null when the invoice has no Supplier value or loading it fails, and callers must
       // check for that.
       if( foreignInvoice.getValue("Supplier") != null && ! foreignInvoice.getValue("Supplier").isNull() ) {
          Value supplierValue = foreignInvoice.getValue("Supplier");
          try {
             DocumentLink link = supplierValue.documentLinkValue();
             link.setAccessControl( false );
             supplierDoc = application.getDocument( link );
          } catch (DatastoreException ex) {
             application.handleException( ex );
          } catch (AccessException ex) {
             application.handleException( ex );
          }
       }
       return supplierDoc;
   }
   
   /**
    * ermittelt das Land des Supplier
    */ 
   protected static String getCountry( Document foreignInvoice ) {
      // Stays null unless a supplier is loaded and has a non-null Country, and writeTransaction
      // then keeps its "Germany" default.
      String land = null;
      
      Application application = foreignInvoice.getApplication();
      Value country = null;
      
      /**
       * Ermittel den Anbieter
       */
      Document supplierDoc = null;
      // Resolves the supplier itself, in the same way as getSupplier, rather than calling it.
      if( foreignInvoice.getValue("Supplier") != null && ! foreignInvoice.getValue("Supplier").isNull() ) {
         Value supplierValue = foreignInvoice.getValue("Supplier");
         try {
            DocumentLink link = supplierValue.documentLinkValue();
            link.setAccessControl( false );
            supplierDoc = application.getDocument( link );
         } catch (DatastoreException ex) {
            application.handleException( ex );
         } catch (AccessException ex) {
            application.handleException( ex );
         }
      }     
      
      /**
       * Ermittel Land
       */
      if( supplierDoc != null ) {
	      if( supplierDoc != null ) {
	          // Country is read as a plain string, and writeTransaction compares it exactly with
	          // "Germany", so any other spelling selects the foreign tax keys.
	          country = supplierDoc.getValue("Country");
	          if( land == null ) {
	             if( country != null && ! country.isNull() )
	                 land = country.stringValue();
	          }

	      }
      }
      return land;
    }    
}
