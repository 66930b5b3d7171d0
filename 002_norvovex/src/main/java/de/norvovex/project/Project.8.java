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
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.util.DateTime;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;
import java.util.Hashtable;
import java.util.Map;

/**
 * Project logic around a wrapped project document, covering resource item lookup, the parent chain
 * check, cost roll-up and budget fallbacks.
 */
public class Project extends BusinessObjectImpl
{
	protected Document document;
	
	/**
	 * Returns the needed ProjectwiseResourceItem document, looking it up in the
	 * parent projects if this project has none
	 * 
	 * @param resourceItemId
	 * @param recalculateCache
	 * @return ProjectwiseResourceItem document
	 */
	public Document getProjectWiseResourceItem(String resourceItemId, ComputationCache recalculateCache)
	{
		Application application = document.getApplication();
		String projectId = document.stringValue("Project");
		
    	Document result = null;
    	
    	// Cache entries are keyed by this project's id and the resource item id. A lookup that
    	// fell back to a parent is stored under the child's id too.
    	if(recalculateCache.hasProjectwiseResourceItemDocument(projectId, resourceItemId))
    		result = recalculateCache.getProjectwiseResourceItemDocument(projectId, resourceItemId);
    	else
    	{
	    	// The query runs with access control off, so the result does not depend on the current
	    	// user's rights.
	    	Query q = new Query();
	        
	        q.setSpecialProperty("SQL_LoadAll", new Value(true));
	        q.setAccessControl(false);
	        
	        q.setDocumentType( "ProjectwiseResourceItem" );
	        q.add( Query.exp( "Project", "=", new Value( document.createDocumentLink() ) ) );
	        q.add( Query.exp( "ResourceItem", "=", new Value( new DocumentLink( ".", application.getCurrentDatastore().getName(),
			                                           "ResourceItem", new Value( resourceItemId ) ) ) ) );
	        
	        CollectionDocument documents = application.performQuery(q);
	        // Only the first match is used if several documents link the same project and resource
	        // item.
	        if( documents.getDocumentCount() > 0 )
	          result = documents.getDocument( 0 );
	        
	        if(result == null)
	        {
	        	// With no own document, the parent is asked, and so on up the chain. Each level
	        	// caches its own answer along the way.
	        	Document parent = getParent(false);
	        	if(parent != null)
	        		result = new Project(parent).getProjectWiseResourceItem(resourceItemId, recalculateCache);
	        }
	        
            // The result is stored even when it is null, that is, when no project in the chain has
            // the item.
            recalculateCache.putProjectwiseResourceItemDocument(projectId, resourceItemId, result);
    	}
    	
		return result;
	}
	
	/**
	 * Check if a project is a subproject of another project
	 */
	public boolean isSubProjectOf( DocumentLink parent ) throws DataNotFoundException
	{
		return isSubProjectOfImpl( document, parent );
	}
	
