// Stand-in for the host framework's XlsUtils: cell texts over Apache POI.
package com.infodesire.v20.util.poi;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;

import com.infodesire.v20.util.DateTime;

public class XlsUtils {

  /** The cell as text (a number without ".0" when whole; a formula's cached value). */
  public static String getStringValue( HSSFCell cell ) {
    return getStringValue( cell, false );
  }

  /** As getStringValue(HSSFCell); with asDate a numeric cell is read as a date "dd.MM.yyyy". */
  public static String getStringValue( HSSFCell cell, boolean asDate ) {
    if( cell == null ) {
      return null;
    }
    CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
    switch( type ) {
      case NUMERIC:
        if( asDate ) {
          return new DateTime( cell.getDateCellValue() ).getDateString();
        }
        double d = cell.getNumericCellValue();
        return d == Math.rint( d ) && Math.abs( d ) < 1e15 ? Long.toString( (long) d ) : Double.toString( d );
      case STRING:
        return cell.getStringCellValue();
      case BOOLEAN:
        return Boolean.toString( cell.getBooleanCellValue() );
      case BLANK:
        return "";
      default:
        return new DataFormatter().formatCellValue( (Cell) cell );
    }
  }

}
