/*
 * Keeps a detached copy of one contact's data that can be read and written through the Contact
 * interface without any storage behind it. Values come in through the copy constructor or the
 * setters, and each setter replaces the field's SnapshotValue outright. Values go out through
 * getters that fall back to DEFAULT_ constants, or to false for the two booleans, when a field is
 * unset. The getNull_ and setNull_ pairs and has tell set fields from unset ones, but has looks
 * only at whether the wrapper reference exists. The persistence, view and access-rights methods do
 * nothing or return fixed values, so a snapshot is never saved, removed or reloaded through
 * itself.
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

import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Customer;

import java.util.Collection;

/**
 * In-memory copy of a Contact with no data store or realm behind it; each field lives in its own
 * SnapshotValue. A field counts as null when its reference is null or its SnapshotValue reports
 * isNull.
 */
public class ContactSnapshot extends AbstractSnapshotEntity implements Contact {
	
	/**
	 * Every field stays null until its setter runs, and the setNull_ methods put it back to null.
	 */
	private SnapshotValue number;
	/**
	 * Holds a Customer entity that getCustomer reads back through entityValue, unlike the string
	 * fields around it.
	 */
	private SnapshotValue customer;
	private SnapshotValue gender;
	private SnapshotValue title;
	private SnapshotValue contactFirstName;
	private SnapshotValue contactName;
	private SnapshotValue department;
	private SnapshotValue function;
	private SnapshotValue phoneNumber;
	private SnapshotValue phonePrivate;
	private SnapshotValue handy;
	private SnapshotValue faxNumber;
	private SnapshotValue email;
	private SnapshotValue address;
	private SnapshotValue postalCode;
	private SnapshotValue city;
	private SnapshotValue country;
	/**
	 * Wraps a primitive boolean, read back through booleanValue; Private below works the same way.
	 */
	private SnapshotValue blocked;
	private SnapshotValue reasonForBlocking;
	/**
	 * Capitalised because private is a Java keyword.
	 */
	private SnapshotValue Private;
	private SnapshotValue note;
	private SnapshotValue notesKey;
	/**
	 * Holds a raw Collection, read back through collectionValue.
	 */
	private SnapshotValue actions;
	
	/**
	 * Leaves every field unset, so each getter returns its DEFAULT_ value, or false for the two
	 * booleans, until set.
	 */
	public ContactSnapshot (){
		
	}

	/**
	 * Copies only what the Contact getters return, not the getNull_ flags. A field that is null on
	 * the original arrives as that getter's result, and the original must not be null.
	 */
	public ContactSnapshot( Contact original ) {
		 // Because getId reads number, this line also gives the copy the same id as the original.
		 setNumber(original.getNumber());
		 try {
			// Only this getter declares DataNotFoundException, so only the customer copy is
			// guarded. The fields after it are still copied when the lookup fails.
			setCustomer(original.getCustomer());
		} catch (DataNotFoundException e) {
			// the customer stays unset when it cannot be loaded
		}
		 setGender(original.getGender());
		 setTitle(original.getTitle());
		 setContactFirstName(original.getContactFirstName());
		 setContactName(original.getContactName());
		 setDepartment(original.getDepartment());
		 setFunction(original.getFunction());
		 setPhoneNumber(original.getPhoneNumber());
		 setPhonePrivate(original.getPhonePrivate());
		 setHandy(original.getHandy());
		 setFaxNumber(original.getFaxNumber());
		 setEmail(original.getEmail());
		 setAddress(original.getAddress());
		 setPostalCode(original.getPostalCode());
		 setCity(original.getCity());
		 setCountry(original.getCountry());
		 // The original's boolean is passed as returned, so an unset flag on the original arrives
		 // here as false and is then stored as a set field.
		 setBlocked(original.getBlocked());
		 setReasonForBlocking(original.getReasonForBlocking());
		 setPrivate(original.getPrivate());
		 setNote(original.getNote());
		 setNotesKey(original.getNotesKey());
		 setActions(original.getActions());
		 
	}

	
	/**
	 * Number doubles as the snapshot's id.
	 */
	@Override
	public String getId() {
		// On a fresh snapshot this returns DEFAULT_Number, because number is still unset.
		return getNumber();
  }

