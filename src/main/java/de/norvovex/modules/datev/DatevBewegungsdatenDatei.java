/*
 * Appends one booking record per call to a fixed-width export file and records the file's new
 * block count in a separate administration file. bewegungsdatenSichern drives the flow. It reads
 * configuration and loads the existing file. It blanks the last running-total block but keeps its
 * value, and adds header and version records only when the file is empty. It then asks
 * buchungsSatz for the new record, pads to 256-character blocks, rewrites the file and passes the
 * block count to DatevVerwaltungsDatei.folgeSatz. buchungsSatz uses betragBestimmen for the amount
 * in cents and kontenHolen for accounts and tax key, and also saves a two-position Transaction.
 * The static fields KONTEN_LAENGE, summeMandant and projectile are set by bewegungsdatenSichern
 * and read by these helpers, so the helpers expect it to run first in the same call chain.
 */
package de.norvovex.modules.datev;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.accounting.AccountingException;
import de.norvovex.accounting.Transaction;
import de.norvovex.projectile.Projectile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

/**
 * Schreibt Bewegungsdaten auf die Festplatte.
 *
 */
public class DatevBewegungsdatenDatei {

	protected static String FUELL = " ";

    /**
     * Gibt die Größe eines Blocks an
     */
    protected static int BLOCK_GROESSE = 256;

    /**
     * Gibt die Anzahl der Zeichen an, die für Sachkonten (und 
     * damit auch für Debitoren und Kreditoren) genutzt werden können.
     */
    protected static int KONTEN_LAENGE = 9;

    /**
     * Hält die aktuelle Summe.
     */
    protected static String summeMandant = "";
    
    /**
     * Set at the start of bewegungsdatenSichern and read by kontenHolen in its Drive and Travel
     * branch, so kontenHolen depends on bewegungsdatenSichern having run first; like the other
     * static fields it is shared by every caller.
     */
    protected static Projectile projectile;

    /**
     * Diese Methode speichert einen Belegsatz in der Bewegungsdaten-Datei.
     */
    public static void bewegungsdatenSichern(Application application, Document document, String currency, boolean cancel) {

      // Default export directory relative to the working directory; the ExportDirectory setting
      // replaces it when present.
      String pathName = "./data/datev";
      // The static fields keep their values between calls, so each call resets them: summeMandant
      // must be empty unless a previous total is found in the file, and KONTEN_LAENGE is
      // recomputed below.
      summeMandant = "";
      KONTEN_LAENGE = 9;

      // Projectile-Modul selbst holen
      projectile = (Projectile)application.getData("Projectile");

      // Konfiguration holen
      Document datevConfig = projectile.getCustomization("Datev");

      // Kontenlänge holen/prüfen
      String laengeSachkonto = "8";
      // Only the first character of the configured length counts: the value is padded before being
      // cut to one character, so an empty setting still yields a character. For example "6" gives
      // 6, while "12" is cut to "1" and then raised to 4.
      if (datevConfig != null && datevConfig.hasValue("Kontenlaenge")) {
        laengeSachkonto = datevConfig.stringValue("Kontenlaenge");
		laengeSachkonto = laengeSachkonto + DatevUtils.returnFills(2);
		laengeSachkonto = laengeSachkonto.substring(0, 1);
        // Standard-Kontenlänge?
        if (laengeSachkonto.trim().equals("")) { 
          laengeSachkonto = "8";
        } else {
          // The parsed value is clamped, so with the setting present KONTEN_LAENGE ends between 4
          // and 8; a blank first character and a missing setting both give the default 8.
          int laenge = (new Value(laengeSachkonto)).intValue();
          if (laenge < 4) { laengeSachkonto = "4"; }
          else if(laenge > 8) { laengeSachkonto = "8"; }
        }
      } // end if

      // übernehmen
      KONTEN_LAENGE = (new Value(laengeSachkonto)).intValue();

      // optionalen Export-Pfad aus der Konfiguration holen
      if (datevConfig != null && datevConfig.hasValue("ExportDirectory")) {
        pathName = datevConfig.stringValue("ExportDirectory");
      }

      // Pfade erstellen, falls sie noch nicht existieren
      new File(pathName).mkdirs();

      // einzelne hier zu behandelnde Daten deklarieren
      String header = "";
      String versionsSatz = "";

      // The administration file supplies the data file number; 1 and 2 map to ED00001 and ED00002
      // inside the export directory.
      int dateiNummer = DatevVerwaltungsDatei.dateiNummerSatz(application, true);
      // Dateinamen
      String fileName = pathName + java.io.File.separator;
        if (dateiNummer == 1) {
          fileName = fileName + "ED00001";
        } else if (dateiNummer == 2) {
          fileName = fileName + "ED00002";
        }
        
        // 'alte' Datei holen
        String vorherigerStand = "";
        // Reads the existing file into one string; readLine drops line terminators, so lines are
        // joined without them. A missing file is the normal first-time case and leaves
        // vorherigerStand empty, which triggers header creation below.
        try {
          FileReader fileReader = new FileReader(fileName);
          if (fileReader != null) {
            BufferedReader in = new BufferedReader(fileReader);
            if (in != null) {
              String line = "";
              while((line = in.readLine()) != null) {
                vorherigerStand = vorherigerStand + line;
              } // end while
              in.close();
            } // end if
          } // end if
        } catch (FileNotFoundException ex) {
          // Es gibt noch keine Datei.
        } catch (IOException ex) {
          // Other read errors are passed to the application handler and processing continues with
          // whatever was read so far.
          application.handleException(ex);
        } // end try

      // Kopf bzw. Versionssatz nur im Bedarfsfall
      char[] leer = { 0 };
      // An empty previous state means a new file, which gets the header and version records before
      // the booking record; otherwise only the booking record is appended after the existing
      // content.
      if (vorherigerStand.length() < 1) {  // Noch keine Bewegungsdatenzeile vorhanden
        header = writeHeader(application, document);
        versionsSatz = versionsSatz(application);

      } else {  // Es liegt bereits ein Stand vor
        // bisherige Mandantensumme übernehmen und aus dem Stand entfernen
        int lastX = vorherigerStand.lastIndexOf("yx");
        // The last total block is 'x' or 'w', then 12 digits, then "yz" (15 characters), right
        // after a 'y' record end. Its 12 digits become summeMandant and all 15 characters are
        // overwritten with zero characters, so only the newest record carries a total. Example:
        // with 'y' at index 100, digits are read from 102 to 113 and the replacement covers 101 to
        // 115. The full 15 characters are expected after the match.
        if (lastX > -1) {
          lastX++;  // zeigt jetzt auf 'x'
          String korr = vorherigerStand.substring(0, lastX); 
          summeMandant = vorherigerStand.substring(lastX+1, lastX+13); 
          korr = korr + DatevUtils.returnFills(new String(leer), 15); 
          korr = korr + vorherigerStand.substring(lastX+15);
          vorherigerStand = korr;
        } // end if
        // Same replacement for a negative total marked 'w'; a leading minus restores the sign for
        // buchungsSatz. This search runs on the already edited string, so a 'w' found here
        // overrides a value taken from an 'x' above.
        int lastW = vorherigerStand.lastIndexOf("yw");
        if (lastW > -1) {
          lastW++;  // zeigt jetzt auf 'w'
          String korr = vorherigerStand.substring(0, lastW); 
          summeMandant = "-" + vorherigerStand.substring(lastW+1, lastW+13); 
          korr = korr + DatevUtils.returnFills(new String(leer), 15); 
          korr = korr + vorherigerStand.substring(lastW+15);
          vorherigerStand = korr;
        } // end if
      } // end if

      // aktuellen Satz holen
      String buchungsSatz = buchungsSatz(application, document, cancel, currency);
      // Six zero characters follow the record as end marker, before block padding.
      String result = header + versionsSatz + buchungsSatz 
    		  	+ DatevUtils.returnFills(new String(leer), 6); // Ende-Markierung

      // auf volle Blöcke auffüllen und an den vorherigen Stand anhängen
      int fehlzeichen = BLOCK_GROESSE - (result.length() % BLOCK_GROESSE);
      result = result + DatevUtils.returnFills(new String(leer), fehlzeichen);
      // The new blocks follow the old content, whose last total was blanked above. result now
      // holds the whole file, so the block count taken from it below covers earlier records too.
      result = vorherigerStand + result;

      // jetzt speichern
      try {
        // FileWriter with append false truncates the file; the complete old and new content is
        // rewritten in one print.
        PrintWriter bewegungsdatenFile = new PrintWriter(new FileWriter(fileName, false));
        bewegungsdatenFile.print(result);
        bewegungsdatenFile.close();
      } catch(IOException ex) {
        application.handleException(ex);
      } // end try

      // Zusammenfassende Daten für den Verwaltungssatz sammeln
      String abrechnungsNr = "";
      // Billing number built as in writeHeader: four zeros plus the last two digits of the current
      // year, six characters in total.
      DateTime now = new DateTime();
      int jahrInt = now.get(Calendar.YEAR);
      String jahr = (new Value(jahrInt)).stringValue();
      jahr = jahr.substring(2); // nur die letzten beiden Ziffern
      abrechnungsNr ="0000" +jahr;

      String datumVon = "";
      String datumBis = "";

      // DateTime holen 
      String[] dates = getFormattedDates(document);
      // Same from/to dates as written into the header, taken from the document's type-specific
      // date fields.
      datumVon = dates[0];
      datumBis = dates[1];

      // Blockzahl
      int anzahlBloecke = result.length()/BLOCK_GROESSE;

      // Folgesatz inkl. aktueller Blockzahl in die Verwaltungsdatei eintragen
      DatevVerwaltungsDatei.folgeSatz(application, true, abrechnungsNr, datumVon, datumBis, anzahlBloecke); 
      
    } // end bewegungsdatenSichern

