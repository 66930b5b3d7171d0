/*
 * Names the keys under which each contact value is stored. Each constant is a plain string, and
 * the implementation passes it to its data store to read, write, null-check or clear one value.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface ContactFields {

    /**
     * This value equals the literal "Number" that each ContactImpl constructor passes to its
     * superclass.
     */
    String FIELD_NUMBER = "Number";
    String FIELD_CUSTOMER = "Customer";
    String FIELD_GENDER = "Gender";
    String FIELD_TITLE = "Title";
    String FIELD_CONTACT_FIRST_NAME = "ContactFirstName";
    String FIELD_CONTACT_NAME = "ContactName";
    String FIELD_DEPARTMENT = "Department";
    String FIELD_FUNCTION = "Function";
    String FIELD_PHONE_NUMBER = "PhoneNumber";
    String FIELD_PHONE_PRIVATE = "PhonePrivate";
    String FIELD_HANDY = "Handy";
    String FIELD_FAX_NUMBER = "FaxNumber";
    String FIELD_EMAIL = "Email";
    String FIELD_ADDRESS = "Address";
    String FIELD_POSTAL_CODE = "PostalCode";
    String FIELD_CITY = "City";
    String FIELD_COUNTRY = "Country";
    String FIELD_BLOCKED = "Blocked";
    String FIELD_REASON_FOR_BLOCKING = "ReasonForBlocking";
    String FIELD_PRIVATE = "Private";
    String FIELD_NOTE = "Note";
    String FIELD_NOTES_KEY = "NotesKey";
    String FIELD_ACTIONS = "Actions";
}
