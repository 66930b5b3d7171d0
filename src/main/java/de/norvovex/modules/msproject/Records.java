package de.norvovex.modules.msproject;

import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The rows of an MS Project plan in file order: projects (summary tasks), jobs (one record per
 * resource, all with the task's id) and milestones. Levels are outline levels, so the parent of a
 * row is the nearest row above it with a smaller level.
 */
public class Records implements MSProjectDefinitions
{

	private Vector records = new Vector();
	/** One total record per job id (all resources of the task), kept apart from the rows. */
	private Hashtable totalRecords = new Hashtable();
	private int lastCreatedId = 0;


	// -----------------------------------------------------------------------------
	public void add( Record record ) {
		records.add( record );
	}

	public Record get( int index ) {
		return (Record) records.get( index );
	}

	public int size() {
		return records.size();
	}

	public Record remove( int index ) {
		return (Record) records.remove( index );
	}


	// -----------------------------------------------------------------------------
	/**
	 * The records with this id; type -1 takes any type, else only records of that type (0 project,
	 * 1 job, 2 milestone). A null id finds nothing.
	 */
	public Vector getById( byte type, String id ) {
		Vector result = new Vector();
		for( int i = 0; id != null && i < records.size(); i++ ) {
			Record record = get( i );
			if( ( type == -1 || record.getType() == type ) && id.equals( record.getId() ) ) {
				result.add( record );
			}
		}
		return result;
	}


	/**
	 * The records of that type (-1 any) with this resource id.
	 */
	public Vector getByRessourceId( byte type, String ressourceId ) {
		Vector result = new Vector();
		for( int i = 0; i < records.size(); i++ ) {
			Record record = get( i );
			if( ( type == -1 || record.getType() == type )
					&& ( ressourceId == null ? record.getRessourceId() == null : ressourceId.equals( record.getRessourceId() ) ) ) {
				result.add( record );
			}
		}
		return result;
	}


	/**
	 * The parent of the record at the index: the nearest record above it with a smaller level, or
	 * null.
	 */
	public Record getParent( int index ) {
		int level = get( index ).getLevel();
		for( int i = index - 1; i >= 0; i-- ) {
			if( get( i ).getLevel() < level ) {
				return get( i );
			}
		}
		return null;
	}


	/**
	 * The index of the top project: the one record of the smallest level, if it is a project;
	 * else -1.
	 */
	public int findTopProject() {
		int top = -1;
		boolean unique = false;
		for( int i = 0; i < records.size(); i++ ) {
			if( top == -1 || get( i ).getLevel() < get( top ).getLevel() ) {
				top = i;
				unique = true;
			}
			else if( get( i ).getLevel() == get( top ).getLevel() ) {
				unique = false;
			}
		}
		return top != -1 && unique && get( top ).isProject() ? top : -1;
	}


	/**
	 * A new id: one above every numeric id of the records and every id created before.
	 */
	public String createId() {
		int max = lastCreatedId;
		for( int i = 0; i < records.size(); i++ ) {
			String id = get( i ).getId();
			if( id != null && id.trim().matches( "\\d+" ) ) {
				max = Math.max( max, Integer.parseInt( id.trim() ) );
			}
		}
		lastCreatedId = max + 1;
		return "" + lastCreatedId;
	}


	// -----------------------------------------------------------------------------
	public Record getTotalRecord( String id ) {
		return id == null ? null : (Record) totalRecords.get( id );
	}

	public void putTotalRecord( String id, Record record ) {
		totalRecords.put( id, record );
	}


	/**
	 * Sets the predecessors of the job records from the project timings of their jobs in the
	 * datastore: the id of the timing's first job, followed by the order code ("EE" end-end, "AE"
	 * start-end, "AA" start-start; none for end-start).
	 */
	public void findTimings( Datastore datastore ) {
		for( int i = 0; i < records.size(); i++ ) {
			Record record = get( i );
			if( !record.isJob() || record.getOriginalDocument() == null ) {
				continue;
			}
			Query query = Query.create( false, "ProjectTiming" );
			query.add( "JobB", "=", new Value( new DocumentLink( record.getOriginalDocument() ) ) );
			CollectionDocument timings = datastore.query( query );
			Vector predecessors = new Vector();
			for( int t = 0; t < timings.getDocumentCount(); t++ ) {
				Document timing = timings.getDocument( t );
				String id = findId( timing.documentLinkValue( "JobA" ) );
				if( id == null ) {
					continue;
				}
				String order = timing.stringValue( "ProjectOrder" );
				String code = "";
				if( "EndEnd".equals( order ) ) {
					code = "EE";
				} else if( "StartEnd".equals( order ) ) {
					code = "AE";
				} else if( "StartStart".equals( order ) ) {
					code = "AA";
				}
				if( !predecessors.contains( id + code ) ) {
					predecessors.add( id + code );
				}
			}
			record.setPredecessors( predecessors );
		}
	}


	/** The id of the record made from the linked document, or null. */
	private String findId( DocumentLink link ) {
		for( int i = 0; link != null && i < records.size(); i++ ) {
			Document original = get( i ).getOriginalDocument();
			if( original != null && new DocumentLink( original ).equals( link ) ) {
				return get( i ).getId();
			}
		}
		return null;
	}

}
