/*
 * Turns a Projectile project tree into MS Project records and writes them out through the
 * configured Format. export flattens the project into projects, jobs and milestones, creates one
 * Record per entity, and for jobs sharing an MSProjectId also builds one total record whose state
 * and timing are aggregated across all those jobs. It then assigns ids to records that lack one,
 * optionally writing them back to Projectile, computes timings, adjusts constraints and hands the
 * list to the formatter. Whether job resources are employees or occupations is decided once, from
 * the config, when the object is constructed.
 */
package de.norvovex.modules.msproject;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.document.DocumentBasedEntity;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.model.ProjectModel;
import de.norvovex.project.Job;
import de.norvovex.project.Project;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
  * Class coordinating export of a project to MSProject.
  */
public class Export {

    private Application     application;
    private MSProject       msProject;

    /**
     * Stays false unless the config document explicitly holds "MSProjectResourcesAreEmployees". It
     * chooses both the linked value read for a job's resource and the translation table used for
     * it.
     */
    private boolean         ressourcesAreEmployees = false;

    public Export(Application app, MSProject msProject) {

        application = app;
        this.msProject = msProject;

        if (msProject.getConfig().getDocument().hasValue("MSProjectResourcesAreEmployees")) {

            ressourcesAreEmployees = ((msProject.getConfig().getDocument().booleanValue("MSProjectResourcesAreEmployees")));
        }
    }
    
  /**
    * Export project.
    * @param project    the Document of type "Project".
    */
    public void export(Document project, boolean forReImport, PrintWriter out) {
    
        // The steps run in a fixed order: build the records, fill in missing ids, compute timings,
        // trim the list, set constraints, then format. Ids are created only after every record
        // exists, so records.createId runs against the complete list.
        Records records = new Records();
        HashSet processedUniques = new HashSet();
        // Every job of the project is loaded once here so that exportImpl can group jobs by
        // MSProjectId without reloading them.
        CollectionDocument allJobs = new Project(project).getJobs(true, false);
        exportImpl(project, records, 1, processedUniques, allJobs);
        createIds(application, records, forReImport);
        records.findTimings(project.getDatastore());

        // Remove a trailing "project" record
        if (records.get(records.size() - 1).isProject()) {

            records.remove(records.size() - 1);
        }
        
        // Jobs/milestones with predecessors are scheduled as early as possible
        for (int i = 0; i < records.size(); i++) {
        
            Record r = records.get(i);

            // Replaces the "begin not earlier as" constraint that job records receive when built.
            // A record with at least one predecessor is scheduled as early as possible instead.
            if ((r.isJob() || r.isMilestone()) && r.getPredecessors() != null && r.getPredecessors().size() > 0) {

                r.setConstraint(msProject.getConstants().get("as early as possible"));
            }
        }
        Format format = msProject.getFormat();
        format.format(records, out);
    }
    
    private List flattenProjectDocuments( Document project )
    {
    	List entitiesList = new ArrayList();
    	
    	// The flattened list includes the root project itself, sub-projects, jobs and milestones,
    	// sorted by depth. The list built before flatten is replaced by flatten's result.
    	ProjectDocument topProjectEntity = new ProjectDocument( project );
    	entitiesList.add( topProjectEntity );
    	
    	FlatListConfiguration flattenConfig = new FlatListConfiguration();
    	flattenConfig.setIncludeRoot( true );
    	flattenConfig.addJobs();
    	flattenConfig.addMilestones();
    	flattenConfig.addProjects();
    	flattenConfig.setIncludeProjects( true );
    	flattenConfig.setSortDepth( true );
    	
    	entitiesList = ((ProjectModel)topProjectEntity).flatten( flattenConfig );
    	
    	return entitiesList;
    }

