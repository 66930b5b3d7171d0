package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.AccessManagerImpl;
import com.infodesire.v20.access.AccessUtils;
import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.util.BaseException;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.event.ProjectClosedEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * 
 * This class is a baseobject for managing projects
 * 
 *
 */
public class Project extends BusinessObjectImpl {

	/**
	 * Wrapped project document. Several getters return a neutral value when it is null, but
	 * activation, closing and access-group code use it without that check.
	 */
	protected Document document;
	
	/**
	 * 
	 * Copies a projectpriority to all sub-projects
	 * 
	 */
	public boolean setPriority() {

		if ( document == null ) {

			return false;

		}


		Application application = document.getApplication();

		Value parentValue = document.getValue( "ParentProject" );
		// Only a top project pushes its values down. For a sub-project nothing changes and false
		// is returned.
		if ( parentValue != null && !parentValue.isNull() ) {

			return false;

		}

		Value priority = document.getValue( "Priority" );
		Value costUnit = document.getValue( "CostUnit" );

		CollectionDocument allSubs = getSubprojects( true, false );
		if ( allSubs == null ) {

			return true;

		}

		for ( int i = 0; i < allSubs.getDocumentCount(); i++ ) {

			Document sub = allSubs.getDocument( i );
			sub.getValue( "Priority" ).setValue( priority );

			DocumentTemplate template = application.getTemplate( "Project" );
			// CostUnit is copied only when the template field has no Collection property. Priority
			// is always copied.
			if ( template.getField( template.getIndex( "CostUnit" ) ).getProperty( "Collection" ) == null ) {

				sub.getValue( "CostUnit" ).setValue( costUnit );

			}

			try {

				// A failed save is logged and the loop goes on. Some sub-projects may keep old
				// values while true is still returned.
				sub.save( true );

			}
			catch ( DatastoreException ex ) {

				application.log( ex );

			}
			catch ( ApplicationException ex ) {

				application.log( ex );

			}

		}

		return true;

	}
	
	
	/**
	 * Get this projects budget in money units
	 */
	public double getBudget() {
		// Needs a document; unlike the two-argument form it has no null check.
		return document.doubleValue( "Budget" );
	}
	
	
	/**
	 * Calculates the budget
	 * 
	 * @param deep include sub-projects
	 * @param useAccessRights access rights
	 */
	public double getBudget( boolean deep, boolean useAccessRights ) {

		double budget = 0;

		if ( document == null ) {
			return 0.0;
		}
		budget = document.doubleValue( "Budget" );
		

		Application application = document.getApplication();

		if ( deep ) {

			CollectionDocument subProjects = getSubprojects( true, useAccessRights );
			for ( int i = 0; i < subProjects.getDocumentCount(); i++ ) {

				DocumentLink projectLink = subProjects.getDocumentLink( i );
				projectLink.setAccessControl( useAccessRights );

				Document subProject = null;
				try {

					subProject = application.getDocument( projectLink );
					// Unreadable or missing sub-projects are skipped without a log. Example: own
					// budget 1000 plus readable subs of 250 and 300 gives 1550.
					budget += subProject.doubleValue( "Budget" );

				}
				catch ( AccessException ex ) {
				}
				catch ( DataNotFoundException ex ) {
				}

			}

		}

		return budget;

	}
	

	
	/**
	 * Get this projects customer document.
	 */
	public Document getCustomer() {
		return getCustomer( true );
	}
	
	
	/**
	 * Get this projects customer document.
	 */
	public Document getCustomer( boolean useAccessControl ) {

		if ( document == null ) {

			return null;

		}

		Value temp = document.getValue( "Customer" );
		if ( temp == null || temp.isNull() ) {

			return null;

		}

		Application application = document.getApplication();

		DocumentLink parentLink = temp.documentLinkValue();
		parentLink.setAccessControl( useAccessControl );

		Document parent = null;
		try {

			// Returns null, after logging, when the customer cannot be read or no longer exists.
			// Callers get the same null as for an empty field.
			parent = application.getDocument( parentLink );

		}
		catch ( AccessException ex ) {

			application.log( ex );

		}
		catch ( DataNotFoundException ex ) {

			application.log( ex );

		}

		return parent;

	}
	
