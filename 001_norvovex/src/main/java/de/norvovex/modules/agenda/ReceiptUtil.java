/*
 * Appends one booking line per receipt to a monthly semicolon-separated CSV export and records on
 * the receipt whether it is booked. bookReceipt chooses a normal or a counter booking and hands
 * off to writeTransaction. writeTransaction reads the export directory and account and tax-key
 * settings from the "Agenda" customization, resolves the receipt's linked VAT category, builds the
 * quoted fields and appends them, writing a header only when the month's file is new. The account
 * and tax-key settings are mutable statics, so a value read from the customization stays in effect
 * for every later call. getCustomer follows the Project and then the Customer link with access
 * control switched off.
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
    /**
     * Account numbers and tax keys used in the export; writeTransaction overwrites ERLOES, FEHL
     * and the three UMST_ keys from the customization, and the new value stays for all later
     * calls.
     */
    protected static String FEHL = "0";

    protected static String ABSCHLAG = "1717";

    protected static String ERLOES = "8400";

    protected static String AUSLAND = "8125";

    protected static String VORSTKONTO_VOLL = "1575";

    protected static String VORSTKONTO_HALB = "1571";

    /**
     * The UMST_ keys are picked from the VAT category names "Free", "Partial" and "Full".
     */
    protected static String UMST_FREI = "1";
    protected static String UMST_HALB = "2";
    protected static String UMST_VOLL = "3";
    protected static String VORST_HALB = "8";
    protected static String VORST_VOLL = "9";


    public ReceiptUtil() {
    }


    /**
     * For NORMAL the sign follows the amount and Booked becomes true; for GEGEN the sign is
     * inverted and Booked becomes false; UMBUCH takes the NORMAL sign and leaves Booked as it was,
     * though the receipt is still saved.
     */
    protected static final String NORMAL="normal";
    protected static final String GEGEN= "gegen";
    protected static final String UMBUCH="umbuch";



    /**
     * info true writes a normal booking, false a counter booking that reverses it.
     */
    public static void bookReceipt(Document receipt, boolean info) {
        Application app = receipt.getApplication();
        Projectile projectile= (Projectile)app.getData("Projectile");

        if(info) {
            writeTransaction(receipt, NORMAL);
        }
        else {
            writeTransaction(receipt, GEGEN);
        }
    }

    /**
     * Appends one CSV line for the receipt and then updates its Booked flag; every datastore,
     * access and I/O failure goes to app.handleException instead of propagating to the caller.
     */
    public static void writeTransaction(Document receipt, String type) {
        Application app = receipt.getApplication();
        Projectile projectile = (Projectile)app.getData("Projectile");
        // The system document's InvoicePath is the default target directory; an ExportDirectory
        // entry in the Agenda customization replaces it.
        String txtPath= projectile.getSystemDocument().stringValue("InvoicePath");



        Document custom =projectile.getCustomization("Agenda");
        if(custom!= null && custom.hasValue("ExportDirectory")) {
            txtPath= custom.stringValue("ExportDirectory");
        }

        if(custom!= null && custom.hasValue("ERLOES")) {
            ERLOES = custom.stringValue("ERLOES");
        }
        if(custom!= null && custom.hasValue("UMST_FREI")) {
            UMST_FREI = custom.stringValue("UMST_FREI");
        }
        if(custom!= null && custom.hasValue("UMST_HALB")) {
            UMST_HALB = custom.stringValue("UMST_HALB");
        }
        if(custom!= null && custom.hasValue("UMST_VOLL")) {
            UMST_VOLL = custom.stringValue("UMST_VOLL");
        }
        if(custom!= null && custom.hasValue("FEHL")) {
            FEHL = custom.stringValue("FEHL");
        }


        DateTime dateTime= new DateTime();



        // MMYY gives the month and then the two-digit year, so all bookings of one calendar month
        // land in the same Buchung_ file and later calls append to it.
        String filename= formatDate(dateTime, "MMYY");
        filename= txtPath+File.separator+"Buchung_"+filename+".csv";

        // Creates the directory tree if needed; if that fails, opening the writer below raises the
        // IOException that is handled at the end.
        File f = new File(txtPath);
        f.mkdirs();

        String konto="";

        String steuerkat= "";
        // The VAT category is loaded with access control turned off; if loading fails or the link
        // is empty, steuerkat stays empty and the tax key column is written empty.
        if(receipt.getValue("ValueAddedTax") != null && !receipt.getValue("ValueAddedTax").isNull()) {
            Value tax = receipt.getValue("ValueAddedTax");

            Document vatCategory= null;

            try {
                DocumentLink link= tax.documentLinkValue();
                link.setAccessControl(false);
                vatCategory= app.getDocument(link);
            }catch(DatastoreException ex) {
                app.handleException(ex);
            }catch(AccessException ex) {
                app.handleException(ex);
            }

            if(vatCategory != null) {
                steuerkat= vatCategory.stringValue("ValueAddedTax").trim();
            }
        }


        String vorzeichen= "+";
        double doubleBetrag= 0;
        String betrag= "";
        String s_su_gegenkto= "";
        String s_beleg1="0";
        String s_beleg2="0";
        String datum="";
        String kostenstelle1="", kostenstelle2="";
        String skonto="0,00";
        String buchungstext="";
        String umsatzsteuerschluessel="";
        String berichtigungsschluessel="";

        // The amount is written without its sign and with two decimals; the sign goes into
        // vorzeichen. Without AmountTotal the field is empty and the amount counts as 0, so it is
        // not negative.
        if(receipt.getValue("AmountTotal") != null && !receipt.getValue("AmountTotal").isNull()) {
            doubleBetrag= receipt.doubleValue("AmountTotal");
            betrag= StringUtils.printPrecision(Math.abs(doubleBetrag), 2);
        }

        s_beleg1= receipt.stringValue("Receipt");
        // The booking date is the day and month of the export run, not a date taken from the
        // receipt.
        datum= formatDate(dateTime, "TTMM");
        s_su_gegenkto=ERLOES;

        if(receipt.getValue("Cost") != null && !receipt.getValue("Cost").isNull()) {


            // The account is the first key of the linked Cost document.
            String temp= receipt.documentLinkValue("Cost").getKey(0);

            konto= temp;

        }

        // Any category other than these three leaves the tax key empty.
        if(steuerkat.equals("Full")) {
            umsatzsteuerschluessel= UMST_VOLL;
        }
        else if(steuerkat.equals("Partial")) {
            umsatzsteuerschluessel= UMST_HALB;
        }
        else if(steuerkat.equals("Free")) {
            umsatzsteuerschluessel= UMST_FREI;
        }

        if (receipt.getValue("Description") != null && !receipt.getValue("Description").isNull()) {

            buchungstext= receipt.stringValue("Description");

            // booking text is limited to 30 characters
            if(buchungstext.length() > 30) {
                buchungstext= buchungstext.substring(0, 30);
            }
            // Quotes are doubled for CSV quoting after truncation, so text containing quotes can
            // end up longer than 30 characters.
            buchungstext= buchungstext.replace("\"", "\"\"");

        }

        if(filename != null)  {
            File file= new File(filename);
            // Existence is checked before the FileWriter opens the file in append mode, because
            // opening creates it; that way the header is written only for a new file.
            boolean exists= false;
            if(file.exists()) exists= true;

            // The sign is "-" when exactly one of "counter booking" and "negative amount" holds:
            // NORMAL with -12.5 gives "-12.50", GEGEN with -12.5 gives "+12.50", GEGEN with 12.5
            // gives "-12.50".
            if(type.equals(GEGEN) != (doubleBetrag < 0)) {
                vorzeichen= "-";
            }

            try {
                PrintWriter file2= new PrintWriter( new FileWriter(filename, true));

                if(!exists) {
                    file2.println("\"UMSATZ IN DM\";\"SU-GKTO\";\"BELEG1\";\"BELEG2\";\"DATUM\";\"KONTO\";\"KST1\";\"KST2\";\"SKONTO\";\"BUCHUNGSTEXT\";\"UMSATZSTEUER-ID\";\"PROZ\"");
                }

                // Every field is quoted and separated by semicolons in the header's column order;
                // the cost centres and BELEG2 keep their fixed defaults.
                String line= "\"" + vorzeichen + betrag + "\";\""+ s_su_gegenkto + "\";\""+
                    s_beleg1 + "\";\"" + s_beleg2 + "\";\"" +
                    datum + "\";\"" +
                    konto + "\";\"" +
                    kostenstelle1   + "\";\"" +
                    kostenstelle2   + "\";\"" +
                    skonto          + "\";\"" +
                    buchungstext    + "\";\"" +
                    umsatzsteuerschluessel + "\";\"" +
                    berichtigungsschluessel + "\"";

                file2.println(line);
                file2.close();



                try {
                    // The CSV line has already been appended at this point, so a failure while
                    // saving does not remove it from the file.
                    if(receipt.hasValue("Booked")) {
                        if(type.equals(NORMAL) ) {
                            receipt.setValue("Booked", new Value(true));
                        } else if (type.equals(GEGEN)){
                            receipt.setValue("Booked", new Value(false));
                        }

                        receipt.save(true);
                    }
                } catch(DatastoreException ex) {
                    app.handleException(ex);
                } catch(ApplicationException ex) {
                    app.handleException(ex);
                }
            }

            catch(IOException ex) {
                app.handleException(ex);
            }
        }
    }

    /**
     * Builds zero-padded day and month strings and a two-digit year; any format other than "MMYY"
     * returns TTMM, for example day 5 of month index 0 gives "0501".
     */
    protected static String formatDate(DateTime dateTime, String format) {
        String day= "";
        String month= "";
        String year= "";
        int d= dateTime.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so 1 is added to get the calendar month.
        int m= dateTime.get(Calendar.MONTH)+1;
        int y= dateTime.get(Calendar.YEAR);


        if(d <10) {
            day= "0"+new Value(d).stringValue();
        }
        else {
            day= new Value(d).stringValue();
        }

        if(m <10) {
            month= "0"+new Value(m).stringValue();
        }
        else {
            month= new Value(m).stringValue();
        }
        year= new Value(y).stringValue();
        // Keeps the digits after the first two, so a four-digit year yields its last two digits.
        year=year.substring(2);

        if(format.equals("TTMM")) {
            return day+month;
        }
        if(format.equals("MMYY")) {
            return month+year;
        }
        else {
            return day+month;
        }
    }

    /**
     * Follows the receipt's Project link and then that project's Customer link, each loaded with
     * access control turned off; returns null when either link is empty or a lookup fails.
     */
    protected static Document getCustomer(Document receipt) {
        Application app = receipt.getApplication();

        Document project= null;
        Document customer= null;
        if (receipt.getValue("Project") != null && !receipt.getValue("Project").isNull()) {
            Value link = receipt.getValue("Project");
            try {
                DocumentLink linkToDoc = link.documentLinkValue();
                linkToDoc.setAccessControl(false);
                project = app.getDocument(linkToDoc);
            } catch(DatastoreException ex) {
                app.handleException(ex);
            } catch(AccessException ex) {
                app.handleException(ex);
            }
            if(project != null && project.getValue("Customer") != null && !project.getValue("Customer").isNull()) {
                Value linkCust= project.getValue("Customer");
                try {
                    DocumentLink linkToCustomer= linkCust.documentLinkValue();
                    linkToCustomer.setAccessControl(false);
                    customer = app.getDocument(linkToCustomer);
                } catch(DatastoreException ex) {
                    app.handleException(ex);
                } catch(AccessException ex) {
                    app.handleException(ex);
                }
            }
        }
        return customer;
    }


}
