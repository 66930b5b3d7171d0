/*
 * Declares the property contract for a time-tracking record: a date, a job text, numeric time and
 * state values, notes, two further-note references and an Id. Each property is reached through its
 * getter and setter, and its unset state through getNull_ and setNull_. The two note references
 * are typed as plain Entity and declare DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Date;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface TimeTracking extends com.infodesire.v20.entity.Entity {

  Date DEFAULT_Date = null;

  Date getDate();
  void setDate( Date value );
  boolean getNull_Date();
  void setNull_Date();

  String DEFAULT_Job = null;

  String getJob();
  void setJob( String value );
  boolean getNull_Job();
  void setNull_Job();

  /**
   * Time, State and TimeToCompletion are primitive doubles defaulting to 0.0. A zero result is
   * only known to be a stored value after getNull_ confirms the property is set.
   */
  double DEFAULT_Time = 0.0d;

  double getTime();
  void setTime( double value );
  boolean getNull_Time();
  void setNull_Time();

  /**
   * Times is kept as a String, separate from the numeric Time above. No conversion between the two
   * happens through this interface.
   */
  String DEFAULT_Times = null;

  String getTimes();
  void setTimes( String value );
  boolean getNull_Times();
  void setNull_Times();

  double DEFAULT_State = 0.0d;

  double getState();
  void setState( double value );
  boolean getNull_State();
  void setNull_State();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();

  String DEFAULT_InternalNote = null;

  String getInternalNote();
  void setInternalNote( String value );
  boolean getNull_InternalNote();
  void setNull_InternalNote();

  double DEFAULT_TimeToCompletion = 0.0d;

  double getTimeToCompletion();
  void setTimeToCompletion( double value );
  boolean getNull_TimeToCompletion();
  void setNull_TimeToCompletion();

  /**
   * AssessableTime and NormalizedTime are stored as Strings rather than numbers, so any arithmetic
   * on them needs the caller to parse them first.
   */
  String DEFAULT_AssessableTime = null;

  String getAssessableTime();
  void setAssessableTime( String value );
  boolean getNull_AssessableTime();
  void setNull_AssessableTime();

  String DEFAULT_NormalizedTime = null;

  String getNormalizedTime();
  void setNormalizedTime( String value );
  boolean getNull_NormalizedTime();
  void setNull_NormalizedTime();

  Entity DEFAULT_FurtherNote = null;

  Entity getFurtherNote() throws DataNotFoundException;
  void setFurtherNote( Entity value );
  boolean getNull_FurtherNote();
  void setNull_FurtherNote();

  Entity DEFAULT_FurtherInternalNote = null;

  Entity getFurtherInternalNote() throws DataNotFoundException;
  void setFurtherInternalNote( Entity value );
  boolean getNull_FurtherInternalNote();
  void setNull_FurtherInternalNote();

  String DEFAULT_Id = null;

  String getId();
  void setId( String value );
  boolean getNull_Id();
  void setNull_Id();

}