	/**
	 * Get this projects contact document.
	 */
	public Document getContact() {
		return getContact( true );
	}
	
	
	
	
	/**
	 * Get this projects contact document.
	 */
	public Document getContact( boolean useAccessControl ) {

		if ( document == null ) {

			return null;

		}

		Value temp = document.getValue( "Contact" );
		if ( temp == null || temp.isNull() ) {

			return null;

		}

		Application application = document.getApplication();

		DocumentLink parentLink = temp.documentLinkValue();
		parentLink.setAccessControl( useAccessControl );

		Document parent = null;
		try {

			// Same null result as for an empty field when the contact cannot be read or is gone.
			parent = application.getDocument( parentLink );

		}
		catch ( AccessException ex ) {

			application.log( ex );

		}
		catch ( DataNotFoundException ex ) {

			application.log( ex );

		}

		return parent;

	}
	

	/**
	 * 
	 * Activates a project. If there are parent projects, they are also activated.
	 * Sub-projects of a project are not activated.
	 */
	public boolean activate( boolean force ) throws DatastoreException, ApplicationException {

		if ( !force ) {

			if ( !checkActivateUp() ) {

				// Rollen nicht vorhanden
				return false;

			}

		}

		// Das "normale" Projekt aktivieren
		if ( activateThis() ) {

			// Never taken, because activateThis() returns false. Activation therefore always
			// continues with the parent.
			return true;

		}

		// M\u00FCssen Mutterprojekt auch aktivieren
		Document parent = getParent( false );
		if ( parent != null ) {

			Project parentUtil = new Project( parent );
			if ( parentUtil.activate( force ) ) {

				return true;

			}

		}

		return true;

	}


	/**
	 * 
	 * Interne Aktivierungsmethode
	 * Pr\u00FCft nicht mehr nach Rollen und aktiviert alle gleich!
	 * 
	 * @throws DatastoreException
	 * @throws ApplicationException
	 */
	protected void activateAllSubsInternal() throws DatastoreException, ApplicationException {

		CollectionDocument sub = getSubprojects( false, false );
		for ( int i = 0; i < sub.getDocumentCount(); i++ ) {

			Document subProject = sub.getDocument( i );

			subProject.setValue( "Active", ProjectActivity.ACTIVE.toString() );

			// Copy of the sub-project, reloaded from the store, so stateChange sees the stored
			// state as old and the edited one as new. Notifications are off on the copy.
			Document oldProject = new DocumentImpl( subProject, true, false );
			oldProject.setNotifyOn( false );
			try {

				oldProject.reload();

			}
			catch ( DatastoreException ex ) {

				application.log( ex );
				// A reload failure ends the whole call. Remaining sub-projects and this project
				// are not activated.
				return;

			}

			ProjectUtils.stateChange( oldProject, subProject, null );

			Project handler = new Project( subProject );
			handler.activateAllSubsInternal();

		}

		// Zum Schluss erst mich selbst aktivieren
		activateThis();

	}


	/**
	 * 
	 * Reloads this project, sets it active and saves it.
	 * 
	 * @return always false
	 * 
	 * @throws DatastoreException
	 * @throws ApplicationException
	 */
	protected boolean activateThis() throws DatastoreException, ApplicationException {

		// Achtung, reload!
		document.reload();
		document.setValue( "Active", ProjectActivity.ACTIVE.toString() );

		if ( document.hasValue( "Probability" ) ) {

			document.setValue( "Probability", 100 );

		}

		document.save( true );


		// Always returns false, so activate() never stops after this project and always goes on to
		// the parent chain.
		return false;

	}


