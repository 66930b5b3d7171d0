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
import com.infodesire.v20.util.CollectionUtils;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Linkable;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.info.ProgressImpl;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.simple.ProcessSimple;
import de.norvovex.pmkernel.util.JobUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A process has no document of its own. It is the set of jobs sharing a process id, and its data
 * is read from those jobs, mostly the first one.
 */
public class ProcessDocument extends ProcessSimple
{

	private Application application;
	private Datastore datastore;

	/**
	 * The project to which this process belongs. May be null.
	 * If not null, the jobs are taken from the project.
	 */
	private Project project;

	protected ProcessDocument( Datastore datastore )
	{
		this.datastore = datastore;
		this.application = datastore.getApplication();
	}

	/**
	 * Constructs a process belonging to a project.
	 * @param datastore The datastore in which the process
	 * will be stored.
	 * @param project The optional project to belong to.
	 */
	public ProcessDocument( Datastore datastore, Project project )
	{
		this.project = project;
		this.datastore = datastore;
		this.application = datastore.getApplication();
	}

	/**
	 * Constructs a process belonging to a particular process id.
	 * @param datastore The datastore in which the process
	 * will be stored.
	 * @param id The process id - optional, may be null.
	 */
	public ProcessDocument( Datastore datastore, String id )
	{
		this( datastore, (Project)null );
		// Calls super.setId because the override walks getJobs, which would load jobs during
		// construction.
		super.setId( id );
	}

	public Entity find( String id )
	{
		// Loads the jobs as a side effect. An id with no jobs counts as not found.
		ProcessDocument process = new ProcessDocument( datastore, id );
		if ( process.getJobs().size() == 0 )
			return null;
		else
			return process;
	}

	protected void loadJobs()
	{
		// With a project, the project's jobs are filtered in memory instead of queried. Every
		// project job needs a non-null process id here.
		if ( project != null )
		{
			EntityListImpl jobs = new EntityListImpl( this );
			EntityList projectJobs = project.getJobs();
			for ( int i=0; i<projectJobs.size(); i++ )
			{
				Job job = (Job)projectJobs.get( i );
				if ( job.getProcessId().equals( getId() ))
				{
					jobs.add( job );
				}
			}
			setJobs( jobs );
		} else
		{
			Query query = Query.create( false, "Job" );
			query.add( Query.exp( "ProcessId", "=", Value.create( getId() )));
			CollectionDocument jobDocuments = application.perform( query, datastore );
			EntityListImpl jobs = new EntityListImpl( this );
			for ( int i=0; i<jobDocuments.getDocumentCount(); i++ )
			{
				jobs.add( new JobDocument( jobDocuments.getDocument( i )) );
			}
			setJobs( jobs );
		}
	}

	public void save()
		throws ApplicationException, DatastoreException
	{
		// Process id and number are read from the first job before either save pass. ProcessGroup
		// is true only with more than one job. With no jobs nothing is saved.
		EntityList jobs = getJobs();
		if ( jobs.size() > 0 )
		{
			Job job0 = (Job)jobs.get( 0 );
			String processId = job0.getProcessId();
			String processNumber = job0.getProcessNumber();

			// save all jobs, then assign the process id, process
			// number and process group flag and save every job again.
			for ( int i=0; i<jobs.size(); i++ )
			{
				jobs.get( i ).save();
			}
			for ( int i=0; i<jobs.size(); i++ )
			{
				Job job = (Job)jobs.get( i );
				job.setProcessId( processId );
				job.setProcessNumber( processNumber );
				job.setProcessGroup( jobs.size() > 1 );
				jobs.get( i ).save();
			}
		}
	}

	public void remove()
		throws ApplicationException, DatastoreException
	{
		for ( int i=0; i<getJobs().size(); i++ )
		{
			getJobs().get( i ).remove();
		}
	}

	protected void loadIncomingTimings()
	{
		setIncomingTimings( loadTimings( true ));
	}

	protected void loadOutgoingTimings()
	{
		setOutgoingTimings( loadTimings( false ));
	}

