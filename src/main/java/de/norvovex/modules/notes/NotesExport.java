package de.norvovex.modules.notes;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Export to Lotus Notes: changes of contacts and of presences (working times) are collected as
 * events, and the Notes export plug-in appends them to CSV files that Notes reads. An event line
 * is ';'-separated and starts with its code: 0 update, 1 insert (or new entry), 2 delete (or
 * entry to remove).
 */
public class NotesExport {

	private static final List contactEvents = new ArrayList();
	private static final List workingTimeEvents = new ArrayList();

	/**
	 * A contact event: code;contact key;first name;name;title;customer;phone;fax;email. The
	 * customer is empty for deletes.
	 */
	public static void appendContactEvents( int event, Document contact, Document customer ) {
		String line = event + ";" + csv( new DocumentLink( contact ).getKeyString() )
			+ ";" + csv( contact.stringValue( "ContactFirstName" ) )
			+ ";" + csv( contact.stringValue( "ContactName" ) )
			+ ";" + csv( contact.stringValue( "Title" ) )
			+ ";" + csv( customer == null ? null : customer.getDisplayName( false ) )
			+ ";" + csv( contact.stringValue( "PhoneNumber" ) )
			+ ";" + csv( contact.stringValue( "FaxNumber" ) )
			+ ";" + csv( contact.stringValue( "Email" ) );
		synchronized( contactEvents ) {
			contactEvents.add( line );
		}
	}

	/**
	 * A presence event of the Notes user: code;notes user;date (dd.MM.yyyy);duration;presence.
	 */
	public static void appendWorkingTimeEvents( int event, String notesUser, Document workingTime, Application application ) {
		String date = workingTime.getValue( "Date" ) == null || workingTime.getValue( "Date" ).isNull()
			? null : new SimpleDateFormat( "dd.MM.yyyy" ).format( workingTime.dateValue( "Date" ).getTime() );
		String line = event + ";" + csv( notesUser )
			+ ";" + csv( date )
			+ ";" + workingTime.doubleValue( "Duration" )
			+ ";" + csv( workingTime.stringValue( "Presence" ) );
		synchronized( workingTimeEvents ) {
			workingTimeEvents.add( line );
		}
	}

	/**
	 * Appends the collected events to the file, contact events if contacts is true, else the
	 * presence events, and forgets them.
	 */
	public static void appendFile( boolean contacts, String filename ) throws IOException {
		List events = contacts ? contactEvents : workingTimeEvents;
		synchronized( events ) {
			PrintWriter out = new PrintWriter( new FileWriter( filename, true ) );
			try {
				for( int i = 0; i < events.size(); i++ ) {
					out.println( events.get( i ) );
				}
				if( out.checkError() ) {
					throw new IOException( "Could not write " + filename );
				}
			} finally {
				out.close();
			}
			events.clear();
		}
	}

	/** A text cell: quoted, inner quotes doubled, line breaks as spaces; null is empty. */
	private static String csv( String value ) {
		if( value == null ) {
			return "";
		}
		return "\"" + value.replace( "\"", "\"\"" ).replace( '\r', ' ' ).replace( '\n', ' ' ) + "\"";
	}

}
