package de.norvovex.modules.datev;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Container for DATEV utility functions.
 */
public class DatevUtils {
  
  /** Filling character. */
  protected static String FUELL = " ";
  
  /** Adviser name. */
  protected static String BERATER_NAME = "";
  
  /** Adviser number. */
  protected static String BERATER_NR = "";
  
  /** Version ID. */
  protected static String VERSIONSKENNUNG = "";
  
  
  /**
   * Write header into "EV0".
   * @param obj Context object. Used to get the file path.
   */
  public static void writeDatevHeader( Document obj ){
    
    // Values of the fields
    int    datentraegerNr    = 0;  // Tape number
    String beraterNr         = ""; // Adviser number
    String beraterName       = ""; // Adviser name
    String restart           = FUELL; // Empty field
    int    zahlDateien       = 0;  // Number of files
    int    letzteDateiNr     = 0;  // Number of the last file
    
    Application app          = obj.getApplication(); // Application
    Projectile projectile   = (Projectile)app.getData( "Projectile" ); // Projectile
    String pathName          = projectile.getSystemDocument().stringValue( "InvoicePath" ); // Path
    
    // Customization values override the defaults: ExportDirectory replaces the InvoicePath
    // setting, the adviser number and name are read for this call and copied to the static
    // fields, and the version ID is stored in its static field, which keeps its last value.
    Document customization = projectile.getCustomization( "Datev" );
    
    if( customization != null && customization.hasValue( "ExportDirectory" ) ){
      pathName = customization.stringValue( "ExportDirectory" );
    }
    
    if( customization != null && customization.hasValue( "BeraterNummer" ) ){
      beraterNr = customization.stringValue( "BeraterNummer" );
    } 
    if( customization != null && customization.hasValue( "BeraterName" ) ){
      beraterName = customization.stringValue( "BeraterName" );
    } 
    if( customization != null && customization.hasValue( "Versionskennung" ) ){
      VERSIONSKENNUNG = customization.stringValue( "Versionskennung" );
    } 
    
    // Adviser number
    BERATER_NR = beraterNr;
    
    // Adviser name
    BERATER_NAME = beraterName;
    
    // File name for the header
    String fileName = new StringBuffer().append( pathName )
      .append( File.separator ).append( "EV0" ).toString();
    
    try{
      
      // The file is overwritten, so each call replaces the header line in EV0. An IOException
      // goes to the application's handler.
      PrintWriter headerFile = new PrintWriter( new FileWriter( fileName, false ) );
      
      // Fields are joined without padding. The adviser number and name appear at their configured
      // length and both counts are written as "0", so the line length depends on the
      // customization.
      String line = new StringBuffer()
        .append( datentraegerNr )  // Tape number
        .append( FUELL )
        .append( FUELL )
        .append( FUELL ) // Empty field
        .append( beraterNr ) // Adviser number
        .append( beraterName )
        .append( restart )
        .append( new Value( zahlDateien ).stringValue() )
        .append( new Value( letzteDateiNr ).stringValue() )
        .append( returnFills( 95 ) ) // Empty field
      .toString();
      
      headerFile.println( line );
      headerFile.close();
      
    }catch( java.io.IOException ex ){
      app.handleException( ex );
    }
    
  }
  
  
  /**
   * Convert <code>DateTime</code> to "ddmmyy".
   * @param d Date to convert.
   * @param fuellNullen Number of leading "0".
   * @return Formatted string.
   */
  protected String formatDate( DateTime d, int fuellNullen ) {

    // Result is ddmmyy with fuellNullen zeros in front. Day 5 and month 3 give "0503" plus the
    // last two year digits, and fuellNullen 2 turns those six characters into eight.
    String day   = "";
    String month = "";
    String year  = "";

    int dayInt   = d.get( Calendar.DAY_OF_MONTH );
    // Calendar months count from 0, hence the +1.
    int monthInt = d.get( Calendar.MONTH ) + 1;
    int yearInt  = d.get( Calendar.YEAR );

    if ( dayInt < 10 )  {
        day = new StringBuffer().append( "0" )
            .append( new Value( dayInt ).stringValue() ).toString();
    }else{
        day = new Value( dayInt ).stringValue();
    }

    if ( monthInt < 10 ) {
        month = new StringBuffer().append( "0" )
            .append( new Value( monthInt ).stringValue() ).toString();
    }else {
        month = new Value( monthInt ).stringValue();
    }

    year = new Value( yearInt ).stringValue();

    // Drop the century digits
    year = year.substring( 2 );

    // Assemble date string
    String format = new StringBuffer().append( day ).append( month ).append( year ).toString();
    
    // A count of zero or less adds nothing.
    for( int i=0; i<fuellNullen; i++ ) {
        format = new StringBuffer().append( "0" ).append( format ).toString();
    }
        
    return format;
  }
    