	/**
	 * 
	 * @throws DatastoreException
	 * @throws ApplicationException
	 */
	public boolean activateAllSubs() throws DatastoreException, ApplicationException {

		// Requires access level 3 or more on this project, every ancestor and every descendant
		// before anything changes. The later activate(true) runs this project and its ancestors
		// again without repeating the check.
		if ( !checkActivate() ) {

			return false;

		}

		// Zuerst alle untergeordneten Projekte
		activateAllSubsInternal();

		// Danach mich selbst aktivieren
		activate( true );

		return true;

	}


	protected boolean checkActivate() {

		if ( checkActivateUp() && checkActivateSubs() ) {

			return true;

		}

		return false;

	}



	protected boolean checkActivateUp() {

		byte access = document.getAccess();
		// A level below 3 refuses activation. The check recurses to the top project, so one
		// ancestor below the level blocks it.
		if ( access < 3 ) {

			return false;

		}

		Document parent = getParent( false );
		if ( parent != null ) {

			Project handler = new Project( parent );
			if ( !handler.checkActivateUp() ) {

				//  Rollen nicht vorhanden
				return false;

			}

		}

		return true;

	}


	protected boolean checkActivateSubs() {

		byte access = document.getAccess();
		if ( access < 3 ) {

			return false;

		}

		CollectionDocument sub = getSubprojects( false, false );
		for ( int i = 0; i < sub.getDocumentCount(); i++ ) {

			Project handler = new Project( sub.getDocument( i ) );
			if ( !handler.checkActivateSubs() ) {

				return false;

			}

		}

		return true;

	}


	// Rekursiver aufruf, damit werden auch meine Unterprojekte \u00FCber den Workflow geschlossen, nicht nur direkt!
	protected void closeAllSubsInternal() throws DatastoreException, ApplicationException {

		CollectionDocument sub = getSubprojects( false, false );
		for ( int i = 0; i < sub.getDocumentCount(); i++ ) {

			Document subProject = sub.getDocument( i );

			subProject.setValue( "Active", ProjectActivity.CLOSED_LIVE.toString() );

			Document oldProject = new DocumentImpl( subProject, true, false );
			oldProject.setNotifyOn( false );
			try {

				oldProject.reload();

			}
			catch ( DatastoreException ex ) {

				application.log( ex );
				return;

			}

			ProjectUtils.stateChange( oldProject, subProject, null );

			Project handler = new Project( subProject );
			handler.closeAllSubsInternal();

		}

		// Erst zum Schluss mich selber schlie\u00DFen!!!
		closeThis();

	}


	protected void closeThis() throws DatastoreException, ApplicationException {

		// Aktionsstatus merken, um ihn im Fehlerfall wiederherzustellen
		boolean actionsActivated = document.getDatastore().actionsActivated();

		// Jobs and milestones are closed before the project itself. Each is reloaded first, which
		// drops unsaved changes on it.
		try {

			// Zu erledigende Jobs schlie\u00DFen
			CollectionDocument jobs = getJobs( false, false );
			for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {

				Document job = jobs.getDocument( i );
				job.reload();

				Job handler = new Job( job );
				handler.close();

				job.save( true );

			}

			// Zu erledigende Meilensteine schlie\u00DFen
			CollectionDocument milestones = getMilestones( false, false );
			Iterator i = milestones.toList().iterator();

			while ( i.hasNext() ) {

				Document ms = (Document) i.next();
				ms.reload();

				Milestone handler = new Milestone( ms );
				handler.close();

				ms.save( true );

			}


			// Mich selber schlie\u00DFen
			document.setValue( "Active", ProjectActivity.CLOSED_LIVE.toString() );
			document.setValue( "TimeToCompletion", 0.0 );
			document.save( true );


		}
		catch ( DatastoreException ex ) {

			// Restores the actions flag read before the try. On success the flag is not touched
			// here.
			document.getDatastore().activateActions( actionsActivated );
			throw ex;

		}
		catch ( ApplicationException ex ) {

			document.getDatastore().activateActions( actionsActivated );
			throw ex;

		}
		catch ( Exception ex ) {

			document.getDatastore().activateActions( actionsActivated );
			// Any other exception is wrapped, so callers only see the two declared types.
			throw new ApplicationException( ex );

		}

		// Recalculation runs only after a successful close, because every failure path has thrown
		// above.
		ComputationCache recalculateCache = ComputationCache.getInstance( application );
		hasChanged( false, true, recalculateCache, false, true );

	}


