/*
 * Holds the same four key strings that ProductionUnitImpl writes as literals.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface ProductionUnitFields {

	String FIELD_ID = "Id";

	String FIELD_NAME = "Name";

	String FIELD_DESCRIPTION = "Description";

	String FIELD_REQUIREMENTS = "Requirements";
}
