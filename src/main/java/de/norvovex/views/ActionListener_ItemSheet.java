/*
 * Handles the item sheet view's actions: it copies cost from a linked item, books the sheet
 * through DatevExport, cancels that booking, resets a cancelled sheet, and deletes the sheet after
 * a confirmation. Each event supplies the view, and from it the application and the document being
 * acted on. The booking actions move the "Status" field from NOT_INCLUDED to INCLUDED to CANCELLED
 * and back to NOT_INCLUDED. Each booking, reset and delete action first needs a document state
 * other than 0, or it shows the save prompt and returns. A blocked step ends in a warning dialog
 * and leaves the document unchanged.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;

import de.norvovex.modules.datev.DatevException;
import de.norvovex.modules.datev.DatevExport;
import de.norvovex.pmkernel.ExportedDocumentStatus;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_ItemSheet implements ExtendedActionListener {

	public void actionPerformed( ActionEvent e ) throws Exception {
		
		// The source is cast to View, so an event from any other component fails here with a
		// ClassCastException.
		View view = (View) e.getSource();
		Application application = view.getApplication();
		Document itemSheet = view.getDocument();
		
		if ( itemSheet.hasValue( "Status" ) ) {
			
			String status = "";
			status = itemSheet.stringValue( "Status" );
			
			if ( status==null) {
				status = ExportedDocumentStatus.NOT_INCLUDED.toString();
			}
					
		}
		
		// Runs only when the Item link is set. The linked document's Cost, when present,
		// overwrites the sheet's Cost. A null link target or a missing Cost field leaves it as it
		// is.
		if ( e.getActionCommand().equals( "OnConfirm_Item" ) && !itemSheet.getValue("Item").isNull() ) {
			
			Document itemDoc = itemSheet.followLink( "Item" , false );
			if ( itemDoc!=null && itemDoc.hasValue( "Cost" ) ) {
				
				itemSheet.setValue( "Cost" , itemDoc.getValue( "Cost" ));
				
			}
		}
		
		if ( e.getActionCommand().equals( "BookToDatev" )) {

			// A state of 0 stops the booking with the save prompt before any status is read, and
			// the same guard opens each branch below.
			if ( itemSheet.getState() == 0 ) {
				
				view.showDialog ( new ViewDialog( (byte) 1 ,
						application.getCaption ( "System" , "Please save the Document before performing Actions with it" ),
						null ) );
				return;
				
			}

			if ( itemSheet.hasValue( "Status" ) ) {
				
				String status = "";
				
				// A null Status counts as NOT_INCLUDED, so a sheet never booked before can be
				// booked.
				if ( !itemSheet.getValue( "Status" ).isNull()){
					status = itemSheet.stringValue( "Status" );
				}
				else {
					status = ExportedDocumentStatus.NOT_INCLUDED.toString();
				}
				
				// Only NOT_INCLUDED sheets are booked; INCLUDED or CANCELLED ones get a warning
				// and keep their status.
				if ( !( status.equals( ExportedDocumentStatus.NOT_INCLUDED.toString() ) ) ) {
 
					final String message = application.getCaption (
							"Warning" , "Included or cancelled documents may not be modified" );
					view.showDialog ( new ViewDialog( (byte) 1 , message , null ) );
				}
				else {

					// A missing or non-positive total, for example 0.0 or -12.5, ends the action
					// with an error dialog before any export.
					if ( itemSheet.getValue("AmountTotal").isNull() || itemSheet.doubleValue("AmountTotal")<=0) {
						
						view.showDialog ( 
								new ViewDialog( (byte) 2 , 
								application.getCaption ( "Error" , "Export of receipts without any amount not possible" ),
								null ) );
						
						return;
					}
										
					
					Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
					Document datevConfig = projectile.getCustomization( "Datev" );
					
					String message = "";
					
					// Without a "Datev" customization no export is tried and message stays empty,
					// so the sheet is still marked INCLUDED below.
					if ( datevConfig!=null ) {
						
						
						try {
							DatevExport.dokumentBuchen(itemSheet, false, true);
						} catch (DatevException ex) {
							
							// A failed export is turned into display text, and the non-empty
							// message then shows an error and returns before the status changes.
							message = ex.toString(application);
						}
						
					}
					if ( !message.equals("")) {
						
						view.showDialog ( 
								new ViewDialog( (byte) 2 , 
								application.getCaption ( "Error" , message ), null ) );
						return;
						
					}
					
					// The status is set before save(true) so that INCLUDED is stored with the
					// save, and rightsChanged is called only after the save.
					itemSheet.setValue ( "Status" , new Value( ExportedDocumentStatus.INCLUDED.toString() ) );
					itemSheet.save( true );
					itemSheet.rightsChanged();
					
				}
				
			}
			
		}
		
					
		if ( e.getActionCommand().equals( "CancelToDatev" )) {
			
			if ( itemSheet.getState() == 0 ) {
				view.showDialog ( new ViewDialog( (byte) 1 ,
						application.getCaption ( "System" , "Please save the Document before performing Actions with it" ),
						null ) );
				return;
			}
			
			
			if ( itemSheet.hasValue( "Status" ) ) {
				
				String status = "";
				if ( !itemSheet.getValue( "Status" ).isNull()){
					status = itemSheet.stringValue( "Status" );
				}
				else {
					status = ExportedDocumentStatus.NOT_INCLUDED.toString();
				}
				
				// Only a status that is neither NOT_INCLUDED nor CANCELLED, such as INCLUDED,
				// reaches the cancellation; the other two get their own warnings.
				if ( status.equals( ExportedDocumentStatus.NOT_INCLUDED.toString() ) ) {
 
					final String message = application.getCaption (
							"Warning" , "Only Included documents may be cancelled" );
					view.showDialog ( new ViewDialog( (byte) 1 , message , null ) );
				}
				else if ( status.equals( ExportedDocumentStatus.CANCELLED.toString() ) ) {
 
					final String message = application.getCaption (
							"Warning" , "Document has already been cancelled" );
					view.showDialog ( new ViewDialog( (byte) 1 , message , null ) );
				}
				else {

					
					Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
					Document datevConfig = projectile.getCustomization( "Datev" );
					if ( datevConfig!=null ) {
						
						// This is the same export call as in booking but with true as its first
						// argument. A DatevException is not caught here and leaves actionPerformed
						// before the status changes.
						DatevExport.dokumentBuchen(itemSheet, true, true);
					}
					// The status becomes CANCELLED and is saved even when no "Datev" customization
					// exists.
					itemSheet.setValue ( "Status" , new Value( ExportedDocumentStatus.CANCELLED.toString() ) );
					itemSheet.save( true );
					
				}
				
			}
			
			
		} else if ( e.getActionCommand().equals( "ResetDatevState" ) ) {
			
			if ( itemSheet.getState() == 0 ) {
				view.showDialog ( new ViewDialog( (byte) 1 ,
						application.getCaption ( "System" , "Please save the Document before performing Actions with it" ),
						null ) );
				return;
			}
			
			if ( itemSheet.hasValue( "Status" ) ) {
				
				String status = "";
				if ( !itemSheet.getValue( "Status" ).isNull()){
					status = itemSheet.stringValue( "Status" );
				}
				else {
					status = ExportedDocumentStatus.NOT_INCLUDED.toString();
				}
			
				// Only a CANCELLED sheet can be reset; any other status, including a null one read
				// as NOT_INCLUDED, gets a warning.
				if ( !( status.equals( ExportedDocumentStatus.CANCELLED.toString() ) ) ) {
					
					final String message = application.getCaption (
							"Warning" , "Only cancelled documents may be resetted" );
					view.showDialog ( new ViewDialog( (byte) 1 , message , null ) );
					
				}
				else {
					
					// Setting NOT_INCLUDED lets BookToDatev book the sheet again.
					itemSheet.setValue ( "Status" ,  ExportedDocumentStatus.NOT_INCLUDED.toString() );
					itemSheet.save( true );
					itemSheet.rightsChanged();
					
				}
				
			}
			
			
			
		} else if ( e.getActionCommand().equals( "DeleteDocument" ) ) {
			
			if ( itemSheet.getState() == 0 ) {
				
				view.showDialog ( new ViewDialog( (byte) 1 ,
						application.getCaption ( "System" , "Please save the Document before performing Actions with it" ),
						null ) );
				return;
			}
			
			// A null Status defaults to NOT_INCLUDED, so only an INCLUDED sheet is refused, while
			// NOT_INCLUDED and CANCELLED sheets may be deleted.
			String itemStatus = ExportedDocumentStatus.NOT_INCLUDED.toString();
			if ( !itemSheet.getValue( "Status" ).isNull() ) {
				
				itemStatus = itemSheet.stringValue( "Status" );
				
			}
			
			if ( itemStatus.equals( ExportedDocumentStatus.INCLUDED.toString() ) ) {
				
				final String message = application.getCaption (
						"Warning" , "Included documents may not be deleted" );
				view.showDialog ( new ViewDialog( (byte) 1 , message , null ) );
				
			}
			else {
				
				// Nothing is deleted here; a yes/no dialog carrying "actionEvent:DeleteDocument"
				// is shown, and the DeleteDocumentYes branch below does the deletion.
				view.showDialog( new ViewDialog(
						(byte) 4 ,
						application.getCaption ( "Application" , "Really delete the document" ) ,
						"actionEvent:DeleteDocument" ,
						ViewDialog.yesNoOptions() ,
						ViewDialog.yesNoCaptions( application ) ) );
				
			}
			
			
		} else if ( e.getActionCommand().equals( "DeleteDocumentYes" ) ) {
			
			if ( itemSheet.getState() == 0 ) {
				
				view.showDialog ( new ViewDialog( (byte) 1 ,
						application.getCaption ( "System" , "Please save the Document before performing Actions with it" ),
						null ) );
				return;
				
			}
				
			try {
				
				// The view is closed only after the delete succeeds. Datastore and access failures
				// go to the application's handler and leave the view open.
				itemSheet.delete( true , true , ArchiveManagerContainer.DEFAULT );
				application.close( view );
					
			} catch( DatastoreException ex ) {
				application.handleException( ex );
			} catch( AccessException ex2 ) {
				application.handleException( ex2 );
			}

		}
		
		
		
	}
}
