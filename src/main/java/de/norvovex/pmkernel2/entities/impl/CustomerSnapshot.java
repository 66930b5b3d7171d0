/*
 * Holds a detached, field-by-field copy of a customer record behind the Customer interface. Each
 * field sits in its own SnapshotValue wrapper, and its setter replaces that wrapper. Its getter
 * asks the matching getNull_ check first and reads the wrapper only when the field is set;
 * otherwise it returns a DEFAULT_ constant or a primitive zero or false. The copy constructor
 * fills every field by passing each getter result of the original to the setter here. has()
 * reports whether a wrapper exists, the id methods delegate to the contact number, and the
 * entity-level methods return fixed values.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.base.AbstractSnapshotEntity;
import com.infodesire.v20.entity.base.SnapshotValue;
import com.infodesire.v20.gui.View;

import de.norvovex.pmkernel2.entities.Customer;

import java.util.Collection;

/**
 * Detached copy of a Customer in which every field is wrapped in its own SnapshotValue. A field is
 * in one of three states: null (never set, or cleared through setNull_), a wrapper whose isNull()
 * is true, or a wrapper holding a value. Getters treat the first two alike and return the default.
 */
public class CustomerSnapshot extends AbstractSnapshotEntity implements Customer {
	/**
	 * Every field starts null, and every setter assigns a new wrapper instead of changing the old
	 * one. A SnapshotValue taken from an earlier state is therefore never altered by this class's
	 * later writes.
	 */
	private SnapshotValue contactNumber;
	private SnapshotValue customer1;
	private SnapshotValue customer2;
	private SnapshotValue customer3;
	private SnapshotValue category;
	private SnapshotValue reference;
	private SnapshotValue contactType;
	private SnapshotValue branch;
	private SnapshotValue address;
	private SnapshotValue postalCode;
	private SnapshotValue city;
	private SnapshotValue country;
	private SnapshotValue language;
	private SnapshotValue phoneNumber;
	private SnapshotValue faxNumber;
	private SnapshotValue email;
	private SnapshotValue wWW;
	private SnapshotValue employee;
	private SnapshotValue employees;
	private SnapshotValue paymentPeriod;
	private SnapshotValue currency;
	private SnapshotValue valueAddedTax;
	private SnapshotValue hourlyPrice;
	private SnapshotValue tradeDiscount;
	private SnapshotValue bank;
	private SnapshotValue special;
	private SnapshotValue product;
	private SnapshotValue ownSupplierNumber;
	private SnapshotValue customerNumber;
	private SnapshotValue blocked;
	private SnapshotValue reasonForBlocking;
	private SnapshotValue Private;
	private SnapshotValue addresses;
	private SnapshotValue contacts;
	private SnapshotValue marketingActions;
	private SnapshotValue note;
	/**
	 * Leaves all fields null. Until a setter runs, every getNull_ method returns true, every
	 * getter returns its default, and has() returns false for every known key.
	 */
	public CustomerSnapshot() {
	}
	/**
	 * Copies every field through the public getters. Null-ness is not carried over: whatever the
	 * getter returns, including a default it fell back to, is stored as a set value.
	 */
	public CustomerSnapshot( Customer original ) {
		// Each setter call creates a wrapper, so once the constructor returns, has() is true for
		// every field. The only possible exceptions are employee, currency and valueAddedTax, when
		// their getters threw.
		setContactNumber(original.getContactNumber());
		setCustomer1(original.getCustomer1());
		setCustomer2(original.getCustomer2());
		setCustomer3(original.getCustomer3());
		setCategory(original.getCategory());
		setReference(original.getReference());
		setContactType(original.getContactType());
		setBranch(original.getBranch());
		setAddress(original.getAddress());
		setPostalCode(original.getPostalCode());
		setCity(original.getCity());
		setCountry(original.getCountry());
		setLanguage(original.getLanguage());
		setPhoneNumber(original.getPhoneNumber());
		setFaxNumber(original.getFaxNumber());
		setEmail(original.getEmail());
		setWWW(original.getWWW());
		// getEmployee, getCurrency and getValueAddedTax are the getters declared to throw
		// DataNotFoundException. When one of them throws, the field is left null, so the snapshot
		// reports it as null and returns the default. The remaining fields are still copied.
		try { setEmployee(original.getEmployee()); } catch ( DataNotFoundException ex ) {}
		// Collections are wrapped exactly as returned by the original.
		setEmployees(original.getEmployees());
		// For primitive fields the original's unset 0 or false becomes an explicit stored value
		// here, so getNull_PaymentPeriod() is false after copying. This also applies to the hourly
		// price, trade discount, blocked and private fields.
		setPaymentPeriod(original.getPaymentPeriod());
		// Only DataNotFoundException is caught. Any other exception from the original's getters
		// propagates out of the constructor, and no snapshot is produced.
		try { setCurrency(original.getCurrency()); } catch ( DataNotFoundException ex ) {}
		try { setValueAddedTax(original.getValueAddedTax()); } catch ( DataNotFoundException ex ) {}
		setHourlyPrice(original.getHourlyPrice());
		setTradeDiscount(original.getTradeDiscount());
		setBank(original.getBank());
		setSpecial(original.getSpecial());
		setProduct(original.getProduct());
		setOwnSupplierNumber(original.getOwnSupplierNumber());
		setCustomerNumber(original.getCustomerNumber());
		setBlocked(original.getBlocked());
		setReasonForBlocking(original.getReasonForBlocking());
		setPrivate(original.getPrivate());
		// A null collection from the original is still wrapped. has("addresses") is then true,
		// because has() checks only that the wrapper exists; getNull_Addresses() depends on what
		// the wrapper's isNull() reports.
		setAddresses(original.getAddresses());
		setContacts(original.getContacts());
		setMarketingActions(original.getMarketingActions());
		setNote(original.getNote());
	}
	/**
	 * String getters share this shape: on either null state they return the matching DEFAULT_
	 * constant, otherwise the wrapped string.
	 */
	public String getContactNumber() {
		// The getNull_ check must come before stringValue(): on a never-set field the wrapper
		// reference is null, and dereferencing it would throw NullPointerException.
		if ( getNull_ContactNumber() ) return DEFAULT_ContactNumber;
		return contactNumber.stringValue();
	}
	public void setContactNumber( String value ) {
		// A null argument is wrapped too. After setContactNumber(null), has("contactNumber") is
		// true, while getNull_ContactNumber() then depends on the wrapper's isNull().
		contactNumber = new SnapshotValue(value);
	}
	/**
	 * True both for a missing wrapper and for a wrapper that reports isNull(). Callers who need to
	 * tell an unset field from a default value must ask here and not compare against the getter's
	 * result.
	 */
	public boolean getNull_ContactNumber() {
		return contactNumber == null || contactNumber.isNull();
	}
	/**
	 * Drops the wrapper itself, so the field counts as never set and has("contactNumber") sees a
	 * null field. The same holds for every setNull_ method below.
	 */
	public void setNull_ContactNumber() {
		contactNumber = null;
	}
	/**
	 * Customer1, Customer2 and Customer3 each have their own wrapper. Setting or clearing one of
	 * them never touches the other two.
	 */
	public String getCustomer1() {
		if ( getNull_Customer1() ) return DEFAULT_Customer1;
		return customer1.stringValue();
	}
	public void setCustomer1( String value ) {
		customer1 = new SnapshotValue(value);
	}
	public boolean getNull_Customer1() {
		return customer1 == null || customer1.isNull();
	}
	public void setNull_Customer1() {
		customer1 = null;
	}
	public String getCustomer2() {
		if ( getNull_Customer2() ) return DEFAULT_Customer2;
		return customer2.stringValue();
	}
	public void setCustomer2( String value ) {
		customer2 = new SnapshotValue(value);
	}
	public boolean getNull_Customer2() {
		return customer2 == null || customer2.isNull();
	}
	public void setNull_Customer2() {
		customer2 = null;
	}
	public String getCustomer3() {
		if ( getNull_Customer3() ) return DEFAULT_Customer3;
		return customer3.stringValue();
	}
	public void setCustomer3( String value ) {
		customer3 = new SnapshotValue(value);
	}
	public boolean getNull_Customer3() {
		return customer3 == null || customer3.isNull();
	}
	public void setNull_Customer3() {
		customer3 = null;
	}
	public String getCategory() {
		if ( getNull_Category() ) return DEFAULT_Category;
		return category.stringValue();
	}
	public void setCategory( String value ) {
		category = new SnapshotValue(value);
	}
	public boolean getNull_Category() {
		return category == null || category.isNull();
	}
	public void setNull_Category() {
		category = null;
	}
	public String getReference() {
		if ( getNull_Reference() ) return DEFAULT_Reference;
		return reference.stringValue();
	}
	public void setReference( String value ) {
		reference = new SnapshotValue(value);
	}
	public boolean getNull_Reference() {
		return reference == null || reference.isNull();
	}
	public void setNull_Reference() {
		reference = null;
	}
	/**
	 * Same string pattern as the fields above. A stored value is returned as read from the
	 * wrapper, with no trimming or check against known contact types.
	 */
	public String getContactType() {
		if ( getNull_ContactType() ) return DEFAULT_ContactType;
		return contactType.stringValue();
	}
	public void setContactType( String value ) {
		contactType = new SnapshotValue(value);
	}
	public boolean getNull_ContactType() {
		return contactType == null || contactType.isNull();
	}
	public void setNull_ContactType() {
		contactType = null;
	}
	public String getBranch() {
		if ( getNull_Branch() ) return DEFAULT_Branch;
		return branch.stringValue();
	}
	public void setBranch( String value ) {
		branch = new SnapshotValue(value);
	}
	public boolean getNull_Branch() {
		return branch == null || branch.isNull();
	}
	public void setNull_Branch() {
		branch = null;
	}
	public String getAddress() {
		if ( getNull_Address() ) return DEFAULT_Address;
		return address.stringValue();
	}
	public void setAddress( String value ) {
		address = new SnapshotValue(value);
	}
	public boolean getNull_Address() {
		return address == null || address.isNull();
	}
	public void setNull_Address() {
		address = null;
	}
	public String getPostalCode() {
		if ( getNull_PostalCode() ) return DEFAULT_PostalCode;
		return postalCode.stringValue();
	}
	public void setPostalCode( String value ) {
		postalCode = new SnapshotValue(value);
	}
	public boolean getNull_PostalCode() {
		return postalCode == null || postalCode.isNull();
	}
	public void setNull_PostalCode() {
		postalCode = null;
	}
	public String getCity() {
		if ( getNull_City() ) return DEFAULT_City;
		return city.stringValue();
	}
	public void setCity( String value ) {
		city = new SnapshotValue(value);
	}
	public boolean getNull_City() {
		return city == null || city.isNull();
	}
	public void setNull_City() {
		city = null;
	}
	public String getCountry() {
		if ( getNull_Country() ) return DEFAULT_Country;
		return country.stringValue();
	}
	public void setCountry( String value ) {
		country = new SnapshotValue(value);
	}
	public boolean getNull_Country() {
		return country == null || country.isNull();
	}
	public void setNull_Country() {
		country = null;
	}
	public String getLanguage() {
		if ( getNull_Language() ) return DEFAULT_Language;
		return language.stringValue();
	}
	public void setLanguage( String value ) {
		language = new SnapshotValue(value);
	}
	public boolean getNull_Language() {
		return language == null || language.isNull();
	}
	public void setNull_Language() {
		language = null;
	}
	public String getPhoneNumber() {
		if ( getNull_PhoneNumber() ) return DEFAULT_PhoneNumber;
		return phoneNumber.stringValue();
	}
	public void setPhoneNumber( String value ) {
		phoneNumber = new SnapshotValue(value);
	}
	public boolean getNull_PhoneNumber() {
		return phoneNumber == null || phoneNumber.isNull();
	}
	public void setNull_PhoneNumber() {
		phoneNumber = null;
	}
	public String getFaxNumber() {
		if ( getNull_FaxNumber() ) return DEFAULT_FaxNumber;
		return faxNumber.stringValue();
	}
	public void setFaxNumber( String value ) {
		faxNumber = new SnapshotValue(value);
	}
	public boolean getNull_FaxNumber() {
		return faxNumber == null || faxNumber.isNull();
	}
	public void setNull_FaxNumber() {
		faxNumber = null;
	}
	public String getEmail() {
		if ( getNull_Email() ) return DEFAULT_Email;
		return email.stringValue();
	}
	public void setEmail( String value ) {
		email = new SnapshotValue(value);
	}
	public boolean getNull_Email() {
		return email == null || email.isNull();
	}
	public void setNull_Email() {
		email = null;
	}
	public String getWWW() {
		if ( getNull_WWW() ) return DEFAULT_WWW;
		return wWW.stringValue();
	}
	public void setWWW( String value ) {
		wWW = new SnapshotValue(value);
	}
	public boolean getNull_WWW() {
		return wWW == null || wWW.isNull();
	}
	public void setNull_WWW() {
		wWW = null;
	}
	/**
	 * Declared to throw DataNotFoundException, unlike the string getters. When the field is null
	 * the default is returned without reaching entityValue().
	 */
	public Entity getEmployee() throws DataNotFoundException {
		if ( getNull_Employee() ) return DEFAULT_Employee;
		return employee.entityValue();
	}
	/**
	 * As with the string setters, a null entity is still wrapped. The field then counts as present
	 * for has("employee"), and getNull_Employee() depends on the wrapper's isNull().
	 */
	public void setEmployee( Entity value ) {
		employee = new SnapshotValue(value);
	}
	public boolean getNull_Employee() {
		return employee == null || employee.isNull();
	}
	public void setNull_Employee() {
		employee = null;
	}
	/**
	 * An unset collection returns DEFAULT_Employees, not an empty collection created here. Callers
	 * see the same default object on every call.
	 */
	public Collection getEmployees() {
		if ( getNull_Employees() ) return DEFAULT_Employees;
		// Returns whatever collection the wrapper holds. The snapshot does not create or filter
		// collections itself.
		return employees.collectionValue();
	}
	public void setEmployees( Collection value ) {
		employees = new SnapshotValue(value);
	}
	public boolean getNull_Employees() {
		return employees == null || employees.isNull();
	}
	public void setNull_Employees() {
		employees = null;
	}
	/**
	 * An unset period returns 0, which looks the same as a stored 0; use getNull_PaymentPeriod()
	 * to tell them apart.
	 */
	public int getPaymentPeriod() {
		if ( getNull_PaymentPeriod() ) return 0;
		return paymentPeriod.intValue();
	}
	public void setPaymentPeriod( int value ) {
		// The int is wrapped as given. No range check is made, so zero and negative periods are
		// kept as they are.
		paymentPeriod = new SnapshotValue(value);
	}
	public boolean getNull_PaymentPeriod() {
		return paymentPeriod == null || paymentPeriod.isNull();
	}
	public void setNull_PaymentPeriod() {
		paymentPeriod = null;
	}
	/**
	 * Same shape as getEmployee. Neither the null check nor the default return can raise a checked
	 * exception, so only the entityValue() call can produce the declared DataNotFoundException.
	 */
	public Entity getCurrency() throws DataNotFoundException {
		if ( getNull_Currency() ) return DEFAULT_Currency;
		return currency.entityValue();
	}
	public void setCurrency( Entity value ) {
		currency = new SnapshotValue(value);
	}
	public boolean getNull_Currency() {
		return currency == null || currency.isNull();
	}
	public void setNull_Currency() {
		currency = null;
	}
	/**
	 * When the VAT field is set, entityValue() is reached and may throw DataNotFoundException. An
	 * unset field returns DEFAULT_ValueAddedTax without throwing.
	 */
	public Entity getValueAddedTax() throws DataNotFoundException {
		if ( getNull_ValueAddedTax() ) return DEFAULT_ValueAddedTax;
		return valueAddedTax.entityValue();
	}
	public void setValueAddedTax( Entity value ) {
		valueAddedTax = new SnapshotValue(value);
	}
	public boolean getNull_ValueAddedTax() {
		return valueAddedTax == null || valueAddedTax.isNull();
	}
	public void setNull_ValueAddedTax() {
		valueAddedTax = null;
	}
	/**
	 * Unset returns 0.0, which looks the same as a stored zero price. getTradeDiscount behaves the
	 * same way.
	 */
	public double getHourlyPrice() {
		if ( getNull_HourlyPrice() ) return 0;
		return hourlyPrice.doubleValue();
	}
	public void setHourlyPrice( double value ) {
		// Any double is wrapped unchanged. No range or NaN check is made.
		hourlyPrice = new SnapshotValue(value);
	}
	public boolean getNull_HourlyPrice() {
		return hourlyPrice == null || hourlyPrice.isNull();
	}
	public void setNull_HourlyPrice() {
		hourlyPrice = null;
	}
	public double getTradeDiscount() {
		if ( getNull_TradeDiscount() ) return 0;
		return tradeDiscount.doubleValue();
	}
	public void setTradeDiscount( double value ) {
		tradeDiscount = new SnapshotValue(value);
	}
	public boolean getNull_TradeDiscount() {
		return tradeDiscount == null || tradeDiscount.isNull();
	}
	public void setNull_TradeDiscount() {
		tradeDiscount = null;
	}
	/**
	 * bank holds a Collection, and like the other collection getters it falls back to DEFAULT_Bank
	 * when unset.
	 */
	public Collection getBank() {
		if ( getNull_Bank() ) return DEFAULT_Bank;
		return bank.collectionValue();
	}
	public void setBank( Collection value ) {
		bank = new SnapshotValue(value);
	}
	public boolean getNull_Bank() {
		return bank == null || bank.isNull();
	}
	public void setNull_Bank() {
		bank = null;
	}
	public String getSpecial() {
		if ( getNull_Special() ) return DEFAULT_Special;
		return special.stringValue();
	}
	public void setSpecial( String value ) {
		special = new SnapshotValue(value);
	}
	public boolean getNull_Special() {
		return special == null || special.isNull();
	}
	public void setNull_Special() {
		special = null;
	}
	public String getProduct() {
		if ( getNull_Product() ) return DEFAULT_Product;
		return product.stringValue();
	}
	public void setProduct( String value ) {
		product = new SnapshotValue(value);
	}
	public boolean getNull_Product() {
		return product == null || product.isNull();
	}
	public void setNull_Product() {
		product = null;
	}
	public String getOwnSupplierNumber() {
		if ( getNull_OwnSupplierNumber() ) return DEFAULT_OwnSupplierNumber;
		return ownSupplierNumber.stringValue();
	}
	public void setOwnSupplierNumber( String value ) {
		ownSupplierNumber = new SnapshotValue(value);
	}
	public boolean getNull_OwnSupplierNumber() {
		return ownSupplierNumber == null || ownSupplierNumber.isNull();
	}
	public void setNull_OwnSupplierNumber() {
		ownSupplierNumber = null;
	}
	public String getCustomerNumber() {
		if ( getNull_CustomerNumber() ) return DEFAULT_CustomerNumber;
		return customerNumber.stringValue();
	}
	public void setCustomerNumber( String value ) {
		customerNumber = new SnapshotValue(value);
	}
	public boolean getNull_CustomerNumber() {
		return customerNumber == null || customerNumber.isNull();
	}
	public void setNull_CustomerNumber() {
		customerNumber = null;
	}
	/**
	 * Unset returns false, so an unset flag reads as not blocked. getPrivate follows the same
	 * rule.
	 */
	public boolean getBlocked() {
		if ( getNull_Blocked() ) return false;
		return blocked.booleanValue();
	}
	public void setBlocked( boolean value ) {
		blocked = new SnapshotValue(value);
	}
	public boolean getNull_Blocked() {
		return blocked == null || blocked.isNull();
	}
	public void setNull_Blocked() {
		blocked = null;
	}
	/**
	 * The reason is stored independently of the blocked flag. Setting or clearing one never
	 * changes the other, so a reason can remain stored while getBlocked() returns false.
	 */
	public String getReasonForBlocking() {
		if ( getNull_ReasonForBlocking() ) return DEFAULT_ReasonForBlocking;
		return reasonForBlocking.stringValue();
	}
	public void setReasonForBlocking( String value ) {
		reasonForBlocking = new SnapshotValue(value);
	}
	public boolean getNull_ReasonForBlocking() {
		return reasonForBlocking == null || reasonForBlocking.isNull();
	}
	public void setNull_ReasonForBlocking() {
		reasonForBlocking = null;
	}
	public boolean getPrivate() {
		if ( getNull_Private() ) return false;
		return Private.booleanValue();
	}
	public void setPrivate( boolean value ) {
		Private = new SnapshotValue(value);
	}
	public boolean getNull_Private() {
		return Private == null || Private.isNull();
	}
	public void setNull_Private() {
		Private = null;
	}
	public Collection getAddresses() {
		if ( getNull_Addresses() ) return DEFAULT_Addresses;
		return addresses.collectionValue();
	}
	public void setAddresses( Collection value ) {
		// Replacing the addresses wrapper leaves contacts and marketingActions untouched; each
		// collection field is set and cleared on its own.
		addresses = new SnapshotValue(value);
	}
	public boolean getNull_Addresses() {
		return addresses == null || addresses.isNull();
	}
	public void setNull_Addresses() {
		addresses = null;
	}
	public Collection getContacts() {
		if ( getNull_Contacts() ) return DEFAULT_Contacts;
		return contacts.collectionValue();
	}
	public void setContacts( Collection value ) {
		contacts = new SnapshotValue(value);
	}
	public boolean getNull_Contacts() {
		return contacts == null || contacts.isNull();
	}
	public void setNull_Contacts() {
		contacts = null;
	}
	public Collection getMarketingActions() {
		if ( getNull_MarketingActions() ) return DEFAULT_MarketingActions;
		return marketingActions.collectionValue();
	}
	public void setMarketingActions( Collection value ) {
		marketingActions = new SnapshotValue(value);
	}
	public boolean getNull_MarketingActions() {
		return marketingActions == null || marketingActions.isNull();
	}
	public void setNull_MarketingActions() {
		marketingActions = null;
	}
	/**
	 * Last field of the class, matched by the last branch in has(). Any added field needs a
	 * getter, a setter, both null methods and a has() branch to behave like the others.
	 */
	public String getNote() {
		if ( getNull_Note() ) return DEFAULT_Note;
		return note.stringValue();
	}
	public void setNote( String value ) {
		note = new SnapshotValue(value);
	}
	public boolean getNull_Note() {
		return note == null || note.isNull();
	}
	public void setNull_Note() {
		note = null;
	}
	/**
	 * The id is the contact number, so an unset contact number yields DEFAULT_ContactNumber as the
	 * id.
	 */
	public String getId() {
		return getContactNumber();
	}
	/**
	 * Writes the contact number, so setId and setContactNumber overwrite each other.
	 */
	public void setId( String value ) {
		setContactNumber(value);
	}
	/**
	 * Keys are the exact, case-sensitive field names, for example "wWW" and "Private". Any other
	 * string, including a different capitalisation, matches no branch and gives false. A null key
	 * throws NullPointerException at the first equals call.
	 */
	public boolean has( String field ) {
		// The checks run one after another, so an unknown key is compared against all 36 names
		// before the final false.
		if ( field.equals("contactNumber") ) return contactNumber != null;
		if ( field.equals("customer1") ) return customer1 != null;
		if ( field.equals("customer2") ) return customer2 != null;
		if ( field.equals("customer3") ) return customer3 != null;
		if ( field.equals("category") ) return category != null;
		if ( field.equals("reference") ) return reference != null;
		if ( field.equals("contactType") ) return contactType != null;
		if ( field.equals("branch") ) return branch != null;
		if ( field.equals("address") ) return address != null;
		if ( field.equals("postalCode") ) return postalCode != null;
		if ( field.equals("city") ) return city != null;
		if ( field.equals("country") ) return country != null;
		if ( field.equals("language") ) return language != null;
		if ( field.equals("phoneNumber") ) return phoneNumber != null;
		if ( field.equals("faxNumber") ) return faxNumber != null;
		if ( field.equals("email") ) return email != null;
		if ( field.equals("wWW") ) return wWW != null;
		// For the three entity fields, a getter that threw during copying leaves the field null.
		// has("employee"), has("currency") or has("valueAddedTax") then returns false after such a
		// copy.
		if ( field.equals("employee") ) return employee != null;
		if ( field.equals("employees") ) return employees != null;
		// has() and getNull_ can disagree. has() only tests that the wrapper exists, while
		// getNull_ also asks the wrapper's isNull(). A wrapper that reports isNull() therefore
		// gives has() true and getNull_ true together.
		if ( field.equals("paymentPeriod") ) return paymentPeriod != null;
		if ( field.equals("currency") ) return currency != null;
		if ( field.equals("valueAddedTax") ) return valueAddedTax != null;
		if ( field.equals("hourlyPrice") ) return hourlyPrice != null;
		if ( field.equals("tradeDiscount") ) return tradeDiscount != null;
		if ( field.equals("bank") ) return bank != null;
		if ( field.equals("special") ) return special != null;
		if ( field.equals("product") ) return product != null;
		if ( field.equals("ownSupplierNumber") ) return ownSupplierNumber != null;
		if ( field.equals("customerNumber") ) return customerNumber != null;
		if ( field.equals("blocked") ) return blocked != null;
		if ( field.equals("reasonForBlocking") ) return reasonForBlocking != null;
		// The key keeps the capital P because the field is named Private, which avoids the
		// reserved word private.
		if ( field.equals("Private") ) return Private != null;
		if ( field.equals("addresses") ) return addresses != null;
		if ( field.equals("contacts") ) return contacts != null;
		if ( field.equals("marketingActions") ) return marketingActions != null;
		if ( field.equals("note") ) return note != null;
		// Reached only for names that match no field.
		return false;
	}

