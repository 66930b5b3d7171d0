// Stand-in for the host framework's HSSFWriter: writes the formatted output as an Excel (XLS)
// workbook through Apache POI, one sheet row a table row or text.
package com.infodesire.v20.format.writer.poi;

import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Text;
import com.infodesire.v20.format.writer.IOWriter;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class HSSFWriter extends IOWriter {

  public HSSFWriter( OutputStream out ) {
    super( out );
  }

  protected void render() throws IOException {
    HSSFWorkbook workbook = new HSSFWorkbook();
    HSSFSheet sheet = workbook.createSheet();
    int r = 0;
    for( Object item : items ) {
      if( item instanceof Text ) sheet.createRow( r++ ).createCell( 0 ).setCellValue( ( (Text) item ).getText() );
      else if( item instanceof SimpleCell ) set( sheet.createRow( r++ ), 0, (SimpleCell) item );
      else if( item instanceof TableBlock ) {
        for( List<SimpleCell> cells : ( (TableBlock) item ).rows ) {
          HSSFRow row = sheet.createRow( r++ );
          int x = 0;
          for( SimpleCell c : cells ) {
            set( row, x, c );
            x += c.getColSpan();
          }
        }
      }
    }
    workbook.write( out );
    workbook.close();
  }

  private static void set( HSSFRow row, int x, SimpleCell c ) {
    if( c.isNumber() ) row.createCell( x ).setCellValue( c.getNumber().doubleValue() );
    else row.createCell( x ).setCellValue( c.getText() );
  }

}
