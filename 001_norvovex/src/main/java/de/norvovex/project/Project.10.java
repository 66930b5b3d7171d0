package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.RecalculateCache;
import java.util.Map;

/**
 * Wraps a project document, resolves project-wise prices and resource items with fallback to
 * parent projects, and rolls job costs up the project tree.
 */
public class Project extends BusinessObjectImpl {


  protected Document document;








  /**
   * Return the project-wise external price of this project, or
   * <CODE>null</CODE> if no such price can be determined. If a project-wise
   * external price is associated with this project directly, that document is
   * returned. Otherwise, if this project has a parent project, the
   * operation is delegated to that parent project.
   * <p>
   * @param   recalculateCache recalculation cache
   * @return  project-wise external price document, or <CODE>null</CODE> if
   *          no such price can be found for this project
   */
  public Document getProjectWiseExternalPrice( String employeeId,
                                               RecalculateCache recalculateCache ) {
    Application application = document.getApplication();

    // This project's id, together with the employee id, keys the cache. A cache hit skips both the
    // query and the walk up to parent projects.
    String projectId = document.stringValue( "Project" );

    Document result;
    if ( recalculateCache.
           hasProjectwiseExternalPriceDocument( projectId, employeeId ) ) {
      result = recalculateCache.
                  getProjectwiseExternalPriceDocument( projectId, employeeId );
    }
    else {
      result = null;
      Query q = new Query();
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      // Access control is off, so the lookup does not depend on the current user's rights on price
      // documents.
      q.setAccessControl( false );

      q.setDocumentType( "ProjectwiseExternalPrice" );
      q.add( Query.exp( "Project", "=", new Value(
             document.createDocumentLink() ) ) );
      // The employee link is built in the current datastore, so it only matches Employee links of
      // that datastore.
      q.add( Query.exp( "Employee", "=", new Value( new DocumentLink( 
             ".", application.getCurrentDatastore().getName(), "Employee", new Value( employeeId )  ) ) ) );

      CollectionDocument documents = application.performQuery( q );
      // When several documents match, only the first one returned by the query is used.
      if ( documents.getDocumentCount() > 0 ) {
        result = documents.getDocument( 0 );
      }
      // With no direct match, the parent chain is walked until a project with a match or a root
      // project. Example: C and its parent B have no price and A has price P; then C, B and A are
      // all cached with P.
      if ( result == null ) {
        Document parent = getParent( false );
        if ( parent != null ) {
          result = new Project( parent ).getProjectWiseExternalPrice(
                                            employeeId, recalculateCache );
        }
      }

      // The result is stored even when it is null, under this project's own id, so an inherited
      // price is cached for the child as well.
      recalculateCache.
          putProjectwiseExternalPriceDocument( projectId, employeeId, 
                                               result );
    }

    return result;
  }





  /**
   * Return the project-wise resource item of this project, or <CODE>null
   * </CODE> if no such resource item can be determined. If a project-wise
   * resource item is associated with this project directly, that document 
   * is returned. Otherwise, if this project has a parent project, the
   * operation is delegated to that parent project.
   * <p>
   * @param   recalculateCache
   *            recalculation cache
   * @return  project-wise resource item, or <CODE>null</CODE> if
   *          no such resource item can be found for this project
   */
  public Document getProjectWiseResourceItem( String resourceItemId,
                                               RecalculateCache recalculateCache ) {
    Application application = document.getApplication();

    String projectId = document.stringValue( "Project" );

    Document result;
    // Same cache-then-query-then-parent pattern as the external price lookup, keyed by project id
    // and resource item id.
    if ( recalculateCache.
           hasProjectwiseResourceItemDocument( projectId, resourceItemId ) ) {
      result = recalculateCache.
                  getProjectwiseResourceItemDocument( projectId, resourceItemId );
    }
    else {
      result = null;
      Query q = new Query();
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      q.setAccessControl( false );

      q.setDocumentType( "ProjectwiseResourceItem" );
      q.add( Query.exp( "Project", "=", new Value(
             document.createDocumentLink() ) ) );
      // The resource item link is built in the current datastore, so it only matches links of that
      // datastore.
      q.add( Query.exp( "ResourceItem", "=", new Value( new DocumentLink( 
             ".", application.getCurrentDatastore().getName(), "ResourceItem", new Value( resourceItemId )  ) ) ) );

      CollectionDocument documents = application.performQuery( q );
      if ( documents.getDocumentCount() > 0 ) {
        result = documents.getDocument( 0 );
      }
      // Falls back to the parent project, so each level caches what it inherited.
      if ( result == null ) {
        Document parent = getParent( false );
        if ( parent != null ) {
          result = new Project( parent ).getProjectWiseResourceItem(
                                            resourceItemId, recalculateCache );
        }
      }

      recalculateCache.
          putProjectwiseResourceItemDocument( projectId, resourceItemId, 
                                               result );
    }

    return result;
  }






