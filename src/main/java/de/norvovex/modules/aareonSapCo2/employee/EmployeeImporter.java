/*
 * Reads semicolon-separated employee lines into EmployeeRecord objects and applies each one to the
 * stored employee data. parseLine turns one line into a record. doImport then walks the parsed
 * records of one file: it resolves the employee by personal number, looks up the cost center, and
 * hands the record to a ContractHelperImpl. For every start date the helper yields, saveContract
 * creates, updates or splits a contract, taking its end date from findContractEnd. Afterwards the
 * employee's contact fields are compared with the record and saved only if any of them changed.
 */
package de.norvovex.modules.aareonSapCo2.employee;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DataTokenizer;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.modules.aareonSapCo2.AareonSapCo2Config;
import de.norvovex.modules.aareonSapCo2.AbstractImporter;
import de.norvovex.modules.aareonSapCo2.ImportRecord;
import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Importer for employees exported from Aareon
 */
public class EmployeeImporter extends AbstractImporter {

    /**
     * Fixed-point layout for rates and capacities. With the static block below forcing '.' as
     * decimal separator, a field such as 0000000085.50 parses to 85.5 whatever the default locale
     * is.
     */
    private static final DecimalFormat amountFormat = new DecimalFormat("0000000000.00");


    static {

        // getDecimalFormatSymbols hands back a copy, so the changed separator only takes effect
        // once the symbols are set back on the format.
        DecimalFormatSymbols symbols = amountFormat.getDecimalFormatSymbols();
        symbols.setDecimalSeparator( '.' );
        amountFormat.setDecimalFormatSymbols( symbols );

    }


    public EmployeeImporter( AareonSapCo2Config config ) {
        super( config );
    }


    /**
     * Splits one line at ';' into 29 fields in a fixed order and trims each of them. Date fields
     * go through the inherited dateFormat and amount fields through amountFormat. A ParseException
     * from either parser leaves the method, so one malformed value rejects the whole line.
     */
    protected ImportRecord parseLine( String line ) throws ParseException {

        DataTokenizer tokens = new DataTokenizer( line, ";" );

        // Only this count check records the line as an import error itself; value parse failures
        // just throw.
        if( tokens.countTokens() != 29 ) {
            addImportError( line );
            throw new ParseException( "Cannot parse line '" + line
                + "' for process import. Error: line does not contain 29"
                + " ;-separated words", 0 );
        }

        EmployeeRecord data = new EmployeeRecord( line );

        data.setPersonalNumber( tokens.nextToken().trim() );

        // A status of P, in any case, marks the employee inactive; every other value, blank
        // included, means active.
        data.setActive( !tokens.nextToken().trim().toUpperCase().equals( "P" ) );

        data.setBranchOffice( tokens.nextToken().trim() );
        data.setLastName( tokens.nextToken().trim() );
        data.setFirstName( tokens.nextToken().trim() );
        data.setAddress( tokens.nextToken().trim() );
        data.setZipCode( tokens.nextToken().trim() );
        data.setCity( tokens.nextToken().trim() );
        data.setCountry( tokens.nextToken().trim() );
        data.setTelephone( tokens.nextToken().trim() );
        data.setEmail( tokens.nextToken().trim() );
        data.setDepartment( tokens.nextToken().trim() );
        data.setFunction( tokens.nextToken().trim() );
        data.setCostCenter( tokens.nextToken().trim() );
        data.setCostCenterFrom( dateFormat.parse( tokens.nextToken().trim() ) );
        data.setCostCenterUntil( dateFormat.parse( tokens.nextToken().trim() ) );
        data.setSapEffortType( tokens.nextToken().trim() );
        data.setSapEffortTypeFrom( dateFormat.parse( tokens.nextToken().trim() ) );
        data
            .setSapEffortTypeUntil( dateFormat.parse( tokens.nextToken().trim() ) );

        data
            .setInternalCostRate( amountFormat.parse( tokens.nextToken().trim() )
                .doubleValue() );
        data.setInternalCostRateFrom( dateFormat.parse( tokens.nextToken().trim() ) );
        data
            .setInternalCostRateUntil( dateFormat.parse( tokens.nextToken().trim() ) );
        data.setBranch( tokens.nextToken().trim() );
        data.setBranchFrom( dateFormat.parse( tokens.nextToken().trim() ) );
        data.setBranchUntil( dateFormat.parse( tokens.nextToken().trim() ) );
        data
            .setMaxProjectCapacity( amountFormat.parse( tokens.nextToken().trim() )
                .doubleValue() );
        data
            .setPresenceCapacity( amountFormat.parse( tokens.nextToken().trim() )
                .doubleValue() );
        data.setCapacityFrom( dateFormat.parse( tokens.nextToken().trim() ) );
        data.setCapacityUntil( dateFormat.parse( tokens.nextToken().trim() ) );

        return data;
    }