	public boolean closeAllSubs() throws DatastoreException, ApplicationException {

		// Closing reuses the activation check on this project and all descendants. Ancestors are
		// not checked here.
		if ( !checkActivateSubs() ) {

			return false;

		}

		// Zuerst alle untergeordneten Projekte
		closeAllSubsInternal();

		// Ereignis "Projekt geschlossen" ausl\u00F6sen
		Server.getServer().getTimedActionManager().performEvent( document, new ProjectClosedEvent() );

		return true;

	}

	
	/**
	 * Get this projects managers.
	 * 
	 * @return List of managers.
	 */
	public ValueList getProjectManagers() {
    
		Application application = document.getApplication();
		
	Value projectManagerValue = document.getValue("ProjectManagers");
    // Create ProjectManagers structure, if it does not yet exist.
    if (projectManagerValue == null) {
      // A missing field yields a detached value. It is filled below but never written back to the
      // document.
      projectManagerValue = new Value((byte) 7);
    }
    
    // Are there already managers on the project?
    if (projectManagerValue.isNull()) {
      // No, create new empty list.
      projectManagerValue.setValue(new ValueListImpl(document.getApplication()));
    }

    // Copy list of project managers.
    ValueList projectTeam = new ValueListImpl(projectManagerValue.collectionValue());

    // Create a temporary list.
    ValueList temp = new ValueListImpl(projectTeam);
    // Clear result list.
    projectTeam.clear();

    // Add managers from organization units to list.
    projectTeam.add(projectManagersFromUnit(), false, (byte) 1);
    // Add manually added project managers to list.
    projectTeam.add(temp, false, (byte) 1);

    // Read documents from DocumentLinks for every list entry
    for (int i =0 ; i < projectTeam.size(); i++) {
      // Get current list entry
      DocumentLink employeeLink = projectTeam.get(i).documentLinkValue();
      // Result order is unit managers from the top unit down, then the manually entered managers.
      // Each entry is rewritten in place with the caption "Employee (Function caption)".
      Document employee = null;
      employeeLink.setAccessControl(false);
        // Read document from document link
        try {
        	employee = application.getDocument(employeeLink);
        }
        catch (AccessException e) {}
        catch (DatastoreException e) {
          application.log(e);
          // On a datastore error the entry keeps its original link and caption.
          continue;
        }
      // Change caption of document link to "<Name> (<Role>)"
      employeeLink.setCaption(employee.stringValue("Employee") + " (" + application.getCaption("Value.Function", employee.stringValue("Function")) + ")");
      // Re-set document link.
      projectTeam.get(i).setValue((DocumentLink)null);
      projectTeam.get(i).setValue(employeeLink);
    }

    // Return resulting list
    return projectTeam;
  }

  
  
  

