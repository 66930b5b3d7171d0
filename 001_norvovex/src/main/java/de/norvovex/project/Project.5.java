package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.DocumentPool;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import de.norvovex.projectile.Projectile;
import java.util.Vector;

/**
Utility class for {@link Document} of type {@link Project}.


*/

@SuppressWarnings({"unchecked", "unused"})
public class Project extends BusinessObjectImpl
{
    // getSubprojects, getJobs, getMilestones, getBudgets, getResourceUsages and getParent return
    // null when this is null.
    protected Document document;

    
   	/**
	 * Loads and returns the actual positions of the given type of this project
	 * and the specified sub-projects, leaving out those that are cashed up.
	 *
	 * @param deep          false, if only the positions of this project are
	 *                      considered, otherwise the sub-projects also
	 *
	 * @param travels       true, to also leave out receipts and drives which
	 *                      belong to a travel
	 * @param type          the type for which to get the positions; use either
	 *                      "Receipt", "Drive", "Travel", "ItemSheet", "Job"
	 *                      or "ForeignInvoiceLine"
	 */
	public CollectionDocument getPositionsForInvoice(boolean deep, boolean travels,
										String type)
	{
	    // Positions are loaded with access control, whatever the caller's rights.
	    CollectionDocument positions = getActualOfType(deep, true, type);
	    
	    // Entries to drop are found in collNew by key rather than by i, so removing one never
	    // shifts the positions still to be read from collOld.
	    Collection collOld = positions.collectionValue("Entries");
	    Collection collNew = new Collection(positions.collectionValue("Entries"));
	    
	    for(int i = 0; i < collOld.size(); i++)
	    {
	        // The link is wrapped in a Value so that it can be matched with Collection.find below.
	        Value positionKey = new Value(collOld.get(i).documentLinkValue());
	        DocumentLink link = positionKey.documentLinkValue();
	        Document positionDoc = null;
	        
	        try
	        {
	            // A load failure is logged, and positionDoc stays null.
	            positionDoc = application.getDocument(link);
	        }
	        catch(DatastoreException ex)
	        {
	            application.log(ex);
	        }
	        catch(AccessException ex)
	        {
	            application.log(ex);
	        }
	        
	        // A position that failed to load is never checked, so it stays in the result.
	        if(positionDoc != null)
	        {
	            boolean cashUp = false;
	            boolean hasTravel = false;
	            
                // A type outside these branches, such as "Budget", leaves both flags false, and
                // all its positions are kept.
                if(type.equals("Receipt"))
                {
                    Receipt receiptUtil = new Receipt(positionDoc);
                    
	                cashUp = receiptUtil.isCashUp();
	                
                    // Membership in a travel only counts when the caller asked for it with
                    // travels.
                    hasTravel = travels && (receiptUtil.getTravel() != null);
                }
                else if(type.equals("Drive"))
                {
                    Drive driveUtil = new Drive(positionDoc);
                    
                    cashUp = driveUtil.isCashUp();
                    
                    hasTravel = travels && (driveUtil.getTravel() != null);
                }
                else if(type.equals("Travel"))
                {
                    Travel travelUtil = new Travel(positionDoc);
                    
                    cashUp = travelUtil.isCashUp();
                    hasTravel = false;
                }
                else if(type.equals("ItemSheet"))
                {
                    ItemSheet itemSheetUtil = new ItemSheet(positionDoc);
                    
                    cashUp = itemSheetUtil.isCashUp();
                    hasTravel = false;
                }
                else if(type.equals("ForeignInvoiceLine"))
                {
                    ForeignInvoiceLine foreignInvoiceLineUtil = new ForeignInvoiceLine(positionDoc);
                    
                    cashUp = foreignInvoiceLineUtil.isCashUp();
                    hasTravel = false;
                }
                else if(type.equals("Job"))
                {
                    // Jobs are never cashed up and never belong to a travel, so every job position
                    // is kept.
                    new Job(positionDoc);
                    
                    cashUp = false;
                    hasTravel = false;
                }
                
                if(hasTravel || cashUp)
                {
                    int found = collNew.find(positionKey);
                    
                    // find gives -1 when the key is absent. With duplicate keys, each occurrence
                    // in collOld removes one matching entry from collNew, so all copies are
                    // dropped.
                    if(found > -1)
                    {
                        collNew.remove(found);
                    }
                }
            }            
        }
        
        // The filtered entries replace the loaded ones in the same document that is returned.
        positions.setValue("Entries", collNew);
        
        return positions;
	}    
    

    
	/**
	 * Loads and returns the actual receipts of this project and the specified
	 * sub-projects.
	 *
	 * @param deep          false, if only the receipts of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualReceipts(boolean deep)
	{
		// The one-argument loaders always use access control. The two-argument forms let the
		// caller turn it off.
		return getActualOfType(deep, true, "Receipt");
	}


	/**
	 * Loads and returns the actual drives of this project and the specified
	 * sub-projects.
	 *
	 * @param deep          false, if only the drives of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualDrives(boolean deep)
	{
		return getActualOfType(deep, true, "Drive");
	}

	/**
	 * Loads and returns the actual travels of this project and the specified
	 * sub-projects.
	 *
	 * @param deep          false, if only the travels of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualTravels(boolean deep)
	{
		return getActualOfType(deep, true, "Travel");
	}


	/**
	 * Loads and returns the actual budgets of this project and the specified
	 * sub-projects.
	 *
	 * @param deep          false, if only the budgets of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualBudgets(boolean deep)
	{
	    return getActualOfType(deep, true, "Budget");
	}    
	
	
	/**
	 * Loads and returns the actual resourceUsages of this project and the
	 * specified sub-projects.
	 *
	 * @param deep          false, if only the resourceUsages of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualResourceUsages(boolean deep)
	{
	    return getActualOfType(deep, true, "ResourceUsage");
	}     	
	

	/**
	 * Loads and returns the actual foreign invoice lines of this project and the
	 * specified sub-projects.
	 *
	 * @param deep          false, if only the foreign invoice lines of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualForeignInvoiceLines(boolean deep)
	{
		return getActualOfType(deep, true, "ForeignInvoiceLine");
	}    	
	

	/**
	 * Loads and returns the actual item sheets of this project and the
	 * specified sub-projects.
	 *
	 * @param deep          false, if only the item sheets of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualItemSheets(boolean deep)
	{
	    return getActualOfType(deep, true, "ItemSheet");
	}    	
	

	/**
	 * Loads and returns the actual receipts of this project and the specified
	 * sub-projects.
	 *
	 * @param deep          false, if only the receipts of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualReceipts(boolean deep, boolean useAccessControl)
	{
		return getActualOfType(deep, useAccessControl, "Receipt");
	}


	/**
	 * Loads and returns the actual drives of this project and the specified
	 * sub-projects.
	 *
	 * @param deep          false, if only the drives of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualDrives(boolean deep, boolean useAccessControl)
	{
		return getActualOfType(deep, useAccessControl, "Drive");
	}


	/**
	 * Loads and returns the actual travels of this project and the specified
	 * sub-projects.
	 *
	 * @param deep          false, if only the travels of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualTravels(boolean deep, boolean useAccessControl)
	{
	    return getActualTravels(deep, useAccessControl, null, null);
	}	


	/**
	 * Loads and returns the actual travels of this project and the specified
	 * sub-projects by their begin time.
	 *
	 * @param deep          false, if only the travels of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualTravels(boolean deep, boolean useAccessControl,
													               DateTime begin, DateTime end)
	{
	    // Each bound is added only when it is given. With both null, the query matches every
	    // travel of the selected projects.
	    Vector queryExpressions = new Vector();
	    
	    if(begin != null)
	    {
	        queryExpressions.addElement(new QueryExpression("TimeBegin", (byte) 5, new Value(begin)));
	    }
	    
	    if(end != null)
	    {
	        queryExpressions.addElement(new QueryExpression("TimeBegin", (byte) 3, new Value(end)));
	    }
	    
		return getActualOfType(deep, useAccessControl, "Travel",
		                        null, queryExpressions);	    

	}


	/**
	 * Loads and returns the actual budgets of this project and the specified
	 * sub-projects.
	 *
	 * @param deep          false, if only the budgets of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualBudgets(boolean deep, boolean useAccessControl)
	{
	    return getActualOfType(deep, useAccessControl, "Budget"); 
	}


	/**
	 * Loads and returns the actual foreign invoice lines of this project and the specified
	 * sub-projects.
	 *
	 * @param deep          false, if only the foreign invoice lines of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualForeignInvoiceLines(boolean deep, boolean useAccessControl)
	{
	    return getActualForeignInvoiceLines(deep, useAccessControl, null, null);	    
	}    	
    
   	
	/**
	 * Loads and returns the actual, not cancelled foreign invoice lines of this
	 * project and the specified sub-projects by their invoice date.
	 *
	 * @param deep          false, if only the foreign invoice lines of this project are
	 *                      considered, otherwise the sub-projects also
	 */
    public CollectionDocument getActualForeignInvoiceLines(boolean deep, boolean useAccessControl,
                                                                          DateTime begin, DateTime end)
	{   
	    Vector querExpressions = new Vector();
	    
	    // Both branches join to the foreign invoice and drop lines whose invoice is Cancelled. A
	    // date range is added only when a bound is given.
	    if(begin == null && end == null)
	    {
	        querExpressions.addElement(Query.exp("Invoice", "->", "ForeignInvoice"));
   	        querExpressions.addElement(Query.exp("ForeignInvoice.InvoiceStatus", "!=", new Value("Cancelled")));
	    }
	    else
	    {
		    querExpressions.addElement(Query.exp("Invoice", "->", "ForeignInvoice"));
		    // Both bounds are inclusive. With begin on the 1st and end on the 31st, lines invoiced
		    // on either day are included.
		    querExpressions.addElement(Query.exp("ForeignInvoice.InvoiceDate", ">=", new Value(begin)));
		    querExpressions.addElement(Query.exp("ForeignInvoice.InvoiceDate", "<=", new Value(end)));
   	        querExpressions.addElement(Query.exp("ForeignInvoice.InvoiceStatus", "!=", new Value("Cancelled")));	    
	    }
        
	    return getActualOfType(deep, useAccessControl, "ForeignInvoiceLine", null, querExpressions);
	}    	
	
	
	/**
	 * Loads and returns the actual item sheets of this project and the
	 * specified sub-projects.
	 *
	 * @param deep          false, if only the item sheets of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualItemSheets(boolean deep, boolean useAccessControl)
	{
	    return getActualItemSheets(deep, useAccessControl, null, null);
	}
	
	
	
	/**
	 * Loads and returns the actual item sheets of this project and the
	 * specified sub-projects by their date.
	 *
	 * @param deep          false, if only the item sheets of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualItemSheets(boolean deep, boolean useAccessControl,
	                                               DateTime begin, DateTime end)
	{
	    // Each bound is added only when it is given. With both null, the query matches every item
	    // sheet of the selected projects.
	    Vector queryExpressions = new Vector();
	    
	    if(begin != null)
	    {
	        queryExpressions.addElement(new QueryExpression("Date", (byte) 5, new Value(begin)));
	    }
	    
	    if(end != null)
	    {
	        queryExpressions.addElement(new QueryExpression("Date", (byte) 3, new Value(end)));
	    }
	    
		return getActualOfType(deep, useAccessControl, "ItemSheet",
		                        null, queryExpressions);	    

	}  	
	
	
	/**
	 * Loads and returns the actual documents of the given type of this project
	 * and the specified sub-projects.
	 *
	 * @param deep          false, if only the documents of this project are
	 *                      considered, otherwise the sub-projects also
	 * @param type          the document type, e.g. "Budget" or "Receipt"
	 */
	protected CollectionDocument getActualOfType(boolean deep, boolean useAccessControl,
													                     String type)
    {
        return getActualOfType(deep, useAccessControl, type, null, null);
    }


