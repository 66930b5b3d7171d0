/*
 * Edits one comment document through a form whose own document holds only "Comment", "Title" and,
 * when asked for, "Type". Values are copied between that form and the comment. The comment text is
 * stored in the fields Text1 to Text10 of up to 255 characters each: install() joins them for
 * display, and a save splits the edited text back across them. Both constructors set up comment,
 * source and view and then call install(), which rebuilds the whole form. actionPerformed handles
 * the button commands and, after a save or delete, reinstalls any CommentsView that the view
 * manager finds for the source document.
 */
package de.norvovex.views.comments;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
	A view for comments on a project object.
	
	When created for a source document, it creates a new comment
	linked to that document, which is saved when the user saves it.
	
	For existing comments, it displays the comment and doesn't itself
	associate the comment with a document.
*/

public class CommentView
	implements
		ExtendedActionListener
{
	// ==========================================================
	//
	//	Private Members
	//
	// ==========================================================
	
	private
		String
			onInsert_actionEvent;
			
	/**
	 * source is the document the comment is attached to, and comment is the document being edited.
	 * In the second constructor source stays null if loading it fails, and install then shows an
	 * error caption instead of its name.
	 */
	private
		Document
			source,
			comment;
			
	/**
	 * The view's document is a separate form document, not the comment itself; edits reach the
	 * comment only on a save.
	 */
	private
		View
			view;
			
	private
		Application
			application;
			
	/**
	 * When this is non-null, install shows an editable Type field. A save sets it to null, so
	 * later rebuilds show the type only as a caption.
	 */
	private
		String
			typeCollection;
			
	public static final int
		NOTE_FIELDS = 10;
		
	/**
	 * 10 * 255 = 2550 characters, all that fits in the ten text fields; longer input is cut on
	 * save.
	 */
	public static final int
		MAX_NOTE_LENGTH = NOTE_FIELDS * 255;
		
		
	// ==========================================================
	//
	//	Constructors
	//
	// ==========================================================
	
	/**
		Creates a new comment document linked to the source document.
		The user can edit and save the comment.
		
		typeCollection: the collection for the type property. If this
			is null, no type property is shown. If not, it is shown with
			the specified collection.
		onInsert_actionEvent: the action event that is sent to the source
			document after saving.
	*/
	
	public CommentView( Document source, String onInsert_actionEvent, String typeCollection, String message )
	{
		this.onInsert_actionEvent = onInsert_actionEvent;
		this.source = source;
		// The application comes from source, so this constructor needs a non-null source.
		this.application = source.getApplication();
		
		this.typeCollection = typeCollection;
		
		// The new comment has state 0 until it is saved. Its link to the source is set now, so the
		// first save attaches it.
		comment = application.createDocument( "Comment" );
		comment.setValue( "Document", new DocumentLink( source ) );
		
		view = application.getViewManager().createView();
		
		try
		{
			// Empty placeholders declare the form fields that install later reads and sets.
			view.getDocument( true ).addValue( "Comment", new Value( "" ), false );
			view.getDocument( true ).addValue( "Title", new Value( "" ), false );
			
			// Only with a type collection does the form get a Type field; its Collection and
			// CaptionsCategory properties are set on the form's Type field.
			if( typeCollection != null )
			{
				view.getDocument( true ).addValue( "Type", new Value( "" ), false );
				view.getDocument( true ).setProperty( "Type", "Collection", new Value( typeCollection ) );
				view.getDocument( true ).setProperty( "Type", "CaptionsCategory", new Value( "Value.CommentType" ) );
			}
		}
		catch( Exception ex )
		{
			
		}
		
		view.setActionListener( this );
		
		// An optional message is shown in the view as an error before the form is built.
		if( message != null )
		{
			view.showError( message );
		}
		
		// The form is built before the view is shown, so the first display already has every
		// field.
		install();
		
		try
		{
			application.show( view );
		}
		catch( Exception ex )
		{

		}
	}


	/**
		Shows the comment of the given view.
	*/

	public CommentView( View v )
	{
		this.view = v;
		
		this.application = view.getApplication();
		// Unregisters this view from the comment's link, since its document is replaced below by a
		// form document.
		this.application.getViewManager().unregisterViewForDocument( view, view.getDocument().createDocumentLink() );
		
		view.setActionListener( this );
		
		// For a comment on a Ticket, an unsaved comment (state 0) is copied into a new
		// DocumentImpl and a saved one is loaded again by its link. For any other source, the
		// view's own document is used as the comment.
		if( view.getDocument().documentLinkValue( "Document" ).getType().equals( "Ticket" ) )
		{
			try
			{
				if( view.getDocument().getState() == 0 )
				{
					comment = new DocumentImpl( view.getDocument() );
				}
				else
				{
					comment = application.getDocument( view.getDocument().createDocumentLink() );
				}
			}
			catch( Exception ex )
			{
				application.log( ex );
			}
		}
		else
		{
			comment = view.getDocument();
		}
		
		DocumentLink
			sourceLink = comment.documentLinkValue( "Document" );
			
		// Access control is switched off on the link before the source document is loaded through
		// it.
		sourceLink.setAccessControl( false );
		
		try
		{
			source = application.getDocument( sourceLink );
		}
		catch( Exception ex )
		{
			application.log( ex );
		}
		
		// From here on, comment and the view's document are separate objects. typeCollection stays
		// null in this constructor, so an existing type appears only as a caption.
		view.setDocument( new DocumentImpl( application ) );
		
		try
		{
			view.getDocument( true ).addValue( "Comment", new Value( "" ), false );
			view.getDocument( true ).addValue( "Title", new Value( "" ), false );
		}
		catch( Exception ex )
		{
			
		}
		
		install();
	}
	
	// ==========================================================
	//
	//	Public Methods
	//
	// ==========================================================
	
	/**
		Installs the view with the comment.
	*/
	
	public void
		install()
	{
		// Everything is cleared first, so install can run again after each save without
		// duplicating components.
		view.clear();
		
		view.setProperty( "Caption", new Value( comment.getDisplayName() ) );
		
		String
			commentString = "";
			
		// Joins Text1, Text2 and so on up to the first null field; later fields are not read.
		// Example: Text1 has 255 characters, Text2 "abc" and Text3 is null, giving a 258-character
		// string.
		for( int i = 1; i <= NOTE_FIELDS; i++ )
		{
			String
				commentField = "Text"+ i;
				
			if( comment.stringValue( commentField ) == null )
			{
				break;
			}
			else
			{
				commentString += comment.stringValue( commentField );
			}
		}
		
		view.getDocument().setValue( "Comment", commentString );
		view.getDocument().setValue( "Title",
			comment.stringValue( "Title" ) == null
				?
					""
				:
					comment.stringValue( "Title" ) );
		
		// Row 0 holds the button table; the form rows start at 2.
		int
			row = 2;
			
		view.addTable( "ButtonTable", new Geometry( 20, 1, 0, 0 ), null )
			.setBackgroundColor( application.getSystemProperty( "Shaded2" ) );
			
		// x is the next free column in the button table and is advanced after each button or
		// spacer.
		int
			x = 0;	
		
		view
			.addButton( new Geometry( 1, 1, x++, 0 ), null, "save_b1_lightgray_22.gif", "Save", "actionEvent:Save", "ButtonTable" )
			.setBackgroundColor( application.getSystemProperty( "Shaded2" ) );
		
		view
			.addSpace( new Geometry( 1, 1, x++, 0 ), null )
			.setBackgroundColor( application.getSystemProperty( "Shaded2" ) );
		
		// A Delete button is added only for a comment already saved (state not 0).
		if( comment.getState() != 0 )
		{
			view
				.addButton( new Geometry( 1, 1, x++, 0 ), null, "delete_b1_lightgray_22.gif", "Delete", "actionEvent:Delete", "ButtonTable" )
				.setBackgroundColor( application.getSystemProperty( "Shaded2" ) );
			
			view
				.addSpace( new Geometry( 1, 1, x++, 0 ), null )
				.setBackgroundColor( application.getSystemProperty( "Shaded2" ) );
		}	
		
		view
			.addButton( new Geometry( 1, 1, x++, 0 ), application.getCaption( "CommentView", "SaveAndClose" ), null, "SaveAndClose", "actionEvent:SaveAndClose", "ButtonTable" )
			.setBackgroundColor( application.getSystemProperty( "Shaded2" ) );
		
		view
			.addSpace( new Geometry( 1, 1, x++, 0 ), null )
			.setBackgroundColor( application.getSystemProperty( "Shaded2" ) );
		
		// The editable Type field uses the same component kind (3) as Title and Comment. Without a
		// collection, an existing type is shown with kind 1 like the labels, its caption looked up
		// in the comment's CaptionsCategory property for Type.
		if( typeCollection != null )
		{
			view.getDocument().setValue( "Type", comment.stringValue( "Type" ) );
			view.createViewComponent( (byte) 1, "Type_Label", 0, row, 1, 1 ).setCaption( application.getCaption( "CommentView", "Type" ) );
		
			view.createViewComponent( (byte) 3, "Type", 2, row, 1, 1 );
			row++;
		}
		else if( comment.stringValue( "Type" ) != null )
		{
			view.createViewComponent( (byte) 1, "Type_Label", 0, row, 1, 1 ).setCaption( application.getCaption( "CommentView", "Type" ) );

			view.createViewComponent( (byte) 1, "Type", 2, row, 1, 1 ).setCaption(
				application.getCaption(
					comment.getProperty( "Type", "CaptionsCategory" ).stringValue(),
					comment.stringValue( "Type" ) ) );
			row++;
		}
				
		// The hint spans rows row and row+1, and the next row is left empty. Example: with a Type
		// row, row is 3, the hint fills rows 3 and 4, and Title goes to row 6.
		view.addLabel(
			new Geometry( 20, 2, 0, row++ ),
			new LocalizedString( "CommentView", "Please write your comment below. Maximum characters allowed: $0", MAX_NOTE_LENGTH + "" ).toString( application ), null )
				.setBackgroundColor( application.getSystemProperty( "Shaded1" ) );
		row++;
			
		row++;
		
		view.createViewComponent( (byte) 1, "Title_Label", 0, row, 1, 1 ).setCaption( application.getCaption( "CommentView", "Title" ) );
		
		view.createViewComponent( (byte) 3, "Title", 2, row, 1, 1 );
		row++;

		view.createViewComponent( (byte) 1, "Document_Label", 0, row, 1, 1 ).setCaption( application.getCaption( "CommentView", "Document" ) );
		
		view.createViewComponent( (byte) 1, "Document", 2, row, 1, 1 ).setCaption(
			source == null
				?
					application.getCaption( "Error", "Could not load Document" )
				:
					source.getDisplayName() );
		row++;
		
		ViewComponent
			component = view.createViewComponent( (byte) 3, "Comment", 0, row, 3, 1 );
			
		component.setTextColumns( 100 );
		component.setTextRows( 30 );

		row++;		
		
		view.redisplay();
	}
	
	// ==========================================================
	//
	//	Methods From ActionListener
	//
	// ==========================================================
	
	public void
		actionPerformed( ActionEvent e )
			throws
				Exception
	{
		// startsWith matches both "Save" and "SaveAndClose", so both save; SaveAndClose is also
		// closed at the end.
		if( e.getActionCommand().startsWith( "Save" ) )
		{
			// Only a form built with a type collection has a Type value, and then a type must be
			// chosen before anything is saved.
			if( view.getDocument().hasValue( "Type" ) )
			{
				if( view.getDocument().stringValue( "Type" ) == null )
				{
					( (View) e.getSource() ).showDialog( new ViewDialog( (byte) 2, application.getCaption( "Please select type" ), null ) );
					return;
				}
				
				comment.setValue( "Type", view.getDocument().stringValue( "Type" ) );
				// Clearing the collection makes the install after the save show the chosen type as
				// a caption.
				typeCollection = null; // make type readonly
			}
			
			String
				commentString = view.getDocument().stringValue( "Comment" );
				
			// A null Comment field counts as empty text, which is allowed only as
			// emptyCommentAllowed decides for the comment's type.
			if( commentString == null )
			{
				if( ! emptyCommentAllowed( comment.stringValue( "Type" ) ) )
				{
					( (View) e.getSource() ).showDialog( new ViewDialog( (byte) 2, application.getCaption( "Leere Kommentare k\u00f6nnen nicht gespeichert werden" ), null ) );
					return;
				}
				
				commentString = "";
			}
			
			if( commentString.length() > MAX_NOTE_LENGTH )
			{
				commentString = commentString.substring( 0, MAX_NOTE_LENGTH );
			}
			
			// split the comment into fields of 255 characters each
			for( int i = 0; i < NOTE_FIELDS; i++ )
			{
				// Every one of the ten fields is written, and empty strings clear leftovers of a
				// longer earlier text. Example: 600 characters give Text1 = 0–254, Text2 =
				// 255–509, Text3 = 510–599 (90 characters), and Text4 to Text10 = "".
				if( commentString.length() > i * 255 )
				{
					String
						commentPart = commentString.substring( i*255 );
					
					if( commentPart.length() > 255 )
					{
						commentPart = commentPart.substring( 0, 255 );
					}
					
					comment.setValue( "Text" + ( i + 1 ), commentPart );
				}
				else
				{
					comment.setValue( "Text" + ( i + 1 ), "" );
				}
			}
				
			comment.setValue( "Title", view.getDocument().stringValue( "Title" ) );
			
			// A new comment gets its CreationDate; a saved one instead records the current user
			// from the "Projectile" application data and the time of change.
			if( comment.getState() == 0 )
			{
				comment.setValue( "CreationDate", Server.getServer().now() );
			}
			else
			{
				Projectile
					projectile = (Projectile) application.getData( "Projectile" );
					
				comment.setValue( "LastChangedBy", new DocumentLink( projectile.getUser() ) );
				comment.setValue( "LastChangedDate", Server.getServer().now() );
			}
			
			comment.save( false );
			
			// The source receives "actionEvent:" + onInsert_actionEvent + "_" + the form's Type.
			// Example: "Added" and type "X" give "actionEvent:Added_X". The second constructor
			// leaves onInsert_actionEvent null, so only views from the first one send it.
			if( onInsert_actionEvent != null )
			{
				application.performDocumentAction( source, "actionEvent:" + onInsert_actionEvent + "_" + view.getDocument().stringValue( "Type" ) );
			}
			
			// Rebuilding after the save adds Delete now that the comment is stored.
			install();
			
			View
				sourceView = application.getViewManager().getViewForDocument( new DocumentLink( source ) );
				
			if(
				sourceView != null && sourceView.getActionListener() != null
				&&
				sourceView.getActionListener() instanceof CommentsView
			)
			{
				( (CommentsView) sourceView.getActionListener() ).install();
			}
		}
		else if( e.getActionCommand().equals( "Cancel" ) )
		{
			application.close( view );
		}
		else if( e.getActionCommand().equals( "Delete" ) )
		{
			// The answers come back as the commands Delete_Yes and Delete_No; Delete_No has no
			// branch, so it leaves everything unchanged.
			String[] options = new String[2];
			options[0] = "actionEvent:Delete_Yes";
			options[1] = "actionEvent:Delete_No";
			view.showDialog(
				new ViewDialog(
					(byte) 4,
					application.getCaption( "Question", "REALLY_DELETE" ), 
					null,
					options,
					ViewDialog.yesNoCaptions( application ) ) );
		}
		else if( e.getActionCommand().equals( "Delete_Yes" ) )
		{
			// The comment is deleted first, so the reinstalled comment list no longer shows it.
			comment.delete( true, true );
			
			View
				sourceView = application.getViewManager().getViewForDocument( new DocumentLink( source ) );
			
			if( sourceView != null && sourceView.getActionListener() != null
				&& sourceView.getActionListener() instanceof CommentsView )
			{
				( (CommentsView) sourceView.getActionListener() ).install();
			}
			
			application.close( view );
		}

		// This is a separate if, not part of the chain: it runs after the save branch, but a save
		// that returned early for a missing type or empty text leaves the view open.
		if( e.getActionCommand().equals( "SaveAndClose" ) )
		{
			application.close( view );
		}
	}
	
	// ==========================================================
	//
	//	Private Methods
	//
	// ==========================================================
	
	private boolean
		emptyCommentAllowed( String type )
	{
		// No type means an empty comment is refused; on a Ticket source, types "03", "05" and "06"
		// are refused too; everything else is allowed.
		if( type == null )
		{
			return false;
		}
		
		if( source.getType().equals( "Ticket" ) )
		{
			if( type.equals( "03" ) )
			{
				return false;
			}
			if( type.equals( "05" ) )
			{
				return false;
			}
			if( type.equals( "06" ) )
			{
				return false;
			}
		}
		return true;
	}
}
