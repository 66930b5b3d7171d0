// Stand-in for the host framework's FormatingReport: a report written as a table, one row a
// document and one column a visible column of the definition, with a totals row when the
// definition asks for it (the sums of the numeric columns with an aggregate).
package com.infodesire.v20.report;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.writer.IOWriter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FormatingReport extends Report {

  public FormatingReport( Application application, ReportDefinition definition, CollectionDocument data,
                          OutputFormat format, String urlBase, Document parameters ) {
    super( application, definition, data, format, urlBase, parameters );
  }

  protected void write( IOWriter writer ) {
    writeHead( writer, true );
    writeTable( writer );
    writeFoot( writer );
  }

  /** The table of the rows. */
  void writeTable( IOWriter writer ) {
    List<ReportColumn> columns = new ArrayList<ReportColumn>();
    for( ReportColumn c : definition.getColumns() ) {
      if( c.isVisible() ) columns.add( c );
    }
    if( columns.isEmpty() ) return;
    Table table = new Table( columns.size() );
    table.setBorder( 1 );
    writer.write( table );
    for( ReportColumn c : columns ) {
      SimpleCell cell = new SimpleCell( c.getCaption() != null ? c.getCaption() : c.getFieldName() );
      cell.setBold( true );
      writer.write( cell );
    }
    double[] sums = new double[ columns.size() ];
    boolean[] numeric = new boolean[ columns.size() ];
    for( Document row : rows() ) {
      for( int i = 0; i < columns.size(); i++ ) {
        Object v = ReportData.value( row, columns.get( i ).getFieldName() );
        if( v instanceof Double && columns.get( i ).getAggregate() != 0 ) {
          numeric[ i ] = true;
          sums[ i ] += ( (Double) v ).doubleValue();
        }
        if( !definition.getSumsOnly() ) writer.write( cell( columns.get( i ), v ) );
      }
    }
    if( definition.getShowTotals() || definition.getSumsOnly() ) {
      for( int i = 0; i < columns.size(); i++ ) {
        SimpleCell cell = numeric[ i ] ? cell( columns.get( i ), Double.valueOf( sums[ i ] ) ) : new SimpleCell( "" );
        cell.setBold( true );
        writer.write( cell );
      }
    }
    writer.close( table );
  }

  private static SimpleCell cell( ReportColumn column, Object value ) {
    if( !( value instanceof Double ) ) return new SimpleCell( String.valueOf( value ) );
    SimpleCell cell = new SimpleCell( ( (Double) value ).doubleValue() );
    cell.setNumberFormat( new DecimalFormat( column.getNumberFormat() != null ? column.getNumberFormat() : "0.##" ) );
    return cell;
  }

}
