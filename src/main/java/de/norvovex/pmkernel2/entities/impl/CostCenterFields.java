/*
 * Names the keys under which the cost center entity classes store each of their seven attributes
 * in their named data.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface CostCenterFields {

  String FIELD_COST_CENTER = "CostCenter";
  String FIELD_DESCRIPTION = "Description";
  String FIELD_BOOKING_ID = "BookingID";
  String FIELD_VALID_BEGIN_DATE = "ValidBeginDate";
  String FIELD_VALID_END_DATE = "ValidEndDate";
  String FIELD_SHORT_TEXT = "ShortText";
  String FIELD_NOTE = "Note";

}
