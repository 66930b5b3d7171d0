/*
 * Builds one DATEV master-data record set for a customer, appends it to an export file and then
 * reports the file's block count to the management file. stammdatenSichern drives the flow: it
 * reads the Datev customization, sets the shared account length and asks stammdatenBuchnungsSatz
 * for the records. That method uses getAddress for the name, address, salutation and payment
 * fields. A new file gets writeHeader and versionsSatz in front of the records, while an existing
 * file has its old end marker blanked out. The new part is padded to 256-character blocks before
 * the whole file is rewritten and DatevVerwaltungsDatei.folgeSatz is called.
 */
package de.norvovex.modules.datev;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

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
 * Every member is static, so the record codes, the block size and the account length in the fields
 * below are shared by all callers of the class.
 */
public class DatevStammdatenDatei {

   // Parameter fuer Saetze
   protected static String ERST_EINGABE = "101";
   protected static String KONTO_NR = "102";
   protected static String NAME = "103";
   protected static String KUNDEN_NR = "104";
   protected static String PLZ = "106";
   protected static String ORT = "107";
   protected static String STRASSE = "108";
   protected static String ANREDE = "109";
   protected static String FAELLIG = "110";
   /**
    * The VAT-ID record is written last, after all address records.
    */
   protected static String UST_ID = "500";

   // Konstanten fuer Anreden im Datevformat
   protected static String ANREDE_HERR = "2";
   /**
    * getAddress picks one of these three salutation codes from the contact's title, falling back
    * to ANREDE_FIRMA.
    */
   protected static String ANREDE_FRAU = "3";
   protected static String ANREDE_FIRMA = "5";


   // Daten fuer den Aufbau der Datei
   protected static int BLOCK_GROESSE = 256;
   /**
    * Overwritten on every stammdatenSichern call, before the records are built, and read by
    * stammdatenBuchnungsSatz to cut the account number.
    */
   protected static int KONTEN_LAENGE = 9;

