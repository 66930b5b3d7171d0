/*
 * Maps a holiday entity onto a platform Document, so most getters and setters read and write named
 * document fields directly. The begin and end dates are also cached in the inherited model fields.
 * The begin date is read from the document whenever its cached value is null, and the end date
 * once per load, tracked by a flag. Reload clears both caches so the next read goes back to the
 * document. Lookup by id goes through the application, while saving, deletion, state and figure
 * recalculation go to the document.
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

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.model.HolidayModel;

import java.awt.Color;
import java.util.Date;

public class HolidayDocument extends HolidayModel implements DocumentBasedEntity {


	// the document itself
	private Document document;

	// the application it belongs to
	private Application application;

	// the datastore it belongs to
	private Datastore datastore;



	/**
	 * creates a holiday for the given datastore, without a document
	 *
	 */
	public HolidayDocument( Datastore datastore ) {
		// This constructor leaves document null, so it suits find, and the field accessors, save
		// and remove need an instance built from a document.
		this.datastore = datastore;
		application = datastore.getApplication();
	}


	public HolidayDocument( Document document ) {
		this.document = document;
		application = document.getApplication();
		datastore = document.getDatastore();
	}



	public Date getDateBegin() {
		// A null cache triggers a document read, so if the stored begin date is empty the document
		// is queried again on every call.
		if ( super.getDateBegin() == null ) {
			super.setDateBegin( document.getValue( "DateBegin" ).javaDateValue() );
		}
		return super.getDateBegin();
	}



	public void setDateBegin( Date dateBegin ) {
		// The document is written before the cache, keeping both in step.
		document.setValue( "DateBegin", new DateTime( dateBegin ) );
		super.setDateBegin( dateBegin );
	}



	public String getFiliale() {
		return document.stringValue( "Filiale" );
	}



	public void setFiliale( String filiale ) {
		document.setValue( "Filiale", filiale );
	}

	public String getDescription() {
		return document.stringValue( "Description" );
	}

	public void setDescription( String description ) {
		document.setValue( "Description", description );
	}

	/**
	 * A separate flag is needed because a null end date could not otherwise be told apart from one
	 * not yet loaded; with it, an empty stored end date is read only once.
	 */
	private boolean dateEndLoaded = false;


	public Date getDateEnd() {
		if ( ! dateEndLoaded) {
			super.setDateEnd( document.getValue( "DateEnd" ).javaDateValue() );
			dateEndLoaded = true;
		}
		return super.getDateEnd();
	}



	public void setDateEnd( Date dateEnd ) {
		document.setValue( "DateEnd", new DateTime( dateEnd ) );
		super.setDateEnd( dateEnd );
	}



	public boolean getHalfDay() {
		return document.booleanValue( "HalfDay" );
	}



	public void setHalfDay( boolean halfDay ) {
		document.setValue( "HalfDay", halfDay );
	}



	public String getNote() {
		return document.stringValue( "Note" );
	}



	public void setNote( String note ) {
		document.setValue( "Note", note );
	}



	// returns the id
	public String getId() {
		// The id comes from the field named Holiday, which is the same key find uses in its link.
		return document.stringValue( "Holiday" );
	}



	/**
	 * returns the caption of the document
	 */
	public String getCaption( boolean includeType ) {
		return document.getDisplayName( includeType );
	}



	/**
	 *
	 * loads the document with the given id
	 */
	public Entity find( String id ) {
		// The link names the Holiday type in this datastore, keyed by the given id, with access
		// control switched off on it; a denied access or a missing document yields null instead of
		// an exception.
		DocumentLink link = new DocumentLink( ".", datastore.getName(), "Holiday",
			Value.create( id ) );
		link.setAccessControl( false );
		try {
			Document document = application.getDocument( link );
			return new HolidayDocument( document );
		} catch( AccessException ex ) {
			return null;
		} catch( DataNotFoundException ex ) {
			return null;
		}
	}

	
	public Document getDocument() {
		return document;
	}




	public void save() throws ApplicationException, DatastoreException {
		document.save( true, false );
	}




	public void remove() throws ApplicationException, DatastoreException {
		try {
			document.delete( true, true, ArchiveManagerContainer.DEFAULT );
		} catch( AccessException ex ) {
			// The access failure is logged through the application before it is rethrown to the
			// caller.
			document.getApplication().log( ex );
			throw ex;
		}		
	}

	
	public void reload() throws DatastoreException {
		document.reload();
		// Clearing both cached dates and the flag makes the next date getters read the reloaded
		// document values.
		super.setDateBegin( null );
		super.setDateEnd( null );
		dateEndLoaded = false;
	}



	public LocalizedString getStateValue() {
		return document.getStateValue();
	}



	public Color getStateColor() {
		return document.getStateColor();
	}



	public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated ) {
		return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
	}
	
	
	
	



}
