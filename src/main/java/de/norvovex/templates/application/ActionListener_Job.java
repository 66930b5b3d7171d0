/*
 * Handles the life cycle of Job documents. Field-change handlers fill dates, priority, numbers,
 * description and branch from the linked project, process, employee or resource. validityChecking
 * gathers every broken rule into one DocumentValidity, stores it on the job and returns false. The
 * before/after insert, update, reload and delete hooks keep derived times, costs, target times,
 * process-group estimates and access rights in step, and fire activation events or a clearance
 * workflow. Most lookups switch access control off on the links and queries they use, and most
 * datastore or access failures are logged rather than rethrown. Several paths read the stored
 * version of the job to tell which fields were edited.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.action.listener.DefaultTemplateActionListener;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.locale.LocalizeableChain;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.timedaction.TimedActionManager2;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.autonumber.AutoNumberException;
import com.infodesire.v20.util.autonumber.NumberExceededException;

import de.norvovex.calendar.Calendar;
import de.norvovex.modules.aareonSapCo2.AareonSapCo2Module;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectWorkflow.workflow.WorkflowStarter;
import de.norvovex.projectile.Projectile;
import de.norvovex.resolve.PeriodOutOfRange;
import de.norvovex.timedAction.event.JobActivatedEvent;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.TimeTrackerView;
import de.norvovex.workflow.constants.MetaGroup;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;

/**
 * The platform invokes the public hooks of this listener by event name. The private helpers are
 * shared between hooks: startClearanceWorkflow runs from afterInsert and beforeUpdate, and
 * notifyActive from beforeInsert and beforeUpdate.
 */
public class ActionListener_Job extends DefaultTemplateActionListener {
    /**
     * Looked up once, when the listener instance is built. The project-change dialog in
     * beforeUpdate and the deletion block in beforeDelete run only while this lookup has yielded a
     * module.
     */
    private AareonSapCo2Module aareonSapCoModule = (AareonSapCo2Module) Server.getServer().getModule("AareonSapCo2"); 

    /**
     * Runs the one-job-per-employee check for time-tracker job creation before the inherited
     * handling of the same event. It does so only when the command contains OnChange_Project and
     * the job carries a true TimeTrackerJobCreation property.
     */
    public void actionPerformed(ActionEvent event) throws Exception {
    	Document job = (Document) event.getSource();
        // indexOf is a substring test, so any command containing OnChange_Project passes here.
        // timeTrackerJobCreation then demands an exact match before it checks anything.
        if (event.getActionCommand().indexOf("OnChange_Project")!=-1)
            if (job.getProperty("TimeTrackerJobCreation")!=null && job.getProperty("TimeTrackerJobCreation").booleanValue())
                timeTrackerJobCreation(event);
        super.actionPerformed(event);
        
    }
    
