/*
 * Declares the property contract for a process entity. Each property comes as a DEFAULT_ constant,
 * a getter, a setter and a getNull_/setNull_ pair, so nullness is reported and set apart from the
 * value itself. The linked Occupation and Project are the only getters that declare
 * DataNotFoundException; the scalar, date and collection getters do not.
 * PMKernelEntityRealmType.PROCESS names ProcessImpl as its default implementation class.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

public interface Process extends com.infodesire.v20.entity.Entity {

  /**
   * Interface fields are implicitly public static final, so each DEFAULT_ value is a shared
   * constant: null for strings, dates, links and collections.
   */
  String DEFAULT_ProcessId = null;

  String getProcessId();
  void setProcessId( String s );
  boolean getNull_ProcessId();
  void setNull_ProcessId();

  String DEFAULT_ProcessNumber = null;

  String getProcessNumber();
  void setProcessNumber( String s );
  boolean getNull_ProcessNumber();
  void setNull_ProcessNumber();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( String s );
  boolean getNull_Description();
  void setNull_Description();

  /**
   * Typed as the generic Entity, so any entity is accepted here, unlike Project below, which is
   * restricted to Project.
   */
  Entity DEFAULT_Occupation = null;

  Entity getOccupation() throws DataNotFoundException;
  void setOccupation( Entity entity );
  boolean getNull_Occupation();
  void setNull_Occupation();

  Project DEFAULT_Project = null;

  Project getProject() throws DataNotFoundException;
  void setProject( Project entity );
  boolean getNull_Project();
  void setNull_Project();

  /**
   * Primitive boolean and double getters cannot return null, so a returned false or 0.0 can
   * coincide with the default value. For these properties the getNull_ method is the only separate
   * signal this interface declares.
   */
  boolean DEFAULT_External = false;

  boolean getExternal();
  void setExternal( boolean b );
  boolean getNull_External();
  void setNull_External();

  Date DEFAULT_BeginDatePlanning = null;

  Date getBeginDatePlanning();
  void setBeginDatePlanning( Date date );
  boolean getNull_BeginDatePlanning();
  void setNull_BeginDatePlanning();

  Date DEFAULT_EndDatePlanning = null;

  Date getEndDatePlanning();
  void setEndDatePlanning( Date date );
  boolean getNull_EndDatePlanning();
  void setNull_EndDatePlanning();

  double DEFAULT_ProcessEstimatedTime = 0.0d;

  double getProcessEstimatedTime();
  void setProcessEstimatedTime( double d );
  boolean getNull_ProcessEstimatedTime();
  void setNull_ProcessEstimatedTime();

  double DEFAULT_EstimatedTime = 0.0d;

  double getEstimatedTime();
  void setEstimatedTime( double d );
  boolean getNull_EstimatedTime();
  void setNull_EstimatedTime();

  double DEFAULT_ActualTime = 0.0d;

  double getActualTime();
  void setActualTime( double d );
  boolean getNull_ActualTime();
  void setNull_ActualTime();

  double DEFAULT_TimeToCompletion = 0.0d;

  double getTimeToCompletion();
  void setTimeToCompletion( double d );
  boolean getNull_TimeToCompletion();
  void setNull_TimeToCompletion();

  double DEFAULT_AssessableTime = 0.0d;

  double getAssessableTime();
  void setAssessableTime( double d );
  boolean getNull_AssessableTime();
  void setNull_AssessableTime();

  double DEFAULT_BilledTime = 0.0d;

  double getBilledTime();
  void setBilledTime( double d );
  boolean getNull_BilledTime();
  void setNull_BilledTime();

  /**
   * Declared as a raw Collection, so this contract does not state the element type.
   */
  Collection DEFAULT_Jobs = null;

  Collection getJobs();
  void setJobs( Collection c );
  boolean getNull_Jobs();
  void setNull_Jobs();

}
