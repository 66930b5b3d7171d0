/*
 * Appends one booking line per receipt to a monthly CSV export file and can record on the receipt
 * whether it is booked. bookReceipt only chooses between a normal and a counter transaction.
 * writeTransaction then loads the export directory and account and tax keys from the "Agenda"
 * customization into the shared static fields. It resolves the receipt's VAT category through its
 * linked document and builds twelve quoted fields. It writes a header only when the file is new,
 * then updates Booked and saves. formatDate turns the current date into short date strings, and
 * getCustomer follows the receipt's project link to that project's customer.
 */
package de.norvovex.modules.agenda;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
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

public class ReceiptUtil {

	//variablen für csv
	protected static String FEHL = "0";
	protected static String ABSCHLAG = "1717";
	protected static String ERLOES = "8400";
	protected static String AUSLAND = "8125";
	protected static String VORSTKONTO_VOLL = "1575";
	protected static String VORSTKONTO_HALB = "1571";
	protected static String UMST_FREI = "1";
	protected static String UMST_HALB = "2";
	protected static String UMST_VOLL = "3";
	protected static String VORST_HALB = "8";
	protected static String VORST_VOLL = "9";
	
	/**
	 * Transaction types understood by writeTransaction; only NORMAL and GEGEN change Booked, so
	 * any other type writes a line and saves the receipt with Booked untouched.
	 */
	protected static final String NORMAL = "normal";
	protected static final String GEGEN = "gegen";
	protected static final String UMBUCH = "umbuch";
	
	/**
	 * performBooking true writes a normal line signed "+" (for a negative total "-"); false writes a
	 * counter line of the opposite sign, which later sets Booked to false.
	 */
	public static void bookReceipt( Document receipt , boolean performBooking) {
		Application application = receipt.getApplication();
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
		
		if(performBooking){
			writeTransaction(receipt, NORMAL);
		}
		else{
			writeTransaction(receipt, GEGEN);
		}
		
	}
	
