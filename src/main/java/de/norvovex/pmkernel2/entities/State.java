package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;

import java.util.Date;

/**
 * A state report of a project: how far it is done on a report date.
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface State extends com.infodesire.v20.entity.Entity {

  String DEFAULT_Number = null;

  String getNumber();
  void setNumber( String value );
  boolean getNull_Number();
  void setNull_Number();

  Project DEFAULT_Project = null;

  Project getProject() throws DataNotFoundException;
  void setProject( Project value );
  boolean getNull_Project();
  void setNull_Project();

  Date DEFAULT_ReportDate = null;

  Date getReportDate();
  void setReportDate( Date value );
  boolean getNull_ReportDate();
  void setNull_ReportDate();

  double DEFAULT_State = 0.0d;

  double getState();
  void setState( double value );
  boolean getNull_State();
  void setNull_State();

  Employee DEFAULT_Employee = null;

  Employee getEmployee() throws DataNotFoundException;
  void setEmployee( Employee value );
  boolean getNull_Employee();
  void setNull_Employee();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();

  String DEFAULT_Explanation = null;

  String getExplanation();
  void setExplanation( String value );
  boolean getNull_Explanation();
  void setNull_Explanation();

  String DEFAULT_ID = null;

  String getID();
  void setID( String value );
  boolean getNull_ID();
  void setNull_ID();

}