	/**
	 * Walks the ParentProject chain upward. It is true as soon as any ancestor link equals parent,
	 * and false at the top of the chain.
	 */
	private boolean isSubProjectOfImpl( Document project, DocumentLink parent ) throws DataNotFoundException
	{
		DocumentLink parentLink = project.documentLinkValue( "ParentProject" );
		if( parentLink == null )
			return false;
		if( parentLink.equals( parent ) )
			return true;
		
		try
		{
			// The ancestor is loaded without access checks. Any AccessException still raised ends
			// the walk as false.
			parentLink.setAccessControl( false );
			Document parentDocument = application.getDocument( parentLink );
			return isSubProjectOfImpl( parentDocument, parent );
		}
		catch( AccessException ex )
		{
			// parent project not accessible --> return false
			return false;
		}
	}
			
	
    /**
     * Used to initiate the initial caluculation of all costs for a project and its jobs
     * 
     * @param project
     */
    public void setActualCosts(Document project, Projectile projectile, Map projectParentMap) 
	{
    	// A null project ends the recursion without touching any totals.
    	if( project == null )
    		return;
    	
    	Application application = project.getApplication();
    	Project projectUtil = new Project(project);
    	
    	ComputationCache recalculateCache = ComputationCache.getInstance(application);
    	
    	// determine jobSet
        CollectionDocument allJobs=projectUtil.getJobs(false, false);
		
		double actualCostSum=0.0d;
		double estimatedCostSum=0.0d;
		double diffPlanActualCostSum=0.0d;
		
		double actualCostRestSum=0.0d;
		double estimatedCostRestSum=0.0d;
		double diffPlanActualCostRestSum=0.0d;
		
		
		double modifiedCostSum=0.0d;
		
		double assessableCostSum=0.0d;
		
        // für jeden Job
        DocumentTemplate jobTemplate = application.getTemplate("Job");
        // This condition guards the whole job loop. If the Job template lacks any one of these
        // fields, no job is recalculated and every sum stays 0.
        if ((jobTemplate.hasValue("ModificationDate")) 
        		&& (jobTemplate.hasValue("EstimatedCost")) 
        		&& (jobTemplate.hasValue("ActualCost")) 
        		&& (jobTemplate.hasValue("DiffPlanActualCost")) 
        		&& (jobTemplate.hasValue("EstimatedCostRest")) 
        		&& (jobTemplate.hasValue("ActualCostRest")) 
        		&& (jobTemplate.hasValue("DiffPlanActualCostRest"))
        		&& (jobTemplate.hasValue("ExternalPriceCache")))
        		
        for (int j = 0; j < allJobs.getDocumentCount(); j++) 
        {
			
			Document job = allJobs.getDocument(j);
			// Datastore actions stay off while the job is rewritten and saved. They are turned
			// back on after a success or a logged failure.
			job.getDatastore().activateActions( false );
			
			Job jobUtil = new Job(job);
			
			double externalPrice = 0.0d;
			double externalPriceResource = 0.0d;
			
			try 
			{
				// get cached hourly price if available
				externalPrice = jobUtil.getHourlyPriceExternal(recalculateCache, true);

				if( job.hasValue( "ExternalPriceCache"))
					job.setValue( "ExternalPriceCache", new Value( externalPrice ) );

				externalPriceResource = Job.getResourcePrice(job, recalculateCache);
				
				if( job.hasValue( "ExternalPriceResourceCache"))
					job.setValue( "ExternalPriceResourceCache", new Value( externalPriceResource ) );
				
				double resourceTime = Job.getTrackedResourceTime(job, null, null);
				
				// caluculate sum time and costs
				double estimatedTime = job.doubleValue("EstimatedTime");
				// Worked example: EstimatedTime 10 at external price 80 and resource price 20
				// gives 10 * (80 + 20) = 1000.
				double estimatedCost = estimatedTime * (externalPrice + externalPriceResource);
				job.setValue("EstimatedCost", estimatedCost);
				estimatedCostSum += estimatedCost;
				
				double actualTime = job.doubleValue("ActualTime");
				// Only the external price scales with ActualTime. Resource cost comes from tracked
				// resource time, e.g. 8 * 80 + 5 * 20 = 740.
				double actualCost = actualTime * externalPrice + (resourceTime * externalPriceResource);
				job.setValue("ActualCost", actualCost);
				actualCostSum += actualCost;
				
				// The difference is read back from the job after both setValue calls, not from the
				// local variables.
				double diffCost = job.doubleValue("EstimatedCost") - job.doubleValue("ActualCost");
				job.setValue("DiffPlanActualCost", diffCost);
				diffPlanActualCostSum += diffCost;
				
				double estimatedTimeRest = job.doubleValue("EstimatedTimeRest");
				double estimatedCostRest = estimatedTimeRest * (externalPrice + externalPriceResource);
				job.setValue("EstimatedCostRest", estimatedCostRest);
				estimatedCostRestSum += estimatedCostRest;
				
				double actualTimeRest = job.doubleValue("ActualTimeRest");
				// The remaining cost reuses the same tracked resource time as the actual cost.
				double actualCostRest = actualTimeRest * externalPrice + (resourceTime * externalPriceResource);
				job.setValue("ActualCostRest", actualCostRest);
				actualCostRestSum += actualCostRest;
				
				double diffCostRest = job.doubleValue("EstimatedCostRest") - job.doubleValue("ActualCostRest");
				job.setValue("DiffPlanActualCostRest", diffCostRest);
				diffPlanActualCostRestSum += diffCostRest;
				
				// modified and assessable costs
				double modifiedTime = job.doubleValue("ModifiedTime");
				
				job.setValue("ModifiedCost", modifiedTime * (externalPrice + externalPriceResource));
				modifiedCostSum += modifiedTime * (externalPrice + externalPriceResource);
				
				double assessableTime = job.doubleValue("AssessableTime");
				double assCost = assessableTime * (externalPrice + externalPriceResource);
				job.setValue("AssessableCost", assCost );
				assessableCostSum += assCost;
				
				// Each sum is increased before this save. A job whose save throws is still counted
				// in the project totals.
				job.save( true );
				
			} 
			catch (DatastoreException ex) 
			{
				application.log(ex);
			} 
			catch (ApplicationException ex) 
			{
				application.log(ex);
			}
			job.getDatastore().activateActions( true );
		}
        
        // set results for costs
        if (project.hasValue("ModificationDate") && project.hasValue("EstimatedCost") && project.hasValue("ActualCost") && project.hasValue("DiffPlanActualCost") && project.hasValue("EstimatedCostRest") && project.hasValue("ActualCostRest") && project.hasValue("DiffPlanActualCostRest")) {
			// These fields are overwritten with this project's own job totals, not added to. This
			// runs before the recursion below, so children add onto fresh values.
			project.setValue("EstimatedCost", estimatedCostSum);
        	project.setValue("ActualCost",  actualCostSum);
        	project.setValue("DiffPlanActualCost", diffPlanActualCostSum);
        	project.setValue("EstimatedCostRest", estimatedCostRestSum);
        	project.setValue("ActualCostRest", actualCostRestSum);
        	project.setValue("DiffPlanActualCostRest", diffPlanActualCostRestSum);
        	
        	project.setValue("ModifiedCost", modifiedCostSum);
        	project.setValue("AssessableCost", assessableCostSum);
        }

        // calculate difference between planned and actual financial costs
        project.setValue("DiffPlanActual", project.doubleValue("ProjectCostPlanning") - project.doubleValue("ActualCost"));
        // DiffPlanActual is always recomputed, even when the cost fields above were not written.
        DocumentLink projectLink =new DocumentLink(project);
        // take results from subprojects and add them to parent project
        while(projectParentMap.containsKey(projectLink)) 
        {
			Document parentProjectDoc = (Document) projectParentMap.get(projectLink);
			if (parentProjectDoc != null) 
			{
				projectLink = new DocumentLink(parentProjectDoc);
				if (parentProjectDoc.hasValue("ModificationDate") && parentProjectDoc.hasValue("EstimatedCost") && parentProjectDoc.hasValue("ActualCost") && parentProjectDoc.hasValue("DiffPlanActualCost") && parentProjectDoc.hasValue("EstimatedCostRest") && parentProjectDoc.hasValue("ActualCostRest") && parentProjectDoc.hasValue("DiffPlanActualCostRest")) 
				{
					double parentEstimatedCostSum = parentProjectDoc.doubleValue("EstimatedCost");
					parentProjectDoc.setValue("EstimatedCost", parentEstimatedCostSum + estimatedCostSum);
					double parentActualCostSum = parentProjectDoc.doubleValue("ActualCost");
					parentProjectDoc.setValue("ActualCost",  parentActualCostSum + actualCostSum);
					double parentDiffPlanActualCostSum = parentProjectDoc.doubleValue("DiffPlanActualCost");
					parentProjectDoc.setValue("DiffPlanActualCost", parentDiffPlanActualCostSum + diffPlanActualCostSum);
					double parentEstimatedCostRestSum = parentProjectDoc.doubleValue("EstimatedCostRest");
					parentProjectDoc.setValue("EstimatedCostRest", parentEstimatedCostRestSum + estimatedCostRestSum);
					double parentActualCostRestSum = parentProjectDoc.doubleValue("ActualCostRest");
					parentProjectDoc.setValue("ActualCostRest",  parentActualCostRestSum + actualCostRestSum);
					double parentDiffPlanActualCostRestSum = parentProjectDoc.doubleValue("DiffPlanActualCostRest");
					parentProjectDoc.setValue("DiffPlanActualCostRest", parentDiffPlanActualCostRestSum + diffPlanActualCostRestSum);	
					
					double parentModifiedCostSum = parentProjectDoc.doubleValue("ModifiedCost");
					parentProjectDoc.setValue("ModifiedCost", parentModifiedCostSum + modifiedCostSum);
					
					double parentAssessableCostSum = parentProjectDoc.doubleValue("AssessableCost");
					parentProjectDoc.setValue("AssessableCost", parentAssessableCostSum + assessableCostSum);	
				}
				// calculate difference between planned and actual financial costs
				parentProjectDoc.setValue("DiffPlanActual", parentProjectDoc.doubleValue("ProjectCostPlanning") - parentProjectDoc.doubleValue("ActualCost"));
			}
		}
        
        // recurse into the direct subprojects
		CollectionDocument subprojects = projectUtil.getSubprojects(false);
		for (int i = 0; i < subprojects.getDocumentCount(); i++) {
			Document subprojectDoc = subprojects.getDocument(i);
			// The child is mapped to this document before the recursive call, so the child's climb
			// reaches this project and everything above it.
			projectParentMap.put(new DocumentLink(subprojectDoc), project);
			setActualCosts(subprojectDoc, projectile, projectParentMap);
		}			
	}

