/*
 * Lists the keys CostImpl uses to store each cost attribute in its named data, including the
 * parent link, the subcost collection and three boolean flags.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface CostFields {

  String FIELD_COST = "Cost";
  String FIELD_DESCRIPTION = "Description";
  String FIELD_PARENT_COST = "ParentCost";
  String FIELD_SUBCOSTS = "Subcosts";
  String FIELD_DATEV_COST_ACCOUNT = "DatevCostAccount";
  String FIELD_VALUE_ADDED_TAX = "ValueAddedTax";
  String FIELD_BELONGS_TO_RECEIPT = "BelongsToReceipt";
  String FIELD_BELONGS_TO_DRIVE = "BelongsToDrive";
  String FIELD_BELONGS_TO_TRAVEL = "BelongsToTravel";
  String FIELD_NOTE = "Note";


}
