// Stand-in for the host framework's iText PdfWriter: writes the formatted output as PDF.
package com.infodesire.v20.format.writer.itext;

import com.lowagie.text.DocumentException;

import java.io.OutputStream;

public class PdfWriter extends ITextWriter {

  public PdfWriter( OutputStream out ) {
    super( out );
  }

  protected void bind( com.lowagie.text.Document document ) throws DocumentException {
    com.lowagie.text.pdf.PdfWriter.getInstance( document, out );
  }

}
