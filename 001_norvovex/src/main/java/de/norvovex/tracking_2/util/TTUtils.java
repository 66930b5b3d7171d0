/*
 * Builds a new Job document prefilled for one employee, hides or locks its fields according to the
 * time tracker configuration, fills the choices of its Project and Occupation fields, and opens it
 * in a view marked transient. Project choices come either from the shared collection
 * TimeTrackerNewJobProjects, which createJob fills from queries, or from a named query it
 * registers once. getTopProject walks the ParentProject chain so that sub-projects in that
 * collection can be captioned with their top project. The named collections are looked up in the
 * application's collection manager and cleared before each refill, so a refill replaces what an
 * earlier call left there.
 */
package de.norvovex.tracking_2.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.TTConfig;

/**
 * Only static helpers; the class keeps no fields, and all state it touches lives in the
 * application's named collections, queries and views.
 */
public class TTUtils {
  
  /**
   * Creates a new Job document for the given employee, configures
   * its fields according to the time tracker configuration and
   * shows it in a transient view.
   *
   * @param application
   * @param config The configuration of the time tracker
   * @param employee Someone who is doing a job.
   */
	public static void createJob( Application application,
				      TTConfig config,
				      Document employee )
			throws ApplicationException {
    
    // Fetched from the application data by key and cast without a check; the default-occupation
    // branch below is its only reader.
    Projectile projectile = ( Projectile )application.getData(
					       "Projectile" );
    
    // Nothing in this method stores the document; it is only filled in and shown at the end.
    Document job = application.createDocument( "Job" );
    job.setValue( "BeginDatePlanning", new DateTime() );
    job.setValue( "Employee", new DocumentLink( employee ) );
    // Always read only
    job.setProperty( job.getIndex( "Employee" ), "Enabled", new Value( false ) );

    // The Project field starts with a fixed byte value, the same value the subProjectsOnly filters
    // below compare ParentProject against.
    job.setValue( "Project", new Value( (byte) 8 ) );
    job.setProperty( job.getIndex( "Project" ), "OnConfirm", new Value(
			            "actionEvent:OnConfirm_Project" ) );
    job.setProperty( job.getIndex( "Project" ), "ShowCopy", new Value( false ) );
    job.setProperty( job.getIndex( "Project" ), "ShowPaste", new Value( false ) );
    job.setProperty( job.getIndex( "Project" ), "ShowGoto", new Value( false ) );
    
    // The priority is "Priority:0" when jobPriority0 is set and "Priority:3" otherwise; the field
    // is hidden unless showAllFields is on.
    if ( config.getCreateJob_jobPriority0() )
		job.setValue( "Priority", "Priority:0" );
    else
		job.setValue( "Priority", "Priority:3" );
    if ( !config.getCreateJob_showAllFields() )
      job.setProperty( job.getIndex( "Priority" ), "Visible", new Value( false ) );
    
    job.setValue( "EstimatedTime", 0.0 );
    if ( !config.getCreateJob_showAllFields() )
      job.setProperty( job.getIndex( "EstimatedTime" ), "Visible", new Value( false ) );
    // BilledTime and Closed are hidden whatever the configuration says.
    job.setProperty( job.getIndex( "BilledTime" ), "Visible", new Value( false ) );
    job.setProperty( job.getIndex( "Closed" ), "Visible", new Value( false ) );
    
    // With showAllFields off, the optional fields are hidden and Description and Job become read
    // only.
    if ( !config.getCreateJob_showAllFields() ) {
      job.setProperty( job.getIndex( "Free" ), "Visible", new Value( false ) );
      job.setProperty( job.getIndex( "Link" ), "Visible", new Value( false ) );
      job.setProperty( job.getIndex( "Note" ), "Visible", new Value( false ) );
      job.setProperty( job.getIndex( "Description" ), "Enabled", new Value( false ) );
      job.setProperty( job.getIndex( "Job" ), "Enabled", new Value( false ) );
      job.setProperty( job.getIndex( "ActualTime" ), "Visible", new Value( false ) );
      job.setProperty( job.getIndex( "State" ), "Visible", new Value( false ) );
      // AutomatedReleaseForTimeTracker is touched only when the Job document carries that field.
      if ( job.hasValue( "AutomatedReleaseForTimeTracker" ) )
	job.setProperty( job.getIndex( "AutomatedReleaseForTimeTracker" ), "Visible", new Value( false ) );
    }
    
    if ( config.getCreateJob_hideOccupation() )
      job.setProperty( job.getIndex( "Occupation" ), "Visible", new Value( false ) );
    
    // The default occupation comes from the shared object fetched above; otherwise the first
    // result of an occupation query is used. That query has no sorting set, so which occupation
    // counts as first depends on the datastore's order. If it finds none and the field is visible,
    // the field stays empty and the job is still shown.
    if ( config.getCreateJob_defaultOccupation() ) {
      DocumentLink defaultOccupation = projectile.getDefaultOccupation();
      job.setValue( "Occupation", defaultOccupation );
    }
    else {
	    Query q = new Query();
	    q.setDocumentType( "Occupation" );
	    // With access control off, the query is not narrowed by the current user's rights.
	    q.setAccessControl( false );
	    CollectionDocument occupations = application.performQuery( q );
	    if ( occupations.getDocumentCount() != 0 )
	    	job.setValue( "Occupation", occupations.getDocumentLink( 0 ) );
	    else if ( config.getCreateJob_hideOccupation() ) {
	    	// No occupation available while the field is hidden: the job is not shown
	    	return;
	    }
    }
    
    // Marks the job as created by the time tracker
    job.setProperty( "TimeTrackerJobCreation", new Value( true ) );
    
    if ( job.getProperty( job.getIndex( "Project" ), "Hierarchy2" ) == null ) { // Projects are offered through a collection
	
	// With projectRestriction on, only projects whose ProjectTeam contains the employee are
	// offered, sorted ascending by the Project field. Otherwise every project that passes the
	// status filter is offered, in the application's descriptive sorting.
	if ( config.getCreateJob_projectRestriction() ) {
	    job.setProperty( "Project", "Collection", new Value( "TimeTrackerNewJobProjects" ) );
	    job.removeProperty( job.getIndex( "Project" ), "Query" );
	    Query q = new Query();
	    q.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Description" ) );
	    q.setDocumentType( "Project" );
	    q.setAccessControl( false );
	    q.add( Query.exp( "ProjectTeam", "contains", new Value( new DocumentLink( employee ) ) ) );
	    // With onlyActiveProjects off, the status filter accepts Active, Advance, Open and
	    // Passive; with it on, only Active and Advance.
	    if ( config.getCreateJob_onlyActiveProjects() == false )
		q.add( Query.or( Query.or( Query.exp( "Active", "=", new Value( "Active" ) ), Query.exp( "Active", "=", new Value( "Advance" ) ) ), Query.or( Query.exp( "Active", "=", new Value( "Open" ) ), Query.exp( "Active", "=", new Value( "Passive" ) ) ) ) );
	    else
		q.add( Query.or( Query.exp( "Active", "=", new Value( "Active" ) ), Query.exp( "Active", "=", new Value( "Advance" ) ) ) );
	    // subProjectsOnly drops every project whose ParentProject equals the fixed byte value set
	    // on the Project field above.
	    if ( config.getCreateJob_subProjectsOnly() )
		q.add( Query.exp( "ParentProject", "!=", new Value( (byte) 8 ) ) );
	    Sorting sorting = new Sorting( application );
	    sorting.sort( "Project", true );
	    q.setSorting( sorting );
	    CollectionDocument projects = application.performQuery( q );
	    Collection projectsCollection = application.getCollectionManager().getCollection( "TimeTrackerNewJobProjects" );
	    // Emptied before the refill so that projects offered for an earlier employee or
	    // configuration don't remain.
	    projectsCollection.clear();
	    projectsCollection.add( projects.getCollection(), false );
	}
	else {
	    // Same collection and filters as the restricted branch but without the ProjectTeam
	    // condition.
	    job.setProperty( "Project", "Collection", new Value( "TimeTrackerNewJobProjects" ) );
	    job.removeProperty( job.getIndex( "Project" ), "Query" );
	    Query q = new Query();
	    q.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Description" ) );
	    q.setDocumentType( "Project" );
	    q.setAccessControl( false );
	    if ( config.getCreateJob_onlyActiveProjects() == false )
		q.add( Query.or( Query.or( Query.exp( "Active", "=", new Value( "Active" ) ), Query.exp( "Active", "=", new Value( "Advance" ) ) ), Query.or( Query.exp( "Active", "=", new Value( "Open" ) ), Query.exp( "Active", "=", new Value( "Passive" ) ) ) ) );
	    else
		q.add( Query.or( Query.exp( "Active", "=", new Value( "Active" ) ), Query.exp( "Active", "=", new Value( "Advance" ) ) ) );
	    if ( config.getCreateJob_subProjectsOnly() )
		q.add( Query.exp( "ParentProject", "!=", new Value( (byte) 8 ) ) );
	    q.setSorting( application.getDescriptiveSorting() );
	    CollectionDocument projects = application.performQuery( q );
	    Collection projectsCollection = application.getCollectionManager().getCollection( "TimeTrackerNewJobProjects" );
	    projectsCollection.clear();
	    projectsCollection.add( projects.getCollection(), false );
	}
	
	// Rebuilds the shared collection so that each sub-project's caption is prefixed with its top
	// project's display name. For example, a project "Design" whose parent chain ends at "Alpha"
	// is listed as "Alpha - Design", while a top-level project keeps its entry as it was.
	if ( config.getCreateJob_projectCaptionIncludeTopProject() ) {
	    Query q = new Query();
	    q.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Description" ) );
	    q.setSpecialProperty( "SQL_FieldRequired_2", new Value( "ParentProject" ) );
	    q.setDocumentType( "Project" );
	    q.setAccessControl( false );
	    q.add( Query.exp( "ParentProject", "=", new Value( (byte) 8 ) ) );
	    
	    application.performQuery( q );
	    
	    Collection projectsCollection = new Collection( application.getCollectionManager().getCollection( "TimeTrackerNewJobProjects" ) );
	    Collection projectsCollectionWithCaption = application.getCollectionManager().getCollection( "TimeTrackerNewJobProjects" );
	    projectsCollectionWithCaption.clear();
	    projectsCollectionWithCaption.sort( new Sorting( application ) );
	    
	  for ( int i = 0; i < projectsCollection.size(); i++ ) {
	    Value projectValue = projectsCollection.get( i );
	    DocumentLink projectLink = projectValue.documentLinkValue();
	    // The top project is the last document reached by following ParentProject links, which for
	    // a top-level project is the project itself.
	    Document topProject = TTUtils.getTopProject( application, projectLink );
	    
	    if ( projectLink.equals( new DocumentLink( topProject ) ) ) {
		projectsCollectionWithCaption.add( projectValue );
	    }
	    else {
		// The caption is set on the link object itself, which is then wrapped in a new Value and
		// added to the collection.
		projectLink.setCaption( topProject.getDisplayName( false ) + " - " + application.getCaption( projectLink, false ) );
		projectsCollectionWithCaption.add( new Value( projectLink ) );
	    }
	    
	  }
	}
    }
    else { // Projects are offered through the query
	// The named query is registered only when the query manager doesn't have it yet; later calls
	// reuse the first registration, including the status filter chosen by onlyActiveProjects at
	// that time.
	if ( application.getQueryManager().getQuery( "System_NoAccess_ProjectActiveOrPassive" ) == null ) {
	    Query noAccessQuery = new Query( "System_NoAccess_ProjectActiveOrPassive" );
	    noAccessQuery.setAccessControl( false );
	    noAccessQuery.setDocumentType( "NoSuchDocument" );
	    if ( config.getCreateJob_onlyActiveProjects() == false )
		noAccessQuery.add( Query.or( Query.or( Query.exp( "Active", "=", new Value( "Active" ) ), Query.exp( "Active", "=", new Value( "Advance" ) ) ), Query.or( Query.exp( "Active", "=", new Value( "Open" ) ), Query.exp( "Active", "=", new Value( "Passive" ) ) ) ) );
	    else
		noAccessQuery.add( Query.or( Query.exp( "Active", "=", new Value( "Active" ) ), Query.exp( "Active", "=", new Value( "Advance" ) ) ) );
	    application.getQueryManager().addQuery( noAccessQuery );
	}
	job.setProperty( "Project", "Query", new Value( "System_NoAccess_ProjectActiveOrPassive" ) );
    }
    
    // The TT_SubProjectOnly marker is set in both the collection branch and the query branch.
    if ( config.getCreateJob_subProjectsOnly() )
	job.setProperty( "Project", "TT_SubProjectOnly", new Value( true ) );
    
    // With employeeOccupations on, the job gets a new template document built from the Job
    // template and given its properties, with its own template link cleared. Occupation's Query
    // and Hierarchy2 properties are then removed on both that template and the job, and the field
    // points to the TimeTracker_Job_Occupations collection, filled from the employee's Skills.
    if ( config.getCreateJob_employeeOccupations() ) {
      Document template = new DocumentImpl( application.getTemplate( "Job" ), true, false );
      job.setTemplate( template );
      template.setProperties( application.getTemplate( "Job" ).getProperties() );
      template.setTemplate( null );
      template.removeProperty( template.getIndex( "Occupation" ), "Query" );
      template.removeProperty( template.getIndex( "Occupation" ), "Hierarchy2" );
      job.removeProperty( job.getIndex( "Occupation" ), "Query" );
      job.removeProperty( job.getIndex( "Occupation" ), "Hierarchy2" );
      job.setProperty( "Occupation", "Collection", new Value( "TimeTracker_Job_Occupations" ) );
      Collection occupations = application.getCollectionManager().getCollection( "TimeTracker_Job_Occupations" );
      occupations.clear();
      occupations.add( employee.collectionValue( "Skills" ), true );
    }
    
    application.showDocument( job );
    // Both calls act on getCurrentView, so they rely on showDocument having made the job's view
    // the current one.
    application.getViewManager().unregisterViewForDocument( application.getCurrentView(),
							    new DocumentLink( job ) );
    application.getCurrentView().setTransient( true );
  }
  
  /**
   * Follows ParentProject links with access control off until a project has no parent, and returns
   * the last project loaded. For a chain C to B to A it returns A. If a load fails, the error is
   * logged and the last project loaded so far is returned. That is null if the first load fails or
   * projectLink is null.
   */
  public static Document getTopProject( Application application, DocumentLink projectLink ) {
      Document project = null;
      while ( projectLink != null ) {
	  // This changes the link object passed in by the caller as well as each parent link read
	  // along the way.
	  projectLink.setAccessControl( false );
	  try {
	      project = application.getDocument( projectLink );
	      projectLink = project.documentLinkValue( "ParentProject" );
	  }
	  catch ( DataNotFoundException ex ) {
	      ApplicationException apEx = new ApplicationException( new LocalizedString( "Error", "Could not load ParentProject:", projectLink.toString() ) );
	      application.log( apEx );
	      break;
	  }
	  catch ( Exception ex ) {
	      application.log( ex );
	      break;
	  }
      }
      return project;
  }
  
}
