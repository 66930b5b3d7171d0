/*
 * Holds one row of MS Project data: a project, job or milestone with its dates, work figures,
 * resource and outline level, plus the document it came from. Several records can share one id,
 * such as one record per assigned resource; each getTotal method folds all records that
 * Records.getById returns for this id into one value. That value is memoized in a caller-supplied
 * Hashtable under the id plus a suffix, so records sharing an id share one result. Resource id and
 * predecessors are not constructor arguments and stay null until their setters run.
 */
package de.norvovex.modules.msproject;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

public class Record implements MSProjectDefinitions
{

	private String id;
	private String ressourceId;
	/**
	 * Type code tested by isProject (0), isJob (1) and isMilestone (2); other values match none of
	 * them.
	 */
	private byte type;
	private String name;
	private DateTime start;
	private DateTime end;
	/**
	 * work, trackedWork and remainingWork are the per-record amounts that the getTotal methods add
	 * up across records sharing the id.
	 */
	private double work;
	private double trackedWork;
	private double remainingWork;
	private double duration;
	/**
	 * Resource share as a percentage number; getTotalRessourceNames prints it inside brackets.
	 */
	private double share;
	private String ressourceName;
	private String ressourceKey;
	/**
	 * Outline depth; ProjectCreator subtracts the top project's level to decide nesting.
	 */
	private int level;
	/**
	 * Predecessor entries as strings, optionally ending in EE, AE, EA or AA; set only through
	 * setPredecessors, otherwise null.
	 */
	private Vector predecessors;
	private Document originalDocument;
	private int currentRessource;
	private Double completion;
	private Double timeToCompletion;
	private Double updatedTimeToCompletion;
	private DateTime currentStart;
	private DateTime currentEnd;
	/**
	 * Kept as a string and copied as is into the SortIndex value of created documents.
	 */
	private String sortIndex;
	private String constraint;
	private String text1;
	
	
	
	
	// -----------------------------------------------------------------------------
	public Record( Document originalDocument, String id, byte type, String name, DateTime start, DateTime end,
		double work, double trackedWork, double remainingWork, double duration, double share, String ressourceName, String ressourceKey,
		int level, Double completion, Double timeToCompletion, Double updatedTimeToCompletion,
		DateTime currentStart, DateTime currentEnd, String sortIndex, String constraint, String text1 )
	{
		// Stores every argument unchanged, including nulls; ressourceId and predecessors are not
		// among them.
		this.originalDocument = originalDocument;
		this.id = id;
		this.type = type;
		this.name = name;
		this.start = start;
		this.end = end;
		this.work = work;
		this.trackedWork = trackedWork;
		this.remainingWork = remainingWork;
		this.duration = duration;
		this.share = share;
		this.ressourceName = ressourceName;
		this.ressourceKey = ressourceKey;
		this.level = level;
		this.completion = completion;
		this.timeToCompletion = timeToCompletion;
		this.updatedTimeToCompletion = updatedTimeToCompletion;
		this.currentStart = currentStart;
		this.currentEnd = currentEnd;
		this.sortIndex = sortIndex;
		this.constraint = constraint; 
		this.text1 = text1;
	}




	// -----------------------------------------------------------------------------
	public byte getType() {
		return type;
	}




	// -----------------------------------------------------------------------------
	public boolean isProject() {
		return type == 0;
	}




	// -----------------------------------------------------------------------------
	public boolean isJob() {
		return type == 1;
	}




	// -----------------------------------------------------------------------------
	public boolean isMilestone() {
		return type == 2;
	}




	// -----------------------------------------------------------------------------
	public String getId() {
		return id;
	}




	// -----------------------------------------------------------------------------
	public String getRessourceId() {
		return ressourceId;
	}




	// -----------------------------------------------------------------------------
	public String getName() {
		return name;
	}




	// -----------------------------------------------------------------------------
	public String getRessourceName() {
		return ressourceName;
	}
	
	
	// -----------------------------------------------------------------------------
	public String getRessourceKey() {
		return ressourceKey;
	}


	// -----------------------------------------------------------------------------
	
	public String getText1() {
		return text1;
	}


