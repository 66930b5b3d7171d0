package de.norvovex.modules.datev;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.Projectile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Manager for the file "EV01".
 */
public class DatevVerwaltungsDatei{
  
  /** Block size. */
  protected static int BLOCK_GROESSE = 128;
  
  /** Movement block. */
  protected static byte BEWEGUNG = 1;
  
  /** Master-data block. */
  protected static byte STAMM = 2;
  
  
  /**
   * Construct header without file count.
   * @param app Application object.
   * @return Header for management file.
   */
  protected static String header( Application app ){
    // -1 declares a single data file.
    return header( app, -1 );
  }
  
  /**
   * Construct header for management file.
   * @param app Application object.
   * @param dateiAnzahl File amount. If greater than 1, two data files are declared.
   * @return Header for management file.
   */
  protected static String header( Application app, int dateiAnzahl ){
    
    // With both adviser values configured the header is 6+7+9+1+5+5+95 = 128 characters, exactly
    // one BLOCK_GROESSE block. An unconfigured value leaves its field empty and the header
    // shorter.
    String result = "";
    
    Projectile projectile = (Projectile)app.getData( "Projectile" );
    Document customization = projectile.getCustomization( "Datev" );
    
    // Tape number
    String datenTraegerNr = "001" + "   ";
    
    // Adviser number
    String beraterNr = "";
    
    if( customization != null && customization.hasValue( "BeraterNummer" ) ){
      beraterNr = customization.stringValue( "BeraterNummer" );
      // Padding then cutting fixes the width at 7: "1234" becomes "1234" plus three spaces, and a
      // longer number is truncated.
      beraterNr = beraterNr + DatevUtils.returnFills( 8 );
      beraterNr= beraterNr.substring( 0, 7 );
    }
    
    // Adviser name
    String beraterName = "";
    
    if( customization != null && customization.hasValue( "BeraterName" ) ){
      beraterName = customization.stringValue( "BeraterName" );
      beraterName = beraterName + DatevUtils.returnFills( 10 );
      beraterName= beraterName.substring( 0, 9 );
    }
    
    String restart = " "; // Empty field
    String anzahlDatenDateien   = "00001";
    String letzteDatenDateiNr= "00001";
    
    // folgeSatz passes 2 when the file keeps a record of each type.
    if( dateiAnzahl > 1 ){
      anzahlDatenDateien = "00002";
      letzteDatenDateiNr = "00002";
    }
    
    String fill = DatevUtils.returnFills( 95 ); // 95; Empty fillings
    
    result = result
      .concat( datenTraegerNr )
      .concat( beraterNr )
      .concat( beraterName )
      .concat( restart )
      .concat( anzahlDatenDateien )
      .concat( letzteDatenDateiNr )
      .concat( fill );
    
    return result;
    
  }
  
  
  /**
   * Add record to the file.
   * @param app Application object.
   * @param bewegungsSatz Is movement set.
   * @param abrechNr Accounting number.
   * @param von Start date.
   * @param bis End date.
   * @param anzahlBloecke Block amount.
   */
  public static void folgeSatz( Application app, boolean bewegungsSatz,
                                String abrechNr, String von, String bis, int anzahlBloecke ){
    
    // EV01 holds a header block followed by at most two records, one movement (anwendungsNr 11)
    // and one master data (13). The new record replaces the stored record of its own type, the
    // other record is copied over, and the whole file is rewritten.
    Projectile projectile   = (Projectile)app.getData( "Projectile" );
    Document customization = projectile.getCustomization( "Datev" );
    
    // Path
    String pathName = "./data/datev";
    
    if( customization != null && customization.hasValue( "ExportDirectory" ) ){
      pathName = customization.stringValue( "ExportDirectory" );
    }
    
    // File name for the data files
    String fileName = new StringBuffer().append( pathName )
      .append( File.separator ).append( "EV01" ).toString();
    
    String vorherigerStand = ""; // Lines consists of the last three blocks
    String header     = "";
    String blockBewegung = "";
    String blockStamm = "";
    String block1     = null;
    String block2     = null;
    
    // Read old state
    FileReader fileReader = null;
    try{
      
      // A missing file means the first call: the state stays empty and only the header and the new
      // record are written. Line breaks are dropped when joining, matching a file written with
      // print.
      fileReader = new FileReader( fileName );
      
      if( fileReader != null ){
        
        BufferedReader in = new BufferedReader( fileReader );
        
        if( in != null ) {
          String line = "";
          
          while( (line = in.readLine()) != null ){
            vorherigerStand = vorherigerStand + line;
          }
          
        }
        
      }
      
    }catch( FileNotFoundException ex ){
      
    }catch( java.io.IOException ex ){
      app.handleException( ex );
    }finally{
      if( fileReader != null ){
        try{ fileReader.close(); }catch( IOException ex ){ }
      }
    }
    
    // Dissect the state into the possible three records
    if( vorherigerStand.length() > 0 ){
      
      // A block is taken only when the file reaches its end, at 128, 256 or 384 characters.
      // Shorter trailing data is ignored.
      if( vorherigerStand.length() > BLOCK_GROESSE - 1 ){
        header = vorherigerStand.substring( 0, BLOCK_GROESSE );
      }
      
      if( vorherigerStand.length() > BLOCK_GROESSE * 2 - 1 ){
        block1 = vorherigerStand.substring( BLOCK_GROESSE, BLOCK_GROESSE * 2 );
      }
      
      if( vorherigerStand.length() > BLOCK_GROESSE * 3 - 1 ){
        block2 = vorherigerStand.substring( BLOCK_GROESSE * 2, BLOCK_GROESSE * 3 );
      }
      
    }
    
    // Check type of block 1
    byte typDatei1= 0;
    byte typDatei2= 0;
    
    if( block1 != null ){
      
      // Characters 6-7 of a record hold its anwendungsNr, after the one-character flag and the
      // five-digit file number. "13" means master data; anything else is treated as movement.
      String anwendung = block1.substring( 6,8 );
      
      if( anwendung.equals( "13" ) ){ // Number of master-data block
        blockStamm = block1;
        typDatei1   = STAMM;
      }else{
        blockBewegung = block1;
        typDatei1     = BEWEGUNG;
      }
      
    }
    // Gibt es in Block 1 keine Daten, so wird der Typ aus aktuellen Daten bestimmt
    else if( bewegungsSatz ){
      // With no record in slot 1 the new record will occupy it, so slot 1 takes the new record's
      // type.
      typDatei1 = BEWEGUNG;
    }else{
      typDatei1 = STAMM;
    }
    
    // Check type of block 2
    if( block2 != null ){
      
      String anwendung = block2.substring( 6,8 );
      
      if( anwendung.equals( "13" ) ) { // Number of master-data block
        blockStamm = block2;
        typDatei2  = STAMM;
      }else{
      
        blockBewegung = block2;
        typDatei2     = BEWEGUNG;
          
      }
      
    }
    // Gibt es in Block 2 keine Daten, so wird der Typ aus aktuellen Daten bestimmt
    else if( bewegungsSatz ){
      typDatei2 = BEWEGUNG;
    }else{
      typDatei2 = STAMM;
    }
    
    // Verarbeitungskennzeichen
    String verarbeitungsKennzeichen = "V";
    
    // Dateinummer
    String dateiNr = "";
    
    // Anwendungsnummer
    String anwendungsNr = "";
    
    // Dateityp
    if( bewegungsSatz ){
    
      // The file number is the slot the record lands in: 00001 when slot 1 holds or will hold this
      // type, otherwise 00002. It must agree with dateiNummerSatz.
      if( typDatei1 == BEWEGUNG ){
        dateiNr= "00001";
      }else{
        dateiNr = "00002";
      }
      
      anwendungsNr = "11";
      
    // Master data
    }else{
      
      if( typDatei1 == STAMM ){ // Master-data block number
        dateiNr = "00001";
      }else{
        dateiNr= "00002";
      }
      
      anwendungsNr = "13";
    
    }
    
    // Name initials
    String namensKuerzel = "";
    
    if( customization != null && customization.hasValue( "NamensKuerzel" ) ){
      namensKuerzel = customization.stringValue( "NamensKuerzel" );
      namensKuerzel = namensKuerzel + DatevUtils.returnFills( 3 );
      // Same pad-then-cut as for the adviser number: initials get 2 characters, customer number 5
      // and password 4.
      namensKuerzel = namensKuerzel.substring( 0, 2 );
    }
    
    // Adviser number
    String beraterNr = "";
    
    if( customization != null && customization.hasValue( "BeraterNummer" ) ){
      beraterNr = customization.stringValue( "BeraterNummer" );
      beraterNr = beraterNr + DatevUtils.returnFills( 8 );
      beraterNr= beraterNr.substring( 0, 7 );
    }
    
    // customer number
    String mandant = "";
    
    if( customization != null && customization.hasValue( "Mandant" ) ){
      mandant = customization.stringValue( "Mandant" );
      mandant = mandant + DatevUtils.returnFills(6 );
      mandant= mandant.substring(0, 5 );
    }
    
    // Abrechnungsnummer
    String abrechnungsNr = abrechNr;
    
    // Datum von
    String datumVon = DatevUtils.returnFills( 10 );
    
    if( bewegungsSatz ) {
      // For movement records four zeros go in front of the start date, so a six-character von
      // fills the ten-character field. Master-data records get blanks in both date fields.
      datumVon = DatevUtils.returnFills( "0", 4 ) + von;
    }
    
    // Datum bis
    String datumBis = DatevUtils.returnFills( 6 );
    
    if( bewegungsSatz ){
      datumBis = bis;
    }
    
    // Primanotaseite
    String primanotaSeite = "001";
    
    // Passwort
    String passwort = DatevUtils.returnFills( 4 );
    
    if( customization != null && customization.hasValue( "Passwort" ) ){
      
      passwort = customization.stringValue( "Passwort" );
      passwort = passwort + DatevUtils.returnFills( 5 );
      passwort = passwort.substring( 0, 4 );
      
    }
    
    // Block number of last data file
    String letzteBlockNr = new com.infodesire.v20.document.Value( anzahlBloecke ).stringValue();
    
    // Fill "0" in front
    for( int i=letzteBlockNr.length(); i<5; i++ ){
      // Left-pads to five digits, so 37 becomes "00037". A longer number is kept unchanged.
      letzteBlockNr = new StringBuffer()
        .append( "0" ).append( letzteBlockNr )
      .toString();
    }
    
    // Letzte Primanotaseite
    String letztePrimanotaSeite = "001";
    
    // Korrekturkennzeichen
    String korrekturKennzeichen = " ";
    
    // Sonderverarbeitung
    char[] c = new char[] { (char)49 };
    // Character 49 is ASCII '1'.
    String sonderverarbeitung = new String( c );
    
    // Versionskennung
    String versionsKennung = DatevExport.versionsKennung( app ) + DatevUtils.returnFills( 4 );
    
    // Fill
    char[] leer = new char[] { (char)0 };
    String fill= DatevUtils.returnFills( 53 );
    
    String satz = "";
    
    // A later read splits the file every 128 characters, so this record must be exactly
    // BLOCK_GROESSE long. The fixed fields come to 108 characters when all customization values
    // are set. That leaves 20 for abrechNr and the version ID with its four trailing spaces.
    satz = new StringBuffer()
      .append( satz )
      .append( verarbeitungsKennzeichen )
      .append( dateiNr )
      .append( anwendungsNr )
      .append( namensKuerzel )
      .append( beraterNr )
      .append( mandant )
      .append( abrechnungsNr )
      .append( datumVon )
      .append( datumBis )
      .append( primanotaSeite )
      .append( passwort )
      .append( letzteBlockNr )
      .append( letztePrimanotaSeite )
      .append( korrekturKennzeichen )
      .append( sonderverarbeitung )
      .append( versionsKennung )
      .append( fill )
    .toString();
    
    // Complete header
    if( ( bewegungsSatz && blockStamm.length() > 0 ) ||
        ( !bewegungsSatz && blockBewegung.length() > 0 ) ){
      // Two data files are declared when the record of the other type is kept beside the new one,
      // in slot 1 or in slot 2.
      header = header( app, 2 );
    }else{
      header = header( app );
    }
    
    // Assemble string
    String result = header;
    
    // Slot order is kept: the new record takes the place of the previous record of its type, which
    // is discarded. The other type's block keeps its position; it is empty if there was none.
    if( bewegungsSatz ){
      
      // Bewegungsslot on position 1
      if( typDatei1 == BEWEGUNG ){
        
        result = result.concat( satz );
        result = result.concat( blockStamm );
        
      }else{
        
        result = result.concat( blockStamm );
        result = result.concat( satz );
        
      }
    
    // Master data record
    }else{
    
      if( typDatei1 == BEWEGUNG ){
        
        result = result.concat( blockBewegung );
        result = result.concat( satz );
        
      }else{
        
        result = result.concat( satz );
        result = result.concat( blockBewegung );
        
      }
      
    }
    
    // Complete file
    try{
      
      // The file is replaced, not extended.
      PrintWriter stammdatenFile = new PrintWriter( new FileWriter( fileName, false ) );
      
      stammdatenFile.print( result );
      stammdatenFile.close();
      
    }catch( java.io.IOException ex ){
      app.handleException( ex );
    }
    
  }
  
  
  /**
   * Read Verwaltungsdatei and
   * return number of file where next record is stored.
   * @param app Application object.
   * @param bewegungsSatz Is movement set.
   */
  public static int dateiNummerSatz( Application app, boolean bewegungsSatz ){
    
    // Returns the slot, 1 or 2, that the next record of the given type would get in folgeSatz.
    // Without a file, or with fewer than two blocks, it is 1.
    int dateiNummer = 1;
    
    Projectile projectile = (Projectile)app.getData( "Projectile" );
    Document customization = projectile.getCustomization( "Datev" );
    
    // Path
    String pathName = "./data/datev";
    
    if( customization != null && customization.hasValue( "ExportDirectory" ) ){
      pathName = customization.stringValue( "ExportDirectory" );
    }
    
    // File name for the data files
    String fileName = new StringBuffer().append( pathName )
      .append( File.separator ).append( "EV01" ).toString();
    
    String vorherigerStand = ""; // Each file consists of three blocks; put together
    String block1     = null;
    String block2     = null;
    
    // Read old state
    FileReader fileReader = null;
    try{
      fileReader = new FileReader( fileName );
      
      if( fileReader != null ){
        
        BufferedReader in = new BufferedReader( fileReader );
        
        if( in != null ){
          
          String line = "";
          
          while( (line = in.readLine()) != null ){
            vorherigerStand = vorherigerStand + line;
          }
          
        }
      }
    }catch( FileNotFoundException ex ){
      // No file yet: keep the default file number
    }catch( java.io.IOException ex ){
      app.handleException( ex );
    }finally{
      if( fileReader != null ){
        try{ fileReader.close(); }catch( IOException ex ){ }
      }
    }
    
    // Dissect the state into the possible three records
    if( vorherigerStand.length() > 0 ){
      
      if( vorherigerStand.length() > BLOCK_GROESSE * 2 - 1 ){
        block1 = vorherigerStand.substring( BLOCK_GROESSE, BLOCK_GROESSE * 2 );
      }
      
      if( vorherigerStand.length() > BLOCK_GROESSE * 3 - 1 ){
        block2 = vorherigerStand.substring( BLOCK_GROESSE*2, BLOCK_GROESSE * 3 );
      }
    }
    
    // Check type of block 1
    if( block1 != null ){
      
      String anwendung = block1.substring( 6,8 );
      
      // Master data in slot 1 sends a movement record to slot 2, and the reverse.
      if( anwendung.equals("13" ) ){ // Number of master-data block
        
        if( bewegungsSatz ){
          dateiNummer = 2;
        }else{
          dateiNummer = 1;
        }
        
      }else{ // masterslot on position 2
        
        if( bewegungsSatz ) {
          dateiNummer = 1;
        }else{
          dateiNummer = 2;
        }
        
      }
    }
    
    // Check type of block 2
    if( block2 != null ){
      
      // Block 2 overrides the block-1 result. For a file holding one record of each type, both
      // give the same answer.
      String anwendung = block2.substring( 6,8 );
      
      // masterslot on position 2
      if( anwendung.equals("13" ) ){ // Number of master-data block
        
        if( bewegungsSatz ){
          dateiNummer = 1;
        }else{
          dateiNummer = 2;
        }
      }else{ // Movement slot on position 2
        
        if( bewegungsSatz ) {
        dateiNummer = 2;
        }else{
          dateiNummer = 1;
        }
        
      }
      
    }
    
    return dateiNummer;
    
  }
  
  
}