    /**
     * Schreibt die Header-Daten in den Dateikopf.
     */
    protected static String writeHeader(Application application, Document document) {
    	
        // Projectile-Modul selbst holen
        Projectile projectile = (Projectile)application.getData("Projectile");

        // Konfiguration holen
		Document datevConfig = projectile.getCustomization("Datev");

		// Vorlaufbeginn (Steuerzeichen)
		char[] vorlaufbeginnChars = {29};
		// Builds the file header as one string in fixed field order, ending with a 'y' record end;
		// bewegungsdatenSichern calls it only for an empty file. Each field sits at a position
		// given by the lengths of the fields before it.
		String vorlaufbeginn = new String(vorlaufbeginnChars); 

    	// Kennung neuer Vorlauf
		char[] kennungNeuVorlaufChars = {24};
		String kennungNeuVorlauf = new String(kennungNeuVorlaufChars);
    	
    	// Versionsnummer: Zeichen '1'
		char[] versionsNrChars = {(char)49};
		String versionsNr = new String(versionsNrChars);
    	
    	// Datenträgernummer: fester Wert "001" 
    	String datenTraegerNr = "001";
    
    	// Anwendungsnummer: Fester Wert 11
    	String anwendungsNr = new String("11");

    	// Namenskürzel: 2 Zeichen
    	String namensKuerzel = "";
    	// Padded with three spaces and cut to two characters, so "A" becomes "A " and "ABC"
    	// becomes "AB"; without the setting the field stays empty and every later header field
    	// moves two positions left.
    	if (datevConfig != null && datevConfig.hasValue("NamensKuerzel")) {
    		namensKuerzel = datevConfig.stringValue("NamensKuerzel");
			namensKuerzel = namensKuerzel + "   ";
	        namensKuerzel = namensKuerzel.substring(0, 2);
    	} 

    	// Beraternummer: 7 Stellen
    	String beraterNr = "";
    	// Same pad-and-cut scheme to seven characters: "12345" becomes "12345" followed by two
    	// spaces, longer values lose their tail.
    	if (datevConfig != null && datevConfig.hasValue("BeraterNummer")) {
    		beraterNr = datevConfig.stringValue("BeraterNummer");
			beraterNr = beraterNr + "        ";
			beraterNr = beraterNr.substring(0, 7); 
    	} 

    	// Mandant: 5 Stellen
    	String mandant = "";	
    	// Cut to five characters after padding, so "1234567" becomes "12345"; an unset value
    	// leaves the field empty.
    	if (datevConfig != null && datevConfig.hasValue("Mandant")) {
	        mandant = datevConfig.stringValue("Mandant");
			mandant = mandant + "      ";
	        mandant = mandant.substring(0, 5); 
    	} 

		// Abrechnungsnummer: "0000" plus aktuelles Jahr (zweistellig)
		String abrechnungsNr = "";
        // Takes the last two digits of the current year and puts four zeros in front, six
        // characters in all.
        DateTime now = new DateTime();
        int jahrInt = now.get(Calendar.YEAR);
        String jahr = (new Value(jahrInt)).stringValue();
        jahr = jahr.substring(2); // nur die letzten beiden Ziffern
        abrechnungsNr ="0000" +jahr;

		// DateTime holen..
		String datumVon = "";	
		String datumBis = "";	
		// Both dates are six characters in day-month-year form, from the document type's date
		// fields or the current date.
		String[] dates = getFormattedDates(document); 
		datumVon = dates[0];
		datumBis = dates[1];

    	// Primanota-Seite: "001", da eine Datei bearbeitet wird
		String primanotaSeite = "001";

		// Passwort: 4 Füllzeichen, sofern keines konfiguriert ist
		String passwort = DatevUtils.returnFills(4);			
    	// Padded by five fill characters before cutting, so a configured password, even an empty
    	// one, comes out as four characters.
    	if (datevConfig != null && datevConfig.hasValue("Passwort")) {
	        passwort = datevConfig.stringValue("Passwort");
	        // auffüllen und auf 4 Zeichen kürzen
	        passwort = passwort + DatevUtils.returnFills(5);
	        passwort = passwort.substring(0, 4);
    	} 

		// Anwendungsinfo: 16 Füllzeichen
		String anwendungsInfo = DatevUtils.returnFills(16);

		// Input-Info: 16 Füllzeichen
		String inputInfo = DatevUtils.returnFills(16);

		// die einzelnen Strings zusammenhängen
        String result = "";
        // Concatenation order defines the header layout; inserting or reordering fields shifts
        // every following position.
        result = result + vorlaufbeginn + kennungNeuVorlauf + versionsNr + datenTraegerNr 
        	+ anwendungsNr + namensKuerzel + beraterNr + mandant + abrechnungsNr + datumVon
        	+ datumBis + primanotaSeite + passwort + anwendungsInfo + inputInfo;
        
        // Satzende 
        String satzEnde = "y";
        result = result + satzEnde;
        	
        return result; 
      } // end writeHeader()    
 

