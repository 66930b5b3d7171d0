/*
 * String keys naming the fields of an address record, in the same style as ActionFields. Each
 * constant's text is the capitalised field name. FIELD_CUSTOMER has the same text as
 * ActionFields.FIELD_CUSTOMER.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface AddressFields {

    public final static String FIELD_ADDRESS = "Address";
    public final static String FIELD_CUSTOMER = "Customer";
    public final static String FIELD_STREET = "Street";
    public final static String FIELD_POSTAL_CODE = "PostalCode";
    public final static String FIELD_CITY = "City";
    public final static String FIELD_COUNTRY = "Country";
    public final static String FIELD_ADDRESS_CODE = "AddressCode";
    public final static String FIELD_ADDRESS_TYPE = "AddressType";

}
