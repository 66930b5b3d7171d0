package de.norvovex.modules.aareonSapCo2;

/**
 * A record of an SAP CO export file.
 */
public interface ExportRecord {

	/** The record as one line of the export file. */
	String format();

}
