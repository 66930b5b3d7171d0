/*
 * Reacts to lifecycle events of project-timing documents, each linking a start entry (JobA) to an
 * end entry (JobB). Before insert and update it fills in the top project from JobA's project when
 * none is linked. On insert it also copies that project's relative and friend access IDs onto the
 * timing. After insert and before delete it adds or removes entries in JobA's Successors and a
 * milestone JobB's Predecessors, with datastore actions switched off around those saves. Validity
 * checking rejects identical jobs, jobs from different top projects, unknown orders, EndStart
 * cycles and reverse pairs; cycle detection walks JobNode2 nodes over the kernel's outgoing
 * timings.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.GraphNode;
import com.infodesire.v20.util.GraphUtils;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Linkable;
import de.norvovex.pmkernel.ProjectTiming;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Triggered actions for template 'ProjectTiming' */
public class ActionListener_ProjectTiming implements ExtendedActionListener
{

/**
 * Shared empty edge collection that JobNode returns when a key has no successors, so callers never
 * receive null.
 */
private static final Collection emptySet = new HashSet ();

public void actionPerformed (ActionEvent evt) throws Exception
{
   Document doc = (Document) evt.getSource ();

   if (evt.getActionCommand().equals("AfterCreate"))
   {
      // New timings default to the EndStart order, which is the only order valid checks for
      // cycles.
      doc.setValue ("ProjectOrder", new Value ("EndStart"));

      doc.getApplication ();
   }
   else if (evt.getActionCommand().equals("AfterReload"))
   {
      DocumentLink projectLink = doc.documentLinkValue ("Project");
      Application app = doc.getApplication(); 
      Projectile proj = (Projectile) app.getData ("Projectile");
      Document config = proj.getCustomization ("Projectile");
      // if not config or config not written yet
      if (config == null || 
          ! config.hasValue ("AlterMSProjectDocuments") || 
          ! config.booleanValue ("AlterMSProjectDocuments"))
      {
	 // test Project to MSProject for specialities
	 if (projectLink != null)
	 {
	    // now test if user may set static rights
	    try
	    {
	       projectLink.setAccessControl (false);
	       Document projectDocument = app.getDocument (projectLink);
	       // When the linked project carries an MSProjectId and the access level on this timing is
	       // above 2, the timing is pinned to static access right 2 and its rights are refreshed.
	       // Any failure goes to the application's exception handler instead of being thrown.
	       if (! projectDocument.getValue ("MSProjectId").isNull ())
	       {
		  AccessManager perms = app.getAccessManager ();
		  if (perms.getAccess (doc) > 2)
		  {
		     doc.setProperty ("StaticAccessRight", new Value (2));
		     doc.rightsChanged ();
		  }
	       }
	    }
	    catch (Exception ex)
	    {
	       app.handleException (ex);
	    }

	 }
      }
   }
   else if (evt.getActionCommand().equals("BeforeInsert"))
   {
      Application app = doc.getApplication ();
      Projectile proj = (Projectile) app.getData ("Projectile");
      // With no project linked, the top project of JobA's project is derived and stored. A JobA
      // without a project leaves the field empty, and framework errors are only logged.
      if ((DocumentLink) doc.getValue ("Project").documentLinkValue () == null)
      {
         // find out project data
         try
         {
            Job jobA = new Job (doc.followLink ("JobA", false));
	    Document projectDocument = jobA.getProject (false);
	    if (projectDocument != null)
	    {
	       Project project = new Project (projectDocument);
	       doc.setValue ("Project", project.getTopProject().createDocumentLink());
	    }
         }
         catch (BaseException ex)
         {
            app.log (ex);
         }
      }

      // Re-read after the derivation above, so a project found there is also used for the access
      // rights.
      if ((DocumentLink) doc.getValue ("Project").documentLinkValue () != null)
      {
	 try
	 {
	    Document project = app.getDocument (
	       (DocumentLink) doc.getValue ("Project").documentLinkValue ());

	    AccessManager securityManager = app.getAccessManager ();
	    AccessFormat access = securityManager.getRights (doc, true);
	    // Index 0 of the returned IDs becomes the relatives entry and index 1 the friends entry of
	    // the timing's own rights before they are written back.
	    Integer[] accessIds = proj.getAccessIDs (project);
	    access.relatives = accessIds[0];
	    access.friends = accessIds[1];
	    
	    doc.setAccess (access);	    
	 }
	 // no project
	 catch (DataNotFoundException ex)
	 {
	 }
	 catch (DatastoreException ex)
	 {
	    app.handleException (ex);
	 }
	 catch (AccessException ex)
	 {
	    app.handleException (ex);
	 }
      }
   }
   else if (evt.getActionCommand().equals("BeforeUpdate"))
   {
      // Same derivation as before insert, so a timing stored without a project picks one up on
      // update; access rights are not touched here.
      if ((DocumentLink) doc.getValue ("Project").documentLinkValue () == null)
      {
         Application app = doc.getApplication ();
         // find out project data
         try
         {
            Job jobA = new Job (doc.followLink ("JobA", false));
	    Document projectDocument = jobA.getProject (false);
	    if (projectDocument != null)
	    {
	       Project project = new Project (projectDocument);
	       doc.setValue ("Project", project.getTopProject().createDocumentLink());
	    }
         }
         catch (BaseException ex)
         {
            app.log (ex);
         }
      }
   }
   else if (evt.getActionCommand().equals("ValidityChecking"))
   {
      valid (doc);
   }
   else if (evt.getActionCommand().equals("AcceptChange"))
   {
      acceptChange (doc);
   }
   else if (evt.getActionCommand().equals("AfterInsert"))
   {
      Application app = doc.getApplication ();
      Document jobTemplate = app.getTemplate ("Job");
      Document milestoneTemplate = app.getTemplate ("Milestone");
      // The link lists are maintained only when the Job template has a Successors field and the
      // Milestone template has a Predecessors field.
      if (jobTemplate.hasValue ("Successors") &&
          milestoneTemplate.hasValue ("Predecessors"))
      {
         // suspend datastore actions while the linked documents are updated
         app.getDatastore ("Default").activateActions (false);
         // Actions are switched off both on the default datastore and on the datastore behind its
         // template datastore; both are switched back on at the end of this block.
         app.getDatastore ("Default").getTemplateDatastore ().getDatastore ().activateActions (false);
	 DocumentLink linkA = (DocumentLink) doc.documentLinkValue ("JobA");
	 linkA.setAccessControl (false);
	 DocumentLink linkB = (DocumentLink) doc.documentLinkValue ("JobB");
         linkB.setAccessControl (false);
         // JobA gets the successor entry only when it is a Job. An AccessException leaves jobA
         // null and skips the update without logging, while datastore errors are logged.
         if (linkA.getType () . equals ("Job"))
         {
            Document jobA = null;
	    try
	    {
	       jobA = app.getDocument (linkA);
	    }
	    catch (AccessException ex)
	    {
	    }
	    catch (DatastoreException ex)
	    {
	       app.log (ex);
	    }
	    if (jobA != null)
	    {
               // JobB is appended to JobA's Successors, and JobA is saved right away.
               jobA.collectionValue ("Successors").add (new Value (linkB), (byte) 1);
               try
	       {
                  jobA.save (true);
	       }
               catch (DatastoreException ex)
	       {
                  app.log (ex);
	       }
	    }
         }
         // Likewise, a Milestone at JobB gets JobA added to its Predecessors; a Job at JobB is not
         // changed here.
         if (linkB.getType () . equals ("Milestone"))
         {
            Document msB = null;
	    try
	    {
	       msB = app.getDocument (linkB);
	    }
	    catch (AccessException ex)
	    {
	    }
	    catch (DatastoreException ex)
	    {
	       app.log (ex);
	    }
	    if (msB != null)
	    {
               msB.collectionValue ("Predecessors").add (new Value (linkA), (byte) 1);
               try
	       {
                  msB.save (true);
	       }
               catch (DatastoreException ex)
	       {
                  app.log (ex);
	       }
	    }
         }
         // activate things again
         app.getDatastore ("Default").activateActions (true);
         app.getDatastore ("Default").getTemplateDatastore ().getDatastore ().activateActions (true);
      }
   }
   else if (evt.getActionCommand().equals("BeforeDelete"))
   {
      Application app = doc.getApplication ();
      Document jobTemplate = app.getTemplate ("Job");
      Document milestoneTemplate = app.getTemplate ("Milestone");
      if (jobTemplate.hasValue ("Successors") &&
          milestoneTemplate.hasValue ("Predecessors"))
      {
         // suspend datastore actions while the linked documents are updated
         app.getDatastore ("Default").activateActions (false);
         app.getDatastore ("Default").getTemplateDatastore ().getDatastore ().activateActions (false);
	 DocumentLink linkA = (DocumentLink) doc.documentLinkValue ("JobA");
	 linkA.setAccessControl (false);
         DocumentLink linkB = (DocumentLink) doc.documentLinkValue ("JobB");
         linkB.setAccessControl (false);
         // Mirrors the insert branch: the same entries are removed instead of added, with the same
         // type checks and error handling.
         if (linkA.getType () . equals ("Job"))
         {
            Document jobA = null;
	    try
	    {
	       jobA = app.getDocument (linkA);
	    }
	    catch (AccessException ex)
	    {
	    }
	    catch (DatastoreException ex)
	    {
	       app.log (ex);
	    }
	    if (jobA != null)
	    {
               jobA.collectionValue ("Successors").remove (new Value (linkB));
               try
	       {
                  jobA.save (true);
	       }
               catch (DatastoreException ex)
	       {
                  app.log (ex);
	       }
	    }
         }
         if (linkB.getType () . equals ("Milestone"))
         {
            Document msB = null;
	    try
	    {
	       msB = app.getDocument (linkB);
	    }
	    catch (AccessException ex)
	    {
	    }
	    catch (DatastoreException ex)
	    {
	       app.log (ex);
	    }
	    if (msB != null)
	    {
               msB.collectionValue ("Predecessors").remove (new Value (linkA));
               try
	       {
                  msB.save (true);
	       }
               catch (DatastoreException ex)
	       {
                  app.log (ex);
	       }
	    }
         }
         // activate things again
         app.getDatastore ("Default").activateActions (true);
         app.getDatastore ("Default").getTemplateDatastore ().getDatastore ().activateActions (true);
      }
   }
}

/**
 * Builds one DocumentValidity from the generic validator, the document's existing validity and the
 * timing rules below. It stores that validity on the document and returns false, or returns true
 * when nothing failed.
 */
protected boolean valid (Document doc)
{
   Application app = doc.getApplication ();
   Projectile proj = (Projectile) app.getData ("Projectile");
   DocumentValidator validator = new DocumentValidator ();
   DocumentValidity validity = validator.validate (doc);
   acceptChange (doc);
   if (validity == null)
      validity = doc.getValidity ();
   else
      validity.add (doc.getValidity ());

   // --------------------------------------------------------------------------
   // Check for different start- and endjob
   // --------------------------------------------------------------------------
   Value vA = doc.getValue ("JobA");
   Value vB = doc.getValue ("JobB");
   // A true result from compareTo means both fields hold the same job. Like the project checks,
   // this message is recorded only when no earlier problem produced a validity; the order, cycle
   // and reverse-pair checks further down add to an existing one.
   if (vA.compareTo ((byte) 0, vB))
   {
      if (validity == null)
      {
         validity = new DocumentValidity (app, (byte) 2, null);
         validity.invalidateField ("JobB", (byte) 2, "Job at end of project timing entry must be different from job at start");   
      }
   }

   try
   { 
      // A missing job throws DataNotFoundException, which is caught below and skips the project
      // and date checks.
      Document jobA = app.getDocument (doc.documentLinkValue ("JobA"));
      Document jobB = app.getDocument (doc.documentLinkValue ("JobB"));
      // Check only if both jobs still exist
      if (jobA != null && jobB != null)
      { 
	 Document projDocA = (new Job(jobA)).getProject(false);
	 Document projDocB = (new Job(jobB)).getProject(false);      
	 // Check for same top project is only done if both jobs belong to a project
	 if (projDocA != null && projDocB != null) 
	 {	
	    // Each job's project is raised to its top project, and the timing passes only when both
	    // tops hold the same Project value. If either job has no project, the else branch raises
	    // the same error.
	    Document topProjectA = proj.createProject(projDocA).getTopProject();
	    Document topProjectB = proj.createProject(projDocB).getTopProject();
	    
	    Value topProjectValueA = topProjectA.getValue ("Project");
	    Value topProjectValueB = topProjectB.getValue ("Project");
	    
	    if (!topProjectValueA.compareTo ((byte) 0, topProjectValueB))
	    {      
	       if (validity == null)
	       {
		  validity = new DocumentValidity (app, (byte) 2, null);      
		  validity.invalidateField ("JobB", (byte) 2, "The jobs selected must belong to the same top project");   
	       }
	    }
	    
	    DateTime beginJobA = null, endJobA = null, beginJobB = null;
	    // A Job supplies planned begin and end dates; any other type is treated as a milestone
	    // whose single Date serves as both begin and end.
	    if (jobA.getType().equals ("Job"))
	    {
	       beginJobA = jobA.dateValue ("BeginDatePlanning");
	       endJobA = jobA.dateValue ("EndDatePlanning");	   
	    }
	    else
	    {
	       // is a milestone
	       beginJobA = jobA.dateValue ("Date");   
	       endJobA = jobA.dateValue ("Date"); 
	    }  
	    if (jobB.getType().equals ("Job"))
	    {
	       beginJobB = jobB.dateValue ("BeginDatePlanning");    
	    }
	    else
	    {
	       // is a milestone
	       beginJobB = jobB.dateValue ("Date");     
	    }
	    
	    if (beginJobB . compare (beginJobA) < 0)
	    {
	    }
	    
	    if (doc.stringValue ("ProjectOrder").equals ("EndStart") && endJobA . compare (beginJobB) > 0)
	    {
	    }
	 }
	 else 
	 {   
	    if (validity == null)
	    {
	       validity = new DocumentValidity (app, (byte) 2, null);      
	       validity.invalidateField ("JobB", (byte) 2, "The jobs selected must belong to the same top project");   
	    }	    
	 }   
      }
   } 
   catch (DataNotFoundException e) 
   {
      /* empty enclause, because this just happens if Job A or B does not exist.
      In this case validity is not checked.
      */
   } 
   catch (AccessException ex)
   {
      app.handleException (ex);
   }
   
   // check of project order
   if (! app.getCollectionManager ().getCollection ("ProjectOrder").contains (doc.getValue ("ProjectOrder")))
   {
      // The order must be one of the entries of the ProjectOrder collection. Unlike the earlier
      // checks, this message is added even when a validity already exists, and the rejected value
      // is appended.
      if (validity == null)
         validity = new DocumentValidity (app, (byte) 2, null);
      validity.invalidateField (
         "ProjectOrder", 
         (byte) 2, 
         app.getCaption ("Error", "ProjectOrder not applicable:")+" "+
         doc.stringValue ("ProjectOrder"));
   }

   if (doc.documentLinkValue ("JobB") != null && doc.documentLinkValue ("JobA") != null)
   {
      // Cycles are checked only for the EndStart order and only when both jobs are set.
      if (doc.stringValue ("ProjectOrder") != null &&
          doc.stringValue ("ProjectOrder").equals ("EndStart") &&
          hasCircle (app, doc))
      {
         if (validity == null)
            validity = new DocumentValidity (app, (byte) 2, null);
         validity.invalidateField (
            "ProjectOrder", 
            (byte) 2, 
            app.getCaption ("Error", "ProjectOrder would cause Circular Reference:")+" "+
            app.getCaption ("Value.ProjectOrder", doc.stringValue ("ProjectOrder")));
      }
   }

   // reject a timing whose reverse pair already exists
   if (doc.documentLinkValue ("JobB") != null && doc.documentLinkValue ("JobA") != null)
   {
      // Looks for a timing in the opposite direction: for a new A→B timing, a stored B→A makes the
      // count 1 and the new one is rejected. The query runs with access control switched off.
      Query q = new Query ();
      q.setAccessControl (false);
      q.setDocumentType ("ProjectTiming");
      q.add (Query.exp ("JobA", "=", doc.getValue ("JobB")));
      q.add (Query.exp ("JobB", "=", doc.getValue ("JobA")));
      if (app.performQuery (q).getDocumentCount () > 0)
      {
         if (validity == null)
            validity = new DocumentValidity (app, (byte) 2, null);
         validity.invalidateField (
               "JobA",
               (byte) 2,
               app.getCaption ("Error", "A ProjectTiming for this pair of jobs already exists"));
      }
   }
   
   if (validity != null)
   {
      doc.setValidity (validity);
      return false;
   }
   else
   {
      return true;
   }

}

protected boolean acceptChange (Document doc)
{
   DocumentValidity validity = null;

   if (validity != null)
   {
      doc.setValidity (validity);
      return false;
   }
   else
   {
      return true;
   }

}

/**
 * Tests whether the new edge JobA→JobB would close a cycle. Both ends are loaded as kernel
 * entities, and if either fails to load the answer is false. Jobs are replaced by their process
 * before the search, which starts at the source with the target as an extra successor. Example:
 * with stored timings B→C and C→A, the new edge A→B gives the path A→B→C→A, so a circle is
 * reported.
 */
private boolean hasCircle (Application app, Document checkedTiming)
{
   Map jobMap = new HashMap ();
   Map graphMap = new HashMap ();

   DocumentLink jobA = checkedTiming.documentLinkValue ("JobA");
   DocumentLink jobB = checkedTiming.documentLinkValue ("JobB");
   // --------------------------------------------------------------
   // add the new edge from jobA to jobB
   // --------------------------------------------------------------
   Set successorsOfJobA = new HashSet ();
   successorsOfJobA.add (jobB);
   jobMap.put (jobA, successorsOfJobA);
   
   DocumentLink sourceLink = (DocumentLink) checkedTiming.documentLinkValue ("JobA"); 
   Entity source = DocumentEntityFactory.load (sourceLink, app);
   DocumentLink targetLink = (DocumentLink) checkedTiming.documentLinkValue ("JobB"); 
   Entity target = DocumentEntityFactory.load (targetLink, app);
   
   if (source == null || target == null)
      return false;
   
   if (source.getEntityType () == EntityType.JOB)
      source = ((de.norvovex.pmkernel.Job) source).getProcess ();
   
   if (target.getEntityType () == EntityType.JOB)
      target = ((de.norvovex.pmkernel.Job) target).getProcess ();
   
   return GraphUtils.hasCircle (new JobNode2 ((Linkable) source, (Linkable) target));
}

/**
 * Graph node keyed by a DocumentLink whose successors come from jobMap. Each node registers itself
 * in graph on construction, so followEdge reuses the node already made for a link instead of
 * creating a second one.
 */
class JobNode implements GraphNode
{

private DocumentLink key;
private Map graph;
private Map jobMap;

public JobNode (DocumentLink key, Map graph, Map jobMap)
{
   this.key = key;
   this.graph = graph;
   this.jobMap = jobMap;
   graph.put (key, this);
}

public Collection getEdges ()
{
   // A key with no entry in jobMap has no successors, so the shared emptySet is returned.
   Collection edges = (Collection) jobMap.get (key); 
   if (edges==null)
      return emptySet;
   else
      return edges;
}

public GraphNode followEdge (Object edge)
{
   GraphNode node = (GraphNode) graph.get (edge);
   if (node == null)
      node = new JobNode ((DocumentLink) edge, graph, jobMap);
   return node;
}

public int hashCode ()
{
   return key.hashCode ();
}

public boolean equals (Object o)
{
   // Equality and hashing go by the key link alone, so nodes for the same link compare equal.
   return key.equals (((JobNode) o).key);
}

public String toString ()
{
   return key.toString ();
}

}

/**
 * Graph node over a kernel Linkable whose edges are the targets of its outgoing timings, plus one
 * extra successor given at construction. Only the start node built in hasCircle carries that extra
 * successor, because nodes made in getEdges pass null.
 */
class JobNode2 implements GraphNode
{

private Linkable entity;
private Linkable newSuccessor;

public JobNode2 (Linkable entity, Linkable newSuccessor)
{
   this.entity = entity;
   this.newSuccessor = newSuccessor;
}

public Collection getEdges ()
{
   EntityList timings = entity.getOutgoingTimings ();
   
   Collection nodes = new ArrayList ();
   for (int i=0; i<timings.size (); i++)
   {
      ProjectTiming timing = (ProjectTiming) timings.get (i);
      // Each edge is already a JobNode2, which is why followEdge only casts it back.
      JobNode2 n2 = new JobNode2 (timing.getTarget (), null);
      nodes.add (n2);
   }
   
   if (newSuccessor != null)
   {
      JobNode2 n2 = new JobNode2 (newSuccessor, null);         
      nodes.add (n2);
   }
   
   return nodes;
}

public GraphNode followEdge (Object edge)
{
   return (JobNode2) edge;
}

public int hashCode ()
{
   // Hashing and equality go by the wrapped entity, so two nodes reached by different paths for
   // the same entity count as the same node.
   return entity.hashCode ();
}

public boolean equals (Object o)
{
   return entity.equals (((JobNode2) o).entity);
}

public String toString ()
{
   return "JN2 " + entity.toString ();
}

}


}