	@Override
	public void setId(String id) {
		// setId(null) still creates a wrapper, so has("number") becomes true while getNull_Number
		// depends on SnapshotValue.isNull.
		setNumber(id);
		
	}

	

	@Override
	public String getNumber() {
		// Covers both a cleared field and a SnapshotValue holding null. Every string getter below
		// follows the same pattern.
		if( getNull_Number() ) return DEFAULT_Number;
        // Reached only when number is non-null and its wrapper does not report null, so
        // stringValue is never called on a missing field.
        return number.stringValue();
	}

	@Override
	public void setNumber(String value) {
		// Wraps even a null argument, so getNull_Number then depends on SnapshotValue.isNull
		// rather than on the reference.
		number = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Number() {
		// The reference is checked first, so isNull is never called on a cleared field.
		return number == null || number.isNull();
	}

	@Override
	public void setNull_Number() {
		// Drops the reference, after which getNumber returns DEFAULT_Number.
		number = null;
		
	}

	@Override
	public Customer getCustomer() throws DataNotFoundException {
		// When unset, returns DEFAULT_Customer without touching the held value. Otherwise the held
		// entity is cast, and a non-Customer value fails with ClassCastException.
		if( getNull_Customer() ) return DEFAULT_Customer;
        return (Customer) customer.entityValue();
	}

	@Override
	public void setCustomer(Customer value) {
		// A null Customer is still wrapped: has("customer") then returns true, and
		// getNull_Customer decides through isNull whether getCustomer returns DEFAULT_Customer.
		customer = new SnapshotValue( value );
		
	}

	@Override
	public boolean getNull_Customer() {
		return customer == null || customer.isNull();
	}

	@Override
	public void setNull_Customer() {
		 // After this, has("customer") returns false and getCustomer returns DEFAULT_Customer
		 // without throwing.
		 customer = null;
		
	}

	@Override
	public String getGender() {
		if( getNull_Gender() ) return DEFAULT_Gender;
        return gender.stringValue();
	}

	@Override
	public void setGender(String value) {
		gender = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Gender() {
		return gender == null || gender.isNull();
	}

	@Override
	public void setNull_Gender() {
		gender = null;
		
	}

	@Override
	public String getTitle() {
		if( getNull_Title() ) return DEFAULT_Title;
        return title.stringValue();
	}

	@Override
	public void setTitle(String value) {
		title = new SnapshotValue( value );
		
	}

	@Override
	public boolean getNull_Title() {
		return title == null || title.isNull();
	}

	@Override
	public void setNull_Title() {
		 title = null;
		
	}

	@Override
	public String getContactFirstName() {
		if( getNull_ContactFirstName() ) return DEFAULT_ContactFirstName;
        return contactFirstName.stringValue();
	}

	@Override
	public void setContactFirstName(String value) {
		contactFirstName = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_ContactFirstName() {
		return contactFirstName == null || contactFirstName.isNull();
	}

	@Override
	public void setNull_ContactFirstName() {
		 contactFirstName = null;
		
	}

	@Override
	public String getContactName() {
		if( getNull_ContactName() ) return DEFAULT_ContactName;
        return contactName.stringValue();
	}

	@Override
	public void setContactName(String value) {
		contactName = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_ContactName() {
		return contactName == null || contactName.isNull();
	}

	@Override
	public void setNull_ContactName() {
		contactName = null;
	}

	@Override
	public String getDepartment() {
		if( getNull_Department() ) return DEFAULT_Department;
        return department.stringValue();
	}

	@Override
	public void setDepartment(String value) {
		department = new SnapshotValue( value );
		
	}

	@Override
	public boolean getNull_Department() {
		return department == null || department.isNull();
	}

	@Override
	public void setNull_Department() {
		 department = null;
		
	}

	@Override
	public String getFunction() {
		if( getNull_Function() ) return DEFAULT_Function;
        return function.stringValue();
	}

	@Override
	public void setFunction(String value) {
		 function = new SnapshotValue( value );
		
	}

	@Override
	public boolean getNull_Function() {
		return function == null || function.isNull();
	}

	@Override
	public void setNull_Function() {
		 function = null;
		
	}

	@Override
	public String getPhoneNumber() {
		if( getNull_PhoneNumber() ) return DEFAULT_PhoneNumber;
        return phoneNumber.stringValue();
	}

	@Override
	public void setPhoneNumber(String value) {
		phoneNumber = new SnapshotValue( value );
		
		
	}

	@Override
	public boolean getNull_PhoneNumber() {
		return phoneNumber == null || phoneNumber.isNull();
	}

	@Override
	public void setNull_PhoneNumber() {
		 phoneNumber = null;
		
	}

	@Override
	public String getPhonePrivate() {
		if( getNull_PhonePrivate() ) return DEFAULT_PhonePrivate;
        return  phonePrivate.stringValue();
	}

	@Override
	public void setPhonePrivate(String value) {
		 phonePrivate = new SnapshotValue( value );
		
		
	}

	@Override
	public boolean getNull_PhonePrivate() {
		return phonePrivate == null || phonePrivate.isNull();
	}

	@Override
	public void setNull_PhonePrivate() {
		 phonePrivate = null;
		
	}

	@Override
	public String getHandy() {
		if( getNull_Handy() ) return DEFAULT_Handy;
        return handy.stringValue();
	}

	@Override
	public void setHandy(String value) {
		handy = new SnapshotValue( value );
		
	}

	@Override
	public boolean getNull_Handy() {
		return handy == null || handy.isNull();
	}

	@Override
	public void setNull_Handy() {
		 handy = null;
		
	}

	@Override
	public String getFaxNumber() {
		if( getNull_FaxNumber() ) return DEFAULT_FaxNumber;
        return  faxNumber.stringValue();
	}

	@Override
	public void setFaxNumber(String value) {
		faxNumber = new SnapshotValue( value );
		
	}

	@Override
	public boolean getNull_FaxNumber() {
		return faxNumber == null || faxNumber.isNull();
	}

	@Override
	public void setNull_FaxNumber() {
		 faxNumber = null;
		
	}

	@Override
	public String getEmail() {
		if( getNull_Email() ) return DEFAULT_Email;
        return  email.stringValue();
	}

	@Override
	public void setEmail(String value) {
		 email = new SnapshotValue( value );
		
	}

	@Override
	public boolean getNull_Email() {
		return email == null || email.isNull();
	}

	@Override
	public void setNull_Email() {
		 email = null;
		
	}

	@Override
	public String getAddress() {
		if( getNull_Address() ) return DEFAULT_Address;
        return address.stringValue();
	}

	@Override
	public void setAddress(String value) {
		address = new SnapshotValue( value );
		
	}

	@Override
	public boolean getNull_Address() {
		return address == null || address.isNull();
	}

	@Override
	public void setNull_Address() {
		 address = null;
		
	}

	@Override
	public String getPostalCode() {
		if( getNull_PostalCode() ) return DEFAULT_PostalCode;
        return postalCode.stringValue();
	}

	@Override
	public void setPostalCode(String value) {
		 postalCode = new SnapshotValue ( value );
		
	}

	@Override
	public boolean getNull_PostalCode() {
		return postalCode == null || postalCode.isNull();
	}

	@Override
	public void setNull_PostalCode() {
		 postalCode = null;
		
	}

	@Override
	public String getCity() {
		if( getNull_City() ) return DEFAULT_City;
        return city.stringValue();
	}

	@Override
	public void setCity(String value) {
		 city = new SnapshotValue( value );
		
	}

	@Override
	public boolean getNull_City() {
		return city == null || city.isNull();
	}

	@Override
	public void setNull_City() {
		city = null;
		
	}

	@Override
	public String getCountry() {
		if( getNull_Country() ) return DEFAULT_Country;
        return country.stringValue();
	}

	@Override
	public void setCountry(String value) {
		 country = new SnapshotValue( value );
		
	}

	@Override
	public boolean getNull_Country() {
		return country == null || country.isNull();
	}

	@Override
	public void setNull_Country() {
		 country = null;
		
	}

	@Override
	public boolean getBlocked() {
		// Unset reads as false, not as a DEFAULT_ constant. Use getNull_Blocked to tell an unset
		// field from false.
		if( getNull_Blocked() ) return false;
        // Reached only when the wrapper exists and is not null, so booleanValue always reads a
        // stored flag.
        return blocked.booleanValue();
	}

	@Override
	public void setBlocked(boolean value) {
		// Even setBlocked(false) creates a wrapper, so has("blocked") turns true; that is how an
		// explicit false differs from an unset field, since getBlocked returns false for both.
		blocked = new SnapshotValue( value );
		
	}

	@Override
	public boolean getNull_Blocked() {
		return blocked == null || blocked.isNull();
	}

	@Override
	public void setNull_Blocked() {
		 blocked = null;
		
	}

	@Override
	public String getReasonForBlocking() {
		if( getNull_ReasonForBlocking() ) return DEFAULT_ReasonForBlocking;
        return  reasonForBlocking.stringValue();
	}

	@Override
	public void setReasonForBlocking(String value) {
		reasonForBlocking = new SnapshotValue ( value );
		
	}

	@Override
	public boolean getNull_ReasonForBlocking() {
		return reasonForBlocking == null || reasonForBlocking.isNull();
	}

	@Override
	public void setNull_ReasonForBlocking() {
		reasonForBlocking = null;
		
	}

	@Override
	public boolean getPrivate() {
		// Unset reads as false, as with getBlocked; use getNull_Private to tell the two apart.
		if( getNull_Private() ) return false;
        // The field is named Private, so has must be asked for "Private" to reach it.
        return Private.booleanValue();
	}

	@Override
	public void setPrivate(boolean value) {
		 Private = new SnapshotValue( value );
		
	}

	@Override
	public boolean getNull_Private() {
		return Private == null || Private.isNull();
	}

	@Override
	public void setNull_Private() {
		 Private = null;
		
	}

	@Override
	public String getNote() {
		if( getNull_Note() ) return DEFAULT_Note;
        return  note.stringValue();
	}

	@Override
	public void setNote(String value) {
		note = new SnapshotValue( value );
		
	}

	@Override
	public boolean getNull_Note() {
		return note == null || note.isNull();
	}

	@Override
	public void setNull_Note() {
		note = null;
		
	}

	@Override
	public String getNotesKey() {
		if( getNull_NotesKey() ) return DEFAULT_NotesKey;
        return  notesKey.stringValue();
	}

	@Override
	public void setNotesKey(String value) {
		notesKey = new SnapshotValue( value );		
	}

	@Override
	public boolean getNull_NotesKey() {
		return notesKey == null || notesKey.isNull();
	}

	@Override
	public void setNull_NotesKey() {
		 notesKey = null;
		
	}
	

	@Override
	public Collection getActions() {
		// When unset, every call returns the same DEFAULT_Actions reference.
		if( getNull_Actions() ) return DEFAULT_Actions;
        // Returns whatever collectionValue yields for the stored wrapper, which is only reached
        // after the null check above.
        return  actions.collectionValue();
	}

	@Override
	public void setActions(Collection value) {
		// setActions(null) still stores a wrapper, so has("actions") becomes true while getActions
		// may fall back to DEFAULT_Actions through isNull.
		actions = new SnapshotValue( value );		
	}

	@Override
	public boolean getNull_Actions() {
		return actions == null || actions.isNull();
	}

	@Override
	public void setNull_Actions() {
		actions = null;
		
	}
	
	/**
	 * Keys are the Java field names, not the ContactFields strings: "number" matches here but
	 * "Number" does not, and only "Private" starts upper case. Any other name returns false, and a
	 * null name throws NullPointerException.
	 */
	@Override
    public boolean has( String field ) {
        // Each check tests only the reference, not isNull. For example, after setNumber(null)
        // has("number") is true, while after setNull_Number() it is false.
        if( field.equals( "number"  ) ) return number != null;
        if( field.equals( "customer"  ) ) return customer != null;
        if( field.equals( "gender"  ) ) return gender != null;
        if( field.equals( "title"  ) ) return title != null;
        if( field.equals( "contactFirstName"  ) ) return contactFirstName != null;
        if( field.equals( "contactName"  ) ) return contactName != null;
        if( field.equals( "department"  ) ) return department != null;
        if( field.equals( "function"  ) ) return function != null;
        if( field.equals( "phoneNumber"  ) ) return phoneNumber != null;
        if( field.equals( "phonePrivate"  ) ) return phonePrivate != null;
        if( field.equals( "handy"  ) ) return handy != null;
        if( field.equals( "faxNumber"  ) ) return faxNumber != null;
        if( field.equals( "email"  ) ) return email != null;
        if( field.equals( "address"  ) ) return address != null;
        if( field.equals( "postalCode"  ) ) return postalCode != null;
        if( field.equals( "city"  ) ) return city != null;
        if( field.equals( "country"  ) ) return country != null;
        if( field.equals( "blocked"  ) ) return blocked != null;
        if( field.equals( "reasonForBlocking"  ) ) return reasonForBlocking != null;
        if( field.equals( "Private"  ) ) return Private != null;
        if( field.equals( "note"  ) ) return note != null;
        if( field.equals( "notesKey"  ) ) return notesKey != null;
        if( field.equals( "actions"  ) ) return actions != null;
        // Unknown names such as "Number" or "private" land here, so a misspelt key reads the same
        // as an unset field.
        return false;
    }

	@Override
	public EntityType getEntityType() {
		// A snapshot has no entity type, so code that dereferences the result throws
		// NullPointerException.
		return null;
	}

	@Override
	public EntityRealm getRealm() {
		// No realm backs a snapshot, in line with the class not being stored anywhere.
		return null;
	}

	@Override
	public DocumentValidity checkValid() {
		// No validation is done, and callers receive null instead of a DocumentValidity.
		return null;
	}

	/**
	 * Does nothing and throws nothing, so any setter changes stay only in this object.
	 */
	@Override
	public void save() throws ApplicationException, DatastoreException {
		
	}

	/**
	 * Ignores the hints and, like save(), writes nothing.
	 */
	@Override
	public void save(UpdateHints updateHints) throws ApplicationException,
			DatastoreException {

		
	}

	/**
	 * Does nothing even though getRemoveAllowed reports false.
	 */
	@Override
	public void remove() throws ApplicationException, DatastoreException {
		
	}

	@Override
	public boolean getRemoveAllowed() {
		// Removal is reported as not allowed while updates are allowed, so a snapshot can be
		// edited but not deleted.
		return false;
	}

	@Override
	public boolean getUpdateAllowed() {
		return true;
	}

	@Override
	public String getCaption(boolean includeType) {
		// Returns null whether or not includeType is set.
		return null;
	}

	@Override
	public void reload() throws DatastoreException {
		
	}

	@Override
	public boolean equals(Entity entity) {
		
		// Returns false for every argument, even this same snapshot; it takes an Entity, so
		// equals(Object) lookups in collections use whatever the class inherits.
		return false;
	}

	@Override
	public boolean isPersistent() {
		
		// Always false, which matches save and reload doing nothing.
		return false;
	}

	@Override
	public boolean getReadAllowed() {
		
		// Reads are always allowed, with no rights check.
		return true;
	}

	@Override
	public View createView(Application application) {
		
		// No view is built, and the application argument is ignored.
		return null;
	}

	@Override
	public IndividualAccessRights getIndividualAccessRights() {
		
		// Always null, even after setIndividualAccessRights, because that setter stores nothing.
		return null;
	}

	@Override
	public void setIndividualAccessRights(
			IndividualAccessRights individualAccessRights) {
		
		
	}

	/**
	 * Always false, consistent with the rights setter keeping no state.
	 */
	@Override
	public boolean rightsHaveChanged() {
		
		return false;
	}
	
}
