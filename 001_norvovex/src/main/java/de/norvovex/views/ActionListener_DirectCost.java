/*
 * Handles events from a direct cost view. When the view is created or its project is confirmed, it
 * rebuilds the list of jobs that the Job field may choose from. loadJobs resolves the document's
 * Project link and gets that project's jobs through a Project helper. It sorts them and registers
 * them with the application's collection manager under a per-project name, which the Job field
 * then uses as its collection. Deletion has two steps: a yes/no dialog tagged
 * actionEvent:DeleteDocument, then the actual delete under the DeleteDocumentYes command.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Event handler for direct cost views.
 *
 */
public class ActionListener_DirectCost implements ExtendedActionListener
{


   /**
    * Dispatches on the action command; any other command passes through with no effect. Exceptions
    * that are not caught below reach the caller through the throws clause.
    */
   public void actionPerformed ( ActionEvent e )
      throws Exception
   {

      View view = (View) e.getSource ();
      Application app = view.getApplication ();
      Document doc = view.getDocument ();

      //
      // First of all, if at least one of the
      // "AfterViewCreation" or "OnConfirm_Project"
      // events is triggered, reload the jobs collection
      if (e.getActionCommand ().equals ( "AfterViewCreation" ) ||
         e.getActionCommand ().equals ( "OnConfirm_Project" ))
      {

         // Jobs are reloaded before the redisplay so the view shows the new Job choices and any
         // Job value that was cleared.
         loadJobs (view);
         view.redisplay();
      }

      else
      {
         if ( e.getActionCommand ().equals ( "DeleteDirectCost" ) )
         {
            // A document state of 0 stops the delete with the save prompt before any confirmation
            // dialog opens.
            if (doc.getState () == 0)
            {
               view.showDialog ( new ViewDialog (
                  (byte) 1, app.getCaption ( "System", "Please save the Document before performing Actions with it" ), null ) );
               return;
            }

            view.showDialog ( new ViewDialog (
               (byte) 4, app.getCaption ( "Application", "Really delete the document" ),
                  "actionEvent:DeleteDocument",
               ViewDialog.yesNoOptions (), ViewDialog.yesNoCaptions ( app ) ) );

         }
         else if ( e.getActionCommand().equals ( "DeleteDocumentYes" ) )
         {

            if (doc.getState () == 0)
            {
               view.showDialog ( new ViewDialog (
                  (byte) 1, app.getCaption ( "System", "Please save the Document before performing Actions with it" ),
                  null ) );
               return;
            }

            // The StaticAccessRight property is dropped and the rights are refreshed before the
            // delete, so that property no longer applies to the document when it is removed.
            doc.removeProperty ( "StaticAccessRight" );
            doc.rightsChanged ();

            try
            {
               // The view is closed only when the delete returns normally. A datastore or access
               // failure goes to the application's handler and leaves the view open.
               doc.delete ( true, true );
               app.close ( view );
            }
            catch ( DatastoreException ex )
            {
               app.handleException ( ex );
            }
            catch ( AccessException ex )
            {
               app.handleException ( ex );
            }

         }

      }

   }

   /**
    * Sets the Job field's collection and may reset the Job value. With no resolvable project it
    * falls back to EmptyJobs.
    */
   private static void loadJobs (View view)
   {

      Application app = view.getApplication ();
      Document doc = view.getDocument ();

      Document project = null;

      try
      {
         DocumentLink link = doc.getValue ( "Project" ).documentLinkValue ();

         if (link != null)
         {
            // The link is resolved with access control switched off before the project document is
            // fetched.
            link.setAccessControl ( false );
            project = app.getDocument ( link );
         }

      }
      catch ( DatastoreException ex )
      {
         app.log ( ex );
      }
      catch ( AccessException ex )
      {
         // An access failure is ignored and a datastore failure is only logged. Either way project
         // stays null and the EmptyJobs branch below runs.
         ;
      }

      if ( project == null )
      {
         doc.setProperty ( "Job", "Collection", new Value ( "EmptyJobs" ) );
         doc.setValue ( "Job", new Value ( (byte) 8 ) );
      }
      else
      {
         // The name is built from the project's string form; for example, a project printing as P1
         // gives Jobs_Of_P1, so each project registers its own list.
         String collectionName = "Jobs_Of_" + project;
         doc.setProperty ( "Job", "Collection", new Value ( collectionName ) );

         Projectile projectile = (Projectile) app.getData ( "Projectile" );

         Project projectUtil = new Project (project);

         // Get all jobs of the project
         CollectionDocument cdoc = projectUtil.getJobs ( true, false );
         Collection coll = cdoc.getCollection ();

         // The list is sorted before it is registered, so the Job field offers the sorted order.
         coll.sort ( app );

         app.getCollectionManager ().setCollection ( collectionName, coll );

         // Now clear the job field, if the current job is not a job
         // of the project
         if (!coll.contains ( doc.getValue ( "Job" ) ))
            doc.setValue ( "Job", new Value ( (byte) 8 ) );

      }

   }

}
