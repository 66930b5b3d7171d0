// Part of the stand-in for the host framework's iText writers (PdfWriter, RtfWriter): puts the
// gathered texts, images and tables into an iText document.
package com.infodesire.v20.format.writer.itext;

import com.infodesire.v20.format.token.Image;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Text;
import com.infodesire.v20.format.writer.IOWriter;

import com.lowagie.text.Cell;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

abstract class ITextWriter extends IOWriter {

  ITextWriter( OutputStream out ) {
    super( out );
  }

  /** Ties the iText writer of the format to the document and the output stream. */
  protected abstract void bind( com.lowagie.text.Document document ) throws DocumentException;

  protected void render() throws IOException {
    com.lowagie.text.Document doc =
      new com.lowagie.text.Document( page.isLandscape() ? PageSize.A4.rotate() : PageSize.A4 );
    try {
      bind( doc );
      doc.open();
      float fontSize = page.getFontSize();
      for( Object item : items ) {
        if( item instanceof Text ) {
          Text t = (Text) item;
          doc.add( new Paragraph( t.getText(), font( t.getFontSize() > 0 ? t.getFontSize() : fontSize, t.isBold() ) ) );
        }
        else if( item instanceof SimpleCell ) {
          SimpleCell c = (SimpleCell) item;
          doc.add( new Paragraph( c.getText(), font( fontSize, c.isBold() ) ) );
        }
        else if( item instanceof Image ) {
          File f = new File( ( (Image) item ).getFilename() );
          if( f.isFile() ) doc.add( com.lowagie.text.Image.getInstance( f.getPath() ) );
        }
        else if( item instanceof TableBlock ) {
          TableBlock b = (TableBlock) item;
          if( b.rows.isEmpty() ) continue;
          int columns = b.table.getColumns();
          com.lowagie.text.Table table = new com.lowagie.text.Table( columns );
          table.setBorderWidth( b.table.getBorder() );
          table.setPadding( b.table.getCellpadding() );
          for( List<SimpleCell> row : b.rows ) {
            int used = 0;
            for( SimpleCell c : row ) {
              int span = Math.min( c.getColSpan(), columns - used );
              if( span <= 0 ) break;
              Cell cell = new Cell( new Phrase( c.getText(),
                font( c.getFontSize() > 0 ? c.getFontSize() : fontSize, c.isBold() ) ) );
              cell.setColspan( span );
              cell.setBorderWidth( c.getBorder() );
              if( c.getAlign() == SimpleCell.RIGHT || ( c.getAlign() == 0 && c.isNumber() ) )
                cell.setHorizontalAlignment( Element.ALIGN_RIGHT );
              else if( c.getAlign() == SimpleCell.CENTER ) cell.setHorizontalAlignment( Element.ALIGN_CENTER );
              table.addCell( cell );
              used += span;
            }
            // A short row is filled up, so the next row starts in the first column.
            for( ; used < columns; used++ ) table.addCell( new Cell( "" ) );
          }
          doc.add( table );
        }
      }
    }
    catch( DocumentException ex ) {
      throw new IOException( ex );
    }
    finally {
      if( doc.isOpen() ) doc.close();
    }
  }

  private static Font font( float size, boolean bold ) {
    return new Font( Font.HELVETICA, size, bold ? Font.BOLD : Font.NORMAL );
  }

}