    /**
     * Every failed rule either creates val or merges doc.getValidity() into it, then invalidates a
     * field. If val is non-null at the end it is stored on the job and false is returned, so even
     * a result holding only level-1 entries makes the check fail. True comes back only when no
     * validity was produced at all.
     */
    public boolean validityChecking(ActionEvent event, Document doc) {
        Application app = doc.getApplication();
        Projectile projectile = (Projectile)app.getComponentOfType(Projectile.class);
        Document config = projectile.getCustomization("Projectile");
        DocumentValidator validator = new DocumentValidator();
        DocumentValidity val = validator.validate(doc);
        acceptChange(doc);
        // Both the validator and the document may have nothing to report, so val can still be null
        // here. That is why every later rule tests for null before adding to it.
        if (val==null)
            val = doc.getValidity();
        else
            val.add(doc.getValidity());
        
        /* Planungszeitraum */
        DateTime jobBDP = null;
        // Each planning or closing date stays null when its field is empty. The rules below that
        // need a date test for null first.
        if (!doc.getValue("BeginDatePlanning").isNull())
            jobBDP = new DateTime(doc.getValue("BeginDatePlanning").dateValue());
        DateTime jobEDP = null;
        if (!doc.getValue("EndDatePlanning").isNull())
            jobEDP = new DateTime(doc.getValue("EndDatePlanning").dateValue());
        DateTime jobClosed = null;
        if (!doc.getValue("Closed").isNull())
            jobClosed = new DateTime(doc.getValue("Closed").dateValue());
        // The current local time serves only to reject a closing date that lies in the future.
        DateTime now = app.getLocalTime().now();
        
        // Date order and estimated time are checked only when both planning dates are set. A begin
        // after the end, e.g. 10 May to 3 May, puts a level-2 entry on EndDatePlanning and skips
        // the estimated-time check.
        if (jobBDP!=null && jobEDP!=null) {
            if (jobBDP.compare(jobEDP)>0) {
                if (val==null)
                    val = new DocumentValidity(doc, (byte) 2, null);
                else
                    val.add(doc.getValidity());
                val.invalidateField("EndDatePlanning", (byte) 2, "Dates of begin and end of job in wrong order");
            } else {
                LocalizeableChain msg = LocalizedString.empty();
                // Job.checkEstimatedTime writes its message into msg when it fails. With the
                // ShowWarningEstimatedTimeExceeded setting on, the entry gets level 1 and warned
                // list items stay unmarked; with it off, the same message gets level 2.
                if (!Job.checkEstimatedTime(doc,projectile,msg)) {
                    boolean warn = projectile.getSettings().getShowWarningEstimatedTimeExceeded();
                    if (warn) {
                        if (val==null) 
                            val = new DocumentValidity(doc, (byte) 1, null);
                        else
                            val.add(doc.getValidity());
                        val.invalidateField("EstimatedTime", (byte) 1, msg);
                        val.setMarkWarnedListItems(false);
                    } else {
                        if (val==null) 
                            val = new DocumentValidity(doc, (byte) 2, null);
                        else
                            val.add(doc.getValidity());
                        val.invalidateField("EstimatedTime", (byte) 2, msg);
                    }
                }
            }
        }
        
        /* Planungszeitraum liegt innerhalb Projektlaufzeit */
        Job job = new Job(doc);
        // With false passed in, this may yield null. In that case the range, closing-date and
        // active-state checks below are skipped and projectIsActive stays false.
        Document project = job.getProject(false);
        // oldDoc stands for the stored version of the job. Only for a job whose state is not 0 is
        // it cloned from doc and reloaded, and the later comparisons of Closed and Employee use
        // it.
        Document oldDoc = new DocumentImpl(doc, true, false);
        if (doc.getState()!=0)
        	try {
        		oldDoc.cloneFrom(doc, true, false, false);
				oldDoc.reload();
			} catch (DataNotFoundException e) {
	        	// A missing stored version is expected while the current transaction deletes this
	        	// job, so the exception is logged only in other cases.
	        	if (!app.currentTransaction().getDeleting(doc))
	        		app.log(e);
			} catch (DatastoreException e) {
				app.log(e);
			}
        // This flag gates the TargetTime check further down, so without a project that check never
        // runs.
        boolean projectIsActive = false;
        if (project!=null) {
            // The project's planning dates are read without a null test. PeriodOutOfRange.check
            // gets them together with the job's dates and returns the validity that replaces val.
            DateTime pBD = new DateTime(project.getValue("ProjectBeginDatePlanning").dateValue());
            DateTime pBE = new DateTime(project.getValue("ProjectEndDatePlanning").dateValue());
            val = PeriodOutOfRange.check(doc,val,jobBDP,jobEDP,pBD,pBE);
            // A closing date is checked only when it differs from the stored one under compareTo
            // with operator 0, or when the job is in state 0. An unchanged closing date is
            // therefore not checked again on every save.
            if (jobClosed!=null && (!doc.getValue("Closed").compareTo((byte) 0,oldDoc.getValue("Closed")) || doc.getState()==0)) {
                // checked records whether either date rule fired. The datastore query below runs
                // only when neither did.
                boolean checked = false;
               	if (jobClosed.compare(jobBDP)<0) {
               		checked = true;
               		if (val==null)
               			val = new DocumentValidity(doc, (byte) 2, null);
               		else
               			val.add(doc.getValidity());
               		val.invalidateField("Closed", (byte) 2, "Date of job closing earlier than begin of job");
               	}
               	// The closing date is compared with the full current time, not just the current
               	// day.
               	if (jobClosed.compare(now)>0) {
               		checked = true;
               		if (val==null)
               			val = new DocumentValidity(doc, (byte) 2, null);
               		else
               			val.add(doc.getValidity());
               		val.invalidateField("Closed", (byte) 2, "Date of job closing cannot be a future date");
               	}
                
                if (!checked) {
	                // Looks for time entries of this job dated after the closing date. For
	                // example, closing on 31 March with an entry on 2 April gives a level-2 entry
	                // on Closed.
	                Query q = new Query();
	                q.setAccessControl(false);
	                q.setDocumentType("TimeTracking");
	                q.add(Query.exp("Job","=",doc.getValue("Job")));
	                q.add(Query.exp("Date",">",new Value(jobClosed)));
	                CollectionDocument tts = (CollectionDocument)app.perform(q);
	                if (tts.getDocumentCount()>0) {
	                	if (val==null)
	                		val = new DocumentValidity(doc, (byte) 2, null);
	                	else
	                		val.add(doc.getValidity());
	                	val.invalidateField("Closed", (byte) 2, "There has been time tracked after closing date");
	                }
                }
            }
            // The project counts as active when its Active value is one of the workflow
            // configuration's active states.
            ProjectWorkflowConfig prjConfig = (ProjectWorkflowConfig)app.getComponentOfType(ProjectWorkflowConfig.class);
            Collection<Value> activeStates = prjConfig.getActiveStates();
            Value activeValue = project.getValue("Active");
            if (activeStates.contains(activeValue))
            	projectIsActive = true;
        } 
        // Reassigning the employee is refused once time trackings or per diems exist for the job.
        // The two rules are separate, so both entries can land on Employee.
        if (!doc.getValue("Employee").compareTo((byte) 0,oldDoc.getValue("Employee"))) {
        	CollectionDocument tts = job.getTimeTrackings(true);
        	if (tts.getDocumentCount()>0) {
        		if (val==null)
        			val = new DocumentValidity(doc, (byte) 2, null);
            	else
            		val.add(doc.getValidity());
        		val.invalidateField("Employee", (byte) 2, "Job time has already been recorded for this job, cannot change employee");
        	}
        	CollectionDocument perDiems = job.getPerDiems();
        	if (perDiems.getDocumentCount()>0) {
        		if (val==null)
        			val = new DocumentValidity(doc, (byte) 2, null);
            	else
            		val.add(doc.getValidity());
        		val.invalidateField("Employee", (byte) 2, "Per diems have already been recorded for this job, cannot change employee");
        	}
        }
        
        // With OneJobForProjectTeamMember set, no other job of the same project may name the same
        // employee.
        if (config!=null)
            if (config.hasValue("OneJobForProjectTeamMember") && config.booleanValue("OneJobForProjectTeamMember")) {
                if (project!=null) {
                	String employee = null;
                    if (!doc.getValue("Employee").isNull())
                    	employee = app.getCaption(doc.documentLinkValue("Employee"),false);
                    String thisJob = null;
                    if (!doc.getValue("Job").isNull())
                        thisJob = doc.stringValue("Job");
                    ValueList jobs = project.collectionValue("Jobs");
                    // Employees are compared by caption, not by link, and the job itself is
                    // skipped by its Job number. Each other job in the project's Jobs list whose
                    // employee caption matches adds the entry again. A job that cannot be loaded
                    // or read is logged and the loop moves on.
                    for (int i=0;i<jobs.size();i++) {
	                    Value job2 = new Value(jobs.get(i).documentLinkValue());
	                    DocumentLink docLink = (DocumentLink) job2.documentLinkValue();
	                    docLink.setAccessControl(false);
	                    try {
							Document jDoc = app.getDocument(docLink);
							String jobNumber = jDoc.stringValue("Job");
							// When this job has no Job value yet, thisJob is null, so no list
							// entry is skipped as the job itself.
							if (jobNumber.equals(thisJob) == false) {   // Auf eigene Jobnummer prüfen
								String projEmployee = app.getCaption(jDoc.documentLinkValue("Employee"),false);
								if (projEmployee.equals(employee)) {
				                    if (val==null)
				                        val = new DocumentValidity(doc, (byte) 2, null);
				                    else
				                        val.add(doc.getValidity());
				                    val.invalidateField("Employee", (byte) 2, "Within this project there already exists a job for the chosen employee");		
								}
							} 
	                    } catch (DatastoreException e) {
	        				app.log(e);
						} catch (AccessException e) {
	        				app.log(e);
	        			}
                    }
                }
            }
        
        // With OnlySubOccupationsInJob set, only an occupation whose SubOccupations list is empty
        // is accepted.
        if (config!=null)
            if (config.hasValue("OnlySubOccupationsInJob") && config.booleanValue("OnlySubOccupationsInJob"))
                if (!doc.getValue("Occupation").isNull()) {
                    Document occupation = null;
                	DocumentLink occLink = doc.documentLinkValue("Occupation");
        	        occLink.setAccessControl(false);
        	        try {
        				occupation = app.getDocument(occLink);
        			} catch (AccessException e) {
        				app.log(e);
        			} catch (DataNotFoundException e) {
        				app.log(e);
        			}
                    
                    if (occupation!=null) {
                        ValueList list = occupation.collectionValue("SubOccupations");
                        if (list.size()>0) {
                            if (val==null)
                                val = new DocumentValidity(doc, (byte) 2, null);
                            else
                                val.add(new DocumentValidity(doc, (byte) 2, null));
                            val.invalidateField("Occupation", (byte) 2, "Please chose for the occupation of the job only those which do not have sub occupations");
                        }
                    }
                    // Access control on the occupation link is switched back on after the lookup,
                    // whether the lookup succeeded or not.
                    occLink.setAccessControl(true);
                }
        
        // A job with a ResourceItems collection has every item checked. Otherwise a non-empty
        // single ResourceItem is checked.
        if (doc.hasValue("ResourceItems")) {
        	ValueList resources = doc.collectionValue("ResourceItems");
        	for (int i=0;i<resources.size();i++) {
        		DocumentLink resLink = (DocumentLink)resources.get(i).documentLinkValue();
        		checkResource(resLink,val,app,doc,true);
        		// Reading the validity back inside the loop lets the second and later items extend
        		// the object that an earlier item created, instead of each building its own.
        		if (val==null)
        			val = doc.getValidity();
        	}
        } else if (doc.hasValue("ResourceItem"))
 	        if (!doc.getValue("ResourceItem").isNull())
        		  checkResource(doc.documentLinkValue("ResourceItem"),val,app,doc,false);
        // checkResource puts what it finds on the job; a validity it made itself is taken from there
        if (val==null)
            val = doc.getValidity();

        // A job may be marked Free only while no TimeTracking entry refers to its Job value.
        if (doc.hasValue("Free") && doc.booleanValue("Free")) {
            Query q = new Query();
            q.setAccessControl(false);
            q.setDocumentType("TimeTracking");
            q.add(Query.exp("Job", "=",doc.getValue("Job")));
            CollectionDocument tts = (CollectionDocument)app.performQuery(q);
            if(tts.getDocumentCount() != 0) {
            	if (val==null)
                    val = new DocumentValidity(doc, (byte) 0, null);
                else
                    val.add(doc.getValidity());
                val.invalidateField("Free", (byte) 2, app.getCaption("Validity", "Only Jobs without tracked time may be set free"));
            }
        }
        
        /* Nummer neu vergeben, falls ein anderer Job sie bereits hat */
        if (doc.hasValue("Number") && (doc.getProperty("Number", "Visible")==null || doc.getProperty("Number", "Visible").booleanValue()) && !doc.getValue("Number").isNull()) {
            // Runs only when the Number field exists, is not hidden by a false Visible property,
            // and holds a value. The second expression compares the Job field with this job's own
            // Job value. A hit makes the job draw a fresh number instead of invalidating it;
            // numbering failures are only logged.
            Query query = new Query();
            query.setAccessControl(false);
            query.setDocumentType("Job");
            query.addQueryExpression(new QueryExpression("Number",(byte) 0,doc.getValue("Number")));
            query.addQueryExpression(new QueryExpression("Job",(byte) 1,doc.getValue("Job")));
            CollectionDocument result = (CollectionDocument)app.performQuery(query);
            if (result.getDocumentCount()>0) {
                try {
                    doc.autoNumber("Number");
                } catch (DatastoreException e) { app.log(e); }
                  catch (NumberExceededException e) { app.log(e); }
                  catch (AutoNumberException e) { app.log(e); }
            }
        }
        
        /* Prozessnummer neu vergeben, falls bereits vergeben */
		val = validProcessNumber(val, doc);

		// Generelle Option, die festlegt, dass man Soll-Zeiten maximal auf die Ziel-Gesamtzeiten erhöhen darf
        if (app.hasFeature("TargetTime") && projectIsActive)
            if (doc.getState()!=0 && doc.hasValue("TargetTime"))
                if (doc.doubleValue("EstimatedTime")>doc.doubleValue("TargetTime")) {
                    // Enforces EstimatedTime at most TargetTime, e.g. 50 against 40 gives a
                    // level-1 entry. It runs only with the TargetTime feature, an active project
                    // and a job whose state is not 0.
                    if (val==null)
                        val = new DocumentValidity(doc, (byte) 1, null);
                    else
                        val.add(doc.getValidity());
                    val.invalidateField("EstimatedTime", (byte) 1, "Estimated time exceeds target time");
                }
        
        /* Warnung erzeugen, wenn Jahr des Enddatums der Geltung des Vertrags widerspricht */
        if (jobEDP!=null && !doc.getValue("Employee").isNull()) {
            // Only employees that use contracts are checked. For them, the absence of any contract
            // for the job's end date gives a level-1 entry, while saving is not otherwise
            // affected. An access failure while following the link skips the check silently.
            Document employee;
			try {
				employee = doc.followLink("Employee",false);
            if (employee!=null) {
                Employee empUtil = new Employee(employee);
                if (empUtil.useContracts()) {
                    Document contract = empUtil.getContract(jobEDP);
                    if (contract==null) {
                        if (val==null)
                            val = new DocumentValidity(doc, (byte) 1, null);
                        else
                            val.add(doc.getValidity());
                        val.invalidateField("EndDatePlanning", (byte) 1, "There is no employee contract for end date of job. Planned costs will be calculated using the last contract found");
                    }
                }
            }
			} catch (DatastoreException e) {
				app.log(e);
			} catch (AccessException e) {
			}
        }
        
        /* Keine neuen Jobs, wenn die Jobliste des Projekts gesperrt ist */
        if (doc.getState()==0 && project!=null) {
        	// A job in state 0 cannot be added while the project's Jobs field is disabled. This is
        	// recorded on the document as a whole, not on a field.
        	if (!project.isEnabled(project.getIndex("Jobs"))) {
        		if (val==null)
        			val = new DocumentValidity(doc);
        		val.invalidateDocument((byte) 2, new LocalizedString("Error","Adding jobs is not allowed"));
        	}
        }
        // From here val holds everything gathered above, including what the resource checks merged
        // into it.
        if (val!=null) {
            doc.setValidity(val);
            return false;
        }
        return true;
    }


