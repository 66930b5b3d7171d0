package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.model.PortfolioModel;

import java.awt.Color;

/**
 * A portfolio: a group of projects, backed by a "Portfolio" document.
 */
public class PortfolioDocument extends PortfolioModel implements DocumentBasedEntity {


	// the document itself
	private Document document;

	// the application it belongs to
	private Application application;

	// the datastore it belongs to
	private Datastore datastore;



	public PortfolioDocument( Document document ) {
		this.document = document;
		application = document.getApplication();
		datastore = document.getDatastore();
	}


	/**
	 * The projects assigned to this portfolio through their "Portfolio" link field.
	 */
	protected void loadProjects() {
		EntityListImpl<Entity> projects = new EntityListImpl<Entity>();
		Query query = Query.create( false, "Project" );
		query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		query.add( Query.exp( "Portfolio", "=", Value.create( document.createDocumentLink() ) ) );
		CollectionDocument documents = application.performQuery( query );
		for( int i = 0; i < documents.getDocumentCount(); i++ ) {
			projects.add( DocumentEntityFactory.create( documents.getDocument( i ) ) );
		}
		setProjects( projects );
	}



	// returns the id
	public String getId() {
		// The id is the document's "Portfolio" field.
		return document.stringValue( "Portfolio" );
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
		DocumentLink link = new DocumentLink( ".", datastore.getName(), "Portfolio",
			Value.create( id ) );
		// With access control off, the lookup ignores the current user's rights. A missing
		// document returns null instead of throwing.
		link.setAccessControl( false );
		try {
			Document document = application.getDocument( link );
			return new PortfolioDocument( document );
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


	/**
	 * The projects are read again on next use.
	 */
	public void reload() throws DatastoreException {
		document.reload();
		super.setProjects( null );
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
