/*
 * Builds one fixed-format booking record for an accounting document and adds it to an export file,
 * together with a running client total. bewegungsdatenSichern drives the run. It sets the shared
 * static state (account width, project handle, overall date interval, carried-over total), reads
 * the old file, blanks that file's closing total record and keeps the amount in summeMandant. It
 * then asks buchungsSatz for the new booking and total records. buchungsSatz gets the amount in
 * cents from betragBestimmen, the accounts and tax key from kontenHolen, and dates from
 * getRecordDate and getFormattedDates, and can mirror the booking as an internal Transaction. The
 * output is padded to 256-character blocks and written back, and its block count and end position
 * go to DatevVerwaltungsDatei_OBE.folgeSatz.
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

public class DatevBewegungsdatenDatei_OBE {
    protected static String FUELL=" ";
    /**
     * Number of trailing digits of the document key that buchungsSatz keeps in the "b" field; for
     * example, the key digits 7001234 become 001234.
     */
    protected static int DATEV_KEY_SIZE=6;
    /**
     * Length limit for the booking text; buchungsSatz shortens longer texts, and the length
     * includes the leading separator character.
     */
    protected static int DATEV_TEXT_SIZE=30;
    /**
     * The export is padded up to a multiple of this block size. The block count and the end
     * position inside the last block are computed against it.
     */
    protected static int BLOCK_GROESSE=256;
    /**
     * Starts at 9, but bewegungsdatenSichern overwrites it with a value from 4 to 8 before any
     * record is built. kontenHolen cuts account numbers to this width and buchungsSatz pads them
     * up to it.
     */
    protected static int KONTEN_LAENGE=9;
    /**
     * Text of the previous file's client total: 12 digits taken from the blanked total record,
     * with a "-" in front when that record was negative. It is reset to empty at the start of each
     * export and read by buchungsSatz.
     */
    protected static String summeMandant="";


    /**
     * Shared handle set by bewegungsdatenSichern (and again in buchungsSatz). kontenHolen reads it
     * for Drive and Travel documents, so that method needs bewegungsdatenSichern to have set it
     * first.
     */
    protected static Projectile projectile;

    /**
     * Overall interval from the management file, or null when it has none. getFormattedDates
     * widens each header date range to include it, so these fields must be set before any header
     * dates are formatted.
     */
    protected static DateTime gesamtBeginn;
    protected static DateTime gesamtEnde;



    /**
     * Runs one export for one document in a fixed order: configure the account width and path,
     * choose the file, read the old content and carry its total forward, build the new record, pad
     * it to whole blocks, refresh the old header dates, and rewrite the file. Finally it reports
     * the block figures. With cancel set, the record has the opposite sign and a reversal tax key.
     */
    public static void bewegungsdatenSichern(Application application,Document document,String currency,boolean cancel) {



        // Default directory, relative to the working directory; a configured ExportDirectory
        // replaces it below.
        String pfad="./data/datev";
        // Cleared so that a total from an earlier call cannot leak into a new file that has no
        // total record yet.
        summeMandant="";

        projectile=(Projectile)application.getData("Projectile");

        Document datevConfig=projectile.getCustomization("Datev");
        String laengeSachkonto="8";
        if (datevConfig!=null && datevConfig.hasValue("Kontenlaenge")) {
          laengeSachkonto=datevConfig.stringValue("Kontenlaenge");

           // Only the first character of the configured width counts. The value is padded with two
           // fill characters, so a short value still gives a character, and then cut to one. For
           // example, "10" becomes "1", which is below 4, so the width is 4; "6" stays 6; a blank
           // value gives 8.
           laengeSachkonto=laengeSachkonto+ DatevUtils.returnFills(2);
           laengeSachkonto=laengeSachkonto.substring(0,1);
           if (laengeSachkonto.trim().equals("")) laengeSachkonto="8";
           else {
             int laenge=new Value(laengeSachkonto).intValue();
             if (laenge<4) laengeSachkonto="4";
             else if (laenge>8) laengeSachkonto="8";
           }
        }
        // This sets the shared width for kontenHolen and buchungsSatz, so it must come before
        // buchungsSatz is called.
        KONTEN_LAENGE=new Value(laengeSachkonto).intValue();

        if (datevConfig!=null && datevConfig.hasValue("ExportDirectory")) pfad=datevConfig.stringValue("ExportDirectory");




        Document lexwareConfig=projectile.getCustomization("Lexware");
        String documentType = document.getType();


        // A per-type prefix from the Lexware customization adds a subdirectory named by "Prefix"
        // plus the document type. Documents of different types can then end up in separate export
        // files, each with its own numbering and interval.
        if (lexwareConfig != null && lexwareConfig.hasValue("Prefix" + documentType)==true) {
          String prefix = lexwareConfig.stringValue("Prefix" + documentType);
          pfad = pfad + File.separator + prefix;
        }



        File dir = new File(pfad);
        // mkdirs creates every missing parent directory, so the FileWriter below can create the
        // export file on the first run.
        dir.mkdirs();

        String bewegungsdatenDokument="";
        String version="";

        // The returned number picks the file name below: 1 gives DE001 and 2 gives DE002.
        int dateiNummer=DatevVerwaltungsDatei_OBE.dateiNummerSatz(application,true,pfad);

        // Both bounds are cleared when no interval exists. Because they are static, values from an
        // earlier call would otherwise widen this file's dates.
        DateTime array[]=DatevVerwaltungsDatei_OBE.gesamtInterval(application,pfad);
        if (array!=null) {
          gesamtBeginn=array[0];
          gesamtEnde=array[1];
        }
        else {
          gesamtBeginn=null;
          gesamtEnde=null;
        }

        // For a file number of 1 or 2 the name is appended to the directory path plus separator.
        String datevDatei = pfad + File.separator;
        if (dateiNummer == 1) {
            datevDatei += "DE001";
        }
        else if(dateiNummer == 2) {
            datevDatei += "DE002";
        }


        String vorherigerStand="";
        // The whole old file is read into one string. readLine drops line terminators, so offsets
        // are counted in the joined text. A missing file is silently treated as empty, which makes
        // this the first export into that file.
        try {
            FileReader fileReader = new FileReader(datevDatei);
            if (fileReader != null) {
                BufferedReader in = new BufferedReader(fileReader);
                if (in != null) {
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        vorherigerStand+=line;
                    }
                    in.close();
                }
            }
        } catch (FileNotFoundException ex) {  }
        catch (IOException ioex) {
          application.log(ioex);
        }

        // A single NUL character, used below as the fill for blanked total records and for block
        // padding.
        char leer[]={0};
        // An empty old file gets a fresh header. Otherwise the old header stays in vorherigerStand
        // and is updated later, so bewegungsdatenDokument stays empty.
        if(vorherigerStand.length() < 1) {
            bewegungsdatenDokument = writeHeader(application,document);
             version="";



        } else {

          // the previous client total record is blanked out and its amount carried over

          int offset1,korrektur1;
          int offset2,korrektur2;

          // A positive total record starts with 'x' directly after the 'y' that ends the previous
          // booking record. After index++ the offset points at the 'x'; the 12 characters after it
          // are the old total. The 15 characters 'x', 12 digits, 'y', 'z' are replaced with fill.
          // Example: 'y' at 500 means 'x' at 501, digits 502 to 513, and positions 501 to 515
          // blanked, with the text from 516 kept.
          int index=vorherigerStand.lastIndexOf("yx");
          if (index>-1) {
            index++;
            offset1=index;
            korrektur1=15;
            String korr = vorherigerStand.substring(0, offset1);
            summeMandant = vorherigerStand.substring(offset1+1, offset1+1+12);
            korr = korr + DatevUtils.returnFills(new String(leer),korrektur1);
            korr = korr + vorherigerStand.substring(offset1+korrektur1);

            vorherigerStand=korr;

          }


          // Same blanking for a negative total record starting with 'w'; the carried total gets a
          // leading "-". This runs after the 'x' check, so when both patterns are present the 'w'
          // amount is the one kept.
          index=vorherigerStand.lastIndexOf("yw");
          if (index>-1) {
            index++;
            offset2=index;
            korrektur2=15;
            String korr = vorherigerStand.substring(0,offset2);
            summeMandant="-"+vorherigerStand.substring(offset2+1,offset2+1+12);
            korr = korr + DatevUtils.returnFills(new String(leer),korrektur2);
            korr = korr + vorherigerStand.substring(offset2+korrektur2);

            vorherigerStand=korr;

          }


        }


        // Must come after the scan above, because buchungsSatz adds its amount to the summeMandant
        // found there.
        String datev=buchungsSatz(application,document,cancel,currency);


        // For a new file this is header plus record; for an existing file only the record, since
        // the old content is put in front later. Six fill characters follow the record.
        String neuDatevDokument =
            bewegungsdatenDokument + version + datev + DatevUtils.returnFills(new String(leer),6);



        // Pads the new part to a whole block. Example: length 300 leaves 44 over, so 212 fill
        // characters are added and the length becomes 512.
        int ueberschuss=neuDatevDokument.length()%BLOCK_GROESSE;
        int fehlzeichen=BLOCK_GROESSE-ueberschuss;

        neuDatevDokument = neuDatevDokument + DatevUtils.returnFills(new String(leer),fehlzeichen);




    String datumVor="",datumNach="";
    // Dates for refreshing the old header; they already include the overall interval set above.
    String[] dates = getFormattedDates(application,document);
      datumVor=dates[0];
      datumNach=dates[1];



      int offset1,offset2;

      // replace the date range in the existing header
      if (vorherigerStand.length()>40) {
        // In the header, datumVon starts at 28, the summed widths of the fields before it:
        // 1+1+1+3+2+2+7+5+6. The 12 characters from 28 to 39 are the two six-digit dates, which
        // are overwritten with the new range.
        offset1=28;
        offset2=40;

        String korr = vorherigerStand.substring(0,offset1);
        korr = korr + datumVor;
        korr = korr + datumNach;
        korr = korr + vorherigerStand.substring(offset2);
        vorherigerStand=korr;

      }



      // Old content (with its total blanked and dates refreshed) comes first and the new block
      // follows. FileWriter with false then replaces the whole file.
      neuDatevDokument = vorherigerStand + neuDatevDokument;

        try {

            PrintWriter bewegungsdatenFile = new PrintWriter(new FileWriter(datevDatei, false));
            bewegungsdatenFile.print(neuDatevDokument);
            bewegungsdatenFile.close();
        } catch(IOException ex) {
          application.handleException(ex);
        }



        String abrechnungsNrF="";


        DateTime now = new DateTime();
        int ajahr = now.get(Calendar.YEAR);
        String jahr = new Value(ajahr).stringValue();
        jahr = jahr.substring(2);
        // "0001" followed by the last two digits of the current year, built the same way as the
        // number written into the header.
        abrechnungsNrF = "0001" + jahr;



        int itma;
        int iss = neuDatevDokument.length();
        // Number of blocks in the file; the division is exact because both the old part and the
        // new part were padded to block size.
        itma=iss / BLOCK_GROESSE;

        // The last 'z' is the end of the new total record. The modulo gives its position within
        // its 256-character block.
        int iemz=neuDatevDokument.lastIndexOf("z");
        iemz=iemz%BLOCK_GROESSE;


        // Stores the accounting number, date range, block count and end position in the management
        // file for the same directory.
        DatevVerwaltungsDatei_OBE.folgeSatz(application,true,abrechnungsNrF, datumVor, datumNach, itma, iemz,pfad);



    }



    /**
     * Builds the leading header record from fixed-width fields in a set order. Every configured
     * value is padded and cut to its width, so the date fields always start at offset 28, which
     * bewegungsdatenSichern relies on when it rewrites them. The record ends with "y".
     */
    protected static String writeHeader(Application application,Document document) {


      Projectile projectile=(Projectile)application.getData("Projectile");
      Document datevConfig=projectile.getCustomization("Datev");

        char div1[]={29};
        String vorlaufbeginn = new String(div1);
        char div2[]={24};
        String kennungNeuVorlauf = new String(div2);
        char div3[]={49};
        String versionsNr = new String(div3);
        String datenTraegerNr = "001";
        String anwendungsNr = new String("11");
        String namensKuerzel = DatevUtils.returnFills(2);
        // Configured values are padded with spaces and cut to the field width. For example, a
        // Mandant of "123" becomes "123" plus two spaces. Values longer than the width are cut
        // off.
        if (datevConfig!=null && datevConfig.hasValue("NamensKuerzel")) {
          namensKuerzel=datevConfig.stringValue("NamensKuerzel");
          namensKuerzel=namensKuerzel+"   ";
          namensKuerzel=namensKuerzel.substring(0,2);
        }
        String beraterNr = DatevUtils.returnFills(7);
        if (datevConfig!=null && datevConfig.hasValue("BeraterNummer")) {
          beraterNr=datevConfig.stringValue("BeraterNummer");
          beraterNr=beraterNr+"        ";
          beraterNr=beraterNr.substring(0,7);
        }
        String mandant=DatevUtils.returnFills(5);
        if (datevConfig!=null && datevConfig.hasValue("Mandant")) {
          mandant=datevConfig.stringValue("Mandant");
          mandant=mandant+"      ";
          mandant=mandant.substring(0,5);
        }




        String abrechnungsNr = "";

        DateTime now = new DateTime();
        int ajahr = now.get(Calendar.YEAR);
        String jahr = new Value(ajahr).stringValue();
        jahr = jahr.substring(2);
        // Two-digit current year after "0001", six characters in all.
        abrechnungsNr = "0001" + jahr;

        String datumVon = "";
        String datumBis = "";
        // Dates come from the document and may be widened by gesamtBeginn and gesamtEnde, so those
        // fields must be set first.
        String[] dates = getFormattedDates(application,document);
          datumVon = dates[0];
          datumBis = dates[1];


        String primanotaSeite = "001";
        String passwort=DatevUtils.returnFills(4);
        // Password is cut to four characters. When missing, four fill characters keep the field
        // width.
        if (datevConfig!=null && datevConfig.hasValue("Passwort")) {
          passwort=datevConfig.stringValue("Passwort");
          passwort=passwort+DatevUtils.returnFills(5);
          passwort=passwort.substring(0,4);
        }
        String anwendungsInfo = DatevUtils.returnFills(16);
        String inputInfo = DatevUtils.returnFills(16);
        String satzEnde = "y";
        String header = "";


        // The order of these appends fixes every field offset in the header, so reordering would
        // break the date rewrite at offset 28.
        header += vorlaufbeginn;
        header += kennungNeuVorlauf;
        header += versionsNr;
        header += datenTraegerNr;
        header += anwendungsNr;
        header += namensKuerzel;
        header += beraterNr;
        header += mandant;
        header += abrechnungsNr;
        header += datumVon;
        header += datumBis;
        header += primanotaSeite;
        header += passwort;
        header += anwendungsInfo;
        header += inputInfo;
        header += satzEnde;

        return header;
    }


    /**
     * Builds a short record: an identifier character, the version text from
     * DatevExport.versionsKennung, a field end character, and the "y" terminator.
     */
    protected static String versionsSatz(Application application) {
      Projectile projectile=(Projectile)application.getData("Projectile");
      projectile.getCustomization("Datev");
      char div1[]={0xb5};
      String versionsKennung = new String(div1);
      String versionsNr = DatevExport.versionsKennung(application);
        char div2[]={0x1c};
        String feldEnde = new String(div2);
        String satzEnde = "y";
        String zeile2 = "";

      zeile2 += versionsKennung;
      zeile2 += versionsNr;
      zeile2 += feldEnde;
      zeile2 += satzEnde;
      return zeile2;
    }





    /**
     * Builds the booking record for one document and then the updated client total record that
     * follows it. Fields are tagged by a leading letter: amount, "a" counter account with tax key,
     * "b" document number, "d" date, "e" account, "f" cost center, text, terminator. If
     * InternesBuchen is set, the same amount is also booked as a Transaction.
     */
    protected static String buchungsSatz(Application application,Document document,boolean cancel,String currency) {

        String umsatz = "";



        String belegFeld1 = "b";
        String belegFedl2 = "";



    // A cancellation is dated at the time of export; a normal booking uses the document's own
    // date.
    DateTime satzDatum=new DateTime();
    if (cancel==false) satzDatum=getRecordDate(application,document);
    // For example, day 5 of month 9 gives "d0509".
    String datum = "d"+formatDate(satzDatum,"TTMM");



        String gegenKonto = "";
        String konto = "";




        String kost1 = "f";
        String kost2 = "g";

        String skonto = "h";

        char div2[]={0x1c};
        String feldEnde = new String(div2);

        String betrag = "";

        // The amount is in cents. A cancellation flips its sign, so the record and the running
        // total move the other way.
        int total = 0;
        total = betragBestimmen(document);
        if (cancel==true) total=0-total;
        betrag = new Value(total).stringValue();

        // Separators and the minus sign are removed so only digits remain; the sign is carried by
        // the prefix below. For example, -12345 gives "12345" and then "-12345".
        betrag=StringUtils.change(".","",betrag);
        betrag=StringUtils.change(",","",betrag);
        betrag=StringUtils.change("-","",betrag);

        // A zero amount falls into the else branch and is written with "-".
        if (total>0) umsatz="+"+betrag;
        else umsatz="-"+betrag;



        // Index 0 is the counter account, index 1 the account, and index 2 the tax key. The tax
        // key is already turned into its reversal form when cancel is set.
        String[] konten = kontenHolen(application,document,cancel);



      // The document number comes from a type-specific field. It stays a single space for types
      // not listed here.
      char cleer[]={' '};
        String kontrollf = new String(cleer);
        if (document.getType().startsWith("InvoiceHeader")) {
          kontrollf=document.stringValue("Invoice");



        }
        else if(document.getType().equals("Receipt")) kontrollf=document.stringValue("Receipt");
        else if(document.getType().equals("Drive")) kontrollf=document.stringValue("Drive");
        else if (document.getType().equals("PeriodCosts")) kontrollf=document.stringValue("PeriodCost");
        else if (document.getType().startsWith("Travel")) kontrollf=document.stringValue("Travel");
        else if (document.getType().equals("ItemSheet")) kontrollf=document.stringValue("ItemNumber");
        else if (document.getType().equals("ForeignInvoiceLine")) {
          // Foreign invoice lines use the first key of their linked invoice; access control is
          // turned off so the link key can be read.
          DocumentLink dl=document.documentLinkValue("Invoice");
          dl.setAccessControl(false);
          kontrollf=dl.getKey(0);
        }

        else if (document.getType().equals("Credit")) kontrollf=document.stringValue("Credit");
        else if (document.getType().equals("PeriodCostPosition")) {
          // Period cost positions take the number of their parent period cost, or keep the default
          // if the parent cannot be loaded.
          Document periodCost = getPeriodCost(application,document);
          if (periodCost!=null) kontrollf=periodCost.stringValue("PeriodCost");
        }

      // Only digits are kept, and then at most the last DATEV_KEY_SIZE of them. For example,
      // "INV-7-001234" gives "7001234" and then "001234".
      kontrollf= DatevUtils.removeAllNonNumerals(kontrollf);

             // keep only the last digits of the document key
             if (kontrollf.length()>DATEV_KEY_SIZE) {
               int laenge=kontrollf.length();
               kontrollf=kontrollf.substring(laenge-DATEV_KEY_SIZE,laenge);
             }



    belegFeld1=belegFeld1+kontrollf;






        // If either account is missing, both stay empty and the padding below fills them to full
        // width.
        if (konten[0] != null && konten[1] != null) {
            gegenKonto = konten[0];
            konto = konten[1];
        }
        // Both accounts are filled in front up to KONTEN_LAENGE. For example, with width 8, "1200"
        // gets returnFills("0", 4) in front, giving "00001200".
        gegenKonto=DatevUtils.returnFills("0",KONTEN_LAENGE-gegenKonto.length())+gegenKonto;
        konto=DatevUtils.returnFills("0",KONTEN_LAENGE-konto.length())+konto;



        // The tax key goes before the padded counter account. For example, key "1" and "00001200"
        // give "a100001200".
        gegenKonto=konten[2]+gegenKonto;

        gegenKonto="a"+gegenKonto;
        konto="e"+konto;


        // A CostCenterException counts as no cost center. In that case the whole "f" field, tag
        // included, is left out of the record.
        String kostenstelle="";
        try {
          kostenstelle = DatevUtils.kostenstellenHolen(document);
        }
        catch (CostCenterException cce) {
        }
        if (kostenstelle.trim().equals("")==true) {
          kost1 = "";

        } else {
            kost1 += kostenstelle;
        }







        projectile=(Projectile)application.getData("Projectile");
        Document datevConfig=projectile.getCustomization("Datev");

        // The internal booking only happens when InternesBuchen is both present and true.
        if (datevConfig!=null && datevConfig.hasValue("InternesBuchen")==true && datevConfig.booleanValue("InternesBuchen")==true) {

          Transaction trans=new Transaction(application);


          trans.setHeaderField("Date",new Value(new DateTime()));



          // Two positions are needed because the code below writes to indexes 0 and 1. An
          // AccountingException here is ignored.
          try {
            trans.addPosition();
            trans.addPosition();
          } catch(AccountingException ac) { }


   // Cents are turned back into units; for example, 12345 gives 123.45. Position 0 gets the
   // negative amount and position 1 the positive amount.
   double buchungsBetrag=total/100.0;

          try {
          trans.setValue(0,"Amount",new Value(0.0-buchungsBetrag));

          // The account link uses the raw konten value, which has been cut to KONTEN_LAENGE but is
          // not zero-padded.
          DocumentLink dl1=new DocumentLink(".","Default","Account",new Value(konten[0]));

          trans.setValue(0,"Source",new Value(new DocumentLink(document)));


          trans.setValue(1,"Amount",new Value(buchungsBetrag));

          DocumentLink dl2=new DocumentLink(".","Default","Account",new Value(konten[1]));

          trans.setValue(1,"Source",new Value(new DocumentLink(document)));

          // A missing or inaccessible account leaves null, and that position is saved without an
          // Account.
          Document konto1=null;
          try {
           konto1=application.getDocument(dl1);
          }
          catch(DataNotFoundException dnf) { }
          catch(AccessException ae) {}


          Document konto2=null;
          try {
           konto2=application.getDocument(dl2);
          }
          catch(DataNotFoundException dnf) { }
          catch(AccessException ae) {}



          if (konto1!=null) trans.setValue(0,"Account",new Value(dl1));

          if (konto2!=null) trans.setValue(1,"Account",new Value(dl2));



          // Saved only when at least one account was found. Any failure goes to handleException
          // and does not stop the export.
          if (konto1!=null || konto2!=null) trans.save("Performed");
          }
          catch(DatastoreException dse) {
            application.handleException(dse);
          }
          catch(Exception e) { application.handleException(e); }

        }





        // The booking text starts with a character built from code 30, followed by the text.
        char div[]={30};
        String buchungstext=new String(div);


        // The Description branch is chosen whenever the document has that field. If the field
        // exists but is null, only the leading character is written and the fallbacks below are
        // not tried.
        if (document.hasValue("Description")==true) {
          if (document.getValue("Description").isNull()==false) {
            String desc=document.stringValue("Description");
            desc=DatevUtils.cleanString(desc);
            buchungstext += desc;

          }
        }
        else {
          if (document.getType().equals("Drive") || document.getType().startsWith("Travel")) {
            String purpose="";

            // Order of preference: BookingText (if that field exists, even when null), then
            // Purpose, then the document caption.
            if (document.hasValue("BookingText")==true) {
              if (document.getValue("BookingText").isNull()==false) purpose=document.stringValue("BookingText");
            }
            else if (document.getValue("Purpose").isNull()==false) purpose=document.stringValue("Purpose");

            else purpose=application.getCaption(new DocumentLink(document),true);

            purpose=DatevUtils.cleanString(purpose);

            buchungstext += purpose;

          }
          else if (document.getType().equals("ItemSheet")) {
            buchungstext += document.getDisplayName(false);
          }
        }



        // The record is a single stream without line structure, so newlines and tabs become spaces
        // and carriage returns are removed.
        buchungstext=StringUtils.change("\n"," ",buchungstext);
        buchungstext=StringUtils.change("\r","",buchungstext);
        buchungstext=StringUtils.change("\t"," ",buchungstext);




        if (buchungstext.length()>DATEV_TEXT_SIZE) {
          buchungstext=buchungstext.substring(0,DATEV_TEXT_SIZE+1);
        }


        String euID = "";
        String euLandID = "";
        String ustID = "";


        String euSteuersatz = "";

        // The booking record ends in "o1y". Its final 'y' is followed directly by the total
        // record, which is the "yx"/"yw" pattern that the next export searches for.
        String satzEnde = "o1y";





        String satz;
        // Field order is fixed. kost1 may be empty, and the text field starts with its own
        // separator character.
        satz =      umsatz+
                    gegenKonto+
                    belegFeld1+
                    datum+
                    konto+
                    kost1+
                    buchungstext+
                    feldEnde+
                    satzEnde;



                    // The running total is the carried total plus this record's signed cents. For
                    // example, a carried "000000010000" plus -12345 gives -2345, which leads to a
                    // 'w' record.
                    umsatz=StringUtils.change("+","",umsatz);
          double satzBetrag=new Value(umsatz).doubleValue();
          double summeBisher=new Value(summeMandant).doubleValue();
          double summeMandantNeu=0.0;

          summeMandantNeu=summeBisher+satzBetrag;


          // client total record: "x" for positive, "w" for negative totals
          String beginnMandSummeSatz="x";
          // The tag letter carries the sign; the minus is removed from the digits below.
          if (summeMandantNeu<0) beginnMandSummeSatz="w";
          String neu=new Value(summeMandantNeu).stringValue();
          neu=StringUtils.change(".","",neu);
          neu=StringUtils.change(",","",neu);
          neu=StringUtils.change("-","",neu);

    // The total is filled in front to 12 digits and closed with "yz". The tag, 12 digits, 'y' and
    // 'z' make the 15 characters that the next export blanks.
    String mannanumsatz=beginnMandSummeSatz+DatevUtils.returnFills("0",(12-neu.length()));
          mannanumsatz=mannanumsatz+neu+"yz";


        satz=satz+mannanumsatz;




        return satz;

    }

    /**
     * Returns day and month as two digits each; "TTMMJJ" adds the two-digit year.
     */
    protected static String formatDate(DateTime date, String mode) {

        String tage = "";
        String monate = "";
        String jahre = "";

        int itage = date.get(Calendar.DATE);
        // Calendar months count from zero, so 1 is added to get months 1 to 12.
        int imonate = date.get(Calendar.MONTH) + 1;
        int ijahre = date.get(Calendar.YEAR);

        if (itage < 10) {
            tage = "0" + new Value(itage).stringValue();
        } else {
            tage = new Value(itage).stringValue();
        }

        if (imonate < 10) {
            monate = "0" + new Value(imonate).stringValue();
        } else {
            monate = new Value(imonate).stringValue();
        }

        jahre = new Value(ijahre).stringValue();
        jahre = jahre.substring(2);

        // "TTMM" and any other mode both return only day and month.
        if (mode.equals("TTMMJJ")) {
            return tage + monate + jahre;
        } else if (mode.equals("TTMM")) {
            return tage + monate;
        } else {
            return tage + monate;
        }
    }

    /**
     * Returns the document's total in cents as an int, read from a type-specific field. When the
     * field is absent or null, or the type is not listed, it returns 0.
     */
    protected static int betragBestimmen(Document document){
        int total = 0;
        double betrag = 0;

        if (document.getType().startsWith("InvoiceHeader")==true) {
          if(document.getValue("InvoiceTotal")!=null && document.getValue("InvoiceTotal").isNull()==false)  betrag = document.doubleValue("InvoiceTotal");

        }
        else if (document.getType().equals("Receipt")==true) {
          if(document.getValue("AmountTotal")!=null && document.getValue("AmountTotal").isNull()==false)  betrag = document.doubleValue("AmountTotal");

        }
        else if(document.getType().equals("Drive")==true) {
          if(document.getValue("Amount")!=null && document.getValue("Amount").isNull()==false)  betrag = document.doubleValue("Amount");

        }
        else if(document.getType().equals("PeriodCosts")==true) {
          if(document.getValue("Total")!=null && document.getValue("Total").isNull()==false)  betrag = document.doubleValue("Total");
        }
        else if(document.getType().equals("ItemSheet")==true) {
          if(document.getValue("AmountTotal")!=null && document.getValue("AmountTotal").isNull()==false)  betrag = document.doubleValue("AmountTotal");
        }
        else if(document.getType().equals("ForeignInvoiceLine")==true) {
          if(document.getValue("AmountExternal")!=null && document.getValue("AmountExternal").isNull()==false)  betrag = document.doubleValue("AmountExternal");

        }
        else if(document.getType().startsWith("Travel")==true) {
          if(document.getValue("Sum")!=null && document.getValue("Sum").isNull()==false)  betrag = document.doubleValue("Sum");

      // drives and receipts of the travel are subtracted from its sum
      Application app=document.getApplication();
      // For types starting with Travel, the amounts of linked drives and receipts are subtracted
      // from Sum, so only the remainder is booked.
      Collection links=new Collection(app);
      Collection links1=new Collection(app);
      if (document.hasValue("Drives")==true) {
        links=document.collectionValue("Drives");
        for (int i=0;i<links.size();i++) {

          DocumentLink link=links.get(i).documentLinkValue();
          // Access control is turned off so linked documents load regardless of the current user's
          // rights. A failed load is reported and that link is skipped.
          link.setAccessControl(false);
          Document doc=null;
          try{
            doc=app.getDocument(link);
          }
          catch(DataNotFoundException dnfex) { app.handleException(dnfex);}
          catch(AccessException acex) { app.handleException(acex); }

          if (doc!=null && doc.getValue("Amount").isNull()==false) {
            betrag=betrag-doc.doubleValue("Amount");
          }
        }
      }

      if (document.hasValue("Receipts")==true) {
        links1=document.collectionValue("Receipts");
      for (int i=0;i<links1.size();i++) {

        DocumentLink link1=links1.get(i).documentLinkValue();
        link1.setAccessControl(false);
        Document doc1=null;
        try{
          doc1=app.getDocument(link1);
        }
        catch(DataNotFoundException dnfex) { app.handleException(dnfex); }
          catch(AccessException acex) { app.handleException(acex); }

        if (doc1!=null && doc1.getValue("Amount").isNull()==false) {
          betrag=betrag-doc1.doubleValue("Amount");
        }
      }

      }

      }
      else if (document.getType().equals("Credit")==true) {
        if(document.getValue("AmountTotal")!=null && document.getValue("AmountTotal").isNull()==false)  betrag = document.doubleValue("AmountTotal");
      }
      else if (document.getType().equals("PeriodCostPosition")==true) {
        if(document.getValue("AmountPartTotal")!=null && document.getValue("AmountPartTotal").isNull()==false) betrag=document.doubleValue("AmountPartTotal");
      }

      // Converts to cents. Rounding to six places before intValue smooths float error; for
      // example, 12.34 gives 1234.
      betrag = betrag * 100;

      Value v=new Value(betrag);
      v.round(6);
      total=v.intValue();



      return total;
    }



    /**
     * Works out counter account, account and tax key for the document's type. Each lookup that
     * fails leaves the default: null accounts and tax key "1". Finally it cuts accounts to
     * KONTEN_LAENGE and, for a cancellation, turns the tax key into its reversal form.
     */
    protected static String[] kontenHolen(Application application,Document document,boolean cancel) {

      String[] konten = new String[3];
      konten[0] = null;
      konten[1] = null;
  konten[2] = "1";

  // Receipt: counter account from the link key, account from the cost type's DatevCostAccount, and
  // tax key from the VAT entry's PreTax.
  if (document.getType().equals("Receipt")==true) {
      if (document.hasValue("CounterAccount")==true && document.getValue("CounterAccount").isNull()==false)  {
        konten[0] = document.documentLinkValue("CounterAccount").getKey(0);
      }


      // Cost and ValueAddedTax are read without a hasValue check, so a Receipt is expected to have
      // these fields.
      if (document.getValue("Cost").isNull()==false) {

        DocumentLink linkCost = document.documentLinkValue("Cost");
        linkCost.setAccessControl(false);

        Document docCost=null;
        try {
          docCost = application.getDocument(linkCost);

        } catch(DataNotFoundException dnfex) {
          application.handleException(dnfex);
        }
        catch(AccessException ex) { application.handleException(ex);}

        if (docCost != null && docCost.hasValue("DatevCostAccount") && docCost.getValue("DatevCostAccount").isNull() == false) {
          konten[1] = docCost.stringValue("DatevCostAccount");
        }
      }

      if (document.getValue("ValueAddedTax").isNull()==false) {
        DocumentLink link1=document.documentLinkValue("ValueAddedTax");
        link1.setAccessControl(false);

        Document doc1=null;
        try {
          doc1=application.getDocument(link1);
        }
        catch(DataNotFoundException nfex) {application.handleException(nfex);}
        catch(AccessException acex) { application.handleException(acex); }

        // prae9 is only written into konten[2] when a PreTax value is found; otherwise the default
        // "1" stays.
        String prae9="9";
        if (doc1!=null && doc1.hasValue("PreTax")==true && doc1.getValue("PreTax").isNull()==false) {
          prae9=doc1.stringValue("PreTax");
          konten[2] = prae9;
        }
      }
    }
  else if (document.getType().startsWith("InvoiceHeader")==true) {
  // Invoice: the counter account defaults to 4400 unless the VAT entry names an AutomaticAccount.
  // The account is the customer number reached through project and customer. The tax key is set to
  // "0" at the end.
  konten[0] ="4400";

  if (document.hasValue("ValueAddedTax")==true && document.getValue("ValueAddedTax").isNull()==false) {
    DocumentLink link=document.documentLinkValue("ValueAddedTax");
    link.setAccessControl(false);

    Document doc=null;
    try {
      doc=application.getDocument(link);

    } catch(DataNotFoundException nfex) {
      application.handleException(nfex);
    }
    catch(AccessException ex) {
      application.handleException(ex);
    }

    if (doc!=null && doc.hasValue("AutomaticAccount")==true && doc.getValue("AutomaticAccount").isNull()==false) konten[0]=doc.stringValue("AutomaticAccount");
  }

  if (document.getValue("Project").isNull()==false) {

  DocumentLink link1=document.documentLinkValue("Project");
    link1.setAccessControl(false);

    Document doc1=null;
    try {
        doc1=application.getDocument(link1);
    } catch(DataNotFoundException dnfex) { application.handleException(dnfex); }
    catch(AccessException ex) { application.handleException(ex); }

    if (doc1!=null && doc1.getValue("Customer").isNull()==false) {

    DocumentLink link2=doc1.documentLinkValue("Customer");
      link2.setAccessControl(false);

      Document doc2=null;

      try {
          doc2=application.getDocument(link2);
      } catch(DataNotFoundException dnfex) {
        application.handleException(dnfex);
      }
      catch(AccessException ex) {
        application.handleException(ex);
      }

      if (doc2!=null && doc2.hasValue("CustomerNumber")==true && doc2.getValue("CustomerNumber").isNull()==false) {
        konten[1] = doc2.stringValue("CustomerNumber");
      }
    }

  }


  konten[2] = "0";


  }

  else if(document.getType().equals("Drive")==true || document.getType().startsWith("Travel")==true) {

    // Drive and Travel: counter account from the link key. How the account and tax key are chosen
    // depends on whether the Reisekosten customization is set.
    if (document.hasValue("CounterAccount") && document.getValue("CounterAccount").isNull()==false) {
      konten[0] = document.documentLinkValue("CounterAccount").getKey(0);
    }


    Document customization;
    // Uses the static projectile, which bewegungsdatenSichern set before the call to buchungsSatz.
    customization = projectile.getCustomization("Datev");
  // With Reisekosten set, that value is the account. The tax key comes from the document's VAT
  // entry when the field exists, otherwise from SteuerschluesselFahrzeug, otherwise it is "93".
  if (customization!=null && customization.hasValue("Reisekosten") && customization.getValue("Reisekosten").isNull()==false) {
    String reisek = "6650";
    reisek = customization.stringValue("Reisekosten");

    konten[1] = reisek;
    String fahrzeugSteuerschluessel="93";

    // If ValueAddedTax exists but is null or has no PreTax, the key stays "93" and
    // SteuerschluesselFahrzeug is not consulted.
    if (document.hasValue("ValueAddedTax")) {
      if (document.getValue("ValueAddedTax").isNull()==false) {
        DocumentLink link=document.documentLinkValue("ValueAddedTax");
        link.setAccessControl(false);

        Document doc=null;
        try {
          doc= application.getDocument(link);
        }
        catch(DataNotFoundException dnf) { application.handleException(dnf); }
        catch(AccessException nfex) { application.handleException(nfex); }

        if (doc!=null && doc.hasValue("PreTax")==true && doc.getValue("PreTax").isNull()==false) fahrzeugSteuerschluessel=doc.stringValue("PreTax");
  }
  }
  else {
    if (customization!=null && customization.hasValue("SteuerschluesselFahrzeug"))  fahrzeugSteuerschluessel=customization.stringValue("SteuerschluesselFahrzeug");
  }
      konten[2]=fahrzeugSteuerschluessel;
    }
  else if (document.getType().equals("Travel")==true || document.getType().equals("Drive")==true) {
    // Without Reisekosten, a type of exactly Travel or Drive takes account and tax key from its
    // cost type and that cost type's VAT entry.
    if (document.getValue("Cost").isNull()==false) {
      DocumentLink linkCost = document.documentLinkValue("Cost");
      linkCost.setAccessControl(false);

      Document docCost=null;
      try {
        docCost=application.getDocument(linkCost);
      }
      catch(DataNotFoundException dnf) { application.handleException(dnf); }
      catch(AccessException nfex) { application.handleException(nfex);}



      if (docCost != null) {
        if (docCost.hasValue("DatevCostAccount") && docCost.getValue("DatevCostAccount").isNull() == false) {
          konten[1] = docCost.stringValue("DatevCostAccount");
        }

        if (docCost!=null && docCost.hasValue("ValueAddedTax") && docCost.getValue("ValueAddedTax").isNull()==false) {

          DocumentLink link2=docCost.documentLinkValue("ValueAddedTax");
          link2.setAccessControl(false);

          Document doc2=null;
          try {
            doc2=application.getDocument(link2);
          }
          catch(AccessException ex) {
          }
          catch(DatastoreException dset) { application.log(dset); }

          if (doc2!=null && doc2.getValue("PreTax").isNull()==false) konten[2]=doc2.stringValue("PreTax");

        }
      }
    }



      // A configured SteuerschluesselFahrzeug overrides the tax key taken from the cost type.
      if (customization!=null && customization.hasValue("SteuerschluesselFahrzeug") && customization.getValue("SteuerschluesselFahrzeug").isNull()==false) {
        konten[2]=customization.stringValue("SteuerschluesselFahrzeug");
      }
    }

    else {
      // Types that start with Travel but are not exactly Travel take the account straight from
      // their Account field.
      konten[1] = document.stringValue("Account");
    }
  }

  else if (document.getType().equals("PeriodCosts")==true) {
    // Period costs: counter account from the link key, otherwise the supplier's customer number.
    // The account comes from the cost type and the tax key from the VAT entry.
    if (document.hasValue("CounterAccount") && document.getValue("CounterAccount").isNull()==false) {
      konten[0] = document.documentLinkValue("CounterAccount").getKey(0);
    }
    else if (document.getValue("Supplier").isNull()==false) {
      DocumentLink linkSup=document.documentLinkValue("Supplier");
      linkSup.setAccessControl(false);
      Document supplier=null;
      try {
        supplier=application.getDocument(linkSup);
      }
      catch(DataNotFoundException dnfex) { application.handleException(dnfex); }
      catch(AccessException ex) { application.handleException(ex); }

      if (supplier!=null && supplier.hasValue("CustomerNumber")==true && supplier.getValue("CustomerNumber").isNull()==false) {
        konten[0] = supplier.stringValue("CustomerNumber");
      }
    }

    if (document.getValue("Cost").isNull()==false) {

      DocumentLink linkCost = document.documentLinkValue("Cost");
      linkCost.setAccessControl(false);

      Document docCost=null;
      try {
        docCost = application.getDocument(linkCost);

      } catch(DataNotFoundException dnfex) {
        application.handleException(dnfex);
      }
      catch(AccessException ex) {application.handleException(ex); }

      if (docCost != null && docCost.hasValue("DatevCostAccount") && docCost.getValue("DatevCostAccount").isNull() == false) {
        konten[1] = docCost.stringValue("DatevCostAccount");
      }
    }

    if (document.hasValue("ValueAddedTax") && document.getValue("ValueAddedTax").isNull()==false) {
      Document ust=null;

      DocumentLink linkUST=document.documentLinkValue("ValueAddedTax");
      linkUST.setAccessControl(false);

      try {
        ust=application.getDocument(linkUST);
      }
      catch(DataNotFoundException dnfex) { application.handleException(dnfex); }
      catch(AccessException ex) { application.handleException(ex); }

      if (ust!=null && ust.hasValue("PreTax") && ust.getValue("PreTax").isNull()==false) konten[2] = ust.stringValue("PreTax");
    }
  }

  else if (document.getType().equals("ItemSheet")==true) {
    // Item sheets set counter account and account but leave the tax key at its default "1".
    if (document.hasValue("CounterAccount") && document.getValue("CounterAccount").isNull()==false) {
      konten[0] = document.documentLinkValue("CounterAccount").getKey(0);
    }

    if (document.getValue("Cost").isNull()==false) {

    DocumentLink linkCost = document.documentLinkValue("Cost");
    linkCost.setAccessControl(false);

    Document docCost=null;
    try {
      docCost = application.getDocument(linkCost);

    } catch(DataNotFoundException dnfex) {
      application.handleException(dnfex);
    }
    catch(AccessException ex) {application.handleException(ex); }

    if (docCost != null && docCost.hasValue("DatevCostAccount") && docCost.getValue("DatevCostAccount").isNull() == false) {
      konten[1] = docCost.stringValue("DatevCostAccount");

    }
    }


  }
  else if (document.getType().equals("ForeignInvoiceLine")==true) {

    // Foreign invoice line: the supplier's customer number, reached through the linked invoice, is
    // the counter account. Account and tax key come from the line's own cost type and VAT entry.
    if (document.getValue("Invoice").isNull()==false) {
    DocumentLink inv = document.documentLinkValue("Invoice");
      inv.setAccessControl(false);

      Document doc=null;
      try {
        doc = application.getDocument(inv);
      } catch(DataNotFoundException dnfex) { application.handleException(dnfex); }
      catch(AccessException ex) { application.handleException(ex); }


      if (doc!=null && doc.getValue("Supplier").isNull()==false) {
        DocumentLink linkSup=doc.documentLinkValue("Supplier");
        linkSup.setAccessControl(false);
        Document supplier=null;
        try {
          supplier=application.getDocument(linkSup);
        }
          catch(DataNotFoundException dnfex) { application.handleException(dnfex); }
          catch(AccessException ex) { application.handleException(ex); }

          if (supplier!=null && supplier.hasValue("CustomerNumber")==true && supplier.getValue("CustomerNumber").isNull()==false) {
            konten[0] = supplier.stringValue("CustomerNumber");
          }
        }
      }


    if (document.getValue("Cost").isNull()==false) {

      DocumentLink linkCost = document.documentLinkValue("Cost");
      linkCost.setAccessControl(false);

      Document docCost=null;
      try {
        docCost = application.getDocument(linkCost);

      } catch(DataNotFoundException dnfex) {
        application.handleException(dnfex);
      }
      catch(AccessException ex) {application.handleException(ex); }

      if (docCost != null && docCost.hasValue("DatevCostAccount") && docCost.getValue("DatevCostAccount").isNull() == false) {
        konten[1] = docCost.stringValue("DatevCostAccount");

      }
    }

  if (document.hasValue("ValueAddedTax") && document.getValue("ValueAddedTax").isNull()==false) {
    Document ust=null;

    DocumentLink linkUST=document.documentLinkValue("ValueAddedTax");
    linkUST.setAccessControl(false);

    try {
      ust=application.getDocument(linkUST);
    }
      catch(DataNotFoundException dnfex) { application.handleException(dnfex); }
      catch(AccessException ex) { application.handleException(ex); }


    if (ust!=null && ust.hasValue("PreTax") && ust.getValue("PreTax").isNull()==false) konten[2] = ust.stringValue("PreTax");
    }


  }

    // Credit mirrors the invoice case with the sides swapped: the customer number is the counter
    // account, 4400 or AutomaticAccount is the account, and the tax key is "0".
    if (document.getType().equals("Credit")==true) {
      if (document.getValue("Project").isNull()==false) {

        DocumentLink link1=document.documentLinkValue("Project");
        link1.setAccessControl(false);

        Document doc1=null;
        try {
          doc1=application.getDocument(link1);
        }
        catch(DataNotFoundException dnfex) { application.handleException(dnfex); }
        catch(AccessException ex) { application.handleException(ex); }

        if (doc1!=null && doc1.getValue("Customer").isNull()==false) {

            DocumentLink link2=doc1.documentLinkValue("Customer");
            link2.setAccessControl(false);

          Document doc2=null;
          try {
            doc2=application.getDocument(link2);
          }
          catch(DataNotFoundException nfex) { application.handleException(nfex); }
          catch(AccessException ex) { application.handleException(ex); }


          if (doc2!=null && doc2.hasValue("CustomerNumber")==true && doc2.getValue("CustomerNumber").isNull()==false) {
            konten[0] = doc2.stringValue("CustomerNumber");
          }
        }
    }




        konten[1] ="4400";


        if (document.hasValue("ValueAddedTax")==true && document.getValue("ValueAddedTax").isNull()==false) {
          DocumentLink link=document.documentLinkValue("ValueAddedTax");
          link.setAccessControl(false);
          Document doc=null;

            try {
              doc=application.getDocument(link);
            }
            catch(DataNotFoundException nfex) { application.handleException(nfex); }
              catch(AccessException ex) { application.handleException(ex); }

          if (doc!=null && doc.hasValue("AutomaticAccount")==true && doc.getValue("AutomaticAccount").isNull()==false) {
            konten[1] = doc.stringValue("AutomaticAccount");
          }
      }

    konten[2] = "0";
    }

    else if(document.getType().equals("PeriodCostPosition")==true) {

      // A period cost position takes its counter account from the parent period cost. Account and
      // tax key come from the position's own cost type and VAT entry.
      Document periodCosts=getPeriodCost(application,document);

      if (periodCosts!=null) {
        if (periodCosts.hasValue("CounterAccount")==true && periodCosts.getValue("CounterAccount").isNull()==false) {
          konten[0] = periodCosts.documentLinkValue("CounterAccount").getKey(0);
        }
        else if(periodCosts.getValue("Supplier").isNull()==false) {
          DocumentLink linkSup=periodCosts.documentLinkValue("Supplier");
          linkSup.setAccessControl(false);
          Document doc=null;
          try {
            doc=application.getDocument(linkSup);
          }
          catch(DataNotFoundException nfex) { application.handleException(nfex); }
            catch(AccessException ex) { application.handleException(ex); }

            if (doc!=null && doc.hasValue("CustomerNumber")==true && doc.getValue("CustomerNumber").isNull()==false) konten[0]=doc.stringValue("CustomerNumber");
        }
      }

      if (document.getValue("Cost").isNull()==false) {

      DocumentLink linkCost = document.documentLinkValue("Cost");
        linkCost.setAccessControl(false);

        Document docCost=null;
        try {
          docCost = application.getDocument(linkCost);

        } catch(DataNotFoundException dnfex) {
          application.handleException(dnfex);
        }
        catch(AccessException ex) {application.handleException(ex); }

        if (docCost != null && docCost.hasValue("DatevCostAccount") && docCost.getValue("DatevCostAccount").isNull() == false) {
          konten[1] = docCost.stringValue("DatevCostAccount");

        }

      }


      if (document.hasValue("ValueAddedTax") && document.getValue("ValueAddedTax").isNull()==false) {
      Document ust=null;

      DocumentLink linkUST=document.documentLinkValue("ValueAddedTax");
        linkUST.setAccessControl(false);
      try {
        ust=application.getDocument(linkUST);
      }
        catch(DataNotFoundException dnfex) { application.handleException(dnfex); }
        catch(AccessException ex) { application.handleException(ex); }


      if (ust!=null && ust.hasValue("PreTax")==true && ust.getValue("PreTax").isNull()==false) konten[2] = ust.stringValue("PreTax");
      }


    }


        // Accounts longer than KONTEN_LAENGE keep their first characters; for example, width 8
        // turns "123456789" into "12345678".
        if ((konten[0])!=null && (konten[0]).length()>KONTEN_LAENGE) konten[0]=konten[0].substring(0,KONTEN_LAENGE);
        if ((konten[1])!=null && (konten[1]).length()>KONTEN_LAENGE) konten[1]=konten[1].substring(0,KONTEN_LAENGE);



    // cancellations use the reversal tax key
    if (cancel==true) {
      // Reversal key: "93" becomes "33", and any other key gets "2" in front, so "1" becomes "21"
      // and "9" becomes "29".
      if (konten[2].equals("93")==true) {
        konten[2]="33";
      }
      else {
        konten[2]="2"+konten[2];
      }
    }


    return konten;
    }







    /**
     * Returns the header's from and to dates as ddmmyy, covering whole months around the
     * document's date. The range is widened to include gesamtBeginn and gesamtEnde when both are
     * set. For types not listed, or missing dates, the current month is used.
     */
    protected static String[] getFormattedDates(Application application,Document document) {
        String[] dates = new String[2];
        String datumVon = "";
        String datumBis = "";
        DateTime beginn=new DateTime();
    DateTime ende=new DateTime();

    // Only the exact type InvoiceHeader reads dates here. It uses DateBegin and DateEnd when both
    // are set, otherwise InvoiceDate.
    if (document.getType().equals("InvoiceHeader")==true) {
      if (document.getValue("DateBegin").isNull()==false && document.getValue("DateEnd").isNull()==false) {
        if (document.getValue("DateBegin").isNull()==false) beginn=new DateTime(document.dateValue("DateBegin"));
        if (document.getValue("DateEnd").isNull()==false) ende=new DateTime(document.dateValue("DateEnd"));
      }
      else if (document.getValue("InvoiceDate").isNull()==false) {
        beginn=new DateTime(document.dateValue("InvoiceDate"));
        ende=new DateTime(document.dateValue("InvoiceDate"));
      }
    }
    else if (document.getType().equals("ForeignInvoiceLine")==true) {
      Document inv=getForeignInvoice(application,document);
      if (inv!=null && inv.getValue("InvoiceDate").isNull()==false) {
        beginn=new DateTime(inv.dateValue("InvoiceDate"));
        ende=new DateTime(inv.dateValue("InvoiceDate"));
      }
    }
        else if (document.getType().equals("Receipt")==true) {
      if (document.hasValue("ReceiptDate")==true && document.getValue("ReceiptDate").isNull()==false) {
        beginn=new DateTime(document.dateValue("ReceiptDate"));
        ende=new DateTime(document.dateValue("ReceiptDate"));
      }
    }

    else if (document.getType().equals("Credit")==true) {
      if (document.hasValue("ReceiptDate")==true && document.getValue("ReceiptDate").isNull()==false) {
        beginn=new DateTime(document.dateValue("ReceiptDate"));
        ende=new DateTime(document.dateValue("ReceiptDate"));
      }
    }
    else if (document.getType().equals("Drive")==true) {
      if (document.hasValue("ReceiptDate")==true && document.getValue("ReceiptDate").isNull()==false) {
        beginn=new DateTime(document.dateValue("ReceiptDate"));
        ende=new DateTime(document.dateValue("ReceiptDate"));
      }
    }
    else if (document.getType().equals("PeriodCosts")==true) {
      if (document.hasValue("ReceiptDate")==true && document.getValue("ReceiptDate").isNull()==false) {
        beginn=new DateTime(document.dateValue("ReceiptDate"));
        ende=new DateTime(document.dateValue("ReceiptDate"));
      }
    }
    else if (document.getType().startsWith("Travel")==true) {
      if (document.hasValue("ReceiptDate")==true && document.getValue("ReceiptDate").isNull()==false) {
        beginn=new DateTime(document.dateValue("ReceiptDate"));
        ende=new DateTime(document.dateValue("ReceiptDate"));
      }
    }
        else if (document.getType().equals("ItemSheet")==true) {
      if (document.hasValue("ReceiptDate")==true && document.getValue("ReceiptDate").isNull()==false) {
        beginn=new DateTime(document.dateValue("ReceiptDate"));
        ende=new DateTime(document.dateValue("ReceiptDate"));
      }
    }

    else if (document.getType().equals("PeriodCostPosition")==true) {
      Document periodCosts=getPeriodCost(application,document);
      if (periodCosts!=null && periodCosts.hasValue("ReceiptDate")==true && periodCosts.getValue("ReceiptDate").isNull()==false) {
        beginn=new DateTime(periodCosts.dateValue("ReceiptDate"));
        ende=new DateTime(periodCosts.dateValue("ReceiptDate"));
      }
    }


    // first day of the start month to last day of the end month
    beginn.set(Calendar.DATE,1);
    ende.set(Calendar.DATE,1);
    // Example: an end on day 17 of month 2 goes to day 1, then to day 1 of month 3, then back one
    // day to the last day of month 2. Calendar handles month lengths and leap years.
    ende.add(Calendar.MONTH,1);
    ende.set(Calendar.DATE,1);
    ende.add(Calendar.DATE,-1);






        // When compare reports gesamtBeginn before beginn, or gesamtEnde after ende, the overall
        // bound replaces the month bound, so the header covers both.
        if (gesamtBeginn!=null && gesamtEnde!=null) {
          if (gesamtBeginn.compare(beginn)<0) beginn=new DateTime(gesamtBeginn);
          if (gesamtEnde.compare(ende)>0) ende=new DateTime(gesamtEnde);
        }



        datumVon=formatDate(beginn,"TTMMJJ");
        datumBis=formatDate(ende,"TTMMJJ");



        dates[0] = datumVon;
        dates[1] = datumBis;
        return dates;
    }

    /**
     * Returns the date written in the record's "d" field, falling back to the current time. As in
     * getFormattedDates, only the exact type InvoiceHeader reads InvoiceDate.
     */
    protected static DateTime getRecordDate(Application application,Document document) {
        DateTime date=new DateTime();

        if (document.getType().equals("InvoiceHeader")==true) {
          if (document.getValue("InvoiceDate").isNull()==false) date=new DateTime(document.dateValue("InvoiceDate"));
        }
    else if (document.getType().equals("ForeignInvoiceLine")==true) {
      Document inv=getForeignInvoice(application,document);
      if (inv!=null && inv.getValue("InvoiceDate").isNull()==false) date=new DateTime(inv.dateValue("InvoiceDate"));
    }
    else if (document.getType().equals("Credit")==true) {
      if (document.hasValue("ReceiptDate")==true && document.getValue("ReceiptDate").isNull()==false) date=new DateTime(document.dateValue("ReceiptDate"));
    }
    else if (document.getType().equals("Receipt")==true) {
      if (document.hasValue("ReceiptDate")==true && document.getValue("ReceiptDate").isNull()==false) date=new DateTime(document.dateValue("ReceiptDate"));
    }
    else if (document.getType().equals("Drive")==true) {
      if (document.hasValue("ReceiptDate")==true && document.getValue("ReceiptDate").isNull()==false) date=new DateTime(document.dateValue("ReceiptDate"));
    }

    else if (document.getType().equals("PeriodCosts")==true) {
      if (document.hasValue("ReceiptDate")==true && document.getValue("ReceiptDate").isNull()==false) date=new DateTime(document.dateValue("ReceiptDate"));
    }
    else if (document.getType().startsWith("Travel")==true) {
      if (document.hasValue("ReceiptDate")==true && document.getValue("ReceiptDate").isNull()==false) date=new DateTime(document.dateValue("ReceiptDate"));
    }

    else if (document.getType().equals("ItemSheet")==true) {
      if (document.hasValue("ReceiptDate")==true && document.getValue("ReceiptDate").isNull()==false) date=new DateTime(document.dateValue("ReceiptDate"));
    }
    else if (document.getType().equals("PeriodCostPosition")==true) {
      Document periodCosts=getPeriodCost(application,document);
      if (periodCosts!=null && periodCosts.hasValue("ReceiptDate")==true && periodCosts.getValue("ReceiptDate").isNull()==false) {
        date=new DateTime(periodCosts.dateValue("ReceiptDate"));
      }
    }
        return date;
    }

    /**
     * Loads the period cost linked by the PeriodCost field, with access control off. It returns
     * null when the link is null or the load fails, after passing the error to handleException.
     */
    protected static Document getPeriodCost(Application application,Document document) {
      Document doc=null;
      if (document.getValue("PeriodCost").isNull()==false) {

        DocumentLink link=document.documentLinkValue("PeriodCost");
        link.setAccessControl(false);

        try {
          doc=application.getDocument(link);
        }
        catch(DataNotFoundException dnfex) { application.handleException(dnfex); }
        catch(AccessException ex) { application.handleException(ex); }

      }
      return doc;
    }

    /**
     * Loads the invoice linked by the Invoice field, with access control off. It returns null on a
     * null link or a handled failure.
     */
    protected static Document getForeignInvoice(Application application,Document document) {
      Document doc=null;
      if (document.getValue("Invoice").isNull()==false) {

        DocumentLink link=document.documentLinkValue("Invoice");
        link.setAccessControl(false);

        try {
          doc=application.getDocument(link);
        }
        catch(DataNotFoundException dnfex) { application.handleException(dnfex); }
        catch(AccessException ex) { application.handleException(ex); }

      }
      return doc;
    }


}
