package de.norvovex.pmkernel2.entities.impl;

/**
 * The field names in the entity {@link Bank}
 *
 * @see Bank
 */
public interface BankFields
{

    /**
     * Name of the field {@link Bank#getBank()} in the datastore
     */
    public static final String FIELD_BANK = "Bank";

    /**
     * Name of the field {@link Bank#getNumber()} in the datastore
     */
    public static final String FIELD_NUMBER = "Number";

    /**
     * Name of the field {@link Bank#getBankNumber()} in the datastore
     */
    public static final String FIELD_BANK_NUMBER = "BankNumber";

    /**
     * Name of the field {@link Bank#getBankName()} in the datastore
     */
    public static final String FIELD_BANK_NAME = "BankName";

    /**
     * Name of the field {@link Bank#getNote()} in the datastore
     */
    public static final String FIELD_NOTE = "Note";

}
