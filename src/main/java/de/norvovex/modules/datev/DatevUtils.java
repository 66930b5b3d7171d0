package de.norvovex.modules.datev;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.DataItem;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.thirdparty.datev.kne.KneDataFile;
import com.infodesire.v20.thirdparty.datev.kne.KneSet;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Helpers for the DATEV export: the EV0 header line, date and text formatting for fixed fields,
 * cost center lookup and KNE file entries. The static fields below are shared by every caller.
 */
public class DatevUtils {

    protected static String FUELL = " ";
    /**
     * writeDatevHeader overwrites these fields. The version ID stays set for all later calls, even
     * when a later configuration no longer has the key.
     */
    protected static String BERATER_NR = "";
    protected static String BERATER_NAME = "";
    protected static String VERSIONSKENNUNG = "";


    /**
     * Writes the header line into the file EV0 in the export directory. The data carrier number and
     * both file counters are always 0 here.
     */
    public static void writeDatevHeader(Document document) {
        int datentraegerNr = 0;
        String beraterNr = "";
        String beraterName = "";
        String restart = FUELL;
        int zahlDateien = 0;
        int letzteDateiNr = 0;
        Application application = document.getApplication();

        Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
        String pathName = projectile.getSystemDocument().stringValue("InvoicePath");

        Document datevConfig = projectile.getCustomization("Datev");
        // ExportDirectory in the "Datev" customization takes precedence over the system
        // InvoicePath.
        if (datevConfig!=null && datevConfig.hasValue("ExportDirectory")) {
            pathName = datevConfig.stringValue("ExportDirectory");
        }

        // Each key is copied only if present; a missing version ID keeps whatever an earlier call
        // stored.
        if (datevConfig!=null && datevConfig.hasValue("BeraterNummer")) {
            beraterNr = datevConfig.stringValue("BeraterNummer");
        }

        if (datevConfig!=null && datevConfig.hasValue("BeraterName")) {
            beraterName = datevConfig.stringValue("BeraterName");
        }

        if (datevConfig!=null && datevConfig.hasValue("Versionskennung")) {
            VERSIONSKENNUNG = datevConfig.stringValue("Versionskennung");
        }

        BERATER_NR = beraterNr;
        BERATER_NAME = beraterName;

        String fileName = pathName + File.separator + "EV0";


        try {
            // The file is overwritten, so every call replaces the header line.
            PrintWriter headerFile
                    = new PrintWriter(new FileWriter(fileName, false));

            // The fields follow each other with no separators except the fill blanks: carrier
            // number, three blanks, adviser number, adviser name, one blank, both counters, then
            // 95 blanks.
            String line
                    = datentraegerNr + FUELL + FUELL + FUELL + beraterNr + beraterName
                    + restart + (new Value(zahlDateien)).stringValue()
                    + (new Value(letzteDateiNr)).stringValue() + returnFills(95);

            headerFile.println(line);
            headerFile.close();
        } catch(IOException ex) {
            // On an I/O error no line is written and the exception is passed to the application
            // instead of the caller.
            application.handleException(ex);
        }
    }


    //Datumsfelder: 5 = Tag, 2 = Monat (0-basiert), 1 = Jahr
    protected String formatDate(DateTime date, int fuellNullen) {
        String day
                = "";
        String month
                = "";
        String year
                = "";
        int dayInt
                = date.get(Calendar.DATE);
        int monthInt
                = date.get(Calendar.MONTH) + 1;
        int yearInt
                = date.get(Calendar.YEAR);

        // Day and month are padded to two digits and the year is cut to its last two. For example,
        // dayInt 7, monthInt 3 and yearInt 2024 give "070324".
        if (dayInt < 10)  {
            day = "0" + (new Value(dayInt)).stringValue();
        } else {
            day = (new Value(dayInt)).stringValue();
        }

        if (monthInt < 10)  {
            month = "0" + (new Value(monthInt)).stringValue();
        } else {
            month = (new Value(monthInt)).stringValue();
        }

        year
                = (new Value(yearInt)).stringValue();

        year
                = year.substring(2);

        String format
                = day + month + year;

        // Zeros go in front, so fuellNullen 2 turns "070324" into "00070324". A value of 0 or less
        // adds nothing.
        for (int i =0; i < fuellNullen; i++) {
            format = "0" + format;
        }
        return format;
    }


    //Hilfsmethode, liefert number Leerzeichen
    protected static  String returnFills(int number) {
        return returnFills(" ", number);
    }

