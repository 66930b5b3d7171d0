// Stand-in for the host framework's SpreadSheet: named worksheets of cells, as the chart code fills
// them, written out as an HTML table, into a token stream or into an iText document.
package com.infodesire.v20.chart;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.token.TokenStream;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SpreadSheet {

  /** One worksheet: cells by row and column, and its display properties (e.g. BORDER). */
  static class Worksheet {
    final String name;
    final TreeMap<Integer, TreeMap<Integer, Cell>> rows = new TreeMap<Integer, TreeMap<Integer, Cell>>();
    final Map<String, String> properties = new LinkedHashMap<String, String>();
    int maxX = -1;
    int maxY = -1;

    Worksheet( String name ) {
      this.name = name;
    }
  }

  private final Map<String, Worksheet> worksheets = new LinkedHashMap<String, Worksheet>();
  private Worksheet current;

  public SpreadSheet() {
    selectWorksheet( "default" );
  }

  public SpreadSheet( Application application ) {
    this();
  }

  /** Adds a worksheet (if new) and selects it. */
  public void createWorksheet( String name ) {
    selectWorksheet( name );
  }

  /** Selects the worksheet; a name not known yet starts a new, empty one. */
  public void selectWorksheet( String name ) {
    current = worksheet( name );
  }

  public String getSelectedWorksheet() {
    return current.name;
  }

  public boolean hasWorksheet( String name ) {
    return worksheets.containsKey( name );
  }

  /** The index of the first row and column: 0. */
  public int getBase() {
    return 0;
  }

  /** The cells of a row of the selected worksheet. */
  public Selection selectRow( int y ) {
    return new Selection( new Range( new Address( current.name, 0, y, false ),
                                     new Address( current.name, Math.max( 0, current.maxX ), y, false ) ) );
  }

  /** The cells of a column of the selected worksheet. */
  public Selection selectColumn( int x ) {
    return new Selection( new Range( new Address( current.name, x, 0, false ),
                                     new Address( current.name, x, Math.max( 0, current.maxY ), false ) ) );
  }

  public int getWorksheetCount() {
    return worksheets.size();
  }

  public String getWorksheetName( int index ) {
    return new ArrayList<String>( worksheets.keySet() ).get( index );
  }

  public void setWorksheetProperty( String name, String value ) {
    current.properties.put( name.toUpperCase(), value );
  }

  public String getWorksheetProperty( String name ) {
    return current.properties.get( name.toUpperCase() );
  }

  /**
   * The cell at the place. A cell's COLSPAN is a width the layout gives it: it spans the empty
   * cells that follow it in its row, as far as the sheet goes, and no filled one.
   */
  public Cell get( int x, int y ) {
    Cell c = get( current, x, y );
    if( c == null || c.getProperty( "COLSPAN" ) == null ) return c;
    int span = 1;
    while( span < span( c.getProperty( "COLSPAN" ) ) && x + span <= current.maxX && get( current, x + span, y ) == null ) span++;
    if( span == span( c.getProperty( "COLSPAN" ) ) ) return c;
    c = new Cell( c );
    c.setColSpan( span );
    return c;
  }

  public Cell get( String worksheet, int x, int y ) {
    Worksheet w = worksheets.get( worksheet );
    return w == null ? null : get( w, x, y );
  }

  public void set( int x, int y, Cell cell ) {
    set( current, x, y, cell );
  }

  public void set( String worksheet, int x, int y, Cell cell ) {
    set( worksheet( worksheet ), x, y, cell );
  }

  /** Highest column index holding a cell in the selected worksheet, -1 when it is empty. */
  public int getMaxX() {
    return current.maxX;
  }

  /** Highest row index holding a cell in the selected worksheet; 0 when it is empty (row 0 is the header row). */
  public int getMaxY() {
    return Math.max( 0, current.maxY );
  }

  /** Copies the cells of a range (left, top, right, bottom) of one worksheet to another. */
  public void copy( String source, int left, int top, int right, int bottom,
                    String destination, int column, int row ) {
    Worksheet from = worksheet( source );
    Worksheet to = worksheet( destination );
    for( int y = top; y <= bottom; y++ ) {
      for( int x = left; x <= right; x++ ) {
        Cell c = get( from, x, y );
        if( c != null ) set( to, column + x - left, row + y - top, new Cell( c ) );
      }
    }
  }

  /** The text of a cell as it is shown, "" for an empty cell. */
  public String getFormatted( int x, int y ) {
    Cell c = get( x, y );
    return c == null ? "" : c.getString();
  }

  public void beginHTML( PrintWriter writer ) {
    writer.println( "<html><head><meta charset=\"UTF-8\"></head><body>" );
  }

  public void endHTML( PrintWriter writer ) {
    writer.println( "</body></html>" );
    writer.flush();
  }

  /** Writes the selected worksheet as an HTML table. */
  public void createHTML( PrintWriter writer ) {
    String border = current.properties.get( "BORDER" );
    writer.println( "<table" + ( border != null ? " border=\"" + border + "\"" : "" ) + ">" );
    for( int y = 0; y <= current.maxY; y++ ) {
      writer.print( "<tr>" );
      for( int x = 0; x <= current.maxX; x++ ) {
        Cell c = get( x, y );
        if( c == null ) {
          writer.print( "<td></td>" );
          continue;
        }
        c.computeProperties();
        StringBuilder td = new StringBuilder( "<td" );
        attribute( td, "align", c.getProperty( "ALIGN" ) );
        attribute( td, "bgcolor", c.getProperty( "BGCOLOR" ) );
        attribute( td, "colspan", c.getProperty( "COLSPAN" ) );
        attribute( td, "rowspan", c.getProperty( "ROWSPAN" ) );
        String text = c.getString();
        String style = c.getProperty( "FONT.STYLE" );
        if( "BOLD".equalsIgnoreCase( style ) ) text = "<b>" + text + "</b>";
        else if( "ITALIC".equalsIgnoreCase( style ) ) text = "<i>" + text + "</i>";
        td.append( '>' ).append( text ).append( "</td>" );
        writer.print( td );
        x += span( c.getProperty( "COLSPAN" ) ) - 1;
      }
      writer.println( "</tr>" );
    }
    writer.println( "</table>" );
    writer.flush();
  }

  /** Writes the selected worksheet into the token stream as a table. */
  public void format( Application application, TokenStream stream ) {
    Table table = new Table( current.maxX + 1 );
    stream.write( table );
    for( int y = 0; y <= current.maxY; y++ ) {
      for( int x = 0; x <= current.maxX; x++ ) {
        Cell c = get( x, y );
        SimpleCell cell = new SimpleCell( c == null ? "" : c.getString() );
        if( c != null && c.getProperty( "COLSPAN" ) != null ) {
          cell.setColSpan( span( c.getProperty( "COLSPAN" ) ) );
          x += span( c.getProperty( "COLSPAN" ) ) - 1;
        }
        stream.write( cell );
      }
    }
    stream.close( table );
  }

  /** Adds the selected worksheet as a table to an iText (PDF or RTF) document. */
  public void addToRTF_PDF( com.lowagie.text.Document document, int fontSize, boolean setHeader ) {
    int columns = Math.max( 1, current.maxX + 1 );
    try {
      com.lowagie.text.Table table = new com.lowagie.text.Table( columns );
      com.lowagie.text.Font font = new com.lowagie.text.Font( com.lowagie.text.Font.HELVETICA, fontSize );
      for( int y = 0; y <= current.maxY; y++ ) {
        for( int x = 0; x <= current.maxX; x++ ) {
          Cell c = get( x, y );
          com.lowagie.text.Cell cell = new com.lowagie.text.Cell(
            new com.lowagie.text.Phrase( c == null ? "" : c.getString(), font ) );
          if( c != null && c.getProperty( "COLSPAN" ) != null ) {
            int span = Math.min( span( c.getProperty( "COLSPAN" ) ), columns - x );
            cell.setColspan( span );
            x += span - 1;
          }
          if( setHeader && y == 0 ) cell.setHeader( true );
          table.addCell( cell );
        }
        if( setHeader && y == 0 ) table.endHeaders();
      }
      document.add( table );
    }
    catch( com.lowagie.text.DocumentException ex ) {
      throw new IllegalStateException( ex );
    }
  }

  // --- helpers

  private Worksheet worksheet( String name ) {
    Worksheet w = worksheets.get( name );
    if( w == null ) {
      w = new Worksheet( name );
      worksheets.put( name, w );
    }
    return w;
  }

  private static Cell get( Worksheet w, int x, int y ) {
    TreeMap<Integer, Cell> row = w.rows.get( y );
    return row == null ? null : row.get( x );
  }

  private static void set( Worksheet w, int x, int y, Cell cell ) {
    if( x < 0 || y < 0 ) return;
    TreeMap<Integer, Cell> row = w.rows.get( y );
    if( row == null ) {
      row = new TreeMap<Integer, Cell>();
      w.rows.put( y, row );
    }
    if( cell == null ) row.remove( x );
    else row.put( x, cell );
    w.maxX = Math.max( w.maxX, x );
    w.maxY = Math.max( w.maxY, y );
  }

  private static void attribute( StringBuilder b, String name, String value ) {
    if( value != null ) b.append( ' ' ).append( name ).append( "=\"" ).append( value ).append( '"' );
  }

  private static int span( String value ) {
    try {
      return Math.max( 1, Integer.parseInt( value.trim() ) );
    }
    catch( RuntimeException ex ) {
      return 1;
    }
  }


}
