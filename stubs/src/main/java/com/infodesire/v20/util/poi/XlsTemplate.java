// Stand-in for the host framework's XlsTemplate: an Excel (.xls) workbook whose text cells hold
// placeholders ${Key}; merge writes a copy with the values of a map filled in (a cell that is only
// one placeholder of a number becomes a number cell; unknown keys become empty).
package com.infodesire.v20.util.poi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class XlsTemplate {

  private static final Pattern PLACEHOLDER = Pattern.compile( "\\$\\{([^}]*)\\}" );

  private final HSSFWorkbook workbook;

  private XlsTemplate( HSSFWorkbook workbook ) {
    this.workbook = workbook;
  }

  public static XlsTemplate load( InputStream in ) throws IOException {
    return new XlsTemplate( new HSSFWorkbook( in ) );
  }

  @SuppressWarnings( "rawtypes" )
  public void merge( Map context, OutputStream out ) throws IOException {
    for( int s = 0; s < workbook.getNumberOfSheets(); s++ ) {
      Sheet sheet = workbook.getSheetAt( s );
      for( Row row : sheet ) {
        for( Cell cell : row ) {
          if( cell.getCellType() != CellType.STRING ) {
            continue;
          }
          String text = cell.getStringCellValue();
          Matcher whole = PLACEHOLDER.matcher( text );
          if( whole.matches() && context.get( whole.group( 1 ) ) instanceof Number ) {
            cell.setCellValue( ( (Number) context.get( whole.group( 1 ) ) ).doubleValue() );
            continue;
          }
          Matcher m = PLACEHOLDER.matcher( text );
          StringBuffer sb = new StringBuffer();
          boolean any = false;
          while( m.find() ) {
            Object v = context.get( m.group( 1 ) );
            m.appendReplacement( sb, Matcher.quoteReplacement( v == null ? "" : v.toString() ) );
            any = true;
          }
          if( any ) {
            m.appendTail( sb );
            cell.setCellValue( sb.toString() );
          }
        }
      }
    }
    workbook.write( out );
  }

}
