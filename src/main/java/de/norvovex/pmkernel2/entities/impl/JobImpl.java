/*
 * Exposes a Job entity as typed properties over one named-data store inherited from
 * AbstractEntityImpl, registered with realm type PMKernelEntityRealmType.JOB and type name "Job".
 * The constructors differ only in where that store comes from. Every property then follows one
 * fixed pattern of four methods that read, write, test for null and clear the same literal key.
 * Reads go through typed accessors on the store (string, double, boolean, date, date-time,
 * collection or entity), and most entity references are cast to the interface the Job contract
 * declares. The identifier has no key of its own: getId and setId route through the "Job" key.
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

import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Job;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Project;

import java.util.Collection;
import java.util.Date;

/**
 * Implementation for entity type PM-Kernel/Job.
 * 
 */
public class JobImpl
    extends AbstractEntityImpl
    implements Job {

  /**
   * Uses the supplied store as given. The realm type and type name passed to the superclass are
   * identical in all four constructors, so the data source is the only difference between them.
   */
  public JobImpl( EntityRealm realm, NamedDataSupport data ) {
    super( realm, PMKernelEntityRealmType.JOB, data, "Job" );
  }

  /**
   * Wraps a Document in a DocumentNamedDataSupport, which takes the realm as an
   * AbstractEntityRealm. The cast throws ClassCastException for any other EntityRealm
   * implementation, so this constructor works only with realms derived from that base class.
   */
  public JobImpl( EntityRealm realm, Document document ) {
    super( realm, PMKernelEntityRealmType.JOB,
        new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), "Job" );
  }

  /**
   * Starts from a new SimpleNamedDataSupport, so each property stays in whatever unset state that
   * store reports until its setter is called.
   */
  public JobImpl( EntityRealm realm ) {
    super( realm, PMKernelEntityRealmType.JOB, new SimpleNamedDataSupport(), "Job" );
  }

  /**
   * Takes the store returned by entity.getData() of an existing entity, letting that entity's data
   * be read through the Job accessors. A null entity fails with NullPointerException before the
   * superclass constructor runs.
   */
  public JobImpl( EntityRealm realm, AbstractEntityImpl entity ) {
    super( realm, PMKernelEntityRealmType.JOB, entity.getData(), "Job" );
  }

  /**
   * The "Job" key also holds the identifier (see getId and setId), so renaming this key changes
   * where the entity's id is stored.
   */
  @Override
  public String getJob() {
    return data.stringValue( "Job" );
  }

  /**
   * Writing this property also changes what getId returns, because setId and setJob write the same
   * key.
   */
  @Override
  public void setJob( String Job ) {
    data.setValue( "Job", Job );
  }

  /**
   * Each getNull_X/setNull_X pair uses the same literal key as its getter and setter. If the
   * spelling differs between the four methods, they address different entries in the store.
   */
  @Override
  public boolean getNull_Job() {
    return data.getNull( "Job" );
  }

  @Override
  public void setNull_Job() {
    data.setNull( "Job" );
  }

  @Override
  public String getProcessId() {
    return data.stringValue( "ProcessId" );
  }

  @Override
  public void setProcessId( String ProcessId ) {
    data.setValue( "ProcessId", ProcessId );
  }

  @Override
  public boolean getNull_ProcessId() {
    return data.getNull( "ProcessId" );
  }

  @Override
  public void setNull_ProcessId() {
    data.setNull( "ProcessId" );
  }

  /**
   * Written fully qualified because an unqualified Process would resolve to java.lang.Process,
   * which every compilation unit imports implicitly. The entityValue result is cast, so an entity
   * of another type stored under "Process" fails here with ClassCastException rather than at write
   * time. A DataNotFoundException from the store passes straight to the caller.
   */
  @Override
  public de.norvovex.pmkernel2.entities.Process getProcess() throws DataNotFoundException {
    return (de.norvovex.pmkernel2.entities.Process) data.entityValue( "Process" );
  }

  /**
   * The parameter type admits only Process instances, which keeps the cast in getProcess valid
   * unless something else, such as a loaded Document, puts a different entity under this key.
   */
  @Override
  public void setProcess( de.norvovex.pmkernel2.entities.Process Process ) {
    data.setValue( "Process", Process );
  }

  @Override
  public boolean getNull_Process() {
    return data.getNull( "Process" );
  }

  @Override
  public void setNull_Process() {
    data.setNull( "Process" );
  }

  @Override
  public String getNumber() {
    return data.stringValue( "Number" );
  }

  @Override
  public void setNumber( String Number ) {
    data.setValue( "Number", Number );
  }

  @Override
  public boolean getNull_Number() {
    return data.getNull( "Number" );
  }

  @Override
  public void setNull_Number() {
    data.setNull( "Number" );
  }

  @Override
  public String getProcessNumber() {
    return data.stringValue( "ProcessNumber" );
  }

  @Override
  public void setProcessNumber( String ProcessNumber ) {
    data.setValue( "ProcessNumber", ProcessNumber );
  }

  @Override
  public boolean getNull_ProcessNumber() {
    return data.getNull( "ProcessNumber" );
  }

  @Override
  public void setNull_ProcessNumber() {
    data.setNull( "ProcessNumber" );
  }

  @Override
  public String getDescription() {
    return data.stringValue( "Description" );
  }

  @Override
  public void setDescription( String Description ) {
    data.setValue( "Description", Description );
  }

  @Override
  public boolean getNull_Description() {
    return data.getNull( "Description" );
  }

  @Override
  public void setNull_Description() {
    data.setNull( "Description" );
  }

  /**
   * Unlike Process, Project and Employee, this reference is returned as a plain Entity with no
   * cast. Any entity type stored under "Occupation" is therefore accepted, and callers must check
   * its type themselves.
   */
  @Override
  public Entity getOccupation() throws DataNotFoundException {
    return data.entityValue( "Occupation" );
  }

  @Override
  public void setOccupation( Entity Occupation ) {
    data.setValue( "Occupation", Occupation );
  }

  @Override
  public boolean getNull_Occupation() {
    return data.getNull( "Occupation" );
  }

  @Override
  public void setNull_Occupation() {
    data.setNull( "Occupation" );
  }

  /**
   * Uses the same cast pattern as getProcess, so a non-Project entity under this key surfaces here
   * as ClassCastException.
   */
  @Override
  public Project getProject() throws DataNotFoundException {
    return (Project) data.entityValue( "Project" );
  }

  @Override
  public void setProject( Project Project ) {
    data.setValue( "Project", Project );
  }

  @Override
  public boolean getNull_Project() {
    return data.getNull( "Project" );
  }

  @Override
  public void setNull_Project() {
    data.setNull( "Project" );
  }

  /**
   * Boolean and double properties return primitives, which cannot represent a missing value. Code
   * that must tell unset apart from false or zero should check the matching getNull_ method, here
   * getNull_External, before relying on this result.
   */
  @Override
  public boolean getExternal() {
    return data.booleanValue( "External" );
  }

  @Override
  public void setExternal( boolean External ) {
    data.setValue( "External", External );
  }

  @Override
  public boolean getNull_External() {
    return data.getNull( "External" );
  }

  @Override
  public void setNull_External() {
    data.setNull( "External" );
  }

  /**
   * Cast to Employee like the other typed references; a DataNotFoundException from the store is
   * passed to the caller unchanged.
   */
  @Override
  public Employee getEmployee() throws DataNotFoundException {
    return (Employee) data.entityValue( "Employee" );
  }

  @Override
  public void setEmployee( Employee Employee ) {
    data.setValue( "Employee", Employee );
  }

  @Override
  public boolean getNull_Employee() {
    return data.getNull( "Employee" );
  }

  @Override
  public void setNull_Employee() {
    data.setNull( "Employee" );
  }

  /**
   * The planning dates are read with dateValue; LastTimeTracking further down uses a different
   * accessor on the store.
   */
  @Override
  public Date getBeginDatePlanning() {
    return data.dateValue( "BeginDatePlanning" );
  }

  @Override
  public void setBeginDatePlanning( Date BeginDatePlanning ) {
    data.setValue( "BeginDatePlanning", BeginDatePlanning );
  }

  @Override
  public boolean getNull_BeginDatePlanning() {
    return data.getNull( "BeginDatePlanning" );
  }

  @Override
  public void setNull_BeginDatePlanning() {
    data.setNull( "BeginDatePlanning" );
  }

  @Override
  public Date getEndDatePlanning() {
    return data.dateValue( "EndDatePlanning" );
  }

  @Override
  public void setEndDatePlanning( Date EndDatePlanning ) {
    data.setValue( "EndDatePlanning", EndDatePlanning );
  }

  @Override
  public boolean getNull_EndDatePlanning() {
    return data.getNull( "EndDatePlanning" );
  }

  @Override
  public void setNull_EndDatePlanning() {
    data.setNull( "EndDatePlanning" );
  }

  /**
   * ProcessEstimatedTime and EstimatedTime are separate keys, and writing one never touches the
   * other, so callers must maintain any relation between them.
   */
  @Override
  public double getProcessEstimatedTime() {
    return data.doubleValue( "ProcessEstimatedTime" );
  }

  @Override
  public void setProcessEstimatedTime( double ProcessEstimatedTime ) {
    data.setValue( "ProcessEstimatedTime", ProcessEstimatedTime );
  }

  @Override
  public boolean getNull_ProcessEstimatedTime() {
    return data.getNull( "ProcessEstimatedTime" );
  }

  @Override
  public void setNull_ProcessEstimatedTime() {
    data.setNull( "ProcessEstimatedTime" );
  }

  @Override
  public double getEstimatedTime() {
    return data.doubleValue( "EstimatedTime" );
  }

  @Override
  public void setEstimatedTime( double EstimatedTime ) {
    data.setValue( "EstimatedTime", EstimatedTime );
  }

  @Override
  public boolean getNull_EstimatedTime() {
    return data.getNull( "EstimatedTime" );
  }

  @Override
  public void setNull_EstimatedTime() {
    data.setNull( "EstimatedTime" );
  }

  @Override
  public double getActualTime() {
    return data.doubleValue( "ActualTime" );
  }

  @Override
  public void setActualTime( double ActualTime ) {
    data.setValue( "ActualTime", ActualTime );
  }

  @Override
  public boolean getNull_ActualTime() {
    return data.getNull( "ActualTime" );
  }

  @Override
  public void setNull_ActualTime() {
    data.setNull( "ActualTime" );
  }

  @Override
  public double getTimeToCompletion() {
    return data.doubleValue( "TimeToCompletion" );
  }

  @Override
  public void setTimeToCompletion( double TimeToCompletion ) {
    data.setValue( "TimeToCompletion", TimeToCompletion );
  }

  @Override
  public boolean getNull_TimeToCompletion() {
    return data.getNull( "TimeToCompletion" );
  }

  @Override
  public void setNull_TimeToCompletion() {
    data.setNull( "TimeToCompletion" );
  }

  @Override
  public double getAssessableTime() {
    return data.doubleValue( "AssessableTime" );
  }

  @Override
  public void setAssessableTime( double AssessableTime ) {
    data.setValue( "AssessableTime", AssessableTime );
  }

  @Override
  public boolean getNull_AssessableTime() {
    return data.getNull( "AssessableTime" );
  }

  @Override
  public void setNull_AssessableTime() {
    data.setNull( "AssessableTime" );
  }

  @Override
  public double getBilledTime() {
    return data.doubleValue( "BilledTime" );
  }

  @Override
  public void setBilledTime( double BilledTime ) {
    data.setValue( "BilledTime", BilledTime );
  }

  @Override
  public boolean getNull_BilledTime() {
    return data.getNull( "BilledTime" );
  }

  @Override
  public void setNull_BilledTime() {
    data.setNull( "BilledTime" );
  }

  /**
   * State is stored and returned as a double rather than as a string like Priority, so comparisons
   * on it are numeric.
   */
  @Override
  public double getState() {
    return data.doubleValue( "State" );
  }

  @Override
  public void setState( double State ) {
    data.setValue( "State", State );
  }

  @Override
  public boolean getNull_State() {
    return data.getNull( "State" );
  }

  @Override
  public void setNull_State() {
    data.setNull( "State" );
  }

  @Override
  public String getPriority() {
    return data.stringValue( "Priority" );
  }

  @Override
  public void setPriority( String Priority ) {
    data.setValue( "Priority", Priority );
  }

  @Override
  public boolean getNull_Priority() {
    return data.getNull( "Priority" );
  }

  @Override
  public void setNull_Priority() {
    data.setNull( "Priority" );
  }

  /**
   * Closed is read with the same dateValue accessor as the planning dates.
   */
  @Override
  public Date getClosed() {
    return data.dateValue( "Closed" );
  }

  @Override
  public void setClosed( Date Closed ) {
    data.setValue( "Closed", Closed );
  }

  @Override
  public boolean getNull_Closed() {
    return data.getNull( "Closed" );
  }

  @Override
  public void setNull_Closed() {
    data.setNull( "Closed" );
  }

  /**
   * Returned as a raw Collection, so element types are not checked at compile time. setLink stores
   * whatever collection it receives under the same key.
   */
  @Override
  public Collection getLink() {
    return data.collectionValue( "Link" );
  }

  @Override
  public void setLink( Collection Link ) {
    data.setValue( "Link", Link );
  }

  @Override
  public boolean getNull_Link() {
    return data.getNull( "Link" );
  }

  @Override
  public void setNull_Link() {
    data.setNull( "Link" );
  }

  /**
   * Fixed and Free are independent boolean keys, and nothing here stops both from being set at the
   * same time.
   */
  @Override
  public boolean getFixed() {
    return data.booleanValue( "Fixed" );
  }

  @Override
  public void setFixed( boolean Fixed ) {
    data.setValue( "Fixed", Fixed );
  }

  @Override
  public boolean getNull_Fixed() {
    return data.getNull( "Fixed" );
  }

  @Override
  public void setNull_Fixed() {
    data.setNull( "Fixed" );
  }

  @Override
  public boolean getFree() {
    return data.booleanValue( "Free" );
  }

  @Override
  public void setFree( boolean Free ) {
    data.setValue( "Free", Free );
  }

  @Override
  public boolean getNull_Free() {
    return data.getNull( "Free" );
  }

  @Override
  public void setNull_Free() {
    data.setNull( "Free" );
  }

  @Override
  public String getNote() {
    return data.stringValue( "Note" );
  }

  @Override
  public void setNote( String Note ) {
    data.setValue( "Note", Note );
  }

  @Override
  public boolean getNull_Note() {
    return data.getNull( "Note" );
  }

  @Override
  public void setNull_Note() {
    data.setNull( "Note" );
  }

  /**
   * The four MSProject properties follow the usual pattern: two string ids and two doubles, each
   * with its own key and its own null handling.
   */
  @Override
  public String getMSProjectId() {
    return data.stringValue( "MSProjectId" );
  }

  @Override
  public void setMSProjectId( String MSProjectId ) {
    data.setValue( "MSProjectId", MSProjectId );
  }

  @Override
  public boolean getNull_MSProjectId() {
    return data.getNull( "MSProjectId" );
  }

  @Override
  public void setNull_MSProjectId() {
    data.setNull( "MSProjectId" );
  }

  @Override
  public String getMSProjectRessourceId() {
    return data.stringValue( "MSProjectRessourceId" );
  }

  @Override
  public void setMSProjectRessourceId( String MSProjectRessourceId ) {
    data.setValue( "MSProjectRessourceId", MSProjectRessourceId );
  }

  @Override
  public boolean getNull_MSProjectRessourceId() {
    return data.getNull( "MSProjectRessourceId" );
  }

  @Override
  public void setNull_MSProjectRessourceId() {
    data.setNull( "MSProjectRessourceId" );
  }

  @Override
  public double getMSProjectDuration() {
    return data.doubleValue( "MSProjectDuration" );
  }

  @Override
  public void setMSProjectDuration( double MSProjectDuration ) {
    data.setValue( "MSProjectDuration", MSProjectDuration );
  }

  @Override
  public boolean getNull_MSProjectDuration() {
    return data.getNull( "MSProjectDuration" );
  }

  @Override
  public void setNull_MSProjectDuration() {
    data.setNull( "MSProjectDuration" );
  }

  @Override
  public double getMSProjectShare() {
    return data.doubleValue( "MSProjectShare" );
  }

  @Override
  public void setMSProjectShare( double MSProjectShare ) {
    data.setValue( "MSProjectShare", MSProjectShare );
  }

  @Override
  public boolean getNull_MSProjectShare() {
    return data.getNull( "MSProjectShare" );
  }

  @Override
  public void setNull_MSProjectShare() {
    data.setNull( "MSProjectShare" );
  }

  @Override
  public String getSortIndex() {
    return data.stringValue( "SortIndex" );
  }

  @Override
  public void setSortIndex( String SortIndex ) {
    data.setValue( "SortIndex", SortIndex );
  }

  @Override
  public boolean getNull_SortIndex() {
    return data.getNull( "SortIndex" );
  }

  @Override
  public void setNull_SortIndex() {
    data.setNull( "SortIndex" );
  }

  /**
   * This is another primitive boolean; check getNull_AutomatedReleaseForTimeTracker to tell an
   * unset value apart from false.
   */
  @Override
  public boolean getAutomatedReleaseForTimeTracker() {
    return data.booleanValue( "AutomatedReleaseForTimeTracker" );
  }

  @Override
  public void setAutomatedReleaseForTimeTracker( boolean AutomatedReleaseForTimeTracker ) {
    data.setValue( "AutomatedReleaseForTimeTracker", AutomatedReleaseForTimeTracker );
  }

  @Override
  public boolean getNull_AutomatedReleaseForTimeTracker() {
    return data.getNull( "AutomatedReleaseForTimeTracker" );
  }

  @Override
  public void setNull_AutomatedReleaseForTimeTracker() {
    data.setNull( "AutomatedReleaseForTimeTracker" );
  }

  /**
   * The only property read with dateTimeValue instead of dateValue. When adding or changing date
   * fields, keep in mind that the two are distinct calls on the store.
   */
  @Override
  public Date getLastTimeTracking() {
    return data.dateTimeValue( "LastTimeTracking" );
  }

  @Override
  public void setLastTimeTracking( Date LastTimeTracking ) {
    data.setValue( "LastTimeTracking", LastTimeTracking );
  }

  @Override
  public boolean getNull_LastTimeTracking() {
    return data.getNull( "LastTimeTracking" );
  }

  @Override
  public void setNull_LastTimeTracking() {
    data.setNull( "LastTimeTracking" );
  }

  @Override
  public String getStandbyMode() {
    return data.stringValue( "StandbyMode" );
  }

  @Override
  public void setStandbyMode( String StandbyMode ) {
    data.setValue( "StandbyMode", StandbyMode );
  }

  @Override
  public boolean getNull_StandbyMode() {
    return data.getNull( "StandbyMode" );
  }

  @Override
  public void setNull_StandbyMode() {
    data.setNull( "StandbyMode" );
  }

  /**
   * The three Cleared properties have keys separate from EstimatedTime, BeginDatePlanning and
   * EndDatePlanning, so updating one group leaves the other unchanged.
   */
  @Override
  public double getClearedEstimatedTime() {
    return data.doubleValue( "ClearedEstimatedTime" );
  }

  @Override
  public void setClearedEstimatedTime( double ClearedEstimatedTime ) {
    data.setValue( "ClearedEstimatedTime", ClearedEstimatedTime );
  }

  @Override
  public boolean getNull_ClearedEstimatedTime() {
    return data.getNull( "ClearedEstimatedTime" );
  }

  @Override
  public void setNull_ClearedEstimatedTime() {
    data.setNull( "ClearedEstimatedTime" );
  }

  @Override
  public Date getClearedBeginDatePlanning() {
    return data.dateValue( "ClearedBeginDatePlanning" );
  }

  @Override
  public void setClearedBeginDatePlanning( Date ClearedBeginDatePlanning ) {
    data.setValue( "ClearedBeginDatePlanning", ClearedBeginDatePlanning );
  }

  @Override
  public boolean getNull_ClearedBeginDatePlanning() {
    return data.getNull( "ClearedBeginDatePlanning" );
  }

  @Override
  public void setNull_ClearedBeginDatePlanning() {
    data.setNull( "ClearedBeginDatePlanning" );
  }

  @Override
  public Date getClearedEndDatePlanning() {
    return data.dateValue( "ClearedEndDatePlanning" );
  }

  @Override
  public void setClearedEndDatePlanning( Date ClearedEndDatePlanning ) {
    data.setValue( "ClearedEndDatePlanning", ClearedEndDatePlanning );
  }

  @Override
  public boolean getNull_ClearedEndDatePlanning() {
    return data.getNull( "ClearedEndDatePlanning" );
  }

  @Override
  public void setNull_ClearedEndDatePlanning() {
    data.setNull( "ClearedEndDatePlanning" );
  }

  /**
   * The id has no key of its own and is the value under "Job". Since this simply calls getJob,
   * getId() and getJob() always return the same result for the same store state.
   */
  @Override
  public String getId() {
    return getJob();
  }

  /**
   * Delegates to setJob. For example, setId("A") followed by getJob() reads back what was written
   * under "Job", and setNull_Job acts on the id's key as well.
   */
  @Override
  public void setId( String id ) {
    setJob( id );
  }

}
