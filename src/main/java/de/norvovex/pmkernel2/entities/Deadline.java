/*
 * Declares the contract for a deadline record tied to a milestone, with a report date, a milestone
 * date, a responsible party and a note; it extends only Entity, with no Fields interface.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Date;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Deadline extends com.infodesire.v20.entity.Entity {

  String DEFAULT_Deadline = null;

  String getDeadline();
  void setDeadline( String value );
  boolean getNull_Deadline();
  void setNull_Deadline();

  Milestone DEFAULT_Milestone = null;

  /**
   * Milestone is typed Milestone, while Employee below is typed only as Entity, so only the
   * employee needs a cast before type-specific use; both declare DataNotFoundException.
   */
  Milestone getMilestone() throws DataNotFoundException;
  void setMilestone( Milestone value );
  boolean getNull_Milestone();
  void setNull_Milestone();

  Date DEFAULT_ReportDate = null;

  Date getReportDate();
  void setReportDate( Date value );
  boolean getNull_ReportDate();
  void setNull_ReportDate();

  /**
   * MilestoneDate is its own Date property, separate from the Milestone reference; the interface
   * declares no link between them.
   */
  Date DEFAULT_MilestoneDate = null;

  Date getMilestoneDate();
  void setMilestoneDate( Date value );
  boolean getNull_MilestoneDate();
  void setNull_MilestoneDate();

  Entity DEFAULT_Employee = null;

  Entity getEmployee() throws DataNotFoundException;
  void setEmployee( Entity value );
  boolean getNull_Employee();
  void setNull_Employee();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();
  String getId();
  void setId( String id );

}
