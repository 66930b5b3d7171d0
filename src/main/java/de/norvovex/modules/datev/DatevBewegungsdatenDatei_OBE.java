/*
 * Turns one business document into a booking record for an export file made of fixed 256-character
 * blocks, or, with useOBE off, only fills the returned DatevExportRecord. In OBE mode
 * bewegungsdatenSichern reads the existing movement file and lifts the last running client total
 * out of its trailer. It then adds a header when the file is empty, appends the booking line from
 * buchungsSatz, pads to whole blocks, rewrites the header date range and reports block count and
 * last-marker offset to DatevVerwaltungsDatei_OBE.folgeSatz. buchungsSatz takes the amount in
 * cents from betragBestimmen, accounts and tax key from kontenHolen and the date from
 * getRecordDate, and may save an internal Transaction. KONTEN_LAENGE, summeMandant, projectile and
 * the overall interval are static fields set at the start of bewegungsdatenSichern and read by the
 * helpers, so that method must run first and concurrent exports would share them.
 */
package de.norvovex.modules.datev;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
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
 * Used only through static methods; all per-export state lives in static fields, so no instance is
 * ever created or needed.
 */
public class DatevBewegungsdatenDatei_OBE {
	/**
	 * buchungsSatz keeps only the last this many digits of the document key, e.g. digits 1234567
	 * become 234567.
	 */
	private static int DATEV_KEY_SIZE = 6; // Laenge Datev-Belegschluessel
	/**
	 * The booking text is capped at this many characters plus its one leading field-marker
	 * character, so at most 31 characters in the line.
	 */
	private static int DATEV_TEXT_SIZE = 30; // Laenge Buchungstext
	/**
	 * The written file content is padded to a multiple of this size; folgeSatz receives the
	 * content length divided by it and the last 'z' offset modulo it.
	 */
	private static int BLOCK_GROESSE = 256;
	/**
	 * The initial 9 only holds until the first bewegungsdatenSichern call, which overwrites it
	 * with a value clamped to 4..8; kontenHolen truncates accounts to it and buchungsSatz
	 * left-pads them with zeros to it.
	 */
	private static int KONTEN_LAENGE = 9;
	/**
	 * Previous running client total as a digit string (with a leading minus for negative totals);
	 * cleared per export, refilled from the existing file's trailer and increased by buchungsSatz
	 * with the current record's amount.
	 */
	private static String summeMandant = "";
	/**
	 * Assigned at the start of each bewegungsdatenSichern call; writeHeader, buchungsSatz and
	 * kontenHolen read the "Datev" customization through it and would fail with a null field if
	 * called before that.
	 */
	private static Projectile projectile; // der Projectile Server
	/**
	 * Together with gesamtEnde, the overall interval read from the administration file;
	 * getFormattedDates widens each document's month range to it, and both are null when no
	 * interval was found.
	 */
	private static DateTime gesamtBeginn;
	private static DateTime gesamtEnde;

	/**
	 * Export eines einzelnen Dokuments
	 * 
	 * @param application
	 * @param document
	 * @param exportAmount
	 * @param currency
	 * @param cancel
	 * @param useOBE
	 * @return
	 */
	public static DatevExportRecord bewegungsdatenSichern(Application application,
			Document document, Double exportAmount, String currency, boolean cancel, boolean useOBE) throws DatevException {
		// Created before any booking is built so buchungsSatz can fill it in; the same object is
		// returned in both OBE and non-OBE mode.
		DatevExportRecord datevExportRecord = new DatevExportRecord(document);

		// Cleared so a total from an earlier export does not leak into this one; in OBE mode it is
		// reloaded from the existing file before buchungsSatz runs.
		summeMandant = "";
		// Stored in the static field because the private helpers read the customization through it
		// rather than taking it as a parameter.
		projectile = (Projectile) application
				.getComponentOfType(Projectile.class); // der Projectile Server

		DatevConfig datevConfig = (DatevConfig) application.getComponentOfType(
				DatevConfig.class); // die Datev Konfiguration

		// Only the first character of the configured account length is used: the number is turned
		// into text, two fill characters are appended so at least one character exists, then all
		// but the first are dropped; e.g. 6 gives "6". A blank first character falls back to 8.
		String laengeSachkonto = "8";
		laengeSachkonto = "" + datevConfig.getAccountLength();
		laengeSachkonto = laengeSachkonto + DatevUtils.returnFills(2);
		laengeSachkonto = laengeSachkonto.substring(0, 1);
		if (laengeSachkonto.trim().equals(""))
			laengeSachkonto = "8";
		else {
			// The single digit is clamped to 4..8, e.g. 3 becomes 4 and 9 becomes 8; 5 to 8 pass
			// unchanged.
			int laenge = new Value(laengeSachkonto).intValue();
			if (laenge < 4)
				laengeSachkonto = "4";
			else if (laenge > 8)
				laengeSachkonto = "8";
		}
		// Must be set before buchungsSatz runs, since kontenHolen truncates to it and the zero
		// padding of account and counter account is computed from it.
		KONTEN_LAENGE = new Value(laengeSachkonto).intValue();
				
		// Without OBE only the booking is built, to fill datevExportRecord; the returned line is
		// discarded and no file is written.
		if(!useOBE)
			buchungsSatz(application, 
					document, 
					exportAmount,
					cancel, 
					currency,
					datevExportRecord);
		
		// The export folder is created in both modes, even when only the record is filled.
		String pathName = datevConfig.getExportPath(document);
		File exportFolder = new File(pathName);
		exportFolder.mkdirs();
		
		if (useOBE) {
			String header = "";
			String versionsSatz = "";
			
			// The returned file number chooses the movement file name: 1 gives DE001, 2 gives
			// DE002.
			int dateiNummer = DatevVerwaltungsDatei_OBE.dateiNummerSatz(application, true, pathName);
			// When no interval is returned both bounds are cleared, so getFormattedDates then uses
			// only the document's own month.
			DateTime[] gesamtInterval = DatevVerwaltungsDatei_OBE.gesamtInterval(application, pathName);
			if (gesamtInterval != null) {
				gesamtBeginn = gesamtInterval[0];
				gesamtEnde = gesamtInterval[1];
			} else {
				gesamtBeginn = null;
				gesamtEnde = null;
			}
	
			// Bewegungsdatendatei oeffnen
			String fileName = pathName + File.separator;
			if (dateiNummer == 1)
				fileName += "DE001";
			else if (dateiNummer == 2)
				fileName += "DE002";
	
			// Collects the previous file content; readLine strips line terminators, so line breaks
			// in the file do not survive the rewrite.
			String vorherigerStand = "";
			FileReader fileReader;
			try {
				// A missing file raises FileNotFoundException before anything is read, leaving
				// vorherigerStand empty, which selects the header branch below.
				fileReader = new FileReader(fileName);
				if (fileReader != null) {
					BufferedReader reader = new BufferedReader(fileReader);
					if (reader != null) {
						String line = "";
						while ((line = reader.readLine()) != null) {
							vorherigerStand += line;
						}
					}
				}
				fileReader.close();
			} catch (FileNotFoundException ex) {
				// Do nothing: Most frequent case that the file does not exist,
				// therefore create header.
			} catch (IOException ex) {
				// Other read errors are only logged; the export continues with whatever had been
				// read so far.
				application.log(ex);
			}
	
			// Character with value 0, used as filler both for the blanked old trailer and for the
			// block padding.
			char[] fillChar = { 0 };
	
			/*
			 * Wenn die Datei leer ist, wird ein neuer Header geschrieben. Wenn die Datei
			 * gefuellt ist, wird gleich die Summe bestimmt.
			 */
			if (vorherigerStand.length() < 1) {
				// A header is written only for an empty or missing file; versionsSatz stays empty
				// in both branches.
				header = writeHeader(application, document);
				versionsSatz = "";
			} else {
				// Summe Mandant neu ermitteln
				// Alte vorzeichenbehaftete Gesamtsumme ermitteln und Stelle im
				// buchungsstring speichern
				int lastX = vorherigerStand.lastIndexOf("yx");
				// The previous trailer written by buchungsSatz is "x" (total not negative) or "w"
				// (negative) plus 12 digits plus "yz", and follows the "y" that ends the record,
				// so "yx" or "yw" locate it.
				int lastW = vorherigerStand.lastIndexOf("yw");
				// Only the later of the two markers is used, which is the most recently written
				// total; when neither exists both indexes are -1 and nothing is changed.
				if (lastX > lastW) {
					lastX++;
					String korr = vorherigerStand.substring(0, lastX);
					// After the increment lastX points at the 'x'; the 12 characters after it are
					// the stored digits, e.g. "...o1yx000000012345yz" gives "000000012345".
					summeMandant = vorherigerStand.substring(lastX + 1, lastX + 13);
					// buchungsstring uebertragen
					korr += DatevUtils.returnFills(new String(fillChar), 15);
					// The 15-character trailer (letter, 12 digits, "yz") is replaced by 15 fill
					// characters and copying resumes after the 'z', so the file length and its
					// block alignment stay unchanged.
					korr += vorherigerStand.substring(lastX + 15);
					vorherigerStand = korr;
				}
				// Same handling for a negative total, where the letter 'w' carried the sign.
				if (lastW > lastX) {
					lastW++;
					String korr = vorherigerStand.substring(0, lastW);
					// The stored digits are unsigned, so the sign signalled by 'w' is restored as
					// a leading minus before buchungsSatz adds to it.
					summeMandant = "-" + vorherigerStand.substring(lastW + 1, lastW + 13);
					// buchungsstring uebertragen
					korr += DatevUtils.returnFills(new String(fillChar), 15);
					korr += vorherigerStand.substring(lastW + 15);
					vorherigerStand = korr;
				}
			}
	
			// Runs after summeMandant is loaded because it adds this record's amount to that total
			// and appends the new trailer to the line.
			String buchungsSatz = buchungsSatz(application, document, exportAmount, cancel, currency, datevExportRecord);
			
			// Six fill characters close the new booking before block padding.
			String result = header + versionsSatz + buchungsSatz + DatevUtils.returnFills(new String(fillChar), 6);
			// Auffuellen bis Block Ende
			int fehlzeichen = (BLOCK_GROESSE - (result.length() % BLOCK_GROESSE)) % BLOCK_GROESSE;
			// fehlzeichen = (256 - length % 256) % 256, e.g. 300 characters need 212 more to reach
			// 512, while 512 needs 0 because the outer modulo avoids adding a whole empty block.
			// The previous content was padded the same way, so the combined file stays block
			// aligned.
			result += DatevUtils.returnFills(new String(fillChar), fehlzeichen);
	
			String datumVon = "";
			String datumBis = "";
			// Computed again here, independently of writeHeader, to refresh the range stored in an
			// existing header.
			String[] dates = getFormattedDates(application, document);
			datumVon = dates[0]; // (TTMMJJ)
			datumBis = dates[1]; // (TTMMJJ)
	
			// wichtig fuer Datev Sammelrechnung , ist die Eintragung Abrechnungsdatum
			// $datumVon (TTMMJJ)
			// $datumBis (TTMMJJ)
			if (vorherigerStand.length() > 40) {
				// Characters 28 to 39 of the existing content, the two six-character dates, are
				// replaced by the current range; in writeHeader's layout 22 characters of fixed
				// fields plus the statement number precede the dates, so this position holds when
				// that number is six characters long.
				String vorDatum = vorherigerStand.substring(0, 28);
				String nachDatum = vorherigerStand.substring(40);
				vorherigerStand = vorDatum + datumVon + datumBis + nachDatum;
			}
			// The old content, with its trailer blanked and dates refreshed, comes first and the
			// new booking block follows.
			result = vorherigerStand + result;
	
			PrintWriter bewegungsdatenFile = null;
			// The file is overwritten as a whole (append false); a write error goes to
			// handleException and the administration record below is still written.
			try {
				// File holen fuer schreibzugriff
				bewegungsdatenFile = new PrintWriter(new FileWriter(fileName, false));
				bewegungsdatenFile.print(result);
				bewegungsdatenFile.close();
			} catch (IOException ex) {
				application.handleException(ex);
			}
	
			// Datensatz fuer die Verwaltungsdatei holen
			String abrechnungsNr = "";
			// The statement number is "0001" followed by the last two digits of the current
			// four-digit year.
			DateTime now = new DateTime();
			int jahrInt = now.get(Calendar.YEAR); // Jahr
			String jahr = new Value(jahrInt).stringValue();
			jahr = jahr.substring(2);
			abrechnungsNr = "0001" + jahr; // 0001YY
	
			// Wie teilbar ist $result
			int anzahlBloecke = result.length() / BLOCK_GROESSE;
	
			// $aufzaehleNROderZ
			int lastZ = result.lastIndexOf("z");
			// The last 'z' always belongs to the new trailer, since only fill characters follow
			// it; its index modulo 256 is its offset within the last block, e.g. index 530 gives
			// 18. The block count above is exact because the content is a multiple of 256, e.g.
			// 768 characters give 3.
			lastZ %= BLOCK_GROESSE;
	
			// Records the file's block count, end offset and date range in the administration file
			// kept by DatevVerwaltungsDatei_OBE.
			DatevVerwaltungsDatei_OBE.folgeSatz(application, 
					true, 
					abrechnungsNr, 
					datumVon, 
					datumBis,
					anzahlBloecke,
					lastZ, 
					pathName);
		}
		
		// In both modes the record carries the accounts, amount, dates and text collected by
		// buchungsSatz.
		return datevExportRecord;
	}

