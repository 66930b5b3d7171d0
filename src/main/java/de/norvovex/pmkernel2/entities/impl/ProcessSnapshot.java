/*
 * Detached, in-memory copy of a process in which each attribute sits in its own SnapshotValue
 * field instead of an entity data store. A null field reference means the value was never set or
 * has been cleared. getNull_ also returns true when the held SnapshotValue reports isNull, and the
 * getters then return the DEFAULT_ constants, or 0 and false for the primitive attributes. The
 * copy constructor fills the fields from any Process through its getters, and has() tells which
 * fields hold a value. The entity lifecycle methods do nothing: nothing is saved, reloaded or
 * removed, and realm, type, caption and view come back null.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.base.AbstractSnapshotEntity;
import com.infodesire.v20.entity.base.SnapshotValue;
import com.infodesire.v20.gui.View;

import de.norvovex.pmkernel2.entities.Project;

import java.util.Collection;
import java.util.Date;

/**
 * Snapshot implementation for Process.
 */
public class ProcessSnapshot extends AbstractSnapshotEntity
	implements de.norvovex.pmkernel2.entities.Process {

	/**
	 * One holder per attribute; a null reference is the unset state that both has() and the
	 * getNull_ methods test.
	 */
	private SnapshotValue processId;
	private SnapshotValue processNumber;
	private SnapshotValue description;
	private SnapshotValue occupation;
	private SnapshotValue project;
	private SnapshotValue external;
	private SnapshotValue beginDatePlanning;
	private SnapshotValue endDatePlanning;
	private SnapshotValue processEstimatedTime;
	private SnapshotValue estimatedTime;
	private SnapshotValue actualTime;
	private SnapshotValue timeToCompletion;
	private SnapshotValue assessableTime;
	private SnapshotValue billedTime;
	private SnapshotValue jobs;

	/**
	 * Leaves every field null, so has() returns false for every name and each getter returns its
	 * default.
	 */
	public ProcessSnapshot() {

	}


	public ProcessSnapshot( de.norvovex.pmkernel2.entities.Process original ) {

		// Each attribute goes through its setter, and every setter stores a new SnapshotValue.
		// Every field therefore ends up non-null, apart from occupation or project when their
		// lookup fails. Primitive attributes are copied as the number or flag the original's
		// getter returned.
		setProcessId( original.getProcessId() );
		setProcessNumber( original.getProcessNumber() );
		setDescription( original.getDescription() );
		// A failed lookup is ignored and occupation stays null, so the snapshot is still built and
		// has("occupation") returns false afterwards.
		try {
			setOccupation( original.getOccupation() );
		} catch ( DataNotFoundException ex ) {
		}
		// Same as for occupation: on DataNotFoundException project stays null and reads back as
		// DEFAULT_Project.
		try {
			setProject( original.getProject() );
		} catch ( DataNotFoundException ex ) {
		}
		setExternal( original.getExternal() );
		setBeginDatePlanning( original.getBeginDatePlanning() );
		setEndDatePlanning( original.getEndDatePlanning() );
		setProcessEstimatedTime( original.getProcessEstimatedTime() );
		setEstimatedTime( original.getEstimatedTime() );
		setActualTime( original.getActualTime() );
		setTimeToCompletion( original.getTimeToCompletion() );
		setAssessableTime( original.getAssessableTime() );
		setBilledTime( original.getBilledTime() );
		setJobs( original.getJobs() );

	}


	public String getProcessId() {

		// Checking getNull_ first means the dereference below never runs on a null field.
		if ( getNull_ProcessId() ) {
			return DEFAULT_ProcessId;
		}
		return this.processId.stringValue();

	}


	public void setProcessId( String value ) {

		// Even a null argument is wrapped in a SnapshotValue, so the field becomes non-null; only
		// setNull_ProcessId puts it back into the unset state.
		this.processId = new SnapshotValue( value );

	}


	public boolean getNull_ProcessId() {

		return this.processId == null || this.processId.isNull();

	}


	public void setNull_ProcessId() {

		// Dropping the holder, instead of storing a null value, also makes has("processId") return
		// false.
		this.processId = null;

	}


	/** Readable identification of the process.
It is different from the entity ID, which is internally used for
identifying entities. */
	public String getProcessNumber() {

		if ( getNull_ProcessNumber() ) {
			return DEFAULT_ProcessNumber;
		}
		return this.processNumber.stringValue();

	}


	public void setProcessNumber( String value ) {

		this.processNumber = new SnapshotValue( value );

	}


	public boolean getNull_ProcessNumber() {

		return this.processNumber == null || this.processNumber.isNull();

	}


	public void setNull_ProcessNumber() {

		this.processNumber = null;

	}


	public String getDescription() {

		if ( getNull_Description() ) {
			return DEFAULT_Description;
		}
		return this.description.stringValue();

	}


	public void setDescription( String value ) {

		this.description = new SnapshotValue( value );

	}


	public boolean getNull_Description() {

		return this.description == null || this.description.isNull();

	}


	public void setNull_Description() {

		this.description = null;

	}


	public Entity getOccupation() throws DataNotFoundException {

		if ( getNull_Occupation() ) {
			return DEFAULT_Occupation;
		}
		// Only this line can raise the declared DataNotFoundException; the default branch never
		// throws.
		return this.occupation.entityValue();

	}


	public void setOccupation( Entity value ) {

		this.occupation = new SnapshotValue( value );

	}


	public boolean getNull_Occupation() {

		return this.occupation == null || this.occupation.isNull();

	}


	public void setNull_Occupation() {

		this.occupation = null;

	}


	public Project getProject() throws DataNotFoundException {

		if ( getNull_Project() ) {
			return DEFAULT_Project;
		}
		// The cast holds for values stored by setProject, which accepts only Project.
		return (Project) this.project.entityValue();

	}


	public void setProject( Project value ) {

		this.project = new SnapshotValue( value );

	}


	public boolean getNull_Project() {

		return this.project == null || this.project.isNull();

	}


	public void setNull_Project() {

		this.project = null;

	}


	/** Ankreuzen, wenn dieser Prozess <strong>NICHT</strong> vom Projektteam
selbst, sondern von fremden Akteuren außerhalb des Teams bearbeitet wird. */
	public boolean getExternal() {

		if ( getNull_External() ) {
			// An unset External reads as false, so getNull_External is the only way to tell "not
			// external" from "not recorded".
			return false;
		}
		return this.external.booleanValue();

	}


	public void setExternal( boolean value ) {

		this.external = new SnapshotValue( value );

	}


	public boolean getNull_External() {

		return this.external == null || this.external.isNull();

	}


	public void setNull_External() {

		this.external = null;

	}


	public Date getBeginDatePlanning() {

		if ( getNull_BeginDatePlanning() ) {
			return DEFAULT_BeginDatePlanning;
		}
		return this.beginDatePlanning.dateValue();

	}


	public void setBeginDatePlanning( Date value ) {

		this.beginDatePlanning = new SnapshotValue( value );

	}


	public boolean getNull_BeginDatePlanning() {

		return this.beginDatePlanning == null || this.beginDatePlanning.isNull();

	}


	public void setNull_BeginDatePlanning() {

		this.beginDatePlanning = null;

	}


	public Date getEndDatePlanning() {

		if ( getNull_EndDatePlanning() ) {
			return DEFAULT_EndDatePlanning;
		}
		return this.endDatePlanning.dateValue();

	}


	public void setEndDatePlanning( Date value ) {

		this.endDatePlanning = new SnapshotValue( value );

	}


	public boolean getNull_EndDatePlanning() {

		return this.endDatePlanning == null || this.endDatePlanning.isNull();

	}


	public void setNull_EndDatePlanning() {

		this.endDatePlanning = null;

	}


	public double getProcessEstimatedTime() {

		if ( getNull_ProcessEstimatedTime() ) {
			// Unset times read as 0 here rather than as a DEFAULT_ constant; every double
			// attribute below does the same.
			return 0;
		}
		return this.processEstimatedTime.doubleValue();

	}


	public void setProcessEstimatedTime( double value ) {

		this.processEstimatedTime = new SnapshotValue( value );

	}


	public boolean getNull_ProcessEstimatedTime() {

		return this.processEstimatedTime == null || this.processEstimatedTime.isNull();

	}


	public void setNull_ProcessEstimatedTime() {

		this.processEstimatedTime = null;

	}


	public double getEstimatedTime() {

		if ( getNull_EstimatedTime() ) {
			return 0;
		}
		return this.estimatedTime.doubleValue();

	}


	public void setEstimatedTime( double value ) {

		this.estimatedTime = new SnapshotValue( value );

	}


	public boolean getNull_EstimatedTime() {

		return this.estimatedTime == null || this.estimatedTime.isNull();

	}


	public void setNull_EstimatedTime() {

		this.estimatedTime = null;

	}


	public double getActualTime() {

		if ( getNull_ActualTime() ) {
			return 0;
		}
		return this.actualTime.doubleValue();

	}


	public void setActualTime( double value ) {

		this.actualTime = new SnapshotValue( value );

	}


	public boolean getNull_ActualTime() {

		return this.actualTime == null || this.actualTime.isNull();

	}


	public void setNull_ActualTime() {

		this.actualTime = null;

	}


	/** Geschätzte Restzeit bis zur Fertigstellung dieses Prozesses. */
	public double getTimeToCompletion() {

		if ( getNull_TimeToCompletion() ) {
			return 0;
		}
		return this.timeToCompletion.doubleValue();

	}


	public void setTimeToCompletion( double value ) {

		this.timeToCompletion = new SnapshotValue( value );

	}


	public boolean getNull_TimeToCompletion() {

		return this.timeToCompletion == null || this.timeToCompletion.isNull();

	}


	public void setNull_TimeToCompletion() {

		this.timeToCompletion = null;

	}


	public double getAssessableTime() {

		if ( getNull_AssessableTime() ) {
			return 0;
		}
		return this.assessableTime.doubleValue();

	}


	public void setAssessableTime( double value ) {

		this.assessableTime = new SnapshotValue( value );

	}


	public boolean getNull_AssessableTime() {

		return this.assessableTime == null || this.assessableTime.isNull();

	}


	public void setNull_AssessableTime() {

		this.assessableTime = null;

	}


	public double getBilledTime() {

		if ( getNull_BilledTime() ) {
			return 0;
		}
		return this.billedTime.doubleValue();

	}


	public void setBilledTime( double value ) {

		this.billedTime = new SnapshotValue( value );

	}


	public boolean getNull_BilledTime() {

		return this.billedTime == null || this.billedTime.isNull();

	}


	public void setNull_BilledTime() {

		this.billedTime = null;

	}


	public Collection getJobs() {

		if ( getNull_Jobs() ) {
			return DEFAULT_Jobs;
		}
		return this.jobs.collectionValue();

	}


	public void setJobs( Collection value ) {

		this.jobs = new SnapshotValue( value );

	}


	public boolean getNull_Jobs() {

		return this.jobs == null || this.jobs.isNull();

	}


	public void setNull_Jobs() {

		this.jobs = null;

	}


	/**
	 * Forwards to the ProcessId accessors as ProcessImpl does, so an unset id returns
	 * DEFAULT_ProcessId.
	 */
	public String getId() {

		return getProcessId();

	}


	public void setId( String value ) {

		setProcessId( value );

	}


	/**
	 * Field names here are camelCase, such as "processId", not the capitalised keys such as
	 * "ProcessId" used by ProcessImpl. An unknown name returns false and a null name throws
	 * NullPointerException. This checks only that the holder exists. After setDescription(null),
	 * has("description") is true even when getNull_Description is also true.
	 */
	public boolean has( String field ) {

		if ( field.equals( "processId" ) ) {
			return this.processId != null;
		}
		if ( field.equals( "processNumber" ) ) {
			return this.processNumber != null;
		}
		if ( field.equals( "description" ) ) {
			return this.description != null;
		}
		if ( field.equals( "occupation" ) ) {
			return this.occupation != null;
		}
		if ( field.equals( "project" ) ) {
			return this.project != null;
		}
		if ( field.equals( "external" ) ) {
			return this.external != null;
		}
		if ( field.equals( "beginDatePlanning" ) ) {
			return this.beginDatePlanning != null;
		}
		if ( field.equals( "endDatePlanning" ) ) {
			return this.endDatePlanning != null;
		}
		if ( field.equals( "processEstimatedTime" ) ) {
			return this.processEstimatedTime != null;
		}
		if ( field.equals( "estimatedTime" ) ) {
			return this.estimatedTime != null;
		}
		if ( field.equals( "actualTime" ) ) {
			return this.actualTime != null;
		}
		if ( field.equals( "timeToCompletion" ) ) {
			return this.timeToCompletion != null;
		}
		if ( field.equals( "assessableTime" ) ) {
			return this.assessableTime != null;
		}
		if ( field.equals( "billedTime" ) ) {
			return this.billedTime != null;
		}
		if ( field.equals( "jobs" ) ) {
			return this.jobs != null;
		}
		// An attribute without a branch above is always reported absent, so each new field needs
		// its own check here.
		return false;

	}


	/**
	 * From here on the overrides keep the snapshot inert. Type, realm, validity, caption, view and
	 * access rights return null. save, remove, reload and setIndividualAccessRights do nothing,
	 * and isPersistent returns false.
	 */
	@Override
	public EntityType getEntityType() {
		return null;
	}


	@Override
	public EntityRealm getRealm() {
		return null;
	}


	@Override
	public DocumentValidity checkValid() {
		return null;
	}


	@Override
	public void save() throws ApplicationException, DatastoreException {
	}


	@Override
	public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
	}


	@Override
	public void remove() throws ApplicationException, DatastoreException {
	}


	/**
	 * Removal is refused while updates and reads are allowed; these answers are fixed and ignore
	 * any access rights.
	 */
	@Override
	public boolean getRemoveAllowed() {
		return false;
	}


	@Override
	public boolean getUpdateAllowed() {
		return true;
	}


	@Override
	public String getCaption( boolean includeType ) {
		return null;
	}


	@Override
	public void reload() throws DatastoreException {
	}


	/**
	 * Always false, even when the argument is this snapshot, so a comparison through
	 * equals(Entity) never matches a snapshot.
	 */
	@Override
	public boolean equals( Entity entity ) {
		return false;
	}


	@Override
	public boolean isPersistent() {
		return false;
	}


	@Override
	public boolean getReadAllowed() {
		return true;
	}


	@Override
	public View createView( Application application ) {
		return null;
	}


	@Override
	public IndividualAccessRights getIndividualAccessRights() {
		return null;
	}


	@Override
	public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
	}


	@Override
	public boolean rightsHaveChanged() {
		// Always false, in line with setIndividualAccessRights storing nothing.
		return false;
	}
}