	// -----------------------------------------------------------------------------
	public Vector getTotalRessourceNames( Hashtable cache, Records records, MSProject msProject )
	{
		// The cache key is the id plus a fixed suffix, so all records with this id reuse one list
		// once it is built.
		if( cache.get( id + "_TotalRessourceNames" ) == null )
		{
			Constants constants = msProject.getConstants();
			// The "." constant is trimmed and used to replace the dot in the printed share.
			String decimalPoint = constants.get( "." );
			decimalPoint = decimalPoint.trim();
			
			Vector totalRessourceNames = new Vector();
			// Collects every record that getById returns for type -1 and this id.
			Vector relatedRecords = records.getById( (byte) -1, getId() );
			for( int i = 0; i < relatedRecords.size(); i++ )
			{
				Record related = (Record) relatedRecords.get( i );
				// Related records whose resource name is null or blank add nothing.
				if( related.getRessourceName() != null && related.getRessourceName().trim().length() > 0 )
				{
					// Example: name "Smith" and share 50.0 give "[50.0%]", which becomes
					// "Smith[50,0%]" when the decimal point constant is a comma.
					String shareString = "["+related.getShare()+"%]";
					shareString = StringUtils.replace( shareString, ".", decimalPoint );
					
					totalRessourceNames.add( related.getRessourceName() + shareString );					
				}
			}
			cache.put( id + "_TotalRessourceNames", totalRessourceNames );
			return totalRessourceNames;
		}
		else
		{
			return (Vector) cache.get( id + "_TotalRessourceNames" );
		}
	}




	// -----------------------------------------------------------------------------
	public DateTime getStart() {
		return start;
	}




	// -----------------------------------------------------------------------------
	public DateTime getTotalStart( Hashtable cache, Records records )
	{
		if( cache.get( id + "_TotalStart" ) == null )
		{
			// Begins with this record's own start, then moves to any earlier start among the
			// related records.
			DateTime start = getStart();
			Vector relatedRecords = records.getById( (byte) -1, getId() );
			for( int i = 0; i < relatedRecords.size(); i++ )
			{
				Record related = (Record) relatedRecords.get( i );
				if( related.getStart().compare( start ) < 0 )
				{
					start = related.getStart();
				}
			}
			cache.put( id + "_TotalStart", start );
			return start;
		}
		else
		{
			return (DateTime) cache.get( id + "_TotalStart" );
		}
	}




	// -----------------------------------------------------------------------------
	public DateTime getEnd() {
		return end;
	}




	// -----------------------------------------------------------------------------
	public DateTime getTotalEnd( Hashtable cache, Records records )
	{
		if( cache.get( id + "_TotalEnd" ) == null )
		{
			// Begins with this record's own end and keeps the latest end among the related
			// records.
			DateTime end = getEnd();
			Vector relatedRecords = records.getById( (byte) -1, getId() );
			for( int i = 0; i < relatedRecords.size(); i++ )
			{
				Record related = (Record) relatedRecords.get( i );
				if( related.getEnd().compare( end ) > 0 )
				{
					end = related.getEnd();
				}
			}
			cache.put( id + "_TotalEnd", end );
			return end;
		}
		else
		{
			return (DateTime) cache.get( id + "_TotalEnd" );
		}
	}




	// -----------------------------------------------------------------------------
	public double getWork() {
		return work;
	}




	// -----------------------------------------------------------------------------
	public double getTotalWork( Hashtable cache, Records records )
	{
		
		if( cache.get( id + "_TotalWork" ) == null )
		{
			// The sum starts at zero, not at this record's work, so this record counts only if
			// getById returns it too. Example: related work 8.0 and 4.0 give 12.0.
			double work = 0;
			Vector relatedRecords = records.getById( (byte) -1, getId() );
			for( int i = 0; i < relatedRecords.size(); i++ )
			{
				Record related = (Record) relatedRecords.get( i );
				work += related.getWork();
			}
			// Stored as a Double so the null check above can tell a computed total from a missing
			// one.
			cache.put( id + "_TotalWork", new Double( work ) );
			return work;
		}
		else
		{
			return ( (Double) cache.get( id + "_TotalWork" ) ).doubleValue();
		}
	}




	// -----------------------------------------------------------------------------
	public double getRemainingWork() {
		return remainingWork;
	}




	// -----------------------------------------------------------------------------
	public double getTotalRemainingWork( Hashtable cache, Records records )
	{
		if( cache.get( id + "_TotalRemainingWork" ) == null )
		{
			// Summed the same way as total work, starting at zero over the related records.
			double remainingWork = 0;
			Vector relatedRecords = records.getById( (byte) -1, getId() );
			for( int i = 0; i < relatedRecords.size(); i++ )
			{
				Record related = (Record) relatedRecords.get( i );
				remainingWork += related.getRemainingWork();
			}
			cache.put( id + "_TotalRemainingWork", new Double( remainingWork ) );
			return remainingWork;
		}
		else
		{
			return ( (Double) cache.get( id + "_TotalRemainingWork" ) ).doubleValue();
		}
	}




