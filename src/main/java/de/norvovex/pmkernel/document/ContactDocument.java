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
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Contact;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;

import java.awt.Color;

/**
 * A contact person, backed by a "Contact" document.
 */
public class ContactDocument implements Contact, DocumentBasedEntity {


	// the document itself
	private Document document;

	// the application it belongs to
	private Application application;

	// the datastore it belongs to
	private Datastore datastore;

	private EntityAddress entityAddress;



	public ContactDocument( Document document ) {
		this.document = document;
		application = document.getApplication();
		datastore = document.getDatastore();
	}


	public EntityType getEntityType() {
		return EntityType.CONTACT;
	}



	/**
	 * Created on the first request; later calls return the same instance.
	 */
	public EntityAddress getEntityAddress() {
		if( entityAddress == null ) {
			entityAddress = new EntityAddress( this );
		}
		return entityAddress;
	}



	public int hashCode() {
		return getEntityAddress().hashCode();
	}



	public boolean equals( Object obj ) {
		return obj instanceof Entity
			&& getEntityAddress().equals( ( (Entity) obj ).getEntityAddress() );
	}



	public String toString() {
		return getCaption( true );
	}



	// returns the id
	public String getId() {
		// The id is the document's "Contact" field.
		return document.stringValue( "Contact" );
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
		DocumentLink link = new DocumentLink( ".", datastore.getName(), "Contact",
			Value.create( id ) );
		// A missing or refused document returns null instead of throwing.
		link.setAccessControl( false );
		try {
			Document document = application.getDocument( link );
			return new ContactDocument( document );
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
			document.getApplication().log( ex );
			throw ex;
		}
	}


	public void reload() throws DatastoreException {
		document.reload();
	}



	/**
	 * Performs domain logic validation.
	 */
	public DocumentValidity checkValid() {
		// No domain rules are checked; callers get null rather than a validity object.
		return null;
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
