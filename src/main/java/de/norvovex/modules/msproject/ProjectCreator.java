/*
 * Builds a project structure through a de.norvovex.projectCreation.ProjectCreator from the rows of
 * a Records table read from MS Project. The constructor reads three import flags from the
 * MSProject configuration, and fill uses them in three steps: it fills the top project, walks all
 * records once to create nested projects, jobs and milestones, then walks them again to link jobs
 * and milestones by their predecessor entries. During the first walk a stack of post-id strings
 * tracks the current project nesting, and a table from MS Project id to created lets carries
 * results into the second walk. The top project's planned dates are set last from the collected
 * extremes.
 */
package de.norvovex.modules.msproject;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectCreation.BobLet;
import de.norvovex.projectCreation.JobLet;
import de.norvovex.projectCreation.MilestoneLet;
import de.norvovex.projectCreation.ProjectLet;
import de.norvovex.projectCreation.ProjectTimingLet;
import de.norvovex.projectile.Projectile;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class ProjectCreator
{

	private Application application;
	private MSProject msProject;
	/**
	 * Each import flag stays false unless the configuration document holds a value for its key, so
	 * an absent key and an explicit false behave the same.
	 */
	private boolean ressourcesAreEmployees = false;
	private boolean importRessourceKeys = false;
	/**
	 * Taken from the application's data under the key "Projectile"; fill reads the default
	 * occupation, the config document and the current user from it.
	 */
	private Projectile projectile;
	/**
	 * When set, the MS Project text1 value is copied into Number (projects, milestones) or
	 * ProcessNumber (jobs).
	 */
	private boolean importNumbers;
	
	
	public ProjectCreator( MSProject msProject ) {
		application = msProject.getApplication();
		this.msProject = msProject;
		
		projectile = (Projectile) application.getData( "Projectile" );
		
		if( msProject.getConfig().getDocument().hasValue( "MSProjectResourcesAreEmployees" ) )
		{
			ressourcesAreEmployees =
				msProject.getConfig().getDocument().booleanValue( "MSProjectResourcesAreEmployees" );
		}
		
		if( msProject.getConfig().getDocument().hasValue( "ImportRessourceKeys" ) )
		{
			importRessourceKeys =
				msProject.getConfig().getDocument().booleanValue( "ImportRessourceKeys" );
		}
		
		if( msProject.getConfig().getDocument().hasValue( "ImportNumbers" ) )
		{
			importNumbers =
				msProject.getConfig().getDocument().booleanValue( "ImportNumbers" );
		}
	}
	
	
	// ===============================================================================================
	public void fill( de.norvovex.projectCreation.ProjectCreator creator, Records db ) {
		
		// begin and end collect the earliest start and the latest end over the top project and
		// every project record; jobs and milestones do not take part. They replace the top
		// project's planned dates after both walks.
		DateTime begin;
		begin = null;
		DateTime end;
		end = null;
		
		Hashtable ids;
		ids = new Hashtable();
		
		// set up the top project
		
		Stack projectHierarchy;
		// Holds the post-id strings of the open projects, root "0" at the bottom. After the climb
		// below, the stack size equals the record's level difference, so its top is the record's
		// parent project.
		projectHierarchy = new Stack();
		String parent;
		ProjectLet parentProjectUtil;
		ProjectLet projectUtil;

		// The top project is always requested under post id "0", and every later record hangs
		// below it directly or through nested projects.
		parentProjectUtil = creator.getProject( null, "0" );
		parent = "0";
		projectHierarchy.push( parent );
		
		String defaultOccupation;
		defaultOccupation = null;
		// If the default occupation cannot be read, the exception is dropped and defaultOccupation
		// stays null, which is then passed on to jobs as their occupation.
		try { defaultOccupation = application.getDocument(
			projectile.getDefaultOccupation() ).stringValue( "Occupation" );
		} catch( Exception ignored ) {}
		
		int topProjectId;
		// findTopProject yields a record index or -1; with -1 the level stays 0, so record levels
		// are measured from zero.
		topProjectId = db.findTopProject();
		int topProjectLevel;
		topProjectLevel = 0;

		if( topProjectId != -1 )
		{
			Record topProject;
			topProject = db.get( topProjectId );
			topProjectLevel = topProject.getLevel();
			
			Document projectDocument;
			projectDocument = parentProjectUtil.getDocument();
			
			if( importNumbers ) projectDocument.setValue( "Number",
				topProject.getText1() );
			projectDocument.setValue( "Description", topProject.getName() );
			projectDocument.setValue( "ProjectBeginDatePlanning", topProject.getStart() );
			projectDocument.setValue( "ProjectEndDatePlanning", topProject.getEnd() );
			projectDocument.setValue( "ProjectTimePlanning", topProject.getWork() );
			projectDocument.setValue( "MSProjectId", topProject.getId() );
			projectDocument.setValue( "MSProjectDuration", topProject.getDuration() );
			projectDocument.setValue( "SortIndex", topProject.getSortIndex() );
			// The top project links to its own document as TopProject.
			projectDocument.setValue( "TopProject", new DocumentLink( projectDocument ) );

			if( begin == null || topProject.getStart().compare( begin ) < 0 ) {
				begin = topProject.getStart();
			}
			if( end == null || ( topProject.getEnd() != null && topProject.getEnd().compare( end ) > 0 ) ) {
				end = topProject.getEnd();
			}
		}
		else
		{
			Document projectDocument;
			projectDocument = parentProjectUtil.getDocument();
					
			// Without a top project record, the root project still gets an MS Project id, taken
			// from db.createId().
			projectDocument.setValue( "MSProjectId", db.createId() );
			projectDocument.setValue( "TopProject", new DocumentLink( projectDocument ) );
			
		}

		// ---
		
		creator.disableActions();
		// Priority and currency are written while the creator's actions are disabled, between the
		// disableActions and enableActions calls.
		Document topProjectDocument;
		topProjectDocument = parentProjectUtil.getDocument();
		topProjectDocument.setValue( "Priority", "Priority:3" );

		// Copy config default project values
		Document config;
		config = projectile.getConfig();
		if( config != null )
		{
			config.getValue( "Currency" );
			DocumentLink currencyLink;
			// Currency is copied only when the Projectile config exists and links one; otherwise
			// the top project keeps whatever it had.
			currencyLink = config.documentLinkValue( "Currency" );
			if( currencyLink != null )
			{
				topProjectDocument.setValue( "Currency", currencyLink );
			}
		}
		
		creator.enableActions();
		
		// ---
		
		// create projects, jobs and milestones
		
		int postId;
		// postId tracks record index plus one, including the skipped top project: with the top
		// project at index 0, the record at index 1 gets post id "2". Post ids therefore stay
		// unique and never collide with the root's "0".
		postId = 1;
		
		Hashtable bobletsById;
		bobletsById = new Hashtable();
		
		for( int i = 0; i < db.size(); i++ )
		{
			// The top project record was handled above; postId is still advanced so later post ids
			// stay aligned with their indices.
			if( topProjectId != -1 ) if( topProjectId == i )
			{
				postId ++;
				continue;
			}
			Record record;
			record = db.get( i );
			
			String postIdString;
			postIdString = "" + postId;

			// climb up the tree to the parent level of this record
			
			int levelDifference;
			// Depth of this record below the top project; for example a top project at level 1 and
			// a record at level 3 give 2.
			levelDifference = record.getLevel() - topProjectLevel;
			int stackLevel;
			stackLevel = projectHierarchy.size() - 1;
			// Pops back to the parent level. Example with stack ["0","2","3"] (stackLevel 2):
			// difference 2 pops once, leaving parent "2"; difference 1 pops twice, leaving parent
			// "0"; difference 3 pops nothing, leaving parent "3". A difference of 0 empties the
			// stack, and the parent then falls back to "0".
			if( levelDifference == stackLevel )
			{
				projectHierarchy.pop();
			}
			else if( levelDifference <= stackLevel )
			{
				while( levelDifference <= stackLevel )
				{
					projectHierarchy.pop();
					stackLevel = projectHierarchy.size() - 1;
				}
			}
						
			if( record.isProject() )
			{
				parent = "0";
				// The stack can be empty after popping, so "0" is the fallback parent.
				if( projectHierarchy.size() > 0 )
				{
					parent = (String) projectHierarchy.peek();
				}
				projectUtil = creator.getProject( parent, postIdString );
				// Only projects are pushed, so jobs and milestones never become parents.
				projectHierarchy.push( postIdString );

				Document projectDocument;
				projectDocument = projectUtil.getDocument();

				if( importNumbers ) projectDocument.setValue( "Number",
					record.getText1() );
				projectDocument.setValue( "Description", record.getName() );
				projectDocument.setValue( "ProjectBeginDatePlanning", record.getStart() );
				projectDocument.setValue( "ProjectEndDatePlanning", record.getEnd() );
				projectDocument.setValue( "ProjectTimePlanning", record.getWork() );
				projectDocument.setValue( "MSProjectId", record.getId() );
				projectDocument.setValue( "MSProjectDuration", record.getDuration() );
				projectDocument.setValue( "SortIndex", record.getSortIndex() );				
				
				// The end check skips a null end, so a project without an end date never clears a
				// date found earlier.
				if( begin == null || record.getStart().compare( begin ) < 0 ) begin = record.getStart();
				if( end == null || ( record.getEnd() != null && record.getEnd().compare( end ) > 0 ) ) end = record.getEnd();
			}
			else if( record.isJob() )
			{
				parent = "0";
				if( projectHierarchy.size() > 0 )
				{
					parent = (String) projectHierarchy.peek();
				}

				// determine different resources
				
				String ressourceName = record.getRessourceName();
				String ressourceKey = record.getRessourceKey();
				
				String id2use = record.getId();
			
				JobLet jobUtil;
				// The job key joins post id and resource name, for example "5_Smith", or "5_null"
				// when no name is given.
				jobUtil = creator.getJob( parent, postIdString + "_" + ressourceName );
				
				// create an entry in hashtable for this job
				
				Vector jobs;
				// Maps the MS Project id to every let created for it, because several records can
				// share one id; the timing walk links all of them.
				jobs = (Vector) bobletsById.get( record.getId() );
				if( jobs == null )
				{
					jobs = new Vector();
					bobletsById.put( record.getId(), jobs );
				}
				jobs.add( jobUtil );
				
				Document jobDocument;
				jobDocument = jobUtil.getDocument();

				String jobDesc = record.getName();
				// With resource keys imported, the key is appended in brackets: name "Design" and
				// key "ABC" give "Design [ABC]", and a null name gives just "[ABC]".
				if( importRessourceKeys && ressourceKey != null )
				{
					jobDesc = ( ( jobDesc == null ) ? "" : jobDesc + " " ) + "["+ ressourceKey +"]";
				}
				if( importNumbers ) jobDocument.setValue( "ProcessNumber",
					record.getText1() );
				jobDocument.setValue( "Description", jobDesc );
				jobDocument.setValue( "BeginDatePlanning", record.getStart() );
				jobDocument.setValue( "EndDatePlanning", record.getEnd() );
				jobDocument.setValue( "EstimatedTime", record.getWork() );
				jobDocument.setValue( "MSProjectId", id2use );
				jobDocument.setValue( "MSProjectRessourceId", record.getRessourceId() );
				jobDocument.setValue( "MSProjectDuration", record.getDuration() );
				jobDocument.setValue( "MSProjectShare", record.getShare() );
				jobDocument.setValue( "SortIndex", record.getSortIndex() );
				
				// A failing employee or occupation assignment is dropped, so the job document
				// written above survives and the import continues.
				try
				{
					// With employee resources the job gets the named employee plus the default
					// occupation; otherwise the resource name itself is the occupation, replaced
					// by the default when null or blank.
					if( ressourcesAreEmployees )
					{
						// the resource is the employee
						jobUtil.addEmployee( ressourceName );
						jobUtil.setOccupation( defaultOccupation );
					}
					else
					{
						// the resource is the occupation
						if( ressourceName == null || ressourceName.trim().length() == 0 )
							ressourceName = defaultOccupation;
						jobUtil.setOccupation( ressourceName );
					}
				}
				catch( Exception ignored ) {
				}
			}
			else if( record.isMilestone() )
			{
				parent = "0";
				if( projectHierarchy.size() > 0 )
				{
					parent = (String) projectHierarchy.peek();
				}

				MilestoneLet milestoneUtil;
				// Milestones are keyed by post id alone and registered in the same id table as
				// jobs, so they can be predecessors or successors in timings.
				milestoneUtil = creator.getMilestone( parent, postIdString );
				
				// create an entry in hashtable for this milestone
				
				Vector jobs;
				jobs = (Vector) bobletsById.get( record.getId() );
				if( jobs == null )
				{
					jobs = new Vector();
					bobletsById.put( record.getId(), jobs );
				}
				jobs.add( milestoneUtil );
				
				Document milestoneDocument;
				milestoneDocument = milestoneUtil.getDocument();
				if( importNumbers ) milestoneDocument.setValue( "Number",
					record.getText1() );
				milestoneDocument.setValue( "Description", record.getName() );
				milestoneDocument.setValue( "Date", record.getStart() );
				// The responsible employee is the current Projectile user, not taken from the
				// record.
				milestoneDocument.setValue( "Employee", new DocumentLink( projectile.getUser() ) );
				milestoneDocument.setValue( "MSProjectId", record.getId() );				
				milestoneDocument.setValue( "SortIndex", record.getSortIndex() );
			}
			
			// advance counters

			postId ++;
		}
		
		// create timings
		
		for( int i = 0; i < db.size(); i++ )
		{
			
			
			Record recordA;
			recordA = db.get( i );
			
			// We will only look at jobs and milestones (no project!)
			// because a task is always made out of jobs/milestones
			
			if( recordA.isJob() || recordA.isMilestone() )
			{
			
				// find out predecessors
				// and create a timing entry to go there
				
				Vector predecessors = recordA.getPredecessors();
				
				// Records without predecessors return null, so the null check skips them.
				for( int p = 0; predecessors != null && p < predecessors.size(); p++ ) {
					
					String preId;
					preId = (String) predecessors.get( p );
					
					String projectOrder = "EndStart";
					
					// A suffix sets the dependency type and is cut off the id, ignoring case:
					// "12EE" gives id "12" with EndEnd, "7aa" gives "7" with StartStart, and "9"
					// without a suffix gives "9" with EndStart. The suffixes are tested in the
					// order EE, AE, EA, AA.
					if( preId.toUpperCase().indexOf( "EE" ) != -1 )
					{
						projectOrder = "EndEnd";
						preId = preId.substring( 0, preId.toUpperCase().indexOf( "EE" ) );
					}
					else if( preId.toUpperCase().indexOf( "AE" ) != -1 )
					{
						projectOrder = "StartEnd";
						preId = preId.substring( 0, preId.toUpperCase().indexOf( "AE" ) );
					}
					else if( preId.toUpperCase().indexOf( "EA" ) != -1 )
					{
						projectOrder = "EndStart";
						preId = preId.substring( 0, preId.toUpperCase().indexOf( "EA" ) );
					}
					else if( preId.toUpperCase().indexOf( "AA" ) != -1 )
					{
						projectOrder = "StartStart";
						preId = preId.substring( 0, preId.toUpperCase().indexOf( "AA" ) );
					}
					
					Vector predecessorJobs;
					// Only jobs and milestones were registered, so a predecessor id that names a
					// project, or no record at all, finds nothing and produces no timing.
					predecessorJobs = (Vector) bobletsById.get( preId );
					
					for( int j = 0; predecessorJobs != null && j < predecessorJobs.size(); j++ ) {
					
						BobLet jobA;
						jobA = (BobLet) predecessorJobs.get( j );
						Vector successorJobs;
						successorJobs = (Vector) bobletsById.get( recordA.getId() );
					
						// Every let of the predecessor is linked to every let of the successor;
						// two lets each give four timings.
						for( int k = 0; successorJobs != null && k < successorJobs.size(); k++ ) {
						
							BobLet jobB;
							jobB = (BobLet) successorJobs.get( k );
								
							String jobNameA = jobA.getName();
							String jobNameB = jobB.getName();
							
							ProjectTimingLet projectTimingUtil;
							// The timing is keyed by both let names joined with " - ".
							projectTimingUtil = creator.getProjectTiming( 
								jobNameA +" - "+ jobNameB, jobNameA, jobNameB );
								
							Document projectTimingDocument;
							projectTimingDocument = projectTimingUtil.getDocument();
							projectTimingDocument.setValue( "ProjectOrder", projectOrder );
						}
					}
				}
			}
			
		}
		
		// Written last, so these extremes replace the dates the top project record set; with no
		// project records both stay null.
		parentProjectUtil.getDocument().setValue( "ProjectBeginDatePlanning", begin );
		parentProjectUtil.getDocument().setValue( "ProjectEndDatePlanning", end );
		
		// Passes the configuration's useProcesses setting on to the creator after all structure is
		// built.
		creator.setCreateProcessesFromMsProjectTasks( msProject.getConfig().useProcesses() ); 
	}


	// ---------------------------------------------------------------------------------
	public boolean getImportNumbers()
	{
		// Starts from the "ImportNumbers" config value read in the constructor.
		return importNumbers;
	}


	// ---------------------------------------------------------------------------------
	public void setImportNumbers( boolean importNumbers )
	{
		// Overrides the config value; it takes effect only when called before fill.
		this.importNumbers = importNumbers;
	}
	
	// ---------------------------------------------------------------------------------
	
}