	/*
	Wie bei Number: doppelte Prozessnummer neu vergeben
	*/
	private DocumentValidity validProcessNumber(DocumentValidity validity, Document doc) {
		// Mirrors the Number handling for ProcessNumber. When it is set and another Job has the
		// same ProcessNumber under a different ProcessId, the job draws a fresh ProcessNumber, and
		// numbering failures are only logged. Jobs sharing one ProcessId can keep a common
		// ProcessNumber.
		if(!doc.getValue("ProcessNumber").isNull()) {
			Application app = doc.getApplication();
			Query query = new Query();
			query.setDocumentType("Job");
            query.setAccessControl(false);
            query.add(Query.exp("ProcessNumber", "=", doc.getValue("ProcessNumber")));
            query.add(Query.exp("ProcessId", "!=", doc.getValue("ProcessId")));
            if (app.perform(query).getDocumentCount()>0) {
                try {
                	doc.autoNumber("ProcessNumber");
                } catch (DatastoreException e) { app.log(e); }
                  catch (NumberExceededException e) { app.log(e); }
                  catch (AutoNumberException e) { app.log(e); }
            }
		} 
		// Nothing is added to the validity, so the argument is returned as it came in.
		return validity;	
	}

	/**
	 * Checks one resource item against the job: matching occupation, no overlapping allocation, an
	 * employee listed on the resource, and planning dates inside the resource's Start and End.
	 * isCollection chooses whether the overlap query matches the ResourceItems collection or the
	 * single ResourceItem field. A validity created here is passed back only through
	 * doc.setValidity at the end, since the parameter is a local reference.
	 */
	private void checkResource(DocumentLink resLink, DocumentValidity validity, Application app,
			Document doc, boolean isCollection)
	{
		Document resource = null;
		DocumentLink resOccupation = null;
		DocumentLink jobOccupation = null;
		DateTime begin = null,end = null;
		if (doc.hasValue("BeginDatePlanning") && !doc.getValue("BeginDatePlanning").isNull()) 
			begin = doc.dateValue("BeginDatePlanning");
		if (doc.hasValue("EndDatePlanning") && !doc.getValue("EndDatePlanning").isNull()) 
			end = doc.dateValue("EndDatePlanning");
		// The resource is read with access control off. If loading fails it stays null, and every
		// check that needs it is skipped.
		resLink.setAccessControl(false);
		try {
			resource = app.getDocument(resLink);
		} catch (DatastoreException e) {
			app.log(e);
		} catch (AccessException e) {
			app.log(e);
		} 
		if (resource!=null && resource.hasValue("Occupation") && !resource.getValue("Occupation").isNull())
			resOccupation = resource.getValue("Occupation").documentLinkValue();
		if (doc.hasValue("Occupation") && !doc.getValue("Occupation").isNull())	
			jobOccupation = doc.getValue("Occupation").documentLinkValue(); 
		// Occupations are compared by the first key of each link only. Links whose first keys
		// differ give a level-1 entry on Occupation.
		if (resOccupation!=null && jobOccupation!=null)
			if (!resOccupation.getKey(0).equals(jobOccupation.getKey(0))) {
	            if (validity==null)
	                validity = new DocumentValidity(doc, (byte) 0, null);
	            else
	                validity.add(doc.getValidity());
	            validity.invalidateField("Occupation", (byte) 1, "Occupations of job and resource are different");
			}
		// The overlap query runs only for a resource whose Overlap field is false. It finds other
		// jobs that use the same resource, excluding this job by its Job value.
		if (resource!=null && resource.hasValue("Overlap") && !resource.booleanValue("Overlap")) {
			Query overlap = new Query();
			overlap.setDocumentType("Job");
			overlap.setAccessControl(false);
			if (!isCollection)
				overlap.add(Query.exp("ResourceItem", "=",doc.getValue("ResourceItem")));
			else
				overlap.addQueryExpression(new QueryExpression("ResourceItems",(byte) 9,new Value(resLink)));
			overlap.addQueryExpression(new QueryExpression("Job",(byte) 1,doc.getValue("Job")));
			// With both planning dates known, the date condition is three grouped pairs that
			// compare EndDatePlanning and BeginDatePlanning with the job's begin and end, joined
			// under one outer group. Without both dates, every other job using the resource counts
			// as a hit.
			if (begin!=null && end!=null) {
				QueryExpression one[] = new QueryExpression[2];
				QueryExpression two[] = new QueryExpression[2];
				QueryExpression three[] = new QueryExpression[2];
				QueryExpression four[] = new QueryExpression[3];
				one[0] = new QueryExpression("EndDatePlanning", (byte) 5, new Value(begin));
				one[1] = new QueryExpression("BeginDatePlanning", (byte) 3, new Value(begin));
				four[0] = new QueryExpression(true, one);
				two[0] = new QueryExpression("EndDatePlanning", (byte) 5, new Value(end));
				two[1] = new QueryExpression("BeginDatePlanning", (byte) 3, new Value(end));
				four[1] = new QueryExpression(true, two);
				three[0] = new QueryExpression("EndDatePlanning", (byte) 3, new Value(end));
				three[1] = new QueryExpression("BeginDatePlanning", (byte) 5, new Value(begin));
				four[2] = new QueryExpression(true, three);
				overlap.addQueryExpression(new QueryExpression(false,four));
			}
			CollectionDocument result = (CollectionDocument)app.performQuery(overlap);
			if (result.getDocumentCount()>0) {
	            if (validity==null)
	                validity = new DocumentValidity(doc, (byte) 0, null);
	            else
	                validity.add(doc.getValidity());
	            validity.invalidateField("ResourceItems", (byte) 1, "Within the time frame of this job the referenced resource has already been allocated for another job");
			}
		}
		// If the resource lists employees, the job's employee must be one of them under compareTo
		// with operator 9. A job without an employee is not checked.
		if (resource!=null) {
			Value employees = null;
			if (resource.hasValue("Employees") && !resource.getValue("Employees").isNull()) {
				employees = resource.getValue("Employees");
				if (employees.collectionValue().size()>0) {
					Value employee = null;
					if (doc.hasValue("Employee") && !doc.getValue("Employee").isNull()) {
						employee = doc.getValue("Employee");
						if (!employee.compareTo((byte) 9,employees)) {
				            if (validity==null)
				                validity = new DocumentValidity(doc, (byte) 0, null);
				            else
				                validity.add(doc.getValidity());
				            validity.invalidateField("Employee", (byte) 1, app.getCaption("Validity","This job must reference one of the employees mentioned in the resource item"));
						}
					}				
				}
			}
		}

        // The customization is read again on each call. When IgnoreResourceTimeSpan is true, the
        // time-span checks below are skipped.
        Projectile projectile = (Projectile)app.getComponentOfType(Projectile.class);
        Document config = projectile.getCustomization("Projectile");
        boolean ignoreResourceTimeSpan = false;
        if (config!=null)
        	if (config.hasValue("IgnoreResourceTimeSpan") && config.booleanValue("IgnoreResourceTimeSpan"))
        		ignoreResourceTimeSpan = true;
		if (resource!=null && !ignoreResourceTimeSpan) {
			DateTime start = null,finish = null;
			if (resource.hasValue("Start") && !resource.getValue("Start").isNull()) 
				start = new DateTime(resource.dateTimeValue("Start"));
			if (resource.hasValue("End") && !resource.getValue("End").isNull()) 
				finish = new DateTime(resource.dateTimeValue("End"));
			// A resource valid from 1 June rejects a job starting 28 May with a level-2 entry on
			// BeginDatePlanning. The end check does the same for an end after the resource's End.
			if (start!=null && begin!=null)
            	if (begin.compare(start)<0) {
                    if (validity==null)
                        validity = new DocumentValidity(doc, (byte) 2, null);
                    else
                        validity.add(doc.getValidity());
                    validity.invalidateField("BeginDatePlanning", (byte) 2, app.getCaption("Validity","This resource can only be used within the time span stated in the resource item"));
	            }
			if (finish!=null && end!=null) 
				if (end.compare(finish)>0) {
		            if (validity==null)
		                validity = new DocumentValidity(doc, (byte) 0, null);
		            else
		                validity.add(doc.getValidity());
		            validity.invalidateField("EndDatePlanning", (byte) 2, app.getCaption("Validity","This resource can only be used within the time span stated in the resource item"));
				}
		}
		// Storing the validity on the job is what lets validityChecking pick up a validity that
		// was created here.
		if (validity!=null)
		    doc.setValidity(validity);
	}


    /**
     * Delegates to the private overload, which validityChecking also calls, and ignores the event.
     */
    public boolean acceptChange(ActionEvent event, Document doc) {
    	return acceptChange(doc);
    }

    private boolean acceptChange(Document doc) {
        DocumentValidity val = null;
        if (val!=null) {
            doc.setValidity(val);
            return false;
        }
        return true;
    }
    