	/**
	 * Builds the lead record of a new movement file by concatenating fixed-width fields that end
	 * in "y". Values from the "Datev" customization are padded and cut to their width; missing
	 * values keep blank fills.
	 */
	private static String writeHeader(Application application, Document document) {

		// May be null; every optional field below then keeps its blank default.
		Document datevConfig = projectile.getCustomization("Datev");

		// Bewegungsdaten-Satz 1 erzeugen

		// $vorlaufbeginn (1 Zeichen)
		char[] vorlaufbeginnChar = { (char) 29 };
		String vorlaufbeginn = new String(vorlaufbeginnChar);

		// $kennungNeuVorlauf (1 Zeichen)
		char[] kennungNeuVorlaufChar = { (char) 24 };
		String kennungNeuVorlauf = new String(kennungNeuVorlaufChar);


		// $versionsNr  (1 Zeichen)
		char[] versionsNrChar = { (char) 49 };
		String versionsNr = new String(versionsNrChar);

		// $datenTraegerNr (3 Zeichen)
		String datenTraegerNr = "001";
		// Two-character application number placed right after the three-character carrier number.
		String anwendungsNr = new String("11"); // (11 fuer Finanzbuchfuehrung)
		// $namensKuerzel (2 Zeichen)
		
		String namensKuerzel = DatevUtils.returnFills(2);
		if (datevConfig != null) {
			if (datevConfig.hasValue("NamensKuerzel")) {
				// Padded with spaces and then cut, so the field is always exactly two characters:
				// "A" becomes "A " and "ABC" becomes "AB".
				namensKuerzel = datevConfig.stringValue("NamensKuerzel");
				namensKuerzel = namensKuerzel + "   ";
				namensKuerzel = namensKuerzel.substring(0, 2);
			}
		}

		// $beraterNr (7 Zeichen)
		String beraterNr = DatevUtils.returnFills(7);
		if (datevConfig != null) {
			if (datevConfig.hasValue("BeraterNummer")) {
				// Padded and cut to exactly seven characters, e.g. "12345" becomes "12345"
				// followed by two spaces.
				beraterNr = datevConfig.stringValue("BeraterNummer");
				beraterNr = beraterNr + "        ";
				beraterNr = beraterNr.substring(0, 7);
			}
		}
		// $mandant (5 Zeichen)
		String mandant = DatevUtils.returnFills(5);
		if (datevConfig != null) {
			if (datevConfig.hasValue("Mandant")) {
				// Padded and cut to exactly five characters, the same way as the other configured
				// fields.
				mandant = datevConfig.stringValue("Mandant");
				mandant = mandant + "      ";
				mandant = mandant.substring(0, 5);
			}
		}

		// $abrechnungsNr
		String abrechnungsNr = DatevUtils.createStatementNumber();

		// $datumVon, $datumBis  (je 6 Zeichen TTMMJJ)
		String datumVon = "";
		String datumBis = "";
		// Month-based range of the document, widened to the overall interval when one was loaded
		// in bewegungsdatenSichern.
		String[] dates = getFormattedDates(application, document);
		datumVon = dates[0]; // (TTMMJJ)
		datumBis = dates[1]; // (TTMMJJ) 
		
		// $primanotaSeite (3 Zeichen)
		String primanotaSeite = "001";
		// $passwort (4 Zeichen)
		String passwort = DatevUtils.returnFills(4);
		if (datevConfig != null) {
			if (datevConfig.hasValue("Passwort")) {
				// Padded with five fill characters and cut to four, so shorter values are filled
				// and longer ones truncated.
				passwort = datevConfig.stringValue("Passwort");
				passwort += DatevUtils.returnFills(5);
				passwort = passwort.substring(0, 4);
			}
		}

		// $anwendungsInfo (16 Zeichen)
		String anwendungsInfo = DatevUtils.returnFills(16);
		// $inputInfo (16 Zeichen)
		String inputInfo = DatevUtils.returnFills(16);
		// $satzEnde (1 Zeichen)

		String satzEnde = "y";

		// header zusammen bauen
		String result = "";
		// Widths in order: 1+1+1+3+2+2+7+5 = 22 characters, then the statement number, 6+6 date
		// characters, 3 for the journal page, 4, 16, 16 and the closing "y"; bewegungsdatenSichern
		// relies on the dates following at offset 28.
		result += vorlaufbeginn + kennungNeuVorlauf + versionsNr + datenTraegerNr + anwendungsNr
				+ namensKuerzel + beraterNr + mandant + abrechnungsNr + datumVon + datumBis
				+ primanotaSeite + passwort + anwendungsInfo + inputInfo + satzEnde;
		return result;
	}

