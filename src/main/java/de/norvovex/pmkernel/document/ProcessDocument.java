/*
 * Represents a process that has no stored record of its own: it is the group of Job records
 * sharing one ProcessId. Those jobs are either filtered from a given project's jobs or queried
 * from the datastore. Saving, removal, reload, progress, validity and figure recalculation are
 * passed on to each job. Caption, document and state are read from the first job, and setNumber
 * writes the process number to every job. Incoming and outgoing timings come from querying
 * ProjectTiming documents linked to any of the jobs, with each job endpoint collapsed to its
 * process. A static map, filled lazily, caches which job fields to auto-number when a given field
 * changes.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Linkable;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectTiming;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.info.ProgressImpl;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.simple.ProcessSimple;
import de.norvovex.pmkernel.util.JobUtils;

import java.awt.Color;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class ProcessDocument extends ProcessSimple {



	private Application application;

	private Datastore datastore;

	private Project project;

	private Document processDocument;



	/**
	 * Leaves both project and id unset; callers must set an id before jobs can be matched.
	 */
	protected ProcessDocument( Datastore datastore ) {
		this.datastore = datastore;
		this.application = datastore.getApplication();
	}



	public ProcessDocument( Datastore datastore, Project project ) {
		this.project = project;
		this.datastore = datastore;
		this.application = datastore.getApplication();
	}



	/**
	 * Passes a null project, so loadJobs takes the datastore query branch rather than filtering a
	 * project's jobs.
	 */
	public ProcessDocument( Datastore datastore, String id ) {
		this( datastore, (Project) null );
		super.setId( id );
	}



	/**
	 * A process is only known through its jobs, so an id matching no Job yields null instead of an
	 * empty process.
	 */
	public Entity find( String id ) {
		ProcessDocument process = new ProcessDocument( datastore, id );
		if( process.getJobs().size() == 0 ) {
			return null;
		}
		return process;
	}



	/**
	 * With a project, keeps the project's jobs whose process id equals this id. Without one,
	 * queries every Job document with that ProcessId and wraps each in a JobDocument.
	 */
	protected void loadJobs() {
		if( project != null ) {
			EntityList<Job> jobs = new EntityListImpl();
			EntityList projectJobs = project.getJobs();
			for( int i = 0; i < projectJobs.size(); i++ ) {
				Job job = (Job) projectJobs.get( i );
				if( job.getProcessId().equals( getId() ) ) {
					jobs.add( job );
				}
			}
			setJobs( jobs );
		}
		else {
			Query query = Query.create( false, "Job" );
			query.add( Query.exp( "ProcessId", "=", Value.create( getId() ) ) );
			CollectionDocument jobDocuments = application.perform( query, datastore );
			EntityList<Job> jobs = new EntityListImpl();
			for( int i = 0; i < jobDocuments.getDocumentCount(); i++ ) {
				jobs.add( new JobDocument( jobDocuments.getDocument( i ) ) );
			}
			setJobs( jobs );
		}
	}



	/**
	 * The first job's process id and number are captured before any save. All jobs are saved once,
	 * then each is given those two values and saved again, so every job ends up with job 0's
	 * values.
	 */
	public void save() throws ApplicationException, DatastoreException {
		EntityList<Job> jobs = getJobs();
		if( jobs.size() > 0 ) {
			Job job0 = jobs.getEntity( 0 );
			String processId = job0.getProcessId();
			String processNumber = job0.getProcessNumber();
			for( Job job : jobs ) {
				job.save();
			}
			for( Job job : jobs ) {
				job.setProcessId( processId );
				job.setProcessNumber( processNumber );
				job.save();
			}
		}
	}



	public void remove() throws ApplicationException, DatastoreException {
		for( int i = 0; i < getJobs().size(); i++ ) {
			getJobs().getEntity( i ).remove();
		}
	}



	protected void loadIncomingTimings() {
		setIncomingTimings( loadTimings( true ) );
	}



	protected void loadOutgoingTimings() {
		setOutgoingTimings( loadTimings( false ) );
	}




	/**
	 * For incoming timings, matches ProjectTiming documents whose JobB links to one of the jobs
	 * and loads their JobA side; outgoing timings reverse the two fields. Every job must be a
	 * JobDocument, since the cast is unchecked.
	 */
	private EntityList<ProjectTiming> loadTimings( boolean incoming ) {

		// Get Unique Entities
		Map<String, Entity> uniqueEntities = new HashMap<String, Entity>();
		EntityList jobs = getJobs();
		for( int j = 0; j < jobs.size(); j++ ) {

			JobDocument job = (JobDocument) jobs.get( j );

			// Query
			Query query = Query.create( false, "ProjectTiming" );
			query.add( Query.exp( incoming ? "JobB" : "JobA", "=", Value.create( job.getDocument().createDocumentLink() ) ) );
			CollectionDocument documents = application.perform( query, datastore );

			// Check results
			for( int t = 0; t < documents.getDocumentCount(); t++ ) {
				Document document = documents.getDocument( t );
				try {
					Entity entity = DocumentEntityFactory.load( document, incoming ? "JobA" : "JobB" );
					if( entity.getEntityType() == EntityType.JOB ) {
						// A timing endpoint that is a job is replaced by that job's process, so
						// the timing links process to process.
						entity = ((Job) entity).getProcess();
					}
					EntityAddress address = new EntityAddress( entity );
					// Keyed by formatted address, so duplicates collapse. For example, three
					// timings from two jobs of process P leave one entry for P.
					uniqueEntities.put( address.format(), entity );
				}
				catch( BrokenLinkException ex ) {
					// A document whose link cannot be followed is logged and skipped; the
					// remaining timings are still compiled.
					application.log( ex );
				}
			}
		}

		// Compile timings
		EntityList<ProjectTiming> result = new EntityListImpl<ProjectTiming>();
		for( Iterator i = uniqueEntities.values().iterator(); i.hasNext(); ) {
			if( incoming ) {
				// Incoming timings run from the other entity to this process; outgoing ones run
				// from this process to the other entity.
				result.add( new ProjectTimingDocument( (Linkable) i.next(), this, datastore ) );
			}
			else {
				result.add( new ProjectTimingDocument( this, (Linkable) i.next(), datastore ) );
			}
		}

		return result;
	}




	/**
	 * After the id changes, every job is pointed back at this process object.
	 */
	public void setId( String id ) {

		super.setId( id );

		for( int i = 0; i < getJobs().size(); i++ ) {
			getJobs().get( i ).setProcess( this );
		}
	}



	/**
	 * Returns null when no job reports a validity. Otherwise the first non-null result absorbs
	 * later ones through add, so that job's own object is modified.
	 */
	public DocumentValidity checkValid() {
		DocumentValidity validity = null;
		for( Iterator i = getJobs().iterator(); i.hasNext(); ) {
			Job job = (Job) i.next();
			DocumentValidity jobValidity = job.checkValid();
			if( jobValidity != null ) {
				if( validity == null ) {
					validity = jobValidity;
				}
				else {
					validity.add( jobValidity );
				}
			}
		}
		return validity;
	}



	/**
	 * The result is built as "<process number> <description>" from the first job, with the
	 * application's Process caption in front when the type is included.
	 */
	public String getCaption( boolean includeType ) {
		EntityList<Job> jobs = getJobs();
		if( jobs.size() > 0 ) {
			Job job = jobs.get( 0 );
			String result = job.getProcessNumber() + " " + job.getDescription();
			if( includeType ) {
				result = application.getCaption( "Document", "Process" ) + " " + result;
			}
			return result;
		}
		else {
			return super.getCaption( includeType );
		}
	}



	public void reload() throws DatastoreException {
		// Update every job individually
		for( Job job : getJobs() ) {
			job.reload();
		}

		// Clear the timings
		super.setIncomingTimings( null );
		super.setOutgoingTimings( null );
	}



	public void setProject( Project project ) {
		// Only the jobs receive the project; the project field used by loadJobs keeps its
		// constructor value.
		for( Job job : getJobs() ) {
			((JobDocument) job).setProject( project );
		}
	}





	/**
	 * Maps a changed field name to the job fields that must be auto-numbered. Each entry is filled
	 * once and then kept for the lifetime of the class.
	 */
	private static Map<String,Set<String>> autoNumbersOnChange = new HashMap<String,Set<String>>();


	/**
	 * Reads the AutoNumberOnChange property of the Job template's field and splits it on space,
	 * comma and semicolon. For example, "A, B;C" gives {A, B, C}. A missing property caches an
	 * empty set. The set is stored before it is filled, and synchronization keeps other callers
	 * from seeing it half filled.
	 */
	public static synchronized Set getAutoNumbersOnChange( Application application, String changedField ) {
		
		Set<String> autoNumbers = autoNumbersOnChange.get( changedField );
		
		if( autoNumbers == null ) {
			autoNumbers = new HashSet<String>();
			autoNumbersOnChange.put( changedField, autoNumbers );
			
			DocumentTemplate jobTemplate = application.getTemplate( "Job" );
			Value autoNumberOnChange = jobTemplate.getField( changedField ).getProperty( "AutoNumberOnChange" );
			if( autoNumberOnChange != null ) {
				StringTokenizer tokens = new StringTokenizer( autoNumberOnChange.stringValue(), " ,;" );
				while( tokens.hasMoreTokens() ) {
					autoNumbers.add( tokens.nextToken() );
				}
			}
		}
		
		return autoNumbers;
	}


	
	public Document getDocument() {
		EntityList<Job> jobs = getJobs();
		if( jobs.size() > 0 ) {
			return ((JobDocument) jobs.get( 0 )).getDocument();
		} else {
			return null;
		}
	}



	/**
	 * If no state is given, it is derived from the time to completion, with null counted as 0.
	 */
	public void saveProgress( Progress progress, Date date, boolean independentStateAndTimeToCompletion ) throws DatastoreException, ApplicationException {

		// Calculate state
		double state = 0;
		if( progress.getState() == null ) {
			double timeToCompletion = progress.getTimeToCompletion() == null ? 0 : progress.getTimeToCompletion().doubleValue();
			state = JobUtils.calculateStateFromTimeToCompletion( this, date, timeToCompletion, TimeTrackingCache.NO_CACHE );
		}
		else {
			state = progress.getState();
		}

		// Save. With independent state and time to completion, the given time to completion
		// is distributed over all jobs of the process relative to their estimated time.
		double totalEstimatedTime = getEstimatedTime();
		for( Job job : getJobs() ) {
			Double stateDouble = null;
			// In independent mode, a state that was derived is not written; only an explicit state
			// is saved.
			if( !independentStateAndTimeToCompletion || progress.getState() != null ) {
				stateDouble = Double.valueOf( state );
			}
			Double timeToCompletionDouble = null;
			if( getJobs().size() > 1 ) {
				if( !independentStateAndTimeToCompletion ) {
					timeToCompletionDouble = Double.valueOf( JobUtils.calculateTimeToCompletionFromState( job, date, state, TimeTrackingCache.NO_CACHE ) );
				}
				else if( progress.getTimeToCompletion() != null ) {
					double jobEstimatedTime = job.getEstimatedTime();
					double weight = 0;
					// With a total of 10 h, a 4 h job and 5 h remaining, the weight is 0.4 and the
					// job gets 2 h. A total of 0 gives every job 0.
					if( totalEstimatedTime > 0 ) {
						weight = jobEstimatedTime / totalEstimatedTime;
					}
					timeToCompletionDouble = Double.valueOf( weight * progress.getTimeToCompletion().doubleValue() );
				}
			}
			else {
				if( !independentStateAndTimeToCompletion ) {
					timeToCompletionDouble = Double.valueOf( JobUtils.calculateTimeToCompletionFromState( job, date, state, TimeTrackingCache.NO_CACHE ) );
				}
				else {
					// A single job takes the given time to completion unchanged, even when it is
					// null.
					timeToCompletionDouble = progress.getTimeToCompletion();
				}
			}
			job.saveProgress( new ProgressImpl( stateDouble, timeToCompletionDouble ), date );
		}
	}



	public void removeProgress( Date date ) throws DatastoreException, ApplicationException {
		for( Job job : getJobs() ) {
			job.removeProgress( date );
		}
	}


	/**
	 * ProcessNumber is auto-numbered only on the first job and copied to the others. If that
	 * numbering throws, null is copied.
	 */
	private void autoNumbers( Set fields ) {

		// Set ProcessNumber
		if( fields.contains( "ProcessNumber" ) ) {
			String processNumber = null;
			for( int i = 0; i < getJobs().size(); i++ ) {
				JobDocument job = (JobDocument) getJobs().get( i );
				Document jobDocument = job.getDocument();
				if( i == 0 ) {
					try {
						jobDocument.autoNumber( "ProcessNumber", true );
						processNumber = jobDocument.stringValue( "ProcessNumber" );
					}
					catch( Exception ex ) {
						application.log( ex );
					}
				}
				else {
					jobDocument.setValue( "ProcessNumber", processNumber );
				}
			}
		}

		// Set other fields
		for( Iterator i = fields.iterator(); i.hasNext(); ) {
			String field = (String) i.next();
			if( !field.equals( "ProcessNumber" ) ) {
				String lastNumber = null;
				for( int i2 = 0; i2 < getJobs().size(); i2++ ) {
					JobDocument job = (JobDocument) getJobs().get( i2 );
					Document jobDocument = job.getDocument();
					try {
						// Each later job is numbered from the previous job's value, so the numbers
						// run in sequence. After a failure, the last successful value stays as the
						// base.
						if( i2 == 0 ) {
							jobDocument.autoNumber( field, true );
						}
						else {
							jobDocument.autoNumber( field, true, lastNumber );
						}
						lastNumber = jobDocument.stringValue( field );
					}
					catch( Exception ex ) {
						application.log( ex );
					}
				}
			}
		}
	}


	/**
	 * Every job receives the number first, then the fields configured to follow a ProcessNumber
	 * change are renumbered.
	 */
	public void setNumber( String number ) {
		for( Job job : getJobs() ) {
			job.setProcessNumber( number );
		}
		Set autoNumbersOnChange_ProcessNumber = getAutoNumbersOnChange( application, "ProcessNumber" );
		autoNumbers( autoNumbersOnChange_ProcessNumber );
	}



	public LocalizedString getStateValue() {
		Document processDocument = getProcessDocument();
		if( processDocument != null ) {
			return processDocument.getStateValue();
		} else {
			return null;
		}
	}



	public Color getStateColor() {
		Document processDocument = getProcessDocument();
		if( processDocument != null ) {
			return processDocument.getStateColor();
		} else {
			return null;
		}
	}



	/**
	 * Follows the first job's Process link and keeps the result. Failures are ignored and leave
	 * the field null, so the next call tries again.
	 */
	private Document getProcessDocument() {
		if( processDocument == null ) {
			Document jobDocument = getDocument();
			if( jobDocument != null ) {
				try {
					processDocument = jobDocument.followLink( "Process", false );
				} catch( Exception ex ) {
				}
			}
		}
		return processDocument;
	}


	/**
	 * Every job is recalculated without stopping early; the result is false if any job reports
	 * figures not up to date.
	 */
	public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated ) {
		
		boolean allFiguresUptoDate = true;
		
		for( Job job : getJobs() ) {
			if( !((JobDocument) job).getDocument().recalculateFigures( age, onlyVisible, recalculateOutdated ) ) {
				allFiguresUptoDate = false;
			}
		}
		
		return allFiguresUptoDate;
	}


}