	/**
	 * No entity type, realm or validity result is reported. These three methods return null, so
	 * callers must check the result before using it.
	 */
	public EntityType getEntityType() {
		return null;
	}
	public EntityRealm getRealm() {
		return null;
	}
	public DocumentValidity checkValid() {
		return null;
	}
	/**
	 * The save overloads, remove and reload have empty bodies. Calling them on a snapshot leaves
	 * every field exactly as it was.
	 */
	public void save() throws ApplicationException, DatastoreException {
	}
	public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
	}
	public void remove() throws ApplicationException, DatastoreException {
	}
	/**
	 * Permissions are constant, whatever the field contents: removal is refused here, while update
	 * and read are reported as allowed.
	 */
	public boolean getRemoveAllowed() {
		return false;
	}
	public boolean getUpdateAllowed() {
		return true;
	}
	/**
	 * Returns null whether includeType is true or false.
	 */
	public String getCaption( boolean includeType ) {
		return null;
	}
	public void reload() throws DatastoreException {
	}
	/**
	 * This method takes an Entity parameter, so it overloads Object.equals(Object) instead of
	 * overriding it. Only calls whose argument has the static type Entity reach this method.
	 */
	public boolean equals( Entity entity ) {
		return false;
	}
	/**
	 * A snapshot always reports itself as not persistent, no matter which fields are set.
	 */
	public boolean isPersistent() {
		return false;
	}
	public boolean getReadAllowed() {
		return true;
	}
	/**
	 * Returns null for any application passed in.
	 */
	public View createView( Application application ) {
		return null;
	}
	/**
	 * Always returns null. The setter below stores nothing, so this stays null after it is called.
	 */
	public IndividualAccessRights getIndividualAccessRights() {
		return null;

	}
	public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
	}
	/**
	 * Stays false, since setIndividualAccessRights keeps no state that could change.
	 */
	public boolean rightsHaveChanged() {
		return false;
	}
}