	/**
	 * Needs a receipt attached to an application that has a Projectile component. The directory
	 * defaults to the system document's InvoicePath and is replaced by the customization's
	 * ExportDirectory when that is set.
	 */
	public static void writeTransaction(Document receipt, String transactionType){
		Application application = receipt.getApplication();
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
		
		String pathName = projectile.getSystemDocument().stringValue("InvoicePath");
		Document config = projectile.getCustomization("Agenda");
		if ( config != null && config.hasValue( "ExportDirectory" ) ) {

			pathName = config.stringValue( "ExportDirectory" );
		}
		// Customization values are written into static fields, so they stay in effect for later
		// calls, even for a customization that no longer sets them.
		if ( config != null && config.hasValue( "ERLOES" ) ) {
			ERLOES = config.stringValue( "ERLOES" );
		}
		if ( config != null && config.hasValue( "UMST_FREI" ) ) {
			UMST_FREI = config.stringValue( "UMST_FREI" );
		}
		if ( config != null && config.hasValue( "UMST_HALB" ) ) {
			UMST_HALB = config.stringValue( "UMST_HALB" );
		}
		if ( config != null && config.hasValue( "UMST_VOLL" ) ) {
			UMST_VOLL = config.stringValue( "UMST_VOLL" );
		}
		if ( config != null && config.hasValue( "FEHL" ) ) {
			FEHL = config.stringValue( "FEHL" );
		}
		
		DateTime now = new DateTime();
		// One file per month: month 3 gives "03" plus the last two digits of the year, so all
		// bookings of that month append to the same Buchung_MMYY.csv.
		String monatJahr = formatDate(now, "MMYY");
		String fileName = pathName + File.separator + "Buchung_" + monatJahr + ".csv";
		
		File dirs = new File( pathName );
		// Creates missing directories so opening the file for appending does not fail on a fresh
		// export path; the result is not checked.
		dirs.mkdirs(); 
		
	
		String vatCategory="";
		
		// The category comes from the linked VAT document's own ValueAddedTax field. A failed
		// lookup is passed to handleException and leaves the category empty, so no tax key is
		// written.
		if ( receipt.getValue("ValueAddedTax") != null && !receipt.getValue("ValueAddedTax").isNull() ) {
		
			Value fromReceipt = receipt.getValue("ValueAddedTax");		
			
			Document vatDoc = null;
			try {
				
				DocumentLink link = fromReceipt.documentLinkValue();
				link.setAccessControl( false );
				vatDoc= application.getDocument( link );
			}
			catch ( DatastoreException ex ) {
				application.handleException( ex );
			}
			catch ( AccessException ex ) {
				application.handleException( ex );
			}
			if(vatDoc!=null){
				vatCategory = vatDoc.stringValue("ValueAddedTax").trim();
				
			}
		}
		
		String vorzeichen = "+";
		double total = 0;
		String umsatz = "";
		String gegenkonto = "";
		String beleg1 = "0";
		String beleg2 = "0";
		String datum = "";
		String konto = "";
		String kostenstelle1 = "";
		String kostenstelle2 = "";
		String skonto = "0,00";
		String buchungstext = "";
		String umsatzsteuerschluessel = "";
		String berichtigungsschluessel = "";
		
		if ( receipt.getValue("AmountTotal") != null && !receipt.getValue("AmountTotal").isNull() ) {
			
			total=receipt.doubleValue("AmountTotal");
			// Only the magnitude is printed, to two decimals; the sign is carried separately in
			// vorzeichen. Without AmountTotal the amount field stays empty and total stays 0.
			umsatz=StringUtils.printPrecision(Math.abs(total), 2);
		}
		
		beleg1 = receipt.stringValue("Receipt");
		datum = formatDate(now, "TTMM");
		// The contra account is always the revenue key, whatever the receipt.
		gegenkonto=ERLOES;
		
		if ( receipt.getValue("Cost") != null && !receipt.getValue("Cost").isNull() ) {
			// The account is the first key component of the receipt's Cost link, not a field of
			// the linked document.
			String key = receipt.documentLinkValue("Cost").getKey(0);
			konto = key;
		}
		
		
		// Any category other than Full, Partial or Free, including the empty one, leaves the tax
		// key empty.
		if(vatCategory.equals("Full")){
			umsatzsteuerschluessel=UMST_VOLL;
		}else if(vatCategory.equals("Partial")){
			umsatzsteuerschluessel=UMST_HALB;
		}else if(vatCategory.equals("Free")){
			umsatzsteuerschluessel=UMST_FREI;
		}
		if ( receipt.getValue("Description") != null && !receipt.getValue("Description").isNull() ) {
			
			buchungstext=receipt.stringValue("Description");
			// Truncation happens before quotes are doubled, so a 30-character text holding two
			// quotes is written as 32 characters.
			if (buchungstext.length() > 30){
				buchungstext = buchungstext.substring(0, 30);
			}
			// Doubling embedded quotes keeps the text inside its surrounding quotes for CSV
			// readers.
			buchungstext = buchungstext.replace("\"", "\"\"");
		}
		
		if ( fileName != null ) {
			File transaction = new File( fileName );
			boolean transactionExists = false;
			// Checked before the writer opens the file, because opening in append mode creates it
			// and the header would then never be written.
			if ( transaction.exists() ) {

				transactionExists = true;
			}
			
			// The sign flips once for a counter booking and once for a negative total. NORMAL with
			// 50 gives "+", NORMAL with -50 gives "-", GEGEN with 50 gives "-", and GEGEN with -50
			// gives "+", so a counter line cancels the normal one.
			if(transactionType.equals(GEGEN) != (total < 0)){
				vorzeichen="-";
			}
			
			try {
				PrintWriter csvFile = new PrintWriter(new FileWriter(fileName, true));
				if(!transactionExists){
					csvFile.println("\"UMSATZ IN DM\";\"SU-GKTO\";\"BELEG1\";\"BELEG2\";\"DATUM\";\"KONTO\";\"KST1\";\"KST2\";\"SKONTO\";\"BUCHUNGSTEXT\";\"UMSATZSTEUER-ID\";\"PROZ\"");
				}
				// Field order must match the header; BELEG2, both cost centres, SKONTO and the
				// last field are fixed values.
				String line = "\"" + vorzeichen + umsatz  
						+ "\";\"" + gegenkonto  
						+ "\";\"" + beleg1 
						+ "\";\"" + beleg2 
						+ "\";\"" + datum  
						+ "\";\"" + konto 
						+ "\";\"" + kostenstelle1 
						+ "\";\"" + kostenstelle2
						+ "\";\"" + skonto
						+ "\";\"" + buchungstext
						+ "\";\"" + umsatzsteuerschluessel
						+ "\";\"" + berichtigungsschluessel 
						+ "\"";
				csvFile.println(line);
				// If opening the file throws IOException, nothing is written and Booked is left
				// unchanged.
				csvFile.close();
				
				try {
					// Booked is only updated on receipts that already hold a value for it; other
					// receipts are not saved at all.
					if(receipt.hasValue("Booked")){
						
						if(transactionType.equals(NORMAL)){
							receipt.setValue("Booked", new Value(true));
						}else if(transactionType.equals(GEGEN)){
							receipt.setValue("Booked", new Value(false));
						}
	
						receipt.save( true );
					}
				}
				catch ( DatastoreException ex ) {
					application.handleException( ex );
				} catch ( ApplicationException ex ) {
					application.handleException( ex );
				}
				
			}
			catch ( IOException ex ) {
				
				application.handleException( ex );
			}
		}
	}
	
