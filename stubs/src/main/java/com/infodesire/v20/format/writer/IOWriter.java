// Stand-in for the host framework's IOWriter: a format Writer onto an output stream. It gathers
// the texts, images and tables written to it and, on close, each subclass writes them out in its
// format (HTML, CSV, XLS, PDF, RTF).
package com.infodesire.v20.format.writer;

import com.infodesire.v20.format.FormatterException;
import com.infodesire.v20.format.Writer;
import com.infodesire.v20.format.token.Document;
import com.infodesire.v20.format.token.Image;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.token.Text;
import com.infodesire.v20.format.token.TokenStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public abstract class IOWriter implements Writer {

  /** A table with the rows its cells filled. */
  protected static class TableBlock {
    public final Table table;
    public final List<List<SimpleCell>> rows = new ArrayList<List<SimpleCell>>();
    private int used;

    TableBlock( Table table ) {
      this.table = table;
    }

    void add( SimpleCell cell ) {
      if( rows.isEmpty() || used >= table.getColumns() ) {
        rows.add( new ArrayList<SimpleCell>() );
        used = 0;
      }
      rows.get( rows.size() - 1 ).add( cell );
      used += cell.getColSpan();
    }
  }

  protected final OutputStream out;
  /** Page settings; the default until a Document token is written. */
  protected Document page = new Document();
  /** What was written, in order: Text, Image, SimpleCell (outside a table) and TableBlock. */
  protected final List<Object> items = new ArrayList<Object>();
  private final Deque<TableBlock> open = new ArrayDeque<TableBlock>();
  private boolean closed;

  protected IOWriter( OutputStream out ) {
    this.out = out;
  }

  public void write( Document document ) {
    this.page = document;
  }

  public void write( Text text ) {
    if( open.isEmpty() ) items.add( text );
    else open.peek().add( new SimpleCell( text.getText() ) );
  }

  public void write( Image image ) {
    items.add( image );
  }

  public void write( Table table ) {
    TableBlock block = new TableBlock( table );
    items.add( block );
    open.push( block );
  }

  public void write( SimpleCell cell ) {
    if( open.isEmpty() ) items.add( cell );
    else open.peek().add( cell );
  }

  public void close( Table table ) {
    while( !open.isEmpty() ) {
      if( open.pop().table == table ) break;
    }
  }

  /** Writes all tokens of the stream. */
  public void write( TokenStream tokens ) {
    for( Object token : tokens.getTokens() ) {
      if( token instanceof Document ) write( (Document) token );
      else if( token instanceof Text ) write( (Text) token );
      else if( token instanceof Image ) write( (Image) token );
      else if( token instanceof Table ) write( (Table) token );
      else if( token instanceof SimpleCell ) write( (SimpleCell) token );
      else if( token instanceof TokenStream.TableEnd ) close( ( (TokenStream.TableEnd) token ).getTable() );
    }
  }

  /** Writes everything out in the writer's format; later calls do nothing. */
  public void close() throws FormatterException {
    if( closed ) return;
    closed = true;
    open.clear();
    try {
      render();
      out.flush();
    }
    catch( IOException ex ) {
      throw new FormatterException( ex );
    }
  }

  protected abstract void render() throws IOException;

}
