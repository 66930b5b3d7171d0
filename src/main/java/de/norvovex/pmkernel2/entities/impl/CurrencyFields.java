package de.norvovex.pmkernel2.entities.impl;

/**
 * Fields of Currency entities
 */
public interface CurrencyFields {

	/**
	 * Key field: CurrencyImpl passes this name to its superclass constructor, and getId returns
	 * its value.
	 */
	public static final String FIELD_CURRENCY = "Currency";
	
	/**
	 * Description of Currency (e.g. "Dollar")
	 */
	public static final String FIELD_DESCRIPTION = "Description";
	
	/**
	 * Country which the Currency belongs to
	 */
	public static final String FIELD_COUNTRY = "Country";
	
	/**
	 * True if currency is Euro
	 */
	public static final String FIELD_EURO = "Euro";
	
	/**
	 * Number of digits in the currency
	 */
	public static final String FIELD_CURRENCY_PRECISION = "CurrencyPrecision";
	
	/**
	 * Abbreviation of the currency to print on forms
	 */
	public static final String FIELD_PRINT_CONSTANT = "PrintConstant";
	
}