    /**
     * Return the planned turnover of the project
     * @param project
     */
	public static double getPlannedTurnOver(Document project) {
		double plannedTurnOver = 0.0;
		
		// A non-null Budget wins even when it is 0. The offer amount is only used when it is
		// positive, and ProjectBudget is the last fallback.
		if(!project.getValue("Budget").isNull())
			plannedTurnOver = project.doubleValue("Budget");
		else if(!project.getValue("CurrentOfferAmountNetto").isNull() && project.doubleValue("CurrentOfferAmountNetto") > 0)
			plannedTurnOver = project.doubleValue("CurrentOfferAmountNetto");
		else
			plannedTurnOver = project.doubleValue("ProjectBudget");
		
		return plannedTurnOver;
	}

	/**
	 * Return the fix price of the given project
	 * 
	 * @param project
	 * @return fix price of given project
	 */
	public static double getProjectFixPrice( Document project )
	{
		Application application = project.getApplication();
        
        double projectBudget = 0.0;
        
        Query query = new Query();
        query.setDocumentType("OfferHeader");
        query.setAccessControl(false);
        query.add(Query.exp("Project", "=", new Value(project.createDocumentLink())));
        // Only offers with status INCLUDED count, and their amounts are added together.
        query.add(Query.exp("OfferStatus", "=", new Value(OfferStatus.INCLUDED.toString())));

		CollectionDocument includedOffers = application.performQuery(query);
		
		// TODO prefer latest included offer in case there are more than one
		for(int o = 0; o < includedOffers.getDocumentCount(); o++)
		{
			Document includedOffer = includedOffers.getDocument(o);
			projectBudget += includedOffer.doubleValue("Amount");
		}

		// if no offer -> offer value 0
		// Order of search sequence: local project budget, extern  project budget
		if( projectBudget <= 0.0 )
		{
			double projectBudgetExtern = 0.0;
			
			// local project budget
			projectBudget = project.getValue( "Budget" ).doubleValue();
			// extern  project budget
			projectBudgetExtern  = project.getValue( "ProjectBudget" ).doubleValue();
			
			if( projectBudget <= 0.0 )
				projectBudget = projectBudgetExtern;
		}
		
		return projectBudget;

	}
	