	/**
	 * Builds one booking line in which each field starts with a letter marker: signed amount, tax
	 * key with counter account, document number, day and month, account, optional cost centre,
	 * booking text, field end and "o1y". It then appends the new running total trailer, fills
	 * datevExportRecord and, when configured, saves an internal Transaction.
	 */
	private static String buchungsSatz(Application application, Document document,
			Double exportAmount, boolean cancel, String currency,
			DatevExportRecord datevExportRecord) throws DatevException {
		String umsatz = "";
		String belegFeld1 = "b";
		// A cancellation is booked on the current date; otherwise the document's own date from
		// getRecordDate is used.
		DateTime satzDatum = new DateTime();
		if (!cancel)
			satzDatum = getRecordDate(application, document);
		// "d" plus day and month, e.g. day 5 of month 3 gives "d0503".
		String datum = "d" + formatDate(satzDatum, "TTMM");
		String gegenKonto = "";
		String konto = "";
		String kost1 = "f";

		// Field-end character that closes the booking text before the record end.
		char[] feldEndeChar = { 28 };
		String feldEnde = new String(feldEndeChar);

		String transactionAmount = "";
		// Amount in cents from betragBestimmen, already negated for cancellations, so it matches
		// the amount used elsewhere for the same document.
		int total = 0; // Rechnungsbetrag holen und formatieren
		// Endbetrag muss mit Beschreibungssatz uebereinstimmen
		total = betragBestimmen(document, cancel, exportAmount);
		
		// Separators and the minus are removed to leave bare digits, and the sign is written
		// explicitly: -12345 becomes "-12345" and 12345 becomes "+12345".
		transactionAmount = new Value(total).stringValue();
		transactionAmount = StringUtils.change(".", "", transactionAmount);
		transactionAmount = StringUtils.change(",", "", transactionAmount);
		transactionAmount = StringUtils.change("-", "", transactionAmount);
		// A zero amount takes the minus branch and is written as "-0".
		if (total > 0) {
			umsatz = "+" + transactionAmount;
		} else {
			umsatz = "-" + transactionAmount;
		}
		// Yields counter account, account and tax key; it throws DatevException when an account
		// contains letters, which aborts this booking.
		String[] konten = kontenHolen(application, document, cancel);

		// Stays a single space for document types not listed below; each listed type reads its own
		// number field.
		String documentKey = " ";
		if (document.getType().startsWith("InvoiceHeader"))
			documentKey = document.stringValue("Invoice");
		else if (document.getType().startsWith("InvoiceLine")) {
			// An invoice line uses the key of its linked invoice, read with access control
			// switched off.
			DocumentLink link = document.documentLinkValue("Invoice");
			link.setAccessControl(false);
			documentKey = link.getKey(0);
		} else if (document.getType().equals("Receipt"))
			documentKey = document.stringValue("Receipt");
		else if (document.getType().equals("Drive"))
			documentKey = document.stringValue("Drive");
		else if (document.getType().equals("PeriodCosts"))
			documentKey = document.stringValue("PeriodCost");
		else if (document.getType().startsWith("Travel"))
			documentKey = document.stringValue("Travel");
		else if (document.getType().equals("ItemSheet"))
			documentKey = document.stringValue("ItemNumber");
		else if (document.getType().equals("ForeignInvoiceLine")) {
			DocumentLink link = document.documentLinkValue("Invoice");
			link.setAccessControl(false);
			documentKey = link.getKey(0);
		} else if (document.getType().equals("Credit"))
			documentKey = document.stringValue("Credit");
		else if (document.getType().equals("PeriodCostPosition")) {
			// A period cost position uses the number of its parent period cost, if that can be
			// loaded.
			Document periodCost = getPeriodCost(application, document);
			if (periodCost != null)
				documentKey = periodCost.stringValue("PeriodCost");
		}

		// Alphabetische Zeichen raus
		documentKey = DatevUtils.removeAllNonNumerals(documentKey);

		// Only digits remain after cleaning; keys longer than six keep their last six digits, e.g.
		// 1234567 gives 234567.
		if (documentKey.length() > DATEV_KEY_SIZE) {
			int length = documentKey.length(); // die letzten Stellen behalten
			documentKey = documentKey.substring(length - DATEV_KEY_SIZE, length);
		}
		belegFeld1 += documentKey;

		/*
		 * Gegenkonto & konto
		 */
		if (konten[0] != null && konten[1] != null) {
			// Both accounts are taken only together; if either is missing both stay empty and the
			// padding below turns them into zeros, e.g. "00000000" with a length of 8.
			gegenKonto = konten[0];
			konto = konten[1];
		}

		// Konto und GegenKonto am Anfang mit "0" fuellen
		gegenKonto = DatevUtils.returnFills("0", KONTEN_LAENGE - gegenKonto.length())
				+ gegenKonto;
		// Left-padded with zeros to KONTEN_LAENGE, e.g. "4400" with length 8 gives "00004400";
		// kontenHolen already cut longer values, so the fill count is never negative.
		konto = DatevUtils.returnFills("0", KONTEN_LAENGE - konto.length()) + konto;

		// The record gets the padded counter account without tax key; the key is stored separately
		// and again in the combined value below.
		datevExportRecord.setCounterAccount(gegenKonto);
		datevExportRecord.setAdditionalKeys(konten[2]);

		// Die Eingabe konto und gegenKonto mit Buchungsartenkennzeichen
		gegenKonto = konten[2] + gegenKonto;
		// The tax key goes in front of the counter account, then the marker, e.g. key "9" and
		// "00001200" give "a900001200".
		gegenKonto = "a" + gegenKonto; // Kennzeichen vor GegenKonto
		konto = "e" + konto; // Kennzeichen vor Konto

		/*
		 * Kostenstelle
		 */
		String kostenstelle = "";
		try {
			// A CostCenterException is treated like an empty cost centre.
			kostenstelle = DatevUtils.kostenstellenHolen(document);
		} catch (CostCenterException ex) {
			// do nothing
		}
		// Without a cost centre the whole field including its "f" marker is left out of the line.
		if (kostenstelle.trim().equals(""))
			kost1 = "";
		else
			kost1 += kostenstelle;

		/*
		 * Interne Buchung erstellen, wenn in der Konfiguration eingeschaltet
		 */
		Document datevConfig = projectile.getCustomization("Datev");
		// Internal booking happens only when the customization exists, has InternesBuchen and that
		// value is true.
		if (datevConfig != null) {
			if (datevConfig.hasValue("InternesBuchen")) {
				// prüfen ob buchen erlaubt und erzwungen wird ansonsten nix tun
				if (datevConfig.booleanValue("InternesBuchen")) {
					
					// Dated now, regardless of the booking date written to the file.
					Transaction transaction = new Transaction(application);
					transaction.setHeaderField("Date", new Value(new DateTime()));

					try {
						// Two positions are needed for the debit and credit sides; an
						// AccountingException here is ignored and later setValue calls may then
						// fail into the catch blocks below.
						transaction.addPosition();
						transaction.addPosition();
					} catch (AccountingException ex) {
					}

					// Cents back to currency units, e.g. 12345 becomes 123.45.
					double buchungsBetrag = (double) total / 100;

					try {
						// Position 0 takes the negated amount and the account link built from
						// konten[0], the counter account, despite the variable name
						// kontoDocumentLink; position 1 takes the positive amount with konten[1].
						transaction.setValue(0, "Amount", new Value(0 - buchungsBetrag));
						DocumentLink kontoDocumentLink = new DocumentLink(".", "Default", "Account",
								new Value(konten[0]));
						transaction.setValue(0, "Source", new Value(new DocumentLink(document)));

						transaction.setValue(1, "Amount", new Value(buchungsBetrag));
						DocumentLink gegenKontoDocumentLink = new DocumentLink(".", "Default",
								"Account", new Value(konten[1]));
						transaction.setValue(1, "Source", new Value(new DocumentLink(document)));

						// Account documents that cannot be found or read stay null, and that
						// position is then saved without an account link.
						Document kontoDoc = null;
						try {
							kontoDoc = application.getDocument(kontoDocumentLink);
						} catch (DataNotFoundException ex) {
						} catch (AccessException ex) {
						}

						Document gegenKontoDoc = null;
						try {
							gegenKontoDoc = application.getDocument(gegenKontoDocumentLink);
						} catch (DataNotFoundException ex) {
						} catch (AccessException ex) {
						}

						if (kontoDoc != null)
							transaction.setValue(0, "Account", new Value(kontoDocumentLink));
						if (gegenKontoDoc != null)
							transaction.setValue(1, "Account", new Value(gegenKontoDocumentLink));

						// Saved as "Performed" only if at least one of the two accounts exists;
						// otherwise nothing is stored. Any failure is passed to handleException
						// and the file export continues.
						if ((kontoDoc != null) || (gegenKontoDoc != null))
							transaction.save("Performed");
					} catch (DatastoreException e) {
						// Datensatz konnte nicht gespeichert werden
						application.handleException(e);
					} catch (Exception e) {
						application.handleException(e);
					}
				}
			}
		}// Ende interne Buchung

		// Buchungstext bauen
		char[] buchungsTextChar = { (char) 30 };
		// Starts with a marker character, which counts toward the 31-character limit and is
		// stripped again for the record.
		String buchungsText = new String(buchungsTextChar);

		// A Description field wins whenever the type has it, even when it is null, in which case
		// the text stays just the marker.
		if (document.hasValue("Description")) {
			if (!document.getValue("Description").isNull()) {
				String description = document.stringValue("Description");
				description = DatevUtils.cleanString(description);
				buchungsText += description;
			}
		} else if (document.getType().equals("Drive")
				|| document.getType().startsWith("Travel")) {
			// For drives and travel: BookingText if the field exists (empty when null, with no
			// further fallback), else Purpose, else the document caption.
			String description = "";
			if (document.hasValue("BookingText")) {
				if (!document.getValue("BookingText").isNull())
					description = document.stringValue("BookingText");
			} else if (!document.getValue("Purpose").isNull())
				description = document.stringValue("Purpose");
			else
				description = application.getCaption(new DocumentLink(document), true);
			description = DatevUtils.cleanString(description);
			buchungsText += description;
		} else if (document.getType().equals("ItemSheet"))
			buchungsText += document.getDisplayName(false);

		// Line breaks and tabs would break the single-line record; newlines and tabs become spaces
		// and carriage returns are dropped.
		buchungsText = StringUtils.change("\n", " ", buchungsText);
		buchungsText = StringUtils.change("\r", "", buchungsText);
		// After this the text is cut to the marker plus 30 characters, e.g. a 45-character
		// description keeps its first 30.
		buchungsText = StringUtils.change("\t", " ", buchungsText);

		// Buchungstext ggf. auf 30 Zeichen (plus Feldkennzeichen) beschränken
		if (buchungsText.length() > DATEV_TEXT_SIZE)
			buchungsText = buchungsText.substring(0, DATEV_TEXT_SIZE + 1);

		// Record end; the line is assembled in the order amount, counter account, document number,
		// date, account, cost centre, text, field end, record end.
		String satzEnde = "o1y";

		// Gesammten String zusammensetzen
		String result = umsatz + gegenKonto + belegFeld1 + datum + konto + kost1 + buchungsText
				+ feldEnde + satzEnde;

		// Summe Mandant hochrechnen
		umsatz = StringUtils.change("+", "", umsatz);
		// The signed amount in cents, e.g. "-20000" becomes -20000 after removing "+".
		double satzBetrag = new Value(umsatz).doubleValue();
		double summeBisher = new Value(summeMandant).doubleValue();
		double summeMandantNeu = 0;

		// New running total in cents, e.g. a previous "000000012345" plus -20000 gives -7655.
		summeMandantNeu = summeBisher + satzBetrag; // umschalten- (yw -> yx)
		String beginOfSumCharacter = "x";
		// Negative totals get 'w', zero or positive get 'x'; bewegungsdatenSichern uses this
		// letter to restore the sign on the next export.
		if (summeMandantNeu < 0) {
			beginOfSumCharacter = "w";
		}
		// String Laenge max.12 ohne Nachkommastellen
		String neu = new Value(summeMandantNeu).stringValue();
		neu = StringUtils.change(".", "", neu);
		neu = StringUtils.change(",", "", neu);
		neu = StringUtils.change("-", "", neu); // Vorzeichen braucht kein Feld

		// all information gathered
		datevExportRecord.setTransactionNumber(documentKey);
		// substring(1) drops the "e" and "a" markers, so the record gets the padded account and
		// the tax key plus counter account.
		datevExportRecord.setAccount(konto.substring(1));
		datevExportRecord.setCombinedCounterAccount(gegenKonto.substring(1));
		// The record amount is in currency units, e.g. 12345 cents become 123.45.
		datevExportRecord.setAmount(((double)total * 0.01));
		datevExportRecord.setCostCenter(kostenstelle);
		
		// Receipt date: an invoice header uses InvoiceDate, an invoice line the date of its linked
		// invoice, and other types their ReceiptDate if present.
		if (document.getType().equals("InvoiceHeader")) {
			if (!document.getValue("InvoiceDate").isNull())
				datevExportRecord.setReceiptDate(document.dateValue("InvoiceDate"));
		} else if (document.getType().equals("InvoiceLine")) {
			try {
				// A read error only leaves the receipt date unset; datastore errors are logged and
				// access errors ignored.
				Document invoice = document.followLink("Invoice", false);
				if (invoice != null) {
					if (!invoice.getValue("InvoiceDate").isNull())
						datevExportRecord.setReceiptDate(invoice.dateValue("InvoiceDate"));
				}
			} catch (DatastoreException e) {
				application.log(e);
				// DO nothing, just don't set the receipt date
			} catch (AccessException e) {
				// DO nothing, just don't set the receipt date
			}
		} else if (document.hasValue("ReceiptDate")
				&& !document.getValue("ReceiptDate").isNull())
			datevExportRecord.setReceiptDate(document.dateValue("ReceiptDate"));
		
		if (document.hasValue("Employee") 
				&& !document.getValue("Employee").isNull()) {
			// The employee is loaded with access control off; access errors are ignored and
			// datastore errors logged.
			DocumentLink link = document.documentLinkValue("Employee");
			link.setAccessControl(false);
			try {
				Document employee = application.getDocument(link);
				if (employee != null)
					datevExportRecord.setEmployee(employee);
			} catch (AccessException e) {
				// ignore
			} catch (DatastoreException e) {
				application.log(e);
			}
		}
		// The record gets the text without its leading marker.
		datevExportRecord.setBookingText(buchungsText.substring(1));
		
		// Trailer of 15 characters: letter, total digits zero-padded to 12, then "yz", e.g. -7655
		// gives "w000000007655yz"; bewegungsdatenSichern blanks exactly these 15 characters on the
		// next export.
		String mandantSumme = beginOfSumCharacter
				+ DatevUtils.returnFills("0", 12 - neu.length());
		mandantSumme = mandantSumme + neu + "yz";

		result += mandantSumme;
		return result;
	}

