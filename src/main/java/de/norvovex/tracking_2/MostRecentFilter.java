package de.norvovex.tracking_2;

import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lets through only the jobs the employee tracked time on most recently: the given number of jobs
 * with the latest "LastTimeTracking". Jobs never tracked on do not count.
 */
public class MostRecentFilter {

	private Set recent = new HashSet();

	public MostRecentFilter( CollectionDocument jobs, int mostRecent ) {
		List tracked = new ArrayList();
		for ( int i = 0; i < jobs.size(); i++ ) {
			Document job = jobs.getDocument( i );
			if ( job.hasValue( "LastTimeTracking" ) && job.dateTimeValue( "LastTimeTracking" ) != null ) {
				tracked.add( job );
			}
		}
		// latest first
		Collections.sort( tracked, new Comparator() {
			public int compare( Object a, Object b ) {
				DateTime da = ( (Document) a ).dateTimeValue( "LastTimeTracking" );
				DateTime db = ( (Document) b ).dateTimeValue( "LastTimeTracking" );
				return db.compare( da );
			}
		} );
		for ( int i = 0; i < tracked.size() && i < mostRecent; i++ ) {
			recent.add( new DocumentLink( (Document) tracked.get( i ) ) );
		}
	}

	public boolean contains( Document job ) {
		return recent.contains( new DocumentLink( job ) );
	}

}
