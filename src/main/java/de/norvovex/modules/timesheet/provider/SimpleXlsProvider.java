/*
 * Reads one or more XLS workbooks with Apache POI HSSF and turns every row in a configured range
 * into a RawEntry for AbstractProvider to map. The caller registers input streams and, through the
 * define methods, which column holds which field; columns are offsets from firstColumn. Streams
 * are processed in the order added, and the rows of all workbooks are concatenated into one array.
 */
package de.norvovex.modules.timesheet.provider;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.poi.XlsUtils;

import de.norvovex.modules.timesheet.TimesheetEntryFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Reads timesheet entries from
 * one or multiple simple timesheet XLS workbooks.
 * Each line is considered a timesheet entry.
 **/
public class SimpleXlsProvider
  extends AbstractProvider
{
  /**
   * When null, the first sheet of each workbook is used; a name missing from any workbook aborts
   * the read with an exception.
   */
  private String worksheetName;

  public SimpleXlsProvider(
    Application application, TimesheetEntryFactory timesheetEntryFactory )
  {
    super( application, timesheetEntryFactory );
  }

  /**
   * Column offsets, added to firstColumn when a cell is read; -1, the default, means the field is
   * not read and stays null in every entry.
   */
  private int processingColumn = -1;
  private int dateColumn = -1;
  private int startColumn = -1;
  private int endColumn = -1;
  private int durationColumn = -1;
  private int nameColumn = -1;
  private int employeeColumn = -1;
  private int firstNameColumn = -1;
  private int lastNameColumn = -1;
  private int isJobColumn = -1;
  private int isPresenceColumn = -1;
  private int noteColumn = -1;

  /**
   * Row numbers are zero-based and inclusive at both ends; the default lastRow of -1 leaves the
   * range open to the sheet's last row.
   */
  private int firstRow = 0;
  private int firstColumn = 0;
  private int lastRow = -1;
  private List inputStreams = new ArrayList();

  public String getWorksheetName()
  {
    return worksheetName;
  }

  public void setWorksheetName( String worksheetName )
  {
    this.worksheetName = worksheetName;
  }

  public void defineProcessing( int column )
  {
    processingColumn = column;
  }

  public void defineDate( int column )
  {
    dateColumn = column;
  }

  public void defineStart( int column )
  {
    startColumn = column;
  }

  public void defineEnd( int column )
  {
    endColumn = column;
  }

  public void defineDuration( int column )
  {
    durationColumn = column;
  }

  public void defineName( int column )
  {
    nameColumn = column;
  }

  public void defineEmployee( int column )
  {
    employeeColumn = column;
  }

  public void defineFirstName( int column )
  {
    firstNameColumn = column;
  }

  public void defineLastName( int column )
  {
    lastNameColumn = column;
  }

  public void defineIsJob( int column )
  {
    isJobColumn = column;
  }

  public void defineIsPresence( int column )
  {
    isPresenceColumn = column;
  }

  public void defineNote( int column )
  {
    noteColumn = column;
  }

  public int getFirstRow()
  {
    return firstRow;
  }

  public void setFirstRow( int firstRow )
  {
    this.firstRow = firstRow;
  }

  public int getFirstColumn()
  {
    return firstColumn;
  }

  public void setFirstColumn( int firstColumn )
  {
    this.firstColumn = firstColumn;
  }

  public int getLastRow()
  {
    return lastRow;
  }

  public void setLastRow( int lastRow )
  {
    this.lastRow = lastRow;
  }

  public void addInputStream( InputStream inputStream )
  {
    inputStreams.add( inputStream );
  }

  public RawEntry[] readRawEntries()
    throws Exception
  {
    List result = new ArrayList();
    for( int i = 0; i < inputStreams.size(); i++ ) {
      InputStream inputStream = (InputStream) inputStreams.get( i );
      // Each stream is parsed as a whole binary workbook before any row is read.
      HSSFWorkbook workbook =
        new HSSFWorkbook( new POIFSFileSystem( inputStream ) );
      HSSFSheet sheet = null;
      if( worksheetName != null ) {
        sheet = workbook.getSheet( worksheetName );
      } else {
        sheet = workbook.getSheetAt( 0 );
      }
      if( sheet == null ) {
        throw new BaseException(
          new LocalizedString(
            "Timesheet", "Cannot find worksheet '$0'", worksheetName ) );
      }
      //
      // Determine first row
      //
      int start = sheet.getFirstRowNum();
      // The start is the later of the sheet's first row and firstRow.
      if( firstRow > start ) {
        start = firstRow;
      }
      //
      // Determine last row
      //
      int end = sheet.getLastRowNum();
      // lastRow counts only when it lies after firstRow and before the sheet's last row: with
      // firstRow 2, lastRow 10 and rows up to 50, rows 2 to 10 are read, while lastRow 2 or 60
      // reads through row 50.
      if( lastRow > firstRow
          && lastRow < end )
      {
        end = lastRow;
      }
      //
      // Parse rows
      //
      for( int rowNumber = start; rowNumber <= end; rowNumber++ ) {
        RawEntry entry = new RawEntry();
        HSSFRow row = sheet.getRow( rowNumber );
        // A missing row still yields an entry with every field null, so map builds an entry for
        // each row number in the range.
        if( row != null ) {
          if( processingColumn != -1 ) {
            entry.setProcessing( getValue( row, processingColumn ) );
          }
          if( dateColumn != -1 ) {
            entry.setDate( getDateValue( row, dateColumn ) );
          }
          if( startColumn != -1 ) {
            entry.setStart( getDateValue( row, startColumn ) );
          }
          if( endColumn != -1 ) {
            entry.setEnd( getDateValue( row, endColumn ) );
          }
          if( durationColumn != -1 ) {
            entry.setDuration( getValue( row, durationColumn ) );
          }
          if( nameColumn != -1 ) {
            entry.setName( getValue( row, nameColumn ) );
          }
          if( employeeColumn != -1 ) {
            entry.setEmployee( getValue( row, employeeColumn ) );
          }
          if( firstNameColumn != -1 ) {
            entry.setFirstName( getValue( row, firstNameColumn ) );
          }
          if( lastNameColumn != -1 ) {
            entry.setLastName( getValue( row, lastNameColumn ) );
          }
          if( isJobColumn != -1 ) {
            entry.setIsJob( getValue( row, isJobColumn ) );
          }
          if( isPresenceColumn != -1 ) {
            entry.setIsPresence( getValue( row, isPresenceColumn ) );
          }
          if( noteColumn != -1 ) {
            entry.setNote( getValue( row, noteColumn ) );
          }
        }
        result.add( entry );
      }
    }
    return (RawEntry[]) result.toArray( new RawEntry[ result.size() ] );
  }

  private String getValue( HSSFRow row, int columnOffset )
  {
    // A missing cell gives null, which map treats as an absent value.
    HSSFCell cell = row.getCell( (short) (firstColumn + columnOffset) );
    if( cell == null ) {
      return null;
    } else {
      return XlsUtils.getStringValue( cell );
    }
  }

  private String getDateValue( HSSFRow row, int columnOffset )
  {
    // Used for the date column, whose text map later parses with the configured date format.
    HSSFCell cell = row.getCell( (short) (firstColumn + columnOffset ) );
    if( cell == null ) {
      return null;
    } else {
      return XlsUtils.getStringValue( cell, true );
    }
  }

}
