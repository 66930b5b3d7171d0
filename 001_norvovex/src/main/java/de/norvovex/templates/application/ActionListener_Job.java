/*
 * Hooks the application calls on job documents: a validity check before saving, insert, update and
 * delete callbacks, field change handlers, and extra steps when a time tracker view creates the
 * job. The validity check runs field and cross-document checks and gathers every problem in one
 * DocumentValidity that is stored on the document, and then reports failure. The before-insert and
 * before-update hooks derive remaining time, cost and process numbering fields. The after-update
 * hook renumbers the process fields and triggers recalculation when planning data changes. Most
 * lookups of related projects, resources, employees and processes switch access control off on
 * their links, so the checks see documents the user may not open.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.autonumber.AutoNumberException;
import com.infodesire.v20.util.autonumber.NumberExceededException;

import de.norvovex.calendar.Calendar;
import de.norvovex.modules.aareonSapCo2.AareonSapCo2Module;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.TimeTrackerView;

import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * Every public method has the signature the base listener dispatches to, an ActionEvent plus the
 * job Document, so the names must match its callback and field names exactly.
 */
public class ActionListener_Job extends DefaultActionListener {

    /**
     * Looked up once per listener instance in the constructor; the code tests it for null before
     * use, so the order number and deletion guards run only when the server has this module
     * registered.
     */
    private AareonSapCo2Module aareonSapCoModule;

    /**
     * Fetches the module by its server key at construction, so a module registered after this
     * listener is built is never seen.
     */
    public ActionListener_Job() {
        aareonSapCoModule = (AareonSapCo2Module) Server.getServer().getModule("AareonSapCo2");
    }

    /**
     * Runs the time tracker creation step before the normal dispatch, so for change events it
     * happens before the matching onChange handler.
     */
    public void actionPerformed(ActionEvent ae) throws Exception {
        Document doc = (Document) ae.getSource();

        // Insert events are left out, so the creation check runs only for change-type commands on
        // a document flagged by the time tracker.
        if (ae.getActionCommand().indexOf("Insert") == -1) {
            if (doc.getProperty("TimeTrackerJobCreation") != null
                    && doc.getProperty("TimeTrackerJobCreation").booleanValue()) {
                timeTrackerJobCreation(ae);
            }
        }

        // Always delegates afterwards, so the specific hook such as onChange_Project still runs
        // even when the time tracker step has already reset fields.
        super.actionPerformed(ae);
    }