    /** 
     * Gibt den Versionssatz zurück: Versionskennung, Versionsnummer, 
     * Feldende und Satzende.
     */
    protected static String versionsSatz(Application application) {

        // Projectile-Modul selbst holen
        Projectile projectile = (Projectile)application.getData("Projectile");

        // Konfiguration holen
		Document datevConfig = projectile.getCustomization("Datev");

    	// Satzkennung - "µ" - muss so fixiert werden mit char-Array
		char[] versionsKennungChars = {(char)181}; // µ
		// Builds the version record: record mark, the version text from
		// DatevExport.versionsKennung, a field end and the 'y' record end. bewegungsdatenSichern
		// adds it once per file, right after the header.
		String versionsKennung = new String(versionsKennungChars);

    	// Versionsnummer
    	String versionsNr = DatevExport.versionsKennung(application);

    	// Feldende
		char[] feldEndeChars = {(char)28};
		String feldEnde = new String(feldEndeChars);

    	// Satzende 
    	String satzEnde = "y";

    	String result = versionsKennung + versionsNr + feldEnde + satzEnde;
    	
    	return result;
    } // end versionsSatz 


    /** 
     * Gibt den Buchungssatz samt laufender Mandantensumme zurück und legt 
     * die zugehörige Buchung (Transaction) an, sofern eines der beiden 
     * Konten existiert.
     */
    protected static String buchungsSatz(Application application, Document document, 
    		boolean cancel, String currency) {

		// Builds one booking record and also saves the matching accounting Transaction. The
		// running client total is computed from summeMandant and added last as a block starting
		// with 'x' or 'w', so the next call can find it after the record's 'y'.
		String umsatz = "";

		// Betrag holen
		String transactionAmount = "";
        int total = 0;
        // Amount in cents; for a cancellation the sign is flipped, so a 1250-cent document yields
        // -1250.
        total = betragBestimmen(document);

		// Handelt es sich um eine Stornierung?
		if (cancel) {
			// Also anderes Vorzeichen			
			total = 0 - total;
		} // end if 

		// bereitstellen
		transactionAmount = new Value(total).stringValue();
		// 	alle Punkte, Kommas und Minuszeichen raus
		transactionAmount = StringUtils.change(".", "", transactionAmount); 
		// Removes separators and the minus sign from the text form so only digits remain; the sign
		// is added back below.
		transactionAmount = StringUtils.change(",", "", transactionAmount); 
		transactionAmount = StringUtils.change("-", "", transactionAmount); 

		// Vorzeichen definieren
		if (total > 0) {
			umsatz = "+" + transactionAmount;
		} else {
			// Reached for negative totals and also for zero, which is written as "-0".
			umsatz = "-" + transactionAmount;
		} // end if 

		// Konten holen 
		String[] konten = kontenHolen(application, document, cancel);

    	// Buchungsschlüssel - leer
		String buchungsSchluessel = "";

		// Bei Stornierung Buchungsschlüssel setzen
		if (cancel) {
			// Cancellation records carry the booking key "l2" followed by the tax key from
			// kontenHolen; normal records leave this field empty.
			buchungsSchluessel = "l2";
			// Steuerschlüssel
			buchungsSchluessel = buchungsSchluessel + konten[2];
		} 

    	// Belegfeld 1
		char[] belegFeld1Chars = {(char)189};
		String belegFeld1 = new String(belegFeld1Chars);
		
		// Schlüssel des Quelldokuments ermitteln
		String documentKey = " ";
		// The document key after the Belegfeld 1 mark depends on the type; unlisted types keep a
		// single space. For ForeignInvoiceLine the first key of the linked invoice is used, with
		// access control switched off on the link first.
		if (document.getType().equals("InvoiceHeader")) {		    	
		  documentKey = document.stringValue("Invoice");
		} else if (document.getType().equals("Receipt")) {
		  documentKey = document.stringValue("Receipt");
		} else if (document.getType().equals("Drive")) {
		  documentKey = document.stringValue("Drive");
		} else if (document.getType().equals("PeriodCosts")) {
		  documentKey = document.stringValue("PeriodCost");
		} else if (document.getType().equals("Travel")) {
		  documentKey = document.stringValue("Travel");
		} else if (document.getType().equals("ItemSheet")) {
		  documentKey = document.stringValue("ItemNumber");
		} else if (document.getType().equals("ForeignInvoiceLine")) {
		  DocumentLink link = document.documentLinkValue("Invoice");
		  link.setAccessControl(false);
		  documentKey = link.getKey(0);
		}	
		belegFeld1 = belegFeld1 + documentKey;

    	// Feldende
		char[] feldEndeChars = {(char)28};
		String feldEnde = new String(feldEndeChars);

    	// Belegfeld 2 - leer
		char[] unusedChars = {(char)190};
		String belegFeld2 = "";

		// Fälligkeit: wird nicht genutzt
		String faelligkeit = "";

		// übertragen wird 'd' (dez 100) Datumsfeld (derzeit)
		String datum = "d" + formatDate(new DateTime(), "TTMM");

		// Konten mit KONTEN_LAENGE Stellen
		String gegenKonto = "";
		String konto = "";

		// Both accounts are taken only when both are known; if either is null both stay empty and
		// become all zeros after padding.
		if ((konten[0] != null) && (konten[1] != null)) {
			gegenKonto = konten[0];
			konto = konten[1];
		} // end if 

		// vorne mit Nullen auffüllen
			gegenKonto = DatevUtils.returnFills("0", KONTEN_LAENGE-gegenKonto.length()) + gegenKonto;
			// Left-padded with '0' to KONTEN_LAENGE, so with a length of 8 "4400" becomes
			// "00004400"; kontenHolen has already cut longer values to KONTEN_LAENGE.
			konto = DatevUtils.returnFills("0", KONTEN_LAENGE-konto.length()) + konto;

		// Steuerschlüssel voranstellen: bei Receipt, Travel und Drive vor das Konto,
		// bei ForeignInvoiceLine und PeriodCosts vor das Gegenkonto
		if (document.getType().equals("Receipt") || document.getType().equals("Travel") 
				|| document.getType().equals("Drive")) {
			// For Receipt, Travel and Drive the tax key goes before the account: tax key "9" and
			// account "00004400" give "900004400". For ForeignInvoiceLine and PeriodCosts it goes
			// before the counter account instead.
			konto = konten[2] + konto; 
		} else if (document.getType().equals("ForeignInvoiceLine") 
      				|| document.getType().equals("PeriodCosts")) { // Kreditor
			gegenKonto = konten[2] + gegenKonto; 
		} // end if

		// Feldkennungen: 'a' für das Gegenkonto, 'e' für das Konto
		gegenKonto = "a" + gegenKonto; 
		// 'a' marks the counter account and 'e' the account inside the record.
		konto = "e" + konto; 

		// The transaction is dated now and gets two positions; the file record below is built
		// whether or not it is saved.
		Transaction transaction = new Transaction(application);
		transaction.setHeaderField("Date", new Value(new DateTime()));
    	try {
			transaction.addPosition();
			transaction.addPosition();
		} catch (AccountingException ex) {
		} // end try	
        // Both branches end at total / 100 in currency units: a normal 1250-cent document gives
        // 12.5, and its cancellation, with total already -1250, gives -12.5.
        double buchungsBetrag = (double)(cancel ? -total : total) / 100;

		if (cancel) {
			// Also anderes Vorzeichen			
			buchungsBetrag = 0d - buchungsBetrag ;
		} // end if 

    	try {
	        // Position 0 gets the negated amount and position 1 the amount, so the two positions
	        // sum to zero; both link back to the source document.
	        transaction.setValue(0, "Amount", new Value(0d - buchungsBetrag));
			DocumentLink kontoLink = new DocumentLink(".","Default",
					"Account", new Value(konten[0]));
	        transaction.setValue(0, "Source", new Value(new DocumentLink(document)));

    		transaction.setValue(1, "Amount", new Value(buchungsBetrag));
			DocumentLink gegenKontoLink = new DocumentLink(".","Default",
					"Account", new Value(konten[1]));
	        transaction.setValue(1, "Source", new Value(new DocumentLink(document)));

	        // Account documents are looked up by key; a missing or inaccessible account leaves the
	        // variable null and its position without an Account value.
	        Document account1 = null;
			try {
	            account1 = application.getDocument(kontoLink);
	        } catch (DataNotFoundException ex) {
	        } catch (AccessException ex) {
	        } // end try
			Document account2 = null;
		    try {
		    	account2 = application.getDocument(gegenKontoLink);
	        } catch (DataNotFoundException ex) {
	        } catch (AccessException ex) {
	        } // end try

	        if (account1 != null) {
	        	transaction.setValue(0, "Account", new Value(kontoLink));
	        }
	        if (account2 != null) {
	        	transaction.setValue(1, "Account", new Value(gegenKontoLink));
	        }
	
		    // Saved with status "Performed" only when at least one account exists; otherwise the
		    // transaction is not stored, while the file record is still returned.
		    if ((account1 != null) || (account2 != null)) {
				transaction.save("Performed");
		    } 
    	} catch (DatastoreException ex) {
    		application.handleException(ex);
    	} catch (Exception ex) {
            application.handleException(ex);
	    }
    	

		// Kostenmenge (wird nicht genutzt)
		char[] kostMengeChars = {(char)187};
		String kostMenge = new String(kostMengeChars);

		kostMenge = "";

		// Feld Skonto bleibt leer
		char[] skontoChars = {(char)188};
		new String(skontoChars);
		String skonto = "";

		// Buchungstext
		char[] buchungsTextChars = {(char)30};
		String buchungsText = new String(buchungsTextChars);
		// The booking text starts with its mark and appends the cleaned Description. If
		// Description exists but is null, nothing is appended and the fallback is skipped. Only
		// Drive and Travel without a Description value use Purpose, or else the document caption.
		if (document.hasValue("Description")) {
			if(!document.getValue("Description").isNull()) {
				String description = document.stringValue("Description");
				// Sonderzeichen bereinigen
				description = DatevUtils.cleanString(description);
				// in result integrieren
		     	buchungsText = buchungsText + description;
        }
      } else if (document.getType().equals("Drive") || document.getType().equals("Travel")) {
        String description = "";
        if (!document.getValue("Purpose").isNull()) {
          description = document.stringValue("Purpose");
        } else {
          description = application.getCaption(new DocumentLink(document), true);
        } // end if
		description = DatevUtils.cleanString(description);
      	buchungsText = buchungsText + description;        
      } // end if 

		// EU-Dreieck
		// Das ID-Feld (EU-Dreieck) wird nicht geschrieben.
		char[] euIDChars = {(char)186};
		String euID = new String(euIDChars);
		euID = ""; // hier weggelassen

		String euLandID = "";
		String ustID = "";
		
		String euSteuersatz = ""; 

		// Waehrungsbereich
		char[] waehrungsKennungChars = {(char)179};
		String waehrungsKennung = new String(waehrungsKennungChars); // Satzkennung
		
		// Currency block: record mark, the currency code passed in by the caller, then a field
		// end.
		waehrungsKennung = waehrungsKennung + currency + feldEnde;

		String basisWaehrungsBetrag = "";
		
	   	// Satzkennung - '´' (wird nicht genutzt)
		char[] basisWaehrungsKennungChars = {(char)180};
		String basisWaehrungsKennung = "";

		String waehrungsKurs = ""; 
		
    	// Satzende 
    	String satzEnde = "y";

		// in result integrieren
		String result = umsatz + buchungsSchluessel + gegenKonto + belegFeld1 + feldEnde + datum + konto 
			+ buchungsText + feldEnde + waehrungsKennung + satzEnde;
		
		// Pluszeichen für die Summenbildung entfernen
		umsatz = StringUtils.change("+", "", umsatz);

		// Laufende Summe ermitteln
		double satzBetrag = (new Value(umsatz)).doubleValue();
		// Running total in cents: a previous "000000005000" plus a record of "+1250", stripped of
		// its plus sign, gives 6250.
		double summeBisher = (new Value(summeMandant)).doubleValue();
		double summeMandantNeu = 0d;
		summeMandantNeu = summeBisher + satzBetrag; 

		// Ermittle (laufende) Summen-Vorzeichen
		String beginOfSumCharacter = "x"; // da es 'w' oder 'x' sein kann	
		// A negative total is marked 'w', otherwise 'x'; bewegungsdatenSichern reads these marks
		// back to restore the sign.
		if (summeMandantNeu < 0) {
			beginOfSumCharacter = "w";
		} // end if
		
		String neu = (new Value(summeMandantNeu)).stringValue();
		neu = StringUtils.change(".", "", neu); 
		neu = StringUtils.change(",", "", neu); 
		neu = StringUtils.change("-", "", neu); 

		// Left-padded with '0' to 12 digits and closed by "yz", giving the 15-character block that
		// the next call blanks out; a four-digit total gets eight zeros.
		String mandantSumme = beginOfSumCharacter + DatevUtils.returnFills("0", 12-neu.length());
		mandantSumme = mandantSumme + neu + "yz";

		// hinzufügen
		result = result + mandantSumme; 

    	return result;
      } // end buchungsSatz