    @SuppressWarnings( "unchecked" )
    protected void doImport( List records, File file ) {

        // Blank entities that serve only as finders for the lookups in the loop below.
        Employee employeeFinder = (Employee)entityFactory.create( EntityType.EMPLOYEE );
        CostCenter costCenterFinder = (CostCenter)entityFactory
            .create( EntityType.COST_CENTER );

        Date exportDate = null;

        String filename = file.getName();
        try {
            // The file name has to end in eight characters that dateFormat accepts. If it does
            // not, the method returns before any record of the file is touched.
            exportDate = dateFormat.parse( filename.substring( filename.length() - 8 ) );
        }
        catch( Exception ex ) {
            getLogger().error( "Cannot parse date from filename: '" + filename + "'",
                ex );
            return;
        }

        // Loop over records
        for( Iterator recordIterator = records.iterator(); recordIterator.hasNext(); ) {

            EmployeeRecord record = (EmployeeRecord)recordIterator.next();

            boolean recordOk = true;

            // Find employee and cost center
            Employee employee = null;
            Set employees = employeeFinder.findByPersonalNumber( record
                .getPersonalNumber() );
            // A number such as 00123 that matches nothing is retried as 123, its integer value
            // without leading zeros. A non-numeric number leaves the empty result as it is.
            if( employees.size() == 0 ) { // Try other personal no.s
                try {
                    int personalNumber = Integer.parseInt( record.getPersonalNumber() );
                    employees = employeeFinder.findByPersonalNumber( personalNumber + "" );
                }
                catch( Exception ex ) {}
            }
            // Exactly one match is required. Zero or several matches skip all contract and contact
            // updates, and the line is flagged in the else branch at the end.
            if( employees.size() == 1 ) {
                employee = (Employee)employees.iterator().next();
            }
            else {
                if( employees.size() == 0 ) {
                    getLogger().error(
                        "No employee found for personal number: '"
                            + record.getPersonalNumber() + "'" );
                }
                if( employees.size() > 0 ) {
                    getLogger().error(
                        "More than one found for personal number: '"
                            + record.getPersonalNumber() + "'" );
                }
                recordOk = false;
            }

            // The cost center is looked up even when the employee was not found, so both problems
            // get logged for the same line.
            CostCenter costCenter = (CostCenter)costCenterFinder.find( record
                .getCostCenter() );
            if( costCenter == null ) {
                getLogger().error(
                    "No cost center found for: '" + record.getCostCenter() + "'" );
                recordOk = false;
            }

            if( recordOk ) {

                ContractHelper helper = new ContractHelperImpl( record, costCenter );

                // Each start date is saved on its own. A failure is logged, flags the line and
                // moves on to the next date, so a record can end up partly applied.
                for( Iterator startDateIterator = helper.getStartDates().iterator(); startDateIterator
                    .hasNext(); ) {

                    Date startDate = (Date)startDateIterator.next();
                    try {

                        saveContract( startDate, helper, employee, costCenter );

                    }
                    catch( Exception ex ) {
                        getLogger().error( "Error while saving contract", ex );
                        addImportError( record.getLine() );
                    }

                }

                // Save contact data of employee
                try {
                    // The employee is reloaded after the contract saves and before its contact
                    // fields are compared. A failed reload is only logged, and the comparison goes
                    // ahead anyway.
                    employee.reload();
                }
                catch( BaseException ex ) {
                    getLogger().error( "Error while saving contract", ex );
                }

                // Every contact field that differs from the record is overwritten and sets this
                // flag, so an unchanged employee causes no save at all.
                boolean saveEmployee = false;
                if( employee.getActive() != record.getActive() ) {
                    employee.setActive( record.getActive() );
                    saveEmployee = true;
                }
                if( !StringUtils.equal( employee.getFiliale(), record.getBranchOffice(),
                    true, true, false ) ) {
                    employee.setFiliale( record.getBranchOffice() );
                    saveEmployee = true;
                }
                if( !StringUtils.equal( employee.getName(), record.getLastName(), true,
                    true, false ) ) {
                    employee.setName( record.getLastName() );
                    saveEmployee = true;
                }
                if( !StringUtils.equal( employee.getFirstName(), record.getFirstName(),
                    true, true, false ) ) {
                    employee.setFirstName( record.getFirstName() );
                    saveEmployee = true;
                }
                if( !StringUtils.equal( employee.getAddress(), record.getAddress(), true,
                    true, false ) ) {
                    employee.setAddress( record.getAddress() );
                    saveEmployee = true;
                }
                if( !StringUtils.equal( employee.getPostalCode(), record.getZipCode(),
                    true, true, false ) ) {
                    employee.setPostalCode( record.getZipCode() );
                    saveEmployee = true;
                }
                if( !StringUtils.equal( employee.getCity(), record.getCity(), true, true,
                    false ) ) {
                    employee.setCity( record.getCity() );
                    saveEmployee = true;
                }
                if( !StringUtils.equal( employee.getCountry(), record.getCountry(),
                    true, true, false ) ) {
                    employee.setCountry( record.getCountry() );
                    saveEmployee = true;
                }
                if( !StringUtils.equal( employee.getWorkPhone(), record.getTelephone(),
                    true, true, false ) ) {
                    employee.setWorkPhone( record.getTelephone() );
                    saveEmployee = true;
                }
                if( !StringUtils.equal( employee.getEmail(), record.getEmail(), true,
                    true, false ) ) {
                    employee.setEmail( record.getEmail() );
                    saveEmployee = true;
                }

                if( saveEmployee ) {

                    try {

                        employee.save();
                        getLogger().debug( "Successfully updated: " + employee );

                    }
                    catch( BaseException ex ) {
                        getLogger().error( "Error while saving employee", ex );
                    }

                }

            }
            else {

                // Records lacking an employee or cost center are flagged here; contract save
                // failures are flagged above, employee save failures are only logged.
                addImportError( record.getLine() );

            }

        }

    }