  /**
   * Retrieve managers from this projects business unit.
   * 
   * @return List of managers.
   */
  protected ValueList projectManagersFromUnit() {
    
    Application application = document.getApplication();
    
    // Create list of projects managers (resulting list).
    ValueList team = new ValueListImpl(application);
    // Create temporary list in which manager links are collected.
    Vector tempTeam = new Vector();
    
    // Iterate over all parent organization units.
    Unit unitUtil;
    // Walks from the project's unit up through its parent units. Units without a UnitManager add
    // nothing.
    for (Document unit = getUnit(); unit != null; unit = unitUtil.getParent()) {
      // Create Org unit instance; 
      unitUtil = new Unit(unit);

      if (unit.hasValue("UnitManager")) {
        // Add current project manager to list.
        tempTeam.addElement(new Value(unit.documentLinkValue("UnitManager")));
      }

    }
    // 'Twist' temporary list, add values to final list.
    for (int i = tempTeam.size(); i > 0; i--) {
      // Reverses the collected order so the top unit comes first. Example: units A > B > C with
      // the project in C are collected C, B, A and returned A, B, C.
      team.add( (Value) tempTeam.elementAt(i - 1), (byte) 1);
    }
    
    return team;
  }
  
  
  public Document getUnit() {
	if ( this.document == null ) {
	    return null;
	}

	Value value = this.document.getValue("Unit");
	if (value == null || value.isNull()) {
	    return null;
	}

	DocumentLink documentLink = value.documentLinkValue();
	if (documentLink == null) {
	    return null;
	}
	
	// Read without access control. Returns null, logged, when the unit cannot be read or is gone.
	documentLink.setAccessControl(false);
	
	Document document = null;
	
	Application application = this.document.getApplication();
	try {
	    document = application.getDocument(documentLink);
	}
	catch (AccessException ex) {
	    application.log(ex);
	}
	catch (DataNotFoundException ex) {
	    application.log(ex);
	}

	return document;
	
	}
	
	
	
  /**
   * Add a team member to the project.
   * 
   * @param employee Employee to add.
   * @param save Save project.
   */
  public void addTeamMember(DocumentLink employee, boolean save) throws DatastoreException, ApplicationException {
    if (document == null)
      return;
    ValueList team = document.collectionValue("ProjectTeam");
    
    // Only add if not already in list
    if (team.contains(new Value(employee)))
      return;
    
    // Adds the member, then regroups with the same link as old and new parent. No group is moved
    // between parents and dependent access is not reset; only membership and rights are refreshed.
    team.add(new Value(employee), (byte) 1);
    
    // Retrieve parent link
    DocumentLink parentLink = document.documentLinkValue("ParentProject");
    
    // Update access groups.
    generateAccessGroups(parentLink, parentLink, false);


    if (save) {

    	// Actions and notifications are switched off only around this save and switched on
    	// afterwards, whatever they were before.
    	document.getDatastore().activateActions( false );
    	document.setNotifyOn( false );

    	document.save( true );

    	document.getDatastore().activateActions( true );
    	document.setNotifyOn( true );
    }
    
    // Propagates upward: each parent gets the member and is saved. The walk stops at the first
    // project that already holds the member, or silently at a parent that cannot be read.
    if (parentLink != null) {
        parentLink.setAccessControl(false);
        try {
            
            Document parent = this.application.getDocument(parentLink);
            Project parentUtil = new Project(parent);
            parentUtil.addTeamMember(employee, true);
        }
        catch (AccessException ex) {
            
            // User has no access to parent project.
        }
      }
    }


