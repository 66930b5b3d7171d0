// Stand-in for the host framework's iText RtfWriter: writes the formatted output as RTF.
package com.infodesire.v20.format.writer.itext;

import java.io.OutputStream;

public class RtfWriter extends ITextWriter {

  public RtfWriter( OutputStream out ) {
    super( out );
  }

  protected void bind( com.lowagie.text.Document document ) {
    com.lowagie.text.rtf.RtfWriter2.getInstance( document, out );
  }

}