    /**
     * Formats a date as two-digit day and month, plus the last two digits of the year when mode is
     * "TTMMJJ"; any other mode yields the four-character form. Day 5 of month index 2 gives
     * "0503", since Calendar counts months from 0.
     */
    protected static String formatDate(DateTime date, String mode) {
	
		// 'mode' bestimmt das Format des Ergebnisses: 
		// "TTMMJJ" oder "TTMM" (Standard)
	    String day = "";
	    String month = "";
	    String year = "";
		int dayInt = date.get(Calendar.DAY_OF_MONTH);
		int monthInt = date.get(Calendar.MONTH);
		monthInt = monthInt + 1; // Monate beginnen bei 0
		int yearInt = date.get(Calendar.YEAR);
		if (dayInt < 10) {
			day = "0" + (new Value(dayInt)).stringValue();
		} else {
			day = (new Value(dayInt)).stringValue();
		} // end if
		if (monthInt < 10) {
			month = "0" + (new Value(monthInt)).stringValue();
		} else {
			month = (new Value(monthInt)).stringValue();
		} // end if
		year = (new Value(yearInt)).stringValue();
	    // Assumes a four-digit year and keeps its last two digits.
	    year = year.substring(2); // nur die letzten beiden Ziffern
		if (mode.equals("TTMMJJ")) {
			// stellen
			return day + month + year;
		} else if(mode.equals("TTMM")) {
			return day + month;
		} else { // Standardformat 
			// stellen
			return day + month;
		} // end if 
    } // end formatDate
    
