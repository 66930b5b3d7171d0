// Stand-in for the host framework's CsvWriter: writes the formatted output as CSV (";"-separated),
// one line a table row or text.
package com.infodesire.v20.format.writer.view;

import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Text;
import com.infodesire.v20.format.writer.IOWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class CsvWriter extends IOWriter {

  public CsvWriter( OutputStream out ) {
    super( out );
  }

  protected void render() throws IOException {
    PrintWriter w = new PrintWriter( new OutputStreamWriter( out, StandardCharsets.UTF_8 ) );
    for( Object item : items ) {
      if( item instanceof Text ) w.println( quote( ( (Text) item ).getText() ) );
      else if( item instanceof SimpleCell ) w.println( quote( ( (SimpleCell) item ).getText() ) );
      else if( item instanceof TableBlock ) {
        for( List<SimpleCell> row : ( (TableBlock) item ).rows ) {
          StringBuilder line = new StringBuilder();
          for( SimpleCell c : row ) {
            if( line.length() > 0 || c != row.get( 0 ) ) line.append( ';' );
            line.append( quote( c.getText() ) );
            for( int i = 1; i < c.getColSpan(); i++ ) line.append( ';' );
          }
          w.println( line );
        }
      }
    }
    w.flush();
  }

  static String quote( String s ) {
    if( s.indexOf( ';' ) < 0 && s.indexOf( '"' ) < 0 && s.indexOf( '\n' ) < 0 ) return s;
    return '"' + s.replace( "\"", "\"\"" ) + '"';
  }

}
