/*
 * Holds one timesheet entry in plain mutable fields without any checks: each getter returns
 * exactly what its setter stored, so nulls and zeros pass straight through. A new instance has
 * zero in every number and null in every reference until set. ImportSession reads processing,
 * status, employee and date to pick the entries it hands to the model's processEntry, which sets
 * the status.
 */
package de.norvovex.modules.timesheet.model;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.timesheet.TimesheetEntry;
import de.norvovex.tracking_2.TTType;

/**
 * A timesheet entry held in fields.
 */
public class TimesheetEntryImpl implements TimesheetEntry {

    private Document employee;
    private DateTime date;
    private TTType type;
    private String key;
    /**
     * Hours, as toString prints it with an "h" suffix.
     */
    private double duration;
    private double assessableTime;
    private String caption;
    private String note;
    private String internalNote;
    private DocumentLink customer;
    private DocumentLink occupation;
    private String location;
    private byte mode;
    /**
     * Only values 1 to 4 make ImportSession act on the entry, and only while status is still 0.
     */
    private byte processing;
    /**
     * Starts at 0, which ImportSession reads as "no error", so a fresh entry is processed unless a
     * reader sets an error code.
     */
    private byte status;

    public Document getEmployee() { return employee; }
    public void setEmployee(Document employee) { this.employee = employee; }
    public DateTime getDate() { return date; }
    public void setDate(DateTime date) { this.date = date; }
    public TTType getType() { return type; }
    public void setType(TTType type) { this.type = type; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public double getDuration() { return duration; }
    public void setDuration(double duration) { this.duration = duration; }
    public double getAssessableTime() { return assessableTime; }
    public void setAssessableTime(double assessableTime) { this.assessableTime = assessableTime; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public String getInternalNote() { return internalNote; }
    public void setInternalNote(String internalNote) { this.internalNote = internalNote; }
    public DocumentLink getCustomer() { return customer; }
    public void setCustomer(DocumentLink customer) { this.customer = customer; }
    public DocumentLink getOccupation() { return occupation; }
    public void setOccupation(DocumentLink occupation) { this.occupation = occupation; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public byte getMode() { return mode; }
    public void setMode(byte mode) { this.mode = mode; }
    public byte getProcessing() { return processing; }
    public void setProcessing(byte processing) { this.processing = processing; }
    public byte getStatus() { return status; }
    public void setStatus(byte status) { this.status = status; }

    /** As the model's debug output lists entries. */
    public String toString() {
        // Example: with key 4711, duration 1.5, note x, processing 1 and status 0 this gives the
        // type's toString followed by " 4711 1.5h 'x' processing=1 status=0". A null note drops
        // the quoted part, while other nulls print as "null".
        return type + " " + key + " " + duration + "h" + (note == null ? "" : " '" + note + "'")
            + " processing=" + processing + " status=" + status;
    }
}