	/**
	 * Fires a JobActivatedEvent through the server's timed action manager when the job has no
	 * project, or when the project's Active value is one of the workflow's active states. Any
	 * failure while loading the project is logged and the event is fired anyway.
	 */
	private void notifyActive(Document doc) {
		Application app = doc.getApplication();
		Server server = Server.getServer();
		TimedActionManager2 taMgr = server.getTimedActionManager();
		if ((DocumentLink)doc.getValue("Project").documentLinkValue()==null) {
			JobActivatedEvent event = new JobActivatedEvent();
			taMgr.performEvent(doc, event);
		} else
			try {
				DocumentLink projectLink = (DocumentLink)doc.documentLinkValue("Project");
	            projectLink.setAccessControl(false);
				Document project = app.getDocument(projectLink);
				Value active = project.getValue("Active");
				if (!active.isNull()) {
		            ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig)app.getComponentOfType(ProjectWorkflowConfig.class);
		            Collection<Value> activeStates = projectWorkflowConfig.getActiveStates();
					if (activeStates.contains(active)) {
						JobActivatedEvent event = new JobActivatedEvent();
						taMgr.performEvent(doc, event);
					}
				}
	        }
	        catch (Exception ex) {
	        	app.log(ex);
	        	JobActivatedEvent event = new JobActivatedEvent();
				taMgr.performEvent(doc, event);
	        }
	}

    /**
     * Caps the hours of one day by the calendar. A full holiday yields 0 and a half holiday yields
     * half a day whatever the hours were. Otherwise the smaller of time and manDay is returned:
     * with manDay 8, a half holiday gives 4, and 10 hours on a working day give 8.
     */
    private double cutToManDay(double manDay, double time, DateTime timeDate,
			Calendar calendar) {
		byte holidayType = calendar.isWorkingDay(timeDate);
		if (holidayType==Calendar.FULL_HOLIDAY)
			return 0;
		else if (holidayType==Calendar.HALF_HOLIDAY)
			return manDay/2;
		else
			if (time>manDay)
				return manDay;
		return time;
				
	}
    
    /**
     * Runs from actionPerformed and checks only the first open TimeTrackerView, since the loop
     * breaks after it. If that tracker allows only one job per employee and occupation, a matching
     * job under the project (or under its whole structure) clears the job's Project and shows an
     * error.
     */
    private void timeTrackerJobCreation(ActionEvent event) throws Exception {
    	Document doc = (Document) event.getSource();
		Application app = doc.getApplication();
                List<View> views = app.getViews();
                for (int i=0;i<views.size();i++) {
                    View view = views.get(i);
                    if (view instanceof TimeTrackerView) {
                        TimeTrackerView ttView = (TimeTrackerView)view;
                        TimeTrackerBase tt = ttView.getBase();
                        if (tt.getConfig().getCreateJob_OnlyOneJob())
                        	if (event.getActionCommand().equals("OnChange_Project")) {
                                DocumentLink topProjectLink = doc.hasValue("Project")?doc.documentLinkValue("Project"):null;
                                Document topProject = null;
                                // In structure mode the loop climbs ParentProject links until one
                                // is null, so topProject ends as the root project. A failed load
                                // stops the climb and keeps the last project that did load.
                                if (tt.getConfig().getCreateJob_OnlyOneJobPerStructure())
                                	while (topProjectLink!=null) {
	                                	topProjectLink.setAccessControl(false);
	    		                        try {
	    		                        	topProject = app.getDocument(topProjectLink);
	    		                        	topProjectLink = topProject.documentLinkValue("ParentProject");
	    		                        } catch(Exception ex) {
	    		                        	topProjectLink = null;
	    		                        	app.log(ex);
	    		                        	break;
	    		                        }
	                                }
                                else 
                                	if (topProjectLink!=null) {
		                            	topProjectLink.setAccessControl(false);
			                            try {
			                            	topProject = app.getDocument(topProjectLink);
			                            } catch(Exception ex) {
			                            	app.log(ex);
			                            }
                                	}
                                if (topProject!=null) {
                                	Project prjUtil = new Project(topProject);
                                	CollectionDocument jobCollection = null;
                                	// Structure mode collects jobs with the first flag set to
                                	// true, so that jobs below the root project are included; the
                                	// other mode uses only the direct project's list.
                                	if (tt.getConfig().getCreateJob_OnlyOneJobPerStructure())
                                		jobCollection = prjUtil.getJobs(true,false);
                                	else
                                		jobCollection = prjUtil.getJobs(false,false);
                                	Query query = new Query();
                                	// Jobs are matched on the tracker's employee and this job's
                                	// occupation. Any remaining match means the project choice is
                                	// rejected.
                                	query.add(Query.exp("Employee", "=", new Value(new DocumentLink(tt.getEmployee()))));
                                	query.add(Query.exp("Occupation", "=",doc.getValue("Occupation")));
                                	jobCollection = (CollectionDocument) jobCollection.filterDocuments(query);
                                	if (jobCollection.getDocumentCount()!=0) {
                                		// The Project value is replaced with a Value built from
                                		// type byte 8 before the error is shown, and the view is
                                		// redisplayed to show the change.
                                		doc.setValue("Project", new Value((byte) 8));
                						String error = "Only one Job for this Employee and Occuaption per Project";
                						if (tt.getConfig().getCreateJob_OnlyOneJobPerStructure())
                							error += "structure";
                						error += " allowed";
                                		View view2 = app.getCurrentView();
                                		view2.showError("Error",error);
                                		view2.redisplay();
                                	}
                                }
                            }
                        // The break sits outside the configuration checks, so only the first
                        // TimeTrackerView found is consulted even when its configuration does
                        // nothing.
                        break;
                    }
                }
    }
    
    /**
     * For a job created through the time tracker, this removes the field properties and the
     * TimeTrackerJobCreation marker, registers the job in the server's document pool, and closes
     * the current view if it shows a Job with the same Job value. Every TimeTrackerView is then
     * reloaded. For all inserted jobs it then starts the clearance workflow, recalculates
     * profitability and sets the price source.
     */
    public void afterInsert(ActionEvent event, Document doc) throws Exception {
    	Application app = doc.getApplication();
        if (doc.getProperty("TimeTrackerJobCreation")!=null && doc.getProperty("TimeTrackerJobCreation").booleanValue()) {
            doc.removeProperty(doc.getIndex("Employee"), "Enabled");
            doc.removeProperty(doc.getIndex("Project"), "OnConfirm");
            doc.removeProperty(doc.getIndex("Priority"), "Visible");
            doc.removeProperty(doc.getIndex("EstimatedTime"), "Visible");
            doc.removeProperty(doc.getIndex("BilledTime"), "Visible");
            doc.removeProperty(doc.getIndex("Closed"), "Visible");
            doc.removeProperty(doc.getIndex("Link"), "Visible");
            doc.removeProperty(doc.getIndex("Note"), "Visible");
            doc.removeProperty(doc.getIndex("Description"), "Enabled");
            doc.removeProperty(doc.getIndex("Job"), "Enabled");
            doc.removeProperty(doc.getIndex("Occupation"), "Visible");
            doc.removeProperty(doc.getIndex("ActualTime"), "Visible");
            doc.removeProperty(doc.getIndex("State"), "Visible");
            doc.removeProperty(doc.getIndex("Project"), "Collection");
            doc.removeProperty(doc.getIndex("Project"), "Query");
            doc.removeProperty(doc.getIndex("Project"), "TT_SubProjectOnly");
            doc.removeProperty(doc.getIndex("Project"), "ShowCopy");
            doc.removeProperty(doc.getIndex("Project"), "ShowPaste");
            doc.removeProperty(doc.getIndex("Project"), "ShowGoto");
            doc.removeProperty("TimeTrackerJobCreation");
            doc.removeProperty(doc.getIndex("Free"), "Visible");
            if (doc.hasValue("AutomatedReleaseForTimeTracker")){
                doc.removeProperty(doc.getIndex("AutomatedReleaseForTimeTracker"), "Visible");
            }
            // Registering the job under its client id in the document pool makes the stored job
            // known there right after the insert.
            Server.getServer().getDocumentPool().put(doc.getClientId(), new DocumentLink(doc), null, doc.getDatastore());
            View vI = app.getCurrentView();
            Value jobNo = doc.getValue("Job");
            Document currentBookingDocument = vI != null ? vI.getDocument() : null;
            if(currentBookingDocument != null && currentBookingDocument.getType().equals("Job")){
                Value bookingNo = currentBookingDocument.getValue("Job");
                // The current view is closed only when it shows a Job whose Job value equals the
                // new one under compareTo with operator 0.
                if(jobNo.compareTo((byte) 0, bookingNo) && vI != null){
                    app.close(vI);
                }
            }
                    
            List<View> views = app.getViews();
            for (int i=0;i<views.size();i++) {
                View view = views.get(i);
                if (view instanceof TimeTrackerView) {
                    TimeTrackerView ttView = (TimeTrackerView)view;
                    TimeTrackerBase tt = ttView.getBase();
                    tt.reload(false, true);
                }
            }
        }
        
        // Runs for every insert, not only tracker-created jobs. It starts a workflow only when
        // EstimatedTime exceeds ClearedEstimatedTime.
        startClearanceWorkflow(app, doc);
        
        if (doc.hasValue("Profitability")) {
            ComputationCache cC = ComputationCache.getInstance(app);
            Job.calculateProfitability(doc,cC);
        }
        
        Projectile projectile = (Projectile)app.getComponentOfType(Projectile.class);
        setPriceSource(doc, projectile);
    }
	
    /**
     * After a job is deleted, a process group of exactly one remaining job (same ProcessId, and
     * same Project when the deleted job had one) gets its ProcessEstimatedTime reset to its own
     * EstimatedTime. Groups with more or fewer jobs are left as they are.
     */
    public void afterDelete(ActionEvent event, Document doc) throws Exception {
    	Application app = doc.getApplication();
        Query q = new Query();
        q.setAccessControl(false);
        q.setType("Job");
        q.add(Query.exp("ProcessId", "=" , doc.getValue("ProcessId")));
        if(!doc.getValue("Project").isNull()){
            q.add(Query.exp("Project", "=", doc.getValue("Project")));
        }
        CollectionDocument processGroup = (CollectionDocument)app.perform(q);
        if(processGroup.getDocumentCount() == 1){
        	Document groupJob = processGroup.getDocument(0);
            if(groupJob.hasValue("ProcessEstimatedTime")){
            	// Actions of the Default datastore are switched off around the save. The finally
            	// block switches them back on even when the save throws.
            	app.getDatastore("Default").activateActions(false);
            	try {
	            groupJob.setValue("ProcessEstimatedTime", groupJob.getValue("EstimatedTime"));
	            groupJob.save(true);
            	} finally {
            	app.getDatastore("Default").activateActions(true);
            	}
            }
        }
    }
    
    /**
     * When the project changed, the job gets a new ProcessId plus any numbers named in the Project
     * field's AutoNumberOnChange property, and it is saved. The single job left in the old process
     * group gets its estimate reset, and an open view of the new project is reloaded.
     */
    public void afterUpdate(ActionEvent event, Document doc) throws Exception {
    	Application app = doc.getApplication();
        Document before = doc.getDocumentBeforeUpdate();
        if(!before.getValue("Project").equals(doc.getValue("Project"))){
            // The query captures the old ProcessId before autoNumber replaces it, so it finds the
            // jobs left behind in the old process group rather than the new one.
            Query q = new Query();
            q.setAccessControl(false);
            q.add(Query.exp("ProcessId", "=", new Value(doc.getValue("ProcessId"))));
            q.setType("Job");
            doc.autoNumber("ProcessId");
            // AutoNumberOnChange names further fields to renumber when the project changes.
            // Without that property only ProcessId gets a new number.
            Value autoNumbers = doc.getProperty("Project", "AutoNumberOnChange");
            if(autoNumbers != null){
                doc.autoNumber(autoNumbers.stringValue(), false, null);
            }
            // The moved job starts its new process group with ProcessEstimatedTime equal to its
            // own EstimatedTime.
            doc.setValue("ProcessEstimatedTime", doc.getValue("EstimatedTime"));
            doc.save(true);
            CollectionDocument processGroup = (CollectionDocument)app.perform(q);
            if(processGroup.getDocumentCount() == 1){
            	Document groupJob = processGroup.getDocument(0);
                groupJob.setValue("ProcessEstimatedTime", groupJob.getValue("EstimatedTime"));
                groupJob.save(true);
            }
            if(!doc.getValue("Project").isNull()){
            	DocumentLink projectLink = doc.getValue("Project").documentLinkValue();
            	View projectView = app.getViewManager().getViewForDocument(projectLink);
            	if(projectView != null){
	            	try {
	            		// A failed reload of the project view is logged and does not undo the
	            		// move.
	            		app.performViewAction(projectView, "actionEvent:ForceReload");
	            	} catch (Exception ex){
	            		app.log(ex);
	            	}
            	}
            }
        }
        
        // Any change to employee, occupation, planning dates, estimated, target or remaining time,
        // or the resource list, triggers Job.hasChanged.
        if (!before.getValue("Employee").equals(doc.getValue("Employee")) ||                                   // Änderung des Mitarbeiters
            !before.getValue("Occupation").equals(doc.getValue("Occupation")) ||                               // Änderung der Berufsausübung
            !before.getValue("BeginDatePlanning").equals(doc.getValue("BeginDatePlanning")) ||                 // Änderung des Begins
            !before.getValue("EndDatePlanning").equals(doc.getValue("EndDatePlanning")) ||                     // Änderung des Endes
            !before.getValue("EstimatedTime").equals(doc.getValue("EstimatedTime")) ||                         // Änderung der Geschätzen Zeit
            !before.getValue("TargetTime").equals(doc.getValue("TargetTime")) ||                               // Änderung der Zielzeit
            !before.getValue("TimeToCompletion").equals(doc.getValue("TimeToCompletion")) ||                   // Änderung der Noch Benötigten Zeit
            (doc.hasValue("ResourceItems") && !before.getValue("ResourceItems").equals(doc.getValue("ResourceItems")))){ // Änderung der Ressourcen
            Projectile p = (Projectile)app.getComponentOfType(Projectile.class);
            // The full update (second flag true) is chosen only when all twelve cost and rest
            // fields exist on the job; otherwise hasChanged runs with the second flag false.
            if(doc.hasValue("EstimatedCost") &&
               doc.hasValue("EstimatedTimeRest") &&                                                     // Sind die vorhanden, kann ein komplettes Update durchgeführt werden
               doc.hasValue("EstimatedCostRest") &&
               doc.hasValue("ActualCost") &&
               doc.hasValue("ActualTimeRest") &&
               doc.hasValue("ActualCostRest") &&
               doc.hasValue("DiffPlanActualTime") &&
               doc.hasValue("DiffPlanActualCost") &&
               doc.hasValue("DiffPlanActualTimeRest") &&
               doc.hasValue("DiffPlanActualCostRest") &&
               doc.hasValue("ModifiedTime") &&
               doc.hasValue("ModifiedCost")){
            	new Job(doc).hasChanged(true, true, p.getComputationCache());
            } else{
            	new Job(doc).hasChanged(true, false, p.getComputationCache());
            }

        }
    }

    public void afterReload(ActionEvent event, Document doc) throws Exception {
        Application app = doc.getApplication();
        Projectile projectile = (Projectile)app.getComponentOfType(Projectile.class);
        Document customization = projectile.getCustomization("Projectile");
        // Jobs imported from MS Project stay read-only unless AlterMSProjectDocuments is set.
        if (customization == null || !customization.hasValue("AlterMSProjectDocuments") ||
            !customization.booleanValue("AlterMSProjectDocuments")) {
            if (doc.hasValue("MSProjectId") && ! doc.getValue("MSProjectId").isNull()) {
                doc.setProperty("Description", "Enabled", new Value(false));
                doc.setProperty("Project", "Enabled", new Value(false));
                doc.setProperty("Employee", "Enabled", new Value(false));
                doc.setProperty("BeginDatePlanning", "Enabled", new Value(false));
                doc.setProperty("EndDatePlanning", "Enabled", new Value(false));
                doc.setProperty("EstimatedTime", "Enabled", new Value(false));
                // Jobs carrying an MSProjectId have their access capped: when the access manager
                // reports more than 3, StaticAccessRight is set to 3 and rights are recomputed.
                if (app.getAccessManager().getAccess(doc) > 3) {
                    doc.setProperty("StaticAccessRight", new Value(3));
                    doc.rightsChanged();
                }
            }
        }
    }

    /**
     * Every new job starts with ActualTime 0.0. When Description or Occupation is still empty, it
     * also gets priority Priority:1 and the current user as employee, and the branch is copied
     * from that employee if the customization flag is set.
     */
    public void afterCreate(ActionEvent event, Document doc) throws Exception {
    	Application app = doc.getApplication();
    	Projectile projectile = (Projectile)app.getComponentOfType(Projectile.class);
        doc.setValue("ActualTime", 0.0);
        Value description = doc.getValue("Description");
        Value occupation = doc.getValue("Occupation");
        if(description.isNull() || occupation.isNull()){
            doc.setValue("Priority", new Value("Priority:1"));
            Document user = projectile.getUser();
            if (user!=null) {
                doc.setValue("Employee", new DocumentLink(user));
                commerzbankFiliale(doc);
            }
        }
        
    }

    public void onChange_ProcessId(ActionEvent event, Document doc) throws Exception {
        // The Process link is built from the job's datastore name, the type Process and the
        // ProcessId value as key, so it follows every ProcessId change.
        doc.setValue("Process", new DocumentLink(doc.getDatastore().getName(),"Process", doc.getValue("ProcessId")));
    }

    public void onChange_Employee(ActionEvent event, Document doc) throws Exception {
    	Application app = doc.getApplication();
    	// KindOfService is copied from the employee only when both the job and the employee have
    	// that field. Access failures are ignored and datastore failures are logged.
    	if (doc.hasValue("KindOfService") && !doc.getValue("Employee").isNull()) {
			try {
				Document employee = doc.followLink("Employee", false);
				if (employee!=null && employee.hasValue("KindOfService"))
					doc.setValue("KindOfService", employee.getValue("KindOfService"));
			} catch (DatastoreException e) {
				app.log(e);
			} catch (AccessException e) {
				
			}
		}
    }
    
    /**
     * For a job in state 0, a new ProcessNumber is drawn. Empty planning dates and times, the
     * priority (skipped for time-tracker creation) and LimitTimeTracking are filled from the
     * project. External then follows the project unless SetJobExternal is set, and tracker-created
     * jobs take the project's description.
     */
    public void onChange_Project(ActionEvent event, Document doc) throws Exception {
    	Application app = doc.getApplication();
    	Projectile projectile = (Projectile)app.getComponentOfType(Projectile.class);
    	if(doc.getState() == 0){
            doc.autoNumber("ProcessNumber");
        }    	
    	// Empty begin and end are filled each together with their time field, so a job keeps its
    	// own begin date and time if it already had a begin date.
    	if(doc.getState() == 0 && doc.getValue("Project").documentLinkValue() != null) {
            try {            
                DocumentLink projectLink = doc.getValue("Project").documentLinkValue();
                projectLink.setAccessControl(false);
                Document project = app.getDocument(projectLink);
                Value projBegin = project.getValue("ProjectBeginDatePlanning");
                Value projBeginTime = project.getValue("BeginTime");
                Value projEnd = project.getValue("ProjectEndDatePlanning");
                Value projEndTime = project.getValue("EndTime");
                Value projPriority = project.getValue("Priority");
                if (doc.getValue("BeginDatePlanning").isNull()) {
                    doc.setValue("BeginDatePlanning", projBegin);
                    doc.setValue("BeginTime", projBeginTime);
                }
                if (doc.getValue("EndDatePlanning").isNull()) {
                    doc.setValue("EndDatePlanning", projEnd);
                    doc.setValue("EndTime", projEndTime);
                }
                if (doc.getProperty("TimeTrackerJobCreation")==null || !doc.getProperty("TimeTrackerJobCreation").booleanValue()) // Falls der neue Job über den Timetracker erzeugt wird, soll nicht die Priorität des Projekts gesetzt werden
                	doc.setValue("Priority", projPriority);
                if (doc.hasValue("LimitTimeTracking") && project.hasValue("LimitTimeTracking"))
                    doc.setValue("LimitTimeTracking", project.getValue("LimitTimeTracking"));
            } catch(DataNotFoundException ex){} catch (AccessException e) {
				app.log(e);
			}
            
        } 
        Document projectileConfig = projectile.getCustomization("Projectile");
        Document project = null;
        try {
			if (doc.hasValue("Project") && !doc.getValue("Project").isNull()) {
			    DocumentLink link = (DocumentLink)doc.getValue("Project").documentLinkValue();
			    link.setAccessControl(false);
			    project = app.getDocument(link);
			    // The project's External value is copied only when the customization is absent or
			    // SetJobExternal is not true, the project's value is set, and the job has the
			    // field.
			    if(project != null && ((projectileConfig == null) || !projectileConfig.hasValue("SetJobExternal") || (projectileConfig.booleanValue("SetJobExternal") == false)) && project.hasValue("External") && !project.getValue("External").isNull()){
			        Value valueExt = project.getValue("External");
			        if(doc.hasValue("External")){
				        doc.setValue("External", valueExt);
			        }			    
			    }
			}
		} catch (DataNotFoundException e) {
		} catch (AccessException e) {
			app.log(e);
		}
		if(doc.getProperty("TimeTrackerJobCreation") !=null && doc.getProperty("TimeTrackerJobCreation").booleanValue()){
		    if(project!=null){
		    	// The description becomes the project's description. With the tracker's
		    	// JobDescriptionIncludesSkill option, the employee's first skill is appended in
		    	// brackets: project description Relaunch and skill Design give Relaunch (Design).
		    	doc.setValue("Description", project.stringValue("Description"));
            	List<View> views = app.getViews();
                for (int i=0;i<views.size();i++) {
                    View view = views.get(i);
                    if (view instanceof TimeTrackerView) {
                        TimeTrackerView ttView = (TimeTrackerView)view;
                        TimeTrackerBase tt = ttView.getBase();
                        if(tt.getConfig().getCreateJob_JobDescriptionIncludesSkill()){
                        	Document employee = tt.getEmployee();
                        	ValueList employeeSkills = employee.collectionValue("Skills");
                        	if(employeeSkills.size() > 0){
                        		DocumentLink skillLink = employeeSkills.get(0).documentLinkValue();
                        		try {
                        		    skillLink.setAccessControl(false);
									Document skill = app.getDocument(skillLink);
	                        		String jobDescription = doc.stringValue("Description");
	                        		jobDescription += " (";
	                        		jobDescription += skill.stringValue("Description");
	                        		jobDescription +=")";
	                        		doc.setValue("Description", jobDescription);
								} catch (Exception e) {
									app.log(e);
								}
                        		
                        	}
                        	// The loop stops at the first TimeTrackerView whose configuration has
                        	// the option, even when that employee has no skills.
                        	break;
                        }
                    }
		        }
		    }
		    else{
		    	// Without a project, a tracker-created job gets an empty description.
		    	doc.setValue("Description", "");
		    }
		    /* Starte Job Rights Berechnung, wenn der Job nicht neu ist */
		    if(doc.getState() != 0){
		    	// For a job whose state is not 0, rights are recalculated here. Jobs in state 0
		    	// get them in beforeInsert.
		    	new Job(doc).createRights(true);
		    }
		    
		}
    }    
    
    /**
     * Both planning dates share one handler, which recomputes EstimatedTime from the resource
     * calendar.
     */
    public void onChange_BeginDatePlanning(ActionEvent event, Document doc) throws Exception {
        onChange_BeginOrEnd(doc);
    }

    public void onChange_EndDatePlanning(ActionEvent event, Document doc) throws Exception {
        onChange_BeginOrEnd(doc);
    }

    /**
     * For a job whose state is not 0, the stored version and the old and new projects are loaded
     * to compare against. The rest applies to every job: closing handling, activation on employee
     * change, remaining time, the clearance workflow, cost fields and rights.
     */
    public void beforeUpdate(ActionEvent event, Document doc) throws Exception {
    	Application app = doc.getApplication();

        // When the state is 0, oldDoc is not reloaded, so the comparisons with it further down see
        // only what the constructor produced.
        Document oldDoc = new DocumentImpl(doc, true, false);
        if (doc.getState()!=0) {
        	try {
                oldDoc.cloneFrom(doc, true, false, false);
    			oldDoc.reload();
    		} catch (DatastoreException e) {
    			app.log(e);
    		}
            
            Document project = null;
            if (!doc.getValue("Project").isNull()) {
                DocumentLink link = (DocumentLink)doc.documentLinkValue("Project");
                link.setAccessControl(false);
    	        try {
    				project = app.getDocument(link);
    			} catch(AccessException ex){}
                  catch (DatastoreException e) { 
   					app.log(e);
   				}
            }
            
            Document oldProject = null;
            if (!oldDoc.getValue("Project").isNull()) {
                DocumentLink link = (DocumentLink)oldDoc.documentLinkValue("Project");
                link.setAccessControl(false);
    	        try {
    				oldProject = app.getDocument(link);
    			} catch(AccessException ex){} 
                  catch (DatastoreException e) { 
    				app.log(e);
    				}
            }  
            
	        /* Warnen, wenn die Projektänderung eines Jobs mit Ist-Zeiten die SAP-Auftragsnummer ändern würde */
            if (aareonSapCoModule != null) {
	            // The dialog is shown only when the job has actual time above 0, the project
	            // differs from the stored one, both projects load, and either order number found
	            // by ProjectDocument differs between them. It informs the user and does not stop
	            // the update.
	            if (doc.doubleValue("ActualTime")>0.0)
		            if (!doc.getValue("Project").compareTo((byte) 0,oldDoc.getValue("Project")) && oldProject!=null && project != null) 
			            if (project!=null) {		            
			                de.norvovex.pmkernel.Project newProjectEntity = new ProjectDocument(project);
			                String sapOrder0010New = newProjectEntity.findSapOrderNo0010();
			                String sapOrder0050New = newProjectEntity.findSapOrderNo0050();
			                de.norvovex.pmkernel.Project oldProjectEntity = new ProjectDocument(oldProject);
			                String sapOrder0010Old = oldProjectEntity.findSapOrderNo0010();
			                String sapOrder0050Old = oldProjectEntity.findSapOrderNo0050();
			                LocalizedString msg = new LocalizedString("Error", "Project of job must not be changed because this would alter SAP order number");
				            View view = app.getCurrentView();
				            if(view != null && (!StringUtils.equal(sapOrder0010New, sapOrder0010Old, true, true,false) ||
				            	!StringUtils.equal(sapOrder0050New, sapOrder0050Old, true, true,false))) 
				            {
				            	view.showDialog(new ViewDialog((byte)1, msg.toString(app), null));
				            }
			            }
            }
            
            if (project!=null) {
                ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig)app.getComponentOfType(ProjectWorkflowConfig.class);
                Collection<Value> activeStates = projectWorkflowConfig.getActiveStates();
                Value activeValue = project.getValue("Active");
                // While the project is not active, TargetTime follows EstimatedTime.
                if (!activeStates.contains(activeValue) && doc.hasValue("TargetTime")) {
                    doc.setValue("TargetTime", doc.getValue("EstimatedTime"));
                }
                // On an active project, TargetTime is reset to 0.0 when there was no old project,
                // or when the TopProject values of old and new project pass compareTo with
                // operator 1.
                if ((oldProject==null && project!=null || oldProject.getValue("TopProject").compareTo((byte) 1, project.getValue("TopProject"))) && activeStates.contains(activeValue)) {
                    doc.setValue("TargetTime", 0.0);
                }
            }
        }
        
        DateTime closed = null;
        if (doc.hasValue("Closed") && !doc.getValue("Closed").isNull()) {
            closed = new DateTime(doc.getValue("Closed").dateValue());
        }
        // A closing date always clears Free. The time entries of this job get state value 100 only
        // when the closing date changed against the stored version or the job is in state 0.
        if (closed!=null) {
            doc.setValue("Free", false);
            if (!doc.getValue("Closed").compareTo((byte) 0,oldDoc.getValue("Closed")) || doc.getState()==0) {
                TimeTracking.setState(app, doc.stringValue("Job"), closed, new Value(100));
            }
        }
        
        // A closing date set for the first time, with none stored before, zeroes TimeToCompletion
        // and sets State to 100.0.
        if (!doc.getValue("Closed").isNull() && oldDoc.getValue("Closed").isNull()) {
            doc.setValue("TimeToCompletion", new Value(0.0));
            doc.setValue("State", new Value(100.0));
        }
        
        // A job that moves from one employee to another fires the activation event again. Setting
        // or clearing the employee does not.
        if (oldDoc.documentLinkValue("Employee")!=null && doc.documentLinkValue("Employee")!=null)
        	if(!doc.documentLinkValue("Employee").equals(oldDoc.documentLinkValue("Employee"))) {
                notifyActive(doc);
            }
        
        // Remaining time is EstimatedTime minus ActualTime, floored at 0, e.g. 5 estimated and 7
        // actual give 0. It is recomputed only when the estimate changed against the stored
        // version.
        if (oldDoc.doubleValue("EstimatedTime")!=doc.doubleValue("EstimatedTime")) {
            if (!doc.getValue("EstimatedTime").isNull() && !doc.getValue("ActualTime").isNull()) {
                double rest = doc.doubleValue("EstimatedTime") - doc.doubleValue("ActualTime");
                if (rest < 0) {
                    rest = 0;
                }
                doc.setValue("TimeToCompletion", rest);
            }
            
            startClearanceWorkflow(app, doc);
        }
        
        // Both time and cost fields are recomputed when all six cost fields exist; beforeInsert
        // does the same with cost recomputation off.
        if(doc.hasValue("ExternalPriceCache") && doc.hasValue("EstimatedCost") && doc.hasValue("ActualCost") && doc.hasValue("DiffPlanActualCost") && doc.hasValue("EstimatedCostRest") && doc.hasValue("DiffPlanActualCostRest")){
        	updateOverBillingFields(doc, true, true);
        }
         
        // Rights are recalculated on every update, after all field changes above.
        new Job(doc).createRights(true);
    }
    
    /**
     * Startet den Abwicklungs-Workflow, wenn das Feld "EstimatedTime" größer ist als "ClearedEstimatedTime"
     * und die Unit-Manager informiert werden sollen.
     */
    private void startClearanceWorkflow(Application app, Document doc) {
    	// Starts only when the estimate exceeds the cleared estimate, e.g. 40 against 32, and the
    	// configured group resolves to UNIT_MANAGERS. An unknown group name leaves toInform null,
    	// so nothing starts.
    	if (!doc.getValue("EstimatedTime").isNull()) {
    		double estimatedTime = doc.doubleValue("EstimatedTime");
    		double clearedTime = doc.doubleValue("ClearedEstimatedTime");
    		if (estimatedTime>clearedTime) {
		    	ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig)app.getComponentOfType(ProjectWorkflowConfig.class); 
				MetaGroup toInform = null;
				try {
					toInform = MetaGroup.forName(projectWorkflowConfig.getInformOnResourceClearance());
				} catch(ClassNotFoundException cnf) {}
				
				if (toInform==MetaGroup.UNIT_MANAGERS) {
			        PMEntityRealm entityRealm = (PMEntityRealm)app.getComponentOfType(PMEntityRealm.class);
			        Projectile projectile = (Projectile) app.getComponentOfType(Projectile.class); 
			        // The workflow is started on behalf of the current user's employee entity and
			        // the job entity, both built by the PMEntityRealm.
			        de.norvovex.pmkernel2.entities.Employee employee = (de.norvovex.pmkernel2.entities.Employee) entityRealm.create(projectile.getUser());
			        de.norvovex.pmkernel2.entities.Job jobEntity = (de.norvovex.pmkernel2.entities.Job) entityRealm.create(doc);
					WorkflowStarter.start(app,employee,jobEntity);
				}
    		} 
		} 
    }

    /**
     * Runs in this order: the occupation preset from the employee, the subproject requirement, the
     * activation event and rights, the process estimate, the cost fields, the remaining time, and
     * finally the target time preset.
     */
    public void beforeInsert(ActionEvent event, Document doc) throws Exception {
    	Application app = doc.getApplication();
        /* Wenn im TimeTracker 2 die Erstellung von Jobs aktiv ist, soll beim neuen Job die Berufsausübung
         * anhand der ersten Berufsausübung des zugehörigen Employees gesetzt werden.*/
        if (doc.getProperty(doc.getIndex("Project"), "TT_SubProjectOnly") != null && doc.getProperty(doc.getIndex("Project"), "TT_SubProjectOnly").booleanValue() && doc.hasValue("Employee") && !doc.getValue("Employee").isNull()) {
            Document employee = null;
            // The employee is loaded without switching access control off, and a failure
            // propagates out of the insert.
            employee = app.getDocument(doc.documentLinkValue("Employee"));
            if (employee!=null) {
            	if (employee.hasValue("Skills") && !employee.getValue("Skills").isNull()) {   
            		if (employee.collectionValue("Skills").size()>0) {
            			// The first entry of the employee's Skills list becomes the job's
            			// Occupation.
            			Value firstOccupation = employee.collectionValue("Skills").get(0);
            			doc.setValue("Occupation", firstOccupation);
    				}
            	}
			}
        }
                // When the Project field carries a true TT_SubProjectOnly property, a job without
                // a project, or with a project that has no ParentProject, aborts the insert with
                // an ApplicationException. This happens before the activation event and the rights
                // run.
                if (doc.getProperty(doc.getIndex("Project"), "TT_SubProjectOnly") != null && doc.getProperty(doc.getIndex("Project"), "TT_SubProjectOnly").booleanValue()) {
                	DocumentLink topProjectLink = doc.documentLinkValue("Project");
                	if (topProjectLink==null)
                		throw new ApplicationException(new LocalizedString("Error","Job must belong to a subproject"));
                    topProjectLink.setAccessControl(false);
                    if (app.getDocument(topProjectLink).documentLinkValue("ParentProject") == null)
            			throw new ApplicationException(new LocalizedString("Error","Job must belong to a subproject"));
                }

                
        	notifyActive(doc);
        	new Job(doc).createRights(true);
        
        // A job entering a process group starts with ProcessEstimatedTime equal to its
        // EstimatedTime, unless a value is already set.
        if(doc.hasValue("ProcessEstimatedTime") && !doc.getValue("EstimatedTime").isNull()){
        	if(doc.getValue("ProcessEstimatedTime").isNull()){
        		doc.setValue("ProcessEstimatedTime", doc.getValue("EstimatedTime"));
        	}
        }
        
        if(doc.hasValue("ExternalPriceCache") && doc.hasValue("EstimatedCost") && doc.hasValue("ActualCost") && doc.hasValue("DiffPlanActualCost") && doc.hasValue("EstimatedCostRest") && doc.hasValue("DiffPlanActualCostRest")){
        	updateOverBillingFields(doc, true, false);
        }
        
        // Only when ActualTime is 0.0 is the remaining time preset, so it equals EstimatedTime.
        if(doc.hasValue("TimeToCompletion") && doc.doubleValue("ActualTime") == 0.0  && !doc.getValue("EstimatedTime").isNull() && !doc.getValue("ActualTime").isNull()){
            doc.setValue("TimeToCompletion", doc.doubleValue("EstimatedTime") - doc.doubleValue("ActualTime"));
        }
        
        /* Ziel-Zeit auf Soll-Zeit setzen, falls die entsprechende Option gesetzt ist
         * oder das Projekt nicht 'aktiv' ist */
        Projectile projectile = (Projectile)app.getComponentOfType(Projectile.class);
        ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig)app.getComponentOfType(ProjectWorkflowConfig.class);
        Collection<Value> activeStates = projectWorkflowConfig.getActiveStates();
        boolean projectIsActive = false;
        Document project = null;
        try {
			// A project that cannot be read leaves projectIsActive false, which makes the
			// TargetTime preset below apply.
			project = doc.followLink("Project", false);
	        if (project!=null) {
                Value activeValue = project.getValue("Active");
                if (activeStates.contains(activeValue))
                	projectIsActive = true;
	        }
		} catch (AccessException e) {
		} catch (DatastoreException e) {
			app.log(e);
		}
        // TargetTime copies EstimatedTime when the PresetTargetTimeOfNewJobs setting is on or the
        // project is not active.
        if (projectile.getSettings().getPresetTargetTimeOfNewJobs() || !projectIsActive)
	        if (doc.hasValue("TargetTime")) 
	                doc.setValue("TargetTime", doc.getValue("EstimatedTime"));

    }

    public void beforeDelete(ActionEvent event, Document doc) throws Exception {
    	Application app = doc.getApplication();
    	// Deleting a job that already has time entries is refused only while the module lookup
    	// succeeded; without it the job is deleted regardless.
    	if (aareonSapCoModule != null) {
	        Query query = new Query();
	        query.setAccessControl(false);
	        query.setDocumentType("TimeTracking");
	        query.add(Query.exp("Job","=",doc.getValue("Job")));
	        CollectionDocument tts = (CollectionDocument)app.performQuery(query);
	        if (tts.getDocumentCount()>0)
	        	throw new ApplicationException(new LocalizedString("Error","There have already been job times entered for this job, it must not be deleted"));
    	}
        
    }

    /**
     * Berechnet die Soll-Zeit aus dem Planungszeitraum und dem Kalender der Ressource.
     */
    private void onChange_BeginOrEnd(Document doc) {
    	// Recomputes EstimatedTime only for jobs with a resource item and both planning dates.
    	// Partial first and last days are counted in hours, capped at one man-day, and each full
    	// day between them adds a full or half man-day by calendar type.
    	Application app = doc.getApplication();
        Projectile projectile = (Projectile)app.getComponentOfType(Projectile.class);
        if (doc.hasValue("ResourceItem") && !doc.getValue("ResourceItem").isNull()) {
            // This calendar is taken from the configuration's Filiale, or the empty branch name
            // when none is set.
            Document config = projectile.getConfig();
            String filiale = "";
            if(config.hasValue("Filiale") && !config.getValue("Filiale").isNull())
                filiale = config.stringValue("Filiale");
            Calendar calendar = null;
            calendar = projectile.getCalendar(filiale);
            Value begin = null,end = null;
            Document resource = null;
            filiale = "";
            // This 8-hour default stays in force unless the resource names a branch whose calendar
            // is found. The calendar from the configuration is used for the day types only while
            // the resource gives no branch whose calendar is found.
            double workingHoursDay = 8.0; 
            try {
				resource = app.getDocument((DocumentLink)doc.getValue("ResourceItem").documentLinkValue());
			} catch (DatastoreException e) {
				app.log(e);
			} catch (AccessException e) {
				app.log(e);
			} 
            // A resource with a branch whose calendar exists replaces both the calendar and the
            // 8-hour default with that calendar's values.
            if (resource!=null && resource.hasValue("Filiale") && !resource.getValue("Filiale").isNull()) {
            	filiale = resource.stringValue("Filiale");
            	Calendar branchCalendar = projectile.getCalendar(filiale);
            	if (branchCalendar!=null) {
            		calendar = branchCalendar;
            		workingHoursDay = calendar.getWorkingHoursDay();
            	}
            }
            if (doc.hasValue("BeginDatePlanning"))
                if (!doc.getValue("BeginDatePlanning").isNull())
                    begin = doc.getValue("BeginDatePlanning");
            if (doc.hasValue("EndDatePlanning"))
                if (!doc.getValue("EndDatePlanning").isNull())
                    end = doc.getValue("EndDatePlanning");
            if (begin!=null && end!=null) {
                DateTime startDate = begin.dateTimeValue();
                DateTime endDate = end.dateTimeValue();
                long msecEnd = endDate.getTime().getTime();
                long msecStart = startDate.getTime().getTime();
                long diff = 0;
                double hours = 0;
                // The first day's share runs from the start until midnight of the next day. The
                // last day's share runs from midnight of the end day until the end time.
                DateTime startMidnight = new DateTime(startDate); // Folgetag des Beginns, 0 Uhr
                startMidnight.add(java.util.Calendar.DAY_OF_YEAR, 1);
                startMidnight.set(java.util.Calendar.HOUR_OF_DAY,0);
                startMidnight.set(java.util.Calendar.MINUTE,0);
                startMidnight.set(java.util.Calendar.SECOND,0);
                startMidnight.set(java.util.Calendar.MILLISECOND,0);
                DateTime endMidnight = new DateTime(endDate); // Ende-Datum auf 0 Uhr gesetzt
                endMidnight.set(java.util.Calendar.HOUR_OF_DAY,0);
                endMidnight.set(java.util.Calendar.MINUTE,0);
                endMidnight.set(java.util.Calendar.SECOND,0);
                endMidnight.set(java.util.Calendar.MILLISECOND,0);
                // Same-day detection compares only the day of the year. For example, 09:00 to
                // 13:00 gives 4 hours, capped by cutToManDay.
                if (startDate.get(java.util.Calendar.DAY_OF_YEAR)==endDate.get(java.util.Calendar.DAY_OF_YEAR)) { // Beginn und Ende am gleichen Tag, dann Rechnung weit einfacher
    	            diff = msecEnd - msecStart;
    	            hours = (double)(diff) / (double)(60 * 60 * 1000);
    	            hours = cutToManDay(workingHoursDay,hours,startDate,calendar);
                } else {
                    // From 14:00 on day one to 11:00 on day three with 8-hour days: the first
                    // day's 10 hours cap at 8 and the last day's 11 hours cap at 8. The one day
                    // between adds 8, giving 24.
                    long msecMidStart = startMidnight.getTime().getTime();
                    diff = msecMidStart - msecStart;
                    double hoursStart = (double)(diff) / (double)(60 * 60 * 1000);
                    hours += cutToManDay(workingHoursDay,hoursStart,startDate,calendar);
                    long msecMidEnd = endMidnight.getTime().getTime();
                    diff = msecEnd - msecMidEnd;
                    double hoursEnd = (double)(diff) / (double)(60 * 60 * 1000);
                    hours += cutToManDay(workingHoursDay,hoursEnd,endDate,calendar);
                    // Tage herausfinden, Mannstage hochzählen
                    long firstDay = 0,lastDay = 0;
                    // The dates are set to midnight so that dividing milliseconds by 86400000
                    // gives whole day numbers. Only days strictly between the first and the last
                    // are counted in the loop.
                    startDate.set(java.util.Calendar.HOUR_OF_DAY,0);
                    startDate.set(java.util.Calendar.MINUTE,0);
                    startDate.set(java.util.Calendar.SECOND,0);
                    startDate.set(java.util.Calendar.MILLISECOND,0);
                    endDate.set(java.util.Calendar.HOUR_OF_DAY,0);
                    endDate.set(java.util.Calendar.MINUTE,0);
                    endDate.set(java.util.Calendar.SECOND,0);
                    endDate.set(java.util.Calendar.MILLISECOND,0);
                    firstDay = startDate.getTime().getTime() / (long)86400000;
                    lastDay = endDate.getTime().getTime() / (long)86400000;
                    if (lastDay-firstDay>1) {
                        DateTime step = new DateTime(startDate);
                        for (long i = firstDay+1;i<lastDay;i++) {
                           step.add(java.util.Calendar.DAY_OF_YEAR, 1);
                           // Working days add a full man-day and half holidays add half. Full
                           // holidays add nothing.
                           byte holidayType = calendar.isWorkingDay(step);
                           if (holidayType==Calendar.NO_HOLIDAY)
                               hours += workingHoursDay;
                           else if (holidayType==Calendar.HALF_HOLIDAY)
                              hours += workingHoursDay / 2;
                        }
                    }
                }
                // The result is written only when the job has an EstimatedTime field.
                if (doc.hasValue("EstimatedTime"))
                    doc.setValue("EstimatedTime", hours);
            }
            
        }
    }
    
    private void commerzbankFiliale(Document doc) {
    	Application app = doc.getApplication();
        Projectile projectile = (Projectile)app.getComponentOfType(Projectile.class);
        Document customization = projectile.getCustomization("Projectile");
        
        // When the customization's release flag is set, the employee's Filiale is copied into
        // FilialeJob. A missing employee is ignored and access failures are logged.
        if ((customization)!=null)
            if (customization.hasValue("CommerzbankRelease") && customization.booleanValue("CommerzbankRelease"))
                try {
                    Document employee = app.getDocument(doc.documentLinkValue("Employee"));
                    if (employee.hasValue("Filiale") && !employee.getValue("Filiale").isNull())
                        doc.setValue("FilialeJob", employee.getValue("Filiale"));
                        
                } catch (DataNotFoundException ex) {} catch (AccessException e) { 
					app.log(e);
				}
                
    }

    /**
     * For a job in state 0, every process field is copied except ProcessId, Jobs and fields that
     * carry a DataViewType property. For other jobs only the project is taken over. A process that
     * cannot be found changes nothing.
     */
    public void onChange_Process(ActionEvent event, Document doc) throws Exception{ 
        if(!doc.getValue("Process").isNull()){
            Document process = null;
            try {
                process = doc.followLink("Process", false);

            } catch(DataNotFoundException ex){}
            if(process != null){
                if(doc.getState() == 0){
                    for(int i = 0; i < process.size(); i++){
                        String field = process.getName(i);
                        if(field.equals("ProcessId")){
                            
                        }
                        else if(field.equals("Jobs")){
                            
                        }
                        else if(process.getProperty(field, "DataViewType") == null){
                            doc.setValue(field, process.getValue(field));
                        }
                    }
                }
                else{
                    doc.setValue("Project", process.getValue("Project"));
                }
            }
        }
    }
	
	/** Berechnet die Plan-/Ist-Differenzen und Restwerte (Zeiten und Kosten) des Jobs neu. */
	public void updateOverBillingFields(Document doc, boolean timeChanged, boolean costChanged){
		// Prices default to 0.0 when the cache fields are missing or empty, so cost fields then
		// come out as 0.
		double externalPrice = 0.0D;
		double externalPriceResource = 0.0d;
		if(doc.hasValue("ExternalPriceCache") && !doc.getValue("ExternalPriceCache").isNull()){
			externalPrice = doc.doubleValue("ExternalPriceCache");
		}
		if(doc.hasValue("ExternalPriceResourceCache") && !doc.getValue("ExternalPriceResourceCache").isNull()){
			externalPriceResource = doc.doubleValue("ExternalPriceResourceCache");
		}
		
		/* Get actualTime and assessableTime */
		double actualTime = doc.doubleValue("ActualTime");
		double assessableTime = doc.doubleValue("AssessableTime");
		double resourceTime = Job.getTrackedResourceTime(doc, null, null);
		// Plan-actual difference: with EstimatedTime 10 and ActualTime 4, DiffPlanActualTime
		// becomes 6.
		double newDiffPlanActual = doc.doubleValue("EstimatedTime") - doc.doubleValue("ActualTime"); // Plan-Ist
		double modifiedTime = doc.doubleValue("ModifiedTime");
		/* Berechnet die neue Restzeit, also geschätzte - abrechenbare Zeit */
		double newEstimatedTimeRest = doc.doubleValue("EstimatedTime") - doc.doubleValue("AssessableTime"); 
		// The plan-actual difference of the remainder uses ActualTimeRest as stored before this
		// call, because it is computed before the new ActualTimeRest is written.
		double newDiffPlanActualRest = newEstimatedTimeRest -  doc.doubleValue("ActualTimeRest");
		if(timeChanged){
			//Set Fields
			doc.setValue("DiffPlanActualTime", new Value(newDiffPlanActual));
			// Rest of actual time is ActualTime minus AssessableTime plus ModifiedTime: 4 - 3 + 1
			// gives 2.
			doc.setValue("ActualTimeRest", actualTime - assessableTime + modifiedTime);
			doc.setValue("EstimatedTimeRest", new Value(newEstimatedTimeRest));
			doc.setValue("DiffPlanActualTimeRest", new Value(newDiffPlanActualRest));
		}
		// With price 100, resource price 20, EstimatedTime 10 and tracked resource time 2:
		// EstimatedCost is 1200 and ActualCost is 4*100 + 2*20 = 440, which gives a difference of
		// 760.
		if(costChanged){
			//Overwrite them, so it uses the same values
			doc.setValue("EstimatedCost", new Value((doc.doubleValue("EstimatedTime") * (externalPrice + externalPriceResource))));
			doc.setValue("ActualCost", new Value((doc.doubleValue("ActualTime") * externalPrice) + (resourceTime * externalPriceResource)));
			doc.setValue("DiffPlanActualCost", new Value((doc.doubleValue("EstimatedCost") - doc.doubleValue("ActualCost"))));
			// The rests follow the same prices: EstimatedTime 10 minus AssessableTime 3 gives 7,
			// so EstimatedCostRest is 840. An ActualTimeRest of 2 gives an ActualCostRest of 240
			// and a difference of 600; when timeChanged is false, the stored ActualTimeRest is
			// used instead.
			doc.setValue("EstimatedCostRest", new Value((newEstimatedTimeRest * (externalPrice + externalPriceResource))));
			doc.setValue("ActualCostRest", doc.doubleValue("ActualTimeRest") * externalPrice + resourceTime*externalPriceResource);
			doc.setValue("DiffPlanActualCostRest", new Value((doc.doubleValue("EstimatedCostRest") - doc.doubleValue("ActualCostRest"))));																		
		}
	}
	
	
	/**
	 * Runs after insert. When the job has SourceOfJobExternalPrice and the price lookup names a
	 * work price source, that source and the total price are written and the job is saved. Without
	 * a source nothing is written, and lookup failures are only logged.
	 */
	protected void setPriceSource(Document doc, Projectile p) {
		if(doc.hasValue("SourceOfJobExternalPrice")){
			Application app = doc.getApplication();
			ComputationCache recalculateCache = p.getComputationCache();
			try {
				Job.PricingInformation ePriceInfo = Job.getDetailedHourlyPriceExternal(app, doc.createDocumentLink(), doc.documentLinkValue("Project"), doc.documentLinkValue("Occupation"), doc.documentLinkValue("Employee"), 
						(doc.hasValue("ResourceItem")) ? doc.documentLinkValue("ResourceItem") : null, 
								(doc.hasValue("ResourceItems") ? doc.collectionValue("ResourceItems") : null), recalculateCache);
				DocumentLink resourceItemUsed = ePriceInfo.getWorkPriceSource();
				if(resourceItemUsed != null){
					doc.setValue("SourceOfJobExternalPrice", resourceItemUsed);
					doc.setValue("ExternalPrice", ePriceInfo.totalPrice);
					doc.save(true);
				}
			} catch (DatastoreException e) {
				app.log(e);
			} catch (ApplicationException e) {
				app.log(e);
			}
		}
	}

}
