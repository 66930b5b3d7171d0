/*
 * Key names under which CallImpl reads and writes each Call value in its named data; FIELD_ID also
 * names the ID for the base constructor.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface CallFields
{
    String FIELD_ID = "Id";
    String FIELD_CALL_TYPE = "CallType";
    String FIELD_CALL_MEDIA = "CallMedia";
    String FIELD_STATE = "State";
    String FIELD_DATE = "Date";
    String FIELD_CUSTOMER = "Customer";
    String FIELD_CONTACT = "Contact";
    String FIELD_HANDLED_BY = "HandledBy";
    String FIELD_NOTE = "Note";
    String FIELD_ISSUES = "Issues";
}
