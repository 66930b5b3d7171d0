// Stand-in for the host framework's KneSet: a DATEV KNE export set in a directory: the data files
// ED00001, ED00002, ... and the control file DV01 that lists them. Existing data files are read, so
// later runs can append to the last one.
package com.infodesire.v20.thirdparty.datev.kne;

import com.infodesire.v20.document.DataItem;
import com.infodesire.v20.util.DateTime;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KneSet {

  private final File directory;
  private final int consultantNumber;
  private final String consultantName;
  private final List<KneDataFile> dataFiles = new ArrayList<KneDataFile>();

  public KneSet( File directory, int consultantNumber, String consultantName ) throws IOException {
    this.directory = directory;
    this.consultantNumber = consultantNumber;
    this.consultantName = consultantName;
    String[] names = directory.list();
    if ( names != null ) {
      Arrays.sort( names );
      for ( String name : names ) {
        if ( name.matches( "ED\\d{5}" ) )
          dataFiles.add( KneDataFile.parse( Integer.parseInt( name.substring( 2 ) ),
              Files.readAllBytes( new File( directory, name ).toPath() ) ) );
      }
    }
  }

  public File getDirectory() {
    return directory;
  }

  public List getDataFiles() {
    return dataFiles;
  }

  public KneDataFile addDataFile( int consultantNumber, int clientNumber, int statementNumber ) {
    int number = dataFiles.isEmpty() ? 1 : dataFiles.get( dataFiles.size() - 1 ).getNumber() + 1;
    KneDataFile dataFile = new KneDataFile( number, consultantNumber, clientNumber, statementNumber );
    dataFiles.add( dataFile );
    return dataFile;
  }

  /** Writes every data file and the control file DV01. */
  public void save() throws IOException {
    directory.mkdirs();
    StringBuilder control = new StringBuilder();
    control.append( "001" ).append( "   " ).append( KneDataFile.pad( consultantNumber, 7 ) )
        .append( text( consultantName, 9 ) ).append( ' ' ).append( KneDataFile.pad( dataFiles.size(), 5 ) )
        .append( KneDataFile.pad( dataFiles.size(), 5 ) ).append( text( "", 79 ) );
    for ( KneDataFile dataFile : dataFiles ) {
      byte[] bytes = dataFile.toBytes();
      Files.write( new File( directory, dataFile.getFileName() ).toPath(), bytes );
      DataItem header = dataFile.getHeaderData();
      DataItem version = dataFile.getVersionData();
      DateTime[] period = dataFile.getPeriod();
      control.append( 'V' ).append( KneDataFile.pad( dataFile.getNumber(), 5 ) )
          .append( KneDataFile.pad( header.get( "ApplicationNumber" ).intValue(), 2 ) )
          .append( text( header.has( "ShortName" ) ? header.get( "ShortName" ).stringValue() : "", 2 ) )
          .append( KneDataFile.pad( header.get( "ConsultantNumber" ).intValue(), 7 ) )
          .append( KneDataFile.pad( header.get( "ClientNumber" ).intValue(), 5 ) )
          .append( KneDataFile.pad( header.get( "StatementNumber" ).intValue() % 10000, 4 ) )
          .append( period == null ? "00" : KneDataFile.date6( period[ 0 ] ).substring( 4 ) )
          .append( "0000" )
          .append( period == null ? "000000" : KneDataFile.date6( period[ 0 ] ) )
          .append( period == null ? "000000" : KneDataFile.date6( period[ 1 ] ) )
          .append( "001" )
          .append( text( header.has( "Password" ) ? header.get( "Password" ).stringValue() : "", 4 ) )
          .append( KneDataFile.pad( bytes.length / KneDataFile.BLOCK, 5 ) )
          .append( "001" ).append( ' ' ).append( '1' )
          .append( "," ).append( version.get( "TrackedAccountNumberLength" ).intValue() )
          .append( "," ).append( version.get( "StoredAccountNumberLength" ).intValue() )
          .append( ",SELF" ).append( text( "", 53 ) );
    }
    byte[] bytes = new byte[ control.length() ];
    for ( int i = 0; i < bytes.length; i++ )
      bytes[ i ] = (byte) control.charAt( i );
    Files.write( new File( directory, "DV01" ).toPath(), bytes );
  }

  private static String text( String s, int width ) {
    StringBuilder padded = new StringBuilder( s == null ? "" : s.length() > width ? s.substring( 0, width ) : s );
    while ( padded.length() < width )
      padded.append( ' ' );
    return padded.toString();
  }

}