    /**
     * The level parameter is overwritten by each project's own level, and jobs and milestones use
     * that level plus one. Their level therefore comes from the most recent project preceding them
     * in the flattened order. The state and time caches live only for this call and are keyed by
     * trimmed MSProjectId.
     */
    private void exportImpl(Document project, Records records, int level, HashSet processedUniques, CollectionDocument allJobs) {

        Hashtable stateInfos = new Hashtable();
        Hashtable timeInfos = new Hashtable();
        
        // get entities list
        List entList = flattenProjectDocuments( project );
        
        Config config = msProject.getConfig();
        
        for ( int i=0; i<entList.size(); i++)
        {
        	DocumentBasedEntity entity = (DocumentBasedEntity)entList.get(i);
        	
        	Document document = entity.getDocument();
        
        	if (document.getType().equals("Project"))
            {

                // A Project (MSProject summary line)

                Project projectUtil = new Project(document);
                level = projectUtil.getProjectLevel();

                // Project records use type 0 and carry planned begin, end and time. Tracked and
                // remaining work are 0 and the record has no resource.
                Record record = new Record(document, document.stringValue("MSProjectId"), (byte) 0, document.stringValue("Description"), document.dateTimeValue("ProjectBeginDatePlanning"), document.dateTimeValue("ProjectEndDatePlanning"), document.doubleValue("ProjectTimePlanning"), 0, 0, document.doubleValue("MSProjectDuration"), 0, null, null, level, null, null, null, null, null, document.stringValue("SortIndex"), null, document.stringValue("Number"));
                records.add(record);

            } else if (document.getType().equals("Job"))
            {

                // A Job

                // Add one record for an anonymous occupation...
                String ressource = null;
                // The linked value is turned into text with "" +, so a null link becomes the
                // string "null" before translation. If reading the link throws, the error is
                // logged and ressource stays null.
                if (ressourcesAreEmployees)
                {

                    try {ressource = "" + document.getLinkedValue(null, "Employee.Employee", false); ressource = config.internal2ressource(ressource, ressourcesAreEmployees);} catch (Exception ex) {application.log(ex);}
                } else
                {

                    try {ressource = "" + document.getLinkedValue(null, "Occupation.Occupation", false); ressource = config.internal2ressource(ressource, ressourcesAreEmployees);} catch (Exception ex) {application.log(ex);}
                }
                
                // The total record is in fact actually 'all' records with the same Uid...
                String id = getId(records, document);
                
                // Get state summary for this (anonymous) occupation
                Hashtable state = null;
                Hashtable beginAndEnd = null;
                // Jobs with the same id are summarised together. Getting the state and the
                // begin/end for an id happens once and is cached in stateInfos and timeInfos, so
                // later jobs with that id reuse the same maps.
                if (id != null)
                {

                    state = (Hashtable) stateInfos.get(id);
                    beginAndEnd = (Hashtable) timeInfos.get(id);
                    
                    if (state == null)
                    {

                        // --> calculated only once per id and cached.
                        Vector jobs = getJobs(allJobs, id);
                        state = Job.getOverallStateAndTimeLeft(jobs);
                        stateInfos.put(id, state);

                        beginAndEnd = Job.getOverallBeginAndEnd(jobs);
                        timeInfos.put(id, beginAndEnd);
                    }
                } else
                {

                    // --> no references to other jobs.
                    Vector jobs = new Vector();
                    // A job without an id is summarised alone. Its maps then hold just that job
                    // plus the "Total" entry.
                    jobs.add(document);
                    state = Job.getOverallStateAndTimeLeft(jobs);
                    beginAndEnd = Job.getOverallBeginAndEnd(jobs);
                }
                
                // Now, get the state for this record only (from the data
                // we just got above).
                DocumentLink m = new DocumentLink(document);
                // The summary maps are keyed by the job's DocumentLink string, with "Total"
                // holding the aggregate. a/ab describe this job and a2/ab2 describe the group.
                DateTime[] a = (DateTime[]) beginAndEnd.get(m.toString());
                Double[] ab = (Double[]) state.get(m.toString());
                DateTime[] a2 = (DateTime[]) beginAndEnd.get("Total"); // total

                Double[] ab2 = (Double[]) state.get("Total"); // total
                
                // Remaining work is EstimatedTime minus ActualTime. For example, 10 estimated and
                // 4 actual give 6, and actual above estimate gives a negative value.
                Record record = new Record(document, document.stringValue("MSProjectId"), (byte) 1, document.stringValue("Description"), document.dateTimeValue("BeginDatePlanning"), document.dateTimeValue("EndDatePlanning"), document.doubleValue("EstimatedTime"), document.doubleValue("ActualTime"), document.doubleValue("EstimatedTime") - document.doubleValue("ActualTime"), document.doubleValue("MSProjectDuration"), document.doubleValue("MSProjectShare"), ressource, null, level + 1, ab[0], ab[1], ab[2], a[0], a[1], document.stringValue("SortIndex"), msProject.getConstants().get("begin not earlier as"), document.stringValue("Number"));

                record.setRessourceId(document.stringValue("MSProjectRessourceId"));
                records.add(record);
                
                if (id != null)
                {

                    // Also create a total record if there isn't one yet
                    Record tr = records.getTotalRecord(id);
                    
                    // Only the first job seen for an id creates the total record. It takes its
                    // descriptive fields from that job and its state and dates from the "Total"
                    // entries. The total record is stored through putTotalRecord, not added to the
                    // main list.
                    if (tr == null)
                    {

                    	tr = new Record(document, document.stringValue("MSProjectId"), (byte) 1, document.stringValue("Description"), document.dateTimeValue("BeginDatePlanning"), document.dateTimeValue("EndDatePlanning"), document.doubleValue("EstimatedTime"), document.doubleValue("ActualTime"), document.doubleValue("EstimatedTime") - document.doubleValue("ActualTime"), document.doubleValue("MSProjectDuration"), document.doubleValue("MSProjectShare"), ressource, null, level + 1, ab2[0], ab2[1], ab2[2], a2[0], a2[1], document.stringValue("SortIndex"), msProject.getConstants().get("begin not earlier as"), document.stringValue("Number"));

                        records.putTotalRecord(id, tr);
                    }
                }
            } else if ( document.getType().equals("Milestone"))
            {

                // A Milestone

                Record record = new Record(document, getId(records, document), (byte) 2, document.stringValue("Description"), document.dateTimeValue("Date"), null, 0, 0, 0, 0, 0, null, null, level + 1, null, null, null, null, null, document.stringValue("SortIndex"), null, document.stringValue("Number"));
                records.add(record);
            }
        }
    }

