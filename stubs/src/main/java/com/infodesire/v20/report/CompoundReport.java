// Stand-in for the host framework's CompoundReport: several reports written one after the other
// into one file (in the output format of the first), under a common title, header and footer.
package com.infodesire.v20.report;

import com.infodesire.v20.format.token.Text;
import com.infodesire.v20.format.writer.IOWriter;

import java.util.ArrayList;
import java.util.List;

public class CompoundReport extends Report {

  private final List<FormatingReport> parts = new ArrayList<FormatingReport>();

  public CompoundReport( String title ) {
    super( null, null, null, OutputFormat.DEFAULT, null, null );
    setTitle( title );
  }

  /** Adds a report; newPage: it starts on a new page (a blank line in the stand-in). */
  public void add( FormatingReport report, boolean newPage ) {
    if( parts.isEmpty() ) format = report.getFormat();
    parts.add( report );
  }

  protected void write( IOWriter writer ) {
    writeHead( writer, true );
    for( FormatingReport part : parts ) {
      part.writeHead( writer, part.getTitle() != null && !part.getTitle().equals( getTitle() ) );
      part.writeTable( writer );
      part.writeFoot( writer );
      writer.write( Text.line( "" ) );
    }
    writeFoot( writer );
  }

}