	/**
	 * Accumulates time into jobTimes under "Calculation", then begin, then end, then job, each
	 * level holding a Double total. Repeated calls for the same key add up.
	 */
	private void addJobTime( Hashtable jobTimes, String job, DateTime begin, DateTime end, double time )
	{
		if( jobTimes == null )
			return;

		Hashtable calculation = (Hashtable) jobTimes.get( "Calculation" );
		if( calculation == null )
		{
			calculation = new Hashtable();
			jobTimes.put( "Calculation", calculation );
		}
		
		DateTime beginKey = null;
		// Hashtable rejects null keys, so a missing begin or end is stored under DateTime(-1L).
		if( begin == null )
			beginKey = new DateTime(-1L);
		else
			beginKey = begin;
		Hashtable beginTable = (Hashtable) calculation.get( beginKey );
		if( beginTable == null )
		{
			beginTable = new Hashtable();
			calculation.put( beginKey, beginTable );
		}
		
		DateTime endKey = null;
		if( end == null )
			endKey = new DateTime(-1L);
		else
			endKey = end;
		Hashtable endTable = (Hashtable) beginTable.get( endKey );
		if( endTable == null )
		{
			endTable = new Hashtable();
			beginTable.put( endKey, endTable );
		}
		
		Double calc = (Double) endTable.get( job );
		if( calc == null )
			endTable.put( job, new Double( time ) );
		else
			endTable.put( job, new Double( time + calc.doubleValue() ) );
	}
	

}
