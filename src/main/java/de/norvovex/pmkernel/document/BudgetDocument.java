package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.data.BudgetData;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;

import java.awt.Color;
import java.util.Date;

/**
 * A budget of a project (internal and external amount over a period), backed by a "Budget" document.
 */
public class BudgetDocument extends BudgetData implements DocumentBasedEntity {


	// the document itself
	private Document document;

	// the application it belongs to
	private Application application;

	// the datastore it belongs to
	private Datastore datastore;



	public BudgetDocument( Document document ) {
		this.document = document;
		application = document.getApplication();
		datastore = document.getDatastore();
	}


	public Date getBegin() {
		// This returns null when the field holds no date.
		DateTime date = document.dateTimeValue( "DateBegin" );
		return date == null ? null : date.getTime();
	}



	public void setBegin( Date begin ) {
		document.setValue( "DateBegin", new DateTime( begin ) );
	}



	public Date getEnd() {
		DateTime date = document.dateTimeValue( "DateEnd" );
		return date == null ? null : date.getTime();
	}



	public void setEnd( Date end ) {
		document.setValue( "DateEnd", new DateTime( end ) );
	}



	/**
	 * A broken project link is only logged; the project then stays unset.
	 */
	protected void loadProject() {
		try {
			setProject( (Project) DocumentEntityFactory.load( document, "Project" ) );
		} catch( BrokenLinkException ex ) {
			application.log( ex );
		}
	}



	// returns the id
	public String getId() {
		// The id is the document's "Budget" field.
		return document.stringValue( "Budget" );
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
		DocumentLink link = new DocumentLink( ".", datastore.getName(), "Budget",
			Value.create( id ) );
		// A missing or refused document returns null instead of throwing.
		link.setAccessControl( false );
		try {
			Document document = application.getDocument( link );
			return new BudgetDocument( document );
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
	 * The project is read again on next use.
	 */
	public void reload() throws DatastoreException {
		document.reload();
		super.setProject( null );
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