	/**
	 * Loads and returns the actual documents of the given type of this project
	 * and the specified sub-projects.
	 *
	 * @param deep          false, if only the documents of this project are
	 *                      considered, otherwise the sub-projects also
	 * @param type          the document type, e.g. "Budget" or "Receipt"
	 */
	public CollectionDocument getActualOfType(boolean deep, boolean useAccessControl,
										                            String type,
										                            Vector querySubProjects,
										                            Vector queryTarget)
	{
		Projectile projectile = (Projectile)application.getData("Projectile");
		int failed = 0;

		/*
		 * Query for sub-projects
		 */
		Query subQuery = new Query();
		// The sub-project query has no document type. It is only used to test documents already in
		// hand, through evaluateDocument.
		subQuery.setSpecialProperty("SQL_LoadAll", new Value(true));

		if(querySubProjects != null)
		{
			for (int i = 0; i < querySubProjects.size(); i++)
		    {
			    QueryExpression exp = (QueryExpression)querySubProjects.elementAt(i);
			    subQuery.addQueryExpression(exp);		    	
		    }
		}
		
		Vector allProjects = new Vector();

		// This project is itself subject to the sub-project filter. If it fails the filter, its
		// own documents are not loaded, even when deep is false.
		if(subQuery.evaluateDocument(document))
		{
			allProjects.addElement(new DocumentLink(document));
		}

		if(deep)
		{
			CollectionDocument subProjects = getSubprojects(true, useAccessControl);

			for (int i = 0; i < subProjects.getDocumentCount(); i++) 
			{
				Document subProject = subProjects.getDocument(i);
				
				if(subQuery.evaluateDocument(subProject))
				{
				    allProjects.addElement(new DocumentLink(subProject));				
				}
			}
			
		}
		
        // The collected project links are handed over as Project = link conditions and combined
        // with the target query in bulkLoad.
        Vector queryPackages = projectile.getQueryPackages("Project", "=", allProjects);
        
		/*
		 * Query for target instances
		 *
		 */
		Query q = new Query();
		// Access control applies to loading the target documents. The project list was built under
		// the caller's flag through getSubprojects.
		q.setAccessControl(useAccessControl);
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setDocumentType(type);
		
		if(queryTarget != null)
		{
			for (int j = 0; j < queryTarget.size(); j++)
		    {
			    QueryExpression exp = (QueryExpression)queryTarget.elementAt(j);
			    q.addQueryExpression(exp);
	
		    }
	    }  
	  	    
		CollectionDocument data = projectile.bulkLoad(q, queryPackages);
		return data;
	}


