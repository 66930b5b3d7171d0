package de.norvovex.project;

import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;

import de.norvovex.projectile.Projectile;

public abstract class ProjectDependantImpl extends BusinessObjectImpl {
	
	public ProjectDependantImpl ( Document bobData ) {
		super( bobData );
	}
	
	public abstract Project getProject();	
	
	
	/**
	 * Copies the project's access IDs onto this object. access[0] goes to relatives and access[1]
	 * to friends. Nothing happens when getProject returns null.
	 */
	public void createRights() throws DatastoreException {
		createRights( true );
	}


	/**
	 * As createRights(), saving the changed rights only when save is set.
	 */
	public void createRights( boolean save ) throws DatastoreException {
		AccessManager accessManager 
			= application.getAccessManager();	 
		Projectile projectile =
			( Projectile ) application.getData( "Projectile" );
		
		Project project = getProject();
		
		if ( project != null ) {
			// Both project groups are created first if they are missing.
			projectile.assureGroup( project.getProjectManagerGroupName() );	
			projectile.assureGroup( project.getProjectTeamGroupName() );
			
			Integer[] access = projectile.getAccessIDs( project.getBobData() );
					
			AccessFormat accessFormat = accessManager.getRights( bobData, true );						
			
			boolean changes = false;
			
			// Take over the project's access IDs -------------------------
			if ( accessFormat.relatives != access[ 0 ] ) {
				accessFormat.relatives = access[ 0 ];
				changes = true;
			}
			
			if ( accessFormat.friends != access[ 1 ] ) {
				accessFormat.friends = access[ 1 ];
				changes = true;
			}

			// Saves only when an ID differs and save is set. ApplicationException is only logged, while
			// DatastoreException reaches the caller.
			if ( changes ) {
				bobData.setAccess( accessFormat );
				if ( save ) {
					try {
						bobData.save( true );
					} catch ( ApplicationException ex ) {
						application.log( ex );
					}
				}
			}
		}
	}

}
