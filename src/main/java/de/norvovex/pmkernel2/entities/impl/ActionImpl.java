/*
 * Implements Action as a live entity whose values sit in the inherited data object (a
 * NamedDataSupport). Each accessor forwards to that object under a key from ActionFields. The
 * typed read chosen decides how the stored value comes back: stringValue, entityValue (which can
 * throw DataNotFoundException), dateTimeValue, dateValue, booleanValue or collectionValue. The
 * four constructors differ only in where the data object comes from. getId and setId are aliases
 * for the Action field, so that string serves as the identifier.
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

import de.norvovex.pmkernel2.entities.Action;
import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Project;

import java.util.Collection;
import java.util.Date;

public class ActionImpl extends AbstractEntityImpl implements Action {

    /**
     * Uses the caller's data object as given. Every constructor passes
     * PMKernelEntityRealmType.ACTION and ActionFields.FIELD_ACTION to the superclass.
     */
    public ActionImpl( EntityRealm realm, NamedDataSupport data ) {

        super( realm, PMKernelEntityRealmType.ACTION, data, ActionFields.FIELD_ACTION );
    }

    public ActionImpl( EntityRealm realm, Document document ) {

        // The realm is cast to AbstractEntityRealm before the document is wrapped, so a realm of
        // any other class fails here with ClassCastException.
        super( realm, PMKernelEntityRealmType.ACTION,
               new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ),
               ActionFields.FIELD_ACTION );
    }

    public ActionImpl( EntityRealm realm ) {

        // Starts from a new SimpleNamedDataSupport instead of a document.
        super( realm, PMKernelEntityRealmType.ACTION, new SimpleNamedDataSupport(), ActionFields.FIELD_ACTION );
    }

    public ActionImpl(EntityRealm realm, AbstractEntityImpl entity) {
        // Builds an Action over whatever data object the given entity returns from getData(),
        // whatever that entity's own type is.
        super(realm, PMKernelEntityRealmType.ACTION, entity.getData(), ActionFields.FIELD_ACTION);
    }

    public String getAction() {

        return (String) data.stringValue( ActionFields.FIELD_ACTION );
    }

    public void setAction( String value ) {

        data.setValue( ActionFields.FIELD_ACTION, value );
    }

    public boolean getNull_Action() {

        return data.getNull( ActionFields.FIELD_ACTION );
    }

    public void setNull_Action() {

        data.setNull( ActionFields.FIELD_ACTION );
    }

    public Customer getCustomer() throws DataNotFoundException {

        // entityValue resolves the stored reference, which is why this getter, unlike the plain
        // ones, declares DataNotFoundException.
        return (Customer) data.entityValue( ActionFields.FIELD_CUSTOMER );
    }

    public void setCustomer( Customer value ) {

        // The setter stores the entity object itself under the key; resolution happens only on the
        // next read.
        data.setValue( ActionFields.FIELD_CUSTOMER, value );
    }

    public boolean getNull_Customer() {

        return data.getNull( ActionFields.FIELD_CUSTOMER );
    }

    public void setNull_Customer() {

        data.setNull( ActionFields.FIELD_CUSTOMER );
    }

    public Contact getContact() throws DataNotFoundException {

        return (Contact) data.entityValue( ActionFields.FIELD_CONTACT );
    }

    public void setContact( Contact value ) {

        data.setValue( ActionFields.FIELD_CONTACT, value );
    }

    public boolean getNull_Contact() {

        return data.getNull( ActionFields.FIELD_CONTACT );
    }

    public void setNull_Contact() {

        data.setNull( ActionFields.FIELD_CONTACT );
    }

    public Project getProject() throws DataNotFoundException {

        return (Project) data.entityValue( ActionFields.FIELD_PROJECT );
    }

    public void setProject( Project value ) {

        data.setValue( ActionFields.FIELD_PROJECT, value );
    }

    public boolean getNull_Project() {

        return data.getNull( ActionFields.FIELD_PROJECT );
    }

    public void setNull_Project() {

        data.setNull( ActionFields.FIELD_PROJECT );
    }

    public Date getDate() {

        // Date is read with dateTimeValue, whereas WhenDone and DefinitionDate below use
        // dateValue. Changing one read method without the others would change how these fields
        // compare.
        return (Date) data.dateTimeValue( ActionFields.FIELD_DATE );
    }

    public void setDate( Date value ) {

        data.setValue( ActionFields.FIELD_DATE, value );
    }

    public boolean getNull_Date() {

        return data.getNull( ActionFields.FIELD_DATE );
    }

    public void setNull_Date() {

        data.setNull( ActionFields.FIELD_DATE );
    }

    public String getToDo() {

        return (String) data.stringValue( ActionFields.FIELD_TO_DO );
    }

    public void setToDo( String value ) {

        data.setValue( ActionFields.FIELD_TO_DO, value );
    }

    public boolean getNull_ToDo() {

        return data.getNull( ActionFields.FIELD_TO_DO );
    }

    public void setNull_ToDo() {

        data.setNull( ActionFields.FIELD_TO_DO );
    }

    public String getPriority() {

        return (String) data.stringValue( ActionFields.FIELD_PRIORITY );
    }

    public void setPriority( String value ) {

        data.setValue( ActionFields.FIELD_PRIORITY, value );
    }

    public boolean getNull_Priority() {

        return data.getNull( ActionFields.FIELD_PRIORITY );
    }

    public void setNull_Priority() {

        data.setNull( ActionFields.FIELD_PRIORITY );
    }

    public Date getWhenDone() {

        // Read through dateValue, as DefinitionDate is, rather than the dateTimeValue used for
        // Date.
        return (Date) data.dateValue( ActionFields.FIELD_WHEN_DONE );
    }

    public void setWhenDone( Date value ) {

        data.setValue( ActionFields.FIELD_WHEN_DONE, value );
    }

    public boolean getNull_WhenDone() {

        return data.getNull( ActionFields.FIELD_WHEN_DONE );
    }

    public void setNull_WhenDone() {

        data.setNull( ActionFields.FIELD_WHEN_DONE );
    }

    public Employee getEmployee() throws DataNotFoundException {

        return (Employee) data.entityValue( ActionFields.FIELD_EMPLOYEE );
    }

    public void setEmployee( Employee value ) {

        data.setValue( ActionFields.FIELD_EMPLOYEE, value );
    }

    public boolean getNull_Employee() {

        return data.getNull( ActionFields.FIELD_EMPLOYEE );
    }

    public void setNull_Employee() {

        data.setNull( ActionFields.FIELD_EMPLOYEE );
    }

    public String getNote() {

        return (String) data.stringValue( ActionFields.FIELD_NOTE );
    }

    public void setNote( String value ) {

        data.setValue( ActionFields.FIELD_NOTE, value );
    }

    public boolean getNull_Note() {

        return data.getNull( ActionFields.FIELD_NOTE );
    }

    public void setNull_Note() {

        data.setNull( ActionFields.FIELD_NOTE );
    }

    public boolean getChecked() {

        // booleanValue returns a primitive, so an unset Checked cannot be seen here; use
        // getNull_Checked for that.
        return data.booleanValue( ActionFields.FIELD_CHECKED );
    }

    public void setChecked( boolean value ) {

        // Passes a primitive boolean, so the setValue variant used here differs from the one for
        // the object-valued setters.
        data.setValue( ActionFields.FIELD_CHECKED, value );
    }

    public boolean getNull_Checked() {

        return data.getNull( ActionFields.FIELD_CHECKED );
    }

    public void setNull_Checked() {

        data.setNull( ActionFields.FIELD_CHECKED );
    }

    public Date getDefinitionDate() {

        return (Date) data.dateValue( ActionFields.FIELD_DEFINITION_DATE );
    }

    public void setDefinitionDate( Date value ) {

        data.setValue( ActionFields.FIELD_DEFINITION_DATE, value );
    }

    public boolean getNull_DefinitionDate() {

        return data.getNull( ActionFields.FIELD_DEFINITION_DATE );
    }

    public void setNull_DefinitionDate() {

        data.setNull( ActionFields.FIELD_DEFINITION_DATE );
    }

    public Collection getLink() {

        // The field holds a collection, read with collectionValue and stored back as passed by
        // setLink.
        return (Collection) data.collectionValue( ActionFields.FIELD_LINK );
    }

    public void setLink(Collection value) {

        data.setValue( ActionFields.FIELD_LINK, value );
    }

    public boolean getNull_Link() {

        return data.getNull( ActionFields.FIELD_LINK );
    }

    public void setNull_Link() {

        data.setNull( ActionFields.FIELD_LINK );
    }

    @Override
    public String getId() {

        // The Action string doubles as the identifier, so renaming an action through setAction
        // also changes getId.
        return getAction();
    }

    @Override
    public void setId( String value ) {

        // Writes the same key as setAction; there is no separate id field.
        setAction( value );
    }

}
