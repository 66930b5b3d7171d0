/*
 * Drives the booking life cycle of a drive document through its Status value. The statuses are Not
 * Included, then Included after booking to DATEV, then Cancelled after a cancellation booking, and
 * back to Not Included on reset. On view creation or toolbar actions, Included or Cancelled
 * documents get a StaticAccessRight of 2 and others lose it. The booking commands read the DATEV
 * customization document and call DatevExport.dokumentBuchen. Any non-empty message returned is
 * shown as an error and leaves Status unchanged. The delete commands share a confirmation dialog
 * whose deletion runs under DeleteDocumentYes.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;

import de.norvovex.modules.datev.CostCenterException;
import de.norvovex.modules.datev.DatevExport;
import de.norvovex.modules.datev.DatevUtils;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Event handler for drive views.
 *
 */
public class ActionListener_Drive implements ExtendedActionListener
{


   /**
    * The status handling block runs first, then at most one command branch of the chain below.
    * Commands not listed do nothing beyond that block.
    */
   public void actionPerformed ( ActionEvent e )
      throws Exception
   {

      View view = (View) e.getSource ();
      Application app = view.getApplication ();
      Document doc = view.getDocument ();

      //
      // Status handling
      //
      if ( doc.hasValue ( "Status" ) )
      {

         // This local null fallback is not used by the check below, which reads Status again
         // itself.
         String status = "";
         status = doc.stringValue ( "Status" );

         if ( status == null )
            status = "Not Included";

         // Access rights are adjusted only for these two commands, even though every command with
         // a Status field enters this block.
         if (e.getActionCommand ().equals ( "BeforeViewCreation" ) ||
             e.getActionCommand ().equals( "AfterToolbarAction" ))
         {

            // Add new static access right to prevent further modifications
            // when the document is included or cancelled
            if ( doc.stringValue ( "Status" ) != null &&
                 ( doc.stringValue ( "Status" ).equals ( "Included" ) || doc.stringValue ( "Status" ).equals ( "Cancelled" ) ) )
            {
               // Only users whose access level is above 2 are capped at 2. At level 2 or below,
               // nothing is set.
               if ( app.getAccessManager ().getAccess ( doc ) > 2 )
               {
                  doc.setProperty ( "StaticAccessRight", new Value ( 2 ) );
                  doc.rightsChanged ();
               }
            }

            // Remove Static access right when the document is not included
            else
            {
               // A null or any other Status value also lands here, so the property is removed and
               // rights are refreshed.
               doc.removeProperty ( "StaticAccessRight" );
               doc.rightsChanged ();
            }

         }

      }


      // This chain is independent of the status handling above. It starts even for commands that
      // block already processed.
      if ( e.getActionCommand ().equals ( "BookToDatev" ) )
      {

         // Every command in this chain except DeleteDocumentYes requires document state exactly 1;
         // any other state shows the save prompt.
         if ( doc.getState () != 1 )
         {
            view.showDialog ( new ViewDialog (
               (byte) 1, app.getCaption ( "System", "Please save the Document before performing Actions with it" ), null ) );
            return;
         }

         String status = "";

         // Documents without a Status field are silently ignored by this command.
         if ( doc.hasValue ( "Status" ) )
         {

            if ( ! doc.getValue ( "Status" ).isNull () )
               status = doc.stringValue ( "Status" );
            else
               status = "Not Included";

            // Booking is allowed only from Not Included. A null Status counts as Not Included, so
            // Included and Cancelled both get the warning.
            if ( ! status.equals ( "Not Included" ) )
            {

               String message = app.getCaption ( "Warning", "Included or cancelled documents may not be modified" );
               view.showDialog ( new ViewDialog ( (byte) 1, message, null ) );

            }
            else
            {

               // Cancel if there is no amount ...
               if ( doc.getValue ( "Amount" ).isNull () || doc.doubleValue ( "Amount" ) <= 0 )
               {
                  // A null amount or any amount of 0 or less, for example 0.0 or -12.5, shows the
                  // error and leaves Status unchanged.
                  view.showDialog ( new ViewDialog (
                          (byte) 2, app.getCaption ( "Error", "Export of drives without any amount not possible" ), null ) );
                  return;
               }

               // Get Datev config
               Projectile projectile = (Projectile) app.getData ( "Projectile" );
               // When no Datev customization exists, message stays empty, so the document is still
               // marked Included and saved with no booking call.
               Document config = projectile.getCustomization ( "Datev" );

               String message = "";


               if ( config != null )
               {

                  // The cost centre step runs only when KostenstellenSplit is present and true. A
                  // CostCenterException is rethrown as an ApplicationException with the same
                  // message object, which stops processing before any booking or status change.
                  if ( config.hasValue ( "KostenstellenSplit" ) && config.booleanValue ( "KostenstellenSplit" ) )
                  {
                     try
                     {
                        DatevUtils.kostenstellenHolen ( doc );
                     }
                     catch ( CostCenterException ex )
                     {
                        throw new ApplicationException ( ex.getMessageObject () );
                     }
                  }


                  // Now construct dataset and perform the booking
                  message = DatevExport.dokumentBuchen ( doc, false, true );

               }

               // An empty result means the booking succeeded. Any other text is looked up as an
               // Error caption and shown, and the method returns before Status changes.
               if ( ! message.equals ( "" ) )
               {

                  view.showDialog ( new ViewDialog ( (byte) 2, app.getCaption ( "Error", message ), null ) );
                  return;

               }

               // Saving with Included means the next BeforeViewCreation or AfterToolbarAction
               // applies the static access right of 2.
               doc.setValue ( "Status", new Value ( "Included" ) );
               doc.save(true);

            }

         }

      }
      else if ( e.getActionCommand ().equals ( "CancelToDatev" ) )
      {

         if ( doc.getState () != 1 )
         {
            view.showDialog ( new ViewDialog (
               (byte) 1, app.getCaption ( "System", "Please save the Document before performing Actions with it" ), null ) );
            return;
         }

         String status = "";

         if ( doc.hasValue ( "Status" ) )
         {

            if ( ! doc.getValue ( "Status" ).isNull () )
               status = doc.stringValue ( "Status" );
            else
               status = "Not Included";

            // Only Included documents reach the cancellation booking. A null Status counts as Not
            // Included and is refused.
            if ( status.equals ( "Not Included" ) )
            {

               String message = app.getCaption ( "Warning", "Only Included documents may be cancelled" );
               view.showDialog ( new ViewDialog ( (byte) 1, message, null ) );

            }
            else if ( status.equals ( "Cancelled" ) )
            {

               String message = app.getCaption ( "Warning", "Document has already been cancelled" );
               view.showDialog ( new ViewDialog ( (byte) 1, message, null ) );

            }
            else
            {

               // Get Datev config
               Projectile projectile = (Projectile) app.getData ( "Projectile" );
               Document config = projectile.getCustomization ( "Datev" );

               // This call differs from the booking call only in its first argument, which is true
               // here. Without a Datev customization the call is skipped, but the document is
               // still marked Cancelled.
               if ( config != null )
               {

                  // Now construct dataset and perform the cancellation booking
                  String message = DatevExport.dokumentBuchen ( doc, true, true );

                  if ( ! message.equals ( "" ) )
                  {

                     view.showDialog ( new ViewDialog ( (byte) 2, app.getCaption ( "Error", message ), null ) );
                     return;

                  }

               }

               doc.setValue ( "Status", new Value ( "Cancelled" ) );
               doc.save(true);

            }

         }

      }
      else if ( e.getActionCommand ().equals ( "ResetDatevState" ) )
      {

         if ( doc.getState () != 1 )
         {
            view.showDialog ( new ViewDialog (
               (byte) 1, app.getCaption ( "System", "Please save the Document before performing Actions with it" ), null ) );
            return;
         }

         String status = "";

         if ( doc.hasValue ( "Status" ) )
         {

            if ( ! doc.getValue ( "Status" ).isNull () )
               status = doc.stringValue ( "Status" );
            else
               status = "Not Included";

            // Reset accepts only Cancelled, so an Included document must be cancelled before it
            // can return to Not Included.
            if ( ! status.equals ( "Cancelled" ) )
            {

               String message = app.getCaption ( "Warning", "Only cancelled documents may be resetted" );
               view.showDialog ( new ViewDialog ( (byte) 1, message, null ) );

            }
            else
            {

               doc.setValue ( "Status", "Not Included" );
               doc.save(true);

            }

         }

      }
      else if ( e.getActionCommand ().equals ( "DeleteDocument" ) )
      {

         if ( doc.getState () != 1 )
         {
            view.showDialog ( new ViewDialog (
               (byte) 1, app.getCaption ( "System", "Please save the Document before performing Actions with it" ), null ) );
            return;
         }

         // The constant comes first in the comparison, so a null Status does not block the delete.
         // Cancelled and Not Included documents both get the confirmation dialog.
         if ( "Included".equals ( doc.stringValue ( "Status" ) ) )
         {

            String message = app.getCaption ( "Warning", "Included documents may not be deleted" );
            view.showDialog ( new ViewDialog ( (byte) 1, message, null ) );

         }
         else
         {

            view.showDialog ( new ViewDialog (
               (byte) 4, app.getCaption ( "Application", "Really delete the document" ),
               "actionEvent:DeleteDocument",
               ViewDialog.yesNoOptions (), ViewDialog.yesNoCaptions ( app ) ) );

         }

      }
      else if ( e.getActionCommand ().equals ( "DeleteDrive" ) )
      {
         // Unlike DeleteDocument, DeleteDrive opens the same confirmation without checking Status.
         if ( doc.getState () != 1 )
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
      else if ( e.getActionCommand ().equals ( "DeleteDocumentYes" ) )
      {

         // This check refuses only state 0, whereas the commands above require state 1.
         if (doc.getState () == 0)
         {
            view.showDialog ( new ViewDialog (
               (byte) 1, app.getCaption ( "System", "Please save the Document before performing Actions with it" ),
               null ) );
            return;
         }

         // The static access right set for Included or Cancelled documents is removed and rights
         // are refreshed before the delete runs.
         doc.removeProperty ( "StaticAccessRight" );
         doc.rightsChanged ();

         try
         {
            // The view is closed only after a successful delete. Datastore and access failures go
            // to the application's handler and leave the view open.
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
