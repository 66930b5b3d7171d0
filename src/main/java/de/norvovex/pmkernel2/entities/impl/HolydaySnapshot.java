/*
 * Keeps an in-memory record of a holiday's six values, each in its own SnapshotValue holder, and
 * answers the Holyday interface from those holders rather than from a data store. The copying
 * constructor reads every getter of a source Holyday once and passes each result through the
 * matching setter. Getters fall back to the interface's DEFAULT_ value, or to false for halfDay,
 * when a holder is missing or wraps null, while has() reports only whether a holder exists. The id
 * is never stored; getId derives it from the begin date and the filiale on every call.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.base.AbstractSnapshotEntity;
import com.infodesire.v20.entity.base.SnapshotValue;
import com.infodesire.v20.entity.util.EntityUtils;
import com.infodesire.v20.gui.View;

import de.norvovex.pmkernel2.entities.Holyday;

import java.util.Date;

/**
 * A snapshot of a {@link de.norvovex.pmkernel2.entities.Holyday}.
 *
 */
public class HolydaySnapshot
    extends
        AbstractSnapshotEntity 
    implements
        Holyday
{
	/**
	 * A holder stays null until its setter runs; getNull_* treats a null holder and a holder
	 * wrapping null alike, and only has() tells the two apart.
	 */
	private SnapshotValue dateBegin;
	private SnapshotValue filiale;
	private SnapshotValue description;
	private SnapshotValue dateEnd;
	private SnapshotValue halfDay;
	private SnapshotValue note;
	
	/**
	 * Leaves all six holders null, so every getter returns its default and has() is false for
	 * every name.
	 */
	public HolydaySnapshot()
	{
	}
	
	/**
	 * Stores what the source getters return, not their null state, so afterwards has() is true for
	 * all six names; a field the source reports as null arrives as whatever value the source's
	 * getter returned for it.
	 */
	public HolydaySnapshot( Holyday original )
	{
		setDateBegin( original.getDateBegin() );
		setFiliale( original.getFiliale() );
		setDescription( original.getDescription() );
		setDateEnd( original.getDateEnd() );
		setHalfDay( original.getHalfDay() );
		setNote( original.getNote() );
	}
	
	/**
	 * The null check comes first so dateValue() is only called on a holder that exists and is not
	 * null.
	 */
	public Date getDateBegin()
	{
		if( getNull_DateBegin() ) {
			return DEFAULT_DateBegin;
		} else {
			return dateBegin.dateValue();
		}
	}

	/**
	 * Always builds a fresh holder, even for a null value, which makes has("dateBegin") true; to
	 * clear the field so that has() is false, use setNull_DateBegin.
	 */
	public void setDateBegin( Date value )
	{
		dateBegin = new SnapshotValue( value );
	}

	public boolean getNull_DateBegin()
	{
		return (( dateBegin == null || dateBegin.isNull() ));
	}

	/**
	 * Drops the holder, so getDateBegin returns DEFAULT_DateBegin and has("dateBegin") is false.
	 */
	public void setNull_DateBegin()
	{
		dateBegin = null;		
	}

	public String getFiliale()
	{
		if( getNull_Filiale() ) {
			return DEFAULT_Filiale;
		} else {
			return filiale.stringValue();
		}
	}

	public void setFiliale( String value )
	{
		filiale = new SnapshotValue( value );
	}

	public boolean getNull_Filiale()
	{
		return (( filiale == null || filiale.isNull() ));
	}

	public void setNull_Filiale()
	{
		filiale = null;		
	}

	public String getDescription()
	{
		if( getNull_Description() ) {
			return DEFAULT_Description;
		} else {
			return description.stringValue();
		}
	}

	public void setDescription( String value )
	{
		description = new SnapshotValue( value );
	}

	public boolean getNull_Description()
	{
		return (( description == null || description.isNull() ));
	}

	public void setNull_Description()
	{
		description = null;		
	}

	public Date getDateEnd()
	{
		if( getNull_DateEnd() ) {
			return DEFAULT_DateEnd;
		} else {
			return dateEnd.dateValue();
		}
	}

	public void setDateEnd( Date value )
	{
		dateEnd = new SnapshotValue( value );
	}

	public boolean getNull_DateEnd()
	{
		return (( dateEnd == null || dateEnd.isNull() ));
	}

	public void setNull_DateEnd()
	{
		dateEnd = null;		
	}

	/**
	 * Returns the literal false when unset, since a primitive boolean has no null to fall back to.
	 */
	public boolean getHalfDay()
	{
		if( getNull_HalfDay() ) {
			return false;
		} else {
			return halfDay.booleanValue();
		}
	}

	/**
	 * A primitive cannot carry null, so only setNull_HalfDay can make this field unset again.
	 */
	public void setHalfDay( boolean value )
	{
		halfDay = new SnapshotValue( value );
	}

	public boolean getNull_HalfDay()
	{
		return (( halfDay == null || halfDay.isNull() ));
	}

	public void setNull_HalfDay()
	{
		halfDay = null;		
	}

	public String getNote()
	{
		if( getNull_Note() ) {
			return DEFAULT_Note;
		} else {
			return note.stringValue();
		}
	}

	public void setNote( String value )
	{
		note = new SnapshotValue( value );
	}

	public boolean getNull_Note()
	{
		return (( note == null || note.isNull() ));
	}

	public void setNull_Note()
	{
		note = null;		
	}

	/**
	 * Recomputes the id from getDateBegin and getFiliale, so unset parts contribute their
	 * defaults; any exception from the id helper yields null instead of reaching the caller.
	 */
	public String getId()
	{
		try {
			return EntityUtils.getId( getDateBegin(), getFiliale() );
		} catch( Exception ex ) {
			return null;
		}
	}

	/**
	 * The id is always derived from the begin date and the filiale, so the argument has no effect.
	 */
	public void setId( String value )
	{
	}

	/**
	 * A null name throws NullPointerException because equals is called on the argument.
	 */
	public boolean has( String field ) {
		// Names are compared case-sensitively with the lower-case field names. The result is true
		// only when that holder is not null, and false for unknown names.
		if( field.equals( "dateBegin" ) ) {
			return dateBegin != null;
		} else if( field.equals( "filiale" ) ) {
			return filiale != null;
		} else if( field.equals( "description" ) ) {
			return description != null;
		} else if( field.equals( "dateEnd" ) ) {
			return dateEnd != null;
		} else if( field.equals( "halfDay" ) ) {
			return halfDay != null;
		} else if( field.equals( "note" ) ) {
			return note != null;
		} else {
			return false;
		}
	}

	@Override
	public EntityType getEntityType()
	{
		return null;
	}

	@Override
	public EntityRealm getRealm()
	{
		return null;
	}

	@Override
	public DocumentValidity checkValid()
	{
		return null;
	}

	@Override
	public void save() throws ApplicationException, DatastoreException
	{
	}

	@Override
	public void save( UpdateHints updateHints ) throws ApplicationException,
	    DatastoreException
	{
	}

	@Override
	public void remove() throws ApplicationException, DatastoreException
	{
	}

	@Override
	public boolean getRemoveAllowed()
	{
		return false;
	}

	@Override
	public boolean getUpdateAllowed()
	{
		return true;
	}

	@Override
	public String getCaption( boolean includeType )
	{
		return null;
	}

	@Override
	public void reload() throws DatastoreException
	{
	}

	@Override
	public boolean equals( Entity entity )
	{
		return false;
	}

	@Override
	public boolean isPersistent()
	{
		return false;
	}

	@Override
	public boolean getReadAllowed()
	{
		return true;
	}

	@Override
	public View createView( Application application )
	{
		return null;
	}

	@Override
	public IndividualAccessRights getIndividualAccessRights()
	{
		return null;
	}

	@Override
	public void setIndividualAccessRights(
	    IndividualAccessRights individualAccessRights )
	{
	}

	@Override
	public boolean rightsHaveChanged()
	{
		return false;
	}
	
}