	/**
	 * Formats a date as two-digit day and month, plus the last two digits of the year in mode
	 * "TTMMJJ"; any other mode gives day and month only.
	 */
	private static String formatDate(DateTime date, String mode) {
		String day = "";
		String month = "";
		String year = "";
		int dayInt = date.get(Calendar.DATE); // Tag des Monats
		// Calendar months count from 0, so 1 is added, e.g. the internal 10 becomes 11.
		int monthInt = date.get(Calendar.MONTH) + 1; // Monat (0-basiert)
		int yearInt = date.get(Calendar.YEAR); // Jahr

		if (dayInt < 10)
			day = "0" + new Value(dayInt).stringValue();
		else
			day = new Value(dayInt).stringValue();
		if (monthInt < 10)
			month = "0" + new Value(monthInt).stringValue();
		else
			month = new Value(monthInt).stringValue();

		year = new Value(yearInt).stringValue();
		// Takes the last two digits of a four-digit year, so day 7 of month 11 in a year ending in
		// 31 gives "071131".
		year = year.substring(2);
		if (mode.equals("TTMMJJ"))
			return day + month + year;
		else if (mode.equals("TTMM"))
			return day + month;
		else
			return day + month;
	}

	/**
	 * Betrag eines Dokuments ermitteln
	 * 
	 * @param document
	 * @param cancel
	 * @param exportAmount
	 * @return
	 */
	public static int betragBestimmen(Document document, boolean cancel, Double exportAmount) {
		int total = 0;
		double betrag = 0;
		
		// The explicit amount is converted by multiplying by 100 and casting to int.
		if (exportAmount != null)
			total = (int) (exportAmount * 100);
		else {
			// Invoice headers use the invoice total; this check is separate from the type chain
			// below, which none of its types match.
			if (document.getType().startsWith("InvoiceHeader")) {
				if (document.getValue("InvoiceTotal") != null && !document.getValue("InvoiceTotal").isNull())
					betrag = document.doubleValue("InvoiceTotal");
			}
			if (document.getType().startsWith("InvoiceLine")) {
				if (document.getValue("AmountExternal") != null && !document.getValue("AmountExternal").isNull()) {
					// The line amount is net, so the invoice's tax rate is added, e.g. 100.00 with
					// TaxAmount 19 gives 100 × 119 / 100 = 119.00, rounded to two decimals.
					betrag = document.doubleValue("AmountExternal");
					try {
						Document invoice = document.followLink("Invoice", false);
						if (invoice != null) {
							if (!invoice.getValue("ValueAddedTax").isNull()) {
								Document vat = invoice.followLink("ValueAddedTax");
								if (vat != null) {
									double vatAmount = vat.doubleValue("TaxAmount");
									betrag *= (100 + vatAmount) / 100;
								}
							}
						}
					} catch (AccessException e) {
						// ignore
					} catch (DatastoreException e) {
						document.getApplication().log(e);
					}
					betrag = Value.round(betrag, 2); // round correctly
				}
			} else if (document.getType().equals("Receipt")) {
				if (document.getValue("AmountTotal") != null && !document.getValue("AmountTotal").isNull())
					betrag = document.doubleValue("AmountTotal");
			} else if (document.getType().equals("Drive")) {
				if (document.getValue("Amount") != null && !document.getValue("Amount").isNull())
					betrag = document.doubleValue("Amount");
			} else if (document.getType().equals("PeriodCosts")) {
				if (document.getValue("Total") != null && !document.getValue("Total").isNull())
					betrag = document.doubleValue("Total");
			} else if (document.getType().equals("ItemSheet")) {
				if (document.getValue("AmountTotal") != null && !document.getValue("AmountTotal").isNull())
					betrag = document.doubleValue("AmountTotal");
			} else if (document.getType().equals("ForeignInvoiceLine")) {
				if (document.getValue("AmountExternal") != null && !document.getValue("AmountExternal").isNull())
					betrag = document.doubleValue("AmountExternal");
			} else if (document.getType().startsWith("Travel") && !document.getType().equals("Travel")) {
				// Travel subtypes (type names that start with "Travel" but are not exactly
				// "Travel") use their Sum.
				if (document.getValue("Sum") != null && !document.getValue("Sum").isNull())
					betrag = document.doubleValue("Sum");
			} else if (document.getType().startsWith("Travel")) {
				// A plain "Travel" document books its catering expenses minus the part already
				// exported, e.g. 48 − 20 = 28; a cancellation books the negated exported part,
				// -20. Without an exported amount, a cancellation negates the full value.
				if (!document.getValue("CateringExpenses").isNull())
					betrag = document.doubleValue("CateringExpenses");
				if (document.hasValue("ExportedAmount") && !document.getValue("ExportedAmount").isNull()) {
					if (!cancel) {
						betrag -= document.doubleValue("ExportedAmount");
					} else
						betrag = 0 - document.doubleValue("ExportedAmount");
				} else if (cancel)
					betrag = 0 - betrag;
			} else if (document.getType().equals("Credit")) {
				if (document.getValue("AmountTotal") != null && !document.getValue("AmountTotal").isNull())
					betrag = document.doubleValue("AmountTotal");
			} else if (document.getType().equals("PeriodCostPosition")) {
				if (document.getValue("AmountPartTotal") != null && !document.getValue("AmountPartTotal").isNull())
					betrag = document.doubleValue("AmountPartTotal");
			}

			// To cents, then rounded to six decimals to absorb binary error, e.g. 0.29 × 100 is
			// 28.999999999999996 in floating point and rounds to 29.
			betrag = betrag * 100;

			Value v = new Value(betrag);
			v.round(6);

			// ganze Zahl
			total = v.intValue();

			// vorzeichen drehen wenn Storno-Buchung
			if (!document.getType().equals("Travel")) {
				// Plain "Travel" documents already got their cancellation sign above, so only
				// other types are negated here.
				if (cancel)
					total = 0 - total;
			}
		}
		return total;
	}