    /**
      * Return the id to be used for a given document/record combination.
      */
    private static String getId(Records records, Document document) {

        // Returns the trimmed MSProjectId, or null when it is missing or blank. Example: " 12 "
        // gives "12".
        if (document.stringValue("MSProjectId") != null && document.stringValue("MSProjectId").trim().length() > 0) {

            return document.stringValue("MSProjectId").trim();
        } else {

        	return null;
        }
    }
    
    private static void createIds(Application application, Records records, boolean forReImport) {

        for (int i = 0; i < records.size(); i++) {

            Record r = records.get(i);

            // Records without an id get a newly created one
            if (r.getId() == null || r.getId().trim().length() == 0) {

                String id = records.createId();
                r.setId(id);
                
                if (forReImport) {

                    // If this export is for re-import, copy the newly created id
                    // to the objects in projectile
                    Document d = r.getOriginalDocument();
                    // Change notifications are switched off while the new id is written back, and
                    // the previous setting is restored afterwards. A failed save is only logged,
                    // so the record keeps its new id even if Projectile does not.
                    boolean oldNotify = d.isNotifyOn();
                    d.setNotifyOn(false);
                    d.setValue("MSProjectId", id);

                    try {d.save(true);} catch (Exception ex) {application.log(ex);}
                    d.setNotifyOn(oldNotify);
                }
            }
        }
    }

    /**
     * Linear scan over all jobs that compares each trimmed MSProjectId with id. Since exportImpl
     * caches by id, the scan runs once per distinct id.
     */
    private static Vector getJobs(CollectionDocument allJobs, String id) {

        Vector v = new Vector();

        for (int i = 0; i < allJobs.getDocumentCount(); i++) {

            Document d = allJobs.getDocument(i);
            
            // Compares, after trimming, against the stored MSProjectId.
            if (d.stringValue("MSProjectId") != null && d.stringValue("MSProjectId").trim().equals(id)) {

                v.add(d);
            }
        }
        return v;
    }
}