   /**
    * create the file handling the master data of an Company
    * @param application
    * @param company
    * @param contact
    */
   public static void stammdatenSichern( Application application,
                                         Document company,
                                         Document contact ) {

      // Used unless the Datev customization sets ExportDirectory.
      String pathName = "./data/datev";
      Projectile projectile = (Projectile)application.getData( "Projectile" );
      Document datevConfig = projectile.getCustomization( "Datev" );

      // Only the first character of the configured value counts. For example "12" keeps "1", which
      // is raised to "4", and "6" stays "6".
      String laengeSachkontoStamm = "8";
      if( datevConfig != null && datevConfig.hasValue( "KontenlaengeStammdaten" ) ){
         laengeSachkontoStamm =
            datevConfig.stringValue( "KontenlaengeStammdaten" );

         // The appended fill lets substring( 0, 1 ) work on an empty configured value.
         laengeSachkontoStamm = laengeSachkontoStamm + DatevUtils.returnFills(2);
         laengeSachkontoStamm =
            laengeSachkontoStamm.substring( 0, 1 );

         // A first character that trims to nothing falls back to the default of 8.
         if( laengeSachkontoStamm.trim().equals( "" ) ) {
            laengeSachkontoStamm = "8";

         } else {
            // Clamps the length to the range 4 to 8.
            int laenge = (new Value( laengeSachkontoStamm )).intValue();
            if( laenge < 4 ) {
               laengeSachkontoStamm = "4";
            } else {
               if( laenge > 8 ) {
                  laengeSachkontoStamm = "8";
               }
            }
         }
      }
      // This must run before stammdatenBuchnungsSatz is called below, because that method cuts the
      // account number to this length.
      KONTEN_LAENGE = (new Value( laengeSachkontoStamm )).intValue();

      if( datevConfig != null && datevConfig.hasValue( "ExportDirectory" ) ){
         pathName = datevConfig.stringValue( "ExportDirectory" );
      }

      // make sure the directory exists
      new File( pathName ).mkdirs();

      String header = "";
      String versionsSatz = "";

      // create the stammdatensatz, in any case
      String stammdatenSatz = stammdatenBuchnungsSatz( application,
                                                       company, contact );
      // prepare the path and filename
      int dateiNummer = DatevVerwaltungsDatei.dateiNummerSatz( application,
                                                               false );
      // The number from DatevVerwaltungsDatei.dateiNummerSatz selects the file name ED00001 or
      // ED00002 in the export directory.
      String fileName = pathName + File.separator;
      if( dateiNummer == 1 ) {
         fileName = fileName + "ED00001";
      } else if( dateiNummer == 2 ) {
         fileName = fileName + "ED00002";
      }

      // read the previous content of the file
      String vorherigerStand = "";
      // A missing file is the normal first-run case and leaves vorherigerStand empty. readLine
      // strips line terminators, so any line breaks in an existing file are dropped from the
      // content kept.
      try {
         FileReader fileReader = new FileReader( fileName );
         if( fileReader != null ) {
            BufferedReader in = new BufferedReader( fileReader );
            if( in != null ) {
               String line = "";
               while( (line = in.readLine()) != null ) {
                  vorherigerStand = vorherigerStand + line;
               }
               in.close();
            }
         }
      } catch( FileNotFoundException ex ) {
         // ignore
      } catch( IOException ex ) {
         application.handleException( ex );
      }

      // A single NUL character, used both to overwrite the old end marker and as padding.
      char[] leer = {0};

      // if the file is new, we need to write header and versionsSatz
      if( vorherigerStand.length() < 1 ) {
         header = writeHeader( application );
         versionsSatz = versionsSatz( application );
      } else {
         // The last "z" is the end marker written by the previous stammdatenBuchnungsSatz.
         // Replacing it with one NUL keeps the old length and block alignment, and leaves only the
         // new record set ending in "z".
         int lastZ = vorherigerStand.lastIndexOf( "z" );
         if( lastZ > -1 ) {
            String korr = vorherigerStand.substring( 0, lastZ );
            korr = korr + new String( leer );
            korr = korr + vorherigerStand.substring( lastZ+1 );
            vorherigerStand = korr;
         }
      }

      // Six NUL characters always follow the new records before the block padding.
      String result = header + versionsSatz + stammdatenSatz +
         DatevUtils.returnFills( new String( leer ),6 );

      // Example: a new part of 300 characters gives 300 % 256 = 44 and so 212 fill characters, for
      // 512 in all. A length that is already a multiple of 256 gets a whole extra block of 256.
      int fehlzeichen = BLOCK_GROESSE -
         (result.length() % BLOCK_GROESSE);
      result = result +
         DatevUtils.returnFills( new String( leer ), fehlzeichen );

      // The padding is worked out on the new part only, so the file stays block-aligned as long as
      // the old content was.
      result = vorherigerStand + result;

      // With append set to false the whole file, old content included, is written again.
      try {
         PrintWriter stammdatenFile =
            new PrintWriter( new FileWriter( fileName, false ) );
         stammdatenFile.print( result );
         stammdatenFile.close();
      } catch( IOException ex ) {
         application.handleException( ex );
      }

      // Counts the blocks of the whole file, not only the new part. For example 512 characters
      // give 2. The count and abrechnungsNr are passed to DatevVerwaltungsDatei.folgeSatz.
      int anzahlBloecke = result.length() / BLOCK_GROESSE;
      String abrechnungsNr = "0189";
      DateTime now = new DateTime();
      int jahrInt = now.get( Calendar.YEAR );
      // Drops the first two characters of the value from now.get( Calendar.YEAR ) and appends the rest to
      // "0189". writeHeader derives its number the same way.
      String jahr = new Value( jahrInt ).stringValue();
      jahr = jahr.substring( 2 );
      abrechnungsNr = abrechnungsNr + jahr;

      // write the folge-satz to the verwaltunsdatei
      DatevVerwaltungsDatei.folgeSatz( application,
                                       false, abrechnungsNr, "", "",
                                       anzahlBloecke );

   }

