package de.norvovex.pmkernel.document;

import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Occupation;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.model.OccupationModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The document implementation of an occupation.
 */
public class OccupationDocument extends OccupationModel
	implements DocumentBasedEntity
{

	/**
	 * The associated document object.
	 */
	private Document document;

	private Application application;

	private Datastore datastore;

	/**
	 * Constructs a new occupation for creation.
	 * @param datastore The datastore to store the data in.
	 */
	public OccupationDocument( Datastore datastore )
	{
		// This constructor sets no document, so the field accessors, save, remove and reload need
		// an instance built from a document.
		this.datastore = datastore;
		this.application = datastore.getApplication();
	}

	/**
	 * Constructs a new occupation document belonging to the
	 * specified document.
	 * @param document The associated document.
	 */
	public OccupationDocument( Document document )
	{
		this.document = document;
		this.application = document.getApplication();
		this.datastore = document.getDatastore();
	}



	/**
	 * Gets the occupation string, which is also the id.
	 * @return the occupation string.
	 * @see #getId
	 */
	public String getOccupation()
	{
		return document.stringValue( "Occupation" );
	}

	/**
	 * Sets the occupation string, which is also the id.
	 * @see #setId
	 * @param occupation the occupation string.
	 */
	public void setOccupation( String occupation )
	{
		document.setValue( "Occupation", occupation );
	}

	/**
	 * Gets the occupation's description.
	 * @return The description.
	 */
	public String getDescription()
	{
		return document.stringValue( "Description" );
	}

	/**
	 * Sets the occupation's description.
	 * @param description The description.
	 */
	public void setDescription( String description )
	{
		document.setValue( "Description", description );
	}

	/**
	 * Gets the occupation's hourly price.
	 * @return The hourly price.
	 */
	public double getHourlyPrice()
	{
		return document.doubleValue( "HourlyPrice" );
	}

	/**
	 * Sets the occupation's hourly price.
	 * @param hourlyPrice The hourly price.
	 */
	public void setHourlyPrice( double hourlyPrice )
	{
		document.setValue( "HourlyPrice", hourlyPrice );
	}

	/**
	 * Gets the occupation's hourly price for internal activities.
	 * @return The hourly price.
	 */
	public double getHourlyPriceInternal()
	{
		return document.doubleValue( "HourlyPriceInternal" );
	}

	/**
	 * Sets the occupation's hourly price for internal activities.
	 * @param hourlyPriceInternal The hourly price.
	 */
	public void setHourlyPriceInternal( double hourlyPriceInternal )
	{
		document.setValue( "HourlyPriceInternal", hourlyPriceInternal );
	}

	/**
	 * Gets the occupation's hourly price for production plannings.
	 * @return The hourly price.
	 */
	public double getHourlyPriceProduction()
	{
		return document.doubleValue( "HourlyPriceProduction" );
	}

	/**
	 * Sets the occupation's hourly price for production plannings.
	 * @param hourlyPriceProduction The hourly price.
	 */
	public void setHourlyPriceProduction( double hourlyPriceProduction )
	{
		document.setValue( "HourlyPriceProduction", hourlyPriceProduction );
	}

	/**
	 * Sets the parent occupation.
	 * @param entity The new parent occupation.
	 */
	public void setParentOccupation( Occupation entity )
	{
		// Updates the cached model reference before the stored field so both agree. A non-null
		// parent must be an OccupationDocument, or the cast throws ClassCastException.
		super.setParentOccupation( entity );
		if ( entity == null )
			document.setValue( "ParentOccupation", new Value( (byte)8 ));
		else
			document.setValue( "ParentOccupation", ((OccupationDocument)entity).getDocument().createDocumentLink() );
	}

	/**
	 * Lazy loads the occupation's parent occupation.
	 */
	protected void loadParentOccupation()
	{
		// Loads only when a link is stored. Loading goes through setParentOccupation, which writes
		// a link to the loaded document back into the field. A broken link is logged and leaves
		// the parent unset.
		if ( !document.getValue( "ParentOccupation" ).isNull() )
		{
			try
			{
				setParentOccupation(
					(Occupation)DocumentEntityFactory.load( document.documentLinkValue( "ParentOccupation" ), application ));
			} catch ( BrokenLinkException ex )
			{
				application.log( ex );
			}
		}
	}

	/**
	 * Broken links are logged and skipped, so the list can be shorter than the SubOccupations
	 * collection. An empty collection still sets an empty list.
	 */
	protected void loadSubOccupations()
	{
		EntityListImpl subOccupations = new EntityListImpl( this );
		Collection collection = document.collectionValue( "SubOccupations" );
		for ( int i=0; i<collection.size(); i++ )
		{
			DocumentLink link = collection.get( i ).documentLinkValue();
			try
			{
				subOccupations.add( DocumentEntityFactory.load( link, application ));
			} catch ( BrokenLinkException ex )
			{
				application.log( ex );
			}
		}
		setSubOccupations( subOccupations );
	}


	/**
	 * Gets the occupation's note.
	 * @return Some text.
	 */
	public String getNote()
	{
		return document.stringValue( "Note" );
	}

	/**
	 * Sets the occupation's note.
	 * @param note Some text.
	 */
	public void setNote( String note )
	{
		document.setValue( "Note", note );
	}

	/**
	 * Gets the occupation id, which is a string.
	 * @return the occupation string.
	 */
	public String getId()
	{
		return document.stringValue( "Occupation" );
	}

	/**
	 * Gets the occupation's caption.
	 * @param includeType Set to true to include the type in the caption.
	 * @return The caption.
	 */
	public String getCaption( boolean includeType )
	{
		return document.getDisplayName( includeType );
	}

	/**
	 * Looks the id up in this occupation's datastore with access control switched off. A missing
	 * document or an access denial returns null instead of throwing.
	 */
	public Entity find( String id )
	{
		DocumentLink link = new DocumentLink(
			".", datastore.getName(), "Occupation",
			Value.create( id ));
		link.setAccessControl( false );
		try
		{
			Document document = application.getDocument( link );
			return new OccupationDocument( document );
		} catch ( AccessException ex )
		{
			return null;
		} catch ( DataNotFoundException ex )
		{
			return null;
		}
	}

	public Document getDocument()
	{
		return document;
	}

	public void save()
		throws ApplicationException, DatastoreException
	{
		document.save( true, false );
	}

	public void remove()
		throws ApplicationException, DatastoreException
	{
		try
		{
			// Access denial is logged and swallowed, so the caller gets no exception for it.
			document.delete( true, true );
		} catch ( AccessException ex )
		{
			document.getApplication().log( ex );
		}
	}

	/**
	 * Collects active employees whose Skills contain this occupation, limited to the given states
	 * when the set is non-empty; a null or empty set applies no status filter. Then adds the
	 * parent's suitable employees recursively, so skills at any ancestor also qualify. Duplicates
	 * merge only as far as the entities' equals allows.
	 */
	public Set getSuitableEmployees( Set plannableStates )
	{
		Set result = new HashSet();
		new DocumentEntityFactory( datastore );

		Query q;
		q = Query.create( false, "Employee" );

		q.add( Query.exp( "Active", "=", Value.create( true )));

		if ( plannableStates != null && plannableStates.size() > 0 )
		{
			List expressions = new ArrayList();
			for ( Iterator i = plannableStates.iterator(); i.hasNext(); )
			{
				expressions.add( Query.exp(
					"Status", "=", Value.create( (String)i.next() )));
			}
			q.add( Query.or( (QueryExpression[])expressions.toArray(
				new QueryExpression[ expressions.size() ] )));
		}

		q.add( Query.exp( "Skills", "contains", Value.create( document.createDocumentLink() )));
		q.setSpecialProperty( "SQL_LoadAll", Value.create( true ));
		q.setSorting( application.getDescriptiveSorting() );

		CollectionDocument documents = application.perform( q );
		for ( int i=0; i<documents.getDocumentCount(); i++ )
		{
			result.add( DocumentEntityFactory.create( documents.getDocument( i )));
		}

		Occupation parent = getParentOccupation();
		if ( parent != null )
			result.addAll( parent.getSuitableEmployees( plannableStates ));

		return result;
	}

	/**
	 * Clears the cached parent and sub-occupations through super so they load again on next
	 * access. The overriding setParentOccupation would also write a value into the
	 * ParentOccupation field of the freshly reloaded document.
	 */
	public void reload()
		throws DatastoreException
	{
		document.reload();
		super.setParentOccupation( null );
		super.setSubOccupations( null );
	}

	public boolean getIsTopOccupation()
	{
		// Reads the stored field rather than the cached parent, so a parent not yet loaded still
		// counts.
		return document.getValue( "ParentOccupation" ).isNull();
	}


    public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated ) {
        return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
    }

}