	/**
	 * 
	 * Makes sure the access groups related to this project exist and updates them.
	 * 
	 * @throws DatastoreException
	 * @throws ApplicationException
	 */
	public void createRights() throws DatastoreException, ApplicationException {

		AccessManager accessManager = application.getAccessManager();
		DocumentLink link2document = new DocumentLink( document );
		String clientId = application.getClientAccess().getClientId();

		boolean isTopProject = document.documentLinkValue( "ParentProject" ) == null;

		// Gruppen des Mutterprojekts sicherstellen
		if ( ( !getFlatProjectAccess() || getFlatProjectAccess() && isTopProject ) && !isTopProject ) {

			// Reached only for a sub-project in non-flat mode, since the condition above reduces
			// to !flat && !isTopProject.
			Project parentProject = new Project( getParent( false ) );
			AccessUtils.assureGroup( accessManager, clientId, parentProject.getProjectManagerGroupName() );
			AccessUtils.assureGroup( accessManager, clientId, parentProject.getProjectTeamGroupName() );

		}

		if ( !getFlatProjectAccess() ) {

			// Gruppen der Unterprojekte sicherstellen
			ValueList subProjects = document.collectionValue( "Subprojects" );
			for ( int i = 0; i < subProjects.size(); i++ ) {

				DocumentLink subProjectLink = subProjects.get( i ).documentLinkValue();
				subProjectLink.setAccessControl( false );
				try {

					Project subProject = new Project( application.getDocument( subProjectLink ) );
					AccessUtils.assureGroup( accessManager, clientId, subProject.getProjectManagerGroupName() );
					AccessUtils.assureGroup( accessManager, clientId, subProject.getProjectTeamGroupName() );

				}
				catch ( BaseException ex ) {

					application.log( ex );

				}

			}

			if ( document.documentLinkValue( "Unit" ) != null ) {

				AccessUtils.assureGroup( accessManager, clientId,
						Unit.getManagerGroupName( document.documentLinkValue( "Unit" ) ) );
				AccessUtils.assureGroup( accessManager, clientId,
						Unit.getMemberGroupName( document.documentLinkValue( "Unit" ) ) );

			}

		}

		// Bei flachem Projektzugriff haben Unterprojekte keine eigenen Gruppen
		if ( getFlatProjectAccess() && !isTopProject ) {

			// In flat mode the sub-project's own groups "<key>_ProjectManagers" and
			// "<key>_ProjectTeam" are deleted if present.
			String groupName = link2document.getKey( 0 ) + "_ProjectManagers";
			if ( accessManager.getGroupByName( clientId, groupName ) != null ) {

				accessManager.deleteGroup( clientId, groupName );

			}

			groupName = link2document.getKey( 0 ) + "_ProjectTeam";
			if ( accessManager.getGroupByName( clientId, groupName ) != null ) {

				accessManager.deleteGroup( clientId, groupName );

			}

		}

		// Passing null as old parent makes a flat-mode sub-project drop its own rights groups and
		// refresh dependent access.
		generateAccessGroups( null, document.documentLinkValue( "ParentProject" ), false );

	}


	/**
	 * 
	 * Updates the manager and team access groups of this project and its access rights.
	 * 
	 * @param oldParent previous parent project
	 * @param newParent new parent project
	 * @param deep passed on to the dependent documents
	 * 
	 * @throws DatastoreException
	 * @throws ApplicationException
	 */
	public void generateAccessGroups( DocumentLink oldParent, DocumentLink newParent, boolean deep )
			throws DatastoreException, ApplicationException {

		if ( document == null ) {

			return;

		}

		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );

		if ( getFlatProjectAccess() && oldParent == null && newParent != null ) {

			// A project that gains a parent in flat mode gives up its own rights groups.
			removeRightsGroups( document );

		}

		DocumentLink parentLink = document.documentLinkValue( "ParentProject" );
		Document parent = getParent( false );

		ValueList managers = new ValueListImpl( application );
		ValueList team = new ValueListImpl( application );
		ValueList includeManagerGroups = new ValueListImpl( application );
		ValueList includeTeamGroups = new ValueListImpl( application );

		Project topProject = null;