   /**
    * write the header to the file
    */
   protected static String writeHeader( Application application ) {

      // Builds the header from fixed control characters, fixed numbers and fixed-width config
      // fields, ending in "y". Any config field that is absent becomes an empty string, which
      // shortens the header.
      Projectile projectile = (Projectile)application.getData( "Projectile" );
      Document datevConfig = projectile.getCustomization( "Datev" );

      char[] c1 = {29};
      String vorlaufbeginn = new String( c1 );

      char[] c2 = {24};
      String kennungNeuVorlauf = new String( c2 );

      char[] c3 = {49};
      String versionsNr = new String( c3 );

      String datenTraegerNr = "001";
      String anwendungsNr = new String( "13" );
      String namensKuerzel = "";
      // The appended fill lets short values be cut to exactly the first 2 characters.
      if( datevConfig != null && datevConfig.hasValue( "NamensKuerzel" ) ){
         namensKuerzel = datevConfig.stringValue( "NamensKuerzel" );
         namensKuerzel = namensKuerzel + DatevUtils.returnFills( 3 );
         namensKuerzel = namensKuerzel.substring( 0, 2 );
      }

      String beraterNr = "";
      // The consultant number is cut to 7 characters in the same way.
      if( datevConfig != null && datevConfig.hasValue( "BeraterNummer" ) ){
         beraterNr = datevConfig.stringValue( "BeraterNummer" );
         beraterNr = beraterNr + DatevUtils.returnFills( 8 );
         beraterNr = beraterNr.substring( 0, 7 );
      }

      String mandant = "";
      // The client value is cut to 5 characters.
      if( datevConfig != null && datevConfig.hasValue( "Mandant" ) ){
         mandant = datevConfig.stringValue( "Mandant" );
         mandant = mandant + DatevUtils.returnFills( 6 );
         mandant = mandant.substring( 0, 5 );
      }

      // Example: the year 2024 gives "24" and so "018924", the same number stammdatenSichern
      // reports to the management file.
      String abrechnungsNr = "0189";
      DateTime now = new DateTime();
      int jahrInt = now.get( Calendar.YEAR );
      String jahr = new Value( jahrInt ).stringValue();
      jahr = jahr.substring( 2 );
      abrechnungsNr = abrechnungsNr + jahr;

      // Without a configured password the field is 4 fill characters. A configured one is cut to
      // 4.
      String passwort = DatevUtils.returnFills( 4 );
      if( datevConfig != null && datevConfig.hasValue( "Passwort" ) ){
         passwort = datevConfig.stringValue( "Passwort" );
         passwort = passwort + DatevUtils.returnFills( 5 );
         passwort = passwort.substring( 0, 4 );
      }

      String anwendungsInfo = DatevUtils.returnFills( 16 );
      String inputInfo = DatevUtils.returnFills( 16 );

      String satzEnde = "y";

      String result = "";
      // The order of this concatenation is the layout of the header.
      result = result +
         vorlaufbeginn +
         kennungNeuVorlauf +
         versionsNr +
         datenTraegerNr +
         anwendungsNr +
         namensKuerzel +
         beraterNr +
         mandant +
         abrechnungsNr +
         passwort +
         anwendungsInfo +
         inputInfo +
         satzEnde;

      return result;
   }

   /**
    * write the versionssatz to the file
    */
   protected static String versionsSatz( Application application ) {

      Projectile projectile = (Projectile)application.getData( "Projectile" );
      projectile.getCustomization( "Datev" );

      char[] c1 = {182};
      String versionsKennung = new String( c1 );

      String versionsNr = DatevExport.versionsKennung( application );

      char[] c2 = {28};
      String feldEnde = new String( c2 );

      String satzEnde = "y";

      // The version record is code 182, then the version from DatevExport.versionsKennung, then
      // field end 28 and "y".
      String result = versionsKennung +
         versionsNr + feldEnde +
         satzEnde;

      return result;
   }

