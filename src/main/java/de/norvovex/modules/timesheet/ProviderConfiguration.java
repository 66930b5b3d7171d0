package de.norvovex.modules.timesheet;

/**
 * What a data provider needs to turn raw rows into entries: the formats of the date, time and
 * duration texts, the BeanShell script that finds type, job, presence, employee, note and
 * processing, and the type of a row the script leaves open.
 */
public interface ProviderConfiguration {

	String getDateFormat();

	String getTimeFormat();

	String getDurationFormat();

	String getScript();

	boolean getDefaultIsJob();

}
