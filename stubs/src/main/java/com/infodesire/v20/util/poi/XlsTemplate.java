// Stand-in for the host framework's XlsTemplate: an Excel (.xls) workbook whose text cells hold
// placeholders ${Key}; merge writes a copy with the values of a map filled in (a cell that is only
// one placeholder of a number becomes a number cell; unknown keys become empty). The rows between
// a row starting ${#Key} and a row starting ${/Key} repeat for each map of the list at Key, whose
// values ${Name} and ${Map.Name} then read first.
package com.infodesire.v20.util.poi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class XlsTemplate {

  private static final Pattern PLACEHOLDER = Pattern.compile( "\\$\\{([^}]*)\\}" );
  private static final Pattern BLOCK = Pattern.compile( "\\$\\{([#/])([^}]*)\\}" );

  private final HSSFWorkbook workbook;

  private XlsTemplate( HSSFWorkbook workbook ) {
    this.workbook = workbook;
  }

  public static XlsTemplate load( InputStream in ) throws IOException {
    return new XlsTemplate( new HSSFWorkbook( in ) );
  }

  /** A cell of the template: column, style and value (String, Double or Boolean). */
  private static final class Template {
    final int column;
    final CellStyle style;
    final Object value;
    Template( int column, CellStyle style, Object value ) {
      this.column = column;
      this.style = style;
      this.value = value;
    }
  }

  @SuppressWarnings( "rawtypes" )
  public void merge( Map context, OutputStream out ) throws IOException {
    for( int s = 0; s < workbook.getNumberOfSheets(); s++ ) {
      Sheet sheet = workbook.getSheetAt( s );
      int first = Math.max( sheet.getFirstRowNum(), 0 );
      List<List<Template>> rows = new ArrayList<List<Template>>();
      for( int r = first; r <= sheet.getLastRowNum(); r++ ) {
        List<Template> cells = new ArrayList<Template>();
        Row row = sheet.getRow( r );
        if( row != null ) {
          for( Cell cell : row ) {
            Object value = cell.getCellType() == CellType.NUMERIC ? (Object) cell.getNumericCellValue()
                : cell.getCellType() == CellType.BOOLEAN ? (Object) cell.getBooleanCellValue()
                : cell.getCellType() == CellType.STRING ? cell.getStringCellValue() : null;
            cells.add( new Template( cell.getColumnIndex(), cell.getCellStyle(), value ) );
          }
          sheet.removeRow( row );
        }
        rows.add( cells );
      }
      List<Map> scopes = new ArrayList<Map>();
      scopes.add( context );
      write( sheet, rows, 0, rows.size(), scopes, first );
    }
    workbook.write( out );
  }

  /** Writes the template rows [from, to) from the sheet's row at; the next free row. */
  @SuppressWarnings( "rawtypes" )
  private int write( Sheet sheet, List<List<Template>> rows, int from, int to, List<Map> scopes, int at ) {
    for( int r = from; r < to; r++ ) {
      Matcher block = rows.get( r ).isEmpty() || !( rows.get( r ).get( 0 ).value instanceof String ) ? null
          : BLOCK.matcher( ( (String) rows.get( r ).get( 0 ).value ).trim() );
      if( block != null && block.matches() && block.group( 1 ).equals( "#" ) ) {
        int end = r + 1;
        for( int depth = 0; end < to; end++ ) {
          Matcher m = rows.get( end ).isEmpty() || !( rows.get( end ).get( 0 ).value instanceof String ) ? null
              : BLOCK.matcher( ( (String) rows.get( end ).get( 0 ).value ).trim() );
          if( m != null && m.matches() && m.group( 2 ).equals( block.group( 2 ) ) ) {
            if( m.group( 1 ).equals( "/" ) && depth-- == 0 ) {
              break;
            }
            if( m.group( 1 ).equals( "#" ) ) {
              depth++;
            }
          }
        }
        Object list = lookup( block.group( 2 ), scopes );
        if( list instanceof List ) {
          for( Object element : (List) list ) {
            scopes.add( element instanceof Map ? (Map) element : java.util.Collections.emptyMap() );
            at = write( sheet, rows, r + 1, end, scopes, at );
            scopes.remove( scopes.size() - 1 );
          }
        }
        r = end;
        continue;
      }
      Row row = sheet.createRow( at++ );
      for( Template t : rows.get( r ) ) {
        Cell cell = row.createCell( t.column );
        cell.setCellStyle( t.style );
        if( t.value instanceof Double ) {
          cell.setCellValue( (Double) t.value );
        }
        else if( t.value instanceof Boolean ) {
          cell.setCellValue( (Boolean) t.value );
        }
        else if( t.value instanceof String ) {
          fill( cell, (String) t.value, scopes );
        }
      }
    }
    return at;
  }

  @SuppressWarnings( "rawtypes" )
  private static void fill( Cell cell, String text, List<Map> scopes ) {
    Matcher whole = PLACEHOLDER.matcher( text );
    if( whole.matches() && lookup( whole.group( 1 ), scopes ) instanceof Number ) {
      cell.setCellValue( ( (Number) lookup( whole.group( 1 ), scopes ) ).doubleValue() );
      return;
    }
    Matcher m = PLACEHOLDER.matcher( text );
    StringBuffer sb = new StringBuffer();
    while( m.find() ) {
      Object v = lookup( m.group( 1 ), scopes );
      m.appendReplacement( sb, Matcher.quoteReplacement( v == null ? "" : v.toString() ) );
    }
    m.appendTail( sb );
    cell.setCellValue( sb.toString() );
  }

  /** The value of a key (a.b reads b of the map at a), innermost scope first. */
  @SuppressWarnings( "rawtypes" )
  private static Object lookup( String key, List<Map> scopes ) {
    for( int i = scopes.size() - 1; i >= 0; i-- ) {
      Object value = scopes.get( i );
      for( String part : key.split( "\\." ) ) {
        value = value instanceof Map ? ( (Map) value ).get( part ) : null;
      }
      if( value != null ) {
        return value;
      }
    }
    return null;
  }

}
