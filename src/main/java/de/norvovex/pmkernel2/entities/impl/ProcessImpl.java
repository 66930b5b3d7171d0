/*
 * Process entity that keeps every attribute in the inherited data object, keyed by a string name
 * such as "ProcessId" or "Jobs". Each attribute has four accessors, and all of them pass straight
 * through to data with the same key: a typed getter, a setter, getNull_ to test whether the value
 * is absent and setNull_ to clear it. The constructors differ only in where that data comes from.
 * Each one registers the entity as PMKernelEntityRealmType.PROCESS and gives the superclass
 * "ProcessId", the key the ProcessId accessors use. getId and setId forward to the ProcessId
 * accessors.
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
import de.norvovex.pmkernel2.entities.Project;

import java.util.Collection;
import java.util.Date;

/**
 * Implementierung für Process.
 */
public class ProcessImpl extends AbstractEntityImpl implements de.norvovex.pmkernel2.entities.Process {

	/**
	 * Passes the caller's data object to the superclass and sets no attribute here, so the entity
	 * shows whatever that object already holds.
	 */
	public ProcessImpl( EntityRealm realm, NamedDataSupport data ) {

		super( realm, PMKernelEntityRealmType.PROCESS, data, "ProcessId" );

	}


	public ProcessImpl( EntityRealm realm, Document document ) {

		// The realm is cast to AbstractEntityRealm for DocumentNamedDataSupport, so any other kind
		// of EntityRealm makes this constructor throw ClassCastException.
		super( realm, PMKernelEntityRealmType.PROCESS,
				new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), "ProcessId" );

	}


	public ProcessImpl( EntityRealm realm ) {

		// Starts from a new, empty SimpleNamedDataSupport, so every attribute stays unset until
		// its setter is called.
		super( realm, PMKernelEntityRealmType.PROCESS, new SimpleNamedDataSupport(), "ProcessId" );

	}


	public ProcessImpl( EntityRealm realm, AbstractEntityImpl entity ) {

		// Builds on the data returned by the given entity's getData(), which may come from another
		// entity type; a null entity throws NullPointerException here.
		super( realm, PMKernelEntityRealmType.PROCESS, entity.getData(), "ProcessId" );

	}


	public String getProcessId() {

		return data.stringValue( "ProcessId" );

	}


	public void setProcessId( String value ) {

		data.setValue( "ProcessId", value );

	}


	public boolean getNull_ProcessId() {

		return data.getNull( "ProcessId" );

	}


	public void setNull_ProcessId() {

		data.setNull( "ProcessId" );

	}


	/**
	Readable identification of the process.
	It is different from the entity ID, which is internally used for
	identifying entities.
	*/
	public String getProcessNumber() {

		return data.stringValue( "ProcessNumber" );

	}


	public void setProcessNumber( String value ) {

		data.setValue( "ProcessNumber", value );

	}


	public boolean getNull_ProcessNumber() {

		return data.getNull( "ProcessNumber" );

	}


	public void setNull_ProcessNumber() {

		data.setNull( "ProcessNumber" );

	}


	public String getDescription() {

		return data.stringValue( "Description" );

	}


	public void setDescription( String value ) {

		data.setValue( "Description", value );

	}


	public boolean getNull_Description() {

		return data.getNull( "Description" );

	}


	public void setNull_Description() {

		data.setNull( "Description" );

	}


	/**
	Rolle, die für diesen Prozess übernommen wird.
	*/
	public Entity getOccupation() throws DataNotFoundException {

		// Declared to throw DataNotFoundException, which the reference lookup can raise;
		// ProcessSnapshot's copy constructor catches it and leaves the occupation unset.
		return data.entityValue( "Occupation" );

	}


	public void setOccupation( Entity value ) {

		// Accepts any Entity: the occupation is not narrowed to one entity type on write or on
		// read.
		data.setValue( "Occupation", value );

	}


	public boolean getNull_Occupation() {

		return data.getNull( "Occupation" );

	}


	public void setNull_Occupation() {

		data.setNull( "Occupation" );

	}


	public Project getProject() throws DataNotFoundException {

		// The entity stored under "Project" is cast to Project, so any other entity type stored
		// under that key throws ClassCastException here.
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


	/**
	Ankreuzen, wenn dieser Prozess <strong>NICHT</strong> vom Projektteam
	selbst, sondern von fremden Akteuren außerhalb des Teams bearbeitet wird.
	*/
	public boolean getExternal() {

		// A boolean cannot be null, so this getter alone cannot tell "not external" from "not
		// recorded"; call getNull_External when that difference matters.
		return data.booleanValue( "External" );

	}


	public void setExternal( boolean value ) {

		data.setValue( "External", value );

	}


	public boolean getNull_External() {

		return data.getNull( "External" );

	}


	public void setNull_External() {

		data.setNull( "External" );

	}


	/**
	Lege hier fest, wann mit diesem Prozess in etwa begonnen werden soll.
	*/
	public Date getBeginDatePlanning() {

		return data.dateValue( "BeginDatePlanning" );

	}


	public void setBeginDatePlanning( Date value ) {

		data.setValue( "BeginDatePlanning", value );

	}


	public boolean getNull_BeginDatePlanning() {

		return data.getNull( "BeginDatePlanning" );

	}


	public void setNull_BeginDatePlanning() {

		data.setNull( "BeginDatePlanning" );

	}


	/**
	Lege hier fest, wann dieser Prozess spätestens beendet werden soll.
	*/
	public Date getEndDatePlanning() {

		return data.dateValue( "EndDatePlanning" );

	}


	public void setEndDatePlanning( Date value ) {

		data.setValue( "EndDatePlanning", value );

	}


	public boolean getNull_EndDatePlanning() {

		return data.getNull( "EndDatePlanning" );

	}


	public void setNull_EndDatePlanning() {

		data.setNull( "EndDatePlanning" );

	}


	/**
	Geschätzte Gesamtaufwandszeit dieses Prozesses
	*/
	public double getProcessEstimatedTime() {

		// A primitive double cannot be null, so an unset estimate cannot be told from a stored
		// number here; check getNull_ProcessEstimatedTime first when absence matters.
		return data.doubleValue( "ProcessEstimatedTime" );

	}


	public void setProcessEstimatedTime( double value ) {

		data.setValue( "ProcessEstimatedTime", value );

	}


	public boolean getNull_ProcessEstimatedTime() {

		return data.getNull( "ProcessEstimatedTime" );

	}


	public void setNull_ProcessEstimatedTime() {

		data.setNull( "ProcessEstimatedTime" );

	}


	/**
	Geschätzte Gesamtaufwandszeit für alle darunterliegenden Jobs.
	*/
	public double getEstimatedTime() {

		// EstimatedTime is stored apart from ProcessEstimatedTime; nothing in this class derives
		// one from the other or from the jobs.
		return data.doubleValue( "EstimatedTime" );

	}


	public void setEstimatedTime( double value ) {

		data.setValue( "EstimatedTime", value );

	}


	public boolean getNull_EstimatedTime() {

		return data.getNull( "EstimatedTime" );

	}


	public void setNull_EstimatedTime() {

		data.setNull( "EstimatedTime" );

	}


	public double getActualTime() {

		return data.doubleValue( "ActualTime" );

	}


	public void setActualTime( double value ) {

		data.setValue( "ActualTime", value );

	}


	public boolean getNull_ActualTime() {

		return data.getNull( "ActualTime" );

	}


	public void setNull_ActualTime() {

		data.setNull( "ActualTime" );

	}


	/**
	Geschätzte Restzeit bis zur Fertigstellung dieses Prozesses.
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


	public double getAssessableTime() {

		return data.doubleValue( "AssessableTime" );

	}


	public void setAssessableTime( double value ) {

		data.setValue( "AssessableTime", value );

	}


	public boolean getNull_AssessableTime() {

		return data.getNull( "AssessableTime" );

	}


	public void setNull_AssessableTime() {

		data.setNull( "AssessableTime" );

	}


	public double getBilledTime() {

		return data.doubleValue( "BilledTime" );

	}


	public void setBilledTime( double value ) {

		data.setValue( "BilledTime", value );

	}


	public boolean getNull_BilledTime() {

		return data.getNull( "BilledTime" );

	}


	public void setNull_BilledTime() {

		data.setNull( "BilledTime" );

	}


	/**
	Die diesem Prozess zugeordneten Jobs
	*/
	public Collection getJobs() {

		// Returns the untyped Collection stored under "Jobs"; the element types are not checked
		// here.
		return data.collectionValue( "Jobs" );

	}


	public void setJobs( Collection value ) {

		data.setValue( "Jobs", value );

	}


	public boolean getNull_Jobs() {

		return data.getNull( "Jobs" );

	}


	public void setNull_Jobs() {

		data.setNull( "Jobs" );

	}

	// Convenience methods


	public String getId() {

		// Forwards to the ProcessId attribute, so the entity id and ProcessId are one stored
		// value, and setId and setProcessId overwrite each other.
		return getProcessId();

	}


	public void setId( String value ) {

		setProcessId( value );

	}

}
