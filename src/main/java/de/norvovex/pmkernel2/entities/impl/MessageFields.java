/*
 * Declares the string keys that name message attributes, such as id, date, text and contact.
 */
package de.norvovex.pmkernel2.entities.impl;

/**
 * Interface fields are implicitly public static final, so each key is a compile-time constant.
 */
public interface MessageFields {



String FIELD_ID = "Id";
String FIELD_ISSUE = "Issue";
String FIELD_IN_OUT = "InOut";
String FIELD_CALL_MEDIA = "CallMedia";
String FIELD_DATE = "Date";
String FIELD_TEXT = "Text";
String FIELD_CONTACT = "Contact";
String FIELD_SENDER_RECIPIENT = "SenderRecipient";



}
