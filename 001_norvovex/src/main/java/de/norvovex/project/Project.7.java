package de.norvovex.project;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.RecalculateCache;

/**
 * Wraps a project document. Handles the project's access groups and the totals that are rolled up
 * from its jobs and subprojects.
 */
public class Project extends BusinessObjectImpl {

  /**
   * The project record this object works on. Recalculation through hasChanged does nothing when it
   * is null.
   */
  protected Document document;

  /**
   * Gives the manager and team groups to every document that depends on this project. The project
   * document itself is not changed here. With deep set, the same is done for the whole subproject
   * tree.
   */
  private void setDependendAccess (
    String managerGroup,
    String teamGroup,
    boolean deep )
  throws
    ApplicationException,
    DatastoreException
  {
    Projectile projectile = (Projectile) application.getData ( "Projectile" );

    CollectionDocument jobs = getJobs ( false, false );
    DocumentLink link2document = new DocumentLink ( document );

    for ( int i = 0; i < jobs.getDocumentCount (); i++ ) {
      Document job = jobs.getDocument ( i );
      projectile.setGroups ( job, managerGroup, teamGroup );
      Query q = new Query ();
      // Access control is turned off so every dependent record is found, not only those the
      // current user may see.
      q.setAccessControl ( false );
      q.setDocumentType ( "TimeTracking" );
      // Time trackings are matched by the job's own "Job" value. The other document types are
      // matched by a link to this project.
      q.add ( Query.exp ( "Job", "=", job.getValue ( "Job" ) ) );
      q.setSpecialProperty ( "SQL_LoadAll", Value.create ( true ) );
      CollectionDocument tts= application.performQuery ( q );
      for ( int j = 0; j < tts.getDocumentCount (); j++ ) {
        projectile.setGroups ( tts.getDocument ( j ),
                             managerGroup, teamGroup );
      }
    }
    Query q = new Query ();
    q.setAccessControl ( false );
    q.setDocumentType ( "Budget" );
    q.add ( Query.exp ( "Project", "=", new Value ( link2document ) ) );
    q.setSpecialProperty ( "SQL_LoadAll", Value.create ( true ) );

    CollectionDocument budgets = application.performQuery ( q );
    for ( int j = 0; j < budgets.getDocumentCount (); j++ ) {
      projectile.setGroups ( budgets.getDocument ( j ),
                           managerGroup, teamGroup );
    }
    q = new Query ();
    q.setAccessControl ( false );
    q.setDocumentType ( "State" );
    q.add ( Query.exp ( "Project", "=", new Value ( link2document ) ) );
    q.setSpecialProperty ( "SQL_LoadAll", Value.create ( true ) );

    CollectionDocument states = application.performQuery ( q );
    for ( int j = 0; j < states.getDocumentCount (); j++ ) {
      projectile.setGroups ( states.getDocument ( j ),
                           managerGroup, teamGroup );
    }
    q = new Query ();
    q.setAccessControl ( false );
    q.setDocumentType ( "ProjectTiming" );
    q.add ( Query.exp ( "Project", "=", new Value ( link2document ) ) );
    q.setSpecialProperty ( "SQL_LoadAll", Value.create ( true ) );

    CollectionDocument timings = application.performQuery ( q );
    for ( int j = 0; j < timings.getDocumentCount (); j++ ) {
      projectile.setGroups ( timings.getDocument ( j ),
                           managerGroup, teamGroup );
    }
    q = new Query ();
    q.setAccessControl ( false );
    q.setDocumentType ( "InvoiceRecipient" );
    q.add ( Query.exp ( "Project", "=", new Value ( link2document ) ) );
    q.setSpecialProperty ( "SQL_LoadAll", Value.create ( true ) );

    CollectionDocument invoiceRecipients =
      application.performQuery ( q );
    for ( int j = 0; j < invoiceRecipients.getDocumentCount (); j++ ) {
      projectile.setGroups ( invoiceRecipients.getDocument ( j ),
                           managerGroup, teamGroup );
    }
    q = new Query ();
    q.setAccessControl ( false );
    q.setDocumentType ( "Milestone" );
    q.add ( Query.exp ( "Project", "=", new Value ( link2document ) ) );
    q.setSpecialProperty ( "SQL_LoadAll", Value.create ( true ) );

    CollectionDocument milestones = application.performQuery ( q );
    for ( int j = 0; j < milestones.getDocumentCount (); j++ ) {
      projectile.setGroups ( milestones.getDocument ( j ),
                           managerGroup, teamGroup );

      // Deadlines hang off milestones, not off the project, so they are looked up once for each
      // milestone.
      q = new Query ();
      q.setAccessControl ( false );
      q.setDocumentType ( "Deadline" );
      q.add ( Query.exp ( "Milestone", "=",
                            new Value ( milestones. getDocumentLink ( j ) ) ) );
      q.setSpecialProperty ( "SQL_LoadAll", Value.create ( true ) );
      CollectionDocument deadlines = application.performQuery ( q );
      for ( int k = 0; k < deadlines.getDocumentCount (); k++ ) {
        projectile.setGroups ( deadlines.getDocument ( k ),
                             managerGroup, teamGroup );
      }
    }
    // BudgetLimit documents are handled only when that template exists in the application.
    if ( application.hasTemplate ( "BudgetLimit" ) ) {
      q = new Query ();
      q.setAccessControl ( false );
      q.setDocumentType ( "BudgetLimit" );
      q.add ( Query.exp ( "Project", "=", new Value ( link2document ) ) );
      q.setSpecialProperty ( "SQL_LoadAll", Value.create ( true ) );
      CollectionDocument limits = application.performQuery ( q );
      for ( int j = 0; j < limits.getDocumentCount (); j++ ) {
        projectile.setGroups ( limits.getDocument ( j ),
                             managerGroup, teamGroup );
      }
    }

    if ( deep ) {
      CollectionDocument subProjects = getSubprojects ( false, false );
      for ( int i = 0; i < subProjects.getDocumentCount (); i++ ) {
        // The subproject document gets the groups itself before its dependents are updated. deep
        // is passed on, so the recursion covers every level below.
        projectile.setGroups ( subProjects.getDocument ( i ),
                             managerGroup, teamGroup );
        new Project ( subProjects.getDocument ( i ) ).setDependendAccess (
          managerGroup, teamGroup, deep );
      }
    }
  }

