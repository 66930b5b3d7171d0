/*
 * Handles the actions of a credit note view: including, cancelling and deleting the credit note by
 * moving its CreditNoteStatus field between NOT_INCLUDED, INCLUDED and CANCELLED, plus adding
 * lines and reloading. Each status action reads the current status, counting a null field as
 * NOT_INCLUDED, and rejects moves the status does not allow with a warning dialog. Otherwise it
 * writes the new status, saves and calls rightsChanged. Include, cancel and delete first pass
 * checkDocumentSaved. Deletion takes two steps: deleteCreditNote shows a yes/no dialog carrying
 * "actionEvent:DeleteCreditNote", and deleteCreditNoteYes does the deletion. Most caught datastore
 * and application errors are only logged.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.editlist.EditListView;
import com.infodesire.v20.gui.view.ParentComponent;

import de.norvovex.pmkernel.CreditNoteStatus;
import de.norvovex.project.CreditNote;

import java.awt.event.ActionEvent;

public class ActionListener_CreditNote extends DefaultViewActionListener
{

	
	public ActionListener_CreditNote()
	{
	}
	
	/**
	 * Moves a saved credit note to INCLUDED. An INCLUDED or CANCELLED status stops with a warning
	 * and changes nothing.
	 */
	public void includeCreditNote( ActionEvent e, View v )
	{
		Application app = v.getApplication();
		Document doc = (Document)v.getDocument();
		if ( !checkDocumentSaved( v, app, doc ) ) return;
		
      // Default for a null field, so a credit note that never had a status is treated as
      // NOT_INCLUDED and inclusion goes ahead.
      String status = CreditNoteStatus.NOT_INCLUDED.toString();
		if ( !doc.getValue( "CreditNoteStatus" ).isNull() )
      {
         status = doc.stringValue( "CreditNoteStatus" ); 
      }
      if ( status.equals( CreditNoteStatus.INCLUDED.toString() ) )
      {
         v.showDialog( new ViewDialog( (byte) 1, 
            app.getCaption( "Warning", "Credit note has already been included" ), null ) );
         return;
      }
      if ( status.equals( CreditNoteStatus.CANCELLED.toString() ) )
      {
         v.showDialog( new ViewDialog( (byte) 1, 
            app.getCaption( "Warning", "Credit note has already been cancelled" ), null ) );
         return;
      }
      
		try
      {
         doc.setValue( "CreditNoteStatus", CreditNoteStatus.INCLUDED.toString() );
         doc.save( true );
         doc.rightsChanged();
         // Becomes true when there is no CreditNoteLines component, when its subview is not an
         // EditListView, or when the list is empty. In each of those cases no line document is
         // touched.
         boolean doNoCheckPositions = false;
         if ( v != null )
         {
            ViewComponent vc = (ViewComponent)v.get( "CreditNoteLines" );
            if ( vc == null )
            {
               doNoCheckPositions = true;
            }
            else if ( vc instanceof ParentComponent )
            {
               View subview = ((ParentComponent)vc).getSubView();
               if ( !(subview instanceof EditListView) )
               {
                  doNoCheckPositions = true;
               }
               else
               {
                  EditListView el = (EditListView)subview;
                  if ( el.size() < 1 ) doNoCheckPositions = true;
                  if ( !doNoCheckPositions )
                  {
                     // After the header is saved, each line document listed in the CreditNoteLines
                     // edit list also gets rightsChanged, so header and listed lines are both
                     // refreshed.
                     for ( int i = 0; i < el.size(); i++ )
                     {
                        // Errors are caught per line, so a datastore or access failure on one line
                        // is logged and the remaining lines still get rightsChanged.
                        try
                        {
                           Document line = ((EditListView)subview).getDocument( i );
                           line.rightsChanged();
                        }
                        catch ( DatastoreException ex )
                        {
                           app.log( ex );
                        }
                        catch ( AccessException ex )
                        {
                           app.log( ex );
                        }
                     }
                  }
               }
            }
         }
		}
		catch ( DatastoreException ex )
		{
			app.log( ex );
		}
		catch ( ApplicationException ex )
		{
			app.log( ex );
		}
	}
	


	/**
	 * Only a status other than NOT_INCLUDED and CANCELLED reaches the cancellation. A null status
	 * counts as NOT_INCLUDED and is rejected with the "not yet been included" warning.
	 */
	public void cancelCreditNote( ActionEvent e, View v )
	{
		Application app = v.getApplication();
		Document doc = (Document)v.getDocument();
		if ( !checkDocumentSaved( v, app, doc ) ) return;
		
      String status = CreditNoteStatus.NOT_INCLUDED.toString();
		if ( !doc.getValue( "CreditNoteStatus" ).isNull() )
      {
         status = doc.stringValue( "CreditNoteStatus" ); 
      }
      if ( status.equals( CreditNoteStatus.NOT_INCLUDED.toString() ) )
      {
         v.showDialog( new ViewDialog( (byte) 1, 
            app.getCaption( "Warning", "Credit note has not yet been included" ), null ) );
         return;
      }
      if ( status.equals( CreditNoteStatus.CANCELLED.toString() ) )
      {
         v.showDialog( new ViewDialog( (byte) 1, 
            app.getCaption( "Warning", "Credit note has already been cancelled" ), null ) );
         return;
      }
      
		try
      {
         doc.setValue( "CreditNoteStatus", CreditNoteStatus.CANCELLED.toString() );
         doc.save( true );
         doc.rightsChanged();
         
         // alterPayment runs only after the CANCELLED status has been saved. If setValue or save
         // throws, the catch blocks below skip it.
         CreditNote.alterPayment( doc );
		}
		catch ( DatastoreException ex )
		{
			app.log( ex );
		}
		catch ( ApplicationException ex )
		{
			app.log( ex );
		}
	}	


	/**
	 * Only asks for confirmation here. An INCLUDED credit note must be cancelled first, while
	 * NOT_INCLUDED and CANCELLED ones get the yes/no dialog.
	 */
	public void deleteCreditNote( ActionEvent e, View v )
	{
		Application app = v.getApplication();
		Document doc = (Document)v.getDocument();
		if ( !checkDocumentSaved( v, app, doc ) ) return;
      
      String status = CreditNoteStatus.NOT_INCLUDED.toString();
		if ( !doc.getValue( "CreditNoteStatus" ).isNull() )
      {
         status = doc.stringValue( "CreditNoteStatus" ); 
      }
      if ( status.equals( CreditNoteStatus.INCLUDED.toString() ) )
      {
         v.showDialog( new ViewDialog( (byte) 1, 
            app.getCaption( "Warning", "Credit note has already been included, cancel document first" ), null ) );
         return;
      }
		
		v.showDialog( new ViewDialog( (byte) 4, 
				app.getCaption( "Application", "Really delete the credit note" ), 
				"actionEvent:DeleteCreditNote", 
				ViewDialog.yesNoOptions(), 
				ViewDialog.yesNoCaptions( app ) ));	
	}	
	
	
	/**
	 * Repeats neither the saved-state check nor the status check. It only remembers the current
	 * status so it can be restored if the delete fails.
	 */
	public void deleteCreditNoteYes( ActionEvent e, View v )
	{
		Application app = v.getApplication();
		Document doc = (Document)v.getDocument();
      String status = CreditNoteStatus.NOT_INCLUDED.toString();
		if ( !doc.getValue( "CreditNoteStatus" ).isNull() )
      {
         status = doc.stringValue( "CreditNoteStatus" ); 
      }
	
		try
      {
         // The status is reset and saved before the delete is tried. For example, a CANCELLED note
         // is saved as NOT_INCLUDED, and if delete throws, the finally block saves CANCELLED
         // again.
         doc.setValue( "CreditNoteStatus", CreditNoteStatus.NOT_INCLUDED.toString() );
         doc.save( true );
         doc.rightsChanged();
         boolean deleted = false;
         try
         {
            doc.delete( true, true, ArchiveManagerContainer.DEFAULT );
            deleted = true;
         }
         finally
         {
            // If the delete fails, the previous status is saved again.
            if ( !deleted )
            {
               doc.setValue( "CreditNoteStatus", status );
               doc.save( true );
               doc.rightsChanged();
            }
         }
         // Reached only when no exception was thrown. A failed delete restores the status, then
         // its exception goes to the catches below and the view stays open.
         app.close( v );
		}
		catch ( DatastoreException ex )
		{
			app.log( ex );
		}
		catch ( ApplicationException ex )
		{
			app.log( ex );
		}
      catch ( AccessException ex )
      {
         // An AccessException goes to handleException instead of the log, unlike the other two
         // exception types.
         app.handleException( ex );
      }
	}	

	
	/**
	 * Registers this view for its document, then creates a CreditNoteLine whose CreditNote field
	 * links back to this document and shows it. A failure to show it is only logged.
	 */
	public void createLine( ActionEvent e, View v )
	{
		Application app = v.getApplication();
		Document doc = (Document)v.getDocument();
      app.getViewManager().registerViewForDocument( v, new DocumentLink( doc ) );
		Document line = app.create( "CreditNoteLine" );
		line.setValue( "CreditNote", doc.createDocumentLink() );
		try
      {
			app.show( line );
      }
      catch ( ApplicationException ex )
      {
         app.log( ex );
      }
	}	
	
	
   /**
    * Returns early when checkNotNew fails. Otherwise it reloads the document, logging a
    * DatastoreException, and redisplays the view whether or not the reload succeeded.
    */
   public void forceReload( ActionEvent e, View v ) 
   throws Exception
   {
		if ( !checkNotNew( v ) ) return;
		
		Document doc = (Document)v.getDocument();
		Application app = doc.getApplication();
		try
      {
			doc.reload();
      }
      catch ( DatastoreException ex )
      {
         app.log( ex );
      }
		v.redisplay();
   }

   
	/**
	 * Shared guard for the include, cancel and delete actions. It returns true only when
	 * doc.getState() is 1; for any other state it shows the save-first dialog and returns false.
	 */
	private boolean checkDocumentSaved( View v, Application app, Document doc )
	{
		if ( doc.getState() != 1 )
		{
			v.showDialog( new ViewDialog( (byte) 1,
					app.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
			return false; 
		}
		return true;
	}
}
