package de.norvovex.modules.timesheet;

/**
 * A source of timesheet entries, e.g. spreadsheets.
 */
public interface DataProvider {

	void setConfig( ProviderConfiguration config );

	ProviderConfiguration getConfig();

	/** All entries of the source, one a row. */
	TimesheetEntry[] read() throws Exception;

}