    /**
     * Builds a contract without saving it. It runs from the export date to the record's
     * cost-center end and takes effort type, internal cost rate, branch and both capacities from
     * the record. The caller must save it.
     */
    @SuppressWarnings( "unused" )
    private EmployeeContract createContractFromRecord( EmployeeRecord record,
        Employee employee, Date exportDate, CostCenter costCenter ) {

        EmployeeContract contract = (EmployeeContract)entityFactory
            .create( EntityType.EMPLOYEE_CONTRACT );
        contract.setEmployee( employee );
        contract.setBegin( exportDate );
        contract.setEnd( record.getCostCenterUntil() );
        contract.setCostCenter( costCenter );
        contract.setSapEffortType( record.getSapEffortType() );
        contract.setSalary( record.getInternalCostRate() );
        contract.setSection( record.getBranch() );
        contract.setMaxCapability( record.getMaxProjectCapacity() );
        contract.setWorkTime( record.getPresenceCapacity() );
        return contract;
    }


    /**
     * Applies one start date to the employee's contracts. With no contract found for that date, a
     * new one is created. A contract beginning on exactly that date is updated in place. A
     * contract that began earlier is ended the day before, and a new one carries on from the start
     * date. Example: a contract from day 1 and a start date of day 10 leave the old contract
     * ending on day 9, with a new one running from day 10 up to findContractEnd.
     */
    @SuppressWarnings( "unchecked" )
    private void saveContract( Date startDate, ContractHelper helper, Employee employee,
        CostCenter costCenter ) throws ApplicationException, DatastoreException {

        EmployeeContract contract = employee.getContract( startDate );

        if( contract == null ) { // No existing contract found - create new one

            contract = (EmployeeContract)entityFactory
                .create( EntityType.EMPLOYEE_CONTRACT );
            contract.setEmployee( employee );
            contract.setBegin( startDate );

            // The end stops before the next known contract or start date, so the new contract does
            // not run into them.
            contract.setEnd( findContractEnd( startDate, employee, helper ) );

            // The last argument is true only on this branch, where the contract did not exist
            // before.
            helper.setValues( contract, startDate, true );
            contract.save();
            getLogger().debug(
                "New contract created for employee/start date: " + employee + " / "
                    + dateFormat.format( startDate ) );

        }
        else { // Found an existing contract covering the given start date

            if( contract.getBegin().equals( startDate ) ) { // Contracts probably the
                // same - simply update
                // data

                helper.setValues( contract, startDate, false );
                contract.save();
                getLogger().debug(
                    "Contract updated for employee/start date: " + employee + " / "
                        + dateFormat.format( startDate ) );

            }
            else { // Overlaps with existing contract

                // Close existing contract at one day before this start date
                DateTime yesterday = new DateTime( startDate );
                yesterday.add( Calendar.DAY_OF_MONTH, -1 );
                // Kept so the catch below can put the old end back if creating the follow-up
                // contract fails.
                Date oldEnd = contract.getEnd();
                contract.setEnd( yesterday.getTime() );
                contract.save();
                getLogger().debug(
                    "Closed contract for employee/end date: " + employee + " / "
                        + dateFormat.format( yesterday.getTime() ) );

                // Create new contract for this start date
                try {

                    EmployeeContract newContract = (EmployeeContract)entityFactory
                        .create( EntityType.EMPLOYEE_CONTRACT );

                    // The copy carries every property of the closed contract, its end included,
                    // onto the new one; the new contract's own id is put back afterwards so that
                    // save() stores a second contract instead of overwriting the one just closed.
                    // The old contract is already saved with its shortened end, so an exception
                    // here restores its previous end and is passed on to the caller.
                    String newId = newContract.getId();
                    BeanUtils.copyProperties( newContract, contract );
                    newContract.setId( newId );
                    newContract.setBegin( startDate );

                    newContract.setEnd( findContractEnd( startDate, employee, helper ) );

                    helper.setValues( newContract, startDate, false );
                    newContract.save();
                    getLogger().debug(
                        "New contract created for employee/start date: " + employee
                            + " / " + dateFormat.format( startDate ) );

                }
                catch( Exception ex ) {
                    getLogger().error( ex.getMessage(), ex );
                    contract.setEnd( oldEnd );
                    contract.save();
                    // Wrapped unchecked so the caller's catch logs it and flags the record's line.
                    // If the restoring save above throws instead, that exception is the one passed
                    // on.
                    throw new RuntimeException( ex );
                }

            }

        }

    }


