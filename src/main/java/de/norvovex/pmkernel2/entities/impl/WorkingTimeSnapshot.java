/*
 * Holds a detached copy of a working-time record's ten fields, each wrapped in a SnapshotValue, so
 * the record can be read through the WorkingTime getters without a datastore. Values arrive
 * through the copy constructor, which reads every getter of another WorkingTime, or through the
 * individual setters. Each getter falls back to a default when its field is unset. The id is not
 * stored but rebuilt from employee, date and presence on every call, so changing any of those
 * three changes the id. Persistence, access-rights and view methods do nothing or return fixed
 * values, so saving or removing a snapshot touches no datastore.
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
import com.infodesire.v20.entity.util.EntityUtils;
import com.infodesire.v20.gui.View;

import de.norvovex.pmkernel2.entities.WorkingTime;

import java.util.Date;

/**
 * In-memory WorkingTime holding each field as a SnapshotValue. A null reference means the field is
 * unset, and setNull_ methods restore that state.
 */
public class WorkingTimeSnapshot extends AbstractSnapshotEntity implements
        WorkingTime {
    
    /**
     * One SnapshotValue per WorkingTime property; has() looks each one up by this field name.
     */
    private SnapshotValue employee;
    
    private SnapshotValue date;
    
    private SnapshotValue presence;
    
    private SnapshotValue duration;
    
    private SnapshotValue times;
    
    private SnapshotValue mode;
    
    private SnapshotValue note;
    
    private SnapshotValue internalNote;
    
    private SnapshotValue furtherNote;
    
    private SnapshotValue furtherInternalNote;
    
    /**
     * Leaves all ten fields null, so every getNull_ method returns true and every getter returns
     * its default until a setter runs.
     */
    public WorkingTimeSnapshot() {
    }
    
    /**
     * Copies through the original's getters and never calls a setNull_ method. An unset field in
     * the original therefore arrives as whatever its getter returned, not as unset.
     */
    public WorkingTimeSnapshot(WorkingTime original) {
        try {
            // Each entity reference is copied in its own try. A DataNotFoundException leaves only
            // that field unset and the copy continues.
            setEmployee(original.getEmployee());
        } catch (DataNotFoundException ex) {
        }
        // These getters are called without a try because none of them declares a checked exception
        // here. Each setter stores a new wrapper, so after the copy has() returns true for these
        // seven fields even when the original had them unset.
        setDate(original.getDate());
        setPresence(original.getPresence());
        setDuration(original.getDuration());
        setTimes(original.getTimes());
        setMode(original.getMode());
        setNote(original.getNote());
        setInternalNote(original.getInternalNote());
        try {
            // If the getter throws, furtherNote keeps its null reference and later reads back as
            // DEFAULT_FurtherNote.
            setFurtherNote(original.getFurtherNote());
        } catch (DataNotFoundException ex) {
        }
        try {
            setFurtherInternalNote(original.getFurtherInternalNote());
        } catch (DataNotFoundException ex) {
        }
        
    }
    
    @Override
    public Entity getEmployee() throws DataNotFoundException {
        // When unset, the DEFAULT_Employee constant is returned and the stored SnapshotValue is
        // not read.
        if (getNull_Employee()) {
            return DEFAULT_Employee;
        }
        // A DataNotFoundException from here passes to the caller; the copy constructor and getId
        // both catch it.
        return employee.entityValue();
    }
    
    @Override
    public void setEmployee(Entity value) {
        // Always replaces the reference with a new wrapper, even for a null Entity. After that,
        // getNull_Employee depends only on whether the wrapper reports null.
        employee = new SnapshotValue(value);
    }
    
    @Override
    public boolean getNull_Employee() {
        // Unset covers both a field never assigned and one whose SnapshotValue reports null.
        return employee == null || employee.isNull();
    }
    
    @Override
    public void setNull_Employee() {
        // Dropping the reference is the only way to make has("employee") false again;
        // setEmployee(null) still leaves a non-null wrapper.
        employee = null;
    }
    
    @Override
    public Date getDate() {
        if (getNull_Date()) {
            return DEFAULT_Date;
        }
        return date.dateValue();
    }
    
    @Override
    public void setDate(Date value) {
        // Date is one of the three id parts, so setting or clearing it changes what getId returns.
        date = new SnapshotValue(value);
    }
    
    @Override
    public boolean getNull_Date() {
        return date == null || date.isNull();
    }
    
    @Override
    public void setNull_Date() {
        date = null;
    }
    
    @Override
    public String getPresence() {
        if (getNull_Presence()) {
            return DEFAULT_Presence;
        }
        return presence.stringValue();
    }
    
    @Override
    public void setPresence(String value) {
        // Presence is the third id part, together with employee and date, so a new value here
        // changes the id too.
        presence = new SnapshotValue(value);
    }
    
    @Override
    public boolean getNull_Presence() {
        return presence == null || presence.isNull();
    }
    
    @Override
    public void setNull_Presence() {
        presence = null;
    }
    
    @Override
    public double getDuration() {
        // No default constant is used here. An unset Duration reads as 0.0, the same as a stored
        // zero.
        if (getNull_Duration()) {
            return 0.0;
        }
        return duration.doubleValue();
    }
    
    @Override
    public void setDuration(double value) {
        // The parameter is a primitive, so this setter cannot store a null; only setNull_Duration
        // makes the field unset.
        duration = new SnapshotValue(value);
    }
    
    @Override
    public boolean getNull_Duration() {
        return duration == null || duration.isNull();
    }
    
    @Override
    public void setNull_Duration() {
        duration = null;
    }
    
    @Override
    public String getTimes() {
        if (getNull_Times()) {
            return DEFAULT_Times;
        }
        return times.stringValue();
    }
    
    @Override
    public void setTimes(String value) {
        // Times is held as a plain string. Nothing here parses or checks its content.
        times = new SnapshotValue(value);
    }
    
    @Override
    public boolean getNull_Times() {
        return times == null || times.isNull();
    }
    
    @Override
    public void setNull_Times() {
        times = null;
    }
    
    @Override
    public int getMode() {
        if (getNull_Mode()) {
            // An unset Mode reads as 0, the same as a stored zero.
            return 0;
        }
        return mode.intValue();
    }
    
    @Override
    public void setMode(int value) {
        // Like duration, mode takes a primitive, so a stored 0 and an unset mode both read back as
        // 0 through getMode.
        mode = new SnapshotValue(value);
    }
    
    @Override
    public boolean getNull_Mode() {
        return mode == null || mode.isNull();
    }
    
    @Override
    public void setNull_Mode() {
        mode = null;
    }
    
    @Override
    public String getNote() {
        if (getNull_Note()) {
            return DEFAULT_Note;
        }
        return note.stringValue();
    }
    
    @Override
    public void setNote(String value) {
        note = new SnapshotValue(value);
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
    public String getInternalNote() {
        if (getNull_InternalNote()) {
            return DEFAULT_InternalNote;
        }
        return internalNote.stringValue();
    }
    
    @Override
    public void setInternalNote(String value) {
        internalNote = new SnapshotValue(value);
    }
    
    @Override
    public boolean getNull_InternalNote() {
        return internalNote == null || internalNote.isNull();
    }
    
    @Override
    public void setNull_InternalNote() {
        internalNote = null;
    }
    
    /**
     * Note and InternalNote are strings, but FurtherNote and FurtherInternalNote are entity
     * references read through entityValue. That is why these two getters and getEmployee are the
     * only ones declaring DataNotFoundException.
     */
    @Override
    public Entity getFurtherNote() throws DataNotFoundException {
        if (getNull_FurtherNote()) {
            return DEFAULT_FurtherNote;
        }
        return furtherNote.entityValue();
    }
    
    @Override
    public void setFurtherNote(Entity value) {
        furtherNote = new SnapshotValue(value);
    }
    
    @Override
    public boolean getNull_FurtherNote() {
        return furtherNote == null || furtherNote.isNull();
    }
    
    @Override
    public void setNull_FurtherNote() {
        furtherNote = null;
    }
    
    @Override
    public Entity getFurtherInternalNote() throws DataNotFoundException {
        if (getNull_FurtherInternalNote()) {
            return DEFAULT_FurtherInternalNote;
        }
        return furtherInternalNote.entityValue();
    }
    
    @Override
    public void setFurtherInternalNote(Entity value) {
        furtherInternalNote = new SnapshotValue(value);
    }
    
    @Override
    public boolean getNull_FurtherInternalNote() {
        return furtherInternalNote == null || furtherInternalNote.isNull();
    }
    
    @Override
    public void setNull_FurtherInternalNote() {
        furtherInternalNote = null;
    }
    
    // The id is composed of employee, date and presence; null if it cannot be built.
    @Override
    public String getId() {
        // Because the three getters fall back to defaults, a snapshot with none of them set still
        // gets an id built from DEFAULT_Employee, DEFAULT_Date and DEFAULT_Presence. A null result
        // comes from the catch or from EntityUtils.getId itself.
        try {
            // Built the same way as in WorkingTimeImpl. A snapshot and an entity with equal
            // employee, date and presence yield the same id.
            return EntityUtils.getId(getEmployee(), getDate(), getPresence());
        } catch (Exception ex) {
            return null;
        }
    }
    
    // The id is derived, so there is nothing to store.
    @Override
    public void setId(String value) {
    }
    
    /**
     * Keys are this class's lower-camel field names, such as "internalNote", not the stored names
     * such as "InternalNote". Any other name gives false, and a null field throws
     * NullPointerException.
     */
    @Override
    public boolean has(String field) {
        // has checks only the reference, while getNull_ also asks the wrapper. A field whose
        // SnapshotValue reports null therefore gives has() true and getNull_ true at the same
        // time.
        if (field.equals("employee")) {
            return employee != null;
        }
        if (field.equals("date")) {
            return date != null;
        }
        if (field.equals("presence")) {
            return presence != null;
        }
        if (field.equals("duration")) {
            return duration != null;
        }
        if (field.equals("times")) {
            return times != null;
        }
        if (field.equals("mode")) {
            return mode != null;
        }
        if (field.equals("note")) {
            return note != null;
        }
        if (field.equals("internalNote")) {
            return internalNote != null;
        }
        if (field.equals("furtherNote")) {
            return furtherNote != null;
        }
        if (field.equals("furtherInternalNote")) {
            return furtherInternalNote != null;
        }
        return false;
    }
    
    @Override
    public EntityType getEntityType() {
        // Type, realm and validity are not tracked, so all three return null for every snapshot.
        return null;
    }
    
    @Override
    public EntityRealm getRealm() {
        return null;
    }
    
    @Override
    public DocumentValidity checkValid() {
        return null;
    }
    
    /**
     * Neither save overload nor remove writes anything. getRemoveAllowed reports false and
     * getUpdateAllowed reports true regardless of field contents.
     */
    @Override
    public void save() throws ApplicationException, DatastoreException {
    }
    
    @Override
    public void save(UpdateHints uh) throws ApplicationException,
            DatastoreException {
    }
    
    @Override
    public void remove() throws ApplicationException, DatastoreException {
    }
    
    @Override
    public boolean getRemoveAllowed() {
        return false;
    }
    
    @Override
    public boolean getUpdateAllowed() {
        return true;
    }
    
    @Override
    public String getCaption(boolean includeType) {
        return null;
    }
    
    /**
     * There is no stored source to reload from, so field values stay as last set.
     */
    @Override
    public void reload() throws DatastoreException {
    }
    
    /**
     * Overloads equals with an Entity parameter and does not override Object.equals(Object). It
     * returns false for every argument, including this same instance.
     */
    @Override
    public boolean equals(Entity entity) {
        return false;
    }
    
    @Override
    public boolean isPersistent() {
        // Reports false, consistent with save and remove having no effect.
        return false;
    }
    
    @Override
    public boolean getReadAllowed() {
        return true;
    }
    
    @Override
    public View createView(Application application) {
        // No view is built for any application; callers receive null.
        return null;
    }
    
    @Override
    public IndividualAccessRights getIndividualAccessRights() {
        // Access rights are neither stored nor returned. The setter below discards its argument,
        // this getter returns null, and rightsHaveChanged always reports false.
        return null;
    }
    
    @Override
    public void setIndividualAccessRights(
            IndividualAccessRights individualAccessRights) {
    }
    
    @Override
    public boolean rightsHaveChanged() {
        return false;
    }

}
