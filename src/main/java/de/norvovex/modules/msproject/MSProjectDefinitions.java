package de.norvovex.modules.msproject;

/**
 * Marker of the classes that read and write the MS Project CSV format (records, format, import).
 */
public interface MSProjectDefinitions
{

}