	// -----------------------------------------------------------------------------
	public double getTrackedWork() {
		return trackedWork;
	}




	// -----------------------------------------------------------------------------
	public double getTotalTrackedWork( Hashtable cache, Records records )
	{
		if( cache.get( id + "_TotalTrackedWork" ) == null )
		{
			// Summed from zero over the related records, like the other work totals.
			double trackedWork = 0;
			Vector relatedRecords = records.getById( (byte) -1, getId() );
			for( int i = 0; i < relatedRecords.size(); i++ )
			{
				Record related = (Record) relatedRecords.get( i );
				trackedWork += related.getTrackedWork();
			}
			cache.put( id + "_TotalTrackedWork", new Double( trackedWork ) );
			return trackedWork;
		}
		else
		{
			return ( (Double) cache.get( id + "_TotalTrackedWork" ) ).doubleValue();
		}
	}




	// -----------------------------------------------------------------------------
	public double getDuration() {
		return duration;
	}




	// -----------------------------------------------------------------------------
	public double getShare() {
		return share;
	}




	// -----------------------------------------------------------------------------
	public Double getCompletion() {
		return completion;
	}




	// -----------------------------------------------------------------------------
	public Double getTimeToCompletion() {
		return timeToCompletion;
	}




	// -----------------------------------------------------------------------------
	public Double getUpdatedTimeToCompletion() {
		return updatedTimeToCompletion;
	}




	// -----------------------------------------------------------------------------
	public DateTime getCurrentStart() {
		return currentStart;
	}




	// -----------------------------------------------------------------------------
	public DateTime getCurrentEnd() {
		return currentEnd;
	}




	// -----------------------------------------------------------------------------
	public int getLevel() {
		return level;
	}
	
	
	public String getSortIndex() {
		return sortIndex;
	}
	




	// -----------------------------------------------------------------------------
	public String getConstraint() {
		return constraint;
	}




	// -----------------------------------------------------------------------------
	public Vector getPredecessors() {
		return predecessors;
	}


	
	
	// -----------------------------------------------------------------------------
	public Document getOriginalDocument() {
		return originalDocument;
	}




	// -----------------------------------------------------------------------------
	public String toString()
	{
		// Example output: "12 (3) Design s=<start> e=<end> w=8.0 rw=2.0h l=2"; the resource id
		// shows as "null" until setRessourceId runs.
		return
			getId() + " (" + getRessourceId() + ") " +
			getName() +
			" s=" + getStart() +
			" e=" + getEnd() +
			" w=" + getWork() + " rw=" + getRemainingWork() + "h" +
			" l=" + getLevel();
	}




	// -----------------------------------------------------------------------------
	public void setId(String id) {
		this.id = id;
	}




	// -----------------------------------------------------------------------------
	public void setName(String name) {
		this.name = name;
	}




	// -----------------------------------------------------------------------------
	public void setRessourceName(String ressourceName) {
		this.ressourceName = ressourceName;
	}




	// -----------------------------------------------------------------------------
	public void setRessourceId(String ressourceId) {
		this.ressourceId = ressourceId;
	}




	// -----------------------------------------------------------------------------
	public void setLevel(int level) {
		this.level = level;
	}




	// -----------------------------------------------------------------------------
	public void setDuration(double duration) {
		this.duration = duration;
	}




	// -----------------------------------------------------------------------------
	public void setShare(double share) {
		this.share = share;
	}




	// -----------------------------------------------------------------------------
	public void setPredecessors(Vector predecessors) {
		// Read by ProjectCreator's timing walk, where each entry's suffix picks the dependency
		// type.
		this.predecessors = predecessors;
	}




	// -----------------------------------------------------------------------------
	public String getOriginalId() {
		// The document's type picks the field that holds its own identifier: "Project", "Job" or
		// "Milestone".
		if( originalDocument.getType().equals( "Project" ) ) {
			return originalDocument.stringValue( "Project" );
		}
		else if( originalDocument.getType().equals( "Job" ) ) {
			return originalDocument.stringValue( "Job" );
		}
		else if( originalDocument.getType().equals( "Milestone" ) ) {
			return originalDocument.stringValue( "Milestone" );
		}
		// Documents of any other type have no original id here.
		return null;
	}




	// -----------------------------------------------------------------------------
	public void setConstraint( String constraint ) {
		this.constraint = constraint;
	}




	// -----------------------------------------------------------------------------
	public void setSortIndex( String sortIndex ) {
		this.sortIndex = sortIndex;
	}


	// -----------------------------------------------------------------------------
	public void setText1( String text1 ) {
		this.text1 = text1;
	}


	// -----------------------------------------------------------------------------
}
