// Stand-in for the host framework's DocumentWriter: collects what a chart's format() puts out
// (texts, images, spaces, page breaks, worksheets) and writes it as one HTML page.
package com.infodesire.v20.chart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DocumentWriter {

  /** Vertical space between two parts of the output. */
  public static class Space {
  }

  /** A page break (when printed). */
  public static class PageBreak {
  }

  /** A piece of ready HTML (e.g. a worksheet table). */
  static class Html {
    final String html;

    Html( String html ) {
      this.html = html;
    }
  }

  private final List<Object> items = new ArrayList<Object>();

  /**
   * Adds an output element: a text or image of the HTML toolkit, a Space, a PageBreak, or a
   * spreadsheet (its selected worksheet, as it is now).
   */
  public void add( Object element ) {
    if( element instanceof SpreadSheet ) {
      SpreadSheet sheet = (SpreadSheet) element;
      addWorksheet( sheet, sheet.getSelectedWorksheet(), null );
    }
    else items.add( element );
  }

  /** Adds a worksheet of the sheet as an HTML table, with a caption above it if one is given. */
  void addWorksheet( SpreadSheet sheet, String worksheet, String caption ) {
    String selected = sheet.getSelectedWorksheet();
    sheet.selectWorksheet( worksheet );
    StringWriter html = new StringWriter();
    PrintWriter w = new PrintWriter( html );
    if( caption != null ) w.println( "<h3>" + caption + "</h3>" );
    sheet.createHTML( w );
    w.flush();
    sheet.selectWorksheet( selected );
    items.add( new Html( html.toString() ) );
  }

  void addHtml( String html ) {
    items.add( new Html( html ) );
  }

  /** Writes the collected output as an HTML page. */
  public void write( File file ) throws IOException {
    if( file.getParentFile() != null ) file.getParentFile().mkdirs();
    PrintWriter w = new PrintWriter( new OutputStreamWriter( new FileOutputStream( file ), StandardCharsets.UTF_8 ) );
    try {
      w.println( "<html><head><meta charset=\"UTF-8\"></head><body>" );
      for( Object item : items ) {
        if( item instanceof Html ) w.println( ( (Html) item ).html );
        else if( item instanceof Space ) w.println( "<br>" );
        else if( item instanceof PageBreak ) w.println( "<div style=\"page-break-after:always\"></div>" );
        else if( item instanceof com.infodesire.v20.gui.cgi.html.Text ) {
          com.infodesire.v20.gui.cgi.html.Text t = (com.infodesire.v20.gui.cgi.html.Text) item;
          String text = t.getText() == null ? "" : t.getText();
          if( t.getSize() != 0 ) text = "<font size=\"" + ( t.getSize() > 0 ? "+" : "" ) + t.getSize() + "\">" + text + "</font>";
          w.println( t.isBold() ? "<b>" + text + "</b>" : text );
        }
        else if( item instanceof com.infodesire.v20.gui.cgi.html.Image ) {
          // Images are written beside the page, so they are referred to by file name.
          w.println( "<img src=\"" + new File( ( (com.infodesire.v20.gui.cgi.html.Image) item ).getFileName() ).getName() + "\">" );
        }
        else if( item != null ) w.println( item.toString() );
      }
      w.println( "</body></html>" );
    }
    finally {
      w.close();
    }
  }

}
