// Stand-in for the host framework's TokenStream: the tokens of a formatted output (texts, tables,
// cells, images) in the order they were written; a writer replays them.
package com.infodesire.v20.format.token;

import com.infodesire.v20.format.Block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TokenStream implements Block {

  /** The token that marks the end of a table. */
  public static final class TableEnd {
    private final Table table;

    TableEnd( Table table ) {
      this.table = table;
    }

    public Table getTable() {
      return table;
    }
  }

  private final List<Object> tokens = new ArrayList<Object>();

  public void write( Document document ) {
    tokens.add( document );
  }

  public void write( Text text ) {
    tokens.add( text );
  }

  public void write( Image image ) {
    tokens.add( image );
  }

  public void write( Table table ) {
    tokens.add( table );
  }

  public void write( SimpleCell cell ) {
    tokens.add( cell );
  }

  public void close( Table table ) {
    tokens.add( new TableEnd( table ) );
  }

  /** Appends the tokens of this stream to the given one. */
  public void flush( TokenStream target ) {
    if( target != this ) target.tokens.addAll( tokens );
  }

  public TokenStream evaluate( Object context ) {
    return this;
  }

  /** The tokens: Document, Text, Image, Table, SimpleCell and TableEnd objects. */
  public List<Object> getTokens() {
    return Collections.unmodifiableList( tokens );
  }

  public boolean isEmpty() {
    return tokens.isEmpty();
  }

}
