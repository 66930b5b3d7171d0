/*
 * Declares a record of one use of a resource as an Entity. It holds name and status text, typed
 * links to the ResourceItem it uses and to a Project, a raw Collection of employees, start and end
 * dates, and duration, actual and billed time as doubles. The ResourceItem and Project getters
 * declare DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;

import java.util.Collection;
import java.util.Date;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface ResourceUsage extends com.infodesire.v20.entity.Entity {

  String DEFAULT_ResourceUsage = null;

  String getResourceUsage();
  void setResourceUsage( String value );
  boolean getNull_ResourceUsage();
  void setNull_ResourceUsage();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( String value );
  boolean getNull_Description();
  void setNull_Description();

  /**
   * Type is not text but a typed ResourceItem reference, so setType accepts only ResourceItem
   * values and getType may throw DataNotFoundException.
   */
  ResourceItem DEFAULT_Type = null;

  ResourceItem getType() throws DataNotFoundException;
  void setType( ResourceItem value );
  boolean getNull_Type();
  void setNull_Type();

  String DEFAULT_ResourceStatus = null;

  String getResourceStatus();
  void setResourceStatus( String value );
  boolean getNull_ResourceStatus();
  void setNull_ResourceStatus();

  Project DEFAULT_Project = null;

  Project getProject() throws DataNotFoundException;
  void setProject( Project value );
  boolean getNull_Project();
  void setNull_Project();

  Collection DEFAULT_Employee = null;

  Collection getEmployee();
  void setEmployee( Collection value );
  boolean getNull_Employee();
  void setNull_Employee();

  Date DEFAULT_DateStart = null;

  Date getDateStart();
  void setDateStart( Date value );
  boolean getNull_DateStart();
  void setNull_DateStart();

  Date DEFAULT_DateEnd = null;

  Date getDateEnd();
  void setDateEnd( Date value );
  boolean getNull_DateEnd();
  void setNull_DateEnd();

  /**
   * DurationOfUse, ActualTime and BilledTime are independent doubles defaulting to 0.0, and
   * nothing declared here derives any of them from DateStart and DateEnd.
   */
  double DEFAULT_DurationOfUse = 0.0d;

  double getDurationOfUse();
  void setDurationOfUse( double value );
  boolean getNull_DurationOfUse();
  void setNull_DurationOfUse();

  double DEFAULT_ActualTime = 0.0d;

  double getActualTime();
  void setActualTime( double value );
  boolean getNull_ActualTime();
  void setNull_ActualTime();

  double DEFAULT_BilledTime = 0.0d;

  double getBilledTime();
  void setBilledTime( double value );
  boolean getNull_BilledTime();
  void setNull_BilledTime();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();
  /**
   * Id has a getter and setter only, with no DEFAULT_ constant or unset pair.
   */
  String getId();
  void setId( String value );

}
