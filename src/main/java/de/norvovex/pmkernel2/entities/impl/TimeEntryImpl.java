/*
 * Implements the TimeEntry entity by mapping each accessor onto a named field of the inherited
 * data holder. It has a name, a start Date, an end DateEnd and a Users collection. Every
 * constructor passes the realm type TIME_ENTRY and the key field name "TimeEntry" to the base
 * class, and they differ only in how the data holder is obtained.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Collection;
import java.util.Date;

/**
 * Implementierung für TimeEntry. The key field is TimeEntry.
 */
public class TimeEntryImpl extends AbstractEntityImpl implements de.norvovex.pmkernel2.entities.TimeEntry {

	public TimeEntryImpl( EntityRealm realm, NamedDataSupport data ) {

		// The given data holder is used as is, so any fields it already contains become this
		// entry's values.
		super( realm, PMKernelEntityRealmType.TIME_ENTRY, data, "TimeEntry" );

	}


	/**
	 * Builds the field data from a document. The realm must be an AbstractEntityRealm.
	 */
	public TimeEntryImpl( EntityRealm realm, Document document ) {

		super( realm, PMKernelEntityRealmType.TIME_ENTRY,
				new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), "TimeEntry" );

	}


	public TimeEntryImpl( EntityRealm realm ) {

		super( realm, PMKernelEntityRealmType.TIME_ENTRY, new SimpleNamedDataSupport(), "TimeEntry" );

	}


	/**
	 * Reuses the field data exposed by another entity's getData() instead of creating new storage.
	 */
	public TimeEntryImpl( EntityRealm realm, AbstractEntityImpl entity ) {

		super( realm, PMKernelEntityRealmType.TIME_ENTRY, entity.getData(), "TimeEntry" );

	}


	public String getName() {

		return data.stringValue( "Name" );

	}


	public void setName( String value ) {

		data.setValue( "Name", value );

	}


	public boolean getNull_Name() {

		return data.getNull( "Name" );

	}


	public void setNull_Name() {

		data.setNull( "Name" );

	}


	public Date getDate() {

		return data.dateValue( "Date" );

	}


	public void setDate( Date value ) {

		data.setValue( "Date", value );

	}


	public boolean getNull_Date() {

		return data.getNull( "Date" );

	}


	public void setNull_Date() {

		data.setNull( "Date" );

	}


	/**
	 * Date and DateEnd are separate fields. No check here keeps the end after the start.
	 */
	public Date getDateEnd() {

		return data.dateValue( "DateEnd" );

	}


	public void setDateEnd( Date value ) {

		data.setValue( "DateEnd", value );

	}


	public boolean getNull_DateEnd() {

		return data.getNull( "DateEnd" );

	}


	public void setNull_DateEnd() {

		data.setNull( "DateEnd" );

	}


	/**
	 * Users is returned as a raw collection from collectionValue, so the element type depends on
	 * what was stored through setUsers.
	 */
	public Collection getUsers() {

		return data.collectionValue( "Users" );

	}


	public void setUsers( Collection value ) {

		data.setValue( "Users", value );

	}


	public boolean getNull_Users() {

		return data.getNull( "Users" );

	}


	public void setNull_Users() {

		data.setNull( "Users" );

	}

}
