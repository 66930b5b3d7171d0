/*
 * Copies the access rights of a line's header document onto the line document and, on request,
 * saves the line.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessManagerImpl;
import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;

public class HeaderUtils {


    /**
     * Inserts the header's rights into the line.
     */
    public static void adoptHeaderRights( HeaderDependant line, boolean save )
        throws DatastoreException, ApplicationException {
        Document document = line.getDocument();
        Application application = document.getApplication();
        Header header = line.getHeader();
        
        // Without a header the line is left untouched and nothing is saved.
        if( header != null ) {
            IndividualAccessRights accessRights =
                AccessManagerImpl.getRights( header.getBobData(), true );

            document.setAccessRights( accessRights );
            
            if( save ) {
                try {
                    // Datastore actions are switched off for this save and switched on again after
                    // it finishes.
                    document.getDatastore().activateActions( false );
                    // Datastore actions stay off only for this save: the finally block turns them
                    // back on whether the save succeeds or throws. An ApplicationException is
                    // logged before it is rethrown.
                    document.save( true );
                } catch( ApplicationException ex ) {
                    application.log( ex );
                    throw ex;
                } finally {
                    document.getDatastore().activateActions( true );
                }
            }
        }
    }


}