	/**
	 * Loads and returns a collection with all sub-projects of this project.
	 */
	public CollectionDocument getSubprojects(boolean deep)
	{
		return getSubprojects(deep, true);
	}
	
	
	/**
	 * Loads and returns a collection with all sub-projects of this project.
	 */
	public CollectionDocument getSubprojects(boolean deep, boolean useAccessRights)
	{
	    return getSubprojects(deep, useAccessRights, true);
	}
	
	
	/**
	 * Loads and returns a collection with all sub-projects of this project.
	 */	
	public CollectionDocument getSubprojects(boolean deep,
												   boolean useAccessRights,
												   boolean loadCollections)
	{
		// Unlike the empty collection returned for a project without sub-projects, a missing
		// document gives null.
		if (document == null)
			return null;
		
		Projectile projectile = (Projectile)application.getData("Projectile");

		if (deep)
		{
		    /*
		     * get direct subproject collection of this project
		     */
			CollectionDocument subProjects = getSubprojects(false, useAccessRights);
			
			Collection directSubs = document.collectionValue("Subprojects");
			Vector currentSubs = new Vector();
			
			for(int i = 0; i < directSubs.size(); i++)
			{
				currentSubs.add(directSubs.get(i).documentLinkValue());				
			}			

			
            /*
             * load the next level of subprojects by the parents found so far,
             * until no further level is found
             */
			Query q = new Query();
			q.setAccessControl(useAccessRights);
			q.setType("Project");
	
			if (loadCollections)
				q.setSpecialProperty("SQL_LoadAll", new Value(true));
			else
			{
				// Without collections, only the key fields are requested. Their names are taken
				// from this project's own fields and indexed by field position.
				for (int i = 0; i < document.size(); i++) 
				{
					if (document.isKey(i))
						q.setSpecialProperty("SQL_FieldRequired_" + i, new Value(document.getName(i)));
				}
			}
				CollectionDocument deepSubs = null;
			
			// Walks the tree one level per round. Each round loads the projects whose
			// ParentProject is in the previous level. Example: A has B, and B has C. The first
			// round finds C under B, the second finds nothing under C, and the loop ends.
			while(currentSubs.size() > 0)
			{
				deepSubs = projectile.bulkLoad(q, projectile.getQueryPackages("ParentProject", "=", currentSubs));
				subProjects.add(deepSubs, false);
				
				currentSubs = new Vector();
				
				for (int i = 0; i < deepSubs.getDocumentCount(); i++)
				{
					// The next round asks for children of exactly the projects just loaded.
					currentSubs.add(deepSubs.getDocumentLink(i));					
				} 
			}
			
			return subProjects;
		}

		// Without deep, only the links listed in this project's Subprojects collection are loaded,
		// one by one.
		Collection localSubCollection = document.collectionValue("Subprojects");

		if (localSubCollection.size() == 0)
			return new CollectionDocumentImpl(application);

		CollectionDocument localSub = new CollectionDocumentImpl(application);

		for (int i = 0; i < localSubCollection.size(); i++) 
		{
			Document subProjectDoc = null;
			DocumentLink subLink = localSubCollection.get(i).documentLinkValue();

			try
			{
				// Access control is set on each link before loading. A denied or missing
				// sub-project is logged and left out, so the result can be shorter than
				// Subprojects.
				subLink.setAccessControl(useAccessRights);
				subProjectDoc = application.getDocument(subLink);

				localSub.addDocument(subProjectDoc, (byte) 1);
			}
			catch(AccessException ex)
			{
				application.log(ex);
			}
			catch(DataNotFoundException ex)
			{
				application.log(ex);
			}
		}

		return localSub;
	}


