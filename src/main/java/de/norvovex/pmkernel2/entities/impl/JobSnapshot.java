/*
 * Holds a Job's field values in memory, each in its own SnapshotValue, filled either through the
 * setters or all at once from another Job by the copy constructor. Every field has the same four
 * accessors: the setter wraps a value, setNull_ drops it, getNull_ tests for a missing or
 * null-reporting value, and the getter asks getNull_ first and only then converts the stored value
 * with stringValue, doubleValue, booleanValue, dateValue, dateTimeValue, entityValue or
 * collectionValue. The fields are the only state, and getId and setId share the job field. has
 * answers by field name whether any SnapshotValue is stored, and the lifecycle and rights methods
 * keep no state.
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

import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Job;
import de.norvovex.pmkernel2.entities.Project;

import java.util.Collection;
import java.util.Date;

/**
 * Detached copy of a Job in which every field is held as a SnapshotValue. A field with no
 * SnapshotValue counts as unset. Its getter then returns the matching Job.DEFAULT_ constant, or 0
 * for numbers and false for flags. Nothing here is written back: save, remove and reload do
 * nothing, and isPersistent is false.
 */
public class JobSnapshot extends AbstractSnapshotEntity implements Job {


/**
 * Leaves every field unset, so each getter answers with its default until a setter is called.
 */
public JobSnapshot() {

}

/**
 * Copies the original field by field through its public getters. A field that is unset on the
 * original arrives here as whatever its getter returned, not as unset. For a number or flag the
 * copy therefore holds an explicit 0 or false.
 */
public JobSnapshot(Job original) {
// A null original throws NullPointerException here, before any field is set. Each setter call
// below creates a SnapshotValue even when the getter handed back a default, so afterwards has
// reports every field as present. The exceptions are the four entity references whose lookup
// failed.
setJob(original.getJob());
// The plain process id is copied apart from the process reference. A snapshot can therefore keep
// the id even when the reference on the next lines stays unset.
setProcessId(original.getProcessId());
// Entity references are resolved on the original and can fail with DataNotFoundException. Each one
// is wrapped on its own so that one missing reference does not stop the rest of the copy.
try {
// Only DataNotFoundException is caught. Any other exception from the original's getter ends the
// constructor and leaves the fields after this point unset.
setProcess(original.getProcess());
} catch (DataNotFoundException ex) {
// referenced entity is missing; the field stays unset
}
setNumber(original.getNumber());
setProcessNumber(original.getProcessNumber());
setDescription(original.getDescription());
try {
setOccupation(original.getOccupation());
} catch (DataNotFoundException ex) {
// referenced entity is missing; the field stays unset
}
try {
setProject(original.getProject());
} catch (DataNotFoundException ex) {
// referenced entity is missing; the field stays unset
}
// getExternal returns a primitive, so an unset flag on the original cannot be told apart here and
// is stored as an explicit false.
setExternal(original.getExternal());
try {
setEmployee(original.getEmployee());
} catch (DataNotFoundException ex) {
// referenced entity is missing; the field stays unset
}
setBeginDatePlanning(original.getBeginDatePlanning());
setEndDatePlanning(original.getEndDatePlanning());
setProcessEstimatedTime(original.getProcessEstimatedTime());
setEstimatedTime(original.getEstimatedTime());
setActualTime(original.getActualTime());
setTimeToCompletion(original.getTimeToCompletion());
setAssessableTime(original.getAssessableTime());
setBilledTime(original.getBilledTime());
setState(original.getState());
setPriority(original.getPriority());
setClosed(original.getClosed());
setLink(original.getLink());
setFixed(original.getFixed());
setFree(original.getFree());
setNote(original.getNote());
setMSProjectId(original.getMSProjectId());
setMSProjectRessourceId(original.getMSProjectRessourceId());
setMSProjectDuration(original.getMSProjectDuration());
setMSProjectShare(original.getMSProjectShare());
setSortIndex(original.getSortIndex());
setAutomatedReleaseForTimeTracker(original.getAutomatedReleaseForTimeTracker());
// Stored through the same Date setter as the other dates. Only the way it is read back differs.
setLastTimeTracking(original.getLastTimeTracking());
setStandbyMode(original.getStandbyMode());
setClearedEstimatedTime(original.getClearedEstimatedTime());
setClearedBeginDatePlanning(original.getClearedBeginDatePlanning());
// Last field copied. The order of these calls matters only because getId and setId share the job
// field, which is set first.
setClearedEndDatePlanning(original.getClearedEndDatePlanning());
}



/**
 * Holds the job id. getId and setId read and write this same field.
 */
private SnapshotValue job;

/**
 * Falls back to Job.DEFAULT_Job when the field was never set or was cleared with setNull_Job.
 */
public String getJob() {
if (getNull_Job()) {
return Job.DEFAULT_Job;
}
return job.stringValue();
}

/**
 * Each setter wraps the value in a new SnapshotValue and replaces any earlier one.
 */
public void setJob(String value) {
job = new SnapshotValue(value);
}

/**
 * True both when no SnapshotValue is stored and when the stored SnapshotValue itself reports null.
 */
public boolean getNull_Job() {
return job == null || job.isNull();
}

/**
 * Drops the stored value, so the getter returns the default again.
 */
public void setNull_Job() {
job = null;
}

/**
 * Nothing here keeps this id in step with the process reference. setProcess leaves it unchanged,
 * and setProcessId leaves the process unchanged.
 */
private SnapshotValue processId;

public String getProcessId() {
if (getNull_ProcessId()) {
return Job.DEFAULT_ProcessId;
}
return processId.stringValue();
}

public void setProcessId(String value) {
processId = new SnapshotValue(value);
}

public boolean getNull_ProcessId() {
return processId == null || processId.isNull();
}

public void setNull_ProcessId() {
processId = null;
}

/**
 * Holds a reference to another entity. Reading it goes through entityValue, so getProcess can
 * throw when the reference no longer resolves.
 */
private SnapshotValue process;

/**
 * The type is written fully qualified because an unqualified Process, with no import for it, would
 * resolve to java.lang.Process.
 */
public de.norvovex.pmkernel2.entities.Process getProcess() throws DataNotFoundException {
if (getNull_Process()) {
return Job.DEFAULT_Process;
}
// entityValue is the only call here that can throw DataNotFoundException, when the stored
// reference cannot be resolved. Its result is cast to the Process type of this package.
return (de.norvovex.pmkernel2.entities.Process) process.entityValue();
}

public void setProcess(de.norvovex.pmkernel2.entities.Process value) {
// No check on the argument: setProcess(null) still stores a SnapshotValue, so has("process")
// becomes true.
process = new SnapshotValue(value);
}

public boolean getNull_Process() {
return process == null || process.isNull();
}

public void setNull_Process() {
// Once cleared, getProcess returns DEFAULT_Process without calling entityValue, so it can no
// longer throw DataNotFoundException.
process = null;
}

private SnapshotValue number;

public String getNumber() {
if (getNull_Number()) {
return Job.DEFAULT_Number;
}
return number.stringValue();
}

public void setNumber(String value) {
number = new SnapshotValue(value);
}

public boolean getNull_Number() {
return number == null || number.isNull();
}

public void setNull_Number() {
number = null;
}

private SnapshotValue processNumber;

public String getProcessNumber() {
if (getNull_ProcessNumber()) {
return Job.DEFAULT_ProcessNumber;
}
return processNumber.stringValue();
}

public void setProcessNumber(String value) {
processNumber = new SnapshotValue(value);
}

public boolean getNull_ProcessNumber() {
return processNumber == null || processNumber.isNull();
}

public void setNull_ProcessNumber() {
processNumber = null;
}

private SnapshotValue description;

public String getDescription() {
if (getNull_Description()) {
return Job.DEFAULT_Description;
}
return description.stringValue();
}

public void setDescription(String value) {
description = new SnapshotValue(value);
}

public boolean getNull_Description() {
return description == null || description.isNull();
}

public void setNull_Description() {
description = null;
}

/**
 * Typed as plain Entity, so setOccupation accepts any kind of entity and nothing here narrows it.
 */
private SnapshotValue occupation;

public Entity getOccupation() throws DataNotFoundException {
if (getNull_Occupation()) {
return Job.DEFAULT_Occupation;
}
// Unlike project and employee, the occupation is returned as a plain Entity without a cast.
return occupation.entityValue();
}

public void setOccupation(Entity value) {
occupation = new SnapshotValue(value);
}

public boolean getNull_Occupation() {
return occupation == null || occupation.isNull();
}

public void setNull_Occupation() {
occupation = null;
}

private SnapshotValue project;

public Project getProject() throws DataNotFoundException {
if (getNull_Project()) {
return Job.DEFAULT_Project;
}
// If the resolved value were not a Project, this cast would throw ClassCastException, on top of
// the DataNotFoundException declared for a failed lookup.
return (Project) project.entityValue();
}

public void setProject(Project value) {
project = new SnapshotValue(value);
}

public boolean getNull_Project() {
return project == null || project.isNull();
}

public void setNull_Project() {
project = null;
}

private SnapshotValue external;

/**
 * Flags default to false when unset rather than to a Job constant.
 */
public boolean getExternal() {
if (getNull_External()) {
return false;
}
// Reached only when a value is stored, so booleanValue is never called on a missing SnapshotValue.
return external.booleanValue();
}

public void setExternal(boolean value) {
external = new SnapshotValue(value);
}

public boolean getNull_External() {
return external == null || external.isNull();
}

public void setNull_External() {
external = null;
}

private SnapshotValue employee;

public Employee getEmployee() throws DataNotFoundException {
if (getNull_Employee()) {
return Job.DEFAULT_Employee;
}
// Same pattern as project: an unset field gives DEFAULT_Employee, otherwise the resolved entity is
// cast to Employee.
return (Employee) employee.entityValue();
}

public void setEmployee(Employee value) {
employee = new SnapshotValue(value);
}

public boolean getNull_Employee() {
return employee == null || employee.isNull();
}

public void setNull_Employee() {
employee = null;
}

private SnapshotValue beginDatePlanning;

public Date getBeginDatePlanning() {
if (getNull_BeginDatePlanning()) {
return Job.DEFAULT_BeginDatePlanning;
}
// Unset gives DEFAULT_BeginDatePlanning, otherwise the Date read through dateValue.
return beginDatePlanning.dateValue();
}

public void setBeginDatePlanning(Date value) {
beginDatePlanning = new SnapshotValue(value);
}

public boolean getNull_BeginDatePlanning() {
return beginDatePlanning == null || beginDatePlanning.isNull();
}

public void setNull_BeginDatePlanning() {
beginDatePlanning = null;
}

private SnapshotValue endDatePlanning;

public Date getEndDatePlanning() {
if (getNull_EndDatePlanning()) {
return Job.DEFAULT_EndDatePlanning;
}
return endDatePlanning.dateValue();
}

public void setEndDatePlanning(Date value) {
endDatePlanning = new SnapshotValue(value);
}

public boolean getNull_EndDatePlanning() {
return endDatePlanning == null || endDatePlanning.isNull();
}

public void setNull_EndDatePlanning() {
endDatePlanning = null;
}

private SnapshotValue processEstimatedTime;

/**
 * Numeric fields default to 0 when unset, so an unset time and an explicit 0 read the same here.
 * getNull_ProcessEstimatedTime tells them apart.
 */
public double getProcessEstimatedTime() {
if (getNull_ProcessEstimatedTime()) {
return 0;
}
// Example: after setProcessEstimatedTime(2.5) this returns 2.5. After setNull_ProcessEstimatedTime
// it returns 0 and has("processEstimatedTime") is false. After setProcessEstimatedTime(0) it also
// returns 0, but has is true.
return processEstimatedTime.doubleValue();
}

public void setProcessEstimatedTime(double value) {
processEstimatedTime = new SnapshotValue(value);
}

public boolean getNull_ProcessEstimatedTime() {
return processEstimatedTime == null || processEstimatedTime.isNull();
}

public void setNull_ProcessEstimatedTime() {
processEstimatedTime = null;
}

private SnapshotValue estimatedTime;

/**
 * Same 0 fallback as the other time fields. Check getNull_EstimatedTime to tell "not known" from
 * zero.
 */
public double getEstimatedTime() {
if (getNull_EstimatedTime()) {
return 0;
}
return estimatedTime.doubleValue();
}

public void setEstimatedTime(double value) {
estimatedTime = new SnapshotValue(value);
}

public boolean getNull_EstimatedTime() {
return estimatedTime == null || estimatedTime.isNull();
}

public void setNull_EstimatedTime() {
estimatedTime = null;
}

private SnapshotValue actualTime;

/**
 * Reads 0 when unset, like every double field in this class.
 */
public double getActualTime() {
if (getNull_ActualTime()) {
return 0;
}
return actualTime.doubleValue();
}

public void setActualTime(double value) {
actualTime = new SnapshotValue(value);
}

public boolean getNull_ActualTime() {
return actualTime == null || actualTime.isNull();
}

public void setNull_ActualTime() {
actualTime = null;
}

private SnapshotValue timeToCompletion;

/**
 * Falls back to 0, so an unset value and a recorded zero read the same unless
 * getNull_TimeToCompletion is asked.
 */
public double getTimeToCompletion() {
if (getNull_TimeToCompletion()) {
return 0;
}
return timeToCompletion.doubleValue();
}

public void setTimeToCompletion(double value) {
timeToCompletion = new SnapshotValue(value);
}

public boolean getNull_TimeToCompletion() {
return timeToCompletion == null || timeToCompletion.isNull();
}

public void setNull_TimeToCompletion() {
timeToCompletion = null;
}

private SnapshotValue assessableTime;

/**
 * Same 0 fallback when no value is stored.
 */
public double getAssessableTime() {
if (getNull_AssessableTime()) {
return 0;
}
return assessableTime.doubleValue();
}

public void setAssessableTime(double value) {
assessableTime = new SnapshotValue(value);
}

public boolean getNull_AssessableTime() {
return assessableTime == null || assessableTime.isNull();
}

public void setNull_AssessableTime() {
assessableTime = null;
}

private SnapshotValue billedTime;

/**
 * Returns 0 when unset.
 */
public double getBilledTime() {
if (getNull_BilledTime()) {
return 0;
}
return billedTime.doubleValue();
}

public void setBilledTime(double value) {
billedTime = new SnapshotValue(value);
}

public boolean getNull_BilledTime() {
return billedTime == null || billedTime.isNull();
}

public void setNull_BilledTime() {
billedTime = null;
}

private SnapshotValue state;

/**
 * The state is a double and reads 0 when unset.
 */
public double getState() {
if (getNull_State()) {
return 0;
}
// Read back as a double, so a value set as 3 returns 3.0.
return state.doubleValue();
}

public void setState(double value) {
state = new SnapshotValue(value);
}

public boolean getNull_State() {
return state == null || state.isNull();
}

public void setNull_State() {
state = null;
}

private SnapshotValue priority;

/**
 * The priority is held and defaulted as a String, not as a number like the state.
 */
public String getPriority() {
if (getNull_Priority()) {
return Job.DEFAULT_Priority;
}
return priority.stringValue();
}

public void setPriority(String value) {
priority = new SnapshotValue(value);
}

public boolean getNull_Priority() {
return priority == null || priority.isNull();
}

public void setNull_Priority() {
priority = null;
}

private SnapshotValue closed;

/**
 * Unset gives DEFAULT_Closed. Otherwise the Date is read through dateValue.
 */
public Date getClosed() {
if (getNull_Closed()) {
return Job.DEFAULT_Closed;
}
return closed.dateValue();
}

public void setClosed(Date value) {
closed = new SnapshotValue(value);
}

public boolean getNull_Closed() {
return closed == null || closed.isNull();
}

public void setNull_Closed() {
closed = null;
}

private SnapshotValue link;

public Collection getLink() {
if (getNull_Link()) {
return Job.DEFAULT_Link;
}
// Returns whatever collectionValue yields. The raw Collection type fixes no element type, so
// callers cast the elements themselves.
return link.collectionValue();
}

public void setLink(Collection value) {
// Wraps the collection passed in. Clearing the link requires setNull_Link, not an empty
// collection, because an empty collection is still a stored value.
link = new SnapshotValue(value);
}

public boolean getNull_Link() {
return link == null || link.isNull();
}

public void setNull_Link() {
link = null;
}

private SnapshotValue fixed;

/**
 * Like the other flags, an unset value reads as false and matches an explicit false.
 */
public boolean getFixed() {
if (getNull_Fixed()) {
return false;
}
return fixed.booleanValue();
}

public void setFixed(boolean value) {
fixed = new SnapshotValue(value);
}

public boolean getNull_Fixed() {
return fixed == null || fixed.isNull();
}

public void setNull_Fixed() {
fixed = null;
}

private SnapshotValue free;

/**
 * Unset reads as false, like the other three flags.
 */
public boolean getFree() {
if (getNull_Free()) {
return false;
}
return free.booleanValue();
}

public void setFree(boolean value) {
free = new SnapshotValue(value);
}

public boolean getNull_Free() {
return free == null || free.isNull();
}

public void setNull_Free() {
free = null;
}

private SnapshotValue note;

public String getNote() {
if (getNull_Note()) {
return Job.DEFAULT_Note;
}
return note.stringValue();
}

public void setNote(String value) {
note = new SnapshotValue(value);
}

public boolean getNull_Note() {
return note == null || note.isNull();
}

public void setNull_Note() {
note = null;
}

/**
 * The four mSProject fields follow the usual pattern. The two ids are strings with DEFAULT_
 * constants, while duration and share are doubles that fall back to 0.
 */
private SnapshotValue mSProjectId;

public String getMSProjectId() {
if (getNull_MSProjectId()) {
return Job.DEFAULT_MSProjectId;
}
return mSProjectId.stringValue();
}

public void setMSProjectId(String value) {
mSProjectId = new SnapshotValue(value);
}

public boolean getNull_MSProjectId() {
return mSProjectId == null || mSProjectId.isNull();
}

public void setNull_MSProjectId() {
mSProjectId = null;
}

/**
 * The spelling Ressource is also the key that has expects, so callers must pass
 * "mSProjectRessourceId" exactly.
 */
private SnapshotValue mSProjectRessourceId;

public String getMSProjectRessourceId() {
if (getNull_MSProjectRessourceId()) {
return Job.DEFAULT_MSProjectRessourceId;
}
return mSProjectRessourceId.stringValue();
}

public void setMSProjectRessourceId(String value) {
mSProjectRessourceId = new SnapshotValue(value);
}

public boolean getNull_MSProjectRessourceId() {
return mSProjectRessourceId == null || mSProjectRessourceId.isNull();
}

public void setNull_MSProjectRessourceId() {
mSProjectRessourceId = null;
}

private SnapshotValue mSProjectDuration;

public double getMSProjectDuration() {
if (getNull_MSProjectDuration()) {
return 0;
}
return mSProjectDuration.doubleValue();
}

public void setMSProjectDuration(double value) {
mSProjectDuration = new SnapshotValue(value);
}

public boolean getNull_MSProjectDuration() {
return mSProjectDuration == null || mSProjectDuration.isNull();
}

public void setNull_MSProjectDuration() {
mSProjectDuration = null;
}

private SnapshotValue mSProjectShare;

public double getMSProjectShare() {
if (getNull_MSProjectShare()) {
return 0;
}
return mSProjectShare.doubleValue();
}

public void setMSProjectShare(double value) {
mSProjectShare = new SnapshotValue(value);
}

public boolean getNull_MSProjectShare() {
return mSProjectShare == null || mSProjectShare.isNull();
}

public void setNull_MSProjectShare() {
mSProjectShare = null;
}

private SnapshotValue sortIndex;

/**
 * Held and defaulted as a String, not as a number.
 */
public String getSortIndex() {
if (getNull_SortIndex()) {
return Job.DEFAULT_SortIndex;
}
return sortIndex.stringValue();
}

public void setSortIndex(String value) {
sortIndex = new SnapshotValue(value);
}

public boolean getNull_SortIndex() {
return sortIndex == null || sortIndex.isNull();
}

public void setNull_SortIndex() {
sortIndex = null;
}

private SnapshotValue automatedReleaseForTimeTracker;

/**
 * Unset reads as false, the same as an explicit false.
 */
public boolean getAutomatedReleaseForTimeTracker() {
if (getNull_AutomatedReleaseForTimeTracker()) {
return false;
}
return automatedReleaseForTimeTracker.booleanValue();
}

public void setAutomatedReleaseForTimeTracker(boolean value) {
automatedReleaseForTimeTracker = new SnapshotValue(value);
}

public boolean getNull_AutomatedReleaseForTimeTracker() {
return automatedReleaseForTimeTracker == null || automatedReleaseForTimeTracker.isNull();
}

public void setNull_AutomatedReleaseForTimeTracker() {
automatedReleaseForTimeTracker = null;
}

private SnapshotValue lastTimeTracking;

public Date getLastTimeTracking() {
if (getNull_LastTimeTracking()) {
return Job.DEFAULT_LastTimeTracking;
}
// Read through dateTimeValue, whereas every other Date field here uses dateValue.
return lastTimeTracking.dateTimeValue();
}

public void setLastTimeTracking(Date value) {
lastTimeTracking = new SnapshotValue(value);
}

public boolean getNull_LastTimeTracking() {
return lastTimeTracking == null || lastTimeTracking.isNull();
}

public void setNull_LastTimeTracking() {
lastTimeTracking = null;
}

private SnapshotValue standbyMode;

/**
 * Stored and defaulted as a String.
 */
public String getStandbyMode() {
if (getNull_StandbyMode()) {
return Job.DEFAULT_StandbyMode;
}
return standbyMode.stringValue();
}

public void setStandbyMode(String value) {
standbyMode = new SnapshotValue(value);
}

public boolean getNull_StandbyMode() {
return standbyMode == null || standbyMode.isNull();
}

public void setNull_StandbyMode() {
standbyMode = null;
}

private SnapshotValue clearedEstimatedTime;

/**
 * Falls back to 0 when unset, like the uncleared estimated time.
 */
public double getClearedEstimatedTime() {
if (getNull_ClearedEstimatedTime()) {
return 0;
}
return clearedEstimatedTime.doubleValue();
}

public void setClearedEstimatedTime(double value) {
clearedEstimatedTime = new SnapshotValue(value);
}

public boolean getNull_ClearedEstimatedTime() {
return clearedEstimatedTime == null || clearedEstimatedTime.isNull();
}

public void setNull_ClearedEstimatedTime() {
clearedEstimatedTime = null;
}

private SnapshotValue clearedBeginDatePlanning;

public Date getClearedBeginDatePlanning() {
if (getNull_ClearedBeginDatePlanning()) {
return Job.DEFAULT_ClearedBeginDatePlanning;
}
// Read through dateValue, like the uncleared planning dates, not through dateTimeValue.
return clearedBeginDatePlanning.dateValue();
}

public void setClearedBeginDatePlanning(Date value) {
clearedBeginDatePlanning = new SnapshotValue(value);
}

public boolean getNull_ClearedBeginDatePlanning() {
return clearedBeginDatePlanning == null || clearedBeginDatePlanning.isNull();
}

public void setNull_ClearedBeginDatePlanning() {
clearedBeginDatePlanning = null;
}

private SnapshotValue clearedEndDatePlanning;

public Date getClearedEndDatePlanning() {
if (getNull_ClearedEndDatePlanning()) {
return Job.DEFAULT_ClearedEndDatePlanning;
}
// Unset gives DEFAULT_ClearedEndDatePlanning.
return clearedEndDatePlanning.dateValue();
}

public void setClearedEndDatePlanning(Date value) {
clearedEndDatePlanning = new SnapshotValue(value);
}

public boolean getNull_ClearedEndDatePlanning() {
return clearedEndDatePlanning == null || clearedEndDatePlanning.isNull();
}

public void setNull_ClearedEndDatePlanning() {
clearedEndDatePlanning = null;
}

/**
 * The job field doubles as the entity id, so setId and setJob overwrite each other.
 */
public String getId() {
// An unset id returns DEFAULT_Job, because getJob applies the fallback.
return getJob();
}

public void setId(String value) {
// Replaces the job value. setNull_Job is the only way to make the id unset again.
setJob(value);
}

/**
 * Tests only whether a SnapshotValue reference is stored, not isNull. So a stored SnapshotValue
 * that reports null counts as present here, while getNull_ for the same field returns true.
 */
public boolean has(String field) {
// Names are compared case-sensitively against the field names. A null argument throws
// NullPointerException on this first equals call.
if (field.equals("job")) {
return job != null;
}
if (field.equals("processId")) {
return processId != null;
}
if (field.equals("process")) {
return process != null;
}
if (field.equals("number")) {
return number != null;
}
if (field.equals("processNumber")) {
return processNumber != null;
}
if (field.equals("description")) {
return description != null;
}
if (field.equals("occupation")) {
return occupation != null;
}
if (field.equals("project")) {
return project != null;
}
if (field.equals("external")) {
return external != null;
}
if (field.equals("employee")) {
return employee != null;
}
if (field.equals("beginDatePlanning")) {
return beginDatePlanning != null;
}
if (field.equals("endDatePlanning")) {
return endDatePlanning != null;
}
if (field.equals("processEstimatedTime")) {
return processEstimatedTime != null;
}
if (field.equals("estimatedTime")) {
return estimatedTime != null;
}
if (field.equals("actualTime")) {
return actualTime != null;
}
if (field.equals("timeToCompletion")) {
return timeToCompletion != null;
}
if (field.equals("assessableTime")) {
return assessableTime != null;
}
if (field.equals("billedTime")) {
return billedTime != null;
}
if (field.equals("state")) {
return state != null;
}
if (field.equals("priority")) {
return priority != null;
}
if (field.equals("closed")) {
return closed != null;
}
if (field.equals("link")) {
return link != null;
}
if (field.equals("fixed")) {
return fixed != null;
}
if (field.equals("free")) {
return free != null;
}
if (field.equals("note")) {
return note != null;
}
if (field.equals("mSProjectId")) {
return mSProjectId != null;
}
if (field.equals("mSProjectRessourceId")) {
return mSProjectRessourceId != null;
}
if (field.equals("mSProjectDuration")) {
return mSProjectDuration != null;
}
if (field.equals("mSProjectShare")) {
return mSProjectShare != null;
}
if (field.equals("sortIndex")) {
return sortIndex != null;
}
if (field.equals("automatedReleaseForTimeTracker")) {
return automatedReleaseForTimeTracker != null;
}
if (field.equals("lastTimeTracking")) {
return lastTimeTracking != null;
}
if (field.equals("standbyMode")) {
return standbyMode != null;
}
if (field.equals("clearedEstimatedTime")) {
return clearedEstimatedTime != null;
}
if (field.equals("clearedBeginDatePlanning")) {
return clearedBeginDatePlanning != null;
}
if (field.equals("clearedEndDatePlanning")) {
return clearedEndDatePlanning != null;
}
// Any name not matched above, such as "Job" or "id", returns false rather than throwing.
return false;
}


/**
 * A snapshot carries no entity type, realm, validity result, caption, view or access rights. All
 * of these return null.
 */
public EntityType getEntityType() {
return null;
}

public EntityRealm getRealm() {
return null;
}

/**
 * No validation is run. The result is null, not an empty DocumentValidity, so callers have to
 * allow for null.
 */
public DocumentValidity checkValid() {
return null;
}

/**
 * Saving does nothing, so changes made through the setters stay in this object only.
 */
public void save() throws ApplicationException, DatastoreException {
}

/**
 * The update hints are ignored, and nothing is written.
 */
public void save(UpdateHints updateHints) throws ApplicationException, DatastoreException {
}

/**
 * Removing does nothing: the object keeps all its fields and can still be read and changed.
 */
public void remove() throws ApplicationException, DatastoreException {
}

/**
 * Removal is always reported as not allowed, while reading and updating are always reported as
 * allowed, whatever applied to the original.
 */
public boolean getRemoveAllowed() {
return false;
}

public boolean getUpdateAllowed() {
return true;
}

/**
 * Returns null for both values of includeType.
 */
public String getCaption(boolean includeType) {
return null;
}

/**
 * Does not refresh from any store. Every field keeps whatever the constructor or the setters last
 * put there.
 */
public void reload() throws DatastoreException {
}

/**
 * Takes an Entity, so this overloads Object.equals(Object) rather than overriding it. It is chosen
 * only when the argument's static type is Entity, and then returns false even for this same
 * object.
 */
public boolean equals(Entity entity) {
return false;
}

/**
 * Always false, since nothing here stores the snapshot.
 */
public boolean isPersistent() {
return false;
}

public boolean getReadAllowed() {
return true;
}

/**
 * No view is built for any application passed in.
 */
public View createView(Application application) {
return null;
}

public IndividualAccessRights getIndividualAccessRights() {
return null;
}

/**
 * The argument is discarded. getIndividualAccessRights still returns null afterwards.
 */
public void setIndividualAccessRights(IndividualAccessRights individualAccessRights) {
}

/**
 * Stays false even after setIndividualAccessRights, since that call keeps nothing.
 */
public boolean rightsHaveChanged() {
return false;
}

}
