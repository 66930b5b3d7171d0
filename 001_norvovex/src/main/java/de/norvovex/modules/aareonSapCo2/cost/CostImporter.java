/*
 * Reads semicolon-separated SAP cost lines into CostRecord objects and then stores each record as
 * a DirectCost entity. parseLine turns one line into one record. doImport then resolves the
 * record's cost type, currency, project and employee through finder entities made once per call.
 * Values that cannot be resolved fall back to defaults from the shared AareonSapCo2Config, or are
 * left unset with a logged warning. A record that fails validation or saving is logged and
 * skipped, so the remaining records are still imported.
 */
package de.norvovex.modules.aareonSapCo2.cost;

import com.infodesire.v20.datastore.DuplicateKeyException;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DataTokenizer;

import de.norvovex.modules.aareonSapCo2.AareonSapCo2Config;
import de.norvovex.modules.aareonSapCo2.AbstractImporter;
import de.norvovex.modules.aareonSapCo2.ImportRecord;
import de.norvovex.pmkernel.Cost;
import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.DirectCost;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Project;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Import logic for costs from SAP.
 *
 */
public class CostImporter extends AbstractImporter {


  /**
   * Fixed-width amount with ten integer and two fraction digits; a trailing minus marks a negative
   * value, so "0000000123.45-" parses to -123.45.
   */
  private static final DecimalFormat amountFormat =
    new DecimalFormat( "0000000000.00;0000000000.00-" );

  static {

    // Forces '.' as the decimal separator whatever the default locale is, so the same amount text
    // parses the same way on every machine.
    DecimalFormatSymbols symbols = amountFormat.getDecimalFormatSymbols();
    symbols.setDecimalSeparator( '.' );
    amountFormat.setDecimalFormatSymbols( symbols );

  }


  public CostImporter( AareonSapCo2Config config ) {
    super( config );
  }


  /**
   * Parse a records line.
   * @param line the line
   * @return the record
   * @exception ParseException if the line cannot be parsed
   */
  protected ImportRecord parseLine( String line ) throws ParseException {

    // A line must split into exactly nine fields; any other count is recorded as an import error
    // before the ParseException is thrown.
    DataTokenizer tokenizer = new DataTokenizer( line, ";" );
    if ( tokenizer.countTokens() != 9 ) {
      addImportError( line );
      throw new ParseException( "Cannot parse line '"
        + line + "' for process import. Error: line does not contain 9" + " ;-separated words", 0 );
    }

    // Fields are read in fixed order: date, receipt id, project id, SAP order number, cost type,
    // short text, currency, amount, personal number.
    CostRecord record = new CostRecord();
    record.setDate( dateFormat.parse( tokenizer.nextToken().trim() ) );
    record.setReceiptId( tokenizer.nextToken().trim() );
    record.setProjectId( tokenizer.nextToken().trim() );
    record.setSapOrderNumber( tokenizer.nextToken().trim() );
    record.setCostType( tokenizer.nextToken().trim() );
    record.setShortText( tokenizer.nextToken().trim() );
    record.setCurrency( tokenizer.nextToken().trim() );
    String amountStr = tokenizer.nextToken().trim();
    // A bad date or amount raises a ParseException here, but unlike a wrong field count it is not
    // passed to addImportError.
    record.setAmount( amountFormat.parse( amountStr ).doubleValue() );
    record.setPersonalNumber( tokenizer.nextToken().trim() );

    return record;
  }


