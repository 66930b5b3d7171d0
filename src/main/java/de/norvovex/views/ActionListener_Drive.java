/*
 * Handles the drive view's commands: locking exported drives, filling the vehicle choices and
 * moving a drive's Status through Datev booking. BookToDatev sets INCLUDED after a successful
 * export, CancelToDatev sets CANCELLED, and ResetDatevState returns a cancelled drive to
 * NOT_INCLUDED. Most commands require the document to be in state 1 and otherwise show the same
 * save-first dialog. Deletion takes two steps: DeleteDocument or DeleteDrive only opens a yes/no
 * dialog, and the DeleteDocumentYes command performs the delete. loadVehicles registers a
 * per-drive vehicle collection with the application's collection manager and points the
 * CarCharacteristic field at it.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.FieldComponent;

import de.norvovex.modules.datev.DatevException;
import de.norvovex.modules.datev.DatevExport;
import de.norvovex.pmkernel.ExportedDocumentStatus;
import de.norvovex.project.Cost;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Holds no fields, so each call gets the view, document and application from the event alone.
 */
public class ActionListener_Drive implements ExtendedActionListener {
    
    /**
     * Dispatches the drive view's commands by name. Unknown commands do nothing.
     */
    public void actionPerformed( ActionEvent e ) throws Exception {
        
        // The event source must be a View, or the cast throws before any command is handled.
        View view = (View)e.getSource();
        Application application = view.getApplication();
        // This check runs before the command dispatch below. For BeforeViewCreation and
        // AfterToolbarAction, the rights are therefore adjusted first, and no further branch
        // matches these commands.
        if ( e.getActionCommand().equals( "BeforeViewCreation" ) || e.getActionCommand().equals( "AfterToolbarAction" ) ) {
            // Included or cancelled drives get a static access right of 2, so they cannot be
            // changed any more; any other status lifts it again.
            Document doc = view.getDocument();
            // A document without a Status field is left alone, so its access rights are never
            // touched here.
            if ( doc.hasValue( "Status" ) && ( ExportedDocumentStatus.INCLUDED.toString().equals( doc.stringValue( "Status" ) )
                    || ExportedDocumentStatus.CANCELLED.toString().equals( doc.stringValue( "Status" ) ) ) ) {
                // The right is only ever lowered. A user whose access is already 2 or lower gets
                // no StaticAccessRight property and no rightsChanged call.
                if ( application.getAccessManager().getAccess( doc ) > 2 ) {
                    doc.setProperty( "StaticAccessRight", new Value( 2 ) );
                    // rightsChanged follows each change to StaticAccessRight in this class,
                    // whether the property is set or removed.
                    doc.rightsChanged();
                }
            } else if ( doc.hasValue( "Status" ) ) {
                // This also covers NOT_INCLUDED, so a drive that has been reset becomes editable
                // again the next time this runs.
                doc.removeProperty( "StaticAccessRight" );
                doc.rightsChanged();
            }
        }
        // This starts a second if chain, so AfterViewCreation is dispatched even though the access
        // block above does not handle it.
        if ( e.getActionCommand().equals( "AfterViewCreation" ) ) {
        	
        	// The vehicle list depends on the drive's Travel, so it is rebuilt each time the view
        	// is created.
        	loadVehicles( view );
        	
        } else if ( e.getActionCommand().equals( "BookToDatev" ) ) {
            
            Document doc = view.getDocument();
            
            // Datev actions run only in state 1; any other state gets the save-first message.
            if ( doc.getState() != 1 ) {
                view.showDialog( new ViewDialog( (byte)1, application.getCaption( "System",
                	"Please save the Document before performing Actions with it" ), null ) );
                return;
            }
            
            // Without a Status value, BookToDatev does nothing. Only NOT_INCLUDED drives with a
            // positive Amount can be booked.
            if ( doc.hasValue( "Status" ) ) {
                // A Status other than NOT_INCLUDED, for example INCLUDED or CANCELLED, stops
                // booking with a warning, so a drive is never booked twice.
                if ( ! doc.stringValue( "Status" ).equals( ExportedDocumentStatus.NOT_INCLUDED.toString() ) ) {
                    String message = application.getCaption( "Warning",
                    		"Included or cancelled documents may not be modified" );
                    view.showDialog( new ViewDialog( (byte)1, message, null ) );
                    return;
                }
                
                // isNull is tested first so doubleValue is never read from an empty Amount. Zero
                // and negative amounts are refused as well.
                if ( doc.getValue( "Amount" ).isNull() || doc.doubleValue( "Amount" ) <= 0 ) {
                    view.showDialog( new ViewDialog( (byte)2, 
                            application.getCaption( "Error",
                            "Export of drives without any amount not possible" ), null ) );
                    return;
                }                            
                
                // The Datev customization is looked up on each call, not cached.
                Projectile p = (Projectile)application.getComponentOfType( Projectile.class );
                Document doc_ = p.getCustomization( "Datev" );
                
                // An empty message means success. Without a Datev customization no export runs,
                // but Status is still set to INCLUDED.
                String message = "";
                if ( doc_ != null ) {
                	try {
        				// This passes false as the second argument, whereas CancelToDatev passes
        				// true for the same document.
        				DatevExport.dokumentBuchen( doc, false, true );                                            
        			} catch ( DatevException ex ) {
        				// The exception's text, rendered with the application, becomes a non-empty
        				// message. That message makes the branch below show it as an error and
        				// return before Status changes.
        				message = ex.toString( application );
        			}
                }
                
                if ( ! message.equals( "" ) ) {
                    view.showDialog( new ViewDialog( (byte)2, application.getCaption(
                            "Error", message ), null ) );
                    return;
                } 
                
                // Status is set and saved only after the export succeeded, and rightsChanged
                // follows the save.
                doc.setValue( "Status", new Value( ExportedDocumentStatus.INCLUDED.toString() ) );
                doc.save( true );
                doc.rightsChanged();
            }    
            
        } else if ( e.getActionCommand().equals( "CancelToDatev" ) ) {
                       
            Document doc = view.getDocument();
            
            if ( doc.getState() != 1 ) {
                view.showDialog( new ViewDialog( (byte)1, application.getCaption( "System",
                	"Please save the Document before performing Actions with it" ), null ) );
                return;
            }
            
            // Without a Status value, CancelToDatev does nothing and shows no message.
            if ( doc.hasValue( "Status" ) ) {
                // NOT_INCLUDED and CANCELLED are refused; any other Status goes on to
                // cancellation.
                if ( doc.stringValue( "Status" ).equals( ExportedDocumentStatus.NOT_INCLUDED.toString() ) ) {
                    String message = application.getCaption( "Warning",
                    	"Only Included documents may be cancelled" );
                    view.showDialog( new ViewDialog( (byte)1, message, null ) );
                    return;
                } 
                                
                if ( doc.stringValue( "Status" ).equals( ExportedDocumentStatus.CANCELLED.toString() ) ) {
                    String message = application.getCaption( "Warning",
                		"Document has already been cancelled" );
                    view.showDialog( new ViewDialog( (byte)1, message, null ) );
                    return;
                }               
                
                // As in BookToDatev, a missing Datev customization skips the export, but Status is
                // still set to CANCELLED.
                Projectile p = (Projectile)application.getComponentOfType( Projectile.class );
                Document doc_ = p.getCustomization( "Datev" );
                // A DatevException is not caught here. It leaves the method, and Status stays
                // unchanged.
                if ( doc_ != null ) {
                	DatevExport.dokumentBuchen( doc, true, true );
                }
                
                doc.setValue( "Status", new Value( ExportedDocumentStatus.CANCELLED.toString() ) );                
                doc.save( true );
            }   
            
        } else if ( e.getActionCommand().equals( "ResetDatevState" ) ) {
                       
            Document doc = view.getDocument();
            
            if ( doc.getState() != 1 ) {
                view.showDialog( new ViewDialog( (byte)1, application.getCaption( "System",
                	"Please save the Document before performing Actions with it" ), null ) );
                return;
            }
            
            if ( doc.hasValue( "Status" ) ) {
                if ( ! doc.stringValue( "Status" ).equals( ExportedDocumentStatus.CANCELLED.toString() ) ) {
                    String message = application.getCaption( "Warning",
                    	"Only cancelled documents may be resetted" );
                    view.showDialog( new ViewDialog( (byte)1, message, null ) );
                    return;
                }  
                
                // Reset goes only from CANCELLED back to NOT_INCLUDED, with no Datev call.
                doc.setValue( "Status", ExportedDocumentStatus.NOT_INCLUDED.toString() );                
                // The save must succeed before rightsChanged runs. The access block at the top
                // then lifts StaticAccessRight once Status is NOT_INCLUDED.
                doc.save( true );
                doc.rightsChanged();
            }   
            
        } else if ( e.getActionCommand().equals( "DeleteDocument" ) ) {
            
            Document doc = view.getDocument();            
            if ( doc.getState() != 1) {
                view.showDialog( new ViewDialog( (byte)1, application.getCaption( "System",
                	"Please save the Document before performing Actions with it" ), null ) );
                return;
            }          
            
            // A null Status counts as NOT_INCLUDED. Only INCLUDED blocks deletion.
            String state = ExportedDocumentStatus.NOT_INCLUDED.toString();
            // Reading stringValue only after the isNull test keeps a missing Status at the
            // NOT_INCLUDED default.
            if ( ! doc.getValue( "Status" ).isNull() )
            	state = doc.stringValue( "Status" );
            
            // CANCELLED and NOT_INCLUDED drives both fall through to the confirmation dialog.
            if ( state.equals( ExportedDocumentStatus.INCLUDED.toString() ) ) {
                String message = application.getCaption( "Warning",
            			"Included documents may not be deleted" );
                    view.showDialog( new ViewDialog( (byte)1, message, null ) );
                    return;
                
            } else {
                
                //ECHT löschen
                view.showDialog( new ViewDialog( (byte)4,
                	application.getCaption( "Application", "Really delete the document" ),
                    "actionEvent:DeleteDocument", ViewDialog.yesNoOptions(), ViewDialog.yesNoCaptions(application)) );
                
            }
            
        } else if ( e.getActionCommand().equals( "DeleteDrive" ) ) {
            
            Document doc = view.getDocument();            
            if ( doc.getState() != 1) {
                view.showDialog( new ViewDialog( (byte)1, application.getCaption( "System",
                	"Please save the Document before performing Actions with it" ), null ) );
                return;
            }
            
            // DeleteDrive asks for confirmation without the Status check that DeleteDocument
            // applies.
            view.showDialog( new ViewDialog( (byte)4,
            	application.getCaption( "Application", "Really delete the document" ),
                "actionEvent:DeleteDocument", ViewDialog.yesNoOptions(), ViewDialog.yesNoCaptions(application)) );
                
        } else if ( e.getActionCommand().equals( "DeleteDocumentYes" ) ) {
               
            Document doc = view.getDocument();            
            // Only state 0 is refused here, whereas the other commands require state 1.
            if ( doc.getState() == 0) {
                view.showDialog( new ViewDialog( (byte)1, application.getCaption( "System",
                	"Please save the Document before performing Actions with it" ), null ) );
                return;
            }          
            
            // The view is closed only if the delete returns normally. Datastore or access failures
            // go to the application's exception handler, and the view stays open.
            try {
                // echt loeschen
                doc.delete( true, true, ArchiveManagerContainer.DEFAULT );
                
                application.close( view );
            } catch ( DatastoreException ex ) {
                application.handleException( ex );
            } catch ( AccessException ex ) {
                application.handleException( ex );
            }
            
        } else if ( e.getActionCommand().equals( "OnConfirm_Cost" ) ) {
            Document doc = view.getDocument();
            // Hands the drive and its view to Cost.loadAccounts. No state check comes first, so
            // this runs even for unsaved drives.
            Cost.loadAccounts( doc, view );
            
        } else if ( e.getActionCommand().equals( "NegatePaidOffState" ) ) {
        	
            Document doc = view.getDocument();            
            if ( doc.getState() != 1) {
                view.showDialog( new ViewDialog( (byte)1, application.getCaption( "System",
                	"Please save the Document before performing Actions with it" ), null ) );
                return;
            }          
            
		    // Flips PayedOffDrive and saves. Save errors are shown, and the view is redisplayed
		    // either way.
		    if ( doc.hasValue( "PayedOffDrive" ) ) {
		    	// Negates the current boolean, so true becomes false and false becomes true.
		    	// Documents without a PayedOffDrive field are neither changed nor redisplayed.
		    	doc.setValue( "PayedOffDrive", ! doc.booleanValue( "PayedOffDrive" ) );
				try {
					doc.save( true );
				} catch ( Exception ex ) {
					// Any exception from the save is shown to the user instead of being thrown, so
					// the redisplay below still runs.
					application.show( ex );
				}
				view.redisplay();
			}
			
		}
        
	}
	
