/*
 * String keys under which an action's fields are read and written in its backing data. ActionImpl
 * passes them to every data call, and FIELD_ACTION also goes to its superclass constructor.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface ActionFields {

    /**
     * Each key's text is the capitalised field name, which differs from the lower camel case names
     * that ActionSnapshot.has accepts.
     */
    public final static String FIELD_ACTION = "Action";
    public final static String FIELD_CUSTOMER = "Customer";
    public final static String FIELD_CONTACT = "Contact";
    public final static String FIELD_PROJECT = "Project";
    public final static String FIELD_DATE = "Date";
    public final static String FIELD_TO_DO = "ToDo";
    public final static String FIELD_PRIORITY = "Priority";
    public final static String FIELD_WHEN_DONE = "WhenDone";
    public final static String FIELD_EMPLOYEE = "Employee";
    public final static String FIELD_NOTE = "Note";
    public final static String FIELD_CHECKED = "Checked";
    public final static String FIELD_DEFINITION_DATE = "DefinitionDate";
    public final static String FIELD_LINK = "Link";

}
