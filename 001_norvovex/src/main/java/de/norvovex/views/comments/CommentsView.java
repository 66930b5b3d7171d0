/*
 * Adds a comment list to an existing document view by taking over its action listener, forwarding
 * each event except ReloadComments to the previous listener, then rebuilding the whole view.
 * install() reinstalls the view from its design document. If the document is saved and the design
 * has a "Comments" tab, it fills that tab's "Grid" with two buttons and one block per comment,
 * then reselects the tab that was open before. Comments are the Comment documents whose Document
 * field links to the viewed one; each block shows info rows on the left and the escaped text with
 * a bold title on the right.
 */
package de.norvovex.views.comments;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.View;

import de.norvovex.project.Customer;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
	Places the comments inside the tabbed pane of the given view.
	You can call install() after you changed something inside the
	design document.
*/

public class CommentsView
	implements
		ExtendedActionListener
{
	// ==========================================================
	//
	//	Private Members
	//
	// ==========================================================
	
	private
		Application
			application;
			
	private
		Projectile
			projectile;
			
	private
		View
			view;
			
	/**
	 * The listener the view had before this one, to which events are forwarded; it may be null.
	 */
	private
		ExtendedActionListener
			actionListener;
	
	public static final String
		TAB = "Comments";
		
		
	// ==========================================================
	//
	//	Constructors
	//
	// ==========================================================
	
	public CommentsView( Application application, View view )
		throws
			ApplicationException
	{
		this.application = application;
		this.view = view;
		
		this.projectile = (Projectile) application.getData( "Projectile" );
		
		// The view's existing listener is kept before this object replaces it, so events can still
		// reach it.
		view.findActionListener();
		
		actionListener = view.getActionListener();
				
		view.setActionListener( this );
		
		install();
	}
	
	// ==========================================================
	//
	//	Protected Methods
	//
	// ==========================================================
	
	protected void
		install()
		throws
			ApplicationException
	{
		// The selected tab is remembered because clear and install rebuild the tabs; it is
		// selected again below.
		int
			currentTab = 0;
			
		if( view.getTabs() != null )
		{
			currentTab = view.getTabs().getSelectedTabNumber();
		}
		
		view.clear();
		
		Document
			document = view.getDocument();
		
		// The design document gets the document's type as its Name and an OnInit action event,
		// which then reaches actionPerformed like any other command.
		view.getDesignDocument().setValue( "ComponentSpacing", 0 );
		view.getDesignDocument().setValue( "Name", document.getType() );
		view.getDesignDocument().setValue( "OnInit", "actionEvent:OnInit" );
		
		view.install( (byte) 0, true );
		
		// commentTab stays -1 when no tab is named "Comments".
		int
			commentTab = -1;
			
		for( int i = 0; i < view.getTabs().getTabCount(); i++ )
		{
			if( view.getTabs().getTab( i ).equals( TAB ) )
			{
				commentTab = i;
				break;
			}
		}
		
		// Comments are listed only for a saved document (state not 0) whose design has the
		// comments tab, selected while its grid is filled.
		if( document.getState() != 0 )
		{
			if( commentTab != -1 )
			{
				// Current document is saved, so display its comments.
					
				view.getTabs().select( commentTab );
				installComments();
			}
		}
		
		view.getTabs().select( currentTab );
		
		// Only Ticket and ReleaseHead documents with both Customer and Contact fields get their
		// contacts loaded.
		if(
			( document.getType().equals( "Ticket" ) || document.getType().equals( "ReleaseHead" ) )
			&& document.hasValue( "Customer" )
			&& document.hasValue( "Contact" )
		)
		{
			Customer.loadContacts( view );
		}
		
		view.redisplay();
	}
	
	// ==========================================================
	//
	//	Private Methods
	//
	// ==========================================================
	
	private void
		installComments()
	{
		Document
			document = view.getDocument();
		
		boolean
			shaded = false;
			
		// Consecutive comments alternate between the two shades; plain white 0x00ffffff marks the
		// separator rows.
		Value
			shaded1 = application.getSystemProperty( "Shaded1" ),
			shaded2 = application.getSystemProperty( "Shaded2" ),
			white = new Value( 0x00ffffff );
		
		Query
			q = new Query();
			
		q.setType( "Comment" );
		q.setAccessControl( false );
		q.add( Query.exp( "Document", "=", new Value( new DocumentLink( document ) ) ) );
		q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			
		Sorting
			sorting = new Sorting( application );
			
		// Sorted by CreationDate with Id as the second key, both passed false.
		sorting.sort( "CreationDate", false );
		sorting.sort( "Id", false );
		
		q.setSorting( sorting );
		
		int
			row = 0;
			
		view.get( "Grid" ).setComponentSpacing( 0 );
		
		// Add Comment runs a script rather than an action event: it creates a Comment whose
		// CreatedBy and Document fields hold this user's and this document's links as strings,
		// then shows it.
		String
			actionScript =
				"commentDocument = application.createDocument( \"Comment\" );"
				+ "commentDocument.setValue( \"CreatedBy\", \""
					+ new DocumentLink( projectile.getUser() ).toString() + "\" );"
				+ "commentDocument.setValue( \"Document\", \""
					+ new DocumentLink( document ).toString() + "\" );"
				+ "application.show( commentDocument );";
		
		view.addButton(
			new Geometry( 1, 1, 0, row ), application.getCaption( "CommentsView", "Add Comment" ), null, null, actionScript, "Grid" );
		
		view.addButton(
			new Geometry( 1, 1, 1, row ), application.getCaption( "CommentsView", "Reload Comments" ), null, null, "actionEvent:ReloadComments", "Grid" );
		
		row++;

		view.addSpace( new Geometry( 2, 1, 0, row ), "Grid" ).setBackgroundColor( white );
		row++;
		
		CollectionDocument
			comments = application.perform( q );
			
		// Each comment occupies rows rowStart to rowEnd-1 in column 0, and its text label spans
		// the same rows in column 1. Example: a typed comment without a change date and with edit
		// access fills 4 rows, is followed by a white separator, and the next comment starts 5
		// rows further down.
		for( int i = 0; i < comments.getDocumentCount(); i++ )
		{
			// The first comment gets Shaded1, the second Shaded2, and so on, matching the shade
			// addInfoRow picks from the same flag.
			shaded = ! shaded;
			Value
				bgColor = shaded2;
						
			if( shaded )
			{
				bgColor = shaded1;
			}
			
			int
				rowStart = row;
				
			Document
				comment = comments.getDocument( i );
				
			if( comment.stringValue( "Type" ) != null )
			{
				addInfoRow( row, "Type", shaded, comment );
			}
			else
			{
				view.addSpace( new Geometry( 1, 1, 0, row ), "Grid" ).setBackgroundColor( bgColor );
			}
			row++;
			
			addInfoRow( row, "CreatedBy", shaded, comment );
			row++;
			
			addInfoRow( row, "CreationDate", shaded, comment );
			row++;
			
			if( ! comment.getValue( "LastChangedDate" ).isNull() )
			{
				addInfoRow( row, "LastChangedBy", shaded, comment );
				row++;
				
				addInfoRow( row, "LastChangedDate", shaded, comment );
				row++;	
			}
			
			// Only comments whose access level is above 2 get an Edit button, which opens the
			// comment through its link.
			if( comment.getAccess() > 2 )
			{
				view.addButton(
					new Geometry( 1, 1, 0, row++ ),
					null,
					"editmode_b1_lightgray_22.gif",
					application.getCaption( "CommentsView", "Edit" ),					
					new StringBuffer()
					.append( "application.showDocument( application.getDocument( factory.newDocumentLink( \"" )
					.append( new DocumentLink( comment ).toString() )
					.append( "\" ) ) );" )
					.toString(),
					"Grid" )
					.setBackgroundColor( bgColor );
			}
			
			int
				rowEnd = row;
			
			String
				msg = "";
				
			// Unlike CommentView.install, null fields are skipped here rather than ending the
			// join.
			for( int commentPart = 1; commentPart <= CommentView.NOTE_FIELDS; commentPart++ )
			{
				if( comment.stringValue( "Text" + commentPart ) != null )
				{
					msg += comment.stringValue( "Text" + commentPart );
				}
			}
			
			// The text is escaped before the <b> title markup is added, so only those tags act as
			// markup.
			msg = escapeHtml( msg );
			
			if( comment.stringValue( "Title" ) != null )
			{
				msg = "<b>" + escapeHtml( comment.stringValue( "Title" ) ) + "</b><br>" + msg;
			}
			
			view.addLabel( new Geometry( 1, rowEnd - rowStart, 1, rowStart ), msg, "Grid" ).setBackgroundColor( bgColor );
			view.addSpace( new Geometry( 2, 1, 0, row), "Grid" ).setBackgroundColor( white );
			row++;
		}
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
		// Each command except ReloadComments first goes to the previous listener; every command,
		// including the ones it handled, then rebuilds the view.
		if( ! e.getActionCommand().equals( "ReloadComments" ) )
		{
			if( actionListener != null )
			{
				actionListener.actionPerformed( e );
			}
		}
		
		install();
	}
	
	/**
		Escapes the markup characters of the text (not null), so only the
		tags added here act as markup.
	*/
	private static String
		escapeHtml( String text )
	{
		StringBuffer
			sb = new StringBuffer( text.length() );
			
		for( int i = 0; i < text.length(); i++ )
		{
			char
				c = text.charAt( i );
				
			// Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
			switch( c )
			{
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c );
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * The label text depends on the value: type 8 is read as a document link and shown by its
	 * caption, and type 5 as a date-time string. Other values are looked up in a CaptionsCategory
	 * property if present, else shown as stored; a null value leaves the label empty.
	 */
	private void
		addInfoRow( int row, String field, boolean shaded, Document comment )
	{
		Value
			shade = null;
			
		if( shaded )
		{
			shade = application.getSystemProperty( "Shaded1" );
		}
		else
		{
			shade = application.getSystemProperty( "Shaded2" );
		}
		
		String
			caption = "";
			
		if( ! comment.getValue( field ).isNull() )
		{
			if( comment.getValue( field ).getType() == 8 )
			{
				caption = application.getCaption( comment.documentLinkValue( field ), false );
			}
			else if( comment.getValue( field ).getType() == 5 )
			{
				caption = comment.dateTimeValue( field ).getDateTimeString();
			}
			else if( comment.getProperty( field, "CaptionsCategory" ) != null )
			{
				caption = application.getCaption(
					comment.getProperty( field, "CaptionsCategory" ).stringValue(),
					comment.stringValue( field ) );
			}
			else
			{
				caption = comment.stringValue( field );
			}
		}
		
		view.addLabel( new Geometry( 1, 1, 0, row ), caption, "Grid" ).setBackgroundColor( shade );
	}
	
}