  /**
   * Test if this project is a subproject of the given project.
   * <p>
   * @param   parent
   *            document link of the possible parent project
   * @return  <CODE>true</CODE>, if this project is a subproject of the given
   *          project, <CODE>false</CODE> otherwise
   */
  public boolean isSubProjectOf( DocumentLink parent )
    throws DataNotFoundException {
    return isSubProjectOfImpl( document, parent );
  }




  // Follows the ParentProject links upwards until the given parent is found
  private boolean isSubProjectOfImpl( Document project, DocumentLink parent )
    throws DataNotFoundException {
    // A project without a ParentProject link is not a subproject of anything.
    DocumentLink parentLink = project.documentLinkValue( "ParentProject" );
    if ( parentLink == null ) {
      return false;
    }
    else if ( parentLink.equals( parent ) ) {
      return true;
    }
    else {
      try {
        // Access control is off, so ancestors the current user cannot read are still followed. If
        // loading still raises an AccessException, the answer is false. DataNotFoundException
        // propagates to the caller.
        parentLink.setAccessControl( false );
        Document parentDocument = application.getDocument( parentLink );
        return isSubProjectOfImpl( parentDocument, parent );
      }
      catch ( AccessException ex ) {
        return false;
      }
    }
  }



  /**
    * Add actual costs (for job) to project and parent projects.
    */

