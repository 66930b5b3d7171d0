/*
 * Declares a timing record as an Entity linking two jobs, JobA and JobB, and a project, each typed
 * as the generic Entity with a getter declaring DataNotFoundException. It also holds a
 * ProjectOrder string, MinTime, MaxTime and DaysPerWeek as ints, and a note.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface ProjectTiming extends com.infodesire.v20.entity.Entity {

  Entity DEFAULT_JobA = null;

  Entity getJobA() throws DataNotFoundException;
  void setJobA( Entity value );
  boolean getNull_JobA();
  void setNull_JobA();

  Entity DEFAULT_JobB = null;

  Entity getJobB() throws DataNotFoundException;
  void setJobB( Entity value );
  boolean getNull_JobB();
  void setNull_JobB();

  Entity DEFAULT_Project = null;

  Entity getProject() throws DataNotFoundException;
  void setProject( Entity value );
  boolean getNull_Project();
  void setNull_Project();

  String DEFAULT_ProjectOrder = null;

  String getProjectOrder();
  void setProjectOrder( String value );
  boolean getNull_ProjectOrder();
  void setNull_ProjectOrder();

  /**
   * MinTime and MaxTime are independent ints defaulting to 0. Nothing declared here requires
   * MinTime not to exceed MaxTime, and getNull_ tells unset apart from 0.
   */
  int DEFAULT_MinTime = 0;

  int getMinTime();
  void setMinTime( int value );
  boolean getNull_MinTime();
  void setNull_MinTime();

  int DEFAULT_MaxTime = 0;

  int getMaxTime();
  void setMaxTime( int value );
  boolean getNull_MaxTime();
  void setNull_MaxTime();

  int DEFAULT_DaysPerWeek = 0;

  int getDaysPerWeek();
  void setDaysPerWeek( int value );
  boolean getNull_DaysPerWeek();
  void setNull_DaysPerWeek();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();
  /**
   * setId names its parameter id, and Id has no DEFAULT_ constant or unset pair.
   */
  String getId();
  void setId( String id );

}
