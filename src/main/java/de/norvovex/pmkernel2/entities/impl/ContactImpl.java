/*
 * Presents a named-data store as a contact entity, where each property is a single call on the
 * inherited data object, keyed by a FIELD_ constant. The four constructors differ only in where
 * that store comes from: it is supplied directly, built over a Document, created empty, or taken
 * from another entity. Each property has a getter, a setter, a getNull_ check and a setNull_
 * clear, all using the same key, so no state is held locally. The entity id is not stored
 * separately but is mapped onto the Number field.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Collection;

public class ContactImpl extends AbstractEntityImpl implements Contact {
	
	
	/**
	 * Uses the given store as it is. The realm type CONTACT and the key "Number" are repeated in
	 * all four constructors, so a change to either must be made in each one.
	 */
	public ContactImpl( EntityRealm realm, NamedDataSupport data ) {
        super( realm, PMKernelEntityRealmType.CONTACT, data, "Number" );
    }
    
    
    /**
     * Wraps the Document in a DocumentNamedDataSupport. The realm is cast to AbstractEntityRealm,
     * so a realm of any other type throws ClassCastException here.
     */
    public ContactImpl( EntityRealm realm, Document document ) {
        super( realm, PMKernelEntityRealmType.CONTACT,
            new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), "Number" );
    }
    
    
    /**
     * Starts from a new SimpleNamedDataSupport rather than existing data, for entities that are
     * filled in through the setters.
     */
    public ContactImpl( EntityRealm realm ) {
        super( realm, PMKernelEntityRealmType.CONTACT,
            new SimpleNamedDataSupport(), "Number" );
    }
    
    
    /**
     * Reuses whatever entity.getData() returns rather than building a new store. A null entity
     * throws NullPointerException while the arguments are evaluated.
     */
    public ContactImpl( EntityRealm realm, AbstractEntityImpl entity ) {
        super( realm, PMKernelEntityRealmType.CONTACT,
            entity.getData(), "Number" );
    }
    

	@Override
	public String getNumber() {
		// Number doubles as the entity id (see getId), so setting or clearing it here changes the
		// id too.
		return data.stringValue(FIELD_NUMBER);
	}

	@Override
	public void setNumber(String value) {
		data.setValue( FIELD_NUMBER, value);
		
	}

	@Override
	public boolean getNull_Number() {
		return data.getNull( FIELD_NUMBER);
	}

	@Override
	public void setNull_Number() {
		// Clearing Number also clears what getId reads.
		data.setNull( FIELD_NUMBER );
		
	}

	@Override
	public Customer getCustomer() throws DataNotFoundException {
		// entityValue returns a general value that is cast here. A stored value of another type
		// fails with ClassCastException, and the declared DataNotFoundException can come out of
		// the lookup.
		return (Customer)data.entityValue( FIELD_CUSTOMER);
	}

	@Override
	public void setCustomer(Customer value) {
		// Stores the Customer under its key. Reading it back goes through entityValue and a cast,
		// not through a plain string read.
		data.setValue( FIELD_CUSTOMER, value);
		
	}

	@Override
	public boolean getNull_Customer() {
		return data.getNull( FIELD_CUSTOMER);
	}

	@Override
	public void setNull_Customer() {
		data.setNull( FIELD_CUSTOMER);
		
	}

	@Override
	public String getGender() {
		// The string properties from here through Country share one pattern: stringValue reads,
		// setValue writes, and getNull and setNull test and clear the same key. A new property
		// needs all four methods plus a matching FIELD_ constant.
		return data.stringValue( FIELD_GENDER);
	}

	@Override
	public void setGender(String value) {
		data.setValue( FIELD_GENDER, value);
		
	}

	@Override
	public boolean getNull_Gender() {
		return data.getNull( FIELD_GENDER);
	}

	@Override
	public void setNull_Gender() {
		data.setNull( FIELD_GENDER);
		
	}

	@Override
	public String getTitle() {
		return data.stringValue( FIELD_TITLE);
	}

	@Override
	public void setTitle(String value) {
		data.setValue( FIELD_TITLE, value);
		
	}

	@Override
	public boolean getNull_Title() {
		return data.getNull( FIELD_TITLE);
	}

	@Override
	public void setNull_Title() {
		data.setNull( FIELD_TITLE);
		
	}

	@Override
	public String getContactFirstName() {
		return data.stringValue( FIELD_CONTACT_FIRST_NAME);
	}

	@Override
	public void setContactFirstName(String value) {
		data.setValue( FIELD_CONTACT_FIRST_NAME, value);
		
	}

	@Override
	public boolean getNull_ContactFirstName() {
		return data.getNull( FIELD_CONTACT_FIRST_NAME);
	}

	@Override
	public void setNull_ContactFirstName() {
		data.setNull( FIELD_CONTACT_FIRST_NAME);
		
	}

	@Override
	public String getContactName() {
		return data.stringValue( FIELD_CONTACT_NAME);
	}

	@Override
	public void setContactName(String value) {
		data.setValue( FIELD_CONTACT_NAME, value);
		
	}

	@Override
	public boolean getNull_ContactName() {
		return data.getNull( FIELD_CONTACT_NAME);
	}

	@Override
	public void setNull_ContactName() {
		data.setNull( FIELD_CONTACT_NAME );
		
	}

	@Override
	public String getDepartment() {
		return data.stringValue( FIELD_DEPARTMENT);
	}

	@Override
	public void setDepartment(String value) {
		data.setValue( FIELD_DEPARTMENT, value);
		
	}

	@Override
	public boolean getNull_Department() {
		return data.getNull( FIELD_DEPARTMENT);
	}

	@Override
	public void setNull_Department() {
		data.setNull( FIELD_DEPARTMENT);
		
	}

	@Override
	public String getFunction() {
		return data.stringValue( FIELD_FUNCTION);
	}

	@Override
	public void setFunction(String value) {
		data.setValue( FIELD_FUNCTION, value);
		
	}

	@Override
	public boolean getNull_Function() {
		return data.getNull( FIELD_FUNCTION);
	}

	@Override
	public void setNull_Function() {
		data.setNull( FIELD_FUNCTION);
		
	}
	

	@Override
	public String getPhoneNumber() {
		// PhoneNumber, PhonePrivate, Handy and FaxNumber are four independent keys, and nothing
		// here keeps them in step.
		return data.stringValue( FIELD_PHONE_NUMBER);
	}

	@Override
	public void setPhoneNumber(String value) {
		data.setValue( FIELD_PHONE_NUMBER, value);
		
	}

	@Override
	public boolean getNull_PhoneNumber() {
		return data.getNull( FIELD_PHONE_NUMBER);
	}

	@Override
	public void setNull_PhoneNumber() {
		data.setNull( FIELD_PHONE_NUMBER);
		
	}

	@Override
	public String getPhonePrivate() {
		return data.stringValue( FIELD_PHONE_PRIVATE);
	}

	@Override
	public void setPhonePrivate(String value) {
		data.setValue( FIELD_PHONE_PRIVATE, value);
		
	}

	@Override
	public boolean getNull_PhonePrivate() {
		return data.getNull( FIELD_PHONE_PRIVATE);
	}

	@Override
	public void setNull_PhonePrivate() {
		data.setNull( FIELD_PHONE_PRIVATE);
		
	}

	@Override
	public String getHandy() {
		return data.stringValue( FIELD_HANDY);
	}

	@Override
	public void setHandy(String value) {
		data.setValue( FIELD_HANDY, value);
		
	}

	@Override
	public boolean getNull_Handy() {
		return data.getNull( FIELD_HANDY);
	}

	@Override
	public void setNull_Handy() {
		data.setNull( FIELD_HANDY);
		
	}

	@Override
	public String getFaxNumber() {
		return data.stringValue( FIELD_FAX_NUMBER);
	}

	@Override
	public void setFaxNumber(String value) {
		data.setValue( FIELD_FAX_NUMBER, value);
		
	}

	@Override
	public boolean getNull_FaxNumber() {
		return data.getNull( FIELD_FAX_NUMBER);
	}

	@Override
	public void setNull_FaxNumber() {
		data.setNull( FIELD_FAX_NUMBER);
		
	}

	@Override
	public String getEmail() {
		// No format check runs before storing, so whatever string arrives is written under the
		// key.
		return data.stringValue( FIELD_EMAIL);
	}

	@Override
	public void setEmail(String value) {
		data.setValue( FIELD_EMAIL, value);
		
	}

	@Override
	public boolean getNull_Email() {
		return data.getNull( FIELD_EMAIL);
	}

	@Override
	public void setNull_Email() {
		data.setNull( FIELD_EMAIL );
		
	}

	@Override
	public String getAddress() {
		return data.stringValue( FIELD_ADDRESS);
	}

	@Override
	public void setAddress(String value) {
		data.setValue( FIELD_ADDRESS, value);
		
	}

	@Override
	public boolean getNull_Address() {
		return data.getNull( FIELD_ADDRESS);
	}

	@Override
	public void setNull_Address() {
		data.setNull( FIELD_ADDRESS);
		
	}

	@Override
	public String getPostalCode() {
		// The postal code is kept as a String, so leading zeros and letters pass through
		// unchanged.
		return data.stringValue( FIELD_POSTAL_CODE);
	}

	@Override
	public void setPostalCode(String value) {
		data.setValue( FIELD_POSTAL_CODE, value);
		
	}

	@Override
	public boolean getNull_PostalCode() {
		return data.getNull( FIELD_POSTAL_CODE);
	}

	@Override
	public void setNull_PostalCode() {
		data.setNull( FIELD_POSTAL_CODE);
		
	}

	@Override
	public String getCity() {
		return data.stringValue( FIELD_CITY );
	}

	@Override
	public void setCity(String value) {
		data.setValue( FIELD_CITY , value);
		
	}

	@Override
	public boolean getNull_City() {
		return data.getNull( FIELD_CITY);
	}

	@Override
	public void setNull_City() {
		data.setNull( FIELD_CITY );
		
	}

	@Override
	public String getCountry() {
		return data.stringValue( FIELD_COUNTRY );
	}

	@Override
	public void setCountry(String value) {
		data.setValue( FIELD_COUNTRY , value);
		
	}

	@Override
	public boolean getNull_Country() {
		return data.getNull( FIELD_COUNTRY );
	}

	@Override
	public void setNull_Country() {
		data.setNull( FIELD_COUNTRY );
		
	}

	@Override
	public boolean getBlocked() {
		// booleanValue yields a primitive, which cannot carry null. getNull_Blocked is how to tell
		// an unset flag from a stored one.
		return data.booleanValue( FIELD_BLOCKED);
	}

	@Override
	public void setBlocked(boolean value) {
		// The boolean is autoboxed when passed to setValue. Blocked and ReasonForBlocking are set
		// independently, so blocking a contact neither requires nor records a reason.
		data.setValue( FIELD_BLOCKED, value);
		
	}

	@Override
	public boolean getNull_Blocked() {
		return data.getNull( FIELD_BLOCKED);
	}

	@Override
	public void setNull_Blocked() {
		data.setNull( FIELD_BLOCKED );
		
	}

	@Override
	public String getReasonForBlocking() {
		return data.stringValue( FIELD_REASON_FOR_BLOCKING );
	}

	@Override
	public void setReasonForBlocking(String value) {
		data.setValue( FIELD_REASON_FOR_BLOCKING , value);
		
	}

	@Override
	public boolean getNull_ReasonForBlocking() {
		return data.getNull( FIELD_REASON_FOR_BLOCKING );
	}

	@Override
	public void setNull_ReasonForBlocking() {
		data.setNull( FIELD_REASON_FOR_BLOCKING );
		
	}

	@Override
	public boolean getPrivate() {
		// This is read the same way as getBlocked. Use getNull_Private to detect an unset flag.
		return data.booleanValue( FIELD_PRIVATE);
	}

	@Override
	public void setPrivate(boolean value) {
		data.setValue( FIELD_PRIVATE, value);
		
	}

	@Override
	public boolean getNull_Private() {
		return data.getNull( FIELD_PRIVATE);
	}

	@Override
	public void setNull_Private() {
		data.setNull( FIELD_PRIVATE );
		
	}

	@Override
	public String getNote() {
		return data.stringValue( FIELD_NOTE);
	}

	@Override
	public void setNote(String value) {
		data.setValue( FIELD_NOTE, value);
		
	}

	@Override
	public boolean getNull_Note() {
		return data.getNull( FIELD_NOTE);
	}

	@Override
	public void setNull_Note() {
		data.setNull( FIELD_NOTE );
		
	}

	@Override
	public String getNotesKey() {
		// NotesKey uses a different key from Note, and the two are read and written independently.
		return data.stringValue( FIELD_NOTES_KEY);
	}

	@Override
	public void setNotesKey(String value) {
		data.setValue( FIELD_NOTES_KEY, value);
		
	}

	@Override
	public boolean getNull_NotesKey() {
		return data.getNull( FIELD_NOTES_KEY);
	}

	@Override
	public void setNull_NotesKey() {
		data.setNull( FIELD_NOTES_KEY);
		
	}

	@Override
	public Collection getActions() {
		// Returns a raw Collection with no element type, so callers must cast each element
		// themselves.
		return data.collectionValue( FIELD_ACTIONS);
	}

	@Override
	public void setActions(Collection value) {
		// Replaces the Actions value as a whole. There is no way here to add or remove a single
		// element.
		data.setValue( FIELD_ACTIONS , value);
		
	}

	@Override
	public boolean getNull_Actions() {
		return data.getNull( FIELD_ACTIONS);
	}

	@Override
	public void setNull_Actions() {
		data.setNull( FIELD_ACTIONS );
		
	}

	@Override
	public String getId() {
		// The id has no key of its own. getId delegates to getNumber, so after setNumber(x), getId
		// returns whatever getNumber returns.
		return getNumber();
	}

	@Override
	public void setId(String value) {
		// Writing the id rewrites the Number field, the same name passed as "Number" to the
		// superclass in every constructor.
		setNumber(value);
		
	}
	
}