		if ( getFlatProjectAccess() ) {

			// Manager und Team aller Projekte der Struktur sammeln
			topProject = new Project( getTopProject( false ) );
			// Flat mode: members of every project in the structure go into the top project's
			// groups.
			List flatList = topProject.getFlatProjectList();
			for ( int i = 0; i < flatList.size(); i++ ) {

				Document iProject = (Document) flatList.get( i );

				ValueList collection = iProject.collectionValue( "ProjectManagers" );
				for ( int j = 0; j < collection.size(); j++ ) {

					DocumentLink link = collection.get( j ).documentLinkValue();
					if ( link != null ) {

						managers.add( Value.create( link.getKey( 0 ) ) );

					}

				}

				collection = iProject.collectionValue( "ProjectTeam" );
				for ( int j = 0; j < collection.size(); j++ ) {

					DocumentLink link = collection.get( j ).documentLinkValue();
					if ( link != null ) {

						team.add( Value.create( link.getKey( 0 ) ) );

					}

				}

			}

		}
		else {

			ValueList projectManagers = document.collectionValue( "ProjectManagers" );
			for ( int i = 0; i < projectManagers.size(); i++ ) {

				DocumentLink link = projectManagers.get( i ).documentLinkValue();
				if ( link != null ) {

					managers.add( new Value( link.getKey( 0 ) ) );

				}

			}

			// Business development and content managers count as managers only in non-flat mode.
			if ( document.hasValue( "BusinessDevelopmentManager" )
					&& !document.getValue( "BusinessDevelopmentManager" ).isNull() ) {

				managers.add( new Value( document.documentLinkValue( "BusinessDevelopmentManager" ).getKey( 0 ) ) );

			}

			if ( document.hasValue( "ContentManager" ) && !document.getValue( "ContentManager" ).isNull() ) {

				managers.add( new Value( document.documentLinkValue( "ContentManager" ).getKey( 0 ) ) );

			}

			ValueList projectTeam = document.collectionValue( "ProjectTeam" );
			for ( int i = 0; i < projectTeam.size(); i++ ) {

				DocumentLink link = projectTeam.get( i ).documentLinkValue();
				if ( link != null ) {

					team.add( new Value( link.getKey( 0 ) ) );

				}

			}

		}

		if ( !getFlatProjectAccess() && parentLink != null ) {

			Project parentProject = new Project( parent );
			includeManagerGroups.add( new Value( parentProject.getProjectManagerGroupName() ) );

		}

		if ( document.hasValue( "Unit" ) && document.documentLinkValue( "Unit" ) != null ) {

			includeManagerGroups.add( new Value( Unit.getManagerGroupName( document.documentLinkValue( "Unit" ) ) ) );

		}

		// A project's managers are always part of its team group. In non-flat mode the sub-project
		// managers are added to this team as well.
		includeTeamGroups.add( new Value( getProjectManagerGroupName() ) );

		if ( !getFlatProjectAccess() ) {

			ValueList subProjects = document.collectionValue( "Subprojects" );
			for ( int i = 0; i < subProjects.size(); i++ ) {

				DocumentLink subProjectLink = subProjects.get( i ).documentLinkValue();
				subProjectLink.setAccessControl( false );
				try {

					Project subProject = new Project( application.getDocument( subProjectLink ) );
					includeTeamGroups.add( new Value( subProject.getProjectManagerGroupName() ) );

				}
				catch ( BaseException ex ) {

					application.log( ex );

				}

			}

		}

		// Mode 1 adds the unit managers of team members to the team group. Mode 2 adds those of
		// project managers to the manager group.
		if ( projectile.unitManagersProjectAccess() == 1 ) {

			ValueList projectTeam = document.collectionValue( "ProjectTeam" );
			for ( int i = 0; i < projectTeam.size(); i++ ) {

				DocumentLink employeeLink = projectTeam.get( i ).documentLinkValue();
				includeTeamGroups.add( new Value( Employee.getUnitManagersGroupName( employeeLink ) ) );

			}

		}

		if ( projectile.unitManagersProjectAccess() == 2 ) {

			ValueList projectManagers = document.collectionValue( "ProjectManagers" );
			for ( int i = 0; i < projectManagers.size(); i++ ) {

				DocumentLink employeeLink = projectManagers.get( i ).documentLinkValue();
				includeManagerGroups.add( new Value( Employee.getUnitManagersGroupName( employeeLink ) ) );

			}

		}