	private EntityList loadTimings( boolean incoming )
	{
		// the same linked entity may be reached from several jobs
		// of this process, so the linked entities (jobs replaced by
		// their process) are collected in a map keyed by their
		// address, and the timing list is built from it.
		Map uniqueEntities = new HashMap();

		EntityList jobs = getJobs();
		for ( int j=0; j<jobs.size(); j++ )
		{
			JobDocument job = (JobDocument)jobs.get( j );
			Query query = Query.create( false, "ProjectTiming" );
			// Incoming timings match this process's jobs as JobB and take JobA as the other end;
			// outgoing ones are the reverse.
			query.add( Query.exp( ( incoming ? "JobB" : "JobA" ), "=", Value.create( job.getDocument().createDocumentLink() )));
			CollectionDocument documents = application.perform( query, datastore );
			for ( int t=0; t<documents.getDocumentCount(); t++ )
			{
				Document document = documents.getDocument( t );
				try
				{
					Entity entity = DocumentEntityFactory.load(
						document.documentLinkValue(
							( incoming ? "JobA" : "JobB" )),
							application );
					if ( entity.getEntityType() == EntityType.JOB )
					{
						entity = ((Job)entity).getProcess();
					}
					EntityAddress address = new EntityAddress( entity );
					// Entities with the same formatted address collapse to one, and the last one
					// wins. The result order follows the HashMap and is unspecified.
					uniqueEntities.put( address.format(), entity );
				} catch ( BrokenLinkException ex )
				{
					application.log( ex );
				}
			}
		}
		EntityList result = new EntityListImpl( this );
		for ( Iterator i=uniqueEntities.values().iterator(); i.hasNext(); )
		{
			if ( incoming )
				result.add( new ProjectTimingDocument( (Linkable)i.next(), this, datastore ));
				else
					result.add( new ProjectTimingDocument( this, (Linkable)i.next(), datastore ));
		}
		return result;
	}

	/**
	 * Pushes this process to every job, which loads the jobs if they are not loaded yet.
	 */
	public void setId( String id )
	{
		super.setId( id );
		for ( int i=0; i<getJobs().size(); i++ )
		{
			((Job)getJobs().get( i )).setProcess( this );
		}
	}

	/**
	 * Checks whether all jobs of this process are valid.
	 * @return Null, if all is valid, otherwise a <code>DocumentValidity</code>
	 * describing the problems.
	 */
	public DocumentValidity checkValid()
	{
		// The first non-null job validity is reused as the result, and the later ones are added
		// into that same object.
		DocumentValidity validity = null;
		for ( int i=0; i<getJobs().size(); i++ )
		{
			DocumentValidity jobValidity = getJobs().get( i ).checkValid();
			if ( jobValidity != null )
			{
				if ( validity == null )
					validity = jobValidity;
					else
						validity.add( jobValidity );
			}
		}
		return validity;
	}

	public String getCaption( boolean includeType )
	{
		EntityList jobs = getJobs();
		if ( jobs.size() > 0 )
		{
			Job job = (Job)jobs.get( 0 );
			String result = job.getProcessNumber() + " " + job.getDescription();
			if ( includeType )
				result = application.getCaption( "Document", "Process" ) + " " + result;
			return result;
		} else
		{
			return super.getCaption( includeType );
		}
	}

	/**
	 * The job list itself is kept. Only the timing lists are dropped, so they are rebuilt from the
	 * reloaded jobs.
	 */
	public void reload()
			throws DatastoreException
	{
		for ( int i=0; i<getJobs().size(); i++ )
		{
			((Job)getJobs().get( i )).reload();
		}
		super.setIncomingTimings( null );
		super.setOutgoingTimings( null );
	}

	public void setProject( Project project )
	{
		for ( int i=0; i<getJobs().size(); i++ )
		{
			JobDocument job = (JobDocument)getJobs().get( i );
			job.setProject( project );
		}
	}

	/**
	 * Cache shared by every caller in the JVM and keyed only by the changed field name, so the
	 * first application to ask for a field fixes its answer for all.
	 */
	private static Map autoNumbersOnChange = new HashMap();

	/**
	 * Gets the fields of a job that should be auto numbered
	 * when the specified field changes.
	 * @param application The application.
	 * @param changedField The changed field.
	 * @return A set of field names.
	 */
	public static synchronized Set getAutoNumbersOnChange( Application application, String changedField )
	{
		Set autoNumbers = (Set)autoNumbersOnChange.get( changedField );
		if ( autoNumbers == null )
		{
			autoNumbers = new HashSet();
			// The set is cached before it is filled and is then filled in place. A field without
			// the property stays cached as an empty set.
			autoNumbersOnChange.put( changedField, autoNumbers );

			Document jobTemplate = application.getTemplate( "Job" );

			Value autoNumberOnChange =
				jobTemplate.getProperty( changedField, "AutoNumberOnChange" );
			if ( autoNumberOnChange != null )
			{
				new HashSet();
				// Field names may be separated by spaces, commas or semicolons: "A, B;C" yields A,
				// B and C.
				CollectionUtils.add( autoNumbers,
					new StringTokenizer(
						autoNumberOnChange.stringValue(), " ,;" ));
			}
		}
		return autoNumbers;
	}

