/*
 * Implements the State entity, a dated progress report, by forwarding every accessor to the
 * inherited named-field data holder under a fixed field name. The constructors all pass the realm
 * type STATE and the key field name "State" to the base class. They differ only in where the data
 * holder comes from: one supplied by the caller, one built from a document, a fresh empty one, or
 * one taken from another entity. Project and Employee are references resolved through entityValue
 * and cast to their interface types.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.base.AbstractEntityImpl;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.entity.base.DocumentNamedDataSupport;
import com.infodesire.v20.entity.base.NamedDataSupport;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Date;

/**
 * Implementierung für State. The key field is State.
 */
public class StateImpl extends AbstractEntityImpl implements de.norvovex.pmkernel2.entities.State {

	public StateImpl( EntityRealm realm, NamedDataSupport data ) {

		// The key field name handed to the base class is "State", which is the same field that
		// getState and setState read and write as a double.
		super( realm, PMKernelEntityRealmType.STATE, data, "State" );

	}


	/**
	 * Builds the field data from a document. The realm must be an AbstractEntityRealm.
	 */
	public StateImpl( EntityRealm realm, Document document ) {

		// Fails with ClassCastException when the realm is not an AbstractEntityRealm, because the
		// cast runs before the base constructor.
		super( realm, PMKernelEntityRealmType.STATE,
				new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), "State" );

	}


	public StateImpl( EntityRealm realm ) {

		super( realm, PMKernelEntityRealmType.STATE, new SimpleNamedDataSupport(), "State" );

	}


	public StateImpl( EntityRealm realm, AbstractEntityImpl entity ) {

		super( realm, PMKernelEntityRealmType.STATE, entity.getData(), "State" );

	}


	public String getNumber() {

		return data.stringValue( "Number" );

	}


	public void setNumber( String value ) {

		data.setValue( "Number", value );

	}


	public boolean getNull_Number() {

		return data.getNull( "Number" );

	}


	public void setNull_Number() {

		data.setNull( "Number" );

	}


	/**
	 * A reference that cannot be found surfaces as DataNotFoundException. A stored entity of
	 * another type fails the cast to Project.
	 */
	public Project getProject() throws DataNotFoundException {

		return (Project) data.entityValue( "Project" );

	}


	public void setProject( Project value ) {

		data.setValue( "Project", value );

	}


	public boolean getNull_Project() {

		return data.getNull( "Project" );

	}


	public void setNull_Project() {

		data.setNull( "Project" );

	}


	public Date getReportDate() {

		return data.dateValue( "ReportDate" );

	}


	public void setReportDate( Date value ) {

		data.setValue( "ReportDate", value );

	}


	public boolean getNull_ReportDate() {

		return data.getNull( "ReportDate" );

	}


	public void setNull_ReportDate() {

		data.setNull( "ReportDate" );

	}


	/**
	 * Returns a primitive double, so an unset State and a stored 0.0 look alike here.
	 * getNull_State distinguishes them.
	 */
	public double getState() {

		return data.doubleValue( "State" );

	}


	public void setState( double value ) {

		// Writing State writes the field the base class was given as key, so this setter also
		// changes the entity's key value.
		data.setValue( "State", value );

	}


	public boolean getNull_State() {

		return data.getNull( "State" );

	}


	public void setNull_State() {

		data.setNull( "State" );

	}


	public Employee getEmployee() throws DataNotFoundException {

		return (Employee) data.entityValue( "Employee" );

	}


	public void setEmployee( Employee value ) {

		data.setValue( "Employee", value );

	}


	public boolean getNull_Employee() {

		return data.getNull( "Employee" );

	}


	public void setNull_Employee() {

		data.setNull( "Employee" );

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


	public String getExplanation() {

		return data.stringValue( "Explanation" );

	}


	public void setExplanation( String value ) {

		data.setValue( "Explanation", value );

	}


	public boolean getNull_Explanation() {

		return data.getNull( "Explanation" );

	}


	public void setNull_Explanation() {

		data.setNull( "Explanation" );

	}


	/**
	 * The field name here is "ID", in capitals, which differs from the "Id" field used by the
	 * other implementations in this package.
	 */
	public String getID() {

		return data.stringValue( "ID" );

	}


	public void setID( String value ) {

		data.setValue( "ID", value );

	}


	public boolean getNull_ID() {

		return data.getNull( "ID" );

	}


	public void setNull_ID() {

		data.setNull( "ID" );

	}

}