    /**
     * Picks the earliest day-before among two sets of candidates: the begin dates of the
     * employee's contracts that begin after the start date, and the helper's start dates. Example:
     * start day 10, an existing contract from day 20, and helper start dates 10 and 15 give
     * candidates 19 and 14 (day 9 is not after day 10), so the result is day 14.
     */
    private Date findContractEnd( Date startDate, Employee employee,
        ContractHelper helper ) {

        Date end = null;

        EntityList contracts = employee.getContracts();
        for( int i = 0; i < contracts.size(); ++i ) {
            EmployeeContract currentContract = (EmployeeContract)contracts
                .getEntity( i );
            DateTime newEnd = new DateTime( currentContract.getBegin() );
            newEnd.add( Calendar.DAY_OF_MONTH, -1 );
            // The test is on the begin itself, so a contract beginning the next day yields an end
            // equal to the start date, which is a one-day contract.
            if( currentContract.getBegin().after( startDate )
                && ( end == null || newEnd.getTime().before( end ) ) ) {
                end = newEnd.getTime();
            }
        }

        for( Iterator startDateIterator = helper.getStartDates().iterator(); startDateIterator
            .hasNext(); ) {
            DateTime newEnd = new DateTime( (Date)startDateIterator.next() );
            newEnd.add( Calendar.DAY_OF_MONTH, -1 );

            // Here the day-before is what must be later, so the start date itself and a start date
            // exactly one day later are both skipped.
            if( newEnd.getTime().after( startDate )
                && ( end == null || newEnd.getTime().before( end ) ) ) {
                end = newEnd.getTime();
            }

        }

        // With no later contract or start date, the helper's latest end applies. If that is null
        // too, the furthest instant a Date can hold is used, which leaves the contract effectively
        // unbounded.
        if( end == null ) {
            end = helper.getLatestEnd();
        }

        if( end == null ) {
            end = new Date( Long.MAX_VALUE );
        }

        return end;
    }


    /**
     * Returns the prefix for employee data import files
     */
    public String getFilePrefix() {

        return config.getEmployeeFilePrefix();

    }

}
