package de.norvovex.modules.datev;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;

public class DatevVerwaltungsDatei_OBE {

  protected static int BLOCK_GROESSE = 64;
  protected static byte BEWEGUNG = 1;
  protected static byte STAMM = 2;
  
  protected static String header( Application a ) {
    return header( a, -1 );
    }
    
  protected static String header( Application a, int dateiAnzahl ) {
    String h = "";
    Projectile prj = (Projectile)(a.getData( "Projectile" ));
    Document docDatev = prj.getCustomization( "Datev" );
    
    // Datenträger Nr.
    String dauernummer = "001   ";

    // Berater Nr.
    String beraternummer = "";
    if( docDatev != null && docDatev.hasValue( "BeraterNummer" ) ) {
      beraternummer = docDatev.stringValue( "BeraterNummer" );
      beraternummer = beraternummer + DatevUtils.returnFills( 8 );
      beraternummer = beraternummer.substring( 0, 7 );
      }
      
    String beratername = "";
    if( docDatev != null && docDatev.hasValue( "BeraterName" ) ) {      
      beratername = docDatev.stringValue( "BeraterName" );
      beratername = beratername + DatevUtils.returnFills( 10 );
      beratername = beratername.substring( 0, 9 );
      }  
      
      char[] b1 = { '\u0000' };
      char[] b2 = { '\u0001' };
      String fill = " " + new String(b2) + new String(b1) + new String(b2) + new String(b1) + " ";

      String dvname = DatevUtils.returnFills( 36 );

      h = h + dauernummer + beraternummer + beratername + fill + dvname;
      return h;
      }


