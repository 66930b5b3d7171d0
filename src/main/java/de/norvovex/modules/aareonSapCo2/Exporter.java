package de.norvovex.modules.aareonSapCo2;

import de.norvovex.pmkernel.Entity;

/**
 * Writes entities to SAP CO: changes are queued as they happen and written to an export file
 * later.
 */
public interface Exporter {

	void queue( Entity entity, AareonSapCo2Event event );

	void doExport();

}
