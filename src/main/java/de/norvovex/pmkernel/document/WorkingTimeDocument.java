/*
 * Maps a working time entry onto a platform Document: plain properties read and write named fields
 * directly. The employee is stored as a document link in the "Employee" field and also cached
 * through the model superclass. loadEmployee resolves that link into the cache, and reload clears
 * the cache after re-reading the document. remove deletes the document, switching datastore
 * actions off for preliminary or scheduled presence types and back on afterward even if deletion
 * throws. The Datastore constructor leaves the document null, so that instance serves only for
 * find.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.WorkingTimeModel;

import java.awt.Color;
import java.util.Date;

public class WorkingTimeDocument extends WorkingTimeModel implements DocumentBasedEntity {


	/**
	 * Null for instances built from a Datastore; every accessor dereferences it.
	 */
	private Document document;
	private Application application;
	private Datastore datastore;


	public WorkingTimeDocument( Datastore datastore ) {
		this.datastore = datastore;
		application = datastore.getApplication();
	}


	public WorkingTimeDocument( Document document ) {
		this.document = document;
		application = document.getApplication();
		datastore = document.getDatastore();
	}



	/*
	 * WorkingTime (Entity)
	 */



	@Override 
	public void setEmployee( Employee entity ) {
		// The superclass cache is updated before the document field. A non-null argument must be
		// an EmployeeDocument, since any other Employee implementation fails the cast with
		// ClassCastException after the cache was already changed.
		super.setEmployee( entity );
		if( entity == null ) {
			// A null employee is stored as a Value constructed from the byte constant 8, not as a
			// Java null.
			document.setValue( "Employee", new Value( (byte)8 ) );
		} else {
			document.setValue( "Employee", ((EmployeeDocument)entity).getDocument().createDocumentLink() );
		}
	}



	/**
	 * 	Loads the Employee for the working time.
	 */
	@Override protected void loadEmployee() {
		try {
			// A broken link is logged and not rethrown, leaving the cached employee as it was,
			// which is null right after reload.
			super.setEmployee( (Employee)DocumentEntityFactory.load( document, "Employee" ) );
		} catch( BrokenLinkException ex ) {
			application.log( ex );
		}
	}






	@Override
	public Date getDate() {
		return document.dateTimeValue( "Date" ).getTime();
	}



	@Override 
	public void setDate( Date date ) {
		document.setValue( "Date", new DateTime( date ) );
	}






	@Override 
	public String getPresence() {
		return document.stringValue( "Presence" );
	}



	@Override 
	public void setPresence( String presence ) {
		document.setValue( "Presence", presence );
	}



	@Override 
	public void setAppliedForRemoval( final boolean apply ) {
		// ApplyForRemoval is optional in the document: when the field is absent this setter does
		// nothing and the getter below returns false.
		if( document.hasValue( "ApplyForRemoval" ) ) {
			document.setValue( "ApplyForRemoval", apply );
		}
	}

	@Override 
	public boolean getAppliedForRemoval() {
		if( document.hasValue( "ApplyForRemoval" ) ) {
			return document.booleanValue( "ApplyForRemoval" );
		} else {
			return false;
		}
	}




	@Override
	public double getDuration() {
		return document.doubleValue( "Duration" );
	}



	@Override 
	public void setDuration( double duration ) {
		document.setValue( "Duration", duration );
	}




	@Override
	public String getTimes() {
		return document.stringValue( "Times" );
	}




	@Override 
	public void setTimes( String times ) {
		document.setValue( "Times", times );
	}




	@Override
	public WorkingTimeMode getMode() {
		// Mode is stored as an int and converted with WorkingTimeMode.forInt and toInt, so both
		// directions rely on the same mapping.
		return WorkingTimeMode.forInt( document.intValue( "Mode" ) );
	}



	@Override
	public void setMode( WorkingTimeMode mode ) {
		document.setValue( "Mode", WorkingTimeMode.toInt( mode ) );
	}




	/*
	 * Convenience
	 */


	@Override
	public String getId() {
		return document.stringValue( "WorkingTime" );
	}




	@Override public String getCaption( boolean includeTypeCaption ) {
		return document.getDisplayName( includeTypeCaption );
	}


	public Entity find( String id ) {
		DocumentLink link = new DocumentLink( 
			".",
			datastore.getName(),
			"WorkingTime",
			Value.create( id ) );
		link.setAccessControl( false );

		try {
			Document document = application.getDocument( link );
			return new WorkingTimeDocument( document );
		} catch( AccessException ex ) {
			return null;
		} catch( DataNotFoundException ex ) {
			return null;
		}
	}



	/*
	 * DocumentBasedEntity
	 */


	public Document getDocument() {
		return document;
	}


	public void save() throws ApplicationException, DatastoreException {
		document.save( true, false );
	}


	public void remove() 
	throws 
	ApplicationException, 
	DatastoreException 
	{
		try {
			// preliminary or scheduled entries are deleted with datastore actions switched off
			boolean deactivateActions = false;
			// An unknown presence name makes forName throw ClassNotFoundException, which is
			// ignored, so such entries are deleted with actions left on.
			try {
				WorkingTimeType presence = WorkingTimeType.forName( getPresence() );
				if( presence.isPreliminary() || presence.isScheduled() ) {
					deactivateActions = true;
				}
			} catch( ClassNotFoundException ex ) {
				// ignore
			}
			if( deactivateActions ) {
				document.getDatastore().activateActions( false );
			}
			// The finally block switches actions back on even when delete throws, so a failed
			// delete does not leave the datastore with actions disabled.
			try {
				document.delete( 
					true, true, ArchiveManagerContainer.DEFAULT );
			} finally {
				if( deactivateActions ) {
					document.getDatastore().activateActions( true );
				}
			}
		} catch( AccessException ex ) {
			// Access refusal is logged and swallowed, so the caller gets a normal return without a
			// deletion.
			document.getApplication().log( ex );
		}
	}



	public void reload() throws DatastoreException {
		document.reload();
		// Drops the employee cached from the old field values so it no longer disagrees with the
		// reloaded "Employee" link.
		super.setEmployee( null );
	}


	public LocalizedString getStateValue() {
		return document.getStateValue();
	}


	public Color getStateColor() {
		return document.getStateColor();
	}


	public boolean recalculateFigures( 
		FigureAgeDefinition age, 
		boolean onlyVisible, 
		boolean recalculateOutdated )
	{
		return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
	}

}