    public static void folgeSatz ( Application app, boolean bewegung, String abrechNr, String von, String bis, int anzahlBloecke, int lastZ, String pathName ) {

      Projectile prj = (Projectile)(app.getData( "Projectile" ));
      Document docDatev = prj.getCustomization( "Datev" );
      
      String fileName = pathName + File.separator + "DV01";

      String blstand = "";
      String head = "";
      String bewegungsSatz = "";
      String stammSatz = "";
      String Block1 = null;
      String Block2 = null;
      String Anwendung; 


      try {
        FileReader fr = new FileReader( fileName );
        if( fr != null ) {
          BufferedReader in = new BufferedReader( fr );
          if( in != null ) {
            String text = "";
            while( (text = in.readLine()) != null )
              blstand = blstand + text;
            in.close();
            }

          }
        } 
      catch( FileNotFoundException e ) {}
      catch( IOException e ) {
          app.handleException ( e );
        }

      if( blstand.length() > 0 ) {

        if( blstand.length() > (BLOCK_GROESSE-1) )
          head = blstand.substring( 0, BLOCK_GROESSE );

        if( blstand.length() > (BLOCK_GROESSE*2-1) )
          Block1 = blstand.substring( BLOCK_GROESSE, (BLOCK_GROESSE*2) );        

        if( blstand.length() > (BLOCK_GROESSE*3-1) )
          Block2 = blstand.substring( (BLOCK_GROESSE*2), (BLOCK_GROESSE*3) );

        }

      byte dateityp1 = 0;
      byte dateityp2 = 0;
      // 1= Bewegung
      // 2= Stamm
      if( Block1 != null ) {
        Anwendung = Block1.substring( 3,5 );
        if( Anwendung.equals("13") ) {
          stammSatz = Block1;
          dateityp1 = STAMM;
          }
        else {
          bewegungsSatz = Block1;
          dateityp1 = BEWEGUNG;
          }
        }
      else if (bewegung) {
        dateityp1 = BEWEGUNG;
        }
      else {
        dateityp1 = STAMM;
        }
      if( Block2 != null ) {
        Anwendung = Block2.substring( 3,5 );
        if( Anwendung.equals("13") ) {
          stammSatz = Block2;
          dateityp2 = STAMM;
          }
        else {
          bewegungsSatz = Block2;
          dateityp2 = BEWEGUNG;
          }
        }
      else if (bewegung) {
        dateityp2 = BEWEGUNG;
        }
      else {
        dateityp2 = STAMM;
        }

      String verarbeitungsKennzeichen= "V";

      char[] b1 = { '\u0001' };
      char[] b2 = { '\u0000' };
      String dateiNummer = "";
      if( bewegung )
        if( dateityp1 == BEWEGUNG )
          dateiNummer = new String(b1) + new String(b2);
        else
          dateiNummer = new String(b1) + new String(b2);
      else if( dateityp1 == STAMM )
          dateiNummer = new String(b1) + new String(b2);
        else
          dateiNummer = new String(b1) + new String(b2);

      String anwendungsNummer = "";
      if( bewegung )
        anwendungsNummer = "11";
      else
        anwendungsNummer = "13";

      String namenskuerzel = "";
      if( docDatev != null && docDatev.hasValue( "NamensKuerzel" ) ) {
        namenskuerzel = docDatev.stringValue( "NamensKuerzel" );
        namenskuerzel= namenskuerzel + DatevUtils.returnFills( 3 );
        namenskuerzel = namenskuerzel.substring( 0, 2 );
        }

      String beraternummer = "";
      if( docDatev != null && docDatev.hasValue( "BeraterNummer" ) ) {
        beraternummer = docDatev.stringValue( "BeraterNummer" );
        beraternummer= beraternummer + DatevUtils.returnFills( 8 );
        beraternummer = beraternummer.substring( 0, 7 );
        }
      String mandantenNummer = "";
      if( docDatev != null && docDatev.hasValue( "Mandant" ) ) {
        mandantenNummer = docDatev.stringValue( "Mandant" );
        mandantenNummer= mandantenNummer + DatevUtils.returnFills( 6 );
        mandantenNummer = mandantenNummer.substring( 0, 5 );
        }

      String abrechnungsNummer = abrechNr;
      
      String datumVon = DatevUtils.returnFills( 10 );
      if( bewegung )
          datumVon = DatevUtils.returnFills("0",4) + von;
      String datumBis = DatevUtils.returnFills( 6 );
      if( bewegung )
          datumBis = bis;

      String primaNotaSeite = "001";

      String passwort = DatevUtils.returnFills( 4 );
      if( docDatev != null && docDatev.hasValue( "Passwort" ) ) {
        passwort  = docDatev.stringValue( "Passwort" );
        passwort= passwort + DatevUtils.returnFills( 5 );
        passwort = passwort.substring( 0, 4 );
        }
      
      int i = new Value( anzahlBloecke ).intValue();
      char[] c = { (char)i };
      String letzteBlockNr = new String( c ) + new String(b2);
      
      i = lastZ;

      byte[] zeichen = new byte[2];      
      zeichen[0] = (byte)i;
      i = i / 255;
      zeichen[1] = (byte)i;
      String letzyZbyte =  new String(zeichen);
      
      if( letzyZbyte.length() < 2) {
        letzyZbyte = letzyZbyte + new String(b2);
        }
      String letztePMN = new String(b1) + new String(b2);
      String aufBlock = DatevUtils.returnFills( 9 );
      String  kenzeichenDateiNichtVollständig = "1";

    String satz = ""; 
      satz = satz + verarbeitungsKennzeichen + dateiNummer + anwendungsNummer +
                    namenskuerzel + beraternummer + "" + mandantenNummer + abrechnungsNummer +
                    datumVon + datumBis + primaNotaSeite + passwort +
                    letzteBlockNr;
    String secondPart = "";
    secondPart = secondPart + letztePMN + aufBlock + kenzeichenDateiNichtVollständig;



    if( ( dateityp1 == BEWEGUNG && !bewegung ) ||
       ( dateityp1 != BEWEGUNG && bewegung  ) )
     head = header(app, 2);
    else head = header(app);

    String absenderSatz = head;

     if( bewegung )
       if( dateityp1 == BEWEGUNG )
          absenderSatz = absenderSatz + satz + stammSatz;
        else
          absenderSatz = absenderSatz + stammSatz + satz;
     else
       if( dateityp1 == BEWEGUNG )
          absenderSatz = absenderSatz + bewegungsSatz + satz;
        else
          absenderSatz = absenderSatz + satz + bewegungsSatz;

    
  
      // in Datei schreiben
      BufferedOutputStream out;
      try {
        out = new BufferedOutputStream( new FileOutputStream( fileName ) );
        byte[] absenderSatzbyte = absenderSatz.getBytes();
        for( i = 0; i < absenderSatzbyte.length; i++ )
          out.write( absenderSatzbyte[i] );
        out.write( zeichen[0] );
        out.write( zeichen[1] );
        byte[] seconZeichen = secondPart.getBytes();
        for( i = 0; i < seconZeichen.length; i++ )
          out.write( seconZeichen[i] );

        out.close();
        }
      catch( IOException e ) {
          app.handleException ( e );
          }

      return;

     }


