/*
 * Represents a working-time entity of realm type WORKING_TIME, whose fields are all held in the
 * inherited data store and read or written by string key. Each field has four accessors: a typed
 * getter, a setter, a null check and a null setter. The constructors differ only in where that
 * data store comes from: one passed in, one wrapping a Document, a new one, or another entity's.
 * The id is not stored but is built from Employee, Date and Presence each time it is asked for.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;
import com.infodesire.v20.entity.util.EntityUtils;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.WorkingTime;

import java.util.Date;

public class WorkingTimeImpl extends AbstractEntityImpl implements
        WorkingTime {
    
    public WorkingTimeImpl(EntityRealm realm, NamedDataSupport data) {
        // Uses the given NamedDataSupport as this entity's data store.
        super(realm, PMKernelEntityRealmType.WORKING_TIME, data, "Presence");
    }
    
    public WorkingTimeImpl(EntityRealm realm, Document document) {
        // The cast needs realm to be an AbstractEntityRealm at run time, or a ClassCastException
        // is thrown before the entity exists.
        super(realm, PMKernelEntityRealmType.WORKING_TIME,
                new DocumentNamedDataSupport((AbstractEntityRealm) realm,
                        document), "Presence");
    }
    
    public WorkingTimeImpl(EntityRealm realm) {
        // Starts from a new SimpleNamedDataSupport, so no Document backs this entity.
        super(realm, PMKernelEntityRealmType.WORKING_TIME,
                new SimpleNamedDataSupport(), "Presence");
    }
    
    public WorkingTimeImpl(EntityRealm realm, AbstractEntityImpl entity) {
        // Takes its data store from entity.getData(), so entity must not be null.
        super(realm, PMKernelEntityRealmType.WORKING_TIME, entity.getData(),
                "Presence");
    }
    
    @Override
    public Entity getEmployee() throws DataNotFoundException {
        // DataNotFoundException from entityValue reaches the caller here, while getId catches it
        // and returns null instead.
        return data.entityValue("Employee");
    }
    
    @Override
    public void setEmployee(Entity value) {
        data.setValue("Employee", value);
    }
    
    @Override
    public boolean getNull_Employee() {
        return data.getNull("Employee");
    }
    
    @Override
    public void setNull_Employee() {
        data.setNull("Employee");
    }
    
    @Override
    public Date getDate() {
        // Date is one of the three parts of the id, so changing it changes what getId returns.
        return data.dateValue("Date");
    }
    
    @Override
    public void setDate(Date value) {
        data.setValue("Date", value);
    }
    
    @Override
    public boolean getNull_Date() {
        return data.getNull("Date");
    }
    
    @Override
    public void setNull_Date() {
        data.setNull("Date");
    }
    
    @Override
    public String getPresence() {
        // Presence is one of the three parts of the id, so changing it changes what getId returns.
        return data.stringValue("Presence");
    }
    
    @Override
    public void setPresence(String value) {
        data.setValue("Presence", value);
    }
    
    @Override
    public boolean getNull_Presence() {
        return data.getNull("Presence");
    }
    
    @Override
    public void setNull_Presence() {
        data.setNull("Presence");
    }
    
    @Override
    public double getDuration() {
        // The return type is a primitive double and can never be null, so use getNull_Duration to
        // tell an unset Duration from a stored number.
        return data.doubleValue("Duration");
    }
    
    @Override
    public void setDuration(double value) {
        data.setValue("Duration", value);
    }
    
    @Override
    public boolean getNull_Duration() {
        return data.getNull("Duration");
    }
    
    @Override
    public void setNull_Duration() {
        data.setNull("Duration");
    }
    
    @Override
    public String getTimes() {
        return data.stringValue("Times");
    }
    
    @Override
    public void setTimes(String value) {
        data.setValue("Times", value);
    }
    
    @Override
    public boolean getNull_Times() {
        return data.getNull("Times");
    }
    
    @Override
    public void setNull_Times() {
        data.setNull("Times");
    }
    
    @Override
    public int getMode() {
        // The return type is a primitive int and can never be null, so use getNull_Mode to tell an
        // unset Mode from a stored value.
        return data.intValue("Mode");
    }
    
    @Override
    public void setMode(int value) {
        data.setValue("Mode", value);
    }
    
    @Override
    public boolean getNull_Mode() {
        return data.getNull("Mode");
    }
    
    @Override
    public void setNull_Mode() {
        data.setNull("Mode");
    }
    
    @Override
    public String getNote() {
        // Note is kept as a string, while FurtherNote below is kept as an entity reference.
        return data.stringValue("Note");
    }
    
    @Override
    public void setNote(String value) {
        data.setValue("Note", value);
    }
    
    @Override
    public boolean getNull_Note() {
        return data.getNull("Note");
    }
    
    @Override
    public void setNull_Note() {
        data.setNull("Note");
    }
    
    @Override
    public String getInternalNote() {
        return data.stringValue("InternalNote");
    }
    
    @Override
    public void setInternalNote(String value) {
        data.setValue("InternalNote", value);
    }
    
    @Override
    public boolean getNull_InternalNote() {
        return data.getNull("InternalNote");
    }
    
    @Override
    public void setNull_InternalNote() {
        data.setNull("InternalNote");
    }
    
    @Override
    public Entity getFurtherNote() throws DataNotFoundException {
        // Unlike Note, this field holds an entity reference and can throw DataNotFoundException.
        return data.entityValue("FurtherNote");
    }
    
    @Override
    public void setFurtherNote(Entity value) {
        data.setValue("FurtherNote", value);
    }
    
    @Override
    public boolean getNull_FurtherNote() {
        return data.getNull("FurtherNote");
    }
    
    @Override
    public void setNull_FurtherNote() {
        data.setNull("FurtherNote");
    }
    
    @Override
    public Entity getFurtherInternalNote() throws DataNotFoundException {
        // Like FurtherNote, this field holds an entity reference rather than text.
        return data.entityValue("FurtherInternalNote");
    }
    
    @Override
    public void setFurtherInternalNote(Entity value) {
        data.setValue("FurtherInternalNote", value);
    }
    
    @Override
    public boolean getNull_FurtherInternalNote() {
        return data.getNull("FurtherInternalNote");
    }
    
    @Override
    public void setNull_FurtherInternalNote() {
        data.setNull("FurtherInternalNote");
    }
    
    // The id is composed of employee, date and presence; null if it cannot be built.
    @Override
    public String getId() {
        try {
            // The parts are passed in the order employee, date, presence. Any exception from the
            // three getters or from EntityUtils.getId gives null, for example when the Employee
            // reference cannot be found, so callers must be ready for a null id.
            return EntityUtils.getId(getEmployee(), getDate(), getPresence());
        } catch (Exception ex) {
            return null;
        }
    }
    
    // The id is derived, so there is nothing to store.
    @Override
    public void setId(String value) {
    }
    
}