   	/**
	 * Loads and returns a collection of all local jobs of this project and its
	 * sub-projects.
	 */
	public CollectionDocument getJobs(boolean deep)
	{
		return getJobs(deep, true);
	}


    /**
	 * Loads and returns a collection of all local jobs of this project and its
	 * sub-projects.
	 */
	public CollectionDocument getJobs(boolean deep, boolean useAccessRights)
	{
		return getJobs(deep, useAccessRights, true);
	}

	/**
	 * Loads and returns a collection of all local jobs of this project and its
	 * sub-projects.
	 */
	public CollectionDocument getJobs(boolean deep,
	                                       boolean useAccessRights,
	                                       boolean loadCollections)
	{
		if (document == null)
			return null;

		// Here the application is taken from the document itself.
		Application application = document.getApplication();
		Projectile projectile = (Projectile)application.getData("Projectile");
		CollectionDocument jobs = new CollectionDocumentImpl(application);

		if (deep)
		{
			// Only the links of the sub-projects are used, so their collections are not loaded.
			CollectionDocument subProjects = getSubprojects(true, useAccessRights, false);
			
			Vector subProjectsVector = new Vector();
			
			for(int i =0; i < subProjects.getDocumentCount(); i++)
			{
				subProjectsVector.add(subProjects.getDocumentLink(i));				
			}
			
			// This project is added as well, so the deep result also holds its own jobs.
			subProjectsVector.add(new DocumentLink(document));
			
			Query q = new Query();
			q.setType("Job");
			q.setAccessControl(useAccessRights);

			if (loadCollections)
				q.setSpecialProperty("SQL_LoadAll", new Value(true));
			else
			{
				for (int i = 0; i < document.size(); i++)
				{
					if (document.isKey(i))
						q.setSpecialProperty("SQL_FieldRequired_" + i, new Value(document.getName(i)));
				}
			}

			// filter
			jobs.add(projectile.bulkLoad(q, projectile.getQueryPackages("Project","=", subProjectsVector)),
			              false);
			return jobs;
		}

		// Without deep, jobs come from this project's Jobs collection. The pool check below
		// decides whether to load them one by one or by a single query.
		Collection localJobs = document.collectionValue("Jobs");

		if (localJobs.size() == 0)
			return jobs;

		DocumentPool documentPool = Server.getServer().getDocumentPool();
		boolean requireQuery = false;

		for (int i = 0; i < localJobs.size(); i++)
		{
			DocumentLink jobLink = localJobs.get(i).documentLinkValue();

			// a job missing from the pool makes a single query cheaper than loading one by one
			if (documentPool.get(application.getDatastore("Default"), jobLink, null) == null)
			{
				requireQuery = true;
				break;
			}

			jobLink.setAccessControl(useAccessRights);
			Document job = null;

			try
			{
				job = application.getDocument(jobLink);
			}
			catch (AccessException ex) {continue;}
			catch (DataNotFoundException ex) {continue;}

			jobs.addDocument(job);
		}

		if (requireQuery)
		{
			Query q = new Query();
			q.setDocumentType("Job");
			q.setAccessControl(useAccessRights);
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			// The query selects jobs by their Project field, not by this project's Jobs
			// collection, and only for this project itself.
			q.add(Query.exp("Project", "=", new Value((new DocumentLink(document)))));	// filter
			jobs = application.performQuery(q);
		}

		return jobs;
	}


