/*
 * Adds up the tracked time of one job's entries: the overall sum, the sum inside an optional date
 * window, the first and last entry dates, and the most recent state and time-to-completion along
 * with the time booked since that estimate. Entries must arrive in date order, because the first
 * and last dates and the latest estimate are taken in order of arrival. finish must run after the
 * last entry.
 */
package de.norvovex.pmkernel.consolidation.timeTrackingTotals;

import de.norvovex.pmkernel.TimeTracking;

import java.util.Date;

public class TimeTrackingTotals {

  private double time;
  private Date   firstTracking;
  private Date   lastTracking;
  private Date   lastEstimation;
  private Double state;
  private Double timeToCompletion;
  /**
   * Time booked after the latest entry that carries a state or an estimate; each such entry resets
   * it to 0.
   */
  private double timeAfterLastEstimation;
  private double timeSubrange;  // Zeit von start bis end

  public TimeTrackingTotals() {
  }

  public void iterate( TimeTracking timeTracking, Date start, Date end ) {
    this.time += timeTracking.getTime();
    this.timeAfterLastEstimation += timeTracking.getTime();
    
    // Both bounds are inclusive, and a null bound leaves that side open. Date compares
    // milliseconds, so if end is midnight at the start of 31 March, an entry at 10:00 that day
    // falls outside the window.
    if( ( (( start == null ) || ( !timeTracking.getDate().before( start ))) &&
          (( end == null  ) || ( !timeTracking.getDate().after( end))))       ) {
      this.timeSubrange += timeTracking.getTime();

    }
    
    if( firstTracking == null ) {
      this.firstTracking = timeTracking.getDate();
    }
    this.lastTracking = timeTracking.getDate();
    if( timeTracking.getHasState() || timeTracking.getHasTimeToCompletion() ) {
      lastEstimation = timeTracking.getDate();
      if( timeTracking.getHasState() ) {
        state = new Double( timeTracking.getState() );
      }
      if( timeTracking.getHasTimeToCompletion() ) {
        timeToCompletion = new Double( timeTracking.getTimeToCompletion() );
      }
      // The reset comes after the entry's own time was added above, so that time does not count.
      // For example, entries of 2h, 3h with an estimate, then 4h give time 9 and
      // timeAfterLastEstimation 4.
      timeAfterLastEstimation = 0;
    }
  }
  
  /**
   * If no estimation was ever seen, the running sum would equal the whole time, so it is zeroed
   * and such jobs report 0 instead.
   */
  public void finish() {
    if( lastEstimation == null ) {
      timeAfterLastEstimation = 0;
    }
  }

  public double getTime() {
    return time;
  }

  public void setTime( double time ) {
    this.time = time;
  }

  public Date getFirstTracking() {
    return firstTracking;
  }

  public void setFirstTracking( Date firstTracking ) {
    this.firstTracking = firstTracking;
  }

  public Date getLastTracking() {
    return lastTracking;
  }

  public void setLastTracking( Date lastTracking ) {
    this.lastTracking = lastTracking;
  }

  public Date getLastEstimation() {
    return lastEstimation;
  }

  public void setLastEstimation( Date lastEstimation ) {
    this.lastEstimation = lastEstimation;
  }

  public Double getState() {
    return state;
  }

  public void setState( Double state ) {
    this.state = state;
  }

  public Double getTimeToCompletion() {
    return timeToCompletion;
  }

  public void setTimeToCompletion( Double timeToCompletion ) {
    this.timeToCompletion = timeToCompletion;
  }

  public double getTimeAfterLastEstimation() {
    return timeAfterLastEstimation;
  }

  public void setTimeAfterLastEstimation( double timeAfterLastEstimation ) {
    this.timeAfterLastEstimation = timeAfterLastEstimation;
  }

  public String toString() {
    return new StringBuffer().append( "time/timeSub/first/last/est.date/state/timetocompl./time after est." )
      .append( this.time )
      .append( "/" )
      .append( this.timeSubrange)
      .append( "/" )
      .append( this.firstTracking )
      .append( "/" )
      .append( this.lastTracking )
      .append( "/" )
      .append( this.lastEstimation )
      .append( "/" )
      .append( this.state )
      .append( "/" )
      .append( this.timeToCompletion )
      .append( "/"
    )
    .append( this.timeAfterLastEstimation )
    .toString();
  }

  public double getTimeSubrange() {
    return timeSubrange;
  }

  public void setTimeSubrange( double timeSubrange ) {
    this.timeSubrange = timeSubrange;
  }

}