  public void setActualCosts( Document project, Projectile projectile, Map projectParentMap ) {
    // A null project is ignored, which also ends the recursion over subprojects.
    if( project == null ) return;
    Application application = project.getApplication();
    Project projectUtil = new Project( project );
    RecalculateCache recalculateCache = projectile.getRecalculateCache();
    CollectionDocument allJobs = projectUtil.getJobs( false, false );
    
    double actualCostSum = 0;
    double estimatedCostSum = 0;
    double diffPlanActualCostSum = 0;
    double actualCostRestSum = 0;
    double estimatedCostRestSum = 0;
    double diffPlanActualCostRestSum = 0;
    double modifiedCostSum = 0;
    double assessableCostSum = 0;
    
    Document jobTemplate = application.getTemplate("Job");

    // Job costs are computed only if the Job template has all these fields. Otherwise every sum
    // stays 0, and those zeros are written to the project below.
    if (   jobTemplate.hasValue("ModificationDate")
        && jobTemplate.hasValue("EstimatedCost") && jobTemplate.hasValue("ActualCost") && jobTemplate.hasValue("DiffPlanActualCost")
        && jobTemplate.hasValue("EstimatedCostRest") && jobTemplate.hasValue("ActualCostRest") && jobTemplate.hasValue("DiffPlanActualCostRest")
        && jobTemplate.hasValue("ExternalPrice")
       ){

      for (int jobIndex = 0; jobIndex < allJobs.getDocumentCount(); jobIndex++){
        Document job = allJobs.getDocument( jobIndex );
        // Actions are off while a job is written and back on after it, also after a caught and
        // logged datastore or application error.
        job.getDatastore().activateActions( false );
        Job jobUtil = new Job( job );
        double externalPrice = 0;
        double externalPriceResource = 0;
        // If a step fails, the amounts already added to the sums for this job stay in the totals,
        // and the job is not saved.
        try{
          externalPrice =   jobUtil.getHourlyPriceExternal( recalculateCache, true );
          if(job.hasValue("ExternalPrice")){
            job.setValue( "ExternalPrice", new Value( externalPrice ) );
          }
          externalPriceResource =   Job.getResourcePrice( job, recalculateCache );
          if(job.hasValue("ExternalPriceResource")){
            job.setValue( "ExternalPriceResource", new Value( externalPriceResource ) );
          }
          double resourceTime = Job.getTrackedResourceTime( job, null, null );
          //estimatedCost
          double estimatedTime = job.doubleValue("EstimatedTime");
          // Example: EstimatedTime 10, externalPrice 80 and externalPriceResource 20 give 10 * 100
          // = 1000.
          double estimatedCost = estimatedTime * (externalPrice + externalPriceResource);
          job.setValue("EstimatedCost", estimatedCost );
          estimatedCostSum += estimatedCost;
          //actualCost
          double actualTime = job.doubleValue("ActualTime");
          // The resource share uses the tracked resource time. Example: ActualTime 8 and
          // resourceTime 5 give 8 * 80 + 5 * 20 = 740.
          double actualCost = actualTime * externalPrice + resourceTime * externalPriceResource;
          job.setValue("ActualCost", actualCost );
          actualCostSum += actualCost;
          //diffPlanActual
          double diffCost = job.doubleValue("EstimatedCost") - job.doubleValue("ActualCost");
          job.setValue("DiffPlanActualCost", diffCost);
          diffPlanActualCostSum += diffCost;
          //estimatedCostRest
          double estimatedTimeRest = job.doubleValue("EstimatedTimeRest");
          double estimatedCostRest = estimatedTimeRest * (externalPrice + externalPriceResource);
          job.setValue("EstimatedCostRest", estimatedCostRest );
          estimatedCostRestSum += estimatedCostRest;
          //actualCostRest
          double actualTimeRest = job.doubleValue("ActualTimeRest");
          double actualCostRest = actualTimeRest * externalPrice + resourceTime * externalPriceResource;
          job.setValue("ActualCostRest", actualCostRest );
          actualCostRestSum += actualCostRest;
          //diffPlanActualRest
          double diffCostRest = job.doubleValue("EstimatedCostRest") - job.doubleValue("ActualCostRest");
          job.setValue("DiffPlanActualCostRest", diffCostRest);
          diffPlanActualCostRestSum += diffCostRest;
          //modifiedCost
          double modifiedTime = job.doubleValue("ModifiedTime");
          job.setValue("ModifiedCost", modifiedTime * (externalPrice + externalPriceResource));
          modifiedCostSum += modifiedTime * (externalPrice + externalPriceResource);
          //assessableCost
          double assessableTime = job.doubleValue("AssessableTime");
          double assCost = assessableTime * (externalPrice + externalPriceResource);
          job.setValue("AssessableCost", assCost);
          assessableCostSum += assCost;
          job.save(true);
        }catch(DatastoreException ex){
          application.log( ex );
        }catch(ApplicationException ex){
          application.log( ex );
        }
        job.getDatastore().activateActions( true );
      }
    }

    // The project totals are overwritten with its own jobs' sums only. Subproject sums are added
    // later, when each subproject runs and walks up the parent map.
    if (   project.hasValue("ModificationDate")
        && project.hasValue("EstimatedCost") && project.hasValue("ActualCost") && project.hasValue("DiffPlanActualCost")
        && project.hasValue("EstimatedCostRest") && project.hasValue("ActualCostRest") && project.hasValue("DiffPlanActualCostRest")) {

      project.setValue("EstimatedCost", estimatedCostSum );
      project.setValue("ActualCost", actualCostSum );
      project.setValue("DiffPlanActualCost", diffPlanActualCostSum );
      project.setValue("EstimatedCostRest", estimatedCostRestSum );
      project.setValue("ActualCostRest", actualCostRestSum );
      project.setValue("DiffPlanActualCostRest", diffPlanActualCostRestSum );
      project.setValue("ModifiedCost", modifiedCostSum );
      project.setValue("AssessableCost", assessableCostSum );
    }
    // Recomputed on every call, even when the cost fields checked above are missing.
    project.setValue("DiffPlanActual", project.doubleValue("ProjectCostPlanning")  - project.doubleValue("ActualCost"));
    //update sums of parent projects
    DocumentLink projectLink = new DocumentLink( project );
    // Walks up all ancestors recorded in the map and adds this project's sums to each. Example:
    // A's jobs give 100, its child B 40, and B's child C 10. A is set to 100, B's run makes A 140,
    // and C's run makes B 50 and A 150.
    while( projectParentMap.containsKey( projectLink ) ) {
      Document parentProjectDoc = (Document) projectParentMap.get( projectLink );
      if( parentProjectDoc != null ) {
        projectLink = new DocumentLink( parentProjectDoc );
        if (  parentProjectDoc.hasValue("ModificationDate")
           && parentProjectDoc.hasValue("EstimatedCost") && parentProjectDoc.hasValue("ActualCost") && parentProjectDoc.hasValue("DiffPlanActualCost")
           && parentProjectDoc.hasValue("EstimatedCostRest") && parentProjectDoc.hasValue("ActualCostRest") && parentProjectDoc.hasValue("DiffPlanActualCostRest")){
          //estimated cost sum
          double parentEstimatedCostSum = parentProjectDoc.doubleValue("EstimatedCost");
          parentProjectDoc.setValue("EstimatedCost", parentEstimatedCostSum + estimatedCostSum );
          //actual cost sum
          double parentActualCostSum = parentProjectDoc.doubleValue("ActualCost");
          parentProjectDoc.setValue("ActualCost", parentActualCostSum + actualCostSum );
          //diffPlanActualCost sum
          double parentDiffPlanActualCostSum = parentProjectDoc.doubleValue("DiffPlanActualCost");
          parentProjectDoc.setValue("DiffPlanActualCost", parentDiffPlanActualCostSum + diffPlanActualCostSum );
          //estimated cost sum rest
          double parentEstimatedCostRestSum = parentProjectDoc.doubleValue("EstimatedCostRest");
          parentProjectDoc.setValue("EstimatedCostRest", parentEstimatedCostRestSum + estimatedCostRestSum );
          //actual cost sum rest
          double parentActualCostRestSum = parentProjectDoc.doubleValue("ActualCostRest");
          parentProjectDoc.setValue("ActualCostRest", parentActualCostRestSum + actualCostRestSum );
          //diffPlanActualCost sum rest
          double parentDiffPlanActualCostRestSum = parentProjectDoc.doubleValue("DiffPlanActualCostRest");
          parentProjectDoc.setValue("DiffPlanActualCostRest", parentDiffPlanActualCostRestSum + diffPlanActualCostRestSum );
          //modified cost sum
          double parentModifiedCostSum = parentProjectDoc.doubleValue("ModifiedCost");
          parentProjectDoc.setValue("ModifiedCost", parentModifiedCostSum + modifiedCostSum );
          //assessable cost sum
          double parentAssessableCostSum = parentProjectDoc.doubleValue("AssessableCost");
          parentProjectDoc.setValue("AssessableCost", parentAssessableCostSum + assessableCostSum );
        }
        parentProjectDoc.setValue("DiffPlanActual", parentProjectDoc.doubleValue("ProjectCostPlanning")  - parentProjectDoc.doubleValue("ActualCost"));
      }
    }

    //next level
    CollectionDocument subprojects = projectUtil.getSubprojects(false);
    for (int i = 0; i < subprojects.getDocumentCount(); i++) {
      Document subprojectDoc = subprojects.getDocument(i);
      // The parent must be recorded before the recursive call, or the subproject's sums would not
      // reach this project and its ancestors.
      projectParentMap.put( new DocumentLink( subprojectDoc ), project);
      setActualCosts( subprojectDoc, projectile, projectParentMap );
    }
  }

}
