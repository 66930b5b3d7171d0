/*
 * Dispatches a direct-cost view's actions by command string. On view creation and a confirmed
 * Project, it limits the Job field to the linked project's jobs. DeleteDirectCost only asks for
 * confirmation, while DeleteDocumentYes deletes and closes the view. Both answer a document in
 * state 0 with a save-first message.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_DirectCost implements ExtendedActionListener {

	public void actionPerformed( ActionEvent e ) throws Exception {
		
		View view = (View)e.getSource();
		Application application = view.getApplication();
		Document directCost = view.getDocument();
		
		if ( e.getActionCommand().equals( "AfterViewCreation" )
				|| e.getActionCommand().equals( "OnConfirm_Project" ) ) {
			loadJobs( view );
			view.redisplay();
			
		} else if ( e.getActionCommand().equals( "DeleteDirectCost" ) ) {

            if( directCost.getState() == 0 ){
                view.showDialog( new ViewDialog( (byte)1, application.getCaption(
                    "System", "Please save the Document before performing Actions with it" ), null ) );
                    return;
            }

            //ECHT löschen
            view.showDialog( new ViewDialog( (byte)4,
                    application.getCaption( "Application", "Really delete the document" ),
                    "actionEvent:DeleteDocument", ViewDialog.yesNoOptions(),ViewDialog.yesNoCaptions( application ) ) );
			
		} else if ( e.getActionCommand().equals( "DeleteDocumentYes" ) ) {			       

            // Checked again so that a DeleteDocumentYes command still cannot delete a document
            // that was never saved.
            if( directCost.getState() == 0 ){
                view.showDialog( new ViewDialog( (byte)1, application.getCaption(
                    "System", "Please save the Document before performing Actions with it" ), null ) );
                    return;
            }
            
            try {             
                // echt loeschen
                directCost.delete(true, true, ArchiveManagerContainer.DEFAULT);
                application.close(view);
            } catch (DatastoreException ex) {
                application.handleException(ex);
            } catch (AccessException ex) {
                application.handleException(ex);
            }
			
		}
		
	}
	
	private static void loadJobs( View view ) {
		
		Application application = view.getApplication();
		Document directCost = view.getDocument();
		
		// Project bestimmen
		Document pDoc = null;		
		// A null link, an ignored AccessException or a logged DatastoreException all leave pDoc
		// null, so Job falls back to EmptyJobs.
		try {
			DocumentLink projectLink = directCost.getValue( "Project" ).documentLinkValue();
			if ( projectLink != null ) {
				projectLink.setAccessControl( false );
				pDoc = application.getDocument( projectLink );
			}
			
		} catch ( DatastoreException ex ) {
			application.log( ex );
		} catch ( AccessException ex ) {
		}
		
		if ( pDoc == null ) {
			directCost.setProperty( "Job", "Collection", new Value( "EmptyJobs" ) );
			directCost.setValue( "Job", new Value( (byte)8 ) );
		} else {
			
			// Built from the project document's string form, so each project gets its own named
			// collection.
			String jobCollectionName = "Jobs_Of_" + pDoc;
			
			// Collection "Jobs" als Filter setzen
			directCost.setProperty( "Job", "Collection", new Value( jobCollectionName ) );
			
			// Collection mit aktuellen Werten fuellen
			Projectile p = (Projectile)application.getComponentOfType( Projectile.class );
			Project project = new Project( pDoc );
			CollectionDocument jobs = project.getJobs( true, false );
			ValueList jobsCollection = jobs.getCollection();
			jobsCollection.sort( application );
			application.getCollectionManager().setCollection( jobCollectionName, jobsCollection );
			
			// Job leeren, wenn Job nicht in Collection enthalten
			if ( ! jobsCollection.contains( directCost.getValue( "Job" ) ) ) {
				directCost.setValue( "Job", new Value( (byte)8 ) );
			}
			
		}
		
	}

}
