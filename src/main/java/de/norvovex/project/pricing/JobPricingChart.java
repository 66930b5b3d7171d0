/*
 * Builds a worksheet chart of a job's pricing history, with one row per begin date taken from the
 * salary periods and the full-cost periods, sorted together. evaluate first defines the columns
 * and gathers and sorts those dates. It then works out how many rows each period covers and writes
 * a date-range label for each row. Finally it writes netto and brutto cells, each spanning its
 * period's rows. format prints the job's display name in bold, a space, and then the "default"
 * worksheet.
 */
package de.norvovex.project.pricing;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.util.DoubleFormat;

import java.util.Calendar;

public class JobPricingChart extends AbstractProjectileChart {

  /**
   * The source of both period lists and of the job, whose planned end date closes the last row and
   * whose display name titles the output.
   */
  private JobPricing jobPricing;

  public JobPricingChart(
    Application application,
    JobPricing jobPricing )
    throws DatastoreException {
    super( application, "PricingInformationInternal" );
    this.jobPricing = jobPricing;
  }

  @Override
  public boolean evaluate(
    Document dummy,
    ChartResult resultCollector )
    throws DatastoreException {

    // 0. define columns
    int x = 0;
    // x gives the columns positions 0 to 4 in the order they are declared.
    addColumn( "default", x++, "Date", new TemplateBasedValueFormat() );
    addColumn( "default", x++, "Netto Cost", new DoubleFormat() );
    addColumn( "default", x++, "Netto Source", new TemplateBasedValueFormat() );
    addColumn( "default", x++, "Brutto Cost", new DoubleFormat() );
    addColumn( "default", x++, "Brutto Source", new TemplateBasedValueFormat() );

    // 1. get list of dates
    Collection dates = new ValueListImpl( application );
    for( int i = 0; i < jobPricing.getSalaryPeriodsSize(); i++ ) {
      PricingPeriod element = jobPricing.getSalaryPeriod( i );
      dates.add( new Value( element.getBeginDate() ), (byte) 2 );
    }
    for( int i = 0; i < jobPricing.getFullCostPeriodsSize(); i++ ) {
      PricingPeriod element = jobPricing.getFullCostPeriod( i );
      dates.add( new Value( element.getBeginDate() ), (byte) 2 );
    }
    // Sorting is needed because each date's index becomes its row, and the Date loop reads the
    // next entry as the end of the current row.
    dates.sort();

    // 2. generate rowspans

    // Netto Cost
    int[] rowCountNetto = new int[jobPricing.getSalaryPeriodsSize()];
    // Each period's span is the gap between its row and the row of the next period of the same
    // kind. The last period spans to the end of the list. For example, with 5 dates and salary
    // periods at rows 0 and 2, the counts are 2 and 3. These spans assume the periods come in
    // ascending begin order.
    int rowForLastElement = 0;
    for( int i = 0; i < jobPricing.getSalaryPeriodsSize(); i++ ) {
      PricingPeriod element = jobPricing.getSalaryPeriod( i );
      DateTime begin = element.getBeginDate();
      int rowForElement = dates.getIndex( new Value( begin ) );

      if( i == jobPricing.getSalaryPeriodsSize() - 1 )
        rowCountNetto[i] = dates.size() - rowForElement;

      // The previous period's span can only be set here, once the current period's row is known.
      if( i != 0 )
        rowCountNetto[i - 1] = rowForElement - rowForLastElement;

      rowForLastElement = rowForElement;

    }

    // Brutto Cost
    int[] rowCountBrutto = new int[jobPricing.getFullCostPeriodsSize()];
    // This is reset so the brutto spans do not start from the last netto row.
    rowForLastElement = 0;
    for( int i = 0; i < jobPricing.getFullCostPeriodsSize(); i++ ) {
      PricingPeriod element = jobPricing.getFullCostPeriod( i );
      DateTime begin = element.getBeginDate();
      int rowForElement = dates.getIndex( new Value( begin ) );

      if( i == jobPricing.getFullCostPeriodsSize() - 1 )
        rowCountBrutto[i] = dates.size() - rowForElement;

      if( i != 0 )
        rowCountBrutto[i - 1] = rowForElement - rowForLastElement;

      rowForLastElement = rowForElement;

    }

    // 3. draw stuff

    // Date
    for( int i = 0; i < dates.size(); i++ ) {
      String text = dates.get( i ).dateValue().getDateString();
      // Each row ends one day before the next row begins. A row starting on day 1 followed by one
      // starting on day 15 reads as day 1 to day 14. The last row instead ends on the job's
      // EndDatePlanning.
      if( i != dates.size() - 1 ) {
        DateTime otherDate = new DateTime( dates.get( i + 1 ).dateValue() );
        otherDate.add( Calendar.DAY_OF_MONTH, -1 );
        text += " - " + otherDate.getDateString();
      } else {
        text += " - " + jobPricing.getJob().dateTimeValue( "EndDatePlanning" ).getDateString();
      }
      // Rows are written 1-based, which is why the cell loops below add 1 to the index.
      setFieldValue( "Date", i + 1, text );
    }

    // Netto cost
    for( int i = 0; i < jobPricing.getSalaryPeriodsSize(); i++ ) {
      PricingPeriod element = jobPricing.getSalaryPeriod( i );
      DateTime begin = element.getBeginDate();
      // The period's begin date gives its first row, and its cells span rowCountNetto[i] rows from
      // there.
      int rowForElement = dates.getIndex( new Value( begin ) ) + 1;

      Cell cell = new Cell( element.getHourlyPrice() );
      cell.setRowSpan( rowCountNetto[i] );
      setFieldValue( "default", "Netto Cost", rowForElement, cell );

      cell = new Cell( application.getCaption( element.getSource().documentLinkValue(), true ) );
      cell.setRowSpan( rowCountNetto[i] );
      setFieldValue( "default", "Netto Source", rowForElement, cell );

      cell = new Cell( element.getTime() );
      cell.setRowSpan( rowCountNetto[i] );
      setFieldValue( "default", "Netto Time", rowForElement, cell );

      cell = new Cell( element.getTimeFactor() );
      cell.setRowSpan( rowCountNetto[i] );
      setFieldValue( "default", "Netto TimeFactor", rowForElement, cell );

    }

    // Brutto cost
    for( int i = 0; i < jobPricing.getFullCostPeriodsSize(); i++ ) {
      PricingPeriod element = jobPricing.getFullCostPeriod( i );
      DateTime begin = element.getBeginDate();
      int rowForElement = dates.getIndex( new Value( begin ) ) + 1;

      Cell cell = new Cell( element.getHourlyPrice() );
      cell.setRowSpan( rowCountBrutto[i] );
      setFieldValue( "default", "Brutto Cost", rowForElement, cell );

      cell = new Cell( application.getCaption( element.getSource().documentLinkValue(), true ) );
      cell.setRowSpan( rowCountBrutto[i] );
      setFieldValue( "default", "Brutto Source", rowForElement, cell );

      cell = new Cell( element.getTime() );
      cell.setRowSpan( rowCountBrutto[i] );
      setFieldValue( "default", "Brutto Time", rowForElement, cell );

      cell = new Cell( element.getTimeFactor() );
      cell.setRowSpan( rowCountBrutto[i] );
      setFieldValue( "default", "Brutto TimeFactor", rowForElement, cell );

    }

    generateColumnHeaders();
    return true;

  }

  @Override
  public void format( DocumentWriter output ) {
    Text title = new Text( jobPricing.getJob().getDisplayName() );
    title.setBold( true );
    output.add( title );
    output.add( new DocumentWriter.Space() );
    // This renders the "default" worksheet that evaluate filled.
    ChartUtils.addWorksheet( this, output, null, "default" );
  }

  @Override
  public void registerChart() {
    ChartRegistry.registerChart( "???", "???", getClass() );
  }

}