    //Hilfsmethode, liefert number mal den String fillString
    protected static String returnFills(String fillString, int number) {
        // A count of 0 or less yields "". Otherwise fillString is repeated, so ("ab", 3) gives
        // "ababab".
        String result = "";
        for (int i=0; i<number; i++) {
            result += fillString;
        }
        return result;
    }


    //Hilfsmethode zum bereinigen einer Zeichenkette
    //von verbotenen Sonderzeichen
    public static String cleanString(String line) {
        // Each replaced character becomes two, so the result can be longer than line. All other
        // characters pass through unchanged.
        String result = "";

        //ersetze ß durch ss
        result = StringUtils.change("ß", "ss", line);
        //ersetze ä durch ae
        result = StringUtils.change("ä", "ae", result);
        //ersetze ö durch oe
        result = StringUtils.change("ö", "oe", result);
        //ersetze ü durch ue
        result = StringUtils.change("ü", "ue", result);
        //ersetze Ä durch Ae
        result = StringUtils.change("Ä", "Ae", result);
        //ersetze Ö durch Oe
        result = StringUtils.change("Ö", "Oe", result);
        //ersetze Ü durch Ue
        result = StringUtils.change("Ü", "Ue", result);

        return result;
    }


    //ersetzt alle nicht numerischen Zeichen im String durch '0'
    public static String removeAllNonNumerals(String line) {
        String result = "";

        // The length stays the same. Only the low byte of each char is tested against '0'..'9'
        // (48..57), so "A1-2" becomes "0102".
        for (int i=0; i<line.length(); i++) {
            byte c = (byte)line.charAt(i);
            if (c < 48 || c > 57)
                c = 48;

            char cc[] = {(char)c};
            result += new String(cc);
        }
        return result;
    }


    //----------------------------------------------------------------------
    //
    //  getCostCenterID()
    //
    //----------------------------------------------------------------------
    public static String getCostCenterID(Application application, String costCenter, Document document) throws DatevException {
        // Maps a cost center through the KostenStellenMapping list and applies the OBE rules. The
        // document is used only for the error text.
        Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);

        Hashtable costCenterTranslation
                = new Hashtable();
        Document datevConfig
                = null;
        String mappedID
                = "";

        //Lies aus den Anpassungen erst einmal das Array mit den
        //Eintraegen ein, wo eine Kostenstelle auf eine andere gemapped werden
        //muss. Hole entsprechend aus den Anpassungen das entsprechende
        //Feld aus der Konfiguration, sofern Daten vorhanden sind. Diese
        //muessen in der Form <Original Wert>=<Neuer Wert> vorliegen.
        //Baue dann aus diesen Feldern entsprechende Hashtable Eintragungen
        //zusammen, die danach fuer die Pruefung innerhalb dieser Methode
        //zur Verfuegung stehen.
        datevConfig = projectile.getCustomization("Datev");
        if(datevConfig != null){
            ValueList entries
                    = datevConfig.collectionValue("KostenStellenMapping");
            String expression,
                    key,
                    value;
            int index;
            // Each entry has the form original=new. The text before the first '=' is the key and
            // everything after it is the value, so "A=B=C" maps A to "B=C". For a repeated key,
            // the later entry wins.
            for(int i=0; i<entries.size(); i++){
                expression = entries.get(i).stringValue();
                index = expression.indexOf('=');
                key = expression.substring(0, index);
                value = expression.substring(index + 1);
                costCenterTranslation.put(key, value);
            }
        }

        //Wenn in der Hashtable ein Eintrag fuer die betreffende Kostenstelle
        //existiert, dann nutze diesen Eintrag fuer die weitere Verarbeitung anstatt
        //der urspruenglichen Kostenstelle.
        if(costCenterTranslation.containsKey(costCenter)){
            // A mapped value is taken as it is. The letter check below does not apply to it, but
            // the length check does.
            mappedID = (String)costCenterTranslation.get(costCenter);
            //in allen Faellen, wo kein expliziter Mapping Eintrag vorhanden ist
        } else {
            //schreibe die Original Kostenstelle in den Nutzwert mappedID
            mappedID = costCenter;

            //Betrachte den Fall des Exportmodus "OBE".
            //Untersuche hierbei, ob die Kostenstelle Buchstaben
            //enthaelt. Wenn dies der Fall ist, so entferne die
            //betreffende Kostenstelle aus der Buchung
            if(datevConfig != null && datevConfig.stringValue("Modus").equals("OBE")){
                //ueberpruefe ob in der Kostenstelle Buchstaben enthalten sind
                for(int i=0; i<costCenter.length(); i++){
                    // In OBE mode a single letter clears the whole cost center, so "K100" becomes
                    // "". An empty result then passes the length check.
                    char x = costCenter.charAt(i);
                    if((Character.isLetter(x))){
                        mappedID = "";
                        break;
                    }
                }
            }
        }