		if ( getFlatProjectAccess() ) {

			projectile.updateAccessGroup( topProject.getProjectManagerGroupName(), managers, includeManagerGroups );
			projectile.updateAccessGroup( topProject.getProjectTeamGroupName(), team, includeTeamGroups );

		}
		else {

			projectile.updateAccessGroup( getProjectManagerGroupName(), managers, includeManagerGroups );
			projectile.updateAccessGroup( getProjectTeamGroupName(), team, includeTeamGroups );

		}

		Integer[] access = projectile.getAccessIDs( document );
		IndividualAccessRights accessRights = AccessManagerImpl.getRights( document, true );
		// access[0] becomes the relatives group and access[1] the friends group.
		accessRights.setRelatives( access[0] );
		accessRights.setFriends( access[1] );

		// Neue Projekte uebernehmen die Zugriffsrechte des Mutterprojekts
		if ( document.getState() == 0 && parent != null ) {

			IndividualAccessRights parentAccess = new IndividualAccessRights( parent.getAccessRights() );
			accessRights.setOwnerAccess( parentAccess.getOwnerAccess() );
			accessRights.setRelativesAccess( parentAccess.getRelativesAccess() );
			accessRights.setFriendsAccess( parentAccess.getFriendsAccess() );
			accessRights.setOthersAccess( parentAccess.getOthersAccess() );

		}

		try {

			// Saved with actions off, so the rights update triggers no actions.
			document.getDatastore().activateActions( false );
			document.save( true );
			document.getDatastore().activateActions( true );

		}
		catch ( ApplicationException ex ) {

			application.log( ex );

		}

		Project oldParentUtil = null;
		if ( oldParent != null ) {

			try {

				oldParent.setAccessControl( false );
				oldParentUtil = new Project( application.getDocument( oldParent ) );

			}
			catch ( BaseException ex ) {

				application.handle( ex );

			}

		}

		// When the parent changed, this manager group leaves the old parent's team group. Below it
		// joins the new parent's team group, which is created first if missing.
		if ( oldParent != null && !oldParent.equals( newParent ) ) {

			try {

				projectile.removeGroupFromGroup( getProjectManagerGroupName(), oldParentUtil.getProjectTeamGroupName() );

			}
			catch ( BaseException ex ) {

				application.handle( ex );

			}

		}

		Project newParentUtil = null;
		if ( newParent != null ) {

			try {

				newParent.setAccessControl( false );
				newParentUtil = new Project( application.getDocument( newParent ) );

			}
			catch ( BaseException ex ) {

				application.handle( ex );

			}

		}

		if ( !getFlatProjectAccess() && newParent != null && !newParent.equals( oldParent ) ) {

			try {

				AccessManager accessManager = application.getAccessManager();
				String clientId = application.getClientId();
				AccessUtils.assureGroup( accessManager, clientId, newParentUtil.getProjectTeamGroupName() );

			}
			catch ( ApplicationException ex ) {

				application.log( ex );

			}

			projectile.addGroupToGroup( getProjectManagerGroupName(), newParentUtil.getProjectTeamGroupName() );

		}

		if ( getFlatProjectAccess() ) {

			// Abhaengige Dokumente nur aktualisieren, wenn sich die Managergruppe geaendert haben kann
			boolean setDepenendAccess = false;
			// Gaining or losing a parent always updates. A move between two parents compares their
			// manager group names.
			if ( oldParent == null ) {

				if ( newParent != null ) {

					setDepenendAccess = true;

				}

			}
			else if ( newParent == null ) {

				setDepenendAccess = true;

			}
			else if ( !oldParentUtil.getProjectManagerGroupName().equals( newParentUtil.getProjectManagerGroupName() ) ) {

				setDepenendAccess = true;

			}

			if ( setDepenendAccess ) {

				try {

					setDependendAccess( getProjectManagerGroupName(), getProjectTeamGroupName(), deep );

				}
				catch ( ApplicationException ex ) {

					application.log( ex );

				}

			}

		}

	}

}