    /**
     * Gibt den Bruttobetrag des Dokuments zurück.
     */
    protected static int betragBestimmen(Document document) {
        
        // Returns the document's amount in cents, read from a field chosen by type; an unknown
        // type or a null field gives 0. For Travel the amounts of linked drives and receipts are
        // subtracted from Sum.
        int total = 0;

		// Ermittle betrag (inclusive Vorzeichen)
		double betrag = 0d;
		if (document.getType().equals("InvoiceHeader")) { 
			if((document.getValue("InvoiceTotal") != null) && 
				!document.getValue("InvoiceTotal").isNull()) {
				betrag = document.doubleValue("InvoiceTotal");
			} // end if
		} else if (document.getType().equals("Receipt")) { 
			if((document.getValue("AmountTotal") != null) && 
					!document.getValue("AmountTotal").isNull()) {
					betrag = document.doubleValue("AmountTotal");
			} // end if
		} else if (document.getType().equals("Drive")) { 
			if((document.getValue("Amount") != null) && 
					!document.getValue("Amount").isNull()) {
					betrag = document.doubleValue("Amount");
			} // end if
		} else if (document.getType().equals("PeriodCosts")) { 
			if((document.getValue("Total") != null) && 
					!document.getValue("Total").isNull()) {
					betrag = document.doubleValue("Total");
			} // end if
		} else if (document.getType().equals("ItemSheet")) { 
			if((document.getValue("AmountTotal") != null) && 
					!document.getValue("AmountTotal").isNull()) {
					betrag = document.doubleValue("AmountTotal");
			} // end if
		} else if (document.getType().equals("ForeignInvoiceLine")) { 
			if((document.getValue("AmountExternal") != null) && 
					!document.getValue("AmountExternal").isNull()) {
					betrag = document.doubleValue("AmountExternal");
			} // end if
		} else if (document.getType().equals("Travel")) { 		
			if((document.getValue("Sum") != null) && 
				!document.getValue("Sum").isNull()) {
				betrag = document.doubleValue("Sum");
			} // end if
	        
	        Application application = document.getApplication();

	        Collection drives = new Collection(application);
	        Collection receipts = new Collection(application);
	        // The Drives and Receipts collections replace the empty ones created above; each entry
	        // holds a link to a cost document, read with access control off.
	        drives = document.collectionValue("Drives");
	        
	        // noch 'Fahrtkosten' abziehen	               
		        for (int driveIndex=0; 
		        	driveIndex < drives.size(); 
		        	driveIndex++) {
	            DocumentLink driveLink = drives.get(driveIndex).documentLinkValue();
	            driveLink.setAccessControl(false);
	            Document driveDoc = null;
	            try {
	              driveDoc = application.getDocument(driveLink);
	            } catch (DataNotFoundException ex) {
	              application.handleException(ex);
	            } catch (AccessException ex) {
	              application.handleException(ex);
	            } // end try
	            // A drive that loads and has an Amount reduces the travel total; lookup errors go
	            // to handleException and the entry is skipped.
	            if ((driveDoc != null) && (!driveDoc.getValue("Amount").isNull())) { 
	              betrag = betrag - driveDoc.doubleValue("Amount");
	            } // end if
	        } // end for

  	        receipts = document.collectionValue("Receipts");

		  	// noch 'Extrakosten' abziehen
	        for (int receiptIndex=0; 
	        	receiptIndex < receipts.size(); 
	        	receiptIndex++) {
	            DocumentLink receiptLink = receipts.get(receiptIndex).documentLinkValue();
	            receiptLink.setAccessControl(false);
	            Document receiptDoc = null;
	            try {
	              receiptDoc = application.getDocument(receiptLink);
	            } catch (DataNotFoundException ex) {
	              application.handleException(ex);
	            } catch (AccessException ex) {
	              application.handleException(ex);
	            } // end try
	            // Extra receipts reduce the total the same way; one that fails to load or has no
	            // Amount is skipped.
	            if ((receiptDoc != null) && (!receiptDoc.getValue("Amount").isNull())) { 
	              betrag = betrag - receiptDoc.doubleValue("Amount");
	            } // end if
	        } // end for
		} // end if 

		// Amount in cents, rounded to the nearest cent.
		total = (int)Math.round(betrag*100d); 

        // Math.round picks the nearest cent: 19.99 times 100 is slightly below 1999 as a double
        // and rounds to 1999, where truncation would give 1998. The int cast holds amounts up to
        // Integer.MAX_VALUE cents.
        return total;
      } // end betragBestimmen  