        //Im Exportmodus "OBE" sind hoechstens 4 Stellen erlaubt,
        //laengere Kostenstellen fuehren zu einem Fehler.
        if(datevConfig != null && datevConfig.stringValue("Modus").equals("OBE") && mappedID.length() > 4){
            //ersetze alle nicht nummerischen Zeichen im String durch '0'
            mappedID = removeAllNonNumerals(mappedID);

            // The message shows the form with letters replaced by '0', so a mapped "K12345" is
            // reported as "012345".
            LocalizedString message
                    = new LocalizedString("Error",
                    "Cost center $0 in document $1 exceeds maximal lenght",
                    mappedID,
                    document.getDisplayName());

            throw new DatevException(message.toString(application));
        }

        return mappedID;
    }

    //----------------------------------------------------------------------
    //
    // kostenstellenHolen
    //
    //
    // mgl. Input Dokumenttypen:
    // ==========================
    // - Travel Expense
    // - Receipt
    // - Credit
    // - InvoiceLine
    // - ForeignInvoiceLine
    // - InvoiceHeader
    // - PeriodCosts
    // - PeriodCostPosition
    // - InvoiceHeaderDatevRecord...
    //
    //----------------------------------------------------------------------
    public static String kostenstellenHolen(Document document) throws CostCenterException, DatevException{

            // The project is determined first and the employee second. Only then does the document
            // type decide which cost center is used, and every result goes through
            // getCostCenterID.
            Application application
                    = document.getApplication();
            Projectile projectile
                    = (Projectile)application.getComponentOfType(Projectile.class);
            Document datevConfig
                    = projectile.getCustomization("Datev");
            String kostenstelle
                    = "";
            //----------------------------------------------------------
            //
            //  Projekt und Projektkostenstelle bestimmen
            //  ===========================================
            //
            //  Standard-Vorgehensweise:
            //  1.  Falls das aktuelle Dokument vom Dokumenttyp
            //      "InvoiceLine" ist, dann wird das Projekt ueber
            //      die mit dem aktuellen Dokument ueber den Link
            //      "Invoice" verknuepfte Rechnung und deren Link
            //      "Project" ermittelt.
            //
            //  2.  Alternativ besteht die Moeglichkeit, dass das aktuelle
            //      Dokument direkt eine Verknuepfung "Project" mit einem
            //      Projektdokument besitzt.
            //
            //  projectDoc:
            //  Hier soll ganz allgemein das Projektdokument
            //  ermittelt werden (sofern dieses vorhanden ist),
            //  auf das das aktuelle Dokument ueber eine
            //  Verknuepfung bindet, denn auf diesem Wege ist es moeglich,
            //  die Kostenstelle des Projektes auszuwerten.
            //
            //----------------------------------------------------------
            Document projectDoc
                    = null;
            String projectCostCenter
                    = null;

            //Falls das aktuelle Dokument (document) eine Rechnungszeile
            //ist, so wird das Projektdokument ueber die Rechnung
            //ermittelt.
            if(document.getType().equals("InvoiceLine")){

                try{
                    Document invoiceDoc
                            = document.followLink("Invoice", false);
                    // An InvoiceLine takes its project only through its invoice. A missing
                    // invoice, a missing project link or an AccessException leaves projectDoc
                    // null.
                    if(invoiceDoc != null){
                        projectDoc = invoiceDoc.followLink("Project", false);
                    }
                }catch(AccessException ex){
                    //keine Projektzuordnung vorhanden
                }catch(DatastoreException ex){
                    application.log(ex);
                }
                //Falls das aktuelle Dokument nicht vom Typ "InvoiceLine" ist,
                //dann soll ueber den direkten Projektlink des aktuellen
                //Dokumentes versucht werden, das Projekt zu erhalten.
            } else if(document.hasValue("Project") && !document.getValue("Project").isNull()){
                DocumentLink projectLink
                        = document.documentLinkValue("Project");
                // With access control off, the project is resolved regardless of the current
                // user's rights.
                projectLink.setAccessControl(false);

                try{
                    projectDoc = application.getDocument(projectLink);
                }catch(DataNotFoundException ex){
                    application.log(ex);
                }catch(AccessException ex){ }
            }

            //----------------------------------------------------------
            //Soweit sollte projectDoc also entweder mit Wert belegt
            //(und zwar mit dem Projektbezugsdokument) oder null
            //sein. Ohne Projekt oder Projektkostenstelle
            //bleibt projectCostCenter null.
            if(projectDoc != null && !projectDoc.getValue("CostCenter").isNull()){
                // projectCostCenter is non-null only if projectDoc is non-null, which the callers
                // of getCostCenterID below rely on for the message.
                projectCostCenter = projectDoc.stringValue("CostCenter");
            }


            //----------------------------------------------------------
            //  <-----------  So sieht die Zuordnung geradewegs aus  --->
            //----------------------------------------------------------
            //
            //  Invoice:  Employee               Project
            //          +--------------+         +--------------------------+
            //  Invoice |              |         | ___________________      |
            //  Line:   +--------------+         | |                  |     |
            //          | Employee     |         | | CostCenter       |     |
            //          |              |         | +------------------+     |
            //          +--------------+         |          |               |
            //            |                      +----------|---------------+
            //            +------------------------=========+
            //
            //----------------------------------------------------------
            // Hier kommen wir zur Bestimmung der Kostenstelle "des
            // Mitarbeiters" (im Spesenfall also)
            //----------------------------------------------------------
            //
            //  employeeDoc
            //
            //  Hier soll ganz allgemein das Mitarbeiterdokument
            //  ermittelt werden (sofern dieses Feld vorhanden ist)
            //  auf das das aktuelle Dokument ueber eine
            //  Verknuepfung bindet, denn auf diesem Wege ist es moeglich
            //  die Kostenstelle des Mitarbeiters auszuwerten.
            //
            //----------------------------------------------------------
            Document employeeDoc
                    = null;
            String employeeCostCenter
                    = null;

            //Besitzt das Dokument eine Verknuepfung auf einen User ("Employee")?
            //Diese Verknuepfung darf aber nicht leer sein, d.h. der Verknuepfungswert
            //darf nicht auf ein leeres Object zeigen
            if(document.hasValue("Employee")){
                if(!document.getValue("Employee").isNull()){
                    DocumentLink employeeLink
                            = document.documentLinkValue("Employee");
                    employeeLink.setAccessControl(false);
                    try{
                        employeeDoc
                                = application.getDocument(employeeLink);
                    }catch(DataNotFoundException ex){
                        application.log(ex);
                    }catch(AccessException ex){
                        //sollte nicht vorkommen, da AccessControl false ist
                    }
                }
                //----------------------------------------------------------
                //Wenn nun ein Benutzerdokument in "employeeDoc" gespeichert
                //worden ist, also eine Verbindung zum "Employee" hergestellt
                //wurde, so versuche mit der "CostCenter"-Beziehung des Employee
                //ein Kostenstelle ausmachen zu koennen.
                //----------------------------------------------------------
                if(employeeDoc != null && !employeeDoc.getValue("CostCenter").isNull())
                    employeeCostCenter = employeeDoc.stringValue("CostCenter");
            }

            //----------------------------------------------------------
            //
            //  Bei Rechnungsdokumenten und Gutschriften wird immer die
            //  Kostenstelle des Projekts verwendet.
            //
            //  Bei anderen Dokumenttypen greift die Konfiguration
            //  "TakeProjectCostCenter<Dokumenttyp>".
            //  Wenn diese vorhanden aber auf false steht, so wird die
            //  Kostenstelle des zugehoerigen Mitarbeiters verwendet.
            //
            //  Wenn diese Konfiguration fehlt, so erfolgt automatisch
            //  eine Beruecksichtigung der Kostenstelle des Mitarbeiters
            //
            //----------------------------------------------------------
            // Hier erfolgt nun die Auswertung je nach Dokumenttyp
            //----------------------------------------------------------

            if(document.getType().equals("InvoiceHeader") ||
                    document.getType().equals("InvoiceLine") ||
                    document.getType().equals("ForeignInvoiceLine") ||
                    document.getType().equals("Credit")){
                // Invoice and credit types never fall back to the employee's cost center.
                if(projectCostCenter == null)
                    throw new CostCenterException(new LocalizedString("Error", "Project has no cost center: '$0'", (projectDoc != null ? projectDoc : document).getDisplayName(false)));
                kostenstelle = getCostCenterID(application, projectCostCenter, projectDoc);

            } else if(document.getType().equals("PeriodCosts") || document.getType().equals("PeriodCostPosition")){
                // A PeriodCosts document with an empty cost center returns "" without mapping.
                if(!document.getValue("CostCenter").isNull()){
                    String costCenter
                            = document.stringValue("CostCenter");

                    //ueberpruefe, ob ein Mapping auf ein neuen erfolgen muss
                    kostenstelle = getCostCenterID(application, costCenter, document);
                }

            //Wenn es sich um einen Dokumenttyp handelt,
            //der mit "InvoiceHeaderDatevRecord" beginnt, so ist die
            //Kostenstelle im Dokument selbst gespeichert und kann
            //direkt ausgelesen werden.
            } else if(document.getType().startsWith("InvoiceHeaderDatevRecord")){
                //Hole die Kostenstelle direkt aus dem Dokument
                kostenstelle = document.stringValue("CostCenter");

                //ueberpruefe, ob ein Mapping auf ein neuen erfolgen muss
                kostenstelle = getCostCenterID(application, kostenstelle, document);

            //Wenn es sich um einen Beleg mit dem Typ
            //"Receipt" handelt.
            } else if(document.getType().equals("Receipt") && document.hasValue("CostCenter")){

                //Die Kostenstelle muss im Beleg selbst gesetzt sein
                if(document.getValue("CostCenter").isNull()){
                    // This is reached only when the field exists. A Receipt without a CostCenter
                    // field goes to the employee/project rule in the last branch.
                    throw new CostCenterException(new LocalizedString("Error", "Receipt has no cost center: '$0'", document.getDisplayName(false)));
                }

                String costCenter
                        = document.stringValue("CostCenter");

                //ueberpruefe, ob ein Mapping auf ein neuen erfolgen muss
                kostenstelle = getCostCenterID(application, costCenter, document);

            } else {

                //----------------------------------------------------------
                //
                //  In allen anderen Faellen erfolgt die Buchung
                //  ueber die Kostenstelle des Mitarbeiters oder,
                //  falls konfiguriert, des Projekts
                //
                //----------------------------------------------------------

                boolean takeProjectCostCenter
                        = false;
                // The key is built from the type, e.g. "TakeProjectCostCenterReceipt". If the key
                // is absent, the employee's cost center is used.
                String documentType
                        = document.getType();

                //Hole den Modus aus der Anpassung
                //"TakeProjectCostCenter"
                if(datevConfig != null && datevConfig.hasValue("TakeProjectCostCenter" + documentType))
                    takeProjectCostCenter = datevConfig.booleanValue("TakeProjectCostCenter" + documentType);

                //Soll die Kostenstelle des Projekts beruecksichtigt
                //werden?
                if(takeProjectCostCenter){
                    if(projectCostCenter == null)
                        throw new CostCenterException(new LocalizedString("Error", "Project has no cost center: '$0'", (projectDoc != null ? projectDoc : document).getDisplayName(false)));
                    kostenstelle = getCostCenterID(application, projectCostCenter, projectDoc);
                    //Anderenfalls soll die Kostenstelle des Mitarbeiters
                    //genutzt werden.
                } else {
                    // Also thrown when the document has no Employee link at all.
                    if(employeeCostCenter == null)
                        throw new CostCenterException(new LocalizedString("Error", "Employee has no cost center: '$0'", (employeeDoc != null ? employeeDoc : document).getDisplayName(false)));
                    kostenstelle = getCostCenterID(application, employeeCostCenter, employeeDoc);
                }
            }

        //Im Exportmodus "OBE" wird eine Kostenstelle, deren Zahlenwert
        //nicht groesser als 0 ist, geleert.
        if(datevConfig != null && datevConfig.stringValue("Modus").equals("OBE")){
            // This runs after every branch, including mapped values.
            int test
                    = (new Value(kostenstelle)).intValue();
            if(test <= 0) kostenstelle = "";
        }

        return kostenstelle;
    }



    //Methode um eine Abrechnungsnummer zu erzeugen
    //
    //Es wird eine fiktive Abrechnungsnummer erzeugt:
    //"0001" gefolgt von der zweistelligen Jahreszahl
    //des aktuellen Jahres (Datumsfeld 1 = Jahr).
    public static String createStatementNumber(){
        // Builds "0001" followed by the two-digit current year, so the year 2024 gives "000124".
        String abrechnungsNr = "";
        DateTime now = new DateTime();
        int jahrInt = now.get(Calendar.YEAR);
        String jahr = (new Value(jahrInt)).stringValue();
        jahr = jahr.substring(2);

        abrechnungsNr = "0001" + jahr;

        return abrechnungsNr;
    }


    //----------------------------------------------------------------------
    //
    //  Neue Datei anlegen
    //
    //----------------------------------------------------------------------
    public static KneDataFile addDataFile(KneSet kneSet, DatevConfig datevConfig){
        // As a number the leading zeros are lost, so "000124" becomes 124.
        int statementNumber
                = Value.toInt(DatevUtils.createStatementNumber());
        KneDataFile kneDataFile
                = kneSet.addDataFile(datevConfig.getConsultantNumber(), datevConfig.getClientNumber(), statementNumber);
        String shortName = "PR";
        String applicationInfo = "Projectile";
        String inputInfo = "KNE Interface";

        ValueList kneSpecialProperties
                = datevConfig.getKneSpecialProperties();
        Iterator i = kneSpecialProperties.iterator();
        while(i.hasNext()){
            String entry = ((Value)i.next()).stringValue();
            // Entries without '=' are ignored. The name is trimmed but the value is not.
            if(entry.indexOf('=') != -1){
                StringTokenizer splits
                        = new StringTokenizer(entry, "=");
                // StringTokenizer skips empty tokens, so "=X" has name "X" and no value and is
                // ignored. For "A=B=C" only "B" is taken.
                String name = splits.nextToken().trim();
                if(splits.hasMoreTokens()){
                    String value = splits.nextToken();
                    // Unknown names are ignored, and the defaults above stay in place.
                    if(name.equals("ShortName"))
                        shortName = value;
                    else if(name.equals("ApplicationInfo"))
                        applicationInfo = value;
                    else if(name.equals("InputInfo"))
                        inputInfo = value;
                }
            }
        }

        kneDataFile.getHeaderData().set("ShortName", new Value(shortName));
        kneDataFile.getHeaderData().set("Password", new Value(datevConfig.getPassword()));
        kneDataFile.getHeaderData().set("ApplicationInfo", new Value(applicationInfo));
        kneDataFile.getHeaderData().set("InputInfo", new Value(inputInfo));
        kneDataFile.getVersionData().set("TrackedAccountNumberLength", new Value(datevConfig.getAccountLength()));
        kneDataFile.getVersionData().set("StoredAccountNumberLength", new Value(datevConfig.getAccountLengthClient()));

        return kneDataFile;
    }



    //----------------------------------------------------------------------
    //
    //  Neuen Eintrag bei vorhandener Datei anlegen
    //
    //----------------------------------------------------------------------
    public static void addTransaction(Projectile projectile, KneDataFile kneDataFile, DatevExportRecord datevExportRecord){

        // The counter account is booked as the source account and the record's account as the
        // target.
        String homeCurrency
                = projectile.getDefaultCurrency().stringValue("PrintConstant");
        int fromAccount
                = Value.toInt(datevExportRecord.getCounterAccount());
        int toAccount
                = Value.toInt(datevExportRecord.getAccount());

        Integer transactionKey
                = null;
        // A null or blank additional key passes a null transaction key.
        if(datevExportRecord.getAdditionalKeys() != null && datevExportRecord.getAdditionalKeys().trim().length() > 0)
            transactionKey = new Integer(Value.toInt(datevExportRecord.getAdditionalKeys()));

        DataItem transaction
                = kneDataFile.addTransaction(datevExportRecord.getAmount(), transactionKey, fromAccount, datevExportRecord.getReceiptDate(), toAccount, homeCurrency);

        transaction.set("InvoiceNumber", new Value(datevExportRecord.getTransactionNumber()));

        String costCenter
                = datevExportRecord.getCostCenter();
        // Cost1 is set only for a non-blank cost center, so an empty OBE result leaves the field
        // unset.
        if(costCenter != null && costCenter.trim().length() > 0)
            transaction.set("Cost1", new Value(costCenter));
        transaction.set("TransactionText", new Value(datevExportRecord.getBookingText()));
    }
}
