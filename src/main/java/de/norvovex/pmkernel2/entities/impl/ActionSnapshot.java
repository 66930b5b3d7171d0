/*
 * Holds a detached Action whose fields each live in a SnapshotValue instead of in a realm or
 * datastore. A field is in one of three states. It is unset when the reference is null, which is
 * also what setNull_ produces. It can be set to a wrapper that reports null, or set to a real
 * value. Every getter checks getNull_ first and falls back to the interface's DEFAULT_ constant,
 * so no getter dereferences a null field. has(String) exposes the set/unset distinction by field
 * name. The remaining Entity methods do nothing or return fixed values, so a snapshot cannot be
 * saved, removed, reloaded or viewed.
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

import de.norvovex.pmkernel2.entities.Action;
import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Project;

import java.util.Collection;
import java.util.Date;

public class ActionSnapshot extends AbstractSnapshotEntity implements Action {

    /**
     * Each field below is null until its setter runs, and null again after its setNull_ method
     * runs.
     */
    private SnapshotValue action;

    private SnapshotValue customer;

    private SnapshotValue contact;

    private SnapshotValue project;

    private SnapshotValue date;

    private SnapshotValue toDo;

    private SnapshotValue priority;

    private SnapshotValue whenDone;

    private SnapshotValue employee;

    private SnapshotValue note;

    private SnapshotValue checked;

    private SnapshotValue definitionDate;

    private SnapshotValue link;

    /**
     * Leaves every field null, so each getter returns its default (false for Checked) and has() is
     * false for every name.
     */
    public ActionSnapshot() {

    }

    /**
     * Copies field by field through the setters. Plain value fields are always assigned, even when
     * the original's value is null, so afterwards has() returns true for them.
     */
    public ActionSnapshot( Action original ) {

        setAction( original.getAction() );

        // If a reference cannot be resolved, the field is left unset rather than failing the whole
        // copy. getNull_Customer then returns true and has("customer") returns false. The same
        // applies to contact, project and employee.
        try {
            setCustomer( original.getCustomer() );
        } catch ( DataNotFoundException ignored ) {}

        try {
            setContact( original.getContact() );
        } catch ( DataNotFoundException ignored ) {}

        try {
            setProject( original.getProject() );
        } catch ( DataNotFoundException ignored ) {}

        // An unset Date on the original comes back as null and is stored wrapped. The field then
        // counts as set for has("date"), but getNull_Date still looks at the wrapper.
        setDate( original.getDate() );

        setToDo( original.getToDo() );

        setPriority( original.getPriority() );

        setWhenDone( original.getWhenDone() );

        try {
            setEmployee( original.getEmployee() );
        } catch ( DataNotFoundException ignored ) {}

        setNote( original.getNote() );

        // getChecked returns a primitive, so an unset Checked on the original arrives here as a
        // stored false. For example, a fresh original gives getChecked() false and
        // getNull_Checked() false on this copy.
        setChecked( original.getChecked() );

        setDefinitionDate( original.getDefinitionDate() );

        setLink( original.getLink() );

    }

    public String getAction() {

        if ( getNull_Action() ) {
            return DEFAULT_Action;
        }

        return action.stringValue();

    }

    public void setAction( String value ) {

        // Each call replaces the wrapper. Passing null still marks the field as set for
        // has("action"), unlike setNull_Action.
        action = new SnapshotValue( value );

    }

    public boolean getNull_Action() {

        // True in two cases: the field was never set, or the wrapper reports null.
        return action == null || action.isNull();

    }

    public void setNull_Action() {

        // Clearing the reference makes has("action") false again, not just getNull_Action true.
        action = null;

    }

    public Customer getCustomer() throws DataNotFoundException {

        if ( getNull_Customer() ) {
            return DEFAULT_Customer;
        }

        // The cast narrows the wrapper's entity to Customer; the method keeps the
        // DataNotFoundException declared by Action.
        return (Customer) customer.entityValue();

    }

    public void setCustomer( Customer value ) {

        customer = new SnapshotValue( value );

    }

    public boolean getNull_Customer() {

        return customer == null || customer.isNull();

    }

    public void setNull_Customer() {

        customer = null;

    }

    public Contact getContact() throws DataNotFoundException {

        if ( getNull_Contact() ) {
            return DEFAULT_Contact;
        }

        return (Contact) contact.entityValue();

    }

    public void setContact( Contact value ) {

        contact = new SnapshotValue( value );

    }

    public boolean getNull_Contact() {

        return contact == null || contact.isNull();

    }

    public void setNull_Contact() {

        contact = null;

    }

    public Project getProject() throws DataNotFoundException {

        if ( getNull_Project() ) {
            return DEFAULT_Project;
        }

        return (Project) project.entityValue();

    }

    public void setProject( Project value ) {

        project = new SnapshotValue( value );

    }

    public boolean getNull_Project() {

        return project == null || project.isNull();

    }

    public void setNull_Project() {

        project = null;

    }

    public Date getDate() {

        if ( getNull_Date() ) {
            return DEFAULT_Date;
        }

        // Read as date-time, matching the dateTimeValue that ActionImpl uses for this field;
        // whenDone and definitionDate use dateValue.
        return (Date) date.dateTimeValue();

    }

    public void setDate( Date value ) {

        date = new SnapshotValue( value );

    }

    public boolean getNull_Date() {

        return date == null || date.isNull();

    }

    public void setNull_Date() {

        date = null;

    }

    public String getToDo() {

        if ( getNull_ToDo() ) {
            return DEFAULT_ToDo;
        }

        return toDo.stringValue();

    }

    public void setToDo( String value ) {

        toDo = new SnapshotValue( value );

    }

    public boolean getNull_ToDo() {

        return toDo == null || toDo.isNull();

    }

    public void setNull_ToDo() {

        toDo = null;

    }

    public String getPriority() {

        if ( getNull_Priority() ) {
            return DEFAULT_Priority;
        }

        return priority.stringValue();

    }

    public void setPriority( String value ) {

        priority = new SnapshotValue( value );

    }

    public boolean getNull_Priority() {

        return priority == null || priority.isNull();

    }

    public void setNull_Priority() {

        priority = null;

    }

    public Date getWhenDone() {

        if ( getNull_WhenDone() ) {
            return DEFAULT_WhenDone;
        }

        return (Date) whenDone.dateValue();

    }

    public void setWhenDone( Date value ) {

        whenDone = new SnapshotValue( value );

    }

    public boolean getNull_WhenDone() {

        return whenDone == null || whenDone.isNull();

    }

    public void setNull_WhenDone() {

        whenDone = null;

    }

    public Employee getEmployee() throws DataNotFoundException {

        if ( getNull_Employee() ) {
            return DEFAULT_Employee;
        }

        return (Employee) employee.entityValue();

    }

    public void setEmployee( Employee value ) {

        employee = new SnapshotValue( value );

    }

    public boolean getNull_Employee() {

        return employee == null || employee.isNull();

    }

    public void setNull_Employee() {

        employee = null;

    }

    public String getNote() {

        if ( getNull_Note() ) {
            return DEFAULT_Note;
        }

        return note.stringValue();

    }

    public void setNote( String value ) {

        note = new SnapshotValue( value );

    }

    public boolean getNull_Note() {

        return note == null || note.isNull();

    }

    public void setNull_Note() {

        note = null;

    }

    public boolean getChecked() {

        if ( getNull_Checked() ) {
            // Falls back to a literal false rather than a DEFAULT_ constant.
            return false;
        }

        return checked.booleanValue();

    }

    public void setChecked( boolean value ) {

        // Wraps a primitive boolean, so this field can never be set to a wrapper holding null
        // through this setter.
        checked = new SnapshotValue( value );

    }

    public boolean getNull_Checked() {

        return checked == null || checked.isNull();

    }

    public void setNull_Checked() {

        checked = null;

    }

    public Date getDefinitionDate() {

        if ( getNull_DefinitionDate() ) {
            return DEFAULT_DefinitionDate;
        }

        return (Date) definitionDate.dateValue();

    }

    public void setDefinitionDate( Date value ) {

        definitionDate = new SnapshotValue( value );

    }

    public boolean getNull_DefinitionDate() {

        return definitionDate == null || definitionDate.isNull();

    }

    public void setNull_DefinitionDate() {

        definitionDate = null;

    }

    public Collection getLink() {

        if ( getNull_Link() ) {
            return DEFAULT_Link;
        }

        // Returns whatever collection the wrapper yields for Link; setLink wrapped the caller's
        // collection as passed.
        return (Collection) link.collectionValue();

    }

    public void setLink(Collection value) {

        link = new SnapshotValue( value );

    }

    public boolean getNull_Link() {

        return link == null || link.isNull();

    }

    public void setNull_Link() {

        link = null;

    }

    @Override
    public String getId() {

        // As in ActionImpl, the Action string is the identifier, so setId(x) is the same as
        // setAction(x).
        return getAction();
    }

    @Override
    public void setId( String value ) {

        setAction( value );
    }

    /**
     * Tells whether the field with the given name has been set
     * (and not reset) on this snapshot.
     */
    public boolean has( String field ) {

        // Names are matched case-sensitively in lower camel case, not as the ActionFields keys. So
        // has("action") checks the field, while has("Action") falls through to false. A null name
        // throws NullPointerException at the first equals call.
        if ( field.equals( "action" ) ) {
            return action != null;
        }

        if ( field.equals( "customer" ) ) {
            return customer != null;
        }

        if ( field.equals( "contact" ) ) {
            return contact != null;
        }

        if ( field.equals( "project" ) ) {
            return project != null;
        }

        if ( field.equals( "date" ) ) {
            return date != null;
        }

        if ( field.equals( "toDo" ) ) {
            return toDo != null;
        }

        if ( field.equals( "priority" ) ) {
            return priority != null;
        }

        if ( field.equals( "whenDone" ) ) {
            return whenDone != null;
        }

        if ( field.equals( "employee" ) ) {
            return employee != null;
        }

        if ( field.equals( "note" ) ) {
            return note != null;
        }

        if ( field.equals( "checked" ) ) {
            return checked != null;
        }

        if ( field.equals( "definitionDate" ) ) {
            return definitionDate != null;
        }

        if ( field.equals( "link" ) ) {
            return link != null;
        }

        // Any unrecognised name returns false, the same answer as a known field that has never been set.
        return false;

    }

    /**
     * The snapshot belongs to no realm and no entity type, so code that needs either must use a
     * live entity instead.
     */
    public EntityType getEntityType() {

        return null;
    }

    public EntityRealm getRealm() {

        return null;
    }

    /**
     * No validation is done; callers get null instead of a DocumentValidity.
     */
    public DocumentValidity checkValid() {

        return null;
    }

    /**
     * Both save variants and remove do nothing, so changes to a snapshot are never written back by
     * these calls.
     */
    public void save() throws ApplicationException, DatastoreException {

    }

    public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {

    }

    public void remove() throws ApplicationException, DatastoreException {

    }

    /**
     * Removal is reported as not allowed, while updates and reads below are reported as allowed,
     * since setters only change this in-memory copy.
     */
    public boolean getRemoveAllowed() {

        return false;
    }

    public boolean getUpdateAllowed() {

        return true;
    }

    public String getCaption( boolean includeType ) {

        return null;
    }

    /**
     * Does nothing; there is no store to reload from.
     */
    public void reload() throws DatastoreException {

    }

    /**
     * Returns false for every argument, even this snapshot itself. It takes an Entity, so
     * Object.equals(Object) is not affected.
     */
    public boolean equals( Entity entity ) {

        return false;
    }

    /**
     * Always false, matching the fact that save never persists anything.
     */
    public boolean isPersistent() {

        return false;
    }

    public boolean getReadAllowed() {
        return true;
    }

    /**
     * No view can be created for a snapshot; callers get null.
     */
    public View createView( Application application ) {

        return null;
    }

    /**
     * No access rights are kept: the getter returns null, the setter ignores its argument and
     * rightsHaveChanged is always false.
     */
    public IndividualAccessRights getIndividualAccessRights() {

        return null;
    }

    public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {

    }

    public boolean rightsHaveChanged() {

        return false;
    }

}
