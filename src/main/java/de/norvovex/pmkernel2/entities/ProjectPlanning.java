/*
 * Declares an entity that links a job to relative planning values. Each property comes with a
 * DEFAULT_ constant, a getter, a setter and a getNull_/setNull_ pair.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Date;

public interface ProjectPlanning extends com.infodesire.v20.entity.Entity {

  String DEFAULT_Id = null;

  String getId();
  void setId( String s );
  boolean getNull_Id();
  void setNull_Id();

  /**
   * getJob is the only getter here that declares DataNotFoundException. It returns the generic
   * Entity type, so the contract does not narrow what the job is.
   */
  Entity DEFAULT_Job = null;

  Entity getJob() throws DataNotFoundException;
  void setJob( Entity entity );
  boolean getNull_Job();
  void setNull_Job();

  double DEFAULT_RelativeStart = 0.0d;

  double getRelativeStart();
  void setRelativeStart( double d );
  boolean getNull_RelativeStart();
  void setNull_RelativeStart();

  /**
   * RelativeStart and RelativeTime are doubles defaulting to 0.0, while RelativeEnd is a Date
   * defaulting to null.
   */
  Date DEFAULT_RelativeEnd = null;

  Date getRelativeEnd();
  void setRelativeEnd( Date date );
  boolean getNull_RelativeEnd();
  void setNull_RelativeEnd();

  double DEFAULT_RelativeTime = 0.0d;

  double getRelativeTime();
  void setRelativeTime( double d );
  boolean getNull_RelativeTime();
  void setNull_RelativeTime();

}