  /**
   * Return string of filling character,.
   * @param number Number of fillings.
   * @return String of filling character.
   */
  protected static String returnFills( int number ){
    // Uses a literal space, not FUELL.
    return returnFills( " ", number );
  }
  
  
  /**
   * Return string of filling character,.
   * @param fillString Filling string.
   * @param number Number of fillings.
   * @return String of filling character.
   */
  protected static String returnFills( String fillString, int number ){
    
    // Repeats fillString number times: returnFills("0", 4) gives "0000", and zero or a negative
    // count gives an empty string.
    String result = "";
    
    for( int i=0; i<number; i++ ){
      result = new StringBuffer()
        .append( result ).append( fillString )
      .toString();
    }
    
    return result;
    
  }
  
  
  /**
   * Make several replacements.
   * @param line Incoming string.
   * @return Result string with replaced values.
   */
  public static String cleanString( String line ){
    
    String result = "";
    
    // Only German umlauts and the sharp s are replaced, each by two ASCII letters, so the result
    // can be longer than the input. No replacement produces a character that a later step changes,
    // so the order does not matter.
    result = StringUtils.change( "\u00df", "ss", line );
    result = StringUtils.change( "\u00e4", "ae", result );
    result = StringUtils.change( "\u00f6", "oe", result );
    result = StringUtils.change( "\u00fc", "ue", result );
    result = StringUtils.change( "\u00c4", "Ae", result );
    result = StringUtils.change( "\u00d6", "Oe", result );
    result = StringUtils.change( "\u00dc", "Ue", result );
    
    return result;
    
  }
  
  
  /**
   * Every character of the <code>String</code> that is not a numeral is replaced by "0".
   * @param line A <code>String</code>.
   * @return A <code>String</code> just with numerals.
   */
  public static String removeAllNonNumerals( String line ){

    // The length is kept because each non-digit becomes '0' instead of being dropped, so "PC 7"
    // becomes "0007". 48 to 57 are the ASCII codes of '0' to '9'.
    String result = "";

    for( int i=0; i<line.length(); i++ ){

      byte c = (byte)line.charAt( i );

      if( c < 48 || c > 57 ){
        c = 48;
      }

      char[] cc = new char[] { (char)c };

      result = new StringBuffer()
        .append( result ).append( new String( cc ) )
      .toString();

    }

    return result;

  }
  
  
  