	/**
	 * Gives CarCharacteristic a per-drive vehicle collection. It holds all vehicles, or only those
	 * with the travel's TravelType when the Travel loads and has one.
	 */
	private static void loadVehicles( View view ) {
		
		Application application = view.getApplication();
		Document doc = view.getDocument();
		
		Document project = null;	
        
		// The name is keyed by the Drive value, so each drive fills its own collection.
		String collectionDocName = "Vehicles_Of_" + doc.stringValue( "Drive" );
		
		try {
			// An empty Travel gives a null link, which leaves project null and offers every
			// vehicle.
			DocumentLink projectLink = doc.getValue( "Travel" ).documentLinkValue();
			if ( projectLink != null ) {
				// Access control is switched off so the travel can be read even when the user
				// could not open it directly.
				projectLink.setAccessControl( false );
				project = application.getDocument( projectLink );
			}
			
		} catch ( DatastoreException ex ) {
			// Access failures leave project null, so all vehicles are offered.
			ExceptionHandler.handle( ex );
		} catch ( AccessException ex ) {
		}			
		
		// Collection "CarCharacteristic" als Filter setzen
		((FieldComponent)view.get( "CarCharacteristic" )).setQuery( null );
		((FieldComponent)view.get( "CarCharacteristic" )).setCollection( collectionDocName );
		
		// Both branches build the same kind of collection under the same name. They differ only in
		// the TravelType filter.
		if ( project == null ) {
			
			Query query = new Query();
			query.setDocumentType( "Vehicle" );
			CollectionDocument vehicleDoc = application.performQuery( query );
			ValueList vehicleCollection = vehicleDoc.getCollection();
			
			// The collection is registered under the per-drive name that the field was pointed at
			// above, so the field and the registry agree.
			application.getCollectionManager().setCollection( collectionDocName, vehicleCollection );
			
			// The name is also stored as the field's Collection property on the document itself,
			// not only on the view component.
			doc.setProperty( "CarCharacteristic", "Collection", new Value( collectionDocName ) );
			
		} else {
			
			Query query = new Query();
			query.setDocumentType( "Vehicle" );
			
			// A travel with an empty TravelType adds no filter, so it also offers every vehicle.
			if ( ! project.getValue( "TravelType" ).isNull() ) {
				query.add( Query.exp( "TravelType", "=", project.getValue( "TravelType" ) ) );
			}
			
			CollectionDocument vehicleDoc = application.performQuery( query );
			ValueList vehicleCollection = vehicleDoc.getCollection();
			
			application.getCollectionManager().setCollection( collectionDocName, vehicleCollection );
			
            doc.setProperty( "CarCharacteristic", "Collection", new Value( collectionDocName ) );
			
		}		
		
		// The view is redisplayed so the field shows the newly registered choices.
		view.redisplay();
		
	}
	
}
