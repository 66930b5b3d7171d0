/*
 * Imports employee master data from a semicolon-separated file: parseLine turns each line into an
 * EmployeeRecord, and doImport applies the parsed records to existing employees and their
 * contracts. For each record the employee is found by personal number and the cost center by its
 * key. Only when both are found are contracts written and the employee's contact fields updated.
 * Contracts are written once per start date supplied by a ContractHelperImpl built from the
 * record, through saveContract, which creates, updates or splits a contract and asks
 * findContractEnd for the end date. The static amountFormat is shared by every instance.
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

public class EmployeeImporter extends AbstractImporter {



	/**
	 * Parses the rate and capacity fields; the zero-padded pattern only shapes formatting, so
	 * parsing accepts both 12.5 and 0000000012.50, each giving 12.5.
	 */
	private static final DecimalFormat amountFormat = new DecimalFormat( "0000000000.00");

	static {
		// getDecimalFormatSymbols returns a copy, so the change takes effect only once the symbols
		// are written back; this fixes '.' as the decimal separator whatever the default locale
		// is.
		DecimalFormatSymbols symbols = amountFormat.getDecimalFormatSymbols();
		symbols.setDecimalSeparator( '.');
		amountFormat.setDecimalFormatSymbols( symbols);
	}

	public EmployeeImporter(AareonSapCo2Config config) {
		super( config);
	}



	/**
	 * Expects exactly 29 fields in a fixed order; every field is trimmed, dates go through the
	 * inherited dateFormat and amounts through amountFormat. A date or amount that fails to parse
	 * throws ParseException out of this method without the addImportError call that the
	 * field-count check makes.
	 */
	protected ImportRecord parseLine(String line) throws ParseException {

		DataTokenizer tokens = new DataTokenizer( line, ";");

		// Rejects the line before any field is read and records the raw line as an import error,
		// so a line with 28 or 30 fields never produces a record.
		if( tokens.countTokens() != 29) {
			addImportError( line);
			throw new ParseException(
					"Cannot parse line '" + line
							+ "' for process import. Error: line does not contain 29"
							+ " ;-separated words", 0);
		}

		// The record keeps the raw line so doImport can report it again if the employee or cost
		// center cannot be resolved.
		EmployeeRecord record = new EmployeeRecord( line);

		record.setPersonalNumber( tokens.nextToken().trim());

		// "P" => inaktiv
		record.setActive( !tokens.nextToken().trim().toUpperCase().equals( "P"));

		record.setBranchOffice( tokens.nextToken().trim());
		record.setLastName( tokens.nextToken().trim());
		record.setFirstName( tokens.nextToken().trim());
		record.setAddress( tokens.nextToken().trim());
		record.setZipCode( tokens.nextToken().trim());
		record.setCity( tokens.nextToken().trim());
		record.setCountry( tokens.nextToken().trim());
		record.setTelephone( tokens.nextToken().trim());
		record.setEmail( tokens.nextToken().trim());
		record.setDepartment( tokens.nextToken().trim());
		record.setFunction( tokens.nextToken().trim());

		// Kostenstelle
		record.setCostCenter( tokens.nextToken().trim());
		// Each dated attribute is read as value, from and until in that order; one unparseable
		// date aborts the whole line.
		record.setCostCenterFrom( dateFormat.parse( tokens.nextToken().trim()));
		record.setCostCenterUntil( dateFormat.parse( tokens.nextToken().trim()));

		// SAP-Leistungsart
		record.setSapEffortType( tokens.nextToken().trim());
		record.setSapEffortTypeFrom( dateFormat.parse( tokens.nextToken().trim()));
		record.setSapEffortTypeUntil( dateFormat.parse( tokens.nextToken().trim()));

		// Kostensatz intern
		record.setInternalCostRate( amountFormat.parse( tokens.nextToken().trim()).doubleValue());
		record.setInternalCostRateFrom( dateFormat.parse( tokens.nextToken().trim()));
		record.setInternalCostRateUntil( dateFormat.parse( tokens.nextToken().trim()));

		// Sparte/Geschäftsfeld
		record.setBranch( tokens.nextToken().trim());
		record.setBranchFrom( dateFormat.parse( tokens.nextToken().trim()));
		record.setBranchUntil( dateFormat.parse( tokens.nextToken().trim()));

		// Kapazität
		record.setMaxProjectCapacity( amountFormat.parse( tokens.nextToken().trim()).doubleValue());
		// Both capacity amounts are read first and then share the single from/until pair that
		// follows.
		record.setPresenceCapacity( amountFormat.parse( tokens.nextToken().trim()).doubleValue());

		record.setCapacityFrom( dateFormat.parse( tokens.nextToken().trim()));
		record.setCapacityUntil( dateFormat.parse( tokens.nextToken().trim()));

		return record;

	}



	/**
	 * Each entry is cast to EmployeeRecord. A failure while saving one contract or one employee is
	 * logged, and the loop goes on with the next start date or record.
	 */
	protected void doImport( List records, File file) {

		// These two entities serve only as lookup finders; the shown code never saves them.
		Employee employeeFinder = (Employee) entityFactory.create( EntityType.EMPLOYEE);
		CostCenter costCenterFinder = (CostCenter) entityFactory.create( EntityType.COST_CENTER);

		// the export date is taken from the last 8 characters of the filename;
		// the import is aborted if it cannot be parsed
		Date exportDate = null;
		String filename = file.getName();
		try {
			// Takes the last 8 characters of the file name as the date. A shorter name makes
			// substring throw, which is caught like a parse failure, and in either case no record
			// of the file is processed.
			exportDate = dateFormat.parse( filename.substring( filename.length() - 8));
		} catch( Exception ex) {
			getLogger().error( "Cannot parse date from filename: '" + filename + "'", ex);
			return;
		}

		Iterator recordIterator = records.iterator();
		while( recordIterator.hasNext()) {
			EmployeeRecord record = (EmployeeRecord) recordIterator.next();

			boolean recordOk = true;
			Employee employee = null;

			// find employee with this ID
			// unfortunately, the files are not consistent
			// sometimes, the employee's ID is given with leading zeroes
			// and sometimes without
			// so we also try it without leading zeroes

			Set employees = employeeFinder.findByPersonalNumber( record.getPersonalNumber());

			// Retries with leading zeros stripped: "000123" parses to 123 and is looked up as
			// "123". A non-numeric number or one beyond the int range throws
			// NumberFormatException, which is ignored, so the set stays empty.
			if( employees.size() == 0) {

				// try it without leading zeroes (ignored if the number is not numeric)
				try {
					int personalNumber = Integer.parseInt( record.getPersonalNumber());
					employees = employeeFinder.findByPersonalNumber( "" + personalNumber);
				} catch( Exception ex) {
				}
			}

			// Exactly one match is required; zero or several matches reject the record, but the
			// cost center is still looked up below so both problems get logged.
			if( employees.size() == 1) employee = (Employee) employees.iterator().next();
			else {
				if( employees.size() == 0) getLogger().error( "No employee found for personal number: '" + record.getPersonalNumber() + "'");
				if( employees.size() > 0) getLogger().error( "More than one found for personal number: '" + record.getPersonalNumber() + "'");
				recordOk = false;
			}

			CostCenter costCenter = (CostCenter) costCenterFinder.find( record.getCostCenter());
			if( costCenter == null) {
				getLogger().error( "No cost center found for: '" + record.getCostCenter() + "'");
				recordOk = false;
			}

			if( recordOk) {

				// The helper is built from the record and the resolved cost center; it supplies
				// the start dates iterated here and fills contract values inside saveContract.
				ContractHelper helper = new ContractHelperImpl( record, costCenter);

				Iterator startDateIterator = helper.getStartDates().iterator();
				while( startDateIterator.hasNext()) {
					Date startDate = (Date) startDateIterator.next();

					// Each start date is saved on its own; a failure is logged and the remaining
					// dates are still processed, so an employee can end up with only some of its
					// contracts written.
					try {
						saveContract(
								startDate,
								helper,
								employee,
								costCenter);
					} catch( BaseException ex) {
						getLogger().error( "Error while saving contract", ex);
					}
				}

				try {
					// Reloaded after the contract saves and before its fields are compared; a
					// failed reload is logged and the comparison carries on with the object as it
					// is.
					employee.reload();
				} catch( BaseException ex) {
					getLogger().error( "Error while saving contract", ex);
				}

				// A field is copied only where it differs, and this flag records whether any did,
				// so the employee is saved at most once per record. Department, function and the
				// dated attributes are not copied to the employee.
				boolean saveEmployee = false;

				if( employee.getActive() != record.getActive()) {
					employee.setActive( record.getActive());
					saveEmployee = true;
				}

				if( !StringUtils.equal( employee.getFiliale(), record.getBranchOffice(), true, true, false)) {
					employee.setFiliale( record.getBranchOffice());
					saveEmployee = true;
				}

				if( !StringUtils.equal( employee.getName(), record.getLastName(), true, true, false)) {
					employee.setName( record.getLastName());
					saveEmployee = true;
				}

				if( !StringUtils.equal( employee.getFirstName(), record.getFirstName(), true, true, false)) {
					employee.setFirstName( record.getFirstName());
					saveEmployee = true;
				}

				if( !StringUtils.equal( employee.getAddress(), record.getAddress(), true, true, false)) {
					employee.setAddress( record.getAddress());
					saveEmployee = true;
				}

				if( !StringUtils.equal( employee.getPostalCode(), record.getZipCode(), true, true, false)) {
					employee.setPostalCode( record.getZipCode());
					saveEmployee = true;
				}

				if( !StringUtils.equal( employee.getCity(), record.getCity(), true, true, false)) {
					employee.setCity( record.getCity());
					saveEmployee = true;
				}

				if( !StringUtils.equal( employee.getCountry(), record.getCountry(), true, true, false)) {
					employee.setCountry( record.getCountry());
					saveEmployee = true;
				}

				if( !StringUtils.equal( employee.getWorkPhone(), record.getTelephone(), true, true, false)) {
					employee.setWorkPhone( record.getTelephone());
					saveEmployee = true;
				}

				if( !StringUtils.equal( employee.getEmail(), record.getEmail(), true, true, false)) {
					employee.setEmail( record.getEmail());
					saveEmployee = true;
				}

				// With no differing field nothing is written, so an unchanged record causes no
				// employee save.
				if( saveEmployee) {
					try {
						employee.save();
						getLogger().debug( "Successfully updated: " + employee);
					} catch( BaseException ex) {
						getLogger().error( "Error while saving employee", ex);
					}
				}
			}

			else addImportError( record.getLine());
		}
	}



	/**
	 * Builds an unsaved contract beginning on the given export date and ending on the record's
	 * cost-center until date, taking rate, section and capacities straight from the record rather
	 * than through a ContractHelper.
	 */
	private EmployeeContract createContractFromRecord(
			EmployeeRecord record,
			Employee employee,
			Date exportDate,
			CostCenter costCenter) {

		EmployeeContract contract = (EmployeeContract) entityFactory.create( EntityType.EMPLOYEE_CONTRACT);

		contract.setEmployee( employee);
		contract.setBegin( exportDate);
		contract.setEnd( record.getCostCenterUntil());
		contract.setCostCenter( costCenter);
		contract.setSapEffortType( record.getSapEffortType());
		contract.setSalary( record.getInternalCostRate());
		contract.setSection( record.getBranch());
		contract.setMaxCapability( record.getMaxProjectCapacity());
		contract.setWorkTime( record.getPresenceCapacity());

		return contract;
	}



	/**
	 * Three cases, by the contract employee.getContract returns for the start date: none, so a new
	 * one is created; one beginning on exactly that date, which is updated in place; or one
	 * beginning on another date, which is closed the day before startDate and followed by a new
	 * contract copied from it. The boolean passed to helper.setValues is true only for a contract
	 * created from scratch.
	 */
	private void saveContract(
			Date startDate,
			ContractHelper helper,
			Employee employee,
			CostCenter costCenter)
	throws ApplicationException, DatastoreException {


		EmployeeContract contract = employee.getContract( startDate);

		if( contract == null) {
			contract = (EmployeeContract) entityFactory.create( EntityType.EMPLOYEE_CONTRACT);
			contract.setEmployee( employee);
			contract.setBegin( startDate);
			contract.setEnd( findContractEnd( startDate, employee, helper));
			helper.setValues( contract, startDate, true);
			contract.save();
			getLogger().debug(
					"New contract created for employee/start date: "
					+ employee + " / " + dateFormat.format( startDate));
		}

		else if( contract.getBegin().equals( startDate)) {
			// Only the helper's values are written in this case; findContractEnd is not consulted,
			// so the begin date is left as it was.
			helper.setValues( contract, startDate, false);
			contract.save();
			getLogger().debug(
					"Contract updated for employee/start date: "
					+ employee + " / " + dateFormat.format( startDate));
		}

		else {

			// Example: a start date on the first of a month closes the found contract on the last
			// day of the previous month, so the old contract ends the day before the new one
			// begins.
			DateTime yesterday = new DateTime( startDate);
			yesterday.add( Calendar.DAY_OF_MONTH, -1);

			// set contract end date to the day before the
			// current start date

			contract.setEnd( yesterday.getTime());

			contract.save();
			getLogger().debug(
					"Closed contract for employee/end date: "
					+ employee + " / " + dateFormat.format( yesterday.getTime()));

			// create new contract and use the helper to fill in the
			// correct data

			try {

				EmployeeContract newContract =
					(EmployeeContract) entityFactory.create( EntityType.EMPLOYEE_CONTRACT);

				// copy properties from current contract to new one

				String newId = newContract.getId();
				// copyProperties copies from contract into newContract, including the id, so the
				// id generated by the factory is kept beforehand and restored next, which gives
				// newContract its own identity.
				BeanUtils.copyProperties( newContract, contract);
				newContract.setId( newId);

				// set up start and end date and other properties

				newContract.setBegin( startDate);
				// The copied end is replaced because it is the old contract's shortened end, the
				// day before startDate.
				newContract.setEnd( findContractEnd( startDate, employee, helper));
				helper.setValues( newContract, startDate, false);

				newContract.save();
				getLogger().debug(
						"New contract created for employee/start date: "
						+ employee + " / " + dateFormat.format( startDate));

			} catch( Exception ex) {
				// By this point the old contract is already saved with its shortened end, so a
				// failure here leaves no replacement contract starting at startDate.
				getLogger().error( ex);
			}
		}
	}



	/**
	 * Returns the day before the earliest later begin date, looking at both the employee's stored
	 * contracts and the helper's start dates, then falls back to helper.getLatestEnd and finally
	 * to the largest representable Date. Example: for a start on day 10, a stored contract
	 * beginning on day 20 gives day 19 and a helper start on day 15 gives day 14, so the result is
	 * day 14.
	 */
	private Date findContractEnd(
			Date startDate,
			Employee employee,
			ContractHelper helper) {

		Date end = null;

		// if the employee already has a contract that starts
		// after the given start date, the new contract must
		// end the day before its start date

		EntityList contracts = employee.getContracts();
		for( int i = 0;
		i < contracts.size(); ++i) {

			EmployeeContract currentContract = (EmployeeContract) contracts.get( i);
			DateTime newEnd = new DateTime( currentContract.getBegin());
			newEnd.add( Calendar.DAY_OF_MONTH, -1);

			// Only contracts beginning strictly after startDate limit the end; the day-before
			// value is computed for every contract but kept only for these.
			if( currentContract.getBegin().after( startDate)) {
				if( end == null || newEnd.getTime().before( end)) {
					end = newEnd.getTime();
				}
			}
		}

		Iterator startDateIterator = helper.getStartDates().iterator();
		while( startDateIterator.hasNext()) {
			DateTime newEnd = new DateTime( (Date) startDateIterator.next());
			newEnd.add( Calendar.DAY_OF_MONTH, -1);

			// The test is on the day before each helper date, so a helper date one day after
			// startDate yields startDate itself, which is not after it, and is skipped;
			// startDate's own entry is skipped the same way.
			if( newEnd.getTime().after( startDate)) {
				if( end == null || newEnd.getTime().before( end)) {
					end = newEnd.getTime();
				}
			}
		}

		// if no other contract with a start date after this contract's start date
		// were found, then set the end date to the latest end date as from the
		// helper (or maybe to an absurdly high date, if no end date can be found
		// at all)

		if( end == null) {
			end = helper.getLatestEnd();
		}

		if( end == null) {
			// Date(Long.MAX_VALUE) lies far in the future, leaving the contract open-ended when
			// neither source supplies an end.
			end = new Date( Long.MAX_VALUE);
		}

		return end;
	}



	/**
	 * Read from the configuration on each call rather than cached.
	 */
	public String getFilePrefix() {
		return config.getEmployeeFilePrefix();
	}

}