   /**
    * create the startblock and the data
    * <br>"t123<30>0<28>y" --> 8 bytes
    */
   protected static String stammdatenBuchnungsSatz( Application application,
                                                    Document company,
                                                    Document contact ){

      // Every record is satzBeginn, a field code, textStart, the value, textEnde and satzEnde. For
      // example kontoNr "12345" becomes "t102", code 30, "12345", code 28, "y".
      String satzBeginn = "t";

      char[] c1 = {30};
      String textStart = new String( c1 );

      char[] c2 = {28};
      String textEnde = new String( c2 );

      String satzEnde = "y";

      String result = "";


      Projectile projectile = (Projectile)application.getData( "Projectile" );
      Document datevConfig = projectile.getCustomization( "Datev" );
      // The default text is not empty, so the 500 record is written even when no VAT ID is
      // configured. A configured ID is cut to 15 characters.
      String ustID = "Umsatzsteuer-ID nicht gesetzt";
      if( datevConfig != null && datevConfig.hasValue( "UmsatzsteuerID" ) ){
         ustID = datevConfig.stringValue( "UmsatzsteuerID" );
         ustID = ustID + DatevUtils.returnFills( 16 );
         ustID = ustID.substring( 0, 15 );
      }

      // Erst-Eingabe
      result = result +
         satzBeginn +
         ERST_EINGABE +
         textStart +
         "1" +
         textEnde +
         satzEnde;

      // Konto-Nr
      String kontoNr = "";
      // The account number comes only from a company passed in by the caller. It is read before
      // the lookup below, so it stays empty when the company is found through the contact.
      if( company != null ) {
         if( company.hasValue( "CustomerNumber" ) &&
             ! company.getValue( "CustomerNumber" ).isNull() ) {
            kontoNr = company.stringValue( "CustomerNumber" );
         }
      }
      // Example: "1234567890" with KONTEN_LAENGE 8 becomes "12345678".
      if( kontoNr != null && kontoNr.length() > KONTEN_LAENGE ) {
         kontoNr = kontoNr.substring( 0, KONTEN_LAENGE );
      }
      // With no company given, the contact's Customer link is followed with access control turned
      // off. If that fails, the error is reported and company stays null, so getAddress returns
      // only empty fields and just the 101 and 500 records are written.
      if( company == null && ! contact.getValue( "Customer" ).isNull() ) {
         // look for the company
         DocumentLink link = contact.documentLinkValue( "Customer" );
         link.setAccessControl( false );
         try {
            company = application.getDocument( link );
         } catch( DataNotFoundException ex ) {
            application.handleException( ex );
         } catch( AccessException ex ) {
            application.handleException( ex );
         }
      }

      // Indices 0 to 6 hold name, customer number, postal code, city, street, salutation and
      // payment period.
      String[] addressArray = getAddress( company, contact );

      // Each record from here on is written only when its value is non-empty, so absent fields
      // leave no record.
      if( ! kontoNr.equals( "" ) ) {
         result = result +
            satzBeginn +
            KONTO_NR +
            textStart +
            kontoNr +
            textEnde +
            satzEnde;
      }

      // Name
      if( ! addressArray[0].equals( "" ) ) {
         result = result +
            satzBeginn +
            NAME +
            textStart +
            addressArray[0] +
            textEnde +
            satzEnde;
      }

      // Kunden-Nr
      if( ! addressArray[1].equals( "" ) ) {
         result = result +
            satzBeginn +
            KUNDEN_NR +
            textStart +
            addressArray[1] +
            textEnde +
            satzEnde;
      }

      // PLZ
      if( ! addressArray[2].equals( "" ) ) {
         result = result +
            satzBeginn +
            PLZ +
            textStart +
            addressArray[2] +
            textEnde +
            satzEnde;
      }

      // Ort
      if( ! addressArray[3].equals( "" ) ) {
         result = result +
            satzBeginn +
            ORT +
            textStart +
            addressArray[3] +
            textEnde +
            satzEnde;
      }

      // Strasse
      if( ! addressArray[4].equals( "" ) ) {
         result = result +
            satzBeginn +
            STRASSE +
            textStart +
            addressArray[4] +
            textEnde +
            satzEnde;
      }

      // Anrede
      if( ! addressArray[5].equals( "" ) ) {
         result = result +
            satzBeginn +
            ANREDE +
            textStart +
            addressArray[5] +
            textEnde +
            satzEnde;
      }

      // Faellig
      if( ! addressArray[6].equals( "" ) ) {
         result = result +
            satzBeginn +
            FAELLIG +
            textStart +
            addressArray[6] +
            textEnde +
            satzEnde;
      }

      // UST_ID
      if( ! ustID.equals( "" ) ) {
         result = result +
            satzBeginn +
            UST_ID +
            textStart +
            ustID +
            textEnde +
            satzEnde;
      }

      // The final "z" is the end marker that stammdatenSichern searches for and blanks when it
      // appends the next record set.
      result = result + "z";

      return result;
   }