	/**
	 * The first job's document stands for the process; returns null when there are no jobs.
	 */
	public Document getDocument()
	{
		EntityList jobs = getJobs();
		if ( jobs.size() > 0 )
		{
			return ((JobDocument)jobs.get( 0 )).getDocument();
		} else
			return null;
	}

	/**
	 * The state comes from progress, or is derived from time-to-completion, with null counting as
	 * 0. Each job then gets a time-to-completion derived from that common state. When
	 * independentStateAndTimeToCompletion is true, a value the caller left null stays null for
	 * every job. For example, a state of 0.5 with a null time-to-completion saves only the state.
	 */
	public void saveProgress( Progress progress, Date date, boolean independentStateAndTimeToCompletion )
		throws DatastoreException, ApplicationException
	{
		// first, calculate the general state
		double state = 0.0d;
		if ( progress.getState() == null )
		{
			double timeToCompletion = progress.getTimeToCompletion() == null ? 0d : progress.getTimeToCompletion().doubleValue();
			state = JobUtils.calculateStateFromTimeToCompletion( this, date, timeToCompletion, TimeTrackingCache.NO_CACHE );
		} else
		{
			state = progress.getState().doubleValue();
		}

		EntityList jobs = getJobs();
		for ( int i=0; i<jobs.size(); i++ )
		{
			Job job = (Job)jobs.get( i );
			Double stateDouble = null;
			if ( !independentStateAndTimeToCompletion || progress.getState() != null )
				stateDouble = new Double( state );
			Double timeToCompletionDouble = null;
			if ( !independentStateAndTimeToCompletion || progress.getTimeToCompletion() != null )
				timeToCompletionDouble = new Double( JobUtils.calculateTimeToCompletionFromState( job, date, state, TimeTrackingCache.NO_CACHE ));

			job.saveProgress( new ProgressImpl( stateDouble, timeToCompletionDouble ), date );
		}
	}

	/**
	 * Removes the progress specified directly for this process from
	 * as of the specified date.
	 * @param date The date from which onwards the progress info will
	 * be removed.
	 */
	public void removeProgress( Date date )
		throws DatastoreException, ApplicationException
	{
		EntityList jobs = getJobs();
		for ( int i=0; i<jobs.size(); i++ )
		{
			Job job = (Job)jobs.get( i );
			job.removeProgress( date );
		}
	}

	/**
	 * ProcessNumber is auto-numbered on the first job and copied to the others; if numbering
	 * fails, the later jobs receive null. Other fields are numbered only from the second job on,
	 * each chained on the previous job's value, with the second job starting from null.
	 */
	private void autoNumbers( Set fields )
	{
		if ( fields.contains( "ProcessNumber" ))
		{
			String processNumber = null;
			for ( int i=0; i<getJobs().size(); i++ )
			{
				JobDocument job = (JobDocument)getJobs().get( i );
				Document jobDocument = job.getDocument();
				if ( i == 0 )
				{
					// we are the first job in this process,
					// so automatically assign a process number.
					try
					{
						jobDocument.autoNumber( "ProcessNumber", true );
						processNumber = jobDocument.stringValue( "ProcessNumber" );
					} catch ( Exception ex )
					{
						application.log( ex );
					}
				} else
				{
					// the first job of this process has
					// already been assigned a process number,
					// let's use this number here.
					jobDocument.setValue( "ProcessNumber", processNumber );
				}
			}
		}

		for ( Iterator fieldIterator = fields.iterator(); fieldIterator.hasNext(); )
		{
			String field = (String)fieldIterator.next();
			if ( !field.equals( "ProcessNumber" ))
			{
				String lastNumber = null;
				for ( int i=0; i<getJobs().size(); i++ )
				{
					JobDocument job = (JobDocument)getJobs().get( i );
					if ( i > 0 )
					{
						Document jobDocument = job.getDocument();
						try
						{
							jobDocument.autoNumber( field, true, lastNumber );
							lastNumber = jobDocument.stringValue( field );
						} catch ( Exception ex )
						{
							application.log( ex );
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the number on every job, then renumbers the job fields configured to follow a
	 * ProcessNumber change.
	 */
	public void setNumber( String number )
	{
		for ( int i=0; i<getJobs().size(); i++ )
		{
			((Job)getJobs().get( i )).setProcessNumber( number );
		}
		Set processNumberAutoNumbers = getAutoNumbersOnChange( application, "ProcessNumber" );
		autoNumbers( processNumberAutoNumbers );
	}

}