    /**
     * Returns true when no problem was found; otherwise stores the gathered DocumentValidity on
     * the document and returns false. Most checks only create a new validity when none exists yet,
     * so once an earlier check has failed, those later checks add no further messages; the
     * occupation, Free and Number checks add to an existing one.
     */
    public boolean validityChecking(
            java.awt.event.ActionEvent ae,
            Document o ) {

        Application app = o.getApplication();
        Projectile projectile = (Projectile) app.getData( "Projectile" );

        DocumentValidator docVal = new com.infodesire.v20.document.DocumentValidator();
        // The generic validator's result is combined with any validity already on the document, so
        // problems set earlier by other code are kept.
        DocumentValidity validity = docVal.validate(o);

        acceptChange(o);

        if (validity == null) {
            validity = o.getValidity();
        } else {
            validity.add(o.getValidity());
        }

        // Both planning dates are read without a null check, so the check relies on the document
        // always holding them.
        DateTime beginDate = new DateTime(o.getValue("BeginDatePlanning").dateValue());
        DateTime endDate = new DateTime(o.getValue("EndDatePlanning").dateValue());
        // Stays null for open jobs; the closing date rules below run only when it is set.
        DateTime dtClosed = null;

        if ( !o.getValue("Closed").isNull() ) {
            dtClosed = new DateTime(o.getValue("Closed").dateValue());
        }

        // Taken once so every comparison with the present uses the same instant.
        DateTime dtNow = app.now();

        // An end before the begin is reported on EndDatePlanning; only when the order is correct
        // is the estimated-time check tried, so both never report together.
        if( beginDate.compare( endDate ) > 0 ) {
            if( validity == null ) {
                validity = new DocumentValidity( app, (byte) 2, null );
                validity.invalidateField( "EndDatePlanning", (byte) 2,
                    "Dates of begin and end of job in wrong order" );
            }
        // Geschätzte Auftragsstunden müssen in den Auftragszeitraum passen!
        } else if( ! Job.checkEstimatedTime(o,projectile) && validity == null ) {
            // Reached when the estimate does not fit into the working time between the planning
            // dates, as the existing German comment demands, and no earlier problem exists.
            validity = new DocumentValidity( app, (byte) 2, null );
            validity.invalidateField( "EstimatedTime", (byte) 2,
                "Estimated time for job exceeds the working time within the job interval" );
        }


        // The project is resolved through the job helper; with no project, the project bounds and
        // the closing date checks are skipped.
        Job job = new Job(o);
        Document project = job.getProject(false);

        // For stored jobs (state other than 0) the copy is reloaded to give the persisted values,
        // which the Closed and Employee comparisons below use to see what the user changed. A
        // reload failure is only logged, leaving the copy equal to the edited document.
        Document oldJob = new DocumentImpl(o,true,false);
        if (o.getState() != 0) {
            try {
                oldJob.cloneFrom(o, true, false);
                oldJob.reload();
            } catch (DatastoreException e) {
                app.log(e);
            }
        }

        // The project's planning dates form the outer bounds of the job's dates.
        if (project != null) {
            DateTime startProject = new DateTime(project.getValue("ProjectBeginDatePlanning").dateValue());
            DateTime endProject = new DateTime(project.getValue("ProjectEndDatePlanning").dateValue());
            // Example: with a project beginning on 1 March and a job beginning on 25 February, the
            // job begin is reported and also moved to 1 March.
            if ((startProject).compare(beginDate) > 0) {
               if( validity == null ) {
                   validity = new DocumentValidity( app, (byte) 2, null );
                   validity.invalidateField( "BeginDatePlanning", (byte) 2,
                       "Date of job begin earlier than begin of its project" );
               }
               // The date is clamped even when an earlier problem already exists, so the document
               // leaves this check with dates inside the project range.
               o.setValue("BeginDatePlanning", new Value(startProject)); 
            }
            if ((endProject).compare(endDate) < 0) {
               if( validity == null ) {
                   validity = new DocumentValidity( app, (byte) 2, null );
                   validity.invalidateField( "EndDatePlanning", (byte) 2,
                       "Date of job end later than end of its project" );
               }
               o.setValue("EndDatePlanning", new Value(endProject)); 
            }
            // The closing rules apply only when the Closed date differs from the stored one or the
            // job is new, so an unchanged old closing date is not rejected again.
            if (dtClosed != null) {            	
                if ( !o.getValue("Closed").compareTo((byte)0, oldJob.getValue("Closed")) ||
                		o.getState() == 0) {
            	   // Compared against the planning begin read before any clamping above.
            	   if ( dtClosed.compare(beginDate) <0 && validity == null) {
                   validity = new DocumentValidity( app, (byte) 2, null );
                   validity.invalidateField("Closed", (byte) 2,
                       "Date of job closing earlier than begin of job");
            	   }
                    // A closing date later than the instant taken from the application clock is
                    // refused.
                    if ((dtClosed).compare( dtNow ) > 0) {
                        if (validity == null) {
                            validity = new DocumentValidity(app, (byte) 2, null ) ;
                            validity.invalidateField("Closed", (byte) 2,
							"Date of job closing cannot be a future date");
                        }
                    }
                }
            }
        }

        // Nur diejenigen dürfen geändert werden, die nicht schon in der
        // Auftrags-Urzeit auftauchen!

        if ( !o.getValue("Employee").compareTo((byte)0, oldJob.getValue("Employee") )) {
            // Changing the employee is blocked once time trackings or per diems exist for the job,
            // because those records belong to the previous employee.
            CollectionDocument colJobs = job.getTimeTrackings(true);
            if (colJobs.getDocumentCount() > 0 && validity == null ) {
                validity = new DocumentValidity( app, (byte) 2, null );
                validity.invalidateField( "Employee", (byte) 2,
                          "Job time has already been recorded for this job, cannot change employee" );
            }

            // The variable is reused for the per diem collection; this check adds a message only
            // if the time tracking check did not.
            colJobs = job.getPerDiems();
            if (colJobs.getDocumentCount() > 0 && validity == null ) {
                validity = new DocumentValidity( app, (byte) 2, null );
                validity.invalidateField( "Employee", (byte) 2,
                          "Per diems have already been recorded for this job, cannot change employee" );
            }
        }

        // The customization can demand that each employee appears in at most one job of a project.
        Document config = projectile.getCustomization("Projectile");
        if( config!=null && config.hasValue("OneJobForProjectTeamMember") ) {
            if( config.booleanValue("OneJobForProjectTeamMember") ) {
                if( project!=null ) {
                    String mitarbeiterNew = null;
                    if( ! o.getValue("Employee").isNull() ) {
                        // Employees are compared by their captions, not by their links, so two
                        // employees with the same caption count as the same.
                        mitarbeiterNew = app.getCaption( o.documentLinkValue("Employee"), false );
                    }
                    String jobNew = null;
                    if( ! o.getValue("Job").isNull() ) {
                        jobNew = o.stringValue("Job");
                    }
                    // Walks every job linked from the project's Jobs collection, loading each one
                    // with access control off.
                    Collection jobs = project.collectionValue("Jobs");
                    for( int i = 0; i < jobs.size(); i++ ) {
                        Value link = new Value( jobs.get(i).documentLinkValue() );
                        DocumentLink jobLink = link.documentLinkValue();
                        jobLink.setAccessControl(false);
                        try {
                            Document oldJob2 = app.getDocument( jobLink );
                            String jobOld = oldJob2.stringValue("Job");
                            // The job with the same Job value is the one being edited and is
                            // skipped; when the new job has no Job value yet, jobNew is null and
                            // every job is compared.
                            if( ! jobOld.equals(jobNew) ) {
                                String mitarbeiterOld = app.getCaption( oldJob2.documentLinkValue("Employee"), false );
                                // Only the first matching job adds a message, and only when no
                                // earlier problem exists.
                                if( mitarbeiterOld.equals(mitarbeiterNew) && validity==null ) {
                                    validity = new DocumentValidity( app, (byte) 2, null );
                                    validity.invalidateField( "Employee", (byte) 2,
                                        "Within this project there already exists a job for the chosen employee" );
                                }
                            }
                        } catch( DatastoreException ex ) {
                                app.log( ex );
                        } catch( AccessException ex ) {
                                app.log( ex );
                        }
                    }
                }
            }
        }

        // With this customization set, an occupation that has sub occupations cannot be chosen for
        // a job.
        if( config!=null && config.hasValue("OnlySubOccupationsInJob") ) {
            if( config.booleanValue("OnlySubOccupationsInJob") ) {
                if( ! o.getValue("Occupation").isNull() ) {
                    Document occupation = null;
                    DocumentLink occupationLink = o.documentLinkValue("Occupation");
                    // Access control is switched off only for loading the occupation and switched
                    // back on afterwards.
                    occupationLink.setAccessControl(false);
                    try {
                        occupation = app.getDocument( occupationLink );
                    } catch( AccessException ex ) {
                        app.log( ex );
                    } catch( com.infodesire.v20.datastore.DataNotFoundException ex ) {
                        app.log( ex );
                    }
                    if( occupation!=null ) {
                        Collection subOccupations = occupation.collectionValue("SubOccupations");
                        // Unlike most checks here, this one always adds a message, merging a new
                        // validity into an existing one.
                        if( subOccupations.size() > 0 ) {
                            if( validity == null ) {
                                validity = new DocumentValidity( app, (byte) 2, null );
                            } else {
                                validity.add( new DocumentValidity( app, (byte) 2, null ) );
                            }
                            validity.invalidateField(
                                "Occupation", (byte) 2,
                                "Please chose for the occupation of the job only those which do not have sub occupations"
                            );
                        }
                    }
                    occupationLink.setAccessControl(true);
                }
            }
        }

        // Multi-resource jobs check each linked resource item; single-resource jobs check the one
        // ResourceItem link.
        if (o.hasValue("ResourceItems")) {

            Collection resourceLinks = o.collectionValue("ResourceItems");
            for (int i = 0; i < resourceLinks.size(); i++) {
                checkResource(resourceLinks.get(i).documentLinkValue(), validity,app,o, true);
                // checkResource stores its findings on the document rather than returning them, so
                // the validity is read back from it when the local one is still null.
                if (validity == null) validity = o.getValidity();
            }
        } else if (o.hasValue("ResourceItem")) {
            checkResource(o.documentLinkValue("ResourceItem"), validity,app,o, false);
            if (validity == null) validity = o.getValidity();
        }

        // Schauen, ob bereits Zeiten für den Job eingetragen wurden
        // => Free darf dann nicht möglich sein!

        if (o.hasValue("Free") && o.booleanValue("Free")) {
            // Any time tracking that references this job's Job value prevents marking the job as
            // Free, as the existing German comment asks.
            Query q = new Query();
            q.setAccessControl(false);
            q.setDocumentType("TimeTracking");
            q.add(Query.exp("Job", "=", o.getValue("Job")));
            CollectionDocument doset = app.performQuery(q);

            if (doset.getDocumentCount() != 0) {
                if (validity == null) {
                    // Created here only as a container; the message on Free is then added in every
                    // case where tracked times exist.
                    validity = new DocumentValidity( app, (byte) 0, null );
                }
                validity.invalidateField( "Free", (byte) 2,
                                          app.getCaption( "Validity",
                                          "Only Jobs without tracked time may be set free"
                ) );
            }
        }

        // Number uniqueness is checked only when the field exists, is set and is shown; a missing
        // Visible property counts as visible.
        if (o.hasValue("Number") &&
           (o.getProperty("Number", "Visible") == null || o.getProperty("Number", "Visible").booleanValue()) &&
           !o.getValue("Number").isNull()) {
           Query query = new Query();
           query.setAccessControl(false);
           query.setDocumentType("Job");
           // The query combines the same Number value with a second expression on this job's Job
           // value.
           query.addQueryExpression(new QueryExpression("Number", (byte) 0, o.getValue("Number")));
           query.addQueryExpression(new QueryExpression("Job", (byte) 1, o.getValue("Job")));
        
           CollectionDocument resultSet = app.performQuery(query);
           if (resultSet.getDocumentCount()>0) {
              if (validity == null) {
                 validity = new DocumentValidity(app, (byte) 0, null);
              }
              validity.invalidateField(  "Number", (byte) 2,
                                         app.getCaption( 
                                         "Validity",
                                         "The number chosen for this job is already being used by another job"));
           }
        }
        // The process number check runs last and may return a new or extended validity.
        validity=validProcessNumber(validity, o);
        // The gathered validity is stored on the document so the caller can show the field
        // messages.
        if( validity != null ) {
            o.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the given validity unchanged when ProcessNumber is null or unique; otherwise returns
     * the result of the inherited invalidate helper with a localized message naming the number.
     */
    private DocumentValidity validProcessNumber(DocumentValidity validity, Document o) {
      if (!o.getValue("ProcessNumber").isNull()){
        Application app=o.getApplication();
        Query query = new Query();
        query.setDocumentType("Job");
        query.setAccessControl(false);
        query.add(Query.exp("ProcessNumber","=",o.getValue("ProcessNumber")));
        // Jobs of the same process share a ProcessId, so a ProcessNumber held by a job with a
        // different ProcessId counts as a clash.
        query.add(Query.exp("ProcessId","!=",o.getValue("ProcessId")));
        CollectionDocument ds = app.perform(query);
        if (ds.getDocumentCount()>0){
          String name = "ProcessNumber";
          LocalizedString text = new LocalizedString("Validity", "The ProcessNumber $0 is already assigned",o.stringValue("ProcessNumber"));
          
          // The message text carries the process number as its $0 parameter.
          return invalidate(validity, app, name, text);
        }
      }
      return validity;
    }
    
    /**
     * Checks one resource item against the job: matching occupation, overlapping bookings, allowed
     * employees and the resource's time span. The validity parameter is a local reference;
     * findings leave the method only through o.setValidity at its end.
     */
    private void checkResource(DocumentLink resourceItemLink, DocumentValidity validity,Application app,Document o, boolean multiple) {
         Document resourceItem=null;
         DocumentLink resItemOccupation=null;
        DocumentLink jobOccupation=null;
        DateTime planBegin=null;
        DateTime planEnd=null;
        // Missing or null planning dates stay null, which disables the date window in the overlap
        // query and the time span checks.
        if (o.hasValue("BeginDatePlanning")&&!o.getValue("BeginDatePlanning").isNull())
          planBegin=o.dateValue("BeginDatePlanning");
        if (o.hasValue("EndDatePlanning")&&!o.getValue("EndDatePlanning").isNull())
          planEnd=o.dateValue("EndDatePlanning");
        // Load failures are only logged; with a null resource item, only the occupation comparison
        // can still run, and it needs the item's occupation, so nothing is checked.
        resourceItemLink.setAccessControl(false);
        try {
            resourceItem = app.getDocument(resourceItemLink);
        } catch (DatastoreException e) {
            app.log(e);
        } catch (AccessException e) {
            app.log(e);
        }
        // The occupations are compared by the first key of each link, not by the whole link.
        if (resourceItem != null) {
            if (resourceItem.hasValue("Occupation") &&
                !resourceItem.getValue("Occupation").isNull()) {
                resItemOccupation = resourceItem.getValue("Occupation").documentLinkValue();
            }
        }
        if (o.hasValue("Occupation") &&
            !o.getValue("Occupation").isNull()) {
            jobOccupation = o.getValue("Occupation").documentLinkValue();
        }
        if (resItemOccupation != null && jobOccupation != null) {
            if (!resItemOccupation.getKey(0).equals(jobOccupation.getKey(0))) {
                if( validity == null ) {
                    validity = new DocumentValidity( app, (byte) 0, null );
                } else {
                    validity.add( o.getValidity() );
                }
                validity.invalidateField( "Occupation", (byte) 1,
                                          "Occupations of job and resource are different" );
            }
        }

        // Warnung ausgeben, wenn der Auftrag sich mit einem Zeitraum überschneidet, welcher bereits
        // von einem bestehenden Auftrag belegt ist!
        if (resourceItem != null &&
            resourceItem.hasValue("Overlap") &&
            !resourceItem.booleanValue("Overlap"))
        {
            // The overlap search runs only when the resource item forbids overlapping use, that is
            // when its Overlap flag is present and false.
            Query query = new Query();
            query.setDocumentType("Job");
            query.setAccessControl(false);
            // Single-resource jobs match the ResourceItem field exactly; multi-resource jobs match
            // jobs whose ResourceItems collection relates to this link.
            if (!multiple) {
                query.add(Query.exp("ResourceItem", "=", o.getValue("ResourceItem")));
            } else {
                query.addQueryExpression(new QueryExpression("ResourceItems",
                                                             (byte) 9,
                                                             new Value(resourceItemLink)));
            }
            // An expression on this job's Job value is added beside the resource condition.
            query.addQueryExpression(new QueryExpression("Job", (byte) 1, o.getValue("Job")));
            // The three compound conditions relate the other jobs' planning dates to planBegin and
            // planEnd; without both dates no window is added and any other job on the resource
            // counts as a clash.
            if( planBegin != null && planEnd != null ) {
                QueryExpression[] qes1 = new QueryExpression[2];
                QueryExpression[] qes2 = new QueryExpression[2];
                QueryExpression[] qes3 = new QueryExpression[2];
                QueryExpression[] qesCompound = new QueryExpression[3];
                qes1[0] = new QueryExpression( "EndDatePlanning", (byte) 5, new Value(planBegin) );
                qes1[1] = new QueryExpression( "BeginDatePlanning", (byte) 3, new Value(planBegin) );
                qesCompound[0] = new QueryExpression( true, qes1 );
                qes2[0] = new QueryExpression( "EndDatePlanning", (byte) 5, new Value(planEnd) );
                qes2[1] = new QueryExpression( "BeginDatePlanning", (byte) 3, new Value(planEnd) );
                qesCompound[1] = new QueryExpression( true, qes2 );
                qes3[0] = new QueryExpression( "EndDatePlanning", (byte) 3, new Value(planEnd) );
                qes3[1] = new QueryExpression( "BeginDatePlanning", (byte) 5, new Value(planBegin) );
                qesCompound[2] = new QueryExpression( true, qes3 );
                query.addQueryExpression(new QueryExpression( false, qesCompound ));
            }

            // Any match is a warning-style message on ResourceItems.
            CollectionDocument resultSet = app.performQuery(query);
            if (resultSet.getDocumentCount()>0) {
                if (validity == null) {
                    validity = new DocumentValidity(app, (byte) 0, null);
                } else {
                    validity.add( o.getValidity() );
                }
                validity.invalidateField("ResourceItems", (byte) 1,
                "Within the time frame of this job the referenced resource has already been allocated for another job"
                );
            }
        }

         // When the resource item lists employees, the job's employee must be one of them; an
         // empty list or an unset job employee skips the check.
         if( resourceItem!=null ) {
           Value employees = null;
           if( resourceItem.hasValue("Employees") &&
               ! resourceItem.getValue("Employees").isNull() )
           {
              employees = resourceItem.getValue("Employees");
              if( employees.collectionValue().size() > 0 ) {
                // Jetzt mit dem aktuellen Auftrag vergleichen
                 Value actualEmployee = null;
                 if( o.hasValue("Employee") && ! o.getValue("Employee").isNull() ) {
                     actualEmployee = o.getValue("Employee");
                      // Nun schauen, ob aktueller Wert in Ursprungs-Werten ist!
                     if( ! actualEmployee.compareTo((byte)9,employees ) ) {
                         if( validity == null ) {
                             validity = new DocumentValidity( app, (byte) 0, null );
                         } else {
                             validity.add( o.getValidity() );
                         }
                         validity.invalidateField(
                             "Employee", (byte) 1,
                             app.getCaption( "Validity", "This job must reference one of the employees mentioned in the resource item" )
                         );
                     }
                 }
              }
           }
         }

        // The customization can turn the resource time span check off completely.
        Projectile projectile = (Projectile) app.getData("Projectile");
        Document config = projectile.getCustomization("Projectile");
        boolean ignoreResourceTimeSpan = false;
        if (config!=null) {
           if (config.hasValue("IgnoreResourceTimeSpan") && config.booleanValue("IgnoreResourceTimeSpan")) {
              ignoreResourceTimeSpan = true;
           }
        }
        
        // The resource item's Start and End bound the job's planning dates; either bound may be
        // missing and is then not checked.
        if( resourceItem!=null && ignoreResourceTimeSpan == false) {
            // Zeiten
            DateTime availStart = null;
            DateTime availEnd = null;
            if( resourceItem.hasValue("Start") &&
                ! resourceItem.getValue("Start").isNull() )
            {
                availStart = new DateTime(resourceItem.dateTimeValue("Start"));
            }
            if( resourceItem.hasValue("End") &&
                ! resourceItem.getValue("End").isNull() )
            {
                availEnd = new DateTime(resourceItem.dateTimeValue("End"));
            }
            // Example: for a resource available from 10 May, a job planned to begin on 8 May is
            // flagged on BeginDatePlanning.
            if( availStart!=null && planBegin!=null ) {
                if( planBegin.compare(availStart)<0 ) {
                    if( validity == null ) {
                        validity = new DocumentValidity( app, (byte) 2, null );
                    } else {
                        validity.add( o.getValidity() );
                    }
                    validity.invalidateField(
                    "BeginDatePlanning",
                    (byte) 2,
                    app.getCaption(
                    "Validity",
                    "This resource can only be used within the time span stated in the resource item"
                    )
                    );
                }
            }
            // A planned end after the resource's End is flagged on EndDatePlanning with the same
            // message.
            if( availEnd!=null && planEnd!=null ) {
                if( planEnd.compare(availEnd)>0 ) {
                    if( validity == null ) {
                        validity = new DocumentValidity( app, (byte) 0, null );
                    } else {
                        validity.add( o.getValidity() );
                    }
                    validity.invalidateField(
                    "EndDatePlanning",
                    (byte) 2,
                    app.getCaption(
                    "Validity",
                    "This resource can only be used within the time span stated in the resource item"
                    )
                    );
                }
            }
        }        
        // Written only when something was found, so an earlier validity on the document is not
        // replaced by null.
        if (validity != null) {
            o.setValidity(validity);
        }
    }

    public boolean acceptChange(
            java.awt.event.ActionEvent ae,
            Document o ) {
        return acceptChange(o);
    }

    private boolean acceptChange(Document o) {
        DocumentValidity validity = null;
        if (validity != null) {
            o.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fires the timed action "Job Activated" for the job when it has no project, when the
     * project's Active value is "Active" or "Advance", or when loading the project fails.
     */
    private void notifyActive(Document o) {

        Application app = o.getApplication();
        TimedActionManager tm
                = Server.getServer().getTimedActionManager();

        // A job without a project counts as active.
        if (o.getValue("Project").documentLinkValue() == null) {
            tm.performAction(app, o, "Job Activated");
        }
        else {
            try {
                DocumentLink dl = o.documentLinkValue("Project");
                dl.setAccessControl(false);
                // Access control is switched off, so the project is read even when the user may
                // not open it.
                Document project = app.getDocument(dl);
                if ( !project.getValue("Active").isNull() &&
                     (   project.stringValue("Active").equals("Active")
                      || project.stringValue("Active").equals("Advance")) ) {
                    tm.performAction(app, o, "Job Activated");
                }
            } catch (Exception ex) {
                // A failed lookup is logged and still fires the action, so an error errs toward
                // notifying.
                app.log(ex);
                tm.performAction(app, o, "Job Activated");
            }
        }
   }

   /**
    * Caps an hour count for one day by the calendar's answer for dt: 2 (weekend, per the German
    * comment) gives 0, 1 (half-day holiday) gives half of manHour, and any other day gives value
    * capped at manHour. Example with manHour 8: value 10 gives 8, value 5 gives 5, and a half-day
    * holiday gives 4 whatever the value.
    */
   private double cutToManDay(double manHour, double value, DateTime dt, Calendar calendar){

      // Sa., So.
      byte wd = calendar.isWorkingDay(dt);
      if (wd == 2) {
          return 0;
      // Feiertag Halbtags
      } else if(wd == 1) {
          return manHour / 2;
      } else {
         // A value below manHour is returned unchanged, so short partial days count only their
         // real hours.
         if(value > manHour) {
            return manHour;
         } else {
            return value;
         }
      }
   }

    /**
     * Applies time tracker settings to a job it is creating. Only the first TimeTrackerView found
     * is used; the loop breaks after it. When only one job per employee and occupation is allowed
     * and the project just changed, a clashing project is refused with an error dialog.
     */
    private void timeTrackerJobCreation (ActionEvent ae) throws Exception {

      Document doc = (Document) ae.getSource();
      Application app = doc.getApplication();

      Projectile projectile = (Projectile) app.getData("Projectile");

      Vector views = app.getViews();

      // Views of other kinds are skipped until a time tracker view is found.
      for (int i = 0; i < views.size(); i++) {

         View actualView = (View) views.elementAt(i);
         if (!(actualView instanceof TimeTrackerView)) {
            continue;
         }

         TimeTrackerBase base = ((TimeTrackerView) actualView).getBase();

         // With this setting every job from the time tracker gets the lowest priority value.
         if (base.getConfig().getCreateJob_jobPriority0()) {
            doc.setValue("Priority", "Priority:0");
         }

         // wurde tatsächlich on change() aufgerufen, erst dann diverses prüfen!
         if (base.getConfig().getCreateJob_onlyOneJob() && ae.getActionCommand().equals("OnChange_Project")) {

            // Without a Project field the link is null and no project is loaded.
            DocumentLink pdl = doc.hasValue("Project") ? doc.documentLinkValue("Project") : null;
            Document project = null;
            // eventuelle Strukturen auch betrachten
            if (base.getConfig().getCreateJob_onlyOneJobPerStructure()) {

               // Walks up the ParentProject links until a project without a parent is reached, so
               // the jobs of the whole structure are checked from its root.
               while (pdl != null) {

                  pdl.setAccessControl(false);
                  try {
                     project = app.getDocument(pdl);
                     // A failed load ends the walk and keeps the last project loaded successfully,
                     // or null if even the first failed.
                     pdl = project.documentLinkValue("ParentProject");
                  } catch (Exception ex) {
                     pdl = null;
                     app.log(ex);
                     break;
                  }
              }  // while

            } else {
               // Without the structure setting only the directly chosen project is loaded.
               if (pdl != null) {
                  pdl.setAccessControl(false);
                  try {
                     project = app.getDocument(pdl);
                  } catch (Exception ex) {
                     app.log(ex);
                  }
               }
            }     // else

            // The boolean flag passed to getJobs differs by the structure setting, matching the
            // walk to the root above.
            if (project != null) {
               Project util = new Project(project);
               CollectionDocument colJobs = null;

               if (base.getConfig().getCreateJob_onlyOneJobPerStructure()) {
                  colJobs = util.getJobs(true, false);
               } else {
                  colJobs = util.getJobs(false, false);
               }

               // The jobs are filtered to those with the tracker's employee and the occupation
               // chosen on this job.
               Query q = new Query();
               q.add(Query.exp("Employee", "=", new Value(new DocumentLink(base.getEmployee()))));
               q.add(Query.exp("Occupation", "=", doc.getValue("Occupation")));
               colJobs = colJobs.filterDocuments(q);

               // Any remaining job means a clash: the Project value is replaced, the error is
               // shown in the current view and the view redrawn.
               if (colJobs.getDocumentCount() != 0) {

                  doc.setValue("Project", new Value((byte) 8));
                  String s = "Only one Job for this Employee and Occuaption per Project";
                  if (base.getConfig().getCreateJob_onlyOneJobPerStructure()) {
                     s += "structure";
                  }
                  s += " allowed";

                  View view = app.getCurrentView();
                  view.showError("Error", s);
                  view.redisplay();
               }
            }
         }
         // Ends the loop after the first time tracker view, whether or not it applied any setting.
         break;
      }
   }

   /**
    * Refreshes the process field state and, for jobs created from the time tracker, undoes the
    * temporary field properties the tracker set, removes the creation flag, drops the job from the
    * document pool, closes its view and reloads every time tracker view.
    */
   public void afterInsert (ActionEvent ae, Document doc ) throws Exception {

      Application app = doc.getApplication();
      // The process group field state depends on the process's job list, which now includes this
      // job.
      enableDisableProcess(doc);


      // UserProperties aus dem von TimeTracker aufgerufenem Job neu setzen, sofern vom Job TimeTrackerJobCreation gesetzt wurde!
      // Nach dem verlassen des TimeTracker Jobs muss er natürlich weg sein!
      if ( doc.getProperty("TimeTrackerJobCreation") != null
        && doc.getProperty("TimeTrackerJobCreation").booleanValue() ) {

         // Removing these properties returns the fields to their template settings after the time
         // tracker's temporary view settings.
         doc.removeProperty(doc.getIndex("Employee"),"Enabled");

         doc.removeProperty(doc.getIndex("Project"),"OnConfirm");
         doc.removeProperty(doc.getIndex("Priority"),"Visible");

         doc.removeProperty(doc.getIndex("EstimatedTime"),"Visible");
         doc.removeProperty(doc.getIndex("BilledTime"),"Visible");
         doc.removeProperty(doc.getIndex("Closed"),"Visible");
         doc.removeProperty(doc.getIndex("Link"),"Visible");
         doc.removeProperty(doc.getIndex("Note"),"Visible");

         doc.removeProperty(doc.getIndex("Description"), "Enabled");
         doc.removeProperty(doc.getIndex("Job"), "Enabled");

         doc.removeProperty(doc.getIndex("Occupation"),"Visible");
         doc.removeProperty(doc.getIndex("ActualTime"),"Visible");
         doc.removeProperty(doc.getIndex("State"),"Visible");

         doc.removeProperty(doc.getIndex("Project"),"Collection");
         doc.removeProperty(doc.getIndex("Project"), "Query");
         doc.removeProperty(doc.getIndex("Project"), "TT_SubProjectOnly");
         doc.removeProperty(doc.getIndex("Project"),"ShowCopy");
         doc.removeProperty(doc.getIndex("Project"),"ShowPaste");
         doc.removeProperty(doc.getIndex("Project"),"ShowGoto");

         // The flag is removed after the field properties, so later events on this document no
         // longer run the time tracker branches.
         doc.removeProperty("TimeTrackerJobCreation");

         doc.removeProperty(doc.getIndex("Free"),"Visible");

         if (doc.hasValue("AutomatedReleaseForTimeTracker"))
            doc.removeProperty(doc.getIndex("AutomatedReleaseForTimeTracker"), "Visible");

         // Dokument aus dem Pool nehmen
         Server.getServer().getDocumentPool().put(new DocumentLink(doc), null);
         // aktuelle View schliessen, wenn sie diesen Job zeigt
         View view = app.getCurrentView();
         Value jobIDToProve = doc.getValue("Job");

         // The current view is closed only if it shows a Job document whose Job value equals the
         // one just inserted.
         Document checkJob = view != null ? view.getDocument() : null;
         if (checkJob!=null) {
            if( checkJob.getType().equals("Job") ) {
               Value checkValue = checkJob.getValue("Job");
               if ( jobIDToProve.compareTo((byte)0, checkValue) && view != null) {
                  app.close(view);
               }
            }
         }

         // TimeTracker-Views neu laden

         Vector vViews = app.getViews();

         // Every time tracker view reloads its data, so the new job appears in their lists.
         for (int i = 0; i < vViews.size(); i++) {

            View actualView = (View) vViews.elementAt(i);
            if (!(actualView instanceof TimeTrackerView)) {
               continue;
            }

            TimeTrackerBase base = ((TimeTrackerView)
                                    actualView).getBase();

            base.reload();
         }
      }
   }

    /**
     * After a job is deleted, a process left with exactly one job gets that job marked as
     * ProcessGroup, with ProcessEstimatedTime copied from its EstimatedTime when the field exists.
     */
    public void afterDelete( ActionEvent ae, Document doc ) throws Exception {
       if (doc.hasValue("ProcessNumber") ) {
          Application app=doc.getApplication();
          Query query = new Query();
          query.setAccessControl(false);
          query.setType("Job");
          query.add(Query.exp("ProcessNumber","=",doc.getValue("ProcessNumber")));
          CollectionDocument ds = app.perform(query);
         
          // Only the case of exactly one remaining job with the same ProcessNumber is handled;
          // with more or none, nothing changes.
          if (ds.getDocumentCount()==1) {
             // Actions are switched off on both the default datastore and its template datastore
             // while saving, so this save does not run the job hooks again.
             app.getDatastore("Default").activateActions(false);
             app.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);
             try {
             Document job=ds.getDocument(0);
             job.setValue("ProcessGroup", true);            
             if (job.hasValue("ProcessEstimatedTime"))
                job.setValue("ProcessEstimatedTime", job.getValue("EstimatedTime"));
       		 job.save(true);
             } finally {
       		 // The finally block switches actions back on even if the save throws.
       		 app.getDatastore("Default").activateActions(true);
       		 app.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
             }
          }
       }   
    }

   /**
    * Reacts to saved changes. A project change renumbers the process fields and saves again, marks
    * a single remaining job of the old process as its group, and forces a reload of the project's
    * view. Changes to planning fields trigger the job recalculation.
    */
   public void afterUpdate(ActionEvent ae, Document doc) throws Exception
   {
   
     Application app=doc.getApplication();
     Document docBeforeUpdate=doc.getDocumentBeforeUpdate();
     
     // The values before the update come from the document itself, so no separate reload is needed
     // here.
     if (!docBeforeUpdate.getValue("Project").equals(doc.getValue("Project"))){
       // The query for jobs sharing this job's ProcessId is built before renumbering, which then
       // gives the moved job a new ProcessNumber, ProcessId and Number.
       Query query = new Query();
       query.setAccessControl(false);
       query.add(Query.exp("ProcessId","=",new Value(doc.getValue("ProcessId"))));
       query.setType("Job");
       // The moved job starts its own process group and is saved a second time with the new
       // numbers.
       doc.autoNumber("ProcessNumber");
       doc.autoNumber("ProcessId");
       doc.autoNumber("Number");
       doc.setValue("ProcessGroup", true);
       if (doc.hasValue("ProcessEstimatedTime"))
           doc.setValue("ProcessEstimatedTime", doc.getValue("EstimatedTime"));
       doc.save(true);
       // The query runs after that save; when exactly one job matches, it is marked as group and
       // its ProcessEstimatedTime copied from its EstimatedTime.
       CollectionDocument ds = app.perform(query);
       if (ds.getDocumentCount()==1) {
         Document job=ds.getDocument(0);
         job.setValue("ProcessGroup", true);
         if (job.hasValue("ProcessEstimatedTime"))
           job.setValue("ProcessEstimatedTime", job.getValue("EstimatedTime"));
      	 job.save(true);
       }
       
       // The new project's open view, if any, gets a forced reload so its job list shows the moved
       // job; failures are only logged.
       if (!doc.getValue("Project").isNull()){
         DocumentLink dl=doc.getValue("Project").documentLinkValue();
         View view = app.getViewManager().getViewForDocument(dl);
         if( view != null) {
           try {
             app.performViewAction(view, "actionEvent:ForceReload");
           } catch ( Exception e ) {
	           app.log( e );
	         }
         }
       }
     }
     
     // Any change to employee, occupation, planning dates, estimate, time to completion or
     // resource items triggers the recalculation.
     if ( !docBeforeUpdate.getValue("Employee").equals( doc.getValue("Employee") )
         || !docBeforeUpdate.getValue("Occupation").equals( doc.getValue("Occupation") )
         || !docBeforeUpdate.getValue("BeginDatePlanning").equals( doc.getValue("BeginDatePlanning") )
         || !docBeforeUpdate.getValue("EndDatePlanning").equals( doc.getValue("EndDatePlanning") )
         || !docBeforeUpdate.getValue("EstimatedTime").equals( doc.getValue("EstimatedTime") )
         || !docBeforeUpdate.getValue("TimeToCompletion").equals( doc.getValue("TimeToCompletion") )
         || (doc.hasValue("ResourceItems") && !docBeforeUpdate.getValue("ResourceItems").equals( doc.getValue("ResourceItems") ) ) ) {
        Projectile projectile = (Projectile) app.getData("Projectile");
         // The second argument to hasChanged is true only when every cost and rest field exists on
         // the document.
         if (doc.hasValue("EstimatedCost") &&    
             doc.hasValue("EstimatedTimeRest") &&   
             doc.hasValue("EstimatedCostRest") &&   
             doc.hasValue("ActualCost") &&    
             doc.hasValue("ActualTimeRest") &&   
             doc.hasValue("ActualCostRest") &&   
             doc.hasValue("DiffPlanActualTime") &&   
             doc.hasValue("DiffPlanActualCost") &&   
             doc.hasValue("DiffPlanActualTimeRest") &&   
             doc.hasValue("DiffPlanActualCostRest") &&   
             doc.hasValue("ModifiedTime") &&   
             doc.hasValue("ModifiedCost")) {
        	Job job=new Job(doc);
         	job.hasChanged(true,true,projectile.getRecalculateCache());        	
         } else {
      	    Job job=new Job(doc);
         	job.hasChanged(true,false,projectile.getRecalculateCache());        	
         }
      }
   }

   /**
    * Reapplies the process field state and, unless the customization allows it, locks the main
    * fields of jobs whose MSProjectId is set and limits their access right to 3.
    */
   public void afterReload( ActionEvent ae, Document doc ) throws Exception {
      Application app = doc.getApplication();
      Projectile projectile = (Projectile) app.getData( "Projectile" );
      enableDisableProcess(doc);
      Document customization=projectile.getCustomization("Projectile");
      // Aus MS Project stammende Aufträge nicht editierbar lassen, sofern nicht anders konfiguriert
      if (customization==null || !customization.hasValue("AlterMSProjectDocuments") || 
          !customization.booleanValue("AlterMSProjectDocuments")) { 
        if( doc.hasValue("MSProjectId")
            && ! doc.getValue("MSProjectId").isNull() ) {
         doc.setProperty("Description", "Enabled", new Value(false));
         doc.setProperty("Project", "Enabled", new Value(false));
           doc.setProperty("Employee", "Enabled", new Value(false));
   		   doc.setProperty("BeginDatePlanning", "Enabled", new Value(false));
           doc.setProperty("EndDatePlanning", "Enabled", new Value(false));
           doc.setProperty("EstimatedTime", "Enabled", new Value(false));
           
           // The right is lowered only when the user's access is above 3; rightsChanged makes the
           // document take the new property.
           if (app.getAccessManager().getAccess(doc)>3) {
              doc.setProperty("StaticAccessRight", new Value(3));
              doc.rightsChanged();
           }
         }
    }
   }

   /**
    * Initializes a new job: ActualTime starts at 0.0, and when description or occupation is still
    * empty, the priority is set and the current user becomes the employee with the employee's
    * branch copied.
    */
   public void afterCreate( ActionEvent ae, Document doc ) throws Exception {
      Application app=doc.getApplication();
      Projectile projectile = (Projectile) app.getData( "Projectile" );
      enableDisableProcess(doc);
      doc.setValue("ActualTime", 0.0);
      app.now();
      Value description = doc.getValue("Description");
      Value occupation = doc.getValue("Occupation");
      // The employee default is set only for jobs created without description or occupation, so
      // jobs with both filled in keep what their creator passed.
      if (description.isNull() || occupation.isNull()) {
         doc.setValue("Priority", new Value("Priority:1"));
         Document user=projectile.getUser();
      	 if (user!=null) {
            user.getValue("Employee");
	        // The user document itself is linked as the employee, then the branch helper copies
	        // that employee's branch into FilialeJob.
	        doc.setValue("Employee",new DocumentLink(user));
            commerzbankFiliale(doc);
         }
      }
   }

   /**
    * Switching the process group flag changes which process fields may be edited.
    */
   public void onChange_ProcessGroup( ActionEvent ae, Document doc ) 
   throws Exception
   {
      enableDisableProcess(doc);
   }

   public void onChange_ProcessId( ActionEvent ae, Document doc ) 
    throws Exception
   { 
      // The Process link is built from the datastore's name, the document type "Process" and the
      // new ProcessId, so each ProcessId points to its own process document.
      doc.setValue("Process",new DocumentLink(".", doc.getDatastore().getName(),"Process",doc.getValue("ProcessId")));
      enableDisableProcess(doc);
   }   
   
   /**
    * Copies the new employee's branch into the job when the customization enables it.
    */
   public void onChange_Employee( ActionEvent ae, Document doc ) 
    throws Exception
   {
      commerzbankFiliale(doc);
   }

    /**
     * Takes defaults from the newly chosen project, copies its External flag, and for time tracker
     * jobs sets the description from the project and the employee's first skill and takes the
     * project's relatives and friends rights.
     */
    public void onChange_Project( ActionEvent ae, Document doc )
                         throws Exception {
      Application app = doc.getApplication();
      Projectile projectile = (Projectile) app.getData("Projectile");											
      // ProcessNumber is numbered only for new jobs, so stored jobs keep theirs here.
      if (doc.getState() == 0) {
         if (doc.hasValue("ProcessNumber")) {
            doc.autoNumber("ProcessNumber");
         }
      }
      if ((doc.getState() == 0)&&(doc.getValue("Project").documentLinkValue() !=null)){
         try {
            DocumentLink pdl = doc.getValue("Project").documentLinkValue();
            pdl.setAccessControl(false);
            Document project = app.getDocument(pdl);
            Value beginProject = project.getValue("ProjectBeginDatePlanning");
            Value endProject = project.getValue("ProjectEndDatePlanning");
            Value prioProject = project.getValue("Priority");
            // Planning dates are taken from the project only when still empty, but the priority is
            // always overwritten with the project's.
            if (doc.getValue("BeginDatePlanning").isNull()) {
               doc.setValue("BeginDatePlanning", beginProject);
            }
            if (doc.getValue("EndDatePlanning").isNull()) {
               doc.setValue("EndDatePlanning", endProject);
            }
            // A missing project is ignored silently; other load errors are logged.
            doc.setValue("Priority", prioProject);
         } catch (DataNotFoundException ex) {
         } catch (DatastoreException ex) {
            app.log(ex);
         } catch (AccessException ex) {
            app.log(ex);
         }
      }
         
      Document config = projectile.getCustomization("Projectile");
      Document project=null;
      try {
         if (doc.hasValue("Project")&&!doc.getValue("Project").isNull()){
            DocumentLink dl = doc.getValue("Project").documentLinkValue();
            dl.setAccessControl(false);
            project = app.getDocument(dl);
            // Unless the customization sets SetJobExternal, the job follows the project's External
            // value whenever the project has one.
            if (project!=null && (config==null || !config.hasValue("SetJobExternal") || 
               !config.booleanValue("SetJobExternal"))) {
               if (project.hasValue("External")&&!project.getValue("External").isNull()){
                  Value valueExt = project.getValue("External");
                  if (doc.hasValue("External")) {
                     doc.setValue("External",valueExt);
                  }
               }
            }
         }
      } catch (DataNotFoundException ex) {
      } catch (DatastoreException ex) {
         app.log(ex);
      } catch (AccessException ex) {
         app.log(ex);
      }

      // Wenn wir aus dem TimeTracker kommen, dann die Description dynamisch
      // von der Subprojekt-Bezeichnung abhängig machen

      if (doc.getProperty("TimeTrackerJobCreation") != null
         && doc.getProperty("TimeTrackerJobCreation").booleanValue())
      {
         // The description starts as the project's description; with no project it is emptied.
         doc.documentLinkValue("Project");
         if (project!=null) {
            doc.setValue("Description", project.stringValue("Description"));

            Vector v = app.getViews();

            // Only the first time tracker view whose config asks for the skill is used; the loop
            // breaks after it.
            for (int i = 0; i < v.size(); i++) {

               View actualView = (View) v.elementAt(i);

               if ( actualView instanceof TimeTrackerView) {

                  TimeTrackerBase base = ((TimeTrackerView) actualView).getBase();
                  if (base.getConfig().getCreateJob_jobDescriptionIncludesSkill()) {
                     Document employee = base.getEmployee();

                     Collection skills = employee.collectionValue("Skills");

                     // The first skill of the tracker's employee is appended in parentheses, so
                     // "Build" with skill "Welding" becomes "Build (Welding)".
                     if (skills.size() > 0) {

                        DocumentLink docLink = skills.get(0).documentLinkValue();
                        try {
                           docLink.setAccessControl(false);
                           Document skill = app.getDocument(docLink);
                           String s = doc.stringValue("Description");
                           s += " (" + skill.stringValue("Description") + ")";
                           doc.setValue("Description", s);
                        } catch (Exception ex) {
                           app.log(ex);
                        }
                     }
                     break;
                  }
               } // if TT
            } // for
         } else {
            doc.setValue("Description","");
         }

         // The job's own rights come from its property or, if absent, from the access manager;
         // only relatives and friends are replaced by the project's.
         if (project!=null) {
            AccessFormat rightsProject=new AccessFormat(project.getProperty("AccessRights").stringValue());
            AccessFormat rightsJob = null;
            if (doc.getProperty("AccessRights")!=null){
               rightsJob = new AccessFormat(doc.getProperty("AccessRights").stringValue());
            }else{
               rightsJob=app.getAccessManager().getRights(doc,true);
            }
            rightsJob.relatives=rightsProject.relatives;
            rightsJob.friends=rightsProject.friends;
            doc.setProperty("AccessRights",new Value(rightsJob.toString()));
         }
      }
   }

   /**
    * Recomputes the estimated time from the planning span.
    */
   public void onChange_BeginDatePlanning( ActionEvent ae, Document doc )
                         throws Exception {
      onChange_BeginOrEnd(doc);
   }

   /**
    * Same recomputation as for the begin date.
    */
   public void onChange_EndDatePlanning( ActionEvent ae, Document doc )
                         throws Exception {
      onChange_BeginOrEnd(doc);
   }

   /**
    * Prepares a job for saving. For stored jobs, when the module is present, a project change on a
    * job with booked time warns if the order numbers differ. Closing the job updates its time
    * trackings and completion fields, an employee change notifies, and remaining time, costs and
    * rights are refreshed.
    */
   public void beforeUpdate(ActionEvent ae, Document o) throws Exception {
      Application app = o.getApplication();

      // As in the validity check, the reloaded copy holds the stored values for stored jobs and
      // equals the edited document for new ones.
      Document oldJob = new DocumentImpl(o,true,false);
      if (o.getState() != 0) {
          try {
              oldJob.cloneFrom(o, true, false);
              oldJob.reload();
          } catch (DatastoreException e) {
              app.log(e);
          }
          
          // The order number check runs only for stored jobs when the module is registered.
          if (aareonSapCoModule!=null) {

              Document actualProject = null;

              if (! o.getValue("Project").isNull()) {
                  DocumentLink projectLink = o.documentLinkValue("Project");
                  projectLink.setAccessControl(false);
                  try {
                      actualProject = app.getDocument(projectLink);
                  } catch (AccessException ex3) {
                  } catch (DatastoreException ex3) {
                      app.log(ex3);
                  }
              }

              // Only jobs with booked time (ActualTime above 0) and a changed Project are checked,
              // because booked costs depend on the project's order numbers.
              if (o.doubleValue("ActualTime") > 0.0 ) {
                  if (! o.getValue("Project").compareTo((byte)0, oldJob.getValue("Project")) ) {
                      // Kosten wurden bereits gebucht!

                      Document originalProject = null;
                      if (! oldJob.getValue("Project").isNull()) {
                          DocumentLink projectLink = oldJob.documentLinkValue("Project");
                          projectLink.setAccessControl(false);
                          try {
                              originalProject = app.getDocument(projectLink);
                          } catch (AccessException ex3) {
                          } catch (DatastoreException ex3) {
                              app.log(ex3);
                          }
                      }

                      // Both projects must load; access errors are ignored silently and other
                      // errors logged.
                      if (originalProject!=null && actualProject!=null) {
                          // Nun schauen, ob es sich um dieselben SAP Auftragsnummern 0010 und 0050 handelt
                              
                          ProjectDocument projectEntityNew = new ProjectDocument(actualProject);
                          String sapOrder0010New = projectEntityNew.findSapOrderNo0010();
                          String sapOrder0050New = projectEntityNew.findSapOrderNo0050();

                          ProjectDocument projectEntityOrig = new ProjectDocument(originalProject);
                          String sapOrder0010Orig = projectEntityOrig.findSapOrderNo0010();
                          String sapOrder0050Orig = projectEntityOrig.findSapOrderNo0050();

                          LocalizedString localizedString =
                              new LocalizedString("Error", "Project of job must not be changed because this would alter SAP order number");
                          // Meldung werfen
                          View view = app.getCurrentView();
                          // A difference in either order number only shows a dialog in the current
                          // view; the method goes on and does not stop the save.
                          if (view != null) {
                              // The two order numbers of the new and the original project are
                              // compared pairwise with StringUtils.equal and the flags shown.
                              if (!StringUtils.equal(sapOrder0010New, sapOrder0010Orig, true, true, false ) ||
                                  !StringUtils.equal(sapOrder0050New, sapOrder0050Orig, true, true, false ) ) {
                                  view.showDialog(new ViewDialog((byte) 1, localizedString.toString(app), null));
                              }
                          }
                      }
                  }
              }
          }
      }
      DateTime dtClosed = null;
      if ( o.hasValue("Closed")&&!o.getValue("Closed").isNull() ) {
        dtClosed = new DateTime(o.getValue("Closed").dateValue());
      }

      // A closing date always clears Free; the job's time trackings are set to state 100 only when
      // the date changed or the job is new.
      if (dtClosed != null) {
         o.setValue("Free", false);
         // Wenn es überhaupt keine Änderung bzgl. des Datums gab, dann
         // nix anfassen!
         if ( !o.getValue("Closed").compareTo((byte)0, oldJob.getValue("Closed")) ||
               o.getState() == 0) {
            TimeTracking.setState(app, o.stringValue("Job"), dtClosed, new Value(100));
         }
      }

      // The first time a job is closed, its remaining time becomes 0.0 and its State 100.0.
      if ( !o.getValue("Closed").isNull() && oldJob.getValue("Closed").isNull()) {
         o.setValue("TimeToCompletion", new Value(0.0));
         o.setValue("State", new Value( 100.0 ));
      }

      // Notification happens only when both the old and the new employee links are set and differ.
      if (oldJob.documentLinkValue("Employee") != null &&
          o.documentLinkValue("Employee") != null &&
          !o.documentLinkValue("Employee").equals(oldJob.documentLinkValue("Employee") )
         ) {
         notifyActive(o);
         }

            // With no time booked yet, remaining time equals the estimate, for example 40 - 0 =
            // 40.
            if (o.hasValue("TimeToCompletion") &&
               o.doubleValue("ActualTime") == 0 &&
               !o.getValue("EstimatedTime").isNull() &&
               !o.getValue("ActualTime").isNull()) {
               o.setValue("TimeToCompletion", o.doubleValue("EstimatedTime") - o.doubleValue("ActualTime"));
            }

         // Times and costs are both updated here, but only when all the cost fields exist.
         if (   o.hasValue("ExternalPrice") &&    
                o.hasValue("EstimatedCost") &&   
                o.hasValue("ActualCost") &&    
                o.hasValue("DiffPlanActualCost") &&   
                o.hasValue("EstimatedCostRest") &&   
                o.hasValue("DiffPlanActualCostRest")) {
            updateOverBillingFields(o,true,true);
         }
       // Rights are rebuilt from the current field values on every update.
       Job job=new Job(o);
       job.createRights();
      
   }

    /**
     * Prepares a new job: time tracker jobs must belong to a sub project and get the employee's
     * first skill as occupation, then the job is notified, rights created, and process, cost and
     * remaining time fields filled before ProcessId is numbered.
     */
    public void beforeInsert(ActionEvent ae, Document doc) throws Exception {
       
        Application app = doc.getApplication();

        // The occupation default applies only to jobs coming from the time tracker.
        if (doc.getProperty(doc.getIndex("Project"), "TT_SubProjectOnly") != null &&
            doc.getProperty(doc.getIndex("Project"), "TT_SubProjectOnly").booleanValue()) {

            if (doc.hasValue("Employee") && ! doc.getValue("Employee").isNull() ) {
                Document employee = null;
                employee = app.getDocument(doc.documentLinkValue("Employee"));
                // Aus Mitarbeiter Qualifikation in Job
                if (employee!=null && employee.hasValue("Skills") && !employee.getValue("Skills").isNull()) {
                    // Only the first skill is used; an employee without skills leaves Occupation
                    // unchanged.
                    if (employee.collectionValue("Skills").size() > 0) {
                        Value v = employee.collectionValue("Skills").get(0);
                        doc.setValue("Occupation", v);
                    }
                }

            }
        }

        // Job muss einem Unterprojekt zugeordnet sein
        if (doc.getProperty(doc.getIndex("Project"), "TT_SubProjectOnly") != null &&
            doc.getProperty(doc.getIndex("Project"), "TT_SubProjectOnly").booleanValue()) {

                // A project link is required and the project must have a ParentProject, otherwise
                // the insert fails with an ApplicationException.
                DocumentLink pdl = doc.documentLinkValue("Project");
                if (pdl==null) {
                  throw new com.infodesire.v20.application.ApplicationException(
			 new LocalizedString("Error", "Job must belong to a subproject"));
                } else {
                    // schauen, ob es sich um ein Unterprojekt handelt
                    pdl.setAccessControl(false);
                    Document project = app.getDocument(pdl);
                    // Access control is off for this load, so a sub project the user cannot open
                    // still passes.
                    if (project.documentLinkValue("ParentProject")==null) {
                       throw new com.infodesire.v20.application.ApplicationException(
			                 new LocalizedString("Error", "Job must belong to a subproject"));
                    }
                }
        }

      // Runs before rights are created and before the remaining fields are set.
      notifyActive (doc);
      Job job=new Job(doc);
      job.createRights();
      
      // ProcessEstimatedTime defaults to the estimate only when it is still empty.
      if ((doc.hasValue("ProcessEstimatedTime"))&&(!doc.getValue("EstimatedTime").isNull())&&
         (doc.getValue("ProcessEstimatedTime").isNull()))
         doc.setValue("ProcessEstimatedTime", doc.getValue("EstimatedTime"));
         
        // Only time fields are set at insert; costs are left to later updates.
        if (   doc.hasValue("ExternalPrice") &&    
               doc.hasValue("EstimatedCost") &&   
               doc.hasValue("ActualCost") &&    
               doc.hasValue("DiffPlanActualCost") &&   
               doc.hasValue("EstimatedCostRest") &&   
               doc.hasValue("DiffPlanActualCostRest")) {
           updateOverBillingFields(doc,true,false);
        }

      // Same remaining time rule as in beforeUpdate: with no booked time, remaining time equals
      // the estimate.
      if (doc.hasValue("TimeToCompletion") &&
         doc.doubleValue("ActualTime") == 0 &&
         !doc.getValue("EstimatedTime").isNull() &&
         !doc.getValue("ActualTime").isNull()) {
         doc.setValue("TimeToCompletion", doc.doubleValue("EstimatedTime") - doc.doubleValue("ActualTime"));
      }         
      
      // Jobs not flagged as group get a new ProcessId; numbering errors are logged and the insert
      // goes on.
      if (!doc.booleanValue("ProcessGroup")){
        try {
          doc.autoNumber("ProcessId");
        } catch (NumberExceededException e) {
          app.log(e);
        } catch (AutoNumberException e) {
          app.log(e);
        }
      }      
   }

    /**
     * With the module registered, deletion of a job that has any time trackings is refused with an
     * ApplicationException.
     */
    public void beforeDelete(ActionEvent ae, Document o) throws Exception {
        Application app = o.getApplication();
        // Wurden bereits Zeiten erfasst, darf der Auftrag nicht gelöscht werden!
        if (aareonSapCoModule!=null) {

            app.getCurrentView();

            Query query = new Query();
            query.setAccessControl(false);
            query.setDocumentType("TimeTracking");
            query.add(Query.exp("Job", "=", o.getValue("Job")));
            CollectionDocument tts = app.performQuery(query);

            // Any count above zero stops the delete before the datastore removes the job.
            if (tts.getDocumentCount() > 0) {
                throw new com.infodesire.v20.application.ApplicationException(
                    new LocalizedString("Error",
                            "There have already been job times entered for this job, it must not be deleted"
                    )
                );
            }
        }
    }

    /**
     * Sets EstimatedTime from the planning span for jobs with a resource item: partial first and
     * last days plus each whole day between, each counted by the calendar's working day rules.
     */
    private void onChange_BeginOrEnd(Document doc) {
        Application app = doc.getApplication();
        Projectile projectile = (Projectile) app.getData("Projectile");
        // Jobs without a resource item keep their estimate unchanged.
        if (doc.hasValue("ResourceItem")&&!doc.getValue("ResourceItem").isNull()){
            Document config = projectile.getConfig();
            String filiale="";
            if (config.hasValue("Filiale")&&!config.getValue("Filiale").isNull())
               filiale=config.stringValue("Filiale");
            Calendar calendar=null;
            // The calendar starts as that of the configured branch; a calendar for the resource
            // item's branch, if found, replaces it.
            calendar=projectile.getCalendar(filiale);
            Value valBeginDate=null;
            Value valEndDate=null;
            Document resourceItem=null; 
            filiale = "";
            // Day length defaults to 8 hours and is taken from a calendar only when the resource
            // item's branch calendar is used.
            double workingHoursDay=8;
            try{
              resourceItem=app.getDocument(doc.getValue("ResourceItem").documentLinkValue());
            } catch (DatastoreException e) {
              app.log(e);
            } catch (AccessException e) {
              app.log(e);
            }
            // A resource item that fails to load keeps the configured calendar and the 8 hour
            // default.
            if(resourceItem!=null &&
               resourceItem.hasValue("Filiale") &&
               !resourceItem.getValue("Filiale").isNull()) {
               filiale = resourceItem.stringValue("Filiale");
               Calendar branchCalendar=projectile.getCalendar(filiale);
               if (branchCalendar!=null) {
                  calendar=branchCalendar;
                  workingHoursDay=calendar.getWorkingHoursDay();
               }
            }
            if (doc.hasValue("BeginDatePlanning")&&!doc.getValue("BeginDatePlanning").isNull())
               valBeginDate=doc.getValue("BeginDatePlanning");
            if (doc.hasValue("EndDatePlanning")&&!doc.getValue("EndDatePlanning").isNull())
               valEndDate=doc.getValue("EndDatePlanning");
            // Both dates must be set; otherwise the estimate stays as it is.
            if (valBeginDate!=null&&valEndDate!=null){
               DateTime beginDate=valBeginDate.dateTimeValue();
               DateTime endDate = valEndDate.dateTimeValue();

               double resultHour = 0;
               double rest = 0;
               double endRest = 0;
               long lEndDate=endDate.getTime().getTime();
               long lBeginDate=beginDate.getTime().getTime();
               double result=0;
               // beginDate1 is the end of the first partial segment, derived from the begin;
               // beginDate2 is the start of the last segment, derived from the end.
               DateTime beginDate1 = new DateTime(beginDate);
               beginDate1.add(6, 1);
               beginDate1.set(11, 0);
               beginDate1.set(12,0);
               beginDate1.set(13,0);
               beginDate1.set(14,0);
               DateTime beginDate2 = new DateTime(endDate);
               beginDate2.set(11, 0);
               beginDate2.set(12,0);
               beginDate2.set(13,0);
               beginDate2.set(14,0);
               // Gleicher Tag
               if(beginDate.get(6)==endDate.get(6)){
                  // When begin and end share the same day value, the hours between them, from
                  // milliseconds divided by 3600000, are capped by that day's rules; for example
                  // 9:00 to 13:00 gives 4 hours.
                  long lTemp=lEndDate-lBeginDate;
                  resultHour=(double)lTemp/3600000;
                  // On a working day this keeps the real hours up to the day length, so 4 stays 4
                  // with an 8 hour day.
                  resultHour = cutToManDay(workingHoursDay, resultHour, beginDate,calendar);
               } else{
                  // Hours from the begin instant to beginDate1 make the first partial day, capped
                  // like a single day; a 10 hour remainder becomes 8 on a full working day.
                  long lBD1=beginDate1.getTime().getTime();
                  long lTemp=lBD1-lBeginDate;
                  rest=(double)lTemp/3600000;

                  // Sa., So.
                  rest = cutToManDay(workingHoursDay, rest, beginDate,calendar);
                  resultHour=resultHour+rest;

                  // Hours from beginDate2 to the end instant form the last partial day, capped by
                  // the end day's rules.
                  long lBD2=beginDate2.getTime().getTime();
                  lTemp=lEndDate-lBD2;
                  endRest=(double)lTemp/3600000;
            
                  // Sa., So.
                  endRest = cutToManDay(workingHoursDay, endRest, endDate,calendar);
                  resultHour=resultHour+endRest;
            // Gibt es volle Tage dazwischen?
                  long lDay1=0;
                  long lDay2=0;
                  // The dates are reset to day starts so the division by 86400000 milliseconds
                  // gives whole day numbers.
                  beginDate.set(11, 0);
                  beginDate.set(12,0);
                  beginDate.set(13,0);
                  beginDate.set(14,0);
                  endDate.set(11,0);
                  endDate.set(12,0);
                  endDate.set(13,0);
                  endDate.set(14,0);

                  // Example: day numbers 100 and 103 leave days 101 and 102 in between, each
                  // adding 8, 4 or 0 hours with an 8 hour day.
                  lDay1=beginDate.getTime().getTime()/86400000;
                  lDay2=endDate.getTime().getTime()/86400000;
                  if ((lDay2-lDay1)>1){
                     DateTime dateTest=new DateTime(beginDate);
                     // The loop advances a copy of the begin date by one day per step, so each
                     // whole day between is checked once.
                     for (long i = lDay1+1; i<lDay2; i++){
                        dateTest.add(6, 1);
                        // A result of 0 adds a full day, 1 adds half a day and any other value
                        // adds nothing.
                        byte holiDay=calendar.isWorkingDay(dateTest);
                        if (holiDay==0) {
                           resultHour=resultHour+workingHoursDay;
                        } else if (holiDay==1) {
                           resultHour=resultHour+workingHoursDay/2;
                        }
                     }
                  }
               }
               // The sum replaces the estimate only when the document has the field.
               if (doc.hasValue("EstimatedTime"))
                  doc.setValue("EstimatedTime", resultHour);
            }
        }
    }

    /**
     * Enables the process group field when the job has no process or is the only job in it, and
     * disables it when the process holds other jobs; errors are logged.
     */
    private void enableDisableProcess(Document doc) {
      try{
        Document process=null;
        try {
          // A missing process is treated like no process.
          process=doc.followLink("Process", false);
        } catch (DataNotFoundException e) {
        }
        if (process==null){
          Job.enableProcessGroupField(doc);
        } else {
          Collection col = process.collectionValue("Jobs");
          // Disabled when the process lists more than one job, or exactly one job that is not this
          // document.
          if (col.size()>1||(col.size()==1&&!col.contains(Value.create(doc.createDocumentLink())))){
            Job.disableProcessGroupField(doc);
          } else {
            Job.enableProcessGroupField(doc);
          }
        } 
      } catch (BaseException e) {
        Application app=doc.getApplication();
        app.log(e);
      }   
    }     
    
    /**
     * Copies the employee's Filiale into FilialeJob when the CommerzbankRelease customization is
     * set, as the German comment says; a missing employee is ignored and other errors logged.
     */
    private void commerzbankFiliale(Document doc) {
      Application app = doc.getApplication();
      Projectile projectile = (Projectile) app.getData( "Projectile" );
      Document config1 = projectile.getCustomization( "Projectile" );
      // Bei Freigabe die Filiale des Mitarbeiters am Auftrag setzen
      if( config1 != null && config1.hasValue("CommerzbankRelease") 
          && config1.booleanValue("CommerzbankRelease")
          )
      {
        try {
          // The employee link is read without a null check; load failures are caught below.
          Document employee=app.getDocument(doc.documentLinkValue("Employee"));
          if (employee.hasValue("Filiale")&&!employee.getValue("Filiale").isNull())
            doc.setValue("FilialeJob", employee.getValue("Filiale"));
        } catch (DataNotFoundException e) {
        } catch (DatastoreException e) {
          app.log(e);
        } catch (AccessException e) {
          app.log(e);
        }
      }
    }

    /**
     * Fills the job from the chosen process: a new job copies the process's fields, a stored job
     * only its Project, then the process field state is refreshed.
     */
    public void onChange_Process(ActionEvent ae, Document doc)
    throws Exception
  {
    if (!doc.getValue("Process").isNull()){
      Document process=null;
      try {
        process=doc.followLink("Process", false);
      } catch (DataNotFoundException e) {
      }
      if (process!=null){
        // New jobs (state 0) take every field of the process except ProcessId, Jobs and fields
        // with a DataViewType property.
        if (doc.getState()==0){
          for (int i=0;i<process.size();i++){
            String name=process.getName(i);
            if ((!name.equals("ProcessId"))&&(!name.equals("Jobs"))&&
                process.getProperty(name, "DataViewType")==null){
                doc.setValue(name,process.getValue(name));
            }
          }
        } else {
          // A stored job takes only the process's project, so its own planning data stays.
          doc.setValue("Project",process.getValue("Project"));
        }
      }
    }
    // Runs even when no process is set, so clearing the link enables the group field.
    enableDisableProcess(doc);
  }
    
    /**
     * Routine zur Ermittlung der Felder des Überbuchens
     *
     * @param doc Angesprungener Auftrag
     * @param setTimes true = Zeit setzen
     * @param setCosts true = Kosten setzen
     */
    public void updateOverBillingFields(Document doc, boolean setTimes, boolean setCosts) {
        
        Job job = new Job(doc);
        
        double externalPrice=0;
        double externalPriceResource=0;
        if (!doc.getValue("ExternalPrice").isNull())
            externalPrice=doc.doubleValue("ExternalPrice");
        if (!doc.getValue("ExternalPriceResource").isNull())
            externalPriceResource=doc.doubleValue("ExternalPriceResource");
        
        // Neue Werte berechnen
        double actualTime = doc.doubleValue("ActualTime");
        double assessableTime = doc.doubleValue("AssessableTime");
        double actualTimeResource = 0; 
        // Resource time is read from tracked resource entries with both filters null.
        actualTimeResource = Job.getTrackedResourceTime(doc, null, null);
        
        // Example: estimate 40, actual 30, assessable 25 and modified 2 give a difference of 10
        // and an estimated rest of 40 - 25 = 15.
        double newDiffPlanActual = doc.doubleValue("EstimatedTime") - doc.doubleValue("ActualTime");
        double modifiedTime = doc.doubleValue("ModifiedTime");
        double newEstimatedTimeRest = doc.doubleValue("EstimatedTime") - doc.doubleValue("AssessableTime");
        // The rest difference uses the stored ActualTimeRest, since it is computed before that
        // field is rewritten below.
        double newDiffPlanActualRest = newEstimatedTimeRest - doc.doubleValue("ActualTimeRest");
        
        
        // Only when setTimes is true are the four time fields written from the values computed
        // above.
        if (setTimes) {
            doc.setValue("DiffPlanActualTime", new Value(newDiffPlanActual));            
            // With the example numbers the actual rest becomes 30 - 25 + 2 = 7.
            doc.setValue("ActualTimeRest", actualTime - assessableTime + modifiedTime);
            doc.setValue("EstimatedTimeRest", new Value(newEstimatedTimeRest));            
            doc.setValue("DiffPlanActualTimeRest", new Value(newDiffPlanActualRest));            
        }
        
        // Cost fields read some time fields back from the document, so after the time step they
        // see the new ActualTimeRest.
        if (setCosts) {  
            // Example: prices 100 and 20 and estimate 40 give an estimated cost of 40 * 120 =
            // 4800.
            doc.setValue("EstimatedCost",new Value(doc.doubleValue("EstimatedTime")*(externalPrice + externalPriceResource)));            
            // Job time is priced with the external price and resource time with the resource
            // price: 30 * 100 + 5 * 20 = 3100 with 5 resource hours.
            doc.setValue("ActualCost",new Value(doc.doubleValue("ActualTime")*externalPrice + actualTimeResource*externalPriceResource));            
            doc.setValue("DiffPlanActualCost",new Value(doc.doubleValue("EstimatedCost")-doc.doubleValue("ActualCost")));            
            doc.setValue("EstimatedCostRest",new Value(newEstimatedTimeRest*(externalPrice + externalPriceResource)));
            // With an actual rest of 7 this gives 7 * 100 + 5 * 20 = 800, against an estimated
            // cost rest of 15 * 120 = 1800.
            doc.setValue("ActualCostRest",doc.doubleValue("ActualTimeRest")*externalPrice + actualTimeResource*externalPriceResource);
            doc.setValue("DiffPlanActualCostRest",new Value(doc.doubleValue("EstimatedCostRest")-doc.doubleValue("ActualCostRest")));                
        }        
    }  
    

}
