/*
 * Holds a deadline entity: its name, report and milestone dates, note and id in plain fields. The
 * related milestone and employee are loaded lazily through abstract loaders that a subclass
 * supplies. Besides the shared caption, hashing and equality built on EntityAddress, debug adds
 * the milestone date to the caption.
 */
package de.norvovex.pmkernel.data;

import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Deadline;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Milestone;

import java.util.Date;

public abstract class DeadlineData
  implements Deadline {

  private String   deadline;
  private Milestone  milestone;
  private Date     reportDate;
  /**
   * Kept apart from the loaded milestone; nothing here copies the date from getMilestone, so the
   * two can differ until a caller sets this one.
   */
  private Date     milestoneDate;
  private String   note;
  private Employee employee;
  private String   id;
  
  public String getDeadline() {
    return deadline;
  }
  
  public void setDeadline( String deadline ) {
    this.deadline = deadline;
  }
  
  /**
   * Loads on first access while the field is null. The loader must store the value through
   * setMilestone; if it does not, each call loads again.
   */
  public Milestone getMilestone() {
    if( milestone == null ) {
      loadMilestone();
    }
    return milestone;
  }
  
  public void setMilestone( Milestone milestone ) {
    this.milestone = milestone;
  }
  
  protected abstract void loadMilestone();

  public Date getReportDate() {
    return reportDate;
  }
  
  public void setReportDate( Date reportDate ) {
    this.reportDate = reportDate;
  }
  
  public Date getMilestoneDate() {
    return milestoneDate;
  }
  
  public void setMilestoneDate( Date milestoneDate ) {
    this.milestoneDate = milestoneDate;
  }
  
  public Employee getEmployee() {
    if( employee == null ) {
      loadEmployee();
    }
    return employee;
  }
  
  public void setEmployee( Employee employee ) {
    this.employee = employee;
  }
  
  protected abstract void loadEmployee();
  
  public String getNote() {
    return note;
  }
  
  public void setNote( String note ) {
    this.note = note;
  }
  
  public EntityType getEntityType() {
    return EntityType.DEADLINE;
  }

  public String getId() {
    return id;
  }
  
  public void setId( String id ) {
    this.id = id;
  }
  
  public String getCaption( boolean includeType ) {
    return new StringBuffer()
      .append( includeType ? getEntityType().toString() : "" )
      .append( " " )
      .append( getId() )
      .toString();
  }

  
  public int hashCode() {
    return new EntityAddress( this ).hashCode();
  }
  
  
  public boolean equals( Object obj ) {
    return new EntityAddress( this ).equals( new EntityAddress( (Entity) obj ) );
  }
  
  
  public String toString() {
    return getCaption( true );
  }
  
  /**
   * Formats only the stored milestone date, not one taken from the milestone, so it never triggers
   * loadMilestone. An unset date is passed to DateTime as null.
   */
  public String debug() {
    return new StringBuffer()
      .append( toString() )
      .append( " " )
      .append( new DateTime( getMilestoneDate() ).getDateString() )
      .toString();
  }
}
