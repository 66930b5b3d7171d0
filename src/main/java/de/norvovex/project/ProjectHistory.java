package de.norvovex.project;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

/**
 * Snapshots of a project's planning. A ProjectHistory document (Project, Date) keeps in Entries
 * one ProjectHistoryEntry per planned item: first the project itself, then each of its jobs, each
 * with its planned begin and end, estimated and actual time as they stood.
 */
public class ProjectHistory {

	/**
	 * Saves the project's present planning as a new history.
	 */
	public static void saveProjectHistory( Document project ) throws DatastoreException, ApplicationException {
		Application application = project.getApplication();
		Document history = application.create( "ProjectHistory" );
		history.setValue( "Project", project.createDocumentLink() );
		history.setValue( "Date", new Value( new DateTime() ) );

		Document projectEntry = createEntry( application, project, "ProjectBeginDatePlanning",
			"ProjectEndDatePlanning", "ProjectTimePlanning" );
		history.collectionValue( "Entries" ).add( new Value( projectEntry.createDocumentLink() ) );

		CollectionDocument jobs = new Project( project ).getJobs( false, false );
		for( int i = 0; jobs != null && i < jobs.getDocumentCount(); i++ ) {
			Document jobEntry = createEntry( application, jobs.getDocument( i ), "BeginDatePlanning",
				"EndDatePlanning", "EstimatedTime" );
			history.collectionValue( "Entries" ).add( new Value( jobEntry.createDocumentLink() ) );
		}
		history.save( true );
	}


	private static Document createEntry( Application application, Document source, String beginField,
		String endField, String estimatedField ) throws DatastoreException, ApplicationException {
		Document entry = application.create( "ProjectHistoryEntry" );
		entry.setValue( "Source", source.createDocumentLink() );
		entry.setValue( "PlannedBeginDate", source.getValue( beginField ) );
		entry.setValue( "PlannedEndDate", source.getValue( endField ) );
		entry.setValue( "EstimatedTime", source.getValue( estimatedField ) );
		entry.setValue( "ActualTime", source.getValue( "ActualTime" ) );
		entry.save( true );
		return entry;
	}

}