	/**
	 * Determine the correct account numbers
	 * 
	 * @param application
	 * @param document
	 * @param cancel
	 * @return
	 * @throws DatevException
	 */
	private static String[] kontenHolen(Application application, Document document,
			boolean cancel) throws DatevException {
		// Holds counter account, account and tax key in that order; the accounts stay null when no
		// source is found. After the type-specific lookups, accounts are cut to KONTEN_LAENGE,
		// cancellations change the tax key and letters in any entry raise DatevException.
		String[] konten = new String[3];
		konten[0] = null;
		konten[1] = null;
		// Tax key "1" stays when no type branch sets a key from a VAT document or configuration.
		konten[2] = "1"; // Steuer-Automatik sperren, wenn keine Sondersteuer angegeben
		// Receipt: counter account from its CounterAccount link key, account from the cost type's
		// DatevCostAccount, tax key from the VAT document's PreTax.
		if (document.getType().equals("Receipt")) { // Type="Receipt"
			if (document.hasValue("CounterAccount") && !document.getValue("CounterAccount").isNull())
				konten[0] = document.documentLinkValue("CounterAccount").getKey(0);
			// otherwise the counter account is left empty

			// Lookup cost account
			if (!document.getValue("Cost").isNull()) {
				// Lookup errors go to handleException and leave the account unset rather than
				// stopping the export.
				DocumentLink costLink = document.documentLinkValue("Cost");
				costLink.setAccessControl(false);
				Document costDoc = null;
				try {
					costDoc = application.getDocument(costLink);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				if (costDoc != null) {
					if (costDoc.hasValue("DatevCostAccount")
							&& !costDoc.getValue("DatevCostAccount").isNull())
						konten[1] = costDoc.stringValue("DatevCostAccount");
				}
			}
			// Lookup Vat
			if (!document.getValue("ValueAddedTax").isNull()) {
				DocumentLink vatLink = document.documentLinkValue("ValueAddedTax");
				vatLink.setAccessControl(false);
				Document vatDoc = null;
				try {
					vatDoc = application.getDocument(vatLink);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				// The local "9" is never copied into the result; the key changes only when the VAT
				// document has PreTax.
				String preTax = "9";
				if (vatDoc != null) {
					if (vatDoc.hasValue("PreTax") && !vatDoc.getValue("PreTax").isNull()) {
						preTax = vatDoc.stringValue("PreTax");
						konten[2] = preTax;
					}
				}
			}
		} else if (document.getType().startsWith("InvoiceHeader")) { // Type="Invoice"
			// For invoices the counter slot holds the revenue account: 4400, replaced by the VAT
			// automatic account, then by the project's earnings account, the last one found
			// winning.
			konten[0] = "4400"; // Default fall return
			/*
			 * the following code checks for an additional defined automatic account and
			 * takes it instead of the default account 4400.
			 */

			if (document.hasValue("ValueAddedTax") && !document.getValue("ValueAddedTax").isNull()) {
				DocumentLink vatLink = document.documentLinkValue("ValueAddedTax");
				vatLink.setAccessControl(false);
				Document vatDoc = null;
				try {
					vatDoc = application.getDocument(vatLink);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				if (vatDoc != null) {
					if (vatDoc.hasValue("AutomaticAccount")
							&& !vatDoc.getValue("AutomaticAccount").isNull()) {
						konten[0] = vatDoc.stringValue("AutomaticAccount");
					}
				}
			}

			// The account slot gets the project customer's Debtor, or its CustomerNumber when no
			// debtor is set.
			if (!document.getValue("Project").isNull()) {
				DocumentLink projectLink = document.documentLinkValue("Project");
				projectLink.setAccessControl(false);
				Document projectDoc = null;
				try {
					projectDoc = application.getDocument(projectLink);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				if (projectDoc != null) {
					if (projectDoc.hasValue("EarningsAccount")
							&& !projectDoc.getValue("EarningsAccount").isNull()) {
						// The earnings account is loaded as a document and its Account field is
						// used, not the link key.
						DocumentLink link = projectDoc.documentLinkValue("EarningsAccount");
						link.setAccessControl(false);
						Document earningsAccount = null;
						try {
							earningsAccount = application.getDocument(link);
						} catch (DatastoreException e) {
							application.log(e);
							earningsAccount = null;
						} catch (AccessException e) {
							// ignore
							earningsAccount = null;
						}
						if (earningsAccount != null) {
							konten[0] = earningsAccount.stringValue("Account");
						}
					}
					if (!projectDoc.getValue("Customer").isNull()) {
						DocumentLink customerLink = projectDoc.documentLinkValue("Customer");
						customerLink.setAccessControl(false);
						Document customerDoc = null;
						try {
							customerDoc = application.getDocument(customerLink);
						} catch (DataNotFoundException ex) {
							application.handleException(ex);
						} catch (AccessException ex) {
							application.handleException(ex);
						}
						if (customerDoc != null) {
							if (customerDoc.hasValue("Debtor")
									&& !customerDoc.getValue("Debtor").isNull()) {
								konten[1] = customerDoc.stringValue("Debtor");
							} else if (customerDoc.hasValue("CustomerNumber")
									&& !customerDoc.getValue("CustomerNumber").isNull()) {
								konten[1] = customerDoc.stringValue("CustomerNumber");
							}
						}
					}
				}
			}
			// Key "0" for invoices, set last so it overrides any earlier value.
			konten[2] = "0"; // Steuerautomatik Felder benutzen!
		}
		else if (document.getType().equals("InvoiceLine")) {
			// Invoice lines start from 4400, take their own earnings account, then let the invoice
			// project's earnings account override it; there is no VAT automatic account lookup
			// here.
			konten[0] = "4400"; // Default fall return
			if (document.hasValue("EarningsAccount")
					&& !document.getValue("EarningsAccount").isNull()) {
				DocumentLink link = document.documentLinkValue("EarningsAccount");
				link.setAccessControl(false);
				Document earningsAccount = null;
				try {
					earningsAccount = application.getDocument(link);
				} catch (DatastoreException e) {
					application.log(e);
					earningsAccount = null;
				} catch (AccessException e) {
					// ignore
					earningsAccount = null;
				}
				if (earningsAccount != null) {
					konten[0] = earningsAccount.stringValue("Account");
				}
			}

			Document invoiceDoc = null;
			try {
				// Read errors leave invoiceDoc null, which keeps the line's own accounts and an
				// empty debtor.
				invoiceDoc = document.followLink("Invoice", false);
			} catch (AccessException e) {
			} catch (DatastoreException e) {
				application.log(e);
			}
			if (invoiceDoc != null) {
				if (!invoiceDoc.getValue("Project").isNull()) {
					DocumentLink projectLink = invoiceDoc.documentLinkValue("Project");
					projectLink.setAccessControl(false);
					Document projectDoc = null;
					try {
						projectDoc = application.getDocument(projectLink);
					} catch (DataNotFoundException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					}
					if (projectDoc != null) {
						if (projectDoc.hasValue("EarningsAccount")
								&& !projectDoc.getValue("EarningsAccount").isNull()) {
							DocumentLink link = projectDoc.documentLinkValue("EarningsAccount");
							link.setAccessControl(false);
							Document earningsAccount = null;
							try {
								earningsAccount = application.getDocument(link);
							} catch (DatastoreException e) {
								application.log(e);
								earningsAccount = null;
							} catch (AccessException e) {
								// ignore
								earningsAccount = null;
							}
							if (earningsAccount != null) {
								konten[0] = earningsAccount.stringValue("Account");
							}
						}
						if (!projectDoc.getValue("Customer").isNull()) {
							DocumentLink customerLink = projectDoc.documentLinkValue("Customer");
							customerLink.setAccessControl(false);
							Document customerDoc = null;
							try {
								customerDoc = application.getDocument(customerLink);
							} catch (DataNotFoundException ex) {
								application.handleException(ex);
							} catch (AccessException ex) {
								application.handleException(ex);
							}
							if (customerDoc != null) {
								if (customerDoc.hasValue("Debtor")
										&& !customerDoc.getValue("Debtor").isNull()) {
									konten[1] = customerDoc.stringValue("Debtor");
								} else if (customerDoc
										.hasValue("CustomerNumber")
										&& !customerDoc.getValue("CustomerNumber").isNull()) {
									konten[1] = customerDoc.stringValue("CustomerNumber");
								}
							}
						}
					}
				}
			}
			// Key "0" for invoice lines, as for invoice headers.
			konten[2] = "0"; // Steuerautomatik Felder benutzen!
		}
		else if (document.getType().equals("Drive")
				|| document.getType().startsWith("Travel")) { // these two types mostly have the same account numbers.
			// Counter account is retrieved from the document.
			if (document.hasValue("CounterAccount") 
					&& !document.getValue("CounterAccount").isNull())
				konten[0] = document.documentLinkValue("CounterAccount").getKey(0);
			// Else leave empty.

			// konto aus der config holen
			Document datevConfig = projectile.getCustomization("Datev");
			// With a configured Reisekosten account, every drive and travel type books onto it and
			// takes its key from the document's VAT, else the configuration, else "93".
			if ((datevConfig != null) && datevConfig.hasValue("Reisekosten")
					&& !datevConfig.getValue("Reisekosten").isNull()) {
				String reiseKosten = "6650";
				reiseKosten = datevConfig.stringValue("Reisekosten");
				konten[1] = reiseKosten; // Kontonr Reisekosten
				// Steuerschluessel für Fahrzeugkosten:
				// Vat des Dokuments, sonst Konfiguration, sonst default

				String fahrzeugSteuerSchluessel = "93";
				// If the VAT field exists but is null, the key stays "93" and the configuration is
				// not consulted.
				if (document.hasValue("ValueAddedTax")) {
					if (!document.getValue("ValueAddedTax").isNull()) {
						DocumentLink vatLink = document.documentLinkValue("ValueAddedTax");
						vatLink.setAccessControl(false);
						Document vatDoc = null;
						try {
							vatDoc = application.getDocument(vatLink);
						} catch (DataNotFoundException ex) {
							application.handleException(ex);
						} catch (AccessException ex) {
							application.handleException(ex);
						}
						if (vatDoc != null) {
							if (vatDoc.hasValue("PreTax")
									&& !vatDoc.getValue("PreTax").isNull()) {
								fahrzeugSteuerSchluessel = vatDoc.stringValue("PreTax");
							}
						}
					}
				} else if (datevConfig != null) {
					if (datevConfig.hasValue("SteuerschluesselFahrzeug"))
						fahrzeugSteuerSchluessel = datevConfig.stringValue("SteuerschluesselFahrzeug");
				}
				konten[2] = fahrzeugSteuerSchluessel; // Tax key
			} else if (document.getType().equals("Travel")
					|| document.getType().equals("Drive")) {
				// Without Reisekosten configured, plain "Travel" and "Drive" take account and key
				// from the cost type and its VAT, and a configured SteuerschluesselFahrzeug then
				// overrides that key.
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
					}
					if (costDoc != null) {
						if (costDoc.hasValue("DatevCostAccount")
								&& !costDoc.getValue("DatevCostAccount").isNull())
							konten[1] = costDoc.stringValue("DatevCostAccount");
						if (costDoc.hasValue("ValueAddedTax") && !costDoc.getValue("ValueAddedTax").isNull()){
							DocumentLink vatLink = costDoc.documentLinkValue("ValueAddedTax");
							vatLink.setAccessControl(false);
							Document vatDoc = null;
							try {
								vatDoc = application.getDocument(vatLink);
							} catch (AccessException e){
							}catch (DatastoreException e) {
								application.log(e);
							}
							if (vatDoc != null){
								if (!vatDoc.getValue("PreTax").isNull()){									
									konten[2] = vatDoc.stringValue("PreTax");
								}
							}
						}
						
					}
				}
				if (datevConfig != null) {
					if (datevConfig.hasValue("SteuerschluesselFahrzeug")
							&& !datevConfig.getValue("SteuerschluesselFahrzeug").isNull()) {
						konten[2] = datevConfig.stringValue("SteuerschluesselFahrzeug");
					}
				}

			} else {
				// other travel types: account is retrieved from the document
				konten[1] = document.stringValue("Account");
			}
		} else if (document.getType().equals("PeriodCosts")) {
			// Period costs: the counter account is the explicit CounterAccount, else the
			// supplier's Creditor, else its CustomerNumber; account and key then come from the
			// cost type and VAT as for receipts.
			if (document.hasValue("CounterAccount") && !document.getValue("CounterAccount").isNull())
				konten[0] = document.documentLinkValue("CounterAccount").getKey(0);
			else if (!document.getValue("Supplier").isNull()) {
				DocumentLink supplierLink = document.documentLinkValue("Supplier");
				supplierLink.setAccessControl(false);
				Document supplierDoc = null;
				try {
					supplierDoc = application.getDocument(supplierLink);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				if (supplierDoc != null) {
					if (supplierDoc.hasValue("Creditor") && !supplierDoc.getValue("Creditor").isNull())
						konten[0] = supplierDoc.stringValue("Creditor");
					else if (supplierDoc.hasValue("CustomerNumber")
							&& !supplierDoc.getValue("CustomerNumber").isNull())
						konten[0] = supplierDoc.stringValue("CustomerNumber");
				}
			}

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
				}
				if (costDoc != null) {
					if (costDoc.hasValue("DatevCostAccount")
							&& !costDoc.getValue("DatevCostAccount").isNull())
						konten[1] = costDoc.stringValue("DatevCostAccount");
				}
			}
			// Lookup Vat
			if (document.hasValue("ValueAddedTax") && !document.getValue("ValueAddedTax").isNull()) {
				DocumentLink vatLink = document.documentLinkValue("ValueAddedTax");
				vatLink.setAccessControl(false);
				Document vatDoc = null;
				try {
					vatDoc = application.getDocument(vatLink);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				if (vatDoc != null) {
					if (vatDoc.hasValue("PreTax") && !vatDoc.getValue("PreTax").isNull()) {
						konten[2] = vatDoc.stringValue("PreTax");
					}
				}
			}
		} // end else tree

		// This if starts a second chain after the one above, but none of its types were handled
		// there, so each type still gets exactly one branch.
		if (document.getType().equals("Credit")) {
			if (!document.getValue("Project").isNull()) {
				DocumentLink projectLink = document.documentLinkValue("Project");
				projectLink.setAccessControl(false);
				Document projectDoc = null;
				try {
					projectDoc = application.getDocument(projectLink);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				if (projectDoc != null) {
					if (!projectDoc.getValue("Customer").isNull()) {
						DocumentLink customerLink = projectDoc.documentLinkValue("Customer");
						customerLink.setAccessControl(false);
						Document customerDoc = null;
						try {
							customerDoc = application.getDocument(customerLink);
						} catch (DataNotFoundException ex) {
							application.handleException(ex);
						} catch (AccessException ex) {
							application.handleException(ex);
						}
						if (customerDoc != null) {
							if (customerDoc.hasValue("Creditor")
									&& !customerDoc.getValue("Creditor").isNull()) {
								konten[0] = customerDoc.stringValue("Creditor");
							} else if (customerDoc.hasValue("CustomerNumber")
									&& !customerDoc.getValue("CustomerNumber").isNull()) {
								konten[0] = customerDoc.stringValue("CustomerNumber");
							}
						}
					}
				}
			}
			// For credits the counter slot holds the customer's creditor and the account slot 4400
			// or the VAT automatic account.
			konten[1] = "4400"; // Default fall return

			/*
			 * the following code checks for an additional defined automatic account and
			 * takes it instead of the default account 4400.
			 */
			if (document.hasValue("ValueAddedTax") && !document.getValue("ValueAddedTax").isNull()) {
				DocumentLink vatLink = document.documentLinkValue("ValueAddedTax");
				vatLink.setAccessControl(false);
				Document vatDoc = null;
				try {
					vatDoc = application.getDocument(vatLink);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				if (vatDoc != null) {
					if (vatDoc.hasValue("AutomaticAccount")
							&& !vatDoc.getValue("AutomaticAccount").isNull()) {
						konten[1] = vatDoc.stringValue("AutomaticAccount");
					}
				}
			}
			konten[2] = "0"; // Steuerautomatik Felder benutzen!
		}
		else if (document.getType().equals("PeriodCostPosition")) {
			// Positions take the counter account from their parent period cost but account and tax
			// key from their own Cost and VAT fields.
			Document periodCostDoc = getPeriodCost(application, document);

			if (periodCostDoc != null) {
				if (periodCostDoc.hasValue("CounterAccount") && !periodCostDoc.getValue("CounterAccount").isNull())
					konten[0] = periodCostDoc.documentLinkValue("CounterAccount").getKey(0);
				else if (!periodCostDoc.getValue("Supplier").isNull()) {
					DocumentLink supplierLink = periodCostDoc.documentLinkValue("Supplier");
					supplierLink.setAccessControl(false);
					Document supplierDoc = null;
					try {
						supplierDoc = application.getDocument(supplierLink);
					} catch (DataNotFoundException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					}
					if (supplierDoc != null) {
						if (supplierDoc.hasValue("Creditor") && !supplierDoc.getValue("Creditor").isNull())
							konten[0] = supplierDoc.stringValue("Creditor");
						else if (supplierDoc.hasValue("CustomerNumber")
								&& !supplierDoc.getValue("CustomerNumber").isNull())
							konten[0] = supplierDoc.stringValue("CustomerNumber");
					}
				}
			}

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
				}
				if (costDoc != null) {
					if (costDoc.hasValue("DatevCostAccount")
							&& !costDoc.getValue("DatevCostAccount").isNull())
						konten[1] = costDoc.stringValue("DatevCostAccount");
				}
			}
			// Lookup Vat
			if (document.hasValue("ValueAddedTax") && !document.getValue("ValueAddedTax").isNull()) {
				DocumentLink vatLink = document.documentLinkValue("ValueAddedTax");
				vatLink.setAccessControl(false);
				Document vatDoc = null;
				try {
					vatDoc = application.getDocument(vatLink);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				if (vatDoc != null) {
					if (vatDoc.hasValue("PreTax") && !vatDoc.getValue("PreTax").isNull()) {
						konten[2] = vatDoc.stringValue("PreTax");
					}
				}
			}
		} else if (document.getType().equals("ItemSheet")) {
			// Item sheets set only the two accounts; the tax key stays "1".
			if (document.hasValue("CounterAccount") && !document.getValue("CounterAccount").isNull())
				konten[0] = document.documentLinkValue("CounterAccount").getKey(0);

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
				}
				if (costDoc != null) {
					if (costDoc.hasValue("DatevCostAccount")
							&& !costDoc.getValue("DatevCostAccount").isNull())
						konten[1] = costDoc.stringValue("DatevCostAccount");
				}
			}
		} else if (document.getType().equals("ForeignInvoiceLine")) {
			// The counter account is taken from the supplier of the invoice

			if (!document.getValue("Invoice").isNull()) {
				// The counter account comes from the supplier of the incoming invoice: Creditor,
				// else CustomerNumber.
				DocumentLink invoiceLink = document.documentLinkValue("Invoice");
				invoiceLink.setAccessControl(false);
				Document invoiceDoc = null;
				try {
					invoiceDoc = application.getDocument(invoiceLink);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				if (invoiceDoc != null) {
					if (!invoiceDoc.getValue("Supplier").isNull()) {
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
						if (supplierDoc != null) {
							if (supplierDoc.hasValue("Creditor")
									&& !supplierDoc.getValue("Creditor").isNull())
								konten[0] = supplierDoc.stringValue("Creditor");
							else if (supplierDoc.hasValue("CustomerNumber")
									&& !supplierDoc.getValue("CustomerNumber").isNull())
								// otherwise the customer number is used as creditor
								konten[0] = supplierDoc.stringValue("CustomerNumber");
						}
					}
				}
			}

			// The line's project earnings account sets the account first; a cost type with
			// DatevCostAccount below then replaces it.
			DocumentLink projectLink = document.documentLinkValue("Project");
			Document projectDoc = null;
			if (projectLink != null) {
				projectLink.setAccessControl(false);
				try {
					projectDoc = application.getDocument(projectLink);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
			}

			Document datevConfig = projectile.getCustomization("Datev");
			String materialprojekt = "";
			if (datevConfig != null && datevConfig.hasValue("Materialprojekt"))
				materialprojekt = datevConfig.stringValue("Materialprojekt");

			boolean takeProjectEarningsAccount = false;
			boolean takeVATAccount = false;

			if (projectDoc != null) {
				if (projectDoc.hasValue("EarningsAccount")
						&& !projectDoc.getValue("EarningsAccount").isNull()) {
					DocumentLink link = projectDoc.documentLinkValue("EarningsAccount");
					link.setAccessControl(false);
					Document earningsAccount = null;
					try {
						earningsAccount = application.getDocument(link);
					} catch (DatastoreException e) {
						application.log(e);
						earningsAccount = null;
					} catch (AccessException e) {
						// ignore
						earningsAccount = null;
					}
					if (earningsAccount != null) {
						String accountName = earningsAccount
								.stringValue("Description");
						// When the earnings account's description equals the configured
						// Materialprojekt text, the VAT automatic account takes precedence over
						// both earlier account sources.
						if (!materialprojekt.equals("")) {
							if (accountName.equals(materialprojekt))
								takeVATAccount = true;
						}
						konten[1] = earningsAccount.stringValue("Account");
					}
				}
			}
			if (!takeProjectEarningsAccount) {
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
					}
					if (costDoc != null) {
						if (costDoc.hasValue("DatevCostAccount")
								&& !costDoc.getValue("DatevCostAccount").isNull())
							konten[1] = costDoc.stringValue("DatevCostAccount");
					}
				}
			}

			if (document.hasValue("ValueAddedTax") && !document.getValue("ValueAddedTax").isNull()) {
				DocumentLink vatLink = document.documentLinkValue("ValueAddedTax");
				vatLink.setAccessControl(false);
				Document vatDoc = null;
				try {
					vatDoc = application.getDocument(vatLink);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				if (vatDoc != null) {
					if (vatDoc.hasValue("PreTax") && !vatDoc.getValue("PreTax").isNull())
						konten[2] = vatDoc.stringValue("PreTax");		
					if (takeVATAccount)
						if (vatDoc.hasValue("AutomaticAccount")
								&& !vatDoc.getValue("AutomaticAccount").isNull())
							konten[1] = vatDoc.stringValue("AutomaticAccount");
				}
			}
		}
		// Account number must not exceed KONTEN_LAENGE positions

		if (konten[0] != null) {
			// Longer values keep their leading digits, e.g. "123456" with a length of 4 becomes
			// "1234", which keeps the zero padding in buchungsSatz non-negative.
			if (konten[0].length() > KONTEN_LAENGE)
				konten[0] = konten[0].substring(0, KONTEN_LAENGE);
		}
		if (konten[1] != null) {
			if (konten[1].length() > KONTEN_LAENGE)
				konten[1] = konten[1].substring(0, KONTEN_LAENGE);
		}

		// STORNOBUCHUNG Storno-Buchungen müssen anders behandelt werden !!
		if (cancel) {
			// Cancellations change the tax key: "93" becomes "33", any other key gets a "2"
			// prefix, e.g. "9" becomes "29" and "0" becomes "20".
			if (konten[2].equals("93"))
				konten[2] = "33";
			else
				// Stelle "2" voran bei den meisten Steuerschluesseln
				konten[2] = "2" + konten[2];
		}
		// Check Accounts to not contain any characters different from digits
		for (int kontoIndex = 0; kontoIndex < 3; kontoIndex++) {
			// Only letters are rejected; other characters pass this check, and null accounts are
			// skipped.
			String account = "Counter account";
			if (kontoIndex == 1)
				account = "Account";
			else if (kontoIndex == 2)
				account = "Pretax";

			for (int charIndex = 0; konten[kontoIndex] != null && charIndex < konten[kontoIndex].length(); charIndex++) {
				char x = konten[kontoIndex].charAt(charIndex);
				// The localized message names the slot and the offending value, and the exception
				// aborts the whole booking.
				if (Character.isLetter(x)) {
					String message = account
							+ " does include invalid characters: $0";
					LocalizedString locMessage = new LocalizedString("Error", message,
							konten[kontoIndex]);
					throw new DatevException(locMessage.toString(application));
				}
			}
		}

		return konten;
	}

	/**
	 * Extracts interval of booked business transaction.
	 * 
	 * @param document A sales invoice, an incoming invoice line, a credit advice, a period cost, a ...
	 * @return An array of 2 strings ($datumVon, $datumBis)
	 */
	private static String[] getFormattedDates(Application application, Document document) {
		// Returns the accounting range as two six-character strings: from the first day of the
		// base date's month to the last day of its month, widened to the stored overall interval.
		String[] dates = new String[2];
		String datumVon = "";
		String datumBis = "";
		// Both start as the current date, which stays in place when the type is unknown or its
		// date field is empty.
		DateTime beginn = new DateTime();
		DateTime ende = new DateTime();
		// Invoice headers use DateBegin and DateEnd when both are set, else InvoiceDate for both
		// bounds.
		if (document.getType().equals("InvoiceHeader")) {
			if (!document.getValue("DateBegin").isNull()
					&& !document.getValue("DateEnd").isNull()) {
				if (!document.getValue("DateBegin").isNull())
					beginn = new DateTime(document.dateValue("DateBegin"));
				if (!document.getValue("DateEnd").isNull())
					ende = new DateTime(document.dateValue("DateEnd"));				
			} else if (!document.getValue("InvoiceDate").isNull()){
				beginn = new DateTime(document.dateValue("InvoiceDate"));
				ende = new DateTime(document.dateValue("InvoiceDate"));
			}
		} else if (document.getType().equals("ForeignInvoiceLine")){
			// Foreign invoice lines use the invoice date of their incoming invoice.
			Document foreignInvoice = getForeignInvoice(application, document);
			if (foreignInvoice != null)
				if (!foreignInvoice.getValue("InvoiceDate").isNull()){
					beginn = new DateTime(foreignInvoice.dateValue("InvoiceDate"));
					ende = new DateTime(foreignInvoice.dateValue("InvoiceDate"));
				}
		} else if (document.getType().equals("Receipt")){
			if (document.hasValue("ReceiptDate") 
					&& !document.getValue("ReceiptDate").isNull()) {
				beginn = new DateTime(document.dateValue("ReceiptDate"));
				ende = new DateTime(document.dateValue("ReceiptDate"));
			}
		} else if (document.getType().equals("Credit")){
			if (document.hasValue("ReceiptDate")
					&& !document.getValue("ReceiptDate").isNull()) {
				beginn = new DateTime(document.dateValue("ReceiptDate"));
				ende = new DateTime(document.dateValue("ReceiptDate"));
			}
		} else if (document.getType().equals("Drive")){
			if (document.hasValue("ReceiptDate") 
					&& !document.getValue("ReceiptDate").isNull()) {
				beginn = new DateTime(document.dateValue("ReceiptDate"));
				ende = new DateTime(document.dateValue("ReceiptDate"));
			}
		} else if (document.getType().equals("PeriodCosts")) {
			if (document.hasValue("ReceiptDate")
					&& !document.getValue("ReceiptDate").isNull()) {
				beginn = new DateTime(document.dateValue("ReceiptDate"));
				ende = new DateTime(document.dateValue("ReceiptDate"));					
			}
		} else if (document.getType().startsWith("Travel")) {
			if (document.hasValue("ReceiptDate")
					&& !document.getValue("ReceiptDate").isNull()) {
				beginn = new DateTime(document.dateValue("ReceiptDate"));
				ende = new DateTime(document.dateValue("ReceiptDate"));					
			}
		} else if (document.getType().equals("ItemSheet")) {
			if (document.hasValue("ReceiptDate")
					&& !document.getValue("ReceiptDate").isNull()) {
				beginn = new DateTime(document.dateValue("ReceiptDate"));
				ende = new DateTime(document.dateValue("ReceiptDate"));					
			}
		} else if (document.getType().equals("PeriodCostPosition")) {
			Document periodCostDoc = getPeriodCost(application, document);
			if (periodCostDoc != null) {
				if (periodCostDoc.hasValue("ReceiptDate")
						&& !periodCostDoc.getValue("ReceiptDate").isNull()) {
					beginn = new DateTime(periodCostDoc.dateValue("ReceiptDate"));
					ende = new DateTime(periodCostDoc.dateValue("ReceiptDate"));
				}
			}
		}

		// Beginn auf den Monatsersten setzen
		beginn.set(Calendar.DATE, 1);

		// datumBis = letzter Tag des Monats
		ende.set(Calendar.DATE, 1);
		// From the first day of the month, one month is added and one day subtracted, e.g. day 17
		// of month 4 ends on day 30 of month 4.
		ende.add(Calendar.MONTH, 1); // springt auf den naechsten Monat
		ende.set(Calendar.DATE, 1); // anfang des naechsten Monats
		ende.add(Calendar.DATE, -1); // 1 Tag nach hinten

		// With an overall interval loaded, each bound is replaced by the stored one when compare
		// reports it earlier (begin) or later (end), so the header range covers all exported
		// months.
		if ((gesamtBeginn != null) && (gesamtEnde != null)) {
			if (gesamtBeginn.compare(beginn) < 0)
				beginn = new DateTime(gesamtBeginn);
			if (gesamtEnde.compare(ende) > 0)
				ende = new DateTime(gesamtEnde);
		}

		// Datum in der richtigen Formatierung uebergeben
		datumVon = formatDate(beginn, "TTMMJJ"); // (TTMMJJ)
		// Both are formatted as day, month and two-digit year, the format the header's date fields
		// expect.
		datumBis = formatDate(ende, "TTMMJJ"); // (TTMMJJ)

		dates[0] = datumVon;
		dates[1] = datumBis;
		return dates;
	}

	private static DateTime getRecordDate(Application application, Document document) {
		// Booking date per type, defaulting to the current date when the type is unknown or its
		// date field is empty; buchungsSatz calls this only for bookings that are not
		// cancellations.
		DateTime date = new DateTime();
		if (document.getType().equals("InvoiceHeader")) {
			if (!document.getValue("InvoiceDate").isNull())
				date = new DateTime(document.dateValue("InvoiceDate"));
		} else if (document.getType().equals("ForeignInvoiceLine")) {
			Document foreignInvoice = getForeignInvoice(application, document);
			if (foreignInvoice != null)
				if (!foreignInvoice.getValue("InvoiceDate").isNull())
					date = new DateTime(foreignInvoice.dateValue("InvoiceDate"));
		} else if (document.getType().equals("Credit")) {
			if (document.hasValue("ReceiptDate")
					&& !document.getValue("ReceiptDate").isNull()) {
				date = new DateTime(document.dateValue("ReceiptDate"));
			}
		} else if (document.getType().equals("Receipt")) {
			if (document.hasValue("ReceiptDate")
					&& !document.getValue("ReceiptDate").isNull())
				date = new DateTime(document.dateValue("ReceiptDate"));
		} else if (document.getType().equals("Drive")) {
			if (document.hasValue("ReceiptDate") 
					&& !document.getValue("ReceiptDate").isNull()) {
				date = new DateTime(document.dateValue("ReceiptDate"));
			}
		} else if (document.getType().equals("PeriodCosts")) {
			if (document.hasValue("ReceiptDate")
					&& !document.getValue("ReceiptDate").isNull())
				date = new DateTime(document.dateValue("ReceiptDate"));
		} else if (document.getType().startsWith("Travel")) {
			if (document.hasValue("ReceiptDate")
					&& !document.getValue("ReceiptDate").isNull())
				date = new DateTime(document.dateValue("ReceiptDate"));
		} else if (document.getType().equals("ItemSheet")) {
			if (document.hasValue("ReceiptDate")
					&& !document.getValue("ReceiptDate").isNull())
				date = new DateTime(document.dateValue("ReceiptDate"));
		} else if (document.getType().equals("PeriodCostPosition")) {
			Document periodCostDoc = getPeriodCost(application, document);
			if (periodCostDoc != null) {
				if (periodCostDoc.hasValue("ReceiptDate")
						&& !periodCostDoc.getValue("ReceiptDate").isNull())
					date = new DateTime(periodCostDoc.dateValue("ReceiptDate"));					
			}
		}
		return date;
	}
	
	/**
	 * Small helper method to retrieve the period cost of a period cost position.
	 * 
	 * @param application
	 * @param document
	 * @return
	 */
	private static Document getPeriodCost(Application application,
			Document document) {
		// Follows the PeriodCost link with access control off; a missing or unreadable parent goes
		// to handleException and null is returned, which every caller checks.
		Document periodCostDoc = null;
		if (!document.getValue("PeriodCost").isNull()) {
			DocumentLink periodCostLink = document.documentLinkValue("PeriodCost");
			periodCostLink.setAccessControl(false);
			try {
				periodCostDoc = application.getDocument(periodCostLink);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
		}
		return periodCostDoc;
	}

	/**
	 * Small helper method to retrieve the incoming invoice of a foreign invoice line.
	 * 
	 * @param application
	 * @param document
	 * @return
	 */
	private static Document getForeignInvoice(Application application,
			Document document) {
		// Follows the Invoice link with access control off; errors go to handleException and the
		// callers treat a null result as no date.
		Document foreignInvoiceDoc = null;
		if (!document.getValue("Invoice").isNull()) {
			DocumentLink foreignInvoiceLink = document
					.documentLinkValue("Invoice");
			foreignInvoiceLink.setAccessControl(false);
			try {
				foreignInvoiceDoc = application.getDocument(foreignInvoiceLink);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
		}
		return foreignInvoiceDoc;
	}
}