   /**
    * get information from the document(s) to be stored in the record... 
    */
   protected static String[] getAddress( Document company, Document contact ) {
      // All seven entries start as empty strings, so callers can index 0 to 6 and call equals
      // without a null check, even on the early return.
      String[] result = new String[7];
      result[0] = "";
      result[1] = "";
      result[2] = "";
      result[3] = "";
      result[4] = "";
      result[5] = "";
      result[6] = "";

      // The application is taken from the company, or from the contact when there is no company.
      Application application = null;
      if( company != null ) {
         application = company.getApplication();
      } else {
         if( contact != null ) {
            application = contact.getApplication();
         }
      }
      Projectile projectile = (Projectile)application.getData( "Projectile" );

      // When OnlyCustomerAddress is true in the Projectile customization, the contact's address is
      // not used and the company address stays.
      Document config = projectile.getCustomization( "Projectile" );
      boolean customerAddressOnly = false;
      if( config != null && config.hasValue( "OnlyCustomerAddress" ) &&
          config.booleanValue( "OnlyCustomerAddress" ) ) {
         customerAddressOnly = true;
      }

      // The global PaymentPeriod is only the default. A value on the company replaces it below.
      String paymentPeriod = "";
      Document configDoc = projectile.getConfig();
      if( configDoc != null && configDoc.hasValue( "PaymentPeriod" ) &&
          ! configDoc.getValue( "PaymentPeriod").isNull() ) {
         paymentPeriod = configDoc.stringValue( "PaymentPeriod" );
      }


      // Without a company every field stays empty, even if a contact is given.
      if( company == null ) {
         return result;
      }

      String name = "";
      String kundenNr = "";
      String strasse = "";
      String plz = "";
      String ort = "";
      // Salutation defaults to company and changes only if the contact has a Title.
      String anrede =  ANREDE_FIRMA;
      String faellig = paymentPeriod;


      // Customer1 to Customer3 are joined with single spaces. If Customer1 is missing and
      // Customer2 is set, the name starts with a space before cleanString runs.
      if( company.getValue( "Customer1" ) != null &&
	  !company.getValue( "Customer1" ).isNull() ) {

	 name = company.stringValue( "Customer1" );
      }
      if( company.getValue( "Customer2" ) != null &&
	  !company.getValue( "Customer2" ).isNull() ) {

	 name = name + " " + company.stringValue( "Customer2" );
      }
      if( company.getValue( "Customer3" ) != null &&
	  !company.getValue( "Customer3" ).isNull() ) {

	 name = name + " " + company.stringValue( "Customer3" );
      }

      if( company.getValue( "ContactNumber" ) != null &&
	  !company.getValue( "ContactNumber" ).isNull() ) {

	 kundenNr = company.stringValue( "ContactNumber" );
      }
     if( company.getValue( "Address" ) != null &&
	  !company.getValue( "Address" ).isNull() ) {

	 strasse = company.stringValue( "Address" );
      }
      if( company.getValue( "PostalCode" ) != null &&
	  !company.getValue( "PostalCode" ).isNull() ) {

	 plz = company.stringValue( "PostalCode" );
      }
      if( company.getValue( "City" ) != null &&
	  !company.getValue( "City" ).isNull() ) {

	 ort = company.stringValue( "City" );
      }

      if( company.getValue( "PaymentPeriod" ) != null &&
	  !company.getValue( "PaymentPeriod" ).isNull() ) {

	 faellig = company.stringValue( "PaymentPeriod" );
      }

      if( contact != null ) {

	 if( contact.getValue( "Title" ) != null &&
	     !contact.getValue( "Title" ).isNull() ) {

	 String title = contact.stringValue( "Title" );
	    // Title prefixes are matched case-sensitively. "Mister" or "Herr" maps to ANREDE_HERR,
	    // "Miss" or "Frau" to ANREDE_FRAU, and any other title to ANREDE_FIRMA.
	    if( title.startsWith( "Mister" ) ||
		title.startsWith( "Herr" ) ) {

	       anrede = ANREDE_HERR;
	    } else if( title.startsWith( "Miss" ) ||
		       title.startsWith( "Frau" ) ) {

	       anrede = ANREDE_FRAU;
	    } else {
	       anrede =  ANREDE_FIRMA;
	    }
	 }

	 // Each address field set on the contact replaces the company's value on its own, so a contact
	 // with only a City keeps the company's street and postal code.
	 if( ! customerAddressOnly ) {

	    if( contact.getValue( "Address" ) != null &&
		!contact.getValue( "Address" ).isNull() ) {

	       strasse = contact.stringValue( "Address" );
	    }
	    if( contact.getValue( "PostalCode" ) != null &&
		!contact.getValue( "PostalCode" ).isNull() ) {

	       plz = contact.stringValue( "PostalCode" );
	    }
	    if( contact.getValue( "City" ) != null &&
		!contact.getValue( "City" ).isNull() ) {

	       ort = contact.stringValue( "City" );
	    }
	 }
      }

      // order matches the records written: PLZ, Ort, Strasse
      result[0] = name;
      result[1] = kundenNr;
      result[2] = plz;
      result[3] = ort;
      result[4] = strasse;
      result[5] = anrede;
      result[6] = faellig;

      // clean up the values
      for( int l = 0; l < 7; l++ ) {
         result[l] = DatevUtils.cleanString( result[l] );
      }

      return result;
   }

}
