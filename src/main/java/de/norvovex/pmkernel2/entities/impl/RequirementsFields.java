/*
 * Field-name keys used to read and write a Requirements entity's data.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface RequirementsFields
{

  String FIELD_ID = "Id";
  String FIELD_NAME = "Name";
  String FIELD_PRODUCTION_UNIT = "ProductionUnit";
  String FIELD_TEXT = "Text";

}
