/*
 * Sets up a consolidation pass over the datastore's "TimeTracking" documents, sorted by Date and
 * loading only the fields listed here. Each result it creates is a ResultTTT that gets the
 * start/end window given to the constructor.
 */
package de.norvovex.pmkernel.consolidation.timeTrackingTotals;

import com.infodesire.v20.consolidator.Run;
import com.infodesire.v20.consolidator.base.AbstractConsolidator;
import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.consolidator.base.SimpleRun;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.document.base.SimpleDocumentOrder;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ConsolidatorTTT
    extends AbstractConsolidator {


  private Run run;
  private Date start;
  private Date end;
 
  public ConsolidatorTTT( Datastore datastore, Date start, Date end ) {
    this.start = start;
    this.end = end;
    // The Date order matters downstream: TimeTrackingTotals takes its first and last tracking
    // dates, and its latest state and estimate, from the order in which entries arrive.
    SimpleDocumentOrder dateAscending = new SimpleDocumentOrder();
    dateAscending.addField( "Date", true, false );
    run = new SimpleRun( datastore, "TimeTracking", dateAscending );
    // Only these fields are loaded from each document; ResultTTT groups the documents by "Job".
    Set fields = new HashSet();
    fields.add( "Job" );
    fields.add( "Date" );
    fields.add( "Time" );
    fields.add( "State" );
    fields.add( "TimeToCompletion" );
    fields.add( "AssessableTime" );
    fields.add( "NormalizedTime" );
    run.setLoadedFields( fields );
  }
  
  public String getKey() {
    return "TimeTrackingTotals";
  }
  
  public Run getRun() {
    return run;
  }

  protected AbstractResult createResult() {
    return new ResultTTT( start, end );
  }
  
}