  /**
   * Expects every element of records to be a CostRecord, as produced by parseLine.
   */
  protected void doImport( List records, File srcFile ) {

    // The finders are created once and reused for every record; only the DirectCost is created
    // fresh each time.
    Cost costFinder = (Cost) entityFactory.create( EntityType.COST );
    Currency currencyFinder = (Currency) entityFactory.create( EntityType.CURRENCY );
    Project projectFinder = (Project) entityFactory.create( EntityType.PROJECT );
    Employee employeeFinder = (Employee) entityFactory.create( EntityType.EMPLOYEE );

    for ( Iterator iter = records.iterator(); iter.hasNext(); ) {

      CostRecord record = (CostRecord) iter.next();

      DirectCost dc = (DirectCost) entityFactory.create( EntityType.DIRECT_COST );

      // assign cost. If not found, use default.
      Cost cost = (Cost) costFinder.find( record.getCostType() );
      // An unknown cost type does not drop the record; it falls back to the configured default
      // cost.
      if ( cost == null ) {
        cost = config.getDefaultCost();
        getLogger().warn( "No cost found for: '"
            + record.getCostType() + "', using default cost." );
      }
      dc.setCost( cost );

      // assign currency. If not found, use default.
      Currency currency = currencyFinder.findByPrintConstant( record.getCurrency() );
      if ( currency == null ) {
        currency = config.getDefaultCurrency();
        getLogger().warn( "No currency found for: '"
            + record.getCurrency() + "', using default currency." );
      }
      dc.setCurrency( currency );

      // A blank or missing receipt id leaves the factory-assigned id in place. A given receipt id
      // becomes the entity id, which is what makes a repeated receipt hit the duplicate-key branch
      // below.
      if ( record.getReceiptId() != null && record.getReceiptId().trim().length() > 0 )
          dc.setId( record.getReceiptId() );

      // assign valueAddedTax
      dc.setValueAddedTax( config.getDefaultTax() );

      // assign amount
      dc.setAmount( record.getAmount() );

      // assign description
      dc.setDescription( record.getShortText() );

      // assign date
      dc.setDate( record.getDate() );

      // identify project
      Project project = (Project) projectFinder.find( record.getProjectId() );
      // A missing project only logs a warning; the cost is still saved, just with no project set.
      if ( project == null ) {
        getLogger().warn( "Cannot assign project (Projekt) to direct cost, reason: No project found for id '"
            + record.getProjectId() + "'" );
      }
      else {
        dc.setProject( project );
      }

      // The default employee is set first and is replaced below only when the personal number
      // matches exactly one employee.
      dc.setEmployee( config.getDefaultEmployee() );

      // assign employee if personal number is given
      if ( record.getPersonalNumber() != null
           && record.getPersonalNumber().trim().length() > 0 ) {
        Employee employee = null;
        Set employees = employeeFinder.findByPersonalNumber( record.getPersonalNumber() );

        // if no employees can be found, then maybe the stored number is written without leading zeros
        // which means we have to convert the (probably) numeric personal number into an
        // integer and back again into a string. Such as '00000004' means user 4 instead of '4'
        if ( employees.size() == 0 ) {
          try {
            // Runs only after the literal lookup found nothing.
            int asInt = Integer.parseInt( record.getPersonalNumber() );
            employees = employeeFinder.findByPersonalNumber( String.valueOf( asInt ) );
          }
          catch ( Exception ex ) {
            // non-numeric personal number? ignore.
          }
        }

        // Only a unique match is used; no match and several matches both keep the default
        // employee.
        if ( employees.size() == 1 ) {
          employee = (Employee) employees.iterator().next();
        }
        else {
          if ( employees.size() == 0 ) {
            getLogger().error( "No employee found for personal number: '"
                + record.getPersonalNumber() + "'" );
          }
          // Inside this branch a non-zero size can only mean two or more matches.
          if ( employees.size() > 0 ) {
            getLogger().error( "More than one found for personal number: '"
                + record.getPersonalNumber() + "'" );
          }
        }

        if ( employee != null )
          dc.setEmployee( employee );
      }

      // Validation comes before saving, so an invalid entity is never stored. Either failure is
      // logged, and the loop goes on with the next record.
      try {
        dc.checkValid();
        dc.save();
        getLogger().debug( "Successfully imported: " + dc );
      }
      catch ( DuplicateKeyException ex ) {
        getLogger().warn( "Reject duplicate receipt id: " + dc.getId() + " (Belegnummer)" );
      }
      catch ( BaseException ex ) {
        getLogger().error( "Error importing cost while saving DirectCost", ex );
      }
    }
  }


  /**
   * Returns the configured cost-file prefix from the shared config.
   */
  public String getFilePrefix() {
    return config.getCostFilePrefix();
  }

}
