// Stand-in for the host framework's format Writer: takes formatted tokens (texts, tables, cells,
// images) and writes them out in one output format.
package com.infodesire.v20.format;

import com.infodesire.v20.format.token.Document;
import com.infodesire.v20.format.token.Image;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.token.Text;
import com.infodesire.v20.format.token.TokenStream;

public interface Writer {

  void write( Document document ) throws FormatterException;

  void write( Text text ) throws FormatterException;

  void write( Image image ) throws FormatterException;

  void write( Table table ) throws FormatterException;

  void write( SimpleCell cell ) throws FormatterException;

  void write( TokenStream tokens ) throws FormatterException;

  void close( Table table ) throws FormatterException;

  void close() throws FormatterException;

}