	/**
	 * MONTH is zero-based, hence the +1. Day and month are zero-padded to two digits, and the year
	 * keeps everything after its first two digits. For day 5 of month 11, "TTMM" gives "0511". Any
	 * other mode falls back to the "TTMM" result.
	 */
	protected static String formatDate(DateTime date, String mode){
		
		String day="";
		String month="";
		String year="";
		
		int dayInt = date.get(Calendar.DAY_OF_MONTH);
		int monthInt = date.get(Calendar.MONTH)+1;
		int yearInt = date.get(Calendar.YEAR);
		
		if(dayInt<10){
			day = "0"+new Value(dayInt).stringValue();
		}else{
			day = new Value(dayInt).stringValue();
		}
		
		if(monthInt<10){
			month = "0"+new Value(monthInt).stringValue();
		}else{
			month = new Value(monthInt).stringValue();
		}
		
		year = new Value(yearInt).stringValue();
		year = year.substring(2);
		
		if(mode.equals("TTMM")){
			return (day + month);
		}else if(mode.equals("MMYY")){
			return (month+year);
		}

		return (day + month);
	}
	
	/**
	 * Returns null when the receipt has no project, when a lookup fails (the error goes to
	 * handleException) or when the project has no customer. Both links are followed with access
	 * control switched off.
	 */
	protected static Document getCustomer(Document receipt){
		
		Application application = receipt.getApplication();
		
		Document projectDoc = null;
		Document customerDoc = null;
		
		if ( receipt.getValue("Project") != null && !receipt.getValue("Project").isNull() ) {
		
			Value fromReceipt = receipt.getValue("Project");
			
			try {
				
				DocumentLink link = fromReceipt.documentLinkValue();
				link.setAccessControl( false );
				projectDoc= application.getDocument( link );
			}
			catch ( DatastoreException ex ) {
				application.handleException( ex );
			}
			catch ( AccessException ex ) {
				application.handleException( ex );
			}
		
			if(projectDoc != null && projectDoc.getValue("Customer") != null && !projectDoc.getValue("Customer").isNull() ){
				
				Value fromProject = projectDoc.getValue("Customer");
				
				try {
					
					DocumentLink link = fromProject.documentLinkValue();
					link.setAccessControl( false );
					customerDoc= application.getDocument( link );
				}
				catch ( DatastoreException ex ) {
					application.handleException( ex );
				}
				catch ( AccessException ex ) {
					application.handleException( ex );
				}
			}
		}
		
		return customerDoc;
	}
}
