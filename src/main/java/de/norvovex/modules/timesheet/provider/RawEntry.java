/*
 * Carries a source row's cells as unparsed strings through plain getters and setters. Nothing here
 * converts, trims or validates them, so parsing the date, start, end and duration texts and
 * reading the job and presence flags is left to the code that maps the row to an entry.
 */
package de.norvovex.modules.timesheet.provider;

/**
 * One row of a timesheet source as text, before it is mapped to an entry. A field the source does
 * not define stays null.
 */
public class RawEntry {

  private String processing;
  private String date;
  /**
   * Start and end are kept apart from duration, and nothing here checks that the three agree.
   */
  private String start;
  private String end;
  private String duration;
  private String name;
  /**
   * Employee, first name and last name are separate texts; this class does not combine or compare
   * them.
   */
  private String employee;
  private String firstName;
  private String lastName;
  /**
   * Both flags are strings, so an unset flag (null) stays distinguishable from one holding any
   * text.
   */
  private String isJob;
  private String isPresence;
  private String note;

  public String getProcessing() { return processing; }
  public void setProcessing( String processing ) { this.processing = processing; }
  public String getDate() { return date; }
  public void setDate( String date ) { this.date = date; }
  public String getStart() { return start; }
  public void setStart( String start ) { this.start = start; }
  public String getEnd() { return end; }
  public void setEnd( String end ) { this.end = end; }
  public String getDuration() { return duration; }
  public void setDuration( String duration ) { this.duration = duration; }
  public String getName() { return name; }
  public void setName( String name ) { this.name = name; }
  public String getEmployee() { return employee; }
  public void setEmployee( String employee ) { this.employee = employee; }
  public String getFirstName() { return firstName; }
  public void setFirstName( String firstName ) { this.firstName = firstName; }
  public String getLastName() { return lastName; }
  public void setLastName( String lastName ) { this.lastName = lastName; }
  public String getIsJob() { return isJob; }
  public void setIsJob( String isJob ) { this.isJob = isJob; }
  public String getIsPresence() { return isPresence; }
  public void setIsPresence( String isPresence ) { this.isPresence = isPresence; }
  public String getNote() { return note; }
  public void setNote( String note ) { this.note = note; }

}
