/*
 * Key names for the ten stored values of an issue; every IssueImpl constructor also hands FIELD_ID
 * to its base class.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface IssueFields
{

	String FIELD_ID = "Id";
	String FIELD_CALL = "Call";
	String FIELD_NAME = "Name";
	String FIELD_PRIORITY = "Priority";
	String FIELD_STATE = "State";
	String FIELD_DEADLINE = "Deadline";
	String FIELD_NOTE = "Note";
	String FIELD_TICKET = "Ticket";
	String FIELD_RESPONSIBLE = "Responsible";
	String FIELD_MESSAGES = "Messages";
	
}
