/*
 * Implements the TimeTracking entity as a set of accessors over the inherited named-field data
 * holder. Each property uses one literal field name across its getter, setter, getNull_ and
 * setNull_. Text fields go through stringValue, dates through dateValue, numbers through
 * doubleValue, and the two note references through entityValue. Every constructor passes the realm
 * type TIME_TRACKING and the key field name "Id" to the base class, so setId and setNull_Id act on
 * the key. The constructors differ only in the source of the data holder: a caller-supplied one, a
 * document-backed one, an empty one, or one taken from another entity.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Date;

/**
 * Implementierung für TimeTracking. The key field is Id.
 */
public class TimeTrackingImpl extends AbstractEntityImpl implements de.norvovex.pmkernel2.entities.TimeTracking {

	public TimeTrackingImpl( EntityRealm realm, NamedDataSupport data ) {

		// Uses the caller's data holder directly, and the key field name is "Id".
		super( realm, PMKernelEntityRealmType.TIME_TRACKING, data, "Id" );

	}


	/**
	 * Builds the field data from a document. The realm must be an AbstractEntityRealm.
	 */
	public TimeTrackingImpl( EntityRealm realm, Document document ) {

		// The realm is cast to AbstractEntityRealm to build the document-backed data. Passing any
		// other EntityRealm throws ClassCastException.
		super( realm, PMKernelEntityRealmType.TIME_TRACKING,
				new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), "Id" );

	}


	/**
	 * A fresh SimpleNamedDataSupport gives a record with no fields set. Every getNull_ check is
	 * then expected to report unset until a setter runs.
	 */
	public TimeTrackingImpl( EntityRealm realm ) {

		super( realm, PMKernelEntityRealmType.TIME_TRACKING, new SimpleNamedDataSupport(), "Id" );

	}


	/**
	 * Takes field data from another entity's getData(). The other entity does not have to be a
	 * TimeTracking, since only AbstractEntityImpl is required.
	 */
	public TimeTrackingImpl( EntityRealm realm, AbstractEntityImpl entity ) {

		super( realm, PMKernelEntityRealmType.TIME_TRACKING, entity.getData(), "Id" );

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


	public String getJob() {

		return data.stringValue( "Job" );

	}


	public void setJob( String value ) {

		data.setValue( "Job", value );

	}


	public boolean getNull_Job() {

		return data.getNull( "Job" );

	}


	public void setNull_Job() {

		data.setNull( "Job" );

	}


	/**
	 * Time is read as a primitive double, so 0.0 is returned whether the value was stored as zero
	 * or never set. Use getNull_Time to tell which.
	 */
	public double getTime() {

		return data.doubleValue( "Time" );

	}


	public void setTime( double value ) {

		data.setValue( "Time", value );

	}


	public boolean getNull_Time() {

		return data.getNull( "Time" );

	}


	public void setNull_Time() {

		data.setNull( "Time" );

	}


	/**
	 * Times shares no storage with Time. They are different field names, so setting one leaves the
	 * other unchanged.
	 */
	public String getTimes() {

		return data.stringValue( "Times" );

	}


	public void setTimes( String value ) {

		data.setValue( "Times", value );

	}


	public boolean getNull_Times() {

		return data.getNull( "Times" );

	}


	public void setNull_Times() {

		data.setNull( "Times" );

	}


	public double getState() {

		return data.doubleValue( "State" );

	}


	public void setState( double value ) {

		data.setValue( "State", value );

	}


	public boolean getNull_State() {

		return data.getNull( "State" );

	}


	public void setNull_State() {

		data.setNull( "State" );

	}


	public String getNote() {

		return data.stringValue( "Note" );

	}


	public void setNote( String value ) {

		data.setValue( "Note", value );

	}


	public boolean getNull_Note() {

		return data.getNull( "Note" );

	}


	public void setNull_Note() {

		data.setNull( "Note" );

	}


	public String getInternalNote() {

		return data.stringValue( "InternalNote" );

	}


	public void setInternalNote( String value ) {

		data.setValue( "InternalNote", value );

	}


	public boolean getNull_InternalNote() {

		return data.getNull( "InternalNote" );

	}


	public void setNull_InternalNote() {

		data.setNull( "InternalNote" );

	}


	/**
	 * TimeToCompletion is another double field that is independent of Time and State. Nothing here
	 * derives it from them.
	 */
	public double getTimeToCompletion() {

		return data.doubleValue( "TimeToCompletion" );

	}


	public void setTimeToCompletion( double value ) {

		data.setValue( "TimeToCompletion", value );

	}


	public boolean getNull_TimeToCompletion() {

		return data.getNull( "TimeToCompletion" );

	}


	public void setNull_TimeToCompletion() {

		data.setNull( "TimeToCompletion" );

	}


	public String getAssessableTime() {

		return data.stringValue( "AssessableTime" );

	}


	public void setAssessableTime( String value ) {

		data.setValue( "AssessableTime", value );

	}


	public boolean getNull_AssessableTime() {

		return data.getNull( "AssessableTime" );

	}


	public void setNull_AssessableTime() {

		data.setNull( "AssessableTime" );

	}


	public String getNormalizedTime() {

		return data.stringValue( "NormalizedTime" );

	}


	public void setNormalizedTime( String value ) {

		data.setValue( "NormalizedTime", value );

	}


	public boolean getNull_NormalizedTime() {

		return data.getNull( "NormalizedTime" );

	}


	public void setNull_NormalizedTime() {

		data.setNull( "NormalizedTime" );

	}


	/**
	 * Unlike the typed references in the other implementations, the result is returned uncast as
	 * Entity, so any stored entity type is accepted. Only a missing target raises
	 * DataNotFoundException.
	 */
	public Entity getFurtherNote() throws DataNotFoundException {

		return data.entityValue( "FurtherNote" );

	}


	public void setFurtherNote( Entity value ) {

		data.setValue( "FurtherNote", value );

	}


	public boolean getNull_FurtherNote() {

		return data.getNull( "FurtherNote" );

	}


	public void setNull_FurtherNote() {

		data.setNull( "FurtherNote" );

	}


	public Entity getFurtherInternalNote() throws DataNotFoundException {

		return data.entityValue( "FurtherInternalNote" );

	}


	public void setFurtherInternalNote( Entity value ) {

		data.setValue( "FurtherInternalNote", value );

	}


	public boolean getNull_FurtherInternalNote() {

		return data.getNull( "FurtherInternalNote" );

	}


	public void setNull_FurtherInternalNote() {

		data.setNull( "FurtherInternalNote" );

	}


	/**
	 * The field named "Id" is also the key field given to the base class, so writing or clearing
	 * it changes the record's key.
	 */
	public String getId() {

		return data.stringValue( "Id" );

	}


	public void setId( String value ) {

		data.setValue( "Id", value );

	}


	public boolean getNull_Id() {

		return data.getNull( "Id" );

	}


	public void setNull_Id() {

		data.setNull( "Id" );

	}

}
