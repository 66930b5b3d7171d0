package de.norvovex.modules.aareonSapCo2;

/**
 * A record read from one line of an SAP CO import file.
 */
public interface ImportRecord {

	/** The line the record stands for (written to the import errors when it cannot be imported). */
	String getLine();

}
