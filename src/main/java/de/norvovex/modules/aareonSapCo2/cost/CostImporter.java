/*
 * Parses semicolon-separated cost lines into CostRecord objects and turns each record into a saved
 * DirectCost entity. parseLine validates and converts one line. doImport then takes the parsed
 * list and resolves each record's cost type, currency, project and employee through finder
 * entities. Each lookup falls back to configured defaults or leaves the field unset. A record that
 * fails validation or saving is logged and skipped, so one bad record does not stop the rest of
 * the list.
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

public class CostImporter extends AbstractImporter {

    /** Amount format: 10 digits, 2 fraction digits, leading zeros, '.' separator  */
    private final static DecimalFormat amountFormat = new DecimalFormat( "0000000000.00;0000000000.00-" );

    static {
        // Forces '.' as the decimal separator whatever the default locale is, so amounts parse the
        // same on every machine.
        DecimalFormatSymbols symbols = amountFormat.getDecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        amountFormat.setDecimalFormatSymbols( symbols );
    }
    

    public CostImporter( AareonSapCo2Config config ) {
        super( config );
    }

    
    @Override
    protected ImportRecord parseLine( String line ) throws ParseException {

        DataTokenizer tokens = new DataTokenizer( line, ";" );
        // Exactly nine fields are required; the error is recorded before throwing so the line is
        // kept for reporting even though parsing stops here.
        if ( tokens.countTokens() != 9 ) {
            addImportError( line );
            throw new ParseException( "Cannot parse line '" + line + "' for process import." +
                " Error: line does not contain 9 ;-separated words", 0 );
        }

        CostRecord record = new CostRecord();
        // Field order is fixed: date, receipt id, project id, SAP order number, cost type, short
        // text, currency, amount, personal number. The date uses the inherited dateFormat.
        record.setDate( dateFormat.parse( tokens.nextToken().trim() ) );
        record.setReceiptId( tokens.nextToken().trim() );
        record.setProjectId( tokens.nextToken().trim() );
        record.setSapOrderNumber( tokens.nextToken().trim() );
        record.setCostType( tokens.nextToken().trim() );
        record.setShortText( tokens.nextToken().trim() );
        record.setCurrency( tokens.nextToken().trim() );
        record.setAmount( amountFormat.parse( tokens.nextToken().trim() ).doubleValue() );
        record.setPersonalNumber( tokens.nextToken().trim() );        
        
        return record;

    }

    
    @Override
    protected void doImport( List records, File file ) {

        // These finder instances are created once and reused for every record's lookups; only the
        // DirectCost is created fresh per record.
        Cost costFinder = (Cost)entityFactory.create( EntityType.COST );
        Currency currencyFinder = (Currency)entityFactory.create( EntityType.CURRENCY );
        Project projectFinder = (Project)entityFactory.create( EntityType.PROJECT );
        Employee employeeFinder = (Employee)entityFactory.create( EntityType.EMPLOYEE );

        Iterator i = records.iterator();
        while ( i.hasNext() ) {
            CostRecord record = (CostRecord)i.next();
            DirectCost directCost = (DirectCost)entityFactory.create( EntityType.DIRECT_COST );
            
            Cost cost = (Cost)costFinder.find( record.getCostType() );
            if ( cost == null ) {
                cost = config.getDefaultCost();
                getLogger().warn( "No cost found for: '" + record.getCostType() + "', using default cost." );
            }
            directCost.setCost( cost );

            Currency currency = currencyFinder.findByPrintConstant( record.getCurrency() );
            if ( currency == null ) {
                currency = config.getDefaultCurrency();
                getLogger().warn( "No currency found for: '" + record.getCurrency() + "', using default currency." );
            }
            directCost.setCurrency( currency );

            // A blank receipt id is not set, so the entity keeps whatever id it was created with.
            if ( (record.getReceiptId() != null) && (record.getReceiptId().trim().length() > 0) ) {
                directCost.setId( record.getReceiptId() );
            }
            
            directCost.setValueAddedTax( config.getDefaultTax() );
            directCost.setAmount( record.getAmount() );
            directCost.setDescription( record.getShortText() );
            directCost.setDate( record.getDate() );

            // A missing project is only warned about; the direct cost is still saved without a
            // project.
            Project project = (Project)projectFinder.find( record.getProjectId() );
            if ( project == null ) {
                getLogger().warn( "Cannot assign project (Projekt) to direct cost, reason: " +
                    "No project found for id '" + record.getProjectId() + "'" );
            } else {
                directCost.setProject( project );
            }

            // The default employee is set first and is replaced only when exactly one employee
            // matches the personal number.
            directCost.setEmployee( config.getDefaultEmployee() );
            if ( (record.getPersonalNumber() != null) && (record.getPersonalNumber().trim().length() > 0) ) {

                Employee employee = null;

                Set employees = employeeFinder.findByPersonalNumber( record.getPersonalNumber() );
                // The retry strips leading zeros, e.g. "00042" becomes 42 and is searched again as
                // "42". A non-numeric number throws NumberFormatException, which is swallowed so
                // the empty result stands.
                if ( employees.size() == 0 ) {
                    // try again with a number, if given personal number is integer
                    try {
                        int personalNumber = Integer.parseInt( record.getPersonalNumber() );
                        employees = employeeFinder.findByPersonalNumber( "" + personalNumber );
                    } catch ( Exception ex ) {
                        /* ignore */
                    }
                }
                
                if ( employees.size() == 1 ) {
                    employee = (Employee)employees.iterator().next();
                } else {
                    if ( employees.size() == 0 ) {
                        getLogger().error( "No employee found for personal number: '" + record.getPersonalNumber() + "'" );
                    }
                    // Reached only in the else branch, so a size above zero here means two or more
                    // matches; the default employee is kept.
                    if ( employees.size() > 0 ) {
                        getLogger().error( "More than one found for personal number: '" +
                            record.getPersonalNumber() + "'" );
                    }
                }

                if ( employee != null ) {
                    directCost.setEmployee( employee );
                }
            }
            
            // Duplicate keys are logged as a rejected receipt id; any other BaseException is
            // logged as an error. In both cases the loop continues with the next record.
            try {
                directCost.checkValid();
                directCost.save();
                getLogger().debug( "Successfully imported: " + directCost );
            }
            catch ( DuplicateKeyException ex ) {
                getLogger().warn( "Reject duplicate receipt id: " + directCost.getId() + " (Belegnummer)" );
            }
            catch ( BaseException ex ) {
                getLogger().error( "Error importing cost while saving DirectCost", ex );
            }

        }        

    }


    @Override
    public String getFilePrefix() {
        return config.getCostFilePrefix();
    }

}
