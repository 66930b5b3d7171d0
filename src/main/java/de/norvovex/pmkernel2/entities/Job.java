/*
 * Declares the accessor contract of a job: its name and numbers, references to a Process, an
 * Occupation, a Project and an Employee, planning dates, several time figures, state and priority,
 * MSProject-prefixed fields and time-tracking settings. Every property has getX/setX and a
 * getNull_/setNull_ pair. Only the four reference getters declare DataNotFoundException. Doubles
 * and booleans default to 0.0d and false, so an unset value and a stored zero or false look alike
 * through the getter, and only getNull_ separates them.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

import de.norvovex.pmkernel2.entities.impl.JobFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Job extends com.infodesire.v20.entity.Entity, JobFields {

  String DEFAULT_Job = null;

  String getJob();
  void setJob( String Job );
  boolean getNull_Job();
  void setNull_Job();

  /**
   * ProcessId is a String kept beside the Process reference, and this interface does not tie the
   * two together: setProcess and setProcessId are separate calls.
   */
  String DEFAULT_ProcessId = null;

  String getProcessId();
  void setProcessId( String ProcessId );
  boolean getNull_ProcessId();
  void setNull_ProcessId();

  /**
   * The fully qualified type name makes plain that this package's Process is meant, not
   * java.lang.Process. getProcess may throw DataNotFoundException.
   */
  de.norvovex.pmkernel2.entities.Process DEFAULT_Process = null;

  de.norvovex.pmkernel2.entities.Process getProcess() throws DataNotFoundException;
  void setProcess( de.norvovex.pmkernel2.entities.Process Process );
  boolean getNull_Process();
  void setNull_Process();

  String DEFAULT_Number = null;

  String getNumber();
  void setNumber( String Number );
  boolean getNull_Number();
  void setNull_Number();

  /**
   * ProcessNumber sits beside Number as a separate String, and nothing here derives one from the
   * other.
   */
  String DEFAULT_ProcessNumber = null;

  String getProcessNumber();
  void setProcessNumber( String ProcessNumber );
  boolean getNull_ProcessNumber();
  void setNull_ProcessNumber();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( String Description );
  boolean getNull_Description();
  void setNull_Description();

  /**
   * Occupation is typed as plain Entity, while Project and Employee carry their own types, so only
   * Occupation needs a cast by callers.
   */
  Entity DEFAULT_Occupation = null;

  Entity getOccupation() throws DataNotFoundException;
  void setOccupation( Entity Occupation );
  boolean getNull_Occupation();
  void setNull_Occupation();

  Project DEFAULT_Project = null;

  Project getProject() throws DataNotFoundException;
  void setProject( Project Project );
  boolean getNull_Project();
  void setNull_Project();

  boolean DEFAULT_External = false;

  boolean getExternal();
  void setExternal( boolean External );
  boolean getNull_External();
  void setNull_External();

  Employee DEFAULT_Employee = null;

  Employee getEmployee() throws DataNotFoundException;
  void setEmployee( Employee Employee );
  boolean getNull_Employee();
  void setNull_Employee();

  Date DEFAULT_BeginDatePlanning = null;

  Date getBeginDatePlanning();
  void setBeginDatePlanning( Date BeginDatePlanning );
  boolean getNull_BeginDatePlanning();
  void setNull_BeginDatePlanning();

  Date DEFAULT_EndDatePlanning = null;

  Date getEndDatePlanning();
  void setEndDatePlanning( Date EndDatePlanning );
  boolean getNull_EndDatePlanning();
  void setNull_EndDatePlanning();

  /**
   * ProcessEstimatedTime, EstimatedTime, ActualTime, TimeToCompletion, AssessableTime and
   * BilledTime are independent doubles defaulting to 0.0d. This interface computes no relation
   * between them; each is stored and read as set.
   */
  double DEFAULT_ProcessEstimatedTime = 0.0d;

  double getProcessEstimatedTime();
  void setProcessEstimatedTime( double ProcessEstimatedTime );
  boolean getNull_ProcessEstimatedTime();
  void setNull_ProcessEstimatedTime();

  double DEFAULT_EstimatedTime = 0.0d;

  double getEstimatedTime();
  void setEstimatedTime( double EstimatedTime );
  boolean getNull_EstimatedTime();
  void setNull_EstimatedTime();

  double DEFAULT_ActualTime = 0.0d;

  double getActualTime();
  void setActualTime( double ActualTime );
  boolean getNull_ActualTime();
  void setNull_ActualTime();

  double DEFAULT_TimeToCompletion = 0.0d;

  double getTimeToCompletion();
  void setTimeToCompletion( double TimeToCompletion );
  boolean getNull_TimeToCompletion();
  void setNull_TimeToCompletion();

  double DEFAULT_AssessableTime = 0.0d;

  double getAssessableTime();
  void setAssessableTime( double AssessableTime );
  boolean getNull_AssessableTime();
  void setNull_AssessableTime();

  double DEFAULT_BilledTime = 0.0d;

  double getBilledTime();
  void setBilledTime( double BilledTime );
  boolean getNull_BilledTime();
  void setNull_BilledTime();

  /**
   * State is a double here with default 0.0d, unlike the String State of Issue.
   */
  double DEFAULT_State = 0.0d;

  double getState();
  void setState( double State );
  boolean getNull_State();
  void setNull_State();

  String DEFAULT_Priority = null;

  String getPriority();
  void setPriority( String Priority );
  boolean getNull_Priority();
  void setNull_Priority();

  Date DEFAULT_Closed = null;

  Date getClosed();
  void setClosed( Date Closed );
  boolean getNull_Closed();
  void setNull_Closed();

  /**
   * Link is a raw Collection whose elements need a cast; its getter declares no
   * DataNotFoundException.
   */
  Collection DEFAULT_Link = null;

  Collection getLink();
  void setLink( Collection Link );
  boolean getNull_Link();
  void setNull_Link();

  /**
   * Fixed, Free and AutomatedReleaseForTimeTracker are booleans defaulting to false, so only
   * getNull_ tells unset from false.
   */
  boolean DEFAULT_Fixed = false;

  boolean getFixed();
  void setFixed( boolean Fixed );
  boolean getNull_Fixed();
  void setNull_Fixed();

  boolean DEFAULT_Free = false;

  boolean getFree();
  void setFree( boolean Free );
  boolean getNull_Free();
  void setNull_Free();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String Note );
  boolean getNull_Note();
  void setNull_Note();

  /**
   * The MSProject-prefixed properties are two Strings, MSProjectId and MSProjectRessourceId, and
   * two doubles, MSProjectDuration and MSProjectShare, which default to 0.0d.
   */
  String DEFAULT_MSProjectId = null;

  String getMSProjectId();
  void setMSProjectId( String MSProjectId );
  boolean getNull_MSProjectId();
  void setNull_MSProjectId();

  String DEFAULT_MSProjectRessourceId = null;

  String getMSProjectRessourceId();
  void setMSProjectRessourceId( String MSProjectRessourceId );
  boolean getNull_MSProjectRessourceId();
  void setNull_MSProjectRessourceId();

  double DEFAULT_MSProjectDuration = 0.0d;

  double getMSProjectDuration();
  void setMSProjectDuration( double MSProjectDuration );
  boolean getNull_MSProjectDuration();
  void setNull_MSProjectDuration();

  double DEFAULT_MSProjectShare = 0.0d;

  double getMSProjectShare();
  void setMSProjectShare( double MSProjectShare );
  boolean getNull_MSProjectShare();
  void setNull_MSProjectShare();

  /**
   * SortIndex is a String, so under String comparison "10" sorts before "9"; numeric order needs
   * equal-width values or a numeric parse.
   */
  String DEFAULT_SortIndex = null;

  String getSortIndex();
  void setSortIndex( String SortIndex );
  boolean getNull_SortIndex();
  void setNull_SortIndex();

  boolean DEFAULT_AutomatedReleaseForTimeTracker = false;

  boolean getAutomatedReleaseForTimeTracker();
  void setAutomatedReleaseForTimeTracker( boolean AutomatedReleaseForTimeTracker );
  boolean getNull_AutomatedReleaseForTimeTracker();
  void setNull_AutomatedReleaseForTimeTracker();

  Date DEFAULT_LastTimeTracking = null;

  Date getLastTimeTracking();
  void setLastTimeTracking( Date LastTimeTracking );
  boolean getNull_LastTimeTracking();
  void setNull_LastTimeTracking();

  String DEFAULT_StandbyMode = null;

  String getStandbyMode();
  void setStandbyMode( String StandbyMode );
  boolean getNull_StandbyMode();
  void setNull_StandbyMode();

  /**
   * ClearedEstimatedTime, ClearedBeginDatePlanning and ClearedEndDatePlanning match EstimatedTime,
   * BeginDatePlanning and EndDatePlanning in name and type. They are separate properties with
   * their own setters and null pairs.
   */
  double DEFAULT_ClearedEstimatedTime = 0.0d;

  double getClearedEstimatedTime();
  void setClearedEstimatedTime( double ClearedEstimatedTime );
  boolean getNull_ClearedEstimatedTime();
  void setNull_ClearedEstimatedTime();

  Date DEFAULT_ClearedBeginDatePlanning = null;

  Date getClearedBeginDatePlanning();
  void setClearedBeginDatePlanning( Date ClearedBeginDatePlanning );
  boolean getNull_ClearedBeginDatePlanning();
  void setNull_ClearedBeginDatePlanning();

  Date DEFAULT_ClearedEndDatePlanning = null;

  Date getClearedEndDatePlanning();
  void setClearedEndDatePlanning( Date ClearedEndDatePlanning );
  boolean getNull_ClearedEndDatePlanning();
  void setNull_ClearedEndDatePlanning();
  /**
   * The id accessors have no DEFAULT_ constant and no getNull_/setNull_ pair.
   */
  String getId();
  void setId( String id );

}