  public String getProjectManagerGroupName ()
  {
    String result = document.stringValue ( "Project" ) + "_ProjectManagers";
    // With flat project access, a subproject uses the group of its top project, so the whole tree
    // shares one manager group. Otherwise the name is the project's own name plus the suffix, for
    // example "Alpha" gives "Alpha_ProjectManagers".
    if ( getFlatProjectAccess () && !document.getValue ( "ParentProject" ).isNull () ) {
      result = new Project (
        getTopProject ( false ) ).getProjectManagerGroupName ();
    }
    return result;
  }

  public String getProjectTeamGroupName ()
  {
    String result = document.stringValue ( "Project" ) + "_ProjectTeam";
    // Same rule as the manager group: with flat access, a subproject shares the team group of its
    // top project.
    if ( getFlatProjectAccess () && !document.getValue ( "ParentProject" ).isNull () ) {
      result = new Project (
        getTopProject ( false ) ).getProjectTeamGroupName ();
    }
    return result;
  }

  public void hasChanged (
    boolean recalculateSubProjectsAlso,
    RecalculateCache recalculateCache,
    boolean setCosts,
    boolean setTimes )
  throws DatastoreException
  {
    // This overload always notifies the parent project.
    hasChanged (
      recalculateSubProjectsAlso, true, recalculateCache, setCosts, setTimes );
  }

  /**
   * Entry point for recalculation. A project without a document is ignored silently.
   */
  public void hasChanged (
    boolean recalculateSubProjectsAlso,
    boolean notifyParent,
    RecalculateCache recalculateCache,
    boolean setCosts,
    boolean setTimes )
  throws DatastoreException
  {
    if ( document == null ) {
      return;
    }

    // While the cache is buffering, the call and all its flags are recorded to be run later
    // instead of recalculating now.
    if ( recalculateCache.getProjectHasChangedIsBuffered () ) {
      recalculateCache.bufferProjectHasChanged (
        document, recalculateSubProjectsAlso, notifyParent, setCosts, setTimes );
    }
    else {
      hasChangedImpl (
        recalculateSubProjectsAlso,
        notifyParent, recalculateCache, setCosts, setTimes );
    }
  }

