package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

/**
 * A dependency between two jobs (JobA before JobB). Its rights follow the project of JobA.
 */
public class ProjectTiming extends ProjectDependantImpl {

	public ProjectTiming( Document bobData ) {
		super( bobData );
	}


	/**
	 * The project of the first job; null when there is none or it may not be read.
	 */
	public Project getProject() {
		DocumentLink jobLink = bobData.documentLinkValue( "JobA" );
		if( jobLink == null ) {
			return null;
		}
		jobLink.setAccessControl( false );
		try {
			Document job = application.getDocument( jobLink );
			DocumentLink projectLink = job.documentLinkValue( "Project" );
			if( projectLink == null ) {
				return null;
			}
			return new Project( application.getDocument( projectLink ) );
		} catch( AccessException ex ) {
			return null;
		} catch( DataNotFoundException ex ) {
			throw new RuntimeException( "Broken link from '" + bobData + "' via JobA " + jobLink );
		}
	}

}
