/*
 * Declares the accessor contract of a milestone: name, number and description strings, a Project
 * reference, a Date and a DefinitionDate, an Employee reference typed as plain Entity, a raw
 * Collection of deadlines, and MSProjectId, SortIndex and Fixed settings. Each property has
 * getX/setX and a getNull_/setNull_ pair; getProject and getEmployee may throw
 * DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

import de.norvovex.pmkernel2.entities.impl.MilestoneFields;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Milestone extends com.infodesire.v20.entity.Entity, MilestoneFields {

  String DEFAULT_Milestone = null;

  String getMilestone();
  void setMilestone( String value );
  boolean getNull_Milestone();
  void setNull_Milestone();

  String DEFAULT_Number = null;

  String getNumber();
  void setNumber( String value );
  boolean getNull_Number();
  void setNull_Number();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( String value );
  boolean getNull_Description();
  void setNull_Description();

  Project DEFAULT_Project = null;

  Project getProject() throws DataNotFoundException;
  void setProject( Project value );
  boolean getNull_Project();
  void setNull_Project();

  Date DEFAULT_Date = null;

  Date getDate();
  void setDate( Date value );
  boolean getNull_Date();
  void setNull_Date();

  /**
   * Employee is typed Entity here, whereas Job and EmployeeContract use Employee, so callers cast
   * the result.
   */
  Entity DEFAULT_Employee = null;

  Entity getEmployee() throws DataNotFoundException;
  void setEmployee( Entity value );
  boolean getNull_Employee();
  void setNull_Employee();

  Date DEFAULT_DefinitionDate = null;

  Date getDefinitionDate();
  void setDefinitionDate( Date value );
  boolean getNull_DefinitionDate();
  void setNull_DefinitionDate();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();

  /**
   * Deadlines is a raw Collection whose elements need a cast; its getter declares no
   * DataNotFoundException.
   */
  Collection DEFAULT_Deadlines = null;

  Collection getDeadlines();
  void setDeadlines( Collection value );
  boolean getNull_Deadlines();
  void setNull_Deadlines();

  String DEFAULT_MSProjectId = null;

  String getMSProjectId();
  void setMSProjectId( String value );
  boolean getNull_MSProjectId();
  void setNull_MSProjectId();

  /**
   * SortIndex is a String as in Job, so under String comparison "10" sorts before "9".
   */
  String DEFAULT_SortIndex = null;

  String getSortIndex();
  void setSortIndex( String value );
  boolean getNull_SortIndex();
  void setNull_SortIndex();

  /**
   * Fixed defaults to false, so getNull_Fixed is needed to tell an unset flag from an explicit
   * false.
   */
  boolean DEFAULT_Fixed = false;

  boolean getFixed();
  void setFixed( boolean value );
  boolean getNull_Fixed();
  void setNull_Fixed();
  /**
   * The id accessors have no DEFAULT_ constant and no getNull_/setNull_ pair.
   */
  String getId();
  void setId( String milestoneId );

}