    /**
     * Ermittelt Gegenkonto, Konto und Steuerschlüssel des Dokuments.
     */
	    protected static String[] kontenHolen(Application application, Document document, boolean cancel) {
		
  	        // Fills a three-slot array: index 0 counter account, 1 account, 2 tax key. Slots 0 and
  	        // 1 start null and are filled only when the type's source document and field exist;
  	        // the tax key starts at "1" and is replaced where a source provides one.
  	        String[] konten = new String[3];

  	        // null anlegen
	        konten[0] = null; // Gegenkonto
	        konten[1] = null; // Konto
	        konten[2] = "1"; // Default-Wert, wird überschrieben, falls möglich
	        
			if (document.getType().equals("Receipt")) {
				// Receipt: counter account from the link key, account from the cost document's
				// DatevCostAccount, tax key from the VAT document's PreTax; without PreTax the tax
				// key stays "1".
				if(document.hasValue("CounterAccount") && !document.getValue("CounterAccount").isNull()) {
			       DocumentLink counterAccountLink = document.documentLinkValue("CounterAccount");
			       konten[0] = counterAccountLink.getKey(0);
				} // end if
				if (!document.getValue("Cost").isNull()) {
					DocumentLink costLink = document.documentLinkValue("Cost");
					costLink.setAccessControl(false);	
					Document costDoc = null;
		            try {
		              costDoc = application.getDocument(costLink);
		            } catch (DataNotFoundException ex) {
		              application.handleException(ex);
		            } catch (AccessException ex) {
		              application.handleException(ex);
		            } // end try
		            if ((costDoc != null) && (costDoc.hasValue("DatevCostAccount")) &&
		            		(!costDoc.getValue("DatevCostAccount").isNull())) { 
					  konten[1] = costDoc.stringValue("DatevCostAccount");
		            } // end if
				} // end if
				if (!document.getValue("ValueAddedTax").isNull()) {
					DocumentLink valueAddedTaxLink = document.documentLinkValue("ValueAddedTax");
					valueAddedTaxLink.setAccessControl(false);	
					Document valueAddedTaxDoc = null;
		            try {
		              valueAddedTaxDoc = application.getDocument(valueAddedTaxLink);
		            } catch (DataNotFoundException ex) {
		              application.handleException(ex);
		            } catch (AccessException ex) {
		              application.handleException(ex);
		            } // end try
		          	String preTax = "9"; // Steuerschlüssel
				    if ((valueAddedTaxDoc != null) && (valueAddedTaxDoc.hasValue("PreTax")) &&
				          (!valueAddedTaxDoc.getValue("PreTax").isNull())) { 
		            	  preTax = valueAddedTaxDoc.stringValue("PreTax");
		            	  konten[2] = preTax;
		            } // end if
				} // end if
			} else if ((document.getType().equals("InvoiceHeader"))) { 
				// Debitor ab Projekt
				if (!document.getValue("Project").isNull()) {
					// InvoiceHeader: the customer number is reached through the project and then
					// its customer; a missing link or failed lookup at either step leaves slot 0
					// null.
					DocumentLink projektLink = document.documentLinkValue("Project");
					projektLink.setAccessControl(false);	
					Document projektDoc = null;
		            try {
		            	projektDoc = application.getDocument(projektLink);
		            } catch (DataNotFoundException ex) {
		              application.handleException(ex);
		            } catch (AccessException ex) {
		              application.handleException(ex);
		            } // end try
					if ((projektDoc != null) && (!projektDoc.getValue("Customer").isNull())) {
						DocumentLink customerLink = projektDoc.documentLinkValue("Customer");	
						customerLink.setAccessControl(false);	
						Document customerDoc = null;
			            try {
			            	customerDoc = application.getDocument(customerLink);
			            } catch (DataNotFoundException ex) {
			              application.handleException(ex);
			            } catch (AccessException ex) {
			              application.handleException(ex);
			            } // end try
						if ((customerDoc != null) && (customerDoc.hasValue("CustomerNumber")) && 
								(!customerDoc.getValue("CustomerNumber").isNull())) {
					        konten[0] = customerDoc.stringValue("CustomerNumber");
						} // end if  
					} // end if
				} // end if
				// The account defaults to "4400" and is replaced by the VAT document's
				// AutomaticAccount when set.
				konten[1] = "4400"; // dummerweise nicht gekapselt
				// Konto aus "AutomaticAccount" der Mehrwertsteuer
				if ((document.hasValue("ValueAddedTax")) && (!document.getValue("ValueAddedTax").isNull())) {
					DocumentLink valueAddedTaxLink = document.documentLinkValue("ValueAddedTax");
					valueAddedTaxLink.setAccessControl(false);	
					Document valueAddedTaxDoc = null;
		            try {
		              valueAddedTaxDoc = application.getDocument(valueAddedTaxLink);
		            } catch (DataNotFoundException ex) {
		              application.handleException(ex);
		            } catch (AccessException ex) {
		              application.handleException(ex);
		            } // end try
					if ((valueAddedTaxDoc != null) && (valueAddedTaxDoc.hasValue("AutomaticAccount")) &&
					          (!valueAddedTaxDoc.getValue("AutomaticAccount").isNull())) { 
			            konten[1]  = valueAddedTaxDoc.stringValue("AutomaticAccount");
					} // end if
				} // end if
			} else  if (document.getType().equals("Drive") 
	                  || document.getType().equals("Travel")) {
				// Sachkonto und Steuerschlüssel aus der Konfiguration holen
				Document datevConfig = projectile.getCustomization("Datev");
				// Drive and Travel: account and tax key come from configuration, defaulting to
				// "6650" and "93". This branch reads the static projectile, so
				// bewegungsdatenSichern must have set it.
				if(document.hasValue("CounterAccount") && !document.getValue("CounterAccount").isNull()) {
				       DocumentLink counterAccountLink = document.documentLinkValue("CounterAccount");
				       konten[0] = counterAccountLink.getKey(0);		
				} // end if
				String reiseKosten = "6650";
				if (datevConfig != null && datevConfig.hasValue("Reisekosten")) {
				  reiseKosten = datevConfig.stringValue("Reisekosten");
				} // end if
                konten[1] =  reiseKosten; //Reisekosten		
                String fahrzeugSteuerSchluessel = "93";
				if (datevConfig != null && datevConfig.hasValue("SteuerschluesselFahrzeug")) {
				  fahrzeugSteuerSchluessel = datevConfig.stringValue("SteuerschluesselFahrzeug");
				} // end if
				konten[2] = fahrzeugSteuerSchluessel; // Steuerschlüssel Fahrzeug
			} else  if (document.getType().equals("PeriodCosts")) { 				
				// PeriodCosts: slot 0 from the cost document's CustomerNumber; slot 1 from the
				// CounterAccount link, else from the supplier's CustomerNumber; tax key from the
				// VAT document's PreTax.
				if (!document.getValue("Cost").isNull()) {
					DocumentLink costLink = document.documentLinkValue("Cost");
					costLink.setAccessControl(false);	
					Document costDoc = null;
		            try {
		              costDoc = application.getDocument(costLink);
		            } catch (DataNotFoundException ex) {
		              application.handleException(ex);
		            } catch (AccessException ex) {
		              application.handleException(ex);
		            } // end try
				    if ((costDoc != null) && (costDoc.hasValue("CustomerNumber")) &&
				          (!costDoc.getValue("CustomerNumber").isNull())) { 
					  konten[0] = costDoc.stringValue("CustomerNumber");
					} // end if
				} // end if
				if (document.hasValue("CounterAccount") && !document.getValue("CounterAccount").isNull()) {
				       DocumentLink counterAccountLink = document.documentLinkValue("CounterAccount");
				       konten[1] = counterAccountLink.getKey(0);		
				} else if (!document.getValue("Supplier").isNull()) {
					DocumentLink supplierLink = document.documentLinkValue("Supplier");
					supplierLink.setAccessControl(false);	
					Document supplierDoc = null;
		            try {
		              supplierDoc = application.getDocument(supplierLink);
		            } catch (DataNotFoundException ex) {
		              application.handleException(ex);
		            } catch (AccessException ex) {
		              application.handleException(ex);
		            } // end try
				    if ((supplierDoc != null) && (supplierDoc.hasValue("CustomerNumber")) &&
				          (!supplierDoc.getValue("CustomerNumber").isNull())) { 
				    	konten[1] = supplierDoc.stringValue("CustomerNumber");
				    } // end if
				} // end if
				if (document.hasValue("ValueAddedTax") && !document.getValue("ValueAddedTax").isNull()) {
					DocumentLink valueAddedTaxLink = document.documentLinkValue("ValueAddedTax");
					valueAddedTaxLink.setAccessControl(false);	
					Document valueAddedTaxDoc = null;
		            try {
		              valueAddedTaxDoc = application.getDocument(valueAddedTaxLink);
		            } catch (DataNotFoundException ex) {
		              application.handleException(ex);
		            } catch (AccessException ex) {
		              application.handleException(ex);
		            } // end try
				    if ((valueAddedTaxDoc != null) && (valueAddedTaxDoc.hasValue("PreTax")) &&
				          (!valueAddedTaxDoc.getValue("PreTax").isNull())) { 
			            konten[2] =  valueAddedTaxDoc.stringValue("PreTax");
				    } // end if
				} // end if
			} else if (document.getType().equals("ItemSheet")) {
				// ItemSheet: counter account and cost account as for Receipt, but without a tax
				// lookup, so the tax key stays "1".
				if (document.hasValue("CounterAccount") && !document.getValue("CounterAccount").isNull()) {
				       DocumentLink counterAccountLink = document.documentLinkValue("CounterAccount");
				       konten[0] = counterAccountLink.getKey(0);		
				} // end if
				if (!document.getValue("Cost").isNull()) {
					DocumentLink costLink = document.documentLinkValue("Cost");
					costLink.setAccessControl(false);	
					Document costDoc = null;
		            try {
		              costDoc = application.getDocument(costLink);
		            } catch (DataNotFoundException ex) {
		              application.handleException(ex);
		            } catch (AccessException ex) {
		              application.handleException(ex);
		            } // end try
				    if ((costDoc != null) && (costDoc.hasValue("DatevCostAccount")) &&
				          (!costDoc.getValue("DatevCostAccount").isNull())) { 
				    	konten[1] = costDoc.stringValue("DatevCostAccount");
				    } // end if
				} // end if
			} else if (document.getType().equals("ForeignInvoiceLine")) {
				// ForeignInvoiceLine: slot 0 is the cost account, slot 1 the supplier number
				// reached via the linked invoice, and the tax key comes from the VAT document.
				if(!document.getValue("Cost").isNull()) {
				       DocumentLink costLink = document.documentLinkValue("Cost");
					   costLink.setAccessControl(false);	
					   Document costDoc = null;
			            try {
			              costDoc = application.getDocument(costLink);
			            } catch (DataNotFoundException ex) {
			              application.handleException(ex);
			            } catch (AccessException ex) {
			              application.handleException(ex);
			            } // end try
					    if ((costDoc != null) && (costDoc.hasValue("DatevCostAccount")) &&
					          (!costDoc.getValue("DatevCostAccount").isNull())) { 
				           konten[0] = costDoc.stringValue("DatevCostAccount");		
					    } // end if
				} // end if
				if ((document.hasValue("ValueAddedTax")) && (!document.getValue("ValueAddedTax").isNull())) {
					DocumentLink valueAddedTaxLink = document.documentLinkValue("ValueAddedTax");
					valueAddedTaxLink.setAccessControl(false);	
					Document valueAddedTaxDoc = null;
		            try {
		              valueAddedTaxDoc = application.getDocument(valueAddedTaxLink);
		            } catch (DataNotFoundException ex) {
		              application.handleException(ex);
		            } catch (AccessException ex) {
		              application.handleException(ex);
		            } // end try
				    if ((valueAddedTaxDoc != null) && (valueAddedTaxDoc.hasValue("PreTax")) &&
				          (!valueAddedTaxDoc.getValue("PreTax").isNull())) { 
			            konten[2] =  valueAddedTaxDoc.stringValue("PreTax");
				    } // end if
				} // end if
				if(!document.getValue("Invoice").isNull()) {
				   DocumentLink invoiceLink = document.documentLinkValue("Invoice");
				   invoiceLink.setAccessControl(false);	
				   Document invoiceDoc = null;
				   try {
					  invoiceDoc = application.getDocument(invoiceLink);
				   } catch (DataNotFoundException ex) {
					  application.handleException(ex);
				   } catch (AccessException ex) {
					  application.handleException(ex);
				   } // end try
				   if ((invoiceDoc != null) && (!invoiceDoc.getValue("Supplier").isNull())) {		  
				   	  DocumentLink supplierLink = invoiceDoc.documentLinkValue("Supplier");		
				   	  supplierLink.setAccessControl(false);
				   	  Document supplierDoc = null;
				   	  try {
				   		supplierDoc = application.getDocument(supplierLink);
				   	  } catch (DataNotFoundException ex) {
				   		application.handleException(ex);
				   	  } catch (AccessException ex) {
				   		application.handleException(ex);
				   	  }
							if ((supplierDoc != null) && (supplierDoc.hasValue("CustomerNumber")) &&
							      (!supplierDoc.getValue("CustomerNumber").isNull())) {
						        konten[1] = supplierDoc.stringValue("CustomerNumber");		
							} // end if
						} // end if
				} // end if

			} // end if

			// sicherheitshalber länge beschränken
			if ((konten[0] != null) && (konten[0].length() > KONTEN_LAENGE)) {
				// Accounts longer than KONTEN_LAENGE keep their leading characters: "123456789"
				// with length 8 becomes "12345678".
				konten[0] = konten[0].substring(0, KONTEN_LAENGE);
			} // end if 
			if ((konten[1] != null) && (konten[1].length() > KONTEN_LAENGE)) {
				konten[1] = konten[1].substring(0, KONTEN_LAENGE);
			} // end if 

			// Steuerschlüssel bei Storno anpassen
			if (cancel && konten[2].equals("93")) {
				// A tax key of "93" becomes "33" on cancellation, whichever branch set it; other
				// keys pass unchanged.
				konten[2] = "33";
			} // end if

			return konten;
	      } // end kontenHolen

