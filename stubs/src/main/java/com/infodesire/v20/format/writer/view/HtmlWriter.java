// Stand-in for the host framework's HtmlWriter: writes the formatted output as an HTML page.
package com.infodesire.v20.format.writer.view;

import com.infodesire.v20.format.token.Image;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Text;
import com.infodesire.v20.format.writer.IOWriter;
import com.infodesire.v20.gui.cgi.ServletApplication;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class HtmlWriter extends IOWriter {

  private ServletApplication servletApplication;

  public HtmlWriter( OutputStream out ) {
    super( out );
  }

  public void setServletApplication( ServletApplication servletApplication ) {
    this.servletApplication = servletApplication;
  }

  protected void render() throws IOException {
    PrintWriter w = new PrintWriter( new OutputStreamWriter( out, StandardCharsets.UTF_8 ) );
    w.println( "<html><head><meta charset=\"UTF-8\"></head>" );
    w.println( "<body style=\"font-size:" + page.getFontSize() + "pt\">" );
    for( Object item : items ) {
      if( item instanceof Text ) {
        Text t = (Text) item;
        w.print( style( escape( t.getText() ), t.isBold(), t.getFontSize() ) );
        if( t.isLine() ) w.println( "<br>" );
      }
      else if( item instanceof Image ) {
        // Images are written beside the page, so they are referred to by file name.
        w.println( "<img src=\"" + new File( ( (Image) item ).getFilename() ).getName() + "\"><br>" );
      }
      else if( item instanceof SimpleCell ) {
        SimpleCell c = (SimpleCell) item;
        w.println( style( escape( c.getText() ), c.isBold(), c.getFontSize() ) + "<br>" );
      }
      else if( item instanceof TableBlock ) {
        TableBlock b = (TableBlock) item;
        w.println( "<table border=\"" + b.table.getBorder() + "\" cellspacing=\""
          + b.table.getCellspacing() + "\" cellpadding=\"" + b.table.getCellpadding() + "\">" );
        for( List<SimpleCell> row : b.rows ) {
          w.print( "<tr>" );
          for( SimpleCell c : row ) {
            w.print( "<td" );
            if( c.getColSpan() > 1 ) w.print( " colspan=\"" + c.getColSpan() + "\"" );
            byte align = c.getAlign();
            if( align == SimpleCell.RIGHT || ( align == 0 && c.isNumber() ) ) w.print( " align=\"right\"" );
            else if( align == SimpleCell.CENTER ) w.print( " align=\"center\"" );
            w.print( ">" + style( escape( c.getText() ), c.isBold(), c.getFontSize() ) + "</td>" );
          }
          w.println( "</tr>" );
        }
        w.println( "</table>" );
      }
    }
    w.println( "</body></html>" );
    w.flush();
  }

  private static String style( String text, boolean bold, float size ) {
    if( size > 0 ) text = "<span style=\"font-size:" + size + "pt\">" + text + "</span>";
    return bold ? "<b>" + text + "</b>" : text;
  }

  static String escape( String s ) {
    return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
  }

}