  public static int dateiNummerSatz ( Application app, boolean bewegung, String pathName ) {

      int response = 1;
      Projectile prj = (Projectile)(app.getData( "Projectile" ));
      prj.getCustomization( "Datev" );

      String fileName = pathName + File.separator + "DV01";

      String blstand = "";
      String Block1 = null;
      String Block2 = null;
      String Anwendung;


      try {
        FileReader fr = new FileReader( fileName );
        if( fr != null ) {
          BufferedReader in = new BufferedReader( fr );
          if( in != null ) {
            String text = "";
            while( (text = in.readLine()) != null )
              blstand = blstand + text;
            in.close();
            }

          }
        }
      catch( FileNotFoundException e ) {}
      catch( IOException e ) {
          app.handleException ( e );
        }

      if( blstand.length() > 0 ) {

        if( blstand.length() > (BLOCK_GROESSE*2-1) )
          Block1 = blstand.substring( BLOCK_GROESSE, (BLOCK_GROESSE*2) );

        if( blstand.length() > (BLOCK_GROESSE*3-1) )
          Block2 = blstand.substring( (BLOCK_GROESSE*2), (BLOCK_GROESSE*3) );

        }

      // 1= Bewegung
      // 2= Stamm
      if( Block1 != null ) {
        Anwendung = Block1.substring( 3,5 );
        if( Anwendung.equals("13") ) {
          if ( bewegung ) // Neue Bewegungssätze
            response = 2;
          else response = 1;
          }
        else {
          if ( bewegung )
            response = 1;
          else response = 2;
          }
        }
      if( Block2 != null ) {
        Anwendung = Block2.substring( 3,5 );
        if( Anwendung.equals("13") ) {
          if ( bewegung )
            response = 1;
          else response = 2;
          }
        else {
          if ( bewegung )
            response = 2;
          else response = 1;
          }
        }
        return response;
     }


  public static DateTime[] gesamtInterval( Application app, String pathName ) {
    DateTime beginning = null;
    DateTime ending = null;

      Projectile prj = (Projectile)(app.getData( "Projectile" ));
      prj.getCustomization( "Datev" );

      String fileName = pathName + File.separator + "DV01";

      String head = "";

      try {
        FileReader fr = new FileReader( fileName );
        if( fr != null ) {
          BufferedReader in = new BufferedReader( fr );
          if( in != null ) {
            String text = "";
            while( (text = in.readLine()) != null ) {
              head = head + text;
              }
            in.close();
            }
          }
        }
      catch( FileNotFoundException e ) {}
      catch( IOException e ) {
          app.handleException ( e );
        }

      if( head.length() > (BLOCK_GROESSE+1) ) {
        String tempBeginn = head.substring( 93, 99 );
        String tempBis = head.substring( 99, 105 );
        int day = new Value(tempBeginn.substring( 0, 2)).intValue();
        int month = new Value(tempBeginn.substring( 2, 4)).intValue();
        int year = new Value( "20" + tempBeginn.substring( 4, 6)).intValue();
        int dayb = new Value(tempBis.substring( 0, 2)).intValue();
        int monthb = new Value(tempBis.substring( 2, 4)).intValue();
        int yearb = new Value( "20" + tempBis.substring( 4, 6)).intValue();

        beginning = new DateTime();
        beginning.set( Calendar.DAY_OF_MONTH, day );
        beginning.set( Calendar.MONTH, month-1 );
        beginning.set( Calendar.YEAR, year );
        ending = new DateTime();
        ending.set( Calendar.DAY_OF_MONTH, dayb );
        ending.set( Calendar.MONTH, monthb-1 );
        ending.set( Calendar.YEAR, yearb );


        DateTime response[] = new DateTime[2];

        response[0] = new DateTime(beginning);
        response[1] = new DateTime(ending);

        return response;
        }

      return null;
      }
}