	/**
	 * Loads and returns a collection document with all local and deep
	 * milestones.
	 */
	public CollectionDocument getMilestones(boolean deep)
	{
	    return getMilestones(deep, true);
	}
	
	
    /**
	 * Loads and returns a collection document with all local and deep
	 * milestones.
	 */
	public CollectionDocument getMilestones(boolean deep, boolean useAccessRights)
	{
		if (document == null)
			return null;

		CollectionDocument milestones = new CollectionDocumentImpl(
			application, document.getDisplayName() + " milestones");

		if (deep)
		{
			CollectionDocument subProjects = getSubprojects(true, useAccessRights);

			for (int i = 0; i < subProjects.getDocumentCount(); i++)
			{
				DocumentLink projectLink = subProjects.getDocumentLink(i);
				projectLink.setAccessControl(useAccessRights);
				Document subProject = null;

				try
				{
					subProject = application.getDocument(projectLink);
				}
				catch (AccessException ex) {continue;}
				catch (DataNotFoundException ex) {continue;}

				// getSubprojects(true, ...) already holds every level, so each sub-project adds
				// only its local milestones. A deep call here would add the deeper levels twice.
				milestones.add(new Project(subProject).getMilestones(false, useAccessRights), false);
			}
		}

		Collection localMs = document.collectionValue("Milestones");

		// Returning here still keeps what the sub-projects contributed above.
		if (localMs.size() == 0)
			return milestones;

		for (int i = 0; i < localMs.size(); i++)
		{
			DocumentLink msLink = localMs.get(i).documentLinkValue();
			msLink.setAccessControl(useAccessRights);
			Document milestone = null;

			try
			{
				milestone = application.getDocument(msLink);
			}
			catch (AccessException ex) {continue;}
			catch (DataNotFoundException ex) {continue;}

			milestones.addDocument(milestone);
		}

		return milestones;
	}

    
	/**
	 * Loads and returns a collection document with all local and deep
	 * budgets.
	 */
	public CollectionDocument getBudgets(boolean deep)
	{
	    return getBudgets(deep, true);
	}	
	
	
	/**
	 * Loads and returns a collection document with all local and deep
	 * budgets.
	 */
	public CollectionDocument getBudgets(boolean deep, boolean useAccessRights)
	{
		if (document == null)
			return null;

		Application application = document.getApplication();

		CollectionDocument budgets = new CollectionDocumentImpl(
			application, document.getDisplayName() + " budgets");

		if (deep)
		{
			CollectionDocument subProjects = getSubprojects(true, useAccessRights);

			for (int i = 0; i < subProjects.getDocumentCount(); i++)
			{
				DocumentLink projectLink = subProjects.getDocumentLink(i);
				projectLink.setAccessControl(useAccessRights);
				Document subProject = null;

				try
				{
					subProject = application.getDocument(projectLink);
				}
				catch (AccessException ex) {continue;}
				catch (DataNotFoundException ex) {continue;}

				// Only local budgets per sub-project, because the list above already covers all
				// levels.
				budgets.add(new Project(subProject).getBudgets(false, useAccessRights), false);
			}
		}

		Collection localBudgets = document.collectionValue("Budgets");

		// Returning here still keeps what the sub-projects contributed above.
		if (localBudgets.size() == 0)
			return budgets;

		for (int i = 0; i < localBudgets.size(); i++)
		{
			DocumentLink budgetLink = localBudgets.get(i).documentLinkValue();
			budgetLink.setAccessControl(useAccessRights);
			Document budget = null;

			try
			{
				budget = application.getDocument(budgetLink);
			}
			catch (AccessException ex) {continue;}
			catch (DataNotFoundException ex) {continue;}

			budgets.addDocument(budget);
		}

		return budgets;
	}

	
	/**
	 * Loads and returns a collection document with all local and deep
	 * resources.
	 */
	public CollectionDocument getResourceUsages(boolean deep)
	{
	    return getResourceUsages(deep, true);
	}
	
	
	/**
	 * Loads and returns a collection document with all local and deep
	 * resources.
	 */
	public CollectionDocument getResourceUsages(boolean deep, boolean useAccessRights)
	{
		if (document == null)
			return null;

		CollectionDocument resourceUsages = new CollectionDocumentImpl(
														              application,
														              document.getDisplayName() + " resource-usages");

		if (deep)
		{
			CollectionDocument subProjects = getSubprojects(true, useAccessRights);

			for (int i = 0; i < subProjects.getDocumentCount(); i++)
			{
				DocumentLink projectLink = subProjects.getDocumentLink(i);
				projectLink.setAccessControl(useAccessRights);
				Document subProject = null;

				try
				{
					subProject = application.getDocument(projectLink);
				}
				catch (AccessException ex) {continue;}
				catch (DataNotFoundException ex) {continue;}

				// Only local resource usages per sub-project, because the list above already
				// covers all levels.
				resourceUsages.add(new Project(subProject).getResourceUsages(false, useAccessRights), false);
			}
		}

		Collection localResourceUsages = document.collectionValue("Resources");

		// Returning here still keeps what the sub-projects contributed above.
		if (localResourceUsages.size() == 0)
			return resourceUsages;

		for (int i = 0; i < localResourceUsages.size(); i++)
		{
			DocumentLink ruLink = localResourceUsages.get(i).documentLinkValue();
			ruLink.setAccessControl(useAccessRights);
			Document resourceUsage = null;

			try
			{
				resourceUsage = application.getDocument(ruLink);
			}
			catch (AccessException ex) {continue;}
			catch (DataNotFoundException ex) {continue;}

			resourceUsages.addDocument(resourceUsage);
		}

		return resourceUsages;
	}

	
	/**
	 * Gives the parent project of this project or null	
	 */
	public Document getParent()
	{
		return getParent(true);
	}
    
    
	/**
	 * Gives the parent project of this project or null	
	 */
	public Document getParent(boolean useAccessControl)
	{
		if (document == null)
			return null;

		Value temp = document.getValue("ParentProject");

		// Both a missing value and a null value mean there is no parent.
		if ((temp != null) && (!temp.isNull()))
		{
			Application application = document.getApplication();
			DocumentLink parentLink = temp.documentLinkValue();
			parentLink.setAccessControl(useAccessControl);
			Document parent = null;

			// Denied access or a missing parent is logged, and gives null just as a project
			// without a parent does.
			try
			{
				parent = application.getDocument(parentLink);
			}
			catch (AccessException ex)
			{
				application.log(ex);
			}
			catch (DataNotFoundException ex) 
			{
				application.log(ex);
			}

			return parent;	
		}

		return null;
	}
	
	
	/**
	 * Gives the top project of this project or this project if it has no parent
	 */
	public Document getTopProject()
	{
	    return getTopProject(true);
	}	
	
	
	/**
	 * Gives the top project of this project or this project if it has no parent
	 * 
	 */
	public Document getTopProject(boolean useAccessControl)
	{
	    Application application = document.getApplication();
	    Document parent = document;
		
	    Projectile projectile = (Projectile)application.getData("Projectile");
		
		Project parentUtil = new Project(parent);
		
		// The climb stops at the first project whose parent is absent, denied or missing. The
		// result is therefore the highest ancestor reachable under the given access control.
		while(parentUtil.getParent(useAccessControl) != null)
		{
			parent = parentUtil.getParent(useAccessControl);
			parentUtil = new Project(parent);
		}
		
		return parent;		
	}	


}