  /**
   * Recomputes this project's cost and time totals from its jobs and direct subprojects, saves the
   * document and then updates the parents. This method runs at once and does not check whether the
   * cache is buffering.
   */
  public void hasChangedImpl (
    boolean recalculateSubProjectsAlso,
    boolean notifyParent,
    RecalculateCache recalculateCache,
    boolean setCosts,
    boolean setTimes )
  throws DatastoreException
  {
    CollectionDocument jobs = getJobs ( false, false );
    CollectionDocument subProjects = getSubprojects ( false, false );
    double projectBudget = 0, projectWorkCost = 0,
      projectMiscCost = 0, projectCostPlanning = 0,
      projectTimePlanning = 0,
      actualTimeSum = 0, billedTimeSum = 0,
      timeToCompletionSum = 0,
      estimatedCostSum = 0, estimatedTimeRestSum = 0,
      estimatedCostRestSum = 0, actualCostSum = 0,
      actualTimeRestSum = 0, actualCostRestSum = 0,
      diffPlanActualTimeSum = 0, diffPlanActualCostSum = 0,
      diffPlanActualTimeRestSum = 0, diffPlanActualCostRestSum = 0,
      modifiedTimeSum = 0, modifiedCostSum = 0,
      assessableTimeSum = 0, assessableCostSum = 0;

    if ( setCosts ) {
      CollectionDocument budgets = getActualBudgets ( false, false );
      CollectionDocument resourceUsages = getResourceUsages ( false, false );

      // External and internal budget amounts from the project's budget records are added to the
      // budget and miscellaneous cost.
      for ( int i = 0; i < budgets.getDocumentCount (); i++ ) {
        projectBudget += budgets.getDocument ( i ).doubleValue (
          "BudgetExtern" );
        projectMiscCost += budgets.getDocument ( i ).doubleValue (
          "BudgetIntern" );
      }
      for ( int i = 0; i < resourceUsages.getDocumentCount (); i++ ) {
        Document resourceUsage = null;
        resourceUsage = resourceUsages.getDocument ( i );
        // Null entries are skipped instead of stopping the whole recalculation.
        if ( resourceUsage != null ) {
          ResourceUsage resUtil = new ResourceUsage ( resourceUsage );
          double[] prices = resUtil.getPrices ( true );
          // Index 0 of the prices goes to the budget and index 1 to the miscellaneous cost,
          // matching BudgetExtern and BudgetIntern above.
          projectBudget += prices[ 0 ];
          projectMiscCost += prices[ 1 ];
        }
      }
    }
    for ( int i = 0; i < jobs.getDocumentCount (); i++ ) {
      Document job = jobs.getDocument ( i );
      Job jobUtil = new Job ( job );
      if ( setCosts ) {
        double estimatedTime = job.doubleValue ( "EstimatedTime" );
        // Only jobs with a positive estimate add to budget, work cost and time planning. For
        // example, 10 hours at an external hourly price of 80 add 800 to the budget.
        if ( estimatedTime > 0.0D ) {
          projectBudget += jobUtil.getHourlyPriceExternal (
            recalculateCache ) * estimatedTime;
          projectWorkCost += new Job_PricingInformationInternal (
            job, recalculateCache, false, null, null ).getEstimatedWorkCostPartial ();
          projectTimePlanning += estimatedTime;
        }
      }

      if ( setTimes ) {
        // Null values are skipped, so a job without a value adds nothing instead of failing.
        if ( !job.getValue ( "ActualTime" ).isNull () ) {
          actualTimeSum += job.doubleValue ( "ActualTime" );
        }
        if ( !job.getValue ( "BilledTime" ).isNull () ) {
          billedTimeSum += job.doubleValue ( "BilledTime" );
        }
        // These fields are summed only when the job carries all twelve checked fields.
        // AssessableTime and AssessableCost are not among the checked fields, but they are summed
        // only inside this block.
        if (
          job.hasValue ( "EstimatedCost" ) &&
          job.hasValue ( "EstimatedTimeRest" ) &&
          job.hasValue ( "EstimatedCostRest" ) &&
          job.hasValue ( "ActualCost" ) &&
          job.hasValue ( "ActualTimeRest" ) &&
          job.hasValue ( "ActualCostRest" ) &&
          job.hasValue ( "DiffPlanActualTime" ) &&
          job.hasValue ( "DiffPlanActualCost" ) &&
          job.hasValue ( "DiffPlanActualTimeRest" ) &&
          job.hasValue ( "DiffPlanActualCostRest" ) &&
          job.hasValue ( "ModifiedTime" ) &&
          job.hasValue ( "ModifiedCost" )
        ) {
          if ( !job.getValue ( "EstimatedCost" ).isNull () ) {
            estimatedCostSum += job.doubleValue ( "EstimatedCost" );
          }
          if ( !job.getValue ( "EstimatedTimeRest" ).isNull () ) {
            estimatedTimeRestSum += job.doubleValue ( "EstimatedTimeRest" );
          }
          if ( !job.getValue ( "EstimatedCostRest" ).isNull () ) {
            estimatedCostRestSum += job.doubleValue ( "EstimatedCostRest" );
          }
          if ( !job.getValue ( "ActualCost" ).isNull () ) {
            actualCostSum += job.doubleValue ( "ActualCost" );
          }
          if ( !job.getValue ( "ActualTimeRest" ).isNull () ) {
            actualTimeRestSum += job.doubleValue ( "ActualTimeRest" );
          }
          if ( !job.getValue ( "ActualCostRest" ).isNull () ) {
            actualCostRestSum += job.doubleValue ( "ActualCostRest" );
          }
          if ( !job.getValue ( "DiffPlanActualTime" ).isNull () ) {
            diffPlanActualTimeSum += job.doubleValue ( "DiffPlanActualTime" );
          }
          if ( !job.getValue ( "DiffPlanActualCost" ).isNull () ) {
            diffPlanActualCostSum += job.doubleValue ( "DiffPlanActualCost" );
          }
          if ( !job.getValue ( "DiffPlanActualTimeRest" ).isNull () ) {
            diffPlanActualTimeRestSum +=
              job.doubleValue ( "DiffPlanActualTimeRest" );
          }
          if ( !job.getValue ( "DiffPlanActualCostRest" ).isNull () ) {
            diffPlanActualCostRestSum +=
              job.doubleValue ( "DiffPlanActualCostRest" );
          }
          if ( !job.getValue ( "ModifiedTime" ).isNull () ) {
            modifiedTimeSum += job.doubleValue ( "ModifiedTime" );
          }
          if ( !job.getValue ( "ModifiedCost" ).isNull () ) {
            modifiedCostSum += job.doubleValue ( "ModifiedCost" );
          }
          if ( !job.getValue ( "AssessableTime" ).isNull () ) {
            assessableTimeSum += job.doubleValue ( "AssessableTime" );
          }
          if ( !job.getValue ( "AssessableCost" ).isNull () ) {
            assessableCostSum += job.doubleValue ( "AssessableCost" );
          }
        }
      }
      // TimeToCompletion is summed whatever setCosts and setTimes are.
      if ( !job.getValue ( "TimeToCompletion" ).isNull () ) {
        timeToCompletionSum += job.doubleValue ( "TimeToCompletion" );
      }
    }

    for ( int i = 0; i < subProjects.getDocumentCount (); i++ ) {
      Document subProject = subProjects.getDocument ( i );
      if ( recalculateSubProjectsAlso ) {
        Project subUtil = new Project ( subProject );
        // The subproject is recalculated with notifyParent false, so it does not call back into
        // this project while this project is still summing. Its subtree is recalculated first, so
        // its totals are current when they are read below.
        subUtil.hasChangedImpl ( true, false, recalculateCache, setCosts, setTimes );
      }
      if ( setCosts ) {
        // Subproject totals are added to this project's own job sums, so each level holds the
        // total of its whole subtree.
        if ( !subProject.getValue ( "ProjectBudget" ).isNull () ) {
          projectBudget += subProject.doubleValue ( "ProjectBudget" );
        }
        if ( !subProject.getValue ( "ProjectWorkCost" ).isNull () ) {
          projectWorkCost += subProject.doubleValue ( "ProjectWorkCost" );
        }
        if ( !subProject.getValue ( "ProjectMiscCost" ).isNull () ) {
          projectMiscCost += subProject.doubleValue ( "ProjectMiscCost" );
        }
        if ( !subProject.getValue ( "ProjectTimePlanning" ).isNull () ) {
          projectTimePlanning += subProject.doubleValue ( "ProjectTimePlanning" );
        }
      }
      if ( setTimes ) {
        if ( !subProject.getValue ( "ActualTime" ).isNull () ) {
          actualTimeSum += subProject.doubleValue ( "ActualTime" );
        }
        if ( !subProject.getValue ( "BilledTime" ).isNull () ) {
          billedTimeSum += subProject.doubleValue ( "BilledTime" );
        }
        if (
          subProject.hasValue ( "EstimatedCost" ) &&
          subProject.hasValue ( "EstimatedTimeRest" ) &&
          subProject.hasValue ( "EstimatedCostRest" ) &&
          subProject.hasValue ( "ActualCost" ) &&
          subProject.hasValue ( "ActualTimeRest" ) &&
          subProject.hasValue ( "ActualCostRest" ) &&
          subProject.hasValue ( "DiffPlanActualTime" ) &&
          subProject.hasValue ( "DiffPlanActualCost" ) &&
          subProject.hasValue ( "DiffPlanActualTimeRest" ) &&
          subProject.hasValue ( "DiffPlanActualCostRest" ) &&
          subProject.hasValue ( "ModifiedTime" ) &&
          subProject.hasValue ( "ModifiedCost" )
        ) {
          if ( !subProject.getValue ( "EstimatedCost" ).isNull () ) {
            estimatedCostSum += subProject.doubleValue ( "EstimatedCost" );
          }
          if ( !subProject.getValue ( "EstimatedTimeRest" ).isNull () ) {
            estimatedTimeRestSum +=
              subProject.doubleValue ( "EstimatedTimeRest" );
          }
          if ( !subProject.getValue ( "EstimatedCostRest" ).isNull () ) {
            estimatedCostRestSum +=
              subProject.doubleValue ( "EstimatedCostRest" );
          }
          if ( !subProject.getValue ( "ActualCost" ).isNull () ) {
            actualCostSum += subProject.doubleValue ( "ActualCost" );
          }
          if ( !subProject.getValue ( "ActualTimeRest" ).isNull () ) {
            actualTimeRestSum +=
              subProject.doubleValue ( "ActualTimeRest" );
          }
          if ( !subProject.getValue ( "ActualCostRest" ).isNull () ) {
            actualCostRestSum +=
              subProject.doubleValue ( "ActualCostRest" );
          }
          if ( !subProject.getValue ( "DiffPlanActualTime" ).isNull () ) {
            diffPlanActualTimeSum +=
              subProject.doubleValue ( "DiffPlanActualTime" );
          }
          if ( !subProject.getValue ( "DiffPlanActualCost" ).isNull () ) {
            diffPlanActualCostSum +=
              subProject.doubleValue ( "DiffPlanActualCost" );
          }
          if ( !subProject.getValue ( "DiffPlanActualTimeRest" ).isNull () ) {
            diffPlanActualTimeRestSum +=
              subProject.doubleValue ( "DiffPlanActualTimeRest" );
          }
          if ( !subProject.getValue ( "DiffPlanActualCostRest" ).isNull () ) {
            diffPlanActualCostRestSum +=
              subProject.doubleValue ( "DiffPlanActualCostRest" );
          }
          if ( !subProject.getValue ( "ModifiedTime" ).isNull () ) {
            modifiedTimeSum += subProject.doubleValue ( "ModifiedTime" );
          }
          if ( !subProject.getValue ( "ModifiedCost" ).isNull () ) {
            modifiedCostSum += subProject.doubleValue ( "ModifiedCost" );
          }
          if ( !subProject.getValue ( "AssessableTime" ).isNull () ) {
            assessableTimeSum += subProject.doubleValue ( "AssessableTime" );
          }
          if ( !subProject.getValue ( "AssessableCost" ).isNull () ) {
            assessableCostSum += subProject.doubleValue ( "AssessableCost" );
          }
        }
      }
      if ( !subProject.getValue ( "TimeToCompletion" ).isNull () ) {
        timeToCompletionSum +=
          subProject.doubleValue ( "TimeToCompletion" );
      }
    }

    // Planned cost is work cost plus miscellaneous cost, for example 1200 + 300 = 1500. It is
    // stored only when setCosts is set.
    projectCostPlanning = projectWorkCost + projectMiscCost;

    if ( setCosts ) {
      document.getValue ( "ProjectBudget" ).setValue ( projectBudget );
      document.getValue ( "ProjectWorkCost" ).setValue ( projectWorkCost );
      document.getValue ( "ProjectMiscCost" ).setValue ( projectMiscCost );
      document.getValue ( "ProjectCostPlanning" ).setValue ( projectCostPlanning );
      document.getValue ( "ProjectTimePlanning" ).setValue ( projectTimePlanning );
    }
    if ( setTimes ) {
      document.setValue ( "ActualTime", new Value ( actualTimeSum ) );
      document.setValue ( "BilledTime", new Value ( billedTimeSum ) );
      // The extended totals are written only when the project document carries all twelve fields.
      // Otherwise the stored values stay as they were.
      if (
        document.hasValue ( "EstimatedCost" ) &&
        document.hasValue ( "EstimatedTimeRest" ) &&
        document.hasValue ( "EstimatedCostRest" ) &&
        document.hasValue ( "ActualCost" ) &&
        document.hasValue ( "ActualTimeRest" ) &&
        document.hasValue ( "ActualCostRest" ) &&
        document.hasValue ( "DiffPlanActualTime" ) &&
        document.hasValue ( "DiffPlanActualCost" ) &&
        document.hasValue ( "DiffPlanActualTimeRest" ) &&
        document.hasValue ( "DiffPlanActualCostRest" ) &&
        document.hasValue ( "ModifiedTime" ) &&
        document.hasValue ( "ModifiedCost" )
      ) {
        document.setValue ( "EstimatedCost", new Value ( estimatedCostSum ) );
        document.setValue ( "EstimatedTimeRest",
                            new Value ( estimatedTimeRestSum ) );
        document.setValue ( "EstimatedCostRest",
                            new Value ( estimatedCostRestSum ) );
        document.setValue ( "ActualCost", new Value ( actualCostSum ) );
        document.setValue ( "ActualTimeRest",
                            new Value ( actualTimeRestSum ) );
        document.setValue ( "ActualCostRest",
                            new Value ( actualCostRestSum ) );
        document.setValue ( "DiffPlanActualTime",
                            new Value ( diffPlanActualTimeSum ) );
        document.setValue ( "DiffPlanActualCost",
                            new Value ( diffPlanActualCostSum ) );
        document.setValue ( "DiffPlanActualTimeRest",
                            new Value ( diffPlanActualTimeRestSum ) );
        document.setValue ( "DiffPlanActualCostRest",
                            new Value ( diffPlanActualCostRestSum ) );
        document.setValue ( "ModifiedTime", new Value ( modifiedTimeSum ) );
        document.setValue ( "ModifiedCost", new Value ( modifiedCostSum ) );

        document.setValue ( "AssessableTime", new Value ( assessableTimeSum ) );
        document.setValue ( "AssessableCost", new Value ( assessableCostSum ) );
      }
    }
    // TimeToCompletion is always overwritten, with 0 when the project has no jobs and no
    // subprojects.
    document.setValue ( "TimeToCompletion", new Value ( timeToCompletionSum ) );
    // Actions and change notifications are switched off around the save so that writing these
    // totals does not set off further recalculation. They are switched back on only after the save
    // returns normally.
    try {
      document.getDatastore ().activateActions ( false );
      document.setNotifyOn ( false );
      document.save ( true );
      document.getDatastore ().activateActions ( true );
      document.setNotifyOn ( true );
    }
    catch ( DatastoreException e ) {}
    catch ( ApplicationException e ) {}

    // The parent is fetched even when notifyParent is false. A root project has no parent, and the
    // walk up ends there.
    Document parent = getParent ( false );
    if ( notifyParent && parent != null ) {
      Project parentUtil = new Project ( parent );
      // Subprojects are not recalculated again on the way up; the parent only sums their stored
      // totals. notifyParent is passed on, so the walk continues up to the root project.
      parentUtil.hasChangedImpl ( false, notifyParent, recalculateCache, setCosts, setTimes );
    }
  }
}