    /**
     * Ruft die formatierten Anfang- und Endzeiten vom Dokument ab.
     */
	  protected static String[] getFormattedDates(Document document) {

		  // Returns from and to dates in TTMMJJ form for the header and the administration record.
		  // Both default to the current date when the document's field is missing; an unlisted
		  // type gets two empty strings.
		  String[] dates = new String[2];

		  String datumVon = "";
		  String datumBis = "";
		  DateTime beginn = new DateTime();
		  DateTime ende = new DateTime();
  
		  if (document.getType().equals("InvoiceHeader")) {
			  // InvoiceHeader uses DateBegin and DateEnd only when both are set; otherwise
			  // InvoiceDate, or the current date, fills both.
			  if ((!document.getValue("DateBegin").isNull()) && 
					  (!document.getValue("DateEnd").isNull()))
			  { // Typisches Start/Ende-Zeit 
				  if (!document.getValue("DateBegin").isNull()) {
					  beginn = new DateTime(document.dateValue("DateBegin")); 
				  } // end if
				  // übertragen
				  datumVon = formatDate(beginn, "TTMMJJ"); 
				  if (!document.getValue("DateEnd").isNull()) {
					  ende = new DateTime(document.dateValue("DateEnd"));
				  } // end if
				  datumBis = formatDate(ende, "TTMMJJ"); 
			  } else {  // sonst Belegdatum: Sowohl Start als Ende der Zeit
				  if (!document.getValue("InvoiceDate").isNull()) {
					  beginn = new DateTime(document.dateValue("InvoiceDate"));
				  } // end if
				  datumVon = formatDate(beginn, "TTMMJJ");
				  datumBis = datumVon;
			  } // end if
		  } else if (document.getType().equals("ForeignInvoiceLine")) {
      // The remaining types take ReceiptDate for both dates, so their range is a single day.
      if (document.hasValue("ReceiptDate") && !document.getValue("ReceiptDate").isNull()) {
        beginn = new DateTime(document.dateValue("ReceiptDate"));
      } // end if
      // übertragen
      datumVon = formatDate(beginn, "TTMMJJ"); 
      datumBis = datumVon;
    } else if (document.getType().equals("Receipt")) {
		  if (document.hasValue("ReceiptDate") && !document.getValue("ReceiptDate").isNull()) {
		    beginn = new DateTime(document.dateValue("ReceiptDate"));
		  } // end if
		  // übertragen
		  datumVon = formatDate(beginn, "TTMMJJ"); 
		  datumBis = datumVon;
		} else if (document.getType().equals("Drive")) {
       if (document.hasValue("ReceiptDate") && !document.getValue("ReceiptDate").isNull()) {
        beginn = new DateTime(document.dateValue("ReceiptDate"));
      } // end if
      // übertragen
      datumVon = formatDate(beginn, "TTMMJJ"); 
      datumBis = datumVon;
    } else if (document.getType().equals("PeriodCosts")) {
       if (document.hasValue("ReceiptDate") && !document.getValue("ReceiptDate").isNull()) {
        beginn = new DateTime(document.dateValue("ReceiptDate"));
      } // end if
      // übertragen
      datumVon = formatDate(beginn, "TTMMJJ"); 
      datumBis = datumVon;
    } else if (document.getType().equals("Travel")) {
        if (document.hasValue("ReceiptDate") && !document.getValue("ReceiptDate").isNull()) {
          beginn = new DateTime(document.dateValue("ReceiptDate"));
        } // end if
        // übertragen
        datumVon = formatDate(beginn, "TTMMJJ"); 
        datumBis = datumVon;
    } else if (document.getType().equals("ItemSheet")) {
        if (document.hasValue("ReceiptDate") && !document.getValue("ReceiptDate").isNull()) {
          beginn = new DateTime(document.dateValue("ReceiptDate"));
        } // end if
        // übertragen
        datumVon = formatDate(beginn, "TTMMJJ"); 
        datumBis = datumVon;
    } // end if
		  
        dates[0] = datumVon;
        dates[1] = datumBis;

        return dates;
		  
	  } // end getFormattedDates

} // end class DatevBewegungsdatenDatei