  /**
   * Replace application-specific cost center ID by DATEV ID.
   * @param app Application object.
   * @param costCenter The customer-specif cost center ID, ie. "PC 7".
   * @return The DATEV ID, i.e. "1007".
   */
  public static String getCostCenterID( Application app, String costCenter ) {
    // The mapping is reread from the Datev customization on every call. Without a customization,
    // or when costCenter has no entry, the result is an empty string.
    Projectile projectile = (Projectile)app.getData( "Projectile" );
    Hashtable costCenterTranslation = new Hashtable();
    
    Document customization = null;
    String mappedID = "";
    
    // Read key/value pairs
    customization = projectile.getCustomization( "Datev" );
    
    if( customization != null ){
      
      Collection entries = customization.collectionValue( "KostenStellenMapping" );
      
      for( int i=0; i<entries.size(); i++ ){
        
        // KeyName=Value
        String expression = entries.get( i ).stringValue();
        
        // Each entry must read key=value and is split at the first '=', so "PC 7=1007" maps "PC 7"
        // to "1007". An entry without '=' makes substring throw. A later entry with the same key
        // replaces the earlier one.
        int index = expression.indexOf( '=' );
        String key   = expression.substring( 0, index );
        String value = expression.substring( index + 1 );
        
        // Build up hashtable entries
        costCenterTranslation.put( key, value );
      
      }
        
    }
    
    // Replace name by number
    if( costCenterTranslation.containsKey( costCenter ) ) {
      mappedID = (String)costCenterTranslation.get( costCenter );  
    }
    
    return mappedID;
  }
  
  
  /**
   * Get cost center from Projectile.
   * @param obj A document (application-dependence).
   * @return The numeric DATEV cost center, or "" if it is not valid.
   */
  public static String kostenstellenHolen( Document obj ) throws CostCenterException {
    
    // The source depends on the document type. Invoice headers and foreign invoice lines use the
    // project. Period costs, Datev records and receipts use their own field. Anything else uses
    // the project or the employee, as set by TakeProjectCostCenter followed by the type name,
    // defaulting to the employee.
    Application app        = obj.getApplication();
    Projectile  projectile = (Projectile)app.getData( "Projectile" );
    
    Document configuration = projectile.getCustomization( "Datev" );
    
    String kostenstelle = "";
    
    // Branch of project
    DocumentLink projektLink = null;
    
    Document projektDok        = null;
    String   kostenstelleProjekt = null;
    
    if( obj.hasValue( "Project" ) && !obj.getValue( "Project" ).isNull() ){
      projektLink = obj.documentLinkValue( "Project" );
      projektLink.setAccessControl( false );
      
      // A missing or inaccessible project leaves projektDok null. That becomes an error only if
      // the project cost center is needed below, and then the message carries an empty name.
      try{

        projektDok = app.getDocument( projektLink );
        
      }catch( com.infodesire.v20.datastore.DataNotFoundException ex ){
        app.log( ex );
      }catch( com.infodesire.v20.access.AccessException ex ){
        // Ignored
      }
      
    }
    
    if( projektDok != null && !projektDok.getValue( "CostCenter" ).isNull() ){
      kostenstelleProjekt = projektDok.stringValue( "CostCenter" );
    }
    
    // Branch of employee
    Document mitArbeiterDok       = null;
    String   kostenstelleMitarb = null;

    if( obj.hasValue( "Employee" ) ){

      if( !obj.getValue( "Employee" ).isNull() ){

        DocumentLink mitarbLink = obj.documentLinkValue( "Employee" );
        mitarbLink.setAccessControl( false );

        try{
          mitArbeiterDok = app.getDocument( mitarbLink );
        }catch( com.infodesire.v20.datastore.DataNotFoundException ex ){
          app.log( ex );
        }catch( com.infodesire.v20.access.AccessException ex ){
          // Ignored
        }

      }

    }

    if( mitArbeiterDok != null && !mitArbeiterDok.getValue( "CostCenter" ).isNull() ){
      kostenstelleMitarb = mitArbeiterDok.stringValue( "CostCenter" );
    }
    
    // Determine the cost center depending on the document type
    if(   obj.getType().equals( "InvoiceHeader" ) || obj.getType().equals( "ForeignInvoiceLine" ) ){
      
      // Take project cost
      if( kostenstelleProjekt != null ){
        kostenstelle = getCostCenterID( app, kostenstelleProjekt );
      }else{
        throw new CostCenterException(
          new LocalizedString( "Error", "Project has no cost center: '$0'",
          projektDok != null ? projektDok.getDisplayName( false ) : "" ) );
      }
    
    // Take the document's own cost center for period cost
    }else if( obj.getType().equals( "PeriodCosts" ) || obj.getType().equals( "PeriodCostPosition" ) ){
      
      // Period costs without a cost center do not throw; the result stays empty.
      if( !obj.getValue( "CostCenter" ).isNull() ){
        String costCenter = obj.stringValue( "CostCenter" );
        kostenstelle      = getCostCenterID( app, costCenter );
      }
      
    // Accounting record
    }else if( obj.getType().startsWith( "InvoiceHeaderDatevRecord" ) ){
      
      kostenstelle = obj.stringValue( "CostCenter" );
      kostenstelle = getCostCenterID( app, kostenstelle );
      
    // Receipts and other documents
    }else{
      
      String documentType = obj.getType();
      
      // A receipt without a CostCenter field falls through to the project or employee choice. Only
      // a present but empty field throws.
      if( obj.getType().equals( "Receipt" ) && obj.hasValue( "CostCenter" ) ){
        
        if( obj.getValue( "CostCenter" ).isNull() ){
          throw new CostCenterException(
            new LocalizedString( "Error", "Receipt has no cost center: '$0'",
            obj.getDisplayName( false ) ) );
        }else{
          
          String costCenter = obj.stringValue( "CostCenter" );
          kostenstelle = getCostCenterID( app, costCenter );
          
        }
        
      }else{
      
        // Does the project cost center or employee cost center takes snapshot?
        boolean takeProjectCostCenter = false;

        if( configuration != null && configuration.hasValue( "TakeProjectCostCenter" + documentType ) ){
          takeProjectCostCenter = configuration.booleanValue( "TakeProjectCostCenter" + documentType );
        }

        if( takeProjectCostCenter ){
          
          if( kostenstelleProjekt != null ){
            kostenstelle = getCostCenterID( app, kostenstelleProjekt );
          }else{
            throw new CostCenterException(
              new LocalizedString( "Error", "Project has no cost center: '$0'",
              projektDok != null ? projektDok.getDisplayName( false ) : "" ) );
          }
          
        }else{

          // Take employee cost center
          if( kostenstelleMitarb != null ){
            kostenstelle = getCostCenterID( app, kostenstelleMitarb );
          }else{
            throw new CostCenterException(
              new LocalizedString( "Error", "Employee has no cost center: '$0'",
              mitArbeiterDok != null ? mitArbeiterDok.getDisplayName( false ) : "" ) );
          }
          
        } 

      }

    }
    
    // Convert cost center
    kostenstelle = removeAllNonNumerals( kostenstelle );
    // The mapped ID is forced to digits and must parse to a positive number. "10-07" becomes
    // "10007" and is kept, while "0000" gives 0 and an empty result.
    int test = new Value( kostenstelle ).intValue();

    // Do the cost center have a valid format?
    if( test <= 0 ){
      kostenstelle = "";
    }
    
    return kostenstelle;
    
  }
  
}
